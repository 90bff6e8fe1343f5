package net.torbeza.tripai.activity

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import net.torbeza.tripai.BusProvider
import net.torbeza.tripai.R
import net.torbeza.tripai.adapter.NewCitySelectorAdapter
import net.torbeza.tripai.event.DataLoadCompleteEvent
import net.torbeza.tripai.struct.MetroDataStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** A new user's first run, through the manifest's launch intent, then a second start. */
@RunWith(RobolectricTestRunner::class)
class FirstRunTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The activity the app starts next; the finished one is destroyed, as Android does. */
    private fun next(from: ActivityController<out Activity>): Intent {
        val intent = shadowOf(app).nextStartedActivity
        assertTrue(from.get().isFinishing)
        from.pause().stop().destroy()
        return intent
    }

    /** Starts the launch intent's activity, answers its permission prompt, waits out the intro. */
    private fun launch(): Intent {
        val intro = Robolectric.buildActivity(IntroActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        // The permission prompt is the system's activity: answered here, all granted (0).
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).nextStartedActivity.action)
        val request = shadowOf(intro.get()).lastRequestedPermission
        intro.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
        idle(1200)
        assertNull(shadowOf(app).nextStartedActivity)
        idle(300)
        return next(intro)
    }

    @Test
    fun firstRunPicksLanguageAndCityThenStartOpensTheMapAndASecondStartGoesStraightThere() {
        val setting = Robolectric.buildActivity(InitialSettingActivity::class.java, launch().also {
            assertEquals(InitialSettingActivity::class.java.name, it.component!!.className)
        }).setup()
        val screen = setting.get()
        screen.findViewById<View>(R.id.langEN).performClick()
        screen.findViewById<View>(R.id.nextSettingButton).performClick()
        idle(500)
        val start = screen.findViewById<Button>(R.id.select_finish_button)
        assertEquals("Start", start.text)

        start.performClick()
        idle(500)
        assertEquals("Please select a city.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(screen.isFinishing)

        // Each row's tag is its map type: 1 is Seoul. Its row view, then recycled for another city
        // as scrolling does, leaves the choice standing.
        val cities = screen.findViewById<RecyclerView>(R.id.select_city_rcecyclerview)
        val seoul = cities.findViewWithTag<View>(1)
        seoul.performClick()
        (cities.adapter as NewCitySelectorAdapter).onBindViewHolder(cities.getChildViewHolder(seoul) as NewCitySelectorAdapter.ViewHolder, 0)
        start.performClick()
        val deadline = System.currentTimeMillis() + 20_000
        while (shadowOf(app).peekNextStartedActivity() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            idle(50)
        }
        assertEquals(MetroActivity::class.java.name, next(setting).component!!.className)
        // the destroyed setting screen has left the bus: a later data load starts nothing from it
        BusProvider.post(DataLoadCompleteEvent())
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(1, MetroDataStorage.mapType)
        assertEquals("Seoul Station", MetroDataStorage.metroStationStringArray[1])
        assertEquals(1, app.getSharedPreferences("MAP_TYPE", 0).getInt("MAP_TYPE", -1))
        assertEquals(4, app.getSharedPreferences("UserInfo", 0).getInt("UserLang", 0))

        assertEquals(MetroActivity::class.java.name, launch().component!!.className)
    }

    @Test
    @Config(qualifiers = "ja")
    fun aFirstRunOnAJapaneseDeviceTakesJapanese() {
        assertEquals(5, app.getSharedPreferences("UserInfo", 0).getInt("UserLang", 0))
    }
}
