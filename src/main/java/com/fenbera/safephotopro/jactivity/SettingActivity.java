/*
 * Settings screen for a private photo vault: it reads stored flags from mPreferences, binds its
 * rows, and gives each row a click handler that flips a stored boolean, opens another screen, or
 * runs a confirm dialog. onCreate must bind views in initViews before the update* methods paint
 * them, and before initListeners attaches handlers. Toggle handlers keep a boolean field and its
 * preference key equal, and redraw the matching icon after each write. Cache clearing runs on a
 * worker thread and reports back through runOnUiThread. Logout empties the stored credentials and
 * relaunches the app. The sound and skin screens return through onActivityResult to refresh their
 * labels.
 */
package com.fenbera.safephotopro.jactivity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenbera.safephotopro.R;
import com.fenbera.safephotopro.japplication.AppConstants;
import com.fenbera.safephotopro.jdata.LoadInfoForDB;
import com.fenbera.safephotopro.jutil.AppUtils;
import com.fenbera.safephotopro.jutil.AudioRecorder;
import com.fenbera.safephotopro.jutil.FileUtil;
import com.fenbera.safephotopro.jutil.UpdateChecker;
import com.fenbera.safephotopro.jview.popup.RecycleBinPopup;
import com.lzy.okgo.db.DownloadManager;
import com.lzy.okserver.OkDownload;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;

import java.io.File;
import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * Relies on mPreferences, mContext, toolbar_title and toolbar_iv_left inherited from
 * BaseActivityForPrivacy; none of them is declared here.
 */
public class SettingActivity extends BaseActivityForPrivacy {

    /**
     * Rows are looked up in initViews and get their handlers in initListeners, so initViews has to
     * run first or the listener calls would hit null fields.
     */
    private RelativeLayout changeAppnameLayout;
    private RelativeLayout soundLayout;
    private RelativeLayout skinLayout;
    private RelativeLayout clearCacheLayout;
    private RelativeLayout uploadDelPicLayout;
    private RelativeLayout updateLayout;
    private RelativeLayout aboutLayout;
    private RelativeLayout agreementLayout;
    private RelativeLayout praiseLayout;
    private RelativeLayout shareLayout;
    private RelativeLayout logoutLayout;
    private RelativeLayout shootLayout;


    private RelativeLayout secretOperationLayout;
    private RelativeLayout recycleBinLayout;
    /**
     * Views that show the current value of a setting; updateSoundTip, updateSkinTip,
     * updateDelPicIcon and updateShootIcon rewrite them from preferences or the boolean fields.
     */
    private TextView soundTip;
    private TextView skinTip;
    private TextView currentVersion;
    private TextView cacheText;
    private ImageView uploadDelPicIcon;
    private ImageView changeAppnameTip;
    private ImageView shootIcon;
    /**
     * Created on the UI thread when cache clearing starts, and dismissed from the runOnUiThread
     * callback once the worker thread finishes.
     */
    private Dialog loadingDialog;
    /**
     * Held in a field so the popup's own click handler can dismiss it; each tap on the recycle bin
     * row replaces it with a new popup.
     */
    private RecycleBinPopup recycleBinPopup;

    /**
     * Body text for the share intent, built once in onCreate from the extras of the intent that
     * started this screen.
     */
    private String shareText;
    private String shareUrl;

    /**
     * In-memory copies of the is_open_shoot and is_del_pic preferences; every handler that changes
     * one writes it back with commit and then redraws its icon, keeping field and preference in
     * step.
     */
    private boolean isOpenShoot;
    private boolean isDelPic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        setToolBar();

        // Both flags default to false when the key has never been written.
        isDelPic = mPreferences.getBoolean("is_del_pic", false);

        isOpenShoot = mPreferences.getBoolean("is_open_shoot", false);

        // With a non-empty ShareSubject, the text becomes subject, two spaces, then ShareUrl; for
        // example subject "Try this" and URL "u" give "Try this  u".
        shareText = getIntent().getStringExtra("ShareSubject");
        shareUrl = getIntent().getStringExtra("ShareUrl");
        // A null or empty subject falls back to a fixed default sentence and ignores ShareUrl
        // completely.
        if (!TextUtils.isEmpty(shareText)) {
            shareText = shareText + "  " + shareUrl;
        } else {
            shareText = "小明私密相册 - 伪装成计算器的私人云盘";
        }

        // Order matters: the update* calls below write into views that only exist after initViews;
        // initViews also measures the cache folders synchronously on the UI thread.
        initViews();
        updateDelPicIcon();
        initListeners();
        updateSoundTip();
        updateSkinTip();
        updateShootIcon();
    }

    private void initViews() {

        // Toolbar views come from the base class; the left arrow is made visible here and wired as
        // a back button in initListeners.
        toolbar_title.setText(R.string.setting);
        toolbar_iv_left.setVisibility(View.VISIBLE);

        changeAppnameLayout = (RelativeLayout) findViewById(R.id.rl_change_appname);
        soundLayout = (RelativeLayout) findViewById(R.id.rl_sound);
        skinLayout = (RelativeLayout) findViewById(R.id.rl_skin);
        clearCacheLayout = (RelativeLayout) findViewById(R.id.rl_clear_cache);
        uploadDelPicLayout = (RelativeLayout) findViewById(R.id.rl_upload_del_pic);
        updateLayout = (RelativeLayout) findViewById(R.id.rl_update);
        aboutLayout = (RelativeLayout) findViewById(R.id.rl_abount);
        agreementLayout = (RelativeLayout) findViewById(R.id.rl_agreement);
        praiseLayout = (RelativeLayout) findViewById(R.id.rl_praise);
        shareLayout = (RelativeLayout) findViewById(R.id.rl_share);
        logoutLayout = (RelativeLayout) findViewById(R.id.rl_logout);
        shootLayout = (RelativeLayout) findViewById(R.id.rl_shoot);
        secretOperationLayout = (RelativeLayout) findViewById(R.id.rl_secret_operation);
        recycleBinLayout = (RelativeLayout) findViewById(R.id.rl_recycle_bin);
        soundTip = (TextView) findViewById(R.id.tv_sound_tip);
        skinTip = (TextView) findViewById(R.id.tv_skin_tip);
        currentVersion = (TextView) findViewById(R.id.tv_current_version);
        cacheText = (TextView) findViewById(R.id.tv_cache);
        uploadDelPicIcon = (ImageView) findViewById(R.id.iv_upload_del_pic);

        changeAppnameTip = (ImageView) findViewById(R.id.iv_change_appname_tip);
        shootIcon = (ImageView) findViewById(R.id.iv_shoot_open);

        // Prefixes the version name with V, so a version name of 2.1 displays as V2.1.
        currentVersion.setText("V" + AppUtils.getVersionName(mContext));

        updateCacheSize();

        // The rename row's tip icon shows until change_app_click is true; the rename click handler
        // here only hides it for this screen instance and never writes that key.
        if (!mPreferences.getBoolean("change_app_click", false)) {
            changeAppnameTip.setVisibility(View.VISIBLE);
        } else {
            changeAppnameTip.setVisibility(View.GONE);
        }
    }

    private void updateDelPicIcon() {
        if (isDelPic) {
            uploadDelPicIcon.setImageResource(R.drawable.ico_turn_on);
        } else {
            uploadDelPicIcon.setImageResource(R.drawable.ico_turn_off);
        }
    }

    /**
     * Maps the stored soundType (default 1) to a parenthesised label; for example 5 shows "(" +
     * the dingding string + ")". A value outside 0 to 7 leaves the text as the layout set it.
     */
    private void updateSoundTip() {
        int soundType = mPreferences.getInt("soundType", 1);
        if (soundType == 0) {
            soundTip.setText("(" + getResources().getString(R.string.sound_none) + ")");
        } else if (soundType == 1) {
            soundTip.setText("(" + getResources().getString(R.string.sound1) + ")");
        } else if (soundType == 2) {
            soundTip.setText("(" + getResources().getString(R.string.sound2) + ")");
        } else if (soundType == 3) {
            soundTip.setText("(" + getResources().getString(R.string.sound3) + ")");
        } else if (soundType == 4) {
            soundTip.setText("(" + getResources().getString(R.string.sound4) + ")");
        } else if (soundType == 5) {
            soundTip.setText("(" + getResources().getString(R.string.dingding) + ")");
        } else if (soundType == 6) {
            soundTip.setText("(" + getResources().getString(R.string.tata) + ")");
        } else if (soundType == 7) {
            soundTip.setText("(" + getResources().getString(R.string.piano) + ")");
        }
    }

    private void updateSkinTip() {
        // Uses the colour int stored under skinSelectColor as the background, or the
        // btn_operation_color resource when nothing is stored.
        skinTip.setBackgroundColor(mPreferences.getInt("skinSelectColor", getResources().getColor(R.color.btn_operation_color)));
    }

    /**
     * Uses the turn_on/turn_off drawables, which differ from the ico_turn_on/ico_turn_off pair
     * used for the delete-after-upload icon.
     */
    private void updateShootIcon() {
        if (isOpenShoot) {
            shootIcon.setImageResource(R.drawable.turn_on);
        } else {
            shootIcon.setImageResource(R.drawable.turn_off);
        }
    }

    private void initListeners() {

        // Builds a BACK key-down event and passes it to onKeyDown, so the arrow follows whatever
        // back-key handling this activity or its base defines.
        toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });

        changeAppnameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ChangeAppnameActivity.class);
                startActivity(intent);

                changeAppnameTip.setVisibility(View.GONE);
            }
        });

        // Request codes 108 and 109 must match the cases in onActivityResult, which refresh the
        // label only when the child screen returns RESULT_OK.
        soundLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, SoundSelectActivity.class);
                startActivityForResult(intent, 108);
            }
        });

        skinLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, SkinSelectActivity.class);
                startActivityForResult(intent, 109);
            }
        });

        updateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new UpdateChecker(true, mContext).check();
            }
        });

        clearCacheLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showClearCacheDialog();
            }
        });

        uploadDelPicLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning the option on goes through a confirmation dialog; turning it off is
                // immediate. commit writes the preference synchronously before the icon is
                // redrawn.
                if (!isDelPic) {
                    showUploadDelPicDialog();
                } else {
                    isDelPic = false;
                    mPreferences.edit().putBoolean("is_del_pic", isDelPic).commit();
                    updateDelPicIcon();
                }
            }
        });

        aboutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The about and agreement rows both open WebViewActivity and pass a fixed page
                // address in the intent_url extra.
                Intent intent = new Intent(mContext, WebViewActivity.class);
                intent.putExtra("intent_url", "http://vault-app.example/our.html");
                startActivity(intent);
            }
        });

        agreementLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, WebViewActivity.class);
                intent.putExtra("intent_url", "http://vault-app.example/rule.html");
                startActivity(intent);
            }
        });

        praiseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the store listing for this package via a market URI; if no installed app
                // handles that scheme, startActivity throws, the catch only prints the trace, and
                // the tap does nothing.
                try {
                    Uri uri = Uri.parse("market://details?id=" + getPackageName());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(goToMarket);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plain-text send intent wrapped in a chooser; the subject is the share string
                // resource and the body is the shareText built in onCreate.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share));
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_to)));
            }
        });

        updateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new UpdateChecker(true, mContext).check();
            }
        });

        logoutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLogoutDialog();
            }
        });


        recycleBinLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap builds a new popup whose single listener handles both entries by view
                // id: intent_type 0 opens the picture recycle bin and 1 the video one, both in
                // PicRecoverActivity. The popup is dismissed first, so any other id just closes
                // it.
                recycleBinPopup = new RecycleBinPopup(mContext, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (recycleBinPopup != null) {
                            recycleBinPopup.dismiss();
                        }
                        Intent intent = new Intent();
                        switch (v.getId()) {
                            case R.id.ll_pic_recycle_bin:
                                // 照片回收站
                                intent.setClass(mContext, PicRecoverActivity.class);
                                intent.putExtra("intent_type", 0);
                                startActivity(intent);
                                break;
                            case R.id.ll_video_recycle_bin:
                                // 视频回收站
                                intent.setClass(mContext, PicRecoverActivity.class);
                                intent.putExtra("intent_type", 1);
                                startActivity(intent);
                                break;
                            default:
                                break;
                        }

                    }
                });

                // Anchors the popup to the window of the tapped row, centred horizontally at the
                // bottom, with no offset.
                recycleBinPopup.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });

        secretOperationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 秘密操作
                Intent intent = new Intent(mContext, SecretOperationActivity.class);
                startActivity(intent);

            }
        });

        shootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning the option off needs no checks. Turning it on needs camera and
                // microphone access: on Android M and later Acp requests both at runtime, and the
                // flag becomes true only in onGranted.
                if (isOpenShoot) {
                    isOpenShoot = false;
                    mPreferences.edit().putBoolean("is_open_shoot", isOpenShoot).commit();
                    updateShootIcon();
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                        Acp.getInstance(mContext).request(new AcpOptions.Builder().setPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO).setDeniedMessage(mContext.getString(R.string.denied_msg_camera_audio)).setRationalMessage(mContext.getString(R.string.ration_msg_camera_audio)).build(), new AcpListener() {
                            @Override
                            public void onGranted() {
                                isOpenShoot = true;
                                mPreferences.edit().putBoolean("is_open_shoot", isOpenShoot).commit();
                                updateShootIcon();
                                // The explanatory dialog appears only after the option has been
                                // switched on and saved, never on denial.
                                showSecretOperationDialog();
                            }

                            @Override
                            public void onDenied(List<String> list) {
                                isOpenShoot = false;
                                mPreferences.edit().putBoolean("is_open_shoot", isOpenShoot).commit();
                                updateShootIcon();
                            }
                        });

                    } else {

                        // 通过实际打开相机和录音来检测权限
                        try {
                            // Before M, permissions are granted at install time, so access is
                            // probed by opening and releasing the camera and then starting and
                            // cancelling a recording. Any exception leaves the flag false,
                            // including a device with no back-facing camera, where Camera.open
                            // returns null and the release call throws.
                            Camera.open().release();
                            AudioRecorder recorder = new AudioRecorder();
                            recorder.startRecording();
                            recorder.cancelRecording();
                            isOpenShoot = true;
                        } catch (Exception e) {
                            isOpenShoot = false;
                        }

                        // The result is persisted on both branches, but the dialog appears only
                        // when the probe succeeded.
                        mPreferences.edit().putBoolean("is_open_shoot", isOpenShoot).commit();
                        updateShootIcon();

                        if (isOpenShoot) {
                            showSecretOperationDialog();
                        }
                    }
                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Confirm requests storage read permission; once granted, the deletion runs on a new thread
     * while the UI shows a loading dialog. Denial does nothing. The dialog is not cancelable, so
     * only its two buttons close it.
     */
    private void showClearCacheDialog() {
        AlertDialog.Builder builder = AppUtils.createAlertBuilder(mContext);
        builder.setMessage(R.string.dialog_clear_cache)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Acp.getInstance(mContext).request(new AcpOptions.Builder().setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE).setDeniedMessage(mContext.getString(R.string.denied_msg_storage)).setRationalMessage(mContext.getString(R.string.ration_msg_storage)).build(), new AcpListener() {
                            @Override
                            public void onGranted() {
                                loadingDialog = AppUtils.createLoadingDialog(mContext);
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Runs off the UI thread because it deletes whole
                                        // directory trees and database rows; only the follow-up UI
                                        // changes are posted back with runOnUiThread.
                                        clearAllCache();
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                AppUtils.dismissDialog(loadingDialog);
                                                AppUtils.showToastResource(SettingActivity.this, R.string.clear_complete);
                                                // Blanks the size instead of measuring again, which
                                                // matches what updateCacheSize shows for a total of
                                                // zero.
                                                cacheText.setText("");
                                            }
                                        });
                                    }
                                }).start();
                            }

                            @Override
                            public void onDenied(List<String> list) {

                            }
                        });
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setCancelable(false);
        AlertDialog clearDialog = builder.create();
        clearDialog.show();
    }

    /**
     * Confirmation for switching delete-after-upload on; only the confirm button sets isDelPic,
     * saves it and redraws the icon, and cancel leaves it off.
     */
    private void showUploadDelPicDialog() {
        AlertDialog.Builder builder = AppUtils.createAlertBuilder(mContext);
        builder.setMessage(R.string.upload_del_pic_tip)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        isDelPic = true;
                        mPreferences.edit().putBoolean("is_del_pic", isDelPic).commit();
                        updateDelPicIcon();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Confirm blanks the user id, local password and fake password, committing synchronously so
     * the values are stored before the restart. It then finishes MainTabActivity through its
     * static instance when one exists, finishes this screen, and starts the package's launch
     * intent with CLEAR_TOP.
     */
    private void showLogoutDialog() {
        AlertDialog.Builder builder = AppUtils.createAlertBuilder(mContext);
        builder.setMessage(R.string.dialog_logout)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        SharedPreferences.Editor editor = mPreferences.edit();
                        editor.putString(AppConstants.userId, "");
                        editor.putString(AppConstants.localPwd, "");
                        editor.putString(AppConstants.localFakePwd, "");
                        editor.commit();

                        if (MainTabActivity.getInstance() != null) {
                            MainTabActivity.getInstance().finish();
                        }
                        finish();
                        // 重启 app
                        Intent intent = getPackageManager()
                                .getLaunchIntentForPackage(getPackageName());
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Informational dialog shown right after the option is enabled; its one button only closes it,
     * and it cannot be cancelled by touching outside.
     */
    private void showSecretOperationDialog() {
        AlertDialog.Builder builder = AppUtils.createAlertBuilder(mContext);
        builder.setMessage(R.string.secret_operation_tip)
                .setPositiveButton(R.string.i_know, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Deletes the internal cache and files directories, and the external ones when storage is
     * mounted. It then deletes LoadInfoForDB rows whose status column equals "6", clears the
     * download manager's records and removes all OkDownload tasks. Finally it sets
     * TransmitActivity.needRefresh so that screen reloads its list.
     */
    private void clearAllCache() {
        clearCacheDir(mContext);
        clearFilesDir(mContext);
        clearExternalCacheDir(mContext);
        // 清除私有目录文件
        clearExternalFilesDir(mContext);

        DataSupport.deleteAll(LoadInfoForDB.class, " status = ?", "6");
        DownloadManager.getInstance().clear();
        OkDownload.getInstance().removeAll();

        TransmitActivity.needRefresh = true;
    }

    /**
     * Each clear* helper hands one directory to AppUtils.deleteRecursively together with the
     * activity context.
     */
    public void clearCacheDir(Context context) {
        AppUtils.deleteRecursively(context.getCacheDir(), mContext);
    }

    public void clearFilesDir(Context context) {
        AppUtils.deleteRecursively(context.getFilesDir(), mContext);
    }

    /**
     * External directories are touched only when the storage state is MEDIA_MOUNTED; otherwise
     * getExternalCacheDir and getExternalFilesDir can return null.
     */
    public void clearExternalCacheDir(Context context) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            AppUtils.deleteRecursively(context.getExternalCacheDir(), mContext);
        }
    }

    public void clearExternalFilesDir(Context context) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            AppUtils.deleteRecursively(context.getExternalFilesDir(null), mContext);
        }
    }

    /**
     * Adds up the same four directories that clearAllCache deletes, counting the external pair
     * only when storage is mounted. A positive total is shown via FileUtil.formatSize, and zero
     * shows an empty label. It runs on the UI thread from initViews.
     */
    private void updateCacheSize() {
        File filesDir = mContext.getFilesDir();
        File cacheDir = mContext.getCacheDir();
        long totalSize = FileUtil.folderSize(filesDir) + FileUtil.folderSize(cacheDir);
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            totalSize = totalSize + FileUtil.folderSize(mContext.getExternalCacheDir()) + FileUtil.folderSize(mContext.getExternalFilesDir(null));
        }
        if (totalSize > 0) {
            String cacheSizeText = FileUtil.formatSize(totalSize);
            cacheText.setText(cacheSizeText);
        } else {
            cacheText.setText("");
        }
    }


    /**
     * Only RESULT_OK refreshes the label, so backing out of the sound or skin screen keeps the
     * label shown before.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 108:
                if (resultCode == RESULT_OK) {
                    updateSoundTip();
                }
                break;
            case 109:
                if (resultCode == RESULT_OK) {
                    updateSkinTip();
                }
                break;
            default:
                break;
        }
    }
}
