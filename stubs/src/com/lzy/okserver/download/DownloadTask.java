/*
 * Stand-in for OkServer's DownloadTask: downloads one URL to folder/fileName on a worker thread
 * through okhttp3, going on from a partial file with an HTTP Range, and reports to its listeners
 * on the main thread.
 */
package com.lzy.okserver.download;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.db.DownloadManager;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.request.Request;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

public class DownloadTask {

    public final Progress progress;
    private final Request<File, ? extends Request> request;
    private final Map<Object, DownloadListener> listeners = new LinkedHashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private String folder;
    private String fileName;
    private volatile Call call;

    public DownloadTask(Progress progress, Request<File, ? extends Request> request) {
        this.progress = progress;
        this.request = request;
    }

    public DownloadTask fileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public DownloadTask folder(String folder) {
        this.folder = folder;
        return this;
    }

    public DownloadTask register(DownloadListener listener) {
        listeners.put(listener.tag, listener);
        return this;
    }

    public void unRegister(String tag) {
        listeners.remove(tag);
    }

    public synchronized void start() {
        if (call != null) {
            return;
        }
        final File file = new File(folder, fileName);
        progress.filePath = file.getAbsolutePath();
        DownloadManager.getInstance().replace(progress);
        final long from = file.exists() ? file.length() : 0;
        okhttp3.Request.Builder builder = request.getCall().request().newBuilder();
        if (from > 0) {
            builder.header("Range", "bytes=" + from + "-");
        }
        call = com.lzy.okgo.OkGo.getInstance().getOkHttpClient().newCall(builder.build());
        post(0);
        final Call running = call;
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(running, file, from);
            }
        }).start();
    }

    /** Downloads again from the start. */
    public void restart() {
        pause();
        new File(folder, fileName).delete();
        start();
    }

    public synchronized void pause() {
        if (call != null) {
            call.cancel();
            call = null;
        }
    }

    private void download(Call running, File file, long from) {
        try (Response response = running.execute()) {
            if (!response.isSuccessful()) {
                throw new java.io.IOException("HTTP " + response.code());
            }
            boolean append = from > 0 && response.code() == 206;
            long done = append ? from : 0;
            progress.totalSize = done + response.body().contentLength();
            file.getParentFile().mkdirs();
            long started = System.currentTimeMillis();
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file, append)) {
                byte[] buffer = new byte[8192];
                int n;
                long lastReport = 0;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    if (now - lastReport > 200) {
                        lastReport = now;
                        update(done, started, now);
                        post(1);
                    }
                }
            }
            update(done, started, System.currentTimeMillis());
            progress.totalSize = done;
            synchronized (this) {
                if (call == running) {
                    call = null;
                }
            }
            post(1);
            post(3);
        } catch (Exception e) {
            synchronized (this) {
                if (call != running) {
                    return;
                }
                call = null;
            }
            post(2);
        }
    }

    private void update(long done, long started, long now) {
        progress.currentSize = done;
        progress.fraction = progress.totalSize > 0 ? (float) done / progress.totalSize : 0;
        progress.speed = now > started ? done * 1000 / (now - started) : 0;
    }

    /** 0 start, 1 progress, 2 error, 3 finish */
    void post(final int event) {
        main.post(new Runnable() {
            @Override
            public void run() {
                for (DownloadListener listener : listeners.values().toArray(new DownloadListener[0])) {
                    switch (event) {
                        case 0:
                            listener.onStart(progress);
                            break;
                        case 1:
                            listener.onProgress(progress);
                            break;
                        case 2:
                            listener.onError(progress);
                            break;
                        default:
                            listener.onFinish(new File(progress.filePath), progress);
                    }
                }
            }
        });
    }
}
