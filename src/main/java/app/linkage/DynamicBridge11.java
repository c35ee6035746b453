/*
 * Links at run time to the fields and methods of a type given to BaseLinker, whose names are kept
 * in packed form in the static entries array and decoded and resolved only on first use. Each
 * instance field initializer asks a nameSite method for a member name, and each nameSite method
 * lazily builds a MutableCallSite through bootstrap and caches it in a CallLinkage cell. The first
 * call through such a site reaches link, which resolves a MethodHandle from the trailing long
 * word, installs it as the site's new target and performs that first call. Resolution uses the
 * shared static arrays entries and decodedNames: decode fills decodedNames, and resolveClass,
 * resolveField and resolveMethod then replace the entries slot with the resolved Class, Field or
 * Method. The static call methods are the outside entry points, each forwarding one call to a
 * private wrapper on a given bridge.
 */
package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Reflective links to the members of one target type. Member names are kept encoded and are
 * decoded and resolved to fields, methods and method handles on first use.
 */
public class DynamicBridge11 extends BaseLinker {

    /**
     * Per-entry cache that starts as a packed String and is replaced by a resolved Class, Field or
     * Method once a resolve method has run.
     */
    private static final Object[] entries = new Object[5];
    private static String key;
    /**
     * Decoded text for each entries slot, filled in by decode; a non-null slot makes decode return
     * at once.
     */
    private static final String[] decodedNames = new String[5];
    /**
     * Instance initializers run in textual order after the super constructor, so this field and
     * createHandle are built before readHandle and the handles declared further down.
     */
    private FieldAccessor dequeAccessor = fieldLinkTyped(nameSite0(3881, 319134189755806L), true, Deque.class);
    private ReflectiveInvoker3 createHandle = methodLink(nameSite1(3882, 319134189755806L), false, void.class, new Class[] {});

    static {
        initEntries();
        if (getKey() != null) {
            setKey("");
        }
    }

    /**
     * Slot 1 starts as an already resolved int.class with its name preset, so decode and
     * resolveClass return it directly and never call Class.forName on it.
     */
    private static void initEntries() {
        Object[] values = entries;
        values[0] = "";
        values[1] = int.class;
        decodedNames[1] = "java/lang/Integer";
        values[2] = "";
        values[3] = "";
        values[4] = "";
    }

    /**
     * Returns a member name by calling the call site cached in cell 0, creating that site on the
     * first call.
     */
    private static String nameSite0(int ix, long w) {
        CallLinkage ln = CallLinkage.cells.get(0);
        if (ln == null) {
            try {
                // CallLinkage.site runs the bootstrap handle and checks that the returned site's
                // target has exactly the type nameSiteType, so the invokeExact below can rely on
                // it.
                Object site = CallLinkage.site(siteBootstrap(), MethodHandles.lookup(), "", nameSiteType());
                // keep stores only if the cell is still empty and returns whatever the cell holds,
                // so threads racing on the first call all end up using the same site.
                ln = CallLinkage.keep(0, site, null);
            } catch (LinkageError e) {
                // A failed link is cached as well, so every later call rethrows this same error
                // from get instead of trying to link again.
                ln = CallLinkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact requires the call's static type to be exactly (int, long)String, which
            // is why the result is cast to String and the arguments keep their int and long types.
            return (String) ((CallSite) ln.get()).getTarget().invokeExact(ix, w);
        } catch (Throwable t) {
            // pass rethrows the original throwable unwrapped, including checked exceptions.
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Looks up, once and cached in cell 1, a static method of this class with bootstrap's
     * signature; a ReflectiveOperationException is turned into a LinkageError by failure.
     */
    private static MethodHandle siteBootstrap() {
        CallLinkage ln = CallLinkage.cells.get(1);
        if (ln == null) {
            try {
                MethodHandle h = MethodHandles.lookup().findStatic(DynamicBridge11.class, "", bootstrapType());
                ln = CallLinkage.keep(1, h, null);
            } catch (ReflectiveOperationException e) {
                ln = CallLinkage.keep(1, null, CallLinkage.failure(e));
            } catch (LinkageError e) {
                ln = CallLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) ln.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] q = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, q);
    }

    /**
     * Type shared by every name site: (int, long) returning String.
     */
    private static MethodType nameSiteType() {
        Class<?>[] q = { int.class, long.class };
        return MethodType.methodType(String.class, q);
    }

    /**
     * Same scheme as nameSite0, but uses cell 2.
     */
    private static String nameSite1(int ix, long w) {
        CallLinkage ln = CallLinkage.cells.get(2);
        if (ln == null) {
            try {
                Object site = CallLinkage.site(siteBootstrap(), MethodHandles.lookup(), "", nameSiteType());
                ln = CallLinkage.keep(2, site, null);
            } catch (LinkageError e) {
                ln = CallLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) ln.get()).getTarget().invokeExact(ix, w);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Passes the linked type to BaseLinker; the handle fields are built afterwards by their
     * initializers.
     */
    public DynamicBridge11() {
        super(Constants.linkedType);
    }

    /**
     * Forwards to readHandle, which was linked with no parameters and Constants.resultType as its
     * return type.
     */
    private Object get(Object b) {
        return readHandle.invokeObjectResult(b);
    }

    /**
     * Same scheme as nameSite0, but uses cell 3.
     */
    private static String nameSite2(int ix, long w) {
        CallLinkage ln = CallLinkage.cells.get(3);
        if (ln == null) {
            try {
                Object site = CallLinkage.site(siteBootstrap(), MethodHandles.lookup(), "", nameSiteType());
                ln = CallLinkage.keep(3, site, null);
            } catch (LinkageError e) {
                ln = CallLinkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) ln.get()).getTarget().invokeExact(ix, w);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Holds one lazily created link, either a value or the LinkageError that stopped it, in one of
     * ten shared cells: cells 0 and 2 to 8 belong to the name sites, cell 1 to siteBootstrap and
     * cell 9 to linkBootstrap.
     */
    private static final class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(10);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null means the first stored result wins and later results are
            // discarded.
            cells.compareAndSet(cell, null, new CallLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs a bootstrap handle with (lookup, name, type), requires the result to be a CallSite
         * whose target type equals args[2], passes Errors through and wraps every other throwable
         * in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Checks that the bootstrap takes at least two parameters with a Lookup first, runs it,
         * then passes the result through an identity handle of the class in args[2] so that it is
         * converted to that type or a cast error is thrown.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object value = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(value);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as it is; otherwise the later
         * instanceof checks override the default, so a NoSuchFieldException becomes
         * NoSuchFieldError and an IllegalAccessException becomes IllegalAccessError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError le = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                le = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                le = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                le = new NoSuchFieldError(e.getMessage());
            }
            // The new error's cause is the original cause when there is one, otherwise the
            // reflective exception itself.
            le.initCause(e.getCause() == null ? e : e.getCause());
            return le;
        }

        /**
         * The cast to T is erased, so the throwable leaves unchanged while the compiler treats it
         * as unchecked; the RuntimeException return type only lets callers write throw pass(t).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Makes a MutableCallSite whose first target sends every call to the link method; link then
     * replaces the target with the resolved member handle.
     */
    private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        MutableCallSite cs = new MutableCallSite(type);
        try {
            // The collector gathers all of the site's arguments into one Object[]; for example, a
            // (int, long)String site gets two slots, so a call with (3881, w) reaches the link
            // method as an array of two boxed values.
            MethodHandle target = linkBootstrap().asCollector(Object[].class, type.parameterCount());
            // Binds caller, site, name and type to the link method's leading parameters, leaving
            // only the collected arguments.
            target = MethodHandles.insertArguments(target, 0, caller, cs, name, type);
            // explicitCastArguments converts the Object parameters and result to the site's own
            // types, for example unboxing to int and long and casting the result to String.
            target = MethodHandles.explicitCastArguments(target, type);
            cs.setTarget(target);
            return cs;
        } catch (Exception ex) {
            throw new RuntimeException("" + " : " + name+ " : "+type.toString(), ex);
        }
    }

    /**
     * Each handle field takes its name from a different name site with its own first argument and
     * the same second one; the trailing arguments give the return and parameter classes passed to
     * methodLink.
     */
    private ReflectiveInvoker3 readHandle = methodLink(nameSite2(3883, 319134189755806L),true, Constants.resultType, new Class[0]);

    private ReflectiveInvoker3 scaleHandle = methodLink(nameSite3(3884, 319134189755806L),true, void.class,float.class,float.class,float.class);

    private ReflectiveInvoker3 attachHandle = methodLink(nameSite4(3885, 319134189755806L),true, void.class, new Class[]{Constants.argumentType});

    /**
     * Reads the Deque-typed field described by dequeAccessor from the given object.
     */
    private Object getDeque(Object dR) {
        return dequeAccessor.getObject(dR);
    }

    /**
     * Calls createHandle, which was linked with no parameters and a void result, passing an empty
     * argument array.
     */
    private Object create() {
         return createHandle.invokeConstructorOrSelf(new Object[0]);
     }

    private void attach(Object dR, Object bY) {
        attachHandle.invokeWithoutResult(dR, bY);
    }

    private void scale(Object dR, float x, float y, float z) {
        scaleHandle.invokeWithoutResult(dR, x,y, z);
    }

    private ReflectiveInvoker3 moveHandle = methodLink(nameSite5(3886, 319134189755806L),true, void.class, double.class, double.class, double.class);

    private ReflectiveInvoker3 clearHandle = methodLink(nameSite6(3887, 319134189755806L),true, void.class,new Class[] {});

    private void move(Object dR, double x, double y, double ez) {
        moveHandle.invokeWithoutResult(dR, x, y, ez);
    }

    private ReflectiveInvoker3 detachHandle = methodLink(nameSite7(3888, 319134189755806L),true, void.class,new Class[] {});

    private void clear(Object dR) {
        clearHandle.invokeWithoutResult(dR);
    }

    /**
     * nameSite3 to nameSite7 follow the same scheme as nameSite0 and use cells 4 to 8 in order.
     */
    private static String nameSite3(int ix, long w) {
        CallLinkage ln = CallLinkage.cells.get(4);
        if (ln == null) {
            try {
                Object site = CallLinkage.site(siteBootstrap(), MethodHandles.lookup(), "", nameSiteType());
                ln = CallLinkage.keep(4, site, null);
            } catch (LinkageError e) {
                ln = CallLinkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) ln.get()).getTarget().invokeExact(ix, w);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String nameSite4(int ix, long w) {
        CallLinkage ln = CallLinkage.cells.get(5);
        if (ln == null) {
            try {
                Object site = CallLinkage.site(siteBootstrap(), MethodHandles.lookup(), "", nameSiteType());
                ln = CallLinkage.keep(5, site, null);
            } catch (LinkageError e) {
                ln = CallLinkage.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) ln.get()).getTarget().invokeExact(ix, w);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String nameSite5(int ix, long w) {
        CallLinkage ln = CallLinkage.cells.get(6);
        if (ln == null) {
            try {
                Object site = CallLinkage.site(siteBootstrap(), MethodHandles.lookup(), "", nameSiteType());
                ln = CallLinkage.keep(6, site, null);
            } catch (LinkageError e) {
                ln = CallLinkage.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) ln.get()).getTarget().invokeExact(ix, w);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String nameSite6(int ix, long w) {
        CallLinkage ln = CallLinkage.cells.get(7);
        if (ln == null) {
            try {
                Object site = CallLinkage.site(siteBootstrap(), MethodHandles.lookup(), "", nameSiteType());
                ln = CallLinkage.keep(7, site, null);
            } catch (LinkageError e) {
                ln = CallLinkage.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) ln.get()).getTarget().invokeExact(ix, w);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String nameSite7(int ix, long w) {
        CallLinkage ln = CallLinkage.cells.get(8);
        if (ln == null) {
            try {
                Object site = CallLinkage.site(siteBootstrap(), MethodHandles.lookup(), "", nameSiteType());
                ln = CallLinkage.keep(8, site, null);
            } catch (LinkageError e) {
                ln = CallLinkage.keep(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) ln.get()).getTarget().invokeExact(ix, w);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Looks up, once and cached in cell 9, a static method of this class with link's signature,
     * recording failures the same way as siteBootstrap.
     */
    private static MethodHandle linkBootstrap() {
        CallLinkage ln = CallLinkage.cells.get(9);
        if (ln == null) {
            try {
                MethodHandle h = MethodHandles.lookup().findStatic(DynamicBridge11.class, "", linkType());
                ln = CallLinkage.keep(9, h, null);
            } catch (ReflectiveOperationException e) {
                ln = CallLinkage.keep(9, null, CallLinkage.failure(e));
            } catch (LinkageError e) {
                ln = CallLinkage.keep(9, null, e);
            }
        }
        return (MethodHandle) ln.get();
    }

    private static MethodType linkType() {
        Class<?>[] q = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
        return MethodType.methodType(Object.class, q);
    }

    /**
     * Rethrows the throwable unchanged through the same erased-cast trick as CallLinkage.pass.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable x) throws T {
        throw (T) x;
    }

    public static String getKey() {
        return key;
    }

    private void detach(Object dR) {
        detachHandle.invokeWithoutResult(dR);
    }

    public static void setKey(String key2) {
        key=key2;
    }

    /**
     * The static call methods are the entry points other code uses; each one forwards to the
     * matching private instance method on the given bridge.
     */
    static Object callGet(DynamicBridge11 bridge, Object target) {
        return bridge.get(target);
    }

    static void callDetach(DynamicBridge11 bridge, Object target) {
        bridge.detach(target);
    }

    static void callScale(DynamicBridge11 bridge, Object target, float x, float y, float z) {
        bridge.scale(target, x, y, z);
    }

    static Object callCreate(DynamicBridge11 bridge) {
        return bridge.create();
    }

    static void callClear(DynamicBridge11 bridge, Object target) {
        bridge.clear(target);
    }

    static void callMove(DynamicBridge11 bridge, Object target, double x, double y, double z) {
        bridge.move(target, x, y, z);
    }

    static void callAttach(DynamicBridge11 bridge, Object target, Object argument) {
        bridge.attach(target, argument);
    }

    static Object callGetDeque(DynamicBridge11 bridge, Object target) {
        return bridge.getDeque(target);
    }

    /**
     * Returns the first declared method of owner whose name matches, whose return type and each
     * parameter type are the identical Class objects, and whose parameter count matches;
     * getDeclaredMethods gives no fixed order, and a subtype does not count as a match.
     */
    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        for (Method method : owner.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] types = method.getParameterTypes();
                if (types.length == parameterCount) {
                    int index = 0;
                    while (true) {
                        if (index >= parameterCount) {
                            return method;
                        }
                        // The first parameter that differs ends the comparison for this method,
                        // and the outer loop goes on with the next declared method.
                        if (types[index] != parameterTypes[index]) {
                            break;
                        }
                        index++;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Checks owner's own declared methods first, then searches each superinterface depth-first
     * through recursion, returning the first match found.
     */
    private static Method findMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
        if (method != null) {
            return method;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Method found = findMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A field matches only when its name is equal and its declared type is the very Class passed
     * in.
     */
    private static Field findDeclaredField(Class owner, String name, Class type) {
        for (Field field : owner.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    /**
     * Checks owner's declared fields, then searches its superinterfaces depth-first, returning the
     * first match.
     */
    private static Field findField(Class owner, String name, Class type) {
        Field field = findDeclaredField(owner, name, type);
        if (field != null) {
            return field;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field found = findField(interfaces[i], name, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // Entry spec: owner class word, name and type word(s), separated by char 8; class words are base 36.
    private static Field resolveField(long word) {
        // Once a slot has been resolved it holds a Field, not a String, so the search below runs
        // only on the first call for that slot.
        int index = decode(word);
        Object entry = entries[index];
        if (entry instanceof String) {
            String spec = decodedNames[index];
            int start = spec.indexOf(8);
            // Class words are base-36 numbers; for example "1a" parses to 46, which is then passed
            // through resolveClass to get the owner class.
            Class owner = resolveClass(Long.parseLong(spec.substring(0, start), 36));
            start++;
            int end = spec.indexOf(8, start);
            String name = spec.substring(start, end);
            end++;
            Class type = resolveClass(Long.parseLong(spec.substring(end), 36));
            Class current = owner;
            // Each pass checks the current class's declared fields, then its interfaces, and then
            // moves up to the superclass, so fields declared nearer the owner are found first.
            while (true) {
                Field field = findDeclaredField(current, name, type);
                if (field != null) {
                    entries[index] = field;
                    return field;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Field found = findField(interfaces[i], name, type);
                        if (found != null) {
                            entries[index] = found;
                            return found;
                        }
                    }
                }
                // Reaching java.lang.Object without a match ends the search with a
                // RuntimeException naming the owner, type and field name.
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName())
                            .append(' ').append(name);
                    throw new RuntimeException(buffer.toString());
                }
                current = current.getSuperclass();
                // A class with no superclass, such as an interface, switches the search to the
                // class resolved from this fixed word instead of ending it.
                if (current == null) {
                    current = resolveClass(270249522561777L);
                }
            }
        }
        return (Field) entry;
    }

    // Entry spec: owner class word, method name, parameter class words and the return class word last.
    private static Method resolveMethod(long word) {
        // As in resolveField, the search runs only while the slot still holds its packed String.
        int index = decode(word);
        Object entry = entries[index];
        if (entry instanceof String) {
            String spec = decodedNames[index];
            int start = spec.indexOf(8);
            Class owner = resolveClass(Long.parseLong(spec.substring(0, start), 36));
            start++;
            int end = spec.indexOf(8, start);
            String name = spec.substring(start, end);
            // Counts the char 8 terminators after the name: for example, with the spec
            // "O␈m␈A␈B␈R␈" (␈ being char 8) the loop finds three, giving count 3.
            int count = -1;
            int position = end;
            do {
                count++;
                position++;
            } while ((position = spec.indexOf(8, position)) > -1);
            int parameterCount;
            // Every class word but the last is a parameter, so the example above has two
            // parameters, A and B; a spec with a single class word gives a no-argument method.
            Class[] parameterTypes = new Class[parameterCount = count - 1];
            Class returnType = null;
            // Each class word must end with char 8, because indexOf must find a terminator for the
            // substring; after the loop returnType holds the last word, R in the example.
            int cursor = end + 1;
            for (int i = 0; i < count; i++) {
                int next = spec.indexOf(8, cursor);
                returnType = resolveClass(Long.parseLong(spec.substring(cursor, next), 36));
                if (i < parameterCount) {
                    parameterTypes[i] = returnType;
                }
                cursor = next + 1;
            }
            // The first search checks declared methods along the whole superclass chain before any
            // interface, so a superclass method wins over an interface method with the same
            // signature.
            Class current = owner;
            while (true) {
                Method method = findDeclaredMethod(current, name, returnType, parameterCount, parameterTypes);
                if (method != null) {
                    entries[index] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((current = current.getSuperclass()) == null) {
                    resolveClass(270249522561777L);
                    break;
                }
            }
            // The second search walks the same chain and checks each class's interfaces
            // recursively through findMethod.
            Class search = owner;
            while (true) {
                Class[] interfaces;
                if ((interfaces = search.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method method = findMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
                        if (method != null) {
                            entries[index] = method;
                            return method;
                        }
                    }
                }
                if (search.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((search = search.getSuperclass()) == null) {
                    search = resolveClass(270249522561777L);
                }
            }
            // Builds a message such as "NoSuchMethodException in Owner void name(float, float)".
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ')
                    .append(name).append('(');
            int i = 0;
            while (i < parameterCount) {
                buffer.append(parameterTypes[i].getName());
                if (++i < parameterCount) {
                    buffer.append(", ");
                }
            }
            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        }
        return (Method) entry;
    }

    /**
     * Loads the class by its decoded name on first use and caches the Class in entries; a slot
     * that is already a Class is returned as it is.
     */
    private static Class resolveClass(long word) {
        int index = decode(word);
        Object entry = entries[index];
        Class type;
        try {
            if (entry instanceof String) {
                type = Class.forName(decodedNames[index]);
                entries[index] = type;
                return type;
            }
        } catch (Exception e) {
            // Only the exception's text is carried into the RuntimeException.
            throw new RuntimeException(e.toString());
        }
        type = (Class) entry;
        return type;
    }

    // The top bits of the word select the entry; the rest holds the per-entry character mask.
    private static int decode(long word) {
        // The index comes from the bits above 45, so the word 1L << 46 selects slot 1.
        int index = (int) (word >>> 46);
        // A slot whose text has already been decoded is never decoded again.
        if (decodedNames[index] != null) {
            return index;
        }
        Object entry = entries[index];
        if (!(entry instanceof String)) {
            return index;
        }
        int offset;
        // The selector is the six bits starting at bit 42; its top two bits are the low two bits
        // of the index, so both depend on each other.
        switch ((int) (word >>> 42 & 0x3fL)) {
            case 0: offset = 14; break;
            case 1: offset = 10; break;
            case 2: offset = 12; break;
            case 3: offset = 16; break;
            case 4: offset = 24; break;
            case 5: offset = 25; break;
            case 6: offset = 32; break;
            case 7: offset = 31; break;
            case 8: offset = 45; break;
            case 9: offset = 30; break;
            case 10: offset = 33; break;
            case 11: offset = 3; break;
            case 12: offset = 61; break;
            case 13: offset = 7; break;
            case 14: offset = 56; break;
            case 15: offset = 22; break;
            case 16: offset = 28; break;
            case 17: offset = 18; break;
            case 18: offset = 49; break;
            case 19: offset = 37; break;
            case 20: offset = 48; break;
            case 21: offset = 60; break;
            case 22: offset = 42; break;
            case 23: offset = 35; break;
            case 24: offset = 51; break;
            case 25: offset = 62; break;
            case 26: offset = 41; break;
            case 27: offset = 23; break;
            case 28: offset = 38; break;
            case 29: offset = 57; break;
            case 30: offset = 58; break;
            case 31: offset = 4; break;
            case 32: offset = 11; break;
            case 33: offset = 52; break;
            case 34: offset = 46; break;
            case 35: offset = 53; break;
            case 36: offset = 21; break;
            case 37: offset = 26; break;
            case 38: offset = 59; break;
            case 39: offset = 0; break;
            case 40: offset = 43; break;
            case 41: offset = 1; break;
            case 42: offset = 54; break;
            case 43: offset = 8; break;
            case 44: offset = 27; break;
            case 45: offset = 63; break;
            case 46: offset = 55; break;
            case 47: offset = 5; break;
            case 48: offset = 50; break;
            case 49: offset = 44; break;
            case 50: offset = 47; break;
            case 51: offset = 9; break;
            case 52: offset = 29; break;
            case 53: offset = 36; break;
            case 54: offset = 13; break;
            case 55: offset = 15; break;
            case 56: offset = 6; break;
            case 57: offset = 39; break;
            case 58: offset = 20; break;
            case 59: offset = 19; break;
            case 60: offset = 40; break;
            case 61: offset = 34; break;
            case 62: offset = 2; break;
            default: offset = 17; break;
        }
        int[] mask = new int[6];
        for (int i = 0; i < 6; i++) {
            // Reads six 7-bit groups from bits 41 down to 0 and subtracts the offset modulo 128;
            // for example, a group of 5 with offset 14 gives 5 - 14 = -9, which becomes 119.
            int value = (int) (word >>> 7 * (5 - i) & 0x7fL) - offset;
            if (value < 0) {
                value += 128;
            }
            mask[i] = value;
        }
        char[] chars = ((String) entry).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int value = mask[i % mask.length];
            // A zero mask value stops the loop, so every character from that position onward stays
            // as stored.
            if (value == 0) {
                break;
            }
            // Mask values repeat every six characters, so character 7 uses mask[0] again.
            chars[i] ^= value;
        }
        decodedNames[index] = new String(chars);
        return index;
    }

    /**
     * Runs only on the first call through a site: it resolves the member, makes the site call it
     * directly from then on, and then performs this first call itself.
     */
    private static Object link(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
        try {
            // The last collected argument is the boxed long word that names the member's entry.
            MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long) arguments[arguments.length - 1]).longValue());
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // The resolved handle takes one parameter per collected argument, the trailing long
            // included, so it can be spread over the whole array.
            return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // The first char of the site name selects the access kind: field get/set (static or not) or method call.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long word) {
        // Reads the access kind from the first character of the site name before resolving
        // anything.
        char kind = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            // Any character other than the four field kinds selects a method.
            if (kind != '\u00fa' && kind != '\u00a5' && kind != '\u00d3' && kind != 'm') {
                method = resolveMethod(word);
                Class owner = method.getDeclaringClass();
                String memberName = method.getName();
                MethodType memberType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == '\u00f8') {
                    handle = lookup.findVirtual(owner, memberName, memberType);
                } else if (kind == '\u00e4') {
                    handle = lookup.findStatic(owner, memberName, memberType);
                } else {
                    // Every other method kind uses findSpecial with the owner as the special
                    // caller, so the call does not dispatch to overrides.
                    handle = lookup.findSpecial(owner, memberName, memberType, owner);
                }
            } else {
                field = resolveField(word);
                Class owner = field.getDeclaringClass();
                String memberName = field.getName();
                Class fieldType = field.getType();
                // The field kinds are: ú for an instance getter, ¥ for an instance setter, Ó for a
                // static getter and m for a static setter.
                if (kind == '\u00fa') {
                    handle = lookup.findGetter(owner, memberName, fieldType);
                } else if (kind == '\u00a5') {
                    handle = lookup.findSetter(owner, memberName, fieldType);
                } else if (kind == '\u00d3') {
                    handle = lookup.findStaticGetter(owner, memberName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, memberName, fieldType);
                }
            }
            // Adds an unused long parameter at the end so that the handle matches the site's type,
            // whose last argument is the entry word.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // The message names the exception class, the member whose lookup failed, or " null "
            // if resolving it had already failed, and the exception text.
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

}
