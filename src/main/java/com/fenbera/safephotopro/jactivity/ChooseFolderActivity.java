/*
 * Shows the user's server-side folders of one type and returns the tapped folder's id and name to
 * the caller as an activity result. The type comes from the "intent_type" extra and goes with
 * every request. loadFolders and addFolder post a timestamp, the user id, the type and a token
 * built from the same timestamp and user id, and a successful add calls loadFolders so the new
 * folder appears. Both handle the response the same way: a code above zero is success, -999 means
 * the body was not JSON, and any other code shows the server's des text when it has one.
 */
package com.fenbera.safephotopro.jactivity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.fenbera.safephotopro.R;
import com.fenbera.safephotopro.adapter.FolderAdapter;
import com.fenbera.safephotopro.jdata.FolderInfo;
import com.fenbera.safephotopro.jutil.AppUtils;
import com.fenbera.safephotopro.jutil.HttpUtil;
import com.fenbera.safephotopro.jutil.ResponseCallback;
import com.fenbera.safephotopro.jutil.TokenUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChooseFolderActivity extends BaseActivityForPrivacy {
	/**
	 * Folder type from the caller's intent; 0 when the extra is absent.
	 */
	private int folderType = 0;
	private ListView listView;
	private FolderAdapter adapter;
	private List<FolderInfo> folders;
	private AlertDialog addFolderDialog;
	/**
	 * Dialog text saved just before addFolder runs; addFolder reads it from here instead of taking
	 * a parameter.
	 */
	private String newFolderName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_folder);
		folderType = getIntent().getIntExtra("intent_type", 0);
		setToolBar();
		setupViews();
		bindListeners();
		loadFolders();
	}

	private void setupViews() {
		toolbar_tv_left.setVisibility(View.VISIBLE);
		toolbar_iv_right.setImageResource(R.drawable.ico_folder);
		toolbar_iv_right.setVisibility(View.VISIBLE);
		listView = (ListView) findViewById(R.id.lv_folder);
		// folders is null until the first list response arrives and setItems fills the adapter.
		adapter = new FolderAdapter(mContext, folders);
		listView.setAdapter(adapter);
		toolbar_title.setText(R.string.choose_folder);
	}

	private void bindListeners() {
		toolbar_tv_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
				onKeyDown(KeyEvent.KEYCODE_BACK, event);
			}
		});
		toolbar_iv_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddFolderDialog();
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FolderInfo info = (FolderInfo) adapter.getItems().get(position);
				Intent intent = new Intent();
				intent.putExtra("intent_folderid", info.getFolderID());
				intent.putExtra("intent_foldername", info.getFolderName());
				// RESULT_OK with intent_folderid and intent_foldername is the reply to the
				// activity that started this screen for a result.
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	private void showAddFolderDialog() {
		AlertDialog.Builder builder = AppUtils.createAlertBuilder(mContext);
		View view = LayoutInflater.from(mContext).inflate(R.layout.view_custom_dlg, null);
		builder.setView(view);
		// Not cancelable, so the custom cancel text is the only way to close the dialog without
		// adding.
		builder.setCancelable(false);
		TextView title = (TextView) view.findViewById(R.id.tv_title);
		final EditText editText = (EditText) view.findViewById(R.id.et);
		TextView cancel = (TextView) view.findViewById(R.id.tv_cancel);
		final TextView confirm = (TextView) view.findViewById(R.id.tv_confirm);
		// Confirm starts disabled and gray, and the watcher below enables it only when the trimmed
		// text is non-empty, so a name made only of spaces cannot be confirmed.
		confirm.setEnabled(false);
		confirm.setTextColor(getResources().getColor(R.color.text_color_gray));
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				if (TextUtils.isEmpty(s.toString().trim())) {
					confirm.setEnabled(false);
					confirm.setTextColor(getResources().getColor(R.color.text_color_gray));
				} else {
					confirm.setEnabled(true);
					confirm.setTextColor(getResources().getColor(R.color.main_text_color));
				}
			}
		});
		title.setText(R.string.add_folder);
		editText.setHint(R.string.add_folder_hint);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addFolderDialog.dismiss();
			}
		});
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The untrimmed text is sent, so leading or trailing spaces reach the server.
				newFolderName = editText.getText().toString();
				addFolder();
				addFolderDialog.dismiss();
			}
		});
		// Kept in a field so the cancel and confirm listeners, created before the dialog exists,
		// can dismiss it.
		addFolderDialog = builder.create();
		addFolderDialog.show();
		AppUtils.showKeyboard(editText);
	}

	private void loadFolders() {
		// Millisecond timestamp, sent as text and also fed into the token, so both must come from
		// this one variable.
		long timestamp = new Date().getTime();
		Map<String, String> params = new HashMap<String, String>();
		params.put("timestamp", timestamp + "");
		params.put("userid", mUserId);
		params.put("type", folderType + "");
		params.put("token", TokenUtil.generateToken(timestamp + "", mUserId));
		HttpUtil.post(mContext, "DDAXMGetFolderList.ashx", params, new ResponseCallback() {
			@Override
			public void onResponse(String body) {
				try {
					// -999 marks a response that could not be parsed
					int code = -999;
					String des = "";
					try {
						JSONObject json = new JSONObject(body);
						// A missing code defaults to 1 and counts as success, so a body with only
						// a result still fills the list. A body such as {"code":0,"des":"x"} shows
						// the toast "x". Code stays -999 only when the body fails to parse as
						// JSON.
						code = json.optInt("code", 1);
						des = json.optString("des");
						String result = json.optString("result");
						folders = JSON.parseArray(result, FolderInfo.class);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (code > 0) {
						adapter.setItems(folders);
					} else {
						if (code == -999) {
							AppUtils.showToastResource(mContext, R.string.connct_error);
						} else if (!TextUtils.isEmpty(des)) {
							AppUtils.showToast(mContext, des);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void addFolder() {
		long timestamp = new Date().getTime();
		Map<String, String> params = new HashMap<String, String>();
		params.put("timestamp", timestamp + "");
		params.put("userid", mUserId);
		params.put("type", folderType + "");
		params.put("foldername", newFolderName);
		params.put("token", TokenUtil.generateToken(timestamp + "", mUserId));
		HttpUtil.post(mContext, "XMAddFolder.ashx", params, new ResponseCallback() {
			@Override
			public void onResponse(String body) {
				try {
					int code = -999;
					String des = "";
					try {
						JSONObject json = new JSONObject(body);
						code = json.optInt("code", 1);
						des = json.optString("des");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (code > 0) {
						// Success reloads the whole list from the server instead of adding the
						// folder locally.
						loadFolders();
					} else {
						if (code == -999) {
							AppUtils.showToastResource(mContext, R.string.connct_error);
						} else if (!TextUtils.isEmpty(des)) {
							AppUtils.showToast(mContext, des);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
