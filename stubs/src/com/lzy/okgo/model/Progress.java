/*
 * Stand-in for OkGo's Progress: the state of one download.
 */
package com.lzy.okgo.model;

public class Progress {

    public String tag;
    public String url;
    public String filePath;
    public float fraction;
    public long currentSize;
    public long totalSize;
    public long speed;

    public Progress(String tag, String url) {
        this.tag = tag;
        this.url = url;
    }
}
