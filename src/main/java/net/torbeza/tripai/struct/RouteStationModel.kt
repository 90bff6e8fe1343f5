/*
 * Pairs a route with start and end stations and keeps a short list of candidate trains, always
 * under map key 1. Each TrainModel built by addTrain points back here. clear drops the map, and
 * addTrain dereferences it with !!, so additions must come before clear.
 */
package net.torbeza.tripai.struct

class RouteStationModel(
        val routeModel: RouteModel,
        val startIndex: Int,
        val startStationId: Int,
        val endIndex: Int,
        val endStationId: Int
) {

    companion object {
        private const val limitList = 3
    }

    var trainMap: HashMap<Int, ArrayList<TrainModel>>? = HashMap(4)
        private set

    // Keeps up to limitList trains, ordered by arrival time; a later train only displaces
    // one that arrives within 30 of it.
    fun addTrain(trainId: Int, trainType: Int, depTime: Int, destTime: Int, startIndex: Int, endIndex: Int) {
        if (trainMap!![1] == null) {
            trainMap!![1] = ArrayList(limitList)
        }
        val list = trainMap!![1]!!
        // When the list is full, a train arriving more than 30 after the first listed one is
        // rejected.
        if (list.size >= limitList && list.first().destTime + 30 < destTime) {
            return
        }

        val train = TrainModel(this, trainId, trainType, depTime, destTime, startIndex, endIndex)

        list.forEachIndexed { i, t ->
            if (t.destTime > train.destTime) {
                // For example, with [100, 200], adding 150 inserts it to give [100, 150, 200],
                // while adding 190 replaces 200.
                if (train.destTime + 30 < t.destTime && list.size < limitList) {
                    trainMap!![1]!!.add(i, train)
                } else {
                    trainMap!![1]!![i] = train
                }
                return
            }
        }
        if (list.size < limitList) {
            list.add(train)
        }
    }

    fun clear() {
        trainMap?.clear()
        trainMap = null
    }
}
