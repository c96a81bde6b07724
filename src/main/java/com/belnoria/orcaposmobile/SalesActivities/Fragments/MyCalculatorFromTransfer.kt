/*
 * Shows a numeric keypad dialog for editing the shelf or stock quantity of one transfer line, and
 * hands the edited line back to the hosting activity when the dialog detaches. The arguments
 * "qty", "position" and "quantityType" must be set before it is shown, and currentTransferLine
 * must be set through newInstance. onCreateView preloads the quantity and wires the keys, which
 * edit the display text directly. onDetach parses that text, rounds it to two decimals, writes it
 * into the line and calls the listener captured in onAttach.
 */
package com.belnoria.orcaposmobile.SalesActivities.Fragments

import android.app.Activity
import android.app.DialogFragment
import android.content.Context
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
import com.belnoria.orcaposmobile.Models.TransferViewModel
import com.belnoria.orcaposmobile.R

import java.util.Locale

class MyCalculatorFromTransfer : DialogFragment() {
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
    private lateinit var tvInf: TextView
    private lateinit var inputNumber: TextView
    private var dotChar='.'
    private lateinit var tvDiscountType: TextView

    /**
     * Set only when the global transfer activity reference is non-null, and left uninitialized
     * otherwise.
     */
    lateinit var playerContext: Context

    /**
     * Row index of the edited line. It selects the vertical offset in setDialogPosition and is
     * passed back unchanged through sendInput.
     */
    private var position = 0
    private var poundDiscount = false
    private var percentDiscount = false

    /**
     * onCreateView fixes this to "quantity", which enables the save in onDetach and the per-row
     * offsets in setDialogPosition.
     */
    private lateinit var calcType: String
    /**
     * Must be "Shelf Quantity" or "Stock Quantity" for onDetach to change a field. Any other value
     * still triggers sendInput with the line unchanged.
     */
    private lateinit var quantityType: String

    /**
     * onDetach checks isInitialized, so without this line the dialog saves nothing and calls no
     * listener.
     */
    lateinit var currentTransferLine: TransferViewModel.TransferLine

    lateinit var mOnInputListener: OnInputListener

    val globalVariables = GlobalVariables.Variables
    /**
     * Captured when the fragment is constructed and used in onDetach to choose the number format.
     */
    val lCode = Locale.getDefault().language

    val player = MyMediaPlayer()

    /**
     * Called on an existing instance. It builds a separate fragment whose only setup is the line,
     * so arguments must still be attached to the returned fragment.
     */
    fun newInstance( line: TransferViewModel.TransferLine ):MyCalculatorFromTransfer {
        val myFragment = MyCalculatorFromTransfer()
        myFragment.currentTransferLine = line
        return myFragment
    }

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater!!.inflate(R.layout.calculator_layout,container,false)
        // While true, the first digit or dot replaces the preloaded value instead of appending to
        // it. Delete and clear do not reset this flag: "5.00" deleted to "5.0" and then pressing 7
        // gives "7".
        var firstValueEdit = true

        // The non-null check and the let both guard the same reference, so playerContext is
        // assigned only when it exists.
        if( globalVariables.g_TransferActivity!=null){
            globalVariables.g_TransferActivity?.let {
                playerContext= it
            }
        }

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

        // The !! calls throw if the fragment was shown without arguments or without a
        // "quantityType" string.
        val fromProductDetail = arguments!!.getDouble("qty")
        position = arguments!!.getInt("position")
        calcType = "quantity"
        quantityType = arguments!!.getString("quantityType")!!

        inputNumber.text = String.format(Locale.US, "%.2f", fromProductDetail)

        val isoLang = Locale.getDefault()
        val code = isoLang.language

        // Runs in onCreateView, before DialogFragment sets the dialog's content, which
        // requestFeature requires.
        dialog!!.window?.requestFeature( Window.FEATURE_NO_TITLE)
        // Always true here. No click listeners are attached to the pound and percent keys, and
        // greying them marks them as inert for quantity editing.
        if( calcType== "quantity") {
            buttonPound.setBackgroundResource( R.color.cardview_shadow_start_color)
            buttonPercent.setBackgroundResource( R.color.cardview_shadow_start_color )
            tvDiscountType.text = ""
            tvInf.text = "Quantity"
        }

        // Removes the last character and falls back to "0" when nothing is left, for example "12"
        // becomes "1" and then "0". The display is therefore never empty when onDetach parses it.
        buttonDel.setOnClickListener {
            if (inputNumber.text.isNotEmpty()) {
                inputNumber.text = inputNumber.text.subSequence(0, inputNumber.text.length - 1).toString()
            }
            if (inputNumber.text.isEmpty()) {
                inputNumber.text = 0.toString()
            }
            player.playForCalculator(view.context, R.raw.multimedia_click_calculator)
        }
        buttonClear.setOnClickListener {
            inputNumber.text = 0.toString()
            player.playForCalculator(view.context, R.raw.multimedia_click_calculator)
        }
        // Pressing 0 on a display of "0" keeps a single "0", so no leading zeros build up.
        button0.setOnClickListener {
            if(firstValueEdit){
                inputNumber.text = 0.toString()
                firstValueEdit = false
            }  else if( inputNumber.text == 0.toString()){
                inputNumber.text = 0.toString()
            }else{
                inputNumber.text = inputNumber.text.toString() + "0"
            }
            player.playForCalculator(view.context, R.raw.multimedia_click_calculator)
        }
        // Keys 1 to 9 follow the same rule. The first press replaces the preload, a lone "0" is
        // replaced, and otherwise the digit is appended, for example "0" then 1 then 2 gives "12".
        button1.setOnClickListener {
            if(firstValueEdit){
                inputNumber.text = "1"
                firstValueEdit = false
            }else if( inputNumber.text == 0.toString()){
                inputNumber.text = 1.toString()
            }else{
                inputNumber.text = inputNumber.text as String + "1"
            }
            player.playForCalculator(view.context, R.raw.multimedia_click_calculator)
        }
        button2.setOnClickListener {
            if(firstValueEdit){
                inputNumber.text = "2"
                firstValueEdit = false
            }else if( inputNumber.text == 0.toString()){
                inputNumber.text = 2.toString()
            }else{
                inputNumber.text = inputNumber.text as String + "2"
            }
            player.playForCalculator(view.context, R.raw.multimedia_click_calculator)
        }
        button3.setOnClickListener {
            if(firstValueEdit){
                inputNumber.text = "3"
                firstValueEdit = false
            }else if( inputNumber.text == 0.toString()){
                inputNumber.text = 3.toString()
            }else{
                inputNumber.text = inputNumber.text as String + "3"
            }
            player.playForCalculator(view.context, R.raw.multimedia_click_calculator)
        }
        button4.setOnClickListener {
            if(firstValueEdit){
                inputNumber.text = "4"
                firstValueEdit = false
            }else if( inputNumber.text == 0.toString()){
                inputNumber.text = 4.toString()
            }else{
                inputNumber.text = inputNumber.text as String + "4"
            }
            player.playForCalculator(view.context, R.raw.multimedia_click_calculator)
        }
        button5.setOnClickListener {
            if(firstValueEdit){
                inputNumber.text = "5"
                firstValueEdit = false
            }else if( inputNumber.text == 0.toString()){
                inputNumber.text = 5.toString()
            }else{
                inputNumber.text = inputNumber.text as String + "5"
            }
            player.playForCalculator(view.context, R.raw.multimedia_click_calculator)
        }
        button6.setOnClickListener {
            if(firstValueEdit){
                inputNumber.text = "6"
                firstValueEdit = false
            }else if( inputNumber.text == 0.toString()){
                inputNumber.text = 6.toString()
            }else{
                inputNumber.text = inputNumber.text as String + "6"
            }
            player.playForCalculator(view.context, R.raw.multimedia_click_calculator)
        }
        button7.setOnClickListener {
            if(firstValueEdit){
                inputNumber.text = "7"
                firstValueEdit = false
            }else if( inputNumber.text == 0.toString()){
                inputNumber.text = 7.toString()
            }else{
                inputNumber.text = inputNumber.text as String + "7"
            }
            player.playForCalculator(view.context, R.raw.multimedia_click_calculator)
        }
        button8.setOnClickListener {
            if(firstValueEdit){
                inputNumber.text = "8"
                firstValueEdit = false
            }else if( inputNumber.text == 0.toString()){
                inputNumber.text = 8.toString()
            }else{
                inputNumber.text = inputNumber.text as String + "8"
            }
            player.playForCalculator(view.context, R.raw.multimedia_click_calculator)
        }
        button9.setOnClickListener {
            if(firstValueEdit){
                inputNumber.text = "9"
                firstValueEdit = false
            }else if( inputNumber.text == 0.toString()){
                inputNumber.text = 9.toString()
            }else{
                inputNumber.text = inputNumber.text as String + "9"
            }
            player.playForCalculator(view.context, R.raw.multimedia_click_calculator)
        }
        // The first press gives "0.". Later presses count the dots already shown and append only
        // when there are none, so "1.5" stays "1.5" and "12" becomes "12.".
        buttonDot.setOnClickListener {
            if(firstValueEdit){
                inputNumber.text = "0$dotChar"
                firstValueEdit = false
            } else{
                var count=0
                for( i in inputNumber.text){
                    if(i== dotChar){
                        count++
                    }
                }
                if( count<1){
                    inputNumber.text =  inputNumber.text.toString() + dotChar
                }
            }
            player.playForCalculator(view.context, R.raw.multimedia_click_calculator)
        }

        setDialogPosition( view, calcType)
        return view
    }

    /**
     * A NumberFormatException from parsing the display is swallowed, which leaves the line
     * unchanged and calls no listener.
     */
    override fun onDetach() {
        super.onDetach()
        try {
            if( calcType == "quantity" && ::currentTransferLine.isInitialized) {
                val qty = inputNumber.text.toString().toDouble()
                val qtyString: String =
                    if (lCode == "tr") String.format("%.2f", qty).replace(',', '.')
                    else String.format(Locale.US, "%.2f", qty)
                if( quantityType=="Shelf Quantity"){
                    currentTransferLine.shelfQuantity = qtyString.toDouble()
                }else{
                    if( quantityType=="Stock Quantity"){
                        currentTransferLine.stockQuantity = qtyString.toDouble()
                    }
                }

                // The line object is mutated in place before being sent, so the listener receives
                // the same instance that newInstance stored.
                mOnInputListener.sendInput( currentTransferLine, position)
            }
        } catch (e: NumberFormatException) {

        }
    }

    /**
     * The host activity must implement OnInputListener. If it does not, the cast failure is only
     * logged and mOnInputListener stays uninitialized.
     */
    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)
        try {
            mOnInputListener = activity as OnInputListener
        } catch (e: ClassCastException) {
            Log.e("Error", e.message)
        }
    }
    /**
     * With Gravity.CENTER, the window's x and y act as offsets from the screen centre, shifted
     * from the view's on-screen location in dp converted to pixels.
     */
    private fun setDialogPosition( view: View, type: String ) {
        val location = IntArray(2)

        view.getLocationOnScreen(location)
        val x = location[0]
        val y = location[1]

        dialog!!.window!!.setGravity( Gravity.CENTER )
        val wmlp = dialog!!.window!!.attributes
        // Every row shifts 60dp left. Rows cycle by position % 3: 0 moves up 60dp, 1 moves down
        // 60dp and 2 moves down 120dp, so position 4 gives remainder 1, which moves down 60dp.
        if( type=="quantity"){
            // Shift the dialog depending on the edited line's position
            when (position % 3) {
                0 -> {
                    wmlp.x = x - dpToPx(60f)
                    wmlp.y = y - dpToPx(60f)
                }
                1 -> {
                    wmlp.x = x - dpToPx(60f)
                    wmlp.y = y + dpToPx(60f)
                }
                2 -> {
                    wmlp.x = x - dpToPx(60f)
                    wmlp.y = y + dpToPx(120f)
                }
            }
        } else {
            // Not reached from onCreateView, which always passes "quantity". Any type other than
            // these two keeps x and y as they were.
            if( type=="unitPrice"){
                wmlp.x = x - dpToPx(60f)
                wmlp.y = y - dpToPx(20f)
            }
        }

        // The modified attributes must be assigned back to the window for the new offsets to take
        // effect.
        dialog!!.window!!.attributes = wmlp
    }
    /**
     * Converts using the activity's screen density and truncates with toInt, for example 60dp at
     * density 2.0 gives 120px. It throws if the fragment has no activity.
     */
    fun dpToPx( valueInDp: Float  ): Int {
        val metrics = this.activity!!.resources.displayMetrics
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, metrics).toInt()
    }

    interface OnInputListener {
        /**
         * The empty default body lets an implementing activity skip overriding, in which case the
         * edited line is still updated in place but nothing else happens.
         */
        fun sendInput(line: TransferViewModel.TransferLine , position: Int){}
    }
}
