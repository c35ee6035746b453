/*
 * Reads six primitive values from objects through FieldAccessor instances that the constructor
 * links, choosing field names and declared types from a cached configuration value. Field names
 * come from the stringSite methods, each backed by a lazily created CallSite stored in a shared
 * slot table, while resolveClass, resolveField and resolveMethod turn long keys into reflective
 * members, decode the names they need on first use and cache the result in the static cache array.
 * bootstrapCallSite and invokeLinked link in two stages: a MutableCallSite first targets a
 * collector, and the first call resolves a handle through linkHandle, installs it as the new
 * target and invokes it. The static initializer must run initCaches before any decodeName call,
 * because decoding reads the entries it sets.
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

public class CallSiteLinker23 extends BaseLinker {
    /**
     * Set in each of the three constructor branches and read only by readThirdInt through getInt.
     */
    private FieldAccessor thirdInt;
    /**
     * Decoded descriptor strings by slot, five slots in all; a non-null entry tells decodeName
     * that the slot is already decoded. Key indices of 5 or more fall outside the array and throw.
     */
    private static final String[] names = new String[5];
    private FieldAccessor firstInt;
    private FieldAccessor fourthInt;
    private FieldAccessor secondByte;
    private FieldAccessor firstByte;
    private FieldAccessor secondInt;
    /**
     * Per slot this holds either a String still to be decoded or the resolved Class, Field or
     * Method. The resolvers treat any non-String entry as finished and return it after a cast.
     */
    private static final Object[] cache = new Object[5];

    static {
        // Must complete before any resolver runs, since decodeName reads the cache entries set
        // here.
        initCaches();
    }

    /**
     * Returns its argument unchanged, so the catch below can be written as a throw of the same
     * RenderException.
     */
    private static  RenderException passThrough(RenderException renderException){ return renderException;}

    /**
     * Passes Constants.LINKER_ID to BaseLinker, then picks one link set from
     * Config3.getCachedValue(): exactly 13 takes the first branch, 35 or above the second, and any
     * other value the third. For example 40 goes to the second branch and 20 to the third. Only
     * the first branch passes FeatureFlags.enabled as the boolean argument; the other two pass
     * true.
     */
    public CallSiteLinker23() {
        super(Constants.LINKER_ID);
        if (Config3.getCachedValue() == 13) {
            // Each stringSite call gets its own cell index with the same key, and the returned
            // string is the field name handed to fieldLinkTyped.
            this.firstInt = fieldLinkTyped(stringSite0(4386, 285726038732433L), FeatureFlags.enabled, Integer.TYPE);
            this.secondInt = fieldLinkTyped(stringSite1(4387, 285726038732433L), FeatureFlags.enabled, Integer.TYPE);
            this.thirdInt = fieldLinkTyped(stringSite2(4388, 285726038732433L), FeatureFlags.enabled, Integer.TYPE);
            this.fourthInt = fieldLinkTyped(stringSite3(4389, 285726038732433L), FeatureFlags.enabled, Integer.TYPE);
            this.firstByte = fieldLinkTyped(stringSite4(4390, 285726038732433L), FeatureFlags.enabled, Byte.TYPE);
            this.secondByte = fieldLinkTyped(stringSite5(4391, 285726038732433L), FeatureFlags.enabled, Byte.TYPE);
        } else {
           // Only the two non-13 branches sit inside this try; a RenderException from the first
           // branch leaves the constructor without passing through this catch.
           try {
               if (Config3.getCachedValue() >= 35) {
                   this.firstInt = fieldLinkTyped(stringSite6(4392, 285726038732433L), true, Integer.TYPE);
                   this.secondInt = fieldLinkTyped(stringSite7(4393, 285726038732433L), true, Double.TYPE);
                   this.thirdInt = fieldLinkTyped(stringSite8(4394, 285726038732433L), true, Double.TYPE);
                   this.fourthInt = fieldLinkTyped(stringSite9(4395, 285726038732433L), true, Double.TYPE);
                   this.firstByte = fieldLinkTyped(stringSite10(4396, 285726038732433L), true, Byte.TYPE);
                   this.secondByte = fieldLinkTyped(stringSite11(4397, 285726038732433L), true, Byte.TYPE);
               } else {
                   this.firstInt = fieldLinkTyped(stringSite12(4398, 285726038732433L), true, Integer.TYPE);
                   this.secondInt = fieldLinkTyped(stringSite13(4399, 285726038732433L), true, Integer.TYPE);
                   this.thirdInt = fieldLinkTyped(stringSite14(4400, 285726038732433L), true, Integer.TYPE);
                   this.fourthInt = fieldLinkTyped(stringSite15(4401, 285726038732433L), true, Integer.TYPE);
                   this.firstByte = fieldLinkTyped(stringSite16(4402, 285726038732433L), true, Byte.TYPE);
                   this.secondByte = fieldLinkTyped(stringSite17(4403, 285726038732433L), true, Byte.TYPE);
               }
           }
      catch (RenderException renderException){
            // Rethrows the same exception object, keeping its type and stack trace.
            throw passThrough(renderException);
        }
        }
    }

    /**
     * Depth-first search of the given type and then, recursively, its superinterfaces, returning
     * the first declared field that matches by name and exact type. It never walks superclasses;
     * resolveField walks the class chain itself and calls this for interfaces at each level.
     */
    private static Field findFieldInHierarchy(Class type, String name, Class fieldType) {
        Field field = findDeclaredField(type, name, fieldType);
        if (field != null) {
            return field;
        }
        Class[] interfaces = type.getInterfaces();
        if (interfaces == null) {
            return null;
        }
        for (int i = 0; i < interfaces.length; i++) {
            Field found = findFieldInHierarchy(interfaces[i], name, fieldType);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Slots 0, 2, 3 and 4 hold String entries, so the resolvers treat them as unresolved. Slot 1
     * already holds Integer.TYPE and has a names entry, so decodeName returns at once and
     * resolveClass hands back the class without loading anything.
     */
    private static void initCaches() {
        cache[0] = "";
        cache[1] = Integer.TYPE;
        names[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    /**
     * Decodes the slot named by the key, then parses its descriptor as owner key, separator, field
     * name, separator, type key, where both keys are base-36 longs passed to resolveClass. It
     * searches the owner's class chain, checking each class's declared fields and then that
     * class's interfaces, and caches the first hit in the slot so later calls return it directly.
     */
    private static Field resolveField(long key) {
        Field field;
        int index = decodeName(key);
        Object entry = cache[index];
        if (!(entry instanceof String)) {
            return (Field) entry;
        }
        String descriptor = names[index];
        // indexOf(int) searches for the character with code 8, not the digit. For a descriptor
        // "a", char 8, "name", char 8, "z", the separator is at 1, the owner key is "a", the field
        // name runs from 2 to 6 as "name", and the type key starting at 7 is "z", which parses in
        // base 36 as 35.
        int separator = descriptor.indexOf(8);
        String ownerKey = descriptor.substring(0, separator);
        Class owner = resolveClass(Long.parseLong(ownerKey, 36));
        int nameStart = separator + 1;
        String fieldName = descriptor.substring(nameStart, descriptor.indexOf(8, nameStart));
        Class fieldType = resolveClass(Long.parseLong(descriptor.substring(nameStart + fieldName.length() + 1), 36));
        Class<?> current = owner;
        // The loop ends only through a return or a throw; the java.lang.Object check below is what
        // stops the walk when nothing matches.
        while (true) {
            field = findDeclaredField(current, fieldName, fieldType);
            if (field != null) {
                cache[index] = field;
                return field;
            }
            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    field = findFieldInHierarchy(interfaces[i], fieldName, fieldType);
                    if (field != null) {
                        cache[index] = field;
                        return field;
                    }
                }
            }
            // The comparison is by class name, so reaching Object without a match throws a
            // RuntimeException naming the owner, the field type and the field name.
            if (current.getName().equals("java.lang.Object")) {
                StringBuffer stringBuffer = new StringBuffer();
                stringBuffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
                throw new RuntimeException(stringBuffer.toString());
            }
            // getSuperclass returns null for interfaces and primitive types; in that case the walk
            // continues from the class resolved from a fixed key.
            current = current.getSuperclass();
            if (current == null) {
                current = resolveClass(276825003537057L);
            }
        }
    }

    // Decrypts the entry at the index held in the key's top bits once and stores it in names.
    private static int decodeName(long name) {
        // The top 18 bits of the key give the slot index into names and cache.
        int nameIndex = (int)(name >>> 46);
        // A slot that is already decoded returns at once, so decoding happens at most once per
        // slot.
        if (names[nameIndex] != null) return nameIndex;
        Object cacheEntry = cache[nameIndex];
        // A slot that already holds a resolved member needs no decoding.
        if (!(cacheEntry instanceof String)) return nameIndex;
        // Bits 42 to 47 give a six-bit scheme number from 0 to 63, which the switch maps to a base
        // offset; 63 falls to the default.
        int scheme = (int)(name >>> 42 & 63L);
        int offset;
        switch (scheme) {
            case 0: offset = 57; break;
            case 1: offset = 41; break;
            case 2: offset = 35; break;
            case 3: offset = 12; break;
            case 4: offset = 26; break;
            case 5: offset = 38; break;
            case 6: offset = 55; break;
            case 7: offset = 36; break;
            case 8: offset = 49; break;
            case 9: offset = 30; break;
            case 10: offset = 6; break;
            case 11: offset = 53; break;
            case 12: offset = 42; break;
            case 13: offset = 58; break;
            case 14: offset = 4; break;
            case 15: offset = 17; break;
            case 16: offset = 45; break;
            case 17: offset = 5; break;
            case 18: offset = 52; break;
            case 19: offset = 33; break;
            case 20: offset = 9; break;
            case 21: offset = 20; break;
            case 22: offset = 44; break;
            case 23: offset = 54; break;
            case 24: offset = 31; break;
            case 25: offset = 11; break;
            case 26: offset = 46; break;
            case 27: offset = 34; break;
            case 28: offset = 10; break;
            case 29: offset = 21; break;
            case 30: offset = 37; break;
            case 31: offset = 19; break;
            case 32: offset = 60; break;
            case 33: offset = 8; break;
            case 34: offset = 25; break;
            case 35: offset = 28; break;
            case 36: offset = 62; break;
            case 37: offset = 40; break;
            case 38: offset = 15; break;
            case 39: offset = 2; break;
            case 40: offset = 0; break;
            case 41: offset = 43; break;
            case 42: offset = 22; break;
            case 43: offset = 32; break;
            case 44: offset = 18; break;
            case 45: offset = 48; break;
            case 46: offset = 13; break;
            case 47: offset = 3; break;
            case 48: offset = 14; break;
            case 49: offset = 59; break;
            case 50: offset = 27; break;
            case 51: offset = 39; break;
            case 52: offset = 50; break;
            case 53: offset = 47; break;
            case 54: offset = 16; break;
            case 55: offset = 29; break;
            case 56: offset = 51; break;
            case 57: offset = 7; break;
            case 58: offset = 61; break;
            case 59: offset = 56; break;
            case 60: offset = 1; break;
            case 61: offset = 63; break;
            case 62: offset = 23; break;
            default: offset = 24; break;
        }
        // Six 7-bit chunks are taken from bits 35 to 41 down to bits 0 to 6, and the base is
        // subtracted modulo 128. For example, a chunk of 10 with a base of 57 gives minus 47,
        // which wraps to 81.
        int base = offset;
        int[] deltas = new int[6];
        for (int i = 0; i < deltas.length; i++) {
            int chunk = (int)(name >>> 7 * (5 - i) & 127L) - base;
            if (chunk < 0) chunk += 128;
            deltas[i] = chunk;
        }
        char[] chars = ((String)cacheEntry).toCharArray();
        // The deltas repeat every six characters, so the character at position 7 is XORed with
        // deltas[1].
        for (int i = 0; i < chars.length; i++) {
            int delta = deltas[i % deltas.length];
            // A zero delta ends decoding, and every character from that position on stays
            // unchanged.
            if (delta == 0) break;
            chars[i] ^= delta;
        }
        // The cache entry is left as a String, which is how resolveClass, resolveField and
        // resolveMethod know the member is not resolved yet.
        names[nameIndex] = new String(chars);
        return nameIndex;

    }

    /**
     * Delegates to the accessor linked in the constructor; the other read methods follow the same
     * pattern with their own accessors.
     */
    public int readFirstInt(Object obj) {
        return this.firstInt.getInt(obj);
    }

    /**
     * Loads the decoded name with Class.forName and caches the Class in the slot. Any failure
     * becomes a RuntimeException carrying only the original exception's toString, so the original
     * stack trace is not kept.
     */
    private static Class resolveClass(long key) {
        int index = decodeName(key);
        Object entry = cache[index];
        if (!(entry instanceof String)) {
            return (Class) entry;
        }
        Class<?> cls = null;
        try {
            cls = Class.forName(names[index]);
            cache[index] = cls;
            return cls;
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Checks only the fields declared directly on the type, private ones included, and matches the
     * type by identity, so a boxed type never matches its primitive.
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
     * Runs on a call site's first invocation, reached through the collector set up by
     * bootstrapCallSite, and the last argument must be a Long key. It resolves a handle, retargets
     * the site with explicitCastArguments to the site's own type so later calls go straight to the
     * member, then invokes the handle with the collected array spread back. The spreader uses
     * arguments.length, which includes the key, because linkHandle adds a dropped trailing long
     * parameter.
     */
    private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String name,
            MethodType methodType, Object[] arguments) {
        try {
            MethodHandle handle = linkHandle(lookup, mutableCallSite, name, methodType,
                    ((Long) arguments[arguments.length - 1]).longValue());
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(handle, methodType));
            return (Object) handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        } catch (Throwable thrown) {
            // rethrow throws the original throwable unchanged, checked or not; the throw keyword
            // here only lets the method end without a return value.
            throw rethrow(thrown);
        }
    }

    /**
     * Same search as findFieldInHierarchy but for methods: the type's own declared methods, then
     * its superinterfaces recursively, with no superclass walk.
     */
    private static Method findMethodInHierarchy(Class type, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method method = findDeclaredMethod(type, name, returnType, parameterCount, parameterTypes);
        if (method != null) {
            return method;
        }
        Class[] interfaces = type.getInterfaces();
        if (interfaces == null) {
            return null;
        }
        for (int i = 0; i < interfaces.length; i++) {
            Method found = findMethodInHierarchy(interfaces[i], name, returnType, parameterCount, parameterTypes);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public int readFourthInt(Object obj) {
        return this.fourthInt.getInt(obj);
    }

    /**
     * The int from getInt is narrowed to a byte, so values outside minus 128 to 127 wrap; for
     * example 200 becomes minus 56.
     */
    public byte readFirstByte(Object obj) {
        return (byte) this.firstByte.getInt(obj);
    }

    public int readSecondInt(Object obj) {
        return this.secondInt.getInt(obj);
    }

    /**
     * Decodes the slot and parses a descriptor of owner key, separator, method name, separator,
     * then one or more base-36 type keys, each followed by a separator. The class chain is
     * searched first and the interfaces of each chain class second, so a method declared in a
     * class anywhere in the chain wins over one found only through an interface. The first match
     * is cached in the slot.
     */
    private static Method resolveMethod(long key) {
        Method method;
        int index = decodeName(key);
        Object entry = cache[index];
        if (!(entry instanceof String)) {
            return (Method) entry;
        }
        String descriptor = names[index];
        int separator = descriptor.indexOf(8);
        String ownerKey = descriptor.substring(0, separator);
        Class owner = resolveClass(Long.parseLong(ownerKey, 36));
        int nameStart = separator + 1;
        String methodName = descriptor.substring(nameStart, descriptor.indexOf(8, nameStart));
        int position = nameStart + methodName.length();
        // Counts the type keys after the name. For the types "A", char 8, "R", char 8, the loop
        // moves from separator to separator twice and then finds none, leaving typeCount at 2.
        int typeCount = -1;
        while (true) {
            typeCount++;
            position++;
            int next = descriptor.indexOf(8, position);
            if (next <= -1) {
                break;
            }
            position = next;
        }
        // One type is reserved for the return, so the example above gives one parameter. A
        // descriptor with no separator-terminated type key makes this size minus 1, and creating
        // the array throws.
        Class[] parameterTypes = new Class[typeCount - 1];
        // The last type in the descriptor is the return type.
        Class returnType = null;
        int typeStart = nameStart + methodName.length() + 1;
        for (int i = 0; i < typeCount; i++) {
            int typeEnd = descriptor.indexOf(8, typeStart);
            returnType = resolveClass(Long.parseLong(descriptor.substring(typeStart, typeEnd), 36));
            // Every parsed type is assigned to returnType, so only the last one remains there,
            // while the earlier ones fill parameterTypes in order.
            if (i < parameterTypes.length) {
                parameterTypes[i] = returnType;
            }
            typeStart = typeEnd + 1;
        }
        Class<?> current = owner;
        // First pass: declared methods only, walking the superclass chain and stopping at
        // java.lang.Object.
        do {
            method = findDeclaredMethod(current, methodName, returnType, parameterTypes.length, parameterTypes);
            if (method != null) {
                cache[index] = method;
                return method;
            } else if (current.getName().equals("java.lang.Object")) {
                break;
            } else {
                current = current.getSuperclass();
                if (current == null) {
                    resolveClass(276825003537057L);
                }
            }
        } while (current != null);

        // Second pass: at each class in the chain, every interface is searched recursively through
        // findMethodInHierarchy.
        Class<?> searched = owner;
        do {
            Class<?>[] interfaces = searched.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    method = findMethodInHierarchy(interfaces[i], methodName, returnType, parameterTypes.length, parameterTypes);
                    if (method != null) {
                        cache[index] = method;
                        return method;
                    }
                }
            }
            if (searched.getName().equals("java.lang.Object")) {
                break;
            }
            Class<?> superclass = searched.getSuperclass();
            searched = superclass;
            if (superclass == null) {
                searched = resolveClass(276825003537057L);
            }
        } while (searched != null);
        // Builds a message such as "NoSuchMethodException in Owner int run(java.lang.String,
        // int)", with the parameter type names separated by a comma and a space.
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
        int i = 0;
        while (true) {
            if (i < parameterTypes.length) {
                stringBuffer.append(parameterTypes[i].getName());
                if (i + 1 < parameterTypes.length) {
                    stringBuffer.append(", ");
                }
                i++;
            } else {
                stringBuffer.append(')');
                throw new RuntimeException(stringBuffer.toString());
            }
        }
    }

    public byte readSecondByte(Object obj) {
        return (byte) this.secondByte.getInt(obj);
    }

    public int readThirdInt(Object obj) {
        return this.thirdInt.getInt(obj);
    }

    /**
     * Has the shape of an invokedynamic bootstrap (Lookup, String, MethodType) returning a
     * CallSite. The first target collects every call argument into an Object[] and inserts lookup,
     * site, name and type in front, matching linkSiteType, which is invokeLinked's parameter list.
     * explicitCastArguments adapts the collector's Object-based signature to the site type so
     * setTarget accepts it.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(
                    MethodHandles.insertArguments(bootstrapHandle1().asCollector(Object[].class, methodType.parameterCount()), 0, new Object[]{lookup, mutableCallSite, name, methodType}), methodType));
            return mutableCallSite;
        } catch (Exception e) {
            // Any setup failure is wrapped with the site name and its method type in the message,
            // and the original exception is kept as the cause.
            throw new RuntimeException("" + " : " + name + " : " + methodType.toString(), e);
        }
    }

    /**
     * Resolves the member for a key and returns a handle of the matching kind. Characters 201,
     * 212, 'D' and 198 select an instance getter, instance setter, static getter and static
     * setter; for methods, 207 selects virtual, 97 static, and any other character a special
     * lookup with the declaring class as caller. A dropped long parameter is appended, so a
     * virtual getter of type (Owner)int becomes (Owner,long)int and accepts the trailing key
     * argument.
     */
    private static MethodHandle linkHandle(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String name,
            MethodType methodType, long key) {
        // The first character of the name selects the kind of handle to look up.
        char kind = name.charAt(0);
        Class declaringClass;
        Field field = null;
        Method method = null;
        try {
            MethodHandle methodHandle = null;
            if (kind == 201 || kind == 212 || kind == 'D' || kind == 198) {
                field = resolveField(key);
                declaringClass = field.getDeclaringClass();
                String fieldName = field.getName();
                Class fieldType = field.getType();
                methodHandle = kind == 201 ? lookup.findGetter(declaringClass, fieldName, fieldType)
                        : kind == 212 ? lookup.findSetter(declaringClass, fieldName, fieldType)
                                : kind == 'D' ? lookup.findStaticGetter(declaringClass, fieldName, fieldType)
                                        : lookup.findStaticSetter(declaringClass, fieldName, fieldType);
            } else {
                method = resolveMethod(key);
                declaringClass = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType handleType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                methodHandle = kind == 207 ? lookup.findVirtual(declaringClass, methodName, handleType)
                        : kind == 97 ? lookup.findStatic(declaringClass, methodName, handleType)
                                : lookup.findSpecial(declaringClass, methodName, handleType, declaringClass);
            }
            return MethodHandles.dropArguments(methodHandle, methodType.parameterCount() - 1, Long.TYPE);
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Requires the same name, the same return type by identity and the same parameter types
     * position by position, with no widening or boxing, so int and Integer never match.
     */
    private static Method findDeclaredMethod(Class type, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] declaredTypes = method.getParameterTypes();
                if (declaredTypes.length == parameterCount) {
                    int index = 0;
                    while (true) {
                        if (index >= parameterCount) {
                            return method;
                        }
                        if (declaredTypes[index] != parameterTypes[index]) {
                            break;
                        }
                        index++;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The type parameter is inferred as an unchecked exception at each call site, so a checked
     * Throwable passes out without being declared or wrapped.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Uses slot 0 of CallSiteCell.cells. The first call bootstraps a CallSite of type
     * (int,long)String through the handle from bootstrapHandle0 and records either the site or the
     * LinkageError; later calls reuse the recorded cell. stringSite1 to stringSite17 repeat this
     * with slots 2 to 18.
     */
    private static String stringSite0(int cellIndex, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(0);
        if (cell == null) {
            try {
                Object site = CallSiteCell.site(bootstrapHandle0(), MethodHandles.lookup(), "",
                        stringSiteType());
                // keep stores through compareAndSet, so threads racing on the first call all end
                // up with the cell that won, and a losing thread's site is dropped.
                cell = CallSiteCell.keep(0, site, null);
            } catch (LinkageError e) {
                // A stored LinkageError makes every later call rethrow that same error instead of
                // retrying the bootstrap.
                cell = CallSiteCell.keep(0, null, e);
            }
        }
        try {
            Object result = cell.get();
            // invokeExact needs the call shape to match (int,long)String exactly; the int and long
            // parameters and the String cast provide it.
            return (String) ((CallSite) result).getTarget().invokeExact(cellIndex, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Uses slot 1 and looks up a static method of this class with the bootstrapType0 signature; a
     * ReflectiveOperationException is turned into a LinkageError by failure and stored, so the
     * lookup is not retried.
     */
    private static MethodHandle bootstrapHandle0() {
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if (cell == null) {
            try {
                Object result = MethodHandles.lookup().findStatic(
                        CallSiteLinker23.class, "", bootstrapType0());
                cell = CallSiteCell.keep(1, result, null);
            } catch (ReflectiveOperationException e) {
                cell = CallSiteCell.keep(1, null, CallSiteCell.failure(e));
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(1, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType0() {
        return MethodType.methodType(
                CallSite.class, MethodHandles.Lookup.class,
                String.class, MethodType.class);
    }

    /**
     * The shape that the target of each stringSite CallSite must have; CallSiteCell.site compares
     * the bootstrapped target against it.
     */
    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * Same pattern as stringSite0, with slot 2.
     */
    private static String stringSite1(int cellIndex, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(2);
        if (cell == null) {
            try {
                Object site = CallSiteCell.site(bootstrapHandle0(), MethodHandles.lookup(), "",
                        stringSiteType());
                cell = CallSiteCell.keep(2, site, null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(2, null, e);
            }
        }
        try {
            Object result = cell.get();
            return (String) ((CallSite) result).getTarget().invokeExact(cellIndex, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String stringSite2(int cellIndex, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(3);
        if (cell == null) {
            try {
                Object site = CallSiteCell.site(bootstrapHandle0(), MethodHandles.lookup(), "",
                        stringSiteType());
                cell = CallSiteCell.keep(3, site, null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(3, null, e);
            }
        }
        try {
            Object result = cell.get();
            return (String) ((CallSite) result).getTarget().invokeExact(cellIndex, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String stringSite3(int cellIndex, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(4);
        if (cell == null) {
            try {
                Object site = CallSiteCell.site(bootstrapHandle0(), MethodHandles.lookup(), "",
                        stringSiteType());
                cell = CallSiteCell.keep(4, site, null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(4, null, e);
            }
        }
        try {
            Object result = cell.get();
            return (String) ((CallSite) result).getTarget().invokeExact(cellIndex, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String stringSite4(int cellIndex, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(5);
        if (cell == null) {
            try {
                Object site = CallSiteCell.site(bootstrapHandle0(), MethodHandles.lookup(), "",
                        stringSiteType());
                cell = CallSiteCell.keep(5, site, null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(5, null, e);
            }
        }
        try {
            Object result = cell.get();
            return (String) ((CallSite) result).getTarget().invokeExact(cellIndex, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String stringSite5(int cellIndex, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(6);
        if (cell == null) {
            try {
                Object site = CallSiteCell.site(bootstrapHandle0(), MethodHandles.lookup(), "",
                        stringSiteType());
                cell = CallSiteCell.keep(6, site, null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(6, null, e);
            }
        }
        try {
            Object result = cell.get();
            return (String) ((CallSite) result).getTarget().invokeExact(cellIndex, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Same pattern as stringSite0, with slot 7; this feeds the second constructor branch.
     */
    private static String stringSite6(int cellIndex, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(7);
        if (cell == null) {
            try {
                Object site = CallSiteCell.site(bootstrapHandle0(), MethodHandles.lookup(), "",
                        stringSiteType());
                cell = CallSiteCell.keep(7, site, null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(7, null, e);
            }
        }
        try {
            Object result = cell.get();
            return (String) ((CallSite) result).getTarget().invokeExact(cellIndex, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String stringSite7(int cellIndex, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(8);
        if (cell == null) {
            try {
                Object site = CallSiteCell.site(bootstrapHandle0(), MethodHandles.lookup(), "",
                        stringSiteType());
                cell = CallSiteCell.keep(8, site, null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(8, null, e);
            }
        }
        try {
            Object result = cell.get();
            return (String) ((CallSite) result).getTarget().invokeExact(cellIndex, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String stringSite8(int cellIndex, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(9);
        if (cell == null) {
            try {
                Object site = CallSiteCell.site(bootstrapHandle0(), MethodHandles.lookup(), "",
                        stringSiteType());
                cell = CallSiteCell.keep(9, site, null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(9, null, e);
            }
        }
        try {
            Object result = cell.get();
            return (String) ((CallSite) result).getTarget().invokeExact(cellIndex, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String stringSite9(int cellIndex, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(10);
        if (cell == null) {
            try {
                Object site = CallSiteCell.site(bootstrapHandle0(), MethodHandles.lookup(), "",
                        stringSiteType());
                cell = CallSiteCell.keep(10, site, null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(10, null, e);
            }
        }
        try {
            Object result = cell.get();
            return (String) ((CallSite) result).getTarget().invokeExact(cellIndex, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String stringSite10(int cellIndex, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(11);
        if (cell == null) {
            try {
                Object site = CallSiteCell.site(bootstrapHandle0(), MethodHandles.lookup(), "",
                        stringSiteType());
                cell = CallSiteCell.keep(11, site, null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(11, null, e);
            }
        }
        try {
            Object result = cell.get();
            return (String) ((CallSite) result).getTarget().invokeExact(cellIndex, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String stringSite11(int cellIndex, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(12);
        if (cell == null) {
            try {
                Object site = CallSiteCell.site(bootstrapHandle0(), MethodHandles.lookup(), "",
                        stringSiteType());
                cell = CallSiteCell.keep(12, site, null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(12, null, e);
            }
        }
        try {
            Object result = cell.get();
            return (String) ((CallSite) result).getTarget().invokeExact(cellIndex, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Same pattern as stringSite0, with slot 13; this feeds the third constructor branch.
     */
    private static String stringSite12(int cellIndex, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(13);
        if (cell == null) {
            try {
                Object site = CallSiteCell.site(bootstrapHandle0(), MethodHandles.lookup(), "",
                        stringSiteType());
                cell = CallSiteCell.keep(13, site, null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(13, null, e);
            }
        }
        try {
            Object result = cell.get();
            return (String) ((CallSite) result).getTarget().invokeExact(cellIndex, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String stringSite13(int cellIndex, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(14);
        if (cell == null) {
            try {
                Object site = CallSiteCell.site(bootstrapHandle0(), MethodHandles.lookup(), "",
                        stringSiteType());
                cell = CallSiteCell.keep(14, site, null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(14, null, e);
            }
        }
        try {
            Object result = cell.get();
            return (String) ((CallSite) result).getTarget().invokeExact(cellIndex, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String stringSite14(int cellIndex, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(15);
        if (cell == null) {
            try {
                Object site = CallSiteCell.site(bootstrapHandle0(), MethodHandles.lookup(), "",
                        stringSiteType());
                cell = CallSiteCell.keep(15, site, null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(15, null, e);
            }
        }
        try {
            Object result = cell.get();
            return (String) ((CallSite) result).getTarget().invokeExact(cellIndex, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String stringSite15(int cellIndex, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(16);
        if (cell == null) {
            try {
                Object site = CallSiteCell.site(bootstrapHandle0(), MethodHandles.lookup(), "",
                        stringSiteType());
                cell = CallSiteCell.keep(16, site, null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(16, null, e);
            }
        }
        try {
            Object result = cell.get();
            return (String) ((CallSite) result).getTarget().invokeExact(cellIndex, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String stringSite16(int cellIndex, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(17);
        if (cell == null) {
            try {
                Object site = CallSiteCell.site(bootstrapHandle0(), MethodHandles.lookup(), "",
                        stringSiteType());
                cell = CallSiteCell.keep(17, site, null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(17, null, e);
            }
        }
        try {
            Object result = cell.get();
            return (String) ((CallSite) result).getTarget().invokeExact(cellIndex, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String stringSite17(int cellIndex, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(18);
        if (cell == null) {
            try {
                Object site = CallSiteCell.site(bootstrapHandle0(), MethodHandles.lookup(), "",
                        stringSiteType());
                cell = CallSiteCell.keep(18, site, null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(18, null, e);
            }
        }
        try {
            Object result = cell.get();
            return (String) ((CallSite) result).getTarget().invokeExact(cellIndex, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Uses slot 19, the last of the 20, for the handle that bootstrapCallSite collects arguments
     * into; its lookup failures are cached in the same way as in bootstrapHandle0.
     */
    private static MethodHandle bootstrapHandle1() {
        CallSiteCell cell = CallSiteCell.cells.get(19);
        if (cell == null) {
            try {
                Object result = MethodHandles.lookup().findStatic(
                        CallSiteLinker23.class, "", linkSiteType());
                cell = CallSiteCell.keep(19, result, null);
            } catch (ReflectiveOperationException e) {
                cell = CallSiteCell.keep(19, null, CallSiteCell.failure(e));
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(19, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * The trailing Object[] is the array that asCollector fills with the call site's own
     * arguments.
     */
    private static MethodType linkSiteType() {
        return MethodType.methodType(
                Object.class, MethodHandles.Lookup.class,
                MutableCallSite.class, String.class,
                MethodType.class, Object[].class);
    }

    /**
     * An immutable pair holding a value or a LinkageError. The cells table has 20 slots: 0 and 2
     * to 18 for the stringSite methods, and 1 and 19 for the two bootstrap handles.
     */
    private static final class CallSiteCell {
        static final AtomicReferenceArray<CallSiteCell> cells =
                new AtomicReferenceArray<>(20);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first non-null cell stored in a slot is kept; the method returns whatever the
         * slot holds after the attempt.
         */
        static CallSiteCell keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallSiteCell(value, error));
            return cells.get(slot);
        }

        /**
         * Rethrows the stored error on each call, so a failed link fails the same way every time.
         */
        Object get() {
            if (this.error != null) throw this.error;
            return this.value;
        }

        /**
         * Invokes the bootstrap with the given arguments and checks that the result is a CallSite
         * whose target type equals args[2], the MethodType passed in. Errors propagate unchanged,
         * and any other throwable is wrapped in a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site)
                        .getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Rejects a bootstrap with fewer than two parameters or without a Lookup first, then
         * passes the result through an identity handle for the Class in args[2], which converts or
         * unboxes the value to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object value = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(value);
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError: a LinkageError cause is returned as is;
         * otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException get
         * their matching errors, and any other exception gets IncompatibleClassChangeError. The
         * cause is set to the original cause, or to the exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * The same unchecked rethrow as the outer rethrow, used by the stringSite methods so that
         * any throwable from invokeExact passes out unchanged.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }

    }
