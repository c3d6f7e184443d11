/*
 * Checks what the app's start-up work sends and stores, with StubServer running. The first test
 * captures the ini request that UpdateManager queues on MyVolley's queue, decrypts its form and
 * checks the signature, then follows the offered update through its dialog to the downloaded apk.
 * The second reads the server-owned settings written to the "cyrano" preferences. The third seeds
 * local history, signs in and checks how cloud and local history are merged when an activity
 * starts.
 */
package com.cyrano.tvlauncher.application;

import static com.cyrano.tvlauncher.AboutActivityTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.cyrano.tvlauncher.R;
import com.cyrano.tvlauncher.activity.CrashReportActivity;
import com.cyrano.tvlauncher.sync.CloudSyncManager;
import com.cyrano.tvlauncher.utils.Rc4;
import com.cyrano.tvlauncher.utils.SignUtils;
import com.cyrano.tvlauncher.utils.UpdateManager;
import com.cyrano.tvlauncher.utils.Utils;
import com.cyrano.tvlauncher.vod.dao.VodDao;
import com.cyrano.tvlauncher.vod.db.Album;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** The start-up step as the app's own requests and services read it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    @Test
    public void theUpdateCheckSendsTheStartupSettingsAndOffersTheServersVersion() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<Request<?>> sent = new ArrayList<>();
        // The listener records each request when it is queued, before it goes out, so the URL,
        // headers and body can be read back.
        RequestQueue.RequestEventListener listener = (request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) sent.add(request);
        };
        Activity activity = Robolectric.buildActivity(CrashReportActivity.class).setup().get();
        // The listener is attached only around checkUpdate, so sent.get(0) is the first request
        // queued during that call.
        MyVolley.getRequestQueue().addRequestEventListener(listener);
        try {
            UpdateManager.getInstance().checkUpdate(activity);
        } finally {
            MyVolley.getRequestQueue().removeRequestEventListener(listener);
        }

        Request<?> request = sent.get(0);
        // The URL is built from server_url, app_id and act=ini. The Authorization header is the
        // authorization string resource.
        assertEquals(app.getString(R.string.server_url) + "/api.php?app=" + app.getString(R.string.app_id) + "&act=ini", request.getUrl());
        assertEquals(app.getString(R.string.authorization), request.getHeaders().get("Authorization"));
        Map<String, String> form = StubServer.form(new String(request.getBody(), StandardCharsets.UTF_8));
        // The form's data field is RC4-encrypted with rc4_key. Decrypted, it starts with user,
        // password and markcode all set to the Android ID, followed by a t parameter.
        String plain = Rc4.decry_RC4(form.get("data"), app.getString(R.string.rc4_key));
        String id = Utils.GetAndroidID(app);
        assertTrue(plain, plain.startsWith("user=" + id + "&password=" + id + "&markcode=" + id + "&t="));
        // sign is SignUtils.sign over the decrypted text with "&" and app_key appended.
        assertEquals(SignUtils.sign(plain + "&" + app.getString(R.string.app_key)), form.get("sign"));

        // The stand-in's data offers 9.96 (the app is 9.95) without forcing it, and serves the apk it names.
        await(UpdateManager.getInstance()::isShowing);
        assertEquals("V9.96", ((TextView) activity.findViewById(R.id.tv_new_version_label)).getText().toString());
        assertEquals("• 直播换台更快\n\n• 点播支持弹幕设置\n\n• 修复已知问题",
                ((TextView) activity.findViewById(R.id.tv_update_content)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_update_later).getVisibility());
        // Pressing update now downloads to update.apk in the external files directory, or in the
        // cache directory when getExternalFilesDir returns null.
        activity.findViewById(R.id.btn_update_now).performClick();
        File dir = app.getExternalFilesDir(null);
        File apk = new File(dir != null ? dir : app.getCacheDir(), "update.apk");
        byte[] served = Files.readAllBytes(Paths.get("stubs/server/files/cyrano-9.96.apk"));
        // Polls until the file reaches the served length, then compares every byte.
        await(() -> apk.length() == served.length);
        assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void theServerOwnedSettingsComeFromTheIniAnswer() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("cyrano", 0);
        // app_name serves as the marker that the ini answer has been stored.
        await(() -> prefs.contains("app_name"));
        assertEquals("Cyrano TV", prefs.getString("app_name", ""));
        assertEquals(1, prefs.getInt("Allow_changing_styles", 0));
        assertEquals("wechat", prefs.getString("contact_service_type", ""));
        // The ini answer leaves no vip key behind.
        assertFalse(prefs.contains("vip"));
    }

    @Test
    public void aSignedInStartMergesHistoryNewestFirstAndTrims() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Field instance = CloudSyncManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Resets the cloud sync singleton so it is rebuilt over this test's application.
        instance.set(null, null);
        // demo's cloud history in the stand-in's data: 101 at ...400, 301 at ...200, 201 at ...050; at most 5 kept.
        app.getSharedPreferences("cyrano", 0).edit().putString("userName", "demo").putString("passWord", "123456").commit();
        VodDao dao = new VodDao(app);
        // Stores local history albums l20, l100 and l300 as type 2, at 1700000020, 1700000100 and
        // 1700000300.
        for (String time : new String[]{"20", "100", "300"}) {
            Album album = new Album();
            album.setAlbumId("l" + time);
            album.setAlbumType("MOVIE");
            album.setTime(String.valueOf(1700000000 + Integer.parseInt(time)));
            album.setTypeId(2);
            dao.addAlbums(album, false);
        }
        // The first value, 5, is the history cap this test relies on.
        CloudSyncManager.getInstance(app).saveMaxCounts(5, 50);

        // Starting an activity runs the start-up sync for the signed-in demo user.
        Robolectric.buildActivity(CrashReportActivity.class).setup();
        // Merged newest first: 101 (…400), l300, 301 (…200), l100, 201 (…050), l20. With 5 kept,
        // l20 is dropped.
        List<String> expected = List.of("101", "l300", "301", "l100", "201");
        await(() -> ids(dao).equals(expected));
        assertEquals(expected, ids(dao));
    }

    private static List<String> ids(VodDao dao) {
        // Collects the ids of the type 2 albums in the order VodDao returns them, which the merge
        // check compares.
        List<String> ids = new ArrayList<>();
        for (Album album : dao.queryAllAppsByType(2)) ids.add(album.getAlbumId());
        return ids;
    }
}
