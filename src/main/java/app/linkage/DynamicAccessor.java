/*
 * Gives reflective access to fields and methods that are named only by packed long references, and
 * to int and boolean fields of other objects through FieldAccessor objects. The static tables
 * cache and names work together: each index starts as a String placeholder in cache, decodeIndex
 * fills names with the decoded descriptor, and resolveClass, resolveField or resolveMethod then
 * swap the cache entry for the resolved Class, Field or Method. bootstrap gives back a
 * MutableCallSite whose first call goes to a handle shaped like bootstrapCall; that handle
 * resolves a MethodHandle through resolveHandle, retargets the site and runs the call.
 * CallLinkCell memoizes lazy lookups, including failures, one atomic slot per id, and the instance
 * field initializers depend on those lookups while an object is being built.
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

public class DynamicAccessor extends BaseLink {
    /**
     * Assigned in the constructor body, so it is null while the field initializers above the
     * constructor body run.
     */
    private FieldAccessor flagSetter;
    /**
     * Each slot holds a String while unresolved and the resolved Class, Field or Method
     * afterwards; callers tell the two states apart with instanceof String.
     */
    private static final Object[] cache = new Object[5];
    private FieldAccessor flagGetter;
    /**
     * Instance field initializers run after super(...) returns but before the constructor body, so
     * this name lookup happens before flagGetter and flagSetter are assigned.
     */
    private FieldAccessor intCell = fieldLinkTyped(intCellName(1353, 295289913837483L), true, int.class);
    private FieldAccessor intSlot = fieldLinkTyped(intSlotName(1354, 295289913837483L), true, int.class);
    /**
     * Decoded descriptor per cache index; a non-null entry tells decodeIndex that index is already
     * decoded.
     */
    private static final String[] names = new String[5];
    static {
        // The static block comes after cache and names in the source, so both arrays exist when
        // initTables writes into them; placing it above either declaration would make that array
        // null here.
        initTables();
    }
    /**
     * Valid only after the constructor has assigned flagGetter.
     */
    private boolean readFlag(Object o) {
        return flagGetter.getBoolean(o);
    }

    private void setFlag(Object o,boolean x) {
        flagSetter.setBoolean(o, x);
    }

    /**
     * Slot 1 gets int.class directly, so resolveClass returns it without loading anything, and
     * names[1] is preset so decodeIndex returns index 1 at once without decoding.
     */
    private static void initTables() {
        Object[] table = cache;
        table[0] = "";
        table[1] = int.class;
        names[1] = "java/lang/Integer";
        table[2] = "";
        table[3] = "";
        table[4] = "";

    }

    private int readIntField(Object o) {
        return intCell.getInt(o);
    }

    /**
     * The static wrappers take the accessor as their first argument, which lets callers reach the
     * private instance methods through plain static entry points.
     */
    static boolean testFlagOn(DynamicAccessor o,Object x) {
        return o.testFlag(x);
    }

    static void writeIntOn(DynamicAccessor o,Object x,int y) {
        o.writeIntField(x, y);
    }

    /**
     * The boolean accessors are built only after super(...) and the int accessors' field
     * initializers, and that order fixes the order of their CallLinkCell lookups.
     */
    public DynamicAccessor() {
        super(Constants.DYNAMIC_ACCESSOR);
        flagGetter = fieldLinkTyped(flagGetterName(1355, 295289913837483L), true, boolean.class);
        flagSetter = fieldLinkTyped(flagSetterName(1356, 295289913837483L), true, boolean.class);
    }

    // Resolves a field from a descriptor "owner\bname\btype" (class refs in base 36), searching superclasses and interfaces.
    private static Field resolveField(long linkageRef) {
        // decodeIndex has to run first because it is what fills names[tag] with the readable
        // descriptor parsed below.
        int tag = decodeIndex(linkageRef);
        Object slot = cache[tag];
        // A second lookup with the same reference returns the cached Field and skips parsing and
        // searching.
        if (!(slot instanceof String)) {
            return (Field) slot;
        }
        String descriptor = names[tag];
        // Character code 8 separates the three parts; for example "abc\bcount\bxyz" gives owner
        // reference Long.parseLong("abc", 36) = 10*1296 + 11*36 + 12 = 13368, field name "count"
        // and type reference "xyz".
        int semi = descriptor.indexOf(8);
        Class<?> ownerType = resolveClass(Long.parseLong(descriptor.substring(0, semi), 36));
        int semi2 = descriptor.indexOf(8, semi + 1);
        String fieldName = descriptor.substring(semi + 1, semi2);
        Class<?> fieldType = resolveClass(Long.parseLong(descriptor.substring(semi2 + 1), 36));
        Class<?> cur = ownerType;
        // Each round checks the fields declared by cur, then every direct interface of cur through
        // findField, and then moves up to the superclass, so a field declared lower in the
        // hierarchy is found before a superclass field of the same name and type.
        while (true) {
            Field f = findDeclaredField(cur, fieldName, fieldType);
            if (f != null) {
                cache[tag] = f;
                return f;
            }
            Class<?>[] itfs = cur.getInterfaces();
            if (itfs != null) {
                int j = 0;
                while (j < itfs.length) {
                    Field itfField = findField(itfs[j], fieldName, fieldType);
                    if (itfField != null) {
                        cache[tag] = itfField;
                        return itfField;
                    }
                    j++;
                }
            }
            // The check runs after java.lang.Object's own fields and interfaces have been
            // searched, so Object is covered too.
            if (cur.getName().equals("java.lang.Object")) {
                break;
            }
            cur = cur.getSuperclass();
            // getSuperclass returns null for an interface or a primitive owner; the search then
            // goes on from the class behind a fixed reference.
            if (cur == null) {
                cur = resolveClass(258168584716962L);
            }
        }
        // On a miss the cache slot stays a String, so each later call repeats the whole search and
        // throws again.
        StringBuffer sb = new StringBuffer();
        sb.append("NoSuchFieldException in ").append(ownerType.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
        throw new RuntimeException(sb.toString());
    }

    static void writeIntSlotOn(DynamicAccessor o,Object x,int y) {
        o.writeIntSlot(x, y);
    }

    static void writeFlagOn(DynamicAccessor o,Object x,boolean y) {
        o.setFlag(x, y);
    }

    /**
     * Matching uses == on the return and parameter types, so only an exact signature counts, with
     * no subtype or boxing conversion, and only methods declared by owner itself are checked.
     */
    private static Method findDeclaredMethod(Class<?> owner, String name, Class<?> returnType, int len, Class<?>[] params) {
        for (Method m : owner.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getReturnType() == returnType) {
                Class<?>[] paramTypes = m.getParameterTypes();
                if (paramTypes.length == len) {
                    int i = 0;
                    while (true) {
                        // With len 0 the first method whose name and return type match is returned
                        // right away; the first differing parameter sends the scan on to the next
                        // declared method.
                        if (i >= len) {
                            return m;
                        }
                        if (paramTypes[i] != params[i]) {
                            break;
                        }
                        i++;
                    }
                }
            }
        }
        return null;
    }

    static int readIntSlotOn(DynamicAccessor o,Object x) {
        return o.readIntSlot(x);
    }

    // Links the call site on first use, then invokes the resolved handle; the last argument is the linkage reference.
    private static Object bootstrapCall(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType invocType, Object[] args) {
        try {
            // resolveHandle appends a long parameter to the handle, so its type matches invocType,
            // trailing linkage reference included.
            MethodHandle handle = resolveHandle(lookup, site, name, invocType, ((Long) args[args.length - 1]).longValue());
            // After this, later calls through the site go straight to the resolved handle, and
            // bootstrapCall runs only for the first call.
            site.setTarget(MethodHandles.explicitCastArguments(handle, invocType));
            // The collected array is spread back into separate arguments, long reference included,
            // so this first call gets the same result as later direct calls.
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable th) {
            // Checked exceptions thrown by the target go to the caller unchanged instead of being
            // wrapped.
            throw rethrowUnchecked(th);
        }
    }

    /**
     * Only fields declared by owner itself are checked, and the type must be identical.
     */
    private static Field findDeclaredField(Class<?> owner, String name, Class<?> fieldType) {
        for (Field f : owner.getDeclaredFields()) {
            if (f.getName().equals(name) && f.getType() == fieldType) {
                return f;
            }
        }
        return null;
    }

    private static Class<?> resolveClass(long classRef) {
        int index = decodeIndex(classRef);
        Object slot = cache[index];
        try {
            // Class.forName uses the decoded name in names[index], so decodeIndex must have run
            // before this line, and it has.
            if (slot instanceof String) {
                Class<?> loaded = Class.forName(names[index]);
                cache[index] = loaded;
                return loaded;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class) slot;
    }

    private int readIntSlot(Object o) {
        return intSlot.getInt(o);
    }

    private void writeIntSlot(Object o,int x) {
        intSlot.setInt(o, x);
    }

    private void writeFlag(Object o,boolean x) {
        flagSetter.setBoolean(o, x);
    }

    /**
     * The search covers owner's declared methods and then each interface depth-first, but never
     * superclasses; resolveMethod walks superclasses itself.
     */
    private static Method findMethod(Class<?> owner, String name, Class<?> returnType, int len, Class<?>[] params) {
        Method decl = findDeclaredMethod(owner, name, returnType, len, params);
        if (decl != null) {
            return decl;
        }
        Class<?>[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            int i = 0;
            while (true) {
                if (i >= interfaces.length) {
                    break;
                }
                Method m = findMethod(interfaces[i], name, returnType, len, params);
                if (m != null) {
                    return m;
                }
                i++;
            }
        }
        return null;
    }

    private boolean testFlag(Object o) {
        return flagSetter.getBoolean(o);
    }

    /**
     * The site starts out pointing at the handle from callSiteHandle, with lookup, site, tag and
     * type bound in front and every call argument gathered into one Object[];
     * explicitCastArguments turns that Object-typed handle back into type ty, which setTarget
     * requires.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String tag, MethodType ty) {
        MutableCallSite mcs = new MutableCallSite(ty);
        try {
            mcs.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(callSiteHandle().asCollector(Object[].class, ty.parameterCount()), 0, lookup, mcs, tag, ty), ty));
            return mcs;
        } catch (Exception e) {
            // Any failure while building the site becomes a RuntimeException whose message carries
            // the tag and the call-site type.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(tag).append(" : ").append(ty.toString()).toString(), e);
        }
    }

    // The first character of the tag selects the kind of access (field get/set, static or not, or a method call).
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String tag, MethodType ty, long linkRef) {
        Method method = null;
        Field field = null;
        MethodHandle handle = null;
        char kind = tag.charAt(0);
        try {
            // Kinds 165 and 198 select the instance field getter and setter, 82 and 249 the static
            // getter and setter; for methods, 250 selects findVirtual, 66 findStatic, and any
            // other value findSpecial.
            if (kind == 165 || kind == 198 || kind == 82 || kind == 249) {
                // Resolution goes through resolveField, so the declaring class it finds, which may
                // be a superclass or an interface, is the one handed to the lookup.
                field = resolveField(linkRef);
                Class<?> ownerClass = field.getDeclaringClass();
                String fieldName = field.getName();
                Class<?> fieldType = field.getType();
                if (kind == 165) {
                    handle = lookup.findGetter(ownerClass, fieldName, fieldType);
                } else if (kind == 198) {
                    handle = lookup.findSetter(ownerClass, fieldName, fieldType);
                } else if (kind == 82) {
                    handle = lookup.findStaticGetter(ownerClass, fieldName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(ownerClass, fieldName, fieldType);
                }
            } else {
                method = resolveMethod(linkRef);
                Class<?> ownerClass2 = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 250) {
                    handle = lookup.findVirtual(ownerClass2, methodName, mt);
                } else if (kind == 66) {
                    handle = lookup.findStatic(ownerClass2, methodName, mt);
                } else {
                    // findSpecial is called with the declaring class as its own special caller, so
                    // the lookup needs private access to that class or the call fails with
                    // IllegalAccessException.
                    handle = lookup.findSpecial(ownerClass2, methodName, mt, ownerClass2);
                }
            }
            // The dropped long goes in last position, so the handle takes the trailing linkage
            // reference and ignores it; ty must therefore have one more parameter than the
            // resolved handle.
            return MethodHandles.dropArguments(handle, ty.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // The message names whichever of field and method was resolved before the failure, or
            // " null " if neither was; the original exception survives only as text.
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    // The top bits of the reference give the table index; the rest is a key used to decode the stored string once.
    private static int decodeIndex(long linkageRef) {
        // The top 18 bits give the index; with five-slot tables only 0 to 4 are valid, so for
        // example a reference equal to 2L << 46 selects slot 2.
        int index = (int) (linkageRef >>> 46);
        if (names[index] != null) {
            return index;
        }
        Object slot = cache[index];
        // A slot already replaced by a resolved object needs no decoding, even though its names
        // entry stays null.
        if (!(slot instanceof String)) {
            return index;
        }
        int rotation = 0;
        // Bits 42 to 47 choose a base offset from this fixed table.
        switch ((int) ((linkageRef >>> 42) & 63L)) {
        case 0:
            rotation = 50;
            break;
        case 1:
            rotation = 37;
            break;
        case 2:
            rotation = 52;
            break;
        case 3:
            rotation = 38;
            break;
        case 4:
            rotation = 44;
            break;
        case 5:
            rotation = 63;
            break;
        case 6:
            rotation = 35;
            break;
        case 7:
            rotation = 40;
            break;
        case 8:
            rotation = 8;
            break;
        case 9:
            rotation = 4;
            break;
        case 10:
            rotation = 13;
            break;
        case 11:
            rotation = 61;
            break;
        case 12:
            rotation = 34;
            break;
        case 13:
            rotation = 3;
            break;
        case 14:
            rotation = 32;
            break;
        case 15:
            rotation = 47;
            break;
        case 16:
            rotation = 49;
            break;
        case 17:
            rotation = 6;
            break;
        case 18:
            rotation = 58;
            break;
        case 19:
            rotation = 27;
            break;
        case 20:
            rotation = 0;
            break;
        case 21:
            rotation = 19;
            break;
        case 22:
            rotation = 33;
            break;
        case 23:
            rotation = 53;
            break;
        case 24:
            rotation = 48;
            break;
        case 25:
            rotation = 55;
            break;
        case 26:
            rotation = 26;
            break;
        case 27:
            rotation = 17;
            break;
        case 28:
            rotation = 18;
            break;
        case 29:
            rotation = 51;
            break;
        case 30:
            rotation = 59;
            break;
        case 31:
            rotation = 36;
            break;
        case 32:
            rotation = 62;
            break;
        case 33:
            rotation = 24;
            break;
        case 34:
            rotation = 5;
            break;
        case 35:
            rotation = 41;
            break;
        case 36:
            rotation = 1;
            break;
        case 37:
            rotation = 15;
            break;
        case 38:
            rotation = 60;
            break;
        case 39:
            rotation = 25;
            break;
        case 40:
            rotation = 23;
            break;
        case 41:
            rotation = 43;
            break;
        case 42:
            rotation = 31;
            break;
        case 43:
            rotation = 11;
            break;
        case 44:
            rotation = 21;
            break;
        case 45:
            rotation = 42;
            break;
        case 46:
            rotation = 29;
            break;
        case 47:
            rotation = 56;
            break;
        case 48:
            rotation = 39;
            break;
        case 49:
            rotation = 2;
            break;
        case 50:
            rotation = 22;
            break;
        case 51:
            rotation = 57;
            break;
        case 52:
            rotation = 16;
            break;
        case 53:
            rotation = 45;
            break;
        case 54:
            rotation = 9;
            break;
        case 55:
            rotation = 46;
            break;
        case 56:
            rotation = 30;
            break;
        case 57:
            rotation = 12;
            break;
        case 58:
            rotation = 28;
            break;
        case 59:
            rotation = 7;
            break;
        case 60:
            rotation = 10;
            break;
        case 61:
            rotation = 14;
            break;
        case 62:
            rotation = 20;
            break;
        default:
            rotation = 54;
            break;
        }
        int base = rotation;
        int[] keys = new int[6];
        int i = 0;
        while (i < 6) {
            // The low 42 bits give six 7-bit groups, the first taken at shift 35 and the last at
            // shift 0, and subtracting the base wraps modulo 128; for a group of 10 and base 50
            // the key is 10 - 50 + 128 = 88.
            int k = ((int) ((linkageRef >>> (7 * (5 - i))) & 127)) - base;
            if (k < 0) {
                k += 128;
            }
            keys[i] = k;
            i++;
        }
        char[] chars = ((String) slot).toCharArray();
        int j = 0;
        while (true) {
            if (j < chars.length) {
                int key = keys[j % keys.length];
                // A zero key ends decoding early and leaves the remaining characters as stored; an
                // empty placeholder decodes to an empty string.
                if (key == 0) {
                    break;
                }
                // Each character is XORed with the key at position j mod 6, so the six keys repeat
                // every six characters.
                chars[j] = (char) (chars[j] ^ key);
                j++;
            } else {
                break;
            }
        }
        // There is no locking, so two threads can decode the same index at once, and the last
        // write wins.
        names[index] = new String(chars);
        return index;
    }

    /**
     * Besides owner's own fields, only interfaces are searched, recursively; superclass fields are
     * left to resolveField's outer loop.
     */
    private static Field findField(Class<?> owner, String fieldName, Class<?> fieldType) {
        Field found;
        for (Field f : owner.getDeclaredFields()) {
            if (f.getName().equals(fieldName) && f.getType() == fieldType) {
                return f;
            }
        }
        Class<?>[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            int j = 0;
            while (true) {
                if (j >= interfaces.length) {
                    return null;
                }
                found = findField(interfaces[j], fieldName, fieldType);
                if (found != null) {
                    return found;
                }
                j++;
            }
        }
        return null;
    }

    static boolean readFlagOn(DynamicAccessor o,Object x) {
        return o.readFlag(x);
    }

    static int readIntFieldOn(DynamicAccessor o,Object x) {
        return o.readIntField(x);
    }

    private void writeIntField(Object o,int x) {
        intCell.setInt(o, x);
    }

    // Resolves a method from a descriptor "owner\bname\bparam...\breturn" (class refs in base 36).
    private static Method resolveMethod(long linkageRef) {
        int tag = decodeIndex(linkageRef);
        Object slot = cache[tag];
        if (!(slot instanceof String)) {
            return (Method) slot;
        }
        String descriptor = names[tag];
        // The parts are split on character code 8 as in resolveField, but here every type
        // reference after the name must itself end with a separator.
        int semi = descriptor.indexOf(8);
        Class<?> ownerType = resolveClass(Long.parseLong(descriptor.substring(0, semi), 36));
        int semi2 = descriptor.indexOf(8, semi + 1);
        String methodName = descriptor.substring(semi + 1, semi2);
        // count comes out as the number of separators after the name; for "o\bm\bp\br\b" it is 2,
        // which gives one parameter p and return type r, and text after the last separator is not
        // read.
        int count = -1;
        int pos = semi2;
        while (true) {
            count++;
            pos++;
            int s = descriptor.indexOf(8, pos);
            pos = s;
            if (s <= -1) {
                break;
            }
        }
        // The descriptor needs at least one separator after the name, otherwise count is 0 and the
        // array size is negative.
        Class<?>[] paramTypes = new Class[count - 1];
        Class<?> retType = null;
        int i = 0;
        int localPos = semi2 + 1;
        while (i < count) {
            int semi3 = descriptor.indexOf(8, localPos);
            // Each reference goes into retType, and all but the last are also stored as
            // parameters, so the final one read is the return type.
            retType = resolveClass(Long.parseLong(descriptor.substring(localPos, semi3), 36));
            if (i < count - 1) {
                paramTypes[i] = retType;
            }
            i++;
            localPos = semi3 + 1;
        }
        // The first pass checks only declared methods up the superclass chain, so a superclass
        // method beats an interface method reachable from a subclass.
        Class<?> cur = ownerType;
        while (true) {
            Method m = findDeclaredMethod(cur, methodName, retType, count - 1, paramTypes);
            if (m != null) {
                cache[tag] = m;
                return m;
            }
            if (cur.getName().equals("java.lang.Object")) {
                break;
            }
            cur = cur.getSuperclass();
            // With no superclass the fixed reference is still resolved, which caches it, and the
            // first pass ends.
            if (cur == null) {
                resolveClass(258168584716962L);
                break;
            }
        }
        // The second pass checks the interfaces of each class in the chain, each through
        // findMethod's recursive search.
        Class<?> cur2 = ownerType;
        while (true) {
            Class<?>[] itfs = cur2.getInterfaces();
            if (itfs != null) {
                int j = 0;
                while (j < itfs.length) {
                    Method m2 = findMethod(itfs[j], methodName, retType, count - 1, paramTypes);
                    if (m2 != null) {
                        cache[tag] = m2;
                        return m2;
                    }
                    j++;
                }
            }
            if (cur2.getName().equals("java.lang.Object")) {
                break;
            }
            cur2 = cur2.getSuperclass();
            if (cur2 == null) {
                cur2 = resolveClass(258168584716962L);
            }
        }
        // The message lists the parameter types separated by ", ", for example
        // "NoSuchMethodException in A int f(int, long)".
        StringBuffer sb = new StringBuffer();
        sb.append("NoSuchMethodException in ").append(ownerType.getName()).append(' ').append(retType.getName()).append(' ').append(methodName).append('(');
        int k = 0;
        while (k < count - 1) {
            sb.append(paramTypes[k].getName());
            if (k + 1 < count - 1) {
                sb.append(", ");
            }
            k++;
        }
        sb.append(')');
        throw new RuntimeException(sb.toString());
    }

    /**
     * Erasure removes the cast to T, so th is thrown as it is; the RuntimeException return type
     * only lets callers write throw in front of the call.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable th) throws T {
        throw (T) th;
    }

    /**
     * The first compareAndSet for an id wins, and threads that lose the race read back the stored
     * cell, so every thread sees the same value or the same error for that id.
     */
    private static final class CallLinkCell {
        /**
         * Ids in use: 0 intCellName, 1 bootstrapHandle, 2 intSlotName, 3 flagGetterName, 4
         * flagSetterName, 5 callSiteHandle.
         */
        static final AtomicReferenceArray<CallLinkCell> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;
        CallLinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static CallLinkCell keep(int id, Object value, LinkageError error) {
            cells.compareAndSet(id, null, new CallLinkCell(value, error));
            return cells.get(id);
        }
        /**
         * A stored error is rethrown on every call, so a failed lookup stays failed for the life
         * of the class.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
        /**
         * args[2] must be the expected MethodType; a result that is not a CallSite, or whose
         * target type differs, raises an exception inside the try, so it reaches the caller
         * wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle boot, Object... args) {
            try {
                Object out = boot.invokeWithArguments(args);
                if (!(out instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) out).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return out;
            } catch (Error e) {
                throw e;
            } catch (Throwable e2) {
                throw new BootstrapMethodError(e2);
            }
        }
        /**
         * The bootstrap handle must take at least two parameters with a Lookup first, and its
         * result is passed through an identity handle on the class in args[2], which converts or
         * rejects it.
         */
        static Object constant(MethodHandle boot, Object... args) {
            try {
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(boot.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e2) {
                throw new BootstrapMethodError(e2);
            }
        }
        /**
         * The checks run in order and each can replace the one before, so the most specific match
         * wins; any other exception becomes IncompatibleClassChangeError, and a LinkageError cause
         * is returned as it is.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError out = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                out = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                out = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                out = new NoSuchFieldError(e.getMessage());
            }
            out.initCause(e.getCause() == null ? e : e.getCause());
            return out;
        }
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
    /**
     * Only LinkageError is caught, which is enough because CallLinkCell.site wraps every non-Error
     * in BootstrapMethodError, so any failure is stored in slot 0 too.
     */
    private static String intCellName(int slot, long state) {
        CallLinkCell cell = CallLinkCell.cells.get(0);
        if (cell == null) {
            try {
                MethodHandle boot = bootstrapHandle();
                Object site = CallLinkCell.site(boot, MethodHandles.lookup(), "", stringSiteType());
                cell = CallLinkCell.keep(0, site, null);
            } catch (LinkageError error) {
                cell = CallLinkCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact type (int, long)String, which the argument types and the
            // String cast supply; the site must have been built with stringSiteType for this to
            // match.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(slot, state);
        } catch (Throwable error) {
            throw CallLinkCell.pass(error);
        }
    }

    /**
     * A ReflectiveOperationException from findStatic is turned into the matching LinkageError by
     * CallLinkCell.failure before it is stored.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkCell cell = CallLinkCell.cells.get(1);
        if (cell == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                Class<DynamicAccessor> owner = DynamicAccessor.class;
                MethodType type = bootstrapType();
                MethodHandle h = lookup.findStatic(owner, "", type);
                cell = CallLinkCell.keep(1, h, null);
            } catch (ReflectiveOperationException e) {
                cell = CallLinkCell.keep(1, null, CallLinkCell.failure(e));
            } catch (LinkageError e2) {
                cell = CallLinkCell.keep(1, null, e2);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Matches bootstrap's signature: Lookup, String and MethodType in, CallSite out.
     */
    private static MethodType bootstrapType() {
        Class<?>[] param = {MethodHandles.Lookup.class, String.class, MethodType.class};
        Class returnType = CallSite.class;
        return MethodType.methodType((Class<?>) returnType, param);
    }

    /**
     * Must stay (int, long)String to match the invokeExact calls in the four name methods; any
     * other type makes them throw WrongMethodTypeException.
     */
    private static MethodType stringSiteType() {
        Class<?>[] params = {int.class, long.class};
        return MethodType.methodType(String.class, params);
    }

    /**
     * Same steps as intCellName, memoized in slot 2.
     */
    private static String intSlotName(int slot, long state) {
        CallLinkCell cell = CallLinkCell.cells.get(2);
        if (cell == null) {
            try {
                MethodHandle boot = bootstrapHandle();
                Object site = CallLinkCell.site(boot, MethodHandles.lookup(), "", stringSiteType());
                cell = CallLinkCell.keep(2, site, null);
            } catch (LinkageError error) {
                cell = CallLinkCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(slot, state);
        } catch (Throwable error) {
            throw CallLinkCell.pass(error);
        }
    }

    /**
     * Same steps as intCellName, memoized in slot 3.
     */
    private static String flagGetterName(int slot, long state) {
        CallLinkCell cell = CallLinkCell.cells.get(3);
        if (cell == null) {
            try {
                MethodHandle boot = bootstrapHandle();
                Object site = CallLinkCell.site(boot, MethodHandles.lookup(), "", stringSiteType());
                cell = CallLinkCell.keep(3, site, null);
            } catch (LinkageError error) {
                cell = CallLinkCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(slot, state);
        } catch (Throwable error) {
            throw CallLinkCell.pass(error);
        }
    }

    /**
     * Same steps as intCellName, memoized in slot 4.
     */
    private static String flagSetterName(int slot, long state) {
        CallLinkCell cell = CallLinkCell.cells.get(4);
        if (cell == null) {
            try {
                MethodHandle boot = bootstrapHandle();
                Object site = CallLinkCell.site(boot, MethodHandles.lookup(), "", stringSiteType());
                cell = CallLinkCell.keep(4, site, null);
            } catch (LinkageError error) {
                cell = CallLinkCell.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(slot, state);
        } catch (Throwable error) {
            throw CallLinkCell.pass(error);
        }
    }

    /**
     * Memoized in slot 5; the type from callSiteType decides which static method the lookup can
     * match.
     */
    private static MethodHandle callSiteHandle() {
        CallLinkCell cell = CallLinkCell.cells.get(5);
        if (cell == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                Class<DynamicAccessor> owner = DynamicAccessor.class;
                MethodType type = callSiteType();
                MethodHandle h = lookup.findStatic(owner, "", type);
                cell = CallLinkCell.keep(5, h, null);
            } catch (ReflectiveOperationException e) {
                cell = CallLinkCell.keep(5, null, CallLinkCell.failure(e));
            } catch (LinkageError e2) {
                cell = CallLinkCell.keep(5, null, e2);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * The same parameter and return types as bootstrapCall, in the same order; bootstrap binds the
     * first four and collects the call arguments into the last one.
     */
    private static MethodType callSiteType() {
        Class<?>[] param = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        Class returnType = Object.class;
        return MethodType.methodType((Class<?>) returnType, param);
    }

}
