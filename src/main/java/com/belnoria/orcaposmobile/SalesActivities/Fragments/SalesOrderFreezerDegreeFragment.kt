/*
 * Asks for a freezer temperature in a centred dialog and acts on it when the dialog closes. The
 * "param" argument sets the meaning. "Starting Degree" passes the value to the customer details
 * activity to open a new order. "Ending Degree" stores it on the order named by docNo and then
 * prints that order's receipt through a catalog or cart activity registered in the shared globals.
 */
package com.belnoria.orcaposmobile.SalesActivities.Fragments

import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.R

class SalesOrderFreezerDegreeFragment : DialogFragment() {

    var dbHelper = DBHelper.DatabaseConn
    val globalVariables = GlobalVariables.Variables

    private lateinit var degreeLabelText:TextView
    private lateinit var degreeText:TextView

    var docNo = ""
    var param = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val view: View = inflater.inflate(R.layout.sales_order_freezer_degree_fragment_layout, container, false)


        param = arguments?.getString("param").toString()
        docNo = arguments?.getString("docNo").toString()


        degreeLabelText = view.findViewById(R.id.textViewFreezerDegreeFragmentDegreeLabel)
        degreeText = view.findViewById(R.id.textViewFreezerDegreeFragmentDegree)


        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)

        setDialogPosition(view)

        return view
    }

    override fun onDetach() {
        super.onDetach()

        // Starting degree opens a new order; ending degree is saved and the receipt printed
        if(degreeText.text.toString() != ""  && param == "Starting Degree"){
            globalVariables.g_SalesCustomerDetailsActivity?.openNewOrder(degreeText.text.toString().toDouble())
            println(degreeText.text)
        }
        else{
            if(degreeText.text.toString() != ""  && param == "Ending Degree"){
                globalVariables.salesHeaderDatabaseController.updateEndingDegree(docNo,degreeText.text.toString().toDouble(),dbHelper.database)

                // The catalog activity is checked first, and the cart activity prints only when no
                // catalog activity is registered. With neither registered, the degree is still
                // saved but nothing prints.
                if (globalVariables.g_SalesOrderCatalogActivity != null) { globalVariables.g_SalesOrderCatalogActivity!!.printOrderReceiptFunction()}
                else if(globalVariables.g_SalesOrderCartActivity != null){ globalVariables.g_SalesOrderCartActivity!!.printOrderReceiptFunction()}

            }

        }

    }


    /**
     * Centres the dialog window using gravity, and the !! throws when no dialog exists.
     */
    private fun setDialogPosition(view: View) {

        // Get the position of the view on screen
        val viewLocation = IntArray(2)
        view.getLocationOnScreen(viewLocation)

        val window: Window = dialog?.window!!


        window.setGravity(Gravity.CENTER)
    }




    /**
     * Converts dp to whole pixels with the host activity's display metrics and drops the fraction,
     * so 10dp at density 1.5 gives 15.
     */
    fun dpToPx(valueInDp: Float): Int {
        val metrics = activity!!.resources.displayMetrics
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, metrics).toInt()
    }

}
