/*
 * Shows a slide-in side menu over the sales order catalog, where the user sets how the catalog is
 * sorted and filtered for one order and customer. It reads and writes shared state in
 * GlobalVariables. That state is the working list g_CatalogList, the unfiltered
 * g_BufferCatalogList, g_TransferList, and the category, sub-category and country lists with their
 * checked flags on g_SalesOrderCatalogActivity. The sort field and direction are saved to the
 * system setup table as soon as a switch changes. The filters are only recorded while the menu is
 * open. On back, onBackPressed sorts the lists, applies the category, country and new-item filters
 * in that order, then asks the catalog activity to re-sort its list. The catalog activity must
 * already be registered in GlobalVariables before this activity starts, because nearly every
 * method dereferences it with !!.
 */
package com.belnoria.orcaposmobile.SalesActivities

import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.Globals.ExtensionFunctions
import com.belnoria.orcaposmobile.Globals.GlobalFunctions
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.Globals.SortSelection
import com.belnoria.orcaposmobile.Models.CatalogLineModel
import com.belnoria.orcaposmobile.Models.CategoryModel
import com.belnoria.orcaposmobile.Models.SystemSetupModel
import com.belnoria.orcaposmobile.R
import com.belnoria.orcaposmobile.SalesActivities.Fragments.AlertMessageFragment
import com.belnoria.orcaposmobile.SalesActivities.Fragments.DatePickerDialogFragmet
import com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter.CategoryListAdapter
import com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter.CountryListAdapter
import com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter.SubCategoryListAdapter

class SalesOrderCatalogLeftMenuCatalog : AppCompatActivity() {
    /**
     * System setup row loaded in onCreate; its sortSelection and sortByAscending drive the
     * switches, are written back on every switch change and decide how onBackPressed sorts.
     */
    lateinit var systemSetup: SystemSetupModel.SystemSetup
    /**
     * Copy of the sort selection taken in onCreate; the switch handlers and the sort methods read
     * and write systemSetup.sortSelection, not this field.
     */
    var sortSelection:String = ""
    private lateinit var subCategoryListAdapter : SubCategoryListAdapter
    private lateinit var categoryListAdapter : CategoryListAdapter
    private lateinit var countryListAdapter : CountryListAdapter
    private lateinit var recyclerManagerSubCategoryList : RecyclerView.LayoutManager
    private lateinit var recyclerManagerCategoryList : RecyclerView.LayoutManager
    private lateinit var recyclerManagerCountryList : RecyclerView.LayoutManager
    private lateinit var recyclerViewCategoryList : RecyclerView
    private lateinit var recyclerViewSubCategoryList : RecyclerView
    private lateinit var recyclerViewCountryList : RecyclerView
    val globalVariables = GlobalVariables.Variables
    val globalFunctions = GlobalFunctions()
    /**
     * True only while sortSelectionControl is setting switches, so the unchecked branch of each
     * sort switch listener can tell a programmatic uncheck from a user tap.
     */
    var switchChange = false
    var dbHelper = DBHelper.DatabaseConn
    /**
     * Mirrors whether the filter icon shows the cleaner_filter image; clearFilter does nothing
     * while this is false.
     */
    var filterStatus = false
    var extensionFunctions = ExtensionFunctions()
    /**
     * Order number and customer number come from the launching intent and are used for the header,
     * the sold/unsold lists, the date picker and the last-sales and order-line sorts.
     */
    var docNo:String = ""
    var customerNo:String = ""

     override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sales_order_catalog_left_menu_catalog)
        // Both extras are required; a missing "docNo" or "customerNo" throws here through !!.
        docNo = intent.getStringExtra("docNo")!!
        customerNo = intent.getStringExtra("customerNo")!!
        // Starts from the full buffered catalog so filters chosen in this menu are applied to the
        // unfiltered list, not to the result of an earlier pass.
        globalVariables.g_CatalogList = globalVariables.g_BufferCatalogList
        // Registers this instance globally while the menu is open; onBackPressed sets it back to
        // null.
        globalVariables.g_SalesOrderCatalogLeftMenuCatalog = this
        fillCategoryList()
        fillSubCategoryList()
        fillCountryList()
        orderInformation()
        // Loaded before sortSelectionControl runs because systemSetup is lateinit and that method
        // reads it.
        systemSetup = globalVariables.systemSetupDatabaseController.getSystemSetup(dbHelper.database)
        sortSelection = systemSetup.sortSelection!!
        findViewById<ConstraintLayout>(R.id.constraintLayoutSalesOrderCatalogCloseLayout).setOnClickListener {
            onBackPressed()
        }
        // Slide animation for the menu opening; onBackPressed plays the matching closing slide.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
        // Runs before any switch listener is attached, so setting the initial switch states here
        // neither writes to the database nor re-enters this method.
        sortSelectionControl()

        // Saves the direction as soon as it changes; sortSelectionControl then relabels the switch
        // "A>Z" or "Z>A".
        findViewById<Switch>(R.id.switchSortOptionsCatalogLeftMenu).setOnCheckedChangeListener{ _, isChecked ->
            systemSetup.sortByAscending = isChecked
            globalVariables.systemSetupDatabaseController.updateSystemSetupSortOptions(systemSetup,dbHelper.database)
            sortSelectionControl()
        }

        // The active sort option can only be unchecked while sortSelectionControl() switches to another one
        findViewById<Switch>(R.id.switchSearchDescCatalogLeftMenu).setOnCheckedChangeListener{ _, isChecked ->
            if (isChecked){
                // Checking this switch makes it the sort field, saves it, and lets
                // sortSelectionControl uncheck the other four.
                systemSetup.sortSelection = SortSelection.SEARCHDESC.name
                globalVariables.systemSetupDatabaseController.updateSystemSetupSortOptions(systemSetup,dbHelper.database)
                sortSelectionControl()
            }else{
                // When sortSelectionControl is unchecking this switch, the assignment keeps the
                // false state and does not change it again; a user tap on the active switch falls
                // to the else branch instead.
                if (switchChange){
                    findViewById<Switch>(R.id.switchSearchDescCatalogLeftMenu).isChecked = isChecked
                }else{
                    // Re-checks the switch the user tried to turn off; this fires the listener
                    // with true, which saves the same selection again and re-runs
                    // sortSelectionControl.
                    findViewById<Switch>(R.id.switchSearchDescCatalogLeftMenu).isChecked = true
                }
            }
        }

        // Same radio-like behaviour as the search description switch, with ITEMNO as the
        // selection.
        findViewById<Switch>(R.id.switchItemNoCatalogLeftMenu).setOnCheckedChangeListener{ _, isChecked ->
            if (isChecked){
                systemSetup.sortSelection = SortSelection.ITEMNO.name
                globalVariables.systemSetupDatabaseController.updateSystemSetupSortOptions(systemSetup,dbHelper.database)
                sortSelectionControl()
            }else{
                if (switchChange){
                    findViewById<Switch>(R.id.switchItemNoCatalogLeftMenu).isChecked = isChecked
                }else{
                    findViewById<Switch>(R.id.switchItemNoCatalogLeftMenu).isChecked = true
                }
            }
        }

        // Same pattern with ORDERLINES; in catalogListSorted this field is sorted through
        // globalFunctions using the order number.
        findViewById<Switch>(R.id.switchOrderLinesCatalogLeftMenu).setOnCheckedChangeListener{ _, isChecked ->
            if (isChecked){
                systemSetup.sortSelection = SortSelection.ORDERLINES.name
                globalVariables.systemSetupDatabaseController.updateSystemSetupSortOptions(systemSetup,dbHelper.database)
                sortSelectionControl()
            }else{
                if (switchChange){
                    findViewById<Switch>(R.id.switchOrderLinesCatalogLeftMenu).isChecked = isChecked
                }else{
                    findViewById<Switch>(R.id.switchOrderLinesCatalogLeftMenu).isChecked = true
                }
            }
        }

        // Same pattern with LASTSALES; in catalogListSorted this field is sorted through
        // globalFunctions using the customer number.
        findViewById<Switch>(R.id.switchLastSalesCatalogLeftMenu).setOnCheckedChangeListener{ _, isChecked ->
            if (isChecked){
                systemSetup.sortSelection = SortSelection.LASTSALES.name
                globalVariables.systemSetupDatabaseController.updateSystemSetupSortOptions(systemSetup,dbHelper.database)
                sortSelectionControl()
            }else{
                if (switchChange){
                    findViewById<Switch>(R.id.switchLastSalesCatalogLeftMenu).isChecked = isChecked
                }else{
                    findViewById<Switch>(R.id.switchLastSalesCatalogLeftMenu).isChecked = true
                }
            }
        }

        // Same pattern with DESCRIPTION as the selection.
        findViewById<Switch>(R.id.switchDescriptionCatalogLeftMenu).setOnCheckedChangeListener{ _, isChecked ->
            if (isChecked){
                systemSetup.sortSelection = SortSelection.DESCRIPTION.name
                globalVariables.systemSetupDatabaseController.updateSystemSetupSortOptions(systemSetup,dbHelper.database)
                sortSelectionControl()
            }else{
                if (switchChange){
                    findViewById<Switch>(R.id.switchDescriptionCatalogLeftMenu).isChecked = isChecked
                }else{
                    findViewById<Switch>(R.id.switchDescriptionCatalogLeftMenu).isChecked = true
                }
            }
        }

        // The radio button and its label both select the same filter, so tapping either the text
        // or the button behaves the same.
        findViewById<RadioButton>(R.id.radioButtonAllItemsCatalogLeftMenu).setOnClickListener {
            radioButtonSelect("ALL ITEMS")
        }

        findViewById<TextView>(R.id.textViewAllItemsCatalogLeftMenu).setOnClickListener {
            radioButtonSelect("ALL ITEMS")
        }

        findViewById<RadioButton>(R.id.radioButtonSoldItemsCatalogLeftMenu).setOnClickListener {
            radioButtonSelect("SOLD ITEMS")
        }

        findViewById<TextView>(R.id.textViewSoldItemsCatalogLeftMenu).setOnClickListener {
            radioButtonSelect("SOLD ITEMS")
        }

        findViewById<RadioButton>(R.id.radioButtonUnsoldItemsCatalogLeftMenu).setOnClickListener {
            radioButtonSelect("UNSOLD ITEMS")
        }

        findViewById<TextView>(R.id.textViewUnsoldItemsCatalogLeftMenu).setOnClickListener {
            radioButtonSelect("UNSOLD ITEMS")
        }

        findViewById<TextView>(R.id.textViewCategoriesCatalogLeftMenu).setOnClickListener {
            // The category picker opens only when the current user has no category restriction; a
            // restricted user gets a warning dialog instead.
            if (dbHelper.currentUser!!.categoryFilter.isNullOrEmpty()){
                findViewById<ConstraintLayout>(R.id.constraintLayoutCategoryList).visibility = View.VISIBLE
            }else{
                val alertFragmet = AlertMessageFragment()
                val bundle = Bundle()
                bundle.putString("label","WARNING!")
                bundle.putString("message","You categories are limited.\nPlease contact your administrator.")
                alertFragmet.arguments = bundle
                alertFragmet.show(supportFragmentManager, "AlertMessageFragment")
            }
        }

        findViewById<TextView>(R.id.textViewSubCategoriesCatalogLeftMenu).setOnClickListener {
            // Sub-categories can be picked only when exactly one category is checked; the adapter
            // is narrowed to that category before the panel is shown, and with zero or several
            // checked categories the tap does nothing.
            val list = globalVariables.g_SalesOrderCatalogActivity!!.orderCategoryList!!.filter { it!!.checked }
            if (list.size == 1){
                list[0]?.let { subCategoryListAdapter.updateListForSelectedCategory(it) }
                findViewById<ConstraintLayout>(R.id.constraintLayoutSubCategoryList).visibility = View.VISIBLE
            }
        }

        // Opens the country picker panel; the selection is read back into the label when its back
        // button is pressed.
        findViewById<TextView>(R.id.textViewCountriesCatalogLeftMenu).setOnClickListener {
            findViewById<ConstraintLayout>(R.id.constraintLayoutCountryList).visibility = View.VISIBLE
        }

        // Tapping the summary text behaves like tapping the Categories label, including the
        // restriction check.
        findViewById<TextView>(R.id.textViewSelectedCategoriesCatalogLeftMenu).setOnClickListener {
            if (dbHelper.currentUser!!.categoryFilter.isNullOrEmpty()){
                findViewById<ConstraintLayout>(R.id.constraintLayoutCategoryList).visibility = View.VISIBLE
            }else{
                val alertFragmet = AlertMessageFragment()
                val bundle = Bundle()
                bundle.putString("label","WARNING!")
                bundle.putString("message","You categories are limited.\nPlease contact your administrator.")
                alertFragmet.arguments = bundle
                alertFragmet.show(supportFragmentManager, "AlertMessageFragment")
            }
        }

        // Tapping the sub-category summary applies the same single-category rule as the Sub
        // Categories label.
        findViewById<TextView>(R.id.textViewSelectedSubCategoriesCatalogLeftMenu).setOnClickListener {
            val list = globalVariables.g_SalesOrderCatalogActivity!!.orderCategoryList!!.filter { it!!.checked }
            if (list.size == 1){
                list[0]?.let { subCategoryListAdapter.updateListForSelectedCategory(it) }
                findViewById<ConstraintLayout>(R.id.constraintLayoutSubCategoryList).visibility = View.VISIBLE
            }
        }

        findViewById<TextView>(R.id.textViewSelectedCountriesCatalogLeftMenu).setOnClickListener {
            findViewById<ConstraintLayout>(R.id.constraintLayoutCountryList).visibility = View.VISIBLE
        }

        // Hides the category panel and rebuilds the summary text and filter icon from the checked
        // flags set in the list.
        findViewById<TextView>(R.id.textViewCategoryListBack).setOnClickListener {
            findViewById<ConstraintLayout>(R.id.constraintLayoutCategoryList).visibility = View.INVISIBLE
            selectedCategoryView()
        }

        // Hides the country panel and refreshes the country summary and, when no category is
        // checked, the filter icon.
        findViewById<TextView>(R.id.textViewCountryListBack).setOnClickListener {
            findViewById<ConstraintLayout>(R.id.constraintLayoutCountryList).visibility = View.INVISIBLE
            selectedCountryView()
        }

        // Hides the sub-category panel and refreshes the sub-category summary text.
        findViewById<TextView>(R.id.textViewSubCategoryListBack).setOnClickListener {
            findViewById<ConstraintLayout>(R.id.constraintLayoutSubCategoryList).visibility = View.INVISIBLE
            selectedSubCategoryView()
        }

        // Restores the new-items-only state before its listener is attached, so this assignment
        // does not write back to the catalog activity.
        findViewById<CheckBox>(R.id.checkBoxNewItemsOnlyCatalogLeftMenu).isChecked = globalVariables.g_SalesOrderCatalogActivity!!.checkedNewItemOnly

        // Initial icon follows the new-items flag; radioButtonSelect and the category and country
        // views below may override it.
        if (globalVariables.g_SalesOrderCatalogActivity!!.checkedNewItemOnly){
            findViewById<ImageView>(R.id.imageViewFilterOptionsCatalogLeftMenu).setImageResource(R.drawable.cleaner_filter)
            filterStatus = true
        }else{
            findViewById<ImageView>(R.id.imageViewFilterOptionsCatalogLeftMenu).setImageResource(R.drawable.filter)
            filterStatus = false
        }

        // Tapping the whole row flips the checkbox, which fires its listener and updates the
        // shared flag.
        findViewById<ConstraintLayout>(R.id.constraintLayoutNewItemsOnlyCatalogLeftMenu).setOnClickListener {
            findViewById<CheckBox>(R.id.checkBoxNewItemsOnlyCatalogLeftMenu).isChecked = !findViewById<CheckBox>(R.id.checkBoxNewItemsOnlyCatalogLeftMenu).isChecked
        }

        // Only the shared flag is updated here; the catalog list is narrowed to new items later,
        // in catalogListCountryFilter when the menu closes.
        findViewById<CheckBox>(R.id.checkBoxNewItemsOnlyCatalogLeftMenu).setOnCheckedChangeListener { _, isChecked ->
            globalVariables.g_SalesOrderCatalogActivity!!.checkedNewItemOnly = isChecked
        }

        // Restores the previous All/Sold/Unsold choice, rebuilding g_CatalogList for it; a value
        // outside the three labels leaves everything unchanged.
        radioButtonSelect(globalVariables.g_SalesOrderCatalogActivity!!.filterSelection)
        selectedCategoryView()
        selectedCountryView()

        // The icon acts as a "clear all filters" button, but only when filterStatus says filters
        // are active.
        findViewById<ImageView>(R.id.imageViewFilterOptionsCatalogLeftMenu).setOnClickListener {
            clearFilter()
        }

        findViewById<TextView>(R.id.textViewDeliveryDateLabelCatalogLeftMenu).setOnClickListener {
            // Both the label and the date text open the same picker, tagged with the order number
            // and this menu as the caller.
            val datePicker = DatePickerDialogFragmet()
            val bundle = Bundle()
            bundle.putString("docNo", docNo)
            bundle.putString("activityType", "SalesOrderCatalogLeftMenu")
            datePicker.arguments = bundle
            datePicker.show(supportFragmentManager, "DatePickerDialogFragmet")
        }

        findViewById<TextView>(R.id.textViewDeliveryDateCatalogLeftMenu).setOnClickListener {
            val datePicker = DatePickerDialogFragmet()
            val bundle = Bundle()
            bundle.putString("docNo", docNo)
            bundle.putString("activityType", "SalesOrderCatalogLeftMenu")
            datePicker.arguments = bundle
            datePicker.show(supportFragmentManager, "DatePickerDialogFragmet")
        }
    }

    /**
     * super.onBackPressed finishes the activity first; the remaining steps then rebuild the shared
     * catalog lists.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        // The order matters: sorting runs before filtering, so the filters keep the sorted order
        // within each category and country group.
        catalogListSorted()
        catalogListCategoryFilter()
        // The transfer list is only sorted, never filtered, here.
        transferListSorted()
        // Tells the catalog activity to re-sort its list; the safe call skips this if that
        // activity is no longer registered.
        globalVariables.g_SalesOrderCatalogActivity?.changeCatalogListSort()
        // Unregisters this menu so global code no longer reaches a finishing activity.
        globalVariables.g_SalesOrderCatalogLeftMenuCatalog = null
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // Memory cleanup is wrapped so a failure only prints a stack trace and does not break
            // the destroy.
            GlobalFunctions().clearMemory(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun clearFilter(){
        // Resets every filter at once: new-items flag, All Items, and every checked category and
        // country, then refreshes the summary labels.
        if (filterStatus){
            findViewById<ImageView>(R.id.imageViewFilterOptionsCatalogLeftMenu).setImageResource(R.drawable.filter)
            filterStatus = false
            findViewById<CheckBox>(R.id.checkBoxNewItemsOnlyCatalogLeftMenu).isChecked = false
            globalVariables.g_SalesOrderCatalogActivity!!.checkedNewItemOnly = false
            radioButtonSelect("ALL ITEMS")
            // Collects the checked entries first and then clears each one, so the loop walks a
            // filtered copy rather than the list it changes.
            for (item in globalVariables.g_SalesOrderCatalogActivity!!.orderCategoryList!!.filter { it!!.checked }) {
                item!!.checked = false
            }

            for (item in globalVariables.g_SalesOrderCatalogActivity!!.orderCountryList!!.filter { it!!.checked }) {
                item!!.checked = false
            }

            // Sub-categories are not cleared directly; selectedCategoryView passes the now
            // unchecked categories on to the sub-category adapter.
            selectedCategoryView()
            selectedCountryView()
        }
    }

    /**
     * Builds the category summary from up to three abbreviations and a remainder count, updates
     * the filter icon, and syncs the sub-category selection.
     */
    private fun selectedCategoryView(){
        if (dbHelper.currentUser!!.categoryFilter.isNullOrEmpty()){
            val list = globalVariables.g_SalesOrderCatalogActivity!!.orderCategoryList!!.filter { it!!.checked }
            var selectedCategory = ""
            var count = 0

            for (item in list) {
                // Names of three characters or fewer are skipped and not counted; for example,
                // with Beverages, Dairy, Frozen, Snacks and Bakery checked the text becomes " Bev.
                // Dai. Fro. +2".
                if (item!!.categoryValue!!.length > 3){
                    selectedCategory = "$selectedCategory ${item.categoryValue!!.substring(0,3)}."
                    count += 1
                    if (count > 2){
                        if (list.size-count > 0)
                            selectedCategory += " +${list.size-count}"
                        break
                    }
                }
            }

            // The icon is set from categories only when neither new-items nor Sold/Unsold is
            // active, because those already mark filters as active.
            if (!globalVariables.g_SalesOrderCatalogActivity!!.checkedNewItemOnly && globalVariables.g_SalesOrderCatalogActivity!!.filterSelection == "ALL ITEMS"){
                if (list.isNotEmpty()){
                    findViewById<ImageView>(R.id.imageViewFilterOptionsCatalogLeftMenu).setImageResource(R.drawable.cleaner_filter)
                    filterStatus = true
                }else{
                    findViewById<ImageView>(R.id.imageViewFilterOptionsCatalogLeftMenu).setImageResource(R.drawable.filter)
                    filterStatus = false
                }
            }

            // Runs on every refresh so sub-categories of categories that are no longer checked are
            // cleared before the summary is built.
            categorySelectStatusForSubCategory()
            findViewById<TextView>(R.id.textViewSelectedCategoriesCatalogLeftMenu).text = "$selectedCategory "
        }else{
            // For a restricted user the label shows the fixed filter text, cut to 18 characters
            // plus ".." when longer.
            if (dbHelper.currentUser!!.categoryFilter!!.length > 18){
                findViewById<TextView>(R.id.textViewSelectedCategoriesCatalogLeftMenu).text = " ${dbHelper.currentUser!!.categoryFilter!!.substring(0,18)}.."
            }else{
                findViewById<TextView>(R.id.textViewSelectedCategoriesCatalogLeftMenu).text = " ${dbHelper.currentUser!!.categoryFilter!!}"
            }
        }
    }

    /**
     * Only when at least one sub-category is unchecked does it pass the list of unchecked
     * categories to the adapter and rebuild the sub-category summary.
     */
    private fun categorySelectStatusForSubCategory(){
        if (globalVariables.g_SalesOrderCatalogActivity!!.orderSubCategoryList!!.any { !it!!.checked }){
            subCategoryListAdapter.clearSubCategorySelectStatusForUnSelectedCategories(globalVariables.g_SalesOrderCatalogActivity!!.orderCategoryList!!.filter { !it!!.checked })
            selectedSubCategoryView()
        }
    }

    /**
     * Uses the same three-abbreviations-plus-remainder format as the category summary.
     */
    private fun selectedSubCategoryView(){
        val list = globalVariables.g_SalesOrderCatalogActivity!!.orderSubCategoryList!!.filter { it!!.checked }
        var selectedCategory = ""
        var count = 0

        for (item in list) {
            if (item!!.categoryValue!!.length > 3){
                selectedCategory = "$selectedCategory ${item.categoryValue!!.substring(0,3)}."
                count += 1
                if (count > 2){
                    if (list.size-count > 0)
                        selectedCategory += " +${list.size-count}"
                    break
                }
            }
        }
        findViewById<TextView>(R.id.textViewSelectedSubCategoriesCatalogLeftMenu).text = "$selectedCategory "
    }

    /**
     * Country summary; unlike the category version, every checked entry is abbreviated and counted
     * without a length check.
     */
    private fun selectedCountryView(){
        val list = globalVariables.g_SalesOrderCatalogActivity!!.orderCountryList!!.filter { it!!.checked }
        var selectedCategory = ""
        var count = 0

        for (item in list) {
            count += 1
            // For example, with five countries checked the label reads "XXX. YYY. ZZZ. +2", using
            // the first three characters of each of the first three entries.
            selectedCategory = "$selectedCategory ${item!!.categoryValue!!.substring(0,3)}."
            if (count > 2){
                if (list.size-count > 0)
                    selectedCategory += " +${list.size-count}"
                break
            }
        }

        // Country selection affects the icon only when no other filter applies: not new-items, All
        // Items, and no checked category.
        if (!globalVariables.g_SalesOrderCatalogActivity!!.checkedNewItemOnly && globalVariables.g_SalesOrderCatalogActivity!!.filterSelection == "ALL ITEMS"){
            if (!globalVariables.g_SalesOrderCatalogActivity!!.orderCategoryList!!.any { it!!.checked }){
                if (list.isNotEmpty()){
                    findViewById<ImageView>(R.id.imageViewFilterOptionsCatalogLeftMenu).setImageResource(R.drawable.cleaner_filter)
                    filterStatus = true
                }else{
                    findViewById<ImageView>(R.id.imageViewFilterOptionsCatalogLeftMenu).setImageResource(R.drawable.filter)
                    filterStatus = false
                }
            }
        }
        findViewById<TextView>(R.id.textViewSelectedCountriesCatalogLeftMenu).text = "$selectedCategory "
    }

    /**
     * Applies one of the three item filters: it resets g_CatalogList to the full buffer, then for
     * Sold or Unsold replaces it with the customer's list, and records the choice on the catalog
     * activity.
     */
    fun radioButtonSelect(selection:String){
        when (selection) {
            "ALL ITEMS" -> {
                findViewById<RadioButton>(R.id.radioButtonAllItemsCatalogLeftMenu).isChecked = true
                findViewById<RadioButton>(R.id.radioButtonSoldItemsCatalogLeftMenu).isChecked = false
                findViewById<RadioButton>(R.id.radioButtonUnsoldItemsCatalogLeftMenu).isChecked = false
                globalVariables.g_SalesOrderCatalogActivity!!.filterSelection = "ALL ITEMS"
                // All Items keeps the cleaner icon only if new-items-only is still on.
                globalVariables.g_CatalogList = globalVariables.g_BufferCatalogList
                if (!globalVariables.g_SalesOrderCatalogActivity!!.checkedNewItemOnly){
                    findViewById<ImageView>(R.id.imageViewFilterOptionsCatalogLeftMenu).setImageResource(R.drawable.filter)
                    filterStatus = false
                }
            }
            "SOLD ITEMS" -> {
                // Resetting to the buffer first means switching between Sold and Unsold always
                // starts from the full catalog.
                globalVariables.g_CatalogList = globalVariables.g_BufferCatalogList
                findViewById<RadioButton>(R.id.radioButtonAllItemsCatalogLeftMenu).isChecked = false
                findViewById<RadioButton>(R.id.radioButtonSoldItemsCatalogLeftMenu).isChecked = true
                findViewById<RadioButton>(R.id.radioButtonUnsoldItemsCatalogLeftMenu).isChecked = false
                globalVariables.g_SalesOrderCatalogActivity!!.filterSelection = "SOLD ITEMS"
                // The sold list is built from the customer number; choosing Sold or Unsold always
                // marks filters as active.
                globalVariables.g_CatalogList = globalFunctions.getSoldItemList(customerNo)
                findViewById<ImageView>(R.id.imageViewFilterOptionsCatalogLeftMenu).setImageResource(R.drawable.cleaner_filter)
                filterStatus = true
            }
            "UNSOLD ITEMS" -> {
                globalVariables.g_CatalogList = globalVariables.g_BufferCatalogList
                findViewById<RadioButton>(R.id.radioButtonAllItemsCatalogLeftMenu).isChecked = false
                findViewById<RadioButton>(R.id.radioButtonSoldItemsCatalogLeftMenu).isChecked = false
                findViewById<RadioButton>(R.id.radioButtonUnsoldItemsCatalogLeftMenu).isChecked = true
                globalVariables.g_SalesOrderCatalogActivity!!.filterSelection = "UNSOLD ITEMS"
                globalVariables.g_CatalogList = globalFunctions.getUnSoldItemList(customerNo)
                findViewById<ImageView>(R.id.imageViewFilterOptionsCatalogLeftMenu).setImageResource(R.drawable.cleaner_filter)
                filterStatus = true
            }
        }
    }

    /**
     * Narrows g_CatalogList to entries whose newItem is true; with false the list is left
     * untouched, not widened.
     */
    fun selectOnlyNewItem(select:Boolean){
        if (select){
            val list: ArrayList<CatalogLineModel.CatalogLine> = ArrayList()
            // Collects into a new ArrayList so g_CatalogList is replaced rather than filtered in
            // place.
            list.addAll(globalVariables.g_CatalogList!!.filter { it!!.newItem == select })
            globalVariables.g_CatalogList = list
        }
    }

    /**
     * Makes the switches match systemSetup: exactly one sort-field switch checked and the
     * direction switch set and labelled.
     */
    fun sortSelectionControl(){
        // Raised so the unchecked branch of each sort switch listener accepts the unchecks made
        // below instead of re-checking.
        switchChange = true
         if (systemSetup.sortSelection == SortSelection.SEARCHDESC.name){
            findViewById<Switch>(R.id.switchSearchDescCatalogLeftMenu).isChecked = true
            findViewById<Switch>(R.id.switchDescriptionCatalogLeftMenu).isChecked = false
            findViewById<Switch>(R.id.switchItemNoCatalogLeftMenu).isChecked = false
            findViewById<Switch>(R.id.switchLastSalesCatalogLeftMenu).isChecked = false
            findViewById<Switch>(R.id.switchOrderLinesCatalogLeftMenu).isChecked = false
        }else if (systemSetup.sortSelection == SortSelection.DESCRIPTION.name){
            findViewById<Switch>(R.id.switchSearchDescCatalogLeftMenu).isChecked = false
            findViewById<Switch>(R.id.switchDescriptionCatalogLeftMenu).isChecked = true
            findViewById<Switch>(R.id.switchItemNoCatalogLeftMenu).isChecked = false
            findViewById<Switch>(R.id.switchLastSalesCatalogLeftMenu).isChecked = false
            findViewById<Switch>(R.id.switchOrderLinesCatalogLeftMenu).isChecked = false
        }else if (systemSetup.sortSelection == SortSelection.ITEMNO.name){
            findViewById<Switch>(R.id.switchSearchDescCatalogLeftMenu).isChecked = false
            findViewById<Switch>(R.id.switchDescriptionCatalogLeftMenu).isChecked = false
            findViewById<Switch>(R.id.switchItemNoCatalogLeftMenu).isChecked = true
            findViewById<Switch>(R.id.switchLastSalesCatalogLeftMenu).isChecked = false
            findViewById<Switch>(R.id.switchOrderLinesCatalogLeftMenu).isChecked = false
        }else if (systemSetup.sortSelection == SortSelection.LASTSALES.name){
             findViewById<Switch>(R.id.switchSearchDescCatalogLeftMenu).isChecked = false
             findViewById<Switch>(R.id.switchDescriptionCatalogLeftMenu).isChecked = false
             findViewById<Switch>(R.id.switchItemNoCatalogLeftMenu).isChecked = false
             findViewById<Switch>(R.id.switchLastSalesCatalogLeftMenu).isChecked = true
             findViewById<Switch>(R.id.switchOrderLinesCatalogLeftMenu).isChecked = false
         }else if (systemSetup.sortSelection == SortSelection.ORDERLINES.name){
            findViewById<Switch>(R.id.switchSearchDescCatalogLeftMenu).isChecked = false
            findViewById<Switch>(R.id.switchDescriptionCatalogLeftMenu).isChecked = false
            findViewById<Switch>(R.id.switchItemNoCatalogLeftMenu).isChecked = false
            findViewById<Switch>(R.id.switchLastSalesCatalogLeftMenu).isChecked = false
            findViewById<Switch>(R.id.switchOrderLinesCatalogLeftMenu).isChecked = true
        }
        // Lowered again so a later user tap on the active switch is rejected by its listener.
        switchChange = false

        // sortByAscending is nullable; when it is null neither branch runs and the direction
        // switch keeps its state and text.
        if (systemSetup.sortByAscending == true) {
            findViewById<Switch>(R.id.switchSortOptionsCatalogLeftMenu).isChecked = true
            findViewById<Switch>(R.id.switchSortOptionsCatalogLeftMenu).text = "A>Z"
        }else if (systemSetup.sortByAscending == false) {
            findViewById<Switch>(R.id.switchSortOptionsCatalogLeftMenu).isChecked = false
            findViewById<Switch>(R.id.switchSortOptionsCatalogLeftMenu).text = "Z>A"
        }
    }

    /**
     * Fills the header from the database: customer name, postcode, balance and uncleared funds,
     * the order's requested delivery date, and the order total.
     */
    fun orderInformation(){
        val customer = globalVariables.customerDatabaseController.getCustomer(dbHelper.database, customerNo)
         val orderHeader = globalVariables.salesHeaderDatabaseController.getOrder(dbHelper.database,docNo)
        val orderTotal = globalVariables.salesLineDatabaseController.getOrderAmount(dbHelper.database,docNo)

        // Throws through !! if the customer or order header cannot be found for the intent's
        // numbers.
        findViewById<TextView>(R.id.textViewNameCatalogLeftMenu).text = customer!!.name
        findViewById<TextView>(R.id.textViewOrderNoCatalogLeftMenu).text = docNo
        findViewById<TextView>(R.id.textViewCustomerNoCatalogLeftMenu) .text = customerNo
        findViewById<TextView>(R.id.textViewPostingCodeCatalogLeftMenu) .text = customer.postCode
        findViewById<TextView>(R.id.textViewDeliveryDateCatalogLeftMenu) .text = orderHeader!!.requestDeliveryDate
        // Amounts are formatted by strPrice and prefixed with the pound sign.
        findViewById<TextView>(R.id.textViewBalanceCatalogLeftMenu).text = "£ ${extensionFunctions.strPrice(customer.balance)}"
        findViewById<TextView>(R.id.textViewUnclearedCatalogLeftMenu).text = "£ ${extensionFunctions.strPrice(customer.unClearedFunds)}"
        findViewById<TextView>(R.id.textViewOrderTotalCatalogLeftMenu).text = "£ ${extensionFunctions.strPrice(orderTotal)}"
    }

    /**
     * Re-sorts both g_CatalogList and g_BufferCatalogList by the saved field and direction, so a
     * later reset to the buffer keeps the same order.
     */
    fun catalogListSorted(){
        // Any exception, such as a null list or a null direction hit by !!, stops the sort
        // silently and leaves the lists as they were at that point.
        try {
            if (systemSetup.sortSelection == SortSelection.SEARCHDESC.name) {
                if (systemSetup.sortByAscending == true) {
                    // Ascending sorts compare lowercased values; entries with a null field sort
                    // first.
                    globalVariables.g_CatalogList = ArrayList(globalVariables.g_CatalogList!!.sortedBy { it?.searchDescription?.lowercase() })
                    globalVariables.g_BufferCatalogList = ArrayList(globalVariables.g_BufferCatalogList!!.sortedBy { it?.searchDescription?.lowercase() })
                } else if (systemSetup.sortByAscending == false) {
                    globalVariables.g_CatalogList = ArrayList(globalVariables.g_CatalogList!!.sortedByDescending { it?.searchDescription })
                    globalVariables.g_BufferCatalogList = ArrayList(globalVariables.g_BufferCatalogList!!.sortedByDescending { it?.searchDescription })
                }
            } else if (systemSetup.sortSelection == SortSelection.DESCRIPTION.name) {
                if (systemSetup.sortByAscending == true) {
                    globalVariables.g_CatalogList = ArrayList(globalVariables.g_CatalogList!!.sortedBy { it?.description?.lowercase() })
                    globalVariables.g_BufferCatalogList = ArrayList(globalVariables.g_BufferCatalogList!!.sortedBy { it?.description?.lowercase() })
                } else if (systemSetup.sortByAscending == false) {
                    globalVariables.g_CatalogList = ArrayList(globalVariables.g_CatalogList!!.sortedByDescending { it?.description })
                    globalVariables.g_BufferCatalogList = ArrayList(globalVariables.g_BufferCatalogList!!.sortedByDescending { it?.description })
                }
            } else if (systemSetup.sortSelection == SortSelection.ITEMNO.name) {
                if (systemSetup.sortByAscending == true) {
                    globalVariables.g_CatalogList = ArrayList(globalVariables.g_CatalogList!!.sortedBy { it?.itemNo?.lowercase() })
                    globalVariables.g_BufferCatalogList = ArrayList(globalVariables.g_BufferCatalogList!!.sortedBy { it?.itemNo?.lowercase() })
                } else if (systemSetup.sortByAscending == false) {
                    globalVariables.g_CatalogList = ArrayList(globalVariables.g_CatalogList!!.sortedByDescending { it?.itemNo })
                    globalVariables.g_BufferCatalogList = ArrayList(globalVariables.g_BufferCatalogList!!.sortedByDescending { it?.itemNo })
                }
            } else if (systemSetup.sortSelection == SortSelection.LASTSALES.name){
                // Last-sales ordering is delegated to globalFunctions with the customer number;
                // nothing else is changed in this branch.
                globalFunctions.updateCustomerLastPricesOrderList(customerNo,systemSetup.sortByAscending!!)
            } else if (systemSetup.sortSelection == SortSelection.ORDERLINES.name){
                // Order-line ordering is delegated to globalFunctions with the order number.
                globalFunctions.orderLineSortingOrderList(docNo,systemSetup.sortByAscending!!)
            }
        }catch (enf: Exception) {
        }
    }

    /**
     * Sorts g_TransferList with the same field and direction rules as the catalog.
     */
    fun transferListSorted(){
        try {
            if (systemSetup.sortSelection == SortSelection.SEARCHDESC.name) {
                if (systemSetup.sortByAscending == true) {
                    globalVariables.g_TransferList = ArrayList(globalVariables.g_TransferList!!.sortedBy { it?.searchDescription?.lowercase() })
                } else if (systemSetup.sortByAscending == false) {
                    globalVariables.g_TransferList = ArrayList(globalVariables.g_TransferList!!.sortedByDescending { it?.searchDescription })
                }
            } else if (systemSetup.sortSelection == SortSelection.DESCRIPTION.name) {
                if (systemSetup.sortByAscending == true) {
                    globalVariables.g_TransferList = ArrayList(globalVariables.g_TransferList!!.sortedBy { it?.description?.lowercase() })
                } else if (systemSetup.sortByAscending == false) {
                    globalVariables.g_TransferList = ArrayList(globalVariables.g_TransferList!!.sortedByDescending { it?.description })
                }
            } else if (systemSetup.sortSelection == SortSelection.ITEMNO.name) {
                if (systemSetup.sortByAscending == true) {
                    globalVariables.g_TransferList = ArrayList(globalVariables.g_TransferList!!.sortedBy { it?.itemNo?.lowercase() })
                } else if (systemSetup.sortByAscending == false) {
                    globalVariables.g_TransferList = ArrayList(globalVariables.g_TransferList!!.sortedByDescending { it?.itemNo })
                }
            } else {
                // Last-sales, order-lines and any other selection fall back to item-number order
                // for the transfer list.
                if (systemSetup.sortByAscending == true) {
                    globalVariables.g_TransferList = ArrayList(globalVariables.g_TransferList!!.sortedBy { it?.itemNo?.lowercase() })
                } else if (systemSetup.sortByAscending == false) {
                    globalVariables.g_TransferList = ArrayList(globalVariables.g_TransferList!!.sortedByDescending { it?.itemNo })
                }
            }
        }catch (enf: Exception) {
        }
    }

    /**
     * Keeps only catalog lines in the checked sub-categories, or in the checked categories when no
     * sub-category is checked, then continues with the country filter.
     */
    private fun catalogListCategoryFilter(){
        var count = 0
        // Decides how sub-categories match a line: by productGroup when this returns true,
        // otherwise by itemCategory.
        val categoryExist = globalVariables.itemDatabaseController.availableProductCode(dbHelper.database)
        val catalogList: ArrayList<CatalogLineModel.CatalogLine> = ArrayList()
        val orderSubCategoryList: ArrayList<CategoryModel.Category?>

        // The list to match against is chosen once here; the branch below only picks the matching
        // field.
        if (globalVariables.g_SalesOrderCatalogActivity!!.orderSubCategoryList!!.any { it!!.checked }){
            orderSubCategoryList = ArrayList(globalVariables.g_SalesOrderCatalogActivity!!.orderSubCategoryList!!.filter { it!!.checked })
        }else{
            orderSubCategoryList = ArrayList(globalVariables.g_SalesOrderCatalogActivity!!.orderCategoryList!!.filter { it!!.checked })
        }

        // Selected sub-categories take precedence over selected categories
        if (globalVariables.g_SalesOrderCatalogActivity!!.orderSubCategoryList!!.any { it!!.checked }){

            // Each selected entry appends its matching lines, so the result is grouped in the
            // order of the selection; for example, checked groups A then B give all A lines
            // followed by all B lines.
            if (categoryExist){
                for (item in orderSubCategoryList) {
                    count += 1
                    catalogList.addAll(globalVariables.g_CatalogList!!.filter { it!!.productGroup == item!!.categoryValueCode })
                    // g_CatalogList is replaced only after the last entry, so every filter pass
                    // reads the unfiltered list; with nothing checked the loop never runs and the
                    // list stays as it was.
                    if (count == orderSubCategoryList.size){
                        globalVariables.g_CatalogList = catalogList
                    }
                }
            }else{
                for (item in orderSubCategoryList) {
                    count += 1
                    catalogList.addAll(globalVariables.g_CatalogList!!.filter { it!!.itemCategory == item!!.categoryValueCode })
                    if (count == orderSubCategoryList.size){
                        globalVariables.g_CatalogList = catalogList
                    }
                }
            }

        }else{
            // Category matching always uses itemCategory, whatever availableProductCode returned.
            for (item in orderSubCategoryList) {
                count += 1
                catalogList.addAll(globalVariables.g_CatalogList!!.filter { it!!.itemCategory == item!!.categoryValueCode })
                if (count == orderSubCategoryList.size){
                    globalVariables.g_CatalogList = catalogList
                }
            }
        }
        // Country filtering runs on the result of the category filter.
        catalogListCountryFilter()
    }

    /**
     * Keeps only lines whose countryName equals a checked country's code, grouped by country in
     * selection order, then applies the new-items-only checkbox.
     */
    private fun catalogListCountryFilter(){
        var count = 0
        val catalogList: ArrayList<CatalogLineModel.CatalogLine> = ArrayList()
        val orderCountryList = ArrayList(globalVariables.g_SalesOrderCatalogActivity!!.orderCountryList!!.filter { it!!.checked })

        for (item in orderCountryList) {
            count += 1
            // Like the category filter, g_CatalogList is replaced only after the last country;
            // with no country checked it stays unchanged.
            catalogList.addAll(globalVariables.g_CatalogList!!.filter { it!!.countryName == item!!.categoryValueCode })
            if (count == orderCountryList.size){
                globalVariables.g_CatalogList = catalogList
            }
        }

        // Reads the checkbox itself rather than the shared flag; both are kept in step by the
        // checkbox listener.
        selectOnlyNewItem(findViewById<CheckBox>(R.id.checkBoxNewItemsOnlyCatalogLeftMenu).isChecked)
    }

    /**
     * Builds the category picker as a single-column list over the catalog activity's own category
     * list, the same list the summary and filter methods read.
     */
    fun fillCategoryList() {
        try {
            recyclerManagerCategoryList = GridLayoutManager(this, 1)
            // A missing catalog activity or list makes this throw; the catch below only prints it,
            // leaving the lateinit adapter unset.
            categoryListAdapter = CategoryListAdapter(globalVariables.g_SalesOrderCatalogActivity!!.orderCategoryList!!)
            recyclerViewCategoryList = findViewById<RecyclerView>(R.id.recyclerViewCategoryList).apply {
                // Fixed size tells RecyclerView that adapter changes do not resize the view, so it
                // skips re-measuring.
                setHasFixedSize(true)
                layoutManager = recyclerManagerCategoryList
                adapter = categoryListAdapter
            }
            // Slides the list in from the right each time the menu is built.
            val animation: Animation =AnimationUtils.loadAnimation(this,R.anim.slide_in_right)
            recyclerViewCategoryList.startAnimation(animation)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Builds the sub-category picker over the catalog activity's sub-category list; the adapter
     * field is later used to narrow the list and to clear stale selections.
     */
    fun fillSubCategoryList() {
        try {
            recyclerManagerSubCategoryList = GridLayoutManager(this, 1)
            // If this fails, later uses of subCategoryListAdapter throw because the lateinit field
            // was never set.
            subCategoryListAdapter = SubCategoryListAdapter(globalVariables.g_SalesOrderCatalogActivity!!.orderSubCategoryList!!)
            recyclerViewSubCategoryList = findViewById<RecyclerView>(R.id.recyclerViewSubCategoryList).apply {
                setHasFixedSize(true)
                layoutManager = recyclerManagerSubCategoryList
                adapter = subCategoryListAdapter
            }
            val animation: Animation =AnimationUtils.loadAnimation(this,R.anim.slide_in_right)
            recyclerViewSubCategoryList.startAnimation(animation)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Builds the country picker over the catalog activity's country list, laid out and animated
     * like the other two pickers.
     */
    fun fillCountryList() {
        try {
            recyclerManagerCountryList = GridLayoutManager(this, 1)
            countryListAdapter = CountryListAdapter(globalVariables.g_SalesOrderCatalogActivity!!.orderCountryList!!)
            recyclerViewCountryList = findViewById<RecyclerView>(R.id.recyclerViewCountryList).apply {
                setHasFixedSize(true)
                layoutManager = recyclerManagerCountryList
                adapter = countryListAdapter
            }
            val animation: Animation =AnimationUtils.loadAnimation(this,R.anim.slide_in_right)
            recyclerViewCountryList.startAnimation(animation)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
