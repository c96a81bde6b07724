/*
 * Describes one catalog line for Gson: item details, prices, stock and VAT are read by serialized
 * name, together with a nested LastSales object and a list of ItemUnit objects. Quantity and
 * selected unit are also exposed, so they appear in serialized output. Unlike the sibling models,
 * the outer class holds no result list and serves only as a namespace for CatalogLine. Numeric and
 * boolean properties start at zero or false, so a key missing from the JSON leaves that default.
 */
package com.belnoria.orcaposmobile.Models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class CatalogLineModel
{
    class CatalogLine
    {
        @Expose
        @SerializedName("ActualCost")
        var actualCost: Double = 0.0

        @Expose
        @SerializedName("Brand")
        var brand: String? = null

        @Expose
        @SerializedName("CountryName")
        var countryName: String? = null

        @Expose
        @SerializedName("Description")
        var description: String? = null

        @Expose
        @SerializedName("FreeItem")
        var freeItem: Boolean = false

        @Expose
        @SerializedName("ItemCategory")
        var itemCategory: String? = null

        @Expose
        @SerializedName("ItemNo")
        var itemNo: String? = null

        // Nested object parsed by Gson into LastSalesModel.LastSales; null when the key is absent
        // or holds JSON null.
        @Expose
        @SerializedName("LastSales")
        var lastSales: LastSalesModel.LastSales? = null

        @Expose
        @SerializedName("LastSalesPrice")
        var lastSalesPrice: Double = 0.0

        @Expose
        @SerializedName("MinimumSellingPrice")
        var minimumSellingPrice: Double = 0.0

        @Expose
        @SerializedName("Name2")
        var name2: String? = null

        @Expose
        @SerializedName("NewItem")
        var newItem: Boolean = false

        @Expose
        @SerializedName("PackSize")
        var packSize: String? = null

        @Expose
        @SerializedName("ProductGroup")
        var productGroup: String? = null

        @Expose
        @SerializedName("SalesUnitOfMeasure")
        var salesUnitOfMeasure: String? = null

        @Expose
        @SerializedName("SearchDescription")
        var searchDescription: String? = null

        @Expose
        @SerializedName("StockQty")
        var stockQty: Double = 0.0

        // Null, not an empty list, when UnitList is missing.
        @Expose
        @SerializedName("UnitList")
        var unitList: ArrayList<ItemUnitModel.ItemUnit>? = null

        @Expose
        @SerializedName("UnitPrice")
        var unitPrice: Double = 0.0

        @Expose
        @SerializedName("UnitSize")
        var unitSize: String? = null

        @Expose
        @SerializedName("Vat")
        var vat: Double = 0.0

        // lineDiscount and lineDiscountPercent have no annotations. Gson uses their Kotlin names
        // as keys, or skips both under excludeFieldsWithoutExposeAnnotation.
        var lineDiscount: Double = 0.0

        var lineDiscountPercent: Double = 0.0

        // Exposed like the server fields, so it is written out under
        // excludeFieldsWithoutExposeAnnotation, unlike the two discount properties above.
        @Expose
        @SerializedName("Quantity")
        var quantity: Double = 0.0

        @Expose
        @SerializedName("SelectedUnit")
        var selectedUnit: String? = null
    }
}
