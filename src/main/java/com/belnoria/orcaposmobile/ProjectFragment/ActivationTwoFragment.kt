/*
 * Shows the activation-code entry step as a dialog that cannot be cancelled. While attached, it
 * publishes itself in the shared activationTwoFragment global so other code can reach its code
 * field.
 */
package com.belnoria.orcaposmobile.ProjectFragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.R

class ActivationTwoFragment : DialogFragment() {
    lateinit var editTextActivation: EditText
    val globalVariables = GlobalVariables.Variables
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.activation_fragment_two, container, false)

        // This is assigned before the fragment is published below, so anyone reading the global
        // finds editTextActivation already set.
        editTextActivation = v.findViewById(R.id.editTextActivationFragmentTwoActivationCode)

        this.isCancelable = false

        // The registration lasts from view creation until detach, so readers of the global must
        // expect null outside that span.
        globalVariables.activationTwoFragment = this

        return v
    }

    override fun onDetach() {
        // Clearing the global before super.onDetach keeps it from pointing at a detached fragment.
        globalVariables.activationTwoFragment = null
        super.onDetach()
    }
}
