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

import java.util.ArrayList

/**
 * Allows the user to be able to select which categories to sale.
 */
class CategoryListAdapter(
        /**
         * Holds all possible categories.
         */
        var categories: ArrayList<CategoryModel.Category>) : RecyclerView.Adapter<CategoryListAdapter.CategoryViewHolder>() {
    /**
     * The context of the view.
     */
    var con: Context? = null
    /**
     * The global variables.
     */
    val globalVariables = GlobalVariables.Variables
    /**
     * The connection to the database.
     */
    var dbHelper = DBHelper.DatabaseConn
    /**
     * Global functions to be used throughout the application.
     */
    val globalFunctions = GlobalFunctions()

    /**
     * @{inheritdoc}
     */
    override fun getItemCount(): Int {
        // Rows come straight from categories, so changes to that list show only after the adapter
        // is notified.
        return categories.size
    }

    /**
     * @{inheritdoc}
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        //get the context to be able to set a new calling context.
        con = parent.context

        //inflate the category row layout.
        val v = LayoutInflater.from(parent.context).inflate(R.layout.sales_catalog_menu_catagory_list_row, parent, false)

        //return the view holder to start the process of populating it with data.
        return CategoryViewHolder(v)
    }

    /**
     * @{inheritdoc}
     */
    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        //update the information of the category viewholder.
        holder.setData(categories[position], position)
    }

    /**
     * Handle the category list drop down.
     *
     * @param categoryRow The row view for a category.
     */
    inner class CategoryViewHolder constructor(categoryRow: View) : RecyclerView.ViewHolder(categoryRow) {
        /**
         * The linear layout for each category.
         */
        var currentCategoryRow: LinearLayout
        /**
         * The display name for the category.
         */
        var textViewCategoryName: TextView
        /**
         * The checkbox to select that a category is being sold.
         */
        var checkBoxSelectedCategory: CheckBox

        /**
         * The row root must be a LinearLayout or the cast throws; both child views are looked up
         * once per holder and reused on every bind.
         */
        init {
            //get the current category linear layout.
            currentCategoryRow = categoryRow as LinearLayout
            //get the textview for the category name.
            textViewCategoryName = categoryRow.findViewById(R.id.textViewCategoryNameSalesCatalogMenuCategoryRow)
            //get the category check boxes.
            checkBoxSelectedCategory = categoryRow.findViewById(R.id.checkBoxSelectCategorySalesCatalogMenuCategoryRow)
        }

        /**
         * Display the categories that the user must choose from.
         *
         * @param category The category to be represented in the RecyclerView cell.
         */
        fun setData(category: CategoryModel.Category, position: Int) {

            //set the category name to the display text view.
            textViewCategoryName.text = category.categoryValue!!.toUpperCase()

            //set the checkbox state for the selected category.
            checkBoxSelectedCategory.isChecked = category.checked

            //set on click events to be able to catch the selected category move to it if an click event happens.
            currentCategoryRow.setOnClickListener(object : View.OnClickListener {
                // Setting isChecked from code does not fire the checkbox's click listener, so this
                // row handler flips the box and updates both lists itself. The position is the
                // index captured at bind time, so it matches orderCategoryList only while that
                // list keeps the same order as categories. The !! calls throw if the catalog
                // activity or its list is null.
                override fun onClick(v: View) {
                    //set the select checkbox.
                    checkBoxSelectedCategory.isChecked = !checkBoxSelectedCategory.isChecked

                    //set the selected class variable to keep track of the selected values.
                    category.checked = checkBoxSelectedCategory.isChecked

                    //update the category in the activity's list.
                    globalVariables.g_SalesOrderCatalogActivity!!
                            .orderCategoryList!![position]!!.checked = checkBoxSelectedCategory.isChecked
                }
            })

            //listen to click on the selected box.
            checkBoxSelectedCategory.setOnClickListener(object : View.OnClickListener {
                // The checkbox has already toggled itself when this runs, so its current state is
                // the new value. Only the checked flag is copied into the activity's list, and the
                // element there stays a separate object.
                override fun onClick(v: View) {
                    //set the selected class variable to keep track of the selected values.
                    category.checked = checkBoxSelectedCategory.isChecked

                    //update the category in the activity's list.
                    globalVariables.g_SalesOrderCatalogActivity!!
                            .orderCategoryList!![position]!!.checked = checkBoxSelectedCategory.isChecked
                }
            })
        }
    }

}
