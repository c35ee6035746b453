/*
 * Feeds Vehicle.update a stub packet and a stub player and checks that the heading comes from the
 * packet only when it carries a rotation, and the position only when it carries a position, with
 * the player supplying whichever part is missing.
 */
package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class VehicleTest {
    /**
     * Its flags pick which parts of the packet count as sent; its values differ from Player's, so
     * each assertion shows which source was used.
     */
    static class Packet extends GlFloatHolder {
        final boolean rotation;
        final boolean position;

        Packet(boolean rotation, boolean position) {
            super(null);
            this.rotation = rotation;
            this.position = position;
        }

        @Override public boolean hasRotation() { return rotation; }
        @Override public boolean hasPosition() { return position; }
        @Override public float getYaw() { return 90.0F; }
        @Override public float getPitch() { return 10.0F; }
        @Override public double getX() { return 1.0; }
        @Override public double getY() { return 2.0; }
        @Override public double getZ() { return 3.0; }
    }

    static class Player extends TextField2 {
        Player() {
            super(null);
        }

        @Override public float getYaw() { return -45.0F; }
        @Override public float getPitch() { return 30.0F; }
        @Override public double getX() { return 7.0; }
        @Override public double getY() { return 8.0; }
        @Override public double getZ() { return 9.0; }
    }

    @Test
    void aSampleTakesWhatThePacketSendsAndThePlayersOwnForTheRest() {
        Vehicle sample = new Vehicle(null);
        // No position exists until the first update.
        assertNull(Vehicle.getPosition(sample));

        sample.update(new Packet(true, false), new Player());
        assertEquals(90.0F, Vehicle.getHeading(sample).getYaw());
        assertEquals(10.0F, Vehicle.getHeading(sample).getPitch());
        assertEquals(7.0, Vehicle.getPosition(sample).x);

        // The heading from the previous update is not kept: without a rotation, the player's
        // angles replace it.
        sample.update(new Packet(false, true), new Player());
        assertEquals(-45.0F, Vehicle.getHeading(sample).getYaw());
        assertEquals(30.0F, Vehicle.getHeading(sample).getPitch());
        assertEquals(1.0, Vehicle.getPosition(sample).x);
        assertEquals(3.0, Vehicle.getPosition(sample).z);
    }
}
