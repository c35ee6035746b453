/*
 * Builds a collapsed panel that shows each rule of a RuleSet as an editable row. Rows are joined
 * by AND separators, and an OR header comes first when a second rule set is given. A row's change
 * callback either rebuilds the rows or drops the whole rule set. Each label comes from a
 * resolveString helper, which makes a call site once per slot in LinkCell.bank and invokes it with
 * an int key and a long key. A call site made by bootstrap sends its first call through
 * bootstrapAndInvoke into createHandle, which resolves a Field or Method from the shared CACHE and
 * INFO tables, then retargets the site so later calls skip that lookup.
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

import org.jetbrains.annotations.Nullable;

class ItemListLayout extends ShadowPainter {
    private final EntityNode layout;
    private final Runnable onComplete;
    private final Project2 controller;
    private final RuleSet items;
    /**
     * Slots are picked by the top bits of a long key. Each slot starts as a stored String entry or
     * a preset Class, and is overwritten with the resolved Class, Method or Field, which later
     * lookups return directly.
     */
    private static final Object[] CACHE = new Object[5];
    /**
     * Holds the decoded text for each CACHE slot, filled by decodeEntry; a non-null entry marks
     * that slot as already decoded.
     */
    private static final String[] INFO = new String[5];
    /**
     * When null, update adds no OR header and the rows start at the top.
     */
    @Nullable
    private final RuleSet extraItems;

    static {
        // Must run before any key is resolved, because decodeEntry and the resolvers read the
        // tables filled here.
        initTables();
    }

    @Override
    public double getPreferredHeight() {
        // Only the caption counts toward the preferred height, so the rows add nothing to it.
        return getCaption().getHeight();
    }
    public void update() {
        // Clears the old rows first, so calling update again from an editor callback replaces the
        // rows instead of adding to them.
        removeAll();
        if (extraItems != null) {
            addChild(new ResizablePanel(8.0, 0.0), new Object[]{resolveString0(2656, 314281103043851L)});
            addChild(new PanelPainter(LogicOperator.OR), new Object[0]);
        }

        // The rule list is read again on every pass; with no rules the panel holds at most the OR
        // header.
        for (int idx = 0; idx < items.getRules().size(); idx++) {
            ObjectValue obj = items.getRules().get(idx);
            // Drops the rule set once its last rule is removed, otherwise rebuilds the rows.
            final ValueEditorPanel editor = new ValueEditorPanel(getWidth() - 5.0, layout, items, obj, () -> {
                if (items.getRules().isEmpty()) {
                    controller.removePage(items);
                    onComplete.run();
                }
                else {
                    update();
                }
            });
            addChild(editor, new Object[0]);
            // The separator is added only between rows: with three rules it appears after the
            // first and second rows but not after the third.
            if (idx != items.getRules().size() - 1) {
                addChild(new ResizablePanel(8.0, 0.0), new Object[]{resolveString1(2657, 314281103043851L)});
                addChild(new PanelPainter(LogicOperator.AND), new Object[0]);
            }
        }
    }

    public ItemListLayout(double width, EntityNode layout, Project2 controller, RuleSet items, @Nullable RuleSet extraItems, Runnable onComplete) {
        // Starts with zero height; the content added by update sets the size.
        super(width, 0.0);
        this.layout = layout;
        this.controller = controller;
        this.items = items;
        this.extraItems = extraItems;
        this.onComplete = onComplete;

        getCaption().setText(resolveString2(2655, 314281103043851L));

        // Starts collapsed and not scrollable, with no upper height limit.
        setExpanded(false);
        setScrollable(false);
        setMaxHeight(Double.MAX_VALUE);

        // Must come after the field assignments, since update reads items, layout, controller and
        // onComplete.
        update();
    }

    private static void initTables() {
        Object[] cache = CACHE;
        cache[0] = "";
        // Slot 1 is preset to a Class, and INFO[1] is filled too, so decodeEntry returns at once
        // for it and loadClass returns int.class without a name lookup.
        cache[1] = int.class;
        INFO[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    // Takes the table index from the key and decodes the stored entry on first use.
    private static int decodeEntry(long mixed) {
        // Bits 46 and up give the slot, bits 42 to 47 pick a shift from the table, and the low 42
        // bits hold six 7-bit parts, the first from bits 35 to 41 and the last from bits 0 to 6.
        int idx = (int) (mixed >>> 46);
        // An entry is decoded at most once; later keys for the same slot return straight away.
        if (INFO[idx] != null) {
            return idx;
        }
        Object hit = CACHE[idx];
        // A slot already holding a Class, Method or Field has nothing left to decode.
        if (!(hit instanceof String)) {
            return idx;
        }
        int shift;
        switch ((int) (mixed >>> 42 & 0x3fL)) {
            case 0: shift = 22; break;
            case 1: shift = 5; break;
            case 2: shift = 42; break;
            case 3: shift = 62; break;
            case 4: shift = 25; break;
            case 5: shift = 14; break;
            case 6: shift = 24; break;
            case 7: shift = 16; break;
            case 8: shift = 23; break;
            case 9: shift = 18; break;
            case 10: shift = 20; break;
            case 11: shift = 48; break;
            case 12: shift = 11; break;
            case 13: shift = 50; break;
            case 14: shift = 46; break;
            case 15: shift = 7; break;
            case 16: shift = 35; break;
            case 17: shift = 39; break;
            case 18: shift = 51; break;
            case 19: shift = 9; break;
            case 20: shift = 12; break;
            case 21: shift = 31; break;
            case 22: shift = 44; break;
            case 23: shift = 40; break;
            case 24: shift = 0; break;
            case 25: shift = 52; break;
            case 26: shift = 26; break;
            case 27: shift = 59; break;
            case 28: shift = 41; break;
            case 29: shift = 10; break;
            case 30: shift = 45; break;
            case 31: shift = 21; break;
            case 32: shift = 29; break;
            case 33: shift = 1; break;
            case 34: shift = 54; break;
            case 35: shift = 8; break;
            case 36: shift = 47; break;
            case 37: shift = 2; break;
            case 38: shift = 27; break;
            case 39: shift = 19; break;
            case 40: shift = 53; break;
            case 41: shift = 58; break;
            case 42: shift = 33; break;
            case 43: shift = 37; break;
            case 44: shift = 55; break;
            case 45: shift = 32; break;
            case 46: shift = 60; break;
            case 47: shift = 17; break;
            case 48: shift = 63; break;
            case 49: shift = 4; break;
            case 50: shift = 61; break;
            case 51: shift = 57; break;
            case 52: shift = 49; break;
            case 53: shift = 13; break;
            case 54: shift = 43; break;
            case 55: shift = 38; break;
            case 56: shift = 28; break;
            case 57: shift = 30; break;
            case 58: shift = 3; break;
            case 59: shift = 6; break;
            case 60: shift = 36; break;
            case 61: shift = 56; break;
            case 62: shift = 34; break;
            default: shift = 15; break;
        }
        int[] mask = new int[6];
        // Each part has the shift taken off and is wrapped into 0..127. With selector 0 the shift
        // is 22, so a part of 10 becomes 10 - 22 + 128 = 116 and a part of 30 becomes 8.
        for (int k = 0; k < 6; ++k) {
            int part = (int) (mixed >>> 7 * (5 - k) & 0x7fL) - shift;
            if (part < 0) {
                part += 128;
            }
            mask[k] = part;
        }
        char[] chars = ((String) hit).toCharArray();
        // Characters are XORed with the six mask values in turn, so position 7 uses mask[1].
        for (int k = 0; k < chars.length; ++k) {
            int part = mask[k % mask.length];
            // The first zero mask value ends the loop, leaving that character and every later one
            // as stored.
            if (part == 0) {
                break;
            }
            chars[k] ^= part;
        }
        INFO[idx] = new String(chars);
        return idx;
    }

    private static String resolveString0(int key, long mixed) {
        // Slot 0 holds this helper's call site; once a cell is stored, later calls reuse it
        // without linking again.
        LinkCell cell = LinkCell.bank.get(0);
        if (cell == null) {
            try {
                // site checks that the result is a CallSite whose target type matches
                // stringSiteType.
                cell = LinkCell.keep(0, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                // A linking failure is cached too, so every later call rethrows the same
                // LinkageError from cell.get().
                cell = LinkCell.keep(0, null, failure);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String shape, which is what
            // stringSiteType gave the call site.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(key, mixed);
        } catch (Throwable thrown) {
            // Rethrows the target's throwable unchanged, checked or not.
            throw LinkCell.pass(thrown);
        }
    }

    private static String resolveString1(int key, long mixed) {
        // Same scheme as resolveString0, using slot 2.
        LinkCell cell = LinkCell.bank.get(2);
        if (cell == null) {
            try {
                cell = LinkCell.keep(2, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                cell = LinkCell.keep(2, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(key, mixed);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    private static String resolveString2(int key, long mixed) {
        // Same scheme as resolveString0, using slot 3.
        LinkCell cell = LinkCell.bank.get(3);
        if (cell == null) {
            try {
                cell = LinkCell.keep(3, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                cell = LinkCell.keep(3, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(key, mixed);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the handle to this class's static method whose type is bootstrapType.
        LinkCell cell = LinkCell.bank.get(1);
        if (cell == null) {
            try {
                cell = LinkCell.keep(1, MethodHandles.lookup().findStatic(ItemListLayout.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException failure) {
                // Reflection failures are turned into matching LinkageErrors so they can be cached
                // and rethrown the same way as linking failures.
                cell = LinkCell.keep(1, null, LinkCell.failure(failure));
            } catch (LinkageError failure) {
                cell = LinkCell.keep(1, null, failure);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodHandle bootstrapCollector() {
        // Slot 4 caches the handle to the static method whose type is collectorType; bootstrap
        // binds it as the first target of each site it makes.
        LinkCell cell = LinkCell.bank.get(4);
        if (cell == null) {
            try {
                cell = LinkCell.keep(4, MethodHandles.lookup().findStatic(ItemListLayout.class, "", collectorType()), null);
            } catch (ReflectiveOperationException failure) {
                cell = LinkCell.keep(4, null, LinkCell.failure(failure));
            } catch (LinkageError failure) {
                cell = LinkCell.keep(4, null, failure);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        // A bootstrap method takes the caller's Lookup, a name and the call site's MethodType, and
        // returns a CallSite.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType stringSiteType() {
        // The signature of every string site: an int key and a long key, returning String.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static MethodType collectorType() {
        // Matches bootstrapAndInvoke: four bound values, then the call's own arguments packed into
        // an array.
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static Object bootstrapAndInvoke(MethodHandles.Lookup caller, MutableCallSite anchor, String name, MethodType type, Object[] args) {
        try {
            // The last call argument is the long key that picks the table entry to resolve.
            MethodHandle target = createHandle(caller, anchor, name, type, (long) args[args.length - 1]);
            // Retargets the site to the resolved handle, so only this first call pays for the
            // lookup.
            anchor.setTarget(MethodHandles.explicitCastArguments(target, type));
            // Spreads the packed arguments back out so the current call still gets its result from
            // the new handle.
            MethodHandle boundInvoker = target.asSpreader(Object[].class, args.length);
            return (Object) boundInvoker.invoke(args);
        } catch (Throwable thrown) {
            // Passes on any throwable, including checked ones, without wrapping it.
            throw sneakyThrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the throwable leaves as it is; callers write throw
        // sneakyThrow(...) only to satisfy the compiler.
        throw (T) thrown;
    }

    private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        // The site's first target collects all call arguments into an Object[] and passes them,
        // after the caller, site, name and type, to the collector method.
        MutableCallSite anchor = new MutableCallSite(type);
        try {
            MethodHandle adapter = bootstrapCollector().asCollector(Object[].class, type.parameterCount());
            MethodHandle bound = MethodHandles.insertArguments(adapter, 0, caller, anchor, name, type);
            anchor.setTarget(MethodHandles.explicitCastArguments(bound, type));
        } catch (Exception failure) {
            // The message includes the name and type so the site that failed can be identified.
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), failure);
        }
        return anchor;
    }

    private static Method resolveMethod(long mixed) {
        // Entries are split by char 8: a base-36 owner key, the member name, then one base-36 type
        // key per type, each followed by char 8, with the last being the return type.
        int idx = decodeEntry(mixed);
        Object hit = CACHE[idx];
        if (hit instanceof String) {
            String spec = INFO[idx];
            int cursor = spec.indexOf(8);
            Class<?> owner = loadClass(Long.parseLong(spec.substring(0, cursor), 36));
            ++cursor;
            int nameCut = spec.indexOf(8, cursor);
            String member = spec.substring(cursor, nameCut);
            // Writing | for char 8, for owner|name|A|B|R| there are three separators after the
            // name, so segments ends at 3 and the pre-decrement leaves two parameters, A and B,
            // with R as the return type.
            int segments = -1;
            int read = nameCut;
            do {
                ++segments;
                ++read;
            } while ((read = spec.indexOf(8, read)) > -1);
            Class<?>[] params = new Class[--segments];
            Class<?> result = null;
            int scan = nameCut + 1;
            // The last type in the spec is the return type, the ones before it are the parameters.
            for (int k = 0; k < segments + 1; ++k) {
                int cut = spec.indexOf(8, scan);
                result = loadClass(Long.parseLong(spec.substring(scan, cut), 36));
                if (k < segments) {
                    params[k] = result;
                }
                scan = cut + 1;
            }
            // First pass: declared methods of the owner and then of each superclass, stopping
            // after java.lang.Object.
            Class<?> probe = owner;
            do {
                Method found = findDeclaredMethod(probe, member, result, segments, params);
                if (found != null) {
                    CACHE[idx] = found;
                    return found;
                }
                if (probe.getName().equals("java.lang.Object")) {
                    break;
                }
                Class<?> next = probe.getSuperclass();
                if (next == null) {
                    // A class with no superclass loads the class behind a fixed key and then ends
                    // this pass.
                    loadClass(222571796049428L);
                    break;
                }
                probe = next;
            } while (true);
            // Second pass: the interfaces of the owner and of each superclass, each searched
            // depth-first through its superinterfaces.
            probe = owner;
            do {
                Class<?>[] interfaces = probe.getInterfaces();
                if (interfaces != null) {
                    for (int k = 0; k < interfaces.length; ++k) {
                        Method found = findMethodInHierarchy(interfaces[k], member, result, segments, params);
                        if (found != null) {
                            CACHE[idx] = found;
                            return found;
                        }
                    }
                }
                if (probe.getName().equals("java.lang.Object")) {
                    break;
                }
                Class<?> next = probe.getSuperclass();
                if (next == null) {
                    next = loadClass(222571796049428L);
                }
                probe = next;
            } while (true);
            // Reached only when neither pass finds a match; the message lists the owner, return
            // type, name and parameter types.
            StringBuffer trail = new StringBuffer();
            trail.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(result.getName()).append(' ').append(member).append('(');
            for (int k = 0; k < segments; ++k) {
                trail.append(params[k].getName());
                if (k + 1 < segments) {
                    trail.append(", ");
                }
            }
            trail.append(')');
            throw new RuntimeException(trail.toString());
        }
        // The slot already holds a resolved Method.
        return (Method) hit;
    }

    private static Class loadClass(long mixed) {
        Class<?> result = null;
        // Decodes the slot, loads the class by its decoded name, and caches the Class in place of
        // the String.
        int idx = decodeEntry(mixed);
        Object hit = CACHE[idx];
        try {
            if (hit instanceof String) {
                result = Class.forName(INFO[idx]);
                CACHE[idx] = result;
                return result;
            }
        } catch (Exception failure) {
            // A load failure is rethrown with only its text, without the original exception as
            // cause.
            throw new RuntimeException(failure.toString());
        }
        result = (Class) hit;
        return result;
    }

    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int arity, Class[] params) {
        for (Method candidate : owner.getDeclaredMethods()) {
            // Matching is exact: the name must be equal and the return and parameter types must be
            // the same Class objects, so subtypes and boxed types do not match.
            if (!candidate.getName().equals(name) || candidate.getReturnType() != returnType) continue;
            Class<?>[] anchor = candidate.getParameterTypes();
            if (anchor.length != arity) continue;
            boolean mismatch = false;
            for (int k = 0; k < arity; ++k) {
                if (anchor[k] == params[k]) continue;
                mismatch = true;
                break;
            }
            if (mismatch) continue;
            // Returns the first match in getDeclaredMethods order.
            return candidate;
        }
        return null;
    }

    private static Method findMethodInHierarchy(Class owner, String name, Class returnType, int arity, Class[] params) {
        // Checks the class's own methods first, then each superinterface in order, depth-first.
        Method resolved = findDeclaredMethod(owner, name, returnType, arity, params);
        if (resolved != null) {
            return resolved;
        }
        Class<?>[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int k = 0; k < interfaces.length; ++k) {
                resolved = findMethodInHierarchy(interfaces[k], name, returnType, arity, params);
                if (resolved == null) continue;
                return resolved;
            }
        }
        return null;
    }

    private static Field resolveField(long mixed) {
        int idx = decodeEntry(mixed);
        Object hit = CACHE[idx];
        if (hit instanceof String) {
            String spec = INFO[idx];
            // Uses the same format as a method entry with a single type key after the name, read
            // to the end of the string with no trailing separator.
            int cursor = spec.indexOf(8);
            Class<?> owner = loadClass(Long.parseLong(spec.substring(0, cursor), 36));
            ++cursor;
            String member = spec.substring(cursor, cursor = spec.indexOf(8, cursor));
            ++cursor;
            Class<?> valueType = loadClass(Long.parseLong(spec.substring(cursor), 36));
            Class<?> current = owner;
            // Per class: its own fields, then its interfaces depth-first, then the superclass.
            do {
                Field found = findDeclaredField(current, member, valueType);
                if (found != null) {
                    CACHE[idx] = found;
                    return found;
                }
                Class<?>[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int k = 0; k < interfaces.length; ++k) {
                        found = findFieldInHierarchy(interfaces[k], member, valueType);
                        if (found == null) continue;
                        CACHE[idx] = found;
                        return found;
                    }
                }
                // java.lang.Object's own fields are checked before this point, so the error is
                // thrown only after Object has been searched too.
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer trail = new StringBuffer();
                    trail.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(valueType.getName()).append(' ').append(member);
                    throw new RuntimeException(trail.toString());
                }
                current = current.getSuperclass();
                if (current != null) continue;
                // With no superclass, the search goes on in the class behind a fixed key.
                current = loadClass(222571796049428L);
            } while (true);
        }
        return (Field) hit;
    }

    private static Field findDeclaredField(Class owner, String name, Class valueType) {
        for (Field candidate : owner.getDeclaredFields()) {
            // The field type must be the very same Class as the decoded type.
            if (!candidate.getName().equals(name) || candidate.getType() != valueType) continue;
            return candidate;
        }
        return null;
    }

    private static Field findFieldInHierarchy(Class owner, String name, Class valueType) {
        // Searches the interface's own fields, then its superinterfaces depth-first.
        Field resolved = findDeclaredField(owner, name, valueType);
        if (resolved != null) {
            return resolved;
        }
        Class<?>[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int k = 0; k < interfaces.length; ++k) {
                resolved = findFieldInHierarchy(interfaces[k], name, valueType);
                if (resolved == null) continue;
                return resolved;
            }
        }
        return null;
    }

    // The first character of the name selects the kind of handle: field access or method invocation.
    private static MethodHandle createHandle(MethodHandles.Lookup caller, MutableCallSite anchor, String name, MethodType type, long mixed) {
        MethodHandle target;
        // The first character of the site name picks the handle kind.
        char action = name.charAt(0);
        Method resolved = null;
        Field field = null;
        try {
            if (action == 'Z' || action == '\u00fe' || action == '\u00c9' || action == 'W') {
                field = resolveField(mixed);
                Class<?> owner = field.getDeclaringClass();
                String member = field.getName();
                Class<?> valueType = field.getType();
                target = action == 'Z' ? caller.findGetter(owner, member, valueType) : (action == '\u00fe' ? caller.findSetter(owner, member, valueType) : (action == '\u00c9' ? caller.findStaticGetter(owner, member, valueType) : caller.findStaticSetter(owner, member, valueType)));
            } else {
                resolved = resolveMethod(mixed);
                Class<?> owner = resolved.getDeclaringClass();
                String member = resolved.getName();
                MethodType methodType = MethodType.methodType(resolved.getReturnType(), resolved.getParameterTypes());
                target = action == '\u00d2' ? caller.findVirtual(owner, member, methodType) : (action == 'h' ? caller.findStatic(owner, member, methodType) : caller.findSpecial(owner, member, methodType, owner));
            }
            // Adds an ignored long parameter in the last position, so the handle accepts the
            // trailing key that every call passes.
            target = MethodHandles.dropArguments(target, type.parameterCount() - 1, Long.TYPE);
        } catch (Exception failure) {
            StringBuilder report = new StringBuilder();
            // The report names the exception class, the member resolved so far, or " null " if
            // none, and the exception text.
            report.append(failure.getClass().getName()).append(" : ").append(field != null ? field.toString() : (resolved != null ? resolved.toString() : " null ")).append(" : ").append(failure.toString());
            throw new RuntimeException(report.toString());
        }
        return target;
    }

    private static final class LinkCell {
        /**
         * Five slots: 0, 2 and 3 hold string call sites, 1 holds the bootstrap handle, and 4 holds
         * the collector handle.
         */
        static final AtomicReferenceArray<LinkCell> bank = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        /**
         * Holds either a value or the error that stopped it from being made; get() throws the
         * error when it is set.
         */
        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkCell keep(int index, Object value, LinkageError error) {
            // Only the first cell stored in a slot is kept; a thread that loses the race gets the
            // winner's cell, so every caller sees one result per slot.
            bank.compareAndSet(index, null, new LinkCell(value, error));
            return bank.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle creator, Object ... args) {
            try {
                // Runs the bootstrap handle with (lookup, name, type). The result must be a
                // CallSite whose target type equals args[2]. Errors pass through as they are, and
                // other throwables are wrapped in BootstrapMethodError.
                Object made = creator.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error fail) {
                throw fail;
            }
            catch (Throwable fail) {
                throw new BootstrapMethodError(fail);
            }
        }

        static Object constant(MethodHandle creator, Object ... args) {
            try {
                // The creator must take a Lookup first and at least two parameters. Its result is
                // passed through an identity handle for the class in args[2].
                if (creator.type().parameterCount() < 2 || creator.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(creator.invokeWithArguments(args));
            }
            catch (Error fail) {
                throw fail;
            }
            catch (Throwable fail) {
                throw new BootstrapMethodError(fail);
            }
        }

        static LinkageError failure(ReflectiveOperationException source) {
            // A cause that is already a LinkageError is returned as it is. Otherwise the error
            // type follows the exception type, with IncompatibleClassChangeError as the fallback,
            // and its cause is set to the exception's cause or the exception itself.
            if (source.getCause() instanceof LinkageError) {
                return (LinkageError) source.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(source.getMessage());
            if (source instanceof IllegalAccessException) {
                error = new IllegalAccessError(source.getMessage());
            }
            if (source instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(source.getMessage());
            }
            if (source instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(source.getMessage());
            }
            Throwable linkage = source.getCause() == null ? source : source.getCause();
            error.initCause(linkage);
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable reason) throws T {
            // Works like sneakyThrow: the throwable is rethrown unchanged through an erased cast.
            throw (T) reason;
        }
    }
}
