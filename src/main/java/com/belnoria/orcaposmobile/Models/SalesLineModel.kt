/*
 * Maps a Gson reply whose getSalesLinesResult array becomes a list of SalesLine records. The
 * annotated fields are nullable and stay null unless the server sends them. The first seven fields
 * have no @SerializedName and start at false or 0.0; nothing in this class computes them.
 */
package com.belnoria.orcaposmobile.Models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class SalesLineModel {
    @SerializedName("getSalesLinesResult")
    var getSalesLineList: ArrayList<SalesLine>? = null

    class SalesLine {
        var checked: Boolean = false

        var discountPercentValue: Double = 0.0

        var freeItem: Boolean = false

        /**
         * Gson key matching is case-sensitive, so a LineDiscount key in the JSON does not fill
         * this field.
         */
        var lineDiscount: Double = 0.0

        var lineAmountInclVat: Double = 0.0

        var salesLineDiscountValue: Double = 0.0

        var nonDiscountPrice: Double = 0.0

        @Expose
        @SerializedName("CurrentStock")
        var currentStock: Double? = null

        @Expose
        @SerializedName("DocumentNo")
        var documentNo: String? = null

        @Expose
        @SerializedName("ItemName")
        var itemName: String? = null

        @Expose
        @SerializedName("ItemNo")
        var itemNo: String? = null

        @Expose
        @SerializedName("ItemUnit")
        var itemUnit: String? = null

        @Expose
        @SerializedName("ItemUnitPrice")
        var itemUnitPrice: Double? = null

        @Expose
        @SerializedName("LastInvoice")
        var lastInvoice: Boolean? = null

        @Expose
        @SerializedName("LineAmount")
        var lineAmount: Double? = null

        /**
         * Read as a Double, so a JSON value of 10000 becomes 10000.0, and its toString shows the
         * decimal part.
         */
        @Expose
        @SerializedName("LineNo")
        var lineNo: Double? = null

        @Expose
        @SerializedName("OrderDate")
        var orderDate: String? = null

        /**
         * Quantity, unit price and line amount are nullable Doubles with no default, so arithmetic
         * on them needs a null check or fallback.
         */
        @Expose
        @SerializedName("Quantity")
        var quantity: Double? = null

        @Expose
        @SerializedName("ReturnReasonCode")
        var returnReasonCode: String? = null

        @Expose
        @SerializedName("SalesPersonCode")
        var salesPersonCode: String? = null

        @Expose
        @SerializedName("TimeStamp")
        var timeStamp: String? = null
    }
}
