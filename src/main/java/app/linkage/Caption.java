/*
 * Caption is a small UI element of fixed size 7 by 8 that, when its value is positive, draws a
 * one-unit background strip and centres the formatted value under it; values above 99 are
 * formatted through a lazily linked call site. Behind that sits a lookup layer built on two
 * parallel tables: decodeIndex turns a packed long key into a table slot and decodes that slot's
 * text once, then resolveClass, resolveField and resolveMethod parse the text and cache the
 * resulting Class, Field or Method back into the slot. CallLinkage stores each bootstrap handle or
 * call site once in three atomic cells, and resolveHandle builds a MethodHandle whose kind is
 * picked by the first character of the call-site name. The static initializer fills the tables,
 * and it must run before any key is decoded.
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

public class Caption extends Component2 {

    /**
     * Drawn only when greater than zero, and also decides which branch format takes.
     */
    private long value;
    /**
     * Passed to getFont on every draw call, so a change takes effect on the next frame.
     */
    private double fontSize;

    public Caption(long value, double fontSize) {
        this.value = value;
        this.fontSize = fontSize;
    }

    public Caption(long value) {
        // Uses a default font size of 0.6.
        this(value, 0.6);
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    public void setFontSize(double fontSize) {
        this.fontSize = fontSize;
    }

    // 값을 문자열로 변환합니다. 99보다 크면 별도의 문자열을 반환합니다.
    public static String format(long value) {
        try {
            // Values up to 99, including zero and negatives, fall through to String.valueOf, so 42
            // gives "42"; any larger value such as 150 gives the same call-site string whatever
            // its exact size.
            if (value > 99) {
                return siteString(9467, 340170716408866L);
            }
        } catch (RenderException e) {
            // identity returns its argument, so the same RenderException object is rethrown
            // unchanged.
            throw identity(e);
        }
        return String.valueOf(value);
    }

    @Override
    public double getWidth() {
        // The width is constant and does not grow with the number of digits.
        return 7;
    }

    @Override
    public double getHeight() {
        return 8;
    }

    @Override
    public void draw() {
        if (value > 0) {
            double x = 7.0;
            // The strip is exactly as wide as the component and one unit tall, at its top edge.
            RenderUtils.drawFilledRect(getX(), getY(), x, 1, Palette.BACKGROUND);
            TextRenderer font = getFont(fontSize);
            String str = format(value);
            double width = font.getCachedStringWidth(str);
            // The text is centred on x / 2: with a measured width of 4 it starts at getX() + 3.5 -
            // 2, which is 1.5 units from the left edge, and 1.5 units below the top.
            font.drawStringPacked(str, getX() + x / 2 - width / 2, getY() + 1.5, Palette.TEXT);
        }
    }

    /**
     * Searches the methods declared by c, then each interface depth first, and returns the first
     * match; superclasses are not searched here because resolveMethod walks them itself.
     */
    private static Method findMethod(Class c, String name, Class ret, int num, Class[] types) {
        Method m = findDeclaredMethod(c, name, ret, num, types);
        if (m != null) {
            return m;
        }
        Class[] interfaces = c.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Method im = findMethod(interfaces[i], name, ret, num, types);
                if (im != null) {
                    return im;
                }
            }
        }
        return null;
    }

    /**
     * Both arrays share the slot index from decodeIndex: strings holds decoded text, and resolved
     * holds either the undecoded String or the cached Class, Field or Method that replaced it.
     */
    private static final String[] strings = new String[5];
    private static final Object[] resolved = new Object[5];

    static {
        // Must run before any resolve call, because decodeIndex reads resolved[idx] and expects a
        // String or an already cached object there.
        initTables();
    }

    private static RenderException identity(RenderException identity) {
        return identity;
    }

    // 키의 상위 비트가 가리키는 문자열 항목을 처음 사용할 때 한 번만 복호화합니다.
    private static final int decodeIndex(long v) {
        // The bits above bit 46 select the slot, so every key must carry a value from 0 to 4
        // there, or the array access throws.
        int idx = (int) (v >>> 0x2e);

        if (strings[idx] != null) {
            return idx;
        }

        // A slot already replaced by a Class, Field or Method has nothing left to decode.
        if (!(resolved[idx] instanceof String)) {
            return idx;
        }

        // Bits 42 to 47 give a selector from 0 to 63, and the switch maps each selector to a
        // distinct seed in the same range; selector 63 takes the default.
        int k = (int) (v >>> 0x2a & 0x3f);
        int seed = switch (k) {
            case 0 -> 0x13;
            case 1 -> 0x3e;
            case 2 -> 0x3d;
            case 3 -> 0x2c;
            case 4 -> 0x19;
            case 5 -> 0x1d;
            case 6 -> 0x0c;
            case 7 -> 0x26;
            case 8 -> 0x35;
            case 9 -> 0x1e;
            case 10 -> 0x32;
            case 11 -> 0x07;
            case 12 -> 0x00;
            case 13 -> 0x1b;
            case 14 -> 0x12;
            case 15 -> 0x36;
            case 16 -> 0x2f;
            case 17 -> 0x28;
            case 18 -> 0x2e;
            case 19 -> 0x20;
            case 20 -> 0x16;
            case 21 -> 0x30;
            case 22 -> 0x0b;
            case 23 -> 0x34;
            case 24 -> 0x05;
            case 25 -> 0x0e;
            case 26 -> 0x0d;
            case 27 -> 0x11;
            case 28 -> 0x10;
            case 29 -> 0x29;
            case 30 -> 0x0f;
            case 31 -> 0x39;
            case 32 -> 0x14;
            case 33 -> 0x17;
            case 34 -> 0x31;
            case 35 -> 0x03;
            case 36 -> 0x21;
            case 37 -> 0x3f;
            case 38 -> 0x1a;
            case 39 -> 0x37;
            case 40 -> 0x2a;
            case 41 -> 0x04;
            case 42 -> 0x1f;
            case 43 -> 0x22;
            case 44 -> 0x15;
            case 45 -> 0x18;
            case 46 -> 0x3c;
            case 47 -> 0x33;
            case 48 -> 0x3a;
            case 49 -> 0x2d;
            case 50 -> 0x1c;
            case 51 -> 0x09;
            case 52 -> 0x3b;
            case 53 -> 0x2b;
            case 54 -> 0x0a;
            case 55 -> 0x23;
            case 56 -> 0x06;
            case 57 -> 0x27;
            case 58 -> 0x08;
            case 59 -> 0x02;
            case 60 -> 0x38;
            case 61 -> 0x24;
            case 62 -> 0x25;
            default -> 0x01;
        };

        // Splits the low 42 bits into six 7-bit parts, the highest part first, and subtracts the
        // seed modulo 128; for example a part of 10 with seed 20 gives -10 + 128 = 118.
        int[] keys = new int[6];
        for (int i = 0; i < keys.length; ++i) {
            int part = (int) (v >>> (7 * (5 - i))) & 0x7f;
            int key = part - seed;
            if (key < 0) {
                key += 0x80;
            }
            keys[i] = key;
        }

        char[] decoded = ((String) resolved[idx]).toCharArray();
        // The six keys repeat across the text; a key of 0 stops decoding, and every character from
        // that point on is kept as stored.
        for (int i = 0; i < decoded.length; ++i) {
            int key = keys[i % keys.length];
            if (key == 0) {
                break;
            }
            decoded[i] ^= key;
        }

        strings[idx] = new String(decoded);
        return idx;
    }

    /**
     * Decodes the slot, loads the class named by the decoded text through Class.forName, and
     * caches the Class so that later calls skip loading.
     */
    private static final Class resolveClass(long v) {
        int idx = decodeIndex(v);
        Object o = resolved[idx];
        try {
            if (o instanceof String) {
                Class cls = Class.forName(strings[idx]);
                resolved[idx] = cls;
                return cls;
            }
        } catch (Exception e) {
            // Only the exception's toString text is kept in the new RuntimeException, not the
            // exception as a cause.
            throw new RuntimeException(e.toString());
        }
        return (Class) o;
    }

    /**
     * Searches the fields declared by c, then each interface recursively, returning the first
     * match.
     */
    private static final Field findField(Class c, String name, Class type) {
        Field field = findDeclaredField(c, name, type);
        if (field != null) {
            return field;
        }
        Class[] interfaces = c.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                field = findField(interfaces[i], name, type);
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }

    private static final Field findDeclaredField(Class c, String name, Class type) {
        Field[] fields = c.getDeclaredFields();
        for (Field f : fields) {
            // Both the name and the exact type must match, so a field with the same name and
            // another type is skipped.
            if (f.getName().equals(name) && f.getType() == type) {
                return f;
            }
        }
        return null;
    }

    /**
     * The decoded text holds three parts separated by char 8: the owner class key in base 36, the
     * field name, and the field type key in base 36; each key is turned into a Class through
     * resolveClass.
     */
    private static final Field resolveField(long v) {
        int idx = decodeIndex(v);
        Object o = resolved[idx];
        if (o instanceof String) {
            String str = strings[idx];
            int begin = 0;
            int end = str.indexOf((char) 8);
            Class c = resolveClass(Long.parseLong(str.substring(begin, end), 36));
            begin = end + 1;
            end = str.indexOf((char) 8, begin);
            String name = str.substring(begin, end);
            begin = end + 1;
            Class type = resolveClass(Long.parseLong(str.substring(begin), 36));
            Class type1 = c;
            // Checks each class from the owner upward, first its declared fields and then its
            // interfaces, caching the first match; reaching java.lang.Object with no match throws
            // a message naming the owner, the type and the field name.
            while (true) {
                Field field = findDeclaredField(type1, name, type);
                if (field != null) {
                    resolved[idx] = field;
                    return field;
                }
                Class[] interfaces = type1.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        field = findField(interfaces[i], name, type);
                        if (field != null) {
                            resolved[idx] = field;
                            return field;
                        }
                    }
                }
                if (type1.getName().equals("java.lang.Object")) {
                    StringBuffer buf = new StringBuffer();
                    buf.append("NoSuchFieldException in ");
                    buf.append(c.getName());
                    buf.append(' ');
                    buf.append(type.getName());
                    buf.append(' ');
                    buf.append(name);
                    throw new RuntimeException(buf.toString());
                }
                type1 = type1.getSuperclass();
                // A null superclass, as for an interface owner, makes the walk continue from the
                // class cached under a fixed key.
                if (type1 == null) {
                    type1 = resolveClass(235756725249662L);
                }
            }
        }
        return (Field) o;
    }

    /**
     * Matches the name, the exact return type, the parameter count and each parameter type by
     * identity, and returns the first declared method that passes all four checks.
     */
    private static final Method findDeclaredMethod(Class c, String name, Class ret, int num, Class[] types) {
        Method[] methods = c.getDeclaredMethods();
        methodLoop:
        for (Method m : methods) {
            if (!m.getName().equals(name)) {
                continue;
            }

            if (m.getReturnType() != ret) {
                continue;
            }

            Class[] ptypes = m.getParameterTypes();

            if (ptypes.length != num) {
                continue;
            }

            for (int i = 0; i < num; ++i) {
                if (ptypes[i] != types[i]) {
                    continue methodLoop;
                }
            }
            return m;
        }
        return null;
    }

    /**
     * The decoded text holds the owner key, the method name, and then one base-36 type key per
     * parameter followed by the return type key, with every part ending in char 8.
     */
    private static final Method resolveMethod(long v) {
        int idx = decodeIndex(v);

        Object o = resolved[idx];

        if (o instanceof String) {
            String str = strings[idx];
            int begin;
            int end;

            begin = 0;
            end = str.indexOf((char) 8);
            Class c = resolveClass(Long.parseLong(str.substring(begin, end), 36));
            begin = end + 1;
            end = str.indexOf((char) 8, begin);
            String name = str.substring(begin, end);
            // Counts the separators after the name: for an owner, a name, one parameter key and a
            // return key, each ended by char 8, n is 2 and num is 1.
            int n = -1;
            int scan = end;
            do {
                ++n;
                ++scan;
            } while ((scan = str.indexOf((char) 8, scan)) > -1);
            int num = n - 1;
            Class[] types = new Class[num];
            Class ret = null;
            begin = end + 1;
            for (int i = 0; i < n; ++i) {
                end = str.indexOf((char) 8, begin);
                // ret is overwritten on every pass, so after the loop it holds the last key, which
                // is the return type.
                ret = resolveClass(Long.parseLong(str.substring(begin, end), 36));
                if (i < num) {
                    types[i] = ret;
                }
                begin = end + 1;
            }
            // The first pass checks declared methods along the superclass chain; only if that
            // fails does the second pass try the interfaces of each class in the chain.
            for (Class type = c; ; ) {
                Method m = findDeclaredMethod(type, name, ret, num, types);
                if (m != null) {
                    resolved[idx] = m;
                    return m;
                }
                if (type.getName().equals("java.lang.Object")) {
                    break;
                }
                type = type.getSuperclass();
                // For a null superclass the class under the fixed key is resolved and cached, and
                // the declared-method pass stops.
                if (type == null) {
                    resolveClass(235756725249662L);
                    break;
                }
            }
            for (Class type = c; ; ) {
                Class[] interfaces = type.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        Method m = findMethod(interfaces[i], name, ret, num, types);
                        if (m != null) {
                            resolved[idx] = m;
                            return m;
                        }
                    }
                }
                if (type.getName().equals("java.lang.Object")) {
                    break;
                }
                type = type.getSuperclass();
                if (type == null) {
                    type = resolveClass(235756725249662L);
                }
            }
            // Reached only after both passes fail, so the message lists owner, return type, name
            // and parameter types.
            StringBuffer buf = new StringBuffer();
            buf.append("NoSuchMethodException in ");
            buf.append(c.getName());
            buf.append(' ');
            buf.append(ret.getName());
            buf.append(' ');
            buf.append(name);
            buf.append('(');
            for (int i = 0; i < num; ++i) {
                buf.append(types[i].getName());
                if (i + 1 < num) {
                    buf.append(", ");
                }
            }
            buf.append(')');
            throw new RuntimeException(buf.toString());
        }
        return (Method) o;
    }

    /**
     * Holds one linking outcome, either a value or a LinkageError, so that an outcome is computed
     * once and then reused.
     */
    private static final class CallLinkage {
        /**
         * Cell 0 holds the varargs bootstrap handle, cell 1 the call site used by siteString, and
         * cell 2 the handle that creates that site.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(3);

        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int cell, Object value, LinkageError error) {
            // The first stored outcome wins; a caller that loses a race reads the winner's entry,
            // so every caller sees the same value or the same error.
            cells.compareAndSet(cell, null, new CallLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A stored failure is rethrown on every later use instead of retrying the link.
                throw error;
            }
            return value;
        }

        /**
         * Runs a bootstrap handle with args, where args[2] must be the expected MethodType; the
         * result must be a CallSite whose target has exactly that type, Errors pass through, and
         * other throwables become BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        /**
         * Requires a bootstrap handle with at least two parameters, the first a Lookup; args[2]
         * must be a Class, and the bootstrap result is passed through an identity handle of that
         * class.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        /**
         * Returns the cause's own cause when it is already a LinkageError; otherwise it maps
         * access, missing-method and missing-field exceptions to the matching error and uses
         * IncompatibleClassChangeError for all others.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }

    /**
     * Matches the parameter list and return type of bootstrapVarargs: lookup, site, name, type and
     * the packed arguments.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[] {
            MethodHandles.Lookup.class,
            MutableCallSite.class,
            String.class,
            MethodType.class,
            Object[].class,
        });
    }

    /**
     * Looks the handle up once and keeps it in cell 0; a failed lookup is stored as a LinkageError
     * so that later calls rethrow it.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage linked = CallLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(0, MethodHandles.lookup().findStatic(Caption.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallLinkage.keep(0, null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallLinkage.keep(0, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The new site's first target gathers every call argument into an Object[] and forwards it,
     * after the caller, site, name and type, to the handle from bootstrapHandle;
     * explicitCastArguments adapts that handle's Object result to the site type.
     */
    private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            MethodHandle exact = bootstrapHandle().asCollector(Object[].class, type.parameterCount());
            site.setTarget(MethodHandles.explicitCastArguments(
                    MethodHandles.insertArguments(exact, 0, caller, site, name, type),
                    type));
            return site;
        } catch (Exception cause) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(type.toString()).toString(), cause);
        }
    }

    /**
     * Runs on the first call through a site: the last packed argument must be the boxed long key,
     * the resolved handle becomes the site's target for later calls, and this first call is
     * completed by spreading the packed arguments into it.
     */
    private static Object bootstrapVarargs(MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType type, Object[] extra) {
        try {
            MethodHandle invoker = resolveHandle(caller, site, name, type, (Long) extra[extra.length - 1]);
            site.setTarget(MethodHandles.explicitCastArguments(invoker, type));
            return invoker.asSpreader(Object[].class, extra.length).invoke(extra);
        } catch (Throwable cause) {
            // rethrow passes every throwable on unchanged, checked ones included.
            throw rethrow(cause);
        }
    }

    // 이름의 첫 글자가 멤버 종류(필드 읽기/쓰기, 정적 필드 읽기/쓰기, 가상/정적/특수 메서드 호출)를 정합니다.
    private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType type, long key) {
        char kind = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            // Any first character other than the four field kinds is treated as a method call.
            if (kind != '\u00cd' && kind != 'P' && kind != 'x' && kind != '\u00f5') {
                method = resolveMethod(key);
                Class owner = method.getDeclaringClass();
                String memberName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == '\u00ce') {
                    handle = caller.findVirtual(owner, memberName, methodType);
                } else if (kind == '\u00df') {
                    handle = caller.findStatic(owner, memberName, methodType);
                } else {
                    // Method kinds other than the two checked above resolve through findSpecial,
                    // with the owner as the special caller.
                    handle = caller.findSpecial(owner, memberName, methodType, owner);
                }
            } else {
                field = resolveField(key);
                Class owner = field.getDeclaringClass();
                String memberName = field.getName();
                Class fieldType = field.getType();
                if (kind == '\u00cd') {
                    handle = caller.findGetter(owner, memberName, fieldType);
                } else if (kind == 'P') {
                    handle = caller.findSetter(owner, memberName, fieldType);
                } else if (kind == 'x') {
                    handle = caller.findStaticGetter(owner, memberName, fieldType);
                } else {
                    handle = caller.findStaticSetter(owner, memberName, fieldType);
                }
            }
            // Adds a trailing long parameter that the handle ignores, so a getter of type (Owner)T
            // becomes (Owner, long)T and accepts the key the call site still passes.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // The message names the exception class and the member resolved so far, or " null "
            // when resolution failed before one was found.
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable cause) throws T {
        throw (T) cause;
    }

    /**
     * Must match exactly the (int, long) String signature that siteString calls with invokeExact.
     */
    private static MethodType siteType() {
        return MethodType.methodType(String.class, new Class<?>[] {
            int.class,
            long.class,
        });
    }

    /**
     * The standard three-argument shape of a call-site bootstrap, matching the bootstrap method.
     */
    private static MethodType siteBootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[] {
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class,
        });
    }

    /**
     * Same once-only caching as bootstrapHandle, but in cell 2.
     */
    private static MethodHandle siteBootstrapHandle() {
        CallLinkage linked = CallLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(2, MethodHandles.lookup().findStatic(Caption.class, "", siteBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallLinkage.keep(2, null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallLinkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Links the cell 1 call site on first use, then invokes its target with the code and argument;
     * site already checked that the target type is exactly (int, long) String.
     */
    private static String siteString(int code, long arg) {
        CallLinkage linked = CallLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(1, CallLinkage.site(siteBootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(1, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, arg);
        } catch (Throwable thrown) {
            // Anything the target throws reaches the caller unchanged through pass.
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Slot 1 starts out already resolved to a Class, so resolveClass returns it without decoding
     * or calling forName; the other slots start as Strings that are decoded on first use.
     */
    private static final void initTables() {
        Object[] table = resolved;
        table[0] = "";
        table[1] = int.class;
        strings[1] = "java/lang/Integer";
        table[2] = "";
        table[3] = "";
        table[4] = "";
    }
}
