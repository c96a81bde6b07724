/*
 * Lists return reasons and applies the tapped one to a sales line. On click the line is looked up
 * in the database by docNo, itemNo and selectedUnit. If it exists, its return reason code is saved
 * and the global details view refreshed. If not, the global details object adds the item with that
 * reason code. Either way a click sound plays and fragment c is dismissed.
 */
package com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.Globals.GlobalFunctions
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.Globals.MyMediaPlayer
import com.belnoria.orcaposmobile.Models.ReturnReasonModel.ReturnReason
import com.belnoria.orcaposmobile.R
import com.belnoria.orcaposmobile.SalesActivities.Fragments.ReturnReasonFragment

class ReturnReasonAdapter(private val context: Context,private val dataSource: java.util.ArrayList<out ReturnReason?>, private val docNo: String, private val itemNo: String, private val selectedUnit: String, private val c: ReturnReasonFragment): BaseAdapter() {
    val globalVariables = GlobalVariables.Variables
    val globalFunctions = GlobalFunctions()
    var dbHelper = DBHelper.DatabaseConn
    private val inflter: LayoutInflater
    override fun getCount(): Int {
        return dataSource.size;
    }
    override fun getItem(position: Int): Any {
        // Throws on a null entry in dataSource.
        return dataSource[position]!!;
    }
    override fun getItemId(position: Int): Long {
        // Every row reports id 0.
        return 0;
    }
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A new row is inflated on every call; convertView is never reused and no parent is given.
        val v = inflter.inflate(R.layout.return_reason_list_row, null);
        val textViewDescription = v.findViewById<TextView>(R.id.textViewReturnReasonDescription)
        textViewDescription.text = dataSource[position]!!.description
        textViewDescription.setOnClickListener {
            // The lookup runs at tap time, so it reflects the line as stored at that moment.
            val currentLine = globalVariables.salesLineDatabaseController.getLine(dbHelper.database, docNo, itemNo, selectedUnit,false)
            when {
                // A line found with a null itemNo is handled as if no line existed.
                currentLine != null && currentLine.itemNo != null -> {
                    currentLine.returnReasonCode = dataSource[position]?.code
                    globalVariables.salesLineDatabaseController.updateSalesLineReturnReassonCode(currentLine, dbHelper.database)
                    globalVariables.g_SalesOrderLineCardOrderDetails?.updateReasonCode(true)
                }
                else -> {
                    // If the details object is null nothing happens; otherwise the reason code
                    // must be non-null or the !! throws.
                    globalVariables.g_SalesOrderLineCardOrderDetails?.addItemForReturnReasonCode(dataSource[position]?.code!!)
                }
            }
            MyMediaPlayer().play(context, R.raw.multimedia_click)
            c.dismiss()
        }
        return v
    }
    init {
        // The inflater must be set here before getView runs, since the property has no
        // initializer.
        inflter = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }
}
