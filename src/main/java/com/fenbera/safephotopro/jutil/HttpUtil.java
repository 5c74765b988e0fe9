/*
 * Sends form POST requests through OkGo and reports the outcome through a ResponseCallback. post
 * builds the full URL from the backend.url system property, with a default base. sendPost adds
 * only the non-empty parameters, logs the request and runs it asynchronously. On success the
 * response body goes to onResponse. On an error an empty string goes there instead, so the string
 * alone cannot tell an error apart from an empty body.
 */
package com.fenbera.safephotopro.jutil;

import android.content.Context;
import android.text.TextUtils;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;
import com.lzy.okgo.request.Request;

import java.util.Map;
import java.util.Set;

public class HttpUtil {

    /**
     * context is not used.
     */
    public static void post(Context context, String urlPrefix, Map<String, String> params, ResponseCallback callback) {

        // The default base ends with a slash, so a urlPrefix without a leading slash forms a
        // single path.
        String url = System.getProperty("backend.url", "https://api.example/") + urlPrefix;

        sendPost(url, params, callback);
    }

    private static void sendPost(String url, Map<String, String> params, final ResponseCallback callback) {

        PostRequest<String> request = OkGo.post(url);
        Set<String> keys = params.keySet();
        for (String key : keys) {
            // Null or empty values are dropped instead of being sent as empty fields.
            if (!TextUtils.isEmpty(params.get(key))) {
                request.params(key, params.get(key));
            }
        }

        LogUtils.log("url", url);
        LogUtils.log("请求参数", request.getParams().toString());

        // execute runs asynchronously, so these callbacks fire after sendPost has returned.
        request.execute(new StringCallback() {
            @Override
            public void onStart(Request<String, ? extends Request> request) {
                super.onStart(request);

                if (callback != null) {
                    callback.onRequestStart(request);
                }
            }

            @Override
            public void onSuccess(Response<String> response) {
                LogUtils.log("返回码", response.code() + "");
                LogUtils.log("postRequest_result", response.body());

                if (callback != null) {
                    callback.onResponse(response.body());
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);

                // The error status is only logged. The caller receives the empty string and never
                // sees the code.
                int code = response.code();
                LogUtils.log("返回码", "error--" + code);

                if (callback != null) {
                    callback.onResponse("");
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }
}
