package com.fenbera.safephotopro.jutil;

import android.text.TextUtils;

import com.qiniu.android.common.FixedZone;
import com.qiniu.android.storage.Configuration;

/**
 * 七牛上传配置：默认用七牛自己的上传地址；设置了系统属性 backend.url 时，上传到该地址下的 qiniu（本机的云存储替身）
 */
public class UploadConfig {

    public static Configuration.Builder builder() {
        Configuration.Builder builder = new Configuration.Builder();
        String url = System.getProperty("backend.url");
        if (!TextUtils.isEmpty(url)) {
            String host = url.substring(url.indexOf("://") + 3);
            builder.zone(new FixedZone(new String[]{host + (host.endsWith("/") ? "" : "/") + "qiniu"}))
                    .useHttps(url.startsWith("https"));
            // 上传统计不发往七牛的日志服务器
            com.qiniu.android.collect.Config.isUpload = false;
        }
        return builder;
    }
}
