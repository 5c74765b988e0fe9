/*
 * Shows the membership items a server offers, lets the user pick one and a payment method, places
 * an order and hands it to the AliPay or WxPayManager payment flow, then refreshes the stored
 * available space. onAttach must run before onCreate, because onCreate reads preferences through
 * the saved activity; onActivityCreated then builds the views, wires the listeners and starts the
 * item request in that order. The item response fills extInfo, buyInfoList and wxPayEnabled, which
 * the click handlers read later. The list selection (selectedPosition) and the chosen method
 * (payType) are the shared state that createOrder turns into the order request. Every request
 * signs timestamp and user id through TokenUtil.
 */
package com.fenbera.safephotopro.jactivity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.fenbera.safephotopro.R;
import com.fenbera.safephotopro.adapter.VipAdapter;
import com.fenbera.safephotopro.japplication.AppConstants;
import com.fenbera.safephotopro.jdata.PayInfo;
import com.fenbera.safephotopro.jdata.UserInfo;
import com.fenbera.safephotopro.jdata.VipBuyExtInfo;
import com.fenbera.safephotopro.jdata.VipBuyInfo;
import com.fenbera.safephotopro.jutil.AppUtils;
import com.fenbera.safephotopro.jutil.HttpUtil;
import com.fenbera.safephotopro.jutil.ResponseCallback;
import com.fenbera.safephotopro.jutil.TokenUtil;
import com.fenbera.safephotopro.jview.popup.PayTypePopup;
import com.fenbera.safephotopro.pay.alipay.AliPay;
import com.fenbera.safephotopro.wxpay.WxPayManager;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class VipCenterFragment extends Fragment {

	
	private ListView listView;
	private VipAdapter adapter;
	private PayTypePopup payDialog;

	private View headerView;
	private ImageView headerImage;
	private View footerView;
	private TextView payButton;
	private TextView footerDesc;
	private TextView footerDesc1;
	private Activity activity;
	
	private SharedPreferences prefs;
	private String userId = "";
	/**
	 * Taken from the "intent_buy_type" argument (default 1): 1 labels the pay button as open, 2 as
	 * renew, and any other value leaves the layout's text.
	 */
	private int buyType;
	/**
	 * From "intent_type" (default 0): 1 fetches items from the SVip endpoint, anything else from
	 * the plain one; only 0 updates the host activity's tabs.
	 */
	private int vipType;
	/**
	 * Index into the adapter's items, not the ListView rows, because the header takes row 0.
	 */
	private int selectedPosition;
	private VipBuyExtInfo extInfo;
	private List<VipBuyInfo> buyInfoList;
	/**
	 * 1 sends the order down the AliPay branch and 2 down the WxPayManager branch; the value is
	 * also sent as "paytype".
	 */
	private int payType = 1;
	/**
	 * Set from the item response and passed to PayTypePopup when the pay button is tapped.
	 */
	private int wxPayEnabled; 	//微信支付是否激活
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// getArguments() must be non-null here, so this fragment has to be created with an
		// arguments Bundle.
		buyType = args.getInt("intent_buy_type", 1);
		vipType = args.getInt("intent_type", 0);
		prefs = activity.getSharedPreferences("pre_calc", activity.MODE_PRIVATE);
		userId = prefs.getString(AppConstants.userId, "");
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragmemt_vip_center, container, false);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView(getView());
		initListener();
		loadVipItems();
	}

	private void initView(View root) {
		listView = (ListView) root.findViewById(R.id.lv_vipcenter);
		
		headerView = LayoutInflater.from(activity).inflate(R.layout.view_vipcenter_header, null);
		headerImage = (ImageView) headerView.findViewById(R.id.iv_vip_pic);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) headerImage.getLayoutParams();
		// The header image is sized from the screen width with integer math, for example 1080 * 3
		// / 5 = 648 pixels tall.
		params.height = AppUtils.getScreenWidth(activity) * 3 / 5;
		headerImage.setLayoutParams(params);
		
		footerView = LayoutInflater.from(activity).inflate(R.layout.view_vipcenter_footer, null);
		payButton = (TextView) footerView.findViewById(R.id.tv_pay);
		footerDesc = (TextView) footerView.findViewById(R.id.tv_footer_des);
		footerDesc1 = (TextView) footerView.findViewById(R.id.tv_footer_des1);
		
		// buyInfoList is still unset at this point; the real items reach the adapter later through
		// setItems in loadVipItems.
		adapter = new VipAdapter(activity, buyInfoList);
		
		// Header and footer are added before setAdapter, which older ListView versions require,
		// and are marked not selectable.
		listView.addHeaderView(headerView, null, false);
		listView.addFooterView(footerView, null, false);
		listView.setAdapter(adapter);
		
		if(buyType == 1){
			payButton.setText(R.string.fast_open);
		}else if(buyType == 2){
			payButton.setText(R.string.fast_renew);
		}	
	}

	private void initListener() {
		headerImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity,WebViewActivity.class);
				intent.putExtra("intent_url","http://vipinfo.example/safes.html");
				startActivity(intent);
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				//减去头部数量
				selectedPosition = position - 1;
				// Row 0 is the header, so position 0 gives -1; this check keeps a negative index
				// away from the adapter.
				if (selectedPosition >= 0) {
					adapter.setSelectedPosition(selectedPosition);
				}
			}
		});
		
		payButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A new popup is built on each tap; its callback dismisses it and sets payType
				// before createOrder, which reads payType.
				payDialog = new PayTypePopup(activity, wxPayEnabled, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (payDialog != null) {
							payDialog.dismiss();
						}
						switch (v.getId()) {
						case R.id.ll_alipay:
							payType = 1;
							createOrder();
							break;
						case R.id.ll_wxpay:
							payType = 2;
							createOrder();
							break;
						default:
							break;
						}
					}
				});
				payDialog.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		});
	}

	/**
	 * 获取vip信息列表
	 */
	private void loadVipItems() {
		// The same token is rebuilt from this timestamp and user id, so both must be the values
		// actually sent.
		long timestamp = new Date().getTime();
		Map<String, String> params = new HashMap<String, String>();
		params.put("timestamp", timestamp + "");
		params.put("userid", userId);
		params.put("token",TokenUtil.generateToken(timestamp + "",userId));

		String url = vipType == 1 ? "AXMGetSVipItem.ashx" : "AXMGetVipItem.ashx";

		HttpUtil.post(activity, url, params, new ResponseCallback() {

			@Override
			public void onResponse(String result) {
				try {
					JSONObject jsonObject = null;
					// -999 marks a response that could not be parsed and later selects the
					// connection-error toast; optInt's default of 1 means a reply without "code"
					// counts as success.
					int code = -999;
					String des = "";
					try {
						jsonObject = new JSONObject(result);
						code = jsonObject.optInt("code", 1);
						des = jsonObject.optString("des");
						String extInfoStr = jsonObject.optString("ext");
						extInfo = JSON.parseObject(extInfoStr,VipBuyExtInfo.class);
						String buyInfoStr = jsonObject.optString("result");
						buyInfoList = JSON.parseArray(buyInfoStr, VipBuyInfo.class);
						// If "ext" is missing, extInfo is null and this throws; the outer catch
						// swallows it and nothing on screen changes.
						wxPayEnabled = extInfo.getWXPay();
						//如果是普通会员，并且VIPCenterFragmentActivty不为空，那么设置permium tab是否可用
						if (vipType == 0 && VIPCenterFragmentActivty.getInstance() != null) {
							VIPCenterFragmentActivty.getInstance().setTabsEnabled(extInfo.getIsSVIP());
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (code > 0) {
						payButton.setVisibility(View.VISIBLE);
						//显示Vip列表项
						adapter.setItems(buyInfoList);
						// The server's default ID is used directly as the list index of the item
						// shown as selected.
						selectedPosition = extInfo.getDefaultID();
						adapter.setSelectedPosition(selectedPosition);
						//显示底部说明
						if (!TextUtils.isEmpty(extInfo.getDes2())) {
							footerDesc.setText(extInfo.getDes2());
							footerDesc.setVisibility(View.VISIBLE);
						} else {
							footerDesc.setVisibility(View.GONE);
						}
						//显示头部图片
						if (!TextUtils.isEmpty(extInfo.getDes3())) {
							headerImage.setVisibility(View.VISIBLE);
							Glide.with(activity).load(extInfo.getDes3())
									.asBitmap().centerCrop().dontAnimate().into(headerImage);
						} else {
							headerImage.setVisibility(View.GONE);
						}
						//显示底部说明
						if (!TextUtils.isEmpty(extInfo.getDes4())) {
							footerDesc1.setText(extInfo.getDes4());
							footerDesc1.setVisibility(View.VISIBLE);
						} else {
							footerDesc1.setVisibility(View.GONE);
						}
					} else {
						// A positive code fills the list; -999 means parsing failed; any other
						// code shows the server's "des" text only when it is non-empty.
						if (code == -999) {
							AppUtils.showToastResource(activity,R.string.connct_error);
						} else {
							if (!TextUtils.isEmpty(des)) {
								AppUtils.showToast(activity, des);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * 下单
	 */
	private void createOrder(){
		// Reads the item at selectedPosition from the adapter, so the list must have been filled
		// by loadVipItems before the user pays.
		final VipBuyInfo buyInfo = (VipBuyInfo) adapter.getItems().get(selectedPosition);
		// final so the response callback can rebuild the price token from the same timestamp the
		// request carried.
		final long timestamp = new Date().getTime();
		Map<String, String> params = new HashMap<String, String>();
		params.put("timestamp", timestamp + "");
		params.put("userid", userId);
		params.put("itemid", buyInfo.getVipID());
		params.put("paytype", "" + payType);
		params.put("token", TokenUtil.generateToken(timestamp +"",userId));
		
		HttpUtil.post(activity, "AXMAddVipOrder.ashx", params, new ResponseCallback() {
			
			@Override
			public void onResponse(String result) {
				try {
					JSONObject jsonObject = null;
					// If the body cannot be parsed, payInfo stays null and the price check below
					// throws into the outer catch, so no toast appears.
					int code = -999;
					String des = "";
					PayInfo payInfo = null;
					try {
						jsonObject = new JSONObject(result);
						code = jsonObject.optInt("code", 1);
						des = jsonObject.optString("des");
						String payInfoStr = jsonObject.optString("result");
						payInfo = JSON.parseObject(payInfoStr, PayInfo.class);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					//验证金额
					String moneyToken = payInfo.getMoneyToken();
					String priceStr = payInfo.getPrice();
					String priceDesToken = TokenUtil.generateToken(timestamp+"",priceStr);
					if(!priceDesToken.equals(moneyToken)) code = -999;
										
					if (code > 0) {
						String orderId = payInfo.getOrderID();
						String privateKey = payInfo.getPrivateKey();
						String partner = payInfo.getPartner();
						String seller = payInfo.getSeller();
						String wxPartner = payInfo.getWXPartner();
						String wxSecret = payInfo.getWXKey();
						// 保存微信支付ID
						prefs.edit().putString(AppConstants.wxAppIdKey, payInfo.getWXID()).commit();
						
						if(payType == 1){
							//支付宝支付
							AliPay aliPay = new AliPay(activity, privateKey, partner, seller,
									buyInfo.getVipTitle(), orderId, payInfo.getPrice());
							aliPay.pay();
							// On completion the stored space is refreshed, spaceType and
							// vipExpireKey are reset to 0, RESULT_OK is set and the host activity
							// finishes.
							aliPay.setCallback(new AliPay.PayCallback() {
								
								@Override
								public void onComplete() {
									queryVipStatus();
									//清除缓存空间信息
									prefs.edit().putInt(AppConstants.spaceType, 0).commit();
									prefs.edit().putInt(AppConstants.vipExpireKey, 0).commit();
									AppUtils.showToastResource(activity, R.string.pay_success);
									activity.setResult(Activity.RESULT_OK);
									activity.finish();
								}
							});
						}else if(payType == 2){
							//微信支付
							double price = 0;
							try{
								price = Double.parseDouble(payInfo.getPrice());
							}catch(NumberFormatException e){
								e.printStackTrace();
							}
							WxPayManager pay = new WxPayManager(activity, wxPartner, wxSecret, buyInfo.getVipTitle(), orderId, AppUtils.formatDouble(price * 100), true);
							// The listener is registered statically on WxPayManager before pay()
							// is called.
							WxPayManager.setListener(new WxPayManager.PayCallback() {
								
								@Override
								public void onComplete() {
									queryVipStatus();
									//清除缓存空间信息
									prefs.edit().putInt(AppConstants.spaceType, 0).commit();
									prefs.edit().putInt(AppConstants.vipExpireKey, 0).commit();
									AppUtils.showToast(activity, getResources().getString(R.string.wx_pay_success));
									activity.setResult(Activity.RESULT_OK);
									activity.finish();
								}
							});
							pay.pay();
						}                                                                     
					} else {
						if (code == -999) {
							AppUtils.showToastResource(activity,R.string.connct_error);
						} else {
							if (!TextUtils.isEmpty(des)) {
								AppUtils.showToast(activity, des);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	
	private void queryVipStatus(){
		long timestamp = new Date().getTime();
		Map<String, String> params = new HashMap<String, String>();
		params.put("timestamp", timestamp + "");
		params.put("userid", userId);
		// Request fields and token follow the same timestamp and user id pattern as the other
		// calls.
		params.put("token", TokenUtil.generateToken(timestamp+"", userId));
		HttpUtil.post(activity, "XMGetVipStat.ashx", params, new ResponseCallback() {
			
			@Override
			public void onResponse(String result) {
				try {
					JSONObject jsonObject = null;
					int code = -999;
					long availableSpace = 0;
					String availableToken = "";
					try {
						jsonObject = new JSONObject(result);
						code = jsonObject.optInt("code", 1);
						jsonObject.optString("des");
						// optJSONObject returns null when "result" is absent; the resulting
						// exception lands in the outer catch and the local record is not touched.
						availableSpace = jsonObject.optJSONObject("result").optLong("Available");
						availableToken = jsonObject.optJSONObject("result").optString("AvailableToken");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (code > 0) {
						//验证token
						String spaceToken = TokenUtil.generateToken(userId, availableSpace + "");
						if(spaceToken.equals(availableToken)){
							UserInfo user = DataSupport.findFirst(UserInfo.class);
							user.setAvailable(availableSpace);
							user.update(user.getID());
						}
					} 
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
}
