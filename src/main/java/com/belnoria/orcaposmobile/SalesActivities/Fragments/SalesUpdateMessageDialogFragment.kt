/*
 * Shows a result dialog whose label, message and success flag come from the fragment arguments.
 * When success is true, a cloud-done icon is placed before the label. The OK button dismisses the
 * dialog. When the fragment detaches, it sets continueSync to false and calls
 * progressBar2VisibileControl on the stored SalesUpdateActivity. That activity must be set in
 * GlobalVariables before the dialog is shown.
 */
package com.belnoria.orcaposmobile.SalesActivities.Fragments

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ImageSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.R
import com.belnoria.orcaposmobile.SalesActivities.SalesUpdateActivity

class SalesUpdateMessageDialogFragment : DialogFragment() {
    private lateinit var buttonOk: Button
    private lateinit var textLabel: TextView
    var dbHelper = DBHelper.DatabaseConn
    private lateinit var textMessage: TextView
    var label = ""
    var success = true
    var message = ""
    var imageSync: Drawable? = null
    val globalVariables = GlobalVariables.Variables

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view =
            inflater.inflate(R.layout.sales_update_message_dialog_fragment, container, false)
        label = arguments?.getString("label").toString()
        message = arguments?.getString("message").toString()
        // Arguments are required because the !! throws if there are none. A missing "success" key
        // reads as false from the Bundle, which shows the plain label.
        success = arguments?.getBoolean("success")!!
        imageSync = ContextCompat.getDrawable(view.context, R.drawable.cloud_done)
        // ImageSpan draws a drawable within its bounds, and a drawable without bounds has zero
        // size. Setting them to the intrinsic size makes the icon visible.
        imageSync!!.setBounds(
            0,
            0,
            imageSync!!.intrinsicWidth,
            imageSync!!.intrinsicHeight
        )
        buttonOk = view.findViewById(R.id.buttonOKUpdateMessageDialogFragment)
        textLabel = view.findViewById(R.id.textViewLabelUpdateMessageDialogFragment)
        textMessage = view.findViewById(R.id.textViewMessageUpdateMessageDialogFragment)
        if (success) {
            // Prefix the label with the sync-done icon
            val spannable = SpannableStringBuilder("  " + label)
            spannable.setSpan(
                ImageSpan(imageSync!!, ImageSpan.ALIGN_BOTTOM),
                0,
                1,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
            textLabel.text = spannable
        }else{
            textLabel.text = label
        }
        textMessage.text = message
        // Dismissing removes the fragment, which leads to onDetach below.
        buttonOk.setOnClickListener { dismiss() }

        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)

        return view
    }

    /**
     * Runs on every detach, whether from the OK button or any other dismissal. The !! throws if
     * g_SalesUpdateActivity is null.
     */
    override fun onDetach() {
        super.onDetach()
        globalVariables.continueSync = false
        val salesUpdateActivity: SalesUpdateActivity? = globalVariables.g_SalesUpdateActivity
        salesUpdateActivity!!.progressBar2VisibileControl()

    }
}
