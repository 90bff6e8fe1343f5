package net.torbeza.tripai.activity

import android.content.Intent
import android.view.Gravity
import android.view.View
import android.widget.Button
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import net.torbeza.tripai.MetroScreen
import net.torbeza.tripai.R
import net.torbeza.tripai.departFromSVG.SVGManager
import net.torbeza.tripai.struct.MetroDataStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The map screen: the city's map page, the side menu and its items, back. */
@RunWith(RobolectricTestRunner::class)
class MetroActivityTest {
    @get:Rule val screen = MetroScreen()

    private val app get() = RuntimeEnvironment.getApplication()
    private val drawer get() = screen.activity.findViewById<DrawerLayout>(R.id.menu_drawer_layout)
    private val menuOpen get() = drawer.isDrawerOpen(Gravity.START)

    private fun openMenu() {
        screen.activity.nuuaToolbar.getToolbar(0).findViewById<View>(R.id.ivList).performClick()
        assertTrue(screen.runUntil { menuOpen })
    }

    /** Opens the side menu from the list button and taps row [row] of its list [listId]. */
    private fun tapMenu(listId: Int, row: Int) {
        openMenu()
        screen.activity.findViewById<RecyclerView>(listId).findViewHolderForAdapterPosition(row)!!.itemView.performClick()
        screen.run(100)
    }

    private fun mapPage() = MetroDataStorage.svgStringMain.replace("///LABEL N LINENAME///", MetroDataStorage.svgStringLocal)

    @Test
    fun cityMapPageLoadsWithItsLocalLabelsAndTheOverlayGoes() {
        val a = screen.start(1)
        val page = shadowOf(screen.webView).lastLoadDataWithBaseURL
        assertEquals("file:///android_asset/", page.baseUrl)
        assertEquals("image/svg+xml", page.mimeType)
        assertEquals(mapPage(), page.data)
        assertTrue(page.data.contains(MetroDataStorage.svgStringLocal) && !page.data.contains("///LABEL"))
        assertEquals(View.VISIBLE, a.progressBar.visibility)
        assertEquals(View.VISIBLE, a.blind.visibility)
        screen.pageLoaded()
        assertEquals(View.GONE, a.progressBar.visibility)
        assertEquals(View.GONE, a.blind.visibility)
    }

    @Test
    fun menuOpensFromTheListButtonAndAnotherCityReloadsDataAndMap() {
        screen.start(1)
        screen.pageLoaded()
        val seoulMap = screen.webView
        // The city list shows on opening (category row 0); Tokyo is its row 1.
        tapMenu(R.id.menu_sub_item_list, 1)
        assertTrue(screen.runUntil { MetroDataStorage.mapType == 5 && screen.webView !== seoulMap })
        assertTrue(screen.runUntil { !menuOpen })
        assertEquals(3300, SVGManager.mapWidth)
        assertEquals(mapPage(), shadowOf(screen.webView).lastLoadDataWithBaseURL.data)
        screen.pageLoaded()
        assertEquals(View.GONE, screen.activity.progressBar.visibility)
    }

    @Test
    fun anotherLanguageRestartsTheAppInThatLanguage() {
        screen.start(3, 4)
        tapMenu(R.id.menu_category_list, 1)
        // Languages: 简体中文, 繁體中文, 日本語, English, 한국어.
        screen.activity.findViewById<RecyclerView>(R.id.menu_sub_item_list).findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        assertEquals(5, app.getSharedPreferences("UserInfo", 0).getInt("UserLang", 0))
        val restart = shadowOf(app).nextStartedActivity
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.flags and (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        assertEquals(IntroActivity::class.java.name, restart.component!!.className)
        assertTrue(screen.activity.isFinishing)
        val intro = Robolectric.buildActivity(IntroActivity::class.java, restart).setup()
        assertEquals(5, MetroDataStorage.langType)
        assertEquals("ja", intro.get().resources.configuration.locales[0].language)
        assertEquals(3, MetroDataStorage.mapType)
        intro.pause().stop().destroy()
    }

    @Test
    fun rateOpensTheStorePageAndShareOpensTheChooser() {
        screen.start(1)
        tapMenu(R.id.menu_category_list, 2)
        val store = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=" + app.packageName, store.dataString)
        tapMenu(R.id.menu_category_list, 3)
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(Intent.ACTION_SEND, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
    }

    @Test
    fun versionShowsAndClosesThePopup() {
        screen.start(1)
        tapMenu(R.id.menu_category_list, 4)
        val popup = shadowOf(app).latestPopupWindow
        assertTrue(popup.isShowing)
        popup.contentView.findViewById<Button>(R.id.btOK).performClick()
        assertFalse(popup.isShowing)
    }

    @Test
    fun backClosesWhatIsOpenAndTwoPressesOnTheMapCloseTheApp() {
        val a = screen.start(1)
        screen.pageLoaded()
        openMenu()
        a.onBackPressed()
        assertTrue(screen.runUntil { !menuOpen })
        tapMenu(R.id.menu_category_list, 4)
        val version = shadowOf(app).latestPopupWindow
        a.onBackPressed()
        assertFalse(version.isShowing)
        a.nuuaToolbar.getToolbar(0).findViewById<View>(R.id.llSearchCont).performClick()
        assertEquals(1, a.nuuaToolbar.currentToolbar)
        a.onBackPressed()
        assertEquals(0, a.nuuaToolbar.currentToolbar)
        assertFalse(a.isFinishing)
        a.onBackPressed()
        assertEquals(a.getString(R.string.m0100), ShadowToast.getTextOfLatestToast())
        assertFalse(a.isFinishing)
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }
}
