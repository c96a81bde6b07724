/*
 * Shows a customer's balance history (invoices, credit memos and payments) as RecyclerView rows,
 * and deletes or cancels entries on request. The adapter keeps the list it was given. updateList
 * swaps in a new list. removeAt deletes the entry's balance record and its payment through the
 * database controllers on GlobalVariables, then drops the row. cancelPayment looks up the entry's
 * payment and either asks for confirmation or shows a warning, and it needs con, which is only set
 * once onCreateViewHolder has run. The inner view holder's setData picks each row's label, amount
 * and icon from its entry.
 */
package com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView

import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.Globals.ExtensionFunctions
import com.belnoria.orcaposmobile.Globals.GlobalFunctions
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.Models.BalanceHistoryModel
import com.belnoria.orcaposmobile.R
import com.belnoria.orcaposmobile.SalesActivities.Fragments.AlertMessageFragment

import java.util.Locale

class CustomerMiniStatementAdapter(allBalanceHistory : ArrayList<BalanceHistoryModel.BalanceHistory>): RecyclerView.Adapter<CustomerMiniStatementAdapter.CustomerMiniStatementViewHolder>() {

    val globalVariables = GlobalVariables.Variables
    var dbHelper = DBHelper.DatabaseConn
    /**
     * Set from the parent view in onCreateViewHolder and null until then; cancelPayment
     * dereferences it with !!, so it must not be called before any row has been created.
     */
    var con : Context? = null
    var customerBalanceHistory : ArrayList<BalanceHistoryModel.BalanceHistory>
    val globalFunctions = GlobalFunctions()
    var extensionFunctions = ExtensionFunctions()

    init {
        // The caller's list is kept by reference, so removeAt also removes the entry from that
        // same list object.
        customerBalanceHistory = allBalanceHistory
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): CustomerMiniStatementAdapter.CustomerMiniStatementViewHolder {
        con = parent.context
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.sales_customer_ministatament_row, parent, false)
        return CustomerMiniStatementViewHolder(view)
    }

    override fun onBindViewHolder(
        holder: CustomerMiniStatementAdapter.CustomerMiniStatementViewHolder,
        position: Int
    ) {
        val currentBalanceHistory = customerBalanceHistory[position]
        holder.setData(currentBalanceHistory, position)
    }

    override fun getItemCount(): Int {
        return customerBalanceHistory.size
    }

    /**
     * Replaces the list reference and rebinds every row; later removeAt and cancelPayment calls
     * index into newList.
     */
    fun updateList(newList : ArrayList<BalanceHistoryModel.BalanceHistory>){
        customerBalanceHistory = newList
        notifyDataSetChanged()
    }

    fun removeAt(index : Int){
        val balanceHistory = customerBalanceHistory[index]
        globalVariables.balanceHistoryDatabaseController.deleteData(dbHelper.database, balanceHistory!!.documentNo!!)
        //Removing payment
        val payment = globalVariables.paymentDatabaseController.getPayment(dbHelper.database, balanceHistory.documentNo)
        globalVariables.paymentDatabaseController.deletePayment(payment?.entryNo!!, dbHelper.database)

        // notifyItemRemoved shifts only the rows after index rather than rebinding the whole list,
        // so the list and the adapter must change together here.
        customerBalanceHistory.removeAt(index)
        notifyItemRemoved(index)
    }

    /**
     * Any exception, including a null entry or a missing payment hitting a !!, is printed and
     * swallowed, so the caller gets no signal that nothing happened.
     */
    fun cancelPayment(index: Int, fragmentManager: FragmentManager) {
        try {
            val balanceHistory = customerBalanceHistory[index]
            val payment = globalVariables.paymentDatabaseController.getPayment(dbHelper.database,
                balanceHistory!!.documentNo)
            // An empty canceledDocNo is taken to mean the payment has not been canceled yet. Only
            // then is the YES/No confirmation offered.
            if (payment!!.canceledDocNo == "") {
                var alertDialogBuilder =
                    globalFunctions.getAlertDialog("Are you sure to cancel ? \n ${payment!!.documentNo} ",
                        "Confirmation", con!!)
                alertDialogBuilder.setPositiveButton("YES") { _, _ ->
                    try {
                        // Only the failure path below calls notifyItemChanged. After a successful
                        // cancel, nothing here rebinds the row.
                        globalFunctions.newPaymentForCanceled(payment)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        AlertMessageFragment().apply {
                            val bundle = Bundle().apply {
                                putString("label", "WARNING!")
                                putString("message", "This payment could not be canceled !")
                            }
                            arguments = bundle
                            show(fragmentManager, "AlertMessageFragment")
                        }
                        notifyItemChanged(index)
                    }
                }
                // Declining also calls notifyItemChanged(index), so every outcome except a
                // successful cancel rebinds the row at that position.
                alertDialogBuilder.setNeutralButton("No") { dialog, _ ->
                    dialog.dismiss()
                    notifyItemChanged(index)
                }
                alertDialogBuilder.show()
            } else {
                // A negative amount, such as -12.50, marks a payment that was created for a
                // canceled order. Zero or a positive amount means the payment itself was already
                // canceled.
                if (payment!!.documentAmount!! < 0) {
                    AlertMessageFragment().apply {
                        val bundle = Bundle().apply {
                            putString("label", "WARNING!")
                            putString("message", "This payment was created for the canceled order !")
                        }
                        arguments = bundle
                        show(fragmentManager, "AlertMessageFragment")
                        notifyItemChanged(index)
                    }
                } else {
                    AlertMessageFragment().apply {
                        val bundle = Bundle().apply {
                            putString("label", "WARNING!")
                            putString("message", "This payment has been canceled !")
                        }
                        arguments = bundle
                        show(fragmentManager, "AlertMessageFragment")
                        notifyItemChanged(index)
                    }
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }


    /**
     * The row layout's root must be a LinearLayout, or the cast on the next line fails when the
     * holder is created.
     */
    inner class CustomerMiniStatementViewHolder(miniStatementRow : View): RecyclerView.ViewHolder(miniStatementRow){
        var currentOrderRow: LinearLayout = miniStatementRow as LinearLayout
        var textViewBalanceHistoryDate: TextView = miniStatementRow.findViewById(R.id.textViewSalesCustomerMiniStatementRowDate)
        var textViewBalanceHistoryDocumentNo: TextView = miniStatementRow.findViewById(R.id.textViewSalesCustomerMiniStatementRowDocumentNo)
        var textViewBalanceHistoryAmount: TextView = miniStatementRow.findViewById(R.id.textViewSalesCustomerMiniStatementRowAmount)
        var imageBalanceHistory: ImageView = miniStatementRow.findViewById(R.id.imageViewSalesCustomerMiniStatementRow)
        fun setData(balanceHistory : BalanceHistoryModel.BalanceHistory?, position: Int){
            // Only the text before the first space is kept, so any time part that follows a space
            // is dropped.
            textViewBalanceHistoryDate.text = "${balanceHistory?.documentDate!!.split(' ').first()}"
            // A non-empty paymentType marks a payment row. It shows REFUND for a negative amount
            // and the upper-cased payment type otherwise. Other rows show their document number.
            if (balanceHistory.paymentType != "") {
                if (balanceHistory.documentAmount < 0) {
                    textViewBalanceHistoryDocumentNo.text = "REFUND"
                } else {
                    textViewBalanceHistoryDocumentNo.text = "${balanceHistory.paymentType!!.uppercase(Locale.getDefault())}"
                }
            } else {
                textViewBalanceHistoryDocumentNo.text = balanceHistory.documentNo
            }
            // The pound sign is prefixed to whatever strPrice returns, with negative amounts
            // passed through unchanged.
            textViewBalanceHistoryAmount.text = "£ ${extensionFunctions.strPrice(balanceHistory.documentAmount)}"
            // Payment rows get the collection icon whatever their documentType is. Other rows
            // choose an icon by documentType, and an unmatched type hides the icon with INVISIBLE,
            // which keeps its space in the row.
            if(balanceHistory.paymentType != ""){
                imageBalanceHistory.setImageResource(R.drawable.pic_icon_collection)
                imageBalanceHistory.setBackgroundColor(Color.parseColor("#878A8D"))
                imageBalanceHistory.visibility = View.VISIBLE
            } else {
                when(balanceHistory.documentType){
                    "Invoice" -> {
                        imageBalanceHistory.setImageResource(R.drawable.pic_iconorder)
                        imageBalanceHistory.setBackgroundColor(Color.parseColor("#00C3DC"))
                        imageBalanceHistory.visibility = View.VISIBLE
                    }
                    "Credit_Memo" -> {
                        imageBalanceHistory.setImageResource(R.drawable.pic_iconcredit)
                        imageBalanceHistory.setBackgroundColor(Color.parseColor("#7FDDE9"))
                        imageBalanceHistory.visibility = View.VISIBLE

                    }
                    "Payment" -> {
                        imageBalanceHistory.setImageResource(R.drawable.pic_iconpayment)
                        imageBalanceHistory.setBackgroundColor(Color.parseColor("#5AD7E7"))
                        imageBalanceHistory.visibility = View.VISIBLE
                    }
                    else -> {
                        imageBalanceHistory.visibility = View.INVISIBLE
                    }
                }
            }
        }
    }

}
