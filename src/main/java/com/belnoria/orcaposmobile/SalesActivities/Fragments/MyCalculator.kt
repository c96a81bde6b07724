/*
 * Shows a keypad dialog for editing a sales line's quantity or unit price, chosen by the
 * "calcType" argument, and hands the result back to the host activity. onCreateView reads the
 * starting value, row position and mode from the fragment arguments, then wires the keys so that
 * they edit the text of inputNumber, sharing one local flag that makes the first key press replace
 * the shown value. In "unitPrice" mode the percent and pound keys switch between a plain price, a
 * percent discount and a fixed amount off. Nothing is sent while keys are pressed: onDetach parses
 * the final text, computes the value for the current mode and passes it to the listener that
 * onAttach took from the activity. Tapping tvInf closes this dialog and asks a shared order-line
 * object to open the other mode's calculator.
 */
package com.belnoria.orcaposmobile.SalesActivities.Fragments

import android.app.Activity
import android.app.DialogFragment
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.TextView
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.Globals.MyMediaPlayer
import com.belnoria.orcaposmobile.Models.CatalogLineModel
import com.belnoria.orcaposmobile.R
import java.util.Locale

class MyCalculator: DialogFragment(){

    /**
     * Shared global holder, used only to reach the order-line card that opens the other
     * calculator.
     */
    val globalVariables = GlobalVariables.Variables
    /**
     * Plays the click sound after every key press.
     */
    val player: MyMediaPlayer = MyMediaPlayer()
    /**
     * Assigned in onAttach from the host activity; onDetach sends the result through it.
     */
    lateinit var mOnInputListener: OnInputListener
    private lateinit var inputNumber: TextView
    private lateinit var buttonFour: Button
    private lateinit var buttonFive: Button
    private lateinit var buttonSix: Button
    private lateinit var buttonSeven: Button
    private lateinit var buttonEight: Button
    private lateinit var buttonNine: Button
    private lateinit var buttonDel: Button
    private lateinit var buttonDot: Button
    private lateinit var buttonZero: Button
    private lateinit var buttonOne: Button
    private lateinit var buttonTwo: Button
    private lateinit var buttonThree: Button
    private lateinit var buttonClear: Button
    private lateinit var buttonPercent: Button
    private lateinit var buttonPound: Button
    private lateinit var tvInf: TextView
    private lateinit var tvDiscountType: TextView
    /**
     * Either "quantity" or "unitPrice"; with any other value neither branch below applies, and
     * onDetach sends nothing.
     */
    private lateinit var calcType: String
    /**
     * Row index taken from the arguments and passed back unchanged with the result.
     */
    private var position: Int = 0
    /**
     * Together with poundDiscount this picks the unitPrice result in onDetach; the two toggle
     * handlers never leave both true.
     */
    private var percentDiscount: Boolean = false
    private var poundDiscount: Boolean = false
    private var dotChar: Char = '.'
    /**
     * Language of the default locale, read when the fragment is built; onDetach uses it to pick a
     * formatting path.
     */
    val lCode: String = Locale.getDefault().language
    /**
     * Read only in the unitPrice discount modes of onDetach, so it must be set (newInstance does)
     * before the dialog closes in those modes.
     */
    lateinit var currentCatalogLine: CatalogLineModel.CatalogLine

    /**
     * Requires "calcType" in the arguments (the !! throws otherwise); a missing "qty" reads as
     * 0.0, since that is Bundle.getDouble's default.
     */
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater!!.inflate(R.layout.calculator_layout, container, false)
        val quantity = arguments.getDouble("qty")
        // Captured by every key listener: while true, the next digit or dot replaces the display
        // instead of extending it, e.g. "3.00" then 5 gives "5", then 2 gives "52".
        var firstValueEdit = true
        inputNumber = rootView.findViewById(R.id.textViewNumberCalc)
        buttonEight = rootView.findViewById(R.id.buttonEightCalc)
        buttonFive = rootView.findViewById(R.id.buttonFiveCalc)
        buttonFour = rootView.findViewById(R.id.buttonFourCalc)
        buttonNine = rootView.findViewById(R.id.buttonNineCalc)
        buttonSeven = rootView.findViewById(R.id.buttonSevenCalc)
        buttonSix = rootView.findViewById(R.id.buttonSixCalc)
        buttonDel = rootView.findViewById(R.id.buttonDelCalc)
        buttonClear = rootView.findViewById(R.id.buttonClearCalc)
        buttonPercent = rootView.findViewById(R.id.buttonPercentCalc)
        buttonPound = rootView.findViewById(R.id.buttonPoundCalc)
        buttonDot = rootView.findViewById(R.id.buttonDotCalc)
        buttonZero = rootView.findViewById(R.id.buttonZeroCalc)
        buttonOne = rootView.findViewById(R.id.buttonOneCalc)
        buttonTwo = rootView.findViewById(R.id.buttonTwoCalc)
        buttonThree = rootView.findViewById(R.id.buttonThreeCalc)
        tvInf = rootView.findViewById(R.id.textViewChangeTypeCalc)
        tvDiscountType = rootView.findViewById(R.id.textViewDiscountTypeCalc)
        position = arguments.getInt("position")
        calcType = arguments.getString("calcType")!!
        // Locale.US keeps '.' as the separator so the text stays parseable, e.g. 2.5 shows as
        // "2.50".
        inputNumber.text = String.format(Locale.US, "%.2f", quantity)
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)


        when (calcType) {
            "quantity" -> {
                buttonPound.setBackgroundResource(R.color.cardview_shadow_start_color)
                buttonPercent.setBackgroundResource(R.color.cardview_shadow_start_color)
                tvDiscountType.text = ""
                tvInf.text = "< Unit Price"
            }
            "unitPrice" -> {
                tvInf.text = "< Quantity"
                tvDiscountType.text = "£"
                // First press enters percent mode and resets the display to 0.00; a second press
                // goes back to plain price with the starting value. Only percentDiscount is
                // checked, so pressing it in pound mode switches straight to percent.
                buttonPercent.setOnClickListener {
                    if (!percentDiscount) {
                        tvDiscountType.text = "%"
                        inputNumber.text = String.format(Locale.US, "%.2f", 0.0)
                        percentDiscount = true
                        poundDiscount = false
                        firstValueEdit = true
                    } else {
                        tvDiscountType.text = ""
                        inputNumber.text = String.format(Locale.US, "%.2f", quantity)
                        percentDiscount = false
                        poundDiscount = false
                        firstValueEdit = true
                    }
                }

                // Mirror of the percent toggle; in pound mode onDetach subtracts the typed amount
                // from the catalog unit price.
                buttonPound.setOnClickListener {
                    if (!poundDiscount) {
                        tvDiscountType.text = "-£"
                        inputNumber.text = String.format(Locale.US, "%.2f", 0.0)
                        percentDiscount = false
                        poundDiscount = true
                        firstValueEdit = true
                    } else {
                        tvDiscountType.text = ""
                        inputNumber.text = String.format(Locale.US, "%.2f", quantity)
                        percentDiscount = false
                        poundDiscount = false
                        firstValueEdit = true
                    }
                }
            }
        }


        // Drops the last character and shows "0" if nothing is left. firstValueEdit is not
        // changed, so trimming the initial "3.00" to "3.0" and then pressing 7 still gives "7".
        buttonDel.setOnClickListener {
            if (inputNumber.text.isNotEmpty()) {
                inputNumber.text = inputNumber.text.subSequence(0, inputNumber.text.length - 1).toString()
            }
            if (inputNumber.text.isEmpty()) {
                inputNumber.text = 0.toString()
            }
            player.playForCalculator(rootView.context, R.raw.multimedia_click_calculator)
        }


        // Leaves firstValueEdit alone; once editing has begun, the next digit replaces this "0"
        // through the equality check in the digit handlers.
        buttonClear.setOnClickListener {
            inputNumber.text = 0.toString()
            player.playForCalculator(rootView.context, R.raw.multimedia_click_calculator)
        }


        // Zero never builds leading zeros: a display of exactly "0" stays "0".
        buttonZero.setOnClickListener {
            if (firstValueEdit) {
                inputNumber.text = 0.toString()
                firstValueEdit = false
            } else {
                if (inputNumber.text == 0.toString()) {
                    inputNumber.text = 0.toString()
                } else {
                    inputNumber.text = inputNumber.text.toString() + "0"
                }
            }
            player.playForCalculator(rootView.context, R.raw.multimedia_click_calculator)
        }


        // Each digit key from here on follows the same rule: replace on the first edit, replace a
        // lone "0", otherwise append, e.g. "0" then 1 gives "1", then 1 gives "11".
        buttonOne.setOnClickListener {
            if (firstValueEdit) {
                inputNumber.text = "1"
                firstValueEdit = false
            } else {
                if (inputNumber.text == 0.toString()) {
                    inputNumber.text = 1.toString()
                } else {
                    inputNumber.text = (inputNumber.text as String) + "1"
                }
            }
            player.playForCalculator(rootView.context, R.raw.multimedia_click_calculator)
        }


        buttonTwo.setOnClickListener {
            if (firstValueEdit) {
                inputNumber.text = "2"
                firstValueEdit = false
            } else {
                if (inputNumber.text == 0.toString()) {
                    inputNumber.text = 2.toString()
                } else {
                    inputNumber.text = (inputNumber.text as String) + "2"
                }
            }
            player.playForCalculator(rootView.context, R.raw.multimedia_click_calculator)
        }


        buttonThree.setOnClickListener {
            if (firstValueEdit) {
                inputNumber.text = "3"
                firstValueEdit = false
            } else {
                if (inputNumber.text == 0.toString()) {
                    inputNumber.text = 3.toString()
                } else {
                    inputNumber.text = (inputNumber.text as String) + "3"
                }
            }
            player.playForCalculator(rootView.context, R.raw.multimedia_click_calculator)
        }


        buttonFour.setOnClickListener {
            if (firstValueEdit) {
                inputNumber.text = "4"
                firstValueEdit = false
            } else {
                if (inputNumber.text == 0.toString()) {
                    inputNumber.text = 4.toString()
                } else {
                    inputNumber.text = (inputNumber.text as String) + "4"
                }
            }
            player.playForCalculator(rootView.context, R.raw.multimedia_click_calculator)
        }


        buttonFive.setOnClickListener {
            if (firstValueEdit) {
                inputNumber.text = "5"
                firstValueEdit = false
            } else {
                if (inputNumber.text == 0.toString()) {
                    inputNumber.text = 5.toString()
                } else {
                    inputNumber.text = (inputNumber.text as String) + "5"
                }
            }
            player.playForCalculator(rootView.context, R.raw.multimedia_click_calculator)
        }


        buttonSix.setOnClickListener {
            if (firstValueEdit) {
                inputNumber.text = "6"
                firstValueEdit = false
            } else {
                if (inputNumber.text == 0.toString()) {
                    inputNumber.text = 6.toString()
                } else {
                    inputNumber.text = (inputNumber.text as String) + "6"
                }
            }
            player.playForCalculator(rootView.context, R.raw.multimedia_click_calculator)
        }


        buttonSeven.setOnClickListener {
            if (firstValueEdit) {
                inputNumber.text = "7"
                firstValueEdit = false
            } else {
                if (inputNumber.text == 0.toString()) {
                    inputNumber.text = 7.toString()
                } else {
                    inputNumber.text = (inputNumber.text as String) + "7"
                }
            }
            player.playForCalculator(rootView.context, R.raw.multimedia_click_calculator)
        }


        buttonEight.setOnClickListener {
            if (firstValueEdit) {
                inputNumber.text = "8"
                firstValueEdit = false
            } else {
                if (inputNumber.text == 0.toString()) {
                    inputNumber.text = 8.toString()
                } else {
                    inputNumber.text = (inputNumber.text as String) + "8"
                }
            }
            player.playForCalculator(rootView.context, R.raw.multimedia_click_calculator)
        }


        buttonNine.setOnClickListener {
            if (firstValueEdit) {
                inputNumber.text = "9"
                firstValueEdit = false
            } else {
                if (inputNumber.text == 0.toString()) {
                    inputNumber.text = 9.toString()
                } else {
                    inputNumber.text = (inputNumber.text as String) + "9"
                }
            }
            player.playForCalculator(rootView.context, R.raw.multimedia_click_calculator)
        }


        // On the first edit this gives "0."; later a dot is appended only when none is present, so
        // "12" becomes "12." and "12.5" is unchanged.
        buttonDot.setOnClickListener {
            if (firstValueEdit) {
                inputNumber.text = "0$dotChar"
                firstValueEdit = false
            } else {
                val counter = inputNumber.text.toString().count{ it == dotChar }
                if (counter < 1) {
                    inputNumber.text = inputNumber.text.toString() + dotChar
                }
            }
            player.playForCalculator(rootView.context, R.raw.multimedia_click_calculator)
        }


        // Switches modes: this dialog is dismissed and the shared card opens the other calculator.
        // Dismissing removes the fragment, so onDetach still sends whatever was typed here.
        tvInf.setOnClickListener {

            when (calcType) {
                "quantity" -> {
                    dismiss()
                    globalVariables.g_SalesOrderLineCardOrderDetails?.openPriceCalculatorFragment()
                }
                "unitPrice" -> {
                    dismiss()
                    globalVariables.g_SalesOrderLineCardOrderDetails?.openQuantityCalculatorFragment()
                }
            }
            player.playForCalculator(rootView.context, R.raw.multimedia_click_calculator)
        }
        // Runs after the mode is known, because the offsets depend on calcType.
        setDialogPosition(rootView, calcType)
        return rootView
    }

    /**
     * The result is delivered here, on detach, not on any key press. Text that does not parse as a
     * Double raises NumberFormatException, which is caught, so nothing is sent.
     */
    override fun onDetach() {
        super.onDetach()
        try {
            if (calcType == "quantity") {
                val quantity = inputNumber.text.toString().toDouble()
                // Turkish locale formats with a decimal comma
                val num = if (lCode == "tr") {
                    String.format("%.2f", quantity).replace(',', '.')
                } else {
                    String.format(Locale.US, "%.2f", quantity)
                }
                // Quantity mode has no percentage, so percentValue is 0.0.
                mOnInputListener.sendInput(num, position, calcType, 0.0)
            } else if(calcType == "unitPrice"){
                if (poundDiscount) {
                    // Fixed amount off: e.g. catalog price 10.00 with "2.50" typed sends "7.50".
                    val reduction = currentCatalogLine.unitPrice - inputNumber.text.toString().toDouble()
                    val reductionFormated = if (lCode == "tr") {
                        String.format("%.2f", reduction).replace(',', '.')
                    } else {
                        String.format(Locale.US, "%.2f", reduction)
                    }
                    mOnInputListener.sendInput(reductionFormated, position, calcType, 0.0)
                } else if (percentDiscount) {
                    // Percent off: e.g. catalog price 10.00 with "15" typed gives 10 - 1.5 = 8.5,
                    // sent as "8.50", and 15.0 is also passed as percentValue.
                    val reduction = currentCatalogLine.unitPrice - (currentCatalogLine.unitPrice * inputNumber.text.toString().toDouble() / 100)
                    val reductionFormated = if (lCode == "tr") {
                        String.format("%.2f", reduction).replace(',', '.')
                    } else {
                        String.format(Locale.US, "%.2f", reduction)
                    }
                    mOnInputListener.sendInput(reductionFormated, position, calcType, inputNumber.text.toString().toDouble())
                } else {
                    // With no discount mode active, the typed number is the new unit price itself.
                    val unitPrice = inputNumber.text.toString().toDouble()
                    val newUnitPrice = if (lCode == "tr") {
                        String.format("%.2f", unitPrice).replace(',', '.')
                    } else {
                        String.format(Locale.US, "%.2f", unitPrice)
                    }
                    mOnInputListener.sendInput(newUnitPrice, position, calcType, 0.0)
                }
            }
        } catch (e: NumberFormatException) {
        }
    }


    /**
     * The host activity must implement OnInputListener; if it does not, the cast error is only
     * logged and mOnInputListener stays unassigned.
     */
    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)
        try {
            mOnInputListener = activity as OnInputListener
        } catch (e: ClassCastException) {
            Log.e("Error", e.message.toString())
        }
    }


    /**
     * With CENTER gravity, layoutParams x and y act as offsets from the window's centred position.
     * Quantity mode shifts by 20dp left and down from the view's screen location, unitPrice by
     * 60dp left and 20dp up.
     */
    private fun setDialogPosition(view: View, type: String) {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        val x = location[0]
        val y = location[1]

        val window: Window = dialog.window!!
        window.setGravity(Gravity.CENTER)
        val layoutParams = window.attributes
        if (type == "quantity") {
            layoutParams.x = x - dpToPx(20.0f)
            layoutParams.y = y + dpToPx(20.0f)
        } else if(type == "unitPrice") {
            layoutParams.x = x - dpToPx(60.0f)
            layoutParams.y = y - dpToPx(20.0f)
        }
        window.attributes = layoutParams
    }


    /**
     * Scales by the display density and truncates to Int, e.g. 20dp is 40px at density 2.0 and
     * 30px at 1.5; it needs an attached activity.
     */
    fun dpToPx(valueInDp: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, activity.resources.displayMetrics).toInt()


    /**
     * A member function, so an existing instance is needed to call it. The new fragment gets only
     * the catalog line; "qty", "position" and "calcType" still have to be supplied as its
     * arguments before onCreateView runs.
     */
    fun newInstance(catalogLine: CatalogLineModel.CatalogLine): MyCalculator {
        val fragment = MyCalculator()
        fragment.currentCatalogLine = catalogLine
        return fragment
    }


    /**
     * sendInput has an empty default body, so an implementer may leave it out. The input string
     * always uses '.' as the separator, and percentValue is the typed percentage in percent mode
     * and 0.0 otherwise.
     */
    interface OnInputListener{
        fun sendInput(input: String, position: Int, calcType: String, percentValue: Double){}
    }
}
