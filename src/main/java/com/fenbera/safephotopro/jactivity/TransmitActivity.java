/*
 * Shows the transfer list: queued or running uploads and downloads in one list, and finished
 * transfers (status 6) in a second list. Both lists are loaded from LoadInfoForDB rows through
 * LitePal's DataSupport. Each pause, resume or delete first changes the rows and then, where
 * needed, starts UploadService or DownloadService with an "intent_load_pause" extra. The services
 * report back through a local broadcast, and LoadBroadcastReceiver reloads the lists from the
 * database. The fields selectedPosition, paused and spaceType are shared state: list callbacks
 * write them, and later dialog, popup and resume handlers read them.
 */
package com.fenbera.safephotopro.jactivity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fenbera.safephotopro.R;
import com.fenbera.safephotopro.adapter.base.AdapterCallbacks;
import com.fenbera.safephotopro.adapter.LoadListAdapter;
import com.fenbera.safephotopro.japplication.AppConstants;
import com.fenbera.safephotopro.jdata.LoadInfoForDB;
import com.fenbera.safephotopro.jservice.DownloadService;
import com.fenbera.safephotopro.jservice.UploadService;
import com.fenbera.safephotopro.jutil.AppUtils;
import com.fenbera.safephotopro.jview.popup.DeleteLoadPopup;
import com.fenbera.safephotopro.jview.jcvideoplayer.JCVideoPlayer;

import java.io.File;
import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * Every panel is rebuilt from the size of its adapter's list. A panel is hidden when its list is
 * empty, and otherwise its header shows the count.
 */
public class TransmitActivity extends BaseActivityForPrivacy {
    private ScrollView scrollView;
    private LinearLayout loadingPanel;
    private LinearLayout completePanel;
    private TextView completeCountText;
    private TextView loadingCountText;
    private TextView pauseText;
    private TextView clearText;
    private ListView loadListView;
    private ListView completeListView;
    private LoadListAdapter loadAdapter;
    private LoadListAdapter completeAdapter;
    /**
     * Rows whose status is anything but 6; these back loadAdapter. The receiver replaces this list
     * when it reloads.
     */
    private List<LoadInfoForDB> loadList;
    /**
     * Rows with status 6, newest first; these back completeAdapter.
     */
    private List<LoadInfoForDB> completeList;
    private BroadcastReceiver loadReceiver;
    /**
     * Row index written by a long-press or by the per-row pause button. The delete dialog, the
     * popup handler and resumeItem read it later, so it points into whichever adapter set it last.
     */
    private int selectedPosition;
    private AlertDialog promptDialog;
    private DeleteLoadPopup actionPopup;
    /**
     * True when no unfinished row has status 1 or 2. It decides whether the pause-all button
     * pauses everything or resumes everything.
     */
    private boolean paused;
    /**
     * Space state: 1 shows the "space not enough" banner and blocks previews of upload rows, and 0
     * hides the banner. It is read from preferences in onResume (default -1) and overwritten by
     * broadcasts that carry "intent_space_type".
     */
    private int spaceType;
    private TextView spaceNotEnoughView;
    private View separateView;
    /**
     * Static flag that other code can set to ask for a reload of the finished list. onResume
     * consumes it and clears it after reloading.
     */
    public static boolean needRefresh;

    /**
     * The receiver is registered here and unregistered in onDestroy, so list updates arrive for
     * the whole life of the activity, not only while it is in front.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transmit);
        setToolBar();

        loadReceiver = new LoadBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.fenbera.safephotopro.load");
        LocalBroadcastManager.getInstance(mContext).registerReceiver(loadReceiver, intentFilter);

        initViews();
        setListeners();
    }

    /**
     * Reloads only the finished list, and only when needRefresh is set. The unfinished list is
     * kept current by the receiver instead. The space banner is re-checked on every resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (needRefresh) {
            completeList = getFinishedList();
            completeAdapter.setDataList(completeList);
            if (completeList.size() > 0) {
                completePanel.setVisibility(View.VISIBLE);
                completeCountText.setText(getResources().getString(R.string.complete_with_count, completeList.size()));
            } else {
                completePanel.setVisibility(View.GONE);
            }
            needRefresh = false;
        }

        spaceType = mPreferences.getInt(AppConstants.spaceType, -1);
        // The banner needs both conditions. Example: spaceType 1 with no upload rows (loadtype 1)
        // left unfinished hides the banner and shows the separator instead.
        if (spaceType == 1 && getUploadingList().size() > 0) {
            spaceNotEnoughView.setVisibility(View.VISIBLE);
            separateView.setVisibility(View.GONE);
        } else {
            spaceNotEnoughView.setVisibility(View.GONE);
            separateView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pairs with the registration in onCreate. Without it, the LocalBroadcastManager singleton
     * would keep a reference to this activity's receiver.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(loadReceiver);
    }

    /**
     * 初始化布局
     */
    private void initViews() {
        toolbar_title.setText(R.string.transmission_list);
        scrollView = (ScrollView) findViewById(R.id.sv_transmit);
        loadingPanel = (LinearLayout) findViewById(R.id.ll_loading_panel);
        completePanel = (LinearLayout) findViewById(R.id.ll_complete_panel);
        completeCountText = (TextView) findViewById(R.id.tv_complete_with_count);
        loadingCountText = (TextView) findViewById(R.id.tv_loading_with_count);
        pauseText = (TextView) findViewById(R.id.tv_loading_pause);
        clearText = (TextView) findViewById(R.id.tv_complete_clear);
        spaceNotEnoughView = (TextView) findViewById(R.id.tv_upload_space_no_enough);
        separateView = findViewById(R.id.view_separate);

        loadListView = (ListView) findViewById(R.id.lv_load);
        completeListView = (ListView) findViewById(R.id.lv_complete);

        // Both lists come straight from the database here, so on first display the panels reflect
        // stored state, not state held in memory by the services.
        loadList = getUnfinishedList();
        completeList = getFinishedList();

        loadAdapter = new LoadListAdapter(mContext, loadList);
        completeAdapter = new LoadListAdapter(mContext, completeList);
        loadListView.setAdapter(loadAdapter);
        completeListView.setAdapter(completeAdapter);

        if (loadList.size() > 0) {
            loadingPanel.setVisibility(View.VISIBLE);
            loadingCountText.setText(getResources().getString(R.string.loading_with_count, loadList.size()));
            // Sets the pause-all button label from the rows just loaded. It is only needed when
            // the unfinished panel is visible.
            updatePauseButton();
        } else {
            loadingPanel.setVisibility(View.GONE);
        }

        if (completeList.size() > 0) {
            completePanel.setVisibility(View.VISIBLE);
            completeCountText.setText(getResources().getString(R.string.complete_with_count, completeList.size()));
        } else {
            completePanel.setVisibility(View.GONE);
        }
    }

    /**
     * 获取未完成的上传列表
     */
    private List<LoadInfoForDB> getUploadingList() {
        // Query values are bound as strings to the ? placeholders. This counts unfinished rows
        // whose loadtype is 1, which is the type routed to UploadService elsewhere.
        return DataSupport.where("loadtype = ? and status <> ?", "1", "6").find(LoadInfoForDB.class);
    }

    private List<LoadInfoForDB> getUnfinishedList() {
        return DataSupport.where("status <> ?", "6").find(LoadInfoForDB.class);
    }

    private List<LoadInfoForDB> getFinishedList() {
        // Sorting by id descending puts the most recently inserted finished rows first.
        return DataSupport.order("id desc").where("status = ?", "6").find(LoadInfoForDB.class);
    }

    /**
     * 更新“暂停”按钮的状态
     */
    private void updatePauseButton() {
        // Assumes paused and clears the flag on the first row with status 1 or 2. Example:
        // statuses [3, 4, 2] reach the 2, so paused is false and the button shows the pause label.
        // An empty list leaves paused true and shows the continue label.
        paused = true;
        List<LoadInfoForDB> loadInfoList = loadAdapter.getDataList();
        for (LoadInfoForDB load : loadInfoList) {
            if (load.getStatus() == 2 || load.getStatus() == 1) {
                paused = false;
                break;
            }
        }
        if (paused) {
            pauseText.setText(R.string.load_continue);
        } else {
            pauseText.setText(R.string.pause);
        }
    }

    private void setListeners() {
        //点击事件:清空
        clearText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showClearAllDialog();
            }
        });

        //长按事件:删除
        completeListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Stored here because the delete dialog reads it when the user confirms, after
                // this callback has returned.
                selectedPosition = i;
                showDeleteDialog();
                return true;
            }
        });

        //长按事件:删除/清空
        loadListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                selectedPosition = i;
                // The popup is built on MainTabActivity's instance and offers either a delete of
                // one row or a clear of all rows. Its click handler dismisses it before acting.
                actionPopup = new DeleteLoadPopup(MainTabActivity.getInstance(), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (actionPopup != null) {
                            actionPopup.dismiss();
                        }
                        switch (v.getId()) {
                            case R.id.ll_delete_row:      //删除
                                // The row is looked up by selectedPosition when the popup is
                                // clicked, not when the item was long-pressed.
                                LoadInfoForDB loadInfoDeleted = loadAdapter.getDataList().get(selectedPosition);
                                //停止下载或上传该条记录
                                if (loadInfoDeleted.getStatus() == 2) {
                                    if (loadInfoDeleted.getLoadType() == 1) {      //该条记录是上传
                                        Intent pauseIntent = new Intent(mContext, UploadService.class);
                                        pauseIntent.putExtra("intent_load_pause", 1);
                                        startService(pauseIntent);
                                    } else if (loadInfoDeleted.getLoadType() == 2) {      //该条记录是下载
                                        Intent pauseIntent = new Intent(mContext, DownloadService.class);
                                        pauseIntent.putExtra("intent_load_pause", 1);
                                        startService(pauseIntent);
                                    }
                                }
                                // The database row is removed first, then the encrypted file if it
                                // exists. The file at getFilePath() is also deleted, but only when
                                // the row says it must be.
                                DataSupport.delete(LoadInfoForDB.class, loadInfoDeleted.getId());
                                if (new File(loadInfoDeleted.getFileEncryptPath()).exists()) {
                                    new File(loadInfoDeleted.getFileEncryptPath()).delete();
                                }
                                if (loadInfoDeleted.isMustDelLocalPath()) {
                                    new File(loadInfoDeleted.getFilePath()).delete();
                                }
                                // The adapter row is removed directly instead of reloading from
                                // the database, so the panel count below reflects the adapter.
                                loadAdapter.removeItem(selectedPosition);
                                if (loadAdapter.getCount() > 0) {
                                    loadingPanel.setVisibility(View.VISIBLE);
                                    loadingCountText.setText(getResources().getString(R.string.loading_with_count, loadAdapter.getCount()));
                                } else {
                                    loadingPanel.setVisibility(View.GONE);
                                    // With no unfinished rows left there is nothing to warn about,
                                    // so the space banner is hidden whatever spaceType holds.
                                    spaceNotEnoughView.setVisibility(View.GONE);
                                    separateView.setVisibility(View.VISIBLE);
                                }
                                /*
                                删除事件，立即更新红点
                                 */
                                if (MainTabActivity.getInstance() != null) {
                                    // The tab badge mirrors the number of unfinished rows left in
                                    // the adapter.
                                    MainTabActivity.getInstance().setRedBadge(loadAdapter.getCount());
                                }
                                break;
                            // Clear sends pause value 2 to both services without checking each
                            // row's type or status.
                            case R.id.ll_clear:     //清空
                                Intent pauseUploadIntent = new Intent(mContext, UploadService.class);
                                pauseUploadIntent.putExtra("intent_load_pause", 2);
                                startService(pauseUploadIntent);

                                Intent pauseDownloadIntent = new Intent(mContext, DownloadService.class);
                                pauseDownloadIntent.putExtra("intent_load_pause", 2);
                                startService(pauseDownloadIntent);

                                // Iterates the adapter's rows, not a fresh query, so only rows
                                // currently on screen are deleted along with their files.
                                List<LoadInfoForDB> loadInfoList2 = loadAdapter.getDataList();
                                for (LoadInfoForDB loadInfo : loadInfoList2) {
                                    DataSupport.delete(LoadInfoForDB.class, loadInfo.getId());
                                    if (new File(loadInfo.getFileEncryptPath()).exists()) {
                                        new File(loadInfo.getFileEncryptPath()).delete();
                                    }
                                    if (loadInfo.isMustDelLocalPath()) {
                                        new File(loadInfo.getFilePath()).delete();
                                    }
                                }
                                // After the list is dropped, the panel and badge are set from
                                // whatever count the adapter now reports.
                                loadAdapter.setDataList(null);
                                if (loadAdapter.getCount() > 0) {
                                    loadingPanel.setVisibility(View.VISIBLE);
                                    loadingCountText.setText(getResources().getString(R.string.loading_with_count, loadAdapter.getCount()));
                                } else {
                                    loadingPanel.setVisibility(View.GONE);
                                    spaceNotEnoughView.setVisibility(View.GONE);
                                    separateView.setVisibility(View.VISIBLE);
                                }
                                /**
                                 * 清空事件，立即更新红点
                                 */
                                if (MainTabActivity.getInstance() != null) {
                                    MainTabActivity.getInstance().setRedBadge(loadAdapter.getCount());
                                }
                                break;
                        }
                    }
                });
                //显示窗口
                //设置popupWindow的显示位置
                actionPopup.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                return true;
            }
        });

        //点击事件
        loadListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                LoadInfoForDB load = loadAdapter.getDataList().get(i);
                // With space marked short (spaceType 1), an upload row whose status is not 2 opens
                // the purchase prompt instead of a preview.
                if (spaceType == 1 && load.getLoadType() == 1 && load.getStatus() != 2) {
                    showSpaceNotEnoughDialog();
                    return;
                }
                //如果该条目是图片或视频
                if (load.getPicType() == 0) {
                    Intent intent = new Intent(mContext, GestureImagePagerActivity.class);
                    Bundle bundle = new Bundle();
                    String[] images = new String[1];
                    images[0] = load.getFilePath();
                    int[] fileids = new int[1];
                    fileids[0] = load.getFileID();
                    bundle.putStringArray("intent_images", images);
                    bundle.putInt("intent_folderid", load.getFolderID());
                    bundle.putIntArray("intent_fileids", fileids);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else if (load.getPicType() == 1 || load.getPicType() == 2) {
                    String filePath = load.getFilePath();
                    //如果本地存在该文件
                    if (filePath != null && new File(filePath).exists()) {
                        filePath = "file://" + filePath;
                        JCVideoPlayer.toFullscreenActivity(mContext, filePath, filePath, load.getFileName());
                    } else if (filePath != null && !filePath.contains("DD.")) {
                        //无网络提醒
                        if (!AppUtils.isNetworkAvailable(mContext)) {
                            AppUtils.showNoNetworkDialog(mContext);
                            return;
                        }
                        JCVideoPlayer.toFullscreenActivity(mContext, filePath, filePath, load.getFileName());
                    }
                }
            }
        });

        //点击事件
        completeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // When the vipExpireKey preference is 1, finished items cannot be opened and the
                // purchase prompt is shown instead.
                if (mPreferences.getInt(AppConstants.vipExpireKey, 0) == 1) {
                    showSpaceNotEnoughDialog();
                    return;
                }
                LoadInfoForDB load = completeAdapter.getDataList().get(i);
                //如果该条目是图片
                if (load.getPicType() == 0) {
                    Intent intent = new Intent(mContext, GestureImagePagerActivity.class);
                    Bundle bundle = new Bundle();
                    String[] images = new String[1];
                    images[0] = load.getFilePath();
                    bundle.putStringArray("intent_images", images);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else if (load.getPicType() == 1 || load.getPicType() == 2) {
                    String filePath = "file://" + load.getFilePath();
                    JCVideoPlayer.toFullscreenActivity(mContext, filePath, filePath, load.getFileName());
                }
            }
        });

        //全部暂停/继续事件
        pauseText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pausing all: each row with status 1 or 2 is set to 3 with its speed text cleared
                // and saved. Then both services get pause value 2, so both are told whatever row
                // types are present.
                if (!paused) {
                    paused = true;
                    Intent pauseUploadIntent = new Intent(mContext, UploadService.class);
                    Intent pauseDownloadIntent = new Intent(mContext, DownloadService.class);
                    pauseText.setText(R.string.load_continue);
                    pauseUploadIntent.putExtra("intent_load_pause", 2);
                    pauseDownloadIntent.putExtra("intent_load_pause", 2);
                    List<LoadInfoForDB> loadInfoList = loadAdapter.getDataList();
                    for (LoadInfoForDB load : loadInfoList) {
                        if (load.getStatus() == 1 || load.getStatus() == 2) {
                            load.setStatus(3);        //暂停任务
                            load.setUploadSpeed("");
                            load.update(load.getId());
                        }
                    }
                    mContext.startService(pauseUploadIntent);
                    mContext.startService(pauseDownloadIntent);
                    // The adapter holds the same row objects that were just changed, so a redraw
                    // shows the new statuses without reloading.
                    loadAdapter.notifyDataSetChanged();
                } else {
                    //无网络提醒
                    if (!AppUtils.isNetworkAvailable(mContext)) {
                        AppUtils.showNoNetworkDialog(mContext);
                        return;
                    }
                    //无wifi
                    if (!AppUtils.isWifiConnected(mContext)) {
                        //如果没有提醒过。
                        if (!AppConstants.isVipDialogShown) {
                            showNoWifiUploadDialog();
                            return;
                        }
                    }
                    resumeAll();
                }
            }
        });

        //单条暂停/继续事件
        loadAdapter.setOnItemViewClickListener(R.id.fl_pause_panel, new AdapterCallbacks.ItemActionListener() {
            @Override
            public void onItemAction(View baseAdapterView, View viewInsideItem, Integer positionForData, Object objectForData) {
                selectedPosition = positionForData;
                LoadInfoForDB load = loadAdapter.getDataList().get(selectedPosition);
                int status;
                Intent loadIntent;
                // The old status is kept because only a row that was at 2 needs the service told
                // to stop. A row at 1 just has its saved status changed to 3.
                if (load.getStatus() == 1 || load.getStatus() == 2) {
                    status = load.getStatus();
                    loadIntent = new Intent();
                    if (load.getLoadType() == 1) {
                        loadIntent.setClass(mContext, UploadService.class);
                    } else if (load.getLoadType() == 2) {
                        loadIntent.setClass(mContext, DownloadService.class);
                    }
                    load.setStatus(3);
                    load.setUploadSpeed("");
                    loadIntent.putExtra("intent_load_pause", 1);       //通知暂停
                    int updatedRow = load.update(load.getId());
                    // The service call and the refresh happen only if LitePal reports at least one
                    // updated row. With 0 rows updated, nothing visible changes.
                    if (updatedRow > 0) {
                        if (status == 2) {
                            startService(loadIntent);
                        }
                        loadAdapter.notifyDataSetChanged();
                        updatePauseButton();
                    }
                } else if (load.getStatus() == 3 || load.getStatus() == 4) {
                    //无网络提醒
                    if (!AppUtils.isNetworkAvailable(mContext)) {
                        AppUtils.showNoNetworkDialog(mContext);
                        return;
                    }
                    //无wifi
                    if (!AppUtils.isWifiConnected(mContext)) {
                        //如果没有提醒过。
                        if (!AppConstants.isVipDialogShown) {
                            showNoWifiResumeDialog();
                            return;
                        }
                    }
                    // resumeItem reads selectedPosition, which was set at the top of this
                    // callback.
                    resumeItem();
                }
            }
        });

        //空间不足提示购买
        spaceNotEnoughView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the VIP centre with buy type 1. The prompt dialog below opens it without
                // that extra.
                Intent intent = new Intent(mContext, VIPCenterFragmentActivty.class);
                intent.putExtra("intent_buy_type", 1);
                startActivity(intent);
            }
        });
    }

    //无wifi续传提示
    private void showNoWifiUploadDialog() {
        AlertDialog.Builder builder = AppUtils.createAlertBuilder(mContext);
        builder.setMessage(R.string.dialog_upload_no_wifi)
                .setPositiveButton(R.string.continue_upload, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        AppConstants.isVipDialogShown = true;
                        resumeAll();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    //全部继续
    private void resumeAll() {
        // Sets every row with status 3 or 4 to 1 and saves it. Then both services are started with
        // no pause extra. The paused flag and label switch even if no row changed.
        paused = false;
        Intent pauseUploadIntent = new Intent(mContext, UploadService.class);
        Intent pauseDownloadIntent = new Intent(mContext, DownloadService.class);
        pauseText.setText(R.string.pause);
        List<LoadInfoForDB> loadInfoList = loadAdapter.getDataList();
        for (LoadInfoForDB load : loadInfoList) {
            if (load.getStatus() == 3 || load.getStatus() == 4) {
                load.setStatus(1);        //开始任务
                load.update(load.getId());
            }
        }
        mContext.startService(pauseUploadIntent);
        mContext.startService(pauseDownloadIntent);
        loadAdapter.notifyDataSetChanged();
    }

    //无wifi单个继续提示
    private void showNoWifiResumeDialog() {
        AlertDialog.Builder builder = AppUtils.createAlertBuilder(mContext);
        builder.setMessage(R.string.dialog_upload_no_wifi)
                .setPositiveButton(R.string.continue_upload, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        AppConstants.isVipDialogShown = true;
                        resumeItem();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    //单个继续
    private void resumeItem() {
        // Sets the row to status 1 and starts the service matching its loadType (1 upload, 2
        // download). If loadType is neither, the intent has no target class. The service is
        // started only when the update touched a row.
        LoadInfoForDB load = loadAdapter.getDataList().get(selectedPosition);
        Intent loadIntent = new Intent();
        if (load.getLoadType() == 1) {
            loadIntent.setClass(mContext, UploadService.class);
        } else if (load.getLoadType() == 2) {
            loadIntent.setClass(mContext, DownloadService.class);
        }
        load.setStatus(1);
        int updatedRow = load.update(load.getId());
        if (updatedRow > 0) {
            startService(loadIntent);
            loadAdapter.notifyDataSetChanged();
            // The button label is recomputed because this row may be the first one no longer
            // paused.
            updatePauseButton();
        }
    }

    //清空提示
    private void showClearAllDialog() {
        AlertDialog.Builder builder = AppUtils.createAlertBuilder(mContext);
        builder.setMessage(R.string.dialog_clear_all)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // Deletes every status-6 row in the database, the same set getFinishedList
                        // returns, not just the rows shown. No files are deleted here.
                        DataSupport.deleteAll(LoadInfoForDB.class, " status = ?", "6");
                        completeAdapter.setDataList(null);
                        // The count text is not updated because the whole panel is hidden.
                        completePanel.setVisibility(View.GONE);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    //删除当前一条删除提醒
    private void showDeleteDialog() {
        AlertDialog.Builder builder = AppUtils.createAlertBuilder(mContext);
        builder.setMessage(R.string.dialog_delete)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // Only the database row is removed; unlike the unfinished delete, no files
                        // are touched. The adapter row is then dropped and the count is set from
                        // what remains.
                        DataSupport.delete(LoadInfoForDB.class, completeAdapter.getDataList().get(selectedPosition).getId());
                        completeAdapter.removeItem(selectedPosition);
                        if (completeAdapter.getCount() > 0) {
                            completePanel.setVisibility(View.VISIBLE);
                            completeCountText.setText(getResources().getString(R.string.complete_with_count, completeAdapter.getCount()));
                        } else {
                            completePanel.setVisibility(View.GONE);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * A non-cancelable prompt, so the back key does not close it; only the close icon or the
     * button does. The panel is sized from the screen: on a 1920 by 1080 screen, height is 1920 *
     * 2 / 3 = 1280 and width is 1080 * 3 / 4 = 810.
     */
    private void showSpaceNotEnoughDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.dialog_translucent);
        View v = LayoutInflater.from(mContext).inflate(R.layout.view_prompt_dlg, null);
        builder.setView(v);
        builder.setCancelable(false);
        TextView title = (TextView) v.findViewById(R.id.tv_title);
        TextView content = (TextView) v.findViewById(R.id.tv_content);
        TextView confirm1 = (TextView) v.findViewById(R.id.tv_confirm1);
        ImageView closeIcon = (ImageView) v.findViewById(R.id.iv_close);
        LinearLayout promptPanel = (LinearLayout) v.findViewById(R.id.ll_prompt_panel);
        // The layout params object is changed in place; no setLayoutParams call follows.
        ViewGroup.LayoutParams lp = promptPanel.getLayoutParams();
        lp.height = AppUtils.getScreenHeight(mContext) * 2 / 3;
        lp.width = AppUtils.getScreenWidth(mContext) * 3 / 4;

        title.setText(R.string.space_not_enough_tip_title);
        content.setText(R.string.space_not_enough_tip_content);
        confirm1.setText(R.string.space_not_enough_tip_buttontext);

        confirm1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // promptDialog is read when the click happens, after the assignment below, so it
                // refers to this dialog.
                promptDialog.dismiss();

                Intent intent = new Intent(mContext, VIPCenterFragmentActivty.class);
                startActivity(intent);
            }
        });

        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promptDialog.dismiss();
            }
        });

        // Kept in a field so the button listeners above can dismiss it.
        promptDialog = builder.create();
        promptDialog.show();
    }

    /**
     * 广播接收器
     */
    private class LoadBroadcastReceiver extends BroadcastReceiver {
        /**
         * Handles the load action sent through LocalBroadcastManager. If "intent_broadcast" is
         * missing, the type defaults to 1.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.fenbera.safephotopro.load")) {
                int broadcastType = intent.getIntExtra("intent_broadcast", 1);
                if (broadcastType == 0 || broadcastType == 1) {
                    // Type 0 also scrolls to the top. post defers the scroll until the view's
                    // queued work runs, after the list update below has been applied.
                    if (broadcastType == 0) {       //滑动到最顶部
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.fullScroll(ScrollView.FOCUS_UP);
                            }
                        });
                    }
                    // Types 0 and 1 reload only the unfinished list. The finished list is left as
                    // it is.
                    loadList = getUnfinishedList();
                    loadAdapter.setDataList(loadList);

                    if (loadList.size() > 0) {
                        loadingPanel.setVisibility(View.VISIBLE);
                        loadingCountText.setText(getResources().getString(R.string.loading_with_count, loadList.size()));
                        updatePauseButton();
                    } else {
                        loadingPanel.setVisibility(View.GONE);
                    }
                    // The space state changes only when the extra is present. Any value other than
                    // 0 or 1 is still stored in spaceType but leaves the banner as it was.
                    if (intent.getIntExtra("intent_space_type", -1) != -1) {
                        spaceType = intent.getIntExtra("intent_space_type", -1);
                        if (spaceType == 0) {       //空间充足
                            spaceNotEnoughView.setVisibility(View.GONE);
                            separateView.setVisibility(View.VISIBLE);
                        } else if (spaceType == 1) {
                            spaceNotEnoughView.setVisibility(View.VISIBLE);
                            separateView.setVisibility(View.GONE);
                        }
                    }
                    // The badge count is the number of unfinished rows just loaded.
                    if (MainTabActivity.getInstance() != null) {
                        MainTabActivity.getInstance().setRedBadge(loadList.size());
                    }
                } else if (broadcastType == 2) {
                    loadList = getUnfinishedList();
                    loadAdapter.setDataList(loadList);
                    completeList = getFinishedList();
                    completeAdapter.setDataList(completeList);

                    if (loadList.size() > 0) {
                        loadingPanel.setVisibility(View.VISIBLE);
                        loadingCountText.setText(getResources().getString(R.string.loading_with_count, loadList.size()));
                        updatePauseButton();
                    } else {
                        loadingPanel.setVisibility(View.GONE);
                    }
                    if (completeList.size() > 0) {
                        completePanel.setVisibility(View.VISIBLE);
                        completeCountText.setText(getResources().getString(R.string.complete_with_count, completeList.size()));
                    } else {
                        completePanel.setVisibility(View.GONE);
                    }
                    /**
                     * 收到广播，立即更新红点
                     */
                    if (MainTabActivity.getInstance() != null) {
                        MainTabActivity.getInstance().setRedBadge(loadList.size());
                    }
                }
            }
        }
    }
}
