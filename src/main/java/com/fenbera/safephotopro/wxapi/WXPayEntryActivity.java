package com.fenbera.safephotopro.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.fenbera.safephotopro.japplication.AppConstants;
import com.fenbera.safephotopro.wxpay.WxPayManager;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信支付结果回调：只有微信回来 ERR_OK 才交给 WxPayManager 的 PayCallback
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String appId = getSharedPreferences("pre_calc", MODE_PRIVATE).getString(AppConstants.wxAppIdKey, "");
		api = WXAPIFactory.createWXAPI(this, appId);
		handle(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handle(intent);
	}

	private void handle(Intent intent) {
		boolean handled = false;
		try {
			handled = api.handleIntent(intent, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!handled) finish();
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.i("WXPayEntryActivity", "type=" + resp.getType() + " errCode=" + resp.errCode);
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX && resp.errCode == BaseResp.ErrCode.ERR_OK
				&& WxPayManager.getListener() != null) {
			WxPayManager.getListener().onComplete();
		}
		finish();
	}
}
