/*
 * Shows a modal alert dialog with a title and body taken from the "label" and "message" arguments,
 * and only its OK button closes it. When the label is exactly "Update New Version", a store link
 * is added to the body and made tappable. When the dialog detaches, it checks the sales order
 * catalog activity held in the shared global variables. If that screen flagged a barcode error,
 * focus goes back to its barcode field.
 */
package com.belnoria.orcaposmobile.SalesActivities.Fragments

import android.graphics.Color
import android.os.Bundle
import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.R

class AlertMessageFragment : DialogFragment() {
    private var buttonRequest: Button? = null
    private val globalVariables = GlobalVariables.Variables
    private var buttonOk: Button? = null
    private var textLabel: TextView? = null
    private var textMessage: TextView? = null
    var message: String = ""
    var label: String = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.alert_message_fragment, container, false)
        // A missing argument comes back as null, and toString turns that into the text "null", not
        // an empty string.
        label = arguments?.getString("label").toString()
        message = arguments?.getString("message").toString()

        buttonOk = rootView.findViewById(R.id.buttonOKAlertMessageFragment)
        textLabel = rootView.findViewById(R.id.textViewLabelAlertMessageFragment)
        textMessage = rootView.findViewById(R.id.textViewMessageAlertMessageFragment)
        buttonRequest = rootView.findViewById(R.id.buttonRequestAlertMessageFragment)

        textLabel!!.text = label
        textMessage!!.setLinkTextColor(Color.BLUE)
        textMessage!!.text = message

        // This is an exact, case-sensitive match on the label; any other label shows the message
        // unchanged.
        if (label == "Update New Version") {
            textMessage!!.setText(
                textMessage!!.text.toString() + "\n " + "https://play.google.com/store/apps/details?id=com.belnoria.orcaposmobile"
            )
            // ALL makes web links, email addresses and phone numbers in the body tappable, drawn
            // in the blue set above.
            Linkify.addLinks(textMessage!!, Linkify.ALL)
        }

        buttonOk!!.setOnClickListener { v: View? -> dismiss() }

        // Back presses and taps outside the dialog no longer close it, so OK is the only way out.
        isCancelable = false

        buttonRequest!!.requestFocus()

        // A window feature must be requested before the dialog's content is set, which is why it
        // is done here during view creation.
        dialog?.window!!.requestFeature(Window.FEATURE_NO_TITLE)

        return rootView
    }

    override fun onDetach() {
        super.onDetach()

        // This runs after every close of this dialog, whichever screen opened it.
        if(globalVariables.g_SalesOrderCatalogActivity != null)
        {
            val isBarcodeError = globalVariables.g_SalesOrderCatalogActivity?.barcodeError
            if (globalVariables.g_SalesOrderCatalogActivity != null && isBarcodeError!!) {
                globalVariables.g_SalesOrderCatalogActivity?.focusBarcodeText()
            }
        }

    }
}
