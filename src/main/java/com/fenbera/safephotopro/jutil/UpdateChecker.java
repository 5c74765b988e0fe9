/*
 * Asks the server whether a newer app version exists, offers the update and shows download
 * progress. check posts to "XMGetVersion.ashx" with the user id, a timestamp, a token and the
 * current version code. A response whose version number is higher shows a non-cancelable dialog
 * listing the changes. Choosing to update opens a progress dialog and starts and binds
 * VersionService. The service receives the download URL and a listener, and the listener pushes
 * percentages through a Handler into the progress views until it reports "finish". A manual check
 * also shows a loading dialog at once and toasts when there is nothing newer.
 */
package com.fenbera.safephotopro.jutil;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.fenbera.safephotopro.R;
import com.fenbera.safephotopro.japplication.AppConstants;
import com.fenbera.safephotopro.jdata.VersionInfo;
import com.fenbera.safephotopro.jservice.VersionService;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

//获取外部配置，如果比当前版本高，更新提示
@SuppressLint("InflateParams")
public class UpdateChecker {

    private boolean manualCheck = false;
    /**
     * Static, so the last parsed version info is shared by every instance.
     */
    private static VersionInfo versionInfo = null;
    private int currentVersion = 0;
    private String updateContent = "";

    private Context context;
    private Dialog updateDialog;

    private String downloadUrl = "";

    public UpdateChecker(boolean manual, Context context) {
        this.manualCheck = manual;
        this.context = context;
        // createLoadingDialog shows the dialog right away; it is dismissed when the response
        // arrives.
        if (manualCheck)
            updateDialog = AppUtils.createLoadingDialog(context);
    }

    public void check() {
        requestVersion();
    }

    private void requestVersion() {
        Long timestamp = new Date().getTime();
        Map params = new HashMap();
        SharedPreferences spf = context.getSharedPreferences("pre_calc", Context.MODE_PRIVATE);
        String userID = spf.getString(AppConstants.userId, "");
        params.put("userid", userID + "");
        params.put("timestamp", timestamp + "");
        // The token is computed by TokenUtil from the same timestamp and user id that are sent.
        params.put("token", TokenUtil.generateToken(timestamp + "", userID));
        params.put("phonetype", "1");
        currentVersion = AppUtils.getVersionCode(context);
        params.put("versionnum", currentVersion + "");

        HttpUtil.post(context, "XMGetVersion.ashx", params, new ResponseCallback() {

            @Override
            public void onResponse(String response) {
                try {
                    // The cast fails for a non-Activity context; that exception is caught so the
                    // response is still handled.
                    AppUtils.dismissDialogSafely(updateDialog, (Activity) context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject responseJson = null;
                    // -999 remains when the body is not JSON, which counts as no update. A body
                    // without "code" gets 1 from optInt and is treated as success.
                    int code = -999;
                    try {
                        responseJson = new JSONObject(response);
                        code = responseJson.optInt("code", 1);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (code > 0) {
                        versionInfo = JSON.parseObject(responseJson.optString("result"),
                                VersionInfo.class);
                        if (versionInfo.getVersionNum() > currentVersion) {
                            String[] content = versionInfo.getExpression();
                            // Numbers each change line, so ["fix", "speed"] becomes
                            // "1.fix\n2.speed\n".
                            for (int i = 0; i < content.length; ++i)
                                updateContent += (i + 1) + "." + content[i] + "\n";

                            downloadUrl = versionInfo.getDownUrl();
                            buildUpdateDialog().show();

                        } else if (manualCheck == true) {
                            AppUtils.showToastResource(context, R.string.no_new_version);
                        }
                    } else if (manualCheck == true) {
                        AppUtils.showToastResource(context, R.string.no_new_version);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @SuppressLint("NewApi")
    public Dialog buildUpdateDialog() {
        // The dialog cannot be cancelled: "update now" starts the download and "later" only closes
        // it.
        AlertDialog dialog = AppUtils.createAlertBuilder(context)
                .setTitle(context.getResources().getString(R.string.updated_content))
                .setMessage(updateContent)
                .setCancelable(false)
                .setPositiveButton(context.getResources().getString(R.string.update_now),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startDownload();
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(context.getResources().getString(R.string.later_to_update),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .create();
        return dialog;
    }

    public void startDownload() {
        // These views are what the Handler updates, so they are set before the service can report
        // progress.
        LinearLayout view = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.view_loadapk, null);
        progressBar = (ProgressBar) view.findViewById(R.id.down_pb);
        progressText = (TextView) view.findViewById(R.id.tv);

        progressDialog = AppUtils.createAlertBuilder(context)
                .setCancelable(false)
                .setView(view)
                .setTitle(context.getResources().getString(R.string.progress_indication))

                .setNegativeButton(context.getResources().getString(R.string.background_download),
                        new DialogInterface.OnClickListener() {
                            // Closing this dialog does not stop the download, which keeps running
                            // in the started service.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .create();
        progressDialog.show();

        Intent intent = new Intent(context, VersionService.class);
        // Started as well as bound, so the service keeps running when the binding is no longer
        // used.
        context.startService(intent);
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private VersionService.VersionBinder serviceBinder;
    ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The listener is attached before startUpdate so no progress report is missed.
            serviceBinder = (VersionService.VersionBinder) service;
            serviceBinder.setProgressListener(progressListener);
            serviceBinder.startUpdate(downloadUrl);
        }
    };

    private UpdateListener progressListener = new UpdateListener() {
        @Override
        public void onProgress(Object obj) {
            // The service reports either the string "finish" or an Integer percentage.
            if ("finish".equals(obj)) {
                progressDialog.dismiss();
            } else {
                int progress = (Integer) obj;
                // The percentage is carried in msg.what so the view update happens on the
                // Handler's thread.
                handler.sendEmptyMessage(progress);
            }
        }
    };

    AlertDialog progressDialog;
    private ProgressBar progressBar;
    private TextView progressText;
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            progressText.setText(msg.what + "%");
            progressBar.setProgress(msg.what);
        }
    };

    public interface UpdateListener {
        void onProgress(Object obj);
    }

}
