/*
 * Drives the map activity's main screen under Robolectric for map type 1 by tapping the map, the
 * toolbars, the balloon buttons and the search rows. The checks cover toolbar indexes, balloon
 * text, database rows and toasts. start() sets the shared activity `a` and database `db`. Every
 * interaction helper ends with `run`, which pumps the main looper and sleeps briefly so background
 * threads can post their results before the asserts read the UI. The tests use toolbar 0 for the
 * map bar, 1 for the search field, 2 for the route list, 4 for the timetable and 5 for departure
 * and destination.
 */
package net.torbeza.tripai.activity

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.TimePicker
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import java.util.Calendar
import net.torbeza.tripai.MetroScreen
import net.torbeza.tripai.R
import net.torbeza.tripai.departFromSVG.SVGManager
import net.torbeza.tripai.fragment.DetailFragment
import net.torbeza.tripai.javascript.MetroJavascriptInterface
import net.torbeza.tripai.new_struct.MetroIndirectTransfer
import net.torbeza.tripai.new_struct.MetroRouteTransfer
import net.torbeza.tripai.table
import net.torbeza.tripai.utility.DatabaseHelper
import net.torbeza.tripai.struct.MetroDataStorage as S
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The main screen on the Seoul data (English): 1 Seoul Station, 2 City Hall, 3 Jonggak on line 1
 * (1-6, 6 Dongdaemun), line 2 crossing it at City Hall. Background work runs in real time.
 */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule val screen = MetroScreen()
    private lateinit var a: MetroActivity
    private lateinit var db: DatabaseHelper
    /**
     * A getter, so it reads the web view again on each use; the !! fails at once if the fragment
     * has none.
     */
    private val map get() = a.metroFragment.mwvMetro!!

    @Before
    fun start() {
        // Reset before the activity starts, so a value left on SVGManager earlier in the same
        // process does not carry into this test.
        SVGManager.curTime = null
        a = screen.start(1)
        db = DatabaseHelper.getInstance(a)
        // The first test counts exactly three rows in the empty-field list, so favourite and
        // history rows left by earlier tests must go first.
        for (t in listOf("favorite", "station", "path")) db.readableDataBaseInstance.execSQL("delete from tb_history_$t")
        run()
    }

    /** Runs the main looper (and lets background threads work) for ms, or until the condition holds. */
    private fun run(ms: Long = 300, until: () -> Boolean = { false }) {
        // The deadline uses wall-clock time, not looper time. Each pass advances the main looper's
        // clock by 50 ms and runs what is due, then sleeps 10 ms for other threads. At the default
        // 300 ms that is at most about 30 passes, so the looper clock moves up to about 1.5 s. The
        // condition is checked before each pass, so one that already holds returns without idling.
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end && !until()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(10)
        }
    }

    private fun bar(n: Int) = a.nuuaToolbar.getToolbar(n)
    private fun click(root: View, id: Int) { root.findViewById<View>(id).performClick(); run() }
    /**
     * Gives null when the view is missing, which the tests read as "not shown", as with a closed
     * balloon.
     */
    private fun text(root: View, id: Int) = root.findViewById<TextView>(id)?.text?.toString()
    /**
     * Used both for the ellipse coordinates on the map and to compare with
     * SVGManager.departureIndex.
     */
    private fun pos(station: Int) = a.getFirstStationLineIdByStationId(station)
    private val rows get() = a.findViewById<RecyclerView>(R.id.rvSearch)
    /**
     * Null when no holder is bound at that adapter position yet, so callers poll until it appears.
     */
    private fun row(n: Int) = rows.findViewHolderForAdapterPosition(n)?.itemView
    private fun balloon() = text(map, R.id.floating_balloon_text)

    /** A finger on the map, then the page's callback with the point in map units. */
    private fun tap(x: Float, y: Float) {
        // The same x and y go to the touch event and to the callback. Robolectric's WebView runs
        // no page script, so the interface registered under that name is called directly.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        (shadowOf(map).getJavascriptInterface("Nuua") as MetroJavascriptInterface).call("nuua://passTouchedCoordinate/$x,$y")
        run()
    }

    private fun tapStation(s: Int) = tap(S.metroLineStation.getEllipseX(pos(s)), S.metroLineStation.getEllipseY(pos(s)))

    /** Types into the search field and picks the first row once it names the station. */
    private fun pick(name: String) {
        bar(1).findViewById<EditText>(R.id.toolbar_search_editText).setText(name)
        // Polls for up to 5 s because the list may update after setText returns. If the name never
        // shows, the click still goes to whatever row 0 holds, or row(0)!! throws if there is
        // none.
        run(5000) { row(0)?.let { text(it, R.id.stationName) } == name }
        row(0)!!.performClick()
        run()
    }

    /**
     * Returns the latest toast text even on timeout, so the caller's assertEquals reports what was
     * actually shown.
     */
    private fun toast(id: Int) = run(8000) { ShadowToast.getTextOfLatestToast() == a.getString(id) }.let { ShadowToast.getTextOfLatestToast() }

    private fun routeList(): String? {
        run(8000) { a.nuuaToolbar.currentToolbar == 2 }
        // first throws if no DetailFragment was added; the route list must be visible, not just
        // present.
        assertTrue(a.supportFragmentManager.fragments.first { it is DetailFragment }.isVisible)
        return text(bar(2), R.id.tvToolbarTitle)
    }

    @Test
    fun searchListsStationsPickShowsBalloonEmptyFieldListsFavouritesAndHistoryWithDelete() {
        click(bar(0), R.id.llSearchCont)
        assertEquals(1, a.nuuaToolbar.currentToolbar)
        // Picking a row is expected to close the search bar (toolbar back to 0) and open the
        // picked station's balloon.
        pick("City Hall")
        assertEquals("City Hall", balloon())
        assertEquals(0, a.nuuaToolbar.currentToolbar)

        // Together with City Hall, which the pick above put in the station history, these give the
        // three rows awaited next.
        db.addFavoriteStation(3, 1)
        db.addSearchHistoryPath(1, 6, 1)
        click(bar(0), R.id.llSearchCont)
        run { rows.adapter?.itemCount == 3 }
        assertEquals("Jonggak", text(row(0)!!, R.id.stationName))
        // A station-history row names its station in stationName, while a path row uses
        // start_station. The order of these two rows is not fixed, so they are compared as a set.
        assertEquals(setOf("City Hall", "Seoul Station"), (1..2).map { text(row(it)!!, R.id.stationName) ?: text(row(it)!!, R.id.start_station) }.toSet())
        click(row(0)!!, R.id.bookmark_item_delete_img_layout)
        assertFalse(db.hasFavoriteStation(3, 1))
        // After the favourite row is gone, the two history rows sit at positions 0 and 1 in either
        // order, so each delete button is found by the row that holds it. click runs the looper,
        // so the list rebinds before the next lookup.
        for (id in listOf(R.id.history_item_delete_img_layout, R.id.history_path_delete_img_layout)) {
            click((0..1).mapNotNull { row(it) }.first { it.findViewById<View>(id) != null }, id)
        }
        assertEquals(0, rows.adapter!!.itemCount)
    }

    @Test
    fun mapTapOnStationOpensItsBalloonAndElsewhereClosesIt() {
        tapStation(4)
        assertEquals("Jongno 3-ga", balloon())
        // The point (5, 5) is taken to hit no station, so the balloon closes.
        tap(5f, 5f)
        assertNull(balloon())
    }

    @Test
    fun balloonButtonsTimetableFavouriteDepartureDestination() {
        tapStation(1)
        click(map, R.id.floating_balloon_button_sched)
        assertEquals(4, a.nuuaToolbar.currentToolbar)
        assertEquals("Seoul Station", text(bar(4), R.id.tvScheduleStationName))
        // Lets the timetable's work run before back leaves the timetable bar.
        run(2000)
        a.onBackPressed()

        tapStation(1)
        click(map, R.id.floating_balloon_button_bookmark)
        assertTrue(db.hasFavoriteStation(1, 1))
        // A second tap on the same button removes the favourite again.
        click(map, R.id.floating_balloon_button_bookmark)
        assertFalse(db.hasFavoriteStation(1, 1))

        // Once both fields of bar 5 are filled, the route search runs and the route list opens
        // with no further tap.
        click(map, R.id.floating_balloon_button_dest)
        assertEquals("Seoul Station", text(bar(5), R.id.toolbar_depDest_depTextView))
        tapStation(6)
        click(map, R.id.floating_balloon_button_dep)
        assertEquals("Dongdaemun", text(bar(5), R.id.toolbar_depDest_destTextView))
        assertEquals("Seoul Station → Dongdaemun", routeList())
    }

    @Test
    fun depDestBarPicksCancelsSwapsAndSearchesWithItsWarnings() {
        tapStation(6)
        click(map, R.id.floating_balloon_button_dep)
        // Cancelling the one filled field closes bar 5 and clears the stored index too.
        click(bar(5), R.id.toolbar_depDest_destCancelButton)
        assertEquals(0, a.nuuaToolbar.currentToolbar)
        assertNull(SVGManager.destinationIndex)
        tapStation(6)
        click(map, R.id.floating_balloon_button_dep)
        // The swap moves Dongdaemun to the departure side, leaves the other field empty, and sets
        // departureIndex to its map position.
        click(bar(5), R.id.ivDepDest)
        assertEquals("Dongdaemun" to "", text(bar(5), R.id.toolbar_depDest_depTextView) to text(bar(5), R.id.toolbar_depDest_destTextView))
        assertEquals(pos(6), SVGManager.departureIndex)
        click(bar(5), R.id.toolbar_depDest_depCancelButton)
        assertEquals(0, a.nuuaToolbar.currentToolbar)
        assertNull(SVGManager.departureIndex)

        tapStation(6)
        click(map, R.id.floating_balloon_button_dest)
        click(bar(5), R.id.toolbar_depDest_depContainer)
        pick("Jonggak")
        assertEquals("Jonggak", text(bar(5), R.id.toolbar_depDest_depTextView))
        click(bar(5), R.id.toolbar_depDest_destContainer)
        pick("Seoul Station")
        assertEquals("Jonggak → Seoul Station", routeList())
        // The finished search is stored as path history for 3 and 1.
        assertTrue(db.hasSearchHistoryPath(3, 1, 1))

        a.onBackPressed()
        tapStation(3)
        click(map, R.id.floating_balloon_button_dest)
        click(bar(5), R.id.toolbar_depDest_destContainer)
        // The same station at both ends ends in toast m0539 instead of a route list.
        pick("Jonggak")
        assertEquals(a.getString(R.string.m0539), toast(R.string.m0539))

        // This replaces the shared indirect-transfer data, so the search between stations 1 and 6
        // below ends in toast m0538 instead of the route list it gave earlier.
        S.metroIndirectTransfer = MetroIndirectTransfer(table("ss", 1, 6)).init()
        tapStation(1)
        click(map, R.id.floating_balloon_button_dest)
        tapStation(6)
        click(map, R.id.floating_balloon_button_dep)
        assertEquals(a.getString(R.string.m0538), toast(R.string.m0538))

        S.metroRouteTransfer = MetroRouteTransfer(ByteArray(0)).init() // the two lines no longer meet
        tapStation(1)
        click(map, R.id.floating_balloon_button_dest)
        tapStation(7)
        click(map, R.id.floating_balloon_button_dep)
        // With the route transfers emptied, a search between stations 1 and 7 ends in toast m0259.
        assertEquals(a.getString(R.string.m0259), toast(R.string.m0259))
    }

    @Test
    fun timeButtonSearchesFromThePickedTimeAndRefreshFromNow() {
        tapStation(1)
        click(map, R.id.floating_balloon_button_dest)
        tapStation(6)
        click(map, R.id.floating_balloon_button_dep)
        routeList()
        val list = a.supportFragmentManager.fragments.first { it is DetailFragment }.requireView().findViewById<RecyclerView>(R.id.rvMetroPathList)
        fun label() = list.findViewHolderForAdapterPosition(0)?.itemView?.let { text(it, R.id.tvTimeOfPicker) }
        // Minutes since midnight to text, e.g. 75 gives "01:15".
        fun hhmm(t: Int) = "%02d:%02d".format(t / 60, t % 60)
        fun now() = Calendar.getInstance().let { hhmm(it.get(Calendar.HOUR_OF_DAY) * 60 + it.get(Calendar.MINUTE)) }
        // This is 12 hours after the current hour, on the hour, wrapped at midnight. At 15:40 it
        // gives 900 + 720 = 1620, then 1620 % 1440 = 180, which is "03:00". It therefore never
        // equals the current time's label.
        val picked = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) * 60 + 720) % 1440
        run { label() != null }

        click(list.findViewHolderForAdapterPosition(0)!!.itemView, R.id.button_timePicker)
        // The timer button's popup is Robolectric's latest popup window.
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
        popup.findViewById<TimePicker>(R.id.timePicker).apply { hour = picked / 60; minute = picked % 60 }
        click(popup, R.id.button_timePicker_confirm)
        run(8000) { label() == hhmm(picked) }
        assertEquals(hhmm(picked), label())

        // The time is read both before the refresh and after it, so the check holds across a
        // minute change. Clicked at 09:59:59.9, the label may show "09:59" or "10:00".
        val before = now()
        click(bar(2), R.id.ivRefresh)
        run(8000) { label() != hhmm(picked) }
        assertTrue(label() in setOf(before, now()))
    }

    @Test
    fun locationButtonMarksNearbyStationsOrSaysThereIsNoFix() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        click(bar(0), R.id.ivLocation)
        // With the permission granted but no provider enabled, the app has no fix and shows toast
        // m0016.
        assertEquals(a.getString(R.string.m0016), ShadowToast.getTextOfLatestToast())

        val lm = a.getSystemService(LocationManager::class.java)
        // a network fix some way from Seoul Station; then, with the network off, the GPS fix is read
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        // 37.5600 lies 0.0053° of latitude north of the GPS fix used below, about 590 m at 111 km
        // per degree. The nearest-distance label must therefore show something other than 0m.
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 37.5600; longitude = 126.9707 })
        click(bar(0), R.id.ivLocation)
        assertTrue(text(map, R.id.floating_nearbyMax_text) !in listOf(null, "0m"))
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = 37.5547; longitude = 126.9707 })
        click(bar(0), R.id.ivLocation)
        // "0m" is expected, so this fix counts as being at a station.
        assertEquals("0m", text(map, R.id.floating_nearbyMax_text))
        assertTrue(text(map, R.id.floating_nearby_text) != null)
    }
}
