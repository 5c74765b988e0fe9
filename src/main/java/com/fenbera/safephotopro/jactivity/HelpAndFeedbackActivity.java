/*
 * Shows the help web page with two extra entry points: the right toolbar text opens
 * MyFeedBackActivity and the feedback layout opens AdviceActivity. The toolbar fields come from
 * WebViewActivity, so both views are set up only after super.onCreate returns.
 */
package com.fenbera.safephotopro.jactivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.fenbera.safephotopro.R;

/**
 * helpAndFeedback
 */
public class HelpAndFeedbackActivity extends WebViewActivity {
	private LinearLayout addFeedbackLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
		setListeners();
	}

	private void initViews() {
		toolbar_tv_right.setText(R.string.my_feedback);
		toolbar_tv_right.setVisibility(View.VISIBLE);
		// ll_add_feedback must be in the layout that WebViewActivity sets; otherwise findViewById
		// returns null and the next line throws.
		addFeedbackLayout = (LinearLayout) findViewById(R.id.ll_add_feedback);
		addFeedbackLayout.setVisibility(View.VISIBLE);
	}

	private void setListeners() {
		toolbar_tv_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, MyFeedBackActivity.class);
				startActivity(intent);
			}
		});

		addFeedbackLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, AdviceActivity.class);
				startActivity(intent);
			}
		});
	}
}
