/*
 * Callback for HttpUtil requests: overriding onRequestStart is optional, but onResponse must be
 * implemented.
 */
package com.fenbera.safephotopro.jutil;

import com.lzy.okgo.request.Request;

public abstract class ResponseCallback {

    public void onRequestStart(Request request) {

    }

    public abstract void onResponse(String result);
}
