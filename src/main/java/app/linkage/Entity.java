/*
 * Entity is an action button whose update either logs its state or runs onStart once and then
 * marks its Throttle active. The rest of the class is a reflective linkage layer: a long site id
 * is split into a table slot and mask bits, decodeIndex unmasks the stored string for that slot
 * into decodedNames, and resolveClass, resolveField and resolveMethod parse that text and replace
 * the cache entry with the resolved Class, Field or Method. createCallSite builds a
 * MutableCallSite whose first target passes the collected arguments to a bootstrap handle with
 * invokeHandle's parameter types. invokeHandle builds a direct handle through createHandle,
 * installs it as the site's target and invokes it once. Linkage keeps lazily looked-up handles and
 * call sites in three atomic cells and reuses the first result or error stored for each cell.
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

public class Entity extends ActionButton {

    /**
     * Shared with callers through getLifecycle; the constructor sets its deadline and update reads
     * isReady and sets it active.
     */
    Throttle lifecycle = new Throttle();

    /**
     * Per-slot unmasked text, filled lazily by decodeIndex; a non-null entry means the slot is
     * already unmasked and is never unmasked again.
     */
    private static final String[] decodedNames = new String[5];
    /**
     * Per-slot entry: a masked String until resolved, then replaced by the Class, Field or Method
     * it names; both arrays share slot numbers taken from the top bits of a site id.
     */
    private static final Object[] cache = new Object[5];

    static {
        // Runs once at class initialization, so the arrays are seeded before any resolver can read
        // them.
        initCaches();
    }

    @Override
    public void update() {
        // onStart runs before setActive, so if onStart throws, the throttle stays inactive and the
        // next update calls onStart again.
        try {
            if (lifecycle.isReady()) {
                logState();
            } else {
                onStart();
                lifecycle.setActive(true);
            }
        } catch (HookException e) {
            // unwrap returns the same object, so the HookException propagates unchanged.
            throw unwrap(e);
        }
    }

    // Entry format: owner class id, field name and field type id, separated by '\b'.
    private static Field resolveField(long site) {
        // decodeIndex must run first so decodedNames[slot] holds the unmasked text; if the slot
        // already holds a Field, the branch below is skipped and the cached Field is returned.
        int slot = decodeIndex(site);
        Object entry = cache[slot];

        if (entry instanceof String) {
            String name = decodedNames[slot];
            // The first '\b' ends the owner id, parsed in base 36; without a separator indexOf
            // returns -1 and substring throws.
            int end = name.indexOf('\b');
            String bits = name.substring(0, end);
            // Resolving an id goes through decodeIndex and resolveClass again, so the owner's own
            // slot is unmasked and cached as a Class.
            Class<?> resolved = resolveClass(Long.parseLong(bits, 36));
            int begin = end + 1;
            end = name.indexOf('\b', begin);
            String fieldName = name.substring(begin, end);
            begin = end + 1;
            // Everything after the second separator is the field type id.
            bits = name.substring(begin);
            Class<?> fieldType = resolveClass(Long.parseLong(bits, 36));
            Class<?> current = resolved;
            // Walks from the owner up the superclass chain; at each level declared fields are
            // checked first, then each direct interface and its superinterfaces depth-first
            // through findField.
            while (true) {
                Field field = findDeclaredField(current, fieldName, fieldType);
                if (field != null) {
                    // Replacing the String with the Field lets later calls for this slot skip
                    // parsing and searching.
                    cache[slot] = field;
                    return field;
                }
                Class<?>[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Field inherited = findField(interfaces[i], fieldName, fieldType);
                        if (inherited != null) {
                            cache[slot] = inherited;
                            return inherited;
                        }
                    }
                }
                // Reaching Object without a match ends the search with a RuntimeException naming
                // owner, field type and field name; the name check stops the loop before
                // getSuperclass would return null for Object.
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ");
                    sb.append((resolved).getName());
                    sb.append(' ');
                    sb.append(fieldType.getName());
                    sb.append(' ');
                    sb.append(fieldName);
                    throw new RuntimeException(sb.toString());
                }
                current = current.getSuperclass();
                // getSuperclass returns null for interfaces and primitive types, so the walk then
                // continues from the class resolved from a fixed site id.
                if (current == null) {
                    current = resolveClass(251377836340819L);
                }
            }
        }
        // Resolved slots are returned as stored; the cast throws ClassCastException if the slot
        // holds a Class or Method.
        return (Field)entry;
    }

    // The first char of kind selects field getter/setter (instance or static) or method call style.
    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, long callSite) {
        // Only the first char is read; an empty kind throws StringIndexOutOfBoundsException, which
        // the catch below rewraps.
        char opcode = kind.charAt(0);
        MethodHandle handle = null;
        Field field = null;
        Method method = null;
        try {
            // Four opcodes select field access, mapped in branch order to instance getter,
            // instance setter, static getter and static setter.
            if (opcode == '\u00e7' || opcode == '\u00c9' || opcode == '\u00da' || opcode == 'P') {
                field = resolveField(callSite);
                Class<?> owner = field.getDeclaringClass();
                String name = field.getName();
                Class<?> fieldType = field.getType();
                if (opcode == '\u00e7') {
                    handle = lookup.findGetter(owner, name, fieldType);
                } else if (opcode == '\u00c9') {
                    handle = lookup.findSetter(owner, name, fieldType);
                } else if (opcode == '\u00da') {
                    handle = lookup.findStaticGetter(owner, name, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, name, fieldType);
                }
            } else {
                // Any other opcode is a method call: one value selects findVirtual, one
                // findStatic, and every remaining value findSpecial with the owner as the special
                // caller.
                method = resolveMethod(callSite);
                Class<?> owner = method.getDeclaringClass();
                String name = method.getName();
                // The descriptor is rebuilt from the reflected method so the lookup matches its
                // exact return and parameter types.
                MethodType desc = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (opcode == '\u00e5') {
                    handle = lookup.findVirtual(owner, name, desc);
                } else if (opcode == 'B') {
                    handle = lookup.findStatic(owner, name, desc);
                } else {
                    handle = lookup.findSpecial(owner, name, desc, owner);
                }
            }
            // The call-site type ends with a long site id that the member does not take;
            // dropArguments adds an ignored long at index parameterCount - 1. For a site type
            // (Object, int, long) the long is added at index 2.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // Any lookup or resolution failure becomes a RuntimeException whose message holds the
            // exception class, the member resolved so far if any, and the cause text; the
            // exception itself is not attached as a cause.
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName());
            sb.append(" : ");
            sb.append((field != null ? field.toString() : method != null ? method.toString() : " null "));
            sb.append(" : ");
            sb.append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Checks the type's declared fields, then its interfaces depth-first, returning the first
     * match or null; resolveField uses it for fields declared on interfaces.
     */
    private static Field findField(Class<?> owner, String name, Class<?> type) {
        Field found = findDeclaredField(owner, name, type);
        if (found != null) {
            return found;
        }
        Class<?>[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field inherited = findField(interfaces[i], name, type);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    public Entity(String label, long deadline) {
        // The label goes to ActionButton; the deadline is stored on the lifecycle throttle before
        // any update can read it.
        super(label);
        lifecycle.setDeadline(deadline);
    }

    /**
     * Identity helper that returns its argument, so callers can write throw unwrap(e).
     */
    private static HookException unwrap(HookException failure) {
        return failure;
    }

    public Throttle getLifecycle() {
        return lifecycle;
    }

    @Override
    public double getPreferredWidth() {
        return 0.0;
    }

    /**
     * Scans only methods declared on owner, matching name and exact return type, then arity and
     * each parameter type in order; a mismatch nulls method and breaks, so the next candidate is
     * tried. Returns the first match or null.
     */
    private static Method findMethod(Class<?> owner, String name, Class<?> returnType, int arity, Class<?>[] paramTypes) {
        Method[] methods = owner.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            Method method = methods[i];
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class<?>[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == arity) {
                    for (int index = 0; index < arity; index++) {
                        if (parameterTypes[index] != paramTypes[index]) {
                            method = null;
                            break;
                        }
                    }
                    if (method != null) {
                        return method;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Called by update while the throttle is not ready; empty here so subclasses can override it.
     */
    public void onStart() {
    }

    @Override
    public double getPreferredHeight() {
        return 0.0;
    }

    // Unmasks the stored name for the slot encoded in the site id and caches it.
    private static int decodeIndex(long site) {
        // The top 18 bits of the site id pick the slot; the unsigned shift keeps the value
        // non-negative, but it must stay below the array length of 5.
        int slot = (int)(site >>> 46);
        // A slot is unmasked at most once; later calls return the slot at once.
        if (decodedNames[slot] != null) {
            return slot;
        }
        Object entry = cache[slot];
        // Entries already resolved to a Class, Field or Method need no unmasking.
        if (!(entry instanceof String)) {
            return slot;
        }

        int key;
        // Bits 42 to 47 select one of 64 keys from the table below; the default branch covers
        // selector 63.
        switch ((int)(site >>> 42 & 63L)) {
            case 0:
                key = 2;
                break;
            case 1:
                key = 45;
                break;
            case 2:
                key = 57;
                break;
            case 3:
                key = 32;
                break;
            case 4:
                key = 34;
                break;
            case 5:
                key = 41;
                break;
            case 6:
                key = 63;
                break;
            case 7:
                key = 17;
                break;
            case 8:
                key = 53;
                break;
            case 9:
                key = 52;
                break;
            case 10:
                key = 51;
                break;
            case 11:
                key = 10;
                break;
            case 12:
                key = 6;
                break;
            case 13:
                key = 9;
                break;
            case 14:
                key = 28;
                break;
            case 15:
                key = 49;
                break;
            case 16:
                key = 18;
                break;
            case 17:
                key = 48;
                break;
            case 18:
                key = 7;
                break;
            case 19:
                key = 37;
                break;
            case 20:
                key = 61;
                break;
            case 21:
                key = 16;
                break;
            case 22:
                key = 14;
                break;
            case 23:
                key = 33;
                break;
            case 24:
                key = 56;
                break;
            case 25:
                key = 50;
                break;
            case 26:
                key = 12;
                break;
            case 27:
                key = 54;
                break;
            case 28:
                key = 5;
                break;
            case 29:
                key = 11;
                break;
            case 30:
                key = 31;
                break;
            case 31:
                key = 60;
                break;
            case 32:
                key = 23;
                break;
            case 33:
                key = 8;
                break;
            case 34:
                key = 58;
                break;
            case 35:
                key = 43;
                break;
            case 36:
                key = 19;
                break;
            case 37:
                key = 39;
                break;
            case 38:
                key = 47;
                break;
            case 39:
                key = 38;
                break;
            case 40:
                key = 36;
                break;
            case 41:
                key = 26;
                break;
            case 42:
                key = 35;
                break;
            case 43:
                key = 55;
                break;
            case 44:
                key = 62;
                break;
            case 45:
                key = 27;
                break;
            case 46:
                key = 3;
                break;
            case 47:
                key = 1;
                break;
            case 48:
                key = 29;
                break;
            case 49:
                key = 25;
                break;
            case 50:
                key = 20;
                break;
            case 51:
                key = 30;
                break;
            case 52:
                key = 24;
                break;
            case 53:
                key = 0;
                break;
            case 54:
                key = 4;
                break;
            case 55:
                key = 15;
                break;
            case 56:
                key = 46;
                break;
            case 57:
                key = 44;
                break;
            case 58:
                key = 13;
                break;
            case 59:
                key = 59;
                break;
            case 60:
                key = 42;
                break;
            case 61:
                key = 22;
                break;
            case 62:
                key = 40;
                break;
            default:
                key = 21;
                break;
        }
        int mask = key;
        int[] masks = new int[6];
        // The low 42 bits hold six 7-bit groups, highest first; each group minus the key, wrapped
        // into 0..127, becomes one XOR mask. With key 2, a group of 5 gives 3 and a group of 1
        // gives -1 + 128 = 127.
        for (int i = 0; i < 6; i++) {
            int bits = (int)(site >>> 7 * (5 - i) & 127L);
            int adjusted = bits - mask;
            if (adjusted < 0) {
                adjusted += 128;
            }
            masks[i] = adjusted;
        }
        char[] chars = ((String)entry).toCharArray();
        // Masks repeat every six chars; a zero mask stops the loop and leaves the rest of the
        // string as stored.
        for (int i = 0; i < chars.length; i++) {
            int value = masks[i % masks.length];
            if (value == 0) {
                break;
            }
            chars[i] ^= value;
        }
        // The unmasked text is cached by slot, while cache keeps the masked String until a
        // resolver replaces it.
        decodedNames[slot] = new String(chars);
        return slot;
    }

    // Entry format: owner class id, method name, parameter type ids and return type id, separated by '\b'.
    private static Method resolveMethod(long site) {
        // decodeIndex fills decodedNames[slot] for an unresolved slot; a slot that already holds a
        // Method skips straight to the return at the end.
        int slot = decodeIndex(site);
        Object entry = cache[slot];

        if (entry instanceof String) {
            String name = decodedNames[slot];
            int begin = 0;
            int end = name.indexOf('\b');
            String bits = name.substring(begin, end);
            Class<?> owner = resolveClass(Long.parseLong(bits, 36));
            begin = end + 1;
            end = name.indexOf('\b', begin);
            String methodName = name.substring(begin, end);
            Class<?>[] paramTypes;
            // Counts the '\b' after the method name; the parse loop below needs each type id to
            // end with one, including the last. With three ids after the name, upper is 3 and
            // paramTypes gets length 2.
            int upper = -1;
            int i = end;
            do {
                upper++;
                i++;
            } while ((i = name.indexOf('\b', i)) > -1);
            paramTypes = new Class[(upper - 1)];
            Class<?> returnType = null;
            begin = end + 1;
            // Each id is resolved in order; returnType always holds the latest, so after the loop
            // it is the last id, and only the first upper - 1 ids are stored as parameters. end is
            // reused as the counter.
            for (end = 0; end < upper; end++) {
                i = name.indexOf('\b', begin);
                bits = name.substring(begin, i);
                returnType = resolveClass(Long.parseLong(bits, 36));
                if ((end < paramTypes.length)) {
                    paramTypes[end] = returnType;
                }
                begin = i + 1;
            }
            // First pass: the owner and its superclasses, by declared methods only.
            Class<?> current = owner;
            while (true) {
                Method inherited = findMethod(current, methodName, returnType, paramTypes.length, paramTypes);
                if (inherited != null) {
                    cache[slot] = inherited;
                    return inherited;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                current = current.getSuperclass();
                // Starting from an interface or primitive, getSuperclass gives null; the fixed
                // class is resolved, which caches it in its slot, and the first pass ends.
                if (current == null) {
                    resolveClass(251377836340819L);
                    break;
                }
            }
            // Second pass: from the owner up the superclass chain, each direct interface and its
            // superinterfaces are searched depth-first via findMethodInInterfaces.
            current = owner;
            while (true) {
                Class<?>[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (end = 0; end < interfaces.length; end++) {
                        Method inherited = findMethodInInterfaces(interfaces[end], methodName, returnType, paramTypes.length, paramTypes);
                        if (inherited != null) {
                            cache[slot] = inherited;
                            return inherited;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                current = current.getSuperclass();
                if (current == null) {
                    // Unlike the first pass, this walk continues from the fixed class instead of
                    // stopping.
                    current = resolveClass(251377836340819L);
                }
            }
            // No match in either pass throws a RuntimeException whose message spells out owner,
            // return type, name and parameter type names.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ");
            sb.append((owner).getName());
            sb.append(' ');
            sb.append(returnType.getName());
            sb.append(' ');
            sb.append(methodName);
            sb.append('(');
            begin = 0;
            while (begin < paramTypes.length) {
                sb.append(paramTypes[begin].getName());
                begin++;
                if ((begin < paramTypes.length)) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        // Resolved slots return the cached Method without any parsing or search.
        Method direct = (Method)entry;

        return direct;
    }

    private static Field findDeclaredField(Class<?> owner, String name, Class<?> type) {
        // Only declared fields are seen here, matched by name and exact type; callers walk
        // superclasses and interfaces themselves.
        Field[] fields = owner.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    private static CallSite createCallSite(MethodHandles.Lookup lookup, String kind, MethodType type) {
        // The first target collects all call arguments into an Object[] and prepends the lookup,
        // this call site, kind and type; explicitCastArguments adapts the Object return and
        // argument types to the site type.
        MutableCallSite call = new MutableCallSite(type);

        try {
            MethodHandle boot = bootstrapHandle().asCollector(Object[].class, type.parameterCount());
            boot = MethodHandles.insertArguments(boot, 0, lookup, call, kind, type);
            call.setTarget(MethodHandles.explicitCastArguments(boot, type));
        } catch (Exception e) {
            // Failures become a RuntimeException naming kind and type, with the original exception
            // chained as the cause.
            StringBuilder sb = new StringBuilder();
            sb.append("");
            sb.append(" : ");
            sb.append(kind);
            sb.append(" : ");
            sb.append(type.toString());
            throw new RuntimeException(sb.toString(), e);
        }
        return call;
    }

    private static void initCaches() {
        // Seeds every slot: slot 1 is stored as a resolved Class with its name already set, so
        // decodeIndex returns early for it, and the other four slots start as Strings, which the
        // resolvers treat as unresolved.
        cache[0] = "";
        cache[1] = int.class;
        decodedNames[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    public void logState() {
        // The logged line is the text returned by siteValue followed by this entity's string form.
        AppController.log(siteValue(8784, 307215144742293L) + this);
    }

    /**
     * On first use loads the class named by the slot's unmasked text with Class.forName and caches
     * the Class; a load failure becomes a RuntimeException holding only the cause text.
     */
    private static Class resolveClass(long site) {
        Class resolved = null;
        int slot = decodeIndex(site);
        Object entry = cache[slot];

        try {
            if (entry instanceof String) {
                resolved = Class.forName(decodedNames[slot]);
                cache[slot] = resolved;
                return resolved;
            }

        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        // Resolved slots are returned as stored, including the primitive class seeded by
        // initCaches.
        resolved = (Class)entry;
        return resolved;
    }

    // Links the call site on first use, then invokes the resolved target with the collected arguments.
    private static Object invokeHandle(MethodHandles.Lookup lookup, MutableCallSite call, String kind, MethodType type, Object[] args) {
        try {
            // The last collected argument is the long site id appended by the call site; it is
            // unboxed to select the member.
            MethodHandle target = createHandle(lookup, call, kind, type, ((Long)args[(args.length - 1)]).longValue());
            // After this, calls through the site go straight to the direct handle; this first call
            // still runs it through asSpreader with every collected argument, including the site
            // id the handle ignores.
            call.setTarget(MethodHandles.explicitCastArguments(target, type));
            return target.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            // rethrow throws the original Throwable unchecked, so checked exceptions from the
            // target escape without wrapping.
            throw rethrow(t);
        }
    }

    /**
     * Depth-first search of an interface and its superinterfaces with findMethod, returning the
     * first match in declaration order or null.
     */
    private static Method findMethodInInterfaces(Class<?> root, String name, Class<?> returnType, int arity, Class<?>[] paramTypes) {
        Method found = findMethod(root, name, returnType, arity, paramTypes);
        if (found != null) {
            return found;
        }
        Class<?>[] interfaces = root.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Method nested = findMethodInInterfaces(interfaces[i], name, returnType, arity, paramTypes);
                if (nested != null) {
                    return nested;
                }
            }
        }
        return null;
    }

    /**
     * The generic cast lets any Throwable be thrown without a throws clause; the return type only
     * lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T)throwable;
    }

    /**
     * Looks up the bootstrap handle once and keeps it, or the lookup error converted to a
     * LinkageError, in cell 0; every later call returns the same handle or rethrows the same
     * error.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(Entity.class, "", bootstrapType());
                linkage = Linkage.keep(0, handle, null);
            } catch (ReflectiveOperationException failure) {
                linkage = Linkage.keep(0, null, Linkage.failure(failure));
            } catch (LinkageError failure) {
                linkage = Linkage.keep(0, null, failure);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType bootstrapType() {
        // The types must match what createCallSite binds, the lookup, call site, kind and type,
        // followed by the collected Object[].
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Creates a call site through siteBootstrap once and keeps it in cell 1; invokeExact needs the
     * target type to be exactly (int, long)String, which Linkage.site checks against
     * siteValueType.
     */
    private static String siteValue(int index, long salt) {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                CallSite call = (CallSite)Linkage.site(siteBootstrap(), MethodHandles.lookup(), "", siteValueType());
                linkage = Linkage.keep(1, call, null);
            } catch (LinkageError failure) {
                linkage = Linkage.keep(1, null, failure);
            }
        }
        try {
            return (String) ((CallSite)linkage.get()).getTarget().invokeExact(index, salt);
        } catch (Throwable t) {
            // Linkage.pass rethrows the original throwable unchecked.
            throw Linkage.pass(t);
        }
    }

    /**
     * Same once-only pattern as bootstrapHandle, stored in cell 2.
     */
    private static MethodHandle siteBootstrap() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(Entity.class, "", siteBootstrapType());
                linkage = Linkage.keep(2, handle, null);
            } catch (ReflectiveOperationException failure) {
                linkage = Linkage.keep(2, null, Linkage.failure(failure));
            } catch (LinkageError failure) {
                linkage = Linkage.keep(2, null, failure);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType siteBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType siteValueType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Holds either a value or the LinkageError raised while producing it; cells has one entry per
     * lazily linked item: 0 for the bootstrap handle, 1 for the call site, 2 for the site
     * bootstrap handle.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only the first Linkage for an index; a thread that loses the race
         * gets the winner's value or error, so all callers see one outcome.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * Rethrows the stored error on every call, so a failed link fails the same way each time.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs a call-site bootstrap and checks it returned a CallSite whose target type equals
         * arguments[2]; Errors pass through and any other Throwable becomes a
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object adapted = bootstrap.invokeWithArguments(arguments);
                if (!(adapted instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)adapted).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return adapted;
            } catch (Error error) {
                throw error;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        /**
         * Requires a bootstrap taking at least two parameters with a Lookup first, runs it, and
         * passes the result through an identity handle of the class in arguments[2], which
         * converts it to that type; a mismatch is wrapped like any other failure.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class<?> expected = (Class<?>)arguments[2];
                MethodHandle identity = MethodHandles.identity(expected);
                Object raw = bootstrap.invokeWithArguments(arguments);
                return identity.invoke(raw);
            } catch (Error error) {
                throw error;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        /**
         * An existing LinkageError cause is returned as it is; otherwise IllegalAccess,
         * NoSuchMethod and NoSuchField map to their Error forms and anything else to
         * IncompatibleClassChangeError, with the cause set to the original cause or the exception
         * itself.
         */
        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError)failure.getCause();
            }
            LinkageError converted = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                converted = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                converted = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                converted = new NoSuchFieldError(failure.getMessage());
            }
            converted.initCause(failure.getCause() == null ? failure : failure.getCause());
            return converted;
        }

        /**
         * Same unchecked rethrow as rethrow, used by siteValue.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T)throwable;
        }
    }
}
