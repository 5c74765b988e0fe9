/*
 * Presents upload choices in a dimmed bottom popup: record sound, phone shoot, upload picture,
 * upload video, and cancel. A flag decides whether the record-sound and phone-shoot rows appear.
 * Every row reports to one caller listener, which must tell rows apart by the clicked view. A tap
 * above the panel is forwarded as a cancel click, so outside taps reach the same listener.
 */
package com.fenbera.safephotopro.jview.popup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.fenbera.safephotopro.R;

@SuppressLint({"InflateParams", "ClickableViewAccessibility"})
public class UploadTypePopup extends BasePopupWindow {
    private LinearLayout recordSoundLayout, phoneShootLayout, uploadPicLayout, uploadVideoLayout, cancelLayout;

    public UploadTypePopup(Context context, boolean showPhoneFeatures, View.OnClickListener itemsOnClick) {
        // The context is cast to Activity, so passing any other Context fails.
        super((Activity) context, R.layout.ppw_upload_type_dialog);
        recordSoundLayout = contentView.findViewById(R.id.ll_record_sound);
        phoneShootLayout = contentView.findViewById(R.id.ll_phone_shoot);
        uploadPicLayout = contentView.findViewById(R.id.ll_upload_pic);
        uploadVideoLayout = contentView.findViewById(R.id.ll_upload_video);
        cancelLayout = contentView.findViewById(R.id.ll_cancel);

        // 设置按钮监听
        if (showPhoneFeatures) {
            phoneShootLayout.setVisibility(View.VISIBLE);
            recordSoundLayout.setVisibility(View.VISIBLE);
        } else {
            phoneShootLayout.setVisibility(View.GONE);
            recordSoundLayout.setVisibility(View.GONE);
        }
        recordSoundLayout.setOnClickListener(itemsOnClick);
        phoneShootLayout.setOnClickListener(itemsOnClick);
        uploadPicLayout.setOnClickListener(itemsOnClick);
        uploadVideoLayout.setOnClickListener(itemsOnClick);
        cancelLayout.setOnClickListener(itemsOnClick);

        // An ACTION_UP above pop_layout's top clicks the cancel row; for example, top 300 with y
        // 110 triggers it. Returning true for every action keeps the rest of the gesture coming
        // here. Whether the popup closes depends on the listener.
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int top = contentView.findViewById(R.id.pop_layout).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < top) {
                        cancelLayout.performClick();
                    }
                }
                return true;
            }
        });
    }
}
