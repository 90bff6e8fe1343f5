/*
 * Stores a set of route criteria as bits in one byte. The companion hands out single-bit
 * instances. setPathType ORs more bits in and hasPathType tests for them. Equality and hash depend
 * on the bits alone.
 */
package net.torbeza.tripai.enumType

import kotlin.experimental.and
import kotlin.experimental.or

class PathType private constructor() {
    private var data: Byte = 0
    var isMultiValue = false // 如果是其中一個值 則是false, 如果是多個值 則是true
        private set

    constructor(type: Byte) : this() {
        data = type
    }

    fun setPathType(type: PathType) {
        this.data = (this.data or type.data)
        this.isMultiValue = true
    }

    /**
     * Adds bits and clears none, so 0b0001 followed by 0b1000 gives 0b1001. The call marks the
     * value as multi even when the bit was already set.
     */
    fun setPathType(type: Byte) {
        this.data = (this.data or type)
        this.isMultiValue = true
    }

    /**
     * True only when every bit of type is set here. For example, 0b0011 holds 0b0010 but not
     * 0b0110. A zero type always matches.
     */
    fun hasPathType(type: Byte): Boolean {
        if ((this.data and type) == type)
            return true
        return false
    }

    fun hasPathType(type: PathType) = this.hasPathType(type.data)

    override fun equals(other: Any?): Boolean {
        if (other !is PathType) return false

        return other.data == this.data
    }

    override fun hashCode(): Int {
        return data * 31
    }


    companion object {
        private val noneType = PathType(0b0000)
        private val recommendType = PathType(0b0001)
        private val minFareType = PathType(0b0010)
        private val minTransferType = PathType(0b0100)
        private val minTimeType = PathType(0b1000)

        fun getRecommendType() = recommendType
        fun getMinFareType() = minFareType
        fun getMinTransferType() = minTransferType
        fun getMinTimeType() = minTimeType
    }
}
