package net.torbeza.tripai.activity

import java.security.InvalidParameterException
import net.torbeza.tripai.struct.MetroDataStorage
import net.torbeza.tripai.struct.PublicPath
import net.torbeza.tripai.struct.TrainModel

class NewLogic{

    /**
     * Appends one train leg to targetPath. Per-leg lists get one entry each, while the per-stop
     * lists get one entry per scheduled stop. Throws InvalidParameterException on any negative
     * index or when a start index is not below its end.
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
        val trainDirection = MetroDataStorage.metroTrain.getDirectionType(routeId)
        targetPath.trainDirectionList.add(trainDirection)
        val lineId = MetroDataStorage.metroRoute.getLineIdx(routeId)
        targetPath.lineIdList.add(lineId)
        targetPath.routeIdList.add(routeId)
        targetPath.routeSeqStart.add(routeStartIdx)
        targetPath.routeSeqEnd.add(routeEndIdx)
        targetPath.depTimeList.add(trainModel.depTime)
        targetPath.destTimeList.add(trainModel.destTime)
        targetPath.trainTypeList.add(trainModel.trainType)
        if (transferTime > -1) {
            targetPath.transferTimeList.add(transferTime)
            // Records the stop index where this leg begins, which is the list size before this
            // leg's stops are added. A transferTime of -1 or less marks a leg with no transfer.
            targetPath.transferList.add(targetPath.stationIdList.size)
        }
        if (scheduleStartIdx > scheduleEndIdx)
            return targetPath
        for (scheduleIdx in scheduleStartIdx..scheduleEndIdx) {
            val stationIdx = MetroDataStorage.metroSchedule.getStationIdx(scheduleIdx)
            if (scheduleIdx > scheduleStartIdx) {
                var distance = 0
                // The distance of the first route station passed is not counted.
                var addLater = true
                try {
                    // Walks the route forward from the last matched position until it reaches this
                    // stop. routeStartIdx is never reset, so each stop resumes where the previous
                    // one matched. A stop that never appears runs past the array end, and the
                    // catch rethrows that exception unchanged.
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
                // Each distanceArray entry counts as the gap into that position, so the starting
                // position's own entry is skipped. For example, moving from position 4 to a stop
                // at position 6 records distanceArray[5] + distanceArray[6].
                distance = distance + distanceArray[routeStartIdx].toInt()
                targetPath.distanceList.add(distance)
            } else {
                targetPath.distanceList.add(0)
            }
            val stationIdxOld = targetPath.stationIdList.indexOf(stationIdx)
            // The path is dropped (null) if the stop already appears after the first entry and
            // before the last one. Repeating the last stop, as happens at a transfer, or the very
            // first stop is allowed.
            if (stationIdxOld > 0 && targetPath.stationIdList.size - 1 > stationIdxOld)
                return null
            targetPath.stationIdList.add(stationIdx)
            targetPath.fareIdList.add(routeStationGroupIdxArray[routeStartIdx].toInt())
            targetPath.stationTimeList.add(MetroDataStorage.metroSchedule.getArrTime(scheduleIdx))
        }
        return targetPath
    }

    /**
     * A count of zero or less adds nothing, which covers lineIdList.size - 2 on short paths.
     */
    private fun <T> fill(list: ArrayList<T>, obj: T, count: Int) {
        (0 until count).forEach { list.add(obj) }
    }

    private fun <T> addFirst(list: ArrayList<T>, obj: T){
        list.add(0, obj)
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

            // A consecutive duplicate is passed over on its own. The first values are compared
            // only when neither side skipped in this round. For example, [x,x,y] matches [x,y].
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
        // True only when both lists are consumed together.
        return a == list.size && b == other.size
    }

    private fun contains(set: HashSet<Int>, array: ShortArray): Boolean {
        // An empty array gives false.
        array.forEach { if (set.contains(it.toInt())) return true }
        return false
    }

    fun setSeoulFare(pathList: ArrayList<PublicPath>) {
        // Needs a non-empty pathList whose first path has at least one station, otherwise first()
        // throws.
        val minDistance =  getMinDistance(
            pathList.first().stationIdList.first(),
            pathList.first().stationIdList.last(),
            294 to 13
        )

        val set1 = hashSetOf(573, 315, 538, 170, 543, 239, 386, 387, 223, 441, 377, 12, 83, 226, 24, 97, 108, 558)
        val set2 = hashSetOf(488, 487, 56, 455, 428, 550)
        val set3 = hashSetOf(487, 605, 606, 607, 608, 609)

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
            // The strict < means the earlier path wins a tie. A path whose distance is 9999 or
            // more is never chosen, and tempRoute stays an empty PublicPath. specialDistance2 is
            // taken only from a chosen path where set1 membership changes on some non-transfer
            // segment.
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
        // all() is true for an empty list, so an empty tempRoute lands in type 1.
        if (tempRoute.lineIdList.all {it == 10 || it == 23}) {
            type = 1
        } else {
            var a = false
            var b = false
            (0 until tempRoute.stationIdList.size).forEach {idx ->
                val transferIdx = tempRoute.getTransferIdx(idx)
                if (tempRoute.lineIdList[transferIdx] == 10) {
                    if (set2.contains(tempRoute.stationIdList[idx]))
                        b = true
                    else
                        a = true
                }
                // return@forEach only ends the current iteration. Later indices still run, but
                // type stays 2.
                if (a && b) {
                    type = 2
                    return@forEach
                }
            }
        }

        if (type == 0)
            type = 3

        val firstStationFare: Int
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
            // Type 2 always has at least one line-10 leg, so the index is never -1.
            val firstStationIdx = tempRoute.lineIdList.indexOf(10)
            val trainType = tempRoute.trainTypeList[firstStationIdx]
            val fromTo: Pair<Int, Int>
            var extraFare = 0
            val fareType: Int = 10
            val excludedDistance: Int

            // When trainType is not 1, a fixed span ending at 550 is used, with 200 added when 488
            // is on the path. Otherwise the span runs from the first to the last set2 stop on
            // line-10 legs.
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
                var a = true
                var s1 = -1
                var s2 = -1
                var distance = 0
                (0 until tempRoute.stationIdList.size).forEach {idx ->
                    val transferIdx = tempRoute.getTransferIdx(idx)
                    if (tempRoute.lineIdList[transferIdx] != 23) {
                        val s = tempRoute.stationIdList[idx]
                        if (tempRoute.lineIdList[transferIdx] == 10 && set2.contains(s)) {
                            if (s == 488)
                                extraFare += 200
                            if (s1 == -1)
                                s1 = tempRoute.stationIdList[idx]
                            s2 = tempRoute.stationIdList[idx]
                            if (a)
                                a = false
                            else
                                distance += tempRoute.distanceList[idx]
                        }
                    }
                }
                fromTo = s1 to s2
                excludedDistance = distance
            }

            val baseFare = MetroDataStorage.metroFareFixed.searchFare(fareType, fromTo.first, fareType, fromTo.second)
            // A negative baseFare counts as 0 before extraFare is added.
            val fare = (if (baseFare >= 0) baseFare else 0) + extraFare

            // Removes the distances that are already priced, or set aside, from minDistance before
            // the distance tiers are applied.
            val additionalDistance = minDistance - specialDistance2 - excludedDistance - specialDistance1
            firstStationFare = if (additionalDistance <= 0) {
                fare
            } else if (additionalDistance > 500) {
                // Above 500, the result is 2050 plus 100 for each started 80. For example, 661
                // gives 161/80 = 2 plus a remainder, so fare + 2350. The tiers meet at 500, where
                // 1250 + 8*100 = 2050.
                fare + 2050 + (((additionalDistance - 500) / 80) * 100) + (if ((additionalDistance - 500) % 80 > 0) 100 else 0)
            } else if (additionalDistance <= 100) {
                fare + 1250
            } else {
                // From 101 to 500, the result is 1250 plus 100 for each started 50 above 100. For
                // example, 230 gives 2*100 + 100, so fare + 1550.
                fare + 1250 + (((additionalDistance - 100) / 50) * 100) + (if ((additionalDistance - 100) % 50 > 0) 100 else 0)
            }
        } else {
            // This uses the same tiers as type 2 but without a base fare. It gives 0 when no
            // distance remains.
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
            val currentStation = if (it.lineIdList.contains(17)) {
                firstStationFare + 1000
            } else {
                firstStationFare
            }

            val additionalStation = (if (it.lineIdList.contains(20)) 300 else 0) +
                    (if (it.lineIdList.contains(21)) 200 else 0)

            val doubleMuodang = (it.lineIdList[it.getTransferIdx(it.stationIdList.indexOf(211))] == 17) &&
                    (it.lineIdList[it.getTransferIdx(it.stationIdList.indexOf(569))] == 17) &&
                    (it.stationIdList.contains(211) && it.stationIdList.contains(512) &&
                            it.stationIdList.contains(569))

            var totalFare = currentStation + additionalStation + (if (doubleMuodang) 200 else 0)

            // This applies only when 573 or 12 is an intermediate stop, not the first or last one.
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
                    // Adds 100 for every 40 units, plus one more step. For example, 30 gives 100
                    // and 85 gives 300.
                    totalFare += ((distance / 40) + 1) * 100
                }
            }

            // Any positive total gets a flat 100 added.
            if (totalFare > 0)
                totalFare += 100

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

}
