/*
 * These tests drive the sales update screen under Robolectric against the ERP replacement from
 * TestSupport and check what a data or image download leaves behind. Each test logs K01 in through
 * loginK01, which resets the process-wide state and the server, and then clicks a screen button.
 * It confirms the update dialog and polls until the finish dialog appears. Results are compared
 * with the server's fixture tables (erp.table) and its request log (erp.requests). The finish
 * dialog must be closed before the next run, because the wait returns as soon as any fragment with
 * that tag is found.
 */
package com.belnoria.orcaposmobile

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.Globals.GlobalFunctions
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.Models.SalesHeaderModel
import com.belnoria.orcaposmobile.Models.SalesLineModel
import com.belnoria.orcaposmobile.SalesActivities.SalesUpdateActivity
import com.google.gson.Gson
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Data download (full / quick) and product images, against the ERP replacement. */
@RunWith(RobolectricTestRunner::class)
class SyncTest {

    /**
     * Read through a getter, so every use sees whatever database DBHelper holds after the login's
     * reset.
     */
    private val db get() = DBHelper.database
    private val gv = GlobalVariables.Variables
    /**
     * Erp.server is one lazily started server for the whole run, and the getter reaches it only
     * when a test first uses it.
     */
    private val erp get() = Erp.server

    // ---- data download ----

    @Test
    fun fullUpdateFromDashboardFillsMainTablesAndCatalog() {
        // SalesLineDiscount turns on the discount table checked below, and OrcaApiUrl sends the
        // last-sales request to the server's second base URL.
        val update = loginAndOpenUpdate(mapOf("SalesLineDiscount" to true, "OrcaApiUrl" to erp.orcaUrl))
        runDataUpdate(update, quick = false)

        assertEquals("Completed.", finishLabel(update))
        // Customers and balance histories are kept only for the signed-in salesperson, so the
        // expected rows are filtered to K01 first.
        val k01 = { rows: List<JsonObject> -> rows.filter { it["SalesPersonCode"].asString == "K01" } }
        assertEquals(erp.table("users").size, gv.userDatabaseController.readData(db).size)
        // Items are compared as sets of numbers, so the check ignores order but still fails on a
        // missing or extra item.
        assertEquals(erp.table("items").map { it["ItemNo"].asString }.toSet(), gv.itemDatabaseController.readData(db).map { it!!.itemNo }.toSet())
        assertEquals(erp.table("barcodes").size, gv.barcodeDatabseController.readData(db).size)
        assertEquals(erp.table("categories").size, gv.categoryDatabaseController.readData(db).size)
        assertEquals(k01(erp.table("customers")).map { it["CustomerNo"].asString }.toSet(),
            gv.customerDatabaseController.readData(db, "K01").map { it.customerNo }.toSet())
        assertEquals(erp.table("itemUnits").size, gv.itemUnitDatabaseController.readData(db).size)
        assertEquals(erp.table("salesPrices").size, gv.salesPriceDatabaseController.readData(db).size)
        assertEquals(erp.table("salesLineDiscounts").size, gv.salesLineDiscountDatabaseController.readData(db).size)
        assertEquals(erp.table("stocks").size, gv.stockDatabaseController.readData(db).size)
        assertEquals(k01(erp.table("balanceHistories")).size, gv.balanceHistoryDatabaseController.readData(db).size)
        assertEquals(erp.table("returnReasons").size, gv.returnReasonDatabaseController.readData(db).size)
        // The invoice number and its three lines come from the server's fixture sales data for
        // customer C0001.
        assertEquals("SI-100245", gv.salesHeaderDatabaseController.getCustomerLastInvoiceDocNo(db, "C0001"))
        assertEquals(3, gv.salesLineDatabaseController.getLastInvoiceLines(db, "SI-100245").size)
        assertEquals(erp.table("companyInformation")[0]["Name"].asString, gv.companyInformationDatabaseController.readData(db).name)
        // last sales came from the OrcaApi server for the set months (1: three of K01's five), not from the fallback list
        assertTrue(erp.requests.contains("GET /orca/lastsales?SalesPersonAndHowManyMonthsAgo=K01-1"))
        assertEquals(3, gv.lastSalesDatabaseController.readData(db).size)
        // Nothing may have reached the fallback endpoint once the OrcaApi answered.
        assertFalse(erp.requests.any { it.startsWith("GET /getLastSalesList") })
        // the catalog is rebuilt from the new items and the update is stamped
        assertEquals(erp.table("items").map { it["ItemNo"].asString }.toSet(), gv.g_CatalogList!!.map { it.itemNo }.toSet())
        val setup = gv.systemSetupDatabaseController.readData(db)
        assertTrue(setup.lastModifiedDateTime!!.isNotEmpty())
        // After a completed full update this flag is true; the quick-update test shows a quick
        // update is refused until a full one has run.
        assertTrue(setup.firstUpdateSales!!)
    }

    // ---- product images ----

    @Test
    fun imageButtonDownloadsCatalogImagesAndLogoShownOnDashboard() {
        val update = loginAndOpenUpdate()
        runDataUpdate(update, quick = false)
        // The finish dialog is closed first, so the image run's wait does not find this one and
        // stop early.
        closeFinishDialog(update)

        // With Only New off, every catalog image is fetched.
        runImageUpdate(update, onlyNew = false)

        assertEquals("Completed.", finishLabel(update))
        val products = File(update.filesDir, "Products")
        // The finish dialog can come up before the logo is written, so this waits up to ten
        // further one-second idles; after that, the assertion below fails.
        for (i in 1..10) if (!File(products, "logo.png").exists()) idle(1) // the logo is not counted in the progress
        // The folder must hold exactly one itemNo.jpg per catalog entry plus logo.png, and list()
        // is null if the folder was never created.
        assertEquals(gv.g_CatalogList!!.map { it.itemNo + ".jpg" }.toSet() + "logo.png", products.list()!!.toSet())
        // A dashboard built after the download loads the logo from that folder, which shows up as
        // a bitmap drawable.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(main.findViewById<ImageView>(R.id.imageViewLogoShopMainActivity).drawable is BitmapDrawable)
    }

    // ---- rules ----

    @Test
    fun failedEndpointLeavesMainTablesUntouchedAndReportsFailure() {
        val update = loginAndOpenUpdate()
        // Only the next stock request answers 500, so the rerun below goes through.
        erp.failNext("getStockList", 500)
        runDataUpdate(update, quick = false)

        assertEquals("Failed.", finishLabel(update))
        // everything else was downloaded into the buffers, but nothing was copied
        assertEquals(erp.table("items").size, gv.bufferItemDatabaseController.readData(db)!!.size)
        assertEquals(0, gv.itemDatabaseController.readData(db).size)
        assertEquals(0, gv.customerDatabaseController.readData(db, "K01").size)
        // An empty document number means no last invoice was copied for C0001.
        assertEquals("", gv.salesHeaderDatabaseController.getCustomerLastInvoiceDocNo(db, "C0001"))
        // The update was not stamped, so the failed run does not count as a full update.
        assertTrue(gv.systemSetupDatabaseController.readData(db).lastModifiedDateTime.isNullOrEmpty())

        // the same update without the failure copies them
        closeFinishDialog(update)
        runDataUpdate(update, quick = false)
        assertEquals("Completed.", finishLabel(update))
        assertEquals(erp.table("items").size, gv.itemDatabaseController.readData(db).size)
    }

    @Test
    fun quickUpdateRefusedBeforeFirstFullUpdateThenDownloadsShorterList() {
        // The discount flag adds the discount list to the quick update's downloads checked at the
        // end.
        val update = loginAndOpenUpdate(mapOf("SalesLineDiscount" to true))
        update.findViewById<View>(R.id.imageButtonEntryShopUpdateActivity).performClick()
        idle(1)
        val switch = updateDialog(update).requireView().findViewById<Switch>(R.id.switchUDF)
        // Switching off and then on guarantees a change to on whatever the switch showed, and the
        // screen answers that change by turning it back off with a toast.
        switch.isChecked = false
        switch.isChecked = true
        assertFalse(switch.isChecked)
        assertEquals("Please make a full update first !", ShadowToast.getTextOfLatestToast())
        // Confirming with the switch off runs a full update.
        updateDialog(update).requireView().findViewById<Button>(R.id.buttonYesUDF).performClick()
        awaitFinishDialog(update)
        assertTrue(erp.requests.contains("GET /getSalesHeaderList/K01"))
        closeFinishDialog(update)

        // Requests are counted here so that only the quick run's own requests are compared below.
        val before = erp.requests.size
        runDataUpdate(update, quick = true)

        assertEquals("Completed.", finishLabel(update))
        // Set equality ignores repeats, but any request outside these nine fails it, for example
        // sales headers or last sales.
        assertEquals(
            setOf("GET /getUserList", "GET /getItemList", "GET /getBarcodeList", "GET /getCategoryList", "GET /getCustomerList/K01",
                "GET /getItemUnitList", "GET /getSalesLineDiscountList", "GET /getSalesPriceList", "GET /getStockList"),
            erp.requests.drop(before).toSet()
        )
    }

    @Test
    fun fullUpdateReplacesOnlyLastInvoiceHeadersAndLines() {
        val update = loginAndOpenUpdate()
        // a local open order with a line, and a last invoice the ERP no longer sends
        val orderNo = GlobalFunctions().newOrder("C0001")
        val staleHeader = erp.table("salesHeaders")[0].apply { addProperty("DocumentNo", "SI-OLD") }
        // LastInvoice false makes this an order line, which the update must keep.
        val localLine = erp.table("salesLines")[0].apply { addProperty("DocumentNo", orderNo); addProperty("LastInvoice", false) }
        val staleLine = erp.table("salesLines")[0].apply { addProperty("DocumentNo", "SI-OLD") }
        // The rows go straight in through the controllers, as if an earlier update had stored
        // them.
        assertTrue(gv.salesHeaderDatabaseController.insertData(listOf(Gson().fromJson(staleHeader, SalesHeaderModel.SalesHeader::class.java)), db))
        assertTrue(gv.salesLineDatabaseController.insertData(listOf(localLine, staleLine).map { Gson().fromJson(it, SalesLineModel.SalesLine::class.java) }, db))

        runDataUpdate(update, quick = false)
        assertEquals("Completed.", finishLabel(update))
        closeFinishDialog(update)
        // a second full update replaces the last invoices instead of clashing with them
        runDataUpdate(update, quick = false)
        assertEquals("Completed.", finishLabel(update))

        assertEquals("SI-100245", gv.salesHeaderDatabaseController.getCustomerLastInvoiceDocNo(db, "C0001"))
        assertEquals(0, gv.salesLineDatabaseController.getLastInvoiceLines(db, "SI-OLD").size)
        assertEquals(3, gv.salesLineDatabaseController.getLastInvoiceLines(db, "SI-100245").size)
        // The local order and its single line outlive both updates.
        assertEquals(listOf(orderNo), gv.salesHeaderDatabaseController.getCustomerOrders(db, "C0001", "K01").map { it.documentNo })
        assertEquals(1, gv.salesLineDatabaseController.getOrderLines(db, orderNo).size)
    }

    @Test
    fun lastSalesFallBackToGetLastSalesListWhenOrcaApiFails() {
        val update = loginAndOpenUpdate(mapOf("OrcaApiUrl" to erp.orcaUrl))
        // The next request to lastsales answers 500, so the app has to fall back.
        erp.failNext("lastsales", 500)
        runDataUpdate(update, quick = false)

        assertEquals("Completed.", finishLabel(update))
        assertTrue(erp.requests.contains("GET /getLastSalesList/K01"))
        // The fallback stores K01's rows from the fixture's lastSales table.
        assertEquals(erp.table("lastSales").count { it["SalesPersonCode"].asString == "K01" }, gv.lastSalesDatabaseController.readData(db).size)
    }

    @Test
    fun onlyNewImagesSkipsFilesAlreadyThere() {
        val update = loginAndOpenUpdate()
        runDataUpdate(update, quick = false)
        closeFinishDialog(update)
        runImageUpdate(update, onlyNew = false)
        closeFinishDialog(update)
        val products = File(update.filesDir, "Products")
        val missing = gv.g_CatalogList!!.take(2).map { it.itemNo + ".jpg" }
        // Each delete must succeed, so both files existed after the full download.
        missing.forEach { assertTrue(File(products, it).delete()) }

        val before = erp.requests.size
        runImageUpdate(update, onlyNew = true)

        assertEquals("Completed.", finishLabel(update))
        // The .jpg filter leaves out the logo and other requests, and the set must be exactly the
        // two deleted images.
        assertEquals(missing.map { "GET /images/$it" }.toSet(), erp.requests.drop(before).filter { it.endsWith(".jpg") }.toSet())
        missing.forEach { assertTrue(File(products, it).exists()) }
    }

    // ---- private helpers ----

    /** Logs in as K01 on an activated device and opens the update screen from the dashboard's update button. */
    private fun loginAndOpenUpdate(flags: Map<String, Any> = emptyMap()): SalesUpdateActivity {
        loginK01(flags)
        return openUpdate()
    }

    /** Clicks the data button, sets the dialog's "Quick Update" switch and confirms; waits for the downloads. */
    private fun runDataUpdate(update: SalesUpdateActivity, quick: Boolean) {
        update.findViewById<View>(R.id.imageButtonEntryShopUpdateActivity).performClick()
        confirmUpdateDialog(update, quick)
    }

    /** Clicks the image button, sets the dialog's "Only New" switch and confirms; waits for the downloads. */
    private fun runImageUpdate(update: SalesUpdateActivity, onlyNew: Boolean) {
        update.findViewById<View>(R.id.imageButtonImageShopUpdateActivity).performClick()
        confirmUpdateDialog(update, onlyNew)
    }

    /**
     * Shared by both buttons; the same switch means Quick Update for data and Only New for images.
     * A quick data update is refused before any full one, so a caller asking for quick needs a
     * full update first.
     */
    private fun confirmUpdateDialog(update: SalesUpdateActivity, switchOn: Boolean) {
        // Lets the dialog fragment be committed before it is looked up.
        idle(1)
        val view = updateDialog(update).requireView()
        view.findViewById<Switch>(R.id.switchUDF).isChecked = switchOn
        view.findViewById<Button>(R.id.buttonYesUDF).performClick()
        awaitFinishDialog(update)
    }

    /** Lets the downloads run until the finish dialog is up (at most 20 s). */
    private fun awaitFinishDialog(update: SalesUpdateActivity) {
        // On timeout this returns without failing, and the caller's finishLabel then fails on the
        // missing dialog.
        for (i in 1..20) {
            idle(1)
            if (finishDialog(update) != null) return
        }
    }

    /**
     * A hard cast, which throws if the update dialog is not showing.
     */
    private fun updateDialog(update: SalesUpdateActivity) =
        update.supportFragmentManager.findFragmentByTag("SalesUpdateDialogFragment") as DialogFragment

    /**
     * A nullable cast, which gives null while the finish dialog is absent; the polling relies on
     * that.
     */
    private fun finishDialog(update: SalesUpdateActivity) =
        update.supportFragmentManager.findFragmentByTag("SalesUpdateMessageDialogFragment") as DialogFragment?

    /** The title of the finish dialog ("Completed." / "Failed."), without the success icon's spaces. */
    private fun finishLabel(update: SalesUpdateActivity): String =
        finishDialog(update)!!.requireView().findViewById<TextView>(R.id.textViewLabelUpdateMessageDialogFragment).text.toString().trim()

    private fun closeFinishDialog(update: SalesUpdateActivity) {
        finishDialog(update)!!.requireView().findViewById<Button>(R.id.buttonOKUpdateMessageDialogFragment).performClick()
        // Lets the dismissal be committed, so the next lookup no longer finds this dialog.
        idle(1)
    }
}
