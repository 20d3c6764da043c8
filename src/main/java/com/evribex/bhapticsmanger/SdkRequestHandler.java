/*
 * Routes every haptic SDK call to one of two backends, chosen at call time by the legacyMode flag:
 * the bound service client, or the stand-alone manager, player and streamer. The constructor reads
 * the app id, builds a HapticTimer and starts binding the service client; a BIND_FAILED result
 * from the bind callback initializes the stand-alone module and sets legacyMode. Play, playMotors
 * and the three stop calls only wrap their arguments in a HapticRequest, append it to a shared
 * queue and start the timer. Each timer tick runs handleRequests, which drains the queue in order
 * into the matching Internal method and stops the timer once the queue is empty. All other calls
 * go straight to the backend, and in stand-alone mode most of them first check that some device is
 * connected.
 */
package com.evribex.bhapticsmanger;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.evribex.bhapticsmanger.models.HapticRequest;
import com.evribex.bhapticsmanger.models.RequestType;
import com.evribex.bhapticsmanger.utils.AppUtils;
import com.evribex.bhapticsmanger.utils.DefaultHttpClient;
import com.evribex.commons.PermissionUtils;
import com.evribex.commons.model.EvribexDevice;
import com.evribex.commons.model.ConnectionStatus;
import com.evribex.commons.model.PositionType;
import com.evribex.commons.utils.LogUtils;
import com.evribex.service.EvribexServiceClient;
import com.evribex.service.SimpleEvribexDevice;
import com.evribex.service.StateConstants;
import com.evribex.service.StreamHost;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Routes every SDK call to one of two backends: the bound evriBex service client, or the
 * stand-alone module objects once legacyMode is set. Play, playMotors and the stop calls are
 * queued here and run later by the timer.
 */
public class SdkRequestHandler {

    public static final String TAG = LogUtils.makeLogTag(SdkRequestHandler.class);
    Context context;
    /**
     * Filled from the Activity in the constructor. The service branches pass it with register,
     * submit, turnOff and query calls, and stand-alone setup copies it into
     * DefaultHttpClient.APP_ID.
     */
    private String appId = "";
    /**
     * An unbounded FIFO shared by the enqueue methods and handleRequests. A stop queued after a
     * play therefore runs after that play in the same drain.
     */
    private LinkedBlockingQueue<HapticRequest> requests = new LinkedBlockingQueue<>();
    HapticTimer timer;

    /**
     * Stays false until the bind callback reports BIND_FAILED. Every branch reads it at call time,
     * so any call made before that result goes to the service client.
     */
    private boolean legacyMode = false;

    public SdkRequestHandler(final Activity context) {
        Log.i(TAG, "SdkRequestHandler: ");
        this.appId = AppUtils.getAppId(context);

        this.context = context;

        // Each tick drains the queue. The enqueue methods start the timer and handleRequests stops
        // it, so it only runs while there is queued work.
        timer = new HapticTimer(new HapticTimer.Callback() {
            @Override
            public void onCheck() {
                Log.i(TAG, "handleRequests: ");
                handleRequests();
            }
        }, 5);


        // Binding reports back through this callback, which is the only place in this class that
        // can switch the handler to stand-alone mode.
        evribexServiceClient = new EvribexServiceClient(context, new EvribexServiceClient.Callback() {
            @Override
            public void onBindChange(int state, String desc) {
                Log.i(TAG, "SdkRequestHandler onBindChange: " + state + ", " + desc);
                // Only BIND_FAILED switches to stand-alone mode. CONNECTED and every other state
                // keep using the service client.
                if (state == StateConstants.CONNECTED) {

                } else if (state == StateConstants.BIND_FAILED) {
                    // fall back to stand-alone mode
                    initializeLegacyMode(context);
                    legacyMode = true;
                }
            }
        });

        // At this point legacyMode has only changed if the bind callback has already run, so this
        // check normally goes to the service client.
        Log.i(TAG, "SdkRequestHandler: isEvribexUser " + isEvribexUser());
    }


    public boolean isLegacyMode() {
        return legacyMode;
    }

    /**
     * Runs on each timer tick. It drains every queued request into the Internal method for its
     * type and stops the timer once nothing is left.
     */
    private void handleRequests() {
        if (requests.size() > 0) {
            try {
                HapticRequest current;
                // Items are removed from the queue only here, so take is reached only after size
                // has seen an item and does not wait.
                while (requests.size() > 0) {

                    current = requests.take();
                    if (current == null) {
                        break;
                    }

                    // The Internal methods check legacyMode again when the request runs. A request
                    // queued before a fallback to stand-alone mode therefore runs on the
                    // stand-alone backend, and the results they return are dropped.
                    RequestType type = current.getType();
                    if (type == RequestType.Play) {
                        playWithRequestIdInternal(current.getApplication(),
                                current.getEventId(),
                                current.getRequestId(),
                                current.getIntensity(),
                                current.getDuration(),
                                current.getAngleX(),
                                current.getOffsetY());
                    } else if (type == RequestType.PlayDot) {
                        // The playMotors request carries the position, durationMillis and toSend
                        // fields read here.
                        playMotorsInternal(current.getApplication(),
                                current.getRequestId(),
                                current.getPosition(),
                                current.getDurationMillis(),
                                current.getToSend());
                    } else if (type == RequestType.StopAll) {
                        // The apiKey that stopAll stored in the application slot is passed on
                        // here.
                        stopAllInternal(current.getApplication());
                    } else if (type == RequestType.StopByEvent) {
                        stopByEventIdInternal(current.getApplication(), current.getEventId());
                    } else if (type == RequestType.StopByRequestId) {
                        stopByRequestIdInternal(current.getApplication(), current.getRequestId());
                    }


                }
            } catch (Exception e) {
                // An exception ends this drain early. Requests still queued stay in place, the
                // check below then skips timer.stop, and the next tick carries on with them.
                Log.e(TAG, "run: " + e.getMessage());
            }
        }
        try {
            // The timer is stopped only when the queue is empty. If play queues an item between
            // the drain and this check, size is 1 and the timer keeps running, so that item is not
            // stranded.
            if (requests.size() == 0) {
                timer.stop();
            }
        } catch (Exception e) {
            Log.e(TAG, "handleRequests: ", e);

        }
    }

    /**
     * The seven positions whose status the stand-alone change callback streams, one after another
     * in this order.
     */
    private PositionType[] TYPES = new PositionType[]{
            PositionType.GloveL, PositionType.GloveR, PositionType.Head, PositionType.VestFront, PositionType.VestBack, PositionType.ForearmL, PositionType.ForearmR};

    /**
     * Sets up the stand-alone backend. The app id and the Bluetooth permission request come before
     * EvribexModule.initialize. The manager, player and streamer are read only after initialize.
     */
    private void initializeLegacyMode(Activity activity) {


        Log.w(TAG, "SdkRequestHandler: working as legacy mode.");
        // The flag is set before the module objects are fetched. A call arriving during setup can
        // take the stand-alone branch while player or evribexManager are still unassigned.
        this.legacyMode = true;

        // Copied into the HTTP client's static field before EvribexModule.initialize, so anything
        // the module sends during initialize already carries this app id.
        DefaultHttpClient.APP_ID = this.appId;

        PermissionUtils.requestBluetoothPermission(activity);
        EvribexModule.initialize(activity);

        // These three must be read after initialize, because the module provides them only from
        // that point.
        evribexManager = EvribexModule.getEvribexManager();
        player = EvribexModule.getHapticPlayer();
        hapticStreamer = EvribexModule.getHapticStreamer();


        // Candidate IPs are refreshed at startup only when streaming auto-start is already on.
        // toggleStreamingEnable refreshes them otherwise.
        if (hapticStreamer.getAutoStart()) {
            hapticStreamer.refreshCandidateIps();
        }

        // The stand-alone manager reports through this callback. Only onChangeResponse does work:
        // it forwards each listed position's status bytes to the streamer.
        evribexManager.addEvribexManageCallback(new EvribexManagerCallback() {
            @Override
            public void onConnect(String position) {
                Log.v(TAG, "[stand-alone-mode] onConnect: " + position);
            }

            @Override
            public void onDisconnect(String position) {
                Log.v(TAG, "[stand-alone-mode] onDisconnect: " + position);
            }

            @Override
            public void onChangeResponse() {
                // When canStream is false, nothing is sent for this change and that snapshot is
                // not kept for later.
                if (hapticStreamer.canStream()) {
                    for (PositionType type: TYPES) {
                        byte[] directArray = EvribexModule.getHapticPlayer().getPositionStatus(type);
                        hapticStreamer.stream(type, directArray);
                    }
                }
            }

            @Override
            public void onDeviceUpdate(List<EvribexDevice> deviceList) {

            }
        });
    }

    /**
     * The first-run log call happens even when initialization stops because the user is not a
     * evriBex user.
     */
    public void initialize(String applicationId, String apiKey, String hapticMapping) {
        // This call is made before the user check, so it happens even when initialization stops.
        DefaultHttpClient.logFirst(context);

        if (!isEvribexUser()) {
            Log.e(TAG, "initialize failed: not a evriBex User");
            return;
        }

        // The choice is made once, at this call. If the fallback happens afterwards, the
        // stand-alone player never receives these credentials from this method.
        if (legacyMode) {
            player.initialize(applicationId, apiKey, hapticMapping);
        } else {
            evribexServiceClient.initialize(applicationId, apiKey, hapticMapping);
        }
    }

    /**
     * Intensity and duration default to 1.0 and both offsets to 0.0.
     */
    public int play(String application, String eventId) {
        return this.play(application, eventId, 1.0f, 1.0f, 0.0f, 0.0f);
    }

    public int play(String application, String eventId, int requestId) {
        return this.play(application, eventId, 1.0f, 1.0f, 0.0f, 0.0f);
    }

    public int play(String application,
                    String eventId,
                    float intensity,
                    float duration,
                    float offsetAngleX,
                    float offsetY) {
        // Passes 0 as requestId; the seven-argument overload gives the request its own id.
        return this.play(application, eventId, 0, intensity, duration, offsetAngleX, offsetY);
    }

    /**
     * Returns -1 before anything is queued when no device is connected (stand-alone) or the user
     * is not a evriBex user (service). Otherwise it returns at once with a newly generated id,
     * not the requestId argument. Playback happens later, when the timer runs the queue.
     */
    public int play(String application,
                    String eventId,
                    int requestId,
                    float intensity,
                    float duration,
                    float offsetAngleX,
                    float offsetY) {

        if (legacyMode) {
            boolean isConnected = evribexManager.isAnyDeviceConnected();
            if (!isConnected) {
                return -1;
            }
        } else {
            if (!this.isEvribexUser()) {
                return -1;
            }
        }

        // Range is 0 to 999999. The id is not checked against ids already queued or playing.
        int currentRequestId = getRandom();
        HapticRequest current = new HapticRequest(
                application,
                eventId,
                currentRequestId,
                intensity,
                duration,
                offsetAngleX,
                offsetY);
        // offer on an unbounded LinkedBlockingQueue always succeeds, so the request is in the
        // queue before the timer is started.
        requests.offer(current);
        timer.start();
        return currentRequestId;
    }

    /**
     * Runs from the timer, possibly well after play returned. The connection is checked again
     * because devices may have dropped in between, and then -1 is returned and the request is
     * skipped.
     */
    private int playWithRequestIdInternal(String application, String eventId, int requestId, float intensity, float duration, float offsetAngleX, float offsetY) {
        if (legacyMode) {
            boolean isConnected = evribexManager.isAnyDeviceConnected();
            if (!isConnected) {
                return -1;
            } else {
                return player.playWithRequestId(application, eventId, requestId, intensity, duration, offsetAngleX, offsetY);
            }
        } else {
            return evribexServiceClient.playWithRequestId(application, eventId, requestId, intensity, duration, offsetAngleX, offsetY);
        }
    }

    /**
     * Runs from the timer. Unlike the play path, it does not check the connection again before
     * calling the stand-alone player.
     */
    private int playMotorsInternal(
            String application,
            int requestId,
            int position,
            int durationMillis,
            int[] toSend) {

        if (legacyMode) {
            return player.playMotorsWithRequestId(application, requestId, position, durationMillis, toSend);
        } else {
            return evribexServiceClient.playMotors(application, requestId, position, durationMillis, toSend);

        }
    }

    /**
     * Same gate as play: -1 without a connected device in stand-alone mode, or without an evriBex
     * user in service mode. Otherwise it returns a new random id at once, and motors are driven on
     * a later tick.
     */
    public int playMotors(String application, int position, int durationMillis, int[] toSend) {

        if (legacyMode) {
            boolean isConnected = evribexManager.isAnyDeviceConnected();
            if (!isConnected) {
                return -1;
            }
        } else {
            if (!this.isEvribexUser()) {
                return -1;
            }
        }
        int currentRequestId = getRandom();
        HapticRequest current = new HapticRequest(
                application,
                currentRequestId,
                position,
                toSend,
                durationMillis);
        requests.offer(current);
        timer.start();
        return currentRequestId;
    }

    /**
     * Not queued. The list comes straight from the current backend.
     */
    public List<String> getEventList(String apiKey) {
        if (legacyMode) {
            return player.getEventList(apiKey);
        } else {
            Log.d(TAG, "getEventList().");
            return evribexServiceClient.getEventList(apiKey);
        }
    }

    /**
     * The return is always true because this method only queues the stop. The real result from
     * stopByRequestIdInternal is dropped in handleRequests.
     */
    public boolean stop(String application, int requestId) {
        HapticRequest current = new HapticRequest(application, RequestType.StopByRequestId, "", requestId);
        requests.offer(current);
        timer.start();
        return true;
    }

    private boolean stopByRequestIdInternal(String application, int requestId) {
        if (legacyMode) {
            return player.stop(application, requestId);
        } else {
            return evribexServiceClient.stop(application, requestId);
        }
    }

    public boolean stopByEventId(String apiKey, String eventId) {
        // The apiKey travels in the request's application slot, with -1 as the unused request id,
        // and comes back out as the first argument to stopByEventIdInternal.
        HapticRequest current = new HapticRequest(apiKey, RequestType.StopByEvent, eventId, -1);
        requests.offer(current);
        timer.start();
        return true;
    }

    private boolean stopByEventIdInternal(String apiKey, String eventId) {
        if (legacyMode) {
            return player.stopByEventId(apiKey, eventId);
        } else {
            return evribexServiceClient.stopByEventId(apiKey, eventId);
        }
    }

    public boolean stopAll(String apiKey) {
        // Queued like the other stops, with an empty eventId and -1 request id. The stand-alone
        // stopAllInternal ignores the apiKey and stops everything in the player.
        HapticRequest current = new HapticRequest(apiKey, RequestType.StopAll, "", -1);
        requests.offer(current);
        timer.start();
        return true;
    }

    public boolean stopAllInternal(String apiKey) {
        if (legacyMode) {
            return player.stopAll();
        } else {
            return evribexServiceClient.stopAll(apiKey);
        }
    }

    /**
     * The service branch also passes this handler's appId, while the stand-alone player registers
     * under the key alone.
     */
    public void register(String key, String fullJsonProject) {

        if (legacyMode) {
            player.registerProject(key, fullJsonProject);
        } else {
            evribexServiceClient.registerHapticEvent(appId, key, fullJsonProject);
        }
    }

    public void registerReflected(String key, String jsonProject) {
        if (legacyMode) {
            player.registerProjectReflected(key, jsonProject);
        } else {
            evribexServiceClient.registerReflectHapticEvent(appId, key, jsonProject);
        }
    }

    /**
     * Runs at once, not through the queue. In stand-alone mode the call is silently dropped when
     * no device is connected.
     */
    public void submitDot(String key, String position, int[] indexArray, int[] intensityArray, int durationMillis) {
        if (legacyMode) {
            boolean isConnected = evribexManager.isAnyDeviceConnected();
            if (!isConnected) {
                return;
            }

            player.submitDot(key, position, indexArray, intensityArray, durationMillis);
        } else {
            // Builds a 20-slot intensity frame for the service. Each index must be 0 to 19, and
            // intensityArray must be at least as long as indexArray. Indexes not listed stay 0,
            // and a repeated index keeps its last value. Example: indexArray [3, 7] and
            // intensityArray [100, 40] give array[3]=100 and array[7]=40.
            byte[] array = new byte[20];

            for (int i = 0; i < indexArray.length; i++) {
                // The cast keeps the low 8 bits, so intensities above 127 become negative bytes
                // (200 becomes -56).
                array[indexArray[i]] = (byte)intensityArray[i];
            }

            evribexServiceClient.hapticEventDot(appId, key, position, array, durationMillis);
        }
    }

    public void submitPath(
            String key,
            String position,
            float[] xArray,
            float[] yArray,
            int[] intensityArray,
            int durationMillis) {

        if (legacyMode) {
            boolean isConnected = evribexManager.isAnyDeviceConnected();
            if (!isConnected) {
                Log.v(TAG, "[stand-alone-mode] submitPath: device is not connected and ignored.");
                return;
            }

            player.submitPath(key, position, xArray, yArray, intensityArray, durationMillis);
        } else {
            // The point count sent is xArray.length, so yArray and intensityArray are expected to
            // have at least that many entries.
            evribexServiceClient.hapticEventPath(appId, key, position, xArray.length, xArray, yArray, intensityArray, durationMillis);
        }
    }

    /**
     * Ratios and offsets are passed through unchanged. The only stand-alone guard is the
     * connection check.
     */
    public void submitRegistered(
            String apiKey,
            String key,
            float intensityRatio,
            float durationRatio,
            float offsetAngleX,
            float offsetY) {

        if (legacyMode) {
            boolean isConnected = evribexManager.isAnyDeviceConnected();
            if (!isConnected) {
                Log.v(TAG, "[stand-alone-mode] submitRegistered: device is not connected and ignored.");

                return;
            }

            player.submitRegistered(apiKey, key, intensityRatio, durationRatio, offsetAngleX, offsetY);
        } else {
            evribexServiceClient.hapticEventRegistered(appId, apiKey, key, intensityRatio, durationRatio, offsetAngleX, offsetY);
        }
    }

    /**
     * Plays the registered key from currentTimeMsec. In stand-alone mode it is a no-op when no
     * device is connected.
     */
    public void submitRegisteredWithTime(String key, int currentTimeMsec) {
        if (legacyMode) {
            boolean isConnected = evribexManager.isAnyDeviceConnected();
            if (!isConnected) {
                Log.v(TAG, "[stand-alone-mode] submitRegisteredWithTime: device is not connected and ignored.");
                return;
            }

            player.submitRegisteredWithTime(key, currentTimeMsec);
        } else {
            evribexServiceClient.hapticEventRegisteredByTime(appId, key, currentTimeMsec);
        }
    }

    /**
     * Stops one registered key. The service branch also sends this handler's appId.
     */
    public void turnOff(String api) {
        if (legacyMode) {
            boolean isConnected = evribexManager.isAnyDeviceConnected();
            if (!isConnected) {
                Log.v(TAG, "[stand-alone-mode] turnOff: device is not connected and ignored.");
                return;
            }

            player.turnOff(api);
        } else {
            evribexServiceClient.hapticStopEvent(appId,api);
        }
    }

    /**
     * Unlike stopAll, this runs at once instead of being queued behind pending requests.
     */
    public void turnOffAll() {

        if (legacyMode) {
            boolean isConnected = evribexManager.isAnyDeviceConnected();
            if (!isConnected) {
                Log.v(TAG, "[stand-alone-mode] turnOffAll: device is not connected and ignored.");
                return;
            }

            player.turnOffAll();
        } else {
            evribexServiceClient.hapticStopAllEvent();
        }
    }

    /**
     * A single shared 20-byte zero buffer, returned by getPositionStatus when no stand-alone
     * device is connected. A caller that writes into it changes what later callers receive.
     */
    byte[] emptyBytes = new byte[20];

    public byte[] getPositionStatus(String position) {
        if (legacyMode) {
            boolean isConnected = evribexManager.isAnyDeviceConnected();
            if (!isConnected) {
                return emptyBytes;
            }

            // PositionType.valueOf needs the exact enum constant name, such as "VestFront", and
            // throws IllegalArgumentException for any other string.
            return player.getPositionStatus(PositionType.valueOf(position));
        } else {
            return evribexServiceClient.getStatus(position);
        }
    }

    /**
     * In stand-alone mode this reports false when no device is connected, even for a key that was
     * registered.
     */
    public boolean isRegistered(String api) {
        if (legacyMode) {
            boolean isConnected = evribexManager.isAnyDeviceConnected();
            if (!isConnected) {
                Log.v(TAG, "[stand-alone-mode] submitPath: device is not connected and ignored.");
                return false;
            }

            return player.isRegistered(api);
        } else {
            return evribexServiceClient.isRegistered(appId, api);
        }
    }

    /**
     * In stand-alone mode, a disconnected state reports false without asking the player.
     */
    public boolean isPlaying(String api) {
        if (legacyMode) {
            boolean isConnected = evribexManager.isAnyDeviceConnected();
            if (!isConnected) {
                return false;
            }

            return player.isPlaying(api);
        } else {
            return evribexServiceClient.isPlaying(appId, api);
        }
    }

    public boolean isAnythingPlaying() {
        if (legacyMode) {
            boolean isConnected = evribexManager.isAnyDeviceConnected();
            if (!isConnected) {
                return false;
            }

            return player.isAnythingPlaying();
        } else {
            return evribexServiceClient.isAnythingPlaying();
        }
    }

    /**
     * The service branch ends binding and clears the client reference. Any later service-mode call
     * on this handler dereferences that field.
     */
    public void quit() {
        if (legacyMode) {
            evribexManager.dispose();
        } else {
            evribexServiceClient.stopBinding();
            evribexServiceClient = null;
        }
    }

    public void togglePosition(String deviceAddress) {
        if (legacyMode) {
            Log.e(TAG, "togglePosition:[legacyMode]");
            evribexManager.togglePosition(deviceAddress);
        } else {
            evribexServiceClient.togglePosition(deviceAddress);
        }
    }

    public void ping(String deviceAddress) {
        if (legacyMode) {
            evribexManager.ping(deviceAddress);
        } else {
            evribexServiceClient.ping(deviceAddress);
        }
    }

    /**
     * The stand-alone branch rebuilds a fresh list. The position is converted through its string
     * form, and connected is true only for ConnectionStatus.Connected.
     */
    public List <SimpleEvribexDevice> getDeviceList() {
        if (legacyMode) {
            List <SimpleEvribexDevice> lists = new ArrayList<SimpleEvribexDevice>();
            List<EvribexDevice> devices = evribexManager.getDeviceList();
            for (EvribexDevice device : devices) {
                SimpleEvribexDevice simpleDevice = new SimpleEvribexDevice(device.getDeviceName(),
                        device.getAddress(),
                        SimpleEvribexDevice.stringToPosition(device.getPosition().toString()),
                        device.isPaired(),
                        device.getConnectionStatus() == ConnectionStatus.Connected,
                        device.isEnable(),
                        device.getBattery(),
                        device.isAudioJackIn());
                lists.add(simpleDevice);
            }

            return lists;
        } else {
            return evribexServiceClient.getDeviceList();
        }
    }

    public List<StreamHost> getStreamingHosts() {
        if (legacyMode) {
            // Copies the streamer's hosts into a new list, so the caller can change the result
            // without touching the streamer.
            return new ArrayList<StreamHost>(hapticStreamer.getHosts());
        } else {
            return evribexServiceClient.getStreamingHosts();
        }
    }

    /**
     * In stand-alone mode, "enabled" means the streamer's auto-start flag.
     */
    public boolean isStreamingEnable() {
        if (legacyMode) {
            return hapticStreamer.getAutoStart();
        } else {
            return evribexServiceClient.isStreamingEnable();

        }
    }

    public void toggleStreamingEnable() {
        if (legacyMode) {
            // Candidate IPs are refreshed after every flip, both on and off, so the streamer's
            // host candidates follow the new setting.
            hapticStreamer.setAutoStart(!hapticStreamer.getAutoStart());
            hapticStreamer.refreshCandidateIps();
        } else {
            evribexServiceClient.toggleStreamingEnable();
        }
    }

    public void refreshPairing() {
        if (legacyMode) {
            evribexManager.refreshPairingInfo();
        } else {
            evribexServiceClient.refreshPairing();
        }
    }

    /**
     * The change goes through the manager in stand-alone mode and through the service client
     * otherwise.
     */
    public void enableDevice(String address, boolean enable) {
        Log.i(TAG, "enableDevice: " + address + ", " + enable);
        if (this.legacyMode) {
            this.evribexManager.enable(address, enable);
        } else {
            evribexServiceClient.enableDevice(address, enable);
        }
    }

    /**
     * In stand-alone mode, a user counts as a evriBex user when any device is paired, whether
     * connected or not. The play and playMotors gates and initialize rely on this result.
     */
    public boolean isEvribexUser() {
        Log.i(TAG, "SdkRequestHandler isEvribexUser()  legacyMode: " + legacyMode);
        if (this.legacyMode) {
            return evribexManager.isAnyDevicePaired();
        } else {
            return evribexServiceClient.isEvribexUser();
        }
    }

    public boolean isPlayingByEventId(String api, String eventId) {
        if (this.legacyMode) {
            return player.isPlayingByEventId(api, eventId);
        } else {
            return evribexServiceClient.isPlayingByEventId(api, eventId);
        }
    }

    public boolean isPlayingByRequestId(String api, int requestId) {
        if (this.legacyMode) {
            return player.isPlayingByRequestId(api, requestId);
        } else {

            return evribexServiceClient.isPlayingByRequestId(api, requestId);
        }
    }

    /**
     * Connects a streaming host by address, through the streamer in stand-alone mode.
     */
    public void connectStreamHost(String address) {
        if (this.legacyMode) {
            hapticStreamer.connect(address);
        } else {
            evribexServiceClient.connectStreamingHost(address);
        }
    }

    public void disconnectSteamHost(String address) {
        if (this.legacyMode) {
            hapticStreamer.disconnect(address);
        } else {
            evribexServiceClient.disconnectStreamingHost(address);
        }
    }

    //
    // serviceClient
    //
    private EvribexServiceClient evribexServiceClient;

    //
    // stand-alone
    //
    private EvribexManager evribexManager;
    /**
     * player, evribexManager and hapticStreamer are assigned only in initializeLegacyMode. They
     * stay null in service mode, which never reads them.
     */
    private HapticPlayer player;
    private HapticStreamer hapticStreamer;

    // utils
    private int getRandom() {
        // Math.random returns a value in [0, 1), so the truncated result lies between 0 and 999999
        // inclusive.
        return (int)(Math.random() * 1000000);
    }
}
