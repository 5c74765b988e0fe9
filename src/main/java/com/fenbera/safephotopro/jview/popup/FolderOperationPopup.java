/*
 * Shows folder actions (edit name, folder picture, delete) plus cancel in a dimmed bottom popup.
 * folderType decides whether the delete row appears. Every row shares the caller's click listener,
 * which must tell rows apart by the clicked view. A tap above the panel is forwarded as a click on
 * the cancel row.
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
public class FolderOperationPopup extends BasePopupWindow {
    private LinearLayout editFolderNameLayout, folderPicLayout, folderDeleteLayout, cancelLayout;

    public FolderOperationPopup(Context context, int folderType, View.OnClickListener itemsOnClick) {
        // The context is cast to Activity, so any other Context fails here.
        super((Activity) context, R.layout.ppw_folder_operation_dialog);

        editFolderNameLayout = contentView.findViewById(R.id.ll_edit_foldername);
        folderPicLayout = contentView.findViewById(R.id.ll_folder_pic);
        folderDeleteLayout = contentView.findViewById(R.id.ll_folder_delete);
        cancelLayout = contentView.findViewById(R.id.ll_cancel);
        // 设置按钮监听
        editFolderNameLayout.setOnClickListener(itemsOnClick);
        folderPicLayout.setOnClickListener(itemsOnClick);
        folderDeleteLayout.setOnClickListener(itemsOnClick);
        cancelLayout.setOnClickListener(itemsOnClick);

        // Type 1 hides the delete row; every other value, such as 0 or 2, shows it. The hidden row
        // keeps its listener, but a GONE view receives no touches.
        if (folderType == 1) {
            folderDeleteLayout.setVisibility(View.GONE);
        } else {
            folderDeleteLayout.setVisibility(View.VISIBLE);
        }

        // Clicks the cancel row on an ACTION_UP above pop_layout's top, such as y 90 with top 410.
        // Returning true for all actions keeps the up event coming. Any dismissal happens in the
        // caller's listener.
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
