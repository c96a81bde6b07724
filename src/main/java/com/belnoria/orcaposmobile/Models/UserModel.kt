/*
 * Reads a user list reply: Gson fills getUserList from the getUserListResult array, one User per
 * element, each with login, role, contact and device fields plus permission flags and a credit
 * discount percentage.
 */
package com.belnoria.orcaposmobile.Models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class UserModel {

    @SerializedName("getUserListResult")
    var getUserList: ArrayList<User>? = null

    class User {

        @SerializedName("Code")
        @Expose
        var code: String? = null

        /**
         * The password is held as a plain string, exactly as received from the JSON.
         */
        @SerializedName("Password")
        @Expose
        var password: String? = null

        @SerializedName("Name")
        @Expose
        var name: String? = null

        @SerializedName("Role")
        @Expose
        var role: String? = null

        /**
         * Flags and the percentage are non-null with false and 0.0 defaults, so a key absent from
         * the JSON reads as false or 0.0, not null.
         */
        @SerializedName("CheckMinSellingForLP")
        @Expose
        var checkMinSellingForLP: Boolean = false

        /**
         * The property is spelled checkMinSellingForUp while the key stays CheckMinSellingForUP,
         * so renaming the property does not change the JSON name.
         */
        @SerializedName("CheckMinSellingForUP")
        @Expose
        var checkMinSellingForUp: Boolean = false

        @SerializedName("VisibleActualCost")
        @Expose
        var visibleActualCost: Boolean = false

        @SerializedName("IsCurrentStock")
        @Expose
        var isCurrentStock: Boolean = false

        @SerializedName("MustReturnReasonCode")
        @Expose
        var mustReturnReasonCode: Boolean = false

        @SerializedName("CreditDiscountPercentage")
        @Expose
        var creditDiscountPercentage: Double = 0.0

        @SerializedName("CategoryFilter")
        @Expose
        var categoryFilter: String? = null

        @SerializedName("IsFreeItem")
        @Expose
        var isFreeItem: Boolean = false

        @SerializedName("IsItemDiscount")
        @Expose
        var isItemDiscount: Boolean = false

        @SerializedName("SalesPersonCode")
        @Expose
        var salesPersonCode: String? = null

        @SerializedName("CustomerAccNo")
        @Expose
        var customerAccNo: String? = null

        @SerializedName("Email")
        @Expose
        var email: String? = null

        @SerializedName("Phone")
        @Expose
        var phone: String? = null

        @SerializedName("UsedDeviceId")
        @Expose
        var usedDeviceId: String? = null

    }

}
