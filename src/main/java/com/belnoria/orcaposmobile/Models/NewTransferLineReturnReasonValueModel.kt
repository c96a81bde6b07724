/*
 * Reads the ReturnValue flag nested under newTransferLineResult; a response without it leaves
 * returnValue, or the whole wrapper, null.
 */
package com.belnoria.orcaposmobile.Models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class NewTransferLineReturnReasonValueModel {
    class ReturnReasonValue {
        @SerializedName("ReturnValue")
        @Expose
        var returnValue :Boolean?=null
    }
    @SerializedName("newTransferLineResult")
    var getReturnReasonValueList : ReturnReasonValue? = null
}
