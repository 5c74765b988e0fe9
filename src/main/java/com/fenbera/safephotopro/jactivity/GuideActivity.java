/*
 * Full-screen ad splash that loads the picture URL from "intent_adv_pic" with Glide, fades it in
 * and closes when the fade ends. Tapping the picture closes it and opens WebViewActivity with
 * "intent_url", while the skip area only closes it. The click handlers are attached only once the
 * bitmap is ready, and a failed load closes the screen at once. Every key press is consumed, so
 * the back button cannot leave early.
 */
package com.fenbera.safephotopro.jactivity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.RequestListener;
import com.fenbera.safephotopro.R;
import com.fenbera.safephotopro.jutil.AppUtils;

public class GuideActivity extends BaseActivityForPrivacy {
	private ImageView guideImage;
	private LinearLayout skipAdLayout;
	private String advPicUrl;
	private String targetUrl;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		setContentView(R.layout.activity_guide);
		guideImage = (ImageView) findViewById(R.id.iv_guide);
		skipAdLayout = (LinearLayout) findViewById(R.id.ll_skip_adv);
		advPicUrl = getIntent().getStringExtra("intent_adv_pic");
		targetUrl = getIntent().getStringExtra("intent_url");
		// Skips the image load when the activity is already finishing.
		if (this.isFinishing()) {
			return;
		}
		// Load the ad picture at screen size; close the guide if it fails
		Glide.with(this.mContext).load(advPicUrl).asBitmap()
			.centerCrop().dontAnimate()
			.override(AppUtils.getScreenWidth(this.mContext), AppUtils.getScreenHeight(this.mContext))
			.listener(new RequestListener<String, Bitmap>() {
				@Override
				public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
					playFadeInAnimation();
					guideImage.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							closeGuide();
							Intent intent = new Intent(mContext, WebViewActivity.class);
							intent.putExtra("intent_url", targetUrl);
							startActivity(intent);
						}
					});
					skipAdLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							closeGuide();
						}
					});
					// Returning false lets Glide go on to put the bitmap into guideImage.
					return false;
				}
				@Override
				public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
					closeGuide();
					return false;
				}
			}).into(guideImage);
	}

	private void playFadeInAnimation() {
		Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.guide_fade_in);
		guideImage.startAnimation(animation);
		// The end of the fade closes the guide, so the length of the guide_fade_in animation sets
		// how long the ad stays on screen.
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				closeGuide();
			}
		});
	}

	private void closeGuide() {
		finish();
		// Zero for both animation resources turns off the transition when the guide closes.
		GuideActivity.this.overridePendingTransition(0, 0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return true;
	}
}
