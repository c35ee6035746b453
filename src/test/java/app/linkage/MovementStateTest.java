/*
 * Tests three movement helpers: the static sectorOf mapping from yaw to sector, the static steer
 * conversion from a target offset and view yaw to forward and strafe input, and the static next
 * lookup over the shared PathMarker.MARKERS list.
 */
package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MovementStateTest {
    @AfterEach
    void clearMarkers() {
        // MARKERS is a static list shared by every test, so it is emptied after each test to keep
        // markers from leaking into the next one.
        PathMarker.MARKERS.clear();
    }

    @Test
    void theYawGivesTheSectorTheBridgeGoesTo() {
        // A yaw of 359 and a yaw of 0 give the same sector, so the mapping wraps around a full
        // turn; the second argument changes which sector a yaw falls in.
        assertEquals(7, MovementState.sectorOf(0.0, true));
        assertEquals(8, MovementState.sectorOf(90.0, true));
        assertEquals(5, MovementState.sectorOf(181.0, true));
        assertEquals(6, MovementState.sectorOf(-90.0, true));
        assertEquals(7, MovementState.sectorOf(359.0, true));
        assertEquals(2, MovementState.sectorOf(40.0, false));
        assertEquals(4, MovementState.sectorOf(-130.0, false));
        assertEquals(8, MovementState.sectorOf(30.0 + 60.0, false));
    }

    @Test
    void theMoverSteersTowardsTheMarkerAsSeenFromTheView() {
        ProfileHook input = new ProfileHook(0.0F, 0.0F);
        // With yaw 0, a target 2 ahead on z gives full forward input and a target 3 away on x
        // gives full strafe input; at yaw 270 a target at negative x is straight behind, giving
        // forward -1.
        MovementModule.steer(input, 0.0, 2.0, 0.0F);
        assertEquals(1.0F, input.getForward(), 1e-6);
        assertEquals(0.0F, input.getStrafe(), 1e-6);

        MovementModule.steer(input, 3.0, 0.0, 0.0F);
        assertEquals(0.0F, input.getForward(), 1e-6);
        assertEquals(1.0F, input.getStrafe(), 1e-6);

        MovementModule.steer(input, -1.0, 0.0, 270.0F);
        assertEquals(-1.0F, input.getForward(), 1e-6);

        // An offset of 0.05 on both axes is close enough that no input is produced at all.
        MovementModule.steer(input, 0.05, 0.05, 0.0F);
        assertEquals(0.0F, input.getForward());
        assertEquals(0.0F, input.getStrafe());
    }

    @Test
    void theNextMarkerIsTheFirstNotFinished() {
        PathMarker passed = new PathMarker(0.0, 0.0);
        PathMarker kept = new PathMarker(1.0, 0.0);
        kept.setPersistent(true);
        PathMarker.MARKERS.add(passed);
        PathMarker.MARKERS.add(kept);

        // A reached marker counts as finished unless it is persistent, so next skips the first
        // marker and returns the kept one; cancelling the kept one leaves no marker to return.
        passed.setReached(true);
        kept.setReached(true);
        assertTrue(passed.isFinished());
        assertFalse(kept.isFinished());
        assertSame(kept, MovementModule.next());

        kept.setCancelled(true);
        assertNull(MovementModule.next());
    }
}
