/*
 * Draws a one-row status entry for a panel: each frame it measures the holder's title, draws two
 * strings beside a small marker and lays out a child label at the right edge. All three strings
 * come from static helpers that obtain a CallSite once, cache it in a shared atomic cell array and
 * invoke it with an int key and long seed. makeCallSite builds a self-relinking MutableCallSite,
 * and doInvokeCall resolves a packed spec into a method handle and installs it. Specs live in the
 * entries and names tables; decodeEntry unpacks them, and resolveClass, resolveMethod and
 * resolveField replace each spec with the reflected member after one lookup.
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

public class StatusIndicator2 extends MovableEntity{

    // Decoded lookup specs, indexed like entries
    private static final String[] names;
    /**
     * Multiplier for the marker size in render; the short constructor passes 1, giving an 8 by 8
     * marker.
     */
    private float scale;
    /**
     * Built per instance through labelTextSite, which needs the static tables; class
     * initialisation fills them before any constructor runs.
     */
    private TextLabel2 label = new TextLabel2(labelTextSite(7540, 317564015946405L));
    // Encoded specs, replaced by the resolved class, method or field once looked up
    private static final Object[] entries = new Object[5];

    static {
        // Allocated before initEntries runs, because initEntries writes names[1].
        names = new String[5];
        initEntries();
    }

    /**
     * Uses a scale of 1.
     */
    public StatusIndicator2(LinkedPanel holder) {
        this(holder, 1f);
    }

    public StatusIndicator2(LinkedPanel holder, float scale) {
        super(holder);
        this.scale = scale;

        // The label gets a ModuleShutdown listener bound to this indicator and is attached as the
        // only child.
        label.addListener(new ModuleShutdown(this));

        attach(new Component2[]{label});
    }

    @Override
    public void render() {
        // Text is measured and drawn at 0.75; the title width feeds the vertical offset below.
        TextRenderer renderer = getTextRenderer(0.75);
        Color color = Palette.TEXT;
        double width = renderer.getStringWidth(getHolder().getTitle());
        // Mid-height minus half the title width. Example: y 100, height 20, width 30 gives 100 +
        // 10 - 15 = 95.
        double center = getY() + getHeight() / 2.0 - width / 2.0;

        // Marker side scales from 8; with scale 1 the first string starts at x + 10 + 8 + 5 = x +
        // 23, clear of the marker.
        float s = 8.0F * scale;
        renderer.drawStringPacked(textSiteOne(7541, 317564015946405L), getX() + 10.0 + s + 5.0, center, color);
        // The second string is drawn at x + 13 and mid-height in an s by s box, always white.
        RenderUtils.drawTextDouble(textSiteTwo(7542, 317564015946405L), getX() + 5.0 + 8.0, getY() + getHeight() / 2.0, s, s, Color.white);

        // The label is placed here on every frame rather than in onLayout: 16.5 left of the right
        // edge (20 minus 3.5), spanning the full height.
        label.setX(getX() + getWidth() - 20.0 + 3.5);
        label.setY(getY());
        label.setHeight(getHeight());
    }

    /**
     * Nothing to do; render positions the label each frame.
     */
    @Override
    public void onLayout() {

    }

    @Override
    public double getWidth() {
        // Width is the holder's center X, so the right edge used for the label follows the holder.
        return getHolder().getCenterX();
    }

    @Override
    public void onReset() {

    }

    /**
     * Events are ignored.
     */
    @Override
    public void handleEvent(PanelEvent event) {
    }

    @Override
    public void onDetach() {

    }

    /**
     * Returns the first method declared on owner itself whose name, return type and every
     * parameter type match by identity, in getDeclaredMethods order, or null; paramTypes must hold
     * at least paramCount entries.
     */
    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
        for (Method method : owner.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == paramCount) {
                    int position = 0;
                    // Reaching paramCount without a mismatch is a full match; a mismatch breaks
                    // out to try the next method.
                    while (true) {
                        if (position >= paramCount) {
                            return method;
                        }
                        if (parameterTypes[position] != paramTypes[position]) {
                            break;
                        }
                        position++;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Slot 1 is preset to a resolved primitive class with a name, so decodeEntry returns early for
     * it and resolveClass hands back the stored Class without Class.forName.
     */
    private static void initEntries() {
        Object[] table = entries;
        table[0] = "";
        table[1] = int.class;
        names[1] = "java/lang/Integer";
        table[2] = "";
        table[3] = "";
        table[4] = "";
    }

    /**
     * Checks owner's own fields, then searches its interfaces and their superinterfaces depth
     * first, returning the first hit or null; resolveField walks the superclasses.
     */
    private static Field findFieldWithInterfaces(Class owner, String name, Class type) {
        Field field = findDeclaredField(owner, name, type);
        if (field != null) {
            return field;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field found = findFieldWithInterfaces(interfaces[i], name, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // The first character of the kind selects getter, setter, static getter/setter, virtual, static or special
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, long key) {
        // Only the first character is read; charAt throws before the try when the kind is empty.
        char operator = kind.charAt(0);
        Object value = null;
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            // Any character outside the four field kinds is treated as a method kind.
            if (operator != '\u00f6' && operator != '\u00e5' && operator != 'X' && operator != '\u00c5') {
                method = resolveMethod(key);
                Class declaringClass = method.getDeclaringClass();
                String name = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (operator == 'x') {
                    handle = lookup.findVirtual(declaringClass, name, methodType);
                } else if (operator == '\u00d5') {
                    handle = lookup.findStatic(declaringClass, name, methodType);
                } else {
                    // Remaining method kinds get an invokespecial-style handle with the declaring
                    // class as special caller, which the lookup must be allowed to use.
                    handle = lookup.findSpecial(declaringClass, name, methodType, declaringClass);
                }
            } else {
                field = resolveField(key);
                Class declaringClass = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();
                if (operator == '\u00f6') {
                    handle = lookup.findGetter(declaringClass, name, fieldType);
                } else if (operator == '\u00e5') {
                    handle = lookup.findSetter(declaringClass, name, fieldType);
                } else if (operator == 'X') {
                    handle = lookup.findStaticGetter(declaringClass, name, fieldType);
                } else {
                    handle = lookup.findStaticSetter(declaringClass, name, fieldType);
                }
            }
            // The site type ends with the long key; dropping a long at that position lets the
            // handle accept and ignore it, so its type matches the site's arguments.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // The message names the exception class, the member when known and the original text;
            // the original exception is not attached as cause.
            StringBuilder collector = new StringBuilder();
            collector.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(collector.toString());
        }
    }

    // Decodes the spec at the index carried in the key's top bits, once
    private static int decodeEntry(long key) {
        // The top 18 bits pick the slot, so keys must yield 0 to 4 or the array access throws.
        int index = (int) (key >>> 46);
        if (names[index] != null) {
            return index;
        }
        Object entry = entries[index];
        // A non-String entry is already a resolved Class, Method or Field, so there is nothing to
        // decode.
        if (!(entry instanceof String)) {
            return index;
        }
        int unused = 0;
        int shift;
        // Bits 42 to 47 choose a fixed offset from this table; values 0 to 62 map explicitly and
        // 63 takes the default.
        switch ((int) (key >>> 42 & 0x3fL)) {
            case 0: shift = 33; break;
            case 1: shift = 15; break;
            case 2: shift = 4; break;
            case 3: shift = 44; break;
            case 4: shift = 16; break;
            case 5: shift = 45; break;
            case 6: shift = 46; break;
            case 7: shift = 8; break;
            case 8: shift = 27; break;
            case 9: shift = 19; break;
            case 10: shift = 48; break;
            case 11: shift = 58; break;
            case 12: shift = 22; break;
            case 13: shift = 43; break;
            case 14: shift = 6; break;
            case 15: shift = 49; break;
            case 16: shift = 38; break;
            case 17: shift = 5; break;
            case 18: shift = 53; break;
            case 19: shift = 23; break;
            case 20: shift = 28; break;
            case 21: shift = 61; break;
            case 22: shift = 52; break;
            case 23: shift = 54; break;
            case 24: shift = 2; break;
            case 25: shift = 18; break;
            case 26: shift = 37; break;
            case 27: shift = 13; break;
            case 28: shift = 30; break;
            case 29: shift = 12; break;
            case 30: shift = 20; break;
            case 31: shift = 41; break;
            case 32: shift = 36; break;
            case 33: shift = 10; break;
            case 34: shift = 42; break;
            case 35: shift = 51; break;
            case 36: shift = 35; break;
            case 37: shift = 31; break;
            case 38: shift = 59; break;
            case 39: shift = 55; break;
            case 40: shift = 3; break;
            case 41: shift = 62; break;
            case 42: shift = 25; break;
            case 43: shift = 9; break;
            case 44: shift = 34; break;
            case 45: shift = 24; break;
            case 46: shift = 26; break;
            case 47: shift = 14; break;
            case 48: shift = 50; break;
            case 49: shift = 1; break;
            case 50: shift = 47; break;
            case 51: shift = 11; break;
            case 52: shift = 32; break;
            case 53: shift = 63; break;
            case 54: shift = 60; break;
            case 55: shift = 0; break;
            case 56: shift = 21; break;
            case 57: shift = 57; break;
            case 58: shift = 7; break;
            case 59: shift = 56; break;
            case 60: shift = 40; break;
            case 61: shift = 39; break;
            case 62: shift = 29; break;
            default: shift = 17; break;
        }
        int offset = shift;
        int[] masks = new int[6];
        for (int i = 0; i < 6; i++) {
            // Six 7-bit groups are read from bits 35 down to 0, highest first; each minus the
            // offset, wrapped into 0 to 127, becomes one mask. Example: group 10 with offset 33
            // gives -23, plus 128 is 105.
            int part = (int) ((key >>> 7 * (5 - i)) & 0x7fL) - offset;
            if (part < 0) {
                part += 128;
            }
            masks[i] = part;
        }
        char[] chars = ((String) entry).toCharArray();
        // Masks repeat cyclically, so character 6 reuses the first mask; a zero mask stops the
        // loop and leaves the remaining characters as stored.
        for (int i = 0; i < chars.length; i++) {
            int mask = masks[i % masks.length];
            if (mask == 0) {
                break;
            }
            chars[i] ^= mask;
        }
        // Caching the text lets later calls for this slot skip all of this; the entry itself stays
        // a String until resolved.
        names[index] = new String(chars);
        return index;
    }

    /**
     * First field declared on owner itself with that name and exactly that type, or null;
     * inherited fields are not seen.
     */
    private static Field findDeclaredField(Class owner, String name, Class type) {
        for (Field field : owner.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    /**
     * Same depth-first interface search as findFieldWithInterfaces, using the exact-match rules of
     * findDeclaredMethod.
     */
    private static Method findMethodWithInterfaces(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method method = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);
        if (method != null) {
            return method;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Method found = findMethodWithInterfaces(interfaces[i], name, returnType, paramCount, paramTypes);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Loads the class by its decoded name on first use and stores the Class in entries so later
     * calls skip the load; failures surface as RuntimeException carrying only the message text.
     */
    private static Class resolveClass(long key) {
        Object value = null;
        int index = decodeEntry(key);
        Object entry = entries[index];
        Class resolved;
        try {
            if (entry instanceof String) {
                resolved = Class.forName(names[index]);
                entries[index] = resolved;
                return resolved;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        resolved = (Class) entry;
        return resolved;
    }

    // Specs are separated by char 8: owner class key, name, then parameter and return type keys in base 36
    private static Method resolveMethod(long key) {
        int index = decodeEntry(key);
        Object entry = entries[index];
        if (entry instanceof String) {
            String spec = names[index];
            int start = spec.indexOf(8);
            Class owner = resolveClass(Long.parseLong(spec.substring(0, start), 36));
            start++;
            int end = spec.indexOf(8, start);
            String name = spec.substring(start, end);
            // Counts separators after the name; each type key ends with one, so count is the
            // number of type keys. Example: A, B and R, each closed by a separator, give count 3,
            // parameters A and B, and return type R.
            int count = -1;
            int position = end;
            do {
                count++;
                position++;
            } while ((position = spec.indexOf(8, position)) > -1);
            int paramCount;
            // The last key is the return type, so a spec needs at least one type key; with none
            // this size would be -1.
            Class[] paramTypes = new Class[paramCount = count - 1];
            Class type = null;
            int from = end + 1;
            for (int i = 0; i < count; i++) {
                int next = spec.indexOf(8, from);
                // When the loop ends, type holds the last key's class, the return type used in the
                // searches.
                type = resolveClass(Long.parseLong(spec.substring(from, next), 36));
                if (i < paramCount) {
                    paramTypes[i] = type;
                }
                from = next + 1;
            }
            Class current = owner;
            // First pass: methods declared on owner and on each superclass up to java.lang.Object.
            while (true) {
                Method method = findDeclaredMethod(current, name, type, paramCount, paramTypes);
                if (method != null) {
                    // The found method replaces the spec, so later resolutions of this slot do no
                    // search.
                    entries[index] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                // A null superclass, as for an interface owner, resolves the fixed class key and
                // ends this pass without searching that class.
                if ((current = current.getSuperclass()) == null) {
                    resolveClass(224813180497400L);
                    break;
                }
            }
            Class searched = owner;
            // Second pass: interfaces of each class in the chain, searched recursively; on a null
            // superclass the walk continues from the fixed-key class and ends only at
            // java.lang.Object.
            while (true) {
                Class[] interfaces;
                if ((interfaces = searched.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method method = findMethodWithInterfaces(interfaces[i], name, type, paramCount, paramTypes);
                        if (method != null) {
                            entries[index] = method;
                            return method;
                        }
                    }
                }
                if (searched.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((searched = searched.getSuperclass()) == null) {
                    searched = resolveClass(224813180497400L);
                }
            }
            // No match anywhere: the message lists owner, return type, name and parameter types.
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ')
                    .append(name).append('(');
            int i = 0;
            while (i < paramCount) {
                buffer.append(paramTypes[i].getName());
                if (++i < paramCount) {
                    buffer.append(", ");
                }
            }
            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        }
        return (Method) entry;
    }

    private static Field resolveField(long key) {
        int index = decodeEntry(key);
        Object entry = entries[index];
        if (entry instanceof String) {
            // The field spec has owner key, name, then the type key running to the end with no
            // trailing separator.
            String spec = names[index];
            int start = spec.indexOf(8);
            Class owner = resolveClass(Long.parseLong(spec.substring(0, start), 36));
            start++;
            int end = spec.indexOf(8, start);
            String name = spec.substring(start, end);
            end++;
            Class type = resolveClass(Long.parseLong(spec.substring(end), 36));
            Class current = owner;
            // Each step checks the class's own fields, then its interfaces, then moves to the
            // superclass; reaching java.lang.Object without a match throws.
            while (true) {
                Field field = findDeclaredField(current, name, type);
                if (field != null) {
                    entries[index] = field;
                    return field;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Field found = findFieldWithInterfaces(interfaces[i], name, type);
                        if (found != null) {
                            entries[index] = found;
                            return found;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName())
                            .append(' ').append(name);
                    throw new RuntimeException(buffer.toString());
                }
                current = current.getSuperclass();
                // A null superclass continues the walk from the fixed-key class.
                if (current == null) {
                    current = resolveClass(224813180497400L);
                }
            }
        }
        return (Field) entry;
    }

    /**
     * Cell 0 holds this site, built once from the linker handle with the (int, long) to String
     * type and cached together with any LinkageError. invokeExact needs exactly that shape, so the
     * String cast and argument types must stay; other throwables pass through unchanged.
     */
    private static String labelTextSite(int key, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(linkerHandle(), MethodHandles.lookup(), "", makeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Looks up, once, a static method of this class with the linker type and caches it in cell 1;
     * a reflective failure is stored as the matching LinkageError and thrown again by every later
     * get.
     */
    private static MethodHandle linkerHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(StatusIndicator2.class, "", makeLinkerType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Type (Lookup, String, MethodType) to CallSite, the same shape as makeCallSite.
     */
    private static MethodType makeLinkerType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Shared by the three text sites; CallSiteLinker.site checks each built site's target against
     * it.
     */
    private static final MethodType makeSiteType() {
        return MethodType.methodType(String.class, new Class[]{int.class, long.class});
    }

    /**
     * Same caching as linkerHandle, in cell 2, for a static method with the bootstrap type.
     */
    private static final MethodHandle invokeHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, MethodHandles.lookup().findStatic(StatusIndicator2.class, "", makeBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(2, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Type (Lookup, MutableCallSite, String, MethodType, Object[]) to Object, the same shape as
     * doInvokeCall.
     */
    private static final MethodType makeBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Same pattern as labelTextSite, on cell 3; render draws this string beside the marker.
     */
    private static String textSiteOne(int key, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3, CallSiteLinker.site(linkerHandle(), MethodHandles.lookup(), "", makeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Same pattern on cell 4, for the string drawn inside the marker box.
     */
    private static String textSiteTwo(int key, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(4, CallSiteLinker.site(linkerHandle(), MethodHandles.lookup(), "", makeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    // Links the call site on first use, then invokes the resolved target
    private static Object doInvokeCall(MethodHandles.Lookup callerContext, MutableCallSite callSite, String encodedDescription, MethodType methodType, Object[] args) {
        try {
            // The last argument must be a boxed Long; anything else fails the cast and is
            // rethrown.
            MethodHandle handle = resolveHandle(callerContext, callSite, encodedDescription, methodType, ((Long) args[args.length - 1]).longValue());
            // Once the cast handle is installed, later calls through the site reach the member
            // directly and skip resolution.
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, methodType));
            // This first call still runs here, spreading the collected arguments into the resolved
            // handle.
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable thrown) {
            // Rethrown as is, checked exceptions included, without wrapping.
            throw rethrow(thrown);
        }
    }

    /**
     * The first target collects all site arguments into an Object[] and calls the invokeHandle
     * handle with the lookup, the site itself, the name and the type in front;
     * explicitCastArguments adapts that back to the site type. Failures keep their cause.
     */
    private static CallSite makeCallSite(MethodHandles.Lookup lookup, String methodName, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            MethodHandle target = MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeHandle().asCollector(Object[].class, type.parameterCount()), 0, new Object[]{lookup, callSite, methodName, type,}), type);
            callSite.setTarget(target);
            return callSite;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + methodName + " : " + type.toString(), e);
        }
    }

    /**
     * The unchecked cast lets a checked Throwable escape undeclared; the RuntimeException return
     * type lets callers write throw rethrow(x).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Holds either a linked value or the LinkageError from linking it; the cells are shared by all
     * instances and each is written at most once.
     */
    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            // Only the first stored holder wins; a racing thread gets the winner back, so every
            // caller of a cell sees the same value or the same error.
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is thrown again on every use instead of retrying the link.
         */
        Object get() {
            if (null != this.error) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Invokes the linker with (lookup, name, type) and requires a CallSite whose target type
         * equals arguments[2]; Errors pass through and other throwables become
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else {
                    if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                        throw new WrongMethodTypeException();
                    } else {
                        return made;
                    }
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a handle with at least two parameters and a Lookup first; its result goes
         * through an identity handle of the class in arguments[2], which converts it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Object made = bootstrap.invokeWithArguments(arguments);
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(made);
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as is; otherwise IncompatibleClassChangeError is the
         * default, replaced by the access, method or field error matching the exception type. The
         * cause is attached, or the exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        /**
         * Same unchecked rethrow as rethrow, used by the call-site helpers.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
