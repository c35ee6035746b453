package app.linkage;

/** An entry of the on-screen element list: the switch of one element. */
public class StatusBarWidget extends ToggleButton2 {
    public StatusBarWidget(Descriptor2 element) {
        super(element);
    }
}
