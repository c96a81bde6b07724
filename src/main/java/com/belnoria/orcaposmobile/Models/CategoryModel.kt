package com.belnoria.orcaposmobile.Models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class CategoryModel
{
    // Null when getCategoriesResult is absent.
    @SerializedName("getCategoriesResult")
    var getCategoryList: ArrayList<Category>? = null

    class Category
    {
        @Expose
        @SerializedName("BridgeNo")
        var BridgeNo: String? = null

        @Expose
        @SerializedName("CategoryName")
        var CategoryName: String? = null

        @Expose
        @SerializedName("CategoryValue")
        var CategoryValue: String? = null

        @Expose
        @SerializedName("CategoryValueCode")
        var CategoryValueCode: String? = null

        @Expose
        @SerializedName("RelatedValueCode")
        var RelatedValueCode: String? = null

        @Expose
        @SerializedName("TimeStamp")
        var TimeStamp: String? = null

        // Checked has no @Expose, so Gson skips it under excludeFieldsWithoutExposeAnnotation;
        // otherwise it maps to "Checked".
        var Checked: Boolean = false
    }
}
