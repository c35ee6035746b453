/*
 * Wraps a handle; setGlobal applies a float through callSiteBinder2 and uses no instance's handle.
 */
package app.linkage;

public class ScalarHandle extends LinkFlags {
    public ScalarHandle(Object handle) {
        super(handle);
    }

    public static void setGlobal(float alpha) {
        LinkedPropertyHolder.applyFloatTo(AppContext2.getInstance().callSiteBinder2, alpha);
    }
}
