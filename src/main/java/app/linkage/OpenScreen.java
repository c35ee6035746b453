/*
 * Every method here throws IllegalStateException, either directly or by calling isOpen, isInstance
 * or getSnapshot. Callers must expect the exception on each query.
 */
package app.linkage;

/** Stand-in for the screen the game shows over the world. There is no game here. */
public class OpenScreen {
    public boolean isOpen() {
        throw new IllegalStateException("no game is running");
    }

    public boolean isInstance(Class<?> kind) {
        throw new IllegalStateException("no game is running");
    }

    /**
     * The Class-taking queries isOf, isSettingEnabled, isType, hasFlag and supports all pass
     * straight to isInstance.
     */
    public boolean isOf(Class<?> kind) {
        return isInstance(kind);
    }

    public boolean isSettingEnabled(Class<?> kind) {
        return isInstance(kind);
    }

    public boolean isType(Class<?> kind) {
        return isInstance(kind);
    }

    public boolean hasFlag(Class<?> kind) {
        return isInstance(kind);
    }

    public boolean supports(Class<?> kind) {
        return isInstance(kind);
    }

    /**
     * isEmpty, isPresent, isClosed and isActive are built on isOpen, each negating it at most
     * twice.
     */
    public boolean isEmpty() {
        return !isOpen();
    }

    public boolean isPresent() {
        return !isEmpty();
    }

    public boolean isClosed() {
        return isEmpty();
    }

    public boolean isActive() {
        return isOpen();
    }

    public Object getSnapshot() {
        throw new IllegalStateException("no game is running");
    }
}
