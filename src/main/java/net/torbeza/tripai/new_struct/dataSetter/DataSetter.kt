/*
 * Writes a value from a buffer position into one typed array slot.
 */
package net.torbeza.tripai.new_struct.dataSetter

import java.nio.ByteBuffer

interface DataSetter {

    fun setData(dataArray: Any, index: Int, buffer: ByteBuffer, position: Int)

}
