/*
 * Converts a device record between object and JSON text. toJsonString writes each field under its
 * own key and turns the position number into its PositionType name through positionToString.
 * fromJsonString reads the same keys back and maps the name to a number through stringToPosition.
 * For a valid position, a string written by toJsonString parses back to the same field values.
 * Both conversions log a warning and return null on a failure they catch.
 */
package com.evribex.service;

import android.util.Log;

import com.evribex.commons.model.PositionType;
import com.evribex.commons.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A device as it crosses the service: the position is its PositionType ordinal, written to JSON as
 * the position's name.
 */
public class SimpleEvribexDevice {

    public static final String TAG = LogUtils.makeLogTag(SimpleEvribexDevice.class);
    private String deviceName;
    private String address;
    /**
     * PositionType ordinal, e.g. 4 is ForearmL; as a plain int it goes unchecked until it is
     * converted.
     */
    private int position;
    private boolean paired;
    private boolean connected;
    private boolean enable;
    private int battery;
    private boolean audioJackIn;

    public SimpleEvribexDevice(String deviceName, String address, int position, boolean paired,
                               boolean connected, boolean enable, int battery, boolean audioJackIn) {
        this.deviceName = deviceName;
        this.address = address;
        this.position = position;
        this.paired = paired;
        this.connected = connected;
        this.enable = enable;
        this.battery = battery;
        this.audioJackIn = audioJackIn;
    }

    public String getAddress() {
        return address;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * 0 gives "Vest". A number that is no position throws ArrayIndexOutOfBoundsException.
     */
    public static String positionToString(int position) {
        return PositionType.values()[position].toString();
    }

    /**
     * "Vest" gives 0. A name that is no position throws IllegalArgumentException.
     */
    public static int stringToPosition(String position) {
        return PositionType.valueOf(position).ordinal();
    }

    /**
     * Any parse failure, including null input, is logged and gives null.
     */
    public static SimpleEvribexDevice fromJsonString(String jsonString) {
        try {
            JSONObject object = new JSONObject(jsonString);
            // Every key is required: a missing key, a wrong type or an unknown position name
            // throws into the catch below.
            return new SimpleEvribexDevice(object.getString("deviceName"),
                    object.getString("address"),
                    stringToPosition(object.getString("position")),
                    object.getBoolean("paired"),
                    object.getBoolean("connected"),
                    object.getBoolean("enable"),
                    object.getInt("battery"),
                    object.getBoolean("audioJackIn"));
        } catch (Exception e) {
            // The raw input is logged so the payload that failed can be seen.
            Log.w(TAG, "fromJsonString: " + jsonString + " " + e.getMessage(), e);
        }
        return null;
    }

    public static String toJsonString(SimpleEvribexDevice device) {
        try {
            JSONObject object = new JSONObject();
            object.put("deviceName", device.deviceName);
            object.put("address", device.address);
            // An out-of-range position throws ArrayIndexOutOfBoundsException, which this catch of
            // JSONException does not take, so it reaches the caller.
            object.put("position", positionToString(device.position));
            object.put("paired", device.paired);
            object.put("connected", device.connected);
            object.put("enable", device.enable);
            object.put("battery", device.battery);
            object.put("audioJackIn", device.audioJackIn);
            return object.toString();
        } catch (JSONException e) {
            Log.w(TAG, "toJsonString: " + e.getMessage(), e);
        }
        return null;
    }
}
