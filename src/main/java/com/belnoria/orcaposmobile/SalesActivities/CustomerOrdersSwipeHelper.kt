/*
 * Supplies the underlay buttons shown when a row of the activity's customer order list is swiped.
 * It keeps a reference to the activity so its listeners can reach the order adapter and fragment
 * manager. The company's documentLock flag picks exactly one button: Cancel when locked, Delete
 * when not.
 */
package com.belnoria.orcaposmobile.SalesActivities

import android.content.Context
import android.graphics.Color

import androidx.recyclerview.widget.RecyclerView

import com.belnoria.orcaposmobile.SalesActivities.SwipeFolder.SwipeHelper

class CustomerOrdersSwipeHelper(
    val activity: SalesCustomerDetailsActivity,
    context: Context?,
    view: RecyclerView?
) : SwipeHelper(context!!, view!!) {
    override fun instantiateUnderlayButton(
        viewHolder: RecyclerView.ViewHolder,
        underlayButtons: MutableList<UnderlayButton>
    ) {
        if (activity.company.documentLock) {
            underlayButtons.add(
                UnderlayButton(
                    "Cancel",0,
                    Color.parseColor("#83a3c1"),
                    CustomerOrderCancelClickListener(this)
                )
            )
        } else {
            underlayButtons.add(
                UnderlayButton(
                    "Delete",0,
                    Color.parseColor("#FF3C30"),
                    CustomerOrderRemoveClickListener(this)
                )
            )
        }
    }

}
