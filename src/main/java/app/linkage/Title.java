package app.linkage;

/** The image drawing of {@link Notifications} under another name. */
public final class Title extends Notifications {
    private Title() {
    }
}
