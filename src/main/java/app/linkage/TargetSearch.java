package app.linkage;

/** Stand-in for the game's look-ray pick of the entity the player points at. There is no game here. */
public final class TargetSearch {
    private TargetSearch() {
    }

    public static Entity2 findTarget(LocalPlayer player, double reach, double range) {
        throw new IllegalStateException("no game is running");
    }
}
