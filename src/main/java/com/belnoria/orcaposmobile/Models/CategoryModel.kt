/*
 * Maps a Gson response whose getCategoriesResult key lists Category entries, each with name,
 * value, value code, related value code, bridge number and time stamp, plus an unexposed checked
 * flag.
 */
package com.belnoria.orcaposmobile.Models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class CategoryModel
{
    // Lacks @Expose, so it is skipped and stays null under excludeFieldsWithoutExposeAnnotation.
    @SerializedName("getCategoriesResult")
    var getCategoryList: ArrayList<Category>? = null

    class Category
    {
        @Expose
        @SerializedName("BridgeNo")
        var bridgeNo: String? = null

        @Expose
        @SerializedName("CategoryName")
        var categoryName: String? = null

        @Expose
        @SerializedName("CategoryValue")
        var categoryValue: String? = null

        @Expose
        @SerializedName("CategoryValueCode")
        var categoryValueCode: String? = null

        @Expose
        @SerializedName("RelatedValueCode")
        var relatedValueCode: String? = null

        @Expose
        @SerializedName("TimeStamp")
        var timeStamp: String? = null

        // checked has no @Expose, so Gson skips it under excludeFieldsWithoutExposeAnnotation;
        // otherwise it maps to "checked".
        var checked: Boolean = false
    }
}
