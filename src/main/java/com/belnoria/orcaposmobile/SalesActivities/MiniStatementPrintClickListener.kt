/*
 * Handles the Print button on a mini statement row. It reloads the payment from the database by
 * the row's documentNo, so the printed flag it checks is the stored one rather than the list copy.
 * An unprinted payment shows the activity's shared alertWait dialog with a Please Wait label and
 * then calls the activity's printPaymentReceipt. An already printed one only gets a warning
 * fragment, and a missing payment leaves the tap without effect.
 */
package com.belnoria.orcaposmobile.SalesActivities

import android.os.Bundle
import android.widget.TextView

import com.belnoria.orcaposmobile.SalesActivities.Fragments.AlertMessageFragment
import com.belnoria.orcaposmobile.SalesActivities.SwipeFolder.SwipeHelper

class MiniStatementPrintClickListener (private val helper: MiniStatementSwipeHelper): SwipeHelper.UnderlayButtonClickListener {

    override fun onClick(pos: Int) {

        val paymentDatabaseController = helper.activity.globalVariables.paymentDatabaseController
        val db = helper.activity.dbHelper.database
        val paymentInList = helper.activity.miniStatementListAdapter.customerBalanceHistory[pos]
        val payment = paymentDatabaseController.getPayment(db, paymentInList!!.documentNo)

        // getPayment can return null when no stored payment matches the document number, and then
        // nothing happens.
        if (payment != null) {

            if (!payment.printPaymentReceipt){
                val textViewPleaseWait = TextView(helper.activity.applicationContext)
                textViewPleaseWait.text = "\nPlease Wait ..."
                textViewPleaseWait.gravity = android.view.Gravity.CENTER
                textViewPleaseWait.setTextColor(android.graphics.Color.BLACK)
                // The label is set on the shared alertWait dialog before show so it appears while
                // printing runs; cancelable lets the user close it.
                helper.activity.alertWait.setView(textViewPleaseWait)
                helper.activity.alertWait.setCancelable(true)
                helper.activity.alertWait.show()


                helper.activity.printPaymentReceipt(payment)
                // Rebinds the row at pos after the print request.
                helper.activity.miniStatementListAdapter.notifyItemChanged(pos)
            }else{
                val fragment =  AlertMessageFragment()
                val bundle = Bundle()
                bundle.putString("label", "WARNING!")
                bundle.putString("message", "This payment printed receipt!")
                fragment.arguments = bundle
                fragment.show(helper.activity.supportFragmentManager, "AlertMessageFragment")
                helper.activity.miniStatementListAdapter.notifyItemChanged(pos)
            }

        }
    }

}
