/*
 * Keeps per-train attributes in parallel columns from byte fields 1 to 6, each read with a 1-based
 * train index. Line and direction are not stored but looked up in MetroDataStorage.metroRoute
 * through the train's route index, so they depend on that table.
 */
package net.torbeza.tripai.new_struct

import net.torbeza.tripai.new_struct.annotation.FromByte
import net.torbeza.tripai.struct.MetroDataStorage

class MetroTrain(dataArray: ByteArray) : MetroData<MetroTrain>(dataArray) {
    @FromByte(1)
    private val routeIdxArray = ShortArray(size)
    @FromByte(2)
    private val weekTypeArray = ByteArray(size)
    @FromByte(3)
    private val trainTypeIdxArray = ByteArray(size)
    @FromByte(4)
    private val dstStationIdxArray = ShortArray(size)
    @FromByte(5)
    private val scheduleIdxArray = IntArray(size)
    @FromByte(6)
    private val nextTrainIdxArray = IntArray(size)


    fun getRouteIdx(trainIdx: Int) = routeIdxArray[trainIdx - 1].toInt()
    /**
     * Example: train 3 reads routeIdxArray[2] and passes that route to metroRoute.
     */
    fun getLineIdx(trainIdx: Int) = MetroDataStorage.metroRoute.getLineIdx(getRouteIdx(trainIdx))
    fun getDirectionType(trainIdx: Int) = MetroDataStorage.metroRoute.getDirectionType(getRouteIdx(trainIdx))
    fun getWeekType(trainIdx: Int) = weekTypeArray[trainIdx - 1].toInt()
    fun getTrainType(trainIdx: Int) = trainTypeIdxArray[trainIdx - 1].toInt()
    fun getDstStationIdx(trainIdx: Int) = dstStationIdxArray[trainIdx - 1].toInt()
    fun getScheduleIdx(trainIdx: Int) = scheduleIdxArray[trainIdx - 1]
    fun getNextTrainIdx(trainIdx: Int) = nextTrainIdxArray[trainIdx - 1]
}
