/*
 * Lets Gson read a response whose getLastSalesListResult array lists past sales, one LastSales per
 * entry, with customer, item, salesperson, price, quantity and unit.
 */
package com.belnoria.orcaposmobile.Models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class LastSalesModel {

    class LastSales {
        @SerializedName("CustomerNo")
        @Expose
        var customerNo: String? = null

        @SerializedName("ItemNo")
        @Expose
        var itemNo: String? = null

        /**
         * Kept as the raw JSON string; no date parsing happens here.
         */
        @SerializedName("PostingDate")
        @Expose
        var postingDate: String? = null

        @SerializedName("SalesPersonCode")
        @Expose
        var salesPersonCode: String? = null

        /**
         * A missing price or quantity comes through as 0.0.
         */
        @SerializedName("SalesPrice")
        @Expose
        var salesPrice: Double = 0.toDouble()

        @SerializedName("SalesQty")
        @Expose
        var salesQty: Double = 0.toDouble()

        @SerializedName("SalesUnit")
        @Expose
        var salesUnit: String? = null
    }

    @SerializedName("getLastSalesListResult")
    var getLastSalesList: ArrayList<LastSales>? = null

}
