/*
 * Holds one text value and an enabled toggle, writes both into a Gson JsonObject and reads them
 * back, and serves the toggle through ItemFilter's methods. The JSON keys and the value prefix
 * come from stringSite0 to stringSite8. On first use, each of these links a CallSite, caches it in
 * CallSiteLinkage.cells, and then invokes it with an int and a long. Member lookups run from
 * bootstrap to invokeBootstrap to resolveHandle, which uses resolveField and resolveMethod, which
 * use resolveClass and decodeIndex. All of them share the static cache and names arrays slot by
 * slot, so the static initializer must run initNames before any key is decoded.
 */
package app.linkage;

import com.google.gson.JsonObject;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * The enabled field backs setToggled, isToggled, toggle and isEnabled alike, so a change through
 * any one is seen by the others.
 */
public class Setting implements ItemFilter {
    /**
     * Per-slot resolution state: a String entry means the slot is not yet resolved, and
     * resolveClass, resolveField or resolveMethod replace it with the Class, Field or Method they
     * find.
     */
    private static final Object[] cache;
    /**
     * Decoded text for each slot, filled lazily by decodeIndex; a non-null entry means the slot
     * has already been decoded and is never decoded again.
     */
    private static final String[] names;

    /**
     * Returned as is by toString and getValue and replaced by fromJson when its key is present.
     */
    private String value;
    /**
     * Defaults to true, so a new Setting, and one read from JSON that lacks the toggle key, both
     * stay enabled.
     */
    private boolean enabled = true;

    /**
     * Starts at 0; the static initializer below changes it, and setFlag can overwrite it at any
     * time.
     */
    private static int flag;

    static {
        // Both arrays have five slots, so every key handed to decodeIndex must carry a slot number
        // from 0 to 4 in its top bits.
        cache = new Object[5];
        names = new String[5];
        // Must come before any lookup, because decodeIndex and resolveClass read the entries
        // seeded here.
        initNames();
        // With flag still 0, checkFlag returns 123, which is nonzero, so flag becomes 19 once the
        // class is initialized.
        if (checkFlag() != 0) {
            setFlag(19);
        }
    }

    private static MethodHandle resolveHandle(final MethodHandles.Lookup lookup, final MutableCallSite callSite, final String s, final MethodType methodType, final long n) {
        final char char1 = s.charAt(0);
        Field field = null;
        Method method = null;
        try {
            final MethodHandle methodHandle;
            if (char1 == 'm' || char1 == 's' || char1 == '\u00d2' || char1 == 'E') {
                field = resolveField(n);
                final Class<?> declaringClass = field.getDeclaringClass();
                final String name = field.getName();
                final Class<?> type = field.getType();
                if (char1 == 'm') {
                    methodHandle = lookup.findGetter(declaringClass, name, type);
                }
                else if (char1 == 's') {
                    methodHandle = lookup.findSetter(declaringClass, name, type);
                }
                else if (char1 == '\u00d2') {
                    methodHandle = lookup.findStaticGetter(declaringClass, name, type);
                }
                else {
                    methodHandle = lookup.findStaticSetter(declaringClass, name, type);
                }
            }
            else {
                method = resolveMethod(n);
                final Class<?> declaringClass2 = method.getDeclaringClass();
                final String name2 = method.getName();
                // Builds the exact type from the reflected return and parameter types, so the
                // lookup binds the same overload that resolveMethod matched.
                final MethodType methodType2 = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (char1 == '\u00db') {
                    methodHandle = lookup.findVirtual(declaringClass2, name2, methodType2);
                }
                else if (char1 == '\u00ba') {
                    methodHandle = lookup.findStatic(declaringClass2, name2, methodType2);
                }
                else {
                    // Passing the declaring class as the special caller means the lookup must have
                    // private access to that class, or findSpecial throws.
                    methodHandle = lookup.findSpecial(declaringClass2, name2, methodType2, declaringClass2);
                }
            }
            // The call-site type ends with the long key, so an ignored long is inserted at that
            // last position. For example, a getter of type (Owner)T called through a site of type
            // (Owner,long)T becomes (Owner,long)T.
            return MethodHandles.dropArguments(methodHandle, methodType.parameterCount() - 1, new Class[] { Long.TYPE });
        }
        catch (final Exception ex) {
            // The message joins the exception class, the field or method found so far (or " null "
            // if neither was found) and the exception text; the original exception is not attached
            // as a cause.
            final StringBuilder sb = new StringBuilder();
            sb.append(ex.getClass().getName());
            sb.append(" : ");
            sb.append((field != null) ? field.toString() : ((method != null) ? method.toString() : " null "));
            sb.append(" : ");
            sb.append(ex.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Writes two properties. The value is passed through TextCodec.encode and prefixed with the
     * stringSite0 result under the stringSite1 key, and the flag goes under the stringSite2 key.
     * fromJson expects exactly this shape.
     */
    public JsonObject toJson() {
        final JsonObject object = new JsonObject();
        // If value is null it is handed to TextCodec.encode as null; what that yields depends on
        // TextCodec.
        final String encoded = stringSite0(1134, 348777087217524L) + TextCodec.encode(this.value);
        object.addProperty(stringSite1(1135, 348777087217524L), encoded);
        object.addProperty(stringSite2(1136, 348777087217524L), Boolean.valueOf(this.enabled));
        return object;
    }

    @Override
    public String toString() {
        return this.value;
    }

    /**
     * Loads the class for the slot picked by key n on first use with Class.forName and the decoded
     * names entry, then caches it. A slot that already holds a Class, such as slot 1 with
     * int.class, is returned without loading.
     */
    private static Class resolveClass(final long n) {
        final int index = decodeIndex(n);
        final Object o = Setting.cache[index];
        try {
            if (o instanceof String) {
                final Class<?> forName = Class.forName(Setting.names[index]);
                Setting.cache[index] = forName;
                return forName;
            }
        }
        catch (final Exception ex) {
            // Loading failures such as ClassNotFoundException surface as a RuntimeException that
            // carries only the original's text.
            throw new RuntimeException(ex.toString());
        }
        return (Class) o;
    }

    @Override
    public void setToggled(final boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Only value is set; enabled keeps its default of true.
     */
    public Setting(final String value) {
        this.value = value;
    }

    /**
     * Inverts the flag into a code: it returns 0 when flag is nonzero and 123 when flag is 0.
     */
    public static int checkFlag() {
        try {
            return (getFlag() != 0) ? 0 : 123;
        }
        catch (final HookException ex) {
            throw passThrough(ex);
        }
    }

    /**
     * Reverses toJson. Each property is read only when its key is present, so a missing key leaves
     * that field unchanged. A prefixed value is split on the stringSite6 result, which
     * String.split treats as a regular expression, and the part at index 1 is decoded. The text
     * must therefore contain that separator, or the index-1 access throws.
     */
    public void fromJson(final JsonObject obj) {
        try {
            if (obj.get(stringSite3(1137, 348777087217524L)) != null) {
                this.value = obj.get(stringSite4(1138, 348777087217524L)).getAsString();
                // Values without the prefix are kept verbatim, so plain text written by other code
                // is accepted.
                if (this.value.startsWith(stringSite5(1139, 348777087217524L))) {
                    this.value = TextCodec.decode(this.value.split(stringSite6(1140, 348777087217524L))[1]);
                }
            }
            if (obj.get(stringSite7(1141, 348777087217524L)) != null) {
                this.enabled = obj.get(stringSite8(1142, 348777087217524L)).getAsBoolean();
            }
        }
        catch (final HookException ex) {
            throw passThrough(ex);
        }
    }

    /**
     * Checks the class's own declared fields and then recurses depth-first through its interfaces,
     * returning the first match. Superclasses are not walked here; resolveField does that.
     */
    private static Field findFieldInHierarchy(final Class<?> clazz, final String anObject, final Class<?> clazz2) {
        Field findDeclaredField = findDeclaredField(clazz, anObject, clazz2);
        if (findDeclaredField != null) {
            return findDeclaredField;
        }
        final Class<?>[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                findDeclaredField = findFieldInHierarchy(interfaces[i], anObject, clazz2);
                if (findDeclaredField != null) {
                    return findDeclaredField;
                }
            }
        }
        return null;
    }

    /**
     * A field matches only when its name is equal and its type is the identical Class object, so a
     * field whose type is a subtype or supertype is skipped.
     */
    private static Field findDeclaredField(final Class<?> clazz, final String anObject, final Class<?> clazz2) {
        final Field[] declaredFields = clazz.getDeclaredFields();
        for (int length = declaredFields.length, i = 0; i < length; ++i) {
            final Field field = declaredFields[i];
            if (field.getName().equals(anObject) && field.getType() == clazz2) {
                return field;
            }
        }
        return null;
    }

    /**
     * Slots 0, 2, 3 and 4 start as String entries and so count as unresolved. Slot 1 already holds
     * the primitive int class, so resolveClass returns it without calling forName.
     */
    private static void initNames() {
        cache[0] = "";
        cache[1] = Integer.TYPE;
        names[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    // Bootstrap: the call site first links through invokeBootstrap, which resolves the real target.
    private static CallSite bootstrap(final MethodHandles.Lookup lookup, final String s, final MethodType type) {
        // A MutableCallSite is used so that invokeBootstrap can later swap in the resolved target.
        final MutableCallSite mutableCallSite = new MutableCallSite(type);
        try {
            final MethodHandle siteHandle1 = siteHandle1();
            // asCollector packs all of the site's arguments into one Object[], and insertArguments
            // pre-binds lookup, site, s and type in front of it. explicitCastArguments then adapts
            // the Object return and the parameters to the site's exact type. For a site typed
            // (int,long)String, the collector gathers two arguments.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(siteHandle1.asCollector(Object[].class, type.parameterCount()), 0, new Object[] { lookup, mutableCallSite, s, type }), type));
            return mutableCallSite;
        }
        catch (final Exception innerException) {
            // The message holds s and the site type, and the original failure is kept as the
            // cause.
            final StringBuilder sb = new StringBuilder();
            sb.append("");
            sb.append(" : ");
            sb.append(s);
            sb.append(" : ");
            sb.append(type.toString());
            throw new RuntimeException(sb.toString(), innerException);
        }
    }

    /**
     * Matches by name, identical return type, parameter count n, and each of the first n parameter
     * types by identity. The first mismatch abandons that candidate and moves to the next declared
     * method.
     */
    private static Method findDeclaredMethod(final Class<?> clazz, final String anObject, final Class<?> clazz2, final int n, final Class<?>[] array) {
        final Method[] declaredMethods = clazz.getDeclaredMethods();
        for (int length = declaredMethods.length, i = 0; i < length; ++i) {
            final Method method = declaredMethods[i];
            if (method.getName().equals(anObject) && method.getReturnType() == clazz2) {
                final Class<?>[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == n) {
                    int n2 = 0;
                    while (true) {
                        if (n2 >= n) {
                            return method;
                        }
                        if (parameterTypes[n2] != array[n2]) {
                            break;
                        }
                        ++n2;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Resolves and caches the Field for key n. The decoded entry has three parts separated by
     * '\b': a base-36 owner key, the field name, and a base-36 field-type key. For example,
     * "a\bfoo\bb" parses "a" as 10 and "b" as 11 and looks for a field "foo". The search walks
     * from the owner up its superclasses, checking declared fields and then interfaces at each
     * level.
     */
    private static Field resolveField(final long n) {
        final int index = decodeIndex(n);
        final Object o = Setting.cache[index];
        if (o instanceof String) {
            final String s = Setting.names[index];
            final int index2 = s.indexOf(8);
            // Each embedded key goes back through resolveClass and decodeIndex, so resolving one
            // member may load several classes and decode several slots.
            final Class<?> classAt = resolveClass(Long.parseLong(s.substring(0, index2), 36));
            final int index3 = s.indexOf(8, index2 + 1);
            final String substring = s.substring(index2 + 1, index3);
            final Class<?> classAt2 = resolveClass(Long.parseLong(s.substring(index3 + 1), 36));
            Class<?> superclass = classAt;
            while (true) {
                final Field declaredField = findDeclaredField(superclass, substring, classAt2);
                if (declaredField != null) {
                    Setting.cache[index] = declaredField;
                    return declaredField;
                }
                final Class<?>[] interfaces = superclass.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        final Field fieldInHierarchy = findFieldInHierarchy(interfaces[i], substring, classAt2);
                        if (fieldInHierarchy != null) {
                            Setting.cache[index] = fieldInHierarchy;
                            return fieldInHierarchy;
                        }
                    }
                }
                // java.lang.Object is the last class checked, so the search ends there.
                if (superclass.getName().equals("java.lang.Object")) {
                    break;
                }
                superclass = superclass.getSuperclass();
                // When a class has no superclass (for example an interface), the walk continues
                // from the class resolved by a fixed key instead of stopping.
                if (superclass == null) {
                    superclass = resolveClass(248567891825468L);
                }
            }
            // The message names the owner class, the field type and the field name.
            final StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException");
            sb.append(" in ");
            sb.append(classAt.getName());
            sb.append(' ');
            sb.append(classAt2.getName());
            sb.append(' ');
            sb.append(substring);
            throw new RuntimeException(sb.toString());
        }
        return (Field)o;
    }

    /**
     * Checks the class's own declared methods and then recurses depth-first through its
     * interfaces, with the same exact-match rules as findDeclaredMethod.
     */
    private static Method findMethodInHierarchy(final Class<?> clazz, final String anObject, final Class<?> clazz2, final int n, final Class<?>[] array) {
        Method findDeclaredMethod = findDeclaredMethod(clazz, anObject, clazz2, n, array);
        if (findDeclaredMethod != null) {
            return findDeclaredMethod;
        }
        final Class<?>[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                findDeclaredMethod = findMethodInHierarchy(interfaces[i], anObject, clazz2, n, array);
                if (findDeclaredMethod != null) {
                    return findDeclaredMethod;
                }
            }
        }
        return null;
    }

    public static void setFlag(final int flag) {
        Setting.flag = flag;
    }

    public static int getFlag() {
        return Setting.flag;
    }

    /**
     * Runs on the first call through a site linked by bootstrap. The last collected argument is
     * the boxed long key, which is unboxed by the cast. The resolved handle is installed as the
     * site's target, so later calls bypass this method. This first call is then completed by
     * spreading the collected array into the handle, which ignores the trailing key because
     * resolveHandle dropped it.
     */
    private static Object invokeBootstrap(final MethodHandles.Lookup lookup, final MutableCallSite callSite, final String s, final MethodType type, final Object[] array) {
        try {
            final MethodHandle resolveHandle = resolveHandle(lookup, callSite, s, type, (long)array[array.length - 1]);
            callSite.setTarget(MethodHandles.explicitCastArguments(resolveHandle, type));
            return resolveHandle.asSpreader(Object[].class, array.length).invoke(array);
        }
        catch (final Throwable t) {
            // Rethrows the original Throwable unchanged, checked or not, instead of wrapping it.
            throw rethrow(t);
        }
    }

    @Override
    public boolean isToggled() {
        return this.enabled;
    }

    /**
     * Returns the same instance, so callers can write throw passThrough(ex) and the compiler sees
     * that the method ends there.
     */
    private static HookException passThrough(final HookException ex) {
        return ex;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public void toggle() {
        try {
            this.enabled = !this.enabled;
        }
        catch (final HookException ex) {
            throw passThrough(ex);
        }
    }

    // The key's top bits select the slot; the remaining bits give the XOR mask used to decode its name.
    private static int decodeIndex(final long n) {
        // The top 18 bits give the slot, so only keys with values from 0 to 4 there fit the
        // five-slot arrays.
        final int n2 = (int)(n >>> 46);
        if (Setting.names[n2] != null) {
            return n2;
        }
        // A slot that holds anything other than a String, such as the preset int class, needs no
        // decoding and keeps a null names entry.
        if (!(Setting.cache[n2] instanceof String)) {
            return n2;
        }
        int n3 = 0;
        // Bits 42 to 47 form a 6-bit selector from 0 to 63. Cases 0 to 62 are listed, so the
        // default branch handles only 63, and each choice yields an offset below 64.
        switch ((int)(n >>> 42 & 0x3FL)) {
            case 0: {
                n3 = 20;
                break;
            }
            case 1: {
                n3 = 62;
                break;
            }
            case 2: {
                n3 = 4;
                break;
            }
            case 3: {
                n3 = 3;
                break;
            }
            case 4: {
                n3 = 48;
                break;
            }
            case 5: {
                n3 = 57;
                break;
            }
            case 6: {
                n3 = 13;
                break;
            }
            case 7: {
                n3 = 5;
                break;
            }
            case 8: {
                n3 = 40;
                break;
            }
            case 9: {
                n3 = 60;
                break;
            }
            case 10: {
                n3 = 10;
                break;
            }
            case 11: {
                n3 = 42;
                break;
            }
            case 12: {
                n3 = 21;
                break;
            }
            case 13: {
                n3 = 44;
                break;
            }
            case 14: {
                n3 = 36;
                break;
            }
            case 15: {
                n3 = 30;
                break;
            }
            case 16: {
                n3 = 8;
                break;
            }
            case 17: {
                n3 = 2;
                break;
            }
            case 18: {
                n3 = 17;
                break;
            }
            case 19: {
                n3 = 12;
                break;
            }
            case 20: {
                n3 = 6;
                break;
            }
            case 21: {
                n3 = 18;
                break;
            }
            case 22: {
                n3 = 9;
                break;
            }
            case 23: {
                n3 = 14;
                break;
            }
            case 24: {
                n3 = 22;
                break;
            }
            case 25: {
                n3 = 63;
                break;
            }
            case 26: {
                n3 = 15;
                break;
            }
            case 27: {
                n3 = 56;
                break;
            }
            case 28: {
                n3 = 38;
                break;
            }
            case 29: {
                n3 = 19;
                break;
            }
            case 30: {
                n3 = 54;
                break;
            }
            case 31: {
                n3 = 61;
                break;
            }
            case 32: {
                n3 = 46;
                break;
            }
            case 33: {
                n3 = 7;
                break;
            }
            case 34: {
                n3 = 41;
                break;
            }
            case 35: {
                n3 = 0;
                break;
            }
            case 36: {
                n3 = 11;
                break;
            }
            case 37: {
                n3 = 24;
                break;
            }
            case 38: {
                n3 = 32;
                break;
            }
            case 39: {
                n3 = 29;
                break;
            }
            case 40: {
                n3 = 28;
                break;
            }
            case 41: {
                n3 = 27;
                break;
            }
            case 42: {
                n3 = 53;
                break;
            }
            case 43: {
                n3 = 16;
                break;
            }
            case 44: {
                n3 = 31;
                break;
            }
            case 45: {
                n3 = 50;
                break;
            }
            case 46: {
                n3 = 33;
                break;
            }
            case 47: {
                n3 = 45;
                break;
            }
            case 48: {
                n3 = 23;
                break;
            }
            case 49: {
                n3 = 58;
                break;
            }
            case 50: {
                n3 = 39;
                break;
            }
            case 51: {
                n3 = 35;
                break;
            }
            case 52: {
                n3 = 34;
                break;
            }
            case 53: {
                n3 = 37;
                break;
            }
            case 54: {
                n3 = 59;
                break;
            }
            case 55: {
                n3 = 26;
                break;
            }
            case 56: {
                n3 = 25;
                break;
            }
            case 57: {
                n3 = 51;
                break;
            }
            case 58: {
                n3 = 55;
                break;
            }
            case 59: {
                n3 = 52;
                break;
            }
            case 60: {
                n3 = 1;
                break;
            }
            case 61: {
                n3 = 43;
                break;
            }
            case 62: {
                n3 = 49;
                break;
            }
            default: {
                n3 = 47;
                break;
            }
        }
        // Six 7-bit fields are taken from the low 42 bits, highest first, and the offset is
        // subtracted modulo 128. For example, a field of 5 with an offset of 20 gives -15 and
        // becomes 113.
        final int[] array = new int[6];
        for (int i = 0; i < 6; ++i) {
            final int n4 = (int)(n >>> 7 * (5 - i) & 0x7FL) - n3;
            array[i] = ((n4 >= 0) ? n4 : (n4 + 128));
        }
        final char[] charArray = ((String)Setting.cache[n2]).toCharArray();
        // The six values are applied as a repeating XOR mask over the characters. Decoding stops
        // at the first mask value of 0, which leaves the remaining characters unchanged.
        for (int j = 0; j < charArray.length; ++j) {
            final int n5 = array[j % array.length];
            if (n5 == 0) {
                break;
            }
            charArray[j] ^= (char)n5;
        }
        // Storing the decoded text marks the slot as decoded, so this work happens at most once
        // per slot.
        Setting.names[n2] = new String(charArray);
        return n2;
    }

    public String getValue() {
        return this.value;
    }

    // Entry layout: owner class, method name, parameter types, then return type, separated by '\b'.
    private static Method resolveMethod(final long n) {
        final int index = decodeIndex(n);
        final Object o = Setting.cache[index];
        if (o instanceof String) {
            final String s = Setting.names[index];
            final int index2 = s.indexOf(8);
            final Class<?> classAt = resolveClass(Long.parseLong(s.substring(0, index2), 36));
            final int index3 = s.indexOf(8, index2 + 1);
            final String substring = s.substring(index2 + 1, index3);
            int n2 = -1;
            int n3;
            // Counts the '\b' characters from the one after the name onward. In "x\bm\by\bz\b"
            // there are three, so n2 is 2 keys and n4 is 1: y is the parameter type and z is the
            // return type. Every key, including the last, must end with '\b'.
            for (int j = index3; (n3 = s.indexOf(8, j)) > -1; j = n3 + 1) {
                ++n2;
            }
            final int n4 = n2 - 1;
            final Class[] array = new Class[n4];
            Class<?> load = null;
            int i = index3 + 1;
            // All keys are resolved in order; the first n4 fill the parameter array, and the last
            // one left in load is the return type.
            for (int k = 0; k < n2; ++k) {
                final int n5 = s.indexOf(8, i);
                load = resolveClass(Long.parseLong(s.substring(i, n5), 36));
                if (k < n4) {
                    array[k] = load;
                }
                i = n5 + 1;
            }
            // The first pass looks only at methods declared on the owner and its superclasses, so
            // a class method wins over an interface method with the same signature.
            Class<?> superclass = classAt;
            while (true) {
                final Method declaredMethod = findDeclaredMethod(superclass, substring, load, n4, (Class<?>[])array);
                if (declaredMethod != null) {
                    Setting.cache[index] = declaredMethod;
                    return declaredMethod;
                }
                if (superclass.getName().equals("java.lang.Object")) {
                    break;
                }
                superclass = superclass.getSuperclass();
                // When a class has no superclass, the fixed-key class is resolved, which fills its
                // cache slot, and the first pass ends.
                if (superclass == null) {
                    resolveClass(248567891825468L);
                    break;
                }
            }
            // The second pass searches the interfaces of each class in the superclass chain,
            // depth-first, and continues from the fixed-key class when the chain ends before
            // java.lang.Object.
            Class<?> superclass2 = classAt;
            while (true) {
                final Class<?>[] interfaces = superclass2.getInterfaces();
                if (interfaces != null) {
                    for (int l = 0; l < interfaces.length; ++l) {
                        final Method methodInHierarchy = findMethodInHierarchy(interfaces[l], substring, load, n4, (Class<?>[])array);
                        if (methodInHierarchy != null) {
                            Setting.cache[index] = methodInHierarchy;
                            return methodInHierarchy;
                        }
                    }
                }
                if (superclass2.getName().equals("java.lang.Object")) {
                    break;
                }
                superclass2 = superclass2.getSuperclass();
                if (superclass2 != null) {
                    continue;
                }
                superclass2 = resolveClass(248567891825468L);
            }
            // The message lists the owner, the return type, the method name and the
            // comma-separated parameter types in parentheses.
            final StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException");
            sb.append(" in ");
            sb.append(classAt.getName());
            sb.append(' ');
            sb.append(load.getName());
            sb.append(' ');
            sb.append(substring);
            sb.append('(');
            int n6 = 0;
            while (n6 < n4) {
                sb.append(array[n6].getName());
                if (++n6 < n4) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method)o;
    }

    /**
     * The unchecked cast to T lets any Throwable escape without being declared. T is inferred as
     * RuntimeException at the call site, so the method never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Returns the text that toJson puts before the encoded value. On the first call it builds a
     * CallSite through siteHandle0 with the type (int,long)String and keeps it in cell 0. Every
     * later call reuses that cell.
     */
    private static String stringSite0(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(siteHandle0(), MethodHandles.lookup(), "", siteType1()), null);
            }
            catch (LinkageError error) {
                // A LinkageError is stored in the cell, so every later call rethrows the same
                // error instead of retrying the link.
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static argument types int and long and the cast to String to
            // match siteType1 exactly, or it throws WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Looks up a static method of Setting with the bootstrap shape from siteType0 and caches its
     * handle in cell 1, which all of stringSite0 to stringSite8 share.
     */
    private static MethodHandle siteHandle0() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(Setting.class, "", siteType0()), null);
            }
            catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into the matching LinkageError by
                // failure(), so callers deal only with errors.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The standard bootstrap shape: lookup, name and requested type in, CallSite out, with no
     * extra static arguments.
     */
    private static MethodType siteType0() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    /**
     * The type of every string site: an int and a long in, a String out.
     */
    private static MethodType siteType1() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * Same pattern using cell 2; toJson uses its result as the key for the encoded value.
     */
    private static String stringSite1(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(siteHandle0(), MethodHandles.lookup(), "", siteType1()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern using cell 3; toJson uses its result as the key for the enabled flag.
     */
    private static String stringSite2(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(siteHandle0(), MethodHandles.lookup(), "", siteType1()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern using cell 4; fromJson uses its result to test whether the value key is
     * present.
     */
    private static String stringSite3(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(siteHandle0(), MethodHandles.lookup(), "", siteType1()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern using cell 5; fromJson uses its result to read the value property.
     */
    private static String stringSite4(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(siteHandle0(), MethodHandles.lookup(), "", siteType1()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern using cell 6; fromJson uses its result as the prefix that marks an encoded
     * value.
     */
    private static String stringSite5(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(siteHandle0(), MethodHandles.lookup(), "", siteType1()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern using cell 7; fromJson splits the stored value on its result, as a regular
     * expression.
     */
    private static String stringSite6(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(siteHandle0(), MethodHandles.lookup(), "", siteType1()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern using cell 8; fromJson uses its result to test whether the enabled key is
     * present.
     */
    private static String stringSite7(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(siteHandle0(), MethodHandles.lookup(), "", siteType1()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern using cell 9; fromJson uses its result to read the enabled property.
     */
    private static String stringSite8(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(siteHandle0(), MethodHandles.lookup(), "", siteType1()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Looks up a static method of Setting with the siteType2 shape, the same parameter list as
     * invokeBootstrap, and caches its handle in cell 10 for bootstrap to bind.
     */
    private static MethodHandle siteHandle1() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(10, MethodHandles.lookup().findStatic(Setting.class, "", siteType2()), null);
            }
            catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(10, null, CallSiteLinkage.failure(error));
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(10, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The parameters are lookup, mutable call site, name, site type and the collected argument
     * array, and the result is Object.
     */
    private static MethodType siteType2() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
    }

    /**
     * A write-once cell that holds either a linked value or the LinkageError raised while linking
     * it.
     */
    private static final class CallSiteLinkage
    {
        /**
         * Eleven cells: 0 and 2 to 9 for stringSite0 to stringSite8, 1 for siteHandle0 and 10 for
         * siteHandle1.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells;
        final Object value;
        final LinkageError error;

        CallSiteLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs the entry only if the cell is still empty, and the method returns
         * what the cell holds. Threads racing on a first call all end up using the first entry
         * stored, and later entries are discarded.
         */
        static CallSiteLinkage keep(final int n, final Object o, final LinkageError error) {
            CallSiteLinkage.cells.compareAndSet(n, null, new CallSiteLinkage(o, error));
            return CallSiteLinkage.cells.get(n);
        }

        /**
         * Throws the stored error on every call, so a failed link keeps failing the same way.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes the bootstrap handle with lookup, name and type. The result must be a CallSite
         * whose target type equals the requested type in array[2]. Errors pass through as they
         * are, and any other failure is wrapped in a BootstrapMethodError.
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
            catch (final Error error) {
                throw error;
            }
            catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a handle with at least two parameters whose first is a Lookup, invokes it with
         * the arguments, and casts the result to the class in array[2] through an identity handle.
         */
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (final Error error) {
                throw error;
            }
            catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError. A LinkageError cause is returned as it
         * is. Otherwise the default is IncompatibleClassChangeError, and a later check overrides
         * it for illegal-access, missing-method or missing-field cases.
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
            // The cause is the original exception's own cause if it has one, otherwise the
            // exception itself.
            error.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrow, used by the string sites so that any Throwable from
         * invokeExact escapes without wrapping.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            throw (T) thrown;
        }

        static {
            // Sized for the eleven cell indices used above; every cell starts empty (null).
            cells = new AtomicReferenceArray<CallSiteLinkage>(11);
        }
    }
}
