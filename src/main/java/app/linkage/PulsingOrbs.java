/*
 * Draws a view with one centered line of text, a clickable label that calls
 * ConnectionManager.INSTANCE.disconnect, and three outlined squares that grow and shrink in turn
 * on a 50-unit timer. The text for the view comes from decodeText and decodeOther. Each of these
 * calls a cached CallSite whose first target, dispatch, turns a long key into a field or method
 * MethodHandle and then retargets the site to that handle. Keys become slot indexes through
 * decodeIndex, which unpacks a slot's string once into decodedStrings. resolveClass, resolveField
 * and resolveMethod then replace that slot's entry in constants with the resolved Class, Field or
 * Method.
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

public class PulsingOrbs extends ViewBase {

    /**
     * Holds unpacked text per slot. A non-null entry makes decodeIndex return at once without
     * touching the slot again.
     */
    private static final String[] decodedStrings = new String[5];
    /**
     * Each slot holds either a packed String or, once resolved, a Class, Field or Method. The
     * resolvers tell the two apart with an instanceof String check.
     */
    private static final Object[] constants = new Object[5];
    /**
     * Gates the orb animation so one step runs per elapsed 50. It is reset after each step.
     */
    private Timer timer = new Timer();

    static {
        // Runs before any instance or resolver reads the slots, so constants is filled before
        // decodeIndex indexes into it.
        PulsingOrbs.initConstants();
    }
    /**
     * Growth of each orb, kept in 0..1 by the clamps in update. It is added to the base size and
     * scales the alpha.
     */
    float[] scales = new float[]{0f, 0f, 0f};
    TickLabel sprite;

    /**
     * Index of the orb that is currently shrinking. It moves on when the following orb reaches
     * full scale.
     */
    int activeIndex = 0;

    public PulsingOrbs() {
        super();
        // The id and key are passed unchanged to the call-site target behind decodeText.
        sprite = new TickLabel(decodeText(9465, 290825146201049L), 0.8F, Palette.primary, new Color(255, 255, 255, 255));

        // Clicking the label drops the connection through the shared ConnectionManager instance.
        sprite.setOnClick(() -> ConnectionManager.INSTANCE.disconnect());
        sprite.setMaxWidth(50);
        sprite.setPadding(10);
        // Wraps the label in a ShapeBody before adding it as a child. The empty array passes no
        // extra arguments.
        addChild(new ShapeBody(125d, 0f, 20f, 0f, sprite), new Object[0]);
    }

    @Override
    public void layoutContent() {
    }

    @Override
    public void update() {
        super.update();
        // The text is centered horizontally and placed 52 below the top edge, above the orbs at
        // 35.
        renderer(1).drawText(decodeOther(9466, 290825146201049L), getX() + getWidth() / 2.0, getY() + 52.0, Palette.primary);
        sprite.setDuration(60);
        // Worked trace from all zeros with activeIndex 0: each step leaves orb 0 at 0 and raises
        // orb 1 to 0.3, 0.6, about 0.9, then past 1. At that point it is clamped to 1 and becomes
        // active. Orb 1 then shrinks by 0.2 per step while orb 2 grows. After four steps orb 1 has
        // dropped only to about 0.2, but from then on it falls into the reset branch and goes
        // straight to 0.
        if (timer.hasElapsed(50)) {
            // the active orb shrinks while the next one grows and then takes over
            int nextIndex = (activeIndex + 1) % 3;
            // nextIndex is fixed before the loop, so a takeover partway through the loop does not
            // change which orb grows in this step. Later iterations do compare against the new
            // activeIndex, though.
            for (int i = 0; i < 3; i++) {
                if (i == activeIndex) {
                    // The shrink amount is a double, so the subtraction runs in double and is
                    // narrowed back to float.
                    scales[i] -= 0.2;
                    if (scales[i] <= 0) {
                        scales[i] = 0;
                    }
                } else if (i == nextIndex) {
                    scales[i] += 0.3f;
                    if (scales[i] >= 1f) {
                        scales[i] = 1f;
                        activeIndex = nextIndex;
                    }
                } else {
                    // Any orb that is neither shrinking nor growing is forced to 0. This also
                    // clears an orb that has just lost its active role.
                    scales[i] = 0;
                }
            }
            timer.reset();
        }

        double centerX = getX() + getWidth() / 2.0;
        double centerY = getY() + 35.0;

        float size = 4f;
        float growth = 1;
        // Each orb side runs from 4 at rest to 5 at full scale, since growth is 1.
        float orb1Size = size + (scales[0] * growth);
        float orb2Size = size + (scales[1] * growth);
        float orb3Size = size + (scales[2] * growth);

        float stroke = 1.5f;

        // The three orbs sit 10 left of, on, and 10 right of the center. Alpha runs from 200 at
        // scale 0 to 255 at scale 1; for example, scale 0.3 gives 200 + 16 = 216.
        RenderUtils.drawRoundedRectOutline(centerX - orb1Size / 2 - 10, centerY - orb1Size / 2, orb1Size, orb1Size, new MutableColor(Palette.primary).setAlpha(200 + (int) (55 * scales[0])), stroke);
        RenderUtils.drawRoundedRectOutline(centerX - orb2Size / 2, centerY - orb2Size / 2, orb2Size, orb2Size, new MutableColor(Palette.primary).setAlpha(200 + (int) (55 * scales[1])), stroke);
        RenderUtils.drawRoundedRectOutline(centerX - orb3Size / 2 + 10, centerY - orb3Size / 2, orb3Size, orb3Size, new MutableColor(Palette.primary).setAlpha(200 + (int) (55 * scales[2])), stroke);
    }

    /**
     * Searches only the fields declared directly on cls and needs an exact name and an identical
     * type. It returns null when nothing matches.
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
     * Matches a declared method by name, identical return type, parameter count and identical type
     * at each position. The label lets a parameter mismatch jump straight to the next candidate.
     * expectedTypes must have at least count entries.
     */
    private static Method findDeclaredMethod(Class cls, String name, Class type, int count, Class[] expectedTypes) {
        Method[] methods = cls.getDeclaredMethods();
        candidates:
        for (Method method : methods) {
            if (!method.getName().equals(name) || method.getReturnType() != type) {
                continue;
            }
            Class[] parameterTypes = method.getParameterTypes();
            if (parameterTypes.length != count) {
                continue;
            }
            for (int j = 0; j < count; ++j) {
                if (parameterTypes[j] != expectedTypes[j]) continue candidates;
            }
            return method;
        }
        return null;
    }

    // Decodes the packed string in the slot named by the key once, caches it and returns the slot.
    private static int decodeIndex(long key) {
        // The top 18 bits of the key give the slot. Because the arrays hold 5 entries, the index
        // must be below 5.
        int index = (int) (key >>> 46);
        if (decodedStrings[index] != null) {
            return index;
        }
        Object object = PulsingOrbs.constants[index];
        // A slot that already holds a resolved object, not a String, has nothing to unpack.
        if (!(object instanceof String)) {
            return index;
        }
        int shift;
        // Bits 42 through 47 pick a shift from this fixed table. The default branch covers the
        // remaining value, 63.
        switch ((int) (key >>> 42 & 63L)) {
            case 0: shift = 26; break;
            case 1: shift = 45; break;
            case 2: shift = 62; break;
            case 3: shift = 41; break;
            case 4: shift = 29; break;
            case 5: shift = 27; break;
            case 6: shift = 23; break;
            case 7: shift = 40; break;
            case 8: shift = 18; break;
            case 9: shift = 44; break;
            case 10: shift = 42; break;
            case 11: shift = 9; break;
            case 12: shift = 19; break;
            case 13: shift = 0; break;
            case 14: shift = 5; break;
            case 15: shift = 51; break;
            case 16: shift = 28; break;
            case 17: shift = 21; break;
            case 18: shift = 16; break;
            case 19: shift = 17; break;
            case 20: shift = 31; break;
            case 21: shift = 11; break;
            case 22: shift = 54; break;
            case 23: shift = 47; break;
            case 24: shift = 22; break;
            case 25: shift = 53; break;
            case 26: shift = 33; break;
            case 27: shift = 35; break;
            case 28: shift = 8; break;
            case 29: shift = 15; break;
            case 30: shift = 59; break;
            case 31: shift = 7; break;
            case 32: shift = 3; break;
            case 33: shift = 37; break;
            case 34: shift = 39; break;
            case 35: shift = 50; break;
            case 36: shift = 12; break;
            case 37: shift = 20; break;
            case 38: shift = 10; break;
            case 39: shift = 46; break;
            case 40: shift = 14; break;
            case 41: shift = 63; break;
            case 42: shift = 43; break;
            case 43: shift = 61; break;
            case 44: shift = 38; break;
            case 45: shift = 57; break;
            case 46: shift = 2; break;
            case 47: shift = 1; break;
            case 48: shift = 34; break;
            case 49: shift = 25; break;
            case 50: shift = 6; break;
            case 51: shift = 36; break;
            case 52: shift = 24; break;
            case 53: shift = 49; break;
            case 54: shift = 4; break;
            case 55: shift = 60; break;
            case 56: shift = 30; break;
            case 57: shift = 48; break;
            case 58: shift = 55; break;
            case 59: shift = 32; break;
            case 60: shift = 52; break;
            case 61: shift = 56; break;
            case 62: shift = 13; break;
            default: shift = 58; break;
        }
        // Splits the low 42 bits into six 7-bit groups, highest first, and subtracts the shift
        // from each, wrapping into 0..127. For example, a group of 5 with shift 26 gives 5 - 26 =
        // -21, which becomes 107.
        int[] mask = new int[6];
        for (int i = 0; i < 6; ++i) {
            int part = (int) (key >>> 7 * (5 - i) & 127L) - shift;
            if (part < 0) {
                part += 128;
            }
            mask[i] = part;
        }
        char[] chars = ((String) object).toCharArray();
        // XORs each char with the mask entry at i mod 6. A zero mask entry stops the loop, leaving
        // that char and the rest unchanged.
        for (int i = 0; i < chars.length; ++i) {
            int bits = mask[i % mask.length];
            if (bits == 0) break;
            chars[i] = (char) (chars[i] ^ bits);
        }
        // Only decodedStrings is written here. constants keeps its String until a resolver
        // replaces it with the resolved object.
        PulsingOrbs.decodedStrings[index] = new String(chars);
        return index;
    }

    /**
     * The initial target collects every call argument into an Object[] and puts lookup, site, name
     * and type in front, so the call reaches dispatch. explicitCastArguments then adapts the
     * result back to the call's own type. Any failure is wrapped with the name and type in its
     * message.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        MutableCallSite callSite = new MutableCallSite(methodType);
        try {
            MethodHandle methodHandle = MethodHandles.explicitCastArguments(MethodHandles.insertArguments(dispatchHandle().asCollector(Object[].class, methodType.parameterCount()), 0, lookup, callSite, name, methodType), methodType);
            callSite.setTarget(methodHandle);
        } catch (Exception exception) {
            throw new RuntimeException("" + " : " + name + " : " + methodType.toString(), exception);
        }
        return callSite;
    }

    /**
     * The slot text holds three parts separated by char 8: a base-36 key for the owner class, the
     * field name, and a base-36 key for the field type. The search covers the owner, then its
     * interfaces recursively through findField, then each superclass in turn. A match is cached in
     * the slot.
     */
    private static Field resolveField(long key) {
        int index = decodeIndex(key);
        Object object = constants[index];
        if (object instanceof String) {
            String descriptor = decodedStrings[index];
            int ownerEnd = descriptor.indexOf(8);
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, ownerEnd), 36));
            int nameStart = ownerEnd + 1;
            int nameEnd = descriptor.indexOf(8, nameStart);
            String fieldName = descriptor.substring(nameStart, nameEnd);
            Class type = resolveClass(Long.parseLong(descriptor.substring(nameEnd + 1), 36));
            Class current = owner;
            while (true) {
                Field field = PulsingOrbs.findDeclaredField(current, fieldName, type);
                if (field != null) {
                    PulsingOrbs.constants[index] = field;
                    return field;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        Field interfaceField = findField(interfaces[i], fieldName, type);
                        if (interfaceField == null) continue;
                        PulsingOrbs.constants[index] = interfaceField;
                        return interfaceField;
                    }
                }
                // Reaching Object without a match ends the search with a RuntimeException naming
                // owner, type and field.
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer stringBuffer = new StringBuffer();
                    stringBuffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(stringBuffer.toString());
                }
                current = current.getSuperclass();
                // A null superclass, as for an interface, continues the walk from the class
                // resolved by this fixed key.
                if (current == null) {
                    current = resolveClass(268253829342915L);
                }
            }
        }
        return (Field) object;
    }

    // The first letter of the name selects the kind of handle: field getters and setters or a method call.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType methodType, long key) {
        char kind = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            // 'w' gives an instance getter, 'J' an instance setter, 'b' a static getter and 'c' a
            // static setter. Every other letter resolves a method.
            if (kind == 'w' || kind == 'J' || kind == 'b' || kind == 'c') {
                field = PulsingOrbs.resolveField(key);
                Class cls = field.getDeclaringClass();
                String fieldName = field.getName();
                Class<?> clazz = field.getType();
                handle = kind == 'w' ? lookup.findGetter(cls, fieldName, clazz) : (kind == 'J' ? lookup.findSetter(cls, fieldName, clazz) : (kind == 'b' ? lookup.findStaticGetter(cls, fieldName, clazz) : lookup.findStaticSetter(cls, fieldName, clazz)));
            } else {
                method = PulsingOrbs.resolveMethod(key);
                Class cls = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType methodType2 = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                handle = kind == '\u00f4' ? lookup.findVirtual(cls, methodName, methodType2) : (kind == '\u00d6' ? lookup.findStatic(cls, methodName, methodType2) : lookup.findSpecial(cls, methodName, methodType2, cls));
            }
            // Adds a trailing long parameter so the handle matches the call type, whose last
            // argument is the key. The key is then dropped before the target runs.
            return MethodHandles.dropArguments(handle, methodType.parameterCount() - 1, Long.TYPE);
        } catch (Exception exception) {
            StringBuilder builder = new StringBuilder();
            // The message names the field or method if one was resolved before the failure, and "
            // null " otherwise.
            builder.append(exception.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(exception.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    private static Object dispatch(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType methodType, Object[] arguments) {
        try {
            // The last call argument is always the key, boxed as a Long by the collector.
            MethodHandle handle = resolveHandle(lookup, callSite, name, methodType, ((Long) arguments[arguments.length - 1]).longValue());
            // Retargeting the site means later calls go straight to the resolved handle and skip
            // dispatch. The first call is still completed below by spreading the collected
            // arguments.
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, methodType));
            return (Object) handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        } catch (Throwable throwable) {
            // rethrow lets the original Throwable, checked or not, leave dispatch unwrapped.
            throw rethrow(throwable);
        }
    }

    /**
     * Loads the class named by the slot text with Class.forName and caches it in the slot. A slot
     * that already holds a Class is returned directly. Load failures become a RuntimeException
     * that keeps only the message.
     */
    private static Class resolveClass(long key) {
        Class cls;
        int index = decodeIndex(key);
        Object object = PulsingOrbs.constants[index];
        if (object instanceof String) {
            try {
                cls = Class.forName(decodedStrings[index]);
            } catch (Exception exception) {
                throw new RuntimeException(exception.toString());
            }
            PulsingOrbs.constants[index] = cls;
        } else {
            cls = (Class) object;
        }
        return cls;
    }

    /**
     * The slot text holds the owner key, the method name, and then type keys each followed by
     * separator 8, with the return type last. The first loop searches declared methods up the
     * superclass chain. The second searches the interfaces of the owner and of each superclass.
     */
    private static Method resolveMethod(long key) {
        int index = decodeIndex(key);
        Object object = PulsingOrbs.constants[index];
        if (object instanceof String) {
            String descriptor = decodedStrings[index];
            int ownerEnd = descriptor.indexOf(8);
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, ownerEnd), 36));
            int nameStart = ownerEnd + 1;
            int nameEnd = descriptor.indexOf(8, nameStart);
            String methodName = descriptor.substring(nameStart, nameEnd);
            // counts the type entries after the name; the last one is the return type
            int typeCount = -1;
            int position = nameEnd;
            do {
                typeCount++;
                position++;
            } while ((position = descriptor.indexOf(8, position)) > -1);
            int parameterCount = typeCount - 1;
            Class[] parameterTypes = new Class[parameterCount];
            Class returnType = null;
            int start = nameEnd + 1;
            for (int i = 0; i < typeCount; ++i) {
                int end = descriptor.indexOf(8, start);
                // Each resolved type is stored in returnType, so when the loop ends that variable
                // holds the last entry, the return type.
                returnType = PulsingOrbs.resolveClass(Long.parseLong(descriptor.substring(start, end), 36));
                if (i < parameterCount) {
                    parameterTypes[i] = returnType;
                }
                start = end + 1;
            }
            Class current = owner;
            while (true) {
                Method method = PulsingOrbs.findDeclaredMethod(current, methodName, returnType, parameterCount, parameterTypes);
                if (method != null) {
                    PulsingOrbs.constants[index] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                // A null superclass stops the declared-method pass, although the fixed-key class
                // is still resolved first.
                if ((current = current.getSuperclass()) == null) {
                    resolveClass(268253829342915L);
                    break;
                }
            }
            // The second pass starts again from the owner and checks interfaces recursively
            // through findMethod.
            current = owner;
            while (true) {
                Class[] interfaces;
                if ((interfaces = current.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        Method method = PulsingOrbs.findMethod(interfaces[i], methodName, returnType, parameterCount, parameterTypes);
                        if (method == null) continue;
                        PulsingOrbs.constants[index] = method;
                        return method;
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                // As in resolveField, a null superclass continues from the class resolved by the
                // fixed key.
                if ((current = current.getSuperclass()) == null) {
                    current = resolveClass(268253829342915L);
                }
            }
            // When nothing matches, the message lists owner, return type, name and the
            // comma-separated parameter types.
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
            int i = 0;
            while (i < parameterCount) {
                stringBuffer.append(parameterTypes[i].getName());
                if (++i < parameterCount) {
                    stringBuffer.append(", ");
                }
            }
            stringBuffer.append(')');
            throw new RuntimeException(stringBuffer.toString());
        }
        return (Method) object;
    }

    /**
     * Slot 1 is preset to a Class and a non-null decodedStrings entry. decodeIndex therefore
     * returns at once for it, and resolveClass returns the Class without calling forName. Slots 0,
     * 2, 3 and 4 hold String entries.
     */
    private static void initConstants() {
        constants[0] = "";
        constants[1] = Integer.TYPE;
        decodedStrings[1] = "java/lang/Integer";
        constants[2] = "";
        constants[3] = "";
        constants[4] = "";
    }

    /**
     * Checks the fields declared on cls first, then its interfaces depth-first, and returns the
     * first match or null.
     */
    private static Field findField(Class cls, String name, Class type) {
        Field field = PulsingOrbs.findDeclaredField(cls, name, type);
        if (field != null) {
            return field;
        }
        Class[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                Field interfaceField = findField(interfaces[i], name, type);
                if (interfaceField == null) continue;
                return interfaceField;
            }
        }
        return null;
    }

    /**
     * Same search order as findField, applied to methods with the full signature match of
     * findDeclaredMethod.
     */
    private static Method findMethod(Class cls, String name, Class type, int count, Class[] expectedTypes) {
        Method method = PulsingOrbs.findDeclaredMethod(cls, name, type, count, expectedTypes);
        if (method != null) {
            return method;
        }
        Class[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                Method interfaceMethod = findMethod(interfaces[i], name, type, count, expectedTypes);
                if (interfaceMethod == null) continue;
                return interfaceMethod;
            }
        }
        return null;
    }

    /**
     * The unchecked cast to T lets any Throwable be thrown without being declared. The return type
     * lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static MethodHandle dispatchHandle() {
        MethodHandle methodHandle;
        // Cell 0 caches the handle to dispatch. A lookup failure is stored as a LinkageError, and
        // get throws it again on every later call.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                methodHandle = MethodHandles.lookup().findStatic(PulsingOrbs.class, "", PulsingOrbs.dispatchType());
                linked = Linkage.keep(0, methodHandle, null);
            } catch (ReflectiveOperationException thrown) {
                linked = Linkage.keep(0, null, Linkage.failure(thrown));
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(0, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Must match dispatch's parameter list, since bootstrap appends call arguments as the trailing
     * Object[].
     */
    private static MethodType dispatchType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
    }

    private static String decodeText(int id, long key) {
        // Cell 1 holds a call site built once from the bootstrap handle with type (int, long)
        // String. invokeExact needs exactly that type, and Linkage.site checks it when building
        // the site.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, Linkage.site(PulsingOrbs.bootstrapHandle(), MethodHandles.lookup(), "", PulsingOrbs.decodeType()), null);
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(1, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable throwable) {
            // Linkage.pass throws the Throwable unchanged, so exceptions from the target reach the
            // caller as they are.
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        MethodHandle methodHandle;
        // Cell 2 caches the handle to bootstrap, following the same store-value-or-error rule as
        // cell 0.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                methodHandle = MethodHandles.lookup().findStatic(PulsingOrbs.class, "", PulsingOrbs.bootstrapType());
                linked = Linkage.keep(2, methodHandle, null);
            } catch (ReflectiveOperationException thrown) {
                linked = Linkage.keep(2, null, Linkage.failure(thrown));
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(2, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType decodeType() {
        return MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    /**
     * Works like decodeText but keeps its own call site in cell 3, so each of the two callers is
     * retargeted independently.
     */
    private static String decodeOther(int id, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(PulsingOrbs.bootstrapHandle(), MethodHandles.lookup(), "", PulsingOrbs.decodeType()), null);
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * One write-once record holding either a value or the LinkageError that every read must throw.
     */
    private static final class Linkage {
        /**
         * Cells: 0 holds the dispatch handle, 1 the decodeText site, 2 the bootstrap handle and 3
         * the decodeOther site.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError linkageError) {
            this.value = value;
            this.error = linkageError;
        }

        static Linkage keep(int cell, Object value, LinkageError linkageError) {
            // compareAndSet keeps only the first result when threads race. Every caller then reads
            // back whichever record won.
            cells.compareAndSet(cell, null, new Linkage(value, linkageError));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs the bootstrap handle. The result must be a CallSite whose target type equals
         * arguments[2], the requested MethodType. Errors pass through; any other Throwable is
         * wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object object = bootstrap.invokeWithArguments(arguments);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) object).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                // The bootstrap handle must take at least two parameters, with Lookup first. The
                // result is then cast through identity on the Class in arguments[2].
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError. A cause that is already a LinkageError is
         * returned as it is. Otherwise access, missing-method and missing-field cases get their
         * matching error, anything else gets IncompatibleClassChangeError, and the cause is set to
         * the original cause or the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            LinkageError linkageError;
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            linkageError = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(thrown.getMessage());
            }
            linkageError.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return linkageError;
        }

        /**
         * Same unchecked-rethrow trick as rethrow, used by the two text accessors.
         */
        static <X extends Throwable> RuntimeException pass(Throwable throwable) throws X {
            throw (X) throwable;
        }
    }

}
