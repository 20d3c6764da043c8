package com.evribex.stubs;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for an evriBex player on the LAN (a host program, not here): a WebSocket endpoint on
 * port 15881 at a given address that accepts /v2/feedbacks and keeps each text frame it receives.
 */
public class LanPlayerStandIn extends WebSocketServer {
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final CountDownLatch started = new CountDownLatch(1);

    public LanPlayerStandIn(String address) {
        super(new InetSocketAddress(address, 15881));
        setReuseAddr(true);
    }

    /**
     * Starts it and waits until it listens.
     */
    public LanPlayerStandIn open() throws InterruptedException {
        start();
        started.await(5, TimeUnit.SECONDS);
        return this;
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        if (!handshake.getResourceDescriptor().startsWith("/v2/feedbacks")) {
            conn.close(1008, "unknown path");
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        received.add(message);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.err.println("LanPlayerStandIn: " + ex);
    }

    @Override
    public void onStart() {
        started.countDown();
    }
}
