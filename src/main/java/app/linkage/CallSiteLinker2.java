package app.linkage;

/** A provider registrar with nothing to register: no provider of its own is known. */
public final class CallSiteLinker2 {
    private CallSiteLinker2() {
    }

    static void register() {
    }
}
