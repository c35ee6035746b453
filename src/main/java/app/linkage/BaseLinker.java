/*
 * Adds nothing to BaseLink; the constructor only passes the target class up.
 */
package app.linkage;

public class BaseLinker extends BaseLink {
    public BaseLinker(Class<?> target) {
        super(target);
    }
}
