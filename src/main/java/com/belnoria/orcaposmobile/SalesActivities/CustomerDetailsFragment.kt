/*
 * Displays one customer's record in a dialog without a title. The caller must supply the customer
 * number in the arguments bundle under "customerNo". onCreateView reads that number, looks up the
 * customer through the shared customerDatabaseController on the DBHelper database, and copies each
 * field into its TextView. Balance and uncleared funds are formatted with strPrice. The lookup
 * runs once per view creation, so the dialog shows a snapshot and does not refresh if the record
 * changes.
 */
package com.belnoria.orcaposmobile.SalesActivities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.Globals.ExtensionFunctions
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.R

class CustomerDetailsFragment : DialogFragment() {
    private lateinit var textViewCustomerNo : TextView
    private lateinit var textViewCustomerName : TextView
    private lateinit var textViewCustomerPostCode: TextView
    private lateinit var textViewCustomerAddress: TextView
    private lateinit var textViewCustomerCity : TextView
    private lateinit var textViewCustomerPhone : TextView
    private lateinit var textViewCustomerBalance : TextView
    private lateinit var textViewCustomerUncleared : TextView
    var dbHelper = DBHelper.DatabaseConn
    val globalVariables = GlobalVariables.Variables
    val extensionFunctions = ExtensionFunctions()
    /**
     * Stays empty until onCreateView fills it from the arguments.
     */
    var customerNo = ""
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.customer_details_fragment, container, false)

        // Throws if the fragment was created without arguments or without a customerNo string,
        // because there is no fallback value.
        customerNo = arguments!!.getString("customerNo")!!

        textViewCustomerNo = v.findViewById(R.id.textViewSalesCustDetailsFragNo)
        textViewCustomerName = v.findViewById(R.id.textViewSalesCustDetailsFragName)
        textViewCustomerPostCode = v.findViewById(R.id.textViewSalesCustDetailsFragPostCode)
        textViewCustomerAddress = v.findViewById(R.id.textViewSalesCustDetailsFragAddress)
        textViewCustomerCity = v.findViewById(R.id.textViewSalesCustDetailsFragCity)
        textViewCustomerPhone = v.findViewById(R.id.textViewSalesCustDetailsFragPhone)
        textViewCustomerBalance = v.findViewById(R.id.textViewSalesCustDetailsFragBalance)
        textViewCustomerUncleared = v.findViewById(R.id.textViewSalesCustDetailsFragUncleared)

        // The assertion throws when getCustomer returns null, so callers must pass a number that
        // exists in the database.
        val customer = globalVariables.customerDatabaseController.getCustomer(dbHelper.database,customerNo)!!
        textViewCustomerNo.text = customer.customerNo
        textViewCustomerName.text = customer.name
        textViewCustomerPostCode.text = customer.postCode
        textViewCustomerAddress.text = customer.address
        textViewCustomerCity.text = customer.city
        textViewCustomerPhone.text = customer.phone
        // Both money fields go through strPrice instead of plain toString, so they appear in the
        // app's price format.
        textViewCustomerBalance.text = extensionFunctions.strPrice(customer.balance)
        textViewCustomerUncleared.text = extensionFunctions.strPrice(customer.unClearedFunds)
        // Removes the dialog's title bar. The window feature has to be requested before the
        // window's content is set, which is why the call sits in onCreateView.
        dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        return v
    }

    override fun onDetach() {
        super.onDetach()
    }
}
