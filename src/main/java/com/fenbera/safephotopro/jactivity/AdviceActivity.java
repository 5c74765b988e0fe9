/*
 * Collects feedback text and contact text and posts them to the XMAddUserAdvice.ashx endpoint. The
 * toolbar's submit button starts disabled, and a TextWatcher enables it only while the content box
 * is non-empty. Tapping it copies both boxes into fields and calls submitAdvice. The request
 * carries the user id, a millisecond timestamp, both texts passed through escapeSurrogates, and a
 * token built from that same timestamp and user id. The reply's code and des fields decide between
 * a confirmation dialog, which finishes the screen with RESULT_OK, and a toast.
 */
package com.fenbera.safephotopro.jactivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.fenbera.safephotopro.R;
import com.fenbera.safephotopro.jutil.AppUtils;
import com.fenbera.safephotopro.jutil.HttpUtil;
import com.fenbera.safephotopro.jutil.ResponseCallback;
import com.fenbera.safephotopro.jutil.TokenUtil;
import com.fenbera.safephotopro.jutil.UnicodeEscaper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdviceActivity extends BaseActivityForPrivacy {
    private EditText contentEdit;
    private EditText contactEdit;
    /**
     * Snapshots of the two boxes taken at submit time; submitAdvice reads these rather than the
     * views.
     */
    private String content = "";
    private String contact = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advice);
        setToolBar();
        initViews();
        bindListeners();
    }

    private void initViews() {
        toolbar_iv_left.setVisibility(View.VISIBLE);
        toolbar_tv_right.setText(R.string.submit);
        // Disabled until the content watcher sees text.
        toolbar_tv_right.setEnabled(false);
        toolbar_tv_right.setVisibility(View.VISIBLE);
        contentEdit = findViewById(R.id.et_content);
        contactEdit = findViewById(R.id.et_contact);

        toolbar_title.setText(R.string.advice);
        contentEdit.setHint(R.string.advice_hint);
    }

    private void bindListeners() {
        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, so clearing the box disables submit again; the contact
                // box has no watcher and never affects the button.
                if (!TextUtils.isEmpty(s.toString())) {
                    toolbar_tv_right.setEnabled(true);
                } else {
                    toolbar_tv_right.setEnabled(false);
                }
            }
        });

        toolbar_tv_right.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                content = contentEdit.getText().toString();
                contact = contactEdit.getText().toString();
                submitAdvice();
            }
        });

        toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_BACK);
                AdviceActivity.this.onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });
    }

    private void submitAdvice() {
        // This one value feeds both the timestamp parameter and the token, so the two always
        // match.
        long ts = new Date().getTime();
        Map<String, String> params = new HashMap<>();
        params.put("userid", "" + mUserId);
        params.put("timestamp", "" + ts);
        // Both user texts go through UnicodeEscaper.escapeSurrogates before sending; the remaining
        // parameters are plain numbers.
        params.put("content", UnicodeEscaper.escapeSurrogates(content));
        params.put("phone", UnicodeEscaper.escapeSurrogates(contact));
        params.put("token", TokenUtil.generateToken("" + ts, mUserId));
        HttpUtil.post(mContext, "XMAddUserAdvice.ashx", params, new ResponseCallback() {
            @Override
            public void onResponse(String result) {
                // -999 stays only when the reply cannot be parsed as JSON, and it selects the
                // connection-error toast below.
                int code = -999;
                String des = "";
                try {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // A JSON reply without a code counts as 1, so {"des":"ok"} is treated as
                        // success and shows the dialog with "ok".
                        code = jsonObject.optInt("code", 1);
                        des = jsonObject.optString("des");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        des = "";
                    }
                    // A positive code with an empty des shows nothing at all.
                    if (code > 0 && !TextUtils.isEmpty(des)) {
                        showResultDialog(des);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A code of 0 does nothing; -999 shows the connection-error toast; other negative
                // codes toast des when it is non-empty, so {"code":-2,"des":"x"} toasts "x".
                if (code < 0) {
                    if (code == -999) {
                        AppUtils.showToastResource(mContext, R.string.connct_error);
                    } else {
                        if (!TextUtils.isEmpty(des)) {
                            AppUtils.showToast(mContext, des);
                        }
                    }
                }
            }
        });
    }

    private void showResultDialog(String des) {
        // The keyboard is hidden before the dialog appears.
        AppUtils.hideKeyboard(this);
        AlertDialog.Builder builder = AppUtils.createAlertBuilder(mContext);
        builder.setMessage(des)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                })
                .setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
