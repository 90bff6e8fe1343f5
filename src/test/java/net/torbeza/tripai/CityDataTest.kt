/*
 * Checks every city data file against its text source under Robolectric. For each city and each of
 * five languages it loads the data through MetroDataStorage and compares the shared station,
 * original-name and line arrays with the source. It also checks that searching a station's name
 * and its first alias returns that station first. Then it searches a route on one line and a route
 * across two lines, through a helper that reads the loaded city's shared state, so loadData must
 * run before the helper. A last test checks hex string parsing.
 */
package net.torbeza.tripai

import java.io.File
import net.torbeza.tripai.activity.NewLogic
import net.torbeza.tripai.databuilder.CitySource
import net.torbeza.tripai.struct.MetroDataStorage
import net.torbeza.tripai.struct.PublicPath
import net.torbeza.tripai.utility.Crypto
import net.torbeza.tripai.utility.NgramSearcher
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Every city data file in src/main/assets, checked against its source in databuilder/cities. */
@RunWith(RobolectricTestRunner::class)
class CityDataTest {

    /** loadNewMetroRoute's steps at a fixed time (10:00) and week type (1), fare rule by map type. */
    private fun search(dep: Int, dest: Int): List<PublicPath> {
        // Only map type 1 passes the extra pair to getMinDistance and prices the whole path list
        // at once; every other type is priced path by path below.
        val seoul = MetroDataStorage.mapType == 1
        val minDistance = NewLogic.getMinDistance(dep, dest, if (seoul) Pair(294, 13) else null, true)
        // 600 is minutes since midnight, 10 × 60, and the 1 is the week type.
        val paths = NewLogic.searchSchedulesNew(dep, dest, 600, 1, minDistance)
        if (seoul && paths.isNotEmpty()) NewLogic.setSeoulFare(paths)
        // A map type with no branch here keeps its paths as searchSchedulesNew returned them, so
        // they pass the filter only if they already carry fares.
        for (path in paths) when (MetroDataStorage.mapType) {
            2 -> NewLogic.setSingaporeFare(path)
            3 -> NewLogic.setTaiwanFare(path)
            4 -> NewLogic.setOsakaFare(path)
            5 -> NewLogic.setTokyoFare(path)
            6 -> NewLogic.setHongkongFare(path)
            7 -> NewLogic.setBusanFare(path)
            8, 9, 11 -> NewLogic.setShanghaiBeijingFare(path)
            10 -> NewLogic.setDaeguFare(path)
            12 -> NewLogic.setKaohsiungFare(path)
        }
        // Unpriced paths are dropped, so the route assertions only ever see routes with a fare
        // list and a positive fare.
        return paths.filter { it.fareList.isNotEmpty() && it.fare > 0 }
    }

    @Test
    fun eachCityLoadsInEveryLanguageAndPricesATripOnOneLineAndAcrossItsTransfer() {
        // The path is relative to the test's working directory; listFiles gives null for a missing
        // directory, and the !! turns that into a failure.
        val cities = File("databuilder/cities").listFiles { f -> f.name.endsWith(".txt") }!!.map { CitySource.read(it) }
        assertEquals(12, cities.size)
        for (city in cities) {
            for (lang in 1..5) {
                // Each load replaces the shared station, line and string arrays, so the checks
                // below read this city in this language.
                MetroDataStorage.loadData(RuntimeEnvironment.getApplication(), city.mapType, lang, false)
                // own picks which original-name entry is expected: none in the city's own
                // language, the source's original name otherwise.
                val own = MetroDataStorage.currentCity.langType == lang
                for (s in city.stations.values) {
                    val name = s.names[lang - 1]
                    assertEquals(name, MetroDataStorage.metroStationStringArray[s.id])
                    assertEquals(if (own) "" else s.original, MetroDataStorage.metroStationOGStringArray[s.id])
                    // Search results count stations from 0 while ids here start at 1, hence s.id -
                    // 1; the failure message names the file, language and name.
                    assertEquals("${city.fileName} $lang $name", s.id - 1, NgramSearcher().getNewNgramSearchResult(name, lang).first())
                    assertEquals("${city.fileName} $lang ${s.aliases[0]}", s.id - 1, NgramSearcher().getNewNgramSearchResult(s.aliases[0], lang).first())
                }
                for (l in city.lines.values) assertEquals(l.names[lang - 1], MetroDataStorage.metroLineStringArray[l.id])
            }
            // Takes the first two lines that have more than one station; a city with fewer makes
            // the destructuring throw.
            val (a, b) = city.lines.values.filter { it.stations.size > 1 }
            val oneLine = search(a.stations.first(), a.stations.last())
            assertTrue(city.fileName, oneLine.any { it.lineIdList == arrayListOf(a.id) })
            // From a's first station to b's last station, some path must ride a and then b with
            // exactly one transfer.
            val across = search(a.stations.first(), b.stations.last())
            assertTrue(city.fileName, across.any { it.lineIdList == arrayListOf(a.id, b.id) && it.transferList.size == 1 })
        }
    }

    @Test
    fun aHexStringBecomesOneBytePerPairOfDigits() {
        // Hex digits are read in either case, two per byte: "A0" becomes 0xa0, which is stored as
        // a negative signed byte.
        assertArrayEquals(byteArrayOf(0x1f, 0xa0.toByte(), 0x07), Crypto.hexStringToByteArray("1fA007"))
    }
}
