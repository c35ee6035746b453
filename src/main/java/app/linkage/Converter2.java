package app.linkage;

public class Converter2 implements Bindings {
    public static final Converter2 INSTANCE = new Converter2();

    public boolean isSupported() {
        return false;
    }

    /** The health of the player as the game has it. */
    public float getHealth(SourceAccessor player) {
        return player.getHealth();
    }
}
