package device.cache;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

/**
 * Reads the device's identifying values from the system settings.
 */
final class DeviceProperty {
    private static final DeviceProperty INSTANCE = new DeviceProperty();

    /**
     * The key of the device id: Android's own id of this device and user.
     */
    final String defaultKey = Settings.Secure.ANDROID_ID;

    private final ConfigFlag supported = new ConfigFlag();

    static DeviceProperty getInstance() {
        return INSTANCE;
    }

    String readValue(Context context, String key) {
        return Settings.Secure.getString(context.getContentResolver(), key);
    }

    /**
     * Whether the device gives an id; the answer is kept unless a refresh is asked for.
     */
    synchronized boolean checkSupported(Context context, boolean refresh) {
        if (refresh || !supported.hasFlag() || !supported.matchesKey(defaultKey)) {
            supported.setKey(defaultKey);
            supported.setFlag(!TextUtils.isEmpty(readValue(context, defaultKey)));
        }
        return supported.getFlag();
    }
}
