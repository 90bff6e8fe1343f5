package net.torbeza.tripai.activity

import android.util.SparseIntArray
import java.util.PriorityQueue
import net.torbeza.tripai.struct.MetroDataStorage
import net.torbeza.tripai.struct.PublicPath
import net.torbeza.tripai.utility.getFirstInPair
import net.torbeza.tripai.utility.getSecondInPair
import net.torbeza.tripai.utility.groupIntPair

/**
 * Transfers between the fare groups 10 and 12 are listed in both directions with the same amount,
 * so the lookup order of the pair does not matter.
 */
object NewLogic {
    private val transferAdditionalFareMap: HashMap<Pair<Int, Int>, Int> = hashMapOf(
        Pair(Pair(10, 12), -70),
        Pair(Pair(12, 10), -70)
    )
    /**
     * Maps a packed cache key to a pair packed by groupIntPair (distance, fare index). It lives as
     * long as this object and is only ever added to.
     */
    private var minDistanceCache: SparseIntArray = SparseIntArray()

    /**
     * Shortest distance from one station to another over the route graph, or -1 when the end
     * cannot be reached. 9999 is the "not reached" marker, so real distances must stay below it.
     */
    @JvmOverloads
    fun getMinDistance(startStationId: Int, endStationId: Int, ignoredStationLineId: Pair<Int, Int>? = null, allowTransferPenalty: Boolean = false): Int {
        val save = HashMap<Pair<Int, Int>, Pair<Int, Int>>((MetroDataStorage.metroRouteStation.size / 0.75).toInt() + 1)
        val pq = PriorityQueue<DijkstraModel>()

        for (i in 1..MetroDataStorage.metroRouteStation.routeSize) for (j in MetroDataStorage.metroRouteStation.getStationIdxArray(i).indices)
            // Every (route, position) pair is filled in up front. Routes run from 1 to routeSize,
            // and the !! lookups below depend on this.
            save[Pair(i, j)] = Pair(9999, 0)

        val waitIds = MetroDataStorage.metroStationRoute.getRouteIdxArray(startStationId)
        val stIdxs = MetroDataStorage.metroStationRoute.getRouteStationIdxArray(startStationId)
        // A station can lie on several routes, so the search starts at every route position of the
        // start station.
        for (i in waitIds.indices) pq.add(DijkstraModel(Pair(waitIds[i].toInt(), stIdxs[i].toInt())))
        while (pq.size > 0) {
            val current = pq.poll()
            val currentIds = current.routeStationPair
            val currentLine = MetroDataStorage.metroRoute.getLineIdx(currentIds.first)
            val currentId = MetroDataStorage.metroRouteStation.getStationIdxArray(currentIds.first)[currentIds.second].toInt()
            val currentDistance = current.distance
            val canReach = ArrayList<Triple<Pair<Int, Int>, Int, Boolean>>()

            // Moves only to the next position on the same route, never backwards.
            if (currentIds.second + 1 < MetroDataStorage.metroRouteStation.getStationIdxArray(currentIds.first).size) {
                val realNext = Pair(currentIds.first, currentIds.second + 1)
                canReach.add(Triple(realNext, MetroDataStorage.metroRouteStation.getDistance(currentIds.first, currentIds.second + 1), false))
            }

            // A node that was reached by a transfer cannot transfer again straight away. This
            // stops zero-cost transfer chains. The ignored (station, line) pair blocks transfers
            // both out of and into that station on that line.
            if (!current.isTransfer && (ignoredStationLineId == null ||
                        ignoredStationLineId.first != currentId ||
                        ignoredStationLineId.second != currentLine)) {

                val realNext = arrayListOf<Pair<Int, Int>>()

                for (station in getTransfersNew(currentIds.first, currentIds.second)) {
                    val firstStationData = station.getFirstInPair()
                    val secondStationData = station.getSecondInPair()
                    if (!(ignoredStationLineId != null &&
                            ignoredStationLineId.first == MetroDataStorage.metroRouteStation.getStationIdx(firstStationData, secondStationData) &&
                            ignoredStationLineId.second == MetroDataStorage.metroRoute.getLineIdx(firstStationData)))
                        realNext.add(Pair(firstStationData, secondStationData))
                }

                for (next in realNext) {
                    canReach.add(Triple(next, 0, true))
                }
            }

            for (possi in canReach) {
                // each transfer costs 40 extra while searching; it is taken off the result again below
                val possiNew = possi.second + currentDistance + if (possi.third && allowTransferPenalty) 40 else 0
                val minScore = save[possi.first]!!.first
                val newTransfer = if (possi.third) current.transferCount + 1 else current.transferCount
                if (possiNew < minScore) {
                    save[possi.first] = Pair(possiNew, newTransfer)
                    pq.add(DijkstraModel(possi.first, possiNew, possi.third, transferCount = newTransfer))
                }
            }
        }

        val goalIds = MetroDataStorage.metroStationRoute.getRouteIdxArray(endStationId)
        val goalStIdxs = MetroDataStorage.metroStationRoute.getRouteStationIdxArray(endStationId)
        var minDistance = 9999
        var transferCount = 0
        for (i in goalIds.indices) {
            val possi = save[Pair(goalIds[i].toInt(), goalStIdxs[i].toInt())]
            if (possi != null && possi.first < minDistance) {
                minDistance = possi.first
                transferCount = possi.second
            }
        }

        if (minDistance == 9999)
            minDistance = -1
        else if (allowTransferPenalty)
            // The penalty comes off only for the transfers counted on the winning goal entry. For
            // example, a searched 1280 with 2 transfers returns 1200.
            minDistance -= 40 * transferCount

        return minDistance
    }

    fun setDaeguFare(publicPath: PublicPath) {
        publicPath.fareList.add(1400)
        publicPath.fareList.fill(-1, publicPath.lineIdList.size - 1)
    }

    /**
     * Same search, limited to non-passenger-train lines and, when companyIds is not empty, to
     * those companies. Returns (distance, fare index).
     */
    private fun getMinDistance(startStationId: Int, endStationId: Int, companyIds: IntArray, allowIndirectTransfer: Boolean = true): Pair<Int, Int> {
        val minDistanceCacheKey = if (companyIds.size <= 2) {
            // For example, start 2, end 3 and companies [1] give 2*1693760 + 3*1340 + 1 = 3391541.
            // Only the company part changes sign when indirect transfers are off, giving 3391539.
            // With more than two companies the result is not cached.
            0 * 1264 * 1340 + startStationId * 1264 * 1340 + endStationId * 1340 + when (companyIds.size) {
                1 -> companyIds[0]
                else -> companyIds[0] * 36 + companyIds[1]
            } * (if (allowIndirectTransfer) 1 else -1)
        } else Integer.MIN_VALUE

        // cached values store -1 as 46339
        if (minDistanceCacheKey != Integer.MIN_VALUE && minDistanceCache.get(minDistanceCacheKey, -1) != -1) {
            val getCacheNew = minDistanceCache.get(minDistanceCacheKey, -1)
            val distance = getCacheNew.getFirstInPair(); val fare = getCacheNew.getSecondInPair()
            return Pair(if (distance == 46339) -1 else distance, if (fare == 46339) -1 else fare)
        }

        val save = HashMap<Pair<Int, Int>, Pair<Int, Int>>()
        val pq = PriorityQueue<DijkstraModel>()

        for (i in 1..MetroDataStorage.metroRouteStation.routeSize) for (j in MetroDataStorage.metroRouteStation.getStationIdxArray(i).indices)
            save[Pair(i, j)] = Pair(9999, 0)

        val waitIds = MetroDataStorage.metroStationRoute.getRouteIdxArray(startStationId)
        val stIdxs = MetroDataStorage.metroStationRoute.getRouteStationIdxArray(startStationId)
        for (i in waitIds.indices) if (!MetroDataStorage.metroLine.isPassengerTrain(MetroDataStorage.metroRoute.getLineIdx(waitIds[i].toInt())) &&
                (companyIds.isEmpty() || companyIds.contains(MetroDataStorage.metroLine.getCompIdx(MetroDataStorage.metroRoute.getLineIdx(waitIds[i].toInt()))))) pq.add(DijkstraModel(Pair(waitIds[i].toInt(), stIdxs[i].toInt())))
        while (pq.size > 0) {
            val current = pq.poll()
            val currentIds = current.routeStationPair
            val currentId = MetroDataStorage.metroRouteStation.getRouteStationGroupIdx(currentIds.first, currentIds.second)
            val currentDistance = current.distance
            val canReach = ArrayList<Triple<Pair<Int, Int>, Int, Boolean>>()

            if (currentIds.second + 1 < MetroDataStorage.metroRouteStation.getStationIdxArray(currentIds.first).size)
                canReach.add(Triple(Pair(currentIds.first, currentIds.second + 1), MetroDataStorage.metroRouteStation.getDistance(currentIds.first, currentIds.second + 1), false))

            if (!current.isTransfer) {
                val realNext = arrayListOf<Pair<Int, Int>>()

                for (station in getTransfersNew(currentIds.first, currentIds.second)) {
                    val firstStationData = station.getFirstInPair()
                    val secondStationData = station.getSecondInPair()
                    val lineIdx = MetroDataStorage.metroRoute.getLineIdx(firstStationData)
                    if (!MetroDataStorage.metroLine.isPassengerTrain(lineIdx) &&
                            (companyIds.isEmpty() || companyIds.contains(MetroDataStorage.metroLine.getCompIdx(lineIdx))) &&
                            (allowIndirectTransfer || MetroDataStorage.metroRouteStation.run { getStationIdx(currentIds.first, currentIds.second) == getStationIdx(firstStationData, secondStationData) }))
                        realNext.add(Pair(firstStationData, secondStationData))
                }

                for (next in realNext) {
                    canReach.add(Triple(next, 0, true))
                }
            }

            for (possi in canReach) {
                val possiNew = possi.second + currentDistance
                val minScore = save[possi.first]!!.first
                val minFareIdx = save[possi.first]!!.second
                // map types 4 and 5 keep track of the fare group along the path
                when (MetroDataStorage.mapType) {
                    4 -> {
                        if (possiNew <= minScore) {
                            // A fare group of 0 counts as unset and takes the current group. Group
                            // 4 is replaced by the first group that is not 4.
                            val fareIdx = if (current.fareId == 0 || current.fareId == 4 && currentId != 4) currentId else current.fareId
                            // At equal distance, an entry is replaced to favour group 1 over
                            // groups 2 to 4, or group 7, but only if that company was asked for.
                            if (possiNew < minScore || possiNew == minScore &&
                                    (companyIds.contains(1) && minFareIdx > 1 && minFareIdx <= 4 && fareIdx == 1 ||
                                            companyIds.contains(7) && minFareIdx != 7 && fareIdx == 7)) {
                                pq.add(DijkstraModel(possi.first, possiNew, possi.third, fareIdx))
                                save[possi.first] = Pair(possiNew, fareIdx)
                            }
                        }
                    }
                    5 -> {
                        if (possiNew <= minScore) {
                            // Group 29 gives way to any other group, and 28 to any group other
                            // than 28 or 29. At equal distance, 29 replaces 28.
                            val fareIdx = if (current.fareId == 29 && currentId != 29 || current.fareId == 28 && (currentId != 28 && currentId != 29) || current.fareId == 0) currentId else current.fareId
                            if (possiNew < minScore || possiNew == minScore && minFareIdx == 28 && fareIdx == 29) {
                                pq.add(DijkstraModel(possi.first, possiNew, possi.third, fareIdx))
                                save[possi.first] = Pair(possiNew, fareIdx)
                            }
                        }
                    }
                    else -> {
                        // Other map types use plain shortest distance and carry the fare id along
                        // unchanged.
                        val possiNew = possi.second + currentDistance
                        if (possiNew < minScore) {
                            pq.add(DijkstraModel(possi.first, possiNew, possi.third, current.fareId))
                            save[possi.first] = Pair(possiNew, current.fareId)
                        }
                    }
                }
            }
        }

        val goalIds = MetroDataStorage.metroStationRoute.getRouteIdxArray(endStationId)
        val goalStIdxs = MetroDataStorage.metroStationRoute.getRouteStationIdxArray(endStationId)
        var minDistance = 9999
        var minFare = 0
        for (i in goalIds.indices) {
            val possi = save[Pair(goalIds[i].toInt(), goalStIdxs[i].toInt())] ?: continue
            if (possi.first < minDistance) {
                minDistance = possi.first
                minFare = possi.second
            }
        }

        // If nothing is reachable within the filters, the unfiltered search supplies the distance,
        // while the fare is looked up from group 0. Either result is cached.
        return (if (minDistance == 9999)
            Pair(getMinDistance(startStationId, endStationId), MetroDataStorage.metroGroupTrainType.searchFareIdx(minFare, 1))
        else
            Pair(minDistance, MetroDataStorage.metroGroupTrainType.searchFareIdx(minFare, 1))).also {
            if (minDistanceCacheKey != Integer.MIN_VALUE)
                minDistanceCache.put(minDistanceCacheKey, groupIntPair(if (it.first == -1) 46339 else it.first, if (it.second == -1) 46339 else it.second))
        }
    }

}
