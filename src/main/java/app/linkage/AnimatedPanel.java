/*
 * Keeps a fixed-width (114) vertical list of animated items in sync with the bindings published by
 * EventBridge, and links some of its own calls to other members at run time through method
 * handles. Each update compares the bindings list's hash with the last one seen and rebuilds the
 * item children only when it changes. It also ticks every item's animator and refreshes the items
 * once per 20-update cycle, while updateLayout places the panel vertically relative to its target.
 * The static half turns encoded long keys into classes, fields and methods through the slotValues
 * and decodedNames caches, builds handles from them and installs those handles into
 * MutableCallSites. Both resolved members and linkage failures are cached, so later calls reuse
 * them instead of repeating the lookup.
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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class AnimatedPanel
        extends ShadowPainter {
    /**
     * Per-slot cache: each entry starts as an encoded name string or a preset Class, and is
     * replaced by the resolved Class, Field or Method once a lookup succeeds.
     */
    private static final Object[] slotValues = new Object[5];
    /**
     * Items in display order; getPreferredHeight allows 62 per entry, and rebuildItems refills the
     * list from scratch each time.
     */
    final List<AnimatedItem> items = new ArrayList<>();
    /**
     * Decoded text for each slot, filled lazily by decodeSlot; a non-null entry means that slot is
     * already decoded.
     */
    private static final String[] decodedNames;
    private final EventBridge source;
    /**
     * Cycles through 0–19 in update; items refresh on the update where it reads 19.
     */
    private int tickCount;
    /**
     * Last value passed to setItemsEnabled, reapplied to every item that rebuildItems creates.
     */
    private boolean itemsEnabled;
    /**
     * Hash of the bindings list the current items were built from. Resetting it to 0 makes the
     * next update see a mismatch; the List hashCode contract gives an empty list 1, so even an
     * empty list rebuilds after a reset.
     */
    private int lastListHash;

    static {
        decodedNames = new String[5];
        // Must run after decodedNames is allocated, because initSlots writes a preset entry into
        // it.
        initSlots();
    }

    public AnimatedPanel() {
        super(114.0, 0.0);
        this.setAutoLayout(false);
        // The text comes through the call site returned by decodeText, which is linked the first
        // time any panel is constructed.
        this.getChildManager().add(decodeText(3461, 347903172059115L));
        // The source is captured once, so update always polls this same EventBridge instance.
        this.source = EventBridge.instance;
    }

    @Override
    public void layout() {
        super.layout();
    }

    @Override
    public double getMinWidth() {
        return 114.0;
    }

    @Override
    public void updateLayout() {
        double d;
        block3:
        {
            // Chooses the Y position from the target: the same Y when ModuleManager2 is enabled,
            // +20 when the target reports finished, and +107 otherwise. For example, a target at Y
            // 40 that is not finished puts the panel at 147.
            try {
                if (ModuleManager2.instance.isEnabled()) {
                    d = this.getTarget().getY();
                    break block3;
                }
            } catch (RenderException runtimeException) {
                throw passThrough(runtimeException);
            }
            try {
                // Reached only when ModuleManager2 is disabled; the cast requires the target to be
                // a GroupNode and throws ClassCastException otherwise.
                if (((GroupNode) this.getTarget()).isFinished()) {
                    d = this.getTarget().getY() + 20.0;
                    break block3;
                }
            } catch (RenderException runtimeException) {
                throw passThrough(runtimeException);
            }
            d = this.getTarget().getY() + 107.0;
        }
        double d2 = d;
        this.setY(d2);
        this.repaint();
    }

    /**
     * Returns its argument unchanged, so throw passThrough(e) rethrows the same exception object.
     */
    private static RenderException passThrough(RenderException m) {
        return m;
    }

    @Override
    public void update() {
        try {
            super.update();
            // While the client is suspended nothing below runs, so animators do not tick and
            // tickCount does not advance.
            if (GameClient.getInstance().isSuspended()) return;
            NodeGraph graph = AppController.current.getAccountData().getGroups().getHost();
            // With no host there are no items: the children are cleared and lastListHash is reset,
            // so the bindings are rebuilt once a host exists again.
            if (graph == null) {
                this.clearItems();
                return;
            }
            List<PlayerState> bindings = this.source.getBindings();
            // The element-derived list hash stands in for a content comparison, so an unchanged
            // list costs one hashCode call per update. Two different lists with equal hashes would
            // not trigger a rebuild.
            int n = bindings.hashCode();
            if (this.lastListHash != n) {
                this.rebuildItems(bindings);
                this.lastListHash = n;
            }
        } catch (RenderException m) {
            throw passThrough(m);
        }
        // Every animator advances once per update; refresh runs only when tickCount is 19, which
        // is once in every 20 updates.
        for (AnimatedItem item : this.items) {
            try {
                item.getAnimator().tick();
                if (this.tickCount % 20 != 19) continue;
                item.refresh();
            } catch (RenderException m) {
                throw passThrough(m);
            }
        }
        try {
            // Wrapping at 20 keeps tickCount in 0–19, the range the modulus test above expects.
            ++this.tickCount;
            if (this.tickCount >= 20) {
                this.tickCount = 0;
            }
        } catch (RenderException m) {
            throw passThrough(m);
        }
    }

    /**
     * Detaches every child that is not a CaptionWidget, including the ResizablePanels added by
     * rebuildItems, and then empties items. Resetting the hash first ensures the next update
     * rebuilds.
     */
    private void clearItems() {
        this.lastListHash = 0;
        for (Component2 component2 : this.getChildren()) {
            try {
                if (component2 instanceof CaptionWidget) continue;
            } catch (RenderException m) {
                throw passThrough(m);
            }
            this.detach(component2);
        }
        this.items.clear();
    }

    /**
     * Forces update to rebuild the items on its next call even if the bindings list is unchanged.
     */
    public void resetHash() {
        this.lastListHash = 0;
    }

    @Override
    public double getPreferredHeight() {
        // 62 units per item, so three items give 186 and an empty panel has height 0.
        return this.items.size() * 62;
    }

    @Override
    public double getPreferredWidth() {
        return 114.0;
    }

    @Override
    public void initialize() {
        this.layout();
    }

    /**
     * The flag is stored before it is applied, so items created by a later rebuild get the same
     * state; only AnimatedItem children are changed here.
     */
    public void setItemsEnabled(boolean bl) {
        this.itemsEnabled = bl;
        for (Component2 component : this.getChildren()) {
            try {
                if (!(component instanceof AnimatedItem)) continue;
            } catch (RenderException m) {
                throw passThrough(m);
            }
            ((AnimatedItem) component).setEnabled(this.itemsEnabled);
        }
    }

    /**
     * Rebuilds in this order: clear, then the timer item first when the session settings are
     * enabled, then one AnimatedItem per PlayerState in list order. Each item is added right after
     * its own ResizablePanel created with (0.0, 2.0).
     */
    private void rebuildItems(List<PlayerState> list) {
        try {
            this.clearItems();
            if (ConnectionManager.INSTANCE.getSessionManager().getSettings().isEnabled()) {
                this.items.add(AppController.current.getAccountData().getTimer().getItem());
            }
        } catch (RenderException m) {
            throw passThrough(m);
        }
        for (PlayerState playerState : list) {
            this.items.add(new AnimatedItem(playerState));
        }
        for (AnimatedItem item : this.items) {
            ResizablePanel resizablePanel = new ResizablePanel(0.0, 2.0);
            this.addChild(resizablePanel, new Object[0]);
            item.setEnabled(this.itemsEnabled);
            this.addChild(item, new Object[0]);
        }
        // Repaints from the roots after the child set and the preferred height have changed.
        this.getRoots().repaint();
    }

    /**
     * Matches linkTarget: lookup, call site, name, site type and the collected arguments,
     * returning Object.
     */
    private static MethodType linkTargetType() {
        Class<?>[] classArray = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, classArray);
    }

    /**
     * Standard bootstrap shape (Lookup, String, MethodType) returning CallSite, used when looking
     * up bootstrap.
     */
    private static MethodType bootstrapType() {
        Class<?>[] classArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, classArray);
    }

    /**
     * Looks up the bootstrap handle once and caches either the handle or the LinkageError in cell
     * 2; a cached error is thrown again from get on every later call.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(2);
        CallSiteLinkage callSiteLinkage2 = callSiteLinkage;
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage2 = CallSiteLinkage.keep(
                        2,
                        MethodHandles.lookup().findStatic(AnimatedPanel.class, "", AnimatedPanel.bootstrapType()),
                        null
                );
            } catch (ReflectiveOperationException reflectiveOperationException) {
                callSiteLinkage2 = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                callSiteLinkage2 = CallSiteLinkage.keep(2, null, linkageError);
            }
        }
        return (MethodHandle) callSiteLinkage2.get();
    }

    /**
     * Checks the declared fields of clazz, then recurses depth-first into each of its interfaces
     * in declaration order. Returns null when no field has exactly that name and type.
     */
    private static Field findField(Class clazz, String string, Class clazz2) {
        Field field = AnimatedPanel.matchField(clazz, string, clazz2);
        if (field != null) {
            return field;
        }
        Class[] classArray = clazz.getInterfaces();
        if (classArray != null) {
            int n = 0;
            while (n < classArray.length) {
                Field field2 = AnimatedPanel.findField(classArray[n], string, clazz2);
                if (field2 != null) {
                    return field2;
                }
                ++n;
            }
        }
        return null;
    }

    /**
     * The first target collects the call's arguments into an Object[] and forwards them to
     * linkTarget, with the lookup, this site, the name and the type placed in front.
     * explicitCastArguments then adapts the handle back to the site's own type. Any failure is
     * wrapped in a RuntimeException that carries the name and type.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(AnimatedPanel.linkTargetHandle()
                    .asCollector(Object[].class, methodType.parameterCount()), 0, lookup, mutableCallSite, string, methodType), methodType));
            return mutableCallSite;
        } catch (Exception exception) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(string).append(" : ").append(methodType.toString()).toString(), exception);
        }
    }

    /**
     * Same search as findField for methods: declared methods of clazz first, then its interfaces
     * recursively, depth-first.
     */
    private static Method findMethod(Class clazz, String string, Class clazz2, int n, Class[] classArray) {
        Method method = AnimatedPanel.matchMethod(clazz, string, clazz2, n, classArray);
        if (method != null) {
            return method;
        }
        Class[] classArray2 = clazz.getInterfaces();
        if (classArray2 != null) {
            int n2 = 0;
            while (n2 < classArray2.length) {
                Method method2 = AnimatedPanel.findMethod(classArray2[n2], string, clazz2, n, classArray);
                if (method2 != null) {
                    return method2;
                }
                ++n2;
            }
        }
        return null;
    }

    /**
     * Only fields declared directly in clazz are checked, and the type must be identical (==), so
     * a subtype or boxed type does not match.
     */
    private static Field matchField(Class clazz, String string, Class clazz2) {
        Field[] fieldArray = clazz.getDeclaredFields();
        int n = 0;
        while (n < fieldArray.length) {
            Field field = fieldArray[n];
            if (field.getName().equals(string) && field.getType() == clazz2) {
                return field;
            }
            ++n;
        }
        return null;
    }

    /**
     * A method matches on its name, an identical return type, exactly n parameters, and identical
     * types against the first n entries of classArray. A mismatch at any position moves on to the
     * next declared method; inherited methods are never seen here.
     */
    private static Method matchMethod(Class clazz, String string, Class clazz2, int n, Class[] classArray) {
        Method[] methodArray = clazz.getDeclaredMethods();
        int n2 = 0;
        while (n2 < methodArray.length) {
            Method method = methodArray[n2];
            if (method.getName().equals(string) && method.getReturnType() == clazz2) {
                Class[] classArray2 = method.getParameterTypes();
                if (classArray2.length == n) {
                    int n3 = 0;
                    while (true) {
                        if (n3 >= n) {
                            return method;
                        }
                        if (classArray2[n3] != classArray[n3]) {
                            break;
                        }
                        ++n3;
                    }
                }
            }
            ++n2;
        }
        return null;
    }

    /**
     * Runs on the first call through a site. It resolves the real handle from the trailing Long
     * key and installs it, so later calls go straight to that handle, then finishes this call by
     * spreading the collected arguments into it. Any Throwable is rethrown unchanged.
     */
    private static Object linkTarget(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String string, MethodType methodType, Object[] objectArray) {
        try {
            MethodHandle methodHandle = AnimatedPanel.resolveHandle(lookup, mutableCallSite, string, methodType, (Long) objectArray[objectArray.length - 1]);
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, methodType));
            return (Object) methodHandle.asSpreader(Object[].class, objectArray.length).invoke(objectArray);
        } catch (Throwable throwable) {
            throw AnimatedPanel.rethrow(throwable);
        }
    }

    // Decodes the name stored in the slot given by the key's top bits, using a key derived from the rest of it.
    private static int decodeSlot(long l) {
        // The bits from 46 upward give the slot index, and only 0–4 exist; a slot that is already
        // decoded returns at once.
        int n = (int) (l >>> 46);
        if (AnimatedPanel.decodedNames[n] != null) {
            return n;
        }
        Object object = slotValues[n];
        // A slot holding a preset Class needs no decoding.
        if (!(object instanceof String)) return n;
        long l2;
        // Bits 42–47 select a per-key offset from this table; the default case covers the one
        // selector value not listed.
        switch ((int) (l >>> 42 & 63L)) {
            case 0: {
                l2 = 19L;
                break;
            }
            case 1: {
                l2 = 2L;
                break;
            }
            case 2: {
                l2 = 5L;
                break;
            }
            case 3: {
                l2 = 40L;
                break;
            }
            case 4: {
                l2 = 30L;
                break;
            }
            case 5: {
                l2 = 56L;
                break;
            }
            case 6: {
                l2 = 32L;
                break;
            }
            case 7: {
                l2 = 13L;
                break;
            }
            case 8: {
                l2 = 47L;
                break;
            }
            case 9: {
                l2 = 33L;
                break;
            }
            case 10: {
                l2 = 26L;
                break;
            }
            case 11: {
                l2 = 50L;
                break;
            }
            case 12: {
                l2 = 60L;
                break;
            }
            case 13: {
                l2 = 15L;
                break;
            }
            case 14: {
                l2 = 53L;
                break;
            }
            case 15: {
                l2 = 24L;
                break;
            }
            case 16: {
                l2 = 1L;
                break;
            }
            case 17: {
                l2 = 41L;
                break;
            }
            case 18: {
                l2 = 0L;
                break;
            }
            case 19: {
                l2 = 27L;
                break;
            }
            case 20: {
                l2 = 16L;
                break;
            }
            case 21: {
                l2 = 7L;
                break;
            }
            case 22: {
                l2 = 63L;
                break;
            }
            case 23: {
                l2 = 62L;
                break;
            }
            case 24: {
                l2 = 23L;
                break;
            }
            case 25: {
                l2 = 48L;
                break;
            }
            case 26: {
                l2 = 49L;
                break;
            }
            case 27: {
                l2 = 46L;
                break;
            }
            case 28: {
                l2 = 18L;
                break;
            }
            case 29: {
                l2 = 42L;
                break;
            }
            case 30: {
                l2 = 57L;
                break;
            }
            case 31: {
                l2 = 58L;
                break;
            }
            case 32: {
                l2 = 44L;
                break;
            }
            case 33: {
                l2 = 39L;
                break;
            }
            case 34: {
                l2 = 37L;
                break;
            }
            case 35: {
                l2 = 9L;
                break;
            }
            case 36: {
                l2 = 6L;
                break;
            }
            case 37: {
                l2 = 52L;
                break;
            }
            case 38: {
                l2 = 17L;
                break;
            }
            case 39: {
                l2 = 22L;
                break;
            }
            case 40: {
                l2 = 10L;
                break;
            }
            case 41: {
                l2 = 20L;
                break;
            }
            case 42: {
                l2 = 34L;
                break;
            }
            case 43: {
                l2 = 43L;
                break;
            }
            case 44: {
                l2 = 29L;
                break;
            }
            case 45: {
                l2 = 11L;
                break;
            }
            case 46: {
                l2 = 28L;
                break;
            }
            case 47: {
                l2 = 61L;
                break;
            }
            case 48: {
                l2 = 35L;
                break;
            }
            case 49: {
                l2 = 3L;
                break;
            }
            case 50: {
                l2 = 38L;
                break;
            }
            case 51: {
                l2 = 55L;
                break;
            }
            case 52: {
                l2 = 12L;
                break;
            }
            case 53: {
                l2 = 54L;
                break;
            }
            case 54: {
                l2 = 4L;
                break;
            }
            case 55: {
                l2 = 36L;
                break;
            }
            case 56: {
                l2 = 8L;
                break;
            }
            case 57: {
                l2 = 45L;
                break;
            }
            case 58: {
                l2 = 59L;
                break;
            }
            case 59: {
                l2 = 21L;
                break;
            }
            case 60: {
                l2 = 14L;
                break;
            }
            case 61: {
                l2 = 25L;
                break;
            }
            case 62: {
                l2 = 51L;
                break;
            }
            default: {
                l2 = 31L;
                break;
            }
        }
        long l3 = l2;
        long[] lArray = new long[6];
        // Six 7-bit fields of the low 42 bits, most significant first, each minus the offset and
        // wrapped mod 128, become the XOR keys. For example, a field of 5 with an offset of 9
        // gives -4, which wraps to 124.
        int n2 = 0;
        while (n2 < 6) {
            long l4 = (l >>> 7 * (5 - n2) & 0x7FL) - l3;
            if (l4 < 0L) {
                l4 += 128L;
            }
            lArray[n2] = l4;
            ++n2;
        }
        char[] cArray = ((String) object).toCharArray();
        n2 = 0;
        // Characters are XORed with the keys in rotation; a zero key stops the loop and leaves the
        // remaining characters as stored.
        while (n2 < cArray.length) {
            long l5 = lArray[n2 % lArray.length];
            if (l5 == 0L) break;
            cArray[n2] = (char) ((long) cArray[n2] ^ l5);
            ++n2;
        }
        // Only decodedNames changes here; slotValues keeps the string until resolveClass,
        // resolveField or resolveMethod replaces it with the resolved member.
        AnimatedPanel.decodedNames[n] = new String(cArray);
        return n;
    }

    /**
     * Slot 1 is preset to int.class with its name already filled in, so decodeSlot returns early
     * for it and resolveClass hands back the Class directly.
     */
    private static void initSlots() {
        Object[] slotValues = AnimatedPanel.slotValues;
        slotValues[0] = "";
        slotValues[1] = int.class;
        decodedNames[1] = "java/lang/Integer";
        slotValues[2] = "";
        slotValues[3] = "";
        slotValues[4] = "";
    }

    // The decoded entry holds the owner class, the member name and the parameter and return types, separated by '\b'.
    private static Method resolveMethod(long l) {
        // Token layout: the owner class key in base 36, then the name, then tokens that each end
        // in '\b'. The last of these is the return type and the rest are parameters; for example
        // P1, P2 and R after the name give n4 = 3, two parameters and return type R.
        int n = AnimatedPanel.decodeSlot(l);
        Object object = slotValues[n];
        if (object instanceof String) {
            String spec = AnimatedPanel.decodedNames[n];
            int n2 = spec.indexOf(8);
            Class owner = AnimatedPanel.resolveClass(Long.parseLong(spec.substring(0, n2), 36));
            int n3 = n2 + 1;
            n2 = spec.indexOf(8, n3);
            String name = spec.substring(n3, n2);
            int n4 = -1;
            n3 = n2;
            do {
                ++n4;
            } while ((n3 = spec.indexOf(8, ++n3)) > -1);
            Class[] classArray = new Class[n4 - 1];
            Class returnType = null;
            n3 = n2 + 1;
            int n5 = 0;
            while (n5 < n4) {
                n2 = spec.indexOf(8, n3);
                returnType = AnimatedPanel.resolveClass(Long.parseLong(spec.substring(n3, n2), 36));
                if (n5 < classArray.length) {
                    classArray[n5] = returnType;
                }
                n3 = n2 + 1;
                ++n5;
            }
            // The first pass walks the superclass chain and checks only declared methods at each
            // level; a match is cached in slotValues before it is returned.
            Class clazz = owner;
            while (true) {
                Method method = AnimatedPanel.matchMethod(clazz, name, returnType, classArray.length, classArray);
                if (method != null) {
                    AnimatedPanel.slotValues[n] = method;
                    return method;
                }
                if (clazz.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((clazz = clazz.getSuperclass()) == null) {
                    AnimatedPanel.resolveClass(221762440623320L);
                    break;
                }
            }
            // The second pass walks the chain again and searches each level's interfaces
            // recursively through findMethod.
            clazz = owner;
            while (true) {
                Class[] classArray2;
                if ((classArray2 = clazz.getInterfaces()) != null) {
                    int n6 = 0;
                    while (n6 < classArray2.length) {
                        Method method = AnimatedPanel.findMethod(classArray2[n6], name, returnType, classArray.length, classArray);
                        if (method != null) {
                            AnimatedPanel.slotValues[n] = method;
                            return method;
                        }
                        ++n6;
                    }
                }
                if (clazz.getName().equals("java.lang.Object")) break;
                if ((clazz = clazz.getSuperclass()) == null) {
                    clazz = AnimatedPanel.resolveClass(221762440623320L);
                }
            }
            // A miss in both passes ends in a RuntimeException listing the owner, return type,
            // name and parameter types.
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
            int n7 = 0;
            while (n7 < classArray.length) {
                stringBuffer.append(classArray[n7].getName());
                if (++n7 < classArray.length) {
                    stringBuffer.append(", ");
                }
            }
            stringBuffer.append(')');
            throw new RuntimeException(stringBuffer.toString());
        }
        // A slot that is already resolved returns the cached Method without parsing.
        return (Method) object;
    }

    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String string, MethodType methodType, long l) {
        char c = string.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle methodHandle;
            if (c != 'f' && c != 'n' && c != 'D' && c != '\u00e7') {
                method = AnimatedPanel.resolveMethod(l);
                Class<?> declaringClass = method.getDeclaringClass();
                String name = method.getName();
                MethodType type = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (c == 'S') {
                    methodHandle = lookup.findVirtual(declaringClass, name, type);
                } else if (c == '\u00a3') {
                    methodHandle = lookup.findStatic(declaringClass, name, type);
                } else {
                    methodHandle = lookup.findSpecial(declaringClass, name, type, declaringClass);
                }
            } else {
                field = AnimatedPanel.resolveField(l);
                Class<?> declaringClass = field.getDeclaringClass();
                String name = field.getName();
                Class<?> type = field.getType();
                if (c == 'f') {
                    methodHandle = lookup.findGetter(declaringClass, name, type);
                } else if (c == 'n') {
                    methodHandle = lookup.findSetter(declaringClass, name, type);
                } else if (c == 'D') {
                    methodHandle = lookup.findStaticGetter(declaringClass, name, type);
                } else {
                    methodHandle = lookup.findStaticSetter(declaringClass, name, type);
                }
            }
            // The trailing long argument is the lookup key and is not passed on to the target.
            return MethodHandles.dropArguments(methodHandle, methodType.parameterCount() - 1, long.class);
        } catch (Exception exception) {
            // A failure becomes a RuntimeException naming the exception class, the member if it
            // was resolved, and the message; the original exception is not attached as a cause.
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(exception.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : (method != null ? method.toString() : " null "))
                    .append(" : ").append(exception.toString());
            throw new RuntimeException(stringBuilder.toString());
        }
    }

    /**
     * Uses the same caching as bootstrapHandle, with cell 0 holding the linkTarget handle or its
     * LinkageError.
     */
    private static MethodHandle linkTargetHandle() {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(0);
        CallSiteLinkage callSiteLinkage2 = callSiteLinkage;
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage2 = CallSiteLinkage.keep(
                        0,
                        MethodHandles.lookup().findStatic(AnimatedPanel.class, "", AnimatedPanel.linkTargetType()),
                        null
                );
            } catch (ReflectiveOperationException reflectiveOperationException) {
                callSiteLinkage2 = CallSiteLinkage.keep(0, null, CallSiteLinkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                callSiteLinkage2 = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        return (MethodHandle) callSiteLinkage2.get();
    }

    /**
     * Decodes the slot, loads the class by its decoded name through Class.forName and caches it. A
     * load failure becomes a RuntimeException that holds only the original exception's text.
     */
    private static Class resolveClass(long l) {
        int n = AnimatedPanel.decodeSlot(l);
        Object object = slotValues[n];
        Class clazz;
        try {
            if (object instanceof String) {
                clazz = Class.forName(decodedNames[n]);
                slotValues[n] = clazz;
                return clazz;
            }
        } catch (Exception exception) {
            throw new RuntimeException(exception.toString());
        }
        clazz = (Class) object;
        return clazz;
    }

    /**
     * Throws any Throwable, checked ones included, without wrapping; the declared return type lets
     * callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    // The decoded entry holds the owner class, the field name and the field type, separated by '\b'.
    private static Field resolveField(long l) {
        // The owner and the field type are base-36 class keys; the type token runs to the end of
        // the string, with no trailing separator.
        int n = AnimatedPanel.decodeSlot(l);
        Object object = slotValues[n];
        if (object instanceof String) {
            String spec = AnimatedPanel.decodedNames[n];
            int n2 = spec.indexOf(8);
            Class owner = AnimatedPanel.resolveClass(Long.parseLong(spec.substring(0, n2), 36));
            int n3 = n2 + 1;
            n2 = spec.indexOf(8, n3);
            String string = spec.substring(n3, n2);
            Class fieldType = AnimatedPanel.resolveClass(Long.parseLong(spec.substring(n2 + 1), 36));
            // At each superclass level, declared fields are checked before that level's
            // interfaces. Reaching java.lang.Object without a match throws.
            Class clazz = owner;
            while (true) {
                Field field = AnimatedPanel.matchField(clazz, string, fieldType);
                if (field != null) {
                    AnimatedPanel.slotValues[n] = field;
                    return field;
                }
                Class[] classArray = clazz.getInterfaces();
                if (classArray != null) {
                    int n4 = 0;
                    while (n4 < classArray.length) {
                        Field field2 = AnimatedPanel.findField(classArray[n4], string, fieldType);
                        if (field2 != null) {
                            AnimatedPanel.slotValues[n] = field2;
                            return field2;
                        }
                        ++n4;
                    }
                }
                if (clazz.getName().equals("java.lang.Object")) {
                    StringBuffer stringBuffer = new StringBuffer();
                    stringBuffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(string);
                    throw new RuntimeException(stringBuffer.toString());
                }
                clazz = clazz.getSuperclass();
                if (clazz == null) {
                    clazz = AnimatedPanel.resolveClass(221762440623320L);
                }
            }
        }
        return (Field) object;
    }

    /**
     * Builds a call site of type (int, long) -> String through bootstrap once, caches it in cell
     * 1, and invokes its target. invokeExact requires exactly these primitive argument types and a
     * String result.
     */
    private static String decodeText(int n, long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(1);
        CallSiteLinkage callSiteLinkage2 = callSiteLinkage;
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage2 = CallSiteLinkage.keep(
                        1,
                        CallSiteLinkage.site(AnimatedPanel.bootstrapHandle(), MethodHandles.lookup(), "", AnimatedPanel.decodeType()),
                        null
                );
            } catch (LinkageError linkageError) {
                callSiteLinkage2 = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinkage2.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static MethodType decodeType() {
        Class<?>[] classArray = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, classArray);
    }

    /**
     * Holds one lazily linked value or the LinkageError raised while linking it; each of cells 0–2
     * in the shared array keeps one holder.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static CallSiteLinkage keep(int cell, Object object, LinkageError linkageError) {
            // compareAndSet keeps whichever holder was stored first, so racing threads all return
            // the same holder even if their own attempt produced a different one.
            CallSiteLinkage.cells.compareAndSet(cell, null, new CallSiteLinkage(object, linkageError));
            return cells.get(cell);
        }

        /**
         * A failed linkage is reported again on every access instead of being retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes a bootstrap handle and checks that it returned a CallSite whose target type
         * equals the requested type in objectArray[2]. Errors pass through unchanged, and any
         * other Throwable becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object object = methodHandle.invokeWithArguments(objectArray);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) object).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                Object object2 = object;
                return object2;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a handle with at least two parameters, the first being Lookup, then invokes it
         * and casts the result to the class given in objectArray[2].
         */
        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                Object object = methodHandle.invokeWithArguments(objectArray);
                return MethodHandles.identity((Class) objectArray[2]).invoke(object);
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError subtype, defaulting to
         * IncompatibleClassChangeError; if the cause already is a LinkageError, that cause is
         * returned as is.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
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
            // Keeps the underlying cause when there is one, so the chain points at the real
            // failure rather than the reflective wrapper.
            linkageError.initCause(exception.getCause() == null ? exception : exception.getCause());
            return linkageError;
        }

        /**
         * Same unchecked rethrow as AnimatedPanel.rethrow, used by decodeText.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

}
