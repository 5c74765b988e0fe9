/*
 * Shows a paged message board loaded from the server and lets the user post messages and, in admin
 * mode, delete them. loadMessages, postMessage and deleteMessage each send userid, a millisecond
 * timestamp and a TokenUtil token built from both, then read a JSON reply with code, des and
 * result fields. pageNum links the refresh and load-more callbacks to how loadMessages merges
 * results. adminMode comes from the list reply's "ext" field, and selectedIndex carries the
 * long-pressed row from the item listener to deleteMessage.
 */
package com.fenbera.safephotopro.jactivity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import com.alibaba.fastjson.JSON;
import com.fenbera.safephotopro.R;
import com.fenbera.safephotopro.adapter.MsgBoardAdapter;
import com.fenbera.safephotopro.jdata.MsgBoardInfo;
import com.fenbera.safephotopro.jutil.AppUtils;
import com.fenbera.safephotopro.jutil.ResponseCallback;
import com.fenbera.safephotopro.jutil.HttpUtil;
import com.fenbera.safephotopro.jutil.TokenUtil;
import com.fenbera.safephotopro.jview.popup.AddReplyDialog;
import com.fenbera.safephotopro.jview.xlist.XListViewByAutoLoad;
import com.fenbera.safephotopro.openudid.DeviceIdProvider;
import com.lzy.okgo.request.Request;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 留言板界面
 */
public class MsgBoardActivity extends BaseActivityForPrivacy implements XListViewByAutoLoad.XListViewListener {
    private XListViewByAutoLoad listView;
    private List<MsgBoardInfo> messages;
    private MsgBoardAdapter adapter;
    private int pageNum;
    /**
     * Once a list reply sets this to 1, later replies no longer change it.
     */
    private int adminMode = 0; // 0  非管理员，1 管理员
    /**
     * Adapter index of the row chosen for deletion; set on long press, and used both to build the
     * delete request and to remove the row on success.
     */
    private int selectedIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msgboard);
        setToolBar();
        initList();
        initListeners();

        loadMessages();
    }

    /**
     * messages is still null at this point, so the adapter starts empty, and load-more stays off
     * until a first page succeeds.
     */
    private void initList() {
        toolbar_title.setText(R.string.msg_board);
        toolbar_iv_right.setImageResource(R.drawable.ico_pen);
        toolbar_iv_right.setVisibility(View.VISIBLE);
        toolbar_iv_left.setVisibility(View.VISIBLE);

        listView = (XListViewByAutoLoad) findViewById(R.id.lv_msgboard);
        listView.setXListViewListener(this);
        listView.setPullLoadEnable(false);

        adapter = new MsgBoardAdapter(mContext, messages);
        listView.setAdapter(adapter);
    }

    private void initListeners() {
        toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a back-key down event and passes it to onKeyDown, so the toolbar arrow
                // behaves like the hardware back key.
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
            }
        });

        toolbar_iv_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog's callback passes the entered text to postMessage.
                AddReplyDialog addReplyDialog = new AddReplyDialog();
                addReplyDialog.setup(mContext, "", new AddReplyDialog.ReplyCallback() {
                    @Override
                    public void onReplyResult(String content) {
                        postMessage(content);
                    }
                });
                addReplyDialog.show(getSupportFragmentManager(), "reply");
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Deletion is offered only in admin mode. Position 0 is ignored and the others
                // shift down by one, so list position 3 selects adapter index 2. Returning true
                // consumes the long press in every case.
                if (adminMode == 1) {
                    if (position > 0) {
                        selectedIndex = position - 1;
                        confirmDelete();
                    }
                }
                return true;
            }
        });

    }

    @Override
    public void onRefresh() {
        // Load-more is disabled during a refresh and re-enabled only when a page loads
        // successfully.
        listView.setPullLoadEnable(false);
        pageNum = 0;
        loadMessages();
    }

    @Override
    public void onLoadMore() {
        // The page number is advanced before the request, and a failed reply steps it back.
        pageNum++;
        loadMessages();
    }

    /**
     * Requests page pageNum; page 0 replaces the adapter data and later pages are appended.
     */
    private void loadMessages() {
        long timestamp = (new Date()).getTime();

        Map<String, String> params = new HashMap<>();
        params.put("userid", mUserId);
        params.put("timestamp", "" + timestamp);
        params.put("token", TokenUtil.generateToken("" + timestamp, mUserId));

        params.put("pagenum", "" + pageNum);

        HttpUtil.post(mContext, "XMGetMessageList.ashx", params, new ResponseCallback() {
            @Override
            public void onRequestStart(Request request) {
                super.onRequestStart(request);
            }

            @Override
            public void onResponse(String response) {
                // -999 remains only when the reply is not valid JSON; a reply without a code field
                // counts as 1, i.e. success.
                int code = -999;
                String des = "";
                try {
                    JSONObject jObject = new JSONObject(response);
                    code = jObject.optInt("code", 1);
                    des = jObject.optString("des");

                    if (adminMode == 0)
                        adminMode = jObject.optInt("ext");

                    if (code > 0) {
                        String data = jObject.optString("result");
                        // On success messages holds only the newly parsed page; merging with
                        // earlier pages happens through the adapter below.
                        messages = JSON.parseArray(data, MsgBoardInfo.class);
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }

                try {
                    if (code > 0) {
                        if (pageNum == 0) {
                            adapter.setData(messages);
                            listView.stopRefresh();
                        } else {
                            adapter.addData(messages);
                            listView.stopLoadMore();
                        }

                        listView.setPullLoadEnable(true);
                    } else {
                        if (!TextUtils.isEmpty(des))
                            AppUtils.showToast(mContext, des);

                        if (code == -999) {
                            AppUtils.showToastResource(mContext, R.string.connct_error);
                        }

                        listView.setPullLoadEnable(false);

                        // Undoes the increment from onLoadMore, so a failed page 2 goes back to 1
                        // and the next load-more asks for page 2 again. On the first page, a code
                        // of exactly 0 clears the list, while other failures leave the shown data.
                        if (pageNum > 0)
                            pageNum--;

                        else if (code == 0) {
                            adapter.setData(null);
                        }

                        // Both stop calls are made because a failure can end either a refresh or a
                        // load-more.
                        listView.stopRefresh();
                        listView.stopLoadMore();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void postMessage(String content) {
        long timestamp = (new Date()).getTime();

        Map<String, String> params = new HashMap<>();
        params.put("userid", mUserId);
        params.put("timestamp", "" + timestamp);
        params.put("token", TokenUtil.generateToken("" + timestamp, mUserId));

        params.put("content", content);
        // clientid is sent as the constant "2", along with the device model, the manufacturer and
        // a device id from DeviceIdProvider.
        params.put("clientid", "2");
        params.put("clientModel", android.os.Build.MODEL);
        params.put("clientBrand", android.os.Build.MANUFACTURER);
        params.put("imei", DeviceIdProvider.getDeviceId());

        HttpUtil.post(mContext, "XMAddMessage.ashx", params, new ResponseCallback() {
            @Override
            public void onRequestStart(Request request) {
                super.onRequestStart(request);
            }

            @Override
            public void onResponse(String response) {
                int code = -999;
                String des = "";
                try {
                    JSONObject jObject = new JSONObject(response);
                    code = jObject.optInt("code", 1);
                    des = jObject.optString("des");

                    if (code > 0) {
                        String data = jObject.optString("result");
                        MsgBoardInfo item = JSON.parseObject(data, MsgBoardInfo.class);
                        // The message returned by the server is inserted at index 0, the top of
                        // the list.
                        adapter.addItem(0, item);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Failures show the server's des text when present, and a connection-error toast
                // when the reply was not JSON.
                if (code <= 0) {
                    if (!TextUtils.isEmpty(des))
                        AppUtils.showToast(mContext, des);
                    if (code == -999) {
                        AppUtils.showToastResource(mContext, R.string.connct_error);
                    }
                }
            }
        });
    }

    private void confirmDelete() {
        AlertDialog.Builder builder = AppUtils.createAlertBuilder(mContext);
        builder.setMessage(R.string.dialog_delete)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        deleteMessage();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    private void deleteMessage() {
        long timestamp = (new Date()).getTime();
        Map<String, String> params = new HashMap<>();
        params.put("userid", mUserId);
        params.put("timestamp", "" + timestamp);
        params.put("token", TokenUtil.generateToken("" + timestamp, mUserId));
        // The row id is read from the adapter at selectedIndex when the request is built.
        params.put("recid", "" + adapter.getData().get(selectedIndex).getRecID());

        HttpUtil.post(mContext, "XMDelMsgAdmin.ashx", params, new ResponseCallback() {
            @Override
            public void onResponse(String response) {
                int code = -999;
                String des = "";
                try {
                    JSONObject jObject = new JSONObject(response);
                    code = jObject.optInt("code", 1);
                    des = jObject.optString("des");

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // On success the row at selectedIndex is removed locally; des is shown for both
                // success and failure.
                if (code > 0) {
                    adapter.removeItem(selectedIndex);
                }

                if (!TextUtils.isEmpty(des))
                    AppUtils.showToast(mContext, des);

                if (code == -999) {
                    AppUtils.showToastResource(mContext, R.string.connct_error);
                }
            }
        });

    }
}
