/*
 * Shows sub-categories as checkable rows and keeps their checked flags in step with the catalog
 * activity's orderSubCategoryList in GlobalVariables. The full list passed in is kept in allLines,
 * while categories holds the rows shown. updateListForSelectedCategory narrows categories to the
 * children of one parent. Ticking a row or its checkbox writes the new state to the bound model
 * and to the entry with the same categoryValueCode in the activity's list, so
 * g_SalesOrderCatalogActivity and that list must be set before any click.
 */
package com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.Globals.GlobalFunctions
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.Models.CategoryModel
import com.belnoria.orcaposmobile.R

import java.util.Locale

class SubCategoryListAdapter(subCategories: ArrayList<CategoryModel.Category>) :RecyclerView.Adapter<SubCategoryListAdapter.SubCategoryViewHolder>() {

    /**
     * Starts as the very same list object as allLines and is replaced by a filtered copy on each
     * parent selection, so allLines itself is never narrowed.
     */
    var categories: ArrayList<CategoryModel.Category>
    var allLines: ArrayList<CategoryModel.Category>
    val globalVariables = GlobalVariables.Variables
    var con: Context? = null
    var dbHelper = DBHelper.DatabaseConn
    val globalFunctions = GlobalFunctions()

    init {
        allLines = subCategories
        categories = allLines
    }

    override fun getItemCount(): Int {
        return categories.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubCategoryViewHolder {
        con = parent.context
        val categoryRow =
            LayoutInflater.from(parent.context).inflate(R.layout.sales_catalog_menu_catagory_list_row, parent, false)

        return SubCategoryViewHolder(categoryRow)
    }

    override fun onBindViewHolder(holder: SubCategoryViewHolder, position: Int) {

        holder.setData(categories[position], position)
    }

    inner class SubCategoryViewHolder(categoryRow: View) : RecyclerView.ViewHolder(categoryRow) {
        var currentCategoryRow: LinearLayout = categoryRow as LinearLayout
        var textViewCategoryName: TextView =
            categoryRow.findViewById(R.id.textViewCategoryNameSalesCatalogMenuCategoryRow) as TextView
        var checkBoxSelectedCategory: CheckBox =
            categoryRow.findViewById(R.id.checkBoxSelectCategorySalesCatalogMenuCategoryRow) as CheckBox

        fun setData(category: CategoryModel.Category?, position: Int) {

            // Both the category and its categoryValue must be non-null; the name is shown
            // upper-cased in the device's default locale.
            textViewCategoryName.text = category!!.categoryValue!!.uppercase(Locale.getDefault())
            checkBoxSelectedCategory.isChecked = category.checked

            currentCategoryRow.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    // A tap on the row outside the checkbox does not toggle it, so the state is
                    // flipped by hand before it is copied to the model and the activity's list.
                    checkBoxSelectedCategory.isChecked = !checkBoxSelectedCategory.isChecked

                    category.checked = checkBoxSelectedCategory.isChecked

                    // An entry with the same categoryValueCode must exist in the activity's list,
                    // since the lookup result is asserted non-null.
                    globalVariables.g_SalesOrderCatalogActivity!!.orderSubCategoryList!!.firstOrNull { f -> f!!.categoryValueCode == category.categoryValueCode }!!.checked =
                        checkBoxSelectedCategory.isChecked

                }
            })

            checkBoxSelectedCategory.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    // The checkbox has already toggled itself when this listener runs, so
                    // isChecked holds the new state and is copied as is.
                    category.checked = checkBoxSelectedCategory.isChecked

                    globalVariables.g_SalesOrderCatalogActivity!!.orderSubCategoryList!!.firstOrNull { f -> f!!.categoryValueCode == category.categoryValueCode }!!.checked =
                        checkBoxSelectedCategory.isChecked

                }
            })
        }
    }

    fun updateListForSelectedCategory(filterSelectedCategory: CategoryModel.Category) {
        categories = allLines
        // Filtering starts from allLines rather than the current rows, so switching parents always
        // works on the full list. Rows related to codes X, Y, X with parent X selected leave two
        // rows.
        categories = categories.filter { f -> f!!.relatedValueCode == filterSelectedCategory.categoryValueCode }
            .toCollection(arrayListOf())
        notifyDataSetChanged()
    }


    /**
     * For each deselected parent, children are matched by relatedValueCode equal to the parent's
     * categoryValueCode and unchecked among the displayed rows.
     */
    fun clearSubCategorySelectStatusForUnSelectedCategories(unSelectedList: List<CategoryModel.Category?>) {

        unSelectedList.forEach { unSelectedCategory ->
            categories.filter { f -> f!!.relatedValueCode == unSelectedCategory!!.categoryValueCode }
                .forEach { affectedChild -> affectedChild?.checked = false }

            // The same children are also unchecked in the activity's list.
            globalVariables.g_SalesOrderCatalogActivity!!.orderSubCategoryList!!.filter { f -> f!!.relatedValueCode == unSelectedCategory!!.categoryValueCode }
                .forEach { relatedSubCategory -> relatedSubCategory?.checked = false }
        }
    }
}
