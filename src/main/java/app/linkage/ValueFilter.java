/*
 * Keeps a list of string values and a match mode behind fluent mutators that return the subtype T,
 * and can be built empty, from a list, or from a JSON object. The rest of the class is a static
 * linking layer. Packed long ids select slots of a shared table whose String entries are
 * deciphered into names on first use and then replaced by the resolved Class, Field or Method.
 * createCallSite builds a MutableCallSite whose first call goes through invokeLinked, which
 * resolves a handle for the member named by the trailing long argument and installs it as the
 * site's new target. CallLinkage caches lazily built handles and call sites in four atomic slots
 * and keeps any linkage error for rethrow.
 */
package app.linkage;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Needed for the (T) this casts in the fluent setters and for the casts inside the generic rethrow
 * helpers.
 */
@SuppressWarnings("unchecked")
public abstract class ValueFilter<T extends ValueFilter<T>> implements Filter3<T> {

    /**
     * getValues hands out this same list, so callers see and can change the filter's state through
     * it.
     */
    private List<String> values = new ArrayList<>();
    /**
     * Shared by every instance; a slot holds a String while unresolved and the resolved Class,
     * Field or Method afterwards. Only five slots exist, so a packed id whose index is 5 or more
     * throws ArrayIndexOutOfBoundsException.
     */
    private static final Object[] resolved = new Object[5];
    /**
     * Deciphered text per slot, filled by decodeIndex; a non-null entry marks the slot as already
     * deciphered.
     */
    private static final String[] names = new String[5];
    /**
     * Used by the no-argument constructor; the other constructors overwrite it.
     */
    private MatchMode matchMode = MatchMode.EQUALS;

    static {
        // Runs before any static lookup, so the table is populated before the first decodeIndex
        // call.
        initResolved();
    }

    /**
     * Returns its argument unchanged; the JSON constructor rethrows RenderException through it.
     */
    private static RenderException unwrap(RenderException exception) {
        return exception;
    }

    /**
     * Resolves a field from its packed id: owner id, field name and type id,
     * separated by char 8, ids in base 36.
     */
    private static Field findField(final long note) {
        // After this call names[index] holds deciphered text; an entry that is still a String
        // means the field has not been resolved yet.
        int index = decodeIndex(note);
        Object entry = resolved[index];
        if (entry instanceof String) {
            String spec = names[index];
            int start = spec.indexOf(8);
            // The owner segment is parsed as a base-36 long and fed back to loadClass as another
            // packed id, so it resolves through the same table.
            Class owner = loadClass(Long.parseLong(spec.substring(0, start), 36));
            start++;
            int end = spec.indexOf(8, start);
            String fieldName = spec.substring(start, end);
            end++;
            Class fieldType = loadClass(Long.parseLong(spec.substring(end), 36));
            // Search order per class: its declared fields, then its interfaces depth-first, then
            // its superclass.
            Class current = owner;

            while (true) {
                Field field = findDeclaredField(current, fieldName, fieldType);
                if (field != null) {
                    // Caching the Field over the String lets later calls skip the parsing and the
                    // hierarchy walk.
                    resolved[index] = field;
                    return field;
                }

                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Field inherited = findFieldIn(interfaces[i], fieldName, fieldType);
                        if (inherited != null) {
                            resolved[index] = inherited;
                            return inherited;
                        }
                    }
                }

                // Reaching Object without a match ends the search with an exception naming owner,
                // type and field.
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer message = new StringBuffer();
                    message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(message.toString());
                }

                current = current.getSuperclass();
                // getSuperclass returns null for interfaces and primitives; the walk then
                // continues from the class that loadClass returns for a fixed packed id.
                if (current == null) {
                    current = loadClass(239527476102150L);
                }
            }
        }

        // A slot already resolved to another kind of member would make this cast throw
        // ClassCastException.
        return (Field) entry;
    }

    /**
     * Resolves a method from its packed id: owner id, method name, then the
     * parameter type ids and the return type id, each terminated by char 8.
     */
    private static Method findMethod(final long note) {
        int index = decodeIndex(note);
        Object entry = resolved[index];
        if (entry instanceof String) {
            String spec = names[index];
            int start = spec.indexOf(8);
            Class owner = loadClass(Long.parseLong(spec.substring(0, start), 36));
            start++;
            int nameEnd = spec.indexOf(8, start);
            String methodName = spec.substring(start, nameEnd);
            // Counts the char-8 terminators after the method name. For segments owner, name, c, d,
            // e each followed by char 8, the loop runs four times and stops at -1, leaving
            // typeCount 3.
            int typeCount = -1;
            int position = nameEnd;

            do {
                typeCount++;
                position++;
            } while ((position = spec.indexOf(8, position)) > -1);

            int paramCount;
            // The last type id is the return type, so the example above gives paramCount 2 with c
            // and d as parameters.
            Class[] paramTypes = new Class[paramCount = typeCount - 1];
            Class returnType = null;
            int typeStart = nameEnd + 1;

            for (int i = 0; i < typeCount; i++) {
                int typeEnd = spec.indexOf(8, typeStart);
                // Every parsed class is written here, so after the loop returnType holds the last
                // id, the return type.
                returnType = loadClass(Long.parseLong(spec.substring(typeStart, typeEnd), 36));
                if (i < paramCount) {
                    paramTypes[i] = returnType;
                }

                typeStart = typeEnd + 1;
            }

            // First pass: methods declared directly by the owner and each superclass, up to
            // Object.
            Class current = owner;

            while (true) {
                Method method = findDeclaredMethod(current, methodName, returnType, paramCount, paramTypes);
                if (method != null) {
                    resolved[index] = method;
                    return method;
                }

                if (current.getName().equals("java.lang.Object")) {
                    break;
                }

                if ((current = current.getSuperclass()) == null) {
                    loadClass(239527476102150L);
                    break;
                }
            }

            // Second pass: the interfaces of each class in the superclass chain, each searched
            // depth-first.
            Class searched = owner;

            while (true) {
                Class[] interfaces;
                if ((interfaces = searched.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method method = findMethodIn(interfaces[i], methodName, returnType, paramCount, paramTypes);
                        if (method != null) {
                            resolved[index] = method;
                            return method;
                        }
                    }
                }

                if (searched.getName().equals("java.lang.Object")) {
                    break;
                }

                if ((searched = searched.getSuperclass()) == null) {
                    searched = loadClass(239527476102150L);
                }
            }

            // The message lists owner, return type, name and the comma-separated parameter types.
            StringBuffer message = new StringBuffer();
            message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');

            int i = 0;
            while (i < paramCount) {
                message.append(paramTypes[i].getName());
                if (++i < paramCount) {
                    message.append(", ");
                }
            }

            message.append(')');
            throw new RuntimeException(message.toString());
        }

        return (Method) entry;
    }

    /**
     * Has the bootstrap shape (Lookup, String, MethodType) returning CallSite. The site starts
     * with a target that routes into invokeLinked and is relinked on its first call.
     */
    private static CallSite createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            // The collector packs all call arguments into one Object[]; binding lookup, site, name
            // and type in front leaves the Object[] parameter, and the explicit cast adapts the
            // result to the site's exact type.
            MethodHandle invoker = invokerHandle()
                    .asCollector(Object[].class, type.parameterCount());
            invoker = MethodHandles.insertArguments(invoker, 0, lookup, callSite, name, type);
            invoker = MethodHandles.explicitCastArguments(invoker, type);
            callSite.setTarget(invoker);
        } catch (Exception e) {
            // Any failure while building the target is wrapped with the site's name and type.
            throw new RuntimeException(" : " + name + " : " + type.toString(), e);
        }
        return callSite;
    }

    // The last argument of every linked call is the packed member id.
    private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, Object[] args) {
        try {
            // The handle resolved here still accepts the trailing long, because resolveHandle
            // appends an ignored long parameter.
            MethodHandle handle = resolveHandle(lookup, callSite, name, type, ((Long) args[args.length - 1]).longValue());

            // Relinking makes later calls through this site go straight to the member instead of
            // resolving again.
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));

            // The first call is completed here by spreading the collected arguments back into the
            // new handle.
            return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable thrown) {
            // Rethrows whatever the member threw, checked or not, without wrapping.
            throw sneakyThrow(thrown);
        }
    }

    // The first char of the name selects the kind of access to link.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, long note) {
        // Four kinds select field access (getter, setter, static getter, static setter); 'Y'
        // selects a virtual call, 'ï' a static call, and any other char a special call with the
        // owner as caller.
        char kind = name.charAt(0);
        Field field = null;
        Method method = null;

        try {
            MethodHandle handle;
            if (kind != 'À' && kind != 'Ô' && kind != 'o' && kind != 'Í') {
                method = findMethod(note);
                Class owner = method.getDeclaringClass();
                String memberName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 'Y') {
                    handle = lookup.findVirtual(owner, memberName, methodType);
                } else if (kind == 'ï') {
                    handle = lookup.findStatic(owner, memberName, methodType);
                } else {
                    handle = lookup.findSpecial(owner, memberName, methodType, owner);
                }
            } else {
                field = findField(note);
                Class owner = field.getDeclaringClass();
                String memberName = field.getName();
                Class fieldType = field.getType();
                if (kind == 'À') {
                    handle = lookup.findGetter(owner, memberName, fieldType);
                } else if (kind == 'Ô') {
                    handle = lookup.findSetter(owner, memberName, fieldType);
                } else if (kind == 'o') {
                    handle = lookup.findStaticGetter(owner, memberName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, memberName, fieldType);
                }
            }

            // Appending an ignored long at the last position matches the handle to the call site,
            // which always passes the packed id as its final argument.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // Failures are reported with the exception class, the member found so far, and the
            // exception text.
            StringBuilder message = new StringBuilder();
            message.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(e.toString());
            throw new RuntimeException(message.toString());
        }
    }

    /**
     * Slot 1 starts already resolved, with its name preset, so decodeIndex returns early and
     * loadClass returns the Class directly; the other slots start as String entries.
     */
    private static void initResolved() {
        Object[] table = ValueFilter.resolved;
        table[0] = "";
        table[1] = int.class;
        names[1] = "java/lang/Integer";
        table[2] = "";
        table[3] = "";
        table[4] = "";
    }

    protected ValueFilter() {}

    /**
     * Copying the list keeps later changes to the caller's list out of this filter.
     */
    protected ValueFilter(List<String> list, MatchMode matchMode) {
        values = new ArrayList<>(list);
        this.matchMode = matchMode;
    }

    protected ValueFilter(JsonObject object) {
        // The key text comes from the call site in CallLinkage slot 1; a missing array leaves the
        // value list empty.
        JsonArray array = JsonFields.getJsonArray(object, valuesKey(9476, 291452157995803L));
        if (array != null) {
            int i = 0;
            try {
                for (; i < array.size(); i++) {
                    // Each element is read as a string and passed through TextResolver before
                    // being stored.
                    values.add(TextResolver.resolve(array.get(i).getAsString()));
                }
            } catch (RenderException e) {
                throw unwrap(e);
            }
        }
        // Gson returns null for an absent member, so a JSON object without the mode key fails here
        // with NullPointerException.
        matchMode = MatchMode.fromKey(object.get(modeKey(9477, 291452157995803L)).getAsString());
    }

    @Override
    public T clearValues() {
        // Empties the shared list in place, so any list previously obtained from getValues becomes
        // empty too.
        values.clear();
        return (T) this;
    }

    @Override
    public T addValue(String value) {
        values.add(value);
        return (T) this;
    }

    @Override
    public T removeValue(String value) {
        // List.remove(Object) removes only the first equal entry and does nothing when none is
        // present.
        values.remove(value);
        return (T) this;
    }

    @Override
    public T setMatchMode(MatchMode matchMode) {
        this.matchMode = matchMode;
        return (T) this;
    }

    @Override
    public List<String> getValues() {
        // Returns the live list, not a copy.
        return values;
    }

    @Override
    public MatchMode getMatchMode() {
        return matchMode;
    }

    @Override
    public T copy() {
        // Delegates to the subclass clone, so copy depth is whatever the subclass implements.
        return clone();
    }

    @Override
    public abstract T clone();

    /**
     * Resolves a class by packed id, caching the Class over the String entry on first use.
     */
    private static Class loadClass(final long note) {
        int index = decodeIndex(note);
        Object entry = resolved[index];
        Class loaded;

        try {
            if (entry instanceof String) {
                // Uses the name deciphered by decodeIndex; a load failure is rethrown as
                // RuntimeException carrying only the original exception's text.
                loaded = Class.forName(names[index]);
                resolved[index] = loaded;
                return loaded;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }

        loaded = (Class) entry;
        return loaded;
    }

    /**
     * E is inferred as RuntimeException at the call site, so checked throwables pass through
     * undeclared; the return type lets callers write throw.
     */
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }

    private static MethodHandle invokerHandle() {
        // Slot 0 caches the handle that createCallSite wraps as each site's first target.
        CallLinkage linked = CallLinkage.slots.get(0);
        if (linked == null) {
            try {
                // defer installs only if the slot is still empty, so when threads race the first
                // stored result wins and all threads use it.
                linked = CallLinkage.defer(0, MethodHandles.lookup().findStatic(ValueFilter.class, "", invokerType()), null);
            } catch (ReflectiveOperationException error) {
                // A failed lookup is stored as a LinkageError, so every later call rethrows the
                // same error instead of retrying.
                linked = CallLinkage.defer(0, null, CallLinkage.pack(error));
            } catch (LinkageError error) {
                linked = CallLinkage.defer(0, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The shape matches invokeLinked's parameter list.
     */
    private static MethodType invokerType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Returns a key string by invoking the call site cached in CallLinkage slot 1 with the given
     * int and long.
     */
    private static String valuesKey(int code, long note) {
        CallLinkage linked = CallLinkage.slots.get(1);
        if (linked == null) {
            try {
                // The site is made by running the bootstrap handle with a lookup, a name and
                // keyType; site() checks that its target type equals keyType, which invokeExact
                // below requires.
                linked = CallLinkage.defer(1, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", keyType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.defer(1, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, note);
        } catch (Throwable thrown) {
            // Rethrows the target's exception unchanged.
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Slot 2 caches a handle with the bootstrap shape that createCallSite also has; both key
     * methods build their sites through it.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage linked = CallLinkage.slots.get(2);
        if (linked == null) {
            try {
                linked = CallLinkage.defer(2, MethodHandles.lookup().findStatic(ValueFilter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallLinkage.defer(2, null, CallLinkage.pack(error));
            } catch (LinkageError error) {
                linked = CallLinkage.defer(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Exact type for the key call sites: (int, long) returning String.
     */
    private static MethodType keyType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same as valuesKey but bootstrapped into its own slot 3, so the two key sites are created and
     * cached independently.
     */
    private static String modeKey(int code, long note) {
        CallLinkage linked = CallLinkage.slots.get(3);
        if (linked == null) {
            try {
                linked = CallLinkage.defer(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", keyType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.defer(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, note);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Decodes the table index from the packed id and, on first use, deciphers
     * the entry's name with a key derived from the id.
     */
    private static int decodeIndex(final long note) {
        // The top 18 bits of the packed id are the table index.
        int index = (int) (note >>> 46);
        // Already-deciphered slots skip the work, which makes repeated lookups cheap.
        if (names[index] != null) {
            return index;
        }

        Object entry = resolved[index];
        // Slots already holding a Class, Field or Method need no name.
        if (!(entry instanceof String)) {
            return index;
        }

        int offset;
        // Bits 42 to 47 select an offset from this fixed table; selector 63 falls through to the
        // default.
        switch ((int) (note >>> 42 & 0x3fL)) {
            case 0:
                offset = 32;
                break;
            case 1:
                offset = 40;
                break;
            case 2:
                offset = 33;
                break;
            case 3:
                offset = 10;
                break;
            case 4:
                offset = 18;
                break;
            case 5:
                offset = 50;
                break;
            case 6:
                offset = 34;
                break;
            case 7:
                offset = 35;
                break;
            case 8:
                offset = 28;
                break;
            case 9:
                offset = 6;
                break;
            case 10:
                offset = 49;
                break;
            case 11:
                offset = 2;
                break;
            case 12:
                offset = 11;
                break;
            case 13:
                offset = 8;
                break;
            case 14:
                offset = 13;
                break;
            case 15:
                offset = 62;
                break;
            case 16:
                offset = 29;
                break;
            case 17:
                offset = 19;
                break;
            case 18:
                offset = 38;
                break;
            case 19:
                offset = 59;
                break;
            case 20:
                offset = 60;
                break;
            case 21:
                offset = 42;
                break;
            case 22:
                offset = 57;
                break;
            case 23:
                offset = 37;
                break;
            case 24:
                offset = 22;
                break;
            case 25:
                offset = 51;
                break;
            case 26:
                offset = 5;
                break;
            case 27:
                offset = 23;
                break;
            case 28:
                offset = 45;
                break;
            case 29:
                offset = 56;
                break;
            case 30:
                offset = 17;
                break;
            case 31:
                offset = 0;
                break;
            case 32:
                offset = 3;
                break;
            case 33:
                offset = 47;
                break;
            case 34:
                offset = 43;
                break;
            case 35:
                offset = 63;
                break;
            case 36:
                offset = 20;
                break;
            case 37:
                offset = 36;
                break;
            case 38:
                offset = 46;
                break;
            case 39:
                offset = 25;
                break;
            case 40:
                offset = 1;
                break;
            case 41:
                offset = 41;
                break;
            case 42:
                offset = 24;
                break;
            case 43:
                offset = 12;
                break;
            case 44:
                offset = 26;
                break;
            case 45:
                offset = 48;
                break;
            case 46:
                offset = 4;
                break;
            case 47:
                offset = 15;
                break;
            case 48:
                offset = 30;
                break;
            case 49:
                offset = 7;
                break;
            case 50:
                offset = 21;
                break;
            case 51:
                offset = 16;
                break;
            case 52:
                offset = 14;
                break;
            case 53:
                offset = 54;
                break;
            case 54:
                offset = 27;
                break;
            case 55:
                offset = 53;
                break;
            case 56:
                offset = 55;
                break;
            case 57:
                offset = 58;
                break;
            case 58:
                offset = 44;
                break;
            case 59:
                offset = 39;
                break;
            case 60:
                offset = 61;
                break;
            case 61:
                offset = 31;
                break;
            case 62:
                offset = 52;
                break;
            default:
                offset = 9;
                break;
        }

        // The key is six 7-bit groups taken from bits 35 down to 0. Each group has the offset
        // subtracted, wrapped into 0 to 127: a group of 5 with offset 9 gives -4, then 124.
        int[] key = new int[6];

        for (int i = 0; i < 6; i++) {
            int part = (int) (note >>> 7 * (5 - i) & 0x7fL) - offset;
            if (part < 0) {
                part += 128;
            }

            key[i] = part;
        }

        char[] chars = ((String) entry).toCharArray();

        // Key parts are applied cyclically by XOR; a zero part stops the loop and leaves the
        // remaining chars as they are.
        for (int i = 0; i < chars.length; i++) {
            int part = key[i % key.length];
            if (part == 0) {
                break;
            }

            chars[i] ^= part;
        }

        // Only names receives the result; the resolved slot keeps its String until one of the
        // resolvers replaces it.
        names[index] = new String(chars);
        return index;
    }

    /**
     * Depth-first search of an interface and its superinterfaces, returning the first match or
     * null.
     */
    private static Field findFieldIn(Class type, String name, Class fieldType) {
        Field field = findDeclaredField(type, name, fieldType);
        if (field != null) {
            return field;
        }

        Class[] interfaces = type.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field inherited = findFieldIn(interfaces[i], name, fieldType);
                if (inherited != null) {
                    return inherited;
                }
            }
        }

        return null;
    }

    /**
     * Matches on name and exact field type; only fields declared by this class are scanned,
     * regardless of access.
     */
    private static Field findDeclaredField(Class type, String name, Class fieldType) {
        for (Field field : type.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == fieldType) {
                return field;
            }
        }
        return null;
    }

    /**
     * Same depth-first interface search as findFieldIn, applied to methods.
     */
    private static Method findMethodIn(Class type, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method method = findDeclaredMethod(type, name, returnType, paramCount, paramTypes);
        if (method != null) {
            return method;
        }

        Class[] interfaces = type.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Method inherited = findMethodIn(interfaces[i], name, returnType, paramCount, paramTypes);
                if (inherited != null) {
                    return inherited;
                }
            }
        }

        return null;
    }

    /**
     * Requires the same name, an identical return type and identical parameter types in order;
     * with several matches the first in getDeclaredMethods order wins, an order that reflection
     * leaves unspecified.
     */
    private static Method findDeclaredMethod(Class type, String name, Class returnType, int paramCount, Class[] paramTypes) {
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] actualTypes = method.getParameterTypes();
                if (actualTypes.length == paramCount) {
                    int i = 0;
                    while (true) {
                        if (i >= paramCount) {
                            return method;
                        }
                        if (actualTypes[i] != paramTypes[i]) {
                            break;
                        }
                        i++;
                    }
                }
            }
        }

        return null;
    }

    // Lazily linked handles and call sites; a failed link keeps its error.
    private static final class CallLinkage {
        /**
         * Slot 0 holds the invoker handle, 1 the values key site, 2 the bootstrap handle, 3 the
         * mode key site.
         */
        static final AtomicReferenceArray<CallLinkage> slots = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs only into an empty slot; reading the slot back returns whichever
         * entry won.
         */
        static CallLinkage defer(int slot, Object value, LinkageError error) {
            slots.compareAndSet(slot, null, new CallLinkage(value, error));
            return slots.get(slot);
        }

        /**
         * A stored error is rethrown on every call, so a failed link stays failed.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type) and verifies the result is a CallSite whose
         * target type equals the requested type.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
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
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps reflective exceptions to matching LinkageError subclasses; a cause that is already
         * a LinkageError is returned as it is.
         */
        static LinkageError pack(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Later checks override earlier ones, and IncompatibleClassChangeError remains for any
            // other exception type.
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
            // The cause is the original exception's cause when present, otherwise the exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Rethrows its argument unchanged, checked or not, in the same way as sneakyThrow.
         */
        static <E extends Throwable> RuntimeException pass(Throwable thrown) throws E {
            throw (E) thrown;
        }
    }
}
