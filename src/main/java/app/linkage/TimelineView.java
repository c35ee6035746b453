/*
 * Draws one timeline row: a selection outline, a strip of small item slots and a dot widget at the
 * right edge, and saves or restores its items as a JSON array. Selection is shared through the
 * parent NodeTree: onEnter marks this row selected, and paint highlights the outline when the
 * selected row holds an equal item list. The static half resolves string keys, classes, fields and
 * methods at run time. Each encoded long names a slot in the shared cache and descriptors arrays:
 * decodeIndex fills the descriptor once, and resolveField, resolveMethod and loadClass replace the
 * cached string with the resolved member. Lazily built handles and call sites live in
 * CallSiteLinkage.cells, where the first stored result or error wins.
 */
package app.linkage;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class TimelineView extends Component2 {
    /**
     * Items shown as slots and written to JSON. setItems replaces the list wholesale, and fromJson
     * fills it by position, so the list must already hold one entry per saved JSON element.
     */
    private List<StateCodec> items;
    /**
     * Child widget that paint places at the right edge every time; the listeners given to
     * attachSource are added to it.
     */
    private DotWidget dotWidget;
    /**
     * Parent tree holding the shared selection. onEnter and paint both read it, so it must be
     * non-null before either runs.
     */
    private NodeTree host;

    public TimelineView(NodeTree parent, List<StateCodec> items) {
        // The widget's label comes from resolveString0, which links its call site on first use.
        // The widget is also registered as the only child so it receives input.
        this.dotWidget = new DotWidget(resolveString0(2542, 308355468761153L));
        this.items = items;
        this.host = parent;
        setChildren(this.dotWidget);
    }

    @Override
    public void onEnter(CallSiteLinker parent) {
        // The layout panel's model is set on every entry, before the selection check, so it points
        // at this row even when the row was not yet selected.
        ModuleManager2.getModule(LayoutPanel.class).setModel(this);

        // Only an entry into a row that is already selected enables the panel, switches to the HUD
        // list and sends a full-screen viewport. The first entry just selects the row.
        if (this.equals(host.getSelected())) {
            ModuleManager2.getModule(LayoutPanel.class).applyEnabled(true, false);
            ModuleManager2.instance.setActiveList(ModuleManager2.hudGroup);
            // Old and new viewport are the same rectangle, covering the scaled screen from (0, 0)
            // to the scaled width and height.
            Rect2 viewport = new Rect2(0.0, 0.0, GameClient.getScaledWidth(), GameClient.getScaledHeight());
            ModuleManager2.instance.onViewportChange(viewport, viewport);
        }
        host.setSelected(this);
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onDetach() {

    }

    /**
     * Matches declared fields only, by exact name and identical type, with no subtype match. It
     * returns the first match or null and does not look at superclasses or interfaces.
     */
    private static Field findField0(Class<?> klass, String name, Class<?> type) {
        for (Field f : klass.getDeclaredFields()) {
            if (f.getName().equals(name) && f.getType() == type) {
                return f;
            }
        }
        return null;
    }
    /**
     * Returns the first declared method with this name, an identical return type and exactly
     * ptypesSize identical parameter types; ptypes must hold at least ptypesSize entries.
     * Inherited methods are not seen here; findMethod and resolveMethod walk interfaces and
     * superclasses themselves.
     */
    private static Method findMethod0(Class<?> klass, String name, Class<?> rtype, int ptypesSize, Class<?>[] ptypes) {
        Method[] methods = klass.getDeclaredMethods();
        int i, j;
        for (i = 0, j = methods.length; i < j; i++) {
            Method m = methods[i];
            if (m.getName().equals(name) && m.getReturnType() == rtype) {
                Class<?>[] mptypes = m.getParameterTypes();
                if (mptypes.length == ptypesSize) {
                    boolean found = true;
                    for (int f = 0; f < ptypesSize; f++) {
                        if (mptypes[f] != ptypes[f]) {
                            found = false;
                            break;
                        }
                    }
                    if (found) {
                        return m;
                    }
                }
            }
        }

        return null;
    }
    /**
     * Writes one JSON element per item, in list order, under a single key, so that fromJson can
     * restore the items by position.
     */
    public JsonObject toJson() {
        JsonObject obj = new JsonObject();
        JsonArray array = new JsonArray();
        for (StateCodec item : items) {
            array.add(item.toJson());
        }

        obj.add(resolveString1(2543, 308355468761153L), array);
        return obj;
    }

    public void fromJson(JsonObject object) {
        // If the key is missing, getAsJsonArray returns null and the size call fails. Elements are
        // matched to items by index, so an array longer than the item list throws, while a shorter
        // one leaves the trailing items unchanged.
        JsonArray array = object.getAsJsonArray(resolveString2(2544, 308355468761153L));
        int size = array.size();
        for (int i = 0; i < size; i++) {
            // Each element must be a JSON object, or getAsJsonObject throws.
            JsonObject itemObject = array.get(i).getAsJsonObject();
            getItems().get(i).loadFromJson(itemObject);
        }
    }

    @Override
    public double getPreferredWidth() {
        // At this preferred width the slots start at x+10 and the dot widget at x+92, so nine
        // slots fit to its left, the ninth spanning 82 to 90.5.
        return 110;
    }

    @Override
    public double getPreferredHeight() {
        return 15;
    }
    /**
     * Returns this so the call can be chained after construction.
     */
    public TimelineView attachSource(Task2 itemDragHandler) {
        dotWidget.addListener(itemDragHandler);
        return this;
    }
    @Override
    public void paint() {
        // The outline is highlighted when the selected row's item list equals this row's by
        // List.equals, so two rows with equal lists both highlight.
        boolean selected = host.getSelected() != null && getItems().equals(host.getSelected().getItems());
        // The outline is inset by 5 on each side horizontally and by 1 vertically, hence the width
        // minus 10 and the height minus 2.
        double x = getX() + 5;
        double y = getY() + 1.0;
        double theWidth = getWidth() - 10;
        double theHeight = getHeight() - 2;
        RenderUtils.drawRectOutlineDefault(x, y, theWidth, theHeight, selected ? Palette.highlight : Palette.outline);

        double startX = getX() + 10;
        for (StateCodec item : items) {
            // Each slot is 8.5 wide and 9 high, centred on the row's mid-line, and the next one
            // starts 9 further right. For a row at x 0, three items give slots at 10, 19 and 28.
            RenderUtils.drawFilledRectFloat(startX, getY() + (getHeight() / 2) - 4.5, 8.5, 9.0, Palette.slotBackground);
            ValueHandle item1 = item.buildEnvelope();
            // An absent or empty envelope leaves only the slot background. A present one is drawn
            // at half scale, 0.5 below the slot's top edge.
            if (item1 != null && item1.isPresent()) {
                RenderUtils.drawItem(item1, 0.5, startX, getY() + (getHeight() / 2) - 4);
            }
            startX += 9;
        }
        // The dot widget is repositioned on each paint, 18 in from the right edge and spanning the
        // full height, so it follows moves and resizes.
        dotWidget.setX(getX() + getWidth() - 10 - 8);
        dotWidget.setY(getY());
        dotWidget.setHeight(getHeight());
    }

    public List<StateCodec> getItems() {
        return items;
    }
    public void setItems(List<StateCodec> items) {

        this.items = items;
    }
    @Override
    public void onStop() {

    }

    /**
     * Decoded text for each slot; a non-null entry tells decodeIndex that the slot is already
     * done.
     */
    private static final String[] descriptors;
    /**
     * Per-slot state shared by all resolvers. Each entry starts as an encoded String and is later
     * replaced by the resolved Class, Field or Method.
     */
    private static final Object[] cache = new Object[5];

    static {
        descriptors = new String[5];
        initTables();
    }

    /**
     * Slot 1 is preset to int.class with a descriptor already filled in. decodeIndex therefore
     * skips it, and loadClass returns the primitive class directly, which Class.forName could not
     * load.
     */
    private static void initTables() {
        Object[] entries = cache;
        entries[0] = "";
        entries[1] = int.class;
        descriptors[1] = "java/lang/Integer";
        entries[2] = "";
        entries[3] = "";
        entries[4] = "";
    }

    // The upper bits of rawIndex select the slot; the lower bits carry the XOR key used to decode it.
    private static int decodeIndex(long rawIndex) {
        // For example, (2L << 46) selects slot 2. A slot whose descriptor is already set, or whose
        // cache entry is no longer a String, returns at once.
        int index = (int) (rawIndex >>> 46);
        if (descriptors[index] != null) {
            return index;
        }
        Object encoded = cache[index];
        if (!(encoded instanceof String)) {
            return index;
        }
        // Bits 42 to 47 choose an offset from a fixed 64-entry table; the default branch covers
        // value 63.
        int offset = switch ((int) (rawIndex >>> 42 & 0x3FL)) {
            case 0 -> 54;
            case 1 -> 31;
            case 2 -> 59;
            case 3 -> 30;
            case 4 -> 8;
            case 5 -> 4;
            case 6 -> 46;
            case 7 -> 25;
            case 8 -> 36;
            case 9 -> 14;
            case 10 -> 18;
            case 11 -> 33;
            case 12 -> 3;
            case 13 -> 43;
            case 14 -> 6;
            case 15 -> 44;
            case 16 -> 62;
            case 17 -> 13;
            case 18 -> 38;
            case 19 -> 28;
            case 20 -> 32;
            case 21 -> 41;
            case 22 -> 16;
            case 23 -> 49;
            case 24 -> 63;
            case 25 -> 29;
            case 26 -> 34;
            case 27 -> 9;
            case 28 -> 12;
            case 29 -> 19;
            case 30 -> 35;
            case 31 -> 37;
            case 32 -> 22;
            case 33 -> 17;
            case 34 -> 5;
            case 35 -> 48;
            case 36 -> 26;
            case 37 -> 58;
            case 38 -> 11;
            case 39 -> 60;
            case 40 -> 7;
            case 41 -> 2;
            case 42 -> 21;
            case 43 -> 15;
            case 44 -> 57;
            case 45 -> 10;
            case 46 -> 42;
            case 47 -> 53;
            case 48 -> 51;
            case 49 -> 39;
            case 50 -> 52;
            case 51 -> 61;
            case 52 -> 0;
            case 53 -> 40;
            case 54 -> 50;
            case 55 -> 27;
            case 56 -> 45;
            case 57 -> 1;
            case 58 -> 55;
            case 59 -> 20;
            case 60 -> 23;
            case 61 -> 47;
            case 62 -> 56;
            default -> 24;
        };
        // Builds six keys from six 7-bit groups, from bits 35-41 down to bits 0-6. Each group has
        // the offset subtracted and is wrapped into 0..127, so a group of 10 with offset 54 gives
        // 10 - 54 + 128 = 84.
        int[] keys = new int[6];
        for (int i = 0; i < 6; ++i) {
            int key = (int) (rawIndex >>> 7 * (5 - i) & 0x7FL) - offset;
            if (key < 0) {
                key += 128;
            }
            keys[i] = key;
        }
        char[] chars = ((String) encoded).toCharArray();
        // The keys repeat every six characters. The first zero key ends the loop, leaving that
        // character and all later ones as they were.
        for (int i = 0; i < chars.length; i++) {
            int key = keys[i % keys.length];
            if (key == 0) {
                break;
            }
            chars[i] ^= key;
        }
        // Stored once so that later calls return early. The cache entry stays a String until a
        // resolver replaces it.
        descriptors[index] = new String(chars);
        return index;
    }

    /**
     * Searches the class's own declared methods, then goes depth-first through its interfaces and
     * their superinterfaces. Superclasses are not searched here, so resolveMethod walks that chain
     * itself.
     */
    private static Method findMethod(Class<?> klass, String name, Class<?> rtype, int ptypesSize, Class<?>[] ptypes) {
        Method match = TimelineView.findMethod0(klass, name, rtype, ptypesSize, ptypes);
        if (match != null) {
            return match;
        }
        Class<?>[] interfaces = klass.getInterfaces();
        int i = 0;
        if (interfaces == null) return null;
        while (i < interfaces.length) {
            match = TimelineView.findMethod(interfaces[i], name, rtype, ptypesSize, ptypes);
            if (match != null) {
                return match;
            }
            ++i;
        }
        return null;
    }

    /**
     * The new call site's first target is the invoker handle with lookup, call site, name and type
     * bound in front. The call's own arguments are gathered into one Object array and cast to the
     * site's type, so the first invocation reaches bootstrapAndInvoke, which relinks the site.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(TimelineView.getInvokerHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, callSite, name, type), type));
            return callSite;
        } catch (Exception e) {
            // On failure the message carries the site name and type, and the original exception is
            // kept as the cause.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
                    .append(type.toString()).toString(), e);
        }
    }

    private static Object bootstrapAndInvoke(MethodHandles.Lookup lookup, MutableCallSite callSite, String nameHint, MethodType methodType, Object[] args) {
        try {
            // The last argument of every call through such a site is the boxed long that names the
            // member to link.
            long encodedSite = (Long) args[args.length - 1];
            MethodHandle handle = TimelineView.createHandle(lookup, callSite, nameHint, methodType, encodedSite);
            // Retargets the site so later calls go straight to the member, then finishes this
            // first call by spreading the gathered arguments into the new handle.
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, methodType));
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable thrown) {
            // rethrow passes any Throwable through unchanged, checked ones included.
            throw rethrow(thrown);
        }
    }

    // The first character of nameHint selects field access (L, O, \u00a2, M) or method invocation (\u00f6, W, otherwise special).
    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String nameHint, MethodType methodType, long encodedSite) {
        char kind = nameHint.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (kind == '\u00a2' || kind == 'O' || kind == 'L' || kind == 'M') {
                field = TimelineView.resolveField(encodedSite);
                Class<?> owner = field.getDeclaringClass();
                String memberName = field.getName();
                Class<?> type = field.getType();
                handle = kind == 'L' ? lookup.findGetter(owner, memberName, type) : (kind == 'O' ? lookup.findSetter(owner, memberName, type) : (kind == '\u00a2' ? lookup.findStaticGetter(owner, memberName, type) : lookup.findStaticSetter(owner, memberName, type)));
            } else {
                method = TimelineView.resolveMethod(encodedSite);
                Class<?> owner = method.getDeclaringClass();
                String memberName = method.getName();
                MethodType methodType2 = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                handle = kind == '\u00f6' ? lookup.findVirtual(owner, memberName, methodType2) : (kind == 'W' ? lookup.findStatic(owner, memberName, methodType2) : lookup.findSpecial(owner, memberName, methodType2, owner));
            }
            // Dropping the trailing long parameter lets the member handle accept the site's full
            // argument list while ignoring the encoded identifier.
            return MethodHandles.dropArguments(handle, methodType.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder stringBuilder = new StringBuilder();
            // The message names the failing member, or says " null " when resolution threw before
            // a field or method was found.
            stringBuilder.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : (method != null ? method.toString() : " null "))
                    .append(" : ").append(e.toString());
            throw new RuntimeException(stringBuilder.toString());
        }
    }

    /**
     * Same search as findMethod, but for fields: own declared fields first, then interfaces
     * depth-first, and no superclasses.
     */
    private static Field findField(Class<?> klass, String name, Class<?> type) {
        Field field = TimelineView.findField0(klass, name, type);
        if (field != null) {
            return field;
        }
        Class<?>[] interfaces = klass.getInterfaces();
        int i = 0;
        if (interfaces == null) return null;
        while (i < interfaces.length) {
            field = TimelineView.findField(interfaces[i], name, type);
            if (field != null) {
                return field;
            }
            ++i;
        }
        return null;
    }

    /**
     * (Lookup, String, MethodType) returning CallSite, which is the shape of bootstrap.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters =
                {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * (int, long) returning String. resolveString call sites must have exactly this type, because
     * they call invokeExact with an int and a long and cast the result to String.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * The invoker's shape, matching the parameters of bootstrapAndInvoke.
     */
    private static MethodType invokerType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Descriptor layout: owner class, field name and field type, separated by the character 8.
    private static Field resolveField(long l) {
        int index = TimelineView.decodeIndex(l);
        Object object = cache[index];
        if (object instanceof String) {
            String string = descriptors[index];
            // Owner and type are base-36 numbers rather than class names, and each is an encoded
            // slot that loadClass decodes in turn. Resolving one field can therefore decode up to
            // two more slots.
            int nextPos = string.indexOf(8);
            Class<?> owner = TimelineView.loadClass(Long.parseLong(string.substring(0, nextPos), 36));
            int namePos = nextPos + 1;
            int typePos = string.indexOf(8, namePos);
            String fname = string.substring(namePos, typePos);
            int startPos = typePos + 1;
            Class<?> type = TimelineView.loadClass(Long.parseLong(string.substring(startPos), 36));
            // The search climbs the superclasses, checking each class's declared fields and then
            // its interfaces. It throws once java.lang.Object has been searched without a match.
            Class<?> klass = owner;
            while (true) {
                Field field = TimelineView.findField0(klass, fname, type);
                if (field != null) {
                    // Replacing the string with the Field means the next call skips parsing and
                    // goes straight to the final cast.
                    cache[index] = field;
                    return field;
                }
                Class<?>[] interfaces = klass.getInterfaces();
                if (interfaces != null) {
                    for (Class<?> iface : interfaces) {
                        field = TimelineView.findField(iface, fname, type);
                        if (field != null) {
                            cache[index] = field;
                            return field;
                        }
                    }
                }
                if (klass.getName().equals("java.lang.Object")) {
                    StringBuffer stringBuffer = new StringBuffer();
                    stringBuffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(fname);
                    throw new RuntimeException(stringBuffer.toString());
                }
                klass = klass.getSuperclass();
                // A null superclass, as for an interface, switches to a class loaded from a fixed
                // encoded slot so the climb can continue.
                if (!(klass == null)) continue;
                klass = TimelineView.loadClass(276854507588107L);
            }
        }
        return (Field) object;
    }

    // Descriptor layout: owner class, method name, parameter types and return type, separated by the character 8.
    private static Method resolveMethod(long l) {
        int index = TimelineView.decodeIndex(l);
        Object object = cache[index];
        if (object instanceof String) {
            String string = descriptors[index];
            // Every type segment, the last one included, must end with the separator, because each
            // segment's end is found with indexOf.
            int nextPos = string.indexOf(8);
            Class<?> owner = TimelineView.loadClass(Long.parseLong(string.substring(0, nextPos), 36));
            int namePos = nextPos + 1;
            int typesPos = string.indexOf(8, namePos);
            String mname = string.substring(namePos, typesPos);
            int typeCount = -1;
            int pos = typesPos;
            // Counts the segments after the name. For owner, name, P and R, each followed by the
            // separator, the loop runs three times and typeCount ends at 2.
            do {
                typeCount++;
                pos++;
            } while ((pos = string.indexOf(8, pos)) > -1);
            // The last segment is the return type and the rest are parameters, so that example
            // yields one parameter, P, and the return type R.
            int paramCount = typeCount - 1;
            Class<?>[] paramTypes = new Class<?>[paramCount];
            Class<?> returnType = null;
            int startPos = typesPos + 1;
            for (int i = 0; i < typeCount; i++) {
                int endPos = string.indexOf(8, startPos);
                // returnType holds each loaded type in turn, so after the loop it is the class
                // from the last segment.
                returnType = TimelineView.loadClass(Long.parseLong(string.substring(startPos, endPos), 36));
                if (i < paramCount) {
                    paramTypes[i] = returnType;
                }
                startPos = endPos + 1;
            }
            Class<?> klass = owner;
            // First pass: declared methods of the owner and of each superclass up to Object. A
            // null superclass triggers the fixed-slot load and ends this pass.
            while (true) {
                Method method = TimelineView.findMethod0(klass, mname, returnType, paramCount, paramTypes);
                if (method != null) {
                    cache[index] = method;
                    return method;
                }
                if (klass.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((klass = klass.getSuperclass()) == null) {
                    TimelineView.loadClass(276854507588107L);
                    break;
                }
            }
            // Second pass: the interfaces of the owner and of each superclass, searched
            // depth-first through findMethod, before giving up with a message that lists the full
            // signature.
            Class<?> current = owner;
            while (true) {
                Class<?>[] interfaces;
                if ((interfaces = current.getInterfaces()) != null) {
                    for (Class<?> iface : interfaces) {
                        Method method = TimelineView.findMethod(iface, mname, returnType, paramCount, paramTypes);
                        if (method != null) {
                            cache[index] = method;
                            return method;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((current = current.getSuperclass()) == null) {
                    // A null superclass is replaced by the class from the fixed slot, so the loop
                    // can still reach Object.
                    current = TimelineView.loadClass(276854507588107L);
                }
            }
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ')
                    .append(mname).append('(');
            int i = 0;
            while (i < paramCount) {
                stringBuffer.append(paramTypes[i].getName());
                if (++i < paramCount) {
                    stringBuffer.append(", ");
                }
            }
            stringBuffer.append(')');
            throw new RuntimeException(stringBuffer.toString());
        }
        return (Method) object;
    }

    private static MethodHandle getBootstrapMethodHandle() {
        // Slot 1 of cells holds this handle once it is found. A lookup failure is stored as a
        // LinkageError, so every later call rethrows that same error instead of retrying.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(TimelineView.class, "", TimelineView.bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Same lazy pattern as the bootstrap handle, using slot 2, for a static method of the
     * invoker's shape.
     */
    private static MethodHandle getInvokerHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, MethodHandles.lookup().findStatic(TimelineView.class, "", TimelineView.invokerType()), null);
            } catch (ReflectiveOperationException error) {
                linkage = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Decodes the slot, loads the class by its decoded name through Class.forName and caches it. A
     * slot already holding a Class returns it directly, and a load failure becomes a
     * RuntimeException that carries only the message text.
     */
    private static Class<?> loadClass(long encodedIndex) {
        int index = TimelineView.decodeIndex(encodedIndex);
        Object object = cache[index];
        Class<?> klass;
        try {
            if (object instanceof String) {
                klass = Class.forName(descriptors[index]);
                cache[index] = klass;
                return klass;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        klass = (Class<?>) object;
        return klass;
    }

    /**
     * Declared to return RuntimeException so callers can write throw rethrow(t). It always throws,
     * and the unchecked cast lets checked exceptions escape without wrapping.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * On first use, links a call site of type (int, long) to String in slot 0, then calls it with
     * the given int and long. resolveString1 and resolveString2 repeat this in slots 3 and 4, so
     * each caller has its own site.
     */
    private static String resolveString0(int n, long l) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(TimelineView.getBootstrapMethodHandle(), MethodHandles.lookup(), "",
                        TimelineView.stringSiteType()), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            // pass rethrows the Throwable unchanged, checked ones included.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String resolveString1(int n, long l) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(TimelineView.getBootstrapMethodHandle(), MethodHandles.lookup(), "",
                        TimelineView.stringSiteType()), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same steps as resolveString0, with its own site in slot 4.
     */
    private static String resolveString2(int n, long l) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(TimelineView.getBootstrapMethodHandle(), MethodHandles.lookup(), "",
                        TimelineView.stringSiteType()), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(4, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Holds either a value or a LinkageError for one lazily built entry. The cells array is
     * indexed by the fixed slot numbers 0 to 4 used above.
     */
    private static final class CallSiteLinkage {

        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(
                5);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object o, LinkageError linkageError) {
            this.value = o;
            this.error = linkageError;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            CallSiteLinkage linkage = new CallSiteLinkage(value, error);
            // compareAndSet lets only the first store win. A thread that loses the race gets the
            // winner's entry back, so all callers see one value or one error per slot.
            cells.compareAndSet(index, null, linkage);
            return cells.get(index);
        }

        /**
         * A stored error is thrown on every call, so a failed link stays failed.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * args are the lookup, name and type in that order, so args[2] is the expected MethodType.
         * A result that is not a CallSite, or whose target type differs, is rejected; Errors pass
         * through and anything else becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle handle, Object... args) {
            try {
                Object result = handle.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error throwable) {
                throw (Error) throwable;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a handle with at least two parameters whose first is a Lookup. The result is
         * cast to the class in args[2] through an identity handle.
         */
        static Object constant(MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() < 2
                        || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
            } catch (Error throwable) {
                throw (Error) throwable;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise the exception type picks the error:
         * IllegalAccessError, NoSuchMethodError, NoSuchFieldError, or IncompatibleClassChangeError
         * for any other type. The new error's cause is the underlying cause if there is one, else
         * the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow; the resolveString methods use it.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
