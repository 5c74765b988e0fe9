/*
 * Shows the user's private picture or video folders, chosen by the "intent_type" extra, and keeps
 * the local database and the list in step with the folder list the server returns. onCreate shows
 * cached database rows first, then loadFolders posts to the server and, on success, upserts each
 * returned folder by its folder id, refills the adapter and records which folder counts as the
 * default. Adding, renaming and deleting each post to their own endpoint and, on success, call
 * loadFolders again, so the list is always rebuilt from the server reply. Changing a folder's
 * picture chains activity results: pick from the album (103), crop (107), then compress, encrypt
 * and upload on a worker thread before editFolder("pic") sends the uploaded key.
 */
package com.fenbera.safephotopro.jactivity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.fenbera.safephotopro.R;
import com.fenbera.safephotopro.adapter.FolderAdapter;
import com.fenbera.safephotopro.adapter.base.AdapterCallbacks;
import com.fenbera.safephotopro.japplication.AppConstants;
import com.fenbera.safephotopro.jdata.FolderInfo;
import com.fenbera.safephotopro.jutil.AppUtils;
import com.fenbera.safephotopro.jutil.BitmapUtil;
import com.fenbera.safephotopro.jutil.FileCrypto;
import com.fenbera.safephotopro.jutil.HttpUtil;
import com.fenbera.safephotopro.jutil.ResponseCallback;
import com.fenbera.safephotopro.jutil.TokenUtil;
import com.fenbera.safephotopro.jutil.UnicodeEscaper;
import com.fenbera.safephotopro.jutil.UploadConfig;
import com.fenbera.safephotopro.jview.popup.FolderOperationPopup;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class PrivacyFolderActivity extends BaseActivityForPrivacy {

    /**
     * A new popup is built on each long press or ll_down tap; popupClickListener dismisses it
     * before acting on the chosen item.
     */
    private FolderOperationPopup folderPopup;
    /**
     * Assigned at the end of initListeners, after the list listeners that hand it to the popup;
     * those listeners read the field only when a row is pressed, by which time it is set.
     */
    private View.OnClickListener popupClickListener;

    private ListView folderList;
    private FolderAdapter folderAdapter;

    private ImageView advImage;
    private View headerView;

    private UploadManager uploadManager;

    /**
     * Upload token for the current picType, read from preferences in onCreate and replaced when
     * fetchUploadToken succeeds; uploadPic passes it to UploadManager.put.
     */
    private String uploadToken;
    /**
     * Shared by the name dialog and the requests: the confirm button writes the typed text here,
     * then addFolder or editFolder reads it.
     */
    private String folderName;
    /**
     * Path returned by the crop screen (request 107); read by the upload thread, and the file is
     * deleted after a successful upload.
     */
    private String localPicPath;
    /**
     * Key of the last successful upload, sent as value1 when editFolder runs with "pic".
     */
    private String uploadedPicUrl;
    private List<FolderInfo> folders;

    /**
     * Read from the intent; 0 and 1 select the picture or video variants of the title, token and
     * default-folder preference keys, while any other value matches none of them but is still sent
     * as "type".
     */
    private int picType = 0;
    /**
     * Public and static, so any screen can ask for a reload; onResume clears only the flag that
     * matches this instance's picType, so the other flag stays set.
     */
    public static boolean needRefreshVideo;
    public static boolean needRefreshPic;
    /**
     * Set by a successful addFolder and cleared by the next successful load, so only the reload
     * that follows an add moves the list.
     */
    private boolean needScrollToBottom;

    /**
     * Target of the popup actions: deleteFolder removes its local row by getID(), while
     * selectedFolderId carries the server folder id into the delete and edit requests.
     */
    private FolderInfo selectedFolder;
    private int selectedFolderId;
    private ProgressDialog progressDialog = null;

    /**
     * Kept in a field because the cancel and confirm listeners are built before the dialog exists
     * and must dismiss it later.
     */
    private AlertDialog dialog;

    /**
     * extra, extra1 and extra2 are filled from the "ext", "ext1" and "ext2" fields of each
     * folder-list reply and reused when a row tap shows the prompt.
     */
    private String extra;
    private String extra1;
    private String extra2;
    private int folderMode;
    /**
     * Cleared the first time the "ext" prompt is shown, so it appears at most once per activity
     * instance.
     */
    private boolean firstAdCheck = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_folder);

        Intent intent = getIntent();
        picType = intent.getIntExtra("intent_type", 0);
        setToolBar();
        initViews();
        initListeners();

        // Fills the list from the local cache before the network reply arrives; the query argument
        // is a string, hence the concatenation.
        folders = DataSupport.where("pictype = ?", "" + picType).find(FolderInfo.class);
        folderAdapter.setData(folders);

        loadFolders();

        // Only picture instances fetch a token; a video instance relies on the video token a
        // picture instance stored earlier.
        if (picType == 0) {
            fetchUploadToken();
        }

        uploadManager = new UploadManager(UploadConfig.builder().build());

        if (picType == 0) {
            // Reads the stored token; whenever fetchUploadToken's callback runs it stores a fresh
            // token and overwrites this field, so either order leaves the latest stored value.
            uploadToken = mPreferences.getString(AppConstants.uploadTokenPicKey, "");
        } else if (picType == 1) {
            uploadToken = mPreferences.getString(AppConstants.uploadTokenVideoKey, "");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if ((picType == 0) && needRefreshPic) {
            needRefreshPic = false;
            loadFolders();
        } else if ((picType == 1) && needRefreshVideo) {
            needRefreshVideo = false;
            loadFolders();
        }
    }

    private void initViews() {
        toolbar_iv_right.setImageResource(R.drawable.ico_folder);
        toolbar_iv_right.setVisibility(View.VISIBLE);

        folderList = (ListView) findViewById(R.id.lv_folder);

        headerView = LayoutInflater.from(mContext).inflate(R.layout.view_folder_adv, null);
        advImage = (ImageView) headerView.findViewById(R.id.iv_adv);

        // The header is added before setAdapter, which older Android versions require; it takes
        // list position 0, so every row is one ahead of its adapter index.
        folderList.addHeaderView(headerView);

        // folders is still unset here because the database query in onCreate runs after initViews;
        // the data arrives through setData.
        folderAdapter = new FolderAdapter(mContext, folders);
        folderList.setAdapter(folderAdapter);

        if (picType == 0) {
            toolbar_title.setText(R.string.tab_pic);
        } else if (picType == 1) {
            toolbar_title.setText(R.string.tab_video);
        }
    }

    private void initListeners() {
        toolbar_iv_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFolderNameDialog(false);
            }
        });

        folderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // the list has a header view at position 0
                int adjustPosition = position - 1;

                if (adjustPosition >= 0) {
                    // When the stored value equals 1, tapping any folder shows the prompt built
                    // from the last reply's ext texts with an empty url, so its button opens
                    // VIPCenterFragmentActivty with buy type 2; any other value opens the folder.
                    folderMode = mPreferences.getInt(AppConstants.vipExpireKey, 0);
                    if (folderMode == 1) {
                        showPromptDialog(extra1, extra, extra2, "", 0);
                    } else {
                        FolderInfo folder = folderAdapter.getData().get(adjustPosition);

                        Intent intent = new Intent();
                        intent.setClass(mContext, PrivacyPicDetailActivity.class);
                        intent.putExtra("intent_title", folder.getFolderName());
                        intent.putExtra("intent_folderid", folder.getFolderID());
                        intent.putExtra("intent_type", picType);
                        // Request 101: a RESULT_OK return makes onActivityResult reload the folder
                        // list.
                        startActivityForResult(intent, 101);
                    }
                }
            }
        });

        folderList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Example: a long press on list position 3 selects adapter index 2; a press on the
                // header gives -1 and is ignored.
                int adjustPosition = position - 1;

                if (adjustPosition >= 0) {
                    selectedFolder = folderAdapter.getData().get(adjustPosition);
                    selectedFolderId = selectedFolder.getFolderID();

                    // The popup is hosted by the MainTabActivity instance and gets the folder's
                    // isDefault flag together with the shared click listener.
                    folderPopup = new FolderOperationPopup(MainTabActivity.getInstance(), selectedFolder.getIsDefault(),popupClickListener);
                    folderPopup.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                }
                // Returning true consumes the long press so no item click follows it.
                return true;
            }
        });

        // The position passed here is already an adapter index, so unlike the list listeners it
        // needs no header adjustment.
        folderAdapter.setOnViewClickListener(R.id.ll_down, new AdapterCallbacks.ItemActionListener() {
            @Override
            public void onItemAction(View actionView, View cellContainer, Integer position, Object cell) {
                selectedFolder = folderAdapter.getData().get(position);
                selectedFolderId = selectedFolder.getFolderID();

                folderPopup = new FolderOperationPopup(MainTabActivity.getInstance(), selectedFolder.getIsDefault(),popupClickListener);
                folderPopup.showAtLocation(cellContainer, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });

        popupClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is closed before the rename dialog, the permission request or the
                // delete starts.
                if (folderPopup != null) {
                    folderPopup.dismiss();
                }

                int viewId = v.getId();

                switch (viewId) {
                    case R.id.ll_edit_foldername:
                        // Copies the current name so the rename dialog opens filled in.
                        folderName = selectedFolder.getFolderName();
                        showFolderNameDialog(true);
                        break;
                    case R.id.ll_folder_pic:
                        // Storage read permission is requested before the album picker opens; if
                        // denied, nothing happens.
                        Acp.getInstance(mContext).request(new AcpOptions.Builder()
                                        .setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
                                        .setDeniedMessage(mContext.getString(R.string.denied_msg_storage))
                                        .setRationalMessage(mContext.getString(R.string.ration_msg_storage))
                                        .build(),
                                new AcpListener() {
                                    @Override
                                    public void onGranted() {
                                        Intent intent = new Intent(mContext, AlbumImageGridActivity.class);
                                        // Request 103 leads on to the crop screen in
                                        // onActivityResult.
                                        startActivityForResult(intent, 103);
                                    }

                                    @Override
                                    public void onDenied(List<String> permissions) {
                                    }
                                });
                        break;
                    case R.id.ll_folder_delete:
                        // Uses selectedFolderId and selectedFolder, set when the popup was opened.
                        deleteFolder();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Builds a new dialog on every call: isEdit true fills in folderName and ends in
     * editFolder("foldername"), false starts empty and ends in addFolder.
     */
    private void showFolderNameDialog(final boolean isEdit) {
        final AlertDialog.Builder builder = AppUtils.createAlertBuilder(mContext);
        final View view = LayoutInflater.from(mContext).inflate(R.layout.view_custom_dlg, null);
        builder.setView(view);
        builder.setCancelable(false);

        TextView titleTv = (TextView) view.findViewById(R.id.tv_title);
        final EditText etFolderName = (EditText) view.findViewById(R.id.et);
        TextView tvCancel = (TextView) view.findViewById(R.id.tv_cancel);
        final TextView tvConfirm = (TextView) view.findViewById(R.id.tv_confirm);

        // Confirm starts disabled; the watcher re-checks the trimmed text after every change, so a
        // name of only spaces never enables it.
        tvConfirm.setEnabled(false);
        tvConfirm.setTextColor(getResources().getColor(R.color.text_color_gray));
        etFolderName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s.toString().trim())) {
                    tvConfirm.setEnabled(false);
                    tvConfirm.setTextColor(getResources().getColor(R.color.text_color_gray));
                } else {
                    tvConfirm.setEnabled(true);
                    tvConfirm.setTextColor(getResources().getColor(R.color.main_text_color));
                }
            }
        });

        if (isEdit) {
            // setText fires the watcher, so a non-blank existing name enables confirm at once; the
            // cursor is then moved to the end of the text.
            etFolderName.setText(folderName);
            etFolderName.setSelection(etFolderName.length());
            titleTv.setText(R.string.update_folder);
            etFolderName.setHint(R.string.add_folder_hint);
        } else {
            titleTv.setText(R.string.add_folder);
            etFolderName.setHint(R.string.add_folder_hint);
        }

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is stored untrimmed, so leading and trailing spaces are sent as typed.
                folderName = etFolderName.getText().toString();
                if (TextUtils.isEmpty(folderName)) {
                    AppUtils.showToastResource(mContext, R.string.please_input_folder_name);
                } else {
                    dialog.dismiss();
                    if (isEdit) {
                        editFolder("foldername");
                    } else {
                        addFolder();
                    }
                }
            }
        });

        // dialog is assigned before show, so the cancel and confirm listeners have it by the time
        // a click can reach them.
        dialog = builder.create();
        dialog.show();
        AppUtils.showKeyboard(etFolderName);
    }

    private void loadFolders() {
        // The same timestamp is sent as a parameter and combined with the user id by
        // TokenUtil.joinKey; every request in this class signs itself this way.
        long timestamp = (new Date()).getTime();

        Map<String, String> params = new HashMap<>();
        params.put("timestamp", "" + timestamp);
        params.put("userid", mUserId);
        params.put("type", "" + picType);
        params.put("token", TokenUtil.generateToken(timestamp + "", mUserId));
        params.put("versionid", AppUtils.getVersionName(mContext));

        HttpUtil.post(mContext, "DDAXMGetFolderList.ashx", params, new ResponseCallback() {
            @Override
            public void onResponse(String response) {
                try {
                    // -999 stays only when the reply cannot be parsed; a parsed reply with no
                    // "code" counts as 1, which is success.
                    int code = -999;
                    String resultDes = "";
                    String title = "";
                    String content = "";
                    String btn = "";

                    try {
                        JSONObject jbResult = new JSONObject(response);
                        code = jbResult.optInt("code", 1);
                        resultDes = jbResult.optString("des");
                        // The ext texts are kept in fields so later row taps can show the same
                        // prompt.
                        extra = jbResult.optString("ext");
                        extra1 = jbResult.optString("ext1");
                        extra2 = jbResult.optString("ext2");
                        title = jbResult.optString("ext3");
                        content = jbResult.optString("ext4");
                        // Only picture instances write vipExpireKey, using 0 when "ext5" is
                        // absent; video instances read whatever value a picture load last stored.
                        if (picType == 0) {
                            mPreferences.edit().putInt(AppConstants.vipExpireKey, jbResult.optInt("ext5")).commit();
                        }
                        btn = jbResult.optString("ext6");

                        folders = JSON.parseArray(jbResult.optString("result"), FolderInfo.class);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // After a parse failure code stays -999, so the cache, adapter and default
                    // folder are left as they were.
                    if (code > 0) {
                        // Shown only for pictures, only when "ext" is non-empty, and only once per
                        // instance; btn is passed as the url, so the button opens WebViewActivity
                        // when btn is non-empty and the VIP center otherwise.
                        if (!TextUtils.isEmpty(extra) && (picType == 0) && firstAdCheck) {
                            firstAdCheck = false;
                            showPromptDialog(extra1, extra, extra2, btn, 0);
                        }
                        // The preference defaults to true and is set false right after the tip, so
                        // the tip appears once; "ext3" and "ext4" replace the built-in title and
                        // text, and type 1 makes its button open the upload menu.
                        if (mPreferences.getBoolean(AppConstants.firstStartKey, true)) {
                            if (TextUtils.isEmpty(title)) {
                                title = mContext.getString(R.string.fist_start_tip_title);
                            }
                            if (TextUtils.isEmpty(content)) {
                                content = mContext.getString(R.string.fist_start_tip_content);
                            }
                            showPromptDialog(title, content, mContext.getString(R.string.fist_start_tip_buttontext), "", 1);

                            mPreferences.edit().putBoolean(AppConstants.firstStartKey, false).commit();
                        }

                        // Upsert keyed by the server folder id: a matching local row gives its
                        // primary id to the new object, which then updates that row; unknown
                        // folders are tagged with picType and saved. Rows missing from the reply
                        // are not removed here.
                        for (FolderInfo f : folders) {
                            FolderInfo fDb = DataSupport.where("folderid = ?", "" + f.getFolderID()).findFirst(FolderInfo.class);
                            if (fDb != null) {
                                f.setID(fDb.getID());
                                f.update(fDb.getID());
                            } else {
                                f.setPicType(picType);
                                f.save();
                            }
                        }

                        folderAdapter.setData(folders);

                        // Only the reload that follows a successful add scrolls toward the last
                        // row.
                        if (needScrollToBottom) {
                            needScrollToBottom = false;
                            folderList.setSelection(folderAdapter.getCount());
                        }

                        // Must run after setData, because it scans the adapter's list.
                        saveDefaultFolderId();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void addFolder() {
        long timestamp = (new Date()).getTime();

        Map<String, String> params = new HashMap<>();
        params.put("timestamp", "" + timestamp);
        params.put("userid", mUserId);
        params.put("type", "" + picType);
        // Token id stored by the last successful fetchUploadToken, or an empty string if none has
        // succeeded yet.
        params.put("uptokenid", mPreferences.getString(AppConstants.uploadTokenIdKey, ""));
        // The name goes through UnicodeEscaper.escapeSurrogates, the same as a rename in
        // editFolder.
        params.put("foldername", UnicodeEscaper.escapeSurrogates(folderName));
        params.put("token", TokenUtil.generateToken(timestamp + "", mUserId));

        HttpUtil.post(mContext, "XMAddFolder.ashx", params, new ResponseCallback() {
            @Override
            public void onResponse(String response) {
                try {
                    int code = -999;
                    String resultDes = "";

                    try {
                        JSONObject jbResult = new JSONObject(response);
                        code = jbResult.optInt("code", 1);
                        resultDes = jbResult.optString("des");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Success flags the scroll and reloads; a server "des" message is shown as a
                    // toast whatever the code, in addition to the connection error toast after an
                    // unparsable reply.
                    if (code > 0) {
                        needScrollToBottom = true;
                        loadFolders();
                    } else if (code == -999) {
                        AppUtils.showToastResource(mContext, R.string.connct_error);
                    }

                    if (!TextUtils.isEmpty(resultDes)) {
                        AppUtils.showToast(mContext, resultDes);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    private void deleteFolder() {
        long timestamp = (new Date()).getTime();

        Map<String, String> params = new HashMap<>();
        params.put("timestamp", "" + timestamp);
        params.put("userid", mUserId);
        params.put("type", "" + picType);
        params.put("folderid", "" + selectedFolderId);
        params.put("token", TokenUtil.generateToken(timestamp + "", mUserId));

        HttpUtil.post(mContext, "XMDelFolder.ashx", params, new ResponseCallback() {
            @Override
            public void onResponse(String response) {
                try {
                    int code = -999;
                    String resultDes = "";

                    try {
                        JSONObject jbResult = new JSONObject(response);
                        code = jbResult.optInt("code", 1);
                        resultDes = jbResult.optString("des");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (code > 0) {
                        // The local row is deleted by its database id (getID, not the folder id)
                        // before the reload, whose upsert brings it back only if the server still
                        // lists it.
                        DataSupport.delete(FolderInfo.class, selectedFolder.getID());
                        loadFolders();
                    } else if (code == -999) {
                        AppUtils.showToastResource(mContext, R.string.connct_error);
                    } else if (!TextUtils.isEmpty(resultDes)) {
                        // A failure with a description shows a dialog instead of a toast, and
                        // unlike add and edit, a success shows no message.
                        showMessageDialog(resultDes);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void showMessageDialog(String message) {
        AlertDialog.Builder builder = AppUtils.createAlertBuilder(mContext);
        builder.setMessage(message).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    /**
     * The parameters reuse the field names but are locals: the caller passes the title, body,
     * button text, url and type. Type 1 makes the button open the upload menu when the
     * MainTabActivity instance exists; any other type opens the url in WebViewActivity when it is
     * non-empty and VIPCenterFragmentActivty with buy type 2 otherwise. The close icon only
     * dismisses.
     */
    private void showPromptDialog(String extra1, String extra, String extra2, String url, final int type) {

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.dialog_translucent);
        View view = LayoutInflater.from(mContext).inflate(R.layout.view_prompt_dlg, null);
        builder.setView(view);
        builder.setCancelable(false);
        final AlertDialog promptDialog = builder.create();

        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
        TextView tvContent = (TextView) view.findViewById(R.id.tv_content);
        TextView tvConfirm1 = (TextView) view.findViewById(R.id.tv_confirm1);
        ImageView ivClose = (ImageView) view.findViewById(R.id.iv_close);

        LinearLayout llPromptPanel = (LinearLayout) view.findViewById(R.id.ll_prompt_panel);
        ViewGroup.LayoutParams params = llPromptPanel.getLayoutParams();
        // The panel takes two thirds of the screen height and three quarters of its width; e.g. on
        // a 1920 by 1080 screen that is 1280 by 810.
        params.height = AppUtils.getScreenHeight(mContext) * 2 / 3;
        params.width = AppUtils.getScreenWidth(mContext) * 3 / 4;

        tvTitle.setText(extra1);
        tvContent.setText(extra);
        tvConfirm1.setText(extra2);

        tvConfirm1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promptDialog.dismiss();
                if (type == 1) {
                    if (MainTabActivity.getInstance() != null) {
                        MainTabActivity.getInstance().openUploadMenu();
                    }
                } else {
                    Intent intent = null;
                    if (!TextUtils.isEmpty(url)) {
                        intent = new Intent(mContext, WebViewActivity.class);
                        intent.putExtra("intent_url", url);
                    } else {
                        intent = new Intent(mContext, VIPCenterFragmentActivty.class);
                        intent.putExtra("intent_buy_type", 2);
                    }
                    startActivity(intent);
                }
            }
        });


        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promptDialog.dismiss();
            }
        });

        promptDialog.show();
    }

    /**
     * typeKey chooses value1: the folder name for "foldername" and uploadedPicUrl for "pic"; any
     * other key sends no value1.
     */
    private void editFolder(String typeKey) {
        long timestamp = (new Date()).getTime();

        Map<String, String> params = new HashMap<>();
        params.put("timestamp", "" + timestamp);
        params.put("userid", mUserId);
        params.put("type", "" + picType);
        params.put("folderid", "" + selectedFolderId);
        params.put("key", typeKey);
        if (typeKey == "foldername") {
            params.put("value1", UnicodeEscaper.escapeSurrogates(folderName));
        } else if (typeKey == "pic") {
            params.put("value1", uploadedPicUrl);
        }
        params.put("token", TokenUtil.generateToken(timestamp + "", mUserId));

        HttpUtil.post(mContext, "XMEditFolder.ashx", params, new ResponseCallback() {
            @Override
            public void onResponse(String response) {
                try {
                    int code = -999;
                    String resultDes = "";

                    try {
                        JSONObject jbResult = new JSONObject(response);
                        code = jbResult.optInt("code", 1);
                        resultDes = jbResult.optString("des");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Success reloads the list; a "des" message is shown as a toast whatever the
                    // outcome.
                    if (code > 0) {
                        loadFolders();
                    } else if (code == -999) {
                        AppUtils.showToastResource(mContext, R.string.connct_error);
                    }

                    if (!TextUtils.isEmpty(resultDes)) {
                        AppUtils.showToast(mContext, resultDes);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Fetches both upload tokens and their id, stores the tokens after TokenUtil.trimKey, then
     * refreshes uploadToken for this picType.
     */
    private void fetchUploadToken() {
        Long timestamp = new Date().getTime();

        Map<String, String> params = new HashMap<>();
        params.put("userid", mUserId);
        params.put("timestamp", "" + timestamp);
        params.put("token", TokenUtil.generateToken(timestamp + "", mUserId));

        HttpUtil.post(mContext, "DDXMGetToken.ashx", params, new ResponseCallback() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jbResult = new JSONObject(response);
                    int code = jbResult.optInt("code", 1);
                    if (code > 0) {
                        // getJSONObject throws when "result" is absent; the catch below then
                        // leaves the stored tokens unchanged.
                        JSONObject jbRes = jbResult.getJSONObject("result");
                        String picToken = jbRes.optString("UpTokenPic");
                        String videoToken = jbRes.optString("UpTokenVideo");
                        String uploadTokenId = jbRes.optString("UpTokenID");

                        SharedPreferences.Editor editor = mPreferences.edit();
                        editor.putString(AppConstants.uploadTokenPicKey, TokenUtil.trimKey(picToken));
                        editor.putString(AppConstants.uploadTokenVideoKey, TokenUtil.trimKey(videoToken));
                        editor.putString(AppConstants.uploadTokenIdKey, uploadTokenId);
                        // commit writes the preferences at once, so the reads just below see the
                        // new tokens.
                        editor.commit();

                        if (picType == 0) {
                            uploadToken = mPreferences.getString(AppConstants.uploadTokenPicKey, "");
                        } else if (picType == 1) {
                            uploadToken = mPreferences.getString(AppConstants.uploadTokenVideoKey, "");
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void uploadFolderPic() {
        // The progress dialog is shown on the main thread before the work starts and is dismissed
        // in the upload completion handler.
        progressDialog = AppUtils.showProgressDialog(mContext, getResources().getString(R.string.upload_folder_pic), false);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Decoding and JPEG compression at quality 60 run on a worker thread; when
                // decoding returns null, nothing is uploaded.
                Bitmap originPic = BitmapUtil.decodeSampledBitmap(localPicPath);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                if (originPic != null) {
                    originPic.compress(Bitmap.CompressFormat.JPEG, 60, baos);
                    byte[] data = baos.toByteArray();
                    // The compressed bytes go through FileCrypto.encrypt before upload, so the
                    // uploaded object holds the encrypted bytes, not the JPEG.
                    uploadPic(FileCrypto.encrypt(data));
                }
            }
        }).start();
    }

    private void uploadPic(byte[] data) {
        // Each upload gets a new key from the "DD." prefix, a nonce and ".jpg"; the key returned
        // to the handler becomes uploadedPicUrl.
        String key = "DD." + AppUtils.generateNonce() + ".jpg";
        uploadManager.put(data, key, uploadToken, new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo respInfo, JSONObject jsonData) {
                // Dismissed whether the upload succeeded or failed.
                AppUtils.dismissDialog(progressDialog);

                // Only on success is the key sent with editFolder("pic") and the cropped local
                // file deleted; after a failure the file stays and the folder is unchanged.
                if (respInfo.isOK()) {
                    uploadedPicUrl = key;
                    editFolder("pic");

                    File file = new File(localPicPath);
                    file.delete();
                }
            }
        }, null);
    }

    /**
     * Picks the folder to store as this type's default: the previously stored id if it is still
     * listed, else the last isDefault == 1 folder met before that match, else id 0 with an empty
     * name. Example: stored id 7, list [3 (default), 7]: 3 sets defaultId to 3, then 7 matches and
     * breaks, so 7 is kept; with stored id 9, the result is 3.
     */
    private void saveDefaultFolderId() {
        int defaultId = 0;
        String defaultFolderName = "";
        boolean currentFolderExist = false;

        int folderId = 0;
        if (picType == 0) {
            folderId = mPreferences.getInt("pic_folderid", 0);
        } else if (picType == 1) {
            folderId = mPreferences.getInt("video_folderid", 0);
        }

        String currentFolderName = "";

        for(FolderInfo folder : folderAdapter.getData()) {
            if (folder.getFolderID() == folderId) {
                currentFolderExist = true;
                currentFolderName = folder.getFolderName();
                break;
            }

            if (folder.getIsDefault() == 1) {
                defaultId = folder.getFolderID();
                defaultFolderName = folder.getFolderName();
            }
        }

        // A stored folder that is still listed always wins over the isDefault folder.
        if (currentFolderExist) {
            defaultId = folderId;
            defaultFolderName = currentFolderName;
        }

        SharedPreferences.Editor editor = mPreferences.edit();
        // Writes to the pic_ or video_ keys; any other picType writes nothing, though commit still
        // runs.
        if (picType == 0) {
            editor.putInt("pic_folderid", defaultId);
            editor.putString("pic_foldername", defaultFolderName);
        } else if (picType == 1) {
            editor.putInt("video_folderid", defaultId);
            editor.putString("video_foldername", defaultFolderName);
        }

        editor.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored; request 101 reloads after the detail screen,
        // 103 sends the picked image to the crop screen, and 107 uploads the cropped image.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 101:
                    loadFolders();
                    break;
                case 103:
                    if (data != null && data.getExtras() != null) {
                        // The picker returns "intent_image" and the crop screen receives it as
                        // "intent_path".
                        final String pathName = data.getExtras().getString("intent_image");

                        Intent intent = new Intent(mContext, ImageFilterCropActivity.class);
                        intent.putExtra("intent_path", pathName);
                        startActivityForResult(intent, 107);
                    }
                    break;
                case 107:
                    if (data != null && data.getExtras() != null) {
                        // Stored in a field because the upload thread and the completion handler
                        // both read it.
                        localPicPath = data.getExtras().getString("intent_path");

                        uploadFolderPic();
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
