package app.linkage;

/** The shared claims that modules take before they move the player or change his rotation. */
public class Handlers {
    public static final PermissionChecker checker = new PermissionChecker();
    public static final ResettableHandler movement = new ResettableHandler();
    public static final ResettableHandler controls = new ResettableHandler();
    public static final ResettableHandler rotations = new ResettableHandler();
    public static final ResettableHandler input = new ResettableHandler();
}
