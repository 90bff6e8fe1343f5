/*
 * Finds a station's next departure at or after a requested time within that station's block of
 * rows, whose bounds come from MetroDataStorage.metroStation. Each row packs a departure time and
 * a train index into one int.
 */
package net.torbeza.tripai.new_struct

import net.torbeza.tripai.new_struct.annotation.FromByte
import net.torbeza.tripai.struct.MetroDataStorage
import kotlin.math.ceil

class MetroStationSchedule(dataArray: ByteArray) : MetroData<MetroStationSchedule>(dataArray) {
    // Packed as departure time * 300000 + train index
    @FromByte(1)
    private val depTimeTrainIdxArray = IntArray(size)


    fun getDepTime(scheduleIdx: Int) = depTimeTrainIdxArray[scheduleIdx] / 300000
    fun getTrainIdx(scheduleIdx: Int) = depTimeTrainIdxArray[scheduleIdx] % 300000

    /**
     * Probes the rounded-up middle of the block. If that row is too early it scans upward and
     * returns -1 if nothing is late enough; otherwise it scans downward. Example: times
     * 600,610,620,630 at rows 10-13 and a request of 615 give midpoint 12; 620 is late enough and
     * row 11 is earlier, so 12 is returned.
     */
    fun searchStationSchedule(stationIdx: Int, reqDepTime: Int): Int {
        val stationScheduleIdx = MetroDataStorage.metroStation.getStationScheduleIdx(stationIdx)
        val stationScheduleLimit = MetroDataStorage.metroStation.getStationScheduleLimit(stationIdx) - 1
        val stationSearchScheduleIdx = ceil((stationScheduleIdx + stationScheduleLimit) / 2F).toInt()

        return if (getDepTime(stationSearchScheduleIdx) < reqDepTime) {
            increaseIdx(reqDepTime, stationSearchScheduleIdx + 1, stationScheduleLimit)
        } else {
            decreaseIdx(reqDepTime, stationScheduleIdx + 1, stationSearchScheduleIdx)
        }
    }

    private tailrec fun increaseIdx(reqDepTime: Int, idx: Int, limit: Int): Int = when {
        (idx > limit) -> -1
        (getDepTime(idx) < reqDepTime) -> when (idx) {
            limit -> -1
            else -> increaseIdx(reqDepTime, idx + 1, limit)
        }
        else -> idx
    }

    /**
     * limit is one past the block start; reaching it returns the block start itself.
     */
    private tailrec fun decreaseIdx(reqDepTime: Int, limit: Int, idx: Int): Int = when {
        (idx < limit) -> limit - 1
        (getDepTime(idx - 1) < reqDepTime) -> idx
        else -> when (idx) {
            limit -> limit - 1
            else -> decreaseIdx(reqDepTime, limit, idx - 1)
        }
    }
}
