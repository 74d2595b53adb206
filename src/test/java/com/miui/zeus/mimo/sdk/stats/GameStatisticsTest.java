/*
 * Checks that GameStatistics.report sends an https pixel request carrying the app id and the app's
 * versionCode. Every https URL in the JVM is routed to a local HttpServer, which queues the raw
 * query string of each request.
 */
package com.miui.zeus.mimo.sdk.stats;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameStatisticsTest {
    /**
     * Static, because the URL handler factory and the server outlive any one test instance.
     */
    private static final LinkedBlockingQueue<String> QUERIES = new LinkedBlockingQueue<String>();
    private static int port;

    /** Routes https://stats.example to a server on this machine; a JVM takes such a factory once. */
    private static synchronized void routePixelToLocalServer() throws IOException {
        // URL.setURLStreamHandlerFactory throws an Error if it is called a second time in a JVM,
        // so a nonzero port also serves as the "already done" flag.
        if (port != 0) {
            return;
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            QUERIES.add(exchange.getRequestURI().getRawQuery());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        port = server.getAddress().getPort();
        // Returning null for other protocols leaves their default handlers in place. An https URL
        // is reopened as plain http on the local port, keeping the path and query that getFile
        // returns.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
            }
        });
    }

    @Test
    public void reportSendsThePixel() throws Exception {
        routePixelToLocalServer();
        Context context = RuntimeEnvironment.getApplication();
        GameStatistics.report(context, "app 42");

        String query = QUERIES.poll(5, TimeUnit.SECONDS);
        // The space is form-encoded as "+", so "app 42" arrives as appId=app+42. The query doubles
        // as the failure message.
        assertTrue(query, query.contains("appId=app+42"));
        int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        assertTrue(query, query.contains("versionCode=" + versionCode));
    }
}
