package net.torbeza.tripai

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.time.Duration
import net.torbeza.tripai.activity.MetroActivity
import net.torbeza.tripai.departFromSVG.SVGManager
import net.torbeza.tripai.javascript.MetroJavascriptInterface
import net.torbeza.tripai.struct.MetroDataStorage
import net.torbeza.tripai.widget.MetroWebView
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The map screen under Robolectric: `@get:Rule val screen = MetroScreen()`, then `screen.start(mapType)`.
 * It stores the city and language as the app does and loads the city's data, then starts MetroActivity
 * as IntroActivity would. After the test it destroys the activity, so it leaves the app's bus.
 */
class MetroScreen : ExternalResource() {
    private var controller: ActivityController<MetroActivity>? = null
    val activity: MetroActivity get() = controller!!.get()
    val webView: MetroWebView get() = activity.metroFragment.mwvMetro!!

    fun start(mapType: Int, langType: Int = 4): MetroActivity {
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("MAP_TYPE", 0).edit().putInt("MAP_TYPE", mapType).commit()
        app.getSharedPreferences("UserInfo", 0).edit().putInt("UserLang", langType).commit()
        MetroDataStorage.loadData(app, mapType, langType, false)
        // A new process starts with no station chosen (SVGManager outlives a test).
        SVGManager.departureIndex = null
        SVGManager.destinationIndex = null
        SVGManager.drawBalloonStationId = null
        controller = Robolectric.buildActivity(MetroActivity::class.java).setup()
        run(100)
        return activity
    }

    /**
     * Runs the main looper for ms of its clock in steps of 50 ms, letting background work (coroutines,
     * threads) go on in real time, and draws the window each step as the display would (Robolectric
     * draws no frames, and views such as the drawer move only while drawn).
     */
    fun run(ms: Long) {
        repeat(maxOf(1, (ms / 50).toInt())) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            controller?.get()?.window?.decorView?.let { it.draw(Canvas(Bitmap.createBitmap(maxOf(it.width, 1), maxOf(it.height, 1), Bitmap.Config.ARGB_8888))) }
            Thread.sleep(10)
        }
    }

    /** Runs until done() holds (at most 10 s of real time); returns done(). */
    fun runUntil(done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) run(50)
        return done()
    }

    /** The WebView's report that the map page has loaded (Robolectric's WebView loads nothing). */
    fun pageLoaded() {
        shadowOf(webView).webViewClient.onPageFinished(webView, "file:///android_asset/")
        run(600)
    }

    /** A call of the page's script through the `Nuua` interface, e.g. "nuua://passTouchedCoordinate/x,y". */
    fun nuua(url: String) {
        (shadowOf(webView).getJavascriptInterface("Nuua") as MetroJavascriptInterface).call(url)
        run(100)
    }

    override fun after() {
        controller?.let { if (!it.get().isDestroyed) it.pause().stop().destroy() }
    }
}
