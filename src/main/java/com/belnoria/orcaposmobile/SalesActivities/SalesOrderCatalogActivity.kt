/*
 * Shows the product catalog for one sales document as a paged RecyclerView. The snap helper, page
 * label, seek bar and next/previous buttons are kept on the same page. onCreate reads the document
 * extras and the system setup, then picks how many items make a page. firstOpenCatalog may restore
 * a saved category filter that narrows the shared global catalog list, reorders it around the
 * order's lines and binds the adapter. Search, the barcode field, the scanner fragment and the
 * camera dialog either replace catalogList through UpdateList or open a product card through the
 * adapter. A buffered copy of the global list is taken in onCreate and restored in finish.
 */
package com.belnoria.orcaposmobile.SalesActivities

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.google.android.gms.vision.CameraSource
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector
import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.Globals.BarcodeReader
import com.belnoria.orcaposmobile.Globals.GlobalFunctions
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.Globals.MyMediaPlayer
import com.belnoria.orcaposmobile.Globals.SortSelection
import com.belnoria.orcaposmobile.Globals.UsageType
import com.belnoria.orcaposmobile.Models.CatalogLineModel
import com.belnoria.orcaposmobile.Models.CategoryModel
import com.belnoria.orcaposmobile.Models.SalesHeaderModel
import com.belnoria.orcaposmobile.Models.SystemSetupModel
import com.belnoria.orcaposmobile.R
import com.belnoria.orcaposmobile.SalesActivities.Fragments.AlertMessageFragment
import com.belnoria.orcaposmobile.SalesActivities.Fragments.AppCalculatorFragment
import com.belnoria.orcaposmobile.SalesActivities.Fragments.BarcodeScannerFragment
import com.belnoria.orcaposmobile.SalesActivities.Fragments.SalesOrderCommentFragment
import com.belnoria.orcaposmobile.SalesActivities.Fragments.SalesOrderFreezerDegreeFragment
import com.belnoria.orcaposmobile.SalesActivities.Fragments.SalesOrderNewItemPopupCatalogFragment
import com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter.CatalogListAdapter
import com.belnoria.orcaposmobile.SalesActivities.SwipeFolder.SnapToBlock
import com.belnoria.orcaposmobile.StarPrinter
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * Catalog screen for one order; it implements the scanner fragment's input listener, so a barcode
 * read there arrives in sendInput.
 */
class SalesOrderCatalogActivity : AppCompatActivity(),BarcodeScannerFragment.OnInputListener {
    /**
     * Created in fillOrderCatalogList; every product card opened here goes through it, and it must
     * exist before any search or barcode path runs.
     */
    lateinit var myAdapter: CatalogListAdapter
    lateinit var recyclerView: RecyclerView
    /**
     * Grid or linear manager chosen in fillOrderCatalogList from screen size, grid size and the
     * catalog usage type.
     */
    private lateinit var viewManager: RecyclerView.LayoutManager
    lateinit var systemSetup: SystemSetupModel.SystemSetup
    var dbHelper = DBHelper.DatabaseConn
    var checkedNewItemOnly : Boolean = false
    var openOrderLinesActivity : Boolean = false
    val globalFunctions = GlobalFunctions()
    val globalVariables = GlobalVariables.Variables
    /**
     * Items per page: 4 on phones, the setup's grid size or 9 on screens at least 600dp wide.
     * Every page-to-position conversion multiplies or divides by it.
     */
    var pageItemCount : Int = 0
    /**
     * Document number read from the launching intent; it is passed on to the adapter, the lines
     * activity, the comment fragment and the printer.
     */
    var docNo = ""
    var customerNo = ""
    var searc1Text: String? = ""
    var searc2Text: String? = ""
    var filterSelection : String = "ALL ITEMS"
    var usingType : String = ""
    /**
     * Holds the seek bar's 0-based progress taken when the search bar is opened, so Cancel can
     * return to that page.
     */
    var currentPage : Int = 1
    val snapToBlock = SnapToBlock(pageItemCount)
    var barcodeError : Boolean = false
    lateinit var clickAnim: Animation
    /**
     * List handed to the adapter; UpdateList sets it to a fresh copy of catalogList on each
     * refresh.
     */
    lateinit var data: List<CatalogLineModel.CatalogLine>
    /**
     * List currently shown, either the whole (possibly category-filtered) global catalog or a
     * search result.
     */
    lateinit var catalogList : ArrayList<CatalogLineModel.CatalogLine>
    /**
     * Waiting dialog shown while a receipt print is confirmed and sent; every answer of the
     * confirmation dismisses it.
     */
    lateinit var alertWait : AlertDialog
    var tabletLayout : Boolean = false
    val player = MyMediaPlayer()
    /**
     * Category, subcategory and country lists from the database; their checked flags carry the
     * active category filter that is saved and restored.
     */
    var orderCategoryList : ArrayList<CategoryModel.Category>? = null
    var orderSubCategoryList : ArrayList<CategoryModel.Category>? = null
    var orderCountryList : ArrayList<CategoryModel.Category>? = null
    /**
     * Receives a scanned code, looks up its item and unit and opens the product card. An unknown
     * code makes a !! throw, which is swallowed, so nothing visible happens.
     */
    override fun sendInput(input: String) {
        if (input != "") {
            try {
                val barcodes = globalVariables.barcodeDatabseController.getBarcodesItem(input,dbHelper.getDatabase())
                myAdapter.openProductCard(barcodes!!.itemNo!!, barcodes.unit!!)
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Sets up the screen. The order of steps matters: the setup must be loaded before
     * pageItemCount is chosen, and firstOpenCatalog builds the adapter and recycler view that the
     * listeners below rely on.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sales_order_catalog)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
        try {
            clickAnim = AnimationUtils.loadAnimation(this,R.anim.image_click) as Animation
            globalVariables.g_SalesOrderCatalogActivity = this
            // Keeps the unfiltered global list so finish can put it back after the category filter
            // or the sorting below replaces it.
            globalVariables.g_BufferCatalogList = globalVariables.g_CatalogList
            // All three extras are required; a missing one throws on !!, the catch below skips the
            // rest of setup and the screen stays unbound.
            docNo = intent.getStringExtra("docNo")!!
            customerNo = intent.getStringExtra("customerNo")!!
            usingType = intent.getStringExtra("usingType")!!
            systemSetup= globalVariables.systemSetupDatabaseController.getSystemSetup(dbHelper.getDatabase())
            val configuration: Configuration = resources.configuration
            val screenLayout = configuration.smallestScreenWidthDp
            // Screens at least 600dp wide use the configured grid size, for example "12" gives 12
            // items a page; without a setting they default to 9.
            if (screenLayout >= 600) {
                if (systemSetup.catalogGridSize != null){
                    systemSetup.catalogGridSize?.toInt()?.let {
                        pageItemCount = it
                    }
                }else{
                    pageItemCount = 9
                }
                tabletLayout = true
            }  else {
                pageItemCount = 4
                tabletLayout = false
            }
            val order = globalVariables.salesHeaderDatabaseController.getOrder(dbHelper.getDatabase(),docNo)
            // Credit memos get a dark red toolbar so they can be told apart from sales orders.
            if (order?.documentType == "Credit Memo"){
                val toolbar = findViewById<Toolbar>(R.id.toolbar)
                toolbar.setBackgroundColor(Color.parseColor("#6c0505"))
            }
            firstOpenCatalog(systemSetup)
            val seekBar = findViewById<SeekBar>(R.id.seekBar)
            seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                // Progress is 0-based while the label is 1-based, so progress 2 shows page 3; this
                // also runs when code sets progress.
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    val progressValue = (progress + 1).toString()
                    val textViewPageNumber = findViewById<TextView>(R.id.textViewPageNumber)
                    textViewPageNumber.text = progressValue
                }
                override fun onStartTrackingTouch(seekBar: SeekBar) {
                }
                // The list only jumps when the drag ends, not on every intermediate progress
                // value.
                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    getSelectedPageData()
                }
            })
            searchLayoutControl()
            // In cart mode the order lines screen opens straight on top of the catalog.
            if (usingType == "OrderCart"){
                val intent = Intent(this, SalesOrderLinesActivity::class.java)
                intent.putExtra("docNo",docNo)
                intent.putExtra("usingType","OrderCart")
                startActivity(intent)
            }
            focusBarcodeText()
            // The field takes input from a keyboard-style scanner that ends each code with Enter.
            findViewById<EditText>(R.id.textViewOrderCardBarcode).setOnKeyListener(object : View.OnKeyListener{
                override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        // Acting only on key release makes one Enter fire one lookup rather than
                        // one for down and one for up.
                        if (event!!.action === KeyEvent.ACTION_UP) {
                            openProductCardForBarcodeReader(findViewById<EditText>(R.id.textViewOrderCardBarcode).text.toString())
                        }
                    }
                    // Returning false leaves the key event to the normal handling.
                    return false
                }
            })
            findViewById<Button>(R.id.buttonSalesOrderCatalogNext).setOnClickListener{
                it.startAnimation(clickAnim)
                // Works out the last page as a ceiling division with a minimum of one, then
                // advances one page if there is a next one. Example with 10 items and 4 per page:
                // three pages; from page 2 the label becomes 3, progress becomes 2 and the list
                // smooth-scrolls to position 8.
                val currentPage = findViewById<TextView>(R.id.textViewPageNumber).text.toString().toInt()
                var finishPage = 0
                var remainingItems = catalogList.size
                for (step in 0..catalogList.size){
                    finishPage += 1
                    if (remainingItems <= pageItemCount){
                        break
                    }
                    remainingItems -= pageItemCount
                }
                if (currentPage < finishPage){
                    findViewById<TextView>(R.id.textViewPageNumber).text = (currentPage + 1).toString()
                    findViewById<SeekBar>(R.id.seekBar).progress = currentPage
                    // The old 1-based page number times the page size is the first position of the
                    // next page.
                    val rowPos = currentPage * pageItemCount
                    fillPageButtonSelectPageData(rowPos)
                }
            }
            findViewById<Button>(R.id.buttonSalesOrderCatalogPrevious).setOnClickListener{
                it.startAnimation(clickAnim)
                val currentPage = findViewById<TextView>(R.id.textViewPageNumber).text.toString().toInt()
                // Page 3 with 4 per page goes back to label 2, progress 1 and position 4; nothing
                // happens on page 1.
                if (currentPage > 1){
                    findViewById<TextView>(R.id.textViewPageNumber).text = (currentPage - 1).toString()
                    findViewById<SeekBar>(R.id.seekBar).progress = currentPage -2
                    val rowPos = (currentPage -2) * pageItemCount
                    fillPageButtonSelectPageData(rowPos)
                }
            }
            alertWait = AlertDialog.Builder(this).create()
            findViewById<Switch>(R.id.switchSalesOrderCatalogSearchDesc).isChecked = globalVariables.searchDescStatus
            // Switches between item search and description search; the mode is kept globally and
            // the search is rerun only when a term is entered.
            findViewById<Switch>(R.id.switchSalesOrderCatalogSearchDesc).setOnCheckedChangeListener { compoundButton, isChecked ->
                val search1value = findViewById<EditText>(R.id.editTextSalesCatalogSearch1).text.toString().uppercase(Locale.getDefault())
                val search2value = findViewById<EditText>(R.id.editTextSalesCatalogSearch2).text.toString().uppercase(Locale.getDefault())
                globalVariables.searchDescStatus = isChecked
                if(search1value != "" || search2value != ""){
                    searchItems()
                }
            }
            // Runs last, so the new-item popup opens over a catalog that is already bound.
            openNewItemFragment()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Shows the new-item popup only when the company enables it and at least two new items exist.
     */
    private fun openNewItemFragment(){
        if (!globalVariables.companyDatabaseController.readData(dbHelper.getDatabase()).visibleNewItemCatalog){
            return
        }
        if (globalVariables.itemDatabaseController.readNewItemData(dbHelper.getDatabase()).size < 2){
            return
        }
        val fragment = SalesOrderNewItemPopupCatalogFragment()
        fragment.show(supportFragmentManager, "SalesOrderNewItemPopupCatalogFragment")
    }
    /**
     * Handles a code from the barcode field. A code that matches no item gives a warning, an error
     * beep and sets barcodeError. A lookup that returns null throws on !! and is silently dropped.
     */
    fun openProductCardForBarcodeReader(text : String){
        try {
            val barcodes = globalVariables.barcodeDatabseController.getBarcodesItem(text,dbHelper.getDatabase())
            if (barcodes!!.itemNo != null){
                myAdapter.openProductCard(barcodes.itemNo!!, barcodes.unit!!)
            }else{
                val fragment = AlertMessageFragment()
                val bundle = Bundle()
                bundle.putString("label","Warning")
                bundle.putString("message","Product not found !")
                fragment.arguments = bundle
                player.play(this,R.raw.errorbeep)
                fragment.show(supportFragmentManager, "AlertMessageFragment")
                barcodeError = true
            }
        } catch (e: Exception) {
        } finally {
            // Runs on every path, so the field is empty for the next scan even after an exception.
            findViewById<EditText>(R.id.textViewOrderCardBarcode).text.clear()
        }
    }
    /**
     * Animated scroll used by the next and previous buttons; it differs from fillSelectPageData,
     * which jumps and rebinds.
     */
    private fun fillPageButtonSelectPageData(snapPos : Int){
        recyclerView.smoothScrollToPosition(snapPos)
    }
    /**
     * Turns the 1-based page label into the first item position, for example page 3 with 4 per
     * page gives position 8, and jumps there.
     */
    fun getSelectedPageData(){
        try {
            val currentPage = findViewById<TextView>(R.id.textViewPageNumber).text.toString().toInt()
            fillSelectPageData((currentPage-1)*pageItemCount)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Snaps an item index to the start of its page: index 10 with 4 per page gives page index 2,
     * progress 2 and position 8.
     */
    fun changeScroll(index : Int){
        try {
            val centerPos = index / pageItemCount
            findViewById<SeekBar>(R.id.seekBar).progress = centerPos
            fillSelectPageData(centerPos * pageItemCount)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Opens the left menu screen for the same document and customer.
     */
    fun openLeftMenu(view: View){
        try {
            view.startAnimation(clickAnim)
            val intent = Intent(view.context, SalesOrderCatalogLeftMenuCatalog::class.java)
            intent.putExtra("docNo",docNo)
            intent.putExtra("customerNo",customerNo)
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    fun hideKeyboard(view: View){
        val inputMethodManager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }
    /**
     * The view is only used for its context; the keyboard is toggled for the window rather than
     * for a particular field.
     */
    fun showKeyboard(view: View){
        val inputMethodManager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0)
    }
    /**
     * Runs the shared cleanup after the base finish. It restores the buffered catalog, drops this
     * activity's global reference, turns description search off, tells the customer details screen
     * which document was last open and saves the category filter.
     */
    override fun finish() {
        super.finish()
        try {
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
            globalVariables.g_CatalogList = globalVariables.g_BufferCatalogList
            globalVariables.g_SalesOrderCatalogActivity = null
            globalVariables.searchDescStatus = false
            globalVariables.g_SalesCustomerDetailsActivity?.lastSelectedDocNo = docNo
            saveSelectedCategoryAndSubCategory()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    override fun onDestroy() {
        super.onDestroy()
        try {

            GlobalFunctions().clearMemory(this)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    private fun unbindDrawables(view: View) {
        if (view.background != null) {
            view.background.setCallback(null)
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                println(view)
                unbindDrawables(view.getChildAt(i))
            }
            view.removeAllViews()
        }
    }
    /**
     * The flag is set only when the lines screen is opened from the menu, so the adapter is
     * refreshed once on return and not on every resume.
     */
    override fun onResume() {
        super.onResume()
        try {
            if (openOrderLinesActivity){
                myAdapter.updateAdapter()
                openOrderLinesActivity = false
            }
            // Puts the focus back on the barcode field so a keyboard-style scanner types into it.
            focusBarcodeText()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    fun focusBarcodeText(){
        try {
            findViewById<EditText>(R.id.textViewOrderCardBarcode).requestFocus()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Wires the collapsible search bar. Both fields and Cancel start hidden, and the label or the
     * icon reveals them. Cancel clears the terms and shows the full global list again.
     */
    fun searchLayoutControl(){
        try {
            val leftInAnim = AnimationUtils.loadAnimation(this, R.anim.sales_line_card_previous_in) as Animation
            val rightInAnim = AnimationUtils.loadAnimation(this, R.anim.sales_line_card_up_in) as Animation
            findViewById<EditText>(R.id.editTextSalesCatalogSearch1).visibility = View.INVISIBLE
            findViewById<EditText>(R.id.editTextSalesCatalogSearch2).visibility = View.INVISIBLE
            findViewById<Button>(R.id.buttonSalesCatalogSearchCancel).visibility = View.INVISIBLE
            findViewById<Button>(R.id.buttonSalesCatalogSearchCancel).setOnClickListener{
                findViewById<EditText>(R.id.editTextSalesCatalogSearch1).text.clear()
                findViewById<EditText>(R.id.editTextSalesCatalogSearch2).text.clear()
                findViewById<EditText>(R.id.editTextSalesCatalogSearch1).visibility = View.INVISIBLE
                findViewById<EditText>(R.id.editTextSalesCatalogSearch2).visibility = View.INVISIBLE
                findViewById<Button>(R.id.buttonSalesCatalogSearchCancel).visibility = View.INVISIBLE
                findViewById<TextView>(R.id.textViewSalesCatalogSearchLabel).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.imageViewSalesCatalogSearch).visibility = View.VISIBLE
                // Restoring the full list resets the view to page 1 through UpdateList before the
                // saved page is applied.
                catalogList = globalVariables.g_CatalogList!!
                UpdateList()
                // Setting progress fires the seek bar listener, which writes page currentPage + 1
                // into the label. getSelectedPageData then jumps there, so the catalog returns to
                // the page that was open before search started.
                findViewById<SeekBar>(R.id.seekBar).progress = currentPage
                getSelectedPageData()
                currentPage = 1
                hideKeyboard(it)
            }
            findViewById<TextView>(R.id.textViewSalesCatalogSearchLabel).setOnClickListener{
                findViewById<EditText>(R.id.editTextSalesCatalogSearch1).visibility = View.VISIBLE
                findViewById<EditText>(R.id.editTextSalesCatalogSearch2).visibility = View.VISIBLE
                findViewById<EditText>(R.id.editTextSalesCatalogSearch1).startAnimation(leftInAnim)
                findViewById<EditText>(R.id.editTextSalesCatalogSearch2).startAnimation(rightInAnim)
                findViewById<Button>(R.id.buttonSalesCatalogSearchCancel).visibility = View.VISIBLE
                findViewById<TextView>(R.id.textViewSalesCatalogSearchLabel).visibility = View.INVISIBLE
                findViewById<ImageView>(R.id.imageViewSalesCatalogSearch).visibility = View.INVISIBLE
                findViewById<EditText>(R.id.editTextSalesCatalogSearch2).requestFocus()
                // Saves the 0-based page so Cancel can return to it.
                currentPage = findViewById<SeekBar>(R.id.seekBar).progress
                showKeyboard(it)
            }
            // Same as tapping the label, except that the first search field takes focus instead of
            // the second.
            findViewById<ImageView>(R.id.imageViewSalesCatalogSearch).setOnClickListener{
                findViewById<EditText>(R.id.editTextSalesCatalogSearch1).visibility = View.VISIBLE
                findViewById<EditText>(R.id.editTextSalesCatalogSearch2).visibility = View.VISIBLE
                findViewById<EditText>(R.id.editTextSalesCatalogSearch1).startAnimation(leftInAnim)
                findViewById<EditText>(R.id.editTextSalesCatalogSearch2).startAnimation(rightInAnim)
                findViewById<Button>(R.id.buttonSalesCatalogSearchCancel).visibility = View.VISIBLE
                findViewById<TextView>(R.id.textViewSalesCatalogSearchLabel).visibility = View.INVISIBLE
                findViewById<ImageView>(R.id.imageViewSalesCatalogSearch).visibility = View.INVISIBLE
                findViewById<EditText>(R.id.editTextSalesCatalogSearch1).requestFocus()
                currentPage = findViewById<SeekBar>(R.id.seekBar).progress
                showKeyboard(it)
            }
            // Enter on either search field hides the keyboard and runs the search; the key release
            // is used so one press searches once.
            findViewById<EditText>(R.id.editTextSalesCatalogSearch1).setOnKeyListener(object : View.OnKeyListener{
                override fun onKey(v: View, keyCode: Int, event: KeyEvent?): Boolean {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        if (event!!.action === KeyEvent.ACTION_UP) {
                            hideKeyboard(v)
                            searchItems()
                        }
                    }
                    return false
                }
            })
            findViewById<EditText>(R.id.editTextSalesCatalogSearch2).setOnKeyListener(object : View.OnKeyListener{
                override fun onKey(v: View, keyCode: Int, event: KeyEvent?): Boolean {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        if (event!!.action === KeyEvent.ACTION_UP) {
                            hideKeyboard(v)
                            searchItems()
                        }
                    }
                    return false
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Both terms are upper-cased with the default locale. In item mode an empty result is retried
     * as a barcode in the first term: a match opens the product card, otherwise an empty list and
     * a warning are shown. In description mode the non-empty terms are joined with no separator,
     * for example "AB" and "CD" search for "ABCD", and both empty give "".
     */
    fun searchItems(){
        try {
            val search1value = findViewById<EditText>(R.id.editTextSalesCatalogSearch1).text.toString().uppercase(Locale.getDefault())
            val search2value = findViewById<EditText>(R.id.editTextSalesCatalogSearch2).text.toString().uppercase(Locale.getDefault())
            if (!globalVariables.searchDescStatus){
                val list = globalFunctions.SearchItem(search1value, search2value)
                if (list.isNotEmpty()) {
                    catalogList = list as ArrayList<CatalogLineModel.CatalogLine>
                    UpdateList()
                }else{
                    val barcodes = globalVariables.barcodeDatabseController.getBarcodesItem(search1value,dbHelper.getDatabase())
                    if (barcodes!!.itemNo != null){
                        myAdapter.openProductCard(barcodes.itemNo!!, barcodes.unit!!)
                    }else{
                        catalogList = list as ArrayList<CatalogLineModel.CatalogLine>
                        UpdateList()
                        val fragment = AlertMessageFragment()
                        val bundle = Bundle()
                        bundle.putString("label","Warning")
                        bundle.putString("message","Product not found !")
                        fragment.arguments = bundle
                        player.play(this,R.raw.errorbeep)
                        fragment.show(supportFragmentManager, "AlertMessageFragment")
                    }

                }
            }else{
                var searchKey = ""
                if (search1value != "" && search2value == "") {
                    searchKey = search1value
                } else if (search1value == "" && search2value != "") {
                    searchKey = search2value
                } else if (search1value != "" && search2value != "") {
                    searchKey = search1value + search2value
                }
                val list = globalFunctions.SearchSearchDescItem(searchKey)
                catalogList = list as ArrayList<CatalogLineModel.CatalogLine>
                UpdateList()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Refreshes the adapter with catalogList and resets paging. The page count is a ceiling
     * division with a minimum of one: 8 items at 4 per page gives 2, 9 gives 3, and 0 gives 1. The
     * seek bar max is the page count minus one.
     */
    fun UpdateList(){
        try {
            var finishPage = 0
            var remainingItems = catalogList.size
            for (step in 0..catalogList.size){
                finishPage += 1
                if (remainingItems <= pageItemCount){
                    break
                }
                remainingItems -= pageItemCount
            }
            findViewById<TextView>(R.id.textViewPageNumber).text = "1"
            findViewById<TextView>(R.id.textViewPageSize).text = "/ $finishPage"
            findViewById<SeekBar>(R.id.seekBar).max = finishPage -1
            findViewById<SeekBar>(R.id.seekBar).progress = 0
            // toList gives the adapter its own snapshot, so later changes to catalogList do not
            // reach it until the next UpdateList.
            data = catalogList.toList()
            myAdapter.updateList(data)
            // Label "1" is set above, so this jumps to position 0.
            getSelectedPageData()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Builds the adapter from data and the screen metrics, then picks the layout manager. Wide
     * screens use 4 horizontal or 2 vertical spans, or 3 either way when the grid size is 9.
     * Phones use pageItemCount horizontal spans or a plain vertical list.
     */
    fun fillOrderCatalogList(list: List<CatalogLineModel.CatalogLine?>) {
        try {
            val display = getDisplayMetrics()
            myAdapter = CatalogListAdapter(data,display,docNo,this,customerNo)
            val configuration: Configuration = resources.configuration
            val screenLayout = configuration.smallestScreenWidthDp
            if (screenLayout >= 600) {
                if (systemSetup.catalogGridSize == null || systemSetup.catalogGridSize != 9){
                    if (systemSetup.catalogUsageType == UsageType.HORIZONTAL.name){
                        viewManager = GridLayoutManager(this, 4, GridLayoutManager.HORIZONTAL, false)
                    }else if(systemSetup.catalogUsageType == UsageType.VERTICAL.name){
                        viewManager = GridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false)
                    }
                }else{
                    if (systemSetup.catalogUsageType == UsageType.HORIZONTAL.name){
                        viewManager = GridLayoutManager(this, 3, GridLayoutManager.HORIZONTAL, false)
                    }else if(systemSetup.catalogUsageType == UsageType.VERTICAL.name){
                        viewManager = GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false)
                    }
                }
            } else {
                if (systemSetup.catalogUsageType == UsageType.HORIZONTAL.name){
                    viewManager = GridLayoutManager(this, pageItemCount, GridLayoutManager.HORIZONTAL, false)
                }else if(systemSetup.catalogUsageType == UsageType.VERTICAL.name){
                    viewManager = LinearLayoutManager(this,RecyclerView.VERTICAL,false)
                }
            }
            recyclerView = findViewById<RecyclerView>(R.id.recyclerViewSalesCatalogList).apply {
                // use this setting to improve performance if you know that changes
                // in content do not change the layout size of the RecyclerView
                setHasFixedSize(true)
                layoutManager = viewManager
                // specify an viewAdapter
                adapter = myAdapter
            }
            // Captured by the callback below so repeated snaps to the same position are ignored.
            var selectedItemPos = 0
            snapToBlock.attachToRecyclerView(recyclerView)
            snapToBlock.snapBlockCallback = object : SnapToBlock.SnapBlockCallback {
                // Keeps the label and seek bar on the snapped page: position 8 with 4 per page
                // shows page 3 and progress 2.
                override fun onBlockSnap(snapPosition: Int) {
                    if (selectedItemPos == snapPosition){return}
                    selectedItemPos = snapPosition
                    val currentPage = (selectedItemPos / pageItemCount) + 1
                    findViewById<TextView>(R.id.textViewPageNumber).text = currentPage.toString()
                    findViewById<SeekBar>(R.id.seekBar).progress = currentPage -1
                }

                override fun onBlockSnapped(snapPosition: Int) {
                    if (selectedItemPos == snapPosition){return}
                    selectedItemPos = snapPosition
                }
            }
            (recyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Jumps to the position without animation, then rebinds all items so the visible cards show
     * current data.
     */
    private fun fillSelectPageData(snapPos : Int){
        try {
            recyclerView.layoutManager!!.scrollToPosition(snapPos)
            recyclerView.adapter!!.notifyDataSetChanged()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Screen metrics passed to the adapter; if reading them fails, an empty metrics object is
     * returned.
     */
    private fun getDisplayMetrics(): DisplayMetrics {
        val wm = windowManager
        val display = wm.defaultDisplay
        val dm = DisplayMetrics()
        try {
            display.getMetrics(dm)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        return dm
    }
    /**
     * Back first closes an open drawer. For a credit memo whose company enables the credit note
     * check, back is refused while the comment is empty and the memo has lines, and an alert asks
     * for a comment. Every other case leaves normally.
     */
    override fun onBackPressed() {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        if(drawer.isDrawerOpen(GravityCompat.START)){
            drawer.closeDrawer(GravityCompat.START)
        }else{
            val order = globalVariables.salesHeaderDatabaseController.getOrder(dbHelper.getDatabase(),docNo)
            if (order?.documentType == "Credit Memo"){
                val companyProperties = globalVariables.companyDatabaseController.readData(dbHelper.getDatabase())
                if (companyProperties.creditNoteControl){
                    if (order.comment == ""){
                        val orderLineCount = globalVariables.salesLineDatabaseController.getOrderLines(dbHelper.getDatabase(), docNo).size
                        if (orderLineCount>0){
                            openCreditNoteAlert("Please enter comment for credit memo !")
                            return
                        }else{
                            super.onBackPressed()
                        }
                    }else{
                        super.onBackPressed()
                    }
                }else{
                    super.onBackPressed()
                }
            }else{
                super.onBackPressed()
            }
        }
    }
    /**
     * The cash-on-delivery icon shows the order's current flag; the order must exist, or !!
     * throws.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.sales_order_catalog, menu)
        val menuItem = menu.findItem(R.id.salesOrderCashOnDelivery)
        val order = globalVariables.salesHeaderDatabaseController.getOrder(dbHelper.getDatabase(),docNo)
        if (order!!.cashOnDelivery == true){
            menuItem.icon = resources.getDrawable(R.drawable.cash_on_delivery_active)
        }else{
            menuItem.icon = resources.getDrawable(R.drawable.cash_on_delivery_passive)
        }
        return true
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        return when (id) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            // Sets the flag that makes onResume refresh the adapter when the lines screen closes.
            R.id.salesOrderCatalogMenuLines -> {
                openOrderLinesActivity = true
                val intent = Intent(this, SalesOrderLinesActivity::class.java)
                intent.putExtra("docNo",docNo)
                intent.putExtra("usingType","OrderCatalog")
                startActivity(intent)
                true
            }
            R.id.salesOrderCatalogMenuCalculator -> {
                val fragment = AppCalculatorFragment()
                fragment.show(supportFragmentManager, "AppCalculatorFragment")
                true
            }
            R.id.salesOrderCatalogMenuPrint -> {
                val companyProperties = globalVariables.companyDatabaseController.readData(dbHelper.getDatabase())
                // With freezer degrees enabled, an order that has not yet printed its receipt and
                // is not a credit memo first asks for the ending degree; otherwise printing starts
                // directly.
                if (companyProperties.enableFreezerDegree) {
                    val order = globalVariables.salesHeaderDatabaseController.getOrder(dbHelper.getDatabase(),docNo)
                    if (order!!.printedOrderReceipt ||  order.documentType == "Credit Memo"){
                        printOrderReceiptFunction()
                    }else{
                        openFreezerDegreeFragment()
                    }
                }else{
                    printOrderReceiptFunction()
                }
                true
            }
            R.id.salesOrderCatalogMenuAddComment -> {
                val fragment = SalesOrderCommentFragment()
                val bundle = Bundle()
                bundle.putString("docNo",docNo)
                fragment.arguments = bundle
                fragment.show(supportFragmentManager, "SalesOrderCommentFragment")
                true
            }
            R.id.salesOrderCatalogMenuBarcode -> {
                // Device barcode mode uses the scanner fragment, whose result comes back through
                // sendInput; any other setting opens the camera dialog.
                if (systemSetup.barcodeReader == BarcodeReader.DEVICEBARCODE.name){
                    val fragment = BarcodeScannerFragment()
                    fragment.show(supportFragmentManager, "BarcodeScannerFragment")
                }else{
                    scanBarcode()
                }
                true
            }
            R.id.salesOrderCashOnDelivery -> {
                val order = globalVariables.salesHeaderDatabaseController.getOrder(dbHelper.getDatabase(),docNo)
                if (order!!.documentType != "Credit Memo"){
                    // Flips the flag: true becomes false, false becomes true, and a null flag is
                    // treated as not false, so it is written as false. Credit memos are left
                    // unchanged.
                    val value = order.cashOnDelivery == false
                    globalVariables.salesHeaderDatabaseController.updateCashOnDelivery(
                        docNo, value,
                        dbHelper.getDatabase()
                    )
                    if (value) {
                        item.icon = resources.getDrawable(R.drawable.cash_on_delivery_active)
                    } else {
                        item.icon = resources.getDrawable(R.drawable.cash_on_delivery_passive)
                    }
                }
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }
    private fun openFreezerDegreeFragment(){
        val fragment = SalesOrderFreezerDegreeFragment()
        val bundle = Bundle()
        bundle.putString("param", "Ending Degree")
        bundle.putString("docNo", docNo)
        fragment.arguments = bundle
        fragment.show(supportFragmentManager, "SalesOrderFreezerDegreeFragment")
    }
    /**
     * Shows the waiting dialog, then reloads the order and asks for print confirmation; the dialog
     * closes on either answer.
     */
    fun printOrderReceiptFunction(){
        val dialogMessage = TextView(applicationContext)
        dialogMessage.text = "\nPlease Wait ..."
        dialogMessage.gravity = Gravity.CENTER
        dialogMessage.setTextColor(Color.BLACK)
        alertWait.setView(dialogMessage)
        alertWait.setCancelable(true)
        alertWait.show()
        val order = globalVariables.salesHeaderDatabaseController.getOrder(dbHelper.getDatabase(),docNo)
        printOrderReceipt(order)
    }
    fun printOrderReceipt(order : SalesHeaderModel.SalesHeader?){
        try {
            val alert = globalFunctions.getAlertDialog("Do you want to print Order Receipt?", "Confirmation", this)
            alert.setPositiveButton("YES", DialogInterface.OnClickListener { di, i ->
                try {
                    di.dismiss()
                    // Adding 0 days leaves today's date, formatted as day/month/year with English
                    // rules.
                    val date: Date = Calendar.getInstance().apply {
                        add(Calendar.DATE, 0)
                    }.time
                    val orderReceiptDate: String = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(date).toString()
                    val salesLines = globalVariables.salesLineDatabaseController.getOrderLines(dbHelper.getDatabase(),order!!.documentNo!!)
                    val printer = StarPrinter(dbHelper.getDatabase(), globalVariables)
                    // Hot sales and normal mode each choose a credit memo layout or an order
                    // layout. Order layouts then depend on whether line prices are shown. A null
                    // price setting fails the Boolean cast, and the catch below only dismisses the
                    // waiting dialog.
                    if (systemSetup.hotSales!!){
                        if (order.documentType == "Credit Memo"){
                            printer.printHotSalesCreditMemoReceipt(this,"BT:Star Micronics","mini;l10000",0,order, salesLines,orderReceiptDate,globalFunctions.getPrinterLogo(this),375)
                            alertWait.dismiss()
                        }else{
                            val lineTotalVisibleOnOrderReceipt : Boolean = systemSetup.linePriceOnOrderReceipt as Boolean
                            if (lineTotalVisibleOnOrderReceipt == true){
                                printer.printHotSalesReceipt(this,"BT:Star Micronics","mini;l10000",0,order, salesLines,orderReceiptDate,globalFunctions.getPrinterLogo(this),375)
                                alertWait.dismiss()
                                // Leaving goes through onBackPressed, so the credit memo comment
                                // rule still applies.
                                onBackPressed()
                            }else{
                                printer.printHotSalesReceiptInvisiblePrice(this,"BT:Star Micronics","mini;l10000",0,order, salesLines,orderReceiptDate,globalFunctions.getPrinterLogo(this),375)
                                alertWait.dismiss()
                                onBackPressed()
                            }
                        }
                    }else{
                        if (order.documentType == "Credit Memo"){
                            printer.printCreditMemoReceipt(this,"BT:Star Micronics","mini;l10000",0,order, salesLines,orderReceiptDate,globalFunctions.getPrinterLogo(this),375)
                            alertWait.dismiss()
                            onBackPressed()
                        }else{
                            val lineTotalVisibleOnOrderReceipt : Boolean = systemSetup.linePriceOnOrderReceipt as Boolean
                            if (lineTotalVisibleOnOrderReceipt == true){
                                printer.printOrderReceipt(this,"BT:Star Micronics","mini;l10000",0,order, salesLines,orderReceiptDate,globalFunctions.getPrinterLogo(this),375)
                            }else{
                                printer.printOrderReceiptInvisiblePrice(this,"BT:Star Micronics","mini;l10000",0,order, salesLines,orderReceiptDate,globalFunctions.getPrinterLogo(this),375)
                            }
                            alertWait.dismiss()
                            onBackPressed()
                        }
                    }
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                    alertWait.dismiss()
                }

            })
            alert.setNeutralButton("No") { dialog, which ->
                alertWait.dismiss()
                dialog.dismiss()
            }
            alert.setCancelable(false)
            alert.show()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Reruns the item search with the current terms (empty terms included) and refreshes the list
     * and paging.
     */
    fun changeCatalogListSort(){
        try {
            val search1value = findViewById<EditText>(R.id.editTextSalesCatalogSearch1).text.toString().uppercase(Locale.getDefault())
            val search2value = findViewById<EditText>(R.id.editTextSalesCatalogSearch2).text.toString().uppercase(Locale.getDefault())
            val list = globalFunctions.SearchItem(search1value, search2value)
            catalogList = list as ArrayList<CatalogLineModel.CatalogLine>
            UpdateList()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Loads the category, subcategory and country lists first, because restoring and filtering the
     * saved selection reads their checked flags. Both branches end in firstOpenCatalogFunc.
     */
    fun firstOpenCatalog(systemSetup : SystemSetupModel.SystemSetup){
        try {
            orderCategoryList =  globalVariables.categoryDatabaseController.getCategoryLsit(dbHelper.getDatabase())
            orderSubCategoryList =  globalVariables.categoryDatabaseController.getSubCategoryList(dbHelper.getDatabase())
            orderCountryList =  globalVariables.categoryDatabaseController.getCountryList(dbHelper.getDatabase())
            val companyProperties = globalVariables.companyDatabaseController.readData(dbHelper.getDatabase())
            if (companyProperties.saveCategoryFilter){
                getSelectedCategoryAndSubCategory()
            }else{
                firstOpenCatalogFunc(systemSetup)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Optionally moves the order's items to the front, binds the list and sets the page count.
     * Ascending example: catalog A B C D E with order lines D and B. The lines are walked as D
     * then B, each moved to the front, giving B D A C E. Ordered items come first in ascending
     * order and the rest follow in ascending order; the descending branch mirrors this.
     */
    private fun firstOpenCatalogFunc(systemSetup : SystemSetupModel.SystemSetup){
        try {
            if (systemSetup.sortSelection == SortSelection.ORDERLINES.name){
                if (systemSetup.sortByAscending == true){
                    val salesLineList = globalVariables.salesLineDatabaseController.getOrderLines(dbHelper.getDatabase(),docNo).sortedByDescending { it!!.itemNo }.toList()
                    globalVariables.g_CatalogList = ArrayList(globalVariables.g_CatalogList!!.sortedBy { it!!.itemNo })
                    for (j in 0 until salesLineList.size){
                        val catalogLine = globalVariables.g_CatalogList!!.firstOrNull{it!!.itemNo == salesLineList[j]!!.itemNo}
                        if (catalogLine != null){
                            globalVariables.g_CatalogList!!.remove(catalogLine)
                            globalVariables.g_CatalogList!!.add(0,catalogLine)
                        }
                    }
                }else if (systemSetup.sortByAscending == false){
                    val salesLineList = globalVariables.salesLineDatabaseController.getOrderLines(dbHelper.getDatabase(),docNo).sortedBy { it!!.itemNo }.toList()
                    globalVariables.g_CatalogList = ArrayList(globalVariables.g_CatalogList!!.sortedByDescending { it!!.itemNo })
                    for (j in 0 until salesLineList.size){
                        val catalogLine = globalVariables.g_CatalogList!!.firstOrNull{it!!.itemNo == salesLineList[j]!!.itemNo}
                        if (catalogLine != null){
                            globalVariables.g_CatalogList!!.remove(catalogLine)
                            globalVariables.g_CatalogList!!.add(0,catalogLine)
                        }
                    }
                }
            }
            // catalogList, data and the global list are the same ArrayList object here, not
            // copies.
            catalogList = globalVariables.g_CatalogList!!
            data = catalogList
            fillOrderCatalogList(data)
            var finishPage = 0
            var remainingItems = catalogList.size
            // Same ceiling division with a minimum of one as in UpdateList, reached by subtracting
            // first: 10 items at 4 per page gives 6, 2, -2, so 3 pages.
            for (step in 0..catalogList.size){
                remainingItems -= pageItemCount
                finishPage += 1
                if (remainingItems <= 0){
                    break
                }
            }
            findViewById<TextView>(R.id.textViewPageSize).text = "/ $finishPage"
            findViewById<SeekBar>(R.id.seekBar).max = finishPage -1
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Opens a camera preview dialog with a barcode detector. The camera starts only after the
     * surface exists and the camera permission is held. Without permission it is requested and the
     * dialog closes, so the user scans again once it is granted.
     */
    private fun scanBarcode(){
        try {
            // The detector reports on every frame; this counter lets only the first detection
            // through.
            val counter = Ref.IntRef()
            counter.element = 0
            val scanDialog = Dialog(this)
            scanDialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
            scanDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            scanDialog.setContentView(R.layout.barcode_scan_dialog)
            scanDialog.setCancelable(true)
            scanDialog.show()
            //Create the BarCodeDetector that we'll use to detect Barcodes in the image
            val barcodeDetector = BarcodeDetector.Builder(this)
                .setBarcodeFormats(0)
                .build()
            //Create the cameraSource that will capture the images
            val cameraSource = CameraSource.Builder(this, barcodeDetector)
                .setAutoFocusEnabled(true)
                .build()
            val surfaceView = scanDialog.findViewById<SurfaceView>(R.id.scanBarcode_sv)
            //Add Event
            surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
                override fun surfaceCreated(holder: SurfaceHolder) {
                    //Request permission to the user
                    if (ActivityCompat.checkSelfPermission(
                            applicationContext,
                            Manifest.permission.CAMERA
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        //Request permission from the user to access the device camera
                        ActivityCompat.requestPermissions(
                            this@SalesOrderCatalogActivity,
                            arrayOf(Manifest.permission.CAMERA),
                            1001
                        )
                        scanDialog.dismiss()

                        return
                    }
                    try {
                        cameraSource.start(holder)
                    } catch (e: java.lang.Exception) {
                        Toast.makeText(this@SalesOrderCatalogActivity, e.message.toString(), Toast.LENGTH_SHORT)
                            .show()
                        scanDialog.dismiss()
                    }
                }

                override fun surfaceChanged(
                    holder: SurfaceHolder,
                    format: Int,
                    width: Int,
                    height: Int
                ) {
                }

                // Dismissing the dialog destroys the surface, which stops and releases the camera
                // and the detector.
                override fun surfaceDestroyed(holder: SurfaceHolder) {
                    //Release the camera from the app when the user leaves
                    cameraSource.stop()
                    cameraSource.release()
                    barcodeDetector.release()
                }
            })
            var intentData: String? = null
            barcodeDetector.setProcessor(object : Detector.Processor<Barcode> {
                override fun release() {
                }

                override fun receiveDetections(detections: Detector.Detections<Barcode>) {
                    val barcodes = detections.detectedItems
                    if (barcodes.size() != 0) {
                        intentData = barcodes.valueAt(0)!!.displayValue
                        if (counter.element == 0) {
                            counter.element = 1
                            try {
                                val scannedBarcode = intentData.toString()
                                // detections arrive on a background thread
                                runOnUiThread { sendInput(scannedBarcode) }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            scanDialog.dismiss()
                            // A long 500 ms buzz marks an empty value and a short 150 ms buzz
                            // marks a read code, both at amplitude 100.
                            if (intentData.toString() == "") {

                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM){
                                    val vibrator =
                                        getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
                                    vibrator.defaultVibrator.vibrate(
                                        VibrationEffect.createOneShot(
                                            500,
                                            100
                                        )
                                    )
                                }else{
                                    val vibrator =
                                        getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                                    vibrator.vibrate(
                                        VibrationEffect.createOneShot(
                                            500,
                                            100
                                        )
                                    )
                                }

                            } else {

                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                                    val vibrator =
                                        this@SalesOrderCatalogActivity.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
                                    vibrator.defaultVibrator.vibrate(
                                        VibrationEffect.createOneShot(
                                            150,
                                            100
                                        )
                                    )
                                }else{
                                    val vibrator =
                                        getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                                    vibrator.vibrate(
                                        VibrationEffect.createOneShot(
                                            150,
                                            100
                                        )
                                    )
                                }


                            }
                        }
                    }
                }
            })
        } catch (ex: java.lang.Exception) {
        }
    }
    /**
     * Closes the open product card through its back handling, then shows the already-discounted
     * alert with its sound.
     */
    fun openDiscountAlert(){
        try {
            globalVariables.g_SalesOrderCardActivity?.onBackPressed()
            val fragment = AlertMessageFragment()
            val bundle = Bundle()
            bundle.putString("label","Discount Percent Error")
            bundle.putString("message","This product is already discounted!")
            fragment.arguments = bundle
            fragment.show(supportFragmentManager, "AlertMessageFragment")
            val player = MyMediaPlayer()
            player.play(this, R.raw.multimedia_alert_prompt)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Same flow as openDiscountAlert, with the discount-blocked message.
     */
    fun openDiscountBlockedAlert(){
        try {
            globalVariables.g_SalesOrderCardActivity?.onBackPressed()
            val fragment = AlertMessageFragment()
            val bundle = Bundle()
            bundle.putString("label","Discount Blocked")
            bundle.putString("message","This product is blocked for discount!")
            fragment.arguments = bundle
            fragment.show(supportFragmentManager, "AlertMessageFragment")
            val player = MyMediaPlayer()
            player.play(this, R.raw.multimedia_alert_prompt)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Runs only when the company saves category filters. The codes of checked entries are joined
     * with commas and no trailing comma, for example X and Y give "X,Y". Both lists are written to
     * the system setup, and a null list throws on !!, which is caught.
     */
    private fun saveSelectedCategoryAndSubCategory(){
        try {
            val companyProperties = globalVariables.companyDatabaseController.readData(dbHelper.getDatabase())
            if (companyProperties.saveCategoryFilter){
                val selectedSubCategories = orderSubCategoryList!!.filter{it!!.checked}
                val selectedCategories = orderCategoryList!!.filter{it!!.checked}
                var selectedCategoryCodes = ""
                var selectedSubCategoryCodes = ""
                if (selectedSubCategories.isNotEmpty()){
                    var count = 0
                    for (subCategory in selectedSubCategories){
                        count += 1
                        selectedCategoryCodes += if (count  == selectedSubCategories.size){
                            subCategory!!.categoryValueCode
                        }else{
                            subCategory!!.categoryValueCode + ","
                        }
                    }
                }
                if (selectedCategories.isNotEmpty()){
                    var count = 0
                    for (category in selectedCategories){
                        count += 1
                        selectedSubCategoryCodes += if (count  == selectedCategories.size){
                            category!!.categoryValueCode
                        }else{
                            category!!.categoryValueCode + ","
                        }
                    }
                }
                globalVariables.systemSetupDatabaseController.updateSelectedCategoriesAndSelectedSubCategories(selectedSubCategoryCodes,selectedCategoryCodes,dbHelper.getDatabase())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Reads the saved comma lists, skips empty tokens and marks the matching entries as checked.
     * If nothing was saved the catalog opens unfiltered; otherwise it is filtered first.
     */
    private fun getSelectedCategoryAndSubCategory(){
        try {
            val systemSetup = globalVariables.systemSetupDatabaseController.getSystemSetup(dbHelper.getDatabase())
            if (systemSetup.selectedCategories != ""){
                //Get Saves Category Array
                val categoryArray = systemSetup.selectedCategories.split(',')

                for (item in categoryArray) {
                    if (item != ""){
                        // first throws when no entry has the saved code; the exception is caught
                        // by the method's handler.
                        val checkedCategory= orderCategoryList!!.first { it!!.categoryValueCode == item }
                        checkedCategory!!.checked = true
                    }
                }
            }
            if (systemSetup.selectedSubCategories != ""){
                //Get Saves SubCategory Array
                val subCategoryArray = systemSetup.selectedSubCategories.split(',')
                for (item in subCategoryArray) {
                    if (item != ""){
                        val checkedSubCategory= orderSubCategoryList!!.first { it!!.categoryValueCode == item }
                        checkedSubCategory!!.checked = true
                    }
                }
            }
            if (systemSetup.selectedCategories == "" && systemSetup.selectedSubCategories == ""){
                firstOpenCatalogFunc(systemSetup)
            }else{
                catalogListCategoryFilter(systemSetup)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Checked subcategories take priority over checked categories. Subcategories are matched
     * against productGroup when product codes are available, otherwise against itemCategory;
     * categories always match itemCategory. The matches are added per code in selection order, so
     * codes X then Y list X's items before Y's.
     */
    private fun catalogListCategoryFilter(systemSetup : SystemSetupModel.SystemSetup){
        try {
            val availableProductCode = globalVariables.itemDatabaseController.availableProductCode(dbHelper.getDatabase())
            val filteredList = ArrayList<CatalogLineModel.CatalogLine>()
            val selectedSubCategories = orderSubCategoryList!!.any{it!!.checked} as Boolean
            var count = 0
            val selectedCategories = if (selectedSubCategories){
                orderSubCategoryList!!.filter{it!!.checked}
            }else{
                orderCategoryList!!.filter{it!!.checked}
            }
            if (selectedSubCategories){
                if (availableProductCode){
                    for (category in selectedCategories){
                        count += 1
                        filteredList.addAll(globalVariables.g_CatalogList!!.filter { it!!.productGroup == category!!.categoryValueCode })
                        if (count == selectedCategories.size){
                            // The global list is replaced only on the last code, so with nothing
                            // checked it stays unfiltered.
                            globalVariables.g_CatalogList = filteredList
                        }
                    }
                }else{
                    for (category in selectedCategories){
                        count += 1
                        filteredList.addAll(globalVariables.g_CatalogList!!.filter { it!!.itemCategory == category!!.categoryValueCode })
                        if (count == selectedCategories.size){
                            globalVariables.g_CatalogList = filteredList
                        }
                    }
                }
            }else{
                for (category in selectedCategories){
                    count += 1
                    filteredList.addAll(globalVariables.g_CatalogList!!.filter { it!!.itemCategory == category!!.categoryValueCode })
                    if (count == selectedCategories.size){
                        globalVariables.g_CatalogList = filteredList
                    }
                }
            }
            firstOpenCatalogFunc(systemSetup)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Shows a warning with the given message and plays the alert sound; back handling uses it for
     * credit memos that have no comment.
     */
    fun openCreditNoteAlert(message : String){
        try {
            val fragment = AlertMessageFragment()
            val bundle = Bundle()
            bundle.putString("label","Warning")
            bundle.putString("message",message)
            fragment.arguments = bundle
            fragment.show(supportFragmentManager, "AlertMessageFragment")
            val player = MyMediaPlayer()
            player.play(this, R.raw.multimedia_alert_prompt)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
