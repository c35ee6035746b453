/*
 * Resolves fields and methods by numeric id and turns them into method handles on demand. The top
 * bits of an id pick a slot in two five-entry static tables: resolveIndex decodes that slot's
 * string into descriptor text once, and resolveClass, resolveField or resolveMethod then look up
 * the Class, Field or Method it names and store the result back in the same slot. makeCallSite
 * builds a MutableCallSite whose first call runs bootstrapInvoke, which resolves the member,
 * retargets the site to a direct handle and performs the call. CallLinkage keeps bootstrap handles
 * and string call sites in an atomic array so that racing threads share the first stored result or
 * error.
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

public class ReflectiveAccessor5 extends BaseLinker {

    /**
     * Link that takes one int argument and yields Constants.RESULT_TYPE; invokeWithInt is its only
     * caller here.
     */
    private final ReflectiveInvoker3 intInvoker;
    /**
     * Link returning int with no arguments, read through computeHash and the static hashOf bridge.
     */
    private final ReflectiveInvoker3 hashProbe;
    /**
     * Set only when Config3.getCachedValue() is 13; otherwise it stays null after construction.
     */
    private ReflectiveInvoker3 formatter;
    /**
     * Set under the same condition as formatter, from one of two string sites chosen by
     * LinkFlags.Toggles.
     */
    private ReflectiveInvoker3 flagInvoker;

    /**
     * Each slot starts as a String and is replaced by the resolved Class, Field or Method, so an
     * instanceof String check tells whether a slot still needs resolving.
     */
    private static final Object[] cache = new Object[5];
    /**
     * Decoded descriptor text per slot; a non-null entry means resolveIndex has already decoded
     * that slot.
     */
    private static final String[] classNames = new String[5];

    static {
        // The tables must be filled before any resolve method runs, since every lookup reads them.
        initTables();
    }

    private static void initTables() {
        cache[0] = "";
        cache[1] = int.class;
        // Slot 1 has its name set in advance, so resolveIndex returns at once for it, and its
        // cache entry is already a Class, so resolveClass returns it without loading.
        classNames[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    /**
     * Loads the class named by the slot's decoded text on first use and caches the Class in that
     * slot. Later calls return the cached object. A load failure becomes a RuntimeException
     * carrying only the original exception's text, not the exception itself as cause.
     */
    private static Class resolveClass(long id) {
        int j = resolveIndex(id);
        Object ref = cache[j];
        if (ref instanceof String) {
            try {
                Class cls = Class.forName(classNames[j]);
                cache[j] = cls;
                return cls;
            } catch (Exception e) {
                throw new RuntimeException(e.toString());
            }
        }
        return (Class) ref;
    }

    /**
     * Searches only the fields declared by cls itself. A match needs the same name and the
     * identical field type, not a subtype. Returns null when nothing matches.
     */
    private static Field findField(Class<?> cls, String name, Class<?> type) {
        for (Field field : cls.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == type)
                return field;
        }
        return null;
    }

    // Decodes the cached string of the slot named by the id once, keyed by the id's low bits.
    private static int resolveIndex(long id) {
        // The top 18 bits are the slot index, so an id must carry a value below 5 there to fit
        // both tables.
        int j = (int)(id >>> 46);
        if (classNames[j] != null)
            return j;
        Object ref = cache[j];
        // A slot already holding a Class, Field or Method has nothing left to decode.
        if (!(ref instanceof String))
            return j;
        // Bits 42 to 47 select an offset from the table below; the value 63 takes the default
        // branch.
        int t = (int)((id >>> 42) & 63);
        int keyBase;
        switch (t) {
            case 0: keyBase = 31; break;
            case 1: keyBase = 27; break;
            case 2: keyBase = 23; break;
            case 3: keyBase = 19; break;
            case 4: keyBase = 34; break;
            case 5: keyBase = 63; break;
            case 6: keyBase = 57; break;
            case 7: keyBase = 11; break;
            case 8: keyBase = 10; break;
            case 9: keyBase = 39; break;
            case 10: keyBase = 56; break;
            case 11: keyBase = 20; break;
            case 12: keyBase = 50; break;
            case 13: keyBase = 42; break;
            case 14: keyBase = 5; break;
            case 15: keyBase = 53; break;
            case 16: keyBase = 16; break;
            case 17: keyBase = 51; break;
            case 18: keyBase = 62; break;
            case 19: keyBase = 61; break;
            case 20: keyBase = 38; break;
            case 21: keyBase = 35; break;
            case 22: keyBase = 55; break;
            case 23: keyBase = 9; break;
            case 24: keyBase = 3; break;
            case 25: keyBase = 12; break;
            case 26: keyBase = 60; break;
            case 27: keyBase = 52; break;
            case 28: keyBase = 45; break;
            case 29: keyBase = 24; break;
            case 30: keyBase = 13; break;
            case 31: keyBase = 25; break;
            case 32: keyBase = 29; break;
            case 33: keyBase = 40; break;
            case 34: keyBase = 26; break;
            case 35: keyBase = 0; break;
            case 36: keyBase = 15; break;
            case 37: keyBase = 33; break;
            case 38: keyBase = 46; break;
            case 39: keyBase = 47; break;
            case 40: keyBase = 1; break;
            case 41: keyBase = 4; break;
            case 42: keyBase = 22; break;
            case 43: keyBase = 14; break;
            case 44: keyBase = 6; break;
            case 45: keyBase = 21; break;
            case 46: keyBase = 54; break;
            case 47: keyBase = 36; break;
            case 48: keyBase = 7; break;
            case 49: keyBase = 59; break;
            case 50: keyBase = 48; break;
            case 51: keyBase = 32; break;
            case 52: keyBase = 30; break;
            case 53: keyBase = 28; break;
            case 54: keyBase = 58; break;
            case 55: keyBase = 41; break;
            case 56: keyBase = 37; break;
            case 57: keyBase = 49; break;
            case 58: keyBase = 2; break;
            case 59: keyBase = 17; break;
            case 60: keyBase = 43; break;
            case 61: keyBase = 44; break;
            case 62: keyBase = 18; break;
            default: keyBase = 8; break;
        }
        int k = keyBase;
        int[] keys = new int[6];
        for (int i = 0; i < 6; i++) {
            // Splits the low 42 bits into six 7-bit groups, highest group first, and subtracts k
            // modulo 128. For example, a group of 5 with k of 10 gives -5, which wraps to 123.
            int b = (int)((id >>> (7 * (5 - i))) & 127) - k;
            if (b < 0)
                b += 128;
            keys[i] = b;
        }
        String s = (String) ref;
        char[] arr = s.toCharArray();
        // The six key values repeat every six characters, so the seventh character reuses the
        // first key.
        for (int i = 0; i < arr.length; i++) {
            int b = keys[i % keys.length];
            // A zero key ends the loop, leaving that character and every later one as stored.
            if (b == 0)
                break;
            arr[i] ^= b;
        }
        // Storing the text makes later calls for this slot take the early return at the top.
        classNames[j] = new String(arr);
        return j;
    }

    /**
     * Depth-first search through cls and its superinterfaces in declaration order. Superclasses
     * are not visited here; resolveField walks them itself.
     */
    private static Field findFieldInHierarchy(Class<?> cls, String name, Class<?> type) {
        Field field = findField(cls, name, type);
        if (field != null)
            return field;
        Class[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                field = findFieldInHierarchy(interfaces[i], name, type);
                if (field != null)
                    return field;
            }
        }
        return null;
    }

    private int computeHash(Object mixin) {
        return hashProbe.invokeInt(mixin);
    }

    /**
     * Static bridge letting callers without access to the private method reach formatValue on a
     * given instance; testOf, hashOf and applyInt do the same for their methods.
     */
    static String formatOf(ReflectiveAccessor5 accessor, Object mixin) {
        return accessor.formatValue(mixin);
    }

    static boolean testOf(ReflectiveAccessor5 accessor, Object mixin) {
        return accessor.testValue(mixin);
    }

    /**
     * Resolves the field described by the slot's text and caches the Field in the slot, so the
     * parsing and search run only on the first call.
     */
    private static Field resolveField(long id) {
        int j = resolveIndex(id);
        Object ref = cache[j];
        if (ref instanceof String) {
            // Entry: owner type id, field name and field type id, separated by '\b'
            String entry = classNames[j];
            int start = entry.indexOf('\b');
            // Type ids are written in base 36 and resolved through resolveClass, which may decode
            // and load another slot.
            Class owner = resolveClass(Long.parseLong(entry.substring(0, start), 36));
            start++;
            int end = entry.indexOf('\b', start);
            String name = entry.substring(start, end);
            end++;
            Class type = resolveClass(Long.parseLong(entry.substring(end), 36));
            Class cls = owner;
            // At each class the declared fields are checked first, then its interfaces
            // recursively, then the walk moves to the superclass. A field on a superinterface
            // therefore wins over one declared on the superclass.
            while (true) {
                Field field = findField(cls, name, type);
                if (field != null) {
                    cache[j] = field;
                    return field;
                }
                Class[] interfaces = cls.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        field = findFieldInHierarchy(interfaces[i], name, type);
                        if (field != null) {
                            cache[j] = field;
                            return field;
                        }
                    }
                }
                // The check is by name, so reaching java.lang.Object with no match ends the search
                // with a message naming the owner, type and field name.
                if (cls.getName().equals("java.lang.Object")) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("NoSuchFieldException in ");
                    buffer.append(owner.getName());
                    buffer.append(' ');
                    buffer.append(type.getName());
                    buffer.append(' ');
                    buffer.append(name);
                    throw new RuntimeException(buffer.toString());
                }
                cls = cls.getSuperclass();
                // A null superclass, as for an interface owner, makes the walk continue from the
                // class in the slot of a fixed id.
                if (cls == null)
                    cls = resolveClass(278286179811097L);
            }
        }
        return (Field) ref;
    }

    /**
     * A match needs the same name, the identical return type, the same parameter count and the
     * identical type at each position. The first match in getDeclaredMethods order is returned,
     * and that order is not specified by the platform.
     */
    private static Method findMethod(Class<?> cls, String name, Class<?> retType, int nParams, Class<?>[] paramTypes) {
        for (Method method : cls.getDeclaredMethods()) {
            if (method.getName().equals(name) &&
                    method.getReturnType() == retType) {
                Class[] methodParams = method.getParameterTypes();
                if (methodParams.length == nParams) {
                    int i = 0;
                    while (true) {
                        if (i >= nParams)
                            return method;
                        if (methodParams[i] != paramTypes[i])
                            break;
                        i++;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The first character of the call name picks how the member is linked. Codes 199, 193, 242 and
     * 233 resolve a field and build an instance getter, instance setter, static getter or static
     * setter; every other code resolves a method. The id selects the member in both cases.
     */
    private static MethodHandle bootstrapHandle(MethodHandles.Lookup lookup, MutableCallSite call, String callName, MethodType type, long id) {
        char kind = callName.charAt(0);
        Object accessRef = null;
        Method member = null;
        try {
            if (kind == 199 || kind == 193 || kind == 242 || kind == 233) {
                accessRef = resolveField(id);
                Field field = (Field) accessRef;
                Class cls = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();
                MethodHandle target;
                if (kind == 199) {
                    target = lookup.findGetter(cls, name, fieldType);
                } else if (kind == 193) {
                    target = lookup.findSetter(cls, name, fieldType);
                } else if (kind == 242) {
                    target = lookup.findStaticGetter(cls, name, fieldType);
                } else {
                    target = lookup.findStaticSetter(cls, name, fieldType);
                }
                // The call site passes the id as its final argument, so a trailing long parameter
                // is added and ignored to make the handle fit the site's argument list.
                return MethodHandles.dropArguments(target, type.parameterCount() - 1, long.class);
            }
            member = resolveMethod(id);
            Class cls = member.getDeclaringClass();
            String name = member.getName();
            MethodType methodType = MethodType.methodType(member.getReturnType(), member.getParameterTypes());
            MethodHandle target;
            // Code 224 binds a virtual method, 78 a static one, and any other code a special call
            // with the declaring class as caller, which requires the lookup to have private access
            // to that class.
            if (kind == 224) {
                target = lookup.findVirtual(cls, name, methodType);
            } else if (kind == 78) {
                target = lookup.findStatic(cls, name, methodType);
            } else {
                target = lookup.findSpecial(cls, name, methodType, cls);
            }
            return MethodHandles.dropArguments(target, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // The message names the exception class and, where it was resolved, the field or
            // method, followed by the original exception text.
            StringBuilder buffer = new StringBuilder();
            buffer.append(e.getClass().getName());
            buffer.append(" : ");
            buffer.append(((accessRef != null) ?
                    accessRef.toString() :
                    (member != null) ?
                    member.toString() : " null "));
            buffer.append(" : ");
            buffer.append(e.toString());
            throw new RuntimeException(buffer.toString());
        }
    }

    /**
     * Resolves the method described by the slot's text, caching the Method so the parsing and both
     * hierarchy walks run only on the first call.
     */
    private static Method resolveMethod(long id) {
        int j = resolveIndex(id);
        Object ref = cache[j];
        if (ref instanceof String) {
            // Entry: owner type id, method name, then the parameter type ids and the return type id, each ended by '\b'
            String entry = classNames[j];
            int start = entry.indexOf('\b');
            Class owner = resolveClass(Long.parseLong(entry.substring(0, start), 36));
            start++;
            int nameEnd = entry.indexOf('\b', start);
            String name = entry.substring(start, nameEnd);
            // Counts the separators after the name, one per type id. For text of the form owner,
            // name, x, y, z with each part followed by a separator, the loop ends with typeCount
            // 3, so paramCount is 2 and z is the return type.
            int typeCount = -1;
            int pos = nameEnd;
            do {
                typeCount++;
                pos++;
            } while ((pos = entry.indexOf('\b', pos)) > -1);
            int paramCount = typeCount - 1;
            Class[] paramTypes = new Class[paramCount];
            Class returnType = null;
            int typeStart = nameEnd + 1;
            // Every id is resolved into returnType in turn, so after the loop it holds the last
            // one, while the earlier ones fill paramTypes in order.
            for (int k = 0; k < typeCount; k++) {
                int typeEnd = entry.indexOf('\b', typeStart);
                returnType = resolveClass(Long.parseLong(entry.substring(typeStart, typeEnd), 36));
                if (k < paramCount)
                    paramTypes[k] = returnType;
                typeStart = typeEnd + 1;
            }
            Class cls = owner;
            // The first pass walks only the superclass chain, so a method declared on any
            // superclass wins over one inherited from an interface.
            while (true) {
                Method method = findMethod(cls, name, returnType, paramCount, paramTypes);
                if (method != null) {
                    cache[j] = method;
                    return method;
                }
                if (cls.getName().equals("java.lang.Object"))
                    break;
                if ((cls = cls.getSuperclass()) == null) {
                    // A null superclass stops this pass after resolving the class in the fixed
                    // id's slot.
                    resolveClass(278286179811097L);
                    break;
                }
            }
            // The second pass restarts at the owner and searches each class's interfaces
            // recursively, moving up the superclass chain until java.lang.Object.
            cls = owner;
            while (true) {
                Class[] interfaces = cls.getInterfaces();
                if (interfaces != null) {
                    for (int n = 0; n < interfaces.length; n++) {
                        Method method = findMethodInHierarchy(interfaces[n], name, returnType, paramCount, paramTypes);
                        if (method != null) {
                            cache[j] = method;
                            return method;
                        }
                    }
                }
                if (cls.getName().equals("java.lang.Object"))
                    break;
                if ((cls = cls.getSuperclass()) == null)
                    cls = resolveClass(278286179811097L);
            }
            // The failure message lists owner, return type, method name and the parameter types
            // separated by commas.
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ");
            buffer.append(owner.getName());
            buffer.append(' ');
            buffer.append(returnType.getName());
            buffer.append(' ');
            buffer.append(name);
            buffer.append('(');
            int k = 0;
            while (k < paramCount) {
                buffer.append(paramTypes[k].getName());
                if (++k < paramCount)
                    buffer.append(", ");
            }
            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        }
        return (Method) ref;
    }

    /**
     * Returns the exception unchanged, so the constructor rethrows the same RenderException it
     * caught.
     */
    private static RenderException wrapError(RenderException exc) {
        return exc;
    }

    /**
     * Calls toString on the formatter's result, so a null result leads to a NullPointerException.
     */
    private String formatValue(Object mixin) {
        return formatter.invoke(mixin).toString();
    }

    /**
     * Runs on the first call through a site made by makeCallSite. The last argument is the boxed
     * id; the resolved handle becomes the site's target so later calls skip this step, and the
     * current call is completed by spreading args into that handle.
     */
    private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite call, String name, MethodType type,
            Object[] args) {
        try {
            MethodHandle target = bootstrapHandle(lookup, call, name, type, ((Long) args[args.length - 1]).longValue());
            // explicitCastArguments adapts the handle to the site's exact type, including boxing
            // and reference casts.
            call.setTarget(MethodHandles.explicitCastArguments(target, type));
            return target.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable error) {
            // Passes any throwable on unchanged, checked ones included, without wrapping.
            throw rethrow(error);
        }
    }

    /**
     * Same depth-first order as findFieldInHierarchy: the class's own declared methods first, then
     * each superinterface recursively.
     */
    private static Method findMethodInHierarchy(Class<?> cls, String name, Class<?> retType, int nParams, Class<?>[] paramTypes) {
        Method method = findMethod(cls, name, retType, nParams, paramTypes);
        if (method != null)
            return method;
        Class[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                method = findMethodInHierarchy(interfaces[i], name, retType, nParams, paramTypes);
                if (method != null)
                    return method;
            }
        }
        return null;
    }

    private boolean testValue(Object mixin) {
        return flagInvoker.invokeBoolean(mixin);
    }

    static int hashOf(ReflectiveAccessor5 accessor, Object mixin) {
        return accessor.computeHash(mixin);
    }

    static Object applyInt(ReflectiveAccessor5 accessor, Object fmt, int val) {
        return accessor.invokeWithInt(fmt, val);
    }

    /**
     * Builds each link from a name returned by one of the string sites for an id and seed pair.
     * All links are created with the flag true and an explicit return and parameter types.
     */
    public ReflectiveAccessor5() {
        super(Constants.TARGET_TYPE);
        hashProbe = methodLink(stringSite0(3847, 304313000620736L), true, int.class, new Class[0]);
        intInvoker = methodLink(invokeBootstrap0(3848, 304313000620736L), true, Constants.RESULT_TYPE, new Class[] {int.class});
        // The formatter and flag links are built only for config value 13; any RenderException
        // from building them propagates unchanged.
        if (Config3.getCachedValue() == 13) {
            try {
                formatter = methodLink(stringSite2(3849, 304313000620736L), true, String.class, new Class[0]);
                // The toggle chooses which string site supplies the name; both links return
                // boolean with no arguments.
                flagInvoker = methodLink((LinkFlags.Toggles.isEnabled() ? stringSite3(3850, 304313000620736L) : stringSite4(3851, 304313000620736L)), true, boolean.class,
                        new Class[0]);
            } catch (RenderException exc) {
                throw wrapError(exc);
            }
        }
    }

    private Object invokeWithInt(Object fmt, int val) {
        return intInvoker.invoke(fmt, val);
    }

    /**
     * The site starts with a target that gathers all call arguments into an Object[] and passes
     * them with the lookup, the site itself, the call name and type to the handle from
     * invokeBootstrap.
     */
    private static CallSite makeCallSite(MethodHandles.Lookup lookup, String callName, MethodType type) {
        MutableCallSite call = new MutableCallSite(type);
        try {
            MethodHandle boot = invokeBootstrap();
            // The collector takes every parameter of the site type, so the id ends up as the last
            // array element, where bootstrapInvoke reads it.
            MethodHandle invoker = boot.asCollector(Object[].class, type.parameterCount());
            MethodHandle full = MethodHandles.insertArguments(invoker, 0, lookup, call, callName, type);
            call.setTarget(MethodHandles.explicitCastArguments(full, type));
            return call;
        } catch (Exception e) {
            StringBuilder buf = new StringBuilder();
            buf.append("");
            buf.append(" : ");
            buf.append(callName);
            buf.append(" : ");
            buf.append(type.toString());
            // Failure to build the site reports the call name and type and keeps the original
            // exception as cause.
            throw new RuntimeException(buf.toString(), e);
        }
    }

    /**
     * The cast to T is erased, so a checked throwable leaves undeclared; the RuntimeException
     * return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable error) throws T {
        throw (T) error;
    }

    /**
     * Creates and caches in cell 0 the call site that turns an id and seed into a string, then
     * calls it. A LinkageError from creation is stored and thrown again on every later call.
     * invokeExact needs the exact type (int, long) String, which the cast and arguments supply.
     */
    private static String stringSite0(int id, long seed) {
        CallLinkage keep = CallLinkage.cells.get(0);
        if (keep == null) try {
            Object call = CallLinkage.site(siteBootstrap(), MethodHandles.lookup(), "", bootstrapType1());
            keep = CallLinkage.keep(0, call, null);
        } catch (LinkageError error) {
            keep = CallLinkage.keep(0, null, error);
        }
        try {
            CallSite call = (CallSite)keep.get();
            MethodHandle target = call.getTarget();
            return (String)target.invokeExact(id, seed);
        } catch (Throwable error) {
            throw CallLinkage.pass(error);
        }
    }

    /**
     * Same pattern as stringSite0 using cell 2; stringSite2, stringSite3 and stringSite4 use cells
     * 3, 4 and 5.
     */
    private static String invokeBootstrap0(int id, long seed) {
        CallLinkage keep = CallLinkage.cells.get(2);
        if (keep == null) try {
            Object call = CallLinkage.site(siteBootstrap(), MethodHandles.lookup(), "", bootstrapType1());
            keep = CallLinkage.keep(2, call, null);
        } catch (LinkageError error) {
            keep = CallLinkage.keep(2, null, error);
        }
        try {
            CallSite call = (CallSite)keep.get();
            MethodHandle target = call.getTarget();
            return (String)target.invokeExact(id, seed);
        } catch (Throwable error) {
            throw CallLinkage.pass(error);
        }
    }

    private static String stringSite2(int id, long seed) {
        CallLinkage keep = CallLinkage.cells.get(3);
        if (keep == null) try {
            Object call = CallLinkage.site(siteBootstrap(), MethodHandles.lookup(), "", bootstrapType1());
            keep = CallLinkage.keep(3, call, null);
        } catch (LinkageError error) {
            keep = CallLinkage.keep(3, null, error);
        }
        try {
            CallSite call = (CallSite)keep.get();
            MethodHandle target = call.getTarget();
            return (String)target.invokeExact(id, seed);
        } catch (Throwable error) {
            throw CallLinkage.pass(error);
        }
    }

    private static String stringSite3(int id, long seed) {
        CallLinkage keep = CallLinkage.cells.get(4);
        if (keep == null) try {
            Object call = CallLinkage.site(siteBootstrap(), MethodHandles.lookup(), "", bootstrapType1());
            keep = CallLinkage.keep(4, call, null);
        } catch (LinkageError error) {
            keep = CallLinkage.keep(4, null, error);
        }
        try {
            CallSite call = (CallSite)keep.get();
            MethodHandle target = call.getTarget();
            return (String)target.invokeExact(id, seed);
        } catch (Throwable error) {
            throw CallLinkage.pass(error);
        }
    }

    private static String stringSite4(int id, long seed) {
        CallLinkage keep = CallLinkage.cells.get(5);
        if (keep == null) try {
            Object call = CallLinkage.site(siteBootstrap(), MethodHandles.lookup(), "", bootstrapType1());
            keep = CallLinkage.keep(5, call, null);
        } catch (LinkageError error) {
            keep = CallLinkage.keep(5, null, error);
        }
        try {
            CallSite call = (CallSite)keep.get();
            MethodHandle target = call.getTarget();
            return (String)target.invokeExact(id, seed);
        } catch (Throwable error) {
            throw CallLinkage.pass(error);
        }
    }

    /**
     * Holds either a linked value or the LinkageError its creation raised. Of the seven cells,
     * indices 0 and 2 to 5 hold string call sites and indices 1 and 6 hold bootstrap handles.
     */
    private static final class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(7);

        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int index, Object value, LinkageError error) {
            // Only the first value stored in a cell is kept; losers of a race get the stored entry
            // back and use it instead of their own.
            cells.compareAndSet(index, null, new CallLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                // A stored failure is thrown again on every call, as the same error instance.
                throw error;
            }
            return value;
        }

        /**
         * Turns a reflective exception into a LinkageError. An existing LinkageError cause is
         * returned as is; otherwise the exception type picks IllegalAccessError,
         * NoSuchMethodError, NoSuchFieldError or, by default, IncompatibleClassChangeError, with
         * the original cause or the exception itself attached.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError)error.getCause();
            }
            IncompatibleClassChangeError out = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                out = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                out = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                out = new NoSuchFieldError(error.getMessage());
            }
            out.initCause(error.getCause() == null ? error : error.getCause());
            return out;
        }

        /**
         * Runs a bootstrap handle and requires a CallSite whose target type equals the MethodType
         * passed as the third argument. Errors pass through unchanged and other throwables are
         * wrapped in BootstrapMethodError, matching how the JVM reports invokedynamic linkage
         * failures.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object produced = bootstrap.invokeWithArguments(args);
                if (!(produced instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)produced).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return produced;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a bootstrap taking at least two parameters with a Lookup first, then passes its
         * result through an identity handle for the class given as third argument, which casts it
         * to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T)error;
        }
    }

    /**
     * Looks up a static method of this class with type (Lookup, String, MethodType) CallSite and
     * caches the handle, or the mapped failure, in cell 1.
     */
    private static MethodHandle siteBootstrap() {
        CallLinkage keep = CallLinkage.cells.get(1);
        if (keep == null) try {
            MethodHandle target = MethodHandles.lookup().findStatic(ReflectiveAccessor5.class, "", bootstrapType0());
            keep = CallLinkage.keep(1, target, null);
        } catch (ReflectiveOperationException error) {
            keep = CallLinkage.keep(1, null, CallLinkage.failure(error));
        } catch (LinkageError error) {
            keep = CallLinkage.keep(1, null, error);
        }
        return (MethodHandle)keep.get();
    }

    /**
     * Same as siteBootstrap using cell 6, for a static method of type (Lookup, MutableCallSite,
     * String, MethodType, Object[]) Object, the shape makeCallSite binds its leading arguments to.
     */
    private static MethodHandle invokeBootstrap() {
        CallLinkage keep = CallLinkage.cells.get(6);
        if (keep == null) try {
            MethodHandle target = MethodHandles.lookup().findStatic(ReflectiveAccessor5.class, "", bootstrapType2());
            keep = CallLinkage.keep(6, target, null);
        } catch (ReflectiveOperationException error) {
            keep = CallLinkage.keep(6, null, CallLinkage.failure(error));
        } catch (LinkageError error) {
            keep = CallLinkage.keep(6, null, error);
        }
        return (MethodHandle)keep.get();
    }

    private static MethodType bootstrapType0() {
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Type of every string call site: an int id and a long seed in, a String out.
     */
    private static MethodType bootstrapType1() {
        Class<?>[] parameters = { int.class, long.class };
        return MethodType.methodType(String.class, parameters);
    }

    private static MethodType bootstrapType2() {
        Class<?>[] parameters = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
        return MethodType.methodType(Object.class, parameters);
    }

}
