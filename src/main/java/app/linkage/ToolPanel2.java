/*
 * Builds a fixed-size panel holding a heading, a body text block and a clickable shape, and paints
 * it over a dark rounded glow. The strings and layout values for those children come from six
 * private static helpers; each one links a call site once through CallLinkage, caches the outcome
 * in its own cell, and then invokes the site's target with an int and a long. Behind them, a
 * reflective resolver turns packed long keys into classes, fields and methods. decodeSlot XORs a
 * pooled string for a table slot, resolveClass, resolveField and resolveMethod parse that string
 * and search the type hierarchy, and each result replaces the string in resolvedRefs.
 * createCallSite and invokeBootstrap form the call-site side: a MutableCallSite first routes
 * through a bootstrap that resolves the member named by the trailing long id, then retargets
 * itself so later calls reach that member directly.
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

/**
 * The preferred size is constant, so layout never depends on the children's text length.
 */
public class ToolPanel2 extends CenteredComponent {

    @Override
    public double getPreferredWidth() {
        return 140;
    }

    @Override
    public double getPreferredHeight() {
        return 95;
    }

    public ToolPanel2() {
        // All five child-manager switches are turned off before any child is added, so the
        // settings are already in place when the first child is attached.
        getChildManager().setScrollable(false);
        getChildManager().setDraggable(false);
        getChildManager().setResizable(false);
        getChildManager().setSelectable(false);
        getChildManager().setFocusable(false);
        {
            // Each text and layout value comes from a separate helper, and every helper owns its
            // own CallLinkage cell. The helpers share the same key but get distinct indexes (63 to
            // 68), and both are forwarded unchanged to the linked target.
            WrappedTextBlock textBlock = new WrappedTextBlock(headingText(63, 347104264994096L), 1.25, Palette.TEXT,
                    true);
            addChild(textBlock, new Object[]{headingLayout(64, 347104264994096L)});
        }
        {
            WrappedTextBlock textBlock = new WrappedTextBlock(bodyText(65, 347104264994096L), 0.8, Palette.TEXT,
                    false);
            addChild(textBlock, new Object[]{bodyLayout(66, 347104264994096L)});
        }

        // The shape gets the accent color plus a brighter variant of it, and its 44 by 14 size is
        // set before it is attached.
        ShapeNode shapeNode = new ShapeNode(buttonText(67, 347104264994096L), Palette.ACCENT,
                Palette.ACCENT.brighter());
        shapeNode.setWidth(44.0);
        shapeNode.setHeight(14.0);
        addChild(shapeNode, new Object[]{buttonLayout(68, 347104264994096L)});
        // The handler receives this panel, so it can reach the panel when the shape is clicked.
        shapeNode.addListener(new ClickHandler7(this));

    }

    @Override
    public void update() {
        super.update();
    }

    @Override
    public void paint() {
        // The background color is reset on every paint call rather than once in the constructor.
        setBackgroundColor(new Color(26, 26, 26, 255));
        // The glow rectangle sticks out 1 unit on the left, top and right but 3 units below the
        // bottom. For example, with y 10 and height 95 it spans from 9 to 9 + 99 = 108, while the
        // panel ends at 105. It is drawn before super.paint runs.
        RenderUtils.drawRoundedRectGlow(getX() - 1.0, getY() - 1.0, getWidth() + 2.0, getHeight() + 2.0 + 2.0,
                new Color(38, 38, 38, 255), 1.0F, 2.0F, 1.0F);
        super.paint();
    }

    // --- obfuscation runtime ---

    private static final Object[] resolvedRefs = new Object[5];
    /**
     * This table and resolvedRefs are parallel arrays of five slots. A slot in resolvedRefs holds
     * either a pending String or the Class, Field or Method already resolved for it. The matching
     * entry here stays null until decodeSlot stores the decoded text.
     */
    private static final String[] symbolNames = new String[5];

    static {
        // The tables must be filled before the first resolve call, because decodeSlot casts
        // whatever resolvedRefs holds.
        initTables();
    }

    // Decodes the pooled string of the slot named by the key and returns the slot index
    private static int decodeSlot(long key) {
        // The top 18 bits of the key pick the slot, and the result must be below 5, the length of
        // both tables. For example, a key of 3L << 46 gives slot 3.
        int slot = (int) (key >>> 46);
        // A slot whose text is already decoded is returned as is, so the XOR step runs at most
        // once per slot.
        if (symbolNames[slot] != null) {
            return slot;
        }

        Object ref = resolvedRefs[slot];
        // A slot that already holds a resolved object has nothing left to decode.
        if (!(ref instanceof String)) {
            return slot;
        }

        int base;
        // A 6-bit selector from bits 42 to 47 picks the base subtracted from each offset. Its top
        // two bits overlap the slot bits, so both depend on the same part of the key. Selectors 0
        // to 62 are listed explicitly and 63 falls to the default.
        switch ((int) ((key >>> 42) & 0x3FL)) {
            case 0: base = 42; break;
            case 1: base = 13; break;
            case 2: base = 15; break;
            case 3: base = 16; break;
            case 4: base = 0; break;
            case 5: base = 48; break;
            case 6: base = 34; break;
            case 7: base = 38; break;
            case 8: base = 59; break;
            case 9: base = 37; break;
            case 10: base = 56; break;
            case 11: base = 52; break;
            case 12: base = 44; break;
            case 13: base = 14; break;
            case 14: base = 50; break;
            case 15: base = 47; break;
            case 16: base = 18; break;
            case 17: base = 61; break;
            case 18: base = 24; break;
            case 19: base = 10; break;
            case 20: base = 54; break;
            case 21: base = 40; break;
            case 22: base = 58; break;
            case 23: base = 9; break;
            case 24: base = 41; break;
            case 25: base = 22; break;
            case 26: base = 8; break;
            case 27: base = 49; break;
            case 28: base = 26; break;
            case 29: base = 33; break;
            case 30: base = 32; break;
            case 31: base = 63; break;
            case 32: base = 30; break;
            case 33: base = 19; break;
            case 34: base = 29; break;
            case 35: base = 5; break;
            case 36: base = 17; break;
            case 37: base = 36; break;
            case 38: base = 39; break;
            case 39: base = 11; break;
            case 40: base = 2; break;
            case 41: base = 27; break;
            case 42: base = 23; break;
            case 43: base = 3; break;
            case 44: base = 25; break;
            case 45: base = 1; break;
            case 46: base = 45; break;
            case 47: base = 35; break;
            case 48: base = 7; break;
            case 49: base = 46; break;
            case 50: base = 12; break;
            case 51: base = 53; break;
            case 52: base = 4; break;
            case 53: base = 57; break;
            case 54: base = 43; break;
            case 55: base = 55; break;
            case 56: base = 31; break;
            case 57: base = 21; break;
            case 58: base = 28; break;
            case 59: base = 62; break;
            case 60: base = 6; break;
            case 61: base = 51; break;
            case 62: base = 20; break;
            default: base = 60; break;
        }

        // Six 7-bit groups are read from bits 35 to 41 down to bits 0 to 6, and the base is
        // subtracted modulo 128. For example, a group of 10 with base 42 gives 10 - 42 = -32,
        // which wraps to 96.
        int[] offsets = new int[6];
        for (int i = 0; i < offsets.length; i++) {
            int shift = 7 * (offsets.length - i - 1);
            int v = (int) ((key >>> shift) & 0x7FL) - base;
            if (v < 0) {
                v += 128;
            }
            offsets[i] = v;
        }

        int j = 0;
        char[] letters = ((String) ref).toCharArray();
        // The offsets are applied in a cycle, so the seventh character reuses offsets[0]. A zero
        // offset ends the loop and leaves every later character unchanged.
        for (int i = 0; i < letters.length; i++) {
            int offset = offsets[j];
            j = (j + 1) % offsets.length;
            if (offset == 0) {
                break;
            }
            letters[i] ^= offset;
        }
        // The decoded text is cached per slot while resolvedRefs still keeps the raw string, which
        // is how the resolve methods tell a pending slot apart from a resolved one.
        symbolNames[slot] = new String(letters);
        return slot;
    }

    private static Class resolveClass(long key) {
        // The decoded text must be a binary class name accepted by Class.forName. On success the
        // Class replaces the string in its slot, so the lookup happens only once.
        int index = decodeSlot(key);
        Object ref = resolvedRefs[index];
        Class resolved;

        try {
            if (ref instanceof String) {
                resolved = Class.forName(symbolNames[index]);
                resolvedRefs[index] = resolved;
                return resolved;
            }
        } catch (Exception ex) {
            // Any lookup failure becomes an unchecked RuntimeException that carries the original
            // exception's text.
            throw new RuntimeException(ex.toString());
        }

        resolved = (Class) ref;
        return resolved;
    }

    /**
     * The decoded text has the form owner key, separator, field name, separator, type key. The
     * separator is char 8, and both keys are base-36 longs resolved as classes.
     */
    private static Field resolveField(long key) {
        final int index = decodeSlot(key);
        final Object ref = resolvedRefs[index];

        if (ref instanceof String) {
            final String classInfo = symbolNames[index];

            int idx = classInfo.indexOf(8);
            String string = classInfo.substring(0, idx);
            // The owner key is parsed in base 36; for example "a" gives 10 and "z" gives 35.
            Class owner = resolveClass(Long.parseLong(string, 36));

            int next = idx + 1;
            idx = classInfo.indexOf(8, next);
            String fieldName = classInfo.substring(next, idx);

            // The type key runs to the end of the text, so it has no trailing separator.
            Class type = resolveClass(Long.parseLong(classInfo.substring(idx + 1), 36));

            Class cursor = owner;
            Field field;

            // Walks from the owner toward java.lang.Object. At each class it checks that class's
            // own declared fields, then searches its interfaces depth-first, and it returns the
            // first match.
            do {
                field = findDeclaredField(cursor, fieldName, type);
                if (field != null) {
                    break;
                }

                // Search interfaces of this class
                Class[] interfaces = cursor.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        field = findFieldInInterfaces(interfaces[i], fieldName, type);
                        if (field != null) {
                            resolvedRefs[index] = field;
                            return field;
                        }
                    }
                }

                // Reaching java.lang.Object without a match ends the search with a
                // RuntimeException naming the owner, the type and the field.
                if (cursor.getName().equals("java.lang.Object")) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ')
                            .append(type.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(buffer.toString());
                }

                // When getSuperclass returns null, as it does for interfaces and primitives, the
                // walk continues from the class under a fixed key.
                cursor = cursor.getSuperclass();
                if (cursor == null) {
                    cursor = resolveClass(241425822459989L);
                }
            } while (true);
            resolvedRefs[index] = field;
            return field;
        }

        return (Field) ref;
    }

    /**
     * A match needs the exact name and the identical type Class; a subtype or a boxed type does
     * not match. getDeclaredFields includes members of every access level but no inherited ones.
     */
    private static Field findDeclaredField(Class cl, String fieldName, Class type) {
        Field[] fields = cl.getDeclaredFields();
        for (Field item : fields) {
            if (item.getName().equals(fieldName) && item.getType() == type) {
                return item;
            }
        }
        return null;
    }

    /**
     * Checks the interface itself first, then recurses into the interfaces it extends, returning
     * the first hit in depth-first order.
     */
    private static Field findFieldInInterfaces(Class cl, String fieldName, Class type) {
        Field field = findDeclaredField(cl, fieldName, type);
        if (field != null) {
            return field;
        }

        // Check the interfaces extended by this interface
        Class[] interfaces = cl.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                field = findFieldInInterfaces(interfaces[i], fieldName, type);
                if (field != null) {
                    return field;
                }
            }
        }

        return null;
    }

    /**
     * The decoded text has the form owner key, separator, method name, separator, and then each
     * parameter type key and finally the return type key, each followed by a separator.
     */
    private static Method resolveMethod(long key) {
        final int index = decodeSlot(key);
        final Object ref = resolvedRefs[index];

        if (!(ref instanceof String)) {
            return (Method) ref;
        }

        final String methodInfo = symbolNames[index];

        int idx = methodInfo.indexOf(8);
        String string = methodInfo.substring(0, idx);
        Class owner = resolveClass(Long.parseLong(string, 36));

        int next = idx + 1;
        idx = methodInfo.indexOf(8, next);
        String methodName = methodInfo.substring(next, idx);

        // Counts the separators after the name, which equals the number of type keys including the
        // return type. For example, text with two parameter types and a return type yields 3,
        // giving a two-element parameterTypes array.
        int parameters = -1;
        do {
            parameters++;
            idx++;
        } while ((idx = methodInfo.indexOf(8, idx)) > -1);
        Class[] parameterTypes = new Class[parameters - 1];

        // The last type in the list is the return type
        Class returnType = null;
        // Moves next to the first character after the name's separator, so the loop reads the type
        // keys in order and the final one becomes returnType.
        next = methodInfo.indexOf(8, next) + 1;
        for (int i = 0; i < parameters; i++) {
            idx = methodInfo.indexOf(8, next);
            Class type = resolveClass(Long.parseLong(methodInfo.substring(next, idx), 36));
            if (i < parameterTypes.length) {
                parameterTypes[i] = type;
            } else {
                returnType = type;
            }

            next = idx + 1;
        }

        Class cursor = owner;
        Method method;

        // Search class itself
        do {
            method = findDeclaredMethod(cursor, methodName, returnType, parameterTypes.length, parameterTypes);
            if (method != null) {
                resolvedRefs[index] = method;
                return method;
            }

            if (cursor.getName().equals("java.lang.Object")) {
                break;
            }

            cursor = cursor.getSuperclass();
            if (cursor == null) {
                resolveClass(241425822459989L);
                break;
            }
        } while (true);

        // Search interfaces
        cursor = owner;
        // Second pass: for the owner and each of its superclasses, searches every implemented
        // interface and the interfaces those extend.
        do {
            Class[] interfaces = cursor.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    method = findMethodInInterfaces(interfaces[i], methodName, returnType,
                            parameterTypes.length, parameterTypes);
                    if (method != null) {
                        resolvedRefs[index] = method;
                        return method;
                    }
                }
            }

            if (cursor.getName().equals("java.lang.Object")) {
                break;
            }

            cursor = cursor.getSuperclass();
            if (cursor == null) {
                cursor = resolveClass(241425822459989L);
            }
        } while (true);

        // Throw error
        {
            // The message lists the owner, return type, name and comma-separated parameter types,
            // so a failed lookup shows the full signature being searched for.
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ')
                    .append(returnType.getName()).append(' ').append(methodName).append('(');
            for (int i = 0; i < parameterTypes.length; i++) {
                buffer.append(parameterTypes[i].getName());
                if (i + 1 < parameterTypes.length) {
                    buffer.append(", ");
                }
            }
            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        }
    }

    /**
     * A match needs the same name, the identical return type Class, the same parameter count and
     * each parameter type identical in position. Only declared methods are considered.
     */
    private static Method findDeclaredMethod(Class cl, String methodName, Class returnType, int paramCount,
            Class[] parameterTypes) {
        // Search class itself
        Method[] methods = cl.getDeclaredMethods();
        for (Method item : methods) {
            if (!item.getName().equals(methodName) || item.getReturnType() != returnType) {
                continue;
            }

            Class[] params = item.getParameterTypes();
            if (params.length != paramCount) {
                continue;
            }

            boolean match = true;
            for (int j = 0; j < paramCount; j++) {
                if (params[j] != parameterTypes[j]) {
                    match = false;
                }
            }

            if (match) {
                return item;
            }
        }
        return null;
    }

    /**
     * Depth-first like findFieldInInterfaces: the interface itself first, then each interface it
     * extends.
     */
    private static Method findMethodInInterfaces(Class cl, String methodName, Class returnType, int paramCount,
            Class[] parameterTypes) {
        Method method = findDeclaredMethod(cl, methodName, returnType, paramCount, parameterTypes);
        if (method != null) {
            return method;
        }

        // Check the interfaces extended by this interface
        Class[] interfaces = cl.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                method = findMethodInInterfaces(interfaces[i], methodName, returnType, paramCount, parameterTypes);
                if (method != null) {
                    return method;
                }
            }
        }

        return null;
    }

    /**
     * Slot 1 starts with a Class already in place, so resolveClass returns it without decoding or
     * calling Class.forName. The other four slots start as strings still to be resolved.
     */
    private static void initTables() {
        Object[] refs = ToolPanel2.resolvedRefs;
        refs[0] = "";
        refs[1] = int.class;
        symbolNames[1] = "java/lang/Integer";
        refs[2] = "";
        refs[3] = "";
        refs[4] = "";
    }

    /**
     * A per-index cache of a linkage outcome, either a value or a LinkageError, with exactly one
     * of the two set by the callers.
     */
    private static final class CallLinkage {
        /**
         * Eight cells are used: 0 and 2 hold bootstrap handles, and 1 and 3 to 7 hold the call
         * sites of the six text and layout helpers.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(8);

        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first outcome stored for an index. A thread that loses a
         * race gets the winner's outcome from get(i), so every caller sees the same value or
         * error.
         */
        static CallLinkage keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new CallLinkage(value, error));
            return cells.get(i);
        }

        /**
         * A cached failure is thrown again on every call, so a failed link is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Converts a reflective exception into a LinkageError. A LinkageError cause is returned as
         * it is. Otherwise the error type follows the exception type, defaulting to
         * IncompatibleClassChangeError, and the cause, or the exception itself, is attached.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Runs the bootstrap with the given arguments and accepts the result only if it is a
         * CallSite whose target type equals args[2], the MethodType in the lookup, name, type
         * argument order. Errors pass through; any other throwable becomes a BootstrapMethodError.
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
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters whose first is a Lookup. Its result is
         * passed through an identity handle of type args[2], which checks it against that type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0)
                        != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * The unchecked generic cast lets a checked throwable escape without a throws clause. The
         * declared RuntimeException return only lets callers write throw at the call.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Describes a static method taking a Lookup, a MutableCallSite, a String, a MethodType and an
     * Object array and returning Object, the same shape as invokeBootstrap.
     */
    private static MethodType bootstrapType0() {
        Class<?>[]
                cs
                = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, cs);
    }

    /**
     * Looks up the bootstrap handle once, caches it in cell 0, and caches a lookup failure in the
     * same cell so it is rethrown on later calls.
     */
    private static MethodHandle bootstrapHandle0() {
        CallLinkage linkage = CallLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(0, MethodHandles.lookup().findStatic(ToolPanel2.class, "", bootstrapType0()),
                        null);
            } catch (ReflectiveOperationException e) {
                linkage = CallLinkage.keep(0, null, CallLinkage.failure(e));
            } catch (LinkageError e) {
                linkage = CallLinkage.keep(0, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    // The first character of the name selects how the member is looked up
    private static MethodHandle resolveHandle(MethodHandles.Lookup lk, MutableCallSite ij, String str, MethodType mt,
            long id) {
        char kind = str.charAt(0);
        Field field = null;
        Method method = null;
        try {
            // Before it is returned, the handle gets an ignored long inserted at position
            // mt.parameterCount() - 1. For example, a member taking (int) under mt (int, long)
            // becomes (int, long).
            MethodHandle handle;
            if (kind != 'd' && kind != '\u00f5' && kind != '\u00e9' && kind != '\u00e7') {
                method = resolveMethod(id);
                Class owner = method.getDeclaringClass();
                String name = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 'k') {
                    handle = lk.findVirtual(owner, name, methodType);
                } else if (kind == '\u00c2') {
                    handle = lk.findStatic(owner, name, methodType);
                } else {
                    handle = lk.findSpecial(owner, name, methodType, owner);
                }
            } else {
                field = resolveField(id);
                Class owner = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();
                if (kind == 'd') {
                    handle = lk.findGetter(owner, name, fieldType);
                } else if (kind == '\u00f5') {
                    handle = lk.findSetter(owner, name, fieldType);
                } else if (kind == '\u00e9') {
                    handle = lk.findStaticGetter(owner, name, fieldType);
                } else {
                    handle = lk.findStaticSetter(owner, name, fieldType);
                }
            }
            // The trailing call site id is not passed on to the member
            return MethodHandles.dropArguments(handle, mt.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // A failure is reported with the exception class, the member resolved so far (if any)
            // and the exception text.
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    /**
     * Runs on the first call through a call site made by createCallSite. It receives the lookup,
     * the site, the name and the type bound in advance, plus the call's own arguments collected
     * into an array.
     */
    private static Object invokeBootstrap(MethodHandles.Lookup lk, MutableCallSite ij, String str, MethodType mt,
            Object[] args) {
        try {
            // The last argument is the call site id
            long id = (Long) args[args.length - 1];
            // The call site id must be a boxed Long in the last argument slot.
            MethodHandle method = resolveHandle(lk, ij, str, mt, id);

            // Later calls go straight to the resolved member
            ij.setTarget(MethodHandles.explicitCastArguments(method, mt));

            // The current call still has to be answered, so the resolved handle is invoked here
            // with the collected arguments spread back out. Only calls after this one use the new
            // target.
            return method.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable error) {
            // Checked throwables from the member reach the caller unchanged instead of being
            // wrapped.
            throw rethrowUnchecked(error);
        }
    }

    /**
     * Matches the shape of bootstrapType1: Lookup, String and MethodType in, CallSite out.
     */
    private static CallSite createCallSite(MethodHandles.Lookup lk, String str, MethodType mt) {
        // A MutableCallSite is used so invokeBootstrap can later replace the target.
        MutableCallSite cs = new MutableCallSite(mt);
        try {
            // The bootstrap collects exactly mt.parameterCount() arguments into an Object array,
            // and the lookup, site, name and type are bound in front of them. The result therefore
            // accepts the same arguments as the call site.
            var bootstrapHandle = MethodHandles.insertArguments(bootstrapHandle0().asCollector(Object[].class,
                            mt.parameterCount()),
                    0,
                    lk,
                    cs,
                    str,
                    mt);
            // explicitCastArguments adapts the bootstrap's Object return and parameters to mt so
            // the site accepts the target.
            cs.setTarget(MethodHandles.explicitCastArguments(bootstrapHandle, mt));
        } catch (Exception e) {
            // The message carries the name and type of the failed site, with the original
            // exception as the cause.
            String error = "" + " : " + str + " : " + mt.toString();
            throw new RuntimeException(error, e);
        }
        return cs;
    }

    /**
     * Uses cell 1. The call site is built once from bootstrapHandle1 with the type (int, long)
     * returning String, and a LinkageError from linking is cached in place of the site.
     */
    private static String headingText(int i, long j) {
        CallLinkage linkage = CallLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(1, CallLinkage.site(bootstrapHandle1(), MethodHandles.lookup(), "",
                        MethodType.methodType(String.class, int.class, long.class)), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(1, null, error);
            }
        }
        try {
            // invokeExact needs the call's types to match the target type exactly. The int and
            // long arguments and the String cast produce that (int, long) String signature.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, j);
        } catch (Throwable error) {
            // Throwables from the target are rethrown without wrapping.
            throw CallLinkage.pass(error);
        }
    }

    /**
     * Same pattern as bootstrapHandle0 but for cell 2 and the three-argument type from
     * bootstrapType1. All six helpers share this handle.
     */
    private static MethodHandle bootstrapHandle1() {
        CallLinkage linkage = CallLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(2, MethodHandles.lookup().findStatic(ToolPanel2.class, "", bootstrapType1()),
                        null);
            } catch (ReflectiveOperationException e) {
                linkage = CallLinkage.keep(2, null, CallLinkage.failure(e));
            } catch (LinkageError e) {
                linkage = CallLinkage.keep(2, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType1() {
        Class<?>[] cs = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, cs);
    }

    /**
     * Throws the given throwable as is, checked or not; the return type only lets callers write
     * throw at the call.
     */
    @SuppressWarnings("SameParameterValue")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable error) throws T {
        throw (T) error;
    }

    /**
     * Same linking and invocation as headingText, using cell 3.
     */
    private static String headingLayout(int index, long key) {
        CallLinkage linkage = CallLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle1(), MethodHandles.lookup(), "",
                        MethodType.methodType(String.class, int.class, long.class)), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallLinkage.pass(error);
        }
    }

    /**
     * Same linking and invocation as headingText, using cell 4.
     */
    private static String bodyText(int index, long key) {
        CallLinkage linkage = CallLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle1(), MethodHandles.lookup(), "",
                        MethodType.methodType(String.class, int.class, long.class)), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallLinkage.pass(error);
        }
    }

    /**
     * Same linking and invocation as headingText, using cell 5.
     */
    private static String bodyLayout(int index, long key) {
        CallLinkage linkage = CallLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(5, CallLinkage.site(bootstrapHandle1(), MethodHandles.lookup(), "",
                        MethodType.methodType(String.class, int.class, long.class)), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallLinkage.pass(error);
        }
    }

    /**
     * Same linking and invocation as headingText, using cell 6.
     */
    private static String buttonText(int index, long key) {
        CallLinkage linkage = CallLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(6, CallLinkage.site(bootstrapHandle1(), MethodHandles.lookup(), "",
                        MethodType.methodType(String.class, int.class, long.class)), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallLinkage.pass(error);
        }
    }

    /**
     * Same linking and invocation as headingText, using cell 7, the last of the eight cells.
     */
    private static String buttonLayout(int index, long key) {
        CallLinkage linkage = CallLinkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(7, CallLinkage.site(bootstrapHandle1(), MethodHandles.lookup(), "",
                        MethodType.methodType(String.class, int.class, long.class)), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallLinkage.pass(error);
        }
    }
}
