/*
 * Holds per-route attributes indexed by 1-based route id. The Short overloads widen the id and
 * delegate, so both types share one lookup.
 */
package net.torbeza.tripai.new_struct

import net.torbeza.tripai.new_struct.annotation.FromByte
import net.torbeza.tripai.struct.signedToUnsigned

class MetroRoute(data: ByteArray) : MetroData<MetroRoute>(data) {
    @FromByte(1) private val lineIdxArray = ByteArray(size) // uint8
    /*
     * 0 -> in/out      把上面是當作這條線的內線(inner line)，下面是外線(outer line)
     * 1 -> direct      上面為往北端(有起點且有終點)，下面為南端(有起點且有終點)
     * 2 -> none
     * 3 -> inverse     反過來
     */
    @FromByte(2) private val lineDirectionTypeArray = ByteArray(size)

    fun getLineIdx(routeId: Short): Int = getLineIdx(routeId.toInt())

    fun getLineIdx(routeId: Int): Int {
        // Route 1 reads row 0. The line index is read through signedToUnsigned, while the
        // direction type below uses plain toInt().
        return lineIdxArray[routeId - 1].signedToUnsigned()
    }

    fun getDirectionType(routeId: Short): Int = getDirectionType(routeId.toInt())

    fun getDirectionType(routeId: Int): Int {
        return lineDirectionTypeArray[routeId - 1].toInt()
    }
}
