package app.linkage;

import java.awt.Color;

/** Stand-in for the game's drawing of an entity's model into a box on the screen. There is no game here. */
public final class Painter {
    private Painter() {
    }

    public static void draw(Entity2 entity, float x, float y, int width, int height, Color tint, float scale) {
        throw new IllegalStateException("no game is running");
    }
}
