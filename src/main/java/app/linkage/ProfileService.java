/*
 * Runs four asynchronous account requests, each building its URL from the base URL, the session
 * token and two strings obtained through lazily linked call sites, then mapping the JSON reply
 * into a typed result. The strings and member handles come from a shared pair of static arrays:
 * resolvedCache holds an entry's encoded form until a lookup replaces it with the resolved Class,
 * Field or Method, and decodedStrings holds the decoded text. Each call site and bootstrap handle
 * is linked once into a slot of Linkage.cells, and a failure to link is stored and rethrown on
 * every later use. For member call sites, bootstrap installs a collecting target on a
 * MutableCallSite; the first call resolves the real field or method handle from an encoded key,
 * swaps it in as the target and invokes it.
 */
package app.linkage;

import app.AccountResult;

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
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Only the base URL is per instance; everything else is static and shared by all instances.
 */
public class ProfileService {

    /**
     * Seeds the shared caches. Slot 1 gets a Class plus a preset decoded name, so decryptString
     * returns at once for it and resolveClass hands back the cached Class; Class.forName cannot
     * load a primitive type such as int, so this slot has to stay pre-resolved.
     */
    private static void initStrings() {
        resolvedCache[0] = "";
        resolvedCache[1] = int.class;
        decodedStrings[1] = "java/lang/Integer";
        resolvedCache[2] = "";
        resolvedCache[3] = "";
        resolvedCache[4] = "";
    }

    /**
     * Per index: the encoded string until resolution, then the resolved Class, Field or Method; an
     * entry that is no longer a String is never decoded again.
     */
    private static final Object[] resolvedCache = new Object[5];
    /**
     * Decoded text per index; a non-null entry tells decryptString the work is already done.
     */
    private static final String[] decodedStrings = new String[5];
    static {
        // Must run after both arrays are assigned; the static block follows their declarations in
        // text order, so moving it above them would make initStrings throw a NullPointerException.
        initStrings();
    }

    /**
     * Type (int, long) -> String shared by every string call site; Linkage.site checks each new
     * site's target against it, and invokeExact in the path methods relies on the exact match.
     */
    private static MethodType getStringDirectMethodType() {
        return MethodType.methodType(String.class, new Class[]{int.class, long.class});
    }

    /**
     * Bootstrap for member call sites: the site's first target gathers all call arguments into one
     * Object[] (asCollector), prepends the lookup, the site itself, the name and the type
     * (insertArguments), and is cast back to the site's type, so the first call lands in
     * invokeBootstrap. Any failure while building that chain becomes a RuntimeException naming the
     * site and its type.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite callsite0 = new MutableCallSite(type);

        try {
            callsite0.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeBootstrapHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, callsite0, name, type), type));
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
        return callsite0;
    }

    /**
     * First-call path for a member site. The last argument must be a boxed long key; it picks the
     * field or method, and the handle returned already ignores that trailing long. The current
     * call is completed by spreading the collected arguments back out, and any Throwable, checked
     * or not, propagates unchanged through rethrow.
     */
    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String descriptor, MethodType methodType, Object[] arguments) {
        try {
            MethodHandle targ =
                    resolveHandle(
                            lookup,
                            mutableCallSite, descriptor,
                            methodType,
                            (long) arguments[arguments.length - 1]);
            // The site is retargeted before the invoke, so the resolved handle stays in place even
            // if this invocation throws, and later calls skip invokeBootstrap.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(targ, methodType));
            // The collected array has one element per site parameter, key included, which matches
            // the arity of the handle after dropArguments.
            return targ.asSpreader(Object[].class, arguments.length).invoke(arguments);
        } catch (Throwable thrown) {
            // rethrow throws the original object, so the caller sees the same exception without a
            // wrapper.
            throw rethrow(thrown);
        }
    }
    /**
     * Prefix of every request URL; set once per instance.
     */
    private final String baseUrl;

    public ProfileService(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * The token is read on the calling thread before the task is scheduled. The task runs on the
     * default async executor, builds the URL as base + prefix + token + suffix and maps the reply
     * with ProfileData.fromJson. A checked exception from the request is wrapped in
     * RuntimeException, which completes the returned future exceptionally.
     */
    public CompletableFuture<AccountResult<ProfileData>> getUserData() {
        String token = SessionStore.getTokenForced();
        // The raw AccountResult cast is unchecked; the element type comes only from the mapper
        // passed in.
        return CompletableFuture.supplyAsync(() -> {try {return (AccountResult) ApiClient.getJsonMapped(this.baseUrl + userDataPathStart(3402, 307221453790685L) + token + userDataPathEnd(3403, 307221453790685L), json -> ProfileData.fromJson(json));} catch (Exception e) {throw new RuntimeException(e);}});
    }

    /**
     * Same flow as getUserData but through postJson with a null body; the reply element is read as
     * a string and parsed by UUID.fromString, which throws IllegalArgumentException for text that
     * is not a UUID.
     */
    public CompletableFuture<AccountResult<UUID>> reserveUuid() {
        String token = SessionStore.getTokenForced();
        return CompletableFuture.supplyAsync(() -> {
            try {
                return (AccountResult) ApiClient.postJson(this.baseUrl + reserveUuidPathStart(3396, 307221453790685L) + token + reserveUuidPathEnd(3397, 307221453790685L), (Object) null, element -> UUID.fromString(element.getAsString()));
            } catch (Exception e) {
                // Callers of join see this wrapper as the cause of a CompletionException.
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Posts the given object as the body and maps the reply with UuidEntryMap.fromJson. The task
     * holds a reference to data, so changes made to it before the task runs may be sent.
     */
    public CompletableFuture<AccountResult<UuidEntryMap>> savePrivateProfileData(JsonObject data) {
        String token = SessionStore.getTokenForced();
        return CompletableFuture.supplyAsync(() -> {
            try {
                return (AccountResult) ApiClient.postJson(this.baseUrl + profileDataPathStart(3398, 307221453790685L) + token + profileDataPathEnd(3399, 307221453790685L), data, UuidEntryMap::fromJson);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Like savePrivateProfileData, but the reply element is read with getAsBoolean and boxed.
     */
    public CompletableFuture<AccountResult<Boolean>> savePrivateData(JsonObject data) {
        String token = SessionStore.getTokenForced();
        return CompletableFuture.supplyAsync(() -> {
            try {
                return (AccountResult) ApiClient.postJson(this.baseUrl + privateDataPathStart(3400, 307221453790685L) + token + privateDataPathEnd(3401, 307221453790685L), data, element -> Boolean.valueOf(element.getAsBoolean()));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Looks up, once, the static method with the invokeBootstrap signature and keeps it in cell 7.
     * A reflective failure is turned into the matching LinkageError by Linkage.failure and stored,
     * so every later call rethrows it from get().
     */
    private static MethodHandle invokeBootstrapHandle() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                // keep may lose a race to another thread; it returns whatever entry is stored, so
                // all callers share one handle.
                linked = Linkage.keep(7, MethodHandles.lookup().findStatic(ProfileService.class, "", invokeBootstrapMethodType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(7, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType invokeBootstrapMethodType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
    }

    /**
     * Same caching pattern in cell 1 for the string bootstrap, typed (Lookup, String, MethodType)
     * -> CallSite.
     */
    private static MethodHandle stringBootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ProfileService.class, "", stringBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType stringBootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    // Each of the following links its own call site once and returns the decoded string for the given id and key.
    private static String userDataPathStart(int id, long key) {
        // Cell 0 holds this site; cells 1 and 7 hold the two bootstrap handles, so each string
        // site has its own index among the ten the array allows.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // site receives lookup, name and type as arguments 0 to 2 and checks the new
                // target's type against the third.
                linked = Linkage.keep(0, Linkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", getStringDirectMethodType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // The String cast fixes the call's symbolic return type, and the int and long
            // arguments fix its parameters; invokeExact requires this to equal the target's type
            // exactly.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            // pass rethrows the original throwable, including a stored LinkageError from get(),
            // without wrapping it.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Text after the token in getUserData's URL; linked in cell 2.
     */
    private static String userDataPathEnd(int id, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", getStringDirectMethodType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Text before the token in reserveUuid's URL; linked in cell 3.
     */
    private static String reserveUuidPathStart(int id, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", getStringDirectMethodType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Text after the token in reserveUuid's URL; linked in cell 4.
     */
    private static String reserveUuidPathEnd(int id, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", getStringDirectMethodType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Text before the token in savePrivateProfileData's URL; linked in cell 5.
     */
    private static String profileDataPathStart(int id, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", getStringDirectMethodType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Text after the token in savePrivateProfileData's URL; linked in cell 6.
     */
    private static String profileDataPathEnd(int id, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", getStringDirectMethodType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Text before the token in savePrivateData's URL; linked in cell 8.
     */
    private static String privateDataPathStart(int id, long key) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", getStringDirectMethodType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Text after the token in savePrivateData's URL; linked in cell 9.
     */
    private static String privateDataPathEnd(int id, long key) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", getStringDirectMethodType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Decodes the cached entry selected by the key in place and returns its index.
    private static int decryptString(long key) {
        // Bits 46 and up select the slot; a key whose bits from 46 up equal 3 gives index 3. The
        // result has to fall inside the five-slot arrays or the next line throws
        // ArrayIndexOutOfBoundsException.
        int index = (int) (key >>> 46);
        // Already decoded, so repeated calls return at once.
        if (decodedStrings[index] != null) return index;

        // A slot already replaced by a Class, Field or Method needs no decoding.
        if (!(resolvedCache[index] instanceof String)) return index;

        // Six bits, 42 through 47, choose the offset k0 from the table below; bits 46 and 47 are
        // shared with the index.
        int selector = (int) (key >>> 42 & 0x3f);

        int k0;
        // The mask limits selector to 0 through 63, so default covers exactly 63.
        switch (selector) {
            case 0:  k0 = 48;  break;
            case 1:  k0 = 9;   break;
            case 2:  k0 = 53;  break;
            case 3:  k0 = 1;   break;
            case 4:  k0 = 51;  break;
            case 5:  k0 = 45;  break;
            case 6:  k0 = 44;  break;
            case 7:  k0 = 60;  break;
            case 8:  k0 = 46;  break;
            case 9:  k0 = 37;  break;
            case 10: k0 = 22;  break;
            case 11: k0 = 50;  break;
            case 12: k0 = 17;  break;
            case 13: k0 = 19;  break;
            case 14: k0 = 25;  break;
            case 15: k0 = 47;  break;
            case 16: k0 = 43;  break;
            case 17: k0 = 0;   break;
            case 18: k0 = 41;  break;
            case 19: k0 = 62;  break;
            case 20: k0 = 49;  break;
            case 21: k0 = 7;   break;
            case 22: k0 = 30;  break;
            case 23: k0 = 40;  break;
            case 24: k0 = 14;  break;
            case 25: k0 = 12;  break;
            case 26: k0 = 42;  break;
            case 27: k0 = 33;  break;
            case 28: k0 = 31;  break;
            case 29: k0 = 56;  break;
            case 30: k0 = 21;  break;
            case 31: k0 = 6;   break;
            case 32: k0 = 3;   break;
            case 33: k0 = 59;  break;
            case 34: k0 = 18;  break;
            case 35: k0 = 61;  break;
            case 36: k0 = 63;  break;
            case 37: k0 = 16;  break;
            case 38: k0 = 2;   break;
            case 39: k0 = 55;  break;
            case 40: k0 = 52;  break;
            case 41: k0 = 38;  break;
            case 42: k0 = 23;  break;
            case 43: k0 = 32;  break;
            case 44: k0 = 4;   break;
            case 45: k0 = 34;  break;
            case 46: k0 = 13;  break;
            case 47: k0 = 27;  break;
            case 48: k0 = 20;  break;
            case 49: k0 = 10;  break;
            case 50: k0 = 57;  break;
            case 51: k0 = 5;   break;
            case 52: k0 = 26;  break;
            case 53: k0 = 54;  break;
            case 54: k0 = 8;   break;
            case 55: k0 = 28;  break;
            case 56: k0 = 58;  break;
            case 57: k0 = 35;  break;
            case 58: k0 = 11;  break;
            case 59: k0 = 39;  break;
            case 60: k0 = 15;  break;
            case 61: k0 = 29;  break;
            case 62: k0 = 24;  break;
            default: k0 = 36;  break;
        }

        // Six 7-bit fields from the low 42 bits, highest first: i = 0 reads bits 35 to 41 and i =
        // 5 reads bits 0 to 6. Each is lowered by k0 modulo 128; a field of 10 with k0 = 48 gives
        // 10 - 48 = -38, then 90.
        int[] keys = new int[6];
        for (int i = 0; i < 6; i++) {
            int k = (int) (key >>> (7 * (5 - i)) & 0x7f);
            k -= k0;
            if (k < 0) k += 128;
            keys[i] = k;
        }
        // toCharArray gives a copy, so the encoded String stays in resolvedCache until a resolver
        // replaces it.
        char[] encryptedChars = ((String) resolvedCache[index]).toCharArray();
        for (int i = 0; i < encryptedChars.length; i++) {
            // Keys repeat every six characters: the seventh character (i = 6) uses keys[0] again.
            int v = keys[i % keys.length];
            // A zero key ends the loop, leaving that character and all later ones unchanged.
            if (v == 0) break;
            encryptedChars[i] ^= v;
        }

        // The resolvers read the text from decodedStrings, not from the return value, and the
        // stored entry makes the early check succeed next time.
        decodedStrings[index] = new String(encryptedChars);
        return index;
    }

    // Looks up the field or method encoded under the key and returns a handle to it that ignores the trailing long argument.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String descriptor, MethodType type, long key) {
        // The first character of the site name picks the member kind: four values mean field
        // access, any other means a method.
        char intCmpCode = descriptor.charAt(0);
        Field f = null;
        Method m = null;
        try {
            MethodHandle targ;
            if (intCmpCode != 'X' && intCmpCode != '\u00f0' && intCmpCode != '\u00c2' && intCmpCode != '\u00c4') {
                // The reflected Method only supplies owner, name and type; the handle is looked up
                // again through the given lookup, so that lookup's access rules apply.
                m = resolveMethod(key);
                Class owner = m.getDeclaringClass();
                String name = m.getName();
                MethodType methodType = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
                if (intCmpCode == '\u00cf') {
                    targ = lookup.findVirtual(owner, name, methodType);
                } else if (intCmpCode == '\u00e1') {
                    targ = lookup.findStatic(owner, name, methodType);
                } else {
                    targ = lookup.findSpecial(owner, name, methodType, owner);
                }
            } else {
                f = resolveField(key);
                Class owner = f.getDeclaringClass();
                String name = f.getName();
                Class fieldType = f.getType();
                if (intCmpCode == 'X') {
                    targ = lookup.findGetter(owner, name, fieldType);
                } else if (intCmpCode == '\u00f0') {
                    targ = lookup.findSetter(owner, name, fieldType);
                } else if (intCmpCode == '\u00c2') {
                    targ = lookup.findStaticGetter(owner, name, fieldType);
                } else {
                    targ = lookup.findStaticSetter(owner, name, fieldType);
                }
            }

            // Inserts a long at position parameterCount - 1 of the site's type, so the handle
            // accepts and ignores the key each member site passes last. For a site (Object, long)
            // the position is 1, and an instance getter (Owner)T becomes (Owner, long)T.
            targ = MethodHandles.dropArguments(targ, type.parameterCount() - 1, long.class);
            return targ;
        } catch (Exception e) {
            throw new RuntimeException(
                e.getClass().getName()
                + " : "
                + (f != null ? f.toString() : ( m != null ? m.toString() : " null "))
                + " : "
                + e.toString()
            );
        }
    }

    /**
     * Matches name and identical field type among fields declared on owner itself; returns null
     * when none fits.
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

    /**
     * Matches name, identical return type and identical parameter types in order among methods
     * declared on owner; the first match is returned, or null.
     */
    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method[] methods = owner.getDeclaredMethods();

        for (int i = 0; i < methods.length; i++) {
            Method method = methods[i];

            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == paramCount) {
                    boolean matched = true;

                    for (int j = 0; j < paramCount; j++) {
                        if (parameterTypes[j] != paramTypes[j]) {
                            matched = false;
                            break;
                        }
                    }

                    if (matched) {
                        return method;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Searches owner, then depth first through its interfaces and their superinterfaces;
     * superclasses are not visited here.
     */
    private static Method findMethodInHierarchy(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method methodInClass = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);
        if (methodInClass != null) {
            return methodInClass;
        }

        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Method methodInInterface = findMethodInHierarchy(interfaces[i], name, returnType, paramCount, paramTypes);
                if (methodInInterface != null) {
                    return methodInInterface;
                }
            }
        }

        return null;
    }

    /**
     * Same depth-first walk as findMethodInHierarchy, applied to fields, so constants declared on
     * interfaces are found.
     */
    private static Field findFieldInHierarchy(Class owner, String name, Class type) {
        Field field = findDeclaredField(owner, name, type);
        if (field != null) {
            return field;
        }

        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field fieldInInterface = findFieldInHierarchy(interfaces[i], name, type);
                if (fieldInInterface != null) {
                    return fieldInInterface;
                }
            }
        }

        return null;
    }

    /**
     * decryptString first makes sure the text is ready; if the slot still holds a String the field
     * is searched for, otherwise the cached Field is returned.
     */
    private static Field resolveField(long key) {
        int idx = decryptString(key);
        Object encryptionState = resolvedCache[idx];
        Field field = null;
        if (encryptionState instanceof String) {
            String fieldInfoStr = decodedStrings[idx];
            // The text is owner key, char 8, field name, char 8, type key; both keys are base 36
            // numbers that resolveClass turns into classes.
            int sep = fieldInfoStr.indexOf(8);
            Class fieldClass = resolveClass(Long.parseLong(fieldInfoStr.substring(0, sep), 36));
            int sepStart = sep + 1;
            int sepEnd = fieldInfoStr.indexOf(8, sepStart);
            String fieldName = fieldInfoStr.substring(sepStart, sepEnd);
            int typeStart = sepEnd + 1;
            Class fieldType = resolveClass(Long.parseLong(fieldInfoStr.substring(typeStart), 36));

            // Walks up the superclass chain; at each level the declared fields are checked first,
            // then the interfaces of that class with their superinterfaces.
            Class currentClass = fieldClass;
            while (true) {
                field = findDeclaredField(currentClass, fieldName, fieldType);
                if (field != null) {
                    break;
                }

                Class[] interfaces = currentClass.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        field = findFieldInHierarchy(interfaces[i], fieldName, fieldType);
                        if (field != null) {
                            break;
                        }
                    }
                }

                if (field != null) {
                    break;
                }

                // Reaching java.lang.Object without a match ends the search with a
                // RuntimeException naming owner, type and field.
                if (currentClass.getName().equals("java.lang.Object")) {
                    StringBuffer errorMsg = new StringBuffer();
                    errorMsg.append("NoSuchFieldException in ")
                        .append(fieldClass.getName())
                        .append(' ')
                        .append(fieldType.getName())
                        .append(' ')
                        .append(fieldName);
                    throw new RuntimeException(errorMsg.toString());
                }

                currentClass = currentClass.getSuperclass();
                // getSuperclass returns null for interfaces and primitive types; the walk then
                // continues from the class resolved under a fixed key.
                if (currentClass == null) {
                    currentClass = resolveClass(211973979071762L);
                }
            }
            // Replacing the String with the Field makes later lookups skip the search.
            resolvedCache[idx] = field;
        }
        else {
            field = (Field) encryptionState;
        }
        return field;
    }

    /**
     * A slot still holding a String is loaded by name through Class.forName, which uses this
     * class's loader, and the Class is cached; otherwise the stored Class is returned. A loading
     * exception comes back as a RuntimeException carrying only its text.
     */
    private static Class resolveClass(long key) {
        int index = decryptString(key);
        Object cached = resolvedCache[index];

        try {
            if (cached instanceof String) {
                Class resolved = Class.forName(decodedStrings[index]);
                resolvedCache[index] = resolved;
                return resolved;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class) cached;
    }
    
    /**
     * The text is owner key, char 8, name, char 8, then each parameter key and finally the
     * return-type key, each followed by char 8; all keys are base 36.
     */
    private static Method resolveMethod(long key) {
        int decryptedIndex = decryptString(key);
        Object methodInfo = resolvedCache[decryptedIndex];

        if (methodInfo instanceof String) {
            String methodInfoStr = decodedStrings[decryptedIndex];
            int sep = methodInfoStr.indexOf(8);
            Class ownerClass = resolveClass(Long.parseLong(methodInfoStr.substring(0, sep), 36));
            int sepStart = sep + 1;
            int sepEnd = methodInfoStr.indexOf(8, sepStart);
            String methodName = methodInfoStr.substring(sepStart, sepEnd);

            // Counts the char 8 separators after the one ending the name and subtracts one for the
            // return type; with two parameters there are three such separators, so paramCount ends
            // as 2.
            int paramCount = -1;
            int tempIndex = sepEnd;
            do {
                paramCount++;
            } while ((tempIndex = methodInfoStr.indexOf(8, tempIndex + 1)) > -1);
            paramCount--;

            Class[] paramTypes = new Class[paramCount];
            int paramIndex = sepEnd + 1;

            Class returnType = null;
            // Runs paramCount + 1 times: the first paramCount keys fill paramTypes and the last
            // one gives the return type.
            for (int i = 0; i <= paramCount; i++) {
                int nextSep = methodInfoStr.indexOf(8, paramIndex);
                Class type = resolveClass(Long.parseLong(methodInfoStr.substring(paramIndex, nextSep), 36));
                if (i < paramCount) {
                    paramTypes[i] = type;
                } else {
                    returnType = type;
                }
                paramIndex = nextSep + 1;
            }


            // First pass: declared methods only, up the superclass chain to java.lang.Object.
            Class currentClass = ownerClass;
            Method method = null;
            while (true) {
                method = findDeclaredMethod(currentClass, methodName, returnType, paramCount, paramTypes);
                if (method != null) {
                    break;
                }

                if (currentClass.getName().equals("java.lang.Object")) {
                    break;
                }

                currentClass = currentClass.getSuperclass();
                // When the chain reaches null, the class under the fixed key is resolved and
                // cached, and the first pass stops.
                if (currentClass == null) {
                    resolveClass(211973979071762L);
                    break;
                }
            }

            // Second pass: the interfaces of each class up the chain, each searched depth first; a
            // hit is cached and returned at once.
            if (method == null) {
                Class iterClass = ownerClass;
                while (true) {
                    Class[] interfaces = iterClass.getInterfaces();
                    if (interfaces != null) {
                        for (int i = 0; i < interfaces.length; i++) {
                            method = findMethodInHierarchy(interfaces[i], methodName, returnType, paramCount, paramTypes);
                            if (method != null) {
                                resolvedCache[decryptedIndex] = method;
                                return method;
                            }
                        }
                    }

                    if (iterClass.getName().equals("java.lang.Object")) {
                        break;
                    }

                    iterClass = iterClass.getSuperclass();
                    if (iterClass == null) {
                        iterClass = resolveClass(211973979071762L);
                    }
                }
            }

            // Nothing found by either pass; the message lists owner, return type, name and
            // parameter types.
            if (method == null) {
                StringBuffer errorMsg = new StringBuffer();
                errorMsg.append("NoSuchMethodException in ")
                    .append(ownerClass.getName())
                    .append(' ')
                    .append(returnType.getName())
                    .append(' ')
                    .append(methodName)
                    .append('(');

                for (int index = 0; index < paramCount; index++) {
                    errorMsg.append(paramTypes[index].getName());
                    if (index + 1 < paramCount) {
                        errorMsg.append(", ");
                    }
                }

                errorMsg.append(')');
                throw new RuntimeException(errorMsg.toString());
            }
            // Cached so the next call returns the Method without searching.
            resolvedCache[decryptedIndex] = method;
            return method;
        }
        return (Method) methodInfo;
    }

    /**
     * Declared to throw a generic T, which each caller infers as an unchecked type, yet it throws
     * the original object; the RuntimeException return type only lets callers write throw
     * rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Lazily links call sites and method handles once and remembers a linkage failure for later calls.
    private static final class Linkage {
        /**
         * Ten slots: 0, 2 to 6, 8 and 9 hold string call sites, and 1 and 7 hold the two bootstrap
         * handles. Once a slot is set, it never changes.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(10);
        /**
         * One of value and error is set per entry; get() checks error first.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first Linkage stored for a cell; a thread that lost the
         * race gets the winner's entry back, so every caller sees the same value or the same
         * error.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the stored LinkageError on each call, so a failed link is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap and requires a CallSite whose target type equals arguments[2], the
         * requested MethodType. Errors pass through as they are; any other failure is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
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
         * Requires a bootstrap whose first parameter is a Lookup and that takes at least two
         * parameters, then passes its result through identity for the class in arguments[2], which
         * converts the value to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Turns a reflective exception into the matching LinkageError: IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError, otherwise IncompatibleClassChangeError. A cause
         * that is already a LinkageError is returned as it is.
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
            // The cause is the underlying cause when one exists, otherwise the reflective
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer class's rethrow, used by the path methods.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
