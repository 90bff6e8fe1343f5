/*
 * Splash screen that leaves only after two conditions hold: a 1300 ms timer has fired and the
 * permission step has ended, whether granted or not. Each condition sets its flag and then calls
 * onRequirementStatusChanged, so whichever finishes last triggers allRequirementsSatisfy. That
 * opens InitialSettingActivity when no map type is stored and MetroActivity otherwise. The
 * activity also reinitializes application data when flagged and registers with the Otto bus, so a
 * DataLoadCompleteEvent jumps straight to MetroActivity. onDestroy undoes the bus registration,
 * the pending timers and the SVGManager link.
 */
package net.torbeza.tripai.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.squareup.otto.Subscribe;

import net.torbeza.tripai.BusProvider;
import net.torbeza.tripai.R;
import net.torbeza.tripai.departFromSVG.SVGManager;
import net.torbeza.tripai.event.DataLoadCompleteEvent;

import static net.torbeza.tripai.struct.MetroDataStorageKt.DATA_NULL;

public class IntroActivity extends BaseActivity {
	
	private final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_SETTINGS};
	private int mapType;
	private boolean waitingTimeRequirement = false;
	private boolean permissionRequirement = false;
	private int systemUiVisibility = -1;
	private int statusBarColor;
	// Posts the intro's timers, so that onDestroy can drop the ones still pending.
	private final Handler handler = new Handler();
	
	{
		// Both stay -1 until onCreate reads the window; statusBarColor stays -1 below Lollipop.
		systemUiVisibility = -1;
		statusBarColor = -1;
	}
	
	
	//인트로액티비티
	//  - 초기 한번 진입 시, 시간 모션타이머를 실행하며, 모션 및 로딩을 마치면 현재 액티비티를 종료.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intro);
		
		// The flag is cleared right after loading, so a later intro in the same process does not
		// reload the data.
		if(application.needToInitialize) {
			application.initializeData();
			application.needToInitialize = false;
		}
		
		SVGManager.INSTANCE.setIntroActivity(this);
		
		//Register Otto Bus
		BusProvider.INSTANCE.register(this);
		
		SharedPreferences spMap = getSharedPreferences("MAP_TYPE", Activity.MODE_PRIVATE);
		// DATA_NULL means no map type has been chosen yet, which sends the user to
		// InitialSettingActivity.
		mapType = spMap.getInt("MAP_TYPE", DATA_NULL);
		
		systemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			statusBarColor = getWindow().getStatusBarColor();
			getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.nuua));
		}
		
		// Below Android M hasPermissions always returns true, so the else branch marks the
		// permission step done at once. On M and above, any missing permission triggers a request,
		// and the step completes only in onRequestPermissionsResult.
		if (!hasPermissions(this, PERMISSIONS)) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				requestPermissions(PERMISSIONS, 1);
		} else {
			onPermissionProcessAfter();
		}
		
		// Example: if the permission step ends at 200 ms, nothing happens until this timer fires
		// at 1300 ms and the second flag is set.
		handler.postDelayed(() -> {
			waitingTimeRequirement = true;
			onRequirementStatusChanged();
		}, 1300);
	}
	
	public void allRequirementsSatisfy() {
		if (mapType == DATA_NULL) {
			// The short 100 ms delay goes through the same handler, so onDestroy can still cancel
			// it.
			handler.postDelayed(() -> {
				startActivity(new Intent(this, InitialSettingActivity.class));
				finish();
			}, 100);
		} else {
			startMetroActivity();
		}
	}
	
	public void onPermissionProcessAfter() {
		permissionRequirement = true;
		onRequirementStatusChanged();
	}
	
	
	public void onRequirementStatusChanged() {
		if (permissionRequirement && waitingTimeRequirement) {
			allRequirementsSatisfy();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		View decorView = getWindow().getDecorView();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
			// The immersive flag keeps the navigation bar hidden after user interaction instead of
			// letting it return at the first touch.
			decorView.setSystemUiVisibility( View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION );
		} else {
			decorView.setSystemUiVisibility( View.SYSTEM_UI_FLAG_HIDE_NAVIGATION );
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		// Grant results are not checked: a denial still completes the permission requirement.
		onPermissionProcessAfter();
	}
	
	private boolean hasPermissions(Context context, String... permissions) {
		if (context != null && permissions != null) {
			for (String permission : permissions) {
				// A null context or array also yields true, because the loop is skipped and the
				// method falls through.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}
		}
		return true;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dropping pending callbacks stops the timers from starting a new activity after this one
		// is gone.
		handler.removeCallbacksAndMessages(null);
		
		//Unregister Otto Bus
		BusProvider.INSTANCE.unregister(this);
		
		SVGManager.INSTANCE.setIntroActivity(null);
	}
	
	////////////////////////////////////////////// EVENT HANDLING //////////////////////////////////////////
	@Subscribe
	public void onDataLoadCompleteEvent(DataLoadCompleteEvent dataLoadCompleteEvent) {
		//onDataLoadCompleteEvent -> startMetroActivity
		startMetroActivity();
	}
	
	/**startMetroActivity starts new MetroActivity and finishes this one*/
	private void startMetroActivity() {
		startActivity(new Intent(this, MetroActivity.class));
		finish();
	}
}
