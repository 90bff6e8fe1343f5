/*
 * Answers whether a calendar date is a holiday by packing it into a Short. It then binary-searches
 * a sorted array of packed dates.
 */
package net.torbeza.tripai.new_struct

import java.util.Calendar

import net.torbeza.tripai.new_struct.annotation.FromByte

class MetroHoliday(dataArray: ByteArray) : MetroData<MetroHoliday>(dataArray) {
    @FromByte(1) private val holidayArray = ShortArray(size)

    fun isHoliday(year: Int, month: Int, day: Int): Boolean {
        // Calendar months count from 0, so the month is moved to 1–12 before packing to match the
        // stored values.
        return holidayArray.binarySearch(groupYearMonthDay(year, month + 1, day)) >= 0
    }

    fun isTodayHoliday(): Boolean {
        val rightNow = Calendar.getInstance()
        return isHoliday(rightNow.get(Calendar.YEAR), rightNow.get(Calendar.MONTH),
                rightNow.get(Calendar.DAY_OF_MONTH))
    }

    private fun groupYearMonthDay(year: Int, month: Int, day: Int): Short {
        // 2024-03-15 packs to 24×1024 + 3×32 + 15 = 24687. For years 2000 to 2031 the value fits
        // in a Short.
        return ((year - 2000) * 32 * 32 + month * 32 + day).toShort()
    }
}
