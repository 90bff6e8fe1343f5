/*
 * Drives MetroActivity under Robolectric with a city's data to check the route list, a chosen
 * route's steps and drawing on the map, and a station's timetable. MetroScreen loads the city and
 * starts the activity, and start then sends the page's load and scale reports by hand. The Engine
 * shadow gives the WebView a frame and a zoom scale, and logs every script the app sends to the
 * page. Searches go through SVGManager's shared departure and destination indices, and the main
 * looper runs in real time so that background work can finish. Assertions read only visible text
 * from the view tree.
 */
package net.torbeza.tripai

import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import net.torbeza.tripai.departFromSVG.SVGManager
import net.torbeza.tripai.fragment.DetailFragment
import net.torbeza.tripai.fragment.MetroFragment
import net.torbeza.tripai.new_struct.MetroStation
import net.torbeza.tripai.struct.MetroDataStorage
import net.torbeza.tripai.widget.MetroWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/** Route list, route detail on the map and station timetable, on MetroActivity with a city's data. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RouteAndTimetableTest.Engine::class])
class RouteAndTimetableTest {
    /** The WebView engine's part that Robolectric leaves out: the view's frame, the zoom scale (with
     *  its onScaleChanged report) and a record of the scripts the app runs in the page. */
    @Implements(WebView::class)
    class Engine : ShadowWebView() {
        /**
         * The real WebView injected by Robolectric; setFrame and onScaleChanged are run against
         * it.
         */
        @RealObject private lateinit var web: WebView
        /**
         * Starts at 1 and changes only through zoomBy, so getScale reports the product of every
         * factor applied.
         */
        private var scale = 1f
        /**
         * Every URL passed to loadUrl, javascript: calls included, in call order; tests clear it
         * before an action and filter it afterwards.
         */
        val scripts = ArrayList<String>()

        /**
         * Records the URL before the normal shadow handling runs, so the page scripts the app
         * sends can be compared later.
         */
        @Implementation override fun loadUrl(url: String) { scripts += url; super.loadUrl(url) }
        /**
         * Runs View's own setFrame so the WebView gets a real width and height, which the zoom and
         * scroll checks need.
         */
        @Implementation protected fun setFrame(l: Int, t: Int, r: Int, b: Int) = reflector(Frame::class.java, web).setFrame(l, t, r, b)
        @Implementation protected fun getScale() = scale
        /**
         * Reports the old and new scale to the client before storing the new scale; e.g. at scale
         * 1, zoomBy(2f) reports 1 to 2 and leaves 2.
         */
        @Implementation protected fun zoomBy(factor: Float): Boolean {
            webViewClient.onScaleChanged(web, scale, scale * factor)
            scale *= factor
            return true
        }

        @ForType(View::class)
        interface Frame { @Direct fun setFrame(l: Int, t: Int, r: Int, b: Int): Boolean }
    }

    /**
     * As a JUnit rule, it destroys the activity after each test.
     */
    @get:Rule val screen = MetroScreen()
    private val activity get() = screen.activity
    private val metro get() = activity.metroFragment
    private val web get() = metro.mwvMetro!!
    /**
     * The shadow that holds the script log and the scale for this test's WebView.
     */
    private val engine get() = Shadow.extract<Engine>(web)

    /**
     * Unlike MetroScreen.run, it stops on wall-clock time, so a call lasts ms of real time (2 s by
     * default) and draws nothing.
     */
    private fun run(ms: Long = 2000) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(20) }
    }

    /** MetroActivity on a loaded city (app language English), its map page loaded at scale 1. */
    private fun start(mapType: Int) {
        screen.start(mapType)
        run(500)
        // Robolectric's WebView loads no page, so the load report and a scale report from 1 to 1,
        // matching Engine's starting scale, are sent by hand.
        shadowOf(web).webViewClient.run { onPageFinished(web, "file:///android_asset/"); onScaleChanged(web, 1f, 1f) }
        run(500)
    }

    /**
     * Maps a station id to its line-station index, the form that SVGManager's departure and
     * destination indices hold.
     */
    private fun lineStation(station: Int) = MetroDataStorage.metroLineStation.searchLineStationIdxByStationIdx(station)

    /** Departure and destination set as the map's balloon sets them, then the search for 10:00. */
    private fun searchAtTen(dep: Int, dest: Int): RecyclerView {
        SVGManager.departureIndex = lineStation(dep)
        SVGManager.destinationIndex = lineStation(dest)
        // 600 is 10:00 in minutes; the results appear in DetailFragment only after the looper
        // runs.
        SVGManager.startSearchRoute(600)
        run()
        // The first DetailFragment found is used, so one must already exist once the search is
        // done.
        val detail = activity.supportFragmentManager.fragments.first { it is DetailFragment }
        assertTrue(detail.isVisible)
        return detail.requireView().findViewById(R.id.rvMetroPathList)
    }

    /**
     * Collects shown, non-empty texts depth first in child order, so the list follows the layout's
     * order.
     */
    private fun texts(v: View?): List<String> = when (v) {
        is TextView -> if (v.isShown && v.text.isNotEmpty()) listOf(v.text.toString()) else listOf()
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> listOf()
    }

    /**
     * Only attached children are read, so rows outside the list's bounds are left out.
     */
    private fun rows(list: RecyclerView) = (0 until list.childCount).map { texts(list.getChildAt(it)) }

    /**
     * E.g. "10:07" gives 607; hours above 23 are kept, so "24:30" gives 1470.
     */
    private fun minutes(hhmm: String) = hhmm.split(":").let { it[0].toInt() * 60 + it[1].toInt() }

    /** The time of day as the timetable reads it, in minutes ("kk": 00:30 is 24:30). */
    private fun now() = minutes(SimpleDateFormat("kk:mm").format(Date()))

    private fun s(id: Int, vararg args: Any) = activity.getString(id, *args)

    @Test
    fun theRouteListShowsTheRecommendedRouteFirstThenTheOthersWithTimesFareLinesAndMarks() {
        // Map type 5 loads the Tokyo station and line names used below.
        start(5)
        val rows = rows(searchAtTen(4, 1)) // Tokyo -> Ochanomizu
        assertEquals(2, activity.nuuaToolbar.currentToolbar)
        assertEquals("Tokyo → Ochanomizu", texts(activity.nuuaToolbar.getToolbar(2)).single())
        // Rows 0 and 2 are headers, so rows 1 and 3 are the two route summaries checked below.
        assertEquals(listOf(s(R.string.m0255), "10:00"), rows[0])
        assertEquals(s(R.string.m0256), rows[2][0])
        val marks = listOf(R.string.m0556, R.string.m0557, R.string.m0558, R.string.m0559).map { s(it) }
        val summaries = listOf(rows[1], rows[3])
        // marks first, then times, total time, fare, and the stations and lines in riding order
        assertEquals(marks, summaries[0].take(4))
        // The last four texts are the fare, then the departure station, the line and the arrival
        // station.
        assertEquals(listOf("JP¥150", "Tokyo", "JR Chuo Line (Rapid)", "Ochanomizu"), summaries[0].takeLast(4))
        assertEquals(listOf("JP¥180", "Tokyo", "Marunouchi Line", "Ochanomizu"), summaries[1].takeLast(4))
        for (row in summaries) {
            // The first text holding " - " is the departure and arrival range; e.g. "10:03 -
            // 10:12" gives 603 and 612, so the next text must be m0180 filled with "9".
            val (from, to) = row.first { " - " in it }.split(" - ").map { minutes(it) }
            assertTrue(from >= 600)
            assertEquals(s(R.string.m0180, (to - from).toString()), row[row.indexOf(row.first { " - " in it }) + 1])
        }
        // recommended, fastest, cheapest and fewest transfers each mark one route
        for (mark in marks) assertEquals(1, summaries.count { mark in it })
    }

    @Test
    fun tappingARouteShowsItsStepsAndDrawsItOnTheMapThenBackReturnsToTheList() {
        start(5)
        val list = searchAtTen(12, 5) // Kanda -> Ginza: JR Chuo Line, then the Marunouchi Line
        val summary = rows(list)[1]
        // Cleared so that only the scripts sent after the tap are compared.
        engine.scripts.clear()
        // Child 1 is the first route summary, the row read just above.
        list.getChildAt(1).performClick()
        run()
        assertTrue(metro.isVisible)
        assertEquals(3, activity.nuuaToolbar.currentToolbar)
        val sheet = metro.requireView().findViewById<RecyclerView>(R.id.rvMetroPathList)
        // Each step is scrolled to first, because findViewHolderForAdapterPosition finds only
        // holders that are bound, and the list binds only what fits.
        val steps = (0 until sheet.adapter!!.itemCount).flatMap { sheet.scrollToPosition(it); run(200); texts(sheet.findViewHolderForAdapterPosition(it)!!.itemView) }
        assertEquals(summary.drop(4), steps.take(summary.size - 4)) // the summary, without marks
        // Everything after the summary is the legs, joined with | so that one regex can check
        // their order.
        val legs = steps.drop(summary.size - 4).joinToString("|")
        // Times match any hh:mm because the trains chosen depend on the timetable data; each leg
        // shows its line, fare, stations with their original names, and its bound-for text.
        assertTrue(legs, Regex("JR Chuo Line \\(Rapid\\)\\|JP¥150\\|Kanda\\|\\d\\d:\\d\\d\\|神田\\|Bound for Tokyo\\|Tokyo\\|\\d\\d:\\d\\d\\|東京\\|" +
            "Transfer.*\\|Marunouchi Line\\|JP¥180\\|Tokyo\\|\\d\\d:\\d\\d\\|東京\\|Bound for Kasumigaseki\\|Ginza\\|\\d\\d:\\d\\d\\|銀座").matches(legs))
        // Only drawing calls are compared, in order: clearing the old route, then each leg's route
        // and its station elements.
        assertEquals(listOf("deleteDrawRoute()",
            "drawRouteBetweenTwoPoint([12,4], \"#f15a22\",[3,'P3_1',12,4])", "drawStationElement([3,12],[3,4])",
            "drawRoute(1, 1,[4,5], -1, -1, 4, 5)", "drawStationElement([1,4],[1,5])"),
            engine.scripts.map { it.removePrefix("javascript:") }.filter { "draw" in it.lowercase() })
        // the map is zoomed to the route's size and scrolled to its middle
        val w = web as MetroWebView
        // The route's two ends as line-station indices, turned into their ellipse centres in map
        // units.
        val (x, y) = listOf(SVGManager.departureIndex!!, SVGManager.destinationIndex!!).map { end ->
            MetroDataStorage.metroLineStation.run { getEllipseX(end) to getEllipseY(end) } }.unzip()
        // Map units are turned into WebView pixels as a fraction of mapWidth, times svgWidth,
        // times the engine's zoom.
        val px = x.map { it / SVGManager.mapWidth * w.svgWidth * w.scale }
        // svgWidth divided by widthHeightRatio is used as the page's height before zoom.
        val py = y.map { it / SVGManager.mapHeight * w.svgWidth / w.widthHeightRatio * w.scale }
        // Both ends must fit in the view at once, and their midpoint must lie inside the scrolled
        // window.
        assertTrue("$px $py in ${w.scrollX},${w.scrollY} ${w.width}x${w.height}", px.max() - px.min() < w.width && py.max() - py.min() < w.height &&
            px.average() - w.scrollX in 0.0..w.width.toDouble() && py.average() - w.scrollY in 0.0..w.height.toDouble())

        // Back returns to the list, which must show the same summary, and the last script sent
        // must clear the drawn route.
        activity.onBackPressed()
        run(500)
        assertEquals(2, activity.nuuaToolbar.currentToolbar)
        assertEquals(summary, rows(list)[1])
        assertTrue(engine.scripts.last().endsWith("deleteDrawRoute()"))
    }

    @Test
    fun theBalloonsTimetableButtonShowsEachLineByHourInBothDirectionsForEachWeekType() {
        start(3)
        // Opens the balloon for station 3's line-station index, passed as a string.
        SVGManager.drawSearchedStationInNative(lineStation(3).toString()) // Taipei Main Station's balloon
        run(500)
        // Read before the tap, since today's page is filled when the timetable opens.
        val opened = now()
        web.findViewById<View>(R.id.floating_balloon_button_sched).performClick()
        run()
        assertEquals(4, activity.nuuaToolbar.currentToolbar)
        assertEquals(listOf("Taipei Main Station"), texts(activity.nuuaToolbar.getToolbar(4)))
        val view = activity.scheduleFragment.requireView()
        assertEquals(listOf("Tamsui-Xinyi Line", "Bannan Line"), texts(view.findViewById(R.id.tab)))
        val pager = view.findViewById<ViewPager>(R.id.viewPager)
        val page = pager.getChildAt(0)
        // line 1 leaves towards NTU Hospital (for Dongmen) and towards Zhongshan (for Shuanglian)
        assertEquals(listOf("NTU Hospital", "Zhongshan"), listOf(R.id.leftEndTextView, R.id.rightEndTextView).map { page.findViewById<TextView>(it).text.toString() })
        val buttons = page.findViewById<ViewGroup>(R.id.weekTypeScroll).getChildAt(0) as ViewGroup
        assertEquals(listOf("Mon–Thu", "Friday", "Saturday", "Sunday/Holiday"), texts(buttons))
        // Week types count from 1, so today's button is at index today - 1.
        val today = MetroDataStorage.getWeekTypeOfCurrentDay(MetroDataStorage.metroHoliday.isTodayHoliday())
        val rv = page.findViewById<RecyclerView>(R.id.scheduleRecyclerView)
        // Taipei's headways on line 1: Mon-Thu 6, Friday 6, Saturday 7, Sunday and holidays 8 minutes
        for ((i, headway) in listOf(6, 6, 7, 8).withIndex().sortedBy { it.index != today - 1 }) {
            // Today's page was filled when the timetable opened and the others are filled on their
            // click, so the mark is checked against the minute before and after that moment.
            val before = if (i != today - 1) now() else opened
            if (i != today - 1) buttons.getChildAt(i).performClick()
            run(500)
            val after = now()
            // Exactly one radio button is checked, and it is the one at index i.
            assertEquals(i, (0 until 4).single { (buttons.getChildAt(it) as ViewGroup).findViewById<RadioButton>(R.id.radioButton).isChecked })
            assertTrue(rv.childCount > 0)
            for (r in 0 until rv.childCount) for ((side, bound) in listOf(R.id.schedule_left_container to "Bound for Dongmen", R.id.schedule_right_container to "Bound for Shuanglian")) {
                val entries = rv.getChildAt(r).findViewById<ViewGroup>(side).let { c -> (0 until c.childCount).map { c.getChildAt(it) } }
                val times = entries.map { minutes(it.findViewById<TextView>(R.id.textView_time).text.toString()) }
                assertTrue(entries.all { it.findViewById<TextView>(R.id.textView_endStation).text == bound })
                // Every time in a row falls in the same hour.
                assertEquals(1, times.map { it / 60 }.distinct().size)
                // Consecutive departures in a row differ by exactly the headway.
                assertTrue(times.zipWithNext { a, b -> b - a }.all { it == headway })
                // the next departure of the hour is marked (as of the minute the page was filled)
                val marked = entries.filter { (it.background as ColorDrawable).color == 0xFFE3F2FD.toInt() }.map { times[entries.indexOf(it)] }
                // listOfNotNull gives either nothing or the first time at or after t, so the
                // marked list must equal one of these for the minute before or the minute after.
                assertTrue(listOf(before, after).map { t -> listOfNotNull(times.firstOrNull { it >= t }) }.contains(marked))
            }
        }
    }

    @Test
    fun aStationWithoutATimetableOpensAnEmptyOne() {
        start(3)
        // Taipei Main Station's schedule index made negative, as for a station without departures
        MetroStation::class.java.getDeclaredField("stationScheduleIdxArray").apply { isAccessible = true }
            .let { (it.get(MetroDataStorage.metroStation) as IntArray)[3 - 1] = -1 }
        SVGManager.drawSearchedStationInNative(lineStation(3).toString())
        run(500)
        web.findViewById<View>(R.id.floating_balloon_button_sched).performClick()
        run()
        assertEquals(4, activity.nuuaToolbar.currentToolbar)
        // A station with no departures gives a pager with no pages, and the progress bar must be
        // hidden afterwards.
        assertEquals(0, activity.scheduleFragment.requireView().findViewById<ViewPager>(R.id.viewPager).adapter!!.count)
        assertEquals(View.GONE, activity.progressBar.visibility)
    }
}
