/*
 * Shows the account-and-safety settings screen and keeps its rows in step with two intent extras
 * and two stored preference flags. onCreate reads two values from the launching intent: whether a
 * fake account exists, and the bound phone number. It then reads the intrusion-capture and
 * shake-to-calc flags from mPreferences, builds the views, attaches listeners and paints both
 * toggle icons. Toggle rows write their flag back to mPreferences at once with commit and repaint
 * their icon. Rows started with startActivityForResult are answered in onActivityResult, which
 * updates the same fields and labels.
 */
package com.fenbera.safephotopro.jactivity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenbera.safephotopro.R;
import com.fenbera.safephotopro.jutil.AppUtils;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;

import java.util.List;

public class AccountAndSafeActivity extends BaseActivityForPrivacy {
    /**
     * Bound phone number from the launching intent, replaced when the phone-number screen returns;
     * null or empty means no number is bound.
     */
    private String phoneNum;
    private RelativeLayout phoneNumRow;
    private RelativeLayout realPwdRow;
    private RelativeLayout fakePwdRow;
    private RelativeLayout sysLogRow;
    private RelativeLayout intrusionCaptureRow;
    private RelativeLayout intrusionRecordRow;
    private RelativeLayout shakeToCalcRow;
    private TextView phoneNumLabel;
    private TextView phoneNumText;
    private TextView realPwdLabel;
    private TextView fakePwdLabel;
    private ImageView intrusionCaptureIcon;
    private ImageView accountSafeTipIcon;
    private ImageView shakeToCalcIcon;
    /**
     * Starts from the launching intent and becomes true once fake-account setup returns RESULT_OK;
     * it picks both the row label and which CalcActivity mode the fake-password row opens.
     */
    private boolean hasFakeAccount;
    /**
     * In-memory copy of the "intent_is_capture" preference; every change is committed right away
     * so the two stay equal.
     */
    private boolean isCaptureOn;
    /**
     * In-memory copy of the "shake_to_calc" preference, kept equal to it the same way.
     */
    private boolean isShakeToCalc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_and_safe);
        hasFakeAccount = getIntent().getBooleanExtra("intent_has_fake_account", false);
        phoneNum = getIntent().getStringExtra("intent_phonenum");
        isCaptureOn = mPreferences.getBoolean("intent_is_capture", false);
        isShakeToCalc = mPreferences.getBoolean("shake_to_calc", false);
        setToolBar();
        initViews();
        bindListeners();
        // Icons are painted only after initViews has found their ImageViews.
        updateCaptureIcon();
        updateShakeIcon();
    }

    private void initViews() {
        toolbar_iv_left.setVisibility(View.VISIBLE);
        toolbar_title.setText(R.string.account_safe);
        phoneNumRow = findViewById(R.id.rl_phonenum);
        realPwdRow = findViewById(R.id.rl_real_pwd);
        fakePwdRow = findViewById(R.id.rl_fake_pwd);
        sysLogRow = findViewById(R.id.rl_sys_log);
        intrusionCaptureRow = findViewById(R.id.rl_intrusion_capture);
        intrusionRecordRow = findViewById(R.id.rl_intrusion_capture_record);
        shakeToCalcRow = findViewById(R.id.rl_shake_to_calc);
        phoneNumLabel = (TextView) findViewById(R.id.tv_phonenum_text);
        phoneNumText = (TextView) findViewById(R.id.tv_phonenum);
        realPwdLabel = (TextView) findViewById(R.id.tv_real_pwd_text);
        fakePwdLabel = (TextView) findViewById(R.id.tv_fake_pwd_text);
        intrusionCaptureIcon = (ImageView) findViewById(R.id.iv_intrusion_capture);
        accountSafeTipIcon = (ImageView) findViewById(R.id.iv_account_safe_tip);
        shakeToCalcIcon = (ImageView) findViewById(R.id.iv_shake_to_calc);
        // The fake-password row reads as an edit action when a fake account exists and as a setup
        // action otherwise.
        if (hasFakeAccount) {
            fakePwdLabel.setText(R.string.edit_fake_pwd);
        } else {
            fakePwdLabel.setText(R.string.set_fake_account);
        }
        if (!TextUtils.isEmpty(phoneNum)) {
            phoneNumLabel.setText(R.string.change_phonenum);
            // Masks the middle of the number, keeping the first three and last four characters;
            // for example "12345678901" shows as "123****8901".
            phoneNumText.setText(phoneNum.substring(0, 3) + "****" + phoneNum.substring(phoneNum.length() - 4));
            phoneNumText.setVisibility(View.VISIBLE);
            // The tip icon shows only while no number is bound.
            accountSafeTipIcon.setVisibility(View.GONE);
        } else {
            phoneNumLabel.setText(R.string.bind_phonenum);
            phoneNumText.setVisibility(View.GONE);
            accountSafeTipIcon.setVisibility(View.VISIBLE);
        }
    }

    private void bindListeners() {

        toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar back arrow replays a synthetic back key press through onKeyDown, so
                // it takes the same path as the hardware back key.
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_BACK);
                AccountAndSafeActivity.this.onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });

        phoneNumRow.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Offline taps stop at the no-network dialog; otherwise the current number is
                // passed on, and request code 106 routes the reply to onActivityResult.
                if (!AppUtils.isNetworkAvailable(mContext)) {
                    AppUtils.showNoNetworkDialog(mContext);
                } else {
                    Intent intent = new Intent(mContext, PhoneNumActivity.class);
                    intent.putExtra("intent_phonenum", phoneNum);
                    startActivityForResult(intent, 106);
                }
            }

        });

        realPwdRow.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                if (!AppUtils.isNetworkAvailable(mContext)) {
                    AppUtils.showNoNetworkDialog(mContext);
                } else {
                    // The real-password row opens CalcActivity in mode 3 without waiting for a
                    // result, so nothing on this screen changes afterwards.
                    Intent intent = new Intent(mContext, CalcActivity.class);
                    intent.putExtra("intent_type", 3);
                    startActivity(intent);
                }
            }

        });

        fakePwdRow.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                if (!AppUtils.isNetworkAvailable(mContext)) {
                    AppUtils.showNoNetworkDialog(mContext);
                } else {
                    Intent intent = new Intent(mContext, CalcActivity.class);
                    // An existing fake account opens mode 4 with no result; otherwise mode 2
                    // starts with request code 105, whose RESULT_OK sets hasFakeAccount and
                    // relabels the row.
                    if (hasFakeAccount) {
                        intent.putExtra("intent_type", 4);
                        startActivity(intent);
                    } else {
                        intent.putExtra("intent_type", 2);
                        startActivityForResult(intent, 105);
                    }
                }
            }

        });

        intrusionCaptureRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning capture off needs no permission and is stored at once; turning it on
                // first checks camera access.
                if (isCaptureOn) {
                    isCaptureOn = false;
                    mPreferences.edit().putBoolean("intent_is_capture", isCaptureOn).commit();
                    updateCaptureIcon();
                } else {
                    if (Build.VERSION.SDK_INT >= 23) {  //Android 6.0才使用动态权限
                        // Acp runs the runtime camera permission request; its callbacks set the
                        // flag to true on grant and false on denial, and both paths persist and
                        // repaint.
                        Acp.getInstance(mContext)
                                .request(new AcpOptions.Builder()
                                        .setPermissions(new String[]{Manifest.permission.CAMERA})
                                        .setDeniedMessage(mContext.getString(R.string.denied_msg_camera))
                                        .setRationalMessage(mContext.getString(R.string.ration_msg_camera))
                                        .build(), new AcpListener()
                                {
                                    @Override
                                    public void onGranted() {
                                        isCaptureOn = true;
                                        mPreferences.edit().putBoolean("intent_is_capture", isCaptureOn).commit();
                                        updateCaptureIcon();
                                    }

                                    @Override
                                    public void onDenied(List<String> deniedPermissions) {
                                        isCaptureOn = false;
                                        mPreferences.edit().putBoolean("intent_is_capture", isCaptureOn).commit();
                                        updateCaptureIcon();
                                    }
                                });
                    } else {
                        // Without runtime permissions, camera access is probed by opening the
                        // camera and releasing it straight away; a RuntimeException from
                        // Camera.open leaves capture off.
                        try {
                            Camera mCamera = Camera.open();
                            mCamera.release();
                            isCaptureOn = true;
                        } catch (RuntimeException e) {
                            isCaptureOn = false;
                        }
                        // Stored and repainted whether the probe succeeded or not.
                        mPreferences.edit().putBoolean("intent_is_capture", isCaptureOn).commit();
                        updateCaptureIcon();
                    }
                }
            }
        });

        shakeToCalcRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shake-to-calc flips with no checks and is committed before the icon repaints.
                isShakeToCalc = !isShakeToCalc;
                mPreferences.edit().putBoolean("shake_to_calc", isShakeToCalc).commit();
                updateShakeIcon();
                onResume();
            }
        });

        intrusionRecordRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, CaptureRecordActivity.class);
                startActivity(intent);
            }
        });

    }

    /**
     * Maps isCaptureOn to the on or off drawable; nothing else repaints this icon, so every change
     * to the flag must be followed by this call.
     */
    private void updateCaptureIcon() {
        if (isCaptureOn) {
            intrusionCaptureIcon.setImageResource(R.drawable.ico_turn_on);
        } else {
            intrusionCaptureIcon.setImageResource(R.drawable.ico_turn_off);
        }
    }

    private void updateShakeIcon() {
        if (isShakeToCalc) {
            shakeToCalcIcon.setImageResource(R.drawable.ico_turn_on);
        } else {
            shakeToCalcIcon.setImageResource(R.drawable.ico_turn_off);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK replies change state; a cancelled screen leaves fields and labels as they
        // were.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 105:
                    hasFakeAccount = true;
                    fakePwdLabel.setText(R.string.edit_fake_pwd);
                    break;
                case 106:
                    // phoneNum takes the returned value even when it is empty, but the row's text,
                    // label and tip icon change only for a non-empty number, masked as in
                    // initViews.
                    if (data != null) {
                        phoneNum = data.getStringExtra("intent_phonenum");
                        if (!TextUtils.isEmpty(phoneNum)) {
                            phoneNumText.setText(phoneNum.substring(0, 3) + "****" + phoneNum.substring(phoneNum.length() - 4));
                            phoneNumLabel.setText(R.string.change_phonenum);
                            phoneNumText.setVisibility(View.VISIBLE);
                            accountSafeTipIcon.setVisibility(View.GONE);
                        }
                    }
                    break;
            }
        }
    }
}
