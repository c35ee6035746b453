/*
 * Links field and method accesses lazily at run time through method handles. Each call site starts
 * with a collecting target that gets the reference bits from the call's trailing long argument.
 * From those bits it decodes a table entry once, resolves a Field or Method from it, looks up the
 * matching handle and installs that handle on the site. Resolved Class, Field and Method objects
 * replace their encoded text in siteCache, so each entry is resolved only once. CallCell caches
 * bootstrap handles and call sites per slot, keeping a linkage failure to throw again. The
 * constructor takes names from four string sites and builds the two accessors that getInt and
 * getByte read through.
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

/**
 * Extends BaseLinker, passing a constant to its constructor. Everything else here is static
 * linkage code, plus two instance accessors.
 */
public class SiteBootstrap extends BaseLinker {

    /**
     * Slot table shared by all resolvers. Each index first holds an encoded String, which the
     * resolved Class, Field or Method overwrites on first lookup, so later lookups return the
     * cached object. The index is req >>> 46, which must be 0–4 or the array access throws.
     */
    private static final Object[] siteCache = new Object[5];
    /**
     * Decoded text for each siteCache slot. A non-null entry tells decodeString that the slot is
     * already done.
     */
    private static final String[] decodedStrings = new String[5];
    /**
     * Set once in the constructor and read by getInt and getByte.
     */
    private FieldAccessor intAccessor;
    private FieldAccessor byteAccessor;

    static {
        // Must run before any resolver, since they all read the two tables.
        initTables();
    }

    public SiteBootstrap() {
        super(Constants.SITE_BOOTSTRAP);
        // Both branches build the same pair of accessors, one of int type and one of byte type.
        // The cached value only chooses which string sites supply the names passed to
        // fieldLinkTyped.
        if (Config3.getCachedValue() == 13) {
            this.intAccessor = fieldLinkTyped(stringSite0(3118, 302049561797323L), true, Integer.TYPE);
            this.byteAccessor = fieldLinkTyped(stringSite1(3119, 302049561797323L), true, Byte.TYPE);
        } else {
            this.intAccessor = fieldLinkTyped(stringSite2(3120, 302049561797323L), true, Integer.TYPE);
            this.byteAccessor = fieldLinkTyped(stringSite3(3121, 302049561797323L), true, Byte.TYPE);
        }
    }

    public int getInt(Object obj) {
        return this.intAccessor.getInt(obj);
    }

    public byte getByte(Object object) {
        // The byte accessor is read as an int and narrowed. The cast keeps the low 8 bits, so 200
        // becomes -56.
        int value = this.byteAccessor.getInt(object);
        return (byte) value;
    }

    /**
     * Throws the given throwable unchanged, checked or not, because the cast to T is erased. The
     * declared return type only lets callers write throw rethrow(t), so the compiler sees the
     * branch end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Decodes the XOR-obfuscated table entry selected by the upper bits of req, once.
    private static int decodeString(long req) {
        // Bits 46 and up pick the slot, and bits 42–47 pick the shift below, so the two fields
        // share bits 46–47.
        int referenceIndex = (int) (req >>> 46);
        // Returns at once when the slot is already decoded, so each slot is decoded only once.
        if (decodedStrings[referenceIndex] != null) {
            return referenceIndex;
        }
        Object value = siteCache[referenceIndex];
        // A slot that already holds a resolved Class, Field or Method has nothing to decode.
        if (!(value instanceof String)) {
            return referenceIndex;
        }
        // The value 21 is kept only when the selector is 63, the one value that no case handles.
        int shiftCount = 21;
        switch ((int) ((req >>> 42) & 63)) {
            case 0:
                shiftCount = 42;
                break;
            case 1:
                shiftCount = 47;
                break;
            case 2:
                shiftCount = 32;
                break;
            case 3:
                shiftCount = 2;
                break;
            case 4:
                shiftCount = 52;
                break;
            case 5:
                shiftCount = 50;
                break;
            case 6:
                shiftCount = 4;
                break;
            case 7:
                shiftCount = 18;
                break;
            case 8:
                shiftCount = 31;
                break;
            case 9:
                shiftCount = 14;
                break;
            case 10:
                shiftCount = 58;
                break;
            case 11:
                shiftCount = 34;
                break;
            case 12:
                shiftCount = 54;
                break;
            case 13:
                shiftCount = 11;
                break;
            case 14:
                shiftCount = 28;
                break;
            case 15:
                shiftCount = 43;
                break;
            case 16:
                shiftCount = 48;
                break;
            case 17:
                shiftCount = 16;
                break;
            case 18:
                shiftCount = 13;
                break;
            case 19:
                shiftCount = 7;
                break;
            case 20:
                shiftCount = 49;
                break;
            case 21:
                shiftCount = 24;
                break;
            case 22:
                shiftCount = 10;
                break;
            case 23:
                shiftCount = 46;
                break;
            case 24:
                shiftCount = 9;
                break;
            case 25:
                shiftCount = 36;
                break;
            case 26:
                shiftCount = 57;
                break;
            case 27:
                shiftCount = 0;
                break;
            case 28:
                shiftCount = 56;
                break;
            case 29:
                shiftCount = 33;
                break;
            case 30:
                shiftCount = 40;
                break;
            case 31:
                shiftCount = 3;
                break;
            case 32:
                shiftCount = 62;
                break;
            case 33:
                shiftCount = 41;
                break;
            case 34:
                shiftCount = 29;
                break;
            case 35:
                shiftCount = 15;
                break;
            case 36:
                shiftCount = 35;
                break;
            case 37:
                shiftCount = 1;
                break;
            case 38:
                shiftCount = 59;
                break;
            case 39:
                shiftCount = 22;
                break;
            case 40:
                shiftCount = 12;
                break;
            case 41:
                shiftCount = 27;
                break;
            case 42:
                shiftCount = 30;
                break;
            case 43:
                shiftCount = 26;
                break;
            case 44:
                shiftCount = 20;
                break;
            case 45:
                shiftCount = 37;
                break;
            case 46:
                shiftCount = 38;
                break;
            case 47:
                shiftCount = 63;
                break;
            case 48:
                shiftCount = 44;
                break;
            case 49:
                shiftCount = 25;
                break;
            case 50:
                shiftCount = 6;
                break;
            case 51:
                shiftCount = 45;
                break;
            case 52:
                shiftCount = 39;
                break;
            case 53:
                shiftCount = 51;
                break;
            case 54:
                shiftCount = 53;
                break;
            case 55:
                shiftCount = 61;
                break;
            case 56:
                shiftCount = 17;
                break;
            case 57:
                shiftCount = 19;
                break;
            case 58:
                shiftCount = 60;
                break;
            case 59:
                shiftCount = 23;
                break;
            case 60:
                shiftCount = 8;
                break;
            case 61:
                shiftCount = 5;
                break;
            case 62:
                shiftCount = 55;
                break;
        }
        // Six 7-bit groups of req, from bits 35–41 down to bits 0–6, each minus shiftCount and
        // wrapped into 0–127, form the repeating key. Example: with shift 2, group 10 gives key 8,
        // and group 1 gives -1, wrapped to 127.
        int[] keys = new int[6];
        for (int p = 0; p < keys.length; p++) {
            int key = (int) (((req >>> (7 * (5 - p))) & 127) - shiftCount);
            if (key < 0) {
                key += 128;
            }
            keys[p] = key;
        }
        char[] chars = ((String) value).toCharArray();
        for (int p2 = 0; p2 < chars.length; p2++) {
            int key2 = keys[p2 % keys.length];
            // A zero key ends decoding and leaves the remaining chars as stored.
            if (key2 == 0) {
                break;
            }
            // Char p is XORed with key p % 6. With a first key of 8, 'a' (97) at position 0
            // becomes 105.
            chars[p2] = (char) (chars[p2] ^ key2);
        }
        decodedStrings[referenceIndex] = new String(chars);
        return referenceIndex;
    }

    /**
     * A decoded field reference has three parts separated by char code 8: a base-36 class id, the
     * field name and a base-36 type id. Each id is itself a req passed to resolveClass, so nested
     * entries resolve through the same tables. The found Field replaces the String in siteCache.
     */
    private static Field resolveField(long req) {
        int referenceIndex = decodeString(req);
        Object cached = siteCache[referenceIndex];
        if (cached instanceof String) {
            String ref = decodedStrings[referenceIndex];
            int sepIndex0 = ref.indexOf(8);
            int indexX = sepIndex0 + 1;
            Class<?> cls = resolveClass(Long.parseLong(ref.substring(0, sepIndex0), 36));
            int sepIndex1 = ref.indexOf(8, indexX);
            String refPart = ref.substring(indexX, sepIndex1);
            int indexX2 = sepIndex1 + 1;
            Class<?> type = resolveClass(Long.parseLong(ref.substring(indexX2), 36));
            // Walks upward from the named class. At each level it checks that class's own declared
            // fields, then each interface hierarchy, before moving to the superclass. The first
            // match by exact name and identical type wins.
            Class<?> owner = cls;
            while (true) {
                Field field = findDeclaredField(owner, refPart, type);
                if (field != null) {
                    siteCache[referenceIndex] = field;
                    return field;
                }
                Class<?>[] interfaces = owner.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        field = findFieldInHierarchy(interfaces[i], refPart, type);
                        if (field != null) {
                            siteCache[referenceIndex] = field;
                            return field;
                        }
                    }
                }
                // Object is the last class searched; reaching it with no match ends in the
                // exception below.
                if (owner.getName().equals("java.lang.Object")) {
                    break;
                }
                Class<?> superclass = owner.getSuperclass();
                // When getSuperclass returns null, as for interfaces and primitive types, the walk
                // continues from the class resolved from the fixed id instead of stopping.
                if (superclass == null) {
                    owner = resolveClass(234573203956392L);
                } else {
                    owner = superclass;
                }
            }
            StringBuffer stringBuffer = new StringBuffer();
            // The message names the starting class, field type and field name, not the classes
            // searched.
            stringBuffer.append("NoSuchFieldException in ").append(cls.getName()).append(' ').append(type.getName()).append(' ').append(refPart);
            throw new RuntimeException(stringBuffer.toString());
        }
        return (Field) cached;
    }

    /**
     * Loads the decoded name with Class.forName on first use and caches the Class in the slot.
     * Slot 1 is seeded with int.class, so it never reaches forName. Any failure becomes a
     * RuntimeException that carries only the exception's text.
     */
    private static Class resolveClass(long req) {
        int referenceIndex = decodeString(req);
        Object cached = siteCache[referenceIndex];
        try {
            if (cached instanceof String) {
                Class<?> cls = Class.forName(decodedStrings[referenceIndex]);
                siteCache[referenceIndex] = cls;
                return cls;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class) cached;
    }

    /**
     * Matches only the exact name and an identical Class, so a field of a subtype or wider type is
     * not found. Only fields declared by cls itself are checked, at any access level.
     */
    private static Field findDeclaredField(Class<?> cls, String name, Class<?> type) {
        for (Field f : cls.getDeclaredFields()) {
            if (f.getName().equals(name) && f.getType() == type) {
                return f;
            }
        }
        return null;
    }

    /**
     * The site's first target collects all call arguments into an Object[] and calls the handle
     * from invokeLinkedHandle, with lookup, site, name and type bound in front. That handle is a
     * static method of this class whose type, (Lookup, MutableCallSite, String, MethodType,
     * Object[])Object, is the type of invokeLinked.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            MethodHandle handle = MethodHandles.insertArguments(invokeLinkedHandle().asCollector(Object[].class, type.parameterCount()), 0, new Object[]{lookup, callSite, name, type});
            // explicitCastArguments adapts the collector's Object parameters and return value back
            // to the site's exact type, which a target must have.
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return callSite;
        } catch (Exception e) {
            StringBuilder append = new StringBuilder().append("");
            StringBuilder append2 = append.append(" : ").append(name).append(" : ");
            throw new RuntimeException(append2.append(type.toString()).toString(), e);
        }
    }

    /**
     * Searches cls, then its superinterfaces depth-first in declaration order, and returns the
     * first match or null. Superclasses are not visited here.
     */
    private static Field findFieldInHierarchy(Class<?> cls, String name, Class<?> type) {
        Field field = findDeclaredField(cls, name, type);
        if (field != null) {
            return field;
        }
        Class<?>[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field field2 = findFieldInHierarchy(interfaces[i], name, type);
                if (field2 != null) {
                    return field2;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * A method reference holds a class id, the name, then type ids that each end in char code 8,
     * the last being the return type. Example: name, P and R each terminated gives paramCount 2,
     * one parameter P and return type R. With only R, paramTypes is empty.
     */
    private static Method resolveMethod(long req) {
        int referenceIndex = decodeString(req);
        Object cached = siteCache[referenceIndex];
        if (cached instanceof String) {
            String ref = decodedStrings[referenceIndex];
            int sepIndex0 = ref.indexOf(8);
            int indexA = sepIndex0 + 1;
            Class<?> cls = resolveClass(Long.parseLong(ref.substring(0, sepIndex0), 36));
            int nameEnd = ref.indexOf(8, indexA);
            String refPart = ref.substring(indexA, nameEnd);
            // Count the remaining type entries; the last one is the return type.
            int paramCount = -1;
            int sepCursor = nameEnd;
            // paramCount starts at -1 and gains one per separator after the name, so it equals the
            // number of terminated type entries.
            do {
                paramCount++;
                sepCursor++;
                sepCursor = ref.indexOf(8, sepCursor);
            } while (sepCursor > -1);
            // At least one type entry, the return type, is required. With none, paramCount is 0
            // and the size -1 throws NegativeArraySizeException.
            Class<?>[] paramTypes = new Class[paramCount - 1];
            Class<?> returnType = null;
            int partStart = nameEnd + 1;
            int i = 0;
            while (true) {
                int start = partStart;
                if (i >= paramCount) {
                    break;
                }
                int partEnd = ref.indexOf(8, start);
                Class<?> refType = resolveClass(Long.parseLong(ref.substring(start, partEnd), 36));
                // Each entry becomes returnType in turn, so after the loop it holds the last one;
                // all earlier entries fill paramTypes.
                if (i < paramTypes.length) {
                    paramTypes[i] = refType;
                }
                returnType = refType;
                partStart = partEnd + 1;
                i++;
            }
            // First pass: only declared methods of the class and its superclasses, up to Object.
            Class<?> owner = cls;
            while (true) {
                Method method = findDeclaredMethod(owner, refPart, returnType, paramTypes.length, paramTypes);
                if (method != null) {
                    siteCache[referenceIndex] = method;
                    return method;
                } else if (owner.getName().equals("java.lang.Object")) {
                    break;
                } else {
                    Class<?> superclass = owner.getSuperclass();
                    // A null superclass ends the first pass, and the interface pass below still
                    // runs.
                    if (superclass == null) {
                        resolveClass(234573203956392L);
                        break;
                    }
                    owner = superclass;
                }
            }
            // Second pass: for each class in the same chain, searches every interface hierarchy
            // depth-first. A null superclass continues from the class resolved from the fixed id.
            Class<?> owner2 = cls;
            Class<?>[] interfaces = null;
            while (true) {
                Class<?>[] interfaces2 = owner2.getInterfaces();
                interfaces = interfaces2;
                if (interfaces2 != null) {
                    for (int i2 = 0; i2 < interfaces.length; i2++) {
                        Method method2 = findMethodInHierarchy(interfaces[i2], refPart, returnType, paramTypes.length, paramTypes);
                        if (method2 != null) {
                            siteCache[referenceIndex] = method2;
                            return method2;
                        }
                    }
                }
                if (owner2.getName().equals("java.lang.Object")) {
                    break;
                }
                Class<?> superclass2 = owner2.getSuperclass();
                if (superclass2 == null) {
                    superclass2 = resolveClass(234573203956392L);
                }
                owner2 = superclass2;
            }
            // The message lists the start class, return type, name and parameter types, separated
            // by a comma and space.
            StringBuffer stringBufferInsert = new StringBuffer().append("NoSuchMethodException in ").append(cls.getName()).append(' ').append(returnType.getName()).append(' ').append(refPart).append('(');
            int j = 0;
            while (true) {
                if (j >= paramTypes.length) {
                    break;
                }
                stringBufferInsert.append(paramTypes[j].getName());
                j++;
                if (j < paramTypes.length) {
                    stringBufferInsert.append(", ");
                }
            }
            stringBufferInsert.append(')');
            throw new RuntimeException(stringBufferInsert.toString());
        }
        return (Method) cached;
    }

    /**
     * A match needs the exact name, an identical return type and parameter classes compared with
     * ==, so there is no overload resolution or widening. Only methods declared by cls are
     * checked.
     */
    private static Method findDeclaredMethod(Class<?> cls, String name, Class<?> type, int argsLength, Class<?>[] args) {
        for (Method method : cls.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == type) {
                Class<?>[] genericArgs = method.getParameterTypes();
                if (genericArgs.length == argsLength) {
                    int index = 0;
                    // Stops at the first differing parameter. An index that reaches argsLength
                    // means all parameters matched, including the zero-parameter case.
                    while (index < argsLength && genericArgs[index] == args[index]) {
                        index++;
                    }
                    if (index >= argsLength) {
                        return method;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Seeds the tables. Slot 1 is already resolved to int with its text set, so both decodeString
     * and resolveClass return early for it. The other slots start as String entries and are
     * decoded on first use.
     */
    private static void initTables() {
        siteCache[0] = "";
        siteCache[1] = Integer.TYPE;
        decodedStrings[1] = "java/lang/Integer";
        siteCache[2] = "";
        siteCache[3] = "";
        siteCache[4] = "";
    }

    // The first character of the call-site name selects the kind of member handle to look up.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, long bits) {
        Field field = null;
        Method method = null;
        // Field kinds are ô getter, Ä setter, O static getter and Ó static setter. Method kinds
        // are ú virtual and N static; any other character gives findSpecial with the declaring
        // class as caller.
        int bootstrapId = name.charAt(0);
        try {
            MethodHandle handle;
            if (bootstrapId == '\u00f4' || bootstrapId == '\u00c4' || bootstrapId == 'O' || bootstrapId == '\u00d3') {
                // bits is the trailing long of the call; it selects and decodes the table entry.
                field = resolveField(bits);
                Class<?> declaringClass = field.getDeclaringClass();
                String name2 = field.getName();
                Class<?> fieldType = field.getType();
                if (bootstrapId == '\u00f4') {
                    handle = lookup.findGetter(declaringClass, name2, fieldType);
                } else if (bootstrapId == '\u00c4') {
                    handle = lookup.findSetter(declaringClass, name2, fieldType);
                } else if (bootstrapId == 'O') {
                    handle = lookup.findStaticGetter(declaringClass, name2, fieldType);
                } else {
                    handle = lookup.findStaticSetter(declaringClass, name2, fieldType);
                }
            } else {
                method = resolveMethod(bits);
                Class<?> declaringClass2 = method.getDeclaringClass();
                String name3 = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (bootstrapId == '\u00fa') {
                    handle = lookup.findVirtual(declaringClass2, name3, methodType);
                } else if (bootstrapId == 'N') {
                    handle = lookup.findStatic(declaringClass2, name3, methodType);
                } else {
                    handle = lookup.findSpecial(declaringClass2, name3, methodType, declaringClass2);
                }
            }
            // The call site passes the reference bits as its last argument, and dropping a long
            // there makes the handle accept the site's full argument list while ignoring it.
            // Example: a getter (Object)int becomes (Object,long)int for a site (Object,long)int.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, Long.TYPE);
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ");
            // Names whichever member was resolved before the failure, or " null " if resolution
            // itself failed.
            String member = field != null ? field.toString() : method != null ? method.toString() : " null ";
            sb.append(member).append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Runs on the first call through a site. It resolves the handle from the Long at the end of
     * args and installs it so later calls bypass this method. It then performs this first call
     * itself, with args spread back out.
     */
    private static Object invokeLinked(MethodHandles.Lookup callerLookup, MutableCallSite callSite, String bootstrapName, MethodType bootstrapType, Object[] args) {
        try {
            MethodHandle unreflect = resolveHandle(callerLookup, callSite, bootstrapName, bootstrapType, ((Long) args[args.length - 1]).longValue());
            callSite.setTarget(MethodHandles.explicitCastArguments(unreflect, bootstrapType));
            // The spreader takes all args, including the trailing Long, which the dropped
            // parameter absorbs.
            return unreflect.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable throwable) {
            // Rethrows the target's exception unchanged instead of wrapping it.
            throw rethrow(throwable);
        }
    }

    /**
     * The same depth-first interface search as findFieldInHierarchy, applied to methods.
     */
    private static Method findMethodInHierarchy(Class<?> cls, String name, Class<?> type, int argsLength, Class<?>[] args) {
        Method method = findDeclaredMethod(cls, name, type, argsLength, args);
        if (method != null) {
            return method;
        }
        Class<?>[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Method method2 = findMethodInHierarchy(interfaces[i], name, type, argsLength, args);
                if (method2 != null) {
                    return method2;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * CallCell slot 0 caches the handle. A lookup failure is stored as a LinkageError, which get
     * throws on this and every later call.
     */
    private static MethodHandle invokeLinkedHandle() {
        CallCell value = CallCell.cells.get(0);
        if (value == null) {
            try {
                value = CallCell.keep(0, MethodHandles.lookup().findStatic(SiteBootstrap.class, "", invokeLinkedType()), null);
            } catch (ReflectiveOperationException ex) {
                value = CallCell.keep(0, null, CallCell.failure(ex));
            } catch (LinkageError error) {
                value = CallCell.keep(0, null, error);
            }
        }
        return (MethodHandle) value.get();
    }

    /**
     * Parameter order must match how bootstrapCallSite binds lookup, site, name and type ahead of
     * the collected Object[].
     */
    private static MethodType invokeLinkedType() {
        Class[] parameters = new Class[5];
        parameters[0] = MethodHandles.Lookup.class;
        int i = 0 + 1;
        parameters[i] = MutableCallSite.class;
        int i2 = i + 1;
        parameters[i2] = String.class;
        int i3 = i2 + 1;
        parameters[i3] = MethodType.class;
        int i4 = i3 + 1;
        parameters[i4] = Object[].class;
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Bootstraps once through bootstrapHandle with type (int, long)String, stores the site in cell
     * 1, then invokes the site's current target. invokeExact requires exactly int and long
     * arguments and a String cast on the result.
     */
    private static String stringSite0(int arg0, long arg1) {
        CallCell value = CallCell.cells.get(1);
        if (value == null) {
            try {
                value = CallCell.keep(1, CallCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                value = CallCell.keep(1, null, error);
            }
        }
        try {
            return (String) ((CallSite) value.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable th) {
            // pass rethrows unchanged, so callers see the target's own exception.
            throw CallCell.pass(th);
        }
    }

    /**
     * Cell 2 caches a static method of this class with the bootstrap shape (Lookup, String,
     * MethodType)CallSite, the same shape as bootstrapCallSite.
     */
    private static MethodHandle bootstrapHandle() {
        CallCell value = CallCell.cells.get(2);
        if (value == null) {
            try {
                value = CallCell.keep(2, MethodHandles.lookup().findStatic(SiteBootstrap.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                value = CallCell.keep(2, null, CallCell.failure(ex));
            } catch (LinkageError error) {
                value = CallCell.keep(2, null, error);
            }
        }
        return (MethodHandle) value.get();
    }

    private static MethodType bootstrapType() {
        Class[] parameters = new Class[3];
        parameters[0] = MethodHandles.Lookup.class;
        int i = 0 + 1;
        parameters[i] = String.class;
        parameters[i + 1] = MethodType.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Every string site is created with this type, and CallCell.site rejects a site whose target
     * type differs.
     */
    private static MethodType stringSiteType() {
        Class[] parameters = new Class[2];
        parameters[0] = Integer.TYPE;
        parameters[1] = Long.TYPE;
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Works like stringSite0 but uses its own cell, 3, so this site links and caches separately.
     */
    private static String stringSite1(int arg0, long arg1) {
        CallCell value = CallCell.cells.get(3);
        if (value == null) {
            try {
                value = CallCell.keep(3, CallCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                value = CallCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) value.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable th) {
            throw CallCell.pass(th);
        }
    }

    /**
     * Works like stringSite0, with cell 4.
     */
    private static String stringSite2(int arg0, long arg1) {
        CallCell value = CallCell.cells.get(4);
        if (value == null) {
            try {
                value = CallCell.keep(4, CallCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                value = CallCell.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) value.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable th) {
            throw CallCell.pass(th);
        }
    }

    /**
     * Works like stringSite0, with cell 5.
     */
    private static String stringSite3(int arg0, long arg1) {
        CallCell value = CallCell.cells.get(5);
        if (value == null) {
            try {
                value = CallCell.keep(5, CallCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                value = CallCell.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) value.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable th) {
            throw CallCell.pass(th);
        }
    }

    /**
     * Write-once holder per linkage slot, holding either a value or the LinkageError met while
     * creating it. The six cells cover indexes 0–5 used above.
     */
    private static final class CallCell {
        static final AtomicReferenceArray<CallCell> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        CallCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallCell keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps the first cell stored. A thread that loses the race returns the
            // winner's cell, so all threads share one result.
            cells.compareAndSet(index, null, new CallCell(value, error));
            return cells.get(index);
        }

        Object get() {
            LinkageError throwable = this.error;
            if (throwable != null) {
                // A stored error is thrown again on every get, so a failed link fails the same way
                // each time.
                throw throwable;
            }
            return this.value;
        }

        /**
         * Invokes bootstrap with (lookup, name, type) and accepts only a CallSite whose target
         * type equals args[2]. Errors pass through, and other throwables become a
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (((CallSite) result).getTarget().type().equals(args[2])) {
                    return result;
                } else {
                    throw new WrongMethodTypeException();
                }
            } catch (Error th) {
                throw th;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Requires a bootstrap that takes at least two parameters with Lookup first. It invokes
         * the bootstrap and casts the result through identity on the class in args[2], handling
         * errors as site does.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error th) {
                throw th;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned as is. Otherwise the exception type picks the
            // error, defaulting to IncompatibleClassChangeError.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError err = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                err = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(e.getMessage());
            }
            // The cause is the original cause if there is one, else the exception itself.
            err.initCause(e.getCause() == null ? e : e.getCause());
            return err;
        }

        /**
         * The same unchecked rethrow as rethrow above.
         */
        static <T extends Throwable> RuntimeException pass(Throwable err) throws T {
            throw (T) err;
        }
    }
}
