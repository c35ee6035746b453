/*
 * Packet carrying a held slot and a map of slot ids to optional inventory snapshots, read and
 * written in matching order, with at most 40 entries accepted on read. Beside it runs a runtime
 * linking layer: call sites start at a bootstrap that resolves a field or method from an encoded
 * long descriptor, relinks the site to the found handle and performs the first call. Descriptors
 * name slots in two parallel five-slot tables; decodeSlot XOR-decodes a slot's text once, and the
 * resolvers parse that text and replace the cached entry with the resolved Class, Field or Method.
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
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jetbrains.annotations.Nullable;

public class SlotInventory implements Packet
{
    /**
     * Per-slot state: a String means the slot is still encoded text, anything else is the resolved
     * Class, Field or Method that later lookups return directly.
     */
    private static final Object[] resolvedCache = new Object[5];
    /**
     * Decoded text per slot, filled lazily by decodeSlot; a non-null entry means that slot has
     * already been decoded.
     */
    private static final String[] decodedStrings = new String[5];
    private int heldSlot;
    /**
     * Slot id to snapshot, where a null value marks a slot sent without data; the no-argument
     * constructor leaves the map itself null until read builds it.
     */
    private Map<Integer, @Nullable InventorySnapshot> items;

    static {
        // The tables must be seeded before any resolution runs, so seeding happens in the class
        // initializer.
        initTables();
    }

    /**
     * Builds the handle for one member: the first char of desc picks the access kind and the
     * descriptor picks the member. For fields, z, P, Ö and $ give instance getter, instance
     * setter, static getter and static setter; for methods, ó is virtual, U is static and any
     * other char is a special call with the owner as caller class. Failures become a
     * RuntimeException naming the exception class, the member if one was resolved, and the
     * exception text.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite callSite, String desc, MethodType real, long descriptor) {
        char opcode = desc.charAt(0);
        Field mappedField = null;
        Method mappedMethod = null;
        MethodHandle target = null;

        try {
            if (opcode == 'z' || opcode == 'P' || opcode == 'Ö' || opcode == '$') {
                mappedField = resolveField(descriptor);
                Class<?> owner = mappedField.getDeclaringClass();
                String name = mappedField.getName();
                Class<?> type = mappedField.getType();

                if (opcode == 'z') {
                    target = caller.findGetter(owner, name, type);
                } else if (opcode == 'P') {
                    target = caller.findSetter(owner, name, type);
                } else if (opcode == 'Ö') {
                    target = caller.findStaticGetter(owner, name, type);
                } else {
                    target = caller.findStaticSetter(owner, name, type);
                }
            } else {
                mappedMethod = resolveMethod(descriptor);
                Class<?> owner = mappedMethod.getDeclaringClass();
                String name = mappedMethod.getName();
                MethodType type = MethodType.methodType(mappedMethod.getReturnType(), mappedMethod.getParameterTypes());

                if (opcode == 'ó') {
                    target = caller.findVirtual(owner, name, type);
                } else if (opcode == 'U') {
                    target = caller.findStatic(owner, name, type);
                } else {
                    target = caller.findSpecial(owner, name, type, owner);
                }
            }
            // The call site's type ends with the long descriptor, so a long parameter is added at
            // that last position and ignored, letting the member handle take the same arguments as
            // the site.
            return MethodHandles.dropArguments(target, real.parameterCount() - 1, long.class);
        } catch (Exception ex) {
            StringBuilder message = new StringBuilder();
            message.append(ex.getClass().getName())
                   .append(" : ")
                   .append(mappedField != null ? mappedField.toString() : mappedMethod != null ? mappedMethod.toString() : " null ")
                   .append(" : ")
                   .append(ex.toString());
            throw new RuntimeException(message.toString());
        }
    }

    /**
     * Target every fresh call site starts with: it resolves the member, relinks the site so later
     * calls go straight to that member, then completes this first call itself.
     */
    private static Object bootstrapInvoke(MethodHandles.Lookup caller, MutableCallSite callSite, String desc, MethodType real, Object[] args) {
        try {
            // the last argument carries the encoded member descriptor
            long descriptor = ((Long) args[args.length - 1]).longValue();
            MethodHandle target = resolveHandle(caller, callSite, desc, real, descriptor);
            // explicitCastArguments adapts the member's exact type to the site type with casts and
            // boxing, since setTarget only accepts an identical type.
            callSite.setTarget(MethodHandles.explicitCastArguments(target, real));
            // args still holds the trailing descriptor, which the dropped long parameter absorbs,
            // so the spreader takes all args.length values.
            MethodHandle spread = target.asSpreader(Object[].class, args.length);
            return spread.invoke(args);
        } catch (Throwable t) {
            // rethrow throws the original throwable unchanged, checked ones included, without
            // wrapping it.
            throw rethrow(t);
        }
    }

    // descriptor layout: owner, name, then parameter types and finally the return type, separated by '\b'
    private static Method resolveMethod(long descriptor) {
        int index = decodeSlot(descriptor);
        Object cached = resolvedCache[index];
        // A non-String entry is a Method found earlier and is returned without parsing or
        // searching.
        if (!(cached instanceof String)) return (Method) cached;

        String desc = decodedStrings[index];
        int pos = desc.indexOf(8);
        // Each type token is itself a base-36 descriptor for resolveClass, so owner and types
        // resolve through the same slot tables.
        Class<?> owner = resolveClass(Long.parseLong(desc.substring(0, pos), 36));
        int next = pos + 1;
        int end = desc.indexOf(8, next);
        String name = desc.substring(next, end);
        pos = end;
        // Counts the separators after the name's one, which equals the number of type tokens
        // because each token ends with a separator; for owner\bname\bA\bB\bR\b this gives 3,
        // meaning parameters A and B and return type R.
        int parts = -1;

        do {
            parts++;
            pos++;
        } while ((pos = desc.indexOf(8, pos)) > -1);

        Class<?>[] params = new Class<?>[parts - 1];
        Class<?> returnType = null;
        next = end + 1;

        // Every token is resolved into returnType and the first parts-1 are also stored as
        // parameters, so after the loop returnType holds the last token.
        for (int i = 0; i < parts; i++) {
            end = desc.indexOf(8, next);
            returnType = resolveClass(Long.parseLong(desc.substring(next, end), 36));
            if (i < params.length) {
                params[i] = returnType;
            }
            next = end + 1;
        }

        // First pass: declared methods of the owner and each superclass, matched exactly on name,
        // return type and parameter types; it stops at java.lang.Object or when getSuperclass
        // returns null.
        Class<?> search = owner;
        while (search != null) {
            Method method = findDeclaredMethod(search, name, returnType, params.length, params);
            if (method != null) {
                // Replacing the encoded text with the Method makes later calls for this slot skip
                // parsing and search.
                resolvedCache[index] = method;
                return method;
            }
            if (search.getName().equals("java.lang.Object")) break;
            search = search.getSuperclass();
            if (search == null) {
                search = resolveClass(272522335989960L);
                break;
            }
        }

        // Second pass: the interfaces of each class in the chain, each searched depth-first
        // through its superinterfaces; when a class has no superclass, the search continues with
        // the class resolved from a fixed descriptor.
        search = owner;
        while (search != null) {
            Class<?>[] interfaces = search.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    Method method = findMethodInHierarchy(interfaces[i], name, returnType, params.length, params);
                    if (method != null) {
                        resolvedCache[index] = method;
                        return method;
                    }
                }
            }
            if (search.getName().equals("java.lang.Object")) break;
            search = search.getSuperclass();
            if (search == null) {
                search = resolveClass(272522335989960L);
            }
        }

        // Nothing matched, so the message lists owner, return type, name and parameter types, for
        // example NoSuchMethodException in Owner R name(A, B).
        StringBuffer msg = new StringBuffer();
        msg.append("NoSuchMethodException in ");
        msg.append(owner.getName());
        msg.append(' ');
        msg.append(returnType.getName());
        msg.append(' ');
        msg.append(name);
        msg.append('(');
        for (int j = 0; j < params.length; j++) {
            msg.append(params[j].getName());
            if (j + 1 < params.length) {
                msg.append(", ");
            }
        }
        msg.append(')');

        throw new RuntimeException(msg.toString());
    }

    /**
     * Depth-first search: the type's own declared methods first, then each superinterface in
     * declaration order, returning the first match or null.
     */
    private static Method findMethodInHierarchy(Class<?> type, String name, Class<?> returnType, int paramCount, Class<?>[] params) {
        Method result = findDeclaredMethod(type, name, returnType, paramCount, params);
        if (result != null) {
            return result;
        }
        Class<?>[] itfs = type.getInterfaces();
        if (itfs == null) {
            return null;
        }
        Method m = null;
        for (int l = 0; l < itfs.length; l++) {
            m = findMethodInHierarchy(itfs[l], name, returnType, paramCount, params);
            if (m != null) {
                break;
            }
        }
        return m;
    }

    // descriptor layout: owner, name and field type, separated by '\b'
    private static Field resolveField(long descriptor) {
        int index = decodeSlot(descriptor);
        Object cached = resolvedCache[index];
        // A non-String entry is a Field resolved earlier and is returned directly.
        if (!(cached instanceof String)) return (Field) cached;

        String desc = decodedStrings[index];
        int pos = desc.indexOf(8);
        Class<?> owner = resolveClass(Long.parseLong(desc.substring(0, pos), 36));
        int next = pos + 1;
        int end = desc.indexOf(8, next);
        String name = desc.substring(next, end);
        next = end + 1;
        // The type token runs to the end of the text, so unlike method descriptors this layout has
        // no trailing separator.
        Class<?> type = resolveClass(Long.parseLong(desc.substring(next), 36));

        // Each level checks its declared fields and then its interfaces' hierarchies before moving
        // to the superclass; a match needs the same name and the identical field type.
        Class<?> search = owner;
        while (search != null) {
            Field field = findDeclaredField(search, name, type);
            if (field != null) {
                resolvedCache[index] = field;
                return field;
            }
            Class<?>[] interfaces = search.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    field = findFieldInHierarchy(interfaces[i], name, type);
                    if (field != null) {
                        resolvedCache[index] = field;
                        return field;
                    }
                }
            }
            if (search.getName().equals("java.lang.Object")) break;
            search = search.getSuperclass();
            if (search == null) {
                search = resolveClass(272522335989960L);
            }
        }

        // Nothing matched, so the message lists owner, field type and name.
        StringBuffer msg = new StringBuffer();
        msg.append("NoSuchFieldException in ");
        msg.append(owner.getName());
        msg.append(' ');
        msg.append(type.getName());
        msg.append(' ');
        msg.append(name);

        throw new RuntimeException(msg.toString());
    }

    /**
     * Same depth-first order as the method search: the type's declared fields, then each
     * superinterface in turn.
     */
    private static Field findFieldInHierarchy(Class<?> type, String name, Class<?> fieldType) {
        Field result = findDeclaredField(type, name, fieldType);
        if (result != null) {
            return result;
        }
        Class<?>[] itfs = type.getInterfaces();
        if (itfs == null) {
            return null;
        }
        Field f = null;
        for (int l = 0; l < itfs.length; l++) {
            f = findFieldInHierarchy(itfs[l], name, fieldType);
            if (f != null) {
                break;
            }
        }
        return f;
    }

    /**
     * On first use of a slot, the class named by the decoded text is loaded with Class.forName and
     * cached; later calls return the cached Class. Slot 1 starts as int.class and is returned
     * directly, and load failures become a RuntimeException carrying the exception text.
     */
    private static Class<?> resolveClass(long descriptor) {
        int index = decodeSlot(descriptor);
        Object cached = resolvedCache[index];

        try {
            if (cached instanceof String) {
                Class<?> found = Class.forName(decodedStrings[index]);
                resolvedCache[index] = found;
                return found;
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        return (Class<?>) cached;
    }

    /**
     * Creates a mutable call site whose first target is the bootstrap handle with caller, the site
     * itself, descriptor and type bound in front and the call's own arguments collected into an
     * Object[], so the first invocation runs the bootstrap, which then installs the resolved
     * member.
     */
    private static CallSite makeCallSite(MethodHandles.Lookup caller, String descriptor, MethodType type) {
        MutableCallSite result = new MutableCallSite(type);
        try {
            MethodHandle bootstrap = bootstrapHandle();
            MethodHandle arranged = MethodHandles.insertArguments(bootstrap.asCollector(Object[].class, type.parameterCount()), 0, caller, result, descriptor, type);
            result.setTarget(MethodHandles.explicitCastArguments(arranged, type));
        } catch (Exception ex) {
            throw new RuntimeException("" + " : " + descriptor + " : " + type.toString(), ex);
        }
        return result;
    }

    /**
     * Matching is exact: return and parameter types must be the same Class objects, so a subtype
     * or boxed type does not match, and the first declared method that passes is returned.
     */
    private static Method findDeclaredMethod(Class<?> type, String name, Class<?> returnType, int paramCount, Class<?>[] params) {
        for (Method method : type.getDeclaredMethods()) {
            if (!method.getName().equals(name)) continue;
            if (method.getReturnType() != returnType) continue;
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length != paramCount) continue;
            boolean sameTypes = true;
            for (int i = 0; i < paramCount; i++) {
                if (parameters[i] == params[i]) continue;
                sameTypes = false;
                break;
            }
            if (sameTypes) {
                return method;
            }
        }
        return null;
    }

    /**
     * A field matches only on an equal name and the identical type object, and the first match is
     * returned.
     */
    private static Field findDeclaredField(Class<?> type, String name, Class<?> fieldType) {
        for (Field field : type.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == fieldType) {
                return field;
            }
        }
        return null;
    }

    /**
     * items stays null until read runs, and write needs it set.
     */
    public SlotInventory() {}

    /**
     * The given map is kept as passed, and write sends its entries in the map's iteration order.
     */
    public SlotInventory(int itemHeldSlot, Map<Integer, @Nullable InventorySnapshot> items) {
        this.heldSlot = itemHeldSlot;
        this.items = items;
    }

    /**
     * Wire layout: held slot as a fixed-width int, entry count as a VarInt, then for each entry a
     * VarInt slot id, a presence boolean and the snapshot only when present. It must stay in step
     * with write.
     */
    @Override
    public void read(ByteBufAccessor buf) {
        heldSlot = buf.readInt();
        int capacity = buf.readVarInt();
        try {
            // A count above 40 is rejected before any map is built; the message text comes from
            // decodeString.
            if (capacity > 40) {
                throw new RuntimeException(decodeString(8813, 293560478248388L));
            }
        } catch (RuntimeException e) {
            throw passThrough(e);
        }
        items = new HashMap<>();
        for (int i = 0; i < capacity; i++) {
            int slotId = buf.readVarInt();
            boolean hasData = buf.readBoolean();
            try {
                // A slot id repeated in the stream overwrites its earlier entry, so the map can
                // end up smaller than the count read.
                items.put(slotId, hasData ? new InventorySnapshot(buf) : null);
            } catch (RuntimeException e2) {
                throw passThrough(e2);
            }
        }
    }

    public int getHeldSlot() {
        return this.heldSlot;
    }

    /**
     * Returns the live map rather than a copy, which is null before read when the no-argument
     * constructor was used.
     */
    public Map<Integer, InventorySnapshot> getItems() {
        return items;
    }

    /**
     * Slot 1 is pre-resolved to int.class with its decoded text set, so decodeSlot and
     * resolveClass return it without work; the other slots start as String entries that decodeSlot
     * treats as encoded text.
     */
    private static void initTables() {
        resolvedCache[0] = "";
        resolvedCache[1] = int.class;
        decodedStrings[1] = "java/lang/Integer";
        resolvedCache[2] = "";
        resolvedCache[3] = "";
        resolvedCache[4] = "";
    }

    /**
     * Returns the exception unchanged so callers can write throw passThrough(e).
     */
    private static RuntimeException passThrough(RuntimeException ex) {
        return ex;
    }

    // Decrypts the string cached for the slot held in the descriptor's top bits and stores the result.
    private static int decodeSlot(long descriptor) {
        // Bits 46 and up select the slot, so only 0 to 4 fit the five-slot tables; a descriptor of
        // 3L << 46 selects slot 3.
        int index = (int) (descriptor >>> 46);
        if (decodedStrings[index] != null) return index;
        Object cached = resolvedCache[index];
        // An entry that is no longer a String was resolved already and has nothing left to decode.
        if (!(cached instanceof String)) return index;

        String desc = (String) cached;
        // Bits 42 to 47 pick one of 64 bases from the table below, and value 63 takes the default
        // case.
        int key4 = (int) (descriptor >>> 42 & 0x3fL);

        int base;
        switch (key4) {
            case 0: base = 1; break;
            case 1: base = 14; break;
            case 2: base = 42; break;
            case 3: base = 54; break;
            case 4: base = 0; break;
            case 5: base = 38; break;
            case 6: base = 41; break;
            case 7: base = 40; break;
            case 8: base = 24; break;
            case 9: base = 43; break;
            case 10: base = 49; break;
            case 11: base = 56; break;
            case 12: base = 52; break;
            case 13: base = 10; break;
            case 14: base = 30; break;
            case 15: base = 48; break;
            case 16: base = 51; break;
            case 17: base = 6; break;
            case 18: base = 47; break;
            case 19: base = 63; break;
            case 20: base = 53; break;
            case 21: base = 22; break;
            case 22: base = 29; break;
            case 23: base = 62; break;
            case 24: base = 37; break;
            case 25: base = 19; break;
            case 26: base = 39; break;
            case 27: base = 4; break;
            case 28: base = 9; break;
            case 29: base = 27; break;
            case 30: base = 16; break;
            case 31: base = 20; break;
            case 32: base = 59; break;
            case 33: base = 18; break;
            case 34: base = 13; break;
            case 35: base = 2; break;
            case 36: base = 25; break;
            case 37: base = 3; break;
            case 38: base = 33; break;
            case 39: base = 32; break;
            case 40: base = 60; break;
            case 41: base = 5; break;
            case 42: base = 11; break;
            case 43: base = 55; break;
            case 44: base = 17; break;
            case 45: base = 45; break;
            case 46: base = 50; break;
            case 47: base = 15; break;
            case 48: base = 23; break;
            case 49: base = 7; break;
            case 50: base = 26; break;
            case 51: base = 46; break;
            case 52: base = 36; break;
            case 53: base = 34; break;
            case 54: base = 44; break;
            case 55: base = 12; break;
            case 56: base = 58; break;
            case 57: base = 57; break;
            case 58: base = 61; break;
            case 59: base = 31; break;
            case 60: base = 21; break;
            case 61: base = 8; break;
            case 62: base = 28; break;
            default: base = 35; break;
        }

        // Six 7-bit fields, from bits 35 to 41 down to bits 0 to 6, each have the base subtracted
        // and are wrapped into 0 to 127; a field of 5 with base 14 gives 5 - 14 = -9, which
        // becomes 119.
        int[] keys = new int[6];
        for (int i = 0; i < keys.length; i++) {
            int v = (int) (descriptor >>> 7 * (5 - i) & 0x7fL) - base;
            if (v < 0) {
                v += 128;
            }
            keys[i] = v;
        }

        // Characters are XORed with the keys in turn, repeating every six; the first zero key
        // stops decoding and leaves the rest of the text as it was.
        char[] chars = desc.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int seed = keys[i % keys.length];
            if (seed == 0) break;
            chars[i] = (char) (chars[i] ^ seed);
        }

        desc = new String(chars);
        // Stored once per slot, so later calls return at the early check above.
        decodedStrings[index] = desc;
        return index;
    }
    @Override
    public void write(ByteBufAccessor buf) {
        buf.writeInt(this.heldSlot);
        buf.writeVarInt(this.items.size());
        for (Map.Entry<Integer, @Nullable InventorySnapshot> entry : items.entrySet()) {
            try {
                buf.writeVarInt(entry.getKey().intValue());
                boolean present = entry.getValue() != null;
                try {
                    buf.writeBoolean(present);
                    // continue skips only the snapshot for an absent value, since its id and the
                    // false flag are already written.
                    if (!present) continue;
                    entry.getValue().write(buf);
                } catch (RuntimeException e2) {
                    throw passThrough(e2);
                }
            } catch (RuntimeException e) {
                throw passThrough(e);
            }
        }
    }

    /**
     * The cast to T is unchecked, so the throwable is thrown as is, checked or not, without being
     * declared or wrapped; the return type only lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Cell 0 caches a static method of this class with bootstrapType's signature. A failed lookup
     * is stored as a LinkageError, which get rethrows on this and every later call.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage existing = CallLinkage.cells.get(0);
        if (existing == null) {
            try {
                existing = CallLinkage.keep(0, MethodHandles.lookup()
                        .findStatic(SlotInventory.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                existing = CallLinkage.keep(0, null, CallLinkage.failure(e));
            } catch (LinkageError e) {
                existing = CallLinkage.keep(0, null, e);
            }
        }
        return (MethodHandle) existing.get();
    }

    private static MethodType bootstrapType() {
        // Matches bootstrapInvoke's parameter list: lookup, call site, descriptor text, site type
        // and the collected arguments.
        Class<?>[] signature = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, signature);
    }

    /**
     * Cell 1 holds a call site linked once through makeCallSiteHandle with type (int, long) to
     * String; each call invokes its current target with the given index and descriptor, and
     * invokeExact needs exactly those argument types.
     */
    private static String decodeString(int index, long descriptor) {
        CallLinkage existing = CallLinkage.cells.get(1);
        if (existing == null) {
            try {
                existing = CallLinkage.keep(1, CallLinkage.linkSite(makeCallSiteHandle(), MethodHandles.lookup(),
                        "", decodeType()), null);
            } catch (LinkageError e) {
                existing = CallLinkage.keep(1, null, e);
            }
        }
        try {
            return (String) ((CallSite) existing.get()).getTarget().invokeExact(index, descriptor);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 2 caches a static method of this class with makeCallSiteType's signature, storing any
     * lookup failure the same way as cell 0.
     */
    private static MethodHandle makeCallSiteHandle() {
        CallLinkage existing = CallLinkage.cells.get(2);
        if (existing == null) {
            try {
                existing = CallLinkage.keep(2, MethodHandles.lookup()
                        .findStatic(SlotInventory.class, "", makeCallSiteType()), null);
            } catch (ReflectiveOperationException e) {
                existing = CallLinkage.keep(2, null, CallLinkage.failure(e));
            } catch (LinkageError e) {
                existing = CallLinkage.keep(2, null, e);
            }
        }
        return (MethodHandle) existing.get();
    }

    private static MethodType makeCallSiteType() {
        // Matches makeCallSite's parameters: lookup, descriptor text and the site type.
        Class<?>[] types = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, types);
    }

    private static MethodType decodeType() {
        Class<?>[] types = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, types);
    }

    // Lazily linked handles and call sites, one cell each, with the linkage error kept if linking failed.
    private static final class CallLinkage {
        /**
         * Index 0 holds the bootstrap handle, 1 the decode call site and 2 the call site factory
         * handle; a null entry means that index is not linked yet.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallLinkage(Object obj, LinkageError linkageError) {
            value = obj;
            error = linkageError;
        }

        /**
         * compareAndSet keeps the first cell stored for an index, so threads that race here all
         * return the same value or error.
         */
        static CallLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallLinkage(value, error));
            return cells.get(index);
        }

        /**
         * A stored error is thrown on every call, so a failed link is never retried.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Runs the bootstrap with args and accepts only a CallSite whose target type equals
         * args[2]; Errors pass through unchanged and other throwables become BootstrapMethodError.
         */
        static Object linkSite(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite site = (CallSite) result;
                MethodType actual = site.getTarget().type();
                MethodType expected = (MethodType) args[2];
                if (!actual.equals(expected)) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and a Lookup first, then calls it and
         * passes the result through an identity handle for the class in args[2], which casts it to
         * that class.
         */
        static Object linkConstant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError: its cause if that already is one,
         * otherwise NoSuchMethodError, NoSuchFieldError, IllegalAccessError or, failing those,
         * IncompatibleClassChangeError, with the original cause attached.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, used when the decode call fails.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

}
