/*
 * Shared fixtures for the Robolectric tests: the service action, an app id, a mapping JSON with
 * the keys Explosion and Rain, two device addresses, a started Activity, and helpers that run
 * tasks posted to the main looper. waitFor polls a condition while idling that looper, so
 * callbacks posted by background work get to run.
 */
package com.evribex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

public class TestSupport {
    public static final String ACTION = "com.evribex.player.EvribexHapticService";
    public static final String APP = "com.example.game";
    public static final String MAPPING = "{\"workspaceId\":\"w\",\"version\":1,\"hapticMappings\":["
            + "{\"key\":\"Explosion\",\"tactFilePatterns\":[{\"position\":\"VestFront\",\"tactFile\":{\"name\":\"E\"}}]},"
            + "{\"key\":\"Rain\",\"audioFilePatterns\":[{\"clip\":{\"name\":\"r\"}}]}]}";
    public static final String VEST = "D0:00:00:00:00:01";
    public static final String ARM = "D0:00:00:00:00:02";

    public static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Runs the main looper until the condition holds, for up to six seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 600 rounds of 10 ms of sleep make six seconds; the check after the loop fails the test
        // if the limit passes.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
