/*
 * Checks NewLogic's route search and the fare rules of each city on the small two-line network
 * that TwoLines.load builds before each test. search keeps the activity's order of calls:
 * getMinDistance first, then searchSchedulesNew with that distance, from station 1 to 5. The
 * asserts show a single path of two legs, 1-2-3 and 3-4-5, that meet at station 3.
 */
package net.torbeza.tripai.activity

import net.torbeza.tripai.TwoLines
import net.torbeza.tripai.enumType.PathType
import net.torbeza.tripai.struct.PublicPath
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NewLogicTest {
    @Before
    fun load() = TwoLines.load(1)

    /** As MetroActivity searches: the minimum distance (transfer penalty on), then the schedules. */
    private fun search(depTime: Int) = NewLogic.searchSchedulesNew(1, 5, depTime, 1, NewLogic.getMinDistance(1, 5, null, true))

    @Test
    fun searchFindsAPathAcrossTheTransfer() {
        // Equals the sum of distanceList below: four hops of 30.
        assertEquals(120, NewLogic.getMinDistance(1, 5, null, true))
        // single fails if the search gives no path or more than one.
        val path = search(470).single()
        // Station 3 appears twice, as the end of the first leg and the start of the second.
        assertEquals(listOf(1, 2, 3, 3, 4, 5), path.stationIdList)
        assertEquals(listOf(4, 5), path.lineIdList)
        assertEquals(listOf(1, 2), path.routeIdList)
        assertEquals(listOf(1, 3), path.trainDirectionList)
        assertEquals(listOf(3), path.transferList)
        assertEquals(listOf(3), path.transferTimeList)
        // Asked for 470, the first train leaves at 480 and stops every 5, arriving at 490. The
        // second leg leaves at 500, after the transfer time of 3.
        assertEquals(listOf(480, 500), path.depTimeList)
        assertEquals(listOf(490, 510), path.destTimeList)
        assertEquals(listOf(480, 485, 490, 500, 505, 510), path.stationTimeList)
        assertEquals(listOf(0, 30, 30, 0, 30, 30), path.distanceList)
        // time keeps the requested 470, not the boarding time.
        assertEquals(470, path.time)
    }

    @Test
    fun aSearchAfterTheLastTrainFindsNothingAndOneFromServiceStartFindsTheFirstTrain() {
        assertTrue(search(541).isEmpty())
        // A search from 0 still finds the 480 train.
        assertEquals(listOf(480, 500), search(0).first().depTimeList)
    }

    @Test
    fun eachCityRuleChargesTheFareItsRowsHold() {
        // Adapts a rule that prices one path to the list-taking form that setSeoulFare already
        // has.
        val each = { rule: (PublicPath) -> Unit -> { paths: ArrayList<PublicPath> -> paths.forEach(rule) } }
        // map type, fare for the path 1-2-3 / 3-4-5 (distance 120), rule as MetroActivity picks it
        val cities = listOf<Triple<Int, Int, (ArrayList<PublicPath>) -> Unit>>(
            Triple(1, 1450, NewLogic::setSeoulFare), // base 1250, 100 for 20 over 100, then 100
            Triple(2, 1250, each(NewLogic::setSingaporeFare)),
            Triple(3, 2500, each(NewLogic::setTaiwanFare)),
            Triple(4, 190, each(NewLogic::setOsakaFare)),
            Triple(5, 190, each(NewLogic::setTokyoFare)),
            Triple(6, 2300, each(NewLogic::setHongkongFare)),
            Triple(7, 1350, each(NewLogic::setBusanFare)),
            Triple(8, 400, each(NewLogic::setShanghaiBeijingFare)),
            Triple(9, 400, each(NewLogic::setShanghaiBeijingFare)),
            Triple(10, 1400, each(NewLogic::setDaeguFare)),
            Triple(11, 400, each(NewLogic::setShanghaiBeijingFare)),
            Triple(12, 1250, each(NewLogic::setKaohsiungFare))
        )
        for ((mapType, fare, rule) in cities) {
            // Each city reloads the network, replacing the one that @Before loaded.
            TwoLines.load(mapType)
            val paths = search(470)
            rule(paths)
            assertEquals("map type $mapType", fare, paths.first().fare)
        }
    }

    @Test
    fun aPathTypeMarkedByFlagsEqualsAndHashesAsTheTypeWithTheSameBits() {
        val marked = PathType(0).apply { setPathType(PathType.getRecommendType()) }
        // A PathType marked through setPathType must be equal to the recommend type and hash the
        // same, so a set lookup finds it.
        assertEquals(PathType.getRecommendType(), marked)
        assertTrue(hashSetOf(PathType.getRecommendType()).contains(marked))
    }
}
