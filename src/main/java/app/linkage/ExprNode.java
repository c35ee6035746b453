/*
 * Hands this builder to factory methods that turn it into a query or a filter builder.
 */
package app.linkage;

public class ExprNode extends BaseBuilder<ExprNode> {
    public NearbyQuery toOutput() {
        return NearbyPlaces.of(this);
    }

    public ClassFilterBuilder toMeta() {
        return BuildResult.of(this);
    }
}
