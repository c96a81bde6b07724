/*
 * Handles the Delete button for a customer order row by passing the tapped position straight to
 * the order list adapter's removeAt.
 */
package com.belnoria.orcaposmobile.SalesActivities

import com.belnoria.orcaposmobile.SalesActivities.SwipeFolder.SwipeHelper

class CustomerOrderRemoveClickListener(private val helper: CustomerOrdersSwipeHelper) : SwipeHelper.UnderlayButtonClickListener {
    override fun onClick(pos: Int) {

        helper.activity.orderListAdapter.removeAt(pos)
    }

}
