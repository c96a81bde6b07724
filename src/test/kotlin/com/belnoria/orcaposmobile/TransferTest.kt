package com.belnoria.orcaposmobile

import android.database.DatabaseUtils
import android.os.Bundle
import android.view.KeyEvent
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.Globals.SortSelection
import com.belnoria.orcaposmobile.Models.NoSeries
import com.belnoria.orcaposmobile.SalesActivities.Fragments.MyCalculatorFromTransfer
import com.belnoria.orcaposmobile.SalesActivities.TransferActivity
import com.belnoria.orcaposmobile.SalesActivities.TransferLinesActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TransferTest {

    private val db get() = DBHelper.database
    private val gv = GlobalVariables.Variables

    @Test
    fun aTransferIsCountedListedPrintedAndSentToTheErp() {
        var transfer = openTransfer()
        // Sorted by search description (the default sort).
        assertEquals(listOf("2001", "1001", "3001", "3002", "1002", "2002"), items(transfer))

        // Search by item number, then count: shelf with the + button, stock through the calculator.
        transfer.findViewById<TextView>(R.id.textViewTransferSearchLabel).performClick()
        val search = transfer.findViewById<EditText>(R.id.editTextTransferSearch1)
        search.setText("2002")
        search.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        assertEquals(listOf("2002"), items(transfer))
        row(transfer, 0).findViewById<Button>(R.id.buttonTransferShelfPlus).performClick()
        row(transfer, 0).findViewById<Button>(R.id.buttonTransferShelfPlus).performClick()
        calculate(transfer, "2002", "Stock Quantity", R.id.buttonOneCalc, R.id.buttonTwoCalc)
        transfer.findViewById<Button>(R.id.buttonTransferSearchCancel).performClick()
        idle(1)
        assertEquals(6, items(transfer).size)
        count(transfer, "1001", R.id.buttonTransferStockPlus)

        // Sorted by order lines, the counted items come first when the screen is opened again.
        val setup = gv.systemSetupDatabaseController.getSystemSetup(db)
        setup.sortSelection = SortSelection.ORDERLINES.name
        gv.systemSetupDatabaseController.updateSystemSetupSortOptions(setup, db)
        transfer = reopen()
        assertEquals(listOf("1001", "2002"), items(transfer).take(2))

        // The lines screen lists, filters and multi-deletes them.
        shadowOf(transfer).clickMenuItem(R.id.salesTransferMenuLines)
        val lines = Robolectric.buildActivity(TransferLinesActivity::class.java, shadowOf(transfer).nextStartedActivity).setup().get()
        idle(1)
        assertEquals(2, lineRows(lines).size)
        lines.findViewById<EditText>(R.id.editTextTransferLinesFilter).setText("cola")
        idle(1)
        assertEquals(listOf("1001 - "), lineRows(lines))
        lines.findViewById<ImageView>(R.id.imageViewTransferLinesDeleteControl).performClick()
        idle(1)
        lines.findViewById<RecyclerView>(R.id.recyclerViewTransferLines).getChildAt(0).performClick()
        lines.findViewById<ImageView>(R.id.imageViewTransferLinesDeleteControl).performClick()
        idle(1)
        assertEquals(listOf("2002"), transferLines().map { it.itemNo })
        // clearing the filter brings back the lines kept, not the one deleted
        lines.findViewById<EditText>(R.id.editTextTransferLinesFilter).setText("")
        idle(1)
        assertEquals(listOf("2002"), lineRows(lines).map { it.substringBefore(" ") })

        print(transfer)
        assertTrue(String(printerPort.readBytes(), Charsets.ISO_8859_1).contains("TRANSFER RECEIPT"))
        send(transfer)

        val sent = Erp.server.posted("newTransferLine").single()
        assertEquals("TABC110001", sent["DocumentNo"].asString)
        assertEquals("2002", sent["ItemNo"].asString)
        assertEquals("BOX", sent["LineUnit"].asString)
        assertEquals(2.0, sent["ShelfQuantity"].asDouble, 0.0)
        assertEquals(12.0, sent["StockQuantity"].asDouble, 0.0)
        assertTrue(sent["ReadyToSync"].asBoolean)
        assertEquals(emptyList<Any>(), transferLines())
        assertEquals(1L, DatabaseUtils.queryNumEntries(db, "PostedTransferLine", "DocumentNo=?", arrayOf("TABC110001")))
        assertEquals(10001, gv.noSeriesDatabaseController.getTransferData(db).lastUsedNo)
    }

    @Test
    fun theTransferSeriesIsMadeFromThePaymentSeriesWhenMissing() {
        val transfer = openTransfer()
        // A device activated before transfers existed: no Transfer series yet.
        val series = gv.noSeriesDatabaseController.readData(db).filter { it.type != "Transfer" }
        series.single { it.type == "Payment" }.noSeriesCode = "PABC7"
        gv.noSeriesDatabaseController.deleteAllData(db)
        gv.noSeriesDatabaseController.insertNoSeries(series, db)
        count(transfer, "1001", R.id.buttonTransferShelfPlus)
        print(transfer)
        send(transfer)

        assertEquals(listOf("TABC710001"), Erp.server.posted("newTransferLine").map { it["DocumentNo"].asString })
        val made: NoSeries = gv.noSeriesDatabaseController.getTransferData(db)
        assertEquals("TABC7", made.noSeriesCode)
        assertEquals(10001, made.lastUsedNo)
    }

    @Test
    fun aFailedSendTakesTheTransferOffTheErpAndKeepsItsLines() {
        val transfer = openTransfer()
        count(transfer, "1001", R.id.buttonTransferShelfPlus)
        count(transfer, "1002", R.id.buttonTransferStockPlus)
        print(transfer)

        // A line refused: the document is deleted on the server, its number is not used up.
        Erp.server.failNext("newTransferLine")
        send(transfer)
        assertTrue(Erp.server.requests.contains("GET /deleteTransferLines/TABC110001"))
        assertEquals(2, transferLines().size)
        assertEquals(10000, gv.noSeriesDatabaseController.getTransferData(db).lastUsedNo)

        // The lines stored but not marked ready: they are deleted on the server again (the number is spent by then).
        Erp.server.failNext("updateReadyToSyncInLines", 500)
        send(transfer)
        assertEquals(emptyList<Any>(), Erp.server.posted("newTransferLine"))
        assertEquals(2, transferLines().size)

        send(transfer)
        assertEquals(listOf("TABC110002", "TABC110002"), Erp.server.posted("newTransferLine").map { it["DocumentNo"].asString })
        assertEquals(emptyList<Any>(), transferLines())
    }

    @Test
    fun aTransferIsSentOnlyAfterItsReceiptIsPrinted() {
        val transfer = openTransfer()
        count(transfer, "1001", R.id.buttonTransferShelfPlus)
        shadowOf(transfer).clickMenuItem(R.id.salesTransferMenuSend)
        assertEquals("You must print a transfer receipt before sending a transfer!", alert(transfer))
        dismissAlert(transfer)

        // Printed, then changed: the receipt no longer matches, so it must be printed again.
        print(transfer)
        count(transfer, "1001", R.id.buttonTransferShelfPlus)
        shadowOf(transfer).clickMenuItem(R.id.salesTransferMenuSend)
        assertEquals("You must print a transfer receipt before sending a transfer!", alert(transfer))
        assertTrue(Erp.server.requests.none { it.contains("newTransferLine") })

        print(transfer)
        send(transfer)
        assertEquals(2.0, Erp.server.posted("newTransferLine").single()["ShelfQuantity"].asDouble, 0.0)
    }

    // ------------------------------------------------------------------ helpers

    /**
     * Activated device with the Transfer licence, K01 logged in, a full data update through the update screen
     * (items and units come from the ERP replacement), then the dashboard's transfer button.
     */
    private fun openTransfer(): TransferActivity {
        main = loggedInWithData(mapOf("Transfer" to true))
        printerReady()
        return reopen()
    }

    private lateinit var main: MainActivity

    /** Opens the transfer screen with the dashboard's transfer button. */
    private fun reopen(): TransferActivity {
        val transfer = startFrom(main, R.id.buttonTransferShopMainActivity, TransferActivity::class.java)
        idle(1)
        return transfer
    }

    private fun list(transfer: TransferActivity) = transfer.findViewById<RecyclerView>(R.id.recyclerViewTransferList)

    /** The item numbers of the list, in its order. */
    private fun items(transfer: TransferActivity): List<String> {
        idle(1)
        val adapter = list(transfer).adapter!!
        return (0 until adapter.itemCount).map { transfer.data[it].itemNo!! }
    }

    private fun row(transfer: TransferActivity, position: Int): android.view.View {
        list(transfer).scrollToPosition(position)
        idle(1)
        return list(transfer).findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Taps a quantity button on the item's tile. */
    private fun count(transfer: TransferActivity, itemNo: String, buttonId: Int) {
        row(transfer, transfer.data.indexOfFirst { it.itemNo == itemNo }).findViewById<Button>(buttonId).performClick()
        idle(1)
    }

    /**
     * Enters a quantity with MyCalculatorFromTransfer, opened with the arguments the tile's quantity tap gives it (the tap
     * itself parses the shown quantity, a hidden-format text, so it can't run here); closing the calculator sends the line.
     */
    private fun calculate(transfer: TransferActivity, itemNo: String, quantityType: String, vararg keys: Int) {
        val position = transfer.data.indexOfFirst { it.itemNo == itemNo }
        val calculator = MyCalculatorFromTransfer().newInstance(transfer.data[position])
        calculator.arguments = Bundle().apply {
            putDouble("qty", 0.0)
            putInt("position", position)
            putString("calcType", "quantity")
            putString("quantityType", quantityType)
        }
        calculator.show(transfer.fragmentManager, "MyCalculator")
        idle(1)
        keys.forEach { calculator.view!!.findViewById<Button>(it).performClick() }
        calculator.dismiss()
        idle(1)
    }

    private fun lineRows(lines: TransferLinesActivity): List<String> {
        val list = lines.findViewById<RecyclerView>(R.id.recyclerViewTransferLines)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.textViewTransferLineRowItemNo).text.toString() }
    }

    private fun transferLines() = gv.transferListDatabaseController.readData(db, "K01").map { it!! }

    private fun print(transfer: TransferActivity) {
        shadowOf(transfer).clickMenuItem(R.id.salesTransferMenuPrint)
        confirm()
    }

    private fun send(transfer: TransferActivity) {
        shadowOf(transfer).clickMenuItem(R.id.salesTransferMenuSend)
        confirm()
    }
}
