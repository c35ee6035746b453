/*
 * Carries a user id together with a map from integer ids to optional inventory snapshots, and
 * moves both through a ByteBufAccessor in a fixed field order. Alongside the packet sits a
 * reflective linking runtime. Slot numbers are decoded against two parallel five-entry tables into
 * class, method or field references, and each resolved member is cached back into the table. A
 * mutable call site can then be bound to a method handle for that member. The first call through
 * the site resolves the member, installs a direct target and runs it, so later calls skip
 * resolution.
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

public class PacketCodec implements Packet {
    /**
     * Holds the decoded text for each table index. A non-null entry means decodeIndex has already
     * run for that index.
     */
    private static final String[] strings;
    private long userId;
    /**
     * Nullable values mark ids that have no snapshot. read and write encode them as a false
     * presence flag.
     */
    private Map<Integer, @Nullable InventorySnapshot> items;
    /**
     * Shared static array exposed through getTable and setTable. The static initializer gives it a
     * one-element array when it is still null.
     */
    private static Component2[] table;
    /**
     * Each index starts as a String (still encoded) or a Class, and is replaced in place by the
     * resolved Class, Method or Field on first use. The instanceof String checks elsewhere rely on
     * that.
     */
    private static final Object[] cache;

    static {
        // Both arrays must exist before initTables fills them.
        cache = new Object[5];
        strings = new String[5];
        initTables();
        if (getTable()==null) {
            setTable(new Component2[1]);
        }
    }

    /**
     * Looks in the class's own declared fields first, then depth-first through its interfaces and
     * their super-interfaces. It returns the first match or null. It does not walk superclasses;
     * resolveField does that.
     */
    private static Field findFieldInHierarchy(Class type, String name, Class fieldType) {
        Field field = findDeclaredField(type, name, fieldType);
        if (field != null) {
            return field;
        }
        Class[] interfaces = type.getInterfaces();
        if (interfaces != null) {
            for (int i=0; i<interfaces.length; i++) {
                field = findFieldInHierarchy(interfaces[i], name, fieldType);
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * A field matches only when both its name and its exact declared type are equal. A field with
     * the same name but another type is skipped.
     */
    private static Field findDeclaredField(Class type, String name, Class fieldType) {
        for (Field field : type.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType()==fieldType) {
                return field;
            }
        }
        return null;
    }

    public PacketCodec() {
    }

    /**
     * Returns its argument as is, so each catch that uses it rethrows the same exception object.
     */
    private static RuntimeException unwrap(RuntimeException e) {
        return e;
    }

    /**
     * Parses a decoded spec of the form owner id, name, then a list of type ids. Fields are split
     * by char 8 and ids are in base 36. The last type id is the return type and the earlier ones
     * are the parameters.
     */
    private static Method resolveMethod(long slot) {
        int index = decodeIndex(slot);
        // Once a slot has been resolved, its entry is a Method and the else branch returns it with
        // no parsing.
        Object entry = cache[index];
        if (entry instanceof String) {
            String spec = strings[index];
            int sep = spec.indexOf(8);
            Class owner = loadClass(Long.parseLong(spec.substring(0, sep), 36));
            sep++;
            int nameEnd = spec.indexOf(8, sep);
            String methodName = spec.substring(sep, nameEnd);
            // Counts the separators after the name. Each type id ends in one, so two parameters
            // plus a return type give count 3 and paramCount 2.
            int count = -1;
            int scan = nameEnd;
            do {
                count++;
                scan++;
            } while ((scan = spec.indexOf(8, scan)) > -1);
            int paramCount;
            Class[] paramTypes = new Class[paramCount = count-1];
            Class returnType = null;
            int pos = nameEnd + 1;
            // Reads every type id. After the loop returnType holds the last one, and only the
            // first paramCount ids go into paramTypes.
            for (int k=0; k<count; k++) {
                int next = spec.indexOf(8, pos);
                returnType = loadClass(Long.parseLong(spec.substring(pos, next), 36));
                if (k<paramCount) {
                    paramTypes[k] = returnType;
                }
                pos = next+1;
            }
            // First pass: checks the declared methods of the owner and each superclass, stopping
            // at java.lang.Object.
            Class cur = owner;
            while (true) {
                Method method = findDeclaredMethod(cur, methodName, returnType, paramCount, paramTypes);
                if (method != null) {
                    cache[index] = method;
                    return method;
                }
                if (cur.getName().equals("java.lang.Object")) {
                    break;
                }
                // A null superclass (for example when the owner is an interface) ends the first
                // pass after loading the class at a fixed slot.
                if ((cur = cur.getSuperclass())==null) {
                    loadClass(218731948591153L);
                    break;
                }
            }
            // Second pass: for each class on the same chain, searches its interfaces recursively.
            Class walker = owner;
            while (true) {
                Class[] interfaces;
                if ((interfaces = walker.getInterfaces())!=null) {
                    for (int k=0; k<interfaces.length; k++) {
                        Method method = findMethodInHierarchy(interfaces[k], methodName, returnType, paramCount, paramTypes);
                        if (method != null) {
                            cache[index] = method;
                            return method;
                        }
                    }
                }
                if (walker.getName().equals("java.lang.Object")) {
                    break;
                }
                // When the chain runs out before Object, the walk continues from the class loaded
                // at the fixed slot so the loop can still end at Object.
                if ((walker = walker.getSuperclass())==null) {
                    walker = loadClass(218731948591153L);
                }
            }
            // Neither pass matched, so this builds a message naming the owner, return type, method
            // name and parameter types.
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
            int k = 0;
            while (k<paramCount) {
                buffer.append(paramTypes[k].getName());
                if (++k<paramCount) {
                    buffer.append(", ");
                }
            }
            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        } else {
            return (Method) entry;
        }
    }

    public Map<Integer, @Nullable InventorySnapshot> getItems() {
        return this.items;
    }

    /**
     * Seeds the tables. Entries that hold Strings are resolved lazily, while index 1 already holds
     * int.class, so loadClass returns it directly without calling forName.
     */
    private static void initTables() {
        Object[] cache = PacketCodec.cache;
        cache[0] = "";
        cache[1] = int.class;
        strings[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    @Override
    public void read(ByteBufAccessor buffer) {
        // Fields are read in the order write emits them: the user id first, then the entry count.
        this.userId = buffer.readLong();
        int count = buffer.readVarInt();
        try {
            // Rejects more than 40 entries before any map or snapshot is allocated. The message
            // text comes from lookupString.
            if (count>40) {
                throw new RuntimeException(lookupString(521, 339305723559963L));
            }
        } catch (RuntimeException e) {
            throw unwrap(e);
        }
        // A fresh map replaces any earlier contents. A duplicate id later in the stream overwrites
        // the earlier value through put.
        this.items = new HashMap();
        for (int i=0; i<count; i++) {
            int id = buffer.readVarInt();
            boolean present = buffer.readBoolean();
            Map map;
            try {
                map = this.items;
            } catch (RuntimeException e) {
                throw unwrap(e);
            }
            Integer key;
            InventorySnapshot snapshot;
            try {
                key = id;
                // A snapshot is read from the buffer only when the flag is true, so an absent
                // entry uses no further bytes.
                snapshot = present ? new InventorySnapshot(buffer) : null;
            } catch (RuntimeException e) {
                throw unwrap(e);
            }
            map.put(key, snapshot);
        }
    }

    @Override
    public void write(ByteBufAccessor buffer) {
        buffer.writeLong(this.userId);
        // The count is taken from the live map, so the entries written must match it one to one.
        buffer.writeVarInt(this.items.size());
        for (Map.Entry entry : this.items.entrySet()) {
            boolean present;
            try {
                buffer.writeVarInt(((Integer) entry.getKey()).intValue());
                // The presence flag goes before the payload, matching the order read expects.
                present = entry.getValue()!=null;
            } catch (RuntimeException e) {
                throw unwrap(e);
            }
            try {
                buffer.writeBoolean(present);
                if (entry.getValue()!=null) {
                    ((InventorySnapshot) entry.getValue()).write(buffer);
                }
            } catch (RuntimeException e) {
                throw unwrap(e);
            }
        }
    }

    /**
     * Requires the same name, the same return type and the same parameter types in order.
     * Parameters are compared by identity, so a subtype does not match.
     */
    private static Method findDeclaredMethod(Class type, String name, Class returnType, int paramCount, Class[] paramTypes) {
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType()==returnType) {
                Class[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length==paramCount) {
                    int idx = 0;
                    while (true) {
                        if (idx<paramCount) {
                            if (parameterTypes[idx]==paramTypes[idx]) {
                                idx++;
                            } else {
                                break;
                            }
                        } else {
                            return method;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Searches depth-first through one type and all the interfaces it extends, checking only
     * declared methods.
     */
    private static Method findMethodInHierarchy(Class type, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method method = findDeclaredMethod(type, name, returnType, paramCount, paramTypes);
        if (method != null) {
            return method;
        }
        Class[] interfaces = type.getInterfaces();
        if (interfaces != null) {
            for (int i=0; i<interfaces.length; i++) {
                method = findMethodInHierarchy(interfaces[i], name, returnType, paramCount, paramTypes);
                if (method != null) {
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * Resolves a slot to a Class, calling forName only while the entry is still a String and
     * caching the result. Any failure is rethrown as a RuntimeException that carries only the
     * original exception's text.
     */
    private static Class loadClass(long slot) {
        int index;
        Object placeholder = null;
        Object cached = cache[index = decodeIndex(slot)];
        Class type;
        try {
            if (cached instanceof String) {
                type = Class.forName(PacketCodec.strings[index]);
                cache[index] = type;
                return type;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        type = (Class) cached;
        return type;
    }

    public long getUserId() {
        return this.userId;
    }

    /**
     * The spec is owner id, field name, then the field type id taken from the rest of the string.
     * Unlike method specs, it has no trailing separator.
     */
    private static Field resolveField(long slot) {
        int index = decodeIndex(slot);
        Object entry = cache[index];
        if (entry instanceof String) {
            String spec = strings[index];
            int sep = spec.indexOf(8);
            Class owner = loadClass(Long.parseLong(spec.substring(0, sep), 36));
            sep++;
            int nameEnd = spec.indexOf(8, sep);
            String fieldName = spec.substring(sep, nameEnd);
            nameEnd++;
            Class fieldType = loadClass(Long.parseLong(spec.substring(nameEnd), 36));
            Class cur = owner;
            while (true) {
                Field field = findDeclaredField(cur, fieldName, fieldType);
                if (field != null) {
                    cache[index] = field;
                    return field;
                }
                // At each level of the class chain, inherited interface fields are tried before
                // moving to the superclass.
                Class[] interfaces = cur.getInterfaces();
                if (interfaces != null) {
                    for (int i=0; i<interfaces.length; i++) {
                        Field inherited = findFieldInHierarchy(interfaces[i], fieldName, fieldType);
                        if (inherited != null) {
                            cache[index] = inherited;
                            return inherited;
                        }
                    }
                }
                // Reaching Object without a match is an error, so the loop always either returns
                // or throws.
                if (cur.getName().equals("java.lang.Object")) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(buffer.toString());
                }
                // A null superclass is replaced by the class at the fixed slot, so the walk can
                // still reach Object.
                if ((cur = cur.getSuperclass())==null) {
                    cur = loadClass(218731948591153L);
                }
            }
        } else {
            return (Field) entry;
        }
    }

    /**
     * Slow path for a call site. The trailing argument is the slot number, which is resolved to a
     * handle and installed as the site's new target. The original arguments are then passed to it,
     * slot included.
     */
    private static Object dispatchCall(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
        try {
            MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long) args[args.length - 1]).longValue());
            // explicitCastArguments adapts the handle to the site's exact type, as setTarget
            // requires, so later calls go straight to the member.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // The resolved handle ignores its trailing long, so the slot in args is accepted and
            // then dropped.
            return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public static Component2[] getTable() {
        return table;
    }

    /**
     * Builds a site whose first target gathers all arguments into an Object[] and calls the
     * dispatch method with lookup, site, name and type bound in front. The first invocation
     * therefore goes through dispatchCall.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(dispatchBootstrap().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
    }

    /**
     * Keeps the given map itself rather than a copy, so later changes to that map show up in
     * write.
     */
    public PacketCodec(PacketHandle handle, Map<Integer, @Nullable InventorySnapshot> items) {
        this.userId = handle.getId();
        this.items = items;
    }

    // The first character of the name selects a field accessor or a virtual, static or special method handle.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long slot) {
        MethodHandle handle;
        char kind = name.charAt(0);
        Object placeholder = null;
        Field field = null;
        Method method = null;
        try {
            // Four first characters lead to field handles, and every other character leads to
            // method handles.
            if (kind == 195 || kind == 163 || kind == 165 || kind == 65) {
                field = resolveField(slot);
                Class declaringClass = field.getDeclaringClass();
                String fieldName = field.getName();
                Class fieldType = field.getType();
                if (kind == 195) {
                    handle = lookup.findGetter(declaringClass, fieldName, fieldType);
                } else if (kind == 163) {
                    handle = lookup.findSetter(declaringClass, fieldName, fieldType);
                } else if (kind == 165) {
                    handle = lookup.findStaticGetter(declaringClass, fieldName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(declaringClass, fieldName, fieldType);
                }
            } else {
                method = resolveMethod(slot);
                Class declaringClass = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 222) {
                    handle = lookup.findVirtual(declaringClass, methodName, methodType);
                } else if (kind == 170) {
                    handle = lookup.findStatic(declaringClass, methodName, methodType);
                } else {
                    // On the method path, any first character other than the virtual or static one
                    // gets findSpecial, with the declaring class as the caller.
                    handle = lookup.findSpecial(declaringClass, methodName, methodType, declaringClass);
                }
            }
            // Adds an ignored trailing long parameter so the handle's shape matches call sites
            // that pass the slot as their last argument.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // Lookup failures are reported with the exception class, the member (or " null " if
            // none was resolved) and the exception text.
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ").append(field!=null ? field.toString() : method!=null ? method.toString() : " null ").append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    /**
     * Replaces the shared static array for all users of getTable.
     */
    public static void setTable(Component2[] table) {
        PacketCodec.table = table;
    }

    // Decodes the table entry for the slot in place and returns its index.
    private static int decodeIndex(long slot) {
        int index;
        // The top 18 bits of the slot give the table index. A non-null string there means this
        // index was already decoded.
        if (strings[index = (int) (slot>>>46)]!=null) {
            return index;
        }
        // An entry that is already a Class, Method or Field needs no decoding.
        Object cached = cache[index];
        if (!(cached instanceof String)) {
            return index;
        }
        int key = 0;
        // Six bits starting at bit 42 select the base value that is subtracted below.
        switch ((int) (slot>>>42&63)) {
            case 0:
                key = 38;
                break;
            case 1:
                key = 44;
                break;
            case 2:
                key = 21;
                break;
            case 3:
                key = 52;
                break;
            case 4:
                key = 5;
                break;
            case 5:
                key = 13;
                break;
            case 6:
                key = 50;
                break;
            case 7:
                key = 40;
                break;
            case 8:
                key = 14;
                break;
            case 9:
                key = 39;
                break;
            case 10:
                key = 53;
                break;
            case 11:
                key = 59;
                break;
            case 12:
                key = 12;
                break;
            case 13:
                key = 45;
                break;
            case 14:
                key = 62;
                break;
            case 15:
                key = 11;
                break;
            case 16:
                key = 43;
                break;
            case 17:
                key = 19;
                break;
            case 18:
                key = 41;
                break;
            case 19:
                key = 37;
                break;
            case 20:
                key = 34;
                break;
            case 21:
                key = 9;
                break;
            case 22:
                key = 54;
                break;
            case 23:
                key = 61;
                break;
            case 24:
                key = 48;
                break;
            case 25:
                key = 35;
                break;
            case 26:
                key = 56;
                break;
            case 27:
                key = 55;
                break;
            case 28:
                key = 8;
                break;
            case 29:
                key = 46;
                break;
            case 30:
                key = 7;
                break;
            case 31:
                key = 2;
                break;
            case 32:
                key = 32;
                break;
            case 33:
                key = 17;
                break;
            case 34:
                key = 6;
                break;
            case 35:
                key = 58;
                break;
            case 36:
                key = 49;
                break;
            case 37:
                key = 42;
                break;
            case 38:
                key = 63;
                break;
            case 39:
                key = 60;
                break;
            case 40:
                key = 31;
                break;
            case 41:
                key = 10;
                break;
            case 42:
                key = 16;
                break;
            case 43:
                key = 18;
                break;
            case 44:
                key = 25;
                break;
            case 45:
                key = 0;
                break;
            case 46:
                key = 57;
                break;
            case 47:
                key = 27;
                break;
            case 48:
                key = 4;
                break;
            case 49:
                key = 1;
                break;
            case 50:
                key = 23;
                break;
            case 51:
                key = 3;
                break;
            case 52:
                key = 26;
                break;
            case 53:
                key = 20;
                break;
            case 54:
                key = 47;
                break;
            case 55:
                key = 22;
                break;
            case 56:
                key = 29;
                break;
            case 57:
                key = 51;
                break;
            case 58:
                key = 24;
                break;
            case 59:
                key = 36;
                break;
            case 60:
                key = 15;
                break;
            case 61:
                key = 28;
                break;
            case 62:
                key = 30;
                break;
            default:
                key = 33;
                break;
        }
        int base = key;
        int k = 0;
        int[] keys = new int[6];
        while (k<6) {
            // Splits the low 42 bits into six 7-bit groups, from bits 35 to 41 down to bits 0 to
            // 6.
            int value = (int) (slot>>>7*(5-k)&127);
            int keysIdx = k++;
            // Subtracting the base wraps into 0 to 127. For example, a group of 10 with a base of
            // 20 gives 10 - 20 + 128 = 118.
            int shifted = value-base;
            if (shifted<0) {
                shifted += 128;
            }
            keys[keysIdx] = shifted;
        }
        // The six values are XORed onto the characters in turn, repeating every six characters.
        char[] chars = ((String) cached).toCharArray();
        for (int pos=0; pos<chars.length; pos++) {
            int mask = keys[pos%keys.length];
            // A zero value stops decoding, which leaves that character and every later one
            // unchanged.
            if (mask==0) {
                break;
            }
            chars[pos] ^= mask;
        }
        // The decoded text goes into strings[index] while cache[index] keeps the String, so
        // loadClass, resolveMethod and resolveField still see it as unresolved.
        strings[index] = new String(chars);
        return index;
    }

    /**
     * Throws any Throwable, checked ones included, without declaring it, because the cast to T is
     * erased. The return type only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T) x;
    }

    /**
     * Links an (int, long) to String call site once, through cell 0, and then invokes it with the
     * given index and key.
     */
    private static String lookupString(int index, long key) {
        CallSiteLinker link = CallSiteLinker.cells.get(0);
        if (link==null) {
            try {
                link = CallSiteLinker.keep(0, CallSiteLinker.site(stringBootstrap(), MethodHandles.lookup(), "", stringDecodeType()), null);
            } catch (LinkageError error) {
                // A LinkageError during linking is stored in the cell, so every later call throws
                // the same error instead of retrying.
                link = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the argument types to match stringDecodeType exactly, which is why
            // this passes an int and a long.
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Finds a static method of this class with the bootstrap signature and keeps the handle or the
     * failure in cell 1.
     */
    private static MethodHandle stringBootstrap() {
        CallSiteLinker link = CallSiteLinker.cells.get(1);
        if (link==null) {
            try {
                link = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(PacketCodec.class, "", PacketCodec.bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                link = CallSiteLinker.keep(1, null, CallSiteLinker.failureOf(error));
            } catch (LinkageError error) {
                link = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) link.get();
    }

    /**
     * Standard bootstrap shape: (Lookup, String, MethodType) returning CallSite.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Type of the string-producing site: (int, long) returning String.
     */
    private static MethodType stringDecodeType() {
        Class<?>[] parameters = new Class[2];
        parameters[0] = Integer.TYPE;
        parameters[1] = Long.TYPE;
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Finds the static dispatch method with the shape given by dispatchType and caches the handle
     * or the failure in cell 2, as stringBootstrap does.
     */
    private static MethodHandle dispatchBootstrap() {
        CallSiteLinker link = CallSiteLinker.cells.get(2);
        if (link==null) {
            try {
                link = CallSiteLinker.keep(2, MethodHandles.lookup().findStatic(PacketCodec.class, "", PacketCodec.dispatchType()), null);
            } catch (ReflectiveOperationException error) {
                link = CallSiteLinker.keep(2, null, CallSiteLinker.failureOf(error));
            } catch (LinkageError error) {
                link = CallSiteLinker.keep(2, null, error);
            }
        }
        return (MethodHandle) link.get();
    }

    /**
     * Matches dispatchCall's parameters, so the handle found with it can be bound in
     * bootstrapCallSite.
     */
    private static MethodType dispatchType() {
        Class<?>[] parameters = new Class[5];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = MutableCallSite.class;
        parameters[2] = String.class;
        parameters[3] = MethodType.class;
        parameters[4] = Object[].class;
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Holds a once-set value or linkage failure for one of three shared cells.
     */
    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray(3);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first stored result when two threads race. Both threads then
         * return that same winning holder.
         */
        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown again on each access, so a failed link stays failed.
         */
        Object get() {
            if (this.error!=null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls a bootstrap handle and checks that it returned a CallSite whose target type equals
         * the requested type in arguments[2].
         */
        static Object site(MethodHandle bootstrap, Object ... arguments) {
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
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Calls a bootstrap and converts its result through an identity handle for the class in
         * arguments[2], so a mismatched result fails the conversion.
         */
        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                // The bootstrap must take at least two parameters, with a Lookup first.
                if (bootstrap.type().parameterCount()<2 || bootstrap.type().parameterType(0)!=MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Turns a reflective exception into the matching LinkageError subtype, such as
         * NoSuchMethodException into NoSuchMethodError.
         */
        static LinkageError failureOf(ReflectiveOperationException thrown) {
            // If the cause is already a LinkageError, that cause is returned as is.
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
            // The new error's cause is the underlying cause when there is one, otherwise the
            // reflective exception itself.
            error.initCause(thrown.getCause()==null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Lets a checked Throwable escape unchecked, in the same way as the outer rethrow.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
