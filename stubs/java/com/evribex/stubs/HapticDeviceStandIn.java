package com.evribex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.evribex.bhapticsmanger.EvribexManagerImpl;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the evriBex haptic devices (hardware, not here), on Robolectric's Bluetooth shadows.
 * It bonds devices with given names and addresses; each GATT connection to one is answered on the
 * main looper with the device's services: the motor characteristic of EvribexManagerImpl's
 * protocol, battery level and firmware revision. Writes land on the motor characteristic, and the
 * last frame written to each device is kept.
 */
public class HapticDeviceStandIn {
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final Set<BluetoothDevice> bonded = new HashSet<>();

    public BluetoothDevice bond(String address, String name, final int battery, final String version) {
        final BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(gatt -> new Handler(Looper.getMainLooper())
                .post(() -> answer(gatt, device.getAddress(), battery, version)));
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(new HashSet<>(bonded));
        return device;
    }

    private static void answer(BluetoothGatt gatt, String address, int battery, String version) {
        shadowOf(gatt).addDiscoverableService(service(EvribexManagerImpl.MOTOR_SERVICE,
                EvribexManagerImpl.MOTOR_CHARACTERISTIC, null));
        shadowOf(gatt).addDiscoverableService(service(EvribexManagerImpl.BATTERY_SERVICE,
                EvribexManagerImpl.BATTERY_LEVEL, new byte[]{(byte) battery}));
        shadowOf(gatt).addDiscoverableService(service(EvribexManagerImpl.DEVICE_INFO_SERVICE,
                EvribexManagerImpl.FIRMWARE_REVISION, version.getBytes(StandardCharsets.UTF_8)));
        shadowOf(gatt).notifyConnection(address);
    }

    private static BluetoothGattService service(UUID serviceUuid, UUID characteristicUuid, byte[] value) {
        BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(characteristicUuid,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.setValue(value);
        service.addCharacteristic(characteristic);
        return service;
    }

    /**
     * The last frame written to the device, or null before any.
     */
    public byte[] frame(String address) {
        BluetoothGatt gatt = lastGatt(address);
        return gatt == null ? null : shadowOf(gatt).getLatestWrittenBytes();
    }

    /**
     * The device's link drops.
     */
    public void drop(String address) {
        shadowOf(lastGatt(address)).notifyDisconnection(address);
    }

    private BluetoothGatt lastGatt(String address) {
        List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(address)).getBluetoothGatts();
        return gatts.isEmpty() ? null : gatts.get(gatts.size() - 1);
    }
}
