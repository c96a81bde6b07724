/*
 * Holds the device's setup choices as one mutable object, covering catalog display, barcode
 * reading, receipt layout, sales history and sort order. It has no Gson annotations, so any JSON
 * mapping uses the property names as they stand.
 */
package com.belnoria.orcaposmobile.Models

class SystemSetupModel {

    class SystemSetup {
        var id: Int? = null
        var lastModifiedDateTime: String? = null
        /**
         * appVersion, selectedCategories and selectedSubCategories start as empty strings instead
         * of null, so readers need no null check; every other property stays null until set.
         */
        var appVersion: String = ""
        var deviceId: Int? = null
        var barcodeReader: String? = null
        var catalogUsageType: String? = null
        var catalogGridSize: Int? = null
        var barcodeMode: String? = null
        var deviceType: String? = null
        var firstUpdateSales: Boolean? = null
        var lastSalesHowManyMonthsAgo: Int? = null
        var hotSales: Boolean? = null
        var lastSalesOnCreditCatalog: Boolean? = null
        var linePriceOnOrderReceipt: Boolean? = null
        var totalAmountOnReturnReceipt: Boolean? = null
        var receiptSingleLineDesign: Boolean? = null
        var selectedCategories = ""
        var selectedSubCategories = ""
        var searchDesc2onCatalog: Boolean? = null
        var activeCompany: Boolean? = null
        var sortSelection: String? = null
        var sortByAscending: Boolean? = null
    }

}
