/*
 * Represents a session entity that keeps a state value, either a full account token or a bare
 * device UUID, and an optional source override, and converts them to and from Gson JSON objects.
 * The JSON constructor and toJson get their keys from the decodeString helpers, each of which
 * lazily links a CallSite through CallSiteLinkage and invokes it with an int and a long. The
 * static half turns a long key into text in symbols, then into a Class, Method or Field cached in
 * cache. bootstrap, invokeBootstrap and resolveHandle turn those members into method handles that
 * replace a MutableCallSite target after its first call. tick and update clear the token and UUID,
 * so both identifiers last only until the next clear.
 */
package app.linkage;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Subclasses supply the rest of EntityNode and JsonEntry; setParent and the JSON constructor each
 * leave at most one of token and deviceUuid set.
 */
public abstract class BaseSession implements EntityNode, JsonEntry {
    /**
     * Five slots, indexed by the key's top bits; each starts as a String or a prefilled value and
     * is overwritten with the resolved Class, Method or Field on first use, so a non-String slot
     * means already resolved.
     */
    private static final Object[] cache = new Object[5];
    /**
     * Holds text parallel to cache; a non-null entry makes decodeIndex skip decoding. Assigned in
     * the static block before initTables, which writes into it.
     */
    private static final String[] symbols;
    /**
     * Shared by all sessions; read and replaced only through the static accessors and the static
     * block.
     */
    private static Component2[] registry;

    /**
     * Full account token; setParent stores it only for tokens that are not AnonymousAuth, and
     * deviceUuid is then null.
     */
    @Nullable private Project2 token;
    /**
     * Set instead of token when the parent is an AnonymousAuth or the JSON entry is a primitive;
     * createToken matches saved entries against it.
     */
    @Nullable private UUID deviceUuid;
    /**
     * Never null; getState returns this instance and tick reloads it.
     */
    private final TextValue timestamps;
    /**
     * When non-null it overrides getChild in getOutput, and toJson writes it by name.
     */
    @Nullable private SortableItemSource region;

    public BaseSession() {
        timestamps = new TextValue();
    }

    public BaseSession(JsonObject object) {
        // The state is built from its element before any optional entry is read.
        timestamps = new TextValue(object.get(decodeString4(782, 305241783381258L)));

        if (object.has(decodeString5(783, 305241783381258L))) {
            JsonElement userIdElement = object.get(decodeString6(784, 305241783381258L));
            // A primitive element is read as a device UUID and an object as a full token, so a
            // saved session restores one of the two; an array here makes getAsJsonObject throw.
            if (userIdElement.isJsonPrimitive()) {
                deviceUuid = JsonFields.getUuid(object, decodeString7(785, 305241783381258L));
            } else {
                this.token = new Project2(object.getAsJsonObject(decodeString8(786, 305241783381258L)));
            }
        }

        if (object.has(decodeString9(787, 305241783381258L))) {
            // The region is saved as its name and looked up again through QueryRegistry on load.
            this.region = QueryRegistry.findByName(object.get(decodeString10(788, 305241783381258L)).getAsString());
        }
    }


    @NotNull
    @Override
    public SortableItemSource getOutput() {
        // An explicit region wins; otherwise the provider default chosen by getChild is used.
        return region != null ? region : getChild();
    }

    /**
     * Returns the default source of the session's provider.
     *
     * @return the provider's default source if present, otherwise the base query
     */
    @Override
    public SortableItemSource getChild() {
        Account2 provider = this.getState().getSource();
        // The registry lookup runs only when the state names no source but carries info; with both
        // null the method falls through to baseQuery.
        if (provider == null && this.timestamps.getInfo() != null) {
            provider = ProviderRegistry.findBest(this.timestamps.getInfo());
        }

        if (provider != null) {
            SortableItemSource defaultSelector = provider.getDefaultSource();
            if (defaultSelector != null) {
                return defaultSelector;
            }
        }

        // Reached when no provider is found or the provider has no default source.
        return QueryRegistry.baseQuery;
    }

    /**
     * Serializes this session.
     *
     * @param includePlayer whether a missing token is created and written
     * @return the json object
     */
    public JsonObject toJson(boolean includePlayer) {
        JsonObject object = new JsonObject();
        // The state is written first in every case, whatever the identifier branch does.
        object.add(decodeString0(789, 305241783381258L), timestamps.toJson());
        Project2 accountIdentifierToken = this.token;
        // Example: includePlayer false with no stored token writes only the UUID, if there is one.
        // includePlayer true, or any stored token, takes the else branch and writes a token object
        // instead, so the UUID and the token are never written together.
        if (!includePlayer && accountIdentifierToken == null) {
            if (this.deviceUuid != null) {
                object.addProperty(decodeString1(791, 305241783381258L), this.deviceUuid.toString());
            }
        } else {
            // Create a token on demand when none is stored
            if (accountIdentifierToken == null) {
                // The token found here is used only for this output; this.token stays null.
                accountIdentifierToken = this.createToken();
            }
            // createToken returns null when there is no UUID or no saved entry matches, and then
            // no identifier is written at all.
            if (accountIdentifierToken != null) {
                object.add(decodeString2(790, 305241783381258L), accountIdentifierToken.toJson());
            }
        }

        SortableItemSource region = this.region;
        if (region != null) {
            // Written by name, which the JSON constructor turns back into a source through
            // QueryRegistry.findByName.
            object.addProperty(decodeString3(792, 305241783381258L), region.getName());
        }

        return object;
    }

    @Nullable
    private Project2 createToken() {
        // Without a device UUID there is nothing to match.
        if (deviceUuid == null) {
            return null;
        }
        Registries registries = AppController.current.getRegistries();
        // IndexedRef sessions search the primary list; all other sessions search the secondary
        // list.
        KeyList saved = this instanceof IndexedRef ? registries.getPrimaryList() : registries.getSecondaryList();
        // Linear scan; the first entry whose UUID equals deviceUuid is returned, so later entries
        // with the same UUID are never reached.
        for (Project2 filter : saved.getItems()) {
            if (deviceUuid.equals(filter.getUuid())) {
                return filter;
            }
        }
        return null;
    }

    /**
     * Returns this session's state.
     *
     * @return the session state
     */
    @Override
    public TextValue getState() {
        return timestamps;
    }

    /**
     * Returns the current token.
     *
     * @return the stored token, or null when unavailable
     */
    @Nullable
    protected Project2 getToken() {
        return token;
    }

    /**
     * Returns the associated anonymous identifier.
     *
     * @return the anonymous uuid, or null when not set
     */
    @Nullable
    @Override
    public UUID getId() {
        // Return the anonymous account uuid when stored.
        return deviceUuid;
    }

    /**
     * applies a token.
     *
     * @param token token, or null
     */
    @Override
    public void setParent(@Nullable Project2 token) {
        // Clearing both first keeps token and deviceUuid from being set together; a null token
        // therefore just leaves both cleared.
        reset(); // Reset state
        if (token == null) {
            return;
        }
        // An anonymous token is reduced to its UUID, and the token object itself is not kept.
        if (token instanceof AnonymousAuth) {
            this.deviceUuid = token.getUuid();
        } else {
            this.token = token;
        }
    }

    /**
     * Sets the renderer.
     *
     * @param renderer renderer, or null
     */
    @Override
    public void setRenderer(@Nullable SortableItemSource renderer) {
        // Null removes the override, so getOutput falls back to getChild.
        this.region = renderer;
    }

    /**
     * Clears the stored token and anonymous id before applying a new token.
     */
    private void reset() {
        this.token = null;
        this.deviceUuid = null;
    }

    @Override
    public void tick() {
        // The state is reloaded from the current attributes, and then update clears both
        // identifiers, so after each tick getId and getToken return null until setParent runs
        // again.
        this.timestamps.load(Attributes.current());
        this.update();
    }

    /**
     * Clears the stored token and anonymous id.
     */
    @Override
    public void update() {
        // Same effect as reset.
        this.token = null;
        this.deviceUuid = null;
    }

    public static Component2[] getRegistry() {
        return registry;
    }

    public static void setRegistry(Component2[] registry) {
        BaseSession.registry = registry;
    }

    private static void initTables() {
        cache[0] = "]2{";
        // Slot 1 is prefilled with a Class and its symbol is set, so decodeIndex returns at once
        // for index 1 and resolveClass returns int.class without calling Class.forName.
        cache[1] = int.class;
        symbols[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    private static CallSite bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType methodType) {
        // The call site first points at a collecting handle; on its first call invokeBootstrap
        // swaps in the resolved target.
        MutableCallSite callSite = new MutableCallSite(methodType);
        try {
            // Gathers every call argument into one Object[], then binds lookup, call site, name
            // and type in front, matching invokeBootstrapType.
            MethodHandle bfm = invokeBootstrapHandle().asCollector(Object[].class, methodType.parameterCount());
            bfm = MethodHandles.insertArguments(bfm, 0, lookup, callSite, name, methodType);
            // Adapts the Object-typed handle back to the call site's exact type so setTarget
            // accepts it.
            bfm = MethodHandles.explicitCastArguments(bfm, methodType);
            callSite.setTarget(bfm);
            return callSite;
        } catch (Exception e) {
            // Any linking failure becomes an unchecked exception that carries the name and type.
            throw new RuntimeException("" + " : " + name + " : " + methodType.toString(), e);
        }
    }

    private static int decodeIndex(final long key) {
        // The top 18 bits give the slot; a value outside 0 to 4 throws
        // ArrayIndexOutOfBoundsException.
        int index = (int) (key >>> 46);
        int decodedIndex = index;
        // A slot already decoded, or prefilled by initTables, is returned without decoding again.
        if (symbols[decodedIndex] != null) {
            return decodedIndex;
        }
        // Only slots that still hold text are decoded; a slot holding a resolved object is
        // returned unchanged.
        if (cache[decodedIndex] instanceof String) {
            int seed;
            // Bits 42 to 47 pick one of 64 salts; the value 63 reaches the default.
            switch ((int) ((key >>> 42) & 0x3FL)) {
                case 0:
                    seed = 54;
                    break;
                case 1:
                    seed = 9;
                    break;
                case 2:
                    seed = 43;
                    break;
                case 3:
                    seed = 11;
                    break;
                case 4:
                    seed = 52;
                    break;
                case 5:
                    seed = 20;
                    break;
                case 6:
                    seed = 3;
                    break;
                case 7:
                    seed = 30;
                    break;
                case 8:
                    seed = 49;
                    break;
                case 9:
                    seed = 8;
                    break;
                case 10:
                    seed = 14;
                    break;
                case 11:
                    seed = 35;
                    break;
                case 12:
                    seed = 42;
                    break;
                case 13:
                    seed = 44;
                    break;
                case 14:
                    seed = 17;
                    break;
                case 15:
                    seed = 48;
                    break;
                case 16:
                    seed = 21;
                    break;
                case 17:
                    seed = 50;
                    break;
                case 18:
                    seed = 59;
                    break;
                case 19:
                    seed = 24;
                    break;
                case 20:
                    seed = 53;
                    break;
                case 21:
                    seed = 28;
                    break;
                case 22:
                    seed = 46;
                    break;
                case 23:
                    seed = 40;
                    break;
                case 24:
                    seed = 39;
                    break;
                case 25:
                    seed = 56;
                    break;
                case 26:
                    seed = 5;
                    break;
                case 27:
                    seed = 62;
                    break;
                case 28:
                    seed = 63;
                    break;
                case 29:
                    seed = 1;
                    break;
                case 30:
                    seed = 45;
                    break;
                case 31:
                    seed = 29;
                    break;
                case 32:
                    seed = 33;
                    break;
                case 33:
                    seed = 18;
                    break;
                case 34:
                    seed = 22;
                    break;
                case 35:
                    seed = 19;
                    break;
                case 36:
                    seed = 2;
                    break;
                case 37:
                    seed = 6;
                    break;
                case 38:
                    seed = 58;
                    break;
                case 39:
                    seed = 41;
                    break;
                case 40:
                    seed = 25;
                    break;
                case 41:
                    seed = 61;
                    break;
                case 42:
                    seed = 37;
                    break;
                case 43:
                    seed = 60;
                    break;
                case 44:
                    seed = 27;
                    break;
                case 45:
                    seed = 7;
                    break;
                case 46:
                    seed = 47;
                    break;
                case 47:
                    seed = 51;
                    break;
                case 48:
                    seed = 0;
                    break;
                case 49:
                    seed = 36;
                    break;
                case 50:
                    seed = 38;
                    break;
                case 51:
                    seed = 26;
                    break;
                case 52:
                    seed = 34;
                    break;
                case 53:
                    seed = 16;
                    break;
                case 54:
                    seed = 12;
                    break;
                case 55:
                    seed = 4;
                    break;
                case 56:
                    seed = 31;
                    break;
                case 57:
                    seed = 13;
                    break;
                case 58:
                    seed = 15;
                    break;
                case 59:
                    seed = 10;
                    break;
                case 60:
                    seed = 57;
                    break;
                case 61:
                    seed = 23;
                    break;
                case 62:
                    seed = 55;
                    break;
                default:
                    seed = 32;
                    break;
            }
            final int salt = seed;
            final int[] decodedSeed = new int[6];
            for (int t = 0; t < 6; t++) {
                // Six 7-bit groups, from bits 35 down to 0, each minus the salt and wrapped into 0
                // to 127. For example, a group of 5 with salt 9 gives -4, which is stored as 124.
                int n = (int) ((key >>> (7 * (5 - t))) & 0x7FL) - salt;
                decodedSeed[t] = n < 0 ? n + 128 : n;
            }
            char[] buf = ((String) cache[decodedIndex]).toCharArray();
            // Characters are XORed with the six values in turn, so the seventh character reuses
            // the first value.
            for (int i = 0; i < buf.length; i++) {
                int ds = decodedSeed[i % decodedSeed.length];
                // A zero value ends the loop, and the rest of the text is left unchanged.
                if (ds == 0) {
                    break;
                }
                buf[i] ^= ds;
            }

            // Stored so later calls take the early return.
            symbols[decodedIndex] = new String(buf);
        }

        return decodedIndex;
    }

    private static Class resolveClass(final long key) {
        Object valueOrException = null;
        int index = decodeIndex(key);
        try {
            // Class.forName runs once per slot; the Class then replaces the text in cache.
            if ((valueOrException = cache[index]) instanceof String) {
                valueOrException = Class.forName(symbols[index]);
                cache[index] = valueOrException;
            }
        } catch (Exception e) {
            // Only the exception's text is carried over; the exception is not attached as the
            // cause.
            throw new RuntimeException(e.toString());
        }
        return (Class) valueOrException;
    }

    private static Method resolveMethod(final long methodSig) {
        int index = decodeIndex(methodSig);
        Object valueOrException;

        if ((valueOrException = cache[index]) instanceof String) {
            String sig = symbols[index];
            int start = 0;
            // Entries are separated by backspace characters: the owner key in base 36, the method
            // name, then type keys, each followed by a separator.
            int end = sig.indexOf('\b');

            // Find owner class
            Class owner = resolveClass(Long.parseLong(sig.substring(start, end), 36));

            // Find the method name
            start = end + 1;
            end = sig.indexOf('\b', start);
            String name = sig.substring(start, end);

            // Count the remaining type entries
            start = end + 1;
            // Counts the separators after the name, which equals the number of type entries. For
            // example, owner, name and three terminated type keys A, B and R give 3.
            int signaturesLength = -1;
            do {
                signaturesLength++;
                end++;
            } while ((end = sig.indexOf('\b', end)) > -1);

            // Compute the parameter type signatures
            Class[] paramsTypes = new Class[signaturesLength - 1];
            // Every entry but the last is a parameter, and the last one read is the return type,
            // so 3 entries give 2 parameters.
            Class returnType = null;
            for (int i = 0; i < signaturesLength; i++) {
                end = sig.indexOf('\b', start);
                // Each type entry is itself a base-36 key resolved through decodeIndex and cache.
                returnType = resolveClass(Long.parseLong(sig.substring(start, end), 36));
                if (i < paramsTypes.length) {
                    paramsTypes[i] = returnType;
                }
                start = end + 1;
            }

            // Find the method
            Method method = null;

            // First look in the methods of the class
            Class checkType = owner;
            // Walks the superclass chain, matching declared methods, and stops at
            // java.lang.Object.
            do {
                method = findMethod(checkType, name, returnType, paramsTypes.length, paramsTypes);
                if (method != null) {
                    break;
                } else if (checkType.getName().equals("java.lang.Object")) {
                    break;
                }
                checkType = checkType.getSuperclass();
                // A null superclass, as for an interface owner, swaps in a class resolved from a
                // fixed key and ends this walk.
                if (checkType == null) {
                    checkType = resolveClass(252835645479947L);
                    break;
                }
            } while (true);

            // Next look into the interfaces
            checkType = owner;
            // Next searches each class's direct interfaces, and through findInterfaceMethod their
            // super-interfaces, moving up the same chain.
            while (method == null) {
                Class[] ifaces = checkType.getInterfaces();
                if (ifaces != null) {
                    for (int i = 0; i < ifaces.length; i++) {
                        method = findInterfaceMethod(ifaces[i], name, returnType, paramsTypes.length, paramsTypes);
                        if (method != null) {
                            break;
                        }
                    }
                    if (method != null) {
                        break;
                    }
                }
                if (checkType.getName().equals("java.lang.Object")) {
                    break;
                }
                checkType = checkType.getSuperclass();
                if (checkType == null) {
                    checkType = resolveClass(252835645479947L);
                }
            }

            // A found method is cached in place of its text; otherwise an exception naming the
            // owner, return type, name and parameters is thrown.
            if (method != null) {
                cache[index] = method;
                valueOrException = method;
            } else {
                StringBuffer buf = new StringBuffer();
                buf.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
                for (int i = 0; i < paramsTypes.length; ) {
                    buf.append(paramsTypes[i].getName());
                    i++;
                    if (i < paramsTypes.length) {
                        buf.append(", ");
                    }
                }
                buf.append(')');
                throw new RuntimeException(buf.toString());
            }
        }
        return (Method) valueOrException;
    }

    private static Field resolveField(final long fieldSig) {
        int index = decodeIndex(fieldSig);
        Object valueOrException;

        if ((valueOrException = cache[index]) instanceof String) {
            String sig = symbols[index];
            int start = 0;
            // The text holds the owner key, the name and the type key, separated by backspaces;
            // the type key runs to the end.
            int end = sig.indexOf('\b', start);
            Class owner = resolveClass(Long.parseLong(sig.substring(start, end), 36));
            // Find the field name
            start = end + 1;
            end = sig.indexOf('\b', start);
            String name = sig.substring(start, end);
            // Compute the field type
            start = end + 1;
            Class type = resolveClass(Long.parseLong(sig.substring(start), 36));
            // Find the field
            Field field = null;
            Class checkType = owner;
            // For each class, declared fields are checked first, then its interface tree, then its
            // superclass; reaching java.lang.Object without a match throws.
            do {
                field = findField(checkType, name, type);
                if (field != null) {
                    cache[index] = field;
                    valueOrException = field;
                    break;
                } else {
                    Class[] ifaces = checkType.getInterfaces();
                    if (ifaces != null) {
                        for (int i = 0; i < ifaces.length; i++) {
                            field = findInterfaceField(ifaces[i], name, type);
                            if (field != null) {
                                cache[index] = field;
                                valueOrException = field;
                                break;
                            }
                        }
                        if (field != null) {
                            break;
                        }
                    }
                    if (checkType.getName().equals("java.lang.Object")) {
                        StringBuffer buf = new StringBuffer();
                        buf.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
                        throw new RuntimeException(buf.toString());
                    }
                    checkType = checkType.getSuperclass();
                    // A null superclass continues the search from the class resolved from the
                    // fixed key.
                    if (checkType == null) {
                        checkType = resolveClass(252835645479947L);
                    }
                }
            } while (true);
        }
        return (Field) valueOrException;
    }

    private static Method findMethod(Class owner, String name, Class returnType, int paramsLength, Class[] paramsTypes) {
        Method[] methods = owner.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            Method method = methods[i];
            // Matches the return type and every parameter type by identity, so a subtype or a
            // boxed type does not match.
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] checkParams = method.getParameterTypes();
                if (checkParams.length == paramsLength) {
                    int n = 0;
                    do {
                        // Returns once every parameter has matched; a method with no parameters
                        // matches at once.
                        if (n >= paramsLength) {
                            return method;
                        } else if (checkParams[n] != paramsTypes[n]) {
                            break;
                        }
                        n++;
                    } while (true);
                }
            }
        }
        return null;
    }

    private static Method findInterfaceMethod(Class owner, String name, Class returnType, int paramsLength, Class[] paramsTypes) {
        Method ret = findMethod(owner, name, returnType, paramsLength, paramsTypes);
        if (ret != null) {
            return ret;
        }

        //Try parents
        Class[] parents = owner.getInterfaces();
        if (parents != null) {
            // Depth-first over super-interfaces; the first match in declaration order is returned.
            for (int i1 = 0; i1 < parents.length; i1++) {
                ret = findInterfaceMethod(parents[i1], name, returnType, paramsLength, paramsTypes);
                if (ret != null) {
                    break;
                }
            }
        }
        return ret;
    }

    private static Field findField(Class owner, String name, Class type) {
        Field[] fields = owner.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            Field f = fields[i];
            // Name and exact type must both match, and only fields declared by this class are
            // searched.
            if (f.getName().equals(name) && f.getType() == type) {
                return f;
            }
        }
        return null;
    }

    private static Field findInterfaceField(Class owner, String name, Class type) {
        Field ret = findField(owner, name, type);
        if (ret != null) {
            return ret;
        }

        //Try parents
        Class[] parents = owner.getInterfaces();
        if (parents != null) {
            for (int i1 = 0; i1 < parents.length; i1++) {
                ret = findInterfaceField(parents[i1], name, type);
                if (ret != null) {
                    break;
                }
            }
        }
        return ret;
    }

    private static Object invokeBootstrap(final MethodHandles.Lookup lookup, final MutableCallSite callSite, final String name, final MethodType methodType, final Object[] params) {
        try {
            // The last argument is the long key appended by the call site; it selects the member.
            MethodHandle methodHandle = resolveHandle(lookup, callSite, name, methodType, (Long) params[params.length - 1]);
            // Later calls go straight to the resolved handle. This call still needs its own
            // result, so the handle is spread over the collected arguments and invoked now.
            callSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, methodType));
            methodHandle = methodHandle.asSpreader(Object[].class, params.length);
            return methodHandle.invoke(params);
        } catch (Throwable e) {
            // Rethrows the original throwable without wrapping, whether checked or not.
            throw rethrow(e);
        }
    }

    private static MethodHandle resolveHandle(final MethodHandles.Lookup lookup, final MutableCallSite callSite, final String name, final MethodType methodType, final long sig) {
        MethodHandle handle;
        // The first character of the call-site name picks the handle kind: F instance getter, L
        // instance setter, Ä static getter, À static setter, ô virtual, Ó static, and anything
        // else a special call on the declaring class.
        char type = name.charAt(0);
        Method method = null;
        Field field = null;
        try {
            if (type == 'F' || type == 'L' || type == 'Ä' || type == 'À') {
                field = resolveField(sig);

                Class owner = field.getDeclaringClass();
                String fname = field.getName();
                Class ftype = field.getType();

                if (type == 'F') {
                    handle = lookup.findGetter(owner, fname, ftype);
                } else if (type == 'L') {
                    handle = lookup.findSetter(owner, fname, ftype);
                } else if (type == 'Ä') {
                    handle = lookup.findStaticGetter(owner, fname, ftype);
                } else {
                    handle = lookup.findStaticSetter(owner, fname, ftype);
                }
            } else {
                method = resolveMethod(sig);

                Class clazz = method.getDeclaringClass();
                String mname = method.getName();
                MethodType mtype = MethodType.methodType(method.getReturnType(), method.getParameterTypes());

                if (type == 'ô') {
                    handle = lookup.findVirtual(clazz, mname, mtype);
                } else if (type == 'Ó') {
                    handle = lookup.findStatic(clazz, mname, mtype);
                } else {
                    handle = lookup.findSpecial(clazz, mname, mtype, clazz);
                }
            }

            // Adds an ignored long parameter at the end so the handle accepts the trailing key the
            // call site passes.
            return MethodHandles.dropArguments(handle, methodType.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder errorBuilder = new StringBuilder();
            errorBuilder
                    .append(e.getClass().getName())
                    .append(" : ")
                    .append(field != null ? field.toString() : (method != null ? method.toString() : " null "))
                    .append(" : ")
                    .append(e.toString()
                    );
            // The message includes the member's text when it is known; the original exception is
            // not attached as the cause.
            throw new RuntimeException(errorBuilder.toString());
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The generic cast lets a checked throwable escape without being declared; the return type
        // lets callers write throw.
        throw (T) thrown;
    }


    private static String decodeString0(final int index, final long key) {

        // Cell 0 holds this helper's call site or its linking error. Each decodeString helper owns
        // a different cell, and cells 1 and 5 hold the two bootstrap handles.
        CallSiteLinkage cached = CallSiteLinkage.cells.get(0);
        if (cached == null) {
            try {
                // The site is checked to have the type (int, long) to String, which invokeExact
                // below requires exactly.
                cached = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError linkageError) {
                // A linking failure is stored as well, so every later call rethrows the same error
                // instead of retrying.
                cached = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(1);
        if (cached == null) {
            try {
                // Looks up a static method of this class with bootstrapType's signature; a
                // reflective failure is converted to the matching LinkageError and cached.
                cached = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(BaseSession.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException linkageError) {
                cached = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(linkageError));
            } catch (LinkageError linkageError) {
                cached = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) cached.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] types = {MethodHandles.Lookup.class, String.class, MethodType.class};
        // The usual invokedynamic bootstrap shape: lookup, name and type in, CallSite out.
        return MethodType.methodType(CallSite.class, types);
    }

    private static MethodType decodeStringType() {
        Class<?>[] types = {int.class, long.class};
        // Must match exactly the (int, long) arguments and String result used by invokeExact in
        // every decodeString helper.
        return MethodType.methodType(String.class, types);
    }

    private static String decodeString1(final int index, final long key) {

        // Same pattern as decodeString0, using cell 2.
        CallSiteLinkage cached = CallSiteLinkage.cells.get(2);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError linkageError) {
                cached = CallSiteLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    private static String decodeString2(final int index, final long key) {

        // Same pattern, using cell 3.
        CallSiteLinkage cached = CallSiteLinkage.cells.get(3);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError linkageError) {
                cached = CallSiteLinkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    private static String decodeString3(final int index, final long key) {

        // Same pattern, using cell 4.
        CallSiteLinkage cached = CallSiteLinkage.cells.get(4);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError linkageError) {
                cached = CallSiteLinkage.keep(4, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    private static MethodHandle invokeBootstrapHandle() {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(5);
        if (cached == null) {
            try {
                // Resolved with invokeBootstrapType, the shape whose leading four arguments
                // bootstrap binds.
                cached = CallSiteLinkage.keep(5, MethodHandles.lookup().findStatic(BaseSession.class, "", invokeBootstrapType()), null);
            } catch (ReflectiveOperationException linkageError) {
                cached = CallSiteLinkage.keep(5, null, CallSiteLinkage.failure(linkageError));
            } catch (LinkageError linkageError) {
                cached = CallSiteLinkage.keep(5, null, linkageError);
            }
        }
        return (MethodHandle) cached.get();
    }

    private static MethodType invokeBootstrapType() {
        Class<?>[] types = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, types);
    }

    private static String decodeString4(final int index, final long key) {

        // Same pattern, using cell 6; the JSON constructor uses this helper first.
        CallSiteLinkage cached = CallSiteLinkage.cells.get(6);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError linkageError) {
                cached = CallSiteLinkage.keep(6, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    private static String decodeString5(final int index, final long key) {

        // Same pattern, using cell 7.
        CallSiteLinkage cached = CallSiteLinkage.cells.get(7);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError linkageError) {
                cached = CallSiteLinkage.keep(7, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    private static String decodeString6(final int index, final long key) {

        // Same pattern, using cell 8.
        CallSiteLinkage cached = CallSiteLinkage.cells.get(8);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError linkageError) {
                cached = CallSiteLinkage.keep(8, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    private static String decodeString7(final int index, final long key) {

        // Same pattern, using cell 9.
        CallSiteLinkage cached = CallSiteLinkage.cells.get(9);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError linkageError) {
                cached = CallSiteLinkage.keep(9, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    private static String decodeString8(final int index, final long key) {

        // Same pattern, using cell 10.
        CallSiteLinkage cached = CallSiteLinkage.cells.get(10);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError linkageError) {
                cached = CallSiteLinkage.keep(10, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    private static String decodeString9(final int index, final long key) {

        // Same pattern, using cell 11.
        CallSiteLinkage cached = CallSiteLinkage.cells.get(11);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError linkageError) {
                cached = CallSiteLinkage.keep(11, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    private static String decodeString10(final int index, final long key) {

        // Same pattern, using cell 12, the last of the 13 cells.
        CallSiteLinkage cached = CallSiteLinkage.cells.get(12);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError linkageError) {
                cached = CallSiteLinkage.keep(12, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }


    static {
        // symbols must exist before initTables writes into it; the registry is replaced with a new
        // five-slot array only when one is already set.
        symbols = new String[5];initTables();if (BaseSession.getRegistry() != null) {BaseSession.setRegistry(new Component2[5]);}
    }

    private static final class CallSiteLinkage {
        /**
         * Thirteen write-once cells, indices 0 to 12, one for each helper that links lazily.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(13);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps the first stored cell, and a thread that loses the race gets the
            // winner's value, so all callers share one result per index.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        /**
         * Rethrows the stored error on every call, so a failed link stays failed.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the expected MethodType, and a site of any other type is rejected.
                if (!((CallSite) value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Requires a bootstrap that takes at least two arguments with a Lookup first, then
                // passes its result through an identity handle of the class in args[2], which
                // converts or rejects it.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned directly. Otherwise the exception type picks
            // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, and any other type gets
            // IncompatibleClassChangeError.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // Attaches the original cause, or the exception itself when it has no cause.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        static <E extends Throwable> RuntimeException pass(Throwable e) throws E {
            // The same unchecked rethrow as rethrow, used by the helpers' catch blocks.
            throw (E) e;
        }
    }
}
