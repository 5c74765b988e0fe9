/*
 * A lazily created singleton that counts down whole seconds and reports to a listener on the
 * thread that owns uiHandler. start resets the count, cancels any running timer and schedules a
 * daemon Timer that fires every second. The timer task decrements the shared counter and posts
 * message 0 for a tick or 1 for the finish. setListener must be called before start, because the
 * handler calls the listener with no null check.
 */
package com.fenbera.safephotopro.jutil;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

public class CountdownHelper {

    private static CountdownHelper instance = null;

    private Timer timer;

    private TimerTask countdownTask;

    private long remainingSeconds;

    private CountdownListener listener;

    @SuppressLint("HandlerLeak")
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    listener.onTick(remainingSeconds);
                    break;
                case 1:
                    listener.onFinish();
                    break;
            }
        }
    };

    /**
     * This method is not synchronized. The instance and its Handler are created on the thread of
     * the first caller.
     */
    public static CountdownHelper getInstance() {
        if (instance == null) {
            instance = new CountdownHelper();
        }

        return instance;
    }

    public void start(long seconds) {
        remainingSeconds = seconds;
        if (timer != null) {
            timer.cancel();
        }
        if (countdownTask != null) {
            countdownTask.cancel();
        }
        countdownTask = new CountdownTask();
        timer = new Timer(true);
        timer.schedule(countdownTask, 1000L, 1000L);
        // Posts a tick at once, so the listener sees the starting value before the first decrement
        // one second later.
        uiHandler.sendEmptyMessage(0);
    }

    /**
     * True before any start and after a countdown finishes, because only the finishing tick sets
     * timer to null.
     */
    public boolean isStopped() {
        return timer == null;
    }

    private class CountdownTask extends TimerTask {
        @Override
        public void run() {
            // Example: start(3) shows 3, then 2 and 1 on the next ticks; on the third run the
            // count reaches 0 and only onFinish is sent. start(0) or any lower value finishes on
            // the first run.
            remainingSeconds--;
            if (remainingSeconds <= 0) {
                timer.cancel();
                countdownTask.cancel();
                timer = null;
                uiHandler.sendEmptyMessage(1);
            } else {
                uiHandler.sendEmptyMessage(0);
            }
        }
    }

    public void setListener(CountdownListener listener) {
        this.listener = listener;
    }

    public interface CountdownListener {
        public void onTick(long seconds);

        public void onFinish();
    }
}
