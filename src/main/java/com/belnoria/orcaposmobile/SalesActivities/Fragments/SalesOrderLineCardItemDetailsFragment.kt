/*
 * Dialog that shows read-only details of one catalog line: item number, VAT, descriptions and
 * category. Actual cost and profit are shown only when company settings allow it, and actual cost
 * also needs the current user's setting. All binding happens once in onCreateView, from the line
 * given to the constructor and the company record read from the database. Nothing is written back
 * to the line or the database. Fields that are hidden keep their views but get empty text, so the
 * layout keeps its shape.
 */
package com.belnoria.orcaposmobile.SalesActivities.Fragments

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.Globals.ExtensionFunctions
import com.belnoria.orcaposmobile.Globals.GlobalFunctions
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.Models.CatalogLineModel
import com.belnoria.orcaposmobile.Models.CompanyModel
import com.belnoria.orcaposmobile.R

class SalesOrderLineCardItemDetailsFragment(private var currentCatalogLine: CatalogLineModel.CatalogLine) : DialogFragment() {

    private lateinit var itemDetailNoText: TextView
    private lateinit var itemDetailVatText: TextView

    private lateinit var itemDetailDescrition2Text: TextView
    private lateinit var itemDetailSearchDescriptionText: TextView
    private lateinit var itemDetailActualCostText: TextView
    private lateinit var itemDetailActualCostLabelText: TextView
    private lateinit var itemDetailCategoryText: TextView
    private lateinit var itemDetailCountryNameText: TextView
    private lateinit var itemDetailDescriptionText: TextView
    private lateinit var itemDetailProfitText: TextView
    private lateinit var itemDetailProfitLabelText: TextView

    /**
     * App-wide helpers. dbHelper supplies both the database handle and the current user used for
     * the cost check.
     */
    val globalVariables = GlobalVariables.Variables
    val globalFunctions = GlobalFunctions()
    var dbHelper = DBHelper.DatabaseConn
    var extensionFunctions = ExtensionFunctions()

    @SuppressLint("SetTextI18n")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.sales_order_line_card_item_details_fragment, container, false)
        try {
            itemDetailNoText = view.findViewById(R.id.textViewSalesOrderLineCardItemDetailsFragmentNo)
            itemDetailVatText = view.findViewById(R.id.textViewSalesOrderLineCardItemDetailsFragmentVat)
            itemDetailDescrition2Text = view.findViewById(R.id.textViewSalesOrderLineCardItemDetailsFragmentDesc2)
            itemDetailSearchDescriptionText = view.findViewById(R.id.textViewSalesOrderLineCardItemDetailsFragmentSearchDesc)
            itemDetailActualCostText = view.findViewById(R.id.textViewSalesOrderLineCardItemDetailsFragmentCost)
            itemDetailActualCostLabelText = view.findViewById(R.id.textViewSalesOrderLineCardItemDetailsFragmentCostLabel)
            itemDetailCategoryText = view.findViewById(R.id.textViewSalesOrderLineCardItemDetailsFragmentCategory)
            itemDetailCountryNameText = view.findViewById(R.id.textViewSalesOrderLineCardItemDetailsFragmentCountry)
            itemDetailDescriptionText = view.findViewById(R.id.textViewSalesOrderLineCardItemDetailsFragmentDescription)
            itemDetailProfitText = view.findViewById(R.id.textViewSalesOrderLineCardItemDetailsFragmentProfit)
            itemDetailProfitLabelText = view.findViewById(R.id.textViewSalesOrderLineCardItemDetailsFragmentProfitLabel)
            // Read before any text is set. If this read throws, every view keeps its layout text
            // and the catch below only logs the error.
            val company: CompanyModel.Company = globalVariables.companyDatabaseController.readData(dbHelper.database)
            itemDetailNoText.text = currentCatalogLine.itemNo
            itemDetailVatText.text = currentCatalogLine.vat.toString()
            itemDetailDescrition2Text.text = currentCatalogLine.name2
            itemDetailSearchDescriptionText.text = currentCatalogLine.searchDescription

            // Actual cost needs both the company flag and the user flag. If the company allows it
            // but there is no current user, neither branch runs and both views keep their layout
            // text.
            if (company.visibleActualCost) {
                val currentUser = dbHelper.currentUser
                if (currentUser != null) {
                    if (currentUser.visibleActualCost) {
                        itemDetailActualCostLabelText.text = "Actual Cost"
                        // Uses a pound-sign prefix, while the number format comes from strPrice.
                        itemDetailActualCostText.text = "£ " + extensionFunctions.strPrice(currentCatalogLine.actualCost)
                    } else {
                        itemDetailActualCostLabelText.text = ""
                        itemDetailActualCostText.text = ""
                    }
                }
            } else {
                itemDetailActualCostLabelText.text = ""
                itemDetailActualCostText.text = ""
            }

            itemDetailCategoryText.text = currentCatalogLine.itemCategory
            // Always blanked, because the catalog line supplies no country here.
            itemDetailCountryNameText.text = ""
            // The description is followed by a new line and the word Detail, so a description of
            // Apples shows as two lines.
            itemDetailDescriptionText.text ="${currentCatalogLine.description}\n Detail"
            // Profit depends only on the company's visibleProfile flag, not on the user, unlike
            // actual cost.
            if (company.visibleProfile) {
                itemDetailProfitLabelText.text = "Profit %"
                // getLineProfit works from the whole line, and the result is formatted by strPrice
                // with no currency prefix.
                itemDetailProfitText.text = extensionFunctions.strPrice(globalFunctions.getLineProfit(currentCatalogLine))
            } else {
                itemDetailProfitLabelText.text = ""
                itemDetailProfitText.text = ""
            }
        } catch (e: Exception) {
            // The error is logged and the partly bound view is still returned, so the dialog opens
            // showing whatever was set before the failure.
            Log.e("SalesOrderLineCardItemDetailsFragment", "Failed to bind item details", e)
        }
        return view
    }

    /**
     * Only calls the superclass, because the fragment holds no listeners or resources to release.
     */
    override fun onDetach() {
        super.onDetach()
    }


}
