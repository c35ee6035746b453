package app.linkage;

/** Hidden block providers that the hardness orderings are bound to. */
public final class ReflectiveLinker32 {
    public static final Account2 blockRules = ConstantBootstrap.hidden("blockRules");
    public static final Account2 ruleOrder = ConstantBootstrap.hidden("ruleOrder");

    private ReflectiveLinker32() {
    }

    static void registerRules() {
        ProviderRegistry.register(blockRules);
        ProviderRegistry.register(ruleOrder);
    }
}
