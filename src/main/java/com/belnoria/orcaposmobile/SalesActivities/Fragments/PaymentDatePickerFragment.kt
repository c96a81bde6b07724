/*
 * Shows a wheel of date choices in a dialog and writes the chosen date, as dd/MM/yyyy text, into a
 * payment screen reached through GlobalVariables. onCreateView reads paymentType and dateType from
 * the arguments, builds today's text, and installs a wheel listener that turns each selected entry
 * into newDate. Apply writes newDate, or today's text if the wheel never moved, into the
 * create-payment fragment when one is set, otherwise into the update fragment, which also receives
 * updateDate. The same paymentType and dateType pair also picks the text field that is written and
 * the vertical offset of the dialog window.
 */
package com.belnoria.orcaposmobile.SalesActivities.Fragments

import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.Globals.MyMediaPlayer
import com.belnoria.orcaposmobile.R
import com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter.WPDayPickerAdapter
import com.super_rabbit.wheel_picker.OnValueChangeListener
import com.super_rabbit.wheel_picker.WheelPicker
import java.text.SimpleDateFormat
import java.util.Calendar

class PaymentDatePickerFragment : DialogFragment() {

    private lateinit var text: TextView
    private lateinit var datePicker: WheelPicker
    private lateinit var buttonApply: Button
    private lateinit var buttonCancel: Button
    private var mounth: Int = 0
    private var day: Int = 0
    private var year: Int = 0
    var dbHelper = DBHelper.DatabaseConn
    val globalVariables  = GlobalVariables.Variables
    /**
     * Compared against "Cash" or "Cheque"; any other value means no text field is written and the
     * window's y offset is left unchanged.
     */
    private var paymentType: String = ""
    /**
     * Compared against "Payment" or "Due"; for a cheque it picks between the payment-date and
     * due-date fields and offsets.
     */
    private var dateType: String = ""
    /**
     * Stays empty until the wheel fires a change, which is why Apply falls back to todayValue.
     */
    private var newDate: String = ""
    private var todayValue: String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view: View = inflater.inflate(R.layout.date_picker_dialog_fragment,container, false)

        // Calling toString on a null String gives the text "null", so a missing argument matches
        // none of the compared values.
        paymentType = arguments?.getString("paymentType").toString()
        dateType = arguments?.getString("dateType").toString()
        // The !! throws when the fragment has no arguments bundle; a missing key inside the bundle
        // yields 0 from getInt.
        day = arguments?.getInt("day")!!
        mounth = arguments?.getInt("mounth")!!
        year = arguments?.getInt("year")!!

        this.text = view.findViewById(R.id.textViewDatePickerDialogFragment)
        this.datePicker = view.findViewById(R.id.datePickerDialogFragmentDatePicker)
        this.buttonApply = view.findViewById(R.id.buttonPrickerDatePickerDialogFragmentApply)
        this.buttonCancel = view.findViewById(R.id.buttonPrickerDatePickerDialogFragmentCancel)

        val mediaPlayer = MyMediaPlayer()
        // With cancelling off, back presses and outside touches do not close the dialog; only
        // Apply or Cancel do.
        isCancelable = false

        val calendar = Calendar.getInstance()

        val sec = calendar.get(Calendar.DATE)
        val sem = calendar.get(Calendar.MONTH) + 1
        val year = calendar.get(Calendar.YEAR)

        var dateSec: String
        var dateSem: String

        // Zero-pads the month and day so the text is always two digits each, e.g. month 3 becomes
        // "03" while day 12 stays "12".
        if (sem < 10){
            dateSem = "0$sem"
        }
        else{
            dateSem = sem.toString()
        }

        if(sec < 10){
            dateSec = "0$sec"
        }
        else{
            dateSec = sec.toString()
        }

        todayValue = "$dateSec/$dateSem/$year"

        datePicker.selectedTextColor = R.color.colorPrimary
        datePicker.unselectedTextColor = R.color.color_3_dark_blue
        datePicker.adapter = WPDayPickerAdapter()

        datePicker.setOnValueChangeListener(object : OnValueChangeListener {

            override fun onValueChange(picker: WheelPicker, oldVal: String, newVal: String) {

                // Each wheel entry maps to a dd/MM/yyyy string; the three named entries are
                // computed from the current clock at the moment of selection.
                when (newVal){

                    "Today" -> {

                        newDate = todayValue
                    }

                    "Tomorrow" -> {

                        val tomorrow = Calendar.getInstance()

                        // Calendar.add rolls over month and year boundaries, so the last day of a
                        // month moves to day 01 of the next month.
                        tomorrow.add(Calendar.DAY_OF_YEAR, + 1);
                        val tomorrowSec = tomorrow.get(Calendar.DATE)
                        val tomorrowSem = tomorrow.get(Calendar.MONTH) + 1
                        val tomorrowYear = tomorrow.get(Calendar.YEAR)

                        var tomorrowDateSec: String
                        var tomorrowDateSem: String

                        if (tomorrowSem < 10){
                            tomorrowDateSem = "0$tomorrowSem"
                        }
                        else{
                            tomorrowDateSem = tomorrowSem.toString()
                        }

                        if(tomorrowSec < 10){
                            tomorrowDateSec = "0$tomorrowSec"
                        }
                        else{
                            tomorrowDateSec = tomorrowSec.toString()
                        }

                        newDate = "$tomorrowDateSec/$tomorrowDateSem/$tomorrowYear"

                    }

                    "Yesterday" -> {
                        val yesterday = Calendar.getInstance()

                        yesterday.add(Calendar.DAY_OF_YEAR, - 1);
                        val yesterdaySec = yesterday.get(Calendar.DATE)
                        val yesterdaySem = yesterday.get(Calendar.MONTH) + 1
                        val yesterdayYear = yesterday.get(Calendar.YEAR)

                        var yesterdayDateSec: String
                        var yesterdayDateSem: String

                        if (yesterdaySem < 10){
                            yesterdayDateSem = "0$yesterdaySem"
                        }
                        else{
                            yesterdayDateSem = yesterdaySem.toString()
                        }

                        if(yesterdaySec < 10){
                            yesterdayDateSec = "0$yesterdaySec"
                        }
                        else{
                            yesterdayDateSec = yesterdaySec.toString()
                        }

                        newDate = "$yesterdayDateSec/$yesterdayDateSem/$yesterdayYear"

                    }
                    else -> {

                        // Other entries are dates in "MMM d, yyyy" form
                        val sourceFormat = SimpleDateFormat("MMM d, yyyy")
                        // Uses the default locale for month names; parse throws ParseException
                        // when newVal does not match the pattern.
                        val date = sourceFormat.parse(newVal)
                        // Re-formats the parsed date, e.g. an entry with day 7 in the third month
                        // becomes "07/03/" followed by its year.
                        val formattedDate = SimpleDateFormat("dd/MM/yyyy").format(date)
                        newDate = formattedDate
                    }

                }

                // The click sound plays once per value change, after newDate is set.
                mediaPlayer.playForDatePicker(view.context, R.raw.plastic_click)
            }
        })

        this.buttonApply.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                // An unchanged wheel is treated as choosing today, so Apply always writes a date.
                if (newDate != ""){
                    updateDeliveryDate()
                }
                else {
                    newDate = todayValue
                    updateDeliveryDate()
                }
                dismiss()
            }
        })

        this.buttonCancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dismiss()
            }
        })

        if (dateType == "Due"){
            this.text.setText("Please change the \nDue Date")
        }
        else{
            this.text.setText("Please change the \nPayment Date")
        }

        // Removes the title bar; requestFeature has to run before the dialog's content is shown,
        // which is why it is done here.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        setDialogPosition(view)

        return view
    }

    /**
     * Only one target is written: the create-payment fragment wins when both are set. The !! on
     * each layout field throws if that field is null.
     */
    private fun updateDeliveryDate() {

        if(globalVariables.salesOrderPaymentFragment != null){

            if(paymentType == "Cash"){
                globalVariables.salesOrderPaymentFragment?.cashLayoutPaymentDate!!.setText(newDate)
            }
            else if(paymentType == "Cheque"){

                if(dateType == "Payment"){
                    globalVariables.salesOrderPaymentFragment?.chequeLayoutPaymentDate!!.setText(newDate)
                }
                else if(dateType == "Due"){
                    globalVariables.salesOrderPaymentFragment?.chequeLayoutDueDate!!.setText(newDate)
                }
            }

        }
        else if(globalVariables.salesOrderPaymentUpdateFragment != null){

            if(paymentType == "Cash"){
                globalVariables.salesOrderPaymentUpdateFragment?.cashLayoutPaymentDate!!.setText(newDate)
            }
            else if(paymentType == "Cheque"){

                if(dateType == "Payment"){
                    globalVariables.salesOrderPaymentUpdateFragment?.chequeLayoutPaymentDate!!.setText(newDate)
                }
                else if(dateType == "Due"){
                    globalVariables.salesOrderPaymentUpdateFragment?.chequeLayoutDueDate!!.setText(newDate)
                }
            }

            // Besides the visible text, the update fragment is told the new date together with the
            // payment type and date type.
            globalVariables.salesOrderPaymentUpdateFragment?.updateDate(paymentType, dateType, newDate)

        }

    }

    override fun onDetach() {
        super.onDetach()
    }


    /**
     * With center gravity, layoutParams.y moves the window down from the screen center by the
     * view's screen y plus a fixed offset: 25dp for cash or cheque payment dates, 100dp for cheque
     * due dates.
     */
    private fun setDialogPosition(view: View) {

        val location = IntArray(2)
        view.getLocationOnScreen(location)
        val itemX = location[0]
        val itemY = location[1]


        val window = dialog!!.window
        window!!.setGravity(Gravity.CENTER)

        val layoutParams = window.attributes

        if (paymentType == "Cash"){
            layoutParams.y = itemY + dpToPx(25F)
        }
        else if (paymentType == "Cheque"){

            if (dateType == "Payment"){
                layoutParams.y = itemY + dpToPx(25F)
            }
            else if (dateType == "Due"){
                layoutParams.y = itemY + dpToPx(100F)
            }

        }

        window.attributes = layoutParams
    }

    /**
     * Converts dp to whole pixels, truncating; e.g. 25dp at density 2.0 gives 50. The !! throws if
     * the fragment is not attached to an activity.
     */
    fun dpToPx(valueInDp: Float) : Int {

        val metrics = activity!!.resources.displayMetrics

        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, metrics).toInt()
    }

}
