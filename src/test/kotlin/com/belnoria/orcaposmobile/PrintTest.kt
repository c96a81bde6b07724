package com.belnoria.orcaposmobile

import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.Models.PaymentModel
import com.belnoria.orcaposmobile.Models.SalesLineModel
import com.belnoria.orcaposmobile.Models.SystemSetupModel
import com.belnoria.orcaposmobile.SalesActivities.SalesCustomerDetailsActivity
import com.belnoria.orcaposmobile.SalesActivities.SalesOrderCartActivity
import com.belnoria.orcaposmobile.SalesActivities.SalesOrderCatalogActivity
import com.belnoria.orcaposmobile.SalesActivities.SalesUpdateActivity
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
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import javax.imageio.ImageIO

/** Issue 11: the receipts and reports the app prints (jobs 17 and 28), as the printer stand-in receives them. */
@RunWith(RobolectricTestRunner::class)
class PrintTest {

    private val gv = GlobalVariables.Variables
    private val db get() = DBHelper.database
    private val port = File(System.getProperty("java.io.tmpdir"), "stario-BT_Star_Micronics.prn")

    @Test
    fun orderReceiptFromCatalogMenuCarriesTheOrderWithLogoAndMarksItPrinted() {
        loggedInWithData()
        logo()
        val details = customerDetails("C0001")
        val (docNo, catalog) = document(details, "1001" to 3.0, "2001" to 2.0)

        printFromCatalog(catalog)

        val receipt = receipt()
        assertPrinted(receipt, " ORDER RECEIPT ", "Order No     : $docNo", "Customer     : C0001",
            "Cola 330ml Can", "CASE @", "Basmati Rice 5kg", "BAG @", "Net Total ", "VAT Total ", "Total GBP ",
            "Address   : Unit 3, Back Lane", "User : K01")
        // StarBitmap's raster of the 375-dot logo (175x175 scaled, 200 dots left padding): 47 bytes a row, 128 + 47 rows
        val raster = receipt.indexOf(String(byteArrayOf(0x1D, 'v'.code.toByte(), '0'.code.toByte(), 0, 47, 0, 128.toByte(), 0), Charsets.ISO_8859_1))
        assertTrue("logo raster before the company name", raster in 0 until receipt.indexOf("Sample Wholesale Ltd"))
        assertTrue(receipt.contains(String(byteArrayOf(0x1D, 'v'.code.toByte(), '0'.code.toByte(), 0, 47, 0, 47, 0), Charsets.ISO_8859_1)))
        assertTrue(gv.salesHeaderDatabaseController.getOrder(db, docNo).printedOrderReceipt)
        assertTrue(catalog.isFinishing)
    }

    @Test
    fun invoiceReceiptFromCartPrintSwipeInHotSales() {
        loggedInWithData()
        setup(hotSales = true, linePrice = true)
        val details = customerDetails("C0001")
        val (docNo, _) = document(details, "3001" to 4.0)
        val cart = cart()

        port.delete()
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
        val details = customerDetails("C0001")
        val (docNo, catalog) = document(details, "2002" to 5.0, creditMemo = true)

        printFromCatalog(catalog)

        val receipt = receipt()
        assertPrinted(receipt, " RETURN RECEIPT ", "Doc. No      : $docNo", "Customer     : C0001", "DescriptionQuantity",
            "Sunflower Oil 1L", "BOX", "Discount Amount ")
        assertFalse(receipt.contains(" ORDER RECEIPT "))
        assertTrue(gv.salesHeaderDatabaseController.getOrder(db, docNo).printedOrderReceipt)
    }

    @Test
    fun receiptVariantFollowsHotSalesLinePriceAndDocumentType() {
        loggedInWithData()
        val details = customerDetails("C0001")

        setup(hotSales = false, linePrice = false)
        printFromCatalog(document(details, "1002" to 2.0).second)
        var receipt = receipt()
        assertPrinted(receipt, " ORDER RECEIPT ", "DescriptionQuantity", "Still Water 500ml")
        assertFalse("no line prices", receipt.contains(" @"))

        setup(hotSales = true, linePrice = false)
        printFromCatalog(document(details, "1002" to 2.0).second)
        receipt = receipt()
        assertPrinted(receipt, " INVOICE ", "Description \n", "Still Water 500ml")
        assertFalse("no line prices", receipt.contains(" @"))

        setup(hotSales = true, linePrice = true)
        val (creditNo, catalog) = document(details, "1002" to 2.0, creditMemo = true)
        printFromCatalog(catalog)
        assertPrinted(receipt(), " RETURN RECEIPT ", "Customer     : Corner Shop Ltd", "Doc. No      : $creditNo", "Still Water 500ml")
    }

    @Test
    fun withBluetoothOffNothingIsSentAndTheOrderStaysUnprinted() {
        loggedInWithData()
        val details = customerDetails("C0001")
        val (docNo, catalog) = document(details, "1001" to 1.0)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)

        printFromCatalog(catalog)

        assertTrue(texts(ShadowDialog.getLatestDialog()).contains("\nFail To Open Port"))
        assertFalse(port.exists())
        assertFalse(gv.salesHeaderDatabaseController.getOrder(db, docNo).printedOrderReceipt)
    }

    @Test
    fun ordersToSendReportFromCartMenu() {
        loggedInWithData()
        val first = document(customerDetails("C0001"), "1001" to 2.0).first
        val second = document(customerDetails("C0002"), "2001" to 1.0).first
        val cart = cart()

        port.delete()
        cart.onOptionsItemSelected(RoboMenuItem(R.id.salesOrderCartMenuPrint))
        confirm()

        assertPrinted(receipt(), "ORDER TO SEND ", "$first - Corner Shop Ltd", "$second - Green Grocers", "Total GBP: ",
            "Report Date  : ${today()}", "User : K01")
    }

    @Test
    fun paymentsReportFromCartMenu() {
        loggedInWithData()
        payment("C0002", "CASH", "PABC110001")
        payment("C0001", "CHEQUE", "PABC110002")
        val cart = cart()
        val wheel = cart.findViewById<WheelPicker>(R.id.week_day_picker)
        tap(wheel, lower = true)
        tap(wheel, lower = true)
        assertEquals("PAYMENTS", wheel.currentItem)

        port.delete()
        cart.onOptionsItemSelected(RoboMenuItem(R.id.salesOrderCartMenuPrint))
        confirm()

        assertPrinted(receipt(), " COLLECTION RECEIPT ", "Green Grocers - CASH", "Corner Shop Ltd - CHEQUE",
            "Cash Total: ", "Cheque Total: ", "User : John Carter")
    }

    // ---- private helpers ----

    /** Activated device, K01 logged in, a full data update through the update screen, Bluetooth on. */
    private fun loggedInWithData(flags: Map<String, Any> = emptyMap()) {
        activatedDevice(flags)
        gv.g_SalesOrderCatalogActivity = null
        gv.g_SalesOrderCartActivity = null
        gv.g_SalesCustomerDetailsActivity = null
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.editTextUserNameLoginActivity).setText("K01")
        login.findViewById<EditText>(R.id.editTextUserPasswordLoginActivity).setText("1234")
        login.findViewById<Button>(R.id.buttonSignInLoginActivity).performClick()
        idle()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.buttonUpdateShopMainActivity).performClick()
        val update = Robolectric.buildActivity(SalesUpdateActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        update.findViewById<View>(R.id.imageButtonEntryShopUpdateActivity).performClick()
        idle(1)
        (update.supportFragmentManager.findFragmentByTag("SalesUpdateDialogFragment") as DialogFragment)
            .requireView().findViewById<Button>(R.id.buttonYesUDF).performClick()
        idle(8)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        port.delete()
    }

    private fun setup(hotSales: Boolean, linePrice: Boolean) {
        val setup = SystemSetupModel.SystemSetup()
        setup.hotSales = hotSales
        setup.linePriceOnOrderReceipt = linePrice
        gv.systemSetupDatabaseController.updateSystemSetupHotSales(setup, db)
        gv.systemSetupDatabaseController.updateSystemSetupLinePriceOnOrderReceipt(setup, db)
    }

    /** The printer logo where the image download leaves it. */
    private fun logo() {
        val dir = File(RuntimeEnvironment.getApplication().filesDir, "Products").apply { mkdirs() }
        ImageIO.write(BufferedImage(350, 350, BufferedImage.TYPE_INT_RGB), "png", File(dir, "logo.png"))
    }

    private fun customerDetails(customerNo: String): SalesCustomerDetailsActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), SalesCustomerDetailsActivity::class.java)
            .putExtra("customerNo", customerNo).putExtra("customerName", customerNo)
        return Robolectric.buildActivity(SalesCustomerDetailsActivity::class.java, intent).setup().get()
    }

    /** A new order (or credit memo) from the customer's screen with the given lines, and the catalog it opens. */
    private fun document(details: SalesCustomerDetailsActivity, vararg lines: Pair<String, Double>, creditMemo: Boolean = false): Pair<String, SalesOrderCatalogActivity> {
        details.findViewById<View>(if (creditMemo) R.id.buttonNewCreditMemoCustomerDetails else R.id.textViewNewOrderCustomerDetails).performClick()
        val intent = shadowOf(details).nextStartedActivity
        val docNo = intent.getStringExtra("docNo")!!
        lines.forEach { (itemNo, qty) -> line(docNo, itemNo, qty) }
        return docNo to Robolectric.buildActivity(SalesOrderCatalogActivity::class.java, intent).setup().get()
    }

    /** A line as the catalog writes it through SalesLine.addItemInOrder. */
    private fun line(docNo: String, itemNo: String, qty: Double) {
        val item = gv.itemDatabaseController.getItem(itemNo, db)
        val line = SalesLineModel.SalesLine()
        line.documentNo = docNo; line.itemNo = itemNo; line.itemName = item.description; line.itemUnit = item.salesUnitOfMeasure
        line.itemUnitPrice = item.unitPrice; line.quantity = qty; line.lineAmount = item.unitPrice * qty
        line.lineAmountInclVat = line.lineAmount!! * (1 + item.vat / 100); line.nonDiscountPrice = item.unitPrice
        line.currentStock = item.stockQty; line.lastInvoice = false; line.orderDate = ""; line.returnReasonCode = ""
        line.lineNo = gv.salesLineDatabaseController.getLastLineNo(db, docNo) + 1000
        line.salesPersonCode = "K01"; line.timeStamp = ""
        gv.salesLineDatabaseController.addItemInOrder(line, db)
    }

    /** A stored cash or cheque payment of K01 as the payment screen writes it. */
    private fun payment(customerNo: String, type: String, paymentNo: String) {
        val payment = PaymentModel.Payment()
        payment.customerNo = customerNo; payment.documentAmount = 40.0; payment.documentDate = today(); payment.dueDate = today()
        payment.documentNo = ""; payment.paymentNo = paymentNo; payment.paymentType = type; payment.salesPersonCode = "K01"
        gv.paymentDatabaseController.newPayment(payment, db)
    }

    private fun printFromCatalog(catalog: SalesOrderCatalogActivity) {
        port.delete()
        catalog.onOptionsItemSelected(RoboMenuItem(R.id.salesOrderCatalogMenuPrint))
        confirm()
    }

    private fun cart(): SalesOrderCartActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.buttonOrderCartShopMainActivity).performClick()
        return Robolectric.buildActivity(SalesOrderCartActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    private fun confirm() {
        idle(1)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle(1)
    }

    /** What the printer stand-in received for the last print job. */
    private fun receipt(): String = if (port.exists()) String(port.readBytes(), Charsets.ISO_8859_1) else ""

    private fun assertPrinted(receipt: String, vararg parts: String) =
        parts.forEach { assertTrue("'$it' in:\n$receipt", receipt.contains(it)) }

    private fun today() = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(Calendar.getInstance().time)

    private fun texts(dialog: Dialog?): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (v is TextView) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        dialog?.window?.decorView?.let { walk(it) }
        return out
    }

    /** A finger tap on the upper or lower half of a view (a wheel picker steps back or on). */
    private fun tap(v: View, lower: Boolean) {
        val x = v.width / 2f
        val y = if (lower) v.height * 0.8f else v.height * 0.2f
        val t = SystemClock.uptimeMillis()
        MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0).let { v.dispatchTouchEvent(it); it.recycle() }
        MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0).let { v.dispatchTouchEvent(it); it.recycle() }
        idle(1)
    }

    /** Records the texts a list draws (its swipe buttons' labels) and where they are drawn. */
    private class LabelCanvas(bitmap: Bitmap) : Canvas(bitmap) {
        val labels = HashMap<String, Float>()
        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            labels[text] = x
            super.drawText(text, x, y, paint)
        }
    }

    /** Swipes row [pos] of [list] to the left with a finger, as a user does, then taps the button labelled [label]. */
    private fun swipeTap(list: RecyclerView, pos: Int, label: String) {
        list.scrollToPosition(pos)
        idle(1)
        val row = list.findViewHolderForAdapterPosition(pos)!!.itemView
        val y = (row.top + row.bottom) / 2f
        val w = list.width.toFloat()
        val t0 = SystemClock.uptimeMillis()
        fun touch(action: Int, x: Float, t: Long) =
            MotionEvent.obtain(t0, t, action, x, y, 0).let { list.dispatchTouchEvent(it); it.recycle() }
        val canvas = LabelCanvas(Bitmap.createBitmap(list.width, list.height, Bitmap.Config.ARGB_8888))
        touch(MotionEvent.ACTION_DOWN, w * 0.95f, t0)
        for (i in 1..9) touch(MotionEvent.ACTION_MOVE, w * (0.95f - 0.1f * i), t0 + 16L * i)
        list.draw(canvas)
        touch(MotionEvent.ACTION_UP, w * 0.05f, t0 + 160)
        idle(1)
        list.draw(canvas)
        val x = canvas.labels.getValue(label) + 2f
        val t1 = SystemClock.uptimeMillis()
        MotionEvent.obtain(t1, t1, MotionEvent.ACTION_DOWN, x, y, 0).let { list.dispatchTouchEvent(it); it.recycle() }
        MotionEvent.obtain(t1, t1 + 50, MotionEvent.ACTION_UP, x, y, 0).let { list.dispatchTouchEvent(it); it.recycle() }
        idle(1)
    }
}
