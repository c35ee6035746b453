/*
 * Passes a typed character and key code first to ModuleManager2.instance.keyTyped. Then, only when
 * an active screen is set, it passes them to each of that screen's char listeners.
 */
package app.linkage;

public class KeyEventBroadcaster
{
    public static void broadcastKey(char c, int keyCode) {
        ModuleManager2 mgr = AppController.current.getModuleManager().getModule(ModuleManager2.class);
        ModuleManager2.instance.keyTyped(c, keyCode);
        if (ModuleManager2.activeScreen == null) {
            return;
        }
        for (final CharListener cl : ModuleManager2.activeScreen.getCharListeners()) {
            cl.onChar(c, keyCode);
        }
    }
}
