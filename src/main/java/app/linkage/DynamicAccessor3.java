/*
 * Builds reflective links to members of a target class and exposes them through small wrappers,
 * choosing a modern or legacy set of links once in the constructor from a cached configuration
 * value (35 or more picks the modern set). Package-level static helpers take the accessor as their
 * first argument and forward to private instance wrappers, which call the ReflectiveInvoker3 or
 * FieldAccessor links created by the BaseLinker link methods. Member names come from the
 * lookupStringN methods, which call through lazily built call sites whose first use resolves a
 * Field or Method from the static linkCache and lookupStrings tables and rebinds the site to that
 * member. Decoded strings and resolved members are cached per slot, and each call-site cell in
 * cells is published once by compare-and-set, so later calls reuse the same site or the same
 * stored error.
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
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class DynamicAccessor3 extends BaseLinker {
	private ReflectiveInvoker3 intSetter;
	public ReflectiveInvoker3 intGetter;
	/**
	 * booleanCaller and bufferCaller are assigned only on the modern branch of the constructor, so
	 * on the legacy branch they stay null and their wrappers throw NullPointerException.
	 */
	private FieldAccessor booleanCaller;
	private FieldAccessor bufferCaller;
	/**
	 * intBufferCaller, floatCaller, intGetter and intSetter are assigned only on the legacy
	 * branch; the modern branch returns before reaching them.
	 */
	public FieldAccessor intBufferCaller;
	public ReflectiveInvoker3 floatCaller;
	public final ReflectiveInvoker3 voidCaller;
	public final ReflectiveInvoker3 colorCaller;
	public final ReflectiveInvoker3 doubleCaller;
	/**
	 * Field initializers run after super(...) and before the constructor body, so this link is
	 * made before voidCaller and on both branches.
	 */
	public final ReflectiveInvoker3 indexedSetter = methodLink(lookupString0(8666, 349066080208361L), true, void.class, int.class, Constants.indexedValueType);
	private ReflectiveInvoker3 spareCaller;
	private ReflectiveInvoker3 unusedCaller;
	
	/**
	 * Reads the boolean through a field link that exists only when the modern branch ran.
	 */
	private boolean testBoolean(Object obj) {
		return booleanCaller.getBoolean(obj);
	}
    /**
     * The value is passed to the linked method and its result is dropped; this works only after
     * the legacy branch assigned intSetter.
     */
    private void setInt(Object obj, int val) {
        intSetter.invokeAndDiscard(obj, val);
    }
    private void setBoolean(Object obj, boolean val) {
        booleanCaller.setBoolean(obj, val);
    }
    private void invokeVoid(Object obj) {
        voidCaller.invokeAndDiscard(obj);
    }
    private Object callObject(Object obj) {
        return bufferCaller.getObject(obj);
    }
    /**
     * Passes one int argument and returns the linked method's int result; intGetter is assigned
     * only on the legacy branch.
     */
    private int callInt(Object obj, int val) {
        return intGetter.invokeInt(obj, val);
    }
    /**
     * Each static helper forwards to the matching private wrapper on da, so a null da throws
     * NullPointerException before any link is touched.
     */
    static void invokeVoidStatic(DynamicAccessor3 da, Object obj) {
        da.invokeVoid(obj);
    }
    static boolean callBooleanStatic(DynamicAccessor3 da, Object obj) {
        return da.testBoolean(obj);
    }
    static int callIntStatic(DynamicAccessor3 da, Object obj, int val) {
        return da.callInt(obj, val);
    }
    static Object callObjectStatic(DynamicAccessor3 da, Object obj) {
        return da.callObject(obj);
    }
    static void setBooleanStatic(DynamicAccessor3 da, Object obj, boolean val) {
        da.setBoolean(obj, val);
    }
    /**
     * The three arguments go to the linked method in order; indexedSetter is linked on both
     * branches, so this works in either mode.
     */
    private void setIndexed(Object obj, int idx, Object val) {
		indexedSetter.invokeAndDiscard(obj, idx, val);
	}
    static void setIndexedStatic(DynamicAccessor3 da, Object obj, int idx, Object val) {
        da.setIndexed(obj, idx, val);
    }
    /**
     * Passes three float components and an int; floatCaller is legacy-only, so this throws
     * NullPointerException after the modern branch.
     */
    private void setColor(Object obj, float r, float g, float b, int a) {
		floatCaller.invokeAndDiscard(obj, r, g, b, a);
	}
    private Object convertBuffer(Object buf) {
		return intBufferCaller.getObject(buf);
	}
    static Object getObjectStatic(DynamicAccessor3 da, Object buf) {
        return da.convertBuffer(buf);
    }
    /**
     * The configuration value is read again on every call instead of being stored, and the
     * argument types must match the signature colorCaller was linked with in the constructor.
     */
    private Object callColor(Object obj, float r, float g, float b, float a) {
		try {
			// newer versions take the color components as 0-255 ints
			if (app.linkage.Config3.getCachedValue() >= 35) {
				// The cast truncates toward zero, so r = 0.5 gives (int) 127.5 = 127 and r = 1.0
				// gives 255; values outside 0..1 are not clamped, so 1.2 gives 306.
				return colorCaller.invokeObjectResult(obj, (int) (r * 255), (int) (g * 255), (int) (b * 255), (int) (a * 255));
			}
		} catch (RenderException e) {
			throw asPlatformException(e);
		}
		// On the legacy path the float components are passed unchanged, matching the four float
		// parameters linked in the constructor.
		return colorCaller.invokeObjectResult(obj, r, g, b, a);
	}
    private Object callDouble(Object obj, double x, double y, double z) {
        return doubleCaller.invokeObjectResult(obj, x, y, z);
    }

    @SuppressWarnings("rawtypes")
	public DynamicAccessor3() {
		// The base linker is built on the legacy target; the modern links name their own owner
		// through methodLinkFrom.
		super(Constants.legacyTarget);
		// voidCaller is linked before the branch, so it is present in both modes.
		voidCaller = methodLink(lookupString1(8667, 349066080208361L), true, void.class);
		if (app.linkage.Config3.getCachedValue() > 13) {}
		try {
			// The two final fields colorCaller and doubleCaller are assigned on each branch, and
			// fields for the other mode are never set.
			if (app.linkage.Config3.getCachedValue() >= 35) {
				colorCaller = methodLinkFrom(Constants.modernTarget, lookupString2(8668, 349066080208361L), true, Constants.modernTarget, int.class, int.class, int.class, int.class);
				doubleCaller = methodLinkFrom(Constants.modernTarget, lookupString3(8669, 349066080208361L), true, Constants.modernTarget, double.class, double.class, double.class);
				bufferCaller = fieldLinkTyped(lookupString4(8670, 349066080208361L), true, ByteBuffer.class);
				booleanCaller = fieldLinkTyped(lookupString5(8671, 349066080208361L), true, boolean.class);
				// Returning here skips the legacy links, so only the fields assigned above and
				// indexedSetter are non-null afterward.
				return;
			}
		} catch (RenderException e) {
			throw asPlatformException(e);
		}
		// The legacy colorCaller takes four floats, the same shape callColor passes when the value
		// is below 35.
		colorCaller = methodLink(lookupString6(8672, 349066080208361L), true, Constants.legacyTarget, float.class, float.class, float.class, float.class);
		doubleCaller = methodLink(lookupString7(8673, 349066080208361L), true, Constants.legacyTarget, double.class, double.class, double.class);
		intBufferCaller = fieldLinkTyped(lookupString8(8674, 349066080208361L), true, IntBuffer.class);
		floatCaller = methodLink(lookupString9(8675, 349066080208361L), true, void.class, float.class, float.class, float.class, int.class);
		intGetter = methodLink(lookupString10(8676, 349066080208361L), true, int.class, int.class);
		intSetter = methodLink(lookupString11(8677, 349066080208361L), true, void.class, int.class);
	}
    static Object callDoubleStatic(DynamicAccessor3 da, Object obj, double x, double y, double z) {
        return da.callDouble(obj, x, y, z);
    }
    static Object callColorStatic(DynamicAccessor3 da, Object obj, float r, float g, float b, float a) {
        return da.callColor(obj, r, g, b, a);
    }
    /**
     * Returns the Class for a key, loading it by name on first use and caching it in linkCache so
     * later calls return the cached object; an entry that is neither a String nor a Class throws
     * ClassCastException at the cast.
     */
    private static Class resolveClass(long key) {
        Class targetClass = null;
        int idx = decodeIndex(key);
        Object obj = linkCache[idx];
        try {
            if (obj instanceof String) {
                // decodeIndex has already filled lookupStrings at this slot, so forName gets the
                // decoded name and not the raw entry.
                targetClass = Class.forName(lookupStrings[idx]);
                linkCache[idx] = targetClass;
                return targetClass;
            }
        } catch (Exception exc) {
            // Only the exception text is kept; the original exception is not attached as a cause.
            throw new RuntimeException(exc.toString());
        }
        targetClass = (Class) obj;
        return targetClass;
    }
    /**
     * Matches on the exact name and on identity of the declared type, so a field with the same
     * name but a different or boxed type is skipped; returns null when nothing matches.
     */
    private static Field findField(Class cls, String name, Class fieldType) {
        Field[] fields = cls.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            Field fld = fields[i];
            if (fld.getName().equals(name) && fld.getType() == fieldType) {
                return fld;
            }
        }
        return null;
    }
    /**
     * Depth-first search: the class's own declared methods first, then each superinterface in
     * getInterfaces order, recursing into their superinterfaces; the first match wins.
     */
    private static Method findMethodHierarchy(Class cls, String name, Class returnClass, int numParams, Class[] paramParams) {
        Method mth = findDeclaredMethod(cls, name, returnClass, numParams, paramParams);
        if (mth != null) {
            return mth;
        }
        Class[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                mth = findMethodHierarchy(interfaces[i], name, returnClass, numParams, paramParams);
                if (mth != null) {
                    return mth;
                }
            }
        }
        return null;
    }
    /**
     * Same depth-first order as findMethodHierarchy, for fields; superclasses are not visited
     * here, only superinterfaces.
     */
    private static Field findFieldHierarchy(Class cls, String name, Class fieldType) {
        Field fld = findField(cls, name, fieldType);
        if (fld != null) {
            return fld;
        }
        Class[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                fld = findFieldHierarchy(interfaces[i], name, fieldType);
                if (fld != null) {
                    return fld;
                }
            }
        }
        return null;
    }
    /**
     * Returns its argument unchanged, so the catch blocks that use it rethrow the same
     * RenderException.
     */
    private static RenderException asPlatformException(RenderException e) {
        return e;
    }
    // Resolves and caches the field described by the decoded entry: owner, name and type separated by '\b'.
    private static Field resolveField(long key) {
        Field fld;
        int idx = decodeIndex(key);
        Object obj = linkCache[idx];
        if (obj instanceof String) {
            // Layout example: "K1\bname\bK2" yields owner key K1 and type key K2, each parsed as a
            // base-36 long and then passed to resolveClass.
            String meta = lookupStrings[idx];
            int offset = 0;
            int end = meta.indexOf(8, offset);
            Class cls = resolveClass(Long.parseLong(meta.substring(offset, end), 36));
            offset = end + 1;
            end = meta.indexOf(8, offset);
            String name = meta.substring(offset, end);
            offset = end + 1;
            Class fieldType = resolveClass(Long.parseLong(meta.substring(offset), 36));
            Class currentCls = cls;
            // Each class level checks its own fields and then its interface tree before moving to
            // the superclass, so an interface constant can win over a field declared further up.
            while (true) {
                fld = findField(currentCls, name, fieldType);
                if (fld != null) {
                    linkCache[idx] = fld;
                    return fld;
                }
                Class[] interfaces = currentCls.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        fld = findFieldHierarchy(interfaces[i], name, fieldType);
                        if (fld != null) {
                            linkCache[idx] = fld;
                            return fld;
                        }
                    }
                }
                // Stopping at Object ends the walk; reaching it without a match leads to the
                // exception below.
                if (currentCls.getName().equals("java.lang.Object")) {
                    break;
                }
                currentCls = currentCls.getSuperclass();
                // A null superclass (for example when the owner is an interface) switches the walk
                // to a class from a fixed key and keeps searching there.
                if (currentCls == null) {
                    currentCls = resolveClass((long) 216478020339510L);
                    continue;
                }
            }
            // The message names the owner, type and field name; the entry stays unresolved, so a
            // later call decodes and searches again.
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("NoSuchFieldException in ").append(cls.getName()).append(' ');
            stringBuffer.append(fieldType.getName()).append(' ').append(name);
            throw new RuntimeException(stringBuffer.toString());
        }
        fld = (Field) obj;
        return fld;
    }
    // Resolves and caches the method described by the decoded entry: owner, name, parameter types and
    // finally the return type, all separated by '\b'.
    private static Method resolveMethod(long key) {
        Method mth;
        int idx = decodeIndex(key);
        Object obj = linkCache[idx];
        if (obj instanceof String) {
            String meta = lookupStrings[idx];
            int offset = 0;
            int term;
            int end = meta.indexOf(8, offset);
            Class cls = resolveClass(Long.parseLong(meta.substring(offset, end), 36));
            offset = end + 1;
            end = meta.indexOf(8, offset);
            String name = meta.substring(offset, end);
            term = -1;
            // term counts the separators after the one that ends the name; with "K\bname\bP1\bR\b"
            // it finds two, so paramTypes gets 2 - 1 = 1 slot.
            int k = end;
            do {
                term++;
                k++;
            } while (( k = meta.indexOf(8, k)) > -1);
            // Every type token, the return type included, must end with '\b'; with "K\bname\bR\b"
            // term is 1 and the method has no parameters.
            Class[] paramTypes = new Class[term - 1];
            Class returnType = null;
            offset = end + 1;
            int i = 0;

            // Each pass parses one token; the first term - 1 go into paramTypes, and the last one
            // parsed stays in returnType.
            for (int j = 0; j < term; j++) {
                end = meta.indexOf(8, offset);
                returnType = resolveClass(Long.parseLong(meta.substring(offset, end), 36));
                if (j < paramTypes.length) {
                    paramTypes[i++] = returnType;
                }
                offset = end + 1;
            }
            // The first walk checks only declared methods of the class and its superclasses, so an
            // inherited concrete method is preferred over an interface method.
            Class currentCls = cls;
            while (true) {
                mth = findDeclaredMethod(currentCls, name, returnType, paramTypes.length, paramTypes);
                if (mth != null) {
                    linkCache[idx] = mth;
                    return mth;
                }
                if (currentCls.getName().equals("java.lang.Object")) {
                    break;
                }
                currentCls = currentCls.getSuperclass();
                // Here the fixed-key class is resolved but not searched; the result is discarded
                // and the walk ends.
                if (currentCls == null) {
                    resolveClass((long) 216478020339510L);
                    break;
                }
            }
            // The second walk visits every class level again and searches each one's interface
            // tree, which finds default or abstract interface methods.
            currentCls = cls;
            while (true) {
                Class[] interfaces = currentCls.getInterfaces();
                if (interfaces != null) {
                    for (i = 0; i < interfaces.length; i++) {
                        mth = findMethodHierarchy(interfaces[i], name, returnType, paramTypes.length, paramTypes);
                        if (mth != null) {
                            linkCache[idx] = mth;
                            return mth;
                        }
                    }
                }
                if (currentCls.getName().equals("java.lang.Object")) {
                    break;
                }
                currentCls = currentCls.getSuperclass();
                if (currentCls == null) {
                    currentCls = resolveClass((long) 216478020339510L);
                    continue;
                }
            }
            // The message lists the return type, name and parameter types in order, for example
            // "int run(int, long)".
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("NoSuchMethodException in ").append(cls.getName()).append(' ');
            stringBuffer.append(returnType.getName()).append(' ').append(name).append('(');
            for (i = 0; i < paramTypes.length; i++) {
                stringBuffer.append(paramTypes[i].getName());
                if (i + 1 < paramTypes.length) {
                    stringBuffer.append(", ");
                }
            }
            stringBuffer.append(')');
            throw new RuntimeException(stringBuffer.toString());
        }
        mth = (Method) obj;
        return mth;
    }
    /**
     * Requires the exact name, identical return type, the same parameter count and identical
     * parameter types; the first match in getDeclaredMethods order is returned, or null when none
     * matches.
     */
    private static Method findDeclaredMethod(Class cls, String name, Class returnClass, int numParams, Class[] paramParams) {
        Method[] methods = cls.getDeclaredMethods();
        search:
        for (int i = 0; i < methods.length; i++) {
            Class[] existingTypes;
            Method mth = methods[i];
            // The length check comes before the per-parameter loop, so paramParams is never
            // indexed past numParams.
            if (!mth.getName().equals(name) || mth.getReturnType() != returnClass || (existingTypes = mth.getParameterTypes()).length != numParams) {
                continue;
            }
            for (int j = 0; j < numParams; j++) {
                if (existingTypes[j] == paramParams[j]) {
                    continue;
                }
                continue search;
            }
            return mth;
        }
        return null;
    }
    // The upper bits of the key select the slot; the rest forms the XOR key used to decode its string once.
    private static int decodeIndex(long refID) {
        // The slot is the top 18 bits of the key; a key whose slot is 5 or more throws
        // ArrayIndexOutOfBoundsException on the tables below.
        int idx = (int) (refID >>> 46);
        // A slot that is already decoded returns at once, so decoding happens only once per slot.
        if (lookupStrings[idx] != null) {
            return idx;
        }
        Object obj = linkCache[idx];
        // A slot whose cache entry is already a Class, Field or Method needs no decoding text.
        if (!(obj instanceof String)) {
            return idx;
        }
        int offsetVal = 0;
        // Bits 42 to 47 select the offset; each selector from 0 to 62 has its own value, and only
        // 63 reaches the default.
        switch ((int) (refID >>> 42 & 63)) {
            case 0: {
                offsetVal = 28;
                break;
            }
            case 1: {
                offsetVal = 5;
                break;
            }
            case 2: {
                offsetVal = 16;
                break;
            }
            case 3: {
                offsetVal = 41;
                break;
            }
            case 4: {
                offsetVal = 24;
                break;
            }
            case 5: {
                offsetVal = 51;
                break;
            }
            case 6: {
                offsetVal = 21;
                break;
            }
            case 7: {
                offsetVal = 48;
                break;
            }
            case 8: {
                offsetVal = 17;
                break;
            }
            case 9: {
                offsetVal = 8;
                break;
            }
            case 10: {
                offsetVal = 47;
                break;
            }
            case 11: {
                offsetVal = 42;
                break;
            }
            case 12: {
                offsetVal = 54;
                break;
            }
            case 13: {
                offsetVal = 58;
                break;
            }
            case 14: {
                offsetVal = 0;
                break;
            }
            case 15: {
                offsetVal = 12;
                break;
            }
            case 16: {
                offsetVal = 1;
                break;
            }
            case 17: {
                offsetVal = 7;
                break;
            }
            case 18: {
                offsetVal = 9;
                break;
            }
            case 19: {
                offsetVal = 23;
                break;
            }
            case 20: {
                offsetVal = 32;
                break;
            }
            case 21: {
                offsetVal = 52;
                break;
            }
            case 22: {
                offsetVal = 45;
                break;
            }
            case 23: {
                offsetVal = 29;
                break;
            }
            case 24: {
                offsetVal = 2;
                break;
            }
            case 25: {
                offsetVal = 59;
                break;
            }
            case 26: {
                offsetVal = 38;
                break;
            }
            case 27: {
                offsetVal = 30;
                break;
            }
            case 28: {
                offsetVal = 25;
                break;
            }
            case 29: {
                offsetVal = 4;
                break;
            }
            case 30: {
                offsetVal = 34;
                break;
            }
            case 31: {
                offsetVal = 10;
                break;
            }
            case 32: {
                offsetVal = 33;
                break;
            }
            case 33: {
                offsetVal = 44;
                break;
            }
            case 34: {
                offsetVal = 57;
                break;
            }
            case 35: {
                offsetVal = 40;
                break;
            }
            case 36: {
                offsetVal = 50;
                break;
            }
            case 37: {
                offsetVal = 53;
                break;
            }
            case 38: {
                offsetVal = 62;
                break;
            }
            case 39: {
                offsetVal = 18;
                break;
            }
            case 40: {
                offsetVal = 20;
                break;
            }
            case 41: {
                offsetVal = 14;
                break;
            }
            case 42: {
                offsetVal = 6;
                break;
            }
            case 43: {
                offsetVal = 3;
                break;
            }
            case 44: {
                offsetVal = 61;
                break;
            }
            case 45: {
                offsetVal = 43;
                break;
            }
            case 46: {
                offsetVal = 19;
                break;
            }
            case 47: {
                offsetVal = 11;
                break;
            }
            case 48: {
                offsetVal = 31;
                break;
            }
            case 49: {
                offsetVal = 55;
                break;
            }
            case 50: {
                offsetVal = 60;
                break;
            }
            case 51: {
                offsetVal = 27;
                break;
            }
            case 52: {
                offsetVal = 63;
                break;
            }
            case 53: {
                offsetVal = 22;
                break;
            }
            case 54: {
                offsetVal = 13;
                break;
            }
            case 55: {
                offsetVal = 36;
                break;
            }
            case 56: {
                offsetVal = 39;
                break;
            }
            case 57: {
                offsetVal = 37;
                break;
            }
            case 58: {
                offsetVal = 46;
                break;
            }
            case 59: {
                offsetVal = 56;
                break;
            }
            case 60: {
                offsetVal = 15;
                break;
            }
            case 61: {
                offsetVal = 49;
                break;
            }
            case 62: {
                offsetVal = 26;
                break;
            }
            default: {
                offsetVal = 35;
            }
        }
        int[] keys = new int[6];
        for (int i = 0; i < 6; i++) {
            // The low 42 bits give six 7-bit groups, highest first; each has the offset subtracted
            // mod 128, so a group of 3 with offset 5 gives 3 - 5 + 128 = 126.
            int j = (int) (refID >>> 7 * (5 - i) & 127);
            j -= offsetVal;
            if (j < 0) {
                j += 128;
            }
            keys[i] = j;
        }
        char[] chars = ((String) obj).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int div = keys[i % keys.length];
            // A zero key ends the pass early, so the characters from there on keep their raw
            // values.
            if (div == 0) {
                break;
            }
            chars[i] ^= div;
        }
        // The decoded text is stored beside the raw entry; linkCache keeps the String until
        // resolveClass, resolveField or resolveMethod replaces it.
        lookupStrings[idx] = new String(chars);
        return idx;
    }
	
    /**
     * Both tables are indexed by the slot from decodeIndex: linkCache holds either the raw String
     * or the resolved Class, Field or Method, and lookupStrings holds decoded text once a slot has
     * been decoded.
     */
    private static final Object[] linkCache = new Object[5];
    private static final String[] lookupStrings = new String[5];

    /**
     * Slot 1 starts resolved as int.class with its text already set, so decodeIndex and
     * resolveClass return it without any work; the other slots start as raw strings.
     */
    private static void initStrings() {
        linkCache[0] = "";
        linkCache[1] = int.class;
        lookupStrings[1] = "java/lang/Integer";
        linkCache[2] = "";
        linkCache[3] = "";
        linkCache[4] = "";
    }

    static {
        initStrings();
    }
    
    /**
     * Uses cell 0 of cells; the first call builds a call site of type (int, long) String, and a
     * LinkageError during that build is stored so every later call rethrows it.
     */
    private static String lookupString0(int msgId, long refID) {
        CallLinkage linkCell = cells.get(0);
        if (linkCell == null) {
            try {
                // CallLinkage.site has already checked that the target type equals stringType,
                // which the invokeExact below needs for an exact match.
                linkCell = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError err) {
                linkCell = CallLinkage.keep(0, null, err);
            }
        }
        try {
            // get throws a stored error instead of returning; otherwise the site's current target
            // is called with msgId and the key refID.
            CallSite callSite = (CallSite) linkCell.get();
            return (String) callSite.getTarget().invokeExact(msgId, refID);
        } catch (Throwable throwable) {
            // pass rethrows any Throwable unchanged, including checked ones, without wrapping.
            throw CallLinkage.pass(throwable);
        }
    }
    /**
     * Finds a static method of this class with the bootstrap shape (Lookup, String, MethodType)
     * returning CallSite and caches it in cell 1; a failed lookup is turned into a LinkageError
     * and cached too.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage cell = cells.get(1);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(1, MethodHandles.lookup().findStatic(DynamicAccessor3.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cell = CallLinkage.keep(1, null, CallLinkage.failure(e));
            } catch (LinkageError e) {
                cell = CallLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * The same shape as the bootstrap method below, which findStatic needs for a match.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }
    /**
     * Every lookupString site has this type: an int id, a long key and a String result.
     */
    private static MethodType stringType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }
    /**
     * Same pattern as lookupString0 but with cell 2; each lookupStringN method owns its own cell,
     * 0 and 2 through 12, so each has its own call site.
     */
    private static String lookupString1(int msgId, long refID) {
        CallLinkage linkCell = cells.get(2);
        if (linkCell == null) {
            try {
                linkCell = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError err) {
                linkCell = CallLinkage.keep(2, null, err);
            }
        }
        try {
            CallSite callSite = (CallSite) linkCell.get();
            return (String) callSite.getTarget().invokeExact(msgId, refID);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }
    /**
     * Uses cell 3; its call site is built on first use and then reused.
     */
    private static String lookupString2(int msgId, long refID) {
        CallLinkage linkCell = cells.get(3);
        if (linkCell == null) {
            try {
                linkCell = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError err) {
                linkCell = CallLinkage.keep(3, null, err);
            }
        }
        try {
            CallSite callSite = (CallSite) linkCell.get();
            return (String) callSite.getTarget().invokeExact(msgId, refID);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }
    private static String lookupString3(int msgId, long refID) {
        CallLinkage linkCell = cells.get(4);
        if (linkCell == null) {
            try {
                linkCell = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError err) {
                linkCell = CallLinkage.keep(4, null, err);
            }
        }
        try {
            CallSite callSite = (CallSite) linkCell.get();
            return (String) callSite.getTarget().invokeExact(msgId, refID);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }
    private static String lookupString4(int msgId, long refID) {
        CallLinkage linkCell = cells.get(5);
        if (linkCell == null) {
            try {
                linkCell = CallLinkage.keep(5, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError err) {
                linkCell = CallLinkage.keep(5, null, err);
            }
        }
        try {
            CallSite callSite = (CallSite) linkCell.get();
            return (String) callSite.getTarget().invokeExact(msgId, refID);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }
    private static String lookupString5(int msgId, long refID) {
        CallLinkage linkCell = cells.get(6);
        if (linkCell == null) {
            try {
                linkCell = CallLinkage.keep(6, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError err) {
                linkCell = CallLinkage.keep(6, null, err);
            }
        }
        try {
            CallSite callSite = (CallSite) linkCell.get();
            return (String) callSite.getTarget().invokeExact(msgId, refID);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }
    private static String lookupString6(int msgId, long refID) {
        CallLinkage linkCell = cells.get(7);
        if (linkCell == null) {
            try {
                linkCell = CallLinkage.keep(7, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError err) {
                linkCell = CallLinkage.keep(7, null, err);
            }
        }
        try {
            CallSite callSite = (CallSite) linkCell.get();
            return (String) callSite.getTarget().invokeExact(msgId, refID);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }
    private static String lookupString7(int msgId, long refID) {
        CallLinkage linkCell = cells.get(8);
        if (linkCell == null) {
            try {
                linkCell = CallLinkage.keep(8, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError err) {
                linkCell = CallLinkage.keep(8, null, err);
            }
        }
        try {
            CallSite callSite = (CallSite) linkCell.get();
            return (String) callSite.getTarget().invokeExact(msgId, refID);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }
    private static String lookupString8(int msgId, long refID) {
        CallLinkage linkCell = cells.get(9);
        if (linkCell == null) {
            try {
                linkCell = CallLinkage.keep(9, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError err) {
                linkCell = CallLinkage.keep(9, null, err);
            }
        }
        try {
            CallSite callSite = (CallSite) linkCell.get();
            return (String) callSite.getTarget().invokeExact(msgId, refID);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }
    private static String lookupString9(int msgId, long refID) {
        CallLinkage linkCell = cells.get(10);
        if (linkCell == null) {
            try {
                linkCell = CallLinkage.keep(10, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError err) {
                linkCell = CallLinkage.keep(10, null, err);
            }
        }
        try {
            CallSite callSite = (CallSite) linkCell.get();
            return (String) callSite.getTarget().invokeExact(msgId, refID);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }
    private static String lookupString10(int msgId, long refID) {
        CallLinkage linkCell = cells.get(11);
        if (linkCell == null) {
            try {
                linkCell = CallLinkage.keep(11, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError err) {
                linkCell = CallLinkage.keep(11, null, err);
            }
        }
        try {
            CallSite callSite = (CallSite) linkCell.get();
            return (String) callSite.getTarget().invokeExact(msgId, refID);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }
    private static String lookupString11(int msgId, long refID) {
        CallLinkage linkCell = cells.get(12);
        if (linkCell == null) {
            try {
                linkCell = CallLinkage.keep(12, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError err) {
                linkCell = CallLinkage.keep(12, null, err);
            }
        }
        try {
            CallSite callSite = (CallSite) linkCell.get();
            return (String) callSite.getTarget().invokeExact(msgId, refID);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }
    /**
     * Finds the static method with the linkType shape and caches it in cell 13; bootstrap uses it
     * as the first target of every new call site.
     */
    private static MethodHandle linkHandle() {
        CallLinkage cell = cells.get(13);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(13, MethodHandles.lookup().findStatic(DynamicAccessor3.class, "", linkType()), null);
            } catch (ReflectiveOperationException e) {
                cell = CallLinkage.keep(13, null, CallLinkage.failure(e));
            } catch (LinkageError e) {
                cell = CallLinkage.keep(13, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Matches linkAndInvoke's parameters: lookup, call site, name, type and the collected argument
     * array.
     */
    private static MethodType linkType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
    }
    /**
     * Fourteen cells: 0 and 2 to 12 for the string call sites, 1 for the bootstrap handle and 13
     * for the link handle.
     */
    private static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray(14);

    /**
     * Holds either a linked value or the LinkageError raised while linking it, so a failure is
     * remembered and rethrown in the same way on every later use.
     */
    private static final class CallLinkage {
        private final Object value;
        private final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first cell stored at an index; a thread that loses the race
         * gets the winner's cell back, even if that cell holds an error.
         */
        static CallLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallLinkage(value, error));
            return (CallLinkage) cells.get(index);
        }

        /**
         * A stored error is thrown again on every call, so linking is never retried once it has
         * failed.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * args[2] is the requested MethodType, so a bootstrap that returns a site of another type
         * fails with WrongMethodTypeException; Errors pass through and other throwables become
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object created = bootstrap.invokeWithArguments(args);
                if (!(created instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) created).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return created;
            } catch (Error e) {
                throw e;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup and that has at least two
         * parameters, then passes its result through an identity handle for the class in args[2],
         * which casts it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError: a LinkageError cause is
         * returned as is, IllegalAccessException, NoSuchMethodException and NoSuchFieldException
         * get their Error forms, and anything else becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            LinkageError out;
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            out = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                out = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                out = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                out = new NoSuchFieldError(e.getMessage());
            }
            // The cause is the original exception's cause when it has one, and the exception
            // itself otherwise.
            out.initCause(e.getCause() == null ? e : e.getCause());
            return out;
        }

        /**
         * The generic throws clause lets a checked Throwable leave without wrapping; the
         * RuntimeException return type only lets callers write "throw pass(t)".
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
    // Bootstrap: the call site first routes to linkAndInvoke, which binds the real target on first use.
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // The site starts on the link handle with lookup, site, name and type bound in front and
        // all call arguments collected into an Object[]; explicitCastArguments gives it the site's
        // exact type.
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(linkHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, callSite, name, type), type));
            return callSite;
        } catch (Exception e) {
            // The message carries the name and the type, and the original exception is attached as
            // the cause.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
                    .append(type.toString()).toString(), e);
        }
    }
    // The first character of the name selects the access kind: field getters/setters or a method call.
    private static MethodHandle attachSite(MutableCallSite callSite, MethodHandles.Lookup lookup, String name, MethodType type, long salt) {
        MethodHandle handle;
        // The name must have at least one character: charAt(0) on an empty name throws
        // StringIndexOutOfBoundsException, which the catch below turns into a RuntimeException.
        char prefix = name.charAt(0);
        Method mtd = null;
        Field fld = null;
        try {
            // Any other first character resolves a method; 'Ò' gives a virtual handle, 'N' a
            // static one, and every other character a special handle with the owner as caller.
            if (prefix != '\u00ff' && prefix != '\u00d4' && prefix != '\u00de' && prefix != '\u00e0') {
                mtd = resolveMethod(salt);
                Class owner = mtd.getDeclaringClass();
                String mthName = mtd.getName();
                MethodType mtdSig = MethodType.methodType(mtd.getReturnType(), mtd.getParameterTypes());
                if (prefix == 'Ò') {
                    handle = lookup.findVirtual(owner, mthName, mtdSig);
                } else if (prefix == 'N') {
                    handle = lookup.findStatic(owner, mthName, mtdSig);
                } else {
                    handle = lookup.findSpecial(owner, mthName, mtdSig, owner);
                }
            } else {
                fld = resolveField(salt);
                Class owner = fld.getDeclaringClass();
                String fieldName = fld.getName();
                Class fieldType = fld.getType();
                if (prefix == '\u00ff') {
                    handle = lookup.findGetter(owner, fieldName, fieldType);
                } else if (prefix == 'Ô') {
                    handle = lookup.findSetter(owner, fieldName, fieldType);
                } else if (prefix == 'Þ') {
                    handle = lookup.findStaticGetter(owner, fieldName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, fieldName, fieldType);
                }
            }
            // The key is added back as an ignored last parameter, so the handle has the same
            // parameter count as the site type; for example (int) String becomes (int, long)
            // String.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ")
                    .append(fld != null ? fld.toString() : mtd != null ? mtd.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    // The trailing long argument of every call is the key that describes the target member.
    private static Object linkAndInvoke(MethodHandles.Lookup caller, MutableCallSite callSite, String name, MethodType type, Object[] args) {
        try {
            // The key is always the last argument; a site whose last argument is not a Long fails
            // here with ClassCastException.
            long salt = ((Long) args[args.length - 1]).longValue();
            MethodHandle handle = attachSite(callSite, caller, name, type, salt);
            // Rebinding the site means later calls go straight to the resolved member and skip
            // this method.
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // The first call is not yet on the new target, so it is finished here by spreading the
            // collected arguments into the handle.
            MethodHandle shaped = handle.asSpreader(Object[].class, args.length);
            return shaped.invoke(args);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }
    /**
     * Rethrows t unchanged, checked or not, so linking failures reach the caller as thrown.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T)t;
    }
}
