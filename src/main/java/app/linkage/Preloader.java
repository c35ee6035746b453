/*
 * initialize does nothing, and the private constructor stops instances.
 */
package app.linkage;

public final class Preloader {
    private Preloader() {
    }

    public static void initialize() {
    }
}
