/*
 * Shows transfer lines as RecyclerView rows and lets the user change each line's shelf and stock
 * quantities with plus/minus buttons or a calculator dialog. Each bind reloads the line's
 * quantities, units and stock figure from the database for the current sales person, so the stored
 * transfer line is the source of truth. Every quantity change goes through addItemInTransferList,
 * which inserts, updates or deletes the stored line and then redraws the row. Unit changes come in
 * through changeLineUnit, and updateList swaps the whole backing list. Row size follows the
 * parent's measured size and the activity's tablet flag, and company settings can collapse the
 * shelf or stock area.
 */
package com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter

import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.DatabaseController.TableController.CompanyDatabaseController
import com.belnoria.orcaposmobile.Globals.ExtensionFunctions
import com.belnoria.orcaposmobile.Globals.GlobalFunctions
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.Globals.MyMediaPlayer
import com.belnoria.orcaposmobile.Models.TransferLineModel
import com.belnoria.orcaposmobile.Models.TransferViewModel
import com.belnoria.orcaposmobile.R
import com.belnoria.orcaposmobile.SalesActivities.Fragments.MyCalculatorFromTransfer
import com.belnoria.orcaposmobile.SalesActivities.TransferActivity

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Adapter over TransferViewModel.TransferLine items; the activity is used as context, as
 * fragment-manager source, and for its tabletLayout flag.
 */
class TransferListAdapter(
    allTransferViewModel: List<TransferViewModel.TransferLine>,
    private val metrics: DisplayMetrics,
    val context: TransferActivity
):
    RecyclerView.Adapter<TransferListAdapter.TransferLineViewHolder>() {

    private var itemWidth = 0
    private var itemMargin = 0

    /**
     * Set to true by every quantity change made through the row buttons.
     */
    var addItemStatus: Boolean = false
    /**
     * Row position of the most recent button-driven quantity change.
     */
    var insertPosition = 0

    val globalVariables = GlobalVariables.Variables
    val globalFunctions = GlobalFunctions()
    var dbHelper = DBHelper.DatabaseConn
    var companyDatabaseController = CompanyDatabaseController.DatabaseController
    var extensionFunctions = ExtensionFunctions()
    val player = MyMediaPlayer()

    /**
     * Backing list for the rows; replaced by updateList.
     */
    private var allTransferModel: List<TransferViewModel.TransferLine> = allTransferViewModel
    /**
     * Device language code, checked when parsing the displayed quantity in
     * openQuantityCalculatorFragment.
     */
    val lCode = Locale.getDefault().language

    override fun getItemCount(): Int {
        return allTransferModel.size
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): TransferLineViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(
            R.layout.transfer_line_row,
            parent,
            false
        )
        val itemHeight: Int
        val itemListWidth: Int

        // Rows are a third of the parent's measured height; on tablets they are also capped at
        // half its width. For example, a parent measuring 900 by 1200 gives rows 300 high and 450
        // wide. Phones pass width 0, which setData reads as no width cap.
        return if (context.tabletLayout){
            itemHeight = (parent.measuredHeight ) / 3
            itemListWidth = (parent.measuredWidth) / 2
            TransferLineViewHolder(itemView, itemHeight, itemListWidth)
        }
        else{
            itemHeight = (parent.measuredHeight ) / 3
            TransferLineViewHolder(itemView, itemHeight, 0)
        }
    }

    override fun onBindViewHolder(
        holder: TransferLineViewHolder,
        position: Int
    ) {
        // Binding does the full database reload and listener setup for the line at this position.
        holder.setData(allTransferModel[position], position)
    }

    /**
     * Holds the row views plus the size caps computed in onCreateViewHolder.
     */
    inner class TransferLineViewHolder(transferLineRow: View, val height: Int, val width: Int) : RecyclerView.ViewHolder(
        transferLineRow
    ){
        var currentTransferLineRow: ConstraintLayout = transferLineRow as ConstraintLayout
        var layout: ConstraintLayout = currentTransferLineRow.findViewById(R.id.constraintLayoutTransferMain)
        var textViewDescription: TextView = currentTransferLineRow.findViewById(R.id.textViewTransferItemDescription)
        var textViewSize: TextView = currentTransferLineRow.findViewById(R.id.textViewTransferItemSize)
        var textViewStock: TextView = currentTransferLineRow.findViewById(R.id.textViewTransferItemStock)
        var textViewStockImage: TextView = currentTransferLineRow.findViewById(R.id.textViewTransferItemStockImage)
        var textViewShelfQuantity: TextView = currentTransferLineRow.findViewById(R.id.textViewShelfQuantity)
        var textViewStockQuantity: TextView = currentTransferLineRow.findViewById(R.id.textViewStockQuantity)
        var buttonShelfMinus: Button = currentTransferLineRow.findViewById(R.id.buttonTransferShelfMinus)
        var buttonShelfPlus: Button = currentTransferLineRow.findViewById(R.id.buttonTransferShelfPlus)
        var buttonStockMinus: Button = currentTransferLineRow.findViewById(R.id.buttonTransferStockMinus)
        var buttonStockPlus: Button = currentTransferLineRow.findViewById(R.id.buttonTransferStockPlus)
        var imageViewItem: ImageView = currentTransferLineRow.findViewById(R.id.imageViewTransferItem)
        val recyclerView: RecyclerView = currentTransferLineRow.findViewById(R.id.recyclerViewTransferItemUnits)
        var shelfLayout: ConstraintLayout = currentTransferLineRow.findViewById(R.id.constraintLayoutTransferShelfQuantity)
        var stockLayout: ConstraintLayout = currentTransferLineRow.findViewById(R.id.constraintLayoutTransferStockQuantity)

        fun setData(transferLine: TransferViewModel.TransferLine, position: Int) {

            // The nested unit list is detached before it is rebuilt, so a recycled row does not
            // keep the previous item's unit adapter while it is refilled.
            recyclerView.adapter = null
            // Company settings are read on every bind and decide at the end which quantity areas
            // stay visible.
            val company = companyDatabaseController.readData(dbHelper.database)
            currentTransferLineRow.maxHeight = height
            if (width != 0){
                currentTransferLineRow.maxWidth = width
            }

            // Stored quantities overwrite the in-memory values here, which is why
            // addItemInTransferList saves before it asks for a redraw. Both lookups use the item
            // number and the current user's sales person code, and the !! operators throw if
            // either is null.
            transferLine.shelfQuantity = globalVariables.transferListDatabaseController.getLineShelfQuantity(
                dbHelper.database,
                transferLine.itemNo!!,
                dbHelper.currentUser!!.salesPersonCode!!
            )
            transferLine.stockQuantity = globalVariables.transferListDatabaseController.getLineStockQuantity(
                dbHelper.database,
                transferLine.itemNo!!,
                dbHelper.currentUser!!.salesPersonCode!!
            )
            transferLine.unitList = globalVariables.itemUnitDatabaseController.getItemUnits(
                transferLine.itemNo!!,
                dbHelper.database
            )
            // stockQty is a separate figure from stockQuantity. It is shown in the stock label and
            // chooses the stock icon.
            transferLine.stockQty = globalFunctions.getTransferStock(transferLine.itemNo!!)

            textViewDescription.text = transferLine.description?.toUpperCase()
            // For example, a pack size of 6 and a unit size of 1.5 show as 6x1.5.
            textViewSize.text = transferLine.packSize + "x" + transferLine.unitSize
            textViewStock.text = extensionFunctions.strQty(transferLine.stockQty)
            // Zero counts as in stock; only negative values get the out-of-stock icon.
            if(transferLine.stockQty >= 0){
                textViewStockImage.setBackgroundResource(R.drawable.ic_stock_in_svg)
            }
            else{
                textViewStockImage.setBackgroundResource(R.drawable.ic_stock_out_svg)
            
            }
            // Fills the nested unit list from the units just loaded and passes this adapter along
            // with the line.
            globalFunctions.fillTransferUnitList(
                transferLine.unitList!!,
                context,
                recyclerView,
                transferLine,
                this@TransferListAdapter
            )
            // The product picture is looked up as Products/<itemNo>.jpg under the app's files
            // directory. If that file is absent, a placeholder image is shown.
            val path = File(context.filesDir, "Products")
            val file = File(path, transferLine.itemNo + ".jpg")
            if (!file.exists()) {
                imageViewItem.setImageResource(R.drawable.no_image)
            } else {
                val bitmap = BitmapFactory.decodeFile(file.path)
                imageViewItem.setImageBitmap(bitmap)
            }

            textViewShelfQuantity.text = extensionFunctions.strQty(transferLine.shelfQuantity)
            textViewStockQuantity.text = extensionFunctions.strQty(transferLine.stockQuantity)

            // Plus has no upper limit. Each tap is saved at once, and the row is redrawn with the
            // stored values.
            buttonShelfPlus.setOnClickListener(object: View.OnClickListener{
                override fun onClick(v: View?) {
                    transferLine.shelfQuantity += 1
                    this@TransferListAdapter.addItemStatus = true
                    this@TransferListAdapter.insertPosition = position
                    addItemInTransferList(transferLine, position)
                    player.playForCalculator(context, R.raw.multimedia_click)
                }
            })

            buttonStockPlus.setOnClickListener(object: View.OnClickListener{
                override fun onClick(v: View?) {
                    transferLine.stockQuantity += 1
                    this@TransferListAdapter.addItemStatus = true
                    this@TransferListAdapter.insertPosition = position
                    addItemInTransferList(transferLine, position)
                    player.playForCalculator(context, R.raw.multimedia_click)
                }
            })

            // Quantities never drop below zero. A value of 2.5 becomes 1.5, and a fraction such as
            // 0.4 goes straight to 0. At 0 nothing is stored, but the click sound still plays.
            buttonShelfMinus.setOnClickListener(object: View.OnClickListener{
                override fun onClick(v: View?) {
                    if (transferLine.shelfQuantity >= 1){
                        transferLine.shelfQuantity -= 1
                        this@TransferListAdapter.addItemStatus = true
                        this@TransferListAdapter.insertPosition = position
                        addItemInTransferList(transferLine, position)
                    }
                    else if ((transferLine.shelfQuantity > 0) && (transferLine.shelfQuantity < 1)){
                        transferLine.shelfQuantity = 0.0
                        this@TransferListAdapter.addItemStatus = true
                        this@TransferListAdapter.insertPosition = position
                        addItemInTransferList(transferLine, position)
                    }
                    player.playForCalculator(context, R.raw.multimedia_click_minus)
                }
            })

            // Same stepping rules as the shelf minus button, applied to the stock quantity.
            buttonStockMinus.setOnClickListener(object: View.OnClickListener{
                override fun onClick(v: View?) {
                    if (transferLine.stockQuantity >= 1){
                        transferLine.stockQuantity -= 1
                        this@TransferListAdapter.addItemStatus = true
                        this@TransferListAdapter.insertPosition = position
                        addItemInTransferList(transferLine, position)
                    }
                    else if ((transferLine.stockQuantity > 0) && (transferLine.stockQuantity < 1)){
                        transferLine.stockQuantity = 0.0
                        this@TransferListAdapter.addItemStatus = true
                        this@TransferListAdapter.insertPosition = position
                        addItemInTransferList(transferLine, position)
                    }
                    player.playForCalculator(context, R.raw.multimedia_click_minus)
                }
            })

            // The calculator starts from the text shown in the row, so it opens with the formatted
            // quantity.
            textViewShelfQuantity.setOnClickListener(object:  View.OnClickListener{
                override fun onClick(v: View?) {
                    openQuantityCalculatorFragment(transferLine, "Shelf Quantity", textViewShelfQuantity.text.toString(), position)
                }
            })

            textViewStockQuantity.setOnClickListener(object:  View.OnClickListener{
                override fun onClick(v: View?) {
                    openQuantityCalculatorFragment(transferLine, "Stock Quantity", textViewStockQuantity.text.toString(), position)
                }
            })

            // An INVISIBLE view still takes up space, so a hidden area is also shrunk. On tablets
            // it gets zero min and max height, and the remaining area is fixed at 75 pixels. On
            // phones the percent height drops to 0.001 of the parent.
            if (context.tabletLayout){
                if (!company.transferShelfVisible){
                    shelfLayout.maxHeight = 0
                    shelfLayout.minHeight = 0
                    shelfLayout.visibility = View.INVISIBLE
                    var stockLayoutParams = stockLayout.layoutParams as ConstraintLayout.LayoutParams
                    // LayoutParams heights are in pixels, so 75 is not scaled by screen density.
                    stockLayoutParams.height = 75
                    stockLayout.layoutParams = stockLayoutParams
                    stockLayout.requestLayout()
                }
                if (!company.transferStockVisible){
                    stockLayout.maxHeight = 0
                    stockLayout.minHeight = 0
                    stockLayout.visibility = View.INVISIBLE
                    var shelfLayoutParams = shelfLayout.layoutParams as ConstraintLayout.LayoutParams
                    shelfLayoutParams.height = 75
                    shelfLayout.layoutParams = shelfLayoutParams
                    shelfLayout.requestLayout()
                }
            }
            else{
                if (!company.transferShelfVisible){
                    var shelfLayoutParams = shelfLayout.layoutParams as ConstraintLayout.LayoutParams
                    shelfLayoutParams.matchConstraintPercentHeight = 0.001f
                    shelfLayout.layoutParams = shelfLayoutParams
                    shelfLayout.visibility = View.INVISIBLE
                }
                if (!company.transferStockVisible){
                    var stockLayoutParams = stockLayout.layoutParams as ConstraintLayout.LayoutParams
                    stockLayoutParams.matchConstraintPercentHeight = 0.001f
                    stockLayout.layoutParams = stockLayoutParams
                    stockLayout.visibility = View.INVISIBLE
                }
            }
        }

        /**
         * Converts density-independent pixels to pixels with rounding. For example, 48 dp at
         * density 2.0 gives 96 px.
         */
        private fun dpToPx(dp: Int, constraintLayout: ConstraintLayout): Int {
            return Math.round(dp * constraintLayout.resources.displayMetrics.density)
        }
    }

    /**
     * Sets the chosen unit on the matching line in the global transfer list and saves it, then
     * redraws that line's row. The !! operators throw if no line has this item number.
     */
    fun changeLineUnit(itemNo:String, unitOfMeasureCode: String){
        val myLine = globalVariables.g_TransferList!!.find { l -> l!!.itemNo!! == itemNo }
        // The row index is found by equality within this adapter's list, so it depends on the
        // global list and this list holding equal lines.
        val insertPosition = allTransferModel.indexOf(myLine)
        myLine!!.selectedUnit = unitOfMeasureCode
        // Each stored change in this adapter sets printTransferReceipt to false.
        globalVariables.printTransferReceipt = false
        globalVariables.transferListDatabaseController.updateLineUnit(
            itemNo,
            unitOfMeasureCode,
            dbHelper.currentUser!!.salesPersonCode!!,
            dbHelper.database
        )
        notifyItemChanged(insertPosition)
    }

    /**
     * Saves the line's current quantities. With no stored line, a new one is inserted. If both
     * quantities are zero, the stored line is deleted. Otherwise the stored quantities are
     * updated.
     */
    fun addItemInTransferList(
        transferLine: TransferViewModel.TransferLine,
        position: Int
    ) {
        val exist = globalVariables.transferListDatabaseController.getLine(
            dbHelper.database,
            transferLine.itemNo!!,
            dbHelper.currentUser!!.salesPersonCode!!
        )
        // A null result or a result with no item number both mean the line is not stored yet.
        if (exist == null || exist.itemNo == null){
            val calendar = Calendar.getInstance()
            // The stored timestamp is one day ahead of the current time, in dd/MM/yyyy HH:mm:ss
            // form with English digits and names.
            calendar.add(Calendar.DATE, 1)
            val currentDate = calendar.time
            val dateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(currentDate)
            val hourFormat = SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).format(currentDate)

            val date = dateFormat + " " + hourFormat

            val tempLine = TransferLineModel.TransferLine()
            tempLine.itemNo = transferLine.itemNo
            tempLine.salesPersonCode = dbHelper.currentUser?.salesPersonCode
            tempLine.itemName = transferLine.description
            tempLine.baseUnitOfMeasure = transferLine.baseUnitOfMeasure
            tempLine.lineUnit = transferLine.selectedUnit
            tempLine.stockQuantity = transferLine.stockQuantity
            tempLine.shelfQuantity = transferLine.shelfQuantity
            // Box quantity is the sum of both quantities only for the BOX unit. For example, shelf
            // 2 and stock 3 give 5. Any other unit gives 0.
            if (tempLine.lineUnit == "BOX"){
                tempLine.boxQuantity = transferLine.shelfQuantity + transferLine.stockQuantity
            }
            else{
                tempLine.boxQuantity = 0.0
            }
            tempLine.date = date
            tempLine.vehicleRegNo = ""
            globalVariables.transferListDatabaseController.addItemInTransferList(tempLine,dbHelper.database )
            globalVariables.printTransferReceipt = false
        }
        else{
            // Stepping both quantities down to zero removes the stored line, so the row then
            // reloads zeros from the lookup.
            if ((transferLine.stockQuantity == 0.0) && (transferLine.shelfQuantity == 0.0)){
                globalVariables.transferListDatabaseController.deleteSelectedLine(exist, dbHelper.database)
                globalVariables.printTransferReceipt = false
            }
            else{
                exist.stockQuantity = transferLine.stockQuantity
                exist.shelfQuantity = transferLine.shelfQuantity
                // On update the sum is stored as the box quantity whatever the line's unit.
                exist.boxQuantity = transferLine.shelfQuantity + transferLine.stockQuantity
                globalVariables.transferListDatabaseController.updateLineQuantities(exist,dbHelper.database )
                globalVariables.printTransferReceipt = false
            }
        }

        // Redrawing runs setData again, which reads back the values just saved.
        notifyItemChanged(position)
    }

    /**
     * Replaces the whole backing list and redraws every row.
     */
    fun updateList(list: List<TransferViewModel.TransferLine>){
        this.allTransferModel = list
        notifyDataSetChanged()
    }

    /**
     * Opens the calculator dialog for one line. It passes the current quantity, the row position
     * and which quantity is being edited under the keys qty, position, calcType and quantityType.
     */
    fun openQuantityCalculatorFragment(currentLine: TransferViewModel.TransferLine, type: String, quantity: String, position: Int){
        val calculatorFragment = MyCalculatorFromTransfer().newInstance(currentLine)
        val args = Bundle()

        // Turkish locale shows quantities with a decimal comma
        val qty = if (lCode == "tr") {
            // Commas become dots, so a value shown as 2,5 parses as 2.5. Text that does not parse
            // makes the !! throw.
            quantity.replace(',', '.').toDoubleOrNull()!!
        } else {
            quantity.replace(',', '.').toDoubleOrNull()!!
        }
        args.putDouble("qty", qty)
        args.putInt("position", position)
        args.putString("calcType", "quantity")
        args.putString("quantityType", type)
        // The !! throws if newInstance returns null.
        calculatorFragment!!.arguments = args

        // Shown through the activity's platform fragment manager under the tag MyCalculator.
        calculatorFragment.show(context.fragmentManager, "MyCalculator")
    }
}
