/*
 * Links members of other classes at run time and calls them through prepared invokers, resolving
 * each member from an encoded long reference. The constructor asks the inherited linking methods
 * for field and method invokers, choosing which ones by comparing Config3.getCachedValue() with
 * fixed thresholds. The instance methods and the package-level static methods forward calls to
 * those invokers. For dynamic call sites, bootstrapCallSite installs a target that, on its first
 * call, runs bootstrapInvoke, which resolves a Field or Method by reflection, turns it into a
 * MethodHandle and swaps it in as the site's target. Decoded strings and resolved classes, fields
 * and methods are memoized in two shared static arrays, and bootstrap handles and call sites are
 * kept in CallSiteLinkage cells.
 */
package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class MethodHandleBridge2 extends BaseLinker {

    /**
     * Per-slot state: a String while the slot is still unresolved, later replaced by the Class,
     * Field or Method it resolves to. Slot indexes come from the top bits of an encoded reference,
     * so only values 0 to 4 are valid.
     */
    private static final Object[] lookupCache = new Object[5];
    /**
     * Decoded text for each slot of lookupCache, filled by decodeIndex; a non-null entry marks the
     * slot as already decoded.
     */
    private static final String[] lookupStrings = new String[5];

    /**
     * Assigned on both constructor branches, unlike the other invokers.
     */
    private final ReflectiveInvoker3 voidHandle;
    /**
     * Set only when Config3.getCachedValue() is 13 or less; otherwise it stays null, as do
     * quadIntHandle, intHandle, tripleDoubleHandle, quintDoubleHandle and predicateHandle.
     */
    private ReflectiveInvoker3 objectHandle;
    private ReflectiveInvoker3 quadIntHandle;
    private ReflectiveInvoker3 intHandle;
    private ReflectiveInvoker3 tripleDoubleHandle;
    private ReflectiveInvoker3 quintDoubleHandle;
    /**
     * Always set, from one of two string sites chosen by whether Config3.getCachedValue() reaches
     * 23.
     */
    private final FieldAccessor getterHandle;
    private FieldAccessor predicateHandle;
    /**
     * Set only on the branch where Config3.getCachedValue() exceeds 13.
     */
    private FieldAccessor transformHandle;

    static {
        // Fills the caches when the class loads, before any constructor or bootstrap can read a
        // slot.
        initCaches();
    }

    /**
     * Each stringSiteN call yields a string through its own dynamic call site, and that string is
     * handed, with type information, to the inherited linking methods; the int and long arguments
     * go to the call site unchanged. When Config3.getCachedValue() exceeds 13, only
     * transformHandle and voidHandle are linked and the constructor returns early, so calling any
     * other invoker on such an instance dereferences a null field and throws NullPointerException.
     */
    public MethodHandleBridge2() {
        super(Constants.targetType);
        // Values of 23 and above pick site 0 and lower values pick site 1; both results are linked
        // with true and Constants.targetType.
        if (Config3.getCachedValue() >= 23) {
            getterHandle = staticFieldLink(stringSite0(6109, 333960116936489L), true, Constants.targetType);
        } else {
            getterHandle = staticFieldLink(stringSite1(6110, 333960116936489L), true, Constants.targetType);
        }
        try {
            if (Config3.getCachedValue() > 13) {
                // Inside this branch, values from 14 to 34 use site 3 and values of 35 or more use
                // site 2.
                if (Config3.getCachedValue() < 35) {
                    transformHandle = fieldLinkTyped(stringSite3(6112, 333960116936489L), true, Constants.memberType);
                } else {
                    transformHandle = fieldLinkTyped(stringSite2(6111, 333960116936489L), true, Constants.memberType);
                }
                voidHandle = methodLink(stringSite4(6113, 333960116936489L), true, Void.TYPE);
                // Returning here skips the remaining links; voidHandle is final, so it must be
                // assigned on this path before leaving.
                return;
            }

            // Reached only for values of 13 or less; on this branch voidHandle is linked with
            // Integer.TYPE where the other branch uses Void.TYPE.
            predicateHandle = fieldLinkTyped(stringSite5(6114, 333960116936489L), true, Boolean.TYPE);

            quadIntHandle = methodLink(stringSite6(6115, 333960116936489L), true, Void.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE);

            objectHandle = methodLink(stringSite7(6116, 333960116936489L), true, Void.TYPE);

            tripleDoubleHandle = methodLink(stringSite8(6117, 333960116936489L), true, Void.TYPE, Double.TYPE, Double.TYPE, Double.TYPE);

            voidHandle = methodLink(stringSite9(6118, 333960116936489L), true, Integer.TYPE);

            intHandle = methodLink(stringSite10(6119, 333960116936489L), true, Void.TYPE, Integer.TYPE);

            quintDoubleHandle = methodLink(stringSite11(6120, 333960116936489L), true, Void.TYPE, Double.TYPE, Double.TYPE, Double.TYPE, Double.TYPE, Double.TYPE);
        } catch (RenderException renderException) {
            // unwrapException hands back the same exception, so a RenderException from any link
            // propagates unchanged and no instance is produced.
            throw unwrapException(renderException);
        }
    }

    /**
     * Slot 1 starts already resolved to int, with its text present, so decodeIndex and
     * resolveClass return it without parsing; the other slots start as String values, which marks
     * them as unresolved.
     */
    private static void initCaches() {
        lookupCache[0] = "";
        lookupCache[1] = Integer.TYPE;
        lookupStrings[1] = "java/lang/Integer";
        lookupCache[2] = "";
        lookupCache[3] = "";
        lookupCache[4] = "";
    }

    private void callVoidHandle(Object obj) {
        voidHandle.invokeAndDiscard(obj);
    }

    private void callObjectHandle(Object obj) {
        objectHandle.invokeAndDiscard(obj);
    }

    /**
     * Public entry point; throws NullPointerException if quadIntHandle was not linked, which
     * happens when Config3.getCachedValue() exceeded 13 at construction.
     */
    public void callQuadInt(Object obj, int a, int b, int c, int d) {
        quadIntHandle.invokeAndDiscard(obj, a, b, c, d);
    }

    private void callIntHandle(Object obj, int i) {
        intHandle.invokeAndDiscard(obj, i);
    }

    private void callTripleDouble(Object obj, double a, double b, double c) {
        tripleDoubleHandle.invokeAndDiscard(obj, a, b, c);
    }

    private void callQuintDouble(Object obj, double a, double b, double c, double d, double e) {
        quintDoubleHandle.invokeAndDiscard(obj, a, b, c, d, e);
    }

    private Object transform(Object obj) {
        return transformHandle.getObject(obj);
    }

    /**
     * Public entry point; predicateHandle is linked only on the branch for values of 13 or less,
     * so on the other branch this throws NullPointerException.
     */
    public boolean testPredicate(Object obj) {
        return predicateHandle.getBoolean(obj);
    }

    /**
     * Reads through getterHandle with no target object, which matches its creation by
     * staticFieldLink.
     */
    private Object getValue() {
        return getterHandle.getObject(null);
    }

    /**
     * Returns its argument unchanged; the constructor throws the result.
     */
    private static RenderException unwrapException(RenderException renderException) {
        return renderException;
    }

    /**
     * Package-level static forwarders let other classes in app.linkage reach the private calls of
     * a given bridge; each one dereferences the bridge that is passed in.
     */
    static void invokeVoidHandle(MethodHandleBridge2 methodHandleBridge2, Object obj) {
        methodHandleBridge2.callVoidHandle(obj);
    }

    static void invokeObjectHandle(MethodHandleBridge2 methodHandleBridge2, Object obj) {
        methodHandleBridge2.callObjectHandle(obj);
    }

    static void invokeInt(MethodHandleBridge2 methodHandleBridge2, Object obj, int i) {
        methodHandleBridge2.callIntHandle(obj, i);
    }

    static void invokeTripleDouble(MethodHandleBridge2 methodHandleBridge2, Object obj, double a, double b, double c) {
        methodHandleBridge2.callTripleDouble(obj, a, b, c);
    }

    static void invokeQuintDouble(MethodHandleBridge2 methodHandleBridge2, Object obj, double a, double b, double c, double d, double e) {
        methodHandleBridge2.callQuintDouble(obj, a, b, c, d, e);
    }

    static Object invokeGetter(MethodHandleBridge2 methodHandleBridge2) {
        return methodHandleBridge2.getValue();
    }

    static Object invokeTransform(MethodHandleBridge2 methodHandleBridge2, Object obj) {
        return methodHandleBridge2.transform(obj);
    }

    // Resolves an encoded field reference, searching the class, its interfaces and its superclasses.
    private static Field resolveField(long target) {
        // decodeIndex makes sure lookupStrings holds the decoded text for this slot before the
        // cache is inspected.
        int refIndex = decodeIndex(target);
        Object cached = lookupCache[refIndex];
        // A String means the slot is not yet resolved; otherwise the cached Field is returned
        // directly.
        if (cached instanceof String) {
            String refData = lookupStrings[refIndex];
            // Decoded text has the form classRef, char 8, field name, char 8, typeRef, where both
            // refs are base-36 longs fed back into resolveClass; for example, ref text "1z" parses
            // to 36 + 35 = 71.
            int separatorIndex = refData.indexOf(8);
            Class fieldClass = resolveClass(Long.parseLong(refData.substring(0, separatorIndex), 36));
            int fieldNameStart = separatorIndex + 1;
            // No separator is expected after the type reference, which runs to the end of the
            // text.
            int typeStart = refData.indexOf(8, fieldNameStart);
            String fieldName = refData.substring(fieldNameStart, typeStart);
            Class fieldType = resolveClass(Long.parseLong(refData.substring(typeStart + 1), 36));
            Class<?> cursor = fieldClass;
            while (true) {
                // Search order at each level: fields declared on the class, then fields reachable
                // through its interfaces depth first, then the superclass.
                Field result = findDeclaredField(cursor, fieldName, fieldType);
                if (result != null) {
                    // Overwriting the String with the Field makes later calls skip parsing and
                    // searching.
                    lookupCache[refIndex] = result;
                    return result;
                }
                Class<?>[] interfaces = cursor.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Field result2 = findFieldInHierarchy(interfaces[i], fieldName, fieldType);
                        if (result2 != null) {
                            lookupCache[refIndex] = result2;
                            return result2;
                        }
                    }
                }
                if (!cursor.getName().equals("java.lang.Object")) {
                    cursor = cursor.getSuperclass();
                    // getSuperclass returns null for interfaces and primitive types; the search
                    // then moves to the class named by a fixed encoded reference instead of
                    // stopping.
                    if (cursor == null) {
                        cursor = resolveClass(243017848253760L);
                    }
                } else {
                    // Reaching java.lang.Object without a match ends the search with an unchecked
                    // exception that names the class, the type and the field.
                    StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ").append(fieldClass.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(sb.toString());
                }
            }
        } else {
            return (Field) cached;
        }
    }

    // Resolves an encoded method reference: the superclass chain first, then the interfaces along it.
    private static Method resolveMethod(long target) {
        int index = decodeIndex(target);
        Object cached = lookupCache[index];
        if (cached instanceof String) {
            // Decoded text: classRef, char 8, name, char 8, then type refs that each end with char
            // 8; the last ref is the return type and the ones before it are the parameters.
            String refName = lookupStrings[index];
            int separatorIndex = refName.indexOf(8);
            Class cls = resolveClass(Long.parseLong(refName.substring(0, separatorIndex), 36));
            int separatorIndex2 = refName.indexOf(8, separatorIndex + 1);
            String name = refName.substring(separatorIndex + 1, separatorIndex2);
            // number of type entries (parameters followed by the return type) after the name
            int delimiterCount = -1;
            int i = separatorIndex2;
            // For type text "T1 T2 R" with a separator after each entry, the loop finds three
            // separators and stops when indexOf returns -1, so delimiterCount ends at 3 and clsArr
            // gets 2 slots.
            while (true) {
                delimiterCount++;
                i++;
                int index2 = refName.indexOf(8, i);
                i = index2;
                if (index2 <= -1) {
                    break;
                }
            }
            // Text with no type entries leaves delimiterCount at 0, so this length is -1 and the
            // allocation throws NegativeArraySizeException.
            Class[] clsArr = new Class[delimiterCount - 1];
            Class resultType = null;
            int searchFrom = separatorIndex2 + 1;
            // Every entry is parsed, but only the first clsArr.length entries are stored as
            // parameters; the value left in resultType after the loop is the return type.
            for (int i2 = 0; i2 < delimiterCount; i2++) {
                int refNameIndex = refName.indexOf(8, searchFrom);
                resultType = resolveClass(Long.parseLong(refName.substring(searchFrom, refNameIndex), 36));
                if (i2 < clsArr.length) {
                    clsArr[i2] = resultType;
                }
                searchFrom = refNameIndex + 1;
            }
            Class<?> cursor = cls;
            // First pass: methods declared on the class and on each superclass up to
            // java.lang.Object, matched by name, identical return type and identical parameter
            // types.
            while (true) {
                Method method = findDeclaredMethod(cursor, name, resultType, clsArr.length, clsArr);
                if (method != null) {
                    lookupCache[index] = method;
                    return method;
                }
                if (cursor.getName().equals("java.lang.Object")) {
                    break;
                }
                cursor = cursor.getSuperclass();
                if (cursor == null) {
                    resolveClass(243017848253760L);
                    break;
                }
            }
            // Second pass walks the same chain again, searching the interfaces of each class depth
            // first, so a class's own interfaces are searched before its superclass's.
            Class<?> interfaceCursor = cls;
            while (true) {
                Class<?>[] interfaces = interfaceCursor.getInterfaces();
                if (interfaces != null) {
                    for (int i3 = 0; i3 < interfaces.length; i3++) {
                        Method method2 = findMethodInHierarchy(interfaces[i3], name, resultType, clsArr.length, clsArr);
                        if (method2 != null) {
                            lookupCache[index] = method2;
                            return method2;
                        }
                    }
                }
                if (interfaceCursor.getName().equals("java.lang.Object")) {
                    break;
                }
                interfaceCursor = interfaceCursor.getSuperclass();
                if (interfaceCursor == null) {
                    // As in resolveField, a null superclass makes the walk continue from the class
                    // named by a fixed encoded reference.
                    interfaceCursor = resolveClass(243017848253760L);
                }
            }
            // No match in either pass: the message lists class, return type, name and parameter
            // types, as in "NoSuchMethodException in C R m(A, B)".
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(cls.getName()).append(' ').append(resultType.getName()).append(' ').append(name).append('(');
            for (int i4 = 0; i4 < clsArr.length; i4++) {
                sb.append(clsArr[i4].getName());
                if (i4 + 1 < clsArr.length) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        } else {
            return (Method) cached;
        }
    }

    // Decodes the cached string at the reference's slot once, using a key derived from the reference bits.
    private static int decodeIndex(long compressedRef) {
        // The top 18 bits give the slot, so references meant for this class must carry 0 to 4
        // there; any other value fails on the array access.
        int index = (int) (compressedRef >>> 46);
        // Decoding happens once per slot: a filled lookupStrings entry, or a slot already holding
        // a resolved object, returns the index at once.
        if (lookupStrings[index] == null) {
            Object cached = lookupCache[index];
            if (!(cached instanceof String)) {
                return index;
            }
            int refKey;
            // Bits 42 to 47 select one of 64 fixed key values through this table.
            switch ((int) ((compressedRef >>> 42) & 63)) {
                case 0:
                    refKey = 16;
                    break;
                case 1:
                    refKey = 55;
                    break;
                case 2:
                    refKey = 30;
                    break;
                case 3:
                    refKey = 60;
                    break;
                case 4:
                    refKey = 54;
                    break;
                case 5:
                    refKey = 62;
                    break;
                case 6:
                    refKey = 46;
                    break;
                case 7:
                    refKey = 11;
                    break;
                case 8:
                    refKey = 23;
                    break;
                case 9:
                    refKey = 3;
                    break;
                case 10:
                    refKey = 7;
                    break;
                case 11:
                    refKey = 33;
                    break;
                case 12:
                    refKey = 12;
                    break;
                case 13:
                    refKey = 49;
                    break;
                case 14:
                    refKey = 19;
                    break;
                case 15:
                    refKey = 2;
                    break;
                case 16:
                    refKey = 36;
                    break;
                case 17:
                    refKey = 39;
                    break;
                case 18:
                    refKey = 37;
                    break;
                case 19:
                    refKey = 22;
                    break;
                case 20:
                    refKey = 48;
                    break;
                case 21:
                    refKey = 25;
                    break;
                case 22:
                    refKey = 63;
                    break;
                case 23:
                    refKey = 26;
                    break;
                case 24:
                    refKey = 44;
                    break;
                case 25:
                    refKey = 51;
                    break;
                case 26:
                    refKey = 13;
                    break;
                case 27:
                    refKey = 29;
                    break;
                case 28:
                    refKey = 35;
                    break;
                case 29:
                    refKey = 4;
                    break;
                case 30:
                    refKey = 14;
                    break;
                case 31:
                    refKey = 21;
                    break;
                case 32:
                    refKey = 0;
                    break;
                case 33:
                    refKey = 32;
                    break;
                case 34:
                    refKey = 61;
                    break;
                case 35:
                    refKey = 43;
                    break;
                case 36:
                    refKey = 56;
                    break;
                case 37:
                    refKey = 58;
                    break;
                case 38:
                    refKey = 41;
                    break;
                case 39:
                    refKey = 27;
                    break;
                case 40:
                    refKey = 1;
                    break;
                case 41:
                    refKey = 31;
                    break;
                case 42:
                    refKey = 50;
                    break;
                case 43:
                    refKey = 38;
                    break;
                case 44:
                    refKey = 40;
                    break;
                case 45:
                    refKey = 17;
                    break;
                case 46:
                    refKey = 53;
                    break;
                case 47:
                    refKey = 57;
                    break;
                case 48:
                    refKey = 18;
                    break;
                case 49:
                    refKey = 42;
                    break;
                case 50:
                    refKey = 59;
                    break;
                case 51:
                    refKey = 45;
                    break;
                case 52:
                    refKey = 28;
                    break;
                case 53:
                    refKey = 5;
                    break;
                case 54:
                    refKey = 15;
                    break;
                case 55:
                    refKey = 24;
                    break;
                case 56:
                    refKey = 34;
                    break;
                case 57:
                    refKey = 8;
                    break;
                case 58:
                    refKey = 10;
                    break;
                case 59:
                    refKey = 52;
                    break;
                case 60:
                    refKey = 9;
                    break;
                case 61:
                    refKey = 47;
                    break;
                case 62:
                    refKey = 20;
                    break;
                default:
                    refKey = 6;
                    break;
            }
            // Works on a copy of the chars, and the decoded copy is stored as a new String in
            // lookupStrings, so the String in lookupCache stays as it was.
            char[] encoded = ((String) cached).toCharArray();
            int[] refLengths = new int[6];
            // The six 7-bit fields, from bits 35-41 down to bits 0-6, each become a key equal to
            // the field minus refKey, modulo 128; with refKey 16, a field of 20 gives 4 and a
            // field of 10 gives 122.
            for (int i = 0; i < refLengths.length; i++) {
                int offset = (int) ((compressedRef >>> (7 * (5 - i))) & 127);
                if (offset - refKey < 0) {
                    refLengths[i] = (offset - refKey) + 128;
                } else {
                    refLengths[i] = offset - refKey;
                }
            }
            // Chars are XORed with the six keys in turn, the seventh char using the first key
            // again; a zero key ends the loop and leaves that char and every later char unchanged.
            for (int i2 = 0; i2 < encoded.length; i2++) {
                int key = refLengths[i2 % refLengths.length];
                if (key == 0) {
                    break;
                }
                int i3 = i2;
                encoded[i3] = (char) (encoded[i3] ^ key);
            }
            lookupStrings[index] = new String(encoded);
            return index;
        }
        return index;
    }

    /**
     * Loads the class named by the decoded text with Class.forName and caches the Class in place
     * of the String; a load failure becomes a RuntimeException that carries only the original
     * exception's text.
     */
    private static Class resolveClass(long compressedRef) {
        int refIndex = decodeIndex(compressedRef);
        Object cached = lookupCache[refIndex];
        try {
            if (cached instanceof String) {
                Class cls = Class.forName(lookupStrings[refIndex]);
                lookupCache[refIndex] = cls;
                return cls;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        // Slots already resolved are cast and returned; a slot holding a Field or Method would
        // throw ClassCastException here.
        return (Class) cached;
    }

    /**
     * Matches only fields declared directly on cls, at any access level, by exact name and
     * identical type.
     */
    private static Field findDeclaredField(Class<?> cls, String name, Class<?> type) {
        for (Field field : cls.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    /**
     * Checks cls and then its superinterfaces recursively, depth first, and returns the first
     * match or null.
     */
    private static Field findFieldInHierarchy(Class<?> cls, String name, Class<?> type) {
        Field result = findDeclaredField(cls, name, type);
        if (result != null) {
            return result;
        }
        Class<?>[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field result2 = findFieldInHierarchy(interfaces[i], name, type);
                if (result2 != null) {
                    return result2;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Same depth-first walk as findFieldInHierarchy, applied to methods.
     */
    private static Method findMethodInHierarchy(Class<?> cls, String name, Class<?> returnType, int paramCount, Class<?>[] paramTypes) {
        Method result = findDeclaredMethod(cls, name, returnType, paramCount, paramTypes);
        if (result != null) {
            return result;
        }
        Class<?>[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Method result2 = findMethodInHierarchy(interfaces[i], name, returnType, paramCount, paramTypes);
                if (result2 != null) {
                    return result2;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Candidates need the same name, an identical return type and the same parameter count with
     * each type identical; the inner loop keeps checking after a mismatch, but the outcome is the
     * same.
     */
    private static Method findDeclaredMethod(Class<?> cls, String name, Class<?> returnType, int paramCount, Class<?>[] paramTypes) {
        for (Method method : cls.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class<?>[] methodParams = method.getParameterTypes();
                if (methodParams.length == paramCount) {
                    boolean allMatch = true;
                    for (int i = 0; i < paramCount; i++) {
                        if (methodParams[i] != paramTypes[i]) {
                            allMatch = false;
                        }
                    }
                    if (allMatch) {
                        return method;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Bootstrap for a dynamic call site: its first target gathers all call arguments into an
     * Object[] and passes them to bootstrapInvoke, together with the lookup, the site, its name
     * and its type.
     */
    private static CallSite bootstrapCallSite(Lookup lookup, String callsite, MethodType callsiteType) {
        MutableCallSite callSite = new MutableCallSite(callsiteType);
        try {
            MethodHandle callsiteTarget = bootstrapInvokeHandle().asCollector(Object[].class, callsiteType.parameterCount());
            MethodHandle callsiteTarget2 = MethodHandles.insertArguments(callsiteTarget, 0, lookup, callSite, callsite, callsiteType);
            // explicitCastArguments adapts the Object return and boxed arguments to exactly the
            // site type, which CallSite.setTarget requires.
            MethodHandle callsiteTarget3 = MethodHandles.explicitCastArguments(callsiteTarget2, callsiteType);
            callSite.setTarget(callsiteTarget3);
            return callSite;
        } catch (Exception e) {
            // Any failure while building the target is wrapped in an exception whose message
            // carries the site name and type.
            throw new RuntimeException("" + " : " + callsite + " : " + callsiteType.toString(), e);
        }
    }

    /**
     * Matches the signature of bootstrapCallSite and is used to find it for cell 1.
     */
    private static MethodType bootstrapCallSiteType() {
        return MethodType.methodType(CallSite.class, Lookup.class, String.class, MethodType.class);
    }

    /**
     * Runs on the first call through a site, and the trailing argument must be the boxed long
     * reference.
     */
    private static Object bootstrapInvoke(Lookup lookup, MutableCallSite callSite, String callsite, MethodType callsiteType, Object[] args) {
        try {
            long encodedRef = ((Long) args[args.length - 1]).longValue();
            MethodHandle callsiteTarget = linkHandle(lookup, callSite, callsite, callsiteType, encodedRef);
            MethodHandle callsiteTarget2 = MethodHandles.explicitCastArguments(callsiteTarget, callsiteType);
            // Replacing the target means later calls go straight to the linked member, without
            // decoding or reflection.
            callSite.setTarget(callsiteTarget2);
            // This first call is completed by spreading the gathered arguments, the long included,
            // into the new handle.
            return callsiteTarget.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable e) {
            // rethrow lets any Throwable, checked ones included, leave without being declared.
            throw rethrow(e);
        }
    }

    private static MethodHandle linkHandle(Lookup lookup, MutableCallSite callSite, String callsite, MethodType callsiteType, long encodedRef) {
        // The first char of the site name chooses the kind: 'x' is an instance getter, char 210 an
        // instance setter, 'A' a static getter and char 165 a static setter; any other char means
        // a method, with 199 virtual, 242 static and every other value special.
        char linkType = callsite.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle linkedHandle;
            if (linkType == 'x' || linkType == 210 || linkType == 'A' || linkType == 165) {
                field = resolveField(encodedRef);
                Class<?> declaringClass = field.getDeclaringClass();
                String fieldName = field.getName();
                Class<?> fieldType = field.getType();
                if (linkType == 'x') {
                    linkedHandle = lookup.findGetter(declaringClass, fieldName, fieldType);
                } else if (linkType == 210) {
                    linkedHandle = lookup.findSetter(declaringClass, fieldName, fieldType);
                } else if (linkType == 'A') {
                    linkedHandle = lookup.findStaticGetter(declaringClass, fieldName, fieldType);
                } else {
                    linkedHandle = lookup.findStaticSetter(declaringClass, fieldName, fieldType);
                }
            } else {
                method = resolveMethod(encodedRef);
                Class<?> declaringClass2 = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (linkType == 199) {
                    linkedHandle = lookup.findVirtual(declaringClass2, methodName, methodType);
                } else if (linkType == 242) {
                    linkedHandle = lookup.findStatic(declaringClass2, methodName, methodType);
                } else {
                    linkedHandle = lookup.findSpecial(declaringClass2, methodName, methodType, declaringClass2);
                }
            }
            // The site passes the encoded long as its last argument; dropping that parameter makes
            // the member handle accept and ignore it, so its type lines up with the call site.
            return MethodHandles.dropArguments(linkedHandle, callsiteType.parameterCount() - 1, Long.TYPE);
        } catch (Exception e) {
            // Failures report the exception class, the Field or Method resolved so far, and the
            // exception text.
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * The cast to T is unchecked and erased, so the original Throwable is thrown as it is, while
     * callers can still write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }

    /**
     * Lazily filled shared cells, each holding either a linked value or the LinkageError met while
     * producing it.
     */
    private static final class CallSiteLinkage {
        /**
         * Cell 1 holds the bootstrapCallSite handle, cell 13 holds the bootstrapInvoke handle, and
         * cells 0 and 2 to 12 each hold the call site of one stringSite method.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(14);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int ix, Object value, LinkageError error) {
            // Only the first result stored for a cell survives; a thread that loses the race gets
            // the winner's entry from get.
            cells.compareAndSet(ix, null, new CallSiteLinkage(value, error));
            return cells.get(ix);
        }

        Object get() {
            // A stored failure is rethrown on every access, so a failed link keeps failing the
            // same way and is not retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... parameters) {
            try {
                // parameters[2] must be the expected MethodType, and the bootstrap result must be
                // a CallSite whose target has exactly that type.
                Object site = bootstrap.invokeWithArguments(parameters);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(parameters[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a bootstrap handle with at least two parameters and Lookup first, then passes
         * its result through an identity handle for the class in parameters[2], which casts or
         * unboxes the result to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... parameters) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) parameters[2]).invoke(bootstrap.invokeWithArguments(parameters));
            } catch (Error e) {
                throw e;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError: a LinkageError cause is returned
         * as it is; otherwise each later check overrides the earlier ones, replacing the default
         * IncompatibleClassChangeError in the access, missing method and missing field cases.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            // The new error's cause is the exception's own cause when it has one, and otherwise
            // the exception itself.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrow, used by the stringSite methods.
         */
        static <E extends Throwable> RuntimeException pass(Throwable exception) throws E {
            throw (E) exception;
        }
    }

    /**
     * Each stringSite method links its own call site once, with type (int, long) returning String,
     * and then invokes it with the given arguments; the String cast is part of the exact type that
     * invokeExact checks.
     */
    private static String stringSite0(int site, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(0);
        if (link == null) {
            try {
                // A LinkageError during bootstrap is stored in the cell, so later calls rethrow it
                // through get.
                link = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                link = CallSiteLinkage.keep(0, null, failure);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(site, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Resolves the bootstrapCallSite handle once into cell 1; failure turns reflective failures
     * into LinkageErrors before they are stored.
     */
    private static MethodHandle bootstrapCallSiteHandle() {
        CallSiteLinkage link = CallSiteLinkage.cells.get(1);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(MethodHandleBridge2.class, "", bootstrapCallSiteType()), null);
            } catch (ReflectiveOperationException failure) {
                link = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(failure));
            } catch (LinkageError failure) {
                link = CallSiteLinkage.keep(1, null, failure);
            }
        }
        return (MethodHandle) link.get();
    }

    /**
     * Shared type of every string call site; it must match the (int, long) String shape of the
     * invokeExact calls.
     */
    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * Same pattern as stringSite0, using cell 2; the constructor uses it when
     * Config3.getCachedValue() is below 23.
     */
    private static String stringSite1(int site, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(2);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                link = CallSiteLinkage.keep(2, null, failure);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(site, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Uses cell 3; its result goes to fieldLinkTyped for transformHandle when the value is 35 or
     * more.
     */
    private static String stringSite2(int site, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(3);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                link = CallSiteLinkage.keep(3, null, failure);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(site, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Uses cell 4; its result goes to fieldLinkTyped for transformHandle when the value is from 14
     * to 34.
     */
    private static String stringSite3(int site, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(4);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                link = CallSiteLinkage.keep(4, null, failure);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(site, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Uses cell 5; its result goes to methodLink for voidHandle on the branch above 13.
     */
    private static String stringSite4(int site, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(5);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                link = CallSiteLinkage.keep(5, null, failure);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(site, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Uses cell 6; its result goes to fieldLinkTyped for predicateHandle with Boolean.TYPE.
     */
    private static String stringSite5(int site, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(6);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                link = CallSiteLinkage.keep(6, null, failure);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(site, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Uses cell 7; its result goes to methodLink for quadIntHandle with four int parameters.
     */
    private static String stringSite6(int site, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(7);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                link = CallSiteLinkage.keep(7, null, failure);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(site, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Uses cell 8; its result goes to methodLink for objectHandle.
     */
    private static String stringSite7(int site, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(8);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                link = CallSiteLinkage.keep(8, null, failure);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(site, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Uses cell 9; its result goes to methodLink for tripleDoubleHandle with three double
     * parameters.
     */
    private static String stringSite8(int site, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(9);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                link = CallSiteLinkage.keep(9, null, failure);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(site, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Uses cell 10; its result goes to methodLink for voidHandle with Integer.TYPE on the branch
     * of 13 or less.
     */
    private static String stringSite9(int site, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(10);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                link = CallSiteLinkage.keep(10, null, failure);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(site, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Uses cell 11; its result goes to methodLink for intHandle with one int parameter.
     */
    private static String stringSite10(int site, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(11);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                link = CallSiteLinkage.keep(11, null, failure);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(site, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Uses cell 12, the last call-site cell; its result goes to methodLink for quintDoubleHandle
     * with five double parameters.
     */
    private static String stringSite11(int site, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(12);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                link = CallSiteLinkage.keep(12, null, failure);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(site, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Resolves the bootstrapInvoke handle once into cell 13; bootstrapCallSite binds its first
     * four arguments and collects the call arguments into its trailing Object[].
     */
    private static MethodHandle bootstrapInvokeHandle() {
        CallSiteLinkage link = CallSiteLinkage.cells.get(13);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(13, MethodHandles.lookup().findStatic(MethodHandleBridge2.class, "", bootstrapInvokeType()), null);
            } catch (ReflectiveOperationException failure) {
                link = CallSiteLinkage.keep(13, null, CallSiteLinkage.failure(failure));
            } catch (LinkageError failure) {
                link = CallSiteLinkage.keep(13, null, failure);
            }
        }
        return (MethodHandle) link.get();
    }

    /**
     * Matches bootstrapInvoke: lookup, site, name and type, then the gathered arguments, with an
     * Object result that is later cast to the site type.
     */
    private static MethodType bootstrapInvokeType() {
        return MethodType.methodType(Object.class, Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
    }

}
