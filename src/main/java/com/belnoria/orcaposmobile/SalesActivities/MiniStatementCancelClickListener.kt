/*
 * Handles the Cancel button on a mini statement row, which holds an entry of the adapter's
 * customerBalanceHistory. A payment whose receipt was printed goes to the adapter's cancelPayment.
 * An unprinted one is deleted through removeAt only after the user confirms in a dialog that names
 * the payment type.
 */
package com.belnoria.orcaposmobile.SalesActivities

import com.belnoria.orcaposmobile.SalesActivities.SwipeFolder.SwipeHelper

class MiniStatementCancelClickListener (private val helper: MiniStatementSwipeHelper): SwipeHelper.UnderlayButtonClickListener {
    override fun onClick(pos: Int) {
        val paymentInList = helper.activity.miniStatementListAdapter.customerBalanceHistory[pos]

        // Entries whose paymentType is empty get no action at all.
        if (paymentInList?.paymentType != "") {

            if (paymentInList!!.printPaymentReceipt){
                helper.activity.miniStatementListAdapter.cancelPayment(pos,helper.activity.supportFragmentManager)
            }else {
                // Receipt not printed yet: delete the payment after confirmation
                val alertDialogBuilder = helper.activity.globalFunctions.getAlertDialog("Are you sure to delete the payment? \n '" + paymentInList.paymentType + "'","Confirmation",helper.activity.globalVariables.g_SalesCustomerDetailsActivity!!)
                // set positive button: Yes message
                alertDialogBuilder.setPositiveButton("YES") { dialog, id ->
                    try {
                        // Removal happens only inside the YES handler, so choosing No leaves the
                        // list untouched; any exception is printed and swallowed.
                        helper.activity.miniStatementListAdapter.removeAt(pos)
                        dialog.dismiss()
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }

                // set neutral button: No message
                alertDialogBuilder.setNeutralButton("No") { dialog, id ->
                    // User cancelled the dialog
                    dialog.dismiss()
                    // Rebinds the row at pos so its display is refreshed after the user declines.
                    helper.activity.miniStatementListAdapter.notifyItemChanged(pos)
                }

                // show alert dialog
                alertDialogBuilder.setCancelable(false)
                alertDialogBuilder.show()
            }

        }
    }

}
