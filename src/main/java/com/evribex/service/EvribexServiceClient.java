/*
 * Binds to a remote haptics service in another package and wraps its interface so callers never
 * deal with binder failures directly. The constructor registers one Callback and starts binding at
 * once. onServiceConnected stores the interface, reports CONNECTED, then replays any initialize
 * calls queued while unbound. Until then, and after a disconnect or stopBinding, almost every
 * forwarding method returns a fixed default: nothing, false, -1, an empty list or the 20-byte
 * status array. The exception is initialize, which queues its arguments. Each forwarding method
 * also logs and swallows exceptions thrown by the remote call, returning the same default.
 */
package com.evribex.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.evribex.bhapticsmanger.utils.AppUtils;
import com.evribex.commons.utils.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Serves as its own ServiceConnection, so the instance passed to bindService and unbindService is
 * always this object. The binder fields below are set only by the connection callbacks and
 * stopBinding.
 */
public class EvribexServiceClient implements ServiceConnection {

    public static final String TAG = LogUtils.makeLogTag(EvribexServiceClient.class);
    /**
     * Null whenever no live binder is held, and every forwarding method tests this field rather
     * than hasHapticService. It is set in onServiceConnected and cleared by stopBinding and
     * onServiceDisconnected.
     */
    private IEvribexService hapticsService=null;
    private Context context;
    /**
     * Kept in step with hapticsService: true exactly when a binder has been received and not yet
     * released. It is exposed through hasService.
     */
    private boolean hasHapticService;
    // Bind state code, described by StateConstants.stateToDesc
    private int bindState = StateConstants.DISCONNECTED;
    /**
     * Returned by getStatus when unbound or when the remote call throws. The same array instance
     * is handed out each time.
     */
    byte[] emptyBytes = new byte[20];
    /**
     * Arguments of initialize calls made while no binder was held. reInitialize replays them on
     * each onServiceConnected, and the entries are kept afterwards, so a later reconnect replays
     * them again.
     */
    private List<AppMapping> initJson;
    /**
     * Listeners notified by notifyCallback; the constructor adds exactly one.
     */
    private List<Callback> callbacks;
    public static final String KEY_EXTRA_APP_ID = "appId";

    /**
     * Receives a StateConstants code together with the text StateConstants.stateToDesc gives for
     * it.
     */
    public interface Callback {
        void onBindChange(int state, String desc);
    }

    public EvribexServiceClient(Context context, Callback callback) {
        this.context = context;

        initJson = new ArrayList<>();
        callbacks = new ArrayList<>();

        // The callback must be in the list before bindService runs, because bindService notifies
        // it synchronously with BINDING or BIND_FAILED before the constructor returns.
        callbacks.add(callback);

        bindService();
    }

    /**
     * Returns the result of Context.bindService and records BINDING or BIND_FAILED in bindState.
     * If building the intent or binding throws, for example a SecurityException, it returns false
     * without touching bindState or notifying callbacks. Calling it again while bound registers
     * the same connection again.
     */
    public boolean bindService() {
        try {
            Intent intent = getServiceIntent();
            // Passes this app's id from AppUtils under KEY_EXTRA_APP_ID, so the bound service
            // receives it with the intent.
            intent.putExtra(KEY_EXTRA_APP_ID, AppUtils.getAppId(context));

            // BIND_AUTO_CREATE makes the system create the service if it is not running. A true
            // result only means the request was accepted; the binder arrives later in
            // onServiceConnected.
            boolean isSucceeded = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
            Log.i(TAG, "bindService: " + isSucceeded);
            if (!isSucceeded) {
                bindState = StateConstants.BIND_FAILED;
            } else {
                bindState = StateConstants.BINDING;
            }
            notifyCallback(bindState);
            return isSucceeded;
        } catch (Exception e){
            Log.w(TAG, "bindService: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * unbindService throws when this connection is not bound; that case is caught and logged. The
     * binder is let go either way, so later calls queue or return as while unbound.
     */
    public void stopBinding(){
        // A null context means there is nothing to unbind from.
        if(context==null){
            return;
        }
        Log.d(TAG, "stopBinding ");
        try {
            context.unbindService(this);
        } catch (Exception e) {
            Log.e(TAG, "stopBinding: " + e.getMessage(), e);
        }
        hasHapticService = false;
        hapticsService = null;
    }

    public boolean hasService(){
        return hasHapticService;
    }

    public IEvribexService getService(){
        return hapticsService;
    }

    /**
     * The intent names its target package explicitly because Android rejects implicit service
     * intents in bindService with an IllegalArgumentException. That exception would land in
     * bindService's catch and return false.
     */
    private Intent getServiceIntent(){
        return new Intent("com.evribex.player.EvribexHapticService").setPackage("com.evribex.player");
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.i(TAG, "onServiceConnected "+name);
        // asInterface turns the raw binder into the typed proxy.
        hapticsService=IEvribexService.Stub.asInterface(service);
        hasHapticService=true;
        // The service field is set before callbacks run, so a callback can call forwarding methods
        // at once and reach the service.
        bindState = StateConstants.CONNECTED;
        notifyCallback(bindState);

        // The replay runs after hapticsService is set, so each queued entry goes through
        // initialize's connected branch and is sent rather than queued again.
        reInitialize();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.i(TAG, "onServiceDisconnected "+name);
        // stopBinding unbinds this connection. As a result the system will not call
        // onServiceConnected again when the service restarts, and bindService must be called to
        // connect again.
        stopBinding();
        hasHapticService=false;
        hapticsService = null;

        // Callbacks receive DISCONNECTED, but the bindState field keeps its last value.
        notifyCallback(StateConstants.DISCONNECTED);
    }


    /**
     * Pattern for every forwarding method below: return at once when no binder is held. Otherwise
     * call the service and log any exception, such as a RemoteException after the service process
     * dies, instead of throwing it to the caller.
     */
    public void hapticEnable() {
        if(hapticsService==null) return;
        try {
            hapticsService.hapticEnable();
        } catch (Exception e) {
            Log.i(TAG, "hapticEnable: " + e.getMessage(), e);
        }
    }

    public void hapticDisable() {
        if(hapticsService==null) return;
        try {
            hapticsService.hapticDisable();
        } catch (Exception e) {
            Log.i(TAG, "hapticDisable: " + e.getMessage(), e);
        }
    }

    public void destroy() {
        if(hapticsService==null) return;
        try {
            hapticsService.destroy();
        } catch (Exception e) {
            Log.i(TAG, "destroy: " + e.getMessage(), e);
        }
    }

    public void registerHapticEvent(String app, String eventName, String path) {
        if (hapticsService == null) {
            return;
        }

        try {
            hapticsService.registerHapticEvent(app, eventName, path);
        } catch (Exception e) {
            Log.i(TAG, "registerHapticEvent: " + e.getMessage(), e);
        }
    }

    public void registerReflectHapticEvent(String app, String eventName, String path) {
        if (hapticsService == null) {
            return;
        }

        try {
            hapticsService.registerReflectHapticEvent(app, eventName, path);
        } catch (Exception e) {
            Log.i(TAG, "registerReflectHapticEvent: " + e.getMessage(), e);
        }
    }

    public void hapticEventRegisteredByTime(String app, String eventName, int time) {
        if (hapticsService == null) {
            Log.v(TAG, "hapticEventRegisteredByTime(): hapticsService is null");
            return;
        } try {
            hapticsService.hapticEventRegisteredByTime(app, eventName, time);
        } catch (Exception e) {
            Log.i(TAG, "hapticEventRegisteredByTime: " + e.getMessage(), e);
        }
    }

    /**
     * The byte array and duration are passed through unchanged; their meaning is defined by the
     * service.
     */
    public void hapticEventDot(String app, String key, String position, byte[] array, int duration) {
        if (hapticsService == null) {
            Log.v(TAG, "hapticEventRegisteredByTime(): hapticsService is null");
            return;
        } try {
            hapticsService.hapticEventDot(app, key, position, array, duration);
        } catch (Exception e) {
            Log.i(TAG, "hapticEventDot: " + e.getMessage(), e);
        }
    }

    /**
     * count and the three arrays go to the service as given; this method does not check that their
     * lengths agree.
     */
    public void hapticEventPath(String app, String key, String position, int count, float[] xArray, float[] yArray, int[] intensityArray, int duration) {
        if (hapticsService == null) {
            Log.v(TAG, "hapticEventPath(): hapticsService is null");
            return;
        } try {
            hapticsService.hapticEventPath(app, key, position, count, xArray, yArray, intensityArray, duration);
        } catch (Exception e) {
            Log.i(TAG, "hapticEventDot: " + e.getMessage(), e);
        }
    }

    public void hapticEventRegistered(String app, String key, String altKey, float intensity, float duration, float offsetAngleX, float offsetY) {
        if (hapticsService == null) {
            Log.v(TAG, "hapticEventRegistered(): hapticsService is null");
            return;
        } try {
            hapticsService.hapticEventRegistered(app, key, altKey, intensity, duration, offsetAngleX, offsetY);
        } catch (Exception e) {
            Log.i(TAG, "hapticEventRegistered: " + e.getMessage(), e);
        }
    }

    public void hapticStopAllEvent() {
        if (hapticsService == null) {
            Log.v(TAG, "hapticStopAllEvent(): hapticsService is null");
            return;
        } try {
                hapticsService.hapticStopAllEvent();
        } catch (Exception e) {
            Log.i(TAG, "hapticStopAllEvent: " + e.getMessage());
        }
    }

    public void hapticStopEvent(String app, String key) {
        if (hapticsService == null) {
            Log.v(TAG, "hapticStopEvent(): hapticsService is null");
            return;
        } try {
            hapticsService.hapticStopEvent(app, key);
        } catch (Exception e) {
            Log.i(TAG, "hapticStopEvent: " + e.getMessage(), e);
        }
    }

    /**
     * A false result does not tell apart "not registered", "not bound" and "remote call failed".
     */
    public boolean isRegistered(String app, String key) {
        if (hapticsService == null) {
            Log.v(TAG, "isRegistered(): hapticsService is null");
            return false;
        } try {
            return hapticsService.isRegistered(app, key);
        } catch (Exception e) {
            Log.i(TAG, "isRegistered: " + e.getMessage(), e);
            return false;
        }
    }

    public boolean isPlaying(String app, String key) {
        if (hapticsService == null) {
            Log.v(TAG, "isPlaying(): hapticsService is null");
            return false;
        } try {
            return hapticsService.isPlaying(app, key);
        } catch (Exception e) {
            Log.i(TAG, "isPlaying: " + e.getMessage(), e);
            return false;
        }
    }

    public boolean isPlayingByEventId(String app, String key) {
        if (hapticsService == null) {
            Log.v(TAG, "isPlayingByEventId(): hapticsService is null");
            return false;
        } try {
                return hapticsService.isPlayingByEventId(app, key);
        } catch (Exception e) {
            Log.i(TAG, "isPlayingByEventId: " + e.getMessage(), e);
            return false;
        }
    }

    public boolean isPlayingByRequestId(String app, int requestId) {
        if (hapticsService == null) {
            Log.v(TAG, "isPlayingByRequestId(): hapticsService is null");
            return false;
        } try {
            return hapticsService.isPlayingByRequestId(app, requestId);
        } catch (Exception e) {
            Log.i(TAG, "isPlayingByRequestId: " + e.getMessage(), e);
            return false;
        }
    }

    public boolean isAnythingPlaying() {
        if (hapticsService == null) {
            Log.v(TAG, "isAnythingPlaying(): hapticsService is null");
            return false;
        } try{
            return hapticsService.isAnythingPlaying();
        } catch (Exception e) {
            Log.i(TAG, "isPlaying: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Returns the service's bytes when connected. When unbound, or when the call throws, it
     * returns the shared 20-byte emptyBytes array instead.
     */
    public byte[] getStatus(String app) {
        if (hapticsService == null) {
            return emptyBytes;
        }

        try {
            return hapticsService.getStatus(app);
        } catch (Exception e) {
            Log.i(TAG, "getStatus: " + e.getMessage(), e);
            return emptyBytes;
        }
    }

    public void togglePosition(String address) {
        if (hapticsService == null) {
            Log.v(TAG, "togglePosition(): hapticsService is null");
            return;
        }
        Log.d(TAG, "togglePosition: " + address);
        try {
            hapticsService.togglePosition(address);
        } catch (Exception e) {
            Log.i(TAG, "togglePosition: " + e.getMessage(), e);
        }
    }

    public void ping(String address) {
        if (hapticsService == null) {
            return;
        }
        Log.d(TAG, "ping: " + address);
        try {
            hapticsService.ping(address);
        } catch (Exception e) {
            Log.i(TAG, "ping: " + e.getMessage(), e);
        }
    }

    public void pair(String address) {
        if (hapticsService == null) {
            return;
        }
        Log.d(TAG, "pair: " + address);
        try {
            hapticsService.pair(address);
        } catch (Exception e) {
            Log.i(TAG, "pair: " + e.getMessage(), e);
        }
    }

    public void unpair(String address) {
        if (hapticsService == null) {
            return;
        }
        Log.d(TAG, "unpair: " + address);
        try {
            hapticsService.unpair(address);
        } catch (Exception e) {
            Log.i(TAG, "unpair: " + e.getMessage(), e);
        }
    }

    public void toggleScan() {
        if (hapticsService == null) {
            return;
        }
        Log.d(TAG, "toggleScan: ");
        try {
            hapticsService.toggleScan();
        } catch (Exception e) {
            Log.i(TAG, "toggleScan: " + e.getMessage(), e);
        }
    }

    public boolean isScanning() {
        if (hapticsService == null) {
            return false;
        }
        try {
            return hapticsService.isScanning();
        } catch (Exception e) {
            Log.i(TAG, "isScanning: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Each entry from the service is a JSON string parsed by SimpleEvribexDevice.fromJsonString.
     * An exception anywhere in the loop discards the devices parsed so far and returns an empty
     * list.
     */
    public List<SimpleEvribexDevice> getDeviceList() {
        if (hapticsService == null) {
            return Collections.emptyList();
        }
        Log.d(TAG, "getDeviceList: ");
        try {
            List<SimpleEvribexDevice> list = new ArrayList<>();
            // If the service returns a null list, iterating it throws, and the catch below turns
            // that into an empty list.
            for (String json : hapticsService.getDeviceList()) {
                Log.i(TAG, "getDeviceList: " + json);
                list.add(SimpleEvribexDevice.fromJsonString(json));
            }
            return list;
        } catch (Exception e) {
            Log.i(TAG, "getDeviceList: " + e.getMessage(), e);
        }
        return Collections.emptyList();
    }


    public void refreshPairing() {
        if (hapticsService == null) {
            return;
        }
        Log.d(TAG, "refreshPairing: ");
        try {
            hapticsService.refreshPairing();
        } catch (Exception e) {
            Log.i(TAG, "refreshPairing: " + e.getMessage(), e);
        }
    }

    public void toggleStreamingEnable(){
        if (hapticsService == null) {
            return;
        }
        Log.d(TAG, "toggleStreamingEnable: ");
        try {
            hapticsService.toggleStreamingEnable();
        } catch (Exception e) {
            Log.i(TAG, "toggleStreamingEnable: " + e.getMessage(), e);
        }
    }

    public boolean isStreamingEnable(){
        if (hapticsService == null) {
            return false;
        }
        try {
            return hapticsService.isStreamingEnable();
        } catch (Exception e) {
            Log.i(TAG, "isStreamingEnable: " + e.getMessage(), e);
            return false;
        }
    }



    /**
     * Each entry is parsed by StreamHost.fromJsonString, which yields null for malformed JSON, so
     * the returned list can contain null elements. An exception from the remote call gives an
     * empty list.
     */
    public List<StreamHost> getStreamingHosts(){
        if (hapticsService == null) {
            return Collections.emptyList();
        }

        Log.d(TAG, "getStreamingHosts: ");
        try {
            List<StreamHost> list = new ArrayList<>();
            for (String json :  hapticsService.getStreamingHosts()) {
                list.add(StreamHost.fromJsonString(json));
            }
            return list;
        } catch (Exception e) {
            Log.i(TAG, "getStreamingHosts: " + e.getMessage(), e);
            return Collections.emptyList();
        }
    }

    public void searchHosts() {
        if (hapticsService == null) {
            return;
        }

        Log.d(TAG, "searchHosts: ");
        try {
            hapticsService.searchHosts();
        } catch (Exception e) {
            Log.i(TAG, "searchHosts: " + e.getMessage(), e);
        }
    }

    /**
     * The ip argument is forwarded without validation; only the method name is logged.
     */
    public void connectStreamingHost(String ip){
        if (hapticsService == null) {
            return;
        }
        Log.d(TAG, "connectStreamingHost: ");
        try {
            hapticsService.connectStreamingHost(ip);
        } catch (Exception e) {
            Log.i(TAG, "connectStreamingHost: " + e.getMessage(), e);
        }
    }

    public void disconnectStreamingHost(String ip){
        if (hapticsService == null) {
            return;
        }

        Log.d(TAG, "disconnectStreamingHost: ");
        try {
            hapticsService.disconnectStreamingHost(ip);
        } catch (Exception e) {
            Log.i(TAG, "disconnectStreamingHost: " + e.getMessage(), e);
        }
    }

    /**
     * Runs on whatever thread triggered the state change, which is the caller's thread for
     * bindService and the main thread for the connection callbacks.
     */
    private void notifyCallback(int state) {

        for (Callback callback : callbacks) {
            callback.onBindChange(state, StateConstants.stateToDesc(state));
        }
    }

    public void enableDevice(String address, boolean enable) {
        if (hapticsService == null) {
            return;
        }
        Log.d(TAG, "enableDevice: " + address + ", enable: " + enable);
        try{
            hapticsService.enableDevice(address, enable);
        } catch (Exception e){
            Log.i(TAG, "enableDevice: " + e.getMessage(), e);
        }
    }

    /**
     * When unbound, the arguments are stored in initJson and sent on the next connect. When
     * connected they are sent at once, and a failure is only logged, not queued for retry.
     */
    public void initialize(String app, String apiKey, String json) {
        if (hapticsService == null) {
            Log.d(TAG, "initialize: " + app + "," + json);
            initJson.add(new AppMapping(app, apiKey, json));
            return;
        }
        Log.d(TAG, "initialize: " + app);

        try {
            hapticsService.initialize(app, apiKey, json);
        } catch (Exception e){
            Log.i(TAG, "initialize: " + e.getMessage(), e);
        }
    }

    /**
     * Calls initialize for each queued entry in insertion order, so entries for the same app are
     * re-sent in the order they were first requested.
     */
    private void reInitialize() {
        for (AppMapping appMapping : initJson) {
            initialize(appMapping.getApp(), appMapping.getApiKey(), appMapping.getHapticMapping());
        }
    }


    /**
     * Returns the service's result, or -1 when unbound or when the remote call throws, so callers
     * cannot tell those two cases apart from a -1 returned by the service.
     */
    public int play(String app, String eventId) {
        if (hapticsService == null) {
            return -1;
        }
        Log.d(TAG, "play: " + eventId);
        try {
            return hapticsService.play(app, eventId);
        } catch (Exception e) {
            Log.i(TAG, "play: " + e.getMessage(), e);
            return -1;
        }
    }

    /**
     * Same result convention as play(app, eventId), but goes to the service's playPos.
     */
    public int play(String app, String eventId, int pos) {
        if (hapticsService == null) {
            return -1;
        }
        Log.d(TAG, "playPos(EventId: " + eventId +", position: " + pos +")");
        try {
            return hapticsService.playPos(app, eventId, pos);
        } catch (Exception e) {
            Log.i(TAG, "play: " + e.getMessage(), e);
            return -1;
        }
    }

    /**
     * Same result convention as play. requestId is forwarded so that later calls such as stop or
     * isPlayingByRequestId can refer to this playback.
     */
    public int playWithRequestId(String app, String eventId, int requestId, float intensity, float duration, float offsetAngleX, float offsetY) {
        if (hapticsService == null) {
            return -1;
        }
        Log.d(TAG, "playWithRequestId(EventId: " + eventId +", intensity: " + intensity +", duration: " + duration +", offsetAngleX: " + offsetAngleX +", offsetY: " + offsetY +")");
        try {
            return hapticsService.playWithRequestId(app, eventId, requestId, intensity, duration, offsetAngleX, offsetY);
        } catch (Exception e) {
            Log.i(TAG, "play: " + e.getMessage(), e);
            return -1;
        }
    }

    public int play(String app, String eventId, int pos, float intensity, float duration, float offsetAngleX, float offsetY) {
        if (hapticsService == null) {
            return -1;
        }
        Log.d(TAG, "playPosParam(EventId: " + eventId + ", position: " + pos +", intensity: " + intensity +", duration: " + duration +", offsetAngleX: " + offsetAngleX +", offsetY: " + offsetY +")");
        try {
            return hapticsService.playPosParam(app, eventId, pos, intensity, duration, offsetAngleX, offsetY);
        } catch (Exception e) {
            Log.i(TAG, "play: " + e.getMessage(), e);
            return -1;
        }
    }

    /**
     * intensities must not be null when a binder is held, because its length is read for the log
     * line before the try block, so a NullPointerException would reach the caller. When unbound
     * the method returns -1 before that point.
     */
    public int playMotors(String key, int requestId, int pos, int duration, int[] intensities) {
        if (hapticsService == null) {
            return -1;
        }
        Log.d(TAG, "playMotors(pos: " + pos + ", duration: " + duration + ", motors: " + intensities.length + ")");
        try {
            return hapticsService.playMotorsWithRequestId(key, requestId, pos, duration, intensities);
        } catch (Exception e) {
            Log.i(TAG, "playMotors: " + e.getMessage(), e);
            return -1;
        }
    }

    /**
     * Returns false when unbound or when the call throws, otherwise the service's answer.
     */
    public boolean stop(String key, int requestId) {
        if (hapticsService == null) {
            return false;
        }
        Log.d(TAG, "stop: " + requestId);
        try {
            return hapticsService.stop(key, requestId);
        } catch (Exception e) {
            Log.i(TAG, "stop: " + e.getMessage(), e);
            return false;
        }
    }

    public boolean stopAll(String key) {
        if (hapticsService == null) {
            return false;
        }
        Log.d(TAG, "stopAll");
        try {
            return hapticsService.stopAll(key);
        } catch (Exception e) {
            Log.i(TAG, "stopAll: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * When connected, returns the list object the service call produced; when unbound or on
     * failure, it returns an immutable empty list.
     */
    public List<String> getEventList(String key) {
        if (hapticsService == null) {
            return Collections.emptyList();
        }
        Log.d(TAG, "getEventList");
        try {
            return hapticsService.getEventList(key);
        } catch (Exception e) {
            Log.i(TAG, "getEventList: " + e.getMessage(), e);
            return Collections.emptyList();
        }
    }

    public boolean stopByEventId(String key, String eventId) {
        if (hapticsService == null) {
            return false;
        }
        Log.d(TAG, "stopByEventId");
        try {
            return hapticsService.stopByEventId(key, eventId);
        } catch (Exception e) {
            Log.i(TAG, "stopByEventId: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * True in every state except BIND_FAILED, including before binding completes and after a disconnect.
     */
    public boolean isEvribexUser() {
        if (bindState == StateConstants.BIND_FAILED) {
            Log.d(TAG, "isEvribexUser returned false");
            return false;
        }
        return true;
    }
}
