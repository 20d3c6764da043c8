/*
 * Keeps one GATT connection per device address and runs connect, service discovery, characteristic
 * reads and writes, and notification setup over it, acting itself as the callback object for every
 * connection it opens. A connection is usable only after onConnectionStateChange reports it
 * connected and stores its gatt in connections; until then, and after it drops, the operation
 * methods throw BLEException. Reads and writes hold a per-address lock from DeviceLockManager from
 * the request until the matching callback, so each address runs one such operation at a time.
 * Per-request callbacks sit in maps keyed by address, or by address plus characteristic UUID, and
 * are removed after firing once. ConnectCallback and DataCallback listeners, by contrast, stay
 * registered and receive every matching event until dispose clears them.
 */
package com.evribex.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.evribex.ble.internal.BLEException;
import com.evribex.commons.utils.LogUtils;
import com.evribex.commons.utils.StringUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BluetoothLeModule extends BluetoothGattCallback {

    private static final String TAG = LogUtils.makeLogTag(BluetoothLeModule.class);
    private Context context;

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter adapter;
    /**
     * Address to live gatt. Entries are added only on STATE_CONNECTED and removed by disconnect,
     * by a link that drops by itself, or by dispose.
     */
    private Map<String, BluetoothGatt> connections;
    /**
     * Devices that passed getDevice's name check, kept so later connects skip the adapter lookup;
     * cleared only by dispose.
     */
    private Map<String, BluetoothDevice> cachedBleDevices;
    /**
     * Long-lived listeners; every read, notification and write result is sent to each of them.
     */
    private List<DataCallback> dataCallbacks;
    private List<ConnectCallback> connectCallbacks;
    /**
     * Holds the per-address lock taken by read, write and writeWithResponse; lock returning false
     * makes those methods throw instead of queueing.
     */
    private DeviceLockManager deviceLockManager;
    /**
     * One-shot read callbacks keyed by the address string followed by the characteristic UUID
     * string.
     */
    private Map<String, ReadCallback> readCallbacks;
    /**
     * One-shot callbacks keyed by address alone, so a second request for the same address replaces
     * the pending one.
     */
    private Map<String, DiscoverCallback> discoverCallbackMap;
    private Map<String, ConnectedCallback> connectedCallbackMap;

    /**
     * Descriptor callbacks are keyed by address; write callbacks use the same address-plus-UUID
     * key as reads.
     */
    private Map<String, DescriptorCallback> descriptorCallbackMap;
    private Map<String, DataWriteCallback> dataWriteCallbackMap;

    public BluetoothLeModule(Context context, String applicationId) {

        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = bluetoothManager.getAdapter();

        // Concurrent maps and copy-on-write lists let the GATT callbacks look up entries and
        // iterate listeners while callers add or remove them.
        cachedBleDevices = new ConcurrentHashMap<>();
        connections = new ConcurrentHashMap<>();
        dataCallbacks = new CopyOnWriteArrayList<>();
        connectCallbacks = new CopyOnWriteArrayList<>();
        deviceLockManager = new DeviceLockManager();
        readCallbacks = Collections.synchronizedMap(new HashMap<>());

        this.discoverCallbackMap = Collections.synchronizedMap(new HashMap<>());
        this.connectedCallbackMap = Collections.synchronizedMap(new HashMap<>());
        this.descriptorCallbackMap = Collections.synchronizedMap(new HashMap<>());
        this.dataWriteCallbackMap = Collections.synchronizedMap(new HashMap<>());

        this.context = context;
    }

    public BluetoothAdapter getAdapter() {
        return adapter;
    }

    public void addConnectCallback(ConnectCallback connectCallback) {
        connectCallbacks.add(connectCallback);
    }

    public void addDataCallback(DataCallback dataCallback) {
        dataCallbacks.add(dataCallback);
    }

    /**
     * Returns null when the address has no live connection, which includes the time between
     * connect and the connected callback.
     */
    private BluetoothGatt getGatt(String address) {
        if (connections.containsKey(address)) {
            return connections.get(address);
        }

        return null;
    }

    /**
     * Returns the cached device if there is one; otherwise asks the adapter and caches the result
     * only if its name is non-null and starts with "Tact". Any other device gives null, which
     * makes connect return false.
     */
    private BluetoothDevice getDevice(String address) {
        if (cachedBleDevices.containsKey(address)) {
            Log.i(TAG, "getDevice: cached! " + address);
            return cachedBleDevices.get(address);
        }

        final BluetoothDevice result = adapter.getRemoteDevice(address);

        if (result == null) {
            Log.e(TAG, "getDevice: remote Device null!" + address);
            return null;
        }

        if (result.getName() == null) {
            Log.e(TAG, "getDevice: remote Device null!" + address + result.getName());
            return null;
        }

        if (!result.getName().startsWith("Tact")) {
            Log.e(TAG, "getDevice: remote Device null!" + address + result.getName());
            return null;
        }

        Log.i(TAG, "getDevice name: " + result.getName() + ", " + result.getAddress());
        cachedBleDevices.put(address, result);


        return result;
    }

    /**
     * Uses autoConnect true, so the system keeps trying to reach the device rather than giving up
     * after one attempt.
     */
    public boolean connect(String address, ConnectedCallback connectedCallback) {
        return connect(address, true, connectedCallback);
    }


    public boolean connect(String address, boolean autoConnect, ConnectedCallback connectedCallback) {
        if (address == null || address.isEmpty()) {
            Log.e(TAG, "connect(): Address not provided " + address);
            return false;
        }

        BluetoothDevice device = getDevice(address);

        if (device == null) {
            Log.e(TAG, "connect: device null " + address);
            return false;
        }

        // A null callback leaves any earlier callback for this address in place; a non-null one
        // replaces it and fires once on the next connect.
        if (connectedCallback != null) {
            connectedCallbackMap.put(address, connectedCallback);
        }

        Log.w(TAG, "connect: " + address);
        // The gatt returned here is not kept; it is stored only when onConnectionStateChange
        // reports STATE_CONNECTED. So true means the request was made, not that the link is up.
        device.connectGatt(context, autoConnect, this);

        return true;
    }

    /**
     * Needs a live connection. The callback is stored before discovery starts and fires once from
     * onServicesDiscovered, whatever status that reports.
     */
    public void discoverAllServices (String address, DiscoverCallback discoverCallback) {
        BluetoothGatt gatt = getGatt(address);

        if (gatt == null) {
            throw new BLEException("Maybe connection is broken." + address);
        }

        if (discoverCallback != null) {
            discoverCallbackMap.put(address, discoverCallback);
        }

        gatt.discoverServices();
    }

    /**
     * Returns whatever the gatt has discovered so far, so callers should wait for the discovery
     * callback first.
     */
    public List<BluetoothGattService> getServices(String address) {
        BluetoothGatt gatt = getGatt(address);

        if (gatt == null) {
            throw new BLEException("Maybe connection is broken." + address);
        }

        return gatt.getServices();
    }

    /**
     * Throws when the connection or the service is missing; otherwise returns the service's
     * characteristics.
     */
    public List<BluetoothGattCharacteristic> getChars(String address, UUID serviceUUID) {
        BluetoothGatt gatt = getGatt(address);
        if (gatt == null) {
            throw new BLEException("Attempt to reading broken connection" + address);
        }

        BluetoothGattService service = gatt.getService(serviceUUID);

        if (service == null) {
            throw new BLEException("Attempt to writing non-existing service: " + serviceUUID);
        }

        return service.getCharacteristics();
    }


    /**
     * Releases any lock still held for this address, so an unanswered read or write cannot block
     * the next operation. The gatt leaves connections first, so onConnectionStateChange closes it.
     */
    public void disconnect(String address) {
        if (address == null || address.isEmpty()) {
            throw new BLEException("Address not provided");
        }

        BluetoothGatt gatt = getGatt(address);
        if (gatt == null) {
            Log.w(TAG, "Maybe connection is broken.");
            return;
        }
        connections.remove(address);
        gatt.disconnect();
        this.deviceLockManager.unlock(address);
    }

    /**
     * Enables the notification on the local side, then writes the client configuration descriptor
     * so the device starts or stops sending. It does not take the per-address lock. The descriptor
     * callback fires once from onDescriptorWrite.
     */
    public void setCharacteristicNotification(String address, UUID serviceUUID, UUID charUUID, boolean enable, DescriptorCallback descriptorCallback) {
        Log.d(TAG, "setCharacteristicNotification: "+ enable);
        if (address == null || address.isEmpty()) {
            throw new BLEException("Address not provided");
        }

        BluetoothGatt gatt = connections.get(address);
        if (gatt == null) {
            Log.e(TAG, "Attempt to reading broken connection");
            throw new BLEException("Attempt to reading broken connection");
        }

        BluetoothGattService service = gatt.getService(serviceUUID);

        if (service == null) {
            throw new BLEException("Attempt to writing non-existing service: " + serviceUUID);
        }


        BluetoothGattCharacteristic characteristic = service.getCharacteristic(charUUID);

        if (characteristic == null) {
            throw new BLEException("Attempt to writing non-existing characteristic: " + charUUID);
        }



        gatt.setCharacteristicNotification(characteristic, enable);

        // Standard Bluetooth Client Characteristic Configuration descriptor UUID, which every
        // notifying characteristic exposes.
        final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
        descriptorCallbackMap.put(address, descriptorCallback);
        Log.d(TAG, "setCharacteristicNotification:");
    }

    public void writeWithResponse(String address, UUID serviceUUID, UUID charUUID, byte[] data) {
        write(address, serviceUUID, charUUID, data, true);
    }

    public void writeWithoutResponse(String address, UUID serviceUUID, UUID charUUID, byte[] data) {
        write(address, serviceUUID, charUUID, data, false);
    }


    /**
     * The lock is taken first. Every exit before writeCharacteristic, and a write that it refuses,
     * unlocks and then throws. On success the lock stays held until onCharacteristicWrite, so a
     * second write or read to the same address fails with "Other operation is running".
     */
    public void write(String address, UUID serviceUUID, UUID charUUID, byte[] data, boolean response) {
        if (address == null || address.isEmpty()) {
            throw new BLEException("Address not provided");
        }

        if (!deviceLockManager.lock(address)) {
            throw new BLEException("Other operation is running");
        }


        BluetoothGatt gatt = connections.get(address);
        if (gatt == null) {
            deviceLockManager.unlock(address);
            throw new BLEException("Attempt to reading broken connection");
        }

        BluetoothGattService service = gatt.getService(serviceUUID);

        if (service == null) {
            deviceLockManager.unlock(address);
            throw new BLEException("Attempt to writing non-existing service: " + serviceUUID);
        }


        BluetoothGattCharacteristic characteristic = service.getCharacteristic(charUUID);

        if (characteristic == null) {
            deviceLockManager.unlock(address);
            throw new BLEException("Attempt to writing non-existing characteristic: " + charUUID);
        }

        
        // With a response the device acknowledges each write; without one, writes are sent
        // unacknowledged.
        if (response) {
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        } else {
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        }

        characteristic.setValue(data);

        if (!gatt.writeCharacteristic(characteristic)) {
            deviceLockManager.unlock(address);
            throw new BLEException("Attempt to writing refused: " + charUUID);
        }
    }

    /**
     * Same checks and locking as write, but always acknowledged, and with a DataWriteCallback that
     * onWrite fires once.
     */
    public void writeWithResponse(String address, UUID serviceUUID, UUID charUUID, byte[] data, DataWriteCallback callback) {
        if (address == null || address.isEmpty()) {
            throw new BLEException("Address not provided");
        }

        if (!deviceLockManager.lock(address)) {
            throw new BLEException("Other operation is running");
        }


        BluetoothGatt gatt = connections.get(address);
        if (gatt == null) {
            deviceLockManager.unlock(address);
            throw new BLEException("Attempt to reading broken connection");
        }

        BluetoothGattService service = gatt.getService(serviceUUID);

        if (service == null) {
            deviceLockManager.unlock(address);
            throw new BLEException("Attempt to writing non-existing service: " + serviceUUID);
        }


        BluetoothGattCharacteristic characteristic = service.getCharacteristic(charUUID);

        if (characteristic == null) {
            deviceLockManager.unlock(address);
            throw new BLEException("Attempt to writing non-existing characteristic: " + charUUID);
        }

        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

        // The key is the address string followed by the UUID string, so only one callback can wait
        // per address and characteristic; a newer one replaces it.
        String key = address + charUUID;
        dataWriteCallbackMap.put(key, callback);
        Log.d(TAG, "writeWithResponse: " + dataWriteCallbackMap.size());

        characteristic.setValue(data);

        // On refusal the callback is removed before unlocking, so no stale entry can answer a
        // later write to the same characteristic.
        if (!gatt.writeCharacteristic(characteristic)) {
            dataWriteCallbackMap.remove(key);
            deviceLockManager.unlock(address);
            throw new BLEException("Attempt to writing refused: " + charUUID);
        }
    }


    /**
     * Takes the lock, checks connection, service and characteristic, unlocking before each throw.
     * On success the lock stays held until onCharacteristicRead releases it.
     */
    public void read(String address, UUID serviceUUID, UUID charUUID,
                     ReadCallback readCallback) {
        if (address == null || address.isEmpty()) {
            throw new BLEException("Address not provided");
        }

        if (!deviceLockManager.lock(address)) {
            throw new BLEException("Other operation is running");
        }

        BluetoothGatt gatt = connections.get(address);

        Log.w(TAG, "readCharacteristic: found gatt" + gatt);

        if (gatt == null) {
            deviceLockManager.unlock(address);
            throw new BLEException("Attempt to reading broken connection");
        }



        BluetoothGattService service = gatt.getService(serviceUUID);

        if (service == null) {
            deviceLockManager.unlock(address);
            throw new BLEException("Attempt to reading non-existing service: " + serviceUUID);
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(charUUID);

        if (characteristic == null) {
            deviceLockManager.unlock(address);
            throw new BLEException("Attempt to reading non-existing characteristic");
        }

        // The callback is registered before the read is issued, so the result cannot arrive before
        // its entry exists.
        String key = address + charUUID;
        readCallbacks.put(key, readCallback);

        if (!gatt.readCharacteristic(characteristic)) {
            readCallbacks.remove(key);
            deviceLockManager.unlock(address);
            throw new BLEException("Attempt to reading refused: " + charUUID);
        }
    }

    /**
     * Listeners hear of the connection first, then the one-shot ConnectedCallback for this address
     * fires and is removed.
     */
    private void onConnect(String address) {
        for (ConnectCallback connectCallback : connectCallbacks) {
            connectCallback.onConnect(address);
        }

        ConnectedCallback connectedCallback = connectedCallbackMap.get(address);

        if (connectedCallback != null) {
            connectedCallback.onConnected(address);

            connectedCallbackMap.remove(address);
        }
    }

    /**
     * Calls deviceLockManager.unTrack for the address before any listener is told of the
     * disconnect.
     */
    private void onDisconnect(String address) {
        deviceLockManager.unTrack(address);

        for (ConnectCallback connectCallback : connectCallbacks) {
            connectCallback.onDisconnect(address);
        }
    }

    /**
     * All DataCallbacks get the result first; the one-shot DataWriteCallback for this address and
     * characteristic, if any, fires last and is removed.
     */
    private void onWrite(String address, UUID characteristicUUID, int status) {
        for (DataCallback dataCallback : dataCallbacks) {
            dataCallback.onWrite(address, characteristicUUID, status);
        }

        String key = address + characteristicUUID;

        if (dataWriteCallbackMap.containsKey(key)) {
            dataWriteCallbackMap.get(key).onWrite(address, characteristicUUID, status);

            dataWriteCallbackMap.remove(key);
        }

    }

    /**
     * Here the order is reversed: the one-shot ReadCallback fires and is removed before the
     * DataCallbacks run.
     */
    private void onRead(String address, UUID characteristicUUID, byte[] value, int status) {
        String key = address + characteristicUUID;

        if (readCallbacks.containsKey(key)) {
            readCallbacks.get(key).onRead(address, characteristicUUID, value, status);
            readCallbacks.remove(key);
        }

        for (DataCallback dataCallback : dataCallbacks) {
            dataCallback.onRead(address, characteristicUUID, value, status);
        }
    }

    /**
     * The gatt stored here comes from the callback itself. It is the object all later reads,
     * writes and discovery calls use for this address, until it disconnects. One that drops by
     * itself stays open, so that autoConnect brings it back; one that disconnect() let go is
     * closed.
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        final String address = gatt.getDevice().getAddress();

        switch (newState) {
            case BluetoothProfile.STATE_CONNECTED:
                Log.i(TAG, "onConnectionStateChange: " + address + " connected. " + status);
                connections.put(address, gatt);
                onConnect(address);
                break;
            case BluetoothProfile.STATE_DISCONNECTED:
                Log.e(TAG, "onConnectionStateChange: " + address + " disconnected " + status);
                // The two-argument remove deletes the entry only if it still maps to this exact
                // gatt, which tells a dropped link apart from one disconnect() already removed.
                if (!connections.remove(address, gatt)) {
                    gatt.close();
                }
                onDisconnect(address);
                break;
            default:
                Log.d(TAG, "New state not processed: " + newState);
                break;
        }
    }

    /**
     * Fires and removes the pending discovery callback for this address; the status is only
     * logged.
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        Log.d(TAG, "onServicesDiscovered() " + status);
        String address = gatt.getDevice().getAddress();
        DiscoverCallback discoverCallback = discoverCallbackMap.get(address);
        if (discoverCallback != null) {
            discoverCallback.onDiscovered();
            discoverCallbackMap.remove(address);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // The lock is released before callbacks run, so a callback can start the next read or
        // write on the same address without failing.
        this.deviceLockManager.unlock(gatt.getDevice().getAddress());

        onRead(gatt.getDevice().getAddress(), characteristic.getUuid(), characteristic.getValue(), status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Unlocks before dispatching, for the same reason as onCharacteristicRead.
        this.deviceLockManager.unlock(gatt.getDevice().getAddress());

        onWrite(gatt.getDevice().getAddress(), characteristic.getUuid(), status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Fires and removes the descriptor callback stored by setCharacteristicNotification; the
        // status is only logged.
        super.onDescriptorWrite(gatt, descriptor, status);

        String address = gatt.getDevice().getAddress();
        DescriptorCallback descriptorCallback = descriptorCallbackMap.get(address);

        if (descriptorCallback != null) {
            descriptorCallback.onWriteDescriptor();
            descriptorCallbackMap.remove(address);
        }

        Log.d(TAG, "onDescriptorWrite(): " + gatt.getDevice().getAddress() + " " + status);
    }

    /**
     * Notifications are delivered through onRead with status 0, GATT_SUCCESS, so DataCallbacks see
     * them as successful reads. They do not touch the lock.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        onRead(gatt.getDevice().getAddress(), characteristic.getUuid(), characteristic.getValue(), 0);
        Log.i(TAG, "onCharacteristicChanged: " + StringUtils.bytesToHexString(characteristic.getValue()));
    }

    public void dispose() {
        // Iterates over an array copy, disconnecting and closing each gatt, and one failing
        // disconnect does not stop the rest. All maps and listener lists are cleared afterwards,
        // so callers must register their listeners again.
        for (BluetoothGatt gatt: this.connections.values().toArray(new BluetoothGatt[0])) {
            try {
                gatt.disconnect();
                gatt.close();
            } catch (Exception e) {
                Log.e(TAG, "dispose: ", e);
            }
        }

        connections.clear();
        cachedBleDevices.clear();
        dataCallbacks.clear();
        connectCallbacks.clear();
        readCallbacks.clear();
        discoverCallbackMap.clear();
        connectedCallbackMap.clear();
        descriptorCallbackMap.clear();
        dataWriteCallbackMap.clear();

        deviceLockManager.dispose();
    }
}
