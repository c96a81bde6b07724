/*
 * Shows a dialog where the user records a cash or cheque payment for one customer, saves it, adds
 * a matching balance-history row and offers to print a receipt. onCreateView wires the buttons and
 * date fields, and paymentTypeSelect swaps between the cash and cheque panels, storing the choice
 * in defaultselect, which every later step reads. Tapping an amount or date opens a separate
 * calculator or date-picker dialog; changeAmount and the public date TextViews are left open for
 * other code, and the fragment registers itself in globalVariables.salesOrderPaymentFragment while
 * attached. Receive checks the amount, then newPayment saves the payment, advances the payment
 * number series, adds the balance row and hands on to printPaymentReceipt, which closes the
 * dialog.
 */
package com.belnoria.orcaposmobile.SalesActivities.Fragments

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment

import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.Globals.ExtensionFunctions
import com.belnoria.orcaposmobile.Globals.GlobalFunctions
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.Globals.MyMediaPlayer
import com.belnoria.orcaposmobile.Models.BalanceHistoryModel
import com.belnoria.orcaposmobile.Models.NoSeries
import com.belnoria.orcaposmobile.Models.PaymentModel
import com.belnoria.orcaposmobile.R
import com.belnoria.orcaposmobile.StarPrinter

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Dialog fragment for entering one customer payment; all database work goes through controllers
 * held in globalVariables.
 */
class SalesOrderPaymentFragment : DialogFragment() {

    var dbHelper: DBHelper.DatabaseConn = DBHelper.DatabaseConn
    val globalVariables: GlobalVariables.Variables = GlobalVariables.Variables
    val globalFunctions: GlobalFunctions = GlobalFunctions()
    var extensionFunctions: ExtensionFunctions = ExtensionFunctions()
    private lateinit var receiveButton: Button
    private lateinit var cashButton: Button
    private lateinit var chequeButton: Button
    private lateinit var cashLayout: ConstraintLayout
    private lateinit var chequeLayout: ConstraintLayout
    private lateinit var cashLayoutAmount: TextView
    lateinit var cashLayoutPaymentDate: TextView
    private lateinit var chequeLayoutAmount: TextView
    lateinit var chequeLayoutPaymentDate: TextView
    lateinit var chequeLayoutDueDate: TextView
    private lateinit var chequeLayoutChequeNo: EditText
    private lateinit var cashLayoutPaymentDateLabel: TextView
    private lateinit var chequeLayoutPaymentDateLabel: TextView
    private lateinit var chequeLayoutDueDateLabel: TextView
    /**
     * Filled from the "customerNo" argument; a missing argument gives the text "null", because
     * toString on a null String? returns that word.
     */
    var customerNo: String = ""
    /**
     * Holds "Cash" or "Cheque" and decides which panel's amount, dates and payment type every
     * handler reads.
     */
    var defaultselect: String = ""

    /**
     * Both dialogs are built when the fragment object is constructed, so
     * g_SalesCustomerDetailsActivity must already be set then or the !! throws.
     */
    val alertWait: AlertDialog = AlertDialog.Builder(globalVariables.g_SalesCustomerDetailsActivity!!).create()
    val alertAmountWait: AlertDialog = AlertDialog.Builder(globalVariables.g_SalesCustomerDetailsActivity!!).create()
    val player = MyMediaPlayer()

    /**
     * Language code of the device, compared with "tr" by the amount readers; both of their
     * branches parse the text the same way.
     */
    val lCode: String = Locale.getDefault().language

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view =  inflater.inflate(R.layout.sales_order_payment_fragment, container, false)
        val bundle = this.arguments
        // The number is read once here and reused by newPayment and by the printed receipt.
        customerNo = bundle?.getString("customerNo").toString()
        defaultselect = "Cash"

        // Adding zero days leaves the calendar at now, so docDate is today as zero-padded
        // day/month/year with Latin digits.
        var calander = Calendar.getInstance()
        val day = 0
        calander.add(Calendar.DATE, day)
        val date = calander.time
        val docDate = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(date)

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

        // Called before the listeners so the cash panel is shown first and its amount starts at
        // zero.
        paymentTypeSelect("Cash")

        cashButton.setOnClickListener {
            // The guard keeps a tap on the already selected button from replaying the slide and
            // clearing the entered amount.
            if(defaultselect != "Cash"){ paymentTypeSelect("Cash") }
        }

        chequeButton.setOnClickListener {
            if(defaultselect != "Cheque"){ paymentTypeSelect("Cheque") }
        }

        // These texts must stay in dd/MM/yyyy form, because openDatePicker splits them on '/' into
        // three numbers.
        cashLayoutPaymentDate.setText(docDate)  // default tarih cashLayoutPaymentDate
        chequeLayoutPaymentDate.setText(docDate) // default tarih chequeLayoutPaymentDate
        chequeLayoutDueDate.setText(docDate) // default tarih chequeLayoutDueDate

        // The amount is never typed here; both panels open the calculator dialog instead.
        cashLayoutAmount.setOnClickListener {
            openPaymentCalculatorFragment()
        }

        chequeLayoutAmount.setOnClickListener {
            openPaymentCalculatorFragment()
        }

        receiveButton.setOnClickListener {

            // Stays 0.0 if defaultselect is neither "Cash" nor "Cheque", which sends the click to
            // the error branch below.
            var amount = 0.0

            if(defaultselect == "Cash"){

                if (lCode == "tr"){

                    // The amount text uses the default locale's decimal mark, since the zero value
                    // is written with String.format. In every locale a comma is turned into a
                    // dot. Text that still fails to parse throws NumberFormatException here.
                    amount = cashLayoutAmount.text.toString().replace(',', '.').toDouble()

                } else {

                    amount = cashLayoutAmount.text.toString().replace(',', '.').toDouble()

                }


            } else if(defaultselect == "Cheque"){

                if (lCode == "tr"){

                    amount = chequeLayoutAmount.text.toString().replace(',', '.').toDouble()

                } else {

                    amount = chequeLayoutAmount.text.toString().replace(',', '.').toDouble()

                }

            }

            // Zero and negative amounts are refused; for example "0,00" becomes "0.00", parses to
            // 0.0 and plays the error sound instead of saving.
            if(amount > 0){

                newPayment(amount)

            } else {

                player.play(view.context, R.raw.error)

                // The same alertAmountWait dialog is reused on each refusal, only its message view
                // is replaced.
                val message = TextView(globalVariables.g_SalesCustomerDetailsActivity)
                message.text = "\nAmount can not be zero"
                message.gravity = Gravity.CENTER
                message.setTextColor(Color.BLACK)
                alertAmountWait.setView(message)
                alertAmountWait.setCancelable(true)
                alertAmountWait.show()

            }

        }

        cashLayoutPaymentDate.setOnClickListener {
            // A value and its label open the same picker; paymentType and dateType ("Payment",
            // "Due" or empty for cash) tell the picker which field the date belongs to.
            openDatePicker("Cash","",cashLayoutPaymentDate.text.toString())
        }

        cashLayoutPaymentDateLabel.setOnClickListener {
            openDatePicker("Cash","",cashLayoutPaymentDate.text.toString())
        }

        chequeLayoutPaymentDateLabel.setOnClickListener {
            openDatePicker("Cheque","Payment",chequeLayoutPaymentDate.text.toString())
        }

        chequeLayoutPaymentDate.setOnClickListener {
            openDatePicker("Cheque","Payment",chequeLayoutPaymentDate.text.toString())
        }

        chequeLayoutDueDateLabel.setOnClickListener {
            openDatePicker("Cheque","Due",chequeLayoutDueDate.text.toString())
        }

        chequeLayoutDueDate.setOnClickListener {
            openDatePicker("Cheque","Due",chequeLayoutDueDate.text.toString())
        }

        // Registered here and cleared in onDetach, so other dialogs can reach this instance only
        // while it is attached.
        globalVariables.salesOrderPaymentFragment = this

        // The title bar is removed so only the inflated layout shows.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)

        val configuration = resources.configuration
        // Only screens at least 600dp wide get a custom position, with a larger upward shift from
        // 720dp; smaller screens keep the default placement.
        if (configuration.smallestScreenWidthDp >= 720) {
            setDialogPosition720dp(view)
        } else if (configuration.smallestScreenWidthDp >= 600) {
            setDialogPosition(view)
        }

        // Inflate the layout for this fragment
        return view
    }

    /**
     * Stores the type first, so the else-if below compares against the new value; any string other
     * than the two types is stored but changes no view.
     */
    private fun paymentTypeSelect(type: String){

        defaultselect = type

        if(type == "Cash"){

            cashLayout.visibility = View.VISIBLE
            chequeLayout.visibility = View.INVISIBLE
            cashButton.setTextColor(Color.BLACK)
            cashButton.setBackgroundColor(Color.WHITE)
            chequeButton.setTextColor(Color.WHITE)
            chequeButton.setBackgroundColor(Color.BLACK)

            val slideInRight = android.view.animation.AnimationUtils.loadAnimation(context,R.anim.slide_in_right)
            val slideOutLeft = android.view.animation.AnimationUtils.loadAnimation(context,R.anim.slide_out_left)

            cashLayout.startAnimation(slideInRight)
            chequeLayout.startAnimation(slideOutLeft)
            // The amount is reset on each switch, so changing type drops what was entered; the
            // default locale may write "0,00", which the readers turn back into 0.00.
            cashLayoutAmount.text = String.format("%.2f",0.00)

        } else if(defaultselect == "Cheque"){

            chequeLayout.visibility = View.VISIBLE
            cashLayout.visibility = View.INVISIBLE
            chequeButton.setTextColor(Color.BLACK)
            chequeButton.setBackgroundColor(Color.WHITE)
            cashButton.setTextColor(Color.WHITE)
            cashButton.setBackgroundColor(Color.BLACK)

            chequeLayoutAmount.text = String.format("%.2f",0.00)

            val slideInRight = android.view.animation.AnimationUtils.loadAnimation(context,R.anim.slide_in_right)
            val slideOutLeft = android.view.animation.AnimationUtils.loadAnimation(context,R.anim.slide_out_left)

            chequeLayout.startAnimation(slideInRight)
            cashLayout.startAnimation(slideOutLeft)

        }

    }

    /**
     * Builds the payment from the visible panel and saves it; the number series and balance
     * history are only touched if the insert reports success, and on failure nothing is shown and
     * the dialog stays open.
     */
    fun newPayment(amount: Double){

        val payment = PaymentModel.Payment()

        // lastUsedNo must not be null or the !! below throws. With a series code "P" and last used
        // number 41, the new payment number is "P42".
        val noSeries = globalVariables.noSeriesDatabaseController.getPaymentNoSeries(dbHelper.getDatabase())
        val noNumberIncrease = NoSeries()
        noNumberIncrease.noSeriesCode = noSeries.noSeriesCode
        noNumberIncrease.lastUsedNo = noSeries.lastUsedNo!! + 1
        noNumberIncrease.type = noSeries.type

        payment.customerNo = customerNo

        if(defaultselect == "Cash"){

            payment.documentAmount = amount
            payment.documentDate = cashLayoutPaymentDate.text.toString()
            payment.dueDate = cashLayoutPaymentDate.text.toString()
            payment.paymentType = "CASH"

        } else if(defaultselect == "Cheque"){

            payment.documentAmount = amount
            payment.documentDate = chequeLayoutPaymentDate.text.toString()
            payment.dueDate = chequeLayoutDueDate.text.toString()
            payment.paymentType = "CHEQUE"

        }

        payment.documentNo = ""
        // The series row is written back only after the insert succeeds, so a failed insert leaves
        // the same number free for the next try.
        payment.paymentNo = noNumberIncrease.noSeriesCode + noNumberIncrease.lastUsedNo.toString()
        val currentUser = dbHelper.getCurrentUser()
        payment.salesPersonCode = currentUser?.salesPersonCode
        payment.printStatus = false
        payment.postedPayment = false
        // Copied in both modes, so a cash payment keeps whatever text is in the cheque number
        // field, often empty.
        payment.chequeNo = chequeLayoutChequeNo.text.toString()

        val result = globalVariables.paymentDatabaseController.newPayment(payment, dbHelper.getDatabase())

        if(result) {

            // güncel no yi güncelle
            globalVariables.noSeriesDatabaseController.updateLastUsedNo(noNumberIncrease, dbHelper.getDatabase())

            // ödemeyi eklediğimiz için balance history tablosunada eklemek gerekli
            val newBalanceHistory = BalanceHistoryModel.BalanceHistory()
            newBalanceHistory.customerNo = payment.customerNo
            // documentAmount is set in both branches above, so the !! holds whenever defaultselect
            // is "Cash" or "Cheque".
            newBalanceHistory.documentAmount = payment.documentAmount!!
            newBalanceHistory.documentDate = payment.documentDate
            newBalanceHistory.documentNo = payment.paymentNo
            // Looked up by payment number, which needs the payment row inserted first.
            newBalanceHistory.entryNo = globalVariables.paymentDatabaseController.getLastEntryNo(dbHelper.getDatabase(), payment.paymentNo!!)
            newBalanceHistory.documentType = "Payment"
            newBalanceHistory.paymentType = payment.paymentType
            // A payment row in the history carries nothing left to settle, so its remaining amount
            // is zero.
            newBalanceHistory.remainingAmount = 0.0
            newBalanceHistory.salesPersonCode = payment.salesPersonCode

            globalVariables.balanceHistoryDatabaseController.newBalance(newBalanceHistory,dbHelper.getDatabase())

            // The wait dialog stays up behind the print question; both answers close it.
            val message = TextView(globalVariables.g_SalesCustomerDetailsActivity)
            message.text = "\nPlease Wait ..."
            message.gravity = Gravity.CENTER
            message.setTextColor(Color.BLACK)
            alertWait.setView(message)
            alertWait.setCancelable(true)
            alertWait.show()
            printPaymentReceipt(payment)

        }

    }

    /**
     * Asks whether to print; the question cannot be cancelled, so the user must answer YES or No,
     * and both answers close this fragment.
     */
    fun printPaymentReceipt(payment: PaymentModel.Payment){

        val alertDialog: AlertDialog.Builder = globalFunctions.getAlertDialog("Do you want to print Payment Receipt ?", "Confirmation",globalVariables.g_SalesCustomerDetailsActivity!!)
        alertDialog.setPositiveButton("YES") { di: DialogInterface, _: Int ->
            try {

                di.dismiss()

                // The receipt gets today's date as its own date, apart from the payment and due
                // dates chosen in the panel, which are passed at the end.
                var calander = Calendar.getInstance()
                val day = 0
                calander.add(Calendar.DATE, day)
                val date = calander.time
                val docDate = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(date)

                // PRINTING
                val printer = StarPrinter(dbHelper.getDatabase(),globalVariables)

                val print = printer.printPaymentReceipt(globalVariables.g_SalesCustomerDetailsActivity!!,
                                                        "BT:Star Micronics",
                                                    "mini;l10000",
                                                            0,
                                        payment.documentAmount,
                                                            docDate,
                                                            customerNo,
                                    payment.paymentType,
                                        dbHelper.getCurrentUser(),
                                                globalFunctions.getPrinterLogo(globalVariables.g_SalesCustomerDetailsActivity!!),
                                     375,
                                        payment.chequeNo,
                                        payment.dueDate,
                                        payment.documentDate)

                // Both records are marked printed only when the printer call returns true;
                // otherwise they keep printStatus false.
                if(print){

                    // print aldıktan sora balance history ye geçmişi işleyelim.
                    globalVariables.balanceHistoryDatabaseController.updatePrintPaymentReceipt(payment.paymentNo!!,dbHelper.getDatabase())

                    // ödemenin kendisini de yazdırıldı olarak işaretle
                    globalVariables.paymentDatabaseController.updatePrintPaymentReceipt(payment.paymentNo!!,dbHelper.getDatabase())

                }

                // These run after printing, so if an exception is thrown first they are skipped
                // and the wait dialog and this fragment stay open.
                dismiss()
                alertWait.dismiss()

            } catch (e: Exception) {

                e.printStackTrace()

            }

        }

        // Closes the wait dialog, the question and this fragment without printing; the payment is
        // already saved.
        alertDialog.setNeutralButton("No") { di: DialogInterface, _: Int ->
            alertWait.dismiss()
            di.dismiss()
            dismiss()
        }

        alertDialog.setCancelable(false)
        alertDialog.show()

    }

    /**
     * Passes the current amount and type to the calculator dialog; text that does not parse as a
     * number makes the !! throw.
     */
    fun openPaymentCalculatorFragment(){

        val paymentCalculatorFragment = PaymentCalculatorFragment()
        val bundle = Bundle()

        var qty = 0.0

        if(defaultselect == "Cash"){

            if (lCode == "tr"){

                qty = cashLayoutAmount.text.toString().replace(',', '.').toDoubleOrNull()!!

            } else {

                qty = cashLayoutAmount.text.toString().replace(',', '.').toDoubleOrNull()!!

            }


            // "qty" is the starting value the calculator receives, for example 12.50 from the text
            // "12,50".
            bundle.putDouble("qty", qty)
            bundle.putString("paymentType", "Cash")

        } else if(defaultselect == "Cheque"){

            if (lCode == "tr"){

                qty = chequeLayoutAmount.text.toString().replace(',', '.').toDoubleOrNull()!!

            } else {

                qty = chequeLayoutAmount.text.toString().replace(',', '.').toDoubleOrNull()!!

            }

            bundle.putDouble("qty", qty)
            bundle.putString("paymentType", "Cheque")

        }

        paymentCalculatorFragment.arguments = bundle
        // Shown through the activity's platform fragmentManager, while the date picker uses
        // supportFragmentManager.
        paymentCalculatorFragment.show(globalVariables.g_SalesCustomerDetailsActivity!!.fragmentManager, "PaymentCalculatorFragment")

    }

    /**
     * Expects date as dd/MM/yyyy; its three parts are passed as whole numbers under "day",
     * "mounth" and "year", and text with fewer parts or non-digits throws.
     */
    fun openDatePicker(paymentType: String, dateType: String, date: String ){

        val dates = date.split('/')

        val paymentDatePickerFragment = PaymentDatePickerFragment()
        val bundle = Bundle()
        bundle.putString("paymentType", paymentType)
        bundle.putString("dateType", dateType)
        bundle.putInt("day", dates[0].toInt())
        bundle.putInt("mounth", dates[1].toInt())
        bundle.putInt("year", dates[2].toInt())
        paymentDatePickerFragment.arguments = bundle
        // If the activity is not set, no picker is shown and nothing else happens.
        globalVariables.g_SalesCustomerDetailsActivity?.supportFragmentManager?.let { paymentDatePickerFragment.show(it, "PaymentDatePickerFragment") }

    }

    fun changeAmount(input: String){

        if(defaultselect == "Cash"){

            cashLayoutAmount.text = extensionFunctions.strPrice(input.toDouble())

        } else if(defaultselect == "Cheque"){

            chequeLayoutAmount.text = extensionFunctions.strPrice(input.toDouble())

        }

    }

    /**
     * Clears the registration so no other code reaches a detached fragment, and asks the host
     * activity to refresh its mini statement so a new payment shows.
     */
    override fun onDetach() {
        super.onDetach()

        globalVariables.salesOrderPaymentFragment = null
        globalVariables.g_SalesCustomerDetailsActivity?.updateMiniStatement()

    }

    /**
     * Anchors the dialog to the right edge, vertically centred, then shifts it by the view's
     * screen position less 40dp on each axis.
     */
    private fun setDialogPosition(view: View) {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        val x = location[0]
        val y = location[1]

        val window = dialog?.window
        window!!.setGravity(Gravity.CENTER_VERTICAL or Gravity.RIGHT)
        val params = window.attributes
        // With right gravity x is measured from the right edge; at density 2.0 and location 0, x
        // becomes 0 - 80 = -80 pixels.
        params.x = x - dpToPx(40f)
        params.y = y - dpToPx(40f)
        window.attributes = params
    }

    /**
     * Same placement as setDialogPosition, but on 720dp screens the vertical shift is 125dp
     * instead of 40dp.
     */
    private fun setDialogPosition720dp(view: View) {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        val x = location[0]
        val y = location[1]

        val window = dialog?.window
        window!!.setGravity(Gravity.CENTER_VERTICAL or Gravity.RIGHT)
        val params = window.attributes
        params.x = x - dpToPx(40f)
        params.y = y - dpToPx(125f)
        window.attributes = params
    }

    /**
     * applyDimension multiplies by the screen density and toInt truncates, so 125dp at density 1.5
     * gives 187.5 and then 187; it throws if the fragment has no activity.
     */
    fun dpToPx(valueInDp: Float): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,valueInDp,activity!!.resources.displayMetrics).toInt()
    }

}
