/*
 * A fire() override that runs a fixed series of side effects before handing off to the base
 * fire(). It first acts on a pending disable request from the current AppController, then sets
 * Config2.active when the general settings are active. It may then flush a module, and finally
 * resets the current shader program id. All instances share one static listener counter. A static
 * disabled flag starts as true.
 */
package app.linkage;

public class EventHub extends BaseEvent {

    /**
     * One counter for the whole class: getListeners on any instance and the static
     * getEventListeners return this same object.
     */
    private static final UsageCounter listeners;
    private static boolean disabled;
    public static final TaskExecutor defaultHandler = new TaskExecutor();
    public static final TaskExecutor sharedHandler;

    // Returns the exception unchanged so callers can rethrow it.
    private static Exception wrapException(Exception e) {
        return e;
    }

    @Override
    public UsageCounter getListeners() {
        return EventHub.listeners;
    }

    static {
        // The class starts out disabled, so isEnabled returns false until a caller runs
        // setDisabled(false).
        EventHub.setDisabled(true);
        sharedHandler = new TaskExecutor();
        listeners = new UsageCounter();
    }

    @Override
    public boolean fire() {
        try {
            try {
                // The request is cleared only after disableModule returns, so if disableModule
                // throws, the flag stays set for the next fire.
                if(AppController.current.isDisableRequested()) {
                    ModuleManager2.instance.disableModule();
                    AppController.current.setDisableRequested(false);
                }
            }
            catch(Exception e2) {
                throw EventHub.wrapException(e2);
            }

            try {
                if(Settings.getGeneral().isActive()) {
                    Config2.active = true;
                }
            }
            catch(Exception e3) {
                throw EventHub.wrapException(e3);
            }

            // A flush needs one of flags 163, 162 or 161, and flag 36. The instance must also
            // implement FlushOnFire, and the display setting must be selected.
            if((ReflectionBootstrap.isFlagSet(163)) || (ReflectionBootstrap.isFlagSet(162)) || (ReflectionBootstrap.isFlagSet(161))) {
                if(ReflectionBootstrap.isFlagSet(36)) {
                    if((this instanceof FlushOnFire) && (Settings.getDisplay().isSelected())) {
                        AppController.current.getModuleManager().getModule(ModuleManager2.class).flush();
                    }
                }
            }

            ShaderProgram.setCurrentProgramId(-1);
        }
        catch(Exception e1) {
            AppController.reportError(e1);
        }

        return super.fire();
    }

    public static UsageCounter getEventListeners() {
        return EventHub.listeners;
    }

    public static boolean isDisabled() {
        return EventHub.disabled;
    }

    public static boolean isEnabled() {
        return !EventHub.isDisabled();
    }

    public static void setDisabled(boolean flag) {
        EventHub.disabled = flag;
    }
}
