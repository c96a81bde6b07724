/*
 * Reads the ReturnValue flag nested under newSalesHeaderResult into a nullable Boolean, which
 * stays null if either key is missing.
 */
package com.belnoria.orcaposmobile.Models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ReturnReasonValueModel {
    class ReturnReasonValue {
        @SerializedName("ReturnValue")
        @Expose
        var returnValue :Boolean?=null
    }
    @SerializedName("newSalesHeaderResult")
    var getReturnReasonValueList : ReturnReasonValue? = null
}
