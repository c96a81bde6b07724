/*
 * Shows a dialog listing the return reasons read from the local database. The document number,
 * item number and selected unit arrive as arguments and are passed, with the list and this
 * fragment, to ReturnReasonAdapter, which fills the ListView rows. The window is then moved from
 * its centered position by fixed dp offsets.
 */
package com.belnoria.orcaposmobile.SalesActivities.Fragments

import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ListView
import androidx.fragment.app.DialogFragment
import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.Models.ReturnReasonModel
import com.belnoria.orcaposmobile.R
import com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter.ReturnReasonAdapter
import java.util.ArrayList

class ReturnReasonFragment : DialogFragment() {


    private lateinit var list: ListView
    var dbHelper = DBHelper.DatabaseConn
    val globalVariables  = GlobalVariables.Variables
    private lateinit var returnReasonList: ArrayList<ReturnReasonModel.ReturnReason>
    var docNo: String = ""
    var itemNo: String = ""
    var selectedUnit: String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val view =  inflater.inflate(R.layout.return_reason_list_fragment,container, false)

        // A missing argument becomes the text "null" here rather than an empty string.
        docNo = arguments?.getString("docNo").toString()
        itemNo = arguments?.getString("itemNo").toString()
        selectedUnit = arguments?.getString("selectedUnit").toString()

        this.list = view.findViewById(R.id.listViewReturnReasonDescription)

        // Reads the reasons on every view creation; the !! throws if the database connection has
        // not been opened.
        this.returnReasonList = globalVariables.returnReasonDatabaseController.readData(dbHelper.database!!)

        // The adapter receives this fragment as well as the identifiers, so it has a reference to
        // the dialog itself.
        val adapter = ReturnReasonAdapter(view.context, returnReasonList, docNo, itemNo, selectedUnit, this)

        this.list.adapter = adapter

        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        setDialogPosition(view)
        return view
    }

    override fun onDetach() {
        super.onDetach()
    }

    /**
     * Starting from center gravity, shifts the window 30dp left of the view's screen x and 50dp
     * below its screen y.
     */
    private fun setDialogPosition(view: View) {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        val itemX = location[0]
        val itemY = location[1]

        val window = dialog!!.window
        window!!.setGravity(Gravity.CENTER)

        val layoutParams = window.attributes
        layoutParams.x = itemX - dpToPx(30F)
        layoutParams.y = itemY + dpToPx(50F)

        window.attributes = layoutParams
    }

    fun dpToPx(valueInDp: Float) : Int {

        val metrics = activity!!.resources.displayMetrics

        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, metrics).toInt()
    }

}
