/*
 * Holds per-line attributes indexed by line id. Row lineId - 1 of each parallel array describes
 * line lineId.
 */
package net.torbeza.tripai.new_struct

import androidx.annotation.ColorInt

import net.torbeza.tripai.new_struct.annotation.FromByte
import net.torbeza.tripai.struct.signedToUnsigned

class MetroLine(data: ByteArray) : MetroData<MetroLine>(data) {
    @FromByte(1) private val compIdxArray = ByteArray(size) // uint8
    @FromByte(2) private val lineIdArray = ByteArray(size) // uint8
    @FromByte(3) private val lineColorArray = IntArray(size)
    @FromByte(4) private val lineIconIdxArray = ByteArray(size) // uint8
    /*
     * 0 -> local train
     * 1 -> passenger train
     */
    @FromByte(5) private val lineTypeArray = ByteArray(size) // uint8

    fun getCompIdx(lineId: Int): Int {
        // The company index is read with toInt() and keeps the byte's sign, unlike getLineId.
        return compIdxArray[lineId - 1].toInt()
    }

    fun getLineId(lineId: Int): Int {
        return lineIdArray[lineId - 1].signedToUnsigned()
    }

    @ColorInt
    fun getLineColor(lineId: Int): Int {
        return lineColorArray[lineId - 1]
    }

    fun getLineIconIdx(lineId: Int): Int {
        return lineIconIdxArray[lineId - 1].toInt()
    }

    /**
     * Both predicates read the same line-type byte, so any other stored value makes both false.
     */
    fun isLocalTrain(lineId: Int): Boolean {
        return getLineType(lineId) == 0
    }

    fun isPassengerTrain(lineId: Int): Boolean {
        return getLineType(lineId) == 1
    }

    fun getLineType(lineId: Int): Int {
        return lineTypeArray[lineId - 1].toInt()
    }
}
