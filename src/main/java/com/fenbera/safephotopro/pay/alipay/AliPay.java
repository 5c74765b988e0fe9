package com.fenbera.safephotopro.pay.alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.alipay.sdk.app.PayTask;

import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * 支付宝客户端支付：拼订单信息，用服务器下发的私钥做RSA签名，交给支付宝SDK
 */
public class AliPay {
	private static final String TAG = "AliPay";
	private static final String NOTIFY_URL = "http://payment.example/notify_url.aspx";

	private Activity activity;
	private String privateKey;
	private String partner;
	private String seller;
	private String subject;
	private String orderId;
	private String price;
	private PayCallback callback;
	private Handler handler = new Handler(Looper.getMainLooper());

	public AliPay(Activity activity, String privateKey, String partner, String seller, String subject, String orderId, String price) {
		this.activity = activity;
		this.privateKey = privateKey;
		this.partner = partner;
		this.seller = seller;
		this.subject = subject;
		this.orderId = orderId;
		this.price = price;
	}

	public void setCallback(PayCallback callback) {
		this.callback = callback;
	}

	/**
	 * 在子线程调用支付宝SDK，结果回到UI线程
	 */
	public void pay() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result = null;
				try {
					String orderInfo = getOrderInfo();
					String sign = sign(orderInfo);
					if (sign != null) {
						String payInfo = orderInfo + "&sign=\"" + URLEncoder.encode(sign, "UTF-8") + "\"&sign_type=\"RSA\"";
						result = new PayTask(activity).pay(payInfo, true);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				final String resultStatus = getValue(result, "resultStatus");
				handler.post(new Runnable() {
					@Override
					public void run() {
						Log.i(TAG, "resultStatus=" + resultStatus);
						// 9000 支付成功，其余（8000 确认中、6001 取消、4000 失败）都不算已支付
						if ("9000".equals(resultStatus) && callback != null) {
							callback.onComplete();
						}
					}
				});
			}
		}).start();
	}

	private String getOrderInfo() {
		return "partner=\"" + partner + "\""
				+ "&seller_id=\"" + seller + "\""
				+ "&out_trade_no=\"" + orderId + "\""
				+ "&subject=\"" + subject + "\""
				+ "&body=\"" + subject + "\""
				+ "&total_fee=\"" + price + "\""
				+ "&notify_url=\"" + NOTIFY_URL + "\""
				+ "&service=\"mobile.securitypay.pay\""
				+ "&payment_type=\"1\""
				+ "&_input_charset=\"utf-8\""
				+ "&it_b_pay=\"30m\""
				+ "&return_url=\"m.alipay.com\"";
	}

	/**
	 * SHA1withRSA签名，私钥为Base64的PKCS8
	 */
	private String sign(String content) {
		try {
			PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT));
			PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(keySpec);
			Signature signature = Signature.getInstance("SHA1WithRSA");
			signature.initSign(key);
			signature.update(content.getBytes("UTF-8"));
			return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		} catch (Exception e) {
			Log.e(TAG, "sign failed", e);
			return null;
		}
	}

	/**
	 * 从 resultStatus={9000};memo={...};result={...} 取值
	 */
	private static String getValue(String result, String name) {
		if (result == null) return null;
		for (String part : result.split(";")) {
			if (part.startsWith(name + "={") && part.endsWith("}")) {
				return part.substring(name.length() + 2, part.length() - 1);
			}
		}
		return null;
	}

	public interface PayCallback {
		public void onComplete();
	}
}
