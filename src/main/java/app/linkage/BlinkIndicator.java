/*
 * A small clickable widget that draws four overlapping glyphs in a 6 by 6 box: a link glyph and
 * three level glyphs. Their colours come from whether the bound HsbColorSetting is linked, from a
 * level counter that paint steps by one every 100 ms, and from an active flag. A click inside the
 * last painted box toggles the linked state. Glyph text and member accesses go through method
 * handles: each static accessor caches one call site per slot in CallSiteLinkage. On its first
 * call a site runs invokeBootstrap, which resolves a field or method from a key-indexed descriptor
 * and rebinds the site. The strings and resolved arrays are parallel per-slot caches, filled
 * lazily by decodeName, loadClass, resolveField and resolveMethod.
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
 * Per-instance state is active, bounds, level, timer and settings; every static member is shared
 * by all instances.
 */
public class BlinkIndicator extends ClickableWidget {

    /**
     * Runs on the first call through a site built by createCallSite. array holds that call's
     * arguments with the member key last. resolveHandle builds a handle that ignores the key, the
     * site is rebound to it, and the current call is completed by spreading array into the new
     * handle.
     */
    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType methodType, Object[] array) {
        try {
            // the last argument of every linked call is the member key
            MethodHandle target = resolveHandle(lookup, callSite, name, methodType, ((Long) array[array.length - 1]).longValue());
            // Rebinding before invoking sends later calls straight to the resolved member, so this
            // method runs only until the site has been relinked; explicitCastArguments adapts the
            // handle to the site's exact type.
            callSite.setTarget(MethodHandles.explicitCastArguments(target, methodType));
            // array.length equals the site's parameter count, which matches the handle's arity
            // because resolveHandle appended the dropped long.
            return target.asSpreader(Object[].class, array.length).invoke(array);
        } catch (Throwable throwable) {
            // rethrow throws the original throwable unchanged, checked or not; the throw keyword
            // only satisfies the compiler.
            throw rethrow(throwable);
        }
    }

    /**
     * Matches by exact name, identical return type, equal parameter count and identical parameter
     * types, so int.class never matches Integer.class. It searches only methods declared directly
     * on ownerClass and returns the first match in getDeclaredMethods order, or null.
     */
    private static Method findDeclaredMethod(Class ownerClass, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method[] methods = ownerClass.getDeclaredMethods();
        for (int mi = 0; mi < methods.length; mi++) {
            Method method = methods[mi];
            if (!method.getName().equals(name)) {
                continue;
            }
            if (method.getReturnType() != returnType) {
                continue;
            }
            Class[] methodParamTypes = method.getParameterTypes();
            if (methodParamTypes.length != paramCount) {
                continue;
            }
            boolean match = true;
            for (int i = 0; i < paramCount; i++) {
                if (methodParamTypes[i] != paramTypes[i]) {
                    match = false;
                    break;
                }
            }
            if (!match) {
                continue;
            }
            return method;
        }
        return null;
    }

    /**
     * Returns the Class for the key's slot. A String entry in resolved means not yet loaded: the
     * slot is decoded, the name is loaded with Class.forName, and the Class replaces the String so
     * later calls skip loading.
     */
    private static Class loadClass(long key) {
        Class loaded;
        int index = decodeName(key);
        Object cached = resolved[index];
        try {
            // Slot 1 is preset to Integer.TYPE, which Class.forName cannot produce for a
            // primitive, so it takes the cached branch below.
            if (cached instanceof String) {
                loaded = Class.forName(strings[index]);
                resolved[index] = loaded;
                return loaded;
            }
        } catch (Exception exception) {
            // The failure keeps only the exception text; the original exception is not attached as
            // a cause.
            throw new RuntimeException(exception.toString());
        }
        loaded = (Class) cached;
        return loaded;
    }

    /**
     * Turns a member key into a handle whose type matches the site type, with the trailing long
     * key accepted and ignored.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType methodType, long key) {
        MethodHandle methodHandle = null;
        // the first character of the call site name selects the kind of member access
        char kind = name.charAt(0);

        Method method = null;
        Field field = null;
        try {
            // X gives an instance getter, L an instance setter, h a static getter and $ a static
            // setter; every other first character is treated as a method kind.
            if ((kind == 'X' || kind == 'L' || kind == 'h' || kind == '$')) {
                field = resolveField(key);

                Class owner = field.getDeclaringClass();
                String memberName = field.getName();
                Class fieldType = field.getType();
                if (kind == 'X') {
                    methodHandle = lookup.findGetter(owner, memberName, fieldType);
                } else if (kind == 'L') {
                    methodHandle = lookup.findSetter(owner, memberName, fieldType);
                } else if (kind == 'h') {
                    methodHandle = lookup.findStaticGetter(owner, memberName, fieldType);
                } else {
                    methodHandle = lookup.findStaticSetter(owner, memberName, fieldType);
                }
            } else {
                method = resolveMethod(key);
                Class owner = method.getDeclaringClass();
                String memberName = method.getName();

                Class[] parameterTypes = method.getParameterTypes();
                MethodType handleType = MethodType.methodType(method.getReturnType(), (Class[]) parameterTypes);

                if (kind == 'Q') {
                    methodHandle = lookup.findVirtual(owner, memberName, handleType);
                } else if (kind == '\u00fd') {
                    methodHandle = lookup.findStatic(owner, memberName, handleType);
                } else {
                    methodHandle = lookup.findSpecial(owner, memberName, handleType, owner);
                }
            }
            int parameterCount = methodType.parameterCount();
            // The site type carries the member key as its last parameter, so a long is inserted
            // there and discarded. Example: site type (int,long)String with a static (int)String
            // target; dropping at index 1 yields (int,long)String.
            methodHandle = MethodHandles.dropArguments(methodHandle, (parameterCount - 1), Long.TYPE);

        } catch (Exception exception) {
            // The message holds the exception class, the member found so far (field first, then
            // method, else " null ") and the exception text; no cause is chained.
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(exception.getClass().getName()).append(" : ").append((null != field ? field.toString() : null != method ? method.toString() : " null ")).append(" : ").append(exception.toString());
            throw new RuntimeException(stringBuilder.toString());
        }
        return methodHandle;
    }

    /**
     * Decoded descriptor text per slot, filled lazily by decodeName; a non-null entry is never
     * decoded again.
     */
    private static final String[] strings;
    /**
     * Per slot, either a String, meaning not yet resolved, or the resolved Class, Field or Method.
     * Both arrays have five slots, so every key's slot index must be 0 to 4.
     */
    private static final Object[] resolved = new Object[5];

    static {
        // strings has to exist before initStrings runs, because initStrings writes strings[1].
        strings = new String[5];
        initStrings();
    }

    @Override
    public void update() {
        // active is cleared here when the bounds test fails; paint reads it to choose the
        // highlight colour.
        if (active && !bounds.contains(GLColor.getScreenSize())) {
            active = false;
        }
    }

    @Override
    public double getMinWidth() {
        // Matches the 6 by 6 box that paint assigns to bounds.
        return 6;
    }

    /**
     * Bootstrap for the glyph sites. It creates a MutableCallSite whose first target collects all
     * arguments into an Object[] and calls invokeBootstrap with lookup, the site itself, name and
     * type bound in front. The first call therefore resolves the member and relinks the site.
     */
    private static CallSite createCallSite(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        MutableCallSite callSite = new MutableCallSite(methodType);
        try {
            // explicitCastArguments narrows invokeBootstrap's Object result to the site's return
            // type, String for the glyph sites.
            callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeBootstrapHandle()
                    .asCollector(Object[].class, methodType.parameterCount()), 0, lookup, callSite, name, methodType), methodType));
            return callSite;
        } catch (Exception exception) {
            // The message is an empty prefix, the name and the method type, with the original
            // exception chained as cause.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
                    .append(methodType.toString()).toString(), exception);
        }
    }

    /**
     * Depth-first search of ownerClass and then its superinterfaces, recursively; superclasses are
     * not visited. The first match wins, otherwise null.
     */
    private static Method findMethodInHierarchy(Class ownerClass, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method method = findDeclaredMethod(ownerClass, name, returnType, paramCount, paramTypes);
        if (method != null) {
            return method;
        }
        Class[] interfaces = ownerClass.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Method method1 = findMethodInHierarchy(interfaces[i], name, returnType, paramCount, paramTypes);
                if (method1 != null) {
                    return method1;
                }
            }
        }
        return null;
    }

    /**
     * Resolves a field key once and caches the Field in resolved. A later call with the same slot
     * returns the cached value without parsing.
     */
    private static Field resolveField(long key) {
        Field field = null;

        int index = decodeName(key);
        Object cached = resolved[index];
        if (cached instanceof String) {
            // descriptor: owner class key, field name and field type key, separated by '\b'
            String descriptor = strings[index];
            int separator = descriptor.indexOf('\b');

            // Class keys are base-36 text, so a part such as "1a" parses to 1*36+10 = 46.
            String part = descriptor.substring(0, separator);
            Class ownerClass = loadClass(Long.parseLong(part, 36));
            separator++;

            int nameEnd = descriptor.indexOf('\b', separator);
            String fieldName = descriptor.substring(separator, nameEnd);
            nameEnd++;
            part = descriptor.substring(nameEnd);
            Class fieldType = loadClass(Long.parseLong(part, 36));
            Class<?> current = ownerClass;

            for (;;) {
                // Each class in the superclass chain is checked first for its own declared field,
                // then through its interfaces recursively, before moving to its superclass.
                if ((field = findDeclaredField(current, fieldName, fieldType)) != null) {
                    break;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Field inherited = findFieldInHierarchy(interfaces[i], fieldName, fieldType);
                        if (inherited != null) {
                            field = inherited;
                            break;
                        }
                    }
                    if (field != null) {
                        break;
                    }
                }
                // Reaching java.lang.Object without a match throws a RuntimeException naming
                // owner, type and field.
                if (!current.getName().equals("java.lang.Object")) {
                    current = current.getSuperclass();
                    // A null superclass, for example when starting from an interface, continues
                    // the search from the class loaded for this fixed key.
                    if (current == null) {
                        current = loadClass(275542981737037L);
                    }
                } else {
                    StringBuffer message = new StringBuffer();
                    message.append("NoSuchFieldException in ").append(ownerClass.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(message.toString());
                }
            }
            resolved[index] = field;
            return field;
        } else {
            field = (Field) cached;
            return field;
        }
    }

    /**
     * Resolves a method key once and caches the Method in resolved. Parameters and return type
     * must match exactly, as findDeclaredMethod requires.
     */
    private static Method resolveMethod(long key) {
        int index = decodeName(key);

        Object cached = resolved[index];
        if (cached instanceof String) {
            // descriptor: owner class key, method name, then the parameter type keys and the
            // return type key, each terminated by '\b'
            String descriptor = strings[index];
            int separator = descriptor.indexOf('\b');

            String part = descriptor.substring(0, separator);
            Class ownerClass = loadClass(Long.parseLong(part, 36));

            separator++;
            int nameEnd = descriptor.indexOf('\b', separator);

            String methodName = descriptor.substring(separator, nameEnd);

            int typeCount = -1;
            int position = nameEnd;

            // Counts the '\b' separators after the name, one per type key. For "O\bm\bP\bR\b",
            // nameEnd is the second separator, the loop finds two more, so typeCount is 2 and
            // paramCount 1.
            do {
                typeCount++;
                position++;
            } while ((position = descriptor.indexOf('\b', position)) > -1);

            int paramCount = typeCount - 1;
            Class[] paramTypes = new Class[paramCount];

            nameEnd++;
            Class returnType = null;
            // Every type key is loaded in order; the first paramCount fill paramTypes, and the
            // last one loaded is left in returnType.
            for (int t = 0; t < typeCount; t++) {
                position = descriptor.indexOf('\b', nameEnd);
                String typeKey = descriptor.substring(nameEnd, position);
                returnType = loadClass(Long.parseLong(typeKey, 36));

                if (t < paramCount) {
                    paramTypes[t] = returnType;
                }
                nameEnd = position + 1;
            }

            Class<?> current = ownerClass;
            // First pass: only methods declared on the owner and its superclasses, ending at
            // java.lang.Object.
            for (;;) {
                Method method = findDeclaredMethod(current, methodName, returnType, paramCount, paramTypes);
                if (method != null) {
                    resolved[index] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((current = current.getSuperclass()) == null) {
                    // The loaded class is not used here; this pass simply ends and the interface
                    // pass follows.
                    loadClass(275542981737037L);
                    break;
                }
            }

            Class<?> searched = ownerClass;
            // Second pass: for each class in the same superclass chain, its interfaces are
            // searched recursively with findMethodInHierarchy.
            for (;;) {
                Class[] interfaces = searched.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method method = findMethodInHierarchy(interfaces[i], methodName, returnType, paramCount, paramTypes);
                        if (method != null) {
                            resolved[index] = method;
                            return method;
                        }
                    }
                }
                if (searched.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((searched = searched.getSuperclass()) == null) {
                    searched = loadClass(275542981737037L);
                }
            }

            // Produces a message such as "NoSuchMethodException in Owner Ret name(P1, P2)".
            StringBuffer message = new StringBuffer();
            message.append("NoSuchMethodException in ").append(ownerClass.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
            int i = 0;
            while (i < paramCount) {
                message.append(paramTypes[i].getName());
                if (++i < paramCount) {
                    message.append(", ");
                }
            }
            message.append(')');
            throw new RuntimeException(message.toString());
        } else {
            Method method = (Method) cached;
            return method;
        }
    }

    @Override
    public double getMinHeight() {
        return 6;
    }

    /**
     * Selects the highlight colour in paint; only update assigns it.
     */
    private boolean active;

    /**
     * Replaced on every paint, so onPointer and update test against the last painted position.
     */
    private Rect2 bounds = new Rect2(0, 0, 0, 0);

    /**
     * Slot 1 is marked resolved as Integer.TYPE with its name stored. The other slots hold String
     * entries, which the resolvers treat as not yet resolved.
     */
    private static void initStrings() {
        resolved[0] = "";
        resolved[1] = Integer.TYPE;
        strings[1] = "java/lang/Integer";
        resolved[2] = "";
        resolved[3] = "";
        resolved[4] = "";
    }

    /**
     * Stays within 0 to 3: paint only increments below 3 and only decrements above 0.
     */
    int level;

    private static Method findMethodInHierarchyUnused() {
        return null;
    }

    /**
     * Matches name and identical type among fields declared directly on ownerClass; null if none.
     */
    private static Field findDeclaredField(Class ownerClass, String name, Class fieldType) {
        for (Field field : ownerClass.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == fieldType) {
                return field;
            }
        }
        return null;
    }

    @Override
    public void paint() {
        try {
            // bounds is rebuilt at the current position every frame, giving the 6 by 6 area that
            // clicks are tested against.
            bounds = new Rect2(getX(), getY(), 6, 6);
            // While linked the link glyph uses Palette.idle; while unlinked it uses
            // Palette.highlight if active, otherwise Palette.idle.
            Color c = settings.isLinked() ? Palette.idle : active ? Palette.highlight : Palette.idle;
            // Each glyph accessor has its own call-site slot; the int differs per glyph and the
            // long key is shared.
            Notifications.drawTextCentered(c, (float)(bounds.getX()), (float)(bounds.getY()), linkGlyph(3984, 334964260971503L), (float)(bounds.getWidth()), (float)(bounds.getHeight()), false);
            // Level glyph n takes its own colour once level is at least n. At level 2 the
            // level-one and level-two glyphs are coloured, and level three falls back to highlight
            // or idle.
            c = level >= 3 ? Palette.levelThree : active ? Palette.highlight : Palette.idle;
            Notifications.drawTextCentered(c, (float)(bounds.getX()), (float)(bounds.getY()), levelThreeGlyph(3985, 334964260971503L), (float)(bounds.getWidth()), (float)(bounds.getHeight()), false);
            c = level >= 2 ? Palette.levelTwo : active ? Palette.highlight : Palette.idle;
            Notifications.drawTextCentered(c, (float)(bounds.getX()), (float)(bounds.getY()), levelTwoGlyph(3986, 334964260971503L), (float)(bounds.getWidth()), (float)(bounds.getHeight()), false);
            c = level >= 1 ? Palette.levelOne : active ? Palette.highlight : Palette.idle;
            Notifications.drawTextCentered(c, (float)(bounds.getX()), (float)(bounds.getY()), levelOneGlyph(3987, 334964260971503L), (float)(bounds.getWidth()), (float)(bounds.getHeight()), false);

            // every 100 ms the level steps towards 3 while linked and towards 0 otherwise
            if (timer.hasElapsed(100L)) {
                if (!settings.isLinked()) {
                    if (level > 0) level--;
                } else if (level < 3) {
                    level++;
                }

                // The timer is reset only after a step, so each interval is measured from the
                // previous step.
                timer.reset();
            }
        } catch (HookException e) {
            // HookException is rethrown unchanged; passThrough returns it as is.
            throw passThrough(e);
        }
    }

    /**
     * Maps a key to its slot and, on the first use of a slot whose resolved entry is a String,
     * unmasks that String into strings[index].
     */
    private static int decodeName(long key) {
        // the top bits of the key hold the slot index
        int index = (int) (key >>> 46);
        if (null != strings[index]) {
            return index;
        }
        Object cached = resolved[index];
        if (cached instanceof String) {
            char[] seq = ((String) cached).toCharArray();
            int[] mask = new int[6];

            int offset;

            // Bits 42 to 47 form a 6-bit selector that picks an offset from a fixed 64-entry
            // table.
            switch ((int) (key >>> 42 & 0x3F)) {
              case 0: offset = 47; break;
              case 1: offset = 53; break;
              case 2: offset = 58; break;
              case 3: offset = 31; break;
              case 4: offset = 16; break;
              case 5: offset = 0; break;
              case 6: offset = 29; break;
              case 7: offset = 17; break;
              case 8: offset = 3; break;
              case 9: offset = 7; break;
              case 10: offset = 36; break;
              case 11: offset = 15; break;
              case 12: offset = 32; break;
              case 13: offset = 43; break;
              case 14: offset = 44; break;
              case 15: offset = 20; break;
              case 16: offset = 30; break;
              case 17: offset = 35; break;
              case 18: offset = 39; break;
              case 19: offset = 62; break;
              case 20: offset = 34; break;
              case 21: offset = 18; break;
              case 22: offset = 4; break;
              case 23: offset = 63; break;
              case 24: offset = 46; break;
              case 25: offset = 19; break;
              case 26: offset = 10; break;
              case 27: offset = 27; break;
              case 28: offset = 13; break;
              case 29: offset = 37; break;
              case 30: offset = 57; break;
              case 31: offset = 55; break;
              case 32: offset = 52; break;
              case 33: offset = 9; break;
              case 34: offset = 40; break;
              case 35: offset = 26; break;
              case 36: offset = 51; break;
              case 37: offset = 28; break;
              case 38: offset = 11; break;
              case 39: offset = 49; break;
              case 40: offset = 45; break;
              case 41: offset = 38; break;
              case 42: offset = 50; break;
              case 43: offset = 6; break;
              case 44: offset = 41; break;
              case 45: offset = 25; break;
              case 46: offset = 8; break;
              case 47: offset = 48; break;
              case 48: offset = 54; break;
              case 49: offset = 60; break;
              case 50: offset = 14; break;
              case 51: offset = 24; break;
              case 52: offset = 33; break;
              case 53: offset = 23; break;
              case 54: offset = 56; break;
              case 55: offset = 1; break;
              case 56: offset = 5; break;
              case 57: offset = 61; break;
              case 58: offset = 42; break;
              case 59: offset = 59; break;
              case 60: offset = 22; break;
              case 61: offset = 12; break;
              case 62: offset = 2; break;
              default: offset = 21; break;
            }

            // Unmask the result using simple xor
            for (int k = 0, value; k < mask.length; k++) {
                value = (int) (key >>> 7 * (mask.length - 1 - k) & 0x7F) - offset;
                if (value < 0) {
                    value += 128;
                }
                mask[k] = value;
            }
            for (int k = 0; k < seq.length; k++) {
                // The six mask values repeat every six characters.
                int value = mask[k % mask.length];
                // a zero mask value ends the unmasking
                if (value == 0) {
                    break;
                }
                seq[k] ^= value;
            }
            // The decoded text goes to strings while resolved keeps the String, so the resolvers
            // still treat the slot as unresolved.
            strings[index] = new String(seq);
        }
        return index;
    }

    /**
     * Same search as findMethodInHierarchy, applied to fields: the class first, then its
     * superinterfaces recursively; null if none.
     */
    private static Field findFieldInHierarchy(Class ownerClass, String name, Class fieldType) {
        Field field = findDeclaredField(ownerClass, name, fieldType);
        if (field != null) {
            return field;
        }
        Class[] interfaces = ownerClass.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field field1 = findFieldInHierarchy(interfaces[i], name, fieldType);
                if (field1 != null) {
                    return field1;
                }
            }
        }
        return null;
    }

    private static HookException passThrough(HookException exception) {
        return exception;
    }

    /**
     * The unchecked cast to T lets a checked Throwable be thrown without a throws clause. It never
     * returns; the return type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * An immutable cell per slot that holds either a value or a LinkageError. Slot 0 holds the
     * invokeBootstrap handle, slot 2 the createCallSite handle, slot 1 the link-glyph site and
     * slots 3 to 5 the level-glyph sites.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final java.lang.LinkageError error;

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (java.lang.Error e) {
                throw e;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Runs the bootstrap and accepts the result only if it is a CallSite whose target type
         * equals arguments[2]. Errors propagate unchanged; other throwables become
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return site;
            } catch (java.lang.Error e) {
                throw e;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        CallSiteLinkage(Object normalValue, java.lang.LinkageError failedValue) {
            this.value = normalValue;
            this.error = failedValue;
        }

        /**
         * Only the first compareAndSet on a slot succeeds. Every caller then reads back the same
         * stored cell, so racing threads share one value or one error.
         */
        static CallSiteLinkage keep(int slot, Object newValue, java.lang.LinkageError newError) {
            cells.compareAndSet(slot, null, new CallSiteLinkage(newValue, newError));
            return cells.get(slot);
        }

        /**
         * A stored error is rethrown on every call, so a failed link fails all later uses the same
         * way.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Maps a reflective exception to a LinkageError. A LinkageError cause is returned
         * directly. Otherwise later checks override earlier ones, with
         * IncompatibleClassChangeError as the default, and the cause is the exception's own cause
         * or the exception itself.
         */
        static java.lang.LinkageError failure(java.lang.ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof java.lang.LinkageError) return (java.lang.LinkageError) thrown.getCause();
            java.lang.LinkageError out = new java.lang.IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof java.lang.IllegalAccessException) out = new java.lang.IllegalAccessError(thrown.getMessage());
            if (thrown instanceof java.lang.NoSuchMethodException) out = new java.lang.NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof java.lang.NoSuchFieldException) out = new java.lang.NoSuchFieldError(thrown.getMessage());
            out.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return out;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, used by the glyph accessors.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Resolves the invokeBootstrap handle once into slot 0; failures are cached as LinkageErrors
     * and rethrown by get.
     */
    private static MethodHandle invokeBootstrapHandle() {
        CallSiteLinkage bridge = CallSiteLinkage.cells.get(0);
        if (bridge == null) {
            try {
                bridge = CallSiteLinkage.keep(0,
                    MethodHandles.lookup().findStatic(BlinkIndicator.class, "", invokeBootstrapType()),
                    null);
            } catch (java.lang.ReflectiveOperationException failure) {
                bridge = CallSiteLinkage.keep(0, null, CallSiteLinkage.failure(failure));
            } catch (java.lang.LinkageError failure) {
                bridge = CallSiteLinkage.keep(0, null, failure);
            }
        }
        return (MethodHandle) bridge.get();
    }

    /**
     * Must match invokeBootstrap's parameters exactly, (Lookup, MutableCallSite, String,
     * MethodType, Object[]) returning Object, or findStatic fails.
     */
    private static MethodType invokeBootstrapType() {
        @SuppressWarnings("rawtypes")
        final Class[] args = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
        return MethodType.methodType(Object.class, args);
    }

    /**
     * Links slot 1 once through createCallSite, checked by CallSiteLinkage.site, then calls the
     * site's current target.
     */
    private static String linkGlyph(int index, long key) {
        CallSiteLinkage bridge = CallSiteLinkage.cells.get(1);
        if (bridge == null) {
            try {
                bridge = CallSiteLinkage.keep(1,
                    CallSiteLinkage.site(createCallSiteHandle(), MethodHandles.lookup(), "", decodeSiteType()),
                    null);
            } catch (java.lang.LinkageError failure) {
                bridge = CallSiteLinkage.keep(1, null, failure);
            }
        }
        try {
            // invokeExact needs the call shape (int,long)String exactly; the parameter types and
            // the String cast supply it.
            return (String) ((CallSite) bridge.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Resolves the createCallSite handle once into slot 2; every glyph accessor shares it.
     */
    private static MethodHandle createCallSiteHandle() {
        CallSiteLinkage bridge = CallSiteLinkage.cells.get(2);
        if (bridge == null) {
            try {
                bridge = CallSiteLinkage.keep(2, MethodHandles.lookup().findStatic(BlinkIndicator.class, "", createCallSiteType()), null);
            } catch (java.lang.ReflectiveOperationException failure) {
                bridge = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(failure));
            } catch (java.lang.LinkageError failure) {
                bridge = CallSiteLinkage.keep(2, null, failure);
            }
        }

        return (MethodHandle) bridge.get();
    }

    /**
     * Must match createCallSite's signature, (Lookup, String, MethodType) returning CallSite.
     */
    private static MethodType createCallSiteType() {
        @SuppressWarnings("rawtypes")
        final Class[] args = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, args);
    }

    /**
     * Shared by all four glyph sites; the trailing long is the member key that resolveHandle
     * drops.
     */
    private static MethodType decodeSiteType() {
        @SuppressWarnings("rawtypes")
        final Class[] args = { int.class, long.class };
        return MethodType.methodType(String.class, args);
    }

    /**
     * Same linking as linkGlyph, cached in slot 3.
     */
    private static String levelThreeGlyph(int index, long key) {
        CallSiteLinkage bridge = CallSiteLinkage.cells.get(3);
        if (bridge == null) {
            try {
                bridge = CallSiteLinkage.keep(3,
                    CallSiteLinkage.site(createCallSiteHandle(), MethodHandles.lookup(), "", decodeSiteType()),
                    null);
            } catch (java.lang.LinkageError failure) {
                bridge = CallSiteLinkage.keep(3, null, failure);
            }
        }
        try {
            return (String) ((CallSite) bridge.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same linking as linkGlyph, cached in slot 4.
     */
    private static String levelTwoGlyph(int index, long key) {
        CallSiteLinkage bridge = CallSiteLinkage.cells.get(4);
        if (bridge == null) {
            try {
                bridge = CallSiteLinkage.keep(4,
                    CallSiteLinkage.site(createCallSiteHandle(), MethodHandles.lookup(), "", decodeSiteType()),
                    null);
            } catch (java.lang.LinkageError failure) {
                bridge = CallSiteLinkage.keep(4, null, failure);
            }
        }
        try {
            return (String) ((CallSite) bridge.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same linking as linkGlyph, cached in slot 5.
     */
    private static String levelOneGlyph(int index, long key) {
        CallSiteLinkage bridge = CallSiteLinkage.cells.get(5);
        if (bridge == null) {
            try {
                bridge = CallSiteLinkage.keep(5,
                    CallSiteLinkage.site(createCallSiteHandle(), MethodHandles.lookup(), "", decodeSiteType()),
                    null);
            } catch (java.lang.LinkageError failure) {
                bridge = CallSiteLinkage.keep(5, null, failure);
            }
        }
        try {
            return (String) ((CallSite) bridge.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Paces level steps in paint; it is reset after each step.
     */
    private Sequencer timer = new Sequencer();
    private final HsbColorSetting settings;
    public BlinkIndicator(HsbColorSetting settings) {
        level = 0;
        this.settings = settings;
    }

    /**
     * Ignores pointer events outside the last painted bounds.
     */
    @Override
    public void onPointer(CallSiteLinker event) {
        try {
            if (!bounds.contains(event.getX(), event.getY())) {
                return;
            }

            // Linking sets saturation and brightness to 255, and paint then raises level step by
            // step; unlinking lowers it back toward 0.
            settings.setLinked(!settings.isLinked());
            if (settings.isLinked()) {
                settings.getSaturationSetting().storeValue(255.0);
                settings.getBrightnessSetting().storeValue(255.0);
            }
        } catch (HookException e) {
            throw passThrough(e);
        }
    }
}
