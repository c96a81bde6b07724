package com.belnoria.orcaposmobile.Globals

import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.Models.TransferViewModel

class GlobalFunctions {

    private val globalVariables = GlobalVariables.Variables
    private var dbHelper = DBHelper.DatabaseConn

    /**
     * Matching uses case-sensitive contains, and any null item or field throws at the !!
     * assertions.
     */
    fun SearchItemForTransfer(search1: String, search2: String): List<TransferViewModel.TransferLine?> {

        var Results: List<TransferViewModel.TransferLine?> = listOf()

        val systemSetup = globalVariables.systemSetupDatabaseController.getSystemSetup(dbHelper.database)
        // Both terms must match. The first is checked against description, unit size and item
        // number, the second against description, unit size and pack size. For "MILK" and "2L", a
        // line needs "MILK" in the first group and "2L" in the second.
        if(search1 != "" && search2 != "") {

            if(systemSetup.searchDesc2onCatalog!!) {
                Results = globalVariables.g_TransferList!!.filter {
                    (it!!.description!!.contains(search1) || it.unitSize!!.contains(search1) || it.itemNo!!.contains(search1))
                            && (it.description!!.contains(search2) || it.unitSize!!.contains(search2) || it.packSize!!.contains(search2))
                }
            }
            else{
                Results = globalVariables.g_TransferList!!.filter {
                    (it!!.description!!.contains(search1) || it.unitSize!!.contains(search1) || it.itemNo!!.contains(search1))
                            && (it.description!!.contains(search2) || it.unitSize!!.contains(search2) || it.packSize!!.contains(search2))
                }
            }
        }
        else if(search2 == "" && search1 != "") {
            if(systemSetup.searchDesc2onCatalog!!){
                Results = globalVariables.g_TransferList!!.filter {
                    (it!!.description!!.contains(search1) || it.unitSize!!.contains(search1) || it.itemNo!!.contains(search1))
                }
            }
            else{
                Results = globalVariables.g_TransferList!!.filter {
                    (it!!.description!!.contains(search1) || it.unitSize!!.contains(search1) || it.itemNo!!.contains(search1))
                }
            }
        }
        else if(search2 != "" && search1 == "") {
            // When only the second term is given, it is checked like a first term, against item
            // number rather than pack size.
            if(systemSetup.searchDesc2onCatalog!!)
                Results = globalVariables.g_TransferList!!.filter {
                    (it!!.description!!.contains(search2) || it.unitSize!!.contains(search2)|| it.itemNo!!.contains(search2))
                }
            else
                Results = globalVariables.g_TransferList!!.filter {
                    (it!!.description!!.contains(search2) || it.unitSize!!.contains(search2) || it.itemNo!!.contains(search2))
                }
        }
        else if(search2 == "" && search1 == ""){
            // With both terms empty, the shared list itself is returned, not a copy.
            Results = globalVariables.g_TransferList!!
        }
        return Results
    }
    /**
     * Only acts when the sort selection is LASTSALES; otherwise nothing changes and true is
     * returned. Returns false if any step throws.
     */
    fun updateCustomerLastPricesOrderList(customerNo: String, sortByAscending: Boolean): Boolean {
        val systemSetupControllerObj = globalVariables.systemSetupDatabaseController
        val systemSetup = systemSetupControllerObj.getSystemSetup(dbHelper.database)

        try {
            if(systemSetup.sortSelection == SortSelection.LASTSALES.name){
                //Clear Out Last prices on Catalog Objects
                globalVariables.g_CatalogList!!.forEach { catalogItem ->
                    catalogItem!!.lastSalesPrice = 0.00
                    // Every item is reset first, so items this customer never bought keep 0.0 and
                    // sort last in descending order.
                    catalogItem.lastSales = null
                }

                //Reload Last Prices From Last Sales DB Module
                val lastSalesControllerObj = globalVariables.lastSalesDatabaseController
                val customerLastSales = lastSalesControllerObj.getCustomerLastSales(customerNo, dbHelper.database)

                //Reload Catalog Objects Based on Preference
                if(sortByAscending) {
                    //Ascending order
                    globalVariables.g_CatalogList = ArrayList(globalVariables.g_CatalogList!!.sortedBy { it?.itemNo })
                }
                else{
                    //Customer Last Order Prices
                    globalVariables.g_CatalogList = ArrayList(globalVariables.g_CatalogList!!.sortedByDescending { it?.lastSalesPrice })
                }


                //Iterate through customerLastSales
                if(customerLastSales.size > 0) {
                    var count = 0
                    customerLastSales.forEach { lastSalesItem ->
                        count++

                        //Find Catalog Line
                        val catalogLine = globalVariables.g_CatalogList!!.find { c -> c!!.itemNo == lastSalesItem!!.itemNo }
                        if(catalogLine != null){
                            catalogLine.lastSalesPrice = lastSalesItem!!.salesPrice
                            globalVariables.g_CatalogList!![globalVariables.g_CatalogList!!.indexOf(catalogLine)] = catalogLine
                        }

                        // After the last sales line is applied, the catalog is re-sorted by last
                        // sales price, highest first. Whenever the customer has last sales, this
                        // order replaces the one chosen above.
                        if(count == customerLastSales.size)
                            globalVariables.g_CatalogList = ArrayList(globalVariables.g_CatalogList!!.sortedByDescending { it?.lastSalesPrice })
                    }
                    return true
                }

                return true
            }
        }
        catch (e: Exception){
            return false
        }

        return true
    }
}
