/*
 * Handles the reply to deleting a sales header while a batch of orders is finished. A confirmed
 * delete goes on to delete that order's lines through GlobalFunctionsFinishOrderResponseCallback,
 * which reads this object's fields, and any other outcome counts the order down here. The IntRef
 * orderCounter is shared across the batch and is decremented once per order by whichever callback
 * ends that order's chain. The call that brings it to zero refreshes the cart screen and resets
 * the post-order globals.
 */
package com.belnoria.orcaposmobile.Globals

import com.belnoria.orcaposmobile.JSONController.ApiInterface
import com.belnoria.orcaposmobile.Models.DeleteSalesHeaderReturnReasonValueModel
import com.belnoria.orcaposmobile.Models.SalesHeaderModel
import com.belnoria.orcaposmobile.SalesActivities.SalesOrderCartActivity
import kotlin.jvm.internal.Ref
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GlobalFunctionsFinishOrderCallback(
    globalFunctions: GlobalFunctions,
    orderCounter: Ref.IntRef,
    viewOrderCart: SalesOrderCartActivity?,
    apiInterface: Ref.ObjectRef<ApiInterface>,
    header: SalesHeaderModel.SalesHeader
) :
    Callback<DeleteSalesHeaderReturnReasonValueModel> {
    /**
     * These are public vars so the line-delete callback can reach the counter, screen and globals
     * through its callback reference.
     */
    var globalFunctions = globalFunctions
    var orderCounter = orderCounter
    var viewOrderCart = viewOrderCart
    var apiInterface = apiInterface
    var header = header

    override fun onFailure(
        call: Call<DeleteSalesHeaderReturnReasonValueModel>,
        t: Throwable
    ) {

        // For example, with three orders the third chain to end takes the counter from 1 to 0, and
        // only that call runs the closing block.
        orderCounter.element--
        if (orderCounter.element == 0) {
            viewOrderCart?.changeListTypeControl()
            viewOrderCart?.closeProgressDialog()
            viewOrderCart?.startErrorFlyAnimation()

            // Resets the batch selection, count and continue flag held in the shared globals.
            globalFunctions.globalVariables.selectFromPostOrder = null
            globalFunctions.globalVariables.postOrderCount = 0
            globalFunctions.globalVariables.continueOrderPost = false
        }
    }

    override fun onResponse(
        call: Call<DeleteSalesHeaderReturnReasonValueModel>,
        response: Response<DeleteSalesHeaderReturnReasonValueModel>
    ) {
        // Only a confirmed header delete leads on to the line delete; any other reply is handled as a failure.
        if (response.isSuccessful) {

            // Each !! throws a NullPointerException if the body, its list or returnValue is null,
            // and this happens before the counter is touched.
            if (response.body()!!.getReturnReasonValueList!!.returnValue!!) {

                // Passing this object on lets the next step share its counter and screen;
                // documentNo must be non-null here.
                apiInterface.element.deleteOrderSalesLines(
                    header.documentNo!!
                )
                    .enqueue(GlobalFunctionsFinishOrderResponseCallback(this))


            } else {
                // Passing a fresh Throwable reuses the failure path, so a rejected delete still
                // counts the order down exactly once.
                onFailure(call, Throwable())
            }
        } else {
            onFailure(call, Throwable())
        }
    }

}
