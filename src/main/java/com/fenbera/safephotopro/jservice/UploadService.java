/*
 * Runs queued uploads one at a time from the LoadInfoForDB table: it loads tasks with loadtype 1
 * and status 2 or 1, asks for storage read permission, checks the user's remaining space, encrypts
 * the file into a per-user cache directory if needed, and puts it with the Qiniu UploadManager,
 * sending an encrypted JPEG thumbnail alongside for pictures and videos. A finished put is
 * reported to the server, whose reply decides whether the task becomes status 6 or 4; either way
 * the queue is reloaded and the next task started. currentLoad, the cancelled flag and the key and
 * token fields are shared across these steps and the library callbacks, and state changes are
 * written to the database and announced by a local broadcast on "com.fenbera.safephotopro.load".
 * The service stops itself when the queue is empty, permission is denied, space runs out or an
 * intent with intent_load_pause 2 arrives.
 */
package com.fenbera.safephotopro.jservice;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.fenbera.safephotopro.R;
import com.fenbera.safephotopro.jactivity.PrivacyFolderActivity;
import com.fenbera.safephotopro.japplication.AppConstants;
import com.fenbera.safephotopro.japplication.MyApplication;
import com.fenbera.safephotopro.jdata.FileInfo;
import com.fenbera.safephotopro.jdata.LoadInfoForDB;
import com.fenbera.safephotopro.jdata.UserInfo;
import com.fenbera.safephotopro.jutil.AppUtils;
import com.fenbera.safephotopro.jutil.BitmapUtil;
import com.fenbera.safephotopro.jutil.DigestUtil;
import com.fenbera.safephotopro.jutil.FileCrypto;
import com.fenbera.safephotopro.jutil.FileUtil;
import com.fenbera.safephotopro.jutil.HttpUtil;
import com.fenbera.safephotopro.jutil.ResponseCallback;
import com.fenbera.safephotopro.jutil.TokenUtil;
import com.fenbera.safephotopro.jutil.UploadConfig;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.KeyGenerator;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.qiniu.android.storage.persistent.FileRecorder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class UploadService extends Service {

    private UploadManager uploadManager;

    /**
     * The task being worked on, set from the head of pendingLoads in startNextUpload; every later
     * step and callback reads it here rather than receiving the task as an argument.
     */
    private LoadInfoForDB currentLoad;

    /**
     * Key returned by the successful main-file put; sent to the server as key, key2 or key3
     * depending on the media type.
     */
    private String picKey;
    /**
     * Key returned by the video thumbnail put and sent as key for videos; it is only set if that
     * thumbnail upload has finished OK before the report is built.
     */
    private String videoKey;
    private int pauseAction; //1.暂停,2.停止

    /**
     * Queue rebuilt from the database by loadPendingTasks; only its first element is ever taken.
     */
    private List<LoadInfoForDB> pendingLoads;

    /**
     * Points at the running service between onCreate and onDestroy, and is null otherwise.
     */
    private static UploadService instance;

    private SharedPreferences prefs;

    /**
     * Read by the cancellation signal given to each main put, so setting it true aborts that put,
     * and checked by the completion handler before marking a task failed. Set true on pause, stop
     * and space shortage, and reset to false at the start of each uploadFile.
     */
    private boolean cancelled;

    private String userId;
    /**
     * Tokens are chosen per task in checkSpaceAndUpload: the task's own token if it has one, else
     * the one saved in preferences. The picture token serves pictures and their thumbnails; the
     * video token serves videos, their thumbnails and audio.
     */
    private String picUpToken;
    private String videoUpToken;
    private String upTokenId;

    /**
     * Per-user directory under the app's internal files directory; it holds encrypted copies named
     * by the storage key and, after a successful upload, copies of the originals named by a digest
     * of their file name.
     */
    private File cacheDir;

    /**
     * Started service only; binding is not offered.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Order matters here: userId must be read before cacheDir is built from it, and the upload
     * manager must exist before startNextUpload can lead to a put.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        prefs = getSharedPreferences("pre_calc", MODE_PRIVATE);
        userId = prefs.getString(AppConstants.userId, "");
        cacheDir = new File(getFilesDir() + "/" + userId + "/");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        initUploadManager();
        loadPendingTasks();
        startNextUpload();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    /**
     * Status 2 tasks are added before status 1 tasks, so a task that was mid-upload when the
     * service last stopped is taken ahead of waiting ones; tasks with status 3, 4, 6 or 7 are not
     * queued.
     */
    private void loadPendingTasks(){
        pendingLoads = new ArrayList<>();
        List<LoadInfoForDB> tempLoads = DataSupport.where("loadtype = ? and status = ?", "1", "2").find(LoadInfoForDB.class);
        pendingLoads.addAll(tempLoads);

        tempLoads = DataSupport.where("loadtype = ? and status = ?", "1", "1").find(LoadInfoForDB.class);
        pendingLoads.addAll(tempLoads);
    }

    /**
     * A null intent, as when the system restarts the service, changes nothing; a missing or 0
     * intent_load_pause also just returns, leaving the upload started from onCreate running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        pauseAction = intent.getIntExtra("intent_load_pause", 0);
        // Pause: the current task is marked status 3 and its put cancelled. Since the reload below
        // only picks statuses 1 and 2, the upload restarted after 100 ms takes the next task
        // instead of the paused one.
        if (pauseAction == 1) {
            if (currentLoad != null) {
                currentLoad.setStatus(3);
                currentLoad.setUploadSpeed("");
                currentLoad.update(currentLoad.getId());
            }
            cancelled = true;
            new Handler().postDelayed(new Runnable(){
                public void run() {
                    //execute the task
                    loadPendingTasks();
                    startNextUpload();
                }
            }, 100);
        } else if (pauseAction == 2) {
            // Stop: the same marking and cancellation as pause, then the whole service ends
            // instead of moving on.
            if (currentLoad != null) {
                currentLoad.setStatus(3);
                currentLoad.setUploadSpeed("");
                currentLoad.update(currentLoad.getId());
            }
            cancelled = true;
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Works on index 0 of the freshly loaded queue; the permission request runs before each task,
     * and only a grant continues to the upload path.
     */
    private void startNextUpload() {

        if (pendingLoads.size() > 0) {
            currentLoad = pendingLoads.get(0);
            Acp.getInstance(this)
                    .request(new AcpOptions.Builder()
                            .setPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE})
                            .setDeniedMessage(getResources().getString(R.string.denied_msg_storage))
                            .setRationalMessage(getResources().getString(R.string.ration_msg_storage))
                            .build(), new AcpListener() {
                        @Override
                        public void onGranted() {
                            checkSpaceAndUpload();
                        }

                        @Override
                        public void onDenied(List<String> deniedPermissions) {
                            stopSelf();
                        }

                    });
        } else {
            stopSelf();
        }
    }

    /**
     * Per-task entry once permission is granted; it chooses between the space-failure path and the
     * encrypt-then-upload path.
     */
    private void checkSpaceAndUpload(){
        UserInfo user = DataSupport.findFirst(UserInfo.class);
        long available = user != null ? user.getAvailable() : 0;
        // available is multiplied by 1024 to compare it with the byte size: with available 500 the
        // limit is 512,000 bytes, so a 600,000-byte file fails here. A missing UserInfo row counts
        // as 0, which fails every non-empty file.
        if (available * 1024 < currentLoad.getSize()) { //空间不足

            //修改所有上传中和等待中的任务状态为失败，以上传空间不足失败
            LoadInfoForDB dbInfo2 = new LoadInfoForDB();
            dbInfo2.setStatus(4);
            dbInfo2.setFailedReason(getResources().getString(R.string.space_not_enough));
            // The blank LoadInfoForDB carries only the fields set above, so updateAll writes
            // status 4 and the reason to every loadtype 1 row with status 2 or 1, failing the
            // whole queue and not just this task.
            dbInfo2.updateAll("loadtype = ? and (status = ? or status = ?)", "1", "2", "1");

            cancelled = true;
            stopSelf();

            Intent intent = new Intent("com.fenbera.safephotopro.load");
            intent.putExtra("intent_broadcast", 1);
            intent.putExtra("intent_space_type", 1); //空间不足
            prefs.edit().putInt(AppConstants.spaceType, 1).commit();
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else {
            String suffix = "";
            // A key is generated only once per task and saved at once, so a retried or resumed
            // task keeps the same storage key and encrypted file name. The suffix runs from the
            // last dot: "a.b.jpg" gives ".jpg" and a key "DD.<nonce>.jpg"; a name without a dot
            // gives no suffix.
            if (TextUtils.isEmpty(currentLoad.getQiuNiuKey())) {
                //文件扩展名
                int ipos = currentLoad.getFileName().lastIndexOf(".");

                if (ipos >= 0) {
                    suffix = currentLoad.getFileName().substring(ipos);
                }

                //生成七牛storagekey
                String qiNiuKey = "DD." + AppUtils.generateNonce() + suffix;

                currentLoad.setQiuNiuKey(qiNiuKey);
                currentLoad.update(currentLoad.getId());
            }

            if (!TextUtils.isEmpty(currentLoad.getUpTokenPic())) { //有七牛token
                picUpToken = currentLoad.getUpTokenPic();
            } else { //没有七牛token
                picUpToken = prefs.getString(AppConstants.uploadTokenPicKey, "");
            }

            if (!TextUtils.isEmpty(currentLoad.getUpTokenVideo())) {
                videoUpToken = currentLoad.getUpTokenVideo();
            } else {
                videoUpToken = prefs.getString(AppConstants.uploadTokenVideoKey, "");
            }

            upTokenId = currentLoad.getUpTokenID();
            // upToken starts as the picture token; the branches switch it to the video token for
            // types 1 and 2, and any other type keeps the picture token. The thumbnail uploads
            // start here alongside the main upload, and nothing waits for their result.
            String upToken = picUpToken;

            if (currentLoad.getPicType() == 0) { //图片
                //上传图片缩略图
                upToken = picUpToken;
                uploadPicThumbnail();
            } else if (currentLoad.getPicType() == 1) { //视频
                //上传视频缩略图
                upToken = videoUpToken;
                uploadVideoThumbnail();
            } else if (currentLoad.getPicType() == 2) { //音频
                upToken = videoUpToken;
            }

            // The encrypted copy is named by the storage key inside cacheDir.
            String encryptPath = cacheDir.getAbsolutePath() + "/" + currentLoad.getQiuNiuKey();
            File file = new File(currentLoad.getFileEncryptPath());
            // The test uses the path already stored on the task, so a task whose encrypted file
            // survives from an earlier attempt is uploaded again without re-encrypting. Otherwise
            // status 7 is written and broadcast before the encryption thread starts.
            if (!file.exists()) {
                //开始加密
                currentLoad.setStatus(7); //加密中
                currentLoad.update(currentLoad.getId());

                Intent intent = new Intent("com.fenbera.safephotopro.load");
                intent.putExtra("intent_broadcast", 1);
                intent.putExtra("intent_space_type", 0); //空间足够
                prefs.edit().putInt(AppConstants.spaceType, 0).commit();
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                // upToken is reassigned above, so it is copied into a local that the anonymous
                // Runnable can capture.
                String threadUpToken = upToken;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        //在线程中进行加密上传
                        FileCrypto.encryptFile(new File(currentLoad.getFilePath()), new File(encryptPath));
                        // The new path is only set in memory here; it reaches the database with
                        // the currentLoad.update at the start of uploadFile.
                        currentLoad.setFileEncryptPath(encryptPath); //保存加密后的文件路径
                        uploadFile(threadUpToken);
                    }
                }).start();
            } else {
                //对文件进行上传
                uploadFile(upToken);
            }
        }
    }

    /**
     * Time of the previous progress callback, used as the start of the gap for the speed estimate.
     */
    private long lastProgressTime;
    /**
     * Marks the task status 2, clears cancelled and starts the put of the encrypted file under the
     * task's key; the completion handler either hands off to reportUploadResult or records the
     * failure and moves on. It can run on the encryption thread as well as the main thread.
     */
    private void uploadFile(String upToken) {

        lastProgressTime = new Date().getTime();

        //开始上传
        currentLoad.setStatus(2); //上传中
        currentLoad.update(currentLoad.getId());

        Intent intent = new Intent("com.fenbera.safephotopro.load");
        intent.putExtra("intent_broadcast", 1);
        intent.putExtra("intent_space_type", 0); //空间足够
        prefs.edit().putInt(AppConstants.spaceType, 0).commit();
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        cancelled = false;

        uploadManager.put(currentLoad.getFileEncryptPath(), currentLoad.getQiuNiuKey(), upToken,
                new UpCompletionHandler() {
                    @Override
                    public void complete(String key, ResponseInfo info, JSONObject response) {
                        Log.i("qiniu", key + ",\r\n " + info + ",\r\n " + response);
                        // On success the returned key is kept for the report; the task stays at
                        // status 2 until the server confirms it.
                        if (info.isOK()) {

                            picKey = key;
                            reportUploadResult();

                        } else {
                            // If a cancelled put reports back here, skipping this branch keeps the
                            // status 3 written by onStartCommand and does not start another upload
                            // beside the one scheduled there.
                            if (!cancelled) {
                                //上传失败修改数据库和receiver
                                currentLoad.setStatus(4);
                                currentLoad.setFailedReason(info.error);
                                currentLoad.update(currentLoad.getId());

                                Intent intent = new Intent("com.fenbera.safephotopro.load");
                                intent.putExtra("intent_broadcast", 1);
                                LocalBroadcastManager.getInstance(UploadService.this).sendBroadcast(intent);

                                loadPendingTasks();
                                startNextUpload();
                            }
                        }
                    }
                }, new UploadOptions(null, null, false,
                        new UpProgressHandler(){
                            // Progress is kept in tenths of a percent: percent 0.25 becomes 250.
                            // Speed is bytes sent since the previous callback over the gap in ms,
                            // scaled to per second: size 10,000,000 rising from 200 to 250 over
                            // 500 ms gives 10,000,000 × 50 / 500 = 1,000,000 bytes/s.
                            // lastProgressTime is reset on every call, and the speed is only
                            // recomputed when the gap is at least 200 ms and progress rose.
                            public void progress(String key, double percent){
                                Log.i("qiniu", key + ": " + percent);
                                int uploadPercent = (int)(percent * 1000);

                                long spanTime = new Date().getTime() - lastProgressTime;
                                lastProgressTime = new Date().getTime();

                                if (spanTime >= 200 && uploadPercent > currentLoad.getProgress()){
                                    long speed1 = currentLoad.getSize() * (uploadPercent - currentLoad.getProgress()) / spanTime;
                                    String speedStr = FileUtil.formatSize(speed1) + "/s";
                                    currentLoad.setUploadSpeed(speedStr);
                                }

                                //更新并保存进度，并发送广播
                                currentLoad.setProgress(uploadPercent);
                                currentLoad.update(currentLoad.getId());

                                Intent intent = new Intent("com.fenbera.safephotopro.load");
                                intent.putExtra("intent_broadcast", 1);
                                LocalBroadcastManager.getInstance(UploadService.this).sendBroadcast(intent);
                            }
                        }, new UpCancellationSignal(){
                    // The upload manager consults this during the put; returning true ends it.
                    @Override
                    public boolean isCancelled(){
                        return cancelled;
                    }
                }));
    }

    /**
     * Builds a JPEG at quality 60 from the original, scaled by BitmapUtil.scaleBitmap with 320,
     * encrypts its bytes and uploads it with "DD." in the main key replaced by "DD.320", so
     * "DD.abc.jpg" becomes "DD.320abc.jpg". It is skipped once a thumbnail upload has succeeded
     * for the task.
     */
    private void uploadPicThumbnail(){

        if (!currentLoad.isThumb_Success()) {
            String thumbKey = currentLoad.getQiuNiuKey().replace("DD.", "DD.320");

            Bitmap bmp = BitmapUtil.decodeSampledBitmap(currentLoad.getFilePath());
            bmp = BitmapUtil.scaleBitmap(bmp, 320);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // With no bitmap there is no thumbnail upload and the flag stays false, so a later run
            // of the task tries again.
            if (bmp != null) {
                bmp.compress(Bitmap.CompressFormat.JPEG, 60, stream);

                uploadManager.put(FileCrypto.encrypt(stream.toByteArray()), thumbKey, picUpToken,
                        new UpCompletionHandler() {
                            @Override
                            public void complete(String key, ResponseInfo info, JSONObject response) {
                                if (info.isOK()) {
                                    currentLoad.setThumb_Success(true);
                                }
                            }
                        }, null);
            }
        }
    }

    /**
     * Takes a MINI_KIND frame from the video, compresses it as JPEG at quality 60, encrypts it and
     * uploads it under the main key with its extension replaced by ".jpg", so "DD.abc.mp4" becomes
     * "DD.abc.jpg"; the returned key goes to videoKey for the report.
     */
    private void uploadVideoThumbnail(){

        if (!currentLoad.isThumb_Success()) {
            int position = currentLoad.getQiuNiuKey().lastIndexOf(".");
            String thumbKey = currentLoad.getQiuNiuKey();
            if (position > 0) {
                thumbKey = thumbKey.substring(0, position) + ".jpg";
            }

            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            Bitmap bmp = null;
            bmp = ThumbnailUtils.createVideoThumbnail(currentLoad.getFilePath(), MediaStore.Images.Thumbnails.MINI_KIND);

            if (bmp != null) {
                bmp.compress(Bitmap.CompressFormat.JPEG, 60, stream);

                uploadManager.put(FileCrypto.encrypt(stream.toByteArray()), thumbKey, videoUpToken,
                        new UpCompletionHandler() {
                            @Override
                            public void complete(String key, ResponseInfo info, JSONObject response) {
                                Log.i("qiniu", key + ",\r\n " + info + ",\r\n " + response);
                                if (info.isOK()) {
                                    videoKey = key;
                                    currentLoad.setThumb_Success(true);
                                }
                            }
                        }, null);
            }
        }
    }

    /**
     * Builds the shared UploadManager. A temp file is created only to learn the default temp
     * directory, where a FileRecorder keeps the records for resumable uploads; if that fails the
     * recorder passed on is null. Chunk size and put threshold are both set to 2097152 bytes,
     * which is 2 MiB.
     */
    private void initUploadManager() {
        //断点续传记录的缓存路径
        FileRecorder recorder = null;
        try {
            File tempFile = File.createTempFile("load_cache", ".tmp");
            String path = tempFile.getParent();
            if (!new File(path).exists()) {
                new File(path).mkdirs();
            }

            recorder = new FileRecorder(path);
        } catch (Exception e) {
            e.printStackTrace();
        }

        KeyGenerator keygen = new KeyGenerator() {
            public String gen(String key, File file) {
                String path = key + "_._" + new StringBuffer(file.getAbsolutePath()).reverse();
                return path;
            }
        };

        Configuration config = UploadConfig.builder().recorder(recorder, null)
                .chunkSize(2097152).putThreshhold(2097152).build();

        uploadManager = new UploadManager(config);
    }

    /**
     * 将上传结果发送至服务器，修改上传状态和更新用户空间状态
     */
    private void reportUploadResult() {
        // The same timestamp string goes into both the timestamp field and the token, so the two
        // stay matched.
        long timestamp = new Date().getTime();

        Map<String, String> params = new HashMap<>();
        params.put("timestamp", "" + timestamp);
        params.put("userid", userId);
        params.put("key1", currentLoad.getFileName());
        params.put("folderid", "" + currentLoad.getFolderID());
        params.put("uptokenid", upTokenId);
        params.put("token", TokenUtil.generateToken("" + timestamp, userId));

        String action = "";

        // Sizes are sent in whole KB, so 3,000,000 bytes becomes 2929, and durations in whole
        // seconds from milliseconds, with anything under a second sent as 1 (800 ms gives 0, sent
        // as 1). A picType other than 0, 1 or 2 leaves action empty.
        if (currentLoad.getPicType() == 0) { //图片
            action = "DDAXMAddPic.ashx";
            params.put("key", picKey);
            params.put("picsize", "" + currentLoad.getSize() / 1024);
        } else if (currentLoad.getPicType() == 1) { //视频
            action = "DDAXMAddVideo.ashx";
            params.put("key", videoKey);
            params.put("key2", picKey);
            params.put("videosize", "" + currentLoad.getSize() / 1024);
            int sec = currentLoad.getDuration() / 1000;
            params.put("videosec", "" + (sec==0 ? 1:sec)); //要上传视频长度
        } else if (currentLoad.getPicType() == 2) {
            action = "DDAXMAddAudio.ashx";
            params.put("key3", picKey);
            params.put("audiosize", "" + currentLoad.getSize() / 1024);
            int sec = currentLoad.getDuration() / 1000;
            params.put("audiosec", "" + (sec==0 ? 1:sec)); //要上传音频长度
        }

        // The reply alone decides the task's final state and always moves the queue on, whether it
        // succeeds or fails.
        HttpUtil.post(UploadService.this, action, params, new ResponseCallback() {
            @Override
            public void onResponse(String response) {
                try {
                    // -999 marks a reply that could not be parsed; a parsed reply with no "code"
                    // field defaults to 1 and so counts as success below.
                    int code = -999;
                    String msg = "";
                    long available = 0;
                    String availableToken = "";
                    int fileId = 0;
                    int folderId = 0;
                    String fileName = "";
                    String pic = "";

                    try {
                        JSONObject responseObject = new JSONObject(response);
                        code = responseObject.optInt("code", 1);
                        msg = responseObject.optString("des");
                        JSONObject resultObject = responseObject.optJSONObject("result");
                        if (resultObject != null) {
                            available = resultObject.optLong("Available");
                            availableToken = resultObject.optString("AvailableToken");
                            fileId = resultObject.optInt("FileID");
                            folderId = resultObject.optInt("FolderID");
                            fileName = resultObject.optString("FileName");
                            pic = resultObject.optString("Pic");
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // A positive code means the server accepted the file; the folder screen is
                    // flagged to refresh pictures or videos by media type.
                    if (code > 0) {

                        if (currentLoad.getPicType() == 0) { //图片
                            PrivacyFolderActivity.needRefreshPic = true;
                        } else if (currentLoad.getPicType() == 1 || currentLoad.getPicType() == 2) {
                            PrivacyFolderActivity.needRefreshVideo = true;
                        }

                        //删除加密过的图片，之前加密过的
                        File oldFile = new File(currentLoad.getFileEncryptPath());
                        // The encrypted copy is no longer needed once the server has the file.
                        if (oldFile.exists()) {
                            oldFile.delete();
                        }

                        //上传成功
                        //将原文件移到缓存目录
                        String cachePicName = cacheDir.toString() + "/" + DigestUtil.digest(currentLoad.getFileName());
                        if (FileUtil.copyFile(currentLoad.getFilePath(), cachePicName)) {
                            //复制到新的位置成功时，按需删除原始文件，并将数据表内的文件路径更改为新的路径
                            SharedPreferences prefs = getSharedPreferences("pre_calc", MODE_PRIVATE);

                            boolean isDeleteLocal = prefs.getBoolean("is_del_pic", false);
                            boolean isMustDelLocal = currentLoad.isMustDelLocalPath();

                            // Deletion happens when the "is_del_pic" preference or the task's own
                            // flag asks for it; the scan broadcast lets the media store notice the
                            // removed file.
                            if (isDeleteLocal || isMustDelLocal) { //需要删除本地文件
                                File locFile = new File(currentLoad.getFilePath());
                                if (locFile.delete()){
                                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE
                                            , Uri.parse("file://" + currentLoad.getFilePath())));
                                }
                            }
                            currentLoad.setFilePath(cachePicName);
                        }

                        //校验通过时更新用户表里的可用空间
                        if (TokenUtil.generateToken(userId, "" + available).equals(availableToken)) {
                            UserInfo userInfo = DataSupport.findFirst(UserInfo.class);
                            userInfo.setAvailable(available);
                            userInfo.update(userInfo.getID());
                        }

                        //上传完成，修改待上传表的状态
                        currentLoad.setStatus(6); //任务完成
                        currentLoad.update(currentLoad.getId());

                        //发给文件表，本地保存
                        FileInfo fileInfo = new FileInfo();
                        // The server's file id, new name, picture and folder, together with the
                        // local cached path, are saved as a FileInfo row.
                        fileInfo.setFileID(fileId);
                        fileInfo.setFileNameNew(fileName);
                        fileInfo.setPicNew(pic);
                        fileInfo.setFolderID(folderId);
                        fileInfo.setFileSize(currentLoad.getSize() / 1024);
                        fileInfo.setLocalName(currentLoad.getFileName());
                        fileInfo.setSaveLocalName(currentLoad.getFilePath());
                        fileInfo.save();

                        // Glide loads the new picture, or the video's Pic, into an empty target
                        // just to warm its cache; audio loads an empty path.
                        String pathToPreLoad = "";
                        if (currentLoad.getPicType() == 0) { //图片
                            pathToPreLoad = fileInfo.getFileNameNew();
                        } else if (currentLoad.getPicType() == 1) {
                            pathToPreLoad = fileInfo.getPicNew();
                        } else if (currentLoad.getPicType() == 2) {
                            pathToPreLoad = "";
                        }

                        //预加载到缓存中去
                        Glide.with(MyApplication.getInstance())
                                .load(pathToPreLoad).asBitmap().into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            }
                        });

                        // Broadcast value 2 is sent only here, after server confirmation; the
                        // other state changes send 1.
                        Intent intent = new Intent("com.fenbera.safephotopro.load");
                        intent.putExtra("intent_broadcast", 2);
                        LocalBroadcastManager.getInstance(UploadService.this).sendBroadcast(intent);

                        loadPendingTasks();
                        startNextUpload();
                    } else {
                        //修改待上传表和界面展示
                        currentLoad.setStatus(4); //失败
                        // Rejected or unparsable reply: status 4 with the server's des text or a
                        // fallback string, then the queue moves on as on success.
                        if (!TextUtils.isEmpty(msg)) {
                            currentLoad.setFailedReason(msg);
                        } else {
                            currentLoad.setFailedReason(getResources().getString(R.string.load_upload_failed2));
                        }
                        currentLoad.update(currentLoad.getId());

                        Intent intent = new Intent("com.fenbera.safephotopro.load");
                        intent.putExtra("intent_broadcast", 1);
                        LocalBroadcastManager.getInstance(UploadService.this).sendBroadcast(intent);

                        loadPendingTasks();
                        startNextUpload();

                        if (code != -999 && !TextUtils.isEmpty(msg)) {
                            return;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }
}
