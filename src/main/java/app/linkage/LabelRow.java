/*
 * Paints a fixed 110-by-20 row for its model, with an optional badge for the model's root key and
 * one for its active state, and on events hands its view and model to the scene view module. The
 * class also holds a reflective linkage runtime: bootstrapCall makes call sites whose first call
 * decodes a packed long key into a Class, Field or Method through the shared cache and names
 * slots, then retargets the site at a direct handle. readFirstString and readSecondString get text
 * used in painting through lazily linked call sites, and CallSiteLinker stores each linked handle,
 * or its linkage error, once per slot.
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

public class LabelRow extends Component2 {
    /**
     * Shared slot table for the linkage helpers: an entry starts as a String still to be decoded
     * and is replaced by the Class, Method or Field it resolves to, so later lookups skip both
     * decoding and reflection.
     */
    private static final Object[] cache = new Object[5];
    /**
     * Decoded text per cache slot; a non-null entry marks that slot as already decoded.
     */
    private static final String[] names;
    private final Profile2 profile;
    private final JsonOverrideSet model;
    private final JsonFieldReport view;

    static {
        // Must be allocated before initNames runs, because initNames writes names[1].
        names = new String[5];
        initNames();
    }

    @Override
    public double getHeight() {
        // Fixed row height; paint centres the label on getY() + 10, half of this.
        return 20.0;
    }

    public JsonOverrideSet getModel() {
        return model;
    }

    private void initLayout() {
    }

    @Override
    public double getWidth() {
        // Reported width is the constant 110.
        return 110.0;
    }

    // Decodes the packed entry at the index held in the upper bits and caches the plain text.
    private static int decodeIndex(long packed) {
        // The top 18 bits are the slot index, which must be below 5, the length of cache and
        // names; for example packed = 3L << 46 selects slot 3.
        int index = (int) (packed >>> 46);
        // A slot that already has decoded text returns at once without decoding again.
        if (names[index] != null) return index;
        Object cached = cache[index];
        // A slot already holding a resolved object, such as Integer.TYPE from initNames, has no
        // text to decode.
        if (!(cached instanceof String)) return index;
        int xor = 0;
        // Bits 42 to 47 pick one of 64 offsets from this table; the chosen offset is subtracted
        // from every key group below.
        switch ((int) (packed >>> 42 & 63L)) {
            case 0: xor = 8; break;
            case 1: xor = 30; break;
            case 2: xor = 56; break;
            case 3: xor = 61; break;
            case 4: xor = 52; break;
            case 5: xor = 62; break;
            case 6: xor = 60; break;
            case 7: xor = 12; break;
            case 8: xor = 10; break;
            case 9: xor = 13; break;
            case 10: xor = 16; break;
            case 11: xor = 59; break;
            case 12: xor = 50; break;
            case 13: xor = 4; break;
            case 14: xor = 21; break;
            case 15: xor = 2; break;
            case 16: xor = 46; break;
            case 17: xor = 17; break;
            case 18: xor = 24; break;
            case 19: xor = 7; break;
            case 20: xor = 31; break;
            case 21: xor = 54; break;
            case 22: xor = 44; break;
            case 23: xor = 40; break;
            case 24: xor = 9; break;
            case 25: xor = 28; break;
            case 26: xor = 15; break;
            case 27: xor = 35; break;
            case 28: xor = 6; break;
            case 29: xor = 39; break;
            case 30: xor = 23; break;
            case 31: xor = 49; break;
            case 32: xor = 45; break;
            case 33: xor = 25; break;
            case 34: xor = 38; break;
            case 35: xor = 47; break;
            case 36: xor = 19; break;
            case 37: xor = 48; break;
            case 38: xor = 36; break;
            case 39: xor = 18; break;
            case 40: xor = 11; break;
            case 41: xor = 26; break;
            case 42: xor = 51; break;
            case 43: xor = 5; break;
            case 44: xor = 14; break;
            case 45: xor = 3; break;
            case 46: xor = 20; break;
            case 47: xor = 1; break;
            case 48: xor = 41; break;
            case 49: xor = 58; break;
            case 50: xor = 57; break;
            case 51: xor = 32; break;
            case 52: xor = 27; break;
            case 53: xor = 34; break;
            case 54: xor = 0; break;
            case 55: xor = 63; break;
            case 56: xor = 29; break;
            case 57: xor = 53; break;
            case 58: xor = 37; break;
            case 59: xor = 33; break;
            case 60: xor = 22; break;
            case 61: xor = 43; break;
            case 62: xor = 55; break;
            default: xor = 42; break;
        }
        // Six 7-bit groups, from bits 35-41 down to bits 0-6, become the keys, each reduced by the
        // offset and wrapped into 0-127; a group of 5 with offset 9 gives -4, stored as 124.
        int[] keys = new int[6];
        for (int k = 0; k < 6; k++) {
            int key = (int) (packed >>> 7 * (5 - k) & 127L) - xor;
            if (key < 0) key += 128;
            keys[k] = key;
        }
        char[] chars = ((String) cached).toCharArray();
        // The six keys repeat along the text, so character index 6 uses keys[0] again.
        for (int k = 0; k < chars.length; k++) {
            int key = keys[k % keys.length];
            // A zero key ends decoding, leaving that character and all later ones as they were.
            if (key == 0) break;
            chars[k] = (char) (chars[k] ^ key);
        }
        // Only names receives the decoded text; cache keeps the encoded String until a resolver
        // replaces it with the resolved object.
        names[index] = new String(chars);
        return index;
    }

    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, long packed) {
        // The first character of the call-site name picks the handle kind: four tags map to
        // instance or static field getters and setters, '£' to a virtual method, 'j' to a static
        // method, and any other character to a special (non-virtual) call.
        char tag = name.charAt(0);
        Field field;
        Method method;
        MethodHandle handle;
        field = null;
        method = null;
        handle = null;
        try {
            if (tag == 'à' || tag == 'Z' || tag == 'f' || tag == 'Ì') {
                field = resolveField(packed);
                Class<?> owner = field.getDeclaringClass();
                String fieldName = field.getName();
                Class<?> fieldType = field.getType();
                if (tag == 'à') {
                    handle = lookup.findGetter(owner, fieldName, fieldType);
                } else if (tag == 'Z') {
                    handle = lookup.findSetter(owner, fieldName, fieldType);
                } else if (tag == 'f') {
                    handle = lookup.findStaticGetter(owner, fieldName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, fieldName, fieldType);
                }
            } else {
                method = resolveMethod(packed);
                Class<?> owner = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (tag == '£') {
                    handle = lookup.findVirtual(owner, methodName, methodType);
                } else if (tag == 'j') {
                    handle = lookup.findStatic(owner, methodName, methodType);
                } else {
                    handle = lookup.findSpecial(owner, methodName, methodType, owner);
                }
            }
            // Adds an ignored long parameter in the last position, matching the packed key that
            // every linked call site passes as its final argument.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName())
              .append(" : ")
              .append(field != null ? field.toString() : (method != null ? method.toString() : " null "))
              .append(" : ")
              .append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    private static Method resolveMethod(long packed) {
        // Decoding first makes names[index] available; if the slot already holds a Method, the
        // else branch returns it directly.
        int index = decodeIndex(packed);
        Object cached = cache[index];
        if (cached instanceof String) {
            String name = names[index];
            // Encoded layout: base-36 owner key, char 8, method name, char 8, then one base-36
            // class key per parameter and one for the return type, each followed by char 8.
            int sep = name.indexOf(8);
            Class<?> owner = resolveClass(Long.parseLong(name.substring(0, sep), 36));
            sep++;
            int sep2 = name.indexOf(8, sep);
            String methodName = name.substring(sep, sep2);
            int paramCount = -1;
            int scan = sep2;
            // Counts the char-8 terminators after the name, one per class segment; for
            // owner|m|A|B| (with | standing for char 8) paramCount ends at 2, giving one parameter
            // A and return type B.
            do {
                paramCount++;
                scan++;
            } while ((scan = name.indexOf(8, scan)) > -1);
            // count leaves out the final return-type segment, so at least that one segment must be
            // present.
            int count = paramCount - 1;
            Class<?> returnClass;
            Class<?>[] paramTypes = new Class[count];
            Class<?> current = null;
            int pos = sep2 + 1;
            // the last encoded class is the return type, the ones before it are the parameters
            for (int i = 0; i < paramCount; i++) {
                int end = name.indexOf(8, pos);
                current = resolveClass(Long.parseLong(name.substring(pos, end), 36));
                if (i < count) {
                    paramTypes[i] = current;
                }
                pos = end + 1;
            }
            returnClass = current;
            Class<?> searchClass = owner;
            // First search: declared methods of the owner and then each superclass, matching name,
            // exact return type and exact parameter classes.
            while (true) {
                Method method = findDeclaredMethod(searchClass, methodName, returnClass, count, paramTypes);
                if (method != null) {
                    cache[index] = method;
                    return method;
                }
                if (searchClass.getName().equals("java.lang.Object")) break;
                // A null superclass, as for an interface owner, ends this walk after the class for
                // the fixed packed key has been resolved and cached.
                if ((searchClass = searchClass.getSuperclass()) == null) {
                    resolveClass(220741006820087L);
                    break;
                }
            }
            // Second search: the interfaces of the owner and of each superclass, recursing into
            // superinterfaces through findMethodDeep.
            Class<?> interfaceOwner = owner;
            while (true) {
                Class<?>[] interfaces = interfaceOwner.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method method = findMethodDeep(interfaces[i], methodName, returnClass, count, paramTypes);
                        if (method != null) {
                            cache[index] = method;
                            return method;
                        }
                    }
                }
                if (interfaceOwner.getName().equals("java.lang.Object")) break;
                // In this walk a null superclass is replaced by the class for the same fixed key,
                // and the walk continues from that class.
                if ((interfaceOwner = interfaceOwner.getSuperclass()) == null) {
                    interfaceOwner = resolveClass(220741006820087L);
                }
            }
            // Nothing matched anywhere, so the message spells out the signature that was looked
            // for.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnClass.getName()).append(' ').append(methodName).append('(');
            for (int i = 0; i < count; i++) {
                sb.append(paramTypes[i].getName());
                if (i + 1 < count) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        } else {
            return (Method) cached;
        }
    }

    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, Object[] args) {
        try {
            // The bootstrap collector passes every call-site argument in args, with the packed
            // member key last.
            long packed = ((Long) args[args.length - 1]).longValue();
            MethodHandle handle = createHandle(lookup, callSite, name, type, packed);
            MethodHandle target = MethodHandles.explicitCastArguments(handle, type);
            // Retargeting means later calls through this site go straight to the member handle
            // instead of coming back here; explicitCastArguments adapts the handle to the site's
            // declared type.
            callSite.setTarget(target);
            // The first call is still answered here, by spreading the collected arguments,
            // including the trailing long the handle ignores, over the handle.
            MethodHandle invoker = handle.asSpreader(Object[].class, args.length);
            return invoker.invoke(args);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @Override
    public void onEvent(UiEvent event) {
        // Pushes view and model to the scene view module, then registers the menu group with the
        // module manager.
        SceneView2 sceneView = ModuleManager2.getModule(SceneView2.class);
        sceneView.setLevel(view);
        sceneView.forwardEvent(model);
        ModuleManager2.instance.register(ModuleManager2.menuGroup);
    }

    private static Field findFieldDeep(Class<?> owner, String name, Class<?> type) {
        // Declared fields first, then interfaces depth-first; superclasses are not searched here
        // because resolveField walks them itself.
        Field field = findDeclaredField(owner, name, type);
        if (field != null) return field;
        Class<?>[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                field = findFieldDeep(interfaces[i], name, type);
                if (field != null) return field;
            }
        }
        return null;
    }

    private static void initNames() {
        // Slots 0, 2, 3 and 4 start as Strings, so their first lookup decodes them; slot 1 starts
        // already resolved to the int class, so resolveClass returns it without Class.forName.
        cache[0] = "";
        cache[1] = Integer.TYPE;
        names[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    private static Field findDeclaredField(Class<?> owner, String name, Class<?> type) {
        Field[] fields = owner.getDeclaredFields();
        for (Field field : fields) {
            // Types are compared by identity, so a field declared as a subtype or supertype of
            // type does not match.
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    @Override
    public void paint() {
        // This renderer's string height is used at the end to centre the label vertically.
        TextRenderer textRenderer = textRendererFor(0.9);
        try {
            // The frame starts at getX() + 5 and getY() + 1, and a glow is drawn over it only
            // while the row is highlighted.
            RenderUtils.drawRectOutlineDefault(getX() + 5.0, getY() + 1.0, getRight() - 11.0, getBottom() - 2.0, Palette.outlineColor);
            if (isHighlighted()) {
                RenderUtils.drawRoundedRectGlow(getX() + 5.0, getY() + 1.0, getRight() - 11.0, getBottom() - 2.0, Palette.accentColor, 2.0f, 0.8f, 1.0f);
            }
        } catch (RenderException e) {
            // unwrap returns its argument, so the original exception is rethrown unchanged.
            throw unwrap(e);
        }
        // -1 means no badge has been placed yet; once set, labelX is the left edge of the leftmost
        // badge.
        double labelX = -1.0;
        // Anchor for the active badge when no root badge exists: 14 units left of getX() +
        // getRight().
        double badgeX = (float) (getX() + getRight()) - 14.0f;
        TextRenderer smallRenderer = smallTextRendererFor(0.633);
        if (model.hasRootFlag()) {
            String rootText = model.getRootKey();
            double textWidth = smallRenderer.getStringWidth(rootText);
            // The box is 6 wider than the text, with a minimum text allowance of 8; for text 4
            // wide the box is 14 wide, and pad 10 puts the text 5 in from the box's left edge.
            double boxWidth = Math.max(8.0, textWidth) + 6.0;
            double pad = boxWidth - textWidth;
            // Places the root badge 24 units left of getX() + getRight(), shifted by half the text
            // width; with getX() 0, getRight() 110 and text width 4, labelX is 84.
            labelX = getX() + getRight() - 24.0 - textWidth / 2.0;
            double boxTop = getY() + 6.0;
            RenderUtils.drawRectOutline(labelX, boxTop, boxWidth, 8.0, Palette.accentColor, 2.0f);
            smallRenderer.drawStringPacked(rootText, labelX + pad / 2.0, getY() + 8.0, Palette.textColor);
        }
        if (model.isActive()) {
            String activeText = readFirstString(3853, 309917780661773L);
            double boxWidth = 14.0;
            // Without a root badge the active badge sits at badgeX - 11; otherwise it goes 16
            // units (its 14 width plus a 2 gap) left of the root badge, so 84 becomes 68.
            if (labelX == -1.0) {
                labelX = badgeX - 11.0;
            } else {
                labelX -= boxWidth + 2.0;
            }
            double boxTop = getY() + 6.0;
            RenderUtils.drawRectOutline(labelX, boxTop, boxWidth, 8.0, Palette.getBorderColor(), 2.0f);
            smallRenderer.drawStringPacked(activeText, labelX + 3.0, getY() + 8.0, ColorUtil.defaultColor());
        }
        double textX = getX() + 10.0;
        double textWidth = getRight() - 8.0;
        // With a badge, the label stops 4 units before the leftmost one; in the example it runs
        // from 10 to 64, a width of 54.
        if (labelX != -1.0) {
            textWidth = labelX - textX - 4.0;
        }
        // getY() + 10 is the middle of the 20-high row, so subtracting half the text height
        // centres the label vertically.
        new TextLabel6(model.getName3(), readSecondString(3854, 309917780661773L), textWidth, 0.9, Palette.labelColor, false).draw(textX, getY() + 10.0 - textRenderer.getStringHeight(model.getTarget2().getLabel()) / 2.0);
    }

    private static Method findDeclaredMethod(Class<?> owner, String name, Class<?> returnType, int count, Class<?>[] paramTypes) {
        Method[] methods = owner.getDeclaredMethods();
        for (Method method : methods) {
            // The return type and each parameter class must be identical, so overloads that differ
            // only by subtype or boxing stay distinct.
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class<?>[] params = method.getParameterTypes();
                if (params.length == count) {
                    boolean match = true;
                    for (int j = 0; j < count; j++) {
                        if (params[j] != paramTypes[j]) {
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

    private static RenderException unwrap(RenderException e) { return e; }

    private static Class<?> resolveClass(long packed) {
        Object value = null;
        int index = decodeIndex(packed);
        Object cached = cache[index];
        try {
            // Only a still-encoded slot triggers Class.forName on the decoded name; the loaded
            // class replaces the String so later calls return it directly, and load failures
            // become RuntimeExceptions carrying only the original message.
            if (cached instanceof String) {
                value = Class.forName(names[index]);
                cache[index] = value;
                return (Class<?>) value;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        value = cached;
        return (Class<?>) value;
    }

    private static Method findMethodDeep(Class<?> owner, String name, Class<?> returnType, int count, Class<?>[] paramTypes) {
        // Same order as findFieldDeep: declared methods first, then each interface and its
        // superinterfaces depth-first.
        Method method = findDeclaredMethod(owner, name, returnType, count, paramTypes);
        if (method != null) return method;
        Class<?>[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                method = findMethodDeep(interfaces[i], name, returnType, count, paramTypes);
                if (method != null) return method;
            }
        }
        return null;
    }

    private static Field resolveField(long packed) {
        int index = decodeIndex(packed);
        Object cached = cache[index];
        if (cached instanceof String) {
            String name = names[index];
            // Encoded layout: base-36 owner key, char 8, field name, char 8, then a base-36 type
            // key running to the end of the text.
            int sep = name.indexOf(8);
            Class<?> owner = resolveClass(Long.parseLong(name.substring(0, sep), 36));
            sep++;
            int sep2 = name.indexOf(8, sep);
            String fieldName = name.substring(sep, sep2);
            int pos = sep2 + 1;
            Class<?> fieldType = resolveClass(Long.parseLong(name.substring(pos), 36));
            Class<?> searchClass = owner;
            // For each class from the owner upward: its declared fields, then its interfaces in
            // depth; reaching java.lang.Object without a match throws, and a null superclass is
            // replaced by the class for the fixed packed key.
            while (true) {
                Field field = findDeclaredField(searchClass, fieldName, fieldType);
                if (field != null) {
                    cache[index] = field;
                    return field;
                }
                Class<?>[] interfaces = searchClass.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        field = findFieldDeep(interfaces[i], fieldName, fieldType);
                        if (field != null) {
                            cache[index] = field;
                            return field;
                        }
                    }
                }
                if (searchClass.getName().equals("java.lang.Object")) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(sb.toString());
                }
                searchClass = searchClass.getSuperclass();
                if (searchClass == null) {
                    searchClass = resolveClass(220741006820087L);
                }
            }
        } else {
            return (Field) cached;
        }
    }

    private static CallSite bootstrapCall(MethodHandles.Lookup lookup, String name, MethodType type) {
        // The site starts out pointing at the collected bootstrap handle, so its first call links
        // it to the resolved member.
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            MethodHandle target = invokeBootstrapHandle();
            // Gathers all call arguments, including the trailing packed long, into one Object[],
            // then binds lookup, call site, name and type in front so the result matches
            // invokeBootstrapType.
            MethodHandle withCollector = target.asCollector(Object[].class, type.parameterCount());
            MethodHandle bound = MethodHandles.insertArguments(withCollector, 0, lookup, callSite, name, type);
            MethodHandle cast = MethodHandles.explicitCastArguments(bound, type);
            callSite.setTarget(cast);
            return callSite;
        } catch (Exception e) {
            // Linking failures report the call-site name and type.
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
    }

    public LabelRow(double width, Profile2 profile, JsonFieldReport view, JsonOverrideSet model) {
        this.profile = profile;
        this.model = model;
        this.view = view;
        setWidth(width);
    }

    /**
     * Throws t unchanged: the cast to T is erased, so checked throwables pass without wrapping,
     * and the RuntimeException return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * One memo cell per lazily linked handle, holding either the linked value or the LinkageError
     * from the attempt; get replays that error on every later call.
     */
    private static final class CallSiteLinker {
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        static CallSiteLinker keep(int idx, Object value, LinkageError error) {
            // compareAndSet from null means the first stored outcome wins when threads race, and
            // every caller then uses the stored cell rather than its own.
            cells.compareAndSet(idx, null, new CallSiteLinker(value, error));
            return cells.get(idx);
        }

        /**
         * Runs a call-site bootstrap with lookup, name and type, and checks that it returned a
         * CallSite whose target type equals the requested type at callInfo[2]; Errors pass
         * through, and other throwables become BootstrapMethodError.
         */
        static Object site(MethodHandle bsm, Object... callInfo) {
            try {
                Object object = bsm.invokeWithArguments(callInfo);
                if (!(object instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) object).getTarget().type().equals(callInfo[2])) throw new WrongMethodTypeException();
                return object;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bsm, Object... callInfo) {
            try {
                // Accepts only a bootstrap with at least two parameters, the first a Lookup; the
                // result goes through identity on the class at callInfo[2], which casts it to that
                // type.
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) callInfo[2]).invoke(bsm.invokeWithArguments(callInfo));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // Maps a reflective failure to the matching linkage error (illegal access, missing
            // method, missing field, otherwise incompatible class change) and keeps the underlying
            // cause.
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }

        /**
         * Slots 0 and 2 hold the call sites behind readFirstString and readSecondString, slot 1
         * the string bootstrap handle, and slot 3 the handle from invokeBootstrapHandle.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<CallSiteLinker>(4);
    }

    private static String readFirstString(int key, long seed) {
        // Links on the first call only; a failed link is stored too, so later calls rethrow the
        // same LinkageError instead of retrying.
        CallSiteLinker cell = CallSiteLinker.cells.get(0);
        if (cell == null) {
            try {
                MethodType type = stringType();
                cell = CallSiteLinker.keep(0, CallSiteLinker.site(stringBootstrap(), MethodHandles.lookup(), "", type), null);
            } catch (LinkageError e) {
                cell = CallSiteLinker.keep(0, null, e);
            }
        }
        try {
            CallSite site = (CallSite) cell.get();
            MethodHandle handle = site.getTarget();
            // invokeExact needs the exact (int, long) to String type from stringType, hence the
            // String cast and the primitive arguments.
            return (String) handle.invokeExact(key, seed);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static MethodHandle stringBootstrap() {
        CallSiteLinker cell = CallSiteLinker.cells.get(1);
        Object target;
        if (cell == null) {
            try {
                MethodType type = bootstrapCallSiteType();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                // Looks up a static method of this class with type CallSite(Lookup, String,
                // MethodType), the bootstrap shape that site invokes.
                target = lookup.findStatic(LabelRow.class, "", type);
                cell = CallSiteLinker.keep(1, target, null);
            } catch (ReflectiveOperationException e) {
                cell = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
            } catch (LinkageError e) {
                cell = CallSiteLinker.keep(1, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapCallSiteType() {
        Class<?>[] classes = new Class[3];
        classes[0] = MethodHandles.Lookup.class;
        classes[1] = String.class;
        classes[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, classes);
    }

    private static MethodType stringType() {
        Class<?>[] classes = new Class[2];
        classes[0] = int.class;
        classes[1] = long.class;
        return MethodType.methodType(String.class, classes);
    }

    private static String readSecondString(int key, long seed) {
        // Same scheme as readFirstString, but in its own slot, so the two call sites are linked
        // and cached separately.
        CallSiteLinker cell = CallSiteLinker.cells.get(2);
        if (cell == null) {
            try {
                MethodType type = stringType();
                cell = CallSiteLinker.keep(2, CallSiteLinker.site(stringBootstrap(), MethodHandles.lookup(), "", type), null);
            } catch (LinkageError e) {
                cell = CallSiteLinker.keep(2, null, e);
            }
        }
        try {
            CallSite site = (CallSite) cell.get();
            MethodHandle handle = site.getTarget();
            return (String) handle.invokeExact(key, seed);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static MethodHandle invokeBootstrapHandle() {
        CallSiteLinker cell = CallSiteLinker.cells.get(3);
        Object target;
        if (cell == null) {
            try {
                MethodType type = invokeBootstrapType();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                // Looks up a static method of this class with the invokeBootstrapType shape, which
                // is also the shape of invokeBootstrap.
                target = lookup.findStatic(LabelRow.class, "", type);
                cell = CallSiteLinker.keep(3, target, null);
            } catch (ReflectiveOperationException e) {
                cell = CallSiteLinker.keep(3, null, CallSiteLinker.failure(e));
            } catch (LinkageError e) {
                cell = CallSiteLinker.keep(3, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType invokeBootstrapType() {
        Class<?>[] classes = new Class[5];
        classes[0] = MethodHandles.Lookup.class;
        classes[1] = MutableCallSite.class;
        classes[2] = String.class;
        classes[3] = MethodType.class;
        classes[4] = Object[].class;
        return MethodType.methodType(Object.class, classes);
    }

}
