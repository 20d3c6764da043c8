/*
 * Keeps the app's list of paired devices in memory, keyed by Bluetooth address, and mirrors it to
 * a JSON file in the app's private files directory. Loading starts from the adapter's currently
 * bonded devices, then lays saved entries from the file over those same addresses, so saved
 * settings survive only for devices that are still bonded. Each add, remove or update rewrites the
 * whole file from the map, while refresh rebuilds the map from the bond list and the file without
 * writing. Read and write failures are logged and swallowed, leaving the map as it stands.
 */
package com.evribex.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.evribex.ble.utils.BluetoothDeviceUtils;
import com.evribex.ble.utils.FileUtils;
import com.evribex.commons.model.EvribexDevice;
import com.evribex.commons.model.EvribexDeviceType;
import com.evribex.commons.model.PositionType;
import com.evribex.commons.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PairedDeviceManagerImpl implements PairedDeviceManager {
    public static final String TAG = LogUtils.makeLogTag(PairedDeviceManagerImpl.class);
    /**
     * Resolved under Context.getFilesDir() in getFile, so the file sits in the app's private
     * storage.
     */
    private static String FILE_NAME = "paired.json";

    private Context context;
    /**
     * A ConcurrentHashMap, so iterating it in writeToFile or getPairedDevices does not throw if
     * another thread changes it; refresh swaps in a new instance rather than clearing this one.
     */
    private Map<String, EvribexDevice> pairedDevicesMap;

    public PairedDeviceManagerImpl(Context context) {
        this.context = context;
        pairedDevicesMap = new ConcurrentHashMap<>();
        // If loading fails, the object stays usable with whatever the map holds at that point,
        // possibly nothing.
        try {
            readPairedList();
        } catch (Exception e) {
            Log.e(TAG, "PairedDeviceManagerImpl: failed to read paired device list", e);
        }
    }

    @Override
    public void add(EvribexDevice device) {
        // An address already present is replaced, and the file is rewritten on every call.
        pairedDevicesMap.put(device.getAddress(), device);
        writeToFile();
    }

    @Override
    public void refresh() {
        // Unlike the constructor, refresh lets exceptions from readPairedList reach the caller.
        pairedDevicesMap = new ConcurrentHashMap<>();
        readPairedList();
    }

    @Override
    public List<EvribexDevice> getPairedDevices() {
        // Returns a copy, so callers can change the list without touching the map; the order
        // follows map iteration, not pairing order.
        return new ArrayList<>(pairedDevicesMap.values());
    }

    /**
     * Builds devices from the adapter's bond list, drops those typed Others, and assigns left or
     * right by encounter order: the second device that starts as FootL, ForearmL or HandL is moved
     * to the matching right position. For example, three bonded devices all starting as FootL come
     * out as FootL, FootR, FootL, since only a count of exactly 2 switches sides. Each is built
     * with raw value -1.
     */
    private Collection<EvribexDevice> getBondedDevices() {
        Set<BluetoothDevice> pairedDevices = BluetoothDeviceUtils.getBondedDevices();

        int footCount = 0;
        int foreArmCount = 0;
        int handCount = 0;

        List<EvribexDevice> devices = new ArrayList<>();

        for (BluetoothDevice device : pairedDevices) {
            Log.d(TAG, "paired Device: " + device.getAddress() + " " + device.getName());
            EvribexDevice evribexDevice = new EvribexDevice(device.getAddress(), device.getName(), -1, true);

            if (evribexDevice.getType() == EvribexDeviceType.Others) {
                continue;
            }

            if (evribexDevice.getPosition() == PositionType.FootL) {
                footCount += 1;
                if (footCount == 2) {
                    evribexDevice.setPosition(PositionType.FootR);
                }
            } else if (evribexDevice.getPosition() == PositionType.ForearmL) {
                foreArmCount += 1;
                if (foreArmCount == 2) {
                    evribexDevice.setPosition(PositionType.ForearmR);
                }
            } else if (evribexDevice.getPosition() == PositionType.HandL) {
                handCount += 1;
                if (handCount == 2) {
                    evribexDevice.setPosition(PositionType.HandR);
                }
            }
            evribexDevice.setPaired(true);
            devices.add(evribexDevice);
        }
        return devices;
    }

    private File getFile() {
        File path = context.getFilesDir();
        File file = new File(path, FILE_NAME);
        Log.i(TAG, "getFile: " + file);
        return file;
    }

    private void readPairedList() {
        // Bonded devices go in first so the file can only refine entries, never add them: a saved
        // entry whose address is no longer bonded is ignored, and the next write drops it from the
        // file.
        pairedDevicesMap.clear();
        for (EvribexDevice evribexDevice : getBondedDevices()) {
            this.pairedDevicesMap.put(evribexDevice.getAddress(), evribexDevice);
        }

        File file = getFile();
        if (file == null) {
            Log.i(TAG, "readPairedList() File not exist.");
            return;
        } else {
            List<EvribexDevice> pairedDeviceList = toPairedDeviceList(file);
            for (EvribexDevice evribexDevice : pairedDeviceList) {
                if (pairedDevicesMap.containsKey(evribexDevice.getAddress())) {
                    // The saved entry replaces the bonded one whole, so its stored name, position
                    // and raw value win over the left/right assignment made in getBondedDevices.
                    pairedDevicesMap.put(evribexDevice.getAddress(), evribexDevice);
                }
            }
        }
    }

    @Override
    public void remove(String address) {
        if (pairedDevicesMap.containsKey(address)) {
            pairedDevicesMap.remove(address);
        }
        // The file is rewritten even when the address was not in the map.
        writeToFile();
    }

    @Override
    public void update(String address, EvribexDevice device) {
        // Only existing keys are updated. The device is stored under the given address, even if its
        // own address differs.
        if (!pairedDevicesMap.containsKey(address)) {
            Log.w(TAG, "update: does not contain " + address);
            return;
        }
        pairedDevicesMap.put(address, device);
        writeToFile();
    }

    /**
     * Serialises the whole map and overwrites the file; an exception is only logged, so the file
     * can lag the map until the next successful write.
     */
    private void writeToFile() {
        File file = getFile();

        if (file == null) {
            return;
        }

        try {
            JSONArray pairedDeviceJson = pairedDeviceToJson(pairedDevicesMap);
            FileUtils.writeFile(file, pairedDeviceJson.toString());
        } catch (Exception e) {
            Log.e(TAG, "IO Exception: " + e.getMessage(), e);
        }
    }


    private static JSONObject toJson(EvribexDevice device) {
        JSONObject result = new JSONObject();
        try {
            result.put("id", device.getAddress());
            result.put("name", device.getDeviceName());
            // Written with toString and read back in toDevice with PositionType.valueOf, so the
            // two must produce matching text for an entry to load.
            result.put("position", device.getPosition().toString());
            result.put("rawValue", device.getRawValue());
            result.put("enable", device.isEnable());

            return result;
        } catch (Exception e) {
            Log.w(TAG, "toJson: ", e);
        }
        // A null result makes pairedDeviceToJson skip this device, for example when getPosition()
        // returns null and toString throws.
        return null;
    }

    private static EvribexDevice toDevice(JSONObject result) {
        try {
            String address = result.getString("id");
            String name = result.getString("name");
            String position = result.getString("position");
            int rawValue = result.getInt("rawValue");
            // Entries without an enable key load as enabled; every other key is required, and a
            // missing one or an unknown position makes this method return null.
            boolean enable = true;
            if (result.has("enable")) {
                enable = result.getBoolean("enable");
            }

            EvribexDevice evribexDevice = new EvribexDevice(address, name, rawValue, enable);
            PositionType positionType = PositionType.valueOf(position);
            evribexDevice.setPosition(positionType);
            return evribexDevice;
        } catch (Exception e) {
            Log.w(TAG, "toDevice: " + e.getMessage() + ", " + result);
        }
        return null;
    }

    private static JSONArray pairedDeviceToJson(Map<String, EvribexDevice> map) {
        JSONArray result = new JSONArray();
        for (EvribexDevice evribexDevice : map.values()) {
            JSONObject js = toJson(evribexDevice);
            if (js == null) {
                Log.w(TAG, "pairedDeviceToJson: parsing failed.");
                continue;
            } else {
                result.put(js);
            }
        }
        return result;
    }


    private static List<EvribexDevice> toPairedDeviceList(File file) {
        try {
            String content = FileUtils.readFile(file);
            Log.v(TAG, "toPairedDeviceList: " + content);
            if (content == null || content.isEmpty()) {
                Log.i(TAG, "toPairedDeviceList() file is empty. " + content);
                return Collections.emptyList();
            }
            List<EvribexDevice> evribexDevices = new ArrayList<>();
            JSONArray jsonArray = new JSONArray(content);

            // An element that is not an object makes getJSONObject throw, which reaches the outer
            // catch and discards every entry parsed so far; a device that only fails in toDevice
            // is skipped on its own.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject js = jsonArray.getJSONObject(i);
                EvribexDevice evribexDevice = toDevice(js);
                if (evribexDevice == null) {
                    Log.w(TAG, "Json parsing failed.");
                } else {
                    // Loaded entries are marked paired like the bonded devices they replace in
                    // readPairedList.
                    evribexDevice.setPaired(true);
                    evribexDevices.add(evribexDevice);
                }
            }

            return evribexDevices;
        } catch (Exception e) {
            Log.w(TAG, "toPairedDeviceList: " + e.getMessage());
        }
        return Collections.emptyList();
    }

}
