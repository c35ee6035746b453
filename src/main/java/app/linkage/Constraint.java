package app.linkage;

import java.util.HashMap;
import java.util.Map;

/**
 * The type a value may have at one point of a method: one class of the class model, or a special
 * value. ANY is not yet known, NONE is a conflict; two constraints meet in {@link #intersect}.
 */
public class Constraint {
    public static final Constraint ANY = new Constraint(null);
    public static final Constraint NONE = new Constraint(null);
    public static final Constraint OBJECT = named("java.lang.Object");
    public static final Constraint EMPTY = OBJECT;
    public static final Constraint CLONEABLE = named("java.lang.Cloneable");
    public static final Constraint SERIALIZABLE = named("java.io.Serializable");

    private final Operand operand;

    protected Constraint(Operand operand) {
        this.operand = operand;
    }

    public static Constraint of(Operand operand) {
        return new Constraint(operand);
    }

    private static Constraint named(String name) {
        try {
            return of(ClassPool.getDefault().get(name));
        } catch (ReflectionException e) {
            return of(new Operand(name));
        }
    }

    public Operand resolve() {
        return operand;
    }

    public boolean isSimple() {
        return operand != null && operand.getName().endsWith("[]");
    }

    public int getDepth() {
        if (operand == null) {
            return 0;
        }
        String name = operand.getName();
        int depth = 0;
        while (name.endsWith("[]")) {
            name = name.substring(0, name.length() - 2);
            depth++;
        }
        return depth;
    }

    public Constraint unwrap() {
        if (!isSimple()) {
            return null;
        }
        ClassPool pool = operand.getPool() == null ? ClassPool.getDefault() : operand.getPool();
        String name = operand.getName();
        try {
            return of(pool.get(name.substring(0, name.length() - 2)));
        } catch (ReflectionException e) {
            throw new RuntimeException(e);
        }
    }

    public boolean isStable() {
        return operand != null;
    }

    public int getKind() {
        return operand != null && (operand.getName().equals("long") || operand.getName().equals("double")) ? 2 : 1;
    }

    boolean consumeChanged() {
        return false;
    }

    /** True if a value of type c may be stored where this type is expected. */
    public boolean subsetOf(Constraint c) {
        if (equals(c)) {
            return true;
        }
        if (operand == null || c == null || c.resolve() == null) {
            return false;
        }
        return c.resolve().isSubclassOf(operand) || (OBJECT.equals(this) && c.isStable());
    }

    public Constraint intersect(Constraint c) {
        if (c == this || c == null || c == ANY) {
            return this;
        }
        if (this == ANY) {
            return c;
        }
        if (this == NONE || c == NONE || operand == null || c.resolve() == null) {
            return NONE;
        }
        if (c instanceof ClauseSet) {
            return c.intersect(this);
        }
        if (subsetOf(c)) {
            return this;
        }
        if (c.subsetOf(this)) {
            return c;
        }
        Map<String, Operand> common = combineEntries(collectLeaves(operand, null), collectLeaves(c.resolve(), null));
        if (common.isEmpty()) {
            return OBJECT;
        }
        Operand nearest = null;
        for (Operand candidate : common.values()) {
            if (nearest == null || candidate.isSubclassOf(nearest)) {
                nearest = candidate;
            }
        }
        return of(nearest);
    }

    /**
     * The operand and every class it extends but java.lang.Object, keyed by name, added to map (a
     * new map if null).
     */
    static Map<String, Operand> collectLeaves(Operand operand, Map<String, Operand> map) {
        if (map == null) {
            map = new HashMap<>();
        }
        try {
            for (Operand c = operand; c != null; c = c.getSuperclass()) {
                if (!c.getName().equals("java.lang.Object")) {
                    map.put(c.getName(), c);
                }
            }
        } catch (ReflectionException e) {
            // a class that cannot be read ends the chain
        }
        return map;
    }

    /** The entries whose names both maps hold. */
    static Map<String, Operand> combineEntries(Map<String, Operand> first, Map<String, Operand> second) {
        Map<String, Operand> common = new HashMap<>();
        for (Map.Entry<String, Operand> entry : first.entrySet()) {
            if (second.containsKey(entry.getKey())) {
                common.put(entry.getKey(), entry.getValue());
            }
        }
        return common;
    }

    static String withDepth(String name, int depth) {
        StringBuilder sb = new StringBuilder(name);
        for (int i = 0; i < depth; i++) {
            sb.append("[]");
        }
        return sb.toString();
    }

    static boolean isSameOperand(Operand a, Operand b) {
        return a == b || (a != null && b != null && a.getName().equals(b.getName()));
    }

    /** The element type of an array type, with every dimension removed. */
    static Constraint baseOf(Constraint c) {
        while (c.isSimple()) {
            c = c.unwrap();
        }
        return c;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Constraint) || obj instanceof ClauseSet || obj instanceof DepthWrapper) {
            return false;
        }
        Operand other = ((Constraint) obj).operand;
        return operand != null && other != null && operand.getName().equals(other.getName());
    }

    @Override
    public int hashCode() {
        return operand == null ? System.identityHashCode(this) : operand.getName().hashCode();
    }

    @Override
    public String toString() {
        if (this == ANY) {
            return "any";
        }
        if (this == NONE) {
            return "none";
        }
        return operand.getName();
    }
}
