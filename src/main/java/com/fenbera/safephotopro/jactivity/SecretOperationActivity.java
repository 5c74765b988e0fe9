/*
 * Settings screen for the secret-operation feature: a switch stored in the preferences under
 * "is_open_secret_operation", plus rows that each open an instruction dialog. Turning the switch
 * on needs camera and microphone access. From API 23 this is requested at runtime; below that it
 * is probed by actually opening the camera and starting a recording. While the switch is off, a
 * tap on any row acts as a tap on the switch, so the user goes through enabling before any
 * instructions appear.
 */
package com.fenbera.safephotopro.jactivity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fenbera.safephotopro.R;
import com.fenbera.safephotopro.jutil.AppUtils;
import com.fenbera.safephotopro.jutil.AudioRecorder;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;

import java.util.List;

/**
 * 秘密操作
 */

public class SecretOperationActivity extends BaseActivityForPrivacy {
	
	/**
	 * Each row opens a dialog built from its own instruction text; the first one toggles the
	 * feature.
	 */
	private RelativeLayout openSwitchLayout, takePicFrontLayout, takePicBackLayout, takeVideoFrontLayout, takeVideoBackLayout;
	private RelativeLayout audioRecordLayout, operationStopLayout;
	
	private ImageView switchImage, tipImage;
	
	/**
	 * Mirrors the stored preference; every change is committed at once and followed by
	 * updateSwitchImage.
	 */
	private boolean secretOpen;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_secret_operation);
		setToolBar();
		// Defaults to off when the key has never been written.
		secretOpen = mPreferences.getBoolean("is_open_secret_operation", false);
		
		initViews();
		setListeners();
		updateSwitchImage();
	}
	
	private void initViews() {
		toolbar_iv_left.setVisibility(View.VISIBLE);
		toolbar_title.setText(R.string.secret_operation);
		
		openSwitchLayout = (RelativeLayout) findViewById(R.id.rl_secret_open);
		
		takePicFrontLayout = (RelativeLayout) findViewById(R.id.rl_take_pic_front);
		takePicBackLayout = (RelativeLayout) findViewById(R.id.rl_take_pic_back);
		takeVideoFrontLayout = (RelativeLayout) findViewById(R.id.rl_take_video_front);
		takeVideoBackLayout = (RelativeLayout) findViewById(R.id.rl_take_video_back);
		audioRecordLayout = (RelativeLayout) findViewById(R.id.rl_audio_record);
		operationStopLayout = (RelativeLayout) findViewById(R.id.rl_operation_stop);
		
		switchImage = (ImageView) findViewById(R.id.iv_secret_open);
		tipImage = (ImageView) findViewById(R.id.iv_secret_tip);
	}
	
	private void setListeners() {
		toolbar_iv_left.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				KeyEvent e = new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_BACK);
				// The back arrow reuses the back-key handling with a synthetic key-down event.
				onKeyDown(KeyEvent.KEYCODE_BACK, e);
			}
		});
		
		openSwitchLayout.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Turning the feature off needs no checks; turning it on depends on whether access
				// is granted.
				if (secretOpen) {
					secretOpen = false;
					mPreferences.edit().putBoolean("is_open_secret_operation", secretOpen).commit();
					updateSwitchImage();
				} else {
					if (Build.VERSION.SDK_INT >= 23) {
						// Runtime request for camera and microphone, with the denied and rationale
						// texts handed to Acp. Both outcomes write the result, so the stored value
						// tracks the last answer.
						Acp.getInstance(mContext).request(new AcpOptions.Builder()
                                .setPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
								.setDeniedMessage(mContext.getString(R.string.denied_msg_camera_audio))
								.setRationalMessage(mContext.getString(R.string.ration_msg_camera_audio))
                        .build(),
                                new AcpListener() {
                                    @Override
                                    public void onGranted() {
										secretOpen = true;
										mPreferences.edit().putBoolean("is_open_secret_operation", secretOpen).commit();
										updateSwitchImage();
                                    }

                                    @Override
                                    public void onDenied(List<String> permissions) {
										secretOpen = false;
										mPreferences.edit().putBoolean("is_open_secret_operation", secretOpen).commit();
										updateSwitchImage();
                                    }
                                });
					} else {
						try {
							// Before API 23 there is no runtime grant, so access is tested by
							// opening and releasing the camera and by starting and then cancelling
							// an AudioRecorder. Any exception leaves the feature off.
							Camera camera = Camera.open();
							camera.release();
							AudioRecorder audioRecorder = new AudioRecorder();
							audioRecorder.startRecording();
							audioRecorder.cancelRecording();
                            secretOpen = true;
						} catch (Exception e) {
                            secretOpen = false;
						}
						mPreferences.edit().putBoolean("is_open_secret_operation", secretOpen).commit();
						updateSwitchImage();
					}
				}
			}
		});
		
		takePicFrontLayout.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Fills the intro template with the row's instruction text and its title; the rows
				// below repeat this pattern with their own strings.
				String info = mContext.getResources().getString(R.string.dialog_instruction_intro, 
						mContext.getResources().getString(R.string.take_pic_front_instruction), mContext.getResources().getString(R.string.take_pic_front));
				showInstructionDialog(info);
			}
		});
		
		takePicBackLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				String info = mContext.getResources().getString(R.string.dialog_instruction_intro, 
						mContext.getResources().getString(R.string.take_pic_back_instruction), mContext.getResources().getString(R.string.take_pic_back));
				showInstructionDialog(info);
			}
		});
		
		takeVideoFrontLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				String info = mContext.getResources().getString(R.string.dialog_instruction_intro, 
						mContext.getResources().getString(R.string.take_video_front_instruction), mContext.getResources().getString(R.string.take_video_front));
				showInstructionDialog(info);
			}
		});
		
		takeVideoBackLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				String info = mContext.getResources().getString(R.string.dialog_instruction_intro, 
						mContext.getResources().getString(R.string.take_video_back_instruction), mContext.getResources().getString(R.string.take_video_back));
				showInstructionDialog(info);
			}
		});
		
		audioRecordLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				String info = mContext.getResources().getString(R.string.dialog_instruction_intro, 
						mContext.getResources().getString(R.string.audio_record_instruction), mContext.getResources().getString(R.string.record_sound));
				showInstructionDialog(info);
			}
		});
		
		operationStopLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The stop row uses a separate template that takes only its instruction text.
				String info = mContext.getResources().getString(R.string.dialog_instruction_stop, mContext.getResources().getString(R.string.operation_stop_instruction));
				showInstructionDialog(info);
			}
		});
		
		tipImage.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The tip icon shows a fixed text with no arguments.
				String info = mContext.getResources().getString(R.string.dialog_instruction_pic);
				showInstructionDialog(info);
			}
		});
	}
	
	private void updateSwitchImage() {
		if (secretOpen) {
			switchImage.setImageResource(R.drawable.turn_on);
		} else {
			switchImage.setImageResource(R.drawable.turn_off);
		}
			
	}
	
	private void showInstructionDialog(String info) {
		// With the feature off, no dialog appears; the click goes to the switch row instead, which
		// starts the enable flow.
		if (!secretOpen) {
			openSwitchLayout.performClick();
		} else {
			// The keyboard is hidden before the dialog opens.
			AppUtils.hideKeyboard(this);
			AlertDialog.Builder builder = AppUtils.createAlertBuilder(mContext);
			// The positive button dismisses the dialog and then calls forPrivact; the negative
			// button only dismisses it.
			builder.setMessage(info).setPositiveButton(R.string.dialog_try, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					forPrivact();
				}
				
			}).setNegativeButton(R.string.i_know, new DialogInterface.OnClickListener(){
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
	}
}
