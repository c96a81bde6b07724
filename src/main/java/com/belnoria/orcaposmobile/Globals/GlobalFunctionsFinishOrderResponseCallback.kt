/*
 * Handles the reply to deleting an order's sales lines, which is the second step after
 * GlobalFunctionsFinishOrderCallback. Each of the four outcomes (transport failure, HTTP error,
 * false returnValue and success) decrements the shared orderCounter once. Whichever reply brings
 * the counter to zero refreshes the cart list, closes the progress dialog, starts the fly
 * animation and resets the post-order globals. The object keeps no state of its own and reads
 * everything through the callback field.
 */
package com.belnoria.orcaposmobile.Globals

import com.belnoria.orcaposmobile.Models.DeleteSalesLineReturnReasonValueModel
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * orderCounter, viewOrderCart and globalFunctions are all read through this reference, so they are
 * shared with the header-delete step.
 */
class GlobalFunctionsFinishOrderResponseCallback(val callback: GlobalFunctionsFinishOrderCallback) :
    Callback<DeleteSalesLineReturnReasonValueModel> {
    override fun onFailure(
        call: Call<DeleteSalesLineReturnReasonValueModel>,
        t: Throwable
    ) {
        // A transport failure ends this order's chain, so it counts as done in the same way as a
        // reply.
        callback.orderCounter.element--
        if (callback.orderCounter.element == 0) {
            callback.viewOrderCart?.changeListTypeControl()
            callback.viewOrderCart?.closeProgressDialog()
            callback.viewOrderCart?.startErrorFlyAnimation()

            callback.globalFunctions.globalVariables.selectFromPostOrder = null
            callback.globalFunctions.globalVariables.postOrderCount = 0
            callback.globalFunctions.globalVariables.continueOrderPost = false
        }
    }

    override fun onResponse(
        call: Call<DeleteSalesLineReturnReasonValueModel>,
        response: Response<DeleteSalesLineReturnReasonValueModel>
    ) {
        if (response.isSuccessful) {

            // If the body, its list or returnValue is null, the !! throws before any decrement
            // happens.
            if (response.body()!!.getReturnReasonValueList!!.returnValue!!) {

                // For example, with two orders the first reply takes the counter from 2 to 1 and
                // does nothing more, and the second takes it to 0 and runs the closing block.
                callback.orderCounter.element--

                if (callback.orderCounter.element == 0) {
                    callback.viewOrderCart?.changeListTypeControl()
                    callback.viewOrderCart?.closeProgressDialog()
                    // The closing block is the same in all four paths, so it runs once per batch
                    // whichever outcome arrives last.
                    callback.viewOrderCart?.startErrorFlyAnimation()
                    callback.globalFunctions.globalVariables.selectFromPostOrder = null
                    callback.globalFunctions.globalVariables.postOrderCount = 0
                    callback.globalFunctions.globalVariables.continueOrderPost = false
                }

            } else {
                //successful request but failed
                callback.orderCounter.element--

                if (callback.orderCounter.element == 0) {
                    callback.viewOrderCart?.changeListTypeControl()
                    callback.viewOrderCart?.closeProgressDialog()
                    callback.viewOrderCart?.startErrorFlyAnimation()

                    callback.globalFunctions.globalVariables.selectFromPostOrder = null
                    callback.globalFunctions.globalVariables.postOrderCount = 0
                    callback.globalFunctions.globalVariables.continueOrderPost = false

                }

            }
        } else {
            //Http request is  not successful
            callback.orderCounter.element--

            if (callback.orderCounter.element == 0) {
                // An HTTP error status also ends the chain for this order and counts toward the
                // batch total.
                callback.viewOrderCart?.changeListTypeControl()
                callback.viewOrderCart?.closeProgressDialog()
                callback.viewOrderCart?.startErrorFlyAnimation()

                callback.globalFunctions.globalVariables.selectFromPostOrder = null
                callback.globalFunctions.globalVariables.postOrderCount = 0
                callback.globalFunctions.globalVariables.continueOrderPost = false

            }

        }
    }

}
