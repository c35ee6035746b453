/*
 * Builds three sorted weapon target lists when the class initializes, and registers them when
 * registerTargets is called. The id, name, description and label of each list come from
 * lookupString methods, each of which invokes an (int, long) String call site kept in a
 * LinkageCell slot. bootstrap gives each new MutableCallSite a first target that collects the
 * call's arguments into an array for a handle of invokeLinked's type. invokeLinked reads the
 * trailing long key, links a field or method through the names/cache cell tables, retargets the
 * site and makes the first call. The cell tables must be filled by the static block before the
 * list fields are built.
 */
package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicReferenceArray;

/*
 * Builds the three weapon target lists. Members are looked up through
 * XOR-encoded table entries, resolved by reflection and bound to
 * MutableCallSites on first use.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class CallSiteLinker30 {
    // Decoded text of each cell, filled lazily by decodeCell; a non-null entry means the cell's
    // text is ready.
    private static final String[] names;
    // Per-cell state shared by the resolve methods: a String while the cell is unresolved, then
    // the resolved Class, Method or Field, which later lookups return directly.
    private static final Object[] cache;
    static {
        names = new String[5];
        cache = new Object[names.length];
        // the tables must be filled before the target lists below are built
        initTables();
    }

    // The combined list: two filters, PRIMARY and SECONDARY, a WHITELIST converter and ascending
    // order by Config2.score of each entry's value. Its four strings come from four different
    // lookupString methods, each with its own call site, fed consecutive slot numbers and one
    // shared key.
    public static final BuildResult defaultTargets = ((ClassFilterBuilder)Account2.instance().newBuilder().id(lookupString3(0x20C9, 342927018273210L)).name(lookupString2(0x20CA, 342927018273210L)).description(lookupString1(0x20CB, 342927018273210L)).label(lookupString0(0x20CC, 342927018273210L))
        .flag(BuildFlag.WEAPONS)).filter(Constants.PRIMARY).filter(Constants.SECONDARY).setConverter(Converter.WHITELIST)
        .sortedBy(Comparator.comparingDouble(e -> Config2.score(e.getValue()))).build();
    // Like defaultTargets but filtered by PRIMARY alone, with the next four slot numbers.
    public static final BuildResult primaryTargets = ((ClassFilterBuilder)Account2.instance().newBuilder().id(lookupString7(0x20CD, 342927018273210L)).name(lookupString6(0x20CE, 342927018273210L)).description(lookupString5(0x20CF, 342927018273210L)).label(lookupString4(0x20D0, 342927018273210L))
        .flag(BuildFlag.WEAPONS)).filter(Constants.PRIMARY).setConverter(Converter.WHITELIST)
        .sortedBy(Comparator.comparingDouble(e -> Config2.score(e.getValue()))).build();
    // Like defaultTargets but filtered by SECONDARY alone, with the last four slot numbers.
    public static final BuildResult secondaryTargets = ((ClassFilterBuilder)Account2.instance().newBuilder().id(lookupString11(0x20D1, 342927018273210L)).name(lookupString10(0x20D2, 342927018273210L)).description(lookupString9(0x20D3, 342927018273210L)).label(lookupString8(0x20D4, 342927018273210L))
        .flag(BuildFlag.WEAPONS)).filter(Constants.SECONDARY).setConverter(Converter.WHITELIST)
        .sortedBy(Comparator.comparingDouble(e -> Config2.score(e.getValue()))).build();

    // Maps a key to a Class by way of its cell: decodeCell fills names[index], and the first call
    // loads the class by that name and stores it in cache so later calls skip Class.forName.
    private static Class resolveClass(final long key) {
        Class resolved;
        Object entry = null;
        final int index = decodeCell(key);
        final Object cached = cache[index];
        try {
            // A cached String marks a class not yet loaded; any other cached value is taken to be
            // the Class itself.
            if (cached instanceof String) {
                resolved = Class.forName(names[index]);
                cache[index] = resolved;
                return resolved;
            }
        } catch (Exception e) {
            // Only the exception's text is kept in the new RuntimeException, so the stack trace of
            // the load failure is not attached.
            throw new RuntimeException(e.toString());
        }
        resolved = (Class)cached;
        return resolved;
    }

    // Linear scan of the class's own declared methods, not inherited ones. Name, return type and
    // every parameter type must match exactly; returns the first match, or null if none.
    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method[] methods = owner.getDeclaredMethods();
        for(int i = 0; i < methods.length; ++i) {
            Method method = methods[i];
            if(method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] types = method.getParameterTypes();
                if(types.length == paramCount) {
                    int j = 0;
                    boolean matches;
                    for(matches = true; j < paramCount; ++j) {
                        // Class objects are compared by identity, so a subtype or supertype
                        // parameter does not count as a match.
                        if(types[j] != paramTypes[j]) {
                            matches = false;
                            break;
                        }
                    }
                    if(matches) {
                        return method;
                    }
                }
            }
        }
        return null;
    }

    // Builds a direct handle for the member behind the key, choosing the kind of access from the
    // call site name's first character. 'O', 'è', 'U' and 'ë' give instance getter, instance
    // setter, static getter and static setter. 'X' gives virtual and 't' static method access;
    // every other character links a special (non-virtual) call.
    private static MethodHandle linkMethodHandle(final Lookup lookup, final MutableCallSite site, final String kind, final MethodType type, final long key) {
        char tag = kind.charAt(0);
        Object linkedField = null;
        Method linkedMethod = null;
        MethodHandle handle;
        try {
            // the first character of the call site name selects the kind of access
            if(tag == 'O' || tag == '\u00E8' || tag == 'U' || tag == '\u00EB') {
                Field field = resolveField(key);
                linkedField = field;
                Class owner = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();
                if(tag == 'O') {
                    handle = lookup.findGetter(owner, name, fieldType);
                } else if(tag == '\u00E8') {
                    handle = lookup.findSetter(owner, name, fieldType);
                } else if(tag == 'U') {
                    handle = lookup.findStaticGetter(owner, name, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, name, fieldType);
                }
            } else {
                Method method = resolveMethod(key);
                linkedMethod = method;
                Class owner = method.getDeclaringClass();
                String name = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if(tag == 'X') {
                    handle = lookup.findVirtual(owner, name, methodType);
                } else if(tag == 't') {
                    handle = lookup.findStatic(owner, name, methodType);
                } else {
                    // The owner is passed as the special caller, so the call binds to the owner's
                    // own implementation without virtual dispatch.
                    handle = lookup.findSpecial(owner, name, methodType, owner);
                }
            }
            // Inserts an ignored long parameter in the last position so the handle accepts the
            // call site's full argument list, whose trailing long is the key. For a site of type
            // (Object, long), a getter of type (Object) becomes one of type (Object, long).
            handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[]{long.class});
        } catch (Exception e) {
            // The message names the exception class, then the member being linked or " null " if
            // resolution itself failed, then the exception text.
            StringBuilder message = (new StringBuilder()).append(e.getClass().getName()).append(" : ").append(linkedField != null?linkedField.toString():(linkedMethod != null?linkedMethod.toString():" null ")).append(" : ").append(e.toString());
            throw new RuntimeException(message.toString());
        }
        return handle;
    }

    // Linear scan of the class's own declared fields for an exact name match whose type is the
    // identical Class; returns null if none matches.
    private static Field findDeclaredField(Class owner, String name, Class fieldType) {
        Field[] fields = owner.getDeclaredFields();
        for(int i = 0; i < fields.length; ++i) {
            Field field = fields[i];
            if(field.getName().equals(name) && field.getType() == fieldType) {
                return field;
            }
        }
        return null;
    }

    // Depth-first search: the class's own methods first, then each directly implemented or
    // extended interface in declaration order, recursing into its superinterfaces. The first hit
    // wins.
    private static Method findMethodInHierarchy(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method method = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);
        if(method != null) {
            return method;
        } else {
            // Superclasses are not followed here; resolveMethod walks that chain itself and calls
            // this for the interfaces at each level.
            Class[] interfaces = owner.getInterfaces();
            if(interfaces != null) {
                for(int i = 0; i < interfaces.length; ++i) {
                    method = findMethodInHierarchy(interfaces[i], name, returnType, paramCount, paramTypes);
                    if(method != null) {
                        return method;
                    }
                }
            }
            return null;
        }
    }

    // Same depth-first order as findMethodInHierarchy, applied to fields: own declared fields,
    // then each interface and its superinterfaces.
    private static Field findFieldInHierarchy(Class owner, String name, Class fieldType) {
        Field field = findDeclaredField(owner, name, fieldType);
        if(field != null) {
            return field;
        } else {
            Class[] interfaces = owner.getInterfaces();
            if(interfaces != null) {
                for(int i = 0; i < interfaces.length; ++i) {
                    field = findFieldInHierarchy(interfaces[i], name, fieldType);
                    if(field != null) {
                        return field;
                    }
                }
            }
            return null;
        }
    }

    // Resolves the key's cell to a Method, parsing the entry only on the first call and caching
    // the result in place of the String. It looks first along the superclass chain for a declared
    // method, then through the interfaces of each class on that chain. If neither search finds
    // one, it throws a RuntimeException naming the owner and the signature.
    private static Method resolveMethod(final long key) {
        final int index = decodeCell(key);
        final Object cached = cache[index];
        if(!(cached instanceof String)) {
            return (Method)cached;
        } else {
            // entry: owner key, name, parameter type keys and return type key, each followed by '\b'
            String entry = names[index];
            // Char 8 is '\b', the separator; the owner key before it is a base-36 number passed
            // back into resolveClass.
            int end = entry.indexOf(8);
            Class owner = resolveClass(Long.parseLong(entry.substring(0, end), 36));
            int start = end + 1;
            end = entry.indexOf(8, start);
            String name = entry.substring(start, end);

            // Counts the separators after the name, which equals the number of type keys when each
            // key is terminated by '\b'. For "a\bfoo\bb\bc\bd\b" the loop finds separators after
            // b, c and d, so count is 3.
            int count = -1;
            int position = end;
            do {
                ++count;
                ++position;
            } while((position = entry.indexOf(8, position)) > -1);

            // Every type key but the last is a parameter type. With count 3 there are two
            // parameters (b, c) and d is the return type; with count 1 there are no parameters.
            Class[] paramTypes = new Class[count - 1];
            Class returnType = null;
            int next;
            start = end + 1;

            // Each key is resolved in turn into returnType; earlier ones are also copied into
            // paramTypes, so after the loop returnType holds the last key's class.
            for(int i = 0; i < count; ++i) {
                next = entry.indexOf(8, start);
                returnType = resolveClass(Long.parseLong(entry.substring(start, next), 36));
                if(i < paramTypes.length) {
                    paramTypes[i] = returnType;
                }
                start = next + 1;
            }

            Class current = owner;

            Method method;
            // First phase: declared methods of the owner and each superclass up to
            // java.lang.Object, nearest class first, so a subclass's method wins over an inherited
            // one.
            while(true) {
                method = findDeclaredMethod(current, name, returnType, paramTypes.length, paramTypes);
                if(method != null) {
                    cache[index] = method;
                    return method;
                }
                if(current.getName().equals("java.lang.Object")) {
                    break;
                }
                current = current.getSuperclass();
                // A null superclass, which an interface or primitive owner yields, ends the first
                // phase after loading the class from a fixed key.
                if(current == null) {
                    current = resolveClass(241244454230223L);
                    break;
                }
            }

            // Second phase restarts at the owner and, for each class up the chain, searches its
            // interfaces depth-first for a declared method with the same exact signature.
            current = owner;

            while(true) {
                Class[] interfaces;
                if((interfaces = current.getInterfaces()) != null) {
                    for(int i = 0; i < interfaces.length; ++i) {
                        method = findMethodInHierarchy(interfaces[i], name, returnType, paramTypes.length, paramTypes);
                        if(method != null) {
                            cache[index] = method;
                            return method;
                        }
                    }
                }
                if(current.getName().equals("java.lang.Object")) {
                    break;
                }
                current = current.getSuperclass();
                // Here the class from the fixed key replaces a null superclass and the walk goes
                // on from it instead of stopping.
                if(current == null) {
                    current = resolveClass(241244454230223L);
                }
            }

            // The message lists owner, return type, name and parameter types, in a form like
            // "NoSuchMethodException in a.B int foo(int, long)".
            StringBuffer message = new StringBuffer();
            message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

            for(int i = 0; i < paramTypes.length; ++i) {
                message.append(paramTypes[i].getName());
                if(i + 1 < paramTypes.length) {
                    message.append(", ");
                }
            }

            message.append(')');
            throw new RuntimeException(message.toString());
        }
    }

    // decodes the XOR-encoded table entry of the cell named by the key's top bits
    private static int decodeCell(final long key) {
        Object encoded = null;
        // The top 18 bits of the key select the cell; for example, a key of 3L << 46 selects cell
        // 3. The index must be below names.length (5) or the array access throws.
        int index = (int)(key >>> 46);
        // Returns at once if the text was already decoded, or if the cell already holds a resolved
        // object rather than a String.
        if(names[index] != null) {
            return index;
        } else {
            encoded = cache[index];
            if(!(encoded instanceof String)) {
                return index;
            } else {
                short shift;
                // Six key bits (42 to 47, value 0 to 63) pick the offset subtracted from each mask
                // group below.
                switch((int)(key >>> 42 & 63L)) {
                case 0:
                    shift = 53;
                    break;
                case 1:
                    shift = 44;
                    break;
                case 2:
                    shift = 62;
                    break;
                case 3:
                    shift = 59;
                    break;
                case 4:
                    shift = 25;
                    break;
                case 5:
                    shift = 6;
                    break;
                case 6:
                    shift = 45;
                    break;
                case 7:
                    shift = 57;
                    break;
                case 8:
                    shift = 8;
                    break;
                case 9:
                    shift = 17;
                    break;
                case 10:
                    shift = 42;
                    break;
                case 11:
                    shift = 58;
                    break;
                case 12:
                    shift = 20;
                    break;
                case 13:
                    shift = 9;
                    break;
                case 14:
                    shift = 47;
                    break;
                case 15:
                    shift = 40;
                    break;
                case 16:
                    shift = 1;
                    break;
                case 17:
                    shift = 63;
                    break;
                case 18:
                    shift = 0;
                    break;
                case 19:
                    shift = 22;
                    break;
                case 20:
                    shift = 34;
                    break;
                case 21:
                    shift = 21;
                    break;
                case 22:
                    shift = 29;
                    break;
                case 23:
                    shift = 32;
                    break;
                case 24:
                    shift = 24;
                    break;
                case 25:
                    shift = 52;
                    break;
                case 26:
                    shift = 3;
                    break;
                case 27:
                    shift = 51;
                    break;
                case 28:
                    shift = 7;
                    break;
                case 29:
                    shift = 19;
                    break;
                case 30:
                    shift = 56;
                    break;
                case 31:
                    shift = 18;
                    break;
                case 32:
                    shift = 4;
                    break;
                case 33:
                    shift = 28;
                    break;
                case 34:
                    shift = 35;
                    break;
                case 35:
                    shift = 39;
                    break;
                case 36:
                    shift = 55;
                    break;
                case 37:
                    shift = 41;
                    break;
                case 38:
                    shift = 54;
                    break;
                case 39:
                    shift = 49;
                    break;
                case 40:
                    shift = 15;
                    break;
                case 41:
                    shift = 11;
                    break;
                case 42:
                    shift = 46;
                    break;
                case 43:
                    shift = 10;
                    break;
                case 44:
                    shift = 37;
                    break;
                case 45:
                    shift = 26;
                    break;
                case 46:
                    shift = 30;
                    break;
                case 47:
                    shift = 50;
                    break;
                case 48:
                    shift = 12;
                    break;
                case 49:
                    shift = 43;
                    break;
                case 50:
                    shift = 16;
                    break;
                case 51:
                    shift = 38;
                    break;
                case 52:
                    shift = 60;
                    break;
                case 53:
                    shift = 27;
                    break;
                case 54:
                    shift = 23;
                    break;
                case 55:
                    shift = 5;
                    break;
                case 56:
                    shift = 48;
                    break;
                case 57:
                    shift = 36;
                    break;
                case 58:
                    shift = 2;
                    break;
                case 59:
                    shift = 61;
                    break;
                case 60:
                    shift = 14;
                    break;
                case 61:
                    shift = 13;
                    break;
                case 62:
                    shift = 31;
                    break;
                default:
                    shift = 33;
                }

                int offset = shift;
                int[] mask = new int[6];

                // Builds six mask values from the low 42 bits of the key, seven bits each, highest
                // group first: i = 0 reads bits 35 to 41 and i = 5 reads bits 0 to 6.
                for(int i = 0; i < mask.length; ++i) {
                    // Subtraction wraps modulo 128: a group value of 3 with offset 5 gives -2,
                    // corrected to 126.
                    int value = (int)(key >>> 7 * (5 - i) & 127L) - offset;
                    mask[i] = value < 0 ? value + 128 : value;
                }

                char[] chars = ((String)encoded).toCharArray();

                // Each char is XORed with the mask values in turn, cycling every six chars.
                for(int i = 0; i < chars.length; ++i) {
                    int bits = mask[i % mask.length];
                    // A zero mask value stops decoding, leaving that char and all later ones as
                    // stored.
                    if(bits == 0) {
                        break;
                    }

                    chars[i] = ((char)(chars[i] ^ bits));
                }

                // The decoded text goes to names while cache keeps its String, so the resolve
                // methods still see the cell as unresolved and will parse names[index].
                names[index] = new String(chars);
                return index;
            }
        }
    }

    // Runs on the first call through a site set up by bootstrap, receiving every call argument in
    // one array. It links the real member, points the site at it for all later calls and answers
    // this first call itself.
    private static Object invokeLinked(final Lookup lookup, final MutableCallSite site, final String kind, final MethodType type, final Object[] arguments) {
        // The last argument must be the boxed long key; any other last argument makes this cast
        // fail.
        long key = ((Long)arguments[arguments.length - 1]).longValue();

        try {
            MethodHandle handle = linkMethodHandle(lookup, site, kind, type, key);
            // After this, later calls on the site run the direct handle with casts only, bypassing
            // this method.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // The handle already ignores the trailing key, so spreading the whole argument array
            // matches its parameter count.
            return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        } catch (Throwable failure) {
            // Rethrows the original throwable unchanged, including checked exceptions from the
            // target, instead of wrapping it.
            throw sneakyThrow(failure);
        }
    }

    // The cast to the type variable T is erased, so any Throwable, checked or not, is thrown as
    // is. The declared RuntimeException return only lets callers write "throw sneakyThrow(...)".
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Marks cells 0, 2, 3 and 4 as unresolved with String entries. Cell 1 is preset to the
    // primitive int class with its text already in names, so a key for cell 1 resolves without
    // Class.forName.
    private static void initTables() {
        cache[0] = "";
        cache[1] = Integer.TYPE;
        names[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    // Calling this static method first initializes the class if needed, so the three lists exist
    // before they are passed to ProviderRegistry.register.
    static void registerTargets() {
        ProviderRegistry.register(defaultTargets);
        ProviderRegistry.register(primaryTargets);
        ProviderRegistry.register(secondaryTargets);
    }

    // Creates a mutable site whose first target forwards to a handle of invokeLinked's type,
    // passing this site so that handle can relink it. Any failure is rethrown as a
    // RuntimeException naming the call site name and type.
    private static CallSite bootstrap(Lookup lookup, String kind, MethodType type) {
        MutableCallSite target = new MutableCallSite(type);

        try {
            // The four leading values are bound into the handle, and asCollector gathers all of
            // the site's own arguments into the trailing Object[].
            MethodHandle mh = MethodHandles.insertArguments(invokeLinkedHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, target, kind, type);
            // Adapts the collector's Object-typed arguments and result to the site's exact type,
            // as setTarget requires.
            mh = MethodHandles.explicitCastArguments(mh, type);
            target.setTarget(mh);
            return target;
        } catch (Exception e) {
            StringBuilder message = new StringBuilder();
            message.append("").append(" : ").append(kind).append(" : ").append(type.toString());
            throw new RuntimeException(message.toString(), e);
        }
    }

    // Resolves the key's cell to a Field, parsing the entry once and caching the result in place
    // of the String. At each class up the superclass chain it checks that class's declared fields,
    // then its interfaces depth-first, before moving to the superclass.
    static private Field resolveField(final long key) {
        final int index = decodeCell(key);
        final Object cached = cache[index];
        if(!(cached instanceof String)) {
            return (Field)cached;
        } else {
            // entry: owner key, name and field type key, separated by '\b'
            String entry = names[index];
            int end = entry.indexOf(8);
            Class owner = resolveClass(Long.parseLong(entry.substring(0, end), 36));
            int start = end + 1;
            end = entry.indexOf(8, start);
            String name = entry.substring(start, end);
            start = end + 1;
            // Unlike method entries, the field type key runs to the end of the entry, with no
            // trailing separator.
            end = entry.length();
            Class fieldType = resolveClass(Long.parseLong(entry.substring(start, end), 36));
            Class current = owner;

            Field field;
            while(true) {
                field = findDeclaredField(current, name, fieldType);
                if(field != null) {
                    cache[index] = field;
                    return field;
                }
                Class[] interfaces = current.getInterfaces();
                if(interfaces != null) {
                    for(int i = 0; i < interfaces.length; ++i) {
                        field = findFieldInHierarchy(interfaces[i], name, fieldType);
                        if(field != null) {
                            cache[index] = field;
                            return field;
                        }
                    }
                }
                if(current.getName().equals("java.lang.Object")) {
                    break;
                }
                current = current.getSuperclass();
                if(current == null) {
                    // A null superclass is replaced by the class from a fixed key, and the walk
                    // continues from there until java.lang.Object is checked.
                    current = resolveClass(241244454230223L);
                }
            }

            StringBuffer message = new StringBuffer();
            message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
            throw new RuntimeException(message.toString());
        }
    }

    // Returns the string for a slot and key through the (int, long) String call site kept in
    // LinkageCell slot 4. The site is made on first use by bootstrapHandle; the site, or the
    // LinkageError from making it, is stored in the slot. A stored error is rethrown on every
    // later call, so linking is not retried.
    private static String lookupString3(final int slot, final long key) {
        LinkageCell cell = LinkageCell.cells.get(4);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(4, LinkageCell.bind(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError failure) {
                cell = LinkageCell.keep(4, null, failure);
            }
        }
        try {
            // invokeExact needs the call's type to be exactly (int, long) String; the String cast
            // supplies the return type.
            return (String)((CallSite)cell.get()).getTarget().invokeExact(slot, key);
        } catch (Throwable failure) {
            // LinkageCell.pass rethrows the throwable unchanged, the same way sneakyThrow does.
            throw LinkageCell.pass(failure);
        }
    }

    // Finds, once, a static handle of this class with the (Lookup, String, MethodType) CallSite
    // shape that bind invokes, and keeps it or its failure in slot 1.
    private static MethodHandle bootstrapHandle() {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(CallSiteLinker30.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException failure) {
                // Reflective failures become the matching LinkageError so the cell can store and
                // rethrow them like other linkage errors.
                cell = LinkageCell.keep(1, null, LinkageCell.toError(failure));
            } catch (LinkageError failure) {
                cell = LinkageCell.keep(1, null, failure);
            }
        }
        return (MethodHandle)cell.get();
    }

    // The parameter list of a call site bootstrap: lookup, site name and site type.
    private static MethodType bootstrapType() {
        Class[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    // The type of every string call site: int slot and long key in, String out.
    private static MethodType stringType() {
        Class[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    // Same as lookupString3, using the call site kept in slot 2.
    private static String lookupString1(final int slot, final long key) {
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(2, LinkageCell.bind(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError failure) {
                cell = LinkageCell.keep(2, null, failure);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(slot, key);
        } catch (Throwable failure) {
            throw LinkageCell.pass(failure);
        }
    }

    // Same as lookupString3, using the call site kept in slot 3.
    private static String lookupString2(final int slot, final long key) {
        LinkageCell cell = LinkageCell.cells.get(3);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(3, LinkageCell.bind(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError failure) {
                cell = LinkageCell.keep(3, null, failure);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(slot, key);
        } catch (Throwable failure) {
            throw LinkageCell.pass(failure);
        }
    }

    // Same as lookupString3, using the call site kept in slot 0.
    private static String lookupString0(final int slot, final long key) {
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(0, LinkageCell.bind(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError failure) {
                cell = LinkageCell.keep(0, null, failure);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(slot, key);
        } catch (Throwable failure) {
            throw LinkageCell.pass(failure);
        }
    }

    // Same as lookupString3, using the call site kept in slot 8.
    private static String lookupString7(final int slot, final long key) {
        LinkageCell cell = LinkageCell.cells.get(8);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(8, LinkageCell.bind(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError failure) {
                cell = LinkageCell.keep(8, null, failure);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(slot, key);
        } catch (Throwable failure) {
            throw LinkageCell.pass(failure);
        }
    }

    // Same as lookupString3, using the call site kept in slot 7.
    private static String lookupString6(final int slot, final long key) {
        LinkageCell cell = LinkageCell.cells.get(7);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(7, LinkageCell.bind(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError failure) {
                cell = LinkageCell.keep(7, null, failure);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(slot, key);
        } catch (Throwable failure) {
            throw LinkageCell.pass(failure);
        }
    }

    // Same as lookupString3, using the call site kept in slot 6.
    private static String lookupString5(final int slot, final long key) {
        LinkageCell cell = LinkageCell.cells.get(6);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(6, LinkageCell.bind(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError failure) {
                cell = LinkageCell.keep(6, null, failure);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(slot, key);
        } catch (Throwable failure) {
            throw LinkageCell.pass(failure);
        }
    }

    // Same as lookupString3, using the call site kept in slot 5.
    private static String lookupString4(final int slot, final long key) {
        LinkageCell cell = LinkageCell.cells.get(5);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(5, LinkageCell.bind(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError failure) {
                cell = LinkageCell.keep(5, null, failure);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(slot, key);
        } catch (Throwable failure) {
            throw LinkageCell.pass(failure);
        }
    }

    // Same as lookupString3, using the call site kept in slot 12.
    private static String lookupString11(final int slot, final long key) {
        LinkageCell cell = LinkageCell.cells.get(12);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(12, LinkageCell.bind(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError failure) {
                cell = LinkageCell.keep(12, null, failure);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(slot, key);
        } catch (Throwable failure) {
            throw LinkageCell.pass(failure);
        }
    }

    // Same as lookupString3, using the call site kept in slot 11.
    private static String lookupString10(final int slot, final long key) {
        LinkageCell cell = LinkageCell.cells.get(11);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(11, LinkageCell.bind(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError failure) {
                cell = LinkageCell.keep(11, null, failure);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(slot, key);
        } catch (Throwable failure) {
            throw LinkageCell.pass(failure);
        }
    }

    // Same as lookupString3, using the call site kept in slot 10.
    private static String lookupString9(final int slot, final long key) {
        LinkageCell cell = LinkageCell.cells.get(10);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(10, LinkageCell.bind(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError failure) {
                cell = LinkageCell.keep(10, null, failure);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(slot, key);
        } catch (Throwable failure) {
            throw LinkageCell.pass(failure);
        }
    }

    // Same as lookupString3, using the call site kept in slot 9.
    private static String lookupString8(final int slot, final long key) {
        LinkageCell cell = LinkageCell.cells.get(9);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(9, LinkageCell.bind(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError failure) {
                cell = LinkageCell.keep(9, null, failure);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(slot, key);
        } catch (Throwable failure) {
            throw LinkageCell.pass(failure);
        }
    }

    // Finds, once, a static handle of this class with invokeLinked's type, which bootstrap binds
    // into each new site's first target; the handle or its failure is kept in slot 13.
    private static MethodHandle invokeLinkedHandle() {
        LinkageCell cell = LinkageCell.cells.get(13);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(13, MethodHandles.lookup().findStatic(CallSiteLinker30.class, "", invokeLinkedType()), null);
            } catch (ReflectiveOperationException failure) {
                cell = LinkageCell.keep(13, null, LinkageCell.toError(failure));
            } catch (LinkageError failure) {
                cell = LinkageCell.keep(13, null, failure);
            }
        }
        return (MethodHandle)cell.get();
    }

    // Matches invokeLinked's signature: lookup, site, site name, site type and the collected
    // argument array, returning Object.
    private static MethodType invokeLinkedType() {
        Class[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    // One lazily built value, or the LinkageError that building it raised, kept in a shared slot
    // so the work or the failure happens only once per slot.
    private static final class LinkageCell {
        /**
         * Fourteen slots: 0 and 2 to 12 hold the string call sites, 1 the bootstrap handle and 13
         * the invokeLinked handle.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray(14);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first cell stored in a slot is kept, so when threads race, every caller gets
         * the winner's cell and any losing cell is dropped.
         */
        static LinkageCell keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new LinkageCell(value, error));
            return cells.get(slot);
        }

        /**
         * Rethrows the stored error each time instead of returning a value.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs a bootstrap with (lookup, name, type) and checks that it returned a CallSite whose
         * target has exactly the requested type. Errors pass through as is; any other throwable is
         * wrapped in a BootstrapMethodError.
         */
        static Object bind(MethodHandle bootstrap, Object... arguments) {
            try {
                Object linked = bootstrap.invokeWithArguments(arguments);
                if (!(linked instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType, so a site whose target type differs is
                // rejected before any call goes through it.
                if (!((CallSite)linked).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return linked;
            } catch (Error linkageFailure) {
                throw linkageFailure;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        /**
         * Runs a bootstrap whose first parameter must be Lookup and returns its result, converted
         * to the class given as arguments[2].
         */
        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through an identity handle for that class casts it, so an
                // incompatible result fails here and is wrapped in a BootstrapMethodError.
                return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error linkageFailure) {
                throw linkageFailure;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        /**
         * Turns a reflective exception into a LinkageError: its cause if that already is one,
         * otherwise IllegalAccessError, NoSuchMethodError or NoSuchFieldError by exception kind,
         * or IncompatibleClassChangeError for any other kind.
         */
        static LinkageError toError(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError)failure.getCause();
            }
            LinkageError linkageFailure = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                linkageFailure = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                linkageFailure = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                linkageFailure = new NoSuchFieldError(failure.getMessage());
            }
            // The new error's cause is the original exception's cause, or the exception itself
            // when it has none.
            linkageFailure.initCause(failure.getCause() == null ? failure : failure.getCause());
            return linkageFailure;
        }

        /**
         * Throws the given throwable unchanged, checked or not, because the cast to T is erased at
         * run time.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
