/*
 * Holds one number-series record read by Gson: its code, last used number and type.
 */
package com.belnoria.orcaposmobile.Models

import com.google.gson.annotations.SerializedName

class NoSeries {
    @SerializedName("NoSeriesCode")
    var noSeriesCode: String? = null
    /**
     * Int? so an absent LastUsedNo stays null rather than 0.
     */
    @SerializedName("LastUsedNo")
    var lastUsedNo: Int? = null
    @SerializedName("Type")
    var type: String? = null
}
