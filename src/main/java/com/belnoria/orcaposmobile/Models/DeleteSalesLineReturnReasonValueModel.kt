/*
 * Wraps the deleteOrderSalesLinesResult object of a reply. Its nullable ReturnValue stays null
 * when the key is absent, so a missing value differs from false.
 */
package com.belnoria.orcaposmobile.Models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class DeleteSalesLineReturnReasonValueModel {

    @SerializedName("deleteOrderSalesLinesResult")
    var getReturnReasonValueList: ReturnReasonValue? = null

    class ReturnReasonValue {
        @SerializedName("ReturnValue")
        @Expose()
        var returnValue: Boolean? = null
    }
}
