/*
 * Shows a one-button dialog with a title and body taken from the "label" and "message" arguments,
 * closing when OK is tapped. Unlike the alert dialog it stays cancelable, so a back press or an
 * outside tap also closes it. It touches no shared state when it closes.
 */
package com.belnoria.orcaposmobile.SalesActivities.Fragments

import android.graphics.drawable.Drawable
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
import com.belnoria.orcaposmobile.R

class CompleteMessageFragment : DialogFragment() {

    private var buttonOk: Button? = null
    private var textLabel: TextView? = null
    private var textMessage: TextView? = null

    var dbHelper = DBHelper.DatabaseConn
    val globalVariables = GlobalVariables.Variables

    var label: String = ""
    var message: String = ""
    var imageSync: Drawable? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.sales_update_message_dialog_fragment, container, false)

        // Absent arguments become the text "null", because toString is called on a null value.
        label = arguments?.getString("label").toString()
        message = arguments?.getString("message").toString()

        buttonOk = rootView.findViewById(R.id.buttonOKUpdateMessageDialogFragment)
        textLabel = rootView.findViewById(R.id.textViewLabelUpdateMessageDialogFragment)
        textMessage = rootView.findViewById(R.id.textViewMessageUpdateMessageDialogFragment)

        textLabel!!.text = label
        textMessage!!.text = message

        buttonOk!!.setOnClickListener { dismiss() }

        // This is requested before the dialog content is attached, as a window feature request
        // requires.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)

        return rootView
    }
}
