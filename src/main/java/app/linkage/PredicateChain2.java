/*
 * A shadow painter that counts as satisfied when its own check passes; only if that fails does it
 * ask the wrapped Component2.
 */
package app.linkage;

class PredicateChain2 extends ShadowPainter {
    final Component2 predicate;

    @Override
    public boolean isSatisfied() {
        return super.isSatisfied() || predicate.isSatisfied();
    }

    PredicateChain2(double width, double height, Component2 predicate) {
        super(width, height);
        this.predicate = predicate;
    }
}
