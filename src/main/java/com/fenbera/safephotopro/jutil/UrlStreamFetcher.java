package com.fenbera.safephotopro.jutil;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 通过 HttpURLConnection 读取图片地址的数据流，本应用加密上传的文件解密后交给 Glide
 */
public class UrlStreamFetcher implements DataFetcher<InputStream> {

    private final GlideUrl url;
    private HttpURLConnection connection;
    private InputStream stream;
    private volatile boolean cancelled;

    public UrlStreamFetcher(GlideUrl url) {
        this.url = url;
    }

    @Override
    public InputStream loadData(Priority priority) throws IOException {
        if (cancelled) {
            return null;
        }
        connection = (HttpURLConnection) new URL(url.toStringUrl()).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        if (connection.getResponseCode() / 100 != 2) {
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
        }
        stream = connection.getInputStream();
        if (url.toStringUrl().contains("DD.")) { // 本应用上传的 "DD." 文件是 FileCrypto 加密的
            stream = FileCrypto.decrypt(stream);
        }
        return stream;
    }

    @Override
    public void cleanup() {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException ignored) {
            // already closed
        }
        if (connection != null) {
            connection.disconnect();
        }
    }

    @Override
    public String getId() {
        return url.getCacheKey();
    }

    @Override
    public void cancel() {
        cancelled = true;
    }
}
