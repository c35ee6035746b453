package app.linkage;

/** An entry of a list setting that can be switched on and off. */
public interface ItemFilter {
    void setToggled(boolean toggled);

    boolean isToggled();

    void toggle();
}
