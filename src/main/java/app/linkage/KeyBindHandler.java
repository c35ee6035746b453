package app.linkage;

/** Hands the keys and mouse buttons posted to the {@link Dispatcher} to the add-on's input settings. */
public class KeyBindHandler implements Bindings {
    @MethodHint
    public void onKey(KeyEvent event) {
        ConnectionManager.INSTANCE.getInputHandler().onKeyInput(event);
    }

    @MethodHint
    public void onMouse(MouseButtonEvent event) {
        ConnectionManager.INSTANCE.getInputHandler().onMouseInput(event);
    }
}
