package com.belnoria.orcaposmobile.SalesActivities

import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ImageSpan
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.JSONController.ApiInterface
import com.belnoria.orcaposmobile.JSONController.ManagamentApiInterface
import com.belnoria.orcaposmobile.Models.CompanyModel
import com.belnoria.orcaposmobile.Models.ItemModel
import kotlinx.android.synthetic.main.activity_sales_update.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SalesUpdateActivity : AppCompatActivity() {

    var imageDownload: Drawable? = null
    private lateinit var apiInterface: ApiInterface
    private lateinit var managamentApiInterface: ManagamentApiInterface
    var dbHelper = DBHelper.DatabaseConn
    val globalVariables = GlobalVariables.Variables
    //Get List
    fun getCompanyList(){
        // The stored company is read before the request, so the match below uses the name saved at
        // call time.
        val currentGetCompany = globalVariables.companyDatabaseController.readData(dbHelper.database)

        managamentApiInterface.getCompanyList().enqueue(object : Callback<CompanyModel>{
            override fun onResponse(
                call: Call<CompanyModel>?,
                response: Response<CompanyModel>?
            ) {
                // A null response throws here instead of showing a message.
                if(response!!.isSuccessful){
                    val apiGetCompanyList = response.body()?.getCompanyList?.toList()
                    if(apiGetCompanyList != null){
                        // Only the server entry whose companyName equals the stored one is
                        // written. If nothing matches, nothing is updated and no message is shown.
                        val currentCompanyName = response.body()?.getCompanyList?.toList()!!.firstOrNull { data -> data.companyName == currentGetCompany.companyName }
                        if(currentCompanyName != null){
                            globalVariables.companyDatabaseController.updateCommpanyInformation(currentCompanyName,dbHelper.database)
                        }
                    }else{
                        Toast.makeText(this@SalesUpdateActivity,response.message(),Toast.LENGTH_SHORT).show()
                    }
                }
                else{
                    Toast.makeText(this@SalesUpdateActivity,response.message(),Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(call: Call<CompanyModel>?, t: Throwable?) {
                Toast.makeText(this@SalesUpdateActivity,t!!.message,Toast.LENGTH_SHORT).show()
            }

        })
    }
    //Get Data
    private fun updateItem(){
        // The buffer table is emptied before the request is sent, so if the request fails or
        // returns no items, the buffer stays empty rather than keeping old rows.
        globalVariables.bufferItemDatabaseController.deleteAllData(dbHelper.database)
        apiInterface.getItemList().enqueue(object : Callback<ItemModel>{
            override fun onResponse(call: Call<ItemModel>?, response: Response<ItemModel>?) {
                if(response!!.isSuccessful){
                    if(response.body()?.getItemList?.toList() != null){
                        if(response.body()?.getItemList?.toList()!!.isNotEmpty()){
                            globalVariables.bufferItemDatabaseController.insertData(response.body()?.getItemList?.toList(),dbHelper.database)
                            // The label uses the step number before the increment below. For
                            // example, progress 2 of max 5 shows "3\5 ITEM".
                            val item = progressBarSalesUpdateData.progress + 1
                            val item2 = progressBarSalesUpdateData.max
                            val ssb = SpannableStringBuilder("  $item\\$item2 ITEM \n")
                            // The icon replaces the leading space (index 0 to 1). imageDownload
                            // must be set before any response arrives, or this throws.
                            ssb.setSpan(ImageSpan(imageDownload!!,0),0,1,Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                            textViewStatusShopUpdateActivity.append(ssb)
                            progressBarSalesUpdateData.progress = progressBarSalesUpdateData.progress + 1
                            // Every branch, including errors and failures, advances the progress
                            // by one, so completeDownloadData still runs once all steps have
                            // reported.
                            if(progressBarSalesUpdateData.progress == progressBarSalesUpdateData.max){
                                completeDownloadData()
                            }
                        }else{
                            val item = progressBarSalesUpdateData.progress + 1
                            val item2 = progressBarSalesUpdateData.max
                            val ssb = SpannableStringBuilder("  $item\\$item2 ITEM \n")
                            ssb.setSpan(ImageSpan(imageDownload!!,0),0,1,Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                            textViewStatusShopUpdateActivity.append(ssb)
                            progressBarSalesUpdateData.progress = progressBarSalesUpdateData.progress + 1
                            if(progressBarSalesUpdateData.progress == progressBarSalesUpdateData.max){
                                completeDownloadData()
                            }
                        }
                    }else{
                        // No item list in the body: only advance the progress
                        progressBarSalesUpdateData.progress = progressBarSalesUpdateData.progress + 1
                        if(progressBarSalesUpdateData.progress == progressBarSalesUpdateData.max){
                            completeDownloadData()
                        }
                    }
                }else{
                    // A failed response stops further updating but still counts as a finished
                    // step.
                    setContinueUpdate(false)
                    // The escaped dollar sign is printed literally. For a non-2xx response
                    // Retrofit leaves body() null, so this usually shows "$null".
                    textViewStatusShopUpdateActivity.append("\$${response.body()} \n ")
                    progressBarSalesUpdateData.progress = progressBarSalesUpdateData.progress + 1
                    if(progressBarSalesUpdateData.progress == progressBarSalesUpdateData.max){
                        completeDownloadData()
                    }
                }
            }

            override fun onFailure(call: Call<ItemModel>?, t: Throwable?) {
                setContinueUpdate(false)
                textViewStatusShopUpdateActivity.append("${t} \n ")
                progressBarSalesUpdateData.progress = progressBarSalesUpdateData.progress + 1
                if(progressBarSalesUpdateData.progress == progressBarSalesUpdateData.max){
                    completeDownloadData()
                }
            }

        })
    }
}
