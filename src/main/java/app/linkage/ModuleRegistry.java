package app.linkage;

import java.util.ArrayList;
import java.util.List;

public class ModuleRegistry {

    private final List<DragNode> panels = new ArrayList<>();

    public static <T> T getModule(Class<T> type) {
        return ModuleManager2.getModule(type);
    }

    public List<Module> getModules() {
        return AppController.current.getModuleManager().getModules();
    }

    public void addDefault() {
        for (ModuleCategory category : ModuleCategory.getValues()) {
            if (category == ModuleCategory.swatchC) {
                panels.add(new ModuleSearchPanel());
            } else if (category == ModuleCategory.swatchL) {
                panels.add(new DynamicLinker3());
            } else {
                panels.add(new GamePanel(category));
            }
        }
        panels.add(new ToggleItem());
    }

    public void clear() {
        ModuleManager2.instance.getElements().clear();
    }

    public void prepare() {
        for (DragNode panel : panels) {
            ModuleManager2.registerModule(panel);
        }
    }

    public void finish() {
        for (DragNode panel : panels) {
            if (panel instanceof DynamicLinker3) {
                DynamicLinker3.runTasks();
            } else if (panel instanceof GamePanel && !(panel instanceof ModuleSearchPanel)) {
                ((GamePanel) panel).populate();
            }
        }
    }
}
