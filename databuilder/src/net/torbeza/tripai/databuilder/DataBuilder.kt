/*
 * Turns a parsed CitySource into the encrypted asset the app loads. build derives two routes for
 * each line with at least two stations, then expands each route's timetable into trains, schedule
 * rows and departures, and builds the route, transfer, road and fare tables from the same route
 * list. FareRows and MapSvg read the same city. Every table and text block becomes one section in
 * a fixed order, and container compresses, encrypts and indexes them. main only finds the sources
 * and writes one file per city.
 */
package net.torbeza.tripai.databuilder

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.Security
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import net.torbeza.tripai.departFromSVG.SVGManager
import net.torbeza.tripai.struct.MetroDataStorage
import net.torbeza.tripai.utility.Crypto
import net.torbeza.tripai.utility.Utils
import net.torbeza.tripai.utility.groupIntPair
import org.bouncycastle.jce.provider.BouncyCastleProvider

/**
 * Writes src/main/assets/Android_data_<file>.nz from databuilder/cities/<file>.txt in the layout
 * MetroDataStorage.parsingData reads: sections 0-20 tables, 21-45 five language blocks (ko,
 * zh-CN, zh-TW, en, ja) of line names, station names, n-gram strings, train type names and the
 * local SVG, then original names, aliases, the main SVG, original n-gram strings and the index.
 * Run from the project root; arguments name cities (file names), none builds every source.
 */
object DataBuilder {
    /** The key MetroDataStorage.parsingData decodes the sections with (AES-256). */
    private val KEY = "ASSET_DECRYPTION_KEY_PLACEHOLDER".toByteArray()

    /**
     * id is 1-based in creation order and direction is 1 forward, 3 reversed. segments[p] names
     * the map path P<line>_<segment> of the hop arriving at position p, so a reversed route counts
     * down: with 4 stations, reversed position 1 gets segment 3.
     */
    private class Route(val id: Int, val line: CitySource.Line, val stations: List<Int>, val groups: List<Int>,
                        val direction: Int, val segments: List<Int>)

    @JvmStatic
    fun main(args: Array<String>) {
        // AES/ECB/PKCS7Padding, the name Crypto asks for, is not served by a plain JVM
        Security.addProvider(BouncyCastleProvider())
        val dir = File("databuilder/cities")
        // With no arguments every .txt file in the sources directory is built, sorted by name;
        // with arguments only the named cities are built, and their files must exist.
        val files = if (args.isEmpty()) dir.listFiles { f -> f.name.endsWith(".txt") }!!.sorted()
        else args.map { File(dir, "$it.txt") }
        val script = File("databuilder/map-script.js").readText()
        for (file in files) {
            val out = File("src/main/assets/Android_data_${file.nameWithoutExtension}.nz")
            out.parentFile.mkdirs()
            // A parse failure from CitySource.read arrives here as an IllegalArgumentException
            // naming the file and line, and it stops the remaining cities.
            out.writeBytes(build(CitySource.read(file), script))
            println("${out.path}: ${out.length()} bytes")
        }
    }

    /** Packs rows little-endian, one field per layout letter: b byte, s short, i int, f float. */
    private fun table(layout: String, rows: List<List<Number>>): ByteArray {
        // Row width in bytes: "bbibb" gives 1+1+4+1+1 = 8. Each row needs one value per letter.
        val size = layout.map { if (it == 'b') 1 else if (it == 's') 2 else 4 }.sum()
        val buffer = ByteBuffer.allocate(rows.size * size).order(ByteOrder.LITTLE_ENDIAN)
        for (row in rows) layout.forEachIndexed { i, type ->
            when (type) {
                'b' -> buffer.put(row[i].toInt().toByte())
                's' -> buffer.putShort(row[i].toInt().toShort())
                'i' -> buffer.putInt(row[i].toInt())
                else -> buffer.putFloat(row[i].toFloat())
            }
        }
        return buffer.array()
    }

    /**
     * Compares rows column by column in the order the keys are given; sortedWith is stable, so
     * rows that tie keep their input order.
     */
    private fun sortedRows(rows: List<List<Int>>, vararg keys: Int) =
        rows.sortedWith { a, b -> keys.map { a[it].compareTo(b[it]) }.firstOrNull { it != 0 } ?: 0 }

    /** Track distance in 100 m units: the great-circle distance plus a fifth, at least 1. */
    private fun distance(a: CitySource.Station, b: CitySource.Station): Int {
        val r = Math::toRadians
        val h = sin(r(b.lat - a.lat.toDouble()) / 2).let { it * it } +
                cos(r(a.lat.toDouble())) * cos(r(b.lat.toDouble())) * sin(r(b.lon - a.lon.toDouble()) / 2).let { it * it }
        // 12 is 10 units per km times the added fifth, so a 1 km great-circle hop becomes 12; 6371
        // is the Earth's mean radius in km.
        return maxOf(1, (2 * 6371.0 * asin(sqrt(h)) * 12).roundToInt())
    }

    fun build(city: CitySource, script: String): ByteArray {
        val st = city.stations
        val routes = ArrayList<Route>()
        for (l in city.lines.values) if (l.stations.size > 1) {
            val n = l.stations.size
            // A reversed route also reverses its fare groups, so groups[p] stays with the same
            // station.
            routes += Route(routes.size + 1, l, l.stations, l.groups, 1, List(n) { it })
            routes += Route(routes.size + 1, l, l.stations.reversed(), l.groups.reversed(), 3, List(n) { n - it })
        }
        // Distance of the hop that arrives at position p; it is 0 at a route's first station.
        val hop = { r: Route, p: Int -> if (p == 0) 0 else distance(st[r.stations[p - 1]]!!, st[r.stations[p]]!!) }

        // trains: every headway from first to last, for each week type, on each route
        val trains = ArrayList<List<Int>>()
        val schedule = ArrayList<List<Int>>()
        val departures = ArrayList<List<Int>>()
        // A train leaves every headway, from first up to and including last. Each week type uses
        // the headway at the same index in weekTypes, which CitySource.parse checks for.
        for (r in routes) city.weekTypes.forEachIndexed { w, weekType ->
            var time = r.line.first
            while (time <= r.line.last) {
                // Row: route id, week type, 1, terminal station, index of this train's first
                // schedule row, 0.
                trains += listOf(r.id, weekType, 1, r.stations.last(), schedule.size, 0)
                r.stations.forEachIndexed { p, s ->
                    val at = time + p * r.line.run
                    require(at * 40 + 39 <= 0xFFFF) { "times must stay below 27:17" }
                    // A time is stored as minutes times 40; a route's final stop adds 39 and every
                    // other stop adds 0.
                    schedule += listOf(s, at * 40 + if (p == r.stations.lastIndex) 39 else 0)
                    // trains.size is the 1-based number of the train just added. The final stop
                    // gets no departure row.
                    if (p < r.stations.lastIndex) departures += listOf(s, at, trains.size)
                }
                time += r.line.headways[w]
            }
        }
        // Sorted by station, then time, then train.
        val stationSchedule = sortedRows(departures, 0, 1, 2)
        // Each station stores the index of its first departure in stationSchedule, or
        // Int.MAX_VALUE when no train leaves it.
        val stationRows = st.keys.map { id ->
            listOf(id, stationSchedule.indexOfFirst { it[0] == id }.let { if (it < 0) Int.MAX_VALUE else it })
        }

        val routeStations = routes.flatMap { r -> r.stations.indices.map { p -> listOf(r.id, r.stations[p], hop(r, p), r.groups[p]) } }
        // Rows are (station, route, position), sorted by station and then route.
        val stationRoutes = sortedRows(routes.flatMap { r -> r.stations.mapIndexed { p, s -> listOf(s, r.id, p) } }, 0, 1)
        val transfers = ArrayList<List<Int>>()
        // Each ordered pair of routes on different lines that share a station gives a row, so
        // every crossing appears from both sides; routes of the same line never pair.
        for (a in routes) for (b in routes) if (a.line !== b.line) a.stations.forEachIndexed { p, s ->
            val q = b.stations.indexOf(s)
            if (q >= 0) transfers += listOf(groupIntPair(a.id, p), groupIntPair(b.id, q))
        }
        // Each source transfer becomes two rows, one for each direction.
        val transferTimes = city.transfers.flatMap { t ->
            listOf(listOf(t.lineA, t.station, t.lineB, t.station, t.minutes), listOf(t.lineB, t.station, t.lineA, t.station, t.minutes))
        }
        val roads = ArrayList<List<Int>>()
        val roadPaths = ArrayList<List<Int>>()
        for (r in routes) for (p in 1 until r.stations.size) {
            roads += listOf(r.id, p + 1)
            // roads.size is the 1-based number of the road just added, which links this path row
            // to it.
            roadPaths += listOf(roads.size, r.line.id, r.segments[p], r.stations[p])
        }
        // Packs a date with the day in the low 5 bits, the month in the next 5 and the years since
        // 2000 above them.
        val holidays = city.holidays.map { (it.year - 2000) * 1024 + it.monthValue * 32 + it.dayOfMonth }.sorted()

        val svg = MapSvg(city, SVGManager.getMapWidthHeight(city.mapType), script)
        val sections = ArrayList<ByteArray>()
        // Sections 0 to 20 are tables in this fixed order.
        sections += table("bbibb", city.lines.values.map { listOf(it.company, it.id, it.colour, it.icon, it.type) })
        sections += table("si", stationRows)
        sections += table("bsfffffffff", city.lines.values.flatMap { l ->
            l.stations.sorted().map { id -> st[id]!!.let { s -> listOf<Number>(l.id, id, s.lat, s.lon) + svg.labelBox(s) + listOf(s.x, s.y, svg.touchRadius) } }
        })
        sections += table("bb", routes.map { listOf(it.line.id, it.direction) })
        sections += table("sssb", routeStations)
        sections += table("ssb", stationRoutes)
        sections += table("ii", sortedRows(transfers, 0, 1))
        // This table is written empty, and so is the one at 267, so the later sections keep their
        // positions.
        sections += table("ss", listOf())
        val fares = FareRows(city, routes.map { it.stations to it.stations.indices.map { p -> hop(it, p) } })
        sections += table("bbb", sortedRows(fares.groups, 0, 1))
        sections += table("bsbss", sortedRows(fares.fixed, 1, 3))
        sections += table("bsss", sortedRows(fares.stations, 1, 2, 0))
        sections += table("bss", sortedRows(fares.distances, 0, 1))
        sections += table("bsss", sortedRows(fares.discounts, 1, 2, 0))
        sections += table("sbbsii", trains)
        // Packs a departure's time and train number into one int: minute 480 and train 7 give
        // 144000007.
        sections += table("i", stationSchedule.map { listOf(it[1] * 300000 + it[2]) })
        sections += table("ss", schedule)
        sections += table("is", listOf())
        sections += table("bsbsb", sortedRows(transferTimes, 0, 1, 2, 3))
        sections += table("s", holidays.map { listOf(it) })
        sections += table("sb", roads)
        sections += table("ssss", roadPaths)

        // the original-name n-grams serve app languages other than the city's own
        MetroDataStorage.mapType = city.mapType
        // currentCity is read only after mapType is set on the line above, so that order must
        // stay.
        val cityLang = MetroDataStorage.currentCity.langType
        // Each language adds five sections, so the blocks start at 21, 26, 31, 36 and 41, the
        // values the final index table holds.
        for (lang in 0 until 5) {
            sections += text(city.lines.values.map { it.names[lang] })
            sections += text(st.values.map { it.names[lang] })
            sections += text(st.values.map { Utils.separateString(it.names[lang], lang + 1).joinToString("") })
            sections += text(city.trainTypes.values.map { it[lang] })
            sections += svg.local(lang).toByteArray()
        }
        sections += text(st.values.map { it.original })
        sections += text(st.values.map { it.aliases.joinToString(" ") })
        sections += svg.main().toByteArray()
        // Uses the first langType in 1..5 that is not the city's own.
        sections += text(st.values.map { Utils.separateString(it.original, (1..5).first { l -> l != cityLang }).joinToString("") })
        // Section 50 holds the start of each language block, ended by -1.
        sections += table("iiiiii", listOf(listOf(21, 26, 31, 36, 41, -1)))
        return container(sections)
    }

    /** One entry a line, read 1-based by the app; no trailing newline, so no extra entry. */
    private fun text(lines: List<String>) = lines.joinToString("\n").toByteArray()

    /** Four ignored ints, the section count, (start, end) offsets, then each section gzip+AES. */
    private fun container(sections: List<ByteArray>): ByteArray {
        // Each section is gzipped and then encrypted. The offsets written below are absolute from
        // the start of the file.
        val coded = sections.map { Crypto.encryptAES(Crypto.gzipDeflate(it), KEY) }
        // Five header ints plus one int pair per section; 51 sections give 20 + 408 = 428, where
        // the first section starts.
        val header = 20 + 8 * coded.size
        val buffer = ByteBuffer.allocate(header + coded.sumOf { it.size }).order(ByteOrder.LITTLE_ENDIAN)
        buffer.putInt(0).putInt(0).putInt(0).putInt(0).putInt(coded.size)
        var start = header
        for (c in coded) {
            buffer.putInt(start).putInt(start + c.size)
            start += c.size
        }
        coded.forEach { buffer.put(it) }
        return buffer.array()
    }

    /** The [fares] rows of a source, as table rows; `pairs` prices every pair by shortest distance. */
    private class FareRows(city: CitySource, routes: List<Pair<List<Int>, List<Int>>>) {
        val groups = ArrayList<List<Int>>()
        val fixed = ArrayList<List<Int>>()
        val stations = ArrayList<List<Int>>()
        val distances = ArrayList<List<Int>>()
        val discounts = ArrayList<List<Int>>()

        init {
            // Relies on station ids running 1..n, which CitySource.parse enforces; 999999 marks a
            // pair with no path.
            val n = city.stations.size
            // Floyd-Warshall over the hops of every route; transfers cost nothing
            val d = Array(n + 1) { i -> IntArray(n + 1) { j -> if (i == j) 0 else 999999 } }
            // Each route adds directed edges only; both directions exist because build makes a
            // reversed route for every line.
            for ((ids, hops) in routes) for (p in 1 until ids.size) d[ids[p - 1]][ids[p]] = minOf(d[ids[p - 1]][ids[p]], hops[p])
            for (k in 1..n) for (i in 1..n) for (j in 1..n) d[i][j] = minOf(d[i][j], d[i][k] + d[k][j])
            fun steps(v: List<String>) = v.map { it.substringBefore(":").toInt() to it.substringAfter(":").toInt() }
            for (f in city.fares) {
                // Takes the numeric fields after the keyword; upTo:fare steps become 0 here and
                // are read through steps instead.
                val v = f.drop(1).map { if (it.contains(":")) 0 else it.toInt() }
                // Station and discount rows store the lower station id first, and fixed rows swap
                // their two line-station pairs to do the same.
                when (f[0]) {
                    "group" -> groups += v
                    "distance" -> steps(f.drop(2)).forEach { (upTo, fare) -> distances += listOf(v[0], upTo, fare) }
                    "station" -> stations += listOf(v[0], minOf(v[1], v[2]), maxOf(v[1], v[2]), v[3])
                    "pairs" -> for (a in 1..n) for (b in a + 1..n) if (d[a][b] < 999999)
                        // Takes the fare of the first step, in written order, whose upTo reaches
                        // the pair's shortest distance. If no step reaches it, first throws. Only
                        // pairs with a path get a row.
                        stations += listOf(v[0], a, b, steps(f.drop(2)).first { it.first >= d[a][b] }.second)
                    "fixed" -> fixed += if (v[1] <= v[3]) v else listOf(v[2], v[3], v[0], v[1], v[4])
                    "discount" -> discounts += listOf(v[0], minOf(v[1], v[2]), maxOf(v[1], v[2]), v[3])
                    else -> error("${city.fileName}: unknown fare row ${f[0]}")
                }
            }
        }
    }
}
