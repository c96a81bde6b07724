/*
 * Shows a non-cancelable wheel-picker dialog for choosing how many months back the last-sales
 * setting covers, from 1 to 12, and stores that number in system setup. The wheel listener keeps
 * the uppercased label of the last value it moved to. Apply passes that label to update, which
 * maps it to a month count and writes it. Apply then asks the sales settings screen, if one is
 * registered globally, to refresh before dismissing. Cancel only dismisses.
 */
package com.belnoria.orcaposmobile.SalesActivities.Fragments

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import androidx.fragment.app.DialogFragment
import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.DatabaseController.TableController.SystemSetupDatabaseController
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.Globals.MyMediaPlayer
import com.belnoria.orcaposmobile.R
import com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter.WPLastSalesPickerAdapter
import com.super_rabbit.wheel_picker.OnValueChangeListener
import com.super_rabbit.wheel_picker.WheelPicker

class LastSalesDateSelectFragment : DialogFragment() {
    private lateinit  var buttonApply: Button
    private lateinit  var buttonCancel: Button

    private lateinit var picker: WheelPicker
    var dbHelper: DBHelper.DatabaseConn = DBHelper.DatabaseConn
    val globalVariables: GlobalVariables.Variables = GlobalVariables.Variables
    /**
     * update uses this controller to write the month count to the database.
     */
    val systemSetupDatabaseController: SystemSetupDatabaseController.DatabaseController = SystemSetupDatabaseController.DatabaseController
    /**
     * Holds the uppercased label of the last wheel change. It stays empty until the wheel moves.
     */
    private var selected = ""






    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val rootView: View = inflater.inflate(R.layout.layout_selected_date_fragment, container, false)

        picker = rootView.findViewById(R.id.lastSalesPicker)
        buttonApply = rootView.findViewById(R.id.buttonPrickerLastSalesFragmentApply)
        buttonCancel = rootView.findViewById(R.id.buttonPrickerLastSalesFragmentCancel)

        val mediaPlayer = MyMediaPlayer()
        // Back presses and outside touches are ignored, so the dialog closes only through its
        // buttons.
        isCancelable = false



        picker.setSelectedTextColor(R.color.colorPrimary)
        picker.setUnselectedTextColor(R.color.color_3_dark_blue)
        // The adapter's labels must match, after uppercasing, one of the twelve constants in
        // update, or Apply saves nothing.
        picker.setAdapter(WPLastSalesPickerAdapter())
        picker.setOnValueChangeListener(object : OnValueChangeListener {
            override fun onValueChange(picker: WheelPicker, oldVal: String, newVal: String) {
                // Uppercasing here and in update makes the match ignore case: "Last 3 Month"
                // becomes "LAST 3 MONTH".
                selected = newVal.uppercase()
                mediaPlayer.playForDatePicker(rootView.context,R.raw.plastic_click)

            }
        })



        buttonCancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                dismiss()


            }
        })
        buttonApply.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // If the wheel never moved, selected is empty and the item it currently shows is
                // used instead. The settings screen is still refreshed.
                update(if (selected.isEmpty()) picker.getCurrentItem().uppercase() else selected)
                // The settings screen rereads the stored value so it shows the new count. The null
                // check skips this when no screen is registered.
                if (globalVariables.g_SalesSettingsActivity != null) {
                    globalVariables.g_SalesSettingsActivity!!.updateLastSalesHowManyMonthsAgo()
                }
                dismiss()
            }
        })




        val dialog: Dialog? = dialog
        if (dialog != null) {
            val window: Window? = dialog.window
            if (window != null) {
                window.requestFeature(Window.FEATURE_NO_TITLE)
            }
        }
        return rootView
    }

    /**
     * Maps a label to its month number, so "LAST 3 MONTH" stores 3. The when has no else branch,
     * so a label outside the twelve leaves the stored setting unchanged.
     */
    private fun update(selected: String) {

        when (selected) {
            "Last 1 Month".uppercase() -> systemSetupDatabaseController.updateLastSalesHowManyMonthsAgo(1,dbHelper.database)
            "Last 2 Month".uppercase() -> systemSetupDatabaseController.updateLastSalesHowManyMonthsAgo(2,dbHelper.database)
            "Last 3 Month".uppercase() -> systemSetupDatabaseController.updateLastSalesHowManyMonthsAgo(3,dbHelper.database)
            "Last 4 Month".uppercase() -> systemSetupDatabaseController.updateLastSalesHowManyMonthsAgo(4,dbHelper.database)
            "Last 5 Month".uppercase() -> systemSetupDatabaseController.updateLastSalesHowManyMonthsAgo(5,dbHelper.database)
            "Last 6 Month".uppercase() -> systemSetupDatabaseController.updateLastSalesHowManyMonthsAgo(6,dbHelper.database)
            "Last 7 Month".uppercase() -> systemSetupDatabaseController.updateLastSalesHowManyMonthsAgo(7,dbHelper.database)
            "Last 8 Month".uppercase() -> systemSetupDatabaseController.updateLastSalesHowManyMonthsAgo(8,dbHelper.database)
            "Last 9 Month".uppercase() -> systemSetupDatabaseController.updateLastSalesHowManyMonthsAgo(9,dbHelper.database)
            "Last 10 Month".uppercase() -> systemSetupDatabaseController.updateLastSalesHowManyMonthsAgo(10,dbHelper.database)
            "Last 11 Month".uppercase() -> systemSetupDatabaseController.updateLastSalesHowManyMonthsAgo(11,dbHelper.database)
            "Last 12 Month".uppercase() -> systemSetupDatabaseController.updateLastSalesHowManyMonthsAgo(12,dbHelper.database)
        }
    }

    override fun onDetach() {
        super.onDetach()
    }
}
