/*
 * Holds the parsed reply of a customers request. Gson fills getCustomerList from the array under
 * getCustomersResult, one Customer per element, and matches each field to its JSON key by
 * @SerializedName. Missing keys leave fields at their initializers, so money amounts read 0.0 and
 * flags false.
 */
package com.belnoria.orcaposmobile.Models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class CustomerModel {

    /**
     * This stays null when the reply lacks getCustomersResult, while an empty array gives an empty
     * list instead.
     */
    @SerializedName("getCustomersResult")
    var getCustomerList: ArrayList<Customer>? = null

    class Customer {
        @SerializedName("Address")
        @Expose()
        var address: String? = null

        @SerializedName("Address2")
        @Expose()
        var address2: String? = null

        @SerializedName("AlcoholSalesLicense")
        @Expose()
        var alcoholSalesLicense: Boolean = false

        /**
         * Balance, CreditLimit and UnClearedFunds are plain Doubles, so a missing key reads as
         * 0.0, the same as a real zero amount.
         */
        @SerializedName("Balance")
        @Expose()
        var balance: Double = 0.0

        @SerializedName("Block")
        @Expose()
        var block: Boolean = false

        @SerializedName("BridgeNo")
        @Expose()
        var bridgeNo: String? = null

        @SerializedName("City")
        @Expose()
        var city: String? = null

        @SerializedName("CreditLimit")
        @Expose()
        var creditLimit: Double = 0.0

        @SerializedName("CustomerNo")
        @Expose()
        var customerNo: String? = null

        @SerializedName("Name")
        @Expose()
        var name: String? = null

        @SerializedName("Phone")
        @Expose()
        var phone: String? = null

        @SerializedName("PostCode")
        @Expose()
        var postCode: String? = null

        @SerializedName("PriceGroup")
        @Expose()
        var priceGroup: String? = null

        @SerializedName("SalesBlocked")
        @Expose()
        var salesBlocked: Boolean = false

        @SerializedName("SalesPersonCode")
        @Expose()
        var salesPersonCode: String? = null

        @SerializedName("ShowBalanceInfo")
        @Expose()
        var showBalanceInfo: Boolean = false

        @SerializedName("TimeStamp")
        @Expose()
        var timeStamp: String? = null

        @SerializedName("UnClearedFunds")
        @Expose()
        var unClearedFunds: Double = 0.0

        /**
         * These three strings default to empty rather than null, unlike the customer strings
         * above.
         */
        @SerializedName("ShipToAddress")
        @Expose()
        var shipToAddress : String = ""

        @SerializedName("ShipToPostCode")
        @Expose()
        var shipToPostCode : String = ""

        @SerializedName("CustomerDiscGroup")
        @Expose()
        var customerDiscGroup : String = ""
    }
}
