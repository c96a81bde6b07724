/*
 * Drives the customer screens under Robolectric: the customer list with its colours and search,
 * the details screen with open documents, last invoice, statement and card, the printed receipts,
 * and the swipe-button rules for orders and payments. Each test starts from loggedInWithData and
 * then reaches the details either through the dashboard and list (openFromList) or directly with
 * the extras the list sends (openDetails). Swipe buttons are reached by real touch events: the row
 * is dragged left while frames are drawn, so the helper lays out its buttons, and then a tap lands
 * at a computed x. Bluetooth is switched on the Robolectric shadow of the default adapter to
 * choose between printing into printerPort and the port-failure dialog.
 */
package com.belnoria.orcaposmobile

import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.Globals.GlobalFunctions
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.SalesActivities.SalesCustomerDetailsActivity
import com.belnoria.orcaposmobile.SalesActivities.SalesCustomerListActivity
import com.belnoria.orcaposmobile.SalesActivities.SalesOrderCatalogActivity
import com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter.CustomerListAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Customer list, customer details, last invoice and mini statement receipts. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1000dp") // a phone tall enough that every list of the details screen shows its rows
class CustomerTest {

    /**
     * A getter, so each access reads the current DBHelper.database.
     */
    private val db get() = DBHelper.database
    private val gv = GlobalVariables.Variables

    // ---- customer list ----

    @Test
    fun customerListShowsUsersCustomersFiltersAndOpensDetails() {
        val main = loggedInWithData()
        main.findViewById<Button>(R.id.buttonCustomersShopMainActivity).performClick()
        // Builds the list activity from the intent the dashboard button started.
        val list = Robolectric.buildActivity(SalesCustomerListActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        idle(1)
        val rv = list.findViewById<RecyclerView>(R.id.recyclerViewSalesCustomerList)

        // The adapter's customers are read, not the views, so rows outside the screen count too.
        assertEquals(listOf("C0001", "C0002", "C0003"), (rv.adapter as CustomerListAdapter).customers.map { it.customerNo })
        val blockedRow = rv.findViewHolderForAdapterPosition(2)!!.itemView
        // The number cell's background colour tells row 2 apart from row 0.
        assertEquals(Color.parseColor("#FF1F1F"), (blockedRow.findViewById<TextView>(R.id.textViewSalesCustomerListNo).background as ColorDrawable).color)
        val openRow = rv.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(Color.parseColor("#28DAE1"), (openRow.findViewById<TextView>(R.id.textViewSalesCustomerListNo).background as ColorDrawable).color)

        val search = list.findViewById<Toolbar>(R.id.toolbarSalesCustomerList).menu.findItem(R.id.salesCustomerListMenuSearch).actionView as SearchView
        // "grocer" matches the name Green Grocers, so the filter ignores case at least for this
        // name.
        search.setQuery("grocer", false)
        idle(1)
        assertEquals(listOf("C0002"), (rv.adapter as CustomerListAdapter).customers.map { it.customerNo })

        // After filtering, position 0 is C0002; its row starts the details screen with both number
        // and name as extras.
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val opened = shadowOf(list).nextStartedActivity
        assertEquals(SalesCustomerDetailsActivity::class.java.name, opened.component!!.className)
        assertEquals("C0002", opened.getStringExtra("customerNo"))
        assertEquals("Green Grocers", opened.getStringExtra("customerName"))
    }

    // ---- customer details ----

    @Test
    fun customerDetailsShowsOpenDocumentsLastInvoiceStatementAndCard() {
        val main = loggedInWithData()
        val controller = openFromList(main, "C0001")
        val details = controller.get()
        // Both buttons start the catalog after creating a document; the activity is paused and
        // resumed so it reloads its order list as on return.
        details.findViewById<View>(R.id.textViewNewOrderCustomerDetails).performClick()
        details.findViewById<View>(R.id.buttonNewCreditMemoCustomerDetails).performClick()
        controller.pause().resume() // back from the catalog
        idle(1)

        assertEquals(listOf("Order", "Credit Memo"), details.orderListAdapter.orders.map { it.documentType })
        val lastInvoice = details.findViewById<RecyclerView>(R.id.recyclerViewSalesCustomerLastInvoiceList)
        // Three last-invoice lines; the search box filters them, and "rice" leaves one.
        assertEquals(3, lastInvoice.adapter!!.itemCount)
        details.findViewById<EditText>(R.id.editTextLastInvoiceSearch).setText("rice")
        idle(1)
        assertEquals(1, lastInvoice.adapter!!.itemCount)
        assertEquals(listOf("SI-100245", "PY-200118", "SI-100231"), details.miniStatementListAdapter.customerBalanceHistory.map { it.documentNo })

        details.findViewById<View>(R.id.buttonOpenCustomerDetails).performClick()
        idle(1)
        // The customer card is a DialogFragment found by its tag.
        val card = details.supportFragmentManager.findFragmentByTag("CustomerDetailsFragment") as DialogFragment
        assertEquals("Corner Shop Ltd", card.requireView().findViewById<TextView>(R.id.textViewSalesCustDetailsFragName).text.toString())
    }

    // ---- last invoice and mini statement receipts ----

    @Test
    fun lastInvoiceAndMiniStatementPrintThroughStarPrinterOrFailWithoutBluetooth() {
        val main = loggedInWithData()
        val details = openFromList(main, "C0001").get()
        bluetooth(true)

        // Each print button first asks for confirmation; only the YES answer writes the receipt
        // into printerPort.
        details.findViewById<View>(R.id.buttonPrintLastInvoiceCustomerDetails).performClick()
        confirm("Do you want to print Last Invoice ?")
        // ISO_8859_1 maps every byte to one character, so any printer bytes can be read as text.
        val invoice = printerPort.readText(Charsets.ISO_8859_1)
        listOf(" LAST INVOICE ", "Order No     : SI-100245", "Cola 330ml Can", "Basmati Rice 5kg", "Lager Beer 500ml", "Corner Shop Ltd")
            .forEach { assertTrue(it, invoice.contains(it)) }

        details.findViewById<View>(R.id.buttonPrintMiniStatementCustomerDetails).performClick()
        confirm("Do you want to print Mini Statement ?")
        val statement = printerPort.readText(Charsets.ISO_8859_1)
        listOf(" MINI STATEMENT ", "SI-100231 Invoice", "PY-200118 Payment", "SI-100245 Invoice", "BALANCE GBP: ")
            .forEach { assertTrue(it, statement.contains(it)) }

        // With Bluetooth off the port file is deleted first, so exists() afterwards shows that
        // nothing was written.
        bluetooth(false)
        printerPort.delete()
        details.findViewById<View>(R.id.buttonPrintLastInvoiceCustomerDetails).performClick()
        confirm("Do you want to print Last Invoice ?")
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains("\nFail To Open Port"))
        assertFalse(printerPort.exists())
    }

    // ---- rules ----

    @Test
    fun openOrdersAreTheUsersUnpostedDocumentsOfTheCustomer() {
        loggedInWithData()
        val gf = GlobalFunctions()
        val open = gf.newOrder("C0001")
        val posted = gf.newOrder("C0001")
        gv.salesHeaderDatabaseController.updatePostedStatus(posted, true, db)
        val credit = gf.newCreditMemo("C0001")
        gf.newOrder("C0002")

        // Only the logged-in user's unposted documents of this customer are listed, in creation
        // order.
        val details = openDetails("C0001").get()
        // the last invoice SI-100245, the posted order and the other customer's order are left out
        assertEquals(listOf(open, credit), details.orderListAdapter.orders.map { it.documentNo })
    }

    @Test
    fun miniStatementReceiptLeavesOutLocalPayments() {
        loggedInWithData()
        val paymentNo = payment(50.0, "C0001")
        val details = openDetails("C0001").get()
        // the screen lists the payment first, the printed statement only the ERP's entries
        assertEquals(listOf(paymentNo, "SI-100245", "PY-200118", "SI-100231"), details.miniStatementListAdapter.customerBalanceHistory.map { it.documentNo })
        bluetooth(true)

        details.findViewById<View>(R.id.buttonPrintMiniStatementCustomerDetails).performClick()
        confirm("Do you want to print Mini Statement ?")
        val statement = printerPort.readText(Charsets.ISO_8859_1)
        assertTrue(statement.contains("SI-100231 Invoice"))
        assertFalse(statement.contains(paymentNo))
    }

    @Test
    fun orderSwipeButtonsOpenDeleteOrCancelByDocumentLock() {
        loggedInWithData()
        val gf = GlobalFunctions()
        val first = gf.newOrder("C0001")
        val second = gf.newOrder("C0001")

        // without DocumentLock: the row's edit button opens the order, the swipe button deletes it
        var details = openDetails("C0001").get()
        var orders: RecyclerView = details.findViewById(R.id.recyclerViewSalesCustomerOrderList)
        // The row's edit button opens the catalog for that order.
        orders.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.imageButtonSalesCustomerOrderRowEdit).performClick()
        val catalog = shadowOf(details).nextStartedActivity
        assertEquals(SalesOrderCatalogActivity::class.java.name, catalog.component!!.className)
        assertEquals(first, catalog.getStringExtra("docNo"))
        // Without DocumentLock the right-most swipe button deletes after confirmation.
        swipeAndTap(orders, 0, 0)
        confirm("Are you sure to delete ? \n $first ")
        assertNull(gv.salesHeaderDatabaseController.getOrder(db, first).documentNo)
        assertEquals(listOf(second), details.orderListAdapter.orders.map { it.documentNo })

        // with DocumentLock the button cancels: a printed invoice asks for a credit memo, an unprinted one is deleted
        gv.companyDatabaseController.updateCommpanyInformation(company(mapOf("DocumentLock" to true)), db)
        gv.salesHeaderDatabaseController.updatePrintOrderReceipt(second, db)
        val third = gf.newOrder("C0001")
        details = openDetails("C0001").get()
        orders = details.findViewById(R.id.recyclerViewSalesCustomerOrderList)
        swipeAndTap(orders, 0, 0)
        confirm("Are you sure to cancel ? \n $second ")
        // Cancelling the printed order creates one credit memo linked to it by canceledDocNo.
        assertEquals(second, gv.salesHeaderDatabaseController.getCredits(db, "K01").single().canceledDocNo)

        details = openDetails("C0001").get()
        orders = details.findViewById(R.id.recyclerViewSalesCustomerOrderList)
        // The row index of the third order is looked up, since the list now also holds the credit
        // memo.
        swipeAndTap(orders, details.orderListAdapter.orders.indexOfFirst { it.documentNo == third }, 0)
        // An unprinted order is deleted instead of cancelled, with a warning that its receipt
        // wasn't printed.
        confirm("This order receipt is not printed.\nAre you sure to delete ? \n $third ")
        assertNull(gv.salesHeaderDatabaseController.getOrder(db, third).documentNo)
    }

    @Test
    fun miniStatementSwipeButtonsUpdateDeleteCancelPrintByDocumentLock() {
        loggedInWithData()
        val kept = payment(20.0, "C0001")
        val removed = payment(30.0, "C0001") // newest first: row 0

        // without DocumentLock: Delete (right-most), Update
        var details = openDetails("C0001").get()
        // Without DocumentLock button 1 is Update, which opens the update fragment with the
        // payment number as argument.
        swipeAndTap(details.recyclerViewMiniStatement, 0, 1)
        assertEquals(removed, paymentUpdateFragment(details).requireArguments().getString("paymentNo"))
        details = openDetails("C0001").get()
        swipeAndTap(details.recyclerViewMiniStatement, 0, 0)
        confirm("Are you sure to delete the payment? \n 'CASH'")
        // getPayment returns an empty model whose paymentNo is null once the payment is deleted.
        assertNull(gv.paymentDatabaseController.getPayment(db, removed).paymentNo)
        assertEquals(listOf(kept, "SI-100245", "PY-200118", "SI-100231"), details.miniStatementListAdapter.customerBalanceHistory.map { it.documentNo })

        // with DocumentLock: Cancel (right-most), Print, Update; a printed payment can't be updated and is cancelled instead
        gv.companyDatabaseController.updateCommpanyInformation(company(mapOf("DocumentLock" to true)), db)
        bluetooth(true)
        details = openDetails("C0001").get()
        // Deleting the port file first makes the text read next hold only this receipt.
        printerPort.delete()
        // Under DocumentLock button 1 prints; printing also sets printPaymentReceipt on the
        // payment.
        swipeAndTap(details.recyclerViewMiniStatement, 0, 1)
        confirm("Do you want to print Payment Receipt ?")
        assertTrue(printerPort.readText(Charsets.ISO_8859_1).contains(" COLLECTION RECEIPT "))
        assertTrue(gv.paymentDatabaseController.getPayment(db, kept).printPaymentReceipt)

        details = openDetails("C0001").get()
        // Button 2 is Update, which is refused for a printed payment: a warning fragment appears
        // and no update fragment.
        swipeAndTap(details.recyclerViewMiniStatement, 0, 2)
        assertNull(details.supportFragmentManager.findFragmentByTag("SalesOrderPaymentUpdateFragment"))
        val warning = details.supportFragmentManager.findFragmentByTag("AlertMessageFragment") as DialogFragment
        assertEquals("This payment printed receipt!", warning.requireView().findViewById<TextView>(R.id.textViewMessageAlertMessageFragment).text.toString())

        details = openDetails("C0001").get()
        swipeAndTap(details.recyclerViewMiniStatement, 0, 0)
        confirm("Are you sure to cancel ? \n  ") // the message names payment.documentNo, which is empty for payments
        // Cancelling adds a reversing balance entry with its own document number, linked by
        // canceledPaymentNo; its amount is the payment negated, 20.0 giving -20.0.
        val reversal = gv.balanceHistoryDatabaseController.getCustomerBalances(db, "C0001").single { it.canceledPaymentNo == kept && it.documentNo != kept }
        assertEquals(-20.0, reversal.documentAmount, 0.0)
    }

    // ---- private helpers ----

    /** Dashboard -> customer list -> the customer's row -> customer details. */
    private fun openFromList(main: MainActivity, customerNo: String): ActivityController<SalesCustomerDetailsActivity> {
        main.findViewById<Button>(R.id.buttonCustomersShopMainActivity).performClick()
        val list = Robolectric.buildActivity(SalesCustomerListActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        idle(1)
        val rv = list.findViewById<RecyclerView>(R.id.recyclerViewSalesCustomerList)
        rv.findViewHolderForAdapterPosition((rv.adapter as CustomerListAdapter).customers.indexOfFirst { it.customerNo == customerNo })!!.itemView.performClick()
        val controller = Robolectric.buildActivity(SalesCustomerDetailsActivity::class.java, shadowOf(list).nextStartedActivity).setup()
        idle(1)
        return controller
    }

    /** A fresh customer details screen, started as the customer list's row starts it. */
    private fun openDetails(customerNo: String): ActivityController<SalesCustomerDetailsActivity> {
        // !! fails at once if the customer isn't in the database.
        val customer = gv.customerDatabaseController.getCustomer(db, customerNo)!!
        val intent = Intent(RuntimeEnvironment.getApplication(), SalesCustomerDetailsActivity::class.java)
            .putExtra("customerNo", customer.customerNo).putExtra("customerName", customer.name)
        val controller = Robolectric.buildActivity(SalesCustomerDetailsActivity::class.java, intent).setup()
        idle(1)
        return controller
    }

    private fun bluetooth(on: Boolean) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on)
    }

    /** Checks the latest confirmation dialog's message and answers YES. */
    private fun confirm(message: String) {
        // Takes the most recent alert dialog, checks its exact message and then presses YES.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(message, shadowOf(dialog).message.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle(1)
    }

    private fun paymentUpdateFragment(details: SalesCustomerDetailsActivity) =
        details.supportFragmentManager.findFragmentByTag("SalesOrderPaymentUpdateFragment") as DialogFragment

    private fun touch(rv: RecyclerView, action: Int, x: Float, y: Float, downTime: Long) {
        // All events of one gesture share downTime, so the list reads them as a single touch
        // sequence; recycle returns the event to its pool.
        val event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0)
        rv.dispatchTouchEvent(event)
        event.recycle()
    }

    /** Draws a frame of the list, as the device does while a row moves (the swipe buttons are laid out while drawn). */
    private fun frame(rv: RecyclerView) {
        // Needs a laid-out list, since a bitmap of zero width or height can't be created; the tall
        // screen in Config ensures the rows are laid out.
        rv.draw(Canvas(Bitmap.createBitmap(rv.width, rv.height, Bitmap.Config.ARGB_8888)))
    }

    /**
     * Swipes row [pos] to the left with the finger, then taps its [button]th swipe button (0 = right-most). The row is
     * dragged to 80 % of the list's width, so each 80 dp button is drawn 64 dp wide.
     */
    private fun swipeAndTap(rv: RecyclerView, pos: Int, button: Int) {
        val row = rv.findViewHolderForAdapterPosition(pos)!!.itemView
        // Aims at the row's vertical centre, starting 10 px inside the right edge.
        val y = row.top + row.height / 2f
        val start = rv.width - 10f
        var down = SystemClock.uptimeMillis()
        touch(rv, MotionEvent.ACTION_DOWN, start, y, down)
        // Ten moves of 8 % of the width each reach 80 %; with a width of 1000 px the finger ends
        // at 990 − 800 = 190.
        for (i in 1..10) {
            touch(rv, MotionEvent.ACTION_MOVE, start - i * rv.width * 0.08f, y, down)
            frame(rv)
        }
        touch(rv, MotionEvent.ACTION_UP, start - rv.width * 0.8f, y, down)
        // Lets the settle animation run for ten 100 ms steps, drawing a frame after each as the
        // device would.
        repeat(10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            frame(rv)
        }
        // Targets the centre of the chosen button counted from the right, each button 0.8 × 80 dp
        // wide; at density 1, button 0 is at width − 32, button 1 at width − 96, button 2 at width
        // − 160.
        val x = rv.width - 0.8f * 80 * rv.resources.displayMetrics.density * (button + 0.5f)
        // A new downTime starts the tap as a gesture of its own, separate from the drag.
        down = SystemClock.uptimeMillis()
        touch(rv, MotionEvent.ACTION_DOWN, x, y, down)
        touch(rv, MotionEvent.ACTION_UP, x, y, down)
        idle(1)
    }
}
