package com.fenbera.safephotopro.jutil;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.czt.mp3recorder.DataEncodeThread;
import com.czt.mp3recorder.Mp3Recorder;
import com.fenbera.safephotopro.japplication.AppConstants;

import java.io.File;

/**
 * Records the microphone to an mp3 file under AppConstants.recordDir through Mp3Recorder. The
 * listener is called on the UI thread: onVolume every 100 ms while recording, then
 * onRecordingFinished once the encoder has written the whole file. A cancelled recording leaves
 * no file.
 */
public class AudioRecorder {

    private static final int TICK_MS = 100;

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private Mp3Recorder recorder;
    private File file;
    private long startTime;
    private VolumeListener listener;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (recorder == null) {
                return;
            }
            if (listener != null) {
                int rms = recorder.getVolume();
                listener.onVolume(rms > 1 ? 20 * Math.log10(rms) : 0, elapsed());
            }
            uiHandler.postDelayed(this, TICK_MS);
        }
    };

    public void setListener(VolumeListener listener) {
        this.listener = listener;
    }

    /**
     * Starts a new recording; a call while recording is ignored. Throws IllegalStateException
     * when the microphone can't be had (AudioRecord refuses to start) or the file can't be made.
     */
    public void startRecording() {
        if (recorder != null) {
            return;
        }
        File dir = new File(AppConstants.recordDir);
        dir.mkdirs();
        File out = new File(dir, "audio_" + System.currentTimeMillis() + ".mp3");
        Mp3Recorder mp3 = new Mp3Recorder(out);
        try {
            mp3.start();
        } catch (Exception e) {
            // The encode thread may already run; ask it to finish so that it closes the file.
            mp3.stop();
            DataEncodeThread encoder = mp3.getEncodeThread();
            if (encoder != null && encoder.isAlive()) {
                encoder.requestStop();
            }
            out.delete();
            throw new IllegalStateException("cannot record audio", e);
        }
        recorder = mp3;
        file = out;
        startTime = SystemClock.elapsedRealtime();
        uiHandler.post(tick);
    }

    public void stopRecording() {
        finish(false);
    }

    /**
     * Stops a running recording, or drops a finished one, and deletes its file.
     */
    public void cancelRecording() {
        finish(true);
    }

    private void finish(final boolean cancel) {
        final Mp3Recorder mp3 = recorder;
        final File out = file;
        if (mp3 == null) {
            if (cancel && out != null) {
                out.delete();
            }
            return;
        }
        final int duration = elapsed();
        recorder = null;
        uiHandler.removeCallbacks(tick);
        final DataEncodeThread encoder = mp3.getEncodeThread();
        mp3.stop();
        if (cancel) {
            out.delete();
        }
        // The reader thread releases the microphone and then lets the encoder drain, flush and
        // close the file; the encode thread ends after that.
        new Thread() {
            @Override
            public void run() {
                try {
                    if (encoder != null) {
                        encoder.join();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (cancel) {
                    out.delete();
                    return;
                }
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onRecordingFinished(out.getAbsolutePath(), duration);
                        }
                    }
                });
            }
        }.start();
    }

    private int elapsed() {
        return (int) (SystemClock.elapsedRealtime() - startTime);
    }

    public interface VolumeListener {
        /**
         * @param volume   loudness of the last read, 20 * log10 of its RMS sample value (0 for
         *                 silence, about 90 at full scale)
         * @param duration time recorded so far in ms
         */
        void onVolume(double volume, int duration);

        /**
         * @param path     the finished mp3 file
         * @param duration time recorded in ms
         */
        void onRecordingFinished(String path, int duration);
    }
}
