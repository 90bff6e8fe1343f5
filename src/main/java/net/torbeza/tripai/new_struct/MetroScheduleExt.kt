/*
 * Holds two parallel columns per row, schedule index and departure time, loaded from byte fields 1
 * and 2.
 */
package net.torbeza.tripai.new_struct

import net.torbeza.tripai.new_struct.annotation.FromByte

class MetroScheduleExt(dataArray: ByteArray) : MetroData<MetroScheduleExt>(dataArray) {
    @FromByte(1)
    private val scheduleIdxArray = IntArray(size)
    @FromByte(2)
    private val depTimeArray = ShortArray(size)
}
