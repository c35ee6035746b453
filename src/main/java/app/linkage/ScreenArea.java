package app.linkage;

import org.lwjgl.opengl.Display;

/** The game window's drawable area. */
public class ScreenArea {
    public static int getWidth() {
        return Display.getWidth();
    }

    /** Rows at the top of the window that are not drawn into; the plain window has none. */
    public static int getTopInset() {
        return 0;
    }
}
