/*
 * Runs a WeChat Pay app payment in two stages. pay() checks that WeChat is installed; PrepayTask
 * then posts a signed unified-order XML off the main thread and parses the XML reply into a map.
 * On the main thread it builds a PayReq from prepay_id, signs it and hands it to IWXAPI. The app
 * id is read from the "pre_calc" preferences, while the constructor's appId argument is kept in
 * attach and sent as mch_id and partnerId. apiKey is appended to both signatures.
 */
package com.fenbera.safephotopro.wxpay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.fenbera.safephotopro.R;
import com.fenbera.safephotopro.japplication.AppConstants;
import com.fenbera.safephotopro.jutil.AppUtils;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.StringReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;

@SuppressLint("DefaultLocale")
public class WxPayManager {
	/**
	 * Stays empty unless the constructor receives a non-empty appId argument.
	 */
	private String attach = "";
	private IWXAPI api;
	PayReq request;
	/**
	 * Keeps "" when the constructor argument is empty.
	 */
	private String apiKey = "";
	private String appId;
	private String body;
	private String outTradeNo;
	private String totalFee;
	private Activity activity;
	/**
	 * Written by PrepayTask just before buildPayRequest reads it.
	 */
	Map<String, String> prepayResult;
	private boolean allowCredit;
	
	/**
	 * The appId argument goes to attach, not to this.appId, which comes from preferences.
	 */
	public WxPayManager(Activity activity, String appId, String apiKey, String body, String outTradeNo, String totalFee, boolean allowCredit) {
		this.activity = activity;
		SharedPreferences preferences = activity.getSharedPreferences("pre_calc", Context.MODE_PRIVATE);
		this.appId = preferences.getString(AppConstants.wxAppIdKey, "");
		if (TextUtils.isEmpty(appId) == false) {
			this.attach = appId;
		}
		if (TextUtils.isEmpty(apiKey) == false) {
			this.apiKey = apiKey;
		}
		this.body = body;
		this.outTradeNo = outTradeNo;
		this.totalFee = totalFee;
		this.allowCredit = allowCredit;
		
		api = WXAPIFactory.createWXAPI(activity, null);
        request = new PayReq();
        // Registers the preference app id with WeChat before any request is sent.
        api.registerApp(this.appId);
	}
	
	public static PayCallback getListener() {
		return listener;
	}

	public static void setListener(PayCallback listener) {
		WxPayManager.listener = listener;
	}

	/**
	 * Static, so a single callback is shared by all instances and outlives each manager; nothing
	 * in this class invokes it.
	 */
	private static PayCallback listener;
	
	public void pay() {
		if (api.isWXAppInstalled() == false) {
			AppUtils.showToast(activity, activity.getResources().getString(R.string.wx_no_installed));
		}
		else {
			// Returns at once; the progress dialog and every later step run from the task's
			// callbacks.
			new PrepayTask().execute();
		}
	}
	
    private class PrepayTask extends AsyncTask<Void, Void, Map<String, String>> {
		private ProgressDialog progressDialog;
		
		@Override
		protected void onPreExecute() {
			progressDialog = AppUtils.showProgressDialog(activity, activity.getString(R.string.getting_prepayid), false);
		}
		
		@Override
		protected Map<String, String> doInBackground(Void... params) {
			// The base URL can be replaced through the "backend.url" system property.
			String url = System.getProperty("backend.url", "https://api.mch.weixin.qq.com/") + "pay/unifiedorder";
			String entity = WxPayManager.this.buildUnifiedOrder();
			byte[] buf = HttpUtils.post(url, entity);
			// Decoded with the platform default charset.
			String result = new String(buf);
			Log.e("orion", result);
			return WxPayManager.this.parseXml(result);
		}

		@Override
		protected void onPostExecute(Map<String, String> result) {
			onPrepayReceived(result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		protected void onPrepayReceived(Map<String, String> prepayResult) {
			AppUtils.dismissDialog(progressDialog);
			WxPayManager.this.prepayResult = prepayResult;
			WxPayManager.this.buildPayRequest();
		}
	}
    
	/**
	 * Builds name=value& for each pair in list order, then appends key=apiKey, and upper-cases the
	 * digest. For example, [(a,1),(b,2)] gives "a=1&b=2&key=" followed by apiKey. The callers add
	 * their pairs in alphabetical name order, and that order matters here.
	 */
	private String sign(List<NameValuePair> nameValuePairs) {
		StringBuilder sb = new StringBuilder();

		int i;
		for (i = 0; i < nameValuePairs.size(); i++) {
			sb.append(nameValuePairs.get(i).getName());
			sb.append('=');
			sb.append(nameValuePairs.get(i).getValue());
			sb.append('&');
		}
		sb.append("key=");
		sb.append(this.apiKey);

		String appSign = Md5Utils.md5(sb.toString().getBytes()).toUpperCase();
		Log.e("orion", appSign);
		return appSign;
	}
	
	/**
	 * Builds the same string as sign, but returns the digest without changing its case.
	 */
	private String signPlain(List<NameValuePair> nameValuePairs) {
		StringBuilder sb = new StringBuilder();

		int i;
		for (i = 0; i < nameValuePairs.size(); i++) {
			sb.append(nameValuePairs.get(i).getName());
			sb.append('=');
			sb.append(nameValuePairs.get(i).getValue());
			sb.append('&');
		}
		sb.append("key=");
		sb.append(this.apiKey);

		String appSign = Md5Utils.md5(sb.toString().getBytes());
		Log.e("orion", appSign);
		return appSign;
	}
	
	/**
	 * Writes each value verbatim between tags named after its pair, inside a single <xml> root.
	 */
	private String toXml(List<NameValuePair> params) {
		StringBuilder sb = new StringBuilder();
		sb.append("<xml>");
		for (int i = 0; i < params.size(); i++) {
			sb.append("<" + params.get(i).getName() + ">");

			sb.append(params.get(i).getValue());
			sb.append("</" + params.get(i).getName() + ">");
		}
		sb.append("</xml>");

		Log.e("orion", sb.toString());
		return sb.toString();
	}
	
	/**
	 * Flattens the reply: each start tag other than the root "xml" maps its name to its text
	 * through nextText. A repeated tag keeps the later value, and any exception makes the whole
	 * result null.
	 */
	public Map<String,String> parseXml(String xml) {
		Map<String, String> map = null;
		try {
            map = new HashMap<String,String>();
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {	
            	String nodeName=parser.getName();
            	switch (eventType) {
            		case XmlPullParser.START_TAG:
            			if("xml".equals(nodeName)==false){
            				map.put(nodeName,parser.nextText());
            			}
            			break;
            		case XmlPullParser.END_TAG:
            			break;
            	}
            	eventType = parser.next();
            }
       } catch (Exception e) {
    	   map = null;
       }
       return map;
    }
	
	private long timestamp() {
		// Seconds since the epoch.
		return System.currentTimeMillis() / 1000L;
	}
	
	private String createNonce() {
		// The nonce is the digest of a random int from 0 to 9999.
		return Md5Utils.md5(String.valueOf(new Random().nextInt(10000)).getBytes());
	}
	
	/**
	 * Any exception leaves the result null. The sign pair is added after signing, so it is not
	 * part of the signed string.
	 */
	private String buildUnifiedOrder() {
		StringBuffer sb = new StringBuffer();
		String nonceStr, unifiedOrderXML = null;
		try {
			nonceStr = createNonce();
			sb.append("</xml>");
			List<NameValuePair> params = new LinkedList<NameValuePair>();
			params.add(new BasicNameValuePair("appid", this.appId));
			params.add(new BasicNameValuePair("body", this.body));
            params.add(new BasicNameValuePair("input_charset","UTF-8"));
            if (!this.allowCredit) {
            	params.add(new BasicNameValuePair("limit_pay","no_credit"));
            }
			params.add(new BasicNameValuePair("mch_id", this.attach));
			params.add(new BasicNameValuePair("nonce_str", nonceStr));
			params.add(new BasicNameValuePair("notify_url", "http://payment.example/notify_url_wx.aspx"));
			params.add(new BasicNameValuePair("out_trade_no", this.outTradeNo));
			params.add(new BasicNameValuePair("spbill_create_ip", ""));
			params.add(new BasicNameValuePair("total_fee", this.totalFee));
			params.add(new BasicNameValuePair("trade_type", "APP"));
			
			String appSign = sign(params);
			
			params.add(new BasicNameValuePair("sign", appSign));	
			String xmlString = toXml(params);
			// Re-decodes the default-encoded bytes as ISO8859-1, mapping each byte to one char;
			// ASCII text passes through unchanged.
			unifiedOrderXML = new String(xmlString.toString().getBytes(), "ISO8859-1");
		} catch (Exception e) {
		}
		return unifiedOrderXML;

	}
	
	/**
	 * Uses a fresh nonce and timestamp, with the prepay id both as its own field and inside
	 * package.
	 */
	private void buildPayRequest() {
        request.appId = appId;
        request.partnerId = attach;
        request.prepayId = prepayResult.get("prepay_id");
        request.packageValue = "prepay_id=" + prepayResult.get("prepay_id");
        request.nonceStr = createNonce();
        request.timeStamp = String.valueOf(timestamp());
        List<NameValuePair> appReqInfo = new LinkedList<NameValuePair>();
        appReqInfo.add(new BasicNameValuePair("appid", request.appId));
        appReqInfo.add(new BasicNameValuePair("noncestr", request.nonceStr));
        appReqInfo.add(new BasicNameValuePair("package", request.packageValue));
        appReqInfo.add(new BasicNameValuePair("partnerid", request.partnerId));
        appReqInfo.add(new BasicNameValuePair("prepayid", request.prepayId));
        appReqInfo.add(new BasicNameValuePair("timestamp", request.timeStamp));        
        // Signs with signPlain, so this digest is not upper-cased.
        request.sign = signPlain(appReqInfo);
        sendPayRequest();
    }
	
	private void sendPayRequest() {
        api.sendReq(request);
    }

	public interface PayCallback {
		public void onComplete();
	}
}
