/*
 * Collapses rapid category switches so only the last call in a burst runs. A call arriving more
 * than 300 ms after the previous one runs its task at once, on the caller's thread. A quicker call
 * replaces any queued task and posts its own to the main looper 300 ms later.
 */
package com.cyrano.tvlauncher.utils;

import android.os.Handler;
import android.os.Looper;

public class CategorySwitchDebouncer {

    private static final long DEBOUNCE_THRESHOLD = 300L;
    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static long sLastClickTime = 0L;
    private static String sPendingTypeEn = null;
    private static Runnable sPendingTask = null;

    public static void cancel() {
        if (sPendingTask != null) {
            sHandler.removeCallbacks(sPendingTask);
            Logger.d("[CategorySwitchDebouncer] 取消待执行的分类切换: " + sPendingTypeEn);
            sPendingTask = null;
            sPendingTypeEn = null;
        }
    }

    public static void debounce(String typeEn, String name, Runnable switchTask) {
        long now = System.currentTimeMillis();
        // The gap is measured from the previous call of any type. The first call sees an elapsed
        // time from zero, so it always runs immediately.
        long elapsed = now - sLastClickTime;
        sLastClickTime = now;

        if (sPendingTask != null) {
            sHandler.removeCallbacks(sPendingTask);
            Logger.d("[CategorySwitchDebouncer] 取消待执行的分类切换: " + sPendingTypeEn);
        }

        // For example, calls at t=0, 100 and 250 ms run the first at once, queue the second, then
        // cancel it and run the third at 550 ms.
        if (elapsed > DEBOUNCE_THRESHOLD) {
            sPendingTask = null;
            sPendingTypeEn = null;
            Logger.d("[CategorySwitchDebouncer] 慢选模式，立即执行: " + typeEn);
            switchTask.run();
        } else {
            sPendingTypeEn = typeEn;
            sPendingTask = switchTask;
            sHandler.postDelayed(switchTask, DEBOUNCE_THRESHOLD);
            Logger.d("[CategorySwitchDebouncer] 防抖模式，延迟300ms执行: " + typeEn);
        }
    }
}
