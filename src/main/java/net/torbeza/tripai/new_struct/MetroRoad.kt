/*
 * Maps a route and sequence number to a road row. The route column is sorted, with sequences
 * sorted within each route.
 */
package net.torbeza.tripai.new_struct

import net.torbeza.tripai.new_struct.annotation.FromByte
import net.torbeza.tripai.utility.binarySearchRange

class MetroRoad(data: ByteArray) : MetroData<MetroRoad>(data) {
    @FromByte(1)val routeIdxArray = ShortArray(size)
    @FromByte(2)val routeSeqArray = ByteArray(size)

    fun getRoadIdx(routeId: Int, routeSeq: Int): Int {
        val routeSequence = routeSeq.toByte()
        val routeIdxRange = routeIdxArray.binarySearchRange(
            routeId.toShort()) ?: return -1
        // The exclusive end is last + 1. A missing route gives -1, but a missing sequence gives a
        // negative insertion value from binarySearch.
        return routeSeqArray.binarySearch(routeSequence, routeIdxRange.first,
            routeIdxRange.last + 1)
    }
}
