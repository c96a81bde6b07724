package com.belnoria.orcaposmobile.Models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class CustomerModel {

    /**
     * This is null, not empty, when "getCustomersResult" is absent.
     */
    @SerializedName("getCustomersResult")
    var getCustomerList: ArrayList<Customer>? = null

    class Customer {
        @SerializedName("Address")
        @Expose()
        var Address: String? = null

        @SerializedName("Address2")
        @Expose()
        var Address2: String? = null

        @SerializedName("AlcoholSalesLicense")
        @Expose()
        var AlcoholSalesLicense: Boolean = false

        /**
         * Balance, CreditLimit and UnClearedFunds read 0.0 when their key is absent, which looks
         * the same as a real zero.
         */
        @SerializedName("Balance")
        @Expose()
        var Balance: Double = 0.0

        @SerializedName("Block")
        @Expose()
        var Block: Boolean = false

        @SerializedName("BridgeNo")
        @Expose()
        var BridgeNo: String? = null

        @SerializedName("City")
        @Expose()
        var City: String? = null

        @SerializedName("CreditLimit")
        @Expose()
        var CreditLimit: Double = 0.0

        @SerializedName("CustomerNo")
        @Expose()
        var CustomerNo: String? = null

        @SerializedName("Name")
        @Expose()
        var Name: String? = null

        @SerializedName("Phone")
        @Expose()
        var Phone: String? = null

        @SerializedName("PostCode")
        @Expose()
        var PostCode: String? = null

        @SerializedName("PriceGroup")
        @Expose()
        var PriceGroup: String? = null

        @SerializedName("SalesBlocked")
        @Expose()
        var SalesBlocked: Boolean = false

        @SerializedName("SalesPersonCode")
        @Expose()
        var SalesPersonCode: String? = null

        @SerializedName("ShowBalanceInfo")
        @Expose()
        var ShowBalanceInfo: Boolean = false

        @SerializedName("TimeStamp")
        @Expose()
        var TimeStamp: String? = null

        @SerializedName("UnClearedFunds")
        @Expose()
        var UnClearedFunds: Double = 0.0

        /**
         * A JSON null stored by reflection gets past this non-null type; only a missing key keeps
         * "".
         */
        @SerializedName("ShipToAddress")
        @Expose()
        var ShipToAddress : String = ""

        @SerializedName("ShipToPostCode")
        @Expose()
        var ShipToPostCode : String = ""

        @SerializedName("CustomerDiscGroup")
        @Expose()
        var CustomerDiscGroup : String = ""
    }
}
