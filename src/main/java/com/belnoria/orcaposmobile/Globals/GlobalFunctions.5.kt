package com.belnoria.orcaposmobile.Globals

import android.database.sqlite.SQLiteDatabase
import com.belnoria.orcaposmobile.DatabaseController.DBHelper

class GlobalFunctions {

    private val globalVariables = GlobalVariables.Variables
    private val extensionFunctions = ExtensionFunctions()
    private var dbHelper = DBHelper.DatabaseConn

    /**
     * Works out the best unit price for an item from the customer's sales price records,
     * then returns the price as a rounded double, adjusted for a credit memo where needed.
     */
    fun GetBestPrice(sqLiteDatabase: SQLiteDatabase?, itemNo: String?, unit: String?, customerNo: String?, docNo: String?, freeItemStatus: Boolean): Double? {

        var unitPrice = 0.0
        var bestUnitPrice = 0.0

        val order = globalVariables.salesHeaderDatabaseController.getOrder(dbHelper.database, docNo)
        // itemNo and unit must be non-null or this throws. docNo is asserted below. itemUnitQPU
        // scales prices into the requested unit.
        val itemUnitQPU = globalVariables.itemUnitDatabaseController.getItemQtyPerUnit(itemNo!!, unit!!, dbHelper.database)

        var priceFromLines = false

        // If the item is already visible on this document's lines, that line's price is reused as
        // is. That path returns before the credit memo discount is applied.
        if (globalVariables.salesLineDatabaseController.getItemInLinesVisibleStatus(dbHelper.database, docNo!!, itemNo,
                        unit, freeItemStatus)) {

            unitPrice = globalVariables.salesLineDatabaseController.getLinePrice(dbHelper.database, docNo, itemNo, unit, freeItemStatus)
            priceFromLines = true

        } else {
            val customer = globalVariables.customerDatabaseController.getCustomer(sqLiteDatabase, customerNo)

            val itemPrices = globalVariables.salesPriceDatabaseController.getItemPrices(sqLiteDatabase, itemNo)

            /***                                 Sales type 0: customer prices                                    */
            val salesPerCustomer = itemPrices.filter{ it!!.salesType == "0" && it.salesCode == customer!!.customerNo && it.minQty < 2}

            if (salesPerCustomer.isNotEmpty()) {
                val spcSameQty = salesPerCustomer.filter { it!!.itemUnit == unit && it.salesType == "0" && it.salesCode == customer!!.customerNo }

                if (spcSameQty.isNotEmpty()) {
                    unitPrice = spcSameQty.minByOrNull {  it!!.unitPrice }!!.unitPrice

                } else {
                    // With no record in the requested unit, the cheapest record in any unit is
                    // converted. For example, 12.0 for a unit of 12 becomes 6.0 for a unit of 6. A
                    // quantity per unit of 0 gives 0.0.
                    val minUnitPrice = salesPerCustomer.minByOrNull { it!!.unitPrice }!!
                    val qpu = globalVariables.itemUnitDatabaseController.getItemQtyPerUnit(itemNo, minUnitPrice.itemUnit!!, dbHelper.database)
                    unitPrice = if (qpu != 0.0){ (minUnitPrice.unitPrice / qpu) * itemUnitQPU } else { 0.0 }
                }
            } else {
                unitPrice = 0.0
            }

            /**                              Sales type 1: customer price group prices                                     */
            val salesPerCustomerGroup = itemPrices.filter{it!!.salesType == "1" && it.salesCode == customer!!.priceGroup && it.minQty < 2}

            if (salesPerCustomerGroup.isNotEmpty()){
                val spcgSameQty = salesPerCustomerGroup.filter{it!!.itemUnit == unit && it.salesType == "1" && it.salesCode == customer!!.priceGroup}

                if (spcgSameQty.isNotEmpty()){
                    val minPrice = spcgSameQty.minByOrNull{it!!.unitPrice}!!.unitPrice

                    // 0.0 means no price found yet, so any group price replaces it. Otherwise the
                    // lower price wins.
                    if (unitPrice == 0.0 || minPrice < unitPrice) {
                        unitPrice = minPrice
                    }
                }
                else {
                    val minUnitPrice = salesPerCustomerGroup.minByOrNull{it!!.unitPrice}!!
                    val qpu = globalVariables.itemUnitDatabaseController.getItemQtyPerUnit(itemNo, minUnitPrice.itemUnit!!, dbHelper.database)
                    val bestPrice = if (qpu != 0.0) { (minUnitPrice.unitPrice / qpu) * itemUnitQPU } else { 0.0 }

                    if (unitPrice == 0.0 || bestPrice < unitPrice){
                        unitPrice = bestPrice
                    }
                }
            }

            /**                              Sales type 2: prices not tied to a customer                                    */
            val salesPerCampaign = itemPrices.filter{it!!.salesType == "2" && it.minQty < 2}

            if (salesPerCampaign.isNotEmpty()){
                val spcampSameQty = salesPerCampaign.filter{it!!.itemUnit == unit && it.salesType == "2"}

                if (spcampSameQty.isNotEmpty()){
                    bestUnitPrice = spcampSameQty.minByOrNull{it!!.unitPrice}!!.unitPrice

                    // Prices not tied to a customer compete with the customer and group prices on
                    // the same lowest-price rule.
                    if (unitPrice == 0.0 || bestUnitPrice < unitPrice) {
                        unitPrice = bestUnitPrice
                    }
                }
                else {
                    val minUnitPrice = salesPerCampaign.minByOrNull{it!!.unitPrice}!!
                    val qpu = globalVariables.itemUnitDatabaseController.getItemQtyPerUnit(itemNo, minUnitPrice.itemUnit!!, dbHelper.database)
                    bestUnitPrice = if (qpu != 0.0) { (minUnitPrice.unitPrice / qpu) * itemUnitQPU } else { 0.0 }

                    if (unitPrice == 0.0 || bestUnitPrice < unitPrice){
                        unitPrice = bestUnitPrice
                    }
                }
            }

            // No sales price found: fall back to the item's own unit price
            if (unitPrice == 0.0){
                // Reached only when every sales price step left 0.0. The item price is scaled by
                // the requested unit's quantity per unit.
                val item = globalVariables.itemDatabaseController.getItem(itemNo, dbHelper.database)
                unitPrice = item.unitPrice * itemUnitQPU
            }
        }

        if (priceFromLines) {
            return extensionFunctions.strPrice(unitPrice).toDouble()
        }
        else if (order?.documentType == "Credit Memo"){
            val user = dbHelper.currentUser
            val creditDiscount = user?.creditDiscountPercentage
            if (creditDiscount != null) {
                if (creditDiscount > 0 ){
                    // Only a positive percentage applies. For example, 10 turns 50.0 into 45.0.
                    unitPrice = unitPrice - ((creditDiscount * unitPrice) / 100.0)
                }
            }
        }

        // Both return paths round through strPrice before converting back to a double.
        return extensionFunctions.strPrice(unitPrice).toDouble()
    }
}
