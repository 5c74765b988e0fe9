/*
 * Records MP4 video from the front or back camera into a VideoView's surface, then registers the
 * file as a database record. The constructor takes the view's SurfaceHolder and releases the
 * camera when that surface is destroyed. startRecording opens the chosen camera, hands it to a
 * MediaRecorder and starts writing into AppConstants.videoDir while a bright-screen wake lock is
 * held. stopRecording ends the recorder, gives the camera back and releases it. It then saves a
 * LoadInfoForDB entry built from the "pre_calc" preferences and sends a local broadcast.
 * stopRecording releases the wake lock and reads the file path that startRecording set, so it
 * belongs after a started recording.
 */
package com.fenbera.safephotopro.jutil;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.SurfaceHolder;
import android.widget.VideoView;

import com.fenbera.safephotopro.japplication.AppConstants;
import com.fenbera.safephotopro.jdata.LoadInfoForDB;

import java.io.File;
import java.util.Comparator;
import java.util.Date;

import org.litepal.LitePal;
import org.litepal.LitePalDB;

public class CameraRecorder {
    /**
     * Null whenever no camera is open. startRecording relies on this to detect that opening
     * failed.
     */
    private Camera camera;
    private MediaRecorder recorder;

    private Context context;
    private PowerManager.WakeLock wakeLock;
    private SurfaceHolder surfaceHolder;

    /**
     * Set only after the recorder has started, and cleared at the start of stopRecording.
     */
    private boolean recording;

    public boolean isRecording() {
        return recording;
    }

    /**
     * 1 after a front preview starts, 2 after a back preview starts; left unchanged when a preview
     * fails.
     */
    private int cameraType;
    private String fileName;
    private String filePath;
    private long startTime;
    private long stopTime;

    public CameraRecorder(VideoView videoView, Context context) {
        this.context = context;

        PowerManager pm = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
        // Acquired in startRecording and released in stopRecording, keeping the screen bright
        // while recording.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "video");

        surfaceHolder = videoView.getHolder();
        // The push-buffer type is what camera preview needed on old platform versions; newer
        // versions ignore it.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                onSurfaceCreated();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                surfaceHolder = holder;
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // The preview cannot outlive its surface, so the camera is freed here.
                releaseCamera();
            }
        });
    }

    private void onSurfaceCreated() {

    }

    private boolean hasCamera(Context context) {
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
            return true;
        else
            return false;
    }

    public void openFrontCamera() {
        if (!hasCamera(context))
            return;

        // Any open camera is released first, because only one instance is kept and a camera must
        // be released before it can be opened again.
        releaseCamera();

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int numberOfCameras = Camera.getNumberOfCameras();

        // Stops at the first front-facing camera, even if opening it failed.
        for (int i = 0; i < numberOfCameras; ++i) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                try {
                    camera = Camera.open(i);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }
        // With no camera opened, the null access throws and is caught here, leaving camera null
        // and cameraType unchanged.
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
            cameraType = 1;

        } catch (Exception e) {
            e.printStackTrace();
        }
        autoFocus();
    }

    public void openBackCamera() {
        if (!hasCamera(context))
            return;

        releaseCamera();

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int numberOfCameras = Camera.getNumberOfCameras();

        for (int i = 0; i < numberOfCameras; ++i) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                try {
                    camera = Camera.open(i);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
            cameraType = 2;

        } catch (Exception e) {
            e.printStackTrace();
        }
        autoFocus();
    }

    private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        // Focus results are ignored; the callback only exists because autoFocus requires one.
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
        }
    };
    private void autoFocus() {
        try {
            if (camera != null)
                camera.autoFocus(autoFocusCallback);

        } catch (Exception e) {
            e.printStackTrace();
            // A focus failure releases the camera, so a following startRecording sees null and
            // reports failure.
            releaseCamera();
        }
    }

    private void releaseCamera() {
        try {
            if (camera != null) {
                // The preview is stopped before release, and camera is nulled so later calls see
                // no camera. Errors are swallowed.
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        } catch (Exception e) {

        }
    }

    /**
     * type 0 selects the front camera; any other value selects the back camera.
     */
    public boolean startRecording(int type) {
        boolean success = true;

        if (type == 0)
            openFrontCamera();
        else
            openBackCamera();

        if (camera == null) {
            success = false;
        } else {
            camera.stopPreview();
            recorder = new MediaRecorder();
            // The camera must be unlocked so the MediaRecorder can take it over through setCamera.
            camera.unlock();
            wakeLock.acquire();
            recorder.setCamera(camera);
            // MediaRecorder needs this order: sources first, then output format, then encoders,
            // bit rate and size, then the output file, and prepare last.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            // The rotation hints 270 for front and 90 for back are stored in the MP4 so players
            // rotate the footage upright.
            if (type == 0)
                recorder.setOrientationHint(270);
            else
                recorder.setOrientationHint(90);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // 5 * 1024 * 1024 = 5,242,880 bits per second.
            recorder.setVideoEncodingBitRate(5 * 1024 * 1024);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setVideoSize(1280, 720);

            // The name is made unique per millisecond, for example video_1700000000000.mp4, and
            // the directory is created if it is missing.
            fileName = "video_" + new Date().getTime() + ".mp4";
            File filePath = new File(ensureDir(AppConstants.videoDir), fileName);
            this.filePath = filePath.getAbsolutePath();

            recorder.setOutputFile(this.filePath);

            try {
                recorder.prepare();
                recorder.start();
                startTime = System.currentTimeMillis();
                recording = true;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // success only reflects whether a camera opened. A failure in prepare or start is logged
        // and leaves recording false while true is still returned.
        return success;
    }

    public static class SizeComparator implements Comparator<Camera.Size> {
        @Override
        public int compare(Camera.Size s1, Camera.Size s2) {
            return compareSizes(s1, s2);
        }

        /**
         * Orders by height, then width, ascending. For example, 1280x720 sorts before 640x960
         * because 720 < 960.
         */
        public int compareSizes(Camera.Size s1, Camera.Size s2) {
            if (s1.height != s2.height)
                return s1.height - s2.height;
            else
                return s1.width - s2.width;
        }
    }

    public void stopRecording() {
        stopTime = System.currentTimeMillis();

        recording = false;
        wakeLock.release();
        try {
            if (recorder != null) {
                // stop finalises the MP4, then reset and release free the recorder.
                recorder.stop();
                recorder.reset();
                recorder.release();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (camera != null)
            camera.lock();

        releaseCamera();

        LoadInfoForDB info = new LoadInfoForDB();

        SharedPreferences preCalc = context.getSharedPreferences("pre_calc", Context.MODE_PRIVATE);
        int videoNameNum = preCalc.getInt("video_name_num", 0);
        // The saved display name comes from a per-app counter: a stored value of 4 gives "5.mp4"
        // and stores 5 for next time.
        info.setFileName((videoNameNum + 1) + ".mp4");
        preCalc.edit().putInt("video_name_num", videoNameNum + 1).commit();

        info.setFolderID(0);
        info.setFilePath(filePath);
        info.setLoadType(1);
        info.setPicType(1);
        info.setStatus(1);
        info.setSize(new File(filePath).length());
        // The duration is in milliseconds measured between start and stop, narrowed to int.
        info.setDuration((int)(stopTime - startTime));
        info.setCreateTime(new Date().getTime());
        info.setIsMustDelLocalPath(true);

        String upTokenPic = preCalc.getString(AppConstants.uploadTokenPicKey, "");
        String upTokenVideo = preCalc.getString(AppConstants.uploadTokenVideoKey, "");
        String upTokenID = preCalc.getString(AppConstants.uploadTokenIdKey, "");
        info.setUpTokenPic(upTokenPic);
        info.setUpTokenVideo(upTokenVideo);
        info.setUpTokenID(upTokenID);

        String userIdInPref = preCalc.getString(AppConstants.userId, "");
        String userIdTrue = preCalc.getString(AppConstants.userIdTrue, "");
        // The record is saved into database "xm_safe" + userIdTrue, then LitePal is switched to
        // "xm_safe" + userIdInPref, so later default queries use that one.
        LitePal.use(LitePalDB.fromDefault("xm_safe" + userIdTrue));
        info.save();
        LitePal.use(LitePalDB.fromDefault("xm_safe" + userIdInPref));

        Intent intent = new Intent("com.fenbera.safephotopro.load");
        intent.putExtra("intent_broadcast", 0);
        // Sent through LocalBroadcastManager, so only receivers inside this process registered for
        // "com.fenbera.safephotopro.load" get it, with extra intent_broadcast 0.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private File ensureDir(String path) {
        File file = new File(path);
        if (!file.exists())
            file.mkdirs();
        return file;
    }

}
