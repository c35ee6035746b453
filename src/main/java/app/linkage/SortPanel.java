package app.linkage;

import java.util.ArrayList;
import java.util.List;

/** Lists the add-on's enabled modules by name, sorted, as the text shown beside the game. */
public class SortPanel extends Module {
    public SortPanel() {
        super("Status", -1, ModuleCategory.MISC);
    }

    public String getText() {
        List<String> names = new ArrayList<>();
        for (Module module : AppController.current.getModuleManager().getModules()) {
            if (module != this && module.isEnabled()) {
                names.add(module.getName());
            }
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return String.join(", ", names);
    }
}
