/*
 * Finds the fare for a fare index between two stations, in either direction. The rows are laid out
 * like the fixed-discount table. The departure column is sorted, and the arrival column is sorted
 * within each departure run. The station pair is narrowed by two range searches, and the run is
 * then scanned for the fare index, giving -1 on any miss.
 */
package net.torbeza.tripai.new_struct

import net.torbeza.tripai.new_struct.annotation.FromByte
import net.torbeza.tripai.utility.binarySearchRange

class MetroFareStation(dataArray: ByteArray) : MetroData<MetroFareStation>(dataArray) {
    @FromByte(1) private val fareIdxArray = ByteArray(size)
    @FromByte(2) private val depStationIdxArray = ShortArray(size)
    @FromByte(3) private val arrStationIdxArray = ShortArray(size)
    @FromByte(4) private val fareArray = ShortArray(size)

    fun searchFare(fareIdx: Int, depStationIdx: Int, arrStationIdx: Int): Int {
        // The fare index is compared as a truncated byte, so the caller's value must match the
        // stored byte after toByte().
        val fareIndex = fareIdx.toByte()
        val largerStationIdx: Short
        val smallerStationIdx: Short
        if (depStationIdx > arrStationIdx) {
            largerStationIdx = depStationIdx.toShort()
            smallerStationIdx = arrStationIdx.toShort()
        } else {
            largerStationIdx = arrStationIdx.toShort()
            smallerStationIdx = depStationIdx.toShort()
        }

        // A null range here means no row starts at the smaller station, so the search returns -1
        // without looking at the arrival column.
        val depStationRange = depStationIdxArray.binarySearchRange(smallerStationIdx) ?: return -1
        val idxRange = arrStationIdxArray.binarySearchRange(
            largerStationIdx, depStationRange.first, depStationRange.last + 1) ?: return -1
        for (idx in idxRange) {
            if (fareIdxArray[idx] == fareIndex) {
                return fareArray[idx].toInt()
            }
        }
        return -1
    }
}
