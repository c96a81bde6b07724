/*
 * Shows a modal dialog in which the signed-in user changes their password. The button handler
 * checks the typed old password against the current user stored in the local database, and checks
 * that the new and confirm fields match. Only when both checks pass does updatePassword send the
 * user's code and new password to the server through Retrofit. The asynchronous reply either
 * dismisses this dialog and shows a success alert, or shows the error alert. Both alerts play a
 * sound first and are shown through the fragment manager of the activity held in the global
 * variables.
 */
package com.belnoria.orcaposmobile.SalesActivities.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView

import androidx.fragment.app.DialogFragment

import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.Globals.MyMediaPlayer
import com.belnoria.orcaposmobile.JSONController.ApiClient
import com.belnoria.orcaposmobile.JSONController.ApiInterface
import com.belnoria.orcaposmobile.Models.UpdateUserPasswordReturnReasonValueModel
import com.belnoria.orcaposmobile.R

import okhttp3.MediaType
import okhttp3.RequestBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SettingsChangePasswordFragment : DialogFragment() {

    var dbHelper = DBHelper.DatabaseConn
    /**
     * The service proxy is built from the shared client when the fragment is constructed, so
     * ApiClient.client must already be set by then.
     */
    var apiInterface = ApiClient.client!!.create(ApiInterface::class.java)
    val globalVariables = GlobalVariables.Variables
    val player = MyMediaPlayer()

    private lateinit var editTextOldPassword: EditText
    private lateinit var editTextNewPassword: EditText
    private lateinit var editTextConfirmPassword: EditText
    private lateinit var buttonChangePassword: Button
    private lateinit var imageViewClose: ImageView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.change_password_fragment, container, false)
        editTextOldPassword = view.findViewById(R.id.editTextOldPasswordChangePasswordFragment)
        editTextNewPassword = view.findViewById(R.id.editTextNewPasswordChangePasswordFragment)
        editTextConfirmPassword = view.findViewById(R.id.editTextConfirmPasswordChangePasswordFragment)
        buttonChangePassword = view.findViewById(R.id.buttonChangePasswordFragment)
        imageViewClose = view.findViewById(R.id.imageViewChangePasswordFragment)

        imageViewClose.setOnClickListener {
            dismiss()
        }

        buttonChangePassword.setOnClickListener {
            val oldPass = editTextOldPassword.text.toString()
            // The typed text is compared directly with the stored password field. If there is no
            // current user, the right side is null and the check fails, which leads to the error
            // alert.
            if(oldPass == dbHelper.getCurrentUser()?.password) {
                // The new and confirm fields need exact string equality. Two empty fields also
                // count as matching.
                if(editTextNewPassword.text.toString() == editTextConfirmPassword.text.toString()) {
                    updatePassword()
                } else {
                    openErrorMessage()
                }
            } else {
                openErrorMessage()
            }
        }

        // Back presses and outside taps cannot close the dialog, so only the close icon or a
        // successful change dismisses it.
        isCancelable = false
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)

        return view
    }

    fun updatePassword() {
        val jsonBody = JSONObject()
        jsonBody.put("Code", dbHelper.getCurrentUser()?.code)
        jsonBody.put("Password", editTextNewPassword.text.toString())
        // The request is JSON text of the form {"Code": ..., "Password": ...} and is sent with a
        // text/plain media type.
        val body = RequestBody.create(MediaType.parse("text/plain"), jsonBody.toString())

        // The call runs asynchronously, and the callbacks below run later, possibly after the user
        // has left the screen.
        apiInterface.updateUserPassword(body)
            .enqueue(object : Callback<UpdateUserPasswordReturnReasonValueModel> {
                override fun onResponse(
                    call: Call<UpdateUserPasswordReturnReasonValueModel>,
                    response: Response<UpdateUserPasswordReturnReasonValueModel>
                ) {
                    if(response.isSuccessful) {
                        val res = response.body()
                        val obj = res?.getReturnReasonValueList
                        if(obj?.returnValue!!) {
                            // The dialog is dismissed before the success alert is shown. The alert
                            // goes through the activity's fragment manager, so it does not depend
                            // on this dialog staying open.
                            this@SettingsChangePasswordFragment.dismiss()
                            openSuccessMessage()
                        } else {
                            openErrorMessage()
                        }
                    } else {
                        openErrorMessage()
                    }
                }

                override fun onFailure(
                    call: Call<UpdateUserPasswordReturnReasonValueModel>,
                    t: Throwable
                ) {
                    openErrorMessage()
                }
            })
    }

    fun openErrorMessage() {
        // The sound plays only while this fragment still has a view to take a context from.
        this.view?.context?.let { player.play(it, R.raw.multimedia_alert_prompt) }
        val dialog = AlertMessageFragment()
        val args = Bundle()
        // The same label and message are used for every failure path: wrong old password,
        // mismatched fields, a false return value, an HTTP error, and a network failure.
        args.putString("label", "Password change fail!")
        args.putString("message", "The password do not match.")
        dialog.arguments = args
        // If the global activity reference is null, no alert is shown at all.
        globalVariables.g_SalesSettingsActivity?.supportFragmentManager?.let {
            dialog.show(it, "AlertMessageFragment")
        }
    }

    fun openSuccessMessage() {
        this.view?.context?.let { player.play(it, R.raw.positive) }
        val dialog = AlertMessageFragment()
        val args = Bundle()
        args.putString("label", "SUCCESS!")
        args.putString("message", "Password change successful.")
        dialog.arguments = args
        globalVariables.g_SalesSettingsActivity?.supportFragmentManager?.let {
            dialog.show(it, "AlertMessageFragment")
        }
    }

    override fun onDetach() {
        super.onDetach()
    }
}
