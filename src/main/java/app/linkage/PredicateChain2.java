package app.linkage;

class PredicateChain2 extends ShadowPainter {
    final Action predicate;

    @Override
    public boolean isSatisfied() {
        return super.isSatisfied() || predicate.isSatisfied();
    }

    PredicateChain2(double width, double height, Action predicate) {
        super(width, height);
        this.predicate = predicate;
    }
}
