/*
 * Wraps the reply to a password update: Gson reads updateUserPasswordResult into a holder whose
 * returnValue flag reports the outcome, null if the key is absent.
 */
package com.belnoria.orcaposmobile.Models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class UpdateUserPasswordReturnReasonValueModel {
    @SerializedName("updateUserPasswordResult")
    var getReturnReasonValueList: ReturnReasonValue? = null

    class ReturnReasonValue {

        @SerializedName("ReturnValue")
        @Expose
        var returnValue: Boolean? = null

    }
}
