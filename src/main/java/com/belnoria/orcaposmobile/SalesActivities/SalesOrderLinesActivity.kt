/*
 * Shows the lines of one sales document, whose number comes in the launching intent, as a
 * single-column list under a total header, with a filter box, a delete-selection toggle and a
 * copy-document action. onCreate reads the intent extras, wires the listeners, stores itself in a
 * global variable, and then calls fillOrderLines, which creates the adapter. After that,
 * updateList (run on every onResume) and the filter listener only push new line lists into that
 * same adapter. The header text is built the same way in three places: the order amount, plus a
 * profit percentage when the company shows profit and the document is not a "Credit Memo". finish
 * clears the global reference and, in "OrderCart" use, also closes the catalog activity.
 */
package com.belnoria.orcaposmobile.SalesActivities

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.Globals.ExtensionFunctions
import com.belnoria.orcaposmobile.Globals.GlobalFunctions
import com.belnoria.orcaposmobile.Globals.GlobalVariables.Variables
import com.belnoria.orcaposmobile.Models.CompanyModel.Company
import com.belnoria.orcaposmobile.Models.SalesLineModel.SalesLine
import com.belnoria.orcaposmobile.R
import com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter.SalesOrderLineViewAdapter

class SalesOrderLinesActivity: AppCompatActivity() {
    lateinit var recyclerView: RecyclerView
    private lateinit var recyclerManager: RecyclerView.LayoutManager
    private lateinit var myAdapter: SalesOrderLineViewAdapter
    /**
     * Pending line to highlight; updateList applies it once through the adapter and then resets it
     * to null.
     */
    var selectedLines: SalesLine? = null
    var docNo: String = ""
    /**
     * Expected values are "OrderCatalog" or "OrderCart". They decide whether the copy icon is
     * shown and whether finish also closes the catalog activity.
     */
    var usingType: String = ""
    /**
     * False means normal mode with the check-box icon. True means delete mode with the delete
     * icon. The toggle's click handler flips it.
     */
    var deleteSelectSelection: Boolean = false

    val globalVariables = Variables
    val globalFunctions = com.belnoria.orcaposmobile.Globals.GlobalFunctions()
    var dbHelper = DBHelper.DatabaseConn
    var extensionFunctions = ExtensionFunctions()

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sales_order_lines)

        val toolbar = findViewById<Toolbar>(R.id.toolbarSalesOrderLines)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        var intent: Intent = getIntent()
        // Both extras are required. A missing one throws from !! here, outside the try block, so
        // onCreate stops before any listener is wired.
        docNo = intent.getStringExtra("docNo")!!
        usingType = intent.getStringExtra("usingType")!!

        try {
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)


            this.findViewById<ImageView>(R.id.imageViewSalesOrderLinesDeleteControl).setImageResource(R.drawable.baseline_check_box)
            // The if-expression's result becomes the new flag. In delete mode the handler deletes
            // through the adapter, rebuilds the total and returns false. Otherwise it swaps in the
            // delete icon and returns true.
            this.findViewById<ImageView>(R.id.imageViewSalesOrderLinesDeleteControl).setOnClickListener {view ->
                this.deleteSelectSelection = if(this.deleteSelectSelection) {
                    this.findViewById<ImageView>(R.id.imageViewSalesOrderLinesDeleteControl).setImageResource(R.drawable.baseline_check_box)

                    // The total below is read from the database after this adapter call rather
                    // than kept from before it.
                    this.myAdapter.deletedSelectedOrder()

                    var orderAmount =
                        globalVariables.salesLineDatabaseController.getOrderAmount(
                            dbHelper.database,
                            docNo
                        )
                    val company: Company =
                        globalVariables.companyDatabaseController.readData(
                            dbHelper.database
                        )
                    val order =
                        globalVariables.salesHeaderDatabaseController.getOrder(
                            dbHelper.database,
                            docNo
                        )
                    // Profit is added only when visibleProfile is true and the type is not "Credit
                    // Memo". For example, type "Order" gives "Total : £ 12.50 \nProfit % : 20.00"
                    // as two lines. order!! is reached only on this branch and throws if getOrder
                    // returned null.
                    if (company.visibleProfile) {
                        if (order!!.documentType == "Credit Memo") {
                            this.findViewById<TextView>(R.id.textViewSalesOrderLinesAmount).text =
                                "Total : \u00A3 " + extensionFunctions.strPrice(orderAmount)
                        } else {
                            this.findViewById<TextView>(R.id.textViewSalesOrderLinesAmount).text =
                                "Total : \u00A3 " + extensionFunctions.strPrice(orderAmount) + " \nProfit % :  " + extensionFunctions.strPrice(
                                    globalFunctions.getHeaderProfit(docNo)
                                )
                        }
                    } else {
                        this.findViewById<TextView>(R.id.textViewSalesOrderLinesAmount).text =
                            "Total : \u00A3 " + extensionFunctions.strPrice(orderAmount)
                    }
                    false
                } else {
                    this.findViewById<ImageView>(R.id.imageViewSalesOrderLinesDeleteControl).setImageResource(R.drawable.baseline_delete)
                    true
                }

                // This runs on every click in both directions, so the adapter's mode flips
                // together with deleteSelectSelection.
                this.myAdapter.changeSelectionMode()
                // The shake on the total runs on every toggle, not only when lines are deleted.
                val animation: Animation = AnimationUtils.loadAnimation(this, R.anim.shake)
                this.findViewById<TextView>(R.id.textViewSalesOrderLinesAmount).startAnimation(animation)
            }

            this.findViewById<EditText>(R.id.editTextSalesOrderLinesFilter).addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                }

                // Each text change reruns the database query. It uses the EditText's current text
                // rather than s.
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    // Cancel icon is only shown while the filter has text
                    if (s.isEmpty()) {
                        // INVISIBLE keeps the icon's space in the layout, so the filter row does
                        // not shift.
                        findViewById<ImageView>(R.id.imageViewSalesOrderLinesFilterCancel).visibility = View.INVISIBLE
                    } else {
                        findViewById<ImageView>(R.id.imageViewSalesOrderLinesFilterCancel).visibility = View.VISIBLE
                    }

                    // An empty filter still goes through getOrderFilterLines here, while
                    // updateList switches to getOrderLines when the filter is empty.
                    val orders = globalVariables.salesLineDatabaseController.getOrderFilterLines(
                        dbHelper.database,docNo,findViewById<EditText>(R.id.editTextSalesOrderLinesFilter).text.toString())
                    myAdapter.updateLineList(orders)
                }

            })

            this.findViewById<ImageView>(R.id.imageViewSalesOrderLinesFilterCancel).setOnClickListener {
                // Clearing the text fires onTextChanged, which hides this icon and reloads the
                // list.
                this.findViewById<EditText>(R.id.editTextSalesOrderLinesFilter).text.clear()
            }

            // Any other usingType leaves the copy icon at its layout default.
            if (usingType == "OrderCatalog") {
                this.findViewById<ImageView>(R.id.imageViewSalesOrderLinesCopyOrder).visibility = View.INVISIBLE
            } else if (usingType == "OrderCart") {
                this.findViewById<ImageView>(R.id.imageViewSalesOrderLinesCopyOrder).visibility = View.VISIBLE
            }

            this.findViewById<ImageView>(R.id.imageViewSalesOrderLinesCopyOrder).setOnClickListener {
                val alertDialog = globalFunctions.getAlertDialog("Do you want to copy this document?", "Convert to New Document", this)
                alertDialog.setNegativeButton("No") { dialog, _ ->
                    dialog.dismiss()
                }
                alertDialog.setPositiveButton("Yes") { dialog, _ ->
                    try {
                        // A failed copy is logged and reported in a toast. The dialog is dismissed
                        // in both cases.
                        globalFunctions.copyOrder(docNo,supportFragmentManager)
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                        Toast.makeText(this, "Could not copy the document.", Toast.LENGTH_LONG).show()
                    }
                    dialog.dismiss()
                }
                alertDialog.show()
            }

            //get Reference to Self
            globalVariables.g_SalesOrderLinesActivity = this

            //fill OrderLines First Times
            this.fillOrderLines()
        } catch (ex: Exception) {
            // Any exception during setup is only logged, and the steps after the failing one are
            // skipped.
            ex.printStackTrace()
        }
    }

    override fun finish() {

        // super.finish runs first, so the lines below still execute afterwards.
        super.finish()
        try {
            if(this.usingType == "OrderCart")
                // If the catalog reference is null, !! throws into the catch. In that case the
                // reset of g_SalesOrderLinesActivity and the transition below are skipped.
                globalVariables.g_SalesOrderCatalogActivity!!.finish()

            globalVariables.g_SalesOrderLinesActivity = null
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)

        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    override fun onDestroy() {
        super.onDestroy()

        try {
            // A new GlobalFunctions instance is created for this call instead of using the
            // globalFunctions field.
            GlobalFunctions().clearMemory(this)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    override fun onResume() {
        super.onResume()
        // onResume also follows onCreate, so the header and list are read again right after
        // fillOrderLines. This refresh repeats on every return to the screen.
        this.updateList()
    }

    /**
     * Builds the header and creates a fresh adapter with every line of docNo, ignoring the filter
     * text. The filter listener and updateList depend on the myAdapter set here.
     */
    fun fillOrderLines() {
        try {

            var orderAmount =
                globalVariables.salesLineDatabaseController.getOrderAmount(dbHelper.database,
                    docNo
                )
            val company: Company = globalVariables.companyDatabaseController.readData(dbHelper.database)
            val order =
                globalVariables.salesHeaderDatabaseController.getOrder(dbHelper.database, docNo)
            if (company.visibleProfile) {
                if (order!!.documentType == "Credit Memo") {
                    this.findViewById<TextView>(R.id.textViewSalesOrderLinesAmount).text =
                        "Total : \u00A3 " + extensionFunctions.strPrice(orderAmount)
                } else {
                    this.findViewById<TextView>(R.id.textViewSalesOrderLinesAmount).text =
                        "Total : \u00A3 " + extensionFunctions.strPrice(orderAmount) + " \nProfit % :  " + extensionFunctions.strPrice(
                            globalFunctions.getHeaderProfit(docNo)
                        )
                }
            } else {
                this.findViewById<TextView>(R.id.textViewSalesOrderLinesAmount).text =
                    "Total : \u00A3 " + extensionFunctions.strPrice(orderAmount)
            }

            val orderLines = globalVariables.salesLineDatabaseController.getOrderLines(
                dbHelper.database,docNo)
            // A span count of 1 gives a one-column grid that behaves like a plain vertical list.
            recyclerManager = GridLayoutManager(this, 1)
            myAdapter = SalesOrderLineViewAdapter(orderLines, this)
            recyclerView = this.findViewById<RecyclerView>(R.id.recyclerViewSalesOrderLines).apply {
                // This tells the RecyclerView that its own size does not depend on adapter
                // content, so content changes do not re-measure it.
                setHasFixedSize(true)
                layoutManager = recyclerManager
                adapter = myAdapter
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Refreshes the header and the list without recreating the adapter, and keeps the current
     * filter.
     */
    fun updateList() {

        try {
            var orderAmount =
                globalVariables.salesLineDatabaseController.getOrderAmount(dbHelper.database,docNo)
            val company: Company =
                globalVariables.companyDatabaseController.readData(dbHelper.database)
            val order =
                globalVariables.salesHeaderDatabaseController.getOrder(dbHelper.database, docNo)
            if (company.visibleProfile) {
                if (order!!.documentType == "Credit Memo") {
                    findViewById<TextView>(R.id.textViewSalesOrderLinesAmount).text =
                        "Total : \u00A3 " + extensionFunctions.strPrice(orderAmount)
                } else {
                    findViewById<TextView>(R.id.textViewSalesOrderLinesAmount).text =
                        "Total : \u00A3 " + extensionFunctions.strPrice(orderAmount) + " \nProfit % :  " + extensionFunctions.strPrice(
                            globalFunctions.getHeaderProfit(docNo)
                        )
                }
            } else {
                findViewById<TextView>(R.id.textViewSalesOrderLinesAmount).text =
                    "Total : \u00A3 " + extensionFunctions.strPrice(orderAmount)
            }
            // A non-empty filter reloads only the matching lines. An empty one reloads all lines
            // of docNo.
            if (this.findViewById<EditText>(R.id.editTextSalesOrderLinesFilter).text.toString() != "") {
                val orders = globalVariables.salesLineDatabaseController.getOrderFilterLines(
                    dbHelper.database,this.docNo,this.findViewById<EditText>(R.id.editTextSalesOrderLinesFilter).text.toString())
                this.myAdapter.updateLineList(orders)
            } else {
                val orders =
                    globalVariables.salesLineDatabaseController.getOrderLines(dbHelper.database,
                    docNo)
                this.myAdapter.updateLineList(orders)
            }

            // The pending selection is applied only after the new list is in the adapter, then
            // cleared so a later refresh does not apply it again.
            if(selectedLines != null) {
                this.myAdapter.selectedLastItem(selectedLines!!)
                selectedLines = null
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // The toolbar's up arrow behaves like the back button, which ends in the
                // overridden finish.
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
