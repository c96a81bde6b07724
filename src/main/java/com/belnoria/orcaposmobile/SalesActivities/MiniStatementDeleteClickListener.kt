/*
 * Handles the Delete button on a mini statement row, which is offered when the company has no
 * document lock. For entries with a non-empty paymentType it asks for confirmation in a dialog
 * naming the payment type. It then removes the entry through the adapter's removeAt on YES, or
 * rebinds the row on No.
 */
package com.belnoria.orcaposmobile.SalesActivities

import com.belnoria.orcaposmobile.SalesActivities.SwipeFolder.SwipeHelper

class MiniStatementDeleteClickListener (private val helper: MiniStatementSwipeHelper): SwipeHelper.UnderlayButtonClickListener {
    override fun onClick(pos: Int) {
        val paymentInList = helper.activity.miniStatementListAdapter.customerBalanceHistory[pos]

        if (paymentInList?.paymentType != "") {

            val alertDialogBuilder = helper.activity.globalFunctions.getAlertDialog("Are you sure to delete the payment? \n '" + paymentInList!!.paymentType + "'","Confirmation",helper.activity.globalVariables.g_SalesCustomerDetailsActivity!!)
            // set positive button: Yes message
            alertDialogBuilder.setPositiveButton("YES") { dialog, id ->
                try {
                    helper.activity.miniStatementListAdapter.removeAt(pos)
                    dialog.dismiss()
                } catch (ex: Exception) {
                    // An exception from removeAt is only printed, and the dialog then stays open
                    // because dismiss is skipped.
                    ex.printStackTrace()
                }
            }

            // set neutral button: No message
            alertDialogBuilder.setNeutralButton("No") { dialog, id ->
                // User cancelled the dialog
                dialog.dismiss()
                helper.activity.miniStatementListAdapter.notifyItemChanged(pos)
            }

            // show alert dialog
            alertDialogBuilder.setCancelable(false)
            alertDialogBuilder.show()
        }
    }

}
