/*
 * Passes name, group, description and an optional type straight to Descriptor2 and adds nothing of
 * its own.
 */
package app.linkage;

public class BaseHook extends Descriptor2 {
    public BaseHook(String name, Defaults group, String description, Class<?> type) {
        super(name, group, description, type);
    }

    public BaseHook(String name, Defaults group, String description) {
        super(name, group, description);
    }
}
