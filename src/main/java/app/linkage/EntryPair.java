/*
 * Holds two Gson arrays, entries and links, read from a JSON object by fromJson and rendered by
 * toString. The text literals those methods use come from stringSite methods, which lazily build a
 * call site through bootstrap and cache it, or the linkage error, in a LinkageCell slot. A call
 * site first routes to link, which turns a long key into a field or method handle via
 * resolveHandle, rebinds the site to it and runs it. Keys are turned into text by decodeEntry,
 * then into classes, fields and methods by the resolve methods. The text and results are cached in
 * the shared static arrays strings and resolved.
 */
package app.linkage;

import com.google.gson.JsonArray;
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
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nullable;

/**
 * Stores the array references it is given, and the getters return those same instances, so changes
 * made through them show in later calls.
 */
public class EntryPair {
    private final JsonArray entries;
    private final JsonArray links;

    /**
     * Package-private, so instances come from fromJson or from code in this package.
     */
    EntryPair(JsonArray entries, JsonArray links) {
        this.entries = entries;
        this.links = links;
    }

    public JsonArray getEntries() {
        return entries;
    }

    public JsonArray getLinks() {
        return links;
    }

    @Override
    public String toString() {
        // The two text pieces come from stringSite0 and stringSite1, each called with its own
        // index and a shared key. The closing brace is appended as a plain char.
        return stringSite0(197, 324829188978607L) + entries + stringSite1(198, 324829188978607L) + links + '}';
    }

    @Nullable
    @Contract("!null -> !null; null -> null")
    public static EntryPair fromJson(@Nullable JsonElement json) {
        // A Java null and a JSON null both give null, as the contract states. Any other element
        // that is not an object makes getAsJsonObject throw.
        if (json == null || json.isJsonNull()) return null;
        JsonObject jo = json.getAsJsonObject();
        // Both member names come from string sites. If a member is absent, jo.get returns null and
        // the following call throws NullPointerException. A member that is not an array makes Gson
        // throw.
        return new EntryPair(jo.get(stringSite2(195, 324829188978607L)).getAsJsonArray(), jo.get(stringSite3(196, 324829188978607L)).getAsJsonArray());
    }

    /**
     * Both arrays are indexed by the ident taken from a key, so idents must lie in 0..4. strings
     * caches decoded text. resolved holds either a String still to decode or the Class, Field or
     * Method it has resolved to.
     */
    private final static String[] strings = new String[5];
    private final static Object[] resolved = new Object[strings.length];

    static {
        resolved[0] = ""                                          ;
        // Slot 1 starts out resolved. Because strings[1] is already set, decodeEntry returns at
        // once and resolveClass hands back int.class without any lookup. The other slots hold
        // Strings, which are decoded on first use.
        resolved[1] = int.class                                   ; strings[1] = "java/lang/Integer"                    ;
        resolved[2] = ""                                          ;
        resolved[3] = ""                                          ;
        resolved[4] = ""                                          ;
    }

    /**
     * The first target collects all call arguments into an Object[] and calls link with lookup,
     * site, name and type bound in front. explicitCastArguments fits that handle to the exact type
     * of the site.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            // every call goes through link() until the call site is bound to the resolved member
            callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(linkHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, callSite, name, type), type));
            return callSite;
        } catch (Exception e) {
            // Failures while building the target are rethrown with the name and type in the
            // message and the original exception as cause.
            StringBuilder sb = new StringBuilder();
            sb.append("");
            sb.append(" : ");
            sb.append(name);
            sb.append(" : ");
            sb.append(type.toString());
            throw new RuntimeException(sb.toString(), e);
        }
    }

    private static Object link(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, Object... args) {
        try {
            // the last argument carries the key of the member to link
            MethodHandle handle = resolveHandle(lookup, callSite, name, type, (Long) args[args.length - 1]);
            // The site is rebound before this first invocation, so later calls go straight to the
            // member even if this call throws. The spread handle still takes args.length
            // arguments, because resolveHandle appended an ignored long.
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable ex) {
            // rethrow passes the throwable on unchanged, checked ones included, instead of
            // wrapping it.
            throw rethrow(ex);
        }
    }

    /**
     * Bits 46 and up give the ident, bits 42 to 47 select a bias, and the low 42 bits hold six
     * 7-bit offsets. The decoded text is cached in strings, while resolved keeps its String until
     * a resolve method replaces it.
     */
    private static int decodeEntry(long key) {
        int ident = (int) (key >>> 46);

        // Text already decoded, or preset as in slot 1, is not decoded again.
        if (strings[ident] != null) return ident;

        Object entry = resolved[ident];

        // A slot already resolved to a Class, Field or Method needs no text.
        if (!(entry instanceof String)) return ident;

        // Maps the 6-bit selector to a bias between 0 and 63. The default arm covers the selector
        // value 63.
        final int bias = switch ((int) (key >>> 42 & 0x3f)) {
            case 0  -> 26;
            case 1  -> 58;
            case 2  -> 24;
            case 3  -> 42;
            case 4  -> 30;
            case 5  -> 16;
            case 6  -> 18;
            case 7  -> 54;
            case 8  -> 8;
            case 9  -> 7;
            case 10 -> 32;
            case 11 -> 63;
            case 12 -> 6;
            case 13 -> 33;
            case 14 -> 3;
            case 15 -> 27;
            case 16 -> 31;
            case 17 -> 20;
            case 18 -> 38;
            case 19 -> 53;
            case 20 -> 62;
            case 21 -> 36;
            case 22 -> 39;
            case 23 -> 9;
            case 24 -> 43;
            case 25 -> 12;
            case 26 -> 44;
            case 27 -> 55;
            case 28 -> 25;
            case 29 -> 40;
            case 30 -> 2;
            case 31 -> 46;
            case 32 -> 52;
            case 33 -> 61;
            case 34 -> 23;
            case 35 -> 5;
            case 36 -> 50;
            case 37 -> 48;
            case 38 -> 28;
            case 39 -> 22;
            case 40 -> 41;
            case 41 -> 34;
            case 42 -> 1;
            case 43 -> 57;
            case 44 -> 15;
            case 45 -> 35;
            case 46 -> 10;
            case 47 -> 51;
            case 48 -> 17;
            case 49 -> 4;
            case 50 -> 45;
            case 51 -> 0;
            case 52 -> 11;
            case 53 -> 19;
            case 54 -> 37;
            case 55 -> 47;
            case 56 -> 21;
            case 57 -> 56;
            case 58 -> 59;
            case 59 -> 14;
            case 60 -> 13;
            case 61 -> 49;
            case 62 -> 29;
            default -> 60;
        };
        final char[] cs = ((String) entry).toCharArray();
        // six 7-bit offsets taken from the key, shifted down by the selected bias
        final int[] offsets = new int[6];
        for (int i = 0; i < offsets.length; i++) {
            // i = 0 reads bits 35 to 41 and i = 5 reads bits 0 to 6. A negative result wraps into
            // 0..127, so a field of 3 with a bias of 8 gives 3 - 8 + 128 = 123.
            offsets[i] = (int) (key >>> (7 * (5 - i)) & 0x7f) - bias;
            if (offsets[i] < 0) offsets[i] += 128;
        }

        // Offsets repeat every six chars. A zero offset ends decoding and leaves the rest as
        // stored, so offsets 5, 9, 0 XOR char 0 with 5 and char 1 with 9, then stop at char 2.
        for (int i = 0; i < cs.length; i++) {
            final int amount = offsets[i % offsets.length];
            if (amount == 0) break;
            cs[i] = (char) (cs[i] ^ amount);
        }

        strings[ident] = new String(cs);
        return ident;
    }

    /**
     * The decoded name goes to Class.forName, and the Class replaces the String in resolved, so
     * later calls return it directly. A lookup failure becomes a RuntimeException carrying only
     * the message text, with no cause attached.
     */
    private static Class resolveClass(final long key) {
        Object entry = null;
        int ident = decodeEntry(key);

        try {
            if ((entry = resolved[ident]) instanceof String) {
                return (Class) (resolved[ident] = Class.forName(strings[ident]));
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class) entry;
    }

    /**
     * The decoded text has three parts separated by '\b': the base-36 key of the owning class, the
     * field name, and the base-36 key of the field type. Both keys resolve through resolveClass,
     * and Long.parseLong("z", 36) gives 35. If a separator is missing, indexOf returns -1 and
     * substring throws.
     */
    private static Field resolveField(final long key) {
        int ident = decodeEntry(key);
        final Object o = resolved[ident];

        if (o instanceof String) {
            String s = strings[ident];
            int from = 0;
            int to = s.indexOf('\b');

            final Class c = resolveClass(Long.parseLong(s.substring(from, to), 36));
            from = to + 1;

            to = s.indexOf('\b', from);
            final String name = s.substring(from, to);
            from = to + 1;

            final Class type = resolveClass(Long.parseLong(s.substring(from), 36));

            // walk up the superclass chain, checking each class and its interfaces
            Class current = c;
            // Ends by returning a match and caching it in resolved, or by throwing once
            // java.lang.Object itself has been searched without a match.
            while (true) {
                Field result = findFieldInHierarchy(current, name, type);
                if (result != null) {
                    resolved[ident] = result;
                    return result;
                }
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer b = new StringBuffer();
                    b.append("NoSuchFieldException in ");
                    b.append(c.getName());
                    b.append(' ');
                    b.append(type.getName());
                    b.append(' ');
                    b.append(name);
                    throw new RuntimeException(b.toString());
                }
                current = current.getSuperclass();
                // getSuperclass gives null for interfaces and primitive types, and the search then
                // goes on from the class resolved from the fixed key.
                if (current == null) {
                    current = resolveClass(230092250044356L);
                }
            }
        }
        return (Field) o;
    }

    /**
     * The decoded text is the owner key, the name, then one base-36 type key per entry, each
     * followed by '\b'. The result is cached in resolved just as resolveField caches a field.
     */
    private static Method resolveMethod(final long key) {
        int ident = decodeEntry(key);
        final Object o = resolved[ident];
        int pos = -1;

        if (o instanceof String) {
            String s = strings[ident];

            int from = 0;
            int to = s.indexOf('\b');

            final Class c = resolveClass(Long.parseLong(s.substring(from, to), 36));
            from = to + 1;

            to = s.indexOf('\b', from);
            final String name = s.substring(from, to);

            // one separator per type entry after the name; the last entry is the return type
            int at = to;
            // For "C\bm\bP\bR\b" the count ends at pos = 2, giving one parameter P and return type
            // R. With no type entries pos stays 0, and new Class[-1] throws
            // NegativeArraySizeException.
            do {
                pos++;
                at++;
            } while ((at = s.indexOf('\b', at)) > -1);

            Class type = null;
            Class[] types = new Class[pos - 1];

            from = to + 1;
            for (int i = 0; i < pos; i++) {
                to = s.indexOf('\b', from);
                type = resolveClass(Long.parseLong(s.substring(from, to), 36));
                if (i < types.length) types[i] = type;
                from = to + 1;
            }

            // declared methods of the class and its superclasses
            Class current = c;
            while (true) {
                // The return type and each parameter type must be the identical Class object, so
                // no widening or boxing matches.
                Method result = findDeclaredMethod(current, name, type, types.length, types);
                if (result != null) {
                    resolved[ident] = result;
                    return result;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((current = current.getSuperclass()) == null) {
                    // The class from the fixed key is resolved here but not searched. The code
                    // breaks out and moves on to the interface pass.
                    resolveClass(230092250044356L);
                    break;
                }
            }

            // interfaces of the class and its superclasses
            current = c;
            // Reached only when no declared method matched. Each class's direct interfaces are
            // searched depth first, then the loop climbs to the superclass, and it stops at
            // java.lang.Object.
            while (true) {
                Class[] interfaces;
                if ((interfaces = current.getInterfaces()) != null) {
                    for (Class iface : interfaces) {
                        Method result = findMethodInHierarchy(iface, name, type, types.length, types);
                        if (result != null) {
                            resolved[ident] = result;
                            return result;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((current = current.getSuperclass()) == null) {
                    current = resolveClass(230092250044356L);
                }
            }

            // The message lists the owner, the return type, the name and the parameter types.
            StringBuffer b = new StringBuffer();
            b.append("NoSuchMethodException in ");
            b.append(c.getName());
            b.append(' ');
            b.append(type.getName());
            b.append(' ');
            b.append(name);
            b.append('(');
            for (int i = 0; i < types.length; ) {
                b.append(types[i].getName());
                if (++i < types.length) {
                    b.append(", ");
                }
            }
            b.append(')');
            throw new RuntimeException(b.toString());
        }
        return (Method) o;
    }

    /**
     * The first char of name picks the access. 'u' is an instance getter, 'Ì' an instance setter,
     * 'q' a static getter and 'Ñ' a static setter. Otherwise a method is resolved: 'd' gives
     * findVirtual, 'b' findStatic, and any other char findSpecial with the declaring class as
     * caller.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite Indy, String name, MethodType type, long l) {

        char invocationType = name.charAt(0);

        MethodHandle handle;

        Method m = null;
        Field f = null;
        try {
            if (invocationType == 'u' || invocationType == 'Ì' || invocationType == 'q' || invocationType == 'Ñ') {
                f = resolveField(l);
                Class clas = f.getDeclaringClass();
                String methodName = f.getName();
                Class retType = f.getType();
                if (invocationType == 'u') handle = lookup.findGetter(clas, methodName, retType);
                else if (invocationType == 'Ì') handle = lookup.findSetter(clas, methodName, retType);
                else if (invocationType == 'q') handle = lookup.findStaticGetter(clas, methodName, retType);
                else handle = lookup.findStaticSetter(clas, methodName, retType);
            } else {
                m = resolveMethod(l);
                Class clas = m.getDeclaringClass();
                String methodName = m.getName();
                MethodType mh = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
                if (invocationType == 'd') handle = lookup.findVirtual(clas, methodName, mh);
                else if (invocationType == 'b') handle = lookup.findStatic(clas, methodName, mh);
                else handle = lookup.findSpecial(clas, methodName, mh, clas);
            }

            // the trailing long key is not passed on to the target
            int paramC = type.parameterCount();
            // Inserts an ignored long as the last parameter so the arity matches the site. A
            // static (int)String method becomes (int,long)String.
            handle = MethodHandles.dropArguments(handle, paramC - 1, long.class);

            return handle;
        } catch (Exception e) {
            // The message names the exception class, the member resolved so far and the exception
            // text. The original exception is not attached as the cause.
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName());
            sb.append(' ');
            sb.append(':');
            sb.append(' ');
            sb.append(f != null ? f.toString() : m != null ? m.toString() : " null ");
            sb.append(' ');
            sb.append(':');
            sb.append(' ');
            sb.append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Checks clazz's own declared fields first, then each direct interface recursively, depth
     * first, and returns the first match. Because i advances with the loop, getInterfaces()[i++]
     * is the same element as iInt.
     */
    private static Field findFieldInHierarchy(Class clazz, String fieldName, Class fieldType) {
        Field result = findDeclaredField(clazz, fieldName, fieldType);
        if (result != null) return result;

        int i = 0;
        for (Class iInt : clazz.getInterfaces()) {
            if (iInt != null && (result = findFieldInHierarchy(clazz.getInterfaces()[i++], fieldName, fieldType)) != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * The name must be equal and the type must be the identical Class, so a field of a subtype or
     * a boxed type does not match.
     */
    private static Field findDeclaredField(Class clazz, String fieldName, Class fieldType) {
        for (Field f : clazz.getDeclaredFields()) {
            if (!f.getName().equals(fieldName)) {
                continue;
            }
            if (f.getType() != fieldType) {
                continue;
            }
            // matching name and type
            return f;
        }
        // field not found
        return null;
    }

    /**
     * Same search order as findFieldInHierarchy: the declared methods of clazz, then each
     * superinterface depth first.
     */
    private static Method findMethodInHierarchy(Class clazz, String methodName, Class returnType, int paraLength, Class[] paraTypes) {
        Method result = findDeclaredMethod(clazz, methodName, returnType, paraLength, paraTypes);
        if (result != null) return result;

        int i = 0;
        for (Class iInt : clazz.getInterfaces()) {
            if (iInt != null && (result = findMethodInHierarchy(clazz.getInterfaces()[i++], methodName, returnType, paraLength, paraTypes)) != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * All three checks must pass. The labelled continue drops a candidate at its first mismatched
     * parameter.
     */
    private static Method findDeclaredMethod(Class clazz, String methodName, Class returnType, int paraLength, Class[] paraTypes) {
        candidates:
        for (Method m : clazz.getDeclaredMethods()) {
            if (!m.getName().equals(methodName)) {
                continue;
            }
            if (m.getReturnType() != returnType) {
                continue;
            }
            // check if parameters match
            Class[] paras = m.getParameterTypes();
            if (paras.length != paraLength) {
                continue;
            }
            for (int i = 0; i < paraLength; i++) {
                if (paras[i] != paraTypes[i]) {
                    continue candidates;
                }
            }
            // matching name, return-type and parameter-lists
            return m;
        }
        // method not found
        return null;
    }

    /**
     * Links slot 0 on first use and calls the site's target with invokeExact. That needs exactly
     * (int,long)String, which stringSiteType supplies. A LinkageError from linking is stored and
     * thrown again on every later call. Other throwables pass through unwrapped.
     */
    private static String stringSite0(int index, long key) {
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                var site = LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                cell = LinkageCell.keep(0, site, null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable ex) {
            throw LinkageCell.pass(ex);
        }
    }

    /**
     * Cached in slot 1. A ReflectiveOperationException is turned into a LinkageError by failure
     * before it is stored.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                var handle = MethodHandles.lookup().findStatic(EntryPair.class, "", bootstrapType());
                cell = LinkageCell.keep(1, handle, null);
            } catch (ReflectiveOperationException ex) {
                cell = LinkageCell.keep(1, null, LinkageCell.failure(ex));
            } catch (LinkageError error) {
                cell = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * Same as stringSite0, using slot 2.
     */
    private static String stringSite1(int index, long key) {
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                var site = LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                cell = LinkageCell.keep(2, site, null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable ex) {
            throw LinkageCell.pass(ex);
        }
    }

    /**
     * Cached in slot 3. Failures are stored in the cell as in bootstrapHandle.
     */
    private static MethodHandle linkHandle() {
        LinkageCell cell = LinkageCell.cells.get(3);
        if (cell == null) {
            try {
                var handle = MethodHandles.lookup().findStatic(EntryPair.class, "", linkType());
                cell = LinkageCell.keep(3, handle, null);
            } catch (ReflectiveOperationException ex) {
                cell = LinkageCell.keep(3, null, LinkageCell.failure(ex));
            } catch (LinkageError error) {
                cell = LinkageCell.keep(3, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType linkType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
    }

    /**
     * Same as stringSite0, using slot 4.
     */
    private static String stringSite2(int index, long key) {
        LinkageCell cell = LinkageCell.cells.get(4);
        if (cell == null) {
            try {
                var site = LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                cell = LinkageCell.keep(4, site, null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable ex) {
            throw LinkageCell.pass(ex);
        }
    }

    /**
     * Same as stringSite0, using slot 5. Together the methods use slots 0 to 5, matching the six
     * cells.
     */
    private static String stringSite3(int index, long key) {
        LinkageCell cell = LinkageCell.cells.get(5);
        if (cell == null) {
            try {
                var site = LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                cell = LinkageCell.keep(5, site, null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable ex) {
            throw LinkageCell.pass(ex);
        }
    }

    /**
     * Holds either the linked value or the error from producing it, in one slot of cells.
     */
    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores a cell only into an empty slot. If callers race, the first stored
         * cell wins and every caller gets that one, even one whose own result was discarded.
         */
        static LinkageCell keep(int cellIdx, Object value, LinkageError error) {
            cells.compareAndSet(cellIdx, null, new LinkageCell(value, error));
            return cells.get(cellIdx);
        }

        /**
         * A stored error is thrown on every call, so a failed link is not retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args is (lookup, name, type). The result is rejected if it is not a CallSite or if its
         * target type differs from args[2]. Errors propagate as they are, and anything else is
         * wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return site;
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * The bootstrap must take at least two parameters with a Lookup first. Its result is
         * converted to the class in args[2], so a mismatch surfaces as a BootstrapMethodError
         * wrapping the conversion failure.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                       || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();  // Wrong Signature
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as is. Otherwise each reflective
         * exception maps to the matching Error, with IncompatibleClassChangeError as the fallback,
         * and the cause is set to the exception's own cause or to the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) return (LinkageError) ex.getCause();
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) error = new IllegalAccessError(ex.getMessage());
            if (ex instanceof NoSuchMethodException) error = new NoSuchMethodError(ex.getMessage());
            if (ex instanceof NoSuchFieldException) error = new NoSuchFieldError(ex.getMessage());
            error.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return error;
        }

        /**
         * The unchecked cast is erased, so t itself is thrown without wrapping. The return type
         * lets callers write throw pass(ex).
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Returns its argument as it is.
     */
    private static HookException unwrap(HookException m) {
        return m;
    }

    /**
     * Same as LinkageCell.pass: throws m unchanged, checked exceptions included.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable m) throws T {
        throw (T) m;
    }
}
