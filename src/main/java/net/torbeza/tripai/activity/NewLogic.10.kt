package net.torbeza.tripai.activity

import android.util.SparseArray
import net.torbeza.tripai.struct.MetroDataStorage
import net.torbeza.tripai.struct.PublicPath
import net.torbeza.tripai.struct.RouteModel
import net.torbeza.tripai.struct.TrainModel
import net.torbeza.tripai.utility.ActionLogger

class NewLogic {

    private fun getTransfersNew(routeId: Int, routeIdx: Int): IntArray {
        return MetroDataStorage.metroRouteTransfer.searchTransferRoute(routeId, routeIdx)
    }

    /**
     * With no arguments this returns Int.MIN_VALUE; min returns Int.MAX_VALUE.
     */
    private fun max(vararg values: Int): Int {
        var result = Int.MIN_VALUE
        for (value in values) {
            if (result < value) {
                result = value
            }
        }
        return result
    }

    private fun min(vararg values: Int): Int {
        var result = Int.MAX_VALUE
        for (value in values) {
            if (result > value) {
                result = value
            }
        }
        return result
    }

    data class DijkstraModel(
        val routeStationPair: Pair<Int, Int>,
        val distance: Int = 0,
        val isTransfer: Boolean = false,
        val fareId: Int = 0,
        val transferCount: Int = 0
    ) : Comparable<DijkstraModel> {
        /**
         * Ordering uses distance only, so models with equal distance tie whatever their transfers
         * or fares.
         */
        override fun compareTo(other: DijkstraModel): Int {
            return distance.compareTo(other.distance)
        }
    }

    data class PathNewModel(
        val stationId: Int,
        val nextList: SparseArray<SparseArray<RouteModel>> = SparseArray(),
        var minDistance: Int = 0,
        val routePairSet: HashSet<Int> = HashSet(),
        var minArrivalTime: Int = 6038,
        var maxArrivalTime: Int = -1,
        var minArrivalTrainModel: TrainModel? = null,
        val pathList: ArrayList<ArrayList<TrainModel>> = ArrayList(),
        var indirectStationId: Int = -1
    )

    fun setSingaporeFare(publicPath: PublicPath) {
        val distance = getMinDistance(
            publicPath.stationIdList.first(), publicPath.stationIdList.last()
        )
        publicPath.fareList.add(
            MetroDataStorage.metroFareDistance.searchFare(
                publicPath.fareIdList[0], distance
            )
        )
        publicPath.fareList.fill(-1, publicPath.lineIdList.size - 1)
    }

    // Consecutive lines sharing a fare id are charged as one fare; the other slots hold -1.
    fun setShanghaiBeijingFare(publicPath: PublicPath) {
        var kidFareId = publicPath.fareIdList[1]
        var startIndex = 0
        var endIndex = -1
        var fareIndex = 0
        publicPath.fareList.add(0)
        for (idx in publicPath.lineIdList.indices) {
            if (idx > 0) {
                publicPath.fareList.add(-1)
            }
            val currentStart = if (idx == 0) 0 else publicPath.transferList[idx - 1]
            val currentEnd =
                if (idx + 1 == publicPath.lineIdList.size) publicPath.stationIdList.size else publicPath.transferList[idx]
            // fareIdList is read at station index plus one, so a line's fare id sits one slot
            // after its boarding station.
            val currentKidFareId = publicPath.fareIdList[currentStart + 1]
            // This never fires for the first line, because kidFareId already holds its id, so the
            // initial endIndex of -1 is never used to index.
            if (currentKidFareId != kidFareId) {
                // The finished run of lines is priced from its first boarding station to the last
                // station before this line, and the price goes in the slot of the run's first
                // line.
                publicPath.fareList[fareIndex] =
                    MetroDataStorage.metroFareStation.searchFare(
                        MetroDataStorage.metroGroupTrainType.searchFareIdx(kidFareId, 1),
                        publicPath.stationIdList[startIndex],
                        publicPath.stationIdList[endIndex]
                    )
                kidFareId = currentKidFareId
                fareIndex = publicPath.fareList.lastIndex
                startIndex = currentStart
            }
            endIndex = currentEnd - 1
        }
        // The last run is priced only after the loop ends.
        publicPath.fareList[fareIndex] =
            MetroDataStorage.metroFareStation.searchFare(
                MetroDataStorage.metroGroupTrainType.searchFareIdx(kidFareId, 1),
                publicPath.stationIdList[startIndex],
                publicPath.stationIdList[endIndex]
            )
    }

    fun sendPathLog(actionId: Int, path: PublicPath) {
        val logs: ArrayList<Int> = arrayListOf(
            path.depTime, path.destTime, path.fare, path.transferCount
        )
        if (path.walkToDep) {
            logs.add(0)
            logs.add(path.indirectDepStation)
        }
        // Each line adds its id and boarding station after the four summary values; a walk adds 0
        // and the station walked to. lineIdList must not be empty.
        for (idx in path.lineIdList.indices) {
            val stationId =
                if (idx == 0) path.stationIdList.first() else path.stationIdList[path.transferList[idx - 1]]
            logs.add(path.lineIdList[idx])
            logs.add(stationId)
        }
        logs.add(path.lineIdList.last())
        logs.add(path.stationIdList.last())
        if (path.walkToDest) {
            logs.add(0)
            logs.add(path.indirectDestStation)
        }
        ActionLogger.action(actionId, *logs.toTypedArray())
    }
}
