package com.belnoria.orcaposmobile.SalesActivities.Fragments

import android.content.DialogInterface
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.Globals.ExtensionFunctions
import com.belnoria.orcaposmobile.Globals.GlobalFunctions
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.Globals.MyMediaPlayer
import com.belnoria.orcaposmobile.Models.CatalogLineModel
import com.belnoria.orcaposmobile.Models.SalesHeaderModel
import com.belnoria.orcaposmobile.R
import com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter.CatalogListAdapter

class SalesOrderLineCardOrderDetailsFragment : DialogFragment() {

    /**
     * Panel shaken after each last-sales add attempt.
     */
    private lateinit var cLSalesOrderLineCardDetailsFragmentLastSales: ConstraintLayout
    //----------Global Objects------------
    var extensionFunctions = ExtensionFunctions()
    val globalVariables = GlobalVariables().getVariables()
    val globalFunctions = GlobalFunctions()
    val player = MyMediaPlayer()
    /**
     * currentCatalogLine, currentCatalogListAdapter and dbHelper must be assigned before
     * addItemWithLastSales runs.
     */
    lateinit var currentCatalogLine: CatalogLineModel.CatalogLine
    lateinit var currentCatalogListAdapter: CatalogListAdapter
    lateinit var dbHelper: DBHelper.DatabaseConn
    private lateinit var recylerViewUnits: RecyclerView

    private lateinit var orderLineQuantityText : TextView
    private lateinit var orderLinePriceText : TextView

    /**
     * Adds the current catalog line to the order at its last-sales unit and price. It first
     * applies the discount-blocked check, then the minimum selling price check when the user has
     * checkMinSellingForLP set, then the duplicate-line warning.
     */
    fun addItemWithLastSales(order: SalesHeaderModel.SalesHeader){
        try {
            //----Item Model
            val itemModel = globalVariables.itemDatabaseController.getItem(currentCatalogLine.itemNo!!,dbHelper.database)

            // When the selected unit differs from the last-sales unit, the best price is looked up
            // for the last-sales unit, so the discount test compares lastSalesPrice with a price
            // in that same unit.
            val unitPrice = if(currentCatalogLine.selectedUnit != currentCatalogLine.lastSales!!.salesUnit){
                globalFunctions.GetBestPrice(dbHelper.database, currentCatalogLine.itemNo,currentCatalogLine.lastSales!!.salesUnit,currentCatalogListAdapter.customerNo,currentCatalogListAdapter.docNo,currentCatalogLine.freeItem)!!
            }else{
                currentCatalogLine.unitPrice
            }
            //----Check if the item is allowed for discount
            if(itemModel.discountBlocked && currentCatalogLine.lastSalesPrice < unitPrice){
                globalVariables.g_SalesOrderCardActivity!!.openDiscountBlockedAlert()
            }else{

                // With no current user, the method returns without adding anything or showing a
                // message.
                val currentUser = dbHelper.currentUser ?: return
                // When this flag is false, the minimum selling price check is skipped and the
                // duplicate check runs directly.
                var isAddMinSellingPriceChecked = currentUser.checkMinSellingForLP

                if(!isAddMinSellingPriceChecked){

                    // A returned line with a null itemNo is treated as no line for this item,
                    // last-sales unit and free flag.
                    val line = globalVariables.salesLineDatabaseController.getLine(dbHelper.database,order.documentNo!!, currentCatalogLine.itemNo!!, currentCatalogLine.lastSales!!.salesUnit!!,currentCatalogLine.freeItem)!!
                    if(line.itemNo == null ){

                        // Lines for the same item in other units or with the other free flag cause
                        // a confirmation before adding.
                        val lines = globalVariables.salesLineDatabaseController.getItemLines(dbHelper.database,order.documentNo!!, currentCatalogLine.itemNo!!)
                        if (lines.size > 0){

                            // Builds a list such as "2 BOX - 5 EACH(FREE)". Quantities are
                            // truncated by toInt, and the separator is added from the second line
                            // on.
                            var listOfItems = ""
                            var ix=0
                            var splitter = ""
                            lines.forEach {
                                ix+=1
                                if(ix > 1){ splitter = " - " }
                                val isFree = if(it!!.freeItem){"(FREE)"}else{""}
                                listOfItems += splitter+"${it.quantity!!.toInt().toString()} ${it.itemUnit!!.toUpperCase()}$isFree"
                            }

                            val msg = "The item is already added \n $listOfItems"

                            //generate warning
                            val alertDialog = globalFunctions.getAlertDialog("Do you want to continue?",msg,
                                globalVariables.g_SalesOrderCardActivity!!
                            )

                            // "No" cancels the dialog and leaves the order and the catalog line
                            // unchanged.
                            alertDialog.setNeutralButton("No", DialogInterface.OnClickListener { dialogInterface, i -> dialogInterface!!.cancel() })
                            // "Yes" runs the same add steps as the branch with no conflicting
                            // lines.
                            alertDialog.setPositiveButton("Yes", DialogInterface.OnClickListener{
                                    dialogInterface, i ->

                                currentCatalogLine.unitPrice = extensionFunctions.strPrice(currentCatalogLine.lastSalesPrice).toDouble()
                                // The unit is switched to the last-sales unit before the quantity
                                // lookup, so the lookup reads the line in that unit.
                                currentCatalogLine.selectedUnit = currentCatalogLine.lastSales!!.salesUnit
                                // Kept so the quantity can be restored if the add fails.
                                val currentQuantity = currentCatalogLine.quantity
                                // The new quantity is the existing line's quantity for this unit
                                // and free flag plus one. For example, if the lookup gives 3, the
                                // line is written with 4.
                                currentCatalogLine.quantity = globalVariables.salesLineDatabaseController.getLineQuantity(dbHelper.database,order.documentNo!!, currentCatalogLine.itemNo!!, currentCatalogLine.selectedUnit!!,currentCatalogLine.freeItem) + 1

                                //add order line
                                if (currentCatalogListAdapter.addItemSalesLineWithLastSales(currentCatalogLine,context!!,"")) {

                                    // The detail views are refreshed and animated only when the
                                    // line was added.
                                    changeUnitOfMeasureInDetails(currentCatalogLine)

                                    val shakeQ = AnimationUtils.loadAnimation(context, R.anim.shake)
                                    orderLineQuantityText.startAnimation(shakeQ)
                                    orderLinePriceText.startAnimation(shakeQ)
                                    recylerViewUnits.startAnimation(globalFunctions.shakeCircle() as Animation)
                                }else{
                                    // On a failed add, only the quantity is restored. unitPrice
                                    // and selectedUnit keep the last-sales values set above.
                                    currentCatalogLine.quantity = currentQuantity
                                }

                                // The last-sales panel shake and the click sound run whether or
                                // not the add succeeded.
                                val shakeItem = AnimationUtils.loadAnimation(context, R.anim.shake)
                                cLSalesOrderLineCardDetailsFragmentLastSales.startAnimation(shakeItem)
                                player.playForCalculator(view?.context, R.raw.multimedia_click)


                                dialogInterface.dismiss()
                            })
                            alertDialog.show()

                        }
                        else{

                            // Same steps as the dialog's "Yes" path, used when the item has no
                            // lines in the order yet.
                            currentCatalogLine.unitPrice = extensionFunctions.strPrice(currentCatalogLine.lastSalesPrice).toDouble()
                            currentCatalogLine.selectedUnit = currentCatalogLine.lastSales!!.salesUnit
                            val currentQuantity = currentCatalogLine.quantity
                            currentCatalogLine.quantity = globalVariables.salesLineDatabaseController.getLineQuantity(dbHelper.database,order.documentNo!!, currentCatalogLine.itemNo!!, currentCatalogLine.selectedUnit!!,currentCatalogLine.freeItem) + 1

                            //add order line
                            if (currentCatalogListAdapter.addItemSalesLineWithLastSales(currentCatalogLine,context!!,"")) {

                                changeUnitOfMeasureInDetails(currentCatalogLine)

                                val shakeQ = AnimationUtils.loadAnimation(context, R.anim.shake)
                                orderLineQuantityText.startAnimation(shakeQ)
                                orderLinePriceText.startAnimation(shakeQ)
                                recylerViewUnits.startAnimation(globalFunctions.shakeCircle() as Animation)
                            }else{
                                currentCatalogLine.quantity = currentQuantity
                            }

                            val shakeItem = AnimationUtils.loadAnimation(context, R.anim.shake)
                            cLSalesOrderLineCardDetailsFragmentLastSales.startAnimation(shakeItem)
                            player.playForCalculator(view?.context, R.raw.multimedia_click)
                        }
                    }
                    else{

                        // A line already exists for this unit and free flag, so its quantity is
                        // raised by one with no warning.
                        currentCatalogLine.unitPrice = extensionFunctions.strPrice(currentCatalogLine.lastSalesPrice).toDouble()
                        currentCatalogLine.selectedUnit = currentCatalogLine.lastSales!!.salesUnit
                        val currentQuantity = currentCatalogLine.quantity
                        currentCatalogLine.quantity = globalVariables.salesLineDatabaseController.getLineQuantity(dbHelper.database,order.documentNo!!, currentCatalogLine.itemNo!!, currentCatalogLine.selectedUnit!!,currentCatalogLine.freeItem) + 1

                        //add order line
                        if (currentCatalogListAdapter.addItemSalesLineWithLastSales(currentCatalogLine,context!!,"")) {

                            changeUnitOfMeasureInDetails(currentCatalogLine)

                            val shakeQ = AnimationUtils.loadAnimation(context, R.anim.shake)
                            orderLineQuantityText.startAnimation(shakeQ)
                            orderLinePriceText.startAnimation(shakeQ)
                            recylerViewUnits.startAnimation(globalFunctions.shakeCircle() as Animation)
                        }else{
                            currentCatalogLine.quantity = currentQuantity
                        }

                        val shakeItem = AnimationUtils.loadAnimation(context, R.anim.shake)
                        cLSalesOrderLineCardDetailsFragmentLastSales.startAnimation(shakeItem)
                        player.playForCalculator(view?.context, R.raw.multimedia_click)
                    }
                }else{
                    //------Minimum selling price check------//
                    val itemModel = globalVariables.itemDatabaseController.getItem(currentCatalogLine.itemNo!!, dbHelper.database)
                    // This item model is fetched again here rather than reusing the one from the
                    // discount check.
                    val minimumSellingPrice = itemModel.minimumSellingPrice
                    val itemQtyPerUnit = globalVariables.itemUnitDatabaseController.getItemQtyPerUnit(itemModel.itemNo!!,currentCatalogLine.selectedUnit!!,dbHelper.database)

                    // The minimum selling price is scaled by the quantity per selected unit. For
                    // example, a minimum of 0.50 and 12 per unit gives 6.00, so a last-sales price
                    // of 5.80 is refused.
                    val finalAmount = minimumSellingPrice * itemQtyPerUnit
                    // A scaled minimum of zero skips the check. A last-sales price equal to the
                    // minimum passes.
                    if(finalAmount != 0.0 && (finalAmount > currentCatalogLine.lastSalesPrice)) {
                        val message = "Amount cannot be lower than the \n Minimum Selling Price(\u00A3${extensionFunctions.strPrice(finalAmount)})"
                        val title = "Amount Error"

                        // Shown instead of adding. The line and the order are left unchanged.
                        val alertDialog = globalFunctions.getAlertDialog(message,title,
                            globalVariables.g_SalesOrderCardActivity!!)
                        alertDialog.setNeutralButton("OK", DialogInterface.OnClickListener { dialogInterface, i -> dialogInterface!!.dismiss() })
                        alertDialog.show()

                    }else{
                        // From here the flow repeats the unchecked path: lookup by last-sales
                        // unit, warning on other lines, otherwise increment.
                        val line = globalVariables.salesLineDatabaseController.getLine(dbHelper.database,order.documentNo!!, currentCatalogLine.itemNo!!, currentCatalogLine.lastSales!!.salesUnit!!,currentCatalogLine.freeItem)!!

                        if(line.itemNo == null ){

                            val lines = globalVariables.salesLineDatabaseController.getItemLines(dbHelper.database,order.documentNo!!, currentCatalogLine.itemNo!!)
                            if (lines.size > 0){


                                var listOfItems = ""
                                var ix=0
                                var splitter = ""
                                lines.forEach {
                                    ix+=1
                                    if(ix > 1){ splitter = " - " }
                                    val isFree = if(it!!.freeItem){"(FREE)"}else{""}
                                    listOfItems += splitter+"${it.quantity!!.toInt().toString()} ${it.itemUnit!!.toUpperCase()}$isFree"
                                }

                                val msg = "The item is already added \n $listOfItems"

                                //generate warning
                                val alertDialog = globalFunctions.getAlertDialog("Do you want to continue?",msg,
                                    globalVariables.g_SalesOrderCardActivity!!
                                )

                                alertDialog.setNeutralButton("No", DialogInterface.OnClickListener { dialogInterface, i -> dialogInterface!!.cancel() })
                                alertDialog.setPositiveButton("Yes", DialogInterface.OnClickListener{
                                        dialogInterface, i ->

                                    currentCatalogLine.unitPrice = extensionFunctions.strPrice(currentCatalogLine.lastSalesPrice).toDouble()
                                    currentCatalogLine.selectedUnit = currentCatalogLine.lastSales!!.salesUnit
                                    val currentQuantity = currentCatalogLine.quantity
                                    currentCatalogLine.quantity = globalVariables.salesLineDatabaseController.getLineQuantity(dbHelper.database,order.documentNo!!, currentCatalogLine.itemNo!!, currentCatalogLine.selectedUnit!!,currentCatalogLine.freeItem) + 1

                                    //add order line
                                    if (currentCatalogListAdapter.addItemSalesLineWithLastSales(currentCatalogLine,context!!,"")) {

                                        changeUnitOfMeasureInDetails(currentCatalogLine)

                                        val shakeQ = AnimationUtils.loadAnimation(context, R.anim.shake)
                                        orderLineQuantityText.startAnimation(shakeQ)
                                        orderLinePriceText.startAnimation(shakeQ)
                                        recylerViewUnits.startAnimation(globalFunctions.shakeCircle() as Animation)
                                    }else{
                                        currentCatalogLine.quantity = currentQuantity
                                    }

                                    val shakeItem = AnimationUtils.loadAnimation(context, R.anim.shake)
                                    cLSalesOrderLineCardDetailsFragmentLastSales.startAnimation(shakeItem)
                                    player.playForCalculator(view?.context, R.raw.multimedia_click)


                                    dialogInterface.dismiss()
                                })
                                alertDialog.show()

                            }
                            else{

                                currentCatalogLine.unitPrice = extensionFunctions.strPrice(currentCatalogLine.lastSalesPrice).toDouble()
                                currentCatalogLine.selectedUnit = currentCatalogLine.lastSales!!.salesUnit
                                val currentQuantity = currentCatalogLine.quantity
                                currentCatalogLine.quantity = globalVariables.salesLineDatabaseController.getLineQuantity(dbHelper.database,order.documentNo!!, currentCatalogLine.itemNo!!, currentCatalogLine.selectedUnit!!,currentCatalogLine.freeItem) + 1

                                //add order line
                                if (currentCatalogListAdapter.addItemSalesLineWithLastSales(currentCatalogLine,context!!,"")) {

                                    changeUnitOfMeasureInDetails(currentCatalogLine)

                                    val shakeQ = AnimationUtils.loadAnimation(context, R.anim.shake)
                                    orderLineQuantityText.startAnimation(shakeQ)
                                    orderLinePriceText.startAnimation(shakeQ)
                                    recylerViewUnits.startAnimation(globalFunctions.shakeCircle() as Animation)
                                }else{
                                    currentCatalogLine.quantity = currentQuantity
                                }

                                val shakeItem = AnimationUtils.loadAnimation(context, R.anim.shake)
                                cLSalesOrderLineCardDetailsFragmentLastSales.startAnimation(shakeItem)
                                player.playForCalculator(view?.context, R.raw.multimedia_click)
                            }
                        }
                        else{

                            currentCatalogLine.unitPrice = extensionFunctions.strPrice(currentCatalogLine.lastSalesPrice).toDouble()
                            currentCatalogLine.selectedUnit = currentCatalogLine.lastSales!!.salesUnit
                            val currentQuantity = currentCatalogLine.quantity
                            currentCatalogLine.quantity = globalVariables.salesLineDatabaseController.getLineQuantity(dbHelper.database,order.documentNo!!, currentCatalogLine.itemNo!!, currentCatalogLine.selectedUnit!!,currentCatalogLine.freeItem) + 1

                            //add order line
                            if (currentCatalogListAdapter.addItemSalesLineWithLastSales(currentCatalogLine,context!!,"")) {

                                changeUnitOfMeasureInDetails(currentCatalogLine)

                                val shakeQ = AnimationUtils.loadAnimation(context, R.anim.shake)
                                orderLineQuantityText.startAnimation(shakeQ)
                                orderLinePriceText.startAnimation(shakeQ)
                                recylerViewUnits.startAnimation(globalFunctions.shakeCircle() as Animation)
                            }else{
                                currentCatalogLine.quantity = currentQuantity
                            }

                            val shakeItem = AnimationUtils.loadAnimation(context, R.anim.shake)
                            cLSalesOrderLineCardDetailsFragmentLastSales.startAnimation(shakeItem)
                            player.playForCalculator(view?.context, R.raw.multimedia_click)
                        }

                    }
                }
            }



        }catch (exception: Exception){
            // Any exception, including a failed !! or an unset lateinit property, is printed and
            // swallowed. Changes already made to currentCatalogLine stay, and the user sees no
            // message.
            exception.printStackTrace()
        }

    }


}
