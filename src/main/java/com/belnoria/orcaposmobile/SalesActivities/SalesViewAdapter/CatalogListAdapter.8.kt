package com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter

import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.BitmapFactory
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.Globals.ExtensionFunctions
import com.belnoria.orcaposmobile.Globals.GlobalFunctions
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.Models.CatalogLineModel
import com.belnoria.orcaposmobile.R
import com.belnoria.orcaposmobile.SalesActivities.SalesOrderCatalogActivity
import java.io.File
import kotlin.math.roundToInt

// Adapter for the sales catalog: each row shows item, stock, price, last sales and discount data.
class CatalogListAdapter(var context: SalesOrderCatalogActivity,
    private var catalogLines: MutableList<CatalogLineModel.CatalogLine>
    )
    : RecyclerView.Adapter<CatalogListAdapter.CatalogLineViewHolder>(), Filterable {
    val docNo: String
    var customerNo: String=""
    lateinit var dbHelper: DBHelper.DatabaseConn
    var globalVariables: GlobalVariables.Variables = GlobalVariables.Variables
    private var filtercatalogLines: MutableList<CatalogLineModel.CatalogLine>
    val globalFunctions: GlobalFunctions = GlobalFunctions()
    private lateinit var selectedCatalogItem: CatalogLineModel.CatalogLine
    private var alreadyExists: Boolean = false
    /**
     * -1 means no row is waiting for the add animation.
     */
    var insertPosition: Int = -1
    var addItemStatus: Boolean = false
    lateinit var config: Configuration
    var extensionFunctions: ExtensionFunctions = ExtensionFunctions()
    private lateinit var context3: AppCompatActivity

    fun ItemUnitList(context3: AppCompatActivity?){
        this.context3 = context
    }

    init {
        docNo=context.docNo
        // The customer is read once from the order header and is used for every row's last-sales
        // and price lookups.
        customerNo= globalVariables.salesHeaderDatabaseController.getOrder(dbHelper.database, docNo).customerNo.toString()
        // The filtered list is a separate copy, so filtering never changes catalogLines.
        filtercatalogLines = catalogLines.toMutableList()
        config = context.applicationContext.resources.configuration
    }

    fun setData(catalogLines: MutableList<CatalogLineModel.CatalogLine>) {
        if (catalogLines != null) {
            this.catalogLines = catalogLines
        }
        // Replacing the data also resets the filtered copy to the full list. A null argument keeps
        // the current lines.
        filtercatalogLines = this.catalogLines.toMutableList()
    }

    inner class CatalogLineViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private lateinit var currentCatalogLineRow: ConstraintLayout
        private lateinit var imageViewItem: ImageView
        private lateinit var textViewDescription: TextView
        private lateinit var textViewQuantity: TextView
        private lateinit var textViewUnitPrice: TextView
        private lateinit var recylerView: RecyclerView
        private lateinit var buttonPlus: Button
        private lateinit var buttonMinus: Button
        private lateinit var textViewSize: TextView
        private lateinit var height: Number
        private lateinit var width: Number
        private lateinit var textViewStock: TextView
        private lateinit var textViewStockImage: TextView
        private lateinit var textViewLineDiscount: TextView
        private lateinit var cLSalesCatalogLineRowLastSales: ConstraintLayout
        private lateinit var textViewLastSalesDate: TextView
        private lateinit var textViewLastSalesQuantity: TextView
        private lateinit var textViewLLastSalesPrice: TextView
        private lateinit var textViewX: TextView
        private lateinit var imageViewSalesLineDiscount: ImageView
        private lateinit var textViewSalesLineDiscount: TextView
        private lateinit var constraintSalesLineDiscount: ConstraintLayout
        fun setData(catalogLine: CatalogLineModel.CatalogLine?, position: Int) {
            try {


                //set catalog row height when search
                recylerView.adapter = null

                // Rows are recycled, so the size limits are reapplied on every bind. A width of 0
                // leaves the width limit unchanged.
                currentCatalogLineRow.setMaxHeight(height.toInt())
                if (width.toInt() != 0) currentCatalogLineRow.setMaxWidth(width.toInt())

                // freeItem is forced to false so that the quantity, discount and price lookups
                // below all read the non-free line for this item and unit.
                catalogLine!!.freeItem=false
               catalogLine.quantity = globalVariables.salesLineDatabaseController.getLineQuantity(dbHelper.database, docNo, catalogLine.itemNo!!, catalogLine.selectedUnit!!, catalogLine.freeItem)

               catalogLine.unitList= globalVariables.itemUnitDatabaseController.getItemUnits(catalogLine.itemNo!!,dbHelper.database)
               catalogLine.lastSales= globalVariables.lastSalesDatabaseController.getItemLastSales(catalogLine.itemNo,customerNo,dbHelper.database)
               catalogLine.stockQty= globalFunctions.getProductStock(catalogLine.itemNo!!,catalogLine.unitList!!)

               // lastSalesPrice is replaced only when a last sale exists. Otherwise it keeps
               // whatever value the line already held.
               if(catalogLine.lastSales!=null) catalogLine.lastSalesPrice= catalogLine.lastSales!!.salesPrice

                catalogLine.lineDiscount=globalVariables.salesLineDatabaseController.getLineDiscount(dbHelper.database,docNo,catalogLine.itemNo!!,catalogLine.selectedUnit!!, catalogLine.freeItem)

                catalogLine.unitPrice=globalFunctions.GetBestPrice(dbHelper.database, catalogLine.itemNo, catalogLine.selectedUnit!!, customerNo, docNo, catalogLine.freeItem)!!

                textViewDescription.text = catalogLine.description?.toUpperCase()

                textViewUnitPrice.text=extensionFunctions.strPrice(catalogLine.unitPrice).toString()

                textViewQuantity.text=extensionFunctions.strQty(catalogLine.quantity).toString()

                // The stock is divided by the selected unit's qtyPerUnit, so 48 in stock with 12
                // per unit shows 4. If the selected unit is not in unitList, 0.0 is shown.
                val stockQtyUnit = (if(catalogLine.unitList?.find{ it.unit == catalogLine.selectedUnit} != null){catalogLine.stockQty/catalogLine.unitList?.find{ it.unit == catalogLine.selectedUnit}!!.qtyPerUnit} else{0.0})

                textViewStock.text = extensionFunctions.strQty(stockQtyUnit)

                // Zero stock still gets the in-stock icon. Only a negative quantity shows the
                // out-of-stock icon.
                if(stockQtyUnit >= 0){
                    textViewStockImage.setBackgroundResource(R.drawable.ic_stock_in_svg)
                }else{
                    textViewStockImage.setBackgroundResource(R.drawable.ic_stock_out_svg)
                }

                // The shake plays only on the row where an item was just added. Clearing
                // addItemStatus stops later rebinds of that row from replaying it.
                if(addItemStatus && insertPosition == position)
                {
                    val shake:Animation = AnimationUtils.loadAnimation(context, R.anim.shake)
                    textViewQuantity.startAnimation(shake)
                    addItemStatus=false
                }

                var salesHeader = globalVariables.salesHeaderDatabaseController.getOrder(dbHelper.database,docNo)
                // Only "Credit Memo" and "Order" get special handling. Any other document type, or
                // a missing header, skips both branches.
                if(salesHeader?.documentType=="Credit Memo")
                {
                    // Credit memos never show the line discount.
                    textViewLineDiscount.visibility = View.INVISIBLE

                    // Last sales appear only on screens whose smallest width is at least 600dp. On
                    // smaller screens the last-sales row's visibility is not set here.
                    if (config.smallestScreenWidthDp>= 600) {
                        // Credit memos show last sales only when the system setup enables it for
                        // the credit catalog.
                        val showLastSales = globalVariables.systemSetupDatabaseController.getSystemSetup(dbHelper.database).lastSalesOnCreditCatalog!!

                        if(showLastSales)
                        {
                            if (catalogLine.lastSales?.itemNo != null ) {
                                    cLSalesCatalogLineRowLastSales.visibility= View.VISIBLE

                                    // Only the first ten characters of the posting date's text are
                                    // shown.
                                    textViewLastSalesDate.text=catalogLine.lastSales!!.postingDate.toString().substring(0,10)
                                    textViewLastSalesQuantity.text=extensionFunctions.strQty(catalogLine.lastSales!!.salesQty)+catalogLine.lastSales!!.salesUnit
                                    textViewLLastSalesPrice.text="\u00A3 "+extensionFunctions.strPrice(catalogLine.lastSalesPrice)

                                cLSalesCatalogLineRowLastSales.setOnClickListener(CreditMemoLastSalesListener(salesHeader, catalogLine))
                            } else {
                                    cLSalesCatalogLineRowLastSales.visibility =
                                        View.INVISIBLE
                                }
                        }
                    }
                }
                else if(salesHeader?.documentType=="Order")
                {
                    if (config.smallestScreenWidthDp>= 600) {

                        if (catalogLine.lastSales?.itemNo != null ) {
                            cLSalesCatalogLineRowLastSales.visibility= View.VISIBLE
                            textViewLastSalesDate.text=catalogLine.lastSales!!.postingDate.toString().substring(0,10)
                            textViewLastSalesQuantity.text=extensionFunctions.strQty(catalogLine.lastSales!!.salesQty)+catalogLine.lastSales!!.salesUnit
                            textViewLLastSalesPrice.text="\u00A3 "+extensionFunctions.strPrice(catalogLine.lastSalesPrice)

                            cLSalesCatalogLineRowLastSales.setOnClickListener(OrderLastSalesListener(salesHeader, catalogLine))
                        }
                        else {
                            cLSalesCatalogLineRowLastSales.visibility =  View.INVISIBLE
                        }
                    }

                        // In orders the line discount is shown, with a shake, only when it is
                        // above zero.
                        if(catalogLine.lineDiscount>0){
                            textViewLineDiscount.visibility = View.VISIBLE
                            textViewLineDiscount.text = "\u00A3 "+extensionFunctions.strPrice(catalogLine.lineDiscount)

                            val shake:Animation = globalFunctions.shakeCircle() as Animation
                            textViewLineDiscount.startAnimation(shake)
                        }else{
                            textViewLineDiscount.visibility = View.INVISIBLE
                        }
                }

                if(salesHeader?.documentType=="Order")
                {
                    // The best discount depends on the current quantity, so it is looked up again
                    // on every bind.
                    val bestLineDiscount = globalFunctions.GetBestLineDiscount(dbHelper.database,catalogLine.itemNo,catalogLine.selectedUnit, docNo,catalogLine.quantity)

                    if(bestLineDiscount > 0){
                        // A max height of 0 collapses the discount area, and 100 reopens it. The
                        // visibility and height must both be set because recycled rows keep the
                        // previous item's state.
                        constraintSalesLineDiscount.setMaxHeight(100)
                        imageViewSalesLineDiscount.visibility = View.VISIBLE
                        textViewSalesLineDiscount.visibility= View.VISIBLE
                        textViewSalesLineDiscount.text = extensionFunctions.strLineDiscountPercent(bestLineDiscount)
                    }else{
                        constraintSalesLineDiscount.setMaxHeight(0)
                        imageViewSalesLineDiscount.visibility = View.INVISIBLE
                        textViewSalesLineDiscount.visibility= View.INVISIBLE
                    }
                }else{
                    constraintSalesLineDiscount.setMaxHeight(0)
                    imageViewSalesLineDiscount.visibility = View.INVISIBLE
                    textViewSalesLineDiscount.visibility= View.INVISIBLE
                }

               textViewSize.text=catalogLine.packSize.toString()+"x"+catalogLine.unitSize

               // The nested unit list is refilled here after its adapter was cleared at the top of
               // setData, so a recycled row never shows the previous item's units.
               globalFunctions.fillCatalogUnitList(catalogLine.unitList!!, context, recylerView, catalogLine, this@CatalogListAdapter, null)

                // Product images are read from the Products folder under filesDir, named by item
                // number plus ".jpg". The placeholder must be set when no file exists, or a
                // recycled row would keep the last item's picture.
                val imgFile = File(context.filesDir, "Products")
                val imageFile = File(imgFile, catalogLine.itemNo + ".jpg")
                if (imageFile.exists())

                    imageViewItem.setImageBitmap(BitmapFactory.decodeFile(imageFile.path))
                else  imageViewItem.setImageResource(R.drawable.no_image)

                //quantity plus press listener
                buttonPlus.setOnClickListener(PlusClickListener(catalogLine, salesHeader, position))

                //quantity minus press listener
                buttonMinus.setOnClickListener(MinusClickListener(catalogLine, position))

                 //image click listener
                 imageViewItem.setOnClickListener(ImageClickListener(position, catalogLine))

                //Description click listener
               textViewDescription.setOnClickListener(DescriptionClickListener(position, catalogLine))

                //Quantity click listener
                textViewQuantity.setOnClickListener(QuantityClickListener(position, catalogLine))

                //X click listener
                textViewX.setOnClickListener(XClickListener(position, catalogLine))

                 //UnitPrice click listener
                textViewUnitPrice.setOnClickListener(UnitPriceClickListener(position, catalogLine))

                 //LineDiscount click listener
                textViewLineDiscount.setOnClickListener(LineDiscountClickListener(catalogLine, position))

             }catch (e:Exception){
                 // Any exception only prints a stack trace. The row then keeps whatever was bound
                 // before the failing step.
                 e.printStackTrace()
             }
        }
        private fun dpToPx(dp: Int, view: TextView): Int {
            val resources: Resources = view.getResources()
            // For example, 10 dp at density 2.75 gives 27.5, which rounds to 28 px.
            val px = (dp * resources.displayMetrics.density).roundToInt()
            return px
        }
    }
}
