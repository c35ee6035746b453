/*
 * A ShadowBox made from a parent and a target, with nothing added.
 */
package app.linkage;

public class ShadowBox2 extends ShadowBox {

    public ShadowBox2(Component2 parent, Component2 target) {
        super(parent, target);
    }
}
