/*
 * Asks the user to confirm a sales data or image update and, on Yes, starts it on the shared
 * SalesUpdateActivity, passing the switch state as the quick or only-new choice. The kind of
 * update comes from the "updateVersion" argument. The company record is read once, when the
 * fragment is built, and its advanced flags set the switch's starting state. The switch listener
 * and the Yes handler both reread the system setup. As a result, the switch can only be turned on
 * after a first full update, and only when the company's advanced flag is set.
 */
package com.belnoria.orcaposmobile.SalesActivities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.CompoundButton
import android.widget.Switch
import android.widget.Toast

import androidx.fragment.app.DialogFragment

import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.R

class SalesUpdateDialogFragment  : DialogFragment() {

    private lateinit var buttonYes: Button
    private lateinit var buttonNo: Button
    private lateinit var switch: Switch

    var dbHelper: DBHelper.DatabaseConn = DBHelper.DatabaseConn
    val globalVariables: GlobalVariables.Variables = GlobalVariables.Variables
    var updateVersion = ""
    /**
     * Read at construction, so later changes to the stored company are not seen by this dialog.
     */
    var company = globalVariables.companyDatabaseController.readData(dbHelper.database)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.update_dialog_fragment, container, false)

        // A missing argument becomes the string "null", which matches neither kind, so Yes then
        // only dismisses.
        updateVersion = arguments?.getString("updateVersion").toString()

        switch = view.findViewById(R.id.switchUDF)
        buttonYes = view.findViewById(R.id.buttonYesUDF)
        buttonNo = view.findViewById(R.id.buttonNoUDF)

        // Starts checked only when advanced is true and defaultSelectFullUpdate is false; for
        // example, advanced true with defaultSelectFullUpdate true gives an unchecked, full-update
        // default. This is set before the change listener is attached, so no toast is shown for
        // it.
        if (company.advanced) {
            if (company.defaultSelectFullUpdate)
                switch.isChecked = false
            else
                switch.isChecked = company.advanced
        } else {
            switch.isChecked = company.advanced
        }

        if (updateVersion == "Data")
            switch.text = "Quick Update   "

        if (updateVersion == "Image")
            switch.text = "Only New   "

        buttonYes.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                // The dialog is dismissed first; g_SalesUpdateActivity must be set, or the !!
                // below throws.
                dismiss()

                if (updateVersion == "Data") {
                    // While firstUpdateSales is false, a data update is always full, whatever the
                    // switch shows. When the flag is null, a full update is run as well.
                    val systemSetup = globalVariables.systemSetupDatabaseController.readData(dbHelper.database)!!
                    if (systemSetup.firstUpdateSales != null) {
                        if (!systemSetup.firstUpdateSales!!)
                            globalVariables.g_SalesUpdateActivity!!.updateData(false)
                        else
                            globalVariables.g_SalesUpdateActivity!!.updateData(switch.isChecked)
                    } else
                        globalVariables.g_SalesUpdateActivity!!.updateData(false)
                } else if (updateVersion == "Image")
                    globalVariables.g_SalesUpdateActivity!!.downloadImage(switch.isChecked)
            }
        })

        buttonNo.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dismiss()
            }
        })

        switch.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                val systemSetup = globalVariables.systemSetupDatabaseController.readData(dbHelper.database)!!
                if (systemSetup.firstUpdateSales != null) {
                    if (!systemSetup.firstUpdateSales!!) {
                        // Forcing the switch off means a quick update cannot be chosen until
                        // firstUpdateSales is true.
                        switch.isChecked = false
                        Toast.makeText(context, "Please make a full update first !",
                            Toast.LENGTH_SHORT).show()
                        return
                    }
                    // Turning the switch off is allowed here; only turning it on is refused when
                    // the company's advanced flag is false.
                    if (isChecked && !company.advanced) {
                        switch.isChecked = false
                        Toast.makeText(context, "You are not permitted for this transaction !",
                            Toast.LENGTH_SHORT).show()
                    }
                } else {
                    switch.isChecked = false
                    Toast.makeText(context, "Please make a full update first !",
                        Toast.LENGTH_SHORT).show()
                }
            }
        })

        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)

        return view
    }
}
