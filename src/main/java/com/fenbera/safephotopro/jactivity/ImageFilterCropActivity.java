/*
 * Lets the user crop an image given by path and returns the saved crop to the caller. onCreate
 * reads the "intent_path" extra, decodes it and hands it to CropImageView; a failed decode ends
 * the activity with RESULT_CANCELED. Confirm saves the crop on a worker thread. The handler then
 * dismisses the progress dialog on the main thread, puts the new path in "intent_path" with
 * RESULT_OK and finishes. Back, from the key or the toolbar, asks before cancelling.
 */
package com.fenbera.safephotopro.jactivity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import com.fenbera.safephotopro.R;
import com.fenbera.safephotopro.jutil.AppUtils;
import com.fenbera.safephotopro.jutil.BitmapUtil;
import com.fenbera.safephotopro.jview.cropper.CropImageView;

/**
 * 縮圖剪切
 */
@SuppressLint({"NewApi", "HandlerLeak"})
public class ImageFilterCropActivity extends BaseActivityForPrivacy {
	// cropping
	private CropImageView cropView;
	// Holds the input path at first; the worker thread overwrites it with the saved crop's path
	// before the handler reads it.
	private String imagePath;
	private Bitmap bitmap;
	private String fileName = "pic.jpg";
	private ProgressDialog progressDialog = null;

	// Created on the main thread while the activity is constructed, so handleMessage runs there,
	// where dialog and result calls are allowed. It ignores msg.what and acts on the message sent
	// after saving.
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
			Intent returnIntent = new Intent();
			returnIntent.putExtra("intent_path", imagePath);
			setResult(RESULT_OK, returnIntent);
			finish();
			// Recycles the decoded source bitmap after the saved path has been returned.
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_filter_crop);
		setToolBar();
		initViews();
		setListeners();
		loadImage();
	}

	private void initViews() {
		toolbar_iv_left.setVisibility(View.VISIBLE);
		toolbar_tv_right.setVisibility(View.VISIBLE);
		toolbar_title.setText(getResources().getString(R.string.edit));
		toolbar_tv_right.setText(getResources().getString(R.string.confirm));

		cropView = (CropImageView) findViewById(R.id.imagefilter_crop_display);

	}

	private void setListeners() {
		toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds a back-key down event with repeat count 0, so the toolbar arrow goes
				// through onKeyDown and shows the same cancel dialog as the hardware key.
				KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_BACK);
				onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
			}
		});

		toolbar_tv_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				progressDialog = AppUtils.showProgressDialog(mContext,
						mContext.getResources().getString(R.string.being_save),
						false);
				new Thread(new Runnable() {
					@Override
					public void run() {
						// A timestamped name keeps each save from overwriting an earlier crop
						// file.
						fileName = "crop" + System.currentTimeMillis() + ".jpg";
						imagePath = BitmapUtil.saveBitmap(cropView.getCropImage(),
								60, fileName);
						handler.sendEmptyMessage(0);
					}
				}).start();
			}
		});
	}

	// /////////////////////////////////////////////
	// 載入圖片
	// /////////////////////////////////////////////

	/**
	 * 根據儲存路徑載入圖片並顯示
	 */
	private void loadImage() {

		imagePath = getIntent().getStringExtra("intent_path");

		try {
			bitmap = BitmapUtil.decodeSampledBitmap(imagePath);

			// A null result and a thrown exception end the same way: a toast, RESULT_CANCELED and
			// finish.
			if (bitmap == null) {
				AppUtils.showToast(this, getResources().getString(R.string.image_not_found));
				setResult(RESULT_CANCELED);
				finish();
			} else {
				showImage(bitmap);
			}

		} catch (Exception e) {
			AppUtils.showToast(this,getResources().getString(R.string.image_not_found));
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * 顯示圖片
	 * @param bitmap
	 */
	private void showImage(Bitmap bitmap) {
		cropView.setDrawable(new BitmapDrawable(bitmap), 320, 320);
	}

	/**
	 * 提示取消編輯
	 */
	private void showCancelDialog() {
		AlertDialog.Builder builder = AppUtils.createAlertBuilder(mContext);
		builder.setTitle(getResources().getString(R.string.tip));
		builder.setMessage(getResources().getString(
				R.string.dialog_edit_cancel));

		builder.setPositiveButton(getResources().getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						setResult(RESULT_CANCELED);
						finish();
					}
				});

		builder.setNegativeButton(getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press is intercepted; auto-repeat events from a held key go to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			showCancelDialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
