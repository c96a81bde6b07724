package com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter

import android.content.res.Configuration
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filterable
import androidx.recyclerview.widget.RecyclerView
import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.Globals.ExtensionFunctions
import com.belnoria.orcaposmobile.Globals.GlobalFunctions
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.Globals.MyMediaPlayer
import com.belnoria.orcaposmobile.Models.CatalogLineModel
import com.belnoria.orcaposmobile.R
import com.belnoria.orcaposmobile.SalesActivities.SalesOrderCatalogActivity

// This file shows part of the CatalogListAdapter class: its constructor, the accessors
// for its state, and the creation and binding of catalog line view holders.
// Members used here, declared in other parts:
// class CatalogLineViewHolder : RecyclerView.ViewHolder
// fun setData(catalogLine: CatalogLineModel.CatalogLine, position: Int)
class CatalogListAdapter(
    private var allCatalogModel: List<CatalogLineModel.CatalogLine>,
    private val metrics: DisplayMetrics,
    val docNo: String,
    val context: SalesOrderCatalogActivity,
    val customerNo: String
) :
    RecyclerView.Adapter<CatalogListAdapter.CatalogLineViewHolder>(), Filterable {

    val globalVariables = GlobalVariables.Variables
    val globalFunctions = GlobalFunctions()
    var dbHelper: DBHelper.DatabaseConn = DBHelper.DatabaseConn
    var extensionFunctions: ExtensionFunctions = ExtensionFunctions()
    val player: MyMediaPlayer = MyMediaPlayer()

    //System Setup
    private val systemSetup =
        globalVariables.getSystemSetupDatabaseController().getSystemSetup(dbHelper.database)

    val config: Configuration = context.resources.configuration

    var cardCatalogLine: CatalogLineModel.CatalogLine? = null

    var insertPosition: Int = 0

    var addItemStatus: Boolean = false

    private var itemMargin: Int = 0

    private var itemWidth: Int = 0

    var myFilter: CatalogLineFilterHelper

    init {
        // The filter is built on the list as given at construction.
        myFilter = CatalogLineFilterHelper(allCatalogModel, this, context)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CatalogLineViewHolder {

        // Each new holder registers this adapter globally, replacing any adapter registered before
        // it.
        globalVariables.g_CatalogListAdapter = this

        val inflater = LayoutInflater.from(parent.context)

        // Any tablet grid size other than 9 uses the eight-item layout. This choice must match the
        // cell split below.
        val view: View = if (context.getTabletLayout()) {
            if (systemSetup.catalogGridSize == 9) {
                inflater.inflate(
                    R.layout.sales_catalog_line_row, parent, false
                )
            } else {
                inflater.inflate(
                    R.layout.sales_catalog_line_row_for_eight_items, parent, false
                )
            }
        } else {
            inflater.inflate(
                R.layout.sales_catalog_line_row, parent, false
            )
        }

        // Cell size comes from the parent's measured size, split with integer division so any
        // remainder is dropped. With grid size 9 it is a 3 by 3 grid: a 900 by 600 parent gives
        // cells 200 high and 300 wide. Any other grid size gives 4 rows by 2 columns.
        return if (context.getTabletLayout()) {
            if (systemSetup.catalogGridSize == 9) {
                CatalogLineViewHolder(
                    view, parent.measuredHeight / 3,
                    parent.measuredWidth / 3
                )
            } else {
                CatalogLineViewHolder(
                    view, parent.measuredHeight / 4,
                    parent.measuredWidth / 2
                )
            }
        } else {
            // The phone layout is four rows high, with the width passed as 0.
            CatalogLineViewHolder(view, parent.measuredHeight / 4, 0)

        }

    }

    override fun onBindViewHolder(holder: CatalogLineViewHolder, position: Int) {
        // The position indexes the list directly, so it must stay within the count from
        // getItemCount.
        holder.setData(allCatalogModel[position], position)
    }

    override fun getItemCount(): Int = allCatalogModel.size

}
