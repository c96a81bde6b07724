/*
 * Shows a non-cancelable wheel-picker dialog for choosing a request delivery date for one sales
 * document, and saves that date to the sales header. onCreateView reads the docNo and activityType
 * arguments and builds today's date string once. The wheel's change listener turns each label
 * ("Tomorrow", "Today", "Yesterday" or a date written as MMM d, yyyy) into a dd/MM/yyyy string
 * kept in newDate. Apply saves newDate through updateDeliveryDate, using today if the wheel never
 * moved, and then dismisses. Cancel dismisses without saving.
 */
package com.belnoria.orcaposmobile.SalesActivities.Fragments

import android.app.Dialog
import android.os.Bundle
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
import java.util.Date

class DatePickerDialogFragmet : DialogFragment() {
    private lateinit  var text: TextView
    private lateinit  var datePicker: WheelPicker
    private lateinit  var buttonApply: Button
    private lateinit  var buttonCancel: Button
    var dbHelper: DBHelper.DatabaseConn = DBHelper.DatabaseConn
    val globalVariables: GlobalVariables.Variables = GlobalVariables.Variables
    private var docNo = ""
    private var activityType = ""
    private var newDate = ""
    private var todayValue = ""

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val rootView: View =
                inflater.inflate(R.layout.date_picker_dialog_fragment, container, false)
         // Calling toString on a null String? gives the text "null", so a missing argument matches
         // neither activityType branch in updateDeliveryDate, and nothing is saved.
         docNo = arguments?.getString("docNo").toString()
         activityType = arguments?.getString("activityType").toString()

        text = rootView.findViewById(R.id.textViewDatePickerDialogFragment)
        datePicker = rootView.findViewById(R.id.datePickerDialogFragmentDatePicker)
        buttonApply = rootView.findViewById(R.id.buttonPrickerDatePickerDialogFragmentApply)
        buttonCancel = rootView.findViewById(R.id.buttonPrickerDatePickerDialogFragmentCancel)

        val mediaPlayer = MyMediaPlayer()
        // Back presses and touches outside the dialog do not close it, so only Apply and Cancel
        // dismiss it.
        isCancelable = false

        // Today's date as dd/MM/yyyy
        val c: Calendar = Calendar.getInstance()
        val day: Int = c.get(Calendar.DAY_OF_MONTH)
        // Calendar.MONTH counts from zero, so January comes back as 0 and becomes 1 here.
        val month: Int = c.get(Calendar.MONTH) + 1
        val year = c.get(Calendar.YEAR)

        var dayValue = ""
        var monthValue = ""
        // Pads to two digits: day 7 and month 3 become "07/03".
        if (day < 10) {
            dayValue = "0$day"
        }else{dayValue =day.toString()}
        if (month < 10) {
            monthValue = "0$month"
        } else {monthValue = month.toString()}
        // This is computed once, when the view is created. The "Today" branch and the Apply
        // fallback both reuse it.
        todayValue = "$dayValue/$monthValue/$year"


         datePicker.setSelectedTextColor(R.color.colorPrimary)
         datePicker.setUnselectedTextColor(R.color.color_3_dark_blue)
         // The listener below handles three literal words from this adapter, and it parses every
         // other label as a date.
         datePicker.setAdapter(WPDayPickerAdapter())
         datePicker.setOnValueChangeListener(object : OnValueChangeListener {
            override fun onValueChange(picker: WheelPicker, oldVal: String, newVal: String) {

                 when (newVal) {
                     "Tomorrow" -> {
                         val c: Calendar = Calendar.getInstance()
                         // Adding to DAY_OF_YEAR carries into month and year, so the last day of a
                         // month plus one gives day 01 of the next month.
                         c.add(Calendar.DAY_OF_YEAR, 1)

                         val day: Int = c.get(Calendar.DAY_OF_MONTH)
                         val month: Int = c.get(Calendar.MONTH) + 1
                         val year = c.get(Calendar.YEAR)

                         val dayValue = if (day < 10) "0$day" else day.toString()
                         val monthValue = if (month < 10) "0$month" else month.toString()
                         newDate = "$dayValue/$monthValue/$year"
                     }
                     "Today" -> newDate = todayValue
                     "Yesterday" -> {
                         val c: Calendar = Calendar.getInstance()
                         c.add(Calendar.DAY_OF_YEAR, -1)

                         val day: Int = c.get(Calendar.DAY_OF_MONTH)
                         val month: Int = c.get(Calendar.MONTH) + 1
                         val year = c.get(Calendar.YEAR)

                         val dayValue = if (day < 10) "0$day" else day.toString()
                         val monthValue = if (month < 10) "0$month" else month.toString()
                         newDate = "$dayValue/$monthValue/$year"
                     }
                     else -> {
                         // Uses the default locale. A label for January 5 parses and is then
                         // rewritten as 05/01/ followed by the four-digit year.
                         val spf = SimpleDateFormat("MMM d, yyyy")
                         val newDate2: Date? = spf.parse(newVal)
                         // The same formatter is reused, so switching its pattern turns it from a
                         // parser into the dd/MM/yyyy writer.
                         spf.applyPattern("dd/MM/yyyy")
                         newDate = spf.format(newDate2)
                     }
                 }
                // The click sound plays on every wheel change, after newDate is set.
                mediaPlayer.playForDatePicker(rootView.context,R.raw.plastic_click)

            }
        })



        buttonApply.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // newDate stays empty only if the wheel never fired a change. In that case today
                // is saved, whatever label the wheel shows at that moment.
                if (newDate != ""){
                    updateDeliveryDate()

                }else{
                    newDate = todayValue
                    updateDeliveryDate()

                }


                dismiss()
            }
        })

        buttonCancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                dismiss()


            }
        })


        val dialog: Dialog? = dialog
        if (dialog != null) {
            val window: Window? = dialog.window
            if (window != null) {
                // Removes the dialog's title bar so only the inflated layout shows.
                window.requestFeature(Window.FEATURE_NO_TITLE)

            }

        }
        return rootView
    }

    /**
     * Writes newDate as the request delivery date of docNo. For the catalog left-menu caller, it
     * then refreshes that screen's order information if the global reference is set. For the
     * customer-details caller, it also sets the input-request-delivery-date flag to true. Any
     * other activityType writes nothing.
     */
    private fun updateDeliveryDate() {
        if (activityType == "SalesOrderCatalogLeftMenu") {
            globalVariables.salesHeaderDatabaseController.updateRequestDeliveryDate(
                docNo, newDate, dbHelper.database
            )
            if (globalVariables.g_SalesOrderCatalogLeftMenuCatalog!= null) {
                globalVariables.g_SalesOrderCatalogLeftMenuCatalog!!.orderInformation()
            }

        }
        else if (activityType == "CustomerDetails") {
            globalVariables.salesHeaderDatabaseController.updateRequestDeliveryDate(
                docNo, newDate, dbHelper.database
            )
            globalVariables.salesHeaderDatabaseController.updateInputRequestDeliveryDate(
                docNo,true, dbHelper.database
            )


        }



    }

    override fun onDetach() {
        super.onDetach()
    }
}
