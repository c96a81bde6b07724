/*
 * Lets Gson read a getReturnReasonListResult array into ReturnReason records of code, description,
 * stock-in flag and stock-out code.
 */
package com.belnoria.orcaposmobile.Models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class ReturnReasonModel {
    class ReturnReason {
        @SerializedName("BridgeNo")
        @Expose
        var bridgeNo: String? = null

        @SerializedName("Code")
        @Expose
        var code: String? = null

        @SerializedName("Description")
        @Expose
        var description: String? = null

        /**
         * The property is spelled stockin but bound to the JSON key StockIn; it is false when the
         * key is missing.
         */
        @SerializedName("StockIn")
        @Expose
        var stockin: Boolean = false

        @SerializedName("TimeStamp")
        @Expose
        var timeStamp: String? = null

        /**
         * Non-null, and an empty string when StockOutCode is absent.
         */
        @SerializedName("StockOutCode")
        @Expose
        var stockOutCode: String = ""
    }

    @SerializedName("getReturnReasonListResult")
    var getReturnReasonList: ArrayList<ReturnReason>? = null
}
