package com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.animation.AnimationUtils
import android.widget.Filterable
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.Globals.ExtensionFunctions
import com.belnoria.orcaposmobile.Globals.GlobalFunctions
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.Globals.MyMediaPlayer
import com.belnoria.orcaposmobile.Models.CatalogLineModel
import com.belnoria.orcaposmobile.Models.CompanyModel
import com.belnoria.orcaposmobile.Models.CustomerModel
import com.belnoria.orcaposmobile.Models.SalesHeaderModel
import com.belnoria.orcaposmobile.Models.SalesLineModel
import com.belnoria.orcaposmobile.R
import com.belnoria.orcaposmobile.SalesActivities.SalesOrderCatalogActivity

class CatalogListAdapter : RecyclerView.Adapter<CatalogListAdapter.CatalogLineViewHolder>(), Filterable {

    private var insertPosition = 0
    private lateinit var context: SalesOrderCatalogActivity
    private lateinit var globalVariables: GlobalVariables.Variables
    private lateinit var globalFunctions: GlobalFunctions
    private lateinit var dbHelper: DBHelper.DatabaseConn
    private lateinit var player: MyMediaPlayer
    private lateinit var extensionFunctions: ExtensionFunctions
    private lateinit var customerNo: String
    private lateinit var docNo: String

    /**
     * Adds the catalog line to the order using its last sales unit and price, after the
     * discount, alcohol licence and minimum selling price checks. When the item is already
     * on the order in another unit, the user is asked to confirm first.
     */
    fun addItemWithLastSales(order: SalesHeaderModel.SalesHeader,
                             catalogLine: CatalogLineModel.CatalogLine?,
                             textViewQuantity: TextView,
                             textViewUnitPrice: TextView,
                             recylerView: RecyclerView,
                             cLSalesCatalogLineRowLastSales: ConstraintLayout) {
        try {
            var unitPrice = 0.0
            val salesLine : SalesLineModel.SalesLine
            //ürünü bul
            val item = globalVariables.itemDatabaseController.getItem(catalogLine!!.itemNo!!,dbHelper.database)
            // Same unit as the last sale: compare against the line's own price, otherwise look up the best price for the last sales unit
            if(catalogLine.selectedUnit == catalogLine.lastSales!!.salesUnit){
                unitPrice = catalogLine.unitPrice
            }else
            {
                // The best price is looked up for the last sales unit, not the selected one. A
                // null result throws, and the exception is reported below.
                unitPrice = globalFunctions.GetBestPrice(dbHelper.database,
                        catalogLine.itemNo,
                        catalogLine.lastSales!!.salesUnit,
                        customerNo,docNo,catalogLine.freeItem)!!
            }
            // Only discount-blocked items are compared against the last sales price here.
            if (item.discountBlocked){

                // For a discount-blocked item, a last sales price below the current price would be
                // a discount. The discount alert opens and nothing is added.
                if(catalogLine.lastSalesPrice < unitPrice) {
                    //ürün eklenemez discount alert i acmasi gerekiyor
                    if(globalVariables.g_SalesOrderCatalogActivity != null) globalVariables.g_SalesOrderCatalogActivity!!.openDiscountAlert()
                    return
                }
            }
            // Alcohol items need a licensed customer when the company enforces alcohol sales control
            val customer : CustomerModel.Customer = globalVariables.customerDatabaseController.getCustomer(dbHelper.database,order.sellToCustomerNo)!!
            val company : CompanyModel.Company = globalVariables.companyDatabaseController.readData(dbHelper.database)
            val itemForAlcohol = globalVariables.itemDatabaseController.getItem(catalogLine.itemNo!!,dbHelper.database)
            // The sale is refused only when all three hold: the company enforces control, the item
            // is alcohol, and the customer has no licence.
            if (!customer.alcoholSalesLicense && itemForAlcohol.alcoholItem && company.alcoholSalesControl){
                Toast.makeText(context,"This customer does not have an alcohol sales license !",Toast.LENGTH_SHORT).show()
                // This refreshes the row at insertPosition after a refused alcohol item.
                notifyItemChanged(insertPosition)
                return
            }

            // With no current user, the method returns silently and nothing is added.
            val currentUser = dbHelper.currentUser ?: return
            if (currentUser.checkMinSellingForLP) {
                //check MinSelling
                val item = globalVariables.itemDatabaseController.getItem(catalogLine.itemNo!!, dbHelper.database)
                // The item's minimum selling price is scaled by the quantity per unit of the last
                // sales unit. For example, a minimum of 1.50 with 12 per unit gives 18.00, so a
                // last sales price of 17.00 is refused.
                val minSellingPrice = item.minimumSellingPrice * globalVariables.itemUnitDatabaseController.getItemQtyPerUnit(item.itemNo!!, catalogLine.lastSales!!.salesUnit!!, dbHelper.database)
                // Zero means no minimum is set, so the check is skipped.
                if (minSellingPrice != 0.0) {
                    if (minSellingPrice > catalogLine.lastSalesPrice) {
                        val alertDialog: AlertDialog.Builder
                        // The dialog is attached to the sales order card activity when it exists,
                        // otherwise to the catalog activity.
                        if (globalVariables.g_SalesOrderCardActivity != null) {
                            alertDialog = globalFunctions.getAlertDialog("Amount cannot be lower than the \n Minimum Selling Price(£${extensionFunctions.strPrice(minSellingPrice)})", "Amount Error", globalVariables.g_SalesOrderCardActivity!!)
                        } else {
                            alertDialog = globalFunctions.getAlertDialog("Amount cannot be lower than the \n Minimum Selling Price(£${extensionFunctions.strPrice(minSellingPrice)})", "Amount Error", context)
                        }
                        alertDialog.setNeutralButton("OK", DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() })
                        alertDialog.show()
                        return
                    }
                }
            }



            // A returned line with a null itemNo means this document has no line for this item,
            // unit and free flag.
            salesLine = globalVariables.salesLineDatabaseController.getLine(dbHelper.database,order.documentNo!!,catalogLine.itemNo!!,catalogLine.lastSales!!.salesUnit!!,catalogLine.freeItem)!!
            if (salesLine.itemNo == null){
                val salesLines = globalVariables.salesLineDatabaseController.getItemLines(dbHelper.database, order.documentNo!! , catalogLine.itemNo!!)
                // The item is already on the order under another unit or free flag. Those lines
                // are listed and the user must confirm before anything is added.
                if(salesLines.size > 0){
                    var strSalesLines  = ""
                    var i = 0
                    var divChar = ""
                    var ifThingsText = ""
                    for (item in salesLines) {
                        i++
                        if(i > 1){
                            divChar = " - "
                        }
                        ifThingsText = (if(item.freeItem) "(FREE)" else "")

                        // Builds text such as "2 BOX - 1 PCS(FREE)". Quantities are cut to whole
                        // numbers.
                        strSalesLines += "$divChar${item.quantity!!.toInt()} ${item.itemUnit!!.toUpperCase()}$ifThingsText"
                    }

                    val msgAlert: String = "Do you want to continue?"
                    val msgTitle: String = "The item is already added \n $strSalesLines"
                    val ad: AlertDialog.Builder = globalFunctions.getAlertDialog(msgAlert, msgTitle, context)
                    ad.setNeutralButton("No", DialogInterface.OnClickListener { dialog, which -> dialog.cancel() })
                    // "Yes" runs the same steps as the path where no other line exists.
                    ad.setPositiveButton("Yes", DialogInterface.OnClickListener { dialog, which ->
                        //unitı degistir
                        catalogLine.unitPrice = extensionFunctions.strPrice(catalogLine.lastSalesPrice).toDouble()
                        catalogLine.selectedUnit = catalogLine.lastSales!!.salesUnit
                        val previousQty = catalogLine.quantity
                        // The new quantity is the quantity already on the order for this unit and
                        // free flag, plus one. For example, 3 becomes 4. It is set before adding,
                        // so the add writes the new total.
                        catalogLine.quantity = globalVariables.salesLineDatabaseController.getLineQuantity(dbHelper.database , order.documentNo!!  , catalogLine.itemNo!! , catalogLine.selectedUnit!!, catalogLine.freeItem) + 1
                        if(addItemSalesLineWithLastSales(catalogLine, context, "")){
                            changeCatalogLineUnit(catalogLine.itemNo!!, catalogLine.selectedUnit!!)
                            val animShake = AnimationUtils.loadAnimation(context, R.anim.shake)
                            textViewQuantity.startAnimation(animShake)
                            textViewUnitPrice.startAnimation(animShake)
                            recylerView.startAnimation(globalFunctions.shakeCircle()) //circular animation
                        }else{
                            // If the add fails, the row's earlier quantity is restored, so the row
                            // does not show an amount that was never saved.
                            catalogLine.quantity = previousQty
                        }
                        // The row shake and click sound play whether or not the add succeeded.
                        val animShake = AnimationUtils.loadAnimation(context, R.anim.shake)
                        cLSalesCatalogLineRowLastSales.startAnimation(animShake)
                        player.playForCalculator(context, R.raw.multimedia_click)

                    })
                    ad.show()
                }else{
                    //unitı degistir
                    catalogLine.unitPrice = extensionFunctions.strPrice(catalogLine.lastSalesPrice).toDouble()
                    catalogLine.selectedUnit = catalogLine.lastSales!!.salesUnit
                    val previousQty = catalogLine.quantity

                    catalogLine.quantity = globalVariables.salesLineDatabaseController.getLineQuantity(dbHelper.database , order.documentNo!!  , catalogLine.itemNo!! , catalogLine.selectedUnit!!, catalogLine.freeItem) + 1
                    if(addItemSalesLineWithLastSales(catalogLine, context, "")){
                        changeCatalogLineUnit(catalogLine.itemNo!!, catalogLine.selectedUnit!!)
                        val animShake = AnimationUtils.loadAnimation(context, R.anim.shake)
                        textViewQuantity.startAnimation(animShake)
                        textViewUnitPrice.startAnimation(animShake)
                        recylerView.startAnimation(globalFunctions.shakeCircle()) //circular animation
                    }else{
                        catalogLine.quantity = previousQty
                    }
                    val animShake = AnimationUtils.loadAnimation(context, R.anim.shake)
                    cLSalesCatalogLineRowLastSales.startAnimation(animShake)
                    player.playForCalculator(context, R.raw.multimedia_click)

                }
            }else{

                //unitı degistir
                catalogLine.unitPrice = extensionFunctions.strPrice(catalogLine.lastSalesPrice).toDouble()
                catalogLine.selectedUnit = catalogLine.lastSales!!.salesUnit
                val previousQty = catalogLine.quantity
                catalogLine.quantity = globalVariables.salesLineDatabaseController.getLineQuantity(dbHelper.database , order.documentNo!!  , catalogLine.itemNo!! , catalogLine.selectedUnit!!, catalogLine.freeItem) + 1
                if(addItemSalesLineWithLastSales(catalogLine, context, "")){
                    changeCatalogLineUnit(catalogLine.itemNo!!, catalogLine.selectedUnit!!)
                    val animShake = AnimationUtils.loadAnimation(context, R.anim.shake)
                    textViewQuantity.startAnimation(animShake)
                    textViewUnitPrice.startAnimation(animShake)
                    recylerView.startAnimation(globalFunctions.shakeCircle()) //circular animation
                }else{
                    catalogLine.quantity = previousQty
                }
                val animShake = AnimationUtils.loadAnimation(context, R.anim.shake)
                cLSalesCatalogLineRowLastSales.startAnimation(animShake)
                player.playForCalculator(context, R.raw.multimedia_click)
            }

        } catch (ex: Exception) {
            // Any exception, including a failed non-null assertion, ends up here as a toast.
            // Changes already made to catalogLine are kept.
            Toast.makeText(context,ex.message,Toast.LENGTH_SHORT).show()
        }

    }
}
