/*
 * Holds a Gson-mapped reply whose getSalesHeadersResult array fills a list of SalesHeader objects.
 * Each SalesHeader pairs fields bound to JSON keys by @SerializedName with local flags that have
 * no key of their own.
 */
package com.belnoria.orcaposmobile.Models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class SalesHeaderModel {
    /**
     * Stays null rather than empty when the reply lacks the getSalesHeadersResult key, so readers
     * must null-check it.
     */
    @SerializedName("getSalesHeadersResult")
    var getSalesHeaderList: ArrayList<SalesHeader>? = null

    class SalesHeader {

        var postedSalesOrder: Boolean = false
        var checked: Boolean = false
        var printedOrderReceipt: Boolean = false
        var postedDate: String = ""
        var inputRequestDeliveryDate: Boolean = false


        /**
         * The class has a no-arg constructor that applies these initializers, so an absent
         * HotSales key keeps true. An explicit JSON null overwrites it with null because the type
         * is nullable.
         */
        @Expose
        @SerializedName("HotSales")
        var hotSales: Boolean? = true

        @Expose
        @SerializedName("LastInvoice")
        var lastInvoice: Boolean = false

        @Expose
        @SerializedName("BridgeNo")
        var bridgeNo: String? = null

        @Expose
        @SerializedName("Comment")
        var comment: String? = null

        @Expose
        @SerializedName("DocumentNo")
        var documentNo: String? = null

        @Expose
        @SerializedName("DocumentType")
        var documentType: String? = null

        @Expose
        @SerializedName("EndingDegree")
        var endingDegree: Double? = null

        @Expose
        @SerializedName("OrderDate")
        var orderDate: String? = null

        /**
         * Non-nullable with a default of false, so a header without ReadyToSync reads as false.
         */
        @Expose
        @SerializedName("ReadyToSync")
        var readyToSync: Boolean = false

        @Expose
        @SerializedName("RequestDeliveryDate")
        var requestDeliveryDate: String? = null

        @Expose
        @SerializedName("SalesPersonCode")
        var salesPersonCode: String? = null

        @Expose
        @SerializedName("SellToCustomerNo")
        var sellToCustomerNo: String? = null

        @Expose
        @SerializedName("StartingDegree")
        var startingDegree: Double? = null

        @Expose
        @SerializedName("TimeStamp")
        var timeStamp: String? = null

        /**
         * Starts as an empty string rather than null, so an absent CanceledDocNo key leaves ""
         * while a JSON null sets null.
         */
        @Expose
        @SerializedName("CanceledDocNo")
        var canceledDocNo: String? = ""

        @Expose
        @SerializedName("CashOnDelivery")
        var cashOnDelivery: Boolean? = false
    }

}
