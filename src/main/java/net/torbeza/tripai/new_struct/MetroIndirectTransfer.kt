/*
 * Stores pairs of stations linked by an indirect transfer. Rows are sorted by station, so all
 * partners of one station form a contiguous run. That run is found by range search, and the two
 * methods then either list it or scan it.
 */
package net.torbeza.tripai.new_struct

import net.torbeza.tripai.new_struct.annotation.FromByte
import net.torbeza.tripai.utility.binarySearchRange

class MetroIndirectTransfer(dataArray: ByteArray) : MetroData<MetroIndirectTransfer>(dataArray) {
    @FromByte(1)private val stationIdxArray = ShortArray(size)
    @FromByte(2)private val indirectStationIdxArray = ShortArray(size)

    /**
     * Returns every partner station of the departure station in row order. It returns an empty
     * array when the station has no rows.
     */
    fun searchIndirectTransfers(depStationIdx: Int): IntArray {
        val idxRange = stationIdxArray.binarySearchRange(
            depStationIdx.toShort()) ?: return intArrayOf()
        return IntArray(idxRange.count()) { idx ->
            indirectStationIdxArray[idxRange.elementAt(idx)].toInt()
        }
    }

    /**
     * Holds only in the stored direction: a row (A, B) makes (A, B) true but says nothing of (B,
     * A).
     */
    fun checkIfIndirectTransfer(depStationIdx: Int, arrStationIdx: Int): Boolean {
        val arrIndStationIdx = arrStationIdx.toShort()
        val depStationIdxRange = stationIdxArray.binarySearchRange(
            depStationIdx.toShort()) ?: return false
        for (idx in depStationIdxRange) {
            if (indirectStationIdxArray[idx] == arrIndStationIdx) {
                return true
            }
        }
        return false
    }
}
