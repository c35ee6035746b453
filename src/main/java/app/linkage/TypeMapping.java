/*
 * Abstract registry mapping a BaseLink type to a chosen subtype, which subclasses fill in through
 * setup. Mapping the same type again replaces its entry, and getMapped returns null for a type
 * that was never mapped.
 */
package app.linkage;

import java.util.HashMap;
import java.util.Map;

public abstract class TypeMapping {
    private int level;
    private Map<Class, Class> typeMap = new HashMap();
    private static boolean initialized = false;

    public static boolean isInitialized() {
        return TypeMapping.initialized;
    }

    public static void setInitialized(final boolean initialized) {
        TypeMapping.initialized = initialized;
    }

    public static boolean isNotInitialized() {
        return !isInitialized();
    }

    public TypeMapping(final int level) {
        this.level = level;
    }

    protected abstract void setup();

    public <T extends BaseLink, O extends T> void map(final Class<T> from, final Class<O> to) {
        this.typeMap.put(from, to);
    }

    public Class getMapped(final Class type) {
        return this.typeMap.get(type);
    }
    
    static {
        if (isNotInitialized()) {
            setInitialized(true);
        }
    }
}
