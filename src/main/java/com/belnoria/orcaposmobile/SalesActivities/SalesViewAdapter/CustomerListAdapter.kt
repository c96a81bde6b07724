/*
 * Lists customers in a RecyclerView, colouring each row by whether sales to that customer are
 * blocked and opening SalesCustomerDetailsActivity when a row is tapped. getItemCount and
 * onBindViewHolder read the adapter's customers list. getFilter returns a FilterHelper built from
 * the starting list and this adapter, and setFilter swaps in a new list to display.
 */
package com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter

import android.content.Intent
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.belnoria.orcaposmobile.Globals.ExtensionFunctions
import com.belnoria.orcaposmobile.Globals.GlobalFunctions
import com.belnoria.orcaposmobile.Models.CustomerModel.Customer
import com.belnoria.orcaposmobile.R
import com.belnoria.orcaposmobile.SalesActivities.SalesCustomerDetailsActivity

import java.util.Locale

class CustomerListAdapter(allCustomers : ArrayList<Customer>) :
    RecyclerView.Adapter<CustomerListAdapter.CustomerViewHolder>(), Filterable {
    var customers: ArrayList<Customer> = allCustomers
    val globalFunctions = GlobalFunctions()
    var extensionFunctions = ExtensionFunctions()
    /**
     * Declared after customers so that the list is already set when the FilterHelper is
     * constructed.
     */
    var myFilter: FilterHelper = FilterHelper(customers, this)

    override fun getItemCount(): Int {
        return customers.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomerViewHolder {
        val mView: View =
            LayoutInflater.from(parent.context).inflate(R.layout.sales_customerlist_row, parent, false)
        return CustomerViewHolder(mView)
    }

    override fun onBindViewHolder(holder: CustomerViewHolder, position: Int) {
        holder.setData(customers[position], position)
    }

    /**
     * Replaces the displayed list without notifying RecyclerView; a notifyDataSetChanged call is
     * needed afterwards for the rows to update.
     */
    fun setFilter(arrayList: ArrayList<Customer>) {
        customers = arrayList
    }

    override fun getFilter(): Filter {
        return myFilter
    }

    inner class CustomerViewHolder(customerRow: View) : RecyclerView.ViewHolder(customerRow) {
        var currentCustomerRow: LinearLayout = customerRow as LinearLayout
        var textViewCustomerNo: TextView = customerRow.findViewById(R.id.textViewSalesCustomerListNo)
        var textViewCustomerBalance: TextView = customerRow.findViewById(R.id.textViewSalesCustomerListBalance)
        var textViewCustomerName: TextView = customerRow.findViewById(R.id.textViewSalesCustomerListName)
        var textViewCustomerPostCode: TextView = customerRow.findViewById(R.id.textViewSalesCustomerListPostCode)

        /**
         * customer and its balance must be non-null, or the !! on the balance throws; a null
         * customerNo or name just leaves that text empty.
         */
        fun setData(customer: Customer?, position: Int) {
            // Customer number and name are shown uppercased with the default locale.
            textViewCustomerNo.text = customer?.customerNo?.uppercase(Locale.getDefault())
            textViewCustomerBalance.text = "£ " + extensionFunctions.strPrice(customer?.balance!!)
            textViewCustomerName.text = customer!!.name?.uppercase(Locale.getDefault())
            textViewCustomerPostCode.text = customer.postCode

            // Sales-blocked customers are highlighted in red
            if (customer.salesBlocked) {
                this.textViewCustomerNo.setBackgroundColor(Color.parseColor("#FF1F1F"))
                textViewCustomerPostCode.setBackgroundColor(Color.parseColor("#FF1F1F"))
                this.textViewCustomerBalance.setBackgroundColor(Color.parseColor("#B10B0B"))
            } else {
                // The non-blocked colours must be set explicitly because holders are recycled;
                // without this, a row reused from a blocked customer would keep its red
                // background.
                this.textViewCustomerNo.setBackgroundColor(Color.parseColor("#28DAE1"))
                textViewCustomerPostCode.setBackgroundColor(Color.parseColor("#28DAE1"))
                this.textViewCustomerBalance.setBackgroundColor(Color.parseColor("#24C2C8"))
            }

            // The listener is replaced on every bind, so a tap opens details for the customer
            // currently shown in this row; the next screen receives that customer's number and
            // name as the customerNo and customerName extras.
            currentCustomerRow.setOnClickListener {
                val customerListRow = Intent(it.context, SalesCustomerDetailsActivity::class.java)
                customerListRow.putExtra("customerNo", customer.customerNo)
                customerListRow.putExtra("customerName", customer.name)
                it.context.startActivity(customerListRow)
            }
        }
    }
}
