package app.linkage;

import java.util.UUID;

/** Stand-in for making the game's player profiles. There is no game here. */
public final class UuidHelper {
    private UuidHelper() {
    }

    public static PlayerProfile forName(UUID id, String name) {
        throw new IllegalStateException("no game is running");
    }
}
