/*
 * Reads a newPaymentResult object whose single ReturnValue flag Gson puts into a nullable Boolean.
 */
package com.belnoria.orcaposmobile.Models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class NewPaymentReturnReasonValueModel {
     class ReturnReasonValue {
         /**
          * Null means the key was absent, as opposed to false.
          */
         @SerializedName("ReturnValue")
         @Expose
         var returnValue :Boolean?=null
     }
    /**
     * Holds one object, not a list.
     */
    @SerializedName("newPaymentResult")
    var getReturnReasonValueList : ReturnReasonValue? = null
}
