/*
 * Lays out three stacked toggle rows, each bound to one child of a BooleanArraySetting, and gets
 * each row's title and hint through a lazily linked call site. Each text helper links its site
 * once, through a bootstrap handle looked up on this class, and caches the site or the linking
 * error in LinkageCache. A site's first call goes through linkAndInvoke. That reads the trailing
 * long key, resolves a field or method from POOL entries decoded by decodeIndex, and rebinds the
 * site to that member. The constructor must run before layout, because layout reads the rows it
 * builds and the model it stores.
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

public class ChartLayout extends Component2 {
    // Encoded constant pool entries and their decoded text, filled lazily by decodeIndex
    private static final Object[] POOL = new Object[5];
    /**
     * A null DECODED slot means its POOL text has not been decoded yet. Slot 1 is filled in
     * initPool, so decodeIndex returns it at once.
     */
    private static final String[] DECODED = new String[5];

    /**
     * Supplies the three child settings. Each row's action updates one child, and every layout
     * pass reads their current state.
     */
    private BooleanArraySetting model;
    /**
     * Built in the field initializer, which runs before the constructor body, so this title is
     * resolved before those of modeRow and hiddenRow.
     */
    private OutlinedShape activeRow = new OutlinedShape(activeRowTitle(9881, 302207582430014L));
    private OutlinedShape modeRow;
    private OutlinedShape hiddenRow;

    static {
        // Must run before any key is decoded, since decodeIndex and the resolvers read POOL and
        // DECODED slots.
        initPool();
    }

    /**
     * Places a row as a strip inset 2.5 on each side (x + 2.5, width - 5) at verticalOffset with
     * height sHt. It dims the row while the setting is on, and fills it while the setting is on or
     * the row is hovered.
     */
    private void updateRow(OutlinedShape row, BooleanSetting setting, double sHt, double verticalOffset) {
        row.setY(verticalOffset);
        row.setX(getX() + 2.5);
        row.setHeight(sHt);
        row.setWidth(getWidth() - 5);
        row.setDimmed(setting.getCurrent());
        row.setFill(setting.getCurrent() || row.isHovered() ? Palette.highlight() : null);
        // Leaves a running or finished shade alone, so repeated layout passes start it at most
        // once per shade life rather than restarting it.
        if (row.getShade().isRunning() || row.getShade().isFinished()) return;
        if (setting.getCurrent()) row.getShade().start();
    }

    @Override
    public void onShow() {
    }

    @Override
    public double getPreferredHeight() {
        // Fixed preferred size of 110 tall by 20 wide, independent of the model.
        return 110.0;
    }

    @Override
    public double getPreferredWidth() {
        return 20.0;
    }

    @Override
    public void tick() {
    }

    @Override
    public void handleEvent(Event event) {
    }

    @Override
    public void onHide() {
    }

    @Override
    public void layout() {
        // Height minus 16 is split into three equal row heights, and each row steps down by that
        // height plus 2. Example: height 110 gives rows 31.33 tall at y+5, y+38.33 and y+71.67.
        double modeButtonWidth = (getHeight() - 10.0 - 6.0) / 3.0;
        double topMargin = getY() + 5.0;

        updateRow(this.activeRow, this.model.getActiveChild(), modeButtonWidth, topMargin);
        topMargin += modeButtonWidth + 2.0;
        updateRow(this.modeRow, this.model.getModeChild(), modeButtonWidth, topMargin);
        topMargin += modeButtonWidth + 2.0;
        updateRow(this.hiddenRow, this.model.getHiddenChild(), modeButtonWidth, topMargin);
    }

    public ChartLayout(BooleanArraySetting model) {
        // Each row's action updates only its own child setting, and its hint comes from its own
        // call-site helper. All rows must exist before addChildren registers them.
        this.modeRow = new OutlinedShape(modeRowTitle(9882, 302207582430014L));
        this.hiddenRow = new OutlinedShape(hiddenRowTitle(9883, 302207582430014L));
        this.model = model;
        activeRow.setAction(() -> {
            model.getActiveChild().update();
        });
        activeRow.setEnabled(true);
        activeRow.setHint(activeRowHint(9884, 302207582430014L));
        modeRow.setAction(() -> {
            model.getModeChild().update();
        });
        modeRow.setEnabled(true);
        modeRow.setHint(modeRowHint(9885, 302207582430014L));
        hiddenRow.setAction(() -> {
            model.getHiddenChild().update();
        });
        hiddenRow.setEnabled(true);
        hiddenRow.setHint(hiddenRowHint(9886, 302207582430014L));
        addChildren(activeRow, modeRow, hiddenRow);
    }

    /**
     * String slots hold encoded text that decodeIndex turns into DECODED entries on first use.
     * Slot 1 already holds a Class, so resolveClass returns it without Class.forName.
     */
    private static void initPool() {
        Object[] pool = POOL;
        pool[0] = "";
        pool[1] = int.class;
        DECODED[1] = "java/lang/Integer";
        pool[2] = "";
        pool[3] = "";
        pool[4] = "";
    }

    private static Class resolveClass(long key) {
        // On first use, loads the class named by the decoded text and stores the Class over the
        // String in POOL, so later calls return the cached Class. A load failure becomes a
        // RuntimeException carrying only the exception's text.
        int index = decodeIndex(key);
        Object entry = POOL[index];
        Class c;
        try {
            if (entry instanceof String) {
                c = Class.forName(DECODED[index]);
                POOL[index] = c;
                return c;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        c = (Class) entry;
        return c;
    }

    // Entry layout: owner, name, parameter types and return type, separated by '\b'
    private static Method resolveMethod(long key) {
        // Each key in the spec is a base-36 number that resolveClass decodes in turn. The resolved
        // Method replaces the String in POOL, so the search runs once per slot.
        int index = decodeIndex(key);
        Object entry = POOL[index];
        if (entry instanceof String) {
            String spec = DECODED[index];
            int start = spec.indexOf(8);
            Class owner = resolveClass(Long.parseLong(spec.substring(0, start), 36));
            start++;
            int nameEnd = spec.indexOf(8, start);
            String name = spec.substring(start, nameEnd);
            // Counts the separators after the name, since each type key ends with one. Example:
            // owner␈name␈a␈b␈r␈ gives typeCount 3, paramCount 2, params a and b, and return type
            // r.
            int typeCount = -1;
            int pos = nameEnd;
            do {
                typeCount++;
                pos++;
            } while ((pos = spec.indexOf(8, pos)) > -1);
            int paramCount = typeCount - 1;
            Class[] params = new Class[paramCount];
            Class returnType = null;
            int from = nameEnd + 1;
            // Every key passes through returnType, so after the loop it holds the last key (the
            // return type), while the first paramCount keys are also copied into params.
            for (int i = 0; i < typeCount; i++) {
                int end = spec.indexOf(8, from);
                returnType = resolveClass(Long.parseLong(spec.substring(from, end), 36));
                if (i < paramCount) {
                    params[i] = returnType;
                }
                from = end + 1;
            }
            // First pass: declared methods only, walking superclasses up to java.lang.Object. A
            // class with no superclass resolves a fixed pool key and ends the pass.
            Class current = owner;
            while (true) {
                Method method = findDeclaredMethod(current, name, returnType, paramCount, params);
                if (method != null) {
                    POOL[index] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((current = current.getSuperclass()) == null) {
                    resolveClass(225486580697053L);
                    break;
                }
            }
            // Second pass: at each superclass level, searches that level's interfaces depth-first.
            // When the superclass is null, it continues from the class that the fixed pool key
            // resolves to.
            current = owner;
            while (true) {
                Class[] interfaces;
                if ((interfaces = current.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method method = searchMethod(interfaces[i], name, returnType, paramCount, params);
                        if (method != null) {
                            POOL[index] = method;
                            return method;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((current = current.getSuperclass()) == null) {
                    current = resolveClass(225486580697053L);
                }
            }
            // Neither pass found a match. The message lists owner, return type, name and parameter
            // types so the failing spec can be identified.
            StringBuffer t = new StringBuffer();
            t.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
            int j = 0;
            while (j < paramCount) {
                t.append(params[j].getName());
                if (++j < paramCount) t.append(", ");
            }
            t.append(')');
            throw new RuntimeException(t.toString());
        }
        return (Method) entry;
    }

    // Entry layout: owner, name and field type, separated by '\b'
    private static Field resolveField(long key) {
        // At each class level, checks declared fields and then that level's interfaces recursively
        // before moving to the superclass. The type key is the rest of the spec, with no trailing
        // separator. The found Field is cached in POOL.
        int index = decodeIndex(key);
        Object entry = POOL[index];
        if (entry instanceof String) {
            String spec = DECODED[index];
            int start = spec.indexOf(8);
            Class owner = resolveClass(Long.parseLong(spec.substring(0, start), 36));
            start++;
            int nameEnd = spec.indexOf(8, start);
            String name = spec.substring(start, nameEnd);
            nameEnd++;
            Class fieldType = resolveClass(Long.parseLong(spec.substring(nameEnd), 36));
            Class current = owner;
            while (true) {
                Field field = findDeclaredField(current, name, fieldType);
                if (field != null) {
                    POOL[index] = field;
                    return field;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Field found = searchField(interfaces[i], name, fieldType);
                        if (found != null) {
                            POOL[index] = found;
                            return found;
                        }
                    }
                }
                // Reaching java.lang.Object with no match ends the search with a RuntimeException
                // naming owner, type and name.
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer t = new StringBuffer();
                    t.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
                    throw new RuntimeException(t.toString());
                }
                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(225486580697053L);
                }
            }
        }
        return (Field) entry;
    }

    private static Field findDeclaredField(Class owner, String name, Class type) {
        // Matches the name exactly and the type by identity (==), so a field whose type is only a
        // subtype or supertype of type does not match.
        for (Field field : owner.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    private static Field searchField(Class owner, String name, Class type) {
        // Depth-first over an interface and its superinterfaces, in getInterfaces order, returning
        // the first match.
        Field field = findDeclaredField(owner, name, type);
        if (field != null) return field;
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                field = searchField(interfaces[i], name, type);
                if (field != null) return field;
            }
        }
        return null;
    }

    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int count, Class[] params) {
        // Needs the same name, the identical return type and the identical parameter classes in
        // order. With count 0, name and return type alone decide.
        for (Method method : owner.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] types = method.getParameterTypes();
                if (types.length == count) {
                    int j = 0;
                    while (true) {
                        if (j >= count) {
                            return method;
                        }
                        if (types[j] != params[j]) {
                            break;
                        }
                        j++;
                    }
                }
            }
        }
        return null;
    }

    private static Method searchMethod(Class owner, String name, Class returnType, int count, Class[] params) {
        Method method;
        // Same depth-first interface walk as searchField, using the method match rules of
        // findDeclaredMethod.
        method = findDeclaredMethod(owner, name, returnType, count, params);
        if (method != null)
            return method;
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null)
            for (int i = 0; i < interfaces.length; i++) {
                method = searchMethod(interfaces[i], name, returnType, count, params);
                if (method != null)
                    return method;
            }
        return null;
    }

    // The top bits of the key select the pool slot; the rest form the XOR key for its text
    private static int decodeIndex(long key) {
        // A slot that is already decoded, or that holds a resolved Class, Method or Field, is
        // returned untouched. Otherwise bits 42 to 47 of the key pick a shift from the table.
        int index = (int) (key >>> 46);
        if (DECODED[index] != null) return index;
        Object entry = POOL[index];
        if (!(entry instanceof String)) return index;
        int shift;
        switch ((int) (key >>> 42 & 0x3fL)) {
            case 0: shift = 39; break;
            case 1: shift = 55; break;
            case 2: shift = 49; break;
            case 3: shift = 15; break;
            case 4: shift = 28; break;
            case 5: shift = 30; break;
            case 6: shift = 44; break;
            case 7: shift = 37; break;
            case 8: shift = 31; break;
            case 9: shift = 14; break;
            case 10: shift = 40; break;
            case 11: shift = 59; break;
            case 12: shift = 42; break;
            case 13: shift = 46; break;
            case 14: shift = 62; break;
            case 15: shift = 29; break;
            case 16: shift = 20; break;
            case 17: shift = 53; break;
            case 18: shift = 8; break;
            case 19: shift = 27; break;
            case 20: shift = 60; break;
            case 21: shift = 18; break;
            case 22: shift = 10; break;
            case 23: shift = 34; break;
            case 24: shift = 6; break;
            case 25: shift = 12; break;
            case 26: shift = 17; break;
            case 27: shift = 35; break;
            case 28: shift = 56; break;
            case 29: shift = 16; break;
            case 30: shift = 48; break;
            case 31: shift = 45; break;
            case 32: shift = 11; break;
            case 33: shift = 57; break;
            case 34: shift = 52; break;
            case 35: shift = 2; break;
            case 36: shift = 7; break;
            case 37: shift = 43; break;
            case 38: shift = 54; break;
            case 39: shift = 26; break;
            case 40: shift = 4; break;
            case 41: shift = 25; break;
            case 42: shift = 50; break;
            case 43: shift = 63; break;
            case 44: shift = 36; break;
            case 45: shift = 21; break;
            case 46: shift = 1; break;
            case 47: shift = 61; break;
            case 48: shift = 51; break;
            case 49: shift = 41; break;
            case 50: shift = 33; break;
            case 51: shift = 0; break;
            case 52: shift = 9; break;
            case 53: shift = 32; break;
            case 54: shift = 38; break;
            case 55: shift = 23; break;
            case 56: shift = 22; break;
            case 57: shift = 13; break;
            case 58: shift = 5; break;
            case 59: shift = 47; break;
            case 60: shift = 58; break;
            case 61: shift = 19; break;
            case 62: shift = 24; break;
            default: shift = 3; break;
        }
        int[] parts = new int[6];
        for (int c = 0; c < 6; c++) {
            // Six 7-bit groups of bits 0 to 41, most significant first, each have the shift
            // subtracted modulo 128. Example: group 5 with shift 9 gives 5 - 9 + 128 = 124.
            int v = (int) (key >>> 7 * (5 - c) & 0x7fL) - shift;
            if (v < 0) v += 128;
            parts[c] = v;
        }
        char[] chars = ((String) entry).toCharArray();
        for (int c = 0; c < chars.length; c++) {
            // The six parts repeat over the text as an XOR key. A zero part stops decoding there,
            // leaving the remaining chars as stored.
            int v = parts[c % parts.length];
            if (v == 0) break;
            chars[c] ^= v;
        }
        // Caching the text here lets later calls skip the XOR and lets the resolvers read
        // DECODED[index] directly.
        DECODED[index] = new String(chars);
        return index;
    }

    private static RenderException passException(RenderException exception) {
        return exception;
    }

    // The first character of the call site name selects the kind of member handle
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String getter, MethodType type, long key) {
        Method method = null;
        Field field = null;
        // For fields, 0xA5, 'p', 'A' and 'L' select instance getter, instance setter, static
        // getter and static setter. For methods, 'x' selects virtual, 0xDD selects static, and any
        // other char a special call with the declaring class as caller.
        char c = getter.charAt(0);
        MethodHandle methodHandle = null;
        try {
            if (c == 0xA5 || c == 'p' || c == 'A' || c == 'L') {
                field = resolveField(key);
                Class cl = field.getDeclaringClass();
                String name = field.getName();
                Class t = field.getType();
                if (c == 0xA5) methodHandle = lookup.findGetter(cl, name, t);
                else if (c == 'p') methodHandle = lookup.findSetter(cl, name, t);
                else if (c == 'A') methodHandle = lookup.findStaticGetter(cl, name, t);
                else methodHandle = lookup.findStaticSetter(cl, name, t);
            } else {
                method = resolveMethod(key);
                Class cl = method.getDeclaringClass();
                String name = method.getName();
                MethodType t = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (c == 'x') methodHandle = lookup.findVirtual(cl, name, t);
                else if (c == 0xDD) methodHandle = lookup.findStatic(cl, name, t);
                else methodHandle = lookup.findSpecial(cl, name, t, cl);
            }
            // Appends an ignored long parameter so the handle accepts the call site's trailing key
            // argument.
            methodHandle = MethodHandles.dropArguments(methodHandle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // The message gives the exception class, the member being linked (or " null " if none
            // was resolved yet) and the exception text.
            StringBuilder q = new StringBuilder();
            q.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(e.toString());
            throw new RuntimeException(q.toString());
        }
        return methodHandle;
    }

    private static Object linkAndInvoke(MethodHandles.Lookup lookup, MutableCallSite callSite, String streamGetter, MethodType type, Object[] j) {
        try {
            // The call's last argument is always the long key that names the member.
            long key = ((Long) j[j.length - 1]).longValue();
            MethodHandle mh = resolveHandle(lookup, callSite, streamGetter, type, key);
            // Rebinding the site means later calls go straight to the member handle, and this path
            // runs only on the first call through a site.
            callSite.setTarget(MethodHandles.explicitCastArguments(mh, type));
            // Spreads this first call's arguments, key included, into the handle, whose arity
            // matches after dropArguments.
            MethodHandle spreader = mh.asSpreader(Object[].class, j.length);
            Object result = spreader.invoke(j);
            return result;
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        // The unchecked cast to T lets a checked Throwable escape without a throws clause. It
        // never returns; the return type only lets callers write throw.
        throw (T) throwable;
    }

    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        // The initial target binds lookup, site, name and type ahead of the call's own arguments,
        // collected into an Object[], and passes them all to the link handle.
        MutableCallSite mutableCallSite = new MutableCallSite(type);

        try {
            MethodHandle impl = MethodHandles.insertArguments(linkHandle().asCollector(Object[].class, type.parameterCount()), 0, new Object[]{lookup, mutableCallSite, name, type});
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(impl, type));
            return mutableCallSite;
        } catch (Exception e) {
            // The message carries the site name and type, with the original exception as cause.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(type.toString()).toString(), e);
        }
    }

    private static String activeRowTitle(int id, long key) {
        // Cell 0 is linked once with site type (int, long) -> String. A cached LinkageError makes
        // every later call rethrow it instead of relinking.
        LinkageCache linked = LinkageCache.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkageCache.keep(0, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCache.keep(0, null, error);
            }
        }

        try {
            // invokeExact requires the argument and return types to match (int, long) -> String
            // exactly, hence the String cast on the call.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw LinkageCache.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches a static handle on this class typed (Lookup, String, MethodType) ->
        // CallSite. Reflective failures are cached as their LinkageError via failure.
        LinkageCache linked = LinkageCache.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCache.keep(1, MethodHandles.lookup().findStatic(ChartLayout.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkageCache.keep(1, null, LinkageCache.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCache.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType stringSiteType() {
        Class<?>[] parameters = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static MethodHandle linkHandle() {
        // Cell 2 caches a static handle typed (Lookup, MutableCallSite, String, MethodType,
        // Object[]) -> Object, which bootstrapCallSite binds as each site's first target.
        LinkageCache linked = LinkageCache.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCache.keep(2, MethodHandles.lookup().findStatic(ChartLayout.class, "", linkType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkageCache.keep(2, null, LinkageCache.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCache.keep(2, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType linkType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static String modeRowTitle(int id, long key) {
        // Same linking pattern as activeRowTitle, on cell 3.
        LinkageCache linked = LinkageCache.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkageCache.keep(3, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCache.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw LinkageCache.pass(thrown);
        }
    }

    private static String hiddenRowTitle(int id, long key) {
        // Same linking pattern as activeRowTitle, on cell 4.
        LinkageCache linked = LinkageCache.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkageCache.keep(4, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCache.keep(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw LinkageCache.pass(thrown);
        }
    }

    private static String activeRowHint(int id, long key) {
        // Same linking pattern as activeRowTitle, on cell 5.
        LinkageCache linked = LinkageCache.cells.get(5);
        if (linked == null) {
            try {
                linked = LinkageCache.keep(5, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCache.keep(5, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw LinkageCache.pass(thrown);
        }
    }

    private static String modeRowHint(int id, long key) {
        // Same linking pattern as activeRowTitle, on cell 6.
        LinkageCache linked = LinkageCache.cells.get(6);
        if (linked == null) {
            try {
                linked = LinkageCache.keep(6, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCache.keep(6, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw LinkageCache.pass(thrown);
        }
    }

    private static String hiddenRowHint(int id, long key) {
        // Same linking pattern as activeRowTitle, on cell 7.
        LinkageCache linked = LinkageCache.cells.get(7);
        if (linked == null) {
            try {
                linked = LinkageCache.keep(7, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCache.keep(7, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw LinkageCache.pass(thrown);
        }
    }

    // Caches each linked call site or the error that linking it raised
    private static final class LinkageCache {
        /**
         * Eight slots, indexes 0 to 7, each used by one helper. A slot stays null until its first
         * link attempt.
         */
        static final AtomicReferenceArray<LinkageCache> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        LinkageCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCache keep(int cell, Object value, LinkageError error) {
            // First writer wins, since compareAndSet fills only an empty slot. Returning cells.get
            // makes racing threads share the stored entry even when their own write lost.
            cells.compareAndSet(cell, null, new LinkageCache(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached linking error is thrown again on each access, so a failed link never
            // retries.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap gets (lookup, name, type), and the result must be a CallSite whose
                // target type equals the requested type in arguments[2]. Errors pass through, and
                // other throwables become BootstrapMethodError.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires a bootstrap with at least two parameters and Lookup first. Its result
                // passes through an identity handle of the class in arguments[2], which casts it
                // to that type.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as is. Otherwise IllegalAccessException,
            // NoSuchMethodException and NoSuchFieldException map to their Error forms, and
            // anything else to IncompatibleClassChangeError, with the cause (or the exception
            // itself) attached.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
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

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Same unchecked-cast rethrow as rethrowUnchecked, used by the text helpers when a
            // site call fails.
            throw (T) thrown;
        }
    }
}
