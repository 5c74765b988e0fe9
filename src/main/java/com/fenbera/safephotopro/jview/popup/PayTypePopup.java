/*
 * Lists two payment rows, alipayLayout and wxpayLayout, plus cancel in a dimmed bottom popup.
 * payType controls whether wxpayLayout appears. All rows report to one caller listener keyed by
 * the clicked view. A tap above the panel is sent to the cancel row.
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
public class PayTypePopup extends BasePopupWindow {
    private LinearLayout alipayLayout, wxpayLayout, cancelLayout;

    public PayTypePopup(Context context, int payType, View.OnClickListener itemsOnClick) {
        // Throws on the cast unless the context is an Activity.
        super((Activity) context, R.layout.ppw_pay_type_dialog);
        alipayLayout = contentView.findViewById(R.id.ll_alipay);
        wxpayLayout = contentView.findViewById(R.id.ll_wxpay);
        cancelLayout = contentView.findViewById(R.id.ll_cancel);
        // 设置按钮监听
        if (payType == 0) wxpayLayout.setVisibility(View.GONE);
        else if (payType == 1) wxpayLayout.setVisibility(View.VISIBLE);
        alipayLayout.setOnClickListener(itemsOnClick);
        wxpayLayout.setOnClickListener(itemsOnClick);
        cancelLayout.setOnClickListener(itemsOnClick);

        // An ACTION_UP above pop_layout's top, for example y 140 against top 380, clicks the
        // cancel row. Returning true on every action keeps later events of the gesture arriving.
        // Closing is up to the listener.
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
