/*
 * Routes line lookups to a MetroLineCashOnMap kept for each map type, so switching cities does not
 * mix cached results. The public methods key on MetroDataStorage.mapType at call time, and caches
 * are created lazily and never dropped.
 */
package net.torbeza.tripai.struct

object MetroLineDataCash {

    private val mapTypeDataMap = HashMap<Int, MetroLineCashOnMap>()

    fun getLineListByStationId(stationId: Int): ArrayList<Int> {
        return getLineListByStationId(stationId, MetroDataStorage.mapType)
    }

    private fun getLineListByStationId(stationId: Int, mapType: Int): ArrayList<Int> {
        return getMetroLineCashOnMap(mapType).getLineListByStationId(stationId)
    }

    fun getLineInfoByLineId(lineId: Int): Pair<Int, Int> {
        return getLineInfoByLineId(lineId, MetroDataStorage.mapType)
    }

    private fun getLineInfoByLineId(lineId: Int, mapType: Int): Pair<Int, Int> {
        return getMetroLineCashOnMap(mapType).getLineInfoByLineId(lineId)
    }

    /**
     * Creates and registers an empty cache the first time a map type is seen.
     */
    private fun getMetroLineCashOnMap(mapType: Int): MetroLineCashOnMap {
        if(!mapTypeDataMap.containsKey(mapType)) {
            val lineCashOnMap = MetroLineCashOnMap()
            mapTypeDataMap[mapType] = lineCashOnMap
            return lineCashOnMap
        }

        return mapTypeDataMap[mapType]!!
    }
}
