package com.belnoria.orcaposmobile.Globals

import android.app.AlertDialog
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.belnoria.orcaposmobile.Models.CompanyModel
import com.belnoria.orcaposmobile.Models.SalesLineModel

class GlobalFunctions {

    private val globalVariables: GlobalVariables.Variables = GlobalVariables.Variables

    // Returns the discount already stored on the order line, otherwise the highest matching
    // line discount for the customer, the customer's discount group or all customers.
    fun GetBestLineDiscount(sqLiteDatabase: SQLiteDatabase?, itemNo: String?, unit: String?, docNo : String?, quantity: Double): Double
    {
        var retDiscount: Double = 0.0
        val ActiveCompany: CompanyModel.Company = globalVariables.companyDatabaseController.readData(sqLiteDatabase)

        if (ActiveCompany.SalesLineDiscount)
        {
            // docNo, itemNo and unit must be non-null here, or the `!!` throws before any discount
            // is looked up.
            var salesLine: SalesLineModel.SalesLine? =  globalVariables.salesLineDatabaseController.getLine(sqLiteDatabase, docNo!!, itemNo!!, unit!!, false)

            // A stored line wins outright, even when its discount is 0, so the price tables are
            // not read again for an item already on the order.
            if (salesLine?.ItemNo != null) {

                return salesLine.SalesLineDiscountValue

            } else {

                val orderOrder = globalVariables.salesHeaderDatabaseController.getOrder(sqLiteDatabase, docNo)
                var qty = quantity
                // Any quantity below 2, including zero or negatives, is matched as 1; for example,
                // 0.5 is compared against MinQty as 1.0.
                if (qty < 2) qty = 1.0

                val interactingCustomer = globalVariables.customerDatabaseController.getCustomer(sqLiteDatabase, orderOrder?.SellToCustomerNo)

                val itemPrices = globalVariables.salesLineDiscountDatabaseController.getItemPrices(sqLiteDatabase, itemNo)

                // Discounts for this customer
                var mList = itemPrices.filter { it!!.SalesType == "0" }.filter { it!!.SalesCode == interactingCustomer!!.CustomerNo &&
                        it.ItemUnit == unit && it.MinQty <= qty}

                if (mList.isNotEmpty()) {
                    // Keeps the highest LineDiscount; on a tie the earlier entry stays, which
                    // gives the same value.
                    val item = mList.reduceOrNull { a, b -> if (a!!.LineDiscount.compareTo(b!!.LineDiscount) < 0) b else a }

                    if (item != null) {
                        retDiscount = item.LineDiscount
                    }
                }

                // Discounts for the customer's discount group
                var mList1 = itemPrices.filter { it!!.SalesType == "1" }.filter { it!!.SalesCode == interactingCustomer!!.CustomerDiscGroup &&
                        it.ItemUnit == unit && it.MinQty <= qty}

                if (mList1.isNotEmpty()) {

                    val item = mList1.reduceOrNull { a, b -> if (a!!.LineDiscount.compareTo(b!!.LineDiscount) < 0) b else a }

                    if (item != null) {
                        // Only a strictly higher value replaces the result, so the return value is
                        // the maximum over all three tiers. For example, customer 5, group 7.5 and
                        // all customers 10 gives 10.
                        if(item.LineDiscount > retDiscount){
                            retDiscount = item.LineDiscount
                        }
                    }
                }

                // Discounts for all customers
                var mList2 = itemPrices.filter { it!!.SalesType == "2" }.filter { it!!.ItemUnit == unit && it.MinQty <= qty}

                if (mList2.isNotEmpty()) {

                    val item = mList2.reduceOrNull { a, b -> if (a!!.LineDiscount.compareTo(b!!.LineDiscount) < 0) b else a }

                    if (item != null) {
                        if(item.LineDiscount > retDiscount){
                            retDiscount = item.LineDiscount
                        }
                    }

                }
                return retDiscount
            }
        }
        // Reached only when SalesLineDiscount is off, giving 0.0.
        return retDiscount
    }

    // Returns the highest matching line discount for the customer, the customer's discount group
    // or all customers, without looking at an existing order line.
    fun GetBestLineDiscountDbFunction(sqLiteDatabase: SQLiteDatabase?, itemNo: String?, unit: String?, docNo : String?, quantity: Double): Double
    {
        var retDiscount: Double = 0.0
        val ActiveCompany: CompanyModel.Company = globalVariables.companyDatabaseController.readData(sqLiteDatabase)

        if (ActiveCompany.SalesLineDiscount)
        {

                // docNo is used only to find the order's customer; no sales line is read.
                val orderOrder = globalVariables.salesHeaderDatabaseController.getOrder(sqLiteDatabase, docNo)
                var qty = quantity
                if (qty < 2) qty = 1.0

                val interactingCustomer = globalVariables.customerDatabaseController.getCustomer(sqLiteDatabase, orderOrder?.SellToCustomerNo)

                val itemPrices = globalVariables.salesLineDiscountDatabaseController.getItemPrices(sqLiteDatabase, itemNo)

                // Discounts for this customer
                var mList = itemPrices.filter { it!!.SalesType == "0" }.filter { it!!.SalesCode == interactingCustomer!!.CustomerNo &&
                        it.ItemUnit == unit && it.MinQty <= qty}

                if (mList.isNotEmpty()) {
                    val item = mList.reduceOrNull { a, b -> if (a!!.LineDiscount.compareTo(b!!.LineDiscount) < 0) b else a }

                    if (item != null) {
                        retDiscount = item.LineDiscount
                    }
                }

                // Discounts for the customer's discount group
                var mList1 = itemPrices.filter { it!!.SalesType == "1" }.filter { it!!.SalesCode == interactingCustomer!!.CustomerDiscGroup &&
                        it.ItemUnit == unit && it.MinQty <= qty}

                if (mList1.isNotEmpty()) {

                    val item = mList1.reduceOrNull { a, b -> if (a!!.LineDiscount.compareTo(b!!.LineDiscount) < 0) b else a }

                    if (item != null) {
                        if(item.LineDiscount > retDiscount){
                            retDiscount = item.LineDiscount
                        }
                    }
                }

                // Discounts for all customers
                var mList2 = itemPrices.filter { it!!.SalesType == "2" }.filter { it!!.ItemUnit == unit && it.MinQty <= qty}

                if (mList2.isNotEmpty()) {

                    val item = mList2.reduceOrNull { a, b -> if (a!!.LineDiscount.compareTo(b!!.LineDiscount) < 0) b else a }

                    if (item != null) {
                        if(item.LineDiscount > retDiscount){
                            retDiscount = item.LineDiscount
                        }
                    }

                }
                return retDiscount
            }

        return retDiscount
    }

    /**
     * Returns the builder unshown and not cancelable, so the caller must add a button the user can
     * press to close it.
     */
    fun getAlertDialog(string: String, title: String, context: Context): AlertDialog.Builder{
        val dialog = AlertDialog.Builder(context, 3)
        dialog.setTitle(title)
        dialog.setMessage(string)
        dialog.setCancelable(false)
        return dialog
    }

}
