/*
 * Looks up a fixed fare for an unordered pair of stations. Row i of the four parallel arrays is
 * one fare entry. The search narrows the rows by the smaller station, then by the larger station
 * within that run. It returns the first row whose company matches either end, or -1 when any step
 * finds nothing.
 */
package net.torbeza.tripai.new_struct

import net.torbeza.tripai.new_struct.annotation.FromByte
import net.torbeza.tripai.utility.binarySearchRange

class MetroFareFixedDiscount(dataArray: ByteArray) : MetroData<MetroFareFixedDiscount>(dataArray) {
    @FromByte(1)private val companyIdxArray = ByteArray(size)
    @FromByte(2)private val depStationIdxArray = ShortArray(size)
    @FromByte(3)private val arrStationIdxArray = ShortArray(size)
    @FromByte(4)private val fareArray = ShortArray(size)

    fun searchFare(depCompanyIdx: Int, arrCompanyIdx: Int,
                   depStationIdx: Int, arrStationIdx: Int): Int {
        val depCompIdx = depCompanyIdx.toByte()
        val arrCompIdx = arrCompanyIdx.toByte()
        val largerStationIdx: Short
        val smallerStationIdx: Short
        // Ordering the pair makes 12→5 and 5→12 land on the same rows: both search the departure
        // column for 5 and the arrival column for 12.
        if (depStationIdx > arrStationIdx) {
            largerStationIdx = depStationIdx.toShort()
            smallerStationIdx = arrStationIdx.toShort()
        } else {
            largerStationIdx = arrStationIdx.toShort()
            smallerStationIdx = depStationIdx.toShort()
        }

        val depStationRange = depStationIdxArray.binarySearchRange(smallerStationIdx) ?: return -1
        // The arrival search is limited to the departure run, so arrival values must be sorted
        // within each departure group.
        val idxRange = arrStationIdxArray.binarySearchRange(
            largerStationIdx, depStationRange.first, depStationRange.last + 1) ?: return -1
        for (idx in idxRange) {
            if (companyIdxArray[idx] == depCompIdx || companyIdxArray[idx] == arrCompIdx) {
                return fareArray[idx].toInt()
            }
        }
        return -1
    }
}
