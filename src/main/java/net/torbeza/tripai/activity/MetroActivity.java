/*
 * Runs the metro map screen: one container holds a map fragment, a route-detail fragment and a
 * schedule fragment, and showFragment reveals exactly one of them. NuuaToolbar's modes (METRO,
 * SEARCH, DEP_DEST, PATH_LIST, PATH_DETAIL, SCHEDULE) act as the screen's state machine;
 * onChangedToolbar, onLeavedToolbar and onBackPressed move between them. Typing in the search
 * field starts an NgramTask whose station hits fill rvSearch, and each search is logged after a
 * one-second delay. Picking a path runs loadNewMetroRoute on a worker thread, which finds
 * schedules, sets fares, filters and ranks routes, then posts the result to the UI thread through
 * the Otto bus. SVGManager's departure and destination indices and the two searchIn flags are the
 * shared state that most handlers read. The bus registration and SVGManager's activity reference
 * are set in onCreate and released in onDestroy.
 */
package net.torbeza.tripai.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Pair;
import kotlin.Unit;

import net.torbeza.tripai.BusProvider;
import net.torbeza.tripai.R;
import net.torbeza.tripai.adapter.NewMetroSearchAdapter;
import net.torbeza.tripai.adapter.NewMetroSearchAdapter.HistoryFavorite;
import net.torbeza.tripai.adapter.NewMetroSearchAdapter.HistoryPath;
import net.torbeza.tripai.adapter.NewMetroSearchAdapter.HistoryStation;
import net.torbeza.tripai.adapter.NewMetroSearchAdapter.MetroHistoryData;
import net.torbeza.tripai.adapter.NewMetroSearchAdapter.ResultStation;
import net.torbeza.tripai.contact.NewMetroSearchContact;
import net.torbeza.tripai.contact.NuuaToolbarContract;
import net.torbeza.tripai.departFromSVG.SVGManager;
import net.torbeza.tripai.event.AdapterSetEvent;
import net.torbeza.tripai.event.DataLoadCompleteEvent;
import net.torbeza.tripai.event.LoadCompleteEvent;
import net.torbeza.tripai.event.MapLoadEvent;
import net.torbeza.tripai.event.MapScrollEvent;
import net.torbeza.tripai.event.MapShowEvent;
import net.torbeza.tripai.event.RouteSelectEvent;
import net.torbeza.tripai.event.SetToolbarEvent;
import net.torbeza.tripai.event.TimePickerCancelEvent;
import net.torbeza.tripai.event.TimePickerConfirmEvent;
import net.torbeza.tripai.event.TimePickerEvent;
import net.torbeza.tripai.fragment.DetailFragment;
import net.torbeza.tripai.fragment.MetroFragment;
import net.torbeza.tripai.fragment.ScheduleFragment;
import net.torbeza.tripai.javascript.MetroJavascriptInterfaceListener;
import net.torbeza.tripai.struct.MetroDataStorage;
import net.torbeza.tripai.struct.MetroLineDataCash;
import net.torbeza.tripai.struct.PublicPath;
import net.torbeza.tripai.utility.DatabaseHelper;
import net.torbeza.tripai.utility.GPSTracker;
import net.torbeza.tripai.utility.HistoryData;
import net.torbeza.tripai.utility.KeyBoardVisibleListener;
import net.torbeza.tripai.utility.NgramSearcher;
import net.torbeza.tripai.view.CustomMainMenu;
import net.torbeza.tripai.view.NuuaToolbar;
import net.torbeza.tripai.viewModel.LangType;
import net.torbeza.tripai.viewModel.MapType;
import net.torbeza.tripai.viewModel.MenuCategoryItem;
import net.torbeza.tripai.viewModel.SelectItem;

import org.jetbrains.annotations.NotNull;

import static net.torbeza.tripai.struct.MetroDataStorageKt.DATA_BANGKOK;
import static net.torbeza.tripai.struct.MetroDataStorageKt.DATA_BEIJING;
import static net.torbeza.tripai.struct.MetroDataStorageKt.DATA_BUSAN;
import static net.torbeza.tripai.struct.MetroDataStorageKt.DATA_DAEGU;
import static net.torbeza.tripai.struct.MetroDataStorageKt.DATA_HONGKONG;
import static net.torbeza.tripai.struct.MetroDataStorageKt.DATA_KAOHSIUNG;
import static net.torbeza.tripai.struct.MetroDataStorageKt.DATA_NULL;
import static net.torbeza.tripai.struct.MetroDataStorageKt.DATA_OSAKA;
import static net.torbeza.tripai.struct.MetroDataStorageKt.DATA_SEOUL;
import static net.torbeza.tripai.struct.MetroDataStorageKt.DATA_SHANGHAI;
import static net.torbeza.tripai.struct.MetroDataStorageKt.DATA_SINGAPORE;
import static net.torbeza.tripai.struct.MetroDataStorageKt.DATA_TAIPEI;
import static net.torbeza.tripai.struct.MetroDataStorageKt.DATA_TOKYO;

public class MetroActivity extends BaseActivity implements MetroJavascriptInterfaceListener, LocationListener, NewMetroSearchContact, NuuaToolbarContract {

    /**
     * Tells which endpoint the SEARCH toolbar is filling: onDepContainerClick and
     * onDestContainerClick set one flag and clear the other, and entering TOOLBAR_METRO clears
     * both. Elsewhere they become searchType 1 (departure), 2 (destination) or 0 (plain station
     * search) for routing and logging.
     */
    public boolean searchInDepContainer = false;
    public boolean searchInDestContainer = false;
    /**
     * Mirrors the drawer's state; updated by the drawer listener, mainMenuOpen and mainMenuClose,
     * and read by onBackPressed to decide whether back closes the menu.
     */
    public boolean mainMenuIsOpen = false;

    /**
     * Assigned in onCreate from the search toolbar's edit text, so it is null until then.
     */
    EditText etSearch = null;

    MetroDataStorage storage = MetroDataStorage.INSTANCE;

    /**
     * Ids accepted by showFragment; any other value commits a transaction with no show or hide
     * steps.
     */
    public static final int FRAGMENT_METRO = 10;
    public static final int FRAGMENT_DETAIL = 11;
    public static final int FRAGMENT_SCHEDULE = 12;

    /**
     * Time of the last back press that only showed the exit toast; quitApplication compares
     * against it to detect a second press.
     */
    private long timeOnBackPressed = 0;
    private DatabaseHelper dBhelper;
    private GPSTracker gps;

    // 역들어갈때
    private InputMethodManager imm;

    // 편의기능눌렸을때
    private PopupWindow popupMenu = null;
    private View popupVersionView = null;

    /**
     * Created in onCreate on the UI thread, so the delayed search-log runnables it posts run on
     * the UI thread.
     */
    private Handler searchLogHandler;
    /**
     * At most one search task is tracked; search cancels the previous one before starting the
     * next.
     */
    private NgramTask ngramTask = null;

    //Fragments
    private MetroFragment metroFragment;
    private DetailFragment detailFragment;
    private ScheduleFragment scheduleFragment;

    /**
     * These views are filled by ButterKnife.bind in onCreate and are null before that call.
     */
    @BindView(R.id.flFragmentContainer) FrameLayout flFragmentContainer;
    @BindView(R.id.progressBar) ProgressBar progressBar;
    @BindView(R.id.metroActivity_blind) ConstraintLayout blind;
    @BindView(R.id.clMetroActivity) ConstraintLayout clMetroActivity;
    @BindView(R.id.rvSearch) RecyclerView rvSearch;
    @BindView(R.id.nuuaToolbar) public NuuaToolbar nuuaToolbar;
    @BindView(R.id.main_menu) CustomMainMenu customMainMenu;

    private KeyBoardVisibleListener keyBoardVisibleListener;

    private BusProvider busProvider;

    // route info
    private ArrayList<PublicPath> metroRoute = new ArrayList<>();
    private String[] route = null;

    /**
     * Set from RouteSelectEvent; records the position of the route the user picked in the list.
     */
    private int selectedRoutePosition;

    /**
     * Routing singleton, called from the worker thread that runs loadNewMetroRoute.
     */
    private NewLogic newLogic;
    private PopupWindow popupMainMenu = null;
    private PopupWindow popupVersion = null;

    /**
     * True from the moment a delayed search log is posted until it runs or is cancelled;
     * stationSelected reads it to flush the pending log at once.
     */
    private AtomicBoolean hasActiveRunnable = new AtomicBoolean(false);
    /**
     * Starts as a no-op so removeCallbacks has a valid target before the first search result
     * arrives.
     */
    private Runnable searchLogRunnable = () -> {};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_metro);
        // Views must be bound before the bus registration, because @Subscribe handlers touch bound
        // views as soon as an event is posted.
        ButterKnife.bind(this);
        busProvider = BusProvider.INSTANCE;
        busProvider.register(this);
        // 변수 설정
        dBhelper = DatabaseHelper.getInstance(this);
        // The activity is passed as the location listener too, so GPS updates arrive in
        // onLocationChanged.
        gps = new GPSTracker(this, this);

        searchLogHandler = new Handler();

        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        newLogic = NewLogic.INSTANCE;

        // On each keyboard change the search list is resized to the reported height minus the
        // toolbar height; for example 1200 px with a 150 px toolbar gives the list 1050 px.
        keyBoardVisibleListener = new KeyBoardVisibleListener(getWindow(),
                integer -> {
                    ViewGroup.LayoutParams params = rvSearch.getLayoutParams();
                    params.height = integer - nuuaToolbar.getHeight();
                    rvSearch.setLayoutParams(params);
                    return Unit.INSTANCE;
                }
        );
        // All three fragments stay added for the activity's life and are only shown or hidden
        // later; metroFragment is added last.
        metroFragment = new MetroFragment();
        detailFragment = new DetailFragment();
        scheduleFragment = new ScheduleFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.flFragmentContainer, detailFragment);
        transaction.add(R.id.flFragmentContainer, scheduleFragment);
        transaction.add(R.id.flFragmentContainer, metroFragment).commit();

        // map ready
        SVGManager.INSTANCE.setMetroActivity(this);
        SVGManager.INSTANCE.setMapWidthHeight();

        nuuaToolbar.setToolbarContract(this);

        // 처음에는 progressbar, 뒤에 투명한 칸 나오게 할거임
        progressBar.setVisibility(View.VISIBLE);
        blind.setOnClickListener(view -> {});
        blind.setVisibility(View.VISIBLE);

        initMainMenuData();
        setStatusBarColor("#ffffff");

        // 메뉴 드로어레이 길이 정하기
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        final float distanceCoef = 0.8f;
        final int maxWidth = 600;
        int dpWidth = (int) (displayMetrics.widthPixels / displayMetrics.density * distanceCoef);
        if (dpWidth > maxWidth) dpWidth = maxWidth;
        ((DrawerLayout.LayoutParams) findViewById(R.id.navigation).getLayoutParams())
                .width = (int) (dpWidth * displayMetrics.density);

        // 메뉴 열고내렸을때 그 외부 가리는 것 구현하는 부분
        final DrawerLayout drawerLayout = findViewById(R.id.menu_drawer_layout);
        // Locked closed so an edge swipe cannot open the menu; it is unlocked only while open,
        // which lets the user swipe it shut, and relocked on close.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {}
            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                mainMenuIsOpen = true;
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                mainMenuIsOpen = false;
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }

            @Override
            public void onDrawerStateChanged(int newState) {}
        });

        etSearch = nuuaToolbar.getToolbar(NuuaToolbar.TOOLBAR_SEARCH).findViewById(R.id.toolbar_search_editText);
        // Long presses are consumed, so the text-selection menu does not appear; the search IME
        // action is also reported as handled.
        etSearch.setOnLongClickListener(v -> true);
        etSearch.setHint(getResources().getString(R.string.m0013));
        etSearch.setOnEditorActionListener((v, actionId, event) -> actionId == EditorInfo.IME_ACTION_SEARCH);

        nuuaToolbar.getToolbar(NuuaToolbar.TOOLBAR_DEP_DEST).findViewById(R.id.ivDepDest).setOnClickListener(this::onIvChangeDepDestClick);
        nuuaToolbar.getToolbar(NuuaToolbar.TOOLBAR_SEARCH).findViewById(R.id.toolbar_search_clear).setOnClickListener(this::onIvSearchClearClick);
        nuuaToolbar.getToolbar(NuuaToolbar.TOOLBAR_METRO).findViewById(R.id.ivList).setOnClickListener(this::onIvListClick);
        nuuaToolbar.getToolbar(NuuaToolbar.TOOLBAR_METRO).findViewById(R.id.ivLocation).setOnClickListener(this::onIvLocationClick);
        nuuaToolbar.getToolbar(NuuaToolbar.TOOLBAR_DEP_DEST).findViewById(R.id.ivLocation).setOnClickListener(this::onIvLocationClick);
        // Reruns the route search with the current departure and destination from SVGManager.
        nuuaToolbar.getToolbar(NuuaToolbar.TOOLBAR_PATH_LIST).findViewById(R.id.ivRefresh).setOnClickListener((View v) -> {
            SVGManager.INSTANCE.startSearchRoute();
        });
        nuuaToolbar.getToolbar(NuuaToolbar.TOOLBAR_DEP_DEST).findViewById(R.id.ivRouteList).setOnClickListener(this::onIvRouteList);
        nuuaToolbar.getToolbar(NuuaToolbar.TOOLBAR_DEP_DEST).findViewById(R.id.toolbar_depDest_depCancelButton).setOnClickListener(this::onDepCancelClick);
        nuuaToolbar.getToolbar(NuuaToolbar.TOOLBAR_DEP_DEST).findViewById(R.id.toolbar_depDest_destCancelButton).setOnClickListener(this::onDestCancelClick);
        nuuaToolbar.getToolbar(NuuaToolbar.TOOLBAR_DEP_DEST).findViewById(R.id.toolbar_depDest_depContainer).setOnClickListener(this::onDepContainerClick);
        nuuaToolbar.getToolbar(NuuaToolbar.TOOLBAR_DEP_DEST).findViewById(R.id.toolbar_depDest_destContainer).setOnClickListener(this::onDestContainerClick);
        nuuaToolbar.getToolbar(NuuaToolbar.TOOLBAR_METRO).findViewById(R.id.llSearchCont).setOnClickListener(this::onLLSearchContClick);
        nuuaToolbar.getToolbar(NuuaToolbar.TOOLBAR_SEARCH).findViewById(R.id.toolbar_search_editText).setOnFocusChangeListener(this::etSearchFocusChange);


        ((EditText) nuuaToolbar.getToolbar(NuuaToolbar.TOOLBAR_SEARCH).findViewById(R.id.toolbar_search_editText)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                etSearchTextChange(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Either coarse or fine location permission counts as granted; the result is only passed along
     * with GPS logs.
     */
    private boolean isGPSPermissionGranted() {
        return (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    private void initMainMenuData() {
        // One listener serves every selectable item and dispatches on the view's tag. A map tag
        // that differs from the current map shows the spinner, logs code 120 with old and new
        // values, and reloads data; a language tag that differs logs code 130 and restarts the
        // application with DATA_NULL and the new language. Choosing the current map or language
        // only closes the menu.
        View.OnClickListener listener = view -> {
            mainMenuClose();
            if (view.getTag() instanceof MapType) {
                final int mapType = ((MapType) view.getTag()).getData();
                if (mapType != storage.getMapType()) {
                    progressBar.setVisibility(View.VISIBLE);
                    actionLogger.action(120, String.valueOf(storage.getMapType()), String.valueOf(mapType));
                    MetroDataStorage.INSTANCE.loadData(this, mapType, -1, true);
                }
            } else if (view.getTag() instanceof LangType) {
                final int language = ((LangType) view.getTag()).getData();
                if (language != storage.getLangType()) {
                    actionLogger.action(130, String.valueOf(storage.getLangType()), String.valueOf(language));
                    super.restartApplication(DATA_NULL, language);
                }
            }
        };
        // The list order here is the order shown in the city category.
        ArrayList<SelectItem> mapList = new ArrayList<>();
        mapList.add(new SelectItem(getResources().getString(R.string.m0525), null, MapType.TaipeiMap, listener));
        mapList.add(new SelectItem(getResources().getString(R.string.m0527), getResources().getString(R.string.m0565), MapType.TokyoMap, listener));
        mapList.add(new SelectItem(getResources().getString(R.string.m0531), getResources().getString(R.string.m0564), MapType.OsakaMap, listener));
        mapList.add(new SelectItem(getResources().getString(R.string.m0523), getResources().getString(R.string.m0563), MapType.SeoulMap, listener));
        mapList.add(new SelectItem(getResources().getString(R.string.m0532), null, MapType.BusanMap, listener));
        mapList.add(new SelectItem(getResources().getString(R.string.m0562), null, MapType.DaeguMap, listener));
        mapList.add(new SelectItem(getResources().getString(R.string.m0529), null, MapType.BangkokMap, listener));
        mapList.add(new SelectItem(getResources().getString(R.string.m0544), null, MapType.BeijingMap, listener));
        mapList.add(new SelectItem(getResources().getString(R.string.m0543), null, MapType.ShanghaiMap, listener));
        mapList.add(new SelectItem(getResources().getString(R.string.m0530), null, MapType.HongkongMap, listener));
        mapList.add(new SelectItem(getResources().getString(R.string.m0571), null, MapType.SingaporeMap, listener));
        mapList.add(new SelectItem(getResources().getString(R.string.m0570), null, MapType.KaohsiungMap, listener));
        customMainMenu.addMenuCategoryItem(new MenuCategoryItem(R.drawable.city_select_category_img, getResources().getString(R.string.m0508), 111, mapList));

        ArrayList<SelectItem> langList = new ArrayList<>();
        // Language names are written in their own scripts rather than taken from resources, so
        // they read the same in every UI language.
        langList.add(new SelectItem("简体中文", "", LangType.LangCN, listener));
        langList.add(new SelectItem("繁體中文", "", LangType.LangTW, listener));
        langList.add(new SelectItem("日本語", "", LangType.LangJP, listener));
        langList.add(new SelectItem("English", "", LangType.LangEN, listener));
        langList.add(new SelectItem("한국어", "", LangType.LangKO, listener));
        customMainMenu.addMenuCategoryItem(new MenuCategoryItem(R.drawable.lang_select_category_img, getResources().getString(R.string.m0101), 112, langList));

        // Stores recommendState "3" in the UserInfo preferences before leaving the app, then opens
        // the store page; if no activity handles the market scheme, the web store page is opened
        // instead.
        customMainMenu.addMenuCategoryItem(new MenuCategoryItem(R.drawable.menu_grade_category_img, getResources().getString(R.string.m0074), 113, new ArrayList<>(), view -> {
            SharedPreferences prefs = getSharedPreferences("UserInfo", MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("recommendState", "3");
            edit.apply();
            Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + application.getPackageName()));
            try {
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + application.getPackageName())));
            }
        }));

        customMainMenu.addMenuCategoryItem(new MenuCategoryItem(R.drawable.menu_share_category_img, getResources().getString(R.string.m0069), 114, new ArrayList<>(), view -> onShare()));

        customMainMenu.addMenuCategoryItem(new MenuCategoryItem(R.drawable.menu_version_category_img, getResources().getString(R.string.m0062), 115, new ArrayList<>(), view -> showVersion()));

        // Called after the last category is added so the menu can build itself from the full set.
        customMainMenu.informFinishedItemAdd();

        // Tapping the logo in the menu only closes the menu.
        customMainMenu.getView().findViewById(R.id.triapi_logo_img).setOnClickListener((v) -> {mainMenuClose();});
    }

    /**
     * A station counts as alive when the line cache lists at least one line for it; NgramTask
     * drops hits that are not alive.
     */
    public boolean isAliveStation(int stationIdx) {
        return MetroLineDataCash.INSTANCE.getLineListByStationId(stationIdx).size() > 0;
    }

    /**
     * Builds the list shown for an empty query: every bookmarked station for the current map
     * first, then history. Stations already present are skipped, while path entries are never
     * de-duplicated. For example favorites {5} and history [station 5, station 8, path 5→8] give
     * Favorite 5, Station 8, Path 5→8.
     */
    public ArrayList<MetroHistoryData> getDefaultSearchItemList() {
        HashSet<Integer> alreadyAddedSet = new HashSet<>();
        ArrayList<MetroHistoryData> result = new ArrayList<>();
        List<Integer> favoriteStationIdList = dBhelper.getAllBookmarkStation(storage.getMapType());
        for(int stationId : favoriteStationIdList) {
            String title = storage.getMetroStationStringArray().get(stationId);
            alreadyAddedSet.add(stationId);
            result.add(new HistoryFavorite(stationId, title));
        }
        // The cap of 10 counts history rows examined, not rows added, so skipped duplicates still
        // use up a slot.
        final int maxHistoryCountToBeShowed = 10;
        ArrayList<HistoryData> historyData = dBhelper.getAllHistoryData(storage.getMapType());
        for (int i = 0; i < historyData.size() && i < maxHistoryCountToBeShowed; i++) {
            HistoryData tempData = historyData.get(i);
            if (tempData.getType().equals("station")) {
                String title = storage.getMetroStationStringArray().get(tempData.getStartStationId());
                if (!alreadyAddedSet.contains(tempData.getStartStationId())) {
                    result.add(new HistoryStation(tempData.getStartStationId(), title));
                    alreadyAddedSet.add(tempData.getStartStationId());
                }
            } else {
                String dep = storage.getMetroStationStringArray().get(tempData.getStartStationId());
                String dest = storage.getMetroStationStringArray().get(tempData.getEndStationId());
                result.add(new HistoryPath(tempData.getStartStationId(), dep, tempData.getEndStationId(), dest));
            }
        }
        return result;
    }

    /**
     * Locking the drawer in LOCK_MODE_LOCKED_CLOSED closes it if it is open, which is why no
     * closeDrawer call is needed here.
     */
    public void mainMenuClose() {
        mainMenuIsOpen = false;
        ((DrawerLayout)findViewById(R.id.menu_drawer_layout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * The menu opens only from TOOLBAR_METRO. The open action is logged even if the menu was
     * already open.
     */
    public void mainMenuOpen() {
        // From any other toolbar the call does nothing and nothing is logged.
        if (nuuaToolbar.getCurrentToolbar() == NuuaToolbar.TOOLBAR_METRO) {
            DrawerLayout drawer = findViewById(R.id.menu_drawer_layout);
            if (!mainMenuIsOpen) {
                mainMenuIsOpen = true;
                drawer.openDrawer(Gravity.START);
            }
            actionLogger.action(110);
        }
    }

    /**
     * Unregisters from the bus and drops SVGManager's reference before the base destroy, so no
     * event or map callback reaches a destroyed activity.
     */
    @Override
    protected void onDestroy() {

        /**BusProvider unregister **/
        busProvider.unregister(this);

        //*** Map init ***//
        SVGManager.INSTANCE.setMetroActivity(null);

        // *** keyboard listener detach ***//
        keyBoardVisibleListener.detachKeyboardListeners();

        super.onDestroy();
    }

    /**
     * A second call within 2000 ms of the first ends every activity in the task and marks the
     * application for re-initialization; otherwise the time is stored and a toast is shown. For
     * example, a press at 10000 ms then one at 11500 ms quits; a second press at 12500 ms shows
     * the toast again and restarts the window.
     */
    public void quitApplication() {
        if (System.currentTimeMillis() < timeOnBackPressed + 2000) {
            application.needToInitialize = true;
            finishAffinity();
        } else {
            timeOnBackPressed = System.currentTimeMillis();
            String msg = getResources().getString(R.string.m0100);
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * TOOLBAR_METRO closes the top popup, then the menu, then asks to quit. TOOLBAR_SEARCH breaks
     * out to the code below and returns to TOOLBAR_DEP_DEST while an endpoint is being chosen,
     * otherwise to TOOLBAR_METRO. Every other case returns directly.
     */
    @Override
    public void onBackPressed() {
        switch (nuuaToolbar.getCurrentToolbar()) {
            //종료
            case NuuaToolbar.TOOLBAR_METRO: {
                // Popups are closed one per press in this order, and each field is nulled so the
                // next press moves on to the next check.
                if (popupMainMenu != null && popupMainMenu.isShowing()) {
                    popupMainMenu.dismiss();
                    popupMainMenu = null;
                } else if (popupMenu != null && popupMenu.isShowing()) {
                    popupMenu.dismiss();
                    popupMenu = null;
                } else if (popupVersion != null && popupVersion.isShowing()) {
                    popupVersion.dismiss();
                    popupVersion = null;
                } else if (mainMenuIsOpen) {
                    mainMenuClose();
                } else {
                    quitApplication();
                }
                break;
            }
            //입력 상태에서 돌아옴 or 출/도착 하나만 입력한상태
            case NuuaToolbar.TOOLBAR_SEARCH: {
                break;
            }
            case NuuaToolbar.TOOLBAR_PATH_LIST: {
                // An open time-picker popup is closed first; that press goes no further.
                if (popupMenu != null) {
                    popupMenu.dismiss();
                    popupMenu = null;
                    return;
                }
                // Ends the route display on the map, clears the route drawn by JavaScript and
                // returns to the plain map toolbar.
                metroFragment.setEndingRouteShowing();
                showFragment(FRAGMENT_METRO);
                SVGManager.INSTANCE.callJavaScriptMethod(SVGManager.JavascriptMethod.CLEAR);
                nuuaToolbar.changeToolbar(NuuaToolbar.TOOLBAR_METRO);
                return;
            }
            //자세한정보
            case NuuaToolbar.TOOLBAR_PATH_DETAIL: {
                // From the detail view, back returns to the route list: the map route is hidden
                // and the list adapter is refreshed through AdapterSetEvent.
                metroFragment.setRouteHiding();
                showFragment(FRAGMENT_DETAIL);
                busProvider.post(new AdapterSetEvent());
                nuuaToolbar.changeToolbar(NuuaToolbar.TOOLBAR_PATH_LIST);
                return;
            }
            case NuuaToolbar.TOOLBAR_SCHEDULE: {
                showFragment(FRAGMENT_METRO);
                nuuaToolbar.changeToolbar(NuuaToolbar.TOOLBAR_METRO);
                return;
            }
            //경로탐색에서 뒤갈때
            case NuuaToolbar.TOOLBAR_DEP_DEST: {
                // Leaving endpoint selection clears both markers on the map before switching back
                // to TOOLBAR_METRO.
                metroFragment.getMwvMetro().clearDepDest();
                nuuaToolbar.changeToolbar(NuuaToolbar.TOOLBAR_METRO);
                return;
            }
            default:
                return;
        }
        // Reached after both the TOOLBAR_METRO and TOOLBAR_SEARCH cases break; the other cases
        // return above.
        if (searchInDepContainer || searchInDestContainer) {
            nuuaToolbar.changeToolbar(NuuaToolbar.TOOLBAR_DEP_DEST);
        } else {
            nuuaToolbar.changeToolbar(NuuaToolbar.TOOLBAR_METRO);
        }
    }

    // *** js call api ***//
    public void floatingPopUpMenu(String[] stationInfo) {
        // Runs on the UI thread because the call comes from the JavaScript bridge; the device
        // coordinates are read when the runnable executes, not when it is posted.
        runOnUiThread(() -> metroFragment.getMwvMetro().addFloatingBalloonView(stationInfo, SVGManager.INSTANCE.getDeviceXYPair().getFirst(), SVGManager.INSTANCE.getDeviceXYPair().getSecond()));
    }

    /**
     * 자바스크립으로 부터 call back
     */
    @Override
    public void call(String type) {
        // Every JavaScript callback type is handed to SVGManager, which decides what to do with
        // it.
        SVGManager.INSTANCE.manageCallFromJavascript(type);
    }

    /**
     * 버전확인 popup
     */
    private void showVersion() {
        // Acts as a toggle: a second call while the popup exists dismisses it instead of opening
        // another.
        if (popupVersion != null) {
            popupVersion.dismiss();
            popupVersion = null;
        } else {
            Resources res = getResources();
            popupVersionView = View.inflate(this, R.layout.version_popup, null);
            popupVersion = new PopupWindow(popupVersionView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // A background drawable is set so that the outside-touch setting can dismiss the popup
            // on older platform versions.
            popupVersion.setBackgroundDrawable(new BitmapDrawable());
            popupVersion.setOutsideTouchable(true);
            LinearLayout llVersionParent = popupVersionView.findViewById(R.id.llVersionParent);
            TextView tvVersionTitle = popupVersionView.findViewById(R.id.tvVersionTitle);
            TextView tvVersionInfo = popupVersionView.findViewById(R.id.tvVersionInfo);
            Button btOK = popupVersionView.findViewById(R.id.btOK);
            // version 팝업창의 backgourund선택시, dismiss
            llVersionParent.setOnClickListener(view -> {
                if (popupVersion != null) {
                    popupVersion.dismiss();
                    popupVersion = null;
                }
            });
            tvVersionTitle.setText(res.getString(R.string.m0062));
            // version Text Setting
            tvVersionInfo.setText(String.format("ver %s", "1.9"));
            btOK.setText(res.getText(R.string.m0026));
            btOK.setOnClickListener((View view) -> {
                if (popupVersion != null) {
                    popupVersion.dismiss();
                    popupVersion = null;
                }
            });
            popupVersion.showAtLocation(flFragmentContainer, Gravity.CENTER, 0, 0);
        }
    }

    /**
     * 공유 완료프로세스
     */
    private void onShare() {
        // The language type selects the share URL's language segment; types 0, 4 and any value not
        // listed keep the default "en".
        actionLogger.action(142);
        String urlLang = "en";
        int languageSetting = storage.getLangType();
        switch (languageSetting) {
            case 0:
                urlLang = "en";
                break;
            case 1:
                urlLang = "ko";
                break;
            case 2:
                urlLang = "cn";
                break;
            case 3:
                urlLang = "tw";
                break;
            case 4:
                urlLang = "en";
                break;
            case 5:
                urlLang = "jp";
                break;
        }
        final Intent intent = new Intent(Intent.ACTION_SEND);

        // The base intent uses an email MIME type, so the chooser's main entries are email
        // handlers; the chosen apps below are added on top as extra entries.
        intent.setType("message/rfc822");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.m0067));
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("http://share.example/app/" + urlLang + "/"));

        PackageManager pm = this.getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_SEND);
        mainIntent.setType("text/plain");
        // Lists every activity that accepts a plain-text send; the scan below picks entries from
        // this list.
        List<ResolveInfo> launchables = pm.queryIntentActivities(mainIntent, 0);

        // 공유 아이템 등록
        List<LabeledIntent> intentList = new ArrayList<>();
        LabeledIntent wechatIntent= null;   //  微信
        LabeledIntent lineIntent = null;    //  라인
        LabeledIntent weiboIntent = null;   //  웨이보
        LabeledIntent twitterIntent = null; //  트위터
        LabeledIntent facebookIntent = null;//  페이스북
        LabeledIntent mmsIntent = null;     //  메세지
        LabeledIntent gmailIntent = null;   //  gmail

        for (int i = 0; i < launchables.size(); i++) {
            ResolveInfo launchable = launchables.get(i);
            String packageName = launchable.activityInfo.packageName;

            // 이메일 공유를 위해 필요
            if (packageName.contains("android.email")) {
                intent.setPackage(packageName);
            }
            // 지원하는 앱 중 필요한 아이템만 등록
            else if (packageName.contains("tencent") || packageName.contains("line") || (packageName.contains("weibo")) || (packageName .contains("twitter")) || (packageName.contains("facebook")) || (packageName.contains("mms")) || (packageName.contains("android.gm"))) {
                Intent targetIntent = new Intent();
                targetIntent.setComponent(
                        new ComponentName(packageName,launchable.activityInfo.name)
                );
                targetIntent.setAction(Intent.ACTION_SEND);
                targetIntent.setType("text/plain");

                // Each branch keeps one entry per app group; a later match replaces an earlier
                // one, except for the group guarded by the null check, which keeps its first
                // match.
                if(packageName.contains("weibo")){
                    targetIntent.putExtra(Intent.EXTRA_TEXT, "http://share.example/app/"+urlLang+"/" + " " + getString(R.string.m0067));
                    weiboIntent = new LabeledIntent(targetIntent, packageName, launchable.loadLabel(pm), launchable.icon);
                } else if (packageName.contains("tencent.mm") && wechatIntent ==null){
                    targetIntent.putExtra(Intent.EXTRA_TEXT, "http://share.example/app/"+urlLang+"/" + " " + getString(R.string.m0067));
                    wechatIntent = new LabeledIntent(targetIntent, packageName, launchable.loadLabel(pm), launchable.icon);
                } else if(packageName.contains("naver.line")) {
                    targetIntent.putExtra(Intent.EXTRA_TEXT, "http://share.example/app/"+urlLang+"/" + " " + getString(R.string.m0067));
                    lineIntent = new LabeledIntent(targetIntent, packageName, launchable.loadLabel(pm), launchable.icon);
                } else if(packageName.contains("twitter")) {
                    // 트위터
                    targetIntent.putExtra(Intent.EXTRA_TEXT, "http://share.example/app/"+urlLang+"/" + " " + getString(R.string.m0067));
                    twitterIntent = new LabeledIntent(targetIntent, packageName, launchable.loadLabel(pm), launchable.icon);
                } else if(packageName.contains("facebook")) {
                    // 페이스북
                    targetIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.m0067));
                    targetIntent.putExtra(Intent.EXTRA_TEXT, "http://share.example/app/"+urlLang+ "/" + " ");
                    facebookIntent = new LabeledIntent(targetIntent,packageName, launchable.loadLabel(pm), launchable.icon);
                } else if(packageName.contains("mms")) {
                    // 메세지
                    targetIntent.putExtra(Intent.EXTRA_TEXT, "http://share.example/app/"+urlLang+"/" + " " + getString(R.string.m0067));
                    mmsIntent = new LabeledIntent(targetIntent, packageName, launchable.loadLabel(pm), launchable.icon);
                } else if(packageName.contains("android.gm")) {
                    // gmail
                    targetIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.m0067));
                    targetIntent.putExtra(Intent.EXTRA_TEXT, "http://share.example/app/"+urlLang+ "/" + " ");
                    gmailIntent = new LabeledIntent(targetIntent, packageName, launchable.loadLabel(pm), launchable.icon);
                }
            }
        } //for 문 끝

        //최종적으로 추가함.
        if(weiboIntent != null ) intentList.add(weiboIntent);
        if(wechatIntent != null) intentList.add(wechatIntent);
        if(lineIntent != null) intentList.add(lineIntent);
        if(facebookIntent != null) intentList.add(facebookIntent);
        if(twitterIntent != null) intentList.add(twitterIntent);
        if(mmsIntent != null) intentList.add(mmsIntent);
        if(gmailIntent != null) intentList.add(gmailIntent);

        //새로운 배열을 생성하고 리스트를 옮겨적음.
        LabeledIntent[] extraIntents = intentList.toArray(new LabeledIntent[intentList.size()]);

        // The chooser shows the base email intent's handlers plus the extra labeled intents from
        // EXTRA_INITIAL_INTENTS.
        Intent chooser = Intent.createChooser(intent, getString(R.string.m0069));
        // EXTRA_INITIAL_INTENTS에 부가 인텐트들을 추가합니다.
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
        startActivity(chooser);
    }

    /**
     * use new Metro Transit system
     *
     * @param depMetroIdx   지하철 출발 인덱스
     * @param destMetroIdx  지하철 종착 인덱스
     */
    public void loadNewMetroRoute(int depMetroIdx, int destMetroIdx, int curTime) {
        // Runs on the worker thread started by pathSelected, so every view change goes through
        // runOnUiThread. The search is written to history before any result is known. curTime is
        // minutes since midnight, and a negative value means now; for example 14:35 gives 14 * 60
        // + 35 = 875.
        long start = System.currentTimeMillis();
        DatabaseHelper.getInstance(this).addSearchHistoryPath(depMetroIdx, destMetroIdx, storage.getMapType());
        Calendar cal = Calendar.getInstance();
        int localCurTime = curTime;
        if (curTime < 0) {
            localCurTime = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        }

        // On the Beijing map this one departure and destination pair skips the search and goes
        // straight to the no-route outcome.
        if (storage.getMapType() == DATA_BEIJING && depMetroIdx == 276 && destMetroIdx == 275) {
            int finalCurTime = localCurTime;
            runOnUiThread(() -> {
                toast(R.string.m0259);
                SVGManager.INSTANCE.callJavaScriptMethod(SVGManager.JavascriptMethod.CLEAR);
                progressBar.setVisibility(View.GONE);
                blind.setVisibility(View.GONE);
                actionLogger.action(271, depMetroIdx, destMetroIdx, finalCurTime, (System.currentTimeMillis() - start) / 1000 + 1);
            });
            return;
        }

        // SVGManager에 데이터 셋팅함.
        if (curTime < 0) {
            SVGManager.INSTANCE.setCurTime(null);
        }
        int mapType = storage.getMapType();
        int result;
        final boolean dualCostEnabled = true;
        // The distance value computed here is passed to searchSchedulesNew as its last argument.
        switch (mapType) {
            // For Seoul (DATA_SEOUL), a departure from 151 or 73 runs the distance lookup with
            // departure and destination swapped. Both branches pass the same extra pair.
            case DATA_SEOUL:
                if (depMetroIdx == 151 || depMetroIdx == 73) {
                    result = newLogic.getMinDistance(destMetroIdx, depMetroIdx, new Pair<Integer, Integer>(294, 13), dualCostEnabled);
                } else {
                    result = newLogic.getMinDistance(depMetroIdx, destMetroIdx, new Pair<Integer, Integer>(294, 13), dualCostEnabled);
                }
                break;
            default:
                result = newLogic.getMinDistance(depMetroIdx, destMetroIdx, null, dualCostEnabled);
                break;
        }

        // Day-of-week type of the current day, used for the schedule search.
        int weekday = storage.getWeekTypeOfCurrentDay();
        int searchTime = localCurTime;
        // Times under 150 minutes get a full day (1440) added before the search; for example 01:10
        // = 70 becomes 1510.
        if(searchTime < 150)
            searchTime += 1440;
        ArrayList<PublicPath> paths = newLogic.searchSchedulesNew(depMetroIdx, destMetroIdx, searchTime, weekday, result);

        boolean isFollowingDay = false;
        // If nothing is found, the search is repeated from minute 0 and the result is marked as
        // the following day; a toast reports this when results are shown.
        if (paths.isEmpty()) {
            paths.addAll(newLogic.searchSchedulesNew(depMetroIdx, destMetroIdx, 0, weekday, result));
            isFollowingDay = true;
        }

        System.out.println("RESULT SIZE : " + paths.size());
        // Each of the three no-route exits does the same UI work: toast, clear the drawn route,
        // hide spinner and blind, and log code 271 with elapsed seconds as (ms / 1000) + 1, so
        // 2300 ms logs 3 and 0 ms logs 1.
        if (paths.isEmpty()) {
            int finalCurTime = localCurTime;
            runOnUiThread(() -> {
                toast(R.string.m0259);
                SVGManager.INSTANCE.callJavaScriptMethod(SVGManager.JavascriptMethod.CLEAR);
                progressBar.setVisibility(View.GONE);
                blind.setVisibility(View.GONE);
                actionLogger.action(271, depMetroIdx, destMetroIdx, finalCurTime, (System.currentTimeMillis() - start) / 1000 + 1);
            });
            return;
        }

        // delete except permitted.
        switch (mapType) {
            case DATA_TOKYO:
                for (PublicPath path : paths) {
                    newLogic.setTokyoFare(path);
                }
                break;
            case DATA_OSAKA:
                for (PublicPath path : paths) {
                    newLogic.setOsakaFare(path);
                }
                break;
            case DATA_SINGAPORE:
                for (PublicPath path : paths) {
                    newLogic.setSingaporeFare(path);
                }
                break;
            case DATA_SEOUL:
                newLogic.setSeoulFare(paths);
                break;
            case DATA_BUSAN:
                for (PublicPath path : paths) {
                    newLogic.setBusanFare(path);
                }
                break;
            case DATA_SHANGHAI:
            case DATA_BEIJING:
            case DATA_BANGKOK:
                for (PublicPath path : paths) {
                    newLogic.setShanghaiBeijingFare(path);
                }
                break;
            case DATA_TAIPEI:
                for (PublicPath path : paths) {
                    newLogic.setTaiwanFare(path);
                }
                break;
            case DATA_KAOHSIUNG:
                for (PublicPath path : paths) {
                    newLogic.setKaohsiungFare(path);
                }
                break;
            case DATA_HONGKONG:
                for (PublicPath path : paths) {
                    newLogic.setHongkongFare(path);
                }
                break;
            case DATA_DAEGU:
                for (PublicPath path : paths) {
                    newLogic.setDaeguFare(path);
                }
                break;
            default:
                break;
        }

        // Walks backwards so that removing an element does not shift the indices still to be
        // visited; any path whose fare list is empty is dropped.
        for (int i = paths.size() - 1; i >= 0; i--) {
            if (paths.get(i).getFareList().isEmpty()) {
                paths.remove(i);
            }
        }

        if (paths.isEmpty()) {
            int finalCurTime = localCurTime;
            runOnUiThread(() -> {
                toast(R.string.m0259);
                SVGManager.INSTANCE.callJavaScriptMethod(SVGManager.JavascriptMethod.CLEAR);
                progressBar.setVisibility(View.GONE);
                blind.setVisibility(View.GONE);
                actionLogger.action(271, depMetroIdx, destMetroIdx, finalCurTime, (System.currentTimeMillis() - start) / 1000 + 1);
            });
            return;
        }

        // sort dest_time
        Collections.sort(paths, (publicPath, t1) -> Integer.compare(publicPath.getDestTime(), t1.getDestTime()));

        // time filter
        int timeLimit = paths.get(0).getDestTime();
        int diff = timeLimit - paths.get(0).getDepTime();

        if (diff < 30) {
            timeLimit += 15;
        } else if (diff < 60) {
            timeLimit += 30;
        } else {
            timeLimit += diff / 2;
        }

        int ii = 0;
        while (ii < paths.size() && paths.get(ii).getDestTime() <= timeLimit) {
            ii++;
        }

        if (paths.size() > ii) {
            paths.subList(ii, paths.size()).clear();
        }

        // sort penalties
        Collections.sort(paths, (publicPath, t1) -> {
            if (publicPath.getPenalty() > t1.getPenalty()) {
                return 1;
            } else if (publicPath.getPenalty() == t1.getPenalty()) {
                if (publicPath.getDestTime() == t1.getDestTime() &&
                        publicPath.getTransferCount() == t1.getTransferCount() &&
                        publicPath.getFare() == t1.getFare()) {
                    return Integer.compare(t1.getDepTime(), publicPath.getDepTime());
                }
                return 0;
            }
            return -1;
        });

        ArrayList<PublicPath> filteredPaths = new ArrayList<>();
        ArrayList<PublicPath> finalPaths = new ArrayList<>();
        HashSet<Integer> usedIndex = new HashSet<>();

        // set default first
        paths.get(0).addRecommendType(PublicPath.RECOMMEND_BEST);
        filteredPaths.add(paths.get(0));
        usedIndex.add(0);

        // The fastest, cheapest and fewest-transfer slots start as the best route and are replaced
        // only by a path that beats them.
        int leastTime, leastFare, leastTransferCount;
        leastTime = filteredPaths.get(0).getDestTime();
        leastFare = filteredPaths.get(0).getFare();
        leastTransferCount = filteredPaths.get(0).getTransferCount();

        PublicPath fastestPath = filteredPaths.get(0);
        PublicPath cheapestPath = filteredPaths.get(0);
        PublicPath leastTransferPath = filteredPaths.get(0);

        int leastTimeIdx = 0;
        int leastFareIdx = 0;
        int leastTransferCountIdx = 0;

        // Every path is checked, index 0 included. A candidate must pass isAvailableRoute against
        // the best route and the three current leaders, then strictly beat a leader's metric or
        // tie it with a lower penalty. Leaders change during the scan, so later candidates are
        // compared against the updated set.
        for (int i = 0; i < paths.size(); i++) {
            PublicPath path = paths.get(i);
            int time = path.getDestTime();
            int fare = path.getFare();
            int transferCount = path.getTransferCount();
            float penalty = path.getPenalty();

            ArrayList<PublicPath> oldPath = new ArrayList<>();
            oldPath.add(filteredPaths.get(0));
            oldPath.add(fastestPath);
            oldPath.add(cheapestPath);
            oldPath.add(leastTransferPath);

            if (isAvailableRoute(path, oldPath)) {
                if (time < leastTime ||
                        (time == leastTime && penalty < fastestPath.getPenalty())) {
                    leastTime = time;
                    fastestPath = paths.get(i);
                    leastTimeIdx = i;
                }

                if (fare < leastFare ||
                        (fare == leastFare && penalty < cheapestPath.getPenalty())) {
                    leastFare = fare;
                    cheapestPath = paths.get(i);
                    leastFareIdx = i;
                }

                if (transferCount < leastTransferCount ||
                        (transferCount == leastTransferCount && penalty < leastTransferPath.getPenalty())) {
                    leastTransferCount = transferCount;
                    leastTransferPath = paths.get(i);
                    leastTransferCountIdx = i;
                }
            }
        }

        // add fastest
        fastestPath.addRecommendType(PublicPath.RECOMMEND_TIME);
        if (!usedIndex.contains(leastTimeIdx)) {
            finalPaths.add(fastestPath);
            usedIndex.add(leastTimeIdx);
        }

        // add cheapest
        cheapestPath.addRecommendType(PublicPath.RECOMMEND_FARE);
        if (!usedIndex.contains(leastFareIdx)) {
            finalPaths.add(cheapestPath);
            usedIndex.add(leastFareIdx);
        }

        // add least_transfer_count
        leastTransferPath.addRecommendType(PublicPath.RECOMMEND_TRANSFER);
        if (!usedIndex.contains(leastTransferCountIdx)) {
            finalPaths.add(leastTransferPath);
            usedIndex.add(leastTransferCountIdx);
        }

        // select under default penalty
        float defaultPenalty = paths.get(0).getPenalty();
        if (defaultPenalty <= 80) {
            defaultPenalty += 20;
        } else {
            defaultPenalty /= 4;
            defaultPenalty *= 5;
        }

        int availRouteCount = 0;
        // Counts the leading run of penalty-sorted paths below the threshold; only that prefix is
        // considered for extras.
        while (availRouteCount < paths.size() && paths.get(availRouteCount).getPenalty() < defaultPenalty) {
            availRouteCount++;
        }

        // add routes under the penalty limit
        for (int i = 1; i < availRouteCount; i++) {
            // 이전에 골라진 4개만 유지하기
            if (finalPaths.size() < 3) {  // finalPaths.size() == 3 일 경우 default 1개와 함께 총 4개가 됨
                ArrayList<PublicPath> candidates = new ArrayList<>();
                candidates.add(filteredPaths.get(0));
                candidates.addAll(finalPaths);

                if (!usedIndex.contains(i) && isAvailableRoute(paths.get(i), candidates)) {
                    finalPaths.add(paths.get(i));
                }
            }
        }

        // Only the alternatives are reordered by penalty; the best route stays first because they
        // are appended after it.
        Collections.sort(finalPaths, (publicPath, t1) -> Float.compare(publicPath.getPenalty(), t1.getPenalty()));

        filteredPaths.addAll(finalPaths);

        // Effectively final copies are needed to use these values inside the lambda.
        int finalCurTime = localCurTime;
        boolean finalFollowingDay = isFollowingDay;
        runOnUiThread(() -> {
            // Success path on the UI thread: log code 270 with elapsed seconds, show the
            // following-day toast if needed, store the routes, post them to the list adapter, set
            // the title to departure → destination, and switch to the route list with the spinner
            // hidden.
            actionLogger.action(270, depMetroIdx, destMetroIdx, finalCurTime, (System.currentTimeMillis() - start) / 1000 + 1);
            if (finalFollowingDay) {
                Toast.makeText(MetroActivity.this, getResources().getString(R.string.m0258), Toast.LENGTH_SHORT).show();
            }
            String title = storage.getMetroStationStringArray().get(depMetroIdx) + " → " + storage.getMetroStationStringArray().get(destMetroIdx);

            metroRoute = filteredPaths;
            busProvider.post(new AdapterSetEvent(filteredPaths, finalCurTime));
            nuuaToolbar.setTvToolbarTitleText(title);
            nuuaToolbar.changeToolbar(NuuaToolbar.TOOLBAR_PATH_LIST);
            showFragment(FRAGMENT_DETAIL);
            progressBar.setVisibility(View.GONE);
            blind.setVisibility(View.GONE);
            metroFragment.setReadyRouteShowing();
        });
    }

    /**
     * Rejects a new path that uses exactly the same line sequence as any listed path, or that is
     * dominated by one: more transfers, no earlier arrival, no lower fare, and the same first and
     * last line and first and last train type. For example, one extra transfer that arrives at the
     * same time on the same end lines is rejected. The line and train-type lists are read at index
     * 0, so they must not be empty.
     */
    private boolean isAvailableRoute(PublicPath newPath, ArrayList<PublicPath> oldPathList) {
        for (PublicPath oldPath : oldPathList) {
            if (newPath.getLineIdList().equals(oldPath.getLineIdList())) return false;

            if (newPath.getTransferCount() > oldPath.getTransferCount() &&
                    newPath.getDestTime() >= oldPath.getDestTime() &&
                    newPath.getLineIdList().get(0).equals(oldPath.getLineIdList().get(0)) &&
                    newPath.getLineIdList().get(newPath.getLineIdList().size() - 1).equals(oldPath.getLineIdList().get(oldPath.getLineIdList().size() - 1)) &&
                    newPath.getTrainTypeList().get(0).equals(oldPath.getTrainTypeList().get(0)) &&
                    newPath.getTrainTypeList().get(newPath.getTrainTypeList().size() - 1).equals(oldPath.getTrainTypeList().get(oldPath.getTrainTypeList().size() - 1)) &&
                    newPath.getFare() >= oldPath.getFare())
                return false;
        }
        return true;
    }

    /**
     * 역검색후 호출되는 메소드
     */
    public void searchStation(String stationLineIndex, int searchType) {
        // Clearing focus first goes through etSearchFocusChange, which hides the list and the
        // keyboard and shows the map again.
        etSearch.clearFocus();
        if (searchInDestContainer || searchInDepContainer) {
            nuuaToolbar.changeToolbar(NuuaToolbar.TOOLBAR_DEP_DEST);
            // searchType 1 fills the departure and 2 the destination; any other value only prints
            // a stack trace, and the station is still drawn below.
            switch (searchType) {
                case 1:
                    searchStationInDep(stationLineIndex);
                    break;
                case 2:
                    searchStationInDest(stationLineIndex);
                    break;
                default:
                    new Exception("논리 error, searchType : " + searchType).printStackTrace();
            }
        } else {
            nuuaToolbar.changeToolbar(NuuaToolbar.TOOLBAR_METRO);
        }

        // 그런다음 넣어주고

        SVGManager.INSTANCE.drawSearchedStationInNative(stationLineIndex);
    }

    /**
     * 출발지 찾기 후 호출되는 메소드
     */
    public void searchStationInDep(String stationLineIndex) {
        // The argument is a line-station index in text form, not a station id. The map scrolls to
        // the station's ellipse through a MapScrollEvent carrying "x;y", the departure is stored
        // in SVGManager, and a route search is started.
        nuuaToolbar.changeToolbar(NuuaToolbar.TOOLBAR_DEP_DEST);
        metroFragment.getMwvMetro().addDepartureView(Integer.parseInt(stationLineIndex), SVGManager.ImageType.IMAGE_TYPE_DEPARTURE_CANCELABLE.getType());

        int lineStationIdx = Integer.parseInt(stationLineIndex);
        busProvider.post(new MapScrollEvent(2, storage.getMetroLineStation().getEllipseX(lineStationIdx) + ";" + storage.getMetroLineStation().getEllipseY(lineStationIdx)));
        SVGManager.INSTANCE.setDepartureIndex(Integer.parseInt(stationLineIndex));
        SVGManager.INSTANCE.startSearchRoute();
    }

    public void searchItemListChange(ArrayList<MetroHistoryData> data) {
        // A new adapter is built for every change rather than updating the existing one.
        rvSearch.setAdapter(new NewMetroSearchAdapter(data, this));
    }

    /**
     * 도착지 찾기 후 호출되는 메소드
     */
    public void searchStationInDest(String stationLineIndex) {
        nuuaToolbar.changeToolbar(NuuaToolbar.TOOLBAR_DEP_DEST);
        metroFragment.getMwvMetro().addDestinationView(Integer.parseInt(stationLineIndex), SVGManager.ImageType.IMAGE_TYPE_DESTINATION_CANCELABLE.getType());

        int lineStationIdx = Integer.parseInt(stationLineIndex);
        busProvider.post(new MapScrollEvent(2, storage.getMetroLineStation().getEllipseX(lineStationIdx) + ";" + storage.getMetroLineStation().getEllipseY(lineStationIdx)));
        SVGManager.INSTANCE.setDestinationIndex(Integer.parseInt(stationLineIndex));
        SVGManager.INSTANCE.startSearchRoute();
    }

    @Override
    public void onChangedToolbar(int toolbar, @NotNull View toolbarView) {
        switch (toolbar) {
            // Leaving for TOOLBAR_METRO with only one endpoint set is refused, and TOOLBAR_DEP_DEST
            // is shown again. With both endpoints set, they are cleared. TOOLBAR_METRO then falls
            // through into TOOLBAR_SEARCH to reset the search field and list.
            case NuuaToolbar.TOOLBAR_METRO:
                // With both endpoints set, the markers are cleared and the reset continues; with
                // only one set, switching is refused and DEP_DEST is shown again.
                if (SVGManager.INSTANCE.getDepartureIndex() != null && SVGManager.INSTANCE.getDestinationIndex() != null) {
                    metroFragment.getMwvMetro().clearDepDest();
                } else if (SVGManager.INSTANCE.getDepartureIndex() != null || SVGManager.INSTANCE.getDestinationIndex() != null) {
                    // 편도 하나 입력한 경우 이동 막기.
                    nuuaToolbar.changeToolbar(NuuaToolbar.TOOLBAR_DEP_DEST);
                    return;
                }
                searchInDepContainer = false;
                searchInDestContainer = false;
                nuuaToolbar.setDepText("");
                nuuaToolbar.setDestText("");
                SVGManager.INSTANCE.setDestinationIndex(null);
                SVGManager.INSTANCE.setDepartureIndex(null);
            // Setting the text to empty also fires the text watcher, which loads the default list
            // and cancels any pending search log; the list is then set again here explicitly.
            case NuuaToolbar.TOOLBAR_SEARCH:
                rvSearch.scrollToPosition(0);
                etSearch.setText("");


                searchItemListChange(getDefaultSearchItemList());
                SVGManager.INSTANCE.removeBalloonView();
                break;
            case NuuaToolbar.TOOLBAR_PATH_LIST:
                // Entering the route list ends any route display currently on the map.
                metroFragment.getMwvMetro().endRouteShowing();
                break;
        }
    }

    @Override
    public void onLeavedToolbar(int toolbarType) {
        // Leaving search hides the list and empties the field, which through the watcher also
        // resets the list and cancels the pending log.
        if (toolbarType == NuuaToolbar.TOOLBAR_SEARCH) {
            rvSearch.setVisibility(View.GONE);
            etSearch.clearFocus();
            etSearch.setText("");
        }
    }

    @Override
    public void onBackPressClick(int toolbarType) {
        // The toolbar's back button behaves exactly like the system back key.
        onBackPressed();
    }

    public void showFragment(int fragmentToShow) {
        // Exactly one known fragment is shown. commitAllowingStateLoss lets the call go through
        // even after the activity state was saved, since bus events and worker results can arrive
        // at any time.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        switch (fragmentToShow) {
            case FRAGMENT_METRO:
                transaction.show(metroFragment);
                transaction.hide(detailFragment);
                transaction.hide(scheduleFragment);
                break;
            case FRAGMENT_DETAIL:
                transaction.hide(metroFragment);
                transaction.show(detailFragment);
                transaction.hide(scheduleFragment);
                break;
            case FRAGMENT_SCHEDULE:
                transaction.hide(metroFragment);
                transaction.hide(detailFragment);
                transaction.show(scheduleFragment);
                break;
        }
        transaction.commitAllowingStateLoss();
    }

    private void search(String keyword) {
        // cancel(true) on an AsyncTask stops onPostExecute from running for that task, so a stale
        // query's results never replace those of the newer one.
        if (ngramTask != null) {
            ngramTask.cancel(true);
            ngramTask = null;
        }
        ngramTask = new NgramTask();
        ngramTask.execute(keyword);
    }

    /**
     * 매 요청시마다 쓰이는 bus
     * thread 간 통신시 활용
     */
    @Subscribe
    public void onToolbarSetEvent(SetToolbarEvent toolbarEvent) {
        // Lets other components switch the toolbar by posting to the bus instead of holding a
        // reference to this activity.
        nuuaToolbar.changeToolbar(toolbarEvent.getToolbarType());
    }

    @Subscribe
    public void onLoadCompleteEvent(LoadCompleteEvent loadEvent) {
        // The map is centered first; the spinner and blind stay up another 500 ms before being
        // hidden.
        metroFragment.getMwvMetro().screenXToMiddle();
        new Handler().postDelayed(() -> {
            progressBar.setVisibility(View.GONE);
            blind.setVisibility(View.GONE);
        }, 500);
    }

    @Override
    public void favoriteDataDelete(int stationId) {
        // If the balloon currently open belongs to the station whose favorite was removed, it is
        // drawn again so it reflects the change; code 252 is logged in either case.
        Integer balloonStationId = SVGManager.INSTANCE.getDrawBalloonStationId();
        if (balloonStationId != null && balloonStationId == stationId){
            drawStationBalloon(stationId);
        }
        actionLogger.action(252, stationId);
    }

    @Override
    public void metroSearchDataChanged() {
        // 만약 본인의 선택사항 안에 즐겨찾기한 것이 있다면, 새롭게 새로고침
        searchItemListChange(getDefaultSearchItemList());
    }

    @Override
    public void stationSelected(int stationId, int selectType) {
        // The searchType must be read before searchStation, because entering TOOLBAR_METRO clears
        // both container flags.
        int searchType = searchInDepContainer ? 1 : searchInDestContainer ? 2 : 0;
        // 몇 번 클릭되었는지 히스토리에 저장 후 -> metro activity에서 드로잉 수행
        DatabaseHelper.getInstance(this).addHistoryStation(stationId, storage.getMapType());

        // Read before searchStation, whose toolbar change clears the field and with it the pending
        // search log.
        String searchString = etSearch.getText().toString();
        boolean searchLogPending = hasActiveRunnable.get();
        // The adapter passes a station id, converted here to its first line-station index for the
        // map.
        searchStation(String.valueOf(getFirstStationLineIdByStationId(stationId)), searchType);

        // Log code by source: 210 favorite, 211 history station, 213 search result, and 0 for any
        // other type.
        int searchStationCode = 0;
        if (selectType == NewMetroSearchAdapter.TYPE_FAVORITE) {
            searchStationCode = 210;
        } else if (selectType == NewMetroSearchAdapter.TYPE_HISTORY_STATION) {
            searchStationCode = 211;
        } else if (selectType == NewMetroSearchAdapter.TYPE_RESULT_STATION) {
            searchStationCode = 213;
        }

        // The delayed search log is cancelled; if one was pending and text had been typed, it is
        // logged now as code 200, and only result picks also log the typed text.
        searchLogHandler.removeCallbacks(searchLogRunnable);
        if (!searchString.isEmpty() && searchLogPending) {
            searchLogHandler.removeCallbacks(searchLogRunnable);
            hasActiveRunnable.set(false);
            actionLogger.action(200, searchType, searchString);
        }
        if (selectType == NewMetroSearchAdapter.TYPE_RESULT_STATION) {
            actionLogger.action(searchStationCode, searchType, stationId, searchString);
        } else {
            actionLogger.action(searchStationCode, searchType, stationId);
        }
        etSearch.setText("");
    }

    @Override
    public void pathSelected(int depStationId, int destStationId) {
        // Switching to TOOLBAR_METRO runs onChangedToolbar, which nulls both SVGManager indices,
        // so this must happen before the indices are set below.
        nuuaToolbar.changeToolbar(NuuaToolbar.TOOLBAR_METRO);
        hideKeyboard();
        progressBar.setVisibility(View.VISIBLE);
        blind.setVisibility(View.VISIBLE);
        SVGManager.INSTANCE.setDepartureIndex(getFirstStationLineIdByStationId(depStationId));
        SVGManager.INSTANCE.setDestinationIndex(getFirstStationLineIdByStationId(destStationId));

        // The route search runs off the UI thread. OnFinishedSearchMetroRoute is queued after
        // loadNewMetroRoute returns, which is after the UI work that method posted, and it runs on
        // every outcome, including the no-route returns.
        new Thread(() -> {
            loadNewMetroRoute(depStationId, destStationId, -1);
            runOnUiThread(this::OnFinishedSearchMetroRoute);
        }).start();
        actionLogger.action(265, depStationId, destStationId);
    }

    /**
     * soft keyboard를 끔.
     */
    public void hideKeyboard() {
        // When nothing has focus, a new View stands in so there is still a view to ask for a
        // window token.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if (view == null) {
            view = new View(this);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * 길찾기 종료 후 이벤트.
     */

    public void OnFinishedSearchMetroRoute() {
        nuuaToolbar.changeToolbar(NuuaToolbar.TOOLBAR_PATH_LIST);
    }

    /**
     * 즐겨찾기인데, 삭제인경우 드로어블을 새로고침해야함.
     */
    public void drawStationBalloon(int stationId) {
        // Redraws the station through the same path used after a search, using its first
        // line-station index.
        String stationLineIndex = String.valueOf(getFirstStationLineIdByStationId(stationId));
        SVGManager.INSTANCE.drawSearchedStationInNative(stationLineIndex);
    }

    /**
     * Maps a station id to the line-station index on the first cached line where it is found;
     * returns -1 if the station has no lines or none of them contain it.
     */
    public int getFirstStationLineIdByStationId(int stationIdx) {
        ArrayList<Integer> lineList = MetroLineDataCash.INSTANCE.getLineListByStationId(stationIdx);
        int lineIdx;
        for (int posLine : lineList) {
            lineIdx = storage.getMetroLineStation().searchLineStationIdx(posLine, stationIdx);
            if (lineIdx >= 0) return lineIdx;
        }
        return -1;
    }

    @Subscribe
    public void onRouteSelectEvent(RouteSelectEvent event) {
        // Stores the chosen list position and returns to the map fragment.
        selectedRoutePosition = event.getPosition();
        showFragment(FRAGMENT_METRO);
    }

    /**
     * 초기화가 끝났음을 알림
     */
    @Subscribe
    public void onDataLoadCompleteEvent(DataLoadCompleteEvent dataLoadEvent) {
        // Runs after map data loads, including after a city change: map size is recomputed, the
        // map load is announced, and the search list is rebuilt for the new city.
        SVGManager.INSTANCE.setMapWidthHeight();
        busProvider.post(new MapLoadEvent());
        rvSearch.setAdapter(new NewMetroSearchAdapter(getDefaultSearchItemList(), this));
    }

    /**
     * The status bar color can only be set from Lollipop on, so older versions keep their default.
     */
    private void setStatusBarColor(String colorCode) { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { getWindow().setStatusBarColor(Color.parseColor(colorCode)); } }

    private void dismissPopUpMenu() {
        if (popupMenu != null) {
            popupMenu.dismiss();
            popupMenu = null;
        }
    }

    public void onIvChangeDepDestClick(View view) {
        // With both endpoints set, nothing happens. With only one set, that station moves to the
        // other role: its marker and toolbar text are removed and the opposite marker is added.
        // Code 264 is logged with the station id in the new role's slot and 0 in the other.
        if (SVGManager.INSTANCE.getDepartureIndex() != null && SVGManager.INSTANCE.getDestinationIndex() != null) {
            return;
        } else if (SVGManager.INSTANCE.getDepartureIndex() == null) {
            int lineStationIdx = SVGManager.INSTANCE.getDestinationIndex();
            metroFragment.getMwvMetro().removeDestinationView();
            nuuaToolbar.setDestText("");
            metroFragment.getMwvMetro().addDepartureView(lineStationIdx, SVGManager.ImageType.IMAGE_TYPE_DEPARTURE_CANCELABLE.getType());
            SVGManager.INSTANCE.setDepartureIndex(lineStationIdx);
            actionLogger.action(264, 0, storage.getMetroLineStation().getStationIdx(lineStationIdx));
        } else if (SVGManager.INSTANCE.getDestinationIndex() == null) {
            int lineStationIdx = SVGManager.INSTANCE.getDepartureIndex();
            metroFragment.getMwvMetro().removeDepartureView();
            nuuaToolbar.setDepText("");
            metroFragment.getMwvMetro().addDestinationView(lineStationIdx, SVGManager.ImageType.IMAGE_TYPE_DESTINATION_CANCELABLE.getType());
            SVGManager.INSTANCE.setDestinationIndex(lineStationIdx);
            actionLogger.action(264, storage.getMetroLineStation().getStationIdx(lineStationIdx), 0);
        }
    }

    public void onIvSearchClearClick(View view) {
        searchItemListChange(getDefaultSearchItemList());
        // Setting null text empties the field and fires the watcher, after the default list has
        // already been set explicitly.
        etSearch.setText(null);
    }

    public void onIvListClick(View view) { mainMenuOpen(); }

    /**
     * Acts only while the button is visible. GPS is stopped after each read. On TOOLBAR_DEP_DEST
     * the log code depends on which field is filled, and a filled destination takes precedence.
     */
    public void onIvLocationClick(View view) {
        // Coordinates are read only if a location object exists and the tracker reports it can get
        // a location; otherwise the same failure toast is shown.
        if (view.getVisibility() == View.VISIBLE) {
            toast(R.string.m0071);
            if (gps.getLocation() != null) {
                if (gps.canGetLocation()) {
                    double latitude = gps.getLatitude();
                    double longitude = gps.getLongitude();
                    SVGManager.INSTANCE.drawNearByStationsInNative((float) latitude, (float) longitude);
                } else {
                    toast(R.string.m0016);
                }
            } else {
                toast(R.string.m0016);
            }
            gps.stopUsingGPS();
            // Code 220 is used outside DEP_DEST or when both fields are empty; 221 when the
            // destination is filled, 222 when only the departure is.
            int logData = 220;
            if (nuuaToolbar.getCurrentToolbar() == NuuaToolbar.TOOLBAR_DEP_DEST) {
                if (!nuuaToolbar.getDestText().toString().isEmpty()) {
                    logData = 221;
                } else if (!nuuaToolbar.getDepText().toString().isEmpty()) {
                    logData = 222;
                }
            }
            gps.sendGPSLog(logData, isGPSPermissionGranted());
        }
    }

    /**
     * Only acts while the button is visible; opens the detail toolbar and the detail fragment.
     */
    public void onIvRouteList(View view) { if (view.getVisibility() == View.VISIBLE) { nuuaToolbar.changeToolbar(NuuaToolbar.TOOLBAR_PATH_DETAIL); showFragment(FRAGMENT_DETAIL); } }

    public void onDepCancelClick(View view) { onClickDepCancel(); }

    public void onClickDepCancel() {
        // The index is read before the marker is removed so the log can report the station id. The
        // toolbar returns to TOOLBAR_METRO only if both SVGManager indices read null after the
        // removal.
        int lineStationIdx = SVGManager.INSTANCE.getDepartureIndex();
        metroFragment.getMwvMetro().removeDepartureView();
        nuuaToolbar.setDepText("");
        if (SVGManager.INSTANCE.getDepartureIndex() == null && SVGManager.INSTANCE.getDestinationIndex() == null)
            nuuaToolbar.changeToolbar(NuuaToolbar.TOOLBAR_METRO);
        actionLogger.action(262, storage.getMetroLineStation().getStationIdx(lineStationIdx));
    }

    public void onDestCancelClick(View view) { onClickDestCancel(); }

    public void onClickDestCancel() {
        // Mirrors onClickDepCancel for the destination, logging code 263.
        int lineStationIdx = SVGManager.INSTANCE.getDestinationIndex();
        metroFragment.getMwvMetro().removeDestinationView();
        nuuaToolbar.setDestText("");
        if (SVGManager.INSTANCE.getDepartureIndex() == null && SVGManager.INSTANCE.getDestinationIndex() == null)
            nuuaToolbar.changeToolbar(NuuaToolbar.TOOLBAR_METRO);
        actionLogger.action(263, storage.getMetroLineStation().getStationIdx(lineStationIdx));
    }

    public void onDepContainerClick(View view) {
        // Marks that the search will fill the departure, then opens the search toolbar with focus,
        // keyboard and result list.
        searchInDepContainer = true;
        searchInDestContainer = false;
        nuuaToolbar.changeToolbar(NuuaToolbar.TOOLBAR_SEARCH);
        etSearch.requestFocus();
        imm.showSoftInput(etSearch, 0);
        rvSearch.setVisibility(View.VISIBLE);
    }

    public void onDestContainerClick(View view) {
        // Same as the departure case, but marks the destination for the search.
        searchInDestContainer = true;
        searchInDepContainer = false;
        nuuaToolbar.changeToolbar(NuuaToolbar.TOOLBAR_SEARCH);
        etSearch.requestFocus();
        imm.showSoftInput(etSearch, 0);
        rvSearch.setVisibility(View.VISIBLE);
    }

    public void etSearchFocusChange(View view, boolean hasFocus) {
        // Losing focus shows the map again and hides both the result list and the keyboard;
        // gaining focus does nothing here.
        if (!hasFocus) {
            busProvider.post(new MapShowEvent(true));
            rvSearch.setVisibility(View.GONE);
            imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
        }
    }

    public void etSearchTextChange(CharSequence s) {
        // Blank or whitespace-only text (for example "  ") restores the default list and cancels
        // the pending log. Non-blank text starts a search only while the field has focus; without
        // focus any running search is cancelled.
        if (s.toString().trim().isEmpty()) {
            searchItemListChange(getDefaultSearchItemList());
            searchLogHandler.removeCallbacks(searchLogRunnable);
            hasActiveRunnable.set(false);
        } else if (s.toString().trim().length() > 0 && etSearch.hasFocus()) {
            search(etSearch.getText().toString().trim());
        } else {
            if (ngramTask != null) {
                ngramTask.cancel(true);
                ngramTask = null;
            }
        }
    }

    public void onLLSearchContClick(View view) {
        // Opens search from the map toolbar without setting either container flag, so a pick is
        // handled as a plain station search (type 0).
        nuuaToolbar.changeToolbar(NuuaToolbar.TOOLBAR_SEARCH);
        etSearch.requestFocus();
        imm.showSoftInput(etSearch, 0);
        rvSearch.setVisibility(View.VISIBLE);
        mainMenuClose();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each location update from GPSTracker redraws nearby stations at the new coordinates.
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        SVGManager.INSTANCE.drawNearByStationsInNative((float) latitude, (float) longitude);
    }

    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
    @Override public void onProviderEnabled(String provider) {}
    @Override public void onProviderDisabled(String provider) {}

    @Override
    protected void onStart() {
        super.onStart();
        // A start time of 0 means a new session: the start is recorded, code 100 is logged, and a
        // GPS log is sent. Otherwise, if the application was just initialized, only the GPS log is
        // sent and the flag is cleared.
        if (application.startTime.get() == 0) {
            application.startTime.set(System.currentTimeMillis());
            actionLogger.action(100);
            gps.sendGPSLog(102, isGPSPermissionGranted());
        } else if (application.isInitialized) {
            application.isInitialized = false;
            gps.sendGPSLog(102, isGPSPermissionGranted());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Logs the session length in seconds and resets the start to 0 so the next onStart counts
        // as a new session; 125000 ms logs 125.
        long start = application.startTime.get();
        application.startTime.set(0);
        if(start > 0) {
            actionLogger.action(101, (System.currentTimeMillis() - start) / 1000);
        }
    }

    public MetroFragment getMetroFragment() {
        return metroFragment;
    }

    public ScheduleFragment getScheduleFragment() {
        return scheduleFragment;
    }

    public String[] getRoute() {
        return route;
    }

    public void setRoute(String[] route) {
        this.route = route;
    }

    public BusProvider getBusProvider() {
        return busProvider;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public ConstraintLayout getBlind() {
        return blind;
    }

    @Subscribe
    public void onTimePickerEvent(TimePickerEvent timePickerEvent) {
        // Any earlier popup is dismissed first so that only one time picker exists.
        dismissPopUpMenu();
        View timePickerView = View.inflate(this, R.layout.view_popup_timepicker, null);
        TimePicker timePicker = timePickerView.findViewById(R.id.timePicker);
        // The picker is preset from the event only when a search time is already chosen; otherwise
        // it keeps its own default.
        if (SVGManager.INSTANCE.getCurTime() != null) {
            timePicker.setCurrentHour(timePickerEvent.getHour());
            timePicker.setCurrentMinute(timePickerEvent.getMinute());
        }
        popupMenu = new PopupWindow(timePickerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        timePickerView.findViewById(R.id.timepicker_container).setOnClickListener(view -> dismissPopUpMenu());
        // The inner container consumes taps so that only taps outside it reach the outer container
        // and dismiss the popup.
        timePickerView.findViewById(R.id.timepicker_innerContainer).setOnClickListener(view -> { });
        // 확인
        timePickerView.findViewById(R.id.button_timePicker_confirm).setOnClickListener(view -> busProvider.post(new TimePickerConfirmEvent(timePicker.getCurrentHour(), timePicker.getCurrentMinute())));
        timePickerView.findViewById(R.id.button_timePicker_cancel).setOnClickListener(view -> busProvider.post(new TimePickerCancelEvent()));
        runOnUiThread(() -> popupMenu.showAtLocation(flFragmentContainer, Gravity.CENTER, 0, 0));

    }

    @Subscribe
    public void onTimePickerCancel(TimePickerCancelEvent cancel) { dismissPopUpMenu(); }

    @Subscribe
    public void onTimePickerConfirm(TimePickerConfirmEvent confirm) {
        dismissPopUpMenu();
        // Converts to minutes since midnight, for example 8:45 gives 525, stores it as the chosen
        // time and reruns the route search with it.
        int timeToConvert = confirm.getHour() * 60 + confirm.getMinute();
        SVGManager.INSTANCE.setCurTime(timeToConvert);
        SVGManager.INSTANCE.startSearchRoute(timeToConvert);
    }

    public void OnFinishedSearchStation(ArrayList<MetroHistoryData> data) {
        searchItemListChange(data);
        // Replaces any pending log with one for the current text, posted after 1000 ms, so rapid
        // typing logs only the last query. Code 201 means no results and 200 means at least one;
        // the text and type are captured when the log is scheduled.
        searchLogHandler.removeCallbacks(searchLogRunnable);
        String searchString = etSearch.getText().toString();
        if (!searchString.trim().isEmpty()) {
            final int searchType = searchInDepContainer ? 1
                    : searchInDestContainer ? 2 : 0;
            final int logType = data.isEmpty() ? 201 : 200;

            searchLogRunnable = () -> {
                actionLogger.action(logType, searchType, searchString);
                hasActiveRunnable.set(false);
            };
            hasActiveRunnable.set(true);
            searchLogHandler.postDelayed(searchLogRunnable, 1000L);
        }
    }

    /**
     * Runs the n-gram lookup off the UI thread; onPostExecute then builds the result list on the
     * UI thread.
     */
    class NgramTask extends AsyncTask<String, Void, ArrayList<Integer>> {
        @Override
        protected void onPreExecute() { }

        @Override
        protected ArrayList<Integer> doInBackground(String... params) {
            String searchWord = params[0];

            // A new searcher is created for each run and searches in the current language type.
            return new NgramSearcher().getNewNgramSearchResult(searchWord, storage.getLangType());
        }

        @Override
        protected void onPostExecute(ArrayList<Integer> result) {
            super.onPostExecute(result);
            ArrayList<MetroHistoryData> resultStation = new ArrayList<>();
            for (int i = 0; i < result.size(); i++) {
                // Each returned value plus one is the station id used by the station arrays and
                // the line cache.
                int stIdx = result.get(i) + 1;
                // final validation. this station contains valid route.
                if (isAliveStation(stIdx)) {
                    resultStation.add(new ResultStation(stIdx, storage.getMetroStationStringArray().get(stIdx)));
                }
            }
            OnFinishedSearchStation(resultStation);
        }
    }
}
