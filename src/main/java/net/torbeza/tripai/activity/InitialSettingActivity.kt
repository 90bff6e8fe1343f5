/*
 * Runs the first-launch choice of a display language and a city, then hands over to MetroActivity.
 * A language list and a city list are swapped into one frame, and they reach this activity only
 * through the shared Otto bus, which is why it registers in onCreate and unregisters in onDestroy.
 * Choosing a language pushes one label list from langStringContentMap into both fragments. A
 * SelectFinishedEvent saves both choices to SharedPreferences. It then either calls
 * restartApplication, when the language differs from the one already loaded, or loads city data
 * and waits for DataLoadCompleteEvent. onStart and onStop open and close a logged usage session.
 */
package net.torbeza.tripai.activity

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.view.WindowManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.squareup.otto.Subscribe
import net.torbeza.tripai.BusProvider
import net.torbeza.tripai.R
import net.torbeza.tripai.event.ChangSelectFragmentEvent
import net.torbeza.tripai.event.DataLoadCompleteEvent
import net.torbeza.tripai.event.ItemSelectedEvent
import net.torbeza.tripai.event.SelectFinishedEvent
import net.torbeza.tripai.fragment.CitesFragment
import net.torbeza.tripai.fragment.LanguageFragment
import net.torbeza.tripai.struct.MetroDataStorage
import net.torbeza.tripai.viewModel.LangType

class InitialSettingActivity : BaseActivity() {

    /**
     * Label lists keyed by the LangType data value. Every list must hold the 19 entries addressed
     * by the companion's *_STRING_INDEX constants. A key that was never put returns null from
     * SparseArray.get, and langSelected passes that null to both fragments unchanged.
     */
    private val langStringContentMap: SparseArray<ArrayList<String>>
    /**
     * langType and citesType stay -1 until an ItemSelectedEvent sets them. finishSelectedItem
     * saves whatever they hold, so finishing before both choices are made stores -1.
     */
    private var langType = -1
    private var citesType = -1
    /**
     * Both fragments are created fresh in each onCreate. changeFragment and langSelected cast and
     * use them, so neither may run before onCreate has assigned them.
     */
    private lateinit var langFragment: Fragment
    private lateinit var citesFragment: Fragment

    /**
     * Set only on the path that loads data without a restart. While it is true, onStop leaves the
     * logged session open, so covering this screen with MetroActivity does not end the session.
     */
    private var isInitialized = false

    /**
     * Runs at construction, before onCreate, so the labels already exist when onCreate selects a
     * language directly on the isChina path.
     */
    init {
        // Initial capacity 5, one slot for each language put below.
        langStringContentMap = SparseArray<ArrayList<String>>(5)
        // 0. 請選擇語言。
        // 1. 下一步
        // 2. 請選擇城市。
        // 3. 開始
        // 4~18 城市與地區名稱

        langStringContentMap.put(LangType.LangKO.getData(), ArrayList<String>().apply {
            // ArrayList.add(index, value) appends here only because the indices are given in
            // ascending order from 0. Reordering these calls or skipping an index would shift
            // entries or throw IndexOutOfBoundsException.
            this.add(PLEASE_SELECT_LANG_STRING_INDEX, "언어를 선택하세요.")
            this.add(NEXT_CONTENT_STRING_INDEX, "다 음")
            this.add(PLEASE_SELECT_CITY_STRING_INDEX, "도시를 선택하세요.")
            this.add(START_CONTENT_STRING_INDEX, "시작하기")
            this.add(TAIPEI_CONTENT_STRING_INDEX, "타이페이")
            this.add(TOKYO_CONTENT_STRING_INDEX, "도쿄")
            this.add(OSAKA_CONTENT_STRING_INDEX, "오사카")
            this.add(SEOUL_CONTENT_STRING_INDEX, "서울")
            this.add(BUSAN_CONTENT_STRING_INDEX, "부산")
            this.add(DAEGU_CONTENT_STRING_INDEX, "대구")
            this.add(BANGKOK_CONTENT_STRING_INDEX, "방콕")
            this.add(BEIJING_CONTENT_STRING_INDEX, "베이징")
            this.add(SHANGHAI_CONTENT_STRING_INDEX, "상하이")
            this.add(HONGKONG_CONTENT_STRING_INDEX, "홍콩")
            this.add(SEOUL_REGION_STRING_INDEX, "인천, 경기, 수도권")
            this.add(OSAKA_REGION_STRING_INDEX, "교토, 나라, 고베, 간사이")
            this.add(TOKYO_REGION_STRING_INDEX, "요코하마, 카나가와, 치바, 사이타마")
            this.add(SINGAPORE_REGION_STRING_INDEX, "싱가포르")
            this.add(KAOHSIUNG_REGION_STRING_INDEX, "가오슝")
        })

        langStringContentMap.put(LangType.LangJP.getData(), ArrayList<String>().apply {
            this.add(PLEASE_SELECT_LANG_STRING_INDEX, "言語を選択してください。")
            this.add(NEXT_CONTENT_STRING_INDEX, "次へ")
            this.add(PLEASE_SELECT_CITY_STRING_INDEX, "都市を選択してください。")
            this.add(START_CONTENT_STRING_INDEX, "スタート")
            this.add(TAIPEI_CONTENT_STRING_INDEX, "台北")
            this.add(TOKYO_CONTENT_STRING_INDEX, "東京")
            this.add(OSAKA_CONTENT_STRING_INDEX, "大阪")
            this.add(SEOUL_CONTENT_STRING_INDEX, "ソウル")
            this.add(BUSAN_CONTENT_STRING_INDEX, "釜山")
            this.add(DAEGU_CONTENT_STRING_INDEX, "大邱")
            this.add(BANGKOK_CONTENT_STRING_INDEX, "バンコク")
            this.add(BEIJING_CONTENT_STRING_INDEX, "北京")
            this.add(SHANGHAI_CONTENT_STRING_INDEX, "上海")
            this.add(HONGKONG_CONTENT_STRING_INDEX, "香港")
            this.add(SEOUL_REGION_STRING_INDEX, "仁川、京畿、首都圏")
            this.add(OSAKA_REGION_STRING_INDEX, "京都、奈良、神戸、関西")
            this.add(TOKYO_REGION_STRING_INDEX, "横浜、神奈川、千葉、埼玉")
            this.add(SINGAPORE_REGION_STRING_INDEX, "シンガポール")
            this.add(KAOHSIUNG_REGION_STRING_INDEX, "高雄")
        })

        langStringContentMap.put(LangType.LangTW.getData(), ArrayList<String>().apply {
            this.add(PLEASE_SELECT_LANG_STRING_INDEX, " 請選擇語言。")
            this.add(NEXT_CONTENT_STRING_INDEX, "下一步")
            this.add(PLEASE_SELECT_CITY_STRING_INDEX, "請選擇城市。")
            this.add(START_CONTENT_STRING_INDEX, "開始")
            this.add(TAIPEI_CONTENT_STRING_INDEX, "臺北")
            this.add(TOKYO_CONTENT_STRING_INDEX, "東京")
            this.add(OSAKA_CONTENT_STRING_INDEX, "大阪")
            this.add(SEOUL_CONTENT_STRING_INDEX, "首爾")
            this.add(BUSAN_CONTENT_STRING_INDEX, "釜山")
            this.add(DAEGU_CONTENT_STRING_INDEX, "大邱")
            this.add(BANGKOK_CONTENT_STRING_INDEX, "曼谷")
            this.add(BEIJING_CONTENT_STRING_INDEX, "北京")
            this.add(SHANGHAI_CONTENT_STRING_INDEX, "上海")
            this.add(HONGKONG_CONTENT_STRING_INDEX, "香港")
            this.add(SEOUL_REGION_STRING_INDEX, "仁川、京畿道、首都圈")
            this.add(OSAKA_REGION_STRING_INDEX, "京都、奈良、神戶、關西")
            this.add(TOKYO_REGION_STRING_INDEX, "橫濱、神奈川、千葉、琦玉")
            this.add(SINGAPORE_REGION_STRING_INDEX, "新加坡")
            this.add(KAOHSIUNG_REGION_STRING_INDEX, "高雄")
        })

        langStringContentMap.put(LangType.LangCN.getData(), ArrayList<String>().apply {
            this.add(PLEASE_SELECT_LANG_STRING_INDEX, "请选择语言。")
            this.add(NEXT_CONTENT_STRING_INDEX, "下一步")
            this.add(PLEASE_SELECT_CITY_STRING_INDEX, "请选择城市。")
            this.add(START_CONTENT_STRING_INDEX, "开始")
            this.add(TAIPEI_CONTENT_STRING_INDEX, "台北")
            this.add(TOKYO_CONTENT_STRING_INDEX, "东京")
            this.add(OSAKA_CONTENT_STRING_INDEX, "大阪")
            this.add(SEOUL_CONTENT_STRING_INDEX, "首尔")
            this.add(BUSAN_CONTENT_STRING_INDEX, "釜山")
            this.add(DAEGU_CONTENT_STRING_INDEX, "大邱")
            this.add(BANGKOK_CONTENT_STRING_INDEX, "曼谷")
            this.add(BEIJING_CONTENT_STRING_INDEX, "北京")
            this.add(SHANGHAI_CONTENT_STRING_INDEX, "上海")
            this.add(HONGKONG_CONTENT_STRING_INDEX, "香港")
            this.add(SEOUL_REGION_STRING_INDEX, "仁川、京畿道、首都圈")
            this.add(OSAKA_REGION_STRING_INDEX, "京都、奈良、神户、关西")
            this.add(TOKYO_REGION_STRING_INDEX, "横滨、神奈川、千叶、琦玉")
            this.add(SINGAPORE_REGION_STRING_INDEX, "新加坡")
            this.add(KAOHSIUNG_REGION_STRING_INDEX, "高雄")
        })

        // A further language needs a new LangType value and a full 19-entry list added in the same
        // index order.
        langStringContentMap.put(LangType.LangEN.getData(), ArrayList<String>().apply {
            this.add(PLEASE_SELECT_LANG_STRING_INDEX, "Please select a language.")
            this.add(NEXT_CONTENT_STRING_INDEX, "Next")
            this.add(PLEASE_SELECT_CITY_STRING_INDEX, "Please select a city.")
            this.add(START_CONTENT_STRING_INDEX, "Start")
            this.add(TAIPEI_CONTENT_STRING_INDEX, "Taipei")
            this.add(TOKYO_CONTENT_STRING_INDEX, "Tokyo")
            this.add(OSAKA_CONTENT_STRING_INDEX, "Osaka")
            this.add(SEOUL_CONTENT_STRING_INDEX, "Seoul")
            this.add(BUSAN_CONTENT_STRING_INDEX, "Busan")
            this.add(DAEGU_CONTENT_STRING_INDEX, "Daegu")
            this.add(BANGKOK_CONTENT_STRING_INDEX, "Bangkok")
            this.add(BEIJING_CONTENT_STRING_INDEX, "Beijing")
            this.add(SHANGHAI_CONTENT_STRING_INDEX, "Shanghai")
            this.add(HONGKONG_CONTENT_STRING_INDEX, "Hongkong")
            this.add(SEOUL_REGION_STRING_INDEX, "Incheon, Gyeonggi Province, the metropolitan area")
            this.add(OSAKA_REGION_STRING_INDEX, "Kyoto, Nara, Kobe, Kansai")
            this.add(TOKYO_REGION_STRING_INDEX, "Yokohama, Kanagawa, Chiba, Saitama")
            this.add(SINGAPORE_REGION_STRING_INDEX, "Singapore")
            this.add(KAOHSIUNG_REGION_STRING_INDEX, "Kaohsiung")
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_initial_setting)
        // Registration comes before any fragment is shown, so events the fragments post from their
        // first screen are delivered here. onDestroy holds the matching unregister.
        BusProvider.register(this)

        langFragment = LanguageFragment()
        citesFragment = CitesFragment()

        // isChina comes from BaseActivity. When it is false the user starts at the language list.
        // When it is true, LangType.LangCN is chosen for them and the city list is shown straight
        // away.
        if (!isChina) {
            changeFragment(ChangSelectFragmentEvent.toLangFragment)
        } else {
            // The subscriber method is called directly rather than posted, so the labels reach
            // both fragments before the city fragment is attached.
            this.selectedItemData(ItemSelectedEvent(ItemSelectedEvent.Type.Lang, LangType.LangCN.getData()))
            this.changeFragment(ChangSelectFragmentEvent.toCityFragment)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = this.window
            // Opaque white status bar drawn by the window instead of a translucent one.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(this, R.color.mainMenuColorWhite)
            // The light-status-bar flag exists from API 23 on. It draws dark icons so they stay
            // visible on the white bar set above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
        }
    }

    /**
     * Swaps the requested list into R.id.frameLayout with a fade. commitAllowingStateLoss lets the
     * swap run even after the activity state was saved, but that change is not kept if the state
     * is restored. Any other event value leaves the frame unchanged.
     */
    @Subscribe
    fun changeFragment(event: ChangSelectFragmentEvent) {
        if (event == ChangSelectFragmentEvent.toCityFragment) {
            supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                    .replace(R.id.frameLayout, citesFragment).commitAllowingStateLoss()
        } else if (event == ChangSelectFragmentEvent.toLangFragment) {
            supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                    .replace(R.id.frameLayout, langFragment).commitAllowingStateLoss()
        }
    }

    /**
     * A language choice is stored and relabels both fragments at once. A city choice is only
     * stored until the user finishes.
     */
    @Subscribe
    fun selectedItemData(event: ItemSelectedEvent) {
        when (event.type) {
            ItemSelectedEvent.Type.Lang -> {
                langType = event.data
                langSelected(langType)
            }
            ItemSelectedEvent.Type.Cites -> citesType = event.data
        }
    }

    /**
     * Both fragments receive the same list object for langType.
     */
    private fun langSelected(langType: Int) {
        (langFragment as LanguageFragment).changeLangData(langStringContentMap.get(langType))
        (citesFragment as CitesFragment).setLangData(langStringContentMap.get(langType))
    }

    /**
     * Saves the city under MAP_TYPE and the language under UserInfo/UserLang, then compares the
     * language with MetroDataStorage.langType. apply updates the in-memory preferences at once and
     * writes to disk in the background, so both values are in place before the restart or the data
     * load starts.
     */
    @Subscribe
    fun finishSelectedItem(event: SelectFinishedEvent) {
        // 儲存選好的城市。
        val mapTypeEditor = this.getSharedPreferences("MAP_TYPE", Context.MODE_PRIVATE).edit()
        mapTypeEditor.putInt("MAP_TYPE", citesType)
        mapTypeEditor.apply()
        // 儲存語言設定。
        val userInfoEditor = this.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit()
        userInfoEditor.putInt("UserLang", langType)
        userInfoEditor.apply()

        // A language different from the loaded one needs restartApplication. The open session is
        // logged as ended first, with its length in whole seconds; for example, 95 400 ms since
        // startTime logs 95.
        if (MetroDataStorage.langType != langType) {
            val startTime = this.application.startTime.get()
            if (startTime > 0) {
                // 101: session end, duration in seconds
                actionLogger.action(101, (System.currentTimeMillis() - startTime) / 1000)
            }
            this.restartApplication(citesType, langType)
        } else {
            // Both flags are set before loading begins, so onStop does not close the session once
            // MetroActivity covers this screen.
            isInitialized = true
            this.application.isInitialized = true
            MetroDataStorage.loadData(this, citesType, langType, true)
        }
    }

    /**
     * startTime 0 means no session is open, either on first launch or after onStop reset it. Only
     * then is a new start time taken and action 100 logged, so returning here while a session is
     * open logs nothing.
     */
    override fun onStart() {
        super.onStart()
        if (this.application.startTime.get() == 0L) {
            this.application.startTime.set(System.currentTimeMillis())
            // 100: session start
            this.actionLogger.action(100)
        }
    }

    /**
     * Unless data loading has begun, leaving this screen closes the session. startTime is reset to
     * 0 first so the next onStart opens a new session, and the duration is logged only if a
     * session was open.
     */
    override fun onStop() {
        super.onStop()
        if (!isInitialized) {
            val startTime = this.application.startTime.get()
            this.application.startTime.set(0L)
            if (startTime > 0) {
                actionLogger.action(101, (System.currentTimeMillis() - startTime) / 1000)
            }
        }
    }

    /**
     * Unregisters before super.onDestroy, so no bus event reaches this activity while it is torn
     * down.
     */
    override fun onDestroy() {
        BusProvider.unregister(this)
        super.onDestroy()
    }

    /**
     * Any DataLoadCompleteEvent posted while this activity is registered opens MetroActivity and
     * finishes this one. The event object is not read and may be null.
     */
    @Subscribe
    fun onDataLoadCompleteEvent(event: DataLoadCompleteEvent?) {
        startActivity(Intent(this, MetroActivity::class.java))
        finish()
    }

    /**
     * Positions in every label list: 0 to 3 are prompts and buttons, 4 to 13 city names, and 14 to
     * 18 region names. The values must stay contiguous from 0, because the lists are built with
     * add(index, value) in this order.
     */
    companion object {
        const val PLEASE_SELECT_LANG_STRING_INDEX = 0
        const val NEXT_CONTENT_STRING_INDEX = 1
        const val PLEASE_SELECT_CITY_STRING_INDEX = 2
        const val START_CONTENT_STRING_INDEX = 3
        const val TAIPEI_CONTENT_STRING_INDEX = 4
        const val TOKYO_CONTENT_STRING_INDEX = 5
        const val OSAKA_CONTENT_STRING_INDEX = 6
        const val SEOUL_CONTENT_STRING_INDEX = 7
        const val BUSAN_CONTENT_STRING_INDEX = 8
        const val DAEGU_CONTENT_STRING_INDEX = 9
        const val BANGKOK_CONTENT_STRING_INDEX = 10
        const val BEIJING_CONTENT_STRING_INDEX = 11
        const val SHANGHAI_CONTENT_STRING_INDEX = 12
        const val HONGKONG_CONTENT_STRING_INDEX = 13
        const val SEOUL_REGION_STRING_INDEX = 14
        const val OSAKA_REGION_STRING_INDEX = 15
        const val TOKYO_REGION_STRING_INDEX = 16
        const val SINGAPORE_REGION_STRING_INDEX = 17
        const val KAOHSIUNG_REGION_STRING_INDEX = 18
    }
}
