/*
 * Resolves classes, fields and methods from packed long masks, links method-handle call sites to
 * them, and uses this to set up a text transformer. Each mask carries an index into the parallel
 * arrays symbolNames and cache. decodeIndex turns the stored string into a spec once.
 * resolveClass, resolveField and resolveMethod then parse that spec, search the type hierarchy and
 * replace the cache entry with the reflective object they find. bootstrap installs a handle on a
 * MutableCallSite that, on first call, builds a getter, setter or invoker through createHandle and
 * retargets the site. CallSiteLinkage keeps lazily created handles and call sites in four shared
 * slots, caching failures as well as successes.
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

public class DynamicBridge10 extends BaseLinker {
    /**
     * Decoded specs by index. An entry stays null until decodeIndex fills it, and a non-null entry
     * tells decodeIndex the slot needs no further decoding.
     */
    private static final String[] symbolNames = new String[5];
    /**
     * Same indexing as symbolNames. A String entry means the slot is not yet resolved. The resolve
     * methods overwrite it with the Class, Field or Method, after which lookups return the cached
     * object without parsing.
     */
    private static final Object[] cache = new Object[symbolNames.length];

    static {
        // Must run before any resolve call, because decodeIndex and the resolve methods read cache
        // entries as either strings or resolved objects.
        initSymbols();
    }

    /**
     * Assigned only when Config3.getCachedValue() is at least 35; read by transform.
     */
    private FieldAccessor primaryTransformer;
    /**
     * Assigned only in the constructor's other branch; read by toText.
     */
    private FieldAccessor fallbackTransformer;

    /**
     * Exact match: the field type must be identical to fieldClass, so a field declared as a
     * subtype or supertype is skipped. Inherited fields are not seen here; returns null when no
     * declared field matches.
     */
    static private Field findDeclaredField(Class clazz, String name, Class fieldClass) {
        for (Field field : clazz.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == fieldClass)
                return field;
        }
        return null;
    }

    /**
     * Checks clazz's own fields, then searches its superinterfaces depth-first in declaration
     * order and returns the first match or null. Superclasses are not visited, so the caller walks
     * those itself.
     */
    static private Field findFieldRecursive(Class clazz, String name, Class fieldClass) {
        Field field = findDeclaredField(clazz, name, fieldClass);
        if (field != null)
            return field;
        Class[] ifs = clazz.getInterfaces();
        if (ifs != null) {
            for (int i = 0; i < ifs.length; ++i) {
                Field iff = findFieldRecursive(ifs[i], name, fieldClass);
                if (iff != null)
                    return iff;
            }
        }
        return null;
    }

    /**
     * Spec layout, split on backspace characters: base-36 class id, field name, base-36 field-type
     * class id. Each id is itself a mask for resolveClass; for a spec "1x\bcount\b2y", target
     * comes from resolveClass(69), since 1 * 36 + 33 = 69.
     */
    static private Field resolveField(long mask) {
        int idx = decodeIndex(mask);
        Object lookup = cache[idx];
        // Already resolved: returns the cached Field and skips parsing.
        if (!(lookup instanceof String))
            return (Field) lookup;
        String spec = symbolNames[idx];
        int slash1 = spec.indexOf('\b');
        Class target = resolveClass(Long.parseLong(spec.substring(0, slash1), 36));
        int slash2 = spec.indexOf('\b', slash1 + 1);
        String name = spec.substring(slash1 + 1, slash2);
        Class fieldClass = resolveClass(Long.parseLong(spec.substring(slash2 + 1), 36));
        // Walks from the target up its superclass chain. At each level it checks declared fields
        // first, then that level's superinterfaces, so a class field is found before an interface
        // field of the same name and type.
        for (Class current = target; ; ) {
            Field field = findDeclaredField(current, name, fieldClass);
            if (field != null) {
                cache[idx] = field;
                return field;
            }
            Class[] ifs = current.getInterfaces();
            if (ifs != null) {
                for (int i = 0; i < ifs.length; ++i) {
                    Field iff = findFieldRecursive(ifs[i], name, fieldClass);
                    if (iff != null) {
                        cache[idx] = iff;
                        return iff;
                    }
                }
            }
            // Stops only after java.lang.Object itself has been searched; the exception text names
            // the target, the field type and the field name.
            if (current.getName().equals("java.lang.Object")) {
                StringBuffer msg = new StringBuffer();
                msg.append("NoSuchFieldException in ").append(target.getName()).append(' ').append(fieldClass.getName())
                        .append(' ').append(name);
                throw new RuntimeException(msg.toString());
            }
            current = current.getSuperclass();
            // getSuperclass returns null for interfaces and primitive types; the loop then
            // continues from the class resolved from the fixed mask instead of ending.
            if (current == null)
                current = resolveClass(250502627605176L);
        }
    }

    /**
     * Matches the name, the return type and every parameter type by identity, with no widening or
     * boxing. Returns the first match in getDeclaredMethods order, else null.
     */
    static private Method findDeclaredMethod(Class clazz, String name, Class returnClass, int argCount,
                                             Class[] argClasses) {
        Method[] methods = clazz.getDeclaredMethods();
        for (Method method : methods) {
            if (!method.getName().equals(name) || method.getReturnType() != returnClass)
                continue;
            Class[] params = method.getParameterTypes();
            if (params.length != argCount)
                continue;
            boolean found = true;
            for (int i = 0; i < argCount; ++i) {
                if (params[i] != argClasses[i]) {
                    found = false;
                    break;
                }
            }
            if (found)
                return method;
        }
        return null;
    }

    /**
     * Checks clazz's declared methods, then its superinterfaces depth-first, returning the first
     * match or null; superclasses are left to the caller.
     */
    static private Method findMethodRecursive(Class clazz, String name, Class returnClass, int argCount,
                                              Class[] argClasses) {
        Method method = findDeclaredMethod(clazz, name, returnClass, argCount, argClasses);
        if (method != null)
            return method;
        Class[] ifs = clazz.getInterfaces();
        if (ifs != null) {
            for (int i = 0; i < ifs.length; ++i) {
                Method ifm = findMethodRecursive(ifs[i], name, returnClass, argCount, argClasses);
                if (ifm != null)
                    return ifm;
            }
        }
        return null;
    }

    /**
     * Spec layout: class id, method name, then one id per parameter type and finally the return
     * type id, each id followed by a backspace, including the last.
     */
    static private Method resolveMethod(long mask) {
        int idx = decodeIndex(mask);
        Object lookup = cache[idx];
        if (!(lookup instanceof String))
            return (Method) lookup;
        String spec = symbolNames[idx];
        int slash1 = spec.indexOf('\b');
        Class target = resolveClass(Long.parseLong(spec.substring(0, slash1), 36));
        int slash2 = spec.indexOf('\b', slash1 + 1);
        String name = spec.substring(slash1 + 1, slash2);
        // counts the class ids after the name: the parameter types followed by the return type
        int typeCount = -1;
        int slashes = slash2;
        do {
            ++typeCount;
            ++slashes;
        } while ((slashes = spec.indexOf('\b', slashes)) > -1);
        // Worked count: for class, name, A, R with a separator after every part, the loop finds
        // two separators past slash2, so typeCount is 2, argCount is 1, argClasses is {A} and
        // returnClass is R. The trailing separator is required; without it the last id is not
        // counted.
        int argCount = typeCount - 1;
        Class returnClass = null, argClasses[] = new Class[argCount];
        int last = slash2 + 1;
        for (int i = 0; i < typeCount; ++i) {
            int end = spec.indexOf('\b', last);
            // Every id passes through returnClass, so the last one assigned is the return type,
            // while the earlier ones are also stored as arguments.
            returnClass = resolveClass(Long.parseLong(spec.substring(last, end), 36));
            if (i < argCount)
                argClasses[i] = returnClass;
            last = end + 1;
        }
        // First pass: declared methods only, along the superclass chain, so a class method is
        // found before any interface method with the same signature.
        for (Class current = target; ; ) {
            Method method = findDeclaredMethod(current, name, returnClass, argCount, argClasses);
            if (method != null) {
                cache[idx] = method;
                return method;
            }
            if (current.getName().equals("java.lang.Object"))
                break;
            current = current.getSuperclass();
            if (current == null) {
                // A null superclass, as for an interface target, ends this pass; the fixed-mask
                // class is resolved and the pass ends without searching it.
                resolveClass(250502627605176L);
                break;
            }
        }
        // Second pass: at each level of the same chain, superinterfaces are searched depth-first.
        // When the chain reaches null it continues from the fixed-mask class and stops after
        // java.lang.Object.
        for (Class current = target; ; ) {
            Class[] ifs = current.getInterfaces();
            if (ifs != null) {
                for (int i = 0; i < ifs.length; ++i) {
                    Method ifm = findMethodRecursive(ifs[i], name, returnClass, argCount, argClasses);
                    if (ifm != null) {
                        cache[idx] = ifm;
                        return ifm;
                    }
                }
            }
            if (current.getName().equals("java.lang.Object"))
                break;
            current = current.getSuperclass();
            if (current == null)
                current = resolveClass(250502627605176L);
        }
        // Reached only when neither pass found a match; the message lists the target, the return
        // type, the name and the parameter types.
        StringBuffer msg = new StringBuffer();
        msg.append("NoSuchMethodException in ").append(target.getName()).append(' ').append(returnClass.getName())
                .append(' ').append(name).append('(');
        for (int i = 0; i < argCount; ++i) {
            msg.append(argClasses[i].getName());
            if (i + 1 < argCount)
                msg.append(", ");
        }
        msg.append(')');
        throw new RuntimeException(msg.toString());
    }

    /**
     * Slot 1 is preset to int's Class by initSymbols, so it returns without Class.forName. For a
     * String entry the decoded name goes to Class.forName. A failure surfaces as a
     * RuntimeException carrying only the original exception's text, not the exception as its
     * cause.
     */
    static private Class resolveClass(long mask) {
        int idx = decodeIndex(mask);
        Object lookup = cache[idx];
        try {
            if (lookup instanceof String) {
                Class clazz = Class.forName(symbolNames[idx]);
                cache[idx] = clazz;
                return clazz;
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        return (Class) lookup;
    }

    // decodes the symbol stored at the index carried in the mask, once, and returns that index
    static private int decodeIndex(long mask) {
        // The top 18 bits hold the slot index. With five slots only 0 to 4 are in range; any other
        // value throws ArrayIndexOutOfBoundsException.
        int idx = (int) (mask >>> 46);
        // A non-null decoded name means the slot was already decoded or preset, so decoding never
        // runs twice for a slot.
        if (symbolNames[idx] != null)
            return idx;
        Object lookup = cache[idx];
        if (!(lookup instanceof String))
            return idx;
        int g = 0;
        // Bits 42 to 47 pick a per-mask offset g from a fixed table; the default case covers the
        // value 63.
        switch ((int) ((mask >>> 42) & 63)) {
            case 0:
                g = 22;
                break;
            case 1:
                g = 62;
                break;
            case 2:
                g = 31;
                break;
            case 3:
                g = 50;
                break;
            case 4:
                g = 16;
                break;
            case 5:
                g = 52;
                break;
            case 6:
                g = 35;
                break;
            case 7:
                g = 47;
                break;
            case 8:
                g = 44;
                break;
            case 9:
                g = 19;
                break;
            case 10:
                g = 11;
                break;
            case 11:
                g = 46;
                break;
            case 12:
                g = 51;
                break;
            case 13:
                g = 14;
                break;
            case 14:
                g = 36;
                break;
            case 15:
                g = 58;
                break;
            case 16:
                g = 13;
                break;
            case 17:
                g = 45;
                break;
            case 18:
                g = 54;
                break;
            case 19:
                g = 8;
                break;
            case 20:
                g = 28;
                break;
            case 21:
                g = 9;
                break;
            case 22:
                g = 10;
                break;
            case 23:
                g = 15;
                break;
            case 24:
                g = 57;
                break;
            case 25:
                g = 63;
                break;
            case 26:
                g = 20;
                break;
            case 27:
                g = 49;
                break;
            case 28:
                g = 59;
                break;
            case 29:
                g = 24;
                break;
            case 30:
                g = 42;
                break;
            case 31:
                g = 38;
                break;
            case 32:
                g = 33;
                break;
            case 33:
                g = 2;
                break;
            case 34:
                g = 27;
                break;
            case 35:
                g = 37;
                break;
            case 36:
                g = 41;
                break;
            case 37:
                g = 48;
                break;
            case 38:
                g = 18;
                break;
            case 39:
                g = 53;
                break;
            case 40:
                g = 32;
                break;
            case 41:
                g = 30;
                break;
            case 42:
                g = 12;
                break;
            case 43:
                g = 61;
                break;
            case 44:
                g = 40;
                break;
            case 45:
                g = 29;
                break;
            case 46:
                g = 55;
                break;
            case 47:
                g = 0;
                break;
            case 48:
                g = 4;
                break;
            case 49:
                g = 56;
                break;
            case 50:
                g = 23;
                break;
            case 51:
                g = 1;
                break;
            case 52:
                g = 26;
                break;
            case 53:
                g = 5;
                break;
            case 54:
                g = 39;
                break;
            case 55:
                g = 60;
                break;
            case 56:
                g = 34;
                break;
            case 57:
                g = 43;
                break;
            case 58:
                g = 3;
                break;
            case 59:
                g = 7;
                break;
            case 60:
                g = 25;
                break;
            case 61:
                g = 17;
                break;
            case 62:
                g = 21;
                break;
            default:
                g = 6;
        }
        // Six keys come from the low 42 bits, seven bits each, most significant group first: l = 0
        // reads bits 35 to 41 and l = 5 reads bits 0 to 6. Subtracting g and adding 128 when
        // negative keeps each key in 0 to 127; a group of 10 with g = 30 gives 10 - 30 + 128 =
        // 108.
        int[] ks = new int[6];
        for (int l = 0; l < ks.length; ++l) {
            ks[l] = ((int) ((mask >>> ((ks.length - l - 1) * 7)) & 127) - g);
            if (ks[l] < 0)
                ks[l] += 128;
        }

        char[] cs = ((String) lookup).toCharArray();
        for (int l = 0; l < cs.length; ++l) {
            // Characters are XORed with the keys in turn, key index l modulo 6.
            int k = ks[l % ks.length];
            // A zero key ends decoding there, leaving the remaining characters unchanged.
            if (k == 0)
                break;
            cs[l] ^= k;
        }
        // Only symbolNames is written here; cache keeps its String until a resolve method replaces
        // it.
        symbolNames[idx] = new String(cs);
        return idx;
    }

    private static void initSymbols() {
        // Marks slots 0, 2, 3 and 4 as unresolved by giving them String entries. Slot 1 gets int's
        // Class and a name, so decodeIndex and resolveClass return it directly.
        cache[0] = "";
        cache[1] = Integer.TYPE;
        symbolNames[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    public String toText(Object logMessage) {
        // Reads through fallbackTransformer, which only the constructor's second branch assigns,
        // and casts the result to String.
        return ((String) fallbackTransformer.getObject(logMessage));
    }

    private Object transform(Object logMessage) {
        // Reads through primaryTransformer, which only the constructor's first branch assigns.
        return (primaryTransformer.getObject(logMessage));
    }

    /**
     * Static entry that forwards to the private transform of the given instance.
     */
    static Object applyTransform(DynamicBridge10 cv, Object val) {
        return (cv.transform(val));
    }

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String methodName, MethodType methodType) {
        MutableCallSite callSite = new MutableCallSite(methodType);
        try {
            MethodHandle mh;
            // On the site's first call, asCollector gathers all call arguments into an Object[].
            // insertArguments prepends lookup, the site itself, the name and the type, matching
            // bootstrapType's five parameters.
            mh = MethodHandles.insertArguments(bootstrapHandle().asCollector(Object[].class, methodType
                    .parameterCount()), 0, new Object[]{lookup, callSite, methodName, methodType});
            // Adapts the collector back to methodType so setTarget accepts it.
            mh = MethodHandles.explicitCastArguments(mh, methodType);
            callSite.setTarget(mh);
        } catch (Exception e) {
            // Wraps any failure with the site's name and type, so the failing site can be
            // identified.
            throw new RuntimeException("" + " : " + methodName + " : " + methodType.toString(), e);
        }
        return callSite;
    }

    private static Object linkCall(MethodHandles.Lookup lookup, MutableCallSite callSite, String methodName,
                                   MethodType methodType, Object[] args) {
        try {
            // Runs on a site's first call: the last argument is the long mask, which selects the
            // member to link.
            long mask = ((Long) args[args.length - 1]).longValue();
            MethodHandle mh = createHandle(lookup, callSite, methodName, methodType, mask);
            // Installing the new target first means later calls go straight to the member without
            // linking again.
            callSite.setTarget(MethodHandles.explicitCastArguments(mh, methodType));
            // This first call still needs a result, so the same handle is spread over args and
            // invoked now.
            return mh.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable throwable) {
            // Checked throwables escape unchanged through rethrow rather than being wrapped.
            throw rethrow(throwable);
        }
    }

    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String methodName,
                                             MethodType methodType, long mask) {
        // The first character selects the operation: 'j' instance getter, 'Ö' instance setter, 'á'
        // static getter, 's' static setter. Any other character resolves a method, where 'M' is
        // virtual, 'ú' static and anything else goes through findSpecial.
        char op = (methodName.charAt(0));
        Field targetField = null;
        Method targetMethod = null;
        try {
            MethodHandle mh;
            if (op != 'j' && op != '\u00d6' && op != '\u00e1' && op != 's') {
                targetMethod = resolveMethod(mask);
                Class targetStatic = targetMethod.getDeclaringClass();
                String methodName2 = (targetMethod.getName());
                MethodType methodType2 = (MethodType.methodType(targetMethod.getReturnType(),
                        targetMethod.getParameterTypes()));
                if (op == 'M') {
                    mh = lookup.findVirtual(targetStatic, methodName2, methodType2);
                } else if (op == '\u00fa') {
                    mh = lookup.findStatic(targetStatic, methodName2, methodType2);
                } else {
                    // findSpecial with the declaring class as specialCaller requires the lookup to
                    // have private access to that class.
                    mh = lookup.findSpecial(targetStatic, methodName2, methodType2, targetStatic);
                }
            } else {
                targetField = resolveField(mask);
                Class targetStatic = targetField.getDeclaringClass();
                String fieldName = (targetField.getName());
                Class fieldClass = (targetField.getType());
                if (op == 'j') {
                    mh = lookup.findGetter(targetStatic, fieldName, fieldClass);
                } else if (op == '\u00d6') {
                    mh = lookup.findSetter(targetStatic, fieldName, fieldClass);
                } else if (op == '\u00e1') {
                    mh = lookup.findStaticGetter(targetStatic, fieldName, fieldClass);
                } else {
                    mh = lookup.findStaticSetter(targetStatic, fieldName, fieldClass);
                }
            }
            // The call site passes the mask as its last argument, so dropArguments inserts an
            // ignored long there. For example, a getter typed (Object)Object becomes
            // (Object,long)Object and matches methodType.
            return MethodHandles.dropArguments(mh, methodType.parameterCount() - 1, Long.TYPE);
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            // The message names whichever member was resolved before the failure, or null if
            // resolution itself failed.
            sb.append(e.getClass().getName()).append(" : ").append(targetField != null ? targetField.toString() :
                    targetMethod != null ? targetMethod.toString() : " null ").append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * T is inferred as RuntimeException at the call site, so the compiler accepts throwing any
     * Throwable unwrapped. The declared return never happens; callers write throw rethrow(t) to
     * end the control flow.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Holds lazily created linkage results in shared slots: 0 the bootstrap handle, 1 and 3 the
     * two string call sites, and 2 the site binder handle.
     */
    private static final class CallSiteLinkage {
        /**
         * Four slots, one per lazy accessor. A slot stays null until its first outcome is stored
         * and is never reset.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(4);

        final Object value;

        /**
         * Non-null when linking failed; get rethrows it on every call, so a failure stays
         * permanent.
         */
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
            // compareAndSet keeps the first outcome stored. A thread that loses the race gets the
            // winner's cell, so all callers see one result.
            cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        /**
         * args are lookup, name and type. The result must be a CallSite whose target type equals
         * args[2]. Errors pass through, and any other throwable becomes a BootstrapMethodError, so
         * callers only need to catch LinkageError.
         */
        static Object site(MethodHandle boot, Object... args) {
            try {
                Object target = boot.invokeWithArguments(args);
                if (!(target instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) target).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return target;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle boot, Object... args) {
            try {
                // Accepts only a boot handle whose first parameter is a Lookup and that has at
                // least two parameters. Its result goes through an identity handle of the class in
                // args[2], which checks and casts it to that type.
                if (boot.type().parameterCount() >= 2 && boot.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class) args[2]).invoke(boot.invokeWithArguments(args));
                }
                throw new BootstrapMethodError();
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError, returning an existing LinkageError cause
         * as is. Otherwise IncompatibleClassChangeError is the default, replaced by
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError according to the exception
         * type.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError)
                return (LinkageError) cause.getCause();
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException)
                error = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException)
                error = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException)
                error = new NoSuchFieldError(cause.getMessage());
            // The new error's cause is the exception's own cause, or the exception itself when it
            // has none.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        /**
         * The same unchecked throw as rethrow, used by the string sites.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    public DynamicBridge10() {
        super(Constants.defaults);

        // Exactly one transformer field is assigned. A value of 35 or more sets primaryTransformer
        // from the first string site with Constants.fieldType; below 35, fallbackTransformer is
        // set from the second site with String.class.
        if (Config3.getCachedValue() >= 35) {
            this.primaryTransformer = fieldLinkTyped(stringSite0(2716, 302136248683946L), true,
                    Constants.fieldType);
        } else {
            this.fallbackTransformer = fieldLinkTyped(stringSite1(2717, 302136248683946L), true, String.class);
        }
    }

    private static MethodHandle bootstrapHandle() {
        int cellIndex = 0;
        // Caches the outcome in slot 0: the handle, or a stored error.
        CallSiteLinkage cell = CallSiteLinkage.cells.get(cellIndex);
        if (cell == null) {

            try {
                cell = CallSiteLinkage.keep(cellIndex, MethodHandles.lookup().findStatic(DynamicBridge10.class, "",

                                DynamicBridge10.bootstrapType()),
                        null);
            } catch (ReflectiveOperationException refl) {

                // A ReflectiveOperationException is converted through failure, so the failure is
                // stored and every later get rethrows it.
                cell = CallSiteLinkage.keep(cellIndex, null, CallSiteLinkage.failure(refl));
            } catch (LinkageError link) {

                cell = CallSiteLinkage.keep(cellIndex, null, link);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        // Lookup, MutableCallSite, String, MethodType and Object[] returning Object: the shape
        // whose first four arguments bootstrap binds.
        Class<?>[] parameterTypes = {MethodHandles.Lookup.class, MutableCallSite.class, String.class,
                MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameterTypes);
    }

    private static String stringSite0(int constantArg, long key) {
        int cellIndex = 1;
        // Slot 1 holds the CallSite made by the site binder on first use. Because site rejects any
        // other target type, invokeExact with (int, long) returning String matches.
        CallSiteLinkage cell = CallSiteLinkage.cells.get(cellIndex);
        if (cell == null) {

            try {
                cell = CallSiteLinkage.keep(cellIndex,
                        CallSiteLinkage.site(siteBootstrapHandle(), MethodHandles.lookup(), "",
                                stringSiteType()),
                        null);
            } catch (LinkageError link) {

                // BootstrapMethodError from site and a stored error from siteBootstrapHandle are
                // both LinkageErrors, so every failure ends up cached here.
                cell = CallSiteLinkage.keep(cellIndex, null, link);
            }
        }

        try {

            return (String) ((CallSite) cell.get()).getTarget().invokeExact(constantArg, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodHandle siteBootstrapHandle() {
        // Slot 2 holds the handle of a static method in this class with the Lookup, String,
        // MethodType to CallSite shape; both string sites share it.
        int cellIndex = 2;
        CallSiteLinkage cell = CallSiteLinkage.cells.get(cellIndex);
        if (cell == null) {

            try {
                cell = CallSiteLinkage.keep(cellIndex, MethodHandles.lookup().findStatic(DynamicBridge10.class, "",

                                DynamicBridge10.siteBinderType()),
                        null);
            } catch (ReflectiveOperationException refl) {

                cell = CallSiteLinkage.keep(cellIndex, null, CallSiteLinkage.failure(refl));
            } catch (LinkageError link) {

                cell = CallSiteLinkage.keep(cellIndex, null, link);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType siteBinderType() {
        // Lookup, String and MethodType returning CallSite: the argument order in which the string
        // sites pass values through site.
        Class<?>[] parameterTypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameterTypes);
    }

    private static MethodType stringSiteType() {
        // (int, long) returning String: the exact type that both string sites invoke.
        Class<?>[] parameterTypes = {int.class, long.class};
        return MethodType.methodType(String.class, parameterTypes);
    }

    private static String stringSite1(int constantArg, long key) {
        // Same as stringSite0 but in slot 3, so the two sites link and fail independently.
        int cellIndex = 3;
        CallSiteLinkage cell = CallSiteLinkage.cells.get(cellIndex);
        if (cell == null) {

            try {
                cell = CallSiteLinkage.keep(cellIndex,
                        CallSiteLinkage.site(siteBootstrapHandle(), MethodHandles.lookup(), "",
                                stringSiteType()),
                        null);
            } catch (LinkageError link) {

                cell = CallSiteLinkage.keep(cellIndex, null, link);
            }
        }

        try {

            return (String) ((CallSite) cell.get()).getTarget().invokeExact(constantArg, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
}
