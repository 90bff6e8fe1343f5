/*
 * Holds one row per scheduled stop, indexed from 0, with its station and packed times. A wait
 * remainder of 38 or 39 is treated specially: 38 makes getArrTime return 6039 and the departure
 * equal the stored time, and 39 does the reverse.
 */
package net.torbeza.tripai.new_struct

import net.torbeza.tripai.new_struct.annotation.FromByte
import net.torbeza.tripai.struct.signedToUnsigned

class MetroSchedule(dataArray: ByteArray) : MetroData<MetroSchedule>(dataArray) {
    @FromByte(1)
    private val stationIdxArray = ShortArray(size)
    // Packed as arrival time * 40 + wait time
    @FromByte(2)
    private val arrTimeWaitTimeArray = ShortArray(size)


    fun getStationIdx(scheduleIdx: Int) = stationIdxArray[scheduleIdx].toInt()

    /**
     * Example: stored 24478 gives 611 and remainder 38, so arrival is 6039 and departure 611;
     * stored 24453 gives arrival 611 and departure 611 + 13 = 624.
     */
    fun getArrTime(scheduleIdx: Int) = when (getWaitTime(scheduleIdx)) {
        38 -> 6039
        else -> arrTimeWaitTimeArray[scheduleIdx].signedToUnsigned() / 40
    }

    fun getDepTime(scheduleIdx: Int) = when (getWaitTime(scheduleIdx)) {
        39 -> 6039
        38 -> arrTimeWaitTimeArray[scheduleIdx].signedToUnsigned() / 40
        else -> arrTimeWaitTimeArray[scheduleIdx].signedToUnsigned() / 40 + getWaitTime(scheduleIdx)
    }


    private fun getWaitTime(scheduleIdx: Int) = arrTimeWaitTimeArray[scheduleIdx].signedToUnsigned() % 40
}
