/*
 * Gives static access to a device ID and a support check, both served by the DeviceProperty
 * singleton.
 */
package device.cache;

import android.content.Context;

import java.lang.reflect.Method;

public class DeviceIdHelper {

    private static Method currentApplicationMethod;

    /**
     * Reads the value under DeviceProperty's default key, passing the application context rather
     * than the given one.
     */
    public static String getDeviceId(Context context) {
        DeviceProperty cache = DeviceProperty.getInstance();
        return cache.readValue(
                context.getApplicationContext(),
                cache.defaultKey
        );

    }

    /**
     * Gets the running application's context through reflection on
     * ActivityThread.currentApplication and caches the Method after the first lookup. If the
     * lookup or the call throws or yields null, it returns false without asking DeviceProperty.
     */
    public static final boolean isSupported() {
        Context context = null;
        try {
            if (currentApplicationMethod == null) {
                Class<?> clazz = Class.forName("android.app.ActivityThread");
                currentApplicationMethod = clazz.getMethod("currentApplication");
                currentApplicationMethod.setAccessible(true);
            }
            context = (Context) currentApplicationMethod.invoke(null);
        } catch (Exception e) {
            new StringBuilder("ActivityThread:currentApplication --> ").append(e.toString());
        }

        if (context == null) {
            return false;
        }

        return DeviceProperty.getInstance().checkSupported(context, false);
    }
}
