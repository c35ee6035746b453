/*
 * Wraps LWJGL GL11 display-list and texture-name calls and creates direct native-order buffers. It
 * also has a reflective linking layer driven by packed long references. decodeSlot uses the top
 * bits of a reference to pick a slot in two parallel five-entry arrays and XOR-decodes that slot's
 * string once. resolveClass, resolveField and resolveMethod then turn the decoded text into a
 * Class, Field or Method that replaces the string. bootstrapCallSite builds a mutable call site,
 * and invokeBootstrap, whose shape the site's first target has, resolves a handle from the
 * trailing long argument, relinks the site to it and makes the call. BootstrapLinkage caches
 * lazily built handles and call sites, or their linkage errors, in six atomic cells.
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
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GL11;

public class GlUtil {
    /**
     * Per-slot decoded text, null until decodeSlot fills it. A filled entry makes later decodeSlot
     * calls return at once.
     */
    private static final String[] decoded;
    /**
     * Per-slot entry: a string still to be resolved, or the Class, Field or Method that replaced
     * it after the first resolution.
     */
    private static final Object[] resolved;
    /**
     * Every id produced by collectTextureIds is appended here as a boxed Integer.
     */
    private static final List textureIds;
    
    static {
        // Both arrays must exist before initConstants runs, because it writes into them.
        resolved = new Object[5];
        decoded = new String[5];
        initConstants();
        textureIds = new ArrayList();
    }
    
    /**
     * The shift turns a float count into bytes at 4 per float, so 16 floats give a 64-byte buffer.
     * Counts of 2^29 or more overflow the shift and give a negative or wrong capacity.
     */
    public static FloatBuffer createFloatBuffer(final int value) {
        return createByteBuffer(value << 2).asFloatBuffer();
    }

    
    /**
     * The first character of symbol picks the handle kind. 'h' is an instance getter, 'Ü' an
     * instance setter, 'è' a static getter and 'Ö' a static setter, each resolved as a Field. '$'
     * is a virtual call and 'î' a static call, and any other character gives a special invoke with
     * the declaring class as caller, each resolved as a Method. The field and method are kept in
     * outer locals so the error message can name whichever was resolved.
     */
    private static MethodHandle resolveHandle(final MethodHandles.Lookup lookup, final MutableCallSite callSite, final String symbol, final MethodType methodType, final long packedRef) {
        Field field = null;
        Method method = null;
        try {
            MethodHandle base;
            if (symbol.charAt(0) == 'h' || symbol.charAt(0) == 'Ü' || symbol.charAt(0) == 'è' || symbol.charAt(0) == 'Ö') {
                field = resolveField(packedRef);
                final Class<?> declaringClass = field.getDeclaringClass();
                final String s2 = field.getName();
                final Class<?> type = field.getType();
                if (symbol.charAt(0) == 'h') {
                    base = lookup.findGetter(declaringClass, s2, type);
                }
                else if (symbol.charAt(0) == 'Ü') {
                    base = lookup.findSetter(declaringClass, s2, type);
                }
                else if (symbol.charAt(0) == 'è') {
                    base = lookup.findStaticGetter(declaringClass, s2, type);
                }
                else {
                    base = lookup.findStaticSetter(declaringClass, s2, type);
                }
            }
            else {
                method = resolveMethod(packedRef);
                final Class<?> declaringClass = method.getDeclaringClass();
                final String name = method.getName();
                final MethodType type2 = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (symbol.charAt(0) == '$') {
                    base = lookup.findVirtual(declaringClass, name, type2);
                }
                else if (symbol.charAt(0) == 'î') {
                    base = lookup.findStatic(declaringClass, name, type2);
                }
                else {
                    base = lookup.findSpecial(declaringClass, name, type2, declaringClass);
                }
            }
            // Appends an ignored long at the call site's last position, so the trailing packed
            // reference the site passes is absorbed. For example, a site typed
            // (Object,int,long)void gets a base taking (Object,int) with a long inserted at index
            // 2.
            return MethodHandles.dropArguments(base, methodType.parameterCount() - 1, long.class);
        }
        catch (Exception ex) {
            final StringBuilder sb = new StringBuilder();
            // The message has the exception class, the member (or " null " if resolution failed
            // first) and the exception text. The original exception is not attached as a cause.
            sb.append(ex.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(ex.toString());
            throw new RuntimeException(sb.toString());
        }
    }
    
    /**
     * The first target is bootstrapHandle0 with lookup, site, name and type bound in front. All
     * call arguments are collected into one Object[], and explicitCastArguments adapts this to the
     * site's type. A call through the site therefore reaches a static method of bootstrapType0's
     * shape. invokeBootstrap has that shape and replaces the target after the first call.
     */
    private static CallSite bootstrapCallSite(final MethodHandles.Lookup lookup, final String s, final MethodType methodType) {
        final MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandle0().asCollector((Class)Object[].class, methodType.parameterCount()), 0, new Object[] { lookup, mutableCallSite, s, methodType }), methodType));
            return mutableCallSite;
        }
        catch (Exception ex) {
            final StringBuilder sb = new StringBuilder();
            // Unlike resolveHandle, this keeps the original exception as the cause.
            sb.append("").append(" : ").append(s).append(" : ").append(methodType.toString());
            throw new RuntimeException(sb.toString(), ex);
        }
    }
    
    /**
     * Deletes a range of exactly one list. Like the other GL wrappers it is synchronized on the
     * class, so these calls never overlap.
     */
    public static synchronized void deleteList(final int n) {
        deleteLists(n, 1);
    }
    
    /**
     * The decoded text has three '\b'-separated parts. The first and third are base-36 packed
     * references to the owner class and field type, resolved through resolveClass, and the middle
     * part is the field name. The search checks the declared fields of each class, then its
     * interfaces recursively, then moves up the superclass chain until Object has been checked. A
     * found field replaces the string in resolved, so later calls fall through to the cast at the
     * end.
     */
    private static Field resolveField(final long n) {
        final int decodeSlot = decodeSlot(n);
        final Object entry = resolved[decodeSlot];
        if (entry instanceof String) {
            // Decoded layout: owner class, name and field type separated by '\b'
            final String decodedSymbol = decoded[decodeSlot];
            final int index = decodedSymbol.indexOf(8);
            // Radix 36 reads digits 0-9 then a-z, so "z" is 35 and "10" is 36. A missing separator
            // gives index -1, and substring then throws.
            final Class class1 = resolveClass(Long.parseLong(decodedSymbol.substring(0, index), 36));
            final int n2 = index + 1;
            final int n3 = decodedSymbol.indexOf(8, n2);
            final String substring = decodedSymbol.substring(n2, n3);
            final Class class2 = resolveClass(Long.parseLong(decodedSymbol.substring(n3 + 1), 36));
            Class<?> superclass = class1;
            while (true) {
                Field field = findDeclaredField(superclass, substring, class2);
                if (field != null) {
                    resolved[decodeSlot] = field;
                    return field;
                }
                final Class[] interfaces = superclass.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        field = findFieldInInterfaces(interfaces[i], substring, class2);
                        if (field != null) {
                            resolved[decodeSlot] = field;
                            return field;
                        }
                    }
                }
                // The comparison is by name, so the walk ends right after java.lang.Object has
                // been searched.
                if (superclass.getName().equals("java.lang.Object")) {
                    break;
                }
                superclass = superclass.getSuperclass();
                // getSuperclass returns null for interfaces and primitives. The walk then
                // continues from the class resolved from a fixed packed reference.
                if (superclass == null) {
                    superclass = resolveClass(272130901285997L);
                }
            }
            final StringBuffer sb = new StringBuffer();
            // Reached only when no class or interface in the walk declares a field with that exact
            // name and type.
            sb.append("NoSuchFieldException").append(" in ").append(class1.getName()).append(' ').append(class2.getName()).append(' ').append(substring);
            throw new RuntimeException(sb.toString());
        }
        return (Field)entry;
    }
    
    /**
     * Returns the exception unchanged, so collectTextureIds rethrows the original object.
     */
    private static IllegalStateException unwrap(final IllegalStateException ex) {
        return ex;
    }
    
    /**
     * Depth-first search: the interface itself first, then each superinterface in declaration
     * order. The first match wins, and the result is null when none matches.
     */
    private static Field findFieldInInterfaces(final Class<?> clazz, final String s, final Class<?> clazz2) {
        final Field declaredField = findDeclaredField(clazz, s, clazz2);
        if (declaredField != null) {
            return declaredField;
        }
        final Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Field fieldInInterfaces = findFieldInInterfaces(interfaces[i], s, clazz2);
                if (fieldInInterfaces != null) {
                    return fieldInInterfaces;
                }
            }
        }
        return null;
    }
    
    /**
     * The buffer is direct and in native byte order, the form LWJGL passes to native GL. A
     * negative capacity makes allocateDirect throw IllegalArgumentException.
     */
    public static synchronized ByteBuffer createByteBuffer(final int capacity) {
        return ByteBuffer.allocateDirect(capacity).order(ByteOrder.nativeOrder());
    }
    
    /**
     * The same depth-first interface search as findFieldInInterfaces, using the full method
     * signature match.
     */
    private static Method findMethodInInterfaces(final Class<?> clazz, final String s, final Class<?> clazz2, final int n, final Class[] array) {
        final Method declaredMethod = findDeclaredMethod(clazz, s, clazz2, n, array);
        if (declaredMethod != null) {
            return declaredMethod;
        }
        final Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Method methodInInterfaces = findMethodInInterfaces(interfaces[i], s, clazz2, n, array);
                if (methodInInterfaces != null) {
                    return methodInInterfaces;
                }
            }
        }
        return null;
    }
    
    /**
     * Slot 1 is seeded already resolved, to the primitive int class, with its decoded text set.
     * decodeSlot returns early for it and resolveClass returns Integer.TYPE without Class.forName.
     * The other four slots hold string entries, so they are decoded and resolved on first use.
     */
    private static void initConstants() {
        resolved[0] = "";
        resolved[1] = Integer.TYPE;
        decoded[1] = "java/lang/Integer";
        resolved[2] = "";
        resolved[3] = "";
        resolved[4] = "";
    }
    
    /**
     * Uses the same 4-bytes-per-element sizing and overflow limit as createFloatBuffer.
     */
    public static IntBuffer createIntBuffer(final int value) {
        return createByteBuffer(value << 2).asIntBuffer();
    }
    
    /**
     * Only methods declared directly on clazz are checked, not inherited ones. Name, return type
     * and every parameter type must match exactly, with types compared by identity. j reaches n
     * only if no parameter differed, so with n = 0 any matching no-argument method is returned.
     */
    private static Method findDeclaredMethod(final Class<?> clazz, final String s, final Class<?> clazz2, final int n, final Class[] array) {
        final Method[] declaredMethods = clazz.getDeclaredMethods();
        for (int i = 0; i < declaredMethods.length; ++i) {
            if (declaredMethods[i].getName().equals(s) && declaredMethods[i].getReturnType() == clazz2) {
                final Class[] parameterTypes = declaredMethods[i].getParameterTypes();
                if (parameterTypes.length == n) {
                    int j = 0;
                    while (j < n) {
                        if (parameterTypes[j] != array[j]) {
                            break;
                        }
                        ++j;
                    }
                    if (j >= n) {
                        return declaredMethods[i];
                    }
                }
            }
        }
        return null;
    }
    
    private static Object invokeBootstrap(final MethodHandles.Lookup lookup, final MutableCallSite callSite, final String s, final MethodType methodType, final Object[] args) {
        try {
            // The last argument must be the boxed Long packed reference; any other type fails the
            // cast.
            final MethodHandle resolveHandle = resolveHandle(lookup, callSite, s, methodType, (long)args[args.length - 1]);
            // Relinking sends every later call straight to the resolved handle, so resolution runs
            // only on the first call.
            callSite.setTarget(MethodHandles.explicitCastArguments(resolveHandle, methodType));
            // This first call is completed by spreading all the collected arguments, including the
            // trailing long that the dropped argument absorbs.
            return resolveHandle.asSpreader(Object[].class, args.length).invoke(args);
        }
        catch (Throwable t) {
            // Rethrows the original throwable unchanged instead of wrapping it.
            throw rethrowChecked(t);
        }
    }
    
    /**
     * glGenTextures fills the buffer from position to limit. The absolute get reads those ids
     * without moving the position: with position 0 and limit 3, three ids are appended.
     */
    public static synchronized void collectTextureIds(final IntBuffer intBuffer) {
        GL11.glGenTextures(intBuffer);
        try {
            for (int i = intBuffer.position(); i < intBuffer.limit(); ++i) {
                GlUtil.textureIds.add(intBuffer.get(i));
            }
        }
        catch (IllegalStateException ex) {
            throw unwrap(ex);
        }
    }
    
    // Decodes the string of the slot named by the packed reference once and caches it
    private static int decodeSlot(final long n) {
        // The slot index is the reference shifted right by 46, which leaves its top 18 bits. It
        // must be below 5 to index the arrays.
        final int n2 = (int)(n >>> 46);
        // Slots already decoded, including slot 1 seeded by initConstants, skip decoding.
        if (GlUtil.decoded[n2] != null) {
            return n2;
        }
        final Object o = GlUtil.resolved[n2];
        // An entry already replaced by a Class, Field or Method has nothing left to decode.
        if (!(o instanceof String)) {
            return n2;
        }
        int n3 = 0;
        // Bits 42 to 47 form a 6-bit selector, which this table maps to an offset used to build
        // the key. Selector 63 takes the default branch.
        switch ((int)(n >>> 42 & 0x3FL)) {
            case 0: {
                n3 = 32;
                break;
            }
            case 1: {
                n3 = 26;
                break;
            }
            case 2: {
                n3 = 1;
                break;
            }
            case 3: {
                n3 = 29;
                break;
            }
            case 4: {
                n3 = 31;
                break;
            }
            case 5: {
                n3 = 63;
                break;
            }
            case 6: {
                n3 = 3;
                break;
            }
            case 7: {
                n3 = 25;
                break;
            }
            case 8: {
                n3 = 58;
                break;
            }
            case 9: {
                n3 = 41;
                break;
            }
            case 10: {
                n3 = 9;
                break;
            }
            case 11: {
                n3 = 59;
                break;
            }
            case 12: {
                n3 = 23;
                break;
            }
            case 13: {
                n3 = 54;
                break;
            }
            case 14: {
                n3 = 27;
                break;
            }
            case 15: {
                n3 = 51;
                break;
            }
            case 16: {
                n3 = 39;
                break;
            }
            case 17: {
                n3 = 8;
                break;
            }
            case 18: {
                n3 = 33;
                break;
            }
            case 19: {
                n3 = 28;
                break;
            }
            case 20: {
                n3 = 17;
                break;
            }
            case 21: {
                n3 = 18;
                break;
            }
            case 22: {
                n3 = 57;
                break;
            }
            case 23: {
                n3 = 49;
                break;
            }
            case 24: {
                n3 = 10;
                break;
            }
            case 25: {
                n3 = 2;
                break;
            }
            case 26: {
                n3 = 7;
                break;
            }
            case 27: {
                n3 = 15;
                break;
            }
            case 28: {
                n3 = 48;
                break;
            }
            case 29: {
                n3 = 61;
                break;
            }
            case 30: {
                n3 = 5;
                break;
            }
            case 31: {
                n3 = 21;
                break;
            }
            case 32: {
                n3 = 50;
                break;
            }
            case 33: {
                n3 = 42;
                break;
            }
            case 34: {
                n3 = 0;
                break;
            }
            case 35: {
                n3 = 52;
                break;
            }
            case 36: {
                n3 = 44;
                break;
            }
            case 37: {
                n3 = 62;
                break;
            }
            case 38: {
                n3 = 37;
                break;
            }
            case 39: {
                n3 = 12;
                break;
            }
            case 40: {
                n3 = 45;
                break;
            }
            case 41: {
                n3 = 11;
                break;
            }
            case 42: {
                n3 = 36;
                break;
            }
            case 43: {
                n3 = 20;
                break;
            }
            case 44: {
                n3 = 6;
                break;
            }
            case 45: {
                n3 = 4;
                break;
            }
            case 46: {
                n3 = 46;
                break;
            }
            case 47: {
                n3 = 19;
                break;
            }
            case 48: {
                n3 = 40;
                break;
            }
            case 49: {
                n3 = 34;
                break;
            }
            case 50: {
                n3 = 60;
                break;
            }
            case 51: {
                n3 = 56;
                break;
            }
            case 52: {
                n3 = 16;
                break;
            }
            case 53: {
                n3 = 24;
                break;
            }
            case 54: {
                n3 = 55;
                break;
            }
            case 55: {
                n3 = 22;
                break;
            }
            case 56: {
                n3 = 35;
                break;
            }
            case 57: {
                n3 = 30;
                break;
            }
            case 58: {
                n3 = 43;
                break;
            }
            case 59: {
                n3 = 53;
                break;
            }
            case 60: {
                n3 = 47;
                break;
            }
            case 61: {
                n3 = 14;
                break;
            }
            case 62: {
                n3 = 38;
                break;
            }
            default: {
                n3 = 13;
                break;
            }
        }
        int n4 = n3;
        final int[] array = new int[6];
        // Builds six key values from the 7-bit groups at bits 35-41 down to 0-6. Each group minus
        // the offset, wrapped into 0..127: group 5 with offset 9 gives -4, then 124. A group equal
        // to the offset gives 0.
        for (int i = 0; i < 6; ++i) {
            int n5 = (int)(n >>> 7 * (5 - i) & 0x7FL) - n4;
            if (n5 < 0) {
                n5 += 128;
            }
            array[i] = n5;
        }
        final char[] chars = ((String)o).toCharArray();
        // The key cycles every six characters. The first zero key value ends decoding and leaves
        // the rest of the string as it was: if the third key value is 0, only characters 0 and 1
        // are changed.
        for (int j = 0; j < chars.length; ++j) {
            final int n6 = array[j % array.length];
            if (n6 == 0) {
                break;
            }
            chars[j] ^= (char)n6;
        }
        // Cached so this slot is decoded at most once.
        GlUtil.decoded[n2] = new String(chars);
        return n2;
    }
    
    /**
     * Checks only fields declared directly on clazz. Both name and type must match exactly, and
     * null means not found.
     */
    private static Field findDeclaredField(final Class<?> clazz, final String s, final Class<?> clazz2) {
        final Field[] declaredFields = clazz.getDeclaredFields();
        for (int i = 0; i < declaredFields.length; ++i) {
            if (declaredFields[i].getName().equals(s) && declaredFields[i].getType() == clazz2) {
                return declaredFields[i];
            }
        }
        return null;
    }
    
    public static synchronized void deleteLists(final int n, final int n2) {
        // GL deletes n2 consecutive list names starting at n.
        GL11.glDeleteLists(n, n2);
    }
    
    /**
     * Resolves like resolveField, but after the name come base-36 references for each parameter
     * type and then the return type. The search walks the superclass chain for declared methods
     * first, then makes a second walk over the interfaces of every class in that chain.
     */
    private static Method resolveMethod(final long n) {
        final int decodeSlot = decodeSlot(n);
        final Object entry = resolved[decodeSlot];
        if (entry instanceof String) {
            // Decoded layout: owner class, name, parameter types and return type separated by '\b'
            final String decodedSymbol = decoded[decodeSlot];
            final int index = decodedSymbol.indexOf(8);
            final Class class1 = resolveClass(Long.parseLong(decodedSymbol.substring(0, index), 36));
            final int n2 = index + 1;
            final int n3 = decodedSymbol.indexOf(8, n2);
            final String substring = decodedSymbol.substring(n2, n3);
            // Counts the separators after the name, and each type part must end with one. For
            // "owner\bname\bA\bB\bR\b" the count is 3, giving parameters A and B and return type
            // R.
            int n4 = -1;
            int n5 = n3;
            do {
                ++n4;
            } while ((n5 = decodedSymbol.indexOf(8, n5 + 1)) > -1);
            final int n6 = n4 - 1;
            final Class[] array = new Class[n6];
            Class class2 = null;
            int i = n3 + 1;
            for (int j = 0; j < n4; ++j) {
                final int index2 = decodedSymbol.indexOf(8, i);
                class2 = resolveClass(Long.parseLong(decodedSymbol.substring(i, index2), 36));
                // The last type parsed stays only in class2 and serves as the return type.
                if (j < n6) {
                    array[j] = class2;
                }
                i = index2 + 1;
            }
            Method method;
            Class<?> superclass = class1;
            while (true) {
                method = findDeclaredMethod(superclass, substring, class2, n6, array);
                if (method != null) {
                    resolved[decodeSlot] = method;
                    return method;
                }
                if (superclass.getName().equals("java.lang.Object")) {
                    break;
                }
                superclass = superclass.getSuperclass();
                // Here the fixed fallback reference is resolved and its result dropped, and the
                // class walk stops. The interface walk below uses the fallback and goes on.
                if (superclass == null) {
                    resolveClass(272130901285997L);
                    break;
                }
            }
            Class<?> superclass2 = class1;
            while (true) {
                final Class[] interfaces = superclass2.getInterfaces();
                if (interfaces != null) {
                    for (int k = 0; k < interfaces.length; ++k) {
                        method = findMethodInInterfaces(interfaces[k], substring, class2, n6, array);
                        if (method != null) {
                            resolved[decodeSlot] = method;
                            return method;
                        }
                    }
                }
                if (superclass2.getName().equals("java.lang.Object")) {
                    break;
                }
                superclass2 = superclass2.getSuperclass();
                if (superclass2 == null) {
                    superclass2 = resolveClass(272130901285997L);
                }
            }
            final StringBuffer sb = new StringBuffer();
            // The message names the owner, return type, method name and the comma-separated
            // parameter types.
            sb.append("NoSuchMethodException").append(" in ").append(class1.getName()).append(' ').append(class2.getName()).append(' ').append(substring).append('(');
            for (int l = 0; l < n6; ++l) {
                sb.append(array[l].getName());
                if (l + 1 < n6) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method)entry;
    }
    
    /**
     * glGenLists returns 0 when it cannot allocate. The GL error code is then read and put into an
     * IllegalStateException, whose text comes from four call-site lookups. On success the result
     * is the first of n consecutive list names.
     */
    public static synchronized int genLists(final int n) {
        final int glGenLists = GL11.glGenLists(n);
        if (glGenLists == 0) {
            final int glGetError = GL11.glGetError();
            final String decodedSymbol = callSiteValue0(4626, 283008990594901L);
            throw new IllegalStateException(String.valueOf(new StringBuilder().append(callSiteValue1(4627, 283008990594901L)).append(n).append(callSiteValue2(4628, 283008990594901L)).append(glGetError).append(callSiteValue3(4629, 283008990594901L)).append(decodedSymbol)));
        }
        return glGenLists;
    }
    
    /**
     * The decoded text is passed to Class.forName and the loaded class is cached in the slot. Any
     * failure becomes a RuntimeException that carries only the original exception's text.
     */
    private static Class resolveClass(final long n) {
        final int decodeSlot = decodeSlot(n);
        final Object entry = GlUtil.resolved[decodeSlot];
        try {
            if (entry instanceof String) {
                final Class<?> forName = Class.forName(GlUtil.decoded[decodeSlot]);
                GlUtil.resolved[decodeSlot] = forName;
                return forName;
            }
        }
        catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        return (Class)entry;
    }
    
    /**
     * T is inferred as an unchecked type at the call site, so checked throwables leave without
     * being declared. The return type lets callers write "throw".
     */
    private static <T extends Throwable> RuntimeException rethrowChecked(final Throwable t) throws T {
        throw (T)t;
    }
    
    /**
     * Cell 0 caches either the handle or the linkage error from building it. Reflective failures
     * are first turned into linkage errors by failure, so every later call rethrows the same error
     * through get.
     */
    private static MethodHandle bootstrapHandle0() {
        BootstrapLinkage value = BootstrapLinkage.cells.get(0);
        if (value == null) {
            try {
                value = BootstrapLinkage.keep(0, MethodHandles.lookup().findStatic(GlUtil.class, "", bootstrapType0()), null);
            }
            catch (final ReflectiveOperationException ex) {
                value = BootstrapLinkage.keep(0, null, BootstrapLinkage.failure(ex));
            }
            catch (final LinkageError linkageError) {
                value = BootstrapLinkage.keep(0, null, linkageError);
            }
        }
        return (MethodHandle)value.get();
    }
    
    private static MethodType bootstrapType0() {
        // Matches invokeBootstrap: lookup, site, name, type and the collected arguments, returning
        // Object.
        return MethodType.methodType((Class)Object.class, new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class });
    }
    
    /**
     * Cell 1 caches the call site built by calling bootstrapHandle1 with a lookup, a name and
     * stringType2. invokeExact needs the target to be exactly (int,long)String, which site checks
     * when it builds the site.
     */
    private static String callSiteValue0(final int n, final long n2) {
        BootstrapLinkage value = BootstrapLinkage.cells.get(1);
        if (value == null) {
            try {
                value = BootstrapLinkage.keep(1, BootstrapLinkage.site(bootstrapHandle1(), new Object[] { MethodHandles.lookup(), "", stringType2() }), null);
            }
            catch (final LinkageError linkageError) {
                value = BootstrapLinkage.keep(1, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)value.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            // Any throwable from the target propagates unchanged.
            throw BootstrapLinkage.pass(t);
        }
    }
    
    /**
     * Cell 2 caches this handle or its error, the same way bootstrapHandle0 uses cell 0.
     */
    private static MethodHandle bootstrapHandle1() {
        BootstrapLinkage value = BootstrapLinkage.cells.get(2);
        if (value == null) {
            try {
                value = BootstrapLinkage.keep(2, MethodHandles.lookup().findStatic(GlUtil.class, "", bootstrapType1()), null);
            }
            catch (final ReflectiveOperationException ex) {
                value = BootstrapLinkage.keep(2, null, BootstrapLinkage.failure(ex));
            }
            catch (final LinkageError linkageError) {
                value = BootstrapLinkage.keep(2, null, linkageError);
            }
        }
        return (MethodHandle)value.get();
    }
    
    private static MethodType bootstrapType1() {
        // The usual bootstrap shape: lookup, name and type in, CallSite out.
        return MethodType.methodType((Class)CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }
    
    private static MethodType stringType2() {
        // The type every callSiteValue method invokes with: (int,long) returning String.
        return MethodType.methodType((Class)String.class, new Class[] { int.class, long.class });
    }
    
    /**
     * Works like callSiteValue0 but keeps its own call site in cell 3.
     */
    private static String callSiteValue1(final int n, final long n2) {
        BootstrapLinkage value = BootstrapLinkage.cells.get(3);
        if (value == null) {
            try {
                value = BootstrapLinkage.keep(3, BootstrapLinkage.site(bootstrapHandle1(), new Object[] { MethodHandles.lookup(), "", stringType2() }), null);
            }
            catch (final LinkageError linkageError) {
                value = BootstrapLinkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)value.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw BootstrapLinkage.pass(t);
        }
    }
    
    /**
     * Works like callSiteValue0 but keeps its own call site in cell 4.
     */
    private static String callSiteValue2(final int n, final long n2) {
        BootstrapLinkage value = BootstrapLinkage.cells.get(4);
        if (value == null) {
            try {
                value = BootstrapLinkage.keep(4, BootstrapLinkage.site(bootstrapHandle1(), new Object[] { MethodHandles.lookup(), "", stringType2() }), null);
            }
            catch (final LinkageError linkageError) {
                value = BootstrapLinkage.keep(4, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)value.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw BootstrapLinkage.pass(t);
        }
    }
    
    /**
     * Works like callSiteValue0 but keeps its own call site in cell 5.
     */
    private static String callSiteValue3(final int n, final long n2) {
        BootstrapLinkage value = BootstrapLinkage.cells.get(5);
        if (value == null) {
            try {
                value = BootstrapLinkage.keep(5, BootstrapLinkage.site(bootstrapHandle1(), new Object[] { MethodHandles.lookup(), "", stringType2() }), null);
            }
            catch (final LinkageError linkageError) {
                value = BootstrapLinkage.keep(5, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)value.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw BootstrapLinkage.pass(t);
        }
    }
    
    /**
     * Each instance holds either a linked value or the error from linking it. Cells 0 and 2 hold
     * bootstrap handles, and cells 1, 3, 4 and 5 hold the call sites used by callSiteValue0 to
     * callSiteValue3.
     */
    private static final class BootstrapLinkage
    {
        final Object value;
        final LinkageError error;
        private static final AtomicReferenceArray<BootstrapLinkage> cells;
        
        BootstrapLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        /**
         * compareAndSet from null means the first entry stored in a cell wins when threads race.
         * The returned entry may be another thread's rather than the one just built.
         */
        static BootstrapLinkage keep(final int n, final Object o, final LinkageError linkageError) {
            BootstrapLinkage.cells.compareAndSet(n, null, new BootstrapLinkage(o, linkageError));
            return BootstrapLinkage.cells.get(n);
        }
        
        /**
         * A stored error is thrown on every call, so a failed link fails the same way each time.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * Runs a bootstrap and accepts only a CallSite whose target type equals args[2], the
         * requested type. Errors propagate as they are, and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(final MethodHandle methodHandle, final Object... args) {
            Object invokeWithArguments;
            try {
                invokeWithArguments = methodHandle.invokeWithArguments(args);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
            }
            catch (final Error error) {
                throw error;
            }
            catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
            return invokeWithArguments;
        }
        
        /**
         * Requires a handle taking at least two parameters with Lookup first. The result is passed
         * through an identity handle for the class in args[2], which casts it to that class.
         */
        static Object constant(final MethodHandle methodHandle, final Object... args) {
            Object invoke;
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                invoke = MethodHandles.identity((Class)args[2]).invoke(methodHandle.invokeWithArguments(args));
            }
            catch (final Error error) {
                throw error;
            }
            catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
            return invoke;
        }
        
        /**
         * Returns the cause directly if it is already a LinkageError. Otherwise it picks
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError by exception type, or
         * IncompatibleClassChangeError for any other. The error's cause is set to the exception's
         * cause, or to the exception itself when it has none.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(ex.getMessage());
            }
            linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return linkageError;
        }
        
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            // Rethrows unchanged by the same unchecked-inference trick as rethrowChecked.
            throw (T)t;
        }
        
        static {
            // Six cells, all null at first. Null means not linked yet, and keep fills each cell at
            // most once.
            cells = new AtomicReferenceArray<>(6);
        }
    }
}
