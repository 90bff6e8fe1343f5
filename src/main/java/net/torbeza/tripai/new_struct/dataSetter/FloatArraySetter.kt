/*
 * Reads four bytes at an absolute buffer position, in the buffer's byte order, as a float into a
 * FloatArray slot. The position is left unmoved.
 */
package net.torbeza.tripai.new_struct.dataSetter

import java.nio.ByteBuffer

class FloatArraySetter : DataSetter {

    override fun setData(dataArray: Any, index: Int, buffer: ByteBuffer, position: Int) {
        (dataArray as FloatArray)[index] = buffer.getFloat(position)
    }

    /**
     * Lazily creates a single shared setter and then reuses it.
     */
    companion object {
        private var cachedInstance: FloatArraySetter? = null

        val instance: FloatArraySetter
            get() {
                var setter = cachedInstance
                if (setter == null) {
                    setter = FloatArraySetter()
                    cachedInstance = setter
                }
                return setter
            }
    }

}
