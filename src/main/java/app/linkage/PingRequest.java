package app.linkage;

import java.util.UUID;

/** The player a new ping points at. */
public class PingRequest {
    private final Entity2 target;

    public PingRequest(Entity2 target) {
        this.target = target;
    }

    public UUID getUniqueId() {
        return target.getUuid();
    }
}
