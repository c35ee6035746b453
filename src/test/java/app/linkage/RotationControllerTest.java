/*
 * Checks that the rotation controller moves yaw and pitch toward a target by at most its speed
 * each tick, goes the short way round, keeps pitch within range, and reports its active and
 * finished states across ticks and a release.
 */
package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RotationControllerTest {

    @Test
    void turnsAtMostItsSpeedEachTickAndSettlesOnTheTarget() {
        RotationController rotation = new RotationController(0.0f, 0.0f);
        rotation.setSpeed(10.0f);
        rotation.setTarget(25.0f, -5.0f);

        // Yaw needs 25, so one tick moves it by the full speed of 10; pitch needs only 5 and gets
        // there at once.
        rotation.onTick();
        assertEquals(10.0f, rotation.getPlayerYaw(), 1e-4);
        assertEquals(-5.0f, rotation.getPlayerPitch(), 1e-4);
        rotation.onTick();
        rotation.onTick();
        assertEquals(25.0f, rotation.getPlayerYaw(), 1e-4);
        // On the third tick yaw reaches 25 and isActive is false, yet a further tick makes it true
        // again without a new target.
        assertFalse(rotation.isActive());
        rotation.onTick();
        assertTrue(rotation.isActive());
        assertFalse(rotation.isFinished());

        // Only a tick after release marks it finished, and yaw stays at 25.
        rotation.release();
        rotation.onTick();
        assertTrue(rotation.isFinished());
        assertEquals(25.0f, rotation.getPlayerYaw(), 1e-4);
    }

    @Test
    void turnsTheShortWayRoundAndKeepsPitchInRange() {
        RotationController rotation = new RotationController(170.0f, 80.0f);
        rotation.setSpeed(30.0f);
        rotation.setTarget(-170.0f, 120.0f);

        // From 170 the short way to -170 is +20 across 180, within the speed of 30, so yaw reads
        // 190 rather than wrapping; pitch heads for 120 but is held at 90.
        rotation.onTick();
        assertEquals(190.0f, rotation.getPlayerYaw(), 1e-4);
        assertEquals(90.0f, rotation.getPlayerPitch(), 1e-4);
        rotation.onTick();
        // A second tick changes neither angle once both have stopped.
        assertEquals(190.0f, rotation.getPlayerYaw(), 1e-4);
        assertEquals(90.0f, rotation.getPlayerPitch(), 1e-4);
    }
}
