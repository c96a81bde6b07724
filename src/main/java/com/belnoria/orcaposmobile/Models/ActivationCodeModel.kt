/*
 * Maps a Gson response whose getActivationCodesResult key holds a list of ActivationCode objects,
 * each read field by field through its serialized name.
 */
package com.belnoria.orcaposmobile.Models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ActivationCodeModel
{
    // Lacks @Expose, so Gson skips it under excludeFieldsWithoutExposeAnnotation; it also stays
    // null when the key is missing.
    @SerializedName("getActivationCodesResult")
   var getActivationCodeList: ArrayList<ActivationCode>? = null

    class ActivationCode
    {
        @Expose
        @SerializedName("ActivatedBy")
        var activatedBy: String? = null

        @Expose
        @SerializedName("Active")
        var active: Boolean = false

        @Expose
        @SerializedName("Code")
        var code: String? = null

        @Expose
        @SerializedName("DeviceId")
        var deviceId:Int = 0

        @Expose
        @SerializedName("HoldingName")
        var holdingName: String? = null

        @Expose
        @SerializedName("Id")
        var id: Int = 0
    }
}
