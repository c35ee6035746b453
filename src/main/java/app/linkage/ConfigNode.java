package app.linkage;

import com.google.gson.JsonObject;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReferenceArray;

public abstract class ConfigNode
extends ItemSet {
    /**
     * The node name: set by the constructor, replaced first thing in fromJson, returned by
     * getNodeName and written with a prefix by toFullJson.
     */
    private String name;
    /**
     * Range setting registered with this node in the constructor; fromJson and toFullJson read and
     * write it under its own key.
     */
    private RangeValue limits;
    /**
     * Boolean setting that starts false; the constructor adds extra to its child list, so extra is
     * nested under it.
     */
    private BooleanSetting catalog;
    /**
     * Second range setting, held both here and in catalog's children, so both places refer to the
     * same object.
     */
    private RangeValue extra;
    /**
     * Static flag shared by every ConfigNode instance; only setEnabled writes it, and isEnabled
     * and isDisabled read it.
     */
    private static boolean enabled;
    /**
     * Decoded text for each table index; a non-null slot tells decodeEntry that the index has
     * already been decoded and must not be XORed a second time.
     */
    private static final String[] cacheNames;
    /**
     * Each slot holds either a still-encoded String or, once a resolver has run, the Class, Method
     * or Field it names; every resolver picks its path with an instanceof String test on this
     * slot.
     */
    private static final Object[] cacheObjects;
    /**
     * The three settings are built before the name is stored, and extra must exist before it can
     * be added to catalog's children, so the order of the first three lines and the last line
     * matters. The call for limits passes one more trailing numeric argument than the call for
     * extra.
     */
    protected ConfigNode(String n) {
        this.limits = RangeValue.create(this, ConfigNode.decodeString0(3731, 346867346242662L), ConfigNode.decodeString1(3732, 346867346242662L), "", 1.0, 100.0, 200.0, 1000.0, 1.0);
        this.catalog = BooleanSetting.create(this, ConfigNode.decodeString2(3733, 346867346242662L), false);
        this.extra = RangeValue.create(this, ConfigNode.decodeString6(3734, 346867346242662L), ConfigNode.decodeString7(3735, 346867346242662L), "", 1.0, 100.0, 200.0, 1000.0);
        this.name = n;
        // Runs after both settings exist; putting it earlier would add a null, because extra is
        // still unassigned before the call that creates it.
        this.catalog.getChildren().add(this.extra);
    }

    /**
     * Loads this node from JSON in a fixed order: the name, then exactly one of three ways to set
     * the items, then each of the three settings whose key is present and not JSON null. It
     * returns this so calls can be chained; any exception leaves the fields already loaded as they
     * are.
     */
    public ConfigNode fromJson(JsonObject json) {
        try {
            try {
                // The name is replaced before anything else, so if a later step throws, the node
                // keeps the new name while the remaining fields keep their old values.
                this.name = JsonFields.getDecodedStringOrEmpty(json, ConfigNode.decodeString14(3744, 346867346242662L));
                // The key is read once to test presence and again to test the type; an element
                // that exists but is not an array falls through to the single-value branches
                // below.
                if (json.get(ConfigNode.decodeString15(3745, 346867346242662L)) != null && json.get(ConfigNode.decodeString16(3746, 346867346242662L)).isJsonArray()) {
                    try {
                        // The false flag goes to loadFrom unchanged; because failures are
                        // swallowed, any items loadFrom set before failing stay in place and
                        // loading continues with the settings.
                        this.loadFrom(json.getAsJsonArray(ConfigNode.decodeString17(3747, 346867346242662L)), false);
                    }
                    catch (Exception ignored) {
                        // errors while loading the item array are ignored
                    }
                } else if (json.get(ConfigNode.decodeString18(3748, 346867346242662L)) != null && !json.get(ConfigNode.decodeString19(3749, 346867346242662L)).isJsonNull()) {
                    // Replaces the items with an immutable one-element list holding the integer;
                    // getAsInt throws for values that are not numbers, and the outer handlers
                    // rethrow that unchanged.
                    this.setItems(Collections.singletonList(json.get(ConfigNode.decodeString20(3750, 346867346242662L)).getAsInt()));
                } else if (json.get(ConfigNode.decodeString21(3751, 346867346242662L)) != null && !json.get(ConfigNode.decodeString22(3752, 346867346242662L)).isJsonNull()) {
                    // This branch is reached only when the two keys checked above are absent or
                    // not usable, so an earlier key takes priority when several are present.
                    int idx = json.get(ConfigNode.decodeString23(3753, 346867346242662L)).getAsInt();
                    // Only positive values go through Clamp.clamp; zero and negative numbers are
                    // kept as they are, so -1 is stored as -1 and 0 as 0.
                    if (idx > 0) {
                        idx = Clamp.clamp(idx);
                    }
                    this.setItems(Collections.singletonList(idx));
                } else {
                    // If none of the three item keys is usable, the current items are cleared, so
                    // loading always replaces the selection and never merges into it.
                    this.getItems().clear();
                }
                // The negated form is true exactly when the key is present and its value is not
                // JSON null, the same test the next two blocks write directly.
                if (!(json.get(ConfigNode.decodeString24(3754, 346867346242662L)) == null || json.get(ConfigNode.decodeString25(3755, 346867346242662L)).isJsonNull())) {
                    // Gson's getAsJsonObject throws IllegalStateException when the value is not an
                    // object; the outer handlers pass that exception to the caller unchanged.
                    this.catalog.fromJson(json.get(ConfigNode.decodeString26(3756, 346867346242662L)).getAsJsonObject());
                }
                if (!(json.get(ConfigNode.decodeString27(3757, 346867346242662L)) == null || json.get(ConfigNode.decodeString28(3758, 346867346242662L)).isJsonNull())) {
                    // Loaded after catalog and before extra; each setting reads only its own
                    // sub-object, so the order affects only which fields are already updated when
                    // an exception stops the method.
                    this.limits.fromJson(json.get(ConfigNode.decodeString29(3759, 346867346242662L)).getAsJsonObject());
                }
                if (json.get(ConfigNode.decodeString30(3760, 346867346242662L)) != null && !json.get(ConfigNode.decodeString31(3761, 346867346242662L)).isJsonNull()) {
                    this.extra.fromJson(json.get(ConfigNode.decodeString32(3762, 346867346242662L)).getAsJsonObject());
                }
            }
            catch (Exception err) {
                // passThrough returns the same exception object, so this throws the original and
                // not a wrapper; the outer catch then sends it on through rethrow without any
                // checked-exception declaration.
                throw ConfigNode.passThrough(err);
            }
        }
        catch (Throwable throwable) {
            // rethrow never returns; the throw keyword is there only so the compiler treats the
            // block as ending here.
            throw ConfigNode.rethrow(throwable);
        }
        // Reached only when no exception escaped; a failure inside the item array does not stop
        // this, because its handler swallows it.
        return this;
    }

    /**
     * Picks the subclass from the prefix of the string: the first prefix gives a DefaultNode that
     * ignores the string, the second gives a ProfileNode built from it, and anything else becomes
     * a SlotSelector. A null argument makes startsWith throw NullPointerException, which reaches
     * the caller unchanged.
     */
    public static ConfigNode create(String json) {
        try {
            try {
                // Tested before the second prefix, so a string that starts with both prefixes
                // gives a DefaultNode.
                if (json.startsWith(ConfigNode.decodeString3(3736, 346867346242662L))) {
                    return new DefaultNode();
                }
            }
            catch (RenderException ex) {
                // The RenderException is caught only to be thrown again as the same object, so a
                // failure here behaves as if it were not caught.
                throw ConfigNode.passThrough(ex);
            }
            try {
                if (json.startsWith(ConfigNode.decodeString4(3737, 346867346242662L))) {
                    return new ProfileNode(json);
                }
            }
            catch (RenderException ex) {
                throw ConfigNode.passThrough(ex);
            }
            // The fallback case: every string that matches neither prefix, including an empty one,
            // builds a SlotSelector from the whole string.
            return new SlotSelector(json);
        }
        catch (Throwable throwable) {
            throw ConfigNode.rethrow(throwable);
        }
    }

    /**
     * Empty on purpose at this level: an update notification changes nothing in a ConfigNode
     * unless a subclass overrides this.
     */
    @Override
    public void onUpdated() {
    }

    /**
     * Builds the inverse of fromJson's object: the encoded name, the item JSON from toJson, and
     * each setting written with toJson(false). Gson keeps properties in the order they are added,
     * so the output always lists these five in the same order.
     */
    public JsonObject toFullJson() {
        JsonObject tmp = new JsonObject();
        // The stored name is TextCodec.encode of the raw name behind a fixed decoded prefix, so
        // the stored value is never the bare name.
        String encodedName = ConfigNode.decodeString8(3738, 346867346242662L) + TextCodec.encode(this.name);
        tmp.addProperty(ConfigNode.decodeString9(3739, 346867346242662L), encodedName);
        // Calls the inherited toJson for the item list; this is the value fromJson reads back in
        // its array branch.
        tmp.add(ConfigNode.decodeString10(3740, 346867346242662L), this.toJson());
        tmp.add(ConfigNode.decodeString11(3741, 346867346242662L), this.limits.toJson(false));
        tmp.add(ConfigNode.decodeString12(3742, 346867346242662L), this.catalog.toJson(false));
        tmp.add(ConfigNode.decodeString13(3743, 346867346242662L), this.extra.toJson(false));
        return tmp;
    }

    /**
     * Reads the shared static flag, so the answer is the same for every instance.
     */
    public static boolean isEnabled() {
        return enabled;
    }

    static {
        cacheNames = new String[5];
        cacheObjects = new Object[5];
        ConfigNode.initTables();
        if (ConfigNode.isEnabled()) {
            ConfigNode.setEnabled(true);
        }
    }

    /**
     * Static and not synchronized: one call changes the answer of isEnabled and isDisabled for
     * every node in the process.
     */
    public static void setEnabled(boolean en) {
        enabled = en;
    }

    /**
     * Always the inverse of isEnabled; the try block only sends any throwable on unchanged.
     */
    public static boolean isDisabled() {
        try {
            return !ConfigNode.isEnabled();
        }
        catch (Throwable throwable) {
            throw ConfigNode.rethrow(throwable);
        }
    }

    /**
     * Each concrete node such as the three built in create has to supply its own ActiveBinding.
     */
    public abstract ActiveBinding createStore();

    @Override
    public String describe() {
        // The decoded format string must consume six arguments in this order: two color codes, the
        // item text, two more color codes, then the node name. Missing conversions would make
        // String.format throw MissingFormatArgumentException.
        return String.format(ConfigNode.decodeString5(3763, 346867346242662L), Config2.colorCode, Config2.colorCode, this.toText(), Config2.colorCode, Config2.colorCode, this.getNodeName());
    }

    @Override
    public boolean isAvailable() {
        // Fixed false for every ConfigNode unless a subclass overrides it; it does not depend on
        // the items or the settings.
        return false;
    }

    /**
     * Returns the raw name, not the encoded form that toFullJson writes.
     */
    public String getNodeName() {
        return this.name;
    }

    /**
     * Returns the live setting object, so changes made by callers go straight into this node and
     * into its next toFullJson output.
     */
    public RangeValue getLimits() {
        return this.limits;
    }

    /**
     * The same object that sits in catalog's child list, so changing it here is seen through
     * catalog as well.
     */
    public RangeValue getExtra() {
        return this.extra;
    }

    /**
     * Returns the live boolean setting together with its children, which include extra.
     */
    public BooleanSetting getCatalog() {
        return this.catalog;
    }

    /**
     * Looks for a declared field with the given name and exact type, first on owner and then
     * depth-first through its interfaces in getInterfaces order. It never climbs superclasses;
     * resolveField walks that chain itself and calls this for each interface.
     */
    private static Field findFieldDeep(Class owner, String fieldName, Class fieldType) {
        Field field = findDeclaredField(owner, fieldName, fieldType);
        if (field != null) {
            return field;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                // Recursion reaches interfaces of interfaces, and the first match in depth-first
                // order wins over any later one.
                Field inherited = findFieldDeep(interfaces[i], fieldName, fieldType);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    /**
     * Matches a declared method by name, return type identity, parameter count and the identity of
     * each parameter type, with no matching of subtypes or boxing. paramTypes must hold at least
     * paramCount entries.
     */
    private static Method findDeclaredMethod(Class owner, String methodName, Class returnType, int paramCount, Class[] paramTypes) {
        for (Method method : owner.getDeclaredMethods()) {
            if (method.getName().equals(methodName) && method.getReturnType() == returnType) {
                Class[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == paramCount) {
                    // The loop returns only after all paramCount types have matched; a method with
                    // no parameters returns at once, and the first difference goes on to the next
                    // declared method.
                    int i = 0;
                    while (true) {
                        if (i >= paramCount) {
                            return method;
                        }
                        if (parameterTypes[i] != paramTypes[i]) {
                            break;
                        }
                        i++;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Target of a freshly bootstrapped call site: it resolves the real handle from the key carried
     * as the last argument, points the site at it so later calls skip this method, and then runs
     * the current call. The last argument must be a boxed Long, or the cast throws
     * ClassCastException.
     */
    private static Object linkAndInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String descriptor, MethodType type, Object[] args) {
        try {
            MethodHandle handle = resolveHandle(lookup, site, descriptor, type, ((Long) args[args.length - 1]).longValue());
            // explicitCastArguments fits the resolved handle to the exact type of the site, which
            // setTarget requires.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // The resolved handle already has the trailing long parameter added by resolveHandle,
            // so spreading all args.length values, the key included, fits its parameter count.
            return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Four descriptor characters select field access: getter, setter, static getter and static
     * setter. Every other character selects a method: one character gives a virtual lookup, 'H' a
     * static one, and any other a special lookup with the owner as the caller.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String descriptor, MethodType type, long key) {
        // the first character of the descriptor selects the kind of member handle
        char kind = descriptor.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (kind != '\u00d6' && kind != 'X' && kind != '\u00a3' && kind != '\u00d8') {
                // The method path resolves the Method first and rebuilds its MethodType from the
                // reflected return and parameter types, so the lookup finds exactly that member.
                method = resolveMethod(key);
                Class owner = method.getDeclaringClass();
                String memberName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == '\u00b5') {
                    handle = lookup.findVirtual(owner, memberName, methodType);
                } else if (kind == 'H') {
                    handle = lookup.findStatic(owner, memberName, methodType);
                } else {
                    handle = lookup.findSpecial(owner, memberName, methodType, owner);
                }
            } else {
                // The field path asks for the declared type of the field, so the getter or setter
                // handle matches that field exactly.
                field = resolveField(key);
                Class owner = field.getDeclaringClass();
                String memberName = field.getName();
                Class fieldType = field.getType();
                if (kind == '\u00d6') {
                    handle = lookup.findGetter(owner, memberName, fieldType);
                } else if (kind == 'X') {
                    handle = lookup.findSetter(owner, memberName, fieldType);
                } else if (kind == '\u00a3') {
                    handle = lookup.findStaticGetter(owner, memberName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, memberName, fieldType);
                }
            }
            // Adds an ignored long parameter at the last position. For a site type (Object, long)
            // the handle gains a long at index 1, so the key the caller passes is accepted and
            // then dropped.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // The message names the exception class, the member and the exception text; a resolved
            // field is shown in preference to a method, and " null " appears when neither was
            // resolved.
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    /**
     * Creates a MutableCallSite whose first target is the handle from bootstrapCallHandle, which
     * has type (Lookup, MutableCallSite, String, MethodType, Object[])Object. Binding the first
     * four values and collecting the site's own parameters into an Object[] leaves a handle that
     * fits the site type.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String descriptor, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            // asCollector has to come before insertArguments so that the collected array becomes
            // the only parameter left; explicitCastArguments then adapts the Object return to the
            // declared type of the site.
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(ConfigNode.bootstrapCallHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, descriptor, type), type));
            return site;
        } catch (Exception e) {
            // Wraps any setup failure with the descriptor and the site type, keeping the original
            // exception as the cause.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(descriptor).append(" : ")
                    .append(type.toString()).toString(), e);
        }
    }

    /**
     * Checks only the fields declared on owner itself, by exact name and exact type identity; it
     * returns the first match or null.
     */
    private static Field findDeclaredField(Class owner, String fieldName, Class fieldType) {
        for (Field field : owner.getDeclaredFields()) {
            if (field.getName().equals(fieldName) && field.getType() == fieldType) {
                return field;
            }
        }
        return null;
    }

    // Decodes the table entry selected by the key in place and returns its index.
    private static int decodeEntry(long key) {
        // The bits above bit 46 select the table slot; the tables have five slots, so any key
        // whose index is above 4 throws ArrayIndexOutOfBoundsException.
        int index = (int) (key >>> 46);
        if (cacheNames[index] != null) {
            return index;
        }
        // A slot that holds anything other than a String, such as the Class stored at index 1 by
        // initTables, needs no decoding and is returned as it is.
        Object cached = cacheObjects[index];
        if (!(cached instanceof String)) {
            return index;
        }
        int shift;
        // The six bits from 42 to 47 pick one of 64 shift amounts; the default covers value 63,
        // the only one without a case.
        switch ((int) (key >>> 42 & 0x3fL)) {
            case 0:
                shift = 37;
                break;
            case 1:
                shift = 34;
                break;
            case 2:
                shift = 47;
                break;
            case 3:
                shift = 3;
                break;
            case 4:
                shift = 29;
                break;
            case 5:
                shift = 1;
                break;
            case 6:
                shift = 2;
                break;
            case 7:
                shift = 13;
                break;
            case 8:
                shift = 51;
                break;
            case 9:
                shift = 44;
                break;
            case 10:
                shift = 22;
                break;
            case 11:
                shift = 58;
                break;
            case 12:
                shift = 36;
                break;
            case 13:
                shift = 59;
                break;
            case 14:
                shift = 39;
                break;
            case 15:
                shift = 54;
                break;
            case 16:
                shift = 30;
                break;
            case 17:
                shift = 45;
                break;
            case 18:
                shift = 42;
                break;
            case 19:
                shift = 4;
                break;
            case 20:
                shift = 5;
                break;
            case 21:
                shift = 40;
                break;
            case 22:
                shift = 24;
                break;
            case 23:
                shift = 25;
                break;
            case 24:
                shift = 17;
                break;
            case 25:
                shift = 23;
                break;
            case 26:
                shift = 16;
                break;
            case 27:
                shift = 8;
                break;
            case 28:
                shift = 48;
                break;
            case 29:
                shift = 46;
                break;
            case 30:
                shift = 9;
                break;
            case 31:
                shift = 6;
                break;
            case 32:
                shift = 14;
                break;
            case 33:
                shift = 35;
                break;
            case 34:
                shift = 20;
                break;
            case 35:
                shift = 63;
                break;
            case 36:
                shift = 21;
                break;
            case 37:
                shift = 12;
                break;
            case 38:
                shift = 55;
                break;
            case 39:
                shift = 57;
                break;
            case 40:
                shift = 32;
                break;
            case 41:
                shift = 0;
                break;
            case 42:
                shift = 56;
                break;
            case 43:
                shift = 50;
                break;
            case 44:
                shift = 52;
                break;
            case 45:
                shift = 27;
                break;
            case 46:
                shift = 7;
                break;
            case 47:
                shift = 19;
                break;
            case 48:
                shift = 28;
                break;
            case 49:
                shift = 26;
                break;
            case 50:
                shift = 38;
                break;
            case 51:
                shift = 18;
                break;
            case 52:
                shift = 43;
                break;
            case 53:
                shift = 31;
                break;
            case 54:
                shift = 49;
                break;
            case 55:
                shift = 61;
                break;
            case 56:
                shift = 15;
                break;
            case 57:
                shift = 33;
                break;
            case 58:
                shift = 41;
                break;
            case 59:
                shift = 60;
                break;
            case 60:
                shift = 10;
                break;
            case 61:
                shift = 62;
                break;
            case 62:
                shift = 53;
                break;
            default:
                shift = 11;
                break;
        }
        // Builds six masks from six 7-bit fields of the key, masks[0] from bits 35 to 41 down to
        // masks[5] from bits 0 to 6. Each mask is the field minus the shift, wrapped into 0 to
        // 127: a field of 5 with shift 37 gives -32, which becomes 96.
        int[] masks = new int[6];
        for (int i = 0; i < 6; i++) {
            int value = (int) (key >>> 7 * (5 - i) & 0x7fL) - shift;
            if (value < 0) {
                value += 128;
            }
            masks[i] = value;
        }
        char[] chars = ((String) cached).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // Masks repeat every six characters, so character 7 uses masks[1]. A zero mask ends
            // decoding at that point and leaves the rest of the characters unchanged.
            int mask = masks[i % masks.length];
            if (mask == 0) {
                break;
            }
            chars[i] ^= mask;
        }
        // Storing the decoded text makes later calls with the same index return early;
        // cacheObjects still holds the encoded String until a resolver replaces it.
        cacheNames[index] = new String(chars);
        return index;
    }

    // Entries are separated by the character with code 8.
    private static Field resolveField(long key) {
        int index = decodeEntry(key);
        Object cached = cacheObjects[index];
        if (cached instanceof String) {
            String entry = cacheNames[index];
            int start = entry.indexOf(8);
            // The owner and the type are themselves keys into the same tables, resolved
            // recursively by resolveClass, each with its own cached slot.
            Class owner = resolveClass(Long.parseLong(entry.substring(0, start), 36));
            start++;
            int end = entry.indexOf(8, start);
            String fieldName = entry.substring(start, end);
            end++;
            Class fieldType = resolveClass(Long.parseLong(entry.substring(end), 36));
            Class current = owner;
            while (true) {
                Field field = findDeclaredField(current, fieldName, fieldType);
                if (field != null) {
                    cacheObjects[index] = field;
                    return field;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Field inherited = findFieldDeep(interfaces[i], fieldName, fieldType);
                        if (inherited != null) {
                            cacheObjects[index] = inherited;
                            return inherited;
                        }
                    }
                }
                // The walk stops with a RuntimeException only after java.lang.Object itself has
                // been searched without a match.
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName())
                            .append(' ').append(fieldName);
                    throw new RuntimeException(buffer.toString());
                }
                current = current.getSuperclass();
                // When a class has no superclass, as for interfaces and primitive types, the walk
                // goes on from the class named by this fixed key.
                if (current == null) {
                    current = resolveClass(241249387355314L);
                }
            }
        }
        // Reached when the slot already holds a Field from an earlier call, so no parsing or
        // searching happens again.
        return (Field) cached;
    }

    /**
     * Method counterpart of findFieldDeep: the declared methods of owner first, then each
     * interface depth-first, and never superclasses.
     */
    private static Method findMethodDeep(Class owner, String methodName, Class returnType, int paramCount, Class[] paramTypes) {
        Method method = findDeclaredMethod(owner, methodName, returnType, paramCount, paramTypes);
        if (method != null) {
            return method;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Method inherited = findMethodDeep(interfaces[i], methodName, returnType, paramCount, paramTypes);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    /**
     * Returns its argument unchanged, so throw passThrough(e) throws the very exception that was
     * caught.
     */
    private static Exception passThrough(Exception e) {
        return e;
    }

    /**
     * Turns the decoded text into a Class with Class.forName and caches it in place of the string.
     * A slot that already holds a Class, such as index 1 with int.class, is returned without any
     * lookup.
     */
    private static Class resolveClass(long key) {
        int index = decodeEntry(key);
        Object cached = cacheObjects[index];
        Class resolved;
        try {
            if (cached instanceof String) {
                resolved = Class.forName(cacheNames[index]);
                cacheObjects[index] = resolved;
                return resolved;
            }
        } catch (Exception e) {
            // Only the text of the loading failure is kept; the new RuntimeException carries no
            // cause.
            throw new RuntimeException(e.toString());
        }
        resolved = (Class) cached;
        return resolved;
    }

    /**
     * The entry holds an owner key, a method name, and then one key for each type, each followed
     * by a separator, with the return type last. The method searches declared methods up the
     * superclass chain first and only then searches interfaces, so a method a class declares is
     * chosen over one from an interface.
     */
    private static Method resolveMethod(long key) {
        int index = decodeEntry(key);
        Object cached = cacheObjects[index];
        if (cached instanceof String) {
            String entry = cacheNames[index];
            int start = entry.indexOf(8);
            Class owner = resolveClass(Long.parseLong(entry.substring(0, start), 36));
            start++;
            int end = entry.indexOf(8, start);
            String methodName = entry.substring(start, end);
            int typeCount = -1;
            int position = end;
            // Counts the separators after the one that ends the name: two parameter types and a
            // return type give three, so typeCount is 3 and paramCount is 2.
            do {
                typeCount++;
                position++;
            } while ((position = entry.indexOf(8, position)) > -1);
            int paramCount = typeCount - 1;
            Class[] paramTypes = new Class[paramCount];
            // the last type read is the return type
            Class returnType = null;
            int cursor = end + 1;
            for (int i = 0; i < typeCount; i++) {
                int next = entry.indexOf(8, cursor);
                // Every type is resolved; the first paramCount are also stored as parameters, so
                // after the loop returnType holds the last one.
                returnType = resolveClass(Long.parseLong(entry.substring(cursor, next), 36));
                if (i < paramCount) {
                    paramTypes[i] = returnType;
                }
                cursor = next + 1;
            }
            // First pass: only methods declared on owner and on its superclasses, using exact type
            // matching.
            Class current = owner;
            while (true) {
                Method method = findDeclaredMethod(current, methodName, returnType, paramCount, paramTypes);
                if (method != null) {
                    cacheObjects[index] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                // A class without a superclass ends the first pass at once.
                if ((current = current.getSuperclass()) == null) {
                    resolveClass(241249387355314L);
                    break;
                }
            }
            // Second pass: for each class in the chain, its interfaces are searched depth-first,
            // and the first match is stored in the slot.
            Class searched = owner;
            while (true) {
                Class[] interfaces;
                if ((interfaces = searched.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method method = findMethodDeep(interfaces[i], methodName, returnType, paramCount, paramTypes);
                        if (method != null) {
                            cacheObjects[index] = method;
                            return method;
                        }
                    }
                }
                if (searched.getName().equals("java.lang.Object")) {
                    break;
                }
                // As in resolveField, a missing superclass continues the search from the class
                // named by the fixed key, until java.lang.Object ends the loop.
                if ((searched = searched.getSuperclass()) == null) {
                    searched = resolveClass(241249387355314L);
                }
            }
            // The message gives the owner, the return type, the name and the comma-separated
            // parameter types, in the form of a method signature.
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ')
                    .append(methodName).append('(');
            int i = 0;
            while (i < paramCount) {
                buffer.append(paramTypes[i].getName());
                if (++i < paramCount) {
                    buffer.append(", ");
                }
            }
            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        }
        return (Method) cached;
    }

    /**
     * Casting to the inferred type parameter lets checked throwables leave without a throws
     * clause, because the caller infers RuntimeException. The method never returns, so the
     * RuntimeException return type exists only so call sites can write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links its call site lazily into cell 0 and reuses it afterwards. A LinkageError during
     * linking is kept in the cell, so every later call throws the same error and does not try to
     * link again.
     */
    private static final String decodeString0(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(ConfigNode.bootstrapStringHandle(), MethodHandles.lookup(), "", ConfigNode.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target to be exactly (int, long)String; CallSiteLinkage.site
            // already checked this against stringSiteType while linking.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Finds the shared static bootstrap method of this class with the type from callSiteType and
     * keeps it in cell 1. A ReflectiveOperationException becomes a matching LinkageError through
     * failure and is thrown by get each time.
     */
    private static final MethodHandle bootstrapStringHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ConfigNode.class, "", ConfigNode.callSiteType()), null);
            }
            catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    /**
     * The standard bootstrap shape (Lookup, String, MethodType)CallSite, which
     * CallSiteLinkage.site invokes with those three arguments.
     */
    private static final MethodType callSiteType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The (int, long)String type that every decodeStringN site must have, checked by site before
     * the site is kept.
     */
    private static final MethodType stringSiteType() {
        Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same steps as decodeString0, but it owns cell 2; each helper has its own cell, so each site
     * is linked and fails independently.
     */
    private static final String decodeString1(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(ConfigNode.bootstrapStringHandle(), MethodHandles.lookup(), "", ConfigNode.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Owns cell 3; cells 1 and 4 belong to the two handle helpers, so the string helpers from
     * decodeString3 onward use cell n + 2.
     */
    private static final String decodeString2(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(ConfigNode.bootstrapStringHandle(), MethodHandles.lookup(), "", ConfigNode.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Keeps the handle with the type from bootstrapCallType in cell 4; bootstrap binds its first
     * four arguments as the starting target of every MutableCallSite.
     */
    private static final MethodHandle bootstrapCallHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, MethodHandles.lookup().findStatic(ConfigNode.class, "", ConfigNode.bootstrapCallType()), null);
            }
            catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(4, null, CallSiteLinkage.failure(error));
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    /**
     * (Lookup, MutableCallSite, String, MethodType, Object[])Object, the same parameter list as
     * linkAndInvoke, which lets bootstrap bind four values and collect the rest.
     */
    private static final MethodType bootstrapCallType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Owns cell 5; create uses it for the first prefix test.
     */
    private static final String decodeString3(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(ConfigNode.bootstrapStringHandle(), MethodHandles.lookup(), "", ConfigNode.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Owns cell 6 and supplies the second prefix test in create.
     */
    private static final String decodeString4(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(ConfigNode.bootstrapStringHandle(), MethodHandles.lookup(), "", ConfigNode.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Owns cell 7 and supplies the format string that describe fills with six arguments.
     */
    private static final String decodeString5(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(ConfigNode.bootstrapStringHandle(), MethodHandles.lookup(), "", ConfigNode.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static final String decodeString6(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(ConfigNode.bootstrapStringHandle(), MethodHandles.lookup(), "", ConfigNode.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static final String decodeString7(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(ConfigNode.bootstrapStringHandle(), MethodHandles.lookup(), "", ConfigNode.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Owns cell 10 and supplies the prefix that toFullJson puts before the encoded name.
     */
    private static final String decodeString8(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(ConfigNode.bootstrapStringHandle(), MethodHandles.lookup(), "", ConfigNode.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static final String decodeString9(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(ConfigNode.bootstrapStringHandle(), MethodHandles.lookup(), "", ConfigNode.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(11, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static final String decodeString10(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(12, CallSiteLinkage.site(ConfigNode.bootstrapStringHandle(), MethodHandles.lookup(), "", ConfigNode.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(12, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static final String decodeString11(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(13, CallSiteLinkage.site(ConfigNode.bootstrapStringHandle(), MethodHandles.lookup(), "", ConfigNode.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(13, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static final String decodeString12(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(14, CallSiteLinkage.site(ConfigNode.bootstrapStringHandle(), MethodHandles.lookup(), "", ConfigNode.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(14, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static final String decodeString13(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(15, CallSiteLinkage.site(ConfigNode.bootstrapStringHandle(), MethodHandles.lookup(), "", ConfigNode.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(15, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Owns cell 16 and supplies the name key read by fromJson; decodeString15 to decodeString32
     * provide the other keys that fromJson reads.
     */
    private static final String decodeString14(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(16, CallSiteLinkage.site(ConfigNode.bootstrapStringHandle(), MethodHandles.lookup(), "", ConfigNode.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(16, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static final String decodeString15(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(17);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(17, CallSiteLinkage.site(ConfigNode.bootstrapStringHandle(), MethodHandles.lookup(), "", ConfigNode.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(17, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static final String decodeString16(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(18);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(18, CallSiteLinkage.site(ConfigNode.bootstrapStringHandle(), MethodHandles.lookup(), "", ConfigNode.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(18, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static final String decodeString17(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(19);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(19, CallSiteLinkage.site(ConfigNode.bootstrapStringHandle(), MethodHandles.lookup(), "", ConfigNode.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(19, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static final String decodeString18(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(20);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(20, CallSiteLinkage.site(ConfigNode.bootstrapStringHandle(), MethodHandles.lookup(), "", ConfigNode.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(20, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static final String decodeString19(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(21);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(21, CallSiteLinkage.site(ConfigNode.bootstrapStringHandle(), MethodHandles.lookup(), "", ConfigNode.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(21, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static final String decodeString20(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(22);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(22, CallSiteLinkage.site(ConfigNode.bootstrapStringHandle(), MethodHandles.lookup(), "", ConfigNode.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(22, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static final String decodeString21(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(23);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(23, CallSiteLinkage.site(ConfigNode.bootstrapStringHandle(), MethodHandles.lookup(), "", ConfigNode.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(23, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static final String decodeString22(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(24);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(24, CallSiteLinkage.site(ConfigNode.bootstrapStringHandle(), MethodHandles.lookup(), "", ConfigNode.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(24, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static final String decodeString23(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(25);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(25, CallSiteLinkage.site(ConfigNode.bootstrapStringHandle(), MethodHandles.lookup(), "", ConfigNode.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(25, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static final String decodeString24(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(26);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(26, CallSiteLinkage.site(ConfigNode.bootstrapStringHandle(), MethodHandles.lookup(), "", ConfigNode.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(26, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static final String decodeString25(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(27);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(27, CallSiteLinkage.site(ConfigNode.bootstrapStringHandle(), MethodHandles.lookup(), "", ConfigNode.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(27, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static final String decodeString26(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(28);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(28, CallSiteLinkage.site(ConfigNode.bootstrapStringHandle(), MethodHandles.lookup(), "", ConfigNode.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(28, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static final String decodeString27(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(29);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(29, CallSiteLinkage.site(ConfigNode.bootstrapStringHandle(), MethodHandles.lookup(), "", ConfigNode.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(29, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static final String decodeString28(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(30);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(30, CallSiteLinkage.site(ConfigNode.bootstrapStringHandle(), MethodHandles.lookup(), "", ConfigNode.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(30, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static final String decodeString29(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(31);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(31, CallSiteLinkage.site(ConfigNode.bootstrapStringHandle(), MethodHandles.lookup(), "", ConfigNode.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(31, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static final String decodeString30(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(32);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(32, CallSiteLinkage.site(ConfigNode.bootstrapStringHandle(), MethodHandles.lookup(), "", ConfigNode.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(32, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static final String decodeString31(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(33);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(33, CallSiteLinkage.site(ConfigNode.bootstrapStringHandle(), MethodHandles.lookup(), "", ConfigNode.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(33, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Owns cell 34, the last slot of the 35-cell array, so cells 0 to 34 are each used by exactly
     * one helper.
     */
    private static final String decodeString32(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(34);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(34, CallSiteLinkage.site(ConfigNode.bootstrapStringHandle(), MethodHandles.lookup(), "", ConfigNode.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(34, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Fills every slot before first use: index 1 gets int.class together with a non-null name, so
     * decodeEntry skips it and resolveClass returns it directly, and the other slots get String
     * values to be decoded when first used.
     */
    private static final void initTables() {
        ConfigNode.cacheObjects[0] = "";
        ConfigNode.cacheObjects[1] = Integer.TYPE;
        ConfigNode.cacheNames[1] = "java/lang/Integer";
        ConfigNode.cacheObjects[2] = "";
        ConfigNode.cacheObjects[3] = "";
        ConfigNode.cacheObjects[4] = "";
    }

    /**
     * An immutable pair of a linked value or the LinkageError that stopped linking, stored once
     * per cell and shared by all threads.
     */
    private static final class CallSiteLinkage {
        /**
         * 35 slots, one for each lazily linked helper, indexed 0 to 34.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(35);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs the new pair only into an empty cell and the method then returns
         * whatever the cell holds, so threads that race all use the first pair stored and the
         * pairs of the others are dropped.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the stored error on every call, so a failed link keeps failing in the same way
         * and is never retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls a bootstrap with (lookup, name, type) and checks that it returned a CallSite whose
         * target type equals arguments[2]. Errors pass through as they are, and any other
         * throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object out = bootstrap.invokeWithArguments(arguments);
                if (!(out instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)out).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return out;
            }
            catch (Error t) {
                throw t;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and a Lookup first; its result passes
         * through an identity handle of the class in arguments[2], which converts the result to
         * that type.
         */
        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error t) {
                throw t;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to the matching linkage error: an existing LinkageError
         * cause is returned as is, otherwise the exception type picks IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError, with IncompatibleClassChangeError as the default.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            IncompatibleClassChangeError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            // The cause is the original cause when there is one, otherwise the exception itself,
            // so the reflective detail stays reachable.
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }

        /**
         * The same unchecked rethrow as ConfigNode.rethrow, used by the string helpers so that
         * throwables from invokeExact need no declaration.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
