/*
 * Provides a widget whose title comes through a lazily linked call path, plus a small runtime
 * linker that turns packed long keys into reflective classes, fields and methods. Each key names a
 * slot in two parallel five-entry tables. decodeIndex unmasks the slot's descriptor text into
 * decodedStrings. resolveClass, resolveField and resolveMethod then parse that text, search the
 * class hierarchy and cache the result in resolvedCells. bootstrapCallSite builds a
 * MutableCallSite whose first call goes through a generic Object[] entry shaped like invokeLinked,
 * which installs the resolved handle as the site's target; LinkCell shares each lazily built
 * bootstrap handle or call site, or its creation error, through an atomic array.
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

public class DynamicLinker2 extends SnapWidget {
    /**
     * Holds the unmasked descriptor text per slot; a null entry means decodeIndex has not yet run
     * for that slot.
     */
    private static final String[] decodedStrings = new String[5];
    /**
     * Holds, per slot, either the still-masked String or, after first resolution, the Class,
     * Method or Field it named; key slots must be below 5.
     */
    private static final Object[] resolvedCells = new Object[5];

    static {
        initStrings();
    }

    /**
     * A String cell marks an unresolved slot. Slot 1 already holds int.class, so resolveClass
     * returns it without calling forName, and decodeIndex skips it because its decodedStrings
     * entry is already set.
     */
    private static void initStrings() {
        ((Object[]) resolvedCells)[0] = "";
        ((Object[]) resolvedCells)[1] = int.class;
        ((String[]) decodedStrings)[1] = "java/lang/Integer";
        ((Object[]) resolvedCells)[2] = "";
        ((Object[]) resolvedCells)[3] = "";
        ((Object[]) resolvedCells)[4] = "";
    }

    // The first character of the call name selects field getter/setter, static or virtual method access.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite mcs, String str, MethodType mti, long j) {
        MethodHandle mh;
        Class targetClass;
        String name;
        char code = str.charAt(0);
        Field f = null;
        Method m = null;
        try {
            // Codes 216, 234, 122 and 70 resolve a field; every other code resolves a method.
            if (code == 216 || code == 234 || code == 122 || code == 70) {
                f = resolveField(j);
                targetClass = f.getDeclaringClass();
                name = f.getName();
                Class fieldType = f.getType();
                // Field handles: 216 is an instance getter, 234 an instance setter, 122 a static
                // getter, and the remaining field code 70 a static setter.
                if (code == 216) {
                    mh = lookup.findGetter(targetClass, name, fieldType);
                } else {
                    if (code == 234) {
                        mh = lookup.findSetter(targetClass, name, fieldType);
                    } else {
                        if (code == 122) {
                            mh = lookup.findStaticGetter(targetClass, name, fieldType);
                        } else {
                            mh = lookup.findStaticSetter(targetClass, name, fieldType);
                        }
                    }
                }
            } else {
                m = resolveMethod(j);
                targetClass = m.getDeclaringClass();
                name = m.getName();
                // The lookup type is rebuilt from the reflected method, so the handle matches the
                // member exactly rather than the call site's erased types.
                MethodType methodType = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
                // 103 gives a virtual call and 66 a static call; any other method code uses
                // findSpecial with the declaring class as the special caller, which needs the
                // lookup to have private access there.
                if (code == 103) {
                    mh = lookup.findVirtual(targetClass, name, methodType);
                } else {
                    if (code == 66) {
                        mh = lookup.findStatic(targetClass, name, methodType);
                    } else {
                        mh = lookup.findSpecial(targetClass, name, methodType, targetClass);
                    }
                }
            }
            // The site type carries the long key as its last parameter, which the member does not
            // take, so dropArguments adds an ignored long there; for example, a getter typed
            // (Owner)T on a site with two parameters becomes (Owner,long)T.
            return MethodHandles.dropArguments(mh, mti.parameterCount() - 1, Long.TYPE);
        } catch (Exception e) {
            // The message names the exception class, the field or method being linked if one was
            // found, and the exception text; the original exception is not attached as the cause.
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ").append(f != null ? f.toString() : (m != null ? m.toString() : " null ")).append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Scans only members declared directly on the class and returns the first one whose name
     * matches and whose return and parameter types are identical Class objects, so callers must
     * walk supertypes themselves; returns null when nothing matches.
     */
    private static Method findDeclaredMethod(Class methodClazz, String methodName, Class resultType, int parameterCount, Class[] parameterTypes) {
        Method[] declaredMethods = methodClazz.getDeclaredMethods();
        int declaredLength = declaredMethods.length;
        for (int i = 0; i < declaredLength; i++) {
            Method method = declaredMethods[i];
            if (method.getName().equals(methodName) && method.getReturnType() == resultType) {
                Class[] declaredParameters = method.getParameterTypes();
                if (declaredParameters.length == parameterCount) {
                    boolean match = true;
                    for (int j = 0; j < parameterCount; j++) {
                        if (declaredParameters[j] != parameterTypes[j]) {
                            match = false;
                            break;
                        }
                    }
                    if (match) {
                        return method;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Depth-first search: the interface itself first, then each superinterface recursively in
     * declaration order, returning the first match or null.
     */
    private static Method findMethodInInterfaces(Class iClazz, String methodName, Class resultType, int parameterCount, Class[] parameterTypes) {
        Method meth = findDeclaredMethod(iClazz, methodName, resultType, parameterCount, parameterTypes);
        if (meth != null) return meth;
        Class[] iClazzparentArray = iClazz.getInterfaces();
        if (iClazzparentArray != null)
            for (int i = 0; i < iClazzparentArray.length; i++) {
                Method m = findMethodInInterfaces(iClazzparentArray[i], methodName, resultType, parameterCount, parameterTypes);
                if (m != null) return m;
            }
        return null;
    }

    public DynamicLinker2() {
        // The base widget receives ReflectiveLinker36.class, and a CompassHud bound to this
        // instance is added as a child with no extra arguments.
        super(ReflectiveLinker36.class);
        addChild(new CompassHud(this), new Object[0]);
    }

    /**
     * Bootstrap for a generic site: every call until relinking gathers its arguments into an
     * Object[] and hands them, with the bound linkage context, to the handle from bootstrapHandle.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String indyName, MethodType callType) {
        MutableCallSite site = new MutableCallSite(callType);
        try {
            // asCollector packs all callType.parameterCount() trailing arguments into a single
            // Object[], matching the last parameter of bootstrapType.
            MethodHandle handle = bootstrapHandle().asCollector(Object[].class, callType.parameterCount());
            // Binds lookup, site, name and type as the first four arguments, so only the packed
            // Object[] remains to be supplied by callers.
            MethodHandle callTarget = MethodHandles.insertArguments(handle, 0, lookup, site, indyName, callType);
            // explicitCastArguments adapts the Object-based handle to the exact site type, boxing
            // primitives on the way in and casting or unboxing the result.
            site.setTarget(MethodHandles.explicitCastArguments(callTarget, callType));
            return site;
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append("").append(" : ").append(indyName).append(" : ").append(callType.toString());
            String extra = sb.toString();
            throw new RuntimeException(extra, e);
        }
    }

    @Override
    public String getTitle() {
        // The title string is produced by the call site cached in invokeSite, with these two
        // values passed through unchanged.
        return invokeSite(3646, 287806821946449L);
    }

    @Override
    public double getThreshold() {
        return 30.0;
    }

    @Override
    public double getMaxExponent() {
        return 308.0;
    }

    @Override
    public void onActivate() {
    }

    // Descriptor: owner class key, method name, parameter type keys and the return type key, separated by '\b'.
    private static Method resolveMethod(long linkage) {
        // Ensures the slot's descriptor text is unmasked before the cell is inspected.
        int slot = decodeIndex(linkage);
        Object m = resolvedCells[slot];
        if (m instanceof String) {
            String ownerMeth = decodedStrings[slot];
            int startPos = 0;
            // The owner key is written in base 36 and ends at the first backspace.
            int i = ownerMeth.indexOf((char) 8, 0);
            String ownerClassName = ownerMeth.substring(0, i);
            Class ownerClass = resolveClass(Long.parseLong(ownerClassName, 36));
            i++;
            startPos = i;
            i = ownerMeth.indexOf((char) 8, i);
            String methodName = ownerMeth.substring(startPos, i);
            // Counts the backspaces after the method name; every type key, including the last (the
            // return type), must end with one. For example, "owner\bm\bA\bB\bR\b" gives
            // parameterCount 3: two parameter types and a return type R.
            int parameterCount = -1;
            int j = i;
            do {
                parameterCount++;
                j++;
            } while ((j = ownerMeth.indexOf((char) 8, j)) > (-1));
            // One slot fewer than the count, because the final key is the return type and is not
            // stored here.
            Class[] parameterTypes = new Class[parameterCount - 1];
            Class resultType = null;
            startPos = i + 1;
            for (j = 0; j < parameterCount; j++) {
                i = ownerMeth.indexOf((char) 8, startPos);
                // Each key is resolved in turn; the value left after the loop is the last key,
                // which serves as the return type.
                resultType = resolveClass(Long.parseLong(ownerMeth.substring(startPos, i), 36));
                if (j < parameterCount - 1) {
                    parameterTypes[j] = resultType;
                }
                startPos = i + 1;
            }
            // First pass: declared methods of the owner and each superclass up to
            // java.lang.Object.
            Class searchClazz = ownerClass;
            Method meth = null;
            while (true) {
                meth = findDeclaredMethod(searchClazz, methodName, resultType, parameterCount - 1, parameterTypes);
                if (meth != null) {
                    resolvedCells[slot] = meth;
                    return meth;
                }
                String className = searchClazz.getName();
                if (className.equals("java.lang.Object")) break;
                searchClazz = searchClazz.getSuperclass();
                // A class with no superclass (an interface or primitive) switches to the class
                // under the fixed key and ends this pass.
                if (searchClazz == null) {
                    searchClazz = resolveClass(220709709130630L);
                    break;
                }
            }
            // Second pass: the interfaces of each class in the chain, searched recursively,
            // restarting from the owner.
            searchClazz = ownerClass;
            while (true) {
                Class[] searchClazzparentArray = searchClazz.getInterfaces();
                if (searchClazzparentArray != null)
                    for (j = 0; j < searchClazzparentArray.length; j++) {
                        meth = findMethodInInterfaces(searchClazzparentArray[j], methodName, resultType, parameterCount - 1, parameterTypes);
                        if (meth != null) {
                            resolvedCells[slot] = meth;
                            return meth;
                        }
                    }
                String className = searchClazz.getName();
                // Reaching java.lang.Object without a match ends resolution with a message listing
                // the owner, return type, name and parameter types.
                if (className.equals("java.lang.Object")) {
                    StringBuffer erridSb = new StringBuffer();
                    erridSb.append("NoSuchMethodException in ").append(ownerClass.getName()).append(' ').append(resultType.getName()).append(' ').append(methodName).append('(');
                    for (j = 0; j < parameterCount - 1; j++) {
                        erridSb.append(parameterTypes[j].getName());
                        if (j + 1 < parameterCount - 1) {
                            erridSb.append(", ");
                        }
                    }
                    erridSb.append(')');
                    throw new RuntimeException(erridSb.toString());
                }
                searchClazz = searchClazz.getSuperclass();
                // Without a superclass the search continues from the class under the fixed key, so
                // the loop still moves toward java.lang.Object.
                if (searchClazz == null) {
                    searchClazz = resolveClass(220709709130630L);
                }
            }
        } else {
            return (Method) m;
        }
    }

    /**
     * Same depth-first order as findMethodInInterfaces, matching fields by name and exact type.
     */
    private static Field findFieldInInterfaces(Class iClazz, String fieldName, Class fieldType) {
        Field fld = findDeclaredField(iClazz, fieldName, fieldType);
        if (fld != null) return fld;
        Class[] iClazzparentArray = iClazz.getInterfaces();
        if (iClazzparentArray != null)
            for (int i = 0; i < iClazzparentArray.length; i++) {
                Field f = findFieldInInterfaces(iClazzparentArray[i], fieldName, fieldType);
                if (f != null) return f;
            }
        return null;
    }

    /**
     * Returns the cached Class when the cell already holds one; otherwise it loads the class by
     * the slot's decoded name, stores it, and wraps any loading failure as a RuntimeException
     * carrying only the error text.
     */
    private static Class resolveClass(long linkage) {
        Class result = null;
        int slot = decodeIndex(linkage);
        Object c = resolvedCells[slot];
        try {
            if (c instanceof String) {
                result = Class.forName(decodedStrings[slot]);
                resolvedCells[slot] = result;
                return result;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        result = (Class) c;
        return result;
    }

    // Decodes the XOR-masked descriptor of the slot named by the key, caches it and returns the slot.
    private static int decodeIndex(long l) {
        // The top 18 bits of the key give the slot index.
        int slot = (int) (l >>> 46);
        // Decoding runs once per slot; later calls return at once.
        if (decodedStrings[slot] != null) return slot;
        Object b = resolvedCells[slot];
        if ((b instanceof String) == false) return slot;
        int salt = 0;
        // Bits 42 to 47 select one of 64 salt values; each index from 0 to 62 has its own case,
        // and 63 falls to the default.
        switch ((int) ((l >>> 42) & 63)) {
            case 0:
                salt = 3;
                break;
            case 1:
                salt = 52;
                break;
            case 2:
                salt = 61;
                break;
            case 3:
                salt = 59;
                break;
            case 4:
                salt = 33;
                break;
            case 5:
                salt = 0;
                break;
            case 6:
                salt = 1;
                break;
            case 7:
                salt = 15;
                break;
            case 8:
                salt = 56;
                break;
            case 9:
                salt = 45;
                break;
            case 10:
                salt = 47;
                break;
            case 11:
                salt = 34;
                break;
            case 12:
                salt = 55;
                break;
            case 13:
                salt = 57;
                break;
            case 14:
                salt = 27;
                break;
            case 15:
                salt = 43;
                break;
            case 16:
                salt = 31;
                break;
            case 17:
                salt = 8;
                break;
            case 18:
                salt = 10;
                break;
            case 19:
                salt = 4;
                break;
            case 20:
                salt = 44;
                break;
            case 21:
                salt = 13;
                break;
            case 22:
                salt = 21;
                break;
            case 23:
                salt = 9;
                break;
            case 24:
                salt = 46;
                break;
            case 25:
                salt = 51;
                break;
            case 26:
                salt = 22;
                break;
            case 27:
                salt = 48;
                break;
            case 28:
                salt = 12;
                break;
            case 29:
                salt = 19;
                break;
            case 30:
                salt = 20;
                break;
            case 31:
                salt = 58;
                break;
            case 32:
                salt = 49;
                break;
            case 33:
                salt = 7;
                break;
            case 34:
                salt = 37;
                break;
            case 35:
                salt = 5;
                break;
            case 36:
                salt = 42;
                break;
            case 37:
                salt = 25;
                break;
            case 38:
                salt = 2;
                break;
            case 39:
                salt = 24;
                break;
            case 40:
                salt = 30;
                break;
            case 41:
                salt = 53;
                break;
            case 42:
                salt = 29;
                break;
            case 43:
                salt = 36;
                break;
            case 44:
                salt = 32;
                break;
            case 45:
                salt = 54;
                break;
            case 46:
                salt = 26;
                break;
            case 47:
                salt = 39;
                break;
            case 48:
                salt = 23;
                break;
            case 49:
                salt = 16;
                break;
            case 50:
                salt = 60;
                break;
            case 51:
                salt = 11;
                break;
            case 52:
                salt = 28;
                break;
            case 53:
                salt = 41;
                break;
            case 54:
                salt = 14;
                break;
            case 55:
                salt = 38;
                break;
            case 56:
                salt = 6;
                break;
            case 57:
                salt = 40;
                break;
            case 58:
                salt = 62;
                break;
            case 59:
                salt = 18;
                break;
            case 60:
                salt = 50;
                break;
            case 61:
                salt = 35;
                break;
            case 62:
                salt = 63;
                break;
            default:
                salt = 17;
                break;
        }
        // The low 42 bits hold six 7-bit groups, taken from most to least significant, and each is
        // reduced by the salt modulo 128. For example, a group of 10 with salt 17 gives -7, which
        // wraps to 121.
        int k = 0, r, ka[] = new int[6];
        for (k = 0; k < ka.length; k++) {
            r = (int) ((l >>> 7 * (5 - k)) & 127) - salt;
            if (r < 0) r += 128;
            ka[k] = r;
        }
        char[] ca = ((String) b).toCharArray();
        // Characters are XORed with the six values in turn, cycling every six characters; the
        // first zero value ends decoding, and every character from there on is kept as stored.
        for (k = 0; k < ca.length; k++) {
            r = ka[k % ka.length];
            if (r == 0) break;
            ca[k] ^= r;
        }
        decodedStrings[slot] = new String(ca);
        return slot;
    }

    /**
     * Matches a directly declared field by name and identical type; returns null when none is
     * found.
     */
    private static Field findDeclaredField(Class clazz, String fieldName, Class fieldType) {
        Field[] fields = clazz.getDeclaredFields();
        int declaredLength = fields.length;
        for (int i = 0; i < declaredLength; i++) {
            Field field = fields[i];
            if (field.getName().equals(fieldName) && field.getType() == fieldType) {
                return field;
            }
        }
        return null;
    }

    // Descriptor: owner class key, field name and field type key, separated by '\b'.
    private static Field resolveField(long linkage) {
        // Unlike the method descriptor, the field type key runs to the end of the text and has no
        // trailing backspace.
        int slot = decodeIndex(linkage);
        Object f = resolvedCells[slot];
        if (f instanceof String) {
            String ownerField = decodedStrings[slot];
            int startPos = 0;
            int i = ownerField.indexOf((char) 8, 0);
            String ownerClassName = ownerField.substring(0, i);
            Class ownerClass = resolveClass(Long.parseLong(ownerClassName, 36));
            i++;
            startPos = i;
            i = ownerField.indexOf((char) 8, i);
            String fieldName = ownerField.substring(startPos, i);
            i++;
            String typeClassName = ownerField.substring(i);
            Class fieldType = resolveClass(Long.parseLong(typeClassName, 36));
            Class searchClazz = ownerClass;
            Field fld = null;
            // Each class is checked for its own field and then its interfaces before moving to the
            // superclass, so the nearest declaration wins.
            while (true) {
                fld = findDeclaredField(searchClazz, fieldName, fieldType);
                if (fld != null) {
                    resolvedCells[slot] = fld;
                    return fld;
                }
                Class[] iClazzparentArray = searchClazz.getInterfaces();
                if (iClazzparentArray != null)
                    for (int j = 0; j < iClazzparentArray.length; j++) {
                        Field fld1 = findFieldInInterfaces(iClazzparentArray[j], fieldName, fieldType);
                        if (fld1 != null) {
                            resolvedCells[slot] = fld1;
                            return fld1;
                        }
                    }
                String className = searchClazz.getName();
                // Reaching java.lang.Object unmatched throws with the owner, field type and field
                // name.
                if (className.equals("java.lang.Object")) {
                    StringBuffer erridSb = new StringBuffer();
                    erridSb.append("NoSuchFieldException in ").append(ownerClass.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(erridSb.toString());
                }
                searchClazz = searchClazz.getSuperclass();
                // Without a superclass the search moves on to the class under the fixed key.
                if (searchClazz == null) {
                    searchClazz = resolveClass(220709709130630L);
                }
            }
        } else {
            return (Field) f;
        }
    }

    // Links the call site on first use; the last argument carries the member key.
    private static Object invokeLinked(MethodHandles.Lookup l, MutableCallSite mcs, String str, MethodType mti, Object[] args) {
        try {
            // The key travels as the boxed last argument; a missing or non-Long value fails here.
            long j = (Long) args[args.length - 1];
            MethodHandle mh = resolveHandle(l, mcs, str, mti, j);
            // Relinking the site means later calls go straight to the member handle, which expects
            // the key as its ignored last argument.
            mcs.setTarget(MethodHandles.explicitCastArguments(mh, mti));
            // This first call still arrives as an Object[], so the resolved handle is spread over
            // the same number of arguments and invoked once to give the first result.
            MethodHandle mhSpec = mh.asSpreader(Object[].class, args.length);
            Object result = mhSpec.invoke(args);
            return result;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Generic erasure turns the cast into a no-op, so any Throwable, checked or not, propagates
     * unchanged; the RuntimeException return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Lazily builds and caches in cell 0 a handle to a static method of this class with the
     * bootstrapType shape. A lookup failure is cached as a LinkageError, so each later call
     * rethrows that same error.
     */
    private static MethodHandle bootstrapHandle() {
        LinkCell linked = LinkCell.cells.get(0);
        if (linked == null) {
            try {
                MethodHandle b = MethodHandles.lookup().findStatic(DynamicLinker2.class, "", bootstrapType());
                linked = LinkCell.keep(0, b, null);
            } catch (ReflectiveOperationException failure) {
                linked = LinkCell.keep(0, null, LinkCell.failure(failure));
            } catch (LinkageError failure) {
                linked = LinkCell.keep(0, null, failure);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Same shape as invokeLinked: lookup, site, call name, site type and packed arguments,
     * returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Cell 1 holds the call site, created once by invoking the siteBootstrap handle; later calls
     * reuse it.
     */
    private static String invokeSite(int p0, long p1) {
        LinkCell linked = LinkCell.cells.get(1);
        if (linked == null) {
            try {
                Object bsite = LinkCell.site(siteBootstrap(), MethodHandles.lookup(), "", invokeSiteType());
                linked = LinkCell.keep(1, bsite, null);
            } catch (LinkageError failure) {
                linked = LinkCell.keep(1, null, failure);
            }
        }
        try {
            CallSite site = (CallSite) linked.get();
            // invokeExact needs the target type to be exactly (int,long)String, which
            // LinkCell.site has already checked against invokeSiteType.
            return (String) site.getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw LinkCell.pass(t);
        }
    }

    /**
     * Caches in cell 2 a handle to a static method shaped like bootstrapCallSite, or the
     * LinkageError from finding it.
     */
    private static MethodHandle siteBootstrap() {
        LinkCell linked = LinkCell.cells.get(2);
        if (linked == null) {
            try {
                MethodHandle b = MethodHandles.lookup().findStatic(DynamicLinker2.class, "", siteBootstrapType());
                linked = LinkCell.keep(2, b, null);
            } catch (ReflectiveOperationException failure) {
                linked = LinkCell.keep(2, null, LinkCell.failure(failure));
            } catch (LinkageError failure) {
                linked = LinkCell.keep(2, null, failure);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType siteBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType invokeSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Holds either a value or the error from creating it; the get method returns the value or
     * throws the error.
     */
    private static final class LinkCell {
        /**
         * Cell 0 holds the generic bootstrap handle, cell 1 the title call site and cell 2 the
         * site bootstrap handle.
         */
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<LinkCell>(3);
        final Object value;
        final LinkageError error;

        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first cell stored in a slot; a thread that loses the race drops
         * its own cell and returns the winner's, so every caller sees the same value or error.
         */
        static LinkCell keep(int cell, Object value, LinkageError error) {
            LinkCell cold = new LinkCell(value, error);
            cells.compareAndSet(cell, null, cold);
            return cells.get(cell);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Calls the bootstrap with the caller information, requires a CallSite whose target type
         * equals callerInfo[2], and wraps any non-Error failure in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... callerInfo) {
            try {
                Object site = bootstrap.invokeWithArguments(callerInfo);
                if ((site instanceof CallSite) == false) throw new ClassCastException();
                if (((CallSite) site).getTarget().type().equals(callerInfo[2]) == false) throw new WrongMethodTypeException();
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters, the first being a Lookup. Its result
         * is passed through an identity handle of the class in callerInfo[2], which casts or
         * converts it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... callerInfo) {
            try {
                if (bootstrap.type().parameterCount() < 2) throw new BootstrapMethodError();
                if (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                MethodHandle cv = MethodHandles.identity((Class<?>) callerInfo[2]);
                return cv.invoke(bootstrap.invokeWithArguments(callerInfo));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to its linkage error. A LinkageError cause is returned as it
         * is; otherwise the default IncompatibleClassChangeError is replaced by
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError as the exception type fits.
         * The cause is set to the original cause, or to the exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException b) {
            if (b.getCause() instanceof LinkageError) return (LinkageError) b.getCause();
            LinkageError e = new IncompatibleClassChangeError(b.getMessage());
            if (b instanceof IllegalAccessException) e = new IllegalAccessError(b.getMessage());
            if (b instanceof NoSuchMethodException) e = new NoSuchMethodError(b.getMessage());
            if (b instanceof NoSuchFieldException) e = new NoSuchFieldError(b.getMessage());
            e.initCause(b.getCause() == null ? b : b.getCause());
            return e;
        }

        /**
         * Same unchecked rethrow trick as rethrow, used by invokeSite so failures from the target
         * escape unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
