/*
 * Checks what reaches the printer for order, invoice and return receipts and for the
 * orders-to-send and payments reports, and what is recorded after printing. Each test logs in with
 * seeded data and readies the printer. It then writes documents or payments directly through the
 * database controllers and opens the screen that prints them. Printing is triggered from an
 * options menu or a swipe action, and the output is read with receipt(). The receipt variant
 * depends on the hotSales and linePriceOnOrderReceipt setup flags and on whether the document is a
 * credit memo. Each printing deletes printerPort first so receipt() sees only that job.
 */
package com.belnoria.orcaposmobile

import android.bluetooth.BluetoothAdapter
import android.view.View
import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.Models.PaymentModel
import com.belnoria.orcaposmobile.Models.SalesLineModel
import com.belnoria.orcaposmobile.Models.SystemSetupModel
import com.belnoria.orcaposmobile.SalesActivities.SalesCustomerDetailsActivity
import com.belnoria.orcaposmobile.SalesActivities.SalesOrderCatalogActivity
import com.super_rabbit.wheel_picker.WheelPicker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** The receipts and reports the app prints, as the printer stand-in receives them. */
@RunWith(RobolectricTestRunner::class)
class PrintTest {

    private val gv = GlobalVariables.Variables
    /**
     * A getter, so each access reads the current DBHelper.database.
     */
    private val db get() = DBHelper.database

    @Test
    fun orderReceiptFromCatalogMenuCarriesTheOrderWithLogoAndMarksItPrinted() {
        loggedInWithData()
        printerReady()
        // The logo file must exist before printing for the raster checks below to find it.
        logo()
        val details = customerDetails("C0001")
        // The lines are written straight to the database before the catalog is built, so the
        // catalog opens with them already in place.
        val (docNo, catalog) = document(details, "1001" to 3.0, "2001" to 2.0)

        printFromCatalog(catalog)

        val receipt = receipt()
        assertPrinted(receipt, " ORDER RECEIPT ", "Order No     : $docNo", "Customer     : C0001",
            "Cola 330ml Can", "CASE @", "Basmati Rice 5kg", "BAG @", "Net Total ", "VAT Total ", "Total GBP ",
            "Address   : Unit 3, Back Lane", "User : K01")
        // StarBitmap's raster of the 375-dot logo (175x175 scaled, 200 dots left padding): 47 bytes a row, 128 + 47 rows
        val raster = receipt.indexOf(String(byteArrayOf(0x1D, 'v'.code.toByte(), '0'.code.toByte(), 0, 47, 0, 128.toByte(), 0), Charsets.ISO_8859_1))
        // The position check requires the logo to be sent ahead of the company header.
        assertTrue("logo raster before the company name", raster in 0 until receipt.indexOf("Sample Wholesale Ltd"))
        assertTrue(receipt.contains(String(byteArrayOf(0x1D, 'v'.code.toByte(), '0'.code.toByte(), 0, 47, 0, 47, 0), Charsets.ISO_8859_1)))
        // A successful print marks the order header as printed.
        assertTrue(gv.salesHeaderDatabaseController.getOrder(db, docNo).printedOrderReceipt)
        // Printing from the catalog menu also finishes the catalog activity.
        assertTrue(catalog.isFinishing)
    }

    @Test
    fun invoiceReceiptFromCartPrintSwipeInHotSales() {
        loggedInWithData()
        printerReady()
        // Hot sales with line prices turns the order into an invoice that shows unit prices ("CASE
        // @").
        setup(hotSales = true, linePrice = true)
        val details = customerDetails("C0001")
        val (docNo, _) = document(details, "3001" to 4.0)
        val cart = openCart()

        printerPort.delete()
        // Swiping row 0 of the cart and tapping Print asks for confirmation before anything is
        // sent.
        swipeTap(cart.findViewById(R.id.recyclerViewSalesOrderCartLines), 0, "Print")
        assertEquals("Do you want to print Invoice Receipt?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        confirm()

        assertPrinted(receipt(), " INVOICE ", "Invo. No        : $docNo", "Customer        : Corner Shop Ltd",
            "AWRS Number: XVAW00000000000", "Lager Beer 500ml", "CASE @", "Net Total ", "Total GBP ", "CASH: ", "SIGN: ")
        assertTrue(gv.salesHeaderDatabaseController.getOrder(db, docNo).printedOrderReceipt)
    }

    @Test
    fun creditMemoReceiptFromCatalogMenu() {
        loggedInWithData()
        printerReady()
        val details = customerDetails("C0001")
        val (docNo, catalog) = document(details, "2002" to 5.0, creditMemo = true)

        printFromCatalog(catalog)

        val receipt = receipt()
        assertPrinted(receipt, " RETURN RECEIPT ", "Doc. No      : $docNo", "Customer     : C0001", "DescriptionQuantity",
            "Sunflower Oil 1L", "BOX", "Discount Amount ")
        // A credit memo prints only the return layout, never the order header.
        assertFalse(receipt.contains(" ORDER RECEIPT "))
        assertTrue(gv.salesHeaderDatabaseController.getOrder(db, docNo).printedOrderReceipt)
    }

    @Test
    fun receiptVariantFollowsHotSalesLinePriceAndDocumentType() {
        loggedInWithData()
        printerReady()
        val details = customerDetails("C0001")

        setup(hotSales = false, linePrice = false)
        // Each print here uses a fresh document from the same customer, so every receipt has its
        // own number.
        printFromCatalog(document(details, "1002" to 2.0).second)
        var receipt = receipt()
        assertPrinted(receipt, " ORDER RECEIPT ", "DescriptionQuantity", "Still Water 500ml")
        // Without line prices no " @" unit price text appears.
        assertFalse("no line prices", receipt.contains(" @"))

        setup(hotSales = true, linePrice = false)
        printFromCatalog(document(details, "1002" to 2.0).second)
        receipt = receipt()
        // With hot sales on and line prices off, the receipt becomes an invoice with a bare
        // description column.
        assertPrinted(receipt, " INVOICE ", "Description \n", "Still Water 500ml")
        assertFalse("no line prices", receipt.contains(" @"))

        setup(hotSales = true, linePrice = true)
        val (creditNo, catalog) = document(details, "1002" to 2.0, creditMemo = true)
        // A credit memo still prints a return receipt even with hot sales and line prices on.
        printFromCatalog(catalog)
        assertPrinted(receipt(), " RETURN RECEIPT ", "Customer     : Corner Shop Ltd", "Doc. No      : $creditNo", "Still Water 500ml")
    }

    @Test
    fun withBluetoothOffNothingIsSentAndTheOrderStaysUnprinted() {
        loggedInWithData()
        printerReady()
        val details = customerDetails("C0001")
        val (docNo, catalog) = document(details, "1001" to 1.0)
        // Bluetooth is switched off only after the document exists, so the failure comes from
        // printing itself.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)

        printFromCatalog(catalog)

        assertTrue(texts(ShadowDialog.getLatestDialog()).contains("\nFail To Open Port"))
        // The port output is never created, and the order keeps printedOrderReceipt false.
        assertFalse(printerPort.exists())
        assertFalse(gv.salesHeaderDatabaseController.getOrder(db, docNo).printedOrderReceipt)
    }

    @Test
    fun ordersToSendReportFromCartMenu() {
        loggedInWithData()
        printerReady()
        // Two customers each get one order, and both are expected on the orders-to-send report.
        val first = document(customerDetails("C0001"), "1001" to 2.0).first
        val second = document(customerDetails("C0002"), "2001" to 1.0).first
        val cart = openCart()

        printerPort.delete()
        cart.onOptionsItemSelected(RoboMenuItem(R.id.salesOrderCartMenuPrint))
        confirm()

        assertPrinted(receipt(), "ORDER TO SEND ", "$first - Corner Shop Ltd", "$second - Green Grocers", "Total GBP: ",
            "Report Date  : ${today()}", "User : K01")
    }

    @Test
    fun paymentsReportFromCartMenu() {
        loggedInWithData()
        printerReady()
        payment("C0002", "CASH", "PABC110001")
        payment("C0001", "CHEQUE", "PABC110002")
        val cart = openCart()
        val wheel = cart.findViewById<WheelPicker>(R.id.week_day_picker)
        // Two taps down the wheel select PAYMENTS, which switches the cart's print menu to the
        // payments report.
        tap(wheel, lower = true)
        tap(wheel, lower = true)
        assertEquals("PAYMENTS", wheel.currentItem)

        printerPort.delete()
        cart.onOptionsItemSelected(RoboMenuItem(R.id.salesOrderCartMenuPrint))
        confirm()

        assertPrinted(receipt(), " COLLECTION RECEIPT ", "Green Grocers - CASH", "Corner Shop Ltd - CHEQUE",
            "Cash Total: ", "Cheque Total: ", "User : John Carter")
    }

    // ---- private helpers ----

    private fun setup(hotSales: Boolean, linePrice: Boolean) {
        // A fresh SystemSetup carries the two flags, and each is written by its own update call.
        val setup = SystemSetupModel.SystemSetup()
        setup.hotSales = hotSales
        setup.linePriceOnOrderReceipt = linePrice
        gv.systemSetupDatabaseController.updateSystemSetupHotSales(setup, db)
        gv.systemSetupDatabaseController.updateSystemSetupLinePriceOnOrderReceipt(setup, db)
    }

    /** The printer logo where the image download leaves it. */
    private fun logo() {
        // Writes a blank 350 by 350 PNG as logo.png under filesDir/Products.
        val dir = File(RuntimeEnvironment.getApplication().filesDir, "Products").apply { mkdirs() }
        ImageIO.write(BufferedImage(350, 350, BufferedImage.TYPE_INT_RGB), "png", File(dir, "logo.png"))
    }

    /** A new order (or credit memo) from the customer's screen with the given lines, and the catalog it opens. */
    private fun document(details: SalesCustomerDetailsActivity, vararg lines: Pair<String, Double>, creditMemo: Boolean = false): Pair<String, SalesOrderCatalogActivity> {
        // The credit memo and new order buttons both start the catalog with the new document
        // number in the "docNo" extra.
        details.findViewById<View>(if (creditMemo) R.id.buttonNewCreditMemoCustomerDetails else R.id.textViewNewOrderCustomerDetails).performClick()
        val intent = shadowOf(details).nextStartedActivity
        val docNo = intent.getStringExtra("docNo")!!
        lines.forEach { (itemNo, qty) -> line(docNo, itemNo, qty) }
        // The catalog is built from the very intent the customer screen started.
        return docNo to Robolectric.buildActivity(SalesOrderCatalogActivity::class.java, intent).setup().get()
    }

    /** A line as the catalog writes it through SalesLine.addItemInOrder. */
    private fun line(docNo: String, itemNo: String, qty: Double) {
        // Name, unit, price and stock come from the stored item, so the printed text matches the
        // seed.
        val item = gv.itemDatabaseController.getItem(itemNo, db)
        val line = SalesLineModel.SalesLine()
        line.documentNo = docNo; line.itemNo = itemNo; line.itemName = item.description; line.itemUnit = item.salesUnitOfMeasure
        // The line amount is the unit price times the quantity, for example 2.5 × 4 = 10.0.
        line.itemUnitPrice = item.unitPrice; line.quantity = qty; line.lineAmount = item.unitPrice * qty
        line.lineAmountInclVat = line.lineAmount!! * (1 + item.vat / 100); line.nonDiscountPrice = item.unitPrice
        line.currentStock = item.stockQty; line.lastInvoice = false; line.orderDate = ""; line.returnReasonCode = ""
        // Each line is numbered 1000 above the last line number stored for the document.
        line.lineNo = gv.salesLineDatabaseController.getLastLineNo(db, docNo) + 1000
        line.salesPersonCode = "K01"; line.timeStamp = ""
        gv.salesLineDatabaseController.addItemInOrder(line, db)
    }

    /** A stored cash or cheque payment of K01 as the payment screen writes it. */
    private fun payment(customerNo: String, type: String, paymentNo: String) {
        val payment = PaymentModel.Payment()
        // Every payment made here is 40.0, dated today, with no linked document.
        payment.customerNo = customerNo; payment.documentAmount = 40.0; payment.documentDate = today(); payment.dueDate = today()
        payment.documentNo = ""; payment.paymentNo = paymentNo; payment.paymentType = type; payment.salesPersonCode = "K01"
        gv.paymentDatabaseController.newPayment(payment, db)
    }

    private fun printFromCatalog(catalog: SalesOrderCatalogActivity) {
        // The old output is removed so receipt() reads only the print confirmed next.
        printerPort.delete()
        catalog.onOptionsItemSelected(RoboMenuItem(R.id.salesOrderCatalogMenuPrint))
        confirm()
    }
}
