/*
 * Reads the ReturnValue flag from a newSalesLineResult object into a nullable Boolean, the same
 * shape as the payment and transfer-line results.
 */
package com.belnoria.orcaposmobile.Models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class NewSalesLineReturnReasonValueModel {
    class ReturnReasonValue {
         @SerializedName("ReturnValue")
         @Expose
         var returnValue :Boolean?=null
     }
    @SerializedName("newSalesLineResult")
     var getReturnReasonValueList : ReturnReasonValue? = null
}
