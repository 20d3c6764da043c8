/*
 * Holds one streaming host: an ip plus connected and enabled flags. It converts to and from the
 * JSON strings that the service client receives from getStreamingHosts.
 */
package com.evribex.service;

import android.util.Log;

import com.evribex.commons.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class StreamHost {

    public static final String TAG = LogUtils.makeLogTag(StreamHost.class);
    private String ip;
    private boolean connected;

    private boolean enabled;

    /**
     * A new host starts with both flags false.
     */
    public StreamHost(String ip) {
        this.ip = ip;
        this.connected = false;
        this.enabled = false;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public static StreamHost fromJsonString(String jsonString) {
        try {
            JSONObject object = new JSONObject(jsonString);
            String ip = object.getString("ip");
            StreamHost streamHost = new StreamHost(ip);
            streamHost.setConnected(object.getBoolean("connected"));
            if (object.has("enabled")) {
                streamHost.setEnabled(object.getBoolean("enabled"));
            }
            return streamHost;

        } catch (Exception e) {
            Log.w(TAG, "fromJsonString: " + jsonString + " " + e.getMessage(), e);
        }

        return null;
    }

    /**
     * Writes all three fields, so fromJsonString reads the output back to an equal host. It
     * returns null on a JSONException; a null argument throws, because only JSONException is
     * caught.
     */
    public static String toJsonString(StreamHost streamHost) {
        try {
            JSONObject object = new JSONObject();
            object.put("ip", streamHost.getIp());
            object.put("connected", streamHost.connected);
            object.put("enabled", streamHost.enabled);
            return object.toString();
        } catch (JSONException e) {
            Log.w(TAG, "toJsonObject: " + e.getMessage(), e);
        }
        return null;
    }
}
