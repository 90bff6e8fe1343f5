package net.torbeza.tripai.utility

import com.github.cyranor.hangulparser.HangulParser
import com.github.cyranor.hangulparser.HangulParserException
import java.io.InputStream
import java.io.StringReader
import java.util.Properties
import javax.xml.parsers.DocumentBuilderFactory
import net.torbeza.tripai.utility.Japanese.toRomaji
import org.w3c.dom.Element
import org.xml.sax.InputSource

object Utils {

    /** The log server's base address: `url` in logserver.properties on the class path. */
    private val serverUrl: String by lazy {
        Properties().apply { Utils::class.java.getResourceAsStream("/logserver.properties")!!.use { load(it) } }.getProperty("url")
    }

    @JvmStatic
    fun urlWithRoute(route: String) = serverUrl + route

    /** The value as an SQL string literal: quoted, with its quotes doubled. */
    @JvmStatic
    fun q(value: String) = "'" + value.replace("'", "''") + "'"

    /** Seconds since 1970, as action_timestamp stores it. */
    @JvmStatic
    fun timestamp() = System.currentTimeMillis() / 1000

    @JvmStatic
    fun inputStreamToString(input: InputStream) = String(input.readBytes(), Charsets.UTF_8)

    /**
     * Reads the server's reply:
     * `<dataset code="0"><table><row><col>17</col><col>x</col></row></table></dataset>`,
     * any number of tables, rows and columns. A reply not in this form throws.
     */
    @JvmStatic
    fun xmlToSet(xml: String): DataSet {
        val root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(InputSource(StringReader(xml))).documentElement
        val ds = DataSet()
        ds.code = root.getAttribute("code").toInt()
        for (table in root.children("table")) {
            ds.add(DataTable().apply {
                for (row in table.children("row")) add(DataRow().apply { row.children("col").forEach { add(it.textContent) } })
            })
        }
        return ds
    }

    private fun Element.children(tag: String) = getElementsByTagName(tag).let { nodes -> (0 until nodes.length).map { nodes.item(it) as Element } }

    /**
     * The units a station search compares. Kana, and kanji when langType is Japanese (5), become
     * romaji letters, so kana finds a kanji name; each Hangul syllable becomes its jamo, so a
     * syllable still being typed matches; anything else is one unit a character, lower-cased.
     * Stored n-gram strings are these units joined with "".
     */
    @JvmStatic
    fun separateString(name: String, langType: Int): ArrayList<String> {
        val letter = Letter(name)
        val units = ArrayList<String>()
        if (letter.isKana() || (letter.isHanja() && langType == 5)) {
            name.toRomaji().joinToString("").lowercase().forEach { units += it.toString() }
            return units
        }
        for (c in name.lowercase()) {
            try {
                units += HangulParser.disassemble(c)
            } catch (e: HangulParserException) {
                units += c.toString()
            }
        }
        return units
    }
}
