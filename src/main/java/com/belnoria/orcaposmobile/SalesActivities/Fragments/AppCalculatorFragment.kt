/*
 * Runs a four-function calculator inside a dialog, keeping the current entry as the text of
 * inputNumber and the pending left operand and operation in fields. Digit, dot and delete clicks
 * edit that text. An operator click first settles any pending operation through equalsProcess,
 * then stores the display in cacheValue, records the operation name in processType and dims its
 * own button to mark it. Equals applies the stored operation to the display and clears the pending
 * state, while calcProcess and firstValueEdit decide whether the next key swaps the operator or
 * starts a new entry. On screens at least 600dp wide the dialog is moved toward the top right.
 */
package com.belnoria.orcaposmobile.SalesActivities.Fragments

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.belnoria.orcaposmobile.Globals.ExtensionFunctions
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.Globals.MyMediaPlayer
import com.belnoria.orcaposmobile.Models.CatalogLineModel
import com.belnoria.orcaposmobile.R

import java.util.Locale

/**
 * Every button click plays the calculator click through player with playerContext, so onCreateView
 * must have assigned playerContext before any button is pressed.
 */
class AppCalculatorFragment : DialogFragment() {

    private lateinit var inputNumber: TextView;
    private lateinit var buttonDel: Button;
    private lateinit var buttonClear: Button;
    private lateinit var buttonNegPos: Button;
    private lateinit var buttonDiv: Button;
    private lateinit var buttonMultiply: Button;
    private lateinit var buttonMinus: Button;
    private lateinit var buttonPlus: Button;
    private lateinit var buttonEqual: Button;
    private lateinit var buttonDot: Button;
    private lateinit var button0: Button;
    private lateinit var button1: Button;
    private lateinit var button2: Button;
    private lateinit var button3: Button;
    private lateinit var button4: Button;
    private lateinit var button5: Button;
    private lateinit var button6: Button;
    private lateinit var button7: Button;
    private lateinit var button8: Button;
    private lateinit var button9: Button;
    val globalVariables= GlobalVariables.Variables
    /**
     * Left operand of the pending operation. The operator handlers treat 0.0 as "no operand yet",
     * so a left operand of exactly zero is handled the same as an absent one.
     */
    var cacheValue=0.0
    /**
     * True only between an operator click and the next click that calls alphaClear (digit, dot,
     * delete, clear or equals); the sign button leaves it unchanged.
     */
    var calcProcess=false
    /**
     * Holds the name of a ProcessType entry for the pending operation, or is empty when none is
     * pending; equalsProcess compares against these names.
     */
    var processType=""
    lateinit var currentCatalogLine: CatalogLineModel.CatalogLine
    private var dotChar ='.'
    val player= MyMediaPlayer()
    lateinit var playerContext: Context
    val lCode = Locale.getDefault().language
    /**
     * When true, the next digit or dot replaces the display instead of appending to it, so a fresh
     * number starts after an operator, equals or clear.
     */
    var firstValueEdit=true
    var extensionFunctions=ExtensionFunctions()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val fragmentView = inflater.inflate(R.layout.app_calculator_layout, container, false)
        // playerContext is assigned only here, from whichever of the two activities is set, and
        // the catalog activity wins when both are set.
        if(globalVariables.g_SalesOrderCatalogActivity!=null){
            playerContext=globalVariables.g_SalesOrderCatalogActivity!!
        }
        else if(globalVariables.g_SalesCustomerDetailsActivity!=null){
            playerContext=globalVariables.g_SalesCustomerDetailsActivity!!
        }
        inputNumber=fragmentView.findViewById(R.id.textViewNumberAppCalculator)
        buttonDel=fragmentView.findViewById(R.id.buttonDeleteAppCalculator)
        buttonClear=fragmentView.findViewById(R.id.buttonClearAppCalculator)
        buttonNegPos=fragmentView.findViewById(R.id.buttonPosNegAppCalculator)
        buttonDiv=fragmentView.findViewById(R.id.buttonDivAppCalculator)
        buttonMultiply=fragmentView.findViewById(R.id.buttonMultiplyAppCalculator)
        buttonMinus=fragmentView.findViewById(R.id.buttonMinusAppCalculator)
        buttonPlus=fragmentView.findViewById(R.id.buttonPlusAppCalculator)
        buttonEqual=fragmentView.findViewById(R.id.buttonEqualAppCalculator)
        buttonDot=fragmentView.findViewById(R.id.buttonDotAppCalculator)
        button0=fragmentView.findViewById(R.id.buttonZeroAppCalculator)
        button1=fragmentView.findViewById(R.id.buttonOneAppCalculator)
        button2=fragmentView.findViewById(R.id.buttonTwoAppCalculator)
        button3=fragmentView.findViewById(R.id.buttonThreeAppCalculator)
        button4=fragmentView.findViewById(R.id.buttonFourAppCalculator)
        button5=fragmentView.findViewById(R.id.buttonFiveAppCalculator)
        button6=fragmentView.findViewById(R.id.buttonSixAppCalculator)
        button7=fragmentView.findViewById(R.id.buttonSevenAppCalculator)
        button8=fragmentView.findViewById(R.id.buttonEightAppCalculator)
        button9=fragmentView.findViewById(R.id.buttonNineAppCalculator)

        inputNumber.text=String.format(Locale.US,"%.2f",0.0)

        // Hides the dialog's title area so only the calculator layout shows.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        buttonDel.setOnClickListener {

            alphaClear()

            // Removes the last character, so 12.5 becomes 12. and then 12; an empty display is
            // skipped here and handled below.
            if(inputNumber.text.length>0){
                inputNumber.text=inputNumber.text.subSequence(0,inputNumber.text.length-1).toString()
            }

            if(inputNumber.text.length==0 || inputNumber.text.toString()=="-"){
                inputNumber.text=0.toString()
            }
            player.playForCalculator(playerContext, R.raw.multimedia_click_calculator)
        }
        buttonClear.setOnClickListener {
            alphaClear()
            inputNumber.text=0.toString()
            player.playForCalculator(playerContext, R.raw.multimedia_click_calculator)
            cacheValue=0.0
            processType=""
            // This starts a new value and drops the cached operand and the pending operation,
            // and alphaClear has already cleared calcProcess.
            firstValueEdit=true
        }
        // Each digit button first drops the operator highlight and calcProcess, so an operator
        // pressed after a digit settles the pending operation rather than only swapping it.
        button0.setOnClickListener {
            alphaClear()
            numberButtonClick(0)
        }
        button1.setOnClickListener {
            alphaClear()
            numberButtonClick(1)
        }
        button2.setOnClickListener {
            alphaClear()
            numberButtonClick(2)
        }
        button3.setOnClickListener {
            alphaClear()
            numberButtonClick(3)
        }
        button4.setOnClickListener {
            alphaClear()
            numberButtonClick(4)
        }
        button5.setOnClickListener {
            alphaClear()
            numberButtonClick(5)
        }
        button6.setOnClickListener {
            alphaClear()
            numberButtonClick(6)
        }
        button7.setOnClickListener {
            alphaClear()
            numberButtonClick(7)
        }
        button8.setOnClickListener {
            alphaClear()
            numberButtonClick(8)
        }
        button9.setOnClickListener {
            alphaClear()
            numberButtonClick(9)
        }
        buttonDot.setOnClickListener {
            alphaClear()
            // Starting a new entry with the dot gives 0. rather than a bare separator.
            if(firstValueEdit){
                inputNumber.text="0"+dotChar
                firstValueEdit=false
            }
            else {
                // Counts separators already typed and appends one only when there are none, so a
                // second press on 12.5 leaves it unchanged.
                var countOfDot=0
                for(item in inputNumber.text){
                    if(item==dotChar){
                        ++countOfDot
                    }
                }

                if(countOfDot<1){
                    inputNumber.text=inputNumber.text.toString()+dotChar
                }
            }
            player.playForCalculator(playerContext, R.raw.multimedia_click_calculator)

        }

        buttonPlus.setOnClickListener {
            try {
                player.playForCalculator(playerContext, R.raw.multimedia_click_calculator)
                // Example: 5 + 3 + runs this branch twice. The first press stores 5 in cacheValue.
                // After 3 is typed, the second press lets equalsProcess show 8 and clear
                // cacheValue, so 8 becomes the new left operand.
                if(!calcProcess) {

                    equalsProcess()
                    alphaClearForCalc()
                    buttonPlus.alpha = 0.7f
                    processType = ProcessType.Plus.name
                    firstValueEdit = true
                    // This branch runs only when cacheValue is still non-zero after equalsProcess,
                    // which clears it whenever an operation was pending; otherwise the display
                    // becomes the new left operand.
                    if (cacheValue != 0.0) {
                        cacheValue += inputNumber.text.toString().toDouble()
                        inputNumber.text = extensionFunctions.strPrice(cacheValue)
                    }
                    else {
                        cacheValue = inputNumber.text.toString().toDouble()
                    }
                    calcProcess=true
                }
                else{
                    // An operator pressed right after another operator only replaces the operation
                    // and reloads cacheValue from the display. For example, 5 + then - leaves
                    // cacheValue at 5 with Minus pending.
                    alphaClearForCalc()
                    buttonPlus.alpha = 0.7f
                    processType = ProcessType.Plus.name
                    firstValueEdit = true
                    cacheValue = inputNumber.text.toString().toDouble()
                }
            }
            catch (e:Exception){
                cacheValue=0.0
                processType=""
                firstValueEdit=true
            }
        }
        // Follows the same flow as plus, with subtraction in the accumulate branch.
        buttonMinus.setOnClickListener {
            try {
                player.playForCalculator(playerContext, R.raw.multimedia_click_calculator)
                if(!calcProcess) {
                    equalsProcess()
                    alphaClearForCalc()
                    buttonMinus.alpha = 0.7f
                    processType = ProcessType.Minus.name
                    firstValueEdit = true
                    if (cacheValue != 0.0) {
                        cacheValue -= inputNumber.text.toString().toDouble()
                        inputNumber.text = extensionFunctions.strPrice(cacheValue)
                    }
                    else {
                        cacheValue = inputNumber.text.toString().toDouble()
                    }
                    calcProcess=true
                }
                else{
                    alphaClearForCalc()
                    buttonMinus.alpha = 0.7f
                    processType = ProcessType.Minus.name
                    firstValueEdit = true
                    cacheValue = inputNumber.text.toString().toDouble()
                }
            }
            catch (e:Exception){
                cacheValue=0.0
                processType=""
                firstValueEdit=true
            }
        }
        // Follows the same flow as plus. The accumulate branch shows NAN and clears cacheValue
        // when the quotient is not finite or the display cannot be parsed.
        buttonDiv.setOnClickListener {
            try {
                player.playForCalculator(playerContext, R.raw.multimedia_click_calculator)
                if (!calcProcess) {
                    equalsProcess()
                    alphaClearForCalc()
                    buttonDiv.alpha = 0.7f
                    processType = ProcessType.Div.name
                    firstValueEdit = true
                    if (cacheValue != 0.0) {
                        try {
                            cacheValue /= inputNumber.text.toString().toDouble()
                            // Double division by zero gives Infinity rather than throwing, so the
                            // finite check is what catches it and shows NAN.
                            if (cacheValue.isFinite()) {
                                inputNumber.text = extensionFunctions.strPrice(cacheValue)
                            } else {
                                inputNumber.text = "NAN"
                                cacheValue = 0.0
                            }
                        } catch (e: Exception) {
                            inputNumber.text = "NAN"
                            cacheValue = 0.0
                        }
                    }
                    else {
                        cacheValue = inputNumber.text.toString().toDouble()

                    }
                    calcProcess=true
                }
                else{
                    alphaClearForCalc()
                    buttonDiv.alpha = 0.7f
                    processType = ProcessType.Div.name
                    firstValueEdit = true
                    cacheValue = inputNumber.text.toString().toDouble()
                }

            }
            catch (e:Exception){
                cacheValue=0.0
                processType=""
                firstValueEdit=true
            }
        }
        // Follows the same flow as plus. The inner catch shows NAN and clears cacheValue if the
        // display cannot be parsed in the accumulate branch.
        buttonMultiply.setOnClickListener {
            try {
                player.playForCalculator(playerContext, R.raw.multimedia_click_calculator)
                if (!calcProcess ) {
                    equalsProcess()
                    alphaClearForCalc()
                    buttonMultiply.alpha = 0.7f
                    processType = ProcessType.Multiply.name
                    firstValueEdit = true
                    if (cacheValue != 0.0) {
                        try {
                            cacheValue *= inputNumber.text.toString().toDouble()
                            inputNumber.text = extensionFunctions.strPrice(cacheValue)
                        } catch (e: Exception) {
                            inputNumber.text = "NAN"
                            cacheValue = 0.0
                        }
                    }
                    else {
                        cacheValue = inputNumber.text.toString().toDouble()
                    }
                    calcProcess=true
                }
                else{
                    alphaClearForCalc()
                    buttonMultiply.alpha = 0.7f
                    processType = ProcessType.Multiply.name
                    firstValueEdit = true
                    cacheValue = inputNumber.text.toString().toDouble()
                }
            }
            catch (e:Exception){
                cacheValue=0.0
                processType=""
                firstValueEdit=true
            }
        }
        buttonNegPos.setOnClickListener {
            // Uses alphaClearForCalc rather than alphaClear, so calcProcess survives. Right after
            // an operator, the negated value also replaces the left operand: 5 + then ± leaves
            // cacheValue at -5.
            alphaClearForCalc()
            player.playForCalculator(playerContext, R.raw.multimedia_click_calculator)
            try {
                var value = -1 * inputNumber.text.toString().toDouble()
                inputNumber.text = extensionFunctions.strPrice(value)

                if(calcProcess){
                    cacheValue=value
                }
            }
            catch (e:Exception){
                // An unparseable display, such as NAN, stays NAN here, and the left operand is
                // reset.
                inputNumber.text = "NAN"
                cacheValue = 0.0
            }
        }
        buttonEqual.setOnClickListener {
            player.playForCalculator(playerContext, R.raw.multimedia_click_calculator)
            // calcProcess is cleared before equalsProcess runs. firstValueEdit is set afterward so
            // the next digit replaces the result instead of extending it.
            alphaClear()
            equalsProcess()
            firstValueEdit=true
        }

        val configuration = resources.configuration
        //=========Tablet kontrolü==========\\
        if (configuration.smallestScreenWidthDp >= 600) {
            // Only wide screens reposition the dialog; on phones it keeps the default placement.
            setDialogPosition(fragmentView)
        }

        return fragmentView
    }
    override fun onDetach() {
        super.onDetach()
    }

    override fun onAttach(context: Activity) {
        super.onAttach(context)
    }

    /**
     * Applies processType to cacheValue and the parsed display, writes the result, and resets
     * cacheValue and processType whenever an operation ran; with no pending operation it does
     * nothing. Example: cacheValue 8 with Minus pending and a display of 3 shows strPrice(5.0). A
     * parse failure under plus or minus falls to the outer catch and leaves the pending state
     * untouched.
     */
    private fun equalsProcess(){
        try{
            if(processType==ProcessType.Plus.name){
                val result = cacheValue + inputNumber.text.toString().toDouble()
                inputNumber.text = extensionFunctions.strPrice(result)
                cacheValue=0.0
                processType=""
            }
            else if(processType==ProcessType.Minus.name){

                val result = cacheValue - inputNumber.text.toString().toDouble()
                inputNumber.text  = extensionFunctions.strPrice(result)
                cacheValue=0.0
                processType=""
            }
            else if(processType==ProcessType.Div.name){
                try {
                    cacheValue /= inputNumber.text.toString().toDouble()
                    // Division by zero at equals time gives an infinite or NaN result, which is
                    // shown as NAN.
                    if (cacheValue.isFinite()) {
                        inputNumber.text  = extensionFunctions.strPrice(cacheValue)
                    } else {
                        inputNumber.text = "NAN"
                        // Setting firstValueEdit lets a digit typed after NAN replace it instead
                        // of appending to the text.
                        firstValueEdit=true
                    }
                }
                catch (e:Exception){
                    inputNumber.text = "NAN"
                    firstValueEdit=true
                }
                finally {
                    // The finally block clears the operation even on failure, so a later equals
                    // press does not divide again.
                    cacheValue=0.0
                    processType=""
                }
            }
            else if(processType==ProcessType.Multiply.name){
                try {
                    cacheValue *= inputNumber.text.toString().toDouble()
                    inputNumber.text  = extensionFunctions.strPrice(cacheValue)
                }
                catch (e:Exception){
                    inputNumber.text = "NAN"
                }
                finally {
                    // The multiply path ends the same way: its operand and operation are cleared
                    // whether or not parsing succeeded.
                    cacheValue=0.0
                    processType=""
                }
            }
        }
        catch (e:Exception){
        }

    }

    /**
     * Restores full opacity on every operator button and on equals, and clears calcProcess, which
     * ends the just-pressed-an-operator state.
     */
    private fun alphaClear(){
        buttonPlus.alpha=1.0f
        buttonMinus.alpha=1.0f
        buttonMultiply.alpha=1.0f
        buttonDiv.alpha=1.0f
        buttonEqual.alpha=1.0f
        calcProcess=false
    }
    /**
     * Does the same opacity reset but keeps calcProcess, for the operator and sign handlers that
     * still need to know whether an operator was the last key.
     */
    private fun alphaClearForCalc(){
        buttonPlus.alpha=1.0f
        buttonMinus.alpha=1.0f
        buttonMultiply.alpha=1.0f
        buttonDiv.alpha=1.0f
        buttonEqual.alpha=1.0f
    }
    /**
     * Example: with firstValueEdit true, pressing 7 shows 7. Pressing 2 next gives 72, because
     * firstValueEdit is now false and the display is not 0.
     */
    private fun numberButtonClick(number:Int){
        if(firstValueEdit) {
            inputNumber.text = number.toString()
            firstValueEdit = false
        }
        else{
            // A display of exactly 0 is replaced, not appended to, so leading zeros do not build
            // up. A display of 0. does not match, so 0.5 can still be typed.
            if(inputNumber.text==0.toString()){
                inputNumber.text = number.toString()
            }
            else{
                inputNumber.text = inputNumber.text.toString()+number.toString()
            }
        }
        player.playForCalculator(playerContext, R.raw.multimedia_click_calculator)
    }

    private fun setDialogPosition(view:View) {
        val location = IntArray(2)
        // The view's on-screen position is read here and used as the base for the window offsets
        // below.
        view.getLocationOnScreen(location)
        val x = location[0]
        val y = location[1]

        dialog?.window!!.run {
            //=======Dialogu sağ üst köşeye alma
            setGravity(Gravity.TOP or Gravity.RIGHT)
            val params = attributes
            // With right gravity, x counts inward from the right edge. Taking 20dp off the view's
            // x and adding 20dp to its y sets the dialog's offset from the top right corner.
            params.x = x -dpToPx(20.0f)
            params.y = y + dpToPx(20.0f)
            setAttributes(params)
        }
    }

    /**
     * Converts dp to pixels using the activity's display density and truncates the result; at
     * density 2.0, 20dp gives 40. The fragment must be attached, because activity is asserted
     * non-null.
     */
    fun dpToPx(valueInDp : Float) : Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, valueInDp, this.activity!!
                .resources.displayMetrics
        ).toInt()
    }
}
