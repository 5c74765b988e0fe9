/*
 * Drives a phone-number screen that either binds or changes the account's number, or, when started
 * with intent_type 2, logs in with an SMS code. Text watchers keep the phone field grouped as
 * 3-4-4 digits. They enable the send-code button only for exactly 11 digits while the countdown is
 * stopped, and the submit button only while both fields hold text. Sending posts through
 * requestSmsCode, which starts the CountdownHelper on success; the listener set in setListeners
 * redraws the button on each tick. Submitting goes to bindPhone or submitVerifyCode. Each of the
 * three requests reads the JSON reply with the same code/des rules.
 */
package com.fenbera.safephotopro.jactivity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fenbera.safephotopro.R;
import com.fenbera.safephotopro.japplication.AppConstants;
import com.fenbera.safephotopro.jutil.AppUtils;
import com.fenbera.safephotopro.jutil.CountdownHelper;
import com.fenbera.safephotopro.jutil.DigestUtil;
import com.fenbera.safephotopro.jutil.HttpUtil;
import com.fenbera.safephotopro.jutil.ResponseCallback;
import com.fenbera.safephotopro.jutil.TokenUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class PhoneNumActivity extends BaseActivityForPrivacy {
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null before the screen is
     * created and after it is destroyed.
     */
    private static PhoneNumActivity instance;
    /**
     * Length of the resend lock, passed to CountdownHelper.start when a code request succeeds; 30
     * means thirty ticks before the button is re-enabled.
     */
    private static long countdownSeconds = 30;

    // 当前手机号码
    private String phoneNum = "";
    // 当前输入验证码
    private String inputCode = "";

    private EditText phoneEdit;
    private EditText codeEdit;
    private Button submitButton;
    private Button sendCodeButton;
    private TextView deviceLoginView;
    private TextView pwdLoginView;

    // 入口类型，2 表示需要登录
    private int entryType;
    // 操作类型 0:绑定 1:登录
    private int operationType;
    // 获取验证码计时器
    private CountdownHelper smsCountdown;
    /**
     * Read from the intent and used only to choose the title, bind versus change; a missing extra
     * gives null, which TextUtils.isEmpty treats as empty.
     */
    private String originalPhoneNum = "";
    private ProgressDialog progressDialog = null;

    public static PhoneNumActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_phonenum);
        setToolBar();
        instance = this;

        // entryType must be read before initViews, because initViews and forPrivact branch on it.
        entryType = getIntent().getIntExtra("intent_type", 0);
        originalPhoneNum = getIntent().getStringExtra("intent_phonenum");
        initViews();
        setListeners();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    /**
     * On the login entry (type 2) the superclass handling is skipped entirely; every other entry
     * type runs it unchanged.
     */
    @Override
    public void forPrivact() {
        if (this.entryType != 2) {
            super.forPrivact();
        }
    }

    /**
     * Sets the mode from entryType: login mode sets operationType 1 and shows the forget-password
     * and alternative login links, otherwise operationType is 0 and the keyboard opens on the
     * phone field. In bind mode pwdLoginView keeps whatever visibility the layout gives it.
     */
    private void initViews() {
        toolbar_iv_left.setVisibility(View.VISIBLE);
        toolbar_tv_right.setText(R.string.forget_pwd);
        // requestSmsCode starts the countdown through CountdownHelper.getInstance() as well, and
        // the listener and the isStopped check below work on the object fetched here.
        smsCountdown = CountdownHelper.getInstance();
        phoneEdit = (EditText) findViewById(R.id.et_phonenum);
        codeEdit = (EditText) findViewById(R.id.et_code);
        submitButton = (Button) findViewById(R.id.btn_change_phonenum);
        sendCodeButton = (Button) findViewById(R.id.btn_get_code);
        deviceLoginView = (TextView) findViewById(R.id.tv_device_login);
        pwdLoginView = (TextView) findViewById(R.id.tv_pwd_login);
        // Both buttons start disabled; only the text watchers and the countdown listener turn them
        // on.
        sendCodeButton.setEnabled(false);
        submitButton.setEnabled(false);
        if (entryType == 2) {
            toolbar_title.setText(R.string.login);
            submitButton.setText(R.string.login);
            toolbar_tv_right.setVisibility(View.VISIBLE);
            deviceLoginView.setVisibility(View.VISIBLE);
            pwdLoginView.setVisibility(View.VISIBLE);
            operationType = 1;
        } else {
            AppUtils.showKeyboard(phoneEdit);
            operationType = 0;
            if (!TextUtils.isEmpty(originalPhoneNum)) {
                toolbar_title.setText(R.string.change_phonenum);
            } else {
                toolbar_title.setText(R.string.bind_phonenum);
            }

            submitButton.setText(R.string.confirm);
            toolbar_tv_right.setVisibility(View.GONE);
            deviceLoginView.setVisibility(View.GONE);
        }
    }

    private void setListeners() {
        codeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int arg1, int arg2,
                                      int arg3) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int arg1, int arg2,
                                          int arg3) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(s.toString())
                        && !TextUtils.isEmpty(phoneEdit.getText().toString())) {
                    submitButton.setEnabled(true);
                } else {
                    submitButton.setEnabled(false);
                }
            }
        });

        phoneEdit.addTextChangedListener(new TextWatcher() {

            // 输入时按 3-4-4 分组插入空格，删除时去掉分组空格
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // count 1 means one character was typed; count 0 means a deletion. Typing the 4th
                // digit of 1381 gives "138 1" with the cursor at 5, and the 9th character of "138
                // 12345" gives "138 1234 5" with the cursor at 10. Deleting back to "138 " trims
                // it to "138". The nested setText call reports count equal to the whole new length
                // (for example 5), so neither branch fires again.
                if (count == 1) {
                    if (s.length() == 4) {
                        phoneEdit.setText(s.subSequence(0, 3) + " " + s.charAt(3));
                        phoneEdit.setSelection(5);
                    }
                    if (s.length() == 9) {
                        phoneEdit.setText(s.subSequence(0, 8) + " " + s.charAt(8));
                        phoneEdit.setSelection(10);
                    }
                } else if (count == 0) {
                    if (s.length() == 4) {
                        phoneEdit.setText(s.subSequence(0, s.length() - 1));
                        phoneEdit.setSelection(3);
                    }
                    if (s.length() == 9) {
                        phoneEdit.setText(s.subSequence(0, s.length() - 1));
                        phoneEdit.setSelection(8);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Spaces added by the grouping are stripped before counting, so "138 1234 5678"
                // counts as 11 digits. While the countdown is running, the button stays disabled
                // even with a valid number.
                String phone = s.toString().replace(" ", "").trim();
                if (TextUtils.isEmpty(phone) || phone.length() != 11) {
                    sendCodeButton.setEnabled(false);
                } else if (smsCountdown.isStopped()) {
                    sendCodeButton.setEnabled(true);
                } else {
                    sendCodeButton.setEnabled(false);
                }

                if (!TextUtils.isEmpty(phone) && phone.length() == 11
                        && !TextUtils.isEmpty(codeEdit.getText().toString())) {
                    submitButton.setEnabled(true);
                } else {
                    submitButton.setEnabled(false);
                }
            }
        });

        toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A synthetic back press with repeat count 0 routes the toolbar arrow through the
                // same confirm-or-finish logic in onKeyDown.
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
            }
        });

        sendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The digits-only number is stored in the field so that bindPhone can read it
                // later and return it as the result.
                phoneNum = phoneEdit.getText().toString().replace(" ", "");

                if (TextUtils.isEmpty(phoneNum.trim())) {
                    AppUtils.showToastResource(mContext, R.string.input_phonenum);
                } else {
                    requestSmsCode(PhoneNumActivity.this, phoneNum, operationType, countdownSeconds);
                }
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneNum = phoneEdit.getText().toString().replace(" ", "");

                if (TextUtils.isEmpty(phoneNum.trim())) {
                    AppUtils.showToastResource(mContext, R.string.input_phonenum);
                } else {
                    inputCode = codeEdit.getText().toString();
                    if (TextUtils.isEmpty(inputCode.trim())) {
                        AppUtils.showToastResource(mContext, R.string.input_code);
                    } else {
                        // Type 2 verifies the code as a login; every other entry type binds the
                        // number to the current user.
                        if (entryType == 2) {
                            submitVerifyCode(PhoneNumActivity.this, phoneNum, inputCode);
                        } else {
                            bindPhone();
                        }
                    }
                }
            }
        });

        deviceLoginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the calculator with intent_type 1, the same target that a successful code
                // login opens.
                Intent intent = new Intent(mContext, CalcActivity.class);
                intent.putExtra("intent_type", 1);
                startActivity(intent);
            }
        });

        pwdLoginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext, Loginctivity.class));
            }
        });

        toolbar_tv_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the forget-password page address from the current time in milliseconds
                // and a digest of the device id. The token is derived from those same two values,
                // then the page opens in WebViewActivity.
                long time = (new Date()).getTime();
                String imei = DigestUtil.digest(com.fenbera.safephotopro.openudid.DeviceIdProvider.getDeviceId());
                String url = "https://calc.example/safe.html?IMEI=" + imei + "&timestamp=" + time + "&token=" + TokenUtil.generateToken(time + "", imei);
                Intent i = new Intent(mContext, WebViewActivity.class);
                i.putExtra("intent_url", url);
                startActivity(i);
            }
        });

        smsCountdown.setListener(new CountdownHelper.CountdownListener() {
            @Override
            public void onTick(final long seconds) {
                // Each view update is posted with runOnUiThread, so the button is touched on the
                // main thread whichever thread the helper ticks on.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // With 30 seconds left the label becomes the send_again text followed by
                        // 30".
                        sendCodeButton.setText(getResources().getString(R.string.send_again) + seconds + "\"");
                        sendCodeButton.setEnabled(false);
                    }
                });
            }

            @Override
            public void onFinish() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Re-enables sending without rechecking the phone length; the phone
                        // watcher applies the 11-digit rule again on the next edit.
                        sendCodeButton.setText(getResources().getString(R.string.get_code));
                        sendCodeButton.setEnabled(true);
                    }
                });
            }
        });
    }


    // 服务器获取验证码（本页与 PhoneCodeActivity）
    static void requestSmsCode(final BaseActivity activity, String phoneNum, int operationType, final long countdownSeconds) {
        // The same millisecond timestamp string goes into the form and into the token, so both
        // carry one value.
        long time = (new Date()).getTime();
        Map<String, String> formMap = new HashMap<String, String>();
        formMap.put("timestamp", time + "");
        formMap.put("phone", phoneNum);
        formMap.put("otype", operationType + "");
        formMap.put("token", TokenUtil.generateToken(time + "", phoneNum));

        HttpUtil.post(activity, "XMSetMobileCode.ashx", formMap, new ResponseCallback() {
            @Override
            public void onResponse(String response) {
                try {
                    // -999 survives only when the reply is not valid JSON. Because optInt defaults
                    // to 1, a reply such as {} with no code counts as success and starts the
                    // countdown. A reply with code 0 or below shows its des text in a dialog, or
                    // nothing at all if des is empty.
                    int code = -999;
                    String des = "";
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        code = jsonObject.optInt("code", 1);
                        des = jsonObject.optString("des");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (code > 0) {
                        // The countdown starts only after the server accepts the request, so a
                        // rejected request leaves the button usable.
                        CountdownHelper.getInstance().start(countdownSeconds);
                    } else if (code == -999) {
                        AppUtils.showToastResource(activity, R.string.connct_error);
                    } else if (!TextUtils.isEmpty(des)) {
                        showMessageDialog(activity, des);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    // 修改绑定手机号
    private void bindPhone() {
        // Unlike the code request, the token here is built from the timestamp and the inherited
        // mUserId rather than the phone number.
        long time = (new Date()).getTime();
        Map<String, String> formMap = new HashMap<String, String>();
        formMap.put("timestamp", time + "");
        formMap.put("userid", mUserId);
        formMap.put("phone", phoneNum);
        formMap.put("code", inputCode);
        formMap.put("token", TokenUtil.generateToken(time + "", mUserId));

        HttpUtil.post(mContext, "XMBindMobile.ashx", formMap, new ResponseCallback() {
            @Override
            public void onResponse(String response) {
                try {
                    int code = -999;
                    String des = "";
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        code = jsonObject.optInt("code", 1);
                        des = jsonObject.optString("des");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // On success the digits-only number goes back to the caller as the RESULT_OK
                    // data under intent_phonenum, and the screen closes.
                    if (code > 0) // 修改手机号成功
                    {
                        Intent i = new Intent();
                        i.putExtra("intent_phonenum", phoneNum);
                        setResult(RESULT_OK, i);
                        finish();
                    } else if (code == -999) {
                        AppUtils.showToastResource(mContext, R.string.connct_error);
                    } else if (!TextUtils.isEmpty(des)) {
                        showMessageDialog(mContext, des);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // 验证码登录（本页与 PhoneCodeActivity）：记下账号的 userid，再由计算器输入密码
    static void submitVerifyCode(final BaseActivity activity, String phoneNum, String inputCode) {
        // Sends the phone, the code, the digested device id and device details. The token covers
        // the timestamp, the phone and the digest, in that order.
        long time = (new Date()).getTime();
        Map<String, String> formMap = new HashMap<String, String>();
        formMap.put("timestamp", time + "");
        formMap.put("phone", phoneNum);
        formMap.put("code", inputCode);
        String imei = DigestUtil.digest(com.fenbera.safephotopro.openudid.DeviceIdProvider.getDeviceId());
        formMap.put("imei", imei);
        formMap.put("userid", activity.mUserId);
        formMap.put("token", TokenUtil.generateToken(time + "", phoneNum, imei));
        formMap.put("clientid", "2");
        formMap.put("clientbrand", Build.BRAND);
        formMap.put("clientmodel", Build.MODEL);
        formMap.put("os", "" + Build.VERSION.SDK_INT);
        formMap.put("versionid", AppUtils.getVersionName(activity));

        HttpUtil.post(activity, "XMVailCode.ashx", formMap, new ResponseCallback() {
            @Override
            public void onResponse(String response) {
                try {
                    int code = -999;
                    String des = "";
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        code = jsonObject.optInt("code", 1);
                        des = jsonObject.optString("des");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (code > 0) {
                        // The reply is parsed a second time to read its result field. commit
                        // writes the preference synchronously, so the value is saved before
                        // CalcActivity starts and this screen finishes.
                        activity.mPreferences.edit().putString(AppConstants.userIdTrue, new JSONObject(response).optString("result")).commit();
                        Intent intent = new Intent(activity, CalcActivity.class);
                        intent.putExtra("intent_type", 1);
                        activity.startActivity(intent);
                        activity.finish();
                    } else if (code == -999) {
                        AppUtils.showToastResource(activity, R.string.connct_error);
                    } else if (!TextUtils.isEmpty(des)) {
                        showMessageDialog(activity, des);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Only the first back event is handled here (repeat count 0); repeats and other keys go to the
     * superclass. If both fields are blank the screen just closes; otherwise the user is asked to
     * confirm. The keyboard is hidden either way, and true consumes the event.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getRepeatCount() == 0) {
            if (phoneEdit.getText().toString().trim().equals("") && codeEdit.getText().toString().trim().equals("")) {
                finish();
            } else {
                showCancelDialog();
            }
            AppUtils.hideKeyboard(this);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Static, taking any Context, so the static request methods can use it. It shows one confirm
     * button that only dismisses the dialog.
     */
    private static void showMessageDialog(Context context, String message) {
        AlertDialog.Builder builder = AppUtils.createAlertBuilder(context);
        builder.setMessage(message).setPositiveButton(R.string.confirm,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Confirm discards the input and finishes the screen; cancel only dismisses the dialog and
     * keeps the typed phone and code.
     */
    private void showCancelDialog() {
        AlertDialog.Builder builder = AppUtils.createAlertBuilder(mContext);
        builder.setMessage(R.string.dialog_register_cancel)
                .setPositiveButton(R.string.confirm,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                finish();
                            }
                        })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        });
        builder.create().show();
    }
}
