package com.belnoria.orcaposmobile.Models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class SalesPriceModel {
    /**
     * The price list sits under this key of the response, and it stays null when the key is
     * absent.
     */
    @SerializedName("getSalesPricesResult")
    var getSalesPriceList: ArrayList<SalesPrice>? = null

    class SalesPrice {
        @Expose
        @SerializedName("BridgeNo")
        var BridgeNo: String? = null

        @Expose
        @SerializedName("EndingDate")
        var EndingDate: String? = null

        @Expose
        @SerializedName("ItemCategoryCode")
        var ItemCategoryCode: String? = null

        @Expose
        @SerializedName("ItemNo")
        var ItemNo: String? = null

        @Expose
        @SerializedName("ItemUnit")
        var ItemUnit: String? = null

        /**
         * MinQty and UnitPrice are primitive Doubles, so a missing key gives 0.0, not null.
         */
        @Expose
        @SerializedName("MinQty")
        var MinQty: Double = 0.0

        @Expose
        @SerializedName("SalesCode")
        var SalesCode: String? = null

        @Expose
        @SerializedName("SalesType")
        var SalesType: String? = null

        @Expose
        @SerializedName("StartingDate")
        var StartingDate: String? = null

        @Expose
        @SerializedName("TimeStamp")
        var TimeStamp: String? = null

        @Expose
        @SerializedName("UnitPrice")
        var UnitPrice: Double = 0.0
    }
}
