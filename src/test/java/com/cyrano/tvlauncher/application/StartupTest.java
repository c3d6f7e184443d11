package com.cyrano.tvlauncher.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;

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
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start-up step as the app's own requests and services read it. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    /** A server on the settings' address (127.0.0.1:18080) that answers ini and cloud sync. */
    private static HttpServer server;
    private static final List<String> actions = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
        server.createContext("/", StartupTest::answer);
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange) throws java.io.IOException {
        Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String body;
        if (exchange.getRequestURI().getPath().endsWith("/api.php")) {
            body = "{\"code\":\"200\",\"msg\":\"{\\\"app_bb\\\":\\\"9.95\\\",\\\"app_name\\\":\\\"Test TV\\\","
                    + "\\\"Allow_changing_styles\\\":0,\\\"contact_service_type\\\":\\\"phone\\\",\\\"vip\\\":\\\"999999999\\\"}\"}";
        } else {
            String action = form.get("action");
            actions.add(action);
            if ("get_config".equals(action)) {
                body = "{\"code\":200,\"data\":{\"is_enabled\":1,\"max_history_count\":3}}";
            } else if ("get_history".equals(action)) {
                body = "{\"code\":200,\"data\":{\"records\":[" + record("c50", "50") + "," + record("c400", "400") + ","
                        + record("c200", "200") + "]}}";
            } else {
                body = "{\"code\":200,\"data\":{\"records\":[]}}";
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String record(String id, String time) {
        return "{\"album_id\":\"" + id + "\",\"album_type\":\"MOVIE\",\"time\":\"" + time + "\"}";
    }

    private static Map<String, String> form(String body) {
        Map<String, String> map = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void theUpdateCheckSendsTheStartupSettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<Request<?>> sent = new ArrayList<>();
        RequestQueue.RequestEventListener listener = (request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) sent.add(request);
        };
        MyVolley.getRequestQueue().addRequestEventListener(listener);
        try {
            UpdateManager.getInstance().checkUpdate(Robolectric.buildActivity(CrashReportActivity.class).setup().get());
        } finally {
            MyVolley.getRequestQueue().removeRequestEventListener(listener);
        }

        Request<?> request = sent.get(0);
        request.cancel();
        assertEquals("http://127.0.0.1:18080/api.php?app=" + app.getString(R.string.app_id) + "&act=ini", request.getUrl());
        assertEquals(app.getString(R.string.authorization), request.getHeaders().get("Authorization"));
        Map<String, String> form = form(new String(request.getBody(), StandardCharsets.UTF_8));
        String plain = Rc4.decry_RC4(form.get("data"), app.getString(R.string.rc4_key));
        String id = Utils.GetAndroidID(app);
        assertTrue(plain, plain.startsWith("user=" + id + "&password=" + id + "&markcode=" + id + "&t="));
        assertEquals(SignUtils.sign(plain + "&" + app.getString(R.string.app_key)), form.get("sign"));
    }

    @Test
    public void theServerOwnedSettingsComeFromTheIniAnswer() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("cyrano", 0);
        await(() -> prefs.contains("app_name"));
        assertEquals("Test TV", prefs.getString("app_name", ""));
        assertEquals(0, prefs.getInt("Allow_changing_styles", 1));
        assertEquals("phone", prefs.getString("contact_service_type", ""));
        assertFalse(prefs.contains("vip"));
    }

    @Test
    public void aSignedInStartMergesHistoryNewestFirstAndTrims() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Field instance = CloudSyncManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        app.getSharedPreferences("cyrano", 0).edit().putString("userName", "u1").putString("passWord", "p1").commit();
        VodDao dao = new VodDao(app);
        for (String time : new String[]{"100", "300"}) {
            Album album = new Album();
            album.setAlbumId("l" + time);
            album.setAlbumType("MOVIE");
            album.setTime(time);
            album.setTypeId(2);
            dao.addAlbums(album, false);
        }
        CloudSyncManager.getInstance(app).saveMaxCounts(3, 50);

        Robolectric.buildActivity(CrashReportActivity.class).setup();
        await(() -> actions.contains("sync_history"));

        List<String> ids = new ArrayList<>();
        for (Album album : dao.queryAllAppsByType(2)) ids.add(album.getAlbumId());
        assertEquals(List.of("c400", "l300", "c200"), ids);
    }
}
