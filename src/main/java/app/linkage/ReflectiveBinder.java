/*
 * Resolves classes, fields and methods from keyed entries in a small static table, and binds them
 * to method handles behind mutable call sites. A 64-bit key picks a table slot from its top bits
 * and an XOR mask from its lower bits. decodeEntry decodes a slot's text once, and loadClass,
 * resolveField and resolveMethod then replace the slot with the resolved Class, Field or Method so
 * later calls skip the work. createCallSite builds a call site whose first call collects its
 * arguments into an array for a handle with invokeBootstrap's shape, which resolves the member,
 * installs a direct handle as the site's target and runs it. CallSiteLinkage keeps lazily built
 * handles and call sites in four atomic cells, storing the linkage error instead when building
 * fails.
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
import java.nio.FloatBuffer;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ReflectiveBinder extends BaseLinker {

    /**
     * Decoded text per slot, indexed like resolvedCache; a non-null entry marks the slot as
     * decoded, so decodeEntry returns early.
     */
    private static final String[] decodedStrings = new String[5];
    /**
     * Per slot, holds raw text until it is resolved, then the Class, Field or Method it names; the
     * instanceof String checks elsewhere tell these two states apart.
     */
    private static final Object[] resolvedCache = new Object[5];

    /**
     * Linked in the constructor with Settings.valueType as its single parameter type; writeValue
     * calls it with the handle taken from a BufferHandle2.
     */
    private ReflectiveInvoker3 valueWriter;

    /**
     * Linked in the constructor with FloatBuffer as its single parameter type; writeBuffer passes
     * the buffer straight through.
     */
    private ReflectiveInvoker3 bufferWriter;

    /**
     * Checks the class's own declared methods first, then recurses depth-first through its
     * interfaces in declaration order, returning the first match or null. Superclasses are not
     * visited here, so resolveMethod walks that chain itself.
     */
    private static Method findMethodDeep(Class cls, String name, Class retType, int argCount, Class[] argTypes) {
        Method ret = findDeclaredMethod(cls, name, retType, argCount, argTypes);
        if (ret != null) {
            return ret;
        }
        Class[] sup = cls.getInterfaces();
        if (sup != null) {
            for (int index = 0; index < sup.length; index ++) {
                ret = findMethodDeep(sup[index], name, retType, argCount, argTypes);
                if (ret != null) {
                    return ret;
                }
            }
        }
        return null;
    }

    // XOR-decodes the cached entry selected by the key and stores the result in decodedStrings
    private static int decodeEntry(long entryKey) {
        // The top 18 bits of the key select the slot; with five slots, only keys whose top bits
        // are 0 to 4 stay in range, and others throw ArrayIndexOutOfBoundsException.
        int cacheIndex = (int) (entryKey >>> 46);
        // Already decoded: the cached text is reused and resolvedCache is not touched.
        if (decodedStrings[cacheIndex] != null) {
            return cacheIndex;
        }
        Object entry = resolvedCache[cacheIndex];
        // A slot already replaced by a Class, Field or Method, or preloaded as a Class, has
        // nothing to decode.
        if (!(entry instanceof String)) {
            return cacheIndex;
        }
        int base;
        // Bits 42 to 47 pick a base offset from a fixed table; values 0 to 62 have their own cases
        // and 63 falls to the default.
        switch ((int) ((entryKey >>> 42) & 0x3f)) {
            case 0:
                base = 18;
                break;
            case 1:
                base = 40;
                break;
            case 2:
                base = 19;
                break;
            case 3:
                base = 41;
                break;
            case 4:
                base = 43;
                break;
            case 5:
                base = 62;
                break;
            case 6:
                base = 15;
                break;
            case 7:
                base = 8;
                break;
            case 8:
                base = 59;
                break;
            case 9:
                base = 13;
                break;
            case 10:
                base = 12;
                break;
            case 11:
                base = 45;
                break;
            case 12:
                base = 44;
                break;
            case 13:
                base = 9;
                break;
            case 14:
                base = 7;
                break;
            case 15:
                base = 35;
                break;
            case 16:
                base = 57;
                break;
            case 17:
                base = 46;
                break;
            case 18:
                base = 16;
                break;
            case 19:
                base = 30;
                break;
            case 20:
                base = 33;
                break;
            case 21:
                base = 61;
                break;
            case 22:
                base = 21;
                break;
            case 23:
                base = 51;
                break;
            case 24:
                base = 4;
                break;
            case 25:
                base = 3;
                break;
            case 26:
                base = 17;
                break;
            case 27:
                base = 26;
                break;
            case 28:
                base = 23;
                break;
            case 29:
                base = 32;
                break;
            case 30:
                base = 31;
                break;
            case 31:
                base = 49;
                break;
            case 32:
                base = 29;
                break;
            case 33:
                base = 52;
                break;
            case 34:
                base = 27;
                break;
            case 35:
                base = 10;
                break;
            case 36:
                base = 38;
                break;
            case 37:
                base = 28;
                break;
            case 38:
                base = 6;
                break;
            case 39:
                base = 48;
                break;
            case 40:
                base = 47;
                break;
            case 41:
                base = 11;
                break;
            case 42:
                base = 56;
                break;
            case 43:
                base = 58;
                break;
            case 44:
                base = 0;
                break;
            case 45:
                base = 25;
                break;
            case 46:
                base = 54;
                break;
            case 47:
                base = 60;
                break;
            case 48:
                base = 20;
                break;
            case 49:
                base = 39;
                break;
            case 50:
                base = 55;
                break;
            case 51:
                base = 37;
                break;
            case 52:
                base = 24;
                break;
            case 53:
                base = 42;
                break;
            case 54:
                base = 5;
                break;
            case 55:
                base = 2;
                break;
            case 56:
                base = 50;
                break;
            case 57:
                base = 34;
                break;
            case 58:
                base = 14;
                break;
            case 59:
                base = 36;
                break;
            case 60:
                base = 22;
                break;
            case 61:
                base = 63;
                break;
            case 62:
                base = 53;
                break;
            default:
                base = 1;
                break;
        }

        // Six key values come from the low 42 bits, seven bits each with the most significant
        // group first, so keys[0] uses bits 35 to 41 and keys[5] bits 0 to 6. Each has base
        // subtracted and is wrapped into 0 to 127; for example, a group of 5 with base 18 gives 5
        // - 18 + 128 = 115.
        int[] keys = new int[6];
        for (int ix = 0; ix < 6; ix ++) {
            keys[ix] = (int)((entryKey >>> (7 * (5 - ix))) & 0x7f) - base;
            if (keys[ix] < 0) {
                keys[ix] += 128;
            }
        }
        char[] ca = ((String) entry).toCharArray();
        // Characters are XORed with the key values in rotation, so character 7 uses keys[1]. A
        // zero key value stops decoding there and leaves the rest of the string as stored.
        for (int cx = 0; cx < ca.length; cx ++) {
            int v = keys[cx % keys.length];
            if (v == 0) {
                break;
            }
            ca[cx] ^= v;
        }
        final String decoded= new String(ca);
        // Only the decoded text is cached here; resolvedCache keeps the raw string until a
        // resolver replaces it with the member it names.
        decodedStrings[cacheIndex] = decoded;
        return cacheIndex;
    }

    /**
     * Decodes the slot, loads the class named by its text with Class.forName, and stores the Class
     * back so the next call returns it directly. Any load failure becomes a RuntimeException that
     * carries only the exception's text. A slot that is already resolved must hold a Class,
     * because it is cast without a check.
     */
    private static Class loadClass(long entryKey) {
        int cacheIndex = decodeEntry(entryKey);
        Object entry = resolvedCache[cacheIndex];
        Class clz;
        try {
            if (entry instanceof String) {
                clz = Class.forName(decodedStrings[cacheIndex]);
                resolvedCache[cacheIndex] = clz;
                return clz;
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        clz = (Class) entry;
        return clz;
    }

    /**
     * Runs on a call site's first call. The last argument is the entry key that selects the
     * member. The direct handle is cast to the site's type and installed as its target, so later
     * calls bypass this method; it is then invoked once, with the collected arguments spread back
     * out. Any throwable, checked or not, propagates unchanged through rethrow.
     */
    private static Object invokeBootstrap(final MethodHandles.Lookup caller, final MutableCallSite cs, final String name, final MethodType type, final Object[] args) {
        try {
            MethodHandle mh = createMethodHandle(caller, cs, name, type, (Long) args[args.length - 1]);
            cs.setTarget(MethodHandles.explicitCastArguments(mh, type));
            Object ret = mh.asSpreader(Object[].class, args.length).invoke(args);
            return ret;
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    /**
     * Forwards the buffer to the writer linked for FloatBuffer.
     */
    private void writeBuffer(final Object target, final FloatBuffer srcBuf) {
        bufferWriter.invoke(target, srcBuf);
    }

    // Entry layout: owner, name, parameter types and return type, separated by '\b'
    private static Method resolveMethod(long entryKey) {
        // Resolves the slot once. The decoded text is split on '\b'; the owner and every type
        // field are base-36 keys loaded through loadClass, and the Method found replaces the text
        // in resolvedCache.
        int cacheIndex = decodeEntry(entryKey);
        Object entry = resolvedCache[cacheIndex];

        if (entry instanceof String) {
            String refType = decodedStrings[cacheIndex];
            int leftIndex = 0;
            int rightIndex = refType.indexOf('\b');
            // The owner field is itself an entry key, so resolving one slot can load and cache
            // other slots.
            Class cls = loadClass(Long.parseLong(refType.substring(leftIndex, rightIndex), 36));
            leftIndex = rightIndex + 1;
            rightIndex = refType.indexOf('\b', leftIndex);
            String name = refType.substring(leftIndex, rightIndex);
            // Counts the '\b'-terminated type fields after the name: it starts at -1 and adds one
            // per separator found, plus one for the final miss. owner\bname\bA\bR\b gives 2, so
            // cnt is one parameter and the last field is the return type; owner\bname\bR\b gives 1
            // and no parameters.
            int argCount = -1;
            int scanIndex = rightIndex;
            while (true) {
                argCount ++;
                scanIndex ++;
                scanIndex = refType.indexOf('\b', scanIndex);
                if (scanIndex <= -1) {
                    break;
                }
            }
            int cnt = argCount - 1;
            Class[] argTypes = new Class[cnt];
            Class retType = null;
            leftIndex = rightIndex + 1;
            for (int index = 0; index < argCount; index ++) {
                rightIndex = refType.indexOf('\b', leftIndex);
                if (index < cnt) {
                    argTypes[index] = loadClass(Long.parseLong(refType.substring(leftIndex, rightIndex), 36));
                } else {
                    retType = loadClass(Long.parseLong(refType.substring(leftIndex, rightIndex), 36));
                }
                leftIndex = rightIndex + 1;
            }

            // The first pass climbs the superclass chain to java.lang.Object using only declared
            // methods, so a method on the class itself wins over inherited ones.
            Class lookupCls = cls;
            while (true) {
                Method m = findDeclaredMethod(lookupCls, name, retType, cnt, argTypes);
                if (m != null) {
                    resolvedCache[cacheIndex] = m;
                    return m;
                }
                if (lookupCls.getName().equals("java.lang.Object")) {
                    break;
                }
                lookupCls = lookupCls.getSuperclass();
                // getSuperclass gives null for an interface, and that ends the first pass.
                if (lookupCls == null) {
                    loadClass(226390673477339L);
                    break;
                }
            }

            // The second pass searches each class's interfaces depth-first with findMethodDeep
            // while climbing the superclass chain. When getSuperclass gives null, the walk
            // continues from the class loaded by the fixed key.
            lookupCls = cls;
            while (true) {
                Class[] ifaceClasses = lookupCls.getInterfaces();
                if (ifaceClasses != null) {
                    for (int ix = 0; ix < ifaceClasses.length; ix++) {
                        Method m = findMethodDeep(ifaceClasses[ix], name, retType, cnt, argTypes);
                        if (m != null) {
                            resolvedCache[cacheIndex] = m;
                            return m;
                        }
                    }
                }
                if (lookupCls.getName().equals("java.lang.Object")) {
                    break;
                }
                lookupCls = lookupCls.getSuperclass();
                if (lookupCls == null) {
                    lookupCls = loadClass(226390673477339L);
                }
            }
            // Neither pass matched, so the message lists owner, return type, name and parameter
            // types in declaration form.
            StringBuffer buf = new StringBuffer();
            buf.append("NoSuchMethodException in ").append(cls.getName()).append(' ').append(retType.getName()).append(' ').append(name);
            buf.append('(');
            for (int index = 0; index < cnt; index ++) {
                buf.append(argTypes[index].getName());
                if (index + 1 < cnt) {
                    buf.append(", ");
                }
            }
            buf.append(')');
            throw new RuntimeException(buf.toString());
        }
        // The slot was resolved by an earlier call.
        return (Method) entry;
    }

    /**
     * The initial target is the handle from invokeHandle, with lookup, site, name and type bound
     * in front and every call argument collected into one Object[], then cast to the site's type.
     * A failure while building it becomes a RuntimeException that names the site and its type and
     * keeps the cause.
     */
    private static CallSite createCallSite(MethodHandles.Lookup caller, String name, MethodType type) {
        MutableCallSite cs = new MutableCallSite(type);
        try {
            MethodHandle mh = invokeHandle();
            mh = MethodHandles.insertArguments(mh, 0, caller, cs, name, type);
            mh = mh.asCollector(Object[].class, type.parameterCount());
            mh = MethodHandles.explicitCastArguments(mh, type);
            cs.setTarget(mh);
            return cs;
        } catch (Exception ex) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(type.toString()).toString(), ex);
        }
    }

    /**
     * Fills every slot before any resolver runs. Slot 1 is preloaded with a resolved class plus
     * its text, so decodeEntry and loadClass return it without decoding.
     */
    private static void initStrings() {resolvedCache[0] = "";
    resolvedCache[1] = int.class;
    decodedStrings[1] = "java/lang/Integer";
    resolvedCache[2] = "";
    resolvedCache[3] = "";
    resolvedCache[4] = "";

    }

    /**
     * Same search order as findMethodDeep, for fields: the class's own declared fields first, then
     * its interfaces depth-first, with no superclass walk.
     */
    private static Field findFieldDeep(Class cls, String name, Class fld) {
        Field ret = findDeclaredField(cls, name, fld);
        if (ret != null) {
            return ret;
        }
        Class[] sup = cls.getInterfaces();
        if (sup != null) {
            for (int index = 0; index < sup.length; index ++) {
                ret = findFieldDeep(sup[index], name, fld);
                if (ret != null) {
                    return ret;
                }
            }
        }
        return null;
    }

    /**
     * Matches name, return type and each parameter type by identity, with no widening, boxing or
     * subtype matching, so int and Integer differ. Only methods declared on cls itself are
     * checked, and the first match in getDeclaredMethods order wins.
     */
    private static Method findDeclaredMethod(Class cls, String name, Class retType, int argCount, Class[] argTypes) {
        Method[] methods = cls.getDeclaredMethods();
        for (int index = 0; index < methods.length; index ++) {
            Method m = methods[index];
            if (!m.getName().equals(name)) {
                continue;
            }
            if (m.getReturnType() != retType) {
                continue;
            }
            Class[] mArgTypes = m.getParameterTypes();
            if (mArgTypes.length != argCount) {
                continue;
            }
            boolean bMatch = true;
            for (int ax = 0; ax < argCount; ax ++) {
                if (mArgTypes[ax] != argTypes[ax]) {
                    bMatch = false;
                    break;
                }
            }
            if (bMatch) {
                return m;
            }
        }
        return null;
    }

    /**
     * A static entry point that forwards to the given instance's writeValue.
     */
    static void dispatchValue(ReflectiveBinder instance, final Object target, final BufferHandle2 buffer) {
        instance.writeValue(target, buffer);
    }

    /**
     * Matches the name and the exact field type among cls's own declared fields; field names are
     * unique within a class, so at most one can match.
     */
    private static Field findDeclaredField(Class cls, String name, Class fld) {
        Field[] flds = cls.getDeclaredFields();
        for (int index = 0; index < flds.length; index ++) {
            Field f = flds[index];
            if (!f.getName().equals(name)) {
                continue;
            }
            if (f.getType() != fld) {
                continue;
            }

            return f;
        }
        return null;
    }

    /**
     * The superclass is built first, then both writers are linked as void methods. The first
     * argument of each link comes from a different string site, called with its own id and a
     * shared second argument.
     */
    public ReflectiveBinder() {
        super(Settings.valueType);
        valueWriter = methodLink(stringSite(9637, 337183041530341L),LinkFlags.enabled,void.class, new Class[]{Settings.valueType});
        bufferWriter = methodLink(stringSiteAlt(9638, 337183041530341L),true,void.class, new Class[]{FloatBuffer.class});
    }

    /**
     * A static entry point that forwards to the given instance's writeBuffer.
     */
    static void dispatchBuffer(ReflectiveBinder instance, final Object target, final FloatBuffer srcBuf) {
        instance.writeBuffer(target, srcBuf);
    }

    /**
     * The writer gets buf.getHandle(), not the BufferHandle2 itself.
     */
    private void writeValue(final Object target, final BufferHandle2 buf) {
        valueWriter.invoke(target, buf.getHandle());
    }

    // Entry layout: owner, name and field type, separated by '\b'
    private static Field resolveField(long entryKey) {
        // Field text has three parts, and the type key runs to the end of the string with no
        // trailing '\b'. Unlike resolveMethod, each class in the chain is checked for a declared
        // field and then its interfaces before moving up, so an interface field can win over one
        // declared on a superclass.
        int cacheIndex = decodeEntry(entryKey);
        Object entry = resolvedCache[cacheIndex];

        if (entry instanceof String) {
            String refType = decodedStrings[cacheIndex];
            int leftIndex = 0;
            int rightIndex = refType.indexOf('\b');
            Class cls = loadClass(Long.parseLong(refType.substring(leftIndex, rightIndex), 36));
            leftIndex = rightIndex + 1;
            rightIndex = refType.indexOf('\b', leftIndex);
            String name = refType.substring(leftIndex, rightIndex);
            leftIndex = rightIndex + 1;
            Class fld = loadClass(Long.parseLong(refType.substring(leftIndex), 36));

            Class lookupCls = cls;
            while (true) {
                Field f = findDeclaredField(lookupCls, name, fld);
                if (f != null) {
                    resolvedCache[cacheIndex] = f;
                    return f;
                }
                Class[] ifaceClasses = lookupCls.getInterfaces();
                if (ifaceClasses != null) {
                    for (int ix = 0; ix < ifaceClasses.length; ix++) {
                        f = findFieldDeep(ifaceClasses[ix], name, fld);
                        if (f != null) {
                            resolvedCache[cacheIndex] = f;
                            return f;
                        }
                    }
                }
                // Reaching java.lang.Object without a match throws, naming owner, field type and
                // name.
                if (lookupCls.getName().equals("java.lang.Object")) {
                    StringBuffer buf = new StringBuffer();
                    buf.append("NoSuchFieldException in ").append(cls.getName()).append(' ').append(fld.getName()).append(' ').append(name);
                    throw new RuntimeException(buf.toString());
                }
                lookupCls = lookupCls.getSuperclass();
                // For an interface, getSuperclass gives null, so the search continues from the
                // class loaded by the fixed key.
                if (lookupCls == null) {
                    lookupCls = loadClass(226390673477339L);
                }
            }
        }
        return (Field) entry;
    }

    // The first character of the call site name selects the kind of member access
    private static MethodHandle createMethodHandle(MethodHandles.Lookup caller, MutableCallSite cs, String name, MethodType type, long entryKey) {
        // Four marker characters select field access: instance getter, instance setter, static
        // getter and static setter. 'l' selects a virtual call, 'h' a static call, and any other
        // character a special call with the declaring class as caller.
        char indyType = name.charAt(0);
        MethodHandle mh = null;
        Method m = null;
        Field f = null;
        try {
            if (indyType == 'V' || indyType == 'É' || indyType == 'p' || indyType == 'Â') {
                f = resolveField(entryKey);
                Class declaringClass = f.getDeclaringClass();
                String fname = f.getName();
                Class fld = f.getType();
                if (indyType == 'V') {
                    mh = caller.findGetter(declaringClass, fname, fld);
                } else if (indyType == 'É') {
                    mh = caller.findSetter(declaringClass, fname, fld);
                } else if (indyType == 'p') {
                    mh = caller.findStaticGetter(declaringClass, fname, fld);
                } else {
                    mh = caller.findStaticSetter(declaringClass, fname, fld);
                }
            } else {
                m = resolveMethod(entryKey);
                Class declaringClass = m.getDeclaringClass();
                String mname = m.getName();
                // The type is rebuilt from the resolved Method, not taken from the site, so lookup
                // matches the declaration; invokeBootstrap later casts the handle to the site's
                // type.
                MethodType mt = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
                if (indyType == 'l') {
                    mh = caller.findVirtual(declaringClass, mname, mt);
                } else if (indyType == 'h') {
                    mh = caller.findStatic(declaringClass, mname, mt);
                } else {
                    mh = caller.findSpecial(declaringClass, mname, mt, declaringClass);
                }
            }
            // The site's last parameter is the long entry key, and dropping it lets the handle
            // accept the key without passing it on. For a site type (Object,int,long)Object, the
            // long at position 2 is discarded.
            mh = MethodHandles.dropArguments(mh, type.parameterCount() - 1, long.class);

        } catch (Exception ex) {
            // The message names the exception class and the member resolved so far, or null if
            // resolution itself failed; the original exception survives only as text.
            StringBuilder buf = new StringBuilder();
            buf.append(ex.getClass().getName()).append(" : ");
            if (f != null) {
                buf.append(f.toString());
            } else if (m != null) {
                buf.append(m.toString());
            } else {
                buf.append(" null ");
            }
            buf.append(" : ").append(ex.toString());
            throw new RuntimeException(buf.toString());
        }
        return mh;
    }

    static {
        // resolvedCache must be filled before any resolver reads it.
        initStrings();
    }

    /**
     * (int, long) returning String, the exact types that stringSite and stringSiteAlt invoke their
     * targets with.
     */
    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, new Class<?>[] {int.class, long.class});
    }

    /**
     * Looked up once and kept in cell 1. A ReflectiveOperationException is mapped to its
     * LinkageError and stored, so every later call rethrows that same error from get.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(1);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ReflectiveBinder.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException failure) {
                cached = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(failure));
            } catch (LinkageError ignored) {
                cached = CallSiteLinkage.keep(1, null, ignored);
            }
        }
        return (MethodHandle) cached.get();
    }

    /**
     * The bootstrap shape used by the string sites: lookup, name and type, returning a CallSite.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * Same caching as bootstrapHandle, in cell 2, for a handle of invokeType's shape, which
     * createCallSite binds into each new site.
     */
    private static MethodHandle invokeHandle() {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(2);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(2, MethodHandles.lookup().findStatic(ReflectiveBinder.class, "", invokeType()), null);
            } catch (ReflectiveOperationException failure) {
                cached = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(failure));
            } catch (LinkageError ignored) {
                cached = CallSiteLinkage.keep(2, null, ignored);
            }
        }
        return (MethodHandle) cached.get();
    }

    /**
     * Matches invokeBootstrap's parameters: lookup, site, name, type and the collected arguments.
     */
    private static MethodType invokeType() {
        return MethodType.methodType(Object.class, new Class<?>[] {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
    }

    /**
     * Throws any Throwable unchecked, because the cast to T is erased and checked exceptions pass
     * without being declared. The RuntimeException return type only lets callers write throw
     * rethrow(ex).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Cell 0 holds a call site built once from the bootstrap handle with stringSiteType. Each call
     * invokes its current target exactly with (int, long) and returns the String, and failures
     * from the target are rethrown unchanged through pass.
     */
    private static String stringSite(int id, long salt) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(0);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError ignored) {
                cached = CallSiteLinkage.keep(0, null, ignored);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(id, salt);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same as stringSite, but with its own cell 3, so the two sites link and cache independently.
     */
    private static String stringSiteAlt(int id, long salt) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(3);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError ignored) {
                cached = CallSiteLinkage.keep(3, null, ignored);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(id, salt);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * A write-once cell that holds either a value or the LinkageError met while building it.
     */
    private static final class CallSiteLinkage {
        /**
         * Four cells: 0 is the string site, 1 the bootstrap handle, 2 the invoke handle and 3 the
         * alternate string site.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(4);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null lets the first writer win; a racing caller gets back the stored
         * cell rather than its own, so every thread sees one result.
         */
        static CallSiteLinkage keep(int key, Object value, LinkageError error) {
            cells.compareAndSet(key, null, new CallSiteLinkage(value, error));
            return cells.get(key);
        }

        /**
         * A stored error is thrown on each call, so a failed link keeps failing the same way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with lookup, name and type, and requires a CallSite whose target
         * type equals args[2], the requested type. Errors pass through unchanged, and other
         * throwables are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bsm, Object... args) {
            try {
                Object cs = bsm.invokeWithArguments(args);
                if (!(cs instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) cs).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return cs;
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and a Lookup first, invokes it, and
         * passes the result through an identity handle of type args[2], which converts or checks
         * it against that type.
         */
        static Object constant(MethodHandle bsm, Object... args) {
            try {
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bsm.invokeWithArguments(args));
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as is. Otherwise IllegalAccess,
         * NoSuchMethod and NoSuchField failures get their matching errors and anything else gets
         * IncompatibleClassChangeError; the new error's cause is the original cause, or the
         * exception itself if it has none.
         */
        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            }
            LinkageError ret = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                ret = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                ret = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                ret = new NoSuchFieldError(failure.getMessage());
            }
            ret.initCause(failure.getCause() == null ? failure : failure.getCause());
            return ret;
        }

        /**
         * The same unchecked rethrow as the outer rethrow, used by the string sites.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
