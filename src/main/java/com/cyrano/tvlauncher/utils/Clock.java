package com.cyrano.tvlauncher.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Clock - Utility for New Android TV UI
 * Provides periodic timer functionality for time-based operations.
 */
public class Clock {
    private static final long INTERVAL = 1000L;

    private Timer timer;
    private Callback callback;
    private TextView view;
    private SimpleDateFormat format;

    /**
     * Timer ticks arrive on a background thread and are posted here so the callback and TextView
     * update run on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Callback interface for time change events
     */
    public interface Callback {
        void onTimeChanged(long time);
    }

    /**
     * Instances come only from the create factories.
     */
    private Clock() {
    }

    /**
     * Create a default Clock with time format
     * @return Clock instance with "HH:mm:ss" format
     */
    public static Clock create() {
        // No view is attached, so ticks reach only a callback set later.
        return new Clock().format("HH:mm:ss");
    }

    /**
     * Create a Clock for the given TextView with time format
     * @param view TextView to display time
     * @return Clock instance with "HH:mm:ss" format
     */
    public static Clock create(TextView view) {
        return new Clock().view(view).format("HH:mm:ss");
    }

    /**
     * Create a Clock for the given TextView with custom format
     * @param view TextView to display time
     * @param fmt Date format pattern
     * @return Clock instance
     */
    public static Clock create(TextView view, String fmt) {
        return new Clock().view(view).format(fmt);
    }

    /**
     * Execute the timer job - called on each interval
     */
    private void doJob() {
        // Errors are swallowed so a failing callback or view update does not throw on the main
        // thread. The callback runs before the text is set.
        try {
            long time = System.currentTimeMillis();

            if (callback != null) {
                callback.onTimeChanged(time);
            }

            if (view != null && format != null) {
                view.setText(format.format(new Date(time)));
            }
        } catch (Exception ex) {
            // Silently ignore errors during time update
        }
    }

    /**
     * Start the clock timer - ticks every 1 second
     */
    public Clock start() {
        // Stopping first means repeated start calls never leave two timers running.
        stop();

        timer = new Timer();

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        doJob();
                    }
                });
            }
        }, 0, INTERVAL);

        return this;
    }

    /**
     * Stop the clock timer
     */
    public Clock stop() {
        if (timer != null) {
            // Ticks already posted may still run after cancel. After release they do nothing
            // because the callback and view are null.
            timer.cancel();
            timer = null;
        }
        return this;
    }

    /**
     * Release resources - stop timer and clear references
     */
    public void release() {
        stop();
        callback = null;
        view = null;
    }

    /**
     * Set callback for time change notifications
     * @param cb Callback interface implementation
     * @return This Clock instance for chaining
     */
    public Clock setCallback(Callback cb) {
        this.callback = cb;
        return this;
    }

    /**
     * Set format using Locale-specific SimpleDateFormat
     * @param fmt Format pattern string
     * @return This Clock instance for chaining
     */
    public Clock format(String fmt) {
        // An invalid pattern throws here. The default locale is captured at this call.
        this.format = new SimpleDateFormat(fmt, Locale.getDefault());
        return this;
    }

    /**
     * Set TextView to display time
     * @param v TextView to display current time
     * @return This Clock instance for chaining
     */
    public Clock view(TextView v) {
        this.view = v;
        return this;
    }
}
