package app.linkage;

/** The game's screen as the widgets see it. */
public final class ScreenInfo {
    private ScreenInfo() {
    }

    public static Resolution getScaledResolution() {
        return new Resolution(GameClient.getScaledWidth(), GameClient.getScaledHeight());
    }
}
