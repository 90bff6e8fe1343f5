/*
 * Expands a road into its ordered path segments. Rows are sorted by road, and each row of the run
 * becomes one PathData holding the line, path and end station.
 */
package net.torbeza.tripai.new_struct

import net.torbeza.tripai.new_struct.annotation.FromByte
import net.torbeza.tripai.utility.binarySearchRange

class MetroRoadPath(data: ByteArray) : MetroData<MetroRoadPath>(data) {
    @FromByte(1)val roadIdxArray = ShortArray(size)
    @FromByte(2)val lineIdxArray = ShortArray(size)
    @FromByte(3)val pathIdxArray = ShortArray(size)
    @FromByte(4)val endStationIdxArray = ShortArray(size)

    fun getRoadPath(roadId: Int): List<PathData> {
        // An unknown road yields an empty list rather than null, so callers can iterate without
        // checks.
        val idxRange = roadIdxArray.binarySearchRange(
            roadId.toShort()) ?: return ArrayList()
        // The capacity of 10 is only an initial size, and the list grows if a road has more
        // segments.
        return ArrayList<PathData>(10).apply {
            idxRange.forEach { idx ->
                add(PathData(
                    lineIdxArray[idx].toInt(),
                    pathIdxArray[idx].toInt(),
                    endStationIdxArray[idx].toInt()
                ))
            }
        }
    }

    class PathData(
        val lineId: Int,
        val pathId: Int,
        val endStationId: Int
    )
}
