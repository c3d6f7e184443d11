/*
 * Tracks how many activities are started in order to detect when the whole app enters and leaves
 * the foreground. On the first start it pulls incremental changes from the cloud. On the last stop
 * it uploads on a background thread. Both paths refresh the sync manager's configuration before
 * checking whether sync is available.
 */
package com.cyrano.tvlauncher.sync;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.cyrano.tvlauncher.utils.ThreadManager;

import java.util.concurrent.atomic.AtomicInteger;

public class CloudSyncLifecycleHandler implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "CloudSyncLifecycle";

    /**
     * The count of started but not yet stopped activities. It rises in onActivityStarted and falls
     * in onActivityStopped, so it reaches 0 only when no activity is visible.
     */
    private AtomicInteger activityCount = new AtomicInteger(0);
    /**
     * Keeps a transition from firing twice in the same direction, for example when one activity
     * stops as another starts.
     */
    private boolean isAppInForeground = false;

    public CloudSyncLifecycleHandler() {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        int count = activityCount.incrementAndGet();

        if (count == 1 && !isAppInForeground) {
            isAppInForeground = true;
            // Called directly on the callback's thread, unlike the exit upload, which is handed to
            // a background thread.
            syncIncrementalFromCloud(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        int count = activityCount.decrementAndGet();

        if (count == 0 && isAppInForeground) {
            isAppInForeground = false;
            syncToCloudSync(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    private void syncIncrementalFromCloud(Activity activity) {
        CloudSyncManager syncManager = CloudSyncManager.getInstance(activity.getApplicationContext());
        
        // The refresh comes first so that isSyncAvailable judges the latest configuration.
        syncManager.refreshConfig();
        if (!syncManager.isSyncAvailable()) {
            return;
        }
        
        syncManager.syncIncrementalFromCloud();
    }

    private void syncToCloudSync(Activity activity) {
        CloudSyncManager syncManager = CloudSyncManager.getInstance(activity.getApplicationContext());
        
        syncManager.refreshConfig();
        if (!syncManager.isSyncAvailable()) {
            return;
        }
        
        // The upload runs in the background; the caller does not wait for it.
        ThreadManager.runOnBackground(() -> {
            try {
                syncManager.syncToCloudOnExit();
            } catch (Exception e) {
            }
        });
    }

    /**
     * Does the refresh, the availability check and the upload all on a background thread, and
     * swallows any exception.
     */
    private void syncToCloud(Activity activity) {
        ThreadManager.runOnBackground(() -> {
            try {
                Context context = activity.getApplicationContext();
                CloudSyncManager syncManager = CloudSyncManager.getInstance(context);

                syncManager.refreshConfig();

                if (!syncManager.isSyncAvailable()) {
                    return;
                }

                boolean result = syncManager.syncToCloud();
            } catch (Exception e) {
            }
        });
    }
}
