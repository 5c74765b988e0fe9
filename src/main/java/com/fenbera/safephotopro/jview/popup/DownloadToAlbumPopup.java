/*
 * Lets the user choose between downloading to the album, downloading into the app, or cancelling,
 * in a dimmed bottom popup. All three rows report to one caller listener, which tells them apart
 * by the clicked view. A tap above the panel is converted into a cancel click, so the listener
 * sees it like the cancel row.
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
public class DownloadToAlbumPopup extends BasePopupWindow {
    private LinearLayout downloadAlbumLayout, downloadToAppLayout, cancelLayout;

    public DownloadToAlbumPopup(Context context, View.OnClickListener itemsOnClick) {
        // The cast means only an Activity may be passed as context.
        super((Activity) context, R.layout.ppw_download_to_album_dialog);
        downloadAlbumLayout = contentView.findViewById(R.id.ll_download_album);
        downloadToAppLayout = contentView.findViewById(R.id.ll_download_to_app);
        cancelLayout = contentView.findViewById(R.id.ll_cancel);
        // 设置按钮监听
        downloadAlbumLayout.setOnClickListener(itemsOnClick);
        downloadToAppLayout.setOnClickListener(itemsOnClick);
        cancelLayout.setOnClickListener(itemsOnClick);

        // With pop_layout's top at 520, an ACTION_UP at y 300 clicks the cancel row and one at y
        // 600 is ignored. Every action returns true so the gesture keeps arriving here. The popup
        // itself is not dismissed here.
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
