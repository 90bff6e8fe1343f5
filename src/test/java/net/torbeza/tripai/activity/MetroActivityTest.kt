/*
 * Tests the map activity's side menu, switching city and language, the store and share intents,
 * the version popup and back handling. Each activity is started through the MetroScreen rule,
 * which the tests also use to report the page as loaded (pageLoaded) and to pump the looper (run,
 * runUntil). The menu helpers open the drawer from toolbar 0's list button, wait until it reports
 * open, then click a row by its adapter position. mapPage rebuilds the expected page text by
 * splicing svgStringLocal into svgStringMain at the label marker.
 */
package net.torbeza.tripai.activity

import android.content.Intent
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import net.torbeza.tripai.MetroScreen
import net.torbeza.tripai.R
import net.torbeza.tripai.adapter.MenuCategoryAdapter
import net.torbeza.tripai.adapter.MenuSubItemAdapter
import net.torbeza.tripai.departFromSVG.SVGManager
import net.torbeza.tripai.struct.MetroDataStorage
import net.torbeza.tripai.view.MainMenuSubItemView
import net.torbeza.tripai.view.MenuCategory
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
        // Asserted here, so a drawer that never opens fails at this point rather than at the row
        // lookup.
        assertTrue(screen.runUntil { menuOpen })
    }

    /** Opens the side menu from the list button and taps row [row] of its list [listId]. */
    private fun tapMenu(listId: Int, row: Int) {
        openMenu()
        // The !! fails if the row has no bound holder, which happens for rows not laid out.
        screen.activity.findViewById<RecyclerView>(listId).findViewHolderForAdapterPosition(row)!!.itemView.performClick()
        screen.run(100)
    }

    /** The adapter positions of list [listId]'s rows that show the highlight. */
    private fun highlighted(listId: Int): List<Int> {
        val list = screen.activity.findViewById<RecyclerView>(listId)
        // Only attached children are read, so only visible rows count. A child that is not a
        // MainMenuSubItemView is cast to MenuCategory.
        return (0 until list.childCount).map { list.getChildAt(it) }
            .filter { (it as? MainMenuSubItemView)?.focusAlive ?: (it as MenuCategory).focusAlive }.map { list.getChildAdapterPosition(it) }
    }

    private fun mapPage() = MetroDataStorage.svgStringMain.replace("///LABEL N LINENAME///", MetroDataStorage.svgStringLocal)

    @Test
    fun cityMapPageLoadsWithItsLocalLabelsAndTheOverlayGoes() {
        val a = screen.start(1)
        val page = shadowOf(screen.webView).lastLoadDataWithBaseURL
        assertEquals("file:///android_asset/", page.baseUrl)
        assertEquals("image/svg+xml", page.mimeType)
        assertEquals(mapPage(), page.data)
        // The page must hold the local labels and no trace of the marker.
        assertTrue(page.data.contains(MetroDataStorage.svgStringLocal) && !page.data.contains("///LABEL"))
        // The progress bar and the blind stay up until the rule reports the page as loaded.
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
        // Kept to compare by identity: a new WebView instance shows the map view was rebuilt for
        // the new city.
        val seoulMap = screen.webView
        // The city list shows on opening (category row 0); Tokyo is its row 1.
        tapMenu(R.id.menu_sub_item_list, 1)
        // Picking Tokyo is expected to set map type 5 and give a new web view.
        assertTrue(screen.runUntil { MetroDataStorage.mapType == 5 && screen.webView !== seoulMap })
        assertTrue(screen.runUntil { !menuOpen })
        // The expected map width for this city.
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
        // Row 2 is 日本語, which is stored as 5 under "UserLang" in the "UserInfo" preferences.
        assertEquals(5, app.getSharedPreferences("UserInfo", 0).getInt("UserLang", 0))
        val restart = shadowOf(app).nextStartedActivity
        // Only these two flag bits are masked, so any other flags on the restart intent do not
        // matter.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.flags and (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        assertEquals(IntroActivity::class.java.name, restart.component!!.className)
        assertTrue(screen.activity.isFinishing)
        // Starts the intro from the restart intent, to check it reads back the stored language (5,
        // locale "ja"). The map type stays 3, as the activity was started.
        val intro = Robolectric.buildActivity(IntroActivity::class.java, restart).setup()
        assertEquals(5, MetroDataStorage.langType)
        assertEquals("ja", intro.get().resources.configuration.locales[0].language)
        assertEquals(3, MetroDataStorage.mapType)
        // Torn down so this extra activity does not outlive the test.
        intro.pause().stop().destroy()
    }

    @Test
    fun rateOpensTheStorePageAndShareOpensTheChooser() {
        screen.start(1)
        tapMenu(R.id.menu_category_list, 2)
        val store = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        // The store page is addressed by the app's own package name.
        assertEquals("market://details?id=" + app.packageName, store.dataString)
        tapMenu(R.id.menu_category_list, 3)
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the SEND intent in EXTRA_INTENT.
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
        // Back closes what is open first, in this order: the drawer, the popup, then the search
        // bar.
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
        // On the map with nothing open, the first back only shows toast m0100. The second press,
        // with no time advanced between them, finishes the activity.
        a.onBackPressed()
        assertEquals(a.getString(R.string.m0100), ShadowToast.getTextOfLatestToast())
        assertFalse(a.isFinishing)
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun theMenuHighlightsTheChosenCategoryAndTheCurrentItemOnlyAlsoWhenTheirRowsAreReused() {
        screen.start(1)
        val categories = screen.activity.findViewById<RecyclerView>(R.id.menu_category_list)
        val items = screen.activity.findViewById<RecyclerView>(R.id.menu_sub_item_list)
        tapMenu(R.id.menu_category_list, 1)
        assertEquals(listOf(1), highlighted(R.id.menu_category_list))
        assertEquals(listOf(3), highlighted(R.id.menu_sub_item_list)) // English
        // English's row view, reused for another language as scrolling does, drops the highlight
        val english = items.findViewHolderForAdapterPosition(3) as MenuSubItemAdapter.ViewHolder
        (items.adapter as MenuSubItemAdapter).onBindViewHolder(english, 0)
        assertFalse((english.itemView as MainMenuSubItemView).focusAlive)
        // the categories rebound: the chosen one stays, row 0 is not chosen again
        categories.adapter!!.notifyDataSetChanged()
        screen.run(100)
        assertEquals(5, items.adapter!!.itemCount)
        assertEquals(listOf(1), highlighted(R.id.menu_category_list))
        // the Language row's view reused for the city category: not highlighted, and a tap lists cities
        val language = categories.findViewHolderForAdapterPosition(1) as MenuCategoryAdapter.ViewHolder
        (categories.adapter as MenuCategoryAdapter).onBindViewHolder(language, 0)
        assertFalse((language.itemView as MenuCategory).focusAlive)
        language.itemView.performClick()
        screen.run(100)
        assertEquals(12, items.adapter!!.itemCount)
    }

    @Test
    fun aMenuItemTakesTheTextColourItsLayoutGives() {
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.text_color, "#ff1565c0").build()
        val item = MainMenuSubItemView(app, attrs)
        // 0xff1565c0 exceeds Int.MAX_VALUE, so Kotlin types it as a Long. toInt keeps the low 32
        // bits and gives -15374912, the signed ARGB value that currentTextColor returns.
        assertEquals(0xff1565c0.toInt(), item.findViewById<TextView>(R.id.select_item_text).currentTextColor)
    }
}
