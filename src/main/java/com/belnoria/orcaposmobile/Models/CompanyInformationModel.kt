/*
 * Gson fills this holder from the company details answer: the outer object carries the list, and
 * each CompanyInformation entry takes its values from the JSON keys named in @SerializedName, so
 * renaming a Kotlin property keeps the mapping but editing an annotation string breaks it.
 */
package com.belnoria.orcaposmobile.Models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class CompanyInformationModel {
    /**
     * Filled from "getCompanyInformationListResult"; null when that key is missing.
     */
    @SerializedName("getCompanyInformationListResult")
    var getCompanyInformationList: ArrayList<CompanyInformation>? = null

    /**
     * One company record; every field is a nullable String, so any key the server leaves out stays
     * null.
     */
    class CompanyInformation {
        @SerializedName("Name")
        @Expose
        var name: String? = null

        @SerializedName("Address")
        @Expose
        var address: String? = null

        @SerializedName("Phone")
        @Expose
        var phone: String? = null

        @SerializedName("Fax")
        @Expose
        var fax: String? = null

        @SerializedName("TimeStamp")
        @Expose
        var timeStamp: String? = null

        @SerializedName("BridgeNo")
        @Expose
        var bridgeNo: String? = null

        @SerializedName("BankName")
        @Expose
        var bankName: String? = null

        @SerializedName("BankSortCode")
        @Expose
        var bankSortCode: String? = null

        @SerializedName("BankAccountNo")
        @Expose
        var bankAccountNo: String? = null

        @SerializedName("AWRSNumber")
        @Expose
        var AWRSNumber: String? = null
    }
}
