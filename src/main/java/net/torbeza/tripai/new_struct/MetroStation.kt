/*
 * Stores each station's id and first schedule row, both read with a 1-based station index, and
 * works out where that station's block of rows in MetroDataStorage.metroStationSchedule ends. It
 * also keeps three n-gram tables per station, filled by initBleuArray from name lists, with each
 * slot starting as three empty string arrays.
 */
package net.torbeza.tripai.new_struct

import net.torbeza.tripai.new_struct.annotation.FromByte
import net.torbeza.tripai.struct.MetroDataStorage
import net.torbeza.tripai.utility.NgramSearcher
import net.torbeza.tripai.utility.Utils

class MetroStation(data: ByteArray) : MetroData<MetroStation>(data) {
    @FromByte(1)
    private val stationIdArray = ShortArray(size)
    @FromByte(2)
    private val stationScheduleIdxArray = IntArray(size)

    val stationBleuNGrameArray = Array<Array<Array<String>>>(size) { Array(3) { arrayOf() } }
    val stationOriginalBleuNGrameArray = Array<Array<Array<String>>>(size) { Array(3) { arrayOf() } }
    val stationExtraBleuNGrameArray = Array<Array<Array<String>>>(size) { Array(3) { arrayOf() } }


    fun getStationId(stationIdx: Int) = stationIdArray[stationIdx - 1]

    fun getStationScheduleIdx(stationIdx: Int) = stationScheduleIdxArray[stationIdx - 1]
    // The limit is the schedule start of the next station that has one (0 and Int.MAX_VALUE mark none)
    fun getStationScheduleLimit(stationIdx: Int): Int { return when {
        (stationIdx == stationIdArray.size) -> MetroDataStorage.metroStationSchedule.size
        (stationScheduleIdxArray[stationIdx] == 0) -> MetroDataStorage.metroStationSchedule.size
        (stationScheduleIdxArray[stationIdx] == Int.MAX_VALUE) -> {
            (stationIdx + 1 until stationIdArray.size).forEach {
                if (stationScheduleIdxArray[it] == 0) return@getStationScheduleLimit MetroDataStorage.metroStationSchedule.size
                else if (stationScheduleIdxArray[it] != Int.MAX_VALUE) return@getStationScheduleLimit stationScheduleIdxArray[it]
            }
            return@getStationScheduleLimit MetroDataStorage.metroStationSchedule.size
        }
        else -> stationScheduleIdxArray[stationIdx]
    } }


    /**
     * Each list fills slots by 0-based position, so a list longer than size throws. Extra names go
     * through Utils.separateString with the current langType and are joined back together before
     * their n-grams are built.
     */
    fun initBleuArray(stationNGramArray: Array<String>, stationOriginalNGram: Array<String> = arrayOf(), stationExtraNGram: Array<String> = arrayOf()) {
        stationNGramArray.forEachIndexed { bleuStationIdx, targetStationName -> stationBleuNGrameArray[bleuStationIdx] = NgramSearcher.createBleuNgram(targetStationName) }
        stationOriginalNGram.forEachIndexed { idx, originalStationName -> stationOriginalBleuNGrameArray[idx] = NgramSearcher.createBleuNgram(originalStationName) }
        stationExtraNGram.forEachIndexed { idx, extraStationName -> stationExtraBleuNGrameArray[idx] = NgramSearcher.createBleuNgram(Utils.separateString(extraStationName, MetroDataStorage.langType).joinToString("")) }
    }
}
