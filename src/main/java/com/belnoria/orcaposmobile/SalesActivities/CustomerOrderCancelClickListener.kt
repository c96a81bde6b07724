/*
 * Handles the Cancel button swiped out on a customer order row. It reads the order at the tapped
 * position from the activity's order list adapter and picks an adapter action by two things:
 * whether its receipt was printed and whether it is a credit memo. A printed credit memo only gets
 * a warning dialog, and any other printed document goes to cancelInvoice. An unprinted document is
 * removed through removeAtDockCreditMemo or removeAtDockDocument.
 */
package com.belnoria.orcaposmobile.SalesActivities

import android.os.Bundle

import com.belnoria.orcaposmobile.SalesActivities.Fragments.AlertMessageFragment
import com.belnoria.orcaposmobile.SalesActivities.SwipeFolder.SwipeHelper

class CustomerOrderCancelClickListener (private val helper: CustomerOrdersSwipeHelper): SwipeHelper.UnderlayButtonClickListener {
    override fun onClick(pos: Int) {
        val tempDocument = helper.activity.orderListAdapter.orders[pos]

        var printedOrderReceipt = tempDocument?.printedOrderReceipt!!

        if (printedOrderReceipt){
            if (tempDocument.documentType == "Credit Memo"){
                val fragment =  AlertMessageFragment()
                val bundle = Bundle()
                bundle.putString("label", "WARNING!")
                bundle.putString("message", "This credit(" + tempDocument.documentNo + ") receipt is printed.")
                fragment.arguments = bundle

                fragment.show(helper.activity.supportFragmentManager, "AlertMessageFragment")
                // Rebinds the row at pos, since the warning path leaves the document unchanged.
                helper.activity.orderListAdapter.notifyItemChanged(pos)
            }else{
                helper.activity.orderListAdapter.cancelInvoice(pos,helper.activity.supportFragmentManager)
            }
        }else {
            // Cancel permanently

            if (tempDocument.documentType == "Credit Memo"){
                helper.activity.orderListAdapter.removeAtDockCreditMemo(pos,helper.activity.supportFragmentManager)
            }else {
                helper.activity.orderListAdapter.removeAtDockDocument(pos)
            }
        }
    }

}
