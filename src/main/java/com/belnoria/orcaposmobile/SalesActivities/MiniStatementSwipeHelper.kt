/*
 * Supplies the underlay buttons for swiped rows of the activity's mini statement list. Each button
 * is wired to a listener that reaches back through the activity field to the adapter, database and
 * fragment manager. With documentLock set a row gets Cancel and Print, and without it a row gets
 * Delete. Both cases then append Update, so a row shows three buttons or two.
 */
package com.belnoria.orcaposmobile.SalesActivities

import android.content.Context
import android.graphics.Color

import androidx.recyclerview.widget.RecyclerView

import com.belnoria.orcaposmobile.SalesActivities.SwipeFolder.SwipeHelper

class MiniStatementSwipeHelper(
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
                    MiniStatementCancelClickListener(this)
                )
            )

            underlayButtons.add(
                UnderlayButton(
                    "Print",0,
                    Color.parseColor("#aaaaaa"),
                    MiniStatementPrintClickListener(this)
                )
            )
        } else {
            underlayButtons.add(
                UnderlayButton(
                    "Delete",0,
                    Color.parseColor("#FF3C30"),
                    MiniStatementDeleteClickListener(this)
                )
            )
        }

        // Added outside the branch so every row offers Update; its listener checks documentLock
        // again itself.
        underlayButtons.add(
            UnderlayButton(
                "Update",0,
                Color.parseColor("#c8c7cd"),
                MiniStatementUpdateClickListener(this)
            )
        )
    }

}
