package app.linkage;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The field side of the bridge that the add-on's accessors fall back on when they hold no
 * reflective handle of their own. The maker's native library that served it is not here; this
 * replacement binds each accessor id to its field by reflection and reads and writes through it.
 */
public final class Game {
    private static Game game;

    public final GlCommands stateManager = new GlCommands();
    public final GameLinks world = new GameLinks();
    public final GameLinks timer = new GameLinks();

    public static synchronized Game getInstance() {
        if (game == null) game = new Game();
        return game;
    }
    private static final Map<Integer, Field> fields = new ConcurrentHashMap<>();

    private Game() {
    }

    public static void t(int id, Class<?> owner, String name, String descriptor, boolean readOnly) {
        u(id, owner, name, descriptor, readOnly);
    }

    public static void u(int id, Class<?> owner, String name, String descriptor, boolean readOnly) {
        Field byName = null;
        for (Class<?> c = owner; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!f.getName().equals(name)) {
                    continue;
                }
                if (f.getType().descriptorString().equals(descriptor)) {
                    bind(id, f);
                    return;
                }
                if (byName == null) {
                    byName = f;
                }
            }
        }
        if (byName == null) {
            throw new NoSuchFieldError(owner.getName() + "." + name);
        }
        bind(id, byName);
    }

    private static void bind(int id, Field f) {
        f.setAccessible(true);
        fields.put(id, f);
    }

    public static String gfn(int id) {
        return field(id).getName();
    }

    private static Field field(int id) {
        Field f = fields.get(id);
        if (f == null) {
            throw new IllegalStateException("field " + id + " is not bound");
        }
        return f;
    }

    private static Object get(int id, Object obj) {
        try {
            return field(id).get(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(int id, Object obj, Object value) {
        Field f = field(id);
        try {
            if (Modifier.isFinal(f.getModifiers())) {
                throw new IllegalStateException("field " + f.getName() + " is final");
            }
            f.set(obj, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean v(int id, Object obj) { return (Boolean) get(id, obj); }
    public static char w(int id, Object obj) { return (Character) get(id, obj); }
    public static short x(int id, Object obj) { return ((Number) get(id, obj)).shortValue(); }
    public static int y(int id, Object obj) { return ((Number) get(id, obj)).intValue(); }
    public static long z(int id, Object obj) { return ((Number) get(id, obj)).longValue(); }
    public static float aa(int id, Object obj) { return ((Number) get(id, obj)).floatValue(); }
    public static double bb(int id, Object obj) { return ((Number) get(id, obj)).doubleValue(); }
    public static Object cc(int id, Object obj) { return get(id, obj); }
    public static boolean[] dd(int id, Object obj) { return (boolean[]) get(id, obj); }
    public static char[] ee(int id, Object obj) { return (char[]) get(id, obj); }
    public static short[] ff(int id, Object obj) { return (short[]) get(id, obj); }
    public static int[] gg(int id, Object obj) { return (int[]) get(id, obj); }
    public static long[] hh(int id, Object obj) { return (long[]) get(id, obj); }
    public static byte[] hhh(int id, Object obj) { return (byte[]) get(id, obj); }
    public static float[] ii(int id, Object obj) { return (float[]) get(id, obj); }
    public static double[] jj(int id, Object obj) { return (double[]) get(id, obj); }
    public static Object[] kk(int id, Object obj) { return (Object[]) get(id, obj); }

    public static void ll(int id, Object obj, boolean value) { set(id, obj, value); }
    public static void mm(int id, Object obj, char value) { set(id, obj, value); }
    public static void nn(int id, Object obj, short value) { set(id, obj, value); }
    public static void oo(int id, Object obj, int value) { set(id, obj, value); }
    public static void pp(int id, Object obj, long value) { set(id, obj, value); }
    public static void qq(int id, Object obj, float value) { set(id, obj, value); }
    public static void rr(int id, Object obj, double value) { set(id, obj, value); }
    public static void ss(int id, Object obj, Object value) { set(id, obj, value); }
    public static void tt(int id, Object obj, boolean[] value) { set(id, obj, value); }
    public static void uu(int id, Object obj, char[] value) { set(id, obj, value); }
    public static void vv(int id, Object obj, short[] value) { set(id, obj, value); }
    public static void ww(int id, Object obj, int[] value) { set(id, obj, value); }
    public static void xx(int id, Object obj, long[] value) { set(id, obj, value); }
    public static void yy(int id, Object obj, float[] value) { set(id, obj, value); }
    public static void zz(int id, Object obj, double[] value) { set(id, obj, value); }
    public static void aaa(int id, Object obj, Object[] value) { set(id, obj, value); }
}
