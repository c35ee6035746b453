package app.linkage;

/** Opens the add-on's screen, its module pages, when the menu key is pressed, and closes it when the key is pressed again. */
public class ScreenListener implements Bindings {
    @MethodHint
    public void onKey(KeyEvent event) {
        if (event.getKey() <= 0 || !event.isDown()) {
            return;
        }
        if (!AppController.current.getConfig().menuIcon.getItemSet().allMatch(event.getKey())) {
            return;
        }
        ModuleManager2 screens = ModuleManager2.instance;
        if (screens.isEnabled()) {
            screens.close();
        } else {
            MenuScreen3 pages = ModuleManager2.getModule(MenuScreen3.class);
            if (pages != null) {
                screens.open(pages);
            }
        }
    }
}
