/*
 * Answers how many time units a change between two stations on different lines takes. The table's
 * rows are spread over five parallel column arrays filled from the byte array given to the
 * MetroData parent. searchTransferTime maps route indices to lines through
 * MetroDataStorage.metroRoute, so that storage must be loaded before it is called.
 */
package net.torbeza.tripai.new_struct

import net.torbeza.tripai.new_struct.annotation.FromByte
import net.torbeza.tripai.struct.MetroDataStorage
import net.torbeza.tripai.utility.binarySearchRange

class MetroTransferTime(dataArray: ByteArray) : MetroData<MetroTransferTime>(dataArray) {

    /**
     * Columns share one row index. Rows must be ordered by departure line, then by departure
     * station, for the two binary searches to work.
     */
    @FromByte(index = 1)
    private val depLineIdxArray = ByteArray(size)

    @FromByte(index = 2)
    private val depStationIdxArray = ShortArray(size)

    @FromByte(index = 3)
    private val arrLineIdxArray = ByteArray(size)

    @FromByte(index = 4)
    private val arrStationIdxArray = ShortArray(size)

    @FromByte(index = 5)
    private val timeArray = ByteArray(size)

    fun searchTransferTime(depRouteIdx: Int, depStationIdx: Int, arrRouteIdx: Int, arrStationIdx: Int): Int {
        val depLine = MetroDataStorage.metroRoute.getLineIdx(depRouteIdx).toByte()
        val depStation = depStationIdx.toShort()
        val arrLine = MetroDataStorage.metroRoute.getLineIdx(arrRouteIdx).toByte()
        val arrStation = arrStationIdx.toShort()

        // Routes on the same line need no transfer, so the table is not searched.
        if(depLine == arrLine) {
            return 0
        }

        val lineRange = depLineIdxArray.binarySearchRange(depLine)

        if(lineRange != null) {
            // The station search is limited to the departure line's rows; last + 1 makes the end
            // exclusive.
            val stationRange = depStationIdxArray.binarySearchRange(depStation, lineRange.first, lineRange.last + 1)

            if(stationRange != null) {
                for(idx in stationRange) {
                    if(arrLineIdxArray[idx] == arrLine
                            && arrStationIdxArray[idx] == arrStation) {
                        return timeArray[idx].toInt()
                    }
                }
            }
        }

        // Default transfer time when no entry matches
        return 5
    }

}
