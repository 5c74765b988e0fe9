/*
 * Logs in with a phone number and password, then hands over to PhoneCodeActivity. A TextWatcher
 * adds spaces to the phone number as the user types. The login click strips those spaces, runs the
 * password through DigestUtil.digest twice and calls login. login posts a form with a token to
 * XMVailUser.ashx; on a positive code, the returned UserInfo is stored in a per-user LitePal
 * database before the next screen opens.
 */
package com.fenbera.safephotopro.jactivity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.fenbera.safephotopro.R;
import com.fenbera.safephotopro.jdata.UserInfo;
import com.fenbera.safephotopro.jutil.AppUtils;
import com.fenbera.safephotopro.jutil.DigestUtil;
import com.fenbera.safephotopro.jutil.HttpUtil;
import com.fenbera.safephotopro.jutil.ResponseCallback;
import com.fenbera.safephotopro.jutil.TokenUtil;
import com.fenbera.safephotopro.openudid.DeviceIdProvider;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.LitePal;
import org.litepal.LitePalDB;

/**
 * 登陆
 */
public class Loginctivity extends BaseActivity {
	/**
	 * Set to the most recently created activity in onCreate; nothing here clears it.
	 */
	private static Loginctivity instance;
	private EditText etPhone;
	private EditText etPassword;
	private TextView tvLogin;
	private TextView tvForgetPwd;
	private String phoneNum;// phonestr
	private String password;// pwdstr

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		instance = this;
		initViews();
		setListeners();
	}

	private void initViews() {
		toolbar_tv_left = (TextView) findViewById(R.id.toolbar_tv_left);
		tvForgetPwd = (TextView) findViewById(R.id.tv_forget_pwd);
		etPhone = (EditText) findViewById(R.id.et_phonenum);
		etPassword = (EditText) findViewById(R.id.et_phone_pwd);
		tvLogin = (TextView) findViewById(R.id.tv_login);
	}

	private void setListeners() {
		toolbar_tv_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_BACK);
				onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
			}
		});

		etPhone.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// 输入的长度
				if (count == 1) {
					// Typing the fourth character inserts a space after three digits, e.g. "1234"
					// becomes "123 4" with the cursor at 5; the ninth turns "123 45678" into "123
					// 4567 8". setText calls this watcher again with count equal to the whole new
					// length, which matches neither branch.
					if (s.length() == 4) {
						etPhone.setText(s.subSequence(0, 3) + " " + s.charAt(3));
						etPhone.setSelection(5);
					}
					if (s.length() == 9) {
						etPhone.setText(s.subSequence(0, 8) + " " + s.charAt(8));
						etPhone.setSelection(10);
					}
				} else if (count == 0) { // 删除
					// On deletion the trailing space goes with the removed character, e.g.
					// deleting "4" from "123 4" leaves "123 ", which is cut to "123" with the
					// cursor at 3.
					if (s.length() == 4) {
						etPhone.setText(s.subSequence(0, s.length() - 1));
						etPhone.setSelection(3);
					}
					if (s.length() == 9) {
						etPhone.setText(s.subSequence(0, s.length() - 1));
						etPhone.setSelection(8);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		tvLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removes the spaces added by the watcher so the number is sent as plain digits.
				phoneNum = etPhone.getText().toString().trim()
						.replace(" ", "");
				if (TextUtils.isEmpty(phoneNum)) {
					AppUtils.showToastResource(mContext, R.string.input_phonenum);
					return;
				}

				password = etPassword.getText().toString().trim();
				// The digested value replaces the typed password and is what both the pwd field
				// and the token use.
				password = DigestUtil.digest(DigestUtil.digest(password));

				if (TextUtils.isEmpty(password)) {
					AppUtils.showToastResource(mContext, R.string.input_pwd);
					return;
				}

				login();
			}
		});
	}

	/**
	 * 调用登录接口
	 */
	private void login() {
		// One time string feeds both the timestamp field and generateToken, so the two always
		// agree for a request.
		long time = new Date().getTime();
		Map<String, String> map = new HashMap<String, String>();
		map.put("timestamp", time + "");
		map.put("phone", phoneNum);
		map.put("pwd", password);
		String imei = DigestUtil.digest(DeviceIdProvider.getDeviceId());
		map.put("imei", imei);
		map.put("userid", mUserId);
		map.put("token",
				TokenUtil.generateToken(time + "", imei, password));
		map.put("clientid", "2");
		map.put("clientbrand", Build.BRAND);
		map.put("clientmodel", Build.MODEL);
		map.put("os", Build.VERSION.SDK_INT + "");
		map.put("versionid", AppUtils.getVersionName(mContext));
		map.put("type", "1");

		HttpUtil.post(mContext, "XMVailUser.ashx", map,
				new ResponseCallback() {
					@Override
					public void onResponse(String data) {
						try {
							// -999 marks a body that could not be parsed as JSON; a missing code
							// key defaults to 1 and follows the success path.
							int code = -999;
							String des = "";
							UserInfo bean = null;
							try {
								JSONObject jsonObject = new JSONObject(data);
								code = jsonObject.optInt("code", 1);
								des = jsonObject.optString("des");
								String result = jsonObject.optString("result");
								bean = (UserInfo) JSON.parseObject(
										result, UserInfo.class);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							if (code > 0) {
								// 创建数据库
								LitePalDB litePalDBphoto = LitePalDB
										.fromDefault("xm_safe"
												+ bean.getUserID());
								// Switches LitePal to a database named xm_safe plus the user ID,
								// so each account's data sits in its own database.
								LitePal.use(litePalDBphoto);
								// Updates row 1 and saves a new row only if no row was updated,
								// keeping one UserInfo record per database.
								int update = bean.update(1L);
								if (update == 0) {
									bean.save();
								}
								// 跳转到验证码界面
								Intent intent = new Intent(mContext,
										PhoneCodeActivity.class);
								intent.putExtra("intent_phonenum", phoneNum);
								startActivity(intent);
							} else if (code == -999) {
								AppUtils.showToastResource(mContext, R.string.connct_error);
							} else {
								if (!TextUtils.isEmpty(des)) {
									AppUtils.showToast(mContext, des);
								}
							}
						} catch (Exception e) {
							// Any other failure, such as in parsing result or in the database
							// calls, is only printed and leaves the screen as it is.
							e.printStackTrace();
						}
					}
				});
	}
}
