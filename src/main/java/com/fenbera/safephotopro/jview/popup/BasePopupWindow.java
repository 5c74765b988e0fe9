/*
 * Base for bottom popups. It inflates a layout into a full-width, content-high, focusable window
 * with a bottom animation, and dims the owning activity while shown. showAtLocation shows the
 * popup first and then sets the activity window's alpha to 0.6 with FLAG_DIM_BEHIND; dismiss
 * restores alpha 1 and clears the flag before closing. Other show methods are not overridden, so
 * they do not dim. Subclasses look up their rows in contentView.
 */
package com.fenbera.safephotopro.jview.popup;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.fenbera.safephotopro.R;

public class BasePopupWindow extends PopupWindow {
    protected Activity activity;
    protected View contentView;

    public BasePopupWindow(Activity activity, int layoutId) {
        super(activity);
        this.activity = activity;
        // The layout is inflated with a null parent, so its root layout params are not applied;
        // the popup's width and height are set below instead.
        contentView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutId, null);
        this.setContentView(contentView);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable, so the popup can take key events and text input for edit fields in its
        // layout.
        this.setFocusable(true);
        this.setAnimationStyle(R.style.AnimBottom);
        ColorDrawable dw = new ColorDrawable(0x00000000);
        this.setBackgroundDrawable(dw);
        this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void dismiss() {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = 1f;
        activity.getWindow().setAttributes(lp);
        // Resets alpha and the flag every time, even if the popup was never shown through
        // showAtLocation.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        super.dismiss();
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = 0.6f;
        activity.getWindow().setAttributes(lp);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }
}
