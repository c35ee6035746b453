/*
 * create unwraps origin, target, size, ray and entity to their handles, hands them in that order
 * to ResourceFactory with the shared recordFactories object, and wraps what it returns.
 */
package app.linkage;

public class RecordFactory extends FeatureFlags {
    public static RecordFactory create(Vec32 origin, Vec32 target, SizeRef size, Ray ray, Entity2 entity) {
        Object created = ResourceFactory.create(AppContext2.instance().recordFactories, origin.getHandle(), target.getHandle(), size.getHandle(), ray.getHandle(), entity.getHandle());
        return new RecordFactory(created);
    }

    public RecordFactory(Object handle) {
        super(handle);
    }
}
