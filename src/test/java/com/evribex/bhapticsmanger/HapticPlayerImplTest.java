/*
 * Checks HapticPlayerImpl directly by reading back its per-position status arrays and the playing
 * flags of its events. Motors for position 0 split across the vest's front and back, and a hand
 * position takes nine motors. Overlapping dots keep the higher intensity. Registered events end on
 * their own or by turnOff, and mapping keys become the app's event list. The status callback keeps
 * firing after it throws.
 */
package com.evribex.bhapticsmanger;

import static com.evribex.TestSupport.*;
import static org.junit.Assert.*;

import com.evribex.commons.model.PathPoint;
import com.evribex.commons.model.PositionType;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The player over the core (its stand-in), as the handler calls it. */
@RunWith(RobolectricTestRunner.class)
public class HapticPlayerImplTest {
    private HapticPlayerImpl player;

    @Before
    public void create() {
        player = new HapticPlayerImpl(RuntimeEnvironment.getApplication());
    }

    @Test
    public void vestMotorsSplitIntoFrontAndBack() {
        // Indexes 0 to 19 become VestFront's motors and 20 onward VestBack's, so motors[20] shows
        // as back[0].
        int[] motors = new int[45];
        motors[0] = 10;
        motors[19] = 20;
        motors[20] = 30;
        motors[41] = 90;
        player.playMotorsWithRequestId(APP, 1, 0, 1000, motors);
        byte[] front = player.getPositionStatus(PositionType.VestFront);
        byte[] back = player.getPositionStatus(PositionType.VestBack);
        assertEquals(10, front[0]);
        assertEquals(20, front[19]);
        assertEquals(30, back[0]);
        assertEquals(0, back[1]);
        // 99 is no position, so the call returns -1 instead of a request id.
        assertEquals(-1, player.playMotorsWithRequestId(APP, 2, 99, 1000, motors));
    }

    @Test
    public void otherPositionsUseNineMotors() {
        // Twenty equal values on position 6, HandL, show that only indexes 0 to 8 reach its
        // status.
        int[] motors = new int[20];
        Arrays.fill(motors, 40);
        player.playMotorsWithRequestId(APP, 1, 6, 1000, motors);
        byte[] hand = player.getPositionStatus(PositionType.HandL);
        assertEquals(40, hand[8]);
        assertEquals(0, hand[9]);
    }

    @Test
    public void dotsAndPathsShowInStatusWithTheHighestValue() {
        // Two dots on Head index 2, at 50 and at 70, resolve to 70.
        player.submitDot("a", PositionType.Head, Arrays.asList(new com.evribex.commons.model.DotPoint(2, 50)), 1000);
        player.submitDot("b", "Head", new int[]{2, 3}, new int[]{70, 20}, 1000);
        // Path coordinates map onto GloveL motors: (0, 0) reaches motor 0 and (1, 0.5) reaches
        // motor 11.
        player.submitPath("p", PositionType.GloveL, Arrays.asList(new PathPoint(0f, 0f, 60), new PathPoint(1f, 0.5f, 25)), 1000);
        byte[] head = player.getPositionStatus(PositionType.Head);
        assertEquals(70, head[2]);
        assertEquals(20, head[3]);
        byte[] glove = player.getPositionStatus(PositionType.GloveL);
        assertEquals(60, glove[0]);
        assertEquals(25, glove[11]);
        assertEquals(0, player.getPositionStatus(PositionType.FootL)[0]);
    }

    @Test
    public void registeredEventPlaysEndsByItselfOrByStop() throws Exception {
        // An event that was never registered gives -1.
        assertEquals(-1, player.playWithRequestId(APP, "Unknown", 5, 1f, 1f, 0f, 0f));
        player.registerProject("Shot", "{}");
        assertTrue(player.isRegistered("Shot"));
        // A registered event returns the request id it was given, here 7.
        assertEquals(7, player.playWithRequestId("app", "Shot", 7, 1f, 0.4f, 0f, 0f));
        assertTrue(player.isPlayingByRequestId("app", 7));
        // Shot ends on its own, with no stop call.
        waitFor(() -> !player.isPlaying("Shot"));
        // Alt plays Shot's registered pattern under a new key, so both the key Alt and the event
        // id Shot report playing.
        player.submitRegistered("Shot", "Alt", 1f, 1f, 0f, 0f);
        assertTrue(player.isPlaying("Alt"));
        assertTrue(player.isPlayingByEventId("app", "Shot"));
        player.turnOff("Alt");
        assertFalse(player.isAnythingPlaying());
    }

    @Test
    public void mappingKeysBecomeEvents() throws Exception {
        player.initialize(APP, "key", MAPPING);
        // The list is polled, as it may fill after initialize returns.
        waitFor(() -> player.getEventList(APP).size() == 2);
        assertTrue(player.getEventList(APP).containsAll(Arrays.asList("Explosion", "Rain")));
        assertTrue(player.getEventList("other").isEmpty());
    }

    @Test
    public void callbackFiresUntilNothingPlaysAndOutlivesAFailure() throws Exception {
        AtomicInteger changes = new AtomicInteger();
        player.setStatusChangeCallback(() -> {
            // The first call throws; later calls show that the failure did not end the callbacks.
            if (changes.incrementAndGet() == 1) throw new IllegalStateException("first change fails");
        });
        player.playMotorsWithRequestId(APP, 1, 1, 150, new int[]{50});
        waitFor(() -> changes.get() > 1 && !player.isAnythingPlaying());
        // Once nothing plays, a further 200 ms must bring no new calls.
        Thread.sleep(200);
        int settled = changes.get();
        Thread.sleep(200);
        assertEquals(settled, changes.get());
    }
}
