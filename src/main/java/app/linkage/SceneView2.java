/*
 * Builds a panel that shows a module list, a side panel and one button for the level being edited.
 * Clicking the button opens a confirm dialog that can persist the level and then hands a pending
 * item list, or the idle group, to the module manager. Every on-screen text comes from a static
 * helper that links a call site on first use, caches it in a shared atomic array and then calls it
 * with an id and a packed long. Below this sits a reflection layer. A packed long picks a slot in
 * two parallel five-entry tables, and the slot's text is XOR-decoded once. That text is then
 * resolved to a Class, Method or Field, which replaces it in the cache. A dispatch bootstrap turns
 * the resolved member into a method handle, installs it on a mutable call site and invokes it,
 * ignoring the trailing long.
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

import org.jetbrains.annotations.Nullable;

/**
 * Drag node whose widget tree is built once in the constructor; draw() paints a glow outline and
 * then lets DragNode draw the children.
 */
public class SceneView2 extends DragNode {

    /**
     * Button whose click handler opens the confirm dialog for the current level.
     */
    private final PlaceWidget cursorSprite;
    /**
     * Root painter held by the container; its children are added in order: module list wrapper,
     * spacer, sidebar.
     */
    private final ShadowPainter board = new ShadowPainter(332.0, 182.0);
    /**
     * Holds the header with the button and then the palette panel, below a header text set in the
     * constructor.
     */
    private final ShadowPainter sidebar = new ShadowPainter(206.0, 182.0);

    /** The module list panel */
    private final ModulePanel inventory;

    /** The panel next to the module list */
    private final SceneView palette;

    /** The level currently being edited; may be null */
    private JsonFieldReport level;

    /**
     * If non-null, handed to the module manager once the confirm dialog
     * closes, then cleared.
     */
    @Nullable
    private ItemList delegate;

    /**
     * Wires the tree as container -> board -> [inventory wrapper, Palette2 spacer, sidebar] and
     * sidebar -> [header, palette]. The click handler is attached last. All texts use the same
     * packed long with ids 8794 to 8802.
     */
    public SceneView2() {

        // The first colour is fully transparent white (alpha 0) and the second is a faint white
        // (alpha 25).
        cursorSprite = new PlaceButton(openButtonText(8794, 309579005517879L), 1.0, new Color(255, 255, 255, 0),
                new Color(255, 255, 255, 25), 10.0, 10.0);
        inventory = new ModulePanel();
        palette = new SceneView();

        setSelected(true);

        // Only the container is added directly to this node; everything else hangs off board.
        ShapeBody container = new ShapeBody(4.0, 4.0, 4.0, 0.0, board);
        addChild(container);
        {
            ShapeBody sv = new ShapeBody(8.0, inventory);
            // Header exists only to hold the button, and the sidebar adds it with a slot text from
            // headerSlotText.
            ShadowPainter header = new ShadowPainter(14.0, 10.0);
            {
                header.add(cursorSprite);
            }
            this.board.add(sv);
            this.board.add(new Palette2(2.0, 0.0));
            this.board.add(sidebar);
            this.sidebar.getHeader().setText(sidebarHeaderText(8795, 309579005517879L));
            this.sidebar.add(header, headerSlotText(8796, 309579005517879L));
            this.sidebar.add(palette);
        }

        // The handler reads level at click time, so setLevel must have been called first; with
        // level null, level.getRecord() throws NullPointerException.
        cursorSprite.setOnClick(() -> {

            // The message is prefix, record name and suffix joined together. Both dialog callbacks
            // end in applyDelegate, so the pending delegate is consumed whichever button is
            // chosen; only the confirm path runs enterLevel first.
            ConfirmDialogModel.show(getRoot(),
                confirmMessagePrefix(8799, 309579005517879L) + level.getRecord().getName()
                        + confirmMessageSuffix(8800, 309579005517879L),
                confirmDetailText(8801, 309579005517879L),
                null,
                () -> {
                    // enterLevel runs before applyDelegate, so persisting and the profile check
                    // happen before the module manager gets a new active list; if enterLevel
                    // throws, applyDelegate is not reached.
                    enterLevel();
                    applyDelegate();
                },
                90.0, confirmButtonText(8802, 309579005517879L),
                () -> { applyDelegate(); }
            );
        });

    }

    @Override
    public void draw() {
        setHighlighted(true);
        // The outline sits half a unit outside each edge and adds 2 extra units of height. For
        // example, a node at (10, 20) sized 100 by 50 gives a rectangle at (9.5, 19.5) sized 101
        // by 53.
        RenderUtils.drawRoundedRectGlow(getX() - 0.5, getY() - 0.5, getWidth() + 1.0, getHeight() + 1.0 + 2.0,
                Palette.outline, 2.0F, 0.8F, 1.0F);
        // Children are drawn after the glow, so they paint over it.
        super.draw();
    }

    @Override
    public void onTick() {

    }

    /**
     * Returns the list that the next dialog close will activate, or null if the idle group will be
     * used.
     */
    @Nullable
    public ItemList getDelegate() {
        return delegate;
    }

    public void setDelegate(@Nullable ItemList delegate) {
        this.delegate = delegate;
    }

    public JsonFieldReport getLevel() {
        return level;
    }

    /**
     * Does nothing without a level; otherwise resets the level's walker and rebuilds the module
     * list. The level field itself stays set.
     */
    public void detachLevel() {
        if(level==null) return;
        level.getWalker().reset();
        inventory.rebuildModules();
    }

    /**
     * The same level object is handed to both the palette and the module panel before
     * toggleRunning is called on the panel.
     */
    public void setLevel(JsonFieldReport level) {
        this.level = level;
        this.palette.setProvider(level);
        this.inventory.setModel(level);
        inventory.toggleRunning();
    }

    /**
     * The palette renders the event before the module panel selects from it.
     */
    public void forwardEvent(JsonOverrideSet ex) {
        palette.render(ex);
        inventory.selectModule(ex);
    }

    @Override
    public String getTitle() {
        return titleText(8798, 309579005517879L);
    }

    /**
     * Reads the field once into a local. A non-null list is activated and then cleared, so the
     * next dialog falls back to idleGroup unless setDelegate is called again.
     */
    private void applyDelegate(){
        ItemList delegate = this.delegate;
        if(delegate!=null){
            ModuleManager2.instance.setActiveList(delegate);
            this.delegate = null;
        } else {
            ModuleManager2.instance.setActiveList(ModuleManager2.idleGroup);
        }
    }

    /**
     * Logs and persists the level. setCurrent is reached only when the record handle is non-null
     * and equals the current profile.
     */
    private void enterLevel() {
        AppController.log(editLogPrefix(8797, 309579005517879L) + level.getRecordHandle().getName());
        level.persist();
        Host2 profile = AppController.current.getProfiles().getCurrent();
        if(level.getRecordHandle() == null) return;
        if (!level.getRecordHandle().equals(profile)) return;
        AppController.current.getProfiles().setCurrent(level.getRecordHandle());
    }

    /**
     * Per-slot entry, indexed by the slot decoded from a handle. It starts as a String (or a
     * Class, for slot 1) and is overwritten by the resolved Class, Method or Field once resolution
     * succeeds.
     */
    private static final Object[] resolvedCache = new Object[5];
    /**
     * Parallel to resolvedCache; holds each slot's decoded text, and a non-null entry means the
     * slot is already decoded.
     */
    private static final String[] decodedNames = new String[5];
    private static Component2[] pools;

    static {
        // Fills the tables at class initialisation, before any helper can call decodeSlot.
        initTables();
        if (getPools() != null) {
            setPools(new Component2[4]);
        }
    }

    /** Decodes the name table entry addressed by a packed handle and returns its slot. */
    private static int decodeSlot(long packed) {
        // The slot is the top 18 bits of the handle and must be below 5, or the array access
        // throws.
        int slot = (int)(packed >>> 46);
        // Decoding happens at most once per slot; later calls return at once.
        if (decodedNames[slot] != null) return slot;
        Object raw = resolvedCache[slot];
        // Slots that do not hold a String, such as slot 1 with Integer.TYPE, are never decoded.
        if (!(raw instanceof String)) return slot;
        String text = (String)raw;
        // The seed is bits 42 to 47 of the handle; the switch maps each seed value to a fixed
        // offset, with default covering the value 63.
        int seed = (int)(packed >>> 42 & 63);
        int key;
        switch (seed) {
            case 0: key = 15; break;
            case 1: key = 39; break;
            case 2: key = 9; break;
            case 3: key = 3; break;
            case 4: key = 14; break;
            case 5: key = 24; break;
            case 6: key = 27; break;
            case 7: key = 60; break;
            case 8: key = 57; break;
            case 9: key = 16; break;
            case 10: key = 48; break;
            case 11: key = 6; break;
            case 12: key = 31; break;
            case 13: key = 43; break;
            case 14: key = 61; break;
            case 15: key = 41; break;
            case 16: key = 63; break;
            case 17: key = 51; break;
            case 18: key = 55; break;
            case 19: key = 4; break;
            case 20: key = 10; break;
            case 21: key = 49; break;
            case 22: key = 34; break;
            case 23: key = 42; break;
            case 24: key = 44; break;
            case 25: key = 38; break;
            case 26: key = 20; break;
            case 27: key = 50; break;
            case 28: key = 18; break;
            case 29: key = 1; break;
            case 30: key = 2; break;
            case 31: key = 25; break;
            case 32: key = 53; break;
            case 33: key = 36; break;
            case 34: key = 45; break;
            case 35: key = 19; break;
            case 36: key = 29; break;
            case 37: key = 12; break;
            case 38: key = 0; break;
            case 39: key = 32; break;
            case 40: key = 62; break;
            case 41: key = 59; break;
            case 42: key = 13; break;
            case 43: key = 58; break;
            case 44: key = 17; break;
            case 45: key = 35; break;
            case 46: key = 22; break;
            case 47: key = 11; break;
            case 48: key = 33; break;
            case 49: key = 28; break;
            case 50: key = 54; break;
            case 51: key = 40; break;
            case 52: key = 21; break;
            case 53: key = 47; break;
            case 54: key = 26; break;
            case 55: key = 52; break;
            case 56: key = 5; break;
            case 57: key = 23; break;
            case 58: key = 30; break;
            case 59: key = 8; break;
            case 60: key = 37; break;
            case 61: key = 46; break;
            case 62: key = 56; break;
            default: key = 7; break;
        }
        // Bits 0 to 41 form six 7-bit groups, taken most significant first: i = 0 uses bits 35 to
        // 41 and i = 5 uses bits 0 to 6. The offset is subtracted from each group and the result
        // wraps into 0..127, so a group of 10 with offset 15 gives -5 + 128 = 123.
        int[] keys = new int[6];
        for (int i = 0; i < 6; i++) {
            int k = (int)(packed >>> 7 * (5 - i) & 127) - key;
            keys[i] = k < 0 ? k + 128 : k;
        }
        char[] chars = text.toCharArray();
        // Chars are XORed with the keys in a repeating cycle of six, so index 7 uses keys[1]. A
        // zero key stops the loop and leaves the remaining chars unchanged.
        for (int i = 0; i < chars.length; i++) {
            int k = keys[i % keys.length];
            if (k == 0) break;
            chars[i] = (char)(chars[i] ^ k);
        }
        // The raw String stays in resolvedCache until a resolve method replaces it.
        decodedNames[slot] = new String(chars);
        return slot;
    }

    /**
     * Returns the cached Class, or on the first call loads the class named by the decoded text and
     * caches it over the String. A slot already holding a Class, such as Integer.TYPE, is returned
     * without looking at decodedNames.
     */
    private static Class resolveClass(long handle) {
        Object raw = null;
        int slot = decodeSlot(handle);
        raw = resolvedCache[slot];
        try {
            if (raw instanceof String) {
                Class resolved = Class.forName((String)decodedNames[slot]);
                resolvedCache[slot] = resolved;
                return resolved;
            }
        }
        catch (Exception e) {
            // Any loading failure becomes a RuntimeException carrying only the message text,
            // without the original exception as cause.
            throw new RuntimeException(e.toString());
        }
        return (Class)raw;
    }

    /**
     * Slots 0, 2, 3 and 4 hold String entries and so go through decoding. Slot 1 holds a Class, so
     * decodeSlot skips it and its text entry is never read by resolveClass.
     */
    private static void initTables() {
        SceneView2.resolvedCache[0] = "";
        SceneView2.resolvedCache[1] = Integer.TYPE;
        SceneView2.decodedNames[1] = "java/lang/Integer";
        SceneView2.resolvedCache[2] = "";
        SceneView2.resolvedCache[3] = "";
        SceneView2.resolvedCache[4] = "";
    }

    /**
     * Matches on name, return type, parameter count and each parameter type, comparing types by
     * identity, and returns the first match in getDeclaredMethods order, or null. Inherited
     * methods are not searched here. paramTypes must have at least count entries.
     */
    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int count, Class[] paramTypes) {
        for (Method candidate : owner.getDeclaredMethods()) {
            if (!candidate.getName().equals(name)) continue;
            if (candidate.getReturnType() != returnType) continue;
            Class[] actual = candidate.getParameterTypes();
            if (actual.length != count) continue;
            boolean matches = true;
            int idx = 0;
            while (idx < count) {
                if (actual[idx] != paramTypes[idx]) {
                    matches = false;
                    break;
                }
                ++idx;
            }
            if (!matches) continue;
            return candidate;
        }
        return null;
    }

    /**
     * Checks the class itself, then each superinterface depth-first in getInterfaces order, and
     * returns the first match.
     */
    private static Method findInterfaceMethod(Class owner, String name, Class returnType, int count, Class[] paramTypes) {
        Method found = SceneView2.findDeclaredMethod(owner, name, returnType, count, paramTypes);
        if (found != null) {
            return found;
        }
        Class[] parents = owner.getInterfaces();
        if (parents != null) {
            for (int i = 0; i < parents.length; ++i) {
                found = SceneView2.findInterfaceMethod(parents[i], name, returnType, count, paramTypes);
                if (found == null) continue;
                return found;
            }
        }
        return null;
    }

    /**
     * The decoded text holds fields separated by char 8: the owner handle, the method name, then
     * one handle per type, each followed by a separator. The last type is the return type. For
     * example, owner, name, T1, T2, R with trailing separators gives paramCount 3, so there are
     * two parameter types and the return type is R.
     */
    private static Method resolveMethod(long handle) {
        int slot = SceneView2.decodeSlot(handle);
        Object raw = resolvedCache[slot];
        if (raw instanceof String) {
            String sig = decodedNames[slot];
            int data = 0;
            int next = sig.indexOf(8, data);
            // Handles inside the text are base-36 longs that name other slots, so resolving a
            // method also resolves, and caches, its classes.
            Class current = SceneView2.resolveClass(Long.parseLong(sig.substring(data, next), 36));
            data = next + 1;
            next = sig.indexOf(8, data);
            String methodName = sig.substring(data, next);
            data = next;
            int paramCount = -1;
            // Counts separators from the one after the name; each one that has another separator
            // after it adds one type field.
            do {
                ++paramCount;
                ++data;
            } while ((data = sig.indexOf(8, data)) > -1);
            Class[] paramTypes = new Class[paramCount - 1];
            Class retType = null;
            int j = 0;
            data = next + 1;
            // Every type is parsed into retType, but only the first paramCount - 1 are kept as
            // parameters, so the value left in retType after the loop is the return type.
            while (j < paramCount) {
                next = sig.indexOf(8, data);
                retType = SceneView2.resolveClass(Long.parseLong(sig.substring(data, next), 36));
                if (j < paramTypes.length) {
                    paramTypes[j] = retType;
                }
                data = next + 1;
                ++j;
            }
            Class owner = current;
            // First pass: declared methods of the owner and then each superclass up to
            // java.lang.Object. A null superclass resolves a fixed handle and ends this pass.
            while (true) {
                Method found = SceneView2.findDeclaredMethod(owner, methodName, retType, paramTypes.length, paramTypes);
                if (found != null) {
                    resolvedCache[slot] = found;
                    return found;
                }
                if (owner.getName().equals("java.lang.Object")) break;
                owner = owner.getSuperclass();
                if (owner != null) continue;
                SceneView2.resolveClass(258240658841265L);
                break;
            }
            // Second pass: the interfaces of each class in the same chain, searched depth-first
            // through findInterfaceMethod.
            owner = current;
            while (true) {
                Class[] parents;
                if ((parents = owner.getInterfaces()) != null) {
                    for (int i = 0; i < parents.length; ++i) {
                        Method found2 = SceneView2.findInterfaceMethod(parents[i], methodName, retType, paramTypes.length, paramTypes);
                        if (found2 == null) continue;
                        resolvedCache[slot] = found2;
                        return found2;
                    }
                }
                if (owner.getName().equals("java.lang.Object")) break;
                owner = owner.getSuperclass();
                if (owner != null) continue;
                owner = SceneView2.resolveClass(258240658841265L);
            }
            // Reached only when neither pass matches; the slot keeps its String, so a later call
            // tries again.
            StringBuffer buf = new StringBuffer();
            buf.append("NoSuchMethodException in ").append(current.getName()).append(' ').append(retType.getName()).append(' ').append(methodName).append('(');
            int k = 0;
            while (k < paramTypes.length) {
                buf.append(paramTypes[k].getName());
                if (++k < paramTypes.length) {
                    buf.append(", ");
                }
            }
            buf.append(')');
            throw new RuntimeException(buf.toString());
        }
        return (Method)raw;
    }

    /**
     * Returns the first declared field with this name whose type is identical to type, or null.
     */
    private static Field findDeclaredField(Class owner, String name, Class type) {
        for (Field candidate : owner.getDeclaredFields()) {
            if (!candidate.getName().equals(name)) continue;
            if (candidate.getType() != type) continue;
            return candidate;
        }
        return null;
    }

    /**
     * Searches the class and then its superinterfaces depth-first, which is where interface
     * constants live.
     */
    private static Field findInterfaceField(Class owner, String name, Class type) {
        Field found = SceneView2.findDeclaredField(owner, name, type);
        if (found != null) {
            return found;
        }
        Class[] parents = owner.getInterfaces();
        if (parents != null) {
            for (int i = 0; i < parents.length; ++i) {
                found = SceneView2.findInterfaceField(parents[i], name, type);
                if (found == null) continue;
                return found;
            }
        }
        return null;
    }

    /**
     * The decoded text is owner handle, separator, field name, separator, type handle, with no
     * trailing separator, so the type is read to the end of the string.
     */
    private static Field resolveField(long handle) {
        int slot = SceneView2.decodeSlot(handle);
        Object raw = resolvedCache[slot];
        if (raw instanceof String) {
            String array = decodedNames[slot];
            int start = 0;
            int end = array.indexOf(8, start);
            Class current = SceneView2.resolveClass(Long.parseLong(array.substring(start, end), 36));
            start = end + 1;
            end = array.indexOf(8, start);
            String name = array.substring(start, end);
            start = end + 1;
            Class<?> type = SceneView2.resolveClass(Long.parseLong(array.substring(start), 36));
            Class owner = current;
            // At each class in the chain, declared fields are checked before that class's
            // interfaces, and only then does the search move to the superclass.
            while (true) {
                Field field = SceneView2.findDeclaredField(owner, name, type);
                if (field != null) {
                    resolvedCache[slot] = field;
                    return field;
                }
                Class[] parents = owner.getInterfaces();
                if (parents != null) {
                    for (int i = 0; i < parents.length; ++i) {
                        Field found = SceneView2.findInterfaceField(parents[i], name, type);
                        if (found == null) continue;
                        resolvedCache[slot] = found;
                        return found;
                    }
                }
                // Running out of classes at java.lang.Object throws, and the slot keeps its
                // String.
                if (owner.getName().equals("java.lang.Object")) {
                    StringBuffer buf = new StringBuffer();
                    buf.append("NoSuchFieldException in ").append(current.getName()).append(' ').append(type.getName())
                            .append(' ').append(name);
                    throw new RuntimeException(buf.toString());
                }
                owner = owner.getSuperclass();
                if (owner == null) {
                    owner = SceneView2.resolveClass(258240658841265L);
                }
            }
        }
        return (Field)raw;
    }

    /**
     * Immutable result of a one-time link, either a value or the LinkageError that linking raised.
     * Cells 0, 2-4 and 6-10 hold text call sites, cell 1 the string bootstrap handle and cell 5
     * the dispatch bootstrap handle.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(11);
        final Object value;
        final LinkageError error;
        CallSiteLinkage(Object v, LinkageError e) { value = v; error = e; }

        /**
         * Stores only into an empty cell and then returns whatever the cell holds, so racing
         * threads all use the first result. A stored failure is kept, and later calls rethrow it
         * without retrying.
         */
        static CallSiteLinkage keep(int slot, Object v, LinkageError e) {
            cells.compareAndSet(slot, null, new CallSiteLinkage(v, e));
            return cells.get(slot);
        }

        Object get() { if (error != null) throw error; return value; }

        /**
         * args[2] must be the expected MethodType. The bootstrap result must be a CallSite whose
         * target has exactly that type; Errors pass through and other throwables are wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bsm, Object... args) {
            try {
                Object r = bsm.invokeWithArguments(args);
                if (!(r instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite)r).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return r;
            } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }

        /**
         * Requires a bootstrap taking at least two parameters with a Lookup first, and casts its
         * result through identity on the class in args[2].
         */
        static Object constant(MethodHandle bsm, Object... args) {
            try {
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)args[2]).invoke(bsm.invokeWithArguments(args));
            } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }

        /**
         * Returns an existing LinkageError cause as is. Otherwise it maps IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException to the matching Error and anything else
         * to IncompatibleClassChangeError, with the cause set to the original cause or, if there
         * is none, the exception.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError)e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Rethrows any throwable, checked ones included, without declaring it; the
         * RuntimeException return type lets callers write throw pass(t).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
    }

    public static Component2[] getPools() {
        return pools;
    }

    public static void setPools(Component2[] pools) {
        SceneView2.pools = pools;
    }

    /**
     * Caches in cell 5 the static handle whose type is dispatchSiteType, recording a lookup
     * failure so that every later call rethrows it.
     */
    private static MethodHandle lookupDispatchBootstrap() {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(5);
        if (cell == null) {
            try {
                java.lang.invoke.MethodHandle h =
                        java.lang.invoke.MethodHandles.lookup().findStatic(SceneView2.class, "", dispatchSiteType());
                cell = CallSiteLinkage.keep(5, h, null);
            } catch (ReflectiveOperationException e) {
                cell = CallSiteLinkage.keep(5, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                cell = CallSiteLinkage.keep(5, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) cell.get();
    }

    /**
     * Must stay in step with bootstrapDispatch's parameter list and return type, or the lookup in
     * lookupDispatchBootstrap fails.
     */
    private static MethodType dispatchSiteType() {
        Class[] args = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.invoke.MutableCallSite.class, String.class, java.lang.invoke.MethodType.class, java.lang.Object[].class};
        return java.lang.invoke.MethodType.methodType((Class)java.lang.Object.class, (Class[])args);
    }

    /**
     * Same caching as lookupDispatchBootstrap, in cell 1, for the bootstrap of type bootstrapType
     * that builds the text call sites.
     */
    private static MethodHandle lookupStringBootstrap() {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(1);
        if (cell == null) {
            try {
                java.lang.invoke.MethodHandle h =
                        java.lang.invoke.MethodHandles.lookup().findStatic(SceneView2.class, "", bootstrapType());
                cell = CallSiteLinkage.keep(1, h, null);
            } catch (ReflectiveOperationException e) {
                cell = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                cell = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) cell.get();
    }

    /**
     * The first call links a call site through the string bootstrap and caches it in cell 0; each
     * call then uses invokeExact, so the arguments must stay an int and a long and the result is
     * cast to String. Throwables from the target are rethrown unchanged.
     */
    private static String confirmMessagePrefix(int id, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(0);
        if (cell == null) {
            try {
                java.lang.invoke.MethodHandle bsm = lookupStringBootstrap();
                java.lang.Object site = CallSiteLinkage.site(bsm, java.lang.invoke.MethodHandles.lookup(), "", stringSiteType());
                cell = CallSiteLinkage.keep(0, site, null);
            } catch (LinkageError e) {
                cell = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable _t) {
            throw CallSiteLinkage.pass(_t);
        }
    }

    /**
     * Same pattern as confirmMessagePrefix, cached in cell 2; each text needs its own cell, since
     * a shared cell would return another text's call site.
     */
    private static String confirmMessageSuffix(int id, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(2);
        if (cell == null) {
            try {
                java.lang.invoke.MethodHandle bsm = lookupStringBootstrap();
                java.lang.Object site = CallSiteLinkage.site(bsm, java.lang.invoke.MethodHandles.lookup(), "", stringSiteType());
                cell = CallSiteLinkage.keep(2, site, null);
            } catch (LinkageError e) {
                cell = CallSiteLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable _t) {
            throw CallSiteLinkage.pass(_t);
        }
    }

    /**
     * Same pattern, cached in cell 3.
     */
    private static String confirmDetailText(int id, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(3);
        if (cell == null) {
            try {
                java.lang.invoke.MethodHandle bsm = lookupStringBootstrap();
                java.lang.Object site = CallSiteLinkage.site(bsm, java.lang.invoke.MethodHandles.lookup(), "", stringSiteType());
                cell = CallSiteLinkage.keep(3, site, null);
            } catch (LinkageError e) {
                cell = CallSiteLinkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable _t) {
            throw CallSiteLinkage.pass(_t);
        }
    }

    /**
     * Same pattern, cached in cell 4.
     */
    private static String confirmButtonText(int id, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(4);
        if (cell == null) {
            try {
                java.lang.invoke.MethodHandle bsm = lookupStringBootstrap();
                java.lang.Object site = CallSiteLinkage.site(bsm, java.lang.invoke.MethodHandles.lookup(), "", stringSiteType());
                cell = CallSiteLinkage.keep(4, site, null);
            } catch (LinkageError e) {
                cell = CallSiteLinkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable _t) {
            throw CallSiteLinkage.pass(_t);
        }
    }

    /**
     * Same pattern, cached in cell 8.
     */
    private static String sidebarHeaderText(int id, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(8);
        if (cell == null) {
            try {
                java.lang.invoke.MethodHandle bsm = lookupStringBootstrap();
                java.lang.Object site = CallSiteLinkage.site(bsm, java.lang.invoke.MethodHandles.lookup(), "", stringSiteType());
                cell = CallSiteLinkage.keep(8, site, null);
            } catch (LinkageError e) {
                cell = CallSiteLinkage.keep(8, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable _t) {
            throw CallSiteLinkage.pass(_t);
        }
    }

    /**
     * The (int, long) -> String shape must match each invokeExact call exactly, or the call throws
     * WrongMethodTypeException.
     */
    private static MethodType stringSiteType() {
        Class[] args = {Integer.TYPE, Long.TYPE};
        return MethodType.methodType((Class)java.lang.String.class, (Class[])args);
    }

    /**
     * Lookup, name and type in, CallSite out: the standard bootstrap shape that
     * CallSiteLinkage.site expects.
     */
    private static MethodType bootstrapType() {
        Class[] args = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class};
        return java.lang.invoke.MethodType.methodType((Class)java.lang.invoke.CallSite.class, (Class[])args);
    }

    /**
     * Same pattern, cached in cell 7; it is called from the constructor, so a linking failure here
     * stops construction.
     */
    private static String openButtonText(int id, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(7);
        if (cell == null) {
            try {
                java.lang.invoke.MethodHandle bsm = lookupStringBootstrap();
                java.lang.Object site = CallSiteLinkage.site(bsm, java.lang.invoke.MethodHandles.lookup(), "", stringSiteType());
                cell = CallSiteLinkage.keep(7, site, null);
            } catch (LinkageError e) {
                cell = CallSiteLinkage.keep(7, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable _t) {
            throw CallSiteLinkage.pass(_t);
        }
    }

    /**
     * Same pattern, cached in cell 6.
     */
    private static String editLogPrefix(int id, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(6);
        if (cell == null) {
            try {
                java.lang.invoke.MethodHandle bsm = lookupStringBootstrap();
                java.lang.Object site = CallSiteLinkage.site(bsm, java.lang.invoke.MethodHandles.lookup(), "", stringSiteType());
                cell = CallSiteLinkage.keep(6, site, null);
            } catch (LinkageError e) {
                cell = CallSiteLinkage.keep(6, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable _t) {
            throw CallSiteLinkage.pass(_t);
        }
    }

    /**
     * Returns its argument unchanged.
     */
    private static RenderException unwrap(RenderException wrapper) {
        return wrapper;
    }

    /**
     * Same pattern, cached in cell 10.
     */
    private static String titleText(int id, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(10);
        if (cell == null) {
            try {
                java.lang.invoke.MethodHandle bsm = lookupStringBootstrap();
                java.lang.Object site = CallSiteLinkage.site(bsm, java.lang.invoke.MethodHandles.lookup(), "", stringSiteType());
                cell = CallSiteLinkage.keep(10, site, null);
            } catch (LinkageError e) {
                cell = CallSiteLinkage.keep(10, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable _t) {
            throw CallSiteLinkage.pass(_t);
        }
    }

    /**
     * Same pattern, cached in cell 9.
     */
    private static String headerSlotText(int id, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(9);
        if (cell == null) {
            try {
                java.lang.invoke.MethodHandle bsm = lookupStringBootstrap();
                java.lang.Object site = CallSiteLinkage.site(bsm, java.lang.invoke.MethodHandles.lookup(), "", stringSiteType());
                cell = CallSiteLinkage.keep(9, site, null);
            } catch (LinkageError e) {
                cell = CallSiteLinkage.keep(9, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable _t) {
            throw CallSiteLinkage.pass(_t);
        }
    }

    /** Creates a call site whose first call resolves its real target through the dispatch bootstrap. */
    private static CallSite linkSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        // The target is the dispatch bootstrap with lookup, site, name and type bound in front and
        // all call arguments collected into an Object[]. explicitCastArguments then adapts it to
        // type, so the first call lands in bootstrapDispatch.
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(lookupDispatchBootstrap()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
                    .append(type.toString()).toString(), e);
        }
    }

    /**
     * The last collected argument must be the boxed long handle. The resolved handle replaces the
     * site's target, so later calls skip this method, and this first call is completed by
     * spreading args into it.
     */
    private static Object bootstrapDispatch(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.invoke.MutableCallSite site, String name, java.lang.invoke.MethodType type, Object[] args) {
        try {
            long handle = (Long) args[args.length - 1];
            MethodHandle resolved = resolveHandle(lookup, site, name, type, handle);
            site.setTarget(MethodHandles.explicitCastArguments(resolved, type));
            return (Object) resolved.asSpreader(Object[].class, args.length).invoke(args);
        }
        catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    /**
     * The first char of kind picks the member form. The first four tags make a getter, a setter, a
     * static getter or a static setter; for methods, one tag is virtual, one static, and any other
     * is a special call with owner as caller.
     */
    private static MethodHandle resolveHandle(java.lang.invoke.MethodHandles.Lookup callerLookup, java.lang.invoke.MutableCallSite site, String kind, java.lang.invoke.MethodType callType, long handle) {
        char tag = kind.charAt(0);
        MethodHandle raw;
        Method method = null;
        Field field = null;
        try {
            if (tag == '\u00a5' || tag == '\u00c7' || tag == 'B' || tag == '\u00e0') {
                field = SceneView2.resolveField(handle);
                Class owner = field.getDeclaringClass();
                String name = field.getName();
                Class javaClass = field.getType();
                raw = tag == '\u00a5' ? callerLookup.findGetter(owner, name, javaClass) : (tag == '\u00c7' ? callerLookup.findSetter(owner, name, javaClass) : (tag == 'B' ? callerLookup.findStaticGetter(owner, name, javaClass) : callerLookup.findStaticSetter(owner, name, javaClass)));
            } else {
                method = SceneView2.resolveMethod(handle);
                Class owner = method.getDeclaringClass();
                String name = method.getName();
                MethodType javaType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                raw = tag == '\u00e3' ? callerLookup.findVirtual(owner, name, javaType) : (tag == '\u00c1' ? callerLookup.findStatic(owner, name, javaType) : callerLookup.findSpecial(owner, name, javaType, owner));
            }
            // The call site type ends with the long handle, which the member does not take, so
            // that position is dropped. For example, a getter (Object)int becomes (Object,
            // long)int.
            return MethodHandles.dropArguments(raw, callType.parameterCount() - 1, Long.TYPE);
        }
        catch (Exception e) {
            // The message names the exception class, whichever member was resolved (or null), and
            // the exception text; the original exception is not kept as cause.
            StringBuilder msg = new StringBuilder();
            msg.append(e.getClass().getName()).append(" : ");
            msg.append(field != null ? field.toString() : (method != null ? method.toString() : " null "));
            msg.append(" : ").append(e.toString());
            throw new RuntimeException(msg.toString());
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T) t;
    }

}
