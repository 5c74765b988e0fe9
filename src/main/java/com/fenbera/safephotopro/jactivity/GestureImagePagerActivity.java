/*
 * Full-screen image pager that shows the paths passed in "intent_images", opens at
 * "intent_position" and follows the current page with a circle indicator. The back key finishes
 * the activity on its first press.
 */
package com.fenbera.safephotopro.jactivity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.fenbera.safephotopro.R;
import com.fenbera.safephotopro.adapter.ImagePagerAdapter;
import com.fenbera.safephotopro.jview.viewpagerindicator.CirclePageIndicator;
import com.fenbera.safephotopro.jview.viewpagerindicator.HackyViewPager;

public class GestureImagePagerActivity extends BaseActivityForPrivacy {
	private HackyViewPager viewPager;
	private CirclePageIndicator pageIndicator;
	private boolean canOperate;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_gesture_img_paper);
		Bundle bundle = getIntent().getExtras();
		String[] imageUrls = bundle.getStringArray("intent_images");
		canOperate = bundle.getBoolean("intent_is_can_operation", false);
		int pagerPosition = bundle.getInt("intent_position", 0);
		viewPager = (HackyViewPager) findViewById(R.id.pager);
		ImagePagerAdapter mAdapter = new ImagePagerAdapter(imageUrls, this);
		viewPager.setAdapter(mAdapter);
		// The pager and the indicator start at the same position, which defaults to 0 when the
		// extra is absent.
		viewPager.setCurrentItem(pagerPosition);
		pageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		pageIndicator.setViewPager(viewPager);
		pageIndicator.setCurrentItem(pagerPosition);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 means only the first press of a held back key finishes; every other
		// key goes to the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
