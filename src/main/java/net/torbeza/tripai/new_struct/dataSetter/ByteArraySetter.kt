/*
 * Copies the one byte at an absolute buffer position into a ByteArray slot without moving the
 * buffer's position. Any other array type fails the cast.
 */
package net.torbeza.tripai.new_struct.dataSetter

import java.nio.ByteBuffer

class ByteArraySetter : DataSetter {

    override fun setData(dataArray: Any, index: Int, buffer: ByteBuffer, position: Int) {
        (dataArray as ByteArray)[index] = buffer[position]
    }

    /**
     * One shared instance, created on the first read of instance.
     */
    companion object {
        private var cachedInstance: ByteArraySetter? = null

        val instance: ByteArraySetter
            get() {
                var setter = cachedInstance
                if (setter == null) {
                    setter = ByteArraySetter()
                    cachedInstance = setter
                }
                return setter
            }
    }

}
