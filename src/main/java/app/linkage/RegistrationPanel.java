package app.linkage;

/** The panel shown over the social screen while the player signs up; its form is not in the add-on. */
public class RegistrationPanel extends ShadowPainter {
    public RegistrationPanel() {
        super(104.0, 150.0);
    }
}
