/*
 * Runs a sequential download queue as an unbound Android service. On creation it restores
 * OkDownload tasks, loads download records (loadtype 2) from LitePal with status 2 ahead of status
 * 1, and starts the first; each finished, failed or locally copied task reloads the list and
 * starts the next, and the service stops itself once the list is empty. Progress and status
 * changes are saved to the record and announced by a local broadcast whose intent_broadcast is 1
 * (changed) or 2 (finished). Start commands with intent_load_pause 1 or 2 pause the current
 * download, then resume the queue or stop.
 */
package com.fenbera.safephotopro.jservice;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.fenbera.safephotopro.R;
import com.fenbera.safephotopro.japplication.AppConstants;
import com.fenbera.safephotopro.jdata.FileInfo;
import com.fenbera.safephotopro.jdata.LoadInfoForDB;
import com.fenbera.safephotopro.jutil.DigestUtil;
import com.fenbera.safephotopro.jutil.FileCrypto;
import com.fenbera.safephotopro.jutil.FileUtil;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.db.DownloadManager;
import com.lzy.okgo.model.Progress;
import com.lzy.okserver.OkDownload;
import com.lzy.okserver.download.DownloadListener;
import com.lzy.okserver.download.DownloadTask;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

public class DownloadService extends Service {

  /**
   * Rebuilt by loadTasks before each task starts; only index 0 is used, so the fresh query picks
   * up status changes made in between.
   */
  private List<LoadInfoForDB> taskList;
  /**
   * The record being processed; listener callbacks and finishTask read and update this object,
   * taking it to be the task the download was started for.
   */
  private LoadInfoForDB currentTask;
  /**
   * Last OkDownload task created, kept so the pause paths and onDestroy can unregister its
   * DesListener.
   */
  private DownloadTask downloader;
  /**
   * Value of intent_load_pause from the latest start command: 0 does nothing, 1 pauses and moves
   * on, 2 pauses and stops.
   */
  private int pauseAction;

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Rebuilds OkDownload tasks from the progress records kept by OkGo's DownloadManager before
    // the queue is loaded.
    OkDownload.restore(DownloadManager.getInstance().getAll());
    loadTasks();
    startNextTask();
  }

  private void loadTasks() {
    taskList = new ArrayList<>();
    // Status 2 records, which startDownload has already begun, come before waiting status 1
    // records; both queries need loadtype 2.
    taskList.addAll(DataSupport.where(" loadtype = ? and status = ?", "2", "2").find(LoadInfoForDB.class));
    taskList.addAll(DataSupport.where("loadtype = ? and status = ?", "2", "1").find(LoadInfoForDB.class));
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // the intent is null when the system restarts the service
    pauseAction = intent != null ? intent.getIntExtra("intent_load_pause", 0) : 0;
    // Pause and continue: mark the current record 3, clear its speed text, detach the listener so
    // no more callbacks touch currentTask, then pause.
    if (pauseAction == 1) {
      if (downloader != null) {
        if (currentTask != null) {
          currentTask.setStatus(3);
          currentTask.setUploadSpeed("");
          currentTask.update(currentTask.getId());
        }
        downloader.unRegister("DesListener");
        downloader.pause();
      }
      // After 100 ms the list is rebuilt; the paused record now has status 3, which neither query
      // matches, so the next waiting record starts instead.
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          loadTasks();
          startNextTask();
        }
      }, 100);

    } else if (pauseAction == 2) {
      if (downloader != null) {
        if (currentTask != null) {
          currentTask.setStatus(3);
          currentTask.setUploadSpeed("");
          currentTask.update(currentTask.getId());
        }
        downloader.unRegister("DesListener");
        downloader.pause();
      }
      // Same pause as above, but the queue is not resumed and the service ends.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    // Only the listener is detached; the download itself is not paused here, which happens only
    // through start commands 1 or 2.
    if (downloader != null) {
      downloader.unRegister("DesListener");
    }
  }

  //开始下载
  private void startNextTask() {
    // With an empty list the service stops; otherwise the head of the list becomes currentTask,
    // and the download begins only after storage read permission is granted, while a denial stops
    // the whole service.
    if (taskList.size() > 0) {
      currentTask = taskList.get(0);
      Acp.getInstance(this).request(
          new AcpOptions.Builder().setPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE})
              .setDeniedMessage(getResources().getString(R.string.denied_msg_storage))
              .setRationalMessage(getResources().getString(R.string.ration_msg_storage))
              .build(), new AcpListener() {
            @Override
            public void onGranted() {
              startDownload();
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

  //开始下载
  private void startDownload() {
    // Status 2 is saved first, so after a restart this record is found by the first loadTasks
    // query.
    currentTask.setStatus(2);
    currentTask.update(currentTask.getId());

    Intent intent = new Intent("com.fenbera.safephotopro.load");
    intent.putExtra("intent_broadcast", 1);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    // A FilePath naming an existing local file counts as already present, and no network request
    // is made.
    if (currentTask.getFilePath() != null && new File(currentTask.getFilePath()).exists()) {

      // Unless the task is app-cache only, the file is copied into AppConstants.appDir as
      // "<fileID>_<fileName>", for example ID 12 and a.jpg give "12_a.jpg", and the media scanner
      // is told about the copy.
      if (!currentTask.isOnlyAppCache()) {

        File file = new File(AppConstants.appDir);
        if (!file.exists()) {
          file.mkdirs();
        }
        String newfileName = currentTask.getFileID() + "_" + currentTask.getFileName();
        String newFilePath = AppConstants.appDir + newfileName;
        String oldFilePath = currentTask.getFilePath();

        FileUtil.copyFile(oldFilePath, newFilePath);
        currentTask.setFilePath(newFilePath);
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + newFilePath)));
      }

      // Status 6 and broadcast 2 then mark the record finished, as finishTask does for real
      // downloads.
      currentTask.setStatus(6);
      currentTask.update(currentTask.getId());

      Intent intent2 = new Intent("com.fenbera.safephotopro.load");
      intent2.putExtra("intent_broadcast", 2);
      LocalBroadcastManager.getInstance(this).sendBroadcast(intent2);

      loadTasks();
      startNextTask();
    } else {
      // Here FilePath is the remote address; it serves both as the OkDownload tag and as the GET
      // target.
      String fileName = "";
      String saveFolder = "";

      if (currentTask.isOnlyAppCache()) {

        // App-cache-only files get a DigestUtil name built from "<fileID>_<fileName>" and go into
        // a per-user folder under the app's private files directory, named by the user ID stored
        // in pre_calc.
        fileName = DigestUtil.digest(currentTask.getFileID() + "_" + currentTask.getFileName());
        SharedPreferences sp = getSharedPreferences("pre_calc", MODE_PRIVATE);
        String userID = sp.getString(AppConstants.userId, "");
        saveFolder = getFilesDir() + "/" + userID + "/";

      } else {
        fileName = currentTask.getFileID() + "_" + currentTask.getFileName();
        saveFolder = AppConstants.appDir;
      }

      // The listener is registered under the tag DesListener, the same tag the pause paths and
      // onDestroy unregister.
      downloader = OkDownload.request(currentTask.getFilePath(), OkGo.<File>get(currentTask.getFilePath()))
          .fileName(fileName)
          .folder(saveFolder)
          .register(new TaskListener("DesListener"));

      // start() is used when no file of that name is in the target folder; if one is already
      // there, restart() is called instead.
      if (!new File(saveFolder, fileName).exists()) {
        downloader.start();
      } else {
        downloader.restart();
      }
    }

  }

  //处理任务结束
  private void finishTask(File file) {

    // When the file was decrypted this runs on the worker thread, so the record update, broadcasts
    // and the start of the next task happen off the main thread in that case.
    currentTask.setStatus(6);
    // FilePath is replaced with the local file path, so a record that held the remote address now
    // points at the downloaded file.
    currentTask.setFilePath(file.getAbsolutePath());
    currentTask.update(currentTask.getId());

    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file.getAbsolutePath())));

    Intent intent = new Intent("com.fenbera.safephotopro.load");
    intent.putExtra("intent_broadcast", 2);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    loadTasks();
    startNextTask();
  }

  //下载完之后，缓存文件
  private void cacheDownloadedFile(File file) {
    // Uses the same per-user folder and digest name as app-cache-only downloads, so both kinds end
    // up under one naming scheme.
    SharedPreferences sp = getSharedPreferences("pre_calc", MODE_PRIVATE);
    String userID = sp.getString(AppConstants.userId, "");
    File scfdctyFolder = new File(getFilesDir() + "/" + userID);
    if (!scfdctyFolder.exists()) {
      scfdctyFolder.mkdirs();
    }
    String fileNamenew = DigestUtil.digest(currentTask.getFileID() + "_" + currentTask.getFileName());

    String fname = scfdctyFolder.toString() + "/" + fileNamenew;
    //先复制到应用目录中
    if (FileUtil.copyFile(file.getAbsolutePath(), fname)) {
      FileInfo fileInfo = new FileInfo();
      fileInfo.setSaveLocalName(fname);
      fileInfo.setDownloadPath(file.getAbsolutePath());
      // Runs only when the copy succeeds; the fresh FileInfo carries just the two paths, and
      // updateAll writes them to every row with this fileid.
      fileInfo.updateAll("fileid= ?", "" + currentTask.getFileID());
    }
  }

  // 下载监听者
  private class TaskListener extends DownloadListener {

    public TaskListener(Object tag) {
      super(tag);
    }

    @Override
    public void onStart(Progress progress) {

    }

    @Override
    public void onProgress(Progress progress) {
      // fraction runs from 0 to 1, so progress is stored in tenths of a percent: a fraction of
      // 0.375 gives 375.
      currentTask.setProgress((int) (progress.fraction * 1000));
      currentTask.setCurrentSize(progress.currentSize);
      currentTask.setSize(progress.totalSize);
      currentTask.setUploadSpeed(FileUtil.formatSize(progress.speed) + "/s");
      // Each progress callback writes the record to the database and sends broadcast 1, so
      // listeners can reload the row.
      currentTask.update(currentTask.getId());

      Intent intent = new Intent("com.fenbera.safephotopro.load");
      intent.putExtra("intent_broadcast", 1);
      LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(intent);
    }

    @Override
    public void onError(Progress progress) {

      // Both the saved progress and the OkDownload task for this address are removed, so a later
      // attempt starts from scratch instead of resuming.
      DownloadManager.getInstance().delete(currentTask.getFilePath());
      OkDownload.getInstance().removeTask(currentTask.getFilePath());

      // Status 4 keeps the record out of both loadTasks queries, so the queue moves on instead of
      // retrying it.
      currentTask.setStatus(4);
      currentTask.setFailedReason(getResources().getString(R.string.load_down_failed));
      currentTask.update(currentTask.getId());

      Intent intent = new Intent("com.fenbera.safephotopro.load");
      intent.putExtra("intent_broadcast", 1);
      LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(intent);

      loadTasks();
      startNextTask();

    }

    @Override
    public void onRemove(Progress progress) {

    }

    @Override
    public void onFinish(final File file, Progress progress) {
      // Four paths: app-cache only or not, crossed with whether the source path contains "DD.";
      // paths with "DD." get status 8 and broadcast 1, then decryptFile runs on a new thread
      // before the record is finished.
      if (currentTask.isOnlyAppCache()) {
        if (currentTask.getFilePath().contains("DD.")) {
          //解密
          currentTask.setStatus(8);
          currentTask.update(currentTask.getId());

          Intent intent = new Intent("com.fenbera.safephotopro.load");
          intent.putExtra("intent_broadcast", 1);
          LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(intent);

          new Thread(new Runnable() {
            @Override
            public void run() {
              // The same file object is passed on after decryptFile returns, so the path recorded
              // afterwards is the downloaded file's own path.
              FileCrypto.decryptFile(file);

              FileInfo fileInfo = new FileInfo();
              fileInfo.setSaveLocalName(file.getAbsolutePath());
              fileInfo.updateAll("fileid= ?", "" + currentTask.getFileID());

              finishTask(file);
            }
          }).start();
        } else {
          // An app-cache-only download already sits in the private folder, so only the FileInfo
          // rows are pointed at it.
          FileInfo fileInfo = new FileInfo();
          fileInfo.setSaveLocalName(file.getAbsolutePath());
          fileInfo.updateAll("fileid= ?", "" + currentTask.getFileID());

          finishTask(file);
        }
      } else {
        if (currentTask.getFilePath().contains("DD.")) {
          //解密
          currentTask.setStatus(8);
          currentTask.update(currentTask.getId());

          Intent intent = new Intent("com.fenbera.safephotopro.load");
          intent.putExtra("intent_broadcast", 1);
          LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(intent);

          new Thread(new Runnable() {
            @Override
            public void run() {
              FileCrypto.decryptFile(file);

              // For downloads into the shared folder, a digest-named copy is also made in the
              // private folder before the record is finished.
              cacheDownloadedFile(file);
              finishTask(file);
            }
          }).start();
        } else {

          cacheDownloadedFile(file);
          finishTask(file);
        }
      }
    }
  }
}
