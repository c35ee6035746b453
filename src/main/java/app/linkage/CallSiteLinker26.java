/*
 * Resolves classes, fields and methods named by packed long ids and binds them into mutable call
 * sites, and it also gives lazily linked accessors that turn an object into a String or an int.
 * Member names sit in a static table as encoded strings. decodeName takes a table index and
 * per-position XOR keys from an id, decodes the entry once and caches the text in names.
 * resolveClass, resolveField and resolveMethod then parse that text and replace the table entry
 * with the reflected object. callSiteBootstrap installs a first target that passes each call to a
 * handler shaped like invokeBootstrap, which builds the real handle, relinks the site and runs the
 * call.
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

public class CallSiteLinker26 extends BaseLinker {


    /**
     * Built during instance initialization, after super() returns and before the constructor body
     * runs, so it is set before intSite; the name passed to methodLink comes from the call site
     * linked in CallLinkage cell 0.
     */
    private ReflectiveInvoker3 stringSite = methodLink(stringSiteName(4555, 333836516367812L), true, String.class, new Class[0]);

    /**
     * Assigned in the constructor body rather than at its declaration, so it is null until the
     * constructor runs past super().
     */
    private ReflectiveInvoker3 intSite;

    // encoded entries, replaced by the resolved classes, methods and fields
    private static final Object[] resolved = new Object[5];

    // decoded entries
    private static final String[] names = new String[5];

    static {
        initTables();
    }

    /**
     * Every slot except 1 starts as an encoded String, which marks it as not yet decoded or
     * resolved. Slot 1 already holds int.class, so resolveClass returns it directly; Class.forName
     * cannot load a primitive type.
     */
    private static void initTables() {
        resolved[0] = "";
        resolved[1] = int.class;
        names[1] = "java/lang/Integer";
        resolved[2] = "";
        resolved[3] = "";
        resolved[4] = "";
    }

    /**
     * Returns the table index carried in the id, first making sure names holds the decoded text
     * for that slot. An entry that is already decoded, or already replaced by a Class, Field or
     * Method, returns at once without any work, so each slot is decoded at most once.
     */
    private static int decodeName(long callId) {

        // unpack encoded call info
        int tabIndex = (int) (callId >>> 46);
        if (names[tabIndex] != null) {
            return tabIndex;
        }
        Object entry = resolved[tabIndex];
        if (!(entry instanceof String)) {
            return tabIndex;
        }

        // key offset chosen by bits 42..47 of the id
        int shift;
        // This six-bit field overlaps the two lowest bits of the slot index. Its 64 values map
        // one-to-one onto the shifts 0 to 63.
        switch ((int) (callId >>> 42 & 63)) {
        case 0:
            shift = 47;
            break;
        case 1:
            shift = 37;
            break;
        case 2:
            shift = 18;
            break;
        case 3:
            shift = 55;
            break;
        case 4:
            shift = 54;
            break;
        case 5:
            shift = 36;
            break;
        case 6:
            shift = 46;
            break;
        case 7:
            shift = 28;
            break;
        case 8:
            shift = 59;
            break;
        case 9:
            shift = 40;
            break;
        case 10:
            shift = 11;
            break;
        case 11:
            shift = 44;
            break;
        case 12:
            shift = 53;
            break;
        case 13:
            shift = 15;
            break;
        case 14:
            shift = 12;
            break;
        case 15:
            shift = 52;
            break;
        case 16:
            shift = 7;
            break;
        case 17:
            shift = 6;
            break;
        case 18:
            shift = 49;
            break;
        case 19:
            shift = 30;
            break;
        case 20:
            shift = 27;
            break;
        case 21:
            shift = 60;
            break;
        case 22:
            shift = 32;
            break;
        case 23:
            shift = 10;
            break;
        case 24:
            shift = 29;
            break;
        case 25:
            shift = 61;
            break;
        case 26:
            shift = 1;
            break;
        case 27:
            shift = 26;
            break;
        case 28:
            shift = 13;
            break;
        case 29:
            shift = 8;
            break;
        case 30:
            shift = 31;
            break;
        case 31:
            shift = 63;
            break;
        case 32:
            shift = 45;
            break;
        case 33:
            shift = 16;
            break;
        case 34:
            shift = 0;
            break;
        case 35:
            shift = 38;
            break;
        case 36:
            shift = 9;
            break;
        case 37:
            shift = 5;
            break;
        case 38:
            shift = 3;
            break;
        case 39:
            shift = 4;
            break;
        case 40:
            shift = 39;
            break;
        case 41:
            shift = 25;
            break;
        case 42:
            shift = 2;
            break;
        case 43:
            shift = 17;
            break;
        case 44:
            shift = 62;
            break;
        case 45:
            shift = 43;
            break;
        case 46:
            shift = 56;
            break;
        case 47:
            shift = 14;
            break;
        case 48:
            shift = 20;
            break;
        case 49:
            shift = 48;
            break;
        case 50:
            shift = 34;
            break;
        case 51:
            shift = 57;
            break;
        case 52:
            shift = 19;
            break;
        case 53:
            shift = 23;
            break;
        case 54:
            shift = 50;
            break;
        case 55:
            shift = 21;
            break;
        case 56:
            shift = 51;
            break;
        case 57:
            shift = 42;
            break;
        case 58:
            shift = 35;
            break;
        case 59:
            shift = 58;
            break;
        case 60:
            shift = 41;
            break;
        case 61:
            shift = 22;
            break;
        case 62:
            shift = 33;
            break;
        default:
            shift = 24;
        }

        int shift2 = shift;

        // per-position xor keys
        int[] rot = new int[6];
        for (int r = 0; r < 6; ++r) {
            rot[r] = (int) (callId >>> (7 * (5 - r)) & 127) - shift2;
            if (rot[r] < 0) {
                rot[r] += 128;
            }
        }

        // decode the entry and cache it
        char[] pool = ((String) entry).toCharArray();
        // The keys repeat every six characters. A key of 0 ends decoding at that point and leaves
        // the remaining characters as they were.
        for (int i = 0; i < pool.length; ++i) {
            int r = rot[i % rot.length];
            if (r == 0) {
                break;
            }
            pool[i] ^= r;
        }
        // Only the decoded text is cached here; resolved keeps the encoded String until a resolve
        // method replaces it with a reflected object.
        names[tabIndex] = new String(pool);
        return tabIndex;
    }

    private String resolveString(Object insn) {
        return (String) stringSite.invoke(insn);
    }

    /**
     * Throws NullPointerException if called before the constructor has assigned intSite.
     */
    private int callInt(Object insn) {
        return intSite.invokeInt(insn);
    }

    public CallSiteLinker26() {
        super(Settings.DEFAULT);
        this.intSite = methodLink(intSiteName(4556, 333836516367812L), true, int.class, new Class[0]);
    }

    /**
     * Creates a call site of the requested type whose first target is the handle from
     * intBootstrapHandle. That handle gets the lookup, the site, the call name and the type bound
     * in front, and the call's own arguments are collected into one Object[].
     * explicitCastArguments makes the handle's type match the site exactly, which setTarget
     * requires. Any failure is wrapped with the call name and type in the message.
     */
    private static CallSite callSiteBootstrap(MethodHandles.Lookup lookup, String callName, MethodType type) {
        MutableCallSite cs = new MutableCallSite(type);
        try {
            MethodHandle real = MethodHandles.insertArguments(intBootstrapHandle().asCollector(Object[].class,
                    type.parameterCount()), 0, lookup, cs, callName, type);
            real = MethodHandles.explicitCastArguments(real, type);
            cs.setTarget(real);
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + callName + " : " + type.toString(), e);
        }

        return cs;
    }

    /**
     * Maps the first character of the call name to a kind of member access: 'É' instance getter,
     * 'å' instance setter, 'F' static getter and 'Q' static setter. For methods it uses 'à' for
     * virtual, 'ä' for static, and any other character for a special call with the owner as
     * caller. The member itself comes from the id, not from the call name.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite callsite, String callName,
            MethodType type, long callId) {

        // the first character of the call name selects the kind of member access
        char ch = callName.charAt(0);
        Field field = null;
        Method method = null;
        MethodHandle handle;
        try {

            if (ch == 'É' || ch == 'å' ||
                    ch == 'F' || ch == 'Q') {
                field = resolveField(callId);
                Class owner = field.getDeclaringClass();
                String name = field.getName();
                Class<?> t = field.getType();
                if (ch == 'É') {
                    handle = caller.findGetter(owner, name, t);
                } else if (ch == 'å') {
                    handle = caller.findSetter(owner, name, t);
                } else if (ch == 'F') {
                    handle = caller.findStaticGetter(owner, name, t);
                } else {
                    handle = caller.findStaticSetter(owner, name, t);
                }

            } else {

                method = resolveMethod(callId);

                Class<?> owner = method.getDeclaringClass();
                String name = method.getName();

                MethodType mt;
                mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());

                if (ch == 'à') {
                    handle = caller.findVirtual(owner, name, mt);
                } else if (ch == 'ä') {
                    handle = caller.findStatic(owner, name, mt);
                } else {
                    handle = caller.findSpecial(owner, name, mt, owner);
                }

            }

            // The call site's last parameter is the long id. A dummy long parameter is added at
            // that position, so the handle accepts the id and ignores it. The site's type then
            // matches the handle's parameters plus one trailing long.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);

        } catch (Exception e) {
            // The message names the exception class, the field or method reached, or " null " if
            // resolution failed first, plus the exception text. The original exception is not
            // attached as a cause.
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName() + " : " +
                    ((field != null) ? field.toString() : (method != null) ? method.toString() : " null ")
                    + " : " + e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * The decoded text has three parts split by char 8: the owner class id, the field name, and
     * the field type id, with both ids in base 36. A missing separator makes substring throw. Once
     * found, the Field replaces the table entry, so later calls skip parsing and searching.
     */
    private static Field resolveField(long callId) {

        int tabIndex = decodeName(callId);
        Object entry = resolved[tabIndex];
        Field ret;
        if (entry instanceof String) {
            String name = names[tabIndex];
            int c = name.indexOf(8);
            Class owner = resolveClass(Long.parseLong(name.substring(0, c), 36));
            int c2 = name.indexOf(8, c + 1);
            String fieldName = name.substring(c + 1, c2);
            Class t = resolveClass(Long.parseLong(name.substring(c2 + 1), 36));

            Class<?> cls = owner;
            Class<?>[] ifc;
            // At each level the search checks fields declared on the class, then fields on its
            // interfaces (recursively), and only then moves to the superclass. It stops after
            // java.lang.Object.
            while (true) {

                ret = findDeclaredField(cls, fieldName, t);
                if (ret != null) {
                    resolved[tabIndex] = ret;
                    return ret;
                }

                if ((ifc = cls.getInterfaces()) != null) {
                    for (int i = 0; i < ifc.length; ++i) {
                        ret = findField(ifc[i], fieldName, t);
                        if (ret != null) {
                            resolved[tabIndex] = ret;
                            return ret;
                        }
                    }
                }

                if (cls.getName().equals("java.lang.Object")) {
                    break;
                } else {
                    cls = cls.getSuperclass();
                    // A class with no superclass, such as an interface, continues the search from
                    // the class resolved for a fixed id rather than ending the loop.
                    if (cls == null) {
                        cls = resolveClass(275679694513477L);
                    }
                }
            }

            // not found
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(t.getName()).append(' ')
                    .append(fieldName);
            throw new RuntimeException(sb.toString());

        } else {
            ret = (Field) entry;
        }

        return ret;
    }

    /**
     * The decoded text holds the owner id and method name, then one base-36 type id per remaining
     * separator. Each type id must end with char 8. The last id read is the return type and the
     * earlier ones are parameter types. Matching is exact, so a method whose return type differs
     * is not found.
     */
    private static Method resolveMethod(long callId) {

        int tabIndex = decodeName(callId);
        Object entry = resolved[tabIndex];
        Method ret;
        Class owner;
        String methodName;
        if (entry instanceof String) {
            // resolve if not already done
            String name = names[tabIndex];
            int c = name.indexOf(8);
            owner = resolveClass(Long.parseLong(name.substring(0, c), 36));
            int c2 = name.indexOf(8, c + 1);
            methodName = name.substring(c + 1, c2);
            // Counts the separators after the name, so paramCount ends up one more than the number
            // of parameters. For example, "O\bm\bA\bR\b" has two trailing separators, giving
            // paramCount 2: one parameter A and return type R. With no separator after the name,
            // paramCount is 0 and the array size below is negative, which throws.
            int retFromIdx = c2, paramCount = -1;
            while (true) {
                paramCount++;
                if ((retFromIdx = name.indexOf(8, retFromIdx + 1)) <= -1)
                    break;
            }
            Class[] mtypes = new Class[paramCount - 1];
            Class returnType = null;
            int x = c2 + 1;
            for (int i = 0; i < paramCount; ++i) {
                int y = name.indexOf(8, x);
                returnType = resolveClass(Long.parseLong(name.substring(x, y), 36));
                if (i < paramCount - 1) {
                    mtypes[i] = returnType;
                }
                x = y + 1;
            }

            // search the class hierarchy
            Class cls = owner;
            // The first pass checks only methods declared on the owner and its superclasses. A
            // class whose superclass is null still triggers resolution of the fixed-id class, but
            // the result is discarded and the pass ends.
            while (true) {

                ret = findMethod(cls, methodName, returnType, paramCount - 1, mtypes);
                if (ret != null) {
                    resolved[tabIndex] = ret;
                    return ret;
                }

                if (cls.getName().equals("java.lang.Object")) {
                    break;
                } else {
                    cls = cls.getSuperclass();
                    if (cls == null) {
                        resolveClass(275679694513477L);
                        break;
                    }
                }
            }
            cls = owner;
            Class[] ifc;
            // The second pass walks the same chain again but checks interfaces, depth first,
            // through findInheritedMethod. A null superclass here continues the walk from the
            // fixed-id class.
            while (true) {
                if ((ifc = cls.getInterfaces()) != null) {
                    for (int i = 0; i < ifc.length; ++i) {
                        ret = findInheritedMethod(ifc[i], methodName, returnType, paramCount - 1, mtypes);
                        if (ret != null) {
                            resolved[tabIndex] = ret;
                            return ret;
                        }
                    }
                }

                if (cls.getName().equals("java.lang.Object")) {
                    break;
                } else {
                    cls = cls.getSuperclass();
                    if (cls == null) {
                        cls = resolveClass(275679694513477L);
                    }
                }
            }

            // not found
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName())
                    .append(' ').append(methodName).append('(');
            for (int i = 0; i < paramCount - 1;) {
                sb.append(mtypes[i].getName());
                if (++i < paramCount - 1) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        } else {
            ret = (Method) entry;
        }

        return ret;
    }

    /**
     * Loads the decoded name with Class.forName and caches the Class in place of the String. A
     * slot that already holds a Class, like int.class in slot 1, is returned without loading
     * anything. Load failures lose their type and stack and are rethrown as a RuntimeException
     * carrying only the original text.
     */
    private static Class resolveClass(long classId) {
        Object entry = null;

        // decode call id
        int tabIndex = decodeName(classId);

        // check if we already resolved
        entry = resolved[tabIndex];

        Class cls;
        try {

            // resolve if not already done
            if (entry instanceof String) {
                cls = Class.forName(names[tabIndex]);
                resolved[tabIndex] = cls;
                return cls;
            }

        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }

        return (Class) entry;
    }

    /**
     * Runs on the first call through a site built by callSiteBootstrap; its parameter list matches
     * invokeBootstrapType. After setTarget, later calls go straight to the resolved handle. This
     * first call is completed here by spreading the collected arguments, including the trailing id
     * that the handle ignores, back into it.
     */
    private static Object invokeBootstrap(MethodHandles.Lookup caller, MutableCallSite callsite, String callName,
            MethodType type, Object[] args) {
        try {
            long callId = (long) args[args.length - 1];
            MethodHandle handle = resolveHandle(caller, callsite, callName, type, callId);
            callsite.setTarget(MethodHandles.explicitCastArguments(handle, type));
            handle = handle.asSpreader(Object[].class, args.length);
            return handle.invoke(args);

        } catch (Throwable t) {
            // rethrow lets checked throwables from the target escape unchanged instead of being
            // wrapped.
            throw rethrow(t);
        }

    }

    /**
     * Depth-first: checks the class's own declared methods, then each of its interfaces in order
     * along with their super-interfaces, and returns the first match.
     */
    private static Method findInheritedMethod(Class owner, String name, Class type, int paramCount, Class[] mtypes) {
        Method ret;
        ret = findMethod(owner, name, type, paramCount, mtypes);
        if (ret != null) {
            return ret;
        }

        // check interfaces
        Class[] ifc = owner.getInterfaces();
        if (ifc != null) {
            for (int i = 0; i < ifc.length; ++i) {
                ret = findInheritedMethod(ifc[i], name, type, paramCount, mtypes);
                if (ret != null) {
                    return ret;
                }
            }
        }

        return null;
    }


    /**
     * Only declared methods are checked, of any access level. Return and parameter types must be
     * the identical Class objects, so a subtype or a boxed type does not match.
     */
    private static Method findMethod(Class owner, String name, Class type, int paramCount, Class[] mtypes) {
        for (Method m : owner.getDeclaredMethods()) {

            if (m.getName().equals(name) && m.getReturnType() == type) {
                Class[] possibleType = m.getParameterTypes();
                if (possibleType.length == paramCount) {
                    boolean ok = true;
                    for (int i = 0; i < paramCount; ++i) {
                        if (possibleType[i] != mtypes[i]) {
                            ok = false;
                            break;
                        }
                    }
                    if (ok) {
                        return (Method) m;
                    }
                }
            }
        }

        return null;
    }


    /**
     * Depth-first like findInheritedMethod: checks the type's own fields, then the fields of each
     * interface and its super-interfaces.
     */
    private static Field findField(Class owner, String name, Class type) {
        Field ret;
        ret = findDeclaredField(owner, name, type);
        if (ret != null) {
            return ret;
        }

        // check interfaces
        Class[] ifc = owner.getInterfaces();
        if (ifc != null) {
            for (int i = 0; i < ifc.length; ++i) {
                ret = findField(ifc[i], name, type);
                if (ret != null) {
                    return ret;
                }
            }
        }

        return null;
    }


    private static Field findDeclaredField(Class owner, String name, Class type) {
        for (Field f : owner.getDeclaredFields()) {

            if (f.getName().equals(name) && f.getType() == type) {
                return (Field) f;
            }
        }
        return null;
    }


    /**
     * The unchecked cast to T is erased, so any throwable, checked or not, is thrown as is. The
     * RuntimeException return type lets callers write "throw rethrow(t)" so the compiler sees the
     * path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }


    /**
     * Static bridge that lets code without access to the private instance methods call
     * resolveString on a given linker.
     */
    static String stringOf(CallSiteLinker26 t, Object o) {
        return t.resolveString(o);
    }

    static int intOf(CallSiteLinker26 t, Object o) {
        return t.callInt(o);
    }

    /**
     * Holds the outcome of a lazy link: either the linked object or the LinkageError linking
     * raised. Slots are 0 and 2 for the string-producing call sites, and 1 and 3 for the two
     * looked-up bootstrap handles.
     */
    private static final class CallLinkage {

        static final AtomicReferenceArray<CallLinkage> cells;

        static {
            cells = new AtomicReferenceArray<>(3 + 1);
        }

        final Object value;

        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first compareAndSet into an empty slot takes effect. Re-reading the slot
         * returns the winner, so threads racing to link all use the same result, even if one of
         * them computed a different one.
         */
        static CallLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallLinkage(value, error));

            return cells.get(cell);
        }

        /**
         * A stored error is thrown again on every call, so a link that failed once fails the same
         * way each time instead of being retried.
         */
        Object get() {

            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }


        /**
         * Invokes a bootstrap handle with (lookup, name, type) and checks the result. It must be a
         * CallSite whose target type equals the requested type in arguments[2]. Errors pass
         * through unchanged. Any other throwable, including the ClassCastException and
         * WrongMethodTypeException raised here, becomes a BootstrapMethodError, so callers only
         * need to catch LinkageError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {

                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }

                return made;
            } catch (Error e) {

                throw e;
            } catch (Throwable thrown) {

                throw new BootstrapMethodError(thrown);
            }
        }


        /**
         * Requires a bootstrap with at least two parameters whose first is a Lookup. Its result
         * goes through an identity handle on the class in arguments[2], so a value of the wrong
         * type fails with a ClassCastException wrapped as BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {

                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) !=
                        MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {

                throw e;
            } catch (Throwable thrown) {

                throw new BootstrapMethodError(thrown);
            }
        }


        /**
         * Converts a reflective lookup failure into the LinkageError a failed link would raise. A
         * LinkageError cause is returned as is. Otherwise the type is chosen from the exception,
         * with IncompatibleClassChangeError as the default. The cause is set to the original
         * cause, or to the exception itself when there is none.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {

            if (thrown.getCause() instanceof LinkageError) {

                return (LinkageError) thrown.getCause();
            } else {
                LinkageError linkage = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    linkage = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    linkage = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    linkage = new NoSuchFieldError(thrown.getMessage());
                }

                linkage.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return linkage;
            }
        }


        /**
         * Same erased-cast throw as rethrow, so the failures of an invokeExact target reach the
         * caller unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable fail) throws T {
            throw (T) fail;
        }
    }

    /**
     * The site is linked once through cell 0. A LinkageError from linking, including one stored
     * for bootstrapHandle, is kept so later calls fail the same way. Each call invokes the site's
     * current target.
     */
    private static String stringSiteName(int p0, long p1) {

        CallSiteLinker26.CallLinkage linked = CallSiteLinker26.CallLinkage.cells.get(0);
        if (linked == null) {

            try {
                linked = CallSiteLinker26.CallLinkage.keep(0, CallSiteLinker26.CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", CallSiteLinker26.stringSiteType() ), null);
            } catch (LinkageError ex) {
                linked = CallSiteLinker26.CallLinkage.keep(0, null, ex);
            }
        }

        try {
            // invokeExact needs the exact static types: p0 as int, p1 as long and the String cast.
            // These must match stringSiteType, or the call throws WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable fail) {
            throw CallSiteLinker26.CallLinkage.pass(fail);
        }

    }

    /**
     * Cell 1 caches a static method handle of this class with the standard bootstrap shape from
     * bootstrapType. A failed lookup is stored as its matching LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker26.CallLinkage linked = CallSiteLinker26.CallLinkage.cells.get(1);
        if (linked == null) {

            try {
                linked = CallSiteLinker26.CallLinkage.keep(1, MethodHandles.lookup().findStatic(CallSiteLinker26.class, "", CallSiteLinker26.bootstrapType() ), null);
            } catch (ReflectiveOperationException ex) {
                linked = CallSiteLinker26.CallLinkage.keep(1, null, CallSiteLinker26.CallLinkage.failure(ex));
            } catch (LinkageError ex) {
                linked = CallSiteLinker26.CallLinkage.keep(1, null, ex);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite .class, parameters);
    }

    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Mirrors stringSiteName with cell 2 and the same (int, long) to String site type; it returns
     * a String and is used to name the int accessor.
     */
    private static String intSiteName(int p0, long p1) {

        CallSiteLinker26.CallLinkage linked = CallSiteLinker26.CallLinkage.cells.get(2);
        if (linked == null) {

            try {
                linked = CallSiteLinker26.CallLinkage.keep(2, CallSiteLinker26.CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", CallSiteLinker26.stringSiteType() ), null);
            } catch (LinkageError ex) {
                linked = CallSiteLinker26.CallLinkage.keep(2, null, ex);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable fail) {
            throw CallSiteLinker26.CallLinkage.pass(fail);
        }

    }

    /**
     * Cell 3 caches a static method handle of this class with the shape from invokeBootstrapType;
     * callSiteBootstrap uses it as the first target of each site.
     */
    private static MethodHandle intBootstrapHandle() {
        CallSiteLinker26.CallLinkage linked = CallSiteLinker26.CallLinkage.cells.get(3);
        if (linked == null) {

            try {
                linked = CallSiteLinker26.CallLinkage.keep(3, MethodHandles.lookup().findStatic(CallSiteLinker26.class, "", CallSiteLinker26.invokeBootstrapType() ), null);
            } catch (ReflectiveOperationException ex) {
                linked = CallSiteLinker26.CallLinkage.keep(3, null, CallSiteLinker26.CallLinkage.failure(ex));
            } catch (LinkageError ex) {
                linked = CallSiteLinker26.CallLinkage.keep(3, null, ex);
            }
        }

        return (MethodHandle) linked.get();
    }

    /**
     * Lookup, site, call name, site type and the collected call arguments, returning Object. This
     * is the shape invokeBootstrap declares.
     */
    private static MethodType invokeBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }
}
