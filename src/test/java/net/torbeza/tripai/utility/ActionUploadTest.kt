package net.torbeza.tripai.utility

import android.database.DatabaseUtils
import android.os.Looper
import java.net.URL
import java.util.concurrent.CountDownLatch
import logserver.LogServer
import net.torbeza.tripai.webservice.WebServiceThreadManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Usage log upload against the stand-in log server, started here on the port of logserver.properties. */
@RunWith(RobolectricTestRunner::class)
class ActionUploadTest {

    private fun rowsInApp() = DatabaseUtils.queryNumEntries(DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).readableDataBaseInstance, "tb_action")

    /** Waits for the uploads queued so far, then hands their replies to the app on the main looper. */
    private fun settle() {
        val done = CountDownLatch(1)
        WebServiceThreadManager.getInstance().push { done.countDown() }
        done.await()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun actionsStayWhileTheServerIsDownAndGoWithTheNextUpload() {
        // Rows other tests logged may still be in the app's table: they go too.
        val before = rowsInApp()
        // A station search, as MetroActivity logs it: search type 0, the word typed.
        ActionLogger.action(200, 0, "Seoul")
        settle()
        assertEquals(before + 1, rowsInApp())

        val server = LogServer(URL(Utils.urlWithRoute("")).port)
        try {
            // A route search: from station 1 to 6 at 10:00, found in 1 s.
            ActionLogger.action(270, 1, 6, 600, 1)
            settle()
            assertEquals(0, rowsInApp())
            assertEquals(before + 2, server.rows().size.toLong())
            assertEquals(listOf("content 200 0,Seoul", "content 270 1,6,600,1"),
                server.rows().takeLast(2).map { "${it.route} ${it.fields[3]} ${it.fields[4]}" })
        } finally {
            server.stop()
        }
    }
}
