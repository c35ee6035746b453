package app.linkage;

/**
 * A card for one profile: it shows the profile and its shared record, and can be switched on and
 * off by the profile list. A locked record keeps the card's state when pending actions are cleared.
 */
public class ActivatableComponent extends ShadowPainter {
    private final Profile2 entry;
    private final NamedRecord status;

    public ActivatableComponent(Profile2 entry, NamedRecord status, double width, double height) {
        super(width, height);
        this.entry = entry;
        this.status = status;
    }

    public static Profile2 getEntry(ActivatableComponent component) {
        return component.entry;
    }

    public NamedRecord getStatus() {
        return status;
    }
}
