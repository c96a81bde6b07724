package com.belnoria.orcaposmobile.Models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class UserModel {

    /**
     * Null, not empty, when the response has no "getUserListResult" key.
     */
    @SerializedName("getUserListResult")
    var getUserList: ArrayList<User>? = null

    /**
     * Flags and the discount default to false and 0.0, so Gson's no-arg construction leaves them
     * at those values when their keys are absent.
     */
    class User {

        @SerializedName("Code")
        @Expose
        var Code: String? = null

        @SerializedName("Password")
        @Expose
        var Password: String? = null

        @SerializedName("Name")
        @Expose
        var Name: String? = null

        @SerializedName("Role")
        @Expose
        var Role: String? = null

        @SerializedName("CheckMinSellingForLP")
        @Expose
        var CheckMinSellingForLP: Boolean = false

        /**
         * JSON key ends in "UP" while the property ends in "Up"; the annotation decides the key.
         */
        @SerializedName("CheckMinSellingForUP")
        @Expose
        var CheckMinSellingForUp: Boolean = false

        @SerializedName("VisibleActualCost")
        @Expose
        var VisibleActualCost: Boolean = false

        @SerializedName("IsCurrentStock")
        @Expose
        var IsCurrentStock: Boolean = false

        @SerializedName("MustReturnReasonCode")
        @Expose
        var MustReturnReasonCode: Boolean = false

        @SerializedName("CreditDiscountPercentage")
        @Expose
        var CreditDiscountPercentage: Double = 0.0

        @SerializedName("CategoryFilter")
        @Expose
        var CategoryFilter: String? = null

        @SerializedName("IsFreeItem")
        @Expose
        var IsFreeItem: Boolean = false

        @SerializedName("IsItemDiscount")
        @Expose
        var IsItemDiscount: Boolean = false

        @SerializedName("SalesPersonCode")
        @Expose
        var SalesPersonCode: String? = null

        @SerializedName("CustomerAccNo")
        @Expose
        var CustomerAccNo: String? = null

        @SerializedName("Email")
        @Expose
        var Email: String? = null

        @SerializedName("Phone")
        @Expose
        var Phone: String? = null

        @SerializedName("UsedDeviceId")
        @Expose
        var UsedDeviceId: String? = null

    }

}
