/*
 * Fetches the same PNG from the StubServer twice, once directly and once through the URL that
 * LocalProxyServer.getProxyUrl builds. It checks that the proxied response has the right status
 * and content type, carries identical bytes, and that a header_ parameter sets the User-Agent the
 * upstream receives.
 */
package com.cyrano.tvlauncher.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** The proxy that the app starts on 127.0.0.1:9978, as the players and the self-test reach it. */
@RunWith(RobolectricTestRunner.class)
public class LocalProxyServerTest {

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    @Test
    public void forwardsTheTargetWithItsHeaders() throws Exception {
        String target = RuntimeEnvironment.getApplication().getString(com.cyrano.tvlauncher.R.string.server_url) + "/img/4x2/ff0000.png";
        HttpURLConnection direct = (HttpURLConnection) new URL(target).openConnection();
        // The header_User-Agent parameter is joined with '&', after the query that getProxyUrl
        // produced.
        HttpURLConnection proxied = (HttpURLConnection) new URL(LocalProxyServer.getProxyUrl(target) + "&header_User-Agent=TestAgent").openConnection();
        assertEquals(200, proxied.getResponseCode());
        assertEquals("image/png", proxied.getContentType());
        try (InputStream a = direct.getInputStream(); InputStream b = proxied.getInputStream()) {
            // Each stream is read to its end, and the two are compared byte for byte.
            assertArrayEquals(a.readAllBytes(), b.readAllBytes());
        }
        // StubServer.start() is called again here to get a StubServer whose recorded User-Agents
        // for the upstream path can be read.
        assertTrue(StubServer.start().userAgents("/img/4x2/ff0000.png").contains("TestAgent"));
    }
}
