/*
 * Answers the IEvribexService binder calls in process: most are forwarded to the HapticPlayer,
 * EvribexManager and HapticStreamer that EvribexModule.initialize sets up, and device and host
 * lists go back as SimpleEvribexDevice and StreamHost JSON strings. Pairing and scanning here only
 * change a set and a flag, with no Bluetooth work. register must run before the client binds,
 * since it is what maps the player's intent to this object under Robolectric.
 */
package com.evribex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.evribex.bhapticsmanger.EvribexManager;
import com.evribex.bhapticsmanger.EvribexModule;
import com.evribex.bhapticsmanger.HapticPlayer;
import com.evribex.bhapticsmanger.HapticStreamer;
import com.evribex.commons.model.EvribexDevice;
import com.evribex.commons.model.ConnectionStatus;
import com.evribex.commons.model.PositionType;
import com.evribex.service.IEvribexService;
import com.evribex.service.SimpleEvribexDevice;
import com.evribex.service.StreamHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the evriBex player app's haptic service (a host program, not here). It does the
 * player's work by handing each call on to this library's own stand-alone objects from
 * EvribexModule; the calls that have no such object keep plain state of its own. register() binds
 * it, under Robolectric, for the intent that EvribexServiceClient binds.
 */
public class PlayerServiceStandIn extends IEvribexService.Stub {
    private final HapticPlayer player;
    private final EvribexManager manager;
    private final HapticStreamer streamer;
    private final Set<String> paired = new HashSet<>();
    private boolean hapticEnabled = true;
    private boolean scanning;

    public PlayerServiceStandIn(Application application) {
        EvribexModule.initialize(application);
        player = EvribexModule.getHapticPlayer();
        manager = EvribexModule.getEvribexManager();
        streamer = EvribexModule.getHapticStreamer();
    }

    public static PlayerServiceStandIn register(Application application) {
        PlayerServiceStandIn service = new PlayerServiceStandIn(application);
        Intent intent = new Intent("com.evribex.player.EvribexHapticService").setPackage("com.evribex.player");
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.evribex.player", "com.evribex.player.EvribexHapticService"), service);
        return service;
    }

    @Override public void hapticEnable() { hapticEnabled = true; }
    @Override public void hapticDisable() { hapticEnabled = false; }
    @Override public void destroy() { player.turnOffAll(); }

    @Override public void initialize(String app, String apiKey, String json) { player.initialize(app, apiKey, json); }
    @Override public void registerHapticEvent(String app, String key, String project) { player.registerProject(key, project); }
    @Override public void registerReflectHapticEvent(String app, String key, String project) { player.registerProjectReflected(key, project); }
    @Override public boolean isRegistered(String app, String key) { return player.isRegistered(key); }
    @Override public List<String> getEventList(String app) { return player.getEventList(app); }

    @Override public int play(String app, String eventId) { return player.play(app, eventId); }
    @Override public int playPos(String app, String eventId, int pos) { return player.play(app, eventId, pos); }

    @Override
    public int playWithRequestId(String app, String eventId, int requestId, float intensity, float duration, float offsetX, float offsetY) {
        return player.playWithRequestId(app, eventId, requestId, intensity, duration, offsetX, offsetY);
    }

    @Override
    public int playPosParam(String app, String eventId, int pos, float intensity, float duration, float offsetX, float offsetY) {
        return player.play(app, eventId, intensity, duration, offsetX, offsetY);
    }

    @Override
    public int playMotorsWithRequestId(String app, int requestId, int pos, int duration, int[] intensities) {
        return player.playMotorsWithRequestId(app, requestId, pos, duration, intensities);
    }

    @Override
    public void hapticEventDot(String app, String key, String position, byte[] values, int duration) {
        int[] indexes = new int[values.length];
        int[] intensities = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            indexes[i] = i;
            intensities[i] = values[i];
        }
        player.submitDot(key, position, indexes, intensities, duration);
    }

    @Override
    public void hapticEventPath(String app, String key, String position, int count, float[] x, float[] y, int[] intensities, int duration) {
        player.submitPath(key, position, Arrays.copyOf(x, count), Arrays.copyOf(y, count), Arrays.copyOf(intensities, count), duration);
    }

    @Override
    public void hapticEventRegistered(String app, String key, String altKey, float intensity, float duration, float offsetX, float offsetY) {
        player.submitRegistered(key, altKey, intensity, duration, offsetX, offsetY);
    }

    @Override public void hapticEventRegisteredByTime(String app, String key, int time) { player.submitRegisteredWithTime(key, time); }
    @Override public byte[] getStatus(String position) { return player.getPositionStatus(PositionType.valueOf(position)); }

    @Override public boolean isPlaying(String app, String key) { return player.isPlaying(key); }
    @Override public boolean isPlayingByEventId(String app, String eventId) { return player.isPlayingByEventId(app, eventId); }
    @Override public boolean isPlayingByRequestId(String app, int requestId) { return player.isPlayingByRequestId(app, requestId); }
    @Override public boolean isAnythingPlaying() { return player.isAnythingPlaying(); }

    @Override public boolean stop(String app, int requestId) { return player.stop(app, requestId); }
    @Override public boolean stopAll(String app) { return player.stopAll(); }
    @Override public boolean stopByEventId(String app, String eventId) { return player.stopByEventId(app, eventId); }
    @Override public void hapticStopEvent(String app, String key) { player.turnOff(key); }
    @Override public void hapticStopAllEvent() { player.turnOffAll(); }

    @Override
    public List<String> getDeviceList() {
        List<String> list = new ArrayList<>();
        for (EvribexDevice device : manager.getDeviceList()) {
            list.add(SimpleEvribexDevice.toJsonString(new SimpleEvribexDevice(device.getDeviceName(),
                    device.getAddress(), device.getPosition().ordinal(), device.isPaired(),
                    device.getConnectionStatus() == ConnectionStatus.Connected, device.isEnable(),
                    device.getBattery(), device.isAudioJackIn())));
        }
        return list;
    }

    @Override public void togglePosition(String address) { manager.togglePosition(address); }
    @Override public void ping(String address) { manager.ping(address); }
    @Override public void enableDevice(String address, boolean enable) { manager.enable(address, enable); }
    @Override public void pair(String address) { paired.add(address); }
    @Override public void unpair(String address) { paired.remove(address); }
    @Override public void toggleScan() { scanning = !scanning; }
    @Override public boolean isScanning() { return scanning; }
    @Override public void refreshPairing() { manager.refreshPairingInfo(); }

    @Override public void toggleStreamingEnable() { streamer.setAutoStart(!streamer.getAutoStart()); }
    @Override public boolean isStreamingEnable() { return streamer.getAutoStart(); }

    @Override
    public List<String> getStreamingHosts() {
        List<String> list = new ArrayList<>();
        for (StreamHost host : streamer.getHosts()) {
            list.add(StreamHost.toJsonString(host));
        }
        return list;
    }

    @Override public void searchHosts() { streamer.refreshCandidateIps(); }
    @Override public void connectStreamingHost(String ip) { streamer.connect(ip); }
    @Override public void disconnectStreamingHost(String ip) { streamer.disconnect(ip); }
}
