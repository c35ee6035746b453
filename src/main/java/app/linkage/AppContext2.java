/*
 * Keeps one lazily made instance with a public field per link object, and static helpers that find
 * on-screen elements through ModuleManager2. A static table maps invoker ids to reflected
 * constructors and methods: a and b bind an id by owner, name and descriptor, and the other static
 * methods look the id up, invoke it and cast or unbox the result to their return type. An id must
 * be bound before it is called, or the call throws IllegalStateException. Exceptions thrown by the
 * target reach the caller unwrapped.
 */
package app.linkage;

import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registry of the add-on's links into the game and of its on-screen elements. Minimal: only
 * what the controller's start-up reads.
 */
public class AppContext2 {
    /**
     * Set once, under the class lock in getInstance, and read only there.
     */
    private static AppContext2 links;

    public final ReflectiveBinder2 teamData = new ReflectiveBinder2();
    public final ReflectiveBinder playerFactory = new ReflectiveBinder();
    public final DynamicBridge11 floatSetterLinker = new DynamicBridge11();
    public final DynamicBridge10 callLinker = new DynamicBridge10();
    public final ReflectiveFloatReader scaleValue = new ReflectiveFloatReader();
    public final LinkedFieldAccessor linkedFieldAccessor = new LinkedFieldAccessor();
    public final ResourceFactory recordFactories = new ResourceFactory();
    public final LinkedSetInvoker objectMaps = new LinkedSetInvoker();
    public final LinkedPropertyHolder callSiteBinder2 = new LinkedPropertyHolder();
    public final ReflectiveFloatBinding2 floatSlots = new ReflectiveFloatBinding2();
    public final SiteLinker2 root = new SiteLinker2();
    public final ReflectiveLinker13 reflectiveLinker13 = new ReflectiveLinker13();
    public final GameLinks directions = new GameLinks();
    public final GameLinks nodes = new GameLinks();
    public final GameLinks doubleSlots = new GameLinks();
    public final GameLinks stringSlots = new GameLinks();
    public final GameLinks longSlots = new GameLinks();
    public final GameLinks charsLinker = new GameLinks();
    public final GameLinks comparison = new GameLinks();
    public final GameLinks methodLinker5 = new GameLinks();
    public final GameLinks dynamicAccessor = new GameLinks();
    public final GameLinks db = new GameLinks();
    public final GameLinks styledRecord = new GameLinks();

    /** The links into the game's members that the wrappers forward to, made on first use. */
    public static synchronized AppContext2 getInstance() {
        // Because the method is synchronized, first calls made at the same time still build only
        // one instance.
        if (links == null) links = new AppContext2();
        return links;
    }

    public static AppContext2 instance() {
        return getInstance();
    }
    /**
     * Volatile, so a waiting thread sees the flag that initModules sets on another thread.
     */
    public static volatile boolean initialized;
    public BooleanSetting fadeSetting;
    private ConfigItem<?, ?> setting;

    /** Prepares the links into the game; run in the background while the controller waits. */
    public static void initModules() {
        initialized = true;
    }

    /** The on-screen elements. */
    public static List<DragNode> getAllModules() {
        return ModuleManager2.instance.getElements();
    }

    /** The registered module of the given type, or null. */
    public static <T> T getModule(Class<T> type) {
        return ModuleManager2.getModule(type);
    }

    /** Switches the registered on-screen element of the given type on or off, when there is one. */
    public static void setModuleEnabled(Class<?> type, boolean enabled) {
        Object element = ModuleManager2.getModule(type);
        // A null or non-DragNode result is ignored.
        if (element instanceof DragNode) ((DragNode) element).setEnabled(enabled);
    }

    /** The on-screen element with the given title, or null. */
    public static DragNode getModuleByName(String name) {
        for (DragNode element : getAllModules()) {
            // Titles are compared case-sensitively, and the first match in list order wins.
            if (element.getTitle().equals(name)) return element;
        }
        return null;
    }

    public ConfigItem<?, ?> getSetting() {
        return setting;
    }

    /**
     * Shared by all threads, hence concurrent; binding an id again replaces its earlier entry.
     */
    private static final Map<Integer, Executable> methods = new ConcurrentHashMap<>();

    /*
     * The method side of the bridge that the add-on's invokers fall back on when they hold no
     * delegate of their own. The maker's native library that served it is not here; this
     * replacement binds each invoker id to its method or constructor by reflection and calls it.
     */
    public static void a(int id, Class<?> owner, String name, String descriptor, boolean varArgs) {
        // a searches for a static method and b for an instance one; for a constructor this flag
        // plays no part.
        bindMethod(id, owner, name, descriptor, true);
    }

    public static void b(int id, Class<?> owner, String name, String descriptor, boolean varArgs) {
        bindMethod(id, owner, name, descriptor, false);
    }

    private static void bindMethod(int id, Class<?> owner, String name, String descriptor, boolean isStatic) {
        // A constructor's descriptor is built with a void return, as in the class file: one taking
        // an int and a String gives (ILjava/lang/String;)V. If none matches, the search goes on
        // among declared methods, where reflection lists no <init>, so it ends in
        // NoSuchMethodError.
        if (name.equals("<init>")) {
            for (Constructor<?> c : owner.getDeclaredConstructors()) {
                if (MethodType.methodType(void.class, c.getParameterTypes()).toMethodDescriptorString().equals(descriptor)) {
                    // Lets private and package-private members be called later without an access
                    // error.
                    c.setAccessible(true);
                    methods.put(id, c);
                    return;
                }
            }
        }
        // Walks up through the superclasses so an inherited method is found; interfaces are not
        // searched, and the first match, nearest the owner, wins.
        for (Class<?> c = owner; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && Modifier.isStatic(m.getModifiers()) == isStatic
                        && MethodType.methodType(m.getReturnType(), m.getParameterTypes()).toMethodDescriptorString().equals(descriptor)) {
                    m.setAccessible(true);
                    methods.put(id, m);
                    return;
                }
            }
        }
        throw new NoSuchMethodError(owner.getName() + "." + name + descriptor);
    }

    private static Executable bound(int id) {
        Executable e = methods.get(id);
        if (e == null) {
            // A call made before binding fails here with the id in its message.
            throw new IllegalStateException("method " + id + " is not bound");
        }
        return e;
    }

    public static String gmn(int id) {
        return bound(id).getName();
    }

    public static Object ccc(int id, Class<?> owner, Object[] args) {
        try {
            // Primitive arguments must be boxed in args; reflection unboxes them to the parameter
            // types.
            return ((Constructor<?>) bound(id)).newInstance(args);
        } catch (InvocationTargetException e) {
            // The target's own exception is rethrown as it is, checked or not, so the caller sees
            // what the target threw.
            throw AppContext2.<RuntimeException>sneaky(e.getCause());
        } catch (ReflectiveOperationException e) {
            // Instantiation and access failures become IllegalStateException; an
            // IllegalArgumentException from arguments that do not fit is unchecked and passes
            // through as it is.
            throw new IllegalStateException(e);
        }
    }

    public static Object jjj(int id, Object self, Object[] args) {
        try {
            // self is ignored for a static method and may be null there; for an instance method it
            // must be an instance of the declaring class.
            return ((Method) bound(id)).invoke(self, args);
        } catch (InvocationTargetException e) {
            throw AppContext2.<RuntimeException>sneaky(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneaky(Throwable t) throws T {
        // The cast is erased, so the original throwable leaves unwrapped while the compiler treats
        // it as unchecked; the return type only lets callers write throw.
        throw (T) t;
    }

    /**
     * bbb and c drop the result. d to j unbox it: an int-returning method gives an Integer that g
     * turns back into an int, and calling one whose type does not fit the result throws
     * ClassCastException.
     */
    public static void bbb(int id, Object self, Object[] args) { jjj(id, self, args); }
    public static void c(int id, Object self, Object[] args) { jjj(id, self, args); }
    public static boolean d(int id, Object self, Object[] args) { return (Boolean) jjj(id, self, args); }
    public static char e(int id, Object self, Object[] args) { return (Character) jjj(id, self, args); }
    public static short f(int id, Object self, Object[] args) { return (Short) jjj(id, self, args); }
    public static byte ddd(int id, Object self, Object[] args) { return (Byte) jjj(id, self, args); }
    public static int g(int id, Object self, Object[] args) { return (Integer) jjj(id, self, args); }
    public static long h(int id, Object self, Object[] args) { return (Long) jjj(id, self, args); }
    public static float i(int id, Object self, Object[] args) { return (Float) jjj(id, self, args); }
    public static double j(int id, Object self, Object[] args) { return (Double) jjj(id, self, args); }
    public static Object k(int id, Object self, Object[] args) { return jjj(id, self, args); }
    /**
     * l to s cast the returned array to their own array type.
     */
    public static boolean[] l(int id, Object self, Object[] args) { return (boolean[]) jjj(id, self, args); }
    public static char[] m(int id, Object self, Object[] args) { return (char[]) jjj(id, self, args); }
    public static short[] n(int id, Object self, Object[] args) { return (short[]) jjj(id, self, args); }
    public static int[] o(int id, Object self, Object[] args) { return (int[]) jjj(id, self, args); }
    public static long[] p(int id, Object self, Object[] args) { return (long[]) jjj(id, self, args); }
    public static float[] q(int id, Object self, Object[] args) { return (float[]) jjj(id, self, args); }
    public static double[] r(int id, Object self, Object[] args) { return (double[]) jjj(id, self, args); }
    public static Object[] s(int id, Object self, Object[] args) { return (Object[]) jjj(id, self, args); }
}
