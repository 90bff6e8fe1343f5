/*
 * Memoizes, for the loaded metro data, the lines serving each station and each line's icon index
 * and color. Results are computed from MetroDataStorage on first request and never removed, so
 * they reflect whatever data was loaded at that moment.
 */
package net.torbeza.tripai.struct

class MetroLineCashOnMap {

    private val lineListMappingStation = HashMap<Int, ArrayList<Int>>()
    private val lineInfoMappingLineId = HashMap<Int, Pair<Int, Int>>()

    /**
     * Scans every metroLineStation row for the station, so the first call costs one full pass. A
     * station with no rows caches an empty list. Callers receive the cached list itself.
     */
    fun getLineListByStationId(stationId: Int): ArrayList<Int> {
        if(!lineListMappingStation.containsKey(stationId)) {
            val list = ArrayList<Int>()

            for(i in 0 until MetroDataStorage.metroLineStation.size) {
                if(MetroDataStorage.metroLineStation.getStationIdx(i) == stationId) {
                    list.add(MetroDataStorage.metroLineStation.getLineIdx(i))
                }
            }

            lineListMappingStation[stationId] = list
            return list
        }

        return lineListMappingStation[stationId]!!
    }

    /**
     * The pair holds the icon index first and the color second.
     */
    fun getLineInfoByLineId(lineId: Int): Pair<Int, Int> {
        if(!lineInfoMappingLineId.containsKey(lineId)) {
            val lineIconIdx = MetroDataStorage.metroLine.getLineIconIdx(lineId)
            val lineColor = MetroDataStorage.metroLine.getLineColor(lineId)
            val pair = Pair(lineIconIdx, lineColor)
            lineInfoMappingLineId[lineId] = pair
            return pair
        }

        return lineInfoMappingLineId[lineId]!!
    }
}
