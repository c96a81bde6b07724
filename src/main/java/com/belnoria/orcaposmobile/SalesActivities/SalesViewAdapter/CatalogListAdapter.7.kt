package com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.belnoria.orcaposmobile.Models.CatalogLineModel
import com.belnoria.orcaposmobile.R

/**
 * Adapter for catalog lines that also hands out a Filter through Filterable. One view holder class
 * serves both row layouts, the regular one and the eight-items one.
 */
class CatalogListAdapter(private val context: Context?) :
    RecyclerView.Adapter<CatalogListAdapter.CatalogLineViewHolder>(), Filterable {

    /**
     * Full list the filter works from. It stays null until setFilter is called, so any reader must
     * handle null.
     */
    private var allCatalogModel: List<CatalogLineModel.CatalogLine>? = null

    private var myFilter: CatalogLineFilterHelper? = CatalogLineFilterHelper()

    /**
     * Only replaces the source list held in allCatalogModel. The caller's list object is kept, not
     * copied, so later changes the caller makes to it show through here. No notify call is made,
     * so this alone does not redraw the rows.
     */
    fun setFilter(arrayList: ArrayList<CatalogLineModel.CatalogLine>) {
        allCatalogModel = arrayList
    }

    /**
     * Returns the instance held in myFilter, so repeated calls share one filter object and its
     * state while that field is unchanged.
     */
    override fun getFilter(): Filter? {
        return myFilter as Filter?
    }

    // Holds the views of one catalog line row
    inner class CatalogLineViewHolder(catalogLineRow: View, height: Int, width: Int) :
        RecyclerView.ViewHolder(catalogLineRow) {

        /**
         * Card layout of whichever row variant this holder was built from.
         */
        lateinit var layout: ConstraintLayout
        val height: Int = height
        val width: Int = width

        lateinit var currentCatalogLineRow: ConstraintLayout
        lateinit var textViewDescription: TextView
        lateinit var textViewQuantity: TextView
        lateinit var textViewUnitPrice: TextView
        lateinit var textViewSize : TextView
        lateinit var buttonMinus: Button
        lateinit var buttonPlus: Button
        lateinit var imageViewItem: ImageView
        val recylerView: RecyclerView
        val textViewLineDiscount: TextView
        val cLSalesCatalogLineRowLastSales: ConstraintLayout?
        lateinit var textViewLastSalesDate: TextView
        lateinit var textViewLastSalesQuantity: TextView
        lateinit var textViewLLastSalesPrice: TextView
        lateinit var textViewX: TextView
        lateinit var imageViewSalesLineDiscount: ImageView
        lateinit var textViewSalesLineDiscount: TextView
        lateinit var constraintSalesLineDiscount: ConstraintLayout
        lateinit var textViewStock: TextView
        lateinit var textViewStockImage: TextView


        // Each view is looked up in the regular row layout first and, if missing there,
        // in the eight-items row layout.
        init {
            // The row root must be a ConstraintLayout. Any other view type makes this cast throw
            // while the holder is being created.
            this.currentCatalogLineRow = catalogLineRow as ConstraintLayout


            // findViewById returns null when the id is absent from this row, and that null is what
            // tells the two layouts apart. Regular ids are tried first, so if a row held both ids
            // the regular view would be used.
            var view: View? =
                currentCatalogLineRow!!.findViewById(R.id.constraintLayoutGoodsOutCardRow)

            // The fallback result is cast to a non-null type. A view missing from both layouts
            // therefore throws here and does not leave the lateinit field unset. The same holds
            // for every fallback below except the last-sales container.
            if (view == null) {
                this.layout =
                    currentCatalogLineRow!!.findViewById<View>(R.id.constraintLayoutGoodsOutCardRowForEightItems) as ConstraintLayout
            } else {
                this.layout =
                    currentCatalogLineRow!!.findViewById(R.id.constraintLayoutGoodsOutCardRow)
            }


            view = currentCatalogLineRow!!.findViewById(R.id.textViewSalesCatalogLineRowDescription)

            if (view == null) {
                this.textViewDescription =
                    currentCatalogLineRow!!.findViewById<View>(R.id.textViewSalesCatalogLineRowForEightItemsDescription) as TextView
            } else {
                this.textViewDescription =
                    currentCatalogLineRow!!.findViewById(R.id.textViewSalesCatalogLineRowDescription)
            }


            view = currentCatalogLineRow!!.findViewById(R.id.textViewSalesCatalogLineRowQuantity)

            if (view == null) {
                this.textViewQuantity =
                    currentCatalogLineRow!!.findViewById<View>(R.id.textViewSalesCatalogLineRowForEightItemsQuantity) as TextView
            } else {
                this.textViewQuantity =
                    currentCatalogLineRow!!.findViewById(R.id.textViewSalesCatalogLineRowQuantity)
            }


            view = currentCatalogLineRow!!.findViewById(R.id.textViewSalesCatalogLineRowUnitPrice)

            if (view == null) {
                this.textViewUnitPrice =
                    currentCatalogLineRow!!.findViewById<View>(R.id.textViewSalesCatalogLineRowForEightItemsUnitPrice) as TextView
            } else {
                this.textViewUnitPrice =
                    currentCatalogLineRow!!.findViewById(R.id.textViewSalesCatalogLineRowUnitPrice)
            }

            view = currentCatalogLineRow!!.findViewById(R.id.textViewSalesCatalogLineRowSize)

            if (view == null) {
                this.textViewSize =
                    currentCatalogLineRow!!.findViewById<View>(R.id.textViewSalesCatalogLineRowForEightItemsSize) as TextView
            } else {
                this.textViewSize =
                    currentCatalogLineRow!!.findViewById(R.id.textViewSalesCatalogLineRowSize)
            }

            view = currentCatalogLineRow!!.findViewById(R.id.buttonSalesCatalogLineRowMinus)

            if (view == null) {
                this.buttonMinus =
                    currentCatalogLineRow!!.findViewById<View>(R.id.buttonSalesCatalogLineRowForEightItemsMinus) as Button
            } else {
                this.buttonMinus =
                    currentCatalogLineRow!!.findViewById(R.id.buttonSalesCatalogLineRowMinus)
            }


            view = currentCatalogLineRow!!.findViewById(R.id.buttonSalesCatalogLineRowPlus)

            if (view == null) {
                this.buttonPlus =
                    currentCatalogLineRow!!.findViewById<View>(R.id.buttonSalesCatalogLineRowForEightItemsPlus) as Button
            } else {
                this.buttonPlus =
                    currentCatalogLineRow!!.findViewById(R.id.buttonSalesCatalogLineRowPlus)
            }


            view = currentCatalogLineRow!!.findViewById(R.id.imageViewSalesCatalogLineRow)

            if (view == null) {
                this.imageViewItem =
                    currentCatalogLineRow!!.findViewById<View>(R.id.imageViewSalesCatalogLineRowForEightItems) as ImageView
            } else {
                this.imageViewItem =
                    currentCatalogLineRow!!.findViewById(R.id.imageViewSalesCatalogLineRow)
            }


            // recylerView and textViewLineDiscount are vals, so each branch must assign them
            // exactly once, inside init.
            view = currentCatalogLineRow!!.findViewById(R.id.recyclerViewSalesCatalogLineItemUnit)

            this.recylerView = if (view == null) {
                currentCatalogLineRow!!.findViewById<View>(R.id.recyclerViewSalesCatalogLineForEightItemsItemUnit) as RecyclerView
            } else {
                currentCatalogLineRow!!.findViewById(R.id.recyclerViewSalesCatalogLineItemUnit)
            }


            view = currentCatalogLineRow!!.findViewById(R.id.textViewSalesCatalogLineRowLineDiscount)

            if (view == null) {
                this.textViewLineDiscount =
                    currentCatalogLineRow!!.findViewById<View>(R.id.textViewSalesCatalogLineRowForEightItemsLineDiscount) as TextView
            } else {
                this.textViewLineDiscount =
                    currentCatalogLineRow!!.findViewById(R.id.textViewSalesCatalogLineRowLineDiscount)
            }

            // This container is nullable and its fallback lookup has no cast. It stays null when
            // neither layout has it, so every use must null-check it.
            view =
                currentCatalogLineRow!!.findViewById(R.id.constraintLayoutSalesCatalogLineRowLastSales)

            if (view == null) {
                this.cLSalesCatalogLineRowLastSales =
                    currentCatalogLineRow!!.findViewById(R.id.constraintLayoutSalesCatalogLineRowForEightItemsLastSales)
            } else {
                this.cLSalesCatalogLineRowLastSales =
                    currentCatalogLineRow!!.findViewById(R.id.constraintLayoutSalesCatalogLineRowLastSales)
            }

            view = currentCatalogLineRow!!.findViewById(R.id.textViewSalesCatalogLineRowLastSalesDate)

            if (view == null) {
                this.textViewLastSalesDate =
                    currentCatalogLineRow!!.findViewById<View>(R.id.textViewSalesCatalogLineRowForEightItemsLastSalesDate) as TextView
            } else {
                this.textViewLastSalesDate =
                    currentCatalogLineRow!!.findViewById(R.id.textViewSalesCatalogLineRowLastSalesDate)
            }

            view =
                currentCatalogLineRow!!.findViewById(R.id.textViewSalesCatalogLineRowLastSalesQuantity)

            if (view == null) {
                this.textViewLastSalesQuantity =
                    currentCatalogLineRow!!.findViewById<View>(R.id.textViewSalesCatalogLineRowForEightItemsLastSalesQuantity) as TextView
            } else {
                this.textViewLastSalesQuantity =
                    currentCatalogLineRow!!.findViewById(R.id.textViewSalesCatalogLineRowLastSalesQuantity)
            }

            view =
                currentCatalogLineRow!!.findViewById(R.id.textViewSalesCatalogLineRowLastSalesPrice)

            if (view == null) {
                this.textViewLLastSalesPrice =
                    currentCatalogLineRow!!.findViewById<View>(R.id.textViewSalesCatalogLineRowForEightItemsLastSalesPrice) as TextView
            } else {
                this.textViewLLastSalesPrice =
                    currentCatalogLineRow!!.findViewById(R.id.textViewSalesCatalogLineRowLastSalesPrice)
            }


            view = currentCatalogLineRow!!.findViewById(R.id.textViewSalesCatalogLineRowItemsX)

            if (view == null) {
                this.textViewX =
                    currentCatalogLineRow!!.findViewById<View>(R.id.textViewSalesCatalogLineRowForEightItemsX) as TextView
            } else {
                this.textViewX =
                    currentCatalogLineRow!!.findViewById(R.id.textViewSalesCatalogLineRowItemsX)
            }

            view =
                currentCatalogLineRow!!.findViewById(R.id.imageViewSalesCatalogLineSalesLineDiscount)

            if (view == null) {
                this.imageViewSalesLineDiscount =
                    currentCatalogLineRow!!.findViewById<View>(R.id.imageViewSalesCatalogLineRowForEightItemsSalesLineDiscount) as ImageView
            } else {
                this.imageViewSalesLineDiscount =
                    currentCatalogLineRow!!.findViewById(R.id.imageViewSalesCatalogLineSalesLineDiscount)
            }

            view =
                currentCatalogLineRow!!.findViewById(R.id.textViewSalesCatalogLineSalesLineDiscount)

            if (view == null) {
                this.textViewSalesLineDiscount =
                    currentCatalogLineRow!!.findViewById<View>(R.id.textViewSalesCatalogLineRowForEightItemsSalesLineDiscount) as TextView
            } else {
                this.textViewSalesLineDiscount =
                    currentCatalogLineRow!!.findViewById(R.id.textViewSalesCatalogLineSalesLineDiscount)
            }

            view =
                currentCatalogLineRow!!.findViewById(R.id.constraintLayoutSalesCatalogLineSalesLineDiscount)

            if (view == null) {
                this.constraintSalesLineDiscount =
                    currentCatalogLineRow!!.findViewById<View>(R.id.constraintLayoutSalesCatalogLineRowForEightItemsSalesLineDiscount) as ConstraintLayout
            } else {
                this.constraintSalesLineDiscount =
                    currentCatalogLineRow!!.findViewById(R.id.constraintLayoutSalesCatalogLineSalesLineDiscount)
            }

            view =
                currentCatalogLineRow!!.findViewById(R.id.textViewSalesCatalogLineRowItemStock)

            if (view == null) {
                this.textViewStock =
                    currentCatalogLineRow!!.findViewById<View>(R.id.textViewSalesCatalogLineRowForEightItemsItemStock) as TextView
            } else {
                this.textViewStock =
                    currentCatalogLineRow!!.findViewById(R.id.textViewSalesCatalogLineRowItemStock)
            }

            view =
                currentCatalogLineRow!!.findViewById(R.id.textViewSalesCatalogLineRowItemStockImage)

            if (view == null) {
                this.textViewStockImage =
                    currentCatalogLineRow!!.findViewById<View>(R.id.textViewSalesCatalogLineRowForEightItemsItemStockImage) as TextView
            } else {
                this.textViewStockImage =
                    currentCatalogLineRow!!.findViewById(R.id.textViewSalesCatalogLineRowItemStockImage)
            }

        }


    }


}
