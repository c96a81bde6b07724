/*
 * Edits one catalog line of a sales document inside a dialog and keeps its views in step with the
 * sales line tables. onCreateView binds the views and reads the document header for
 * currentContext.docNo. It shows one set of controls for a "Credit Memo" and another for an
 * "Order", then wires tap handlers that either change the line through the adapter's
 * addItemSalesLine or addFreeItemSalesLine, or open the calculator and return reason dialogs. The
 * tap handlers mutate currentCatalogLine in place, and changeUnitOfMeasureInDetails replaces it
 * after redrawing from the database. Every view field is lateinit, so any method that touches the
 * views needs onCreateView to have run first.
 */
package com.belnoria.orcaposmobile.SalesActivities.Fragments

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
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
import com.belnoria.orcaposmobile.Models.ReturnReasonModel
import com.belnoria.orcaposmobile.Models.SalesHeaderModel
import com.belnoria.orcaposmobile.R
import com.belnoria.orcaposmobile.SalesActivities.SalesOrderCatalogActivity
import com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter.CatalogListAdapter
import java.io.File
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * Dialog that shows one catalog line of the current document and edits it. It changes quantity,
 * price, free quantity, line discount and return reason, and writes each change through the
 * catalog list adapter.
 *
 * Dialog showing the quantity, price, return reason and free-item count of currentCatalogLine.
 * Each public method catches and prints any exception, so a failure partway through leaves the
 * views only partly refreshed.
 *
 * The line, activity and adapter are passed in at construction. calculateControl is a val, so it
 * stays fixed for this dialog's lifetime, while the other three may be reassigned.
 */
class SalesOrderLineCardOrderDetailsFragment(internal var currentCatalogLine : CatalogLineModel.CatalogLine , private var currentContext: SalesOrderCatalogActivity , internal var currentCatalogListAdapter: CatalogListAdapter , private val calculateControl: String) : DialogFragment(){

    /**
     * The view fields below are all assigned in onCreateView. A method called before that, for
     * example from another screen, throws UninitializedPropertyAccessException on its first view
     * access; its own catch prints the exception and the rest of that method is skipped. This
     * field is internal, so other code in the module can reach it.
     */
    internal lateinit var orderLinePriceText : TextView
    private lateinit var orderLineQuantityText : TextView
    private lateinit var orderLineDescriptionText : TextView
    private lateinit var orderLineSizeText: TextView
    /**
     * Shows "Stock : " followed by the unformatted per-unit figure that enterStockQty computes,
     * and its text colour depends on whether that figure is negative.
     */
    private lateinit var stockText : TextView
    /**
     * Shows the stock figure formatted with strQty. In onCreateView it first gets the raw
     * stockQty, and enterStockQty overwrites it when the selected unit is found.
     */
    private lateinit var stockText1 : TextView
    /**
     * Only its background drawable is used: the stock-in icon when the shown stock is zero or
     * more, the stock-out icon when it is negative.
     */
    private lateinit var stockText1Image : TextView
    private lateinit var buttonPlus : Button
    private lateinit var buttonMinus : Button
    private lateinit var orderLineLastSalesPriceText : TextView
    private lateinit var orderLineLastSalesQuantityText : TextView
    private lateinit var orderLineLastSalesDateText : TextView
    /**
     * Holds the quantity of the free-item line for this item and unit. The free-item image handler
     * parses this text back to a Double, so it must stay a plain number.
     */
    private lateinit var textViewFreeItem : TextView
    private lateinit var textViewSalesDiscount : TextView
    /**
     * Shows the line discount amount from the sales line table for orders; it is hidden on credit
     * memos and when the discount is zero.
     */
    private lateinit var textViewSalesOrderLineDiscount : TextView

    private lateinit var imageViewFreeItem : ImageView
    private lateinit var imageViewItem : ImageView
    /**
     * Marker that is made visible only when the dialog is opened on a free-item line of an order.
     */
    private lateinit var imageViewFreeLine : ImageView
    private lateinit var imageViewSalesDiscount : ImageView

    private lateinit var textViewReturnReason : TextView
    private lateinit var constraintLayoutPrice: ConstraintLayout
    private lateinit var cLSalesOrderLineCardDetailsFragmentLastSales: ConstraintLayout

    private lateinit var recylerViewUnits : RecyclerView

    /**
     * Set to true just before changeUnitPrice hands the line to the adapter. It goes back to false
     * when the adapter reports success or when changeUnitPriceUpdateFunction runs. After a refused
     * add it stays true.
     */
    var unitPriceChangeItemAdd = false
    //----------Global Objects------------
    val globalVariables = GlobalVariables.Variables
    /**
     * Shared helpers that this class uses for best price, best line discount, stock, alert
     * dialogs, the shake animation and filling the unit list.
     */
    val globalFunctions = GlobalFunctions()
    /**
     * Database connection object; it supplies both the database handle passed to every controller
     * call and currentUser, whose flags gate several actions here.
     */
    var dbHelper = DBHelper.DatabaseConn
    /**
     * Used for display formatting only: strQty for quantities, strPrice for money and
     * strLineDiscountPercent for the discount badge.
     */
    var extensionFunctions = ExtensionFunctions()
    private lateinit var companyModel : CompanyModel.Company
    /**
     * Plays the click sounds for the plus, minus and last-sales actions.
     */
    val player = MyMediaPlayer()

    // Language code of the device's default locale
    val lCode: String = Locale.getDefault().language


    /**
     * All setup runs inside a single try. If any step throws, for example a null document header,
     * a null item number or a short posting date, the remaining steps and listener registrations
     * are skipped. The partly set up root view is still returned, so the dialog opens with some
     * taps doing nothing.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.sales_order_line_card_order_details_fragment, container, false)

        try {
            orderLineDescriptionText                            = rootView.findViewById(R.id.textViewSalesOrderLineCardDetailsFragmentDescription)
            orderLinePriceText                                  = rootView.findViewById(R.id.textViewSalesOrderLineCardDetailsFragmentPrice)
            constraintLayoutPrice                               = rootView.findViewById(R.id.constraintLayoutSalesOrderLineCardDetailsFragmentPrice)
            orderLineQuantityText                               = rootView.findViewById(R.id.textViewSalesOrderLineCardDetailsFragmentQuantity)
            orderLineSizeText                                   = rootView.findViewById(R.id.textViewSalesOrderLineCardDetailsFragmentSize)
            recylerViewUnits                                    = rootView.findViewById(R.id.recyclerViewSalesOrderLineCardDetailsFragmentUnits)
            imageViewItem                                       = rootView.findViewById(R.id.imageViewSalesOrderLineCardDetailsFragment)
            buttonMinus                                         = rootView.findViewById(R.id.buttonSalesOrderLineCardDetailsFragmentMinus)
            buttonPlus                                          = rootView.findViewById(R.id.buttonSalesOrderLineCardDetailsFragmentPlus)
            stockText                                           = rootView.findViewById(R.id.textViewSalesOrderLineCardDetailsFragmentStock)
            orderLineLastSalesDateText                          = rootView.findViewById(R.id.textViewSalesOrderLineCardDetailsFragmentLastSalesDate)
            orderLineLastSalesQuantityText                      = rootView.findViewById(R.id.textViewSalesOrderLineCardDetailsFragmentLastSalesQuantity)
            orderLineLastSalesPriceText                         = rootView.findViewById(R.id.textViewSalesOrderLineCardDetailsFragmentLastSalesPrice)
            cLSalesOrderLineCardDetailsFragmentLastSales        = rootView.findViewById(R.id.constraintLayoutSalesOrderLineCardDetailsFragmentLastSales)
            textViewSalesOrderLineDiscount                      = rootView.findViewById(R.id.textViewSalesOrderLineCardDetailsFragmentLineDiscount)
            imageViewFreeItem                                   = rootView.findViewById(R.id.imageViewSalesOrderLineCardDetailsFragmentFree)
            textViewFreeItem                                    = rootView.findViewById(R.id.textViewSalesOrderLineCardDetailsFragmentFree)
            imageViewFreeLine                                   = rootView.findViewById(R.id.imageViewSalesOrderLineCardDetailsFragmentFreeLine)
            textViewReturnReason                                = rootView.findViewById(R.id.textViewSalesOrderLineCardDetailsFragmentReturnReason)
            stockText1                                          = rootView.findViewById(R.id.textViewSalesOrderLineCardDetailsFragmentItemStock)
            stockText1Image                                     = rootView.findViewById(R.id.textViewSalesOrderLineCardDetailsFragmentItemStockImage)
            textViewSalesDiscount                               = rootView.findViewById(R.id.textViewSalesOrderLineCardDetailsFragmentSalesLineDiscount)
            imageViewSalesDiscount                              = rootView.findViewById(R.id.imageViewSalesOrderLineCardDetailsFragmentSalesLineDiscount)




            // ORDER  --------------------------------------------------------------------------------------------------------------
            val order = globalVariables.salesHeaderDatabaseController.getOrder(dbHelper.database, currentContext.docNo)
            // The line discount is re-read here from the sales line table for this document, item,
            // unit and free flag, so the value shown below reflects the stored line rather than
            // what the caller passed in. itemNo and selectedUnit must be non-null; otherwise the
            // !! aborts setup.
            currentCatalogLine.lineDiscount = globalVariables.salesLineDatabaseController.getLineDiscount(dbHelper.database,currentCatalogListAdapter.docNo,currentCatalogLine.itemNo!!,currentCatalogLine.selectedUnit!!,currentCatalogLine.freeItem)

            // Only "Credit Memo" and "Order" are handled. For any other document type, or a null
            // header, neither branch runs. A null header then makes the order!! passed to
            // calculateControlFunc throw, which ends setup.
            if(order?.documentType == "Credit Memo") {
                // Shows the stored reason description of the non-free line, or the red "Return
                // Reason ?" prompt, without animating.
                updateReasonCode(false)
                
                // Credit memos never offer free items, so both free-item controls are hidden
                // regardless of the user's rights.
                textViewFreeItem.visibility = View.INVISIBLE
                imageViewFreeItem.visibility = View.INVISIBLE
                textViewReturnReason.visibility = View.VISIBLE


                // The last-sales panel on a credit memo depends on a system setup flag. A null
                // flag throws at the !! and stops setup.
                if (globalVariables.systemSetupDatabaseController.getSystemSetup(dbHelper.database).lastSalesOnCreditCatalog!!) {
                    // A lastSales object whose itemNo is null means there is no previous sale, so
                    // the panel stays in its layout state and gets no click handler.
                    if(currentCatalogLine.lastSales?.itemNo != null) {

                        // Shrinks the reason text to 14sp when the last-sales panel is also shown,
                        // so the two fit together.
                        textViewReturnReason.setTextSize(TypedValue.COMPLEX_UNIT_SP,14.0f)




                        cLSalesOrderLineCardDetailsFragmentLastSales.visibility             = View.VISIBLE
                        // Keeps only the first ten characters of the posting date's text form. A
                        // string shorter than ten characters throws
                        // StringIndexOutOfBoundsException and ends setup.
                        orderLineLastSalesDateText.text                                     = "${currentCatalogLine.lastSales!!.postingDate}".substring(0, 10)
                        // The unit is appended directly after the formatted quantity with no
                        // separator, for example strQty of 3.0 followed by the unit code.
                        orderLineLastSalesQuantityText.text                                 = extensionFunctions.strQty(currentCatalogLine.lastSales!!.salesQty) + "${currentCatalogLine.lastSales!!.salesUnit}"
                        orderLineLastSalesPriceText.text                                    = "£ " + extensionFunctions.strPrice(currentCatalogLine.lastSalesPrice)
                        // Tapping the panel re-adds the item at the last sale's price and unit.
                        // The order captured here is non-null because its documentType just
                        // matched.
                        cLSalesOrderLineCardDetailsFragmentLastSales.setOnClickListener {
                            addItemWithLastSales(order)
                        }




                    }
                }
            }
            else if(order?.documentType == "Order") {
                // Free items on an order are offered only to users whose isFreeItem flag is true.
                // A null currentUser or flag throws here and ends setup.
                if(dbHelper.currentUser?.isFreeItem!!) {
                    textViewFreeItem.visibility = View.VISIBLE
                    imageViewFreeItem.visibility = View.VISIBLE
                } else {
                    textViewFreeItem.visibility = View.INVISIBLE
                    imageViewFreeItem.visibility = View.INVISIBLE
                }
                
                textViewReturnReason.visibility     = View.INVISIBLE
                // When the dialog is opened on a free-item line, the price area and the free-item
                // controls are hidden and the free-line marker is shown. The last-sales panel and
                // discount label keep their layout state.
                if(currentCatalogLine.freeItem) {
                    constraintLayoutPrice.visibility    = View.INVISIBLE
                    textViewFreeItem.visibility         = View.INVISIBLE
                    imageViewFreeItem.visibility        = View.INVISIBLE
                    imageViewFreeLine.visibility        = View.VISIBLE
                } else {
                    if(currentCatalogLine.lastSales?.itemNo != null) {
                        cLSalesOrderLineCardDetailsFragmentLastSales.visibility             = View.VISIBLE
                        orderLineLastSalesDateText.text                                     = "${currentCatalogLine.lastSales!!.postingDate}".substring(0, 10)
                        orderLineLastSalesQuantityText.text                                 = extensionFunctions.strQty(currentCatalogLine.lastSales!!.salesQty) + "${currentCatalogLine.lastSales!!.salesUnit}"
                        orderLineLastSalesPriceText.text                                    = "£ " + extensionFunctions.strPrice(currentCatalogLine.lastSalesPrice)
                        cLSalesOrderLineCardDetailsFragmentLastSales.setOnClickListener {
                            addItemWithLastSales(order)
                        }
                    }

                    // The amount comes from the value re-read at the top of this method. Anything
                    // above zero is shown with a pound sign, and zero or below hides the label.
                    if(currentCatalogLine.lineDiscount > 0.00) {
                        textViewSalesOrderLineDiscount.visibility = View.VISIBLE

                        textViewSalesOrderLineDiscount.text = "£ " + extensionFunctions.strPrice(currentCatalogLine.lineDiscount)
                    } else {
                        textViewSalesOrderLineDiscount.visibility = View.INVISIBLE
                    }
                }
            }

            //-------------------------------------------------------------------------------------------------------------
            val line = globalVariables.salesLineDatabaseController.getLine(dbHelper.database , currentContext.docNo,currentCatalogLine.itemNo!!,currentCatalogLine.selectedUnit!!,true)!!
            // Reads the free-item line (free flag true) for the selected unit to fill the free
            // counter. getLine must return an object; when its quantity is null, the counter keeps
            // its layout text.
            line.quantity?.let { textViewFreeItem.text = extensionFunctions.strQty(it.toDouble()).toString() }
            stockText1.text = extensionFunctions.strQty(currentCatalogLine.stockQty).toString()
            // The first pass uses the raw stockQty sign. enterStockQty below repeats this on the
            // per-unit figure when the selected unit is found.
            if(currentCatalogLine.stockQty >= 0) {
                stockText1Image.setBackgroundResource(R.drawable.ic_stock_in_svg)
            } else {
                stockText1Image.setBackgroundResource(R.drawable.ic_stock_out_svg)
            }

            // stockText's colour is set from the raw stock sign here and again from the per-unit
            // sign in enterStockQty. The two agree whenever qtyPerUnit is positive.
            if(currentCatalogLine.stockQty < 0) {
                stockText.setTextColor(Color.parseColor("#CC0000"))
            } else {
                stockText.setTextColor(Color.parseColor("#669900"))
            }

            // Finds the unit entry matching selectedUnit. A null entry in unitList makes it!!
            // throw. When no unit matches, the stock stays shown in the raw figure set just above.
            val itemUnit = currentCatalogLine.unitList?.firstOrNull { it!!.unit == currentCatalogLine.selectedUnit }
            if(itemUnit != null) {
                // Divides stock by the unit size. For example, 24 in stock with 12 per unit shows
                // 2.0.
                enterStockQty( itemUnit.qtyPerUnit)
            }

            orderLineDescriptionText.text               = currentCatalogLine.description
            orderLineQuantityText.text                  = extensionFunctions.strQty(currentCatalogLine.quantity).toString()
            orderLinePriceText.text                     = extensionFunctions.strPrice(currentCatalogLine.unitPrice).toString()
            // Shows the unit size and pack size joined by " x "; a null part prints as "null".
            orderLineSizeText.text                      = currentCatalogLine.unitSize + " x " + currentCatalogLine.packSize

            // Dialog Units
            globalFunctions.fillCatalogUnitList(currentCatalogLine.unitList!! , currentContext, recylerViewUnits, currentCatalogLine, currentCatalogListAdapter,this)

            // The item picture is looked up as <itemNo>.jpg in a Products folder under the app's
            // files directory. context!! needs the fragment to be attached, and a missing file
            // shows the no_image drawable.
            val item = File(File(context!!.filesDir, "Products"), "${currentCatalogLine.itemNo}.jpg")
            if (!item.exists()) imageViewItem.setImageResource(R.drawable.no_image) else {
                // BitmapFactory.decodeFile returns null for a file it cannot decode, and
                // setImageBitmap(null) leaves the view empty rather than showing no_image.
                val myBitmap = BitmapFactory.decodeFile(item.path)
                imageViewItem.setImageBitmap(myBitmap)
            }
            //-----------------------------------------------------------------------------------------------------------------------
            if(order?.documentType == "Order") {
                // The best line discount for the current quantity is shown as a percent badge on
                // orders only. A result of zero or below hides both the badge and its icon, and
                // credit memos always hide them.
                val bestDiscount =
                    globalFunctions.GetBestLineDiscount(dbHelper.database,
                        currentCatalogLine.itemNo,
                        currentCatalogLine.selectedUnit,
                        currentContext.docNo,
                        currentCatalogLine.quantity)
                if(bestDiscount > 0.0) {
                    textViewSalesDiscount.text = extensionFunctions.strLineDiscountPercent(bestDiscount)
                } else {
                    imageViewSalesDiscount.visibility = View.INVISIBLE
                    textViewSalesDiscount.visibility  = View.INVISIBLE
                }
            } else {
                imageViewSalesDiscount.visibility = View.INVISIBLE
                textViewSalesDiscount.visibility  = View.INVISIBLE
            }
            //-----------------------------------------------------------------------------------------------------------------------S
            imageViewFreeItem.setOnClickListener {
                try{
                    // Adds a new free line whose quantity is one more than the free counter's
                    // text. For example, a counter showing 2 sends 3.0. The new line carries price
                    // 0.00 and copies item, description, unit and VAT from the current line. Text
                    // that does not parse as a Double throws, and nothing is added.
                    currentCatalogListAdapter.addFreeItemSalesLine(CatalogLineModel.CatalogLine().also {
                        it.itemNo = currentCatalogLine.itemNo
                        it.unitPrice = 0.00
                        it.quantity = textViewFreeItem.text.toString().toDouble() + 1

                        it.description = currentCatalogLine.description
                        it.selectedUnit = currentCatalogLine.selectedUnit
                        it.vat = currentCatalogLine.vat
                        it.freeItem = true
                    },context!!)
                } catch (ex: java.lang.Exception) {
                    ex.printStackTrace()
                }
            }
            //------------------------------------------------------------------------------------------------------------------------
            buttonPlus.setOnClickListener {
                try{
                    // On a credit memo whose line is still at zero, a user who must give a reason
                    // gets the quantity only together with a reason. The first reason record's
                    // stock-out code is applied automatically if it is non-empty; otherwise the
                    // reason picker opens, and the line is added with the reason picked there.
                    if(dbHelper.currentUser!!.mustReturnReasonCode && currentCatalogLine.quantity == 0.00) {
                        if(order?.documentType == "Credit Memo") {
                            val returnreason = globalVariables.returnReasonDatabaseController.readData(dbHelper.database!!)

                            if (returnreason.isNotEmpty()) {
                                val last = returnreason.firstOrNull()
                                // A null first reason record makes this branch do nothing, so
                                // neither the quantity nor a click sound changes.
                                if (last != null) {
                                    if (last.stockOutCode != "") {
                                        selectDefaultReasonCode(last.stockOutCode)
                                    } else {
                                        openReturnReasonFragment()
                                    }
                                }
                            } else {
                                // With no return reason records at all, the rule cannot be met, so
                                // the line is added with an empty reason like on any other
                                // document.
                                if(currentCatalogLine.freeItem) {
                                    // Free and normal lines go through different adapter calls.
                                    // Only the free path calls updateAddItem in this handler. The
                                    // adapter's boolean result is not checked on either path.
                                    currentCatalogLine.quantity = currentCatalogLine.quantity + 1
                                    currentCatalogListAdapter.addFreeItemSalesLine(currentCatalogLine,context!!)

                                    updateAddItem()
                                } else {
                                    currentCatalogLine.quantity = currentCatalogLine.quantity + 1
                                    currentCatalogListAdapter.addItemSalesLine(currentCatalogLine,context!!,"")
                                }

                                player.playForCalculator(rootView.context,R.raw.multimedia_click)
                            }
                        } else {
                            // On a document that is not a credit memo, the reason requirement does
                            // not apply and the tap adds one unit directly.
                            if(currentCatalogLine.freeItem) {
                                currentCatalogLine.quantity = currentCatalogLine.quantity + 1
                                currentCatalogListAdapter.addFreeItemSalesLine(currentCatalogLine,context!!)

                                updateAddItem()
                            } else {
                                currentCatalogLine.quantity = currentCatalogLine.quantity + 1
                                currentCatalogListAdapter.addItemSalesLine(currentCatalogLine,context!!,"")
                            }

                            player.playForCalculator(rootView.context,R.raw.multimedia_click)
                        }
                    } else {
                        // This is the usual path: the user needs no reason, or the line already
                        // has a quantity. It adds exactly one unit, for example 2.0 becomes 3.0.
                        if(currentCatalogLine.freeItem) {
                            currentCatalogLine.quantity = currentCatalogLine.quantity + 1
                            currentCatalogListAdapter.addFreeItemSalesLine(currentCatalogLine,context!!)

                            updateAddItem()
                        } else {
                            currentCatalogLine.quantity = currentCatalogLine.quantity + 1
                            currentCatalogListAdapter.addItemSalesLine(currentCatalogLine,context!!,"")
                        }

                        player.playForCalculator(rootView.context,R.raw.multimedia_click)
                    }
                } catch (ex: java.lang.Exception) {
                    ex.printStackTrace()
                }
            }
            //---------------------------------------------------------------------------------------------------
            buttonMinus.setOnClickListener {
                try {


                    // For a normal line, a quantity of at least 1 drops by one, and a fraction
                    // below 1 drops straight to zero. If the adapter returns false, the previous
                    // quantity is put back. For example, 2.5 becomes 1.5, 0.5 becomes 0.0 (or
                    // returns to 0.5 if refused), and 0.0 changes nothing.
                    if(!currentCatalogLine.freeItem) {
                        if(currentCatalogLine.quantity >= 1) {
                            currentCatalogLine.quantity = currentCatalogLine.quantity - 1

                            if(currentCatalogListAdapter.addItemSalesLine(currentCatalogLine,context!!,"")) {
                                // The quantity text and shake are updated only when the adapter
                                // accepted the change.
                                orderLineQuantityText.text = extensionFunctions.strQty(currentCatalogLine.quantity).toString()
                                val myAnim = AnimationUtils.loadAnimation(context, R.anim.shake)
                                orderLineQuantityText.startAnimation(myAnim)
                            }  else {
                                currentCatalogLine.quantity = currentCatalogLine.quantity + 1
                            }
                        }
                        else if(currentCatalogLine.quantity > 0 && currentCatalogLine.quantity < 1) {
                            val qtyMinus = currentCatalogLine.quantity
                            currentCatalogLine.quantity = 0.0
                            if(currentCatalogListAdapter.addItemSalesLine(currentCatalogLine,context!!,"")) {
                                orderLineQuantityText.text = extensionFunctions.strQty(currentCatalogLine.quantity).toString()
                                val myAnim = AnimationUtils.loadAnimation(context, R.anim.shake)
                                orderLineQuantityText.startAnimation(myAnim)
                            }  else {
                                currentCatalogLine.quantity = qtyMinus
                            }
                        }


                    } else {
                        // For a free line, the reduced quantity goes to addFreeItemSalesLine
                        // without checking a result, and updateAddItem redraws. If the quantity
                        // reaches zero, the card activity deletes the free line for this item and
                        // unit.
                        if(currentCatalogLine.quantity >= 1) {
                            currentCatalogLine.quantity = currentCatalogLine.quantity - 1
                            currentCatalogListAdapter.addFreeItemSalesLine(currentCatalogLine,context!!)

                            updateAddItem()

                            // Reaching zero here needs the quantity to have been exactly 1.0. For
                            // example, 1.0 deletes the free line and 1.5 leaves 0.5.
                            if(currentCatalogLine.quantity == 0.0) {
                                globalVariables.g_SalesOrderCardActivity!!.deleteFreeItem(currentCatalogLine.itemNo!! , currentCatalogLine.selectedUnit!! , false)
                            }

                        }
                        else if(currentCatalogLine.quantity > 0 && currentCatalogLine.quantity < 1) {
                            // A fraction below 1 on a free line is cleared to zero in one step, so
                            // the deletion below always follows.
                            currentCatalogLine.quantity = 0.0
                            currentCatalogListAdapter.addFreeItemSalesLine(currentCatalogLine,context!!)

                            updateAddItem()

                            if(currentCatalogLine.quantity == 0.0) {
                                globalVariables.g_SalesOrderCardActivity!!.deleteFreeItem(currentCatalogLine.itemNo!! , currentCatalogLine.selectedUnit!! , false)
                            }

                        }


                    }
                    // The minus sound plays on every tap, including when the quantity was already
                    // zero and nothing changed.
                    player.playForCalculator(rootView.context,R.raw.multimedia_click_minus)
                } catch (ex: java.lang.Exception) {
                    ex.printStackTrace()
                }
            }
            //----------------------------------------------------------------------------------------------------------
            textViewSalesOrderLineDiscount.setOnClickListener(DiscountCancelClickListener(this, Ref.ObjectRef<SalesHeaderModel.SalesHeader?>().also { it.element = order }))
            //----------------------------------------------------------------------------------------------------------S
            orderLineQuantityText.setOnClickListener {
                // Routing matches the plus button. On a credit memo with a required reason and a
                // zero quantity, a non-empty stock-out code from the first reason record is
                // applied before the quantity calculator opens. An empty code opens the reason
                // picker instead of the calculator. With no reason records, the calculator opens
                // directly.
                try{
                    if (dbHelper.currentUser!!.mustReturnReasonCode && currentCatalogLine.quantity == 0.00) {
                        //return calculator
                        if(order?.documentType == "Credit Memo") {
                            val returnreason = globalVariables.returnReasonDatabaseController.readData(dbHelper.database!!)

                            if(returnreason.isNotEmpty()) {
                                val last = returnreason.firstOrNull()
                                if(last != null) {
                                    if (last.stockOutCode != "") {
                                        // selectDefaultReasonCode either writes the code onto the
                                        // existing non-free line or adds one unit with that code,
                                        // so the calculator opens on a line that already has a
                                        // reason.
                                        selectDefaultReasonCode(last.stockOutCode)
                                        openQuantityCalculatorFragment()
                                    } else {
                                        openReturnReasonFragment()
                                    }
                                }
                            }  else {
                                openQuantityCalculatorFragment()
                            }
                        }  else {
                            openQuantityCalculatorFragment()
                        }
                    }  else {
                        openQuantityCalculatorFragment()
                    }
                } catch (ex: java.lang.Exception) {
                    ex.printStackTrace()
                }
            }
            //------------------------------------------------------------------------------------------------------------
            orderLinePriceText.setOnClickListener {
                try{
                    // Only users whose isItemDiscount flag is true can open the price calculator;
                    // for others the tap does nothing, and a null flag throws and is printed.
                    if(dbHelper.currentUser?.isItemDiscount!!) {
                        // The same reason-first rule as the quantity tap applies, ending in the
                        // price calculator instead.
                        if (dbHelper.currentUser!!.mustReturnReasonCode && currentCatalogLine.quantity == 0.00) {
                            //return calculator
                            if(order?.documentType == "Credit Memo") {
                                val returnreason = globalVariables.returnReasonDatabaseController.readData(dbHelper.database!!)

                                if(returnreason.isNotEmpty()) {
                                    val last = returnreason.firstOrNull()
                                    if(last != null) {
                                        if (last.stockOutCode != "") {
                                            selectDefaultReasonCode(last.stockOutCode)
                                            openPriceCalculatorFragment()
                                        } else {
                                            openReturnReasonFragment()
                                        }
                                    }
                                }  else {
                                    openPriceCalculatorFragment()
                                }
                            }  else {
                                openPriceCalculatorFragment()
                            }
                        }  else {
                            openPriceCalculatorFragment()
                        }
                    }

                } catch (ex: java.lang.Exception) {
                    ex.printStackTrace()
                }
            }
            //-----------------------------------------------------------------------------------------------------------S
            textViewReturnReason.setOnClickListener {
                try{
                    // Opens the reason picker for this document, item and unit each time the
                    // reason label is tapped.
                    openReturnReasonFragment()
                } catch (ex: java.lang.Exception) {
                    ex.printStackTrace()
                }
            }
            //--------------------------------------------------------------------------------------------------------------


            //setSalesLineSelectedItem
            setSalesLineSelectedItem()
            // Runs after all handlers are wired, so a calculator or reason dialog requested
            // through the constructor's calculateControl opens over a fully filled dialog. A null
            // order header throws at order!! and is caught below.
            calculateControlFunc(calculateControl,order!!)
            // selectDefaultReasonCode and the reason picker reach this fragment through this
            // registration, so it must be set before any reason code is picked.
            globalVariables.g_SalesOrderLineCardOrderDetails = this
        } catch (ex: java.lang.Exception) {
            ex.printStackTrace()
        }
        // The view is returned even when setup failed partway, so the dialog still appears.
        return rootView
    }

    // On a credit memo that requires a return reason, the first return reason's stock-out code
    // is applied to a new line before the calculator opens; without a stock-out code the
    // return reason picker is shown instead.
    private fun calculateControlFunc(calculateControlParameter : String, orderParameter : SalesHeaderModel.SalesHeader?)
    {
        try {
            // Only "PriceCalculator", "QuantityCalculator" and "OpenReturnReason" are recognised;
            // any other value, including an empty string, does nothing. The first two branches add
            // the line directly through addItemSalesLine with the stock-out code and do not call
            // selectDefaultReasonCode.
            when (calculateControlParameter)
            {
                "PriceCalculator" -> {
                    // currentUser!! throws when no user is signed in, and the catch below prints
                    // the exception, so no calculator opens.
                    val currentUser = dbHelper.currentUser!!
                    if (
                        currentUser.mustReturnReasonCode &&
                        currentCatalogLine.quantity == 0.0 &&
                        orderParameter?.documentType == "Credit Memo"
                    ) {
                        val returnReasonList = globalVariables.returnReasonDatabaseController.readData(dbHelper.database!!)
                        if (returnReasonList.isNotEmpty()) {
                            // first() cannot throw here because the list was just checked to be
                            // non-empty, but its element can be null. In that case nothing opens.
                            val firstReturnReason = returnReasonList.first()
                            if (firstReturnReason != null) {
                                if (firstReturnReason.stockOutCode != "") {
                                    // Starting from zero, this adds one unit. For example, 0.0
                                    // becomes 1.0, and that unit is stored with the first reason's
                                    // stock-out code before updateAddItem redraws and the price
                                    // calculator opens.
                                    currentCatalogLine.quantity += 1
                                    currentCatalogListAdapter.addItemSalesLine(
                                            currentCatalogLine,
                                            this.context!!,
                                            firstReturnReason.stockOutCode)
                                    updateAddItem()
                                    openPriceCalculatorFragment()
                                } else
                                    openReturnReasonFragment()
                            }
                        }
                        else
                            openPriceCalculatorFragment()
                    } else
                        openPriceCalculatorFragment()
                }
                "QuantityCalculator" -> {
                    val currentUser = dbHelper.currentUser!!
                    if (
                        currentUser.mustReturnReasonCode &&
                        currentCatalogLine.quantity == 0.0 &&
                        orderParameter?.documentType == "Credit Memo"
                    )
                    {
                        val returnReasonList = globalVariables.returnReasonDatabaseController.readData(dbHelper.database!!)
                        if (returnReasonList.isNotEmpty()) {
                            val firstReturnReason = returnReasonList.first()
                            if (firstReturnReason != null) {
                                if (firstReturnReason.stockOutCode != "") {
                                    // Same as the price branch: one unit is added with the
                                    // stock-out code and the quantity calculator opens afterwards.
                                    currentCatalogLine.quantity += 1
                                    currentCatalogListAdapter.addItemSalesLine(
                                        currentCatalogLine,
                                        this.context!!, firstReturnReason.stockOutCode)
                                    updateAddItem()
                                    openQuantityCalculatorFragment()
                                } else
                                    openReturnReasonFragment()
                            }
                        }
                        else
                            openQuantityCalculatorFragment()
                    } else
                        openQuantityCalculatorFragment()
                }
                "OpenReturnReason" ->
                {
                    // Unlike the calculator branches, this one does not check the user flag,
                    // quantity or document type. An empty reason list does nothing, and a
                    // non-empty stock-out code adds one more unit with that code without opening
                    // any calculator.
                    val returnReasonList =
                        globalVariables.returnReasonDatabaseController.readData(dbHelper.database!!)
                    if (returnReasonList.isNotEmpty()) {
                        val firstReturnReason: ReturnReasonModel.ReturnReason? = returnReasonList.first()
                        if (firstReturnReason != null) {
                            if (firstReturnReason.stockOutCode != "") {
                                currentCatalogLine.quantity += 1
                                currentCatalogListAdapter.addItemSalesLine(
                                    currentCatalogLine,
                                    this.context!!, firstReturnReason.stockOutCode)
                                updateAddItem()
                            } else
                                openReturnReasonFragment()
                        }
                    }
                }
            }
        }
        catch (e:Exception)
        {
            e.printStackTrace()
        }
    }

    /**
     * Opens the reason picker with the document number, item number and selected unit as bundle
     * arguments. It is shown through the card activity's supportFragmentManager, so
     * g_SalesOrderCardActivity must be set; otherwise the !! throws and is printed.
     */
    private fun openReturnReasonFragment()
    {
        try {

            val returnReasonFragment = ReturnReasonFragment()

            val bundle = Bundle()
            bundle.putString( "docNo", currentContext.docNo )
            bundle.putString( "itemNo", currentCatalogLine.itemNo )
            bundle.putString( "selectedUnit", currentCatalogLine.selectedUnit )
            returnReasonFragment.arguments = bundle

            val fm = globalVariables.g_SalesOrderCardActivity!!.supportFragmentManager
            returnReasonFragment.show( fm , "ReturnReasonFragment" )
        }
        catch (exp:Exception)
        {
            exp.printStackTrace()
        }
    }

    /**
     * Applies a reason code to the non-free line for this item and unit. An existing line gets the
     * code written to the database and the label refreshed with a shake. A missing line gets one
     * new unit carrying the code. Both calls go to the instance registered in
     * globalVariables.g_SalesOrderLineCardOrderDetails, and nothing is refreshed or added when
     * none is registered.
     */
    private fun selectDefaultReasonCode(defaultCode:String)
    {
        try {
            val salesLine = globalVariables.salesLineDatabaseController.getLine(dbHelper.database , this.currentContext.docNo,
            currentCatalogLine.itemNo!!, currentCatalogLine.selectedUnit!!, false)
            // As elsewhere in this class, a line whose itemNo is null counts as no line.
            if(salesLine?.itemNo != null)
            {
                salesLine.returnReasonCode = defaultCode
                globalVariables.salesLineDatabaseController.updateSalesLineReturnReassonCode(salesLine, dbHelper.database)

                val lineController = globalVariables.g_SalesOrderLineCardOrderDetails
                lineController?.updateReasonCode(true)
            }
            else
            {
                val lineController = globalVariables.g_SalesOrderLineCardOrderDetails
                lineController?.addItemForReturnReasonCode(defaultCode)
            }
        }
        catch (excp:Exception)
        {
            excp.printStackTrace()
        }
    }

    /**
     * Re-adds the item at the price and unit of its last sale. A discount-blocked item may not go
     * below its current price, and the user's checkMinSellingForLP flag adds a minimum selling
     * price check. When other lines of the same item exist in a different unit, a Yes/No dialog
     * lists them first. Otherwise the unit, price and quantity plus one are applied at once.
     */
    fun addItemWithLastSales(order: SalesHeaderModel.SalesHeader){
        try {
            //----Item Model
            val itemModel = globalVariables.itemDatabaseController.getItem(currentCatalogLine.itemNo!!,dbHelper.database)

            // The last-sales price is compared with the price of the same unit. For example, if
            // the dialog shows a box but the last sale was in single pieces, the best price for
            // pieces is fetched. GetBestPrice returning null throws at the !!.
            val unitPrice = if(currentCatalogLine.selectedUnit != currentCatalogLine.lastSales!!.salesUnit){
                globalFunctions.GetBestPrice(dbHelper.database, currentCatalogLine.itemNo,currentCatalogLine.lastSales!!.salesUnit,currentCatalogListAdapter.customerNo,currentCatalogListAdapter.docNo,currentCatalogLine.freeItem)!!
            }else{
                currentCatalogLine.unitPrice
            }
            //----Check if the item is allowed for discount
            if(itemModel.discountBlocked && currentCatalogLine.lastSalesPrice < unitPrice){
                globalVariables.g_SalesOrderCardActivity!!.openDiscountBlockedAlert()
            }else{

                // Without a signed-in user, the method returns quietly and adds nothing.
                val currentUser = dbHelper.currentUser ?: return
                var isAddMinSellingPriceChecked = currentUser.checkMinSellingForLP

                if(!isAddMinSellingPriceChecked){

                    // Looks up the line in the last-sales unit, not the selected unit, so the
                    // duplicate check is made against the unit about to be used.
                    val line = globalVariables.salesLineDatabaseController.getLine(dbHelper.database,order.documentNo!!, currentCatalogLine.itemNo!!, currentCatalogLine.lastSales!!.salesUnit!!,currentCatalogLine.freeItem)!!
                    if(line.itemNo == null ){

                        // No line exists in that unit, so the code checks whether the item is
                        // already on the document in other units or as a free line.
                        val lines = globalVariables.salesLineDatabaseController.getItemLines(dbHelper.database,order.documentNo!!, currentCatalogLine.itemNo!!)
                        if (lines.size > 0){

                            var listOfItems = ""
                            var ix=0
                            var splitter = ""
                            // Builds a list such as "3 BOX - 1 BOX(FREE)". Quantities are
                            // truncated by toInt, so 2.5 is listed as 2, and each unit is
                            // upper-cased.
                            lines.forEach {
                                ix+=1
                                if(ix > 1){ splitter = " - " }
                                val isFree = if(it!!.freeItem){"(FREE)"}else{""}
                                listOfItems += splitter+"${it.quantity!!.toInt().toString()} ${it.itemUnit!!.toUpperCase()}$isFree"
                            }

                            val msg = "The item is already added \n $listOfItems"

                            //generate warning
                            val alertDialog = globalFunctions.getAlertDialog("Do you want to continue?",msg,
                                globalVariables.g_SalesOrderCardActivity!!
                            )

                            // "No" cancels the dialog and leaves the line unchanged; only "Yes"
                            // applies the last-sales values.
                            alertDialog.setNeutralButton("No", DialogInterface.OnClickListener { dialogInterface, i -> dialogInterface!!.cancel() })
                            alertDialog.setPositiveButton("Yes", DialogInterface.OnClickListener{
                                    dialogInterface, i ->

                                currentCatalogLine.unitPrice = extensionFunctions.strPrice(currentCatalogLine.lastSalesPrice).toDouble()
                                currentCatalogLine.selectedUnit = currentCatalogLine.lastSales!!.salesUnit
                                val currentQuantity = currentCatalogLine.quantity
                                // The new quantity is the stored quantity in the last-sales unit
                                // plus one; for example, 2 already on the line gives 3. If the
                                // adapter refuses, only the quantity goes back to its earlier
                                // value, and selectedUnit and unitPrice keep the last-sales
                                // values.
                                currentCatalogLine.quantity = globalVariables.salesLineDatabaseController.getLineQuantity(dbHelper.database,order.documentNo!!, currentCatalogLine.itemNo!!, currentCatalogLine.selectedUnit!!,currentCatalogLine.freeItem) + 1

                                //add order line
                                if (currentCatalogListAdapter.addItemSalesLineWithLastSales(currentCatalogLine,context!!,"")) {

                                    // On success, the line is redrawn from the database.
                                    // changeUnitOfMeasureInDetails replaces unitPrice with
                                    // GetBestPrice for the new unit, so the price shown is that
                                    // best price.
                                    changeUnitOfMeasureInDetails(currentCatalogLine)

                                    val shakeQ = AnimationUtils.loadAnimation(context, R.anim.shake)
                                    orderLineQuantityText.startAnimation(shakeQ)
                                    orderLinePriceText.startAnimation(shakeQ)
                                    recylerViewUnits.startAnimation(globalFunctions.shakeCircle() as Animation)
                                }else{
                                    currentCatalogLine.quantity = currentQuantity
                                }

                                val shakeItem = AnimationUtils.loadAnimation(context, R.anim.shake)
                                // The last-sales panel shakes and the click sound plays after an
                                // attempt, whether or not the adapter accepted it.
                                cLSalesOrderLineCardDetailsFragmentLastSales.startAnimation(shakeItem)
                                player.playForCalculator(view?.context, R.raw.multimedia_click)


                                dialogInterface.dismiss()
                            })
                            alertDialog.show()

                        }
                        else{

                            // The item is not on the document in any unit, so the last-sales
                            // values are applied without asking.
                            currentCatalogLine.unitPrice = extensionFunctions.strPrice(currentCatalogLine.lastSalesPrice).toDouble()
                            currentCatalogLine.selectedUnit = currentCatalogLine.lastSales!!.salesUnit
                            val currentQuantity = currentCatalogLine.quantity
                            currentCatalogLine.quantity = globalVariables.salesLineDatabaseController.getLineQuantity(dbHelper.database,order.documentNo!!, currentCatalogLine.itemNo!!, currentCatalogLine.selectedUnit!!,currentCatalogLine.freeItem) + 1

                            //add order line
                            if (currentCatalogListAdapter.addItemSalesLineWithLastSales(currentCatalogLine,context!!,"")) {

                                changeUnitOfMeasureInDetails(currentCatalogLine)

                                val shakeQ = AnimationUtils.loadAnimation(context, R.anim.shake)
                                orderLineQuantityText.startAnimation(shakeQ)
                                orderLinePriceText.startAnimation(shakeQ)
                                recylerViewUnits.startAnimation(globalFunctions.shakeCircle() as Animation)
                            }else{
                                currentCatalogLine.quantity = currentQuantity
                            }

                            val shakeItem = AnimationUtils.loadAnimation(context, R.anim.shake)
                            cLSalesOrderLineCardDetailsFragmentLastSales.startAnimation(shakeItem)
                            player.playForCalculator(view?.context, R.raw.multimedia_click)
                        }
                    }
                    else{

                        // A line already exists in the last-sales unit, so one unit is added to it
                        // directly without a warning.
                        currentCatalogLine.unitPrice = extensionFunctions.strPrice(currentCatalogLine.lastSalesPrice).toDouble()
                        currentCatalogLine.selectedUnit = currentCatalogLine.lastSales!!.salesUnit
                        val currentQuantity = currentCatalogLine.quantity
                        currentCatalogLine.quantity = globalVariables.salesLineDatabaseController.getLineQuantity(dbHelper.database,order.documentNo!!, currentCatalogLine.itemNo!!, currentCatalogLine.selectedUnit!!,currentCatalogLine.freeItem) + 1

                        //add order line
                        if (currentCatalogListAdapter.addItemSalesLineWithLastSales(currentCatalogLine,context!!,"")) {

                            changeUnitOfMeasureInDetails(currentCatalogLine)

                            val shakeQ = AnimationUtils.loadAnimation(context, R.anim.shake)
                            orderLineQuantityText.startAnimation(shakeQ)
                            orderLinePriceText.startAnimation(shakeQ)
                            recylerViewUnits.startAnimation(globalFunctions.shakeCircle() as Animation)
                        }else{
                            currentCatalogLine.quantity = currentQuantity
                        }

                        val shakeItem = AnimationUtils.loadAnimation(context, R.anim.shake)
                        cLSalesOrderLineCardDetailsFragmentLastSales.startAnimation(shakeItem)
                        player.playForCalculator(view?.context, R.raw.multimedia_click)
                    }
                }else{
                    //------Minimum selling price check------//
                    val itemModel = globalVariables.itemDatabaseController.getItem(currentCatalogLine.itemNo!!, dbHelper.database)
                    val minimumSellingPrice = itemModel.minimumSellingPrice
                    val itemQtyPerUnit = globalVariables.itemUnitDatabaseController.getItemQtyPerUnit(itemModel.itemNo!!,currentCatalogLine.lastSales!!.salesUnit!!,dbHelper.database)

                    // The minimum selling price is scaled by the quantity per last-sales unit. For
                    // example, a minimum of 0.50 and 12 per unit gives 6.00, so a last-sales price
                    // of 5.80 is refused.
                    val finalAmount = minimumSellingPrice * itemQtyPerUnit
                    // A product of zero means no minimum applies and the check is skipped.
                    // Otherwise the last-sales price must be at least the scaled minimum.
                    if(finalAmount != 0.0 && (finalAmount > currentCatalogLine.lastSalesPrice)) {
                        val message = "Amount cannot be lower than the \n Minimum Selling Price(\u00A3${extensionFunctions.strPrice(finalAmount)})"
                        val title = "Amount Error"

                        val alertDialog = globalFunctions.getAlertDialog(message,title,
                            globalVariables.g_SalesOrderCardActivity!!)
                        alertDialog.setNeutralButton("OK", DialogInterface.OnClickListener { dialogInterface, i -> dialogInterface!!.dismiss() })
                        alertDialog.show()

                    }else{
                        // Once the minimum check passes, the three add paths below follow the same
                        // rules as when the check is switched off.
                        val line = globalVariables.salesLineDatabaseController.getLine(dbHelper.database,order.documentNo!!, currentCatalogLine.itemNo!!, currentCatalogLine.lastSales!!.salesUnit!!,currentCatalogLine.freeItem)!!

                        if(line.itemNo == null ){

                            val lines = globalVariables.salesLineDatabaseController.getItemLines(dbHelper.database,order.documentNo!!, currentCatalogLine.itemNo!!)
                            if (lines.size > 0){


                                var listOfItems = ""
                                var ix=0
                                var splitter = ""
                                lines.forEach {
                                    ix+=1
                                    if(ix > 1){ splitter = " - " }
                                    val isFree = if(it!!.freeItem){"(FREE)"}else{""}
                                    listOfItems += splitter+"${it.quantity!!.toInt().toString()} ${it.itemUnit!!.toUpperCase()}$isFree"
                                }

                                val msg = "The item is already added \n $listOfItems"

                                //generate warning
                                val alertDialog = globalFunctions.getAlertDialog("Do you want to continue?",msg,
                                    globalVariables.g_SalesOrderCardActivity!!
                                )

                                alertDialog.setNeutralButton("No", DialogInterface.OnClickListener { dialogInterface, i -> dialogInterface!!.cancel() })
                                alertDialog.setPositiveButton("Yes", DialogInterface.OnClickListener{
                                        dialogInterface, i ->

                                    currentCatalogLine.unitPrice = extensionFunctions.strPrice(currentCatalogLine.lastSalesPrice).toDouble()
                                    currentCatalogLine.selectedUnit = currentCatalogLine.lastSales!!.salesUnit
                                    val currentQuantity = currentCatalogLine.quantity
                                    currentCatalogLine.quantity = globalVariables.salesLineDatabaseController.getLineQuantity(dbHelper.database,order.documentNo!!, currentCatalogLine.itemNo!!, currentCatalogLine.selectedUnit!!,currentCatalogLine.freeItem) + 1

                                    //add order line
                                    if (currentCatalogListAdapter.addItemSalesLineWithLastSales(currentCatalogLine,context!!,"")) {

                                        changeUnitOfMeasureInDetails(currentCatalogLine)

                                        val shakeQ = AnimationUtils.loadAnimation(context, R.anim.shake)
                                        orderLineQuantityText.startAnimation(shakeQ)
                                        orderLinePriceText.startAnimation(shakeQ)
                                        recylerViewUnits.startAnimation(globalFunctions.shakeCircle() as Animation)
                                    }else{
                                        currentCatalogLine.quantity = currentQuantity
                                    }

                                    val shakeItem = AnimationUtils.loadAnimation(context, R.anim.shake)
                                    cLSalesOrderLineCardDetailsFragmentLastSales.startAnimation(shakeItem)
                                    player.playForCalculator(view?.context, R.raw.multimedia_click)


                                    dialogInterface.dismiss()
                                })
                                alertDialog.show()

                            }
                            else{

                                currentCatalogLine.unitPrice = extensionFunctions.strPrice(currentCatalogLine.lastSalesPrice).toDouble()
                                currentCatalogLine.selectedUnit = currentCatalogLine.lastSales!!.salesUnit
                                val currentQuantity = currentCatalogLine.quantity
                                currentCatalogLine.quantity = globalVariables.salesLineDatabaseController.getLineQuantity(dbHelper.database,order.documentNo!!, currentCatalogLine.itemNo!!, currentCatalogLine.selectedUnit!!,currentCatalogLine.freeItem) + 1

                                //add order line
                                if (currentCatalogListAdapter.addItemSalesLineWithLastSales(currentCatalogLine,context!!,"")) {

                                    changeUnitOfMeasureInDetails(currentCatalogLine)

                                    val shakeQ = AnimationUtils.loadAnimation(context, R.anim.shake)
                                    orderLineQuantityText.startAnimation(shakeQ)
                                    orderLinePriceText.startAnimation(shakeQ)
                                    recylerViewUnits.startAnimation(globalFunctions.shakeCircle() as Animation)
                                }else{
                                    currentCatalogLine.quantity = currentQuantity
                                }

                                val shakeItem = AnimationUtils.loadAnimation(context, R.anim.shake)
                                cLSalesOrderLineCardDetailsFragmentLastSales.startAnimation(shakeItem)
                                player.playForCalculator(view?.context, R.raw.multimedia_click)
                            }
                        }
                        else{

                            currentCatalogLine.unitPrice = extensionFunctions.strPrice(currentCatalogLine.lastSalesPrice).toDouble()
                            currentCatalogLine.selectedUnit = currentCatalogLine.lastSales!!.salesUnit
                            val currentQuantity = currentCatalogLine.quantity
                            currentCatalogLine.quantity = globalVariables.salesLineDatabaseController.getLineQuantity(dbHelper.database,order.documentNo!!, currentCatalogLine.itemNo!!, currentCatalogLine.selectedUnit!!,currentCatalogLine.freeItem) + 1

                            //add order line
                            if (currentCatalogListAdapter.addItemSalesLineWithLastSales(currentCatalogLine,context!!,"")) {

                                changeUnitOfMeasureInDetails(currentCatalogLine)

                                val shakeQ = AnimationUtils.loadAnimation(context, R.anim.shake)
                                orderLineQuantityText.startAnimation(shakeQ)
                                orderLinePriceText.startAnimation(shakeQ)
                                recylerViewUnits.startAnimation(globalFunctions.shakeCircle() as Animation)
                            }else{
                                currentCatalogLine.quantity = currentQuantity
                            }

                            val shakeItem = AnimationUtils.loadAnimation(context, R.anim.shake)
                            cLSalesOrderLineCardDetailsFragmentLastSales.startAnimation(shakeItem)
                            player.playForCalculator(view?.context, R.raw.multimedia_click)
                        }

                    }
                }
            }



        }catch (exception: Exception){
            exception.printStackTrace()
        }

    }

    // -- Function to select the current item's sales line in the sales order lines screen
    fun setSalesLineSelectedItem(){
        try {
            if(globalVariables.g_SalesOrderLinesActivity != null){
                val salesLine = globalVariables.salesLineDatabaseController.getLine(dbHelper.database ,globalVariables.g_SalesOrderCatalogActivity!!.docNo,currentCatalogLine.itemNo!!,currentCatalogLine.selectedUnit!!,currentCatalogLine.freeItem)
                if(salesLine?.itemNo != null ) globalVariables.g_SalesOrderLinesActivity?.selectedLines = salesLine
            }
        }
        catch (e : Exception) { e.printStackTrace() }
    }

    // -- Function to add a new item from return reason code return order
    fun addItemForReturnReasonCode(reasonCode: String) {
        try {
            currentCatalogLine.quantity += 1
            currentCatalogListAdapter.addItemSalesLine(currentCatalogLine,context!!,reasonCode)
        }
        catch (e : Exception) { e.printStackTrace() }
    }

    // -- Function to change the quantity on the current sales line
    fun changeLineQuantity(input : String) {
        try {
            val dValue = input.toDouble()

            if (dValue != 0.0) {
                // A value is whole when truncation to Int leaves it unchanged. For example, 3.0
                // passes straight through, while 1.5 needs the decimal unit check.
                if (dValue != dValue.toInt().toDouble()){
                    val decimalUnits = globalVariables.companyDatabaseController.readData(dbHelper.database).decimalUnits
                    if (decimalUnits != ""){
                        // -- Decimal quantities are only allowed for the units listed in the company setup
                        val decimalList = decimalUnits.split(',')
                        var index = 0
                        var breaking = false
                        decimalList.forEach {
                            index += 1
                            if(it == currentCatalogLine.selectedUnit){
                                currentCatalogLine.quantity = dValue
                                if(currentCatalogListAdapter.addItemSalesLine(currentCatalogLine,context!!,""))orderLineQuantityText.text = extensionFunctions.strQty(currentCatalogLine.quantity).toString()
                                breaking = true
                            }
                            // The toast is shown once, only after the last entry has been compared
                            // and none matched.
                            if(index == decimalList.size && !breaking) {
                                Toast.makeText(context, "Selected unit quantity cannot be enter as decimal", Toast.LENGTH_LONG).show()
                            }
                        }
                    }else {
                        currentCatalogLine.quantity = dValue
                       if(currentCatalogListAdapter.addItemSalesLine(currentCatalogLine,context!!,""))orderLineQuantityText.text =  extensionFunctions.strQty(currentCatalogLine.quantity).toString()
                    }
                }else {
                    currentCatalogLine.quantity = dValue
                    if(currentCatalogListAdapter.addItemSalesLine(currentCatalogLine,context!!,""))orderLineQuantityText.text =  extensionFunctions.strQty(currentCatalogLine.quantity).toString()
                }
            }
        }
        catch (e : Exception) { e.printStackTrace() }
    }

    // -- Function to change the unit price on the current sales line
    fun changeUnitPrice(input : String, percentValue : Double){
        try {
            val item = globalVariables.itemDatabaseController.getItem(currentCatalogLine.itemNo!!,dbHelper.database)
            // Discount-blocked items may only keep or raise their price. For example, lowering
            // 10.00 to 9.50 opens the blocked alert.
            if (item.discountBlocked && input.toDouble() < currentCatalogLine.unitPrice){
                globalVariables.g_SalesOrderCardActivity!!.openDiscountBlockedAlert()
            }else {
                if(currentCatalogLine.unitPrice != input.toDouble()){
                    val order = globalVariables.salesHeaderDatabaseController.getOrder(dbHelper.database,currentContext.docNo)
                    val line = globalVariables.salesLineDatabaseController.getLine(dbHelper.database,currentContext.docNo,currentCatalogLine.itemNo!!,currentCatalogLine.selectedUnit!!,currentCatalogLine.freeItem)
                    // Adding a percent discount is refused when the stored line already carries a
                    // line discount above zero; getLine must return an object here.
                    if (percentValue > 0 && line!!.lineDiscount > 0){
                        globalVariables.g_SalesOrderCardActivity!!.openDiscountAlert()
                    } else {
                        if(order?.documentType == "Credit Memo")        // -- Function to add a new line on credit memo
                        {
                            currentCatalogLine.unitPrice = input.toDouble()
                            currentCatalogLine.lineDiscountPercent = percentValue
                            // A price change on an item not yet on the document adds it as one
                            // unit.
                            if (currentCatalogLine.quantity == 0.0) currentCatalogLine.quantity = 1.0
                            unitPriceChangeItemAdd = true
                            if(currentCatalogListAdapter.addItemSalesLine(currentCatalogLine,context!!,"")) {
                                unitPriceChangeItemAdd = false
                                changeUnitOfMeasureInDetails(currentCatalogLine)
                                val shake = AnimationUtils.loadAnimation(context, R.anim.shake)
                                orderLinePriceText.startAnimation(shake)
                                // The percent is cleared only after a successful add. If the
                                // adapter refuses, it remains on the line object along with the
                                // new price.
                                currentCatalogLine.lineDiscountPercent = 0.0
                            }
                        }
                        else if (order?.documentType == "Order"){
                            val user = dbHelper.currentUser!!
                            if(user.checkMinSellingForUp){
                                val item = globalVariables.itemDatabaseController.getItem(currentCatalogLine.itemNo!!,dbHelper.database)
                                // The minimum selling price is scaled by the selected unit's
                                // quantity. For example, a minimum of 0.40 with 24 per unit gives
                                // 9.60, so 9.50 is refused and 9.60 is accepted.
                                val value = (item.minimumSellingPrice * globalVariables.itemUnitDatabaseController.getItemQtyPerUnit(item.itemNo!!,currentCatalogLine.selectedUnit!!,dbHelper.database) )
                                if (value != 0.0 && value > input.toDouble() ) {
                                    val builder = globalFunctions.getAlertDialog("Amount cannot be lower than the \n Minimum Selling Price(£${extensionFunctions.strPrice(value)})","Amount Error",globalVariables.g_SalesOrderCardActivity!! as Context)
                                    builder.setNeutralButton("OK") { dialog, _ -> dialog.dismiss() }
                                    builder.show()
                                }
                                else {
                                    currentCatalogLine.unitPrice = input.toDouble()
                                    currentCatalogLine.lineDiscountPercent = percentValue
                                    if (currentCatalogLine.quantity == 0.0) currentCatalogLine.quantity = 1.0
                                    unitPriceChangeItemAdd = true
                                    if(currentCatalogListAdapter.addItemSalesLine(currentCatalogLine,context!!,"")) {
                                        unitPriceChangeItemAdd = false
                                        changeUnitOfMeasureInDetails(currentCatalogLine)
                                        val shake = AnimationUtils.loadAnimation(context, R.anim.shake)
                                        orderLinePriceText.startAnimation(shake)
                                        currentCatalogLine.lineDiscountPercent = 0.0
                                    }
                                }
                            }else {
                                currentCatalogLine.unitPrice = input.toDouble()
                                currentCatalogLine.lineDiscountPercent = percentValue
                                if (currentCatalogLine.quantity == 0.0) currentCatalogLine.quantity = 1.0
                                unitPriceChangeItemAdd = true
                                if(currentCatalogListAdapter.addItemSalesLine(currentCatalogLine,context!!,"")) {
                                    unitPriceChangeItemAdd = false
                                    changeUnitOfMeasureInDetails(currentCatalogLine)
                                    val shake = AnimationUtils.loadAnimation(context, R.anim.shake)
                                    orderLinePriceText.startAnimation(shake)
                                    currentCatalogLine.lineDiscountPercent = 0.0
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (e : Exception) {
            e.printStackTrace()
        }
    }

    fun openQuantityCalculatorFragment() {
        try {
            val myCalculator = MyCalculator().newInstance(currentCatalogLine)
            val bundle = Bundle()
            var qty = 0.0
            if(lCode == "tr") {
                 // Turkish texts use a decimal comma
                 qty = orderLineQuantityText.text.toString().replace(',','.').toDoubleOrNull()!!
            } else {
                qty = orderLineQuantityText.text.toString().toDoubleOrNull()!!
            }
            // The bundle keys are "qty", "position" (always 0), "calcType" and "itemNo". For
            // example, a display of "1,5" under Turkish becomes 1.5.
            bundle.putDouble("qty", qty)
            bundle.putInt("position", 0)
            bundle.putString("calcType", "quantity")
            bundle.putString("itemNo", currentCatalogLine.itemNo)
            myCalculator!!.arguments = bundle
            myCalculator.show(globalVariables.g_SalesOrderCardActivity!!.fragmentManager, "MyCalculator")


        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    /**
     * Opens the same calculator in unit price mode. The displayed price goes under the "qty" key,
     * and "calcType" is "unitPrice".
     */
    fun openPriceCalculatorFragment() {
        try {
            val myCalculator = MyCalculator().newInstance(currentCatalogLine)
            val bundle = Bundle()
            var qty = 0.0
            if(lCode == "tr") {
                // Turkish texts use a decimal comma
                qty = orderLinePriceText.text.toString().replace(',','.').toDoubleOrNull()!!
            } else {
                qty = orderLinePriceText.text.toString().toDoubleOrNull()!!
            }
            bundle.putDouble("qty", qty)
            bundle.putInt("position", 0)
            bundle.putString("calcType", "unitPrice")
            bundle.putString("itemNo", currentCatalogLine.itemNo)
            myCalculator!!.arguments = bundle
            myCalculator.show(globalVariables.g_SalesOrderCardActivity!!.fragmentManager, "MyCalculator")


        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
    override fun onDetach() {
        super.onDetach()
    }
    /**
     * Shows the reason for the non-free line of this item and unit. Despite its name, the local
     * order holds that sales line. A null or empty code shows the red "Return Reason ?" prompt.
     * Otherwise the reason's description is shown in black, and it is empty if the code has no
     * reason record.
     */
    fun updateReasonCode(animation : Boolean) {
        try {

            val order = globalVariables.salesLineDatabaseController.getLine(
                dbHelper.database,
                currentContext.docNo,
                currentCatalogLine.itemNo!!,
                currentCatalogLine.selectedUnit!!,
                false
            )
            if (order?.returnReasonCode != "" && order?.returnReasonCode != null) {
                textViewReturnReason.text = globalVariables.returnReasonDatabaseController.getReturnReason(
                    dbHelper.database,
                    order.returnReasonCode!!
                )?.description
                textViewReturnReason.setTextColor(Color.BLACK)
                if (animation) {
                    val animShake = AnimationUtils.loadAnimation(context, R.anim.shake)
                    textViewReturnReason.startAnimation(animShake)
                }
            } else {
                textViewReturnReason.text= "Return Reason ?"
                textViewReturnReason.setTextColor(Color.parseColor("#FFCC0000"))
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
    /**
     * Updates the free counter and shakes it only when this dialog is on a normal line; on a free
     * line the call does nothing.
     */
    fun updateFreeItem(quantity : Double) {
        try {
            if(!currentCatalogLine.freeItem) {

                textViewFreeItem.text =  extensionFunctions.strQty(quantity).toString()
                val animShake = AnimationUtils.loadAnimation(context, R.anim.shake)
                textViewFreeItem.startAnimation(animShake)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Redraws after a quantity was added: quantity text, stock when the hotSales setup flag is on,
     * the reason label on credit memos, the line discount label, and the card activity's line
     * pager. If the selected unit is not in unitList, the !! throws and the later refresh steps
     * are skipped. The price text is not touched here.
     */
    @SuppressLint("WrongConstant")
    fun updateAddItem() {
        try {
            orderLineQuantityText.text = extensionFunctions.strQty(currentCatalogLine.quantity).toString()
            if (globalVariables.systemSetupDatabaseController.getSystemSetup(
                    dbHelper.database
                ).hotSales!!
            ) {
                // Stock is recalculated from the item and its unit list, then shown per selected
                // unit.
                currentCatalogLine.stockQty =
                    globalFunctions.getProductStock(
                        currentCatalogLine.itemNo,
                        currentCatalogLine.unitList!!
                    )
                enterStockQty(currentCatalogLine.unitList?.firstOrNull { it!!.unit == currentCatalogLine.selectedUnit }!!.qtyPerUnit)
            }
            val animShake = AnimationUtils.loadAnimation(context, R.anim.shake)
            orderLineQuantityText.startAnimation(animShake)
            if(globalVariables.salesHeaderDatabaseController.getOrder(dbHelper.database,currentContext.docNo)?.documentType ==  "Credit Memo") {
                updateReasonCode(false)

            }
            lineDiscountControl()
            globalVariables.g_SalesOrderCardActivity!!.salesLinePagerControl()

        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
    /**
     * Same redraw as updateAddItem after a reduction, with two differences: the unit price is
     * reset to GetBestPrice for the current unit and shown, and the reason label shakes on credit
     * memos.
     */
    fun updateDeleteItem() {
        try {
            orderLineQuantityText.text = extensionFunctions.strQty(currentCatalogLine.quantity).toString()
            val animShake = AnimationUtils.loadAnimation(context, R.anim.shake)
            orderLineQuantityText.startAnimation(animShake)
            if (globalVariables.systemSetupDatabaseController.getSystemSetup(dbHelper.database).hotSales!!) {
                currentCatalogLine.stockQty = globalFunctions.getProductStock(currentCatalogLine.itemNo,currentCatalogLine.unitList!!)
                enterStockQty(currentCatalogLine.unitList?.firstOrNull { it!!.unit == currentCatalogLine.selectedUnit }!!.qtyPerUnit)
            }
            currentCatalogLine.unitPrice = globalFunctions.GetBestPrice(dbHelper.database,currentCatalogLine.itemNo,currentCatalogLine.selectedUnit!!,currentCatalogListAdapter.customerNo,currentCatalogListAdapter.docNo,currentCatalogLine.freeItem)!!
            orderLinePriceText.text = extensionFunctions.strPrice(currentCatalogLine.unitPrice).toString()
            if(globalVariables.salesHeaderDatabaseController.getOrder(dbHelper.database,currentContext.docNo)?.documentType ==  "Credit Memo") {
                updateReasonCode(true)

            }
            lineDiscountControl()
            globalVariables.g_SalesOrderCardActivity!!.salesLinePagerControl()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
    /**
     * Completes a price change made elsewhere. It clears the pending flag, reloads the line from
     * the database and shakes the price.
     */
    fun changeUnitPriceUpdateFunction() {
        try {
            unitPriceChangeItemAdd = false
            changeUnitOfMeasureInDetails(currentCatalogLine)
            val animShake = AnimationUtils.loadAnimation(context, R.anim.shake)
            orderLinePriceText.startAnimation(animShake)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * documentType is turned into text, so a missing header gives "null" and neither branch runs.
     * Credit memos hide the discount label. On orders the discount is re-read and shown with a
     * shake when above zero. A free line leaves the label untouched.
     */
    private fun lineDiscountControl() {
        try {
            var documentType = globalVariables.salesHeaderDatabaseController.getOrder(dbHelper.database, currentContext.docNo)?.documentType.toString()

            if(documentType == "Credit Memo"){
                textViewSalesOrderLineDiscount.visibility = View.INVISIBLE
            } else if (documentType == "Order") {

                if (!currentCatalogLine.freeItem) {
                    var lineDiscount: Double = globalVariables.salesLineDatabaseController.getLineDiscount(dbHelper.database, currentCatalogListAdapter.docNo, currentCatalogLine.itemNo!!, currentCatalogLine.selectedUnit!!, currentCatalogLine.freeItem)

                    currentCatalogLine.lineDiscount = lineDiscount

                    if (lineDiscount> 0) {
                        textViewSalesOrderLineDiscount.visibility = View.VISIBLE
                        textViewSalesOrderLineDiscount.text = "£ "+extensionFunctions.strPrice(lineDiscount)
                        textViewSalesOrderLineDiscount.startAnimation(globalFunctions.shakeCircle())
                    } else {
                        textViewSalesOrderLineDiscount.visibility = View.INVISIBLE
                    }
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Reloads the given line's quantity, unit list and best price from the database, makes it the
     * current line, and redraws every field from it. The assignment to currentCatalogLine must
     * come before the redraw, because lineDiscountControl, enterStockQty and updateReasonCode read
     * that field. A null best price throws before the assignment, and the dialog keeps the old
     * line.
     */
    fun changeUnitOfMeasureInDetails(catalogLine: CatalogLineModel.CatalogLine) {
        try {
            // The quantity shown is the stored line quantity for this item, unit and free flag, so
            // an adapter change that was refused shows the old figure.
            catalogLine.quantity = globalVariables.salesLineDatabaseController.getLineQuantity(dbHelper.database, currentCatalogListAdapter.docNo, catalogLine.itemNo!!, catalogLine.selectedUnit!!, catalogLine.freeItem)
            //get unit of measures of catalog line
            catalogLine.unitList = globalVariables.itemUnitDatabaseController.getItemUnits(catalogLine.itemNo!!, dbHelper.database)
            // Get price with catalog line customer and item details
            var price: Double? = globalFunctions.GetBestPrice(dbHelper.database, catalogLine.itemNo, catalogLine.selectedUnit!!, currentCatalogListAdapter.customerNo, currentCatalogListAdapter.docNo, catalogLine.freeItem)

            catalogLine.unitPrice = price!!

            currentCatalogLine = catalogLine
            orderLineDescriptionText?.text = currentCatalogLine.description
            orderLineQuantityText?.text = extensionFunctions.strQty(currentCatalogLine.quantity).toString()
            orderLinePriceText?.text = extensionFunctions.strPrice(currentCatalogLine.unitPrice).toString()
            orderLineSizeText?.text = currentCatalogLine.unitSize + " x " + currentCatalogLine.packSize
            //fill sales unit list
            globalFunctions.fillCatalogUnitList(
                currentCatalogLine.unitList!!,
                currentContext, recylerViewUnits,
                currentCatalogLine, currentCatalogListAdapter,
                this
            )

            lineDiscountControl()

            // The free counter uses the free line in the selected unit and shows 0 when that line
            // has no quantity.
            var freeItemLine = globalVariables.salesLineDatabaseController.getLine(dbHelper.database, currentContext.docNo, this.currentCatalogLine.itemNo!!, this.currentCatalogLine.selectedUnit!!, true)
            if (freeItemLine!!.quantity != null) {
                textViewFreeItem.text = extensionFunctions.strQty(freeItemLine.quantity!!).toString()
            } else {
                textViewFreeItem.text = extensionFunctions.strQty(0.0).toString()
            }

            var selectedUnitQty = currentCatalogLine.unitList?.firstOrNull { it -> it!!.unit == currentCatalogLine.selectedUnit }
            // The selected unit must be in the reloaded unit list; otherwise the !! throws and the
            // reason label and line selection are not refreshed.
            this.enterStockQty(selectedUnitQty = selectedUnitQty!!.qtyPerUnit)
            var documentType = globalVariables.salesHeaderDatabaseController.getOrder(dbHelper.database, currentContext.docNo)?.documentType.toString()

            if(documentType == "Credit Memo"){
                this.updateReasonCode(false)
            }
            this.setSalesLineSelectedItem()

        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Shows stock in the selected unit by dividing the base stock by the unit's size. For example,
     * 30 with 12 per unit gives 2.5, and -6 with 6 gives -1.0 in the stock-out colour and icon. A
     * size of 0 does not throw: Double division gives Infinity, or NaN when stock is also 0, and
     * NaN counts as in stock because NaN < 0 is false.
     */
    fun enterStockQty(selectedUnitQty: Double) {
        try {
            var qty = this.currentCatalogLine.stockQty / selectedUnitQty

            if (qty < 0) {
                stockText.setTextColor(Color.parseColor("#CC0000"))
            } else {
                stockText.setTextColor(Color.parseColor("#669900"))
            }

            // stockText gets the unformatted Double, for example "Stock : 2.5", while stockText1
            // gets the strQty form.
            stockText.text = "Stock : $qty"
            stockText1.text = extensionFunctions.strQty(qty)

            if (qty >= 0) {
                stockText1Image.setBackgroundResource(R.drawable.ic_stock_in_svg)
            } else {
                stockText1Image.setBackgroundResource(R.drawable.ic_stock_out_svg)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

    }

}
