/*
 * Resolves classes, fields and methods from compact encoded keys at run time and binds them to
 * dynamic call sites, alongside a small value type that records one member reference as opcode,
 * owner, name and descriptor. An encoded long selects a slot in the parallel cache and strings
 * tables. decodeIndex fills the text slot, and the resolve methods then replace the cache slot
 * with the reflected Class, Field or Method. On the first call through a site, linkAndInvoke turns
 * the resolved member into a method handle, installs it as the site's target and runs it, so later
 * calls go straight to the member. Lazily built handles and call sites are kept in LinkCell's
 * slots, where the first stored value or error wins, and Symbol instances have no setters after
 * construction.
 */
package linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public abstract class Symbol {
    /**
     * Standard JVM opcode numbers for getstatic through invokeinterface, running from 178 to 185
     * in sequence.
     */
    public static final int GETSTATIC = 178, PUTSTATIC = 179, GETFIELD = 180;

    public static final int PUTFIELD = 181, INVOKEVIRTUAL = 182, INVOKESPECIAL = 183;

    public static final int INVOKESTATIC = 184, INVOKEINTERFACE = 185;

    /**
     * Compared first in matches; stored as given, with no range check.
     */
    private int opcode;

    /**
     * Holds the owner after the constructor's text replacement, so it may differ from the argument
     * passed in.
     */
    private String owner;

    private String name;

    /**
     * Holds the descriptor after the constructor's text replacement, like owner.
     */
    private String descriptor;

    /**
     * Five resolution slots, indexed by the top bits of an encoded key. A slot starts as encoded
     * String text and is overwritten with the resolved Class, Field or Method, so an instanceof
     * String test tells whether it still needs resolving.
     */
    private static final Object[] cache = new Object[5];

    /**
     * Decoded text for each cache slot, written by decodeIndex only while the entry is null and
     * left in place after the cache slot is resolved.
     */
    private static final String[] strings = new String[5];

    /**
     * Exposed through getDecodeKeys and setDecodeKeys; the static initializer replaces it with a
     * two-element array only when it is already non-null.
     */
    private static int[] decodeKeys;

    public static int[] getDecodeKeys() {
        return decodeKeys;
    }

    /**
     * Returns its argument unchanged, so matches rethrows the very same exception instance.
     */
    private static RenderException toThrowable(RenderException ex) {
        return ex;
    }

    // Decodes the entry whose index sits in the top bits of the key; the other bits carry the XOR key.
    private static int decodeIndex(long l) {
        // Bits 46 and up give the slot, so a key below 1L << 46 picks slot 0 and 1L << 46 picks
        // slot 1; a slot of 5 or more throws ArrayIndexOutOfBoundsException.
        int x = (int) (l >>> 46);
        // Text already decoded for this slot returns at once; slot 1 always takes this path,
        // because initTables fills strings[1].
        if (strings[x] != null) {
            return x;
        }
        // A resolved Class, Field or Method has no text left to decode, so the index is returned
        // as is.
        Object y = cache[x];
        if (!(y instanceof String)) {
            return x;
        }
        int i = 0;
        // Bits 42 to 47 pick one of 64 offsets through a fixed table, and the chosen offset is
        // subtracted from every key group below.
        switch ((int) (l >>> 42 & 63L)) {
            case 0:
                i = 46;
                break;
            case 1:
                i = 1;
                break;
            case 2:
                i = 52;
                break;
            case 3:
                i = 19;
                break;
            case 4:
                i = 30;
                break;
            case 5:
                i = 12;
                break;
            case 6:
                i = 50;
                break;
            case 7:
                i = 23;
                break;
            case 8:
                i = 15;
                break;
            case 9:
                i = 25;
                break;
            case 10:
                i = 61;
                break;
            case 11:
                i = 40;
                break;
            case 12:
                i = 35;
                break;
            case 13:
                i = 26;
                break;
            case 14:
                i = 45;
                break;
            case 15:
                i = 13;
                break;
            case 16:
                i = 24;
                break;
            case 17:
                i = 3;
                break;
            case 18:
                i = 2;
                break;
            case 19:
                i = 32;
                break;
            case 20:
                i = 57;
                break;
            case 21:
                i = 34;
                break;
            case 22:
                i = 14;
                break;
            case 23:
                i = 47;
                break;
            case 24:
                i = 0;
                break;
            case 25:
                i = 56;
                break;
            case 26:
                i = 58;
                break;
            case 27:
                i = 62;
                break;
            case 28:
                i = 5;
                break;
            case 29:
                i = 22;
                break;
            case 30:
                i = 20;
                break;
            case 31:
                i = 37;
                break;
            case 32:
                i = 27;
                break;
            case 33:
                i = 41;
                break;
            case 34:
                i = 60;
                break;
            case 35:
                i = 33;
                break;
            case 36:
                i = 44;
                break;
            case 37:
                i = 11;
                break;
            case 38:
                i = 54;
                break;
            case 39:
                i = 38;
                break;
            case 40:
                i = 10;
                break;
            case 41:
                i = 51;
                break;
            case 42:
                i = 21;
                break;
            case 43:
                i = 9;
                break;
            case 44:
                i = 18;
                break;
            case 45:
                i = 59;
                break;
            case 46:
                i = 6;
                break;
            case 47:
                i = 48;
                break;
            case 48:
                i = 43;
                break;
            case 49:
                i = 39;
                break;
            case 50:
                i = 16;
                break;
            case 51:
                i = 49;
                break;
            case 52:
                i = 31;
                break;
            case 53:
                i = 29;
                break;
            case 54:
                i = 8;
                break;
            case 55:
                i = 17;
                break;
            case 56:
                i = 7;
                break;
            case 57:
                i = 28;
                break;
            case 58:
                i = 4;
                break;
            case 59:
                i = 42;
                break;
            case 60:
                i = 53;
                break;
            case 61:
                i = 63;
                break;
            case 62:
                i = 55;
                break;
            default:
                i = 36;
        }
        int decodeNum = i;
        int[] key = new int[6];

        // Six 7-bit groups, from bits 35 to 41 down to bits 0 to 6, each become one key value.
        // Subtracting the offset wraps modulo 128, so a group of 10 with offset 30 gives 10 - 30 +
        // 128 = 108.
        for (int i2 = 0; i2 < 6; i2++) {
            int c = (int) (l >>> 7 * (5 - i2) & 127L) - decodeNum;
            if (c < 0) {
                c += 128;
            }
            key[i2] = c;
        }

        char[] chars = ((String) y).toCharArray();

        // The six key values repeat over the text; a key value of zero ends the XOR early and
        // leaves the remaining characters as stored.
        for (int i3 = 0; i3 < chars.length; i3++) {
            int c = key[i3 % key.length];
            if (c == 0) {
                break;
            }
            chars[i3] = (char) (chars[i3] ^ c);
        }

        // Only the strings slot is written; the cache slot keeps its text, so the resolve methods
        // still see a String and know to resolve it.
        strings[x] = new String(chars);
        return x;
    }

    /**
     * Returns a MutableCallSite whose first target collects all call arguments into an Object[].
     * It passes them to the static handler from bootstrapHandle0, with the lookup, the site
     * itself, the name and the type bound in front. explicitCastArguments adapts the handler's
     * Object-typed parameters and result to the site's exact type. Passing the site lets the
     * handler replace this first target, and any failure during setup is rethrown with the name
     * and type in the message.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        MutableCallSite site = new MutableCallSite(methodType);
        try {
            MethodHandle handle = bootstrapHandle0();
            MethodHandle collected = handle.asCollector(Object[].class, methodType.parameterCount());
            MethodHandle inserted = MethodHandles.insertArguments(collected, 0, lookup, site, name, methodType);
            MethodHandle finalHandle = MethodHandles.explicitCastArguments(inserted, methodType);
            site.setTarget(finalHandle);
            return site;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + methodType.toString(), e);
        }
    }

    /**
     * Returns the cached Class when the slot is already resolved. Otherwise it loads the class by
     * its decoded name with Class.forName and stores it in cache, so later lookups skip loading. A
     * load failure surfaces as a RuntimeException carrying only the original exception's text.
     */
    private static Class resolveClass(long encoded) {
        int index = decodeIndex(encoded);
        Object cached = cache[index];

        try {
            if (cached instanceof String) {
                String str = strings[index];

                Class cls = Class.forName(str);
                cache[index] = cls;

                return cls;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }

        return (Class) cached;
    }

    /**
     * Resolves a field from slot text of the form owner key, '\b', field name, '\b', type key.
     * Both keys are base-36 longs fed back into resolveClass; for example "1a" parses to 1 * 36 +
     * 10 = 46. The search walks from the owner up the superclass chain, checking the class's own
     * fields and then, depth first, its interfaces at each level, and it needs both the name and
     * the exact field type. The found Field replaces the text in cache, and if the walk ends
     * without a match, a RuntimeException names the owner, the type and the field.
     */
    private static Field resolveField(long encoded) {
        int index = decodeIndex(encoded);
        Object cached = cache[index];

        if (cached instanceof String) {
            String str = strings[index];

            int sep1 = str.indexOf('\b');
            String owner = str.substring(0, sep1);
            Class ownerClass = resolveClass(Long.parseLong(owner, 36));

            int sep2 = str.indexOf('\b', sep1 + 1);
            String name = str.substring(sep1 + 1, sep2);

            String fieldType = str.substring(sep2 + 1);
            Class fieldTypeClass = resolveClass(Long.parseLong(fieldType, 36));

            Class current = ownerClass;

            while (true) {
                Field field = findDeclaredField(current, name, fieldTypeClass);

                if (field != null) {
                    cache[index] = field;
                    return field;
                }

                Class[] interfaces = current.getInterfaces();

                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Field iface = findField(interfaces[i], name, fieldTypeClass);

                        if (iface != null) {
                            cache[index] = iface;
                            return iface;
                        }
                    }
                }

                // The walk stops once java.lang.Object has been searched, compared by class name.
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }

                current = current.getSuperclass();

                // A null superclass does not end the walk; it continues from the class resolved
                // through a fixed key.
                if (current == null) {
                    current = resolveClass(231655462519887L);
                }
            }

            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ").append(ownerClass.getName())
                    .append(' ')
                    .append(fieldTypeClass.getName())
                    .append(' ')
                    .append(name);
            throw new RuntimeException(sb.toString());
        }

        return (Field) cached;
    }

    /**
     * Handles the first call through a site. The last argument is the encoded key, from which
     * createMethodHandle builds a handle that ignores that trailing long. The cast handle becomes
     * the site's new target, so later calls no longer come here, and the current call is finished
     * by spreading args into the handle. Any throwable, checked or not, propagates unchanged
     * through sneakyThrow.
     */
    private static Object linkAndInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType methodType, Object[] args) {
        try {
            // Requires args to be non-empty with a Long as its last element; anything else raises
            // an exception that is rethrown as is.
            long encoded = ((Long) args[args.length - 1]).longValue();
            MethodHandle handle = createMethodHandle(lookup, site, name, methodType, encoded);
            MethodHandle explicitCastHandle = MethodHandles.explicitCastArguments(handle, methodType);
            site.setTarget(explicitCastHandle);
            // The spreader takes every argument, including the key, which the dropped long
            // parameter absorbs, and invoke converts the boxed values to the member's types.
            MethodHandle spreader = handle.asSpreader(Object[].class, args.length);
            return spreader.invoke(args);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // The first character of the name selects the kind of member access.
    private static MethodHandle createMethodHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType methodType, long encoded) {
        char prefix = name.charAt(0);
        Method method = null;
        Field field = null;

        try {
            MethodHandle handle;

            // Four prefixes mean field access: 'K' gives an instance getter, 'Ó' an instance
            // setter, 'Ã' a static getter and 'Ù' a static setter. The declaring class is used as
            // owner, so an inherited field is looked up where it is declared.
            if (prefix == 'K' || prefix == 'Ó' || prefix == 'Ã' || prefix == 'Ù') {
                field = resolveField(encoded);
                Class owner = field.getDeclaringClass();
                String fieldName = field.getName();
                Class fieldType = field.getType();

                if (prefix == 'K') {
                    handle = lookup.findGetter(owner, fieldName, fieldType);
                } else if (prefix == 'Ó') {
                    handle = lookup.findSetter(owner, fieldName, fieldType);
                } else if (prefix == 'Ã') {
                    handle = lookup.findStaticGetter(owner, fieldName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, fieldName, fieldType);
                }
            } else {
                // Any other prefix means a method: 'ÿ' gives a virtual call, 'v' a static call,
                // and every other character a special call with the declaring class as caller. The
                // lookup type is rebuilt from the reflected return and parameter types.
                method = resolveMethod(encoded);
                Class owner = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());

                if (prefix == 'ÿ') {
                    handle = lookup.findVirtual(owner, methodName, mt);
                } else if (prefix == 'v') {
                    handle = lookup.findStatic(owner, methodName, mt);
                } else {
                    handle = lookup.findSpecial(owner, methodName, mt, owner);
                }
            }

            // The site's type ends with the long key that linkAndInvoke reads, so an ignored long
            // parameter is inserted at the last position. For example, an instance getter taking
            // one receiver becomes (receiver, long) for a site type with two parameters.
            return MethodHandles.dropArguments(handle, methodType.parameterCount() - 1, new Class[]{long.class});
        } catch (Exception e) {
            // The message names the exception class, the resolved field or method if any, and the
            // original exception text; the original is not attached as a cause.
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName())
                    .append(" : ");

            if (field != null) {
                sb.append(field.toString());
            } else if (method != null) {
                sb.append(method.toString());
            } else {
                sb.append(" null ");
            }

            sb.append(" : ")
                    .append(e.toString());

            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Looks only at methods declared on the given class, matching the name, the exact return type
     * and each parameter type by identity, so a subtype or a boxed type does not match. The
     * do-while returns once j reaches argCount, so a method with no parameters matches on name and
     * return type alone. j++ reads index j, and argTypes[j - 1] reads that same index after the
     * increment.
     */
    private static Method findDeclaredMethod(Class post, String name, Class returnType, int argCount, Class[] argTypes) {
        Method[] methods = post.getDeclaredMethods();

        //noinspection ForLoopReplaceableByForEach
        for (int i = 0; i < methods.length; i++) {
            Method method = methods[i];

            if (method.getName().equals(name)) {
                Class actualReturnType = method.getReturnType();

                if (actualReturnType == returnType) {
                    Class[] actualArgTypes = method.getParameterTypes();

                    if (actualArgTypes.length == argCount) {
                        int j = 0;

                        do {
                            if (j >= argCount) {
                                return method;
                            }
                        } while (actualArgTypes[j++] == argTypes[j - 1]);
                    }
                }
            }
        }

        return null;
    }

    /**
     * Resolves a method from slot text laid out as owner key, '\b', name, '\b', then the type
     * keys, all base-36 longs resolved through resolveClass. The found Method replaces the text in
     * cache. If neither search pass finds it, a RuntimeException lists the owner, the return type,
     * the name and the parameter types.
     */
    private static Method resolveMethod(long encoded) {
        int index = decodeIndex(encoded);
        Object cached = cache[index];

        if (cached instanceof String) {
            String str = strings[index];

            int pos1 = str.indexOf('\b');
            String owner = str.substring(0, pos1);

            Class ownerCls = resolveClass(Long.parseLong(owner, 36));

            int pos2 = str.indexOf('\b', pos1 + 1);
            String name = str.substring(pos1 + 1, pos2);

            // Each type after the name ends with a separator; the last one is the return type.
            int k = 0;

            // Counting separators after the name gives k types; for example "A\bB\bR\b" gives k =
            // 3 and so two parameters. At least the return type must be present, since k = 0 makes
            // argCount -1 and the array allocation throw.
            for (int scan = str.indexOf('\b', pos2 + 1); scan > -1; scan = str.indexOf('\b', scan + 1)) {
                k++;
            }

            int argCount = k - 1;
            Class[] argTypes = new Class[argCount];
            int start = pos2 + 1;
            Class returnType = null;

            // Every key is resolved in order: the first argCount also fill argTypes, and
            // returnType holds the last one after the loop.
            for (int p = 0; p < k; p++) {
                int end = str.indexOf('\b', start);
                returnType = resolveClass(Long.parseLong(str.substring(start, end), 36));

                if (p < argCount) {
                    argTypes[p] = returnType;
                }

                start = end + 1;
            }

            // The first pass covers methods declared on the owner and on each superclass, so a
            // class method is found before any interface method.
            Class currentOwner = ownerCls;

            while (true) {
                Method m = findDeclaredMethod(currentOwner, name, returnType, argCount, argTypes);

                if (m != null) {
                    cache[index] = m;
                    return m;
                }

                if (currentOwner.getName().equals("java.lang.Object")) {
                    break;
                }

                currentOwner = currentOwner.getSuperclass();

                if (currentOwner == null) {
                    resolveClass(231655462519887L);
                    break;
                }
            }

            // The second pass walks the same chain again, this time searching each level's
            // interfaces depth first through findMethod.
            currentOwner = ownerCls;

            while (true) {
                Class[] interfaces = currentOwner.getInterfaces();

                if (interfaces != null) {
                    for (int x = 0; x < interfaces.length; x++) {
                        Method ifaceMethod = findMethod(interfaces[x], name, returnType, argCount, argTypes);

                        if (ifaceMethod != null) {
                            cache[index] = ifaceMethod;
                            return ifaceMethod;
                        }
                    }
                }

                if (currentOwner.getName().equals("java.lang.Object")) {
                    break;
                }

                currentOwner = currentOwner.getSuperclass();

                // As in resolveField, a null superclass continues the walk from the class resolved
                // through a fixed key.
                if (currentOwner == null) {
                    currentOwner = resolveClass(231655462519887L);
                }
            }

            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(ownerCls.getName())
                    .append(' ')
                    .append(returnType.getName())
                    .append(' ')
                    .append(name)
                    .append('(');

            // Parameter names are joined with ", "; the increment sits in the condition, so no
            // separator follows the last one.
            for (int q = 0; q < argCount; ) {
                sb.append(argTypes[q].getName());

                if (++q < argCount) {
                    sb.append(", ");
                }
            }

            sb.append(')');
            throw new RuntimeException(sb.toString());
        }

        return (Method) cached;
    }

    public String getDescriptor() {
        return this.descriptor;
    }

    public String getName() {
        return this.name;
    }

    public int getOpcode() {
        return this.opcode;
    }

    public String getOwner() {
        return this.owner;
    }

    public static void setDecodeKeys(int[] decodeKeys) {
        Symbol.decodeKeys = decodeKeys;
    }

    /**
     * Seeds the five slots. Slots 0, 2, 3 and 4 start as String entries, to be resolved on first
     * use. Slot 1 already holds int.class and has its text set, so decodeIndex and resolveClass
     * return it without any work.
     */
    private static void initTables() {
        Object[] cache = Symbol.cache;
        cache[0] = "";
        cache[1] = int.class;
        strings[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    /**
     * Searches a type and all its superinterfaces depth first: first the type's own declared
     * methods, then each interface in declaration order, recursing fully before trying the next.
     * Returns null when nothing matches.
     */
    private static Method findMethod(Class post, String name, Class root, int argCount, Class[] argTypes) {
        Method method = findDeclaredMethod(post, name, root, argCount, argTypes);
        if (method != null) {
            return method;
        }

        Class[] interfaces = post.getInterfaces();

        if (interfaces == null) {
            return null;
        }

        for (int i = 0; i < interfaces.length; i++) {
            method = findMethod(interfaces[i], name, root, argCount, argTypes);

            if (method != null) {
                return method;
            }
        }

        return null;
    }

    /**
     * Returns the first field declared on the given class with that name whose type is exactly
     * root; inherited fields are not examined here.
     */
    private static Field findDeclaredField(Class post, String name, Class root) {
        Field[] fields = post.getDeclaredFields();

        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];

            if (field.getName().equals(name)) {
                Class actualRoot = field.getType();
                if (actualRoot == root) {
                    return field;
                }
            }
        }

        return null;
    }

    /**
     * Uses the same depth-first order as findMethod, for fields: the type itself first, then each
     * superinterface recursively.
     */
    private static Field findField(Class post, String name, Class root) {
        Field field = findDeclaredField(post, name, root);

        if (field != null) {
            return field;
        }

        Class[] interfaces = post.getInterfaces();
        if (interfaces == null) {
            return null;
        }

        for (int i = 0; i < interfaces.length; i++) {
            field = findField(interfaces[i], name, root);
            if (field != null) {
                return field;
            }
        }

        return null;
    }

    /**
     * Rewrites owner and descriptor before storing them, replacing every occurrence of one fixed
     * text with another; opcode and name are stored unchanged. A null owner or descriptor throws
     * NullPointerException here.
     */
    public Symbol(int opcode, String owner, String name, String descriptor) {
        owner = owner.replace(stringSite3(9613, 301172546021017L), stringSite4(9614, 301172546021017L));
        descriptor = descriptor.replace(stringSite5(9615, 301172546021017L), stringSite6(9616, 301172546021017L));

        this.opcode = opcode;
        this.owner = owner;
        this.name = name;
        this.descriptor = descriptor;
    }

    // Owner, name and descriptor each match either the other symbol's value or a fixed alternative value.
    public boolean matches(Symbol inst) {
        try {
            // Opcodes must match exactly. The alternative values are checked only against this
            // symbol's fields, so a.matches(b) can differ from b.matches(a).
            if (this.opcode != inst.opcode) {
                return false;
            } else if (!this.owner.equals(inst.owner) && !this.owner.equals(stringSite0(9617, 301172546021017L))) {
                return false;
            } else if (!this.name.equals(inst.name) && !this.name.equals(stringSite1(9618, 301172546021017L))) {
                return false;
            } else {
                return this.descriptor.equals(inst.descriptor) || this.descriptor.equals(stringSite2(9619, 301172546021017L));
            }
        } catch (RenderException ex) {
            throw toThrowable(ex);
        }
    }

    /**
     * Holds the outcome of one lazy link, either a value or the LinkageError that prevented it.
     * Nine shared slots back this class: slots 0 and 2 hold bootstrap handles, and slots 1 and 3
     * to 8 hold the call sites of stringSite0 to stringSite6.
     */
    private static final class LinkCell {
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(9);

        final Object value;
        final LinkageError error;

        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet fills only an empty slot, and the slot is read back afterwards. When
         * threads race, every caller gets the first stored cell, whether value or error.
         */
        static LinkCell keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new LinkCell(value, error));
            return cells.get(i);
        }

        Object get() {
            // A stored failure is rethrown on every access, so a link that failed once keeps
            // failing the same way.
            if (error != null) throw error;
            return value;
        }

        /**
         * A LinkageError cause is returned as is. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException become IllegalAccessError,
         * NoSuchMethodError and NoSuchFieldError, and anything else becomes
         * IncompatibleClassChangeError. The new error's cause is the original cause, or the
         * exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException reflective) {
            if (reflective.getCause() instanceof LinkageError) {
                return (LinkageError) reflective.getCause();
            }

            LinkageError error = new IncompatibleClassChangeError(reflective.getMessage());

            if (reflective instanceof IllegalAccessException) {
                error = new IllegalAccessError(reflective.getMessage());
            }
            if (reflective instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(reflective.getMessage());
            }
            if (reflective instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(reflective.getMessage());
            }

            error.initCause(reflective.getCause() == null ? reflective : reflective.getCause());
            return error;
        }

        /**
         * Runs a bootstrap handle and checks its result: it must be a CallSite whose target type
         * equals arguments[2], the requested type. Errors pass through unchanged. Every other
         * throwable, including the ClassCastException and WrongMethodTypeException raised by these
         * checks, is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle target, Object... arguments) {
            try {
                Object result = target.invokeWithArguments(arguments);
                if (!(result instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Runs a bootstrap handle that must take a Lookup first and at least two parameters. Its
         * result goes through an identity handle for the class in arguments[2], which converts it
         * to that type. Failures are handled by the same rule as site.
         */
        static Object constant(MethodHandle target, Object... arguments) {
            try {
                if (target.type().parameterCount() < 2 || target.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(target.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Rethrows any throwable, checked or not, without declaring it. The RuntimeException
         * return type lets callers write throw pass(t), so the compiler sees the branch end.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    static {
        // Runs during class initialization, before any static lookup in this class can read the
        // tables.
        initTables();

        if (getDecodeKeys() != null) {
            setDecodeKeys(new int[2]);
        }
    }

    /**
     * Performs the same unchecked rethrow as LinkCell.pass; linkAndInvoke uses it so that
     * exceptions from the linked member reach the caller unwrapped.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable x) throws T {
        throw (T) x;
    }

    /**
     * Finds, on first use, the static handler of type bootstrapType0 on this class and keeps it in
     * slot 0. A reflective failure is turned into a LinkageError and stored, so every later call
     * throws the same error.
     */
    private static MethodHandle bootstrapHandle0() {
        LinkCell cell = LinkCell.cells.get(0);

        if (cell == null) {
            try {
                cell = LinkCell.keep(0, java.lang.invoke.MethodHandles.lookup().findStatic(Symbol.class, "", bootstrapType0()), null);
            } catch (ReflectiveOperationException reflective) {
                cell = LinkCell.keep(0, null, LinkCell.failure(reflective));
            } catch (LinkageError linkage) {
                cell = LinkCell.keep(0, null, linkage);
            }
        }

        return (MethodHandle) cell.get();
    }

    /**
     * Gives the handler's shape: (Lookup, MutableCallSite, String, MethodType, Object[]) returning
     * Object, the same order in which bootstrap binds its leading arguments.
     */
    private static MethodType bootstrapType0() {
        Class<?>[] parameterTypes = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.invoke.MutableCallSite.class, String.class, java.lang.invoke.MethodType.class, Object[].class};
        return java.lang.invoke.MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * Returns the text the call site in slot 1 produces for the given pair of numbers; matches
     * uses it as the alternative owner. The site is built on first use through the handle in slot
     * 2 with type (int, long) String. invokeExact needs the cast to String and the primitive
     * argument types to match that type exactly. A link failure is stored and rethrown on each
     * call, and exceptions from the target pass through unchanged.
     */
    private static String stringSite0(int p0, long p1) {
        LinkCell cell = LinkCell.cells.get(1);
        if (cell == null) {
            try {
                Object site = LinkCell.site(bootstrapHandle1(), java.lang.invoke.MethodHandles.lookup(), "", stringType());
                cell = LinkCell.keep(1, site, null);
            } catch (LinkageError linkage) {
                cell = LinkCell.keep(1, null, linkage);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Follows the same lazy pattern as bootstrapHandle0 for a handle of type bootstrapType1; it is
     * kept in slot 2 and shared by all seven string sites.
     */
    private static MethodHandle bootstrapHandle1() {
        LinkCell cell = LinkCell.cells.get(2);

        if (cell == null) {
            try {
                cell = LinkCell.keep(2, java.lang.invoke.MethodHandles.lookup().findStatic(Symbol.class, "", bootstrapType1()), null);
            } catch (ReflectiveOperationException reflective) {
                cell = LinkCell.keep(2, null, LinkCell.failure(reflective));
            } catch (LinkageError linkage) {
                cell = LinkCell.keep(2, null, linkage);
            }
        }

        return (MethodHandle) cell.get();
    }

    /**
     * Gives the usual call site bootstrap shape: (Lookup, String, MethodType) returning CallSite.
     */
    private static MethodType bootstrapType1() {
        Class<?>[] parameterTypes = {java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class};
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameterTypes);
    }

    /**
     * Gives the type each string call site must have, which LinkCell.site checks against
     * arguments[2].
     */
    private static MethodType stringType() {
        Class<?>[] parameterTypes = {Integer.TYPE, Long.TYPE};
        return java.lang.invoke.MethodType.methodType(String.class, parameterTypes);
    }

    /**
     * Works like stringSite0, with its call site in slot 3; matches uses it as the alternative
     * name.
     */
    private static String stringSite1(int p0, long p1) {
        LinkCell cell = LinkCell.cells.get(3);
        if (cell == null) {
            try {
                Object site = LinkCell.site(bootstrapHandle1(), java.lang.invoke.MethodHandles.lookup(), "", stringType());
                cell = LinkCell.keep(3, site, null);
            } catch (LinkageError linkage) {
                cell = LinkCell.keep(3, null, linkage);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Works like stringSite0, with its call site in slot 4; matches uses it as the alternative
     * descriptor.
     */
    private static String stringSite2(int p0, long p1) {
        LinkCell cell = LinkCell.cells.get(4);
        if (cell == null) {
            try {
                Object site = LinkCell.site(bootstrapHandle1(), java.lang.invoke.MethodHandles.lookup(), "", stringType());
                cell = LinkCell.keep(4, site, null);
            } catch (LinkageError linkage) {
                cell = LinkCell.keep(4, null, linkage);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Works like stringSite0, with its call site in slot 5; it supplies the text the constructor
     * searches for in owner.
     */
    private static String stringSite3(int p0, long p1) {
        LinkCell cell = LinkCell.cells.get(5);
        if (cell == null) {
            try {
                Object site = LinkCell.site(bootstrapHandle1(), java.lang.invoke.MethodHandles.lookup(), "", stringType());
                cell = LinkCell.keep(5, site, null);
            } catch (LinkageError linkage) {
                cell = LinkCell.keep(5, null, linkage);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Works like stringSite0, with its call site in slot 6; it supplies the replacement text for
     * owner.
     */
    private static String stringSite4(int p0, long p1) {
        LinkCell cell = LinkCell.cells.get(6);
        if (cell == null) {
            try {
                Object site = LinkCell.site(bootstrapHandle1(), java.lang.invoke.MethodHandles.lookup(), "", stringType());
                cell = LinkCell.keep(6, site, null);
            } catch (LinkageError linkage) {
                cell = LinkCell.keep(6, null, linkage);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Works like stringSite0, with its call site in slot 7; it supplies the text the constructor
     * searches for in descriptor.
     */
    private static String stringSite5(int p0, long p1) {
        LinkCell cell = LinkCell.cells.get(7);
        if (cell == null) {
            try {
                Object site = LinkCell.site(bootstrapHandle1(), java.lang.invoke.MethodHandles.lookup(), "", stringType());
                cell = LinkCell.keep(7, site, null);
            } catch (LinkageError linkage) {
                cell = LinkCell.keep(7, null, linkage);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Works like stringSite0, with its call site in slot 8; it supplies the replacement text for
     * descriptor.
     */
    private static String stringSite6(int p0, long p1) {
        LinkCell cell = LinkCell.cells.get(8);
        if (cell == null) {
            try {
                Object site = LinkCell.site(bootstrapHandle1(), java.lang.invoke.MethodHandles.lookup(), "", stringType());
                cell = LinkCell.keep(8, site, null);
            } catch (LinkageError linkage) {
                cell = LinkCell.keep(8, null, linkage);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }
}
