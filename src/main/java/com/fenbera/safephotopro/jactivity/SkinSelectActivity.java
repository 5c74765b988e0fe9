/*
 * Lets the user choose the app's skin from eight preset colors or one custom color, and saves the
 * choice to the "pre_calc" preferences. onCreate reads the saved skin number and custom color,
 * finds the views, and draws the check marks. The click handlers then update skinType, redraw the
 * marks and save both the skin number and its resolved color under "skinSelectColor". Choosing a
 * custom color goes through PickColorActivity with request code 110; onActivityResult reads the
 * color back from preferences. Each change that is saved also sets RESULT_OK so the calling screen
 * can see the skin changed.
 */
package com.fenbera.safephotopro.jactivity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenbera.safephotopro.R;

public class SkinSelectActivity extends BaseActivityForPrivacy {

	private LinearLayout   customPanel;
	private RelativeLayout skin1Layout;
	private RelativeLayout skin2Layout;
	private RelativeLayout skin3Layout;
	private RelativeLayout skin4Layout;
	private RelativeLayout skin5Layout;
	private RelativeLayout skin6Layout;
	private RelativeLayout skin7Layout;
	private RelativeLayout skin8Layout;
	private RelativeLayout customSkinLayout;
	private RelativeLayout pickColorLayout;

	private ImageView skin1Checked;
	private ImageView skin2Checked;
	private ImageView skin3Checked;
	private ImageView skin4Checked;
	private ImageView skin5Checked;
	private ImageView skin6Checked;
	private ImageView skin7Checked;
	private ImageView skin8Checked;
	private ImageView customSkinChecked;

	private TextView customSkinText;

	// Color.WHITE (-1) marks that no custom color has been picked yet
	private int  customColor        = Color.WHITE;
	/**
	 * Selected skin: 0 to 7 for the preset rows skin1 to skin8 (one less than the row number), 99
	 * for the custom color; the default when nothing is saved is 1, which is the second row.
	 */
	private int  skinType;
	/**
	 * True when the picker was opened from the custom-skin row, so a successful pick also selects
	 * the custom skin; false when it was opened from the pick-color row, which only changes the
	 * color.
	 */
	private boolean pickingCustomColor;
	private SharedPreferences preferences;
	/**
	 * Set to true in onCreate before initViews, which reads it to show or hide the custom panel.
	 */
	private boolean customPanelVisible;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_skin_select);
		setToolBar();

		// Both values must be loaded before initViews and updateSkinChecks, because those calls
		// use customColor and skinType to set the swatch and the check marks.
		preferences = getSharedPreferences("pre_calc", Context.MODE_PRIVATE);
		customPanelVisible = true;
		skinType    = preferences.getInt("skinType", 1);
		customColor = preferences.getInt("skinCustomColor", Color.WHITE);
		initViews();
		updateSkinChecks();

		// Listeners are bound last, after initViews has found every view they use.
		bindClickListeners();
	}

	private void initViews() {
		toolbar_iv_left.setVisibility(View.VISIBLE);
		toolbar_title.setText(R.string.skin);

		customPanel   = (LinearLayout) findViewById(R.id.ll_skin_custom_panel);

		skin1Layout = (RelativeLayout) findViewById(R.id.rl_skin1);
		skin2Layout = (RelativeLayout) findViewById(R.id.rl_skin2);
		skin3Layout = (RelativeLayout) findViewById(R.id.rl_skin3);
		skin4Layout = (RelativeLayout) findViewById(R.id.rl_skin4);
		skin5Layout = (RelativeLayout) findViewById(R.id.rl_skin5);
		skin6Layout = (RelativeLayout) findViewById(R.id.rl_skin6);
		skin7Layout = (RelativeLayout) findViewById(R.id.rl_skin7);
		skin8Layout = (RelativeLayout) findViewById(R.id.rl_skin8);
		customSkinLayout = (RelativeLayout) findViewById(R.id.rl_skin_custom);
		pickColorLayout  = (RelativeLayout) findViewById(R.id.rl_pick_color);

		skin1Checked = (ImageView) findViewById(R.id.iv_skin1_checked);
		skin2Checked = (ImageView) findViewById(R.id.iv_skin2_checked);
		skin3Checked = (ImageView) findViewById(R.id.iv_skin3_checked);
		skin4Checked = (ImageView) findViewById(R.id.iv_skin4_checked);
		skin5Checked = (ImageView) findViewById(R.id.iv_skin5_checked);
		skin6Checked = (ImageView) findViewById(R.id.iv_skin6_checked);
		skin7Checked = (ImageView) findViewById(R.id.iv_skin7_checked);
		skin8Checked = (ImageView) findViewById(R.id.iv_skin8_checked);
		customSkinChecked = (ImageView) findViewById(R.id.iv_skin_custom_checked);
		customSkinText    = (TextView) findViewById(R.id.tv_skin_custom);

		// Colors the custom swatch only when a real color was saved; otherwise the layout's own
		// background stays.
		if(customColor != Color.WHITE) {
			GradientDrawable gradientDrawable = (GradientDrawable) getResources().getDrawable(R.drawable.btn_operation_shape3);
			gradientDrawable.setColor(customColor);
			customSkinText.setBackgroundDrawable(gradientDrawable);
		}

		if(customPanelVisible) {
			customPanel.setVisibility(View.VISIBLE);
		} else {
			customPanel.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets exactly one check mark for the values 0 to 7 and 99, and unchecked marks on all the
	 * other rows. Any other value, such as a saved 8, matches no branch and leaves every icon as
	 * it was.
	 */
	private void updateSkinChecks() {
		if(skinType == 0) {
			skin1Checked.setImageResource(R.drawable.ico_checked);
			skin2Checked.setImageResource(R.drawable.ico_unchecked);
			skin3Checked.setImageResource(R.drawable.ico_unchecked);
			skin4Checked.setImageResource(R.drawable.ico_unchecked);
			skin5Checked.setImageResource(R.drawable.ico_unchecked);
			skin6Checked.setImageResource(R.drawable.ico_unchecked);
			skin7Checked.setImageResource(R.drawable.ico_unchecked);
			skin8Checked.setImageResource(R.drawable.ico_unchecked);
			customSkinChecked.setImageResource(R.drawable.ico_unchecked);
		} else if(skinType == 1) {
			skin1Checked.setImageResource(R.drawable.ico_unchecked);
			skin2Checked.setImageResource(R.drawable.ico_checked);
			skin3Checked.setImageResource(R.drawable.ico_unchecked);
			skin4Checked.setImageResource(R.drawable.ico_unchecked);
			skin5Checked.setImageResource(R.drawable.ico_unchecked);
			skin6Checked.setImageResource(R.drawable.ico_unchecked);
			skin7Checked.setImageResource(R.drawable.ico_unchecked);
			skin8Checked.setImageResource(R.drawable.ico_unchecked);
			customSkinChecked.setImageResource(R.drawable.ico_unchecked);
		} else if(skinType == 2) {
			skin1Checked.setImageResource(R.drawable.ico_unchecked);
			skin2Checked.setImageResource(R.drawable.ico_unchecked);
			skin3Checked.setImageResource(R.drawable.ico_checked);
			skin4Checked.setImageResource(R.drawable.ico_unchecked);
			skin5Checked.setImageResource(R.drawable.ico_unchecked);
			skin6Checked.setImageResource(R.drawable.ico_unchecked);
			skin7Checked.setImageResource(R.drawable.ico_unchecked);
			skin8Checked.setImageResource(R.drawable.ico_unchecked);
			customSkinChecked.setImageResource(R.drawable.ico_unchecked);
		} else if(skinType == 3) {
			skin1Checked.setImageResource(R.drawable.ico_unchecked);
			skin2Checked.setImageResource(R.drawable.ico_unchecked);
			skin3Checked.setImageResource(R.drawable.ico_unchecked);
			skin4Checked.setImageResource(R.drawable.ico_checked);
			skin5Checked.setImageResource(R.drawable.ico_unchecked);
			skin6Checked.setImageResource(R.drawable.ico_unchecked);
			skin7Checked.setImageResource(R.drawable.ico_unchecked);
			skin8Checked.setImageResource(R.drawable.ico_unchecked);
			customSkinChecked.setImageResource(R.drawable.ico_unchecked);
		} else if(skinType == 4) {
			skin1Checked.setImageResource(R.drawable.ico_unchecked);
			skin2Checked.setImageResource(R.drawable.ico_unchecked);
			skin3Checked.setImageResource(R.drawable.ico_unchecked);
			skin4Checked.setImageResource(R.drawable.ico_unchecked);
			skin5Checked.setImageResource(R.drawable.ico_checked);
			skin6Checked.setImageResource(R.drawable.ico_unchecked);
			skin7Checked.setImageResource(R.drawable.ico_unchecked);
			skin8Checked.setImageResource(R.drawable.ico_unchecked);
			customSkinChecked.setImageResource(R.drawable.ico_unchecked);
		} else if(skinType == 5) {
			skin1Checked.setImageResource(R.drawable.ico_unchecked);
			skin2Checked.setImageResource(R.drawable.ico_unchecked);
			skin3Checked.setImageResource(R.drawable.ico_unchecked);
			skin4Checked.setImageResource(R.drawable.ico_unchecked);
			skin5Checked.setImageResource(R.drawable.ico_unchecked);
			skin6Checked.setImageResource(R.drawable.ico_checked);
			skin7Checked.setImageResource(R.drawable.ico_unchecked);
			skin8Checked.setImageResource(R.drawable.ico_unchecked);
			customSkinChecked.setImageResource(R.drawable.ico_unchecked);
		} else if(skinType == 6) {
			skin1Checked.setImageResource(R.drawable.ico_unchecked);
			skin2Checked.setImageResource(R.drawable.ico_unchecked);
			skin3Checked.setImageResource(R.drawable.ico_unchecked);
			skin4Checked.setImageResource(R.drawable.ico_unchecked);
			skin5Checked.setImageResource(R.drawable.ico_unchecked);
			skin6Checked.setImageResource(R.drawable.ico_unchecked);
			skin7Checked.setImageResource(R.drawable.ico_checked);
			skin8Checked.setImageResource(R.drawable.ico_unchecked);
			customSkinChecked.setImageResource(R.drawable.ico_unchecked);
		} else if(skinType == 7) {
			skin1Checked.setImageResource(R.drawable.ico_unchecked);
			skin2Checked.setImageResource(R.drawable.ico_unchecked);
			skin3Checked.setImageResource(R.drawable.ico_unchecked);
			skin4Checked.setImageResource(R.drawable.ico_unchecked);
			skin5Checked.setImageResource(R.drawable.ico_unchecked);
			skin6Checked.setImageResource(R.drawable.ico_unchecked);
			skin7Checked.setImageResource(R.drawable.ico_unchecked);
			skin8Checked.setImageResource(R.drawable.ico_checked);
			customSkinChecked.setImageResource(R.drawable.ico_unchecked);
		} else if(skinType == 99) {
			skin1Checked.setImageResource(R.drawable.ico_unchecked);
			skin2Checked.setImageResource(R.drawable.ico_unchecked);
			skin3Checked.setImageResource(R.drawable.ico_unchecked);
			skin4Checked.setImageResource(R.drawable.ico_unchecked);
			skin5Checked.setImageResource(R.drawable.ico_unchecked);
			skin6Checked.setImageResource(R.drawable.ico_unchecked);
			skin7Checked.setImageResource(R.drawable.ico_unchecked);
			skin8Checked.setImageResource(R.drawable.ico_unchecked);
			customSkinChecked.setImageResource(R.drawable.ico_checked);
		}
	}

	private void bindClickListeners() {
		toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A back-arrow tap is turned into a synthetic back key press, so it follows the
                // same path as the hardware back key through onKeyDown.
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });

		skin1Layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the row that is already selected does nothing: nothing is written and no
				// result is set. The same guard is used in every preset handler below.
				if(skinType != 0) {
					skinType = 0;
					updateSkinChecks();
					// The skin number and its resolved color are saved in two separate commits.
					// Readers of "skinSelectColor" get the color directly and do not need to map
					// skin numbers to colors. For this row the values are skin 0 and
					// btn_operation_color1.
					preferences.edit().putInt("skinType",        skinType).commit();
					preferences.edit().putInt("skinSelectColor", SkinSelectActivity.this.getResources().getColor(R.color.btn_operation_color1)).commit();
					// Only RESULT_OK is set here; the activity stays open, and the caller sees the
					// result when the user leaves.
					setResult(RESULT_OK);
				}
			}
		});

		skin2Layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Second row: skin number 1, color btn_operation_color2. Rows 3 to 8 below follow
				// the same pattern, with skin numbers 2 to 7 and colors 3 to 8.
				if(skinType != 1) {
					skinType = 1;
					updateSkinChecks();
					preferences.edit().putInt("skinType",        skinType).commit();
					preferences.edit().putInt("skinSelectColor", SkinSelectActivity.this.getResources().getColor(R.color.btn_operation_color2)).commit();
					setResult(RESULT_OK);
				}
			}
		});

		skin3Layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(skinType != 2) {
					skinType = 2;
					updateSkinChecks();
					preferences.edit().putInt("skinType",        skinType).commit();
					preferences.edit().putInt("skinSelectColor", SkinSelectActivity.this.getResources().getColor(R.color.btn_operation_color3)).commit();
					setResult(RESULT_OK);
				}
			}
		});

		skin4Layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(skinType != 3) {
					skinType = 3;
					updateSkinChecks();
					preferences.edit().putInt("skinType",        skinType).commit();
					preferences.edit().putInt("skinSelectColor", SkinSelectActivity.this.getResources().getColor(R.color.btn_operation_color4)).commit();
					setResult(RESULT_OK);
				}
			}
		});

		skin5Layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(skinType != 4) {
					skinType = 4;
					updateSkinChecks();
					preferences.edit().putInt("skinType",        skinType).commit();
					preferences.edit().putInt("skinSelectColor", SkinSelectActivity.this.getResources().getColor(R.color.btn_operation_color5)).commit();
					setResult(RESULT_OK);
				}
			}
		});

		skin6Layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(skinType != 5) {
					skinType = 5;
					updateSkinChecks();
					preferences.edit().putInt("skinType",        skinType).commit();
					preferences.edit().putInt("skinSelectColor", SkinSelectActivity.this.getResources().getColor(R.color.btn_operation_color6)).commit();
					setResult(RESULT_OK);
				}
			}
		});

		skin7Layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(skinType != 6) {
					skinType = 6;
					updateSkinChecks();
					preferences.edit().putInt("skinType",        skinType).commit();
					preferences.edit().putInt("skinSelectColor", SkinSelectActivity.this.getResources().getColor(R.color.btn_operation_color7)).commit();
					setResult(RESULT_OK);
				}
			}
		});

		skin8Layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(skinType != 7) {
					skinType = 7;
					updateSkinChecks();
					preferences.edit().putInt("skinType",        skinType).commit();
					preferences.edit().putInt("skinSelectColor", SkinSelectActivity.this.getResources().getColor(R.color.btn_operation_color8)).commit();
					setResult(RESULT_OK);
				}
			}
		});

		customSkinLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(skinType != 99) {

					// If no custom color exists yet, the picker is opened first and selecting skin
					// 99 waits for onActivityResult. For example, on a first tap while customColor
					// is white, the flag becomes true, request 110 starts, and the custom skin is
					// chosen only if the picker returns RESULT_OK.
					if(customColor == Color.WHITE) {
						pickingCustomColor = true;
						Intent intent = new Intent(mContext, PickColorActivity.class);
						startActivityForResult(intent, 110);
					} else {
						// A custom color already exists, so the custom skin is selected at once
						// with the saved color, with no picker.
						skinType = 99;
						updateSkinChecks();
						preferences.edit().putInt("skinType",        skinType).commit();
						preferences.edit().putInt("skinSelectColor", customColor).commit();
						setResult(RESULT_OK);
					}

				}
			}
		});

		pickColorLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This path only changes the color: with the flag false, a successful pick selects
				// the custom skin only if it was already selected.
				pickingCustomColor = false;
				Intent intent = new Intent(mContext, PickColorActivity.class);
				startActivityForResult(intent, 110);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed pick changes nothing here; customColor, skinType and the result
		// stay as they were.
		if(resultCode == RESULT_OK) {
			switch(requestCode) {
				case 110: {
					// The new color is read back from the "skinCustomColor" preference, not from
					// the returned Intent. If the stored value is still white, the swatch is left
					// unchanged.
					customColor = preferences.getInt("skinCustomColor", Color.WHITE);
					if(customColor != Color.WHITE) {
						GradientDrawable gradientDrawable = (GradientDrawable) getResources().getDrawable(R.drawable.btn_operation_shape1);
						gradientDrawable.setColor(customColor);
						customSkinText.setBackgroundDrawable(gradientDrawable);
					}
					// The custom skin becomes selected when the picker was opened to choose it, or
					// when it is already the current skin. In the second case, re-saving
					// "skinSelectColor" makes the app use the newly picked color at once.
					if(pickingCustomColor || skinType == 99) {
						skinType = 99;
						updateSkinChecks();
						preferences.edit().putInt("skinType",        skinType).commit();
						preferences.edit().putInt("skinSelectColor", customColor).commit();
						// The picker's returned Intent is passed on as this activity's result
						// data, unlike the preset handlers, which set no data.
						setResult(RESULT_OK, data);
					}
					break;
				}

				default: {
					break;
				}
			}
		}
	}
}
