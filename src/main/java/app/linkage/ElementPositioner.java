/*
 * Abstract drag node that stays beside the ExpandableNode it is built for: updateLayout places it
 * just past the element, clamped to an expanded panel and flipped to the other side near half of
 * the scaled height, and update calls the subclass's layoutChildren each time isValid turns from
 * false to true. It also carries a static linkage layer in which a long key names a slot in two
 * parallel arrays, the slot's text is decoded once, and the result is resolved to a Class, Field
 * or Method and cached in that slot. createCallSite and invokeBootstrap turn these into method
 * handles and relink a MutableCallSite after its first call. The title strings come from call
 * sites that are built lazily and kept in CallSiteLinkage.cache, where the first stored result or
 * error wins.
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

/**
 * Element that keeps itself placed next to the element it belongs to.
 */
public abstract class ElementPositioner<T extends ExpandableNode> extends DragNode {

    /**
     * Per-slot cache: a String entry marks a slot not yet resolved, and any other object is the
     * resolved Class, Field or Method returned directly on later lookups.
     */
    private static final Object[] resolvedCache = new Object[5];
    /**
     * Result of isValid at the previous update, so layoutChildren runs only on a false-to-true
     * change.
     */
    private boolean wasReady;
    /**
     * Element y recorded after the last move; updateLayout compares it to skip repeated placement.
     */
    private double lastY;
    private T element;
    private double lastX;
    /**
     * Decoded text for each slot, filled by decodeKey; a non-null entry means that slot is never
     * decoded again.
     */
    private static final String[] decodedNames = new String[5];

    static {
        // The tables must be seeded before any key is resolved, because every resolver reads
        // resolvedCache to decide whether a slot still needs work.
        initTables();
    }

    private static Method resolveMethod(long dynkey) {
        // The decoded entry has the form owner, name, then each parameter type and the return
        // type, each part ending with a backspace character; owner and type parts are base-36 keys
        // resolved through resolveClass.
        int kc = decodeKey(dynkey);
        Object u = resolvedCache[kc];
        if (u instanceof String) {
            String mtb = decodedNames[kc];
            int ib = mtb.indexOf('\b');
            Class<?> tr = resolveClass(Long.parseLong(mtb.substring(0, ib), Character.MAX_RADIX));
            int ie = mtb.indexOf('\b', ib + 1);
            String nm = mtb.substring(ib + 1, ie);
            // number of type entries after the name: the parameters followed by the return type
            int tc = -1;
            // Counts the delimiters from the one closing the name onward. For "O\bfoo\bP\bR\b"
            // there are three, so tc is 2 and pc is 1: one parameter P and return type R.
            for (--ie; (ie = mtb.indexOf('\b', ie + 1)) > -1; tc++) { }
            int pc = tc - 1;
            Class<?>[] par = new Class<?>[pc];
            Class<?> rt = null;
            ie = mtb.indexOf('\b', ib + 1);
            // The last key read is left in rt, so once the loop ends rt holds the return type and
            // par holds only the pc parameters.
            for (int dc = 0; dc < tc; dc++) {
                ie = mtb.indexOf('\b', ib = ie + 1);
                rt = resolveClass(Long.parseLong(mtb.substring(ib, ie), Character.MAX_RADIX));
                if (dc < pc) {
                    par[dc] = rt;
                }
            }
            // class search
            for (Class<?> c = tr; ;) {
                // Matching needs the exact name, return type and parameter classes (identity, not
                // assignability), so overloads with wider types are not picked.
                Method m = findDeclaredMethod(c, nm, rt, pc, par);
                if (m != null) {
                    // Caching the Method in the slot makes the instanceof String test fail next
                    // time, so the parse and search run once per key.
                    resolvedCache[kc] = m;
                    return m;
                }
                if (c.getName().equals("java.lang.Object")) {
                    break;
                }
                c = c.getSuperclass();
                if (c == null) {
                    resolveClass(228405913890482L);
                    break;
                }
            }
            // interface search
            for (Class<?> c = tr; ;) {
                // Runs only after the superclass chain failed; for each class on the chain, every
                // directly implemented interface is searched recursively through findMethod, so
                // inherited default and abstract methods are found.
                Class<?>[] ca = c.getInterfaces();
                if (ca != null) {for (int j = 0; j < ca.length; j++) {
                    Method m = findMethod(ca[j], nm, rt, pc, par);
                    if (m != null) {
                        resolvedCache[kc] = m;
                        return m;
                    }
                }
                }
                if (c.getName().equals("java.lang.Object")) {
                    break;
                }
                c = c.getSuperclass();
                if (c == null) {
                    c = resolveClass(228405913890482L);
                }
            }
            // Neither search found a match; the message lists owner, return type, name and
            // parameter types to identify the missing member.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(tr.getName())
                    .append(' ').append(rt.getName())
                    .append(' ').append(nm).append('(');
            for (int dc = 0; dc < pc; dc++) {
                sb.append(par[dc].getName());
                if (dc + 1 < pc) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method)u;
    }

    public void updateLayout() {
        try {
            // Without an element or its panel there is nothing to align to, so the current place
            // is kept.
            if (element == null || element.getPanel() == null) {
                return;
            }
            // The new x lies one unit past the element's bounds, computed from the bounds' y plus
            // height.
            double x = element.getBounds().getY() + element.getBounds().getHeight() + 1;
            // Skips the move when nothing changed since the values recorded at the end of the last
            // successful pass.
            if (x == lastX && element.getPosY() == lastY) {
                return; // not changed
            }
            double y = element.getPosY();
            ScrollPanel panel = element.getPanel();
            // In an expanded panel, y is clamped between the panel's top plus the scroll bar
            // offset (0 without a scroll bar) and the panel's y plus width minus the element
            // offset, with the upper bound applied first.
            if (panel.isExpanded()) {
                y = Math.min(y, panel.getY() + panel.getWidth() - element.getOffset());
                y = Math.max(y, panel.getY() + (panel.getScrollBar() != null ? panel.getScrollBar().getOffset() : 0));
            }
            // Flips to the element's other side once this node's centre would pass half the scaled
            // height. Example: x 500, width 100, half height 400 gives 550 > 400, so it moves to
            // 500 - element height - 102.
            if (x + getWidth() / 2.0 > Settings.getScaledHeight() / 2) {
                moveTo(x - element.getBounds().getHeight() - getWidth() - 2, y);
            }
            else {
                moveTo(x, y);
            }
            // The element's position is recorded for the change test at the next call.
            lastX = element.getPosX();
            lastY = element.getPosY();
        }
        catch (RenderException e) {
            throw unwrap(e);
        }
    }

    private static Field resolveField(long dynkey) {
        int kc = decodeKey(dynkey);
        Object u = resolvedCache[kc];
        if (u instanceof String) {
            // Field entries have the form owner key, name, type key, separated by backspaces, with
            // no trailing delimiter after the type key.
            String fnt = decodedNames[kc];
            int ib = fnt.indexOf('\b');
            Class<?> tr = resolveClass(Long.parseLong(fnt.substring(0, ib), Character.MAX_RADIX));
            int ie = fnt.indexOf('\b', ib + 1);
            String fn = fnt.substring(ib + 1, ie);
            Class<?> ft = resolveClass(Long.parseLong(fnt.substring(ie + 1), Character.MAX_RADIX));
            // class search
            for (Class<?> c = tr; ;) {
                // Unlike resolveMethod, each class is checked for a declared field and then its
                // interfaces before moving on to its superclass, so a matching interface constant
                // shadows one declared higher in the class chain.
                Field f = findDeclaredField(c, fn, ft);
                if (f != null) {
                    resolvedCache[kc] = f;
                    return f;
                }
                // interface search
                Class<?>[] ca = c.getInterfaces();
                if (ca != null) {for (int j = 0; j < ca.length; j++) {
                    f = findField(ca[j], fn, ft);
                    if (f != null) {
                        resolvedCache[kc] = f;
                        return f;
                    }
                }
                }
                // The walk ends at java.lang.Object; reaching it without a match falls through to
                // the exception below.
                if (c.getName().equals("java.lang.Object")) {
                    break;
                }
                c = c.getSuperclass();
                if (c == null) {
                    c = resolveClass(228405913890482L);
                }
            }
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ").append(tr.getName())
                    .append(' ').append(ft.getName())
                    .append(' ').append(fn);
            throw new RuntimeException(sb.toString());
        }
        return (Field)u;
    }

    private static int decodeKey(long dynkey) {
        // The bits above 46 select the slot, so they must stay below the table length of 5.
        int kc = (int)(dynkey >>> 46);
        // Slots already decoded return at once, which also covers slots seeded with a decoded
        // name.
        if (decodedNames[kc] != null) {
            return kc;
        }
        Object u = resolvedCache[kc];
        if (u instanceof String) {
            int shb;
            // A 6-bit selector taken from bits 42 and up picks a shift from a fixed table;
            // selector 63 falls to the default.
            switch ((int)(dynkey >>> 42 & 63)) {
            case 0: shb = 50; break;
            case 1: shb = 46; break;
            case 2: shb = 40; break;
            case 3: shb = 21; break;
            case 4: shb = 58; break;
            case 5: shb = 52; break;
            case 6: shb = 23; break;
            case 7: shb = 5; break;
            case 8: shb = 8; break;
            case 9: shb = 10; break;
            case 10: shb = 57; break;
            case 11: shb = 62; break;
            case 12: shb = 12; break;
            case 13: shb = 59; break;
            case 14: shb = 34; break;
            case 15: shb = 9; break;
            case 16: shb = 37; break;
            case 17: shb = 0; break;
            case 18: shb = 41; break;
            case 19: shb = 39; break;
            case 20: shb = 7; break;
            case 21: shb = 6; break;
            case 22: shb = 29; break;
            case 23: shb = 31; break;
            case 24: shb = 22; break;
            case 25: shb = 30; break;
            case 26: shb = 19; break;
            case 27: shb = 53; break;
            case 28: shb = 1; break;
            case 29: shb = 20; break;
            case 30: shb = 47; break;
            case 31: shb = 55; break;
            case 32: shb = 14; break;
            case 33: shb = 15; break;
            case 34: shb = 38; break;
            case 35: shb = 26; break;
            case 36: shb = 11; break;
            case 37: shb = 24; break;
            case 38: shb = 36; break;
            case 39: shb = 51; break;
            case 40: shb = 18; break;
            case 41: shb = 48; break;
            case 42: shb = 3; break;
            case 43: shb = 25; break;
            case 44: shb = 27; break;
            case 45: shb = 35; break;
            case 46: shb = 42; break;
            case 47: shb = 60; break;
            case 48: shb = 44; break;
            case 49: shb = 49; break;
            case 50: shb = 2; break;
            case 51: shb = 61; break;
            case 52: shb = 13; break;
            case 53: shb = 4; break;
            case 54: shb = 63; break;
            case 55: shb = 56; break;
            case 56: shb = 16; break;
            case 57: shb = 33; break;
            case 58: shb = 28; break;
            case 59: shb = 45; break;
            case 60: shb = 32; break;
            case 61: shb = 17; break;
            case 62: shb = 54; break;
            default: shb = 43;
            }
            int[] lb = new int[6];
            for (int j = 0; j < 6; j++) {
                // Six 7-bit groups from the low 42 bits, highest first, each minus the shift and
                // wrapped into 0..127. Example: group 3 with shift 12 gives -9, plus 128 is 119.
                int c = (int)(dynkey >>> 7 * (5 - j) & 127) - shb;
                if (c < 0) {
                    c += 128;
                }
                lb[j] = c;
            }
            char[] cb = ((String)u).toCharArray();
            for (int j = 0; j < cb.length; j++) {
                // The six values are XORed onto the characters in turn, cycling every six
                // characters; a zero value stops decoding and leaves the remaining characters as
                // they are.
                int k = lb[j % lb.length];
                if (k == 0) {
                    break;
                }
                cb[j] ^= k;
            }
            decodedNames[kc] = new String(cb);
        }
        return kc;
    }

    private static java.lang.invoke.MethodHandle createMethodHandle(java.lang.invoke.MethodHandles.Lookup caller,
            java.lang.invoke.MutableCallSite site, java.lang.String name,
            java.lang.invoke.MethodType type, long dynkey) {
        char kct = name.charAt(0);
        Field f = null;
        Method m = null;
        java.lang.invoke.MethodHandle mh;
        try {
            if (kct == 'j' || kct == 'Z' || kct == 'x' || kct == '\u00fc') {
                f = resolveField(dynkey);
                Class<?> tr = f.getDeclaringClass();
                String fn = f.getName();
                Class<?> ft = f.getType();
                if (kct == 'Z') {
                    mh = caller.findGetter(tr, fn, ft);
                }
                else if (kct == 'j'){
                    mh = caller.findSetter(tr, fn, ft);
                }
                else if (kct == 'x'){
                    mh = caller.findStaticGetter(tr, fn, ft);
                }
                else {
                    mh = caller.findStaticSetter(tr, fn, ft);
                }
            }
            else {
                m = resolveMethod(dynkey);
                Class<?> tr = m.getDeclaringClass();
                String mn = m.getName();
                // The MethodType is rebuilt from the resolved Method, so the handle's type follows
                // the found member rather than the call site's requested type.
                MethodType t = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
                if (kct == '\u00ea') {
                    mh = caller.findVirtual(tr, mn, t);
                }
                else if (kct == '\u00f0') {
                    mh = caller.findStatic(tr, mn, t);
                }
                else {
                    // findSpecial uses the declaring class as the special caller, so it succeeds
                    // only if the lookup may access that class privately.
                    mh = caller.findSpecial(tr, mn, t, tr);
                }
            }
            // The call site passes the long key as its last argument; dropping that trailing
            // position makes the handle accept the key and ignore it.
            return java.lang.invoke.MethodHandles.dropArguments(mh, type.parameterCount() - 1, long.class);
        }
        catch (Exception e) {
            // Any lookup or resolution failure becomes a RuntimeException naming the exception
            // class, the member if one was resolved (otherwise " null "), and the cause text.
            StringBuilder sb = new StringBuilder()
                    .append(e.getClass().getName()).append(" : ")
                    .append(f != null ? f.toString() : m != null ? m.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    private static Class resolveClass(long dynkey) {
        Class c = null;
        int kc = decodeKey(dynkey);
        Object u = resolvedCache[kc];
        try {
            if (u instanceof String) {
                // Class.forName cannot load primitive types, so primitive slots have to be filled
                // in beforehand instead of reaching this call.
                c = Class.forName(decodedNames[kc]);
                resolvedCache[kc] = c;
                return c;
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        c = (Class)u;
        return c;
    }

    /**
     * The new node starts at 300, 100 and inactive, with its options hidden; its real place is set
     * later by updateLayout.
     */
    public ElementPositioner(T element) {
        super();
        setColor(Palette.POSITIONER);
        getOptions().setVisible(false);
        // The title text is produced through the lazily linked call site in slot 0 of
        // CallSiteLinkage.cache.
        getOptions().setTitle(decodeTitle(4561, 313476680023540L));
        setX(300.0);
        setY(100.0);
        this.element = element;
        setActive(false);
        setPersistFlags(false, false);
    }

    private static void initTables() {
        // Slots holding a String are decoded and resolved on first use; slot 1 starts resolved to
        // int.class, and its entry in decodedNames makes decodeKey return that slot without
        // decoding.
        resolvedCache[0] = "";
        resolvedCache[1] = int.class;
        decodedNames[1] = "java/lang/Integer";
        resolvedCache[2] = "";
        resolvedCache[3] = "";
        resolvedCache[4] = "";
    }

    private static Object invokeBootstrap(java.lang.invoke.MethodHandles.Lookup caller,
            java.lang.invoke.MutableCallSite callerSite, String callerName,
            java.lang.invoke.MethodType callerType, Object[] callerArgs) {
        try {
            // The long key is always the last call-site argument.
            java.lang.invoke.MethodHandle mh = createMethodHandle(caller, callerSite, callerName,
                    callerType, ((Long)callerArgs[callerArgs.length - 1]).longValue());
            // Relinking first makes later calls through this site go straight to the resolved
            // handle, bypassing this method.
            callerSite.setTarget(MethodHandles.explicitCastArguments(mh, callerType));
            // The current call still has to be served: the arguments are spread into the new
            // handle, which drops the trailing key.
            return (Object)mh.asSpreader(Object[].class, callerArgs.length).invoke(callerArgs);
        }
        catch (Throwable ex) {
            // rethrow passes the original Throwable through unchanged, checked or not, instead of
            // wrapping it.
            throw rethrow(ex);
        }
    }

    /**
     * Depth-first search of a type and its superinterfaces; the first match in declaration order
     * wins, and null means no match anywhere in that hierarchy.
     */
    private static Field findField(Class<?> tr, String fn, Class<?> ft) {
        Field f = findDeclaredField(tr, fn, ft);
        if (f != null) {
            return f;
        }
        Class<?>[] ca = tr.getInterfaces();
        if (ca != null) {for (int j = 0; j < ca.length; j++) {
            f = findField(ca[j], fn, ft);
            if (f != null) {
                return f;
            }
        }
        }
        return null;
    }

    @Override
    public String getTitle() {
        try {
            // An unbound node shows its own hash code after one prefix; a bound node shows the
            // element's hash code after another prefix.
            return element == null ? decodeUnboundPrefix(4562, 313476680023540L) + hashCode() : decodeBoundPrefix(4563, 313476680023540L) + element.hashCode();
        }
        catch (RenderException e) {
            throw unwrap(e);
        }
    }

    /**
     * Returns the same exception, so the catch blocks rethrow it unchanged.
     */
    private static RenderException unwrap(RenderException e) {
        return e;
    }

    private static java.lang.invoke.CallSite createCallSite(java.lang.invoke.MethodHandles.Lookup caller, String name, java.lang.invoke.MethodType type) {
        // The first target collects all call arguments into an Object[] and prepends lookup, site,
        // name and type, matching invokeBootstrap's parameter list; invokeBootstrap then replaces
        // that target.
        MutableCallSite site = new MutableCallSite(type);
        try {
            MethodHandle mh = invokerHandle().asCollector(Object[].class, type.parameterCount());
            mh = MethodHandles.insertArguments(mh, 0, caller, site, name, type);
            site.setTarget(MethodHandles.explicitCastArguments(mh, type));
            return site;
        }
        catch (Exception e) {
            // Any failure becomes a RuntimeException naming the call and its type, with the cause
            // kept.
            StringBuilder sb = new StringBuilder().append("").append(" : ").append(name).append(" : ").append(type.toString());
            throw new RuntimeException(sb.toString(), e);
        }
    }

    public T getElement() {
        return element;
    }

    /** Brings the element's place and contents up to date now. */
    public void flush() {
        // Delegates to update, so layoutChildren runs here only if validity has just turned true.
        update();
    }

    @Override
    public void update() {
        // super.update runs first, so the base state is current before validity is read.
        super.update();
        boolean isValid = isValid();
        try {
            // Laying out only on the change from invalid to valid keeps layoutChildren from
            // running on every update.
            if (isValid && !wasReady) {
                layoutChildren();
            }
        }
        catch (RenderException e) {
            throw unwrap(e);
        }
        // Stored after the try, so the next update compares against this result.
        wasReady = isValid;
    }

    @Override
    public void onTick() {
    }

    @Override
    public boolean isValid() {
        try {
            // Valid only when the element exists, is ready, has a visible panel and is expanded;
            // the first failing check stops the rest, so the panel is never read on a null
            // element.
            if (element == null || !element.isReady() || element.getPanel() == null || !element.getPanel().isVisible() || !element.isExpanded()) {
                return false;
            }
        }
        catch (RenderException e) {
            throw unwrap(e);
        }
        return true;
    }


    /**
     * Depth-first search like findField: the declared methods first, then each superinterface in
     * order.
     */
    private static Method findMethod(Class<?> tr, String nm, Class<?> rt, int pc, Class<?>[] paa) {
        Method m = findDeclaredMethod(tr, nm, rt, pc, paa);
        if (m != null) {
            return m;
        }
        Class<?>[] ca = tr.getInterfaces();
        if (ca != null) {for (int j = 0; j < ca.length; j++) {
            m = findMethod(ca[j], nm, rt, pc, paa);
            if (m != null) {
                return m;
            }
        }
        }
        return null;
    }


    @Override
    public void onLayout() {
        try {
            if (element == null || element.getPanel() == null) {
                return;
            }
            // Registers this node with the manager under the panel's roots; skipped while the
            // element or its panel is missing.
            ModuleManager2.instance.registerPositioner(element.getPanel().getRoots(), this);
        }
        catch (RenderException e) {
            throw unwrap(e);
        }
    }


    private static Field findDeclaredField(Class<?> tr, String fn, Class<?> ft) {
        for (Field f : tr.getDeclaredFields()) {
            // Both the name and the exact field type must match, so same-named fields of another
            // type are skipped.
            if (f.getName().equals(fn) && f.getType() == ft) {
                return f;
            }
        }
        return null;
    }

    /**
     * Called by update each time isValid changes from false to true.
     */
    public abstract void layoutChildren();

    private static Method findDeclaredMethod(Class<?> tr, String nm, Class<?> rt, int pc, Class<?>[] paa) {
        for (Method m : tr.getDeclaredMethods()) {
            if (m.getName().equals(nm) && m.getReturnType() == rt) {
                Class<?>[] pa = m.getParameterTypes();
                if (pa.length == pc) {
                    boolean f = false;
                    for (int j = 0; j < pc; j++) {
                        // f is set to true at the first parameter whose class differs, which stops
                        // the loop and rejects the method.
                        if (f = pa[j] != paa[j]) {
                            break;
                        }
                    }
                    if (!f) {
                        return m;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The unchecked cast to the type variable is erased, so any Throwable, checked or not, is
     * thrown unwrapped; the RuntimeException return type only lets callers write throw rethrow(x).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T)x;
    }

    private static String decodeTitle(int dki, long dl) {
        // Slot 0 holds the call site or the error from the first attempt; later calls reuse it, so
        // bootstrapping runs at most once per slot for each successful store.
        Object data = CallSiteLinkage.cache.get(0);
        if (data == null) {
            try {
                MethodHandle boot = ElementPositioner.bootstrapHandle();
                Object[] args = new Object[3];
                args[0] = MethodHandles.lookup();
                args[1] = "";
                args[2] = stringSiteType();
                // create rejects a bootstrap result that is not a CallSite or whose target type
                // differs from stringSiteType, so invokeExact below can rely on an (int, long) to
                // String target.
                Object site = CallSiteLinkage.create(boot, args);
                data = CallSiteLinkage.keep(0, site, null);
            }
            catch (java.lang.LinkageError ex) {
                // A failed link is kept as well, so each later call rethrows the same LinkageError
                // instead of retrying.
                data = CallSiteLinkage.keep(0, null, ex);
            }
        }
        try {
            return (String)((CallSite)((CallSiteLinkage)data).getValue()).getTarget().invokeExact(dki, dl);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.rethrowUnchecked(t);
        }
    }

    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        // Caches the handle in slot 1; a ReflectiveOperationException is turned into the matching
        // LinkageError before it is stored.
        Object data = CallSiteLinkage.cache.get(1);
        if (data == null) {
            try {
                java.lang.invoke.MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.lookup();
                java.lang.invoke.MethodHandle handle = lookup.findStatic(ElementPositioner.class, "", bootstrapType());
                data = CallSiteLinkage.keep(1, handle, null);
            }
            catch (java.lang.ReflectiveOperationException ex) {
                data = CallSiteLinkage.keep(1, null, CallSiteLinkage.toLinkageError(ex));
            }
            catch (java.lang.LinkageError ex) {
                data = CallSiteLinkage.keep(1, null, ex);
            }
        }
        return (java.lang.invoke.MethodHandle)((CallSiteLinkage)data).getValue();
    }

    /**
     * Matches createCallSite's parameter list: lookup, name and requested type, returning a
     * CallSite.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        Class<?>[] ca = new Class<?>[3];
        ca[0] = java.lang.invoke.MethodHandles.Lookup.class;
        ca[1] = java.lang.String.class;
        ca[2] = java.lang.invoke.MethodType.class;
        return MethodType.methodType(java.lang.invoke.CallSite.class, ca);
    }

    private static java.lang.invoke.MethodType stringSiteType() {
        Class<?>[] ca = new Class<?>[2];
        ca[0] = Integer.TYPE;
        ca[1] = Long.TYPE;
        return MethodType.methodType(java.lang.String.class, ca);
    }

    private static String decodeUnboundPrefix(int dki, long dl) {
        // Same lazy link and call as decodeTitle, cached in slot 2.
        Object data = CallSiteLinkage.cache.get(2);
        if (data == null) {
            try {
                MethodHandle boot = ElementPositioner.bootstrapHandle();
                Object[] args = new Object[3];
                args[0] = MethodHandles.lookup();
                args[1] = "";
                args[2] = stringSiteType();
                Object site = CallSiteLinkage.create(boot, args);
                data = CallSiteLinkage.keep(2, site, null);
            }
            catch (java.lang.LinkageError ex) {
                data = CallSiteLinkage.keep(2, null, ex);
            }
        }
        try {
            return (String)((CallSite)((CallSiteLinkage)data).getValue()).getTarget().invokeExact(dki, dl);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.rethrowUnchecked(t);
        }
    }

    private static String decodeBoundPrefix(int dki, long dl) {
        // Same lazy link and call as decodeTitle, cached in slot 3.
        Object data = CallSiteLinkage.cache.get(3);
        if (data == null) {
            try {
                MethodHandle boot = ElementPositioner.bootstrapHandle();
                Object[] args = new Object[3];
                args[0] = MethodHandles.lookup();
                args[1] = "";
                args[2] = stringSiteType();
                Object site = CallSiteLinkage.create(boot, args);
                data = CallSiteLinkage.keep(3, site, null);
            }
            catch (java.lang.LinkageError ex) {
                data = CallSiteLinkage.keep(3, null, ex);
            }
        }
        try {
            return (String)((CallSite)((CallSiteLinkage)data).getValue()).getTarget().invokeExact(dki, dl);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.rethrowUnchecked(t);
        }
    }

    private static java.lang.invoke.MethodHandle invokerHandle() {
        // Caches in slot 4 a static handle whose type, objectSiteType, matches invokeBootstrap's
        // signature.
        Object data = CallSiteLinkage.cache.get(4);
        if (data == null) {
            try {
                java.lang.invoke.MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.lookup();
                java.lang.invoke.MethodHandle handle = lookup.findStatic(ElementPositioner.class, "", objectSiteType());
                data = CallSiteLinkage.keep(4, handle, null);
            }
            catch (java.lang.ReflectiveOperationException ex) {
                data = CallSiteLinkage.keep(4, null, CallSiteLinkage.toLinkageError(ex));
            }
            catch (java.lang.LinkageError ex) {
                data = CallSiteLinkage.keep(4, null, ex);
            }
        }
        return (java.lang.invoke.MethodHandle)((CallSiteLinkage)data).getValue();
    }

    private static java.lang.invoke.MethodType objectSiteType() {
        Class<?>[] ca = new Class<?>[5];
        ca[0] = java.lang.invoke.MethodHandles.Lookup.class;
        ca[1] = java.lang.invoke.MutableCallSite.class;
        ca[2] = java.lang.String.class;
        ca[3] = java.lang.invoke.MethodType.class;
        ca[4] = Object[].class;
        return MethodType.methodType(java.lang.Object.class, ca);
    }

    /**
     * Holds either a resolved value or the LinkageError from resolving it, so a slot's outcome is
     * fixed once stored.
     */
    private static final class CallSiteLinkage {

        /**
         * One slot per lazily resolved item: 0, 2 and 3 hold string call sites, 1 the bootstrap
         * handle, 4 the invoker handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cache =
                new AtomicReferenceArray<CallSiteLinkage>(5);
        final Object value;
        final java.lang.LinkageError error;

        CallSiteLinkage(Object value, java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, java.lang.LinkageError error) {
            // compareAndSet keeps whichever result was stored first when threads race, and
            // returning cache.get makes every caller use that stored result.
            cache.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cache.get(index);
        }

        Object getValue() {
            // A stored error is thrown on every read, not only the first.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object create(java.lang.invoke.MethodHandle tg, Object... ak) {
            try {
                Object result = tg.invokeWithArguments(ak);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // ak[2] is the requested MethodType; a call site of another type is refused with
                // WrongMethodTypeException.
                if (!((CallSite)result).getTarget().type().equals(ak[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            }
            catch (java.lang.Error e) {
                throw e;
            }
            catch (Throwable ex) {
                throw new java.lang.BootstrapMethodError(ex);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle tg, Object... ak) {
            try {
                // Demands at least two parameters with a Lookup first, then passes the bootstrap
                // result through an identity handle of class ak[2], which converts it to that
                // class.
                if (tg.type().parameterCount() < 2 || tg.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                java.lang.invoke.MethodHandle n = java.lang.invoke.MethodHandles.identity((Class)ak[2]);
                return n.invoke(tg.invokeWithArguments(ak));
            }
            catch (java.lang.Error e) {
                throw e;
            }
            catch (Throwable ex) {
                throw new java.lang.BootstrapMethodError(ex);
            }
        }

        static java.lang.LinkageError toLinkageError(java.lang.ReflectiveOperationException ex) {
            // An existing LinkageError cause is returned as it is; otherwise the reflective
            // exception is mapped to the error of matching kind, with IncompatibleClassChangeError
            // as the fallback.
            if (ex.getCause() instanceof java.lang.LinkageError) {
                return (java.lang.LinkageError)ex.getCause();
            }
            java.lang.LinkageError le = new java.lang.IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof java.lang.IllegalAccessException) {
                le = new java.lang.IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof java.lang.NoSuchMethodException) {
                le = new java.lang.NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof java.lang.NoSuchFieldException) {
                le = new java.lang.NoSuchFieldError(ex.getMessage());
            }
            // The new error's cause is the original cause when there is one, else the exception
            // itself.
            le.initCause(ex.getCause() == null ? ex : ex.getCause());
            return le;
        }

        /**
         * Same unchecked throw as rethrow, so the decode methods can throw their call's exception
         * unwrapped.
         */
        static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable ex) throws T {
            throw (T)ex;
        }
    }


}
