/*
 * Looks up transfers from one stop on a route, using a key column that combines route and position
 * per row and a parallel column holding each transfer target. searchTransferRoute binary-searches
 * the key column, so it must be sorted, and returns the targets of all equal rows in order, or an
 * empty array.
 */
package net.torbeza.tripai.new_struct

import net.torbeza.tripai.new_struct.annotation.FromByte
import net.torbeza.tripai.utility.binarySearchRange
import net.torbeza.tripai.utility.groupIntPair

class MetroRouteTransfer(dataArray: ByteArray) : MetroData<MetroRouteTransfer>(dataArray) {
    @FromByte(1)
    private val routeIdxNRouteStationIdxArray = IntArray(size)
    @FromByte(2)
    private val transferRouteIdxNtransferRouteStationIdxArray = IntArray(size)


    fun searchTransferRoute(routeIdx: Int, routeStationIdx: Int): IntArray {
        val searchValue = groupIntPair(routeIdx, routeStationIdx)
        return routeIdxNRouteStationIdxArray.binarySearchRange(searchValue)?.let { idxRange ->
            return IntArray(idxRange.count()) { idx ->
                transferRouteIdxNtransferRouteStationIdxArray[
                    idxRange.elementAt(idx)
                ]
            }
        } ?: intArrayOf()
    }
}
