package com.belnoria.orcaposmobile.Models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class ItemModel {
    class Item {
        @SerializedName("ActualCost")
        @Expose
        var ActualCost: Double = 0.toDouble()

        @SerializedName("AlcoholItem")
        @Expose
        var AlcoholItem: Boolean = false

        @SerializedName("Brand")
        @Expose
        var Brand: String? = null

        @SerializedName("BridgeNo")
        @Expose
        var BridgeNo: String? = null

        @SerializedName("CountryName")
        @Expose
        var CountryName: String? = null

        @SerializedName("Description")
        @Expose
        var Description: String? = null

        @SerializedName("DiscountBlocked")
        @Expose
        var DiscountBlocked: Boolean = false

        @SerializedName("ItemCategory")
        @Expose
        var ItemCategory: String? = null

        @SerializedName("ItemNo")
        @Expose
        var ItemNo: String? = null

        @SerializedName("MinimumSellingPrice")
        @Expose
        var MinimumSellingPrice: Double = 0.toDouble()

        @SerializedName("Name2")
        @Expose
        var Name2: String? = null

        @SerializedName("NewItem")
        @Expose
        var NewItem: Boolean = false

        @SerializedName("PackSize")
        @Expose
        var PackSize: String? = null

        @SerializedName("ProductGroup")
        @Expose
        var ProductGroup: String? = null

        @SerializedName("SalesUnitOfMeasure")
        @Expose
        var SalesUnitOfMeasure: String? = null

        @SerializedName("SearchDescription")
        @Expose
        var SearchDescription: String? = null

        /**
         * Numeric fields stay 0.0 when their key is absent, so a missing value reads as zero.
         */
        @SerializedName("StockQty")
        @Expose
        var StockQty: Double = 0.toDouble()

        @SerializedName("TimeStamp")
        @Expose
        var TimeStamp: String? = null

        @SerializedName("UnitPrice")
        @Expose
        var UnitPrice: Double = 0.toDouble()

        @SerializedName("UnitSize")
        @Expose
        var UnitSize: String? = null

        @SerializedName("Vat")
        @Expose
        var Vat: Double = 0.toDouble()

        @SerializedName("WebOffer")
        @Expose
        var WebOffer: Double = 0.toDouble()

        /**
         * Defaults to empty rather than null when the key is absent. An explicit JSON null is
         * still written in, because Gson sets fields reflectively.
         */
        @SerializedName("ItemDiscGroup")
        @Expose
        var ItemDiscGroup: String = ""
    }

    /**
     * Filled from the "getItemsResult" key; stays null, not empty, when that key is missing.
     */
    @SerializedName("getItemsResult")
    var getItemList: ArrayList<Item>? = null
}
