/*
 * Formats doubles by cutting their decimal text to a set number of places, with the strings that
 * drive the formatting fetched at run time through call sites that are linked lazily. Each decode
 * helper builds a CallSite once, keeps it in a LinkageCell slot and invokes it with a site number
 * and key. Call sites made by makeCallSite first route to bootstrapInvoke, which resolves a member
 * through decodeIndex, the resolve methods and reflection, then relinks the site to that member.
 * The static tables encodedNames and resolved are shared by all of this and are seeded by
 * initTables in the static initializer before any lookup. A resolved Class, Method or Field
 * replaces its String placeholder, so a key is searched for again only until a search succeeds.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ReflectiveLinker41 {
    /**
     * Turns value into its String.valueOf text and rewrites it with a decoded pattern and
     * replacement. It returns that text untouched if it contains one decoded marker; otherwise, if
     * it contains a second marker, it keeps decimalPlaces digits after the first '.'. Example:
     * decimalPlaces 2 and text "3.14159" give an end index of 1 + 2 + 1 = 4, so "3.14"; Math.min
     * keeps a shorter text like "3.1" whole.
     */
    public String formatDecimal(double value) {
        String s = String.valueOf(value).replaceAll(decodeRegex(10069, 287814125863109L), decodeReplacement(10070, 287814125863109L));
        if (s.contains(decodeCheck(10071, 287814125863109L))) {
            return s;
        }

        if (s.contains(decodeTruncateCheck(10072, 287814125863109L))) {
            // With decimalPlaces -1 the end index is the dot's own position, so "3.7" becomes "3".
            return s.substring(0, Math.min(s.indexOf('.') + decimalPlaces + 1, s.length()));
        }

        return s;
    }

    /**
     * Parses the formatted text back with Double.valueOf, so the result carries the truncation;
     * text that is not a valid double makes this throw NumberFormatException.
     */
    public double roundDecimal(double num) {
        return Double.valueOf(formatDecimal(num));
    }

    /**
     * Digits kept after the decimal point; the constructors store -1 for any request of zero or
     * less.
     */
    private final int decimalPlaces;

    /**
     * Parallel tables indexed by the top bits of a key: resolved holds an encoded String until a
     * Class, Method or Field replaces it, and encodedNames holds the decoded descriptor text for
     * the same slot.
     */
    private static final String[] encodedNames = new String[5];
    private static final Object[] resolved = new Object[5];

    public int getDecimalPlaces() {
        return decimalPlaces;
    }

    /**
     * Any places of zero or below collapses to -1, so getDecimalPlaces returns either a positive
     * count or -1.
     */
    public ReflectiveLinker41(int places) {
        if (places <= 0) {
            places = -1;
        }
        this.decimalPlaces = places;
    }

    /**
     * Counts the characters after the first occurrence of Strings.get(10068): if it sits at index
     * 2 of a 6-character string, this passes 6 - 3 = 3. If it is absent, indexOf gives -1 and the
     * whole length is passed; a null beginWith throws NullPointerException.
     */
    public ReflectiveLinker41(String beginWith) {
        this(beginWith.length() - (beginWith.indexOf(Strings.get(10068)) + 1));
    }

    /**
     * Unboxing comes first, so a null num throws NullPointerException before any formatting.
     */
    public double roundDecimalBoxed(Double num) {
        return roundDecimal(num.doubleValue());
    }

    public String formatDecimalBoxed(Double num) {
        return formatDecimal(num.doubleValue());
    }

    static {
        // Seeds the tables before any static decode or resolve call can read them.
        initTables();
    }

    /**
     * Maps a key to its table slot and, on the first use of a slot still holding a String, decodes
     * that String into encodedNames. The slot is key >>> 46, so a key must keep those top bits in
     * 0..4 or the array access throws. Slots already decoded, or already holding a resolved
     * member, return at once.
     */
    private static int decodeIndex(long key) {
        int index = (int) (key >>> 46);
        if (encodedNames[index] != null) return index;
        Object holder = resolved[index];
        if (!(holder instanceof String)) return index;
        // the key's bits 42..47 select the offset subtracted from each XOR byte
        int base;
        switch ((int) (key >>> 42 & 0x3fL)) {
            case 0: base = 37; break;
            case 1: base = 34; break;
            case 2: base = 51; break;
            case 3: base = 26; break;
            case 4: base = 12; break;
            case 5: base = 33; break;
            case 6: base = 59; break;
            case 7: base = 22; break;
            case 8: base = 55; break;
            case 9: base = 52; break;
            case 10: base = 50; break;
            case 11: base = 21; break;
            case 12: base = 44; break;
            case 13: base = 1; break;
            case 14: base = 60; break;
            case 15: base = 19; break;
            case 16: base = 45; break;
            case 17: base = 27; break;
            case 18: base = 30; break;
            case 19: base = 43; break;
            case 20: base = 2; break;
            case 21: base = 28; break;
            case 22: base = 10; break;
            case 23: base = 23; break;
            case 24: base = 39; break;
            case 25: base = 32; break;
            case 26: base = 38; break;
            case 27: base = 16; break;
            case 28: base = 49; break;
            case 29: base = 35; break;
            case 30: base = 54; break;
            case 31: base = 58; break;
            case 32: base = 29; break;
            case 33: base = 18; break;
            case 34: base = 25; break;
            case 35: base = 24; break;
            case 36: base = 3; break;
            case 37: base = 41; break;
            case 38: base = 31; break;
            case 39: base = 8; break;
            case 40: base = 42; break;
            case 41: base = 5; break;
            case 42: base = 53; break;
            case 43: base = 56; break;
            case 44: base = 57; break;
            case 45: base = 20; break;
            case 46: base = 46; break;
            case 47: base = 63; break;
            case 48: base = 61; break;
            case 49: base = 0; break;
            case 50: base = 14; break;
            case 51: base = 17; break;
            case 52: base = 40; break;
            case 53: base = 9; break;
            case 54: base = 62; break;
            case 55: base = 7; break;
            case 56: base = 13; break;
            case 57: base = 47; break;
            case 58: base = 15; break;
            case 59: base = 48; break;
            case 60: base = 11; break;
            case 61: base = 6; break;
            case 62: base = 36; break;
            default: base = 4; break;
        }
        // Six salt values come from the low 42 bits, seven bits each and most significant group
        // first; each is reduced by base and wrapped back into 0..127.
        int[] salt = new int[6];
        for (int i = 0; i < salt.length; i++) {
            salt[i] = (int) (key >>> (7 * (5 - i)) & 127L) - base;
            if (salt[i] < 0) salt[i] += 128;
        }
        char[] chars = ((String) holder).toCharArray();
        // Characters are XORed with the salt values in turn; the first zero salt value stops the
        // loop and leaves the remaining characters as they were.
        for (int i = 0; i < chars.length; i++) {
            int key2 = salt[i % salt.length];
            if (key2 == 0) {
                break;
            }
            chars[i] ^= key2;
        }
        // Storing the result here is what lets the encodedNames check at the top skip later
        // decoding of this slot.
        encodedNames[index] = new String(chars);
        return index;
    }

/**
 * Initializes bootstrap-linked tables.
 */
private static void initTables() {
    // Slot 1 is preset with int.class and its name, so decodeIndex returns early for it and
    // resolveClass hands back the primitive class without calling Class.forName; the other slots
    // start as String placeholders.
    Object[] holders = resolved;
    holders[0] = "";

    holders[1] = int.class;
        encodedNames[1] = "java/lang/Integer";
        holders[2] = "";

    holders[3] = "";

    holders[4] = "";

}

    /**
     * Loads the class named in the decoded slot with Class.forName on first use and stores the
     * Class over the String, so later calls skip loading. A failure surfaces as a RuntimeException
     * that carries only the original exception's text.
     */
    private static Class resolveClass(long key) {
        int index = decodeIndex(key);
        Object holder = resolved[index];
        if (holder instanceof String) {
            try {
                resolved[index] = holder = java.lang.Class.forName(encodedNames[index]);
            } catch (Exception e) {
                throw new RuntimeException(e.toString());
            }
        }
        return (Class) holder;
    }

    /**
     * Resolves a method descriptor made of '\b'-terminated parts: a base-36 declaring-class key,
     * the method name, then base-36 type keys whose last entry is the return type and whose
     * earlier entries are the parameters. For "K\bm\bA\bB\bR\b", three separators follow the name,
     * so typePos is 3, paramTypes holds A and B, and cls ends as R.
     */
    private static Method resolveMethod(long key) {
        int index = decodeIndex(key);
        Object holder = resolved[index];
        if (holder instanceof String) {
            String desc = encodedNames[index];
            int pos = desc.indexOf('\b');
            String declaringClass = desc.substring(0, pos);
            Class declaringClassObject = resolveClass(java.lang.Long.parseLong(declaringClass, 36));
            pos++;
            int prevPos = pos;
            pos = desc.indexOf('\b', pos);
            String methodName = desc.substring(prevPos, pos);
            int returnTypePos = pos + 1;
            int typePos = -1;
            do typePos++; while ((pos = desc.indexOf('\b', pos + 1)) > -1);
            Class[] paramTypes = new Class[typePos-1];
            Class cls = null;
            pos = returnTypePos;
            for (int i = 0; i < typePos; i++) {
                prevPos = pos;
                pos = desc.indexOf('\b', pos);
                String s = desc.substring(prevPos, pos);
                long id = java.lang.Long.parseLong(s, 36);
                cls = resolveClass(id);
                if (i < paramTypes.length) paramTypes[i] = cls;
                pos++;
            }
            Class resolveCls = declaringClassObject;
            Method m = null;
            // First pass: declared methods of the class and of each superclass up to Object,
            // matching name, return type and each parameter type by identity, so a subtype or
            // boxed type never matches.
            while (true) {
                m = findDeclaredMethod(resolveCls, methodName, cls, paramTypes.length, paramTypes);
                if (m != null) {
                    resolved[index] = m;
                    return m;
                }
                if (resolveCls.getName().equals("java.lang.Object")) break;
                resolveCls = resolveCls.getSuperclass();
                // A class with no superclass, such as an interface, ends the first pass after
                // resolving the fixed key.
                if (resolveCls == null) {
                    resolveClass(248400055934566L);
                    break;
                }
            }
            // Second pass: the superinterfaces of each class in the same chain, searched depth
            // first; when the chain has no superclass, the walk continues from the class that the
            // fixed key resolves to.
            resolveCls = declaringClassObject;
            Class[] ifcs = null;
            while (true) {
                ifcs = resolveCls.getInterfaces();
                if (ifcs != null) for (int i = 0; i < ifcs.length; i++) {
                    m = findMethodInHierarchy(ifcs[i], methodName, cls, paramTypes.length, paramTypes);
                    if (m != null) {
                        resolved[index] = m;
                        return m;
                    }
                }
                if (resolveCls.getName().equals("java.lang.Object")) break;
                resolveCls = resolveCls.getSuperclass();
                if (resolveCls == null) resolveCls = resolveClass(248400055934566L);
            }
            // No match in either pass ends in a RuntimeException naming the declaring class,
            // return type, name and parameter types; the slot keeps its String, so the next call
            // searches again.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(declaringClassObject.getName()).append(' ').
            append(cls.getName()).append(' ').append(methodName).append('(');
            for (int i = 0; i < paramTypes.length;) {
                sb.append(paramTypes[i].getName());
                if (++i < paramTypes.length) sb.append(", ");
            }
            sb.append(')');
            throw new java.lang.RuntimeException(sb.toString());
        } else {
            return (Method) holder;
        }
    }

    /**
     * Resolves a field descriptor "classKey\bname\btypeKey", where the type key runs to the end of
     * the text with no closing separator. Each level checks the class's own fields, then its
     * superinterfaces depth first, before it moves to the superclass, and a match needs the
     * identical field type.
     */
    private static Field resolveField(long key) {
        int index = decodeIndex(key);
        Object holder = resolved[index];
        if (holder instanceof String) {
            String desc = encodedNames[index];
            int pos = desc.indexOf('\b');
            String declaringClass = desc.substring(0, pos);
            pos++;
            int posNext = desc.indexOf('\b', pos);
            String fieldName = desc.substring(pos, posNext);
            pos = posNext + 1;
            String fieldType = desc.substring(pos);
            Class declaringClassObject = resolveClass(java.lang.Long.parseLong(declaringClass, 36));
            Class resolveCls = declaringClassObject;
            Class fieldTypeObject = resolveClass(java.lang.Long.parseLong(fieldType, 36));
            Field f = null;
            while (true) {
                f = findDeclaredField(resolveCls, fieldName, fieldTypeObject);
                if (f != null) {
                    resolved[index] = f;
                    return f;
                }
                Class[] ifcs = resolveCls.getInterfaces();
                if (ifcs != null) {
                    for (int ixifcs = 0; ixifcs < ifcs.length; ixifcs++) {
                        f = findFieldInHierarchy(ifcs[ixifcs], fieldName, fieldTypeObject);
                        if (f != null) {
                            resolved[index] = f;
                            return f;
                        }
                    }
                }
                if (resolveCls.getName().equals("java.lang.Object")) break;
                resolveCls = resolveCls.getSuperclass();
                if (resolveCls == null) resolveCls = resolveClass(248400055934566L);
            }
            // Failure works as in resolveMethod: a RuntimeException with class, type and name, and
            // the slot stays unresolved.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ").append(declaringClassObject.getName()).append(' ').
            append(fieldTypeObject.getName()).append(' ').append(fieldName);
            throw new java.lang.RuntimeException(sb.toString());
        } else {
            return (Field) holder;
        }
    }

    /**
     * Returns the first field declared by this class itself with this name and the identical Class
     * object as its type, or null; getDeclaredFields does not list inherited fields.
     */
    private static Field findDeclaredField(Class resolveCls, String fieldName, Class fieldTypeObject) {
        Field[] fields = resolveCls.getDeclaredFields();
        for (Field f2 : fields) {
            if (f2.getName().equals(fieldName)) {
                Class cls3 = f2.getType();
                if (cls3 == fieldTypeObject) {
                   return f2;
                }
            }
        }
        return null;
    }

    /**
     * Depth-first search of a type and its superinterfaces; an interface reached by more than one
     * path is searched each time.
     */
    private static Field findFieldInHierarchy(Class resolveCls, String fieldName, Class fieldTypeObject) {
        Field f = null;
        f = findDeclaredField(resolveCls, fieldName, fieldTypeObject);
        if (f != null) {
        return f;
        }
        Class[] ifcs = resolveCls.getInterfaces();
        if (ifcs != null) {
            for (int ixifcs = 0; ixifcs < ifcs.length; ixifcs++) {
                f = findFieldInHierarchy(ifcs[ixifcs], fieldName, fieldTypeObject);
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * Returns the first declared method whose name, return type and parameter list match by
     * identity; plen must not exceed paramTypes.length, or the index loop reads past the array.
     */
    private static Method findDeclaredMethod(Class resolveCls, String methodName, Class cls, int plen, Class[] paramTypes) {
        Method[] mets = resolveCls.getDeclaredMethods();
        for (Method m2 : mets) {
            if (m2.getName().equals(methodName)) {
                Class cls3 = m2.getReturnType();
                if (cls3 == cls) {
                    Class[] plist = m2.getParameterTypes();
                    if (plist.length == plen) {
                        int iparms = 0;
                        for (; iparms < plen; iparms++) {
                            if (plist[iparms] != paramTypes[iparms]) break;
                        }
                        if (iparms == plen) return m2;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The same depth-first walk as findFieldInHierarchy, applied to methods.
     */
    private static Method findMethodInHierarchy(Class resolveCls, String methodName, Class cls, int plen, Class[] paramTypes) {
        Method m = null;
        m = findDeclaredMethod(resolveCls, methodName, cls, plen, paramTypes);
        if (m != null) return m;
        Class[] ifcs = resolveCls.getInterfaces();
        if (ifcs != null) {
            for (int ixifcs = 0; ixifcs < ifcs.length; ixifcs++) {
                m = findMethodInHierarchy(ifcs[ixifcs], methodName, cls, plen, paramTypes);
                if (m != null) return m;
            }
        }
        return null;
    }

    /**
     * Turns a call-site name and link key into a MethodHandle: the first character of name selects
     * the access kind, the key selects the member, and a long parameter is inserted at the last
     * position so the handle accepts the site's trailing key argument and ignores it.
     */
    private static MethodHandle buildHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name,
                                            MethodType type, long link) {
        final int GET = 0xd8;
        final int PUT = 0xe7;
        final int GET_STATIC = 0xcd;
        final int PUT_STATIC = 0x4f;
        final int VIRTUAL = 0xf5;
        final int STATIC = 0xe0;
        // Four codes pick getter, setter, static getter or static setter; VIRTUAL and STATIC pick
        // method lookups, and any other code falls through to findSpecial.
        char opcode = name.charAt(0);
        MethodHandle mh = null;
        Field field = null;
        Method method = null;
        try {
            if (opcode == GET || opcode == PUT || opcode == GET_STATIC || opcode == PUT_STATIC) {
                field = resolveField(link);
                Class declaringClass = field.getDeclaringClass();
                String fieldName = field.getName();
                Class fieldType = field.getType();
                if (opcode == GET) {
                    mh = lookup.findGetter(declaringClass, fieldName, fieldType);
                } else if (opcode == PUT) {
                    mh = lookup.findSetter(declaringClass, fieldName, fieldType);
                } else if (opcode == GET_STATIC) {
                    mh = lookup.findStaticGetter(declaringClass, fieldName, fieldType);
                } else {
                    mh = lookup.findStaticSetter(declaringClass, fieldName, fieldType);
                }
            } else {
                method = resolveMethod(link);
                Class declaringClass = method.getDeclaringClass();
                String methodName = method.getName();
                // The MethodType is rebuilt from the resolved Method so the lookup asks for
                // exactly that signature.
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (opcode == VIRTUAL) {
                    mh = lookup.findVirtual(declaringClass, methodName, methodType);
                } else if (opcode == STATIC) {
                    mh = lookup.findStatic(declaringClass, methodName, methodType);
                } else {
                    mh = lookup.findSpecial(declaringClass, methodName, methodType, declaringClass);
                }
            }
            int index = type.parameterCount() - 1;
            mh = MethodHandles.dropArguments(mh, index, long.class);
        } catch (Exception e) {
            final StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ");
            if (field != null) {
                sb.append(field.toString());
            } else if (method != null) {
                sb.append(method.toString());
            } else {
                sb.append(" null ");
            }
            sb.append(" : ");
            sb.append(e.toString());
            throw new RuntimeException(sb.toString());
        }
        return mh;
    }

    /**
     * Runs on the first call through a site made by makeCallSite: it links the member named by the
     * key in the last argument, installs it as the site's target so later calls skip this method,
     * and completes the current call by spreading the collected arguments into the new handle.
     */
    private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
        MethodHandle mh = null;
        try {
            long link = ((Long) arguments[arguments.length - 1]).longValue();
            mh = buildHandle(lookup, site, name, type, link);
            // explicitCastArguments adapts the member's exact types to the site's declared type,
            // which setTarget requires the new target to match.
            site.setTarget(MethodHandles.explicitCastArguments(mh, type));
            return mh.asSpreader(Object[].class, arguments.length).invoke(arguments);
        } catch (Throwable e) {
            // Whatever the member threw, checked exceptions included, propagates without wrapping.
            throw rethrow(e);
        }

    }

    /**
     * Throws t as it is; the unchecked cast lets checked exceptions escape, and the
     * RuntimeException return type lets callers write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Bootstrap method: creates a mutable call site whose target links
     * the real member on its first invocation.
     */
    private static CallSite makeCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        // The first target binds lookup, site, name and type in front of bootstrapInvoke, collects
        // the call's own arguments into an Object[], and is cast to type so the site accepts it;
        // the first invocation therefore relinks the site.
        MutableCallSite site = new MutableCallSite(type);
        try {
            MethodHandle thisMethodHandle = bootstrapInvokeHandle();
            thisMethodHandle = thisMethodHandle.asCollector(Object[].class, type.parameterCount());
            thisMethodHandle = MethodHandles.insertArguments(thisMethodHandle, 0, lookup, site, name, type);
            thisMethodHandle = MethodHandles.explicitCastArguments(thisMethodHandle, type);
            site.setTarget(thisMethodHandle);
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
        return site;
    }

    /**
     * Keeps its own CallSite in LinkageCell slot 0, built through bootstrapHandle with the shape
     * (int, long)String, then invokes it with the site number and key. A LinkageError during
     * creation is stored too, so later calls rethrow it instead of trying again.
     */
    private static String decodeRegex(int site, long key) {
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringDecodeType()), null);
            } catch (LinkageError ex) {
                cell = LinkageCell.keep(0, null, ex);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String shape, which the String cast and the
            // int and long arguments supply; anything thrown passes through unwrapped.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(site, key);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    /**
     * Same pattern as decodeRegex, using cell slot 2.
     */
    private static String decodeReplacement(int site, long key) {
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringDecodeType()), null);
            } catch (LinkageError ex) {
                cell = LinkageCell.keep(2, null, ex);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(site, key);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    /**
     * Same pattern as decodeRegex, using cell slot 3.
     */
    private static String decodeCheck(int site, long key) {
        LinkageCell cell = LinkageCell.cells.get(3);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringDecodeType()), null);
            } catch (LinkageError ex) {
                cell = LinkageCell.keep(3, null, ex);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(site, key);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    /**
     * Same pattern as decodeRegex, using cell slot 4.
     */
    private static String decodeTruncateCheck(int site, long key) {
        LinkageCell cell = LinkageCell.cells.get(4);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringDecodeType()), null);
            } catch (LinkageError ex) {
                cell = LinkageCell.keep(4, null, ex);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(site, key);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    /**
     * Caches the bootstrap handle in slot 1; a reflective failure is turned into a LinkageError by
     * failure and cached, so each later get rethrows it.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(ReflectiveLinker41.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                cell = LinkageCell.keep(1, null, LinkageCell.failure(ex));
            } catch (LinkageError ex) {
                cell = LinkageCell.keep(1, null, ex);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    /**
     * The shape each decode call site must expose; LinkageCell.site compares the site's target
     * type against it.
     */
    private static MethodType stringDecodeType() {
        return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });
    }

    /**
     * Slot 5 caches the handle that makeCallSite binds as each new site's first target, typed by
     * invokeType.
     */
    private static MethodHandle bootstrapInvokeHandle() {
        LinkageCell cell = LinkageCell.cells.get(5);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(5, MethodHandles.lookup().findStatic(ReflectiveLinker41.class, "", invokeType()), null);
            } catch (ReflectiveOperationException ex) {
                cell = LinkageCell.keep(5, null, LinkageCell.failure(ex));
            } catch (LinkageError ex) {
                cell = LinkageCell.keep(5, null, ex);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType invokeType() {
        return MethodType.methodType(Object.class, new Class<?>[] {
MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class });
    }

    /**
     * One slot per lazily built linkage value, holding either the value or the LinkageError from
     * building it. Slots are filled once with compareAndSet, so when two threads race, both end up
     * using whichever cell landed first.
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
         * A losing thread's new cell is discarded; the cell returned is the one actually in the
         * slot.
         */
        static LinkageCell keep(int id, Object value, LinkageError error) {
            cells.compareAndSet(id, null, new LinkageCell(value, error));
            return cells.get(id);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes a bootstrap method and checks that it returned a CallSite whose target type
         * equals args[2]; Errors pass through as they are, and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bsm, Object... args) {
            try {
                Object cs = bsm.invokeWithArguments(args);
                if (!(cs instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) cs).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return cs;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires bsm to take at least two parameters starting with a Lookup, then passes its
         * result through an identity handle for the Class in args[2], which converts it to that
         * type; non-Error failures become BootstrapMethodError.
         */
        static Object constant(MethodHandle bsm, Object... args) {
            try {
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bsm.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Turns a reflective exception into the matching LinkageError: a LinkageError cause is
         * returned as it is; otherwise IllegalAccessException, NoSuchMethodException and
         * NoSuchFieldException map to their Error counterparts and anything else to
         * IncompatibleClassChangeError. The new error's cause is the original cause, or ex itself
         * when there is none.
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
         * The same unwrapped throw as rethrow in the outer class.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
