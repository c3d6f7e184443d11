/*
 * Checks under Robolectric that DeviceIdHelper returns the ANDROID_ID secure setting of the
 * application's content resolver, and that it reports itself supported.
 */
package device.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdHelperTest {

    @Test
    public void readsTheDeviceIdOfTheCurrentApplication() {
        Context context = RuntimeEnvironment.getApplication();
        // The value is stored first, so the result can only match if the helper reads this same
        // setting.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertEquals("9774d56d682e549c", DeviceIdHelper.getDeviceId(context));
        assertTrue(DeviceIdHelper.isSupported());
    }
}
