package com.cyrano.tvlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The About page: what it shows of the app and the device, and its contact-service button. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    private static AboutActivity open(String type, String value) {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("cyrano", 0).edit().putString("app_name", "Test TV").putString("app_description", "家庭影院")
                .putString("contact_service_type", type).putString("contact_service_value", value)
                .putString("contact_service_text", "联系我们").commit();
        return Robolectric.buildActivity(AboutActivity.class).setup().get();
    }

    private static String text(AboutActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheAppAndDevice() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        AboutActivity activity = open("none", "");

        assertEquals("Test TV 家庭影院", text(activity, R.id.tv_app_info));
        assertEquals("9.95", text(activity, R.id.tv_about_version));
        assertEquals("01234567****", text(activity, R.id.tv_device_id));
        assertEquals("Android " + android.os.Build.VERSION.RELEASE + " (API 35)", text(activity, R.id.tv_android_version));
        assertEquals(View.GONE, activity.findViewById(R.id.btn_contact_service).getVisibility());
    }

    @Test
    public void theContactButtonOpensWhatTheSettingsName() {
        AboutActivity activity = open("url", "http://example.com/help");
        assertEquals("联系我们", text(activity, R.id.tv_contact_service_btn));
        activity.findViewById(R.id.btn_contact_service).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://example.com/help", started.getDataString());

        activity = open("phone", "4001234567");
        activity.findViewById(R.id.btn_contact_service).performClick();
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, started.getAction());
        assertEquals("tel:4001234567", started.getDataString());

        activity = open("wechat", "cyrano_tv");
        activity.findViewById(R.id.btn_contact_service).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("cyrano_tv", clipboard.getText().toString());
        assertTrue(shadowOf(activity).getNextStartedActivity() == null);
    }
}
