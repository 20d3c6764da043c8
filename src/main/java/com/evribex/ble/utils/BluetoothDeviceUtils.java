/*
 * Static helpers over the default Bluetooth adapter: fetching a device by address, listing bonded
 * devices, finding one among them, and opening the system Bluetooth settings screen. isBonded and
 * getBondedDevice both go through getBondedDevices, so they share its fallback to an empty set.
 */
package com.evribex.ble.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import com.evribex.commons.utils.LogUtils;

import java.util.Collections;
import java.util.Set;

public class BluetoothDeviceUtils {
    public static final String TAG = LogUtils.makeLogTag(BluetoothDeviceUtils.class);


    public static BluetoothDevice getRemoteDevice(String address) {
        // No exception is caught here, so a missing adapter or a malformed address reaches the
        // caller.
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    public static Set<BluetoothDevice> getBondedDevices() {
        try {
            return BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        } catch (Exception e) {
            Log.e(TAG, "getBondedDevices: " + e.getMessage(), e);
        }
        // Any failure, such as a null default adapter on hardware without Bluetooth or a denied
        // permission, yields an empty set, so callers see no bonded devices rather than an error.
        return Collections.emptySet();
    }

    public static boolean isBonded(String address) {
        return getBondedDevice(address) != null;
    }

    public static BluetoothDevice getBondedDevice(String address) {
        Set<BluetoothDevice> bluetoothDevices = BluetoothDeviceUtils.getBondedDevices();

        for (BluetoothDevice device : bluetoothDevices) {
            // Exact, case-sensitive string match; no match returns null, and a null address throws
            // as soon as one bonded device is compared.
            if (address.equals(device.getAddress())) {
                return device;
            }
        }

        return null;
    }

    public static void showBluetooth(Context context) {
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
            // A failure to start the settings screen is logged and otherwise ignored.
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "showBluetooth: ", e);
        }
    }
}
