/*
 * Offers string helpers for bounded and case-insensitive replacement, key-name lists, UUID checks
 * and pattern-driven rewriting, whose fixed text pieces come from cached dynamic call sites
 * instead of literals. Each piece accessor links its call site once through a static handle of
 * bootstrap shape, and the mutable site first routes to a linker that reads the trailing long key,
 * decodes the matching table entry and resolves it reflectively to a class, field or method. The
 * linker then swaps the site's target to a direct handle for that member, so later calls skip
 * resolution. Two parallel tables hold the encoded, decoded and resolved entries, and
 * CallSiteLinkage caches each linked handle or linking failure in one of ten slots.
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
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.lwjgl.input.Keyboard;

/**
 * Text helpers plus reflective linkage of encoded member references for dynamic call sites.
 */
public class StringDecoder {

    /**
     * Compiled once in the static block from a text piece; decodeStrings relies on its three
     * capture groups.
     */
    private static Pattern poolPattern;

    // Per entry: the encoded string at first, later the resolved Class, Field or Method.
    private static final Object[] resolved = new Object[5];

    // Per entry: the decoded form of the encoded string.
    private static final String[] decoded = new String[5];

    static {
        // Fills the tables first in static initialization, because decodeIndex and the resolvers
        // read both arrays and the pattern compile below is the first caller of a text accessor.
        initTables();
        poolPattern = Pattern.compile(patternText(3340, 293024914700551L));
    }

    /**
     * Decodes the entry on first use and replaces its String slot with the loaded Class, so later
     * calls skip Class.forName. Entry 1 already holds int.class, so int.class comes back directly
     * and its decoded text is never loaded. A load failure surfaces as a RuntimeException carrying
     * only the original exception's text.
     */
    private static Class<?> resolveClass(long entry) {
        int n = decodeIndex(entry);
        Object m = resolved[n];
        Class<?> cl;
        try {
            if (m instanceof String) {
                cl = Class.forName(decoded[n]);
                resolved[n] = cl;
                return cl;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        cl = (Class<?>) m;
        return cl;
    }

    /**
     * Builds a regex from three text pieces with name placed between them twice, and replaces only
     * the first match. The name is inserted unquoted, so regex metacharacters in it keep their
     * meaning, and replaceFirst reads '$' and '\' in the replacement as special.
     */
    public static String replaceFirstBounded(String source, String name, String replacement) {
        return source.replaceFirst(regexHead(3333, 293024914700551L) + name + regexMiddle(3334, 293024914700551L) + name
                + regexTail(3335, 293024914700551L), replacement);
    }

    /**
     * Non-negative values map to the LWJGL key name for that key code. Negative values become a
     * text prefix followed by 101 + i, so -1 gives 100 and -100 gives 1.
     */
    public static String encodeIndex(int i) {
        try {
            if (i >= 0) {
                return Keyboard.getKeyName(i);
            }
        } catch (IllegalArgumentException e) {
            throw sameException(e);
        }
        return negativePrefix(3339, 293024914700551L) + (101 + i);
    }

    // Case-insensitive replacement of every literal occurrence of target.
    public static String replaceAllLiteral(String source, String target, String replacement) {
        try {
            // Any null argument returns source unchanged, which is null itself when source is
            // null.
            if (source == null || target == null || replacement == null) {
                return source;
            }
        } catch (IllegalArgumentException e) {
            throw sameException(e);
        }
        // Quoting makes every character of target literal, while CASE_INSENSITIVE matches it in
        // any ASCII case; target "ab" also replaces "AB" and "aB".
        Pattern literalPattern = Pattern.compile(Pattern.quote(target), Pattern.CASE_INSENSITIVE);
        // The replacement still goes through Matcher.replaceAll, so '$' and '\' in it are read as
        // group references and escapes.
        return literalPattern.matcher(source).replaceAll(replacement);
    }

    /**
     * Delegates to UUID.fromString and reports any IllegalArgumentException as false; a null
     * argument throws NullPointerException instead, which is not caught here.
     */
    public static boolean isUuid(String u) {
        try { UUID.fromString(u); return true; }
        catch (IllegalArgumentException ignored) { return false; }
    }

    /**
     * Returns the same exception object, so each catch that throws its result rethrows the
     * original exception with its stack trace untouched.
     */
    private static IllegalArgumentException sameException(IllegalArgumentException e) {
        return e;
    }

    /**
     * Creates a mutable site whose first target is the linker handle, with caller, site, name and
     * type bound in front and all call arguments collected into one Object[]. The first invocation
     * therefore reaches the linker, which swaps in a direct member handle; explicitCastArguments
     * adapts the linker's Object-typed signature to the site's exact type.
     */
    private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            callSite.setTarget(MethodHandles.explicitCastArguments(
                    MethodHandles.insertArguments(
                            linkerHandle().asCollector(Object[].class, type.parameterCount()),
                            0, caller, callSite, name, type),
                    type));
        } catch (Exception e) {
            // Wraps any linking failure with the member name and type in the message and the cause
            // attached.
            throw new RuntimeException(
                    new StringBuilder()
                            .append("").append(" : ")
                            .append(name).append(" : ")
                            .append(type.toString())
                            .toString(),
                    e);
        }
        return callSite;
    }

    /**
     * Seeds the tables. Slots 0, 2, 3 and 4 start as encoded Strings still to be decoded, while
     * slot 1 is prefilled with int.class and a decoded name, so decodeIndex and resolveClass both
     * return at once for it.
     */
    private static void initTables() {
        Object[] entries = resolved;
        entries[0] = "";
        entries[1] = int.class;
        decoded[1] = "java/lang/Integer";
        entries[2] = "";
        entries[3] = "";
        entries[4] = "";
    }

    // The first letter of the name selects the lookup: getter, setter, static getter, static setter,
    // virtual, static or special method.
    private static MethodHandle linkedInvoke(MethodHandles.Lookup caller, MutableCallSite callSite, String name, MethodType type, long entry) {
        MethodHandle target;
        char opcode = name.charAt(0);
        Method m = null;
        Field f = null;
        try {
            if(opcode=='j'||opcode=='g'|| opcode=='\u00e0'||opcode=='\u00c7') {
                f = resolveField(entry);
                Class<?> fRef = f.getDeclaringClass();
                String fName = f.getName();
                Class<?> fType = f.getType();
                if (opcode=='j') target = caller.findGetter(fRef, fName, fType);
                else if (opcode=='g') target = caller.findSetter(fRef, fName, fType);
                else if (opcode=='\u00e0') target = caller.findStaticGetter(fRef, fName, fType);
                else target = caller.findStaticSetter(fRef, fName, fType);
            } else {
                m = resolveMethod(entry);
                Class<?> oDeclaring = m.getDeclaringClass();
                String oName = m.getName();
                // Builds the lookup type from the reflected method itself, so the resolved Method,
                // not the call site's type, decides the exact signature.
                MethodType oRealType = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
                if (opcode=='\u00f9') target = caller.findVirtual(oDeclaring, oName, oRealType);
                else if (opcode=='L') target = caller.findStatic(oDeclaring, oName, oRealType);
                else target = caller.findSpecial(oDeclaring, oName, oRealType, oDeclaring);
            }
            // The site's last parameter is the long entry key, which the member does not take;
            // dropping it at parameterCount - 1 lets the handle accept the full site arguments.
            // For a site typed (Object, int, long), the long at position 2 is ignored.
            return MethodHandles.dropArguments(target, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // Reports the exception class, the field or method already resolved (or " null " when
            // resolution itself failed) and the exception text; the original exception is not
            // attached as a cause.
            StringBuilder buffer = new StringBuilder();
            buffer.append(e.getClass().getName());
            buffer.append(" : ");
            if (f != null)
                buffer.append(f.toString());
            else if (m != null)
                buffer.append(m.toString());
            else
                buffer.append(" null ");
            buffer.append(" : ");
            buffer.append(e.toString());
            RuntimeException re = new RuntimeException(buffer.toString());
            throw re;
        }
    }

    /**
     * Scans only c's own declared methods. It returns the first whose name, return type and
     * parameter count match and whose parameter classes are identical, position by position, to
     * the first n entries of s. Identity comparison means a subtype or boxed type never matches.
     */
    private static Method findDeclaredMethod(Class<?> c, String name, Class<?> ret, int n, Class<?>[] s) {
        Method[] methods = c.getDeclaredMethods();
        for (Method m : methods) {
            if(m.getName().equals(name) && m.getReturnType()==ret) {
                Class<?>[] types = m.getParameterTypes();
                if (types.length != n) {
                    continue;
                }
                boolean match = true;
                for (int index = 0; index < n && match; index++) {
                    if (types[index] != s[index])
                        match = false;
                }
                if (match)
                    return m;
            }
        }
        return null;
    }

    /**
     * Looks in c's declared fields first, then depth-first through its interfaces and their
     * superinterfaces. Superclasses are not visited here, since resolveField walks that chain
     * itself.
     */
    private static Field findField(Class<?> c, String name, Class<?> type) {
        Field field = findDeclaredField(c, name, type);
        if (field != null) {
            return field;
        }
        Class<?>[] interfaces = c.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                field = findField(interfaces[i], name, type);
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }

    // Entry layout: owner id, field name and type id, separated by '\b' (ids in base 36).
    private static Field resolveField(long entry) {
        int n = decodeIndex(entry);
        Object m = resolved[n];
        if (m instanceof String) {
            String e = decoded[n];
            // Character 8 is the '\b' separator: dash1 ends the owner id and dash2 ends the field
            // name, while the type id runs to the end of the text.
            int dash1 = e.indexOf(8);
            Class<?> owner = resolveClass(Long.parseLong(e.substring(0, dash1), 36));
            int dash2 = e.indexOf(8, dash1 + 1);
            String fieldName = e.substring(dash1 + 1, dash2);
            Class<?> type = resolveClass(Long.parseLong(e.substring(dash2 + 1), 36));
            Class<?> cl = owner;
            // Walks from owner up the superclass chain, checking each class's declared fields and
            // then its interfaces. The first match is cached in place of the String entry, so
            // later lookups return it directly.
            for (;;) {
                Field f = findDeclaredField(cl, fieldName, type);
                if (f != null) {
                    resolved[n] = f;
                    return f;
                }
                Class<?>[] interfaces = cl.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        f = findField(interfaces[i], fieldName, type);
                        if (f != null) {
                            resolved[n] = f;
                            return f;
                        }
                    }
                }
                // Reaching java.lang.Object without a match ends the search with a
                // RuntimeException naming owner, type and field.
                if (cl.getName().equals("java.lang.Object")) {
                    String s1 = new StringBuffer().append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName())
                            .append(' ').append(fieldName).toString();
                    RuntimeException re = new RuntimeException(s1);
                    throw re;
                }
                cl = cl.getSuperclass();
                // getSuperclass is null for interfaces and primitive types; the walk then
                // continues from the class resolveClass yields for a fixed key.
                if (cl == null) cl = resolveClass(247270200960306L);
            }
        }
        // Already resolved: the slot holds the cached Field.
        return (Field) m;
    }

    /**
     * Joins the encoded form of each non-zero value with a separator piece. An empty list gives an
     * empty string, and a null element throws NullPointerException on unboxing.
     */
    public static String encodeList(List<Integer> list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            int a = list.get(i).intValue();
            try {
                if (a == 0) {
                    continue;
                }
            } catch (IllegalArgumentException e) {
                throw sameException(e);
            }
            try {
                s.append(encodeIndex(a));
                // The separator follows every element except the one at the last index, so a
                // skipped trailing zero leaves it at the end: [5, 0] yields the text for 5
                // followed by the separator, while [0, 5] yields only the text for 5.
                if (i != list.size() - 1) s.append(listSeparator(3338, 293024914700551L));
            } catch (IllegalArgumentException e) {
                throw sameException(e);
            }
        }
        return s.toString();
    }

    /**
     * Returns the first of c's own declared fields with this exact name and exact type; inherited
     * fields are not examined.
     */
    private static Field findDeclaredField(Class<?> c, String name, Class<?> type) {
        Field[] fields = c.getDeclaredFields();
        for (Field f : fields) {
            if(f.getName().equals(name) && f.getType() == type)
                return f;
        }
        return null;
    }

    // Decodes the entry's string once, XOR-ing it with six 7-bit keys taken from the packed long.
    private static int decodeIndex(long key) {
        // The bits from 46 upward hold the table index, so a key whose top bits equal 3 selects
        // slot 3.
        int i = (int)(key >>> 46);
        // Each slot is decoded at most once. A cached decoded string, or a slot that already holds
        // a resolved member, returns the index without further work.
        if (decoded[i] != null) {
            return i;
        }
        Object m = resolved[i];
        if (!(m instanceof String)) {
            return i;
        }
        String e = (String)m;
        // Bits 42 to 47 pick one of 64 seed values through the switch below, with 63 taking the
        // default.
        int k = (int)(key >>> 42 & 0x3f);
        int seed;
        switch (k) {
            case 0:  seed = 43; break;
            case 1:  seed = 34; break;
            case 2:  seed = 62; break;
            case 3:  seed = 18; break;
            case 4:  seed = 53; break;
            case 5:  seed = 33; break;
            case 6:  seed = 14; break;
            case 7:  seed = 29; break;
            case 8:  seed = 31; break;
            case 9:  seed = 61; break;
            case 10: seed = 15; break;
            case 11: seed = 39; break;
            case 12: seed = 1; break;
            case 13: seed = 22; break;
            case 14: seed = 21; break;
            case 15: seed = 55; break;
            case 16: seed = 4; break;
            case 17: seed = 37; break;
            case 18: seed = 63; break;
            case 19: seed = 27; break;
            case 20: seed = 36; break;
            case 21: seed = 60; break;
            case 22: seed = 52; break;
            case 23: seed = 40; break;
            case 24: seed = 56; break;
            case 25: seed = 41; break;
            case 26: seed = 48; break;
            case 27: seed = 7; break;
            case 28: seed = 46; break;
            case 29: seed = 51; break;
            case 30: seed = 58; break;
            case 31: seed = 30; break;
            case 32: seed = 47; break;
            case 33: seed = 32; break;
            case 34: seed = 10; break;
            case 35: seed = 54; break;
            case 36: seed = 35; break;
            case 37: seed = 24; break;
            case 38: seed = 5; break;
            case 39: seed = 49; break;
            case 40: seed = 17; break;
            case 41: seed = 20; break;
            case 42: seed = 11; break;
            case 43: seed = 42; break;
            case 44: seed = 8; break;
            case 45: seed = 23; break;
            case 46: seed = 3; break;
            case 47: seed = 12; break;
            case 48: seed = 57; break;
            case 49: seed = 50; break;
            case 50: seed = 2; break;
            case 51: seed = 9; break;
            case 52: seed = 38; break;
            case 53: seed = 13; break;
            case 54: seed = 0; break;
            case 55: seed = 45; break;
            case 56: seed = 59; break;
            case 57: seed = 19; break;
            case 58: seed = 16; break;
            case 59: seed = 25; break;
            case 60: seed = 26; break;
            case 61: seed = 6; break;
            case 62: seed = 44; break;
            default: seed = 28; break;
        }
        int[] keys = new int[6];
        for(int h=0;h<6;h++){
            // Key h comes from the 7-bit group at bit 7*(5-h), minus the seed, wrapped into
            // 0..127. A group of 100 with seed 43 gives 57; a group of 10 with seed 43 gives -33 +
            // 128 = 95.
            keys[h]=(int)((key >>> 7 * (5 - h) & 0x7f) - seed);
            if (keys[h]<0) keys[h]+=128;
        }
        char[] data = e.toCharArray();
        outer:
        for(int h=0;h<data.length;h++){
            int key1=keys[h%keys.length];
            if (key1==0) break outer;
            data[h]=(char) (data[h] ^ key1);
        }
        e = new String(data);
        // Stores only the decoded text. The String in resolved stays until a resolver replaces it,
        // which is how the resolvers tell unresolved slots apart.
        decoded[i] = e;
        return i;
    }

    /**
     * Rewrites every match of poolPattern in content. Each match becomes group 1, a head piece, an
     * optional infix piece, group 2 without its first character, and then group 3.
     */
    public static String decodeStrings(String content) {
        Matcher m = poolPattern.matcher(content);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String entry = m.group(1);
            String keyRef = m.group(2);
            String idxRef = m.group(3);

            StringBuilder builder;
            String infix;
            try {
                builder = new StringBuilder().append(entry).append(replacementHead(3336, 293024914700551L));
                // The infix is used only when group 2 has more than one character and group 3 is
                // non-empty. A one-character group 2 gives an empty infix and also contributes
                // nothing through substring(1).
                if (keyRef.length() <= 1 || idxRef.isEmpty()) {
                    infix = "";
                } else {
                    infix = replacementInfix(3337, 293024914700551L);
                }
            } catch (IllegalArgumentException e) {
                throw sameException(e);
            }

            // appendReplacement reads '$' and '\' in the built text as group references and
            // escapes, so captured text containing them changes the output or throws.
            m.appendReplacement(sb, builder.append(infix).append(keyRef.substring(1)).append(idxRef).toString());
        }
        // Copies the text after the last match, or all of content when nothing matched.
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Uses the same search order as findField, applied to methods: c's declared methods first,
     * then each interface recursively in declaration order.
     */
    private static Method findMethodInHierarchy(Class<?> c, String s, Class<?> ret, int n, Class<?>[] paramTypes) {
        Method m = findDeclaredMethod(c, s, ret, n, paramTypes);
        if (m != null) {
            return m;
        }
        Class<?>[] interfaces = c.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                m = findMethodInHierarchy(interfaces[i], s, ret, n, paramTypes);
                if (m != null) {
                    return m;
                }
            }
        }
        return null;
    }

    /**
     * Runs while a site still has its linker target; the last argument is the boxed long key. It
     * installs the direct handle on the site so later calls bypass this method, then serves the
     * current call by spreading args, whose trailing key the handle drops.
     */
    private static Object invokeLinked(MethodHandles.Lookup caller, MutableCallSite callSite, String name, MethodType type, Object[] args) {
        try {
            long encoded = (Long) args[args.length - 1];
            MethodHandle target = linkedInvoke(caller, callSite, name, type, encoded);
            callSite.setTarget(MethodHandles.explicitCastArguments(target, type));
            return target.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            // Any throwable, checked or not, is rethrown as is rather than wrapped.
            throw rethrowUnchecked(t);
        }
    }

    // Entry layout: owner id, method name, parameter type ids and return type id,
    // separated by '\b' (ids in base 36).
    private static Method resolveMethod(long entry) {
        int n = decodeIndex(entry);
        Object m = resolved[n];
        if (m instanceof String) {
            String e = decoded[n];
            int dash1 = e.indexOf(8);
            Class<?> owner = resolveClass(Long.parseLong(e.substring(0, dash1), 36));
            int dash2 = e.indexOf(8, dash1 + 1);
            String methodName = e.substring(dash1 + 1, dash2);
            // Counts the '\b' separators after the name. Each type id must be followed by one; the
            // last id is the return type and the earlier ones are parameters. For O, N, P, R each
            // followed by '\b', the count is 2, giving one parameter P and return type R.
            int dashes = -1;
            int scan = dash2;
            do { dashes++; scan++; } while ((scan = e.indexOf(8, scan)) > -1);
            Class<?>[] paramTypes = new Class<?>[dashes - 1];
            Class<?> ret = null;
            int from = dash2 + 1;
            // ret is overwritten on every pass, so after the loop it holds the last id; each
            // earlier id is also stored as a parameter type.
            for (int i = 0; i < dashes; i++) {
                int to = e.indexOf(8, from);
                ret = resolveClass(Long.parseLong(e.substring(from, to), 36));
                if (i < paramTypes.length) paramTypes[i] = ret;
                from = to + 1;
            }
            Class<?> cl = owner;
            // The first pass checks only declared methods along the superclass chain, stopping at
            // java.lang.Object or at a class with no superclass.
            for (;;) {
                Method found = findDeclaredMethod(cl, methodName, ret, paramTypes.length, paramTypes);
                if (found != null) {
                    // Caches the Method in place of the String entry, so later resolutions return
                    // it without searching.
                    resolved[n] = found;
                    return found;
                }
                if (cl.getName().equals("java.lang.Object")) {
                    break;
                }
                cl = cl.getSuperclass();
                if (cl == null) {
                    resolveClass(247270200960306L);
                    break;
                }
            }
            cl = owner;
            // The second pass searches the interfaces of each class in the chain, recursing into
            // superinterfaces, which finds interface-declared methods that the first pass cannot
            // see.
            for (;;) {
                Class<?>[] interfaces = cl.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method found = findMethodInHierarchy(interfaces[i], methodName, ret, paramTypes.length, paramTypes);
                        if (found != null) {
                            resolved[n] = found;
                            return found;
                        }
                    }
                }
                if (cl.getName().equals("java.lang.Object")) {
                    break;
                }
                cl = cl.getSuperclass();
                if (cl == null) cl = resolveClass(247270200960306L);
            }
            // When neither pass finds a match, the message lists owner, return type, name and
            // parameter types, as in "NoSuchMethodException in A B m(C, D)".
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(owner.getName())
                    .append(' ').append(ret.getName())
                    .append(' ').append(methodName)
                    .append('(');
            for (int i = 0; i < paramTypes.length; i++) {
                buffer.append(paramTypes[i].getName());
                if (i + 1 < paramTypes.length) {
                    buffer.append(", ");
                }
            }
            buffer.append(')');
            String s2 = buffer.toString();
            RuntimeException re = new RuntimeException(s2);
            throw re;
        }
        return (Method)m;
    }

    /**
     * T is inferred as an unchecked type at the call site, so any Throwable, checked ones
     * included, propagates unchanged. The declared RuntimeException return lets callers write
     * throw.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * On first call, links slot 0 to a call site of type (int, long)String made through the
     * bootstrap handle, or records the LinkageError from making it. Later calls reuse the cached
     * site or rethrow the cached error, and throwables from the target propagate unchanged through
     * pass.
     */
    private static String patternText(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Caches in slot 1 a static StringDecoder handle of bootstrapType. A reflective failure is
     * first turned into the matching LinkageError, so every later call rethrows that same error.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(StringDecoder.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The shape of a call-site bootstrap: (Lookup, String, MethodType) returning CallSite.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The type of every text accessor's call site, (int, long) returning String; the long is the
     * entry key that the linker drops.
     */
    private static MethodType textType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same scheme as patternText, on slot 2.
     */
    private static String regexHead(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same scheme as patternText, on slot 3.
     */
    private static String regexMiddle(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same scheme as patternText, on slot 4.
     */
    private static String regexTail(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same scheme as patternText, on slot 5.
     */
    private static String negativePrefix(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 6, handled like bootstrapHandle but with linkerType, whose trailing Object[] receives
     * the collected call arguments.
     */
    private static MethodHandle linkerHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, MethodHandles.lookup().findStatic(StringDecoder.class, "", linkerType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(6, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches invokeLinked's parameter list, so the bootstrap can bind the first four parameters
     * and collect the rest into the array.
     */
    private static MethodType linkerType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Same scheme as patternText, on slot 7.
     */
    private static String listSeparator(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same scheme as patternText, on slot 8.
     */
    private static String replacementHead(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same scheme as patternText, on slot 9.
     */
    private static String replacementInfix(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Holds, per numbered slot, one linked value or the error from linking it; each slot is stored
     * at most once.
     */
    private static final class CallSiteLinkage {
        /**
         * Ten slots: slot 1 holds the bootstrap handle, slot 6 the linker handle, and the rest the
         * text accessors' call sites.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(10);

        static CallSiteLinkage keep(int id, Object value, LinkageError error) {
            // compareAndSet keeps whichever result was stored first, so threads racing to link the
            // same slot all get that one object back, even if their own attempt produced a
            // different result.
            cells.compareAndSet(id, null, new CallSiteLinkage(value, error));
            return cells.get(id);
        }

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * A stored error is thrown again on every call, so a failed link fails the same way each
         * time instead of retrying.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type) and checks that it returned a CallSite
         * whose target type equals the requested type in args[2]. Errors pass through as is; any
         * other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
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

        /**
         * Maps a reflective exception to a LinkageError. A LinkageError cause is returned as is.
         * Otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to
         * their Error counterparts and anything else to IncompatibleClassChangeError, with the
         * cause set to the original cause or, lacking one, the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException e) {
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
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrowUnchecked, used by the text accessors.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
