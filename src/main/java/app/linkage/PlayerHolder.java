/*
 * A Bindings implementation with no members of its own, shared through INSTANCE.
 */
package app.linkage;

public class PlayerHolder implements Bindings {
    public static final PlayerHolder INSTANCE = new PlayerHolder();
}
