/*
 * Builds five hidden accounts, each carrying its name twice and the HIDDEN flag, and registers
 * them with the provider registry.
 */
package app.linkage;

/** Hidden providers that the weight ordering is bound to. */
public final class ConstantBootstrap {
    public static final Account2 hiddenSite = hidden("hiddenSite");
    public static final Account2 toolsSite = hidden("toolsSite");
    public static final Account2 dataSite = hidden("dataSite");
    public static final Account2 bridgeSite = hidden("bridgeSite");
    public static final Account2 cdSite = hidden("cdSite");

    private ConstantBootstrap() {
    }

    static Account2 hidden(String name) {
        // Each one gets an empty third argument and two nulls.
        return new Account2(name, name, "", BuildFlag.HIDDEN, null, null);
    }

    static void registerAll() {
        // The five are registered in the order their fields are declared.
        ProviderRegistry.register(hiddenSite);
        ProviderRegistry.register(toolsSite);
        ProviderRegistry.register(dataSite);
        ProviderRegistry.register(bridgeSite);
        ProviderRegistry.register(cdSite);
    }
}
