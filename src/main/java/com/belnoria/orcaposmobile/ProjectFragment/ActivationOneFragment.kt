/*
 * Shows the first activation step as a dialog the user cannot dismiss with back or an outside tap.
 * It also starts the hand_anim animation on the hand image, using the shared g_ActivationControl
 * as the Context for loading it.
 */
package com.belnoria.orcaposmobile.ProjectFragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.R

class ActivationOneFragment : DialogFragment() {
    private lateinit var imageHand: ImageView
    val globalVariables = GlobalVariables.Variables
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.activation_fragment_one, container, false)

        // Without this, back press or a tap outside would close the dialog; it can only be closed
        // from code.
        this.isCancelable = false

        imageHand = v.findViewById(R.id.imageViewHand)
        // When g_ActivationControl is null, the image is still shown but without animation,
        // instead of failing on a missing Context.
        if (globalVariables.g_ActivationControl != null) {
            imageHand.startAnimation(AnimationUtils.loadAnimation(globalVariables.g_ActivationControl, R.anim.hand_anim))
        }

        return v
    }

    override fun onDetach() {
        super.onDetach()
    }
}
