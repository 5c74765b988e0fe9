/*
 * Records a video with the device camera, lets the user replay it on the same surface, and then
 * either discards it or returns its path to the caller. The VideoView's surface callbacks drive
 * the camera: creating the surface opens the camera and starts the preview, and destroying it
 * releases the camera. Recording needs an open camera, which prepareRecorder unlocks and hands to
 * a MediaRecorder. Stopping frees both, so playback and remake have to reopen the camera or do
 * without it. The fields camera, recorder, player and videoPath are shared by every handler, and
 * the visibility of the stop and pause buttons doubles as the recording and playback state that
 * onStop reads.
 */
package com.fenbera.safephotopro.jactivity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.Area;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.fenbera.safephotopro.R;
import com.fenbera.safephotopro.japplication.AppConstants;
import com.fenbera.safephotopro.jutil.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

// 录像
@SuppressLint({ "NewApi", "ClickableViewAccessibility", "Wakelock" })
public class RecorderVideoActivity extends BaseActivityForPrivacy implements
		MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener,
		SurfaceHolder.Callback, View.OnClickListener, OnTouchListener {
	private SurfaceHolder surfaceHolder;
	// Non-null only between prepareRecorder and releaseRecorder; startRecording reuses an existing
	// instance instead of preparing again.
	private MediaRecorder recorder;
	// Created on each playVideo call and set back to null by stopPlayback, so a null check tells
	// whether playback is running.
	private MediaPlayer player;
	private ImageView startButton;
	private ImageView stopButton;
	private ImageView switchButton;
	private ImageView closeButton;
	private ImageView playButton;
	private ImageView pauseButton;
	private TextView remakeText;
	private TextView useText;
	// Every path that drops the camera releases it and sets it to null, so openCamera can later be
	// called again.
	private Camera camera;
	private VideoView videoView;
	// Held while the activity is visible; released in onStop and onDestroy, and recreated in
	// onResume only after onStop has cleared it.
	private PowerManager.WakeLock wakeLock;
	private Chronometer chronometer;
	private RelativeLayout playPanel;
	
	// Set by prepareRecorder to a timestamped file. Back, close and remake delete it; the use
	// button returns it.
	String videoPath = "";
	private AutoFocusCallback autoFocusCallback;

	// Kept as the recording size when chooseCameraSizes finds no size list; otherwise overwritten
	// with the chosen preview size.
	private int previewWidth = 1280; // 分辨率宽度
	private int previewHeight = 720; // 分辨率高度
	// Camera id passed to Camera.open; 1 also selects the 270-degree orientation hint when
	// recording, and any other value selects 90.
	private int cameraFacing = 0; // 记录前/后置摄像机
	// -1 means no supported rate was found, and prepareRecorder then leaves the recorder's default
	// rate.
	int frameRate = -1;
	// Cleared only in the pre-API-14 branch of openCamera; onTouch ignores taps while it is false.
	private boolean touchFocusEnabled = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		setContentView(R.layout.activity_recorder);
		PowerManager pm = (PowerManager) mContext
				.getSystemService(Context.POWER_SERVICE);
		// onResume skips acquiring again right after onCreate because this field is already set.
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
				"RecordActivity");
		wakeLock.acquire();
		// Shared by openCamera and focusOnArea; a successful focus only clears any one-shot
		// preview callback.
		autoFocusCallback = new AutoFocusCallback() {

			@Override
			public void onAutoFocus(boolean success, Camera camera) {
				if (success) {
					camera.setOneShotPreviewCallback(null);
				}
			}
		};
		initViews();
	}

	private void initViews() {
		playPanel = (RelativeLayout) findViewById(R.id.rl_play_panel);
		closeButton = (ImageView) findViewById(R.id.iv_close);
		playButton = (ImageView) findViewById(R.id.iv_video_play);
		pauseButton = (ImageView) findViewById(R.id.iv_video_pause);
		remakeText = (TextView) findViewById(R.id.tv_video_remake);
		useText = (TextView) findViewById(R.id.tv_video_use);
		closeButton.setOnClickListener(this);
		playButton.setOnClickListener(this);
		pauseButton.setOnClickListener(this);
		remakeText.setOnClickListener(this);
		useText.setOnClickListener(this);
		switchButton = (ImageView) findViewById(R.id.iv_switch);
		switchButton.setOnClickListener(this);
		switchButton.setVisibility(View.VISIBLE);
		videoView = (VideoView) findViewById(R.id.mVideoView);
		videoView.setOnTouchListener(this);
		startButton = (ImageView) findViewById(R.id.recorder_start);
		stopButton = (ImageView) findViewById(R.id.recorder_stop);
		startButton.setOnClickListener(this);
		stopButton.setOnClickListener(this);
		surfaceHolder = videoView.getHolder();
		// Registering here makes surfaceCreated, not onCreate, the place where the camera is first
		// opened.
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		chronometer = (Chronometer) findViewById(R.id.chronometer);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Leaving the screen mid-recording goes through the stop button's handler, so the recorder
		// is stopped and the playback panel shown.
		if (stopButton.getVisibility() == View.VISIBLE)
			stopButton.performClick();
		// Likewise, a running playback is stopped and its player released.
		if (pauseButton.getVisibility() == View.VISIBLE)
			pauseButton.performClick();
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press counts; auto-repeats fall through to the default handling.
		boolean result;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			// The recorder is released before the camera it was given, then the unsaved video file
			// is removed, so backing out discards the take. Returning true consumes the key.
			releaseRecorder();
			stopPlayback();
			releaseCamera();
			if (new File(videoPath).exists()) {
				new File(videoPath).delete();
			}
			result = true;
			this.finish();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Null here only after onStop released it.
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
					"RecordActivity");
			wakeLock.acquire();
		}
	}

	/**
	 * Initiates the camera for recording.
	 * 
	 * @return Whether the initiation if successful.
	 */
	@SuppressLint("NewApi")
	private boolean openCamera() {
		// A RuntimeException from Camera.open or lock reports failure; exceptions while
		// configuring parameters are only printed and still count as success.
		try {
			/* 前后置摄像机选择 */
			if (cameraFacing == 0)
				camera = Camera.open(0);
			else
				camera = Camera.open(1);
			camera.lock();
			surfaceHolder = videoView.getHolder();
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			// Rotates only the on-screen preview; the recorded file gets its rotation from
			// setOrientationHint in prepareRecorder.
			camera.setDisplayOrientation(90);
			try {
				Camera.Parameters parameters = null;
				parameters = camera.getParameters();
				// Both branches end with continuous-video mode applied below; the branch decides
				// whether an initial autoFocus runs and whether tap-to-focus stays enabled.
				if (Build.VERSION.SDK_INT >= 14) {
					try {
						parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
						camera.autoFocus(autoFocusCallback);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					parameters
							.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
					touchFocusEnabled = false;
				}
				parameters
						.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
				camera.setParameters(parameters);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (RuntimeException e) {
			return false;
		}
		return true;
	}

	private void chooseCameraSizes() {
		// Without a camera the activity closes; finish only schedules that, and this method
		// returns normally.
		if (camera == null)
			finish();
		else {
			Camera.Parameters parameters = camera.getParameters();
			List<Integer> frameRates = parameters
					.getSupportedPreviewFrameRates();
			// Prefers 15 fps when supported, otherwise the lowest rate after sorting. For example,
			// [30, 15, 24] sorts to [15, 24, 30] and yields 15, while [30, 24] yields 24.
			if (frameRates != null && frameRates.size() > 0) {
				Collections.sort(frameRates);
				boolean findValue = false;
				for (int i = 0; i < frameRates.size(); ++i) {
					if ((int) frameRates.get(i) == 15) {
						findValue = true;
					}
				}
				if (findValue)
					frameRate = 15;
				else
					frameRate = frameRates.get(0);
			}
			List<Camera.Size> mSupportedPreviewSizes = getPreviewSizes(camera);
			if (mSupportedPreviewSizes != null
					&& mSupportedPreviewSizes.size() > 0) {
				// Sorted ascending by height, then width. 1280x720 is taken whenever it is listed.
				Collections.sort(mSupportedPreviewSizes,
						new SizeComparator());
				boolean findValue = false;
				for (int i = 0; i < mSupportedPreviewSizes.size(); ++i) {
					if (mSupportedPreviewSizes.get(i) != null) {
						if (mSupportedPreviewSizes.get(i).width == 1280 && mSupportedPreviewSizes.get(i).height == 720) {
							previewWidth = mSupportedPreviewSizes.get(i).width;
							previewHeight = mSupportedPreviewSizes.get(i).height;
							findValue = true;
							break;
						}
					}
				}
				if (!findValue) {
					// The fallback takes the middle entry: with 5 sorted sizes the index is 5 / 2
					// = 2, the third smallest.
					int mI = mSupportedPreviewSizes.size() / 2;
					if (mI >= mSupportedPreviewSizes.size()) {
						mI = mSupportedPreviewSizes.size() - 1;
					}
					previewWidth = mSupportedPreviewSizes.get(mI).width;
					previewHeight = mSupportedPreviewSizes.get(mI).height;
				}
			}
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_close:
			// Close goes through the back-key path, so it also releases everything and deletes the
			// file.
			onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			break;
		case R.id.recorder_start:
			startRecording();
			// Switching is hidden while recording because switchCamera would release the camera
			// that the recorder was given.
			switchButton.setVisibility(View.INVISIBLE);
			startButton.setVisibility(View.INVISIBLE);
			stopButton.setVisibility(View.VISIBLE);
			break;
		case R.id.recorder_stop:
			// stopRecording also releases the camera, which leaves the surface free for playback.
			stopRecording();
			chronometer.stop();
			startButton.setVisibility(View.INVISIBLE);
			stopButton.setVisibility(View.INVISIBLE);
			switchButton.setVisibility(View.INVISIBLE);
			playPanel.setVisibility(View.VISIBLE);
			AppUtils.createAlertBuilder(mContext);
			break;
		case R.id.iv_switch:
			switchCamera();
			break;
		case R.id.tv_video_remake:
			stopPlayback();
			playPanel.setVisibility(View.GONE);
			switchButton.setVisibility(View.VISIBLE);
			startButton.setVisibility(View.VISIBLE);
			stopButton.setVisibility(View.INVISIBLE);
			// Remake throws away the previous take and resets the timer to zero before a new
			// preview starts.
			if (new File(videoPath).exists()) {
				new File(videoPath).delete();
			}
			chronometer.setBase(SystemClock.elapsedRealtime());
			// stopRecording or playVideo released the camera, so it is reopened and the preview
			// restarted; failures here are swallowed and leave no preview.
			if (camera == null) {
				openCamera();
			}
			try {
				camera.setPreviewDisplay(surfaceHolder);
				camera.startPreview(); // 开始预览视频
				chooseCameraSizes();
			} catch (Exception e) {

			}
			break;
		case R.id.iv_video_play:
			playVideo();
			break;
		case R.id.iv_video_pause:
			stopPlayback();
			break;
		case R.id.tv_video_use:
			// The caller receives the file path under the "intent_path" extra.
			setResult(RESULT_OK, getIntent().putExtra("intent_path", videoPath));
		    finish();	
			break;
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		surfaceHolder = holder;
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// Both branches attach the preview, start it and then pick sizes from the running camera;
		// only the first also opens the camera. Any failure shows the non-cancelable error dialog.
		if (camera == null) {
			if (!openCamera()) {
				showOpenCameraError();
			} else {
				try {
					camera.setPreviewDisplay(surfaceHolder);
					camera.startPreview(); // 开始预览视频
					chooseCameraSizes();
				} catch (Exception e) {
					showOpenCameraError();
				}
			}

		} else {
			try {
				camera.setPreviewDisplay(surfaceHolder);
				camera.startPreview(); // 开始预览视频
				chooseCameraSizes();
			} catch (Exception e) {
				showOpenCameraError();
			}
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// A destroyed surface can't take preview frames, so the camera is released; surfaceCreated
		// reopens it when the surface returns.
		releaseCamera();
	}

	public boolean startRecording() {
		// Returns false only when preparation fails (no SD card, no camera, or prepare throwing).
		if (recorder == null) {
			if (!prepareRecorder())
				return false;
		}
		// Attached before start so that max-duration and error events reach onInfo and onError.
		recorder.setOnInfoListener(this); // 设置是否录制完成后的监听器
		recorder.setOnErrorListener(this); // 设置是否出现错误的监听器
		try {
			recorder.start(); // Recording is now started
			// The chronometer restarts from zero only if start did not throw.
			chronometer.setBase(SystemClock.elapsedRealtime());
			chronometer.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	private void playVideo() {
		pauseButton.setVisibility(View.VISIBLE);
		playButton.setVisibility(View.GONE);
		// The camera and the player would share one surface, so the camera is released before the
		// player attaches to it.
		if (null != camera) {
			camera.stopPreview();
			releaseCamera();
		}
		try {
			player = new MediaPlayer();
			player.setDisplay(surfaceHolder);
			player.setDataSource(videoPath);
			player.prepare();
			player.start();
			chronometer.setBase(SystemClock.elapsedRealtime());
			chronometer.start();
			// When the clip ends, stopPlayback restores the play button and releases the player.
			player.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					stopPlayback();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Can be called with no player; it then only resets the buttons and the timer.
	private void stopPlayback() {
		pauseButton.setVisibility(View.GONE);
		playButton.setVisibility(View.VISIBLE);
		chronometer.stop();
		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
	}

	private boolean prepareRecorder() {
		// Checked first, so no camera is opened and no file is named without external storage; the
		// dialog then finishes the activity.
		if(!AppUtils.isSdCardMounted()){
			showNoSdcardError();
			return false;
		}
		if (null == camera) {
			if (!openCamera()) {
				showOpenCameraError();
				return false;
			}
		}
		videoView.setVisibility(View.VISIBLE);
		// The calls below follow MediaRecorder's required order: camera and sources, then output
		// format, then encoders, size and rate, then output file and preview surface, then
		// prepare. The camera must be unlocked before setCamera so the recorder can take it over.
		camera.stopPreview();
		recorder = new MediaRecorder();
		camera.unlock();
		recorder.setCamera(camera);
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		// Rotation stored in the file: 270 degrees for camera id 1, 90 for any other.
		if (cameraFacing == 1)
			recorder.setOrientationHint(270);
		else
			recorder.setOrientationHint(90);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.HE_AAC);
		recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		// The recording size is the preview size picked by chooseCameraSizes, or 1280x720 if it
		// never ran.
		recorder.setVideoSize(previewWidth, previewHeight);
		// 5 * 1024 * 1024 = 5,242,880 bits per second.
		recorder.setVideoEncodingBitRate(5 * 1024 * 1024);
		if (frameRate != -1)
			recorder.setVideoFrameRate(frameRate);
		// The millisecond timestamp gives each take its own name; AppConstants.videoDir is
		// concatenated without adding a separator.
		videoPath = AppConstants.videoDir + "video_" + (new Date().getTime())
				+ ".mp4";
		File file = new File(AppConstants.videoDir);
		if (!file.exists()) {
			file.mkdirs();
		}
		recorder.setOutputFile(videoPath);
		recorder.setPreviewDisplay(surfaceHolder.getSurface()); // 预览，Camera的预览摄像头图像，在这里实现是设置SurfaceView容器获得摄像头图片。
		try {
			// A failed prepare falls through to return false.
			recorder.prepare();
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	public void stopRecording() {
		// Stop recording
		if (recorder != null) {
			// --If we get here and the video is too short or not created, we
			// create a
			// RuntimeException
			recorder.setOnErrorListener(null);
			// Cleared first so that stop, or its exception, does not call back into onError or
			// onInfo and run stopRecording again.
			recorder.setOnInfoListener(null);
			try {
				recorder.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Released even when stop threw; the camera is then freed too, and callers reopen it when
		// they need a preview.
		releaseRecorder();
		if (camera != null) {
			camera.stopPreview();
			releaseCamera();
		}
	}

	/**
	 * Releases all resources related to the MediaRecorder object. This includes
	 * Locks on the camera and the encoders
	 */
	private void releaseRecorder() {
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
	}

	protected void releaseCamera() {
		// Exceptions from stopPreview or release are ignored so teardown from surfaceDestroyed or
		// onDestroy does not throw.
		try {
			if (camera != null) {
				camera.stopPreview();

				camera.release();
				camera = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 切换前后置摄像头
	 */
	@SuppressLint("NewApi")
	public void switchCamera() {
		// Runs only with an open camera and at least two cameras; the button stays disabled while
		// the swap runs.
		if(null != camera && Camera.getNumberOfCameras() >= 2){
			switchButton.setEnabled(false);
			if (camera != null) {
				camera.stopPreview();
				camera.release();
				camera = null;
			}
			// Toggles the id between 0 and 1; any other value is left unchanged.
			switch (cameraFacing) {
			case 0:
				cameraFacing = 1;
				break;
			case 1:
				cameraFacing = 0;
				break;
			default:
				break;
			}
			try {
				openCamera();
				// Same start sequence as surfaceCreated, on the surface already held. On failure
				// the camera is released and the preview stays empty.
				camera.setPreviewDisplay(surfaceHolder);
				camera.startPreview();
				chooseCameraSizes();
			} catch (Exception e) {
				camera.release();
				camera = null;
			}
			switchButton.setEnabled(true);
		}
	}

	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
		// Handled like the stop button: recording ends, the controls are hidden and the playback
		// panel is shown.
		if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
			stopRecording();
			switchButton.setVisibility(View.INVISIBLE);
			startButton.setVisibility(View.INVISIBLE);
			stopButton.setVisibility(View.INVISIBLE);
			chronometer.stop();
			
			if (videoPath != null) {
				AppUtils.createAlertBuilder(mContext);
				playPanel.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onError(MediaRecorder mr, int what, int extra) {
		// Any recorder error ends recording and frees both the recorder and the camera.
		stopRecording();
	}

	// Ascending by height, then width: 1280x720 sorts before 1920x1080, and 640x480 before 720x480
	// (difference -80).
	public static class SizeComparator implements java.util.Comparator {
		@Override
		public int compare(Object o1, Object o2) {
			return compareSizes((Camera.Size) o1, (Camera.Size) o2);
		}

		public int compareSizes(Camera.Size lhs, Camera.Size rhs) {
			// Compare the camera resolutions
			if (lhs.height != rhs.height)
				return lhs.height - rhs.height;
			else
				return lhs.width - rhs.width;
		}
	}

	// Kept in a field because the client callbacks need it to scan and to disconnect.
	MediaScannerConnection scannerConnection = null;

	public void sendVideo(View v) {
		// Connect, then onMediaScannerConnected scans the file, then onScanCompleted disconnects
		// and returns the content Uri under the "uri" extra before finishing.
		if(!TextUtils.isEmpty(videoPath)) {
			this.scannerConnection = new MediaScannerConnection(this,
					new MediaScannerConnectionClient() {
						public void onMediaScannerConnected() {
							scannerConnection.scanFile(videoPath, "video/*");
						}

						public void onScanCompleted(String path, Uri uri) {
							scannerConnection.disconnect();
							setResult(RESULT_OK, getIntent().putExtra("uri", uri));
							finish();
						}
					});
			scannerConnection.connect();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the camera if surfaceDestroyed has not already done so; the wake lock is released
		// unless onStop already did.
		releaseCamera();
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	private void showOpenCameraError() {
		// Not cancelable, so the only way out is the button, which closes the activity.
		AppUtils.createAlertBuilder(mContext).setTitle(R.string.tip).setMessage(R.string.open_video_equipment_failure).setPositiveButton(R.string.confirm, 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).setCancelable(false).show();
	}
	
	private void showNoSdcardError(){
		AppUtils.createAlertBuilder(mContext).setTitle(R.string.tip).setMessage(R.string.no_sdcard).setPositiveButton(R.string.confirm, 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).setCancelable(false).show();
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent e) {
		// Returns false for every event, so the view's own touch handling still runs. Only a press
		// with an open camera and tap-focus enabled triggers focusing.
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			if (this.camera == null || !touchFocusEnabled)
				return false;
			if (e.getAction() == MotionEvent.ACTION_DOWN) {
				float x = e.getX();
				float y = e.getY();
				float touchMajor = e.getTouchMajor();
				float touchMinor = e.getTouchMinor();

				// A rectangle centred on the touch and sized by the touch ellipse's axes: a touch
				// at (500, 800) with axes 40 and 30 gives (480, 785, 520, 815).
				Rect touchRect = new Rect((int) (x - touchMajor / 2),
						(int) (y - touchMinor / 2), (int) (x + touchMajor / 2),
						(int) (y + touchMinor / 2));
				try {
					focusOnArea(touchRect);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
		return false;
	}

	@SuppressLint("NewApi")
	private void focusOnArea(Rect touchRect) {
		Camera.Parameters parameters = this.camera.getParameters();
		if (parameters == null) {
			return;
		}
		// Cameras without focus-area support are left untouched.
		if (parameters.getMaxNumFocusAreas() == 0) {
			return;
		}
		// Map view coordinates to the camera's -1000..1000 focus area space
		Rect focusArea = new Rect();
		// For example, in a 1080-wide view a left edge of 270 maps to 270 * 2000 / 1080 - 1000 =
		// -500; integer division truncates.
		focusArea.set(touchRect.left * 2000 / videoView.getWidth() - 1000,
				touchRect.top * 2000 / videoView.getHeight() - 1000,
				touchRect.right * 2000 / videoView.getWidth() - 1000,
				touchRect.bottom * 2000 / videoView.getHeight() - 1000);

		List<Area> areas = new ArrayList<Area>();
		// A single area at the maximum weight of 1000.
		areas.add(new Area(focusArea, 1000));
		// Auto mode makes the following autoFocus call use the area.
		parameters.setFocusMode(Parameters.FOCUS_MODE_AUTO);
		parameters.setFocusAreas(areas);
		try {
			this.camera.setParameters(parameters);
			this.camera.autoFocus(autoFocusCallback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Returns the supported list as is; it may be null, which chooseCameraSizes checks.
	public static List<Camera.Size> getPreviewSizes(Camera camera) {
		Camera.Parameters parameters = camera.getParameters();
		List<Camera.Size> mSupportedPreviewSizes = parameters
				.getSupportedPreviewSizes();
		return mSupportedPreviewSizes;
	}
}
