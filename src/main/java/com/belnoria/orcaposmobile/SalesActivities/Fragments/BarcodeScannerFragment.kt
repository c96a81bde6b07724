/*
 * Collects one barcode in a dialog and hands it to the host activity, which is expected to
 * implement OnInputListener. The text field takes focus at once so a scanner's keystrokes land in
 * it. Releasing Enter closes the dialog. onDetach then passes the field's text to the listener
 * captured in onAttach.
 */
package com.belnoria.orcaposmobile.SalesActivities.Fragments

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText

import androidx.fragment.app.DialogFragment

import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.R

class BarcodeScannerFragment : DialogFragment() {
    var dbHelper = DBHelper.DatabaseConn
    val globalVariables = GlobalVariables.Variables
    private lateinit var barcodeText: EditText
    lateinit var mOnInputListener: OnInputListener

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.barcode_fragment_layout, container, false)

        barcodeText = rootView.findViewById(R.id.editTextBarcodeFragment)
        barcodeText.requestFocus()
        barcodeText.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
                // Enter reaches this listener twice, once on press and once on release; dismissing
                // only on ACTION_UP closes the dialog once per key.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.action == KeyEvent.ACTION_UP) {
                        dismiss()
                    }
                }
                // Returning false leaves the key event unconsumed, so the field still handles it
                // as usual.
                return false
            }
        })

        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)

        return rootView
    }

     override fun onAttach(activity: Activity) {

        super.onAttach(activity)
        try {
            // If the activity does not implement the interface, the cast fails, the error is
            // logged and the listener stays unassigned.
            mOnInputListener = activity as OnInputListener
        } catch (e: ClassCastException) {
            Log.e("Error", e.message ?: e.toString())
        }
    }

    override fun onDetach() {
        super.onDetach()
        // This fires on every detach, so the text is sent whether the dialog closed through Enter
        // or through a back press.
        mOnInputListener.sendInput(barcodeText.text.toString())

    }

    interface OnInputListener {
        /**
         * The empty default body lets an implementer skip the override, in which case the input is
         * simply ignored.
         */
        fun sendInput(input: String) {}
    }
}
