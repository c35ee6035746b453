/*
 * Turns packed numeric ids into classes, fields and methods, and links mutable call sites to
 * method handles built from them. Two five-slot arrays are shared by every lookup: cache holds
 * each slot's encoded text until first use and then the resolved Class, Field or Method, while
 * names holds the slot's decoded text. The bootstrap method gives a new call site a target that
 * routes its first call through bootstrapInvoke. That call resolves the real handle from the id
 * passed as the last argument, installs it on the site, and invokes it. Handles built once are
 * kept in the three cells of Linkage.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

public class CallSiteLinker20 extends BaseLink {

    /**
     * Decoded text for each slot, written by decodeIndex, or directly by init for slot 1; a
     * non-null entry tells decodeIndex the slot needs no decoding.
     */
    private static final String[] names = new String[5];

    /**
     * Built when each instance is constructed, from a string produced by decodeString together
     * with a void return type and float, float, boolean parameter types; invoke13 is its only user
     * here.
     */
    private final ReflectiveInvoker3 target =
            methodLink(decodeString(6161, 322613188205467L),false,void.class,float.class,float.class,boolean.class)
            ;

    /**
     * Per-slot state shared by resolveClass, resolveField and resolveMethod: a String means not
     * yet resolved, and after the first successful lookup the slot holds the Class, Field or
     * Method so later calls skip the search.
     */
    private static final Object [] cache = new Object[5];

    static {
        // Static initializers run in textual order, so by this point both arrays are allocated;
        // placing this block above their declarations would make init see null arrays.
        init();
    }

    /**
     * Matches only fields declared directly on clz with an equal name and the identical type, so
     * inherited fields and fields of a different type return null.
     */
    private static Field findField(Class<?> clz, String fieldName, Class<?> fieldType) {

        for (Field f : clz.getDeclaredFields()) {

            if (f.getName().equals(fieldName)) {
                if (f.getType() == fieldType) return f;
            }
        }
        return null;

    }

    /**
     * Slot 1 is filled up front with int.class as its resolved class and its text in names, so
     * decodeIndex and resolveClass return it without decoding or a Class.forName call; the other
     * slots start as unresolved Strings.
     */
    private static void init() {

        cache[0] = "";
        cache[1] = int.class;
        names[1] = ("java/lang/Integer");
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    /**
     * Depth-first search of a type and then each of its superinterfaces in declaration order,
     * returning the first exact match; superclasses are not visited here, which resolveMethod
     * handles itself.
     */
    private static Method findMethodInHierarchy(Class<?> owner,
                                                String methodName,
                                                Class<?> returnType,
                                                int parameterCount,
                                                Class<?>[] parameterTypes) {

        Method method = findMethod(owner, methodName, returnType, parameterCount, parameterTypes);

        if (method != null) {
            return method;
        }

        Class<?>[] its = owner.getInterfaces();

        if (its != null) {
            for (int i0 = 0; i0 < its.length; i0++) {
                method = findMethodInHierarchy(its[i0], methodName, returnType, parameterCount, parameterTypes);

                if (method != null) {
                    return method;
                }
            }
        }

        return null;
    }

    /**
     * Boxes the three primitives into an Object array in parameter order (x, y, z), which the
     * invoker built for float, float, boolean receives.
     */
    private Object invoke13(float x, float y, boolean  z) {
        return target.invokeConstructorOrSelf(new Object[]{Float.valueOf(x), Float.valueOf(y), Boolean.valueOf(z)});
    }

    // Entry layout: owner id, method name, parameter type ids, return type id; separated by '\b', ids in base 36.
    private static Method resolveMethod(long id) {

        // Decodes the slot text on first use, so names[index] is readable before it is split
        // below.
        int index = decodeIndex(id);

        Object cached = cache[index];

        if (cached instanceof String) {

            String initialName = names[index];

            // The owner's class id comes before the first separator and is parsed in base 36, then
            // resolved, which may itself trigger Class.forName on another slot.
            int slashOffset = initialName.indexOf('\b');

            Class<?> owner = resolveClass(Long.parseLong(initialName.substring(0, slashOffset), Character.MAX_RADIX));

            slashOffset += 1;

            int nextSlashOffset = initialName.indexOf('\b', slashOffset);

            String methodName = initialName.substring(slashOffset, nextSlashOffset);

            // Counts the separators after the method name, so every type id, including the return
            // type, must end with a separator. For "O\bm\bA\bB\bR\b" three are found, count is 3,
            // giving two parameter types A and B and return type R.
            int count = -1;
            int nextSlashOffset1 = nextSlashOffset;

            do {

                count++;
                nextSlashOffset1 += 1;

            } while ((nextSlashOffset1 = initialName.indexOf('\b', nextSlashOffset1)) > -1);

            // The last of the count ids is the return type, so the parameter array holds one
            // fewer; each parsed id is stored in returnType and copied into the array only while i
            // is still inside it.
            Class<?>[] parameterTypes = new Class[count - 1];

            Class<?> returnType = null;

            int slashOffset1 = nextSlashOffset + 1;
            int nextSlashOffset2;

            for (int i = 0; i < count; i++) {
                nextSlashOffset2 = initialName.indexOf('\b', slashOffset1);
                returnType = resolveClass(Long.parseLong(initialName.substring(slashOffset1, nextSlashOffset2), Character.MAX_RADIX));

                if (i < parameterTypes.length) {
                    parameterTypes[i] = returnType;
                }

                slashOffset1 = nextSlashOffset2 + 1;
            }

            // First pass walks the owner and its superclasses, checking only methods each
            // declares. It stops at java.lang.Object, or when there is no superclass after
            // resolving one fixed class id.
            Class<?> current = owner;

            Method method = null;

            do {

                method = findMethod(current, methodName, returnType, count - 1, parameterTypes);

                if (method == null) {

                    if (current.getName().equals("java.lang.Object")) {
                        break;
                    }

                    current = current.getSuperclass();

                    if (current == null) {
                        resolveClass(224041071827752L);
                        break;
                    }
                } else {
                    // Caching the Method replaces the String in the slot, so later calls take the
                    // else branch and skip both parsing and searching.
                    cache[index] = method;
                    return method;
                }

            } while (true);

            // Second pass starts again at the owner and searches the superinterfaces at every
            // level of the superclass chain, since the first pass never looks at interfaces.
            current = owner;

            do {

                Class<?>[] its = current.getInterfaces();

                if (its != null) {

                    for (int i0 = 0; i0 < its.length; i0++) {
                        method = findMethodInHierarchy(its[i0], methodName, returnType, parameterTypes.length, parameterTypes);
                        if (method != null) {
                            cache[index] = method;
                            return method;
                        }
                    }
                }

                if (current.getName().equals("java.lang.Object")) {
                    break;
                }

                current = current.getSuperclass();

                // With no superclass, the walk continues at the class resolved from a fixed id;
                // the loop only ends once a class named java.lang.Object is reached or a match is
                // found.
                if (current == null) {
                    current = resolveClass(224041071827752L);
                }
            } while (true);

            // Builds a message naming owner, return type, method and parameters, such as
            // "NoSuchMethodException in a.B int f(int, long)", thrown as an unchecked
            // RuntimeException.
            StringBuffer sb = new StringBuffer();

            sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');

            int i = 0;
            while (i < parameterTypes.length) {
                sb.append(parameterTypes[i].getName());
                if (++i < parameterTypes.length) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());

        } else {
            return (java.lang.reflect.Method) cached;
        }
    }

    /**
     * First-call target of a site created by bootstrap: args holds the caller's arguments, and its
     * last element is the boxed long id of the member to link.
     */
    private static Object bootstrapInvoke(MethodHandles.Lookup caller, MutableCallSite ws_callSite, String ws_clDetails, MethodType ws_methodType, final Object[] args) {
        try {
            MethodHandle methodHandle = resolveHandle(caller, ws_callSite, ws_clDetails, ws_methodType, ((Long)(args[args.length - 1])).longValue());
            // Installing the handle, cast to the site's own type, means later calls through this
            // site go straight to the member and do not come back here.
            ws_callSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, ws_methodType));
            // The current call still has to be completed, so the handle is invoked once with the
            // same arguments spread from the array, the trailing id included.
            return methodHandle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable ws_e) {
            // rethrow lets checked exceptions from the target escape unchanged without being
            // declared or wrapped.
            throw rethrow(ws_e);
        }
    }

    // The first character of linkageDetails selects field access or the kind of method lookup.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String linkageDetails, MethodType methodType, long id) {

        Field f = null;
        Method m = null;

        MethodHandle mh = null;

        final char startChar = linkageDetails.charAt(0);

        try {

            // These four characters select field access: instance getter, instance setter, static
            // getter and static setter, in the order tested below.
            if (startChar == '\u00fe' || startChar == '\u00f6' || startChar == '\u00cb' || startChar == 'T') {

                f = resolveField(id);

                Class<?> owner = f.getDeclaringClass();

                String fieldName = f.getName();

                Class<?> returnType = f.getType();

                if (startChar == '\u00fe') {
                    mh = lookup.findGetter(owner, fieldName, returnType);
                } else if (startChar == '\u00f6') {
                    mh = lookup.findSetter(owner, fieldName, returnType);
                } else if (startChar == '\u00cb') {
                    mh = lookup.findStaticGetter(owner, fieldName, returnType);
                } else {
                    mh = lookup.findStaticSetter(owner, fieldName, returnType);
                }

            } else {

                m = resolveMethod(id);

                Class<?> owner = m.getDeclaringClass();

                String methodName = m.getName();

                MethodType mt = MethodType.methodType(m.getReturnType(), m.getParameterTypes());

                // 'R' links a virtual call and 'P' a static one. Any other character links a
                // special call with the owner as its own caller class, which requires the lookup
                // to have private access to that owner.
                if (startChar == 'R') {
                    mh = lookup.findVirtual(owner, methodName, mt);
                } else if (startChar == 'P') {
                    mh = lookup.findStatic(owner, methodName, mt);
                } else {
                    mh = lookup.findSpecial(owner, methodName, mt, owner);
                }

            }

            // The call site passes the id as a trailing long, so a long parameter is inserted at
            // the last position and ignored. For a site of type (Object, int, long) the count is 3
            // and the id lands at index 2, leaving the member's own parameters unchanged.
            return MethodHandles.dropArguments(mh, methodType.parameterCount() - 1, long.class);

        } catch (Exception e) {

            // Exceptions, including the RuntimeException from a failed resolve, are rewrapped with
            // the member that was found, or " null " when neither was resolved. Errors are not
            // caught and pass through as they are.
            StringBuilder sb = new StringBuilder();

            sb.append(e.getClass().getName()).append(" : ").append(f != null ? f.toString() : m != null ? m.toString() : " null ").append(" : ").append(e.toString());

            throw new RuntimeException(sb.toString());

        }
    }

    /**
     * Resolves a slot whose text is owner id, field name and field type id. Unlike method entries,
     * the last id runs to the end of the text with no trailing separator.
     */
    private static java.lang.reflect.Field resolveField(long id) {

        int index = decodeIndex(id);

        Object cached = cache[index];

        if (cached instanceof String) {

            String initialName = names[index];

            int slashOffset = initialName.indexOf('\b');

            Class<?> initialClass = resolveClass(Long.parseLong(initialName.substring(0, slashOffset), Character.MAX_RADIX));

            slashOffset += 1;

            int nextSlashOffset = initialName.indexOf('\b', slashOffset);

            String name = initialName.substring(slashOffset, nextSlashOffset);

            nextSlashOffset += 1;

            Class<?> fieldType = resolveClass(Long.parseLong(initialName.substring(nextSlashOffset), Character.MAX_RADIX));

                Class<?> current = initialClass;

                Field field = null;

                // At each level the fields the class declares are checked first and then its
                // superinterfaces, depth first; the first exact name and type match is cached in
                // the slot.
                do {

                    field = findField(current, name, fieldType);

                    if (field != null) {
                        cache[index] = field;
                        return field;
                    }

                    Class<?>[] its = current.getInterfaces();

                    if (its != null) {

                        for (int i = 0; i < its.length; i++) {
                            field = findFieldInHierarchy(its[i], name, fieldType);
                            if (field != null) {
                                cache[index] = field;
                                return field;
                            }
                        }

                    }

                    // Reaching java.lang.Object without a match is final, so the error names the
                    // starting class, the field type and the name.
                    if (current.getName().equals("java.lang.Object")) {

                        StringBuffer sb = new StringBuffer();

                        sb.append("NoSuchFieldException in ").append(initialClass.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);

                        throw new RuntimeException(sb.toString());

                    }

                    current = current.getSuperclass();

                    // Classes with no superclass continue the walk at the class resolved from a
                    // fixed id, so the java.lang.Object check above can still end the loop.
                    if (current == null) {
                        current = resolveClass(224041071827752L);
                    }

                } while (true);

        } else {
            return (java.lang.reflect.Field) cached;
        }
    }

    /**
     * Returns the decoded string for a (type, id) pair by invoking a call site built once and
     * shared through Linkage cell 0.
     */
    private static String decodeString(int type, long id) {

        Linkage    link;
        MethodType decodeType;

        link = Linkage.cells.get(0);

        if (link == null) {

            try {

                decodeType = MethodType.methodType(String.class, int.class, long.class);

                // The site comes from siteBootstrap's handle with type (int, long) returning
                // String, and makeSite rejects a site whose target has any other type. That
                // guarantee is what lets invokeExact below pass exactly an int and a long and cast
                // the result to String.
                link = Linkage.store(0, Linkage.makeSite(siteBootstrap(), MethodHandles.lookup(), "", decodeType), null);

            } catch (LinkageError error) {

                // A linkage failure is stored in the cell, so this and every later call rethrows
                // the same error from link.get() instead of retrying.
                link = Linkage.store(0, null, error);

            }
        }

        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(type, id);
        } catch (Throwable t) {
            // Any Throwable from the target escapes unchanged through passThrough's unchecked
            // cast.
            throw Linkage.<RuntimeException>passThrough(t);
        }
    }

    /**
     * Builds once, in cell 1, a handle to a static method of this class with the standard
     * bootstrap shape (Lookup, String, MethodType) returning CallSite, for decodeString to pass to
     * makeSite.
     */
    private static MethodHandle siteBootstrap() {
        Linkage link;

        link = Linkage.cells.get(1);

        if (link == null) {

            try {

                MethodType bootstrapType =
                        MethodType.methodType(
                                java.lang.invoke.CallSite.class,
                                java.lang.invoke.MethodHandles.Lookup.class,
                                String.class,
                                java.lang.invoke.MethodType.class
                        );

                link =
                        Linkage.store(
                                1,
                                MethodHandles.lookup().findStatic(CallSiteLinker20.class, "", bootstrapType),
                                null);
            } catch (ReflectiveOperationException error) {

                // Reflective failures become the matching LinkageError so that Linkage can store
                // them and rethrow them on every later get.
                link = Linkage.store(1, null, Linkage.toError(error));

            } catch (LinkageError error) {
                link = Linkage.store(1, null, error);
            }

        }

        return (MethodHandle) link.get();
    }

    /**
     * Builds once, in cell 2, a handle to a static method of this class with bootstrapInvoke's
     * signature; bootstrap binds its leading arguments for each new call site.
     */
    private static java.lang.invoke.MethodHandle invokeBootstrapHandle() {
        Linkage link1 = null;

        link1 = Linkage.cells.get(2);

        if (link1 == null) {
            try {

                MethodType bootstrapType =
                        MethodType.methodType(
                        Object.class,
                                MethodHandles.Lookup.class,
                        MutableCallSite.class,
                        String.class,
                        MethodType.class,
                        Object[].class
                );

                link1 = Linkage.store(
                                2,
                                MethodHandles.lookup().findStatic(CallSiteLinker20.class, "", bootstrapType),
                                null
                );

            } catch (ReflectiveOperationException error) {

                link1 = Linkage.store(2, null, Linkage.toError(error));

            } catch (LinkageError error) {
                link1 = Linkage.store(2, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) link1.get();
    }

    /**
     * Gives a new mutable site a temporary target: arguments of any count are collected into an
     * Object array, and the lookup, the site itself, the details string and the type are bound in
     * front.
     */
    private static java.lang.invoke.CallSite bootstrap(java.lang.invoke.MethodHandles.Lookup lookup, String linkageDetails, java.lang.invoke.MethodType methodType) {
        java.lang.invoke.MutableCallSite cs = new java.lang.invoke.MutableCallSite(methodType);
        try {
            // explicitCastArguments adapts the collector's Object-typed handle back to the site's
            // declared type, which setTarget requires exactly.
            MethodHandle invokeTarget =
                    MethodHandles.explicitCastArguments(
                            MethodHandles.insertArguments(
                                    invokeBootstrapHandle().asCollector(Object[].class, methodType.parameterCount()), 0, lookup, cs, linkageDetails, methodType), methodType);
            cs.setTarget(invokeTarget);
        } catch (Exception e) {
            // Setup failures are wrapped with the details string and type so it is clear which
            // site could not be prepared.
            throw new RuntimeException("" + " : " + linkageDetails + " : " + methodType.toString(), e);
        }
        return cs;
    }

    /**
     * Static entry that forwards to the given instance's invoke13; a null p fails with
     * NullPointerException.
     */
    static Object invokeOn(CallSiteLinker20 p, float a0, float a1, boolean a2) {
        return p.invoke13(a0,a1,a2);
    }

    /**
     * Because T is erased, the cast does not check, so any Throwable, checked or not, is thrown as
     * is; the declared return type lets callers write throw rethrow(e).
     */
    private static <T extends Throwable> java.lang.RuntimeException rethrow(java.lang.Throwable ex) throws T {
        throw (T) ex;
    }

    public CallSiteLinker20() {
        super(Constants.LINK_KIND);
    }

    /**
     * Linear scan of the methods the class declares, private ones included, for an exact match on
     * name, identical return type, parameter count and each parameter type. It returns the first
     * match in the order reflection reports them.
     */
    private static Method findMethod(Class<?> owner,
                                     String methodName,
                                     Class<?> returnType,
                                     int parameterCount,
                                     Class<?>[] parameterTypes) {

        Method[] methods = owner.getDeclaredMethods();

        int cursor = 0;

        Method result = null;
        Class<?> pts[] = null;

        while (cursor < methods.length) {

            result = methods[cursor];
            cursor++;

            if (result.getName().equals(methodName)) {

                if (result.getReturnType() == returnType) {

                    pts = result.getParameterTypes();

                    if (pts.length == parameterCount) {

                        int i = 0;

                        while (i < parameterCount) {

                            // Types are compared by identity, so a subtype or a boxed or primitive
                            // counterpart does not count as a match.
                            if (pts[i] != parameterTypes[i]) {
                                break;
                            }
                            i++;
                        }
                        if (i == parameterCount) {
                            return result;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same depth-first shape as findMethodInHierarchy, applied to fields: the class's own declared
     * fields first, then each superinterface in order.
     */
    private static Field findFieldInHierarchy(Class<?> owner, String fieldName, Class<?> fieldType) {

        Field field = findField(owner, fieldName, fieldType);

        if (field != null) {
            return field;
        }

        Class<?>[] its = owner.getInterfaces();

        if (its != null) {
            for (int i = 0; i < its.length; i++) {
                field = findFieldInHierarchy(its[i], fieldName, fieldType);
                if (field != null) {
                    return field;
                }
            }
        }

        return null;
    }

    /**
     * A lazily filled, write-once cell holding either a value or the LinkageError that stopped it
     * from being built.
     */
    private static final class Linkage {

        /**
         * Cell 0 holds the string-decoding call site, cell 1 the site bootstrap handle, and cell 2
         * the handle used by bootstrap.
         */
        static final AtomicReferenceArray<Linkage> cells
                = new AtomicReferenceArray<Linkage>(3);

        final Object value;
        final LinkageError error;

        Linkage(Object out, LinkageError error) {
            value = out;
            this.error = error;
        }

        static Linkage store(int index,
                                            Object out,
                                            LinkageError error) {

            // Only the first store to a cell wins. A racing thread that computed a different
            // result, or an error, gets the stored winner back, so all callers see the same
            // outcome.
            cells.compareAndSet(index, null, new Linkage(out, error));

            return cells.get(index);
        }

        /**
         * A stored error is thrown on every call, so a failed cell never yields a value.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        static Object makeSite(MethodHandle bootstrapMethod, Object... args) {
            try {
                Object obj = bootstrapMethod.invokeWithArguments(args);
                if (!(obj instanceof CallSite)) throw new ClassCastException();

                // The site's target type must equal the MethodType passed as the third argument,
                // which is the guarantee decodeString depends on for invokeExact.
                if (!(((CallSite)obj).getTarget().type().equals(args[2])))
                    throw new WrongMethodTypeException();
                return obj;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                // The ClassCastException and WrongMethodTypeException thrown above are not Errors,
                // so they end up wrapped in BootstrapMethodError as well.
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Checks that the bootstrap takes at least two parameters starting with a Lookup, invokes
         * it with args, and requires args[2] to be a Class.
         */
        static Object makeConstant(MethodHandle bootstrapMethod, Object... args) {
            try {

                MethodType type = bootstrapMethod.type();

                if (type.parameterCount() < 2 || type.parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();

                Object result = bootstrapMethod.invokeWithArguments(args);

                // Passing the result through an identity handle for that class converts it with
                // invoke's rules, so a result of the wrong type fails and is wrapped in
                // BootstrapMethodError.
                return MethodHandles.identity((Class<?>) args[2]).invoke(result);

            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError toError(ReflectiveOperationException e) {

            // A cause that is already a LinkageError is returned as it stands. Otherwise the
            // exception class picks IllegalAccessError, NoSuchMethodError or NoSuchFieldError,
            // with IncompatibleClassChangeError as the default.
            if (e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();

            LinkageError result =
                    new IncompatibleClassChangeError(e.getMessage());

            if (e instanceof java.lang.IllegalAccessException) {
                result = new IllegalAccessError(e.getMessage());
            }

            if (e instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(e.getMessage());
            }

            if (e instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(e.getMessage());
            }

            result.initCause(
                    (e.getCause() == null) ? e : e.getCause());
            return result;
        }


        /**
         * Same erased-cast trick as rethrow, used by decodeString to let anything from invokeExact
         * escape unchecked.
         */
        static <T extends Throwable> RuntimeException passThrough(Throwable t) throws T {
            throw (T) t;
        }


    }

    // The top bits of id give the slot; the lower bits give the XOR masks used to decode the slot's string once.
    private static int decodeIndex(long id) {

        // For the slot to exist, the bits above 46 must be below 5.
        int index = (int)(id >>> 46);

        final String [] names_a   = names;

        // Already decoded, or seeded by init, so the text is reused as it is.
        if (names_a[index] != null) {
            return index;
        }

        final Object [] cache_a  = cache;
        Object obj               = cache_a[index];
        boolean bTransformed     = (obj instanceof java.lang.String);
        // A slot that already holds a resolved object needs no text.
        if (!bTransformed) {
            return index;
        }

        int trOffset = -1;

        // The six bits below the slot select one shift from a fixed table; values outside 0 to 62
        // fall to the default.
        switch ((int)(id >>> 42) & 0x3F) {

            case 0:
                trOffset = 45;
                break;
        case 1:
            trOffset = 43;
            break;
        case 2:
            trOffset = 54;
            break;
        case 3:
            trOffset = 37;
            break;
        case 4:
            trOffset = 12;
            break;
        case 5:
            trOffset = 48;
            break;
        case 6:
            trOffset = 28;
            break;
        case 7:
            trOffset = 57;
            break;
        case 8:
            trOffset = 44;
            break;
        case 9:
            trOffset = 6;
            break;
        case 10:
            trOffset = 60;
            break;
        case 11:
            trOffset = 34;
            break;
        case 12:
            trOffset = 21;
            break;
        case 13:
            trOffset = 47;
            break;
        case 14:
            trOffset = 38;
            break;
        case 15:
            trOffset = 31;
            break;
        case 16:
            trOffset = 4;
            break;
        case 17:
            trOffset = 39;
            break;
        case 18:
            trOffset = 8;
            break;
        case 19:
            trOffset = 50;
            break;
        case 20:
            trOffset = 2;
            break;
        case 21:
            trOffset = 3;
            break;
        case 22:
            trOffset = 46;
            break;
        case 23:
            trOffset = 33;
            break;
        case 24:
            trOffset = 24;
            break;
        case 25:
            trOffset = 20;
            break;
        case 26:
            trOffset = 22;
            break;
        case 27:
            trOffset = 49;
            break;
        case 28:
            trOffset = 52;
            break;
        case 29:
            trOffset = 27;
            break;
        case 30:
            trOffset = 23;
            break;
        case 31:
            trOffset = 19;
            break;
        case 32:
            trOffset = 61;
            break;
        case 33:
            trOffset = 13;
            break;
        case 34:
            trOffset = 9;
            break;
        case 35:
            trOffset = 11;
            break;
        case 36:
            trOffset = 53;
            break;
        case 37:
            trOffset = 63;
            break;
        case 38:
            trOffset = 56;
            break;
        case 39:
            trOffset = 16;
            break;
        case 40:
            trOffset = 58;
            break;
        case 41:
            trOffset = 18;
            break;
        case 42:
            trOffset = 62;
            break;
        case 43:
            trOffset = 17;
            break;
        case 44:
            trOffset = 14;
            break;
        case 45:
            trOffset = 51;
            break;
        case 46:
            trOffset = 59;
            break;
        case 47:
            trOffset = 25;
            break;
        case 48:
            trOffset = 1;
            break;
        case 49:
            trOffset = 15;
            break;
        case 50:
            trOffset = 55;
            break;
        case 51:
            trOffset = 40;
            break;
        case 52:
            trOffset = 30;
            break;
        case 53:
            trOffset = 26;
            break;
        case 54:
            trOffset = 42;
            break;
        case 55:
            trOffset = 41;
            break;
        case 56:
            trOffset = 0;
            break;
        case 57:
            trOffset = 7;
            break;
        case 58:
            trOffset = 10;
            break;
        case 59:
            trOffset = 36;
            break;
        case 60:
            trOffset = 5;
            break;
        case 61:
            trOffset = 35;
            break;
        case 62:
            trOffset = 32;
            break;
    default:
            trOffset = 29;
        }

        int [] masks = new int[6];

        for (int i0 = 0; i0 < 6; i0++) {
            // Six 7-bit groups from the low 42 bits, most significant first, each lowered by the
            // shift modulo 128. A group of 10 with shift 45 gives 10 - 45 + 128 = 93.
            final int m = (int)((id >>> (7 * (5 - i0))) & 0x7FL);
            int v = m - trOffset;
            if (v < 0) v += 128;
            masks[i0] = v;
        }

        char [] cs     = ((String)obj).toCharArray();

        for (int i0 = 0; i0 < cs.length; i0++) {

            int ti   = i0 % (masks.length);
            int tr   = masks[ti];

            // Characters from the first position whose mask is zero onward keep their stored
            // value.
            if (tr == 0) {
                break; // a zero mask stops decoding
            }

            // Masks repeat every six characters, so character 7 uses the same mask as character 1.
            cs[i0] ^= tr;
        }

        String newClassName = new String(cs);

        // Writing names marks the slot as decoded, and cache keeps its String so the resolvers can
        // still tell that it is unresolved.
        names_a[index] = newClassName;

        return index;
    }

    /**
     * Turns a slot into a Class by loading the decoded name with Class.forName, then caches the
     * Class so later calls just cast it.
     */
    private static java.lang.Class<?> resolveClass(long id) {

        Object obj      = null;
        Class <?> clz   = null;

        int index = decodeIndex(id);
        obj = cache[index];

        try {

            if (obj instanceof String) {
                clz = Class.forName(names[index]);
                cache[index] = clz;
                return clz;
            }

        } catch (Exception e) {
            // Failures, such as a ClassNotFoundException or an initializer error wrapped in an
            // Exception, are rethrown with only their text, so the original stack trace is lost.
            throw new RuntimeException(e.toString());
        }

        clz = (Class<?>) obj;

        return clz;
    }

}
