/*
 * Reads two bytes at an absolute buffer position, in the buffer's byte order, as a short into a
 * ShortArray slot. The position is left unmoved.
 */
package net.torbeza.tripai.new_struct.dataSetter

import java.nio.ByteBuffer

class ShortArraySetter : DataSetter {

    override fun setData(dataArray: Any, index: Int, buffer: ByteBuffer, position: Int) {
        (dataArray as ShortArray)[index] = buffer.getShort(position)
    }

    /**
     * Lazily creates a single shared setter and then reuses it.
     */
    companion object {
        private var cachedInstance: ShortArraySetter? = null

        val instance: ShortArraySetter
            get() {
                var setter = cachedInstance
                if (setter == null) {
                    setter = ShortArraySetter()
                    cachedInstance = setter
                }
                return setter
            }
    }

}
