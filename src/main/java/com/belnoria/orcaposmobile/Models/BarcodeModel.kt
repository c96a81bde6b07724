/*
 * Maps a Gson response whose getBarcodesResult key lists Barcode entries, each linking a barcode
 * number to an item number and unit with a time stamp.
 */
package com.belnoria.orcaposmobile.Models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class BarcodeModel
{
    // Not exposed, so it is skipped and left null under excludeFieldsWithoutExposeAnnotation.
    @SerializedName("getBarcodesResult")
    var getBarcodeList: ArrayList<Barcode>? = null

    class Barcode
    {
        @Expose
        @SerializedName("BarcodeNo")
        var barcodeNo: String? = null

        @Expose
        @SerializedName("BridgeNo")
        var bridgeNo: String? = null

        @Expose
        @SerializedName("ItemNo")
        var itemNo: String? =null

        @Expose
        @SerializedName("TimeStamp")
        var timeStamp: String? = null

        @Expose
        @SerializedName("Unit")
        var unit: String? = null

    }
}
