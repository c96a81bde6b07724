/*
 * Describes one line of a stock transfer as exchanged in JSON through Gson, joining item, unit and
 * quantity fields with the vehicle registration and salesperson code of that transfer.
 */
package com.belnoria.orcaposmobile.Models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class TransferLineModel {

    class TransferLine {
        @SerializedName("VehicleRegNo")
        @Expose
        var vehicleRegNo: String? = null

        @SerializedName("SalesPersonCode")
        @Expose
        var salesPersonCode: String? = null

        @SerializedName("StockQuantity")
        @Expose
        var stockQuantity: Double? = null

        @SerializedName("BoxQuantity")
        @Expose
        var boxQuantity: Double? = null

        @SerializedName("ShelfQuantity")
        @Expose
        var shelfQuantity: Double? = null

        @SerializedName("LineUnit")
        @Expose
        var lineUnit: String? = null

        @SerializedName("BaseUnitOfMeasure")
        @Expose
        var baseUnitOfMeasure: String? = null

        @SerializedName("ItemNo")
        @Expose
        var itemNo: String? = null

        @SerializedName("ItemName")
        @Expose
        var itemName: String? = null

        @SerializedName("Date")
        @Expose
        var date: String? = null

        var documentNo: String = ""

        var checked = false

    }


}
