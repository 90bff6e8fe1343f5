/*
 * Checks under Robolectric that the app's color resource and package name are read through the
 * generated R class and the application context.
 */
package net.torbeza.tripai

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourcePipelineTest {
    @Test
    fun appResourcesAreReadThroughR() {
        val context = RuntimeEnvironment.getApplication()
        assertEquals(0xFF1E88E5.toInt(), context.getColor(R.color.nuua))
        assertEquals("net.torbeza.tripai", context.packageName)
    }
}
