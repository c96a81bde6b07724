/*
 * Receives the reply to a transfer-line delete request and acts on neither outcome: a failure is
 * ignored, and a successful response is checked but no step follows it.
 */
package com.belnoria.orcaposmobile.Globals

import com.belnoria.orcaposmobile.Models.DeleteTransferLinesReturnReasonValueModel
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GlobalFunctionsDeleteTransferLinesCallback : Callback<DeleteTransferLinesReturnReasonValueModel> {
    override fun onFailure(call: Call<DeleteTransferLinesReturnReasonValueModel>, t: Throwable) {

    }

    override fun onResponse(
        call: Call<DeleteTransferLinesReturnReasonValueModel>,
        response: Response<DeleteTransferLinesReturnReasonValueModel>
    ) {
        if (response.isSuccessful) {

        }
    }

}
