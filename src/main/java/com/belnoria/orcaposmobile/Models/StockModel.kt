/*
 * Maps a Gson reply whose getStocksResult array becomes a list of Stock records, each holding an
 * item's quantity for one location code.
 */
package com.belnoria.orcaposmobile.Models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class StockModel {
    @SerializedName("getStocksResult")
    var getStockList: ArrayList<Stock>? = null

    class Stock {
        @Expose
        @SerializedName("Id")
        var id: String? = null

        @Expose
        @SerializedName("ItemNo")
        var itemNo: String? = null

        @Expose
        @SerializedName("LocationCode")
        var locationCode: String? = null

        @Expose
        @SerializedName("StockQty")
        var stockQty: Double = 0.0

        /**
         * BridgeNo and TimeStamp start as empty strings, so a record lacking those keys yields ""
         * rather than null.
         */
        @Expose
        @SerializedName("BridgeNo")
        var bridgeNo: String = ""

        @Expose
        @SerializedName("TimeStamp")
        var timeStamp: String = ""
    }
}
