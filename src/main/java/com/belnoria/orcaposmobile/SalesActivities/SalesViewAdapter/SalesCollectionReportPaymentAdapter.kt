/*
 * Shows payments as rows of the sales collection report and lets the user delete one after a
 * confirmation dialog. Each row is filled from a PaymentModel.Payment, and the customer name is
 * looked up through the customer database controller on every bind. The context captured in
 * onCreateViewHolder is reused by removeAt to build the dialog, so removeAt needs at least one row
 * to have been created first. After a confirmed delete the adapter leaves its own list unchanged
 * and calls changeListTypeControl on the report activity, while updateList swaps in whatever list
 * it is given.
 */
package com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter

import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.Globals.ExtensionFunctions
import com.belnoria.orcaposmobile.Globals.GlobalFunctions
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.Models.PaymentModel
import com.belnoria.orcaposmobile.R

import java.util.ArrayList
import java.util.Locale

class SalesCollectionReportPaymentAdapter(allPayments: ArrayList<PaymentModel.Payment>) : RecyclerView.Adapter<SalesCollectionReportPaymentAdapter.SalesCollectionReportPaymentViewHolder>() {

    /**
     * Held by reference, so updateList replaces the list rather than copying items into it.
     */
    var payments = allPayments
    val globalVariables = GlobalVariables.Variables
    var dbHelper = DBHelper.DatabaseConn
    var con: Context? = null
    val globalFunctions = GlobalFunctions()
    var extensionFunctions = ExtensionFunctions()

    override fun getItemCount(): Int {
        return payments.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SalesCollectionReportPaymentViewHolder {
        // Kept for removeAt, which builds its dialog from it; it holds the context of the most
        // recent parent.
        con = parent.context
        val v: View = LayoutInflater.from(parent.context).inflate(R.layout.sales_collection_report_row, parent, false)
        return SalesCollectionReportPaymentViewHolder(v)
    }

    override fun onBindViewHolder(holder: SalesCollectionReportPaymentViewHolder, position: Int) {
        holder.setData(payments[position], position)
    }

    inner class SalesCollectionReportPaymentViewHolder(paymentRow: View) : RecyclerView.ViewHolder(paymentRow) {

        var currentPaymentRow: LinearLayout = paymentRow as LinearLayout
        var textViewPaymentNo = currentPaymentRow.findViewById<TextView>(R.id.textViewSalesCollectionReportLineRowPaymentNo)
        var textViewPaymentDate = currentPaymentRow.findViewById<TextView>(R.id.textViewSalesCollectionReportLineRowPaymentDate)
        var textViewAmount = currentPaymentRow.findViewById<TextView>(R.id.textViewSalesCollectionReportLineRowAmount)
        var textViewCustomerName = currentPaymentRow.findViewById<TextView>(R.id.textViewSalesCollectionReportLineCustomerName)
        var textViewPaymentType = currentPaymentRow.findViewById<TextView>(R.id.textViewSalesCollectionReportLineRowPaymentType)

        fun setData(payment: PaymentModel.Payment?, position: Int) {
            textViewPaymentNo.text = payment!!.paymentNo.toString()
            textViewPaymentDate.text = " - " + extensionFunctions.changeDateFormatForApp(payment!!.documentDate!!)
            textViewAmount.text = "£ " + extensionFunctions.strPrice(payment!!.documentAmount!!)
            // Looked up on each bind; if no customer comes back, the safe call on the next line
            // leaves the name blank.
            var customer = globalVariables.customerDatabaseController.getCustomer(dbHelper.database, payment!!.customerNo!!)
            textViewCustomerName.text = customer?.name
            // A negative amount is labelled as a refund in place of its payment type, e.g. -12.50
            // shows " - REFUND", while 12.50 with a paymentType of cash shows " - CASH".
            if(payment!!.documentAmount!! < 0){
                textViewPaymentType.text = " - REFUND"
            }
            else{
                textViewPaymentType.text = " - " + payment!!.paymentType!!.uppercase(Locale.getDefault())
            }

        }
    }


    fun updateList(newList: ArrayList<PaymentModel.Payment>) {
        payments = newList
        notifyDataSetChanged()
    }

    /**
     * Asks for confirmation before deleting the payment at index; deletion runs only from the YES
     * button, and any error is printed and ignored.
     */
    fun removeAt(index: Int) {

        try {

            val payment = payments.get(index)

            val alertDialog = globalFunctions.getAlertDialog("Are you sure to delete ? \n " + payment.paymentType + " " + payment.paymentNo + " ", "Confirmation", con!!)

            alertDialog.setPositiveButton("YES", DialogInterface.OnClickListener { di, i ->
                try {
                    globalVariables.paymentDatabaseController.deletePayment(payment!!.entryNo!!, dbHelper.database)


                    // Unprinted payments also drop their balance history entry
                    if (!payment.printStatus) {
                        globalVariables.balanceHistoryDatabaseController.deleteData(dbHelper.database, payment.paymentNo!!)
                    }


                    // The adapter's own list is not changed here; the report activity is asked to
                    // refresh through this call.
                    globalVariables.g_SalesCollectionReportActivity?.changeListTypeControl()


                    di.dismiss()
                }
                catch (ex:Exception){
                    ex.printStackTrace()
                }
            })

            alertDialog.setNeutralButton("No", DialogInterface.OnClickListener { di, i ->

                di.dismiss()
                // Choosing No rebinds the row at index, so it is drawn again from the unchanged
                // list.
                this@SalesCollectionReportPaymentAdapter.notifyItemChanged(index)
            })

            alertDialog.show()

        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

}
