/*
 * Lets Gson read a getPaymentsResult array into Payment records, each a customer document with
 * amount, dates, entry and payment numbers, type and salesperson.
 */
package com.belnoria.orcaposmobile.Models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class PaymentModel {
    class Payment {
        var checked: Boolean = false
        var canceledDocNo: String? = ""
        var printPaymentReceipt: Boolean = false
        var postedPayment: Boolean = false
        @SerializedName("CustomerNo")
        @Expose
        var customerNo: String? = null

        /**
         * Nullable Double, unlike the item amounts, so a missing DocumentAmount reads as null, not
         * 0.0.
         */
        @SerializedName("DocumentAmount")
        @Expose
        var documentAmount: Double? = null

        @SerializedName("DocumentDate")
        @Expose
        var documentDate: String? = null

        @SerializedName("DocumentNo")
        @Expose
        var documentNo: String? = null

        @SerializedName("DueDate")
        @Expose
        var dueDate: String? = null

        @SerializedName("EntryNo")
        @Expose
        var entryNo: Int? = null

        @SerializedName("PaymentNo")
        @Expose
        var paymentNo: String? = null

        @SerializedName("PaymentType")
        @Expose
        var paymentType: String? = null

        @SerializedName("SalesPersonCode")
        @Expose
        var salesPersonCode: String? = null
        var printStatus: Boolean = false
        var chequeNo: String = ""
    }

    @SerializedName("getPaymentsResult")
    var getPaymentList: ArrayList<Payment>? = null
}
