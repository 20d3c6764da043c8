/*
 * Runs an HttpServer on a free loopback port with two paths: /collect records each query string
 * and answers 200 "ok", and /missing answers 404 with no body. HttpUtils.get is checked to return
 * the body or null. DefaultHttpRequestTask is checked to send one ping and skip a second one
 * within its time window.
 */
package com.evribex.bhapticsmanger.utils;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Usage pings through the request task and HttpUtils.get, to a server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class UsagePingTest {
    private HttpServer server;
    private final List<String> queries = new CopyOnWriteArrayList<>();
    private String url;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, read back into url below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/collect", exchange -> {
            queries.add(exchange.getRequestURI().getQuery());
            byte[] body = "ok".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/missing", exchange -> {
            // A length of -1 sends no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void getReturnsBodyOrNull() {
        assertEquals("ok", HttpUtils.get(url + "/collect?a=1"));
        assertNull(HttpUtils.get(url + "/missing"));
        assertNull(HttpUtils.get("not a url"));
    }

    @Test
    public void pingIsSentOnceInTwoMinutes() throws Exception {
        Field prevTime = DefaultHttpRequestTask.class.getDeclaredField("prevTime");
        prevTime.setAccessible(true);
        // prevTime is private and static; setting it to -1 by reflection clears any earlier ping
        // so the first call below is sent.
        prevTime.set(null, -1L);
        assertEquals("ok", new DefaultHttpRequestTask().doInBackground(url + "/collect", "?a_id=game"));
        // The second call within the window returns null and reaches no server, as queries holds
        // one entry.
        assertNull(new DefaultHttpRequestTask().doInBackground(url + "/collect", "?a_id=game"));
        assertEquals(1, queries.size());
        assertTrue(queries.get(0).startsWith("a_id=game&"));
        assertTrue(queries.get(0).contains("p_time="));
    }
}
