/*
 * Handles the reply to deleting a sales header as one step of posting selected orders. A confirmed
 * delete goes on to delete that order's lines and passes this object to
 * GlobalFunctionsPostedOrderCloudResponseCallback, which counts down headerCount. A network
 * failure, HTTP error or false returnValue only opens the error fragment on the cart activity held
 * in the globals, and headerCount is left unchanged.
 */
package com.belnoria.orcaposmobile.Globals

import com.belnoria.orcaposmobile.JSONController.ApiInterface
import com.belnoria.orcaposmobile.Models.DeleteSalesHeaderReturnReasonValueModel
import com.belnoria.orcaposmobile.Models.SalesHeaderModel
import kotlin.jvm.internal.Ref
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GlobalFunctionsPostedOrderCloudCallback(
    globalFunctions: GlobalFunctions,
    apiInterface: Ref.ObjectRef<ApiInterface>,
    header: SalesHeaderModel.SalesHeader,
    headerCount: Ref.IntRef
) :
    Callback<DeleteSalesHeaderReturnReasonValueModel> {

    /**
     * These are public so the line-delete callback can reach headerCount and the globals.
     */
    var globalFunctions = globalFunctions
    var apiInterface = apiInterface
    var header = header
    var headerCount = headerCount

    override fun onFailure(call: Call<DeleteSalesHeaderReturnReasonValueModel>, t: Throwable) {
        globalFunctions.globalVariables.g_SalesOrderCartActivity?.openErrorFragment("Network connection error.Please try again .")
    }

    override fun onResponse(
        call: Call<DeleteSalesHeaderReturnReasonValueModel>,
        response: Response<DeleteSalesHeaderReturnReasonValueModel>
    ) {
        if (response.isSuccessful) {

            // A null body, list or returnValue makes the !! throw instead of showing the error
            // fragment.
            if (response.body()!!.getReturnReasonValueList!!.returnValue!!) {

                // documentNo must be non-null, and the same ApiInterface held in the ObjectRef
                // sends the line delete.
                apiInterface.element.deleteOrderSalesLines(
                    header.documentNo!!
                ).enqueue(GlobalFunctionsPostedOrderCloudResponseCallback(this))


            } else {
                globalFunctions.globalVariables.g_SalesOrderCartActivity?.openErrorFragment("Network connection error.Please try again .")
            }
        } else {

            //Http request is  not successful

            globalFunctions.globalVariables.g_SalesOrderCartActivity?.openErrorFragment("Network connection error.Please try again .")
        }
    }

}
