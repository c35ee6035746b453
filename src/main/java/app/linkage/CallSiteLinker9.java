/*
 * Resolves classes, methods and fields lazily from packed long keys and links them into dynamic
 * call sites. A key's top bits pick a slot in two parallel static caches. decodeSlot turns that
 * slot's scrambled descriptor into text once. resolveClass, resolveMethod and resolveField then
 * parse the text, search the class hierarchy and replace the cached string with the resolved
 * Class, Method or Field. bootstrap builds a MutableCallSite whose first call goes through
 * resolveHandle and then rebinds the site to a direct handle. Instances read list fields of a
 * target object through accessors chosen in the constructor, while CallSiteCell keeps lazily
 * linked handles and call sites in shared atomic cells.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

public class CallSiteLinker9 extends BaseLink {

    /**
     * Accessor for a single List field. It is assigned only when the cached config value exceeds
     * 13, so queryList relies on that constructor branch having run.
     */
    private FieldAccessor primaryAccessor;
    /**
     * Accessor read as an array of lists by fetchLists and fetchListArrays; it is assigned in both
     * constructor branches.
     */
    private final FieldAccessor accessor;

    /**
     * Resolution state per slot: a String entry means not yet resolved, and any other entry is the
     * resolved Class, Method or Field (slot 1 starts as the int primitive type). Indexes match
     * classNames.
     */
    private final static Object[] resolvedCache = new Object[5];
    /**
     * Decoded descriptor text per slot, filled by decodeSlot; a non-null entry marks the slot as
     * already decoded.
     */
    private final static String[] classNames = new String[5];

    static {
        // Fills the caches before any static resolver can run, because decodeSlot and the
        // resolvers index both arrays directly.
        initCaches();
    }

    // Decodes the slot from the packed key and unscrambles the cached descriptor string of that slot once.
    private static int decodeSlot(long key) {
        // The top 18 bits of the key are the slot index; keys must put a value from 0 to 4 there
        // or the array access throws.
        int slot = (int)(key >>> 46);

        // Already decoded slots return at once, so each slot is decoded at most once.
        if (classNames[slot] != null) {
            return slot;

        }

        // Slots already holding a non-String, such as a resolved member or a preset type, have
        // nothing to decode.
        Object test = resolvedCache[slot];
        if (!(test instanceof String)) {
            return slot;

        }

        int kick;

        // Bits 42 to 47 form a 6-bit selector, so every value from 0 to 63 maps to one offset
        // through this table, with 63 taking the default.
        switch ((int)(key >>> 42 & 0x3F)) {
            case 0:
                kick = 60;
                break;

            case 1:
                kick = 9;
                break;

            case 2:
                kick = 44;
                break;

            case 3:
                kick = 54;
                break;

            case 4:
                kick = 27;
                break;

            case 5:
                kick = 35;
                break;

            case 6:
                kick = 7;
                break;

            case 7:
                kick = 45;
                break;

            case 8:
                kick = 4;
                break;

            case 9:
                kick = 20;
                break;

            case 10:
                kick = 29;
                break;

            case 11:
                kick = 23;
                break;

            case 12:
                kick = 19;
                break;

            case 13:
                kick = 33;
                break;

            case 14:
                kick = 39;
                break;

            case 15:
                kick = 47;
                break;

            case 16:
                kick = 58;
                break;

            case 17:
                kick = 6;
                break;

            case 18:
                kick = 26;
                break;

            case 19:
                kick = 42;
                break;

            case 20:
                kick = 2;
                break;

            case 21:
                kick = 14;
                break;

            case 22:
                kick = 1;
                break;

            case 23:
                kick = 37;
                break;

            case 24:
                kick = 16;
                break;

            case 25:
                kick = 11;
                break;

            case 26:
                kick = 41;
                break;

            case 27:
                kick = 55;
                break;

            case 28:
                kick = 61;
                break;

            case 29:
                kick = 63;
                break;

            case 30:
                kick = 15;
                break;

            case 31:
                kick = 62;
                break;

            case 32:
                kick = 43;
                break;

            case 33:
                kick = 50;
                break;

            case 34:
                kick = 48;
                break;

            case 35:
                kick = 17;
                break;

            case 36:
                kick = 38;
                break;

            case 37:
                kick = 21;
                break;

            case 38:
                kick = 5;
                break;

            case 39:
                kick = 25;
                break;

            case 40:
                kick = 57;
                break;

            case 41:
                kick = 32;
                break;

            case 42:
                kick = 18;
                break;

            case 43:
                kick = 34;
                break;

            case 44:
                kick = 40;
                break;

            case 45:
                kick = 10;
                break;

            case 46:
                kick = 3;
                break;

            case 47:
                kick = 49;
                break;

            case 48:
                kick = 36;
                break;

            case 49:
                kick = 8;
                break;

            case 50:
                kick = 28;
                break;

            case 51:
                kick = 13;
                break;

            case 52:
                kick = 24;
                break;

            case 53:
                kick = 56;
                break;

            case 54:
                kick = 59;
                break;

            case 55:
                kick = 53;
                break;

            case 56:
                kick = 46;
                break;

            case 57:
                kick = 22;
                break;

            case 58:
                kick = 12;
                break;

            case 59:
                kick = 52;
                break;

            case 60:
                kick = 51;
                break;

            case 61:
                kick = 0;
                break;

            case 62:
                kick = 30;
                break;

            default:
                kick = 31;
                break;

        }

        // Six 7-bit groups are taken from the low 42 bits of the key, highest group first, and
        // each is shifted down by the selected offset.
        int[] keys = new int[6];

        for (int i = 0; i < keys.length; ++i) {
            // The subtraction wraps modulo 128: a group value of 5 with an offset of 9 gives -4,
            // which becomes 124.
            int s = (int)((key) >>> (7 * (keys.length - i - 1)) & 0x7F) - kick;
            if (s < 0) {
                s += 128;

            }

            keys[i] = s;

        }

        char[] chars = ((String)test).toCharArray();

        for (int i = 0; i < chars.length; ++i) {
            int k = keys[i % keys.length];
            // A zero entry ends the XOR pass early and leaves the remaining characters as they
            // are.
            if (k == 0) break;

            // Keys repeat every six characters, so the character at index 7 is XORed with keys[1].
            chars[i] ^= k;

        }

        // The decoded text is stored for the slot; the String in resolvedCache stays until a
        // resolver replaces it.
        classNames[slot] = new String(chars);
        return slot;

    }

    /**
     * Static bridge so other code can reach the private fetchLists of a given instance.
     */
    static List[] callFetchLists(CallSiteLinker9 linker, Object target) {
        return linker.fetchLists(target);
    }

    /**
     * Reads the accessor's value on the target as a List array; unlike fetchListArrays it has no
     * null or failure guard.
     */
    private List[] fetchLists(Object t) {
        return (List[])accessor.getObjectArray(t);

    }

    /**
     * Slots 0, 2, 3 and 4 start as strings and are resolved lazily. Slot 1 is preset with both a
     * resolved type and a name, so decodeSlot returns it untouched.
     */
    private static void initCaches() {
        resolvedCache[0] = "";
        resolvedCache[1] = Integer.TYPE;
        classNames[1] = "java/lang/Integer";
        resolvedCache[2] = "";
        resolvedCache[3] = "";
        resolvedCache[4] = "";

    }

    /**
     * Bootstrap for a dynamic call site of the given type. The initial target packs all arguments
     * into an Object[], prepends lookup, site, name and type, and calls the handle from
     * bootstrapMethodHandle. That handle's method type is (Lookup, MutableCallSite, String,
     * MethodType, Object[])Object, the same shape as bootstrapInvoke.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);

        try {
            MethodHandle collector = bootstrapMethodHandle().asCollector(Object[].class, type.parameterCount());
            MethodHandle bound = MethodHandles.insertArguments(collector, 0, new Object[]{lookup, site, name, type});
            // explicitCastArguments adapts the Object-typed collector back to the site's exact
            // type, which setTarget requires.
            site.setTarget(MethodHandles.explicitCastArguments(bound, type));
            return site;

        } catch (Exception e) {
            // Any failure while building the site is wrapped with the call-site name and type for
            // context.
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);

        }

    }

    /**
     * Maps the first character of the name to a lookup kind and returns a handle for the member
     * resolved from the key. An extra ignored long parameter is appended so the handle still
     * accepts the trailing key argument.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
        char kind = name.charAt(0);
        Method method = null;
        Field field = null;
        Object handle = null;

        MethodHandle result;
        try {
            // Codes 162, 85, 115 and 65 select field access (getter, setter, static getter and
            // static setter, in that order); every other code resolves a method.
            if (kind != 162 && kind != 85 && kind != 115 && kind != 65) {
                method = resolveMethod(key);
                Class methodOwner = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                // Code 75 means a virtual call and 106 a static call; anything else becomes a
                // special call with the declaring class as the caller.
                if (kind == 75) {
                    handle = lookup.findVirtual(methodOwner, methodName, methodType);

                } else if (kind == 106) {
                    handle = lookup.findStatic(methodOwner, methodName, methodType);

                } else {
                    handle = lookup.findSpecial(methodOwner, methodName, methodType, methodOwner);

                }
            } else {
                field = resolveField(key);
                Class fieldOwner = field.getDeclaringClass();
                String fieldName = field.getName();
                Class fieldType = field.getType();
                if (kind == 162) {
                    handle = lookup.findGetter(fieldOwner, fieldName, fieldType);

                } else if (kind == 85) {
                    handle = lookup.findSetter(fieldOwner, fieldName, fieldType);

                } else if (kind == 115) {
                    handle = lookup.findStaticGetter(fieldOwner, fieldName, fieldType);

                } else {
                    handle = lookup.findStaticSetter(fieldOwner, fieldName, fieldType);

                }
            }

            // The dropped long sits at the last position, so the call site's final parameter must
            // be the long key, matching bootstrapInvoke reading it from the last element of args.
            result = MethodHandles.dropArguments((MethodHandle)handle, type.parameterCount() - 1, new Class[] {Long.TYPE});
            return result;

        } catch (Exception e) {
            // The message names the exception class and the member resolved so far, or " null "
            // when resolution itself failed; the original exception survives only as text.
            StringBuilder message = new StringBuilder();
            message.append(e.getClass().getName());
            message.append(" : ").append(field != null?field.toString():(method != null?method.toString():" null ")).append(" : ").append(e.toString());
            throw new RuntimeException(message.toString());

        }

    }

    /**
     * Reads the single List field through primaryAccessor.
     */
    public List queryList(Object target) {
        return (List)primaryAccessor.getObject(target);

    }

    /**
     * Depth-first search: the type's own declared methods come first, then each superinterface in
     * declaration order, recursively. Returns the first match or null.
     */
    private static Method findInHierarchy(Class type, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method method = findDeclaredMethod(type, name, returnType, paramCount, paramTypes);
        if (method != null) {
            return method;

        } else {
            Class[] interfaces = type.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    method = findInHierarchy(interfaces[i], name, returnType, paramCount, paramTypes);
                    if (method != null) {
                        return method;

                    }
                }
            }

            return null;

        }

    }

    /**
     * Name, return type and parameter types are matched by identity on Class objects. An override
     * with a covariant return type, or an overload with different types, does not match.
     */
    private static Method findDeclaredMethod(Class type, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method[] methods = type.getDeclaredMethods();
        int index = 0;

        Method method;
        for (int count = methods.length; index < count; ++index) {
            method = methods[index];
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == paramCount) {
                    int i = 0;

                    // Walks the parameters until a mismatch breaks out to the next candidate;
                    // reaching paramCount means all parameters matched.
                    while (true) {
                        if (i >= paramCount) {
                            return method;

                        }

                        if (parameterTypes[i] != paramTypes[i]) {
                            break;

                        }

                        ++i;

                    }

                }
            }
        }

        return null;

    }

    /**
     * Resolves the method named by the slot's descriptor and caches the Method in resolvedCache,
     * so later calls return it directly.
     */
    private static Method resolveMethod(long key) {
        int slot = decodeSlot(key);
        Object cached = resolvedCache[slot];
        if (cached instanceof String) {
            String descriptor = classNames[slot];
            // Descriptor fields are separated by character code 8: the owner key, the name, one
            // key per parameter and finally the return-type key, each followed by a separator.
            // Class keys are base-36 numbers passed to resolveClass.
            int ownerEnd = descriptor.indexOf(8);

            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, ownerEnd), 36));
            int nameEnd = descriptor.indexOf(8, ownerEnd + 1);
            String name = descriptor.substring(ownerEnd + 1, nameEnd);
            int paramCount = -1;

            int pos;
            // Counts separators from the one ending the name onward. With one parameter there are
            // three (after the name, the parameter and the return type), so the count reaches 2
            // and the next line turns it into 1.
            for (pos = nameEnd; pos > -1; pos = descriptor.indexOf(8, pos + 1)) {
                ++paramCount;

            }

            paramCount = paramCount - 1;
            Class[] paramTypes = new Class[paramCount];
            pos = nameEnd + 1;
            Class returnType = null;

            // Reads paramCount + 1 keys; the last one read stays in returnType and the earlier
            // ones fill paramTypes.
            for (int i = 0; i < paramCount + 1; ++i) {
                int end = descriptor.indexOf(8, pos);
                returnType = resolveClass(Long.parseLong(descriptor.substring(pos, end), 36));
                if (i < paramCount) {
                    paramTypes[i] = returnType;

                }

                pos = end + 1;

            }

            // First pass: the declared methods of the owner and of each superclass up to
            // java.lang.Object.
            Class current = owner;
            Method found;
            while (true) {
                found = findDeclaredMethod(current, name, returnType, paramCount, paramTypes);
                if (found != null) {
                    resolvedCache[slot] = found;
                    return found;

                }

                if (current.getName().equals("java.lang.Object")) {
                    break;

                }

                current = current.getSuperclass();
                // A null superclass occurs for interfaces and primitives. In that case a class is
                // resolved from a fixed key and this pass stops.
                if (current == null) {
                    resolveClass(250346011239249L);
                    break;

                }
            }

            // Second pass: the interfaces of the owner and of each of its superclasses, searched
            // recursively.
            current = owner;

            Class[] interfaces;
            while (true) {
                if ((interfaces = current.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        found = findInHierarchy(interfaces[i], name, returnType, paramCount, paramTypes);
                        if (found != null) {
                            resolvedCache[slot] = found;
                            return found;

                        }
                    }
                }

                if (current.getName().equals("java.lang.Object")) {
                    break;

                }

                Class parent = current.getSuperclass();
                // Where the superclass is null, the walk continues with the class from the fixed
                // key; reaching java.lang.Object ends the loop.
                current = parent != null?parent:resolveClass(250346011239249L);
            }

            // When neither pass finds a match, the error reports the owner, return type, name and
            // parameter list.
            StringBuffer message = new StringBuffer();
            message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

            for (pos = 0; pos < paramCount; ++pos) {
                message.append(paramTypes[pos].getName());
                if (pos + 1 < paramCount) {
                    message.append(", ");

                }
            }

            message.append(')');
            throw new RuntimeException(message.toString());

        } else {
            return (Method)cached;

        }

    }

    /**
     * Returns an empty array instead of reading when the target or accessor is missing or the
     * accessor has failed. A RenderException is rethrown unchanged.
     */
    private List[][] fetchListArrays(Object t) {
        try {
            if (t != null && accessor != null && !accessor.isFailed()) {
                return (List[][])accessor.getObjectArray(t);

            } else {
                return new List[0][];

            }
        } catch (RenderException e) {
            throw passThrough(e);

        }

    }

    /**
     * First-call path of a site built by bootstrap. It resolves the handle from the trailing Long
     * key and rebinds the site so later calls skip this method. It then runs the current call with
     * the same arguments.
     */
    private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
        try {
            Long key = (Long)args[args.length - 1];
            MethodHandle handle = resolveHandle(lookup, site, name, type, key.longValue());
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // asSpreader expands args back into positional parameters, because the handle is not
            // Object[]-typed.
            return handle.asSpreader(Object[].class, args.length).invoke(args);

        } catch (Throwable thrown) {
            // Rethrows whatever the target threw, checked or not, without wrapping it.
            throw rethrowUnchecked(thrown);

        }

    }

    /**
     * Resolves the field named by the slot's descriptor: owner key, name and type key, separated
     * by code 8, with the type key running to the end of the text.
     */
    private static Field resolveField(long key) {
        int slot = decodeSlot(key);
        Object cached = resolvedCache[slot];
        if (cached instanceof String) {
            String descriptor = classNames[slot];
            int ownerEnd = descriptor.indexOf(8);
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, ownerEnd), 36));
            int nameEnd = descriptor.indexOf(8, ownerEnd + 1);
            String name = descriptor.substring(ownerEnd + 1, nameEnd);
            Class fieldType = resolveClass(Long.parseLong(descriptor.substring(nameEnd + 1), 36));
            Class current = owner;

            Class[] interfaces;
            // At each level the class's declared fields are checked first, then its interfaces
            // recursively, then the walk moves to the superclass. Reaching java.lang.Object
            // without a match throws.
            while (true) {
                Field found;
                if ((found = findDeclaredField(current, name, fieldType)) != null) {
                    resolvedCache[slot] = found;
                    return found;
                }

                if ((interfaces = current.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        found = findFieldInHierarchy(interfaces[i], name, fieldType);
                        if (found != null) {
                            resolvedCache[slot] = found;
                            return found;
                        }
                    }
                }

                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer message = new StringBuffer();
                    message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
                    throw new RuntimeException(message.toString());
                }

                current = current.getSuperclass();
                if (current == null) {
                    // A null superclass falls back to the class from the fixed key, the same rule
                    // as in resolveMethod.
                    current = resolveClass(250346011239249L);
                }
            }
        }

        // Slots that are already resolved return the cached Field.
        return (Field)cached;
    }

    /**
     * Same depth-first interface search as findInHierarchy, but for fields.
     */
    private static Field findFieldInHierarchy(Class type, String name, Class fieldType) {
        Field field = findDeclaredField(type, name, fieldType);
        if (field != null) {
            return field;
        } else {
            Class[] interfaces = type.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    field = findFieldInHierarchy(interfaces[i], name, fieldType);
                    if (field != null) {
                        return field;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Matches by name and by exact type identity.
     */
    private static Field findDeclaredField(Class type, String name, Class fieldType) {
        Field[] fields = type.getDeclaredFields();
        int index = 0;

        for(int count = fields.length; index < count; ++index) {
            Field field = fields[index];
            if (field.getName().equals(name) && field.getType() == fieldType) {
                return field;
            }
        }

        return null;
    }

    /**
     * Identity helper that lets callers write throw passThrough(e).
     */
    private static RenderException passThrough(RenderException renderException) {
        return renderException;
    }

    /**
     * The link type comes from Constants.LIST_LINK_TYPE. The cached config value picks which field
     * names are linked and whether primaryAccessor is set.
     */
    public CallSiteLinker9() {
        super(Constants.LIST_LINK_TYPE);
        if (Config3.getCachedValue() > 13) {
            this.primaryAccessor = this.fieldLinkTyped(stringSite0(9148, 293556177447380L), true, List.class);
            this.accessor = this.fieldLinkByName(stringSite1(9149, 293556177447380L), true, stringSite2(9150, 293556177447380L));
        } else {
            this.accessor = this.fieldLinkByName(stringSite3(9151, 293556177447380L), true, stringSite4(9152, 293556177447380L));
        }

    }

    /**
     * Static bridge to fetchListArrays.
     */
    static List[][] callArrays(CallSiteLinker9 linker, Object target) {
        return linker.fetchListArrays(target);

    }

    /**
     * Loads the class for the slot through Class.forName the first time and caches it. Non-String
     * entries, such as preset primitive types, are returned as they are.
     */
    private static Class resolveClass(long key) {
        int slot = decodeSlot(key);
        Object cached = resolvedCache[slot];

        try {
            Class type;
            if (cached instanceof String) {
                type = Class.forName(classNames[slot]);
                resolvedCache[slot] = type;
                return type;

            }
        } catch (Exception e) {
            // Only the exception text survives; the original exception is not attached as the
            // cause.
            throw new RuntimeException(e.toString());

        }

        return (Class)cached;

    }

    /**
     * An erased generic throw lets a checked Throwable escape without a throws clause. The
     * declared return type lets callers write throw rethrowUnchecked(t).
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;

    }

    /**
     * Holds a lazily computed value or the LinkageError raised while computing it.
     */
    private static final class CallSiteCell {
        /**
         * Seven shared cells: cell 0 holds the bootstrap handle, cell 2 the site bootstrap handle,
         * and cells 1, 3, 4, 5 and 6 one call site each for the stringSite methods.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray(7);
        final Object value;
        final LinkageError error;
        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;

        }

        /**
         * compareAndSet against null means the first stored cell wins when threads race. Every
         * caller gets back the stored cell, not necessarily its own.
         */
        static CallSiteCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, (CallSiteCell)null, new CallSiteCell(value, error));
            return (CallSiteCell)cells.get(cell);

        }

        /**
         * A stored failure is rethrown on every access, so a failed link stays failed.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;

            } else {
                return this.value;

            }

        }

        /**
         * Calls a bootstrap with (lookup, name, type) and checks that it returned a CallSite whose
         * target type equals the requested type in arguments[2]. Errors pass through, and other
         * throwables become BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();

                } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();

                } else {
                    return made;

                }
            } catch (Error error) {
                throw error;

            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);

            }

        }

        /**
         * Runs a bootstrap whose first parameter is a Lookup and returns its result cast through
         * an identity handle of the class in arguments[2]. Other bootstrap shapes fail with
         * BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));

                } else {
                    throw new BootstrapMethodError();

                }
            } catch (Error error) {
                throw error;

            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);

            }

        }

        /**
         * Maps a reflective exception to the matching LinkageError. A LinkageError cause is
         * returned as is; otherwise access, missing-method and missing-field exceptions map to
         * their Error forms, and anything else to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();

            } else {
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

                // The cause is the exception's own cause when present, else the exception itself.
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return (LinkageError)error;

            }

        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;

        }

    }

    /**
     * Looks up the static method of type bootstrapMethodType on this class once and caches it in
     * cell 0. A lookup failure is stored and rethrown on each call.
     */
    private static MethodHandle bootstrapMethodHandle() {
        CallSiteCell linked = (CallSiteCell) CallSiteCell.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(0, MethodHandles.lookup().findStatic(CallSiteLinker9.class, "", bootstrapMethodType()), (LinkageError)null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCell.keep(0, (Object)null, CallSiteCell.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(0, (Object)null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapMethodType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Links its own call site in cell 1 on first use, then invokes its target with the id and key.
     * invokeExact needs the target to be exactly (int, long)String, which site checks against
     * stringSiteType.
     */
    private static String stringSite0(int id, long key) {
        CallSiteCell linked = (CallSiteCell) CallSiteCell.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(1, CallSiteCell.site(siteBootstrapHandle(), new Object[]{MethodHandles.lookup(), "", stringSiteType()}), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(1, (Object)null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Same lazy pattern in cell 2, for the handle that creates the string call sites.
     */
    private static MethodHandle siteBootstrapHandle() {
        CallSiteCell linked = (CallSiteCell)CallSiteCell.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(2, MethodHandles.lookup().findStatic(CallSiteLinker9.class, "", siteBootstrapType()), (LinkageError)null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCell.keep(2, (Object)null, CallSiteCell.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(2, (Object)null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType siteBootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType stringSiteType() {
        Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same as stringSite0 but with its own call site in cell 3, so each caller is linked
     * independently.
     */
    private static String stringSite1(int id, long key) {
        CallSiteCell linked = (CallSiteCell)CallSiteCell.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(3, CallSiteCell.site(siteBootstrapHandle(), new Object[]{MethodHandles.lookup(), "", stringSiteType()}), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(3, (Object)null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Same pattern with its own call site in cell 4.
     */
    private static String stringSite2(int id, long key) {
        CallSiteCell linked = (CallSiteCell)CallSiteCell.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(4, CallSiteCell.site(siteBootstrapHandle(), new Object[]{MethodHandles.lookup(), "", stringSiteType()}), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(4, (Object)null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Same pattern with its own call site in cell 5.
     */
    private static String stringSite3(int id, long key) {
        CallSiteCell linked = (CallSiteCell)CallSiteCell.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(5, CallSiteCell.site(siteBootstrapHandle(), new Object[]{MethodHandles.lookup(), "", stringSiteType()}), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(5, (Object)null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Same pattern with its own call site in cell 6.
     */
    private static String stringSite4(int id, long key) {
        CallSiteCell linked = (CallSiteCell)CallSiteCell.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(6, CallSiteCell.site(siteBootstrapHandle(), new Object[]{MethodHandles.lookup(), "", stringSiteType()}), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(6, (Object)null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

}
