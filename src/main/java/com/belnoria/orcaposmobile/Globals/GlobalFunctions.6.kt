package com.belnoria.orcaposmobile.Globals

import android.database.sqlite.SQLiteDatabase
import com.belnoria.orcaposmobile.DatabaseController.DBHelper

class GlobalFunctions {
    private val globalVariables        = GlobalVariables.Variables
    private val extensionFunctions     = ExtensionFunctions()
    private var dbHelper               = DBHelper.DatabaseConn

    // Works out the non-discount price of an item for a customer, from the sales price records that
    // match the item, its unit, and the customer, the customer's price group, or all customers.
    // A price of 0.0 counts as "no price found yet"; the item's own unit price is the last fallback.
    fun GetNonDiscountPrice (sqLiteDatabase: SQLiteDatabase, itemNo: String?, unit: String?, customerNo: String): Double?{
        // itemNo and unit must not be null, or this throws.
        val unitQty = globalVariables.itemUnitDatabaseController.getItemQtyPerUnit(itemNo!!, unit!!, dbHelper.database)
        val customer = globalVariables.customerDatabaseController.getCustomer(sqLiteDatabase, customerNo)

        val allItemSalesPrice = globalVariables.salesPriceDatabaseController.getItemPrices(sqLiteDatabase, itemNo)
        // Only records with a minimum quantity below 2 count, so prices that need a larger order
        // are left out.
        val baseUnitItemSalesPrice = allItemSalesPrice.filter { it!!.salesType == "0" && it.salesCode == customer!!.customerNo && it.minQty < 2 }

        var currentUnitOfMeasurePrice = 0.0

        // A record for the requested unit is used as is. Only without one is the cheapest record
        // of another unit converted.
        if(!baseUnitItemSalesPrice.isEmpty()){
            val unitItemSalesPrice = baseUnitItemSalesPrice.filter { it!!.itemUnit == unit && it.salesType == "0" && it.salesCode == customer!!.customerNo }
            currentUnitOfMeasurePrice = if(unitItemSalesPrice.isNotEmpty()) {
                var minItemSalesPrice = unitItemSalesPrice.minByOrNull { it!!.unitPrice }!!
                minItemSalesPrice.unitPrice
            }
            else{
                var minItemSalesPrice = baseUnitItemSalesPrice.minByOrNull { it!!.unitPrice }!!
                val minItemUnitQty = globalVariables.itemUnitDatabaseController.getItemQtyPerUnit(itemNo, minItemSalesPrice.itemUnit!!, dbHelper.database)
                // A unit with no quantity would divide by zero, so this tier yields 0.0, which
                // later steps treat as no price found. Otherwise the cheapest other-unit price is
                // converted to a base-unit price and scaled to the requested unit: 12.0 for a unit
                // of 6 with a requested unit of 12 gives 2.0 × 12 = 24.0.
                if(minItemUnitQty == 0.0){
                    0.0
                } else{
                    (minItemSalesPrice.unitPrice / minItemUnitQty) * unitQty
                }
            }
        }

        val allCustomerSalesPrice = allItemSalesPrice.filter { it!!.salesType == "1" && it.salesCode == customer!!.priceGroup && it.minQty < 2 }

        if(!allCustomerSalesPrice.isEmpty()){
            val unitAllCustomerSalesPrice = allCustomerSalesPrice.filter { it!!.itemUnit == unit && it.salesType == "1" && it.salesCode == customer!!.priceGroup }
            val customerUnitOfMeasurePrice = if(unitAllCustomerSalesPrice.isNotEmpty()){
                var minItemSalesPrice = unitAllCustomerSalesPrice.minByOrNull { it!!.unitPrice }!!
                minItemSalesPrice.unitPrice
            }
            else{
                var minItemSalesPrice = allCustomerSalesPrice.minByOrNull { it!!.unitPrice }!!
                val minItemUnitQty = globalVariables.itemUnitDatabaseController.getItemQtyPerUnit(itemNo, minItemSalesPrice.itemUnit!!, dbHelper.database)
                if(minItemUnitQty == 0.0){
                    0.0
                } else{
                    (minItemSalesPrice.unitPrice / minItemUnitQty) * unitQty
                }
            }

            // The price-group result replaces the current price when none was found yet or when it
            // is lower.
            if(currentUnitOfMeasurePrice == 0.0) {
                currentUnitOfMeasurePrice = customerUnitOfMeasurePrice
            } else if(customerUnitOfMeasurePrice < currentUnitOfMeasurePrice){
                currentUnitOfMeasurePrice = customerUnitOfMeasurePrice
            }
        }

        // Discount-group records are matched by sales type alone, not by the customer's sales
        // code.
        val allDiscountGroupSalesPrice = allItemSalesPrice.filter { it!!.salesType == "2" && it.minQty < 2 }

        if(!allDiscountGroupSalesPrice.isEmpty()){
            val unitDiscountGroupSalesPrice = allDiscountGroupSalesPrice.filter { it!!.itemUnit == unit && it.salesType == "2" }
            val discountUnitOfMeasurePrice = if(unitDiscountGroupSalesPrice.isNotEmpty()){
                var minItemSalesPrice = unitDiscountGroupSalesPrice.minByOrNull { it!!.unitPrice }!!
                minItemSalesPrice.unitPrice
            }
            else{
                var minItemSalesPrice = allDiscountGroupSalesPrice.minByOrNull { it!!.unitPrice }!!
                val minItemUnitQty = globalVariables.itemUnitDatabaseController.getItemQtyPerUnit(itemNo, minItemSalesPrice.itemUnit!!, dbHelper.database)
                if(minItemUnitQty == 0.0){
                    0.0
                } else{
                    (minItemSalesPrice.unitPrice / minItemUnitQty) * unitQty
                }
            }

            if(currentUnitOfMeasurePrice == 0.0) {
                currentUnitOfMeasurePrice = discountUnitOfMeasurePrice
            } else if(discountUnitOfMeasurePrice < currentUnitOfMeasurePrice){
                currentUnitOfMeasurePrice = discountUnitOfMeasurePrice
            }
        }
        // The item's unit price is scaled by the requested unit's quantity.
        if(currentUnitOfMeasurePrice == 0.0){
            val item = globalVariables.itemDatabaseController.getItem(itemNo, dbHelper.database)
            currentUnitOfMeasurePrice = item.unitPrice * unitQty
        }

        // The result is passed through strPrice's string form and parsed back to Double.
        return extensionFunctions.strPrice(currentUnitOfMeasurePrice).toDouble()
    }
}
