/*
 * Builds one fixed list of modules in the constructor and answers lookups over it by class or by
 * name. Every lookup scans the list from the start and returns the first match, so the order of
 * the list settles which module a query finds. The order also settles the order in which
 * initModules prepares each module and switches on the always-on ones.
 */
package app.linkage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Creates every module and on-screen element of the add-on and finds them by class or name. */
public class ModuleManager {
    /**
     * getModules hands out this same list, so a caller that adds or removes entries changes what
     * every later lookup sees.
     */
    private final List<Module> modules = new ArrayList<>();

    public ModuleManager() {
        // addAll copies the fixed-size Arrays.asList view into the ArrayList, so the module list
        // can still grow or shrink afterwards.
        modules.addAll(Arrays.asList(
                new HudModule(),
                new NametagRenderer(),
                new HeldItemRenderer(),
                new ArrowRotateModule(),
                new SpeedGraphHud(),
                new EntityHighlighter(),
                new MovementState(),
                new Car(),
                new ChanceMeter(),
                new GainController(),
                new PacketCancelModule(),
                new SpeedLimiter(),
                new TintOverlay(),
                new ToggleState(),
                new IndyLinker(),
                new SortPanel(),
                new RandomToggle(),
                new EventRouter(),
                new EntityEsp2(),
                new BoatSpawnCheck(),
                new NameTagsModule(),
                new EntityEsp(),
                new ProfilerOverlay(),
                new SimulationControls(),
                new TextStyle2(),
                new DaylightCycle(),
                new HeldItemRenderer2(),
                new ActionScheduler(),
                new AutoArmor(),
                new GridSolver(),
                new StatusLabelModule(),
                new SkillAutomator(),
                new SpeedModule2(),
                new CameraController(),
                new NameTagRenderer(),
                new ImpactTracker(),
                new BoundingBoxModule(),
                new TargetOverlay(),
                new ThemedPanel2(),
                new OverlayRenderer(),
                new PathfinderModule(),
                new TrajectoryRenderer(),
                new EntityArrows(),
                new ReflectBridge6(),
                new ReflectiveBridge10(),
                new InputRouter(),
                new WatchSettings(),
                new QueryDefaults()
        ));
    }

    public List<Module> getModules() {
        return modules;
    }

    /**
     * Uses isInstance, so a supertype also matches: asking for Module.class returns the HudModule,
     * because it comes first. Returns null when nothing matches.
     */
    public <T> T getModule(Class<T> type) {
        for (Module module : modules) {
            if (type.isInstance(module)) {
                return type.cast(module);
            }
        }
        return null;
    }

    /**
     * Case-insensitive, so "hudmodule" matches "HudModule". A null name matches nothing and gives
     * null.
     */
    public Module getModuleByName(String name) {
        for (Module module : modules) {
            if (module.getName().equalsIgnoreCase(name)) {
                return module;
            }
        }
        return null;
    }

    public List<String> getNames() {
        // A new list is built on each call, so changing it leaves the modules untouched.
        List<String> names = new ArrayList<>();
        for (Module module : modules) {
            names.add(module.getName());
        }
        return names;
    }

    public boolean isEnabled(Class<? extends Module> type) {
        // An absent module counts as disabled instead of raising an error.
        Module module = getModule(type);
        return module != null && module.isEnabled();
    }

    /** Whether another module that works on the same things is busy now, so this one waits. */
    public boolean isBlocked(Class<? extends Module> type) {
        for (Module module : modules) {
            // A module of the asked type, or of any subtype of it, never blocks itself. Any other
            // module blocks only when all three hold: it is Toggleable, it is enabled, and it
            // reports isActive.
            if (!type.isInstance(module) && module instanceof Toggleable && module.isEnabled() && ((Toggleable) module).isActive()) {
                return true;
            }
        }
        return false;
    }

    /** The names of the modules, one a line. */
    public String getText() {
        // Every name ends with a newline, the last one included. With no modules the result is the
        // empty string.
        StringBuilder text = new StringBuilder();
        for (String name : getNames()) {
            text.append(name).append('\n');
        }
        return text.toString();
    }

    public void initStrings() {
    }

    /** Prepares every module and switches on the modules that are always on. */
    public void initModules() {
        // Runs in list order, and each module gets initLayers before it may be enabled. An
        // always-on module therefore registers with the Dispatcher and runs onEnable while modules
        // later in the list have not yet had initLayers.
        for (Module module : modules) {
            module.initLayers();
            if (module.isAlwaysEnabled()) {
                module.setEnabled(true);
            }
        }
    }
}
