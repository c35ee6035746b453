/*
 * Draws a small colored badge that shows a signed level, and gets the fixed pieces of its text
 * through lazily linked call sites. paint asks one of three String-returning call methods, and
 * each one builds a MutableCallSite on first use and caches it in a CallLinkage cell. The first
 * call through a site goes to a handler shaped like bootstrapInvoke. That handler reads the
 * trailing long reference, resolves a Field or Method through the resolved and names tables,
 * relinks the site to a direct handle and invokes it. Table entries are decoded and resolved
 * lazily and then cached.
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

public class BadgeLabel extends ColorBlock2 {
    /**
     * Any int is accepted. Its sign picks the color, and values of 9 or more, or -9 or less,
     * switch to a fixed replacement text.
     */
    private int level = 0;

    public void setLevel(int i) {
        level = i;
    }

    @Override
    public void paint() {
        super.paint();
        Color high = new Color(255, 255, 255, 180);
        // Negative levels need no prefix because concatenation already yields a minus sign, e.g.
        // -3 gives "-3". Zero and positive levels get the string from site A placed before the
        // number.
        String text = level <  0 ? "" + level : callStringSiteA(10073, 344261932580579L) + String.valueOf(level);
        // Large magnitudes replace the number entirely, so 9 and 42 draw the same text from site
        // B, and -9 and -42 draw the same text from site C.
        if (level >= 9){
            text = callStringSiteB(10074, 344261932580579L);
        } else if (level <= -9) {
            text = callStringSiteC(10075, 344261932580579L);
        }
        // The color depends only on the sign: positive uses a fixed green, while negative and zero
        // use their palette entries.
        if (level > 0 ) {
            setColor(new Color(31, 124, 85));
        } else if (level < 0 ) {
            setColor(Palette.NEGATIVE);
        } else {
            setColor(Palette.NEUTRAL);
        }
        TextRenderer tr = AppController.current.getMonitor().getRenderer(0.9f, true);
        // Right-aligns the text with 5 units of padding: for x 100, width 16 and text width 6, the
        // string starts at 105. It is drawn in the translucent white made above.
        tr.drawString(text, (float) getX()+ getWidth() - tr.getStringWidth(text) - 5, (float) getY() + 1, high);
    }

    public BadgeLabel() {
        super(16, 10);
    }

    /**
     * Per-entry cache. A String here marks a slot that is not yet resolved, and resolution
     * replaces it with the loaded Class, Method or Field so later lookups skip the work.
     */
    static private final Object[] resolved = new Object[5];
    /**
     * Decoded descriptor text for each slot, filled by decodeEntry. A non-null entry tells
     * decodeEntry that the slot is already decoded.
     */
    static private final String[] names = new String[5];

    static {
        // Must run before any call site is linked, because every resolve step reads these arrays.
        initNames();
    }

    /**
     * Builds the direct target for a call site. The first character of the call name picks the
     * member kind, and the long reference picks the table entry that describes the member.
     */
    static private MethodHandle resolveHandle( MethodHandles.Lookup caller, MutableCallSite callSite, String name, MethodType type, long ref) {
        char tag =  name.charAt(0);
        MethodHandle targetHandle;
        Field field = null;
        Method method = null;
        try {

            // These four tags select a field and map, in order, to an instance getter, an instance
            // setter, a static getter and a static setter.
            if (tag == 'Î' || tag == 'B' || tag == 'r' || tag == 'þ') {
                field = resolveField(ref);
                Class<?> fieldOwnerClass = field.getDeclaringClass();
                String fieldName = field.getName();
                Class<?> fieldType = field.getType();
                if (tag == 'Î') {
                    targetHandle = caller.findGetter(fieldOwnerClass, fieldName, fieldType);
                } else if (tag == 'B') {
                    targetHandle = caller.findSetter(fieldOwnerClass, fieldName, fieldType);
                } else if (tag == 'r') {
                    targetHandle = caller.findStaticGetter(fieldOwnerClass, fieldName, fieldType);
                } else {
                    targetHandle = caller.findStaticSetter(fieldOwnerClass, fieldName, fieldType);
                }

            } else {
                // Any other tag means a method. One tag picks virtual lookup, one picks static
                // lookup, and every remaining tag falls through to findSpecial.
                method = resolveMethod(ref);
                Class<?> methodOwnerClass = method.getDeclaringClass();
                String methName = method.getName();
                MethodType methType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());

                if (tag == 'ÿ') {
                    targetHandle = caller.findVirtual(methodOwnerClass, methName, methType);
                } else if (tag == 'y') {
                    targetHandle = caller.findStatic(methodOwnerClass, methName, methType);
                } else {
                    // The owner class also serves as the special caller, so the lookup needs
                    // private access to it for findSpecial to succeed.
                    targetHandle = caller.findSpecial(methodOwnerClass, methName, methType, methodOwnerClass);
                }
            }
            // The call site passes the long reference as its last argument. Dropping a long at
            // that position lets the resolved member ignore it while the handle keeps the site's
            // arity.
            return MethodHandles.dropArguments(targetHandle, type.parameterCount() - 1, long.class);
        } catch (Exception cause) {
            // Every lookup failure becomes an unchecked exception that names the cause type, the
            // member if one was resolved, and the cause text.
            StringBuilder buf = new StringBuilder();
            buf.append(cause.getClass().getName())
                    .append(" : ")
                    .append(field != null ? field.toString() : (method != null ? method.toString() : " null "))
                    .append(" : ")
                    .append(cause.toString());
            throw new RuntimeException(buf.toString());
        }

    }

    /**
     * Searches only the fields declared by this class, matching the name and the exact Class
     * object of the type. Returns null when nothing matches.
     */
    private static Field findField(Class<?> clazz, String name, Class<?> type) {
        Field[] fields = clazz.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equals(name) && fields[i].getType() == type) {
                return fields[i];
            }
        }
        return null;
    }

    private static void initNames() {
        resolved[0] = "";
        // Slot 1 is pre-resolved to int.class, so resolveClass returns it without loading by name,
        // and the names[1] set below makes decodeEntry return at once for it.
        resolved[1] = int.class;
        names[1] = "java/lang/Integer";
        resolved[2] = "";
        resolved[3] = "";
        resolved[4] = "";
    }

    /**
     * Throws any Throwable, checked or not, without declaring it. The RuntimeException return type
     * lets callers write throw rethrowUnchecked(cause), so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T)throwable;
    }



    /**
     * Depth-first search: this type's own declared fields first, then each superinterface in
     * declaration order. Returns the first match, or null.
     */
    private static Field findFieldInInterfaces(Class<?> clazz, String name, Class<?> type) {
        Field res = findField(clazz, name, type);
        if (res != null) return res;
        Class<?>[] interfaces = clazz.getInterfaces();
        if (interfaces == null) return null;
        for (int i = 0; i < interfaces.length; i++) {
            res = findFieldInInterfaces(interfaces[i], name, type);
            if (res != null) return res;
        }
        return null;
    }

    /**
     * Uses the same depth-first order as findFieldInInterfaces, applied to declared methods with
     * an exact signature.
     */
    private static Method findMethodInInterfaces(Class<?> clazz, String name, Class<?> returnType, int nParams, Class<?>[] paramTypes) {
        Method res = findDeclaredMethod(clazz, name, returnType, nParams, paramTypes);
        if (res != null) return res;
        Class<?>[] interfaces = clazz.getInterfaces();
        if (interfaces == null) return null;

        for (int i = 0; i < interfaces.length; i++) {
            res = findMethodInInterfaces(interfaces[i], name, returnType, nParams, paramTypes);
            if (res != null) return res;
        }
        return null;
    }

    /**
     * Returns the Class for an entry. The first time, it loads the class by its decoded name and
     * caches it in resolved.
     */
    private static Class<?> resolveClass(long ref) {

        int index = decodeEntry(ref);
        Object value = resolved[index];
        Class<?> product = null;
        try {

            if (value instanceof String) {
                product = Class.forName(names[index]);
                resolved[index] = product;
                return product;
            }
        } catch (Exception cause) {
            // Loading failures, such as an unknown class name, surface as an unchecked exception
            // that carries only the cause text.
            throw new RuntimeException(cause.toString());
        }
        product = (Class<?>) value;
        return product;
    }

    /**
     * Matches declared methods of this class only, comparing the name, the exact return type, the
     * parameter count and each parameter Class by identity. Inherited methods are left to the
     * callers' walks.
     */
    private static Method findDeclaredMethod(Class<?> clazz, String name, Class<?> type, int numParams, Class<?>[] paramTypes) {

        Method[] methods = clazz.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name) && methods[i].getReturnType() == type) {
                Class<?>[] types = methods[i].getParameterTypes();
                if (types.length == numParams) {

                    boolean cont = false;
                    for (int j = 0; j < numParams; j++) {
                        if (types[j] != paramTypes[j]) {
                            cont = true;
                            break;
                        }
                    }

                    if (!cont) return methods[i];
                }
            }
        }
        return null;
    }

    /**
     * Resolves a Method entry once and caches it. The decoded descriptor is a run of parts split
     * by the character with code 8: the owner reference, the method name, one reference per
     * parameter, and finally one for the return type.
     */
    private static Method resolveMethod(long ref) {
        int index = decodeEntry(ref);
        Object value = resolved[index];
        if (value instanceof String) {
            String str = names[index];
            int p0 = 0;
            int p1 = str.indexOf(8);

            // Class references inside the descriptor are written in base 36 and are themselves
            // table references, handed back to resolveClass.
            Class<?> owner = resolveClass(Long.parseLong(str.substring(p0, p1), 36));
            p0 = p1 + 1;
            p1 = str.indexOf(8, p0);

            String name = str.substring(p0, p1);
            int semiCount = -1;
            int p2 = p1;
            // Counts the separators after the name, one per type reference. For parts A, B and R
            // after the name, each ending in a separator, the count is 3, which gives two
            // parameters and return type R.
            do {
                ++semiCount;
                ++p2;
            } while ((p2 = str.indexOf(8, p2)) > -1);
            Class<?>[] paramTypes = new Class[semiCount - 1];
            Class<?> returnType = null;
            p0 = p1 + 1;
            // Every reference is stored as returnType in turn, so after the loop returnType holds
            // the last one while the earlier ones fill paramTypes.
            for (int i = 0; i < semiCount; i++) {
                p1 = str.indexOf(8, p0);
                returnType = resolveClass(Long.parseLong(str.substring(p0, p1), 36));
                if (i < paramTypes.length) {
                    paramTypes[i] = returnType;
                }
                p0 = p1 + 1;
            }

            Class<?> next = owner;
            // First walk: the declared methods of the owner and of each superclass up to
            // java.lang.Object.
            while (true) {
                Method method = findDeclaredMethod(next, name, returnType, paramTypes.length, paramTypes);
                if (method != null) {
                    resolved[index] = method;
                    return method;
                }
                if (next.getName().equals("java.lang.Object")) break;
                next = next.getSuperclass();
                // A null superclass means the chain ended without reaching Object, as it does for
                // an interface owner. Another table entry is then resolved and the class walk
                // stops.
                if (next == null) {
                    resolveClass(214091485678571L);
                    break;
                }
            }


            // Second walk: the interfaces of each class on the same chain, searched depth-first,
            // so class methods take precedence over interface methods.
            next = owner;
            while (true) {
                Class<?>[] interfaces = next.getInterfaces();
                if (interfaces != null) {
                    for (int i=0; i<interfaces.length; i++) {
                        Method method = findMethodInInterfaces(interfaces[i], name, returnType, paramTypes.length, paramTypes);
                        if (method != null) {
                            resolved[index] = method;
                            return method;
                        }
                    }
                }
                if (next.getName().equals("java.lang.Object")) break;
                next = next.getSuperclass();
                // Here the walk continues from the class resolved out of the table instead of
                // stopping.
                if (next == null) {
                    next = resolveClass(214091485678571L);
                }
            }


            // If neither walk finds a match, an unchecked exception lists the owner, return type,
            // name and parameter types.
            StringBuffer buf = new StringBuffer();
            buf.append("NoSuchMethodException")
                    .append(" in ")
                    .append(owner.getName())
                    .append(' ')
                    .append(returnType.getName())
                    .append(' ')
                    .append(name)
                    .append('(');
            for (int i=0; i<paramTypes.length; i++) {
                buf.append(paramTypes[i].getName());
                if (i + 1 < paramTypes.length) buf.append(", ");
            }
            buf.append(')');
            throw new RuntimeException(buf.toString());
        }
        return (Method)value;
    }

    /**
     * Resolves a Field entry once and caches it. Its decoded descriptor has three parts split by
     * the character with code 8: the owner reference, the field name and the type reference.
     */
    private static Field resolveField(long ref) {
        int index = decodeEntry(ref);
        Object value = resolved[index];
        if (value instanceof String) {
            String str = names[index];
            int p0 = 0;
            int p1 = str.indexOf(8);
            Class<?> owner = resolveClass(Long.parseLong(str.substring(p0, p1), 36));
            p0 = p1 + 1;
            p1 = str.indexOf(8, p0);
            String name = str.substring(p0, p1);
            p0 = p1 + 1;
            // The type reference runs to the end of the string, so unlike a method descriptor it
            // has no trailing separator.
            Class<?> fieldType = resolveClass(Long.parseLong(str.substring(p0), 36));
            Class<?> next = owner;
            // Each step checks the class's own fields, then its interfaces depth-first, before
            // moving to the superclass, so a field on a nearer class or its interfaces wins.
            while (true) {
                Field field = findField(next, name, fieldType);
                if (field != null) {
                    resolved[index] = field;
                    return field;
                }
                Class<?>[] interfaces = next.getInterfaces();
                if (interfaces != null) {
                    Field interfaceField = null;
                    for (int i=0; i<interfaces.length; i++) {
                        interfaceField = findFieldInInterfaces(interfaces[i], name, fieldType);
                        if (interfaceField != null) {
                            resolved[index] = interfaceField;
                            return interfaceField;
                        }
                    }
                }
                if (next.getName().equals("java.lang.Object")) break;
                next = next.getSuperclass();
                if (next == null) {
                    next = resolveClass(214091485678571L);
                }
            }
            StringBuffer buf = new StringBuffer();
            buf.append("NoSuchFieldException")
                    .append(" in ")
                    .append(owner.getName())
                    .append(' ')
                    .append(fieldType.getName())
                    .append(' ')
                    .append(name);
            throw new RuntimeException(buf.toString());

        }
        return (Field)value;
    }

    // Decodes the stored name once with a key taken from the reference bits and caches it.
    private static int decodeEntry(long ref) {

        // The top 18 bits of the reference are the slot index, which must be below 5 or the array
        // access throws.
        int index = (int) (ref >>> 46);
        // The slot is already decoded, either by an earlier call or by initNames.
        if (names[index] != null) {
            return index;
        }
        Object value = resolved[index];
        // A slot that already holds a resolved member needs no decoding.
        if (value instanceof String == false) {
            return index;
        }
        int base;
        // Bits 42 to 47 choose a base value from this fixed table, and that base is subtracted
        // from every key part below.
        switch ((int) (ref >>> 42 & 0x3fL)) {
            case 0: base = 36; break;
            case 1: base = 32; break;
            case 2: base = 55; break;
            case 3: base = 6; break;
            case 4: base = 13; break;
            case 5: base = 9; break;
            case 6: base = 14; break;
            case 7: base = 10; break;
            case 8: base = 38; break;
            case 9: base = 39; break;
            case 10: base = 35; break;
            case 11: base = 1; break;
            case 12: base = 15; break;
            case 13: base = 16; break;
            case 14: base = 21; break;
            case 15: base = 19; break;
            case 16: base = 49; break;
            case 17: base = 11; break;
            case 18: base = 23; break;
            case 19: base = 8; break;
            case 20: base = 56; break;
            case 21: base = 44; break;
            case 22: base = 5; break;
            case 23: base = 51; break;
            case 24: base = 4; break;
            case 25: base = 2; break;
            case 26: base = 18; break;
            case 27: base = 34; break;
            case 28: base = 20; break;
            case 29: base = 33; break;
            case 30: base = 24; break;
            case 31: base = 62; break;
            case 32: base = 22; break;
            case 33: base = 53; break;
            case 34: base = 37; break;
            case 35: base = 7; break;
            case 36: base = 57; break;
            case 37: base = 61; break;
            case 38: base = 25; break;
            case 39: base = 60; break;
            case 40: base = 28; break;
            case 41: base = 47; break;
            case 42: base = 42; break;
            case 43: base = 43; break;
            case 44: base = 59; break;
            case 45: base = 30; break;
            case 46: base = 3; break;
            case 47: base = 46; break;
            case 48: base = 54; break;
            case 49: base = 40; break;
            case 50: base = 26; break;
            case 51: base = 50; break;
            case 52: base = 58; break;
            case 53: base = 63; break;
            case 54: base = 27; break;
            case 55: base = 0; break;
            case 56: base = 45; break;
            case 57: base = 41; break;
            case 58: base = 48; break;
            case 59: base = 17; break;
            case 60: base = 29; break;
            case 61: base = 31; break;
            case 62: base = 12; break;
            default: base = 52; break;
        }

        int[] key = new int[6];
        for (int i = 0; i < 6; i++) {
            // Bits 0 to 41 hold six 7-bit key groups, most significant first: i 0 reads bits 35 to
            // 41 and i 5 reads bits 0 to 6.
            int keyPart = (int) (ref >>> 7 * (5 - i) & 0x7fL) - base;
            // Wraps the difference into 0 to 127; for a group of 5 and a base of 10, the part is
            // -5 + 128 = 123.
            if (keyPart < 0) keyPart += 128;
            key[i] = keyPart;
        }
        char[] chars = ((String) value).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int keyPart = key[i % key.length];
            // A zero key part ends decoding at that character, leaving it and the rest of the text
            // unchanged.
            if (keyPart == 0) {
                break;
            }
            // Key parts repeat every six characters, so character 7 uses key[1].
            chars[i] ^= keyPart;
        }
        names[index] = new String(chars);
        return index;
    }

    /**
     * Runs on the first call through a call site. It resolves the target from the trailing long
     * argument, relinks the site, and answers this one call itself.
     */
    private static Object bootstrapInvoke(MethodHandles.Lookup caller, MutableCallSite callSite, String name, MethodType type, Object[] args) {
        try {

            MethodHandle targetClass = resolveHandle(caller, callSite, name, type, (long) args[args.length - 1]);
            // After relinking, later calls through the site go straight to the resolved member and
            // skip this method. The cast adapts the handle to the site's exact type.
            callSite.setTarget(MethodHandles.explicitCastArguments(targetClass, type));
            // The current call still needs a result, so its collected arguments, including the
            // long, are spread back into the resolved handle.
            return targetClass.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable cause) {
            throw rethrowUnchecked(cause);
        }
    }



    /**
     * Creates a MutableCallSite whose first target collects all call arguments into an Object[].
     * It passes that array, after the lookup, the site itself, the name and the type, to the
     * handle from bootstrapHandleB, whose type matches bootstrapInvoke.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup caller, String name, MethodType methodType) {
        MutableCallSite callSite = new MutableCallSite(methodType);
        try {
            MethodHandle targetClass = bootstrapHandleB();
            targetClass = targetClass.asCollector(Object[].class, methodType.parameterCount());

            // Binding the site into its own target is what lets the handler relink it on first
            // use.
            targetClass = MethodHandles.insertArguments(targetClass, 0, caller, callSite, name, methodType);
            targetClass = MethodHandles.explicitCastArguments(targetClass, methodType);
            callSite.setTarget(targetClass);
        } catch (Exception cause) {
            throw new RuntimeException("" + " : " + name + " : " + methodType.toString(), cause);
        }
        return callSite;

    }

    /**
     * Memoized result of one lazy link step: either a value or the LinkageError that step
     * produced.
     */
    private static final class CallLinkage {
        /**
         * Five cells, one per link step: cells 0, 2 and 3 hold the three String call sites, and
         * cells 1 and 4 hold the two bootstrap handles.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(5);

        /**
         * Invokes a bootstrap handle and checks that it returned a CallSite whose target type
         * equals the requested type in args[2]. Errors pass through, and anything else becomes a
         * BootstrapMethodError.
         */
        static Object site(MethodHandle maker, Object... args){
            try {
                Object value = maker.invokeWithArguments(args);
                if (!(value instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite)value).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return value;
            } catch (Error error) {
                throw error;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static Object constant(MethodHandle maker, Object... args) {
            try {
                if (maker.type().parameterCount() < 2) throw new BootstrapMethodError();
                if (maker.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(maker.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static CallLinkage keep(int cellIndex, Object value, LinkageError error) {
            // compareAndSet keeps only the first value stored, so threads racing to link the same
            // cell all get back one shared result.
            cells.compareAndSet(cellIndex, null, new CallLinkage(value, error));
            return cells.get(cellIndex);
        }

        /**
         * Maps a reflective failure to the matching LinkageError, reusing the cause's cause when
         * that is already a LinkageError.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) return (LinkageError)cause.getCause();
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            // Each check replaces the default IncompatibleClassChangeError with the error that
            // matches its exception type.
            if (cause instanceof IllegalAccessException) error = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException) error = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException) error = new NoSuchFieldError(cause.getMessage());
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T)throwable;
        }

        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * A cached failure is rethrown on every call, so a link step that failed once keeps
         * failing without being retried.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }
    }

    /**
     * Returns the string for site A. The call site is built once into cell 0, and a link failure
     * is cached there too.
     */
    private static String callStringSiteA(int entryArg, long refArg) {
        CallLinkage link = CallLinkage.cells.get(0);
        if (link == null) try {
            link = CallLinkage.keep(0, CallLinkage.site((MethodHandle)bootstrapHandleA(),
            MethodHandles.lookup(), "", stringSiteType()), null);
        } catch (LinkageError linkageError) {
            link = CallLinkage.keep(0, null, linkageError);
        }
        try {
            // invokeExact needs the static types to match the site type exactly, hence the String
            // cast and the int and long arguments.
            return (String)((CallSite)link.get()).getTarget().invokeExact(entryArg, refArg);
        } catch (Throwable cause) {
            throw CallLinkage.pass(cause);
        }
    }

    /**
     * Finds, once, a static method of this class with the bootstrapTypeA signature, and caches
     * either the handle or the mapped failure in cell 1.
     */
    private static MethodHandle bootstrapHandleA() {
        CallLinkage link = CallLinkage.cells.get(1);
        if (link == null) try {
            link = CallLinkage.keep(1, MethodHandles.lookup()
            .findStatic(BadgeLabel.class, "", bootstrapTypeA()), null);
        } catch (ReflectiveOperationException error) {
            link = CallLinkage.keep(1, null, CallLinkage.failure(error));
        } catch (LinkageError error) {
            link = CallLinkage.keep(1, null, error);
        }
        return (MethodHandle)link.get();
    }

    /**
     * Has the same parameter and return types as bootstrapCallSite.
     */
    private static MethodType bootstrapTypeA() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The type shared by all three String sites: an int and a long in, a String out.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Works like callStringSiteA but uses cell 2.
     */
    private static String callStringSiteB(int entryArg, long refArg) {
        CallLinkage link = CallLinkage.cells.get(2);
        if (link == null) try {
            link = CallLinkage.keep(2, CallLinkage.site((MethodHandle)bootstrapHandleA(),
            MethodHandles.lookup(), "", stringSiteType()), null);
        } catch (LinkageError linkageError) {
            link = CallLinkage.keep(2, null, linkageError);
        }
        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(entryArg, refArg);
        } catch (Throwable cause) {
            throw CallLinkage.pass(cause);
        }
    }

    /**
     * Works like callStringSiteA but uses cell 3.
     */
    private static String callStringSiteC(int entryArg, long refArg) {
        CallLinkage link = CallLinkage.cells.get(3);
        if (link == null) try {
            link = CallLinkage.keep(3, CallLinkage.site((MethodHandle)bootstrapHandleA(),
            MethodHandles.lookup(), "", stringSiteType()), null);
        } catch (LinkageError linkageError) {
            link = CallLinkage.keep(3, null, linkageError);
        }
        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(entryArg, refArg);
        } catch (Throwable cause) {
            throw CallLinkage.pass(cause);
        }
    }

    /**
     * Works like bootstrapHandleA, but for a static with the objectSiteType signature, cached in
     * cell 4.
     */
    private static MethodHandle bootstrapHandleB() {
        CallLinkage link = CallLinkage.cells.get(4);
        if (link == null) try {
            link = CallLinkage.keep(4, MethodHandles.lookup()
            .findStatic(BadgeLabel.class, "", objectSiteType()), null);
        } catch (ReflectiveOperationException error) {
            link = CallLinkage.keep(4, null, CallLinkage.failure(error));
        } catch (LinkageError error) {
            link = CallLinkage.keep(4, null, error);
        }
        return (MethodHandle)link.get();
    }

    /**
     * Has the same parameter and return types as bootstrapInvoke.
     */
    private static MethodType objectSiteType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class,
        String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

}
