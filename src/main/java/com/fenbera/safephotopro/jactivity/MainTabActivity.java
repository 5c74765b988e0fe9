/*
 * Hosts the main screen: a TabHost with four embedded activities (PrivacyFolderActivity twice,
 * with intent_type 0 and 1, then TransmitActivity and AccountActivity), driven by a custom bottom
 * bar, plus an upload button that opens popups for picking from the album, shooting a photo or
 * video, or recording sound. onCreate must run initTabs before addTabs and initPopups, because
 * both use tabHost and uploadButton, which initTabs looks up. Album and camera flows start with
 * request codes 103, 111 and 112. onActivityResult turns camera results into LoadInfoForDB rows,
 * switches to the transmit tab and sends a local "load" broadcast. A static instance exposes badge
 * updates, opening the upload menu and selecting the transmit tab.
 */
package com.fenbera.safephotopro.jactivity;

import android.Manifest;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.fenbera.safephotopro.R;
import com.fenbera.safephotopro.japplication.AppConstants;
import com.fenbera.safephotopro.jdata.LoadInfoForDB;
import com.fenbera.safephotopro.jservice.UploadService;
import com.fenbera.safephotopro.jview.popup.PhoneShootPopup;
import com.fenbera.safephotopro.jview.popup.UploadTypePopup;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * 主页
 */

public class MainTabActivity extends TabActivity implements View.OnClickListener {
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever no
     * MainTabActivity is alive and callers must check for null.
     */
    private static MainTabActivity instance;

    public static MainTabActivity getInstance() {
        return instance;
    }

    /**
     * Index of the selected tab, matching the order in which addTabs adds them: 0 pic, 1 video, 2
     * upload (transmission), 3 account.
     */
    private int currentTab = 0;
    private TabHost tabHost;
    private View picTab;
    private View videoTab;
    private View transmitTab;
    private View accountTab;
    private Context context;
    /**
     * Opened on the private "pre_calc" preferences file. It holds the is_open_shoot flag, the
     * photo and video name counters, and the upload tokens copied into new records.
     */
    protected SharedPreferences prefs;
    private LinearLayout uploadButton;
    private UploadTypePopup uploadPopup;
    private PhoneShootPopup cameraPopup;
    /**
     * Path of the photo file handed to the camera. It is written when the capture is launched and
     * read back in onActivityResult for request code 111, so it must keep its value between those
     * two calls.
     */
    private String picPath = "";
    /**
     * Path of the last recorded video, taken from the "intent_path" extra of the request-112
     * result; it is only overwritten when that result carries data.
     */
    private String videoPath = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maintab);
        instance = this;
        context = this;
        prefs = getSharedPreferences("pre_calc", Context.MODE_PRIVATE);
        initTabs();
        addTabs();
        initPopups();
    }

    /**
     * Starts UploadService on every resume; if the service is already running, Android delivers
     * another start command to it rather than creating a second instance.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = new Intent(context, UploadService.class);
        startService(intent);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    /**
     * Looks up the custom bottom-bar items and the upload button, gives each item its icon and
     * label, and highlights the current tab. These views are separate from the indicators built in
     * addTab; clicks on them go through onClick, which switches the TabHost by index.
     */
    private void initTabs() {
        tabHost = this.getTabHost();
        picTab = findViewById(R.id.view_item0);
        videoTab = findViewById(R.id.view_item1);
        transmitTab = findViewById(R.id.view_item2);
        accountTab = findViewById(R.id.view_item3);
        uploadButton = (LinearLayout) findViewById(R.id.ll_upload);

        ((ImageView) picTab.findViewById(R.id.tab_item_icon)).setImageResource(R.drawable.tab_first_selector);
        ((TextView) picTab.findViewById(R.id.tab_item_name)).setText(R.string.tab_pic);
        ((ImageView) videoTab.findViewById(R.id.tab_item_icon)).setImageResource(R.drawable.tab_second_selector);
        ((TextView) videoTab.findViewById(R.id.tab_item_name)).setText(R.string.tab_video);
        ((ImageView) transmitTab.findViewById(R.id.tab_item_icon)).setImageResource(R.drawable.tab_third_selector);
        ((TextView) transmitTab.findViewById(R.id.tab_item_name)).setText(R.string.tab_transmission);
        ((ImageView) accountTab.findViewById(R.id.tab_item_icon)).setImageResource(R.drawable.tab_forth_selector);
        ((TextView) accountTab.findViewById(R.id.tab_item_name)).setText(R.string.tab_account);

        // All four bar items share this class's onClick, which tells them apart by view id.
        picTab.setOnClickListener(this);
        videoTab.setOnClickListener(this);
        transmitTab.setOnClickListener(this);
        accountTab.setOnClickListener(this);

        updateTabSelection(currentTab);

        // 设置小红点
        List<LoadInfoForDB> loadItems = DataSupport.where("status <> ?", "6").find(LoadInfoForDB.class);
        // The badge count is the number of LoadInfoForDB rows whose status is anything other than
        // 6; for example, three such rows show "3" on the transmit item.
        setRedBadge(loadItems.size());
    }


    /**
     * Builds the camera popup once and installs the upload-button handler. Each option runs its
     * action only after Acp reports the needed permissions granted; the onDenied bodies are empty,
     * so a refusal leaves the screen unchanged.
     */
    private void initPopups() {
        cameraPopup = new PhoneShootPopup(context, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cameraPopup != null) {
                    cameraPopup.dismiss();
                }
                Intent intent = new Intent();
                switch (v.getId()) {
                    case R.id.ll_take_pic:
                        Acp.getInstance(context).request(new AcpOptions.Builder()
                                        .setPermissions(new String[]{Manifest.permission.CAMERA})
                                        .setDeniedMessage(context.getString(R.string.denied_msg_camera))
                                        .setRationalMessage(context.getString(R.string.ration_msg_camera))
                                        .build(),
                                new AcpListener() {
                                    @Override
                                    public void onDenied(List<String> deniedPermissions) {
                                    }

                                    @Override
                                    public void onGranted() {
                                        // AppConstants.imageDir is joined directly to the file
                                        // name below, so it has to end with a path separator for
                                        // the file to land inside the directory.
                                        File temp = new File(AppConstants.imageDir);
                                        if (!temp.exists()) {
                                            temp.mkdirs();
                                        }

                                        // A millisecond timestamp keeps successive capture files
                                        // distinct, giving names of the form pic_<millis>.jpg.
                                        String picName = "pic_" + System.currentTimeMillis() + ".jpg";
                                        picPath = AppConstants.imageDir + picName;
                                        File f = new File(picPath);
                                        // A failure to create the file is swallowed; the
                                        // f.exists() check below then skips launching the camera,
                                        // so nothing visible happens.
                                        try {
                                            f.createNewFile();
                                        } catch (Exception e) {
                                        }
                                        if (f.exists()) {
                                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                            Uri uri;
                                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                                                uri = FileProvider.getUriForFile(context, getPackageName() + ".fileprovider", f);
                                            } else {
                                                uri = Uri.fromFile(f);
                                            }

                                            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                                            // Request code 111 is matched in onActivityResult,
                                            // which saves the photo found at picPath.
                                            startActivityForResult(intent, 111);
                                            // The static BaseActivity flag is raised while the
                                            // camera app is in front and lowered 500 ms after its
                                            // result reaches onActivityResult.
                                            BaseActivity.mIsPausePrivate = true;
                                        }
                                    }
                                });
                        break;
                    case R.id.ll_take_video:
                        Acp.getInstance(context).request(new AcpOptions.Builder()
                                        .setPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})
                                        .setDeniedMessage(context.getString(R.string.denied_msg_camera_audio))
                                        .setRationalMessage(context.getString(R.string.ration_msg_camera_audio))
                                        .build(),
                                new AcpListener() {
                                    @Override
                                    public void onDenied(List<String> deniedPermissions) {
                                    }

                                    @Override
                                    public void onGranted() {
                                        // The result for request code 112 is read in
                                        // onActivityResult, which takes the file path from the
                                        // "intent_path" extra.
                                        Intent intent = new Intent(context, RecorderVideoActivity.class);
                                        startActivityForResult(intent, 112);
                                    }
                                });
                        break;
                }
            }
        });

        // The upload popup is rebuilt on every tap so it picks up the current "is_open_shoot"
        // preference, which is false when unset.
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                uploadPopup = new UploadTypePopup(context, prefs.getBoolean("is_open_shoot", false), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (uploadPopup != null) {
                            uploadPopup.dismiss();
                        }
                        // This single Intent is captured by the permission callbacks below and
                        // filled in only once permission is granted.
                        Intent intent = new Intent();
                        switch (v.getId()) {
                            case R.id.ll_upload_pic:
                                Acp.getInstance(context).request(new AcpOptions.Builder()
                                                .setPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE})
                                                .setDeniedMessage(context.getString(R.string.denied_msg_storage))
                                                .setRationalMessage(context.getString(R.string.ration_msg_storage))
                                                .build(),
                                        new AcpListener() {
                                            @Override
                                            public void onDenied(List<String> deniedPermissions) {
                                            }

                                            @Override
                                            public void onGranted() {
                                                // Both album options open the same grid with
                                                // intent_is_upload set and differ only in
                                                // intent_type: 0 for pictures, 1 for videos. Both
                                                // use request code 103.
                                                intent.setClass(context, AlbumImageGridActivity.class);
                                                intent.putExtra("intent_is_upload", true);
                                                intent.putExtra("intent_type", 0);
                                                startActivityForResult(intent, 103);
                                            }
                                        });
                                break;
                            case R.id.ll_upload_video:
                                Acp.getInstance(context).request(new AcpOptions.Builder()
                                                .setPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE})
                                                .setDeniedMessage(context.getString(R.string.denied_msg_storage))
                                                .setRationalMessage(context.getString(R.string.ration_msg_storage))
                                                .build(),
                                        new AcpListener() {
                                            @Override
                                            public void onDenied(List<String> deniedPermissions) {
                                            }

                                            @Override
                                            public void onGranted() {
                                                intent.setClass(context, AlbumImageGridActivity.class);
                                                intent.putExtra("intent_is_upload", true);
                                                intent.putExtra("intent_type", 1);
                                                startActivityForResult(intent, 103);
                                            }
                                        });
                                break;
                            case R.id.ll_phone_shoot:
                                // Opens the camera popup built above, anchored at the bottom
                                // centre like the upload popup.
                                cameraPopup.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                                break;
                            case R.id.ll_record_sound:
                                // Sound recording starts with no permission request and no result
                                // handling here.
                                intent.setClass(context, RecordSoundActivity.class);
                                startActivity(intent);
                                break;
                        }
                    }
                });

                uploadPopup.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });
    }

    /**
     * The tab order fixes the indices used by currentTab and onClick: pic 0, video 1, upload 2,
     * account 3. The two folder tabs use the same activity and are told apart by intent_type.
     */
    private void addTabs() {
        Intent picIntent = new Intent(this, PrivacyFolderActivity.class);
        picIntent.putExtra("intent_type", 0);
        addTabRes("pic", R.string.tab_pic, picIntent, R.drawable.tab_first_selector);

        Intent videoIntent = new Intent(this, PrivacyFolderActivity.class);
        videoIntent.putExtra("intent_type", 1);
        addTabRes("video", R.string.tab_video, videoIntent, R.drawable.tab_second_selector);

        Intent transIntent = new Intent(this, TransmitActivity.class);
        addTabRes("upload", R.string.tab_transmission, transIntent, R.drawable.tab_third_selector);

        Intent accountIntent = new Intent(this, AccountActivity.class);
        addTabRes("account", R.string.tab_account, accountIntent, R.drawable.tab_forth_selector);

        tabHost.setCurrentTab(currentTab);
    }


    private void addTabRes(String tag, int labelId, Intent intent, int drawableId) {
        Resources res = getResources();
        String label = res.getString(labelId);
        addTab(tag, label, intent, drawableId);
    }


    /**
     * Inflates a fresh indicator view for each tab without a parent. It registers the tab with the
     * given tag and an Intent as content, so TabHost launches that activity inside the tab.
     */
    private void addTab(String tag, String label, Intent intent, int drawableId) {
        View indicator = LayoutInflater.from(this).inflate(R.layout.view_main_tab_item, null);
        ImageView item_icon = (ImageView) indicator.findViewById(R.id.tab_item_icon);
        item_icon.setImageResource(drawableId);
        TextView item_name = (TextView) indicator.findViewById(R.id.tab_item_name);
        item_name.setText(label);
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag).setIndicator(indicator).setContent(intent);
        tabHost.addTab(tabSpec);
    }

    /**
     * Switches the TabHost and the bottom-bar highlight only when a different item is tapped;
     * tapping the current item does nothing.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.view_item0:
                if (currentTab != 0) {
                    currentTab = 0;
                    tabHost.setCurrentTab(currentTab);
                    updateTabSelection(currentTab);
                }
                break;
            case R.id.view_item1:
                if (currentTab != 1) {
                    currentTab = 1;
                    tabHost.setCurrentTab(currentTab);
                    updateTabSelection(currentTab);
                }
                break;
            case R.id.view_item2:
                if (currentTab != 2) {
                    currentTab = 2;
                    tabHost.setCurrentTab(currentTab);
                    updateTabSelection(currentTab);
                }
                break;
            case R.id.view_item3:
                if (currentTab != 3) {
                    currentTab = 3;
                    tabHost.setCurrentTab(currentTab);
                    updateTabSelection(currentTab);
                }
                break;
        }
    }

    /**
     * Highlights exactly one bar item for values 0 to 3; any other value leaves the highlight
     * unchanged. The parameter shadows the field of the same name.
     */
    private void updateTabSelection(int currentTab) {
        if (currentTab == 0) {
            picTab.setSelected(true);
            videoTab.setSelected(false);
            transmitTab.setSelected(false);
            accountTab.setSelected(false);
        } else if (currentTab == 1) {
            picTab.setSelected(false);
            videoTab.setSelected(true);
            transmitTab.setSelected(false);
            accountTab.setSelected(false);
        } else if (currentTab == 2) {
            picTab.setSelected(false);
            videoTab.setSelected(false);
            transmitTab.setSelected(true);
            accountTab.setSelected(false);
        } else if (currentTab == 3) {
            picTab.setSelected(false);
            videoTab.setSelected(false);
            transmitTab.setSelected(false);
            accountTab.setSelected(true);
        }
    }

    /**
     * The update is posted with runOnUiThread, so this can be called from any thread. A count
     * above zero shows the number, e.g. 2 gives "2"; zero or below clears and hides the badge. If
     * the transmit item has no tv_tip_red view, nothing happens.
     */
    public void setRedBadge(final int count) {
        // 小红点
        final TextView badgeView = (TextView) transmitTab.findViewById(R.id.tv_tip_red);
        if (badgeView != null) {
            this.runOnUiThread(new Runnable() {
                public void run() {
                    if (count > 0) {
                        badgeView.setText(count + "");
                        badgeView.setVisibility(View.VISIBLE);
                    } else {
                        badgeView.setText("");
                        badgeView.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Simulates a tap on the upload button, whose listener builds and shows the upload popup.
     */
    public void openUploadMenu() {
        uploadButton.performClick();
    }

    /**
     * Unlike onClick, this re-applies the selection even when tab 2 is already current; it is
     * called after uploads are queued in onActivityResult.
     */
    public void selectTransmitTab() {
        currentTab = 2;
        tabHost.setCurrentTab(currentTab);
        updateTabSelection(currentTab);
    }

    /**
     * 返回键 跳转到计算器页面
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean dispatchKeyEvent = false;
        // Only the back key's down event is intercepted; returning true consumes it so the default
        // back handling does not run for it. Every other event takes the normal dispatch path.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            Intent intent = new Intent(context, CalcActivity.class);
            startActivity(intent);
            dispatchKeyEvent = true;
        } else {
            dispatchKeyEvent = super.dispatchKeyEvent(event);
        }
        return dispatchKeyEvent;
    }


    /**
     * Handles the three request codes started in this class. Results other than RESULT_OK are
     * ignored, except that the pause flag is still cleared for 111.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 103:
                if (resultCode == RESULT_OK) {
                    selectTransmitTab();
                    // 刷新列表
                    Intent intent = new Intent("com.fenbera.safephotopro.load");
                    intent.putExtra("intent_broadcast", 1);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                }
                break;

            case 111:
                // The flag is cleared after a 500 ms delay rather than at once, and is cleared
                // even when the capture was cancelled.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        BaseActivity.mIsPausePrivate = false;
                    }
                }, 500);

                // 拍摄照片
                if (resultCode == RESULT_OK) {

                    LoadInfoForDB loadItem = new LoadInfoForDB();
                    // Counter-based display name: with pic_name_num stored as 4, the record gets
                    // "5.jpg" and the counter becomes 5. commit writes the counter synchronously
                    // before the row is saved.
                    int count = prefs.getInt("pic_name_num", 0);
                    loadItem.setFileName((count + 1) + ".jpg");
                    prefs.edit().putInt("pic_name_num", (count + 1)).commit();
                    // Folder, load type and status match the video record below, while picType 0
                    // here and 1 there separates photos from videos. Both camera captures also set
                    // setIsMustDelLocalPath(true).
                    loadItem.setFolderID(0);
                    loadItem.setFilePath(picPath);
                    loadItem.setLoadType(1);
                    loadItem.setPicType(0);
                    loadItem.setStatus(1);
                    // File.length() returns 0 if no file exists at picPath.
                    loadItem.setSize(new File(picPath).length());
                    loadItem.setCreateTime((new Date()).getTime());
                    loadItem.setIsMustDelLocalPath(true);
                    // Upload tokens stored in preferences are copied onto the record, defaulting
                    // to empty strings when absent.
                    loadItem.setUpTokenPic(prefs.getString(AppConstants.uploadTokenPicKey, ""));
                    loadItem.setUpTokenVideo(prefs.getString(AppConstants.uploadTokenVideoKey, ""));
                    loadItem.setUpTokenID(prefs.getString(AppConstants.uploadTokenIdKey, ""));
                    loadItem.save();

                    selectTransmitTab();

                    // 刷新列表
                    Intent intent = new Intent("com.fenbera.safephotopro.load");
                    intent.putExtra("intent_broadcast", 0);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                }
                break;

            case 112:// 录像
                if (resultCode == RESULT_OK) {

                    if (data != null) {
                        videoPath = data.getStringExtra("intent_path");
                    }

                    LoadInfoForDB loadItem = new LoadInfoForDB();
                    // Same counter scheme as photos, using video_name_num and an ".mp4" name.
                    int count = prefs.getInt("video_name_num", 0);
                    loadItem.setFileName((count + 1) + ".mp4");
                    prefs.edit().putInt("video_name_num", (count + 1)).commit();
                    loadItem.setFolderID(0);
                    loadItem.setFilePath(videoPath);
                    loadItem.setLoadType(1);
                    loadItem.setPicType(1);
                    loadItem.setStatus(1);
                    loadItem.setSize(new File(videoPath).length());
                    loadItem.setCreateTime((new Date()).getTime());
                    loadItem.setIsMustDelLocalPath(true);
                    loadItem.setUpTokenPic(prefs.getString(AppConstants.uploadTokenPicKey, ""));
                    loadItem.setUpTokenVideo(prefs.getString(AppConstants.uploadTokenVideoKey, ""));
                    loadItem.setUpTokenID(prefs.getString(AppConstants.uploadTokenIdKey, ""));

                    try {
                        // Opens the video with MediaPlayer only to read its length in
                        // milliseconds; an IOException is logged and the record is saved without a
                        // duration.
                        MediaPlayer player = new MediaPlayer();
                        player.setDataSource(videoPath);
                        player.prepare();
                        loadItem.setDuration(player.getDuration());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    loadItem.save();

                    selectTransmitTab();

                    // 刷新列表
                    Intent intent = new Intent("com.fenbera.safephotopro.load");
                    intent.putExtra("intent_broadcast", 0);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                }
                break;
        }
    }
}
