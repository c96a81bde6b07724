/*
 * Shows a customer's sales documents as RecyclerView rows, and holds the confirm-then-act handlers
 * that other code calls with a row index. Each bind reads the row's total from the sales line
 * store and wires the edit button. The edit button reads the system setup, may re-sort lines
 * first, then opens SalesOrderCatalogActivity for that document. The delete and cancel handlers
 * need the Context that onCreateViewHolder stores in con, so they only work after at least one row
 * has been created; otherwise con!! throws, the exception is printed and no dialog appears.
 */
package com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView

import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.Globals.ExtensionFunctions
import com.belnoria.orcaposmobile.Globals.GlobalFunctions
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.Globals.SortSelection
import com.belnoria.orcaposmobile.Models.SalesHeaderModel
import com.belnoria.orcaposmobile.R
import com.belnoria.orcaposmobile.SalesActivities.Fragments.AlertMessageFragment
import com.belnoria.orcaposmobile.SalesActivities.SalesOrderCatalogActivity

/**
 * Binds a mutable list of sales headers to rows built from sales_customer_orders_row; the delete
 * handlers remove entries from this same list.
 */
class CustomerOrdersAdapter(allOrders: ArrayList<SalesHeaderModel.SalesHeader>) :
    RecyclerView.Adapter<CustomerOrdersAdapter.CustomerOrderViewHolder>() {
        /**
         * Set in onCreateViewHolder and used as the dialog Context by every delete and cancel
         * handler.
         */
        var con: Context? = null
        val globalVariables = GlobalVariables.Variables
        var dbHelper: DBHelper.DatabaseConn = DBHelper.DatabaseConn
        /**
         * Refers to the list passed in, not a copy, so removals here also change the caller's
         * list.
         */
        var orders = allOrders
        val globalFunctions = GlobalFunctions()
        var extensionFunctions = ExtensionFunctions()

    inner class CustomerOrderViewHolder(orderRow: View) : RecyclerView.ViewHolder(orderRow) {

        // The row layout's root view must be a LinearLayout, or this cast throws when the holder
        // is built.
        var currentOrderRow : LinearLayout = orderRow as LinearLayout
        var textViewCustomerOrderNo : TextView = orderRow.findViewById(R.id.textViewSalesCustomerOrderRowOrderNo)
        var textViewCustomerOrderAmount : TextView = orderRow.findViewById(R.id.textViewSalesCustomerOrderRowOrderAmount)
        var textViewCustomerOrderDate : TextView = orderRow.findViewById(R.id.textViewSalesCustomerOrderRowOrderDate)
        var imageButtonCustomerOrderEdit : ImageButton = orderRow.findViewById(R.id.imageButtonSalesCustomerOrderRowEdit)
        // Taken when the holder is built, before any bind changes the image, so a recycled holder
        // can put back the original image after showing a credit memo.
        private val defaultEditImage = imageButtonCustomerOrderEdit.drawable

        fun setData(order: SalesHeaderModel.SalesHeader?, position: Int) {
            // A null entry or null documentNo throws here; the total on the next line needs
            // documentNo as its database key.
            textViewCustomerOrderNo.text = order!!.documentNo
            // The total is queried from the sales line store on every bind rather than read from
            // the header.
            textViewCustomerOrderAmount.text = "£ ${extensionFunctions.strPrice(globalVariables.salesLineDatabaseController.getOrderAmount(dbHelper.database, order.documentNo!!))}"
            // Shows only the text before the first space, dropping any time part; a value with no
            // space is shown whole.
            textViewCustomerOrderDate.text = (order.orderDate!!.split(' ').first())

            // "Credit Memo" gets its own image; other documents get the row's original image back.
            if((order.documentType)=="Credit Memo"){
                imageButtonCustomerOrderEdit.setImageResource(R.drawable.pic_newcredit2)
            } else {
                imageButtonCustomerOrderEdit.setImageDrawable(defaultEditImage)
            }
            /*
                Edit order button event
                Selected order is open for update
             */
            imageButtonCustomerOrderEdit.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    try{
                        // Setup is read on each click, so a sort setting changed elsewhere applies
                        // to the next edit.
                        var systemSetupModel = globalVariables.systemSetupDatabaseController.getSystemSetup(dbHelper.database)
                        /*
                            Sorting order lines
                         */
                        if(systemSetupModel.sortSelection == SortSelection.ORDERLINES.name) {
                            // For ORDERLINES, the document's lines are sorted first and the
                            // catalog opens only if that returns true; on false the click does
                            // nothing.
                            if(globalFunctions.orderLineSortingOrderList(order.documentNo!!, systemSetupModel.sortByAscending!!)){
                                // The selected unit is cleared before the catalog opens.
                                globalFunctions.resetSelectedUnit()
                                val intent = Intent(view.context, SalesOrderCatalogActivity::class.java)
                                // The catalog gets the document number, the customer number and
                                // the "OrderCatalog" mode as extras.
                                intent.putExtra("docNo", order.documentNo)
                                intent.putExtra("customerNo", order.sellToCustomerNo)
                                intent.putExtra("usingType", "OrderCatalog")
                                view.context.startActivity(intent)
                            }
                        } else if(systemSetupModel.sortSelection == SortSelection.LASTSALES.name){
                            // For LASTSALES, the customer's last-price list is updated by customer
                            // number, not document number, and again the catalog opens only on
                            // true.
                            if(globalFunctions.updateCustomerLastPricesOrderList(order.sellToCustomerNo!!, systemSetupModel.sortByAscending!!)){
                                globalFunctions.resetSelectedUnit()
                                val intent = Intent(view.context, SalesOrderCatalogActivity::class.java)
                                intent.putExtra("docNo", order.documentNo)
                                intent.putExtra("customerNo", order.sellToCustomerNo)
                                intent.putExtra("usingType", "OrderCatalog")
                                view.context.startActivity(intent)
                            }
                        } else {
                            // Any other sort setting, including null, opens the catalog with no
                            // sorting.
                            globalFunctions.resetSelectedUnit()
                            val intent = Intent(view.context, SalesOrderCatalogActivity::class.java)
                            intent.putExtra("docNo", order.documentNo)
                            intent.putExtra("customerNo", order.sellToCustomerNo)
                            intent.putExtra("usingType", "OrderCatalog")
                            view.context.startActivity(intent)
                        }
                    } catch (e : Exception){
                        // Any failure, including a null hit by !!, is only printed, so the click
                        // then does nothing visible.
                        e.printStackTrace()
                    }
                }
            })
        }
    }

    override fun getItemCount(): Int {
        return orders.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomerOrderViewHolder {
        // Stored for the dialog handlers below, which have no Context of their own.
        con = parent!!.context
        var view = LayoutInflater.from(parent.context).inflate(R.layout.sales_customer_orders_row, parent, false)
        return CustomerOrderViewHolder(view)
    }

    override fun onBindViewHolder(holder: CustomerOrderViewHolder, position: Int) {
        holder.setData(orders[position], position)
    }

    /*
        Order delete option.
     */
    fun removeAt(index: Int) {
        // An index outside the list throws here and is only printed, so no dialog is shown.
        try {
            val line = orders[index]
            val builder = globalFunctions.getAlertDialog(
                "Are you sure to delete ? \n " + line.documentNo + " "
                , "Confirmation", con!!
            )

            builder.setPositiveButton("YES") { di, i ->
                try {
                    // Lines are deleted before their header, both keyed by the document number.
                    globalVariables.salesLineDatabaseController.deleteOrderLines(line.documentNo!!, dbHelper.database)
                    globalVariables.salesHeaderDatabaseController.deleteOrder(line.documentNo!!, dbHelper.database)

                    // The entry is removed from the list only after both database deletes succeed;
                    // if either throws, the list and the row stay as they were.
                    orders.removeAt(index)
                    notifyItemRemoved(index)
                    di.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            builder.setNeutralButton("No") { di, i ->
                di.dismiss()
                // The row at index is bound again from its unchanged entry, so it is drawn afresh.
                notifyItemChanged(index)
            }
            builder.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /*
        Order cancellation option.
        An order that is already canceled only shows a warning.
     */
    fun cancelInvoice(index: Int, fragmentManager: FragmentManager) {
        try {
            val line = orders[index]
            // Only an empty canceledDocNo counts as not yet canceled; a null value is not equal to
            // "" and so takes the warning branch.
            if(line.canceledDocNo == "") {
                val builder = globalFunctions.getAlertDialog(
                    "Are you sure to cancel ? \n " + line.documentNo + " "
                    , "Confirmation", con!!
                )

                // The row is redrawn but not removed; the list does not change after the credit
                // memo is created.
                builder.setPositiveButton("YES") { di, i ->
                    try {
                        /*
                            Creating a credit memo for canceled invoice
                         */
                        globalFunctions.createCreditMemoForInvoice(
                            line.documentNo
                            , fragmentManager
                            , con!!
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // These run even when creating the credit memo throws, since they sit outside
                    // the try.
                    di.dismiss()
                    notifyItemChanged(index)
                }
                builder.setNeutralButton("No") { di, i ->
                    di.dismiss()
                    notifyItemChanged(index)
                }
                builder.show()
            } else {
                // An already-canceled order gets a warning fragment whose label and message are
                // passed as arguments.
                var alertMessageFragment = AlertMessageFragment()
                var bundle = Bundle()
                bundle.putString("label", "WARNING!")
                bundle.putString("message", "This order has been canceled !" )
                alertMessageFragment.arguments = bundle
                alertMessageFragment.show(fragmentManager, "AlertMessageFragment")

                // The row is still redrawn after the warning, as in the "No" branches.
                notifyItemChanged(index)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Deletes an order whose receipt is not printed, after confirmation.
     */
    fun removeAtDockDocument(index: Int) {
        // Same flow as removeAt, with only the confirmation text differing.
        try {
            val line = orders[index]
            val builder = globalFunctions.getAlertDialog(
                "This order receipt is not printed.\n" +
                        "Are you sure to delete ? \n " + line.documentNo + " "
                , "Confirmation", con!!
            )

            builder.setPositiveButton("YES") { di, i ->
                try {
                    // As in removeAt, lines are removed before their header and the list entry
                    // only after both deletes succeed.
                    globalVariables.salesLineDatabaseController.deleteOrderLines(line.documentNo!!, dbHelper.database)
                    globalVariables.salesHeaderDatabaseController.deleteOrder(line.documentNo!!, dbHelper.database)

                    orders.removeAt(index)
                    notifyItemRemoved(index)
                    di.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            builder.setNeutralButton("No") { di, i ->
                di.dismiss()
                // Declining keeps the order and redraws its row.
                notifyItemChanged(index)
            }
            builder.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /*
     Credit memo delete option.
     A credit created for a canceled order cannot be deleted.
     */
    fun removeAtDockCreditMemo(index: Int, fragmentManager: FragmentManager) {
        try {
            // The canceledDocNo check works as in cancelInvoice: only an empty value allows the
            // delete, and null shows the warning.
            val line = orders[index]
            if(line.canceledDocNo == "") {
                val builder = globalFunctions.getAlertDialog(
                    "Are you sure to delete ? \n " + line.documentNo + " "
                    , "Confirmation", con!!
                )

                builder.setPositiveButton("YES") { di, i ->
                    try {
                        // Lines go first, then the header, both keyed by the credit memo's
                        // document number.
                        globalVariables.salesLineDatabaseController.deleteOrderLines(
                            line.documentNo!!,
                            dbHelper.database
                        )
                        globalVariables.salesHeaderDatabaseController.deleteOrder(
                            line.documentNo!!,
                            dbHelper.database
                        )

                        // Removing the entry shifts every later index down by one.
                        orders.removeAt(index)
                        notifyItemRemoved(index)
                        di.dismiss()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                builder.setNeutralButton("No") { di, i ->
                    di.dismiss()
                    notifyItemChanged(index)
                }
                builder.show()
            } else {
                // A credit memo linked to a canceled order is never deleted here; the user only
                // sees a warning.
                var alertMessageFragment = AlertMessageFragment()
                var bundle = Bundle()
                bundle.putString("label", "WARNING!")
                bundle.putString("message", "This credit was created for the canceled order !" )
                alertMessageFragment.arguments = bundle
                alertMessageFragment.show(fragmentManager, "AlertMessageFragment")

                notifyItemChanged(index)
            }

        } catch (e: Exception) {
            // Failures such as a bad index or a null Context are printed and nothing else happens.
            e.printStackTrace()
        }
    }
}
