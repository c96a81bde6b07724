package com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter

import com.super_rabbit.wheel_picker.WheelAdapter
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * Day wheel: position 0 is "Today", -1 "Yesterday", 1 "Tomorrow"; any other position is that many
 * days from today as "MMM d, yyyy" in the default locale (the form the wheel's listeners parse).
 * Positions run from ten years back to ten years ahead.
 */
class WPDayPickerAdapter : WheelAdapter {

    override fun getMaxIndex(): Int = 3650

    override fun getMinIndex(): Int = -3650

    override fun getValue(position: Int): String = when (position) {
        0 -> "Today"
        -1 -> "Yesterday"
        1 -> "Tomorrow"
        else -> {
            val calendar = Calendar.getInstance()
            calendar.add(Calendar.DAY_OF_YEAR, position)
            SimpleDateFormat("MMM d, yyyy").format(calendar.time)
        }
    }

    override fun getPosition(vale: String): Int = when (vale) {
        "Today" -> 0
        "Yesterday" -> -1
        "Tomorrow" -> 1
        else -> {
            // Whole days between today and the date; 0 for text that is not a date in this form.
            try {
                val format = SimpleDateFormat("MMM d, yyyy")
                val date = format.parse(vale)
                val today = format.parse(format.format(Calendar.getInstance().time))
                val days = Math.round((date!!.time - today!!.time) / 86400000.0).toInt()
                if (days < getMinIndex() || days > getMaxIndex()) 0 else days
            } catch (ex: Exception) {
                0
            }
        }
    }

    override fun getTextWithMaximumLength(): String = "Mmm 00, 0000"

}
