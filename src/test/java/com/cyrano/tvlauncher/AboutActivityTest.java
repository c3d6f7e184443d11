/*
 * Robolectric tests of AboutActivity against a StubServer that is started once for the class. open
 * waits until the app's start-up request has stored the server's settings in the cyrano
 * preferences, optionally overwrites the contact type and value, and then builds the activity.
 * await runs the main looper until a condition holds. The tests check the texts shown, what the
 * contact button does for each contact type, and the update flow through to the install intent.
 */
package com.cyrano.tvlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** The About page: the app as the server's start-up answer names it, the device, contact and update. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        // Runs up to 600 rounds with a 25 ms sleep each, about 15 s, idling the main looper each
        // time so that posted callbacks run. The assert after the loop fails the test if the
        // condition never held.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Opens About once the start-up answer has stored the server's settings, with the contact ones replaced if given. */
    private static AboutActivity open(String... contact) throws InterruptedException {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("cyrano", 0);
        // Waits for contact_service_type, a key the start-up answer stores, so the activity reads
        // the server's settings and any overrides land after them.
        await(() -> prefs.contains("contact_service_type"));
        if (contact.length > 0) {
            // commit writes synchronously, so the activity built next reads the new values.
            prefs.edit().putString("contact_service_type", contact[0]).putString("contact_service_value", contact[1]).commit();
        }
        return Robolectric.buildActivity(AboutActivity.class).setup().get();
    }

    private static String text(AboutActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheAppDeviceAndTheServersContact() throws Exception {
        // ANDROID_ID is set before opening, so the device id shown is derived from this
        // 16-character value.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        AboutActivity activity = open();

        assertEquals("Cyrano TV 客厅里的电视桌面：直播、点播、排行与弹幕", text(activity, R.id.tv_app_info));
        assertEquals("9.95", text(activity, R.id.tv_about_version));
        // The first eight characters of the id are shown, followed by four asterisks.
        assertEquals("01234567****", text(activity, R.id.tv_device_id));
        // The Robolectric environment here runs at API 35.
        assertEquals("Android " + android.os.Build.VERSION.RELEASE + " (API 35)", text(activity, R.id.tv_android_version));
        assertEquals("微信客服 cyrano-tv", text(activity, R.id.tv_contact_service_btn));
        activity.findViewById(R.id.btn_contact_service).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // For the stub server's contact, the click copies the contact value to the clipboard.
        assertEquals("cyrano-tv", clipboard.getText().toString());
    }

    @Test
    public void theContactButtonOpensWhatTheSettingsName() throws Exception {
        // A url contact makes the button start a VIEW intent on the contact value.
        AboutActivity activity = open("url", "http://example.com/help");
        activity.findViewById(R.id.btn_contact_service).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://example.com/help", started.getDataString());

        // A phone contact starts DIAL with the value behind a tel: scheme.
        activity = open("phone", "4001234567");
        activity.findViewById(R.id.btn_contact_service).performClick();
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, started.getAction());
        assertEquals("tel:4001234567", started.getDataString());

        // A none contact hides the button entirely.
        activity = open("none", "4001234567");
        assertEquals(View.GONE, activity.findViewById(R.id.btn_contact_service).getVisibility());
    }

    @Test
    public void theUpdateCheckOffersTheServersVersionAndInstallsItsApk() throws Exception {
        // Install permission is granted so the update flow can go on to start the install intent.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        AboutActivity activity = open();
        // The update button switching to its upgrade label shows that the version check has
        // answered.
        await(() -> "立即升级".equals(text(activity, R.id.tv_update_btn)));

        activity.findViewById(R.id.btn_check_update).performClick();
        assertEquals("V9.96", text(activity, R.id.tv_new_version_label));
        activity.findViewById(R.id.btn_update_now).performClick();
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // After the install starts, findViewById returns null for the new-version label, so that
        // view is no longer in the activity's hierarchy.
        assertEquals(null, activity.findViewById(R.id.tv_new_version_label));
    }
}
