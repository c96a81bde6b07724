/*
 * Shows one sales order's stored comment in a dialog at the top right and lets the user edit it
 * with tag buttons. onCreateView loads the order for the docNo argument and fills the comment
 * view, and the click handlers change only the on-screen text. onDetach writes whatever the view
 * holds back to the same docNo, so closing the dialog saves the edit.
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
import com.belnoria.orcaposmobile.Globals.MyMediaPlayer
import com.belnoria.orcaposmobile.R

class SalesOrderCommentFragment : DialogFragment() {

    var dbHelper = DBHelper.DatabaseConn
    val globalVariables = GlobalVariables.Variables

    private lateinit var codText: TextView
    private lateinit var podText: TextView
    private lateinit var nopymText: TextView
    private lateinit var chqText: TextView
    private lateinit var clearText: TextView
    private lateinit var commentText: TextView

    var docNo = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val view: View = inflater.inflate(R.layout.sales_order_comment_fragment_layout, container, false)

        // A missing argument becomes the text "null" through toString, not an empty string, and
        // that value is used for both the lookup and the save.
        docNo = arguments?.getString("docNo").toString()


        val order = globalVariables.salesHeaderDatabaseController.getOrder(dbHelper.database,docNo)


        codText = view.findViewById(R.id.textViewSalesOrderCommentFragmentCOD)
        podText = view.findViewById(R.id.textViewSalesOrderCommentFragmentPOD)
        nopymText = view.findViewById(R.id.textViewSalesOrderCommentFragmentNOPYM)
        chqText = view.findViewById(R.id.textViewSalesOrderCommentFragmentCHQ)
        clearText = view.findViewById(R.id.textViewSalesOrderCommentFragmentCLEAR)
        commentText = view.findViewById(R.id.textViewSalesOrderCommentFragmentCommentText)
        // An order must exist for docNo, because a null result from getOrder throws here before
        // any handler is attached.
        commentText.text = order!!.comment


        val myPlayer = MyMediaPlayer()

        // Each tag button appends its tag as a new line of the comment
        codText.setOnClickListener {
            myPlayer.play(context, R.raw.multimedia_click)
            commentText.text = commentText.text.toString() + "[COD]\n"
        }

        podText.setOnClickListener {
            myPlayer.play(context, R.raw.multimedia_click)
            commentText.text = commentText.text.toString() + "[POD]\n"
        }

        nopymText.setOnClickListener {
            myPlayer.play(context, R.raw.multimedia_click)
            commentText.text = commentText.text.toString() + "[NO/PYM]\n"
        }

        chqText.setOnClickListener {
            myPlayer.play(context, R.raw.multimedia_click)
            commentText.text = commentText.text.toString() + "[CHQ]\n"
        }

        clearText.setOnClickListener {
            myPlayer.play(context, R.raw.multimedia_click)
            // Clearing only empties the view, and the empty comment reaches the database when the
            // dialog detaches.
            commentText.text = ""
        }



        // Removes the dialog's title bar, since window features have to be requested before the
        // window's content is set.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)

        setDialogPosition(view)

        return view
    }



    override fun onDetach() {
        super.onDetach()

        // Save the comment when the dialog goes away
        globalVariables.salesHeaderDatabaseController.updateOrderComment(docNo,commentText.text.toString(),dbHelper.database)

    }

    /**
     * Pins the dialog window to the top-right corner using gravity alone. dialog is null when the
     * fragment is not shown as a dialog, and the !! then throws.
     */
    private fun setDialogPosition(view: View) {

        // Get the position of the view on screen
        val viewLocation = IntArray(2)
        view.getLocationOnScreen(viewLocation)

        val window: Window = dialog?.window!!


        window.setGravity(Gravity.TOP or Gravity.RIGHT)
    }




    /**
     * Converts dp to whole pixels with the host activity's display metrics and drops the fraction,
     * so 10dp at density 1.5 gives 15. It throws when there is no activity.
     */
    fun dpToPx(valueInDp: Float): Int {
        val metrics = activity!!.resources.displayMetrics
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, metrics).toInt()
    }


}
