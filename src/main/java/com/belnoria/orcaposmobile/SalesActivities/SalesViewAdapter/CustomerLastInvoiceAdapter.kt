/*
 * Shows the lines of a customer's last invoice as rows in a RecyclerView and lets them be narrowed
 * by item name. The adapter gives its filter the starting list once, when the adapter is
 * constructed. The filter searches that list and passes each result back through setFilter, which
 * swaps the orders list that getItemCount and onBindViewHolder read. Each bound row shows the
 * description, quantity, unit, unit price and line amount, formatted through ExtensionFunctions.
 */
package com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.Globals.ExtensionFunctions
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.Models.SalesLineModel.SalesLine
import com.belnoria.orcaposmobile.R

class CustomerLastInvoiceAdapter(allLastInvoices : ArrayList<SalesLine>) :
    RecyclerView.Adapter<CustomerLastInvoiceAdapter.CustomerLastInvoiceViewHolder>(), Filterable {

    var con: Context? = null
    val globalVariables = GlobalVariables.Variables
    var dbHelper: DBHelper.DatabaseConn = DBHelper.DatabaseConn
    /**
     * The list currently displayed; setFilter replaces this reference, so after filtering it may
     * be a subset of the starting list.
     */
    var orders: ArrayList<SalesLine> = allLastInvoices
    /**
     * Must stay after orders because it captures the starting list, so every later search runs
     * over all lines rather than over the last filtered result.
     */
    var myFilter: CustomerLastInvoiceFilterHelper = CustomerLastInvoiceFilterHelper(orders, this)
    var extensionFunctions = ExtensionFunctions()

    override fun getItemCount(): Int {
        return orders.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomerLastInvoiceViewHolder {
        con = parent.context
        val mView: View =
            LayoutInflater.from(parent.context).inflate(R.layout.sales_customer_lastinvoice_row, parent, false)
        return CustomerLastInvoiceViewHolder(mView)
    }

    override fun onBindViewHolder(holder: CustomerLastInvoiceViewHolder, position: Int) {
        holder.setData(orders[position], position)
    }

    /**
     * Only swaps the reference; the caller must notify the adapter afterwards, as the filter's
     * publishResults does.
     */
    fun setFilter(arrayList: ArrayList<SalesLine>) {
        orders = arrayList
    }

    override fun getFilter(): Filter {
        return myFilter
    }


    inner class CustomerLastInvoiceViewHolder(lastInvoiceRow: View) : RecyclerView.ViewHolder(lastInvoiceRow) {
        /**
         * The row layout's root must be a LinearLayout, otherwise this cast throws when the holder
         * is created.
         */
        var currentLastInvoiceRow: LinearLayout = lastInvoiceRow as LinearLayout
        var textViewInvoiceDescription: TextView = lastInvoiceRow.findViewById(R.id.textViewSalesCustomerInvoiceDescription)
        var textViewInvoiceQuantity: TextView = lastInvoiceRow.findViewById(R.id.textViewSalesCustomerInvoiceQuantity)
        var textViewInvoiceUnit: TextView = lastInvoiceRow.findViewById(R.id.textViewSalesCustomerInvoiceRowUnit)
        var textViewInvoiceUnitPrice: TextView = lastInvoiceRow.findViewById(R.id.textViewSalesCustomerInvoiceUnitPrice)
        var textViewInvoiceLineAmount: TextView = lastInvoiceRow.findViewById(R.id.textViewSalesCustomerInvoiceLineAmount)

        /**
         * line and its quantity, itemUnitPrice and lineAmount must be non-null; any null throws a
         * NullPointerException at the matching !!.
         */
        fun setData(line: SalesLine?, position: Int) {
            textViewInvoiceDescription.text = line!!.itemName
            textViewInvoiceQuantity.text = extensionFunctions.strQty(line.quantity!!).toString()
            textViewInvoiceUnit.text = line.itemUnit
            textViewInvoiceUnitPrice.text = "£ " + extensionFunctions.strPrice(line.itemUnitPrice!!)
            textViewInvoiceLineAmount.text = "£ " + extensionFunctions.strPrice(line.lineAmount!!)
        }
    }
}
