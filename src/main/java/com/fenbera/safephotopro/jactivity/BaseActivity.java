/*
 * Base for the app's activities: in onCreate it sets the shared context, registers the activity
 * with the application's list and loads the user id and VIP level from the "pre_calc" preferences.
 * It also forwards resume and pause to the analytics agent. A static lock flag links the lifecycle
 * calls: onStop clears it when the app is no longer in the foreground, and the next onResume sets
 * it again and calls the forPrivact hook, which is empty here and meant for subclasses. A first,
 * non-repeated back press finishes the activity.
 */
package com.fenbera.safephotopro.jactivity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenbera.safephotopro.R;
import com.fenbera.safephotopro.japplication.AppConstants;
import com.fenbera.safephotopro.japplication.MyApplication;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class BaseActivity extends FragmentActivity {

	/**
	 * Static, so one value is shared by every activity; a subclass reads it to skip its forPrivact
	 * action.
	 */
	public static boolean mIsPausePrivate;
	
	protected Context mContext;
	protected SharedPreferences mPreferences;
	protected String mUserId;
	protected int mUserVip;	

	protected TextView toolbar_title;
	protected ImageView toolbar_iv_left;
	protected ImageView toolbar_iv_right;
	protected ImageView toolbar_iv_right1;
	protected TextView toolbar_tv_left;
	protected TextView toolbar_tv_right;
	protected TextView toolbar_tv_right1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;
		MyApplication.getInstance().addActivity(this);
		mPreferences = this.getSharedPreferences("pre_calc", Context.MODE_PRIVATE);
		mUserId = mPreferences.getString(AppConstants.userId, "");
		mUserVip = mPreferences.getInt(AppConstants.userVip, 0);
	}

	/**
	 * Must be called after setContentView; any id missing from the layout leaves its field null.
	 */
	protected void setToolBar() {
		toolbar_iv_left = (ImageView) findViewById(R.id.toolbar_iv_left);
		toolbar_iv_right = (ImageView) findViewById(R.id.toolbar_iv_right);
		toolbar_iv_right1 = (ImageView) findViewById(R.id.toolbar_iv_right1);
		toolbar_title = (TextView) findViewById(R.id.toolbar_title);
		toolbar_tv_left = (TextView) findViewById(R.id.toolbar_tv_left);
		toolbar_tv_right = (TextView) findViewById(R.id.toolbar_tv_right);
		toolbar_tv_right1 = (TextView) findViewById(R.id.toolbar_tv_right1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);	
		
		// Only the first activity to resume after the flag was cleared runs forPrivact; later
		// resumes see it set and skip.
		if (!AppConstants.isAppLocked) {
			AppConstants.isAppLocked = true;
			forPrivact();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// The flag is cleared only when the whole app has left the foreground, not when moving
		// between its own screens.
		if (!isAppOnForeground()) {
			AppConstants.isAppLocked = false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MyApplication.getInstance().removeActivity(this);
	}
	/**
	 * Scans the running processes for one named after this package with foreground importance; a
	 * null process list counts as not in the foreground.
	 */
	public boolean isAppOnForeground() {
		ActivityManager activityManager = (ActivityManager) getApplicationContext()
				.getSystemService(Context.ACTIVITY_SERVICE);

		String packageName = getApplicationContext().getPackageName();
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();

		if (appProcesses == null)
			return false;

		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 返回到隐私计算器
	 */
	public void forPrivact() {

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key-down finishes the activity; auto-repeats of a held key go to the
		// default handling.
		if ((keyCode == android.view.KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
