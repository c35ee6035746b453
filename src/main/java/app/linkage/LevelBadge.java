/*
 * Draws a small badge for a signed integer level on top of the ColorBlock2 base, coloured by the
 * level's sign. The strings it draws come from cached call sites rather than literals. A site's
 * first invocation resolves a member through a packed long key, rebinds the site to that member,
 * and calls it. Keys pick one of five slots in two parallel tables, where encoded text is
 * XOR-decoded once and the class, method or field it names is found reflectively and cached.
 * CallSiteLinker cells hold each created handle or site, or its linkage error, so later calls
 * reuse the value or rethrow the error.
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

public class LevelBadge
extends ColorBlock2 {
    /**
     * Sign selects the colour, and values of 9 or more replace the drawn text.
     */
    private int level = 0;
    /**
     * Decoded descriptor text per slot; an entry stays null until decodeSlot fills it, unless
     * initStrings seeds it.
     */
    private static final String[] stringTable;
    /**
     * Per slot, either a still-encoded String or the Class, Method or Field that replaces it once
     * resolved.
     */
    private static final Object[] resolvedCache;

    static {
        // Both tables have five entries, matching the five linker cells, so only keys whose top
        // bits give 0 to 4 index them.
        resolvedCache = new Object[5];
        stringTable = new String[5];
        LevelBadge.initStrings();
    }

    public LevelBadge() {
        super(24, 10);
    }

    @Override
    public void paint() {
        try {
            super.paint();
            // Level above zero uses Palette.POSITIVE, below zero NEGATIVE, and exactly zero
            // NEUTRAL.
            Color color = this.level > 0 ? Palette.POSITIVE : (this.level < 0 ? Palette.NEGATIVE : Palette.NEUTRAL);
            // Non-negative levels get a decoded prefix. Negative levels are drawn as
            // String.valueOf gives them, minus sign included.
            String text = this.level >= 0 ? LevelBadge.decodeString(8274, 334447347793206L) + String.valueOf(this.level) : String.valueOf(this.level);
            int textOffset = 0;
            // At 9 or above the whole text is swapped for another decoded string, and textOffset
            // moves it one unit right.
            if (this.level >= 9) {
                text = LevelBadge.decodeString1(8275, 334447347793206L);
                ++textOffset;
            }
            // Draws a third decoded string at 4 and 2 units in from the badge's corner, with 6 and
            // 6 as its size arguments.
            TextureDraw.drawTextCentered(color, (float)this.getX() + 4.0f, (float)this.getY() + 2.0f, LevelBadge.decodeString2(8276, 334447347793206L), 6.0f, 6.0f, false);
            TextRenderer textRenderer = AppController.current.getMonitor().getRenderer(0.9f, true);
            // Right-aligns the text as left edge plus width minus text width minus 5, plus offset.
            // A badge at x 100, width 24, with text 10 wide draws at 109, or at 110 when the level
            // is 9 or more.
            textRenderer.drawStringPacked(text, (float)this.getX() + this.getWidth() - textRenderer.getCachedStringWidth(text) - 5.0 + textOffset, (float)this.getY() + 1.0f, color);
        }
        catch (RenderException exception) {
            // unwrap returns its argument, so the RenderException is rethrown unchanged.
            throw LevelBadge.unwrap(exception);
        }
    }

    public void setLevel(int n) {
        this.level = n;
    }

    /**
     * Lazily looks up, in cell 4, a static handle of collectorType's shape. A lookup failure is
     * turned into a LinkageError and stored, so this call and every later one throws it from get.
     */
    private static MethodHandle collectorHandle() {
        CallSiteLinker linker = CallSiteLinker.cells.get(4);
        if (linker == null) {
            try {
                linker = CallSiteLinker.store(4, MethodHandles.lookup().findStatic(LevelBadge.class, "", LevelBadge.collectorType()), null);
            }
            catch (ReflectiveOperationException exception) {
                linker = CallSiteLinker.store(4, null, CallSiteLinker.toLinkageError(exception));
            }
            catch (LinkageError error) {
                linker = CallSiteLinker.store(4, null, error);
            }
        }
        return (MethodHandle)linker.get();
    }

    /**
     * Runs on a site's first invocation, with the site's arguments collected into an array whose
     * last element must be a Long key. The resolved member handle is cast to the site's type and
     * installed as its target, so later invocations go straight to the member. This call then
     * finishes by spreading the same arguments into that handle. Any failure escapes unwrapped
     * through sneakyThrow.
     */
    private static Object bootstrapCall(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String name, MethodType methodType, Object[] arguments) {
        Object result;
        try {
            long key = (Long)arguments[arguments.length - 1];
            MethodHandle methodHandle = LevelBadge.resolveHandle(lookup, mutableCallSite, name, methodType, key);
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, methodType));
            result = methodHandle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        }
        catch (Throwable throwable) {
            throw LevelBadge.sneakyThrow(throwable);
        }
        return result;
    }

    /**
     * Decodes the slot first. A String cache entry is replaced by Class.forName of the decoded
     * name, and any other entry is returned as is; slot 1, for example, already holds
     * Integer.TYPE. Load failures become a RuntimeException carrying only the original's text.
     */
    private static Class resolveClass(long l) {
        int slot = LevelBadge.decodeSlot(l);
        Object cached = resolvedCache[slot];
        try {
            if (cached instanceof String) {
                Class resolved = Class.forName(stringTable[slot]);
                resolvedCache[slot] = resolved;
                return resolved;
            }
        }
        catch (Exception exception) {
            throw new RuntimeException(exception.toString());
        }
        return (Class)cached;
    }

    /**
     * Scans only the methods declared directly on owner. It returns the first one whose name
     * matches and whose return and parameter types are identical, compared by reference, or null
     * if none does.
     */
    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        for (Method method : owner.getDeclaredMethods()) {
            Class[] declaredTypes;
            if (!method.getName().equals(name) || method.getReturnType() != returnType || (declaredTypes = method.getParameterTypes()).length != parameterCount) continue;
            int index = 0;
            while (index < parameterCount) {
                if (declaredTypes[index] != parameterTypes[index]) break;
                ++index;
            }
            // index ends short of parameterCount only when some parameter type differed.
            if (index < parameterCount) continue;
            return method;
        }
        return null;
    }

    /**
     * Checks owner's own declared methods, then recurses depth-first through its superinterfaces
     * in declaration order; superclasses are not visited here.
     */
    private static Method findMethodInHierarchy(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Class[] interfaces;
        Method method = LevelBadge.findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
        if (method != null) {
            return method;
        }
        if ((interfaces = owner.getInterfaces()) != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                Method inherited = LevelBadge.findMethodInHierarchy(interfaces[i], name, returnType, parameterCount, parameterTypes);
                if (inherited == null) continue;
                return inherited;
            }
        }
        return null;
    }

    /**
     * Lazily creates, in cell 0, a call site of type (int,long)String through the bootstrap
     * handle, then invokes its current target. The first invocation goes through the collector and
     * rebinds the site; later ones call the bound member directly.
     */
    private static String decodeString(int n, long l) {
        CallSiteLinker linker = CallSiteLinker.cells.get(0);
        if (linker == null) {
            try {
                // store keeps only the first linker put into a cell, so if threads race, all of
                // them use the same site.
                linker = CallSiteLinker.store(0, CallSiteLinker.createSite(LevelBadge.bootstrapHandle(), MethodHandles.lookup(), "", LevelBadge.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linker = CallSiteLinker.store(0, null, error);
            }
        }
        try {
            // The String cast and the int and long arguments make the exact call type
            // (int,long)String, which must equal stringSiteType or invokeExact throws
            // WrongMethodTypeException.
            return (String)((CallSite)linker.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinker.sneakyThrow(throwable);
        }
    }

    /**
     * Same as decodeString, but with its own site in cell 3.
     */
    private static String decodeString2(int n, long l) {
        CallSiteLinker linker = CallSiteLinker.cells.get(3);
        if (linker == null) {
            try {
                linker = CallSiteLinker.store(3, CallSiteLinker.createSite(LevelBadge.bootstrapHandle(), MethodHandles.lookup(), "", LevelBadge.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linker = CallSiteLinker.store(3, null, error);
            }
        }
        try {
            return (String)((CallSite)linker.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinker.sneakyThrow(throwable);
        }
    }

    /**
     * Same as decodeString, but with its own site in cell 2.
     */
    private static String decodeString1(int n, long l) {
        CallSiteLinker linker = CallSiteLinker.cells.get(2);
        if (linker == null) {
            try {
                linker = CallSiteLinker.store(2, CallSiteLinker.createSite(LevelBadge.bootstrapHandle(), MethodHandles.lookup(), "", LevelBadge.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linker = CallSiteLinker.store(2, null, error);
            }
        }
        try {
            return (String)((CallSite)linker.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinker.sneakyThrow(throwable);
        }
    }

    private static RenderException unwrap(RenderException exception) {
        return exception;
    }

    /**
     * Returns the first field declared on owner itself with the same name and an identical type,
     * or null.
     */
    private static Field findField(Class owner, String name, Class fieldType) {
        for (Field field : owner.getDeclaredFields()) {
            if (!field.getName().equals(name) || field.getType() != fieldType) continue;
            return field;
        }
        return null;
    }

    /**
     * Checks owner first, then each superinterface depth-first.
     */
    private static Field findFieldInHierarchy(Class owner, String name, Class fieldType) {
        Class[] interfaces;
        Field field = LevelBadge.findField(owner, name, fieldType);
        if (field != null) {
            return field;
        }
        if ((interfaces = owner.getInterfaces()) != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                Field inherited = LevelBadge.findFieldInHierarchy(interfaces[i], name, fieldType);
                if (inherited == null) continue;
                return inherited;
            }
        }
        return null;
    }

    /**
     * Slot 1 is pre-resolved to the primitive int class, and its name is already in stringTable,
     * so decodeSlot skips it. The other slots start with a placeholder String and no table text,
     * so they still count as unresolved.
     */
    private static void initStrings() {
        resolvedCache[0] = "";
        resolvedCache[1] = Integer.TYPE;
        stringTable[1] = "java/lang/Integer";
        resolvedCache[2] = "";
        resolvedCache[3] = "";
        resolvedCache[4] = "";
    }

    /**
     * Parses the decoded descriptor, whose fields end in the char with code 8: owner class key in
     * base 36, then method name, then one key per type. The last type key is the return type, and
     * every key needs its own trailing delimiter.
     */
    private static Method resolveMethod(long l) {
        int slot = LevelBadge.decodeSlot(l);
        Object cached = resolvedCache[slot];
        if (!(cached instanceof String)) return (Method)cached;
        String descriptor = LevelBadge.stringTable[slot];
        int end = descriptor.indexOf(8);
        Class<?> owner = LevelBadge.resolveClass(Long.parseLong(descriptor.substring(0, end), 36));
        int start = end + 1;
        end = descriptor.indexOf(8, start);
        String name = descriptor.substring(start, end);
        // Counts the delimiters after the name. With three type keys, the do-while finds three of
        // them, giving typeCount 3: two parameters and one return type.
        int typeCount = -1;
        int position = end;
        do {
            ++typeCount;
            ++position;
        } while ((position = descriptor.indexOf(8, position)) > -1);
        // The descriptor must hold at least the return type key, or the array length here is
        // negative.
        Class[] parameterTypes = new Class[typeCount - 1];
        Class returnType = null;
        position = end + 1;
        int index = 0;
        while (index < typeCount) {
            end = descriptor.indexOf(8, position);
            // Each key is resolved into returnType, and all but the last are also stored as
            // parameters, so returnType ends up holding the final key's class.
            returnType = LevelBadge.resolveClass(Long.parseLong(descriptor.substring(position, end), 36));
            if (index < parameterTypes.length) {
                parameterTypes[index] = returnType;
            }
            position = end + 1;
            ++index;
        }
        // Searches methods declared on owner and then on each superclass up to java.lang.Object,
        // caching the first match in the slot.
        Class<?> current = owner;
        while (true) {
            Method method;
            if ((method = LevelBadge.findDeclaredMethod(current, name, returnType, parameterTypes.length, parameterTypes)) != null) {
                resolvedCache[slot] = method;
                return method;
            }
            if (current.getName().equals("java.lang.Object")) break;
            current = current.getSuperclass();
            if (current != null) continue;
            LevelBadge.resolveClass(237458956162399L);
            break;
        }
        // With no class match, checks the superinterfaces of each class in the same chain. A null
        // superclass, as when owner is an interface, continues from the class resolved for a fixed
        // key.
        Class searched = owner;
        do {
            Class[] interfaces;
            if ((interfaces = searched.getInterfaces()) != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    Method method = LevelBadge.findMethodInHierarchy(interfaces[i], name, returnType, parameterTypes.length, parameterTypes);
                    if (method == null) continue;
                    resolvedCache[slot] = method;
                    return method;
                }
            }
            if (searched.getName().equals("java.lang.Object")) break;
            searched = searched.getSuperclass();
            if (searched != null) continue;
            searched = LevelBadge.resolveClass(237458956162399L);
        } while (true);
        // Builds a message naming the owner, return type, method name and parameter type names,
        // then throws it unchecked.
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
        int typeIndex = 0;
        while (typeIndex < parameterTypes.length) {
            stringBuffer.append(parameterTypes[typeIndex].getName());
            if (++typeIndex < parameterTypes.length) {
                stringBuffer.append(", ");
            }
        }
        stringBuffer.append(')');
        throw new RuntimeException(stringBuffer.toString());
    }

    /**
     * Descriptor holds the owner key, a delimiter, the field name, a delimiter, and the field type
     * key running to the end of the string.
     */
    private static Field resolveField(long l) {
        int slot = LevelBadge.decodeSlot(l);
        Object cached = resolvedCache[slot];
        if (!(cached instanceof String)) return (Field)cached;
        String descriptor = LevelBadge.stringTable[slot];
        int end = descriptor.indexOf(8);
        Class owner = LevelBadge.resolveClass(Long.parseLong(descriptor.substring(0, end), 36));
        int start = end + 1;
        end = descriptor.indexOf(8, start);
        String name = descriptor.substring(start, end);
        Class fieldType = LevelBadge.resolveClass(Long.parseLong(descriptor.substring(end + 1), 36));
        // For each class from owner upward, checks its own fields and then its interfaces
        // depth-first. The first match is cached, and reaching java.lang.Object without a match
        // throws.
        Class current = owner;
        while (true) {
            Field field = LevelBadge.findField(current, name, fieldType);
            if (field != null) {
                resolvedCache[slot] = field;
                return field;
            }
            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    Field inherited = LevelBadge.findFieldInHierarchy(interfaces[i], name, fieldType);
                    if (inherited == null) continue;
                    resolvedCache[slot] = inherited;
                    return inherited;
                }
            }
            if (current.getName().equals("java.lang.Object")) {
                StringBuffer stringBuffer = new StringBuffer();
                stringBuffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
                throw new RuntimeException(stringBuffer.toString());
            }
            current = current.getSuperclass();
            // A null superclass continues the search from the class resolved for a fixed key.
            if (current == null) {
                current = LevelBadge.resolveClass(237458956162399L);
            }
        }
    }

    /*
     * Decodes the table entry addressed by the upper bits of the key in place and returns its slot.
     */
    private static int decodeSlot(long l) {
        // The top 18 bits give the slot.
        int slot = (int)(l >>> 46);
        // A slot whose text is already set, whether decoded earlier or seeded, is returned without
        // decoding.
        if (stringTable[slot] != null) {
            return slot;
        }
        Object cached = resolvedCache[slot];
        // Entries already resolved to a Class, Method or Field need no text.
        if (!(cached instanceof String)) {
            return slot;
        }
        int shift;
        // Bits 42 to 47 form a 6-bit selector that picks a shift from this fixed table; selector
        // 63 reaches the default.
        switch ((int)(l >>> 42 & 0x3FL)) {
            case 0: shift = 10; break;
            case 1: shift = 37; break;
            case 2: shift = 41; break;
            case 3: shift = 52; break;
            case 4: shift = 18; break;
            case 5: shift = 19; break;
            case 6: shift = 1; break;
            case 7: shift = 63; break;
            case 8: shift = 0; break;
            case 9: shift = 40; break;
            case 10: shift = 34; break;
            case 11: shift = 56; break;
            case 12: shift = 17; break;
            case 13: shift = 44; break;
            case 14: shift = 21; break;
            case 15: shift = 42; break;
            case 16: shift = 24; break;
            case 17: shift = 33; break;
            case 18: shift = 59; break;
            case 19: shift = 13; break;
            case 20: shift = 60; break;
            case 21: shift = 6; break;
            case 22: shift = 45; break;
            case 23: shift = 15; break;
            case 24: shift = 38; break;
            case 25: shift = 58; break;
            case 26: shift = 4; break;
            case 27: shift = 48; break;
            case 28: shift = 9; break;
            case 29: shift = 28; break;
            case 30: shift = 23; break;
            case 31: shift = 46; break;
            case 32: shift = 61; break;
            case 33: shift = 14; break;
            case 34: shift = 53; break;
            case 35: shift = 26; break;
            case 36: shift = 16; break;
            case 37: shift = 29; break;
            case 38: shift = 43; break;
            case 39: shift = 12; break;
            case 40: shift = 3; break;
            case 41: shift = 57; break;
            case 42: shift = 55; break;
            case 43: shift = 50; break;
            case 44: shift = 47; break;
            case 45: shift = 54; break;
            case 46: shift = 31; break;
            case 47: shift = 5; break;
            case 48: shift = 36; break;
            case 49: shift = 25; break;
            case 50: shift = 49; break;
            case 51: shift = 62; break;
            case 52: shift = 35; break;
            case 53: shift = 27; break;
            case 54: shift = 39; break;
            case 55: shift = 51; break;
            case 56: shift = 20; break;
            case 57: shift = 7; break;
            case 58: shift = 30; break;
            case 59: shift = 32; break;
            case 60: shift = 11; break;
            case 61: shift = 22; break;
            case 62: shift = 8; break;
            default: shift = 2; break;
        }
        int[] keys = new int[6];
        for (int i = 0; i < 6; ++i) {
            // The six 7-bit groups in bits 0 to 41, taken from the highest down, each have the
            // shift subtracted and wrap into 0 to 127. A group of 3 with shift 10 gives 3 - 10 +
            // 128 = 121.
            int key = (int)(l >>> 7 * (5 - i) & 0x7FL) - shift;
            if (key < 0) {
                key += 128;
            }
            keys[i] = key;
        }
        char[] chars = ((String)cached).toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            // Keys repeat every six chars.
            int key = keys[i % keys.length];
            // A zero key stops decoding, leaving the remaining chars unchanged.
            if (key == 0) break;
            chars[i] = (char)(chars[i] ^ key);
        }
        // The encoded String stays in resolvedCache, so resolveClass, resolveMethod and
        // resolveField still treat the slot as unresolved until they replace it.
        stringTable[slot] = new String(chars);
        return slot;
    }

    /**
     * Returns a MutableCallSite whose first target is the collector handle, with lookup, the site,
     * name and type bound in front and the site's own arguments gathered into an Object array.
     * explicitCastArguments adapts that handle to the site's type. Any failure is wrapped with the
     * name and type in its message.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(LevelBadge.collectorHandle().asCollector(Object[].class, methodType.parameterCount()), 0, lookup, mutableCallSite, name, methodType), methodType));
            return mutableCallSite;
        }
        catch (Exception exception) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(methodType.toString()).toString(), exception);
        }
    }

    /**
     * The first char of name picks the handle. 'F', 'ü', 'A' and 't' give an instance getter,
     * instance setter, static getter and static setter for the field from resolveField. Otherwise
     * the method from resolveMethod gets 'Ç' virtual, 'ð' static, or any other char special lookup
     * with its declaring class as caller.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String name, MethodType methodType, long l) {
        char kind = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (kind != 'F' && kind != '\u00fc' && kind != 'A' && kind != 't') {
                method = LevelBadge.resolveMethod(l);
                Class declaringClass = method.getDeclaringClass();
                String memberName = method.getName();
                MethodType memberType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == '\u00c7') {
                    handle = lookup.findVirtual(declaringClass, memberName, memberType);
                } else if (kind == '\u00f0') {
                    handle = lookup.findStatic(declaringClass, memberName, memberType);
                } else {
                    handle = lookup.findSpecial(declaringClass, memberName, memberType, declaringClass);
                }
            } else {
                field = LevelBadge.resolveField(l);
                Class declaringClass = field.getDeclaringClass();
                String memberName = field.getName();
                Class fieldType = field.getType();
                if (kind == 'F') {
                    handle = lookup.findGetter(declaringClass, memberName, fieldType);
                } else if (kind == '\u00fc') {
                    handle = lookup.findSetter(declaringClass, memberName, fieldType);
                } else if (kind == 'A') {
                    handle = lookup.findStaticGetter(declaringClass, memberName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(declaringClass, memberName, fieldType);
                }
            }
            // Inserts an ignored long at the site's last position. For a site typed
            // (int,long)String, a member handle taking one int becomes (int,long), which absorbs
            // the trailing key.
            return MethodHandles.dropArguments(handle, methodType.parameterCount() - 1, long.class);
        }
        catch (Exception exception) {
            StringBuilder builder = new StringBuilder();
            // The message gives the exception class, the field or method if one was resolved, and
            // the exception text.
            builder.append(exception.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(exception.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    /**
     * The unchecked cast lets any Throwable, checked ones included, escape undeclared and
     * unwrapped; the return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T)throwable;
    }

    /**
     * Cell 1 caches a static handle of bootstrapType's shape, which createSite invokes to build
     * each string call site.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linker = CallSiteLinker.cells.get(1);
        if (linker == null) {
            try {
                linker = CallSiteLinker.store(1, MethodHandles.lookup().findStatic(LevelBadge.class, "", LevelBadge.bootstrapType()), null);
            }
            catch (ReflectiveOperationException exception) {
                linker = CallSiteLinker.store(1, null, CallSiteLinker.toLinkageError(exception));
            }
            catch (LinkageError error) {
                linker = CallSiteLinker.store(1, null, error);
            }
        }
        return (MethodHandle)linker.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static MethodType collectorType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Holds either a value or the LinkageError raised while producing it. get returns the value,
     * or throws that same error on every call, so a failed lookup is not retried.
     */
    private static final class CallSiteLinker {
        final Object value;
        final LinkageError error;
        /**
         * Cells 0, 2 and 3 hold string call sites, cell 1 the bootstrap handle, and cell 4 the
         * collector handle.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells;

        static {
            cells = new AtomicReferenceArray<>(5);
        }

        CallSiteLinker(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        /**
         * Only the first linker stored in a cell survives. The return is whatever the cell then
         * holds, which may be another thread's.
         */
        static CallSiteLinker store(int n, Object object, LinkageError linkageError) {
            CallSiteLinker linker = new CallSiteLinker(object, linkageError);
            cells.compareAndSet(n, null, linker);
            return cells.get(n);
        }

        Object get() {
            if (this.error == null) return this.value;
            throw this.error;
        }

        /**
         * The bootstrap result must be a CallSite whose target type equals arguments[2], the
         * requested MethodType. A ClassCastException, a WrongMethodTypeException or any other
         * non-Error is wrapped in BootstrapMethodError, while Errors pass through.
         */
        static Object createSite(MethodHandle methodHandle, Object ... arguments) {
            Object object = null;
            try {
                object = methodHandle.invokeWithArguments(arguments);
                if (!(object instanceof CallSite)) throw new ClassCastException();
                if (((CallSite)object).getTarget().type().equals(arguments[2])) return object;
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
         * Requires a handle with at least two parameters and Lookup first. Its result is passed
         * through an identity handle for the class in arguments[2], so a result of another type
         * fails there.
         */
        static Object createConstant(MethodHandle methodHandle, Object ... arguments) {
            try {
                if (methodHandle.type().parameterCount() < 2) throw new BootstrapMethodError();
                if (methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(methodHandle.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to their matching errors, anything
         * else to IncompatibleClassChangeError, with the cause attached, or the exception itself
         * when there is none.
         */
        static LinkageError toLinkageError(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError)exception.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(exception.getMessage());
            }
            linkageError.initCause(exception.getCause() == null ? exception : exception.getCause());
            return linkageError;
        }

        static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
            throw (T)throwable;
        }
    }
}
