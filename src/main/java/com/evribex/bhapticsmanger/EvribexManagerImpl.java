/*
 * Runs the stand-alone path from the haptic player to the devices. The constructor subscribes to
 * BLE connect events and player changes, then loads the paired devices and connects the enabled
 * ones. A connect starts service discovery, then marks the device Connected, then chains a battery
 * read and a firmware read before announcing the list. Each player change writes every connected,
 * enabled device its frame. The device map is replaced whole on each reload, and listeners sit in
 * a copy-on-write list that dispatch loops iterate.
 */
package com.evribex.bhapticsmanger;

import android.content.Context;
import android.util.Log;

import com.evribex.bhapticsmanger.utils.DefaultHttpClient;
import com.evribex.ble.BluetoothLeModule;
import com.evribex.ble.ConnectCallback;
import com.evribex.ble.DiscoverCallback;
import com.evribex.ble.PairedDeviceManager;
import com.evribex.ble.ReadCallback;
import com.evribex.ble.internal.BLEException;
import com.evribex.commons.model.ConnectionStatus;
import com.evribex.commons.model.EvribexDevice;
import com.evribex.commons.model.PositionType;
import com.evribex.commons.utils.LogUtils;
import com.evribex.service.SimpleEvribexDevice;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-alone manager: the paired devices, connected over Bluetooth LE, each sent its position's
 * motor status on every change of the haptic player.
 */
public class EvribexManagerImpl implements EvribexManager, ConnectCallback, HapticPlayerCallback {

    public static final String TAG = LogUtils.makeLogTag(EvribexManagerImpl.class);

    // The device protocol, defined here: each device has one motor characteristic, written with
    // its frame, one byte per motor (0-100). A vest's frame is VestFront's 20 bytes, then
    // VestBack's 20; any other device's is its position's 20 bytes.
    public static final UUID MOTOR_SERVICE = UUID.fromString("a1c70001-4f2b-4b8e-9a51-2d6c0e7b3f10");
    public static final UUID MOTOR_CHARACTERISTIC = UUID.fromString("a1c70002-4f2b-4b8e-9a51-2d6c0e7b3f10");
    // Standard GATT Battery Service / Battery Level, Device Information / Firmware Revision.
    public static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    public static final UUID DEVICE_INFO_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE_REVISION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    /**
     * Row order matters: readInfo stores step 0 as the battery and any other step as the version,
     * so swapping the rows would put the firmware string into the battery field.
     */
    private static final UUID[][] INFO = {{BATTERY_SERVICE, BATTERY_LEVEL}, {DEVICE_INFO_SERVICE, FIRMWARE_REVISION}};

    /**
     * ping's playMotors call goes out under this name for 200 ms.
     */
    private static final String PING_APP = "ping";
    private static final int PING_MILLIS = 200;

    private Context context;
    private BluetoothLeModule bluetoothLeModule;
    private PairedDeviceManager pairedDeviceManager;
    private HapticPlayer hapticPlayer;
    /**
     * Keyed by address. loadDevices points this field at a new map instead of clearing the old
     * one, so a loop already iterating keeps the old entries.
     */
    private Map<String, EvribexDevice> devices = new ConcurrentHashMap<>();
    /**
     * Dispatch loops iterate a snapshot, so a callback added during a dispatch does not break the
     * loop that is running.
     */
    private List<EvribexManagerCallback> callbacks = new CopyOnWriteArrayList<>();

    public EvribexManagerImpl(Context context, BluetoothLeModule bluetoothLeModule,
                              PairedDeviceManager pairedDeviceManager, HapticPlayer hapticPlayer) {
        this.context = context;
        this.bluetoothLeModule = bluetoothLeModule;
        this.pairedDeviceManager = pairedDeviceManager;
        this.hapticPlayer = hapticPlayer;
        // Both subscriptions happen before loadDevices starts connecting, so no connect event can
        // arrive before this object is listening.
        bluetoothLeModule.addConnectCallback(this);
        hapticPlayer.setStatusChangeCallback(this);
        loadDevices();
    }

    /**
     * Takes the paired devices, keeps what is known of those already here, and connects each
     * enabled one that is not connected.
     */
    private void loadDevices() {
        // Devices already known by address keep their status, battery and version, so after a
        // refresh a connected vest stays Connected and connect() leaves it alone; a device that is
        // no longer paired drops out.
        Map<String, EvribexDevice> loaded = new ConcurrentHashMap<>();
        for (EvribexDevice device : pairedDeviceManager.getPairedDevices()) {
            EvribexDevice known = devices.get(device.getAddress());
            if (known != null) {
                device.setConnectionStatus(known.getConnectionStatus());
                device.setBattery(known.getBattery());
                device.setVersion(known.getVersion());
            }
            loaded.put(device.getAddress(), device);
        }
        devices = loaded;
        // Runs after the map is swapped, so onConnect finds each device through devices.get.
        for (EvribexDevice device : devices.values()) {
            connect(device);
        }
    }

    private void connect(EvribexDevice device) {
        // Status turns Connected only after discovery, so a device that is still being connected
        // can be asked to connect again; a disabled device is never connected here.
        if (device.isEnable() && device.getConnectionStatus() != ConnectionStatus.Connected) {
            Log.i(TAG, "connect: " + device.getAddress() + " " + device.getDeviceName());
            // No callback is given for this call; the result arrives through the ConnectCallback
            // registered in the constructor.
            bluetoothLeModule.connect(device.getAddress(), null);
        }
    }

    @Override
    public void onConnect(final String address) {
        final EvribexDevice device = devices.get(address);
        // Addresses that are not in the map, such as a device no longer paired, are ignored.
        if (device == null) {
            return;
        }
        bluetoothLeModule.discoverAllServices(address, new DiscoverCallback() {
            @Override
            public void onDiscovered() {
                // Marked Connected only after discovery, so onChange never writes to a device
                // whose motor characteristic has not been found yet.
                device.setConnectionStatus(ConnectionStatus.Connected);
                for (EvribexManagerCallback callback : callbacks) {
                    callback.onConnect(device.getPosition().toString());
                }
                readInfo(device, 0);
            }
        });
    }

    /**
     * Reads the battery level, then the firmware version, one at a time as the BLE module allows;
     * a device without one of them skips it. Then the device list is announced and logged.
     */
    private void readInfo(final EvribexDevice device, final int step) {
        // With two rows in INFO this runs after the second read, so the list goes out once, with
        // battery and version filled in where they were read.
        if (step >= INFO.length) {
            notifyDeviceUpdate();
            DefaultHttpClient.logQuest(context, getDeviceList());
            return;
        }
        try {
            // The next step starts only inside this callback, so the reads on a device never
            // overlap and the chain is at most INFO.length deep.
            bluetoothLeModule.read(device.getAddress(), INFO[step][0], INFO[step][1], new ReadCallback() {
                @Override
                public void onRead(String address, UUID characteristicUUID, byte[] value, int status) {
                    // A null or empty value leaves the default (battery -1, version "") and the
                    // chain still moves on.
                    if (value != null && value.length > 0) {
                        if (step == 0) {
                            // Masks off the sign, e.g. a level byte of 0xC8 reads as -56 as a Java
                            // byte but is stored as 200.
                            device.setBattery(value[0] & 0xff);
                        } else {
                            device.setVersion(new String(value, StandardCharsets.UTF_8));
                        }
                    }
                    readInfo(device, step + 1);
                }
            });
        } catch (BLEException e) {
            Log.w(TAG, "readInfo: " + device.getAddress() + " " + e.getMessage());
            readInfo(device, step + 1);
        }
    }

    @Override
    public void onDisconnect(String address) {
        EvribexDevice device = devices.get(address);
        if (device == null) {
            return;
        }
        // Marked Disconnected first, so onChange stops writing to it before the listeners hear of
        // the disconnect.
        device.setConnectionStatus(ConnectionStatus.Disconnected);
        for (EvribexManagerCallback callback : callbacks) {
            callback.onDisconnect(device.getPosition().toString());
        }
        notifyDeviceUpdate();
    }

    /**
     * Each status change of the player goes to every connected, enabled device as its frame.
     */
    @Override
    public void onChange() {
        for (EvribexDevice device : devices.values()) {
            // E.g. with a connected vest and a disabled arm, only the vest is written: 40 bytes,
            // VestFront then VestBack.
            if (device.getConnectionStatus() != ConnectionStatus.Connected || !device.isEnable()) {
                continue;
            }
            try {
                // Nothing waits for an acknowledgment, so one write is sent per device per change.
                bluetoothLeModule.writeWithoutResponse(device.getAddress(), MOTOR_SERVICE,
                        MOTOR_CHARACTERISTIC, getFrame(device.getPosition()));
            } catch (BLEException e) {
                // A refused write is logged and the loop goes on, so one device cannot stop the
                // frames to the others.
                Log.w(TAG, "onChange: write to " + device.getAddress() + " refused. " + e.getMessage());
            }
        }
        // Fires once per change, after the writes, even when no device was written.
        for (EvribexManagerCallback callback : callbacks) {
            callback.onChangeResponse();
        }
    }

    /**
     * A non-vest device gets the player's array for its position as returned; a vest gets the two
     * halves joined, e.g. 20 front bytes and 20 back bytes give a 40-byte frame with the back half
     * starting at index 20.
     */
    private byte[] getFrame(PositionType position) {
        if (position != PositionType.Vest) {
            return hapticPlayer.getPositionStatus(position);
        }
        byte[] front = hapticPlayer.getPositionStatus(PositionType.VestFront);
        byte[] back = hapticPlayer.getPositionStatus(PositionType.VestBack);
        byte[] frame = Arrays.copyOf(front, front.length + back.length);
        System.arraycopy(back, 0, frame, front.length, back.length);
        return frame;
    }

    private void notifyDeviceUpdate() {
        // Built once and the same list goes to every listener.
        List<EvribexDevice> list = getDeviceList();
        for (EvribexManagerCallback callback : callbacks) {
            callback.onDeviceUpdate(list);
        }
    }

    @Override
    public void addEvribexManageCallback(EvribexManagerCallback callback) {
        callbacks.add(callback);
    }

    @Override
    public boolean isAnyDevicePaired() {
        // Counts devices that are paired, whether or not they are connected.
        return !devices.isEmpty();
    }

    @Override
    public boolean isAnyDeviceConnected() {
        for (EvribexDevice device : devices.values()) {
            if (device.getConnectionStatus() == ConnectionStatus.Connected) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<EvribexDevice> getDeviceList() {
        // The list is new, but it holds the same device objects, so changes made to them are seen
        // by the manager.
        return new ArrayList<>(devices.values());
    }

    /**
     * Left and right swap for the sided positions (the names ending in L or R); the others stay.
     */
    @Override
    public void togglePosition(String address) {
        EvribexDevice device = devices.get(address);
        if (device == null) {
            return;
        }
        String name = device.getPosition().name();
        // A name whose opposite-side form is not a PositionType constant makes valueOf throw
        // IllegalArgumentException; positions with no side are neither saved nor announced.
        if (name.endsWith("L") || name.endsWith("R")) {
            String side = name.endsWith("L") ? "R" : "L";
            device.setPosition(PositionType.valueOf(name.substring(0, name.length() - 1) + side));
            pairedDeviceManager.update(address, device);
            notifyDeviceUpdate();
        }
    }

    @Override
    public void enable(String address, boolean enable) {
        EvribexDevice device = devices.get(address);
        if (device == null) {
            return;
        }
        // Turning a device on connects it if it is disconnected; turning it off does not
        // disconnect it, it only makes onChange skip it.
        device.setEnable(enable);
        pairedDeviceManager.update(address, device);
        connect(device);
        notifyDeviceUpdate();
    }

    /**
     * All motors of the device's position, briefly, through the player.
     */
    @Override
    public void ping(String address) {
        EvribexDevice device = devices.get(address);
        if (device == null) {
            return;
        }
        // Forty values cover a vest's two 20-motor halves, all at 100, the top of the 0-100 range;
        // a disabled device is not written, since onChange skips it.
        int[] motors = new int[40];
        Arrays.fill(motors, 100);
        hapticPlayer.playMotors(PING_APP,
                SimpleEvribexDevice.stringToPosition(device.getPosition().toString()), PING_MILLIS, motors);
    }

    @Override
    public void refreshPairingInfo() {
        // Refresh runs first so that loadDevices reads the new pairing list; the list is announced
        // even if nothing changed.
        pairedDeviceManager.refresh();
        loadDevices();
        notifyDeviceUpdate();
    }

    @Override
    public void dispose() {
        bluetoothLeModule.dispose();
        // Marks every device Disconnected without calling any onDisconnect listener.
        for (EvribexDevice device : devices.values()) {
            device.setConnectionStatus(ConnectionStatus.Disconnected);
        }
    }
}
