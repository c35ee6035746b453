/*
 * Draws a framed settings row that sums up a BooleanArraySetting's child flags as a header line
 * and a smaller detail line, fades its frame colour with hover, and hides itself while expanded.
 * Each label text comes from its own call site, which is built once and then reused from a slot in
 * LinkageCell.cells. The static resolver chain turns a packed long key into a Class, Method or
 * Field: decodeIndex fills names from cache, classFor, methodFor and fieldFor parse that text and
 * swap the cache entry for the resolved member, and resolveHandle turns the member into a
 * MethodHandle. bootstrap and bootstrapInvoke link a MutableCallSite on its first call and then
 * retarget it at the resolved handle.
 */
package app.linkage;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class InfoOverlay extends ExpandableNode {
    /**
     * Decoded text for each cache index; filled lazily by decodeIndex, and a non-null entry marks
     * that index as already decoded.
     */
    private static final String[] names;
    /**
     * One slot per index: either the still-encoded String or, once resolved, the Class, Method or
     * Field it names, so each key is parsed and looked up only once.
     */
    private static final Object[] cache = new Object[5];
    private boolean visible;
    /**
     * The setting whose child flags render reads to build both text lines.
     */
    private BooleanArraySetting host;
    /**
     * Created in the constructor with this row, registered with ModuleManager2 there, and flushed
     * at the start of every render.
     */
    private ReflectiveLinker6 listener;
    /**
     * Its colour moves towards one end while the row is hovered and towards the other when it is
     * not, through refreshState's stepUp and stepDown calls; render uses it for the outer frame
     * unless the row is expanded.
     */
    private final Gradient animator = new Gradient(0.2, Palette.outline, Palette.highlight);

    static {
        // names must exist before initTables runs, because initTables writes names[1] directly.
        names = new String[5];
        InfoOverlay.initTables();
    }

    /**
     * Returns a call site of the requested type whose first target gathers all call arguments into
     * an Object[] and passes them, after the lookup, this site, the name and the type, to the
     * handle from bootstrapMethod. That handle can then retarget the site, so only the first call
     * pays for resolution.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            // insertArguments fixes the first four arguments, which leaves only the collected
            // Object[] open; asCollector sizes the collection to the site's own parameter count.
            MethodHandle methodHandle = MethodHandles.insertArguments(InfoOverlay.bootstrapMethod().asCollector(Object[].class, methodType.parameterCount()), 0, lookup, mutableCallSite, string, methodType);
            // explicitCastArguments adapts the generic Object-typed handle to the exact type the
            // call site was created with.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, methodType));
        }
        catch (Exception exception) {
            throw new RuntimeException("" + " : " + string + " : " + methodType.toString(), exception);
        }
        return mutableCallSite;
    }

    /**
     * Scans only the class's own declared fields and returns the first whose name matches and
     * whose type is exactly clazz2 (identity, not assignability); returns null when nothing
     * matches, and inherited fields are left to the callers.
     */
    private static Field findDeclaredField(Class clazz, String string, Class clazz2) {
        Field[] fieldArray = clazz.getDeclaredFields();
        int n = fieldArray.length;
        int n2 = 0;
        while (n2 < n) {
            Field field;
            Field field2 = field = fieldArray[n2];
            n2++;
            // Both name and type must match, so a field with the right name but a different type
            // is skipped.
            if (!field.getName().equals(string) || field2.getType() != clazz2) continue;
            return field2;
        }
        return null;
    }

    /**
     * Resolves a key to a Method and caches it in cache, so a second call with the same key
     * returns the cached Method at the end. The decoded text holds the owner class key in base 36,
     * a char-8 separator, the method name, a separator, and then type keys in base 36, each
     * followed by a separator; the last type key is the return type and the ones before it are the
     * parameter types.
     */
    private static Method methodFor(long l) {
        int n = InfoOverlay.decodeIndex(l);
        Object object = cache[n];
        if (object instanceof String) {
            String string = names[n];
            // Character 8 separates the fields; the first field is the owner class key, parsed as
            // a base-36 long and resolved through classFor.
            int n2 = string.indexOf(8);
            Class clazz = InfoOverlay.classFor(Long.parseLong(string.substring(0, n2), 36));
            int n3 = n2 + 1;
            int n4 = string.indexOf(8, n3);
            String string2 = string.substring(n3, n4);
            // counts the type entries after the name; the last one is the return type
            int n5 = -1;
            int n6 = n4;
            do {
                ++n5;
                ++n6;
            } while ((n6 = string.indexOf(8, n6)) > -1);
            // The entry count includes the return type. For example, three type entries give n5 =
            // 3, n7 = 2 parameters, and the third entry becomes clazz2, the return type.
            int n7 = n5 - 1;
            Class[] clazzArray = new Class[n7];
            Class clazz2 = null;
            int n8 = n4 + 1;
            int n9 = 0;
            while (n9 < n5) {
                // Every type entry, including the last one, must end with a separator, otherwise
                // indexOf returns -1 and substring throws.
                int n10 = string.indexOf(8, n8);
                clazz2 = InfoOverlay.classFor(Long.parseLong(string.substring(n8, n10), 36));
                if (n9 < n7) {
                    clazzArray[n9] = clazz2;
                }
                n8 = n10 + 1;
                n9++;
            }
            // First pass: the owner class and then each superclass, checking only declared
            // methods, which stops at java.lang.Object.
            Class clazz3 = clazz;
            while (true) {
                Method method = InfoOverlay.findDeclaredMethod(clazz3, string2, clazz2, n7, clazzArray);
                if (method != null) {
                    cache[n] = method;
                    return method;
                }
                if (clazz3.getName().equals("java.lang.Object")) break;
                if ((clazz3 = clazz3.getSuperclass()) == null) {
                    InfoOverlay.classFor(239975761312820L);
                    break;
                }
            }
            // Second pass: for the owner and each superclass, searches every implemented interface
            // and its superinterfaces depth first, which finds interface methods that no class in
            // the chain declares.
            Class clazz4 = clazz;
            while (true) {
                Class[] classArray;
                if ((classArray = clazz4.getInterfaces()) != null) {
                    int n11 = 0;
                    while (n11 < classArray.length) {
                        Method method = InfoOverlay.findMethodInHierarchy(classArray[n11], string2, clazz2, n7, clazzArray);
                        if (method != null) {
                            cache[n] = method;
                            return method;
                        }
                        ++n11;
                    }
                }
                if (clazz4.getName().equals("java.lang.Object")) break;
                if ((clazz4 = clazz4.getSuperclass()) == null) {
                    clazz4 = InfoOverlay.classFor(239975761312820L);
                }
            }
            // When neither pass matches, the message lists owner, return type, name and parameter
            // types so the failing key can be identified.
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("NoSuchMethodException in ").append(clazz.getName()).append(' ').append(clazz2.getName()).append(' ').append(string2).append('(');
            int n12 = 0;
            while (n12 < n7) {
                stringBuffer.append(clazzArray[n12].getName());
                if (++n12 < n7) {
                    stringBuffer.append(", ");
                }
            }
            stringBuffer.append(')');
            throw new RuntimeException(stringBuffer.toString());
        }
        // An entry that is no longer a String was resolved earlier and is returned as it is.
        return (Method)object;
    }

    /**
     * Seeds the five cache slots; slot 1 is preset to int.class and names[1] is set, so
     * decodeIndex never decodes it and classFor returns int.class straight from the cache.
     */
    private static void initTables() {
        Object[] cache = InfoOverlay.cache;
        cache[0] = "";
        cache[1] = int.class;
        names[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    // XOR-decodes the cached entry selected by the key into names and returns its index
    private static int decodeIndex(long l) {
        // The top 18 bits select the cache index; the index must be below the five slots of cache
        // and names, or the array access throws.
        int n = (int)(l >>> 46);
        // Already decoded, or already resolved to a Class, Method or Field, so nothing is left to
        // decode.
        if (names[n] != null) {
            return n;
        }
        if (!(cache[n] instanceof String)) {
            return n;
        }
        // Bits 42 to 47 give a 6-bit selector, and the table below maps it to the offset that is
        // taken away from each key group.
        int n2 = (int)(l >>> 42 & 63L);
        switch (n2) {
            case 0: {
                n2 = 14;
                break;
            }
            case 1: {
                n2 = 55;
                break;
            }
            case 2: {
                n2 = 24;
                break;
            }
            case 3: {
                n2 = 41;
                break;
            }
            case 4: {
                n2 = 31;
                break;
            }
            case 5: {
                n2 = 58;
                break;
            }
            case 6: {
                n2 = 6;
                break;
            }
            case 7: {
                n2 = 57;
                break;
            }
            case 8: {
                n2 = 5;
                break;
            }
            case 9: {
                n2 = 37;
                break;
            }
            case 10: {
                n2 = 20;
                break;
            }
            case 11: {
                n2 = 63;
                break;
            }
            case 12: {
                n2 = 16;
                break;
            }
            case 13: {
                n2 = 28;
                break;
            }
            case 14: {
                n2 = 51;
                break;
            }
            case 15: {
                n2 = 54;
                break;
            }
            case 16: {
                n2 = 2;
                break;
            }
            case 17: {
                n2 = 18;
                break;
            }
            case 18: {
                n2 = 21;
                break;
            }
            case 19: {
                n2 = 23;
                break;
            }
            case 20: {
                n2 = 45;
                break;
            }
            case 21: {
                n2 = 34;
                break;
            }
            case 22: {
                n2 = 7;
                break;
            }
            case 23: {
                n2 = 43;
                break;
            }
            case 24: {
                n2 = 59;
                break;
            }
            case 25: {
                n2 = 32;
                break;
            }
            case 26: {
                n2 = 52;
                break;
            }
            case 27: {
                n2 = 0;
                break;
            }
            case 28: {
                n2 = 48;
                break;
            }
            case 29: {
                n2 = 33;
                break;
            }
            case 30: {
                n2 = 11;
                break;
            }
            case 31: {
                n2 = 4;
                break;
            }
            case 32: {
                n2 = 1;
                break;
            }
            case 33: {
                n2 = 27;
                break;
            }
            case 34: {
                n2 = 60;
                break;
            }
            case 35: {
                n2 = 50;
                break;
            }
            case 36: {
                n2 = 49;
                break;
            }
            case 37: {
                n2 = 13;
                break;
            }
            case 38: {
                n2 = 15;
                break;
            }
            case 39: {
                n2 = 25;
                break;
            }
            case 40: {
                n2 = 26;
                break;
            }
            case 41: {
                n2 = 10;
                break;
            }
            case 42: {
                n2 = 61;
                break;
            }
            case 43: {
                n2 = 8;
                break;
            }
            case 44: {
                n2 = 62;
                break;
            }
            case 45: {
                n2 = 47;
                break;
            }
            case 46: {
                n2 = 19;
                break;
            }
            case 47: {
                n2 = 29;
                break;
            }
            case 48: {
                n2 = 56;
                break;
            }
            case 49: {
                n2 = 3;
                break;
            }
            case 50: {
                n2 = 40;
                break;
            }
            case 51: {
                n2 = 42;
                break;
            }
            case 52: {
                n2 = 17;
                break;
            }
            case 53: {
                n2 = 53;
                break;
            }
            case 54: {
                n2 = 36;
                break;
            }
            case 55: {
                n2 = 46;
                break;
            }
            case 56: {
                n2 = 22;
                break;
            }
            case 57: {
                n2 = 35;
                break;
            }
            case 58: {
                n2 = 44;
                break;
            }
            case 59: {
                n2 = 12;
                break;
            }
            case 60: {
                n2 = 30;
                break;
            }
            case 61: {
                n2 = 39;
                break;
            }
            case 62: {
                n2 = 9;
                break;
            }
            default: {
                n2 = 38;
            }
        }
        // The chosen offset applies to all six groups of this key.
        int n3 = n2;
        int[] nArray = new int[6];
        int n4 = 0;
        while (n4 < 6) {
            // The six 7-bit groups from bits 35 down to 0 become the key bytes, each reduced by
            // the offset modulo 128. For example, a group of 10 with offset 14 gives -4, which
            // wraps to 124.
            int n5 = (int)(l >>> 7 * (5 - n4) & 127L) - n3;
            if (n5 < 0) {
                n5 += 128;
            }
            nArray[n4] = n5;
            ++n4;
        }
        char[] chars = ((String)cache[n]).toCharArray();
        for (n4 = 0; n4 < chars.length; ++n4) {
            int n6 = nArray[n4 % nArray.length];
            // A zero key byte ends decoding, so every character from that position on stays as
            // stored.
            if (n6 == 0) break;
            int n7 = n4;
            chars[n7] = (char)(chars[n7] ^ n6);
        }
        // Storing the result marks the index as decoded for later callers such as methodFor and
        // fieldFor.
        names[n] = new String(chars);
        return n;
    }

    /**
     * Receives the first call through a site built by bootstrap, resolves the target member,
     * rewires the site, and completes this first call itself.
     */
    private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String string, MethodType methodType, Object[] objectArray) {
        try {
            MethodHandle methodHandle;
            // The call site's last argument carries the packed long key that selects the member.
            long l = (Long)objectArray[objectArray.length - 1];
            MethodHandle methodHandle2 = methodHandle = InfoOverlay.resolveHandle(lookup, mutableCallSite, string, methodType, l);
            // From now on the site calls the resolved handle directly instead of coming back here.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(methodHandle2, methodType));
            // The first call is still pending, so the argument array is spread into the new
            // handle, which also ignores the trailing key.
            return methodHandle.asSpreader(Object[].class, objectArray.length).invoke(objectArray);
        }
        catch (Throwable throwable) {
            // Rethrows the original throwable unchanged, checked exceptions included, without
            // wrapping it.
            throw InfoOverlay.rethrow(throwable);
        }
    }

    private static RenderException passThrough(RenderException renderException) {
        return renderException;
    }

    /**
     * Declared fields of clazz first, then each superinterface recursively, depth first;
     * superclasses are not visited here.
     */
    private static Field findFieldInHierarchy(Class clazz, String string, Class clazz2) {
        Field field = InfoOverlay.findDeclaredField(clazz, string, clazz2);
        if (field != null) {
            return field;
        }
        Class[] classArray = clazz.getInterfaces();
        if (classArray != null) {
            int n = 0;
            while (n < classArray.length) {
                Class clazz3 = classArray[n];
                if ((field = InfoOverlay.findFieldInHierarchy(clazz3, string, clazz2)) != null) {
                    return field;
                }
                ++n;
            }
        }
        return null;
    }

    /**
     * Resolves a key to a Field and caches it in cache. The decoded text is owner key, a char-8
     * separator, field name, a separator, and then the field type key up to the end of the text.
     */
    private static Field fieldFor(long l) {
        Field field;
        int n = InfoOverlay.decodeIndex(l);
        Object object = cache[n];
        if (object instanceof String) {
            String string = names[n];
            int n2 = string.indexOf(8);
            String string2 = string.substring(0, n2);
            Class clazz = InfoOverlay.classFor(Long.parseLong(string2, 36));
            int n3 = ++n2;
            n2 = string.indexOf(8, n3);
            String string3 = string.substring(n3, n2);
            // Unlike in methodFor, the type key has no trailing separator and runs to the end of
            // the text.
            string2 = string.substring(n2 + 1);
            Class clazz2 = InfoOverlay.classFor(Long.parseLong(string2, 36));
            Class clazz3 = clazz;
            // Walks from the owner up through its superclasses; at each level the class's declared
            // fields come first, then its interfaces.
            while ((field = InfoOverlay.findDeclaredField(clazz3, string3, clazz2)) == null) {
                Class[] classArray = clazz3.getInterfaces();
                if (classArray != null) {
                    int n4 = 0;
                    while (n4 < classArray.length) {
                        Class clazz4 = classArray[n4];
                        if ((field = InfoOverlay.findFieldInHierarchy(clazz4, string3, clazz2)) != null) {
                            cache[n] = field;
                            return field;
                        }
                        ++n4;
                    }
                }
                // Reaching java.lang.Object without a match means the field does not exist
                // anywhere in the hierarchy that was searched.
                if (clazz3.getName().equals("java.lang.Object")) {
                    StringBuffer stringBuffer = new StringBuffer();
                    stringBuffer.append("NoSuchFieldException in ").append(clazz.getName()).append(' ').append(clazz2.getName()).append(' ').append(string3);
                    throw new RuntimeException(stringBuffer.toString());
                }
                clazz3 = clazz3.getSuperclass();
                if (clazz3 != null) continue;
                clazz3 = InfoOverlay.classFor(239975761312820L);
            }
            // Stores the field found on the class chain; a field found through an interface was
            // already cached before its early return.
            cache[n] = field;
        } else {
            field = (Field)object;
        }
        return field;
    }

    public BooleanArraySetting getHost() {
        return this.host;
    }

    public Gradient getAnimator() {
        return this.animator;
    }

    /** Runs the row's update hooks and fades its frame towards the hover colour while the pointer is on it. */
    private void refreshState() {
        this.update();
        if (this.isHovered()) {
            this.animator.stepUp();
        } else {
            this.animator.stepDown();
        }
    }

    /**
     * Gives the same answer as isHovered; render uses it to choose between the normal and the
     * muted header colour.
     */
    private boolean isInitialized() {
        return this.isHovered();
    }

    /**
     * Matches by name, exact return type, parameter count and identical parameter types in order,
     * among declared methods only; returns the first match or null.
     */
    private static Method findDeclaredMethod(Class clazz, String string, Class clazz2, int n, Class[] classArray) {
        Class clazz_ = clazz;
        Method[] methodArray = clazz_.getDeclaredMethods();
        int n2 = methodArray.length;
        int n3 = 0;
        while (n3 < n2) {
            Class[] classArray2;
            Method method = methodArray[n3];
            n3++;
            // Cheap checks come first, so getParameterTypes is only called for candidates whose
            // name and return type already match.
            if (!method.getName().equals(string) || method.getReturnType() != clazz2 || (classArray2 = method.getParameterTypes()).length != n) continue;
            int n4 = 0;
            boolean bl = true;
            while (n4 < n) {
                if (classArray2[n4] != classArray[n4]) {
                    bl = false;
                    break;
                }
                ++n4;
            }
            if (!bl) continue;
            return method;
        }
        return null;
    }

    /**
     * Stores the setting, registers an update hook, and creates and registers the listener; render
     * depends on both host and listener being set here.
     */
    public InfoOverlay(BooleanArraySetting booleanArraySetting) {
        this.host = booleanArraySetting;
        // Each update makes the row visible only while it is not expanded.
        this.registerUpdate(() -> {
            boolean bl;
            try {
                bl = !this.isExpanded();
            }
            catch (RenderException renderException) {
                // passThrough returns its argument, so the same RenderException is thrown on
                // unchanged.
                throw InfoOverlay.passThrough(renderException);
            }
            this.setVisible(bl);
        });
        // The listener receives this row, so it exists before ModuleManager2 is given it.
        this.listener = new ReflectiveLinker6(this);
        ModuleManager2.registerModule(this.listener);
    }

    /**
     * Same depth-first order as findFieldInHierarchy: the class's own declared methods, then each
     * superinterface recursively.
     */
    private static Method findMethodInHierarchy(Class clazz, String string, Class clazz2, int n, Class[] classArray) {
        Method method = InfoOverlay.findDeclaredMethod(clazz, string, clazz2, n, classArray);
        if (method != null) {
            return method;
        }
        Class[] classArray2 = clazz.getInterfaces();
        if (classArray2 != null) {
            int n2 = 0;
            while (n2 < classArray2.length) {
                Class clazz3 = classArray2[n2];
                if ((method = InfoOverlay.findMethodInHierarchy(clazz3, string, clazz2, n, classArray)) != null) {
                    return method;
                }
                ++n2;
            }
        }
        return null;
    }

    /**
     * Turns a key into a Class by loading its decoded name with Class.forName, and caches the
     * Class so later calls skip both decoding and loading.
     */
    private static Class classFor(long l) {
        Class clazz = null;
        int n = InfoOverlay.decodeIndex(l);
        Object object = cache[n];
        try {
            if (object instanceof String) {
                clazz = Class.forName(names[n]);
                cache[n] = clazz;
                return clazz;
            }
        }
        catch (Exception exception) {
            // Any loading failure becomes an unchecked RuntimeException that carries only the
            // original exception's text.
            throw new RuntimeException(exception.toString());
        }
        clazz = (Class)object;
        return clazz;
    }

    /**
     * The first character of the call-site name chooses the kind of access: 'N' instance getter,
     * 'l' instance setter, code 250 static getter, code 220 static setter, 'o' virtual call, code
     * 254 static call, and anything else a findSpecial call.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String string, MethodType methodType, long l) {
        Class<?> declaringClass;
        Method method = null;
        Field field = null;
        char c = string.charAt(0);
        MethodHandle methodHandle = null;
        try {
            // The four field codes go through fieldFor; every other code is treated as a method
            // key.
            if (c == 'N' || c == 'l' || c == 250 || c == 220) {
                field = InfoOverlay.fieldFor(l);
                declaringClass = field.getDeclaringClass();
                String string2 = field.getName();
                Class clazz = field.getType();
                if (c == 'N') {
                    methodHandle = lookup.findGetter(declaringClass, string2, clazz);
                } else if (c == 'l') {
                    methodHandle = lookup.findSetter(declaringClass, string2, clazz);
                } else if (c == 250) {
                    methodHandle = lookup.findStaticGetter(declaringClass, string2, clazz);
                } else if (c == 220) {
                    methodHandle = lookup.findStaticSetter(declaringClass, string2, clazz);
                }
            } else {
                method = InfoOverlay.methodFor(l);
                declaringClass = method.getDeclaringClass();
                String string3 = method.getName();
                // The lookup type is rebuilt from the reflected Method, so it matches the member
                // exactly and not the call site's own type.
                MethodType methodType2 = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (c == 'o') {
                    methodHandle = lookup.findVirtual(declaringClass, string3, methodType2);
                } else if (c == '\u00fe') {
                    methodHandle = lookup.findStatic(declaringClass, string3, methodType2);
                } else {
                    // findSpecial uses the declaring class as caller, which binds the call to that
                    // class's exact implementation.
                    methodHandle = lookup.findSpecial(declaringClass, string3, methodType2, declaringClass);
                }
            }
            // The call site passes the key as an extra last argument; dropping a long there makes
            // the handle accept and ignore it.
            return MethodHandles.dropArguments(methodHandle, methodType.parameterCount() - 1, Long.TYPE);
        }
        catch (Exception exception) {
            // The message names the exception class, the member resolved so far or " null ", and
            // the exception text.
            StringBuilder stringBuilder = new StringBuilder().append(exception.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(exception.toString());
            throw new RuntimeException(stringBuilder.toString());
        }
    }

    /**
     * Updates the hover fade and listener first, then draws two nested frames, a header line from
     * the mode flags and a detail line from the option flags.
     */
    @Override
    public void render() {
        this.refreshState();
        this.listener.flush();
        // Two text sizes: the larger one draws the header line and measures text, the smaller one
        // draws the detail line.
        TextRenderer textPainter = this.getRenderer(0.8);
        TextRenderer textPainter2 = this.getRenderer(0.75);
        Color color = Palette.outline;
        Color color2 = this.isInitialized() || this.isExpanded() ? Palette.text : Palette.muted;
        // The width of this sample text sets the vertical offsets below.
        double d = textPainter.getStringWidth(InfoOverlay.widthSample(3831, 298235133935847L));
        double d2 = this.getY();
        double d3 = this.getBoxHeight();
        // Worked example: y = 100, box height 40 and sample width 30 give d4 = 120, d5 = 105, then
        // d4 = 102.5 and d5 = 100.5, so the header baseline d7 = 101.5 and the detail line d6 =
        // 109.
        double d4 = d2 + d3 / 2.0;
        double d5 = d4 - d / 2.0;
        d4 = d5 - 2.5;
        d5 = d4 - 2.0;
        double d6 = d5 + 7.5 + 1.0;
        double d7 = d5 + 1.0;
        double d8 = this.getX() + 5.0;
        double d9 = this.getY() + 2.5;
        double d10 = this.getWidth() - 10.0;
        double d11 = this.getBoxHeight() - 5.0;
        // While expanded the frame shows the accent colour; otherwise it follows the hover fade.
        Color color3 = this.isExpanded() ? Palette.accent() : this.getAnimator().getColor();
        RenderUtils.drawRectOutlineDefault(d8, d9, d10, d11, color3);
        // Inner frame, inset by half a unit on each side, drawn in the fixed outline colour inside
        // the outer frame.
        d8 = this.getX() + 5.0 + 0.5;
        d9 = this.getY() + 2.5 + 0.5;
        d10 = this.getWidth() - 10.0 - 1.0;
        d11 = this.getBoxHeight() - 5.0 - 1.0;
        RenderUtils.drawRectOutlineDefault(d8, d9, d10, d11, color);
        d8 = this.getX() + 10.0 - 2.0;
        // Starts from a base text and appends a label for each of the active, mode and hidden
        // flags that is set.
        String string = InfoOverlay.headerBase(3832, 298235133935847L);
        if (this.host.getActiveChild().getCurrent()) {
            string = string + InfoOverlay.activeLabel(3833, 298235133935847L);
        }
        if (this.host.getModeChild().getCurrent()) {
            string = string + InfoOverlay.modeLabel(3834, 298235133935847L);
        }
        if (this.host.getHiddenChild().getCurrent()) {
            string = string + InfoOverlay.hiddenLabel(3835, 298235133935847L);
        }
        // When the text ends with the separator, its last two characters are dropped.
        if (string.endsWith(InfoOverlay.trailingSeparator(3836, 298235133935847L))) {
            string = string.substring(0, string.length() - 2);
        }
        // If the assembled text equals the empty-header value, a suffix is added and the line is
        // drawn in the highlight colour instead of the state colour.
        if (string.equals(InfoOverlay.emptyHeader(3837, 298235133935847L))) {
            textPainter.drawStringPacked(string + InfoOverlay.emptyHeaderSuffix(3838, 298235133935847L), d8, d7, Palette.highlight);
        } else {
            textPainter.drawStringPacked(string, d8, d7, color2);
        }
        // Collects one label for each set flag among the extra, partner and option children.
        StringBuilder stringBuilder = new StringBuilder();
        try {
            if (this.host.getExtraChild().getCurrent()) {
                stringBuilder.append(InfoOverlay.extraLabel(3839, 298235133935847L));
            }
        }
        catch (RenderException renderException) {
            throw InfoOverlay.passThrough(renderException);
        }
        try {
            if (this.host.getPartnerChild().getCurrent()) {
                stringBuilder.append(InfoOverlay.partnerLabel(3840, 298235133935847L));
            }
        }
        catch (RenderException renderException) {
            throw InfoOverlay.passThrough(renderException);
        }
        try {
            if (this.host.getOptionChild().getCurrent()) {
                stringBuilder.append(InfoOverlay.optionLabel(3841, 298235133935847L));
            }
        }
        catch (RenderException renderException) {
            throw InfoOverlay.passThrough(renderException);
        }
        // With no labels, a fixed text is shown; otherwise the last two characters of the
        // collected labels are dropped.
        if (stringBuilder.length() < 1) {
            string = InfoOverlay.noOptionsLabel(3842, 298235133935847L);
        } else {
            string = stringBuilder.substring(0, stringBuilder.length() - 2);
        }
        // Same left edge as the header, placed lower at d6, in the muted colour.
        textPainter2.drawStringPacked(InfoOverlay.detailPrefix(3843, 298235133935847L) + string, this.getX() + 10.0 - 2.0, d6, Palette.muted);
    }

    /**
     * Declared to return RuntimeException so callers can write throw, but it always throws its
     * argument itself, checked or not.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T)throwable;
    }

    /**
     * Lazily builds slot 0: a static method of this class whose type comes from bootstrapType,
     * which matches bootstrapInvoke's parameters. Failures are stored in the slot too, so every
     * later call rethrows the same LinkageError.
     */
    private static MethodHandle bootstrapMethod() {
        LinkageCell linkageCell = LinkageCell.cells.get(0);
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(0, MethodHandles.lookup().findStatic(InfoOverlay.class, "", InfoOverlay.bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                // A reflective failure is turned into the matching LinkageError before it is
                // stored.
                linkageCell = LinkageCell.keep(0, null, LinkageCell.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(0, null, linkageError);
            }
        }
        // get throws the stored error if there is one, otherwise it returns the handle.
        return (MethodHandle)linkageCell.get();
    }

    /**
     * Lookup, MutableCallSite, name, MethodType and the collected argument array, returning
     * Object, which is the shape bootstrap's insertArguments call expects.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    // each string below is resolved through its own call site cell
    private static String widthSample(int n, long l) {
        // Slot 1 holds this text's call site; it is created on first use and kept, even when
        // creation failed.
        LinkageCell linkageCell = LinkageCell.cells.get(1);
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(1, LinkageCell.site(InfoOverlay.stringBootstrap(), MethodHandles.lookup(), "", InfoOverlay.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(1, null, linkageError);
            }
        }
        try {
            // invokeExact needs the target's type to be exactly (int, long) String, which
            // LinkageCell.site checked when it built the site.
            return (String)((CallSite)linkageCell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 2 keeps the handle that every text accessor passes to LinkageCell.site as its
     * bootstrap.
     */
    private static MethodHandle stringBootstrap() {
        LinkageCell linkageCell = LinkageCell.cells.get(2);
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(2, MethodHandles.lookup().findStatic(InfoOverlay.class, "", InfoOverlay.stringBootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkageCell = LinkageCell.keep(2, null, LinkageCell.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(2, null, linkageError);
            }
        }
        return (MethodHandle)linkageCell.get();
    }

    /**
     * A standard bootstrap shape: lookup, name and type in, CallSite out.
     */
    private static MethodType stringBootstrapType() {
        Class[] classArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, (Class<?>[])classArray);
    }

    /**
     * Each text site takes an int and a long and returns the String.
     */
    private static MethodType stringSiteType() {
        Class[] classArray = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, (Class<?>[])classArray);
    }

    /**
     * Slot 3; render starts the header line with its result.
     */
    private static String headerBase(int n, long l) {
        LinkageCell linkageCell = LinkageCell.cells.get(3);
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(3, LinkageCell.site(InfoOverlay.stringBootstrap(), MethodHandles.lookup(), "", InfoOverlay.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkageCell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 4; appended to the header when the active child flag is set.
     */
    private static String activeLabel(int n, long l) {
        LinkageCell linkageCell = LinkageCell.cells.get(4);
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(4, LinkageCell.site(InfoOverlay.stringBootstrap(), MethodHandles.lookup(), "", InfoOverlay.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(4, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkageCell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 5; appended to the header when the mode child flag is set.
     */
    private static String modeLabel(int n, long l) {
        LinkageCell linkageCell = LinkageCell.cells.get(5);
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(5, LinkageCell.site(InfoOverlay.stringBootstrap(), MethodHandles.lookup(), "", InfoOverlay.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(5, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkageCell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 6; appended to the header when the hidden child flag is set.
     */
    private static String hiddenLabel(int n, long l) {
        LinkageCell linkageCell = LinkageCell.cells.get(6);
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(6, LinkageCell.site(InfoOverlay.stringBootstrap(), MethodHandles.lookup(), "", InfoOverlay.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(6, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkageCell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 7; render compares the end of the header with this text before cutting two characters.
     */
    private static String trailingSeparator(int n, long l) {
        LinkageCell linkageCell = LinkageCell.cells.get(7);
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(7, LinkageCell.site(InfoOverlay.stringBootstrap(), MethodHandles.lookup(), "", InfoOverlay.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(7, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkageCell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 8; the header value that switches the line to the highlight colour.
     */
    private static String emptyHeader(int n, long l) {
        LinkageCell linkageCell = LinkageCell.cells.get(8);
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(8, LinkageCell.site(InfoOverlay.stringBootstrap(), MethodHandles.lookup(), "", InfoOverlay.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(8, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkageCell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 9; added only to that special header.
     */
    private static String emptyHeaderSuffix(int n, long l) {
        LinkageCell linkageCell = LinkageCell.cells.get(9);
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(9, LinkageCell.site(InfoOverlay.stringBootstrap(), MethodHandles.lookup(), "", InfoOverlay.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(9, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkageCell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 10; detail label for the extra child flag.
     */
    private static String extraLabel(int n, long l) {
        LinkageCell linkageCell = LinkageCell.cells.get(10);
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(10, LinkageCell.site(InfoOverlay.stringBootstrap(), MethodHandles.lookup(), "", InfoOverlay.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(10, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkageCell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 11; detail label for the partner child flag.
     */
    private static String partnerLabel(int n, long l) {
        LinkageCell linkageCell = LinkageCell.cells.get(11);
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(11, LinkageCell.site(InfoOverlay.stringBootstrap(), MethodHandles.lookup(), "", InfoOverlay.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(11, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkageCell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 12; detail label for the option child flag.
     */
    private static String optionLabel(int n, long l) {
        LinkageCell linkageCell = LinkageCell.cells.get(12);
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(12, LinkageCell.site(InfoOverlay.stringBootstrap(), MethodHandles.lookup(), "", InfoOverlay.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(12, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkageCell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 13; the detail text used when no option flag is set.
     */
    private static String noOptionsLabel(int n, long l) {
        LinkageCell linkageCell = LinkageCell.cells.get(13);
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(13, LinkageCell.site(InfoOverlay.stringBootstrap(), MethodHandles.lookup(), "", InfoOverlay.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(13, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkageCell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 14; placed in front of every detail line.
     */
    private static String detailPrefix(int n, long l) {
        LinkageCell linkageCell = LinkageCell.cells.get(14);
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(14, LinkageCell.site(InfoOverlay.stringBootstrap(), MethodHandles.lookup(), "", InfoOverlay.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(14, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkageCell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from trying to link it, so each slot is
     * linked once and failures repeat the same error.
     */
    private static final class LinkageCell {
        final Object value;
        /**
         * Fifteen slots, indexed 0 to 14 by the accessors above.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(15);
        final LinkageError error;

        LinkageCell(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        /**
         * compareAndSet keeps whichever cell was stored first, and reading the slot back makes
         * every racing thread use that same cell.
         */
        static LinkageCell keep(int n, Object object, LinkageError linkageError) {
            cells.compareAndSet(n, null, new LinkageCell(object, linkageError));
            return cells.get(n);
        }

        /**
         * A stored error takes precedence, so a failed slot fails on every use.
         */
        Object get() {
            if (this.error != null) throw this.error;
            return this.value;
        }

        /**
         * Calls the bootstrap with lookup, name and type, and requires the result to be a CallSite
         * whose target type equals the requested type (argument 2). Errors pass through as they
         * are; other throwables are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object object = methodHandle.invokeWithArguments(objectArray);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // This check is what allows the later invokeExact calls to match the type exactly.
                if (((CallSite)object).getTarget().type().equals(objectArray[2])) return object;
                throw new WrongMethodTypeException();
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a handle with at least two parameters whose first is a Lookup, invokes it with
         * the arguments, and casts the result to the Class given as argument 2 via an identity
         * handle.
         */
        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                if (methodHandle.type().parameterCount() < 2) throw new BootstrapMethodError();
                if (methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                Class clazz = (Class)objectArray[2];
                Object object = methodHandle.invokeWithArguments(objectArray);
                return MethodHandles.identity(clazz).invoke(object);
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is returned as it is; otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to their Error counterparts, and any
         * other kind becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (!(reflectiveOperationException.getCause() instanceof LinkageError)) {
                LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
                if (reflectiveOperationException instanceof IllegalAccessException) {
                    linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
                }
                if (reflectiveOperationException instanceof NoSuchMethodException) {
                    linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
                }
                if (reflectiveOperationException instanceof NoSuchFieldException) {
                    linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
                }
                // The cause is the underlying cause when there is one, else the reflective
                // exception itself.
                linkageError.initCause(reflectiveOperationException.getCause() == null ? (Throwable)reflectiveOperationException : reflectiveOperationException.getCause());
                return linkageError;
            }
            return (LinkageError)reflectiveOperationException.getCause();
        }

        /**
         * Throws its argument unchanged, checked or not; the RuntimeException return type only
         * lets callers write throw before the call.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T)throwable;
        }
    }
}
