/*
 * Shows a keypad dialog that lets the user edit an amount passed in through the arguments "qty"
 * and "paymentType", then reports the final value to the host activity. onAttach stores the
 * activity as a PaymentOnInputListener. onCreateView binds the views, shows the preset amount with
 * two decimals and wires every key to edit the text in inputNumber. It then offsets the dialog
 * window by screen width and paymentType. When the fragment detaches, onDetach parses that text,
 * reformats it to two decimals with a dot and passes it to the listener. The keys share only the
 * displayed text and a local flag that makes the first key replace the preset amount.
 */
package com.belnoria.orcaposmobile.SalesActivities.Fragments

import android.app.Activity
import android.app.DialogFragment
import android.content.res.Configuration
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
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.Globals.MyMediaPlayer
import com.belnoria.orcaposmobile.R
import java.util.Locale

/**
 * Must be attached to an activity that implements PaymentOnInputListener and be given a Bundle
 * holding "qty" as a Double and "paymentType" as a String, because onCreateView reads the
 * arguments with !! and throws if they are missing.
 */
class PaymentCalculatorFragment : DialogFragment() {

    private lateinit var inputNumber: TextView
    private lateinit var buttonDel: Button
    private lateinit var buttonClear: Button
    private lateinit var buttonPercent: Button
    private lateinit var buttonPound: Button
    private lateinit var buttonDot: Button
    private lateinit var button0: Button
    private lateinit var button1: Button
    private lateinit var button2: Button
    private lateinit var button3: Button
    private lateinit var button4: Button
    private lateinit var button5: Button
    private lateinit var button6: Button
    private lateinit var button7: Button
    private lateinit var button8: Button
    private lateinit var button9: Button
    /**
     * Its min and max height are both set to 0 in onCreateView, so the layout takes no space in
     * the dialog.
     */
    private lateinit var infLayout: ConstraintLayout
    private lateinit var tvDiscountType: TextView
    private lateinit var tvInf: TextView
    private var position = 0
    private var dotChar = '.'

    /**
     * Used only to reach the activity that gives the error Toast in onDetach its context.
     */
    val globalVariables = GlobalVariables.Variables
    /**
     * Plays the calculator click after every key press.
     */
    val player = MyMediaPlayer()

    /**
     * Read from the arguments; "Cash" and "Cheque" choose the window offset, and any other value
     * keeps only the centre gravity.
     */
    var paymentType : String = ""


    /**
     * Set in onAttach from the host activity and called in onDetach with the formatted amount.
     */
    lateinit var mOnInputListener : PaymentOnInputListener

    /**
     * The default locale's language, read when the fragment is constructed; "tr" makes onDetach
     * format with the default locale and then turn commas into dots.
     */
    val lCode : String = Locale.getDefault().language

    /**
     * Reads the arguments and sets the preset text before wiring the keys, so the first key press
     * always finds a formatted amount to replace.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view: View = inflater.inflate(R.layout.calculator_layout, container, false)
        // The first key press replaces the preset amount instead of appending to it
        var firstValueEdit = true

        inputNumber = view.findViewById(R.id.textViewNumberCalc)
        buttonDel = view.findViewById(R.id.buttonDelCalc)
        buttonClear = view.findViewById(R.id.buttonClearCalc)
        buttonPercent = view.findViewById(R.id.buttonPercentCalc)
        buttonPound = view.findViewById(R.id.buttonPoundCalc)
        buttonDot = view.findViewById(R.id.buttonDotCalc)
        button0 = view.findViewById(R.id.buttonZeroCalc)
        button1 = view.findViewById(R.id.buttonOneCalc)
        button2 = view.findViewById(R.id.buttonTwoCalc)
        button3 = view.findViewById(R.id.buttonThreeCalc)
        button4 = view.findViewById(R.id.buttonFourCalc)
        button5 = view.findViewById(R.id.buttonFiveCalc)
        button6 = view.findViewById(R.id.buttonSixCalc)
        button7 = view.findViewById(R.id.buttonSevenCalc)
        button8 = view.findViewById(R.id.buttonEightCalc)
        button9 = view.findViewById(R.id.buttonNineCalc)
        tvInf = view.findViewById(R.id.textViewChangeTypeCalc)
        tvDiscountType = view.findViewById(R.id.textViewDiscountTypeCalc)
        infLayout = view.findViewById(R.id.constraintLayoutChangeTypeCalc)

        val selectedQty = arguments!!.getDouble("qty")
        // getString may return null, and toString then gives "null", which matches neither "Cash"
        // nor "Cheque".
        paymentType = arguments!!.getString("paymentType").toString()

        // The preset amount is shown with two decimals and a dot separator, e.g. 3.0 shows as
        // "3.00".
        inputNumber.text = String.format(Locale.US, "%.2f", selectedQty)
        // Removes the dialog's title feature from the window, so no title bar is shown above the
        // keypad.
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)

        buttonPound.setBackgroundResource(R.color.cardview_shadow_start_color)
        buttonPercent.setBackgroundResource(R.color.cardview_shadow_start_color)
        tvDiscountType.text = ""

        infLayout.minHeight = 0
        infLayout.maxHeight = 0

        // Drops the last character, and puts back "0" when that leaves the text empty, e.g. "5"
        // becomes "" and then "0". firstValueEdit is not cleared here, so a digit pressed after a
        // delete still replaces the whole text.
        buttonDel.setOnClickListener {
            val text: CharSequence = inputNumber.text
            if (text.isNotEmpty()) {
                inputNumber.text = text.subSequence(0, inputNumber.text.length - 1).toString()
            }
            if (inputNumber.text.isEmpty()) {
                inputNumber.text = 0.toString()
            }
            player.playForCalculator(view.context, R.raw.multimedia_click_calculator)
        }
        // Resets the text to "0" but leaves firstValueEdit as it is; the digit keys treat a lone
        // "0" as empty, so the next digit replaces it either way.
        buttonClear.setOnClickListener {
            inputNumber.text = 0.toString()
            player.playForCalculator(view.context, R.raw.multimedia_click_calculator)
        }
        // The first press replaces the preset amount with "0". After that a lone "0" stays as it
        // is, so leading zeros never pile up: "0" stays "0" but "10" becomes "100".
        button0.setOnClickListener {
            if (firstValueEdit) {
                inputNumber.text = 0.toString()
                firstValueEdit = false
            } else {
                if (inputNumber.text == 0.toString()) {
                    inputNumber.text = 0.toString()
                } else {
                    val displayNumber: String = inputNumber.text.toString() + "0"
                    inputNumber.text = displayNumber
                }
            }
            player.playForCalculator(view.context, R.raw.multimedia_click_calculator)
        }
        // Keys 1 to 9 all follow one pattern: replace the text on the first press, replace a lone
        // "0", and otherwise append. With the preset "3.00", pressing 1 gives "1", then 2 gives
        // "12".
        button1.setOnClickListener {
            if (firstValueEdit) {
                inputNumber.text = "1"
                firstValueEdit = false
            } else {
                if (inputNumber.text == 0.toString()) {
                    inputNumber.text = 1.toString()
                } else {
                    val displayNumber: String = (inputNumber.text as String) + "1"
                    inputNumber.text = displayNumber
                }
            }
            player.playForCalculator(view.context, R.raw.multimedia_click_calculator)
        }
        button2.setOnClickListener {
            if (firstValueEdit) {
                inputNumber.text = "2"
                firstValueEdit = false
            } else {
                if (inputNumber.text == 0.toString()) {
                    inputNumber.text = 2.toString()
                } else {
                    val displayNumber: String = (inputNumber.text as String) + "2"
                    inputNumber.text = displayNumber
                }
            }
            player.playForCalculator(view.context, R.raw.multimedia_click_calculator)
        }
        button3.setOnClickListener {
            if (firstValueEdit) {
                inputNumber.text = "3"
                firstValueEdit = false
            } else {
                if (inputNumber.text == 0.toString()) {
                    inputNumber.text = 3.toString()
                } else {
                    val displayNumber: String = (inputNumber.text as String) + "3"
                    inputNumber.text = displayNumber
                }
            }
            player.playForCalculator(view.context, R.raw.multimedia_click_calculator)
        }
        button4.setOnClickListener {
            if (firstValueEdit) {
                inputNumber.text = "4"
                firstValueEdit = false
            } else {
                if (inputNumber.text == 0.toString()) {
                    inputNumber.text = 4.toString()
                } else {
                    val displayNumber: String = (inputNumber.text as String) + "4"
                    inputNumber.text = displayNumber
                }
            }
            player.playForCalculator(view.context, R.raw.multimedia_click_calculator)
        }
        button5.setOnClickListener {
            if (firstValueEdit) {
                inputNumber.text = "5"
                firstValueEdit = false
            } else {
                if (inputNumber.text == 0.toString()) {
                    inputNumber.text = 5.toString()
                } else {
                    val displayNumber: String = (inputNumber.text as String) + "5"
                    inputNumber.text = displayNumber
                }
            }
            player.playForCalculator(view.context, R.raw.multimedia_click_calculator)
        }
        button6.setOnClickListener {
            if (firstValueEdit) {
                inputNumber.text = "6"
                firstValueEdit = false
            } else {
                if (inputNumber.text == 0.toString()) {
                    inputNumber.text = 6.toString()
                } else {
                    val displayNumber: String = (inputNumber.text as String) + "6"
                    inputNumber.text = displayNumber
                }
            }
            player.playForCalculator(view.context, R.raw.multimedia_click_calculator)
        }
        button7.setOnClickListener {
            if (firstValueEdit) {
                inputNumber.text = "7"
                firstValueEdit = false
            } else {
                if (inputNumber.text == 0.toString()) {
                    inputNumber.text = 7.toString()
                } else {
                    val displayNumber: String = (inputNumber.text as String) + "7"
                    inputNumber.text = displayNumber
                }
            }
            player.playForCalculator(view.context, R.raw.multimedia_click_calculator)
        }
        button8.setOnClickListener {
            if (firstValueEdit) {
                inputNumber.text = "8"
                firstValueEdit = false
            } else {
                if (inputNumber.text == 0.toString()) {
                    inputNumber.text = 8.toString()
                } else {
                    val displayNumber: String = (inputNumber.text as String) + "8"
                    inputNumber.text = displayNumber
                }
            }
            player.playForCalculator(view.context, R.raw.multimedia_click_calculator)
        }
        button9.setOnClickListener {
            if (firstValueEdit) {
                inputNumber.text = "9"
                firstValueEdit = false
            } else {
                if (inputNumber.text == 0.toString()) {
                    inputNumber.text = 9.toString()
                } else {
                    val displayNumber: String = (inputNumber.text as String) + "9"
                    inputNumber.text = displayNumber
                }
            }
            player.playForCalculator(view.context, R.raw.multimedia_click_calculator)
        }
        // The first press gives "0." so the amount starts as a fraction. Later presses append a
        // dot only when none is present, so "12" becomes "12." and a second press leaves "12."
        // unchanged. After a clear, the dot gives "0." as well.
        buttonDot.setOnClickListener {
            if (firstValueEdit) {
                inputNumber.text = "0$dotChar"
                firstValueEdit = false
            } else {
                val separatorCount: Int =
                    inputNumber.text.count { c -> c == dotChar }
                if (separatorCount < 1) {
                    val pointNumber: String = inputNumber.text.toString() + dotChar
                    inputNumber.text = pointNumber
                }
            }
            player.playForCalculator(view.context, R.raw.multimedia_click_calculator)
        }
        val configuration: Configuration = resources.configuration

        // Screens whose smallest width is 720 dp or more get smaller vertical offsets.
        if (configuration.smallestScreenWidthDp >= 720) {
            setDialogPosition720dp(view)
        } else {
            setDialogPosition(view)
        }



        return view
    }

    override fun onDetach() {
        super.onDetach()

        try {
            val finalQty = inputNumber.text.toString().toDouble()
            var scandalValueResult = ""
            // Under Turkish the default locale writes a comma as the decimal separator, e.g. 12.5
            // becomes "12,50", and replace turns it into "12.50". Other languages format with
            // Locale.US, so the text has a dot without any replacing.
            if (lCode == "tr") {
                scandalValueResult = String.format("%.2f", finalQty).replace(',', '.')
            } else {
                scandalValueResult = String.format(Locale.US, "%.2f", finalQty)
            }
            mOnInputListener.paymentSendInput(scandalValueResult)
        } catch (e: NumberFormatException) {
            // The Toast takes its context from the activity stored in GlobalVariables, not from
            // this fragment, and !! throws if that activity is null.
            Toast.makeText(globalVariables.g_SalesCustomerDetailsActivity!!, e.message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * If the host is not a PaymentOnInputListener, the cast fails, only a log entry is written and
     * mOnInputListener stays unset.
     */
    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)
        try {
            mOnInputListener = activity as PaymentOnInputListener
        } catch (e: ClassCastException) {
            Log.e("Error", e.message)
        }
    }

    /**
     * With CENTER gravity, params.x and params.y act as offsets from the screen centre. They are
     * set to the view's screen location plus a dp shift. At density 2.0, a location of (100, 50)
     * and "Cash" give x = 100 - 120 = -20 px and y = 50 + 200 = 250 px; "Cheque" shifts y by only
     * 60 dp.
     */
    private fun setDialogPosition(view: View?) {
        // Get the view's location on the screen
        val location = IntArray(2)
        view!!.getLocationOnScreen(location)
        val x = location[0]
        val y = location[1]

        // Set the dialog's position based on the view's location
        val window = dialog!!.window
        window!!.setGravity(Gravity.CENTER)
        val params = window.attributes
        if (paymentType == "Cash"){
            params.x = x - dpToPx(60f) // Adjust the X position as needed
            params.y = y + dpToPx(100f) // Adjust the Y position as needed
        }else if (paymentType == "Cheque"){
            params.x = x - dpToPx(60f) // Adjust the X position as needed
            params.y = y + dpToPx(60f) // Adjust the Y position as needed
        }

        // Assigning the attributes back to the window is the step that applies the new offsets.
        window.attributes = params
    }

    /**
     * Works like setDialogPosition but with smaller vertical shifts: +20 dp for "Cash" and -20 dp
     * for "Cheque". At density 2.0, y becomes the location's y plus or minus 40 px.
     */
    private fun setDialogPosition720dp(view: View?) {
        // Get the view's location on the screen
        val location = IntArray(2)
        view!!.getLocationOnScreen(location)
        val x = location[0]
        val y = location[1]

        // Set the dialog's position based on the view's location
        val window = dialog!!.window
        window!!.setGravity(Gravity.CENTER)
        val params = window.attributes
        if (paymentType == "Cash"){
            params.x = x - dpToPx(60f) // Adjust the X position as needed
            params.y = y + dpToPx(20f) // Adjust the Y position as needed
        }else if (paymentType == "Cheque"){
            params.x = x - dpToPx(60f) // Adjust the X position as needed
            params.y = y - dpToPx(20f) // Adjust the Y position as needed
        }

        window.attributes = params
    }

    /**
     * Converts dp to pixels with the activity's display density and truncates toward zero, e.g. 60
     * dp at density 1.5 gives 90 px and 20 dp at 1.33 gives 26 px. The activity must be attached,
     * because it is read with !!.
     */
    fun dpToPx(valueInDp: Float): Int {
        val metrics = activity!!.resources.displayMetrics
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, metrics).toInt()
    }

    /**
     * The host activity implements this to receive the amount as a two-decimal string with a dot.
     * The method body is empty by default, so a host that does not override paymentSendInput
     * ignores the value.
     */
    interface PaymentOnInputListener{
        fun paymentSendInput(input: String){
        }
    }

}
