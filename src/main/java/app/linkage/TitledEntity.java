/*
 * Shows a fixed-width, non-draggable panel with one ToggleButton2 per Descriptor2 module that
 * passes the page, enabled and label filters taken from a shared MenuScreen3, and draws a centered
 * notice on the primary page when no Descriptor2 is enabled. Frame and child updates are handed to
 * TreePageAnimator while it is enabled. The strings the panel shows come from linkSite methods,
 * each of which lazily builds a MutableCallSite through bootstrapCallSite; the first call through
 * a site resolves a Field or Method from a numeric key with decodeName, resolveClass, resolveField
 * or resolveMethod, then retargets the site at that member. Resolved names, classes, members,
 * handles and call sites are cached in static arrays, so each is worked out at most once per slot.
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
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * A panel whose children are reused toggle buttons, rebuilt by populate and filtered by the state
 * object given to the constructor.
 */
public class TitledEntity extends AnchoredBox {

    /**
     * One button per Descriptor2, kept across populate calls so a rebuild reuses the existing
     * buttons; nothing in this class removes entries, so every module once shown keeps its button.
     */
    private final ConcurrentHashMap<Descriptor2, ToggleButton2> itemViews = new ConcurrentHashMap<>();


    /**
     * Supplies the page and label filters read by populate and render, and the refresh done in
     * addToScene.
     */
    private MenuScreen3 state;

    public TitledEntity(MenuScreen3 state) {
        // Must be assigned before populate runs below, because populate reads state.getPage() and
        // state.getLabel().
        this.state = state;


        active = false;
        // The child manager is hidden and made non-interactive, so input reaches the buttons added
        // as direct children.
        getChildManager().setVisible(false);
        getChildManager().setFocusable(false);
        getChildManager().setSelectable(false);
        getChildManager().setClickable(false);
        getChildManager().setHighlighted(false);

        this.setPersistFlags(false, true);
        this.setEnabled(true);
        this.setWidth(150.0);

        // Builds the initial button list at construction, so the panel has children before its
        // first frame.
        populate();
    }

    @Override
    public boolean isDraggable() {
        // Keeps the panel fixed where it is placed.
        return false;
    }


    @Override
    public void onFrame(Event event) {
        // The module is looked up again on the next line rather than held in a field, so a module
        // enabled later is picked up on the next frame.
        if (ModuleManager2.getModule(TreePageAnimator.class).isEnabled()) {
            // While the animator runs it takes the frame over
            ModuleManager2.getModule(TreePageAnimator.class).onFrame(event);
            return;
        }
        super.onFrame(event);
    }

    @Override
    public void updateChildren() {
        // Child updates are skipped for as long as the animator is enabled, matching onFrame,
        // which also hands the frame to it.
        if (ModuleManager2.getModule(TreePageAnimator.class).isEnabled()) {
            return;
        }
        super.updateChildren();
    }

    /**
     * The override is empty and does not call super, so no layout step runs for this panel.
     */
    @Override
    public void onLayout() {
    }


    @Override
    public void onTick() {

    }

    @Override
    public void applyEnabled(boolean enabledOverride, boolean enabled) {
        // Only forwards to the superclass.
        super.applyEnabled(enabledOverride, enabled);
    }


    @Override
    public void addToScene() {
        // Does not call super; adding to the scene instead asks the shared state to refresh its
        // views.
        state.refreshViews();
    }

    public void populate() {

        // Removes the current children first, so repeated calls do not stack duplicate buttons.
        clear();
        // Counts only the modules that pass every filter, and drives the separator placement
        // below.
        int i = 0;
        List<Module> modules = AppController.current.getModuleManager().getModules();
        setEnabled(true);
        for (Module mo : modules) {
            if (!(mo instanceof Descriptor2)) {
                continue;
            }
            final Descriptor2 m = (Descriptor2) mo;

            // On the primary page a disabled module is skipped, so that page lists only enabled
            // modules.
            if (state.getPage() == Defaults.primary) {
                if (!m.isEnabled()) {
                    continue;
                }
            }

            // A group filter applies only to a non-null page other than the tertiary and primary
            // pages; for example, with a null page or the tertiary page, modules of every group
            // pass this check.
            if (state.getPage() != null
                    && state.getPage() != Defaults.tertiary
                    && state.getPage() != Defaults.primary
                    && state.getPage() != m.getGroup()) {
                continue;
            }

            // Case-insensitive substring match on the module name; a null or empty label lets
            // every module through, and a label "ab" keeps a module named "GrABber".
            if (state.getLabel() != null && state.getLabel().length() > 0 && !m.getName()
                    .toLowerCase().contains(state.getLabel().toLowerCase())) {
                continue;
            }

            // Creates a button the first time a module passes the filters, after which the cached
            // button is reused.
            if (!itemViews.containsKey(m)) {
                itemViews.put(m, new ToggleButton2(m));
            }
            ToggleButton2 wh = itemViews.get(m);
            // When the module names a type, the button is pointed at the module registered for
            // that type; the cast throws ClassCastException if that module is not a DragNode.
            if (m.getType() != null) {
                wh.setTarget((DragNode) ModuleManager2.getModule(m.getType()));
            }
            // Bounds are refreshed before the button is added so it is placed with current values.
            wh.applyBounds();

            // every fourth entry after the first gets a separator label
            this.addChild(wh, new Object[]{i > 0 && (i + 1) % 4 == 0 ? linkSite4(154, 303338456824943L) : ""});
            // The counter moves only after an add, so skipped modules do not shift separators:
            // with six shown buttons, indexes 0 to 5, only index 3 receives the linkSite4 string
            // and the rest receive an empty string.
            i++;
        }
    }

    @Override
    public String getTitle() {
        // The title text is produced by the call site behind linkSite3; the arguments are passed
        // through to the member that site resolves.
        return linkSite3(155, 303338456824943L);
    }

    @Override
    public void render() {
        // The base panel and its children are drawn first so the notice below sits on top.
        super.render();


        // The notice belongs only to the primary page.
        if (state.getPage() != Defaults.primary) {
            return;
        }
        // Any enabled Descriptor2 suppresses the notice, regardless of the page or label filters.
        if (anySelected()) {
            return;
        }

        TextRenderer rnd = getTextRenderer();

        // The icon text is placed 4 units left of the horizontal center and 15 above the vertical
        // center, drawn at 20 by 20.
        RenderUtils.drawTextDouble(linkSite0(156, 303338456824943L), getX() + getWidth() / 2d - 4,
                getY() + getHeight() / 2d - 15, 20.0, 20.0, Palette.iconColor);

        // Horizontal centering subtracts half of the cached width of the linkSite2 string from the
        // panel's center.
        rnd.drawStringPacked(linkSite1(157, 303338456824943L), getX() + getWidth() / 2d
                        - rnd.getCachedStringWidth(linkSite2(158, 303338456824943L)) / 2d,
                getY() + getHeight() / 2d + 5, Palette.textColor);


    }

    /**
     * Returns true at the first enabled Descriptor2 and false when none is enabled or the module
     * list is empty; non-Descriptor2 modules are ignored.
     */
    private boolean anySelected() {
        for (Module f : AppController.current.getModuleManager().getModules()) {
            if (!(f instanceof Descriptor2)) {
                continue;
            }
            final Descriptor2 m = (Descriptor2) f;

            if (m.isEnabled()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each slot first holds its stored name string and is replaced by the Class, Field or Method
     * resolved from it, so the slot's type tells whether it has been resolved; both arrays have
     * five slots, so a key whose index is 5 or more throws ArrayIndexOutOfBoundsException.
     */
    private static final Object[] cachedValues = new Object[5];
    /**
     * Holds the decoded text for each slot; a non-null entry marks the slot as decoded.
     */
    private static final String[] decodedNames = new String[5];

    static {
        // Runs before any lookup, so slot 1 is ready before decodeName or resolveClass can reach
        // it.
        initNames();
    }

    // Decodes the XOR-encoded name at the index carried in the upper bits of the key
    private static int decodeName(long raw) {
        // The top 18 bits of the key select the slot, so both arrays are indexed by the same
        // number.
        int nameId = (int) (raw >>> 46);
        // Returning early keeps each name decoded at most once.
        if (decodedNames[nameId] != null) return nameId;
        // Only a slot still holding a string is decoded; a slot already replaced by a resolved
        // value keeps whatever text was stored for it earlier.
        if ((cachedValues[nameId] instanceof String)) {
            // Bits 42 to 47 give a number from 0 to 63 that picks the subtractive value from the
            // table below; the default branch covers 63.
            int seedIdx = (int) ((raw >>> 42) & 63L);
            int SEED;
            switch (seedIdx) {
                case 0:
                    SEED = 39;
                    break;
                case 1:
                    SEED = 15;
                    break;
                case 2:
                    SEED = 40;
                    break;
                case 3:
                    SEED = 41;
                    break;
                case 4:
                    SEED = 57;
                    break;
                case 5:
                    SEED = 53;
                    break;
                case 6:
                    SEED = 48;
                    break;
                case 7:
                    SEED = 2;
                    break;
                case 8:
                    SEED = 8;
                    break;
                case 9:
                    SEED = 31;
                    break;
                case 10:
                    SEED = 62;
                    break;
                case 11:
                    SEED = 10;
                    break;
                case 12:
                    SEED = 7;
                    break;
                case 13:
                    SEED = 1;
                    break;
                case 14:
                    SEED = 30;
                    break;
                case 15:
                    SEED = 19;
                    break;
                case 16:
                    SEED = 43;
                    break;
                case 17:
                    SEED = 4;
                    break;
                case 18:
                    SEED = 35;
                    break;
                case 19:
                    SEED = 60;
                    break;
                case 20:
                    SEED = 42;
                    break;
                case 21:
                    SEED = 24;
                    break;
                case 22:
                    SEED = 33;
                    break;
                case 23:
                    SEED = 23;
                    break;
                case 24:
                    SEED = 36;
                    break;
                case 25:
                    SEED = 11;
                    break;
                case 26:
                    SEED = 37;
                    break;
                case 27:
                    SEED = 45;
                    break;
                case 28:
                    SEED = 0;
                    break;
                case 29:
                    SEED = 28;
                    break;
                case 30:
                    SEED = 58;
                    break;
                case 31:
                    SEED = 22;
                    break;
                case 32:
                    SEED = 3;
                    break;
                case 33:
                    SEED = 32;
                    break;
                case 34:
                    SEED = 27;
                    break;
                case 35:
                    SEED = 51;
                    break;
                case 36:
                    SEED = 49;
                    break;
                case 37:
                    SEED = 12;
                    break;
                case 38:
                    SEED = 18;
                    break;
                case 39:
                    SEED = 29;
                    break;
                case 40:
                    SEED = 17;
                    break;
                case 41:
                    SEED = 14;
                    break;
                case 42:
                    SEED = 47;
                    break;
                case 43:
                    SEED = 5;
                    break;
                case 44:
                    SEED = 63;
                    break;
                case 45:
                    SEED = 20;
                    break;
                case 46:
                    SEED = 21;
                    break;
                case 47:
                    SEED = 52;
                    break;
                case 48:
                    SEED = 44;
                    break;
                case 49:
                    SEED = 25;
                    break;
                case 50:
                    SEED = 61;
                    break;
                case 51:
                    SEED = 38;
                    break;
                case 52:
                    SEED = 16;
                    break;
                case 53:
                    SEED = 34;
                    break;
                case 54:
                    SEED = 26;
                    break;
                case 55:
                    SEED = 59;
                    break;
                case 56:
                    SEED = 6;
                    break;
                case 57:
                    SEED = 13;
                    break;
                case 58:
                    SEED = 9;
                    break;
                case 59:
                    SEED = 46;
                    break;
                case 60:
                    SEED = 50;
                    break;
                case 61:
                    SEED = 54;
                    break;
                case 62:
                    SEED = 55;
                    break;
                default:
                    SEED = 56;
                    break;
            }
            long seedKey = raw;
            int[] key = new int[6];
            for (int i = 0; i < key.length; i++) {
                // Six 7-bit groups are read from the low 42 bits, the highest group first; the
                // selected value is subtracted and negatives wrap by 128, so a group of 10 with 39
                // gives 10 - 39 + 128 = 99.
                int v = (int) ((seedKey >>> (7 * (5 - i))) & 0x7FL);
                v -= SEED;
                if (v < 0) v += 128;
                key[i] = v;
            }
            // The work is done on a fresh char array, so the stored string in the slot is left
            // unchanged.
            char[] data = ((String) cachedValues[nameId]).toCharArray();
            for (int i = 0; i < data.length; i++) {
                int k = key[i % key.length];
                // A zero key element ends the pass, leaving that character and all later ones as
                // they were stored.
                if (k == 0) break;
                data[i] = (char) (data[i] ^ k);
            }
            // Caching the result lets resolveClass, resolveField and resolveMethod read the
            // decoded text straight from decodedNames.
            decodedNames[nameId] = new String(data);
        }
        return nameId;
    }

    /**
     * Fills the slots before first use; slot 1 is stored as int.class with its name already set,
     * so decodeName skips it and resolveClass returns int.class directly.
     */
    private static void initNames() {
        cachedValues[0] = "";
        cachedValues[1] = int.class;
        decodedNames[1] = "java/lang/Integer";
        cachedValues[2] = "";
        cachedValues[3] = "";
        cachedValues[4] = "";
    }

    private static Class resolveClass(long raw) {
        // Decoding first makes sure decodedNames holds the class name when the slot still holds a
        // string.
        int i = decodeName(raw);
        Object value;
        Object cover = cachedValues[i];
        try {
            if ((cover instanceof String)) {
                // The loaded class replaces the string in the slot, so later calls take the cached
                // branch below; a failure is rethrown as RuntimeException carrying only the
                // exception's text.
                value = Class.forName(decodedNames[i]);
                cachedValues[i] = value;
                return (Class) value;
            }
        } catch (Exception e0) {
            throw new RuntimeException(e0.toString());
        }
        // A slot already resolved is returned as is; the cast throws ClassCastException if the
        // slot holds a Field or Method.
        value = cover;
        return (Class) value;
    }

    /**
     * Matches on exact name and exact type among the class's own fields and returns null when none
     * matches.
     */
    private static Field findDeclaredField(Class c, String name, Class type) {
        for (Field mb : c.getDeclaredFields()) {
            if (mb.getName().equals(name) && mb.getType() == type) {
                return mb;
            }
        }
        return null;
    }

    /**
     * Searches the class, then each of its interfaces depth-first; superclasses are not searched
     * here, which resolveField does itself.
     */
    private static Field findField(Class c, String name, Class type) {
        Field f = findDeclaredField(c, name, type);
        if (f != null) return f;
        Class<?>[] itf = c.getInterfaces();
        if (itf != null)
            for (int i = 0; i < itf.length; i++) {
                f = findField(itf[i], name, type);
                if (f != null) return f;
            }
        return null;
    }

    private static Field resolveField(long raw) {
        // Decoding first makes sure decodedNames holds the field descriptor when the slot still
        // holds a string.
        int i = decodeName(raw);
        Object resolved;
        Object cover;
        String name;
        Class return_type;
        Class owner;
        Field mb = null;
        cover = cachedValues[i];
        if ((cover instanceof String)) {
            name = decodedNames[i];
            // The descriptor has three parts split by the character with code 8: a base-36 class
            // key for the owner, the field name, and a base-36 class key for the field type; "1x"
            // as a key parses to 1 * 36 + 33 = 69, which resolveClass then maps to a slot.
            int idxf = name.indexOf(8);
            owner = resolveClass(Long.parseLong(name.substring(0, idxf), 36));
            int idxt = name.indexOf(8, idxf + 1);
            String mn = name.substring(idxf + 1, idxt);
            return_type = resolveClass(Long.parseLong(name.substring(idxt + 1), 36));
            Class cls = owner;
            // Walks up from the owner, checking the class's own fields and then its interfaces at
            // each level, and stops after java.lang.Object.
            for (; ; ) {
                Field mb0 = findDeclaredField(cls, mn, return_type);
                if (mb0 != null) {
                    mb = mb0;
                    // The Field replaces the descriptor in the slot, so the next call returns it
                    // without searching.
                    cachedValues[i] = mb;
                    return mb;
                }
                Class<?>[] itf = cls.getInterfaces();
                if (itf != null)
                    for (int j = 0; j < itf.length; j++) {
                        mb = findField(itf[j], mn, return_type);
                        if (mb != null) {
                            cachedValues[i] = mb;
                            return mb;
                        }
                    }
                if (cls.getName().equals("java.lang.Object")) break;
                // When a class has no superclass, as with an interface, the walk continues with
                // the class resolved from a fixed key.
                if ((cls = cls.getSuperclass()) == null)
                    cls = resolveClass(253056211790497L);
            }
            StringBuffer sb = new StringBuffer();
            // The message names the owner, the type and the field name that were searched for.
            sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(return_type.getName()).append(' ').append(mn);
            throw new RuntimeException(sb.toString());
        }
        resolved = cover;
        return (Field) resolved;
    }

    private static Method findDeclaredMethod(Class c, String name, Class return_type, int plen, Class[] parameterTypes) {
        // The labeled continue moves to the next declared method as soon as one parameter type
        // differs; the name, return type, count and every parameter type must match exactly.
        methods:
        for (Method mb : c.getDeclaredMethods()) {
            if (mb.getName().equals(name)) {
                if (mb.getReturnType() == return_type) {
                    Class[] aparas = mb.getParameterTypes();
                    if (aparas.length == plen) {
                        for (int i = 0; i < plen; i++) {
                            if (aparas[i] != parameterTypes[i]) continue methods;
                        }
                        return mb;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Checks the class's own methods, then recurses into its interfaces; superclasses are left to
     * resolveMethod.
     */
    private static Method findMethod(Class c, String name, Class return_type, int plen, Class[] parameterTypes) {
        Method mb = findDeclaredMethod(c, name, return_type, plen, parameterTypes);
        if (mb != null) return mb;
        Class<?>[] itf = c.getInterfaces();
        if (itf != null)
            for (int i = 0; i < itf.length; i++) {
                mb = findMethod(itf[i], name, return_type, plen, parameterTypes);
                if (mb != null) return mb;
            }
        return null;
    }

    private static Method resolveMethod(long raw) {
        // Decoding first makes sure decodedNames holds the method descriptor when the slot still
        // holds a string.
        int i = decodeName(raw);
        Object resolved;
        Object cover;
        String name;
        Class return_type;
        Class owner;
        Method mb = null;
        cover = cachedValues[i];
        if ((cover instanceof String)) {
            name = decodedNames[i];
            // The descriptor is the owner key, the method name, then one base-36 class key per
            // parameter and the return-type key last, each followed by the character with code 8.
            int idxc = name.indexOf(8);
            owner = resolveClass(Long.parseLong(name.substring(0, idxc), 36));
            int idxm = name.indexOf(8, idxc + 1);
            String mn = name.substring(idxc + 1, idxm);
            // Counts the separators after the method name, which equals the number of type keys;
            // for owner, name, then keys a, b, c each ending in a separator, plen is 3, giving two
            // parameter types a and b and the return type c.
            int plen = -1;
            int idxt = idxm;
            do {
                plen++;
                idxt++;
            }
            while ((idxt = name.indexOf(8, idxt)) > -1);
            Class[] parameterTypes = new Class[plen - 1];
            Class return_type0 = null;
            idxt = idxm + 1;
            // Each key is resolved in order; the last one is kept as the return type and is not
            // stored among the parameters.
            for (int i0 = 0; i0 < plen; i0++) {
                int idxt0 = name.indexOf(8, idxt);
                return_type0 = resolveClass(Long.parseLong(name.substring(idxt, idxt0), 36));
                if (i0 < plen - 1) parameterTypes[i0] = return_type0;
                idxt = idxt0 + 1;
            }
            return_type = return_type0;
            Class cls = owner;
            for (; ; ) {
                // First pass looks only at methods declared by the owner and its superclasses.
                Method mb0 = findDeclaredMethod(cls, mn, return_type, plen - 1, parameterTypes);
                if (mb0 != null) {
                    mb = mb0;
                    cachedValues[i] = mb;
                    return mb;
                }
                if (cls.getName().equals("java.lang.Object")) break;
                // When a superclass is missing, the class for a fixed key is resolved and the
                // first pass ends.
                if ((cls = cls.getSuperclass()) == null) {
                    resolveClass(253056211790497L);
                    break;
                }
            }
            // Second pass checks the interfaces at each level of the class chain, recursing
            // through findMethod.
            cls = owner;
            for (; ; ) {
                Class<?>[] itf;
                if ((itf = cls.getInterfaces()) != null)
                    for (int j = 0; j < itf.length; j++) {
                        mb = findMethod(itf[j], mn, return_type, plen - 1, parameterTypes);
                        if (mb != null) {
                            cachedValues[i] = mb;
                            return mb;
                        }
                    }
                if (cls.getName().equals("java.lang.Object")) break;
                if ((cls = cls.getSuperclass()) == null)
                    cls = resolveClass(253056211790497L);
            }
            StringBuffer sb = new StringBuffer();
            // The message lists the owner, return type, name and parameter types that were
            // searched for.
            sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(return_type.getName()).append(' ').append(mn).append('(');
            for (int j = 0; j < plen - 1; j++) {
                sb.append(parameterTypes[j].getName());
                if (j + 1 < plen - 1)
                    sb.append(", ");
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        resolved = cover;
        return (Method) resolved;
    }

    private static Object bootstrapInvoke(MethodHandles.Lookup lk, MutableCallSite csn, String name, MethodType type, Object[] args) {
        try {
            // The last collected argument is the key each site call carries, boxed by the
            // collector, so it is read back as a Long.
            MethodHandle handle = resolveHandle(lk, csn, name, type, (Long) args[args.length - 1]);
            // Retargeting means later calls through this site go straight to the resolved member
            // and skip this method.
            csn.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // The current call is still finished here by spreading the collected arguments into
            // the new handle.
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable x) {
            throw rethrow(x);
        }
    }

    /**
     * Erasure turns the cast into a no-op, so any Throwable, checked or not, leaves unwrapped.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Builds on first use a static handle whose type matches bootstrapInvoke, and caches it in
     * cell 0.
     */
    private static MethodHandle linkHandle0() {
        Class<?>[] paramTypes = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        MethodType type = MethodType.methodType(Object.class, paramTypes);

        CallSiteCell out = CallSiteCell.cells.get(0);
        if (out == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(TitledEntity.class, "", type);
                // keep may return a cell stored by another thread that got there first; that cell
                // is the one used.
                out = CallSiteCell.keep(0, handle, null);
            } catch (ReflectiveOperationException e) {
                // A reflective failure is stored as its matching LinkageError, so every later call
                // rethrows the same error.
                out = CallSiteCell.keep(0, null, CallSiteCell.failure(e));
            } catch (LinkageError e) {
                out = CallSiteCell.keep(0, null, e);
            }
        }
        return (MethodHandle) out.get();
    }

    // The first character of the name selects field getter/setter or method lookup kind
    private static MethodHandle resolveHandle(MethodHandles.Lookup lk, MutableCallSite csn, String name, MethodType type, long key) {
        Method mb = null;
        Field mbf = null;
        // Tags 200, 222, 'q' and 'c' choose getter, setter, static getter and static setter; for
        // methods, 'g' chooses a virtual lookup, 217 a static one, and any other tag a special
        // lookup with the owner as caller.
        char tag = name.charAt(0);
        try {
            MethodHandle target;
            if (tag == 200 || tag == 222 || tag == 'q' || tag == 'c') {
                mbf = resolveField(key);
                Class owner = mbf.getDeclaringClass();
                String fn = mbf.getName();
                Class ftp = mbf.getType();
                if (tag == 200) target = lk.findGetter(owner, fn, ftp);
                else if (tag == 222) target = lk.findSetter(owner, fn, ftp);
                else if (tag == 'q') target = lk.findStaticGetter(owner, fn, ftp);
                else target = lk.findStaticSetter(owner, fn, ftp);
            } else {
                mb = resolveMethod(key);
                Class owner = mb.getDeclaringClass();
                String mn = mb.getName();
                MethodType mtp = MethodType.methodType(mb.getReturnType(), mb.getParameterTypes());
                if (tag == 'g')
                    target = lk.findVirtual(owner, mn, mtp);
                else if (tag == 217)
                    target = lk.findStatic(owner, mn, mtp);
                else target = lk.findSpecial(owner, mn, mtp, owner);
            }
            // Drops the trailing long key so the member never sees it: a site of type
            // (int,long)String bound to a static (int)String method becomes (int,long)String with
            // the long ignored.
            return MethodHandles.dropArguments(target, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            // The message names the exception class, the member found so far, or " null " if none,
            // and the exception text.
            sb.append(e.getClass().getName()).append(" : ").append(mbf != null ? mbf.toString() : (mb != null ? mb.toString() : " null ")).append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    private static CallSite bootstrapCallSite(MethodHandles.Lookup lk, String name, MethodType type) {
        // The call site is created before its target so the target can hold the site itself and
        // retarget it on first call.
        MutableCallSite csn = new MutableCallSite(type);
        try {
            // Every site argument is gathered into one Object[]; for the (int,long)String sites
            // below this gives [ord, rnd], whose last element is the key.
            MethodHandle target = linkHandle0().asCollector(Object[].class, type.parameterCount());
            target = MethodHandles.insertArguments(target, 0, lk, csn, name, type);
            // The cast adapts the Object result of the collecting handle to the site's own return
            // type, such as String.
            csn.setTarget(MethodHandles.explicitCastArguments(target, type));
            return csn;
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append("").append(" : ").append(name).append(" : ").append(type.toString());
            throw new RuntimeException(sb.toString(), e);
        }
    }

    /**
     * Type of a bootstrap taking a lookup, a name and a MethodType and returning a CallSite,
     * matching bootstrapCallSite.
     */
    private static MethodType linkBootstrapType() {
        Class<?>[] paramTypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, paramTypes);
    }

    /**
     * Builds on first use a static handle of the bootstrap type above and caches it in cell 2,
     * with failures cached as errors like linkHandle0.
     */
    private static MethodHandle linkHandle1() {
        CallSiteCell out = CallSiteCell.cells.get(2);
        if (out == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(TitledEntity.class, "", linkBootstrapType());
                out = CallSiteCell.keep(2, handle, null);
            } catch (ReflectiveOperationException e) {
                out = CallSiteCell.keep(2, null, CallSiteCell.failure(e));
            } catch (LinkageError e) {
                out = CallSiteCell.keep(2, null, e);
            }
        }
        return (MethodHandle) out.get();
    }

    /**
     * The type shared by every linkSite call site; invokeExact requires an int, a long and a
     * String result exactly.
     */
    private static MethodType linkSiteType() {
        Class<?>[] paramTypes = {int.class, long.class};
        return MethodType.methodType(String.class, paramTypes);
    }

    private static String linkSite0(int ord, long rnd) {
        // Cell 1 holds this method's call site; the other linkSite methods use cells 3 to 6, so
        // each has its own site and its own resolved target.
        CallSiteCell out = CallSiteCell.cells.get(1);
        if (out == null) {
            try {
                Object csn = CallSiteCell.site(linkHandle1(), MethodHandles.lookup(), "", linkSiteType());
                // Built once per cell; if threads race, the compareAndSet in keep lets one site
                // win and every caller uses that one.
                out = CallSiteCell.keep(1, csn, null);
            } catch (LinkageError e) {
                out = CallSiteCell.keep(1, null, e);
            }
        }
        try {
            // The String cast and the int and long parameters give invokeExact the exact
            // (int,long)String type the site was built with.
            return (String) ((CallSite) out.get()).getTarget().invokeExact(ord, rnd);
        } catch (Throwable x) {
            throw CallSiteCell.pass(x);
        }
    }

    private static String linkSite1(int ord, long rnd) {
        // Same as linkSite0, with its own site in cell 3.
        CallSiteCell out = CallSiteCell.cells.get(3);
        if (out == null) {
            try {
                Object csn = CallSiteCell.site(linkHandle1(), MethodHandles.lookup(), "", linkSiteType());
                out = CallSiteCell.keep(3, csn, null);
            } catch (LinkageError e) {
                out = CallSiteCell.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) out.get()).getTarget().invokeExact(ord, rnd);
        } catch (Throwable x) {
            throw CallSiteCell.pass(x);
        }
    }

    private static String linkSite2(int ord, long rnd) {
        // Same as linkSite0, with its own site in cell 4.
        CallSiteCell out = CallSiteCell.cells.get(4);
        if (out == null) {
            try {
                Object csn = CallSiteCell.site(linkHandle1(), MethodHandles.lookup(), "", linkSiteType());
                out = CallSiteCell.keep(4, csn, null);
            } catch (LinkageError e) {
                out = CallSiteCell.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) out.get()).getTarget().invokeExact(ord, rnd);
        } catch (Throwable x) {
            throw CallSiteCell.pass(x);
        }
    }

    private static String linkSite3(int ord, long rnd) {
        // Same as linkSite0, with its own site in cell 5.
        CallSiteCell out = CallSiteCell.cells.get(5);
        if (out == null) {
            try {
                Object csn = CallSiteCell.site(linkHandle1(), MethodHandles.lookup(), "", linkSiteType());
                out = CallSiteCell.keep(5, csn, null);
            } catch (LinkageError e) {
                out = CallSiteCell.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) out.get()).getTarget().invokeExact(ord, rnd);
        } catch (Throwable x) {
            throw CallSiteCell.pass(x);
        }
    }

    private static String linkSite4(int ord, long rnd) {
        // Same as linkSite0, with its own site in cell 6.
        CallSiteCell out = CallSiteCell.cells.get(6);
        if (out == null) {
            try {
                Object csn = CallSiteCell.site(linkHandle1(), MethodHandles.lookup(), "", linkSiteType());
                out = CallSiteCell.keep(6, csn, null);
            } catch (LinkageError e) {
                out = CallSiteCell.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) out.get()).getTarget().invokeExact(ord, rnd);
        } catch (Throwable x) {
            throw CallSiteCell.pass(x);
        }
    }

    /**
     * An immutable holder of either a linked value or the LinkageError met while linking it,
     * shared through a fixed slot array.
     */
    private static final class CallSiteCell {
        /**
         * Seven slots: 0 and 2 hold bootstrap handles, and 1, 3, 4, 5 and 6 hold the call sites of
         * the five linkSite methods.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<CallSiteCell>(7);

        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell keep(int idx, Object value, LinkageError error) {
            // First writer wins; a later writer's cell is discarded and the stored one is returned
            // instead.
            cells.compareAndSet(idx, null, new CallSiteCell(value, error));
            return cells.get(idx);
        }

        Object get() {
            // A stored error is thrown on every access, so a failed link fails the same way each
            // time.
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) throw new ClassCastException();
                // args[2] is the MethodType passed to the bootstrap, so a site whose target type
                // differs is rejected before use.
                if (!((CallSite) value).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return value;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                // Errors pass through as they are; any other failure is wrapped in
                // BootstrapMethodError.
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // The bootstrap must take at least two parameters and start with a Lookup; the
                // result is passed through an identity handle of the class in args[2], which
                // checks it against that type.
                if (bootstrap.type().parameterCount() < 2) throw new BootstrapMethodError();
                if (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned directly; otherwise the exception type picks the
            // error, later checks taking precedence, so NoSuchFieldException maps to
            // NoSuchFieldError and the original cause is attached.
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError le = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) le = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) le = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) le = new NoSuchFieldError(e.getMessage());
            le.initCause(e.getCause() == null ? e : e.getCause());
            return le;
        }

        /**
         * Like rethrow, lets any Throwable escape unchecked so the caller can write throw pass(x).
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
