/*
 * Lists the customers tied to the logged-in user's sales person code in a grid and lets the user
 * narrow them through a toolbar search box. onCreate reads the rows through the shared customer
 * controller and hands them to fillCustomerList, which builds the adapter and layout manager and
 * stores them in the lateinit fields. The search listener set up in onCreateOptionsMenu later
 * reaches that stored adapter's filter, so fillCustomerList has to run first. onCreate calls it on
 * both its success and failure paths. Leaving the screen plays the same slide animation as
 * entering.
 */
package com.belnoria.orcaposmobile.SalesActivities

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.Models.CustomerModel
import com.belnoria.orcaposmobile.R
import com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter.CustomerListAdapter

class SalesCustomerListActivity : AppCompatActivity() {
    /**
     * These lateinit fields are assigned only in fillCustomerList, and reading one before then
     * throws.
     */
    private lateinit var recyclerView : RecyclerView
    private lateinit var recyclerManager : RecyclerView.LayoutManager
    private lateinit var myAdapter: CustomerListAdapter
    val globalVariables = GlobalVariables.Variables
    var dbHelper = DBHelper.DatabaseConn

    override fun finish() {
        super.finish()

        // The transition override comes after super.finish so that it applies to this closing
        // transition.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
    }

    fun fillCustomerList(list: ArrayList<CustomerModel.Customer>) {
        try {
            // Grid column count depends on the device's smallest screen width
            val currentDevice: Int = resources.configuration.smallestScreenWidthDp
            // Worked example: a smallestScreenWidthDp of 800 gives 3 columns, 650 gives 2 and 411
            // gives 1. Each branch builds a new adapter over the given list.
            if (currentDevice >= 720) {
                recyclerManager = GridLayoutManager(this, 3)
                myAdapter = CustomerListAdapter(list)
                recyclerView = findViewById<RecyclerView>(R.id.recyclerViewSalesCustomerList)
                // Tells RecyclerView that adapter content changes do not change its own size, so
                // it can skip relayout of itself.
                recyclerView.setHasFixedSize(true)
                recyclerView.layoutManager = recyclerManager
                recyclerView.adapter = myAdapter
            } else if (currentDevice >= 600) {
                recyclerManager = GridLayoutManager(this, 2)
                myAdapter = CustomerListAdapter(list)
                recyclerView = findViewById<RecyclerView>(R.id.recyclerViewSalesCustomerList)
                recyclerView.setHasFixedSize(true)
                recyclerView.layoutManager = recyclerManager
                recyclerView.adapter = myAdapter
            } else {
                recyclerManager = GridLayoutManager(this, 1)
                myAdapter = CustomerListAdapter(list)
                recyclerView = findViewById<RecyclerView>(R.id.recyclerViewSalesCustomerList)
                recyclerView.setHasFixedSize(true)
                recyclerView.layoutManager = recyclerManager
                recyclerView.adapter = myAdapter
            }
        } catch(e : Exception) {
            // Failures are only printed, so the view keeps whatever adapter and layout it had
            // before.
            e.printStackTrace()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sales_customer_list)
        setSupportActionBar(findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbarSalesCustomerList))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)

        try {
            // The safe call passes null as the code when there is no current user.
            val dataList = globalVariables.customerDatabaseController.readData(dbHelper.database, dbHelper.currentUser?.salesPersonCode)
            fillCustomerList(dataList)

            if (dataList.isEmpty()) {
                // The message is shown only when there are no customers. INVISIBLE still reserves
                // its space in the layout.
                findViewById<TextView>(R.id.textViewSalesCustomerListUpdateMaessage).visibility = TextView.VISIBLE
            }
            else {
                findViewById<TextView>(R.id.textViewSalesCustomerListUpdateMaessage).visibility = TextView.INVISIBLE
            }
        } catch (e : Exception) {
            e.printStackTrace()
            // On a read failure an empty adapter is still installed, so the search listener has an
            // adapter to filter.
            fillCustomerList(ArrayList())
            findViewById<TextView>(R.id.textViewSalesCustomerListUpdateMaessage).visibility = TextView.VISIBLE
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.sales_customer_list_menu, menu)

        val searchData = menu.findItem(R.id.salesCustomerListMenuSearch)
        // The cast throws if the item is missing or has no action view.
        val searchView = searchData?.actionView as SearchView
        searchView.queryHint = "Search Customer"
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener{
            override fun onQueryTextSubmit(query: String): Boolean {
                // Submitting and every text change both send the query to the adapter's filter.
                // Returning true marks the event as handled.
                myAdapter.myFilter.filter(query)
                return true
            }

            override fun onQueryTextChange(query: String): Boolean {
                myAdapter.myFilter.filter(query)
                return true
            }
        })

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId) {
            android.R.id.home -> {
                // The toolbar's up arrow is routed to back handling, so it leaves through the same
                // path as the back button.
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
