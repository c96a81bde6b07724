package com.belnoria.orcaposmobile.SalesActivities.Fragments

import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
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
import com.belnoria.orcaposmobile.Models.ReasonCodeModel
import com.belnoria.orcaposmobile.Models.SalesHeaderModel
import com.belnoria.orcaposmobile.R
import com.belnoria.orcaposmobile.SalesActivities.SalesOrderCatalogActivity
import com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter.CatalogListAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File

/**
 * Dialog that shows one catalog line of the current document and edits it. It changes quantity,
 * price, free quantity, line discount and return reason, and writes each change through the
 * catalog list adapter.
 */
class SalesOrderLineCardOrderDetailsFragment(
    _currentContext: SalesOrderCatalogActivity,
    i_currentCatalogLine: CatalogLineModel.CatalogLine,
    _currentCatalogListAdapter: CatalogListAdapter,
    calcControll:String
): DialogFragment() {

    private lateinit var orderLineDescriptionText               : TextView
    internal lateinit var orderLinePriceText                    : TextView
    private lateinit var orderLineQuantityText                  : TextView
    private lateinit var orderLineSizeText                      : TextView
    private lateinit var orderLineLastSalesDateText             : TextView
    private lateinit var orderLineLastSalesQuantityText         : TextView
    private lateinit var orderLineLastSalesPriceText            : TextView
    private lateinit var recylerViewUnits                       : RecyclerView
    private lateinit var imageViewItem                          : ImageView
    private lateinit var buttonMinus                            : Button
    private lateinit var buttonPlus                             : Button
    private lateinit var stockText                              : TextView
    private lateinit var stockText1                             : TextView
    private lateinit var stockText1Image                        : TextView
    private lateinit var constraintLayoutPrice                  : ConstraintLayout
    private lateinit var cLSalesOrderLineCardDetailsFragmentLastSales   : ConstraintLayout
    private lateinit var textViewSalesOrderLineDiscount         : TextView
    private lateinit var imageViewFreeItem                      : ImageView
    private lateinit var imageViewFreeLine                      : ImageView
    private lateinit var textViewFreeItem                       : TextView
    private lateinit var textViewReturnReason                   : TextView
    private lateinit var textViewSalesDiscount                  : TextView
    private lateinit var imageViewSalesDiscount                 : ImageView

    internal var currentCatalogLine: CatalogLineModel.CatalogLine = i_currentCatalogLine
    private var currentContext: SalesOrderCatalogActivity = _currentContext
    internal var currentCatalogListAdapter: CatalogListAdapter = _currentCatalogListAdapter
    private val calculateControl: String = calcControll


    val globalVariables: GlobalVariables.Variables = GlobalVariables.Variables()
    private val globalFunctions: GlobalFunctions = GlobalFunctions()
    var dbHelper: DBHelper.DatabaseConn = DBHelper.DatabaseConn()
    var extensionFunctions: ExtensionFunctions = ExtensionFunctions()


    val player: MyMediaPlayer = MyMediaPlayer()


    private fun openReturnReasonFragment() {
        // Any earlier dialog registered under this tag is removed first, so the reason picker
        // never stacks.
        globalVariables.getG_DialogManager()!!.removeDialog("SalesOrderLineCardReturnReasonCodeFragment")
        // The picker receives this fragment so it can act on this dialog once a reason is chosen.
        val salesReturnReasonFragment = SalesOrderLineCardReturnReasonCodeFragment(currentContext,this)
        salesReturnReasonFragment.show(childFragmentManager, "SalesOrderLineCardReturnReasonCodeFragment")
    }

    private fun selectDefaultReasonCode(defaultCode: String) {
        val returnreason = globalVariables.getReturnReasonDatabaseController().readData(dbHelper.getDatabase()!!)
        // The code must exist in the return reason table. If it doesn't, firstOrNull gives null
        // and the !! below throws, which the callers' catch blocks absorb.
        val returnreason1 = returnreason.firstOrNull { it.getReturnReason() == defaultCode }
        val last = returnreason1
        // If the code already shown is the one asked for, nothing is updated or recalculated.
        if (last!!.getReturnReason()!! != textViewReturnReason.text) {
            updateReasonCode(true)

            val g_salesOrderLinecard_Order = globalVariables.getG_SalesOrderLineCardOrderDetails()


            // A launch on Dispatchers.Main from the main thread is queued, not run at once. The
            // recalculation and stored reason code therefore land after the calling click handler
            // returns, and after any calculator it opened.
            CoroutineScope(Dispatchers.Main).launch {
                g_salesOrderLinecard_Order!!.calculateControlFunc("",null)

                // Return reasons are kept one per item number and selected unit. An existing entry
                // is overwritten and a missing one is appended, so a pair never gets two entries.
                val reasonCodeModel = currentCatalogListAdapter.getUnitReasonCode().firstOrNull {
                    it.getItemNo() == currentCatalogLine.getItemNo() &&
                            it.getSelectedUnit() == currentCatalogLine.getSelectedUnit()
                }

                if (reasonCodeModel != null) {
                    reasonCodeModel.setReturnReasonCode(defaultCode)
                } else {
                    val newReasonCode = ReasonCodeModel.ReasonCode().apply {
                        this.setItemNo(currentCatalogLine.getItemNo())
                        this.setSelectedUnit(currentCatalogLine.getSelectedUnit())
                        this.setReturnReasonCode(defaultCode)
                    }

                    currentCatalogListAdapter.getUnitReasonCode().add(newReasonCode)
                }
            }
        }
    }

    /**
     * This repeats the customer's last sale. A paid line takes the last sale's price, quantity and
     * unit. A free line takes a zero price, the current quantity and the last sale's unit.
     * getLastSales must be non-null, or the !! throws.
     */
    fun addItemWithLastSales(order: SalesHeaderModel.SalesHeader?) {
        if(!currentCatalogLine.getFreeItem()) {
            currentCatalogListAdapter.addItemSalesLine(CatalogLineModel.CatalogLine().also {
                it.setItemNo(currentCatalogLine.getItemNo())
                it.setUnitPrice(currentCatalogLine.getLastSalesPrice())
                it.setQuantity(currentCatalogLine.getLastSales()!!.getSalesQty())

                it.setDescription(currentCatalogLine.getDescription())
                it.setSelectedUnit(currentCatalogLine.getLastSales()!!.getSalesUnit())
                it.setVat(currentCatalogLine.getVat())
                it.setDiscount(currentCatalogLine.getDiscount())
                it.setFreeItem(false)
            },requireContext(),currentContext.getDocNo())
        } else {
            currentCatalogListAdapter.addFreeItemSalesLine(CatalogLineModel.CatalogLine().also {
                it.setItemNo(currentCatalogLine.getItemNo())
                it.setUnitPrice(0.00)
                it.setQuantity(currentCatalogLine.getQuantity())

                it.setDescription(currentCatalogLine.getDescription())
                it.setSelectedUnit(currentCatalogLine.getLastSales()!!.getSalesUnit())
                it.setVat(currentCatalogLine.getVat())
                it.setDiscount(currentCatalogLine.getDiscount())
                it.setFreeItem(true)
            },requireContext())
            // Each free-line change is followed by updateAddItem, as in the plus and minus
            // handlers.
            updateAddItem()
        }

        onDestroy()
        onDetach()
        dismiss()
    }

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
            val order = globalVariables.getSalesHeaderDatabaseController().getOrder(dbHelper.getDatabase(), currentContext.getDocNo())
            // The line discount is loaded from the saved line before the Order branch reads it.
            // The lookup key is document, item, unit and free flag, so paid and free lines of one
            // item keep separate discounts.
            currentCatalogLine.setLineDiscount(globalVariables.getSalesLineDatabaseController().getLineDiscount(dbHelper.getDatabase(),currentCatalogListAdapter.getDocNo(),currentCatalogLine.getItemNo()!!,currentCatalogLine.getSelectedUnit()!!,currentCatalogLine.getFreeItem()))

            // The document type is matched as an exact string. A missing order or any other type
            // matches neither branch, and the layout's default visibilities stay in place.
            if(order?.getDocumentType() == "Credit Memo") {
                updateReasonCode(false)
                
                textViewFreeItem.visibility = View.INVISIBLE
                imageViewFreeItem.visibility = View.INVISIBLE
                textViewReturnReason.visibility = View.VISIBLE


                // On credit memos the last-sales panel appears only when the system setup enables
                // it. The !! throws if that setting is null.
                if (globalVariables.getSystemSetupDatabaseController().getSystemSetup(dbHelper.getDatabase()).getLastSalesOnCreditCatalog()!!) {
                    if(currentCatalogLine.getLastSales()?.getItemNo() != null) {

                        // The return reason text is shrunk here, presumably to leave room for the
                        // last-sales panel it now shares space with.
                        textViewReturnReason.setTextSize(TypedValue.COMPLEX_UNIT_SP,14.0f)




                        cLSalesOrderLineCardDetailsFragmentLastSales.visibility             = View.VISIBLE
                        // Only the first ten characters of the posting date are shown. A shorter
                        // value throws StringIndexOutOfBoundsException and ends the setup in the
                        // catch below.
                        orderLineLastSalesDateText.text                                     = "${currentCatalogLine.getLastSales()!!.getPostingDate()}".substring(0, 10)
                        orderLineLastSalesQuantityText.text                                 = extensionFunctions.strQty(currentCatalogLine.getLastSales()!!.getSalesQty()) + "${currentCatalogLine.getLastSales()!!.getSalesUnit()}"
                        orderLineLastSalesPriceText.text                                    = "£ " + extensionFunctions.strPrice(currentCatalogLine.getLastSalesPrice())
                        // Tapping the panel repeats the last sale as a new line and closes this
                        // dialog.
                        cLSalesOrderLineCardDetailsFragmentLastSales.setOnClickListener {
                            addItemWithLastSales(order)
                        }




                    }
                }
            }
            else if(order?.getDocumentType() == "Order") {
                // The free-item control is offered only to users whose profile allows free items.
                if(dbHelper.getCurrentUser()?.getIsFreeItem()!!) {
                    textViewFreeItem.visibility = View.VISIBLE
                    imageViewFreeItem.visibility = View.VISIBLE
                } else {
                    textViewFreeItem.visibility = View.INVISIBLE
                    imageViewFreeItem.visibility = View.INVISIBLE
                }
                
                textViewReturnReason.visibility     = View.INVISIBLE
                // Free lines hide the price and the free-item control and show the free-line
                // marker. They also skip the last-sales panel and the line discount.
                if(currentCatalogLine.getFreeItem()) {
                    constraintLayoutPrice.visibility    = View.INVISIBLE
                    textViewFreeItem.visibility         = View.INVISIBLE
                    imageViewFreeItem.visibility        = View.INVISIBLE
                    imageViewFreeLine.visibility        = View.VISIBLE
                } else {
                    if(currentCatalogLine.getLastSales()?.getItemNo() != null) {
                        cLSalesOrderLineCardDetailsFragmentLastSales.visibility             = View.VISIBLE
                        orderLineLastSalesDateText.text                                     = "${currentCatalogLine.getLastSales()!!.getPostingDate()}".substring(0, 10)
                        orderLineLastSalesQuantityText.text                                 = extensionFunctions.strQty(currentCatalogLine.getLastSales()!!.getSalesQty()) + "${currentCatalogLine.getLastSales()!!.getSalesUnit()}"
                        orderLineLastSalesPriceText.text                                    = "£ " + extensionFunctions.strPrice(currentCatalogLine.getLastSalesPrice())
                        cLSalesOrderLineCardDetailsFragmentLastSales.setOnClickListener {
                            addItemWithLastSales(order)
                        }
                    }

                    // The discount label shows only when the discount is positive; zero or
                    // negative hides it.
                    if(currentCatalogLine.getLineDiscount() > 0.00) {
                        textViewSalesOrderLineDiscount.visibility = View.VISIBLE

                        textViewSalesOrderLineDiscount.text = "£ " + extensionFunctions.strPrice(currentCatalogLine.getLineDiscount())
                    } else {
                        textViewSalesOrderLineDiscount.visibility = View.INVISIBLE
                    }
                }
            }

            //-------------------------------------------------------------------------------------------------------------
            val line = globalVariables.getSalesLineDatabaseController().getLine(dbHelper.getDatabase() , currentContext.getDocNo(),currentCatalogLine.getItemNo()!!,currentCatalogLine.getSelectedUnit()!!,true)!!
            // If that line has no quantity, the counter keeps its layout text.
            line.getQuantity()?.let { textViewFreeItem.text = extensionFunctions.strQty(it.toDouble()).toString() }
            stockText1.text = extensionFunctions.strQty(currentCatalogLine.getStockQty()).toString()
            // Zero stock counts as in stock, and only negative stock shows the out-of-stock icon.
            if(currentCatalogLine.getStockQty() >= 0) {
                stockText1Image.setBackgroundResource(R.drawable.ic_stock_in_svg)
            } else {
                stockText1Image.setBackgroundResource(R.drawable.ic_stock_out_svg)
            }

            // This uses the same threshold as the icon above: red only below zero, green at zero
            // and above.
            if(currentCatalogLine.getStockQty() < 0) {
                stockText.setTextColor(Color.parseColor("#CC0000"))
            } else {
                stockText.setTextColor(Color.parseColor("#669900"))
            }

            // The stock figure is scaled by the quantity per unit of the selected unit. If no unit
            // matches, enterStockQty is not called.
            val itemUnit = currentCatalogLine.getUnitList()?.firstOrNull { it!!.getUnit() == currentCatalogLine.getSelectedUnit() }
            if(itemUnit != null) {
                enterStockQty( itemUnit.getQtyPerUnit())
            }

            orderLineDescriptionText.text               = currentCatalogLine.getDescription()
            orderLineQuantityText.text                  = extensionFunctions.strQty(currentCatalogLine.getQuantity()).toString()
            orderLinePriceText.text                     = extensionFunctions.strPrice(currentCatalogLine.getUnitPrice()).toString()
            orderLineSizeText.text                      = currentCatalogLine.getUnitSize() + " x " + currentCatalogLine.getPackSize()

            // Dialog Units
            globalFunctions.fillCatalogUnitList(currentCatalogLine.getUnitList()!! , currentContext, recylerViewUnits, currentCatalogLine, currentCatalogListAdapter,this)

            // Product images are read from filesDir/Products/<itemNo>.jpg. A missing file shows
            // the placeholder image.
            val item = File(File(context!!.filesDir, "Products"), "${currentCatalogLine.getItemNo()}.jpg")
            if (!item.exists()) imageViewItem.setImageResource(R.drawable.no_image) else {
                val myBitmap = BitmapFactory.decodeFile(item.path)
                imageViewItem.setImageBitmap(myBitmap)
            }
            //-----------------------------------------------------------------------------------------------------------------------
            if(order?.getDocumentType() == "Order") {
                // The best line discount depends on the current quantity, so it reflects the
                // quantity at the moment the dialog opens.
                val bestDiscount =
                    globalFunctions.GetBestLineDiscount(dbHelper.getDatabase(),
                        currentCatalogLine.getItemNo(),
                        currentCatalogLine.getSelectedUnit(),
                        currentContext.getDocNo(),
                        currentCatalogLine.getQuantity())
                // The discount badge shows only for a positive discount on an Order. In every
                // other case both the icon and the text are hidden.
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
                    currentCatalogListAdapter.addFreeItemSalesLine(CatalogLineModel.CatalogLine().also {
                        it.setItemNo(currentCatalogLine.getItemNo())
                        it.setUnitPrice(0.00)
                        // The new free quantity is the shown free count plus one, for example 2
                        // becomes 3. The label text must parse as a Double. A non-numeric label
                        // throws NumberFormatException, which is caught, and then no line is
                        // added.
                        it.setQuantity(textViewFreeItem.text.toString().toDouble() + 1)

                        it.setDescription(currentCatalogLine.getDescription())
                        it.setSelectedUnit(currentCatalogLine.getSelectedUnit())
                        it.setVat(currentCatalogLine.getVat())
                        it.setFreeItem(true)
                    },context!!)
                } catch (ex: java.lang.Exception) {
                    ex.printStackTrace()
                }
            }
            //------------------------------------------------------------------------------------------------------------------------
            buttonPlus.setOnClickListener {
                try{
                    // On a credit memo whose line is still at zero, a user who must give a reason
                    // gets no quantity from this tap. The first reason record's stock-out code is
                    // applied automatically if it is non-empty; otherwise the reason picker opens.
                    // The tap has to be repeated to add quantity.
                    if(dbHelper.getCurrentUser()!!.getMustReturnReasonCode() && currentCatalogLine.getQuantity() == 0.00) {
                        if(order?.getDocumentType() == "Credit Memo") {
                            val returnreason = globalVariables.getReturnReasonDatabaseController().readData(dbHelper.getDatabase()!!)

                            if (returnreason.isNotEmpty()) {
                                // Only the first record of the table is consulted for a stock-out
                                // code.
                                val last = returnreason.firstOrNull()
                                if (last != null) {
                                    if (last.getStockOutCode() != "") {
                                        selectDefaultReasonCode(last.getStockOutCode())
                                    } else {
                                        openReturnReasonFragment()
                                    }
                                }
                            } else {
                                // With no reason codes set up at all, quantity is added without a
                                // reason.
                                if(currentCatalogLine.getFreeItem()) {
                                    currentCatalogLine.setQuantity(currentCatalogLine.getQuantity() + 1)
                                    currentCatalogListAdapter.addFreeItemSalesLine(currentCatalogLine,context!!)

                                    updateAddItem()
                                } else {
                                    currentCatalogLine.setQuantity(currentCatalogLine.getQuantity() + 1)
                                    currentCatalogListAdapter.addItemSalesLine(currentCatalogLine,context!!,"")
                                }

                                player.playForCalculator(rootView.context,R.raw.multimedia_click)
                            }
                        } else {
                            if(currentCatalogLine.getFreeItem()) {
                                currentCatalogLine.setQuantity(currentCatalogLine.getQuantity() + 1)
                                currentCatalogListAdapter.addFreeItemSalesLine(currentCatalogLine,context!!)

                                updateAddItem()
                            } else {
                                currentCatalogLine.setQuantity(currentCatalogLine.getQuantity() + 1)
                                currentCatalogListAdapter.addItemSalesLine(currentCatalogLine,context!!,"")
                            }

                            player.playForCalculator(rootView.context,R.raw.multimedia_click)
                        }
                    } else {
                        if(currentCatalogLine.getFreeItem()) {
                            currentCatalogLine.setQuantity(currentCatalogLine.getQuantity() + 1)
                            currentCatalogListAdapter.addFreeItemSalesLine(currentCatalogLine,context!!)

                            updateAddItem()
                        } else {
                            currentCatalogLine.setQuantity(currentCatalogLine.getQuantity() + 1)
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


                    // Paid lines step down by one but never below zero. For example, 2.5 becomes
                    // 1.5, and 0.5 becomes 0 in the branch below.
                    if(!currentCatalogLine.getFreeItem()) {
                        if(currentCatalogLine.getQuantity() >= 1) {
                            currentCatalogLine.setQuantity(currentCatalogLine.getQuantity() - 1)

                            if(currentCatalogListAdapter.addItemSalesLine(currentCatalogLine,context!!,"")) {
                                orderLineQuantityText.text = extensionFunctions.strQty(currentCatalogLine.getQuantity()).toString()
                                val myAnim = AnimationUtils.loadAnimation(context, R.anim.shake)
                                orderLineQuantityText.startAnimation(myAnim)
                            }  else {
                                // The adapter refused the change, so the quantity is put back to
                                // its value before the tap.
                                currentCatalogLine.setQuantity(currentCatalogLine.getQuantity() + 1)
                            }
                        }
                        else if(currentCatalogLine.getQuantity() > 0 && currentCatalogLine.getQuantity() < 1) {
                            val qtyMinus = currentCatalogLine.getQuantity()
                            currentCatalogLine.setQuantity(0.0)
                            if(currentCatalogListAdapter.addItemSalesLine(currentCatalogLine,context!!,"")) {
                                orderLineQuantityText.text = extensionFunctions.strQty(currentCatalogLine.getQuantity()).toString()
                                val myAnim = AnimationUtils.loadAnimation(context, R.anim.shake)
                                orderLineQuantityText.startAnimation(myAnim)
                            }  else {
                                // The fractional quantity saved before zeroing is restored when
                                // the adapter refuses the change.
                                currentCatalogLine.setQuantity(qtyMinus)
                            }
                        }


                    } else {
                        // Free lines have no rollback. Once the quantity reaches zero, the free
                        // line is deleted from the order card.
                        if(currentCatalogLine.getQuantity() >= 1) {
                            currentCatalogLine.setQuantity(currentCatalogLine.getQuantity() - 1)
                            currentCatalogListAdapter.addFreeItemSalesLine(currentCatalogLine,context!!)

                            updateAddItem()

                            if(currentCatalogLine.getQuantity() == 0.0) {
                                globalVariables.getG_SalesOrderCardActivity()!!.deleteFreeItem(currentCatalogLine.getItemNo()!! , currentCatalogLine.getSelectedUnit()!! , false)
                            }

                        }
                        else if(currentCatalogLine.getQuantity() > 0 && currentCatalogLine.getQuantity() < 1) {
                            currentCatalogLine.setQuantity(0.0)
                            currentCatalogListAdapter.addFreeItemSalesLine(currentCatalogLine,context!!)

                            updateAddItem()

                            if(currentCatalogLine.getQuantity() == 0.0) {
                                globalVariables.getG_SalesOrderCardActivity()!!.deleteFreeItem(currentCatalogLine.getItemNo()!! , currentCatalogLine.getSelectedUnit()!! , false)
                            }

                        }


                    }
                    // The minus sound plays even when the quantity was already zero and nothing
                    // changed.
                    player.playForCalculator(rootView.context,R.raw.multimedia_click_minus)
                } catch (ex: java.lang.Exception) {
                    ex.printStackTrace()
                }
            }
            //----------------------------------------------------------------------------------------------------------
            textViewSalesOrderLineDiscount.setOnClickListener(SalesLineDiscountClickListener(this, order))
            //----------------------------------------------------------------------------------------------------------S
            orderLineQuantityText.setOnClickListener {
                try{
                    // The same reason rule as the plus button applies here. With a stock-out code,
                    // the reason is applied and the calculator opens. Without one, only the reason
                    // picker opens and the calculator does not.
                    if (dbHelper.getCurrentUser()!!.getMustReturnReasonCode() && currentCatalogLine.getQuantity() == 0.00) {
                        //return calculator
                        if(order?.getDocumentType() == "Credit Memo") {
                            val returnreason = globalVariables.getReturnReasonDatabaseController().readData(dbHelper.getDatabase()!!)

                            if(returnreason.isNotEmpty()) {
                                val last = returnreason.firstOrNull()
                                if(last != null) {
                                    if (last.getStockOutCode() != "") {
                                        selectDefaultReasonCode(last.getStockOutCode())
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
                    // Price editing is open only to users with the item discount flag; for
                    // everyone else the tap does nothing.
                    if(dbHelper.getCurrentUser()?.getIsItemDiscount()!!) {
                        if (dbHelper.getCurrentUser()!!.getMustReturnReasonCode() && currentCatalogLine.getQuantity() == 0.00) {
                            //return calculator
                            if(order?.getDocumentType() == "Credit Memo") {
                                val returnreason = globalVariables.getReturnReasonDatabaseController().readData(dbHelper.getDatabase()!!)

                                if(returnreason.isNotEmpty()) {
                                    val last = returnreason.firstOrNull()
                                    if(last != null) {
                                        if (last.getStockOutCode() != "") {
                                            selectDefaultReasonCode(last.getStockOutCode())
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
                    openReturnReasonFragment()
                } catch (ex: java.lang.Exception) {
                    ex.printStackTrace()
                }
            }
            //--------------------------------------------------------------------------------------------------------------


            //setSalesLineSelectedItem
            setSalesLineSelectedItem()
            // This runs only after every view and listener above is set up. If no order was found,
            // order!! throws into the catch below, and this fragment is then never registered
            // globally.
            calculateControlFunc(calculateControl,order!!)
            // selectDefaultReasonCode reads this registration back to rerun calculateControlFunc,
            // so it must be set before any reason code is picked.
            globalVariables.setG_SalesOrderLineCardOrderDetails(this)
        } catch (ex: java.lang.Exception) {
            ex.printStackTrace()
        }
        return rootView
    }

}
