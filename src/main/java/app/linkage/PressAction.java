package app.linkage;

/** What a pressable widget runs when it is pressed or released. */
public interface PressAction {
    void run();
}
