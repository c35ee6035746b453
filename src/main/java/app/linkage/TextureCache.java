/*
 * Loads textures by name in two phases and also links reflective call sites for the class. fetch
 * returns bytes already held in cachedBytes, or queues the name once in pendingNames and returns
 * null; drainPending later empties the queue through prepare, which fetches and stores the bytes
 * for each name. loadTexture therefore returns null for a name until a drain has stored its bytes,
 * then decodes them into a GlTexture and keeps it. The static part turns packed long keys into
 * decoded slot strings, resolves these to classes, fields and methods, and installs them as
 * MutableCallSite targets, with CallLinkage caching each lazily built handle.
 */
package app.linkage;

import java.io.ByteArrayInputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReferenceArray;

class TextureCache {
    /**
     * Decoded textures by name; an entry is added on the first decode, or fallback, and is
     * returned directly afterwards.
     */
    private ConcurrentHashMap<String, GlTexture> textures;
    /**
     * Decoded text per slot, indexed like constants; a null entry means decodeSlot has not yet
     * decoded that slot.
     */
    private static final String[] strings;
    /**
     * Names requested through fetch whose bytes are not stored yet; fetch adds a name only if it
     * is not already queued, so repeated requests before a drain queue it once.
     */
    private ConcurrentLinkedQueue<String> pendingNames;
    private ConcurrentHashMap<String, byte[]> cachedBytes;
    /**
     * A slot starts as a String, or a Class, and a resolver replaces a String entry with the
     * Class, Field or Method it resolves to, so later lookups skip both decoding and reflection.
     */
    private static final Object[] constants = new Object[5];
    /**
     * Used only when prepare builds its request string.
     */
    private final int level;
    
    static {
        strings = new String[5];
        initTables();
    }
    
    // Seeds the slot tables; string entries are decoded and resolved lazily.
    private static void initTables() {
        final Object[] table = TextureCache.constants;
        table[0] = "";
        strings[1] = "java/lang/Integer";
        table[1] = Integer.TYPE;
        table[2] = "";
        table[3] = "";
        table[4] = "";
    }
    
    /**
     * The slot text has three parts separated by char 8: the owner class key in base 36, the field
     * name, and the field type key in base 36. The search tries the owner's declared fields, then
     * its interfaces recursively, then moves to the superclass and repeats; reaching
     * java.lang.Object without a match throws. A found field replaces the slot entry, so later
     * calls return it through the cast at the end.
     */
    private static Field resolveField(final long n) {
        final int decodeSlot = decodeSlot(n);
        final Object o = constants[decodeSlot];
        if (o instanceof String) {
            final String s = strings[decodeSlot];
            final int index = s.indexOf(8);
            final Class resolveClass = resolveClass(Long.parseLong(s.substring(0, index), 36));
            final int n2 = index + 1;
            final int index2 = s.indexOf(8, n2);
            final String substring = s.substring(n2, index2);
            final int n3 = index2 + 1;
            final Class resolveClass2 = resolveClass(Long.parseLong(s.substring(n3), 36));
            Object o2 = resolveClass;
            do {
                final Field declaredField = findDeclaredField((Class)o2, substring, resolveClass2);
                if (declaredField != null) {
                    constants[decodeSlot] = declaredField;
                    return declaredField;
                }
                final Class[] interfaces = ((Class)o2).getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        final Field fieldInHierarchy = findFieldInHierarchy(interfaces[i], substring, resolveClass2);
                        if (fieldInHierarchy != null) {
                            constants[decodeSlot] = fieldInHierarchy;
                            return fieldInHierarchy;
                        }
                    }
                }
                if (((Class)o2).getName().equals("java.lang.Object")) {
                    throw new RuntimeException(new StringBuffer().append("NoSuchFieldException in ").append(resolveClass.getName()).append(" ").append(resolveClass2.getName()).append(" ").append(substring).toString());
                }
                o2 = ((Class)o2).getSuperclass();
                // getSuperclass returns null for an interface or primitive owner; the walk then
                // continues from the class resolved by a fixed key instead of stopping.
                if (o2 == null) {
                    o2 = resolveClass(250612702547878L);
                }
            } while (true);
        }
        return (Field)o;
    }
    
    /**
     * The loop rechecks emptiness on each pass, so names that fetch adds while it runs are drained
     * too.
     */
    void drainPending() {
        while (!this.pendingNames.isEmpty()) {
            this.prepare(this.pendingNames.poll());
        }
    }
    
    /**
     * Non-blocking lookup: returns stored bytes, or null after making sure the name is queued for
     * the next drain. A name whose bytes are already stored is never queued again.
     */
    byte[] fetch(final String s) {
        byte[] array = null;
        if (this.cachedBytes.containsKey(s)) {
            array = this.cachedBytes.get(s);
        }
        else if (!this.pendingNames.contains(s)) {
            this.pendingNames.add(s);
        }
        return array;
    }
    
    /**
     * The first character of the site name picks the member kind: four marker characters give
     * instance getter, instance setter, static getter and static setter for the field from
     * resolveField; 'r' gives a virtual method, 'l' a static one, and any other character a
     * special call with the declaring class as caller.
     */
    private static MethodHandle resolveHandle(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String s, final MethodType methodType, final long n) {
        final char char1 = s.charAt(0);
        Method method = null;
        Field field = null;
        MethodHandle target = null;
        try {
            if (char1 == '\u00d3' || char1 == '\u00eb' || char1 == 'A' || char1 == '\u00ca') {
                field = resolveField(n);
                final Class declaringClass = field.getDeclaringClass();
                final String name = field.getName();
                final Class<?> type = field.getType();
                if (char1 == '\u00d3') {
                    target = lookup.findGetter(declaringClass, name, type);
                }
                else if (char1 == '\u00eb') {
                    target = lookup.findSetter(declaringClass, name, type);
                }
                else if (char1 == 'A') {
                    target = lookup.findStaticGetter(declaringClass, name, type);
                }
                else {
                    target = lookup.findStaticSetter(declaringClass, name, type);
                }
            }
            else {
                method = resolveMethod(n);
                final Class declaringClass2 = method.getDeclaringClass();
                final String name2 = method.getName();
                final MethodType methodType2 = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (char1 == 'r') {
                    target = lookup.findVirtual(declaringClass2, name2, methodType2);
                }
                else if (char1 == 'l') {
                    target = lookup.findStatic(declaringClass2, name2, methodType2);
                }
                else {
                    target = lookup.findSpecial(declaringClass2, name2, methodType2, declaringClass2);
                }
            }
            // The site type ends with the long key, which the member does not take; dropArguments
            // adds a long parameter at that last position, so a one-argument target becomes a
            // two-argument handle that ignores its second argument.
            return MethodHandles.dropArguments(target, methodType.parameterCount() - 1, Long.TYPE);
        }
        catch (Exception ex) {
            // A failure is rethrown unchecked, naming the member being linked, or " null " when
            // resolution itself failed.
            throw new RuntimeException(new StringBuilder().append(ex.getClass().getName()).append(" : ").append((field != null) ? field.toString() : ((method != null) ? method.toString() : " null ")).append(" : ").append(ex.toString()).toString());
        }
    }
    
    /**
     * Matches only methods declared in this one class, comparing return and parameter types by
     * identity, so a method taking a subtype or supertype of a listed parameter does not match.
     */
    private static Method findMethodIn(final Class clazz, final String s, final Class clazz2, final int n, final Class[] array) {
        final Method[] declaredMethods = clazz.getDeclaredMethods();
        for (int i = 0; i < declaredMethods.length; ++i) {
            final Method method = declaredMethods[i];
            if (method.getName().equals(s) && method.getReturnType() == clazz2) {
                final Class[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == n) {
                    boolean b = true;
                    for (int j = 0; j < n; ++j) {
                        if (parameterTypes[j] != array[j]) {
                            b = false;
                            break;
                        }
                    }
                    if (b) {
                        return method;
                    }
                }
            }
        }
        return null;
    }
    
    private static Exception unwrap(final Exception ex) {
        return ex;
    }
    
    /**
     * Runs on a site's first invocation; array holds that call's arguments, the last being the
     * long key. It resolves the member, retargets the site so later calls go straight to the
     * resolved handle, then completes this first call by spreading the same arguments into that
     * handle.
     */
    private static Object invokeBootstrap(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String s, final MethodType methodType, final Object[] array) {
        try {
            final MethodHandle resolveHandle = resolveHandle(lookup, mutableCallSite, s, methodType, (long)array[array.length - 1]);
            // explicitCastArguments adapts boxing and reference casts so the handle fits the
            // site's exact type before it is installed.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(resolveHandle, methodType));
            return resolveHandle.asSpreader(Object[].class, array.length).invoke(array);
        }
        catch (Throwable t) {
            // Rethrows whatever the member threw without wrapping, checked exceptions included.
            throw sneakyThrow(t);
        }
    }
    
    /**
     * After the owner key and the name, the slot text lists type keys, each ending in char 8: all
     * but the last are parameter types and the last is the return type. The first walk up the
     * superclass chain checks declared methods only; the second walk checks every interface of
     * each class recursively and throws at java.lang.Object, naming owner, return type, name and
     * parameters.
     */
    private static Method resolveMethod(final long n) {
        final int decodeSlot = decodeSlot(n);
        final Object o = constants[decodeSlot];
        if (o instanceof String) {
            final String s = strings[decodeSlot];
            final int index = s.indexOf(8);
            final Class resolveClass = resolveClass(Long.parseLong(s.substring(0, index), 36));
            final int n2 = index + 1;
            final int index2 = s.indexOf(8, n2);
            final String substring = s.substring(n2, index2);
            // Count the remaining separated entries: parameter types followed by the return type.
            int pos = index2;
            int n3 = -1;
            while (true) {
                ++n3;
                final int n4 = pos + 1;
                pos = s.indexOf(8, n4);
                if (pos <= -1) {
                    break;
                }
            }
            // With three type entries after the name the counting loop leaves n3 at 3, so n5 is 2
            // parameter types, and the third entry, left in resolveClass2 by the next loop, is the
            // return type.
            final int n5 = n3 - 1;
            final Class[] array = new Class[n5];
            int n6 = index2 + 1;
            Class resolveClass2 = null;
            for (int i = 0; i < n3; ++i) {
                final int index3 = s.indexOf(8, n6);
                resolveClass2 = resolveClass(Long.parseLong(s.substring(n6, index3), 36));
                if (i < n5) {
                    array[i] = resolveClass2;
                }
                n6 = index3 + 1;
            }
            Object o2 = resolveClass;
            do {
                final Method methodIn = findMethodIn((Class)o2, substring, resolveClass2, n5, array);
                if (methodIn != null) {
                    constants[decodeSlot] = methodIn;
                    return methodIn;
                }
                // The first walk ends at java.lang.Object or at a null superclass without
                // throwing, leaving the interfaces to the second walk.
                if (((Class)o2).getName().equals("java.lang.Object")) {
                    break;
                }
                o2 = ((Class)o2).getSuperclass();
                if (o2 == null) {
                    resolveClass(250612702547878L);
                    break;
                }
            } while (true);
            o2 = resolveClass;
            do {
                final Class[] interfaces;
                if ((interfaces = ((Class)o2).getInterfaces()) != null) {
                    for (int j = 0; j < interfaces.length; ++j) {
                        final Method methodInHierarchy = findMethodInHierarchy(interfaces[j], substring, resolveClass2, n5, array);
                        if (methodInHierarchy != null) {
                            constants[decodeSlot] = methodInHierarchy;
                            return methodInHierarchy;
                        }
                    }
                }
                if (((Class)o2).getName().equals("java.lang.Object")) {
                    final StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchMethodException in ").append(resolveClass.getName()).append(" ").append(resolveClass2.getName()).append(" ").append(substring).append('(');
                    for (int k = 0; k < n5; ++k) {
                        sb.append(array[k].getName());
                        if (k + 1 < n5) {
                            sb.append(", ");
                        }
                    }
                    sb.append(')');
                    throw new RuntimeException(sb.toString());
                }
                o2 = ((Class)o2).getSuperclass();
                if (o2 == null) {
                    o2 = resolveClass(250612702547878L);
                }
            } while (true);
        }
        return (Method)o;
    }
    
    /**
     * Returns null while the bytes are pending, the name having been queued by fetch. Once bytes
     * exist they are decoded, and the result, either the texture or the Notifications fallback
     * after the error is reported, is cached, so a failed decode is not retried.
     */
    GlTexture loadTexture(final String s) {
        if (this.textures.containsKey(s)) {
            return this.textures.get(s);
        }
        final byte[] fetch = this.fetch(s);
        if (fetch == null) {
            return null;
        }
        GlTexture value;
        try {
            value = new GlTexture(new ByteArrayInputStream(fetch), 9729, PixelFormat.RGBA);
        }
        catch (Exception ex) {
            AppController.reportError(ex);
            value = Notifications.loadTexture(fallbackText(2945, 338686868819837L), false, false);
        }
        this.textures.put(s, value);
        return value;
    }
    
    public TextureCache(final int level) {
        this.pendingNames = new ConcurrentLinkedQueue<String>();
        this.textures = new ConcurrentHashMap<String, GlTexture>();
        this.cachedBytes = new ConcurrentHashMap<String, byte[]>();
        this.level = level;
    }
    
    /**
     * Depth-first search of an interface and its superinterfaces; the first matching declared
     * field wins, in getInterfaces order.
     */
    private static Field findFieldInHierarchy(final Class clazz, final String s, final Class clazz2) {
        final Field declaredField = findDeclaredField(clazz, s, clazz2);
        if (declaredField != null) {
            return declaredField;
        }
        final Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Field fieldInHierarchy = findFieldInHierarchy(interfaces[i], s, clazz2);
                if (fieldInHierarchy != null) {
                    return fieldInHierarchy;
                }
            }
        }
        return null;
    }
    
    // Decodes the string stored in the slot packed into the key and caches it.
    private static int decodeSlot(final long n) {
        // The key packs the slot index in bits 46 and up, a selector in bits 42 to 47 that picks
        // one of 64 offsets from the table below, and six 7-bit values in bits 0 to 41.
        final int n2 = (int)(n >>> 46);
        // Slots already decoded, and slots whose constant is not a String, return at once, so a
        // decoded slot is not decoded again.
        if (TextureCache.strings[n2] != null) {
            return n2;
        }
        final Object o = constants[n2];
        if (!(o instanceof String)) {
            return n2;
        }
        final int n3 = (int)(n >>> 42 & 0x3FL);
        final int n4 = new int[] { 54, 12, 37, 46, 8, 58, 1, 57, 32, 31, 34, 9, 23, 51, 25, 48, 43, 45, 30, 18, 56, 2, 61, 62, 27, 17, 3, 29, 28, 26, 53, 38, 60, 6, 33, 40, 63, 47, 42, 35, 39, 20, 0, 19, 50, 59, 24, 11, 15, 22, 16, 49, 5, 52, 55, 21, 10, 36, 41, 13, 7, 14, 44, 4 }[n3];
        final int[] array = new int[6];
        for (int i = 0; i < array.length; ++i) {
            // Each 7-bit value is lowered by the offset modulo 128: i = 0 reads bits 35 to 41 and
            // i = 5 reads bits 0 to 6; a value of 3 with offset 10 gives -7, corrected to 121.
            int n5 = (int)(n >>> 7 * (5 - i) & 0x7FL) - n4;
            if (n5 < 0) {
                n5 += 128;
            }
            array[i] = n5;
        }
        final char[] charArray = ((String)o).toCharArray();
        for (int j = 0; j < charArray.length; ++j) {
            final int n6 = array[j % array.length];
            // The six values form a repeating key over the characters; a zero key value ends the
            // pass, leaving the remaining characters as they are.
            if (n6 == 0) {
                break;
            }
            charArray[j] ^= (char)n6;
        }
        // The decoded text goes into strings, while constants keeps its String until a resolver
        // replaces it.
        TextureCache.strings[n2] = new String(charArray);
        return n2;
    }
    
    /**
     * Same depth-first interface search as findFieldInHierarchy, but for methods matched exactly
     * by findMethodIn.
     */
    private static Method findMethodInHierarchy(final Class clazz, final String s, final Class clazz2, final int n, final Class[] array) {
        final Method methodIn = findMethodIn(clazz, s, clazz2, n, array);
        if (methodIn != null) {
            return methodIn;
        }
        final Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Method methodInHierarchy = findMethodInHierarchy(interfaces[i], s, clazz2, n, array);
                if (methodInHierarchy != null) {
                    return methodInHierarchy;
                }
            }
        }
        return null;
    }
    
    /**
     * Blocks on ReflectLinker.fetchUrl with three fixed text pieces placed around the name and the
     * level, then stores the result for fetch and loadTexture to pick up.
     */
    void prepare(final String s) {
        final byte[] fetchUrl = ReflectLinker.fetchUrl(prefixText(2942, 338686868819837L) + s + infixText(2943, 338686868819837L) + this.level + suffixText(2944, 338686868819837L));
        this.cachedBytes.put(s, fetchUrl);
    }
    
    /**
     * The initial target collects every argument into an Object[] and passes it, after the bound
     * lookup, site, name and type, to the handle from invokeHandle; that first call is what
     * retargets the site. A failure here is wrapped with the site name and type.
     */
    private static CallSite makeCallSite(final MethodHandles.Lookup lookup, final String s, final MethodType methodType) {
        final MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeHandle().asCollector((Class<?>)Object[].class, methodType.parameterCount()), 0, lookup, mutableCallSite, s, methodType), methodType));
            return mutableCallSite;
        }
        catch (Exception cause) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(s).append(" : ").append(methodType.toString()).toString(), cause);
        }
    }
    
    /**
     * Exact match on name and type identity among the class's own fields; inherited fields are
     * found only through the callers' hierarchy walks.
     */
    private static Field findDeclaredField(final Class clazz, final String s, final Class clazz2) {
        final Field[] declaredFields = clazz.getDeclaredFields();
        for (int i = 0; i < declaredFields.length; ++i) {
            final Field field = declaredFields[i];
            if (field.getName().equals(s) && field.getType() == clazz2) {
                return field;
            }
        }
        return null;
    }
    
    /**
     * Loads the slot's decoded text with Class.forName and caches the Class in constants; a slot
     * already holding a Class returns it directly. A load failure becomes a RuntimeException
     * carrying only the exception's text, not the exception as cause.
     */
    private static Class resolveClass(final long n) {
        Class clazz = null;
        final int decodeSlot = decodeSlot(n);
        final Object o = TextureCache.constants[decodeSlot];
        try {
            if (o instanceof String) {
                clazz = Class.forName(TextureCache.strings[decodeSlot]);
                TextureCache.constants[decodeSlot] = clazz;
                return clazz;
            }
        }
        catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        clazz = (Class)o;
        return clazz;
    }
    
    /**
     * Throws its argument under an unchecked static type so callers can rethrow checked
     * Throwables; the return type only lets call sites write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable exception) throws T {
        throw (T)exception;
    }
    
    /**
     * Each text method owns one CallLinkage cell: its first call builds a call site through
     * bootstrapHandle with textType, and every call invokes that target with its two numbers. This
     * one uses cell 0; prefixText, infixText and suffixText use cells 2, 3 and 4.
     */
    private static String fallbackText(final int n, final long n2) {
        CallLinkage callLinkage = CallLinkage.cells.get(0);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            }
            catch (LinkageError e) {
                // The error is stored in the cell, so every later call rethrows it instead of
                // retrying the link.
                callLinkage = CallLinkage.keep(0, null, e);
            }
        }
        try {
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    
    /**
     * Looks up, once, a static method of this class with the bootstrapType signature, which is
     * also makeCallSite's, and keeps it in cell 1; reflective failures are converted by
     * CallLinkage.failure and stored like linkage errors.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage callLinkage = CallLinkage.cells.get(1);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(1, MethodHandles.lookup().findStatic(TextureCache.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException e) {
                callLinkage = CallLinkage.keep(1, null, CallLinkage.failure(e));
            }
            catch (LinkageError e2) {
                callLinkage = CallLinkage.keep(1, null, e2);
            }
        }
        return (MethodHandle)callLinkage.get();
    }
    
    private static MethodType bootstrapType() {
        final Class<?>[] array = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, array);
    }
    
    /**
     * invokeExact needs this exact type, so the text methods must pass an int and a long.
     */
    private static MethodType textType() {
        final Class<?>[] array = { Integer.TYPE, Long.TYPE };
        return MethodType.methodType(String.class, array);
    }
    
    private static String prefixText(final int n, final long n2) {
        CallLinkage callLinkage = CallLinkage.cells.get(2);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            }
            catch (LinkageError e) {
                callLinkage = CallLinkage.keep(2, null, e);
            }
        }
        try {
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    
    private static String infixText(final int n, final long n2) {
        CallLinkage callLinkage = CallLinkage.cells.get(3);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            }
            catch (LinkageError e) {
                callLinkage = CallLinkage.keep(3, null, e);
            }
        }
        try {
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    
    private static String suffixText(final int n, final long n2) {
        CallLinkage callLinkage = CallLinkage.cells.get(4);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            }
            catch (LinkageError e) {
                callLinkage = CallLinkage.keep(4, null, e);
            }
        }
        try {
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
    
    /**
     * Cell 5 holds the handle makeCallSite installs as each new site's first target; invokeType
     * has the same parameters and return as invokeBootstrap.
     */
    private static MethodHandle invokeHandle() {
        CallLinkage callLinkage = CallLinkage.cells.get(5);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(5, MethodHandles.lookup().findStatic(TextureCache.class, "", invokeType()), null);
            }
            catch (ReflectiveOperationException e) {
                callLinkage = CallLinkage.keep(5, null, CallLinkage.failure(e));
            }
            catch (LinkageError e2) {
                callLinkage = CallLinkage.keep(5, null, e2);
            }
        }
        return (MethodHandle)callLinkage.get();
    }
    
    private static MethodType invokeType() {
        final Class<?>[] array = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
        return MethodType.methodType(Object.class, array);
    }
    
    /**
     * Write-once holder for a lazily built value, or for the LinkageError that prevented it, one
     * per index in cells.
     */
    private static final class CallLinkage
    {
        static final AtomicReferenceArray<CallLinkage> cells;
        final Object value;
        final LinkageError error;
        
        CallLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static CallLinkage keep(final int n, final Object o, final LinkageError linkageError) {
            // compareAndSet from null lets the first stored holder win; a thread that loses the
            // race returns the winner's holder, so all threads share one value or one error.
            CallLinkage.cells.compareAndSet(n, null, new CallLinkage(o, linkageError));
            return CallLinkage.cells.get(n);
        }
        
        /**
         * Rethrows the stored error on every call, so a failed link stays failed.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * Invokes a bootstrap handle with lookup, name and type, and checks that it returned a
         * CallSite whose target type equals the requested type at index 2; Errors pass through and
         * anything else becomes a BootstrapMethodError.
         */
        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * Requires a handle of at least two parameters with a Lookup first, invokes it, and casts
         * the result to the class given at index 2.
         */
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * A LinkageError cause is returned as is; otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to their Error counterparts and
         * anything else to IncompatibleClassChangeError, keeping the original cause.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            error.initCause((ex.getCause() != null) ? ex.getCause() : ex);
            return error;
        }
        
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }
        
        static {
            // Six cells, indices 0 to 5, one for each lazily linked value above.
            cells = new AtomicReferenceArray<CallLinkage>(6);
        }
    }
}
