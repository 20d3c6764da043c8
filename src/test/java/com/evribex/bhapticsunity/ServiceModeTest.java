/*
 * Exercises EvribexManagerWrapper while PlayerServiceStandIn is registered for the service action,
 * so the bind succeeds. It checks that initialize called before the bind completes still reaches
 * the service. It also covers registered projects playing and stopping, motors and dots in
 * position status, and the device list arriving as JSON strings. Last, EvribexServiceClient is
 * checked to report bind states and empty answers after a disconnect.
 */
package com.evribex.bhapticsunity;

import static com.evribex.TestSupport.*;
import static org.junit.Assert.*;

import com.evribex.service.EvribexServiceClient;
import com.evribex.service.SimpleEvribexDevice;
import com.evribex.stubs.HapticDeviceStandIn;
import com.evribex.stubs.PlayerServiceStandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The wrapper as a game calls it with the player app's service bound. */
@RunWith(RobolectricTestRunner.class)
public class ServiceModeTest {
    private EvribexManagerWrapper wrapper;

    @Before
    public void bind() {
        new HapticDeviceStandIn().bond(VEST, "TactVest_1", 87, "2.1.0");
        PlayerServiceStandIn.register(RuntimeEnvironment.getApplication());
        wrapper = new EvribexManagerWrapper(activity());
    }

    @Test
    public void initializeBeforeBindReachesServiceOnceBound() throws Exception {
        wrapper.initialize(APP, "key", MAPPING);
        // Idling lets the bind complete after initialize was already called.
        idle();
        waitFor(() -> {
            // Play is retried each round until the mapping has arrived and the event reports
            // playing.
            wrapper.play("Explosion");
            return wrapper.isPlayingByEventId("Explosion");
        });
    }

    @Test
    public void registeredProjectPlays() throws Exception {
        idle();
        wrapper.register("Heartbeat", "{\"project\":{}}");
        assertTrue(wrapper.isRegistered("Heartbeat"));
        assertFalse(wrapper.isRegistered("Other"));
        wrapper.submitRegistered("Heartbeat", "Beat2", 1f, 1f, 0f, 0f);
        assertTrue(wrapper.isPlaying("Beat2"));
        wrapper.turnOff("Beat2");
        assertFalse(wrapper.isPlaying("Beat2"));
    }

    @Test
    public void motorsShowInPositionStatus() throws Exception {
        idle();
        // Position 4 is ForearmL, so index 2 of its status becomes 55.
        wrapper.playMotors(4, 1000, new int[]{0, 0, 55});
        waitFor(() -> wrapper.getPositionStatus("ForearmL")[2] == 55);
        wrapper.submitDot("k", "Head", new int[]{7}, new int[]{30}, 1000);
        assertEquals(30, wrapper.getPositionStatus("Head")[7]);
        wrapper.stopAll();
        waitFor(() -> !wrapper.isAnythingPlaying());
    }

    @Test
    public void deviceListCrossesAsJson() throws Exception {
        idle();
        String[] list = wrapper.getDeviceList();
        assertEquals(1, list.length);
        SimpleEvribexDevice device = SimpleEvribexDevice.fromJsonString(list[0]);
        assertEquals(VEST, device.getAddress());
        assertTrue(device.isConnected());
    }

    @Test
    public void disconnectGivesStateTwoAndEmptyAnswers() throws Exception {
        List<Integer> states = new ArrayList<>();
        EvribexServiceClient client = new EvribexServiceClient(RuntimeEnvironment.getApplication(),
                (state, desc) -> states.add(state));
        idle();
        assertTrue(client.hasService());
        client.onServiceDisconnected(null);
        // Binding, connected, then disconnected, in the numbers of StateConstants.
        assertEquals(List.of(1, 0, 2), states);
        // Without a service the client answers -1 and an empty device list.
        assertEquals(-1, client.play(APP, "Explosion"));
        assertTrue(client.getDeviceList().isEmpty());
        assertTrue(client.isEvribexUser());
    }
}
