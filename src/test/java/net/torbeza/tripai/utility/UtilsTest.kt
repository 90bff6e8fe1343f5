/*
 * Checks that Utils.xmlToSet reads the dataset code and gives each table as rows of column
 * strings, decoding &amp; and turning an empty <col/> into "".
 */
package net.torbeza.tripai.utility

import org.junit.Assert.assertEquals
import org.junit.Test

class UtilsTest {

    @Test
    fun xmlToSetReadsCodeTablesRowsAndColumns() {
        val ds = Utils.xmlToSet(
            "<dataset code=\"0\"><table><row><col>17</col><col>a &amp; b</col></row><row><col/></row></table>" +
                "<table><row><col>x</col></row></table></dataset>"
        )

        assertEquals(0, ds.code)
        // The size counts tables, not rows.
        assertEquals(2, ds.size)
        assertEquals(listOf(listOf("17", "a & b"), listOf("")), ds[0])
        assertEquals(listOf(listOf("x")), ds[1])
    }
}
