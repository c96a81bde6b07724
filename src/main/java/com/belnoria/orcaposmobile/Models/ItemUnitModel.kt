/*
 * Lets Gson turn a response keyed getItemUnitsResult into a list of ItemUnit records, each pairing
 * an item number with a unit name and its quantity per unit.
 */
package com.belnoria.orcaposmobile.Models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class ItemUnitModel {

    class ItemUnit {
        @SerializedName("BridgeNo")
        @Expose
        var bridgeNo: String? = null

        @SerializedName("Color")
        @Expose
        var color: Double = 0.toDouble()

        @SerializedName("ItemNo")
        @Expose
        var itemNo: String? = null

        @SerializedName("QtyPerUnit")
        @Expose
        var qtyPerUnit: Double = 0.toDouble()

        @SerializedName("TimeStamp")
        @Expose
        var timeStamp: String? = null

        @SerializedName("Unit")
        @Expose
        var unit: String? = null
    }

    /**
     * Stays null, not empty, when the response has no getItemUnitsResult key.
     */
    @SerializedName("getItemUnitsResult")
    var getItemUnitList: ArrayList<ItemUnit>? = null
}
