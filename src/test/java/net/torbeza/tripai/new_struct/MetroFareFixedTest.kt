/*
 * Writes fare tables byte by byte in little-endian order and checks the lookups: MetroFareFixed by
 * a pair of line and station, and MetroFareDistance by a fare index and a distance. A missing fare
 * gives -1.
 */
package net.torbeza.tripai.new_struct

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Test

class MetroFareFixedTest {

    /** Records of depLine b, depStation s, arrLine b, arrStation s, fare s, little-endian. */
    private fun table(vararg rows: IntArray): ByteArray {
        // Each record takes 1 + 2 + 1 + 2 + 2 = 8 bytes.
        val buffer = ByteBuffer.allocate(rows.size * 8).order(ByteOrder.LITTLE_ENDIAN)
        for (r in rows) {
            buffer.put(r[0].toByte()).putShort(r[1].toShort()).put(r[2].toByte())
                .putShort(r[3].toShort()).putShort(r[4].toShort())
        }
        return buffer.array()
    }

    @Test
    fun searchFareFindsTheStoredFareInEitherDirectionAndLineOrder() {
        val fares = MetroFareFixed(
            table(intArrayOf(1, 2, 1, 5, 1250), intArrayOf(2, 2, 3, 5, 1400), intArrayOf(1, 4, 1, 9, 900))
        ).init()

        assertEquals(3, fares.size)
        assertEquals(1250, fares.searchFare(1, 2, 1, 5))
        assertEquals(1400, fares.searchFare(3, 5, 2, 2))
        assertEquals(900, fares.searchFare(1, 9, 1, 4))
        // Both stations exist in the table, but no single row joins them.
        assertEquals(-1, fares.searchFare(1, 2, 1, 9))
        assertEquals(-1, fares.searchFare(4, 2, 4, 5))
    }

    @Test
    fun distanceFareTakesTheFareIndexsRowsAndAnIndexWithoutRowsHasNoFare() {
        val rows = listOf(intArrayOf(1, 10, 1250), intArrayOf(1, 50, 1350), intArrayOf(3, 10, 900))
        // Each record takes 1 + 2 + 2 = 5 bytes: fare index, distance, fare.
        val buffer = ByteBuffer.allocate(rows.size * 5).order(ByteOrder.LITTLE_ENDIAN)
        for (r in rows) buffer.put(r[0].toByte()).putShort(r[1].toShort()).putShort(r[2].toShort())
        val fares = MetroFareDistance(buffer.array()).init()

        // For index 1, a distance of 60 is past both rows at 10 and 50, and the test expects the
        // row at 50.
        assertEquals(1350, fares.searchFare(1, 60))
        assertEquals(900, fares.searchFare(3, 10))
        // Index 2 has no rows.
        assertEquals(-1, fares.searchFare(2, 10))
    }
}
