/*
 * Builds a linker that picks a delegate when constructed and forwards calls to it, and resolves
 * classes, methods and fields reflectively through lazily linked call sites. Member descriptions
 * sit as encoded strings in the parallel arrays resolved and decodedStrings. decodeStringSlot maps
 * a packed long to a slot and decodes that slot's text once; resolveClass, resolveMethod and
 * resolveField then replace the slot's String with the Class, Method or Field they find.
 * bootstrapSite gives a new site a first-call target, and bootstrapCall asks createHandle for a
 * real handle, retargets the site and finishes the pending call. LinkageCell caches each lazily
 * made handle or site, or its failure, in a slot where the first stored result wins.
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

public class ReflectiveLinker25 extends BaseLinker {

    /**
     * Fills the resolved slots that the static block needs before any lookup; a slot holding a
     * String is decoded and resolved later, while a slot holding a Class is used as is.
     */
    private static void initConstants() {
        /*0*/ resolved[(0)] = "";
        /*1*/ resolved[(1)] = int.class;
        // Slot 1 already holds int.class, not a String, so decodeStringSlot returns early for it
        // and resolveClass hands back int.class without reading this text.
        decodedStrings[1] = "java/lang/Integer";
        /*2*/ resolved[(2)] = "";
        /*3*/ resolved[(3)] = "";
        /*4*/ resolved[(4)] = "";
    }

    /**
     * Assigned exactly once in the constructor, through one of two exclusive paths; invokeDelegate
     * relies on it being set.
     */
    private final ReflectiveInvoker3 delegate;

    /**
     * The delegate comes from siteCall0 only when the controller reports a license and the cached
     * config value is above 13; a licensed context with a value of 13 or less, or an unlicensed
     * one, takes the siteCall1 path.
     */
    public ReflectiveLinker25()
    {
        super(Constants.linkerType);

        // Picks how the delegate is looked up from the context flag and the configured value
        if (AppController.current.isLicensed()) {
            try {
                if (Config3.getCachedValue() > 13) {
                    delegate = methodLink(
                            siteCall0(546, 337965378256269L), true, Constants.delegateType, new Class[0]);
                    // Returning here keeps the fallback assignment below from running, which a
                    // final field that is already set would not allow.
                    return;
                }
            } catch (RenderException ex) {
                // identity returns the same exception, so the throw statement rethrows the caught
                // RenderException unchanged.
                throw identity(ex);
            }
        }
        // The fallback passes LinkDefaults.flag where the licensed path passes true, and uses a
        // different site index and site.
        delegate = methodLink(
                siteCall1(547, 337965378256269L), LinkDefaults.flag, Constants.delegateType, new Class[0]);
    }

    /**
     * Forwards the single argument to the delegate chosen in the constructor and returns its
     * result as is.
     */
    private Object invokeDelegate(Object arg) {
        return delegate.invoke(arg);
    }

    /**
     * Static entry point that lets callers holding only the instance reach the private forwarding
     * method.
     */
    static Object dispatch(ReflectiveLinker25 instance, Object arg) {
        return instance.invokeDelegate(arg);
    }

    /**
     * Decoded text per slot; null means the slot has not been decoded yet, which is how
     * decodeStringSlot caches its work.
     */
    private static final String[] decodedStrings = new String[5];
    /**
     * Per-slot state: an encoded String until resolved, then the Class, Method or Field found for
     * it. Both arrays have five slots, so a packed value whose slot is 5 or more fails with an
     * index error.
     */
    private static final Object[] resolved = new Object[5];

    static {
        // Static initializers run in textual order, so both arrays above already exist when
        // initConstants writes into them.
        initConstants();
    }

    /**
     * Returning the argument lets callers write throw identity(ex), which the compiler sees as a
     * definite throw.
     */
    private static RenderException identity(RenderException ex) {
        return ex;
    }

    /**
     * Runs on a site's first call: args are the caller's arguments, whose last element is the
     * packed Long naming the member.
     */
    private static Object bootstrapCall(MethodHandles.Lookup lookup, MutableCallSite cs, String tag, MethodType mt, Object[] args) {
        try
        {
            // The handle already accepts the trailing long, because createHandle appends a dropped
            // long parameter.
            MethodHandle mh = createHandle(lookup, cs, tag, mt, (Long) args[args.length - 1]);
            // Retargeting first means every later call on this site goes straight to the resolved
            // member without coming back here.
            cs.setTarget(MethodHandles.explicitCastArguments(mh, mt));
            // Spreading over args.length arguments lets this first call pass the collected array
            // to the handle in one invocation.
            mh = mh.asSpreader(Object[].class, args.length);
            return mh.invoke(args);

        } catch (Throwable ex) {
            // rethrow rethrows the original Throwable, checked or not, without wrapping it.
            throw rethrow(ex);
        }
    }

    // Installs a collecting target so that the first call resolves the member behind the site
    private static CallSite bootstrapSite(MethodHandles.Lookup lookup, String tag, MethodType mt) {
        // The site starts with the requested type, which createSite later checks against the type
        // it was asked for.
        MutableCallSite cs = new MutableCallSite(mt);
        try {
            // The collector gathers all mt.parameterCount() caller arguments into one Object[],
            // and insertArguments fixes the leading lookup, site, tag and type, so the target's
            // shape matches bootstrapType0 while its outer type is cast back to mt.
            cs.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandle0()
                    .asCollector(Object[].class, mt.parameterCount()), 0, lookup, cs, tag, mt), mt));
            return cs;
        } catch (Exception ex) {
            // Failure to build the first-call target is reported with the tag and the method type
            // so the failing site can be identified.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(tag).append(" : ")
                    .append(mt.toString()).toString(), ex);
        }
    }

    // Decodes the slot's string once, using a key derived from the value's bits
    private static int decodeStringSlot(long value) {
        // The top 18 bits of value select the slot in both arrays.
        int slot = (int) (value >>> 46);
        // A slot is decoded once; later calls with any value for the same slot reuse the cached
        // text.
        if (ReflectiveLinker25.decodedStrings[slot] != null)
            return slot;
        Object encoded = ReflectiveLinker25.resolved[slot];
        // A slot that is no longer a String, such as one already resolved to a Class, needs no
        // decoding.
        if (!(encoded instanceof String))
            return slot;

        int base = 0;
        // Bits 42 to 47 choose, through this fixed table, the base subtracted from each key group
        // below; 63 falls to the default.
        switch ((int) ((value >>> 42) & 63)) {
            case 0:
                base = 2;
                break;
            case 1:
                base = 44;
                break;
            case 2:
                base = 19;
                break;
            case 3:
                base = 0;
                break;
            case 4:
                base = 46;
                break;
            case 5:
                base = 22;
                break;
            case 6:
                base = 16;
                break;
            case 7:
                base = 40;
                break;
            case 8:
                base = 27;
                break;
            case 9:
                base = 10;
                break;
            case 10:
                base = 14;
                break;
            case 11:
                base = 52;
                break;
            case 12:
                base = 21;
                break;
            case 13:
                base = 32;
                break;
            case 14:
                base = 25;
                break;
            case 15:
                base = 11;
                break;
            case 16:
                base = 42;
                break;
            case 17:
                base = 7;
                break;
            case 18:
                base = 12;
                break;
            case 19:
                base = 20;
                break;
            case 20:
                base = 5;
                break;
            case 21:
                base = 43;
                break;
            case 22:
                base = 26;
                break;
            case 23:
                base = 13;
                break;
            case 24:
                base = 23;
                break;
            case 25:
                base = 39;
                break;
            case 26:
                base = 45;
                break;
            case 27:
                base = 3;
                break;
            case 28:
                base = 41;
                break;
            case 29:
                base = 56;
                break;
            case 30:
                base = 59;
                break;
            case 31:
                base = 37;
                break;
            case 32:
                base = 49;
                break;
            case 33:
                base = 24;
                break;
            case 34:
                base = 62;
                break;
            case 35:
                base = 18;
                break;
            case 36:
                base = 53;
                break;
            case 37:
                base = 1;
                break;
            case 38:
                base = 60;
                break;
            case 39:
                base = 57;
                break;
            case 40:
                base = 9;
                break;
            case 41:
                base = 6;
                break;
            case 42:
                base = 55;
                break;
            case 43:
                base = 35;
                break;
            case 44:
                base = 34;
                break;
            case 45:
                base = 61;
                break;
            case 46:
                base = 48;
                break;
            case 47:
                base = 50;
                break;
            case 48:
                base = 17;
                break;
            case 49:
                base = 33;
                break;
            case 50:
                base = 15;
                break;
            case 51:
                base = 31;
                break;
            case 52:
                base = 29;
                break;
            case 53:
                base = 36;
                break;
            case 54:
                base = 30;
                break;
            case 55:
                base = 8;
                break;
            case 56:
                base = 58;
                break;
            case 57:
                base = 28;
                break;
            case 58:
                base = 51;
                break;
            case 59:
                base = 38;
                break;
            case 60:
                base = 54;
                break;
            case 61:
                base = 63;
                break;
            case 62:
                base = 47;
                break;
            default:
                base = 4;
                break;
        }

        int[] mask = new int[6];
        for (int i = 0; i < 6; ++i) {
            // Splits the low 42 bits into six 7-bit groups, highest first, and subtracts base
            // modulo 128; for example a group of 10 with base 44 gives 10 - 44 = -34, then -34 +
            // 128 = 94, while a group of 50 with base 2 gives 48.
            int adjusted = (int) ((value >>> (7 * (5 - i))) & 127) - base;
            if (adjusted < 0)
                adjusted += 128;
            mask[i] = adjusted;
        }
        char[] chars = ((String) encoded).toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            // The six keys repeat cyclically, so with six keys character 7 uses key 1 again.
            int key = mask[i % mask.length];
            // A zero key ends decoding at that position, leaving it and every later character as
            // stored; with keys 5, 0, ... only the first character is XORed.
            if (key == 0)
                break;
            chars[i] ^= key;
        }
        ReflectiveLinker25.decodedStrings[slot] = new String(chars);
        return slot;
    }

    /**
     * Resolves a slot to a Class and caches it in resolved, so Class.forName runs at most once per
     * slot.
     */
    private static Class resolveClass(long value) {
        int slot = decodeStringSlot(value);
        Object cached = ReflectiveLinker25.resolved[slot];
        try {
            if (cached instanceof String) {
                Class cls = Class.forName(ReflectiveLinker25.decodedStrings[slot]);
                ReflectiveLinker25.resolved[slot] = cls;
                return cls;
            }
        } catch (Exception ex) {
            // Only the exception's text is kept; the original exception is not attached as the
            // cause.
            throw new RuntimeException(ex.toString());
        }
        return (Class) cached;
    }

    /**
     * Matches on exact name, identical return type, and identical parameter types for the first
     * count entries; the first hit in getDeclaredMethods order is returned, or null if none
     * matches.
     */
    private static Method findDeclaredMethod(Class cls, String name, Class returnType, int count, Class[] params) {
        Method[] methods = cls.getDeclaredMethods();
        for (Method candidate : methods) {
            if (candidate.getName().equals(name) && candidate.getReturnType() == returnType) {
                Class[] types = candidate.getParameterTypes();
                if (types.length == count) {
                    boolean fits = true;
                    for (int i = 0; i < count; ++i) {
                        if (types[i] != params[i]) {
                            fits = false;
                            break;
                        }
                    }
                    if (fits)
                        return candidate;
                }
            }
        }
        return null;
    }

    /**
     * Checks the class itself, then each of its interfaces depth first; superclasses are not
     * visited here, since resolveMethod walks them itself.
     */
    private static Method findMethodInHierarchy(Class start, String name, Class returnType, int count, Class[] params) {
        Method method = findDeclaredMethod(start, name, returnType, count, params);
        if (method != null) {
            return method;
        }

        Class[] interfaces = start.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                method = findMethodInHierarchy(interfaces[i], name, returnType, count, params);
                if (method != null)
                    return method;
            }
        }
        return null;
    }

    // The decoded text holds the owner, the name and the type entries, separated by char 8
    private static Method resolveMethod(long value) {
        int slot = decodeStringSlot(value);
        Object cached = ReflectiveLinker25.resolved[slot];
        if (cached instanceof String) {
            Method result;

            String text = ReflectiveLinker25.decodedStrings[slot];
            int split0 = text.indexOf(8);
            Class owner = resolveClass(Long.parseLong(text.substring(0, split0), 36));
            int split1 = text.indexOf(8, split0 + 1);
            String methodName = text.substring(split0 + 1, split1);
            int split2 = split1;
            int paramCount = -1;
            // Counts the separators after the name; for example three separators give paramCount
            // 3, so two parameter types and a return type.
            do {
                ++paramCount;
                ++split2;
            } while ((split2 = text.indexOf(8, split2)) > -1);
            // One entry fewer than the count, because the final type value is the return type and
            // not a parameter.
            Class[] params = new Class[paramCount - 1];
            Class returnType = null;
            int nextField = split1 + 1;
            for (int argIdx = 0; argIdx < paramCount; ++argIdx) {
                int next = text.indexOf(8, nextField);
                // Every iteration overwrites returnType, so after the loop it holds the last type,
                // while all earlier ones have also been stored as parameters.
                returnType = resolveClass(Long.parseLong(text.substring(nextField, next), 36));
                if (argIdx < params.length) {
                    params[argIdx] = returnType;
                }
                nextField = next + 1;
            }

            // First pass looks only at methods declared on the owner and its superclasses up to
            // Object.
            Class current = owner;
            while (true) {
                result = findDeclaredMethod(current, methodName, returnType, params.length, params);
                if (result != null)
                    break;
                if (current.getName().equals("java.lang.Object"))
                    break;
                current = current.getSuperclass();
                // A null superclass, as for an interface owner, stops this pass after resolving
                // the fixed class constant, whose result is discarded here.
                if (current == null) {
                    resolveClass(250845954703952L);
                    break;
                }
            }

            // Second pass searches the interfaces of the owner and of each superclass, caching the
            // first match in the slot.
            if (result == null) {
                Class iterator = owner;
                for (; ; ) {
                    Class[] interfaces = iterator.getInterfaces();
                    if (interfaces != null) {
                        for (int i = 0; i < interfaces.length; i++) {
                            Method candidate = findMethodInHierarchy(interfaces[i], methodName, returnType, params.length, params);
                            if (candidate != null) {
                                ReflectiveLinker25.resolved[slot] = candidate;
                                return candidate;
                            }
                        }
                    }
                    if (iterator.getName().equals("java.lang.Object"))
                        break;
                    iterator = iterator.getSuperclass();
                    // Where the chain ends before Object, the search continues from the class
                    // resolved from the same fixed constant.
                    if (iterator == null) {
                        iterator = resolveClass(250845954703952L);
                    }
                }

                // No match anywhere is reported with owner, return type, name and parameter list
                // in a declaration-like form.
                StringBuffer sb = new StringBuffer();
                sb.append("NoSuchMethodException").
                        append(" in ").append(owner.getName()).append(' ').
                        append(returnType.getName()).append(' ').append(methodName).append('(');
                for (int i = 0; i < params.length; ) {
                    sb.append(params[i].getName());
                    if (++i < params.length)
                        sb.append(", ");
                }
                sb.append(')');
                throw new RuntimeException(sb.toString());
            } else {
                // Caching the Method means later calls for this slot return it without parsing or
                // searching again.
                ReflectiveLinker25.resolved[slot] = result;
                return result;
            }
        }
        return (Method) cached;
    }

    /**
     * Matches on exact name and identical declared type; the first matching field in
     * getDeclaredFields order wins, or null.
     */
    private static Field findDeclaredField(Class cls, String name, Class type) {
        Field[] fields = cls.getDeclaredFields();
        for (Field candidate : fields) {
            if (candidate.getName().equals(name) && candidate.getType() == type)
                return candidate;
        }
        return null;
    }

    /**
     * Checks the class itself, then its interfaces depth first, where interface constants are
     * declared.
     */
    private static Field findFieldInHierarchy(Class start, String name, Class type) {
        Field field = findDeclaredField(start, name, type);
        if (field != null) {
            return field;
        }

        Class[] interfaces = start.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                field = findFieldInHierarchy(interfaces[i], name, type);
                if (field != null)
                    return field;
            }
        }
        return null;
    }

    /**
     * Decoded text is owner value, separator, field name, separator, type value; unlike
     * resolveMethod, the type value runs to the end without a trailing separator.
     */
    private static Field resolveField(long value) {
        int slot = decodeStringSlot(value);
        Object cached = ReflectiveLinker25.resolved[slot];
        if (cached instanceof String) {
            Field result;

            String text = ReflectiveLinker25.decodedStrings[slot];
            int split0 = text.indexOf(8);
            Class owner = resolveClass(Long.parseLong(text.substring(0, split0), 36));
            int split1 = text.indexOf(8, split0 + 1);
            String fieldName = text.substring(split0 + 1, split1);
            Class type = resolveClass(Long.parseLong(text.substring(split1 + 1), 36));

            // At each level the declared fields are checked before that level's interfaces, then
            // the search moves to the superclass.
            Class current = owner;
            for (; ; ) {
                result = findDeclaredField(current, fieldName, type);
                if (result != null) {
                    ReflectiveLinker25.resolved[slot] = result;
                    return result;
                }

                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        result = findFieldInHierarchy(interfaces[i], fieldName, type);
                        if (result != null) {
                            ReflectiveLinker25.resolved[slot] = result;
                            return result;
                        }
                    }
                }
                // Reaching Object without a match ends the search and falls through to the error
                // below.
                if (current.getName().equals("java.lang.Object"))
                    break;
                current = current.getSuperclass();
                // A null superclass, as for an interface owner, continues the search from the
                // class resolved from the fixed constant.
                if (current == null) {
                    current = resolveClass(250845954703952L);
                }
            }

            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException").
                    append(" in ").append(owner.getName()).append(' ').
                    append(type.getName()).append(' ').append(fieldName);
            throw new RuntimeException(sb.toString());

        }
        return (Field) cached;
    }

    /**
     * The first character of tag selects the access: f, Ö, Ð and X are field getter, setter,
     * static getter and static setter; î is virtual, ù is static, and any other character gives
     * findSpecial with the owner as the calling class.
     */
    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite cs, String tag, MethodType type, long value) {
        MethodHandle mh;

        char accessType = tag.charAt(0);
        Field accessor = null;
        Method method = null;
        try {
            if (accessType == 'f' || accessType == 'Ö' || accessType == 'Ð' || accessType == 'X') {
                accessor = resolveField(value);
                Class ownerType = accessor.getDeclaringClass();
                String fieldName = accessor.getName();
                Class fieldType = accessor.getType();
                if (accessType == 'f')
                    mh = lookup.findGetter(ownerType, fieldName, fieldType);
                else if (accessType == 'Ö')
                    mh = lookup.findSetter(ownerType, fieldName, fieldType);
                else if (accessType == 'Ð')
                    mh = lookup.findStaticGetter(ownerType, fieldName, fieldType);
                else // X
                    mh = lookup.findStaticSetter(ownerType, fieldName, fieldType);
            } else {
                method = resolveMethod(value);
                Class ownerType = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (accessType == 'î')
                    mh = lookup.findVirtual(ownerType, methodName, methodType);
                else if (accessType == 'ù')
                    mh = lookup.findStatic(ownerType, methodName, methodType);
                else
                    mh = lookup.findSpecial(ownerType, methodName, methodType, ownerType);
            }

            // The site's last parameter is the packed long identifying the member; dropping it
            // lets the member handle be called with the site's full argument list.
            mh = MethodHandles.dropArguments(mh, type.parameterCount() - 1, long.class);
            return mh;
        } catch (Exception ex) {
            // Lookup failures are rethrown as a RuntimeException naming the exception class, the
            // member involved if one was resolved, and the original message.
            StringBuilder output = new StringBuilder();
            output.append(ex.getClass().getName()).append(" : ").
                    append(accessor != null ? accessor.toString() : method != null ? method.toString() : " null ").
                    append(" : ").append(ex.toString());
            throw new RuntimeException(output.toString());
        }
    }

    /**
     * Unchecked generic cast: T is erased, so the original Throwable, checked or not, leaves the
     * method without wrapping or a throws clause at the call site.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable ex)
            throws T {
        throw (T) ex;
    }

    /**
     * Holds either a linked value or the LinkageError from trying to link it, so a failed link
     * fails the same way on every later use.
     */
    private static final class LinkageCell {
        final Object value;
        final LinkageError error;

        /**
         * Slots 0 and 2 hold the bootstrap handles, and slots 1 and 3 hold the call sites of
         * siteCall0 and siteCall1.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<LinkageCell>(4);

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int index, Object value, LinkageError error) {
            // compareAndSet from null makes the first stored cell win; a thread that loses the
            // race gets the winner's cell back from the get.
            cells.compareAndSet(index, null, new LinkageCell(value, error));
            return cells.get(index);
        }

        Object get() {
            // A stored error is rethrown on every access instead of retrying the link.
            if (error != null)
                throw error;
            return value;
        }

        /**
         * Invokes the bootstrap with lookup, name and type, and, like invokedynamic linking,
         * requires a CallSite whose target type equals the requested type in args[2].
         */
        static Object createSite(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (site instanceof CallSite) {
                    if (!((CallSite) site).getTarget().type().equals(args[2]))
                        throw new WrongMethodTypeException();
                } else
                    throw new ClassCastException();
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }

        static Object createConstant(MethodHandle bootstrap, Object... args) {
            try {
                // The bootstrap must take at least two parameters with a Lookup first, or the call
                // is rejected before it runs.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new java.lang.BootstrapMethodError();
                // Passing the result through an identity handle of the class in args[2] casts it
                // to that type, failing if it does not fit.
                return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }

        static LinkageError toError(ReflectiveOperationException ex) {
            LinkageError linkage;
            // An existing LinkageError cause is returned directly; otherwise the exception type
            // picks the error, defaulting to IncompatibleClassChangeError.
            if (ex.getCause() instanceof LinkageError)
                return (LinkageError) ex.getCause();
            linkage = new java.lang.IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof java.lang.IllegalAccessException)
                linkage = new java.lang.IllegalAccessError(ex.getMessage());
            if (ex instanceof java.lang.NoSuchMethodException)
                linkage = new java.lang.NoSuchMethodError(ex.getMessage());
            if (ex instanceof java.lang.NoSuchFieldException)
                linkage = new java.lang.NoSuchFieldError(ex.getMessage());
            // The new error keeps the original cause, or the reflective exception itself when
            // there is none.
            linkage.initCause(ex.getCause() == null ? ex : ex.getCause());
            return linkage;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, used by the site call methods to pass on
         * whatever the target throws.
         */
        static <T extends Throwable> RuntimeException propagate(Throwable ex)
                throws T {
            throw (T) ex;
        }
    }

    /**
     * Looks up the static method of bootstrapType0's shape once and caches the handle, or the
     * failure, in slot 0.
     */
    private static MethodHandle bootstrapHandle0() {
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null)
            try {
                cell = LinkageCell.keep(0,
                        MethodHandles.lookup().findStatic(
                                ReflectiveLinker25.class,
                                "", bootstrapType0()),
                        null);
            } catch (ReflectiveOperationException ex) {
                cell = LinkageCell.keep(0, null, LinkageCell.toError(ex));
            } catch (LinkageError err) {
                cell = LinkageCell.keep(0, null, err);
            }
        return (MethodHandle) cell.get();
    }

    /**
     * Matches bootstrapCall's parameters, so the handle found with it can serve as the first-call
     * target that bootstrapSite builds.
     */
    private static MethodType bootstrapType0() {
        Class<?>[] params = {
                MethodHandles.Lookup.class,
                MutableCallSite.class,
                String.class,
                MethodType.class,
                Object[].class
        };
        return MethodType.methodType(Object.class, params);
    }

    /**
     * Links its own site lazily in slot 1, then invokes the target with the given int and long.
     */
    private static String siteCall0(int a, long b) {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null)
            try {
                cell = LinkageCell.keep(1,
                        LinkageCell.createSite(
                                ReflectiveLinker25.bootstrapHandle1(),
                                MethodHandles.lookup(), "", siteType()),
                        null);
            } catch (LinkageError err) {
                cell = LinkageCell.keep(1, null, err);
            }
        String result = null;
        CallSite site = null;
        try {
            site = (CallSite) cell.get();
            // invokeExact needs the exact (int, long)String signature of siteType; the String cast
            // and the argument types here must keep matching it, or the call fails with a method
            // type error.
            result = (String) site.getTarget().invokeExact(a, b);
        } catch (Throwable e) {
            // Failures from the target reach the caller as thrown, without wrapping.
            throw LinkageCell.propagate(e);
        }
        return result;
    }

    /**
     * Looks up the static method of bootstrapType1's shape once and caches the handle, or the
     * failure, in slot 2; both site call methods share it.
     */
    private static MethodHandle bootstrapHandle1() {
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null)
            try {
                cell = LinkageCell.keep(2,
                        MethodHandles.lookup().findStatic(
                                ReflectiveLinker25.class,
                                "", bootstrapType1()),
                        null);
            } catch (ReflectiveOperationException ex) {
                cell = LinkageCell.keep(2, null, LinkageCell.toError(ex));
            } catch (LinkageError err) {
                cell = LinkageCell.keep(2, null, err);
            }
        return (MethodHandle) cell.get();
    }

    /**
     * Matches bootstrapSite's parameters and return type, the shape createSite expects from a call
     * site bootstrap.
     */
    private static MethodType bootstrapType1() {
        Class<?>[] params = {
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class
        };
        return MethodType.methodType(CallSite.class, params);
    }

    /**
     * Type of both sites: an int and a packed long in, a String out.
     */
    private static MethodType siteType() {
        Class<?>[] params = {
                int.class,
                long.class,
        };
        return MethodType.methodType(String.class, params);
    }

    /**
     * Same as siteCall0 but cached in slot 3, so each method keeps its own site and its own
     * retargeted member.
     */
    private static String siteCall1(int a, long b) {
        LinkageCell cell = LinkageCell.cells.get(3);
        if (cell == null)
            try {
                cell = LinkageCell.keep(3,
                        LinkageCell.createSite(
                                ReflectiveLinker25.bootstrapHandle1(),
                                MethodHandles.lookup(), "", siteType()),
                        null);
            } catch (LinkageError err) {
                cell = LinkageCell.keep(3, null, err);
            }
        String result = null;
        CallSite site = null;
        try {
            site = (CallSite) cell.get();
            result = (String) site.getTarget().invokeExact(a, b);
        } catch (Throwable e) {
            throw LinkageCell.propagate(e);
        }
        return result;
    }

}
