/*
 * Keeps the client's pending friend requests, incoming and outgoing, in two insertion-ordered maps
 * keyed by the other party's handle, and mirrors each add and remove of those two kinds into the
 * board returned by getFriendStore. Accept, decline and cancel drop a request locally before
 * asking the server, then put it back from the callback if the reply carries a different status.
 * The static members below resolve encoded class, method and field references on first use and
 * cache the results in shared arrays. They also link the notice texts through call sites kept in a
 * four-slot table.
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
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.UnmodifiableView;

public class FriendRequestRegistry {
    /**
     * Keyed by each request's getHandle(); storeRequest and removeRequest change it only while
     * holding this map's monitor.
     */
    private final Map<PingTarget, DefaultLayer> incomingRequests = new LinkedHashMap<>();
    /**
     * Same keying and locking as incomingRequests, for requests this client sent.
     */
    private final Map<PingTarget, LabelItem> outgoingRequests = new LinkedHashMap<>();

    /**
     * Removes the request at once, before the server answers, so it leaves the maps and the board
     * immediately. The callback restores it unless the reply status is ACCEPTED, and on ACCEPTED
     * adds its handle to the account's friends. Restoring goes through storeRequest, so it can
     * show the new-request notice again.
     */
    public void acceptIncomingRequest(DefaultLayer request) {
        removeRequest(request);
        ServerConnector.getInstance().getManager().updateRequest(request.getKey(), true, (response) -> {
            if (response.getStatus() != RequestStatus.ACCEPTED) {
                storeRequest(request);
            } else {
                AppController.current.getAccountData().getFriends().add(request.getHandle());
            }
        });
    }

    /**
     * Same optimistic pattern with a false flag: the request comes back only if the server's reply
     * is anything other than DECLINED.
     */
    public void cancelOutgoingRequest(LabelItem request) {
        removeRequest(request);
        ServerConnector.getInstance().getManager().updateRequest(request.getKey(), false, (response) -> {
            if (response.getStatus() != RequestStatus.DECLINED) {
                storeRequest(request);
            }
        });
    }

    /**
     * Same as cancelOutgoingRequest but for an incoming request; restoring one also runs the
     * notice check in storeRequest.
     */
    public void declineIncomingRequest(DefaultLayer request) {
        removeRequest(request);
        ServerConnector.getInstance().getManager().updateRequest(request.getKey(), false, (response) -> {
            if (response.getStatus() != RequestStatus.DECLINED) {
                storeRequest(request);
            }
        });
    }

    /**
     * Chooses the map by runtime type; a CachedHandle that is neither DefaultLayer nor LabelItem
     * is ignored. Removing an absent key leaves the map as it was, but removeEntry is still called
     * on the board.
     */
    public void removeRequest(CachedHandle request) {
        if (request instanceof DefaultLayer) {
            synchronized (incomingRequests) {
                incomingRequests.remove(request.getHandle());
                getFriendStore().removeEntry(request);
            }
        } else if (request instanceof LabelItem) {
            synchronized (outgoingRequests) {
                outgoingRequests.remove(request.getHandle());
                getFriendStore().removeEntry(request);
            }
        }
    }

    /**
     * A duplicate handle replaces the older request in the map but keeps its original position, as
     * LinkedHashMap does. addEntry is still called again on the board.
     */
    public void storeRequest(CachedHandle request) {
        if (request instanceof DefaultLayer) {
            synchronized (incomingRequests) {
                incomingRequests.put(request.getHandle(), (DefaultLayer) request);
                getFriendStore().addEntry(request);
                Timer config = ConnectionManager.INSTANCE.getConfig();
                // The notice is shown only when the config timer's hasElapsed(5000L) check passes;
                // the map and board are updated either way.
                if (config.hasElapsed(5000L)) {
                    // The message is the looked-up text followed directly by the sender's
                    // nickname, with no separator added here.
                    AppController.current.getNotifier().show(
                            titleText(4131, 325492882819420L),
                            messageText(4132, 325492882819420L)
                                    + request.getHandle().getNickname(),
                            AlertKind.FRIENDS_NEW_REQUEST,
                            4000L
                    );
                }
            }
        } else if (request instanceof LabelItem) {
            synchronized (outgoingRequests) {
                outgoingRequests.put(request.getHandle(), (LabelItem) request);
                getFriendStore().addEntry(request);
            }
        }
    }

    /**
     * Scans incoming requests first, so if both maps hold a request with this key, only the
     * incoming one goes. It returns right after the removal, so the for-each never advances its
     * iterator over a map that has just changed.
     */
    public void removeRequestById(long ownerId) {
        for (DefaultLayer request : incomingRequests.values()) {
            if (request.getKey() == ownerId) {
                removeRequest(request);
                return;
            }
        }
        for (LabelItem request : outgoingRequests.values()) {
            if (request.getKey() == ownerId) {
                removeRequest(request);
                return;
            }
        }
    }

    /**
     * Checks only the outgoing map, by handle.
     */
    public boolean hasOutgoingRequest(PingTarget ownerId) {
        return outgoingRequests.containsKey(ownerId);
    }

    /**
     * Incoming wins when both maps hold the handle; null means neither does.
     */
    public @Nullable CachedHandle getRequest(PingTarget ownerId) {
        DefaultLayer search = incomingRequests.get(ownerId);
        if (search != null) return search;
        return outgoingRequests.get(ownerId);
    }

    /**
     * Builds a new set on every call, with incoming requests first in insertion order and then
     * outgoing ones; later changes to the maps do not show in it.
     */
    public @UnmodifiableView Set<CachedHandle> getRequests() {
        Set<CachedHandle> requests = new LinkedHashSet<>();
        requests.addAll(incomingRequests.values());
        requests.addAll(outgoingRequests.values());
        return requests;
    }

    /**
     * Copy of the incoming values only, in insertion order.
     */
    public @UnmodifiableView Set<CachedHandle> getIncomingRequests() {
        Set<CachedHandle> requests = new LinkedHashSet<>(incomingRequests.values());
        return requests;
    }

    /**
     * Copies both maps' values into a list first, because removeRequest changes the maps and
     * iterating them directly would throw ConcurrentModificationException.
     */
    public void clearRequests() {
        List<CachedHandle> toRemove = new ArrayList<>();
        toRemove.addAll(incomingRequests.values());
        toRemove.addAll(outgoingRequests.values());
        for (CachedHandle request : toRemove) {
            removeRequest(request);
        }
    }

    /**
     * Unlike removeRequestById, this removes both the incoming and the outgoing request for the
     * handle when both exist.
     */
    public void removeRequestsFor(PingTarget ownerKey) {
        DefaultLayer friend = incomingRequests.get(ownerKey);
        if (friend != null) removeRequest(friend);
        LabelItem info = outgoingRequests.get(ownerKey);
        if (info != null) removeRequest(info);
    }

    /**
     * Looks up the board through the module registry on every call rather than holding it in a
     * field.
     */
    private StatusPanel4 getFriendStore() {
        return ModuleManager2.getModule(GameScreen3.class)
                .getStats()
                .getBoard();
    }

    /**
     * Decoded text per reference slot, filled lazily by decodeStringIndex, except slot 1, which
     * initStrings fills directly.
     */
    private static final String[] decodedStrings = new String[5];
    /**
     * Per-slot state: a String entry means not yet resolved and is the raw text to decode.
     * Anything else is the resolved Class, Method or Field that later lookups return directly.
     */
    private static final Object[] resolvedCache = new Object[5];

    static {
        // Must run before any resolver, since resolveClass returns a slot that does not hold a
        // String as it is, null included.
        initStrings();
    }

    private static void initStrings() {
        resolvedCache[0] = "";
        // Slot 1 already holds a Class, so resolveClass returns int.class for it without calling
        // Class.forName.
        resolvedCache[1] = int.class;
        decodedStrings[1] = "java/lang/Integer";
        resolvedCache[2] = "";
        resolvedCache[3] = "";
        resolvedCache[4] = "";
    }

    /**
     * Reference bits select the slot. A slot still holding a String is loaded by name with
     * Class.forName, and the Class replaces the String so later calls skip the load. A load
     * failure becomes a RuntimeException carrying only the original's toString.
     */
    private static Class resolveClass(long r) {
        int i = decodeStringIndex(r);
        Object c = resolvedCache[i];
        if (!(c instanceof String)) return (Class) c;
        try {
            return (Class) (resolvedCache[i] = Class.forName(decodedStrings[i]));
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Depth-first: the class's own declared methods, then each interface in declaration order with
     * its superinterfaces, first match wins. Superclasses are not visited here.
     */
    private static Method findMethodInHierarchy(Class c, String m, Class r, int paramCount, Class[] params) {
        Method lookup = findDeclaredMethod(c, m, r, paramCount, params);
        if (lookup != null) return lookup;
        Class[] interfaces = c.getInterfaces();
        if (interfaces != null) {
            for (int idx = 0; idx < interfaces.length; idx++) {
                lookup = findMethodInHierarchy(interfaces[idx], m, r, paramCount, params);
                if (lookup != null) return lookup;
            }
        }
        return null;
    }

    /**
     * Matches on name, exact return type and exact parameter types compared by identity, so a
     * subtype or boxed type never matches; the first such declared method is returned.
     */
    private static Method findDeclaredMethod(Class c, String m, Class r, int paramCount, Class[] params) {
        for (Method lookup : c.getDeclaredMethods()) {
            if (!lookup.getName().equals(m) || lookup.getReturnType() != r) continue;
            Class[] paramTypes = lookup.getParameterTypes();
            if (paramTypes.length != paramCount) continue;
            boolean matched = true;
            for (int k = 0; k < paramCount; k++) {
            if (paramTypes[k] != params[k]) {
                matched = false; break;
            }
        }
        if (!matched) continue;
        return lookup;
        }
        return null;
    }

    // The decoded entry holds the owner class, the method name, the parameter types and
    // finally the return type, separated by '\b'.
    private static Method resolveMethod(long r) {
        // Only the first call per slot parses and searches; afterwards the slot holds the Method,
        // which the final return hands back without parsing.
        int cacheIdx = decodeStringIndex(r);
        Object cacheEntry = resolvedCache[cacheIdx];
        if (cacheEntry instanceof String) {
        String signature = decodedStrings[cacheIdx];
        int sep = signature.indexOf('\b');
        // Class references are written in base 36, and each parsed number goes back through
        // resolveClass.
        Class declaringClass = resolveClass(Long.parseLong(signature.substring(0, sep), 36));
        int sep2 = signature.indexOf('\b', sep + 1);
        String methodName = signature.substring(sep + 1, sep2);
        int pos = sep2;
        // Counts the segments after the name, return type included, and each segment must end in
        // '\b'. For C\bn\bA\bB\bR\b the loop finds the separators after A, B and R and ends with
        // 3.
        int paramCount = -1;
        do {
        paramCount++;
        pos++;
        } while ((pos = signature.indexOf('\b', pos)) > -1);
        // One slot fewer than the segment count, since the last segment is the return type.
        Class[] paramTypes = new Class[paramCount - 1];
        Class retType = null;
        int cursor = sep2 + 1;
        // Every segment is resolved into retType but only the first paramTypes.length are kept as
        // parameters, so after the loop retType holds the last segment's class.
        for (int i = 0; i < paramCount; i++) {
        int segEnd = signature.indexOf('\b', cursor);
        retType = resolveClass(Long.parseLong(signature.substring(cursor, segEnd), 36));
        if (i < paramTypes.length) paramTypes[i] = retType;
        cursor = segEnd + 1;
        }
        Class cls2 = declaringClass;
        // First pass: declared methods on the class and on each superclass up to java.lang.Object.
        while (true) {
            Method m = findDeclaredMethod(cls2, methodName, retType, paramTypes.length, paramTypes);
            if (m != null) {
                resolvedCache[cacheIdx] = m;
                return m;
            }
            if (cls2.getName().equals("java.lang.Object")) break;
            cls2 = cls2.getSuperclass();
            if (cls2 == null) {
                resolveClass(214231858849441L);
                break;
            }
        }
        // Second pass: the interfaces of each class in that chain, searched depth-first, so a
        // method found only on an interface is reached after every class in the chain has been
        // checked.
        cls2 = declaringClass;
        while (true) {
            Class[] superIfaces = cls2.getInterfaces();
            if (superIfaces != null) {
                for (int idx = 0; idx < superIfaces.length; idx++) {
                    Method m = findMethodInHierarchy(superIfaces[idx], methodName, retType, paramTypes.length, paramTypes);
                    if (m != null) {
                        resolvedCache[cacheIdx] = m;
                        return m;
                    }
                }
            }
            if (cls2.getName().equals("java.lang.Object")) break;
            cls2 = cls2.getSuperclass();
            if (cls2 == null) cls2 = resolveClass(214231858849441L);
        }
        // Reached only when neither pass finds a match; the message lists owner, return type, name
        // and parameter types.
        StringBuffer errorMsg = new StringBuffer();
        errorMsg.append("NoSuchMethodException in ").append(declaringClass.getName())
            .append(' ').append(retType.getName()).append(' ').append(methodName).append('(');
        for (int i = 0; i < paramTypes.length; i++) {
        errorMsg.append(paramTypes[i].getName());
        if (i + 1 < paramTypes.length) errorMsg.append(", ");
        }
        errorMsg.append(')');
        throw new RuntimeException(errorMsg.toString());
    }
    return (Method) cacheEntry;
    }

    /**
     * Same depth-first interface search as findMethodInHierarchy, for fields.
     */
    private static Field findFieldInHierarchy(Class c, String f, Class t) {
        Field lookup = findDeclaredField(c, f, t);
        if (lookup != null) return lookup;
        Class[] interfaces = c.getInterfaces();
        if (interfaces != null) {
            for (int idx = 0; idx < interfaces.length; idx++) {
                lookup = findFieldInHierarchy(interfaces[idx], f, t);
                if (lookup != null) return lookup;
            }
        }
        return null;
    }

    /**
     * Matches name plus exact field type, compared by identity.
     */
    private static Field findDeclaredField(Class c, String f, Class t) {
        for (Field lookup : c.getDeclaredFields()) {
            if (!lookup.getName().equals(f) || lookup.getType() != t) continue;
            return lookup;
        }
        return null;
    }

    // The decoded entry holds the owner class, the field name and the field type, separated by '\b'.
    private static Field resolveField(long r) {
        int cacheIdx = decodeStringIndex(r);
        Object cacheEntry = resolvedCache[cacheIdx];
        if (cacheEntry instanceof String) {
        String spec = decodedStrings[cacheIdx];
        int p1 = spec.indexOf('\b');
        Class cls = resolveClass(Long.parseLong(spec.substring(0, p1), 36));
        int p2 = spec.indexOf('\b', p1 + 1);
        String fieldName = spec.substring(p1 + 1, p2);
        // The type segment runs to the end of the text, so unlike method signatures it needs no
        // closing '\b'.
        Class fieldType = resolveClass(Long.parseLong(spec.substring(p2 + 1), 36));
        Class cls2 = cls;
        // Each class is checked for a declared field, then through its interfaces, before the walk
        // moves to its superclass, so a matching field lower in the chain is found first.
        while (true) {
            Field f = findDeclaredField(cls2, fieldName, fieldType);
            if (f != null) {
                resolvedCache[cacheIdx] = f;
                return f;
            }
            Class[] subIfaces = cls2.getInterfaces();
            if (subIfaces != null) {
                for (int idx = 0; idx < subIfaces.length; idx++) {
                    f = findFieldInHierarchy(subIfaces[idx], fieldName, fieldType);
                    if (f != null) {
                        resolvedCache[cacheIdx] = f;
                        return f;
                    }
                }
            }
            if (cls2.getName().equals("java.lang.Object")) break;
            cls2 = cls2.getSuperclass();
            if (cls2 == null) cls2 = resolveClass(214231858849441L);
        }
        StringBuffer err = new StringBuffer();
        err.append("NoSuchFieldException in ").append(cls.getName())
            .append(' ').append(fieldType.getName()).append(' ').append(fieldName);
        throw new RuntimeException(err.toString());
    }
    return (Field) cacheEntry;
    }

    /**
     * The call's trailing argument is the long reference. The resolved handle becomes the call
     * site's target, cast to the site's type, so later calls reach the member directly. This first
     * call is finished by spreading all args, the reference included, into the same handle, which
     * accepts and ignores it.
     */
    private static Object invokeResolvedHandle(MethodHandles.Lookup lkp, MutableCallSite cs, String kind, MethodType mt, Object[] args) {
        try {
            MethodHandle mh = resolveMethodHandle(lkp, cs, kind, mt, (long) args[args.length - 1]);
            cs.setTarget(MethodHandles.explicitCastArguments(mh, mt));
            return mh.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Throws any Throwable, checked ones included, without wrapping: the cast to T is unchecked
     * and erased, and the RuntimeException return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    // The first character of the call-site name selects the kind of member access.
    private static MethodHandle resolveMethodHandle(MethodHandles.Lookup lkp, MutableCallSite cs, String kind, MethodType mt, long r) {
        MethodHandle mh = null;
        char op = kind.charAt(0);
        Method m = null;
        Field f = null;
        try {
            // The four codes tested here use a field reference; any other code uses a method
            // reference.
            if ((op == 0xD4) || (op == 0x4B) || (op == 0x73) || (op == 0x74)) {
                f = resolveField(r);
                Class cls = f.getDeclaringClass();
                String name = f.getName();
                Class type = f.getType();
                // In order, these codes give an instance getter, an instance setter, a static
                // getter and a static setter.
                if (op == 0xD4) {
                    mh = lkp.findGetter(cls, name, type);
                } else if (op == 0x4B) {
                    mh = lkp.findSetter(cls, name, type);
                } else if (op == 0x73) {
                    mh = lkp.findStaticGetter(cls, name, type);
                } else {
                    mh = lkp.findStaticSetter(cls, name, type);
                }
            } else {
                m = resolveMethod(r);
                Class cls = m.getDeclaringClass();
                String name = m.getName();
                MethodType type = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
                // One code gives a virtual lookup and one a static lookup. Any other code falls to
                // findSpecial, with the declaring class itself as special caller.
                if (op == 0x47) {
                    mh = lkp.findVirtual(cls, name, type);
                } else if (op == 0x4F) {
                    mh = lkp.findStatic(cls, name, type);
                } else {
                    mh = lkp.findSpecial(cls, name, type, cls);
                }
            }
            // Appends an ignored long parameter so the handle's type lines up with the site's,
            // whose last argument is the reference. For example, a virtual Foo.bar(int) gives
            // (Foo,int), and dropping at position 2 of a site typed (Foo,int,long) makes it
            // (Foo,int,long).
            return MethodHandles.dropArguments(mh, mt.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder errorText = new StringBuilder();
            errorText.append(e.getClass().getName()).append(" : ")
                .append(((f != null) ? f.toString() : ((m != null) ? m.toString() : " null "))).append(" : ")
                .append(e.toString());
            throw new RuntimeException(errorText.toString());
        }
    }

    // Decodes the cached entry for the given reference on first use and returns its index.
    private static int decodeStringIndex(long r) {
        // The top 18 bits give the slot, bits 42 to 47 pick a stage through the table below, and
        // the low 42 bits hold six 7-bit key groups.
        int idx = (int) (r >>> 46);
        // Nothing to decode when the text is already decoded or the slot already holds a resolved
        // object.
        if (decodedStrings[idx] != null) return idx;
        Object e = resolvedCache[idx];
        if (!(e instanceof String)) return idx;
        int stage = 0;
        int[] keys = new int[6];
        // The selector is masked to six bits, so only the value 63 reaches the default branch.
        switch ((int) ((r >>> 42) & 63)) {
            case 0: stage = 2; break;
            case 1: stage = 60; break;
            case 2: stage = 7; break;
            case 3: stage = 6; break;
            case 4: stage = 55; break;
            case 5: stage = 13; break;
            case 6: stage = 43; break;
            case 7: stage = 59; break;
            case 8: stage = 61; break;
            case 9: stage = 25; break;
            case 10: stage = 36; break;
            case 11: stage = 39; break;
            case 12: stage = 62; break;
            case 13: stage = 51; break;
            case 14: stage = 10; break;
            case 15: stage = 16; break;
            case 16: stage = 63; break;
            case 17: stage = 3; break;
            case 18: stage = 45; break;
            case 19: stage = 26; break;
            case 20: stage = 42; break;
            case 21: stage = 33; break;
            case 22: stage = 24; break;
            case 23: stage = 19; break;
            case 24: stage = 35; break;
            case 25: stage = 41; break;
            case 26: stage = 5; break;
            case 27: stage = 12; break;
            case 28: stage = 46; break;
            case 29: stage = 32; break;
            case 30: stage = 57; break;
            case 31: stage = 20; break;
            case 32: stage = 18; break;
            case 33: stage = 14; break;
            case 34: stage = 9; break;
            case 35: stage = 17; break;
            case 36: stage = 30; break;
            case 37: stage = 58; break;
            case 38: stage = 23; break;
            case 39: stage = 29; break;
            case 40: stage = 8; break;
            case 41: stage = 15; break;
            case 42: stage = 56; break;
            case 43: stage = 22; break;
            case 44: stage = 40; break;
            case 45: stage = 50; break;
            case 46: stage = 21; break;
            case 47: stage = 48; break;
            case 48: stage = 11; break;
            case 49: stage = 53; break;
            case 50: stage = 37; break;
            case 51: stage = 52; break;
            case 52: stage = 31; break;
            case 53: stage = 1; break;
            case 54: stage = 0; break;
            case 55: stage = 4; break;
            case 56: stage = 44; break;
            case 57: stage = 38; break;
            case 58: stage = 34; break;
            case 59: stage = 47; break;
            case 60: stage = 27; break;
            case 61: stage = 54; break;
            case 62: stage = 28; break;
            default: stage = 49; break;
        }
        // Group k comes from bits 7*(5-k) upward, so k = 0 reads bits 35 to 41 and k = 5 reads
        // bits 0 to 6. Subtracting the stage wraps into 0..127; for example, a group of 5 with a
        // stage of 60 gives -55 + 128 = 73.
        for (int k = 0; k < keys.length; k++) {
            int x = (int) ((r >>> (7 * (5 - k))) & 127) - stage;
            keys[k] = (x < 0) ? (x + 128) : x;
        }
        char[] cb = ((String) e).toCharArray();
        // Each character is XORed with the keys in turn, cycling every six; a zero key stops
        // decoding there and leaves the rest of the text unchanged.
        for (int k = 0; k < cb.length; k++) {
            int key = keys[k % keys.length];
            if (key == 0) break;
            cb[k] = (char) (cb[k] ^ key);
        }
        // Only the decoded copy is stored; the slot in resolvedCache keeps its String until a
        // resolver replaces it.
        decodedStrings[idx] = new String(cb);
        return idx;
    }

    /**
     * Holds the outcome of one lazy link step, either a value or the LinkageError it failed with,
     * so a failed step fails the same way on every later call.
     */
    private static final class Linkage {
    /**
     * Slots in use: 0 holds the dispatcher handle, 1 the call site for titleText, 2 the bootstrap
     * handle and 3 the call site for messageText.
     */
    static final AtomicReferenceArray<FriendRequestRegistry.Linkage> cells = new AtomicReferenceArray<>(4);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet only fills an empty slot, and the slot is read back afterwards, so when
     * threads race every caller gets the first stored entry, not necessarily its own.
     */
    static FriendRequestRegistry.Linkage keep(int slot, Object value, LinkageError error) {
      cells.compareAndSet(slot, null, new FriendRequestRegistry.Linkage(value, error));
      return cells.get(slot);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Returns the CallSite only if its target type equals args[2]. The WrongMethodTypeException
     * and ClassCastException thrown inside the try are not Errors, so the last catch wraps them in
     * BootstrapMethodError, while Errors from the bootstrap pass through unchanged.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object result = bootstrap.invokeWithArguments(args);
        if (result instanceof CallSite) {
          if (((CallSite) result).getTarget().type().equals(args[2])) {
            return result;
          }
          throw new WrongMethodTypeException();
        }
        throw new ClassCastException();
      } catch (Error ex) {
        throw ex;
      } catch (Throwable ex) {
        throw new BootstrapMethodError(ex);
      }
    }

    /**
     * Accepts only a bootstrap with at least two parameters whose first is a Lookup. Its result
     * goes through an identity handle for the class in args[2], which checks the value against
     * that class; a mismatch is wrapped like other non-Error throwables.
     */
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() >= 2
            && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
          return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
        }
        throw new BootstrapMethodError();
      } catch (Error ex) {
        throw ex;
      } catch (Throwable ex) {
        throw new BootstrapMethodError(ex);
      }
    }

    /**
     * A LinkageError cause is returned unchanged. Otherwise the failure's type picks
     * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with IncompatibleClassChangeError
     * for anything else, and the original cause is attached.
     */
    static LinkageError failure(ReflectiveOperationException failure) {
      if (failure.getCause() instanceof LinkageError) {
        return (LinkageError) failure.getCause();
      }
      LinkageError mapped = new IncompatibleClassChangeError(failure.getMessage());
      if (failure instanceof IllegalAccessException) {
        mapped = new IllegalAccessError(failure.getMessage());
      }
      if (failure instanceof NoSuchMethodException) {
        mapped = new NoSuchMethodError(failure.getMessage());
      }
      if (failure instanceof NoSuchFieldException) {
        mapped = new NoSuchFieldError(failure.getMessage());
      }
      mapped.initCause(failure.getCause() != null ? failure.getCause() : failure);
      return mapped;
    }

    /**
     * Same unchecked rethrow as the outer rethrow, used by the text methods around invokeExact.
     */
    static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
      throw (T) failure;
    }
  }

  /**
   * The site's first target is the dispatcher handle with lookup, site, name and type bound in
   * front and every call argument gathered into an Object[], matching dispatcherType.
   * explicitCastArguments adapts its Object return and parameters to the site's type.
   */
  private static CallSite bsm(MethodHandles.Lookup lookup, String name, MethodType type) {
    MutableCallSite site = new MutableCallSite(type);
    try {
      site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(dispatcher()
          .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
      return site;
    } catch (Exception e) {
      throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
          .append(type.toString()).toString(), e);
    }
  }

  /**
   * Looked up once into slot 0; a failed lookup is stored too, so later calls rethrow the same
   * error instead of retrying.
   */
  private static MethodHandle dispatcher() {
    FriendRequestRegistry.Linkage linked = FriendRequestRegistry.Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = FriendRequestRegistry.Linkage.keep(0,
            MethodHandles.lookup().findStatic(FriendRequestRegistry.class, "", dispatcherType()), null);
      } catch (ReflectiveOperationException error) {
        linked = FriendRequestRegistry.Linkage.keep(0, null, FriendRequestRegistry.Linkage.failure(error));
      } catch (LinkageError error) {
        linked = FriendRequestRegistry.Linkage.keep(0, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Matches what bsm binds plus the collected argument array, and matches invokeResolvedHandle's
   * parameters.
   */
  private static MethodType dispatcherType() {
    return MethodType.methodType(Object.class, new Class<?>[] {MethodHandles.Lookup.class, MutableCallSite.class,
        String.class, MethodType.class, Object[].class});
  }

  /**
   * Links its call site once into slot 1 and calls it with exact (int, long) arguments.
   * invokeExact needs the target type to be exactly textType, which Linkage.site has already
   * checked. Checked exceptions from the target pass out unwrapped.
   */
  private static String titleText(int o, long v) {
    FriendRequestRegistry.Linkage linked = FriendRequestRegistry.Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = FriendRequestRegistry.Linkage.keep(1,
            FriendRequestRegistry.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
      } catch (LinkageError error) {
        linked = FriendRequestRegistry.Linkage.keep(1, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(o, v);
    } catch (Throwable _t) { throw FriendRequestRegistry.Linkage.pass(_t); }
  }

  /**
   * Kept in slot 2 and shared by titleText and messageText, so the bootstrap lookup runs once for
   * both.
   */
  private static MethodHandle bootstrapHandle() {
    FriendRequestRegistry.Linkage linked = FriendRequestRegistry.Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = FriendRequestRegistry.Linkage.keep(2,
            MethodHandles.lookup().findStatic(FriendRequestRegistry.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = FriendRequestRegistry.Linkage.keep(2, null, FriendRequestRegistry.Linkage.failure(error));
      } catch (LinkageError error) {
        linked = FriendRequestRegistry.Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Same parameter and return types as bsm.
   */
  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class,
        MethodType.class});
  }

  /**
   * Type both text call sites must have: (int, long) returning String.
   */
  private static MethodType textType() {
    return MethodType.methodType(String.class, new Class<?>[] {int.class, long.class});
  }

  /**
   * Same as titleText but kept in slot 3, so the two texts have separate call sites even though
   * they share the bootstrap.
   */
  private static String messageText(int o, long v) {
    FriendRequestRegistry.Linkage linked = FriendRequestRegistry.Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = FriendRequestRegistry.Linkage.keep(3,
            FriendRequestRegistry.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
      } catch (LinkageError error) {
        linked = FriendRequestRegistry.Linkage.keep(3, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(o, v);
    } catch (Throwable _t) { throw FriendRequestRegistry.Linkage.pass(_t); }
  }

}
