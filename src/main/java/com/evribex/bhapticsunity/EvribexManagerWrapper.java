/*
 * Wraps an SdkRequestHandler built from the Activity and forwards each call to it. Play, stop and
 * play-state queries also get the application id stored by initialize. Device and streaming-host
 * lists come back as arrays of JSON strings. The handler exists from the constructor on, so calls
 * made before initialize still reach it, just with an empty application id. The Activity is kept
 * only to open the Bluetooth settings screen, and quit must be the last call, since it drops the
 * handler.
 */
package com.evribex.bhapticsunity;

import android.app.Activity;
import android.util.Log;

import com.evribex.bhapticsmanger.SdkRequestHandler;
import com.evribex.ble.utils.BluetoothDeviceUtils;
import com.evribex.commons.utils.LogUtils;
import com.evribex.service.SimpleEvribexDevice;
import com.evribex.service.StreamHost;

import java.util.List;

public class EvribexManagerWrapper  {
    public static final String TAG = LogUtils.makeLogTag(EvribexManagerWrapper.class);
    private SdkRequestHandler sdkRequestHandler;
    /**
     * Empty until initialize stores the app id; every call that takes an application argument
     * reads it at call time.
     */
    private String application = "";
    private Activity activity;

    public EvribexManagerWrapper(Activity activity) {
        // The handler is built here rather than in initialize, so queries such as isEvribexUser
        // work on a freshly built wrapper.
        sdkRequestHandler = new SdkRequestHandler(activity);
        this.activity = activity;
    }

    public boolean isEvribexUser() {
        return sdkRequestHandler.isEvribexUser();
    }

    /**
     * appId is kept as the application for every later play, stop and isPlayingBy call. apiKey and
     * hapticMapping only go to the handler.
     */
    public void initialize(String appId, String apiKey, String hapticMapping) {
        application = appId;
        sdkRequestHandler.initialize(appId, apiKey, hapticMapping);
    }

    /**
     * It will play recorded pattern
     * @param eventId - pattern name
     * @return - return ID of started pattern
     */
	public int play(String eventId) {
        return sdkRequestHandler.play(this.application, eventId);
	}

    /**
     * It will play recorded pattern
     * @param eventId - pattern name
     */
    public int playPos(String eventId, int position) {
        return sdkRequestHandler.play(this.application, eventId, 0);
    }

    public int playParam(String eventId, float intensity, float duration, float offsetAngleX, float offsetY) {
        return sdkRequestHandler.play(this.application, eventId, intensity, duration, offsetAngleX, offsetY);
	}

    public int playPosParam(String eventId, int pos, float intensity, float duration, float offsetAngleX, float offsetY) {
        return sdkRequestHandler.play(this.application, eventId, 0, intensity, duration, offsetAngleX, offsetY);
	}

	/**
	 * Rejects a negative position or a duration of zero or less with -1 without reaching the
	 * handler; for example pos 0 with duration 0 returns -1, while pos 0 with duration 100 is
	 * forwarded. motors is passed on unchecked.
	 */
	public int playMotors(int pos, int duration, int[] motors) {
        if (pos < 0) {
            return -1;
        }

        if (duration <= 0) {
            return -1;
        }

        return sdkRequestHandler.playMotors(application, pos, duration, motors);
	}

	/**
	 * Package-private, like stopAll, stopByEventId, submitDot and submitPath, so only code in this
	 * package can call it.
	 */
	boolean stopInt(int requestId) {
        return sdkRequestHandler.stop(application, requestId);
	}

	boolean stopAll() {
		return sdkRequestHandler.stopAll(this.application);
	}

    boolean stopByEventId(String eventId) {
        return sdkRequestHandler.stopByEventId(this.application, eventId);
    }

    public boolean isAnythingPlaying() {
        return sdkRequestHandler.isAnythingPlaying();
    }

    public boolean isPlayingByEventId(String eventId) {
        return sdkRequestHandler.isPlayingByEventId(this.application, eventId);
    }

    public boolean isPlayingByRequestId(int requestId) {
        return sdkRequestHandler.isPlayingByRequestId(this.application, requestId);
    }

    public void togglePosition(String positionString) {
        sdkRequestHandler.togglePosition(positionString);
    }

    public void ping(String address) {
        sdkRequestHandler.ping(address);
    }

    /**
     * Asks the handler for its device list and pings only the entries that report connected; the
     * rest are skipped silently.
     */
    public void pingAll() {
        List<SimpleEvribexDevice> devices = sdkRequestHandler.getDeviceList();

        for (SimpleEvribexDevice device: devices) {
            if(device.isConnected()) {
                sdkRequestHandler.ping(device.getAddress());
            }
        }
    }

    /**
     * One JSON string per device, in the handler's list order; an empty list gives an empty array
     * rather than null.
     */
    public String[] getDeviceList() {
        List<SimpleEvribexDevice> devices = sdkRequestHandler.getDeviceList();

        String[] res = new String[devices.size()];

        for (int i = 0; i < devices.size(); i++) {
            res[i] = SimpleEvribexDevice.toJsonString(devices.get(i));
        }

        return res;
    }

    public void toggleStreamingEnable() {
        sdkRequestHandler.toggleStreamingEnable();
    }

    public boolean isStreamingEnable() {
        return sdkRequestHandler.isStreamingEnable();
    }

    /**
     * Same conversion as getDeviceList, applied to streaming hosts: one JSON string per host, in
     * list order.
     */
    public String[] getStreamingHosts() {
        List<StreamHost> hosts = sdkRequestHandler.getStreamingHosts();
        String[] res = new String[hosts.size()];

        for (int i = 0; i < hosts.size(); i++) {
            res[i] = StreamHost.toJsonString(hosts.get(i));
        }

        return res;
    }

    public void showBluetoothSetting() {
        BluetoothDeviceUtils.showBluetooth(activity);
    }

    public void refreshPairing() {
        sdkRequestHandler.refreshPairing();
    }

    /**
     * After this the field is null, so any later call on this wrapper throws NullPointerException;
     * the handler's own quit runs first.
     */
    public void quit() {
        sdkRequestHandler.quit();
        sdkRequestHandler = null;
    }

    public void register(String effectId, String effectMsg) {
        sdkRequestHandler.register(effectId, effectMsg);
    }

    public void registerReflected(String effectId, String effectMsg) {
        sdkRequestHandler.registerReflected(effectId, effectMsg);
    }

    void submitDot(String key, String position, int[] index, int[] intensity, int duration) {
        sdkRequestHandler.submitDot(key, position, index, intensity, duration);
    }

    void submitPath(String key, String position, float[] x, float[] y, int[] intensity, int duration) {
        sdkRequestHandler.submitPath(key, position, x, y, intensity, duration);
    }

    public void submitRegistered(String key, String altKey, float intensity, float duration, float offsetX, float offsetY) {
        sdkRequestHandler.submitRegistered(key, altKey, intensity, duration, offsetX, offsetY);
    }

    public void submitRegisteredWithTime(String key, int timeMillis) {
        sdkRequestHandler.submitRegisteredWithTime(key, timeMillis);
    }

    public void turnOff(String key) {
        sdkRequestHandler.turnOff(key);
    }

    public void turnOffAll() {
        sdkRequestHandler.turnOffAll();
    }

    public byte[] getPositionStatus(String position) {
        return sdkRequestHandler.getPositionStatus(position);
    }

    public boolean isRegistered(String key) {
        return sdkRequestHandler.isRegistered(key);
    }

    public boolean isPlaying(String key) {
        return sdkRequestHandler.isPlaying(key);
    }

    /**
     * Any positive on enables the device and zero or a negative value disables it; for example 1
     * gives true and 0 gives false.
     */
    public void enableDevice(String address, int on) {
        Log.i(TAG, "enableDevice: " + address + ", " + on);
        sdkRequestHandler.enableDevice(address, on > 0);
    }
}
