/*
 * Finds train journeys between two stations and prices them city by city. Shortest distances come
 * from Dijkstra searches over (route, position on route) nodes read from MetroDataStorage: riding
 * to the next position costs its stored distance, and a transfer costs nothing. The
 * company-filtered search caches its answers in minDistanceCache, which searchSchedulesNew empties
 * when it starts. searchSchedulesNew links stations round by round, prunes dead links, fits
 * timetable trains and builds each PublicPath through setPublicPathInfoStandard. The set*Fare
 * functions read that path's parallel lists and append one amount per fare section to fareList,
 * using -1 for lines folded into an earlier section.
 */
package net.torbeza.tripai.activity

import android.util.SparseArray
import android.util.SparseIntArray
import java.security.InvalidParameterException
import java.util.PriorityQueue
import net.torbeza.tripai.struct.DATA_OSAKA
import net.torbeza.tripai.struct.DATA_TOKYO
import net.torbeza.tripai.struct.MetroDataStorage
import net.torbeza.tripai.struct.PublicPath
import net.torbeza.tripai.struct.RouteModel
import net.torbeza.tripai.struct.TrainModel
import net.torbeza.tripai.utility.ActionLogger
import net.torbeza.tripai.utility.TimeLogger
import net.torbeza.tripai.utility.getFirstInPair
import net.torbeza.tripai.utility.getSecondInPair
import net.torbeza.tripai.utility.groupIntPair

object NewLogic {
    /**
     * Fare added when a line of the first company is followed by a line of the second, keyed by
     * getCompIdx values. getTransferAdditionalFare applies it to the later line. With these two
     * entries, a change between companies 10 and 12 in either direction adds -70.
     */
    private val transferAdditionalFareMap: HashMap<Pair<Int, Int>, Int> = hashMapOf(
        Pair(Pair(10, 12), -70),
        Pair(Pair(12, 10), -70)
    )
    /**
     * Maps a packed cache key to a pair packed by groupIntPair (distance, fare index). It lives as
     * long as this object and is started afresh by each searchSchedulesNew.
     */
    private var minDistanceCache: SparseIntArray = SparseIntArray()

    /**
     * Returns the shortest distance from any position of startStationId to any position of
     * endStationId, or -1 when none is reachable. ignoredStationLineId is a (station, line) pair
     * where no transfer may be made, either off that line or onto it. With allowTransferPenalty,
     * each transfer scores 40 more during the search, which favours fewer transfers, and the
     * penalty is taken off the result. For example, a path of 120 with 2 transfers scores 200 but
     * is returned as 120.
     */
    @JvmOverloads
    fun getMinDistance(startStationId: Int, endStationId: Int, ignoredStationLineId: Pair<Int, Int>? = null, allowTransferPenalty: Boolean = false): Int {
        // The capacity lets metroRouteStation.size entries fit under the default 0.75 load factor
        // without rehashing.
        val save = HashMap<Pair<Int, Int>, Pair<Int, Int>>((MetroDataStorage.metroRouteStation.size / 0.75).toInt() + 1)
        val pq = PriorityQueue<DijkstraModel>()

        // Every (route, position) starts at 9999, the unreached score. Routes are numbered 1 to
        // routeSize, and the !! lookups below depend on every pair being filled here first.
        for (i in 1..MetroDataStorage.metroRouteStation.routeSize) for (j in MetroDataStorage.metroRouteStation.getStationIdxArray(i).indices)
            save[Pair(i, j)] = Pair(9999, 0)

        val startIds = MetroDataStorage.metroStationRoute.getRouteIdxArray(startStationId)
        val stIdxs = MetroDataStorage.metroStationRoute.getRouteStationIdxArray(startStationId)
        // Each route serving the start station becomes a start node at distance 0 that is not
        // marked as a transfer, so the very first move may already be a transfer.
        for (i in startIds.indices) pq.add(DijkstraModel(Pair(startIds[i].toInt(), stIdxs[i].toInt())))
        while (pq.size > 0) {
            // The queue orders by distance only, and a node is not removed when a better score is
            // found. A stale entry is therefore expanded again later, but its neighbours change
            // only on a strictly smaller score, so the result is unaffected.
            val current = pq.poll()
            val currentIds = current.routeStationPair
            val currentLine = MetroDataStorage.metroRoute.getLineIdx(currentIds.first)
            val currentId = MetroDataStorage.metroRouteStation.getStationIdxArray(currentIds.first)[currentIds.second].toInt()
            val currentDistance = current.distance
            val canReach = ArrayList<Triple<Pair<Int, Int>, Int, Boolean>>()

            // Travel along a route only moves to the next position. The distance stored at
            // position i+1 is the cost of the hop from i.
            if (currentIds.second + 1 < MetroDataStorage.metroRouteStation.getStationIdxArray(currentIds.first).size) {
                val realNext = Pair(currentIds.first, currentIds.second + 1)
                canReach.add(Triple(realNext, MetroDataStorage.metroRouteStation.getDistance(currentIds.first, currentIds.second + 1), false))
            }

            // A node reached by a transfer may not transfer again, so a chain of transfers at one
            // station is never followed. The ignored station on the ignored line offers no
            // transfers at all.
            if (!current.isTransfer && (ignoredStationLineId == null ||
                        ignoredStationLineId.first != currentId ||
                        ignoredStationLineId.second != currentLine)) {

                val realNext = arrayListOf<Pair<Int, Int>>()

                for (transfer in getTransfersNew(currentIds.first, currentIds.second)) {
                    val transferRouteId = transfer.getFirstInPair()
                    val transferRouteStationIdx = transfer.getSecondInPair()
                    // Transfers onto the ignored station on the ignored line are dropped as well.
                    if (!(ignoredStationLineId != null &&
                            ignoredStationLineId.first == MetroDataStorage.metroRouteStation.getStationIdx(transferRouteId, transferRouteStationIdx) &&
                            ignoredStationLineId.second == MetroDataStorage.metroRoute.getLineIdx(transferRouteId)))
                        realNext.add(Pair(transferRouteId, transferRouteStationIdx))
                }

                for (next in realNext) {
                    canReach.add(Triple(next, 0, true))
                }
            }

            for (possi in canReach) {
                // each transfer costs 40 extra while searching; it is taken off the result again below
                val possiNew = possi.second + currentDistance + if (possi.third && allowTransferPenalty) 40 else 0
                val minScore = save[possi.first]!!.first
                // The transfer count travels with the best score so that the penalty can be
                // removed at the end.
                val newTransfer = if (possi.third) current.transferCount + 1 else current.transferCount
                if (possiNew < minScore) {
                    save[possi.first] = Pair(possiNew, newTransfer)
                    pq.add(DijkstraModel(possi.first, possiNew, possi.third, transferCount = newTransfer))
                }
            }
        }

        // The best score over every position of the end station wins, and the winner's transfer
        // count is the one used below.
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

        // Only scores below 9999 are ever stored, so longer paths are reported as -1 just like
        // unreachable ones.
        if (minDistance == 9999)
            minDistance = -1
        else if (allowTransferPenalty)
            minDistance -= 40 * transferCount

        return minDistance
    }

    /**
     * One flat fare of 1400 for the first line, then -1 for each further line. A path with three
     * lines adds [1400, -1, -1] to fareList.
     */
    fun setDaeguFare(publicPath: PublicPath) {
        publicPath.fareList.add(1400)
        fill(publicPath.fareList, -1, publicPath.lineIdList.size - 1)
    }

    /**
     * Shortest distance using only lines that metroLine.isPassengerTrain rejects and, unless
     * companyIds is empty, whose company is listed. Returns (distance, fare index), where the fare
     * index is metroGroupTrainType.searchFareIdx of the fare group carried to the end, with 1 as
     * the second argument. On DATA_OSAKA and DATA_TOKYO maps the group changes as the path passes
     * stations; on other maps it stays 0. With allowIndirectTransfer false, only transfers whose
     * two sides have the same station index are followed.
     */
    private fun getMinDistance(startStationId: Int, endStationId: Int, companyIds: IntArray, allowIndirectTransfer: Boolean = true): Pair<Int, Int> {
        // Cache key for one or two companies; more companies give Integer.MIN_VALUE and bypass the
        // cache. The company term is the single id, or first*36+second for two, negated when
        // indirect transfers are off. Example: start 5, end 7 and companies [3] with indirect
        // transfers allowed give 5*1264*1340 + 7*1340 + 3 = 8478183; with indirect transfers off
        // the key is 8478177.
        val minDistanceCacheKey = if (companyIds.size <= 2) {
            0 * 1264 * 1340 + startStationId * 1264 * 1340 + endStationId * 1340 + when (companyIds.size) {
                1 -> companyIds[0]
                else -> companyIds[0] * 36 + companyIds[1]
            } * (if (allowIndirectTransfer) 1 else -1)
        } else Integer.MIN_VALUE

        // cached values store -1 as 46339
        if (minDistanceCacheKey != Integer.MIN_VALUE && minDistanceCache.get(minDistanceCacheKey, -1) != -1) {
            // SparseIntArray.get answers -1 for a missing key, which is why a real -1 is never
            // stored directly.
            val cached = minDistanceCache.get(minDistanceCacheKey, -1)
            // The stored value is split back into distance and fare, the inverse of groupIntPair.
            val distance = cached.getFirstInPair(); val fare = cached.getSecondInPair()
            return Pair(if (distance == 46339) -1 else distance, if (fare == 46339) -1 else fare)
        }

        val save = HashMap<Pair<Int, Int>, Pair<Int, Int>>()
        val pq = PriorityQueue<DijkstraModel>()

        for (i in 1..MetroDataStorage.metroRouteStation.routeSize) for (j in MetroDataStorage.metroRouteStation.getStationIdxArray(i).indices)
            save[Pair(i, j)] = Pair(9999, 0)

        val startIds = MetroDataStorage.metroStationRoute.getRouteIdxArray(startStationId)
        val stIdxs = MetroDataStorage.metroStationRoute.getRouteStationIdxArray(startStationId)
        // Start nodes pass the same line and company filter as transfers. If none qualifies, the
        // queue stays empty, nothing is reached, and the fallback below supplies the distance.
        for (i in startIds.indices) if (!MetroDataStorage.metroLine.isPassengerTrain(MetroDataStorage.metroRoute.getLineIdx(startIds[i].toInt())) &&
                (companyIds.isEmpty() || companyIds.contains(MetroDataStorage.metroLine.getCompIdx(MetroDataStorage.metroRoute.getLineIdx(startIds[i].toInt()))))) pq.add(DijkstraModel(Pair(startIds[i].toInt(), stIdxs[i].toInt())))
        while (pq.size > 0) {
            val current = pq.poll()
            val currentIds = current.routeStationPair
            // Route-station group index of the current node. On DATA_OSAKA and DATA_TOKYO maps it
            // feeds the fare group.
            val currentId = MetroDataStorage.metroRouteStation.getRouteStationGroupIdx(currentIds.first, currentIds.second)
            val currentDistance = current.distance
            val canReach = ArrayList<Triple<Pair<Int, Int>, Int, Boolean>>()

            if (currentIds.second + 1 < MetroDataStorage.metroRouteStation.getStationIdxArray(currentIds.first).size)
                canReach.add(Triple(Pair(currentIds.first, currentIds.second + 1), MetroDataStorage.metroRouteStation.getDistance(currentIds.first, currentIds.second + 1), false))

            // As in the public overload, a node reached by a transfer cannot transfer again.
            if (!current.isTransfer) {
                val realNext = arrayListOf<Pair<Int, Int>>()

                for (transfer in getTransfersNew(currentIds.first, currentIds.second)) {
                    val transferRouteId = transfer.getFirstInPair()
                    val transferRouteStationIdx = transfer.getSecondInPair()
                    val lineIdx = MetroDataStorage.metroRoute.getLineIdx(transferRouteId)
                    // A transfer is kept only if its line passes the start-node filter and, when
                    // indirect transfers are off, both sides share the same station index.
                    if (!MetroDataStorage.metroLine.isPassengerTrain(lineIdx) &&
                            (companyIds.isEmpty() || companyIds.contains(MetroDataStorage.metroLine.getCompIdx(lineIdx))) &&
                            (allowIndirectTransfer || MetroDataStorage.metroRouteStation.run { getStationIdx(currentIds.first, currentIds.second) == getStationIdx(transferRouteId, transferRouteStationIdx) }))
                        realNext.add(Pair(transferRouteId, transferRouteStationIdx))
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
                    // The group is taken from the first node a path passes (fareId 0). It is
                    // replaced when the path holds group 4 and the current node is not group 4. At
                    // equal distance, a candidate replaces the stored entry only to favour group 1
                    // over stored groups 2 to 4 when company 1 is allowed, or group 7 over any
                    // other when company 7 is allowed. Example: with stored (150, 3), a candidate
                    // of 150 with group 1 and companyIds [1] replaces it.
                    DATA_OSAKA -> {
                        if (possiNew <= minScore) {
                            val fareIdx = if (current.fareId == 0 || current.fareId == 4 && currentId != 4) currentId else current.fareId
                            if (possiNew < minScore || possiNew == minScore &&
                                    (companyIds.contains(1) && minFareIdx > 1 && minFareIdx <= 4 && fareIdx == 1 ||
                                            companyIds.contains(7) && minFareIdx != 7 && fareIdx == 7)) {
                                pq.add(DijkstraModel(possi.first, possiNew, possi.third, fareIdx))
                                save[possi.first] = Pair(possiNew, fareIdx)
                            }
                        }
                    }
                    // A held group of 0, or 29 at a node not in 29, takes the node's group. A held
                    // 28 takes it unless the node is 28 or 29. At equal distance, only a stored 28
                    // is replaced, and only by 29.
                    DATA_TOKYO -> {
                        if (possiNew <= minScore) {
                            val fareIdx = if (current.fareId == 29 && currentId != 29 || current.fareId == 28 && (currentId != 28 && currentId != 29) || current.fareId == 0) currentId else current.fareId
                            if (possiNew < minScore || possiNew == minScore && minFareIdx == 28 && fareIdx == 29) {
                                pq.add(DijkstraModel(possi.first, possiNew, possi.third, fareIdx))
                                save[possi.first] = Pair(possiNew, fareIdx)
                            }
                        }
                    }
                    else -> {
                        // Other maps need a strictly shorter distance, and the fare group stays
                        // the start value 0.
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

        // If no filtered path reached the end, the distance comes from the unfiltered public
        // overload, which may still be -1, and the fare index from group 0. Either way the pair is
        // cached, with each -1 stored as 46339.
        return (if (minDistance == 9999)
            Pair(getMinDistance(startStationId, endStationId), MetroDataStorage.metroGroupTrainType.searchFareIdx(minFare, 1))
        else
            Pair(minDistance, MetroDataStorage.metroGroupTrainType.searchFareIdx(minFare, 1))).also {
            if (minDistanceCacheKey != Integer.MIN_VALUE)
                minDistanceCache.put(minDistanceCacheKey, groupIntPair(if (it.first == -1) 46339 else it.first, if (it.second == -1) 46339 else it.second))
        }
    }

    /**
     * Searches journeys from depStnId at depTime to destStnId on trains of weekType. Phase one
     * builds rounds: resultMap[r] holds one PathNewModel per station reached after r rides, and
     * nextList links each node to nodes of round r+1 through RouteModels recording where rides
     * boarded and alighted. Phase two removes links that cannot lead to the destination. Phase
     * three walks the rounds forward against the timetable, extending train sequences in pathList,
     * and turns each sequence that ends at the destination into a PublicPath.
     */
    fun searchSchedulesNew(depStnId: Int, destStnId: Int, depTime: Int, weekType: Int, tempMinDistance: Int): ArrayList<PublicPath> {
        println("START!")
        // Each search starts with an empty distance cache, which the fare functions then share
        // when they run on its results.
        minDistanceCache = SparseIntArray()
        val mapType = MetroDataStorage.mapType
        val resultList = ArrayList<PublicPath>()
        val resultMap = ArrayList<ArrayList<PathNewModel>>()
        val resultMapStorage = SparseIntArray()
        val lastRoundChecker = SparseIntArray()

        println("MIN DISTANCE : $tempMinDistance")

        // Ride distance cap: fixed at 200 below a minimum of 100, otherwise 1.3 times the minimum.
        // For example, 80 gives 200 and 500 gives 650.
        val maxDistance = (if (tempMinDistance < 100) 200 else (tempMinDistance * 1.3f).toInt())

        resultMap.add(ArrayList())
        resultMap[0].add(PathNewModel(stationId = depStnId, minArrivalTime = depTime, maxArrivalTime = depTime))
        resultMapStorage.put(depStnId, 0)
        for (indirectStationId in MetroDataStorage.metroIndirectTransfer.searchIndirectTransfers(depStnId)) {
            // Stations reachable by an indirect transfer from the departure join round 0, with
            // both arrival bounds 5 later than depTime. Round 0 entries in resultMapStorage are
            // keyed by bare station id, later rounds by groupIntPair(round, station).
            resultMap[0].add(PathNewModel(stationId = indirectStationId, minArrivalTime = depTime + 5, maxArrivalTime = depTime + 5))
            resultMapStorage.put(indirectStationId, resultMap[0].size - 1)
        }
        val resultMapStations = HashSet<Int>()
        // From round 2 on, a ride that starts at one of these departure-side stations is not
        // followed.
        resultMapStations.addAll(resultMap[0].map { it.stationId })

        println("WOW : 1!")

        // Each round-0 node may start a ride on any route serving its station, stored as
        // groupIntPair(route, position).
        for (node in resultMap[0]) {
            val stationId = node.stationId
            val hash = HashSet<Int>()

            val routeIdxArray = MetroDataStorage.metroStationRoute.getRouteIdxArray(stationId)
            val routeStationIdxArray = MetroDataStorage.metroStationRoute.getRouteStationIdxArray(stationId)
            for (i1 in 0 until routeIdxArray.size) {
                val pair = groupIntPair(routeIdxArray[i1].toInt(), routeStationIdxArray[i1].toInt())
                if (!hash.contains(pair)) {
                    node.routePairSet.add(pair)
                    hash.add(pair)
                }
            }
        }

        val destRoutes = HashSet<Int>()
        val destIndirectStations = MetroDataStorage.metroIndirectTransfer.searchIndirectTransfers(destStnId)
        // Indirect-transfer stations come first and the destination itself last; for example,
        // indirect stations [12, 40] give [12, 40, destStnId]. Arriving at any of them counts as
        // reaching the destination.
        val destStnList = IntArray(destIndirectStations.size + 1) { if (it == destIndirectStations.size) destStnId else destIndirectStations[it] }
        for (destStn in destStnList) {
            val stationRouteIdxArray = MetroDataStorage.metroStationRoute.getRouteIdxArray(destStn)
            // Every route serving any destination-side station, used to limit transfers in the
            // second-to-last round.
            for (destRouteIdx in stationRouteIdxArray) {
                destRoutes.add(destRouteIdx.toInt())
            }
        }

        println("WOW : 2!")

        var round = 0
        var realMaxRound = 999
        // realMaxRound stays 999 until the destination is first reached, then becomes that round
        // plus 2, so at most two more rounds run. Each pass adds the empty list for round+1 before
        // filling it.
        while(round <= realMaxRound) {

            println("ROUND : $round, MAX_ROUND : $realMaxRound, RESULT_LIST : ${resultMap[round].size}")

            resultMap.add(ArrayList())
            // A round with no nodes before any destination is found ends the search with no
            // results. Once the destination has been found, an empty round just passes on to the
            // next.
            if (resultMap[round].isEmpty() && realMaxRound == 999) return ArrayList()

            for (p in 0 until resultMap[round].size) {

                val node = resultMap[round][p]
                for (routePair in node.routePairSet) {
                    val routeId = routePair.getFirstInPair()
                    val routeStationIdx = routePair.getSecondInPair()
                    val stationIdxArray = MetroDataStorage.metroRouteStation.getStationIdxArray(routeId)
                    val startIdx = stationIdxArray[routeStationIdx]
                    // Rides never start from a destination-side station.
                    if (destStnList.contains(startIdx.toInt())) continue

                    // This break ends the loop over all the node's remaining route pairs, not just
                    // the current one.
                    if (round >= 2 && resultMapStations.contains(startIdx.toInt())) break

                    var distance = node.minDistance
                    // The ride moves forward along the route, adding each hop's distance. It stops
                    // at the cap, at the boarding station if the route returns to it, or at the
                    // destination.
                    for (stationIdx in routeStationIdx + 1 until stationIdxArray.size) {

                        val stationId = stationIdxArray[stationIdx]
                        if (stationId == startIdx) break

                        // lastRoundChecker holds the highest round in which a ride passed each
                        // station. From round 2 on, reaching a station last passed two or more
                        // rounds earlier ends the ride, because rides of those earlier rounds
                        // already covered it. A station never passed reads 9999 and does not stop
                        // the ride.
                        if (round >= 2 && lastRoundChecker.get(stationId.toInt(), 9999) <= round - 2) break

                        distance += MetroDataStorage.metroRouteStation.getDistance(routeId, stationIdx)
                        if (distance > maxDistance) break

                        // A destination station gets a node in round+1, keyed by
                        // groupIntPair(round + 1, station). The ride is recorded under
                        // nextList[index of that node][routeId] and ends here, so stations beyond
                        // the destination on this route are not explored.
                        if (destStnList.contains(stationId.toInt())) {
                            println("DEST! - round : $round, routeId : $routeId")
                            var resultMapIdx = resultMapStorage.get(groupIntPair(round + 1, stationId.toInt()), -1)
                            val destNode = if (resultMapIdx >= 0) resultMap[round + 1][resultMapIdx]
                            else {
                                resultMapStorage.put(groupIntPair(round + 1, stationIdxArray[stationIdx].toInt()), resultMap[round + 1].size)
                                val model = PathNewModel(stationId = stationId.toInt())
                                resultMap[round + 1].add(model)
                                resultMapIdx = resultMap[round + 1].size - 1
                                model
                            }

                            // nextList is keyed first by the target node's index in round+1, then
                            // by routeId. Each RouteModel collects every (boarding position,
                            // boarding station, alighting position, alighting station) of rides on
                            // that route between the two nodes.
                            var routeSparseArray = node.nextList.get(resultMapIdx, null)
                            if (routeSparseArray == null) {
                                routeSparseArray = SparseArray()
                                node.nextList.put(resultMapIdx, routeSparseArray)
                            }
                            var routeStationModel = routeSparseArray.get(routeId, null)
                            if (routeStationModel == null) {
                                routeStationModel = RouteModel(round, p, routeId)
                                routeSparseArray.put(routeId, routeStationModel)
                            }
                            routeStationModel.addRouteStationModel(routeStationIdx, startIdx.toInt(), stationIdx, stationId.toInt())
                            // minDistance 0 means not yet set, so the first ride always writes it.
                            if (destNode.minDistance > distance || destNode.minDistance == 0) {
                                destNode.minDistance = distance
                            }

                            // Example: a first destination hit in round 1 sets realMaxRound to 3.
                            // Round 2 then keeps only transfers onto destination routes, and round
                            // 3 creates no transfer nodes at all.
                            if (realMaxRound == 999) realMaxRound = round + 2

                            break
                        }

                        // Records the highest round that passed this station, which the check near
                        // the top of the ride loop reads.
                        if (lastRoundChecker.get(stationId.toInt(), -1) < round) lastRoundChecker.put(stationId.toInt(), round)
                        var transfers = getTransfersNew(routeId, stationIdx)
                        // When the station offers any transfer, the current route at this position
                        // is added too, so a node here in round+1 may also ride on along the same
                        // route.
                        if (transfers.isNotEmpty()) transfers += groupIntPair(routeId, stationIdx)

                        for (pair in transfers) {

                            val transferRouteId = pair.getFirstInPair()
                            val transferRouteStationIdx = pair.getSecondInPair()
                            // In the round before the last one, only transfers onto routes that reach the destination are kept
                            if (round == realMaxRound - 1) {
                                if (!destRoutes.contains(transferRouteId)) {
                                    continue
                                }
                            }

                            // The last round creates no new nodes, so its rides can only end at
                            // the destination.
                            if (round != realMaxRound) {

                                // The target node belongs to the transfer target's station, which
                                // for an indirect transfer differs from where the ride ended. The
                                // link still records the ride's own alighting station.
                                val transferStationId = MetroDataStorage.metroRouteStation.getStationIdx(transferRouteId, transferRouteStationIdx)
                                var resultMapIdx = resultMapStorage.get(groupIntPair(round + 1, transferStationId), -1)
                                val transferNode = if (resultMapIdx >= 0) resultMap[round + 1][resultMapIdx]
                                else {
                                    resultMapStorage.put(groupIntPair(round + 1, transferStationId), resultMap[round + 1].size)
                                    val model = PathNewModel(stationId = transferStationId)
                                    resultMap[round + 1].add(model)
                                    resultMapIdx = resultMap[round + 1].size - 1
                                    model
                                }

                                var routeSparseArray = node.nextList.get(resultMapIdx, null)
                                if (routeSparseArray == null) {
                                    routeSparseArray = SparseArray()
                                    node.nextList.put(resultMapIdx, routeSparseArray)
                                }
                                var routeStationModel = routeSparseArray.get(routeId, null)
                                if (routeStationModel == null) {
                                    routeStationModel = RouteModel(round, p, routeId)
                                    routeSparseArray.put(routeId, routeStationModel)
                                }
                                routeStationModel.addRouteStationModel(routeStationIdx, startIdx.toInt(), stationIdx, stationId.toInt())

                                if (transferNode.minDistance > distance || transferNode.minDistance == 0) {
                                    transferNode.minDistance = distance
                                }

                                // The transfer target becomes a route from which the next round
                                // starts a ride.
                                transferNode.routePairSet.add(groupIntPair(transferRouteId, transferRouteStationIdx))

                            }
                        }

                    }

                }
            }

            round++

        }

        println("WOW : 3!")

        // Walk the rounds backwards and drop every link that cannot reach the destination
        run {

            // availableModelRound holds indexes of nodes in the round after i that still lead on;
            // it is seeded with index 0 for the last list. Destination nodes are always kept.
            // Other nodes drop links whose target index is not kept and survive only if some link
            // remains, so every remaining link leads to a kept node.
            var availableModelRound = hashSetOf(0)

            for (i in resultMap.size - 2 downTo 0) {

                val roundModel = resultMap[i]
                val availableModelTemp = HashSet<Int>()

                for ((idx, pathNewModel) in roundModel.withIndex()) {
                    val nextList = pathNewModel.nextList
                    if (destStnList.contains(pathNewModel.stationId)) {
                        availableModelTemp.add(idx)
                        continue
                    }
                    if (nextList.size() != 0) for (j in nextList.size() - 1 downTo 0) {
                        if (!availableModelRound.contains(nextList.keyAt(j))) nextList.removeAt(j)
                    }
                    if (nextList.size() > 0) availableModelTemp.add(idx)
                }

                availableModelRound = availableModelTemp
            }

        }

        println("WOW : 4!")

        // Forward pass over every round except the last. Each node's partial paths are extended by
        // real trains and pushed into the next round's nodes, and round i is cleared once it is
        // done.
        for (i in 0 until resultMap.size - 1) {

            val roundModel = resultMap[i]
            for (node in roundModel) {

                // Round 0 nodes start with one empty path for the first train to extend.
                if (i == 0) node.pathList.add(ArrayList())

                val stationIdx = node.stationId

                // A node still at the default minArrivalTime of 6038 received no train in an
                // earlier round, and a negative index means searchStationSchedule found no entry;
                // both cases are skipped.
                val startTimeIdx = MetroDataStorage.metroStationSchedule.searchStationSchedule(stationIdx, node.minArrivalTime)

                if (startTimeIdx < 0 || node.minArrivalTime == 6038) continue
                if (destStnList.contains(node.stationId)) continue

                for (s in 0 until node.nextList.size()) {
                    val nextTempIdx = node.nextList.keyAt(s)
                    val nextNode = resultMap[i + 1][nextTempIdx]

                    val routeWithSameIdx = node.nextList.valueAt(s)

                    val recordKey = "TEST"
                    TimeLogger.startRecord(recordKey)

                    // If the entry found by searchStationSchedule departs before the node's
                    // earliest arrival, the node's remaining links are not tried.
                    if (MetroDataStorage.metroStationSchedule.getDepTime(startTimeIdx) < node.minArrivalTime) break
                    // This station's schedule rows end where the first later station with a
                    // schedule index begins. Int.MAX_VALUE marks a station without one and is
                    // passed over, and if no later station has one the end of the table is used.
                    val endTimeIdx = if (stationIdx != MetroDataStorage.metroStation.size) run {
                        for (k in stationIdx + 1 until MetroDataStorage.metroStation.size) {
                            val newStnIdx = MetroDataStorage.metroStation.getStationScheduleIdx(k)
                            if (newStnIdx != Int.MAX_VALUE) return@run newStnIdx
                        }
                        MetroDataStorage.metroStationSchedule.size
                    } else MetroDataStorage.metroStationSchedule.size

                    // leastTime is the earliest arrival seen at any alighting station, and
                    // departures more than 30 after it are not scanned. Before any arrival it is
                    // 6038, so the limit is 6068. Example: a first arrival at 500 stops the scan
                    // at departures after 530.
                    var leastTime = 6038
                    for (j in startTimeIdx until MetroDataStorage.metroStationSchedule.size) {
                        if (j >= endTimeIdx) break
                        val depTime = MetroDataStorage.metroStationSchedule.getDepTime(j)
                        if (depTime > leastTime + 30) break
                        val trainIdx = MetroDataStorage.metroStationSchedule.getTrainIdx(j)
                        // Only trains running on weekType and on a route linked for this step are
                        // considered.
                        if (MetroDataStorage.metroTrain.getWeekType(trainIdx) != weekType) continue
                        val routeId = MetroDataStorage.metroTrain.getRouteIdx(trainIdx)
                        if (routeWithSameIdx.get(routeId, null) == null) continue

                        val routeStationModel = routeWithSameIdx.get(routeId)
                        val scheduleIdx = MetroDataStorage.metroTrain.getScheduleIdx(trainIdx)

                        // Scans the train's own schedule rows, from its first row, for the row at
                        // this station whose departure is not before the node's earliest arrival.
                        for (k in scheduleIdx until MetroDataStorage.metroSchedule.size) {
                            if (MetroDataStorage.metroSchedule.getStationIdx(k) != stationIdx) continue
                            val depTime1 = MetroDataStorage.metroSchedule.getDepTime(k)
                            if (depTime1 < node.minArrivalTime) continue

                            // Checked against the earliest-arriving train at this node: if the
                            // transfer time cannot be met, the candidate is rejected unless it is
                            // that train's direct continuation from getNextTrainIdx. A rejection
                            // ends this row loop and moves on to the next schedule entry.
                            if (node.minArrivalTrainModel != null) {
                                val transferTime = MetroDataStorage.metroTransferTime.searchTransferTime(node.minArrivalTrainModel!!.routeModel.routeId, node.stationId, routeStationModel.routeId, stationIdx)
                                if (node.minArrivalTrainModel!!.destTime + transferTime > depTime1) {
                                    val nextTrainIdx = MetroDataStorage.metroTrain.getNextTrainIdx(node.minArrivalTrainModel!!.trainId)
                                    if ((nextTrainIdx == 0 || nextTrainIdx != trainIdx) && node.minArrivalTrainModel!!.destTime + transferTime > depTime1) break
                                }
                            }

                            // From boarding row k the train is followed row by row. Every row
                            // whose station matches an alighting station of the RouteModel records
                            // the train there, with its boarding and alighting rows. An arrival of
                            // 6039 is read as the departure time, and a departure of 6039 or the
                            // end of the table ends the ride.
                            var l = k
                            var c = 0
                            while (true) {

                                val thisStnIdx = MetroDataStorage.metroSchedule.getStationIdx(l)
                                var thisArrTime = MetroDataStorage.metroSchedule.getArrTime(l)
                                if (thisArrTime == 6039) thisArrTime = MetroDataStorage.metroSchedule.getDepTime(l)
                                for (r in c until routeStationModel.stationCount) {

                                    val endStation = routeStationModel.getStation(r)
                                    if (endStation.endStationId == thisStnIdx) {
                                        val branchWaitTime = MetroDataStorage.metroTrain.getTrainType(trainIdx)
                                        var depTime2 = MetroDataStorage.metroSchedule.getDepTime(k)
                                        if (depTime2 == 6039) depTime2 = MetroDataStorage.metroSchedule.getArrTime(k)
                                        if (leastTime > thisArrTime) leastTime = thisArrTime
                                        endStation.addTrain(trainIdx, branchWaitTime, depTime2, thisArrTime, k, l)
                                        c = s + 1
                                    }

                                }
                                if (c >= routeStationModel.stationCount) break

                                if (l + 1 >= MetroDataStorage.metroSchedule.size || MetroDataStorage.metroSchedule.getDepTime(l) == 6039) break
                                l++

                            }
                            // Only the first boarding row of each train at this station is used.
                            break
                        }
                    }

                    // Every partial path at the node is extended, for each alighting station and
                    // each trainMap entry, by the first train that passes the transfer checks; the
                    // break at the end of the train loop keeps only that one.
                    for (path in node.pathList) {
                        val lastStation = if (path.size > 0) path.last() else null
                        for (c3 in 0 until routeWithSameIdx.size()) {

                            val routeStationModel = routeWithSameIdx.valueAt(c3)
                            for (a in 0 until routeStationModel.stationCount) {
                                val endStation = routeStationModel.getStation(a)

                                val isDestStn = destStnList.contains(endStation.endStationId)
                                for (trainModels in endStation.trainMap!!.values) {
                                    var transferTime = -1
                                    if (lastStation != null) {
                                        val firstTrain = trainModels.first()
                                        // Transfer time from the previous leg's route at this node
                                        // to the new train's route at its boarding station, shared
                                        // by every train of the list.
                                        transferTime = MetroDataStorage.metroTransferTime.searchTransferTime(lastStation.routeModel.routeId, node.stationId, firstTrain.routeModel.routeId, firstTrain.parent.startStationId)
                                    }
                                    for (trainModel in trainModels) {
                                        if (lastStation != null) {
                                            // A train that directly continues the previous leg's
                                            // train skips the transfer-time check. Any other train
                                            // must depart no earlier than arrival plus transfer
                                            // time. The same train as the previous leg is never
                                            // used again.
                                            val nextTrainId = lastStation.trainId.let { MetroDataStorage.metroTrain.getNextTrainIdx(it) }
                                            if (nextTrainId != 0) {
                                                if (nextTrainId != trainModel.trainId) {
                                                    if (lastStation.destTime + transferTime > trainModel.depTime) continue
                                                }
                                            } else {
                                                if (lastStation.destTime + transferTime > trainModel.depTime) continue
                                            }
                                            if (lastStation.trainId == trainModel.trainId) continue
                                        }
                                        // A copy, so each train yields its own sequence and the
                                        // original path can be extended again.
                                        val extendedPath = ArrayList<TrainModel>(path)
                                        extendedPath.add(trainModel)
                                        if (isDestStn) {

                                            val newPath = PublicPath(
                                                    mapType = mapType,
                                                    time = depTime
                                            )
                                            var isValid = true
                                            // Each leg's transfer time is looked up again. A leg
                                            // that continues the previous train through
                                            // getNextTrainIdx records its start position in
                                            // directList, which the fare functions use to treat
                                            // the two legs as one ride.
                                            for ((pathIndex, leg) in extendedPath.withIndex()) {
                                                val legTransferTime =
                                                    if (pathIndex > 0) MetroDataStorage.metroTransferTime.searchTransferTime(extendedPath[pathIndex - 1].routeModel.routeId, node.stationId, leg.routeModel.routeId, leg.parent.startStationId)
                                                    else -1
                                                if (pathIndex > 0 && MetroDataStorage.metroTrain.getNextTrainIdx(extendedPath[pathIndex - 1].trainId) == leg.trainId) {
                                                    newPath.directList.add(newPath.stationIdList.size)
                                                }
                                                // A null result means the leg revisits a station
                                                // already in the path, and the whole candidate is
                                                // dropped.
                                                if (setPublicPathInfoStandard(newPath, leg, legTransferTime) == null) {
                                                    isValid = false
                                                    break
                                                }
                                            }

                                            if (isValid) {
                                                // When the path starts or ends at an
                                                // indirect-transfer station, the station the user
                                                // asked for is kept in indirectDepStation or
                                                // indirectDestStation.
                                                if (depStnId != newPath.stationIdList.first()) {
                                                    newPath.indirectDepStation = depStnId
                                                }
                                                if (destStnId != newPath.stationIdList.last()) {
                                                    newPath.indirectDestStation = destStnId
                                                }
                                                // With walkToDep set, the journey time is the first
                                                // departure minus 5, matching the 5 added to
                                                // indirect stations in round 0.
                                                if (newPath.walkToDep) newPath.time = newPath.depTimeList.first() - 5
                                                newPath.trainModelList.clear()
                                                resultList.add(newPath)

                                                // More than 5000 results end the search at once,
                                                // returning what has been built so far.
                                                if (resultList.size > 5000) {
                                                    TimeLogger.clearAllRecords()
                                                    println("resultSize : ${resultList.size}")
                                                    return resultList
                                                }
                                            }
                                        } else {

                                            // A path not yet at the destination moves to the next
                                            // round's node. That node's earliest arrival and its
                                            // train become the boarding limit and transfer
                                            // reference when its round is processed, and
                                            // maxArrivalTime keeps the latest arrival.
                                            nextNode.pathList.add(extendedPath)

                                            if (nextNode.minArrivalTime > trainModel.destTime) {
                                                nextNode.minArrivalTime = trainModel.destTime
                                                nextNode.minArrivalTrainModel = trainModel
                                            }
                                            if (nextNode.maxArrivalTime < trainModel.destTime) nextNode.maxArrivalTime = trainModel.destTime
                                        }
                                        break
                                    }
                                }
                            }
                        }
                        // The previous leg is cleared only after every extension of this path has
                        // been built from it.
                        if (lastStation != null) lastStation.clear()
                    }
                    TimeLogger.stopRecord(recordKey)
                }

                // A processed node's collections are released; its successors in round i+1 still
                // hold what they need.
                node.nextList.clear()
                node.pathList.clear()
                node.routePairSet.clear()

            }
            resultMap[i].clear()

        }

        println("WOW : 5!")

        TimeLogger.printAllRecords()
        TimeLogger.clearAllRecords()
        resultMap.clear()

        return resultList
    }

    /**
     * Appends one train leg to targetPath. The per-leg lists get one entry each, and each schedule
     * row from startIndex to endIndex adds its station, its distance from the previous row, its
     * fare group and its arrival time. Throws InvalidParameterException for negative or
     * non-increasing indexes. Returns null when a station already in the path reappears, unless
     * that station sits at index 0 or is the last entry, so a transfer station may begin the next
     * leg. Example: with stations [A, B, C], adding C is allowed and adding B returns null.
     */
    private fun setPublicPathInfoStandard(targetPath: PublicPath, trainModel: TrainModel, transferTime: Int): PublicPath? {
        val trainId = trainModel.trainId
        val routeId = trainModel.routeModel.routeId
        val stationIdxArray = MetroDataStorage.metroRouteStation.getStationIdxArray(routeId)
        val distanceArray = MetroDataStorage.metroRouteStation.getDistanceArray(routeId)
        val routeStationGroupIdxArray = MetroDataStorage.metroRouteStation.getRouteStationGroupIdxArray(routeId)
        val scheduleStartIdx = trainModel.startIndex
        val scheduleEndIdx = trainModel.endIndex
        var routeStartIdx = trainModel.parent.startIndex
        val routeEndIdx = trainModel.parent.endIndex
        if (scheduleStartIdx < 0 || scheduleEndIdx < 0 || routeStartIdx < 0 || routeEndIdx < 0)
            throw InvalidParameterException(" 자원 인덱스 중에 0보다 작은 값이 있습니다. ")
        if (routeStartIdx >= routeEndIdx)
            throw InvalidParameterException(" 'route'의 시작 idx 보다 end idx의 값이 크거나 같을 수 없습니다.")
        if (scheduleStartIdx >= scheduleEndIdx)
            throw InvalidParameterException(" 'schedule'의 시작 idx 보다 end idx의 값이 크거나 같을 수 없습니다.")
        val trainDstIdx = MetroDataStorage.metroTrain.getDstStationIdx(trainId)
        targetPath.trainDestinationList.add(trainDstIdx)
        val trainDirection = MetroDataStorage.metroRoute.getDirectionType(routeId)
        targetPath.trainDirectionList.add(trainDirection)
        val lineId = MetroDataStorage.metroRoute.getLineIdx(routeId)
        targetPath.lineIdList.add(lineId)
        targetPath.routeIdList.add(routeId)
        targetPath.routeSeqStart.add(routeStartIdx)
        targetPath.routeSeqEnd.add(routeEndIdx)
        targetPath.depTimeList.add(trainModel.depTime)
        targetPath.destTimeList.add(trainModel.destTime)
        targetPath.trainTypeList.add(trainModel.trainType)
        // Only legs after the first carry a transfer time. transferList records the index in
        // stationIdList where this leg's stations begin.
        if (transferTime > -1) {
            targetPath.transferTimeList.add(transferTime)
            targetPath.transferList.add(targetPath.stationIdList.size)
        }
        if (scheduleStartIdx > scheduleEndIdx)
            return targetPath
        for (scheduleIdx in scheduleStartIdx..scheduleEndIdx) {
            val stationIdx = MetroDataStorage.metroSchedule.getStationIdx(scheduleIdx)
            // The route position is walked forward from the previous matched stop to this row's
            // station, adding hops of route stations the train passes without stopping. Example:
            // with route distances [0, 3, 4, 5], a previous stop at position 0 and this stop at
            // position 2, position 0 is skipped, 3 is added at position 1 and 4 at position 2,
            // giving 7.
            if (scheduleIdx > scheduleStartIdx) {
                var distance = 0
                // The distance of the first route station passed is not counted.
                var addLater = true
                try {
                    while (stationIdxArray[routeStartIdx].toInt() != stationIdx) {
                        if (addLater) {
                            addLater = false
                        }
                        else {
                            distance += distanceArray[routeStartIdx].toInt()
                        }
                        routeStartIdx++
                    }
                } catch (e: Exception) {
                    throw e
                }
                distance = distance + distanceArray[routeStartIdx].toInt()
                targetPath.distanceList.add(distance)
            } else {
                targetPath.distanceList.add(0)
            }
            val stationIdxOld = targetPath.stationIdList.indexOf(stationIdx)
            if (stationIdxOld > 0 && targetPath.stationIdList.size - 1 > stationIdxOld)
                return null
            targetPath.stationIdList.add(stationIdx)
            // The fare group comes from the route position reached, so it must be read after the
            // walk above.
            targetPath.fareIdList.add(routeStationGroupIdxArray[routeStartIdx].toInt())
            targetPath.stationTimeList.add(MetroDataStorage.metroSchedule.getArrTime(scheduleIdx))
        }
        return targetPath
    }

    /**
     * Appends count copies. A count of zero or less adds nothing, since the range is then empty.
     */
    private fun <T> fill(list: ArrayList<T>, element: T, count: Int) {
        (0 until count).forEach { list.add(element) }
    }

    private fun <T> addFirst(list: ArrayList<T>, element: T){
        list.add(0, element)
    }

    private fun <T> addAllFirst(list: ArrayList<T>, other: ArrayList<T>){
        list.addAll(0, other)
    }

    // Skips consecutive duplicates and compares only the first values.
    private fun <A, B, C> compareFirst(list: ArrayList<Triple<A, B, C>>, other: ArrayList<Triple<A, B, C>>): Boolean {
        var a = 0
        var b = 0
        while (a < list.size && b < other.size) {
            var skipA = false
            var skipB = false

            if (a + 1 < list.size && list[a] == list[a+1]) {
                a++
                skipA = true
            }

            if (b + 1 < other.size && other[b] == other[b+1]) {
                b++
                skipB = true
            }

            if (!skipA && !skipB) {
                if (list[a].first != other[b].first) {
                    return false
                }
                a++
                b++
            }
        }
        return a == list.size && b == other.size
    }

    private fun contains(set: HashSet<Int>, array: ShortArray): Boolean {
        array.forEach { if (set.contains(it.toInt())) return true }
        return false
    }

    /**
     * Prices every path in pathList from one shared base fare, computed from the first path's end
     * points. The path with the shortest in-leg distance decides how that base is built, by how it
     * uses line id 10 at set2 stations. Each path then gets its own surcharges and a fareList laid
     * out around any line id 23 leg.
     */
    fun setSeoulFare(pathList: ArrayList<PublicPath>) {
        // Measured once, from the first path's first station to its last, with no transfer allowed
        // at station 294 on line id 13.
        val minDistance =  getMinDistance(
            pathList.first().stationIdList.first(),
            pathList.first().stationIdList.last(),
            294 to 13
        )

        val set1 = hashSetOf(573, 315, 538, 170, 543, 239, 386, 387, 223, 441, 377, 12, 83, 226, 24, 97, 108, 558)
        val set2 = hashSetOf(488, 487, 56, 455, 428, 550)
        val set3 = hashSetOf(487, 605, 606, 607, 608, 609)

        // Sum of the first path's hops whose two stations are both in set3. Example: stations 605,
        // 606, 607 with hops of 10 and 12 give 22.
        val specialDistance1 = run {
            var distance = 0
            val path = pathList[0]
            (1 until path.stationIdList.size).forEach {
                if (set3.contains(path.stationIdList[it]) && set3.contains(path.stationIdList[it - 1])) {
                    distance += path.distanceList[it]
                }
            }
            distance
        }

        var specialDistance2 = 0

        var tempDistance = 9999
        var tempRoute = PublicPath()

        // For each path, distance sums the hops that do not start a leg, pathSpecialDistance sums
        // those with both ends in set1, and inOtherMetro notes whether the path moved between set1
        // stations and others. The shortest path wins, ties keep the earlier path, and only a
        // winner that crossed that boundary sets specialDistance2.
        pathList.forEach {
            var inMetro = set1.contains(it.stationIdList[0])
            var inOtherMetro = false
            var distance = 0
            var pathSpecialDistance = 0

            (1 until it.stationIdList.size).forEach {idx ->
                if (it.getTransferIdx(idx - 1) == 23)
                    return@forEach

                var inSet = false
                if (it.transferList.contains(idx)) {
                    inSet = set1.contains(it.stationIdList[idx])
                } else {
                    inSet = set1.contains(it.stationIdList[idx]) && set1.contains(it.stationIdList[idx - 1])
                    if (inSet)
                        pathSpecialDistance += it.distanceList[idx]
                    if (inMetro != inSet)
                        inOtherMetro = true
                    else
                        inMetro = inSet
                    distance += it.distanceList[idx]
                }
                inMetro = inSet
            }
            if (distance < tempDistance) {
                if (inOtherMetro) {
                    tempDistance = distance
                    tempRoute = it
                    specialDistance2 = pathSpecialDistance
                } else {
                    tempDistance = distance
                    tempRoute = it
                }
            }
        }

        // type = 1: only lines 10 and 23, type = 2: line 10 both inside and outside set2, type = 3: else
        var type = 0
        if (tempRoute.lineIdList.all {it == 10 || it == 23}) {
            type = 1
        } else {
            var line10Outside = false
            var line10Inside = false
            (0 until tempRoute.stationIdList.size).forEach {idx ->
                val transferIdx = tempRoute.getTransferIdx(idx)
                if (tempRoute.lineIdList[transferIdx] == 10) {
                    if (set2.contains(tempRoute.stationIdList[idx]))
                        line10Inside = true
                    else
                        line10Outside = true
                }
                // return@forEach ends only this iteration. Once both flags are set, type stays 2
                // whatever follows.
                if (line10Outside && line10Inside) {
                    type = 2
                    return@forEach
                }
            }
        }

        if (type == 0)
            type = 3

        val firstStationFare: Int
        // Type 1 uses the fixed line id 10 fare from the first to the last station ridden on line
        // id 10.
        if (type == 1) {
            var firstStation = -1
            var endStation = -1
            (0 until tempRoute.stationIdList.size).forEach {idx ->
                val transferIdx = tempRoute.getTransferIdx(idx)
                if (tempRoute.lineIdList[transferIdx] == 10) {
                    if (firstStation == -1) {
                        firstStation = tempRoute.stationIdList[idx]
                    }
                    endStation = tempRoute.stationIdList[idx]
                }
            }
            firstStationFare = MetroDataStorage.metroFareFixed.searchFare(10, firstStation, 10, endStation)
        } else if (type == 2) {
            val firstStationIdx = tempRoute.lineIdList.indexOf(10)
            val trainType = tempRoute.trainTypeList[firstStationIdx]
            val fromTo: Pair<Int, Int>
            var extraFare = 0
            val fareType: Int = 10
            val excludedDistance: Int

            // Type 2 with a trainType other than 1 uses a fixed span ending at station 550. The
            // span starts at 488, with 200 extra, when the path visits 488, otherwise at 487, and
            // 267 of distance is left out. With trainType 1, the span runs from the first to the
            // last set2 station ridden on line id 10, each visit to 488 adds 200, and the hops
            // after the span's first stop are left out.
            if (trainType != 1) {
                val s: Int
                if (tempRoute.stationIdList.contains(488)) {
                    s = 488
                    extraFare = 200
                }
                else {
                    s = 487
                }
                fromTo = s to 550
                excludedDistance = 267
            } else {
                var isFirstSpanStop = true
                var spanStart = -1
                var spanEnd = -1
                var distance = 0
                (0 until tempRoute.stationIdList.size).forEach {idx ->
                    val transferIdx = tempRoute.getTransferIdx(idx)
                    if (tempRoute.lineIdList[transferIdx] != 23) {
                        val s = tempRoute.stationIdList[idx]
                        if (tempRoute.lineIdList[transferIdx] == 10 && set2.contains(s)) {
                            if (s == 488)
                                extraFare += 200
                            if (spanStart == -1)
                                spanStart = tempRoute.stationIdList[idx]
                            spanEnd = tempRoute.stationIdList[idx]
                            if (isFirstSpanStop)
                                isFirstSpanStop = false
                            else
                                distance += tempRoute.distanceList[idx]
                        }
                    }
                }
                fromTo = spanStart to spanEnd
                excludedDistance = distance
            }

            val baseFare = MetroDataStorage.metroFareFixed.searchFare(fareType, fromTo.first, fareType, fromTo.second)
            // A missing fixed fare is reported as negative and counts as 0.
            val fare = (if (baseFare >= 0) baseFare else 0) + extraFare

            // The leftover distance is charged on a stepped scale. Up to 100 adds 1250; up to 500
            // adds 1250 plus 100 per started 50 beyond 100; beyond 500 adds 2050 plus 100 per
            // started 80 beyond 500. Example: 230 gives 1250 + 200 + 100 = 1550, and 620 gives
            // 2050 + 100 + 100 = 2250.
            val additionalDistance = minDistance - specialDistance2 - excludedDistance - specialDistance1
            firstStationFare = if (additionalDistance <= 0) {
                fare
            } else if (additionalDistance > 500) {
                fare + 2050 + (((additionalDistance - 500) / 80) * 100) + (if ((additionalDistance - 500) % 80 > 0) 100 else 0)
            } else if (additionalDistance <= 100) {
                fare + 1250
            } else {
                fare + 1250 + (((additionalDistance - 100) / 50) * 100) + (if ((additionalDistance - 100) % 50 > 0) 100 else 0)
            }
        } else {
            // Type 3 uses the same scale on its own and charges nothing when no distance is left.
            firstStationFare = if (minDistance - specialDistance2 - specialDistance1 <= 0) {
                0
            } else if (minDistance - specialDistance2 - specialDistance1 > 500) {
                2050 + (((minDistance - specialDistance2 - specialDistance1 - 500) / 80) * 100) + (if ((minDistance - specialDistance2 - specialDistance1 - 500) % 80 > 0) 100 else 0)
            } else if (minDistance - specialDistance2 - specialDistance1 > 100) {
                1250 + (((minDistance - specialDistance2 - specialDistance1 - 100) / 50) * 100) + (if ((minDistance - specialDistance2 - specialDistance1 - 100) % 50 > 0) 100 else 0)
            } else {
                1250
            }
        }

        pathList.forEach {
            // Per-path surcharges: line id 17 adds 1000, line id 20 adds 300 and line id 21 adds
            // 200.
            val pathBaseFare = if (it.lineIdList.contains(17)) {
                firstStationFare + 1000
            } else {
                firstStationFare
            }

            val lineSurcharge = (if (it.lineIdList.contains(20)) 300 else 0) +
                    (if (it.lineIdList.contains(21)) 200 else 0)

            // A further 200 when stations 211 and 569 both lie in legs on line id 17 and station
            // 512 is also visited.
            val doubleMuodang = (it.lineIdList[it.getTransferIdx(it.stationIdList.indexOf(211))] == 17) &&
                    (it.lineIdList[it.getTransferIdx(it.stationIdList.indexOf(569))] == 17) &&
                    (it.stationIdList.contains(211) && it.stationIdList.contains(512) &&
                            it.stationIdList.contains(569))

            var totalFare = pathBaseFare + lineSurcharge + (if (doubleMuodang) 200 else 0)

            // When station 573 or 12 lies strictly inside the path, 100 is added per 40 of hops on
            // line ids 1 or 14 with both ends in set1, plus one more step. For example, 85 gives
            // (2 + 1) * 100 = 300, and exactly 80 also gives 300.
            if ((it.stationIdList.indexOf(573) > 0 &&
                            it.stationIdList.indexOf(573) < it.stationIdList.size - 1) ||
                    (it.stationIdList.indexOf(12) > 0 &&
                            it.stationIdList.indexOf(12) < it.stationIdList.size - 1)) {

                var distance = 0
                (1 until it.stationIdList.size).forEach {idx ->
                    val transferIdx = it.getTransferIdx(idx)
                    val line = it.lineIdList[transferIdx]
                    if ((line == 1 || line == 14) &&
                            set1.contains(it.stationIdList[idx]) && set1.contains(it.stationIdList[idx - 1])) {
                        distance += it.distanceList[idx]
                    }
                }

                if (distance > 0) {
                    totalFare += ((distance / 40) + 1) * 100
                }
            }

            // Any positive total gets 100 more.
            if (totalFare > 0)
                totalFare += 100

            // fareList layout: a path only on line id 23 gets [0]; with line id 23 first, [0,
            // total, -1...]; with it last, [total, -1..., 0]; otherwise total comes first,
            // followed by -1 for every other line. Example: three lines with line id 23 last give
            // [total, -1, 0].
            if (it.lineIdList.size == 1 && it.lineIdList.contains(23)) {
                it.fareList.add(0)
            } else {
                when (it.lineIdList.indexOf(23)) {
                    0 -> {
                        it.fareList.add(0)
                        it.fareList.add(totalFare)
                        fill(it.fareList, -1, it.lineIdList.size - 2)
                    }
                    it.lineIdList.size - 1 -> {
                        it.fareList.add(totalFare)
                        fill(it.fareList, -1, it.lineIdList.size - 2)
                        it.fareList.add(0)
                    }
                    else -> {
                        it.fareList.add(totalFare)
                        fill(it.fareList, -1, it.lineIdList.size - 1)
                    }
                }
            }
        }
    }

    /**
     * Splits the path into fare sections. Each leg on line id 6 or 7 is a section of its own, and
     * consecutive other legs form one section up to the next 6 or 7 leg or the end. A section is
     * priced from metroFareStation with the fare group of its boarding station; the price fills
     * the current slot and a new 0 slot is opened. Example: legs [2, 6] give [fare of the first
     * leg, fare of the line id 6 leg, 0].
     */
    fun setTaiwanFare(path: PublicPath) {
        // TODO: TAiwan metro only. Need modified for other city.

        var boardFrom = -1
        var sectionFareIdx = -1
        var fareListId = 0
        for (i in 0 until path.lineIdList.size) {
            if (path.fareList.size < i + 1) {
                path.fareList.add(-1)
            }
            if (boardFrom == -1) {
                if (i == 0) {
                    boardFrom = path.stationIdList[0]
                    sectionFareIdx = path.fareIdList[0]
                } else {
                    boardFrom = path.stationIdList[path.transferList[i - 1]]
                    sectionFareIdx = path.fareIdList[path.transferList[i - 1]]
                }

            }
            // A section ends on the station before the next transfer index, or on the last station
            // for the final leg.
            val sectionEnd: Int = if (path.transferList.size <= i) {
                path.stationIdList[path.stationIdList.size - 1]
            } else {
                path.stationIdList[path.transferList[i] - 1]
            }
            // The fare is settled at the end of a line 6 or 7 segment, before boarding
            // such a segment, and at the last segment of the path.
            when (path.lineIdList[i]) {
                6, 7 -> {
                    path.fareList[fareListId] =
                        MetroDataStorage.metroFareStation.searchFare(sectionFareIdx, boardFrom, sectionEnd)
                    if (i < path.lineIdList.size) {
                        path.fareList.add(0)
                        fareListId = path.fareList.lastIndex
                    }
                    boardFrom = -1
                    continue
                }

            }
            if (i + 1 >= path.lineIdList.size || path.lineIdList[i + 1] == 6 || path.lineIdList[i + 1] == 7) {
                path.fareList[fareListId] =
                    MetroDataStorage.metroFareStation.searchFare(sectionFareIdx, boardFrom, sectionEnd)
                if (i < path.lineIdList.size) {
                    path.fareList.add(0)
                    fareListId = path.fareList.lastIndex
                }
                boardFrom = -1
                continue
            }
        }

    }

    // 大阪エリアの運賃を経路に設定する(失敗時はfareListを空にする)
    fun setOsakaFare(publicPath: PublicPath) {
        // Replaces fareIdList with one fare type per leg (tmpTrainType), then prices the path. A
        // single leg uses the station table for types of 100 or more, else a fixed fare, else a
        // distance fare plus the Osaka and Nanba extras. Several legs are priced section by
        // section, merging runs of local trains of one company. Afterwards the Osaka extra, the
        // Nanba extra and the 20 reduction for short legs before certain transfers are added to
        // their slots.
        try{

            // 区間ごとの運賃種別
            var tmpTrainType = ArrayList<Int>()

            // The start type is read at the leg's second station, or at the first when the path
            // has only two stations, using the train type for the first leg and 1 for the others.
            // The end type is read at the leg's last station.
            for (i in 0..publicPath.transferList.size) {
                val startFareType =  if(i == 0){
                    if(publicPath.fareIdList.size == 2){
                        MetroDataStorage.metroGroupTrainType.searchFareIdx(publicPath.fareIdList[0], publicPath.trainTypeList[i])
                    } else {
                        MetroDataStorage.metroGroupTrainType.searchFareIdx(publicPath.fareIdList[1], publicPath.trainTypeList[i])
                    }
                } else {
                    MetroDataStorage.metroGroupTrainType.searchFareIdx(publicPath.fareIdList[publicPath.transferList[i - 1] + 1], 1)
                }
                val endFareType =  if(i == publicPath.transferList.size){
                    MetroDataStorage.metroGroupTrainType.searchFareIdx(publicPath.fareIdList.last(), 1)
                } else {
                    MetroDataStorage.metroGroupTrainType.searchFareIdx(publicPath.fareIdList[publicPath.transferList[i] - 1], 1)
                }
                // Per-line overrides: line ids 38 and 36 use type 13, line id 1 type 1 and line id
                // 51 type 5. Line ids 11, 2 and 8 use type 3 only when both ends are type 3, else
                // type 1. Other lines keep the start type.
                if(publicPath.lineIdList[i] == 38){
                    tmpTrainType.add(13)
                }
                else if(publicPath.lineIdList[i] == 36){
                    tmpTrainType.add(13)
                }
                else if(publicPath.lineIdList[i] == 1){
                    tmpTrainType.add(1)
                }
                else if(publicPath.lineIdList[i] == 11 || publicPath.lineIdList[i] == 2 || publicPath.lineIdList[i] == 8){
                    if(startFareType == 3 && endFareType == 3){
                        tmpTrainType.add(3)
                    } else {
                        tmpTrainType.add(1)
                    }
                }
                else if(publicPath.lineIdList[i] == 51){
                    tmpTrainType.add(5)
                }
                else {
                    tmpTrainType.add(startFareType)
                }
            }

            // From here on, fareIdList holds one entry per leg instead of one per station.
            publicPath.fareIdList = tmpTrainType

            // 乗り換えなし
            if(publicPath.transferList.size == 0){
                // 駅間運賃表
                if(tmpTrainType[0] >= 100){
                    publicPath.fareList.add(MetroDataStorage.metroFareStation.searchFare(tmpTrainType[0],
                        publicPath.stationIdList.first(), publicPath.stationIdList.last()))
                    return
                }
                // 定額運賃
                val fixedFare = MetroDataStorage.metroFareFixed.searchFare(publicPath.lineIdList[0],
                    publicPath.stationIdList.first(), publicPath.lineIdList[0], publicPath.stationIdList.last())
                // A negative fixed fare means none is defined, so the distance fare follows.
                if(fixedFare >= 0){
                    publicPath.fareList.add(fixedFare)
                    return
                }
                // 距離運賃
                var totalDistance = 0
                for(dist in publicPath.distanceList){
                    totalDistance += dist
                }
                val compIdx = MetroDataStorage.metroLine.getCompIdx(publicPath.lineIdList.first())
                val additionalFare = addFareForOsaka(publicPath.stationIdList).first + addNanbaLineAdditionalFare(publicPath).first
                // For companies 1 and 7, the shortest same-company route is priced too. When its
                // fare type matches the leg's, the cheaper of that fare and the ridden-distance
                // fare is taken; otherwise the ridden distance decides.
                val distanceFare = if(compIdx == 1 || compIdx == 7){
                    val minDistance = getMinDistance(publicPath.stationIdList[0],
                        publicPath.stationIdList[publicPath.stationIdList.size - 1], intArrayOf(compIdx))
                    if(minDistance.second != tmpTrainType.first()){
                        MetroDataStorage.metroFareDistance.searchFare(tmpTrainType.first(), totalDistance)
                    } else {
                        min(MetroDataStorage.metroFareDistance.searchFare(minDistance.second, minDistance.first),
                            MetroDataStorage.metroFareDistance.searchFare(tmpTrainType.first(), totalDistance))
                    }
                } else {
                    MetroDataStorage.metroFareDistance.searchFare(tmpTrainType.first(), totalDistance)
                }
                publicPath.fareList.add(additionalFare + distanceFare)
                return
            }

            // 乗り換えあり: 区間ごとに運賃を計算
            publicPath.fareList.add(0)
            // Loop state: isSkip marks a leg already priced with the previous one, and fareListIdx
            // is the slot receiving fares. distanceSum and currentFareId hold the distance and
            // fare type of the current merged run, isThrough says whether the run continues into
            // the next leg, and startStationId/startLineId record where the run began.
            var isSkip = false
            var fareListIdx = 0
            var distanceSum = 0
            var currentFareId = 0
            var isThrough = false
            var startStationId = 0
            var startLineId = 0
            for(i in 0..publicPath.transferList.size){
                // fareList keeps at least one slot per leg, and extra slots start at -1.
                if(publicPath.fareList.size < i + 1){
                    publicPath.fareList.add(-1)
                }
                // 前の区間と合わせて計算済み
                if(isSkip){
                    isSkip = false
                    continue
                }
                // A leg spans stationIdList[firstIdx..lastIdx], because each transferList entry is
                // the index of a leg's first station. Example: transferList [4, 9] with 12
                // stations gives legs 0..3, 4..8 and 9..11.
                val firstIdx = if(i == 0) 0 else publicPath.transferList[i - 1]
                val lastIdx = (if(i == publicPath.transferList.size) publicPath.stationIdList.size else publicPath.transferList[i]) - 1
                for(j in firstIdx + 1..lastIdx){
                    distanceSum += publicPath.distanceList[j]
                }
                // Last station index of the following leg, or -1 for the final leg; for the
                // example above this is 8, 11 and -1.
                val nextLastIdx = if(i + 1 > publicPath.transferList.size){
                    -1
                } else {
                    (if(i + 1 == publicPath.transferList.size) publicPath.stationIdList.size else publicPath.transferList[i + 1]) - 1
                }

                val nextFareListIdx: Int
                if(tmpTrainType[i] < 100){
                    var fixedFare = 0
                    // A fare covering this leg and the next is tried only outside a merged run. A
                    // next leg must exist on the same company but a different line, and neither
                    // boundary of this leg may be a direct through-train link.
                    if(!isThrough
                        && (i == publicPath.transferList.size
                                || MetroDataStorage.metroLine.getCompIdx(publicPath.lineIdList[i]) == MetroDataStorage.metroLine.getCompIdx(publicPath.lineIdList[i + 1]))
                        && (i == 0 || !publicPath.directList.contains(publicPath.transferList[i - 1]))
                        && (i == publicPath.transferList.size || !publicPath.directList.contains(publicPath.transferList[i]))
                        && (i == publicPath.transferList.size || publicPath.lineIdList[i] != publicPath.lineIdList[i + 1])
                        && nextLastIdx >= 0){
                        // The fixed fare looked up covers this leg alone, from firstIdx to
                        // lastIdx. When it is positive and this is not a line id 8 leg followed by
                        // company 1, it fills the current slot and the next leg is skipped.
                        fixedFare = MetroDataStorage.metroFareFixed.searchFare(publicPath.lineIdList[i],
                            publicPath.stationIdList[firstIdx], publicPath.lineIdList[i], publicPath.stationIdList[lastIdx])
                        // 路線8から会社1の路線へ乗り継ぐ場合は対象外
                        val isExcluded = publicPath.lineIdList[i] == 8 && i + 1 < publicPath.lineIdList.size
                                && MetroDataStorage.metroLine.getCompIdx(publicPath.lineIdList[i + 1]) == 1
                        if(!isExcluded){
                            if(fixedFare > 0){
                                publicPath.fareList[fareListIdx] = fixedFare
                                if(i < publicPath.transferList.size && !publicPath.directList.contains(publicPath.transferList[i])){
                                    publicPath.fareList.add(0)
                                    fareListIdx = publicPath.fareList.lastIndex
                                }
                                isSkip = true
                                currentFareId = 0
                                isThrough = false
                                distanceSum = 0
                                continue
                            }
                            // 乗り継ぎ割引
                            val compIdx = MetroDataStorage.metroLine.getCompIdx(publicPath.lineIdList[i])
                            val nextCompIdx = MetroDataStorage.metroLine.getCompIdx(publicPath.lineIdList[i + 1])
                            val discount = if(nextLastIdx >= 0){
                                MetroDataStorage.metroFareFixedDiscount.searchFare(compIdx, nextCompIdx,
                                    publicPath.stationIdList[firstIdx], publicPath.stationIdList[nextLastIdx])
                            } else {
                                -1
                            }
                            if(discount >= 0){
                                publicPath.fareList[fareListIdx] = publicPath.fareList[fareListIdx] - discount
                                if(i < publicPath.transferList.size && !publicPath.directList.contains(publicPath.transferList[i])){
                                    publicPath.fareList.add(0)
                                    fareListIdx = publicPath.fareList.lastIndex
                                }
                            }
                        }
                    }

                    // 適用する運賃種別
                    if(currentFareId == 4 && tmpTrainType[i] == 3){
                        currentFareId = 3
                    }
                    // Fare type of a merged run: the first type sets it, since 0 and 23 give way;
                    // type 1 overrides 1, 3 and 4; and 4 followed by 3 becomes 3. Example: a run
                    // of types 3 then 1 is charged as type 1.
                    if(currentFareId == 0 || currentFareId == 23){
                        currentFareId = tmpTrainType[i]
                    } else if((currentFareId == 1 || currentFareId == 3 || currentFareId == 4) && tmpTrainType[i] == 1){
                        currentFareId = tmpTrainType[i]
                    }
                    // Only the first leg of a run sets its starting station and line.
                    if(startStationId == 0){
                        startStationId = publicPath.stationIdList[firstIdx]
                        startLineId = publicPath.lineIdList[publicPath.getTransferIdx(firstIdx)]
                    }
                    val endStationId = publicPath.stationIdList[lastIdx]
                    val isNextLine121 = i + 1 < publicPath.lineIdList.size
                            && MetroDataStorage.metroLine.getLineId(publicPath.lineIdList[i + 1]) == 121
                    val lineId = MetroDataStorage.metroLine.getLineId(publicPath.lineIdList[i])
                    val compIdx = MetroDataStorage.metroLine.getCompIdx(publicPath.lineIdList[i])

                    // 同じ会社の普通列車同士なら次の区間と通しで計算
                    if(lineId != 121 && !isNextLine121 && i < publicPath.transferList.size){
                        val currentLine = publicPath.lineIdList[i]
                        val nextLine = publicPath.lineIdList[i + 1]
                        // A leg's company for merging: line id 178 counts as company 1, other
                        // local trains keep their company, and anything else is -1 and never
                        // merges. Line id 61 as the current line disables both sides.
                        val currentComp = if(MetroDataStorage.metroLine.getLineId(currentLine) != 61){
                            if(MetroDataStorage.metroLine.getLineId(currentLine) == 178){
                                1
                            } else if(MetroDataStorage.metroLine.isLocalTrain(currentLine)){
                                MetroDataStorage.metroLine.getCompIdx(publicPath.lineIdList[i])
                            } else {
                                -1
                            }
                        } else {
                            -1
                        }
                        val nextComp = if(MetroDataStorage.metroLine.getLineId(currentLine) != 61){
                            if(MetroDataStorage.metroLine.getLineId(nextLine) == 178){
                                1
                            } else if(MetroDataStorage.metroLine.isLocalTrain(nextLine)){
                                MetroDataStorage.metroLine.getCompIdx(publicPath.lineIdList[i + 1])
                            } else {
                                -1
                            }
                        } else {
                            -1
                        }
                        // Two merging legs carry distanceSum, the fare type and the start station
                        // into the next iteration, and nothing is written to fareList until the
                        // run ends. Line id 123 on either side prevents the merge.
                        if(currentComp > 0 && nextComp > 0 && currentComp == nextComp && currentLine != 123 && nextLine != 123){
                            isThrough = true
                            continue
                        }
                    }

                    // A merged run is looked up as one fixed fare from its starting line and
                    // station; otherwise only this leg is looked up.
                    val sectionFixedFare = if(isThrough){
                        MetroDataStorage.metroFareFixed.searchFare(startLineId, startStationId,
                            publicPath.lineIdList[i], publicPath.stationIdList[lastIdx])
                    } else {
                        MetroDataStorage.metroFareFixed.searchFare(publicPath.lineIdList[i], publicPath.stationIdList[firstIdx],
                            publicPath.lineIdList[i], publicPath.stationIdList[lastIdx])
                    }
                    // fixedFare is still 0 unless the earlier combined lookup ran without taking
                    // effect. A positive total fills the slot and resets the run.
                    val totalFixedFare = fixedFare + sectionFixedFare
                    if(totalFixedFare > 0){
                        publicPath.fareList[fareListIdx] = totalFixedFare
                        if(i < publicPath.transferList.size && !publicPath.directList.contains(publicPath.transferList[i])){
                            publicPath.fareList.add(0)
                            fareListIdx = publicPath.fareList.lastIndex
                        }
                        currentFareId = 0
                        isThrough = false
                        distanceSum = 0
                        continue
                    }

                    // 距離運賃
                    val distanceFare = if(compIdx == 1){
                        // For company 1, the shortest company-1 route without indirect transfers
                        // is priced too. If that route's fare type is 23, the run's type is
                        // charged over the shortest distance. A different type falls back to the
                        // ridden distance, and the same type takes the cheaper of the two fares.
                        val minDistance = getMinDistance(startStationId, endStationId, intArrayOf(1), false)
                        if(minDistance.second == 23){
                            MetroDataStorage.metroFareDistance.searchFare(currentFareId, minDistance.first)
                        } else if(minDistance.second != currentFareId){
                            MetroDataStorage.metroFareDistance.searchFare(currentFareId, distanceSum)
                        } else {
                            min(MetroDataStorage.metroFareDistance.searchFare(minDistance.second, minDistance.first),
                                MetroDataStorage.metroFareDistance.searchFare(currentFareId, distanceSum))
                        }
                    } else if(compIdx == 7){
                        val minDistance = getMinDistance(startStationId, endStationId, intArrayOf(7), false)
                        if(minDistance.second != currentFareId){
                            MetroDataStorage.metroFareDistance.searchFare(currentFareId, distanceSum)
                        } else {
                            min(MetroDataStorage.metroFareDistance.searchFare(minDistance.second, minDistance.first),
                                MetroDataStorage.metroFareDistance.searchFare(currentFareId, distanceSum))
                        }
                    } else {
                        MetroDataStorage.metroFareDistance.searchFare(currentFareId, distanceSum)
                    }

                    // 路線53と40の乗り継ぎは前の運賃に合算して100を差し引く
                    val isCombined = fareListIdx > 0
                            && (lineId == 53 && publicPath.lineIdList[fareListIdx - 1] == 40
                            || lineId == 40 && publicPath.lineIdList[fareListIdx - 1] == 53)
                    if(isCombined){
                        val prevFare = publicPath.fareList[fareListIdx - 1]
                        // This leg's slot becomes -1 because its fare is folded into the previous
                        // slot.
                        publicPath.fareList[fareListIdx] = -1
                        publicPath.fareList[fareListIdx - 1] = prevFare + distanceFare - 100
                    } else {
                        val currentFare = publicPath.fareList[fareListIdx]
                        publicPath.fareList[fareListIdx] = (if(currentFare < 0) 0 else currentFare) + distanceFare
                    }
                    // A new slot opens only when the next boundary is not a direct through-train
                    // link. Across such a link, the next leg keeps adding to the same slot.
                    if(i < publicPath.transferList.size && !publicPath.directList.contains(publicPath.transferList[i])){
                        publicPath.fareList.add(0)
                        nextFareListIdx = publicPath.fareList.lastIndex
                    } else {
                        nextFareListIdx = fareListIdx
                    }
                } else {
                    // 駅間運賃表
                    val lineId = MetroDataStorage.metroLine.getLineId(publicPath.lineIdList[i])
                    val stationFare = MetroDataStorage.metroFareStation.searchFare(tmpTrainType[i],
                        publicPath.stationIdList[firstIdx], publicPath.stationIdList[lastIdx])
                    // A missing station fare leaves the whole path without fares.
                    if(stationFare < 0){
                        publicPath.fareList.clear()
                        return
                    }
                    publicPath.fareList[fareListIdx] = stationFare
                    if(i < publicPath.transferList.size){
                        publicPath.fareList.add(0)
                        nextFareListIdx = publicPath.fareList.lastIndex
                    } else {
                        nextFareListIdx = fareListIdx
                    }
                    // 同じ路線が続く場合は前の区間から通しで計算
                    if((lineId == 128 || lineId == 105 || lineId == 123) && i > 0
                        && MetroDataStorage.metroLine.getLineId(publicPath.lineIdList[i - 1]) == lineId){
                        // For line ids 128, 105 and 123 following the same line id, the fare is
                        // recomputed once, from the start of the previous slot's leg to this leg's
                        // end, and stored in the previous slot; this slot becomes -1.
                        val fromStationId = if(fareListIdx == 0){
                            publicPath.stationIdList[0]
                        } else {
                            publicPath.stationIdList[publicPath.getFirstStationIdxFromTransfer(fareListIdx - 1)]
                        }
                        publicPath.fareList[fareListIdx] = -1
                        val prevIdx = if(fareListIdx > 0) fareListIdx - 1 else 0
                        publicPath.fareList[prevIdx] = MetroDataStorage.metroFareStation.searchFare(tmpTrainType[fareListIdx],
                            fromStationId, publicPath.stationIdList[lastIdx])
                    }
                }

                // Every fully priced leg resets the run state.
                fareListIdx = nextFareListIdx
                currentFareId = 0
                isThrough = false
                startStationId = 0
                distanceSum = 0
            }

            // 大阪周辺追加運賃
            val (osakaFare, osakaIdx) = addFareForOsaka(publicPath.stationIdList)
            // The Osaka extra goes to the fare slot of the leg holding the latest of its stations.
            if(osakaFare > 0){
                val idx = publicPath.getFareListIdx(publicPath.getTransferIdx(osakaIdx))
                publicPath.fareList[idx] = publicPath.fareList[idx] + osakaFare
            }
            val (nanbaFare, nanbaIdx) = addNanbaLineAdditionalFare(publicPath)
            if(nanbaFare > 0){
                val idx = publicPath.getFareListIdx(nanbaIdx)
                publicPath.fareList[idx] = publicPath.fareList[idx] + nanbaFare
            }

            // 特定の乗換駅から乗り継ぎ、前の区間の距離が30以下なら次の運賃から20を差し引く
            for((idx, transfer) in publicPath.transferList.withIndex()){
                // transfer - 1 is the last station of the leg before the transfer. The distance
                // loop stops as soon as 30 is passed, and a leg of 30 or less takes 20 off the
                // next slot. Example: hops of 12 and 15 total 27, so 20 is deducted.
                val transferStationId = publicPath.stationIdList[transfer - 1]
                if(publicPath.fareList[idx + 1] >= 0){
                    val compIdx = MetroDataStorage.metroLine.getCompIdx(publicPath.lineIdList[idx + 1])
                    if(compIdx == 9 && (transferStationId == 96 || transferStationId == 468)
                        || compIdx == 11 && (transferStationId == 849 || transferStationId == 487)
                        || compIdx == 3 && (transferStationId == 39 || transferStationId == 218)){
                        val startIdx = if(idx == 0) 0 else publicPath.getTransferIdx(idx - 1)
                        val endIdx = if(idx == publicPath.transferList.lastIndex){
                            publicPath.stationIdList.lastIndex
                        } else {
                            publicPath.getTransferIdx(idx) - 1
                        }
                        var distance = 0
                        for(i in startIdx + 1..endIdx){
                            distance += publicPath.distanceList[i]
                            if(distance > 30){
                                break
                            }
                        }
                        if(distance <= 30){
                            val fareIdx = publicPath.getFareListIdx(idx + 1)
                            publicPath.fareList[fareIdx] = publicPath.fareList[fareIdx] - 20
                        }
                    }
                }
            }

        } catch (e: java.lang.Exception){
            // Any exception, such as an index out of range on a short list, leaves the path with
            // no fares.
            publicPath.fareList.clear()
            e.printStackTrace()
        }
    }

    /**
     * [stationIdList] 乘车沿线站点的id序列，按坐车顺序排列
     *
     * 返回需要额外收取的费用【可能为0】，以及对应哪个index的元素
     *
     * 特殊路线价格定义如下：
     *
     * ：：经过站点为 {552、21、806} 的路线为 230 日元
     *
     * ：：经过站点为 {436、21、806} 的路线为 220 日元
     *
     * ：：经过站点为 {552、21} 的路线为 130 日元
     *
     * ：：经过站点为 {21、806} 的路线为 370 日元
     *
     * ：：经过站点为 {436、21} 的路线为 160 日元
     *
     * 其余的路线无需额外费用，返回 (0, 0)
     */
    fun addFareForOsaka(stationIdList: ArrayList<Int>): Pair<Int, Int> {
        // Only the presence of each station is tested, not its order. The three-station cases are
        // checked first, and the index returned is the latest path position among the matched
        // stations. Example: [552, 30, 21] gives (130, 2).
        val xin = stationIdList.contains(552)
        val nanba = stationIdList.contains(21)
        val tian = stationIdList.contains(806)
        val color = stationIdList.contains(436)
        return if (xin && nanba && tian) Pair(230, maxIndexOf(stationIdList, 552, 21, 806))
        else if (color && nanba && tian) Pair(220, maxIndexOf(stationIdList, 436, 21, 806))
        else if (xin && nanba) Pair(130, maxIndexOf(stationIdList, 552, 21))
        else if (nanba && tian) Pair(370, maxIndexOf(stationIdList, 21, 806))
        else if (color && nanba) Pair(160, maxIndexOf(stationIdList, 436, 21))
        else Pair(0, 0)
    }

    /**
     * [PublicPath] 路过的站点
     *
     * 如果路径在线路 36 的一段中经过至少两个特定站点，就额外加钱，
     * 返回额外费用以及对应线路的index
     *
     * 价目为：
     *
     * ：：两站距离 < 40  +60日元
     *
     * ：：两站距离 >= 40 +90日元
     */
    fun addNanbaLineAdditionalFare(path: PublicPath): Pair<Int, Int> {
        // 判断一下 路径是否经过 难波林恩
        for ((index, lineIdx) in path.lineIdList.withIndex()) {
            // Returns at the first line id 36 leg that holds two or more of the listed stations.
            // Those stations are compared with metroStation.getStationId of each path entry, while
            // the distance below uses the path entries themselves.
            if (MetroDataStorage.metroLine.getLineId(lineIdx) == 36) {
                // 确定 难波林恩 在这一条 路线中的开始和终结的站点的位置
                val firstOfNanba = if (index == 0) 0 else path.transferList[index - 1]
                val endOfNanba =
                    if (index == path.lineIdList.lastIndex) path.stationIdList.lastIndex else path.transferList[index] - 1

                // 统计这一段中特定站点 (727, 83, 24, 506, 286) 的数量
                var nanbaLineCount = 0
                for (i in firstOfNanba..endOfNanba) {
                    val station = MetroDataStorage.metroStation.getStationId(path.stationIdList[i]).toInt()
                    if (station == 727 || station == 83 || station == 24 || station == 506 || station == 286) {
                        nanbaLineCount += 1
                    }
                    if (nanbaLineCount >= 2) {
                        break
                    }
                }
                if (nanbaLineCount >= 2) {
                    // 按这一段首尾站点之间的距离决定费用
                    val howFarFromNanba = getMinDistance(path.stationIdList[firstOfNanba], path.stationIdList[endOfNanba])
                    val baseFare = 60
                    val longDistanceExtra = 30
                    return Pair(if (howFarFromNanba < 40) baseFare else baseFare + longDistanceExtra, index)
                }
            }
        }
        return Pair(0, 0)
    }

    fun setTokyoFare(publicPath: PublicPath) {
        // Derives one fare group per leg into fareIdList. A single-leg path is then priced
        // directly; otherwise the legs are walked, merging sections of related companies and
        // writing station, fixed, through and distance fares into fareList slots.
        // Station-combination extras, transfer extras and getKeioAdditionalFare follow, and two
        // reductions for certain line pairs run last. Any exception empties fareList.
        try {
            // Fare id for every section between transfers
            val fareID = arrayListOf<Int>()
            // before is the fare group of the leg's second station, or the first when the path has
            // two stations; after is that of its last station. Both go through searchFareIdx with
            // 1.
            for (transBetweenCnt in 0..publicPath.transferList.size) {
                val before =
                    MetroDataStorage.metroGroupTrainType.searchFareIdx(
                        (if (transBetweenCnt == 0) (if (publicPath.fareIdList.size == 2) publicPath.fareIdList[0] else publicPath.fareIdList[1]) else publicPath.fareIdList[publicPath.transferList[transBetweenCnt - 1] + 1]),
                        1
                    )
                val after =
                    MetroDataStorage.metroGroupTrainType.searchFareIdx(
                        (if (transBetweenCnt == publicPath.transferList.size) publicPath.fareIdList.last() else publicPath.fareIdList[publicPath.transferList[transBetweenCnt] - 1]),
                        1
                    )
                // Line ids set the group directly. For example, line id 87 gets 28 when either end
                // is group 28 and 29 otherwise; company 12 lines other than 142 get 8, and company
                // 10 lines get 33.
                when (publicPath.lineIdList[transBetweenCnt]) {
                    88, 94, 99, 106 -> if (before == 32 || after == 32) fareID.add(32) else fareID.add(
                        28
                    )
                    87, 91 -> if (before == 28 || after == 28) fareID.add(28) else fareID.add(29)
                    86, 90, 100, 101, 102, 103, 104, 107, 108 -> fareID.add(28)
                    95 -> fareID.add(29)
                    92, 96, 98, 105 -> fareID.add(32)
                    82 -> fareID.add(47)
                    3 -> fareID.add(7)
                    else -> {
                        when {
                            publicPath.lineIdList[transBetweenCnt] != 142 && MetroDataStorage.metroLine.getCompIdx(publicPath.lineIdList[transBetweenCnt]) == 12 -> fareID.add(
                                8
                            )
                            MetroDataStorage.metroLine.getCompIdx(publicPath.lineIdList[transBetweenCnt]) == 10 -> fareID.add(
                                33
                            )
                            publicPath.fareIdList.contains(99) -> fareID.add(46)
                            publicPath.lineIdList[transBetweenCnt] == 109 -> fareID.add(48)
                            (before == 29) || (after == 29) -> {
                                if (before != after) {
                                    if (before == 29) fareID.add(after) else fareID.add(before)
                                }
                                fareID.add(before)
                            }
                            (before == 28) || (after == 28) -> {
                                if (before != after) {
                                    if (before == 28) fareID.add(after) else fareID.add(before)
                                } else {
                                    fareID.add(before)
                                }
                            }
                            else -> fareID.add(before)
                        }
                    }
                }
            }
            // From here on, fareIdList holds the entries of fareID.
            publicPath.fareIdList = fareID
            val transferStationList = arrayListOf<Int>()
            // Single leg: transferStationList packs (line, station) for each station with
            // groupIntPair, matching the packed ids tested in getAdditionalFareWithStations.
            // Groups of 100 or more use the station table; otherwise a defined fixed fare wins
            // before any distance fare.
            if (publicPath.transferList.size == 0) {
                for (station in publicPath.stationIdList) {
                    transferStationList.add(groupIntPair(publicPath.lineIdList.first(), station))
                }
                if (fareID[0] >= 100) {
                    publicPath.fareList.add(
                        MetroDataStorage.metroFareStation.searchFare(
                            fareID[0],
                            publicPath.stationIdList.first(),
                            publicPath.stationIdList.last()
                        )
                    )
                    return
                } else {
                    val fixPrice = MetroDataStorage.metroFareFixed.searchFare(
                        publicPath.lineIdList.first(),
                        publicPath.stationIdList.first(),
                        publicPath.lineIdList.first(),
                        publicPath.stationIdList.last()
                    )
                    if (fixPrice >= 0) {
                        publicPath.fareList.add(fixPrice)
                        return
                    }
                }
                var distSum = 0
                for (dist in publicPath.distanceList) {
                    distSum += dist
                }
                val compId =
                    MetroDataStorage.metroLine.getCompIdx(publicPath.lineIdList.first())
                // Distance fare by case: line ids 94, 104 and 95 also consider the shortest route
                // over companies 1 and 2; a trip between stations 1199 and 1128 uses group 28;
                // companies other than 10 and 12 use the ridden distance; companies 10 and 12 use
                // their own shortest distance without indirect transfers.
                var price = if ((publicPath.lineIdList[0] == 94) || (publicPath.lineIdList[0] == 104) || (publicPath.lineIdList[0] == 95)) {
                    val minDistTuple = getMinDistance(
                        publicPath.stationIdList.first(),
                        publicPath.stationIdList.last(),
                        intArrayOf(1, 2)
                    )
                    // Group 29 is charged over the shortest distance. Any other group takes the
                    // cheaper of the shortest route's fare and the ridden-distance fare.
                    if (fareID.first() != 29) min(
                        MetroDataStorage.metroFareDistance.searchFare(
                            minDistTuple.second,
                            minDistTuple.first
                        ),
                        MetroDataStorage.metroFareDistance.searchFare(
                            fareID.first(),
                            distSum
                        )
                    ) else MetroDataStorage.metroFareDistance.searchFare(
                        fareID.first(),
                        minDistTuple.first
                    )
                } else if ((publicPath.stationIdList.first() == 1199 && publicPath.stationIdList.last() == 1128) ||
                    (publicPath.stationIdList.first() == 1128 && publicPath.stationIdList.last() == 1199)
                ) {
                    MetroDataStorage.metroFareDistance.searchFare(
                        28, distSum
                    )
                } else if (compId != 10 && compId != 12) {
                    MetroDataStorage.metroFareDistance.searchFare(
                        fareID.first(),
                        distSum
                    )
                } else {
                    MetroDataStorage.metroFareDistance.searchFare(
                        fareID.first(),
                        getMinDistance(
                            publicPath.stationIdList.first(),
                            publicPath.stationIdList.last(),
                            intArrayOf(compId),
                            false
                        ).first
                    )
                }
                // With a single leg, every station extra goes into the one fare.
                for (tl in getAdditionalFareWithStations(transferStationList, publicPath.lineIdList)) {
                    price += tl.first
                }
                publicPath.fareList.add(price + getKeioAdditionalFare(publicPath))
            } else {
                // For each transfer, the previous leg's line is paired with every station from
                // that transfer index up to the end of distanceList. The last line is then paired
                // with the stations from the last transfer on.
                for (transBetweenCnt in 0 until publicPath.transferList.size) {
                    for (forward in publicPath.transferList[transBetweenCnt] until publicPath.distanceList.size) {
                        transferStationList.add(
                            groupIntPair(
                                publicPath.lineIdList[transBetweenCnt],
                                publicPath.stationIdList[forward]
                            )
                        )
                    }
                }
                for (forward in publicPath.transferList.last() until publicPath.stationIdList.size) {
                    transferStationList.add(
                        groupIntPair(
                            publicPath.lineIdList.last(),
                            publicPath.stationIdList[forward]
                        )
                    )
                }
                // Leg loop state: fareIdx is the slot being filled, and skipAfterFlag skips a leg
                // already priced with the previous one. mIsMonorail marks a run of company 10 or
                // 12 legs. mJRFareId, mEntranceStationId and mFirstSectionDistance hold the group,
                // first station and distance of a merged run. isConsiderCompSymbiosis says the
                // previous leg merged into this one, and isCIJRLine says the run used line id 178.
                publicPath.fareList.add(0)
                var fareIdx = 0
                var skipAfterFlag = 0
                var mIsMonorail = false
                var mJRFareId = 0
                var mEntranceStationId = 0
                var mFirstSectionDistance = 0
                var isConsiderCompSymbiosis = false
                var isCIJRLine = false
                for (transBetweenCnt in 0..publicPath.transferList.size) {
                    if (publicPath.fareList.size < (transBetweenCnt + 1)) publicPath.fareList.add(-1)
                    // A skipped leg still gets a slot but adds no distance, since this continue
                    // comes before the distance is added.
                    if (skipAfterFlag != 0) {
                        skipAfterFlag = 0
                        continue
                    }
                    var firstStationIdx =
                        publicPath.getFirstStationIdxFromTransfer(transBetweenCnt)
                    var lastStationIdx =
                        publicPath.getLastStationIdxFromTransfer(transBetweenCnt)
                    // Distance is added before any branch. A section merged into the next one (the
                    // two continues after isConsiderCompSymbiosis = true below) therefore carries
                    // its distance forward.
                    mFirstSectionDistance += publicPath.getDistanceByBetweenStations(
                        firstStationIdx,
                        lastStationIdx
                    )
                    // Last station index of the next leg, or -1 for the final leg.
                    var nextLastIdx = if (transBetweenCnt + 1 > publicPath.transferList.size)
                        -1 else if (transBetweenCnt + 1 == publicPath.transferList.size)
                        publicPath.stationIdList.size else publicPath.transferList[transBetweenCnt + 1]
                    nextLastIdx -= 1
                    // Station based fare
                    if (fareID[transBetweenCnt] >= 100) {
                        // A missing station fare leaves the path without fares.
                        if (MetroDataStorage.metroFareStation.searchFare(
                                fareID[transBetweenCnt],
                                publicPath.stationIdList[firstStationIdx],
                                publicPath.stationIdList[lastStationIdx]
                            ) < 0
                        ) {
                            publicPath.fareList.clear()
                            return
                        }
                        publicPath.fareList[fareIdx] =
                            MetroDataStorage.metroFareStation.searchFare(
                                fareID[transBetweenCnt],
                                publicPath.stationIdList[firstStationIdx],
                                publicPath.stationIdList[lastStationIdx]
                            )
                        if ((transBetweenCnt < publicPath.transferList.size) && !publicPath.directList.contains(
                                publicPath.transferList[transBetweenCnt]
                            )
                        ) {
                            publicPath.fareList.add(0)
                            fareIdx = publicPath.fareList.lastIndex
                        }
                        mJRFareId = 0
                        isCIJRLine = false
                        isConsiderCompSymbiosis = false
                        mFirstSectionDistance = 0
                        mEntranceStationId = 0
                        continue
                    }
                    // Sections between stations 1199 and 1128 use fare 28 by distance
                    val flagFareIDFares = mEntranceStationId == 1199 ||
                            (publicPath.stationIdList[firstStationIdx] == 1199 && publicPath.stationIdList[lastStationIdx] == 1128) ||
                            ((mEntranceStationId == 1128 || publicPath.stationIdList[firstStationIdx] == 1128) && publicPath.stationIdList[lastStationIdx] == 1199)
                    // Three placements. After a company 1 or 2 leg, the previous leg's slot, or
                    // the current slot across a direct link, is repriced at group 28 over both
                    // legs. Before a company 1 or 2 leg, this slot covers this leg and the next,
                    // and the next is skipped. Otherwise this leg alone is charged at group 28.
                    if (flagFareIDFares) {
                        if (transBetweenCnt > 0 && (MetroDataStorage.metroLine.getCompIdx(publicPath.lineIdList[transBetweenCnt - 1]) == 1 || MetroDataStorage.metroLine.getCompIdx(
                                publicPath.lineIdList[transBetweenCnt - 1]
                            ) == 2)
                        ) {
                            if (publicPath.directList.contains(firstStationIdx)) {
                                publicPath.fareList[fareIdx] =
                                    MetroDataStorage.metroFareDistance.searchFare(
                                        28,
                                        publicPath.getDistanceByBetweenStations(
                                            publicPath.getFirstStationIdxFromTransfer(fareIdx),
                                            lastStationIdx
                                        )
                                    )
                            } else {
                                publicPath.fareList[transBetweenCnt - 1] =
                                    MetroDataStorage.metroFareDistance.searchFare(
                                        28,
                                        publicPath.getDistanceByBetweenStations(
                                            publicPath.getFirstStationIdxFromTransfer(transBetweenCnt - 1),
                                            lastStationIdx
                                        )
                                    )
                            }
                        } else if (transBetweenCnt < publicPath.transferList.size && (MetroDataStorage.metroLine.getCompIdx(
                                publicPath.lineIdList[transBetweenCnt + 1]
                            ) == 1 || MetroDataStorage.metroLine.getCompIdx(
                                publicPath.lineIdList[transBetweenCnt + 1]
                            ) == 2)
                        ) {
                            publicPath.fareList[fareIdx] =
                                MetroDataStorage.metroFareDistance.searchFare(
                                    28,
                                    publicPath.getDistanceByBetweenStations(
                                        firstStationIdx,
                                        publicPath.getLastStationIdxFromTransfer(transBetweenCnt + 1)
                                    )
                                )
                            skipAfterFlag = 1
                        } else {
                            publicPath.fareList[fareIdx] =
                                MetroDataStorage.metroFareDistance.searchFare(
                                    28,
                                    publicPath.getDistanceByBetweenStations(
                                        firstStationIdx,
                                        lastStationIdx
                                    )
                                )
                        }
                        if ((transBetweenCnt < publicPath.transferList.size) && !publicPath.directList.contains(
                                publicPath.transferList[transBetweenCnt]
                            )
                        ) {
                            // When the next leg is skipped, its slot is opened as -1; otherwise as
                            // 0.
                            if (skipAfterFlag != 0) {
                                publicPath.fareList.add(-1)
                            } else {
                                publicPath.fareList.add(0)
                            }
                            fareIdx = publicPath.fareList.lastIndex
                        }
                        mJRFareId = 0
                        isCIJRLine = false
                        isConsiderCompSymbiosis = false
                        mFirstSectionDistance = 0
                        mEntranceStationId = 0
                        continue
                    }
                    // Fixed fares, first through to the next section, then for this section alone
                    if (!isConsiderCompSymbiosis &&
                        (transBetweenCnt == publicPath.transferList.size ||
                                MetroDataStorage.metroLine.getCompIdx(publicPath.lineIdList[transBetweenCnt]) == MetroDataStorage.metroLine.getCompIdx(publicPath.lineIdList[transBetweenCnt + 1])) &&
                        (transBetweenCnt == 0 || !publicPath.directList.contains(publicPath.transferList[transBetweenCnt - 1])) &&
                        (transBetweenCnt == publicPath.transferList.size || !publicPath.directList.contains(publicPath.transferList[transBetweenCnt])) &&
                        (transBetweenCnt == publicPath.transferList.size || publicPath.lineIdList[transBetweenCnt] != publicPath.lineIdList[transBetweenCnt + 1])
                    ) {
                        // A positive fixed fare from this leg's start to the next leg's end covers
                        // both legs and skips the next. Otherwise a transfer discount between the
                        // two companies, when defined, is subtracted from this leg's slot.
                        if (nextLastIdx >= 0) {
                            val throughFixedFare =
                                if ((nextLastIdx >= 0)) MetroDataStorage.metroFareFixed.searchFare(
                                    publicPath.lineIdList[transBetweenCnt],
                                    publicPath.stationIdList[firstStationIdx],
                                    publicPath.lineIdList[transBetweenCnt + 1],
                                    publicPath.stationIdList[nextLastIdx]
                                ) else -1
                            if (throughFixedFare > 0) {
                                publicPath.fareList[fareIdx] =
                                    if (publicPath.fareList[fareIdx] > 0) publicPath.fareList[fareIdx] + throughFixedFare else throughFixedFare
                                if ((transBetweenCnt < publicPath.transferList.size) && !publicPath.directList.contains(
                                        publicPath.transferList[transBetweenCnt]
                                    )
                                ) {
                                    publicPath.fareList.add(0)
                                    fareIdx = publicPath.fareList.lastIndex
                                }
                                mJRFareId = 0
                                isCIJRLine = false
                                isConsiderCompSymbiosis = false
                                skipAfterFlag = 1
                                mFirstSectionDistance = 0
                                continue
                            }
                            val discount =
                                if ((nextLastIdx >= 0)) MetroDataStorage.metroFareFixedDiscount.searchFare(
                                    MetroDataStorage.metroLine.getCompIdx(publicPath.lineIdList[transBetweenCnt]),
                                    MetroDataStorage.metroLine.getCompIdx(publicPath.lineIdList[transBetweenCnt + 1]),
                                    publicPath.stationIdList[firstStationIdx],
                                    publicPath.stationIdList[nextLastIdx]
                                ) else -1
                            if (discount >= 0)
                                publicPath.fareList[publicPath.getFareListIdx(transBetweenCnt)] =
                                    publicPath.fareList[publicPath.getFareListIdx(transBetweenCnt)] - discount
                        }
                        // Next, a fixed fare for this leg alone is tried. A positive one is added
                        // to the slot, or replaces it when the slot holds 0 or -1.
                        val sectionFixedFare = MetroDataStorage.metroFareFixed.searchFare(
                            publicPath.lineIdList[transBetweenCnt],
                            publicPath.stationIdList[firstStationIdx],
                            publicPath.lineIdList[transBetweenCnt],
                            publicPath.stationIdList[lastStationIdx]
                        )
                        if (sectionFixedFare > 0) {
                            publicPath.fareList[fareIdx] =
                                if (publicPath.fareList[fareIdx] > 0) publicPath.fareList[fareIdx] + sectionFixedFare else sectionFixedFare
                            if ((transBetweenCnt < publicPath.transferList.size) && !publicPath.directList.contains(
                                    publicPath.transferList[transBetweenCnt]
                                )
                            ) {
                                publicPath.fareList.add(0)
                                fareIdx = publicPath.fareList.lastIndex
                            }
                            mJRFareId = 0
                            isCIJRLine = false
                            isConsiderCompSymbiosis = false
                            mFirstSectionDistance = 0
                            continue
                        }
                    }
                    // The run's group is set by its first leg. A held 28 or 29 is replaced by a
                    // later leg's group unless that group is 29.
                    if (mJRFareId == 0 ||
                        ((mJRFareId == 28 || mJRFareId == 29) && fareID[transBetweenCnt] != 29)
                    ) {
                        mJRFareId = fareID[transBetweenCnt]
                    }
                    // Only the first leg of a merged run sets the entrance station.
                    if (mEntranceStationId == 0) mEntranceStationId =
                        publicPath.stationIdList[firstStationIdx]
                    val lastStationId = publicPath.stationIdList[lastStationIdx]
                    val lineId = publicPath.lineIdList[transBetweenCnt]
                    val compId = MetroDataStorage.metroLine.getCompIdx(
                        publicPath.lineIdList[transBetweenCnt]
                    )
                    if (publicPath.lineIdList[transBetweenCnt] == 178) isCIJRLine = true
                    // Sections of companies sharing a fare are added up with the next one
                    if (transBetweenCnt < publicPath.transferList.size) {
                        // Company for merging: local trains use their company; other trains count
                        // as 1 for line id 178 and as -1 otherwise. Companies 1 and 2 next to each
                        // other always merge. Line ids 82 then 142, 142 as this leg, or 82 as the
                        // next leg never merge. Otherwise, same-company local trains merge unless
                        // line id 109 is on either side or this leg is line id 43.
                        val prevLineId = publicPath.lineIdList[transBetweenCnt]
                        val prevComp =
                            if (!MetroDataStorage.metroLine.isLocalTrain(publicPath.lineIdList[transBetweenCnt])) {
                                if (MetroDataStorage.metroLine.getLineId(publicPath.lineIdList[transBetweenCnt]) == 178) 1 else -1
                            } else MetroDataStorage.metroLine.getCompIdx(publicPath.lineIdList[transBetweenCnt])
                        val nextLineId = publicPath.lineIdList[transBetweenCnt + 1]
                        val nextComp =
                            if (!MetroDataStorage.metroLine.isLocalTrain(publicPath.lineIdList[transBetweenCnt + 1])) {
                                if (MetroDataStorage.metroLine.getLineId(publicPath.lineIdList[transBetweenCnt + 1]) == 178) 1 else -1
                            } else MetroDataStorage.metroLine.getCompIdx(publicPath.lineIdList[transBetweenCnt + 1])
                        if ((prevComp == 2 && nextComp == 1) || (nextComp == 2 && prevComp == 1)) {
                            isConsiderCompSymbiosis = true
                            continue
                        }
                        if ((prevLineId == 82 && nextLineId == 142) || prevLineId == 142 || nextLineId == 82) {
                            isConsiderCompSymbiosis = false
                        } else if (prevComp > 0 && nextComp > 0 && prevComp == nextComp &&
                            publicPath.lineIdList[transBetweenCnt] != 109 &&
                            publicPath.lineIdList[transBetweenCnt + 1] != 109 &&
                            publicPath.lineIdList[transBetweenCnt] != 43
                        ) {
                            isConsiderCompSymbiosis = true
                            continue
                        }
                    }
                    // mIsMonorail turns on when a company 10 or 12 leg is followed by a local
                    // train of company 10 or 12. It stays on until a leg of another company.
                    if ((compId == 10 || compId == 12) &&
                        (transBetweenCnt + 1 <= publicPath.transferList.size) &&
                        (MetroDataStorage.metroLine.isLocalTrain(publicPath.lineIdList[transBetweenCnt + 1])) &&
                        (MetroDataStorage.metroLine.getCompIdx(publicPath.lineIdList[transBetweenCnt + 1]) == 10 ||
                                MetroDataStorage.metroLine.getCompIdx(publicPath.lineIdList[transBetweenCnt + 1]) == 12)
                    ) {
                        mIsMonorail = true
                    } else if (mIsMonorail && compId != 10 && compId != 12) {
                        mIsMonorail = false
                    }
                    // A merged run over companies 1 and 2, and line ids 94, 104 and 95, compare
                    // the ridden fare with the shortest route over companies 1 and 2. The trip
                    // from 1204 to 1206 uses a fixed (103, 29) instead of a search. For a group
                    // other than 29, the cheaper fare wins.
                    val wideFare = if ((isConsiderCompSymbiosis && (compId == 1 || compId == 2)) ||
                        lineId == 94 || lineId == 104 || lineId == 95
                    ) {
                        val minDistTuple =
                            if (mEntranceStationId == 1204 && lastStationId == 1206) 103 to 29
                            else getMinDistance(mEntranceStationId, lastStationId, intArrayOf(1, 2))
                        if (mJRFareId != 29) {
                            min(
                                MetroDataStorage.metroFareDistance.searchFare(
                                    minDistTuple.second,
                                    minDistTuple.first
                                ),
                                MetroDataStorage.metroFareDistance.searchFare(
                                    mJRFareId,
                                    mFirstSectionDistance
                                )
                            )
                        } else {
                            // With group 29, a previous leg of another group switches the run to
                            // 28. A run that used line id 178 is charged over the shortest route,
                            // others over the ridden distance.
                            if (transBetweenCnt - 1 >= 0 && fareID[transBetweenCnt - 1] != mJRFareId) {
                                mJRFareId = 28
                            }
                            if (isCIJRLine) {
                                MetroDataStorage.metroFareDistance.searchFare(
                                    minDistTuple.second,
                                    minDistTuple.first
                                )
                            } else {
                                MetroDataStorage.metroFareDistance.searchFare(
                                    mJRFareId,
                                    mFirstSectionDistance
                                )
                            }
                        }
                    } else if (mIsMonorail) {
                        MetroDataStorage.metroFareDistance.searchFare(
                            mJRFareId,
                            getMinDistance(mEntranceStationId, lastStationId, intArrayOf(10, 12), false).first
                        )
                    } else if (compId != 10 && compId != 12) {
                        MetroDataStorage.metroFareDistance.searchFare(
                            mJRFareId,
                            mFirstSectionDistance
                        )
                    } else {
                        MetroDataStorage.metroFareDistance.searchFare(
                            mJRFareId,
                            getMinDistance(mEntranceStationId, lastStationId, intArrayOf(compId), false).first
                        )
                    }
                    // A positive slot value is added to, while 0 or -1 is replaced by the fare.
                    publicPath.fareList[fareIdx] =
                        if (publicPath.fareList[fareIdx] > 0) publicPath.fareList[fareIdx] + wideFare else wideFare
                    if ((transBetweenCnt < publicPath.transferList.size) && !publicPath.directList.contains(
                            publicPath.transferList[transBetweenCnt]
                        )
                    ) {
                        publicPath.fareList.add(0)
                        fareIdx = publicPath.fareList.lastIndex
                    }
                    mJRFareId = 0
                    isCIJRLine = false
                    isConsiderCompSymbiosis = false
                    mFirstSectionDistance = 0
                    mEntranceStationId = 0
                }
                // Station extras and transfer extras go to the slot of the leg they name, through
                // getFareListIdx.
                for (tl in getAdditionalFareWithStations(transferStationList, publicPath.lineIdList)) {
                    publicPath.fareList[publicPath.getFareListIdx(tl.second)] += tl.first
                }
                for (tl in getTransferAdditionalFare(publicPath.lineIdList)) {
                    publicPath.fareList[publicPath.getFareListIdx(tl.second)] += tl.first
                }
                // The getKeioAdditionalFare amount goes to the slot of the later of line ids 19
                // and 21.
                val keioAdditionalFare = getKeioAdditionalFare(publicPath)
                if (keioAdditionalFare > 0) {
                    publicPath.fareList[publicPath.getFareListIdx(
                        max(
                            publicPath.lineIdList.indexOf(19),
                            publicPath.lineIdList.indexOf(21)
                        )
                    )] += keioAdditionalFare
                }
            }

            // The condition groups as (mapType DATA_TOKYO and station 1197) or station 1196. The
            // 60 reduction lands on the slot of the earlier of the station's leg and the latest
            // leg on line id 79, 80, 81 or 83.
            if ((MetroDataStorage.mapType == DATA_TOKYO) && (publicPath.stationIdList.contains(1197)) ||
                (publicPath.stationIdList.contains(1196))
            ) {
                if ((publicPath.lineIdList.contains(79)) || (publicPath.lineIdList.contains(80)) ||
                    (publicPath.lineIdList.contains(81)) || (publicPath.lineIdList.contains(83))
                ) {
                    val stationIdxNow = max(
                        publicPath.stationIdList.indexOf(1197),
                        publicPath.stationIdList.indexOf(1196)
                    )
                    val lineNow = max(
                        publicPath.lineIdList.indexOf(79), publicPath.lineIdList.indexOf(
                            80
                        ),
                        publicPath.lineIdList.indexOf(81), publicPath.lineIdList.indexOf(
                            83
                        )
                    )
                    publicPath.fareList[publicPath.getFareListIdx(
                        min(
                            publicPath.getTransferIdx(stationIdxNow),
                            lineNow
                        )
                    )] -= 60
                }
            }
            if ((publicPath.lineIdList.contains(12)) && (publicPath.lineIdList.contains(13)) &&
                ((publicPath.lineIdList.contains(79)) || (publicPath.lineIdList.contains(80)) ||
                        (publicPath.lineIdList.contains(81)) || (publicPath.lineIdList.contains(83)))
            ) {
                // The reduction applies to the earliest of the legs on line ids 12 and 13 and the
                // latest leg on 79, 80, 81 or 83. It is 40 when one of the listed stations is
                // visited, else 30.
                val deductionSectionIdx = min(
                    publicPath.lineIdList.indexOf(12),
                    publicPath.lineIdList.indexOf(13),
                    max(
                        publicPath.lineIdList.indexOf(79), publicPath.lineIdList.indexOf(
                            80
                        ),
                        publicPath.lineIdList.indexOf(81), publicPath.lineIdList.indexOf(
                            83
                        )
                    )
                )
                if ((publicPath.stationIdList.contains(213))
                    || (publicPath.stationIdList.contains(200))
                    || (publicPath.stationIdList.contains(199))
                    || (publicPath.stationIdList.contains(201))
                    || (publicPath.stationIdList.contains(202))
                    || (publicPath.stationIdList.contains(988))
                    || (publicPath.stationIdList.contains(989))
                ) {
                    publicPath.fareList[publicPath.getFareListIdx(deductionSectionIdx)] -= 40
                } else {
                    publicPath.fareList[publicPath.getFareListIdx(deductionSectionIdx)] -= 30
                }
            }
        } catch (e: Exception) {
            // Any exception empties fareList after the stack trace is printed.
            e.printStackTrace()
            publicPath.fareList.clear()
        }
    }

    //京王線加算運賃
    private fun getKeioAdditionalFare(publicPath: PublicPath): Int {
        // The amount is 0 unless line id 19 or 21 is ridden. lineIn is the path position of the
        // first listed station found in list order, and lineOut that of the first found from the
        // list's end; both must exist and differ.
        val listAdditionFareStations: ArrayList<Int> = arrayListOf(
            1188, 441, 440, 439, 1097, 1096, 159, 158, 692, 545, 544
        )

        var fare: Int = 0

        if (
            !publicPath.lineIdList.contains(19) &&
            !publicPath.lineIdList.contains(21)
        ) {
            return fare
        }

        var lineIn = -1
        for (id in listAdditionFareStations) {
            lineIn = publicPath.stationIdList.indexOf(id)
            if (lineIn >= 0) break
        }

        var lineOut = -1
        for (i in listAdditionFareStations.size-1 downTo 0) {
            lineOut  = publicPath.stationIdList.indexOf(listAdditionFareStations[i])
            if (lineOut >= 0) break
        }

        if (lineIn < 0 || lineOut < 0 || lineIn == lineOut) return fare

        // Swapped so that the hop sum runs forward.
        if (lineIn > lineOut) {
            lineIn = lineOut.also { lineOut = lineIn }
        }

        // Sums the hops after lineIn, up to and including lineOut.
        var distance = 0
        for (i in lineIn+1..lineOut) {
            distance+=publicPath.distanceList[i]
            if (i == lineOut) break
        }

        // Distances of 140 to 169 give 20, 171 to 199 give 40, and 200 to 220 give 60. Exactly
        // 170, and anything else, gives 0. Example: 185 gives 40.
        if (140 <= distance && 169 >= distance) {
            fare = 20
        } else if (171 <= distance && 199 >= distance) {
            fare = 40
        } else if (200 <= distance && 220 >= distance) {
            fare = 60
        }

        return fare
    }

    //駅・路線の組み合わせによる加算運賃と適用位置のpairを返す
    private fun getAdditionalFareWithStations(
        stationIds: ArrayList<Int>,
        lineIds: ArrayList<Int>
    ): ArrayList<Pair<Int, Int>> {
        // stationIds holds groupIntPair(line, station) values from setTokyoFare, and the literals
        // here are compared against those packed values. Each matching rule appends (amount, leg
        // index), where the index is the latest position in lineIds of the named lines, or -1 when
        // none appears. The rules are independent, except the else-if chain for paths with several
        // lines, where only the first match applies.
        val additionalFareList = ArrayList<Pair<Int, Int>>()

        if ((stationIds.contains(371884) || stationIds.contains(371885)) &&
            (stationIds.contains(557276) || stationIds.contains(557277))
        ) {
            additionalFareList.add((-60) to maxIndexOf(lineIds, 8, 12))
        }

        if ((stationIds.contains(325589) || stationIds.contains(325240) || stationIds.contains(325241)) &&
            (stationIds.contains(325395) || stationIds.contains(3847235)) &&
            (stationIds.contains(3661955) || stationIds.contains(3847315) || stationIds.contains(3846581))
        ) {
            additionalFareList.add((-20) to maxIndexOf(lineIds, 7, 79, 83))
        }

        // The 50 extra: without 371884 or 371885, it needs line id 7 and station 325544 or 325545.
        // With either of them, it needs one of the listed stations, or a line id 8 leg next to a
        // line id 7 leg.
        if (!stationIds.contains(371884) && !stationIds.contains(371885)) {
            if (lineIds.contains(7) &&
                (stationIds.contains(325544) || stationIds.contains(325545))
            ) {
                additionalFareList.add(50 to maxIndexOf(lineIds, 7, 8))
            }
        } else {
            var usedNearLine = false

            if (stationIds.contains(371279) ||
                stationIds.contains(371278) ||
                stationIds.contains(371278) ||
                stationIds.contains(371879) ||
                stationIds.contains(325589)
            ) {
                usedNearLine = true
            } else {
                //出発地以外で路線8の前後が路線7かどうかで判定
                //前半部
                val i = lineIds.indexOf(8)
                if (i - 1 > 0) {
                    if (lineIds[i - 1] == 7) {
                        usedNearLine = true
                    }
                }

                //後半部
                if (i + 1 < lineIds.size) {
                    if (lineIds[i + 1] == 7) {
                        usedNearLine = true
                    }
                }
            }

            if (usedNearLine) {
                additionalFareList.add(50 to maxIndexOf(lineIds, 7, 8))
            }
        }

        if ((stationIds.contains(324645) || stationIds.contains(324510) || stationIds.contains(324865) ||
                    stationIds.contains(324646) || stationIds.contains(324648) || stationIds.contains(324647)) &&
            (stationIds.contains(2781057) || stationIds.contains(2781058) || stationIds.contains(2781059))
        ) {
            additionalFareList.add((-20) to maxIndexOf(lineIds, 7, 60))
        }

        //複数路線利用時のみ
        if (lineIds.size > 1 && (lineIds.contains(41) ||
                    lineIds.contains(37) ||
                    lineIds.contains(40) ||
                    lineIds.contains(34) ||
                    lineIds.contains(38) ||
                    lineIds.contains(33) ||
                    lineIds.contains(39) ||
                    lineIds.contains(36) ||
                    lineIds.contains(35))
        ) {
            // Only the first matching case in this chain adds its reduction.
            if (stationIds.contains(3847238) &&
                (stationIds.contains(603233) || stationIds.contains(3846366))
            ) {
                additionalFareList.add((-20) to maxIndexOf(lineIds, 83, 13))
            } else if (
                (stationIds.contains(3847300) || stationIds.contains(3847405)) &&
                stationIds.contains(2409996)
            ) {
                additionalFareList.add((-20) to maxIndexOf(lineIds, 83, 52))
            } else if (
                stationIds.contains(3847235) &&
                lineIds.contains(7)
            ) {
                additionalFareList.add((-20) to maxIndexOf(lineIds, 83, 7))
            }else if (
                (stationIds.contains(3708404) ||
                        stationIds.contains(3754744)) &&
                (lineIds.contains(18) || lineIds.contains(29))
            ) {
                additionalFareList.add((-20) to maxIndexOf(lineIds, 80, 81,18,29))
            } else if (
                stationIds.contains(3708165) &&
                lineIds.contains(73)
            ) {
                additionalFareList.add((-20) to maxIndexOf(lineIds, 80, 73))
            } else if (
                stationIds.contains(3708372) &&
                (lineIds.contains(75) ||
                        lineIds.contains(74))
            ) {
                additionalFareList.add((-20) to maxIndexOf(lineIds, 80, 75, 74))
            } else if (
                stationIds.contains(3661999) &&
                lineIds.contains(50)
            ) {
                additionalFareList.add((-20) to maxIndexOf(lineIds, 79, 50))
            } else if (
                (stationIds.contains(371884) || stationIds.contains(371885)) &&
                stationIds.contains(325395)
            ) {
                additionalFareList.add((-60) to maxIndexOf(lineIds, 8, 7))
            }
        }

        if (
            stationIds.contains(5052257) ||
            stationIds.contains(649957) ||
            stationIds.contains(649956) ||
            stationIds.contains(603617) ||
            stationIds.contains(603616) ||
            stationIds.contains(5052256)
        ) {
            // A 140 extra, placed at the latest of line ids 109, 14 and 13.
            additionalFareList.add(140 to maxIndexOf(lineIds, 109, 14, 13, 109))
        }

        if (stationIds.contains(5097595)) {
            additionalFareList.add(70 to maxIndexOf(lineIds, 110))
        }

        if (lineIds.contains(101) &&
            (stationIds.contains(2781057) ||
                    stationIds.contains(2781058) ||
                    stationIds.contains(2781059) ||
                    stationIds.contains(2781610)) &&
            (stationIds.contains(2178808) ||
                    stationIds.contains(2178807) ||
                    stationIds.contains(2178806) ||
                    stationIds.contains(324645) ||
                    stationIds.contains(324646) ||
                    stationIds.contains(324648) ||
                    stationIds.contains(324647) ||
                    stationIds.contains(324865) ||
                    stationIds.contains(324510) ||
                    stationIds.contains(3012204) ||
                    stationIds.contains(3012205) ||
                    stationIds.contains(3012206))
        ) {
            additionalFareList.add((-20) to maxIndexOf(lineIds, 101, 60, 47, 7, 65))
        }

        if (stationIds.contains(556848) &&
            stationIds.contains(557086) &&
            (stationIds.contains(603236) ||
                    stationIds.contains(695654) ||
                    stationIds.contains(649072))
        ) {
            additionalFareList.add((-20) to maxIndexOf(lineIds, 12, 13, 14, 15))
        }

        if ((lineIds.contains(12)) &&
            (lineIds.contains(13) || lineIds.contains(14) || lineIds.contains(15)) &&
            (lineIds.contains(79) || lineIds.contains(80) || lineIds.contains(81))
        ) {
            additionalFareList.add((-30) to maxIndexOf(lineIds, 12, 13, 14, 15, 79, 80, 81))
        }

        if ((lineIds.contains(12)) &&
            (lineIds.contains(10) || lineIds.contains(11) || lineIds.contains(13) || lineIds.contains(14) || lineIds.contains(15)) &&
            (lineIds.contains(79) || lineIds.contains(80) || lineIds.contains(81) || lineIds.contains(83)) &&
            (lineIds.contains(5) || lineIds.contains(6) || lineIds.contains(7) || lineIds.contains(8) || lineIds.contains(9)) &&
            (stationIds.contains(371884) ||
                    stationIds.contains(1947446) ||
                    stationIds.contains(1947139) ||
                    stationIds.contains(1947442) ||
                    stationIds.contains(1947443) ||
                    stationIds.contains(371885))
        ) {
            additionalFareList.add((-80) to maxIndexOf(
                lineIds,
                12, 10, 11, 13, 14, 15, 79, 80, 81, 83, 5, 6, 7, 8, 9, 42
            ))
        }

        return additionalFareList
    }

    //pathから複数idのインデックスを求めて最大値を返す
    private fun maxIndexOf(arrayList: ArrayList<Int>, vararg targets: Int): Int {
        // indexOf gives -1 for an absent id, so the result is -1 only when no target appears or no
        // targets are given. Example: list [5, 7, 9] with targets 7 and 3 gives max(1, -1) = 1.
        return targets.maxOfOrNull { arrayList.indexOf(it) } ?: -1
    }

    //路線が違う場合のpairを返す
    private fun getTransferAdditionalFare(
        lineIdList: ArrayList<Int>
    ): ArrayList<Pair<Int, Int>> {
        // Each neighbouring pair of lines is checked, and a pair where either side has line id 82
        // or company 0 is skipped. A map hit appends (amount, i + 1), so the amount lands on the
        // later line. Example: companies 10 then 12 at positions 0 and 1 give [(-70, 1)].
        val additionalFareWithTransfer = ArrayList<Pair<Int, Int>>()

        for (i in 0 until lineIdList.size - 1) {
            val from = MetroDataStorage.metroLine.getCompIdx(lineIdList[i])
            if (MetroDataStorage.metroLine.getLineId(lineIdList[i]) == 82) continue
            val to = MetroDataStorage.metroLine.getCompIdx(lineIdList[i + 1])
            if (MetroDataStorage.metroLine.getLineId(lineIdList[i + 1]) == 82) continue
            if (from == 0 || to == 0) continue

            val additionalFare =
                transferAdditionalFareMap[from to to] ?: continue
            additionalFareWithTransfer.add(additionalFare to i + 1)
        }

        return additionalFareWithTransfer
    }

    /**
     * Here fareIdList holds one fare rule per station, and each run of stations sharing a rule is
     * one section. Rule 1 uses the station table between the run's first and last stations; other
     * rules use the distance table over the shortest distance between them. After each section
     * fare, -1 entries pad fareList until its size is getTransferIdx of the section's last station
     * plus 1.
     */
    fun setKaohsiungFare(path: PublicPath) {
        var current = path.fareIdList[0] //現在の法則
        var sectionStart = path.stationIdList[0] //現在の区間開始地点id

        for (i in path.fareIdList.indices) {
            if (
                i == path.fareIdList.size - 1 ||
                current != path.fareIdList[i + 1]
            ) {
                val sectionEnd = path.stationIdList[i]
                val sectionFare =
                    if (current == 1) {
                        //普通の駅間計算
                        MetroDataStorage.metroFareStation.searchFare(
                            current,
                            sectionStart,
                            sectionEnd
                        )
                    } else {
                        //距離運賃式に従う
                        MetroDataStorage.metroFareDistance.searchFare(
                            current,
                            getMinDistance(
                                sectionStart,
                                sectionEnd
                            )
                        )
                    }

                path.fareList.add(sectionFare)
                fill(path.fareList, -1, path.getTransferIdx(i) - path.fareList.size + 1)

                //現在の運賃体形と始発駅を変更
                if (i < path.fareIdList.lastIndex) {
                    sectionStart = path.stationIdList[i + 1]
                    current = path.fareIdList[i + 1]
                }
            }
        }
    }

    /**
     * Groups legs by whether their lineIdList value is 1. A run of 1 entries is priced with
     * station table 2, and a run of other values with table 1, both from the run's first station
     * to its end. A table-2 result of 10000 empties fareList. Each price fills the current slot
     * and opens a new 0 slot.
     */
    fun setHongkongFare(path: PublicPath) {
        var pointer = 0
        var sectionStart = -1

        for (i in path.lineIdList.indices) {
            if(path.fareList.size < i+1) {
                path.fareList.add(-1)
            }

            if (sectionStart == -1) {
                sectionStart = if (i == 0) {
                    path.stationIdList[0]
                } else {
                    path.stationIdList[path.transferList[i - 1]]
                }
            }

            val sectionEnd =
                if (path.transferList.size > i) {
                    path.stationIdList[path.transferList[i] - 1]
                } else {
                    path.stationIdList[path.stationIdList.size - 1]
                }

            //同じ種別の路線が続く間は区間をまとめる
            //普通の駅間計算
            if (path.lineIdList[i] == 1) {
                // A run continues while the next leg is of the same kind; this continue leaves
                // sectionStart set, so the run's start is kept.
                if(i+1 < path.lineIdList.size) {
                    if (path.lineIdList[i + 1] == 1) {
                        continue
                    }
                }

                val fare = MetroDataStorage.metroFareStation.searchFare(2, sectionStart, sectionEnd)
                if (fare == 10000) {
                    path.fareList.clear()
                    return
                }

                path.fareList[pointer] = fare
                if(i < path.lineIdList.size) {
                    path.fareList.add(0)
                    pointer = path.fareList.lastIndex
                }
            } else {
                if(i+1 < path.lineIdList.size) {
                    if (path.lineIdList[i + 1] != 1) {
                        continue
                    }
                }

                path.fareList[pointer] = MetroDataStorage.metroFareStation.searchFare(1, sectionStart, sectionEnd)
                if(i < path.lineIdList.size) {
                    path.fareList.add(0)
                    pointer = path.fareList.lastIndex
                }
            }
            sectionStart = -1
        }
    }

    /**
     * Prices one section per run of legs with the same company, after fareList gets -1 per leg.
     * Within a section, every second pass through station 53 or 61 adds 200, and the last
     * station's fare rule picks the distance table, with 4 and 5 read as 2. The fare is that
     * extra, plus the distance fare over the shortest distance between the section's end stations,
     * plus 100.
     */
    fun setBusanFare(publicPath: PublicPath) {
        val lineIds = publicPath.lineIdList
        val stationIds = publicPath.stationIdList
        val fareRuleIds = publicPath.fareIdList
        val transferList = publicPath.transferList

        val compList = ArrayList<Int>()
        lineIds.forEach {
            compList.add(MetroDataStorage.metroLine.getCompIdx(it))
            publicPath.fareList.add(-1)
        }

        //会社が変わる位置の乗換インデックスを集める
        val compTableIndex = ArrayList<Int>()
        // compTableIndex collects each transfer index where the company changes and ends with
        // 10000. That end marker is never reached as a station index while the path has fewer than
        // 10000 stations.
        compList.forEachIndexed { idx, comp ->
            if (idx == 0) return@forEachIndexed
            if (compList[idx - 1] != comp) {
                compTableIndex.add(transferList[idx - 1])
            }
        }
        compTableIndex.add(10000)

        //周辺運賃・乗車料金計算
        var groupStartIdx = 0
        var compPointer = 0
        compTableIndex.forEach { groupEndIdx ->
            var enable = false
            var additionalFare = 0
            var outerFareId = 0
            for (i in groupStartIdx until stationIds.size) {

                if (i == groupEndIdx) {
                    groupStartIdx = i
                    break
                }

                val stationId = stationIds[i]
                val fareId = fareRuleIds[i]

                //53・61の駅を2回通るごとに200加算
                if (stationId == 53 ||
                    stationId == 61
                ) {
                    // Example: passing 53 and then 61 adds 200 once; passing only 53 adds nothing.
                    if (enable) {
                        additionalFare += 200
                        enable = false
                    } else {
                        enable = true
                    }
                }

                outerFareId = if (fareId == 4 || fareId == 5) {
                    2
                } else {
                    fareId
                }
            }

            val startFromSt =
                if (compPointer == 0) stationIds[0]
                else stationIds[compTableIndex[compPointer - 1]]
            val endToSt =
                if (groupEndIdx == 10000) stationIds.last()
                else stationIds[compTableIndex[compPointer] - 1]

            val dist = getMinDistance(
                startFromSt,
                endToSt
            )

            // The first section writes slot 0, the last section writes the last slot, and the
            // others write the leg index of the section's first station.
            val pointer =
                if (compPointer == 0) 0
                else if (compPointer == compTableIndex.lastIndex) publicPath.fareList.lastIndex
                else publicPath.getTransferIdx(compTableIndex[compPointer - 1])


            publicPath.fareList[pointer] = additionalFare +
                    MetroDataStorage.metroFareDistance.searchFare(outerFareId, dist) +
                    100
            compPointer++
            groupStartIdx = groupEndIdx
        }
    }

    /**
     * Transfer targets from a route position, each packed with groupIntPair(route, position).
     */
    private fun getTransfersNew(routeId: Int, routeIdx: Int): IntArray {
        return MetroDataStorage.metroRouteTransfer.searchTransferRoute(routeId, routeIdx)
    }

    /**
     * max and min return Int.MIN_VALUE and Int.MAX_VALUE when given no arguments. Inside this
     * object they are called in place of the kotlin.math versions.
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

    /**
     * Queue entry of the Dijkstra searches: a (route, position) node, its score, whether it was
     * reached by a transfer, the fare group so far and the transfer count. Ordering uses distance
     * alone, so entries with equal distance leave the queue in no set order.
     */
    data class DijkstraModel(
        val routeStationPair: Pair<Int, Int>,
        val distance: Int = 0,
        val isTransfer: Boolean = false,
        val fareId: Int = 0,
        val transferCount: Int = 0
    ) : Comparable<DijkstraModel> {
        override fun compareTo(other: DijkstraModel): Int {
            return distance.compareTo(other.distance)
        }
    }

    /**
     * One station in one search round. nextList maps a target index in the next round to routeId
     * to RouteModel. minDistance 0 means unset, and minArrivalTime 6038 and maxArrivalTime -1 are
     * the unset bounds. minArrivalTrainModel is the earliest-arriving train, and pathList holds
     * the train sequences that reached this node.
     */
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

    /**
     * One distance fare for the whole path, using the first station's rule over the shortest
     * distance, then -1 for each further line. An unreachable pair passes -1 on as the distance.
     */
    fun setSingaporeFare(publicPath: PublicPath) {
        val distance = getMinDistance(
            publicPath.stationIdList.first(), publicPath.stationIdList.last()
        )
        publicPath.fareList.add(
            MetroDataStorage.metroFareDistance.searchFare(
                publicPath.fareIdList[0], distance
            )
        )
        fill(publicPath.fareList, -1, publicPath.lineIdList.size - 1)
    }

    // Consecutive lines sharing a fare id are charged as one fare; the other slots hold -1.
    fun setShanghaiBeijingFare(publicPath: PublicPath) {
        // The fare-id value is read at the station after each leg's first one. Legs sharing that
        // value form one run, priced once in the station table, through searchFareIdx(value, 1),
        // from the run's first station to its last; the run's other slots stay -1. Example: three
        // legs with values A, A and B give [fare of legs 1 and 2, -1, fare of leg 3].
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
            val currentKidFareId = publicPath.fareIdList[currentStart + 1]
            if (currentKidFareId != kidFareId) {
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
        publicPath.fareList[fareIndex] =
            MetroDataStorage.metroFareStation.searchFare(
                MetroDataStorage.metroGroupTrainType.searchFareIdx(kidFareId, 1),
                publicPath.stationIdList[startIndex],
                publicPath.stationIdList[endIndex]
            )
    }

    /**
     * Log layout: departure, arrival, fare and transfer count; then 0 and the requested departure
     * station when the path walks to its first station; then each leg's line and boarding station;
     * then the last line and last station; then 0 and the requested destination when the path
     * walks on from its last station.
     */
    fun sendPathLog(actionId: Int, path: PublicPath) {
        val logs: ArrayList<Int> = arrayListOf(
            path.depTime, path.destTime, path.fare, path.transferCount
        )
        if (path.walkToDep) {
            logs.add(0)
            logs.add(path.indirectDepStation)
        }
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
