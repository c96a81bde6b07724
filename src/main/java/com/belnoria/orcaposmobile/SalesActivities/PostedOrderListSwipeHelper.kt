/*
 * Adds Open and Print swipe buttons to rows of posted orders, using the activity's
 * orderListAdapter and its orders list. Unlike the open-order helper, it offers no delete or
 * cancel button and prints without any freezer-degree check.
 */
package com.belnoria.orcaposmobile.SalesActivities

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.belnoria.orcaposmobile.Models.SalesHeaderModel.SalesHeader
import com.belnoria.orcaposmobile.SalesActivities.SwipeFolder.SwipeHelper

class PostedOrderListSwipeHelper(private val activity: SalesOrderCartActivity, context: Context, recyclerView: RecyclerView?):SwipeHelper(context, recyclerView) {

    override fun instantiateUnderlayButton(viewHolder: RecyclerView.ViewHolder,
                                           underlayButtons: MutableList<UnderlayButton>) {
        // Open goes to openSelectedInvoice rather than openSelectedOrder, passing the tapped
        // position.
        underlayButtons.add(SwipeHelper.UnderlayButton(
                "Open",
                0,
                Color.parseColor("#aaaaaa"),
                SwipeHelper.UnderlayButtonClickListener { pos ->
                    activity.orderListAdapter.openSelectedInvoice(pos)
                }
        ))
        underlayButtons.add(SwipeHelper.UnderlayButton(
                "Print",
                0,
                Color.parseColor("#c8c7cd"),
                SwipeHelper.UnderlayButtonClickListener { pos ->
                    val alertMessage = "\nPlease Wait ..."
                    // The wait text view is rebuilt each time and set on the shared alertWait
                    // dialog, which is made cancelable and shown before printing.
                    val alertMsg = TextView(activity.applicationContext)
                    alertMsg.text = alertMessage
                    alertMsg.gravity = Gravity.CENTER
                    alertMsg.setTextColor(Color.BLACK)
                    activity.alertWait.setView(alertMsg)
                    activity.alertWait.setCancelable(true)
                    activity.alertWait.show()
                    (activity.orderListAdapter.orders[pos] as? SalesHeader)?.let {
                        // Printing happens only when the item at pos is a SalesHeader. The as?
                        // cast yields null for any other item, and then nothing is printed.
                        activity.printOrderReceipt(it)
                    }
                }
        ))
    }
}
