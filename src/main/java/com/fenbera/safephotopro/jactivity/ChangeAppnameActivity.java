/*
 * Lets the user pick which launcher activity alias represents the app, each with its own name and
 * icon. populateLauncherList fills a fixed list of fourteen entries and finds the one whose class
 * name matches the saved "launcher_classname" preference; that index becomes both originalIndex
 * and the first selection. Tapping a row moves the check and enables Save only when the choice
 * differs from the saved one. Save disables the StartActivity component and every listed alias,
 * stores and enables the chosen one, then shows a restart notice that closes the screen.
 */
package com.fenbera.safephotopro.jactivity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fenbera.safephotopro.R;
import com.fenbera.safephotopro.adapter.ChangeAppnameAdapter;
import com.fenbera.safephotopro.jdata.ChangeAppInfo;
import com.fenbera.safephotopro.jutil.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class ChangeAppnameActivity extends BaseActivityForPrivacy {
	private ListView listView;
	private ChangeAppnameAdapter adapter;
	private List<ChangeAppInfo> appInfos = new ArrayList<ChangeAppInfo>();
	/**
	 * Index of the alias saved in preferences, or -1 when the preference is empty or matches no
	 * entry.
	 */
	private int originalIndex = -1;
	/**
	 * Index currently checked in the list; it starts equal to originalIndex.
	 */
	private int selectedIndex = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_appname);
		setToolBar();
		setupViews();
		bindListeners();
		populateLauncherList();
		// commit writes synchronously, so the "change_app_click" flag is stored before onCreate
		// returns.
		mPreferences.edit().putBoolean("change_app_click", true).commit();
	}

	private void setupViews() {
		toolbar_title.setText(R.string.change_appname);
		toolbar_iv_left.setVisibility(View.VISIBLE);
		toolbar_tv_right.setText(R.string.save);
		// Save starts disabled, and only a row click that differs from originalIndex enables it,
		// so selectedIndex is a real list position whenever Save runs.
		toolbar_tv_right.setEnabled(false);
		toolbar_tv_right.setVisibility(View.VISIBLE);
		listView = (ListView) findViewById(R.id.lv_change_appname);
		adapter = new ChangeAppnameAdapter(mContext, appInfos);
		listView.setAdapter(adapter);
	}

	private void populateLauncherList() {
		ChangeAppInfo appInfo = new ChangeAppInfo("com.fenbera.safephotopro.jactivity.LuncherActivity", getResources().getString(R.string.app_name1), R.mipmap.ic_launcher);
		appInfos.add(appInfo);
		appInfo = new ChangeAppInfo("com.fenbera.safephotopro.jactivity.LuncherActivity2", getResources().getString(R.string.app_name2), R.mipmap.ic_launcher2);
		appInfos.add(appInfo);
		appInfo = new ChangeAppInfo("com.fenbera.safephotopro.jactivity.LuncherActivity3", getResources().getString(R.string.app_name3), R.mipmap.ic_launcher3);
		appInfos.add(appInfo);
		appInfo = new ChangeAppInfo("com.fenbera.safephotopro.jactivity.LuncherActivity4", getResources().getString(R.string.app_name4), R.mipmap.ic_launcher4);
		appInfos.add(appInfo);
		appInfo = new ChangeAppInfo("com.fenbera.safephotopro.jactivity.LuncherActivity5", getResources().getString(R.string.app_name5), R.mipmap.ic_launcher5);
		appInfos.add(appInfo);
		appInfo = new ChangeAppInfo("com.fenbera.safephotopro.jactivity.LuncherActivity6", getResources().getString(R.string.app_name6), R.mipmap.ic_launcher6);
		appInfos.add(appInfo);
		appInfo = new ChangeAppInfo("com.fenbera.safephotopro.jactivity.LuncherActivity7", getResources().getString(R.string.app_name7), R.mipmap.ic_launcher7);
		appInfos.add(appInfo);
		// From here on the entries reuse the app_name2 string and differ only in activity class
		// and icon.
		appInfo = new ChangeAppInfo("com.fenbera.safephotopro.jactivity.LuncherActivity8", getResources().getString(R.string.app_name2), R.mipmap.ic_launcher8);
		appInfos.add(appInfo);
		appInfo = new ChangeAppInfo("com.fenbera.safephotopro.jactivity.LuncherActivity9", getResources().getString(R.string.app_name2), R.mipmap.ic_launcher9);
		appInfos.add(appInfo);
		appInfo = new ChangeAppInfo("com.fenbera.safephotopro.jactivity.LuncherActivity10", getResources().getString(R.string.app_name2), R.mipmap.ic_launcher10);
		appInfos.add(appInfo);
		appInfo = new ChangeAppInfo("com.fenbera.safephotopro.jactivity.LuncherActivity11", getResources().getString(R.string.app_name2), R.mipmap.ic_launcher11);
		appInfos.add(appInfo);
		appInfo = new ChangeAppInfo("com.fenbera.safephotopro.jactivity.LuncherActivity12", getResources().getString(R.string.app_name2), R.mipmap.ic_launcher12);
		appInfos.add(appInfo);
		appInfo = new ChangeAppInfo("com.fenbera.safephotopro.jactivity.LuncherActivity13", getResources().getString(R.string.app_name2), R.mipmap.ic_launcher13);
		appInfos.add(appInfo);
		appInfo = new ChangeAppInfo("com.fenbera.safephotopro.jactivity.LuncherActivity14", getResources().getString(R.string.app_name2), R.mipmap.ic_launcher14);
		appInfos.add(appInfo);
		// The empty default matches no class name, so originalIndex stays -1.
		String launcherClassName = mPreferences.getString("launcher_classname", "");
		for (int i = 0; i < appInfos.size(); i++) {
			ChangeAppInfo info = appInfos.get(i);
			if (info.getActivityClassName().equals(launcherClassName)) {
				originalIndex = i;
				break;
			}
		}
		selectedIndex = originalIndex;
		adapter.setCheckedPosition(selectedIndex);
	}

	private void bindListeners() {
		toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
				onKeyDown(KeyEvent.KEYCODE_BACK, event);
			}
		});
		toolbar_tv_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disable every launcher alias, then enable only the chosen one
				AppUtils.disableComponent(mContext, new ComponentName(mContext, "com.fenbera.safephotopro.jactivity.StartActivity"));
				for (ChangeAppInfo info : appInfos){
					AppUtils.disableComponent(mContext, new ComponentName(mContext, info.getActivityClassName()));
				}
				// The choice is saved before its component is enabled, and both use the same class
				// name, so the next visit marks this entry as the original.
				mPreferences.edit().putString("launcher_classname", appInfos.get(selectedIndex).getActivityClassName()).commit();
				AppUtils.enableComponent(mContext, new ComponentName(mContext, appInfos.get(selectedIndex).getActivityClassName()));
				showRestartDialog();
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectedIndex = position;
				adapter.setCheckedPosition(selectedIndex);
				// Picking the saved alias again disables Save: with saved index 2, tapping 5
				// enables it and tapping 2 disables it again.
				if (selectedIndex == originalIndex) {
					toolbar_tv_right.setEnabled(false);
				} else {
					toolbar_tv_right.setEnabled(true);
				}
			}
		});
	}

	private void showRestartDialog() {
		AlertDialog.Builder builder = AppUtils.createAlertBuilder(mContext);
		builder.setMessage(R.string.dialog_change_appname)
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					finish();
				}
			}).setCancelable(false);
		builder.create().show();
	}
}
