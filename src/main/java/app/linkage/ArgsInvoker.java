package app.linkage;

/** Stand-in for the game's handling of mouse input on a screen of the game. There is no game here. */
public final class ArgsInvoker {
    private ArgsInvoker() {
    }

    public static void handleMouseInput(Object screen) {
        throw new IllegalStateException("no game is running");
    }

    public static void mouseClicked(Object screen, int mouseX, int mouseY, int button) {
        throw new IllegalStateException("no game is running");
    }
}
