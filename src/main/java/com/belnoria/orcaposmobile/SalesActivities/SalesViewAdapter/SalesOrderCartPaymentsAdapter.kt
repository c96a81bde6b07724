/*
 * Shows payments in a RecyclerView for the sales order cart: each row gets its number, date,
 * amount and a customer name looked up in the database on every bind. Tapping a row flips its
 * checked flag, and manageSelections sets every flag at once. removeAt and postSelectedPayments
 * confirm through alert dialogs built with the Context captured in onCreateViewHolder, so a view
 * holder must be created before either is called. A confirmed delete removes the payment from the
 * database and the list, while posting passes only the checked payments to
 * globalFunctions.postSelectedPayment.
 */
package com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.Globals.ExtensionFunctions
import com.belnoria.orcaposmobile.Globals.GlobalFunctions
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.Models.PaymentModel
import com.belnoria.orcaposmobile.R

class SalesOrderCartPaymentsAdapter(
    allPayments: ArrayList<PaymentModel.Payment>
) : RecyclerView.Adapter<SalesOrderCartPaymentsAdapter.SalesOrderCartPaymentsViewHolder>() {

    /**
     * Finds its child views once per inflated row; setData then fills them each time the row is
     * bound to another payment.
     */
    inner class SalesOrderCartPaymentsViewHolder(orderRow: View) : RecyclerView.ViewHolder(orderRow) {
        var currentOrderRow = orderRow as LinearLayout
        var imageViewType = orderRow.findViewById<ImageView>(R.id.imageViewSalesOrderCartLineRowType)
        var imageViewSelect = orderRow.findViewById<ImageView>(R.id.imageViewSalesOrderCartLineRowSelect)
        var textViewDocNo = orderRow.findViewById<TextView>(R.id.textViewSalesOrderCartLineRowDocumentNo)
        var textViewDeliveryDate = orderRow.findViewById<TextView>(R.id.textViewSalesOrderCartLineRowDeliveryDate)
        var textViewAmount = orderRow.findViewById<TextView>(R.id.textViewSalesOrderCartLineRowAmount)
        var textViewCustomerName = orderRow.findViewById<TextView>(R.id.textViewSalesOrderCartLineCustomerName)

        /**
         * The payment, its documentAmount and its customerNo must be non-null, or the !! operators
         * throw.
         */
        fun setData(payment: PaymentModel.Payment?, position: Int) {
            textViewDocNo.text = payment!!.paymentNo.toString()
            textViewDeliveryDate.text = " - " + payment.documentDate
            // The amount is shown with a pound sign, e.g. "£ " followed by the strPrice result.
            textViewAmount.text = "\u00a3 " + extensionFunctions.strPrice(payment.documentAmount!!)

            // If no customer matches customerNo, the name is set to null and the field shows
            // empty.
            val customer = globalVariables.customerDatabaseController.getCustomer(dbHelper.database, payment.customerNo!!)
            textViewCustomerName.text = customer?.name

            //region SetCheckImage
            if (payment.checked) imageViewSelect.setBackgroundResource(R.drawable.sharp_check) else imageViewSelect.setBackgroundResource(
                R.drawable.keyboard_arrow_right
            )
            //endregion SetCheckImage

            //region PrintStatusImages
            if (!payment.printStatus) {
                // Unprinted payments show the collection icon and printed ones show the print
                // icon.
                imageViewType.setImageResource(R.drawable.pic_icon_collection)
            } else if (payment.printStatus) {
                imageViewType.setImageResource(R.drawable.pic_print)
            }
            //endregion PrintStatusImages

            currentOrderRow.setOnClickListener {
                // Changes the shared payment object itself, so selections survive rebinding and
                // are what postSelectedPayments reads.
                payment.checked = !payment.checked
                // Redraws every row, so the tapped row's check image updates.
                notifyDataSetChanged()
            }
        }
    }

    //region Global Variables & Objects
    var con: Context? = null
    /**
     * Process-wide objects that hold the database controllers and the cart activity reference.
     */
    val globalVariables = GlobalVariables.Variables
    var dbHelper = DBHelper.DatabaseConn
    var payments = allPayments
    val globalFunctions = GlobalFunctions()
    var extensionFunctions = ExtensionFunctions()
    //endregion Global Variables & Objects

    //region RecyclerView Functions
    override fun getItemCount(): Int = payments.count()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SalesOrderCartPaymentsViewHolder {
        // Stored for the dialogs and toasts in removeAt and postSelectedPayments.
        con = parent.context
        val orderRow = LayoutInflater.from(parent.context)
            .inflate(
                R.layout.sales_order_cart_lines_row,
                parent,
                false
            )
        return SalesOrderCartPaymentsViewHolder(orderRow)
    }

    override fun onBindViewHolder(holder: SalesOrderCartPaymentsViewHolder, position: Int) {
        holder.setData(payments[position], position)
    }

    //endregion RecyclerView Functions
    fun updateList(newList: ArrayList<PaymentModel.Payment>) {
        // Keeps the caller's list itself, so later removals and check changes affect that list.
        payments = newList
        notifyDataSetChanged()
    }

    fun manageSelections(selectState: Boolean) {
        // Sets the same state on every payment, e.g. false clears all selections.
        payments.forEach { it!!.checked = selectState }
        notifyDataSetChanged()
    }

    fun removeAt(position: Int) {
        try {
            // The row is read before the dialog opens, so YES deletes that payment.
            val line = payments[position]
            val alertDialog = globalFunctions.getAlertDialog(
                "Are you sure to delete ? \n ${line!!.paymentType} ${line.paymentNo} ",
                "Confirmation", con!!
            )
            alertDialog?.setPositiveButton("YES") { di, i ->
                try {
                    // Deletes by entryNo from the payment table.
                    globalVariables.paymentDatabaseController.deletePayment(line.entryNo!!, dbHelper.database)
                    if (!line.printStatus) {
                        // Balance history rows keyed by paymentNo are deleted only for payments
                        // that have not been printed.
                        globalVariables.balanceHistoryDatabaseController.deleteData(dbHelper.database, line.paymentNo!!)
                    }
                    payments.remove(line)
                    // Removing from the list before notifying keeps the adapter's count in step
                    // with the data.
                    notifyItemRemoved(position)
                    di.dismiss()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
            alertDialog?.setNeutralButton("No") { di, i ->
                di.dismiss()
                // Declining leaves the data unchanged and rebinds the row at position.
                notifyItemChanged(position)
            }
            alertDialog?.show()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    fun postSelectedPayments() {
        if (!payments.isNullOrEmpty()) {

            // Posting goes ahead only when at least one row is checked; otherwise a toast asks for
            // a selection.
            val selectedCount = payments.count { it!!.checked }
            if (selectedCount == 0) {
                Toast.makeText(con, "Please select order !", Toast.LENGTH_SHORT)
                    .show()
                return
            }
            var alertDialog = globalFunctions.getAlertDialog("Do you want post selected payments?", "Confirmation", con!!)
            alertDialog?.setNegativeButton("No") { di, _ ->
                di.dismiss()
            }
            alertDialog?.setPositiveButton("Yes") { dialogInterface, i ->
                try {
                    // The flag is set to true before posting begins and reset to false only if the
                    // call throws.
                    globalVariables.continueOrderPost = true
                    globalVariables.g_SalesOrderCartActivity?.openProgressDialog()
                    // Only the checked payments are passed, along with the cart activity that owns
                    // the progress dialog.
                    globalFunctions.postSelectedPayment(payments.filter { it!!.checked }, globalVariables.g_SalesOrderCartActivity)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    globalVariables.continueOrderPost = false
                    // On failure the progress dialog is closed and a toast reports the error.
                    globalVariables.g_SalesOrderCartActivity?.closeProgressDialog()
                    Toast.makeText(con, "Posting payments failed !", Toast.LENGTH_SHORT)
                        .show()
                }
                dialogInterface.dismiss()
            }
            alertDialog?.show()
        }
    }

}
