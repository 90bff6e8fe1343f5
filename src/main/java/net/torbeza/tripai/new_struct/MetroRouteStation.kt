/*
 * Groups flat rows of route index, station index, distance and group index, loaded from byte
 * fields 1 to 4, into one array per route, so a route's stations can be read by position. init
 * must run before any getter or routeSize, because only init fills the lateinit per-route arrays;
 * it then drops the flat columns. Getters take a 1-based route index and a 0-based position within
 * that route.
 */
package net.torbeza.tripai.new_struct

import net.torbeza.tripai.new_struct.annotation.FromByte

class MetroRouteStation(dataArray: ByteArray) : MetroData<MetroRouteStation>(dataArray) {
    @FromByte(1)
    private var tempRouteIdxArray = ShortArray(size)
    @FromByte(2)
    private var tempStationIdxArray = ShortArray(size)
    @FromByte(3)
    private var tempDistanceArray = ShortArray(size)
    @FromByte(4)
    private var tempRouteStationGroupIdxArray = ByteArray(size)

    private lateinit var stationIdxArray: Array<ShortArray>
    private lateinit var distanceArray: Array<ShortArray>
    private lateinit var routeStationGroupIdxArray: Array<ByteArray>


    val routeSize
        get() = stationIdxArray.size


    /**
     * Rows must be sorted by route index, start at route 1 and end with the largest route, because
     * the last row's value sets the route count and each run of equal values is flushed into slot
     * value minus 1. Example: a route column of [1,1,2,2,2] gives two routes; at index 1 the next
     * value differs, so rows 0-1 go to slot 0 and routeIdx becomes 2; at index 4, the last row,
     * rows 2-4 go to slot 1.
     */
    override fun init(): MetroRouteStation {
        super.init()
        stationIdxArray = Array(tempRouteIdxArray.last().toInt()) { shortArrayOf() }
        distanceArray = Array(tempRouteIdxArray.last().toInt()) { shortArrayOf() }
        routeStationGroupIdxArray = Array(tempRouteIdxArray.last().toInt()) { byteArrayOf() }

        var tempStationIdxList = mutableListOf<Short>()
        var tempDistanceList = mutableListOf<Short>()
        var tempRouteStationGroupIdxList = mutableListOf<Byte>()

        // Group the flat, route-ordered rows into one array per route
        var routeIdx: Short = 1
        tempRouteIdxArray.forEachIndexed loop@{idx, _ ->
            tempStationIdxList.add(tempStationIdxArray[idx])
            tempDistanceList.add(tempDistanceArray[idx])
            tempRouteStationGroupIdxList.add(tempRouteStationGroupIdxArray[idx])

            if (idx == tempRouteIdxArray.lastIndex || tempRouteIdxArray[idx + 1] != routeIdx) {
                stationIdxArray[routeIdx - 1] = tempStationIdxList.toShortArray()
                distanceArray[routeIdx - 1] = tempDistanceList.toShortArray()
                routeStationGroupIdxArray[routeIdx - 1] = tempRouteStationGroupIdxList.toByteArray()

                tempStationIdxList = mutableListOf()
                tempDistanceList = mutableListOf()
                tempRouteStationGroupIdxList = mutableListOf()

                if (idx == tempRouteIdxArray.lastIndex) return@loop
                routeIdx = tempRouteIdxArray[idx + 1]
            }
        }

        // Replaces the flat columns with empty arrays so only the grouped copies stay referenced.
        tempRouteIdxArray = shortArrayOf()
        tempStationIdxArray = shortArrayOf()
        tempDistanceArray = shortArrayOf()
        tempRouteStationGroupIdxArray = byteArrayOf()
        return this
    }


    fun getStationIdxArray(routeIdx: Short) = getStationIdxArray(routeIdx.toInt())
    fun getStationIdxArray(routeIdx: Int) = stationIdxArray[routeIdx - 1]
    fun getStationIdx(routeIdx: Int, routeStationIdx: Int) = stationIdxArray[routeIdx - 1][routeStationIdx].toInt()
    
    fun getDistanceArray(routeIdx: Int) = distanceArray[routeIdx - 1]
    fun getDistance(routeIdx: Int, routeStationIdx: Int) = distanceArray[routeIdx - 1][routeStationIdx].toInt()

    fun getRouteStationGroupIdxArray(routeIdx: Int) = routeStationGroupIdxArray[routeIdx - 1]
    fun getRouteStationGroupIdx(routeIdx: Int, routeStationIdx: Int) = routeStationGroupIdxArray[routeIdx - 1][routeStationIdx].toInt()
}
