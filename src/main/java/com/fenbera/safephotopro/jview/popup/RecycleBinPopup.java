/*
 * Lets the user open the picture recycle bin, open the video recycle bin, or cancel, in a dimmed
 * bottom popup. The caller's single click listener receives all three rows and must check which
 * view was clicked. A tap landing above the panel is converted into a cancel click, so the
 * listener also handles outside taps.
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
public class RecycleBinPopup extends BasePopupWindow {
    private LinearLayout picRecycleBinLayout, videoRecycleBinLayout, cancelLayout;

    public RecycleBinPopup(Context context, View.OnClickListener itemsOnClick) {
        // Requires an Activity context because of the cast.
        super((Activity) context, R.layout.ppw_recycle_bin_dialog);
        picRecycleBinLayout = contentView.findViewById(R.id.ll_pic_recycle_bin);
        videoRecycleBinLayout = contentView.findViewById(R.id.ll_video_recycle_bin);
        cancelLayout = contentView.findViewById(R.id.ll_cancel);

        // 设置按钮监听
        picRecycleBinLayout.setOnClickListener(itemsOnClick);
        videoRecycleBinLayout.setOnClickListener(itemsOnClick);
        cancelLayout.setOnClickListener(itemsOnClick);

        // With pop_layout's top at 390, an ACTION_UP at y 250 clicks cancel and one at y 420 does
        // nothing. Returning true for every action keeps the gesture flowing here. The listener,
        // not the popup, closes it.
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
