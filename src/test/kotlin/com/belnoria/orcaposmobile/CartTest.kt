/*
 * Drives the sales cart screen under Robolectric. It covers listing open orders, credit memos and
 * payments by wheel position, switching to posted documents, posting selections to the ERP test
 * server and rolling them back, cancelling printed invoices, deleting, CSV export, and clearing
 * posted documents. Every test first calls loginK01, then seeds the shared database through the
 * app's own controllers: GlobalFunctions numbers the new documents and salesLineDatabaseController
 * stores their lines. It then opens the cart and drives it through views, menu items and swipe
 * buttons. The swipe buttons are reached by reflection on the ItemTouchHelper's callback and the
 * buttons' private fields, not by touch. Results are checked against the requests recorded by
 * Erp.server and against the database, which all tests share through the GlobalVariables singleton
 * and DBHelper.database.
 */
package com.belnoria.orcaposmobile

import android.content.DialogInterface
import android.content.Intent
import android.database.DatabaseUtils
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.Globals.GlobalFunctions
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.JSONController.ApiClient
import com.belnoria.orcaposmobile.Models.SalesLineModel
import com.belnoria.orcaposmobile.Models.TransferLineModel
import com.belnoria.orcaposmobile.SalesActivities.SalesOrderCartActivity
import com.belnoria.orcaposmobile.SalesActivities.SalesOrderCatalogActivity
import com.belnoria.orcaposmobile.SalesActivities.SalesSettingsActivity
import com.belnoria.orcaposmobile.SalesActivities.SwipeFolder.SwipeHelper
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.super_rabbit.wheel_picker.WheelPicker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.File
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class CartTest {

    /**
     * A getter, not a stored value, so every access reads whatever DBHelper.database holds at that
     * moment.
     */
    private val db get() = DBHelper.database
    private val gv = GlobalVariables.Variables
    private val gf = GlobalFunctions()

    @Test
    fun cartShowsOpenDocumentsByTypeAndSwitchesToPostedOnes() {
        // The order seeded on this line is the only open order; the order made at the end of this
        // block is posted at once, so the open list must leave it out.
        loginK01()
        val order = order("1001" to 2.0)
        val credit = order("1002" to 1.0, creditMemo = true)
        val payment = payment(12.5)
        gv.salesHeaderDatabaseController.updatePostedStatus(order("2001" to 1.0), true, db)

        val cart = openCart()
        val wheel = cart.findViewById<WheelPicker>(R.id.week_day_picker)
        assertEquals(listOf(order), rows(cart, R.id.recyclerViewSalesOrderCartLines))
        // associateBy keeps insertion order, so this checks both the labels and their order for an
        // open, unprinted order.
        assertEquals(listOf("Open", "Print", "Delete"), swipeButtons(cart, R.id.recyclerViewSalesOrderCartLines, 0).keys.toList())
        // The header checkbox checks every row of the adapter, as the next assertion shows.
        cart.findViewById<CheckBox>(R.id.checkBoxSalesOrderCartSelectLine).performClick()
        assertTrue(cart.orderListAdapter.orders.all { it.checked })
        // Calls the Open button's listener directly with position 0, which starts the catalog with
        // the document number as the docNo extra.
        swipeTap(cart, R.id.recyclerViewSalesOrderCartLines, 0, "Open")
        val catalog = shadowOf(cart).nextStartedActivity
        assertEquals(SalesOrderCatalogActivity::class.java.name, catalog.component!!.className)
        assertEquals(order, catalog.getStringExtra("docNo"))

        // Wheel position 0 lists orders, 1 credit memos and 2 payments; payments use their own
        // recycler view, so position 2 is read from a different list id.
        wheel.scrollTo(1)
        assertEquals(listOf(credit), rows(cart, R.id.recyclerViewSalesOrderCartLines))
        wheel.scrollTo(2)
        assertEquals(listOf(payment), rows(cart, R.id.recyclerViewSalesOrderCartPaymentLines))
        // Back on position 0 the order list must be rebuilt, not left showing the credit memo.
        wheel.scrollTo(0)
        assertEquals(listOf(order), rows(cart, R.id.recyclerViewSalesOrderCartLines))
        // Posted documents are listed by OrderDate in the picked range; the range itself can't be matched here
        // (hidden date-format strings), so only the switch to the posted list is checked.
        cart.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.bottomNavigationInvoicesMenuId
        assertEquals(View.VISIBLE, cart.findViewById<View>(R.id.recyclerViewSalesOrderCartPostedOrderLines).visibility)
        assertEquals(View.INVISIBLE, cart.findViewById<View>(R.id.recyclerViewSalesOrderCartLines).visibility)
        // Position -1 builds an unbound holder, because the posted list may have no rows in the
        // range picked; posted documents offer no Delete.
        assertEquals(listOf("Open", "Print"), swipeButtons(cart, R.id.recyclerViewSalesOrderCartPostedOrderLines, -1).keys.toList())
    }

    @Test
    fun postingSelectedOrdersSendsHeadersAndLinesAndMarksThemPosted() {
        loginK01()
        val first = order("1001" to 2.0, "1002" to 5.0)
        val second = order("2001" to 1.0)
        val cart = openCart()
        // Selects both orders before posting; posting only starts after the later confirm()
        // answers the dialog.
        cart.findViewById<CheckBox>(R.id.checkBoxSalesOrderCartSelectLine).performClick()
        cart.postSelectedOrderFunction()
        idle()
        confirm()

        val headers = Erp.server.posted("newSalesHeader")
        // The headers are compared as a set because the order in which they reach the server isn't
        // fixed.
        assertEquals(setOf(first, second), headers.map { it["DocumentNo"].asString }.toSet())
        assertTrue(headers.all { it["ReadyToSync"].asBoolean })
        // There is one entry per sales line, so the first order, with two lines, appears twice.
        assertEquals(listOf(first, first, second), Erp.server.posted("newSalesLine").map { it["DocumentNo"].asString }.sorted())
        // getOrders returns only unposted documents, so posting empties it while getOrder below
        // still finds both, now flagged postedSalesOrder.
        assertEquals(emptyList<String>(), gv.salesHeaderDatabaseController.getOrders(db, "K01").map { it.documentNo })
        assertTrue(gv.salesHeaderDatabaseController.getOrder(db, first).postedSalesOrder)
        assertTrue(gv.salesHeaderDatabaseController.getOrder(db, second).postedSalesOrder)
    }

    @Test
    fun aSelectionPostsOnlyTheCheckedDocuments() {
        loginK01()
        val orders = listOf(order("1001" to 1.0), order("1002" to 1.0), order("2001" to 1.0))
        val cart = openCart()
        // With nothing checked, posting sends no header at all, and no dialog is answered here.
        cart.postSelectedOrderFunction()
        idle()
        assertTrue(Erp.server.requests.none { it.contains("newSalesHeader") })

        val list = cart.findViewById<RecyclerView>(R.id.recyclerViewSalesOrderCartLines)
        // Tapping a row toggles its check, so rows 0 and 2 become the selection.
        list.getChildAt(0).performClick()
        list.getChildAt(2).performClick()
        cart.postSelectedOrderFunction()
        idle()
        confirm()
        assertEquals(setOf(orders[0], orders[2]), Erp.server.posted("newSalesHeader").map { it["DocumentNo"].asString }.toSet())
        // Only the unchecked document remains in the open list after posting.
        assertEquals(listOf(orders[1]), rows(cart, R.id.recyclerViewSalesOrderCartLines))
    }

    @Test
    fun postingRollsTheErpBackOnAnyFailure() {
        loginK01()
        val orders = listOf(order("1001" to 1.0), order("1002" to 1.0))
        val payments = listOf(payment(12.5), payment(40.0))
        val cart = openCart()

        // One line refused: every selected document is taken off the server again and stays open here.
        selectAll(cart)
        // Only the next newSalesLine request fails; the headers before it are accepted and then
        // must be undone.
        Erp.server.failNext("newSalesLine")
        cart.postSelectedOrderFunction()
        idle()
        confirm()
        // After the rollback the server holds no header and no line of either order.
        assertEquals(emptyList<Any>(), Erp.server.posted("newSalesHeader") + Erp.server.posted("newSalesLine"))
        // Each selected document gets both delete requests, header and lines, as plain GETs with
        // the document number in the path.
        assertTrue(Erp.server.requests.containsAll(orders.flatMap { listOf("GET /deleteSalesHeader/$it", "GET /deleteOrderSalesLines/$it") }))
        assertEquals(orders, rows(cart, R.id.recyclerViewSalesOrderCartLines))
        assertTrue(alert(cart).startsWith("Error sending selected order"))

        // A header lost on the network ends the run the same way (it used to wait for it forever).
        dismissAlert(cart)
        selectAll(cart)
        cart.postSelectedOrderFunction()
        idle()
        // Only the requests sent after confirming meet the closed port; the ERP is restored once
        // confirm() returns.
        withErpUnreachable { confirm() }
        assertTrue(alert(cart).startsWith("Error sending selected order"))
        // The shared posting counters are reset after a failed run, so a later run doesn't start
        // from stale values.
        assertEquals(0, gv.postOrderCount)
        assertEquals(null, gv.selectFromPostOrder)
        assertEquals(orders, rows(cart, R.id.recyclerViewSalesOrderCartLines))

        // One payment refused: all selected payments are deleted on the server and stay unposted.
        dismissAlert(cart)
        // Position 2 switches the cart to payments, so the next selection and posting handle
        // payments only.
        cart.findViewById<WheelPicker>(R.id.week_day_picker).scrollTo(2)
        selectAll(cart)
        // One refused payment makes every selected payment be deleted on the server, and both stay
        // in the local unposted list.
        Erp.server.failNext("newPayment")
        cart.postSelectedOrderFunction()
        idle()
        confirm()
        assertEquals(emptyList<Any>(), Erp.server.posted("newPayment"))
        assertTrue(Erp.server.requests.containsAll(payments.map { "GET /deletePayment/$it" }))
        assertEquals(payments, gv.paymentDatabaseController.readData(db, "K01").map { it.paymentNo })
        assertTrue(alert(cart).startsWith("Error sending payment"))
    }

    @Test
    fun postingSelectedPaymentsSendsThemAndMarksThemPosted() {
        loginK01()
        val payments = listOf(payment(12.5), payment(40.0))
        val cart = openCart()
        cart.findViewById<WheelPicker>(R.id.week_day_picker).scrollTo(2)
        selectAll(cart)
        cart.postSelectedOrderFunction()
        idle()
        confirm()

        val sent = Erp.server.posted("newPayment")
        // Sorted by payment number and by amount separately, because the order of sending isn't
        // fixed.
        assertEquals(payments, sent.map { it["PaymentNo"].asString }.sorted())
        assertEquals(listOf(12.5, 40.0), sent.map { it["DocumentAmount"].asDouble }.sorted())
        // readData lists only unposted payments, so it is empty once both are posted.
        assertEquals(emptyList<Any>(), gv.paymentDatabaseController.readData(db, "K01"))
        // Posted payments also leave no entry with their number in the balance history.
        assertTrue(gv.balanceHistoryDatabaseController.readData(db).none { it.documentNo in payments })
    }

    @Test
    fun postingPaymentsNeedsTheSendPaymentLicence() {
        // The company flag SendPayment off refuses posting before any request: an alert names the
        // licence and the payment stays local.
        loginK01(mapOf("SendPayment" to false))
        val payment = payment(12.5)
        val cart = openCart()
        cart.findViewById<WheelPicker>(R.id.week_day_picker).scrollTo(2)
        selectAll(cart)
        cart.postSelectedOrderFunction()
        idle()
        assertTrue(alert(cart).contains("Send Payment License"))
        assertTrue(Erp.server.requests.none { it.contains("newPayment") })
        assertEquals(listOf(payment), gv.paymentDatabaseController.readData(db, "K01").map { it.paymentNo })
    }

    @Test
    fun cancellingAPrintedInvoiceCreatesItsCreditMemoAndOffersTheCopy() {
        // DocumentLock on together with a printed receipt turns the third swipe button from Delete
        // into Cancel.
        loginK01(mapOf("DocumentLock" to true))
        val invoice = order("1001" to 2.0, "1002" to 3.0)
        gv.salesHeaderDatabaseController.updatePrintOrderReceipt(invoice, db)
        val cart = openCart()
        assertEquals(listOf("Open", "Print", "Cancel"), swipeButtons(cart, R.id.recyclerViewSalesOrderCartLines, 0).keys.toList())
        swipeTap(cart, R.id.recyclerViewSalesOrderCartLines, 0, "Cancel")
        // The first confirm cancels the invoice; the second answers the copy question.
        confirm()
        confirm() // "Is it created from the same invoice?" YES: copy it as a new order

        // Cancelling creates exactly one credit memo, which points back to the invoice and repeats
        // its lines as item and quantity pairs.
        val memo = gv.salesHeaderDatabaseController.getCredits(db, "K01").single()
        assertEquals(invoice, memo.canceledDocNo)
        assertEquals(lines(invoice), lines(memo.documentNo!!))
        // The invoice itself is still among the orders, so the copy is the other one; single()
        // fails unless there is exactly one such order.
        val copy = gv.salesHeaderDatabaseController.getOrders(db, "K01").single { it.documentNo != invoice }
        assertEquals(lines(invoice), lines(copy.documentNo!!))
    }

    @Test
    fun aCancelledInvoiceAndItsCreditMemoStayLinked() {
        loginK01(mapOf("DocumentLock" to true))
        val invoice = order("1001" to 2.0)
        gv.salesHeaderDatabaseController.updatePrintOrderReceipt(invoice, db)
        val cart = openCart()
        swipeTap(cart, R.id.recyclerViewSalesOrderCartLines, 0, "Cancel")
        confirm()
        // BUTTON_NEUTRAL declines the copy, so the invoice stays the only order.
        confirm(DialogInterface.BUTTON_NEUTRAL) // no copy
        val memo = gv.salesHeaderDatabaseController.getCredits(db, "K01").single().documentNo!!
        // The link goes both ways: the invoice's canceledDocNo holds the credit memo's number.
        assertEquals(memo, gv.salesHeaderDatabaseController.getOrder(db, invoice).canceledDocNo)
        assertEquals(listOf(invoice), gv.salesHeaderDatabaseController.getOrders(db, "K01").map { it.documentNo })

        // The invoice can't be cancelled twice, and its credit memo can't be deleted.
        swipeTap(cart, R.id.recyclerViewSalesOrderCartLines, 0, "Cancel")
        assertEquals("This order has been canceled !", alert(cart))
        dismissAlert(cart)
        // Cancelling the credit memo in position 1 is refused too, and its lines stay equal to the
        // invoice's.
        cart.findViewById<WheelPicker>(R.id.week_day_picker).scrollTo(1)
        swipeTap(cart, R.id.recyclerViewSalesOrderCartLines, 0, "Cancel")
        assertEquals("This credit was created for the canceled order !", alert(cart))
        assertEquals(listOf(memo), gv.salesHeaderDatabaseController.getCredits(db, "K01").map { it.documentNo })
        assertEquals(lines(invoice), lines(memo))
    }

    @Test
    fun deletingAnUnpostedOrderOrCreditMemoRemovesItsLinesAndHeader() {
        loginK01()
        val order = order("1001" to 1.0, "1002" to 2.0)
        val credit = order("2001" to 1.0, creditMemo = true)
        val cart = openCart()
        // The order is deleted first; the credit memo is then deleted from wheel position 1, again
        // in row 0.
        swipeTap(cart, R.id.recyclerViewSalesOrderCartLines, 0, "Delete")
        confirm()
        cart.findViewById<WheelPicker>(R.id.week_day_picker).scrollTo(1)
        swipeTap(cart, R.id.recyclerViewSalesOrderCartLines, 0, "Delete")
        confirm()

        for (docNo in listOf(order, credit)) {
            // getOrder returns an empty model whose documentNo is null when no header exists.
            assertEquals(null, gv.salesHeaderDatabaseController.getOrder(db, docNo).documentNo)
            assertEquals(emptyList<Any>(), lines(docNo))
        }
        // The list checked here is the credit memo list, since position 1 is still picked.
        assertEquals(emptyList<String>(), rows(cart, R.id.recyclerViewSalesOrderCartLines))
    }

    @Test
    fun exportingSelectedOrdersWritesCsvFilesAndOffersThemToShare() {
        loginK01()
        val first = order("1001" to 2.0)
        val second = order("1002" to 1.0, "2001" to 4.0)
        val cart = openCart()
        selectAll(cart)
        // Exports the checked documents through the cart menu; the files are written after the
        // confirm.
        shadowOf(cart).clickMenuItem(R.id.salesOrderCartMenuSendOrderCsv)
        confirm()

        val dir = File(cart.filesDir, "Orders")
        // Both files start with a heading line, which drop(1) skips; the first column is the
        // document number, once per header and once per line.
        assertEquals(listOf(first, second), File(dir, "headers.csv").readLines().drop(1).map { it.substringBefore(',') })
        assertEquals(listOf(first, second, second), File(dir, "lines.csv").readLines().drop(1).map { it.substringBefore(',') })
        val chooser = shadowOf(cart).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps an ACTION_SEND_MULTIPLE intent carrying one stream URI for each of the
        // two files.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        assertEquals(2, send.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.size)
        // Exporting also marks both orders as posted.
        assertTrue(gv.salesHeaderDatabaseController.getOrder(db, first).postedSalesOrder)
        assertTrue(gv.salesHeaderDatabaseController.getOrder(db, second).postedSalesOrder)
    }

    @Test
    fun deletingAllPostedDocumentsFromTheCartAndSettingsMenus() {
        loginK01()
        val open = order("1001" to 1.0)
        val posted = order("1002" to 1.0)
        gv.salesHeaderDatabaseController.updatePostedStatus(posted, true, db)
        val cart = openCart()
        cart.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.bottomNavigationInvoicesMenuId
        // The cart's menu item removes posted documents only; the open order survives.
        shadowOf(cart).clickMenuItem(R.id.salesOrderCartMenuDeleteAllInvoice)
        confirm()
        assertEquals(null, gv.salesHeaderDatabaseController.getOrder(db, posted).documentNo)
        assertEquals(open, gv.salesHeaderDatabaseController.getOrder(db, open).documentNo)

        // The settings menu also clears the posted transfers.
        val postedAgain = order("2001" to 1.0)
        gv.salesHeaderDatabaseController.updatePostedStatus(postedAgain, true, db)
        val transfer = TransferLineModel.TransferLine()
        transfer.itemNo = "1001"
        transfer.salesPersonCode = "K01"
        // Adds a posted transfer line so that the settings menu's clearing of PostedTransferLine
        // can be observed.
        gv.postedTransferListDatabaseController.insertData(listOf(transfer), db, "TABC110001")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<Button>(R.id.buttonSettingsShopMainActivity).performClick()
        // The settings activity is built from the intent the dashboard's settings button started.
        val settings = Robolectric.buildActivity(SalesSettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        shadowOf(settings).clickMenuItem(R.id.salesSettingsMenuDeleteAllPostedDocument)
        confirm()
        assertEquals(null, gv.salesHeaderDatabaseController.getOrder(db, postedAgain).documentNo)
        // queryNumEntries counts every row of the table, so 0 means all posted transfer lines are
        // gone.
        assertEquals(0L, DatabaseUtils.queryNumEntries(db, "PostedTransferLine"))
        assertEquals(open, gv.salesHeaderDatabaseController.getOrder(db, open).documentNo)
    }

    // ------------------------------------------------------------------ helpers

    /** A new order (or credit memo) of the app's newOrder/newCreditMemo, with lines as the catalog adds them. */
    private fun order(vararg lines: Pair<String, Double>, creditMemo: Boolean = false, customerNo: String = "C0001"): String {
        // creditMemo picks which number generator creates the header for the given customer.
        val docNo = if (creditMemo) gf.newCreditMemo(customerNo) else gf.newOrder(customerNo)
        for ((itemNo, qty) in lines) {
            val line = SalesLineModel.SalesLine()
            line.documentNo = docNo
            line.itemNo = itemNo
            line.itemName = "Item $itemNo"
            line.itemUnit = "PCS"
            line.itemUnitPrice = 1.5
            line.quantity = qty
            // Amounts are price times quantity with no VAT added, for example 1.5 × 2.0 = 3.0 for
            // both fields.
            line.lineAmount = 1.5 * qty
            line.lineAmountInclVat = 1.5 * qty
            // Each new line number is 1000 above the document's current last line number, so
            // numbers rise with each added line.
            line.lineNo = gv.salesLineDatabaseController.getLastLineNo(db, docNo) + 1000.0
            line.orderDate = today()
            line.currentStock = 0.0
            line.lastInvoice = false
            line.returnReasonCode = ""
            line.salesPersonCode = "K01"
            line.timeStamp = ""
            gv.salesLineDatabaseController.addItemInOrder(line, db)
        }
        return docNo
    }

    /** The document numbers the list shows, top to bottom. */
    private fun rows(cart: SalesOrderCartActivity, listId: Int): List<String> {
        // Lets the list lay out first; only attached children are read, so rows not laid out are
        // not counted.
        idle(1)
        val list = cart.findViewById<RecyclerView>(listId)
        return (0 until list.childCount).map {
            list.getChildAt(it).findViewById<TextView>(R.id.textViewSalesOrderCartLineRowDocumentNo).text.toString()
        }
    }

    /** The swipe helper the activity attached to the list. */
    private fun swipeHelper(list: RecyclerView): SwipeHelper {
        // ItemTouchHelper is itself an item decoration, so it is found among the decorations;
        // single() fails unless exactly one is attached.
        val touch = (0 until list.itemDecorationCount).map { list.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().single()
        // mCallback is ItemTouchHelper's private field for its callback, which the cart sets to a
        // SwipeHelper.
        return ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(touch) as SwipeHelper
    }

    /** The buttons the list's swipe helper puts under row [pos] (under a new row when pos < 0), by label. */
    private fun swipeButtons(cart: SalesOrderCartActivity, listId: Int, pos: Int): Map<String, SwipeHelper.UnderlayButton> {
        idle(1)
        val list = cart.findViewById<RecyclerView>(listId)
        val buttons = ArrayList<SwipeHelper.UnderlayButton>()
        // View type 0 builds a fresh holder that is not bound to any row.
        val row = if (pos < 0) list.adapter!!.createViewHolder(list, 0) else list.findViewHolderForAdapterPosition(pos)!!
        swipeHelper(list).instantiateUnderlayButton(row, buttons)
        // The label is a private field read by reflection; associateBy keeps the first-to-last
        // order, and a repeated label would keep only the last button.
        val text = SwipeHelper.UnderlayButton::class.java.getDeclaredField("text").apply { isAccessible = true }
        return buttons.associateBy { text.get(it) as String }
    }

    /** Taps the swipe button [label] of row [pos]: the helper calls the button's listener with the row position. */
    private fun swipeTap(cart: SalesOrderCartActivity, listId: Int, pos: Int, label: String) {
        // getValue throws when the row offers no button with that label.
        val button = swipeButtons(cart, listId, pos).getValue(label)
        val listener = SwipeHelper.UnderlayButton::class.java.getDeclaredField("clickListener").apply { isAccessible = true }
        (listener.get(button) as SwipeHelper.UnderlayButtonClickListener).onClick(pos)
        idle(1)
    }

    private fun selectAll(cart: SalesOrderCartActivity) {
        cart.findViewById<CheckBox>(R.id.checkBoxSalesOrderCartSelectLine).performClick()
        idle(1)
    }

    /**
     * Pairs item number with quantity; !! fails on a null entry.
     */
    private fun lines(docNo: String) = gv.salesLineDatabaseController.getOrderLines(db, docNo).map { it!!.itemNo to it.quantity }

    /** Runs [block] with the ERP answering nothing (connection refused), as when the network drops. */
    private fun withErpUnreachable(block: () -> Unit) {
        // ApiClient's private static retrofit field; set(null, …) works because the field is
        // static.
        val field = ApiClient::class.java.getDeclaredField("retrofit").apply { isAccessible = true }
        val real = ApiClient.client
        // The port is free when picked and closed again by use, so nothing listens there and
        // connections are refused.
        val port = ServerSocket(0).use { it.localPort }
        field.set(null, Retrofit.Builder().baseUrl("http://127.0.0.1:$port/").addConverterFactory(GsonConverterFactory.create()).build())
        try {
            block()
        } finally {
            field.set(null, real)
        }
    }
}
