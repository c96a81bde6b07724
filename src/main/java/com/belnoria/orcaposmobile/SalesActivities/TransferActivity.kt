/*
 * Shows transfer lines in a paged RecyclerView and lets the user browse, search, print and post
 * them. onCreate sets the page size (6 items on screens at least 600dp wide, otherwise 3) and
 * builds the list from the shared globalVariables.g_TransferList. It wires a seek bar,
 * next/previous buttons and a snap helper that all move one page position, and the 1-based page
 * label is read back as the current page. A search swaps catalogList for a filtered list, and
 * UpdateList resets to page one. Posting requires globalVariables.printTransferReceipt, which a
 * confirmed print sets and successPostTransfer clears.
 */
package com.belnoria.orcaposmobile.SalesActivities

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.Globals.GlobalFunctions
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.Globals.MyMediaPlayer
import com.belnoria.orcaposmobile.Globals.UsageType
import com.belnoria.orcaposmobile.Models.ItemUnitModel
import com.belnoria.orcaposmobile.Models.SystemSetupModel
import com.belnoria.orcaposmobile.Models.TransferLineModel
import com.belnoria.orcaposmobile.Models.TransferViewModel
import com.belnoria.orcaposmobile.R
import com.belnoria.orcaposmobile.SalesActivities.Fragments.AlertMessageFragment
import com.belnoria.orcaposmobile.SalesActivities.Fragments.MyCalculatorFromTransfer
import com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter.TransferListAdapter
import com.belnoria.orcaposmobile.SalesActivities.SwipeFolder.SnapToBlock
import com.belnoria.orcaposmobile.StarPrinter
import kotlinx.android.synthetic.main.activity_transfer.*
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class TransferActivity : AppCompatActivity(),MyCalculatorFromTransfer.OnInputListener{

    /**
     * Called by the calculator fragment with an edited line and its adapter position. The adapter
     * applies the change, so myAdapter must already have been built by fillOrderCatalogList.
     */
    override fun sendInput(line: TransferViewModel.TransferLine, position: Int) {
        myAdapter.addItemInTransferList(line, position)
    }

    lateinit var recyclerView: RecyclerView
    var dbHelper = DBHelper.DatabaseConn
    val globalFunctions = GlobalFunctions()
    val globalVariables = GlobalVariables.Variables
    /**
     * The list currently on screen. It is the shared global transfer list after opening or
     * cancelling a search, or the result of the last search. Each reassignment is followed by
     * UpdateList so the adapter and the page count follow it.
     */
    lateinit var catalogList: ArrayList<TransferViewModel.TransferLine>
    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var myAdapter : TransferListAdapter
    /**
     * The list handed to the adapter. firstOpenCatalog points it at the same object as
     * catalogList, while UpdateList replaces it with a fresh snapshot.
     */
    lateinit var data : List<TransferViewModel.TransferLine>
    /**
     * Items per page, set to 6 or 3 in onCreate before any page arithmetic runs. Every conversion
     * between a page and an item position multiplies or divides by it.
     */
    var pageItemCount = 0
    /**
     * Seek bar progress (0-based page) saved when the search bar opens, so cancelling the search
     * can return to that page.
     */
    var currentPage = 1
    lateinit var systemSetup : SystemSetupModel.SystemSetup
    val snapToBlock = SnapToBlock(pageItemCount)
    /**
     * Created once in onCreate and reused as the "Please Wait" dialog around printing.
     * printOrderTest dismisses it on every path.
     */
    lateinit var alertWait: AlertDialog
    var progressDialog: ProgressDialog? = null
    var tabletLayout = false
    lateinit var clickAnim: Animation

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transfer)
        setSupportActionBar(findViewById(R.id.toolbarSalesTransfer))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
        clickAnim = AnimationUtils.loadAnimation(this, R.anim.image_click)
        // Setup is read before firstOpenCatalog because fillOrderCatalogList chooses the layout
        // manager from systemSetup.catalogUsageType.
        systemSetup = globalVariables.systemSetupDatabaseController.getSystemSetup(dbHelper.getDatabase())
        // Publishes this activity globally so other code can call back into it; finish clears the
        // reference again.
        globalVariables.g_TransferActivity = this

        // The page size must be set before firstOpenCatalog, whose page count divides the list
        // size by it.
        if(resources.configuration.smallestScreenWidthDp >= 600){
            pageItemCount = 6
            tabletLayout = true
        }else{
            pageItemCount = 3
            tabletLayout = false
        }

        alertWait = AlertDialog.Builder(this).create()

        firstOpenCatalog(systemSetup)

        seekBarTransfer.setOnSeekBarChangeListener(

            object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar,
                                               progresValue: Int, fromUser: Boolean) {

                    // Progress is 0-based and the label is 1-based. This also runs when code sets
                    // seekBarTransfer.progress, so every programmatic progress change rewrites the
                    // label too.
                    val pagePosition = (progresValue + 1).toString()
                    textViewTransferPageNumber.text = pagePosition
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}
                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    // The list moves only when the thumb is released, jumping to the first item of
                    // the page now shown in the label.
                    getSelectedPageData()
                }
            }
        )

        searchLayoutControl()

        buttonTransferNext.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                v!!.startAnimation(clickAnim)
                // The label holds the current 1-based page, so it must always contain a number.
                var textProgress = textViewTransferPageNumber.text.toString().toInt()
                // number of pages, at least one even for an empty list
                var tempSize = catalogList.size
                var pageSize = 0
                // Works as a ceiling division. With 7 items at 3 per page, tempSize goes 7, 4, 1
                // and the loop stops on the third pass with pageSize 3. Exactly 6 items stop on
                // the second pass with 2 pages. The size+1 passes always reach the break.
                for (i in 0..catalogList.size) {
                    pageSize++
                    if (tempSize <= pageItemCount) break
                    tempSize -= pageItemCount
                }

                // Moves only if a next page exists. From page 2 of 3 at 3 per page, the label
                // becomes 3 and progress becomes 2 (the new page's 0-based index). snapPos is 3*2
                // = 6, the first item of page 3, since the -1 + 1 adds nothing.
                if(textProgress < pageSize){
                    textViewTransferPageNumber.text = (textProgress + 1).toString()
                    seekBarTransfer.progress = textProgress
                    val snapPos: Int = pageItemCount * textProgress -1 + 1
                    fillPageButtonSelectPageData(snapPos)
                }
            }
        })

        buttonTransferPrevious.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                v!!.startAnimation(clickAnim)
                var textProgress = textViewTransferPageNumber.text.toString().toInt()
                // Page 1 does nothing. From page 3 at 3 per page, the label becomes 2 and progress
                // becomes 1. textProgress drops to 1, so snapPos is 3*1 = 3, the first item of
                // page 2.
                if(textProgress > 1){
                    textViewTransferPageNumber.text = (textProgress - 1).toString()
                    seekBarTransfer.progress = textProgress - 2
                    textProgress -= 2
                    val snapPos: Int =pageItemCount * textProgress -1 + 1
                    fillPageButtonSelectPageData(snapPos)
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Rebuilds the list on every return to the screen, so the view goes back to page one.
        // catalogList was already set by firstOpenCatalog in onCreate.
        UpdateList()
    }

    /**
     * Each call makes a new dialog and overwrites the reference, so closeProgressDialog can only
     * dismiss the latest one.
     */
    fun openProgressDialog(){
        progressDialog = ProgressDialog(this,R.style.MyProgressDialogStyle)
        progressDialog!!.setMessage("Please Wait ...")
        progressDialog!!.setCanceledOnTouchOutside(false)
        progressDialog!!.show()
    }

    fun closeProgressDialog(){
        if (progressDialog != null) {
            progressDialog!!.dismiss()
        }
    }

    /**
     * Clears the global reference set in onCreate so nothing reaches the closed activity through
     * it.
     */
    override fun finish() {
        super.finish()

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
        globalVariables.g_TransferActivity = null
    }

    /**
     * Animated scroll used by the next/previous buttons, unlike fillSelectPageData, which jumps
     * and rebinds.
     */
    private fun fillPageButtonSelectPageData(snapPos : Int) {
        recyclerView.smoothScrollToPosition(snapPos)
    }

    /**
     * Converts the 1-based label page to the index of its first item: page 3 at 3 per page gives
     * 3*(3-1) = 6.
     */
    fun getSelectedPageData(){
        var textProgress = textViewTransferPageNumber.text.toString().toInt()
        val snapPos: Int = pageItemCount * (textProgress-1)
        fillSelectPageData(snapPos)
    }

    /**
     * Index 7 at 3 per page gives page 7/3 = 2 by integer division. Progress becomes 2, which
     * makes the label show 3 through onProgressChanged, and the list jumps to item 6.
     * pageItemCount must be non-zero here.
     */
    fun changeScroll(index : Int){
        val page = index/pageItemCount
        seekBarTransfer.progress = page
        val snapPos: Int = pageItemCount * page
        fillSelectPageData(snapPos)
    }

    fun hideKeyboard(view: View) {
        val inputMethodManager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun showKeyboard(view: View) {
        // toggleSoftInput flips the keyboard's state, so it hides the keyboard if it is already
        // showing.
        val inputMethodManager = view?.context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0)
    }

    /**
     * Wires the search bar: the label and the magnifier open it, the cancel button closes it, and
     * Enter in either field runs the search. Both fields and the cancel button start hidden.
     */
    fun searchLayoutControl(){
        val leftInAnim = AnimationUtils.loadAnimation(this, R.anim.sales_line_card_previous_in)
        val rightInAnim = AnimationUtils.loadAnimation(this,R.anim.sales_line_card_up_in)
        editTextTransferSearch1.visibility = View.INVISIBLE
        editTextTransferSearch2.visibility = View.INVISIBLE
        buttonTransferSearchCancel.visibility = View.INVISIBLE

        buttonTransferSearchCancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                editTextTransferSearch1.text.clear()
                editTextTransferSearch2.text.clear()
                editTextTransferSearch1.visibility = View.INVISIBLE
                editTextTransferSearch2.visibility = View.INVISIBLE
                buttonTransferSearchCancel.visibility = View.INVISIBLE
                textViewTransferSearchLabel.visibility = View.VISIBLE
                imageViewTransferSearch.visibility = View.VISIBLE
                // Returns to the full shared list. UpdateList must run before the progress is
                // restored, because it resets the label to "1" and the progress to 0. Setting
                // progress then rewrites the label through onProgressChanged, and
                // getSelectedPageData reads that label to scroll back to the saved page.
                catalogList = globalVariables.g_TransferList!!
                UpdateList()
                seekBarTransfer.progress = currentPage
                getSelectedPageData()
                // Resets the saved page once it has been restored.
                currentPage = 1
                hideKeyboard(v!!)
            }
        })

        textViewTransferSearchLabel.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                editTextTransferSearch1.visibility = View.VISIBLE
                editTextTransferSearch2.visibility = View.VISIBLE
                editTextTransferSearch1.startAnimation(leftInAnim)
                editTextTransferSearch2.startAnimation(rightInAnim)
                buttonTransferSearchCancel.visibility = View.VISIBLE
                textViewTransferSearchLabel.visibility = View.INVISIBLE
                imageViewTransferSearch.visibility = View.INVISIBLE
                // Focus goes to the second field, though both fields feed every search.
                editTextTransferSearch2.requestFocus()
                // Saved 0-based so the cancel button can return to this page.
                currentPage = seekBarTransfer.progress
                showKeyboard(v!!)
            }
        })

        // Same behaviour as tapping the search label.
        imageViewTransferSearch.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                editTextTransferSearch1.visibility = View.VISIBLE
                editTextTransferSearch2.visibility = View.VISIBLE
                editTextTransferSearch1.startAnimation(leftInAnim)
                editTextTransferSearch2.startAnimation(rightInAnim)
                buttonTransferSearchCancel.visibility = View.VISIBLE
                textViewTransferSearchLabel.visibility = View.INVISIBLE
                imageViewTransferSearch.visibility = View.INVISIBLE
                editTextTransferSearch2.requestFocus()
                currentPage = seekBarTransfer.progress
                showKeyboard(v!!)
            }
        })

        editTextTransferSearch1.setOnKeyListener(object : View.OnKeyListener{
            override fun onKey(view: View?, keyCode: Int, event: KeyEvent?): Boolean {
                // Acts only on the key-up of Enter, so one press searches once. Returning false
                // leaves the event to the field's normal handling.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event?.action == KeyEvent.ACTION_UP) {
                        hideKeyboard(view!!)
                        val tempDescription = editTextTransferSearch1.text.toString()
                        val tempSearchString = tempDescription.toUpperCase()
                        val tempDescription2 = editTextTransferSearch2.text.toString()
                        val tempSearchString2 = tempDescription2.toUpperCase()
                        // Both fields are upper-cased and passed together. The result must be an
                        // ArrayList, or the cast throws.
                        catalogList = globalFunctions.SearchItemForTransfer(tempSearchString,tempSearchString2) as ArrayList<TransferViewModel.TransferLine>
                        UpdateList()
                    }
                }
                return false
            }
        })

        // Mirrors the first field's handler, so Enter in either field runs the same two-field
        // search.
        editTextTransferSearch2.setOnKeyListener(object : View.OnKeyListener{
            override fun onKey(view: View?, keyCode: Int, event: KeyEvent?): Boolean {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event?.action == KeyEvent.ACTION_UP) {
                        hideKeyboard(view!!)
                        val tempDescription = editTextTransferSearch1.text.toString()
                        val tempSearchString = tempDescription.toUpperCase()
                        val tempDescription2 = editTextTransferSearch2.text.toString()
                        val tempSearchString2 = tempDescription2.toUpperCase()
                        catalogList = globalFunctions.SearchItemForTransfer(tempSearchString, tempSearchString2) as ArrayList<TransferViewModel.TransferLine>
                        UpdateList()
                    }
                }
                return false
            }
        })
    }

    /**
     * Brings the screen in line with catalogList: page count, label "1 / n", seek bar range
     * 0..n-1, a fresh snapshot for the adapter, then a jump to item 0. For example, 7 items at 3
     * per page give "/ 3" and a max of 2.
     */
    fun UpdateList(){
        // number of pages, at least one even for an empty list
        var tempSize = catalogList.size
        var pageSize = 0
        for (i in 0..catalogList.size) {
            pageSize++
            if (tempSize <= pageItemCount) break
            tempSize -= pageItemCount
        }
        textViewTransferPageNumber.text = "1"
        textViewTransferPageSize.text = "/ $pageSize"
        // An empty list still counts as one page, so max becomes 0 and the seek bar range stays
        // valid.
        seekBarTransfer.max = pageSize - 1
        seekBarTransfer.progress = 0
        // toList copies, so later changes to catalogList do not reach the adapter until UpdateList
        // runs again.
        data = catalogList.toList()
        myAdapter.updateList(data)
        getSelectedPageData()
    }

    /**
     * Jumps without animation and rebinds all items. It is used when the seek bar, a search or a
     * refresh changes the page.
     */
    private fun fillSelectPageData(snapPos : Int) {
        recyclerView.layoutManager!!.scrollToPosition(snapPos)
        recyclerView.adapter!!.notifyDataSetChanged()
    }

    /**
     * Runs once from onCreate after pageItemCount is set. It takes the shared list (the !! throws
     * if that list is null), builds the RecyclerView and sets the page total. It leaves the page
     * label alone, and the UpdateList in onResume then sets it to "1" and scrolls to the start.
     */
    fun firstOpenCatalog(systemSetup : SystemSetupModel.SystemSetup){
        catalogList = globalVariables.g_TransferList!!
        data = catalogList
        fillOrderCatalogList(data)
        // number of pages, at least one even for an empty list
        var tempSize = catalogList.size
        var pageSize = 0
        // Subtracts before counting but gives the same result as the other page counts. With 7
        // items at 3 per page, tempSize goes 4, 1, -2 and stops at 3 pages; with 0 items it goes
        // to -3 and stops at 1 page.
        for (i in 0..catalogList.size) {
            tempSize -= pageItemCount
            pageSize++
            if (tempSize <= 0) break
        }
        textViewTransferPageSize.text = "/ $pageSize"
        seekBarTransfer.max = pageSize - 1
    }

    /**
     * Builds the adapter from data and picks the grid shape. On wide screens a horizontal grid has
     * 3 rows and a vertical one has 2 columns. On phones a horizontal grid has pageItemCount rows,
     * and vertical mode is a plain list. catalogUsageType must match one of the two UsageType
     * names, or viewManager is read before it is assigned and throws.
     */
    fun fillOrderCatalogList(list: List<TransferViewModel.TransferLine>) {
        list.let {
            myAdapter = TransferListAdapter(this.data, getDisplayMetrics(),this)
            if(resources.configuration.smallestScreenWidthDp >= 600){
                if(systemSetup.catalogUsageType == UsageType.HORIZONTAL.name){
                    viewManager = GridLayoutManager(this, 3, LinearLayoutManager.HORIZONTAL, false)
                } else if(systemSetup.catalogUsageType == UsageType.VERTICAL.name){
                    viewManager = GridLayoutManager(this, 2, LinearLayoutManager.VERTICAL, false)
                }
            }else{
                if(systemSetup.catalogUsageType == UsageType.HORIZONTAL.name){
                    viewManager = GridLayoutManager(this, pageItemCount, LinearLayoutManager.HORIZONTAL, false)
                } else if(systemSetup.catalogUsageType == UsageType.VERTICAL.name){
                    viewManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
                }
            }

            recyclerView = findViewById<RecyclerView>(R.id.recyclerViewTransferList).apply { setHasFixedSize(true)
                layoutManager = viewManager
                adapter = myAdapter
            }

            // The snap helper reports the item position a scroll lands on, and the callback turns
            // it into a page. A snap at item 6 with 3 per page gives page 6/3 + 1 = 3 and progress
            // 2.
            snapToBlock.attachToRecyclerView(recyclerView)
            snapToBlock.setSnapBlockCallback(object : SnapToBlock.SnapBlockCallback {
                // Last reported position, kept so that repeated reports of the same position are
                // ignored.
                private var selectedItemPos: Int = 0

                override fun onBlockSnap(snapPosition: Int) {
                    if (selectedItemPos == snapPosition) return

                    selectedItemPos = snapPosition

                    val pageNumberPosition = (selectedItemPos / pageItemCount) + 1
                    textViewTransferPageNumber.text = pageNumberPosition.toString()
                    seekBarTransfer.progress = pageNumberPosition - 1
                }

                // Only records the position; the label and seek bar are updated in onBlockSnap.
                override fun onBlockSnapped(snapPosition: Int) {
                    if (selectedItemPos == snapPosition) return

                    selectedItemPos = snapPosition
                }
            })

            (recyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        }
    }

    /**
     * Metrics of the default display, passed to the adapter.
     */
    private fun getDisplayMetrics(): DisplayMetrics {
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        return metrics
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.sales_transfer_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Opens the separate screen of transfer lines.
            R.id.salesTransferMenuLines ->{
                startActivity(Intent(this,TransferLinesActivity::class.java))
                true
            }

            // Shows the wait dialog first. printOrderTest then asks for confirmation and dismisses
            // the dialog on every outcome.
            R.id.salesTransferMenuPrint ->{
                val tv = TextView(applicationContext)
                tv.text = "\nPlease Wait ..."
                tv.gravity = Gravity.CENTER
                tv.setTextColor(Color.BLACK)
                alertWait.setView(tv)
                alertWait.setCancelable(true)
                alertWait .show()
                // Reads the current user's lines from the database. Both !! throw if no user or no
                // sales person code is set.
                printOrderTest(globalVariables.transferListDatabaseController.readData(dbHelper.getDatabase(),dbHelper.getCurrentUser()!!.salesPersonCode!!))
                true
            }
            R.id.salesTransferMenuSend -> {
                // Posting is allowed only after a print attempt has set the flag; otherwise a
                // warning explains why.
                if(globalVariables.printTransferReceipt){
                    postTransferLines()
                }else{
                    val alertMessageFragment = AlertMessageFragment()
                    val bundle = Bundle()
                    bundle.putString("label","WARNING!")
                    bundle.putString("message", "You must print a transfer receipt before sending a transfer!")
                    alertMessageFragment.arguments = bundle
                    alertMessageFragment.show(supportFragmentManager, "AlertMessageFragment")
                }
                true
            }
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Splits the lines for the receipt, totals the quantities per unit, then asks before printing.
     * An empty list only closes the wait dialog.
     */
    fun printOrderTest(lines: ArrayList<TransferLineModel.TransferLine?>) {
        if (lines.size > 0) {
            // A line with both quantities positive appears in both lists. A null quantity throws.
            val shelfList = lines.filter { mList -> mList!!.shelfQuantity!! > 0 }.toMutableList().toList()
            val stockList = lines.filter { mList -> mList!!.stockQuantity!! > 0 }.toMutableList().toList()
            val unitList = lines.toList()
            val orderLineFilteredUnitList = ArrayList<ItemUnitModel.ItemUnit>()
            val distinctUnitLines = unitList.distinctBy { it!!.lineUnit }

            // Sums shelf plus stock over all lines that share a unit and records the total when
            // the last such line is reached, so each distinct unit gets exactly one entry. For
            // example, BOX lines with 2+1 and 0+4 give one BOX entry with qtyPerUnit 7.
            for (i in 0 until distinctUnitLines.size) {
                var tempQuantity = 0.0
                val newList = unitList.filter { orderLine -> orderLine!!.lineUnit == distinctUnitLines[i]!!.lineUnit }.toList()
                for (y in 0 until newList.size) {
                    tempQuantity += newList[y]!!.shelfQuantity!! + newList[y]!!.stockQuantity!!
                    if (y == newList.size - 1){
                        val mItems = ItemUnitModel.ItemUnit()
                        mItems.unit = distinctUnitLines[i]!!.lineUnit
                        mItems.qtyPerUnit = tempQuantity
                        orderLineFilteredUnitList.add(mItems)
                    }
                }
            }

            val alertDialog =
                globalFunctions.getAlertDialog("Do you want to print Transfer Receipt?", "Confirmation", this)
            alertDialog.setPositiveButton("YES") { dialog, _ ->
                try {
                    dialog.dismiss()
                    // --------------- printer function start  ---------------
                    val cal = Calendar.getInstance()
                    cal.add(Calendar.DATE, 0)
                    // Today's date, day first.
                    val s = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(cal.time)
                    val starPrinter = StarPrinter(dbHelper.getDatabase(), globalVariables)

                    // Whatever the printer returns, and even if printing throws, the wait dialog
                    // closes and the flag is set. Sending therefore becomes possible after any
                    // confirmed print attempt.
                    if (starPrinter.printTransferReceipt(
                            this,
                            "BT:Star Micronics",
                            "mini;l10000",
                            0,
                            shelfList,
                            stockList,
                            orderLineFilteredUnitList,
                            dbHelper.getCurrentUser()!!.salesPersonCode!!,
                            s,
                            globalFunctions.getPrinterLogo(this),
                            375
                        )
                    ) {
                        alertWait.dismiss()
                        globalVariables.printTransferReceipt = true
                    } else {
                        alertWait.dismiss()
                        globalVariables.printTransferReceipt = true
                    }
                    // --------------- printer function end  ---------------
                } catch (e: Exception) {
                    e.printStackTrace()
                    alertWait.dismiss()
                    globalVariables.printTransferReceipt = true
                }
            }

            // Declining leaves the flag as it was, so sending stays blocked until a print is
            // confirmed.
            alertDialog.setNeutralButton("No") { dialog, _ ->
                alertWait.dismiss()
                dialog.dismiss()
            }
            // The user must pick YES or No; the dialog cannot be dismissed any other way.
            alertDialog.setCancelable(false)
            alertDialog.show()
        } else {
            alertWait.dismiss()
        }
    }

    /**
     * Reads the current user's lines and, after a confirmation, hands them to
     * globalFunctions.postTransferLines together with this activity. With no lines, nothing is
     * shown.
     */
    fun postTransferLines(){
        val list = globalVariables.transferListDatabaseController.readData(dbHelper.getDatabase(),dbHelper.getCurrentUser()!!.salesPersonCode!!)
        if (list.size > 0) {
            val alertDialog =
                globalFunctions.getAlertDialog("Transfer receipt printed. Do you want post transfer lines?", "Confirmation",this)
            alertDialog.setNegativeButton("No") { dialog, _ ->
                dialog.dismiss()
            }
            alertDialog.setPositiveButton("Yes") { dialog, _ ->
                try {
                    // The progress dialog opens before the call. On a normal return it stays open
                    // here; only an exception closes it and shows the warning.
                    openProgressDialog()
                    globalFunctions.postTransferLines(list,this)
                } catch (e: Exception) {
                    e.printStackTrace()
                    closeProgressDialog()
                    val alertMessageFragment = AlertMessageFragment()
                    val bundle = Bundle()
                    bundle.putString("label","WARNING!")
                    bundle.putString("message", "Transfer lines could not be sent!")
                    alertMessageFragment.arguments = bundle
                    alertMessageFragment.show(supportFragmentManager, "AlertMessageFragment")
                }
                dialog.dismiss()
            }
            alertDialog.show()
        }
    }

    fun successPostTransfer(docNo: String){
        // Clears the print flag so the next post needs a new receipt.
        globalVariables.printTransferReceipt = false
         val list = globalVariables.transferListDatabaseController.readData(dbHelper.getDatabase(),dbHelper.getCurrentUser()!!.salesPersonCode!!)
            // Copies the current lines into the posted table under docNo. The current lines are
            // deleted and the list refreshed whether or not the insert succeeds.
            if(globalVariables.postedTransferListDatabaseController.insertData(list,dbHelper.getDatabase(),docNo)){
                globalVariables.transferListDatabaseController.deleteAllData(dbHelper.getDatabase(),dbHelper.getCurrentUser()!!.salesPersonCode!!)
                UpdateList()
            }else{
                globalVariables.transferListDatabaseController.deleteAllData(dbHelper.getDatabase(),dbHelper.getCurrentUser()!!.salesPersonCode!!)
                UpdateList()
            }
    }

    /**
     * Sets the send image, plays the sound, and starts the shake and then the fly-in on the same
     * view.
     */
    fun startFlyAnimation(){
        imageViewPostTransferFly.setImageResource(R.drawable.pic_send)

        val shake: Animation = AnimationUtils.loadAnimation(this, R.anim.test)

        imageViewPostTransferFly.startAnimation(shake)

        val mp = MyMediaPlayer()
        mp.play(this, R.raw.rocket_fly)

        val myAnim = AnimationUtils.loadAnimation(this, R.anim.flyin)

        imageViewPostTransferFly.startAnimation(myAnim)
    }

    /**
     * Same sequence as startFlyAnimation, but with the resend image.
     */
    fun startErrorFlyAnimation(){
        imageViewPostTransferFly.setImageResource(R.drawable.pic_resend)

        val shake: Animation = AnimationUtils.loadAnimation(this, R.anim.test)

        imageViewPostTransferFly.startAnimation(shake)

        val mp = MyMediaPlayer()
        mp.play(this, R.raw.rocket_fly)

        val myAnim = AnimationUtils.loadAnimation(this, R.anim.flyin)

        imageViewPostTransferFly.startAnimation(myAnim)
    }
}
