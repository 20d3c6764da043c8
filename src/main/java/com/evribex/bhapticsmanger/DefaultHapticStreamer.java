/*
 * Finds haptic player hosts on the local network, keeps WebSocket connections to them and sends
 * haptic frames to every open connection. refreshCandidateIps probes each address in the subnet on
 * port 15881 with a pool of ten threads and records reachable hosts in hosts; with auto-start on,
 * it connects those that are also in the saved set. The listener that connect attaches marks a
 * discovered host connected and saves it, and on disconnect it drops the socket and schedules a
 * reconnect for saved hosts. Saved hosts and the auto-start flag persist in config.json, and the
 * constructor reads them back. stream turns dot points or a byte array into one JSON message.
 */
package com.evribex.bhapticsmanger;

import android.content.Context;
import android.util.Log;

import com.evribex.bhapticsmanger.utils.NetworkUtils;
import com.evribex.commons.model.DotPoint;
import com.evribex.commons.model.PositionType;
import com.evribex.commons.utils.LogUtils;
import com.evribex.service.StreamHost;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is for connecting evriBex player to stream haptic
 */
public class DefaultHapticStreamer implements HapticStreamer {

    public static final String TAG = LogUtils.makeLogTag(DefaultHapticStreamer.class);

    /**
     * A handshake that takes longer than 5000 ms fails, which sends connect into its catch branch
     * and on to reconnect.
     */
    private WebSocketFactory factory = new WebSocketFactory().setConnectionTimeout(5000);

    /**
     * Holds only sockets whose handshake has finished, keyed by host; canStream and both stream
     * methods depend on it.
     */
    private Map<String, WebSocket> connections;

    /**
     * Runs the subnet probes in parallel; after dispose calls shutdownNow, submissions throw and
     * are logged by refreshCandidateIps' catch.
     */
    private ExecutorService es = Executors.newFixedThreadPool(10);

    private HapticStreamerCallback callback = null;

    private static JSONArray EMPTY_JSON_ARRAY = new JSONArray();

    /**
     * Hosts found by probes, keyed by address; refreshCandidateIps drops the disconnected ones
     * each time so they can be probed again.
     */
    private Map<String, StreamHost> hosts;

    private boolean isAutoStart;

    private ConfigStore configStore;

    /**
     * Hosts that connected after being discovered; only these get automatic reconnects and
     * auto-start connects. It is a concurrent set because listener, probe and reconnect threads
     * all change it.
     */
    private Set<String> savedHostSet;

    public DefaultHapticStreamer(Context context) {
        hosts = new ConcurrentHashMap<>();
        connections = new ConcurrentHashMap<>();
        savedHostSet = ConcurrentHashMap.newKeySet();
        configStore = new ConfigStore(context, "config.json");
        this.isAutoStart = configStore.getBoolean("isAutoStart", false);
        // The saved set must be filled before the first refresh, or auto-start finds nothing to
        // connect.
        initializeSavedHosts();
    }

    public void setCallback(HapticStreamerCallback callback) {
        this.callback = callback;
    }

    // try to connect evriBex player
    @Override
    public synchronized boolean connect(final String host) {
        // connect is synchronized, so this check stops a second socket to the same host.
        if (connections.get(host) != null) {
            Log.w(TAG, "connect: failed. " + host + " has connection already.");
            return false;
        }
        try {
            Log.d(TAG, "connect to: " + host);
            WebSocket ws = factory
                    .createSocket("ws://" + host + ":15881/v2/feedbacks?app_id=com.evribex.android-streamer&app_name=android-streaming");
            ws.addListener(new WebSocketAdapter() {
                @Override
                public void onConnected(WebSocket websocket, Map<String, List<String>> headers)
                        throws Exception {
                    super.onConnected(websocket, headers);

                    Log.d(TAG, "onConnected: " + host);
                    // A host connected without being discovered first has no entry, so it is not
                    // saved and gets no reconnect.
                    StreamHost streamHost = hosts.get(host);
                    if (streamHost != null) {
                        streamHost.setConnected(true);
                        addHost(host);
                    }

                    if (callback != null) {callback.onConnect(host);}
                }

                @Override
                public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
                    super.onDisconnected(websocket, serverCloseFrame, clientCloseFrame, closedByServer);
                    // Removing the socket first lets the later reconnect pass connect's duplicate
                    // check.
                    connections.remove(host);

                    StreamHost streamHost = hosts.get(host);
                    if (streamHost != null) {
                        streamHost.setConnected(false);
                    }

                    Log.d(TAG, "onDisconnected: " + host);

                    if (callback != null) {callback.onDisconnect(host);}

                    reconnect(host);
                }
            });
            // The executor runs this one handshake, and its thread ends once that is done.
            ExecutorService connectExecutor = Executors.newSingleThreadExecutor();
            Future<WebSocket> future = ws.connect(connectExecutor);
            connectExecutor.shutdown();
            // future.get blocks until the handshake ends and holds the object lock meanwhile, so
            // other connect calls wait; a failed handshake throws into the catch below.
            connections.put(host, future.get());
            return true;
        } catch (Exception ex) {
            Log.e(TAG, "connect: " + ex.getMessage(), ex);
            // A failed saved host is retried; since each failure calls reconnect again, an
            // unreachable saved host is retried about every 3 s until it leaves the saved set.
            reconnect(host);
        }

        return false;
    }

    /**
     * Runs the retry on a new thread after 3 s and checks the saved set again, because disconnect
     * or dispose may have removed the host during the sleep.
     */
    private void reconnect(final String host) {

        if (!savedHostSet.contains(host)) {
            return;  // if this is not saved host, do not connect
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3000);
                    Log.d(TAG, "try connect: " + host);
                    if (savedHostSet.contains(host)) {
                        connect(host);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "reconnect : " + e.getMessage(), e);
                }
            }}).start();
    }

    @Override
    public boolean disconnect(String host) {
        // The host leaves the saved set first, so the listener's onDisconnected schedules no
        // reconnect.
        removeHost(host);
        if (connections.containsKey(host)) {
            // Returns false when there was no open socket or when closing it throws.
            WebSocket webSocket = connections.remove(host);
            try {
                webSocket.disconnect();
                return true;
            } catch (Exception ex) {
                Log.w(TAG, "disconnect: " + ex.getMessage(), ex);
            }
        }
        return false;
    }

    // submit haptic to evriBex player
    @Override
    public void stream(PositionType position, List<DotPoint> dotpoints) {
        if (!canStream()) {
            Log.v(TAG, "stream: ignore no connected evriBex Player." + position);
            return;
        }
        try {
            final JSONObject submitRequest = new JSONObject();
            // An empty list sends a turnOff for the position key; otherwise one 60 ms frame is
            // sent. One dot of index 0 and intensity 50 gives
            // {"key":P,"type":"frame","frame":{"durationMillis":60,"position":P,"pathPoints":[],"dotPoints":[{"index":0,"intensity":50}]}},
            // where P is position.toString().
            if (dotpoints.size() == 0) {
                submitRequest.put("key", position.toString());
                submitRequest.put("type", "turnOff");
            } else {
                submitRequest.put("key", position.toString());
                submitRequest.put("type", "frame");

                JSONObject frame = new JSONObject();
                frame.put("durationMillis", 60);
                frame.put("position", position.toString());
                frame.put("pathPoints", EMPTY_JSON_ARRAY);
                JSONArray dotPointArray = new JSONArray();
                for (DotPoint dotpoint : dotpoints) {
                    JSONObject dotpointJObj = new JSONObject();
                    dotpointJObj.put("index", dotpoint.getIndex());
                    dotpointJObj.put("intensity", dotpoint.getIntensity());
                    dotPointArray.put(dotpointJObj);
                }
                frame.put("dotPoints", dotPointArray);

                submitRequest.put("frame", frame);
            }

            // The message sent is {"submit":[submitRequest],"register":[]}.
            JSONArray dataArray = new JSONArray(Arrays.asList(
                submitRequest
            ));

            JSONObject data = new JSONObject();

            data.put("submit", dataArray);
            data.put("register", EMPTY_JSON_ARRAY);

            // The message is built once and the same string goes to each socket; a send error on
            // one socket is logged and the others still receive it.
            String message = data.toString();

            for (WebSocket conn : connections.values()) {
                try {
                    conn.sendText(message);
                } catch (Exception ex) {
                    Log.w(TAG, "stream: failed to send " + ex.getMessage(), ex);
                }
            }

        } catch (Exception ex) {
            Log.e(TAG, "stream: error, " + ex.getMessage(), ex);
        }
    }

    @Override
    public void stream(PositionType position, byte[] values) {
        if (!canStream()) {
            Log.v(TAG, "stream: ignore no connected evriBex Player." + position);
            return;
        }
        List<DotPoint> dotpoints = new ArrayList<>();
        Log.v(TAG, "stream: " + position);
        // Only positive bytes become dots, with the array index as the motor index: {0, 40, -5}
        // gives a single dot (1, 40). An all-zero array gives an empty list and so a turnOff.
        for (int i = 0; i < values.length; i ++) {
            if (values[i] > 0) {
                DotPoint dotPoint = new DotPoint(i, values[i]);
                dotpoints.add(dotPoint);
            }
        }
        stream(position, dotpoints);
    }

    @Override
    public void setAutoStart(boolean enabled) {
        // Turning this off disconnects every discovered host, which also removes each one from the
        // saved set, so enabling it again connects none of them until they are connected by hand.
        this.isAutoStart = enabled;
        configStore.setBoolean("isAutoStart", this.isAutoStart);
        if (!this.isAutoStart) {
            for (StreamHost host : hosts.values()) {
                disconnect(host.getIp());
            }
        }
    }

    @Override
    public boolean getAutoStart() {
        return isAutoStart;
    }

    @Override
    public void dispose() {
        // The saved set is emptied here but kept in config.json, so onDisconnected schedules no
        // reconnect and a new streamer still finds the saved hosts. The probe pool is released.
        savedHostSet.clear();
        // shutdownNow also interrupts probes that are still running.
        es.shutdownNow();
        for (WebSocket socket: connections.values()) {
            Log.d(TAG, "dispose() ");
            try {
                socket.disconnect();
            } catch (Exception ex) {
                Log.e(TAG, "dispose: ",ex );
            }
        }
        // Each socket's onDisconnected also removes its entry, and clearing afterwards empties the
        // map whether or not those callbacks have run yet.
        connections.clear();
    }

    // add ips to for connection.
    @Override
    public void refreshCandidateIps() {
        // Candidate addresses are formed by appending 1 to 254 to this string.
        final String subnet = NetworkUtils.getMySubnet();

        // Connected hosts are kept, so the probes skip them.
        List<String> disconnectedList = new ArrayList<>();
        for (StreamHost host : hosts.values()) {
            if (!host.isConnected()) {
                disconnectedList.add(host.getIp());
            }
        }

        for (String ip : disconnectedList) {
            hosts.remove(ip);
        }

        // Without a subnet only the pruning above takes effect.
        if (subnet == null) {
            return;
        }
        for (int i = 1; i < 255; i ++){
            final String host = subnet + i;
            try {
                Callable<String> worker = new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        Log.v(TAG, "refreshCandidateIps() checking : " +  host);
                        if (hosts.containsKey(host)) {
                            return null;
                        }

                        // The host is checked again here, since another probe or refresh may have
                        // added it while the connection check ran.
                        if (NetworkUtils.isReachableByTcp(host, 15881)) {
                            if (!hosts.containsKey(host)) {
                                StreamHost streamHost = new StreamHost(host);
                                hosts.put(host, streamHost);
                            }

                            if (callback != null) {callback.onDiscover(host);}

                            Log.i(TAG, "refreshCandidateIps() found : " +  host);

                            // connect is synchronized, so auto-start connects from different probe
                            // threads run one at a time.
                            if (isAutoStart) {
                                Log.i(TAG, "try connect(): " + host);
                                if (savedHostSet.contains(host)) {
                                    connect(host);
                                }
                            }
                        }
                        return null;
                    }
                };

                es.submit(worker);
            } catch (Exception ex) {
                Log.i(TAG, "checkHosts: " ,ex);
            }
        }
    }

    @Override
    public boolean canStream() {
        return connections.size() > 0;
    }

    @Override
    public Collection<StreamHost> getHosts() {
        // Returns the live view of the concurrent map, so callers see later additions and
        // removals.
        return hosts.values();
    }

    private void addHost(String host) {
        savedHostSet.add(host);
        saveHosts();
    }

    private void removeHost(String host) {
        if (!savedHostSet.contains(host)) {
            return;
        }

        savedHostSet.remove(host);
        saveHosts();
    }

    /**
     * Hosts a and b are stored as "a,b," with a trailing comma, in the set's iteration order;
     * initializeSavedHosts splits on commas and skips empty pieces.
     */
    private void saveHosts() {
        Iterator<String> iterator = savedHostSet.iterator();
        String result = "";
        while (iterator.hasNext()) {
            result += iterator.next() + ",";
        }
        configStore.setString("savedHosts", result);
    }

    private void initializeSavedHosts() {
        // Null when no hosts have been saved yet, which leaves the set empty.
        String hosts = configStore.getString("savedHosts", null);
        if (hosts != null) {
            String[] hostArray = hosts.split(",");
            for (String host : hostArray) {
                if (host != null && !host.isEmpty()) {
                    savedHostSet.add(host);
                }
            }
        }
    }
}
