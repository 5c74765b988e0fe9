/*
 * Shows the signed-in user's past feedback in a list fetched from the server, and lets them open a
 * form to write more. onCreate sets up the toolbar and list, wires the buttons, then loads once.
 * The pen button starts AdviceActivity with request code 114, and a RESULT_OK for that code
 * triggers a fresh load. Each successful load replaces the whole adapter data with the parsed
 * server list, so the rows always mirror the latest response.
 */
package com.fenbera.safephotopro.jactivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.fenbera.safephotopro.R;
import com.fenbera.safephotopro.adapter.MsgBoardAdapter;
import com.fenbera.safephotopro.jdata.MsgBoardInfo;
import com.fenbera.safephotopro.jutil.AppUtils;
import com.fenbera.safephotopro.jutil.HttpUtil;
import com.fenbera.safephotopro.jutil.ResponseCallback;
import com.fenbera.safephotopro.jutil.TokenUtil;
import com.lzy.okgo.request.Request;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MyFeedBackActivity extends BaseActivityForPrivacy {


    private MsgBoardAdapter adapter;

    /**
     * Holds the most recently parsed server result; it is still null when the adapter is built and
     * is reassigned on each successful load.
     */
    private List<MsgBoardInfo> feedbackList;

    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_feedback);
        setToolBar();

        initView();
        initListeners();
        loadFeedback();
    }

    private void initView() {
        toolbar_title.setText(R.string.my_feedback);
        toolbar_iv_right.setImageResource(R.drawable.ico_pen);
        toolbar_iv_right.setVisibility(View.VISIBLE);
        toolbar_iv_left.setVisibility(View.VISIBLE);

        listView = findViewById(R.id.lv_my_feedback);

        // The adapter starts with the still-null list, so rows appear only after loadFeedback
        // passes parsed data through setData.
        adapter = new MsgBoardAdapter(mContext, feedbackList);
        listView.setAdapter(adapter);
    }

    private void initListeners() {
        toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds a back key press so the toolbar arrow goes through the same onKeyDown
                // handling as the hardware back key.
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });

        toolbar_iv_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, AdviceActivity.class);
                // The value 114 is matched again in onActivityResult to tell that the feedback
                // form has finished.
                startActivityForResult(intent, 114);
            }
        });
    }


    private void loadFeedback() {
        long currTime = new Date().getTime();
        Map<String, String> params = new HashMap<>();
        params.put("userid", mUserId);
        // The timestamp and the token are built from the same currTime value, so the token always
        // matches the timestamp sent with it.
        params.put("timestamp", "" + currTime);
        params.put("token", TokenUtil.generateToken("" + currTime, mUserId));

        HttpUtil.post(mContext, "XMGetMyAdvice.ashx", params, new ResponseCallback() {
            @Override
            public void onRequestStart(Request request) {
                super.onRequestStart(request);
            }

            @Override
            public void onResponse(String response) {
                // The code stays -999 only when parsing the response throws; a reply that parses
                // but has no code field counts as 1, that is, success.
                int code = -999;
                String des = "";
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    code = jsonObject.optInt("code", 1);
                    des = jsonObject.optString("des");
                    if (code > 0) {
                        feedbackList = JSON.parseArray(jsonObject.optString("result"), MsgBoardInfo.class);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (code > 0) {
                        adapter.setData(feedbackList);
                    } else {
                        if (!TextUtils.isEmpty(des)) {
                            AppUtils.showToast(mContext, des);
                        }
                        // Example: an unparseable body leaves code at -999 and des empty, so only
                        // the connection-error toast appears.
                        if (code == -999) {
                            AppUtils.showToastResource(mContext, R.string.connct_error);
                        }
                        // Code 0 empties the list; any other non-positive code leaves the rows
                        // already shown as they are.
                        if (code == 0) {
                            adapter.setData(null);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 114:
                // Only RESULT_OK reloads, so a cancelled form keeps the current list without a
                // request.
                if (resultCode == Activity.RESULT_OK) {
                    loadFeedback();
                }
                break;
        }
    }
}
