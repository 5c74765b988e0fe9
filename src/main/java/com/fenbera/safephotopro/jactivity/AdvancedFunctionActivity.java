/*
 * Shows the advanced-functions menu with two rows: one opens SecretOperationActivity directly, and
 * the other depends on mUserVip. When mUserVip is 0, a dialog offers the VIP center instead. Any
 * other value shows a RecycleBinPopup at the bottom of the screen, whose item clicks open
 * PicRecoverActivity with intent_type 0 or 1. The popup is held in a field so that its own click
 * listener can dismiss it before starting the next screen.
 */
package com.fenbera.safephotopro.jactivity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.fenbera.safephotopro.R;
import com.fenbera.safephotopro.jutil.AppUtils;
import com.fenbera.safephotopro.jview.popup.RecycleBinPopup;

public class AdvancedFunctionActivity extends BaseActivityForPrivacy {
    private RelativeLayout secretOperationRow;
    private RelativeLayout recycleBinRow;
    /**
     * Recreated on every recycle-bin tap; this field is how the item listener reaches the popup
     * that owns it.
     */
    private RecycleBinPopup popupMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_function);
        setToolBar();
        initViews();
        bindListeners();
    }

    private void initViews() {
        toolbar_iv_left.setVisibility(View.VISIBLE);
        toolbar_title.setText(R.string.advanced_function);
        secretOperationRow = findViewById(R.id.rl_secret_operation);
        recycleBinRow = findViewById(R.id.rl_recycle_bin);

    }

    private void bindListeners() {

        toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replays a back key press through onKeyDown so the arrow behaves like the
                // hardware back key.
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                AdvancedFunctionActivity.this.onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });

        secretOperationRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, SecretOperationActivity.class);
                startActivity(intent);
            }
        });

        recycleBinRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a value of exactly 0 shows the VIP dialog; every other value, including
                // negative ones, opens the popup.
                if (mUserVip == 0) {
                    showVipDialog();
                } else {
                    popupMenu = new RecycleBinPopup(mContext,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Closes the popup before any recovery screen is launched.
                                    if (popupMenu != null) {
                                        popupMenu.dismiss();
                                    }
                                    Intent intent = new Intent();
                                    // Both items open PicRecoverActivity and differ only in
                                    // intent_type, 0 for the picture item and 1 for the video
                                    // item; any other id just closes the popup.
                                    switch (v.getId()) {
                                        case R.id.ll_pic_recycle_bin: {
                                            intent.setClass(mContext, PicRecoverActivity.class);
                                            intent.putExtra("intent_type", 0);
                                            startActivity(intent);
                                        }
                                        break;
                                        case R.id.ll_video_recycle_bin: {
                                            intent.setClass(mContext, PicRecoverActivity.class);
                                            intent.putExtra("intent_type", 1);
                                            startActivity(intent);
                                        }
                                        break;
                                    }
                                }
                            }
                    );
                    // Placed in the tapped row's window with zero offsets, so it sits at the
                    // bottom centre.
                    popupMenu.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                }
            }
        });
    }

    /**
     * Offers the VIP center; either button dismisses the dialog first, and cancel does nothing
     * more.
     */
    private void showVipDialog() {
        AlertDialog.Builder builder = AppUtils.createAlertBuilder(mContext);
        builder.setMessage(R.string.dialog_advanced_function_vip)
                .setPositiveButton(R.string.open_vip, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        Intent intent = new Intent(mContext, VIPCenterFragmentActivty.class);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
