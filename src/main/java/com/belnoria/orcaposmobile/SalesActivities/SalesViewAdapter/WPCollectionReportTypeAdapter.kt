/*
 * Supplies a wheel picker with two fixed labels at indexes 0 and 1, and maps a label back to its
 * index, giving -1 for unknown text.
 */
package com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter

import com.super_rabbit.wheel_picker.WheelAdapter

class WPCollectionReportTypeAdapter : WheelAdapter {

    //                                 0             1
    private val list = arrayOf("NOT PRINTED", "PRINTED")
    fun getSize(): Int {
        return list.size
    }
    override fun getMinIndex(): Int {
        return 0
    }

    override fun getMaxIndex(): Int {
        return getSize() - 1
    }

    /**
     * Positions just outside the range wrap by one list length: -1 gives list[1] and 2 gives
     * list[0].
     */
    override fun getValue(position: Int): String {
        return if (position >= getMinIndex() && position <= getMaxIndex()) {
            list[position]
        } else if (position <= getMaxIndex()) {
            list[position + getSize()]
        } else if (position >= getMinIndex()) {
            list[position - getSize()]
        } else ""
    }

    override fun getPosition(vale: String): Int {
        return list.indexOf(vale)
    }

    /**
     * The longest label by character count.
     */
    override fun getTextWithMaximumLength(): String {
        return list.maxByOrNull { it.length } ?: ""
    }
}
