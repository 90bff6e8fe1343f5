/*
 * Base activity that IntroActivity extends. On creation it runs the locale check, reads the
 * isChina flag from a bundled properties asset, and caches the application object, display metrics
 * and the shared action logger. A nested Log helper writes error-level messages under the static
 * TAG, which setTag replaces for every caller at once. restartApplication saves the map type and
 * user language to shared preferences, relaunches the launch activity in a fresh task, and flags
 * the application for reinitialization before closing every activity in the affinity.
 */
package net.torbeza.tripai.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import net.torbeza.tripai.application.Application;
import net.torbeza.tripai.utility.ActionLogger;
import net.torbeza.tripai.utility.ExtensionKt;

public class BaseActivity extends AppCompatActivity {
	public static final class Log{
		public static void setTag(String tag){
			TAG = tag;
		}
		
		public static void e(String msg){
			android.util.Log.e(TAG, msg);
		}
		
		public static void e(Object obj){
			android.util.Log.e(TAG, obj.toString());
		}
		
		public static void e(int i){
			android.util.Log.e(TAG, String.valueOf(i));
		}
		
		public static void e(long lon){
			android.util.Log.e(TAG, String.valueOf(lon));
		}
		
		public static void e(float fl){
			android.util.Log.e(TAG, String.valueOf(fl));
		}
		
		public static void e(double d){
			android.util.Log.e(TAG, String.valueOf(d));
		}
	}
	
	public static String TAG = "net.torbeza.tripai";
	
	public Application application = null;
	public DisplayMetrics dm = null;
	public ActionLogger actionLogger;
	/**
	 * Stays true if the asset cannot be opened or read; if the file loads but lacks the key,
	 * parseBoolean(null) gives false.
	 */
	public boolean isChina = true;
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		ExtensionKt.checkLocale(this);
		
		// The asset is read before super.onCreate, so isChina is set by the time the superclass
		// setup runs.
		try (InputStream in = getApplicationContext().getAssets().open("TripAI.properties")) {
			Properties properties = new Properties();
			
			properties.load(in);
			
			isChina = Boolean.parseBoolean(properties.getProperty("isChina"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		super.onCreate(savedInstanceState);
		
		this.overridePendingTransition(0, 0);
		
		application = (Application) getApplicationContext();
		
		//Display Metric 세팅
		dm = getResources().getDisplayMetrics();
		
		actionLogger = ActionLogger.INSTANCE;
	}
	public void toast(@StringRes int id){
		runOnUiThread(() -> Toast.makeText(getApplicationContext(), getResources().getString(id), Toast.LENGTH_SHORT).show());
	}
	@SuppressLint("ApplySharedPref")
	protected void restartApplication(int mapType, int UserLanguage) {
		// A negative mapType leaves the stored map type unchanged, so a restart can update only
		// the language.
		if(mapType >= 0) {
			SharedPreferences.Editor editor = getSharedPreferences("MAP_TYPE", Activity.MODE_PRIVATE).edit();
			editor.putInt("MAP_TYPE", mapType);
			editor.apply();
		}
		
		SharedPreferences.Editor editor = getSharedPreferences("UserInfo", Activity.MODE_PRIVATE).edit();
		editor.putInt("UserLang", UserLanguage);
		// commit writes synchronously, so the language is saved before the restart below ends this
		// task.
		editor.commit();
		
		Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
		startActivity(Intent.makeRestartActivityTask(i.getComponent()));
		// IntroActivity sees this flag on its next creation and reloads data through
		// initializeData.
		application.needToInitialize = true;
		
		finishAffinity();
	}

}
