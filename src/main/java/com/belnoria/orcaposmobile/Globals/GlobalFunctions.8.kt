package com.belnoria.orcaposmobile.Globals

import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.Models.CatalogLineModel.CatalogLine

// Catalogue search functions, which filter the catalogue list by description,
// name, unit size, item number, pack size, brand and search description.
class GlobalFunctions {

    private val globalVariables = GlobalVariables.Variables
    private var dbHelper = DBHelper.DatabaseConn

    /**
     * Matching uses String.contains, so it is case-sensitive and a term matches anywhere in a
     * field. For example, "milk" does not match "Fresh Milk 2L", but "Milk" and "2L" together do.
     * Every field tested must be non-null, or the !! throws.
     */
    public fun SearchItem(search1: String, search2: String = ""): List<CatalogLine?> {

        // Walks every entry before searching, so a null catalogue list or a null entry throws here
        // first.
        for (item in globalVariables.G_CatalogList!!){
            println(item!!.description)
        }
        // The system setup is read from the database on every call, so a change to the flag takes
        // effect on the next search.
        var systemSetup = globalVariables.systemSetupDatabaseController.getSystemSetup(dbHelper.getDatabase())

        var searchResult = emptyList<CatalogLine?>()

        if(search1 != "" && search2 != ""){
            // Both terms given: a line must match the first term and the second term
            if(systemSetup.searchDesc2onCatalog!!) {
                searchResult = globalVariables.G_CatalogList!!.filter {
                    if ((it!!.description!!.contains(search1) ||
                        it.name2!!.contains(search1) ||
                        it.unitSize!!.contains(search1) ||
                        it.itemNo!!.contains(search1) ||
                        it.brand!!.contains(search1)) &&
                        (it.description!!.contains(search2) ||
                        it.name2!!.contains(search2) ||
                        it.unitSize!!.contains(search2) ||
                        it.packSize!!.contains(search2) ||
                        it.brand!!.contains(search2))) true else false
                }
            }
            else {
                searchResult = globalVariables.G_CatalogList!!.filter {
                    if ((it!!.description!!.contains(search1) ||
                        it.unitSize!!.contains(search1) ||
                        it.itemNo!!.contains(search1) ||
                        it.brand!!.contains(search1)) &&
                        (it.description!!.contains(search2) ||
                        it.unitSize!!.contains(search2) ||
                        it.packSize!!.contains(search2) ||
                        it.brand!!.contains(search2))) true else false
                }
            }
        }
        else if (search2 == "" && search1 != ""){
            if(systemSetup.searchDesc2onCatalog!!) {
                searchResult = globalVariables.G_CatalogList!!.filter {
                    if (it!!.description!!.contains(search1) ||
                        it.name2!!.contains(search1) ||
                        it.unitSize!!.contains(search1) ||
                        it.itemNo!!.contains(search1) ||
                        it.brand!!.contains(search1)) true
                    else false
                }
            }
            else {
                searchResult = globalVariables.G_CatalogList!!.filter {
                    if (it!!.description!!.contains(search1) ||
                        it.unitSize!!.contains(search1) ||
                        it.itemNo!!.contains(search1) ||
                        it.brand!!.contains(search1)) true
                    else false
                }
            }
        }
        else if (search2 != "" && search1 == ""){
            if(systemSetup.searchDesc2onCatalog!!) {
                searchResult = globalVariables.G_CatalogList!!.filter {
                    if (it!!.description!!.contains(search2) ||
                        it.name2!!.contains(search2) ||
                        it.unitSize!!.contains(search2) ||
                        it.itemNo!!.contains(search2) ||
                        it.brand!!.contains(search2)) true
                    else false
                }
            }
            else {
                searchResult = globalVariables.G_CatalogList!!.filter {
                    if (it!!.description!!.contains(search2) ||
                        it.unitSize!!.contains(search2) ||
                        it.itemNo!!.contains(search2) ||
                        it.brand!!.contains(search2)) true
                    else false
                }
            }
        }
        else if (search2 == "" && search1 == ""){
            // With both terms empty, this is the catalogue list itself, not a filtered copy.
            searchResult = globalVariables.G_CatalogList!!
        }

        return searchResult
    }

    /**
     * An empty text returns the whole catalogue. Otherwise the search description must equal the
     * text exactly, including case. A partial match does not count.
     */
    public fun SearchSearchDescItem(searchText: String): List<CatalogLine?> {

        var searchResult = emptyList<CatalogLine?>()

        if(searchText != ""){
            searchResult = globalVariables.G_CatalogList!!.filter { it!!.searchDescription!! == searchText }
        }
        else if(searchText == ""){
            searchResult = globalVariables.G_CatalogList!!
        }

        return searchResult
    }

}
