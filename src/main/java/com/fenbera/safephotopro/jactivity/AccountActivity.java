/*
 * Shows the signed-in user's account screen: capacity and VIP expiry, an optional banner and
 * description panel, and entry rows for account safety, notepad, help, settings and advanced
 * functions. onCreate caches the bind-phone prompt preference, finds the views and wires their
 * click listeners. Every onResume posts a signed request to XMGetMeCount.ashx, and the callback
 * replaces myInfo and refreshes the views from it, so the click handlers always read the last
 * parsed response. The first successful load can open a full-screen ad page and, while the stored
 * flag is still true, a bind-phone dialog that onActivityResult reopens until both of its actions
 * have been chosen.
 */
package com.fenbera.safephotopro.jactivity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.fenbera.safephotopro.R;
import com.fenbera.safephotopro.japplication.AppConstants;
import com.fenbera.safephotopro.jdata.MyInfo;
import com.fenbera.safephotopro.jdata.UserInfo;
import com.fenbera.safephotopro.jutil.AppUtils;
import com.fenbera.safephotopro.jutil.HttpUtil;
import com.fenbera.safephotopro.jutil.ResponseCallback;
import com.fenbera.safephotopro.jutil.TokenUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class AccountActivity extends BaseActivityForPrivacy {

	private RelativeLayout accountSafeLayout;
    private RelativeLayout helpLayout;
    private RelativeLayout settingLayout;
    private RelativeLayout deadlineLayout;
	private RelativeLayout notepadLayout;
    private ImageView accountSafeTip;
    private ImageView settingTip;
    private ImageView bannerImage;
	private TextView spaceCapacityText;
	private TextView spaceCapacityExpireText;
	private TextView deadlineText;
	private TextView buySpaceText;
	private ProgressBar progressBar;
	private LinearLayout spaceCapacityPanel;
	private LinearLayout bannerPanel;
	private LinearLayout desPanel;
	private TextView des1Text;
	private TextView des2Text;
	
	/**
	 * Starts as an empty MyInfo so that listeners tapped before the first response, or after a
	 * failed parse, read default values instead of hitting null.
	 */
	private MyInfo myInfo = new MyInfo();

	/**
	 * In-memory copy of the "show_bind_phone_dialog" preference; it is cleared both here and on
	 * disk just before the dialog first shows, so later resumes skip it.
	 */
	private boolean showBindPhoneDialogFlag;
	/**
	 * Becomes true after the first response with a positive code. It limits the ad page to that
	 * first load and keeps a later failed load from overwriting values already on screen.
	 */
	private boolean hasLoaded;
	private AlertDialog bindPhoneDialog;
	/**
	 * Set when the change-appname button is tapped; onActivityResult stops reopening the dialog
	 * only when this and phoneBound are both true.
	 */
	private boolean appnameChanged;
	/**
	 * Set when the bind button is tapped, or earlier when the response already carries a phone
	 * number.
	 */
	private boolean phoneBound;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_account);
    	
    	// Defaults to true, so the prompt is pending until it has been shown once.
    	showBindPhoneDialogFlag = mPreferences.getBoolean("show_bind_phone_dialog", true);
    	
    	initViews();
    	initListeners();
    }

	@Override
	protected void onResume() {
		super.onResume();
		// Reloaded on every resume, so the screen shows fresh server data each time the user
		// returns from a child activity.
		loadMyInfo();

		// The settings tip stays visible while "change_app_click" is false or absent.
		if (mPreferences.getBoolean("change_app_click", false) == false) {
			settingTip.setVisibility(View.VISIBLE);
		}
		else {
			settingTip.setVisibility(View.GONE);
		}
	}

	private void initViews() {
		accountSafeLayout = (RelativeLayout) findViewById(R.id.rl_account_safe);
		helpLayout = (RelativeLayout) findViewById(R.id.rl_help);
		settingLayout = (RelativeLayout) findViewById(R.id.rl_setting);
        deadlineLayout = (RelativeLayout) findViewById(R.id.rl_deadline);
		notepadLayout = (RelativeLayout) findViewById(R.id.rl_notepad);
        spaceCapacityPanel = (LinearLayout) findViewById(R.id.ll_space_capacity);
		bannerPanel = (LinearLayout) findViewById(R.id.ll_banner_panel);
		desPanel = (LinearLayout) findViewById(R.id.ll_des_panel);
		des1Text = (TextView) findViewById(R.id.tv_des1);
		des2Text = (TextView) findViewById(R.id.tv_des2);
        spaceCapacityText = (TextView) findViewById(R.id.tv_space_capacity);
        spaceCapacityExpireText = (TextView) findViewById(R.id.tv_space_capacity_expire);
		buySpaceText = (TextView) findViewById(R.id.tv_buy_space);
        deadlineText = (TextView) findViewById(R.id.tv_deadline);
        settingTip = (ImageView) findViewById(R.id.iv_setting_tip);
        accountSafeTip = (ImageView) findViewById(R.id.iv_account_safe_tip);
        progressBar = (ProgressBar) findViewById(R.id.pb_progress);
        bannerImage = (ImageView) findViewById(R.id.iv_banner);

		// Sets the initial visibility from the locally stored UserInfo before any network reply
		// arrives. Any exception while reading leaves isReal at 0, which hides both rows.
		int isReal = 0;
		try {
            UserInfo userInfo = DataSupport.findFirst(UserInfo.class);
            isReal = userInfo.getIsReal();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (isReal != 1) {
        	accountSafeLayout.setVisibility(View.GONE);
			notepadLayout.setVisibility(View.GONE);
        }
        else {
        	accountSafeLayout.setVisibility(View.VISIBLE);
			notepadLayout.setVisibility(View.VISIBLE);
        }
	}
	
	private void initListeners() {
		accountSafeLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, AccountAndSafeActivity.class);
				// The fake-account flag is true only when userID2 is positive; before the first
				// response both extras carry the empty MyInfo's defaults.
				intent.putExtra("intent_has_fake_account", myInfo.getUserID2() > 0);
				intent.putExtra("intent_phonenum", myInfo.getPhoneNumber());
				startActivity(intent);
			}
		});
        
        // Forwards taps to the capacity panel, so the banner panel goes through the same network
        // check and buy-type choice.
        bannerPanel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				spaceCapacityPanel.performClick();
			}
		});
        
        spaceCapacityPanel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!AppUtils.isNetworkAvailable(mContext)) {
					AppUtils.showNoNetworkDialog(mContext);
				}
				else {
					Intent intent = new Intent(mContext, VIPCenterFragmentActivty.class);
					// Sends buy type 2 when the server set isRenew to 1, and 1 for any other
					// value.
					if(myInfo.getIsRenew() == 1) {
						intent.putExtra("intent_buy_type", 2);
					} else {
						intent.putExtra("intent_buy_type", 1);
					}
					startActivity(intent);
				}
			}
		});

		notepadLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, NotepadActivity.class);
                startActivity(intent);
            }
        });
        
        helpLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!AppUtils.isNetworkAvailable(mContext)) {
					AppUtils.showNoNetworkDialog(mContext);
				}
				else {
					// Without a help URL from the server, for example before the first response,
					// the tap does nothing.
					if (!TextUtils.isEmpty(myInfo.getUrl2())) {
						Intent intent = new Intent(mContext, HelpAndFeedbackActivity.class);
						intent.putExtra("intent_url", myInfo.getUrl2());
						startActivity(intent);
					}
				}
			}
		});
        
        settingLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, SettingActivity.class);
				intent.putExtra("ShareSubject", myInfo.getShareTitle());
				intent.putExtra("ShareUrl", myInfo.getShareUrl());
				startActivity(intent);
			}
		});

		findViewById(R.id.rl_advanced_function).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(mContext, AdvancedFunctionActivity.class));
			}
		});
	}
	
	private void loadMyInfo() {
		// The same millisecond timestamp string is sent as a parameter and is fed to
		// TokenUtil.generateToken with the user id to produce the token field.
		long timestamp = new Date().getTime();
		Map<String, String> params = new HashMap<String, String>();
		params.put("timestamp", timestamp + "");
		params.put("userid", mUserId);
		params.put("token", TokenUtil.generateToken(timestamp + "", mUserId));
		params.put("clientbrand", Build.BRAND);
		params.put("clientmodel", Build.MODEL);
		HttpUtil.post(mContext, "XMGetMeCount.ashx", params, new ResponseCallback() {
			
			@Override
			public void onResponse(String response) {
				try {
					// Starts at -999 so that a reply that is not valid JSON falls into the failure
					// branch. A JSON reply without "code" defaults to 1 and counts as success.
					int code = -999;
                    
                    try {
                    	JSONObject jobject = new JSONObject(response);
                    	code = jobject.optInt("code", 1);
                    	String des = jobject.optString("des");
                    	// If the JSON constructor throws, the previous myInfo stays in place. If
                    	// fastjson returns null, the check below swaps in an empty MyInfo.
                    	myInfo = JSON.parseObject(jobject.optString("result"), MyInfo.class);
					} catch (JSONException e) {
						e.printStackTrace();
					}
                    
                    if (myInfo == null) {
						myInfo = new MyInfo();
					}
                    
                    if (code > 0) {
						// The ad page opens only on the first successful load of this activity
						// instance, because hasLoaded is set right after.
						if (!hasLoaded && !TextUtils.isEmpty(myInfo.getPic())) {
							// 首次取到广告图：全屏广告页
							startActivity(new Intent(mContext, GuideActivity.class).putExtra("intent_adv_pic", myInfo.getPic()).putExtra("intent_url", myInfo.getUrl()));
						}
						hasLoaded = true;
                    	
                    	// Any isExpired value other than 1 resets the stored VIP-expire flag to 0;
                    	// a value of 1 leaves the stored value unchanged.
                    	if (myInfo.getIsExpired() != 1) {
							mPreferences.edit().putInt(AppConstants.vipExpireKey, 0).commit();
						}
					
						// The local available value is written only when a token computed from the
						// user id and that value equals availableToken. For example, available 500
						// is checked against generateToken(mUserId, "500"), and on a mismatch the
						// local row stays unchanged. The argument order differs from the request
						// token, where the timestamp comes first.
						if (TokenUtil.generateToken(mUserId, myInfo.getAvailable() + "").equals(myInfo.getAvailableToken())) {
                            UserInfo userInfo = DataSupport.findFirst(UserInfo.class);
                            userInfo.setAvailable(myInfo.getAvailable());
                            userInfo.update(userInfo.getID());
                        }
                        
                        if (TextUtils.isEmpty(myInfo.getPhoneNumber())) {
                        	accountSafeTip.setVisibility(View.VISIBLE);
                        } else {
                        	accountSafeTip.setVisibility(View.GONE);
                        }
                        
                        // The server's isReal overrides the local value that initViews used.
                        if (myInfo.getIsReal() == 1) {
                        	accountSafeLayout.setVisibility(View.VISIBLE);
							notepadLayout.setVisibility(View.VISIBLE);
                        } else {
                        	accountSafeLayout.setVisibility(View.GONE);
							notepadLayout.setVisibility(View.GONE);
                        }

						// Runs at most once per stored flag, since the flag is committed as false
						// before the dialog shows. phoneBound is taken from the response so the
						// dialog hides the bind button when a number already exists.
						if (myInfo.getIsReal() == 1 && showBindPhoneDialogFlag) {
							showBindPhoneDialogFlag = false;
							mPreferences.edit().putBoolean("show_bind_phone_dialog", showBindPhoneDialogFlag).commit();
							if (TextUtils.isEmpty(myInfo.getPhoneNumber()) == false) {
								phoneBound = true;
							}
							showBindPhoneTip();
						}

						des2Text.setText(myInfo.getDes2());

						if (TextUtils.isEmpty(myInfo.getDes1()) == false) {
							desPanel.setVisibility(View.VISIBLE);
							des1Text.setText(myInfo.getDes1());
						}else {
							desPanel.setVisibility(View.GONE);
						}

                        spaceCapacityText.setText(myInfo.getUserVipDes());
                        spaceCapacityExpireText.setText(myInfo.getExpiredDes());
                        deadlineText.setText(myInfo.getUserVipEnd());
                        // The percent is scaled by 100 and truncated, so 0.375 sets the progress
                        // to 37.
                        progressBar.setProgress((int) (myInfo.getPercent() * 100.0));
						
						// The server VIP level is stored only while the inherited mUserVip is
						// still 0; a nonzero value already held is kept.
						if (mUserVip == 0) {
							mUserVip = myInfo.getUserVip();
							mPreferences.edit().putInt(AppConstants.userVip, mUserVip).commit();
						}

						if (!TextUtils.isEmpty(myInfo.getBuyDes())) {
							buySpaceText.setText(myInfo.getBuyDes());
						}

						// The deadline row replaces the buy text for VIP users who are not flagged
						// renewable. For example, userVip 2 with isRenew 0 shows the deadline,
						// while isRenew 1 shows the buy text.
						if(myInfo.getUserVip() != 0 && myInfo.getIsRenew() != 1) {
							deadlineLayout.setVisibility(View.VISIBLE);
							buySpaceText.setVisibility(View.GONE);
						}else {
							deadlineLayout.setVisibility(View.GONE);
							buySpaceText.setVisibility(View.VISIBLE);
						}

						if (!TextUtils.isEmpty(myInfo.getPic())) {
							bannerImage.setVisibility(View.VISIBLE);
							// Sets the height to a quarter of the screen width before Glide loads,
							// so centerCrop fills that box; a 1080-px-wide screen gives 270 px.
							bannerImage.getLayoutParams().height = AppUtils.getScreenWidth(mContext) / 4;

							Glide.with(mContext).load(myInfo.getPic())
									.asBitmap().centerCrop().dontAnimate()
									.into(bannerImage);

							bannerImage.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									Intent intent = new Intent(mContext, WebViewActivity.class);
									intent.putExtra("intent_url", myInfo.getUrl());
									startActivity(intent);
								}
							});
						}else {
							bannerImage.setVisibility(View.GONE);
						}

					}
					else {
						// A failure after a successful load leaves the earlier values on screen.
						// Only before any success does it show the failed-capacity text and the
						// safety tip.
						if (hasLoaded == false) {
							deadlineText.setText("");
							spaceCapacityText.setText(R.string.space_get_failed);
							accountSafeTip.setVisibility(View.VISIBLE);
						}
					}
				} catch (Exception e) {
					// Any exception in the update, for example a missing UserInfo row, is logged
					// and the remaining view updates are skipped.
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Builds a non-cancelable dialog whose panel is 3/4 of the screen wide and 2/3 high; a
	 * 1080x1920 screen gives 810x1280. Apart from the close icon, each button starts an activity
	 * for a result, which leads back through onActivityResult.
	 */
	private void showBindPhoneTip() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.dialog_translucent);
		View view = LayoutInflater.from(mContext).inflate(R.layout.view_prompt_dlg, null);
		builder.setView(view);
		builder.setCancelable(false);

		TextView titleText = (TextView) view.findViewById(R.id.tv_title);
		TextView contentText = (TextView) view.findViewById(R.id.tv_content);
		TextView button1Text = (TextView) view.findViewById(R.id.tv_confirm1);
		TextView button2Text = (TextView) view.findViewById(R.id.tv_confirm2);
		ImageView closeImage = (ImageView) view.findViewById(R.id.iv_close);
		LinearLayout panel = (LinearLayout) view.findViewById(R.id.ll_prompt_panel);
		ViewGroup.LayoutParams lp = panel.getLayoutParams();
		lp.height = AppUtils.getScreenHeight(mContext) * 2 / 3;
		lp.width = AppUtils.getScreenWidth(mContext) * 3 / 4;

		titleText.setText(R.string.show_bind_phone_tip_title);

		// When a phone is already bound, only the change-appname button is offered, with the
		// alternate text.
		if (!phoneBound) {
			button2Text.setVisibility(View.VISIBLE);
			contentText.setText(R.string.show_bind_phone_tip_content);
		}else {
			button2Text.setVisibility(View.GONE);
			contentText.setText(R.string.show_bind_phone_tip_content1);
		}

		button1Text.setText(R.string.show_bind_phone_tip_buttontext1);
		button2Text.setText(R.string.show_bind_phone_tip_buttontext2);

		button1Text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each button dismisses the dialog before starting its activity. The flag is set
				// in the same click, so it is already true when the result returns.
				bindPhoneDialog.dismiss();
				Intent intent = new Intent(mContext, ChangeAppnameActivity.class);
				startActivityForResult(intent, 113);
				appnameChanged = true;
			}
		});
		button2Text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bindPhoneDialog.dismiss();
				Intent intent = new Intent(mContext, PhoneNumActivity.class);
				intent.putExtra("intent_type", 0);
				startActivityForResult(intent, 106);
				phoneBound =true;
			}
		});
		closeImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				bindPhoneDialog.dismiss();
			}
		});

		bindPhoneDialog = builder.create();
		bindPhoneDialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both request codes behave the same way: the dialog reopens unless appnameChanged and
		// phoneBound are both true, whatever the resultCode. Other request codes are ignored.
		switch (requestCode) {
			case 106:
				if (appnameChanged && phoneBound){
					break;
				}else {
					showBindPhoneTip();
					break;
				}

			case 113:
				if (appnameChanged && phoneBound){
					break;
				}else {
					showBindPhoneTip();
					break;
				}
		}
	}

}
