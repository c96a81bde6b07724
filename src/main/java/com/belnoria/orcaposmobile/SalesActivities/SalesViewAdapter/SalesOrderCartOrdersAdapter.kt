/*
 * Shows the sales documents of a cart (orders, payments and credit memos) as RecyclerView rows,
 * and runs the per-row actions on them: select, delete, cancel, open, print and post. Each row
 * reads its amount from the sales lines and its customer name from the customer table at bind
 * time, and shows a red type icon when canceledDocNo is non-empty. The row actions share the
 * `orders` list and the `con` context. `con` is only set in onCreateViewHolder, so any method that
 * shows a dialog, a toast or an activity needs at least one row to have been created first.
 * Deleting always removes the sales lines, then the header, then the list entry.
 */
package com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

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
import com.belnoria.orcaposmobile.StarPrinter

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

/**
 * Works directly on the list it is given, so removals here also change the caller's ArrayList
 * until updateList swaps in another list.
 */
class SalesOrderCartOrdersAdapter(allOrders: ArrayList<SalesHeaderModel.SalesHeader>) :
    RecyclerView.Adapter<SalesOrderCartOrdersAdapter.SalesOrderCartOrdersViewHolder>() {
    val globalVariables: GlobalVariables.Variables = GlobalVariables.Variables
    /**
     * Stays null until the first row is inflated; every later `con!!` depends on that having
     * happened.
     */
    var con: Context? = null
    var dbHelper: DBHelper.DatabaseConn = DBHelper.DatabaseConn
    /**
     * Replaced wholesale by updateList; every index-based method below reads positions from
     * whichever list is current.
     */
    var orders = allOrders
    val globalFunctions: GlobalFunctions = GlobalFunctions()
    var extensionFunctions = ExtensionFunctions()

    /**
     * Looks up each child view once per inflated row, so rebinding a recycled row only sets text
     * and images.
     */
    inner class SalesOrderCartOrdersViewHolder(orderRow: View) : RecyclerView.ViewHolder(orderRow) {
        var currentOrderRow: LinearLayout
        var imageViewType =
            orderRow.findViewById<ImageView>(R.id.imageViewSalesOrderCartLineRowType)
        var imageViewSelect =
            orderRow.findViewById<ImageView>(R.id.imageViewSalesOrderCartLineRowSelect)
        var textViewDocNo =
            orderRow.findViewById<TextView>(R.id.textViewSalesOrderCartLineRowDocumentNo)
        var textViewDeliveryDate =
            orderRow.findViewById<TextView>(R.id.textViewSalesOrderCartLineRowDeliveryDate)
        var textViewAmount =
            orderRow.findViewById<TextView>(R.id.textViewSalesOrderCartLineRowAmount)
        var textViewCustomerName =
            orderRow.findViewById<TextView>(R.id.textViewSalesOrderCartLineCustomerName)

        init {
            // The root of sales_order_cart_lines_row must be a LinearLayout, otherwise this cast
            // throws when the holder is built.
            currentOrderRow = orderRow as LinearLayout
        }

        fun setData(order: SalesHeaderModel.SalesHeader?, position: Int) {
            // A null order fails here with a NullPointerException before any view is touched.
            textViewDocNo.text = order!!.documentNo.toString()
            // The leading separator makes the date read as a suffix of the document number shown
            // beside it.
            textViewDeliveryDate.text = " - " + order.requestDeliveryDate
            // The total is not stored on the header; it is summed from the sales lines of
            // documentNo on every bind, then formatted by strPrice after the pound sign.
            textViewAmount.text = "£ " + extensionFunctions.strPrice(
                globalVariables.salesLineDatabaseController.getOrderAmount(
                    dbHelper.database, order.documentNo!!
                )
            )
            // When no customer matches sellToCustomerNo the safe call yields null, and the
            // TextView shows nothing instead of failing.
            textViewCustomerName.text =
                globalVariables.customerDatabaseController.getCustomer(
                    dbHelper.database,
                    order.sellToCustomerNo!!
                )?.name

            // The selection icon follows the model's checked flag, so it stays correct when a
            // recycled view is rebound to another order.
            if (order.checked) {
                imageViewSelect.setBackgroundResource(R.drawable.sharp_check)
            } else {
                imageViewSelect.setBackgroundResource(R.drawable.keyboard_arrow_right)
            }

            // A non-empty canceledDocNo marks the document as canceled, which selects the red
            // variant of the same type icon; a documentType other than these three strings sets no
            // image.
            if (order.canceledDocNo != "") {
                when (order.documentType) {
                    "Order" -> {
                        imageViewType.setImageResource(R.drawable.shopping_cart_add_red)
                    }
                    "Payment" -> {
                        imageViewType.setImageResource(R.drawable.ic_pounds_bag_red)
                    }
                    "Credit Memo" -> {
                        imageViewType.setImageResource(R.drawable.ic_money_refund_red)
                    }
                }
            } else {
                when (order.documentType) {
                    "Order" -> {
                        imageViewType.setImageResource(R.drawable.shopping_cart_add)
                    }
                    "Payment" -> {
                        imageViewType.setImageResource(R.drawable.ic_pounds_bag)
                    }
                    "Credit Memo" -> {
                        imageViewType.setImageResource(R.drawable.ic_money_refund)
                    }
                }
            }

            // The listener is set again on every bind so it captures the order now in this row.
            // Flipping the model and then calling notifyDataSetChanged rebinds the rows, which
            // swaps the check or arrow icon.
            currentOrderRow.setOnClickListener {
                order.checked = !order.checked
                notifyDataSetChanged()
            }
        }

    }

    /**
     * Keeps the parent's context for the dialog, toast and intent methods below.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SalesOrderCartOrdersViewHolder {
        con = parent.context
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.sales_order_cart_lines_row, parent, false)

        return SalesOrderCartOrdersViewHolder(view)
    }

    override fun onBindViewHolder(holder: SalesOrderCartOrdersViewHolder, position: Int) {
        holder.setData(orders[position], position)
    }

    override fun getItemCount(): Int {
        return orders.size
    }

    /**
     * Asks for confirmation before deleting the document at index. On YES it deletes from the
     * database and the list. On No it redraws the row so it shows its bound state again. Any
     * exception, such as a bad index or a null con, is only printed.
     */
    fun removeAt(index: Int) {
        try {
            val line = orders[index]
            val alertDialog: AlertDialog.Builder =
                globalFunctions.getAlertDialog(
                    "Are you sure to delete ? \n " + line!!.documentNo + " ",
                    "Confirmation",
                    con!!
                )
            alertDialog.setPositiveButton(
                "YES"
            ) { dialog, which ->
                try {
                    // Lines go first and the header second, so a failure between the two leaves a
                    // header without lines instead of lines without a header.
                    globalVariables.salesLineDatabaseController.deleteOrderLines(
                        line.documentNo!!,
                        dbHelper.database
                    )
                    globalVariables.salesHeaderDatabaseController.deleteOrder(
                        line.documentNo!!,
                        dbHelper.database
                    )
                    // The list entry is removed only after both database deletes succeed, so a
                    // thrown delete leaves the row on screen.
                    orders.removeAt(index)
                    notifyItemRemoved(index)
                    dialog.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // Dismissing without deleting still refreshes the item, so a row the user has moved is
            // shown again in place.
            alertDialog.setNeutralButton("No") { dialog, which ->
                dialog.dismiss()
                notifyItemChanged(index)
            }
            alertDialog.show()

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Follows the same delete flow as removeAt; only the prompt differs, warning that the receipt
     * was not printed.
     */
    fun removeAtDockDocument(index: Int) {
        try {
            val line = orders[index]

            val alertDialog: AlertDialog.Builder =
                globalFunctions.getAlertDialog(
                    "This order receipt is not printed.\nAre you sure to delete ? \n " + line!!.documentNo + " ",
                    "Confirmation",
                    con!!
                )
            alertDialog.setPositiveButton(
                "YES"
            ) { dialog, which ->
                try {
                    globalVariables.salesLineDatabaseController.deleteOrderLines(
                        line.documentNo!!,
                        dbHelper.database
                    )
                    globalVariables.salesHeaderDatabaseController.deleteOrder(
                        line.documentNo!!,
                        dbHelper.database
                    )
                    orders.removeAt(index)
                    notifyItemRemoved(index)
                    dialog.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            alertDialog.setNeutralButton("No") { dialog, which ->
                dialog.dismiss()
                notifyItemChanged(index)
            }
            alertDialog.show()

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Deletes a credit memo only when canceledDocNo is empty. A memo tied to a canceled order gets
     * a warning fragment and no delete.
     */
    fun removeAtDockCreditMemo(index: Int, fragmentManager: FragmentManager) {
        try {
            val line = orders[index]

            // An empty string means this memo was not created for a canceled order, so deleting it
            // is allowed.
            if (line!!.canceledDocNo == "") {
                val alertDialog: AlertDialog.Builder =
                    globalFunctions.getAlertDialog(
                        "Are you sure to delete ? \n " + line.documentNo + " ",
                        "Confirmation",
                        con!!
                    )
                alertDialog.setPositiveButton(
                    "YES"
                ) { dialog, which ->
                    try {
                        globalVariables.salesLineDatabaseController.deleteOrderLines(
                            line.documentNo!!,
                            dbHelper.database
                        )
                        globalVariables.salesHeaderDatabaseController.deleteOrder(
                            line.documentNo!!,
                            dbHelper.database
                        )
                        orders.removeAt(index)
                        notifyItemRemoved(index)
                        dialog.dismiss()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                alertDialog.setNeutralButton("No") { dialog, which ->
                    dialog.dismiss()
                    notifyItemChanged(index)
                }
                alertDialog.show()
            } else {//Can not delete issued credit memo
                // AlertMessageFragment reads its title and body from the "label" and "message"
                // argument keys.
                val alertMessageFragment = AlertMessageFragment()
                val args = Bundle()
                args.putString("label", "WARNING!")
                args.putString(
                    "message",
                    "This credit was created for the canceled order !"
                )
                alertMessageFragment.arguments = args
                alertMessageFragment.show(fragmentManager, "AlertMessageFragment")

                // Redraws the row after refusing the delete, so it returns to its normal look.
                notifyItemChanged(index)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Cancels a document only if it has not been canceled yet. On YES the work goes to
     * createCreditMemoForInvoice with this document number; nothing is removed from the list here.
     */
    fun cancelInvoice(index: Int, fragmentManager: FragmentManager) {
        try {
            val line = orders[index]

            if (line!!.canceledDocNo == "") {
                val alertDialog: AlertDialog.Builder =
                    globalFunctions.getAlertDialog(
                        "Are you sure to cancel ? \n " + line.documentNo + " ",
                        "Confirmation",
                        con!!
                    )
                alertDialog.setPositiveButton(
                    "YES"
                ) { dialog, which ->
                    try {
                        // documentNo is passed through without `!!`, so a null number reaches
                        // createCreditMemoForInvoice as it is.
                        globalFunctions.createCreditMemoForInvoice(
                            line.documentNo,
                            fragmentManager,
                            con!!
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                alertDialog.setNeutralButton("No") { dialog, which ->
                    dialog.dismiss()
                    notifyItemChanged(index)
                }
                alertDialog.show()
            } else {
                val alertMessageFragment = AlertMessageFragment()
                val args = Bundle()
                args.putString("label", "WARNING!")
                args.putString("message", "This order has been canceled !")
                alertMessageFragment.arguments = args
                alertMessageFragment.show(fragmentManager, "AlertMessageFragment")

                notifyItemChanged(index)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Sets the same checked value on every order, used for select-all and clear-all, then rebinds
     * all rows so the icons follow.
     */
    fun manageSelections(checked: Boolean) {
        for (order in orders) {
            order!!.checked = checked
        }
        notifyDataSetChanged()
    }

    /**
     * Swaps the list reference instead of copying into it; later removals change the new list.
     */
    fun updateList(newList: ArrayList<SalesHeaderModel.SalesHeader>) {
        orders = newList
        notifyDataSetChanged()
    }

    /**
     * Opens a non-canceled order in the catalog screen in mode "OrderCatalog"; a canceled one only
     * shows a toast. The system setup's sortSelection decides the preparation step. ORDERLINES
     * runs orderLineSortingOrderList on the document number. LASTSALES runs
     * updateCustomerLastPricesOrderList on the customer number. Both use sortByAscending, and the
     * screen opens only if that call returns true. Any other value opens the screen at once.
     */
    fun openSelectedOrder(index: Int) {
        try {
            val salesHeader: SalesHeaderModel.SalesHeader = orders[index]!!
            if (salesHeader.canceledDocNo == "") {
                val systemSetup = globalVariables.systemSetupDatabaseController.getSystemSetup(
                    dbHelper.database
                )
                if (systemSetup.sortSelection == SortSelection.ORDERLINES.name) {
                    if (globalFunctions.orderLineSortingOrderList(
                            salesHeader.documentNo!!,
                            systemSetup.sortByAscending!!
                        )
                    ) {
                        // resetSelectedUnit always runs just before the catalog is started, in
                        // each of the three branches.
                        globalFunctions.resetSelectedUnit()

                        // The catalog screen receives the document number, the customer number and
                        // "OrderCatalog" as usingType.
                        val intent =
                            Intent(con, SalesOrderCatalogActivity::class.java)
                        intent.putExtra("docNo", salesHeader.documentNo)
                        intent.putExtra("customerNo", salesHeader.sellToCustomerNo)
                        intent.putExtra("usingType", "OrderCatalog")
                        con!!.startActivity(intent)
                    }
                } else if (systemSetup.sortSelection == SortSelection.LASTSALES.name) {
                    if (globalFunctions.updateCustomerLastPricesOrderList(
                            salesHeader.sellToCustomerNo!!,
                            systemSetup.sortByAscending!!
                        )
                    ) {
                        globalFunctions.resetSelectedUnit()

                        val intent =
                            Intent(con, SalesOrderCatalogActivity::class.java)
                        intent.putExtra("docNo", salesHeader.documentNo)
                        intent.putExtra("customerNo", salesHeader.sellToCustomerNo)
                        intent.putExtra("usingType", "OrderCatalog")
                        con!!.startActivity(intent)
                    }
                } else {
                    globalFunctions.resetSelectedUnit()

                    val intent =
                        Intent(con, SalesOrderCatalogActivity::class.java)
                    intent.putExtra("docNo", salesHeader.documentNo)
                    intent.putExtra("customerNo", salesHeader.sellToCustomerNo)
                    intent.putExtra("usingType", "OrderCatalog")
                    con!!.startActivity(intent)
                }
            } else {
                Toast.makeText(con, "This order has been canceled !", Toast.LENGTH_LONG).show()
                notifyItemChanged(index)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Opens the document in mode "OrderCart" with no canceled check. There is no try here, so a
     * null con or a bad index throws to the caller.
     */
    fun openSelectedInvoice(index: Int) {
        val salesHeader = orders[index]
        val intent =
            Intent(con!!, SalesOrderCatalogActivity::class.java)
        intent.putExtra("docNo", salesHeader!!.documentNo)
        intent.putExtra("customerNo", salesHeader.sellToCustomerNo)
        intent.putExtra("usingType", "OrderCart")
        con!!.startActivity(intent)
    }

    /**
     * Prints the document at index on the Bluetooth Star printer. With hotSales true it prints the
     * hot-sales receipt. Otherwise linePriceOnOrderReceipt picks a receipt with line prices or one
     * without them. All three calls get the same port, settings, lines, date, logo and 375
     * argument.
     */
    fun printOrder(index: Int) {
        val systemSetup = globalVariables.systemSetupDatabaseController.getSystemSetup(
            dbHelper.database
        )

        // Adding zero days leaves the calendar on the current date and time, so the date on the
        // receipt is today.
        val calendar: Calendar = Calendar.getInstance()
        calendar.add(Calendar.DATE, 0)
        val nextDate = calendar.time

        // Formats the date with a two-digit day and month and a four-digit year, using English
        // locale rules.
        val adf: SimpleDateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH)
        val delivery: String = adf.format(nextDate)

        val salesHeader = orders[index]
        // Loads the lines of the document once; whichever receipt is chosen prints this same list.
        val sLines =
            globalVariables.salesLineDatabaseController.getOrderLines(
                dbHelper.database,
                salesHeader!!.documentNo!!
            )

        val starPrinter = StarPrinter(dbHelper.database, globalVariables)
        // A null hotSales or linePriceOnOrderReceipt in the setup throws here, because this method
        // has no try block.
        if (systemSetup.hotSales!!) {
            starPrinter.printHotSalesReceipt(
                con!!,
                "BT:Star Micronics",
                "mini;l10000",
                0,
                salesHeader,
                sLines,
                delivery,
                globalFunctions.getPrinterLogo(con!!),
                375
            )
        } else {
            if (systemSetup.linePriceOnOrderReceipt!!) {
                starPrinter.printOrderReceipt(
                    con!!,
                    "BT:Star Micronics",
                    "mini;l10000",
                    0,
                    salesHeader,
                    sLines,
                    delivery,
                    globalFunctions.getPrinterLogo(con!!),
                    375
                )
            } else {
                starPrinter.printOrderReceiptInvisiblePrice(
                    con!!,
                    "BT:Star Micronics",
                    "mini;l10000",
                    0,
                    salesHeader,
                    sLines,
                    delivery,
                    globalFunctions.getPrinterLogo(con!!),
                    375
                )
            }
        }

    }

    /**
     * Posts every checked order after a Yes confirmation. An empty list does nothing. A list with
     * nothing checked only shows a toast.
     */
    fun postSelectedOrders() {
        if (orders.isNotEmpty()) {

            // The check count is taken when the button is pressed; the posting run counts again
            // inside the Yes handler.
            if (orders.count { it!!.checked } == 0) {
                Toast.makeText(con, "Please select order !", Toast.LENGTH_SHORT).show()
            } else {
                val alertDialog: AlertDialog.Builder =
                    globalFunctions.getAlertDialog(
                        "Do you want post selected orders?",
                        "Confirmation",
                        con!!
                    )
                alertDialog.setNegativeButton(
                    "No"
                ) { dialog, which ->
                    dialog.dismiss()
                }
                alertDialog.setPositiveButton(
                    "Yes"
                ) { dialog, which ->
                    try {

                        // Resets the shared posting state before any post call. For example, 3
                        // checked out of 5 gives postOrderCount 3, a continue flag of true, an
                        // empty error message and a three-item selectFromPostOrder list.
                        globalVariables.postOrderCount = orders.count { it!!.checked }
                        globalVariables.continueOrderPost = true
                        globalVariables.postOrderErrorMessage = ""
                        globalVariables.selectFromPostOrder = orders.filter { it!!.checked }.toMutableList()

                        // The progress dialog opens before the loop; the safe call skips it when
                        // no cart activity is registered.
                        globalVariables.g_SalesOrderCartActivity?.openProgressDialog()

                        // Each checked header is passed to postSalesHeader one at a time, along
                        // with the registered cart activity.
                        for (item in orders.filter { it!!.checked }) {
                            globalFunctions.postSalesHeader(
                                item!!,
                                globalVariables.g_SalesOrderCartActivity
                            )
                        }
                    } catch (e: Exception) {
                        // On an exception the progress dialog is closed and the message is shown;
                        // the headers posted earlier in the loop are not undone here.
                        e.printStackTrace()
                        globalVariables.g_SalesOrderCartActivity?.closeProgressDialog()
                        Toast.makeText(con, "Posting failed: " + e.message, Toast.LENGTH_LONG).show()
                    }
                    // The confirmation closes whether the posting loop finished or failed.
                    dialog.dismiss()
                }
                alertDialog.show()
            }
        }
    }

}
