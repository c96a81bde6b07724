/*
 * Maps a Gson response whose getBalanceHistoriesResult key lists BalanceHistory entries, each
 * holding exposed document and amount fields plus two unannotated properties.
 */
package com.belnoria.orcaposmobile.Models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class BalanceHistoryModel
{
    // Without @Expose this list is skipped under excludeFieldsWithoutExposeAnnotation and left
    // null.
    @SerializedName("getBalanceHistoriesResult")
    var getBalanceHistoryList: ArrayList<BalanceHistory>? = null

    class BalanceHistory
    {
        @Expose
        @SerializedName("CustomerNo")
        var customerNo: String? = null

        @Expose
        @SerializedName("DocumentAmount")
        var documentAmount:Double = 0.0

        @Expose
        @SerializedName("DocumentDate")
        var documentDate: String? = null

        @Expose
        @SerializedName("DocumentNo")
        var documentNo: String? = null

        @Expose
        @SerializedName("DocumentType")
        var documentType: String? = null

        @Expose
        @SerializedName("EntryNo")
        var entryNo:Int = 0

        @Expose
        @SerializedName("RemainingAmount")
        var remainingAmount:Double = 0.0

        @Expose
        @SerializedName("SalesPersonCode")
        var salesPersonCode: String? = null

        @Expose
        @SerializedName("PaymentType")
        var paymentType: String? = null

        // Unannotated, so Gson reads and writes it under the key printPaymentReceipt, or skips it
        // under excludeFieldsWithoutExposeAnnotation; a missing key leaves it false.
        var printPaymentReceipt: Boolean = false

        // Starts as an empty string, unlike the other nullable strings here, which start as null.
        var canceledPaymentNo: String? = ""
    }
}
