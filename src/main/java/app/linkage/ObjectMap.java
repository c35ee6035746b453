/*
 * lookup passes a key to LinkedSetInvoker with the shared objectMaps object and this handle; keys
 * returns that object's set for the handle.
 */
package app.linkage;

import java.util.Set;

public class ObjectMap extends FeatureFlags {
    public Object lookup(Object key) {
        return LinkedSetInvoker.bindInvoke(AppContext2.instance().objectMaps, handle, key);
    }

    public Set keys() {
        return AppContext2.instance().objectMaps.lookupSet(handle);
    }

    public ObjectMap(Object handle) {
        super(handle);
    }
}
