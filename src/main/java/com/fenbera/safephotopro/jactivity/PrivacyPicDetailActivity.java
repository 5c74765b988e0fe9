/*
 * Shows the files of one folder as a grid, as photos or videos according to the type extra, and
 * lets the user view, play, upload, download, move or delete them. On creation it reads the folder
 * id, title and type from the launching intent and builds the views. It fills the grid from the
 * local LitePal table, then replaces it with the server's list and writes each server entry back
 * into that table. Select mode is entered and left from the toolbar and marks items on the
 * FileInfo objects themselves; selectedCount, allSelected and the operation panel must be kept in
 * step with those marks. Downloads are queued as LoadInfoForDB rows for DownloadService, while
 * uploads, moves and deletes report back through local broadcasts or the activity result.
 */
package com.fenbera.safephotopro.jactivity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.fenbera.safephotopro.R;
import com.fenbera.safephotopro.adapter.PicDetailAdapter;
import com.fenbera.safephotopro.jdata.FileInfo;
import com.fenbera.safephotopro.jdata.LoadInfoForDB;
import com.fenbera.safephotopro.jdata.UserInfo;
import com.fenbera.safephotopro.japplication.AppConstants;
import com.fenbera.safephotopro.jservice.DownloadService;
import com.fenbera.safephotopro.jutil.AppUtils;
import com.fenbera.safephotopro.jutil.HttpUtil;
import com.fenbera.safephotopro.jutil.ResponseCallback;
import com.fenbera.safephotopro.jutil.TokenUtil;
import com.fenbera.safephotopro.jview.popup.DeletePopup;
import com.fenbera.safephotopro.jview.popup.DownloadToAlbumPopup;
import com.fenbera.safephotopro.jview.jcvideoplayer.JCVideoPlayer;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * The toolbar views, mContext, mPreferences and mUserId used throughout are not declared here and
 * come from the base class.
 */
public class PrivacyPicDetailActivity extends BaseActivityForPrivacy {

    /**
     * Most actions read the marks from adapter.getFileList() rather than from fileInfos, because
     * the adapter's list is the one the user sees and selects in.
     */
    private PicDetailAdapter adapter;
    private GridView picGrid;
    // 当前操作的文件夹ID
    private int folderId;
    // 当前文件夹名称
    private String title;
    // 文件类型 0: 照片 1: 视频
    private int type;
    // 当前操作的文件
    private FileInfo currentFile;
    // 当前分页
    private int pageNum;
    // 所有文件列表
    private List<FileInfo> fileInfos;
    // 记录所选中的文件数量
    private int selectedCount = 0;
    // 是否全部选中
    private boolean allSelected;
    // 是否为选择状态
    private boolean selectMode;
    // 记录所选中的文件id，用于移动或删除
    private List<Integer> selectedIds = new ArrayList<>();
    // 多选操作面板
    private LinearLayout operationPanel;
    // 多选面板选择全部
    private TextView selectAllView;
    // 多选面板下载
    private TextView loadView;
    // 多选面板移动
    private TextView moveView;
    // 多选面板删除
    private TextView deleteView;
    // 选择下载模式弹窗
    private DownloadToAlbumPopup downloadPopup;
    // 是否仅缓存到app，不保存至相册
    private boolean onlyAppCache;
    // 是否为播放视频而下载
    private boolean playAfterLoad;
    // 删除文件弹窗
    private DeletePopup deletePopup;

    /**
     * Each step below depends on the one before it: initViews assigns the views and adapter that
     * later steps dereference, and bindListeners needs those views to exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_pic_detail);
        // Missing extras fall back to folder id 0 and type 0, so a bare intent opens a photo
        // folder.
        title = getIntent().getStringExtra("intent_title");
        folderId = getIntent().getIntExtra("intent_folderid", 0);
        type = getIntent().getIntExtra("intent_type", 0);
        setToolBar();
        initViews();
        updateTitleAndButtons();
        bindListeners();
        // Loading the local table first puts something in the grid at once, while the remote
        // request that follows is still waiting on the network.
        loadFromDb();
        loadRemoteList();
    }

    /**
     * 初始化UI
     */
    private void initViews() {
        // The right-hand text is labelled cancel because in select mode it is the control that
        // leaves the mode; the image beside it enters the mode, and the second image starts an
        // upload.
        toolbar_tv_left.setVisibility(View.VISIBLE);
        toolbar_tv_right.setText(R.string.cancel);
        toolbar_tv_right.getPaint().setFakeBoldText(true);
        toolbar_iv_right.setImageResource(R.drawable.ico_add_select);
        toolbar_iv_right1.setImageResource(R.drawable.ico_upload);
        toolbar_iv_right1.setVisibility(View.VISIBLE);
        operationPanel = (LinearLayout) findViewById(R.id.ll_operation_panel);
        selectAllView = (TextView) findViewById(R.id.tv_select_all);
        loadView = (TextView) findViewById(R.id.tv_load);
        moveView = (TextView) findViewById(R.id.tv_move);
        deleteView = (TextView) findViewById(R.id.tv_delete);
        picGrid = (GridView) findViewById(R.id.gv_pic_detail);
        // fileInfos has not been loaded yet at this point, so the real list is supplied afterwards
        // by loadFromDb through setFileList.
        adapter = new PicDetailAdapter(mContext, fileInfos, type);
        picGrid.setAdapter(adapter);
    }

    /**
     * Wires every control on the screen. downloadPopup is only created at the end of this method,
     * but the load button reads it only when clicked, which is after this method has returned.
     */
    private void bindListeners() {
        toolbar_tv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        toolbar_iv_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag must be set before toggleSelectMode runs, because that method decides
                // what to show from it.
                selectMode = true;
                toggleSelectMode();
            }
        });
        toolbar_tv_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectMode = false;
                toggleSelectMode();
            }
        });
        // 上传文件
        toolbar_iv_right1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks for storage read permission through Acp and continues only when it is
                // granted; a denial does nothing here.
                Acp.getInstance(mContext).request(new AcpOptions.Builder().setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
                                .setDeniedMessage(mContext.getString(R.string.denied_msg_storage))
                                .setRationalMessage(mContext.getString(R.string.ration_msg_storage))
                                .build(),
                        new AcpListener() {
                            @Override
                            public void onGranted() {
                                // The target folder is stored under separate photo or video keys,
                                // because the intent passed to the picker carries only the upload
                                // flag and the type.
                                SharedPreferences.Editor editor = mPreferences.edit();
                                if (type == 0) {
                                    editor.putInt("pic_folderid", folderId);
                                    editor.putString("pic_foldername", title);
                                } else if (type == 1) {
                                    editor.putInt("video_folderid", folderId);
                                    editor.putString("video_foldername", title);
                                }
                                // commit writes synchronously, so the values are stored before the
                                // next activity is started.
                                editor.commit();
                                Intent intent = new Intent(mContext, AlbumImageGridActivity.class);
                                intent.putExtra("intent_is_upload", true);
                                intent.putExtra("intent_type", type);
                                // Request code 103 is handled in onActivityResult, where a
                                // successful upload closes this screen.
                                startActivityForResult(intent, 103);
                            }

                            @Override
                            public void onDenied(List<String> list) {
                            }
                        });
            }
        });
        picGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                // currentFile is shared with the play and no-wifi dialogs and with playLocal, so
                // it must be set before any of them runs.
                currentFile = adapter.getFileList().get(pos);
                if (selectMode) {
                    // Toggles the mark and adjusts the running count by one. For example, with 5
                    // items and 4 already marked, marking the fifth gives a count of 5, which
                    // equals getCount, so allSelected becomes true.
                    currentFile.setSelect(!currentFile.isSelect());
                    adapter.updateItem(pos, currentFile);
                    if (currentFile.isSelect()) {
                        selectedCount++;
                    } else {
                        selectedCount--;
                    }
                    updateTitleAndButtons();

                    if (selectedCount == adapter.getCount()) {
                        allSelected = true;
                    } else {
                        allSelected = false;
                    }
                    updateSelectAllButton();
                } else {
                    // Outside select mode, the tapped item is merged with its local row. It first
                    // defaults to the normalized remote name, then takes the stored local path and
                    // download path only if those files still exist on disk.
                    FileInfo fileInfo = DataSupport.where("folderid = ? and fileid= ?", folderId+"", currentFile.getFileID()+"")
                            .findFirst(FileInfo.class);
                    currentFile.setSaveLocalName(AppUtils.normalizeUrl(currentFile.getFileNameNew()));
                    if (fileInfo != null) {
                        if (fileInfo.getSaveLocalName() != null && new File(fileInfo.getSaveLocalName()).exists()) {
                            currentFile.setSaveLocalName(fileInfo.getSaveLocalName());
                        }
                        if (new File(fileInfo.getDownloadPath()).exists()) {
                            currentFile.setDownloadPath(fileInfo.getDownloadPath());
                        }

                        currentFile.setID(fileInfo.getID());
                        // Writes the merged fields back into the existing row with that local id,
                        // so no duplicate row is created.
                        currentFile.update(fileInfo.getID());
                    }

                    if (type == 0) {
                        Intent intent = new Intent(mContext, GestureImagePagerActivity.class);
                        Bundle bundle = new Bundle();
                        // The pager receives every item's path together with the tapped position,
                        // so the user can swipe through the whole folder starting from this photo.
                        String imgs[] = new String[adapter.getFileList().size()];
                        for (int i = 0; i < imgs.length; i++) {
                            imgs[i] = adapter.getFileList().get(i).getSaveLocalName();
                        }
                        bundle.putStringArray("intent_images", imgs);
                        bundle.putInt("intent_position", pos);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } else if (type == 1) {
                        // Videos are tried in this order: the downloaded file, then the saved
                        // local name as a local file, then a download before playing when the path
                        // contains "DD.", then a network check, and only after that streaming from
                        // the path.
                        String path = currentFile.getDownloadPath();
                        if (path != null && new File(path).exists()) {
                            playLocal(path);
                            return;
                        } else {
                            path = currentFile.getSaveLocalName();
                            if (path != null && new File(path).exists()) {
                                playLocal(path);
                            } else if (path.contains("DD.")) { // 本地文件不存在，先下载再播放
                                // Marking the item and setting playAfterLoad lets downloadSelected
                                // queue just this file and then jump to the transfer tab.
                                currentFile.setSelect(true);
                                playAfterLoad = true;
                                showPlayDialog();
                            } else if(!AppUtils.isNetworkAvailable(mContext)) {
                                AppUtils.showNoNetworkDialog(mContext);
                            } else  {
                                JCVideoPlayer.toFullscreenActivity(mContext, path, currentFile.getPicNew(), currentFile.getLocalName());
                            }
                        }
                    }
                }
            }
        });
        // 全选或取消全选
        selectAllView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The order matters: selectAllFiles recomputes selectedCount, and
                // updateTitleAndButtons must run after it to show the new count and enable or
                // disable the buttons.
                allSelected = !allSelected;
                updateSelectAllButton();
                selectAllFiles();
                updateTitleAndButtons();
            }
        });
        // 选择下载类型，保存至相册或只保存在app内
        loadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only opens the choice of destination; the download itself starts from the popup
                // listener created at the end of this method.
                downloadPopup.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });
        // 移动文件
        moveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StringBuffer stringBuffer = new StringBuffer();
                // selectedIds is rebuilt from the marks each time instead of being tracked per
                // tap, so it always matches what is shown. moveSelectedTo reads it after the
                // folder picker returns.
                selectedIds.clear();
                for (FileInfo fileInfo : adapter.getFileList()) {
                    if (fileInfo.isSelect()) {
                        selectedIds.add(fileInfo.getFileID());
                    }
                }
                if (selectedIds.size() > 0) {
                    Intent intent = new Intent(mContext, ChooseFolderActivity.class);
                    intent.putExtra("intent_type", type);
                    // Request code 104 returns the chosen target folder in onActivityResult.
                    startActivityForResult(intent, 104);
                }
            }
        });
        // 删除文件
        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new popup is built on each tap. Its listener dismisses it first and acts only
                // on the delete row, so any other control in it just closes it.
                deletePopup = new DeletePopup(mContext, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (deletePopup != null) {
                            deletePopup.dismiss();
                        }

                        switch (view.getId()) {
                            case R.id.ll_delete:
                                // The ids are collected again here, at confirmation time, and
                                // deleteSelected is called only when at least one id is marked.
                                selectedIds.clear();
                                for (FileInfo fileInfo : adapter.getFileList()) {
                                    if (fileInfo.isSelect()) {
                                        selectedIds.add(fileInfo.getFileID());
                                    }
                                }
                                if (selectedIds.size() > 0) {
                                    deleteSelected();
                                }
                                break;

                            default:
                                break;
                        }
                    }
                });
                deletePopup.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });
        // 下载选择类型控件
        downloadPopup = new DownloadToAlbumPopup(mContext, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (downloadPopup != null) {
                    downloadPopup.dismiss();
                }

                switch (view.getId()) {
                    // 下载到相册
                    case R.id.ll_download_album:
                        // A download started from the panel is a bulk download, so playAfterLoad
                        // is cleared and the screen stays open afterwards.
                        onlyAppCache = false;
                        playAfterLoad = false;
                        if(!AppUtils.isNetworkAvailable(mContext)) {
                            AppUtils.showNoNetworkDialog(mContext);
                            return;
                        }
                        if (AppUtils.isWifiConnected(mContext) || AppConstants.isVipDialogShown) {
                            downloadSelected();
                        } else {
                            showNoWifiDialog();
                        }
                        break;
                    // 仅保存于app内，不保存至相册
                    case R.id.ll_download_to_app:
                        // Only the destination flag differs from the album case; it is stored on
                        // each queued row.
                        onlyAppCache = true;
                        playAfterLoad = false;
                        if(!AppUtils.isNetworkAvailable(mContext)) {
                            AppUtils.showNoNetworkDialog(mContext);
                            return;
                        }
                        if (AppUtils.isWifiConnected(mContext) || AppConstants.isVipDialogShown) {
                            downloadSelected();
                        } else {
                            showNoWifiDialog();
                        }
                        break;

                    default:
                        break;
                }
            }
        });
    }

    // 提示用户没有wifi，继续传输将使用流量
    private void showNoWifiDialog() {
        // Accepting sets the static AppConstants.isVipDialogShown flag, which the download checks
        // read. While it stays true, later downloads anywhere that check it skip this warning.
        AlertDialog.Builder builder = AppUtils.createAlertBuilder(mContext);
        builder.setMessage(R.string.dialog_upload_no_wifi)
                .setPositiveButton(R.string.continue_upload, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        AppConstants.isVipDialogShown = true;
                        downloadSelected();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Cancelling unmarks currentFile only in the play case, undoing the mark
                        // set when the video was tapped; in a bulk download the user's selection
                        // is kept.
                        if (playAfterLoad) {
                            currentFile.setSelect(false);
                        }
                    }
                });
        builder.create().show();
    }

    // 直接点击时，提示用户要播放视频需要先下载再播放
    private void showPlayDialog() {
        // playAfterLoad was already set by the item click, so accepting here leads to a download
        // that switches to the transfer tab and closes this screen.
        AlertDialog.Builder builder = AppUtils.createAlertBuilder(mContext);
        builder.setMessage(R.string.dialog_load_file)
                .setPositiveButton(R.string.video_play, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // A file downloaded in order to play it is stored only inside the app, not
                        // in the album.
                        onlyAppCache = true;
                        if(!AppUtils.isNetworkAvailable(mContext)) {
                            AppUtils.showNoNetworkDialog(mContext);
                            return;
                        }
                        if (AppUtils.isWifiConnected(mContext) || AppConstants.isVipDialogShown) {
                            downloadSelected();
                        } else {
                            showNoWifiDialog();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Removes the mark added by the tap, so a later bulk download does not
                        // pick up this file by mistake.
                        currentFile.setSelect(false);
                    }
                });
        builder.create().show();
    }

    // 保存到数据库，准备下载
    private void downloadSelected() {
        // Builds one queue row for each marked file and saves them all together, so the service
        // finds the whole batch at once.
        List<LoadInfoForDB> loadInfos = new ArrayList<>();
        for (FileInfo fileInfo : adapter.getFileList()) {
            if (fileInfo.isSelect()) {
                // A file is skipped when a row for the same folder and file already exists with a
                // status other than 6, so marking an already queued file again does not queue it
                // twice. A row with status 6 does not block a new one.
                LoadInfoForDB fileInfoForDB = DataSupport.where("folderid = ? and fileid= ? and status <> ?",
                        folderId + "", fileInfo.getFileID() + "", 6 + "").findFirst(LoadInfoForDB.class);
                if (fileInfoForDB == null) {
                    LoadInfoForDB loadInfo = new LoadInfoForDB();
                    loadInfo.setOnlyAppCache(onlyAppCache);
                    loadInfo.setFolderID(folderId);
                    loadInfo.setFileID(fileInfo.getFileID());
                    loadInfo.setFileName(fileInfo.getLocalName());
                    // The download source is the saved local file when it exists, otherwise the
                    // normalized remote name.
                    if (fileInfo.getSaveLocalName() != null && new File(fileInfo.getSaveLocalName()).exists()) {
                        loadInfo.setFilePath(fileInfo.getSaveLocalName());
                    } else {
                        loadInfo.setFilePath(AppUtils.normalizeUrl(fileInfo.getFileNameNew()));
                    }
                    loadInfo.setLoadType(2);
                    // A FileInfo of type 1 is queued with picture type 2 whatever this screen's
                    // type is; every other file takes this screen's type.
                    if (fileInfo.getType() == 1) {
                        loadInfo.setPicType(2);
                    } else {
                        loadInfo.setPicType(type);
                    }
                    loadInfo.setStatus(1);
                    loadInfo.setDurationStr(fileInfo.getFileSec());
                    loadInfo.setVideoPicPath(fileInfo.getPicNew());
                    // Multiplying by the long 1024L makes the product long, so a large size such
                    // as 3,000,000 gives 3,072,000,000 instead of overflowing int.
                    loadInfo.setSize(fileInfo.getFileSize() * 1024L);
                    loadInfo.setCreateTime(new Date().getTime());
                    loadInfos.add(loadInfo);
                }
            }
        }
        // When every marked file is already queued, nothing happens: there is no toast and select
        // mode stays open.
        if (loadInfos.size() > 0) {
            DataSupport.saveAll(loadInfos);
            startService(new Intent(mContext, DownloadService.class));
            // Clicking cancel leaves select mode, which clears all marks, including the one on
            // currentFile in the play case.
            toolbar_tv_right.performClick();
            AppUtils.showToastResource(mContext, R.string.has_add_transmit);
            // 发送广播通知传输记录更新
            Intent intent = new Intent("com.fenbera.safephotopro.load");
            // Extra value 0 tells listeners that the download records changed; onActivityResult
            // sends 1 for uploads.
            intent.putExtra("intent_broadcast", 0);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            if (playAfterLoad && MainTabActivity.getInstance() != null) {
                MainTabActivity.getInstance().selectTransmitTab();
                finish();
            }
        }
    }

    // 进入或退出选择状态
    private void toggleSelectMode() {
        // Leaving the mode also resets allSelected and clears every mark, so selectedCount is back
        // to 0 before the title and buttons are refreshed.
        if (selectMode) {
            toolbar_tv_right.setVisibility(View.VISIBLE);
            toolbar_iv_right.setVisibility(View.GONE);
            operationPanel.setVisibility(View.VISIBLE);
            toolbar_iv_right1.setVisibility(View.GONE);
        } else {
            toolbar_tv_right.setVisibility(View.GONE);
            toolbar_iv_right.setVisibility(View.VISIBLE);
            operationPanel.setVisibility(View.GONE);
            toolbar_iv_right1.setVisibility(View.VISIBLE);
            allSelected = false;
            updateSelectAllButton();
            selectAllFiles();
        }
        adapter.setSelectMode(selectMode);
        updateTitleAndButtons();
    }

    /**
     * setCompoundDrawables draws with the drawable's own bounds, so setBounds is needed before it;
     * without bounds the icon would not appear. The icon is placed above the text.
     */
    private void updateSelectAllButton() {
        Drawable drawable = null;
        if (allSelected) {
            selectAllView.setText(R.string.unselect_all);
            drawable = mContext.getResources().getDrawable(R.drawable.ico_unall);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        } else {
            selectAllView.setText(R.string.select_all);
            drawable = mContext.getResources().getDrawable(R.drawable.ico_all);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        }
        selectAllView.setCompoundDrawables(null, drawable, null, null);
    }

    // 全选或全不选
    private void selectAllFiles() {
        // Recomputes selectedCount from scratch rather than adjusting it: it becomes the list size
        // when all are selected and 0 otherwise. Passing the list back to the adapter refreshes
        // the grid.
        List<FileInfo> fileInfos = adapter.getFileList();
        selectedCount = 0;
        for (FileInfo info : fileInfos) {
            info.setSelect(allSelected);
            if (allSelected) {
                selectedCount++;
            }
        }
        adapter.setFileList(fileInfos);
    }

    private void updateTitleAndButtons() {
        // In select mode the title shows the count, with the number filled into a photo or video
        // format string; otherwise it shows the folder title.
        if (selectMode) {
            if (type == 0) {
                toolbar_tv_left.setText(getResources().getString(R.string.choose_pic_with_count, selectedCount));
            } else if (type == 1) {
                toolbar_tv_left.setText(getResources().getString(R.string.choose_video_with_count, selectedCount));
            }
        } else {
            toolbar_tv_left.setText(title);
        }
        // The three panel actions are enabled only when at least one file is marked. With none
        // they are disabled and drawn with a lighter colour at half alpha, so the user can see
        // that they do nothing.
        if (selectedCount > 0) {
            loadView.setEnabled(true);
            moveView.setEnabled(true);
            deleteView.setEnabled(true);
            loadView.setTextColor(getResources().getColor(R.color.text_color_blue));
            moveView.setTextColor(getResources().getColor(R.color.text_color_blue));
            deleteView.setTextColor(getResources().getColor(R.color.text_color_blue));
            loadView.setAlpha(1.0f);
            moveView.setAlpha(1.0f);
            deleteView.setAlpha(1.0f);
        } else {
            loadView.setEnabled(false);
            moveView.setEnabled(false);
            deleteView.setEnabled(false);
            loadView.setTextColor(getResources().getColor(R.color.text_color_blue_05));
            moveView.setTextColor(getResources().getColor(R.color.text_color_blue_05));
            deleteView.setTextColor(getResources().getColor(R.color.text_color_blue_05));
            loadView.setAlpha(0.5f);
            moveView.setAlpha(0.5f);
            deleteView.setAlpha(0.5f);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is acted on; cancelled or failed results leave the screen unchanged.
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case 103:
                        // After an upload, the screen closes, the main screen switches to the
                        // transfer tab, and listeners are told that the upload records changed.
                        finish();
                        if (MainTabActivity.getInstance() != null) {
                            MainTabActivity.getInstance().selectTransmitTab();
                        }
                        Intent intent2 = new Intent("com.fenbera.safephotopro.load");
                        intent2.putExtra("intent_broadcast", 1); // 更新上传记录
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent2);
                        break;
                    // 选择文件要移动至的文件夹
                    case 104:
                        if (data != null) {
                            // This local folderId hides the field. Choosing the folder the files
                            // are already in does nothing, so no request is sent.
                            final int folderId = data.getIntExtra("intent_folderid", 0);
                            if (folderId != this.folderId) {
                                moveSelectedTo(folderId);
                            }
                        }
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    // 从数据库中读取文件列表
    private void loadFromDb() {
        // Newest first by file id, filtered to this folder.
        fileInfos = DataSupport.order("fileid desc").where("folderid = ?", folderId + "").find(FileInfo.class);
        adapter.setFileList(fileInfos);
        if (adapter.getCount() > 0) {
            if (selectMode) {
                toolbar_iv_right.setVisibility(View.GONE);
                toolbar_tv_right.setVisibility(View.VISIBLE);
            } else {
                toolbar_iv_right.setVisibility(View.VISIBLE);
                toolbar_tv_right.setVisibility(View.GONE);
            }
        } else {
            // With an empty folder both toolbar selection controls are hidden, so select mode
            // cannot be entered with nothing to select.
            toolbar_iv_right.setVisibility(View.GONE);
            toolbar_tv_right.setVisibility(View.GONE);
        }
    }

    /**
     * 读取用户当前数据文件列表
     */
    private void loadRemoteList() {
        // The same timestamp value goes into the request and into the token, so both are built
        // from one moment.
        long timestampNow = new Date().getTime();
        Map<String, String> params = new HashMap<>();
        params.put("timestamp", timestampNow + "");
        params.put("userid", mUserId);
        params.put("pagenum", pageNum + "");
        params.put("ispage", "1");
        params.put("folderid", folderId + "");
        params.put("token", TokenUtil.generateToken(timestampNow+"", mUserId));
        // Type 1 uses the video list endpoint; every other type uses the picture list.
        String path = type == 1 ? "DDAXMGetVideoList.ashx" : "DDAXMGetPicList.ashx";
        HttpUtil.post(mContext, path, params, new ResponseCallback() {
            @Override
            public void onResponse(String responseStr) {
                try{
                    // code starts at -999 so that a body that fails to parse counts as failure.
                    // optInt defaults to 1, so a parsed object with no code field counts as
                    // success.
                    int code = -999;
                    String des = "";

                    JSONObject jsonObj;
                    try {
                        jsonObj = new JSONObject(responseStr);
                        code = jsonObj.optInt("code", 1);
                        des = jsonObj.optString("des");
                        fileInfos = JSON.parseArray(jsonObj.optString("result"), FileInfo.class);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (code > 0) {
                        // Each server entry is merged with its local row in the same way as an
                        // item tap. Entries with no local row are saved with this folder id, so
                        // later queries by folder find them.
                        for (FileInfo info : fileInfos) {
                            FileInfo fileInfo = DataSupport.where("folderid = ? and fileid= ?", folderId+"", info.getFileID()+"")
                                    .findFirst(FileInfo.class);
                            info.setSaveLocalName(AppUtils.normalizeUrl(info.getFileNameNew()));
                            if (fileInfo != null) {
                                if (fileInfo.getSaveLocalName() != null && new File(fileInfo.getSaveLocalName()).exists()) {
                                    info.setSaveLocalName(fileInfo.getSaveLocalName());
                                }
                                if (new File(fileInfo.getDownloadPath()).exists()) {
                                    info.setDownloadPath(fileInfo.getDownloadPath());
                                }

                                info.setID(fileInfo.getID());
                                info.update(fileInfo.getID());
                            } else {
                                info.setFolderID(folderId);
                                info.save();
                            }
                        }
                        // Page 0 replaces the grid contents; any other page is appended.
                        if (pageNum == 0) {
                            adapter.setFileList(fileInfos);
                        } else {
                            adapter.addFileList(fileInfos);
                        }

                        // allSelected is set by comparing the running count with the new item
                        // count, and the button label follows from it.
                        if (selectedCount == adapter.getCount()) {
                            allSelected = true;
                        } else {
                            allSelected = false;
                        }
                        updateSelectAllButton();
                        if (adapter.getCount() > 0) {
                            if (selectMode) {
                                toolbar_iv_right.setVisibility(View.GONE);
                                toolbar_tv_right.setVisibility(View.VISIBLE);
                            } else {
                                toolbar_iv_right.setVisibility(View.VISIBLE);
                                toolbar_tv_right.setVisibility(View.GONE);
                            }
                        } else {
                            toolbar_iv_right.setVisibility(View.GONE);
                            toolbar_tv_right.setVisibility(View.GONE);
                        }
                    } else {
                        // When the server reports failure, the grid falls back to the local table.
                        loadFromDb();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // 删除选中的文件
    private void deleteSelected() {
        long timestampNow = new Date().getTime();
        Map<String, String> params = new HashMap<>();
        StringBuffer stringBuffer = new StringBuffer();
        // Joins the ids with commas and cuts the trailing one: ids 12 and 7 give "12,7," and then
        // "12,7". The caller checks for at least one id; with none, substring(0, -1) would throw.
        for (int id : selectedIds) {
            stringBuffer.append(id+",");
        }
        String string = stringBuffer.substring(0, stringBuffer.length() - 1);
        params.put("timestamp", timestampNow + "");
        params.put("userid", mUserId);
        params.put("type", type+"");
        params.put("folderid", folderId + "");
        params.put("id", string);
        params.put("token", TokenUtil.generateToken(timestampNow+"", mUserId));

        HttpUtil.post(mContext, "XMDelFile.ashx", params, new ResponseCallback() {
            @Override
            public void onResponse(String responseStr) {
                try{
                    int code = -999;
                    String des = "";
                    long available = 0;
                    String availableToken = "";

                    JSONObject jsonObj;
                    try {
                        jsonObj = new JSONObject(responseStr);
                        code = jsonObj.optInt("code", 1);
                        des = jsonObj.optString("des");
                        // Reads the new Available value and its token from the result object.
                        available = jsonObj.optJSONObject("result").optLong("Available");
                        availableToken = jsonObj.optJSONObject("result").optString("AvailableToken");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (code > 0) {
                        // Removes only the local rows in this folder that have the deleted ids.
                        for (int id : selectedIds) {
                            DataSupport.deleteAll(FileInfo.class, "folderid = ? and fileid = ?", folderId+"", id+"");
                        }
                        // Setting the flag to true and then clicking select-all flips it to false,
                        // which clears every mark, resets the count and refreshes the labels
                        // through the existing listener.
                        allSelected = true;
                        selectAllView.performClick();
                        // Resetting to page 0 makes the reload replace the list, not append to it.
                        pageNum = 0;
                        loadRemoteList();

                        // The stored Available value is updated only when the token rebuilt from
                        // the user id and the returned value matches AvailableToken.
                        if (TokenUtil.generateToken(mUserId, available+"").equals(availableToken)) {
                            UserInfo userInfo = DataSupport.findFirst(UserInfo.class);
                            userInfo.setAvailable(available);
                            userInfo.update(userInfo.getID());
                        }
                        setResult(RESULT_OK);
                    } else if (code == -999) {
                        AppUtils.showToastResource(mContext, R.string.connct_error);
                    }
                    if (!TextUtils.isEmpty(des)) {
                        AppUtils.showToast(mContext, des);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // 移动选中文件
    private void moveSelectedTo(final int folderId) {
        long timestampNow = new Date().getTime();
        Map<String, String> params = new HashMap<>();
        StringBuffer stringBuffer = new StringBuffer();
        for (int id : selectedIds) {
            stringBuffer.append(id+",");
        }
        String string = stringBuffer.substring(0, stringBuffer.length() - 1);
        params.put("timestamp", timestampNow + "");
        params.put("userid", mUserId);
        params.put("type", type+"");
        params.put("idfrom", this.folderId + "");
        params.put("idto", folderId + "");
        params.put("id", string);
        params.put("token", TokenUtil.generateToken(timestampNow + "", mUserId));

        HttpUtil.post(mContext, "XMMoveFile.ashx", params, new ResponseCallback() {
            @Override
            public void onResponse(String responseStr) {
                try{
                    int code = -999;
                    String des = "";

                    JSONObject jsonObj;
                    try {
                        jsonObj = new JSONObject(responseStr);
                        code = jsonObj.optInt("code", 1);
                        des = jsonObj.optString("des");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (code > 0) {
                        for (int id : selectedIds) {
                            // Only the folder id is set on this template object, so that is the
                            // only column updateAll writes. It applies to every row with the
                            // matching file id.
                            FileInfo fileInfo = new FileInfo();
                            fileInfo.setFolderID(folderId);
                            fileInfo.updateAll("fileid = ?", id+"");
                        }
                        // Clears the selection through the select-all listener, as after a delete,
                        // and then reloads from page 0.
                        allSelected = true;
                        selectAllView.performClick();
                        pageNum = 0;
                        loadRemoteList();
                        setResult(RESULT_OK);
                    } else if (code == -999) {
                        AppUtils.showToastResource(mContext, R.string.connct_error);
                    }
                    if (!TextUtils.isEmpty(des)) {
                        AppUtils.showToast(mContext, des);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 ignores repeats from a held key. In select mode, back acts like
        // cancel and leaves the mode instead of closing the screen; the event is consumed in both
        // cases.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (selectMode) {
                toolbar_tv_right.performClick();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 本地文件：录音用录音页播放，视频用播放器
     */
    private void playLocal(String path) {
        // The file's own type chooses the player: type 1 opens the sound recording page, and any
        // other type opens the video player.
        if (currentFile.getType() == 1) {
            Intent intent = new Intent(mContext, RecordSoundActivity.class);
            intent.putExtra("intent_record_type", 1);
            intent.putExtra("intent_path", path);
            startActivity(intent);
        } else {
            JCVideoPlayer.toFullscreenActivity(mContext, "file://" + path, currentFile.getPicNew(), currentFile.getLocalName());
        }
    }
}
