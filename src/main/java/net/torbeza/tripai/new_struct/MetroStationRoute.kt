/*
 * Maps a station to the routes that stop there and its position on each, using three parallel
 * columns sorted by station index. searchStationIdxRange binary-searches one station's rows, and
 * the getters slice the other columns over that range, so their i-th entries belong together.
 */
package net.torbeza.tripai.new_struct

import net.torbeza.tripai.new_struct.annotation.FromByte
import net.torbeza.tripai.utility.binarySearchRange

class MetroStationRoute(dataArray: ByteArray) : MetroData<MetroStationRoute>(dataArray) {
    @FromByte(1)
    private val stationIdxArray = ShortArray(size)
    @FromByte(2)
    private val routeIdxArray = ShortArray(size)
    @FromByte(3)
    private val routeStationIdxArray = ByteArray(size)


    fun searchStationIdxRange(stationIdx: Int) = stationIdx.toShort().let { _stationIdx ->
        stationIdxArray.binarySearchRange(_stationIdx) ?: IntRange.EMPTY
    }

    fun getRouteIdxArray(stationIdx: Int) = getRouteIdxArray(searchStationIdxRange(stationIdx))
    /**
     * With IntRange.EMPTY, first..last is 1..0, so the slice and the result are empty.
     */
    fun getRouteIdxArray(range: IntRange): ShortArray = routeIdxArray.slice(range.first..range.last).toShortArray()

    fun getRouteStationIdxArray(stationIdx: Int) = getRouteStationIdxArray(searchStationIdxRange(stationIdx))
    fun getRouteStationIdxArray(range: IntRange): ByteArray = routeStationIdxArray.slice(range.first..range.last).toByteArray()
}
