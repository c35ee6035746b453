/*
 * Checks AngleMath: deltaAngles must take the short way across the ±180 yaw seam, and aimAngles
 * must give the game's yaw and pitch.
 */
package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class AngleMathTest {
    @Test
    void theTurnBetweenTwoRotationsTakesTheShortWayAcrossTheSeam() {
        // From yaw 170 to -170 the short turn is +20, not -340; pitch goes from 10 to -20, which
        // is -30.
        Position2 delta = AngleMath.deltaAngles(new Position2(170.0f, 10.0f), new Position2(-170.0f, -20.0f));
        assertEquals(20.0f, delta.getYaw(), 1.0e-4f);
        assertEquals(-30.0f, delta.getPitch(), 1.0e-4f);
        // The reverse turn, from -170 to 170, is -20.
        assertEquals(-20.0f, AngleMath.deltaAngles(new Position2(-170.0f, 0.0f), new Position2(170.0f, 0.0f)).getYaw(), 1.0e-4f);
    }

    @Test
    void aimingAtAPointGivesTheGamesYawAndPitch() {
        // A target along +x gives yaw -90.
        Position2 east = AngleMath.aimAngles(Vec32.of(0, 0, 0), Vec32.of(10, 0, 0), 0.0f, false);
        assertEquals(-90.0f, east.getYaw(), 1.0e-3f);
        assertEquals(0.0f, east.getPitch(), 1.0e-3f);
        // From a height of 10, the target lies 10 below and 10 away horizontally, so the pitch is
        // 45; positive pitch looks down.
        Position2 below = AngleMath.aimAngles(Vec32.of(0, 10, 0), Vec32.of(0, 0, 10), 0.0f, false);
        assertEquals(0.0f, below.getYaw(), 1.0e-3f);
        assertEquals(45.0f, below.getPitch(), 1.0e-3f);
    }

    @Test
    void aPointBehindTheLimitIsAimedAtStraightDown() {
        // With the last flag true, a point straight behind on -z is aimed at with pitch 90.
        Position2 behind = AngleMath.aimAngles(Vec32.of(0, 0, 0), Vec32.of(0, 0, -10), 0.0f, true);
        assertEquals(90.0f, behind.getPitch(), 1.0e-3f);
    }
}
