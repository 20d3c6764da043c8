/*
 * Exercises EvribexManagerWrapper with the service action made unbindable, so calls go over
 * Bluetooth LE to two bonded devices: a vest at battery 87 and an arm on version 1.4.2. The device
 * helper picks one entry of the JSON device list by address, or null. The tests follow motors into
 * the frame the vest receives and a mapped event from play to stop. They also cover position
 * toggling saved to the paired JSON, disabled and dropped devices, quit, and a refreshed pairing
 * list.
 */
package com.evribex.bhapticsunity;

import static com.evribex.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.evribex.bhapticsmanger.EvribexModule;
import com.evribex.bhapticsmanger.SdkRequestHandler;
import com.evribex.ble.PairedDeviceManagerImpl;
import com.evribex.commons.model.EvribexDevice;
import com.evribex.commons.model.PositionType;
import com.evribex.stubs.HapticDeviceStandIn;

import android.app.Activity;
import android.provider.Settings;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The wrapper as a game calls it when the player app is missing: devices over Bluetooth LE. */
@RunWith(RobolectricTestRunner.class)
public class StandAloneTest {
    private HapticDeviceStandIn devices;
    private Activity activity;
    private EvribexManagerWrapper wrapper;

    @Before
    public void start() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(ACTION);
        devices = new HapticDeviceStandIn();
        devices.bond(VEST, "TactVest_1", 87, "2.1.0");
        devices.bond(ARM, "TactArm_2", 64, "1.4.2");
        activity = activity();
        wrapper = new EvribexManagerWrapper(activity);
        idle();
    }

    private JSONObject device(String address) throws Exception {
        for (String json : wrapper.getDeviceList()) {
            JSONObject device = new JSONObject(json);
            if (device.getString("address").equals(address)) return device;
        }
        return null;
    }

    @Test
    public void failedBindFallsBackToConnectedDevices() throws Exception {
        // A handler built after the failed bind reports legacy mode.
        assertTrue(new SdkRequestHandler(activity).isLegacyMode());
        assertTrue(wrapper.isEvribexUser());
        JSONObject vest = device(VEST);
        assertTrue(vest.getBoolean("connected"));
        assertEquals("Vest", vest.getString("position"));
        assertEquals(87, vest.getInt("battery"));
        // The version comes through EvribexModule's manager, as given to bond for the arm.
        assertEquals("1.4.2", EvribexModule.getEvribexManager().getDeviceList().stream()
                .filter(d -> d.getAddress().equals(ARM)).findFirst().get().getVersion());
    }

    @Test
    public void motorsReachTheDeviceFrame() throws Exception {
        int[] motors = new int[40];
        motors[1] = 80;
        // Index 21 shows that vest motors past 20 travel in the same 40-byte frame.
        motors[21] = 40;
        assertTrue(wrapper.playMotors(0, 1000, motors) >= 0);
        waitFor(() -> devices.frame(VEST) != null && devices.frame(VEST)[1] == 80);
        assertEquals(40, devices.frame(VEST)[21]);
        assertEquals(40, devices.frame(VEST).length);
        // A duration of 0 is refused with -1.
        assertEquals(-1, wrapper.playMotors(0, 0, motors));
    }

    @Test
    public void mappedEventPlaysAndStops() throws Exception {
        wrapper.initialize(APP, "key", MAPPING);
        // Play waits until the player lists Explosion, so it does not run before the mapping is
        // loaded.
        waitFor(() -> EvribexModule.getHapticPlayer().getEventList(APP).contains("Explosion"));
        wrapper.play("Explosion");
        waitFor(() -> wrapper.isPlayingByEventId("Explosion"));
        wrapper.stopByEventId("Explosion");
        waitFor(() -> !wrapper.isPlayingByEventId("Explosion"));
    }

    @Test
    public void toggledPositionIsKeptInPairedJson() throws Exception {
        // The arm starts on ForearmL and toggles to ForearmR; the vest has no other side and stays
        // Vest.
        wrapper.togglePosition(ARM);
        assertEquals("ForearmR", device(ARM).getString("position"));
        wrapper.togglePosition(VEST);
        assertEquals("Vest", device(VEST).getString("position"));
        // A new PairedDeviceManagerImpl reads the toggled side back, so it was saved and not just
        // held in memory.
        for (EvribexDevice device : new PairedDeviceManagerImpl(activity).getPairedDevices()) {
            if (device.getAddress().equals(ARM)) assertEquals(PositionType.ForearmR, device.getPosition());
        }
        wrapper.showBluetoothSetting();
        // The wrapper starts the system Bluetooth settings screen from the activity.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void disabledDeviceGetsNoFrame() throws Exception {
        // 0 disables the device, reported as enable false.
        wrapper.enableDevice(ARM, 0);
        assertFalse(device(ARM).getBoolean("enable"));
        wrapper.pingAll();
        // Waiting for the vest's frame proves the ping went out before the arm's missing frame is
        // checked.
        waitFor(() -> devices.frame(VEST) != null);
        assertNull(devices.frame(ARM));
    }

    @Test
    public void droppedLinkAndQuitDisconnect() throws Exception {
        devices.drop(ARM);
        assertFalse(device(ARM).getBoolean("connected"));
        assertTrue(device(VEST).getBoolean("connected"));
        wrapper.quit();
        assertFalse(EvribexModule.getEvribexManager().isAnyDeviceConnected());
        // A handler made after quit still answers queries, with nothing registered.
        assertFalse(new SdkRequestHandler(activity).isRegistered("Unregistered"));
    }

    @Test
    public void refreshPairingKeepsConnectionsAndDropsUnbonded() throws Exception {
        // Leaves only the vest bonded, so the arm must drop from the list on refresh.
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setBondedDevices(
                new java.util.HashSet<>(Arrays.asList(android.bluetooth.BluetoothAdapter.getDefaultAdapter().getRemoteDevice(VEST))));
        wrapper.refreshPairing();
        assertEquals(1, wrapper.getDeviceList().length);
        assertTrue(device(VEST).getBoolean("connected"));
    }
}
