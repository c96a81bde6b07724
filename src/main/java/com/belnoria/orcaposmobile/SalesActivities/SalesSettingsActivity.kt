/*
 * Shows and edits the sales screen settings held in one SystemSetup record, writes each change to
 * the database at once, and rebuilds the selection styling from the in-memory record. onCreate
 * loads the record, styles every option group through the *Selection helpers, and only then
 * attaches the click and switch listeners. Each listener follows the same path: mutate
 * systemSetup, call the matching systemSetupDatabaseController update, then restyle its group.
 * While open, the activity registers itself in the shared globalVariables. finish() re-sorts the
 * shared catalog and transfer lists by the chosen key and direction before clearing that
 * registration.
 */
package com.belnoria.orcaposmobile.SalesActivities

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.Menu
import android.view.MenuItem
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.Globals.BarcodeReader
import com.belnoria.orcaposmobile.Globals.DeviceType
import com.belnoria.orcaposmobile.Globals.GlobalFunctions
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.Globals.SortSelection
import com.belnoria.orcaposmobile.Globals.UsageType
import com.belnoria.orcaposmobile.Models.CatalogLineModel
import com.belnoria.orcaposmobile.Models.SystemSetupModel
import com.belnoria.orcaposmobile.Models.TransferViewModel
import com.belnoria.orcaposmobile.R
import com.belnoria.orcaposmobile.SalesActivities.Fragments.LastSalesDateSelectFragment
import com.belnoria.orcaposmobile.SalesActivities.Fragments.SettingsChangePasswordFragment
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * Every helper below reads the single systemSetup instance, so a setting's state on screen is only
 * as current as that object; updateLastSalesHowManyMonthsAgo replaces it with a fresh database
 * read.
 */
class SalesSettingsActivity : AppCompatActivity() {

    /**
     * Shared connection object; every read and write here goes through its database property, and
     * the export reads its currentUser.
     */
    var dbHelper = DBHelper.DatabaseConn
    val globalFunctions = GlobalFunctions()
    /**
     * Shared singleton holding the database controllers, the catalog and transfer lists re-sorted
     * on finish, and the back-reference to this activity.
     */
    val globalVariables = GlobalVariables.Variables
    /**
     * Assigned in onCreate before any helper runs; a helper reached earlier would throw inside its
     * try block and only print the stack trace.
     */
    lateinit var systemSetup: SystemSetupModel.SystemSetup
    /**
     * Copied once from the stored setup when the screen opens and not refreshed when the user
     * picks another sort.
     */
    var sortSelection: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sales_settings)

        val tvActivityTitle = findViewById(R.id.textViewSalesSettingsLabel) as TextView
        tvActivityTitle.textSize = 20.0f
        val toolbarSalesBuilding = findViewById(R.id.toolbarSalesSettings) as Toolbar
        setSupportActionBar(toolbarSalesBuilding)
        // The layout's own title TextView replaces the action bar title, while the up arrow stays
        // enabled and is handled as android.R.id.home in onOptionsItemSelected.
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        systemSetup = globalVariables.systemSetupDatabaseController.getSystemSetup(dbHelper.database)
        // Read only to fill the device id label further down.
        val salesOrderData = globalVariables.noSeriesDatabaseController.getSalesOrderData(dbHelper.database)
        // Requires a stored sort selection: a null value makes the !! throw and onCreate fails.
        sortSelection = systemSetup.sortSelection!!
        val resources = resources
        val configuration = resources.configuration

        // Applies the slide animation to the opening of this screen; finish() applies the same
        // pair on the way out.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)

        // All groups are styled before any listener exists, so setting switch states here cannot
        // fire the listeners or write back to the database.
        sortSelectionControl()
        usageSelection()
        barcodeReaderSelection()
        // Same tablet test as the grid listeners below: on narrower screens neither the 8/9
        // styling nor their click handlers are set up.
        if (configuration.smallestScreenWidthDp >= 600) {
            pageCountSelection()
        }
        deviceTypeSelection()
        booleanPropertySelection()

        val switchSortByAscending = findViewById(R.id.switchSalesSettingsSortOptions) as Switch
        // The new direction is saved right away, and sortSelectionControl then sets isChecked to
        // the value it already has. CompoundButton only notifies on a real change, so this does
        // not loop back into the listener.
        switchSortByAscending.setOnCheckedChangeListener { compoundButton, b ->

            systemSetup.sortByAscending = b
            globalVariables.systemSetupDatabaseController.updateSystemSetupSortOptions(systemSetup, dbHelper.database)
            sortSelectionControl()

        }

        val textViewSearchDescSort = findViewById(R.id.textViewSalesSettingsSearchDescSort) as TextView
        // All five sort options share one pattern: store the enum name as a string, persist the
        // sort options, restyle. Only the chosen key is written here; the direction is kept as it
        // is.
        textViewSearchDescSort.setOnClickListener {
            systemSetup.sortSelection = SortSelection.SEARCHDESC.name;
            globalVariables.systemSetupDatabaseController.updateSystemSetupSortOptions(systemSetup, dbHelper.database)
            sortSelectionControl()
        }
        val textViewItemNoSort = findViewById(R.id.textViewSalesSettingsItemNoSort) as TextView
        textViewItemNoSort.setOnClickListener {
            systemSetup.sortSelection = SortSelection.ITEMNO.name;
            globalVariables.systemSetupDatabaseController.updateSystemSetupSortOptions(systemSetup, dbHelper.database)
            sortSelectionControl()
        }

        val textViewOrderLinesSort = findViewById(R.id.textViewSalesSettingsOrderLinesSort) as TextView
        textViewOrderLinesSort.setOnClickListener {
            systemSetup.sortSelection = SortSelection.ORDERLINES.name;
            globalVariables.systemSetupDatabaseController.updateSystemSetupSortOptions(systemSetup, dbHelper.database)
            sortSelectionControl()
        }
        val textViewLastSales = findViewById(R.id.textViewSalesSettingsLastSalesSort) as TextView
        textViewLastSales.setOnClickListener {
            systemSetup.sortSelection = SortSelection.LASTSALES.name;
            globalVariables.systemSetupDatabaseController.updateSystemSetupSortOptions(systemSetup, dbHelper.database)
            sortSelectionControl()

        }
        val textViewDescriptionSort = findViewById(R.id.textViewSalesSettingsDescriptionSort) as TextView
        textViewDescriptionSort.setOnClickListener {
            systemSetup.sortSelection = SortSelection.DESCRIPTION.name;
            globalVariables.systemSetupDatabaseController.updateSystemSetupSortOptions(systemSetup, dbHelper.database)
            sortSelectionControl()
        }

        val horizontal = findViewById(R.id.textViewSalesSettingsHorizontal) as TextView
        // Horizontal and vertical are exclusive, because only the one string field
        // catalogUsageType is stored.
        horizontal.setOnClickListener {
            systemSetup.catalogUsageType = UsageType.HORIZONTAL.name;
            globalVariables.systemSetupDatabaseController.updateSystemSetupCatalogUsageType(systemSetup, dbHelper.database)
            usageSelection()

        }

        val vertical = findViewById(R.id.textViewSalesSettingsVertical) as TextView
        vertical.setOnClickListener {
            systemSetup.catalogUsageType = UsageType.VERTICAL.name;
            globalVariables.systemSetupDatabaseController.updateSystemSetupCatalogUsageType(systemSetup, dbHelper.database)
            usageSelection()

        }

        val barcodeDevice = findViewById(R.id.textViewSalesSettingsBarcodeDevice) as TextView
        // The barcode source is stored as the enum name, and barcodeReaderSelection matches on
        // that same name.
        barcodeDevice.setOnClickListener {
            systemSetup.barcodeReader = BarcodeReader.DEVICEBARCODE.name;
            globalVariables.systemSetupDatabaseController.updateSystemSetupBarcodeReader(systemSetup, dbHelper.database)
            barcodeReaderSelection()

        }

        val barcodeCamera = findViewById(R.id.textViewSalesSettingsBarcodeCamera) as TextView
        barcodeCamera.setOnClickListener {
            systemSetup.barcodeReader = BarcodeReader.CAMERA.name;
            globalVariables.systemSetupDatabaseController.updateSystemSetupBarcodeReader(systemSetup, dbHelper.database)
            barcodeReaderSelection()

        }
        // Grid size options exist only on tablet-sized screens
        if (configuration.smallestScreenWidthDp >= 600) {
            val pageCount9 = findViewById(R.id.textViewSalesSettingsCatalogGrid9Item) as TextView
            // The grid update takes the size as a number rather than the setup object, so the
            // in-memory field and the stored value are set separately to the same literal.
            pageCount9.setOnClickListener {
                systemSetup.catalogGridSize = 9
                globalVariables.systemSetupDatabaseController.updateSystemSetupCatalogGridSize(9, dbHelper.database)
                pageCountSelection()
            }

            val pageCount8 = findViewById(R.id.textViewSalesSettingsCatalogGrid8Item) as TextView
            pageCount8.setOnClickListener {
                systemSetup.catalogGridSize = 8
                globalVariables.systemSetupDatabaseController.updateSystemSetupCatalogGridSize(8, dbHelper.database)
                pageCountSelection()
            }
        }

        val deviceMobile = findViewById(R.id.textViewSalesSettingsDeviceMobile) as TextView
        // Mobile and tablet are stored in deviceType independently of the screen-width test used
        // for the grid options.
        deviceMobile.setOnClickListener {
            systemSetup.deviceType = DeviceType.MOBILE.name
            globalVariables.systemSetupDatabaseController.updateSystemSetupDeviceType(systemSetup, dbHelper.database)
            deviceTypeSelection()

        }

        val deviceTablet = findViewById(R.id.textViewSalesSettingsDeviceTablet) as TextView
        deviceTablet.setOnClickListener {
            systemSetup.deviceType = DeviceType.TABLET.name
            globalVariables.systemSetupDatabaseController.updateSystemSetupDeviceType(systemSetup, dbHelper.database)
            deviceTypeSelection()

        }

        val switchHotSales = findViewById(R.id.switchSalesSettingsHotSales) as Switch
        // All six boolean switches follow this form: store the flag, persist it through its own
        // update method, then call booleanPropertySelection. That call reassigns every switch, but
        // unchanged values do not re-notify.
        switchHotSales.setOnCheckedChangeListener { compoundButton, b ->

            systemSetup.hotSales = b
            globalVariables.systemSetupDatabaseController.updateSystemSetupHotSales(systemSetup, dbHelper.database)
            booleanPropertySelection()

        }

        val switchLastSalesOnCreditCatalog = findViewById(R.id.switchSalesSettingsLastSalesOnCatalog) as Switch
        switchLastSalesOnCreditCatalog.setOnCheckedChangeListener { compoundButton, b ->

            systemSetup.lastSalesOnCreditCatalog = b
            globalVariables.systemSetupDatabaseController.updateSystemSetupLastSalesOnCreditCatalog(systemSetup, dbHelper.database)
            booleanPropertySelection()

        }

        val switchSearchDesc2onCatalog = findViewById(R.id.switchSalesSettingsSearchDescOnCatalog) as Switch
        switchSearchDesc2onCatalog.setOnCheckedChangeListener { compoundButton, b ->

            systemSetup.searchDesc2onCatalog = b
            globalVariables.systemSetupDatabaseController.updateSystemSetupSearchDesc2onCatalog(systemSetup, dbHelper.database)
            booleanPropertySelection()

        }

        val switchTotalAmountOnReturnReceipt = findViewById(R.id.switchSalesSettingsTotalAmountOnReceipt) as Switch
        switchTotalAmountOnReturnReceipt.setOnCheckedChangeListener { compoundButton, b ->

            systemSetup.totalAmountOnReturnReceipt = b
            globalVariables.systemSetupDatabaseController.updateSystemSetupTotalAmountOnReturnReceipt(systemSetup, dbHelper.database)
            booleanPropertySelection()

        }

        val switchLinePriceOnOrderReceipt = findViewById(R.id.switchSalesSettingsLinePriceOnOrderReceipt) as Switch
        switchLinePriceOnOrderReceipt.setOnCheckedChangeListener { compoundButton, b ->

            systemSetup.linePriceOnOrderReceipt = b
            globalVariables.systemSetupDatabaseController.updateSystemSetupLinePriceOnOrderReceipt(systemSetup, dbHelper.database)
            booleanPropertySelection()

        }

        val switchReceiptSingleLineDesign = findViewById(R.id.switchSalesSettingsLineOneLineReceipt) as Switch
        switchReceiptSingleLineDesign.setOnCheckedChangeListener { compoundButton, b ->

            systemSetup.receiptSingleLineDesign = b
            globalVariables.systemSetupDatabaseController.updateReceiptSingleLineDesign(systemSetup, dbHelper.database)
            booleanPropertySelection()

        }

        val constraintLayoutLastSales = findViewById(R.id.constraintLayoutLastSales) as ConstraintLayout
        // The date selection fragment gets an empty argument bundle, so it receives no current
        // value from here.
        constraintLayoutLastSales.setOnClickListener({

            val lastSalesDateSelectFragment = LastSalesDateSelectFragment()
            val bundle = Bundle()
            lastSalesDateSelectFragment.arguments = bundle
            lastSalesDateSelectFragment.show(supportFragmentManager, "LastSalesDateSelectFragment")

        })

        // Fills the last-sales label from a fresh database read, which also replaces the
        // systemSetup loaded above.
        updateLastSalesHowManyMonthsAgo()

        val tvDeviceID = findViewById(R.id.textViewSalesSettingsDeviceId) as TextView
        // The label shows the no-series code from the sales order data; the export mail body uses
        // systemSetup.deviceId instead.
        tvDeviceID.text = salesOrderData.noSeriesCode

        val tvAppVersion = findViewById(R.id.textViewSalesSettingsAppVersion) as TextView
        tvAppVersion.text = systemSetup.appVersion

        // Registered last, after all views and listeners exist; finish() clears it to null.
        globalVariables.g_SalesSettingsActivity = this

    }

    /**
     * Highlights the stored sort key, which gets primary-colored text over a filled background.
     * The other four get the border drawable with the fill color as text. The direction switch is
     * synced last.
     */
    @SuppressLint("ResourceAsColor")
    fun sortSelectionControl() {
        try {

            // There is no else branch, so a stored value matching none of the five names leaves
            // the option views as they were.
            when (systemSetup.sortSelection) {
                SortSelection.SEARCHDESC.name -> {
                    val textViewSearchDescSort = findViewById(R.id.textViewSalesSettingsSearchDescSort) as TextView
                    textViewSearchDescSort.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
                    textViewSearchDescSort.setBackgroundColor(Color.parseColor("#6AC3CB"))

                    val textViewDescriptionSort = findViewById(R.id.textViewSalesSettingsDescriptionSort) as TextView
                    textViewDescriptionSort.setBackgroundResource(R.drawable.settings_select_layout_border);
                    textViewDescriptionSort.setTextColor(Color.parseColor("#6AC3CB"))

                    val textViewItemNoSort = findViewById(R.id.textViewSalesSettingsItemNoSort) as TextView
                    textViewItemNoSort.setBackgroundResource(R.drawable.settings_select_layout_border);
                    textViewItemNoSort.setTextColor(Color.parseColor("#6AC3CB"))

                    val textViewLastSalesSort = findViewById(R.id.textViewSalesSettingsLastSalesSort) as TextView
                    textViewLastSalesSort.setBackgroundResource(R.drawable.settings_select_layout_border);
                    textViewLastSalesSort.setTextColor(Color.parseColor("#6AC3CB"))

                    val textViewOrderLinesSort = findViewById(R.id.textViewSalesSettingsOrderLinesSort) as TextView
                    textViewOrderLinesSort.setBackgroundResource(R.drawable.settings_select_layout_border);
                    textViewOrderLinesSort.setTextColor(Color.parseColor("#6AC3CB"))

                }

                SortSelection.DESCRIPTION.name -> {
                    val textViewDescriptionSort = findViewById(R.id.textViewSalesSettingsDescriptionSort) as TextView
                    textViewDescriptionSort.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
                    textViewDescriptionSort.setBackgroundColor(Color.parseColor("#6AC3CB"))

                    val textViewSearchDescSort = findViewById(R.id.textViewSalesSettingsSearchDescSort) as TextView
                    textViewSearchDescSort.setBackgroundResource(R.drawable.settings_select_layout_border);
                    textViewSearchDescSort.setTextColor(Color.parseColor("#6AC3CB"))

                    val textViewItemNoSort = findViewById(R.id.textViewSalesSettingsItemNoSort) as TextView
                    textViewItemNoSort.setBackgroundResource(R.drawable.settings_select_layout_border);
                    textViewItemNoSort.setTextColor(Color.parseColor("#6AC3CB"))

                    val textViewLastSalesSort = findViewById(R.id.textViewSalesSettingsLastSalesSort) as TextView
                    textViewLastSalesSort.setBackgroundResource(R.drawable.settings_select_layout_border);
                    textViewLastSalesSort.setTextColor(Color.parseColor("#6AC3CB"))

                    val textViewOrderLinesSort = findViewById(R.id.textViewSalesSettingsOrderLinesSort) as TextView
                    textViewOrderLinesSort.setBackgroundResource(R.drawable.settings_select_layout_border);
                    textViewOrderLinesSort.setTextColor(Color.parseColor("#6AC3CB"))
                }

                SortSelection.ITEMNO.name -> {
                    val textViewItemNoSort = findViewById(R.id.textViewSalesSettingsItemNoSort) as TextView
                    textViewItemNoSort.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
                    textViewItemNoSort.setBackgroundColor(Color.parseColor("#6AC3CB"))

                    val textViewSearchDescSort = findViewById(R.id.textViewSalesSettingsSearchDescSort) as TextView
                    textViewSearchDescSort.setBackgroundResource(R.drawable.settings_select_layout_border);
                    textViewSearchDescSort.setTextColor(Color.parseColor("#6AC3CB"))

                    val textViewDescriptionSort = findViewById(R.id.textViewSalesSettingsDescriptionSort) as TextView
                    textViewDescriptionSort.setBackgroundResource(R.drawable.settings_select_layout_border);
                    textViewDescriptionSort.setTextColor(Color.parseColor("#6AC3CB"))

                    val textViewLastSalesSort = findViewById(R.id.textViewSalesSettingsLastSalesSort) as TextView
                    textViewLastSalesSort.setBackgroundResource(R.drawable.settings_select_layout_border);
                    textViewLastSalesSort.setTextColor(Color.parseColor("#6AC3CB"))

                    val textViewOrderLinesSort = findViewById(R.id.textViewSalesSettingsOrderLinesSort) as TextView
                    textViewOrderLinesSort.setBackgroundResource(R.drawable.settings_select_layout_border);
                    textViewOrderLinesSort.setTextColor(Color.parseColor("#6AC3CB"))
                }

                SortSelection.LASTSALES.name -> {
                    val textViewLastSalesSort = findViewById(R.id.textViewSalesSettingsLastSalesSort) as TextView
                    textViewLastSalesSort.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
                    textViewLastSalesSort.setBackgroundColor(Color.parseColor("#6AC3CB"))

                    val textViewSearchDescSort = findViewById(R.id.textViewSalesSettingsSearchDescSort) as TextView
                    textViewSearchDescSort.setBackgroundResource(R.drawable.settings_select_layout_border);
                    textViewSearchDescSort.setTextColor(Color.parseColor("#6AC3CB"))

                    val textViewDescriptionSort = findViewById(R.id.textViewSalesSettingsDescriptionSort) as TextView
                    textViewDescriptionSort.setBackgroundResource(R.drawable.settings_select_layout_border);
                    textViewDescriptionSort.setTextColor(Color.parseColor("#6AC3CB"))

                    val textViewLastSalesItemNo = findViewById(R.id.textViewSalesSettingsItemNoSort) as TextView
                    textViewLastSalesItemNo.setBackgroundResource(R.drawable.settings_select_layout_border);
                    textViewLastSalesItemNo.setTextColor(Color.parseColor("#6AC3CB"))

                    val textViewOrderLinesSort = findViewById(R.id.textViewSalesSettingsOrderLinesSort) as TextView
                    textViewOrderLinesSort.setBackgroundResource(R.drawable.settings_select_layout_border);
                    textViewOrderLinesSort.setTextColor(Color.parseColor("#6AC3CB"))
                }

                SortSelection.ORDERLINES.name -> {
                    val textViewOrderLinesSort = findViewById(R.id.textViewSalesSettingsOrderLinesSort) as TextView
                    textViewOrderLinesSort.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
                    textViewOrderLinesSort.setBackgroundColor(Color.parseColor("#6AC3CB"))

                    val textViewSearchDescSort = findViewById(R.id.textViewSalesSettingsSearchDescSort) as TextView
                    textViewSearchDescSort.setBackgroundResource(R.drawable.settings_select_layout_border);
                    textViewSearchDescSort.setTextColor(Color.parseColor("#6AC3CB"))

                    val textViewDescriptionSort = findViewById(R.id.textViewSalesSettingsDescriptionSort) as TextView
                    textViewDescriptionSort.setBackgroundResource(R.drawable.settings_select_layout_border);
                    textViewDescriptionSort.setTextColor(Color.parseColor("#6AC3CB"))

                    val textViewLastSalesItemNo = findViewById(R.id.textViewSalesSettingsItemNoSort) as TextView
                    textViewLastSalesItemNo.setBackgroundResource(R.drawable.settings_select_layout_border);
                    textViewLastSalesItemNo.setTextColor(Color.parseColor("#6AC3CB"))

                    val textViewLastSalesSort = findViewById(R.id.textViewSalesSettingsLastSalesSort) as TextView
                    textViewLastSalesSort.setBackgroundResource(R.drawable.settings_select_layout_border);
                    textViewLastSalesSort.setTextColor(Color.parseColor("#6AC3CB"))
                }
            }

            // A null sortByAscending throws at the !! and is caught below, which skips the switch
            // update. With true the switch reads "A>Z" and is checked; with false it reads "Z>A".
            when (systemSetup.sortByAscending!!) {
                true -> {
                    val switchSortByAscending = findViewById(R.id.switchSalesSettingsSortOptions) as Switch
                    switchSortByAscending.isChecked = true;
                    switchSortByAscending.text = "A>Z"
                }
                false -> {
                    val switchSortByAscending = findViewById(R.id.switchSalesSettingsSortOptions) as Switch
                    switchSortByAscending.isChecked = false;
                    switchSortByAscending.text = "Z>A"
                }
            }

        } catch (e: Exception) {
            e.printStackTrace();
        }

    }

    /**
     * Same two-state highlight as the sort group, keyed on catalogUsageType; an unmatched value
     * leaves both views unchanged.
     */
    @SuppressLint("ResourceAsColor")
    fun usageSelection() {
        try {

            when (systemSetup.catalogUsageType) {
                UsageType.HORIZONTAL.name -> {
                    val horizontal = findViewById(R.id.textViewSalesSettingsHorizontal) as TextView
                    horizontal.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
                    horizontal.setBackgroundColor(Color.parseColor("#6AC3CB"))

                    val vertical = findViewById(R.id.textViewSalesSettingsVertical) as TextView
                    vertical.setBackgroundResource(R.drawable.settings_select_layout_border);
                    vertical.setTextColor(Color.parseColor("#6AC3CB"))
                }
                UsageType.VERTICAL.name -> {
                    val vertical = findViewById(R.id.textViewSalesSettingsVertical) as TextView
                    vertical.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
                    vertical.setBackgroundColor(Color.parseColor("#6AC3CB"))

                    val horizontal = findViewById(R.id.textViewSalesSettingsHorizontal) as TextView
                    horizontal.setBackgroundResource(R.drawable.settings_select_layout_border);
                    horizontal.setTextColor(Color.parseColor("#6AC3CB"))
                }
            }

        } catch (e: Exception) {
            e.printStackTrace();
        }

    }

    /**
     * Highlights camera or device scanner by the stored barcodeReader name; any other value
     * changes neither view.
     */
    @SuppressLint("ResourceAsColor")
    fun barcodeReaderSelection() {
        try {

            when (systemSetup.barcodeReader) {
                BarcodeReader.CAMERA.name -> {
                    val camera = findViewById(R.id.textViewSalesSettingsBarcodeCamera) as TextView
                    camera.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
                    camera.setBackgroundColor(Color.parseColor("#6AC3CB"))

                    val device = findViewById(R.id.textViewSalesSettingsBarcodeDevice) as TextView
                    device.setBackgroundResource(R.drawable.settings_select_layout_border);
                    device.setTextColor(Color.parseColor("#6AC3CB"))
                }
                BarcodeReader.DEVICEBARCODE.name -> {
                    val device = findViewById(R.id.textViewSalesSettingsBarcodeDevice) as TextView
                    device.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
                    device.setBackgroundColor(Color.parseColor("#6AC3CB"))

                    val camera = findViewById(R.id.textViewSalesSettingsBarcodeCamera) as TextView
                    camera.setBackgroundResource(R.drawable.settings_select_layout_border);
                    camera.setTextColor(Color.parseColor("#6AC3CB"))
                }
            }

        } catch (e: Exception) {
            e.printStackTrace();
        }

    }

    /**
     * Matches the grid size as an Int, and only 9 and 8 have branches. Callers reach this only on
     * tablet-width screens, where both views have click handlers.
     */
    @SuppressLint("ResourceAsColor")
    fun pageCountSelection() {
        try {

            when (systemSetup.catalogGridSize) {
                9 -> {
                    val pageCount9 = findViewById(R.id.textViewSalesSettingsCatalogGrid9Item) as TextView
                    pageCount9.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
                    pageCount9.setBackgroundColor(Color.parseColor("#6AC3CB"))

                    val pageCount8 = findViewById(R.id.textViewSalesSettingsCatalogGrid8Item) as TextView
                    pageCount8.setBackgroundResource(R.drawable.settings_select_layout_border);
                    pageCount8.setTextColor(Color.parseColor("#6AC3CB"))
                }
                8 -> {
                    val pageCount8 = findViewById(R.id.textViewSalesSettingsCatalogGrid8Item) as TextView
                    pageCount8.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
                    pageCount8.setBackgroundColor(Color.parseColor("#6AC3CB"))

                    val pageCount9 = findViewById(R.id.textViewSalesSettingsCatalogGrid9Item) as TextView
                    pageCount9.setBackgroundResource(R.drawable.settings_select_layout_border);
                    pageCount9.setTextColor(Color.parseColor("#6AC3CB"))
                }
            }

        } catch (e: Exception) {
            e.printStackTrace();
        }

    }

    /**
     * Highlights mobile or tablet by deviceType; any value other than the two enum names leaves
     * both views as they are.
     */
    @SuppressLint("ResourceAsColor")
    fun deviceTypeSelection() {
        try {

            when (systemSetup.deviceType) {
                DeviceType.MOBILE.name -> {
                    val mobile = findViewById(R.id.textViewSalesSettingsDeviceMobile) as TextView
                    mobile.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
                    mobile.setBackgroundColor(Color.parseColor("#6AC3CB"))

                    val tablet = findViewById(R.id.textViewSalesSettingsDeviceTablet) as TextView
                    tablet.setBackgroundResource(R.drawable.settings_select_layout_border);
                    tablet.setTextColor(Color.parseColor("#6AC3CB"))
                }
                DeviceType.TABLET.name -> {
                    val tablet = findViewById(R.id.textViewSalesSettingsDeviceTablet) as TextView
                    tablet.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
                    tablet.setBackgroundColor(Color.parseColor("#6AC3CB"))

                    val mobile = findViewById(R.id.textViewSalesSettingsDeviceMobile) as TextView
                    mobile.setBackgroundResource(R.drawable.settings_select_layout_border);
                    mobile.setTextColor(Color.parseColor("#6AC3CB"))
                }
            }

        } catch (e: Exception) {
            e.printStackTrace();
        }

    }

    /**
     * The switches are set in a fixed order; if any flag is null its !! throws, and the switches
     * after it keep their previous state.
     */
    fun booleanPropertySelection() {
        try {

            val switchHotSales = findViewById(R.id.switchSalesSettingsHotSales) as Switch
            switchHotSales.isChecked = systemSetup.hotSales!!

            val switchLastSalesOnCreditCatalog = findViewById(R.id.switchSalesSettingsLastSalesOnCatalog) as Switch
            switchLastSalesOnCreditCatalog.isChecked = systemSetup.lastSalesOnCreditCatalog!!

            val switchSearchDesc2onCatalog = findViewById(R.id.switchSalesSettingsSearchDescOnCatalog) as Switch
            switchSearchDesc2onCatalog.isChecked = systemSetup.searchDesc2onCatalog!!

            val switchTotalAmountOnReceipt = findViewById(R.id.switchSalesSettingsTotalAmountOnReceipt) as Switch
            switchTotalAmountOnReceipt.isChecked = systemSetup.totalAmountOnReturnReceipt!!

            val switchLinePriceOnOrderReceipt = findViewById(R.id.switchSalesSettingsLinePriceOnOrderReceipt) as Switch
            switchLinePriceOnOrderReceipt.isChecked = systemSetup.linePriceOnOrderReceipt!!

            val switchReceiptSingleLineDesign = findViewById(R.id.switchSalesSettingsLineOneLineReceipt) as Switch
            switchReceiptSingleLineDesign.isChecked = systemSetup.receiptSingleLineDesign!!

        } catch (e: Exception) {
            e.printStackTrace();
        }

    }

    /**
     * Replaces g_CatalogList with a newly sorted copy. Only search description, description and
     * item number produce an order. LASTSALES, ORDERLINES or any other value leave the list
     * untouched, and a null list throws inside the try and is dropped silently.
     */
    fun catalogListSorted() {
        try {

            when (systemSetup.sortSelection) {
                SortSelection.SEARCHDESC.name -> {
                    when (systemSetup.sortByAscending!!) {
                        true -> {
                            // sortedBy is stable and puts null keys first. For keys "B", null, "A"
                            // the ascending result is null, "A", "B", and sortedByDescending gives
                            // "B", "A", null.
                            globalVariables.g_CatalogList = ArrayList(globalVariables.g_CatalogList!!.sortedBy { it?.searchDescription })
                        }
                        false -> {
                            globalVariables.g_CatalogList = ArrayList(globalVariables.g_CatalogList!!.sortedByDescending { it?.searchDescription })
                        }
                    }
                }
                SortSelection.DESCRIPTION.name -> {
                    when (systemSetup.sortByAscending!!) {
                        true -> {
                            globalVariables.g_CatalogList = ArrayList(globalVariables.g_CatalogList!!.sortedBy { it?.description })
                        }
                        false -> {
                            globalVariables.g_CatalogList = ArrayList(globalVariables.g_CatalogList!!.sortedByDescending { it?.description })
                        }
                    }
                }
                SortSelection.ITEMNO.name -> {
                    when (systemSetup.sortByAscending!!) {
                        true -> {
                            globalVariables.g_CatalogList = ArrayList(globalVariables.g_CatalogList!!.sortedBy { it?.itemNo })
                        }
                        false -> {
                            globalVariables.g_CatalogList = ArrayList(globalVariables.g_CatalogList!!.sortedByDescending { it?.itemNo })
                        }
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Re-sorts the shared transfer list. Unlike the catalog, every selection gets an order here:
     * LASTSALES, ORDERLINES and any unknown value fall to the else branch and sort by itemNo, as
     * getTransferListQuery orders them.
     */
    fun transferListSorted() {
        try {

            when (systemSetup.sortSelection) {
                SortSelection.SEARCHDESC.name -> {
                    when (systemSetup.sortByAscending!!) {
                        // The sorted result is wrapped in a new ArrayList and assigned to the
                        // global, so any code still holding the old list reference keeps the old
                        // order.
                        true -> {
                            globalVariables.g_TransferList = ArrayList(globalVariables.g_TransferList!!.sortedBy { it?.searchDescription })
                        }
                        false -> {
                            globalVariables.g_TransferList = ArrayList(globalVariables.g_TransferList!!.sortedByDescending { it?.searchDescription })
                        }
                    }
                }

                SortSelection.DESCRIPTION.name -> {
                    when (systemSetup.sortByAscending!!) {
                        true -> {
                            globalVariables.g_TransferList = ArrayList(globalVariables.g_TransferList!!.sortedBy { it?.description })
                        }

                        false -> {
                            globalVariables.g_TransferList = ArrayList(globalVariables.g_TransferList!!.sortedByDescending { it?.description })
                        }
                    }
                }

                SortSelection.ITEMNO.name -> {
                    when (systemSetup.sortByAscending!!) {

                        true -> {
                            globalVariables.g_TransferList = ArrayList(globalVariables.g_TransferList!!.sortedBy { it?.itemNo })
                        }
                        false -> {
                            globalVariables.g_TransferList = ArrayList(globalVariables.g_TransferList!!.sortedByDescending { it?.itemNo })
                        }
                    }
                }
                else -> {
                    when (systemSetup.sortByAscending!!) {

                        true -> {
                            globalVariables.g_TransferList = ArrayList(globalVariables.g_TransferList!!.sortedBy { it?.itemNo })
                        }
                        false -> {
                            globalVariables.g_TransferList = ArrayList(globalVariables.g_TransferList!!.sortedByDescending { it?.itemNo })
                        }
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * The re-sort runs after super.finish() but in the same call, so the shared lists are
     * reordered before whatever screen comes back reads them. Both sorts use the systemSetup held
     * at this moment.
     */
    override fun finish() {
        super.finish()
        catalogListSorted()
        transferListSorted()
        // Called directly after finish so the slide animation applies to this screen's exit.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
        // Once cleared, nothing can reach this activity through the shared variables after it
        // closes.
        globalVariables.g_SalesSettingsActivity = null
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // A new GlobalFunctions instance is used here rather than the field; any exception it
            // throws is printed and does not stop the destroy.
            GlobalFunctions().clearMemory(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Inflates the menu holding the delete, lock and mail entries handled in
     * onOptionsItemSelected.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        val inflater = menuInflater
        inflater.inflate(R.menu.sales_settings_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Every handled id returns true to consume the event; unknown ids go to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {

            R.id.salesSettingsMenuDeleteAllPostedDocument -> {
                // Nothing is deleted until the user confirms; "No" only dismisses the dialog.
                val alertDialog = globalFunctions.getAlertDialog("Are you sure ?", "Delete All Posted Orders and Transfers", this)
                alertDialog.setNegativeButton("No", DialogInterface.OnClickListener { dialogInterface, i -> dialogInterface.dismiss() })
                alertDialog.setPositiveButton("Yes", object : DialogInterface.OnClickListener {

                    override fun onClick(dialogInterface: DialogInterface, i: Int) {
                        try {
                            // Posted orders are deleted first. If that call throws, the transfer
                            // delete is skipped, but the dialog is still dismissed and no message
                            // is shown.
                            globalVariables.salesHeaderDatabaseController.deleteAllPostedOrders(dbHelper.database)
                            globalVariables.postedTransferListDatabaseController.deleteAllData(dbHelper.database)

                        } catch (e: Exception) {
                            e.stackTrace
                        }
                        dialogInterface.dismiss()
                    }

                })
                alertDialog.show()
                return true
            }

            // Opens the password fragment and leaves its handling to it.
            R.id.salesSettingsMenuLock -> {
                val setttingsChangePasswordFragment = SettingsChangePasswordFragment()
                setttingsChangePasswordFragment.show(supportFragmentManager, "SettingsChangePasswordFragment")
                return true
            }

            R.id.salesSettingsMenuMail -> {
                try {
                    // Any exception escaping the export, for example from the currentUser!! checks
                    // or a FileProvider failure, ends up as a toast with its message.
                    exportDatabse(this)
                } catch (e: Exception) {
                    Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
                }

                return true
            }

            android.R.id.home -> {
                // The up arrow goes through back handling, which ends in finish() when nothing
                // else consumes it, so the list re-sort also runs for this path.
                onBackPressed()
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }


    /**
     * Copies the app's SQLite file into the app-specific external files directory and offers it
     * through a share chooser, with company, user, version and device details as mail text.
     * Sharing depends only on isAllowed, which is set once that directory is writable, even if the
     * copy afterwards fails or finds no source file.
     */
    fun exportDatabse(ctx: Context) {
        val company = globalVariables.companyDatabaseController.readData(dbHelper.database)
        var isAllowed = false
        var backupDB: File? = null
        try {
            // getExternalFilesDir(null) returns null when external storage is unavailable, which
            // sends the flow to the permission branch.
            val sd = ctx.getExternalFilesDir(null)
            sd?.setWritable(true)
            val data = Environment.getDataDirectory()
            // isAllowed is set before the copy, so an exception during the copy still leads to the
            // share intent below.
            if (sd != null && sd.canWrite()) {
                isAllowed = true
                // java.io.File collapses the doubled separators, so this resolves under the data
                // directory to data/<package>/databases/OrcaPOSMobileDB.
                val currentDBPath: String = "//data//" + ctx.getPackageName().toString() + "//databases//OrcaPOSMobileDB"
                val backupDBPath: String = "OrcaPOSMobileDB"
                val currentDB = File(data, currentDBPath)
                backupDB = File(sd, backupDBPath)
                // If the database file is missing, no copy happens, but backupDB still names the
                // target path, so any earlier copy there is what gets shared.
                if (currentDB.exists()) {
                    val src = FileInputStream(currentDB).channel
                    val dst = FileOutputStream(backupDB).channel
                    // transferFrom copies src.size() bytes starting at position 0 of the
                    // destination, overwriting the content that FileOutputStream already
                    // truncated.
                    dst.transferFrom(src, 0, src.size())
                    src.close()
                    dst.close()
                }
            } else {
                // Reached only when the directory is null or not writable. The request is sent if
                // the permission is missing, and this call still returns with isAllowed false.
                if (ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1001)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // With isAllowed false the user only sees the toast and must trigger the export again
        // after granting access.
        if (isAllowed) {

            val osversion = Build.VERSION.RELEASE
            val intent = Intent(Intent.ACTION_SEND)
            // A wildcard MIME type lets any app that accepts ACTION_SEND with an attachment appear
            // in the chooser.
            intent.setType("*/*")
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@vendor.example"))
            // currentUser is required here: if it is null the !! throws out of this method, and
            // the menu handler catches it and shows it as a toast.
            intent.putExtra(Intent.EXTRA_SUBJECT, company.companyName + "-" + dbHelper.currentUser!!.code + " Local db ")
            val body =
                    "Company: " + company.companyName + " \n" +
                            "User Name :" + dbHelper.currentUser!!.name + " \n" +
                            "User Code :" + dbHelper.currentUser!!.code + " \n" +
                            "App Version : " + systemSetup.appVersion + '\n' +
                            "Device Android Version : " + osversion + '\n' +
                            "Device Id : " + systemSetup.deviceId
            intent.putExtra(Intent.EXTRA_TEXT, body)
            var dbuirUri: Uri? = null
            if (backupDB != null) {
                // The authority is the package name plus ".provider"; getUriForFile throws
                // IllegalArgumentException if no FileProvider with that authority covers the file.
                dbuirUri = FileProvider.getUriForFile(ctx, ctx.applicationContext.packageName.toString() + ".provider", backupDB)
            }
            // When backupDB was never set, a null stream extra is attached and the mail goes out
            // without a file.
            intent.putExtra(Intent.EXTRA_STREAM, dbuirUri)
            try {
                // If no app can take the chooser intent, the ActivityNotFoundException is
                // swallowed and the user gets no feedback.
                ctx.startActivity(Intent.createChooser(intent, "Export database"))
            } catch (ex: ActivityNotFoundException) {
            }
        } else {
            // Toast shown after the permission request from the copy branch, so the user knows to
            // retry.
            Toast.makeText(this, "Please allow file access and try again!", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Public so it can be called again while the screen is open, for example through
     * globalVariables.g_SalesSettingsActivity. It always reloads the setup from the database
     * before writing the label.
     */
    @SuppressLint("SetTextI18n")
    fun updateLastSalesHowManyMonthsAgo() {
        try {
            // Replacing systemSetup here means later listener edits and the finish() re-sort work
            // on this fresh copy, not on the object loaded in onCreate.
            systemSetup = globalVariables.systemSetupDatabaseController.getSystemSetup(dbHelper.database)
            val textViewLastSales = findViewById(R.id.textViewLastSales) as TextView
            textViewLastSales.text = systemSetup.lastSalesHowManyMonthsAgo.toString()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
