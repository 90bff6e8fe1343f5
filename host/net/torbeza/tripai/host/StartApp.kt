// The start command's host (not a test): runs the app under Robolectric as Android would start it.
// Robolectric creates the Application from the manifest; then the activity of the manifest's launch
// intent starts, and each activity the app starts after it, in turn, with the main looper running.
// A picture of each screen reached is saved under target/screens/. It does the host's part and no
// more: it answers the app's permission request as granted, as the system prompt would, and taps
// nothing in the app. Run: mvn -B test -Dtest=StartApp
package net.torbeza.tripai.host

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val dir = File("target/screens").apply { mkdirs() }
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var screen = 0
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<out Activity>
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            intent = runUntilNextActivity(activity)
            val file = File(dir, "${++screen}-${type.simpleName}.png")
            save(activity, file)
            println("screen $screen: ${type.simpleName} -> $file")
        }
    }

    /** Runs the main looper (and lets background work finish) until the app starts an activity. */
    private fun runUntilNextActivity(activity: Activity): Intent? {
        val app = RuntimeEnvironment.getApplication()
        var answered: Any? = null
        val deadline = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < deadline) {
            val request = shadowOf(activity).lastRequestedPermission
            if (request != null && request !== answered) {
                answered = request
                shadowOf(app).grantPermissions(*request.requestedPermissions)
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // The permission prompt is the system's own activity: answered above, not started.
            shadowOf(app).nextStartedActivity?.let { if (it.component != null) return it }
            Thread.sleep(20)
        }
        return null
    }

    private fun save(activity: Activity, file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(maxOf(view.width, 1), maxOf(view.height, 1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
