/*
 * Holds one user's session profile (a user-model packet handle, a UUID, a username and its
 * visibility flag, a UserState and an optional server name) and writes it to or reads it from a
 * ByteBufAccessor in one fixed field order. Most of the private static code is a linking runtime:
 * toString gets its text fragments from lazily built call sites, which resolve fields and methods
 * by reflection from packed long keys. Those keys index two shared static arrays, constantCache
 * and stringCache. A slot moves from an encoded String to a decoded name and then to the resolved
 * Class, Method or Field. Each call site and lookup handle is stored once per cell in an atomic
 * array, so a failed link is remembered and rethrown rather than retried.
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
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jetbrains.annotations.Nullable;

/**
 * Every instance field is final and set once by a constructor, so a profile does not change after
 * it is built; the static caches are shared by all instances.
 */
public class SessionProfile {
    private final UUID uuid;
    /**
     * Decoded text per slot, filled by prepareString; a non-null entry means the slot is ready and
     * is not decoded again. It shares its index space with constantCache.
     */
    private static final String[] stringCache = new String[5];
    private final boolean usernameVisible;
    private final UserState state;

    /**
     * Null means no server; write and the buffer constructor carry this as a presence boolean
     * before the string.
     */
    @Nullable
    private final String server;

    private final PacketHandle userModel;
    private final String username;

    /**
     * Per-slot constant. It starts as an encoded String (slot 1 starts as a Class) and is replaced
     * by the resolved Class, Method or Field after the first lookup, so later lookups with the
     * same key return the cached object directly.
     */
    private static final Object[] constantCache = new Object[5];

    /**
     * Tries the given type's own fields first, then each of its interfaces depth first in
     * declaration order, and returns the first field with the exact name and type, or null;
     * superclasses are walked by resolveField, not here.
     */
    private static Field findField(Class owner, String name, Class type) {
        Field field = findDeclaredField(owner, name, type);
        if (field != null) {
            return field;
        } else {
            Class[] interfaces = owner.getInterfaces();
            if (interfaces != null) {
                for(int i = 0; i < interfaces.length; ++i) {
                    field = findField(interfaces[i], name, type);
                    if (field != null) {
                        return field;
                    }
                }
            }

            return null;
        }
    }

    static {
        // Must run before any key is resolved, because prepareString and the resolve methods read
        // these slots.
        initConstants();
    }

    @Override
    public String toString() {
        // Each fragment comes from its own decodeStringN call site, all with the same key and
        // consecutive ids; username and server are wrapped in a quote character, and a null server
        // prints as null.
        return decodeString4(10223, 350791887637331L) + userModel + decodeString3(10224, 350791887637331L) + uuid + decodeString2(10225, 350791887637331L) + username + '\'' + decodeString1(10226, 350791887637331L) + state + decodeString0(10227, 350791887637331L) + server + '\'' + '}';
    }

    /**
     * Stores the arguments as given; server may be null and no argument is checked.
     */
    public SessionProfile(PacketHandle userModel, UserState state, UUID minecraftUuid, String minecraftUsername, boolean minecraftUsernameVisibility, @Nullable String minecraftServer) {
        this.userModel = userModel;
        this.uuid = minecraftUuid;
        this.username = minecraftUsername;
        this.usernameVisible = minecraftUsernameVisibility;
        this.state = state;
        this.server = minecraftServer;
    }

    public SessionProfile(PacketHandle userModel) {
        // Placeholder profile: OFFLINE state, a fresh random UUID, an empty username, not visible
        // and no server.
        this(userModel, UserState.OFFLINE, UUID.randomUUID(), "", false, (String)null);
    }

    public UUID getUuid() {
        return this.uuid;
    }

    // Decodes the cached string at the index held in the top bits of the key, XOR-ing it with key bytes.
    private static int prepareString(long encoded) {
        // The top 18 bits (63 down to 46) choose the slot; the value must be below five, the
        // length of both caches.
        int index = (int)(encoded >>> 46);
        // A slot that is already decoded returns at once, so the XOR pass below runs at most once
        // per slot.
        if (stringCache[index] != null) {
            return index;
        } else {
            Object src = constantCache[index];
            // A slot already replaced by a Class, Method or Field, or left null, has nothing to
            // decode, so the index is returned and callers read the resolved object.
            if (!(src instanceof String)){
                return index;
            }

            int shift;
            // Bits 47 to 42 form a six-bit selector that this table maps to an offset in the range
            // 0 to 63; selector 63 falls through to the default.
            switch ((int)(encoded >>> 42 & 63L)) {
                case 0:
                    shift = 12;
                    break;
                case 1:
                    shift = 14;
                    break;
                case 2:
                    shift = 34;
                    break;
                case 3:
                    shift = 43;
                    break;
                case 4:
                    shift = 42;
                    break;
                case 5:
                    shift = 54;
                    break;
                case 6:
                    shift = 20;
                    break;
                case 7:
                    shift = 28;
                    break;
                case 8:
                    shift = 56;
                    break;
                case 9:
                    shift = 63;
                    break;
                case 10:
                    shift = 62;
                    break;
                case 11:
                    shift = 38;
                    break;
                case 12:
                    shift = 33;
                    break;
                case 13:
                    shift = 61;
                    break;
                case 14:
                    shift = 17;
                    break;
                case 15:
                    shift = 36;
                    break;
                case 16:
                    shift = 5;
                    break;
                case 17:
                    shift = 35;
                    break;
                case 18:
                    shift = 59;
                    break;
                case 19:
                    shift = 57;
                    break;
                case 20:
                    shift = 22;
                    break;
                case 21:
                    shift = 30;
                    break;
                case 22:
                    shift = 52;
                    break;
                case 23:
                    shift = 49;
                    break;
                case 24:
                    shift = 46;
                    break;
                case 25:
                    shift = 6;
                    break;
                case 26:
                    shift = 47;
                    break;
                case 27:
                    shift = 21;
                    break;
                case 28:
                    shift = 11;
                    break;
                case 29:
                    shift = 2;
                    break;
                case 30:
                    shift = 9;
                    break;
                case 31:
                    shift = 39;
                    break;
                case 32:
                    shift = 29;
                    break;
                case 33:
                    shift = 19;
                    break;
                case 34:
                    shift = 40;
                    break;
                case 35:
                    shift = 41;
                    break;
                case 36:
                    shift = 26;
                    break;
                case 37:
                    shift = 0;
                    break;
                case 38:
                    shift = 60;
                    break;
                case 39:
                    shift = 27;
                    break;
                case 40:
                    shift = 10;
                    break;
                case 41:
                    shift = 3;
                    break;
                case 42:
                    shift = 8;
                    break;
                case 43:
                    shift = 58;
                    break;
                case 44:
                    shift = 4;
                    break;
                case 45:
                    shift = 51;
                    break;
                case 46:
                    shift = 37;
                    break;
                case 47:
                    shift = 44;
                    break;
                case 48:
                    shift = 24;
                    break;
                case 49:
                    shift = 7;
                    break;
                case 50:
                    shift = 53;
                    break;
                case 51:
                    shift = 23;
                    break;
                case 52:
                    shift = 15;
                    break;
                case 53:
                    shift = 25;
                    break;
                case 54:
                    shift = 55;
                    break;
                case 55:
                    shift = 31;
                    break;
                case 56:
                    shift = 18;
                    break;
                case 57:
                    shift = 1;
                    break;
                case 58:
                    shift = 13;
                    break;
                case 59:
                    shift = 45;
                    break;
                case 60:
                    shift = 16;
                    break;
                case 61:
                    shift = 48;
                    break;
                case 62:
                    shift = 50;
                    break;
                default:
                    shift = 32;
            }

            int offset = shift;
            int[] keys = new int[6];

            for(int i = 0; i < 6; ++i) {
                // The low 42 bits hold six 7-bit groups, most significant first; each group minus
                // the offset is wrapped back into 0..127. Example: a group of 5 with offset 12
                // gives 5 - 12 = -7, then -7 + 128 = 121.
                int key = (int)(encoded >>> 7 * (5 - i) & 127L) - offset;
                if (key < 0) {
                    key += 128;
                }

                keys[i] = key;
            }

            char[] chars = ((String) src).toCharArray();

            for(int i = 0; i < chars.length; ++i) {
                // Keys cycle: character i uses keys[i % 6], so the seventh character reuses the
                // first key.
                int key = keys[i % keys.length];
                // A zero key ends the pass, leaving that character and every later one unchanged.
                if (key == 0) {
                    break;
                }

                chars[i] ^= key;
            }

            // Storing the result marks the slot as done for the early return above.
            stringCache[index] = new String(chars);
            return index;
        }
    }

    /**
     * Reads in the exact order write emits: user model, UUID, username read with a limit of 16,
     * visibility flag, state enum, then a presence flag and, only when it is true, a server string
     * read with a limit of 128.
     */
    public SessionProfile(ByteBufAccessor zeusPacketBuffer) {
        this.userModel = new PacketHandle(zeusPacketBuffer);
        this.uuid = zeusPacketBuffer.readUUID();
        this.username = zeusPacketBuffer.readString(16);
        this.usernameVisible = zeusPacketBuffer.readBoolean();
        this.state = zeusPacketBuffer.readEnum(UserState.class);
        // An absent server is a single false boolean with no string after it.
        if (zeusPacketBuffer.readBoolean()) {
            this.server = zeusPacketBuffer.readString(128);
        } else {
            this.server = null;
        }
    }

    /**
     * Slots holding a String are names waiting to be decoded on first use. Slot 1 already holds a
     * Class and its name, so prepareString returns early for it and resolveClass returns that
     * Class with no lookup.
     */
    private static void initConstants() {
        constantCache[0] = "";
        constantCache[1] = int.class;
        stringCache[1] = "java/lang/Integer";
        constantCache[2] = "";
        constantCache[3] = "";
        constantCache[4] = "";
    }
    /**
     * Returns the exception unchanged, so throw passThrough(e) rethrows the very same
     * HookException object.
     */
    private static HookException passThrough(HookException exception){
        return exception;
    }

    /**
     * First-call target of each site made by bootstrap. It expects the last argument to be the
     * Long key (otherwise the cast fails), resolves the member from it, relinks the site, and then
     * runs the member once so this first call also gets a result.
     */
    private static Object bootstrapCall(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, Object[] args) {
        try {
            MethodHandle target = resolveHandle(lookup, callSite, name, type, ((Long) args[args.length - 1]).longValue());
            // After relinking, later calls go straight to the member handle and skip resolution;
            // explicitCastArguments adapts the handle's exact types to the site type.
            callSite.setTarget(MethodHandles.explicitCastArguments(target, type));
            // The resolved handle still accepts the trailing long, which it ignores, so spreading
            // all args with the key included matches its arity.
            return target.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable throwable) {
            // Rethrows whatever resolution or the call threw, checked or not, without wrapping it.
            throw rethrowUnchecked(throwable);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }


    public UserState getState() {
        return this.state;
    }

    /**
     * Builds a mutable site of the requested type. Its first target is bootstrapCall with lookup,
     * site, name and type bound in front and the call arguments gathered into an Object[].
     * Example: for type (int,long)String, a call with (7, 9L) reaches bootstrapCall with args =
     * {7, 9L}.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            MethodHandle bootstrap = callBootstrapHandle().asCollector(Object[].class, type.parameterCount());
            callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrap, 0, lookup, callSite, name, type), type));
        } catch (Exception exception) {
            // Any setup failure is rethrown with the member name and site type in the message.
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), exception);
        }
        return callSite;
    }

    /**
     * Decoded descriptor layout: owner class key, method name, then one block per type, each part
     * ending in char 8. Each class key is a base-36 number passed back through resolveClass.
     */
    private static Method resolveMethod(long encoded) {
        int index = prepareString(encoded);
        Object cached = constantCache[index];
        if (!(cached instanceof String)){
            return (Method) cached;
        }

        String descriptor = stringCache[index];
        int separatorOne = descriptor.indexOf(8);
        Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separatorOne), 36));
        int start = separatorOne + 1;
        int separatorTwo = descriptor.indexOf(8, start);
        String methodName = descriptor.substring(start, separatorTwo);

        // Counts separators from the one after the name onward; starting at -1 discounts that
        // first one, so the result is the number of type blocks. Example: owner|name|P1|P2|R|
        // (with | as char 8) gives 3 blocks, so 2 parameters and return type R.
        int delimiterCount = -1;
        for (int position = separatorTwo; position > -1; position = descriptor.indexOf(8, position + 1)) {
            delimiterCount++;
        }

        // The last type block is the return type, the ones before it are parameter types.
        int parameterCount = delimiterCount - 1;
        Class[] parameterTypes = new Class[parameterCount];
        Class returnType = null;
        int blockStart = separatorTwo + 1;
        for (int block = 0; block < delimiterCount; block++) {
            int blockEnd = descriptor.indexOf(8, blockStart);
            // Each block is resolved into returnType, so after the loop it holds the last block;
            // the earlier blocks are also copied into parameterTypes.
            returnType = resolveClass(Long.parseLong(descriptor.substring(blockStart, blockEnd), 36));
            if (block < parameterCount) {
                parameterTypes[block] = returnType;
            }
            blockStart = blockEnd + 1;
        }

        // First pass: the owner's declared methods, then each superclass's, stopping after Object.
        // A null superclass, as an interface has, switches to a fixed class key and ends this
        // pass.
        Class current = owner;
        while (true) {
            Method method = findDeclaredMethod(current, methodName, returnType, parameterCount, parameterTypes);
            if (method != null) {
                // Caching the Method in place of the descriptor makes the next call with this key
                // return it before any parsing.
                constantCache[index] = method;
                return method;
            }

            if (current.getName().equals("java.lang.Object")) {
                break;
            }

            current = current.getSuperclass();
            if (current == null) {
                current = resolveClass(267238815851021L);
                break;
            }
        }

        // Second pass: the interfaces of the owner and of each superclass, each searched with its
        // superinterfaces depth first.
        current = owner;
        while (true) {
            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    Method interfaceMethod = findMethod(interfaces[i], methodName, returnType, parameterCount, parameterTypes);
                    if (interfaceMethod != null) {
                        constantCache[index] = interfaceMethod;
                        return interfaceMethod;
                    }
                }
            }

            if (current.getName().equals("java.lang.Object")) {
                break;
            }

            current = current.getSuperclass();
            if (current == null) {
                current = resolveClass(267238815851021L);
            }
        }

        // Reached only when both passes find nothing; the message lists owner, return type, name
        // and parameter types.
        StringBuffer message = new StringBuffer();
        message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
        for (int i = 0; i < parameterCount; i++) {
            message.append(parameterTypes[i].getName());
            if (i + 1 < parameterCount) {
                message.append(", ");
            }
        }
        message.append(')');
        throw new RuntimeException(message.toString());
    }

    /**
     * Linear scan of declared fields only. The type must be the identical Class object, so a field
     * of a subtype or a boxed type does not match.
     */
    private static Field findDeclaredField(Class owner, String name, Class type) {
        Field[] fields = owner.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }

        return null;
    }

    public long getModelId() {
        return this.userModel.getId();
    }

    public PacketHandle getUserModel() {
        return this.userModel;
    }

    /**
     * Descriptor is owner key, field name, then the field type key running to the end of the
     * string with no trailing separator.
     */
    private static Field resolveField(long encoded) {
        int index = prepareString(encoded);
        Object cached = constantCache[index];
        if (!(cached instanceof String)) {
            return (Field) cached;
        }

        String descriptor = stringCache[index];
        int separatorOne = descriptor.indexOf(8);
        Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separatorOne), 36));
        int start = separatorOne + 1;
        int separatorTwo = descriptor.indexOf(8, start);
        String fieldName = descriptor.substring(start, separatorTwo);
        Class fieldType = resolveClass(Long.parseLong(descriptor.substring(separatorTwo + 1), 36));

        // At each level the declared fields are tried first, then that level's interfaces, before
        // moving up to the superclass; Object is the last level searched.
        Class current = owner;
        while (true) {
            Field field = findDeclaredField(current, fieldName, fieldType);
            if (field != null) {
                // The resolved Field replaces the descriptor for later calls with the same key.
                constantCache[index] = field;
                return field;
            }

            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    Field interfaceField = findField(interfaces[i], fieldName, fieldType);
                    if (interfaceField != null) {
                        constantCache[index] = interfaceField;
                        return interfaceField;
                    }
                }
            }

            if (current.getName().equals("java.lang.Object")) {
                break;
            }

            current = current.getSuperclass();
            if (current == null) {
                current = resolveClass(267238815851021L);
            }
        }

        StringBuffer message = new StringBuffer();
        message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
        throw new RuntimeException(message.toString());
    }

    /**
     * Same order as findField but for methods: own declared methods first, then each interface
     * recursively; the first match wins.
     */
    private static Method findMethod(Class owner, String name, Class type, int paramCount, Class[] params) {
        Method method = findDeclaredMethod(owner, name, type, paramCount, params);
        if (method != null) {
            return method;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
                method = findMethod(interfaces[i], name, type, paramCount, params);
                if (method != null) {
                    return method;
                }
            }
        }

        return null;
    }

    public boolean isUsernameVisible() {
        return this.usernameVisible;
    }

    /**
     * Resolves the member named by the key and builds its handle through the given lookup, so the
     * access checks are those of that lookup.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String selector, MethodType type, long scrambledId) {
        MethodHandle handle;
        Method method = null;
        Field field = null;

        // The first character selects the kind of member handle to build.
        char mode = selector.charAt(0);
        try {
            // Codes 238, 68, 73 and 77 select field access: 238 is an instance getter, 68 an
            // instance setter, 73 a static getter and 77 a static setter. Every other code
            // resolves a method.
            if (mode == 238 || mode == 68 || mode == 73 || mode == 77) {
                field = resolveField(scrambledId);
                Class owner = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();
                if (mode == 238) {
                    handle = lookup.findGetter(owner, name, fieldType);
                } else if (mode == 68) {
                    handle = lookup.findSetter(owner, name, fieldType);
                } else if (mode == 73) {
                    handle = lookup.findStaticGetter(owner, name, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, name, fieldType);
                }
            } else {
                method = resolveMethod(scrambledId);
                Class owner = method.getDeclaringClass();
                String name = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());

                // Code 214 gives a virtual call, 233 a static call, and any other code a special,
                // non-virtual call with the owner as the calling class.
                if (mode == 214) {
                    handle = lookup.findVirtual(owner, name, methodType);
                } else if (mode == 233) {
                    handle = lookup.findStatic(owner, name, methodType);
                } else {
                    handle = lookup.findSpecial(owner, name, methodType, owner);
                }
            }

            // Adds an ignored long parameter at the last position of the site type so the handle
            // accepts the trailing key. For a site of type (int,long)String the drop index is 2 -
            // 1 = 1.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[]{Long.TYPE});
        } catch (Exception exception) {
            StringBuilder builder = new StringBuilder();
            Object target;
            // The message names whichever member was resolved before the failure, or a null marker
            // if the failure came during resolution itself.
            if (field != null) {
                target = field.toString();
            } else if (method != null) {
                target = method.toString();
            } else {
                target = " null ";
            }

            String details = builder.append(exception.getClass().getName()).append(" : ").append(target).append(" : ").append(exception.toString()).toString();
            throw new RuntimeException(details);
        }
    }

    /**
     * Turns a key into a Class, loading it by its decoded name the first time and then caching the
     * Class in the slot.
     */
    private static Class resolveClass(long encoded) {
        Class result = null;
        int index = prepareString(encoded);
        Object cached = constantCache[index];
        try {
            if (cached instanceof String) {
                result = Class.forName(stringCache[index]);
                constantCache[index] = result;
                return result;
            }
        } catch (Exception e) {
            // Load failures become unchecked and keep only the original exception's text.
            throw new RuntimeException(e.toString());
        }
        result = (Class) cached;
        return result;
    }

    /**
     * Matches the name, the identical return type, the parameter count and each parameter type by
     * identity; returns the first declared method that passes, otherwise null.
     */
    private static Method findDeclaredMethod(Class owner, String name, Class type, int paramCount, Class[] params) {
        Method[] methods = owner.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            Method method = methods[i];
            if (method.getName().equals(name) && method.getReturnType() == type) {
                Class[] methodParams = method.getParameterTypes();
                if (methodParams.length != paramCount){
                    continue;
                }

                boolean matches = true;
                for (int j = 0; j < paramCount; j++) {
                    if (methodParams[j] != params[j]) {
                        matches = false;
                        break;
                    }
                }
                if (!matches){
                    continue;
                }
                return method;
            }
        }

        return null;
    }

    /**
     * Writes in the same order the buffer constructor reads; changing one side without the other
     * breaks decoding.
     */
    public void write(ByteBufAccessor buffer) {
        boolean hasServer;
        try {
            this.userModel.write(buffer);
            buffer.writeUUID(this.uuid);
            buffer.writeString(this.username);
            buffer.writeBoolean(this.usernameVisible);
            buffer.writeEnum(this.state);
            // Presence is decided here so that the flag written below and the optional string
            // agree.
            hasServer = this.server != null;
        } catch (HookException exception) {
            throw passThrough(exception);
        }
        try {
            buffer.writeBoolean(hasServer);
            if (this.server != null){
                buffer.writeString(this.server);
            }

        } catch (HookException exception) {
            throw passThrough(exception);
        }
    }

    public String getModelName() {
        return this.userModel.getName();
    }

    public String getUsername() {
        return this.username;
    }

    @Nullable
    public String getServer() {
        return this.server;
    }

    /**
     * Lazily links cell 0 on the first call by invoking this class's bootstrap-typed static method
     * with the (int,long)String type. Every call then runs the site's current target with the id
     * and key.
     */
    private static String decodeString0(int id, long key) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(0);
        if (entry == null) {
            try {
                Object value = CallSiteLinkage.site(bootstrapHandle(), new Object[]{MethodHandles.lookup(), "", stringSiteType()});
                // keep stores either the site or the linkage error; if another thread stored
                // first, that entry is used, so all callers share one outcome.
                entry = CallSiteLinkage.keep(0, value, null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(0, null, error);
            }
        }

        try {
            String result = (String) ((CallSite) entry.get()).getTarget().invokeExact(id, key);
            return result;
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cached handle for the static method of this class with bootstrapType's signature, looked up
     * by the name given. A lookup failure is converted by failure and remembered in cell 1.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(1);
        if (entry == null) {
            try {
                Object value = MethodHandles.lookup().findStatic(SessionProfile.class, "", bootstrapType());
                entry = CallSiteLinkage.keep(1, value, null);
            } catch (ReflectiveOperationException thrown) {
                entry = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(thrown));
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle) entry.get();
    }

    /**
     * (Lookup, String, MethodType) -> CallSite, the shape of a call-site bootstrap method.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameterTypes);
    }

    /**
     * (int, long) -> String, the type each decodeStringN site is built for and invoked with
     * exactly.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameterTypes = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameterTypes);
    }

    /**
     * Same as decodeString0 but bound to cell 2.
     */
    private static String decodeString1(int id, long key) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(2);
        if (entry == null) {
            try {
                Object value = CallSiteLinkage.site(bootstrapHandle(), new Object[]{MethodHandles.lookup(), "", stringSiteType()});
                entry = CallSiteLinkage.keep(2, value, null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(2, null, error);
            }
        }

        try {
            String result = (String) ((CallSite) entry.get()).getTarget().invokeExact(id, key);
            return result;
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same as decodeString0 but bound to cell 3.
     */
    private static String decodeString2(int id, long key) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(3);
        if (entry == null) {
            try {
                Object value = CallSiteLinkage.site(bootstrapHandle(), new Object[]{MethodHandles.lookup(), "", stringSiteType()});
                entry = CallSiteLinkage.keep(3, value, null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(3, null, error);
            }
        }

        try {
            String result = (String) ((CallSite) entry.get()).getTarget().invokeExact(id, key);
            return result;
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same as decodeString0 but bound to cell 4.
     */
    private static String decodeString3(int id, long key) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(4);
        if (entry == null) {
            try {
                Object value = CallSiteLinkage.site(bootstrapHandle(), new Object[]{MethodHandles.lookup(), "", stringSiteType()});
                entry = CallSiteLinkage.keep(4, value, null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(4, null, error);
            }
        }

        try {
            String result = (String) ((CallSite) entry.get()).getTarget().invokeExact(id, key);
            return result;
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same as decodeString0 but bound to cell 5.
     */
    private static String decodeString4(int id, long key) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(5);
        if (entry == null) {
            try {
                Object value = CallSiteLinkage.site(bootstrapHandle(), new Object[]{MethodHandles.lookup(), "", stringSiteType()});
                entry = CallSiteLinkage.keep(5, value, null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(5, null, error);
            }
        }

        try {
            String result = (String) ((CallSite) entry.get()).getTarget().invokeExact(id, key);
            return result;
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 6 handle for the static method with callBootstrapType's signature; bootstrap uses it as
     * the first target of each new site.
     */
    private static MethodHandle callBootstrapHandle() {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(6);
        if (entry == null) {
            try {
                Object value = MethodHandles.lookup().findStatic(SessionProfile.class, "", callBootstrapType());
                entry = CallSiteLinkage.keep(6, value, null);
            } catch (ReflectiveOperationException thrown) {
                entry = CallSiteLinkage.keep(6, null, CallSiteLinkage.failure(thrown));
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(6, null, error);
            }
        }

        return (MethodHandle) entry.get();
    }

    /**
     * (Lookup, MutableCallSite, String, MethodType, Object[]) -> Object, matching bootstrapCall's
     * parameters.
     */
    private static MethodType callBootstrapType() {
        Class<?>[] parameterTypes = new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * One link outcome: either a value or the LinkageError that stopped it. The shared cells array
     * has seven slots: 0 and 2 to 5 for the string sites, 1 for the bootstrap handle and 6 for the
     * first-call handle.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet fills only an empty cell, so the first stored outcome wins, and the
            // re-read returns it even when this call lost the race.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // A remembered failure is thrown again on every access.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs a bootstrap and checks the result: it must be a CallSite whose target type equals
         * the requested type in args[2].
         */
        static Object site(MethodHandle bootstrap, Object[] args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error thrown) {
                throw thrown;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * The bootstrap must take at least two parameters with a Lookup first. Its result goes
         * through an identity handle of the class in args[2], which converts it to that type or
         * fails.
         */
        static Object constant(MethodHandle bootstrap, Object[] args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error thrown) {
                throw thrown;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError. A LinkageError cause is returned as is;
         * otherwise access, missing-method and missing-field failures become IllegalAccessError,
         * NoSuchMethodError and NoSuchFieldError, anything else becomes
         * IncompatibleClassChangeError, and the original cause is attached.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same generic rethrow as rethrowUnchecked, used by the decodeStringN methods.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
