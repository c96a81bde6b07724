/*
 * Describes one transfer item for Gson, with its texts, selected and base unit, unit and pack
 * sizes, the list of units it offers and several quantities.
 */
package com.belnoria.orcaposmobile.Models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class TransferViewModel {

    class TransferLine {
        @SerializedName("ItemNo")
        @Expose
        var itemNo: String? = null

        @SerializedName("Description")
        @Expose
        var description: String? = null

        @SerializedName("SearchDescription")
        @Expose
        var searchDescription: String? = null

        /**
         * Quantities default to 0.0 instead of null, so a key missing from the JSON leaves 0.0
         * when Gson builds the object through the no-argument constructor.
         */
        @SerializedName("StockQty")
        @Expose
        var stockQty = 0.0

        @SerializedName("BoxQuantity")
        @Expose
        var boxQuantity = 0.0

        @SerializedName("ShelfQuantity")
        @Expose
        var shelfQuantity = 0.0

        @SerializedName("SelectedUnit")
        @Expose
        var selectedUnit: String? = null

        @SerializedName("BaseUnitOfMeasure")
        @Expose
        var baseUnitOfMeasure: String? = null

        @SerializedName("UnitSize")
        @Expose
        var unitSize: String? = null

        @SerializedName("PackSize")
        @Expose
        var packSize: String? = null

        @SerializedName("UnitList")
        @Expose
        var unitList: ArrayList<ItemUnitModel.ItemUnit>? = null

        /**
         * This is a separate field from stockQty, bound to the key StockQuantity instead of
         * StockQty, so each key fills only its own property.
         */
        @SerializedName("StockQuantity")
        @Expose
        var stockQuantity = 0.0

    }



}
