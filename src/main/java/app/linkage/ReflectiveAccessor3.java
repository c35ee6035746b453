/*
 * Builds accessors that read fields or call no-argument methods on objects, choosing which members
 * to link from a cached configuration value and taking each member name from a string call site.
 * Each stringSite method creates a MutableCallSite on first use through a bootstrap handle, keeps
 * it or its linkage error in a shared CallCell slot, and invokes it with an (int, long) pair. A
 * new site sends its first call to invokeLinked, which turns the trailing long key into a Field or
 * Method through decodeSlot, resolveField and resolveMethod. It then builds a matching
 * MethodHandle, installs it as the site's new target and runs it. The static cellCache and
 * nameTable arrays keep decoded text and resolved classes, fields and methods per slot, so later
 * lookups of a slot reuse the earlier result.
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

/**
 * The constructor fills only one group of accessor fields, chosen by Config3.getCachedValue(); the
 * other groups stay null, so each public getter works only under the configuration that linked its
 * field.
 */
public class ReflectiveAccessor3 extends BaseLink {
    /**
     * Set only when the configuration value is from 14 to 34, together with objectProbe.
     */
    private ReflectiveInvoker3 objectPredicate;
    /**
     * Set only when the configuration value is 35 or more, and then it is the only linked
     * accessor.
     */
    private FieldAccessor objectQuery;
    private ReflectiveInvoker3 objectProbe;
    /**
     * The three int slots are linked only when the configuration value is 13 or less.
     */
    private FieldAccessor intQuerySlot;
    private FieldAccessor intIndexSlot;
    private FieldAccessor intProbeSlot;

    /**
     * Reads an int from master through intQuerySlot; requires the constructor to have taken the
     * low-configuration branch.
     */
    public int indexOfWrapper(Object master) {
        return intQuerySlot.getInt(master);
    }

    /**
     * Like indexOfWrapper, usable only in the low-configuration branch, since intIndexSlot is null
     * otherwise.
     */
    public int indexOfTarget(Object target) {
        return intIndexSlot.getInt(target);
    }

    public int indexOfSource(Object target) {
        return intProbeSlot.getInt(target);
    }

    /**
     * Calls the no-argument method linked into objectProbe on target; only the middle
     * configuration range links it.
     */
    public Object lookupValue(Object target) {
        return objectProbe.invoke(target);
    }

    /**
     * Reads the object field linked into objectQuery; only the high-configuration branch sets it.
     */
    public Object queryValue(Object target) {
        return objectQuery.getObject(target);
    }

    public Object predicateValue(Object o) {
        return objectPredicate.invoke(o);
    }

    public ReflectiveAccessor3() {
        super(Constants.baseClass);
        // Example: a cached value of 20 passes this test but fails the next one, so
        // objectPredicate and objectProbe get linked and objectQuery stays null.
        if (Config3.getCachedValue() > 13) {
            try {
                if (Config3.getCachedValue() >= 35) {
                    // Returning right after this link skips the method links below, so this branch
                    // sets one field only.
                    objectQuery = fieldLinkTyped(stringSite0(
                            9076, 283391175083374L), true, Constants.fieldClass);
                    return;
                }
            } catch (RenderException exception) {
                // unwrapFault hands back the same RenderException, so it leaves the constructor
                // unchanged.
                throw unwrapFault(exception);
            }
            // Both method links take an empty parameter-type array, so only no-argument methods
            // are linked, which matches the single-argument invoke calls in the getters.
            objectPredicate = methodLink(stringSite1(
                    9077, 283391175083374L), true, Constants.returnClass, new Class[0]);
            objectProbe = methodLink(stringSite2(9078, 283391175083374L), true, Constants.fieldClass, new Class[0]);
        } else {
            // Each int slot is linked with int.class as its type and false as the flag, unlike the
            // object links.
            intQuerySlot = fieldLinkTyped(stringSite3(9079, 283391175083374L), false, int.class);
            intIndexSlot = fieldLinkTyped(stringSite4(9080, 283391175083374L), false, int.class);
            intProbeSlot = fieldLinkTyped(stringSite5(9081, 283391175083374L), false, int.class);
        }
    }

    /**
     * Searches the methods declared directly on key, then recurses depth-first through its
     * interfaces in getInterfaces order and returns the first match; superclasses are not visited
     * here because resolveMethod walks them itself.
     */
    private static Method findMethodInHierarchy(
            Class key, String methodName, Class retType, int paramLength, Class[] paramType) {
        Method mth = findDeclaredMethod(key, methodName, retType, paramLength,
                paramType);
        if (mth != null) {
            return mth;
        }
        Class[] interfaces = key.getInterfaces();
        if (interfaces != null) {
            Method mth2;
            for (int i = 0; i < interfaces.length; i++) {
                if ((mth2 = findMethodInHierarchy(interfaces[i], methodName, retType,
                        paramLength, paramType)) != null) {
                    return mth2;
                }
            }
        }
        return null;
    }

    /**
     * Creates a site whose first target is invokeLinkedHandle with lookup, the site itself, str
     * and the type bound in front, and with all call arguments gathered into one Object[] by
     * asCollector. explicitCastArguments reshapes that generic handle to the site's type so
     * callers can invokeExact it, and the first call therefore lands in invokeLinked, which swaps
     * in the real target.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String str, MethodType concat) {
        MutableCallSite callSite = new MutableCallSite(concat);
        try {
            MethodHandle invoker = MethodHandles.insertArguments(invokeLinkedHandle(
                    ).asCollector(Object[].class, concat.parameterCount()), 0,
                    new Object[]{lookup, callSite, str, concat});
            callSite.setTarget(MethodHandles.explicitCastArguments(invoker, concat));
            return callSite;
        } catch (Exception e) {
            // A failure while building the handle is rethrown unchecked, with str and the site
            // type in the message and the original exception as cause.
            throw new RuntimeException(new StringBuilder().append(
            "").append(" : ").append(str).append(" : ").append(
            concat.toString()).toString(),
                    e);
        }
    }

    /**
     * Runs on a site's first call: argsArr holds the call's own arguments, and its last element
     * must be the boxed long key. Example: stringSite0(9076, 283391175083374L) arrives as a
     * two-element array, and the key passed on is 283391175083374L.
     */
    private static Object invokeLinked(
            MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String str, MethodType mth, Object[] argsArr) {
        try {
            MethodHandle bootstrapHandle = bootstrapHandle(lookup, mutableCallSite, str, mth,
                    (Long) argsArr[argsArr.length - 1]);
            // Replacing the target before invoking means later calls through this site go straight
            // to the resolved handle instead of back through this method.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(bootstrapHandle, mth));
            // asSpreader unpacks argsArr into the handle's parameters, so this first call returns
            // what later direct calls will.
            return bootstrapHandle.asSpreader(Object[].class, argsArr.length).invoke(argsArr);
        } catch (Throwable e) {
            // rethrow passes any Throwable on without wrapping, checked ones included.
            throw rethrow(e);
        }
    }

    // The first character of str selects the kind of handle: field getter/setter (static or not)
    // or virtual, static or special method.
    private static MethodHandle bootstrapHandle(
            MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String str, MethodType mth, long key) {
        MethodHandle handle;
        char kind = str.charAt(0);
        MethodHandle result = null;
        Method method = null;
        Field field = null;
        try {
            // Four kinds need a field (170 getter, 117 setter, 226 static getter, 80 static
            // setter); every other kind resolves a method, where 214 means virtual, 225 static,
            // and anything else findSpecial with the declaring class as caller.
            if (kind == 170 || kind == 117 || kind == 226 || kind == 80) {
                field = resolveField(key);
                Class declaringClass = field.getDeclaringClass();
                String name = field.getName();
                Class<?> type = field.getType();
                if (kind == 170) {
                    handle = lookup.findGetter(declaringClass, name, type);
                } else if (kind == 117) {
                    handle = lookup.findSetter(declaringClass, name, type);
                } else if (kind == 226) {
                    handle = lookup.findStaticGetter(declaringClass, name, type);
                } else {
                    handle = lookup.findStaticSetter(declaringClass, name, type);
                }
            } else {
                method = resolveMethod(key);
                Class declaringClass2 = method.getDeclaringClass();
                String name2 = method.getName();
                // The type is rebuilt from the reflected return and parameter types, so the lookup
                // asks for exactly the signature resolveMethod found.
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 214) {
                    handle = lookup.findVirtual(declaringClass2, name2, methodType);
                } else if (kind == 225) {
                    handle = lookup.findStatic(declaringClass2, name2, methodType);
                } else {
                    handle = lookup.findSpecial(declaringClass2, name2, methodType, declaringClass2);
                }
            }
            // The site passes the long key as its last argument, so a long parameter the handle
            // ignores is inserted at index parameterCount() - 1. Example: a site of type (int,
            // long) has two parameters, so the long goes in at index 1.
            result = MethodHandles.dropArguments(handle, mth.parameterCount() - 1, Long.TYPE);
        } catch (Exception e) {
            // The message names the exception class, the member resolved so far or " null " when
            // resolution itself failed, and the exception text.
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ");
            if (field != null) {
                sb.append(field.toString()).append(" : ");
            } else if (method != null) {
                sb.append(method.toString()).append(" : ");
            } else {
                sb.append(" null ").append(" : ");
            }
            sb.append(e.toString());
            throw new RuntimeException(sb.toString());
        }
        return result;
    }

    /**
     * Slot 0 of CallCell.cells holds this site. It is built through the bootstrap handle with
     * stringSiteType on first use; a LinkageError is stored too, so later calls rethrow it instead
     * of retrying.
     */
    private static String stringSite0(int i, long j) {
        CallCell cc = CallCell.cells.get(0);
        if (cc == null)
            try {
                cc = CallCell.keep(0, CallCell.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError error) {
                cc = CallCell.keep(0, null, error);
            }

        try {
            // invokeExact needs the target type to be exactly (int, long)String, which
            // CallCell.site has already checked against stringSiteType.
            return (String) ((CallSite) cc.get()).getTarget().invokeExact(i, j);
        } catch (Throwable t) {
            // CallCell.pass throws any Throwable as it is; the throw keyword here only satisfies
            // the compiler.
            throw CallCell.pass(t);
        }
    }

    /**
     * Same pattern as stringSite0, using cell slot 2.
     */
    private static String stringSite1(int i, long j) {
        CallCell cc = CallCell.cells.get(2);
        if (cc == null)
            try {
                cc = CallCell.keep(2, CallCell.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError error) {
                cc = CallCell.keep(2, null, error);
            }

        try {
            return (String) ((CallSite) cc.get()).getTarget().invokeExact(i, j);
        } catch (Throwable t) {
            throw CallCell.pass(t);
        }
    }

    /**
     * Immutable pair of a cached value and the LinkageError raised while producing it; every keep
     * call in this class sets one of the two and leaves the other null.
     */
    private static final class CallCell {
        /**
         * Eight slots, each owned by one item built on first use: 0, 2, 3, 4, 5 and 6 hold the six
         * string sites, 1 the bootstrap handle and 7 the invokeLinked handle.
         */
        static final AtomicReferenceArray<CallCell> cells =
                new AtomicReferenceArray<>(8);

        final Object value;
        final LinkageError error;

        CallCell(Object v, LinkageError e) {
            value = v;
            error = e;
        }

        /**
         * compareAndSet installs the cell only while the slot is empty, and the slot is read again
         * afterwards, so when two threads race both use whichever cell was stored first.
         */
        static CallCell keep(int slot, Object v, LinkageError e) {
            cells.compareAndSet(slot, null, new CallCell(v, e));
            return cells.get(slot);
        }

        /**
         * A stored failure is rethrown on every access, so a slot that failed once keeps failing.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Calls the bootstrap with args, then requires a CallSite whose target type equals
         * args[2], the requested MethodType. Errors propagate unchanged; any other throwable is
         * wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error fault) {
                throw fault;
            } catch (Throwable fault) {
                throw new BootstrapMethodError(fault);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters, the first a Lookup, calls it with
         * args, and passes the result through an identity handle for the class in args[2], which
         * casts it to that type; errors are mapped as in site.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error fault) {
                throw fault;
            } catch (Throwable fault) {
                throw new BootstrapMethodError(fault);
            }
        }

        /**
         * Maps a reflective failure to its LinkageError counterpart; a LinkageError already held
         * as the cause is returned as it is.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            // The checks below overwrite this default, so a NoSuchFieldException becomes
            // NoSuchFieldError, while an unmatched type such as ClassNotFoundException keeps
            // IncompatibleClassChangeError.
            LinkageError derived = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) derived = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException) derived = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException) derived = new NoSuchFieldError(cause.getMessage());
            // The new error's cause is the exception's own cause when it has one, otherwise the
            // exception itself.
            derived.initCause(cause.getCause() == null ? cause : cause.getCause());
            return derived;
        }

        /**
         * The cast to T erases to Throwable, so fault is thrown without being declared; the
         * RuntimeException return type lets callers write throw in front of the call even though
         * it never returns.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable fault) throws T {
            throw (T) fault;
        }
    }

    /**
     * Looks up a static method of this class with bootstrapCallSiteType and caches it in slot 1; a
     * lookup failure is converted by CallCell.failure and stored like any LinkageError.
     */
    private static MethodHandle bootstrapCallSiteHandle() {
        CallCell cc = CallCell.cells.get(1);
        if (cc == null)
            try {
                cc = CallCell.keep(1, MethodHandles.lookup().findStatic(ReflectiveAccessor3.class, "",
                        bootstrapCallSiteType()), null);
            } catch (ReflectiveOperationException r) {
                cc = CallCell.keep(1, null, CallCell.failure(r));
            } catch (LinkageError error) {
                cc = CallCell.keep(1, null, error);
            }

        return (MethodHandle) cc.get();
    }

    /**
     * Must match bootstrapCallSite's parameters (Lookup, String, MethodType) and its CallSite
     * result.
     */
    private static MethodType bootstrapCallSiteType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    /**
     * Every string site is created and invoked with this type; changing it means changing the
     * invokeExact casts and argument types with it.
     */
    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * Same pattern as stringSite0, using cell slot 3.
     */
    private static String stringSite2(int i, long j) {
        CallCell cc = CallCell.cells.get(3);
        if (cc == null)
            try {
                cc = CallCell.keep(3, CallCell.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError error) {
                cc = CallCell.keep(3, null, error);
            }

        try {
            return (String) ((CallSite) cc.get()).getTarget().invokeExact(i, j);
        } catch (Throwable t) {
            throw CallCell.pass(t);
        }
    }

    /**
     * Cached in slot 7; bootstrapCallSite asks for it for every new site, so after the first
     * lookup this only reads the cell.
     */
    private static MethodHandle invokeLinkedHandle() {
        CallCell cc = CallCell.cells.get(7);
        if (cc == null)
            try {
                cc = CallCell.keep(7, MethodHandles.lookup().findStatic(ReflectiveAccessor3.class, "",
                        invokeLinkedType()), null);
            } catch (ReflectiveOperationException r) {
                cc = CallCell.keep(7, null, CallCell.failure(r));
            } catch (LinkageError error) {
                cc = CallCell.keep(7, null, error);
            }

        return (MethodHandle) cc.get();
    }

    /**
     * Same pattern as stringSite0, using cell slot 4.
     */
    private static String stringSite3(int i, long j) {
        CallCell cc = CallCell.cells.get(4);
        if (cc == null)
            try {
                cc = CallCell.keep(4, CallCell.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError error) {
                cc = CallCell.keep(4, null, error);
            }

        try {
            return (String) ((CallSite) cc.get()).getTarget().invokeExact(i, j);
        } catch (Throwable t) {
            throw CallCell.pass(t);
        }
    }

    /**
     * Same pattern as stringSite0, using cell slot 5.
     */
    private static String stringSite4(int i, long j) {
        CallCell cc = CallCell.cells.get(5);
        if (cc == null)
            try {
                cc = CallCell.keep(5, CallCell.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError error) {
                cc = CallCell.keep(5, null, error);
            }

        try {
            return (String) ((CallSite) cc.get()).getTarget().invokeExact(i, j);
        } catch (Throwable t) {
            throw CallCell.pass(t);
        }
    }

    /**
     * Same pattern as stringSite0, using cell slot 6.
     */
    private static String stringSite5(int i, long j) {
        CallCell cc = CallCell.cells.get(6);
        if (cc == null)
            try {
                cc = CallCell.keep(6, CallCell.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError error) {
                cc = CallCell.keep(6, null, error);
            }

        try {
            return (String) ((CallSite) cc.get()).getTarget().invokeExact(i, j);
        } catch (Throwable t) {
            throw CallCell.pass(t);
        }
    }

    /**
     * Matches invokeLinked's parameter list; the trailing Object[] is the array asCollector fills
     * with the call arguments in bootstrapCallSite.
     */
    private static MethodType invokeLinkedType() {
        return MethodType.methodType(Object.class,
                MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class);
    }

    /**
     * invokeLinked uses this so that exceptions thrown by a resolved handle reach the caller as
     * they are.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        // Erasure-based checked exception rethrow helper
        throw (T) e;
    }

    /**
     * Indexed by the slot decodeSlot extracts; an entry starts as encoded String text and is
     * replaced by the resolved Class, Field or Method, so the entry's type shows whether the slot
     * is resolved.
     */
    private static final Object[] cellCache = new Object[5];
    /**
     * Decoded text per slot; a non-null entry tells decodeSlot the slot needs no further work.
     */
    private static final String[] nameTable = new String[5];

    static {
        // Runs once at class initialization, before any resolution reads the tables.
        initTables();
    }

    private static void initTables() {
        // Slot 1 starts out resolved, with int.class and a ready name, so decodeSlot and
        // resolveClass return it with no decoding or class loading.
        cellCache[0] = "";
        cellCache[1] = int.class;
        nameTable[1] = "java/lang/Integer";
        cellCache[2] = "";
        cellCache[3] = "";
        cellCache[4] = "";
    }

    /**
     * Returns its argument unchanged.
     */
    private static RenderException unwrapFault(RenderException m) {
        return m;
    }

    // Decodes the string of the slot in the key's top bits once, XOR-ing it with six values taken from the key.
    private static int decodeSlot(long key) {
        // The slot index is the key's top 18 bits and must be below 5, the table size.
        int i = (int) (key >>> 46);
        if (nameTable[i] != null) return i;
        Object entry = cellCache[i];
        // A non-String entry is already resolved and needs no text.
        if (!(entry instanceof String)) return i;
        // A 6-bit code from bits 42 to 47 selects an offset k between 0 and 63 through the switch
        // below.
        int code = (int) (key >>> 42 & 63);
        int k;
        switch (code) {
            case 0:
                k = 62;
                break;
            case 1:
                k = 51;
                break;
            case 2:
                k = 15;
                break;
            case 3:
                k = 7;
                break;
            case 4:
                k = 40;
                break;
            case 5:
                k = 31;
                break;
            case 6:
                k = 21;
                break;
            case 7:
                k = 3;
                break;
            case 8:
                k = 34;
                break;
            case 9:
                k = 61;
                break;
            case 10:
                k = 0;
                break;
            case 11:
                k = 22;
                break;
            case 12:
                k = 55;
                break;
            case 13:
                k = 49;
                break;
            case 14:
                k = 12;
                break;
            case 15:
                k = 33;
                break;
            case 16:
                k = 48;
                break;
            case 17:
                k = 42;
                break;
            case 18:
                k = 23;
                break;
            case 19:
                k = 53;
                break;
            case 20:
                k = 9;
                break;
            case 21:
                k = 5;
                break;
            case 22:
                k = 37;
                break;
            case 23:
                k = 50;
                break;
            case 24:
                k = 25;
                break;
            case 25:
                k = 47;
                break;
            case 26:
                k = 19;
                break;
            case 27:
                k = 20;
                break;
            case 28:
                k = 1;
                break;
            case 29:
                k = 18;
                break;
            case 30:
                k = 44;
                break;
            case 31:
                k = 35;
                break;
            case 32:
                k = 46;
                break;
            case 33:
                k = 11;
                break;
            case 34:
                k = 39;
                break;
            case 35:
                k = 4;
                break;
            case 36:
                k = 27;
                break;
            case 37:
                k = 6;
                break;
            case 38:
                k = 45;
                break;
            case 39:
                k = 60;
                break;
            case 40:
                k = 43;
                break;
            case 41:
                k = 14;
                break;
            case 42:
                k = 2;
                break;
            case 43:
                k = 24;
                break;
            case 44:
                k = 57;
                break;
            case 45:
                k = 29;
                break;
            case 46:
                k = 58;
                break;
            case 47:
                k = 32;
                break;
            case 48:
                k = 10;
                break;
            case 49:
                k = 17;
                break;
            case 50:
                k = 63;
                break;
            case 51:
                k = 36;
                break;
            case 52:
                k = 13;
                break;
            case 53:
                k = 59;
                break;
            case 54:
                k = 8;
                break;
            case 55:
                k = 41;
                break;
            case 56:
                k = 38;
                break;
            case 57:
                k = 54;
                break;
            case 58:
                k = 56;
                break;
            case 59:
                k = 28;
                break;
            case 60:
                k = 30;
                break;
            case 61:
                k = 52;
                break;
            case 62:
                k = 16;
                break;
            default:
                k = 26;
                break;
        }
        int[] shifts = new int[6];
        for (int n = 0; n < 6; n++) {
            // Six 7-bit fields are read from bits 35 to 41 down to bits 0 to 6, each reduced by k
            // and wrapped into 0..127. Example: a field of 10 with k = 62 gives 10 - 62 = -52,
            // plus 128 = 76.
            int b = (int) (key >>> (5 - n) * 7 & 127) - k;
            if (b < 0) b += 128;
            shifts[n] = b;
        }
        char[] buf = ((String) entry).toCharArray();
        for (int n = 0; n < buf.length; n++) {
            // The six values repeat in turn over the characters; a zero value ends the loop and
            // leaves the remaining characters as they are.
            int s = shifts[n % shifts.length];
            if (s == 0) break;
            buf[n] ^= (char) s;
        }
        // Storing the result marks the slot as decoded for every later call.
        nameTable[i] = new String(buf);
        return i;
    }

    private static Class resolveClass(long key) {
        Object result = null;
        // Decodes the slot, then on first use loads the named class and replaces the cached text
        // with it; later calls return the cached Class directly.
        int i = decodeSlot(key);
        Object c = cellCache[i];
        try {
            if (c instanceof String) {
                Class<?> cls = Class.forName(nameTable[i]);
                cellCache[i] = cls;
                return cls;
            }
        } catch (Exception e) {
            // A loading failure is rethrown as a RuntimeException carrying only the exception's
            // text.
            throw new RuntimeException(e.toString());
        }
        return (Class) c;
    }

    private static Field resolveField(long key) {
        int i = decodeSlot(key);
        Object c = cellCache[i];
        if (!(c instanceof String)) return (Field) c;
        // from: owner, field name and field type, separated by char 8
        String s = nameTable[i];
        // The owner and field type are themselves keys written in base 36 and resolved through
        // resolveClass; for instance the text "a1" parses to 10 * 36 + 1 = 361.
        int j = s.indexOf(8);
        Class<?> owner = resolveClass(Long.parseLong(s.substring(0, j), 36));
        int p = j + 1;
        int q = s.indexOf(8, p);
        String fieldName = s.substring(p, q);
        Class<?> fieldType = resolveClass(Long.parseLong(s.substring(q + 1), 36));
        Class<?> cur = owner;
        // Checks the current class's own fields, then its interfaces, then moves to its
        // superclass; the first field with the exact name and type is cached in the slot.
        while (true) {
            Field f = findDeclaredField(cur, fieldName, fieldType);
            if (f != null) {
                cellCache[i] = f;
                return f;
            }
            Class[] inter;
            if ((inter = cur.getInterfaces()) != null)
                for (int i2 = 0; i2 < inter.length; i2++) {
                    f = findFieldInHierarchy(inter[i2], fieldName, fieldType);
                    if (f != null) {
                        cellCache[i] = f;
                        return f;
                    }
                }
            // Reaching java.lang.Object without a match ends the search with a RuntimeException
            // naming owner, type and field; a class with no superclass before that hands the
            // search to the class resolved from the fixed key.
            if (cur.getName().equals("java.lang.Object")) {
                StringBuffer sb = new StringBuffer();
                sb.append("NoSuchFieldException in ")
                        .append(owner.getName())
                        .append(' ')
                        .append(fieldType.getName()).append(' ').append(fieldName);
                throw new RuntimeException(sb.toString());
            } else if ((cur = cur.getSuperclass()) == null) cur = resolveClass(227722582979598L);
        }
    }

    /**
     * Checks the fields declared on cls, then recurses depth-first into its interfaces;
     * superclasses are left to resolveField.
     */
    private static Field findFieldInHierarchy(Class cls, String fieldName, Class fieldType) {
        Field field = findDeclaredField(cls, fieldName, fieldType);
        if (field != null) return field;
        Class[] inter;
        if ((inter = cls.getInterfaces()) != null)
            for (int i = 0; i < inter.length; i++) {
                if ((field = findFieldInHierarchy(inter[i], fieldName, fieldType)) != null) return field;
            }
        return null;
    }

    /**
     * Matches on exact name and identical type (==), so a field declared with a subtype or
     * supertype does not match.
     */
    private static Field findDeclaredField(Class cls, String fieldName, Class fieldType) {
        Field[] fields = cls.getDeclaredFields();
        for (Field field : fields) {
            if (field.getName().equals(fieldName) && field.getType() == fieldType) return field;
        }
        return null;
    }

    /**
     * Returns the cached Method once resolved; otherwise parses the decoded text, searches the
     * hierarchy and caches the match in the slot.
     */
    private static Method resolveMethod(long key) {
        int i = decodeSlot(key);
        Object c = cellCache[i];
        if (!(c instanceof String)) return (Method) c;
        // owner, method name, parameter types and return type, separated by char 8
        String s = nameTable[i];
        int j = s.indexOf(8);
        Class<?> owner = resolveClass(Long.parseLong(s.substring(0, j), 36));
        int p = j + 1;
        int q = s.indexOf(8, p);
        String methodName = s.substring(p, q);
        // Counts the separators after the name; every type segment, the last included, ends with
        // char 8. Example: for owner, name, A, B and R, each followed by char 8, the loop finds
        // three separators after q and sets count to 3.
        int count = -1;
        int from = q;
        do { count++;from++; }
        while ((from = s.indexOf(8, from)) > -1);

        // All segments but the last are parameter types and the last is the return type, so a
        // count of 3 gives parameters A and B and return type R.
        Class<?>[] paramTypes = new Class<?>[count - 1];
        Class<?> returnType = null;
        int start = q + 1;
        for (int n = 0; n < count; n++) {
            int end = s.indexOf(8, start);
            // returnType is overwritten on each pass and ends as the last segment, while the
            // earlier ones are also stored as parameters.
            returnType = resolveClass(Long.parseLong(s.substring(start, end), 36));
            if (n < count - 1) paramTypes[n] = returnType;
            start = end + 1;
        }
        // First pass: the methods declared on owner and on each superclass up to java.lang.Object.
        Class<?> cur = owner;
        while (true) {
            Method m = findDeclaredMethod(cur, methodName, returnType, paramTypes.length, paramTypes);
            if (m != null) {
                cellCache[i] = m;
                return m;
            }
            if (cur.getName().equals("java.lang.Object")) break;
            if ((cur = cur.getSuperclass()) == null) {
                resolveClass(227722582979598L);
                break;
            }
        }
        // Second pass: the interfaces of owner and of each superclass, searched recursively
        // through findMethodInHierarchy.
        cur = owner;
        while (true) {
            Class[] inter;
            if ((inter = cur.getInterfaces()) != null)
                for (int i2 = 0; i2 < inter.length; i2++) {
                    Method m = findMethodInHierarchy(inter[i2], methodName, returnType, paramTypes.length, paramTypes);
                    if (m != null) {
                        cellCache[i] = m;
                        return m;
                    }
                }
            if (cur.getName().equals("java.lang.Object")) break;
            // As in resolveField, a class with no superclass hands the walk to the class resolved
            // from the fixed key.
            if ((cur = cur.getSuperclass()) == null) cur = resolveClass(227722582979598L);
        }
        // No match in either pass fails with a message listing owner, return type, name and
        // parameter type names.
        StringBuffer sb = new StringBuffer();
        sb.append("NoSuchMethodException in ")
                .append(owner.getName())
                .append(' ')
                .append(returnType.getName()).append(' ').append(methodName).append('(');

        for (int n = 0; n < paramTypes.length; n++) {
            sb.append(paramTypes[n].getName());
            if (n + 1 < paramTypes.length) sb.append(", ");
        }
        sb.append(')');
        throw new RuntimeException(sb.toString());
    }

    /**
     * Looks only at methods declared directly on cls, matching exact name, identical return type,
     * paramCount parameters and identical parameter classes; the first match in getDeclaredMethods
     * order wins.
     */
    private static Method findDeclaredMethod(Class cls, String methodName, Class returnType, int paramCount, Class[] paramTypes) {
        for (Method m : cls.getDeclaredMethods()) {
            if (m.getName().equals(methodName) && m.getReturnType() == returnType) {
                Class[] pt = m.getParameterTypes();
                // Checking the length first keeps the loop below from indexing past the end of pt.
                if (pt.length != paramCount) continue;
                boolean match = true;
                for (int n = 0; n < paramCount; n++) {
                    if (pt[n] != paramTypes[n]) { match = false; break; }
                }
                if (match) return m;
            }
        }
        return null;
    }
}
