/*
 * Turns packed long keys into classes, fields and methods, and links call sites to handles built
 * from them. A key's top bits pick one of five slots shared by resolvedCache and decodedStrings.
 * decodeIndex turns a slot's stored text into a readable entry once. resolveClass, resolveField
 * and resolveMethod then parse that entry, search the class hierarchy by reflection and overwrite
 * the slot with the member they find. linkCallSite installs a target that, on the first call, has
 * createHandle build a MethodHandle from the call's name and trailing key, then retargets the site
 * to it. The static initializer and initialize pick string and name translators from a cached
 * configuration value, and decrypt and the translate methods delegate to them.
 */
package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/** Resolves compact symbol tokens used after obfuscation renamed original members. */
public class SymbolResolver {
    /**
     * Fallback key handed to resolveClass when getSuperclass returns null during a hierarchy walk.
     */
    private static final long ROOT_CLASS_HINT = 272862072012928L;
    /**
     * Action codes: createHandle compares the first character of a call site's name against these
     * to choose field access or method kind; any method action other than the static and virtual
     * codes becomes a special call.
     */
    private static final int FIELD_GETTER = 'r';
    private static final int FIELD_SETTER = 'ì';
    private static final int STATIC_GETTER = 'a';
    private static final int STATIC_SETTER = 'Ô';
    private static final int STATIC_METHOD = 'Ù';
    private static final int VIRTUAL_METHOD = 'U';
    /**
     * Per-slot state: each element starts as encoded text, or a ready Class, and is replaced in
     * place by the Class, Field or Method resolved from it, so each slot is searched by reflection
     * only once.
     */
    private static final Object[] resolvedCache = new Object[5];
    /**
     * Null until initialize creates it for configuration values 35 and 36; until then the
     * translate methods return null.
     */
    private static CallSiteBase nameMapper;
    /**
     * Decoded text for each slot; a null element means decodeIndex has not decoded that slot yet.
     */
    private static final String[] decodedStrings = new String[5];
    /**
     * Chosen once by the static initializer; it stays null for configuration values other than 23,
     * 35 and 36, and decrypt then returns null.
     */
    private static SiteBase decryptor;

    static {
        // Fills the tables first because every resolve call reads them. remapTable is assigned
        // here because its field is declared further down, and it must be set before
        // registerMapping runs.
        initTables();
        remapTable = new LinkedHashMap<>();
        try {
            // Configuration 23 always gets a RuntimeDecryptor; for 35 and 36 the choice depends on
            // the license state checked at this moment.
            switch (Config3.getCachedValue()) {
                case 23:
                    decryptor = new RuntimeDecryptor();
                    break;
                case 36:
                case 35:
                    if (AppController.current.isLicensed()) decryptor = new StringSites();
                    else decryptor = new PlainDecryptor();
                    break;
                default:
                    decryptor = null;
                    break;
            }
            // For 35 and 36 without a license, the shared SiteBase flag is switched on and a
            // StringSites is built but not kept, so only the work done by its constructor remains.
            if (Config3.getCachedValue() == 36 || Config3.getCachedValue() == 35) {
                try {
                    if (!AppController.current.isLicensed()) {
                        SiteBase.enabled = true;
                        new StringSites();
                    }
                } catch (RenderException e) {
                    // Rethrows the same RenderException object; passThrough returns its argument
                    // so that the throw statement compiles.
                    throw passThrough(e);
                }
            }

        } catch (RenderException e) {
            throw passThrough(e);
        }
    }

    // Decodes the table entry addressed by the key once and returns its index.
    private static int decodeIndex(long key) {
        // Bits 46 and up pick the slot, so keys must keep that value between 0 and 4 or the array
        // reads throw ArrayIndexOutOfBoundsException; a slot that is already decoded returns at
        // once.
        int packedIndex = (int) (key >>> 46);
        if (null != decodedStrings[packedIndex]) return packedIndex;

        // Only String slots are decoded; a slot already holding a Class, Field or Method leaves
        // decodedStrings unchanged and just returns the index.
        Object obj = resolvedCache[packedIndex];
        if (obj instanceof String) {
            // Bits 42 to 47, two of which it shares with the slot index, give a value from 0 to 63
            // that the table below maps to a seed; 63 falls to the default.
            int keyIndex = (int) (key >>> 42 & 63L);
            int mask;
            switch (keyIndex) {
                case 0:
                    mask = 32;
                    break;
                case 1:
                    mask = 39;
                    break;
                case 2:
                    mask = 55;
                    break;
                case 3:
                    mask = 35;
                    break;
                case 4:
                    mask = 41;
                    break;
                case 5:
                    mask = 57;
                    break;
                case 6:
                    mask = 15;
                    break;
                case 7:
                    mask = 51;
                    break;
                case 8:
                    mask = 18;
                    break;
                case 9:
                    mask = 44;
                    break;
                case 10:
                    mask = 29;
                    break;
                case 11:
                    mask = 20;
                    break;
                case 12:
                    mask = 52;
                    break;
                case 13:
                    mask = 27;
                    break;
                case 14:
                    mask = 45;
                    break;
                case 15:
                    mask = 46;
                    break;
                case 16:
                    mask = 3;
                    break;
                case 17:
                    mask = 53;
                    break;
                case 18:
                    mask = 14;
                    break;
                case 19:
                    mask = 17;
                    break;
                case 20:
                    mask = 34;
                    break;
                case 21:
                    mask = 33;
                    break;
                case 22:
                    mask = 59;
                    break;
                case 23:
                    mask = 40;
                    break;
                case 24:
                    mask = 37;
                    break;
                case 25:
                    mask = 31;
                    break;
                case 26:
                    mask = 4;
                    break;
                case 27:
                    mask = 54;
                    break;
                case 28:
                    mask = 28;
                    break;
                case 29:
                    mask = 26;
                    break;
                case 30:
                    mask = 38;
                    break;
                case 31:
                    mask = 7;
                    break;
                case 32:
                    mask = 21;
                    break;
                case 33:
                    mask = 48;
                    break;
                case 34:
                    mask = 63;
                    break;
                case 35:
                    mask = 60;
                    break;
                case 36:
                    mask = 49;
                    break;
                case 37:
                    mask = 2;
                    break;
                case 38:
                    mask = 47;
                    break;
                case 39:
                    mask = 61;
                    break;
                case 40:
                    mask = 10;
                    break;
                case 41:
                    mask = 8;
                    break;
                case 42:
                    mask = 16;
                    break;
                case 43:
                    mask = 58;
                    break;
                case 44:
                    mask = 19;
                    break;
                case 45:
                    mask = 25;
                    break;
                case 46:
                    mask = 6;
                    break;
                case 47:
                    mask = 1;
                    break;
                case 48:
                    mask = 62;
                    break;
                case 49:
                    mask = 12;
                    break;
                case 50:
                    mask = 13;
                    break;
                case 51:
                    mask = 0;
                    break;
                case 52:
                    mask = 11;
                    break;
                case 53:
                    mask = 42;
                    break;
                case 54:
                    mask = 5;
                    break;
                case 55:
                    mask = 23;
                    break;
                case 56:
                    mask = 43;
                    break;
                case 57:
                    mask = 56;
                    break;
                case 58:
                    mask = 36;
                    break;
                case 59:
                    mask = 50;
                    break;
                case 60:
                    mask = 30;
                    break;
                case 61:
                    mask = 9;
                    break;
                case 62:
                    mask = 24;
                    break;
                default:
                    mask = 22;
            }
            //Split the key into 7-bit segments, subtract the mask, handle negative values, generate the seed array.
            final int seed = mask;
            int[] masks = new int[6];

            for (int i = 0; i < masks.length; i++) {
                int shift = 7 * (masks.length - (i + 1));
                // Group 0 is read from bits 35 to 41 and group 5 from bits 0 to 6, so bits 0 to 41
                // feed the six values. Example: a group holding 10 with seed 32 gives -22, which
                // wraps to 106.
                int maskValue = (int) (key >>> shift & 127L) - seed;
                if (maskValue < 0) {
                    maskValue += 128;
                }
                masks[i] = maskValue;
            }

            //XOR cycles; break on zero seed.
            String str = (String) obj;
            // The six values repeat along the text, so the character at index 6 uses the first
            // value again.
            char[] array = str.toCharArray();
            for (int i = 0; i < array.length; i++) {
                int maskIndex = i % masks.length;
                int seedByte = masks[maskIndex];
                // A zero value stops the loop, so every character from that position on keeps its
                // stored form.
                if (seedByte == 0) {
                    break;
                }
                array[i] = (char) (array[i] ^ seedByte);
            }

            // Storing the result here is what lets the early return above skip decoding for this
            // slot on later calls.
            decodedStrings[packedIndex] = new String(array);
        }

        return packedIndex;
    }

    /**
     * Slot 1 starts resolved as int.class with its decoded name already filled in, so decodeIndex
     * returns early for it and resolveClass hands back the Class directly; the other slots start
     * as text for decodeIndex.
     */
    private static void initTables() {
        resolvedCache[0] = "";
        resolvedCache[1] = int.class;
        decodedStrings[1] = "java/lang/Integer";
        resolvedCache[2] = "";
        resolvedCache[3] = "";
        resolvedCache[4] = "";
    }

    /**
     * A slot still holding text is loaded with Class.forName on its decoded name and then replaced
     * by the Class; a load failure becomes a RuntimeException carrying the failure's text.
     */
    private static Class resolveClass(long typeIndex) {
        Class clazz;
        int idx = decodeIndex(typeIndex);

        Object cached = resolvedCache[idx];
        try {
            if (cached instanceof String) {
                clazz = Class.forName(decodedStrings[idx]);
                resolvedCache[idx] = clazz;
                return clazz;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        // A slot that is already resolved is cast to Class, so a slot holding a Field or Method
        // would throw ClassCastException here.
        clazz = (Class) cached;

        return clazz;
    }

    /**
     * Resolves the field once, then serves the cached Field. The search checks a class's own
     * declared fields, then each of its interfaces depth-first, then moves to the superclass, so a
     * match nearer the owner wins.
     */
    private static Field resolveField(long typeIndex) {
        int idx = decodeIndex(typeIndex);

        Object cached = resolvedCache[idx];
        if (cached instanceof String) {
            // Entry: owner key, field name and type key, separated by '\b'; keys are base 36.
            String entry = decodedStrings[idx];
            int nameStart = entry.indexOf(8);
            // Keys are parsed in radix 36, so an owner key written 1z stands for 1*36+35 = 71.
            Class owner = resolveClass(Long.parseLong(entry.substring(0, nameStart), 36));
            nameStart++;
            int nameEnd = entry.indexOf(8, nameStart);
            String name = entry.substring(nameStart, nameEnd);
            // The type key runs from after the second separator to the end of the entry, with no
            // trailing separator.
            Class type = resolveClass(Long.parseLong(entry.substring(nameEnd + 1), 36));
            Class clz = owner;
            do {
                Field field = findField(clz, name, type);
                if (null != field) {
                    resolvedCache[idx] = field;
                    return field;
                }

                Class[] interfaces = clz.getInterfaces();
                if (null != interfaces) {
                    for (int i = 0; i < interfaces.length; i++) {
                        field = searchFieldInInterfaces(interfaces[i], name, type);
                        if (null != field) {
                            resolvedCache[idx] = field;
                            return field;
                        }
                    }
                }

                // Reaching java.lang.Object without a match ends the search with a
                // RuntimeException naming the owner, the type and the field.
                if (clz.getName().equals("java.lang.Object")) {
                    StringBuffer msg = new StringBuffer();
                    msg.append("NoSuchFieldException in ");
                    msg.append(owner.getName());
                    msg.append(" ");
                    msg.append(type.getName());
                    msg.append(" ");
                    msg.append(name);
                    throw new RuntimeException(msg.toString());
                }

                clz = clz.getSuperclass();
                // getSuperclass gives null for interfaces and primitives, so the walk continues
                // from the class behind ROOT_CLASS_HINT instead of failing on clz.getName.
                if (null == clz) {
                    clz = resolveClass(ROOT_CLASS_HINT);
                }
            } while (true);
        }

        return (Field) cached;
    }

    /**
     * Returns the first declared method of owner with the given name, exactly the given return
     * type and the same parameter classes in each position, or null. Inherited methods are not
     * seen, since getDeclaredMethods covers only owner itself.
     */
    private static Method findMethod(Class owner, String name, Class returnType, int pCount, Class[] pTypes) {
        Method method = null;
        Method[] methods = owner.getDeclaredMethods();

        for (Method m : methods) {
            // Types are compared by identity, so a subtype or boxed type does not match; pTypes
            // must hold at least pCount elements.
            if (m.getName().equals(name) && m.getReturnType() == returnType) {
                Class[] mpTypes = m.getParameterTypes();
                if (mpTypes.length == pCount) {
                    boolean bIdentical = true;
                    for (int i = 0; i < pCount; i++) {
                        if (mpTypes[i] != pTypes[i]) {
                            bIdentical = false;
                            break;
                        }
                    }
                    if (bIdentical) {
                        method = m;
                        break;
                    }
                }
            }
        }

        return method;
    }

    /**
     * Searches depth-first over the interface and its superinterfaces, returning the first match
     * or null.
     */
    private static Method searchMethodInInterfaces(Class intf, String name, Class returnType, int pCount, Class[] pTypes) {
        Class[] interfaces;

        Method m = findMethod(intf, name, returnType, pCount, pTypes);
        if (null != m) return m;
        interfaces = intf.getInterfaces();
        if (null != interfaces) {
            for (int i = 0; i < interfaces.length; i++) {
                m = searchMethodInInterfaces(interfaces[i], name, returnType, pCount, pTypes);
                // Stops at the first superinterface branch that finds a match; if none does, m
                // holds the last branch's null.
                if (null != m) break;
            }
        }

        return m;
    }

    /**
     * Scans only owner's own declared fields for an exact name and type match, returning the first
     * one or null.
     */
    private static Field findField(Class owner, String name, Class type) {
        Field field = null;
        Field[] fields = owner.getDeclaredFields();
        for (Field f : fields) {
            if (f.getName().equals(name) && f.getType() == type) {
                field = f;
                break;
            }
        }

        return field;
    }

    /**
     * Same depth-first search as searchMethodInInterfaces, applied to fields.
     */
    private static Field searchFieldInInterfaces(Class intf, String name, Class type) {
        Class[] interfaces;

        Field f = findField(intf, name, type);
        if (null != f) return f;
        interfaces = intf.getInterfaces();
        if (null != interfaces) {
            for (int i = 0; i < interfaces.length; i++) {
                f = searchFieldInInterfaces(interfaces[i], name, type);
                if (null != f) break;
            }
        }

        return f;
    }

    /**
     * Resolves the method once and caches it in the slot. The first pass checks the declared
     * methods of each class from the owner up to java.lang.Object. The second pass checks the
     * interfaces of each of those classes. Only if both miss does it throw a RuntimeException
     * showing the expected signature.
     */
    private static Method resolveMethod(long typeIndex) {
        int idx = decodeIndex(typeIndex);

        Object cached = resolvedCache[idx];
        if (cached instanceof String) {
            // Entry: owner key and method name, then the parameter keys and the return key, separated by '\b'.
            String entry = decodedStrings[idx];
            int nameStart = entry.indexOf(8);
            Class class_owner = resolveClass(Long.parseLong(entry.substring(0, nameStart), 36));
            nameStart++;
            int nameEnd = entry.indexOf(8, nameStart);
            String method_name = entry.substring(nameStart, nameEnd);

            // Counts the type keys after the name; the last one is the return type.
            int typeCount = -1;
            // Every type key, the last one included, ends with a separator. For owner, name, P and
            // R each followed by one, the loop counts two keys, pTypes gets length 1 and the
            // return type is R.
            int pos = nameEnd;
            do {
                typeCount++;
                pos++;
            } while ((pos = entry.indexOf(8, pos)) > -1);

            // Precondition: at least one type key, the return type, follows the name; with zero
            // keys this length would be -1, which throws NegativeArraySizeException.
            Class[] pTypes = new Class[typeCount - 1];

            Class pType = null;
            int start = nameEnd + 1;
            for (int i = 0; i < typeCount; i++) {
                int end = entry.indexOf(8, start);
                pType = resolveClass(Long.parseLong(entry.substring(start, end), 36));
                // After the loop, pType holds the last key's class, which serves as the return
                // type; the earlier keys fill pTypes in order.
                if (i < pTypes.length) {
                    pTypes[i] = pType;
                }
                start = end + 1;
            }

            Class clz = class_owner;
            do {
                Method method = findMethod(clz, method_name, pType, pTypes.length, pTypes);
                if (null != method) {
                    resolvedCache[idx] = method;
                    return method;
                }
                if (clz.getName().equals("java.lang.Object")) break;
                clz = clz.getSuperclass();
                // When getSuperclass returns null, as for an interface owner, the first pass ends
                // after this class.
                if (null == clz) {
                    resolveClass(ROOT_CLASS_HINT);
                    break;
                }
            } while (true);

            // The second pass restarts at the owner, so interfaces are searched only after every
            // class in the chain has missed.
            clz = class_owner;
            do {
                Class[] interfaces = clz.getInterfaces();
                if (null != interfaces) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method method = searchMethodInInterfaces(interfaces[i], method_name, pType, pTypes.length, pTypes);
                        if (null != method) {
                            resolvedCache[idx] = method;
                            return method;
                        }
                    }
                }
                if (clz.getName().equals("java.lang.Object")) break;
                clz = clz.getSuperclass();
                if (null == clz) {
                    clz = resolveClass(ROOT_CLASS_HINT);
                }
            } while (true);

            // Message example: owner Foo, return int, name bar and parameters String and long give
            // NoSuchMethodException in Foo int bar(java.lang.String, long).
            StringBuffer msg = new StringBuffer();
            msg.append("NoSuchMethodException in ");
            msg.append(class_owner.getName());
            msg.append(" ");
            msg.append(pType.getName());
            msg.append(" ");
            msg.append(method_name);
            msg.append("(");
            for (int i = 0; i < pTypes.length; i++) {
                msg.append(pTypes[i].getName());
                if (i + 1 < pTypes.length) {
                    msg.append(", ");
                }
            }
            msg.append(")");
            throw new RuntimeException(msg.toString());
        }

        return (Method) cached;
    }

    /**
     * Hands the value to the decryptor chosen at class load, or returns null when none was chosen.
     */
    public static String decrypt(String value) {
        try {
            return null == decryptor ? null : decryptor.decrypt(value);
        } catch (RenderException e) {
            throw passThrough(e);
        }
    }

    /**
     * Looks up the value stored by registerMapping under the class's binary name; returns null for
     * a null class or a name that was never registered.
     */
    @Nullable
    public static String translateClassName(Class<?> clz) {
        try {
            return null == clz ? null : (String) remapTable.get(clz.getName());
        } catch (RenderException e) {
            throw passThrough(e);
        }
    }

    /**
     * Returns null until initialize has created the mapper; otherwise returns the mapper's answer
     * for this class and index.
     */
    @Nullable
    public static String translateFieldName(Class clz, String index) {
        try {
            return null == nameMapper ? null : nameMapper.mapFieldName(clz, index);
        } catch (RenderException e) {
            throw passThrough(e);
        }
    }

    /**
     * Same contract as translateFieldName, applied to method names.
     */
    @Nullable
    public static String translateMethodName(Class clz, String index) {
        try {
            return null == nameMapper ? null : nameMapper.mapMethodName(clz, index);
        } catch (RenderException e) {
            throw passThrough(e);
        }
    }

    /**
     * Filled by registerMapping and read by translateClassName; a repeated key replaces the
     * earlier value.
     */
    private static final Map<String, String> remapTable;

    /**
     * Both strings are rewritten by a character replacement before they are stored, so
     * translateClassName finds an entry only when the class name equals the rewritten key. The
     * original pair is also passed on to Strings.scm.
     */
    public static void registerMapping(String from, String to) {
        // Each replace argument comes from its own lazily linked decodeSite call site.
        remapTable.put(from.replace(decodeSite0(8127, 281611092793122L), decodeSite1(8128, 281611092793122L)), to.replace(decodeSite2(8129, 281611092793122L), decodeSite3(8130, 281611092793122L)));
        Strings.scm(from, to);
    }

    /**
     * Creates and initializes the name mapper for configuration values 35 and 36; other values
     * leave it as it was. Each matching call builds a new mapper that replaces any earlier one.
     */
    public static void initialize() {
        try {
            switch (Config3.getCachedValue()) {
                case 36:
                case 35:
                    nameMapper = new LinkedStrings();
                    break;
            }
            if (nameMapper != null) nameMapper.init();
        } catch (RenderException e) {
            throw passThrough(e);
        }
    }

    /**
     * One-shot cells that cache each lazily linked handle or call site, or the LinkageError from
     * linking it, so a failure is rethrown on every later use rather than retried. Cell 0 holds
     * bootstrapHandle's handle, cell 2 holds siteBootstrap's, and cells 1, 3, 4 and 5 hold the
     * call sites of decodeSite0 to decodeSite3.
     */
    private static final class CallSiteLinkage {
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first of several racing threads store a value; every caller
         * then reads back that stored cell, so all threads share one result even if their own
         * attempt differed.
         */
        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        /**
         * Throws the cached error on every call instead of returning a value.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Runs a bootstrap and checks that the result is a CallSite whose target type equals
         * args[2]; this check is what lets callers use invokeExact with that type. Errors pass
         * through unchanged, and any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable ignored) {
                throw new BootstrapMethodError(ignored);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters whose first is a Lookup, runs it, then
         * passes the result through an identity handle of type args[2] to convert it to that type.
         */
        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable ignored) {
                throw new BootstrapMethodError(ignored);
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError. A cause that is already a
         * LinkageError is returned as is. Otherwise the later checks override the generic
         * IncompatibleClassChangeError, and the new error's cause is the original cause or, if
         * there is none, the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException ignored) {
            if (ignored.getCause() instanceof LinkageError) return (LinkageError) ignored.getCause();
            LinkageError error = new IncompatibleClassChangeError(ignored.getMessage());
            if (ignored instanceof IllegalAccessException) error = new IllegalAccessError(ignored.getMessage());
            if (ignored instanceof NoSuchMethodException) error = new NoSuchMethodError(ignored.getMessage());
            if (ignored instanceof NoSuchFieldException) error = new NoSuchFieldError(ignored.getMessage());
            error.initCause(ignored.getCause() == null ? ignored : ignored.getCause());
            return error;
        }

        /**
         * Throws any throwable, checked ones included, without wrapping; the RuntimeException
         * return type lets callers write throw pass(...) so the compiler sees that the path ends.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Same unchecked rethrow as CallSiteLinkage.pass, used by invokeBootstrap.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    private static RenderException passThrough(RenderException error) {
        return error;
    }

    // Bootstrap: links a mutable call site whose first call resolves the real target.
    private static CallSite linkCallSite(MethodHandles.Lookup lookup, String methodName, MethodType methodType) {
        // The placeholder target collects all call arguments into an Object[] and prepends the
        // lookup, the site itself, the name and the type, so the first call reaches a method
        // shaped like bootstrapType; explicitCastArguments then fits it to the site's own type.
        MutableCallSite callSite = new MutableCallSite(methodType);
        try {
            callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandle()
                    .asCollector(Object[].class, methodType.parameterCount()), 0, lookup, callSite, methodName, methodType), methodType));
            return callSite;
        } catch (Exception e) {
            // A failure becomes a RuntimeException whose message holds the name and the method
            // type, with the original exception as its cause.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(methodName).append(" : ")
                    .append(methodType.toString()).toString(), e);
        }
    }

    /**
     * Runs on a site's first call. It builds the real handle from the trailing long argument, then
     * retargets the site so that later calls skip this step. It then completes the pending call by
     * spreading args back into the new handle. The last argument must be a boxed Long, and any
     * throwable is rethrown as is.
     */
    private static Object invokeBootstrap(
            MethodHandles.Lookup lookup,
            MutableCallSite callSite,
            String methodName,
            MethodType methodType,
            Object[] args
    ) {
        try {
            MethodHandle methodHandle = createHandle(lookup, callSite, methodName, methodType, ((Long) args[args.length - 1]).longValue());
            callSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, methodType));
            return methodHandle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Lazily finds the static bootstrap method of this class with the type from bootstrapType and
     * caches it in cell 0; a lookup failure is cached too and rethrown on each call.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage in = CallSiteLinkage.cells.get(0);
        if (in == null) try {
            in = CallSiteLinkage.keep(0, java.lang.invoke.MethodHandles.lookup().findStatic(SymbolResolver.class, "", bootstrapType()), null);
        } catch (ReflectiveOperationException failed) {
            in = CallSiteLinkage.keep(0, null, CallSiteLinkage.failure(failed));
        } catch (LinkageError bad) {
            in = CallSiteLinkage.keep(0, null, bad);
        }
        return (MethodHandle) in.get();
    }

    /**
     * The parameter list matches invokeBootstrap's: Lookup, MutableCallSite, String, MethodType
     * and the collected Object[] arguments, returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] p = new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, p);
    }

    /**
     * Links its call site once into cell 1 through siteBootstrap, then calls the site's target
     * with slot and seed. invokeExact needs the (int, long)String type, which CallSiteLinkage.site
     * has already checked.
     */
    private static String decodeSite0(int slot, long seed) {
        CallSiteLinkage in = CallSiteLinkage.cells.get(1);
        if (in == null) try {
            in = CallSiteLinkage.keep(1, CallSiteLinkage.site(siteBootstrap(), java.lang.invoke.MethodHandles.lookup(), "", siteStringType()), null);
        } catch (LinkageError bad) {
            in = CallSiteLinkage.keep(1, null, bad);
        }
        try {
            return (String) ((CallSite) in.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable failed) {
            // Any failure from the target propagates as thrown, without wrapping.
            throw CallSiteLinkage.pass(failed);
        }
    }

    /**
     * Caches in cell 2 the static site bootstrap of this class, typed by siteBootstrapType; its
     * failures are cached and rethrown in the same way as bootstrapHandle's.
     */
    private static MethodHandle siteBootstrap() {
        CallSiteLinkage in = CallSiteLinkage.cells.get(2);
        if (in == null) try {
            in = CallSiteLinkage.keep(2, java.lang.invoke.MethodHandles.lookup().findStatic(SymbolResolver.class, "", siteBootstrapType()), null);
        } catch (ReflectiveOperationException failed) {
            in = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(failed));
        } catch (LinkageError bad) {
            in = CallSiteLinkage.keep(2, null, bad);
        }
        return (MethodHandle) in.get();
    }

    /**
     * Standard call-site bootstrap shape: a Lookup, a name and a MethodType go in, and a CallSite
     * comes out.
     */
    private static MethodType siteBootstrapType() {
        Class<?>[] p = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, p);
    }

    /**
     * The type every decodeSite target must have: an int slot and a long seed go in, and a String
     * comes out.
     */
    private static MethodType siteStringType() {
        Class<?>[] p = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, p);
    }

    /**
     * Same pattern as decodeSite0, with its own call site cached in cell 3.
     */
    private static String decodeSite1(int slot, long seed) {
        CallSiteLinkage in = CallSiteLinkage.cells.get(3);
        if (in == null) try {
            in = CallSiteLinkage.keep(3, CallSiteLinkage.site(siteBootstrap(), java.lang.invoke.MethodHandles.lookup(), "", siteStringType()), null);
        } catch (LinkageError bad) {
            in = CallSiteLinkage.keep(3, null, bad);
        }
        try {
            return (String) ((CallSite) in.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable failed) {
            throw CallSiteLinkage.pass(failed);
        }
    }

    /**
     * Same pattern as decodeSite0, with its own call site cached in cell 4.
     */
    private static String decodeSite2(int slot, long seed) {
        CallSiteLinkage in = CallSiteLinkage.cells.get(4);
        if (in == null) try {
            in = CallSiteLinkage.keep(4, CallSiteLinkage.site(siteBootstrap(), java.lang.invoke.MethodHandles.lookup(), "", siteStringType()), null);
        } catch (LinkageError bad) {
            in = CallSiteLinkage.keep(4, null, bad);
        }
        try {
            return (String) ((CallSite) in.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable failed) {
            throw CallSiteLinkage.pass(failed);
        }
    }

    /**
     * Same pattern as decodeSite0, with its own call site cached in cell 5.
     */
    private static String decodeSite3(int slot, long seed) {
        CallSiteLinkage in = CallSiteLinkage.cells.get(5);
        if (in == null) try {
            in = CallSiteLinkage.keep(5, CallSiteLinkage.site(siteBootstrap(), java.lang.invoke.MethodHandles.lookup(), "", siteStringType()), null);
        } catch (LinkageError bad) {
            in = CallSiteLinkage.keep(5, null, bad);
        }
        try {
            return (String) ((CallSite) in.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable failed) {
            throw CallSiteLinkage.pass(failed);
        }
    }

    /**
     * Chooses the access kind from the first character of the name and resolves the member from
     * symbolOperand. It returns a handle that also takes and ignores a trailing long, so it
     * matches call sites that pass the key last.
     */
    private static MethodHandle createHandle(
            MethodHandles.Lookup lookup,
            MutableCallSite callSite,
            String methodName,
            MethodType methodType,
            long symbolOperand
    ) {
        int actionType = methodName.charAt(0);
        Field resolvedField = null;
        Method resolvedMethod = null;

        try {
            MethodHandle methodHandle;
            // The four field codes lead to resolveField; any other character is treated as a
            // method action.
            if (actionType == FIELD_GETTER || actionType == FIELD_SETTER ||
                    actionType == STATIC_GETTER || actionType == STATIC_SETTER) {
                resolvedField = resolveField(symbolOperand);
                Class fieldOwner = resolvedField.getDeclaringClass();
                String fieldName = resolvedField.getName();
                Class fieldType = resolvedField.getType();

                switch (actionType) {
                    case FIELD_GETTER:
                        methodHandle = lookup.findGetter(fieldOwner, fieldName, fieldType);
                        break;
                    case FIELD_SETTER:
                        methodHandle = lookup.findSetter(fieldOwner, fieldName, fieldType);
                        break;
                    case STATIC_GETTER:
                        methodHandle = lookup.findStaticGetter(fieldOwner, fieldName, fieldType);
                        break;
                    // The outer condition leaves STATIC_SETTER as the only code that reaches
                    // default.
                    default:
                        methodHandle = lookup.findStaticSetter(fieldOwner, fieldName, fieldType);
                        break;
                }
            } else {
                resolvedMethod = resolveMethod(symbolOperand);
                Class methodOwner = resolvedMethod.getDeclaringClass();
                String callableName = resolvedMethod.getName();
                MethodType callableType = MethodType.methodType(
                        resolvedMethod.getReturnType(),
                        resolvedMethod.getParameterTypes()
                );

                // Codes other than VIRTUAL_METHOD and STATIC_METHOD get findSpecial with the owner
                // as the calling class, which requires the lookup to have private access in that
                // owner.
                if (actionType == VIRTUAL_METHOD) {
                    methodHandle = lookup.findVirtual(methodOwner, callableName, callableType);
                } else if (actionType == STATIC_METHOD) {
                    methodHandle = lookup.findStatic(methodOwner, callableName, callableType);
                } else {
                    methodHandle = lookup.findSpecial(methodOwner, callableName, callableType, methodOwner);
                }
            }

            // Example: a getter handle typed (Owner)Type, for a site typed (Owner, long)Type, gets
            // the long inserted at index 1, the site's last position, and becomes (Owner,
            // long)Type.
            return MethodHandles.dropArguments(methodHandle, methodType.parameterCount() - 1, long.class);
        } catch (Exception firstFailure) {
            // Any failure, including a RuntimeException from resolveField or resolveMethod, is
            // rewrapped with its class name, the resolved member or " null " if none was resolved
            // yet, and its text.
            StringBuilder failureDetails = new StringBuilder();
            failureDetails.append(firstFailure.getClass().getName())
                    .append(" : ")
                    .append(resolvedField != null ? resolvedField.toString() : resolvedMethod != null ? resolvedMethod.toString() : " null ")
                    .append(" : ")
                    .append(firstFailure.toString());
            throw new RuntimeException(failureDetails.toString());
        }
    }
}
