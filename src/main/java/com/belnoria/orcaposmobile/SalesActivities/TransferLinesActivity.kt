/*
 * Lists the transfer lines read for the signed-in salesperson in a single-column RecyclerView,
 * with a text filter and a two-state delete control. The database controller held in the shared
 * global variables supplies the rows, and TransferLineRowAdapter holds them. The activity only
 * forwards filter text to the adapter's filter and tells it when to switch selection mode or
 * delete. Entering and leaving use the same slide animations, applied in onCreate and again in
 * finish.
 */
package com.belnoria.orcaposmobile.SalesActivities

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.Globals.ExtensionFunctions
import com.belnoria.orcaposmobile.Globals.GlobalFunctions
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.Models.TransferLineModel
import com.belnoria.orcaposmobile.R
import com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter.TransferLineRowAdapter

class TransferLinesActivity : AppCompatActivity() {

    val globalVariables = GlobalVariables.Variables
    val globalFunctions = GlobalFunctions()
    var dbHelper = DBHelper.DatabaseConn
    var extensionFunctions = ExtensionFunctions()

    lateinit var recyclerView: RecyclerView
    private lateinit var myAdapter: TransferLineRowAdapter
    /**
     * This is true while the control shows the delete icon and the adapter has been switched into
     * selection mode, and false while it shows the check box.
     */
    var deleteSelectSelection = false
    private lateinit var recyclerManager: RecyclerView.LayoutManager
    var selectedLines: TransferLineModel.TransferLine? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transfer_lines)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbarTransferLines))
        supportActionBar?.setDisplayShowTitleEnabled(false);
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)

        findViewById<ImageView>(R.id.imageViewTransferLinesDeleteControl).setImageResource(R.drawable.baseline_check_box)
        findViewById<ImageView>(R.id.imageViewTransferLinesDeleteControl).setOnClickListener(

            object :
                View.OnClickListener {
                override fun onClick(v: View) {
                    // First tap: the flag is false, so the delete icon is shown and the flag
                    // becomes true. Second tap: the flag is true, so the check box comes back, the
                    // adapter deletes the selected lines and the flag becomes false. Either way
                    // changeSelectionMode runs afterwards, so deletion happens before selection
                    // mode is switched off.
                    deleteSelectSelection = if (deleteSelectSelection) {
                        findViewById<ImageView>(R.id.imageViewTransferLinesDeleteControl).setImageResource(
                            R.drawable.baseline_check_box
                        )
                        myAdapter.deletedSelectedOrder()
                        false
                    } else {
                        findViewById<ImageView>(R.id.imageViewTransferLinesDeleteControl).setImageResource(
                            R.drawable.baseline_delete
                        )
                        true
                    }
                    myAdapter.changeSelectionMode()
                }
            })

        findViewById<EditText>(R.id.editTextTransferLinesFilter).addTextChangedListener(

            object : TextWatcher {
                override fun afterTextChanged(s: Editable) {

                }

                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    // The cancel icon hides only when the filter text is empty.
                    if (s.length == 0) {
                        findViewById<ImageView>(R.id.imageViewTransferLinesFilterCancel).visibility =
                            ImageView.INVISIBLE
                    } else {
                        findViewById<ImageView>(R.id.imageViewTransferLinesFilterCancel).visibility =
                            ImageView.VISIBLE
                    }
                    // Every change refilters the adapter's list, and an empty string is passed on
                    // as well.
                    myAdapter.myFilter.filter(s)
                }
            }
        )
        findViewById<ImageView>(R.id.imageViewTransferLinesFilterCancel).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Clearing the text fires onTextChanged with length 0, which hides this icon
                    // and refilters with an empty string.
                    findViewById<EditText>(R.id.editTextTransferLinesFilter).text.clear()
                }
            }
        )
        fillLines()
    }

    /**
     * The transferListDatabaseController and the current user's salesPersonCode must both be set;
     * the non-null assertions throw otherwise. Each call builds a new adapter and layout manager,
     * replacing the previous adapter and any selection it held.
     */
    fun fillLines() {
        // Initialize the RecyclerView and Adapter
        val dataList = globalVariables.transferListDatabaseController!!.readData(dbHelper.database,dbHelper.currentUser?.salesPersonCode!!)
        // A span count of 1 makes the grid behave as a plain vertical list.
        recyclerManager = GridLayoutManager(this, 1)
        myAdapter = TransferLineRowAdapter(dataList, this)
        recyclerView = findViewById<RecyclerView>(R.id.recyclerViewTransferLines).apply {
            // This tells the RecyclerView that its own size does not change when the adapter's
            // content changes.
            setHasFixedSize(true)
            layoutManager = recyclerManager
            adapter = myAdapter
        }
    }

    override fun finish() {
        super.finish()
        // Called after super.finish so that leaving uses the same slide animations as entering.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            // The toolbar's up arrow acts as back, which ends in finish and its slide animation.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

}
