package com.belnoria.orcaposmobile.Models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class CatalogLineModel
{
    // No response-wrapper list is declared here; only the nested CatalogLine carries mapped
    // fields.
    class CatalogLine
    {
        @Expose
        @SerializedName("ActualCost")
        var ActualCost: Double = 0.0

        @Expose
        @SerializedName("Brand")
        var Brand: String? = null

        @Expose
        @SerializedName("CountryName")
        var CountryName: String? = null

        @Expose
        @SerializedName("Description")
        var Description: String? = null

        @Expose
        @SerializedName("FreeItem")
        var FreeItem: Boolean = false

        @Expose
        @SerializedName("ItemCategory")
        var ItemCategory: String? = null

        @Expose
        @SerializedName("ItemNo")
        var ItemNo: String? = null

        // LastSales and UnitList map through LastSalesModel.LastSales and ItemUnitModel.ItemUnit,
        // so key changes there change this line's JSON too.
        @Expose
        @SerializedName("LastSales")
        var LastSales: LastSalesModel.LastSales? = null

        @Expose
        @SerializedName("LastSalesPrice")
        var LastSalesPrice: Double = 0.0

        @Expose
        @SerializedName("MinimumSellingPrice")
        var MinimumSellingPrice: Double = 0.0

        @Expose
        @SerializedName("Name2")
        var Name2: String? = null

        @Expose
        @SerializedName("NewItem")
        var NewItem: Boolean = false

        @Expose
        @SerializedName("PackSize")
        var PackSize: String? = null

        @Expose
        @SerializedName("ProductGroup")
        var ProductGroup: String? = null

        @Expose
        @SerializedName("SalesUnitOfMeasure")
        var SalesUnitOfMeasure: String? = null

        @Expose
        @SerializedName("SearchDescription")
        var SearchDescription: String? = null

        // Numeric fields keep 0.0 when their key is missing, indistinguishable from a real zero.
        @Expose
        @SerializedName("StockQty")
        var StockQty: Double = 0.0

        @Expose
        @SerializedName("UnitList")
        var UnitList: ArrayList<ItemUnitModel.ItemUnit>? = null

        @Expose
        @SerializedName("UnitPrice")
        var UnitPrice: Double = 0.0

        @Expose
        @SerializedName("UnitSize")
        var UnitSize: String? = null

        @Expose
        @SerializedName("Vat")
        var Vat: Double = 0.0

        // LineDiscount and lineDiscountPercent have no annotations. Gson uses their Kotlin names
        // as keys, or skips both under excludeFieldsWithoutExposeAnnotation.
        var LineDiscount: Double = 0.0

        var lineDiscountPercent: Double = 0.0

        // Quantity and SelectedUnit are exposed like the catalogue fields, so they are also
        // written when a CatalogLine is serialized.
        @Expose
        @SerializedName("Quantity")
        var quantity: Double = 0.0

        @Expose
        @SerializedName("SelectedUnit")
        var selectedUnit: String? = null
    }
}
