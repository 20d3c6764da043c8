/*
 * Checks the Bluetooth LE layer on devices bonded through HapticDeviceStandIn. The first test
 * reads paired devices built from bonded names and overlaid by paired.json. It checks that a name
 * with no known prefix is left out, that two hands take both sides, and that updates persist. It
 * also checks that a file entry for an unbonded address is ignored. The second test drives
 * BluetoothLeModule through connect and discovery. It then checks that one operation per address
 * runs at a time, that a dropped link refuses writes, that refused requests release the lock, and
 * that disconnect closes the GATT.
 */
package com.evribex.ble;

import static com.evribex.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;

import com.evribex.bhapticsmanger.EvribexManagerImpl;
import com.evribex.ble.internal.BLEException;
import com.evribex.commons.model.EvribexDevice;
import com.evribex.commons.model.PositionType;
import com.evribex.stubs.HapticDeviceStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Keys a fresh read of paired devices by address, so each call sees what was last saved.
     */
    private Map<String, EvribexDevice> paired() {
        Map<String, EvribexDevice> map = new HashMap<>();
        for (EvribexDevice device : new PairedDeviceManagerImpl(context).getPairedDevices()) {
            map.put(device.getAddress(), device);
        }
        return map;
    }

    @Test
    public void bondedDevicesOverlaidWithPairedJson() throws Exception {
        HapticDeviceStandIn devices = new HapticDeviceStandIn();
        devices.bond("D0:00:00:00:00:11", "TactHand_1", 50, "1");
        devices.bond("D0:00:00:00:00:12", "TactHand_2", 50, "1");
        devices.bond("D0:00:00:00:00:13", "Headphones", 50, "1");
        devices.bond(VEST, "TactVest_1", 50, "1");
        Map<String, EvribexDevice> map = paired();
        // Three of the four bonded names start with a Tact prefix; Headphones is left out.
        assertEquals(3, map.size());
        // The hands are compared as a set, since the test does not fix which one gets HandL.
        assertEquals(EnumSet.of(PositionType.HandL, PositionType.HandR), EnumSet.of(
                map.get("D0:00:00:00:00:11").getPosition(), map.get("D0:00:00:00:00:12").getPosition()));

        EvribexDevice vest = map.get(VEST);
        vest.setEnable(false);
        new PairedDeviceManagerImpl(context).update(VEST, vest);
        new PairedDeviceManagerImpl(context).update("AA:AA:AA:AA:AA:AA", vest);
        assertFalse(paired().get(VEST).isEnable());
        // Disabling leaves the device paired.
        assertTrue(paired().get(VEST).isPaired());

        File file = new File(context.getFilesDir(), "paired.json");
        // Overwrites paired.json: the vest with an unknown position name, and the arm, which is
        // not bonded in this test.
        Files.write(file.toPath(), ("[{\"id\":\"" + VEST + "\",\"name\":\"TactVest_1\",\"position\":\"Nowhere\",\"rawValue\":1},"
                + "{\"id\":\"" + ARM + "\",\"name\":\"TactArm\",\"position\":\"ForearmR\",\"rawValue\":1}]").getBytes());
        map = paired();
        // The entries carry no enable key, and the vest reads back enabled.
        assertTrue(map.get(VEST).isEnable());
        // The arm is in the file but not bonded, and is left out.
        assertFalse(map.containsKey(ARM));
    }

    @Test
    public void oneOperationPerAddressUntilAnswerOrDisconnect() throws Exception {
        HapticDeviceStandIn devices = new HapticDeviceStandIn();
        devices.bond(VEST, "TactVest_1", 50, "1");
        BluetoothLeModule ble = new BluetoothLeModule(context, "app");
        boolean[] discovered = {false};
        ble.addConnectCallback(new ConnectCallback() {
            // Discovery is started from the connect callback, and the flag marks when it finishes.
            @Override public void onConnect(String address) { ble.discoverAllServices(address, () -> discovered[0] = true); }
            @Override public void onDisconnect(String address) { }
        });
        // An address that is not bonded does not connect.
        assertFalse(ble.connect("D0:00:00:00:00:99", null));
        assertTrue(ble.connect(VEST, null));
        waitFor(() -> discovered[0]);

        // The motor characteristic holds no value yet to read back, so this read stays unanswered.
        ble.read(VEST, EvribexManagerImpl.MOTOR_SERVICE, EvribexManagerImpl.MOTOR_CHARACTERISTIC, (a, u, v, s) -> { });
        byte[] frame = new byte[40];
        try {
            ble.writeWithoutResponse(VEST, EvribexManagerImpl.MOTOR_SERVICE, EvribexManagerImpl.MOTOR_CHARACTERISTIC, frame);
            fail("a second operation must wait for the first");
        } catch (BLEException e) {
            assertEquals("Other operation is running", e.getMessage());
        }
        // After the drop, the write fails for the broken link rather than for the busy address.
        devices.drop(VEST);
        try {
            ble.writeWithoutResponse(VEST, EvribexManagerImpl.MOTOR_SERVICE, EvribexManagerImpl.MOTOR_CHARACTERISTIC, frame);
            fail("the dropped link must not be written");
        } catch (BLEException e) {
            assertEquals("Attempt to reading broken connection", e.getMessage());
        }
        discovered[0] = false;
        assertTrue(ble.connect(VEST, null));
        waitFor(() -> discovered[0]);
        // Takes the newest GATT, the one made by this reconnect.
        BluetoothGatt gatt = lastGatt();

        // Requests that the stack refuses release the lock at once.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN);
        try {
            ble.writeWithoutResponse(VEST, EvribexManagerImpl.MOTOR_SERVICE, EvribexManagerImpl.MOTOR_CHARACTERISTIC, frame);
            fail("a refused write must fail");
        } catch (BLEException expected) {
        }
        // Writes are accepted again; the new characteristic has write but no read property, so the
        // read below is refused.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        UUID writeOnly = UUID.randomUUID();
        gatt.getService(EvribexManagerImpl.MOTOR_SERVICE).addCharacteristic(new BluetoothGattCharacteristic(writeOnly,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        try {
            ble.read(VEST, EvribexManagerImpl.MOTOR_SERVICE, writeOnly, (a, u, v, s) -> fail("no answer to a refused read"));
            fail("a refused read must fail");
        } catch (BLEException expected) {
        }
        // Two writes in a row go through, so neither the refused read nor a write without response
        // holds the address.
        ble.writeWithoutResponse(VEST, EvribexManagerImpl.MOTOR_SERVICE, EvribexManagerImpl.MOTOR_CHARACTERISTIC, frame);
        ble.writeWithoutResponse(VEST, EvribexManagerImpl.MOTOR_SERVICE, EvribexManagerImpl.MOTOR_CHARACTERISTIC, frame);
        try {
            // The battery service has no motor characteristic, so this throws and the catch writes
            // to the motor service instead.
            ble.write(VEST, EvribexManagerImpl.BATTERY_SERVICE, EvribexManagerImpl.MOTOR_CHARACTERISTIC, frame, true);
            fail("no such characteristic");
        } catch (BLEException e) {
            ble.write(VEST, EvribexManagerImpl.MOTOR_SERVICE, EvribexManagerImpl.MOTOR_CHARACTERISTIC, frame, true);
        }
        ble.disconnect(VEST);
        // Disconnect closes the GATT, not just the link.
        assertTrue(shadowOf(gatt).isClosed());
    }

    private BluetoothGatt lastGatt() {
        // Each GATT opened for the device is kept in order, so the last one is the newest.
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(VEST)).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }
}
