package app.linkage;

/** The game's class handles that the float bindings link to; null without the game. */
public final class BindingIds {
    public static Class<?> FLOAT_BINDING;

    private BindingIds() {
    }
}
