package net.torbeza.tripai.struct

import net.torbeza.tripai.utility.Crypto

/**
 * DATA_NULL marks no city; the other ids are distinct positive values.
 */
const val DATA_NULL = -1
const val DATA_SEOUL = 1
const val DATA_SINGAPORE = 2
const val DATA_TAIPEI = 3
const val DATA_OSAKA = 4
const val DATA_TOKYO = 5
const val DATA_HONGKONG = 6
const val DATA_BUSAN = 7
const val DATA_SHANGHAI = 8
const val DATA_BEIJING = 9
const val DATA_DAEGU = 10
const val DATA_BANGKOK = 11
const val DATA_KAOHSIUNG = 12

fun ByteArray.gzipInflate(): String { return Crypto.gzipInflate(this) }
fun ByteArray.gzipInflateData(): ByteArray {  return Crypto.gzipInflateData(this) }
/**
 * Reads the byte as unsigned: -1 becomes 255.
 */
fun Byte.unsignedToSigned() = if (this < 0) this + 0x100 else this.toInt()
fun Short.unsignedToSigned() = if (this < 0) this + 0x10000 else this.toInt()
/**
 * Returns Long because the unsigned value can exceed Int: -1 becomes 4294967295.
 */
fun Int.unsignedToSigned() = if (this < 0) this + 0x100000000L else this.toLong()
