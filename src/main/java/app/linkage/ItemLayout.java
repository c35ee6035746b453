/*
 * Stacks four timer items and sizes and positions them according to the model's dispatcher flag,
 * while fetching its title, and resolving classes, fields and methods, through lazily built
 * method-handle links. The constructor picks item ids from a cached config value, and onActivate
 * runs layoutItems, which places visible items top to bottom using itemSpacing. getTitle calls
 * callSiteValue, which builds a call site once through LinkageCells and invokes it with an id and
 * a long key. The static helpers turn a long key into a slot of linkCells and classNames, XOR the
 * slot's text once, and then resolve and cache a Class, Field or Method there, so later lookups
 * with the same key reuse the stored result.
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
import java.awt.Color;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Stacks four {@link TimerWidget} items vertically and reports the height they take up;
 * spacing depends on the model's dispatcher flag.
 */
public class ItemLayout extends SnapWidget {

    /**
     * Returns the handle cached in LinkageCells slot 0, or looks up a static method of this class
     * with the bootstrapType0 shape and stores it. A failed lookup stores the LinkageError
     * instead, so every later call rethrows that same error through get().
     */
    private static MethodHandle loadHandle0() {
        LinkageCells linked = LinkageCells.cells.get(0);

        if (linked != null) return (MethodHandle) linked.get();

        try {
            return (MethodHandle) LinkageCells.keep(0, MethodHandles.lookup().findStatic(ItemLayout.class, "",
                    bootstrapType0()), null).get();
        }
        catch (ReflectiveOperationException error) {
            // failure maps the reflective exception to the matching LinkageError, so the slot
            // always holds an Error rather than a checked exception.
            return (MethodHandle) LinkageCells.keep(0, null, LinkageCells.failure(error)).get();
        }
        catch (LinkageError error) {
            return (MethodHandle) LinkageCells.keep(0, null, error).get();
        }
    }

    /**
     * Decoded text for each slot; a non-null entry means the slot has already been XOR'd and is
     * never processed again.
     */
    private static final String[] classNames = new String[5];
    /**
     * Per-slot state: a String that still needs decoding and resolving, or the resolved Class,
     * Field or Method that replaces it. The slot index taken from a key must be below 5.
     */
    private static final Object[] linkCells = new Object[5];

    // XOR-decodes the cached string whose slot is held in the key's top bits
    private static int decodeEntry(long key) {
        // The slot index is the key's bits from 46 upward, so a key whose upper bits hold 3
        // addresses slot 3.
        int index = (int) (key >>> 46);
        if (classNames[index] != null) return index;
        Object cached = linkCells[index];

        // A slot that no longer holds a String has already been resolved, so there is nothing to
        // XOR.
        if (!(cached instanceof String)) return index;
        int lo;
        // Bits 42 to 47 form a six-bit selector that picks the subtrahend lo from a fixed table;
        // selector 63 reaches the default branch.
        switch ((int) (key >>> 42 & 63L)) {
            case 0 : lo = 46; break;
            case 1 : lo = 62; break;
            case 2 : lo = 34; break;
            case 3 : lo = 6; break;
            case 4 : lo = 9; break;
            case 5 : lo = 30; break;
            case 6 : lo = 45; break;
            case 7 : lo = 14; break;
            case 8 : lo = 53; break;
            case 9 : lo = 1; break;
            case 10 : lo = 41; break;
            case 11 : lo = 56; break;
            case 12 : lo = 44; break;
            case 13 : lo = 47; break;
            case 14 : lo = 31; break;
            case 15 : lo = 12; break;
            case 16 : lo = 21; break;
            case 17 : lo = 61; break;
            case 18 : lo = 23; break;
            case 19 : lo = 55; break;
            case 20 : lo = 43; break;
            case 21 : lo = 36; break;
            case 22 : lo = 58; break;
            case 23 : lo = 29; break;
            case 24 : lo = 20; break;
            case 25 : lo = 42; break;
            case 26 : lo = 50; break;
            case 27 : lo = 7; break;
            case 28 : lo = 2; break;
            case 29 : lo = 54; break;
            case 30 : lo = 27; break;
            case 31 : lo = 59; break;
            case 32 : lo = 19; break;
            case 33 : lo = 17; break;
            case 34 : lo = 33; break;
            case 35 : lo = 63; break;
            case 36 : lo = 4; break;
            case 37 : lo = 38; break;
            case 38 : lo = 16; break;
            case 39 : lo = 13; break;
            case 40 : lo = 51; break;
            case 41 : lo = 40; break;
            case 42 : lo = 3; break;
            case 43 : lo = 11; break;
            case 44 : lo = 37; break;
            case 45 : lo = 26; break;
            case 46 : lo = 28; break;
            case 47 : lo = 32; break;
            case 48 : lo = 49; break;
            case 49 : lo = 52; break;
            case 50 : lo = 8; break;
            case 51 : lo = 35; break;
            case 52 : lo = 22; break;
            case 53 : lo = 57; break;
            case 54 : lo = 0; break;
            case 55 : lo = 10; break;
            case 56 : lo = 24; break;
            case 57 : lo = 15; break;
            case 58 : lo = 18; break;
            case 59 : lo = 48; break;
            case 60 : lo = 60; break;
            case 61 : lo = 5; break;
            case 62 : lo = 39; break;
            default : lo = 25;
        }
        // Six 7-bit fields are read from the key's low 42 bits, each reduced by lo modulo 128. For
        // example, a field of 10 with lo 46 gives -36, which wraps to 92.
        int[] offsets = new int[6];

        for (int j = 0; j < offsets.length; j ++) {
            // j = 0 reads bits 35 to 41, and j = 5 reads bits 0 to 6.
            int value = (int) (key >>> 7 * (5 - j) & 127L) - lo;

            if (value < 0) value += 128;
            offsets[j] = value;
        }
        char[] chars = ((String) cached).toCharArray();
        // The six offsets repeat over the characters; the first zero offset ends the loop and
        // leaves the remaining characters unchanged.
        for (int j = 0; j < chars.length; j ++) {
            int value = offsets[j % offsets.length];
            if (value == 0) break;
            chars[j] ^= value;
        }
        classNames[index] = new String(chars);

        return index;
    }

    /**
     * Slot 1 caches the CallSite built by the loadHandle1 bootstrap, or the LinkageError raised
     * while building it. site() rejects a site whose target type is not (int,long)String.
     */
    private static String callSiteValue(int id, long key) {
        LinkageCells linked = LinkageCells.cells.get(1);

        if (linked == null) {
            try {
                linked = LinkageCells.keep(1, LinkageCells.site(loadHandle1(), MethodHandles.lookup(), "",
                        stringType()), null);
            }
            catch (LinkageError error) {
                linked = LinkageCells.keep(1, null, error);
            }
        }
        try {
            CallSite site = (CallSite) linked.get();
            // invokeExact needs the call's static types to match the target exactly, which the
            // String cast and the int and long arguments provide.
            return (String) site.getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            // pass rethrows whatever the target threw, checked or not, without wrapping it.
            throw LinkageCells.pass(thrown);
        }
    }

    /**
     * Runs on the first call through a site built by bootstrapCallSite5. It resolves the real
     * target from the trailing long key, installs it as the site's target so later calls skip this
     * method, and then invokes it once for the current call.
     */
    private static Object bootstrapInvoke(MethodHandles.Lookup caller, MutableCallSite site, String tag,
                            MethodType type, Object[] args) {
        try {
            MethodHandle target = resolveHandle24(caller, site, tag, type,
                    (Long) args[args.length - 1]);

            site.setTarget(MethodHandles.explicitCastArguments(target, type));
            // asSpreader turns the collected Object[] back into positional arguments, including
            // the trailing key that the resolved handle drops.
            return (Object) target.asSpreader(Object[].class, args.length).invoke(args);
        }
        catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * The first character of tag selects the operation: four characters select instance getter,
     * instance setter, static getter or static setter on a resolved field; 'H' selects a virtual
     * method, 'Ô' a static method, and any other character a special (non-virtual) call.
     */
    private static MethodHandle resolveHandle24(MethodHandles.Lookup caller, MutableCallSite site, String tag,
                            MethodType type, long key) {
        char kind = tag.charAt(0);
        Field field = null;
        Method method = null;

        try {
            MethodHandle target;

            if (kind == '¤' || kind == 'A' || kind == 'Ä' || kind == 'ý') {
                field = resolveField39(key);

                Class<?> owner = field.getDeclaringClass();
                String name = field.getName();
                Class<?> valueType = field.getType();

                if (kind == '¤') target = caller.findGetter(owner, name, valueType);
                else if (kind == 'A') target = caller.findSetter(owner, name, valueType);
                else if (kind == 'Ä') target = caller.findStaticGetter(owner, name, valueType);
                else target = caller.findStaticSetter(owner, name, valueType);
            }
            else {
                method = resolveMethod38(key);

                Class<?> owner = method.getDeclaringClass();
                String name = method.getName();
                MethodType descriptor = MethodType.methodType(method.getReturnType(),
                        method.getParameterTypes());

                if (kind == 'H') target = caller.findVirtual(owner, name, descriptor);
                else if (kind == 'Ô') target = caller.findStatic(owner, name, descriptor);
                else target = caller.findSpecial(owner, name, descriptor, owner);
            }
            // The site's type carries the key as its last parameter, which the member handle does
            // not take, so that trailing long is dropped to make the types line up.
            return MethodHandles.dropArguments(target, type.parameterCount() - 1, long.class);
        }
        catch (Exception ex) {
            // The message holds the exception class, the member if one was resolved, and the
            // exception text. The original exception is not attached as a cause.
            StringBuilder text = new StringBuilder();

            text.append(ex.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() :
                            " null ").append(" : ").append(ex.toString());

            throw new RuntimeException(text.toString());
        }
    }

    /**
     * Resolves a slot to a Class with Class.forName on its decoded text and caches the Class in
     * linkCells, so the lookup runs once per slot. Any failure becomes a RuntimeException that
     * carries only the original exception's text.
     */
    private static Class loadClass(long key) {
        Class resolved;
        int index = decodeEntry(key);
        Object cached = linkCells[index];

        try {
            if (cached instanceof String) {
                resolved = Class.forName(classNames[index]);
                linkCells[index] = resolved;
                return resolved;
            }
        }
        catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        resolved = (Class) cached;
        return resolved;
    }

    // entry format: owner, name and type, separated by char 8
    private static Field resolveField39(long key) {
        Field result = null;
        int index = decodeEntry(key);
        Object cached = linkCells[index];

        if (cached instanceof String) {
            String meta = classNames[index];
            int start = meta.indexOf(8);
            // The owner and type parts are base-36 numbers that are themselves keys for loadClass;
            // for example, "1z" parses to 71.
            Class owner = loadClass(Long.parseLong(meta.substring(0, start), 36));
            start ++;
            int end = meta.indexOf(8, start);
            String name = meta.substring(start, end);
            end ++;
            Class<?> type = loadClass(Long.parseLong(meta.substring(end), 36));

            Class<?> current = owner;

            // The search checks fields declared on the current class, then its interfaces
            // recursively, then moves to the superclass. Reaching java.lang.Object without a match
            // throws.
            while (true) {
                Field found = findDeclaredField34(current, name, type);
                if (found != null) {
                    linkCells[index] = found;
                    return found;
                }
                Class<?>[] ifaces = current.getInterfaces();

                if (ifaces != null) {
                    for (int j = 0; j < ifaces.length; j++) {
                        Field iface = findFieldInHierarchy(ifaces[j], name, type);
                        if (iface != null) {
                            linkCells[index] = iface;
                            return iface;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer text = new StringBuffer();
                    text.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(
                            type.getName()).append(' ').append(name);

                    throw new RuntimeException(text.toString());
                }
                current = current.getSuperclass();
                // When there is no superclass, the walk continues from the class that a fixed key
                // resolves to.
                if (current == null) {
                    current = loadClass(220634096565511L);
                }
            }
        }
        else result = (Field) cached;

        return result;
    }

    // entry format: owner, name, parameter types and return type, each followed by char 8
    private static Method resolveMethod38(long key) {
        Method result = null;
        int index = decodeEntry(key);
        Object cached = linkCells[index];

        if (cached instanceof String) {
            String meta = classNames[index];
            int start = meta.indexOf(8);
            Class owner = loadClass(Long.parseLong(meta.substring(0, start), 36));
            start ++;
            int end = meta.indexOf(8, start);
            String name = meta.substring(start, end);
            // Counts the separators after the name. For owner, name, T1, T2 and R, each followed
            // by char 8, the loop ends with typeCount 3, giving two parameter types plus the
            // return type.
            int typeCount = -1;
            int pos = end;

            do {
                typeCount ++;
                pos ++;
            } while ((pos = meta.indexOf(8, pos)) > -1);

            Class[] pTypes = new Class[typeCount - 1];
            Class<?> rType = null;
            int next = end + 1;
            // Every entry is loaded as a class; the last one stays in rType as the return type,
            // and earlier ones fill pTypes in order.
            for (int j = 0; j < typeCount; j++) {
                int stop = meta.indexOf(8, next);
                rType = loadClass(Long.parseLong(meta.substring(next, stop), 36));
                if (j < pTypes.length) pTypes[j] = rType;
                next = stop + 1;
            }
            Class<?> current = owner;

            // The first pass checks only methods declared along the superclass chain; interface
            // methods are searched in a second pass.
            while (true) {
                Method found = findDeclaredMethod32(current, name, rType, pTypes.length, pTypes);

                if (found != null) {
                    linkCells[index] = found;
                    return found;
                }
                if (current.getName().equals("java.lang.Object")) break;
                // A null superclass loads the fixed-key class and ends the first pass.
                if ((current = current.getSuperclass()) == null) {
                    loadClass(220634096565511L);
                    break;
                }
            }
            Class<?> currentx = owner;
            Class<?>[] ifaces;

            // The second pass walks the same chain again and searches each class's interfaces
            // recursively. A null superclass is replaced by the fixed-key class, as in the field
            // search.
            while (true) {
                if ((ifaces = currentx.getInterfaces()) != null) {
                    for (int j = 0; j < ifaces.length; j++) {
                        Method iface = findMethodInHierarchy3(ifaces[j], name, rType, pTypes.length,
                                pTypes);

                        if (iface != null) {
                            linkCells[index] = iface;
                            return iface;
                        }
                    }
                }
                if (currentx.getName().equals("java.lang.Object")) break;
                currentx = currentx.getSuperclass() != null ? currentx.getSuperclass() : loadClass(220634096565511L);
            }
            // The message lists the owner, return type, name and parameter types.
            StringBuffer text = new StringBuffer();
            text.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(
                    rType.getName()).append(' ').append(name).append('(');

            for (int j = 0; j < pTypes.length; j++) {
                text.append(pTypes[j].getName());

                if (j + 1 < pTypes.length) text.append(", ");
            }
            text.append(')');

            throw new RuntimeException(text.toString());
        }
        else result = (Method) cached;

        return result;
    }

    /**
     * The four items are kept both as named fields and in items, and layoutItems places them in
     * the order they were added.
     */
    private TimerWidget itemFirst;
    private TimerWidget itemSecond;
    private TimerWidget itemThird;
    private TimerWidget itemFourth;

    private ArrayList<TimerWidget> items = new ArrayList<>();
    /**
     * Taken from the superclass target in the constructor; the layout methods read its dispatcher
     * flag on each call.
     */
    private ReflectBridge6 model;
    /**
     * Set after the first layout so repaint is requested only once.
     */
    private boolean laidOut = false;

    static {
        initStrings();
    }

    /**
     * Slot 1 starts already resolved to Integer.TYPE with its text filled in, so decodeEntry and
     * loadClass return it without decoding. Slots 0, 2, 3 and 4 start as Strings and are decoded
     * on first use.
     */
    private static void initStrings() {
        linkCells[0] = "";
        linkCells[1] = Integer.TYPE;
        classNames[1] = "java/lang/Integer";
        linkCells[2] = "";
        linkCells[3] = "";
        linkCells[4] = "";
    }

    /**
     * Builds a MutableCallSite whose initial target collects every call argument into an Object[],
     * prefixes caller, site, tag and type, and calls the handle from loadHandle0, whose
     * bootstrapType0 type matches bootstrapInvoke's parameters. The first invocation therefore
     * relinks the site.
     */
    private static CallSite bootstrapCallSite5(MethodHandles.Lookup caller,String tag, MethodType type)
    {
        MutableCallSite site = new MutableCallSite(type);

        try {
            MethodHandle invoker = loadHandle0().asCollector(Object[].class, type.parameterCount());

            invoker = MethodHandles.insertArguments(invoker, 0, caller, site, tag, type);
            // explicitCastArguments adapts the Object-returning collector to the site's exact
            // type, unboxing or casting as needed.
            site.setTarget(MethodHandles.explicitCastArguments(invoker, type));
        }
        catch (Exception ex) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(
                    tag).append(" : ").append(type.toString()).toString(), ex);
        }
        return site;
    }

    /**
     * Same caching pattern as loadHandle0, but in slot 2 and with the bootstrapSiteType shape,
     * which matches bootstrapCallSite5's parameters.
     */
    private static MethodHandle loadHandle1() {
        LinkageCells linked = LinkageCells.cells.get(2);

        if (linked != null) return (MethodHandle) linked.get();

        try {
            return (MethodHandle) LinkageCells.keep(2, MethodHandles.lookup().findStatic(ItemLayout.class, "",
                    bootstrapSiteType()), null).get();
        }
        catch (ReflectiveOperationException error) {
            return (MethodHandle) LinkageCells.keep(2, null, LinkageCells.failure(error)).get();
        }
        catch (LinkageError error) {
            return (MethodHandle) LinkageCells.keep(2, null, error).get();
        }
    }

    /**
     * Only fields declared directly on owner are checked, of any access; the type must match by
     * class identity.
     */
    private static Field findDeclaredField34(Class<?> owner, String name, Class<?> type) {
        for (Field field : owner.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == type) return field;
        }
        return null;
    }

    /**
     * Searches owner's declared methods, then its superinterfaces depth-first in declaration
     * order.
     */
    private static Method findMethodInHierarchy3(Class<?> owner, String name, Class<?> rType, int paramCount, Class[] paramTypes) {
        Method found = findDeclaredMethod32(owner, name, rType, paramCount, paramTypes);
        if (found != null) return found;
        Class<?>[] ifaces = owner.getInterfaces();

        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i ++) {
                Method m = findMethodInHierarchy3(ifaces[i], name, rType, paramCount, paramTypes);

                if (m != null) return m;
            }
        }
        return null;
    }

    private static MethodType bootstrapType0() {
        Class<?>[] p = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};

        return MethodType.methodType(Object.class, p);
    }

    private static MethodType bootstrapSiteType() {
        Class<?>[] p = {MethodHandles.Lookup.class, String.class, MethodType.class};

        return MethodType.methodType(CallSite.class, p);
    }

    /**
     * Type of the linked title call. site() compares the built target's type against it.
     */
    private static MethodType stringType() {
        Class<?>[] p = {int.class, long.class};

        return MethodType.methodType(String.class, p);
    }

    /**
     * Field counterpart of findMethodInHierarchy3: owner's declared fields first, then its
     * superinterfaces depth-first.
     */
    private static Field findFieldInHierarchy(Class<?> owner, String name, Class<?> type) {
        Field field = findDeclaredField34(owner, name, type);
        if (field != null) return field;
        Class<?>[] ifaces = owner.getInterfaces();

        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i ++) {
                Field f = findFieldInHierarchy(ifaces[i], name, type);

                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * Returns the first declared method whose name, return type, parameter count and every
     * parameter type match exactly; getDeclaredMethods does not guarantee any order.
     */
    private static Method findDeclaredMethod32(Class<?> owner, String name, Class<?> rType, int paramCount, Class[] paramTypes) {
        for (Method m : owner.getDeclaredMethods()) {
            if (!m.getName().equals(name) || m.getReturnType() != rType) continue;
            Class<?>[] sig = m.getParameterTypes();
            if (sig.length != paramCount) continue;
            boolean ok = true;
            for (int i = 0; i < paramCount; i ++) {
                if (sig[i] != paramTypes[i]) {
                    ok = false;
                    break;
                }
            }
            if (ok) return m;
        }
        return null;
    }

    /**
     * Returns its argument as is, so each catch block rethrows the same RenderException.
     */
    private static RenderException unwrap11(RenderException error) { return error; }

    /**
     * T is inferred as an unchecked type at the call site, and the cast is erased, so any
     * throwable, checked ones included, escapes undeclared. The return type lets callers write
     * throw in front of the call.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Ids 310 to 313 are used unless the cached config value is at least 35, in which case 634 to
     * 637 are used; a value of 40 therefore gives the first item id 634. The items take slots 5 to
     * 8 in the same order.
     */
    public ItemLayout() {
        super(ReflectBridge6.class);
        model = (ReflectBridge6) getTarget5();
        int firstId = 310;

        int secondId = 311;

        int thirdId = 312;
        int fourthId = 313;

        if (Config3.getCachedValue() >= 35) {
            firstId = 634;
            secondId = 635;
            thirdId = 636;
            fourthId = 637;
        }
        itemFirst = new TimerWidget(this, 5, ValueHandle.of(ClassFilter2.forId(firstId)));
        itemSecond = new TimerWidget(this, 6, ValueHandle.of(ClassFilter2.forId(secondId)));
        itemThird = new TimerWidget(this, 7, ValueHandle.of(ClassFilter2.forId(thirdId)));
        itemFourth = new TimerWidget(this, 8, ValueHandle.of(ClassFilter2.forId(fourthId)));
        items.add(itemFirst);
        items.add(itemSecond);
        items.add(itemThird);
        items.add(itemFourth);
        setRoots(new Component2[]{itemFirst, itemSecond, itemThird, itemFourth});
    }

    @Override
    public String getTitle() {
        // The title string is produced by the linked call site from this id and key.
        return callSiteValue(4192, 327012914127252L);
    }

    /**
     * Returns 70 when there is no model, 26 when the dispatcher is enabled, and 54 otherwise.
     */
    @Override
    public double preferredHeight() {
        try {
            if (model == null) return 70.0;
        }
        catch (RenderException ex) {
            throw unwrap11(ex);
        }
        try {
            return model.dispatcher.isEnabled().booleanValue() ? 26.0 : 54.0;
        }
        catch (RenderException ex) {
            throw unwrap11(ex);
        }
    }

    /**
     * Counts visible TimerWidget children and reserves step per item plus 4. For example, three
     * shown items with the dispatcher enabled give step 22 + 2 = 24, then 3 * 24 + 4 = 76, minus 2
     * = 74; with it disabled they give 3 * 20 + 4 = 64.
     */
    @Override
    public double preferredWidth() {
        int shown = 0;

        for (Component2 child : getChildren()) {
            try {
                if (!(child instanceof TimerWidget)) continue;
                if (!child.isVisible()) continue;
            }
            catch (RenderException ex) {
                throw unwrap11(ex);
            }
            try {
                shown ++;
            }
            catch (RenderException ex) {
                throw unwrap11(ex);
            }
        }
        try {
            if (shown == 0) return 0.0;
        }
        catch (RenderException ex) {
            throw unwrap11(ex);
        }
        try {
            if (model == null) return 20.0;
        }
        catch (RenderException ex) {
            throw unwrap11(ex);
        }
        int step = itemSpacing();

        try {
            if (model.dispatcher.isEnabled()) step += 2;
        }
        catch (RenderException ex) {
            throw unwrap11(ex);
        }
        double reserved = shown * step + 4;

        if (shown == 1) reserved = step + 4;
        if (model.dispatcher.isEnabled()) reserved -= 2.0;
        return reserved;
    }

    @Override
    public void onActivate() { layoutItems(); }

    public Color tint(Color color) {
        return dimColor(color);
    }

    /**
     * Returns 22 with the dispatcher enabled and 20 otherwise or without a model.
     */
    public int itemSpacing() {
        try {
            if (model == null) return 20;

            return model.dispatcher.isEnabled() ? 22 : 20;
        }
        catch (RenderException ex) {
            throw unwrap11(ex);
        }
    }

    /**
     * First enables every item whose slot value is active; it never disables one here.
     */
    private void layoutItems() {
        for (Component2 child : getChildren()) {
            if (!(child instanceof TimerWidget)) continue;
            TimerWidget item = (TimerWidget) child;
            try {
                if (item.getSlot().getValue().isActive()) item.setEnabled(true);
            }
            catch (RenderException ex) {
                throw unwrap11(ex);
            }
        }
        // Visible items start 2 below the offset and advance by itemSpacing plus 2 more when
        // enabled. For example, with the dispatcher enabled each step is 24, giving y values of
        // offset + 2, + 26 and + 50.
        double first = getOffsetY() + 2.0;
        boolean enabled = model.dispatcher.isEnabled();
        TimerWidget lastShown = null;
        boolean allDeleteRender = false;

        try {
            // When the module manager is disabled and no item's state is active, every item gets
            // the override and is enabled.
            if (!ModuleManager2.instance.enabled && !anyItemVisible()) allDeleteRender = true;
        }
        catch (RenderException ex) {
            throw unwrap11(ex);
        }
        for (TimerWidget item : items) {
            if (item.isVisible()) {
                item.setX(getOffsetX() + 2.0);
                item.setY(first);
                first += itemSpacing();
                if (enabled) first += 2;
                // Each visible item shows its bar, and after the loop the last visible one hides
                // it, so only the bottom item has no bar.
                item.setBarHidden(false);
                lastShown = item;
            }
            try {
                item.setOverride(allDeleteRender);
                if (allDeleteRender) item.setEnabled(true);
            }
            catch (RenderException ex) {
                throw unwrap11(ex);
            }
            // Compact mode follows the dispatcher flag for every item, visible or not.
            item.setCompact(enabled);
        }
        try {
            if (lastShown != null) lastShown.setBarHidden(true);
        }
        catch (RenderException ex) {
            throw unwrap11(ex);
        }
        try {
            if (!laidOut) {
                repaint();
                laidOut = true;
            }
        }
        catch (RenderException ex) {
            throw unwrap11(ex);
        }
    }

    /**
     * Returns true at the first item whose state reports active, and false when none does or the
     * list is empty.
     */
    private boolean anyItemVisible() {
        for (TimerWidget item : items) {
            try {
                if (item.getState().isActive()) return true;
            }
            catch (RenderException ex) {
                throw unwrap11(ex);
            }
        }
        return false;
    }

    /**
     * Three write-once slots, each holding either a linked value or the LinkageError raised while
     * linking it.
     */
    private static final class LinkageCells {
        static final AtomicReferenceArray<LinkageCells> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        LinkageCells(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCells keep(int index, Object value, LinkageError error) {
            LinkageCells next = new LinkageCells(value, error);

            // compareAndSet keeps an existing entry, so when threads race, all of them read back
            // whichever entry was stored first.
            cells.compareAndSet(index, null, next);
            return cells.get(index);
        }

        Object get() {
            // A stored error is rethrown on every access, so a failed link fails the same way each
            // time.
            if (error != null) throw error;
            return value;
        }

        /**
         * Invokes the bootstrap with args and requires a CallSite whose target type equals
         * args[2]. Errors pass through, and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);

                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return result;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap taking at least two parameters with a Lookup first, then casts its
         * result to the class in args[2] through an identity handle.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2) throw new BootstrapMethodError();
                if (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class) args[2]).invoke(
                        bootstrap.invokeWithArguments(args));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Returns the cause if it is already a LinkageError. Otherwise it maps access,
         * missing-method and missing-field exceptions to their Error counterparts, defaulting to
         * IncompatibleClassChangeError, with the original cause, or the exception itself, as
         * cause.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) return (LinkageError) error.getCause();

            LinkageError result = new IncompatibleClassChangeError(error.getMessage());

            if (error instanceof IllegalAccessException) result = new IllegalAccessError(error.getMessage());
            if (error instanceof NoSuchMethodException) result = new NoSuchMethodError(error.getMessage());
            if (error instanceof NoSuchFieldException) result = new NoSuchFieldError(error.getMessage());

            result.initCause(error.getCause() == null ? error : error.getCause());

            return result;
        }

        /**
         * Same undeclared-rethrow technique as rethrowUnchecked.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }

    }

}
