package net.torbeza.tripai.struct

import androidx.annotation.IntDef
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention
import kotlin.math.max
import kotlin.math.sqrt

data class PublicPath(val lineIdList: ArrayList<Int> = ArrayList(),
                      val stationIdList: ArrayList<Int> = ArrayList(),
                      val routeIdList: ArrayList<Int> = ArrayList(),
                      val routeSeqStart: ArrayList<Int> = ArrayList(),
                      val routeSeqEnd: ArrayList<Int> = ArrayList(),
                      val distanceList: ArrayList<Int> = ArrayList(),
                      var fareIdList: ArrayList<Int> = ArrayList(),

                      val transferList: ArrayList<Int> = ArrayList(), // List of index of stationIdList
                                                                      // where you need to transfer
                      val transferTimeList: ArrayList<Int> = ArrayList(), // times for indirect transfers

                      val directList: ArrayList<Int> = ArrayList(), // List of index of stationIdList
                                                                    // - represents whether each transfer/station transfer is direct transfer

                      val fareList: ArrayList<Int> = ArrayList(),
                      val depTimeList: ArrayList<Int> = ArrayList(),
                      val destTimeList: ArrayList<Int> = ArrayList(),
                      val stationTimeList: ArrayList<Int> = ArrayList(), // between stations

                      val trainIdList: ArrayList<Int> = ArrayList(),
                      val trainTypeList: ArrayList<Int> = ArrayList(),
                      val trainDirectionList: ArrayList<Int> = ArrayList(),
                      val trainDestinationList: ArrayList<Int> = ArrayList(),
                      val trainModelList: ArrayList<TrainModel> = ArrayList(),

                      var indirectDepStation: Int = -1, // -1 = None - Actual Departure Station Id
                                                        // if not -1, walking required from user's position
                      var indirectDestStation: Int = -1, // -1 = None - Actual Destination Station Id
                                                        // if not -1, walking required to user's destination

                      val mapType: Int = DATA_NULL, // Map type of path
                      var time: Int = -1,
                      @field:RecommendType private var recommendType: Int = 0,
                      private var usingLineList: ArrayList<Int>? = null) {
    val walkToDep: Boolean
        get() {
            return indirectDepStation >= 0
        }

    val walkToDest: Boolean
        get() = indirectDestStation >= 0

    // First departure time of the path,
    // or the specified time when walking to the departure station is required
    val depTime: Int
        get() = if (!walkToDep) depTimeList.first() else time

    // Last arrival time of the path,
    // plus a margin of 5 minutes when walking to the destination is required
    val destTime: Int
        get() = if (!walkToDest) destTimeList.last() else destTimeList.last() + 5

    // Sum of all valid fares
    val fare: Int
        get() {
            var fare = 0

            val fareListWithoutInvalid = fareList
                    .filter { it >= 0 } // Skip negative (invalid) cells

            for (f in fareListWithoutInvalid)
                fare += f

            return fare
        }

    val transferCount: Int
        get() {
            // Direct transfers do not count as changes, and each walk to or from a station counts
            // as one.
            var transferCount = transferList.size - directList.size

            if (walkToDep) transferCount++
            if (walkToDest) transferCount++

            return transferCount
        }

    val penalty: Float
        get() {
            // Example: a 60-minute trip (destTime - time) with 4 transfers and a fare of 1000
            // under factor 20 gives 60 + 2 * max(10, 6) + 50 = 130. Transfers weigh at least 10
            // each unit of their square root, and more on long trips.
            return (destTime - time).toFloat() +
                    sqrt(transferCount.toFloat()) * max(10f, 0.1f * (destTime - time)) +
                    fare.toFloat() / fareFactor
        }

    // Computed once, on first use, so penalty throws when mapType is -1 or unknown.
    private val fareFactor: Float by lazy {
        var f = 20f

        when (mapType) {
            DATA_NULL -> throw NotInitializedException("mapType")
            DATA_SEOUL, DATA_BUSAN, DATA_DAEGU -> f = 200f
            DATA_SINGAPORE, DATA_OSAKA, DATA_TOKYO -> f = 20f
            DATA_TAIPEI, DATA_KAOHSIUNG -> f = 5f
            DATA_HONGKONG -> f = 1.3f
            DATA_SHANGHAI, DATA_BEIJING -> f = 1.2f
            DATA_BANGKOK -> f = 1f
            else -> throw InvalidMapTypeException(mapType)
        }

        return@lazy f
    }

    // Returns Transfer Index from StationIdIdx
    fun getTransferIdx(idx: Int): Int {
        var i = 0

        for (t in transferList) {
            // Counts transfers at or before idx. With transferList [3, 7], idx 5 gives 1 and idx 7
            // gives 2, so a transfer station starts the new segment.
            if (idx >= t) i++
        }

        return i
    }

    // Returns nearest fareListIdx behind correspond to stationIdList
    fun getFareListIdx(idx: Int): Int {
        // Walks back from idx to the nearest non-negative fare and returns -1 if there is none.
        // fareList must hold at least idx + 1 entries.
        for (k in idx downTo 0) {
            if (fareList[k] >= 0) return k
        }

        return -1
    }

    // Add preferring pathfinding method
    fun addRecommendType(@RecommendType type: Int) {
        // Bits only accumulate. No call removes a type once it is set.
        recommendType = recommendType or type
    }

    // Get index in stationIdList of the first station between the previous transfer
    // and this transferIdx-th transfer
    fun getFirstStationIdxFromTransfer(transferIdx: Int): Int {
        return if (transferIdx == 0) {
            0
        } else {
            transferList[transferIdx - 1]
        }
    }

    // Get index in stationIdList of the last station between the previous transfer
    // and this transferIdx-th transfer
    fun getLastStationIdxFromTransfer(transferIdx: Int): Int {
        return if (transferIdx == transferList.size) {
            stationIdList.size - 1
        } else {
            // With transferList [3, 7], segment 0 ends at station 2, the one before the transfer
            // station.
            transferList[transferIdx] - 1
        }
    }

    fun getDistanceByBetweenStations(firstStationIdx: Int, secondStationIdx: Int): Int {
        var dist = 0

        // distanceList[i] covers the hop from station i - 1 to i. From 2 to 4 sums entries 3 and
        // 4. If second <= first, the result is 0.
        for (i in (firstStationIdx + 1)..secondStationIdx) {
            dist += distanceList[i]
        }

        return dist
    }

    @IntDef(RECOMMEND_BEST, RECOMMEND_TIME, RECOMMEND_FARE, RECOMMEND_TRANSFER)
    @Retention(AnnotationRetention.SOURCE)
    annotation class RecommendType

    fun getRecommendTypes(): ArrayList<Int> {
        var ret: ArrayList<Int> = ArrayList<Int>()

        // Types are returned in this fixed order, whatever order they were added in.
        if (recommendType and RECOMMEND_BEST != 0)
            ret.add(RECOMMEND_BEST)

        if (recommendType and RECOMMEND_TIME != 0)
            ret.add(RECOMMEND_TIME)

        if (recommendType and RECOMMEND_FARE != 0)
            ret.add(RECOMMEND_FARE)

        if (recommendType and RECOMMEND_TRANSFER != 0)
            ret.add(RECOMMEND_TRANSFER)

        return ret
    }

    // Returns lineId list of using lines.
    fun getUsingLineList(): ArrayList<Int> {
        // Once built, the list is reused even if the other lists change later or are cleared.
        if (usingLineList != null) return usingLineList as ArrayList<Int>

        var ret = ArrayList<Int>()

        // Dynamically adds lines which actual boarding occur
        for (i in 0..transferList.size) {
            if (i + 1 < lineIdList.size) {
                // Skip the line when it continues to the next one through a direct transfer
                if (lineIdList[i] != lineIdList[i + 1] ||
                        !directList.contains(transferList[i])) {
                    ret.add(lineIdList[i])
                }
            } else {
                ret.add(lineIdList[i])
            }
        }

        usingLineList = ret
        return ret
    }

    // Copies the path with new lists
    fun copy(): PublicPath {
        // The cached usingLineList is passed as is, so the copy and the original share it.
        return PublicPath(ArrayList(lineIdList), ArrayList(stationIdList), ArrayList(routeIdList),
                ArrayList(routeSeqStart), ArrayList(routeSeqEnd), ArrayList(distanceList), ArrayList(fareIdList),
                ArrayList(transferList), ArrayList(transferTimeList), ArrayList(directList), ArrayList(fareList),
                ArrayList(depTimeList), ArrayList(destTimeList), ArrayList(stationTimeList), ArrayList(trainIdList),
                ArrayList(trainTypeList), ArrayList(trainDirectionList), ArrayList(trainDestinationList),
                ArrayList(trainModelList), indirectDepStation, indirectDestStation, mapType, time, recommendType,
                usingLineList)
    }

    // The scalar fields, recommendType and the cached usingLineList are kept.
    fun clear() {
        lineIdList.clear()
        stationIdList.clear()
        routeIdList.clear()
        routeSeqStart.clear()
        routeSeqEnd.clear()
        distanceList.clear()
        fareIdList.clear()
        transferList.clear()
        transferTimeList.clear()
        directList.clear()
        fareList.clear()
        depTimeList.clear()
        destTimeList.clear()
        stationTimeList.clear()
        trainIdList.clear()
        trainTypeList.clear()
        trainDirectionList.clear()
        trainDestinationList.clear()
        trainModelList.clear()
    }

    companion object {
        // Recommendation method type
        // combination supported
        const val RECOMMEND_BEST = 0x01
        const val RECOMMEND_TIME = 0x02
        const val RECOMMEND_FARE = 0x04
        const val RECOMMEND_TRANSFER = 0x08
    }
}
