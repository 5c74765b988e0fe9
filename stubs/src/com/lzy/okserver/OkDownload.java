/*
 * Stand-in for OkServer's OkDownload (com.lzy.net:okserver is not served from a registry): the
 * download tasks by tag.
 */
package com.lzy.okserver;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.request.Request;
import com.lzy.okserver.download.DownloadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OkDownload {

    private static final OkDownload instance = new OkDownload();
    private final Map<String, DownloadTask> tasks = new LinkedHashMap<>();

    public static OkDownload getInstance() {
        return instance;
    }

    public static DownloadTask request(String tag, Request<File, ? extends Request> request) {
        synchronized (instance) {
            DownloadTask task = instance.tasks.get(tag);
            if (task == null) {
                task = new DownloadTask(new Progress(tag, request.getUrl()), request);
                instance.tasks.put(tag, task);
            }
            return task;
        }
    }

    /** Makes the tasks of saved records again, without starting them. */
    public static List<DownloadTask> restore(List<Progress> records) {
        List<DownloadTask> restored = new ArrayList<>();
        for (Progress progress : records) {
            restored.add(request(progress.tag, OkGo.<File>get(progress.url)));
        }
        return restored;
    }

    public synchronized void removeTask(String tag) {
        DownloadTask task = tasks.remove(tag);
        if (task != null) {
            task.pause();
        }
    }

    public synchronized void removeAll() {
        for (DownloadTask task : tasks.values()) {
            task.pause();
        }
        tasks.clear();
    }
}
