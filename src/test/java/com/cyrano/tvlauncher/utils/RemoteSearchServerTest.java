/*
 * Sends HTTP requests to the TV's RemoteSearchServer on localhost, as a browser on another device
 * would. A GET with a keyword is answered with JSON and opens SearchActivity with that keyword.
 * With the search screen in front, a posted keyword fills its search box. Further cases cover an
 * encoded '&', a blank keyword that returns the page, the OPTIONS, missing-keyword and
 * unsupported-method answers, and a CORS header of "*" on each reply.
 */
package com.cyrano.tvlauncher.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.cyrano.tvlauncher.HomeActivity;
import com.cyrano.tvlauncher.R;
import com.cyrano.tvlauncher.vod.SearchActivity;
import com.cyrano.tvlauncher.vod.voice.VoiceCommandHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/** Another device on the network sends searches to the TV's remote search server, as a phone's browser does. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
public class RemoteSearchServerTest {

    /**
     * The application used to read which activity was started next.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    /** The status line's code and the body of one request to the TV's server. */
    private static String[] request(String method, String query, String form) throws Exception {
        // The query is placed after the root path, for example "/?keyword=abc".
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + RemoteSearchServer.PORT + "/" + query).openConnection();
        connection.setRequestMethod(method);
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getResponseCode sends the request, including any form body written above.
        int code = connection.getResponseCode();
        // HttpURLConnection throws from getInputStream on an error status, so the body of a 4xx
        // reply is read from the error stream.
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The error stream can be null when the reply has no body.
        if (in != null) {
            byte[] buffer = new byte[4096];
            // Reads until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
        }
        String cors = connection.getHeaderField("Access-Control-Allow-Origin");
        // The first element joins the status code and the CORS header, for example "200 *".
        return new String[]{code + " " + cors, body.toString("UTF-8")};
    }

    @Test
    public void aSearchFromAnotherDeviceOpensSearchOnTheTv() throws Exception {
        // HomeActivity is already running when the request arrives.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // The keyword is sent as percent-encoded UTF-8; the JSON reply echoes it decoded.
        String[] answer = request("GET", "?keyword=" + "%E6%98%9F%E6%B5%B7%E6%8B%BE%E5%85%89", null);
        assertEquals("200 *", answer[0]);
        assertTrue(answer[1], answer[1].contains("\"keyword\": \"星海拾光\""));
        // Idling runs the main-looper work, so the start of SearchActivity is recorded before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("星海拾光", intent.getStringExtra(VoiceCommandHelper.KEY_KEYWORD));

        // With the search screen in front, a search posted from the page fills it in and searches.
        home.pause();
        ActivityController<SearchActivity> search = Robolectric.buildActivity(SearchActivity.class, intent).setup();
        // The keyword is sent as a URL-encoded form body this time, not in the query.
        assertEquals("200 *", request("POST", "", "keyword=%E9%95%BF%E6%B2%B3%E4%BA%BA%E5%AE%B6")[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("长河人家", ((TextView) search.get().findViewById(R.id.et_search_keyword)).getText().toString());
        search.pause().stop().destroy();
        home.stop().destroy();
    }

    @Test
    public void anEncodedAmpersandStaysInTheKeyword() throws Exception {
        // %26 must stay inside the keyword rather than splitting the query into two parameters.
        assertTrue(request("GET", "?keyword=Tom%26Jerry", null)[1].contains("\"keyword\": \"Tom&Jerry\""));
    }

    @Test
    public void thePageIsServedAndRequestsWithoutAKeywordOrOfOtherMethodsAreRefused() throws Exception {
        // A keyword that is only a space counts as none, and the HTML search form is served
        // instead.
        String[] page = request("GET", "?keyword=%20", null);
        assertEquals("200 *", page[0]);
        assertTrue(page[1].contains("name=\"keyword\""));
        // OPTIONS is answered 200 with the CORS header, as a browser's preflight expects.
        assertEquals("200 *", request("OPTIONS", "", null)[0]);
        // Neither the query nor the empty body has a keyword, so the reply is 400.
        String[] missing = request("POST", "?other=1", "");
        assertEquals("400 *", missing[0]);
        assertTrue(missing[1].contains("Missing keyword parameter"));
        // A POST also takes the keyword from a k parameter in the query.
        assertTrue(request("POST", "?k=abc", "")[1].contains("\"keyword\": \"abc\""));
        // Methods other than GET, POST and OPTIONS are refused with 405.
        assertEquals("405 *", request("DELETE", "", null)[0]);
    }
}
