/*
 * Runs the wrapper through two Robolectric runs that share one sequence of game calls and one of
 * shutdown calls. Each run prepares its bonds, service or LAN player before the wrapper is built
 * from a set-up Activity, because the wrapper is given everything at construction. Between steps,
 * idle() lets posted work finish before results are read, and show() prints each call. The
 * stand-alone run also reads the wrapper's private request handler to open a streaming host, and
 * reads devices directly from EvribexModule to reach their firmware strings.
 */
package com.evribex.bhapticsunity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.evribex.bhapticsmanger.EvribexModule;
import com.evribex.bhapticsmanger.SdkRequestHandler;
import com.evribex.commons.model.EvribexDevice;
import com.evribex.stubs.HapticDeviceStandIn;
import com.evribex.stubs.LanPlayerStandIn;
import com.evribex.stubs.PlayerServiceStandIn;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example: Unity's part. Under Robolectric it builds an Activity, creates the wrapper as a
 * game's Android bridge does, and calls it as a game would, printing each call and its result.
 * service: the player app's service (its stand-in) is bound. standAlone: the player app is missing,
 * so the library drives two stand-in devices over Bluetooth LE and streams to a stand-in player.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * One mapping under the key "Explosion" with a single VestFront pattern; play("Explosion") in
     * play() looks up this key.
     */
    static final String MAPPING = "{\"workspaceId\":\"demo\",\"version\":1,\"hapticMappings\":["
            + "{\"key\":\"Explosion\",\"tactFilePatterns\":[{\"position\":\"VestFront\","
            + "\"tactFile\":{\"name\":\"Explosion\",\"project\":{}}}]}]}";
    /**
     * A project named Heartbeat with no tracks, registered under "Heartbeat" and played again by
     * submitRegistered.
     */
    static final String PROJECT = "{\"project\":{\"name\":\"Heartbeat\",\"tracks\":[]}}";
    /**
     * The vest's address, bonded in both runs; frame(VEST) reads what was written to it.
     */
    static final String VEST = "D0:00:00:00:00:01";
    /**
     * Bonded only in the stand-alone run, where it is toggled, disabled and checked for an
     * unchanged frame.
     */
    static final String ARM = "D0:00:00:00:00:02";

    @Test
    public void service() throws Exception {
        System.out.println("== service run: the player app's service (stand-in) is bound");
        Application application = RuntimeEnvironment.getApplication();
        new HapticDeviceStandIn().bond(VEST, "TactVest_A1", 87, "2.1.0");
        // Registered before the wrapper exists so that the service is already there when the
        // wrapper looks for it.
        PlayerServiceStandIn.register(application);
        EvribexManagerWrapper wrapper = new EvribexManagerWrapper(Robolectric.buildActivity(Activity.class).setup().get());
        // No sleep, only a drain of the main looper, so work posted while the Activity and wrapper
        // were set up runs before the first call.
        idle(0);
        play(wrapper);
        show("toggleStreamingEnable()", null);
        wrapper.toggleStreamingEnable();
        show("isStreamingEnable()", wrapper.isStreamingEnable());
        show("getStreamingHosts()", Arrays.toString(wrapper.getStreamingHosts()));
        stop(wrapper);
    }

    @Test
    public void standAlone() throws Exception {
        System.out.println("== stand-alone run: no player app; two devices and a LAN player (stand-ins)");
        Application application = RuntimeEnvironment.getApplication();
        // Makes binds for this action fail under Robolectric, which is what leaves the wrapper
        // without the player service in this run.
        shadowOf(application).declareActionUnbindable("com.evribex.player.EvribexHapticService");
        HapticDeviceStandIn devices = new HapticDeviceStandIn();
        devices.bond(VEST, "TactVest_A1", 87, "2.1.0");
        devices.bond(ARM, "TactArm_B2", 64, "1.4.2");
        // Listens on the same host that connectStreamHost opens below; its received list is
        // counted near the end.
        LanPlayerStandIn lanPlayer = new LanPlayerStandIn("127.0.0.1").open();

        EvribexManagerWrapper wrapper = new EvribexManagerWrapper(Robolectric.buildActivity(Activity.class).setup().get());
        idle(0);
        // Unity's bridge reaches members by JNI, private ones too; the example does so by reflection.
        java.lang.reflect.Field field = EvribexManagerWrapper.class.getDeclaredField("sdkRequestHandler");
        field.setAccessible(true);
        SdkRequestHandler handler = (SdkRequestHandler) field.get(wrapper);
        show("connectStreamHost(127.0.0.1)", null);
        handler.connectStreamHost("127.0.0.1");

        play(wrapper);
        // Versions are the Firmware Revision strings that EvribexManagerImpl reads after a
        // connect; they stay empty until that read has landed.
        for (EvribexDevice device : EvribexModule.getEvribexManager().getDeviceList()) {
            show("firmware of " + device.getDeviceName(), device.getVersion());
        }
        show("frame of the vest", Arrays.toString(devices.frame(VEST)));
        show("togglePosition(" + ARM + ")", null);
        wrapper.togglePosition(ARM);
        show("getDeviceList()", Arrays.toString(wrapper.getDeviceList()));
        show("enableDevice(" + ARM + ", 0)", null);
        wrapper.enableDevice(ARM, 0);
        // Snapshot of the disabled arm's frame before the ping, compared by hash after it; a
        // different hash proves a change, an equal one is taken as none.
        int before = Arrays.hashCode(devices.frame(ARM));
        wrapper.pingAll();
        show("pingAll()", null);
        // 80 ms falls inside the 200 ms that EvribexManagerImpl.ping plays full-strength motors
        // for, so the vest frame read next is taken while the ping is still running.
        idle(80);
        show("frame of the vest during the ping", Arrays.toString(devices.frame(VEST)));
        show("frame of the arm unchanged while disabled", before == Arrays.hashCode(devices.frame(ARM)));
        show("refreshPairing()", null);
        wrapper.refreshPairing();
        show("getDeviceList()", Arrays.toString(wrapper.getDeviceList()));
        show("frames received by the stand-in player", lanPlayer.received.size());
        for (String frame : lanPlayer.received) {
            // Prints only the first received frame that carries VestBack dot points, keeping the
            // output to one sample.
            if (frame.contains("VestBack") && frame.contains("dotPoints")) {
                System.out.println("    " + frame);
                break;
            }
        }
        // Undoes the connectStreamHost call above before the wrapper is shut down.
        handler.disconnectSteamHost("127.0.0.1");
        stop(wrapper);
        lanPlayer.stop();
    }

    /** The game calls that both modes share. */
    private void play(EvribexManagerWrapper wrapper) throws Exception {
        // Calls both runs share: initialize first, then register, with idle pauses so the posted
        // work lands before the state is read back.
        show("isEvribexUser()", wrapper.isEvribexUser());
        show("initialize(com.example.game, key, mapping)", null);
        wrapper.initialize("com.example.game", "api-key", MAPPING);
        show("register(Heartbeat, project)", null);
        wrapper.register("Heartbeat", PROJECT);
        idle(100);
        show("isRegistered(Heartbeat)", wrapper.isRegistered("Heartbeat"));
        show("getDeviceList()", Arrays.toString(wrapper.getDeviceList()));
        // The number returned here is what isPlayingByRequestId is asked about two calls later.
        int requestId = wrapper.play("Explosion");
        show("play(Explosion)", requestId);
        idle(50);
        show("isPlayingByEventId(Explosion)", wrapper.isPlayingByEventId("Explosion"));
        show("isPlayingByRequestId(" + requestId + ")", wrapper.isPlayingByRequestId(requestId));
        // Plays the project registered above under its key "Heartbeat", which isPlaying then
        // checks.
        wrapper.submitRegistered("Heartbeat", "Heartbeat", 1f, 1f, 0f, 0f);
        show("submitRegistered(Heartbeat)", null);
        show("isPlaying(Heartbeat)", wrapper.isPlaying("Heartbeat"));
        // Forty values, with index 0 at 80 and index 25 at 40, so the two set motors fall in
        // different halves; the two getPositionStatus reads show where each one landed.
        int[] motors = new int[40];
        motors[0] = 80;
        motors[25] = 40;
        show("playMotors(0, 1000, motors[0]=80 motors[25]=40)", wrapper.playMotors(0, 1000, motors));
        idle(100);
        show("getPositionStatus(VestFront)", Arrays.toString(wrapper.getPositionStatus("VestFront")));
        show("getPositionStatus(VestBack)", Arrays.toString(wrapper.getPositionStatus("VestBack")));
        // Both run for 1000 ms, so the reads after idle(50) fall inside them: Head should show
        // index 3 at 60, and ForearmL the point (1,1) at 70.
        wrapper.submitDot("dots", "Head", new int[]{3}, new int[]{60}, 1000);
        wrapper.submitPath("path", "ForearmL", new float[]{1f}, new float[]{1f}, new int[]{70}, 1000);
        idle(50);
        show("submitDot(Head, 3=60) -> getPositionStatus(Head)", Arrays.toString(wrapper.getPositionStatus("Head")));
        show("submitPath(ForearmL, (1,1)=70) -> getPositionStatus(ForearmL)", Arrays.toString(wrapper.getPositionStatus("ForearmL")));
        show("isAnythingPlaying()", wrapper.isAnythingPlaying());
    }

    /**
     * Stops the single event, then one registered key, then everything, and reads
     * isAnythingPlaying after an idle; quit is the last call made on the wrapper.
     */
    private void stop(EvribexManagerWrapper wrapper) throws Exception {
        show("stopByEventId(Explosion)", wrapper.stopByEventId("Explosion"));
        show("turnOff(Heartbeat)", null);
        wrapper.turnOff("Heartbeat");
        show("stopAll()", wrapper.stopAll());
        show("turnOffAll()", null);
        wrapper.turnOffAll();
        idle(50);
        show("isAnythingPlaying()", wrapper.isAnythingPlaying());
        show("quit()", null);
        wrapper.quit();
    }

    /**
     * Sleeping gives other threads time to post to the main looper; Robolectric's main looper then
     * runs what is queued only when idle() is called.
     */
    private static void idle(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only null is dropped, so void calls pass null, while false or 0 results are still printed.
     */
    private static void show(String call, Object result) {
        System.out.println(call + (result == null ? "" : " -> " + result));
    }
}
