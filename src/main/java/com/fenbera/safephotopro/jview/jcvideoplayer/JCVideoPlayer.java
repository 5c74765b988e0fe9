package com.fenbera.safephotopro.jview.jcvideoplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Entry point of the app's video/audio player: opens JCFullScreenActivity on a url.
 */
public class JCVideoPlayer {

    /**
     * Plays url (a "file://" path, a plain local path or an http(s) URL) full screen, showing
     * thumbUrl (may be null) until the first video frame and title in the top bar.
     */
    public static void toFullscreenActivity(Context context, String url, String thumbUrl, String title) {
        Intent intent = new Intent(context, JCFullScreenActivity.class);
        intent.putExtra(JCFullScreenActivity.EXTRA_URL, url);
        intent.putExtra(JCFullScreenActivity.EXTRA_THUMB, thumbUrl);
        intent.putExtra(JCFullScreenActivity.EXTRA_TITLE, title);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
