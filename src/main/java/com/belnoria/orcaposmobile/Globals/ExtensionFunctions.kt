/*
 * Converts numbers and date strings to text. Each method discards any exception and returns a
 * fallback: an empty string, except the app date method, which returns its input. The number
 * methods choose a format by checking whether the value is whole.
 */
package com.belnoria.orcaposmobile.Globals

import java.util.Locale
import kotlin.math.floor

class ExtensionFunctions {

    fun strQty(quantity: Double) : String {
        var retVal = ""
        try {
            retVal =
                if (quantity == floor(quantity))
                    String.format("", quantity)
                else
                    String.format("", quantity)
        }catch (e: Exception){}
        return retVal
    }

    fun strPercent(quantity: Double) : String {
        var retVal = ""
        try {
            retVal =
                if (quantity == floor(quantity))
                    String.format("", quantity)
                else
                    String.format("", quantity)
        }catch (e: Exception){}
        return retVal
    }

    fun strLineDiscountPercent(quantity: Double) : String {
        var retVal = ""
        try {
            retVal =
                if (quantity == floor(quantity))
                    String.format("", quantity)
                else
                    String.format("", quantity)
        }catch (e: Exception){}
        return retVal
    }

    fun strPrice(quantity: Double) : String {
        var retVal = ""
        try {

            val locale = Locale.getDefault()
            val lang = locale.language
            // Only the branch for a matching default-locale language replaces commas with dots.
            retVal= if(lang==""){
                String.format("", quantity).replace(',','.')
            } else{
                String.format("", quantity)
            }
        }catch (e: Exception){}
        return retVal
    }

    fun changeDateFormatForSql(date: String) : String {
        var retval = ""
        try {
            val dateList = date.split(*charArrayOf())
            // Reverses the three parts and joins them with hyphens, so parts a, b, c give c-b-a.
            // Fewer than three parts throw, which leaves the empty result.
            retval = "${dateList[2]}-${dateList[1]}-${dateList[0]}"
        }catch (e: Exception){}
        return retval
    }

    fun changeDateFormatForApp(date: String) : String {
        var retval = date
        try {
            // Empty input is returned unchanged. Otherwise the parts are reversed and joined with
            // slashes.
            if(date != ""){
                val dateList = date.split(*charArrayOf())
                retval = "${dateList[2]}/${dateList[1]}/${dateList[0]}"
            }
        } catch (e: Exception){}
        return retval
    }

}
