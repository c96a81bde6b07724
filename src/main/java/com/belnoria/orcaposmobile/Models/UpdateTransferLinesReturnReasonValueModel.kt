/*
 * Wraps the reply to the ready-to-sync update for lines: Gson reads updateReadyToSyncInLinesResult
 * into a holder whose returnValue flag gives the outcome, null if absent.
 */
package com.belnoria.orcaposmobile.Models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class UpdateTransferLinesReturnReasonValueModel {

    @SerializedName("updateReadyToSyncInLinesResult")
    var getReturnReasonValueList: ReturnReasonValue? = null

    class ReturnReasonValue {

        @SerializedName("ReturnValue")
        @Expose
        var returnValue: Boolean? = null

    }

}
