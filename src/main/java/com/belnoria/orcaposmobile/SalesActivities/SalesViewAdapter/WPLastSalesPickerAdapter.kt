/*
 * Supplies a wheel picker with twelve fixed look-back labels, from one to twelve months. getValue
 * turns a picker position into a label, getPosition turns a label back into its index, and
 * getTextWithMaximumLength gives the widest label.
 */
package com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter

import com.super_rabbit.wheel_picker.WheelAdapter

class WPLastSalesPickerAdapter : WheelAdapter {
    private val list: Array<String> = arrayOf(
            "Last 1 Month","Last 2 Month","Last 3 Month","Last 4 Month","Last 5 Month",
        "Last 6 Month","Last 7 Month","Last 8 Month","Last 9 Month","Last 10 Month","Last 11 Month",
        "Last 12 Month"
    )

    override fun getMaxIndex(): Int = size - 1
    val size: Int get() = list.size

    // Positions outside the range wrap around by one list length
    override fun getValue(position: Int): String = when {
        position >= getMinIndex() && position <= getMaxIndex() -> list[position]
        // With twelve labels, position 12 yields list[0] and position -1 yields list[11].
        position > getMaxIndex() -> list[position - size]
        position < getMinIndex() -> list[position + size]
        else -> ""
    }

    override fun getPosition(vale: String): Int {
        // indexOf returns -1 for a label not in the list.
        return list.indexOf(vale)
    }

    override fun getMinIndex(): Int {
        return 0
    }

    /**
     * Several labels tie at thirteen characters, and maxByOrNull keeps the first of them, "Last 10
     * Month".
     */
    override fun getTextWithMaximumLength(): String = list.maxByOrNull { it.length } ?: ""

}
