package com.fenbera.safephotopro.jutil;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

/**
 * Plays one audio file with MediaPlayer. While it plays, the listener gets the position every
 * 200 ms on the UI thread; it also hears of pause, stop (release) and the end of the file.
 */
public class AudioPlayer {

    private static final int TICK_MS = 200;

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private MediaPlayer mediaPlayer;
    private boolean prepared;
    private PlaybackListener listener;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null && prepared && mediaPlayer.isPlaying()) {
                if (listener != null) {
                    listener.onProgress(mediaPlayer.getCurrentPosition());
                }
                uiHandler.postDelayed(this, TICK_MS);
            }
        }
    };

    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the current player with one prepared on path and returns it, so that the caller
     * can read the duration and seek. If the file can't be opened the player stays unprepared
     * and start does nothing.
     */
    public MediaPlayer prepare(String path) {
        free();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                uiHandler.removeCallbacks(tick);
                if (listener != null) {
                    listener.onComplete();
                }
            }
        });
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
            prepared = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mediaPlayer;
    }

    public void start() {
        if (mediaPlayer == null || !prepared) {
            return;
        }
        mediaPlayer.start();
        uiHandler.removeCallbacks(tick);
        uiHandler.post(tick);
    }

    public void pause() {
        if (mediaPlayer != null && prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            uiHandler.removeCallbacks(tick);
            if (listener != null) {
                listener.onPause();
            }
        }
    }

    public void release() {
        if (mediaPlayer != null) {
            free();
            if (listener != null) {
                listener.onStop();
            }
        }
    }

    private void free() {
        uiHandler.removeCallbacks(tick);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
    }

    public interface PlaybackListener {
        /**
         * @param progress position in ms
         */
        void onProgress(int progress);

        void onStop();

        void onPause();

        void onComplete();
    }
}
