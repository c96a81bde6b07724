/*
 * Edits an existing payment in a dialog: the user can switch it between cash and cheque, change
 * its amount, dates and cheque number, save it and optionally print a receipt. onCreateView loads
 * the payment by the number passed in the arguments, fills both layouts, wires the listeners and
 * registers the fragment in a global slot that onDetach clears. changeAmount and updateDate are
 * public entry points that write into the loaded payment, while updatePayment reads the currently
 * shown text views, persists the payment, mirrors it into the matching balance-history record and
 * then leads into the print prompt.
 */
package com.belnoria.orcaposmobile.SalesActivities.Fragments

import android.app.AlertDialog
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment

import com.belnoria.orcaposmobile.DatabaseController.DBHelper.DatabaseConn
import com.belnoria.orcaposmobile.Globals.ExtensionFunctions
import com.belnoria.orcaposmobile.Globals.GlobalFunctions
import com.belnoria.orcaposmobile.Globals.GlobalVariables.Variables
import com.belnoria.orcaposmobile.Models.PaymentModel.Payment
import com.belnoria.orcaposmobile.R
import com.belnoria.orcaposmobile.StarPrinter

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class SalesOrderPaymentUpdateFragment : DialogFragment() {
    var dbHelper: DatabaseConn = DatabaseConn
    val globalVariables = Variables
    val globalFunctions = GlobalFunctions()
    var extensionFunctions = ExtensionFunctions()
    private lateinit var payment : Payment

    private lateinit var receiveButton : Button
    private lateinit var cashButton : Button
    private lateinit var chequeButton : Button

    private lateinit var cashLayout : ConstraintLayout
    private lateinit var chequeLayout : ConstraintLayout

    private lateinit var cashLayoutAmount : TextView
    /**
     * Public, like the other date views, so code outside this class can reach the text that
     * updatePayment later reads.
     */
    lateinit var cashLayoutPaymentDate : TextView

    private lateinit var cashLayoutPaymentDateLabel : TextView

    private lateinit var chequeLayoutAmount : TextView
    lateinit var chequeLayoutPaymentDate : TextView
    private lateinit var chequeLayoutPaymentDateLabel : TextView
    lateinit var chequeLayoutDueDate : TextView
    private lateinit var chequeLayoutDueDateLabel : TextView
    private lateinit var chequeLayoutChequeNo : EditText


    /**
     * Only used here as the customer passed to the receipt printer.
     */
    var customerNo = ""
    var myDate = ""

    var paymentNo = ""
    /**
     * Holds the UI selection as "Cash" or "Cheque", while the stored payment uses "CASH" or
     * "CHEQUE"; paymentTypeSelect and updatePayment translate between the two.
     */
    var defaultselect = ""
    /**
     * Built when the fragment is constructed, so g_SalesCustomerDetailsActivity must already be
     * set at that point or the !! throws.
     */
    val alertWait = AlertDialog.Builder(globalVariables.g_SalesCustomerDetailsActivity!!).create()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        var view = inflater.inflate(R.layout.sales_order_payment_fragment, container, false)

        // A missing argument becomes the text "null" through toString rather than an empty string.
        customerNo = arguments?.getString("customerNo").toString()
        paymentNo = arguments?.getString("paymentNo").toString()
        // Throws if no payment exists for paymentNo, so the caller must pass the number of a saved
        // payment.
        payment = globalVariables.paymentDatabaseController.getPayment(dbHelper.database,paymentNo)!!
        // Starts out as the stored uppercase value; the paymentTypeSelect call below normalises it
        // before any button listener compares it.
        defaultselect = payment.paymentType!!
        // Adding zero days leaves today's date, formatted as dd/MM/yyyy, the same shape
        // openDatePicker later splits on '/'.
        var c = Calendar.getInstance()
        c.add(Calendar.DATE, 0)
        val date = c.time
        myDate = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(date)

        receiveButton = view.findViewById(R.id.buttonPaymentFragmentReceive)
        cashButton = view.findViewById(R.id.buttonPaymetFragmentCash)
        chequeButton = view.findViewById(R.id.buttonPaymetFragmentCheque)

        cashLayout = view.findViewById(R.id.constaintLayoutPaymentFragmentCashLayout)
        chequeLayout = view.findViewById(R.id.constaintLayoutPaymentFragmentChequeLayout)

        cashLayoutAmount = view.findViewById(R.id.textViewPaymentFragmentCashLayoutAmount)
        cashLayoutPaymentDate = view.findViewById(R.id.textViewPaymentFragmentCashLayoutPaymentDate)
        chequeLayoutAmount = view.findViewById(R.id.textViewPaymentFragmentChequeLayoutAmount)
        chequeLayoutPaymentDate = view.findViewById(R.id.textViewPaymentFragmentChequeLayoutPaymentDate)
        chequeLayoutDueDate = view.findViewById(R.id.textViewPaymentFragmentChequeLayoutDueDate)
        chequeLayoutChequeNo = view.findViewById(R.id.textViewPaymentFragmentChequeLayoutChequeNo)

        cashLayoutPaymentDateLabel = view.findViewById(R.id.textViewPaymentFragmentCashLayoutPaymentDateLabel)
        chequeLayoutPaymentDateLabel = view.findViewById(R.id.textViewPaymentFragmentChequeLayoutPaymentDateLabel)
        chequeLayoutDueDateLabel = view.findViewById(R.id.textViewPaymentFragmentChequeLayoutDueDateLabel)

        // Today's date is only a default; paymentTypeSelect replaces the active layout's dates
        // with the stored ones where present.
        cashLayoutPaymentDate.text = myDate
        chequeLayoutPaymentDate.text = myDate
        chequeLayoutDueDate.text = myDate
        chequeLayoutChequeNo.setText(payment.chequeNo)

       paymentTypeSelect(payment.paymentType!!)

        receiveButton.text = "Update"

        cashButton.setOnClickListener{
            // Skipping the current type avoids replaying the slide animation and reloading fields
            // from the payment.
            if(defaultselect != "Cash"){
                paymentTypeSelect("Cash")
            }
        }
        chequeButton.setOnClickListener{
            if(defaultselect != "Cheque"){
                paymentTypeSelect("Cheque")
            }
        }
        cashLayoutAmount.setOnClickListener{
            openPaymentCalculatorFragment()
        }
        chequeLayoutAmount.setOnClickListener{
            openPaymentCalculatorFragment()
        }
        receiveButton.setOnClickListener{
            updatePayment()
        }

        cashLayoutPaymentDate.setOnClickListener{
            openDatePicker("Cash","",cashLayoutPaymentDate.text.toString())
        }
        cashLayoutPaymentDateLabel.setOnClickListener{
            openDatePicker("Cash","",cashLayoutPaymentDate.text.toString())
        }
        chequeLayoutPaymentDateLabel.setOnClickListener{
            openDatePicker("Cheque","Payment",chequeLayoutPaymentDate.text.toString())
        }
        chequeLayoutPaymentDate.setOnClickListener{
            openDatePicker("Cheque","Payment",chequeLayoutPaymentDate.text.toString())
        }
        chequeLayoutDueDateLabel.setOnClickListener{
            openDatePicker("Cheque","Due",chequeLayoutDueDate.text.toString())
        }
        chequeLayoutDueDate.setOnClickListener{
            openDatePicker("Cheque","Due",chequeLayoutDueDate.text.toString())
        }

        // Exposes this instance globally until onDetach resets the slot to null.
        globalVariables.salesOrderPaymentUpdateFragment = this

        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)

        val config = resources.configuration
        // Only screens whose smallest width is at least 600dp get the dialog repositioned; smaller
        // ones keep the default placement.
        if (config.smallestScreenWidthDp >= 600) {
            setDialogPosition(view)
        }

        return view
    }
    /**
     * Maps "CASH"/"CHEQUE" to the UI names; any other value is kept as is, and a value that is
     * neither "Cash" nor "Cheque" leaves both layouts and buttons untouched.
     */
    private fun paymentTypeSelect(paymentType : String){

        when (paymentType){
            "CASH" -> defaultselect = "Cash"
            "CHEQUE" -> defaultselect = "Cheque"
            else -> {
                defaultselect = paymentType
            }
        }
        if(defaultselect == "Cash"){
            cashLayout.visibility = View.VISIBLE
            chequeLayout.visibility = View.INVISIBLE
            cashButton.setTextColor(Color.BLACK)
            cashButton.setBackgroundColor(Color.WHITE)
            chequeButton.setTextColor(Color.WHITE)
            chequeButton.setBackgroundColor(Color.BLACK)

            val slideIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_right)
            val slideOut = AnimationUtils.loadAnimation(context, R.anim.slide_out_left)

            cashLayout.startAnimation(slideIn)
            chequeLayout.startAnimation(slideOut)

            // Always overwrites the date with the stored documentDate, even an empty one, unlike
            // the cheque branch, which keeps today's date when the stored value is empty.
            cashLayoutPaymentDate.text = payment.documentDate!!

            cashLayoutAmount.text = extensionFunctions.strPrice(payment.documentAmount!!)


        }
        else if(defaultselect == "Cheque"){
            chequeLayout.visibility = View.VISIBLE
            cashLayout.visibility = View.INVISIBLE

            chequeButton.setTextColor(Color.BLACK)
            chequeButton.setBackgroundColor(Color.WHITE)
            cashButton.setTextColor(Color.WHITE)
            cashButton.setBackgroundColor(Color.BLACK)

            // The amount is re-read from payment on every switch, so a value set through
            // changeAmount carries over between cash and cheque.
            chequeLayoutAmount.text = extensionFunctions.strPrice(payment.documentAmount!!)

            val slideIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_right)
            val slideOut = AnimationUtils.loadAnimation(context, R.anim.slide_out_left)

            chequeLayout.startAnimation(slideIn)
            cashLayout.startAnimation(slideOut)

            if(payment.documentDate != ""){
                chequeLayoutPaymentDate.text = payment.documentDate!!
            }
            if(payment.dueDate != ""){
                chequeLayoutDueDate.text = payment.dueDate!!
            }

        }

    }

    /**
     * For cash the due date is set to the payment date and the cheque number is left as stored.
     * For cheque, both dates and the cheque number come from the cheque layout.
     */
    fun updatePayment(){

        if(defaultselect == "Cash"){
            payment.documentDate = cashLayoutPaymentDate.text.toString()
            payment.dueDate = cashLayoutPaymentDate.text.toString()
            payment.paymentType = "CASH"

        }
        else if(defaultselect == "Cheque"){
            payment.documentDate = chequeLayoutPaymentDate.text.toString()
            payment.dueDate = chequeLayoutDueDate.text.toString()
            payment.paymentType = "CHEQUE"
            payment.chequeNo = chequeLayoutChequeNo.text.toString()


        }

        // The sales person is always replaced by the logged-in user's code, or null if there is no
        // current user.
        payment.salesPersonCode = dbHelper.getCurrentUser()?.salesPersonCode

        val isUpdated = globalVariables.paymentDatabaseController.updatePayment(payment,dbHelper.database)

        // When the update fails nothing else happens and the dialog stays open for another try.
        if(isUpdated){

            // The balance-history entry shares the payment number and must exist, because of the
            // !! below; it is rewritten as a fully settled "Payment" with remaining amount 0.0.
            val balance = globalVariables.balanceHistoryDatabaseController.getBalance(dbHelper.database,payment.paymentNo)

            balance!!.documentAmount = payment.documentAmount!!
            balance.documentDate = payment.documentDate
            balance.documentType = "Payment"
            balance.paymentType = payment.paymentType
            balance.remainingAmount  = 0.0
            balance.salesPersonCode = payment.salesPersonCode

            // The result of the balance update is not checked before moving on to the print
            // prompt.
            globalVariables.balanceHistoryDatabaseController.updateBalance(balance,dbHelper.database)

            // The wait dialog stays up behind the print prompt; both the YES and the No branches
            // dismiss it.
            val msg = "\nPlease Wait ..."
            val tvMsg = TextView(globalVariables.g_SalesCustomerDetailsActivity)
            tvMsg.text = msg
            tvMsg.gravity = Gravity.CENTER
            tvMsg.setTextColor(Color.BLACK)
            alertWait.setView(tvMsg)
            alertWait.setCancelable(true)
            alertWait.show()

            printPaymentReceipt(payment)

        }

    }

    /**
     * The prompt cannot be cancelled, so the user must pick YES or No, and both paths close this
     * fragment.
     */
    fun printPaymentReceipt(payment : Payment){

        val msg = "Do you want to print Payment Receipt?"
        val title = "Confirmation"

        val alertDialog = globalFunctions.getAlertDialog(msg, title, globalVariables.g_SalesCustomerDetailsActivity!!)
        alertDialog.setPositiveButton("YES") { dialog, which ->
            try {
                dialog.dismiss()
                // The receipt is stamped with today's date, separate from the payment's own
                // document date passed last.
                val c = Calendar.getInstance()
                c.add(Calendar.DATE,  0)
                val d1 = c.time
                val currentdate = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(d1)

                val status = StarPrinter(dbHelper.database,globalVariables)
                    .printPaymentReceipt(globalVariables.g_SalesCustomerDetailsActivity!!,
                        "BT:Star Micronics",
                        "mini;l10000",
                        0,
                        payment.documentAmount,
                        currentdate,
                        customerNo,
                        payment.paymentType,
                        dbHelper.getCurrentUser(),
                        globalFunctions.getPrinterLogo(globalVariables.g_SalesCustomerDetailsActivity!!),
                        375,
                        payment.chequeNo,
                        payment.dueDate,
                        payment.documentDate
                    )
                // Both records are marked as printed only when the printer reports success, and
                // the dialogs are still closed when it does not.
                if(status){
                    globalVariables.balanceHistoryDatabaseController.updatePrintPaymentReceipt(payment.paymentNo!!,dbHelper.database)
                    globalVariables.paymentDatabaseController.updatePrintPaymentReceipt(payment.paymentNo!!,dbHelper.database)
                }

                // These dismiss calls sit inside the try, so an exception thrown earlier leaves
                // this fragment and the wait dialog open.
                this.dismiss()
                alertWait.dismiss()

            }catch (e: Exception){
                e.printStackTrace()
            }
        }
        alertDialog.setNeutralButton("No") { dialog, which ->
            alertWait.dismiss()
            dialog.dismiss()
            this.dismiss()

        }
        alertDialog.setCancelable(false)
        alertDialog.show()

    }

    /**
     * Hands the amount shown in the active layout to the calculator dialog under the key "qty".
     */
    fun openPaymentCalculatorFragment(){
        var paymentFragment = PaymentCalculatorFragment()
        val bundle = Bundle()

        if (defaultselect == "Cash"){
            // Commas become dots so that a text such as "1,5" parses as 1.5. The result must then
            // parse as a double, or the !! throws.
            val strVal = cashLayoutAmount.text.toString().replace(',','.')
            bundle.putDouble("qty",strVal.toDoubleOrNull()!!)
            bundle.putString("paymentType", "Cash")
        }
        else if(defaultselect == "Cheque"){
            val strVal = chequeLayoutAmount.text.toString().replace(',','.')
            bundle.putDouble("qty",strVal.toDoubleOrNull()!!)
            bundle.putString("paymentType", "Cheque")

        }

        paymentFragment.arguments = bundle

        // Shown through the activity's platform fragmentManager, whereas the date picker uses
        // supportFragmentManager.
        paymentFragment.show(globalVariables.g_SalesCustomerDetailsActivity!!.fragmentManager, "PaymentCalculatorFragment")

    }

    /**
     * Expects date in dd/MM/yyyy form: part 0 becomes the day, part 1 the month under the key
     * "mounth" and part 2 the year. Text without two slashes or with non-numeric parts throws.
     */
    fun openDatePicker(paymentType: String,dateType : String,date : String) {
        var dateList = date.split('/')
        val paymentDatePickerFragment = PaymentDatePickerFragment()
        val bundle = Bundle()
        bundle.putString("paymentType", paymentType)
        bundle.putString("dateType", dateType)
        bundle.putInt("day", dateList[0].toInt())
        bundle.putInt("mounth", dateList[1].toInt())
        bundle.putInt("year", dateList[2].toInt())

        paymentDatePickerFragment.arguments = bundle
        globalVariables.g_SalesCustomerDetailsActivity?.supportFragmentManager?.let {
            paymentDatePickerFragment.show(it, "PaymentDatePickerFragment")
        }
    }

    fun changeAmount(input : String){
        if (defaultselect == "Cash"){
            cashLayoutAmount.text = extensionFunctions.strPrice(input.toDouble())
        }
        else if(defaultselect == "Cheque"){
            chequeLayoutAmount.text = extensionFunctions.strPrice(input.toDouble())
        }
        payment.documentAmount = input.toDouble()
    }

    /**
     * Only the payment object is changed here, not the date text views that updatePayment reads. A
     * cash date goes to documentDate, and a cheque goes to documentDate or dueDate depending on
     * dateType; other combinations are ignored.
     */
    fun updateDate(paymentType: String,dateType : String,newDate : String){
        if(paymentType == "Cash"){
            this.payment.documentDate = newDate
        }
        else if(paymentType == "Cheque"){
            if(dateType == "Payment"){
                this.payment.documentDate = newDate
            }
            else if(dateType == "Due"){
                this.payment.dueDate = newDate
            }
        }
    }

    /**
     * Clearing the global slot stops later callers reaching this detached fragment, and the
     * activity's mini statement is then refreshed to reflect any saved change.
     */
    override fun onDetach() {
        super.onDetach()
        globalVariables.salesOrderPaymentUpdateFragment = null
        globalVariables.g_SalesCustomerDetailsActivity?.updateMiniStatement()
    }

    /**
     * With TOP|RIGHT gravity, params.x is measured inward from the right edge and params.y down
     * from the top. The view's screen position is shifted 40dp left-offset and 40dp down.
     */
    private fun setDialogPosition(view: View) {
        val locations = IntArray(2)
        view.getLocationOnScreen(locations)
        val buttonX = locations[0]
        val buttonY = locations[1]

        val window = dialog?.window!!
        window.setGravity(Gravity.TOP or Gravity.RIGHT)
        val params = window.attributes
        params.x = buttonX - dpToPx(40f)
        params.y = buttonY + dpToPx(40f)

        window.attributes = params
    }
    /**
     * Converts using the display density; for example, at density 2.0, 40dp gives 80px. It
     * requires the fragment to be attached, because of activity!!.
     */
    fun dpToPx(valueInDp: Float): Int {
        val displayMetrics = activity!!.resources.displayMetrics
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, displayMetrics).toInt()
    }
}
