/*
 * Application subclass that sets up process-wide state at startup and keeps user settings in the
 * "UserInfo" shared preferences, mostly stored as strings. onCreate saves the city, reads the
 * region, starts analytics and action logging, then calls initializeData, which picks the display
 * language and loads map data into MetroDataStorage when a map type was saved. writeAction turns
 * each row of tb_action into one tab-separated line, Base64-encodes the text and posts it through
 * a WebServiceThread. The reply handler then deletes the uploaded rows up to the sequence number
 * the server returns. recommendLogCounter keeps counters in the same file and sets a
 * recommendState flag once every threshold is met.
 */
package net.torbeza.tripai.application;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.torbeza.tripai.departFromSVG.SVGManager;
import net.torbeza.tripai.struct.MetroDataStorage;
import net.torbeza.tripai.utility.ActionLogger;
import net.torbeza.tripai.utility.DataSet;
import net.torbeza.tripai.utility.DatabaseHelper;
import net.torbeza.tripai.utility.Utils;
import net.torbeza.tripai.webservice.WebService;
import net.torbeza.tripai.webservice.WebServiceParam;
import net.torbeza.tripai.webservice.WebServiceThread;

import static net.torbeza.tripai.struct.MetroDataStorageKt.DATA_NULL;

public class Application extends android.app.Application {

    private String uuid = "";
    private boolean isToasting = false;
    private int userCity = 1, userRegion = 0;

    public AtomicLong startTime = new AtomicLong(0);

    /**
     * Both are assigned in onCreate, so initializeData must not run before that; langPref points
     * at the same "UserInfo" file the other methods open.
     */
    SharedPreferences mapPref;
    SharedPreferences langPref;

    public boolean isInitialized = false;
    public boolean needToInitialize = false;

    private FirebaseAnalytics firebaseAnalytics;

        @Override
    public void onCreate() {
        super.onCreate();

        // This runs on every launch, so any city stored earlier is overwritten with 2 before
        // anything reads it.
        setUserCity(2);
        userRegion = getUserRegion();

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        ActionLogger.INSTANCE.init(this);

        SVGManager.INSTANCE.setMContext(this);

        mapPref = getSharedPreferences("MAP_TYPE", MODE_PRIVATE);
        langPref = getSharedPreferences("UserInfo", MODE_PRIVATE);

        // Must come after the two preference fields are assigned, since initializeData reads both
        // of them.
        initializeData();
    }

    public void initializeData() {
        int mapType = mapPref.getInt("MAP_TYPE", DATA_NULL);
        int langType = langPref.getInt("UserLang", 0);
        // A stored 0 means no language has been chosen yet, so one is derived from the device
        // locale and saved; for example "ko" becomes 1, and any unlisted language falls back to 4.
        if(langType == 0) {
            String lang = Locale.getDefault().getLanguage();
            int convTypeCode = 0;
            switch(lang) {
                case "ko": convTypeCode = 1; break;
                case "en": convTypeCode = 4; break;
                case "ja": convTypeCode = 5; break;
                // Chinese is split by country: HK, TW and MO give 3, and every other country gives
                // 2.
                case "zh":
                    String country = Locale.getDefault().getCountry();
                    if (country.equals("HK") || country.equals("TW") || country.equals("MO")) {
                        convTypeCode = 3;
                    } else {
                        convTypeCode = 2;
                    }
                    break;
                default: convTypeCode = 4; break;
            }
            langType = convTypeCode;
            MetroDataStorage.INSTANCE.setLangType(convTypeCode);
            SharedPreferences.Editor editor = getSharedPreferences("UserInfo", MODE_PRIVATE).edit();
            editor.putInt("UserLang", convTypeCode);
            editor.apply();
        }else{
            MetroDataStorage.INSTANCE.setLangType(langType);
        }
        // Map data is loaded only after a map type has been saved; a fresh install leaves
        // MetroDataStorage empty here.
        if(mapType != DATA_NULL){
            MetroDataStorage.INSTANCE.loadData(this, mapType, langType, false);
        }

    }

    /**
     * The counters live as strings in "UserInfo" and are parsed on each call, so a non-numeric
     * stored value makes Integer.parseInt throw.
     */
    public void recommendLogCounter(String resultCode) {
        SharedPreferences pref = getSharedPreferences("UserInfo", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        String pDate = pref.getString("recommendDate", "0");

        long dayCount = Integer.parseInt(pref.getString("recommendDayCount", "0"));

        Calendar c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));

        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        // Year, zero-based month and day are joined with no separator in Seoul time, so the value
        // changes once per calendar day there.
        String curDate = "" + year + month + day;

        // dayCount rises at most once per distinct date seen, so it counts the days on which this
        // method ran, including calls whose code returns early below.
        if (dayCount == 0 || !curDate.equals(pDate)) {
            dayCount += 1;
            editor.putString("recommendDate", curDate);
            editor.putString("recommendDayCount", String.valueOf(dayCount));
            editor.apply();
        }

        // These codes still count toward the day total above but skip the log, region and favorite
        // counters.
        if(
                resultCode.equals("400")
                        || resultCode.equals("401")
                        || resultCode.equals("410")
                        || resultCode.equals("230")) return;

        int koreaLogCount = Integer.parseInt(pref.getString("recommendKoreaLogCount", "0"));
        int logCount = Integer.parseInt(pref.getString("recommendLogCount", "0"));
        int bookmarkCount = Integer.parseInt(pref.getString("recommendFavoriteCount", "0"));

        // Only calls made while the cached userRegion is 10 or more add to this counter.
        if(userRegion >= 10){
            koreaLogCount += 1;
        }
        logCount += 1;

        if(resultCode.equals("300") || resultCode.equals("301")) {
            bookmarkCount += 1;
        }

        // Example: 5 region logs, 30 total logs, 1 favorite and 3 days set the flag; it is only
        // ever written as "1" here, never cleared.
        if(koreaLogCount >= 5 && logCount >= 30 && bookmarkCount >= 1 && dayCount >= 3){
            editor.putString("recommendState", "1");
        }

        editor.putString("recommendKoreaLogCount", String.valueOf(koreaLogCount));
        editor.putString("recommendLogCount", String.valueOf(logCount));
        editor.putString("recommendFavoriteCount", String.valueOf(bookmarkCount));
        editor.apply();
    }

    public int getMarketType() {
        return 4;
    }

    public String CreateDeviceUUID()
    {
        return UUID.randomUUID().toString().toUpperCase();
    }

    /**
     * The database read and the upload are separate steps: if reading throws, the lines already
     * written are still sent, and nothing is sent when the text is empty or writeToServer is
     * false.
     */
    public void writeAction(int actionType, boolean writeToServer) {

        String actionText = "", url = "";
        BufferedWriter bw = null; StringWriter sw = null;
        try {
            sw = new StringWriter();
            bw = new BufferedWriter(sw);


            int cnt = 0;
            Cursor cur = DatabaseHelper.getInstance(this).getReadableDataBaseInstance().rawQuery(
                    "select action_seq, action_user, action_lang_id, action_id, action_desc, action_timestamp, action_app_ver, action_user_region, city_id from tb_action",
                    null
            );
            while (cur.moveToNext())
            {
                if (cnt > 0) bw.newLine();
                // Each line holds the nine selected columns with two constant 1 fields after the
                // eighth, then the device model, SDK level and a trailing 1, all joined by tabs.
                bw.write(cur.getString(0) + "\t" + cur.getString(1) + "\t" + cur.getString(2) + "\t" + cur.getString(3) + "\t" + cur.getString(4) + "\t" + cur.getString(5) + "\t" + cur.getString(6) + "\t" + cur.getString(7) + "\t1\t1\t" + cur.getString(8) + "\t" + Build.MODEL + "\t" + Build.VERSION.SDK_INT + "\t1");
                cnt ++;
            }
            cur.close();
        } catch(Exception ex) {}

        try
        {
            bw.flush();
            actionText = sw.toString();
            sw.close(); bw.close();
        }
        catch(Exception ex) { }

        // An actionType outside 0 to 5 leaves url as the empty string it was given at the start.
        if (writeToServer && actionText.length() > 0) {
            if (actionType == 0) {
                url = Utils.urlWithRoute("init");
            }
            else if(actionType == 1) {
                url = Utils.urlWithRoute("search");
            }
            else if(actionType == 2) {
                url = Utils.urlWithRoute("detail");
            }
            else if(actionType == 3) {
                url = Utils.urlWithRoute("route");
            }
            else if(actionType == 4) {
                url = Utils.urlWithRoute("favorite");
            }
            else if(actionType == 5) {
                url = Utils.urlWithRoute("content");
            }


            try
            {
                // The text is UTF-8 encoded and then Base64-encoded with Base64.DEFAULT, which
                // inserts line breaks into the output.
                byte[] data = actionText.getBytes(Charset.forName("UTF-8"));
                actionText = Base64.encodeToString(data, Base64.DEFAULT);

                writeActionTomWeb(url, actionText);
            }
            catch(Exception ex) { }
        }
    }

    private void writeActionTomWeb(String url, String actionText)
    {
        // new Handler() binds to the calling thread's Looper, so writeAction must run on a thread
        // that has one, such as the main thread, or this constructor throws.
        Handler hdl = new Handler()  {
            public void handleMessage(Message msg) {
                onWriteActionTomWeb(msg);
            }
        };

        WebServiceParam pm = new WebServiceParam();
        pm.add("action", actionText);

        pm.setUrl(url);

        callAsync(pm, hdl);

    }

    /**
     * Only a success reply with code 0 changes anything; start messages and any other what value
     * are ignored.
     */
    private void onWriteActionTomWeb(Message msg)
    {
        switch (msg.what)
        {
            case WebServiceThread.DID_START:
                break;
            case WebServiceThread.DID_SUCCEED:
                DataSet ds = (DataSet) msg.obj;

                if (ds.getCode() == 0)
                {
                    if(ds.size() == 0) break;
                    // The first value of the first row of the first result is read as the highest
                    // uploaded action_seq, so rows added after the upload began are kept.
                    int seq = Integer.parseInt(ds.get(0).get(0).get(0));
                    if (seq > 0)
                    {
                        SQLiteDatabase db = DatabaseHelper.getInstance(this).getWritableDatabase();
                        db.execSQL("delete from tb_action where action_seq <= " + seq);
                    }
                }

                break;
        }
    }

    private void callAsync(WebServiceParam pm, Handler hdl)
    {
        WebService ws = new WebService();
        WebServiceThread wst = new WebServiceThread();
        // Every request sent through this helper carries the extra parameter s=1.
        pm.add("s", "1");
        wst.create(ws, pm, hdl);
    }

    /**
     * Reads the stored string each time and refreshes the cached field; a missing key parses as 0.
     */
    public int getUserCity() {
        SharedPreferences mPref = getSharedPreferences("UserInfo", MODE_PRIVATE);
        userCity = Integer.parseInt(mPref.getString("UserCity", "0"));
        return userCity;
    }

    /**
     * The city is saved as a string, which getUserCity parses back with Integer.parseInt.
     */
    public void setUserCity(int city) {
        SharedPreferences mPref = getSharedPreferences("UserInfo", MODE_PRIVATE);
        SharedPreferences.Editor editor = mPref.edit();
        editor.putString("UserCity", String.valueOf(city));
        editor.apply();
        userCity = city;
    }

    public int getUserRegion() {
        SharedPreferences mPref = getSharedPreferences("UserInfo", MODE_PRIVATE);
        userRegion = Integer.parseInt(mPref.getString("UserRegion", "0"));
        return userRegion;
    }

    public String getUUID() {
        SharedPreferences mPref = getSharedPreferences("UserInfo", MODE_PRIVATE);
        uuid = mPref.getString("UUID", "");
        return uuid;
    }

    /**
     * Persists the value and updates the cached copy; CreateDeviceUUID only makes a new random
     * upper-case UUID and stores nothing, so its result must be passed here to keep it.
     */
    public void setUUID(String newUuid) {
        SharedPreferences mPref = getSharedPreferences("UserInfo", MODE_PRIVATE);
        SharedPreferences.Editor editor = mPref.edit();
        editor.putString("UUID", newUuid);
        editor.apply();
        uuid = newUuid;
    }

}
