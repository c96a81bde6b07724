package com.belnoria.orcaposmobile.SalesActivities

import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ImageSpan
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.Globals.GlobalFunctions
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.R
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * Moves downloaded rows from the buffer tables into the main tables and shows the outcome in the
 * status text and a finish dialog.
 */
class SalesUpdateActivity : AppCompatActivity() {

    /**
     * When true, the final result is stored in the last* fields rather than shown in a dialog.
     */
    private var backActivity = false
    private var imageFinish: Drawable? = null
    private var quickUpdate = false
    private val globalVariables = GlobalVariables.Variables
    private val globalFunctions = GlobalFunctions()
    private var dbHelper = DBHelper.DatabaseConn
    /**
     * Must be true for completeDownloadData to save anything. Any failed step clears it, which
     * turns the final summary into a failure.
     */
    private var continueUpdate  = false
    /**
     * Adds the sales line discount table as one more step at the end of either path.
     */
    private var salesLineDiscount = false
    private var lastMessage : String?= null
    private var lastTitle : String?= null
    private var lastSuccessValue  = false
    //region DOWNLOAD THE DATA

    /**
     * Saves the downloaded entries from the buffer tables into the main tables.
     * Each saved table reports its step number to successfulUpdateMessage.
     * @method completeDownloadData
     */
    fun completeDownloadData(){
        if(continueUpdate){
            findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append("Entries Saving... "+ "\n\n")
            findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress = 0
            // The quick update saves only items, stock, barcodes, categories, customers, item
            // units, sales prices and users. It skips balance history, last sales, return reasons,
            // sales headers and lines, and company information.
            if(quickUpdate){

                if(globalVariables.itemDatabaseController.insertData(globalVariables.bufferItemDatabaseController.readData(dbHelper.database).toList(),dbHelper.database)){
                    successfulUpdateMessage(1)

                    // The catalog and transfer globals are reloaded only when the item insert
                    // succeeds. If it fails they keep their previous contents. The not-null
                    // assertion throws if the database is null.
                    globalVariables.g_CatalogList= globalFunctions.getOrderCatalogListQuery(dbHelper.database!!)

                    globalVariables.g_TransferList= globalFunctions.getTransferListQuery( dbHelper.database)
                    // Both globals now point at the same list object, not at two separate copies.
                    globalVariables.g_BufferCatalogList= globalVariables.g_CatalogList

                }else{
                    continueUpdate=false
                    // A failed step still reports its number, so the final step can still reach
                    // the summary. The cleared continueUpdate then selects the failure text there.
                    successfulUpdateMessage(1)
                }

                // Later tables are still saved after an earlier one fails. continueUpdate only
                // decides the final message, so a partial update stays in the main tables.
                if(globalVariables.stockDatabaseController.insertData(globalVariables.bufferStockDatabaseController.readData(dbHelper.database).toList(),dbHelper.database)){
                    successfulUpdateMessage(2)
                }else{
                    continueUpdate=false
                    successfulUpdateMessage(2)
                }

                if(globalVariables.barcodeDatabseController.insertData(globalVariables.bufferBarcodeDatabseController.readData(dbHelper.database).toList(),dbHelper.database)){
                    successfulUpdateMessage(3)
                }else{
                    continueUpdate=false
                    successfulUpdateMessage(3)
                }

                if(globalVariables.categoryDatabaseController.insertData(globalVariables.bufferCategoryDatabaseController.readData(dbHelper.database).toList(),dbHelper.database)){
                    successfulUpdateMessage(4)
                }else{
                    continueUpdate=false
                    successfulUpdateMessage(4)
                }

                if(globalVariables.customerDatabaseController.insertData(globalVariables.bufferCustomerDatabaseController.readData(dbHelper.database).toList(),dbHelper.database)){
                    successfulUpdateMessage(5)
                }else{
                    continueUpdate=false
                    successfulUpdateMessage(5)
                }

                if(globalVariables.itemUnitDatabaseController.insertData(globalVariables.bufferItemUnitDatabaseController.readData(dbHelper.database).toList(),dbHelper.database)){
                    successfulUpdateMessage(6)
                }else{
                    continueUpdate=false
                    successfulUpdateMessage(6)
                }

                if(globalVariables.salesPriceDatabaseController.insertData(globalVariables.bufferSalesPriceDatabaseController.readData(dbHelper.database).toList(),dbHelper.database)){
                    successfulUpdateMessage(7)
                }else{
                    continueUpdate=false
                    successfulUpdateMessage(7)
                }

                if(globalVariables.userDatabaseController.insertData(globalVariables.bufferUserDatabaseController.readData(dbHelper.database).toList(),dbHelper.database)){
                    successfulUpdateMessage(8)
                }else{
                    continueUpdate=false
                    successfulUpdateMessage(8)
                }

                // The discount table is an extra last step. It is the final counter only when
                // salesLineDiscount is true.
                if(salesLineDiscount == true){
                    if(globalVariables.salesLineDiscountDatabaseController.insertData(globalVariables.bufferSalesLineDiscountDatabaseController.readData(dbHelper.database).toList(),dbHelper.database)){
                        successfulUpdateMessage(9)
                    }else{
                        continueUpdate=false
                        successfulUpdateMessage(9)
                    }
                }

            }else{

                if(globalVariables.itemDatabaseController.insertData(globalVariables.bufferItemDatabaseController.readData(dbHelper.database).toList(),dbHelper.database)){
                    successfulUpdateMessage(1)

                    globalVariables.g_CatalogList= globalFunctions.getOrderCatalogListQuery(dbHelper.database!!)

                    globalVariables.g_TransferList= globalFunctions.getTransferListQuery(dbHelper.database)
                    globalVariables.g_BufferCatalogList= globalVariables.g_CatalogList
                }else{
                    continueUpdate=false
                    successfulUpdateMessage(1)
                }

                if(globalVariables.stockDatabaseController.insertData(globalVariables.bufferStockDatabaseController.readData(dbHelper.database).toList(),dbHelper.database)){
                    successfulUpdateMessage(2)
                }else{
                    continueUpdate=false
                    successfulUpdateMessage(2)
                }

                if(globalVariables.barcodeDatabseController.insertData(globalVariables.bufferBarcodeDatabseController.readData(dbHelper.database).toList(),dbHelper.database)){
                    successfulUpdateMessage(3)
                }else{
                    continueUpdate=false
                    successfulUpdateMessage(3)
                }

                if(globalVariables.categoryDatabaseController.insertData(globalVariables.bufferCategoryDatabaseController.readData(dbHelper.database).toList(),dbHelper.database)){
                    successfulUpdateMessage(4)
                }else{
                    continueUpdate=false
                    successfulUpdateMessage(4)
                }

                if(globalVariables.customerDatabaseController.insertData(globalVariables.bufferCustomerDatabaseController.readData(dbHelper.database).toList(),dbHelper.database)){
                    successfulUpdateMessage(5)
                }else{
                    continueUpdate=false
                    successfulUpdateMessage(5)
                }

                if(globalVariables.itemUnitDatabaseController.insertData(globalVariables.bufferItemUnitDatabaseController.readData(dbHelper.database).toList(),dbHelper.database)){
                    successfulUpdateMessage(6)
                }else{
                    continueUpdate=false
                    successfulUpdateMessage(6)
                }

                if(globalVariables.salesPriceDatabaseController.insertData(globalVariables.bufferSalesPriceDatabaseController.readData(dbHelper.database).toList(),dbHelper.database)){
                    successfulUpdateMessage(7)
                }else{
                    continueUpdate=false
                    successfulUpdateMessage(7)
                }

                if(globalVariables.balanceHistoryDatabaseController.insertData(globalVariables.bufferBalanceHistoryDatabaseController.readData(dbHelper.database).toList(),dbHelper.database)){
                    successfulUpdateMessage(8)
                }else{
                    continueUpdate=false
                    successfulUpdateMessage(8)
                }

                if(globalVariables.lastSalesDatabaseController.insertData(globalVariables.bufferLastSalesDatabaseController.readData(dbHelper.database).toList(),dbHelper.database)){
                    successfulUpdateMessage(9)
                }else{
                    continueUpdate=false
                    successfulUpdateMessage(9)
                }

                if(globalVariables.returnReasonDatabaseController.insertData(globalVariables.bufferReturnReasonDatabaseController.readData(dbHelper.database).toList(),dbHelper.database)){
                    successfulUpdateMessage(10)
                }else{
                    continueUpdate=false
                    successfulUpdateMessage(10)
                }

                if(globalVariables.salesHeaderDatabaseController.insertData(globalVariables.bufferSalesHeaderDatabaseController.readData(dbHelper.database).toList(),dbHelper.database)){
                    successfulUpdateMessage(11)
                    // Sales lines are saved only after the sales header insert succeeds, so lines
                    // are never written without their headers.
                    if(globalVariables.salesLineDatabaseController.insertData(globalVariables.bufferSalesLineDatabaseController.readData(dbHelper.database).toList(),dbHelper.database)){
                        successfulUpdateMessage(12)
                    }else{
                        continueUpdate=false
                        successfulUpdateMessage(12)
                    }
                }else{
                    continueUpdate=false
                    // When the header fails, the line step is skipped but its number 12 is still
                    // reported, keeping the step count the same as on the success path.
                    successfulUpdateMessage(12)
                }

                if(globalVariables.companyInformationDatabaseController.insertData(globalVariables.bufferCompanyInformationDatabaseController.readData(dbHelper.database).toList(),dbHelper.database)){
                    successfulUpdateMessage(13)
                }else{
                    continueUpdate=false
                    successfulUpdateMessage(13)
                }

                if(globalVariables.userDatabaseController.insertData(globalVariables.bufferUserDatabaseController.readData(dbHelper.database).toList(),dbHelper.database)){
                    // The user table is step 14 here but step 8 in the quick update. The step
                    // numbers differ between the two paths and must match the progress bar
                    // maximum.
                    successfulUpdateMessage(14)
                }else{
                    continueUpdate=false
                    successfulUpdateMessage(14)
                }

                if(salesLineDiscount == true){
                    if(globalVariables.salesLineDiscountDatabaseController.insertData(globalVariables.bufferSalesLineDiscountDatabaseController.readData(dbHelper.database).toList(),dbHelper.database)){
                        successfulUpdateMessage(15)
                    }else{
                        continueUpdate=false
                        successfulUpdateMessage(15)
                    }
                }

            }
        }else{
            // continueUpdate was already false on entry, so nothing is saved and the failure
            // dialog opens straight away.
            findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append("Update Failed ! \n ")
            findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress = 0
            findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).visibility = View.INVISIBLE
            openFinisDialog("Failed.","Update Failed ! ",false)
            findViewById<ImageView>(R.id.imageViewBackShopUpdateActivity).visibility = View.VISIBLE

        }
    }

    /**
     * Shows the result of the update once the last step has been saved,
     * that is when the counter reaches the progress bar maximum.
     * Then the back image is shown.
     * @method successfulUpdateMessage
     * @param counter Number of the step that has just been saved.
     */

    private fun successfulUpdateMessage(counter:Int){
        // The summary runs only when the counter equals the progress bar maximum. The maximum must
        // be the last step number of the path taken: 8 or 9 for a quick update and 14 or 15 for a
        // full one, depending on salesLineDiscount. With any other maximum no result is ever
        // shown.
        if(counter == findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max){
            findViewById<ImageView>(R.id.imageViewBackShopUpdateActivity).visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress = 0
            findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).visibility = View.INVISIBLE

            if(continueUpdate){

                // The last modified time of the system setup is recorded only when every step
                // succeeded.
                globalVariables.systemSetupDatabaseController.updateSystemSetupLastModifiedDateTime(dbHelper.database)



                // The count in the message is the progress bar maximum, not the number of rows
                // saved. With a maximum of 14 it reads "14 entry has been downloaded."
                var endMessage = findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max.toString() + " entry has been downloaded."+"\n"+
                        " successfully."+"\n "
                val dateFormat = SimpleDateFormat("d MMM yy HH:mm:ss")
                val cal = Calendar.getInstance()
                var nowDateTime = dateFormat.format(cal.time)

                findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append("Completed."+ "\n ")
                findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append(endMessage)
                findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append(nowDateTime + " \n")

                var word = "  FINISHED \n"
                val builder = SpannableStringBuilder(word)
                // Range 0 to 1 puts the image over the first leading space of the word. The
                // not-null assertion throws unless imageFinish has been set before the last step.
                builder.setSpan(
                    ImageSpan(imageFinish!!, ImageSpan.ALIGN_BOTTOM),
                    0,
                    1,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE
                )
                findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append(builder)
                findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append("----------------------------------")

                // While backActivity is set no dialog is opened. The result is kept in lastTitle,
                // lastMessage and lastSuccessValue instead.
                if(backActivity){
                    lastTitle="Completed."
                    lastMessage=endMessage
                    lastSuccessValue=true
                }else{

                    openFinisDialog("Completed.",endMessage,true)
                }
            } else{
                findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append("Update Failed ! \n ")
                if(backActivity){
                    lastTitle="Failed."
                    lastMessage="Update Failed ! "
                    lastSuccessValue=false
                }else{

                    openFinisDialog("Failed.","Update Failed ! ",false)
                }
            }

        }
    }

    //endregion
}
