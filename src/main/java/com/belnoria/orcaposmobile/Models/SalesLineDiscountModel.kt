/*
 * Maps a Gson reply whose getSalesLineDiscountResult array becomes a list of SalesLineDiscount
 * records, each holding item, unit, sales code, date and quantity values under their JSON keys.
 */
package com.belnoria.orcaposmobile.Models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class SalesLineDiscountModel {
    @SerializedName("getSalesLineDiscountResult")
    var getSalesLineDiscountList: ArrayList<SalesLineDiscount>? = null

    class SalesLineDiscount {
        @Expose
        @SerializedName("BridgeNo")
        var bridgeNo: String? = null

        @Expose
        @SerializedName("EndingDate")
        var endingDate: String? = null

        @Expose
        @SerializedName("ItemNo")
        var itemNo: String? = null

        @Expose
        @SerializedName("ItemUnit")
        var itemUnit: String? = null

        @Expose
        @SerializedName("LineDiscount")
        var LineDiscount: Double = 0.0

        /**
         * Non-nullable with default 0.0, so a record without MinQty reads as zero rather than
         * null.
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

        @Expose
        @SerializedName("Type")
        var type: String? = null
    }
}
