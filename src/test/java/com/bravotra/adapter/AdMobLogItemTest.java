/*
 * Checks that AdMobLogItem builds a JSON log entry and posts it over HTTP to the URL in the
 * graylog.url system property. The URL points at a local HttpServer that queues each request body.
 * One test reads a posted entry with exception frames and then the completion log. The other
 * checks the fields from getJSON and that a null pubId gives no entry and no post.
 */
package com.bravotra.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdMobLogItemTest {
    private final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, so repeated runs do not collide. The chosen
        // port is read back into the property.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/gelf", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(body);
            received.add(body.toString("UTF-8"));
            // A length of -1 sends no response body, and 202 is the status a GELF HTTP input
            // answers with.
            exchange.sendResponseHeaders(202, -1);
            exchange.close();
        });
        server.start();
        System.setProperty("graylog.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/gelf");
    }

    @After
    public void stopServer() {
        server.stop(0);
        // The property is cleared so that no later test posts to this stopped server.
        System.clearProperty("graylog.url");
    }

    /**
     * The result is logged after the post rather than at the call, so this polls the
     * BravoTraBanner tag up to 100 times at 50 ms, about 5 s. It returns the first message, or
     * null if none appears.
     */
    private static String waitForLog() throws Exception {
        for (int i = 0; i < 100; i++) {
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("BravoTraBanner");
            if (!logs.isEmpty()) {
                return logs.get(0).msg;
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void postsEntryWithExceptionFrames() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Bundle pubId = new Bundle();
        pubId.putString("pub", "p-1");
        Exception failure = new IllegalStateException("no fill");
        AdMobLogItem.post(context, "id-1", "inv", AdMobLogItem.short_message[1], "banner", pubId, failure);

        // poll waits up to 5 s. If no post arrives it gives null, and the JSONObject constructor
        // then fails the test with an exception.
        JSONObject entry = new JSONObject(received.poll(5, TimeUnit.SECONDS));
        assertEquals(context.getPackageName(), entry.getString("host"));
        assertEquals("noFill", entry.getString("short_message"));
        assertEquals("banner", entry.getString("facility"));
        assertTrue(entry.getString("pubId").contains("p-1"));
        // The first core item is the top stack frame, formatted as "class, file:line". It points
        // into this test because the exception was created here.
        assertTrue(entry.getJSONArray("core").getString(0).startsWith(getClass().getName() + ", AdMobLogItemTest.java:"));
        assertEquals("log complete", waitForLog());
    }

    @Test
    public void entryWithoutPubIdIsNotSent() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // An empty Bundle still counts as a pubId, so the entry is built, with core fixed at
        // Core_3.1.7 and a ua field.
        JSONObject entry = AdMobLogItem.getJSON(context, "id-1", "inv", "onError", "banner", new Bundle());
        assertEquals("Core_3.1.7", entry.getString("core"));
        assertTrue(entry.has("ua"));
        // With a null pubId, getJSON gives null and post logs "log error" without sending
        // anything. The 200 ms poll at the end confirms that nothing was sent.
        assertNull(AdMobLogItem.getJSON(context, "id-1", "inv", "onError", "banner", null));
        AdMobLogItem.post(context, "id-1", "inv", "onError", "banner", null);
        assertEquals("log error", waitForLog());
        assertNull(received.poll(200, TimeUnit.MILLISECONDS));
    }
}
