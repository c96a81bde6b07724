/*
 * Maps a Gson reply whose getSalesPricesResult array becomes a list of SalesPrice records. The
 * numeric minQty and unitPrice default to 0.0, and every text field defaults to null.
 */
package com.belnoria.orcaposmobile.Models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class SalesPriceModel {
    @SerializedName("getSalesPricesResult")
    var getSalesPriceList: ArrayList<SalesPrice>? = null

    class SalesPrice {
        @Expose
        @SerializedName("BridgeNo")
        var bridgeNo: String? = null

        @Expose
        @SerializedName("EndingDate")
        var endingDate: String? = null

        @Expose
        @SerializedName("ItemCategoryCode")
        var itemCategoryCode: String? = null

        @Expose
        @SerializedName("ItemNo")
        var itemNo: String? = null

        @Expose
        @SerializedName("ItemUnit")
        var itemUnit: String? = null

        /**
         * As a non-null Double, a MinQty missing from the JSON reads as 0.0, the same as an
         * explicit zero.
         */
        @Expose
        @SerializedName("MinQty")
        var minQty: Double = 0.0

        @Expose
        @SerializedName("SalesCode")
        var salesCode: String? = null

        @Expose
        @SerializedName("SalesType")
        var salesType: String? = null

        @Expose
        @SerializedName("StartingDate")
        var startingDate: String? = null

        @Expose
        @SerializedName("TimeStamp")
        var timeStamp: String? = null

        /**
         * An absent UnitPrice likewise yields 0.0, so after parsing a zero price cannot be told
         * apart from a missing one.
         */
        @Expose
        @SerializedName("UnitPrice")
        var unitPrice: Double = 0.0
    }
}
