/*
 * Reads four bytes at an absolute buffer position, in the buffer's byte order, as an int into an
 * IntArray slot. The position is left unmoved.
 */
package net.torbeza.tripai.new_struct.dataSetter

import java.nio.ByteBuffer

class IntArraySetter : DataSetter {

    override fun setData(dataArray: Any, index: Int, buffer: ByteBuffer, position: Int) {
        (dataArray as IntArray)[index] = buffer.getInt(position)
    }

    /**
     * Lazily creates a single shared setter and then reuses it.
     */
    companion object {
        private var cachedInstance: IntArraySetter? = null

        val instance: IntArraySetter
            get() {
                var setter = cachedInstance
                if (setter == null) {
                    setter = IntArraySetter()
                    cachedInstance = setter
                }
                return setter
            }
    }

}
