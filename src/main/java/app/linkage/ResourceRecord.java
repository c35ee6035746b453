/*
 * Holds one record (id, owner id, name, label, attribute map and an optional PositionRange) and
 * converts it to and from a Gson JsonObject. The JSON property names and the toString text are not
 * written as literals: each comes from a textN helper that links a call site once, keeps it in a
 * CallLinkage cell and invokes it with an index and a key. Encoded entries in the static tables
 * are turned into text by decode, and resolveClass, resolveMethod and resolveField turn that text
 * into reflective objects that replace the entry in cache. bootstrap gives each call site a first
 * target that goes through linkAndInvoke, which resolves the member, installs a direct handle as
 * the new target and runs the first call. The static block must allocate decodedStrings before
 * initTables fills the tables.
 */
package app.linkage;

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
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nullable;

public class ResourceRecord {
    /**
     * Decoded text for each table slot, indexed like cache; a slot stays null until decode fills
     * it, and a non-null slot makes decode return at once.
     */
    private final static String[] decodedStrings;
    /**
     * Per slot, either an encoded String not yet resolved or, once resolved, the Class, Method or
     * Field it names; the resolvers treat any non-String entry as already resolved and return it.
     */
    private final static Object[] cache = new Object[5];

    /**
     * May be null: fromJson maps a missing or JSON-null id to null, and toJson and toString
     * tolerate that.
     */
    private final UUID id;
    private final UUID ownerId;
    private final String name;
    private final String label;
    private final Map<String, Object> attributes;

    /**
     * Null when the record has no position range; toJson then writes a JSON null for it.
     */
    @Nullable
    private final PositionRange meta;

    /**
     * Stores every argument as given, with no checks and no copying here, so a caller that later
     * changes the map will see the change through getAttributes.
     */
    ResourceRecord(UUID id, UUID ownerId, String name, String label, Map<String, Object> attributes, @Nullable PositionRange meta) {
        this.id = id;
        this.ownerId = ownerId;
        this.name = name;
        this.label = label;
        this.attributes = attributes;
        this.meta = meta;
    }

    public String getName() {
        return name;
    }

    public UUID getOwnerId() {
        return ownerId;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Returns the stored map reference itself, so callers can change the record's attributes
     * through it.
     */
    public Map<String, Object> getAttributes() {
        return attributes;
    }

    /**
     * Turns a JSON object into a record; both a Java null and a JSON null give null, and any other
     * element must be a JSON object.
     */
    @Nullable
    @Contract("!null -> !null; null -> null")
    public static ResourceRecord fromJson(@Nullable JsonElement element) {
        if (element == null || element.isJsonNull()) return null;
        // Gson's getAsJsonObject throws IllegalStateException when the element is an array or a
        // primitive.
        JsonObject object = element.getAsJsonObject();
        // The id is the only property allowed to be absent or JSON null; it then becomes a null id
        // rather than an error.
        JsonElement idElement = object.get(text11(4508, 338851408395142L));
        // Owner id, name and label are required: a missing property makes get return null and the
        // getAsString call fail, and a malformed UUID string makes UUID.fromString throw
        // IllegalArgumentException.
        return new ResourceRecord(
                idElement == null || idElement.isJsonNull() ? null : UUID.fromString(idElement.getAsString()),
                UUID.fromString(object.get(text12(4509, 338851408395142L)).getAsString()),
                object.get(text13(4510, 338851408395142L)).getAsString(),
                object.get(text14(4511, 338851408395142L)).getAsString(),
                ApiClient.gson.fromJson(object.get(text15(4512, 338851408395142L)), Map.class),
                PositionRange.fromJson(object.get(text16(4513, 338851408395142L)))
        );
    }

    /**
     * Builds the JSON form that fromJson reads; Gson's addProperty and add store a JSON null for a
     * null value, so null fields come out as explicit nulls rather than being left out.
     */
    public JsonObject toJson() {
        JsonObject object = new JsonObject();
        object.addProperty(text5(4514, 338851408395142L), id != null ? id.toString() : null);
        object.addProperty(text6(4515, 338851408395142L), ownerId != null ? ownerId.toString() : null);
        object.addProperty(text7(4516, 338851408395142L), name);
        object.addProperty(text8(4517, 338851408395142L), label);
        // The attribute map goes through the shared ApiClient Gson instance, the same one fromJson
        // uses to read it back as a Map.
        object.add(text9(4518, 338851408395142L), attributes != null ? ApiClient.gson.toJsonTree(attributes) : null);
        object.add(text10(4519, 338851408395142L), meta != null ? meta.toJson() : null);
        return object;
    }

    @Override
    public String toString() {
        // Joins decoded text pieces with the field values in fixed order; the label is not part of
        // this text.
        return text0(4520, 338851408395142L) + id + text1(4521, 338851408395142L) + ownerId + text2(4522, 338851408395142L) + name + '\'' + text3(4523, 338851408395142L) + attributes +
                text4(4524, 338851408395142L) + meta +
                '}';
    }

    @Nullable
    public PositionRange getMeta() {
        return meta;
    }

    /**
     * Puts the starting entries in the tables; it must run after decodedStrings exists, because
     * slot 1 of that array is written here too.
     */
    private static void initTables() {
        cache[0] = "";
        // Slot 1 starts out as a resolved Class, so resolveClass returns it without a forName
        // call, and decode returns early for it because its text slot is already set.
        cache[1] = int.class;
        decodedStrings[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    /**
     * Looks in the class's own declared methods first, then depth first through each
     * superinterface in getInterfaces order; the first match wins and superclasses are not
     * searched here.
     */
    private static Method findMethodWithInterfaces(Class owner, String methodName, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method method = findDeclaredMethod(owner, methodName, returnType, parameterCount, parameterTypes);
        if (method != null) {
            return method;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Method inherited = findMethodWithInterfaces(interfaces[i], methodName, returnType, parameterCount, parameterTypes);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    /**
     * Matches one declared method of this class, of any access level, on exact name, exact return
     * type and exact parameter types compared by identity, so a subtype or a boxed type never
     * counts as a match.
     */
    private static Method findDeclaredMethod(Class owner, String methodName, Class returnType, int parameterCount, Class[] parameterTypes) {
        for (Method method : owner.getDeclaredMethods()) {
            if (method.getName().equals(methodName) && method.getReturnType() == returnType) {
                Class[] declaredTypes = method.getParameterTypes();
                if (declaredTypes.length == parameterCount) {
                    int i = 0;
                    // Walks the parameter types in order: it returns once all of them have matched
                    // and gives up on this method at the first mismatch; with a count of zero the
                    // first method with matching name and return type is returned.
                    while (true) {
                        if (i >= parameterCount) {
                            return method;
                        }
                        if (declaredTypes[i] != parameterTypes[i]) {
                            break;
                        }
                        i++;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the first declared field of this class whose name matches and whose type is exactly
     * the given class; inherited fields are not seen here.
     */
    private static Field findDeclaredField(Class owner, String fieldName, Class fieldType) {
        for (Field field : owner.getDeclaredFields()) {
            if (field.getName().equals(fieldName) && field.getType() == fieldType) {
                return field;
            }
        }
        return null;
    }

    /**
     * Same search as findMethodWithInterfaces, for fields: the class's own fields first, then each
     * superinterface recursively.
     */
    private static Field findFieldWithInterfaces(Class owner, String fieldName, Class fieldType) {
        Field field = findDeclaredField(owner, fieldName, fieldType);
        if (field != null) {
            return field;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field inherited = findFieldWithInterfaces(interfaces[i], fieldName, fieldType);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    // The first character of the call name selects the kind of member access.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String callName, MethodType type, long key) {
        // Only this character decides the kind of lookup; the rest of the call name is not read.
        char kind = callName.charAt(0);
        Object resolved = null;
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (kind != 'N' && kind != '\u00ce' && kind != 'h' && kind != '\u00e1') {
                method = resolveMethod(key);
                Class owner = method.getDeclaringClass();
                String memberName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 'W') {
                    handle = lookup.findVirtual(owner, memberName, methodType);
                } else if (kind == '\u00cb') {
                    handle = lookup.findStatic(owner, memberName, methodType);
                } else {
                    // findSpecial with the owner as special caller binds the declared method
                    // without virtual dispatch; MethodHandles allows this only when the lookup has
                    // private access in that owner.
                    handle = lookup.findSpecial(owner, memberName, methodType, owner);
                }
            } else {
                field = resolveField(key);
                Class owner = field.getDeclaringClass();
                String memberName = field.getName();
                Class fieldType = field.getType();
                if (kind == 'N') {
                    handle = lookup.findGetter(owner, memberName, fieldType);
                } else if (kind == '\u00ce') {
                    handle = lookup.findSetter(owner, memberName, fieldType);
                } else if (kind == 'h') {
                    handle = lookup.findStaticGetter(owner, memberName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, memberName, fieldType);
                }
            }
            // Every call site passes the key as its last long argument; dropping a long at that
            // position lets the member handle accept and ignore it, e.g. a (int)String static
            // method becomes (int,long)String for a two-parameter site.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    // Descriptor entries are separated by '\b': owner, name, parameter types, return type last.
    private static Method resolveMethod(long key) {
        // decode makes sure the descriptor text exists before it is parsed.
        int index = decode(key);
        Object cached = cache[index];
        // A String entry means this slot has not been resolved; a Method left there by an earlier
        // call is returned at the end without parsing.
        if (cached instanceof String) {
            String descriptor = decodedStrings[index];
            // Character 8 is the '\b' separator; the text before it is a base-36 key that
            // resolveClass turns into the owner class.
            int separator = descriptor.indexOf(8);
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
            separator++;
            int nameEnd = descriptor.indexOf(8, separator);
            String methodName = descriptor.substring(separator, nameEnd);
            // Counts the separators after the name: each type is followed by '\b', so "P\bR\b"
            // after the name gives typeCount 2 and one parameter, and "R\b" alone gives typeCount
            // 1 and no parameters.
            int typeCount = -1;
            int cursor = nameEnd;
            do {
                typeCount++;
                cursor++;
            } while ((cursor = descriptor.indexOf(8, cursor)) > -1);
            int parameterCount;
            Class[] parameterTypes = new Class[parameterCount = typeCount - 1];
            Class returnType = null;
            int start = nameEnd + 1;
            // Every type text is resolved into returnType; the first typeCount - 1 are also copied
            // into parameterTypes, so the loop ends with the last type as the return type.
            for (int i = 0; i < typeCount; i++) {
                int end = descriptor.indexOf(8, start);
                returnType = resolveClass(Long.parseLong(descriptor.substring(start, end), 36));
                if (i < parameterCount) {
                    parameterTypes[i] = returnType;
                }
                start = end + 1;
            }
            // First pass: declared methods of the owner and then of each superclass, caching the
            // first match in this slot so later calls skip all parsing.
            Class current = owner;
            while (true) {
                Method method = findDeclaredMethod(current, methodName, returnType, parameterCount, parameterTypes);
                if (method != null) {
                    cache[index] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                // A null superclass means an interface or primitive; the class named by a fixed
                // key is resolved here and the first pass stops.
                if ((current = current.getSuperclass()) == null) {
                    resolveClass(211982983046679L);
                    break;
                }
            }
            // Second pass: the superinterfaces of the owner and of each superclass, searched
            // recursively, ending once java.lang.Object has been checked; if a superclass is null,
            // the class named by the fixed key takes over the walk.
            Class searched = owner;
            while (true) {
                Class[] interfaces;
                if ((interfaces = searched.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method method = findMethodWithInterfaces(interfaces[i], methodName, returnType, parameterCount, parameterTypes);
                        if (method != null) {
                            cache[index] = method;
                            return method;
                        }
                    }
                }
                if (searched.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((searched = searched.getSuperclass()) == null) {
                    searched = resolveClass(211982983046679L);
                }
            }
            // No match in either pass: the message reads like "NoSuchMethodException in Owner Ret
            // name(P1, P2)", built from the resolved classes.
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ')
                    .append(methodName).append('(');
            int i = 0;
            while (i < parameterCount) {
                buffer.append(parameterTypes[i].getName());
                if (++i < parameterCount) {
                    buffer.append(", ");
                }
            }
            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        }
        return (Method) cached;
    }

    /**
     * First-call target of every site made by bootstrap: arguments holds the site's own arguments,
     * with the key as the long in the last slot.
     */
    private static Object linkAndInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String callName, MethodType type, Object[] arguments) {
        try {
            MethodHandle handle = resolveHandle(lookup, site, callName, type, ((Long) arguments[arguments.length - 1]).longValue());
            // Installs the member handle, cast to the site's exact type, as the new target so
            // later calls go straight to the member and never come back here.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // Runs this first call through the fresh handle by spreading the argument array over
            // its parameters.
            return (Object) handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged, checked or not, instead of wrapping it.
            throw rethrow(thrown);
        }
    }

    /**
     * Same caching as resolveMethod, but the descriptor is owner '\b' name '\b' type, with the
     * type text running to the end of the string.
     */
    private static Field resolveField(long key) {
        int index = decode(key);
        Object cached = cache[index];
        if (cached instanceof String) {
            String descriptor = decodedStrings[index];
            int separator = descriptor.indexOf(8);
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
            separator++;
            int nameEnd = descriptor.indexOf(8, separator);
            String fieldName = descriptor.substring(separator, nameEnd);
            nameEnd++;
            Class fieldType = resolveClass(Long.parseLong(descriptor.substring(nameEnd), 36));
            Class current = owner;
            // For each class: its declared fields, then its superinterfaces recursively, then its
            // superclass; the first match is cached in this slot.
            while (true) {
                Field field = findDeclaredField(current, fieldName, fieldType);
                if (field != null) {
                    cache[index] = field;
                    return field;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Field inherited = findFieldWithInterfaces(interfaces[i], fieldName, fieldType);
                        if (inherited != null) {
                            cache[index] = inherited;
                            return inherited;
                        }
                    }
                }
                // The search fails only after java.lang.Object itself has been checked, so fields
                // of Object can still be found.
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName())
                            .append(' ').append(fieldName);
                    throw new RuntimeException(buffer.toString());
                }
                current = current.getSuperclass();
                // A null superclass continues the walk with the class named by the fixed key
                // instead of ending it.
                if (current == null) {
                    current = resolveClass(211982983046679L);
                }
            }
        }
        return (Field) cached;
    }

    // Decodes the table entry selected by the key in place and returns its index.
    private static int decode(long key) {
        // The top bits of the key choose the table slot, e.g. a key with 3 in bits 46 and up
        // selects slot 3; the slot must be below the table length of 5.
        int index = (int) (key >>> 46);
        if (decodedStrings[index] != null) {
            return index;
        }
        Object entry = cache[index];
        // A slot that already holds a Class, Method or Field has nothing to decode.
        if (!(entry instanceof String)) {
            return index;
        }
        int count = 0;
        int shift;
        // Bits 42 to 47 pick an offset from this fixed table; they share their top two bits with
        // the slot bits, and selector 63 falls to the default.
        switch ((int) (key >>> 42 & 0x3fL)) {
            case 0:
                shift = 47;
                break;
            case 1:
                shift = 34;
                break;
            case 2:
                shift = 7;
                break;
            case 3:
                shift = 42;
                break;
            case 4:
                shift = 16;
                break;
            case 5:
                shift = 8;
                break;
            case 6:
                shift = 30;
                break;
            case 7:
                shift = 9;
                break;
            case 8:
                shift = 35;
                break;
            case 9:
                shift = 20;
                break;
            case 10:
                shift = 50;
                break;
            case 11:
                shift = 44;
                break;
            case 12:
                shift = 1;
                break;
            case 13:
                shift = 43;
                break;
            case 14:
                shift = 57;
                break;
            case 15:
                shift = 54;
                break;
            case 16:
                shift = 31;
                break;
            case 17:
                shift = 63;
                break;
            case 18:
                shift = 45;
                break;
            case 19:
                shift = 27;
                break;
            case 20:
                shift = 56;
                break;
            case 21:
                shift = 61;
                break;
            case 22:
                shift = 15;
                break;
            case 23:
                shift = 41;
                break;
            case 24:
                shift = 6;
                break;
            case 25:
                shift = 0;
                break;
            case 26:
                shift = 32;
                break;
            case 27:
                shift = 51;
                break;
            case 28:
                shift = 53;
                break;
            case 29:
                shift = 18;
                break;
            case 30:
                shift = 3;
                break;
            case 31:
                shift = 25;
                break;
            case 32:
                shift = 62;
                break;
            case 33:
                shift = 38;
                break;
            case 34:
                shift = 23;
                break;
            case 35:
                shift = 46;
                break;
            case 36:
                shift = 49;
                break;
            case 37:
                shift = 26;
                break;
            case 38:
                shift = 60;
                break;
            case 39:
                shift = 21;
                break;
            case 40:
                shift = 58;
                break;
            case 41:
                shift = 12;
                break;
            case 42:
                shift = 13;
                break;
            case 43:
                shift = 17;
                break;
            case 44:
                shift = 48;
                break;
            case 45:
                shift = 55;
                break;
            case 46:
                shift = 4;
                break;
            case 47:
                shift = 33;
                break;
            case 48:
                shift = 29;
                break;
            case 49:
                shift = 14;
                break;
            case 50:
                shift = 28;
                break;
            case 51:
                shift = 39;
                break;
            case 52:
                shift = 11;
                break;
            case 53:
                shift = 24;
                break;
            case 54:
                shift = 22;
                break;
            case 55:
                shift = 52;
                break;
            case 56:
                shift = 36;
                break;
            case 57:
                shift = 5;
                break;
            case 58:
                shift = 37;
                break;
            case 59:
                shift = 2;
                break;
            case 60:
                shift = 19;
                break;
            case 61:
                shift = 40;
                break;
            case 62:
                shift = 10;
                break;
            default:
                shift = 59;
                break;
        }
        int offset = shift;
        int[] keyParts = new int[6];
        // Splits the low 42 bits into six 7-bit parts, part 0 from bits 35 to 41 down to part 5
        // from bits 0 to 6, and subtracts the offset modulo 128, e.g. a part of 5 with offset 7
        // gives -2 and so 126.
        for (int part = 0; part < 6; part++) {
            int value = (int) (key >>> 7 * (5 - part) & 0x7fL) - offset;
            if (value < 0) {
                value += 128;
            }
            keyParts[part] = value;
        }
        char[] chars = ((String) entry).toCharArray();
        // XORs each character with the key parts in turn, so position 7 uses part 1; a part equal
        // to zero stops decoding there and leaves the rest of the text as it was.
        for (int position = 0; position < chars.length; position++) {
            int value = keyParts[position % keyParts.length];
            if (value == 0) {
                break;
            }
            chars[position] ^= value;
        }
        // Only the text slot is written; the cache slot keeps its String until a resolver swaps in
        // the resolved object.
        decodedStrings[index] = new String(chars);
        return index;
    }

    /**
     * Resolves a class name from the table and caches the Class in its slot; a load failure
     * becomes a RuntimeException carrying the exception's toString text.
     */
    private static Class resolveClass(long key) {
        Object resolved = null;
        int index = decode(key);
        Object cached = cache[index];
        Class type;
        try {
            if (cached instanceof String) {
                type = Class.forName(decodedStrings[index]);
                cache[index] = type;
                return type;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        type = (Class) cached;
        return type;
    }

    /**
     * Makes a MutableCallSite of the requested type whose first target is handle1's handle, whose
     * signature (type2) matches linkAndInvoke: lookup, site, call name and type are bound in
     * front, and every call argument is collected into one Object array.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String callName, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(handle1()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, callName, type), type));
            return site;
        } catch (Exception e) {
            // A failure while building the first target is wrapped with the call name and type in
            // the message and the original exception as cause.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(callName).append(" : ")
                    .append(type.toString()).toString(), e);
        }
    }

    /**
     * Throws any throwable without declaring it: T is inferred as an unchecked type, and the
     * RuntimeException return type lets callers write "throw rethrow(t)"; it never returns
     * normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Cell 0 holds this helper's call site, made once from handle0's factory with this class's
     * lookup and type1; a LinkageError is kept in the cell so every later call rethrows it instead
     * of retrying.
     */
    private static String text0(int index, long key) {
        CallLinkage.Cell cell = CallLinkage.cells.get(0);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(0, CallLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError t) {
                cell = CallLinkage.keep(0, null, t);
            }
        }
        try {
            // invokeExact needs the target to be exactly (int,long)String, which CallLinkage.site
            // checked when the site was made.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 1 holds the static factory handle of type0 shared by every textN site; a reflective
     * failure is turned into a LinkageError so it can be stored and rethrown.
     */
    private static MethodHandle handle0() {
        CallLinkage.Cell cell = CallLinkage.cells.get(1);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(1, MethodHandles.lookup().findStatic(ResourceRecord.class, "", type0()), null);
            } catch (ReflectiveOperationException ex) {
                cell = CallLinkage.keep(1, null, CallLinkage.failure(ex));
            } catch (LinkageError t) {
                cell = CallLinkage.keep(1, null, t);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Signature (Lookup, String, MethodType) returning CallSite that handle0's method must have.
     */
    private static MethodType type0() {
        Class<?>[] ptypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, ptypes);
    }

    /**
     * Signature (int, long) returning String shared by every textN call site.
     */
    private static MethodType type1() {
        Class<?>[] ptypes = {int.class, long.class};
        return MethodType.methodType(String.class, ptypes);
    }

    /**
     * Same pattern as text0, with its own site in cell 2.
     */
    private static String text1(int index, long key) {
        CallLinkage.Cell cell = CallLinkage.cells.get(2);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(2, CallLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError t) {
                cell = CallLinkage.keep(2, null, t);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Same pattern as text0, using cell 3.
     */
    private static String text2(int index, long key) {
        CallLinkage.Cell cell = CallLinkage.cells.get(3);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(3, CallLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError t) {
                cell = CallLinkage.keep(3, null, t);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Same pattern as text0, using cell 4.
     */
    private static String text3(int index, long key) {
        CallLinkage.Cell cell = CallLinkage.cells.get(4);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(4, CallLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError t) {
                cell = CallLinkage.keep(4, null, t);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Same pattern as text0, using cell 5.
     */
    private static String text4(int index, long key) {
        CallLinkage.Cell cell = CallLinkage.cells.get(5);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(5, CallLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError t) {
                cell = CallLinkage.keep(5, null, t);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Same pattern as text0, using cell 6.
     */
    private static String text5(int index, long key) {
        CallLinkage.Cell cell = CallLinkage.cells.get(6);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(6, CallLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError t) {
                cell = CallLinkage.keep(6, null, t);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Same pattern as text0, using cell 7.
     */
    private static String text6(int index, long key) {
        CallLinkage.Cell cell = CallLinkage.cells.get(7);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(7, CallLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError t) {
                cell = CallLinkage.keep(7, null, t);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Same pattern as text0, using cell 8.
     */
    private static String text7(int index, long key) {
        CallLinkage.Cell cell = CallLinkage.cells.get(8);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(8, CallLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError t) {
                cell = CallLinkage.keep(8, null, t);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Same pattern as text0, using cell 9.
     */
    private static String text8(int index, long key) {
        CallLinkage.Cell cell = CallLinkage.cells.get(9);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(9, CallLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError t) {
                cell = CallLinkage.keep(9, null, t);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Same pattern as text0, using cell 10.
     */
    private static String text9(int index, long key) {
        CallLinkage.Cell cell = CallLinkage.cells.get(10);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(10, CallLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError t) {
                cell = CallLinkage.keep(10, null, t);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Same pattern as text0, using cell 11.
     */
    private static String text10(int index, long key) {
        CallLinkage.Cell cell = CallLinkage.cells.get(11);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(11, CallLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError t) {
                cell = CallLinkage.keep(11, null, t);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Same pattern as text0, using cell 12.
     */
    private static String text11(int index, long key) {
        CallLinkage.Cell cell = CallLinkage.cells.get(12);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(12, CallLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError t) {
                cell = CallLinkage.keep(12, null, t);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Same pattern as text0, using cell 13.
     */
    private static String text12(int index, long key) {
        CallLinkage.Cell cell = CallLinkage.cells.get(13);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(13, CallLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError t) {
                cell = CallLinkage.keep(13, null, t);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Same pattern as text0, using cell 14.
     */
    private static String text13(int index, long key) {
        CallLinkage.Cell cell = CallLinkage.cells.get(14);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(14, CallLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError t) {
                cell = CallLinkage.keep(14, null, t);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Same pattern as text0, using cell 15.
     */
    private static String text14(int index, long key) {
        CallLinkage.Cell cell = CallLinkage.cells.get(15);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(15, CallLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError t) {
                cell = CallLinkage.keep(15, null, t);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Same pattern as text0, using cell 16.
     */
    private static String text15(int index, long key) {
        CallLinkage.Cell cell = CallLinkage.cells.get(16);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(16, CallLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError t) {
                cell = CallLinkage.keep(16, null, t);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Same pattern as text0, using cell 17.
     */
    private static String text16(int index, long key) {
        CallLinkage.Cell cell = CallLinkage.cells.get(17);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(17, CallLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError t) {
                cell = CallLinkage.keep(17, null, t);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 18 holds the handle that bootstrap binds as each site's first target, looked up with
     * the type2 signature; failures are kept as a LinkageError like in handle0.
     */
    private static MethodHandle handle1() {
        CallLinkage.Cell cell = CallLinkage.cells.get(18);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(18, MethodHandles.lookup().findStatic(ResourceRecord.class, "", type2()), null);
            } catch (ReflectiveOperationException ex) {
                cell = CallLinkage.keep(18, null, CallLinkage.failure(ex));
            } catch (LinkageError t) {
                cell = CallLinkage.keep(18, null, t);
            }
        }
        return (MethodHandle) cell.get();
    }

    static {
        // The array must exist before initTables runs, because that method writes into it.
        decodedStrings = new String[5];
        initTables();
    }

    /**
     * Matches linkAndInvoke's parameters: lookup, site, call name, site type and the collected
     * argument array, returning Object.
     */
    private static MethodType type2() {
        Class<?>[] ptypes = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, ptypes);
    }

    /**
     * One lazily filled cell per linked item, shared by all threads: slot 0 and slots 2 to 17 are
     * the textN sites, slot 1 is handle0's factory and slot 18 is handle1's handle.
     */
    private static final class CallLinkage {
        static final AtomicReferenceArray<Cell> cells = new AtomicReferenceArray<>(19);

        /**
         * Holds either a linked value or the LinkageError from the attempt to link it.
         */
        static final class Cell {
            final Object value;
            final LinkageError error;

            Cell(Object value, LinkageError error) {
                this.value = value;
                this.error = error;
            }

            /**
             * Rethrows the stored error on every call, so a failed link fails the same way each
             * time.
             */
            Object get() {
                if (error != null) throw error;
                return value;
            }
        }

        /**
         * Only the first cell stored in a slot is kept; a thread that loses the race drops its own
         * result and returns the winner's cell.
         */
        static Cell keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new Cell(value, error));
                return cells.get(i);
        }

        /**
         * Runs a bootstrap factory and checks that it returned a CallSite whose target type equals
         * the requested type in args[2]; Errors pass through, and any other throwable is wrapped
         * in BootstrapMethodError.
         */
        static Object site(MethodHandle factory, Object... args) {
            try {
                Object x = factory.invokeWithArguments(args);
                if (!(x instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) x).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return x;
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * Runs a factory that must take a Lookup first and at least two parameters, then casts its
         * result to the class in args[2] through an identity handle.
         */
        static Object constant(MethodHandle factory, Object... args) {
            try {
                if (factory.type().parameterCount() < 2 || factory.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(factory.invokeWithArguments(args));
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError: access, missing method and
         * missing field each get their own error, others get IncompatibleClassChangeError, and a
         * cause that is already a LinkageError is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) return (LinkageError) ex.getCause();
            LinkageError lr = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) lr = new IllegalAccessError(ex.getMessage());
            if (ex instanceof NoSuchMethodException) lr = new NoSuchMethodError(ex.getMessage());
            if (ex instanceof NoSuchFieldException) lr = new NoSuchFieldError(ex.getMessage());
            lr.initCause(ex.getCause() == null ? ex : ex.getCause());
            return lr;
        }

        /**
         * Same unchecked rethrow as rethrow, for use inside this nested class.
         */
        static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
            throw (T) ex;
        }
    }
}
