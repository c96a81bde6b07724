package com.belnoria.orcaposmobile.SalesActivities.Fragments

import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.Globals.ExtensionFunctions
import com.belnoria.orcaposmobile.Globals.GlobalFunctions
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.Globals.MyMediaPlayer
import com.belnoria.orcaposmobile.Models.CatalogLineModel
import com.belnoria.orcaposmobile.Models.CompanyModel
import com.belnoria.orcaposmobile.SalesActivities.SalesOrderCatalogActivity
import com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter.CatalogListAdapter
import java.util.Locale

/**
 * The line, activity and adapter are passed in at construction. calculateControl is a val, so it
 * stays fixed for this dialog's lifetime, while the other three may be reassigned.
 */
class SalesOrderLineCardOrderDetailsFragment(private var currentCatalogLine : CatalogLineModel.CatalogLine , private var currentContext: SalesOrderCatalogActivity , internal var currentCatalogListAdapter: CatalogListAdapter , private val calculateControl: String) : DialogFragment(){

    /**
     * These views are lateinit, so reading one before it is assigned throws
     * UninitializedPropertyAccessException. This view and currentCatalogListAdapter are internal,
     * so other code in the module can reach them.
     */
    internal lateinit var orderLinePriceText : TextView
    private lateinit var orderLineQuantityText : TextView
    private lateinit var orderLineDescriptionText : TextView
    private lateinit var orderLineSizeText: TextView
    private lateinit var stockText : TextView
    private lateinit var stockText1 : TextView
    private lateinit var stockText1Image : TextView
    private lateinit var buttonPlus : Button
    private lateinit var buttonMinus : Button
    private lateinit var orderLineLastSalesPriceText : TextView
    private lateinit var orderLineLastSalesQuantityText : TextView
    private lateinit var orderLineLastSalesDateText : TextView
    private lateinit var textViewFreeItem : TextView
    private lateinit var textViewSalesDiscount : TextView
    private lateinit var textViewSalesOrderLineDiscount : TextView

    private lateinit var imageViewFreeItem : ImageView
    private lateinit var imageViewItem : ImageView
    private lateinit var imageViewFreeLine : ImageView
    private lateinit var imageViewSalesDiscount : ImageView

    private lateinit var textViewReturnReason : TextView
    private lateinit var constraintLayoutPrice: ConstraintLayout
    private lateinit var cLSalesOrderLineCardDetailsFragmentLastSales: ConstraintLayout

    private lateinit var recylerViewUnits : RecyclerView

    /**
     * Starts false for every new dialog instance.
     */
    var unitPriceChangeItemAdd = false
    val globalVariables = GlobalVariables.Variables
    val globalFunctions = GlobalFunctions()
    var dbHelper = DBHelper.DatabaseConn
    var extensionFunctions = ExtensionFunctions()
    /**
     * Like the views, reading this before it is assigned throws.
     */
    private lateinit var companyModel : CompanyModel.Company
    val player = MyMediaPlayer()

    // Language code of the device's default locale
    val lCode: String = Locale.getDefault().language

}
