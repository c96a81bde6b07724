package com.belnoria.orcaposmobile.SalesActivities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.R
import com.belnoria.orcaposmobile.SalesActivities.Fragments.MyCalculator
import com.belnoria.orcaposmobile.SalesActivities.Fragments.SalesOrderLineCardItemDetailsFragment
import com.belnoria.orcaposmobile.SalesActivities.Fragments.SalesOrderLineCardOrderDetailsFragment

/**
 * Product card for one catalog line. The catalog and the order-lines screen open it with the
 * extra "calculatorControl" ("", "QuantityCalculator", "PriceCalculator" or "OpenReturnReason")
 * after setting GlobalVariables.openOrderLineCard and handing the line over as
 * g_CatalogListAdapter.cardCatalogLine. It shows that line in SalesOrderLineCardOrderDetailsFragment
 * with SalesOrderLineCardItemDetailsFragment below it, and receives the values of the MyCalculator
 * dialogs the order details open on its fragmentManager.
 * While open it is GlobalVariables.g_SalesOrderCardActivity; finishing clears that and
 * openOrderLineCard and redraws the catalog row of the line.
 */
class SalesOrderLineCardActivity : AppCompatActivity(), MyCalculator.OnInputListener {

    val globalVariables = GlobalVariables.Variables
    private var orderDetailsFragment: SalesOrderLineCardOrderDetailsFragment? = null
    private var catalogActivity: SalesOrderCatalogActivity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The card fragments take their line in the constructor and can't be re-created by the
        // system, so no saved fragment state is restored; they are built anew from the globals.
        super.onCreate(null)
        setContentView(R.layout.activity_sales_order_line_card)
        globalVariables.g_SalesOrderCardActivity = this
        globalVariables.openOrderLineCard = true
        try {
            val catalogListAdapter = globalVariables.g_CatalogListAdapter!!
            val catalogLine = catalogListAdapter.cardCatalogLine!!
            catalogActivity = catalogListAdapter.context
            val fragment = SalesOrderLineCardOrderDetailsFragment(catalogLine, catalogListAdapter.context, catalogListAdapter,
                intent.getStringExtra("calculatorControl") ?: "")
            orderDetailsFragment = fragment
            supportFragmentManager.beginTransaction()
                .add(R.id.frameLayoutSalesOrderLineCardOrderDetails, fragment)
                .add(R.id.frameLayoutSalesOrderLineCardItemDetails, SalesOrderLineCardItemDetailsFragment(catalogLine))
                .commit()
        } catch (e: Exception) {
            // Without a catalog adapter or a line there is nothing to show.
            e.printStackTrace()
            finish()
        }
    }

    override fun finish() {
        super.finish()
        if (globalVariables.g_SalesOrderCardActivity === this) {
            globalVariables.g_SalesOrderCardActivity = null
            globalVariables.openOrderLineCard = false
            globalVariables.g_CatalogListAdapter?.updateClosedCardProduct()
        }
    }

    // Values from MyCalculator: "quantity" sets the line quantity, "unitPrice" the unit price.
    override fun sendInput(input: String, position: Int, calcType: String, percentValue: Double) {
        when (calcType) {
            "quantity" -> orderDetailsFragment?.changeLineQuantity(input)
            "unitPrice" -> orderDetailsFragment?.changeUnitPrice(input, percentValue)
        }
    }

    // The catalog closes this card and shows the alert over the catalog.
    fun openDiscountAlert() {
        catalogActivity?.openDiscountAlert()
    }

    fun openDiscountBlockedAlert() {
        catalogActivity?.openDiscountBlockedAlert()
    }

    /**
     * Called after each change of the line: the item details below the order details are built
     * again for the current line, so their price-dependent values (profit) follow it.
     */
    fun salesLinePagerControl() {
        try {
            val fragment = orderDetailsFragment ?: return
            if (!isFinishing) {
                supportFragmentManager.beginTransaction()
                    .replace(R.id.frameLayoutSalesOrderLineCardItemDetails, SalesOrderLineCardItemDetailsFragment(fragment.currentCatalogLine))
                    .commitAllowingStateLoss()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The free line shown here was deleted (its quantity reached zero): this card closes and the
     * card of the item's line with the given free flag opens in its place.
     */
    fun deleteFreeItem(itemNo: String, unit: String, freeItem: Boolean) {
        try {
            finish()
            globalVariables.g_CatalogListAdapter?.changeLinecardProduct(itemNo, unit, freeItem)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
