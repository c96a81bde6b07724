/*
 * Wheel picker adapter for three order types: a caller-supplied first label, then "CREDITS" and
 * "PAYMENTS", with the same position mapping and lookup as the month picker.
 */
package com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter

import com.super_rabbit.wheel_picker.WheelAdapter

class WPOrderTypeAdapter(hotSalesString: String) : WheelAdapter {
    private val list: Array<String> = arrayOf(
            hotSalesString,"CREDITS","PAYMENTS"
    )

    override fun getMaxIndex(): Int = size - 1
    val size: Int get() = list.size

    // Positions outside the range wrap around by one list length
    override fun getValue(position: Int) = when {
        position >= getMinIndex() && position <= getMaxIndex() -> list[position]
        // With three labels, position 3 yields list[0] and -1 yields list[2].
        position > getMaxIndex() -> list[position - size]
        position < getMinIndex() -> list[position + size]
        else -> ""
    }

    override fun getPosition(vale: String): Int {
        // If hotSalesString equals a fixed label, indexOf finds index 0 first.
        return list.indexOf(vale)
    }

    override fun getMinIndex() = 0

    /**
     * The widest label depends on the caller's string.
     */
    override fun getTextWithMaximumLength() = list.maxByOrNull { it.length } ?: ""
}
