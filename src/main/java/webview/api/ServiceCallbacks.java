package webview.api;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Callbacks for a service's start, bind and destroy events.
 */
public interface ServiceCallbacks {
    /**
     * Returns the binder for a bind request carrying this intent.
     */
    void onServiceStart(Service service, Intent intent);
    IBinder onServiceBind(Service service, Intent intent);
    void onServiceDestroy(Service service);
}
