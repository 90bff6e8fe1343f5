package net.torbeza.tripai.activity

import android.util.SparseArray
import android.util.SparseIntArray
import net.torbeza.tripai.struct.MetroDataStorage
import net.torbeza.tripai.struct.PublicPath
import net.torbeza.tripai.struct.RouteModel
import net.torbeza.tripai.struct.TrainModel
import net.torbeza.tripai.utility.TimeLogger
import net.torbeza.tripai.utility.getFirstInPair
import net.torbeza.tripai.utility.getSecondInPair
import net.torbeza.tripai.utility.groupIntPair

class NewLogic {

    companion object {
        private var minDistanceCache = SparseIntArray()
    }

    fun searchSchedulesNew(depStnId: Int, destStnId: Int, depTime: Int, weekType: Int, tempMinDistance: Int): ArrayList<PublicPath> {
        println("START!")
        minDistanceCache = SparseIntArray()
        val mapType = MetroDataStorage.mapType
        val resultList = ArrayList<PublicPath>()
        val resultMap = ArrayList<ArrayList<PathNewModel>>()
        val resultMapStorage = SparseIntArray()
        val lastRoundChecker = SparseIntArray()

        println("MIN DISTANCE : $tempMinDistance")

        // The distance budget is 1.3 times the given minimum, with a floor of 200 when that
        // minimum is under 100: 500 gives 650, and 50 gives 200.
        val maxDistance = (if (tempMinDistance < 100) 200 else (tempMinDistance * 1.3f).toInt())

        resultMap.add(ArrayList())
        // Round 0 holds the departure station plus its indirect-transfer stations. The indirect
        // ones are reached 5 later, matching the 5 subtracted when walkToDep is set.
        resultMap[0].add(PathNewModel(stationId = depStnId, minArrivalTime = depTime, maxArrivalTime = depTime))
        // Round-0 entries are keyed by station id alone. Later rounds key by groupIntPair(round,
        // station).
        resultMapStorage.put(depStnId, 0)
        for (stations in MetroDataStorage.metroIndirectTransfer.searchIndirectTransfers(depStnId)) {
            resultMap[0].add(PathNewModel(stationId = stations, minArrivalTime = depTime + 5, maxArrivalTime = depTime + 5))
            resultMapStorage.put(stations, resultMap[0].size - 1)
        }
        // These round-0 stations are used below to cut routes that lead back toward the start from
        // round 2 on.
        val resultMapStations = HashSet<Int>()
        resultMapStations.addAll(resultMap[0].map { it.stationId })

        println("WOW : 1!")

        for (model1 in resultMap[0]) {
            val stationId = model1.stationId
            val hash = HashSet<Int>()

            val routeIdxArray = MetroDataStorage.metroStationRoute.getRouteIdxArray(stationId)
            val routeStationIdxArray = MetroDataStorage.metroStationRoute.getRouteStationIdxArray(stationId)
            for (i1 in 0 until routeIdxArray.size) {
                val pair = groupIntPair(routeIdxArray[i1].toInt(), routeStationIdxArray[i1].toInt())
                if (!hash.contains(pair)) {
                    model1.routePairSet.add(pair)
                    hash.add(pair)
                }
            }
        }

        val destRoutes = HashSet<Int>()
        val destIndirectStations = MetroDataStorage.metroIndirectTransfer.searchIndirectTransfers(destStnId)
        // Holds the indirect destination stations with destStnId itself last.
        val destStnList = IntArray(destIndirectStations.size + 1) { if (it == destIndirectStations.size) destStnId else destIndirectStations[it] }
        for (destStn in destStnList) {
            val stationRouteIdxArray = MetroDataStorage.metroStationRoute.getRouteIdxArray(destStn)
            for (destRouteIdx in stationRouteIdxArray) {
                destRoutes.add(destRouteIdx.toInt())
            }
        }

        println("WOW : 2!")

        var round = 0
        var realMaxRound = 999
        // realMaxRound stays 999 until a destination is first reached in some round r. It then
        // becomes r + 2, so the search runs exactly two more rounds to collect paths with more
        // transfers.
        while(round <= realMaxRound) {

            println("ROUND : $round, MAX_ROUND : $realMaxRound, RESULT_LIST : ${resultMap[round].size}")

            // The list for round + 1 is appended before this round is scanned so links into it can
            // be stored. resultMap therefore always ends with one extra list, which is why the
            // later passes stop at size - 2 and size - 1.
            resultMap.add(ArrayList())
            // If a round comes out empty before any destination was hit, no route exists and an
            // empty list is returned.
            if (resultMap[round].isEmpty() && realMaxRound == 999) return ArrayList()

            for (p in 0 until resultMap[round].size) {

                val model1 = resultMap[round][p]
                for (routePair in model1.routePairSet) {
                    val routeId = getFirstInPair(routePair)
                    val routeStationIdx = getSecondInPair(routePair)
                    val stationIdxArray = MetroDataStorage.metroRouteStation.getStationIdxArray(routeId)
                    val startIdx = stationIdxArray[routeStationIdx]
                    // Route pairs that start at a destination station are not expanded.
                    if (destStnList.contains(startIdx.toInt())) continue

                    // This break leaves the remaining route pairs of this model unscanned.
                    if (round >= 2 && resultMapStations.contains(startIdx.toInt())) break

                    var distance = model1.minDistance
                    for (stationIdx in routeStationIdx + 1 until stationIdxArray.size) {

                        val stationId = stationIdxArray[stationIdx]
                        // On a route that returns to its starting station, the scan ends there
                        // instead of repeating the loop.
                        if (stationId == startIdx) break

                        // lastRoundChecker holds the latest round in which a station was passed.
                        // From round 2 on, the scan stops at stations last passed two or more
                        // rounds ago. The 9999 default means unseen stations never stop it.
                        if (round >= 2 && lastRoundChecker.get(stationId.toInt(), 9999) <= round - 2) break

                        distance += MetroDataStorage.metroRouteStation.getDistance(routeId, stationIdx)
                        if (distance > maxDistance) break

                        // A destination ends the scan of this route. The segment is linked into
                        // round + 1 without offering transfers.
                        if (destStnList.contains(stationId.toInt())) {
                            println("DEST! - round : $round, routeId : $routeId")
                            var resultMapIdx = resultMapStorage.get(groupIntPair(round + 1, stationId.toInt()), -1)
                            val model2 = if (resultMapIdx >= 0) resultMap[round + 1][resultMapIdx]
                            else {
                                resultMapStorage.put(groupIntPair(round + 1, stationIdxArray[stationIdx].toInt()), resultMap[round + 1].size)
                                val model = PathNewModel(stationId = stationId.toInt())
                                resultMap[round + 1].add(model)
                                resultMapIdx = resultMap[round + 1].size - 1
                                model
                            }

                            // nextList maps an index in the next round to route id, then to the
                            // RouteModel holding the segment end stations.
                            var routeSparseArray = model1.nextList.get(resultMapIdx, null)
                            if (routeSparseArray == null) {
                                routeSparseArray = SparseArray()
                                model1.nextList.put(resultMapIdx, routeSparseArray)
                            }
                            var routeStationModel = routeSparseArray.get(routeId, null)
                            if (routeStationModel == null) {
                                routeStationModel = RouteModel(round, p, routeId)
                                routeSparseArray.put(routeId, routeStationModel)
                            }
                            routeStationModel.addRouteStationModel(routeStationIdx, startIdx, stationIdx, stationId)
                            // A minDistance of 0 means not yet set, so the first distance always
                            // wins.
                            if (model2.minDistance > distance || model2.minDistance == 0) {
                                model2.minDistance = distance
                            }

                            if (realMaxRound == 999) realMaxRound = round + 2

                            break
                        }

                        // The recorded round only ever increases.
                        if (lastRoundChecker.get(stationId.toInt(), -1) < round) lastRoundChecker.put(stationId.toInt(), round)
                        var transfers = getTransfersNew(routeId, stationIdx)
                        // When a transfer exists here, staying on the current route is added as a
                        // candidate too. This lets the next-round node at this station continue
                        // along the same line.
                        if (transfers.isNotEmpty()) transfers += groupIntPair(routeId, stationIdx)

                        for (pair in transfers) {

                            val transferRouteId = getFirstInPair(pair)
                            val transferRouteStationIdx = getSecondInPair(pair)
                            // In the round before the last one, only transfers onto routes that reach the destination are kept
                            if (round == realMaxRound - 1) {
                                if (!destRoutes.contains(transferRouteId)) {
                                    continue
                                }
                            }

                            // In the final round no new nodes are created; only the destination
                            // links above are recorded.
                            if (round != realMaxRound) {

                                val transferStationId = MetroDataStorage.metroRouteStation.getStationIdx(transferRouteId, transferRouteStationIdx)
                                var resultMapIdx = resultMapStorage.get(groupIntPair(round + 1, transferStationId), -1)
                                val model3 = if (resultMapIdx >= 0) resultMap[round + 1][resultMapIdx]
                                else {
                                    resultMapStorage.put(groupIntPair(round + 1, transferStationId), resultMap[round + 1].size)
                                    val model = PathNewModel(stationId = transferStationId)
                                    resultMap[round + 1].add(model)
                                    resultMapIdx = resultMap[round + 1].size - 1
                                    model
                                }

                                var routeSparseArray = model1.nextList.get(resultMapIdx, null)
                                if (routeSparseArray == null) {
                                    routeSparseArray = SparseArray()
                                    model1.nextList.put(resultMapIdx, routeSparseArray)
                                }
                                var routeStationModel = routeSparseArray.get(routeId, null)
                                if (routeStationModel == null) {
                                    routeStationModel = RouteModel(round, p, routeId)
                                    routeSparseArray.put(routeId, routeStationModel)
                                }
                                routeStationModel.addRouteStationModel(routeStationIdx, startIdx, stationIdx, stationId)

                                if (model3.minDistance > distance || model3.minDistance == 0) {
                                    model3.minDistance = distance
                                }

                                // The next round scans these pairs, starting from the transfer
                                // station on the transfer route.
                                model3.routePairSet.add(groupIntPair(transferRouteId, transferRouteStationIdx))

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

            // Pruning starts with index 0 of the round after the last one counted as reachable. A
            // node survives if it is a destination or keeps at least one link into a surviving
            // node of the next round.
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
                    // Links are removed back to front so that removeAt does not shift indices
                    // still to be visited.
                    if (nextList.size() != 0) for (j in nextList.size() - 1 downTo 0) {
                        if (!availableModelRound.contains(nextList.keyAt(j))) nextList.removeAt(j)
                    }
                    if (nextList.size() > 0) availableModelTemp.add(idx)
                }

                availableModelRound = availableModelTemp
            }

        }

        println("WOW : 4!")

        for (i in 0 until resultMap.size - 1) {

            val roundModel = resultMap[i]
            for (model1 in roundModel) {

                // Round-0 nodes start from a single empty path, which the loop below extends train
                // by train.
                if (i == 0) model1.pathList.add(ArrayList())

                val stationIdx = model1.stationId

                val startTimeIdx = MetroDataStorage.metroStationSchedule.searchStationSchedule(stationIdx, model1.minArrivalTime)

                // A negative index means no schedule entry was found for this station and arrival
                // time.
                if (startTimeIdx < 0 || model1.minArrivalTime == 6038) continue
                if (destStnList.contains(model1.stationId)) continue

                for (s in 0 until model1.nextList.size()) {
                    val nextTempIdx = model1.nextList.keyAt(s)
                    val model2 = resultMap[i + 1][nextTempIdx]

                    val routeWithSameIdx = model1.nextList.valueAt(s)

                    val recordKey = "TEST"
                    TimeLogger.startRecord(recordKey)

                    if (MetroDataStorage.metroStationSchedule.getDepTime(startTimeIdx) < model1.minArrivalTime) break
                    // This station's schedule entries end where the next station with a schedule
                    // index begins. Int.MAX_VALUE marks stations with no entries.
                    val endTimeIdx = if (stationIdx != MetroDataStorage.metroStation.size) run {
                        for (k in stationIdx + 1 until MetroDataStorage.metroStation.size) {
                            val newStnIdx = MetroDataStorage.metroStation.getStationScheduleIdx(k)
                            if (newStnIdx != Int.MAX_VALUE) return@run newStnIdx
                        }
                        MetroDataStorage.metroStationSchedule.size
                    } else MetroDataStorage.metroStationSchedule.size

                    var leastTime = 6038
                    for (j in startTimeIdx until MetroDataStorage.metroStationSchedule.size) {
                        if (j >= endTimeIdx) break
                        val depTime = MetroDataStorage.metroStationSchedule.getDepTime(j)
                        // Only departures within 30 of the earliest arrival found so far at an end
                        // station are considered.
                        if (depTime > leastTime + 30) break
                        val trainIdx = MetroDataStorage.metroStationSchedule.getTrainIdx(j)
                        if (MetroDataStorage.metroTrain.getWeekType(trainIdx) != weekType) continue
                        val routeId = MetroDataStorage.metroTrain.getRouteIdx(trainIdx)
                        // Only trains on routes linked from this node are used.
                        if (routeWithSameIdx.get(routeId, null) == null) continue

                        val routeStationModel = routeWithSameIdx.get(routeId)
                        val scheduleIdx = MetroDataStorage.metroTrain.getScheduleIdx(trainIdx)

                        // The train's own stop list is searched from its first schedule entry for
                        // this station. Only the first matching stop is used, since the loop
                        // breaks after it.
                        for (k in scheduleIdx until MetroDataStorage.metroSchedule.size) {
                            if (MetroDataStorage.metroSchedule.getStationIdx(k) != stationIdx) continue
                            val depTime1 = MetroDataStorage.metroSchedule.getDepTime(k)
                            if (depTime1 < model1.minArrivalTime) continue

                            // A train that departs before the earliest arrival plus transfer time
                            // is rejected. The exception is when it is the through continuation of
                            // that arriving train (getNextTrainIdx matches).
                            if (model1.minArrivalTrainModel != null) {
                                val transferTime = MetroDataStorage.metroTransferTime.searchTransferTime(model1.minArrivalTrainModel!!.routeModel.routeId, model1.stationId, routeStationModel.routeId, stationIdx)
                                if (model1.minArrivalTrainModel!!.destTime + transferTime > depTime1) {
                                    val nextTrainIdx = MetroDataStorage.metroTrain.getNextTrainIdx(model1.minArrivalTrainModel!!.trainId)
                                    if ((nextTrainIdx == 0 || nextTrainIdx != trainIdx) && model1.minArrivalTrainModel!!.destTime + transferTime > depTime1) break
                                }
                            }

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
                            break
                        }
                    }

                    for (path in model1.pathList) {
                        val lastStation = if (path.size > 0) path.last() else null
                        for (c3 in 0 until routeWithSameIdx.size()) {

                            val routeStationModel2 = routeWithSameIdx.valueAt(c3)
                            for (a in 0 until routeStationModel2.stationCount) {
                                val endStation = routeStationModel2.getStation(a)

                                val isDestStn = destStnList.contains(endStation.endStationId)
                                // The transfer time is looked up once per train group, using the
                                // group's first train.
                                for (trainModels in endStation.trainMap!!.values) {
                                    var transferTime = -1
                                    if (lastStation != null) {
                                        val firstTrain = trainModels.first()
                                        transferTime = MetroDataStorage.metroTransferTime.searchTransferTime(lastStation.routeModel.routeId, model1.stationId, firstTrain.routeModel.routeId, firstTrain.parent.startStationId)
                                    }
                                    // The same connection rule applies per train. A through
                                    // continuation ignores transfer time, any other train must
                                    // leave no earlier than arrival plus transfer time, and
                                    // reboarding the same train id is skipped.
                                    for (trainModel in trainModels) {
                                        if (lastStation != null) {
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
                                        val path2 = ArrayList<TrainModel>(path)
                                        path2.add(trainModel)
                                        if (isDestStn) {

                                            val newPath = PublicPath(
                                                    mapType = mapType,
                                                    depTime = depTime
                                            )
                                            var isValid = true
                                            for ((pathIndex, path3) in path2.withIndex()) {
                                                val transferTime1 =
                                                    if (pathIndex > 0) MetroDataStorage.metroTransferTime.searchTransferTime(path2[pathIndex - 1].routeModel.routeId, model1.stationId, path3.routeModel.routeId, path3.parent.startStationId)
                                                    else -1
                                                // directList records positions where the next train
                                                // is the through continuation of the previous one.
                                                if (pathIndex > 0 && MetroDataStorage.metroTrain.getNextTrainIdx(path2[pathIndex - 1].trainId) == path3.trainId) {
                                                    newPath.directList.add(newPath.stationIdList.size)
                                                }
                                                // A null result invalidates the whole candidate
                                                // path.
                                                if (setPublicPathInfoStandard(newPath, path3, transferTime1) == null) {
                                                    isValid = false
                                                    break
                                                }
                                            }

                                            if (isValid) {
                                                // The path starts or ends at a walking-distance
                                                // station, so the searched stations are kept as
                                                // indirect ones.
                                                if (depStnId != newPath.stationIdList.first()) {
                                                    newPath.indirectDepStation = depStnId
                                                }
                                                if (destStnId != newPath.stationIdList.last()) {
                                                    newPath.indirectDestStation = destStnId
                                                }
                                                if (newPath.walkToDep) newPath.time = newPath.depTimeList.first() - 5
                                                newPath.trainModelList.clear()
                                                resultList.add(newPath)

                                                // Past 5000 results the list is returned at once,
                                                // and the remaining rounds are never expanded or
                                                // cleared.
                                                if (resultList.size > 5000) {
                                                    TimeLogger.clearAllRecods()
                                                    println("resultSize : ${resultList.size}")
                                                    return resultList
                                                }
                                            }
                                        } else {

                                            model2.pathList.add(path2)

                                            // The earliest arrival drives the next round's
                                            // schedule search, and its train is kept for the
                                            // connection check.
                                            if (model2.minArrivalTime > trainModel.destTime) {
                                                model2.minArrivalTime = trainModel.destTime
                                                model2.minArrivalTrainModel = trainModel
                                            }
                                            if (model2.maxArrivalTime < trainModel.destTime) model2.maxArrivalTime = trainModel.destTime
                                        }
                                        // Only the first train in each group that passes these
                                        // checks extends the path.
                                        break
                                    }
                                }
                            }
                        }
                        if (lastStation != null) lastStation.clear()
                    }
                    TimeLogger.stopRecord(recordKey)
                }

                // The node is released once its paths are passed on. resultMap[i + 1] is cleared
                // only after its own turn, so the indices taken from nextList stay valid.
                model1.nextList.clear()
                model1.pathList.clear()
                model1.routePairSet.clear()

            }
            resultMap[i].clear()

        }

        println("WOW : 5!")

        TimeLogger.printAllRecords()
        TimeLogger.clearAllRecods()
        resultMap.clear()

        return resultList
    }

}
