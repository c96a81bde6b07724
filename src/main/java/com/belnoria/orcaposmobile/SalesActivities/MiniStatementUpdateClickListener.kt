/*
 * Handles the Update button on a mini statement row by opening SalesOrderPaymentUpdateFragment
 * with the activity's customerNo and the row's documentNo as paymentNo. Entries with an empty
 * paymentType are ignored. When the company's documentLock is set, a payment whose receipt was
 * already printed gets a warning instead of the update form. Without the lock the form opens
 * whatever the print state.
 */
package com.belnoria.orcaposmobile.SalesActivities

import android.os.Bundle

import com.belnoria.orcaposmobile.SalesActivities.Fragments.AlertMessageFragment
import com.belnoria.orcaposmobile.SalesActivities.Fragments.SalesOrderPaymentUpdateFragment
import com.belnoria.orcaposmobile.SalesActivities.SwipeFolder.SwipeHelper

class MiniStatementUpdateClickListener (private val helper: MiniStatementSwipeHelper): SwipeHelper.UnderlayButtonClickListener {
    override fun onClick(pos: Int) {
        val paymentInList = helper.activity.miniStatementListAdapter.customerBalanceHistory[pos]


        if (paymentInList?.paymentType != "") {
            // The lock is checked again here because Update is offered in both the locked and the
            // unlocked button layouts.
            if (helper.activity.company.documentLock) {
                if (paymentInList!!.printPaymentReceipt) {
                    val fragment =  AlertMessageFragment()
                    val bundle = Bundle()
                    bundle.putString("label", "WARNING!")
                    bundle.putString("message", "This payment printed receipt!")
                    fragment.arguments = bundle
                    fragment.show(helper.activity.supportFragmentManager, "AlertMessageFragment")
                    // Rebinds the row after the warning, since the payment is left unchanged.
                    helper.activity.miniStatementListAdapter.notifyItemChanged(pos)
                } else {

                    val fragment =  SalesOrderPaymentUpdateFragment()
                    val bundle = Bundle()
                    bundle.putString("customerNo",helper.activity.customerNo)
                    bundle.putString("paymentNo", paymentInList.documentNo)
                    fragment.arguments = bundle
                    fragment.show(helper.activity.supportFragmentManager, "SalesOrderPaymentUpdateFragment")
                }
            }else{
                val fragment =  SalesOrderPaymentUpdateFragment()
                val bundle = Bundle()
                bundle.putString("customerNo",helper.activity.customerNo)
                bundle.putString("paymentNo", paymentInList!!.documentNo)
                fragment.arguments = bundle
                fragment.show(helper.activity.supportFragmentManager, "SalesOrderPaymentUpdateFragment")
            }

        }
    }

}
