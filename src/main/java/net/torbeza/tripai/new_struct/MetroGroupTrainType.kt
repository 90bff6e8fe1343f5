/*
 * Maps a route-station group and a train type to a fare index. Rows are sorted by group. A group
 * is found by range search and then scanned for the train type.
 */
package net.torbeza.tripai.new_struct

import net.torbeza.tripai.new_struct.annotation.FromByte
import net.torbeza.tripai.struct.signedToUnsigned
import net.torbeza.tripai.utility.binarySearchRange

class MetroGroupTrainType(dataArray: ByteArray) : MetroData<MetroGroupTrainType>(dataArray) {
    @FromByte(1)private val routeStationGroupIdxArray = ByteArray(size) // int8

    @FromByte(2)private val trainTypeArray = ByteArray(size) // int8
    @FromByte(3)private val fareIdxArray = ByteArray(size) // int8

    fun searchFareIdx(routeStationGroupIdx: Int, trainType: Int): Int {
        val trainTypeIdx = trainType.toByte()
        val routeStationGroupIdxRange = routeStationGroupIdxArray
            .binarySearchRange(routeStationGroupIdx.toByte()) ?: return -1

        // If no row in the group carries the train type, the first row of the group is used as a
        // default.
        for (idx in routeStationGroupIdxRange) {
            if (trainTypeArray[idx] == trainTypeIdx) {
                return fareIdxArray[idx].signedToUnsigned()
            }
        }
        return fareIdxArray[routeStationGroupIdxRange.first].signedToUnsigned()
    }
}
