package com.belnoria.orcaposmobile.Models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class SalesLineDiscountModel {
    /**
     * The list sits under this key of the response, and it stays null when the key is absent.
     */
    @SerializedName("getSalesLineDiscountResult")
    var getSalesLineDiscountList: ArrayList<SalesLineDiscount>? = null

    class SalesLineDiscount {
        @Expose
        @SerializedName("BridgeNo")
        var BridgeNo: String? = null

        @Expose
        @SerializedName("EndingDate")
        var EndingDate: String? = null

        @Expose
        @SerializedName("ItemNo")
        var ItemNo: String? = null

        @Expose
        @SerializedName("ItemUnit")
        var ItemUnit: String? = null

        /**
         * This is a primitive Double, so a missing key leaves 0.0 rather than null.
         */
        @Expose
        @SerializedName("LineDiscount")
        var LineDiscount: Double = 0.0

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
        @SerializedName("Type")
        var Type: String? = null
    }
}
