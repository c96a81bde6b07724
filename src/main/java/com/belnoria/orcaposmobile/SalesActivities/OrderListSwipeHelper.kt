/*
 * Builds the swipe-revealed buttons for rows in the activity's open order list, wiring each tap
 * back into the activity and its orderListAdapter by the position the listener receives. Every row
 * gets Open and Print. The third button is Cancel when the company's documentLock flag is set and
 * Delete otherwise. Print and Cancel branch on the row's SalesHeader fields and the activity's
 * selectedType, read at tap time.
 */
package com.belnoria.orcaposmobile.SalesActivities

import android.content.Context
import android.graphics.Color
import android.os.Bundle

import androidx.recyclerview.widget.RecyclerView

import com.belnoria.orcaposmobile.Models.SalesHeaderModel.SalesHeader
import com.belnoria.orcaposmobile.SalesActivities.Fragments.AlertMessageFragment
import com.belnoria.orcaposmobile.SalesActivities.SwipeFolder.SwipeHelper

class OrderListSwipeHelper(private val activity: SalesOrderCartActivity, context: Context, recyclerView: RecyclerView?):SwipeHelper(context, recyclerView) {

    override fun instantiateUnderlayButton(viewHolder: RecyclerView.ViewHolder,
                                           underlayButtons: MutableList<UnderlayButton>) {
        underlayButtons.add(SwipeHelper.UnderlayButton(
                "Open",
                0,
                Color.parseColor("#aaaaaa"),
                SwipeHelper.UnderlayButtonClickListener { pos -> activity.orderListAdapter.openSelectedOrder(pos) }
        ))
        underlayButtons.add(SwipeHelper.UnderlayButton(
                "Print",
                0,
                Color.parseColor("#c8c7cd"),
                SwipeHelper.UnderlayButtonClickListener { pos ->

                    activity.currentPrintOrderIndex = pos

                    // The position is stored on the activity first because neither follow-up call
                    // is passed it. Company data is then read from the database again on every
                    // Print tap.
                    val companyData = activity.globalVariables.companyDatabaseController.readData(activity.dbHelper.database)

                    if(companyData.enableFreezerDegree){
                        val saleHeader = activity.orderListAdapter.orders[pos] as SalesHeader
                        // Freezer-degree entry is asked for only when the document is unprinted
                        // and is not a credit memo. For example, printedOrderReceipt false with
                        // type Invoice opens the fragment, while a printed order or any Credit
                        // Memo prints directly.
                        if(!(saleHeader.printedOrderReceipt || saleHeader.documentType == "Credit Memo"))
                            activity.openFreezerDegreeFragment(saleHeader)
                        else
                            activity.printOrderReceiptFunction()
                    }
                    else{
                        activity.printOrderReceiptFunction()
                    }
                }
        ))
        // This uses activity.company, checked when the buttons are built, rather than the company
        // data that is reread at print time.
        if(activity.company.documentLock)
            underlayButtons.add(SwipeHelper.UnderlayButton(
                    "Cancel",
                    0,
                    Color.parseColor("#83a3c1"),
                    SwipeHelper.UnderlayButtonClickListener { pos ->
                        val header = activity.orderListAdapter.orders[pos] as SalesHeader
                        // There are four outcomes. A printed credit shows a warning, and a printed
                        // non-credit cancels the invoice. An unprinted credit and an unprinted
                        // document are each removed through their own at-dock method.
                        if(header.printedOrderReceipt){
                            if(activity.selectedType == "CREDITS"){
                                val alertFragment = AlertMessageFragment()
                                val args = Bundle()
                                args.putString("label", "WARNING!")
                                args.putString("message", "This credit("+header.documentNo+") receipt is printed.")
                                alertFragment.arguments = args
                                alertFragment.show(activity.supportFragmentManager, "AlertMessageFragment")
                                // After the warning the row is only refreshed at its position, and
                                // nothing is removed.
                                activity.orderListAdapter.notifyItemChanged(pos)
                            }
                            else
                                activity.orderListAdapter.cancelInvoice(pos, activity.supportFragmentManager)
                        }
                        else
                            if(activity.selectedType == "CREDITS")
                                activity.orderListAdapter.removeAtDockCreditMemo(pos, activity.supportFragmentManager)
                            else
                                activity.orderListAdapter.removeAtDockDocument(pos)
                    }
            ))
        else
            underlayButtons.add(SwipeHelper.UnderlayButton(
                    "Delete",
                    0,
                    Color.parseColor("#FF3C30"),
                    SwipeHelper.UnderlayButtonClickListener { pos -> activity.orderListAdapter.removeAt(pos) }
            ))
    }
}
