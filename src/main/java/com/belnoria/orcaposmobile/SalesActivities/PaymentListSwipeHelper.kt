/*
 * Gives each row of the activity's payment list swipe buttons to print or delete that payment.
 * Both buttons read paymentListAdapter with !!, so it must be set before any tap. The listener's
 * position indexes straight into its payments list.
 */
package com.belnoria.orcaposmobile.SalesActivities

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.belnoria.orcaposmobile.Models.PaymentModel.Payment
import com.belnoria.orcaposmobile.SalesActivities.SwipeFolder.SwipeHelper

class PaymentListSwipeHelper(private val activity: SalesOrderCartActivity, context: Context, recyclerView: RecyclerView?):SwipeHelper(context, recyclerView) {

    override fun instantiateUnderlayButton(viewHolder: RecyclerView.ViewHolder,
                                           underlayButtons: MutableList<UnderlayButton>) {
        underlayButtons.add(SwipeHelper.UnderlayButton(
                "Print",
                0,
                Color.parseColor("#c8c7cd"),
                SwipeHelper.UnderlayButtonClickListener { pos ->
                    val alertMessage = "\nPlease Wait ..."
                    // A plain centered black TextView is built on each tap and placed into the
                    // activity's shared alertWait dialog. The dialog is shown before printing
                    // starts, so the wait message appears first.
                    val alertMsg = TextView(activity.applicationContext)
                    alertMsg.text = alertMessage
                    alertMsg.gravity = Gravity.CENTER
                    alertMsg.setTextColor(Color.BLACK)
                    activity.alertWait.setView(alertMsg)
                    activity.alertWait.setCancelable(true)
                    activity.alertWait.show()
                    (activity.paymentListAdapter!!.payments[pos] as? Payment)?.let { activity.printPaymentReceipt(it) }
                }
        ))
        // Deletion is handed entirely to the adapter's removeAt with the same position.
        underlayButtons.add(SwipeHelper.UnderlayButton(
                "Delete",
                0,
                Color.parseColor("#FF3C30"),
                SwipeHelper.UnderlayButtonClickListener { pos -> activity.paymentListAdapter!!.removeAt(pos) }
        ))
    }
}
