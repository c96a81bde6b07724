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
 * Allows the user to be able to select which countries to sale.
 */
class CountryListAdapter(
        /**
         * Holds all possible countries.
         */
        var categories: ArrayList<CategoryModel.Category>) : RecyclerView.Adapter<CountryListAdapter.CountryViewHolder>() {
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
        // Countries are held as Category objects in a list named categories.
        return categories.size
    }

    /**
     * @{inheritdoc}
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CountryViewHolder {
        //get the context to be able to set a new calling context.
        con = parent.context

        //inflate the category row layout.
        val v = LayoutInflater.from(parent.context).inflate(R.layout.sales_catalog_menu_catagory_list_row, parent, false)

        //return the view holder to start the process of populating it with data.
        return CountryViewHolder(v)
    }

    /**
     * @{inheritdoc}
     */
    override fun onBindViewHolder(holder: CountryViewHolder, position: Int) {
        //update the information of the country viewholder.
        holder.setData(categories[position], position)
    }

    /**
     * Handle the country list drop down.
     *
     * @param categoryRow The row view for a country.
     */
    inner class CountryViewHolder constructor(categoryRow: View) : RecyclerView.ViewHolder(categoryRow) {
        /**
         * The linear layout for each country.
         */
        var currentCategoryRow: LinearLayout
        /**
         * The display name for the country.
         */
        var textViewCategoryName: TextView
        /**
         * The checkbox to select that a country is being sold.
         */
        var checkBoxSelectedCountry: CheckBox

        /**
         * The same row layout and view ids as the category list are reused. The row root must be a
         * LinearLayout or the cast throws.
         */
        init {
            //get the current row linear layout.
            currentCategoryRow = categoryRow as LinearLayout
            //get the textview for the country name.
            textViewCategoryName = categoryRow.findViewById(R.id.textViewCategoryNameSalesCatalogMenuCategoryRow)
            //get the country check box.
            checkBoxSelectedCountry = categoryRow.findViewById(R.id.checkBoxSelectCategorySalesCatalogMenuCategoryRow)
        }

        /**
         * Display the countries that the user must choose from.
         *
         * @param category The country to be represented in the RecyclerView cell.
         */
        fun setData(category: CategoryModel.Category, position: Int) {

            //set the country name to the display text view.
            textViewCategoryName.text = category.categoryValue!!.toUpperCase()

            //set the checkbox state for the selected country.
            checkBoxSelectedCountry.isChecked = category.checked

            //set on click events to be able to catch the selected country move to it if an click event happens.
            currentCategoryRow.setOnClickListener(object : View.OnClickListener {
                // Setting isChecked from code does not fire the checkbox's click listener, so this
                // row handler flips the box and updates the state itself.
                override fun onClick(v: View) {
                    //set the select checkbox.
                    checkBoxSelectedCountry.isChecked = !checkBoxSelectedCountry.isChecked

                    //set the selected class variable to keep track of the selected values.
                    category.checked = checkBoxSelectedCountry.isChecked
                    // Unlike the category list, the bound object itself replaces the element at
                    // the bind-time position, so both lists then share it. This throws if the
                    // catalog activity or orderCountryList is null.
                    globalVariables.g_SalesOrderCatalogActivity!!
                            .orderCountryList!![position] = category
                }
            })

            //listen to click on the selected box.
            checkBoxSelectedCountry.setOnClickListener(object : View.OnClickListener {
                // The checkbox has already toggled itself when this runs, so its current state is
                // the new value.
                override fun onClick(v: View) {
                    //set the selected class variable to keep track of the selected values.
                    category.checked = checkBoxSelectedCountry.isChecked
                    // The same replacement as the row click, so either path leaves the activity's
                    // list holding this object.
                    globalVariables.g_SalesOrderCatalogActivity!!
                            .orderCountryList!![position] = category
                }
            })
        }
    }
}
