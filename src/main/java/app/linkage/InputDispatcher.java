package app.linkage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Hands the keys and mouse buttons posted to the {@link Dispatcher} to the key binds that match them. */
public class InputDispatcher implements Bindings {
    private static final List<ItemSet> listeners = new CopyOnWriteArrayList<>();

    public static void addListener(ItemSet binding) {
        listeners.add(binding);
    }

    @MethodHint
    public void onKey(KeyEvent event) {
        if (event.getKey() > 0 && event.isDown()) {
            match(event, event.getKey());
        }
    }

    @MethodHint
    public void onMouse(MouseButtonEvent event) {
        if (event.getButtonState()) {
            // mouse buttons are bound as key codes shifted by -100
            match(event, -100 + event.getButton());
        }
    }

    private static void match(Cancellable event, int key) {
        for (ItemSet binding : listeners) {
            if (binding.allMatch(key)) {
                event.setCanceled(true);
            }
        }
    }
}
