/*
 * Drives the customer payment flow under Robolectric, taking payments and then changing, deleting,
 * cancelling or reprinting them. Each test logs in with seeded data and readies the printer. It
 * then works through the payment dialog, the mini statement's swipe menu or the collection report
 * screen. Results are read back from the payment, balance history and number series tables through
 * the controllers on GlobalVariables.Variables, and from the printed text that receipt() returns.
 * Payment numbers come from one series, so a test that takes payments without touching the series
 * expects PABC110001 first, and each new payment or reversal raises lastUsedNo by one. The helpers
 * at the bottom wrap the dialog steps most tests repeat.
 */
package com.belnoria.orcaposmobile

import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.Models.NoSeries
import com.belnoria.orcaposmobile.SalesActivities.Fragments.SalesOrderPaymentFragment
import com.belnoria.orcaposmobile.SalesActivities.SalesCollectionReportActivity
import com.belnoria.orcaposmobile.SalesActivities.SalesCustomerDetailsActivity
import com.super_rabbit.wheel_picker.WheelPicker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Taking a payment, changing, deleting, cancelling and printing it from the mini statement
 * and the collection report.
 *
 * The amount a user types reaches the payment screen only as ExtensionFunctions.strPrice text (hidden format: ""), which
 * Receive parses back, so Receive can only ever refuse the preset 0.00; the tests enter the amount at
 * SalesOrderPaymentFragment.newPayment, the step Receive hands a parsed amount to.
 */
@RunWith(RobolectricTestRunner::class)
class PaymentTest {

    /**
     * Every database read and write in these tests goes through the controllers held here.
     */
    private val gv = GlobalVariables.Variables
    /**
     * This is a getter rather than a stored value, so each access reads what DBHelper.database
     * holds at that moment instead of capturing it when the test object is built.
     */
    private val db get() = DBHelper.database

    @Test
    fun newChequePaymentIsSavedNumberedAndPrinted() {
        loggedInWithData()
        printerReady()
        val details = customerDetails("C0001")
        val screen = paymentScreen(details)
        val view = screen.requireView()

        // Receive is pressed with nothing entered, so the preset amount is refused and nothing is
        // saved under the first number of the series.
        view.findViewById<Button>(R.id.buttonPaymentFragmentReceive).performClick()
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains("\nAmount can not be zero"))
        // An absent number yields a payment whose paymentNo is null, which is how absence is
        // checked here and in the tests below.
        assertNull(gv.paymentDatabaseController.getPayment(db, "PABC110001").paymentNo)

        // Switching to cheque exposes the cheque number and cheque date fields used next.
        view.findViewById<Button>(R.id.buttonPaymetFragmentCheque).performClick()
        view.findViewById<EditText>(R.id.textViewPaymentFragmentChequeLayoutChequeNo).setText("778899")
        view.findViewById<View>(R.id.textViewPaymentFragmentChequeLayoutDueDate).performClick()
        // With lower = true the wheel moves one day forward, so the due date becomes tomorrow,
        // which day(1) checks.
        pickDate(details, lower = true)
        assertEquals(day(1), view.findViewById<TextView>(R.id.textViewPaymentFragmentChequeLayoutDueDate).text.toString())
        // The amount goes straight into newPayment, skipping the text that Receive would parse.
        screen.newPayment(150.0)
        // confirm() is called with no button argument, and the asserts below show that this answer
        // printed the receipt and set printPaymentReceipt.
        confirm()

        val payment = gv.paymentDatabaseController.getPayment(db, "PABC110001")
        assertEquals("C0001", payment.customerNo)
        assertEquals("CHEQUE", payment.paymentType)
        assertEquals("778899", payment.chequeNo)
        assertEquals(150.0, payment.documentAmount!!, 0.0)
        assertTrue(payment.printPaymentReceipt)
        val balance = gv.balanceHistoryDatabaseController.getBalance(db, "PABC110001")
        assertEquals("Payment", balance.documentType)
        assertEquals("CHEQUE", balance.paymentType)
        assertEquals(150.0, balance.documentAmount, 0.0)
        // The document date stays today, because only the due date was moved.
        assertEquals(day(0), balance.documentDate)
        assertEquals(payment.entryNo, balance.entryNo)
        assertTrue(balance.printPaymentReceipt)
        // One payment from an untouched series moves lastUsedNo to 10001, which matches the suffix
        // of PABC110001.
        assertEquals(10001, gv.noSeriesDatabaseController.getPaymentNoSeries(db).lastUsedNo)
        assertPrinted(receipt(), " COLLECTION RECEIPT ", "Customer     : Corner Shop Ltd", "Code         : C0001",
            "Collection Type : CHEQUE", "Cheque No       : 778899", "Amount GBP", "User : John Carter")
        // The new payment appears at index 0, so the adapter was refreshed after saving.
        assertEquals("PABC110001", details.miniStatementListAdapter.customerBalanceHistory[0]!!.documentNo)
    }

    @Test
    fun paymentNumbersContinueThePaymentSeries() {
        loggedInWithData()
        printerReady()
        val series = gv.noSeriesDatabaseController.getPaymentNoSeries(db)
        // The series keeps its own code and type but is rewritten with lastUsedNo 10041, so the
        // next two payments must take 10042 and 10043.
        gv.noSeriesDatabaseController.updateLastUsedNo(NoSeries().apply {
            noSeriesCode = series.noSeriesCode; lastUsedNo = 10041; type = series.type }, db)
        val details = customerDetails("C0002")

        // With print = false, confirm receives BUTTON_NEUTRAL instead of BUTTON_POSITIVE.
        takePayment(details, 20.0, print = false)
        takePayment(details, 30.0, print = false)

        assertEquals(20.0, gv.paymentDatabaseController.getPayment(db, "PABC110042").documentAmount!!, 0.0)
        assertEquals(30.0, gv.paymentDatabaseController.getPayment(db, "PABC110043").documentAmount!!, 0.0)
        assertEquals(10043, gv.noSeriesDatabaseController.getPaymentNoSeries(db).lastUsedNo)
        assertFalse("not printed: No was answered", gv.paymentDatabaseController.getPayment(db, "PABC110043").printPaymentReceipt)
    }

    @Test
    fun miniStatementUpdateChangesThePaymentAndReprintsIt() {
        loggedInWithData()
        printerReady()
        val details = customerDetails("C0001")
        takePayment(details, 60.0, print = true)

        // row() finds the payment's position in the adapter, so swipeTap acts on that row's swipe
        // menu and taps Update.
        swipeTap(details.recyclerViewMiniStatement, row(details, "PABC110001"), "Update")
        val screen = details.supportFragmentManager.findFragmentByTag("SalesOrderPaymentUpdateFragment") as DialogFragment
        val view = screen.requireView()
        view.findViewById<Button>(R.id.buttonPaymetFragmentCheque).performClick()
        view.findViewById<EditText>(R.id.textViewPaymentFragmentChequeLayoutChequeNo).setText("445566")
        // With lower = false the payment date moves one day back, and the balance row is then
        // expected to carry day(-1).
        view.findViewById<View>(R.id.textViewPaymentFragmentChequeLayoutPaymentDate).performClick()
        pickDate(details, lower = false)
        // The port output is deleted just before Receive, so receipt() reads only the reprint made
        // by this update.
        printerPort.delete()
        view.findViewById<Button>(R.id.buttonPaymentFragmentReceive).performClick()
        confirm()

        val payment = gv.paymentDatabaseController.getPayment(db, "PABC110001")
        assertEquals("CHEQUE", payment.paymentType)
        assertEquals("445566", payment.chequeNo)
        // The amount stays 60.0 because only the type, cheque number and date were changed.
        assertEquals(60.0, payment.documentAmount!!, 0.0)
        val balance = gv.balanceHistoryDatabaseController.getBalance(db, "PABC110001")
        assertEquals("CHEQUE", balance.paymentType)
        assertEquals(day(-1), balance.documentDate)
        assertPrinted(receipt(), " COLLECTION RECEIPT ", "Collection Type : CHEQUE", "Cheque No       : 445566")
        // There is still a single payment for K01, so the update rewrote the row instead of adding
        // one.
        assertEquals(1, gv.paymentDatabaseController.readData(db, "K01").size)

        // updated again without retyping it, the cheque keeps its number
        swipeTap(details.recyclerViewMiniStatement, row(details, "PABC110001"), "Update")
        (details.supportFragmentManager.findFragmentByTag("SalesOrderPaymentUpdateFragment") as DialogFragment).requireView()
            .findViewById<Button>(R.id.buttonPaymentFragmentReceive).performClick()
        confirm()
        assertEquals("445566", gv.paymentDatabaseController.getPayment(db, "PABC110001").chequeNo)
    }

    @Test
    fun miniStatementDeleteRemovesThePayment() {
        loggedInWithData()
        printerReady()
        val details = customerDetails("C0001")
        takePayment(details, 60.0, print = true)
        // The row count is taken before the delete so the drop by exactly one can be checked.
        val rows = details.miniStatementListAdapter.itemCount

        swipeTap(details.recyclerViewMiniStatement, row(details, "PABC110001"), "Delete")
        confirm()

        // Both the payment row and its balance history row must be gone.
        assertNull(gv.paymentDatabaseController.getPayment(db, "PABC110001").paymentNo)
        assertNull(gv.balanceHistoryDatabaseController.getBalance(db, "PABC110001").documentNo)
        assertEquals(rows - 1, details.miniStatementListAdapter.itemCount)
        // The remaining entries are the seeded documents for C0001, in the order the adapter lists
        // them.
        assertEquals(listOf("SI-100245", "PY-200118", "SI-100231"), details.miniStatementListAdapter.customerBalanceHistory.map { it!!.documentNo })
    }

    @Test
    fun withDocumentLockAPaymentIsPrintedThenCancelledByANegativeReversal() {
        // The DocumentLock setting is switched on for this test through the login data map.
        loggedInWithData(mapOf("DocumentLock" to true))
        printerReady()
        val details = customerDetails("C0001")
        // The payment is saved unprinted, so Print is still allowed under the lock.
        takePayment(details, 75.0, print = false)

        // The output is cleared so the receipt read after Print holds only that printing.
        printerPort.delete()
        swipeTap(details.recyclerViewMiniStatement, row(details, "PABC110001"), "Print")
        confirm()
        assertPrinted(receipt(), " COLLECTION RECEIPT ", "Customer     : Corner Shop Ltd", "Collection Type : CASH")
        // Printing from the mini statement sets the flag in both the payment and the balance
        // history tables.
        assertTrue(gv.paymentDatabaseController.getPayment(db, "PABC110001").printPaymentReceipt)
        assertTrue(gv.balanceHistoryDatabaseController.getBalance(db, "PABC110001").printPaymentReceipt)

        printerPort.delete()
        // Under the lock, cancelling this now-printed payment must not delete it.
        swipeTap(details.recyclerViewMiniStatement, row(details, "PABC110001"), "Cancel")
        confirm()

        // The reversal takes the next number, 10002, with the amount negated from 75.0 to -75.0,
        // and each payment row names the other in canceledDocNo.
        val reversal = gv.paymentDatabaseController.getPayment(db, "PABC110002")
        assertEquals(-75.0, reversal.documentAmount!!, 0.0)
        assertEquals("CASH", reversal.paymentType)
        assertEquals("PABC110001", reversal.canceledDocNo)
        assertEquals("PABC110002", gv.paymentDatabaseController.getPayment(db, "PABC110001").canceledDocNo)
        val reversalBalance = gv.balanceHistoryDatabaseController.getBalance(db, "PABC110002")
        assertEquals(-75.0, reversalBalance.documentAmount, 0.0)
        assertEquals("Payment", reversalBalance.documentType)
        // On the balance side the same link is kept in canceledPaymentNo.
        assertEquals("PABC110001", reversalBalance.canceledPaymentNo)
        assertEquals("PABC110002", gv.balanceHistoryDatabaseController.getBalance(db, "PABC110001").canceledPaymentNo)
        assertEquals(10002, gv.noSeriesDatabaseController.getPaymentNoSeries(db).lastUsedNo)
        assertPrinted(receipt(), " COLLECTION RECEIPT ", "Customer     : Corner Shop Ltd")
        assertTrue("refund receipt printed", reversal.printPaymentReceipt)
        assertTrue(details.miniStatementListAdapter.customerBalanceHistory.any { it!!.documentNo == "PABC110002" })
    }

    @Test
    fun withDocumentLockPrintedPaymentsAreGuardedAndUnprintedOnesAreDeletedOnCancel() {
        loggedInWithData(mapOf("DocumentLock" to true))
        printerReady()
        val details = customerDetails("C0001")
        takePayment(details, 10.0, print = true)
        takePayment(details, 20.0, print = false)

        // The first payment was printed, so under DocumentLock Update raises an alert and no
        // update dialog opens.
        swipeTap(details.recyclerViewMiniStatement, row(details, "PABC110001"), "Update")
        assertEquals("This payment printed receipt!", alertMessage(details))
        assertNull(details.supportFragmentManager.findFragmentByTag("SalesOrderPaymentUpdateFragment"))
        // Reprinting a printed payment is refused with the same message.
        swipeTap(details.recyclerViewMiniStatement, row(details, "PABC110001"), "Print")
        assertEquals("This payment printed receipt!", alertMessage(details))

        // The second payment was never printed, so Cancel deletes it instead of writing a
        // reversal, unlike the previous test.
        swipeTap(details.recyclerViewMiniStatement, row(details, "PABC110002"), "Cancel")
        confirm()

        assertNull(gv.paymentDatabaseController.getPayment(db, "PABC110002").paymentNo)
        assertNull(gv.balanceHistoryDatabaseController.getBalance(db, "PABC110002").documentNo)
        // Only the printed payment remains, which also shows that no reversal number was used.
        assertEquals(listOf("PABC110001"), gv.paymentDatabaseController.readData(db, "K01").map { it.paymentNo })
    }

    @Test
    fun collectionReportPrintsTheDateRangeChosenOnItsWheels() {
        loggedInWithData()
        printerReady()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.buttonCollectionShopMainActivity).performClick()
        // The report activity is built from the intent that MainActivity started, so it receives
        // the same extras as a real launch.
        val report = Robolectric.buildActivity(SalesCollectionReportActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()

        // The starting wheel moves one day back, which gives the From-To range of yesterday to
        // today checked below.
        tap(report.findViewById<WheelPicker>(R.id.collectionReportStartingDatePicker), lower = false)
        printerPort.delete()
        report.onOptionsItemSelected(RoboMenuItem(R.id.salesCollectionReportMenuPrint))
        confirm()

        assertPrinted(receipt(), " COLLECTION RECEIPT ", "Report Date    : ${day(0)}", "From-To Date   : ${day(-1)} - ${day(0)}",
            "Cash Total: ", "Cheque Total: ", "User : John Carter")
    }

    // ---- private helpers ----

    /** The customer screen's payment button and the dialog it opens. */
    private fun paymentScreen(details: SalesCustomerDetailsActivity): SalesOrderPaymentFragment {
        // idle(1) runs before the lookup so that the dialog's fragment transaction has executed
        // and the tag can be found.
        details.findViewById<View>(R.id.buttonNewPaymentCustomerDetails).performClick()
        idle(1)
        return details.supportFragmentManager.findFragmentByTag("SalesOrderPaymentFragment") as SalesOrderPaymentFragment
    }

    /** A cash payment taken on the customer's screen, its receipt printed or declined. */
    private fun takePayment(details: SalesCustomerDetailsActivity, amount: Double, print: Boolean) {
        // The payment stays CASH because the type is left as the screen opens it; print chooses
        // the positive button, otherwise the neutral one is passed to confirm.
        paymentScreen(details).newPayment(amount)
        confirm(if (print) DialogInterface.BUTTON_POSITIVE else DialogInterface.BUTTON_NEUTRAL)
    }

    /** Moves the open payment date picker's wheel one day on (lower) or back, then applies it. */
    private fun pickDate(details: SalesCustomerDetailsActivity, lower: Boolean) {
        // The picker is a dialog opened by the preceding click, so pending work is run before it
        // is looked up by tag.
        idle(1)
        val picker = details.supportFragmentManager.findFragmentByTag("PaymentDatePickerFragment") as DialogFragment
        tap(picker.requireView().findViewById<WheelPicker>(R.id.datePickerDialogFragmentDatePicker), lower)
        // Apply writes the chosen date back to the field that opened the picker, as the due and
        // payment date asserts show.
        picker.requireView().findViewById<Button>(R.id.buttonPrickerDatePickerDialogFragmentApply).performClick()
        idle(1)
    }

    /**
     * Returns -1 when the document is not listed; a null entry in the list fails on the !!
     * operator.
     */
    private fun row(details: SalesCustomerDetailsActivity, documentNo: String) =
        details.miniStatementListAdapter.customerBalanceHistory.indexOfFirst { it!!.documentNo == documentNo }

    /**
     * Reads the message from the alert's arguments, then dismisses it so that later swipes are not
     * blocked by the open dialog.
     */
    private fun alertMessage(details: SalesCustomerDetailsActivity): String {
        val alert = details.supportFragmentManager.findFragmentByTag("AlertMessageFragment") as DialogFragment
        val message = alert.requireArguments().getString("message")!!
        alert.dismiss()
        idle(1)
        return message
    }

    /** Today plus [days], as the app writes dates (dd/MM/yyyy). */
    private fun day(days: Int): String {
        // Uses the device calendar, so day(-1) and day(1) cross month and year ends correctly.
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.DAY_OF_YEAR, days)
        return SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(calendar.time)
    }
}
