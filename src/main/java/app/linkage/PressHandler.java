package app.linkage;

/** A press action handed to a pressable widget when it is built. */
public interface PressHandler extends PressAction {
}
