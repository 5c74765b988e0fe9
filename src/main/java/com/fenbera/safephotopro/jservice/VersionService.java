/*
 * Downloads an APK through a bound service and hands it to the package installer. A client binds,
 * can set a listener through VersionBinder, and calls startUpdate with a URL, which posts an
 * ongoing notification and starts a worker that streams the file to apkPath. The worker reports
 * progress as messages to handler on the main thread, which updates the notification and, on the
 * end message, cancels it, launches installApk and stops the service. The listener receives
 * integer percentages from the worker thread and the string "finish" once the installer is
 * launched.
 */
package com.fenbera.safephotopro.jservice;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.widget.RemoteViews;

import com.fenbera.safephotopro.R;
import com.fenbera.safephotopro.japplication.MyApplication;
import com.fenbera.safephotopro.jutil.UpdateChecker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

@SuppressLint("HandlerLeak")
public class VersionService extends Service {

    /**
     * Last computed percentage, written by the worker thread.
     */
    private int downloadPercent;
    private String downloadUrl;
    /**
     * Set true when the stream ends; checked after each write as a second exit from the loop.
     */
    private boolean downloadFinished;
    private NotificationManager notificationManager;
    private Context context = this;
    /**
     * Thread running downloadTask; startUpdate looks at it so no second download starts while one
     * is alive.
     */
    private Thread downloadThread;

    private UpdateChecker.UpdateListener progressListener;
    private VersionBinder binder;

    /**
     * Returns the VersionBinder made in onCreate; binding is the only way to start a download.
     */
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    public void onCreate() {
        super.onCreate();
        binder = new VersionBinder();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public class VersionBinder extends Binder {

        /**
         * Records the URL and, only when no download thread exists or it has finished, resets
         * progress, shows the notification and starts the download on a new thread; a call during
         * a running download only replaces downloadUrl.
         */
        public void startUpdate(String url) {
            downloadUrl = url;
            if (downloadThread == null || !downloadThread.isAlive()) {
                downloadPercent = 0;
                showProgressNotification();
                new Thread() {
                    public void run() {
                        startDownload();
                    }

                }.start();
            }
        }

        public void setProgressListener(UpdateChecker.UpdateListener listener) {
            progressListener = listener;
        }

    }

    /**
     * Resets the notify threshold and finished flag before each download, so a repeated download
     * reports from 0 again.
     */
    private void startDownload() {
        lastNotifiedPercent = 0;
        downloadFinished = false;
        startDownloadThread();
    }

    /**
     * Shared between showProgressNotification and the handler, which edits its content view on
     * each update; null until the first startUpdate.
     */
    Notification notification;

    /**
     * Posts notification id 0 with the view_noti_version layout; vibration and sound apply to this
     * first post only, since the handler clears defaults before every progress update.
     */
    private void showProgressNotification() {
//notification info
        String ns = getResources().getString(R.string.update_version);

        long when = System.currentTimeMillis();
        notification = new Notification(R.mipmap.ic_launcher, ns, when);
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.defaults |= Notification.DEFAULT_SOUND;
        RemoteViews view = new RemoteViews(getPackageName(), R.layout.view_noti_version);
        notification.contentView = view;

//pendingintent
        Intent intent = new Intent(this, getClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this,
                0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.contentIntent = contentIntent;
        notificationManager.notify(0, notification);
    }

    private void startDownloadThread() {
        downloadThread = new Thread(downloadTask);
        downloadThread.start();
    }

    /**
     * Reads the response in 1024-byte blocks and writes them to apkPath, creating the folder
     * first. IO errors are only printed, so no end message is sent and the notification stays up.
     */
    private Runnable downloadTask = new Runnable() {
        public void run() {
            try {
                URL url = new URL(downloadUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.connect();
                int filesize = conn.getContentLength();
                InputStream is = conn.getInputStream();
                File dir = new File(imageDir);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                File file = new File(apkPath);
                FileOutputStream fos = new FileOutputStream(file);
                int downloadSize = 0;
                byte[] buf = new byte[1024];
                while (true) {
                    int numread = is.read(buf);
                    downloadSize += numread;
                    // Percent is bytes so far over Content-Length: 512,000 of 2,048,000 bytes
                    // gives 25.
                    downloadPercent = (int) ((float) downloadSize / filesize * 100);
                    Message msg = handler.obtainMessage();
                    msg.what = 1;
                    msg.arg1 = downloadPercent;
                    // A message is only sent when the percent has risen by at least 1 since the
                    // last one, which limits the notification to about 100 updates.
                    if (downloadPercent >= lastNotifiedPercent + 1) {
                        handler.sendMessage(msg);
                        lastNotifiedPercent = downloadPercent;
                        if (progressListener != null) {
                            progressListener.onProgress(downloadPercent);
                        }
                    }
                    // A read of 0 or less sends message 0 and leaves the loop before any write.
                    if (numread <= 0) {
                        handler.sendEmptyMessage(0);
                        downloadFinished = true;
                        break;
                    }
                    fos.write(buf, 0, numread);
                    if (downloadFinished) {
                        break;
                    }
                }
                fos.close();
                is.close();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    };
    /**
     * Download folder under the app's external files directory, resolved once when the class
     * loads.
     */
    private static final String imageDir = MyApplication.getInstance().getExternalFilesDir(null) + "/Image/";
    private static final String apkPath = imageDir + "mingsafe.apk";
    private int lastNotifiedPercent = 0;

    /**
     * Message 1 carries a percent in arg1 and updates the notification while it is below 100;
     * message 0 cancels the notification, starts the installer and stops the service; message 2
     * cancels and stops without installing.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    notificationManager.cancel(0);
                    installApk();
                    stopSelf();
                    break;
                case 1:
                    notification.defaults = 0;
                    int rate = msg.arg1;
                    if (rate < 100) {
                        notification.contentView.setTextViewText(R.id.n_title, getResources().getString(R.string.update_version));
                        notification.contentView.setTextViewText(R.id.n_text, rate + "% ");
                        notification.contentView.setProgressBar(R.id.n_progress, 100, rate, false);
                        notificationManager.notify(0, notification);
                    }
                    break;
                case 2:
                    notificationManager.cancel(0);
                    stopSelf();

                    break;
            }
        }
    };

    /**
     * Returns without action if the APK is absent. On Android N and later the file is offered
     * through the FileProvider authority packageName + ".fileprovider" with a read grant, because
     * file URIs passed to other apps are rejected there; earlier versions use a plain file URI.
     */
    private void installApk() {
        File dir = new File(imageDir);
        if (!dir.exists()) {
            dir.mkdir();
        }
        File apkfile = new File(apkPath);
        if (!apkfile.exists()) {
            return;
        }
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Uri contentUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            contentUri = FileProvider.getUriForFile(context, getPackageName() + ".fileprovider", apkfile);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            contentUri = Uri.fromFile(apkfile);
        }
        i.setDataAndType(contentUri, "application/vnd.android.package-archive");
        context.startActivity(i);

        if (progressListener != null) {
            progressListener.onProgress("finish");
        }
    }
}
