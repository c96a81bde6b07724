/*
 * Wraps the reply to a ready-to-sync update: Gson reads the updateReadyToSyncResult object into a
 * holder whose returnValue flag reports the outcome, null if absent.
 */
package com.belnoria.orcaposmobile.Models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class UpdateReadyToSyncReturnReasonValueModel {

    @SerializedName("updateReadyToSyncResult")
    var getReturnReasonValueList: ReturnReasonValue? = null

    class ReturnReasonValue {

        @SerializedName("ReturnValue")
        @Expose
        var returnValue: Boolean? = null

    }

}
