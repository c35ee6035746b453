/*
 * Gathers the on-screen panels: one per category, a fixed set of screens, and one for each
 * Descriptor2 module whose type is a DragNode. prepare registers the gathered panels with
 * ModuleManager2, and finish then runs their setup. Both act only on what addDefault has already
 * added, so each does nothing before addDefault has run.
 */
package app.linkage;

import java.util.ArrayList;
import java.util.List;

public class ModuleRegistry {

    private final List<DragNode> panels = new ArrayList<>();

    /**
     * Searches ModuleManager2's registered elements, not the module list.
     */
    public static <T> T getModule(Class<T> type) {
        return ModuleManager2.getModule(type);
    }

    public List<Module> getModules() {
        return AppController.current.getModuleManager().getModules();
    }

    public void addDefault() {
        for (ModuleCategory category : ModuleCategory.getValues()) {
            // Categories swatchC and swatchL get their own panel types; every other category gets
            // a GamePanel.
            if (category == ModuleCategory.swatchC) {
                panels.add(new ModuleSearchPanel());
            } else if (category == ModuleCategory.swatchL) {
                panels.add(new DynamicLinker3());
            } else {
                panels.add(new GamePanel(category));
            }
        }
        panels.add(new ToggleItem());
        // The same pages instance is registered on its own and also passed to TitledEntity.
        MenuScreen3 pages = new MenuScreen3();
        panels.add(pages);
        panels.add(new TitledEntity(pages));
        panels.add(new TreePageAnimator());
        panels.add(new GameStage());
        panels.add(new GameScreen3());
        panels.add(new SceneView2());
        panels.add(new LayoutPanel());
        panels.add(new TrackerSet());
        panels.add(new Check());
        for (Module module : getModules()) {
            if (module instanceof Descriptor2) {
                Class<?> type = ((Descriptor2) module).getType();
                // A descriptor whose type is null, or is not a DragNode, adds no panel.
                if (type != null && DragNode.class.isAssignableFrom(type)) {
                    panels.add(createElement(type));
                }
            }
        }
    }

    /** The on-screen element that a descriptor shows, built from its no-argument constructor. */
    private static DragNode createElement(Class<?> type) {
        try {
            return (DragNode) type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            // Any failure to build the element is rethrown with the type's name, which stops
            // addDefault partway through.
            throw new IllegalStateException(type.getName(), e);
        }
    }

    public void clear() {
        // Empties every element registered with ModuleManager2, not only these panels. The panels
        // list itself is kept, so prepare can register them again.
        ModuleManager2.instance.getElements().clear();
    }

    public void prepare() {
        for (DragNode panel : panels) {
            ModuleManager2.registerModule(panel);
        }
    }

    public void finish() {
        for (DragNode panel : panels) {
            // runTasks is static and runs once for each DynamicLinker3 panel. A ModuleSearchPanel
            // is never populated, even if it is a GamePanel.
            if (panel instanceof DynamicLinker3) {
                DynamicLinker3.runTasks();
            } else if (panel instanceof GamePanel && !(panel instanceof ModuleSearchPanel)) {
                ((GamePanel) panel).populate();
            }
        }
    }
}
