/*
 * Maps a JSON response whose top-level key getItemsResult holds an array of item records into
 * Kotlin objects through Gson. Gson reads the outer object, fills getItemList, and builds one Item
 * per array element, matching each JSON key to the field whose @SerializedName names it. Every
 * property has an initializer, so the classes keep a no-argument constructor. Any key absent from
 * the JSON therefore leaves that default in place: null for the nullable strings, false for flags,
 * 0.0 for amounts, and an empty string for itemDiscGroup.
 */
package com.belnoria.orcaposmobile.Models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class ItemModel {
    /**
     * Numeric fields are primitive Double, so a missing cost, price, stock or VAT arrives as 0.0
     * and cannot be told apart from a real zero.
     */
    class Item {
        @SerializedName("ActualCost")
        @Expose
        var actualCost: Double = 0.toDouble()

        @SerializedName("AlcoholItem")
        @Expose
        var alcoholItem: Boolean = false

        @SerializedName("Brand")
        @Expose
        var brand: String? = null

        @SerializedName("BridgeNo")
        @Expose
        var bridgeNo: String? = null

        @SerializedName("CountryName")
        @Expose
        var countryName: String? = null

        @SerializedName("Description")
        @Expose
        var description: String? = null

        @SerializedName("DiscountBlocked")
        @Expose
        var discountBlocked: Boolean = false

        @SerializedName("ItemCategory")
        @Expose
        var itemCategory: String? = null

        @SerializedName("ItemNo")
        @Expose
        var itemNo: String? = null

        @SerializedName("MinimumSellingPrice")
        @Expose
        var minimumSellingPrice: Double = 0.toDouble()

        @SerializedName("Name2")
        @Expose
        var name2: String? = null

        @SerializedName("NewItem")
        @Expose
        var newItem: Boolean = false

        @SerializedName("PackSize")
        @Expose
        var packSize: String? = null

        @SerializedName("ProductGroup")
        @Expose
        var productGroup: String? = null

        @SerializedName("SalesUnitOfMeasure")
        @Expose
        var salesUnitOfMeasure: String? = null

        @SerializedName("SearchDescription")
        @Expose
        var searchDescription: String? = null

        @SerializedName("StockQty")
        @Expose
        var stockQty: Double = 0.toDouble()

        @SerializedName("TimeStamp")
        @Expose
        var timeStamp: String? = null

        @SerializedName("UnitPrice")
        @Expose
        var unitPrice: Double = 0.toDouble()

        @SerializedName("UnitSize")
        @Expose
        var unitSize: String? = null

        @SerializedName("Vat")
        @Expose
        var vat: Double = 0.toDouble()

        @SerializedName("WebOffer")
        @Expose
        var webOffer: Double = 0.toDouble()

        @SerializedName("ItemDiscGroup")
        @Expose
        var itemDiscGroup: String = ""
    }

    @SerializedName("getItemsResult")
    var getItemList: ArrayList<Item>? = null
}
