/*
 * Converts non-negative integers to text by greedy lookup in a value-to-text table, and parses
 * Roman-numeral letters back to integers. The table's text is not written as literals: each entry
 * comes from a decode-site method that links a CallSite once through a bootstrap handle, stores it
 * in a CallSiteLinkage slot and invokes its target. On a site's first call its target runs a link
 * handle. That handle reads the trailing long id, resolves a field or method reflectively from
 * decoded slot entries, retargets the site and runs the result. resolvedCache and decodedStrings
 * are shared slot arrays, and the static initializer fills them through initData before any decode
 * site runs.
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
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class RomanNumerals {

    /**
     * Per-slot resolution state: a slot holds either a String, meaning not yet resolved, or the
     * Class, Method or Field that replaces it once resolved. decryptString picks the slot index
     * from the top bits of a long id.
     */
    private static final Object[]                resolvedCache;
    /**
     * Decoded text for each slot, filled lazily by decryptString; a non-null entry means that slot
     * is never decoded again.
     */
    private static final String[]                decodedStrings;
    /**
     * Maps each value to its text; toRoman relies on key 0 being present, so floorKey never
     * returns null for non-negative input.
     */
    private static final TreeMap<Integer, String> numerals;

    static {
        // Both arrays must exist and be seeded by initData before the numerals entries are built,
        // because linking the decode sites reads them.
        resolvedCache   = new Object[5];
        decodedStrings  = new String[5];
        initData();
        numerals = new TreeMap<>();
        // Each entry's text comes from its own decode-site method with its own linkage slot, so
        // each site is linked once and then reused.
        numerals.put(1000, decodeSite0(8576, 328279250066734L));
        numerals.put(900, decodeSite1(8577, 328279250066734L));
        numerals.put(500, decodeSite2(8578, 328279250066734L));
        numerals.put(400, decodeSite3(8579, 328279250066734L));
        numerals.put(100, decodeSite4(8580, 328279250066734L));
        numerals.put(90, decodeSite5(8581, 328279250066734L));
        numerals.put(50, decodeSite6(8582, 328279250066734L));
        numerals.put(40, decodeSite7(8583, 328279250066734L));
        numerals.put(10, decodeSite8(8584, 328279250066734L));
        numerals.put(9, decodeSite9(8585, 328279250066734L));
        numerals.put(5, decodeSite10(8586, 328279250066734L));
        numerals.put(4, decodeSite11(8587, 328279250066734L));
        numerals.put(1, decodeSite12(8588, 328279250066734L));
        // Zero maps to empty text, which ends toRoman's recursion when the remainder reaches 0.
        numerals.put(0, "");
    }
    
    /**
     * Returns the bootstrap handle, looking it up once and caching it in linkage slot 1; a failed
     * lookup is cached as a LinkageError and rethrown on this and every later call.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(RomanNumerals.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective lookup failures are converted to a LinkageError so they can be
                // cached; LinkageErrors thrown directly are cached as they are.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(1, null, e);
            }
        }
        return ((MethodHandle)linked.get());
    }

    /**
     * Bootstrap shape: caller lookup, name and call-site type in, CallSite out.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }
    
    /**
     * Slot 1 is pre-resolved to the primitive int class, so resolveClass never calls Class.forName
     * for it. Slots 0, 2, 3 and 4 hold empty-string placeholders, which count as unresolved
     * because they are Strings.
     */
    private static void initData() {
        resolvedCache[0] = "";
        resolvedCache[1] = int.class;  decodedStrings[1] = "java/lang/Integer";
        resolvedCache[2] = "";
        resolvedCache[3] = "";
        resolvedCache[4] = "";
    }
    
    /**
     * Returns the Class for the slot chosen by id, loading it by its decoded name on first use and
     * caching it over the placeholder.
     */
    private static Class<?> resolveClass(long id) {
        int resolveId = decryptString(id);
        Object resolved = resolvedCache[resolveId];
        // Any loading failure, such as ClassNotFoundException, surfaces as an unchecked
        // RuntimeException carrying only the exception's text.
        try {
            if (resolved instanceof String)
                resolvedCache[resolveId] = (resolved = Class.forName(decodedStrings[resolveId]));
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return ((Class<?>)resolved);
    }

    /**
     * Returns its argument unchanged.
     */
    private static HookException passThrough(HookException t) {
        return t;
    }

    // The decoded entry holds the owner, the name, the parameter types and the return type, separated by '\b'.
    private static Method resolveMethod(long id) {
        // decryptString both selects the slot and makes sure its text is decoded before it is read
        // below; a slot already holding a Method skips all parsing.
        int resolveId = decryptString(id);
        Object resolved = resolvedCache[resolveId];
        if (resolved instanceof String) {
            String string = decodedStrings[resolveId];
            int sep1 = string.indexOf('\b');
            // Class ids in the entry are base-36 text, parsed to a long and passed back through
            // resolveClass, so each one also selects a slot.
            Class<?> owner = resolveClass(Long.parseLong(string.substring(0, sep1), 36));
            int sep2 = string.indexOf('\b', sep1 + 1);
            String methodName = string.substring(sep1 + 1, sep2);
            // Counts the '\b' characters after the name. Each type id ends with one, so for three
            // type ids typeCount is 3 and paramCount below is 2.
            int typeCount = -1;
            int countPos = sep2;
            do {
                ++typeCount;
                ++countPos;
            } while ((countPos = string.indexOf('\b', countPos)) > -1);
            int paramCount = typeCount - 1;
            Class[] paramTypes = new Class[paramCount];
            Class<?> returnType = null;
            int pos = sep2 + 1;
            // the last type read is the return type
            for (int i = 0; i < typeCount; ++i) {
                // Each type id runs up to the next '\b'; every id is resolved, but only the first
                // paramCount are kept as parameters.
                int end = string.indexOf('\b', pos);
                returnType = resolveClass(Long.parseLong(string.substring(pos, end), 36));
                if (i < paramCount) paramTypes[i] = returnType;
                pos = end + 1;
            }

            // First pass: the declared methods of the owner, then of each superclass up to
            // java.lang.Object.
            Class<?> walk = owner;
            while (true) {
                Method method = findDeclaredMethod(walk, methodName, returnType, paramCount, paramTypes);
                if (method != null) {
                    resolvedCache[resolveId] = method;
                    return method;
                }
                if (walk.getName().equals("java.lang.Object")) break;
                // A null superclass ends this pass after resolving the class for the fixed id,
                // which the interface pass also uses.
                if ((walk = walk.getSuperclass()) == null) {
                    resolveClass(230578594783277L);
                    break;
                }
            }

            // Second pass: the interfaces of the owner and of each superclass, each searched along
            // with its super-interfaces through findMethod.
            walk = owner;
            while (true) {
                Class<?>[] ifaces = walk.getInterfaces();
                if (ifaces != null) {
                    for (int i = 0; i < ifaces.length; ++i) {
                        Method method = findMethod(ifaces[i], methodName, returnType, paramCount, paramTypes);
                        if (method != null) {
                            resolvedCache[resolveId] = method;
                            return method;
                        }
                    }
                }
                if (walk.getName().equals("java.lang.Object")) break;
                // With no superclass, the walk continues from the class resolved from the fixed
                // id; apart from a match, the loop only exits at a class named java.lang.Object.
                if ((walk = walk.getSuperclass()) == null) {
                    walk = resolveClass(230578594783277L);
                }
            }

            // Neither pass matched. The message names owner, return type, method name and
            // parameter types, e.g. "NoSuchMethodException in A R m(P1, P2)".
            StringBuffer msg = new StringBuffer();
            msg.append("NoSuchMethodException in ")
               .append(owner.getName()).append(' ')
               .append(returnType.getName()).append(' ')
               .append(methodName).append('(');
            for (int i = 0; i < paramCount; ++i) {
                msg.append(paramTypes[i].getName());
                if (i + 1 < paramCount) msg.append(", ");
            }
            msg.append(')');
            throw new RuntimeException(msg.toString());
        }
        return (Method)resolved;
    }

    /**
     * Depth-first search: the owner's declared methods first, then each super-interface in
     * getInterfaces order, recursively; the first match wins.
     */
    private static Method findMethod(Class<?> owner, String methodName, Class<?> returnType,
            int paramCount, Class<?>[] paramTypes) {
        Method candidate = findDeclaredMethod(owner, methodName, returnType, paramCount, paramTypes);
        if (candidate != null) return candidate;
        Class<?>[] ifaces = owner.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; ++i) {
                candidate = findMethod(ifaces[i], methodName, returnType, paramCount, paramTypes);
                if (candidate != null) return candidate;
            }
        }
        return null;
    }

    /**
     * A match needs the same name, the identical return type and identical parameter types in
     * order. Subtypes and boxed forms do not match. When several declared methods fit, the first
     * in getDeclaredMethods order is returned.
     */
    private static Method findDeclaredMethod(Class<?> owner, String methodName, Class<?> returnType,
            int paramCount, Class<?>[] paramTypes) {
        Method[] candidates = owner.getDeclaredMethods();
        for (Method m : candidates) {
            if (!m.getName().equals(methodName) || m.getReturnType() != returnType) continue;
            Class<?>[] actualTypes = m.getParameterTypes();
            if (actualTypes.length != paramCount) continue;
            int i = 0;
            // Stops at the first differing parameter, so an i below paramCount afterwards means a
            // mismatch.
            while (i < paramCount && actualTypes[i] == paramTypes[i]) {
                ++i;
            }
            
            if (i < paramCount) continue;
            return m;
        }
        return null;
    }

    /**
     * Resolves a slot whose entry is an owner id, a name and a type id separated by '\b', and
     * caches the Field over the placeholder.
     */
    private static Field resolveField(long id) {
        int resolveId = decryptString(id);
                Object resolved = resolvedCache[resolveId];
                Field field;
                if (resolved instanceof String) {
                    String string = decodedStrings[resolveId];
                    int sep1 = string.indexOf('\b');
                    Class<?> owner = resolveClass(Long.parseLong(string.substring(0, sep1), 36));
                    int sep2 = string.indexOf('\b', sep1 + 1);
                    String methodName = string.substring(sep1 + 1, sep2);
                    // The type id runs to the end of the entry, with no trailing '\b'.
                    Class<?> fieldType = resolveClass(Long.parseLong(string.substring(sep2 + 1), 36));

                    // For each class from the owner upward, its declared fields are checked before
                    // its interfaces, so a class field wins over an interface field with the same
                    // name and type.
                    Class<?> walk = owner;
                    while (true) {
                        field = findDeclaredField(walk, methodName, fieldType);
                        if (field != null) {
                            resolvedCache[resolveId] = field;
                            return field;
                        }

                        Class<?>[] ifaces = walk.getInterfaces();
                        if (ifaces != null) {
                            for (int i = 0; i < ifaces.length; ++i) {
                                field = findField(ifaces[i], methodName, fieldType);
                                if (field != null) {
                                    resolvedCache[resolveId] = field;
                                    return field;
                                }
                            }
                        }

                        // Reaching java.lang.Object without a match is this loop's only failure
                        // exit; the message names the owner, the field type and the name.
                        if (walk.getName().equals("java.lang.Object")) {
                            StringBuffer msg = new StringBuffer();
                            msg.append("NoSuchFieldException in ")
                               .append(owner.getName()).append(' ')
                               .append(fieldType.getName()).append(' ')
                               .append(methodName);
                            throw new RuntimeException(msg.toString());
                        }

                        // With no superclass, the walk continues from the class resolved from the
                        // fixed id.
                        if ((walk = walk.getSuperclass()) == null) {
                            walk = resolveClass(230578594783277L);
                        }
                    }
                }
                return (Field)resolved;
    }

    /**
     * The same depth-first interface search as findMethod, for a field matched by name and
     * identical type.
     */
    private static Field findField(Class<?> owner, String fieldName, Class<?> fieldType) {
        Field candidate = findDeclaredField(owner, fieldName, fieldType);
        if (candidate != null) return candidate;
        Class<?>[] ifaces = owner.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; ++i) {
                candidate = findField(ifaces[i], fieldName, fieldType);
                if (candidate != null) return candidate;
            }
        }
        return null;
    }

    private static Field findDeclaredField(Class<?> owner, String fieldName, Class<?> fieldType) {
        Field[] candidates = owner.getDeclaredFields();
        for (Field f : candidates) {
            if (!f.getName().equals(fieldName) || f.getType() != fieldType) continue;
            return f;
        }
        return null;
    }

    // Decodes the cached entry selected by the top bits of the id in place, using a key derived from the remaining bits.
    private static int decryptString(long id1) {
        // The top 18 bits select the slot. A slot already decoded, or no longer holding a String,
        // returns at once, so each slot is decoded at most once.
        int id = (int)(id1 >>> 46);
        String decoded = decodedStrings[id];
        if (decoded != null) return id;
        Object obj = resolvedCache[id];
        if (!(obj instanceof String)) return id;

        int decodeKey = 0;
        // Bits 42 to 47 pick one of 64 key values from the table.
        switch ((int)(id1 >>> 42 & 63L)) {
            case  0: decodeKey = 54; break;
            case  1: decodeKey = 7;  break;
            case  2: decodeKey = 47; break;
            case  3: decodeKey = 55; break;
            case  4: decodeKey = 37; break;
            case  5: decodeKey = 13; break;
            case  6: decodeKey = 30; break;
            case  7: decodeKey = 20; break;
            case  8: decodeKey = 59; break;
            case  9: decodeKey = 8;  break;
            case 10: decodeKey = 53; break;
            case 11: decodeKey = 36; break;
            case 12: decodeKey = 21; break;
            case 13: decodeKey = 46; break;
            case 14: decodeKey = 42; break;
            case 15: decodeKey = 0; break;
            case 16: decodeKey = 62; break;
            case 17: decodeKey = 28; break;
            case 18: decodeKey = 40; break;
            case 19: decodeKey = 12; break;
            case 20: decodeKey = 31; break;
            case 21: decodeKey = 10; break;
            case 22: decodeKey = 45; break;
            case 23: decodeKey = 1; break;
            case 24: decodeKey = 26; break;
            case 25: decodeKey = 3; break;
            case 26: decodeKey = 19; break;
            case 27: decodeKey = 60; break;
            case 28: decodeKey = 50; break;
            case 29: decodeKey = 38; break;
            case 30: decodeKey = 16; break;
            case 31: decodeKey = 17; break;
            case 32: decodeKey = 56; break;
            case 33: decodeKey = 34; break;
            case 34: decodeKey = 14; break;
            case 35: decodeKey = 9; break;
            case 36: decodeKey = 15; break;
            case 37: decodeKey = 11; break;
            case 38: decodeKey = 41; break;
            case 39: decodeKey = 52; break;
            case 40: decodeKey = 44; break;
            case 41: decodeKey = 24; break;
            case 42: decodeKey = 51; break;
            case 43: decodeKey = 4; break;
            case 44: decodeKey = 33; break;
            case 45: decodeKey = 63; break;
            case 46: decodeKey = 23; break;
            case 47: decodeKey = 48; break;
            case 48: decodeKey = 2; break;
            case 49: decodeKey = 18; break;
            case 50: decodeKey = 32; break;
            case 51: decodeKey = 35; break;
            case 52: decodeKey = 39; break;
            case 53: decodeKey = 49; break;
            case 54: decodeKey = 6; break;
            case 55: decodeKey = 22; break;
            case 56: decodeKey = 57; break;
            case 57: decodeKey = 29; break;
            case 58: decodeKey = 43; break;
            case 59: decodeKey = 58; break;
            case 60: decodeKey = 5; break;
            case 61: decodeKey = 61; break;
            case 62: decodeKey = 27; break;
            default: decodeKey = 25; break;
        }

        // Bits 0 to 41 hold six 7-bit groups, highest first; each group minus the key, wrapped
        // into 0..127, gives one offset. For a group of 10 and a key of 30, 10 - 30 = -20 wraps to
        // 108.
        int[] offsets = new int[6];
        for (int i = 0; i < 6; ++i) {
            int offset = (int)((id1 >>> 7 * (5 - i)) & 127L) - decodeKey;
            if (offset < 0) offset += 128;
            offsets[i] = offset;
        }

        // Characters are XORed with the offsets in turn, cycling every six characters, so
        // character 7 uses offsets[1]. A zero offset stops decoding and leaves the rest of the
        // string as it was.
        char[] chars = ((String)obj).toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            int offset = offsets[i % offsets.length];
            if (offset == 0) break;
            chars[i] ^= offset;
        }

        // Only decodedStrings is written here. resolvedCache keeps the raw String until a resolve
        // method replaces it, which is how the resolve methods recognise an unresolved slot.
        decodedStrings[id] = new String(chars);
        return id;
    }

    /**
     * Link-handle shape: caller lookup, the site to retarget, the name, the call-site type and the
     * call's arguments in an array, matching linkAndInvoke's parameters.
     */
    private static MethodType linkType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class,
                String.class, MethodType.class, Object[].class);
    }

    private static MethodType decodeType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * Returns the link handle, looked up once and cached in linkage slot 14; failures are cached
     * and rethrown the same way as in bootstrapHandle.
     */
    private static MethodHandle linkHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(14, MethodHandles.lookup().findStatic(RomanNumerals.class, "", linkType()), null);
            } catch (ReflectiveOperationException e) {
                linked = CallSiteLinkage.keep(14, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(14, null, e);
            }
        }
        return ((MethodHandle)linked.get());
    }

    /**
     * The site's first target collects the call's arguments into an Object[] and passes them to
     * the link handle, with caller, site, name and type bound in front. explicitCastArguments
     * adapts the Object result to the site's declared type.
     */
    private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        
        
        try {
            MethodHandle linker = linkHandle()
                                                .asCollector(Object[].class, type.parameterCount());
            MethodHandle invoker = MethodHandles.insertArguments(linker, 0, caller, site, name, type);
            site.setTarget(MethodHandles.explicitCastArguments(invoker, type));
        } catch (Exception ex) {
            // Any failure while building the first target is wrapped with the name and type for
            // context.
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), ex);
        }
         
                            
        return site;
    }

    /**
     * Runs on a site's first call; the last argument must be the Long id that selects the member
     * to link.
     */
    private static Object linkAndInvoke(MethodHandles.Lookup caller, MutableCallSite site, String name,
            MethodType type, Object[] args) {
        try {
                        MethodHandle dynamic = resolveHandle(caller, site, name, type,
                                                          ((Long)args[args.length - 1]).longValue());
                        // Retargeting before invoking makes later calls through this site go
                        // straight to the resolved handle without linking again.
                        site.setTarget(MethodHandles.explicitCastArguments(dynamic, type));
                        // The resolved handle still takes the trailing long, so the whole args
                        // array, id included, is spread into it for this first call.
                        MethodHandle collector = dynamic.asSpreader(Object[].class, args.length);
                        return (Object)collector.invoke(args);
            } catch (Throwable thrown) {
                // Rethrows the original throwable unchanged rather than wrapping it.
                throw rethrow(thrown);
            }
    }

    /**
     * The first character of name selects the kind of access. Every returned handle gets an extra,
     * ignored long as its last parameter, matching the id the call site passes last.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite site, String name,
            MethodType type, long id) {
        char opcode = name.charAt(0);
        Field field = null;
        Method method = null;

        try {
            // Field kinds: 'Ø' instance getter, 'Õ' instance setter, 'X' static getter, 'V' static
            // setter. All are looked up through caller, so caller's access rules apply.
            if (opcode == 'Ø' || opcode == 'Õ' || opcode == 'X' || opcode == 'V') {
                field = resolveField(id);
                final Class<?> owner = field.getDeclaringClass();
                final String fieldName = field.getName();
                final Class<?> fieldType = field.getType();
                MethodHandle dynamic;
                if (opcode == 'Ø')
                    dynamic = caller.findGetter(owner, fieldName, fieldType);
                else if (opcode == 'Õ')
                    dynamic = caller.findSetter(owner, fieldName, fieldType);
                else if (opcode == 'X')
                    dynamic = caller.findStaticGetter(owner, fieldName, fieldType);
                else
                    dynamic = caller.findStaticSetter(owner, fieldName, fieldType);
                // For a two-parameter call-site type, the long is inserted at index 1, after an
                // instance getter's receiver.
                return MethodHandles.dropArguments(dynamic, type.parameterCount() - 1, long.class);
            } else {
                MethodHandle dynamic;
                method = resolveMethod(id);
                final Class<?> owner = method.getDeclaringClass();
                final String methodName = method.getName();
                final Class<?> returnType = method.getReturnType();
                final Class<?>[] paramTypes = method.getParameterTypes();
                final MethodType methodType = MethodType.methodType((Class<?>) returnType, paramTypes);
                // 'Ù' links a virtual call and 'Ã' a static call. Any other character links a
                // findSpecial call with owner as the special caller.
                if (opcode == 'Ù')
                    dynamic = caller.findVirtual(owner, methodName, methodType);
                else if (opcode == 'Ã')
                    dynamic = caller.findStatic(owner, methodName, methodType);
                else
                    dynamic = caller.findSpecial(owner, methodName, methodType, owner);
                return MethodHandles.dropArguments(dynamic, type.parameterCount() - 1, long.class);
            }
        } catch (Exception ex) {
            // Every failure becomes a RuntimeException naming the exception class, the resolved
            // member if any, and the exception text; " null " marks a failure before any member
            // was resolved.
            StringBuilder sb = new StringBuilder();
                        sb.append(ex.getClass().getName()).append(" : ");
                        if (field != null)
                            sb.append(field.toString());
                        else if (method != null)
                            sb.append(method.toString());
                        else
                            sb.append(" null ");
                        sb.append(" : ").append(ex.toString());
                        throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Throws the given throwable as it is. Because T is inferred as an unchecked type, callers
     * need not declare checked exceptions, and the return type only lets callers write throw
     * rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T { throw (T)thrown; }

    /**
     * Write-once cell holding either a linked value or the LinkageError that linking raised, so a
     * failed link fails the same way on every later call.
     */
    private static final class CallSiteLinkage {
        /**
         * Fifteen slots: 0 and 2 through 13 for the decode sites, 1 for the bootstrap handle, 14
         * for the link handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(15);

        final Object           value;
        final LinkageError     error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first cell stored for an id is kept; a thread that loses the race gets the
         * winner's cell, so all callers share one result.
         */
        static CallSiteLinkage keep(int id, Object value, LinkageError error) {
            cells.compareAndSet(id, null, new CallSiteLinkage(value, error));
            return cells.get(id);
        }

        /**
         * A stored error is rethrown as the same instance, not a new one.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Invokes a bootstrap with lookup, name and type, and requires a CallSite whose target
         * type equals the requested type. Errors pass through; other throwables become
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);

                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite)result).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and a Lookup first, invokes it, then
         * converts the result to the class in args[2] through an identity handle; errors are
         * handled as in site.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();

                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective failure to a linkage error. A cause that is already a LinkageError is
         * returned as is. Otherwise the result is IncompatibleClassChangeError, unless the
         * exception is the access, missing-method or missing-field kind.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError)e.getCause();
            LinkageError ex = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) ex = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) ex = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) ex = new NoSuchFieldError(e.getMessage());
            // The new error's cause is the original's cause when present, else the exception
            // itself.
            ex.initCause(e.getCause() == null ? e : e.getCause());
            return ex;
        }

        /**
         * The same unchecked rethrow as rethrow, used by the decode sites.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T)t; }
    }

    /**
     * Takes the largest table key not above number, emits its text and recurses on the remainder.
     * For 1994: 1000 leaves 994, 900 leaves 94, 90 leaves 4, and 4 matches exactly, giving the
     * texts of 1000, 900, 90 and 4 in that order.
     */
    public static String toRoman(int number) {
        // Negative input comes back as its decimal digits, e.g. -5 gives "-5".
        if (number < 0) return String.valueOf(number);
        Integer l =  numerals.floorKey(number);
        // An exact key ends the recursion; 0 maps to empty text.
        if ( number == l ) {
            return numerals.get(number);
        }
        return numerals.get(l) + toRoman(number-l);
    }
    

    public static int decodeRoman(String roman) {
        int result = 0;
        for(int i=0;i<roman.length();i++) {
            int s1 = digitValue(roman.charAt(i));
            if (i+1 < roman.length()) {
                int s2 = digitValue(roman.charAt(i+1));
                result += s1 < s2 ? s2 - s1 : s1;
                if(s1 < s2)i++;
            } else {
                result += s1;
                i++;
            }
        }
        return result;
    }
    
    private static int digitValue(char digit) {
        switch(digit) {
            case 'M': return 1000;
            case 'D': return 500;
            case 'C': return 100;
            case 'L': return 50;
            case 'X': return 10;
            case 'V': return 5;
            default: return digit=='I' ? 1 : -1;
        }
    }
    
    /**
     * Links the call site for slot 0 on first use through bootstrapHandle and
     * CallSiteLinkage.site, then invokes its target with counter and key. A link failure is cached
     * and rethrown on each call; any throwable from the target propagates unchanged.
     */
    private static String decodeSite0(int counter, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(0, null, e);
            }
        }
        try { return (String)((CallSite)linked.get()).getTarget().invokeExact(counter, key); }
        catch (Throwable t) { throw CallSiteLinkage.pass(t); }
    }

    /**
     * Works like decodeSite0, using linkage slot 2.
     */
    private static String decodeSite1(int counter, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(2, null, e);
            }
        }
        try { return (String)((CallSite)linked.get()).getTarget().invokeExact(counter, key); }
        catch (Throwable t) { throw CallSiteLinkage.pass(t); }
    }

    /**
     * Works like decodeSite0, using linkage slot 3.
     */
    private static String decodeSite2(int counter, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(3, null, e);
            }
        }
        try { return (String)((CallSite)linked.get()).getTarget().invokeExact(counter, key); }
        catch (Throwable t) { throw CallSiteLinkage.pass(t); }
    }

    /**
     * Works like decodeSite0, using linkage slot 4.
     */
    private static String decodeSite3(int counter, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(4, null, e);
            }
        }
        try { return (String)((CallSite)linked.get()).getTarget().invokeExact(counter, key); }
        catch (Throwable t) { throw CallSiteLinkage.pass(t); }
    }

    /**
     * Works like decodeSite0, using linkage slot 5.
     */
    private static String decodeSite4(int counter, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(5, null, e);
            }
        }
        try { return (String)((CallSite)linked.get()).getTarget().invokeExact(counter, key); }
        catch (Throwable t) { throw CallSiteLinkage.pass(t); }
    }

    /**
     * Works like decodeSite0, using linkage slot 6.
     */
    private static String decodeSite5(int counter, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(6, null, e);
            }
        }
        try { return (String)((CallSite)linked.get()).getTarget().invokeExact(counter, key); }
        catch (Throwable t) { throw CallSiteLinkage.pass(t); }
    }

    /**
     * Works like decodeSite0, using linkage slot 7.
     */
    private static String decodeSite6(int counter, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(7, null, e);
            }
        }
        try { return (String)((CallSite)linked.get()).getTarget().invokeExact(counter, key); }
        catch (Throwable t) { throw CallSiteLinkage.pass(t); }
    }

    /**
     * Works like decodeSite0, using linkage slot 8.
     */
    private static String decodeSite7(int counter, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(8, null, e);
            }
        }
        try { return (String)((CallSite)linked.get()).getTarget().invokeExact(counter, key); }
        catch (Throwable t) { throw CallSiteLinkage.pass(t); }
    }

    /**
     * Works like decodeSite0, using linkage slot 9.
     */
    private static String decodeSite8(int counter, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(9, null, e);
            }
        }
        try { return (String)((CallSite)linked.get()).getTarget().invokeExact(counter, key); }
        catch (Throwable t) { throw CallSiteLinkage.pass(t); }
    }

    /**
     * Works like decodeSite0, using linkage slot 10.
     */
    private static String decodeSite9(int counter, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(10, null, e);
            }
        }
        try { return (String)((CallSite)linked.get()).getTarget().invokeExact(counter, key); }
        catch (Throwable t) { throw CallSiteLinkage.pass(t); }
    }

    /**
     * Works like decodeSite0, using linkage slot 11.
     */
    private static String decodeSite10(int counter, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(11, null, e);
            }
        }
        try { return (String)((CallSite)linked.get()).getTarget().invokeExact(counter, key); }
        catch (Throwable t) { throw CallSiteLinkage.pass(t); }
    }

    /**
     * Works like decodeSite0, using linkage slot 12.
     */
    private static String decodeSite11(int counter, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(12, null, e);
            }
        }
        try { return (String)((CallSite)linked.get()).getTarget().invokeExact(counter, key); }
        catch (Throwable t) { throw CallSiteLinkage.pass(t); }
    }

    /**
     * Works like decodeSite0, using linkage slot 13, the last decode-site slot.
     */
    private static String decodeSite12(int counter, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(13, null, e);
            }
        }
        try { return (String)((CallSite)linked.get()).getTarget().invokeExact(counter, key); }
        catch (Throwable t) { throw CallSiteLinkage.pass(t); }
    }

}
