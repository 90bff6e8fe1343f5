/*
 * Collects a route's station segments, tagged with a round and a parent index, ordered by
 * endIndex. After clear() the list is null, so stationCount, getStation and addRouteStationModel
 * then throw.
 */
package net.torbeza.tripai.struct

class RouteModel(val round: Int, val parentModelIndex: Int, val routeId: Int) {

    private var stationModelList: ArrayList<RouteStationModel>? = ArrayList()

    val stationCount: Int
        get() = stationModelList!!.size

    fun getStation(index: Int): RouteStationModel {
        return stationModelList!![index]
    }

    // Keeps the list sorted by endIndex and skips duplicates
    fun addRouteStationModel(startIndex: Int, startStationId: Int, endIndex: Int, endStationId: Int) {
        // Example: with endIndexes 2 and 5, adding 4 inserts at position 1, giving 2, 4, 5. Adding
        // 5 again returns without change, and adding 7 appends.
        for(i in 0 until stationModelList!!.size) {
            val model = stationModelList!![i]

            if(model.endIndex == endIndex) {
                return
            }

            if(model.endIndex > endIndex) {
                stationModelList!!.add(i, RouteStationModel(this, startIndex, startStationId, endIndex, endStationId))
                return
            }
        }

        stationModelList!!.add(RouteStationModel(this, startIndex, startStationId, endIndex, endStationId))
    }

    fun clear() {
        stationModelList?.clear()
        stationModelList = null
    }
}
