/*
 * A dashboard gauge panel that shows a text label near its right edge and switches a set of child
 * layers on and off with one enabled flag. setEnabled stores the flag and then calls refresh(),
 * which pushes it to every layer and relayouts the holder; draw() reads the same flag to colour
 * the label. The rest of the class links calls at runtime. Encoded long keys pick slots in two
 * shared static tables, each slot's text is decoded into a class, method or field spec, and
 * reflective lookups turn that spec into method handles that are installed on mutable call sites.
 * Lookups and their failures are cached, so later calls skip resolution.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Named, switchable panel.
 */
public class ThemedPanel extends LabelledGauge {

    /**
     * The initializer runs only after the LabelledGauge constructor returns, so the field is still
     * null during that super call. The label's initial text comes from decodeString.
     */
    private TextLabel2 renderer = new TextLabel2(decodeString(8973, 318760768200195L));

    /**
     * Decoded text per slot, filled lazily by slotIndex. Slot 1 is preset by initTables.
     */
    private static final String[] nameCache = new String[5];

    /**
     * Layers registered through addLayers, in insertion order. refresh() and addLayers iterate
     * over this list.
     */
    private List<Component2> layers = new ArrayList<>();

    /**
     * Read and written only through readEnabled/writeEnabled.
     */
    private boolean enabled;

    /**
     * Per-slot resolution state. A String entry means the slot is unresolved. Once resolved, the
     * entry is replaced by the loaded Class, Method or Field, and later lookups return that object
     * directly.
     */
    private static final Object[] resolved = new Object[5];

    static {
        // Runs once at class initialisation, so the slot tables are filled before any instance
        // exists or any lookup runs.
        initTables();
    }

    /**
     * Constructor
     *
     * @param item  {@link DragNode}
     * @param name  Name of dashboard item
     * @param measurement
     */
    public ThemedPanel(DragNode item, String name, String measurement) {
        // Delegates with a dataStore of 1.0.
        this(item, name, measurement, 1.0);
    }

    /**
     * Constructor
     *
     * @param item
     *            {@link DragNode}
     * @param name
     *            Name of dashboard item
     * @param measurement
     * @param dataStore
     */
    public ThemedPanel(DragNode item, String name, String measurement, double dataStore) {
        // The renderer is created only after this call returns.
        super(item, name, measurement, dataStore);
        // The listener receives this panel, so renderer events can reach it.
        renderer.addListener(new ChangeListener4(this));
        // Registers the renderer as a child component. It is then drawn and positioned by draw().
        addComponents(new Component2[]{renderer});
    }

    /**
     * @return the renderer
     */
    public TextLabel2 getRenderer() {
        return renderer;
    }

    /**
     * Returns its argument unchanged, so the catch blocks that use it rethrow the same
     * RenderException.
     */
    private static RenderException wrapError(RenderException main) {
        return main;
    }

    /**
     * @return whether the panel is switched on
     * @see #setEnabled(boolean)
     */
    public boolean isEnabled() {
        // Reads the flag through the static accessor rather than the field.
        return readEnabled(this);
    }

    /**
     * Switches the panel and refreshes its layers.
     *
     * @param value
     * @see #isEnabled()
     */
    public void setEnabled(boolean value) {
        // The flag must be written before refresh(), because refresh() reads it back to set every
        // layer's active state.
        writeEnabled(this, value);
        refresh();
    }

    /**
     * Refresh Gauge
     */
    public void refresh() {
        // Every registered layer gets the same active state as the panel. With no layers, only the
        // layout update runs.
        for (Component2 layer : layers) {
            layer.setActive(readEnabled(this));
        }
        // Relayout after the active states change, so hidden or shown layers are laid out again.
        getHolder().updateLayout();
    }

    @Override
    public void draw() {
        // The superclass draws first. The label's colour, position and text are updated
        // afterwards.
        try {
            super.draw();
            TextLabel2 renderer = this.renderer;
            Color fillColor;
            // Enabled panels fill the label with the accent colour. Disabled ones pass null to
            // setFillColor.
            if (readEnabled(this)) {
                fillColor = Palette.ACCENT;
            } else {
                fillColor = null;
            }
            renderer.setFillColor(fillColor);
            TextLabel2 renderer2 = this.renderer;
            // The label's x position is measured from the right edge: 12.5 is taken off first,
            // then another 16. For example, left 100 and width 200 give 287.5, then 271.5.
            double double1 = getLeft() + getWidth() - 12.5;
            {
                double1 = (double1 - 8 * 2);
            }
            renderer2.setX(double1);
            // Title and measurement are copied in on every draw, so later changes to either show
            // up on the next repaint.
            this.renderer.setText(getTitle());
            this.renderer.setDescription(getMeasurement());
        } catch (RenderException m) {
            throw ThemedPanel.wrapError(m);
        }
    }

    /**
     * Adds layers to the container and resets the look of all layers.
     *
     * @param layers
     * @see #refresh()
     */
    public void addLayers(Component2... layers) {
        try {
            // New layers go to the holder first and are then appended to the local list. The reset
            // loop below walks the whole list, earlier layers included.
            getHolder().addChildren(layers);
            this.layers.addAll(Arrays.asList(layers));
            // Every layer, old or new, is set to background colour, unselected and inactive.
            // Layers stay inactive until refresh() or setEnabled runs.
            for (Component2 layer : this.layers) {
                layer.setColor(Palette.BACKGROUND);
                layer.setSelected(false);
                layer.setActive(false);
                layer.setColor(Palette.BACKGROUND);
                // Only layers whose node is a ConfigItem with a non-null value get the darker
                // shade. All others keep the plain background.
                if (!(layer.getNode() instanceof ConfigItem)) {
                    continue;
                }
                if (((ConfigItem<?, ?>) layer.getNode()).getValue() == null) {
                    continue;
                }
                layer.setColor(Palette.BACKGROUND.darker());
            }
        } catch (RenderException m) {
            throw ThemedPanel.wrapError(m);
        }
    }

    /**
     * The unchecked cast to T lets any Throwable, checked ones included, escape without a throws
     * clause. The RuntimeException return type lets callers write "throw rethrow(e)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Returns the string produced by the call site cached in cell 0 for the pair (n, k). The first
     * call builds the site; later calls reuse it.
     */
    private static String decodeString(int n, long k) {
        CallLinkage o;
        // A null cell means no attempt yet. After the first attempt the cell holds either the site
        // or the LinkageError it raised.
        o = CallLinkage.cells.get(0);
        if (o == null) {
            try {
                // The call site is built by invoking the bootstrap handle with this class's
                // lookup, a name and decodeType(). CallLinkage.site checks that the result is a
                // CallSite whose target has exactly that type.
                o = CallLinkage.keep(0,
                                     CallLinkage.site(bootstrapHandle(),
                                                      MethodHandles.lookup(),
                                                      "",
                                                      decodeType()),
                                     null);
            } catch (LinkageError e) {
                // A linkage failure is cached too, so each later call rethrows the same error from
                // o.get() instead of retrying.
                o = CallLinkage.keep(0, null, e);
            }
        }


        try {
            // invokeExact needs the exact (int, long)String shape, which decodeType() guarantees
            // and site() verified.
            return (String) ((CallSite) o.get()).getTarget().invokeExact(n, k);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Lazily finds a static method of this class with bootstrapType()'s signature and caches it in
     * cell 1.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage o;
        o = CallLinkage.cells.get(1);
        if (o == null) {
            try {
                // Cell 1 is written once through compareAndSet. If threads race, every caller gets
                // the stored winner.
                o = CallLinkage.keep(1,
                                     MethodHandles.lookup()
                                                  .findStatic(ThemedPanel.class,
                                                              "",
                                                              bootstrapType()),
                                     null);
            } catch (ReflectiveOperationException r) {
                // Reflective lookup failures are mapped to the matching LinkageError before
                // caching, so get() can throw them unchecked.
                o = CallLinkage.keep(1, null, CallLinkage.failure(r));
            } catch (LinkageError e) {
                o = CallLinkage.keep(1, null, e);
            }
        }


        // Throws the cached LinkageError if the lookup failed.
        return (MethodHandle) o.get();
    }

    /**
     * The (Lookup, String, MethodType)CallSite shape that call-site bootstrap methods use.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameterArray = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameterArray);
    }

    /**
     * The (int, long)String type of the call site used by decodeString.
     */
    private static MethodType decodeType() {
        Class<?>[] parameterArray = {int.class, long.class};
        return MethodType.methodType(String.class, parameterArray);
    }

    /**
     * Same lazy, cached lookup as bootstrapHandle, but in cell 2 and for invokeType()'s signature.
     * makeCallSite uses it.
     */
    private static MethodHandle invokeHandle() {
        CallLinkage o;
        o = CallLinkage.cells.get(2);
        if (o == null) {
            try {
                o = CallLinkage.keep(2,
                                     MethodHandles.lookup()
                                                  .findStatic(ThemedPanel.class,
                                                              "",
                                                              invokeType()),
                                     null);
            } catch (ReflectiveOperationException r) {
                o = CallLinkage.keep(2, null, CallLinkage.failure(r));
            } catch (LinkageError e) {
                o = CallLinkage.keep(2, null, e);
            }
        }


        return (MethodHandle) o.get();
    }

    /**
     * Matches bootstrap's parameter list: lookup, the mutable site to relink, name, type and the
     * collected arguments.
     */
    private static MethodType invokeType() {
        Class<?>[] parameterArray = {MethodHandles.Lookup.class,
                                     MutableCallSite.class,
                                     String.class,
                                     MethodType.class,
                                     Object[].class};
        return MethodType.methodType(Object.class, parameterArray);
    }

    /**
     * Returns the Class for a slot, loading it by the slot's decoded name the first time and
     * caching it.
     */
    private static Class loadClass(long encoded) {
        Object resolved;
        int slot;
        // slotIndex also decodes the slot's text into nameCache if needed, so nameCache[slot] is
        // ready below.
        slot = ThemedPanel.slotIndex(encoded);
        resolved = ThemedPanel.resolved[slot];
        try {
            // Only a String entry triggers loading. Slot 1 is preset to int.class, so a key for
            // slot 1 returns it directly without Class.forName.
            if (resolved instanceof String) {
                resolved = Class.forName(ThemedPanel.nameCache[slot]);
                ThemedPanel.resolved[slot] = resolved;
                return (Class) resolved;
            }
        } catch (Exception ex) {
            // Load failures become a RuntimeException that carries only the original exception's
            // text.
            throw new RuntimeException(ex.toString());
        }
        return (Class) resolved;
    }

    /**
     * Turns a slot's spec into a Method. It searches the class chain first, then every interface
     * reachable from it, and caches the result in the slot.
     */
    private static Method resolveMethod(long encoded) {
        Object resolved;
        StringBuilder thrown;
        Class declaringClass;
        Class returnType, c;
        int argCount, cursor, next, i;
        Class[] paramTypes;
        String methodName;
        Method method;

        int slot = ThemedPanel.slotIndex(encoded);
        resolved = ThemedPanel.resolved[slot];
        if (resolved instanceof String) {
            String spec = ThemedPanel.nameCache[slot];

            // Spec layout: declaring-class key in base 36, '\b', method name, '\b', then base-36
            // type keys, each ending with '\b'. The last type key is the return type.
            cursor = spec.indexOf('\b');
            declaringClass = ThemedPanel.loadClass(Long.parseLong(spec.substring(0, cursor), 36));
            cursor++;

            next = spec.indexOf('\b', cursor);
            methodName = spec.substring(cursor, next);

            {
                /* Count the type entries after the name (parameter types, then the return type) */
                int entryCount = -1;
                // Counts the '\b' terminators after the name. For two parameters plus a return
                // type there are three, so entryCount is 3.
                int scan = next;
                do {
                    entryCount++;
                    scan++;
                } while ((scan = spec.indexOf('\b', scan)) > -1);
                argCount = entryCount;
                cursor = next + 1;
            }
            // One type entry is the return type. In the example above, argCount becomes 2.
            argCount -= 1;
            paramTypes = new Class[argCount];
            returnType = null;
            // Runs argCount + 1 times. The first argCount keys fill paramTypes, and the final key
            // is left in returnType.
            for (i = 0; i < argCount + 1; i++) {
                next = spec.indexOf('\b', cursor);
                long k = Long.parseLong(spec.substring(cursor, next), 36);
                returnType = ThemedPanel.loadClass(k);
                if (i < argCount) {
                    paramTypes[i] = returnType;
                }
                cursor = next + 1;
            }


            {
                // First pass: methods declared directly on the class and each superclass, up to
                // Object.
                c = declaringClass;
                do {

                    method = ThemedPanel.findDeclaredMethod(c, methodName, returnType, argCount, paramTypes);
                    if (method != null) {
                        ThemedPanel.resolved[slot] = method;
                        return method;
                    }
                    // Comparing by name stops the walk at Object.
                    if (c.getName().equals("java.lang.Object")) {
                        break;
                    }
                    c = c.getSuperclass();
                    // When there is no superclass, as for an interface, the fixed key's class is
                    // loaded and the class pass ends.
                    if (c == null) {
                        c = ThemedPanel.loadClass(241254246369093L);
                        break;
                    }
                } while (true);
            }


            /* Walk interface hierarchy */
            boolean result = true;
            // Second pass: climbs the same chain again and searches each class's interfaces
            // depth-first through findInheritedMethod.
            c = declaringClass;
            do {
                Class[] interfaces;
                interfaces = c.getInterfaces();
                if (interfaces != null) {
                    for (i = 0; i < interfaces.length; i++) {
                        Class iface = interfaces[i];
                        method = ThemedPanel.findInheritedMethod(iface, methodName, returnType, argCount, paramTypes);
                        if (method != null) {
                            ThemedPanel.resolved[slot] = method;
                            return method;
                        }
                    }
                }
                if (c.getName().equals("java.lang.Object")) {
                    break;
                }
                c = c.getSuperclass();
                if (c == null) {
                    c = ThemedPanel.loadClass(241254246369093L);
                }
            } while (result);


            // No match in either pass. The error lists the class, return type, name and parameter
            // types so the missing signature can be identified.
            thrown = new StringBuilder();
            thrown.append("NoSuchMethodException in ")
                  .append(declaringClass.getName())
                  .append(' ')
                  .append(returnType.getName())
                  .append(' ')
                  .append(methodName)
                  .append('(');
            for (i = 0; i < argCount; i++) {
                thrown.append(paramTypes[i].getName());
                if (i + 1 < argCount) {
                    thrown.append(", ");
                }
            }
            thrown.append(')');
            throw new RuntimeException(thrown.toString());
        }

        // Already resolved: the slot holds the Method cached by an earlier call.
        return (Method) resolved;
    }

    /**
     * Like resolveMethod, but the spec is class key, '\b', field name, '\b', then one type key
     * that runs to the end of the string.
     */
    private static Field resolveField(long encoded) {
        Object resolved;
        StringBuilder thrown;
        Class declaringClass;
        Class type;
        String fieldName;
        Field field;
        int cursor, next;
        Class[] interfaces;
        int i;
        int slot = ThemedPanel.slotIndex(encoded);
        resolved = ThemedPanel.resolved[slot];
        if (resolved instanceof String) {
            String spec = ThemedPanel.nameCache[slot];

            // The class key sits before the first '\b'. next++ then skips the '\b' after the name
            // to reach the type key.
            cursor = spec.indexOf('\b');
            declaringClass = ThemedPanel.loadClass(Long.parseLong(spec.substring(0, cursor), 36));
            cursor++;

            next = spec.indexOf('\b', cursor);
            fieldName = spec.substring(cursor, next);
            next++;

            long k = Long.parseLong(spec.substring(next), 36);
            type = ThemedPanel.loadClass(k);

            {
                /* Walk class hierarchy */
                boolean result = true;
                // At each level it checks the class's own fields first, then its interfaces
                // recursively, then moves to the superclass. The first exact name-and-type match
                // wins.
                Class c = declaringClass;
                do {

                    field = ThemedPanel.findDeclaredField(c, fieldName, type);
                    if (field != null) {
                        ThemedPanel.resolved[slot] = field;
                        return field;
                    }
                    interfaces = c.getInterfaces();
                    if (interfaces != null) {
                        for (i = 0; i < interfaces.length; i++) {
                            Class iface = interfaces[i];
                            field = ThemedPanel.findInheritedField(iface, fieldName, type);
                            if (field != null) {
                                ThemedPanel.resolved[slot] = field;
                                return field;
                            }
                        }
                    }
                    // The walk ends after Object has been checked. A null superclass switches to
                    // the fixed key's class and keeps going.
                    if (c.getName().equals("java.lang.Object")) {
                        break;
                    }
                    c = c.getSuperclass();
                    if (c == null) {
                        c = ThemedPanel.loadClass(241254246369093L);
                    }
                } while (result);

                // Reached only when the loop breaks without a match.
                thrown = new StringBuilder();
                thrown.append("NoSuchFieldException in ")
                      .append(declaringClass.getName())
                      .append(' ')
                      .append(type.getName())
                      .append(' ')
                      .append(fieldName);
                throw new RuntimeException(thrown.toString());
            }

        }

        return (Field) resolved;
    }

    /**
     * Depth-first search: the class or interface itself first, then each superinterface in
     * getInterfaces() order. It returns the first match or null.
     */
    private static Method findInheritedMethod(Class declaringClass, String methodName, Class returnType, int argCount,
                                              Class[] paramTypes) {
        Method method = findDeclaredMethod(declaringClass, methodName, returnType, argCount, paramTypes);
        if (method != null) {
            return method;
        }
        Class[] interfaces = declaringClass.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Class iface = interfaces[i];
                method = findInheritedMethod(iface, methodName, returnType, argCount, paramTypes);
                if (method != null) {
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * Matches by name, the exact return type (compared with ==) and the exact parameter types in
     * order. It returns the first such method in getDeclaredMethods() order.
     */
    private static Method findDeclaredMethod(Class declaringClass, String methodName, Class returnType, int argCount,
                                             Class[] paramTypes) {
        Method[] declaredMethods = declaringClass.getDeclaredMethods();
        for (Method method : declaredMethods) {
            if (method.getName().equals(methodName)) {
                Class[] parameterTypes = method.getParameterTypes();
                // Checking the count first ensures paramTypes[i] is never read past argCount.
                if (method.getReturnType() == returnType && parameterTypes.length == argCount) {
                    boolean match = true;
                    for (int i = 0; i < argCount; i++) {
                        if (parameterTypes[i] != paramTypes[i]) {
                            match = false;
                            break;
                        }
                    }
                    if (match) {
                        return method;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Field counterpart of findInheritedMethod: the type's own fields, then each superinterface
     * recursively.
     */
    private static Field findInheritedField(Class declaringClass, String fieldName, Class type) {
        Field field = findDeclaredField(declaringClass, fieldName, type);
        if (field != null) {
            return field;
        }
        Class[] interfaces = declaringClass.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Class iface = interfaces[i];
                field = findInheritedField(iface, fieldName, type);
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * Requires both the name and the exact declared type to match.
     */
    private static Field findDeclaredField(Class declaringClass, String fieldName, Class type) {
        Field[] declaredFields = declaringClass.getDeclaredFields();
        for (Field field : declaredFields) {
            if (field.getName().equals(fieldName) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    /**
     * Maps a key to its slot and makes sure that slot's text is decoded into nameCache. It returns
     * the slot in every case.
     */
    private static int slotIndex(long encoded) {
        // The bits from 46 up give the slot. It must be below 5, or the table reads throw
        // ArrayIndexOutOfBoundsException.
        int slot = (int) (encoded >>> 46);
        // Already decoded: nothing more to do.
        if (ThemedPanel.nameCache[slot] != null) {
            return slot;
        }

        // A slot holding a resolved object has nothing to decode.
        Object r = ThemedPanel.resolved[slot];
        if (!(r instanceof String)) {
            return slot;

        }
        // Six bits from position 42 pick a seed from the table below. These bits overlap the low
        // slot bits.
        int opcode = (int) ((encoded >>> 42) & 0x3F);
        int keySeed;
        switch (opcode) {
        case 0:
            keySeed = 15;
            break;
        case 1:
            keySeed = 9;
            break;
        case 2:
            keySeed = 38;
            break;
        case 3:
            keySeed = 16;
            break;
        case 4:
            keySeed = 19;
            break;
        case 5:
            keySeed = 45;
            break;
        case 6:
            keySeed = 24;
            break;
        case 7:
            keySeed = 34;
            break;
        case 8:
            keySeed = 10;
            break;
        case 9:
            keySeed = 43;
            break;
        case 10:
            keySeed = 59;
            break;
        case 11:
            keySeed = 6;
            break;
        case 12:
            keySeed = 42;
            break;
        case 13:
            keySeed = 53;
            break;
        case 14:
            keySeed = 33;
            break;
        case 15:
            keySeed = 28;
            break;
        case 16:
            keySeed = 23;
            break;
        case 17:
            keySeed = 12;
            break;
        case 18:
            keySeed = 22;
            break;
        case 19:
            keySeed = 44;
            break;
        case 20:
            keySeed = 4;
            break;
        case 21:
            keySeed = 3;
            break;
        case 22:
            keySeed = 52;
            break;
        case 23:
            keySeed = 0;
            break;
        case 24:
            keySeed = 31;
            break;
        case 25:
            keySeed = 54;
            break;
        case 26:
            keySeed = 61;
            break;
        case 27:
            keySeed = 35;
            break;
        case 28:
            keySeed = 26;
            break;
        case 29:
            keySeed = 40;
            break;
        case 30:
            keySeed = 63;
            break;
        case 31:
            keySeed = 2;
            break;
        case 32:
            keySeed = 37;
            break;
        case 33:
            keySeed = 48;
            break;
        case 34:
            keySeed = 32;
            break;
        case 35:
            keySeed = 14;
            break;
        case 36:
            keySeed = 47;
            break;
        case 37:
            keySeed = 8;
            break;
        case 38:
            keySeed = 56;
            break;
        case 39:
            keySeed = 46;
            break;
        case 40:
            keySeed = 21;
            break;
        case 41:
            keySeed = 11;
            break;
        case 42:
            keySeed = 20;
            break;
        case 43:
            keySeed = 5;
            break;
        case 44:
            keySeed = 30;
            break;
        case 45:
            keySeed = 58;
            break;
        case 46:
            keySeed = 7;
            break;
        case 47:
            keySeed = 60;
            break;
        case 48:
            keySeed = 62;
            break;
        case 49:
            keySeed = 27;
            break;
        case 50:
            keySeed = 25;
            break;
        case 51:
            keySeed = 55;
            break;
        case 52:
            keySeed = 57;
            break;
        case 53:
            keySeed = 51;
            break;
        case 54:
            keySeed = 41;
            break;
        case 55:
            keySeed = 1;
            break;
        case 56:
            keySeed = 39;
            break;
        case 57:
            keySeed = 17;
            break;
        case 58:
            keySeed = 49;
            break;
        case 59:
            keySeed = 29;
            break;
        case 60:
            keySeed = 36;
            break;
        case 61:
            keySeed = 50;
            break;
        case 62:
            keySeed = 18;
            break;
        case 63:
            keySeed = 13;
            break;
        default:
            keySeed = 13;
            break;
        }

        {
            char[] encodedChars = ((String) r).toCharArray();
            // Six key bytes are taken from the low 42 bits of the key, 7 bits each, highest group
            // first.
            int[] keyBytes = new int[6];
            for (int i = 0; i < keyBytes.length; i++) {
                // Each group has the seed subtracted. A negative result wraps by 128, so a group
                // of 5 with seed 9 gives -4, then 124.
                int kb = (int) ((encoded >>> (7 * (5 - i))) & 0x7F);
                kb -= keySeed;
                if (kb < 0) {
                    kb += 128;
                }
                keyBytes[i] = kb;
            }
            // The characters are XORed with the key bytes in turn, cycling every six characters.
            for (int i = 0; i < encodedChars.length; i++) {
                int k = keyBytes[i % keyBytes.length];
                // A zero key byte stops decoding, and the remaining characters are left as they
                // are.
                if (k == 0) {
                    break;
                }
                encodedChars[i] ^= k;
            }
            // The decoded text is stored, so later calls for this slot return at the early check.
            ThemedPanel.nameCache[slot] = new String((char[]) encodedChars);
            return slot;
        }

    }

    /**
     * Seeds the resolution table: String entries mark slots still to decode and resolve, while
     * slot 1 is filled in advance.
     */
    private static void initTables() {
        Object[] resolved = ThemedPanel.resolved;
        resolved[0] = "";
        // A primitive class is stored directly, so loadClass never calls Class.forName for slot 1.
        resolved[1] = int.class;
        nameCache[1] = "java/lang/Integer";
        resolved[2] = "";
        resolved[3] = "";
        resolved[4] = "";
    }

    /**
     * Static accessor used by isEnabled, refresh and draw.
     */
    static boolean readEnabled(ThemedPanel o) {
        return o.enabled;
    }

    /**
     * Stores the flag and returns the stored value.
     */
    static boolean writeEnabled(ThemedPanel o, boolean value) {
        return (o.enabled = value);
    }

    /**
     * Builds a mutable call site whose first invocation runs the handle from invokeHandle(). That
     * handle can then replace the site's target.
     */
    private static CallSite makeCallSite(MethodHandles.Lookup lookup, String methodName, MethodType methodType) {
        /* Create dynamic-invocation call site using the invoke-dynamic bootstrap method */
        MutableCallSite callSite = new MutableCallSite(methodType);
        try {
            // asCollector packs all call arguments into an Object[]. insertArguments prefixes the
            // lookup, this site, the name and the type, so the handle receives everything it needs
            // to relink the site.
            MethodHandle invoker = MethodHandles.insertArguments(ThemedPanel.invokeHandle()
                                                                            .asCollector(Object[].class,
                                                                                         methodType.parameterCount()),
                                                                 0,
                                                                 lookup,
                                                                 callSite,
                                                                 methodName,
                                                                 methodType);
            // explicitCastArguments adapts the generic Object-based handle to the site's exact
            // type, which setTarget requires.
            callSite.setTarget(MethodHandles.explicitCastArguments(invoker, methodType));
        } catch (Exception ex) {
            throw new RuntimeException(""
                                       + " : "
                                       + methodName
                                       + " : "
                                       + methodType.toString(),
                                       ex);
        }
        return callSite;
    }

    /**
     * Resolves the real target on first use, installs it on the site, and completes the current
     * call with it.
     */
    private static Object bootstrap(MethodHandles.Lookup bootstrapCaller, MutableCallSite callSite, String methodName,
            MethodType methodType, Object[] bootstrapArguments) {
        /* Bootstrapping the call site and resolve the field or method if required */
        try {
            // The last call argument is the encoded long key that names the member to resolve.
            long encoded = (Long) bootstrapArguments[bootstrapArguments.length - 1];
            MethodHandle nativeCallSite = resolveHandle(bootstrapCaller, callSite, methodName, methodType, encoded);
            // Later invocations of the site go straight to the resolved handle and skip this
            // method.
            callSite.setTarget(MethodHandles.explicitCastArguments(nativeCallSite, methodType));
            // The resolved handle still takes the trailing key, so the whole argument array, key
            // included, is spread into it.
            return nativeCallSite.asSpreader(Object[].class, bootstrapArguments.length).invoke(bootstrapArguments);
        } catch (Throwable e) {
            // Any Throwable from resolution or the call is rethrown unchanged.
            throw rethrow(e);
        }
    }

    /**
     * The first character of the name selects the access kind: four field accessors, or a virtual,
     * static or special method call.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup bootstrapCaller, MutableCallSite callSite,
            String methodName, MethodType methodType, long encoded) {
        char methodAccess = methodName.charAt(0);
        Field field = null;
        Method method = null;
        MethodHandle nativeHandle;
        try {
            switch (methodAccess) {
            // These four characters select field access. Any other character is treated as a
            // method call.
            case 'P':
            case 'C':
            case '\u00f5':
            case '\u00c0':
                field = ThemedPanel.resolveField(encoded);
                String fieldName = field.getName();
                Class fieldClass = field.getType();
                /* Resolve field accessor handle */
                switch (methodAccess) {
                // Every handle is looked up through the caller's lookup, so the caller's access
                // rights apply.
                case '\u00f5':
                    /* getfield */
                    nativeHandle = bootstrapCaller.findGetter(field.getDeclaringClass(), fieldName, fieldClass);
                    break;
                case 'P':
                    /* putfield */
                    nativeHandle = bootstrapCaller.findSetter(field.getDeclaringClass(), fieldName, fieldClass);
                    break;
                case 'C':
                    /* getstatic */
                    nativeHandle = bootstrapCaller.findStaticGetter(field.getDeclaringClass(), fieldName, fieldClass);
                    break;
                default:
                    /* putstatic */
                    nativeHandle = bootstrapCaller.findStaticSetter(field.getDeclaringClass(), fieldName, fieldClass);
                    break;
                }
                break;
            default:
                method = ThemedPanel.resolveMethod(encoded);
                Class declaringClass = method.getDeclaringClass();
                String nameAndDescriptor = method.getName();
                MethodType nativeMethodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                /* Resolve method target handle */
                switch (methodAccess) {
                case 'v':
                    /* invokevirtual */
                    nativeHandle = bootstrapCaller
                        .findVirtual(declaringClass,
                                     nameAndDescriptor,
                                     nativeMethodType);
                    break;
                case '\u00a3':
                    /* invokestatic */
                    nativeHandle = bootstrapCaller
                        .findStatic(declaringClass,
                                    nameAndDescriptor,
                                    nativeMethodType);
                    break;
                // findSpecial uses the declaring class as the special caller. It succeeds only if
                // the caller's lookup is allowed to make that call.
                default:
                    /* invokespecial */
                    nativeHandle = bootstrapCaller
                        .findSpecial(declaringClass,
                                     nameAndDescriptor,
                                     nativeMethodType,
                                     declaringClass); // caller class
                }
                break;
            }

            /* dropArguments adds the trailing encoded key parameter of the
               call site, which the resolved target ignores */
            return MethodHandles
                .dropArguments(nativeHandle, methodType.parameterCount() - 1, long.class);
        } catch (Exception ex) {
            // Lookup failures are rethrown unchecked, with the exception class, the member (if one
            // was resolved) and the original message.
            StringBuilder thrown = new StringBuilder();
            thrown.append(ex.getClass().getName())
                  .append(" : ")
                  .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                  .append(" : ")
                  .append(ex.toString());
            throw new RuntimeException(thrown.toString());
        }
    }

    /**
     * A cached outcome of one lazy linkage step: either the value or the LinkageError raised while
     * producing it.
     */
    private static final class CallLinkage {
        /**
         * Three cells, indexed 0 to 2, for decodeString, bootstrapHandle and invokeHandle.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet makes the first stored outcome permanent. Later or racing callers get
            // that stored cell, not their own.
            cells.compareAndSet(cell, null, new CallLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Replays a cached failure as the same error object on every call.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls a call-site bootstrap handle with its arguments. Error subtypes pass through
         * unchanged, and any other throwable is wrapped in a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the expected MethodType. A site whose target has another type is
                // rejected with WrongMethodTypeException.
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

        /**
         * Calls a bootstrap handle that produces a constant. The handle must take at least two
         * parameters, with a Lookup first.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through identity of the class in arguments[2] converts it to
                // that type, or fails if it does not fit.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Converts a reflective lookup exception into the LinkageError that linkage code throws.
         * If the cause is already a LinkageError, that cause is returned.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // The default is IncompatibleClassChangeError. The checks below replace it for access,
            // missing-method and missing-field cases.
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
            // The cause is set to the original cause when there is one, otherwise to the exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked-throw trick as rethrow, used by decodeString so invokeExact's Throwable
         * needs no declaration.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
