/*
 * Holds the parsed reply of a companies request. Gson fills getCompanyList from the JSON array
 * under getCompaniesResult, making one Company per element. It matches each field to its
 * capitalized JSON key through @SerializedName. Company has a no-argument constructor, so any key
 * missing from the reply leaves its field at the initializer: flags read false, counts 0 and most
 * strings null.
 */
package com.belnoria.orcaposmobile.Models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class CompanyModel {

    @SerializedName("getCompaniesResult")
    var getCompanyList: ArrayList<Company>? = null

    /**
     * The explicit empty parentheses give Gson a no-argument constructor to call, and that is what
     * lets the property initializers below act as defaults for missing keys.
     */
    class Company (){
        @SerializedName("Advanced")
        @Expose()
        var advanced: Boolean = false

        @SerializedName("AlcoholSalesControl")
        @Expose()
        var alcoholSalesControl: Boolean = false

        @SerializedName("BarcodeScanCamera")
        @Expose()
        var barcodeScanCamera: Boolean = false

        @SerializedName("Busy")
        @Expose()
        var busy: Boolean = false

        @SerializedName("CompanyCode")
        @Expose()
        var companyCode: String? = null

        @SerializedName("CompanyName")
        @Expose()
        var companyName: String? = null

        @SerializedName("CreditNoteControl")
        @Expose()
        var creditNoteControl: Boolean = false

        @SerializedName("CustomerSalesControl")
        @Expose()
        var customerSalesControl: Boolean = false

        @SerializedName("DefaultSelectFullUpdate")
        @Expose()
        var defaultSelectFullUpdate: Boolean = false

        @SerializedName("DocumentLock")
        @Expose()
        var documentLock: Boolean = false

        @SerializedName("EnableFreezerDegree")
        @Expose()
        var enableFreezerDegree: Boolean = false

        @SerializedName("HoldingName")
        @Expose()
        var holdingName: String? = null

        @SerializedName("HotSales")
        @Expose()
        var hotSales: Boolean = false

        /**
         * Id defaults to 0, so a reply without Id cannot be told apart from one whose Id is 0.
         */
        @SerializedName("Id")
        @Expose()
        var id: Int = 0

        @SerializedName("ImageUrl")
        @Expose()
        var imageUrl: String? = null

        @SerializedName("IsMinimumSellingPrice")
        @Expose()
        var isMinimumSellingPrice: Boolean = false

        @SerializedName("OrcaApiUrl")
        @Expose()
        var orcaapiurl: String? = null

        @SerializedName("QuickUpdate")
        @Expose()
        var quickUpdate: Boolean = false

        @SerializedName("SalesLineDiscount")
        @Expose()
        var salesLineDiscount: Boolean = false

        @SerializedName("SaveCategoryFilter")
        @Expose()
        var saveCategoryFilter: Boolean = false

        @SerializedName("SendPayment")
        @Expose()
        var sendPayment: Boolean = false

        @SerializedName("ServerUrl")
        @Expose()
        var serverUrl: String? = null


        @SerializedName("Transfer")
        @Expose()
        var transfer: Boolean = false

        @SerializedName("TransferShelfVisible")
        @Expose()
        var transferShelfVisible: Boolean = false

        @SerializedName("TransferStockVisible")
        @Expose()
        var transferStockVisible: Boolean = false

        @SerializedName("UserLisans")
        @Expose()
        var userLisans: Int = 0

        @SerializedName("VisibleActualCost")
        @Expose()
        var visibleActualCost: Boolean = false

        @SerializedName("VisibleBankInfo")
        @Expose()
        var visibleBankInfo: Boolean = false

        @SerializedName("VisibleNewItemCatalog")
        @Expose()
        var visibleNewItemCatalog: Boolean = false

        @SerializedName("VisibleProfile")
        @Expose()
        var visibleProfile: Boolean = false

        /**
         * Unlike the other strings, these two start empty rather than null, so they can be read
         * without a null check when the keys are absent.
         */
        @SerializedName("DecimalUnits")
        @Expose()
        var decimalUnits : String = ""

        @SerializedName("AppVersion")
        @Expose()
        var appVersion : String = ""
    }
}
