/*
 * Handles the reply to deleting a posted order's sales lines. Only a confirmed delete decrements
 * the shared headerCount. The reply that brings the count to zero calls postSelectedOrders on the
 * cart activity's orderListAdapter. Every other outcome opens the error fragment and leaves the
 * count as it is.
 */
package com.belnoria.orcaposmobile.Globals

import com.belnoria.orcaposmobile.Models.DeleteSalesLineReturnReasonValueModel
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GlobalFunctionsPostedOrderCloudResponseCallback(val callback: GlobalFunctionsPostedOrderCloudCallback) :
    Callback<DeleteSalesLineReturnReasonValueModel> {
    override fun onFailure(call: Call<DeleteSalesLineReturnReasonValueModel>, t: Throwable) {
        callback.globalFunctions.globalVariables.g_SalesOrderCartActivity?.openErrorFragment("Network connection error.Please try again .")
    }

    override fun onResponse(
        call: Call<DeleteSalesLineReturnReasonValueModel>,
        response: Response<DeleteSalesLineReturnReasonValueModel>
    ) {
        if (response.isSuccessful) {

            if (response.body()!!.getReturnReasonValueList!!.returnValue!!) {

                // For example, with three selected headers the count goes 3, 2, 1, 0 across three
                // confirmed replies, and only the third one starts posting.
                callback.headerCount.element--

                if (callback.headerCount.element == 0) {

                    // The !! throws if the activity in the globals or its adapter is null.
                    callback.globalFunctions.globalVariables.g_SalesOrderCartActivity?.orderListAdapter!!.postSelectedOrders()
                }

            } else {
                callback.globalFunctions.globalVariables.g_SalesOrderCartActivity?.openErrorFragment("Network connection error.Please try again .")
            }
        } else {

            //Http request is  not successful

            callback.globalFunctions.globalVariables.g_SalesOrderCartActivity?.openErrorFragment("Network connection error.Please try again .")
        }
    }

}
