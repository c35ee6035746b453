/*
 * Builds a process-wide hub that holds an endpoint string and three service clients, and offers
 * two asynchronous account calls that fetch JSON from URLs built from stored text pieces and the
 * current session token. Each text piece comes from one of ten decodeString methods. Each of these
 * links its own MutableCallSite once through CallSiteCell and then calls it with an int and a
 * long. Sites made by bootstrapCallSite send their first call to a handle of invokeType, the shape
 * invokeBootstrap has, which resolves a field or method from the trailing long key and rebinds the
 * site to it. Member lookup shares two five-slot static tables, nameTable and resolvedCache, which
 * initNameTable fills before the instance is built.
 */
package app.linkage;

import app.AccountResult;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CompletableFuture;

public class ServiceHub {
    private final PublicProfileClient store;
    private final ProfileService logger;
    private final String endpoint;
    private final ApiClient2 session;
    /**
     * Shared by all callers: getSites returns the very array object last passed to setSites, not a
     * copy.
     */
    private static Action[] sites;
    /**
     * Per-slot lookup state: an entry starts as a String and is replaced by the resolved Class,
     * Field or Method once resolveClass, resolveField or resolveMethod succeeds, so later lookups
     * for that slot skip the search.
     */
    private static final Object[] resolvedCache = new Object[5];
    /**
     * Decoded text for each slot, filled by decodeNameIndex; a non-null entry means the slot is
     * already decoded and is never decoded again.
     */
    private static final String[] nameTable = new String[5];

    private static ServiceHub instance;

    static {
        // Runs first so both tables hold their starting entries before the constructor and
        // anything it triggers can read them.
        initNameTable();
        // The four entries of this array start null.
        Action[] initialSites = new Action[4];
        // Created before setSites runs, so sites is still null while the constructor executes.
        instance = new ServiceHub();
        setSites(initialSites);
    }

    public ServiceHub() {
        // Each decodeString method links its call site on first use, so building the instance
        // links slots 4 to 7 through decodeString3 to decodeString6.
        endpoint = decodeString3(8763, 341784601911927L);
        store = new PublicProfileClient(decodeString4(8764, 341784601911927L));
        session = new ApiClient2(decodeString5(8765, 341784601911927L));
        logger = new ProfileService(decodeString6(8766, 341784601911927L));
    }

    public static ServiceHub getInstance() {
        return instance;
    }

    public ProfileService getLogger() {
        return logger;
    }

    public PublicProfileClient getStore() {
        return store;
    }

    public static Action[] getSites() {
        return sites;
    }

    public static void setSites(Action[] sets) {
        sites = sets;
    }

    public ApiClient2 getSession() {
        return session;
    }

    public CompletableFuture<AccountResult<OnlineAccount>> isOnlineAccountRegistered() {
        // The token is read on the calling thread at call time, so a token change after this
        // method returns does not affect this request.
        final String v = SessionStore.getToken();
        // Runs on the default async executor; a failure inside the task completes the returned
        // future exceptionally instead of throwing from this method.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // The URL joins two stored pieces, the token, then a third stored piece; the
                // response is turned into the result by OnlineAccount::parse.
                return ApiClient.getJsonMapped(decodeString2(8770, 341784601911927L) + decodeString1(8771, 341784601911927L) + v + decodeString0(8772, 341784601911927L), OnlineAccount::parse);
            } catch (Exception e) {
                // Checked exceptions cannot leave the supplier lambda, so they are wrapped;
                // callers see them as the cause of the future's failure.
                throw new RuntimeException(e);
            }
        });
    }

    public CompletableFuture<AccountResult<Boolean>> attemptRegistration(String username) {
        return CompletableFuture.supplyAsync(() -> {
            // Unlike isOnlineAccountRegistered, the token is read inside the task, so it is
            // whatever SessionStore holds when the task actually runs.
            String v = SessionStore.getToken();
            try {
                // Joins two stored pieces, the token, a third stored piece and the username
                // exactly as given, with no encoding here, and maps the response into the raw
                // AccountResult class.
                return ApiClient.getJson(decodeString9(8767, 341784601911927L) + decodeString8(8768, 341784601911927L) + v + decodeString7(8769, 341784601911927L) + username, AccountResult.class);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Throws any Throwable, checked or not, without wrapping, because the cast to T is erased and
     * no checked exception needs declaring. It never returns normally; the RuntimeException return
     * type only lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T { throw (T) t; }

    /**
     * Slot 1 gets both a name and a Class, so decodeNameIndex returns at once for it and
     * resolveClass hands back int.class without calling Class.forName. Slots 0, 2, 3 and 4 start
     * as Strings with no name, which marks them as still to be decoded.
     */
    private static void initNameTable() {
        nameTable[1] = "java/lang/Integer";
        resolvedCache[0] = "";
        resolvedCache[1] = int.class;
        resolvedCache[2] = "";
        resolvedCache[3] = "";
        resolvedCache[4] = "";
    }

    // Unmasks the table entry selected by the key (XOR with a key-derived mask) and returns its index.
    private static int decodeNameIndex(long key) {
        // The key's top 18 bits pick the slot, so a usable key must keep them below 5; a larger
        // value throws ArrayIndexOutOfBoundsException at the table access that follows.
        int idx = (int)(key >>> 46);
        // Already decoded: return without touching the cache.
        if (nameTable[idx] != null) return idx;
        Object v = resolvedCache[idx];
        // A slot that already holds a Class, Field or Method needs no text.
        if (!(v instanceof String)) return idx;
        // Bits 42 to 47 of the key, which overlap the two lowest slot bits, select a shift; each
        // of the 64 possible selector values maps to a shift from 0 to 63, and the default arm
        // covers selector 63.
        int shift = switch ((int)((key >>> 42) & 63)) {
            case 0 -> 3;
            case 1 -> 4;
            case 2 -> 37;
            case 3 -> 47;
            case 4 -> 28;
            case 5 -> 61;
            case 6 -> 7;
            case 7 -> 32;
            case 8 -> 29;
            case 9 -> 44;
            case 10 -> 24;
            case 11 -> 35;
            case 12 -> 51;
            case 13 -> 50;
            case 14 -> 8;
            case 15 -> 27;
            case 16 -> 48;
            case 17 -> 19;
            case 18 -> 9;
            case 19 -> 41;
            case 20 -> 54;
            case 21 -> 63;
            case 22 -> 1;
            case 23 -> 0;
            case 24 -> 20;
            case 25 -> 39;
            case 26 -> 23;
            case 27 -> 45;
            case 28 -> 2;
            case 29 -> 12;
            case 30 -> 26;
            case 31 -> 6;
            case 32 -> 13;
            case 33 -> 60;
            case 34 -> 55;
            case 35 -> 17;
            case 36 -> 33;
            case 37 -> 46;
            case 38 -> 15;
            case 39 -> 49;
            case 40 -> 62;
            case 41 -> 58;
            case 42 -> 57;
            case 43 -> 21;
            case 44 -> 5;
            case 45 -> 16;
            case 46 -> 11;
            case 47 -> 30;
            case 48 -> 56;
            case 49 -> 14;
            case 50 -> 52;
            case 51 -> 18;
            case 52 -> 34;
            case 53 -> 22;
            case 54 -> 40;
            case 55 -> 36;
            case 56 -> 25;
            case 57 -> 10;
            case 58 -> 53;
            case 59 -> 31;
            case 60 -> 43;
            case 61 -> 59;
            case 62 -> 42;
            default -> 38;
        };
        // Takes six 7-bit groups from bits 35 to 41 down to bits 0 to 6, lowers each by the shift
        // and wraps it into 0 to 127. Example: a group of 2 with shift 3 gives -1, stored as 127,
        // and a group of 10 with shift 3 gives 7.
        int[] k = new int[6];
        for (int i = 0; i < 6; i++) {
            int got = (int)(key >>> 7 * (5 - i) & 127);
            int sub = got - shift;
            k[i] = sub < 0 ? sub + 128 : sub;
        }
        char[] chars = ((String) v).toCharArray();
        // The masks repeat every six characters; the first zero mask ends the loop, leaving that
        // character and every later one unchanged.
        for (int i = 0; i < chars.length; i++) {
            int m = k[i % k.length];
            if (m == 0) break;
            chars[i] = (char)(chars[i] ^ m);
        }
        String resolved = new String(chars);
        // Storing the text makes the early nameTable check above return at once on later calls for
        // this slot.
        nameTable[idx] = resolved;
        return idx;
    }

    /**
     * Turns a key into a Class. It decodes the slot's name, loads it with Class.forName on first
     * use and stores the Class in resolvedCache. A slot already holding a non-String is cast to
     * Class, so a key that points at a Field or Method slot fails with ClassCastException.
     */
    private static Class resolveClass(long key) {
        int idx = decodeNameIndex(key);
        Object v = resolvedCache[idx];
        try {
            if (v instanceof String) {
                Class<?> cls = Class.forName(nameTable[idx]);
                resolvedCache[idx] = cls;
                return cls;
            }
        } catch (Exception ex) {
            // Only the exception's text survives; the original stack trace and cause are not
            // attached.
            throw new RuntimeException(ex.toString());
        }
        return (Class<?>) v;
    }

    /**
     * Matches exact name and exact type identity, so a field of a subtype or of the boxed or
     * primitive counterpart does not match; returns null when nothing matches.
     */
    private static Field findDeclaredField(Class cls, String name, Class type) {
        for (Field f : cls.getDeclaredFields()) {
            if (f.getName().equals(name) && f.getType() == type) return f;
        }
        return null;
    }

    /**
     * Searches the class's own fields, then each directly implemented interface depth-first,
     * returning the first hit or null.
     */
    private static Field findField(Class cls, String name, Class type) {
        Field f = findDeclaredField(cls, name, type);
        if (f != null) return f;
        Class[] ifaces = cls.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                f = findField(ifaces[i], name, type);
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * Decoded field text is owner key, field name and type key, separated by backspace characters,
     * with no trailing separator; both keys are base-36 numbers that are resolved through
     * resolveClass.
     */
    private static Field resolveField(long key) {
        int idx = decodeNameIndex(key);
        Object v = resolvedCache[idx];
        if (v instanceof String) {
            String info = nameTable[idx];
            int i1 = info.indexOf('\b');
            Class<?> owner = resolveClass(Long.parseLong(info.substring(0, i1), 36));
            i1++;
            int i2 = info.indexOf('\b', i1);
            String name = info.substring(i1, i2);
            Class type = resolveClass(Long.parseLong(info.substring(i2 + 1), 36));
            // Walks up the class chain, looking at own fields, then interface fields, then the
            // superclass, and stops after java.lang.Object. A class without a superclass falls
            // back to the class resolved from a fixed key.
            Class cls = owner;
            while (true) {
                Field f = findDeclaredField(cls, name, type);
                if (f != null) {
                    resolvedCache[idx] = f;
                    return f;
                }
                Class[] ifaces = cls.getInterfaces();
                if (ifaces != null) {
                    for (int i = 0; i < ifaces.length; i++) {
                        f = findField(ifaces[i], name, type);
                        if (f != null) {
                            resolvedCache[idx] = f;
                            return f;
                        }
                    }
                }
                if (cls.getName().equals("java.lang.Object")) break;
                if ((cls = cls.getSuperclass()) == null) {
                    cls = resolveClass(239955192476393L);
                }
            }
            // Reached only when the walk ends at java.lang.Object without a match; the message
            // names the owner, the type and the field.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ');
            sb.append(type.getName()).append(' ').append(name);
            throw new RuntimeException(sb.toString());
        }
        return (Field) v;
    }

    /**
     * Compares parameter types one by one with ==. The loop stops at the first mismatch, and a
     * full run, with i reaching argc, means every type matched. With argc 0, any same-named method
     * with that return type and no parameters matches.
     */
    private static Method findDeclaredMethod(Class cls, String name, Class ret, int argc, Class[] types) {
        for (Method m : cls.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getReturnType() == ret) {
                Class[] p = m.getParameterTypes();
                if (p.length == argc) {
                    int i = 0;
                    while (i < argc && p[i] == types[i]) i++;
                    if (i >= argc) return m;
                }
            }
        }
        return null;
    }

    /**
     * Same search order as findField: declared methods first, then each interface recursively,
     * returning the first exact match or null.
     */
    private static Method findMethod(Class cls, String name, Class ret, int argc, Class[] types) {
        Method m = findDeclaredMethod(cls, name, ret, argc, types);
        if (m != null) return m;
        Class[] ifaces = cls.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                m = findMethod(ifaces[i], name, ret, argc, types);
                if (m != null) return m;
            }
        }
        return null;
    }

    /**
     * Decoded method text is owner key, method name, then each parameter key and finally the
     * return key, each type key followed by a backspace separator.
     */
    private static Method resolveMethod(long key) {
        int idx = decodeNameIndex(key);
        Object v = resolvedCache[idx];
        if (v instanceof String) {
            String info = nameTable[idx];
            int i1 = info.indexOf('\b');
            Class<?> owner = resolveClass(Long.parseLong(info.substring(0, i1), 36));
            i1++;
            int i2 = info.indexOf('\b', i1);
            String name = info.substring(i1, i2);
            // Counts the separators from the one after the name onward, minus one, which gives the
            // number of type keys. Example: for O\bN\bA\bR\b three separators are counted, so i3
            // is 2, p gets one slot for A, and R becomes the return type.
            int i3 = -1;
            for (int i = i2; i > -1; i = info.indexOf('\b', i)) {
                i3++;
                i++;
            }
            // Parameter types first, the return type last.
            Class[] p = new Class[i3 - 1];
            Class ret = null;
            i1 = i2 + 1;
            // Every key is resolved into ret, so after the loop ret holds the last one, the return
            // type, while only the first p.length go into p.
            for (int i = 0; i < i3; i++) {
                i2 = info.indexOf('\b', i1);
                ret = resolveClass(Long.parseLong(info.substring(i1, i2), 36));
                if (i < p.length) p[i] = ret;
                i1 = i2 + 1;
            }
            Class cls = owner;
            Method m;
            // First pass: declared methods of the owner and of each superclass, up to
            // java.lang.Object.
            while (true) {
                m = findDeclaredMethod(cls, name, ret, p.length, p);
                if (m != null) {
                    resolvedCache[idx] = m;
                    return m;
                }
                if (cls.getName().equals("java.lang.Object")) break;
                if ((cls = cls.getSuperclass()) == null) {
                    resolveClass(239955192476393L);
                    break;
                }
            }
            // Second pass: the interfaces of the owner and of each superclass, searched
            // depth-first, so an exact match declared in the class chain wins over one declared
            // only in an interface.
            cls = owner;
            while (true) {
                Class[] ifaces = cls.getInterfaces();
                if (ifaces != null) {
                    for (int i = 0; i < ifaces.length; i++) {
                        m = findMethod(ifaces[i], name, ret, p.length, p);
                        if (m != null) {
                            resolvedCache[idx] = m;
                            return m;
                        }
                    }
                }
                if (cls.getName().equals("java.lang.Object")) break;
                if ((cls = cls.getSuperclass()) == null) {
                    cls = resolveClass(239955192476393L);
                }
            }
            // The message lists the owner, the return type, the name and the parameter types in
            // order.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ');
            sb.append(ret.getName()).append(' ').append(name).append('(');
            int i = 0;
            while (i < p.length) {
                sb.append(p[i].getName());
                if (++i < p.length) sb.append(", ");
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method) v;
    }

    // The first character of the name selects the access kind: field getter/setter (static or not),
    // or virtual, static or special method invocation.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lk, MutableCallSite cs, String name, MethodType type, long key) {
        // Field tags need a Field and every other tag, unknown characters included, goes to method
        // resolution. Any method tag other than ò or L is linked as a special, non-virtual call
        // with the declaring class as caller.
        char tag = name.charAt(0);
        Field f = null;
        Method m = null;
        try {
            MethodHandle mh;
            if (tag == 'y' || tag == 'Æ' || tag == 'r' || tag == 'ì') {
                f = resolveField(key);
                Class<?> cls = f.getDeclaringClass();
                String fname = f.getName();
                Class ftype = f.getType();
                if (tag == 'y') {
                    mh = lk.findGetter(cls, fname, ftype);
                } else if (tag == 'Æ') {
                    mh = lk.findSetter(cls, fname, ftype);
                } else if (tag == 'r') {
                    mh = lk.findStaticGetter(cls, fname, ftype);
                } else {
                    mh = lk.findStaticSetter(cls, fname, ftype);
                }
            } else {
                m = resolveMethod(key);
                Class<?> cls = m.getDeclaringClass();
                String mname = m.getName();
                MethodType mtype = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
                if (tag == 'ò') {
                    mh = lk.findVirtual(cls, mname, mtype);
                } else if (tag == 'L') {
                    mh = lk.findStatic(cls, mname, mtype);
                } else {
                    mh = lk.findSpecial(cls, mname, mtype, cls);
                }
            }
            // The site passes the resolution key as its last argument; dropping a long at that
            // position lets the member's handle accept and ignore it, so its parameters line up
            // with the site's type.
            return MethodHandles.dropArguments(mh, type.parameterCount() - 1, long.class);
        } catch (Exception ex) {
            // The message names the field or method resolved before the failure, if any, plus the
            // original exception's text.
            StringBuilder sb = new StringBuilder();
            sb.append(ex.getClass().getName()).append(" : ");
            sb.append(f != null ? f.toString() : m != null ? m.toString() : " null ");
            sb.append(" : ").append(ex.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Looks up, once, a static method of this class with invokeType and keeps it in slot 11; a
     * lookup failure is stored as a LinkageError and rethrown by every later call.
     */
    private static MethodHandle invokeHandle() {
        Object v = CallSiteCell.cells.get(11);
        if (v == null) {
            try {
                v = CallSiteCell.keep(11, MethodHandles.lookup().findStatic(ServiceHub.class, "", invokeType()), null);
            } catch (ReflectiveOperationException ex) {
                v = CallSiteCell.keep(11, null, CallSiteCell.failure(ex));
            } catch (LinkageError ex) {
                v = CallSiteCell.keep(11, null, ex);
            }
        }
        return (MethodHandle) ((CallSiteCell) v).get();
    }

    private static MethodType invokeType() {
        // Lookup, call site, name, site type and the collected call arguments, returning Object:
        // the shape of invokeBootstrap.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
    }

    /**
     * Same caching scheme as invokeHandle, using slot 1 and bootstrapType.
     */
    private static MethodHandle bootstrapHandle() {
        Object v = CallSiteCell.cells.get(1);
        if (v == null) {
            try {
                v = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(ServiceHub.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                v = CallSiteCell.keep(1, null, CallSiteCell.failure(ex));
            } catch (LinkageError ex) {
                v = CallSiteCell.keep(1, null, ex);
            }
        }
        return (MethodHandle) ((CallSiteCell) v).get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * Creates a site whose first target gathers all call arguments into an Object[] and passes
     * them to the invokeHandle target, together with the bound lookup, the site itself, the name
     * and the type. explicitCastArguments converts the Object result and the arguments back to the
     * site's own types.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup lk, String name, MethodType type) {
        MutableCallSite cs = new MutableCallSite(type);
        try {
            MethodHandle cached = MethodHandles.insertArguments(invokeHandle(), 0, lk, cs, name, type);
            cached = MethodHandles.explicitCastArguments(cached.asCollector(Object[].class, type.parameterCount()), type);
            cs.setTarget(cached);
        } catch (Exception ex) {
            StringBuilder sb = new StringBuilder();
            sb.append("").append(" : ").append(name).append(" : ").append(type.toString());
            // The site's name and type go into the message, and the failure is kept as the cause.
            throw new RuntimeException(sb.toString(), ex);
        }
        return cs;
    }

    /**
     * Handles a site's first call. The last argument is the boxed long key, used to resolve the
     * target member. The site is rebound so later calls go straight to the member, and this first
     * call is finished by spreading the collected arguments into the new handle.
     */
    private static Object invokeBootstrap(MethodHandles.Lookup lk, MutableCallSite cs, String name, MethodType type, Object[] args) {
        try {
            MethodHandle mh = resolveHandle(lk, cs, name, type, ((Long) args[args.length - 1]).longValue());
            // The target is set before the member runs, so the site stays rebound even if this
            // first member call throws.
            cs.setTarget(MethodHandles.explicitCastArguments(mh, type));
            mh = mh.asSpreader(Object[].class, args.length);
            Object result = mh.invoke(args);
            return result;
        } catch (Throwable t) {
            // Rethrows whatever was thrown, unwrapped, so the caller sees the member's own
            // exception.
            throw rethrow(t);
        }
    }

    /**
     * Each decodeStringN uses its own slot, 0 here and 2 to 10 for the rest. It links the slot's
     * site once through bootstrapHandle, keeps the site or the LinkageError, then calls the target
     * with (sk, nk). invokeExact needs the target type to be exactly (int, long) to String, which
     * CallSiteCell.site checks against decodeType when linking.
     */
    private static String decodeString0(int sk, long nk) {
        Object v = CallSiteCell.cells.get(0);
        if (v == null) {
            try {
                // A BootstrapMethodError from site() is itself a LinkageError, so it is stored and
                // rethrown on every later call instead of linking again.
                v = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError ex) {
                v = CallSiteCell.keep(0, null, ex);
            }
        }
        try {
            // The String cast and the int and long arguments fix the call's exact type; any
            // difference from the target's type throws WrongMethodTypeException.
            return (String) ((CallSite) ((CallSiteCell) v).get()).getTarget().invokeExact(sk, nk);
        } catch (Throwable t) {
            // Any failure from the target, checked or not, propagates unchanged through pass.
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Same scheme as decodeString0 with slot 2; supplies the second URL piece in
     * isOnlineAccountRegistered.
     */
    private static String decodeString1(int sk, long nk) {
        Object v = CallSiteCell.cells.get(2);
        if (v == null) {
            try {
                v = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError ex) {
                v = CallSiteCell.keep(2, null, ex);
            }
        }
        try {
            return (String) ((CallSite) ((CallSiteCell) v).get()).getTarget().invokeExact(sk, nk);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 3; supplies the first URL piece in isOnlineAccountRegistered.
     */
    private static String decodeString2(int sk, long nk) {
        Object v = CallSiteCell.cells.get(3);
        if (v == null) {
            try {
                v = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError ex) {
                v = CallSiteCell.keep(3, null, ex);
            }
        }
        try {
            return (String) ((CallSite) ((CallSiteCell) v).get()).getTarget().invokeExact(sk, nk);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 4; supplies the endpoint field in the constructor.
     */
    private static String decodeString3(int sk, long nk) {
        Object v = CallSiteCell.cells.get(4);
        if (v == null) {
            try {
                v = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError ex) {
                v = CallSiteCell.keep(4, null, ex);
            }
        }
        try {
            return (String) ((CallSite) ((CallSiteCell) v).get()).getTarget().invokeExact(sk, nk);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 5; supplies the argument for the PublicProfileClient.
     */
    private static String decodeString4(int sk, long nk) {
        Object v = CallSiteCell.cells.get(5);
        if (v == null) {
            try {
                v = CallSiteCell.keep(5, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError ex) {
                v = CallSiteCell.keep(5, null, ex);
            }
        }
        try {
            return (String) ((CallSite) ((CallSiteCell) v).get()).getTarget().invokeExact(sk, nk);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 6; supplies the argument for the ApiClient2 session.
     */
    private static String decodeString5(int sk, long nk) {
        Object v = CallSiteCell.cells.get(6);
        if (v == null) {
            try {
                v = CallSiteCell.keep(6, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError ex) {
                v = CallSiteCell.keep(6, null, ex);
            }
        }
        try {
            return (String) ((CallSite) ((CallSiteCell) v).get()).getTarget().invokeExact(sk, nk);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 7; supplies the argument for the ProfileService.
     */
    private static String decodeString6(int sk, long nk) {
        Object v = CallSiteCell.cells.get(7);
        if (v == null) {
            try {
                v = CallSiteCell.keep(7, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError ex) {
                v = CallSiteCell.keep(7, null, ex);
            }
        }
        try {
            return (String) ((CallSite) ((CallSiteCell) v).get()).getTarget().invokeExact(sk, nk);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 8; supplies the piece placed between the token and the username in attemptRegistration.
     */
    private static String decodeString7(int sk, long nk) {
        Object v = CallSiteCell.cells.get(8);
        if (v == null) {
            try {
                v = CallSiteCell.keep(8, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError ex) {
                v = CallSiteCell.keep(8, null, ex);
            }
        }
        try {
            return (String) ((CallSite) ((CallSiteCell) v).get()).getTarget().invokeExact(sk, nk);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 9; supplies the second URL piece in attemptRegistration.
     */
    private static String decodeString8(int sk, long nk) {
        Object v = CallSiteCell.cells.get(9);
        if (v == null) {
            try {
                v = CallSiteCell.keep(9, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError ex) {
                v = CallSiteCell.keep(9, null, ex);
            }
        }
        try {
            return (String) ((CallSite) ((CallSiteCell) v).get()).getTarget().invokeExact(sk, nk);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 10; supplies the first URL piece in attemptRegistration.
     */
    private static String decodeString9(int sk, long nk) {
        Object v = CallSiteCell.cells.get(10);
        if (v == null) {
            try {
                v = CallSiteCell.keep(10, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError ex) {
                v = CallSiteCell.keep(10, null, ex);
            }
        }
        try {
            return (String) ((CallSite) ((CallSiteCell) v).get()).getTarget().invokeExact(sk, nk);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * The (int, long) arguments and String result that every decodeString call site uses.
     */
    private static MethodType decodeType() {
        return MethodType.methodType(String.class, new Class[]{int.class, long.class});
    }

    // Lazily linked call sites and handles, one slot each; a failed link is kept and rethrown on use.
    private static final class CallSiteCell {
        /**
         * Twelve slots, each used by one caller: 0 and 2 to 10 for the decodeString sites, 1 for
         * the bootstrap handle and 11 for the invoke handle.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteCell> cells = new java.util.concurrent.atomic.AtomicReferenceArray(12);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs the cell only if the slot is empty, so when threads race the
         * first cell wins, and every caller gets that same cell back, whether it holds a success
         * or a failure.
         */
        static CallSiteCell keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new CallSiteCell(value, error));
            return cells.get(i);
        }

        /**
         * A failed link throws the same stored error object on each use.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Maps a reflective failure to the matching LinkageError subtype, falling back to
         * IncompatibleClassChangeError; a cause that is already a LinkageError is returned as it
         * is.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) return (LinkageError) ex.getCause();
            LinkageError le = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) le = new IllegalAccessError(ex.getMessage());
            if (ex instanceof NoSuchMethodException) le = new NoSuchMethodError(ex.getMessage());
            if (ex instanceof NoSuchFieldException) le = new NoSuchFieldError(ex.getMessage());
            le.initCause(ex.getCause() == null ? ex : ex.getCause());
            return le;
        }

        /**
         * Lets a caller write throw pass(t) to rethrow any Throwable unchanged.
         */
        static RuntimeException pass(Throwable ex) {
            return rethrow(ex);
        }

        /**
         * Invokes the bootstrap with (lookup, name, type) and checks that it returned a CallSite
         * whose target type equals the requested type in args[2]. Errors pass through unchanged
         * and anything else is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object cs = bootstrap.invokeWithArguments(args);
                if (!(cs instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) cs).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return cs;
            } catch (Error ex) {
                throw ex;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap whose first parameter, of at least two, is a Lookup. It invokes the
         * bootstrap and passes the result through an identity handle of the class in args[2],
         * which checks or converts it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error ex) {
                throw ex;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
    }
}
