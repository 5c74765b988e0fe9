/*
 * Stand-in for Alipay's SDK (com.alipay.sdk:alipaysdk is not served from a registry): only the
 * PayTask.pay call the app makes. It never pays: it always answers unpaid, with the result status
 * of a user cancel (6001), or of a failed order (4000) when the order string lacks its sign. It
 * never answers success (9000), and nothing changes that.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    public PayTask(Activity activity) {
    }

    /** Like the SDK: call it off the UI thread; returns "resultStatus={..};memo={..};result={..}". */
    public String pay(String orderInfo, boolean isShowPayLoading) {
        boolean signed = orderInfo != null && orderInfo.contains("&sign=\"") && orderInfo.contains("sign_type=\"RSA\"");
        return signed ? "resultStatus={6001};memo={用户中途取消};result={}"
                : "resultStatus={4000};memo={订单支付失败};result={}";
    }
}
