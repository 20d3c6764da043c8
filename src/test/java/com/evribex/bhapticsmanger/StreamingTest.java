package com.evribex.bhapticsmanger;

import static com.evribex.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.evribex.bhapticsmanger.utils.NetworkUtils;
import com.evribex.stubs.HapticDeviceStandIn;
import com.evribex.stubs.LanPlayerStandIn;

import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Streaming to a player on the LAN, through the handler in stand-alone mode, on loopback only. */
@RunWith(RobolectricTestRunner.class)
public class StreamingTest {
    private static final String HOST = "127.0.0.1";
    private LanPlayerStandIn lanPlayer;
    private Activity activity;
    private SdkRequestHandler handler;

    @Before
    public void start() throws Exception {
        // An unbindable service action puts the handler in stand-alone mode.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(ACTION);
        new HapticDeviceStandIn().bond(VEST, "TactVest_1", 87, "2.1.0");
        lanPlayer = new LanPlayerStandIn(HOST).open();
        activity = activity();
        handler = new SdkRequestHandler(activity);
        idle();
    }

    @After
    public void stop() throws Exception {
        lanPlayer.stop();
    }

    private boolean received(String fragment) {
        return lanPlayer.received.stream().anyMatch(frame -> frame.contains(fragment));
    }

    @Test
    public void playedPatternIsStreamedUntilDisconnect() throws Exception {
        handler.connectStreamHost(HOST);
        int[] motors = new int[40];
        motors[3] = 60;
        // Position 0 with motors[3] at 60 is expected as a VestFront frame with index 3 at
        // intensity 60.
        handler.playMotors(APP, 0, 300, motors);
        waitFor(() -> received("\"index\":3,\"intensity\":60"));
        String frame = lanPlayer.received.stream().filter(f -> f.contains("\"intensity\":60")).findFirst().get();
        JSONObject submit = new JSONObject(frame).getJSONArray("submit").getJSONObject(0);
        assertEquals("VestFront", submit.getString("key"));
        assertEquals("frame", submit.getString("type"));
        // The frame registers no pattern: its register array is empty.
        assertEquals(0, new JSONObject(frame).getJSONArray("register").length());
        // VestBack held only zeros, yet a turnOff frame for it is expected.
        waitFor(() -> received("{\"key\":\"VestBack\",\"type\":\"turnOff\"}"));

        handler.disconnectSteamHost(HOST);
        // canStream is polled before counting, so frames sent before the disconnect took effect
        // are counted.
        waitFor(() -> !EvribexModule.getHapticStreamer().canStream());
        int count = lanPlayer.received.size();
        handler.playMotors(APP, 0, 100, motors);
        // 300 ms without new frames shows that the later play is not streamed.
        Thread.sleep(300);
        assertEquals(count, lanPlayer.received.size());
    }

    @Test
    public void autoStartFlagSurvivesNewStreamer() {
        assertFalse(handler.isStreamingEnable());
        handler.toggleStreamingEnable();
        assertTrue(handler.isStreamingEnable());
        // A fresh DefaultHapticStreamer reads true, so the toggle outlives the instance that set
        // it.
        assertTrue(new DefaultHapticStreamer(activity).getAutoStart());
        assertTrue(handler.getStreamingHosts().isEmpty());
    }

    @Test
    public void savedHostReconnectsAfterDropUntilDisconnected() throws Exception {
        // Seeds savedHosts with one host, each host ending in a comma.
        new ConfigStore(activity, "config.json").setString("savedHosts", HOST + ",");
        DefaultHapticStreamer streamer = new DefaultHapticStreamer(activity);
        assertTrue(streamer.connect(HOST));
        // Connecting to an already connected host returns false.
        assertFalse(streamer.connect(HOST));
        lanPlayer.stop();
        waitFor(() -> !streamer.canStream());
        // A new player on the same host is picked up with no connect call, because the host is
        // saved.
        lanPlayer = new LanPlayerStandIn(HOST).open();
        waitFor(streamer::canStream);
        assertTrue(streamer.disconnect(HOST));
        // Disconnect removes the host from savedHosts, leaving an empty string.
        assertEquals("", new ConfigStore(activity, "config.json").getString("savedHosts", null));
    }

    @Test
    public void disposedStreamerNeitherReconnectsNorKeepsConnectThreads() throws Exception {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        new ConfigStore(activity, "config.json").setString("savedHosts", HOST + ",");
        DefaultHapticStreamer streamer = new DefaultHapticStreamer(activity);
        // Three rounds of connect and dispose; a leftover pool thread would show in the count
        // below.
        for (int i = 0; i < 3; i++) {
            assertTrue(streamer.connect(HOST));
            streamer.dispose();
        }
        // 3.5 s gives any pending reconnect time to run before canStream is checked.
        Thread.sleep(3500);
        assertFalse(streamer.canStream());
        assertEquals(0, Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().startsWith("pool-") && !before.contains(t)).count());
        // Dispose keeps the saved host, unlike disconnect.
        assertEquals(HOST + ",", new ConfigStore(activity, "config.json").getString("savedHosts", null));
    }

    @Test
    public void noWifiInterfaceNoSubnet() {
        // These machines have no wlan interface: discovery must not scan another network.
        assertNull(NetworkUtils.getMySubnet());
        // Loopback port 15881 is expected to accept TCP while the player opened in start runs.
        assertTrue(NetworkUtils.isReachableByTcp(HOST, 15881));
    }
}
