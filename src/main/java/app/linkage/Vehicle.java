package app.linkage;

/** One tick of the player's movement as sent to the server: where the player stood and looked, and what happened around it. */
public class Vehicle {
    private final Object player;
    private Position2 heading;
    private Vector32 position;
    private Vector32 anchor;
    private boolean flagged;
    private boolean active;

    public Vehicle(Object player) {
        this.player = player;
    }

    /** Takes the rotation and position that the movement packet sends; what it leaves out is the player's own. */
    public void update(GlFloatHolder packet, TextField2 player) {
        this.heading = packet.hasRotation() ? new Position2(packet.getYaw(), packet.getPitch())
                : new Position2(player.getYaw(), player.getPitch());
        this.position = packet.hasPosition() ? new Vector32(packet.getX(), packet.getY(), packet.getZ())
                : new Vector32(player.getX(), player.getY(), player.getZ());
    }

    static Position2 getHeading(Vehicle sample) {
        return sample.heading;
    }

    static Vector32 getPosition(Vehicle sample) {
        return sample.position;
    }

    static void setAnchor(Vehicle sample, Vector32 anchor) {
        sample.anchor = anchor;
    }

    static void setFlagged(Vehicle sample, boolean flagged) {
        sample.flagged = flagged;
    }

    static void setActive(Vehicle sample, boolean active) {
        sample.active = active;
    }
}
