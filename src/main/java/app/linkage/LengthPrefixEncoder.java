/*
 * Writes each outgoing Netty buffer as a VarInt length prefix followed by the frame's readable
 * bytes, and rejects frames whose length would need more than three prefix bytes. The rejection
 * message is assembled from two strings produced by invokeText and invokeSuffix; each lazily
 * builds a CallSite through a bootstrap handle, keeps it in a shared CallSiteCell slot and calls
 * its target with an int and a long. The remaining static code resolves classes, fields and
 * methods from packed long entries. decodeString maps an entry to a table index and fills
 * decodedStrings, and resolveClass, resolveField and resolveMethod replace the matching cachedRefs
 * slot with the reflected object. createHandle turns that object into a MethodHandle, which
 * linkCallSite installs on a MutableCallSite, so initTables must fill the tables in the static
 * initializer before any lookup runs.
 */
package app.linkage;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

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
 * Добавляет перед кадром его длину в виде VarInt (не более 3 байт).
 */
@ChannelHandler.Sharable
public class LengthPrefixEncoder extends MessageToByteEncoder<ByteBuf> {
    @Override
    protected void encode(ChannelHandlerContext ctx, ByteBuf frame, ByteBuf out) {
        // readableBytes counts from readerIndex to writerIndex, so only the unread part of the
        // frame is measured and later copied.
        int size = frame.readableBytes();
        // With the usual 7-bits-per-byte VarInt, 300 needs 2 bytes and three bytes reach at most
        // 2,097,151.
        int size_len = ByteBufAccessor.varIntSize(size);

        try {
            // The check runs before anything touches out, so a frame of 2,097,152 bytes or more
            // leaves the output buffer unchanged.
            if (size_len > 3) {
                // The message is the first call-site string, then the size, then the second
                // call-site string; the int and long arguments are passed to the call sites
                // unchanged.
                throw new IllegalArgumentException(invokeText(695, 285520470699524L) + size
                        + invokeSuffix(696, 285520470699524L));
            }
        }
        catch (IllegalArgumentException e) {
            // The exception leaves encode and reaches Netty's MessageToByteEncoder, which wraps it
            // in an EncoderException.
            throw e;
        }

        final var accessor = new ByteBufAccessor(out);
        // Reserving room for prefix and body together lets both writes below proceed without
        // growing the buffer in between.
        accessor.ensureWritable(size_len + size);
        // The prefix has to precede the body, because the receiver reads the length before it
        // knows how many bytes follow.
        accessor.writeVarInt(size);
        // Copies exactly size bytes, starting at the frame's readerIndex.
        accessor.writeBytes(frame, frame.readerIndex(), size);
    }

    /**
     * Each slot holds either a still-encoded String or, once resolved, the Class, Field or Method
     * it names; the slot index is taken from bits 46 and up of an entry.
     */
    private static final Object[] cachedRefs = new Object[5];

        /**
         * Runs parallel to cachedRefs; a non-null slot tells decodeString the work for that index
         * is already done.
         */
        private static final String[] decodedStrings = new String[5];

    // Сдвиг ключа для каждого из 64 значений селектора
    private static final int[] KEY_SHIFTS = {
        21, 35, 5, 7, 33, 30, 45, 19, 48, 37, 14, 2, 59, 34, 52, 18,
        40, 32, 47, 23, 63, 46, 36, 4, 51, 22, 16, 3, 61, 57, 43, 10,
        17, 54, 6, 42, 39, 53, 49, 20, 60, 29, 25, 50, 9, 55, 58, 62,
        0, 41, 44, 1, 24, 8, 13, 27, 26, 12, 38, 15, 28, 11, 56, 31
    };

    static {
        // initTables has to run first, because every resolver reads the arrays it fills.
        initTables();
        if (getSharedInts() != null) {
            setSharedInts(new int[3]);
        }
    }

    /**
     * Must match the (int, long) String shape used by invokeExact in invokeText and invokeSuffix;
     * a mismatch fails with WrongMethodTypeException.
     */
    private static MethodType stringType() {
        Class<?>[] types = {int.class, long.class};
        return MethodType.methodType(String.class, types);
    }

    /**
     * Shape of linkCallSite: bootstrap binds the first four arguments and collects the call's own
     * arguments into the trailing Object[].
     */
    private static MethodType callSiteType() {
        Class<?>[] types = {
            MethodHandles.Lookup.class,
            MutableCallSite.class, String.class, MethodType.class,
            Object[].class
        };
        return MethodType.methodType(Object.class, types);
    } 

    /**
     * The (Lookup, String, MethodType) CallSite shape of a bootstrap method, matching bootstrap
     * below.
     */
    private static MethodType bootstrapType() {
        Class<?>[] types = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, types);
    }
    /**
     * Returns the slot index on every path and only transforms a slot that still holds a String
     * and has no decoded text yet.
     */
    private static int decodeString(long entry) {
        final int idx = (int) (entry >>> 46);

        // Уже декодировано — возвращаем сразу
        if (decodedStrings[idx] != null) {
            return idx;
        }
        // Зашифрованные байты хранятся в cachedRefs[idx]
        final Object raw = cachedRefs[idx];
        if (!(raw instanceof String)) {
            // Не строка (возможно, уже расшифрован как Class или Field)
            return idx;
        }

        // Сдвиг ключа выбирается по 6-битному селектору из entry
        final int key = KEY_SHIFTS[(int) ((entry >>> 42) & 0x3F)];

        // Извлекаем 6 значений XOR-ключа
        final int[] keys = new int[6];
        for (int j = 0; j < 6; j++) {
            // j = 0 reads bits 35 to 41 and j = 5 reads bits 0 to 6; for example, a 7-bit value of
            // 10 with shift 21 gives -11 and then 117. Shifts are at most 63, so one added 128
            // always brings the result into 0..127.
            keys[j] = (int) ((entry >>> (7 * (5 - j))) & 0x7F) - key;
            if (keys[j] < 0) keys[j] += 128;
        }

        // XOR расшифровка
        final char[] chars = ((String) raw).toCharArray();
        for (int j = 0; j < chars.length; j++) {
            // The six keys repeat, so the seventh character uses keys[0] again.
            int k = keys[j % keys.length];
            // Стоп если ключ = 0
            if (k == 0) break;
            // Characters from the first zero key onward are copied unchanged.
            chars[j] ^= k;
        }

        // cachedRefs[idx] still holds the raw String, which the resolvers treat as the sign that
        // reflection has not yet run for this slot.
        decodedStrings[idx] = new String(chars);
        return idx;
    }
    
    /**
     * Compares type objects by identity over the first count entries; both arrays must hold at
     * least count elements.
     */
    private static boolean compareParams(Class<?>[] params, Class<?>[] expected, int count) {
        for (int i = 0; i < count; i++) {
            if (params[i] != expected[i]) return false;
        }
        return true;
    }

    /**
     * Loads the class named by the decoded text with Class.forName and replaces the slot with the
     * Class, so later calls skip loading; a slot already holding a Class, such as int.class, is
     * returned as it is.
     */
    private static Class resolveClass(long entry) {
        int idx = decodeString(entry);
        Object cached = cachedRefs[idx];

        try {
            if (cached instanceof String) {
                Class clazz = Class.forName(decodedStrings[idx]);
                cachedRefs[idx] = clazz;
                return clazz;
            }
        } catch (Exception e) {
            // Only the exception's text is kept, so the original stack trace is not attached.
            throw new RuntimeException(e.toString());
        }

        return (Class) cached;
    }

    /**
     * Needs both the exact name and an identical type and looks only at fields declared on cls
     * itself.
     */
    private static Field findDeclaredField(Class cls, String name, Class type) {
        for (Field field : cls.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    /**
     * Searches superinterfaces depth-first, and the first match wins; superclasses are not visited
     * here.
     */
    private static Field findFieldDeep(Class cls, String name, Class type) {
        Field field = findDeclaredField(cls, name, type);
        if (field != null) return field;

        final Class[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                field = findFieldDeep(interfaces[i], name, type);
                if (field != null) return field;
            }
        }

        return null;
    }

    /**
     * The decoded text has three parts separated by '\b': a base-36 entry for the owner class, the
     * field name, and a base-36 entry for the field type. For example, "k\bcount\bz" gives owner
     * entry 20, name count and type entry 35.
     */
    private static Field resolveField(long entry) {
        int idx = decodeString(entry);
        Object cached = cachedRefs[idx];

        if (cached instanceof String) {
            String decoded = decodedStrings[idx];
            int pos = decoded.indexOf('\b');

            // A missing separator makes pos -1, and substring then throws.
            Class owner = resolveClass(Long.parseLong(decoded.substring(0, pos), 36));
            pos++;

            int pos2 = decoded.indexOf('\b', pos);
            String name = decoded.substring(pos, pos2);
            pos2++;

            Class clazz = resolveClass(Long.parseLong(
                    decoded.substring(pos2),
                    36
            ));
            // At each level the walk checks declared fields first, then that class's interfaces,
            // then moves on to the superclass.
            Class cls = owner;

            while (true) {
                // ищем поле в классе и всех суперклассах
                Field field = findDeclaredField(cls, name, clazz);
                if (field != null) {
                    cachedRefs[idx] = field;
                    return field;
                }

                // ищем в интерфейсах рекурсивно
                final Class[] interfaces = cls.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        final Field fieldI = findFieldDeep(interfaces[i], name, clazz);
                        if (fieldI != null) {
                            cachedRefs[idx] = fieldI;
                            return fieldI;
                        }
                    }
                }

                // Object is checked like any other class before the loop stops.
                if (cls.getName().equals("java.lang.Object")) break;
                cls = cls.getSuperclass();
                // getSuperclass returns null for interfaces and primitives; the walk then
                // continues from the class resolved from a fixed entry.
                if (cls == null) cls = resolveClass(257035404481130L);
            }

            // Reports owner, expected type and name.
            StringBuffer msg = new StringBuffer();
            msg.append("NoSuchFieldException in ")
                    .append(owner.getName()).append(' ')
                    .append(clazz.getName()).append(' ')
                    .append(name);
            throw new RuntimeException(msg.toString());
        }

        // A slot that is no longer a String must already hold a Field, or the cast fails.
        return (Field) cached;
    }

    /**
     * A match needs the same name, an identical return type, the same parameter count and
     * identical parameter types.
     */
    private static Method findDeclaredMethod(Class type, String name, Class ret, int count, Class[] params) {
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name)
                    && method.getReturnType() == ret) {
                final Class[] myParams = method.getParameterTypes();
                if (myParams.length == count
                        && compareParams(myParams, params, count)) {
                    return method;
                }
            }
        }
        return null;
    }

    private static Method findMethodDeep(Class type, String name, Class ret, int count, Class[] params) {
        Method method = findDeclaredMethod(type, name, ret, count, params);
        if (method != null) return method;

        final Class[] interfaces = type.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                method = findMethodDeep(interfaces[i], name, ret, count, params);
                if (method != null) return method;
            }
        }

        return null;
    }

    /**
     * The text is owner, then name, then the types, each field followed by '\b'; the last type is
     * the return type. For "a\bget\bb\bc\b" the loop below counts 2 types, giving one parameter,
     * b, and return type c.
     */
    private static Method resolveMethod(long entry) {
        int idx = decodeString(entry);
        Object cached = cachedRefs[idx];

        if (cached instanceof String) {
            String decoded = decodedStrings[idx];
            int pos = decoded.indexOf('\b');

            Class owner = resolveClass(Long.parseLong(decoded.substring(0, pos), 36));

            pos++;

            int pos2 = decoded.indexOf('\b', pos);
            String name = decoded.substring(pos, pos2);

            // число типов после имени: параметры и последним тип результата
            int count = -1;
            int scan = pos2;
            do {
                ++count;
                ++scan;
            } while ((scan = decoded.indexOf('\b', scan)) > -1);
            // The return type is kept out of params; a text with no types gives a length of -1,
            // and the array creation throws.
            final Class[] params = new Class[count - 1];

            Class ret = null;
            pos = pos2 + 1;
            for (int i = 0; i < count; ++i) {
                pos2 = decoded.indexOf('\b', pos);
                long rawParam = Long.parseLong(decoded.substring(pos, pos2), 36);
                // ret is overwritten on each pass, so after the loop it holds the last type, the
                // return type.
                ret = resolveClass(rawParam);
                if (i < params.length) {
                    params[i] = ret;
                }
                // Skips the separator, so the next substring starts at the following type.
                pos = ++pos2;
            }

            // пытаемся найти метод
            Class cls = owner;
            Method method;

            // ищем в суперклассах
            while (true) {
                // The first pass checks only methods declared on the class chain; interfaces come
                // in the second pass, so a class method at any level wins.
                method = findDeclaredMethod(cls, name, ret, count - 1, params);
                if (method != null) {
                    cachedRefs[idx] = method;
                    return method;
                }

                // не забудем проверить Object
                if (cls.getName().equals("java.lang.Object")) break;
                cls = cls.getSuperclass();
                // A null superclass, as for an interface owner, ends the first pass.
                if (cls == null) {
                    resolveClass(257035404481130L);
                    break;
                }
            }

            // ищем в интерфейсах рекуррентно
            cls = owner;
            while (true) {
                final Class[] interfaces = cls.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        method = findMethodDeep(interfaces[i], name,
                                ret, count - 1, params);
                        if (method != null) {
                            cachedRefs[idx] = method;
                            return method;
                        }
                    }
                }
                // не забудем проверить Object
                if (cls.getName().equals("java.lang.Object")) break;
                cls = cls.getSuperclass();
                if (cls == null) cls = resolveClass(257035404481130L);
            }

            // Formats the message as a Java-like signature with the parameter types separated by
            // commas.
            StringBuffer msg = new StringBuffer();
            msg.append("NoSuchMethodException in ")
                    .append(owner.getName())
                    .append(' ')
                    .append(ret.getName()).append(' ')
                    .append(name).append('(');
            for (int i = 0; i < count - 1; ++i) {
                msg.append(params[i].getName());
                if (i + 1 < count - 1) msg.append(", ");
            }
            msg.append(')');
            throw new RuntimeException(msg.toString());
        }

        return (Method) cached;
    }

    /**
     * Slot 1 starts with int.class and its name already decoded, so the resolvers return it
     * without Class.forName; the other slots start as Strings and are treated as unresolved.
     */
    private static void initTables() {
        // 0
        cachedRefs[0] = "";

        // 1
        cachedRefs[1] = int.class;
        decodedStrings[1] = "java/lang/Integer";

        // 2
        cachedRefs[2] = "";

        // 3
        cachedRefs[3] = "";

        // 4
        cachedRefs[4] = "";

    }

    /**
     * A plain static field without synchronization; the getter and setter hand out the array
     * reference itself, so every caller shares its contents.
     */
    private static int[] sharedInts;

    public static void setSharedInts(int[] src) {
        sharedInts = src;
    }

    public static int[] getSharedInts() {
        return sharedInts;
    }

    /**
     * The unchecked cast lets a checked Throwable leave a method that does not declare it. The
     * RuntimeException return type lets callers write "throw rethrow(...)"; the method itself
     * never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Remembers the outcome of one-time setup per slot: 0 and 2 hold the two string call sites, 1
     * the bootstrap handle and 3 the linker handle.
     */
    private static final class CallSiteCell {
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell keep(int index, Object value, LinkageError error) {
            // Only the first cell stored for an index survives a race, and reading it back gives
            // every thread the same value or the same error.
            cells.compareAndSet(index, null, new CallSiteCell(value, error));
            return cells.get(index);
        }

        Object get() {
            // A stored error is thrown again on every later call, so failed setup is not retried.
            if (error != null) throw error;
            return value;
        }
        
        /**
         * Calls the bootstrap with lookup, name and type and accepts only a CallSite whose target
         * type equals args[2]; Errors pass through unchanged, and anything else is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bsm, Object... args) {
            try {
                Object r = bsm.invokeWithArguments(args);
                if (!(r instanceof CallSite site)) throw new ClassCastException();
                if (!site.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return r;
            } catch (Error t) {
                throw t;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap taking a Lookup first and at least two parameters; the identity
         * handle for args[2] casts the result, so a wrongly typed value surfaces as a wrapped
         * ClassCastException.
         */
        static Object constant(MethodHandle bsm, Object... args) {
            try {
                if (bsm.type().parameterCount() < 2 ||
                    bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object raw = bsm.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(raw); 
            } catch (Error t) {
                throw t;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * Maps a reflective exception to a LinkageError. A LinkageError cause is returned as it
         * is; otherwise access, missing-method and missing-field cases get their matching Error,
         * and anything else becomes IncompatibleClassChangeError, with the cause set to the
         * underlying cause, or to the exception itself when there is none.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError err) {
                return err;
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
     * Slot 0 holds this call site; the first call builds it from the shared bootstrap handle with
     * an empty name and the (int, long) String type. invokeExact needs the String cast and the int
     * and long arguments to match that type exactly.
     */
    private static String invokeText(int value, long opaque) {
        CallSiteCell cell = CallSiteCell.cells.get(0);
        if (cell == null) {
            try {
                CallSite site = (CallSite) CallSiteCell.site(
                    stringBootstrapHandle(), MethodHandles.lookup(), "", stringType());
                cell = CallSiteCell.keep(0, site, null);
            } catch (LinkageError failure) {
                cell = CallSiteCell.keep(0, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget()
                .invokeExact(value, opaque);
        } catch (Throwable failure) {
            // Any failure from the target, checked or not, is rethrown unchanged.
            throw CallSiteCell.pass(failure);
        }
    }

    /**
     * Looks up a static method of this class with bootstrapType; reflective failures are converted
     * through CallSiteCell.failure, and slot 1 shares the handle between both string call sites.
     */
    private static MethodHandle stringBootstrapHandle() {
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if (cell == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle handle = lookup.findStatic(
                    LengthPrefixEncoder.class, "", bootstrapType());
                cell = CallSiteCell.keep(1, handle, null);
            } catch (ReflectiveOperationException failure) {
                cell = CallSiteCell.keep(1, null, CallSiteCell.failure(failure));
            } catch (LinkageError failure) {
                cell = CallSiteCell.keep(1, null, failure);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Works like invokeText but uses slot 2, so it gets its own call site and its own linked
     * target.
     */
    private static String invokeSuffix(int value, long opaque) {
        CallSiteCell cell = CallSiteCell.cells.get(2);
        if (cell == null) {
            try {
                CallSite site = (CallSite) CallSiteCell.site(
                    stringBootstrapHandle(), MethodHandles.lookup(), "", stringType());
                cell = CallSiteCell.keep(2, site, null);
            } catch (LinkageError failure) {
                cell = CallSiteCell.keep(2, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget()
                .invokeExact(value, opaque);
        } catch (Throwable failure) {
            throw CallSiteCell.pass(failure);
        }
    }

    /**
     * Finds the linker with callSiteType and keeps it in slot 3 for bootstrap.
     */
    private static MethodHandle stringCallSiteHandle() {
        CallSiteCell cell = CallSiteCell.cells.get(3);
        if (cell == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle handle = lookup.findStatic(
                    LengthPrefixEncoder.class, "", callSiteType());
                cell = CallSiteCell.keep(3, handle, null);
            } catch (ReflectiveOperationException failure) {
                cell = CallSiteCell.keep(3, null, CallSiteCell.failure(failure));
            } catch (LinkageError failure) {
                cell = CallSiteCell.keep(3, null, failure);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * The site's first target boxes the call's arguments into an Object[] and calls the linker
     * with lookup, site, name and type already bound. For (int, long) String,
     * asCollector(Object[], 2) packs both values, and explicitCastArguments casts the Object
     * result back to String.
     */
    private static CallSite bootstrap(
            MethodHandles.Lookup lookup, String name, MethodType type
    ) {
        MutableCallSite site = new MutableCallSite(type);

        try {
            MethodHandle delegate = stringCallSiteHandle()
                    .asCollector(Object[].class, type.parameterCount());

            MethodHandle linker = MethodHandles.insertArguments(
                    delegate, 0, lookup, site, name, type
            );
            site.setTarget(MethodHandles.explicitCastArguments(linker, type));

            return site;
        } catch (Exception e) {
            throw new RuntimeException(
                    ""
                            + " : " + name
                            + " : " + type.toString(),
                    e
            );
        }
    }

    // При первом вызове разрешает ссылку, перепривязывает call site и выполняет вызов
    private static Object linkCallSite(
            MethodHandles.Lookup lookup, MutableCallSite site, String name,
            MethodType type, Object[] opaque
    ) {
        try {
            // The last array element must be a boxed Long holding the member entry.
            MethodHandle target = createHandle(lookup, site, name, type, (Long) opaque[opaque.length - 1]);
            // After relinking, later calls on this site go straight to the resolved target; this
            // first call still runs the target on the collected arguments.
            site.setTarget(MethodHandles.explicitCastArguments(target, type));
            return target.asSpreader(Object[].class, opaque.length).invoke(opaque);
        } catch (Throwable s) {
            throw rethrow(s);
        }
    }

    /**
     * The first character of name picks the handle kind: 'ê', 'n', 'ñ' and 'V' give instance
     * getter, instance setter, static getter and static setter; 'Ô' gives virtual, 'ì' static, and
     * any other character findSpecial with owner as the caller class.
     */
    private static MethodHandle createHandle(
            MethodHandles.Lookup lookup, MutableCallSite site, String name,
            MethodType type, long rawContext
    ) {
        char op = name.charAt(0);

        Class owner = null;
        Field field = null;
        Method method = null;
        MethodHandle target;
        try {
            if (op == 'ê' || op == 'n' || op == 'ñ' || op == 'V') {
                field = resolveField(rawContext);
                owner = field.getDeclaringClass();
                // Name and type come from the reflected member, not from the call-site name.
                name = field.getName();
                Class fieldType = field.getType();
                if (op == 'ê') {
                    target = lookup.findGetter(owner, name, fieldType);
                } else if (op == 'n') {
                    target = lookup.findSetter(owner, name, fieldType);
                } else if (op == 'ñ') {
                    target = lookup.findStaticGetter(owner, name, fieldType);
                } else {
                    target = lookup.findStaticSetter(owner, name, fieldType);
                }
            } else {
                method = resolveMethod(rawContext);
                owner = method.getDeclaringClass();
                name = method.getName();
                Class rType = method.getReturnType();
                MethodType mType = MethodType.methodType(
                        rType, method.getParameterTypes()
                );

                if (op == 'Ô') {
                    target = lookup.findVirtual(owner, name, mType);
                } else if (op == 'ì') {
                    target = lookup.findStatic(owner, name, mType);
                } else {
                    target = lookup.findSpecial(owner, name, mType, owner);
                }
            }

            // Adds an ignored long as the last parameter, so the handle accepts the trailing entry
            // the call site passes; a getter of type (Owner) T becomes (Owner, long) T.
            target = MethodHandles.dropArguments(target, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // The message names the exception class, the member if one was resolved, and the error
            // text; the original exception is not set as the cause.
            throw new RuntimeException(
                    e.getClass().getName()
                            + " : " + (field != null ? field.toString()
                            : method != null ? method.toString() : " null ")
                            + " : " + e.toString()
            );
        }

        return target;
    }
}
