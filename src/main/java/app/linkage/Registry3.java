/*
 * A single shared instance hands out builders, and each call returns a new object; filterBuilder
 * and newBuilder both delegate to classFilter, so all three give a fresh ClassFilterBuilder.
 */
package app.linkage;

/** Hands out the builders of the search and target providers. */
public class Registry3 {
    private static final Registry3 INSTANCE = new Registry3();

    public static Registry3 instance() {
        return INSTANCE;
    }

    public NearbyQuery nearbyQuery() {
        return new NearbyQuery();
    }

    public ClassFilterBuilder classFilter() {
        return new ClassFilterBuilder();
    }

    public ClassFilterBuilder filterBuilder() {
        return classFilter();
    }

    public ClassFilterBuilder newBuilder() {
        return classFilter();
    }
}
