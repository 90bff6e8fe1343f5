package net.torbeza.tripai.databuilder

import java.io.File
import java.time.LocalDate

/**
 * One city's plain-text source, `databuilder/cities/<file>.txt` (file as in MetroDataStorage's
 * cityMap). Lines starting with `#` are comments. Names come in the app's language order
 * ko | zh-CN | zh-TW | en | ja (langType 1..5).
 *
 * Header: `city <mapType>`, `weektypes <w>...` (the week types getWeekTypeOfCurrentDay gives for
 * the city), optional `style font=<px> radius=<px> width=<px>` (map drawing sizes).
 * Sections:
 * - `[lines]` `<id> <company> <#rrggbb> <icon 1..4> <type 0 local/1 passenger> | 5 names`;
 *   ids run 1..n without gaps (a line with no stations may stand in for an id the fare rule skips).
 * - `[traintypes]` `<id> | 5 names`, ids 1..n.
 * - `[stations]` `<id> <lat> <lon> <map x> <map y> <label side n|s|e|w|ne|nw|se|sw> | 5 names |
 *   original-language name | aliases, comma-separated`; ids run 1..n without gaps.
 * - `[order]` `<line>: <station>[@group] ...` in running order; the builder makes a route each
 *   way, hop distances from the coordinates (100 m units), fare group 1 unless `@group` is given.
 * - `[timetable]` `<line> <first HH:MM> <last HH:MM> <minutes between stops> <headway>...`, one
 *   headway per week type in the order of `weektypes`; trains leave both ends first..last.
 * - `[transfers]` `<station> <line> <line> <minutes>`; stations on several lines transfer anyway.
 * - `[holidays]` ISO dates.
 * - `[fares]` rows for the city's fare rule in NewLogic: `group <group> <trainType> <fareIdx>`,
 *   `distance <fareIdx> <upTo>:<fare>...`, `station <fareIdx> <a> <b> <fare>`,
 *   `pairs <fareIdx> <upTo>:<fare>...` (a station row for every pair, priced by the shortest
 *   distance), `fixed <line> <a> <line> <b> <fare>`, `discount <company> <a> <b> <fare>`.
 */
class CitySource(val fileName: String) {
    class Line(val id: Int, val company: Int, val colour: Int, val icon: Int, val type: Int, val names: List<String>) {
        var stations = listOf<Int>()
        var groups = listOf<Int>()
        var first = 0
        var last = 0
        var run = 0
        var headways = listOf<Int>()
    }

    class Station(val id: Int, val lat: Float, val lon: Float, val x: Float, val y: Float, val label: String,
                  val names: List<String>, val original: String, val aliases: List<String>)

    class Transfer(val station: Int, val lineA: Int, val lineB: Int, val minutes: Int)

    var mapType = 0
    var weekTypes = listOf<Int>()
    val style = HashMap<String, Float>()
    val lines = sortedMapOf<Int, Line>()
    val trainTypes = sortedMapOf<Int, List<String>>()
    val stations = sortedMapOf<Int, Station>()
    val transfers = ArrayList<Transfer>()
    val holidays = ArrayList<LocalDate>()
    val fares = ArrayList<List<String>>()

    companion object {
        fun read(file: File) = CitySource(file.nameWithoutExtension).apply { parse(file.readLines()) }

        private val space = Regex("\\s+")

        private fun minutes(hhmm: String) = hhmm.split(":").let { it[0].toInt() * 60 + it[1].toInt() }
    }

    private fun parse(text: List<String>) {
        var section = ""
        text.forEachIndexed { n, raw ->
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) return@forEachIndexed
            if (line.startsWith("[")) {
                section = line.removeSurrounding("[", "]")
                return@forEachIndexed
            }
            try {
                parseLine(section, line)
            } catch (e: Exception) {
                throw IllegalArgumentException("$fileName.txt:${n + 1}: $e", e)
            }
        }
        require(lines.keys.toList() == (1..lines.size).toList()) { "$fileName: line ids must run 1..n" }
        require(stations.keys.toList() == (1..stations.size).toList()) { "$fileName: station ids must run 1..n" }
        require(trainTypes.keys.toList() == (1..trainTypes.size).toList()) { "$fileName: train type ids must run 1..n" }
        for (s in stations.values) require(s.aliases.isNotEmpty()) { "$fileName: station ${s.id} needs an alias" }
        for (l in lines.values) if (l.stations.size > 1) require(l.headways.size == weekTypes.size) { "$fileName: line ${l.id} needs a timetable with one headway per week type" }
    }

    private fun parseLine(section: String, line: String) {
        val cols = line.split("|").map { it.trim() }
        val head = cols[0].split(space)
        when (section) {
            "" -> when (head[0]) {
                "city" -> mapType = head[1].toInt()
                "weektypes" -> weekTypes = head.drop(1).map { it.toInt() }
                "style" -> head.drop(1).forEach { style[it.substringBefore("=")] = it.substringAfter("=").toFloat() }
                else -> error("unknown header ${head[0]}")
            }
            "lines" -> lines[head[0].toInt()] = Line(head[0].toInt(), head[1].toInt(),
                (0xFF000000L or head[2].removePrefix("#").toLong(16)).toInt(), head[3].toInt(), head[4].toInt(), cols.subList(1, 6))
            "traintypes" -> trainTypes[head[0].toInt()] = cols.subList(1, 6)
            "stations" -> stations[head[0].toInt()] = Station(head[0].toInt(), head[1].toFloat(), head[2].toFloat(),
                head[3].toFloat(), head[4].toFloat(), head[5], cols.subList(1, 6), cols[6],
                cols[7].split(",").map { it.trim() }.filter { it.isNotEmpty() })
            "order" -> {
                val l = lines[line.substringBefore(":").trim().toInt()]!!
                val items = line.substringAfter(":").trim().split(space)
                l.stations = items.map { it.substringBefore("@").toInt() }
                l.groups = items.map { it.substringAfter("@", "1").toInt() }
            }
            "timetable" -> lines[head[0].toInt()]!!.apply {
                first = minutes(head[1])
                last = minutes(head[2])
                run = head[3].toInt()
                headways = head.drop(4).map { it.toInt() }
            }
            "transfers" -> transfers += Transfer(head[0].toInt(), head[1].toInt(), head[2].toInt(), head[3].toInt())
            "holidays" -> head.forEach { holidays += LocalDate.parse(it) }
            "fares" -> fares += head
            else -> error("unknown section [$section]")
        }
    }
}
