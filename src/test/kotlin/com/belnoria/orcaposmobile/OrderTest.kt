/*
 * Drives the order screens under Robolectric by hand. A click records an intent, and the test
 * builds the next activity from shadowOf(...).nextStartedActivity, so catalog, lines screen,
 * product card and left menu are chained one step at a time. Lines are seeded through the app's
 * SalesLine controller. Assertions then read headers, lines and the Order series counter back from
 * the shared DBHelper.database. The global GlobalVariables.Variables object carries state between
 * screens: the buffered catalog list and the catalog adapter's current card line. Tests read that
 * state to see which item and unit a card or scanner picked. The main looper is drained with
 * layout() after a screen opens, so RecyclerView holders exist before row() taps them, and dialogs
 * are looked up by fragment tag.
 */
package com.belnoria.orcaposmobile

import android.content.Intent
import android.hardware.Camera
import android.os.Bundle
import android.os.Looper
import android.view.KeyEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.Globals.BarcodeReader
import com.belnoria.orcaposmobile.Globals.GlobalFunctions
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.Models.SalesLineModel
import com.belnoria.orcaposmobile.SalesActivities.SalesOrderCatalogActivity
import com.belnoria.orcaposmobile.SalesActivities.SalesOrderCatalogLeftMenuCatalog
import com.belnoria.orcaposmobile.SalesActivities.SalesOrderLineCardActivity
import com.belnoria.orcaposmobile.SalesActivities.SalesOrderLinesActivity
import com.belnoria.orcaposmobile.SalesActivities.Fragments.MyCalculator
import com.super_rabbit.wheel_picker.WheelPicker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * New order / credit memo from customer details, the catalog and its left menu,
 * the product card, barcode, header extras, the lines screen and copying a document. Every test
 * starts behind activation, logs K01 in and runs a full data update from the ERP replacement.
 */
@RunWith(RobolectricTestRunner::class)
class OrderTest {

    /**
     * The shared global object that holds the database controllers and the catalog buffers that
     * screens fill in.
     */
    private val gv = GlobalVariables.Variables
    /**
     * Declared with get() so each use reads DBHelper.database at that moment, not the value it had
     * when the test instance was created.
     */
    private val db get() = DBHelper.database

    // ---------------------------------------------------------------- screens

    /** New Order takes the next number of the Order series and opens the catalog. */
    @Test
    fun newOrderCreatesHeaderFromOrderSeriesAndOpensCatalog() {
        loggedInWithData()
        val details = customerDetails("C0001")
        // Tapping New Order records the catalog's start intent instead of launching it, so the
        // test reads the intent below.
        details.findViewById<View>(R.id.textViewNewOrderCustomerDetails).performClick()

        val intent = shadowOf(details).nextStartedActivity
        assertEquals(SalesOrderCatalogActivity::class.java.name, intent.component!!.className)
        // The series counter starts at 10000 (the refused-customer test still sees 10000), so the
        // first New Order takes 10001 and the number ABC110001.
        assertEquals("ABC110001", intent.getStringExtra("docNo"))
        assertEquals("C0001", intent.getStringExtra("customerNo"))
        assertEquals("OrderCatalog", intent.getStringExtra("usingType"))
        val order = gv.salesHeaderDatabaseController.getOrder(db, "ABC110001")
        assertEquals("Order", order.documentType)
        assertEquals("C0001", order.sellToCustomerNo)
        assertEquals("K01", order.salesPersonCode)
        assertTrue(order.readyToSync)
        assertEquals(10001, gv.noSeriesDatabaseController.getSalesOrderData(db).lastUsedNo)

        // The catalog is built from the very intent the details screen produced, so it receives
        // the same docNo, customerNo and usingType extras.
        val catalog = Robolectric.buildActivity(SalesOrderCatalogActivity::class.java, intent).setup().get()
        // Six items are loaded in the test data, and all six show with no filter.
        assertEquals(6, catalog.myAdapter.itemCount)
    }

    /** New Credit Memo uses the same series; with CreditNoteControl it can't be left without a comment. */
    @Test
    fun newCreditMemoCreatesCreditMemoThatNeedsCommentToLeave() {
        // CreditNoteControl is switched on for this company only through the flags passed to the
        // data update.
        loggedInWithData(mapOf("CreditNoteControl" to true))
        val details = customerDetails("C0001")
        details.findViewById<View>(R.id.buttonNewCreditMemoCustomerDetails).performClick()

        val intent = shadowOf(details).nextStartedActivity
        assertEquals("ABC110001", intent.getStringExtra("docNo"))
        assertEquals("Credit Memo", gv.salesHeaderDatabaseController.getOrder(db, "ABC110001").documentType)
        assertEquals(10001, gv.noSeriesDatabaseController.getSalesOrderData(db).lastUsedNo)

        val catalog = Robolectric.buildActivity(SalesOrderCatalogActivity::class.java, intent).setup().get()
        // A line is seeded so the credit memo is not empty when the user tries to leave.
        seedLine("ABC110001", "1001", "CASE", 1.0, 13.8, 1000.0)
        catalog.onBackPressed()
        idle(1)
        // With a line and no comment, the back press stays on the catalog and shows the alert
        // instead.
        assertFalse(catalog.isFinishing)
        assertEquals("Please enter comment for credit memo !", alertMessage(catalog))

        shadowOf(catalog).clickMenuItem(R.id.salesOrderCatalogMenuAddComment)
        idle(1)
        val comment = dialog(catalog, "SalesOrderCommentFragment")
        // Tapping the CHQ option writes a comment onto the header; dismissing the dialog closes it
        // before the second back press.
        comment.requireView().findViewById<View>(R.id.textViewSalesOrderCommentFragmentCHQ).performClick()
        comment.dismiss()
        idle(1)
        catalog.onBackPressed()
        // The same back press now finishes, because the header carries a comment.
        assertTrue(catalog.isFinishing)
    }

    /** The catalog lists the items, pages, and searches as typed with a barcode fallback. */
    @Test
    fun catalogPagesAndSearchesItems() {
        loggedInWithData()
        val catalog = newOrderCatalog("C0001")
        assertEquals(6, catalog.myAdapter.itemCount)
        // The page size label reads "/ 2", so the six items fill two pages.
        assertEquals("/ 2", catalog.findViewById<TextView>(R.id.textViewPageSize).text.toString())

        catalog.findViewById<Button>(R.id.buttonSalesOrderCatalogNext).performClick()
        assertEquals("2", catalog.findViewById<TextView>(R.id.textViewPageNumber).text.toString())
        // The seek bar is zero-based: progress 1 is page 2.
        assertEquals(1, catalog.findViewById<SeekBar>(R.id.seekBar).progress)

        // The search icon opens the search field that typeAndEnter types into.
        catalog.findViewById<ImageView>(R.id.imageViewSalesCatalogSearch).performClick()
        typeAndEnter(catalog.findViewById(R.id.editTextSalesCatalogSearch1), "2001")
        assertEquals(listOf("2001"), catalog.catalogList.map { it.itemNo })
        assertEquals(1, catalog.myAdapter.itemCount)

        // no item text matches a barcode: the Barcode table names the item and unit for the card
        typeAndEnter(catalog.findViewById(R.id.editTextSalesCatalogSearch1), "203002000115")
        assertEquals(1, catalog.myAdapter.itemCount)
        assertEquals("BTL", gv.g_BufferCatalogList!!.first { it.itemNo == "3002" }.selectedUnit)

        // Text that matches neither an item nor a barcode empties the list and raises the
        // not-found alert.
        typeAndEnter(catalog.findViewById(R.id.editTextSalesCatalogSearch1), "NOTHING")
        assertEquals(0, catalog.myAdapter.itemCount)
        assertEquals("Product not found !", alertMessage(catalog))

        // Cancel drops the search and restores all six items.
        catalog.findViewById<Button>(R.id.buttonSalesCatalogSearchCancel).performClick()
        assertEquals(6, catalog.myAdapter.itemCount)
    }

    /**
     * The product card changes the quantity of a line and deletes it at zero; the last
     * invoice's copy of the line, with the same numbers, stays as it was.
     */
    @Test
    fun productCardChangesAndDeletesLine() {
        loggedInWithData()
        val catalog = newOrderCatalog("C0001")
        // Two lines with the same numbers, one flagged as last invoice, so the test can check that
        // the card only edits the order's own line.
        seedLine(catalog.docNo, "1001", "CASE", 1.0, 13.8, 1000.0)
        seedLine(catalog.docNo, "1001", "CASE", 1.0, 13.8, 1000.0, last = true)
        val card = openCardFromLines(catalog, 0)

        // Plus raises the quantity from 1 to 2, and the amount becomes 2 × 13.8 = 27.6.
        card.findViewById<Button>(R.id.buttonSalesOrderLineCardDetailsFragmentPlus).performClick()
        val line = lines(catalog.docNo).single()
        assertEquals(2.0, line.quantity!!, 0.0)
        assertEquals(27.6, line.lineAmount!!, 1e-9)
        // Declared as a function so each call reads the last-invoice line fresh from the database.
        fun copy() = gv.salesLineDatabaseController.getLastInvoiceLines(db, catalog.docNo).single()
        assertEquals(1.0 to 13.8, copy().quantity!! to copy().lineAmount!!)

        card.findViewById<Button>(R.id.buttonSalesOrderLineCardDetailsFragmentMinus).performClick()
        assertEquals(1.0, lines(catalog.docNo).single().quantity!!, 0.0)
        // The second Minus takes the quantity from 1 to 0, which deletes the order line rather
        // than storing zero.
        card.findViewById<Button>(R.id.buttonSalesOrderLineCardDetailsFragmentMinus).performClick()
        assertTrue(lines(catalog.docNo).isEmpty())
        assertEquals(1.0, copy().quantity!!, 0.0)
    }

    /**
     * With DEVICEBARCODE the scanner dialog looks the barcode up and hands item and unit to the
     * product card (which then stops at GetBestPrice: its hidden price format parses back ""), and the
     * scanner field warns about an unknown barcode.
     */
    @Test
    fun deviceBarcodeScannerFindsItemByBarcode() {
        loggedInWithData()
        // Stores DEVICEBARCODE in the system setup, so the catalog's barcode menu opens the
        // text-entry BarcodeScannerFragment rather than the camera dialog the camera test uses.
        gv.systemSetupDatabaseController.updateSystemSetupBarcodeReader(
            gv.systemSetupDatabaseController.getSystemSetup(db).apply { barcodeReader = BarcodeReader.DEVICEBARCODE.name }, db)
        val catalog = newOrderCatalog("C0001")

        shadowOf(catalog).clickMenuItem(R.id.salesOrderCatalogMenuBarcode)
        idle(1)
        val scanner = dialog(catalog, "BarcodeScannerFragment")
        // Enter in the scanner field triggers the lookup, and a hit closes the fragment.
        typeAndEnter(scanner.requireView().findViewById(R.id.editTextBarcodeFragment), "201001000013")
        idle(1)
        assertNull(catalog.supportFragmentManager.findFragmentByTag("BarcodeScannerFragment"))
        // The scanned barcode's unit is written onto the buffered catalog line of item 1001.
        assertEquals("PCS", gv.g_BufferCatalogList!!.first { it.itemNo == "1001" }.selectedUnit)

        // The catalog's own barcode field gives the not-found alert for an unknown code.
        typeAndEnter(catalog.findViewById(R.id.textViewOrderCardBarcode), "999")
        idle(1)
        assertEquals("Product not found !", alertMessage(catalog))
    }

    /** Comment and cash on delivery from the catalog menu are stored on the header. */
    @Test
    fun commentAndCashOnDeliveryAreStoredOnHeader() {
        loggedInWithData()
        val catalog = newOrderCatalog("C0001")

        shadowOf(catalog).clickMenuItem(R.id.salesOrderCatalogMenuAddComment)
        idle(1)
        val comment = dialog(catalog, "SalesOrderCommentFragment")
        // The COD option appends its tag to the comment; dismissing the dialog lets the comment be
        // written to the header before the check.
        comment.requireView().findViewById<View>(R.id.textViewSalesOrderCommentFragmentCOD).performClick()
        comment.dismiss()
        idle(1)
        assertEquals("[COD]\n", gv.salesHeaderDatabaseController.getOrder(db, catalog.docNo).comment)

        // Each tap of the menu item flips cashOnDelivery: the first sets true, the second sets
        // false again.
        shadowOf(catalog).clickMenuItem(R.id.salesOrderCashOnDelivery)
        assertEquals(true, gv.salesHeaderDatabaseController.getOrder(db, catalog.docNo).cashOnDelivery)
        shadowOf(catalog).clickMenuItem(R.id.salesOrderCashOnDelivery)
        assertEquals(false, gv.salesHeaderDatabaseController.getOrder(db, catalog.docNo).cashOnDelivery)
    }

    /** The lines screen lists, filters, shows the total with profit, and deletes the checked lines. */
    @Test
    fun linesScreenListsFiltersTotalsAndMultiDeletes() {
        // VisibleProfile is what makes the total label include the profit.
        loggedInWithData(mapOf("VisibleProfile" to true))
        val catalog = newOrderCatalog("C0001")
        seedLine(catalog.docNo, "1001", "CASE", 2.0, 13.8, 1000.0)
        seedLine(catalog.docNo, "2001", "BAG", 1.0, 8.5, 2000.0)
        seedLine(catalog.docNo, "1002", "CASE", 3.0, 8.2, 3000.0)
        val lines = linesScreen(catalog)
        val list = lines.findViewById<RecyclerView>(R.id.recyclerViewSalesOrderLines)
        assertEquals(3, list.adapter!!.itemCount)
        assertTrue(lines.findViewById<TextView>(R.id.textViewSalesOrderLinesAmount).text.contains("Profit"))

        // The filter applies as the text changes, with no Enter. "Rice" leaves one of the three
        // lines.
        lines.findViewById<EditText>(R.id.editTextSalesOrderLinesFilter).setText("Rice")
        assertEquals(1, list.adapter!!.itemCount)
        lines.findViewById<ImageView>(R.id.imageViewSalesOrderLinesFilterCancel).performClick()
        assertEquals(3, list.adapter!!.itemCount)

        // The delete control works as a toggle. The first tap enters selection mode, rows are then
        // checked by tapping, and the second tap deletes the checked ones.
        val deleteControl = lines.findViewById<ImageView>(R.id.imageViewSalesOrderLinesDeleteControl)
        deleteControl.performClick()
        // Drains the looper so the rows exist before row() asks for their holders.
        layout()
        row(list, 0).performClick()
        // Positions 0 and 2 are items 1001 and 1002, so only 2001 should remain.
        row(list, 2).performClick()
        deleteControl.performClick()
        assertEquals(listOf("2001"), lines(catalog.docNo).map { it.itemNo })
        assertEquals(1, list.adapter!!.itemCount)
    }

    /** In cart mode the lines screen copies the document as a new order from the Order series. */
    @Test
    fun linesScreenCopiesDocumentAsNewOrder() {
        loggedInWithData()
        // The source order takes ABC110001, so the copy below must take the next number.
        val source = newOrderCatalog("C0002").docNo
        seedLine(source, "2001", "BAG", 4.0, 7.9, 1000.0)
        seedLine(source, "1002", "CASE", 1.0, 8.2, 2000.0)

        // usingType "OrderCart" opens the catalog in cart mode, which starts the lines screen
        // straight away.
        val cartIntent = Intent(RuntimeEnvironment.getApplication(), SalesOrderCatalogActivity::class.java)
            .putExtra("docNo", source).putExtra("customerNo", "C0002").putExtra("usingType", "OrderCart")
        val catalog = Robolectric.buildActivity(SalesOrderCatalogActivity::class.java, cartIntent).setup().get()
        val linesIntent = shadowOf(catalog).nextStartedActivity
        assertEquals("OrderCart", linesIntent.getStringExtra("usingType"))
        val lines = Robolectric.buildActivity(SalesOrderLinesActivity::class.java, linesIntent).setup().get()
        val copy = lines.findViewById<ImageView>(R.id.imageViewSalesOrderLinesCopyOrder)
        assertEquals(View.VISIBLE, copy.visibility)

        copy.performClick()
        // Copying asks for confirmation in a platform AlertDialog, and only the positive button
        // goes ahead.
        val confirm = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        confirm.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        idle(1)

        // The source used 10001, so the copy takes 10002 and becomes ABC110002.
        val copyNo = "ABC110002"
        val header = gv.salesHeaderDatabaseController.getOrder(db, copyNo)
        assertEquals("C0002", header.sellToCustomerNo)
        assertEquals("Order", header.documentType)
        assertEquals(10002, gv.noSeriesDatabaseController.getSalesOrderData(db).lastUsedNo)
        // The copy keeps the source lines in their order with their quantities.
        assertEquals(listOf("2001" to 4.0, "1002" to 1.0), lines(copyNo).map { it.itemNo to it.quantity })
        // The source keeps both of its lines after the copy.
        assertEquals(2, lines(source).size)
        assertNotNull(lines.supportFragmentManager.findFragmentByTag("SalesUpdateMessageDialogFragment"))
    }

    /**
     * Camera: the scan dialog opens on the camera preview; without the CAMERA permission it is
     * requested and the dialog closes, with it the camera source starts on the dialog's surface.
     * (Under Robolectric the play-services detector is not operational, so no code is detected.)
     */
    @Test
    fun cameraScannerOpensPreviewAndAsksForPermission() {
        loggedInWithData()
        val catalog = newOrderCatalog("C0001")

        shadowOf(catalog).clickMenuItem(R.id.salesOrderCatalogMenuBarcode)
        // Without DEVICEBARCODE the barcode menu shows a plain Dialog, not a fragment, so it is
        // fetched as the latest dialog.
        var scan = ShadowDialog.getLatestDialog()
        assertTrue(scan.isShowing)
        // The fake surface holder does not call its callbacks by itself. Firing surfaceCreated by
        // hand is what makes the dialog check the CAMERA permission.
        surfaceCallbacks(scan) { holder, callback -> callback.surfaceCreated(holder) }
        assertTrue(android.Manifest.permission.CAMERA in shadowOf(catalog).lastRequestedPermission.requestedPermissions)
        assertFalse(scan.isShowing)

        // With the permission granted and a camera 0 registered, the same path now opens a camera
        // instead of asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
        // The camera info is removed in finally, so it is cleared even when an assertion fails.
        try {
            shadowOf(catalog).clickMenuItem(R.id.salesOrderCatalogMenuBarcode)
            scan = ShadowDialog.getLatestDialog()
            surfaceCallbacks(scan) { holder, callback -> callback.surfaceCreated(holder) }
            idle(1)
            assertTrue(scan.isShowing)
            // Camera id 0 is the one added above.
            assertEquals(0, ShadowCamera.getLastOpenedCameraId())
            // Fires surfaceDestroyed so the dialog runs its teardown while the camera info still
            // exists.
            surfaceCallbacks(scan) { holder, callback -> callback.surfaceDestroyed(holder) }
        } finally {
            ShadowCamera.clearCameraInfo()
        }
    }

    /** The delivery date asked on customer details after an order with lines is marked as entered. */
    @Test
    fun deliveryDateIsAskedOnReturnFromOrderWithLines() {
        loggedInWithData()
        // The controller is kept so the details screen can be paused and resumed around the
        // catalog.
        val controller = detailsController("C0001")
        controller.get().findViewById<View>(R.id.textViewNewOrderCustomerDetails).performClick()
        val catalog = Robolectric.buildActivity(SalesOrderCatalogActivity::class.java,
            shadowOf(controller.get()).nextStartedActivity).setup().get()
        seedLine(catalog.docNo, "2001", "BAG", 2.0, 8.5, 1000.0)
        // Pausing before the catalog finishes and resuming after it replays a return to the
        // details screen, which is when the date is asked.
        controller.pause()
        catalog.finish()   // leaving the catalog (Robolectric's back press doesn't reach the activity's finish())
        controller.resume()
        idle(1)

        // The tag is spelled as the app registers it.
        val picker = dialog(controller.get(), "DatePickerDialogFragmet")
        // Scrolling the wheel to position 1 picks a date; Apply then marks the header.
        picker.requireView().findViewById<WheelPicker>(R.id.datePickerDialogFragmentDatePicker).scrollTo(1)
        picker.requireView().findViewById<Button>(R.id.buttonPrickerDatePickerDialogFragmentApply).performClick()
        idle(1)
        assertTrue(gv.salesHeaderDatabaseController.getOrder(db, catalog.docNo).inputRequestDeliveryDate)
    }

    /** Customer checks, then the starting and ending freezer degrees when the company asks for them. */
    @Test
    fun blockedCustomerIsRefusedAndFreezerDegreesAreStored() {
        // CustomerSalesControl turns on the customer checks, and EnableFreezerDegree turns on the
        // degree dialogs.
        loggedInWithData(mapOf("CustomerSalesControl" to true, "EnableFreezerDegree" to true))
        val blocked = customerDetails("C0003")
        blocked.findViewById<View>(R.id.textViewNewOrderCustomerDetails).performClick()
        // With these flags, C0003 is refused for its overdue balance, and no catalog intent is
        // recorded.
        assertEquals("Overdue Balance exceed!", alertMessage(blocked))
        assertNull(shadowOf(blocked).nextStartedActivity)
        // The refusal comes before a number is taken, so the counter is still 10000.
        assertEquals(10000, gv.noSeriesDatabaseController.getSalesOrderData(db).lastUsedNo)

        val details = customerDetails("C0002")
        details.findViewById<View>(R.id.textViewNewOrderCustomerDetails).performClick()
        idle(1)
        // The starting degree is asked on the details screen. Dismissing with "-18" stores it on
        // the new header.
        enterDegree(dialog(details, "SalesOrderFreezerDegreeFragment"), "-18")
        val catalog = Robolectric.buildActivity(SalesOrderCatalogActivity::class.java,
            shadowOf(details).nextStartedActivity).setup().get()
        assertEquals(-18.0, gv.salesHeaderDatabaseController.getOrder(db, catalog.docNo).startingDegree!!, 0.0)

        // Print asks for the ending degree first; a Confirmation alert follows once it is entered.
        shadowOf(catalog).clickMenuItem(R.id.salesOrderCatalogMenuPrint)
        idle(1)
        enterDegree(dialog(catalog, "SalesOrderFreezerDegreeFragment"), "-16.5")
        assertEquals(-16.5, gv.salesHeaderDatabaseController.getOrder(db, catalog.docNo).endingDegree!!, 0.0)
        assertEquals("Confirmation", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }

    /** Rule: orders and credit memos share the Order series; a refused customer uses no number. */
    @Test
    fun ordersAndCreditMemosShareTheOrderSeries() {
        loggedInWithData()
        val details = customerDetails("C0001")
        // Two documents are created one after the other from the same details screen.
        details.findViewById<View>(R.id.textViewNewOrderCustomerDetails).performClick()
        details.findViewById<View>(R.id.buttonNewCreditMemoCustomerDetails).performClick()
        assertEquals("ABC110002", shadowOf(details).nextStartedActivity.getStringExtra("docNo"))   // latest first
        assertEquals("ABC110001", shadowOf(details).nextStartedActivity.getStringExtra("docNo"))
        assertEquals("Order", gv.salesHeaderDatabaseController.getOrder(db, "ABC110001").documentType)
        assertEquals("Credit Memo", gv.salesHeaderDatabaseController.getOrder(db, "ABC110002").documentType)
        assertEquals(10002, gv.noSeriesDatabaseController.getSalesOrderData(db).lastUsedNo)

        val overLimit = customerDetails("C0003")
        overLimit.findViewById<View>(R.id.textViewNewOrderCustomerDetails).performClick()
        // Without the flags of the blocked-customer test, C0003 is refused for its credit limit
        // rather than its overdue balance.
        assertEquals("Credit limit exceed!", alertMessage(overLimit))
        assertNull(shadowOf(overLimit).nextStartedActivity)
        // The refused attempt leaves the counter at 10002.
        assertEquals(10002, gv.noSeriesDatabaseController.getSalesOrderData(db).lastUsedNo)
    }

    /** Left menu: all / sold / unsold, category, sub-category, country and new-only filters narrow the catalog. */
    @Test
    fun leftMenuFiltersTheCatalog() {
        loggedInWithData()
        val catalog = newOrderCatalog("C0001")
        // Sorted so the checks depend only on which items show, not on the catalog's sort.
        fun shown() = catalog.catalogList.map { it.itemNo!! }.sorted()

        // Each visit builds a new left-menu activity. Its back press hands the chosen filters back
        // to the catalog.
        var menu = leftMenu(catalog)
        assertEquals(catalog.docNo, menu.findViewById<TextView>(R.id.textViewOrderNoCatalogLeftMenu).text.toString())
        menu.findViewById<RadioButton>(R.id.radioButtonSoldItemsCatalogLeftMenu).performClick()
        menu.onBackPressed()
        assertEquals(listOf("1001", "2001", "3001"), shown())

        menu = leftMenu(catalog)
        menu.findViewById<RadioButton>(R.id.radioButtonUnsoldItemsCatalogLeftMenu).performClick()
        menu.onBackPressed()
        assertEquals(listOf("1002", "2002", "3002"), shown())

        menu = leftMenu(catalog)
        // All is chosen first so the category filter is not combined with the unsold filter of the
        // previous visit.
        menu.findViewById<RadioButton>(R.id.radioButtonAllItemsCatalogLeftMenu).performClick()
        menu.findViewById<TextView>(R.id.textViewCategoriesCatalogLeftMenu).performClick()
        layout()
        row(menu.findViewById(R.id.recyclerViewCategoryList), 1).performClick()   // Food
        menu.findViewById<TextView>(R.id.textViewCategoryListBack).performClick()
        menu.onBackPressed()
        assertEquals(listOf("2001", "2002"), shown())

        menu = leftMenu(catalog)
        menu.findViewById<TextView>(R.id.textViewSubCategoriesCatalogLeftMenu).performClick()
        layout()
        row(menu.findViewById(R.id.recyclerViewSubCategoryList), 0).performClick()   // Rice, under Food
        menu.findViewById<TextView>(R.id.textViewSubCategoryListBack).performClick()
        menu.onBackPressed()
        assertEquals(listOf("2001"), shown())

        menu = leftMenu(catalog)
        // Clearing drops the category and sub-category filters before the country filter is
        // picked.
        menu.findViewById<ImageView>(R.id.imageViewFilterOptionsCatalogLeftMenu).performClick()   // clear filters
        menu.findViewById<TextView>(R.id.textViewCountriesCatalogLeftMenu).performClick()
        layout()
        row(menu.findViewById(R.id.recyclerViewCountryList), 2).performClick()    // France
        menu.findViewById<TextView>(R.id.textViewCountryListBack).performClick()
        menu.onBackPressed()
        assertEquals(listOf("2002", "3002"), shown())

        menu = leftMenu(catalog)
        // Filters combine: France leaves 2002 and 3002, and new-only then keeps 3002.
        menu.findViewById<View>(R.id.constraintLayoutNewItemsOnlyCatalogLeftMenu).performClick()
        menu.onBackPressed()
        assertEquals(listOf("3002"), shown())
    }

    /** Left menu: the sort chosen is stored in the system setup and orders the catalog. */
    @Test
    fun leftMenuSortsTheCatalog() {
        loggedInWithData()
        val catalog = newOrderCatalog("C0001")
        val menu = leftMenu(catalog)
        // The item-number switch on and the sort-options switch off give a descending sort by item
        // number.
        menu.findViewById<Switch>(R.id.switchItemNoCatalogLeftMenu).isChecked = true
        menu.findViewById<Switch>(R.id.switchSortOptionsCatalogLeftMenu).isChecked = false
        menu.onBackPressed()

        val setup = gv.systemSetupDatabaseController.getSystemSetup(db)
        assertEquals("ITEMNO", setup.sortSelection)
        assertEquals(false, setup.sortByAscending)
        // Descending by item number, from 3002 down to 1001.
        assertEquals(listOf("3002", "3001", "2002", "2001", "1002", "1001"), catalog.catalogList.map { it.itemNo })
    }

    /** Rule: the best line discount is the highest of customer, discount group and all customers for unit and quantity. */
    @Test
    fun bestLineDiscountIsHighestMatchingTier() {
        // SalesLineDiscount turns on the line discount that GetBestLineDiscount computes.
        loggedInWithData(mapOf("SalesLineDiscount" to true))
        val doc = newOrderCatalog("C0001").docNo
        val gf = GlobalFunctions()
        assertEquals(7.5, gf.GetBestLineDiscount(db, "1002", "CASE", doc, 1.0), 0.0)  // group RETAIL 7.5 > all 5
        assertEquals(10.0, gf.GetBestLineDiscount(db, "2001", "BAG", doc, 1.0), 0.0)  // the customer's own
        assertEquals(0.0, gf.GetBestLineDiscount(db, "1002", "PCS", doc, 1.0), 0.0)   // no discount for that unit
        // Quantity 1 is below the minimum of 2 for this discount, so none applies; quantity 2 gets
        // 3.
        assertEquals(0.0, gf.GetBestLineDiscount(db, "3002", "BOX", doc, 1.0), 0.0)   // minimum quantity 2
        assertEquals(3.0, gf.GetBestLineDiscount(db, "3002", "BOX", doc, 2.0), 0.0)

        // The controller applies the discount when it writes the line. seedLine set no discount,
        // yet the stored line carries 7.5.
        seedLine(doc, "1002", "CASE", 2.0, 8.2, 1000.0)
        val line = lines(doc).single()
        assertEquals(7.5, line.salesLineDiscountValue, 0.0)
        // 2 × 8.2 = 16.4, less 7.5 %, gives 16.4 × 0.925 = 15.17.
        assertEquals(16.4 * 0.925, line.lineAmount!!, 1e-9)
        assertEquals(7.5, gf.GetBestLineDiscount(db, "1002", "CASE", doc, 1.0), 0.0)  // the stored line's discount wins
    }

    /** Rule: a quantity reaching a price's minimum quantity takes that price, here from the card's quantity calculator. */
    @Test
    fun minimumQuantityPriceAppliesWhenQuantityReachesIt() {
        loggedInWithData()
        val catalog = newOrderCatalog("C0001")
        seedLine(catalog.docNo, "1001", "CASE", 2.0, 13.8, 1000.0)
        val card = openCardFromLines(catalog, 0)

        // Starting at 2 and pressing 4 gives quantity 4, still below the 5-case price, so the unit
        // price stays 13.8.
        calculator(card, "quantity", 2.0, R.id.buttonFourCalc)
        assertEquals(13.8, lines(catalog.docNo).single().itemUnitPrice!!, 0.0)
        // Starting at 4 and pressing 5 gives quantity 5, which reaches the 5-case price of 13.5: 5
        // × 13.5 = 67.5.
        calculator(card, "quantity", 4.0, R.id.buttonFiveCalc)
        val line = lines(catalog.docNo).single()
        assertEquals(5.0, line.quantity!!, 0.0)
        assertEquals(13.5, line.itemUnitPrice!!, 0.0)   // all customers, from 5 cases
        assertEquals(67.5, line.lineAmount!!, 1e-9)

        val gf = GlobalFunctions()
        // For C0002, 9 bags are below the customer's minimum, so 0.0 means no minimum-quantity
        // price; 10 bags get 7.5.
        assertEquals(0.0, gf.getMinQtyPriceControl(db, "2001", "BAG", "C0002", 9.0), 0.0)
        assertEquals(7.5, gf.getMinQtyPriceControl(db, "2001", "BAG", "C0002", 10.0), 0.0)  // the customer's own
        assertEquals(12.0, gf.getMinQtyPriceControl(db, "3001", "CASE", "C0001", 3.0), 0.0) // price group RETAIL
        // a price from exactly 2 applies from 2 on
        db!!.execSQL("INSERT INTO SalesPrice (ItemNo, ItemUnit, MinQty, UnitPrice, SalesCode, StartingDate, EndingDate, " +
            "SalesType, ItemCategoryCode, TimeStamp, BridgeNo) SELECT ItemNo, ItemUnit, 2.0, 13.6, SalesCode, StartingDate, " +
            "EndingDate, SalesType, ItemCategoryCode, TimeStamp, BridgeNo FROM SalesPrice WHERE ItemNo='1001' AND MinQty=5")
        assertEquals(13.6, gf.getMinQtyPriceControl(db, "1001", "CASE", "C0001", 2.0), 0.0)
    }

    /** Rules: a price below the minimum selling price is refused; a discount-blocked item can't be sold cheaper. */
    @Test
    fun priceChangeChecksMinimumSellingPriceAndDiscountBlock() {
        loggedInWithData()
        val catalog = newOrderCatalog("C0001")
        seedLine(catalog.docNo, "1001", "CASE", 2.0, 13.8, 1000.0)
        seedLine(catalog.docNo, "2002", "BOX", 1.0, 25.2, 2000.0)
        var card = openCardFromLines(catalog, 0)

        // Keys 1 and 2 give 12, which is below 0.55 × 24 = 13.2, so the change is refused and the
        // price stays 13.8.
        calculator(card, "unitPrice", 13.8, R.id.buttonOneCalc, R.id.buttonTwoCalc)        // 12 < 0.55 x 24
        assertEquals("Amount Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        assertEquals(13.8, lines(catalog.docNo)[0].itemUnitPrice!!, 0.0)
        // Keys 1 and 4 give 14, which is above 13.2, so it is accepted: 2 × 14 = 28.
        calculator(card, "unitPrice", 13.8, R.id.buttonOneCalc, R.id.buttonFourCalc)
        assertEquals(14.0, lines(catalog.docNo)[0].itemUnitPrice!!, 0.0)
        assertEquals(28.0, lines(catalog.docNo)[0].lineAmount!!, 1e-9)
        // The first card is closed before the second line's card is opened.
        card.finish()

        card = openCardFromLines(catalog, 1)
        // Keys 2 and 0 give 20, which is below 25.2 on a discount-blocked item. The card closes,
        // and the catalog shows the alert.
        calculator(card, "unitPrice", 25.2, R.id.buttonTwoCalc, R.id.buttonZeroCalc)
        assertTrue(card.isFinishing)
        assertEquals("This product is blocked for discount!", alertMessage(catalog))
        assertEquals(25.2, lines(catalog.docNo)[1].itemUnitPrice!!, 0.0)
    }

    /** Rule: with AlcoholSalesControl an alcohol item is not sold to a customer without a licence. */
    @Test
    fun alcoholItemNeedsCustomerLicence() {
        loggedInWithData(mapOf("AlcoholSalesControl" to true))
        val catalog = newOrderCatalog("C0002")
        // Item 3001 is the alcohol item, and C0002 has no licence.
        seedLine(catalog.docNo, "3001", "CASE", 1.0, 12.0, 1000.0)
        val card = openCardFromLines(catalog, 0)
        // Plus is refused with a toast, and the quantity stays 1.
        card.findViewById<Button>(R.id.buttonSalesOrderLineCardDetailsFragmentPlus).performClick()
        assertEquals("This customer does not have an alcohol sales license !", ShadowToast.getTextOfLatestToast())
        assertEquals(1.0, lines(catalog.docNo).single().quantity!!, 0.0)
    }

    /** Rule: a free line (User.IsFreeItem) is changed on its own card and deleted at zero; the paid line stays. */
    @Test
    fun freeLineQuantityChangesOnItsCard() {
        loggedInWithData()
        val catalog = newOrderCatalog("C0001")
        seedLine(catalog.docNo, "2001", "BAG", 2.0, 8.5, 1000.0)
        seedLine(catalog.docNo, "2001", "BAG", 1.0, 0.0, 2000.0, free = true)
        // Position 1 is the free line seeded second.
        val card = openCardFromLines(catalog, 1)
        // A free line's card hides the price panel.
        assertEquals(View.INVISIBLE, card.findViewById<View>(R.id.constraintLayoutSalesOrderLineCardDetailsFragmentPrice).visibility)

        // Plus changes only the free line, from 1 to 2; the paid line keeps its 2.
        card.findViewById<Button>(R.id.buttonSalesOrderLineCardDetailsFragmentPlus).performClick()
        assertEquals(listOf(2.0 to false, 2.0 to true), lines(catalog.docNo).map { it.quantity to it.freeItem })
        card.findViewById<Button>(R.id.buttonSalesOrderLineCardDetailsFragmentMinus).performClick()
        // Two Minus taps take the free line from 2 to 0. That deletes it and closes the card.
        card.findViewById<Button>(R.id.buttonSalesOrderLineCardDetailsFragmentMinus).performClick()
        assertEquals(listOf(2.0 to false), lines(catalog.docNo).map { it.quantity to it.freeItem })
        assertTrue(card.isFinishing)
    }

    /** Rule: choosing another unit on the card switches the catalog line to it and loads that unit's line. */
    @Test
    fun unitChangeOnCardSwitchesToThatUnitsLine() {
        loggedInWithData()
        val catalog = newOrderCatalog("C0001")
        seedLine(catalog.docNo, "1001", "CASE", 2.0, 13.8, 1000.0)
        // A PCS line of the same item, so switching units has a stored line to load.
        seedLine(catalog.docNo, "1001", "PCS", 6.0, 0.6, 2000.0)
        val card = openCardFromLines(catalog, 0)
        val units = card.findViewById<RecyclerView>(R.id.recyclerViewSalesOrderLineCardDetailsFragmentUnits)
        assertEquals(2, units.adapter!!.itemCount)

        row(units, 0).performClick()   // PCS
        val line = gv.g_BufferCatalogList!!.first { it.itemNo == "1001" }
        assertEquals("PCS", line.selectedUnit)
        // The buffered line now carries the PCS line's quantity, 6, instead of the CASE line's 2.
        assertEquals(6.0, line.quantity, 0.0)
    }

    /** Rule: a credit memo line gets its return reason from the reason list on the card. */
    @Test
    fun creditMemoLineTakesReturnReasonFromCard() {
        loggedInWithData()
        val details = customerDetails("C0001")
        details.findViewById<View>(R.id.buttonNewCreditMemoCustomerDetails).performClick()
        val catalog = Robolectric.buildActivity(SalesOrderCatalogActivity::class.java,
            shadowOf(details).nextStartedActivity).setup().get()
        seedLine(catalog.docNo, "1001", "CASE", 1.0, 13.8, 1000.0)
        val card = openCardFromLines(catalog, 0)
        val reason = card.findViewById<TextView>(R.id.textViewSalesOrderLineCardDetailsFragmentReturnReason)
        // The label shows this prompt until a reason is chosen.
        assertEquals("Return Reason ?", reason.text.toString())

        reason.performClick()
        idle(1)
        val reasons = dialog(card, "ReturnReasonFragment").requireView().findViewById<ListView>(R.id.listViewReturnReasonDescription)
        // Choosing a description stores its code on the line and shows the description on the
        // card.
        reasons.getChildAt(1).findViewById<TextView>(R.id.textViewReturnReasonDescription).performClick()   // Out of date
        assertEquals("EXPIRED", lines(catalog.docNo).single().returnReasonCode)
        assertEquals("Out of date", reason.text.toString())
    }

    // ---------------------------------------------------------------- helpers

    /** New Order on the customer's details, then the catalog it starts. */
    private fun newOrderCatalog(customerNo: String): SalesOrderCatalogActivity {
        // Opens the customer's details, taps New Order and builds the catalog from the recorded
        // intent.
        val details = customerDetails(customerNo)
        details.findViewById<View>(R.id.textViewNewOrderCustomerDetails).performClick()
        val catalog = Robolectric.buildActivity(SalesOrderCatalogActivity::class.java,
            shadowOf(details).nextStartedActivity).setup().get()
        // Drains the looper so the catalog's list is laid out before tests tap rows.
        layout()
        return catalog
    }

    /** A line as the catalog writes it, through the app's SalesLine controller. */
    private fun seedLine(docNo: String, itemNo: String, unit: String, qty: Double, price: Double, lineNo: Double,
                         free: Boolean = false, last: Boolean = false) {
        // The item supplies the description, VAT and stock that the line copies.
        val item = gv.itemDatabaseController.getItem(itemNo, db)
        val line = SalesLineModel.SalesLine().apply {
            documentNo = docNo; this.itemNo = itemNo; itemName = item.description; itemUnit = unit
            itemUnitPrice = price; nonDiscountPrice = price; quantity = qty; this.lineNo = lineNo
            // Worked example: price 10, quantity 2 and VAT 20 give lineAmount 20 and
            // lineAmountInclVat 20 × 1.2 = 24. The controller may still change the amounts, as the
            // discount test shows.
            lineAmount = price * qty; lineAmountInclVat = price * qty * (1 + item.vat / 100)
            // Every seeded line is booked to K01, the user the tests log in as.
            currentStock = item.stockQty; lastInvoice = last; salesPersonCode = "K01"; timeStamp = ""
            returnReasonCode = ""; orderDate = ""; freeItem = free
        }
        // Fails the test at once if the controller reports that the line was not stored.
        assertTrue(gv.salesLineDatabaseController.addItemInOrder(line, db))
    }

    /**
     * Copied to a list so each call is a snapshot of the lines at that moment.
     */
    private fun lines(docNo: String) = gv.salesLineDatabaseController.getOrderLines(db, docNo).toList()

    /** Catalog menu Lines, then the lines screen it starts. */
    private fun linesScreen(catalog: SalesOrderCatalogActivity): SalesOrderLinesActivity {
        // The Lines menu item records the lines screen's intent, which is built below.
        shadowOf(catalog).clickMenuItem(R.id.salesOrderCatalogMenuLines)
        val lines = Robolectric.buildActivity(SalesOrderLinesActivity::class.java,
            shadowOf(catalog).nextStartedActivity).setup().get()
        layout()
        return lines
    }

    /** Tapping a row of the lines screen opens the product card of that line. */
    private fun openCardFromLines(catalog: SalesOrderCatalogActivity, position: Int): SalesOrderLineCardActivity {
        // Always goes through the lines screen, so the card opens the way a user reaches it.
        val lines = linesScreen(catalog)
        row(lines.findViewById(R.id.recyclerViewSalesOrderLines), position).performClick()
        val card = Robolectric.buildActivity(SalesOrderLineCardActivity::class.java,
            shadowOf(lines).nextStartedActivity).setup().get()
        // Drains the looper so the card's unit list and fields are laid out.
        layout()
        return card
    }

    /**
     * Opens the catalog's left menu as its own activity, built from the intent the menu button
     * recorded.
     */
    private fun leftMenu(catalog: SalesOrderCatalogActivity): SalesOrderCatalogLeftMenuCatalog {
        catalog.findViewById<View>(R.id.buttonSalesOrderCatalogLeftMenu).performClick()
        val menu = Robolectric.buildActivity(SalesOrderCatalogLeftMenuCatalog::class.java,
            shadowOf(catalog).nextStartedActivity).setup().get()
        layout()
        return menu
    }

    /** MyCalculator as the card's quantity / price fields open it, keys pressed, then closed. */
    private fun calculator(card: SalesOrderLineCardActivity, calcType: String, start: Double, vararg keys: Int) {
        // Needs a product card to have been opened first, because it takes the adapter's current
        // card line; that value is null otherwise and !! throws.
        val calc = MyCalculator().newInstance(gv.g_CatalogListAdapter!!.cardCatalogLine!!)
        // The same arguments the card passes. Position is always 0 and itemNo is empty, so the
        // calculator works on the current card line.
        calc.arguments = Bundle().apply {
            putDouble("qty", start); putInt("position", 0); putString("calcType", calcType); putString("itemNo", "")
        }
        // Shown on the platform fragment manager of the card. Its pending transactions are
        // executed so calc.view exists before keys are pressed.
        calc.show(card.fragmentManager, "MyCalculator")
        card.fragmentManager.executePendingTransactions()
        keys.forEach { calc.view.findViewById<Button>(it).performClick() }
        // Dismissing, then draining transactions and the looper, lets whatever the calculator does
        // on close finish before the test reads the lines.
        calc.dismiss()
        card.fragmentManager.executePendingTransactions()
        idle(1)
    }

    /**
     * Sets the degree text and dismisses the dialog. The degree is on the header after this, as
     * the tests check.
     */
    private fun enterDegree(fragment: DialogFragment, degree: String) {
        fragment.requireView().findViewById<EditText>(R.id.textViewFreezerDegreeFragmentDegree).setText(degree)
        fragment.dismiss()
        idle(1)
    }

    private fun surfaceCallbacks(scan: android.app.Dialog, action: (SurfaceHolder, SurfaceHolder.Callback) -> Unit) {
        // The SurfaceView's fake holder collects the callbacks the scan dialog registered on it.
        val holder = shadowOf(scan.findViewById<SurfaceView>(R.id.scanBarcode_sv)).fakeSurfaceHolder
        // The callbacks are copied first so one that adds or removes callbacks doesn't disturb the
        // loop.
        holder.callbacks.toList().forEach { action(holder, it) }
    }

    /**
     * The holder is null for a row that is not laid out, which is why callers run layout() first.
     */
    private fun row(list: RecyclerView, position: Int): View = list.findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * Runs everything queued on the main looper, including view layout.
     */
    private fun layout() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Sends both key-down and key-up of Enter after setting the text, so a listener reacting to
     * either action fires.
     */
    private fun typeAndEnter(field: EditText, text: String) {
        field.setText(text)
        field.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        field.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
    }

    /**
     * The cast throws if no fragment has this tag, failing the test at that point.
     */
    private fun dialog(activity: FragmentActivity, tag: String): DialogFragment =
        activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment

    /** The message of the AlertMessageFragment the screen shows. */
    private fun alertMessage(activity: FragmentActivity): String? {
        // Runs pending work first so the alert fragment has been added before it is looked up. The
        // result is null if it has no arguments.
        idle(1)
        return dialog(activity, "AlertMessageFragment").arguments?.getString("message")
    }
}
