/*
 * An Entity subclass that, on start, submits this entity's input through
 * LoginScreen.submitUsername and shows an info or a warning notification depending on which
 * callback runs; logState shows a fixed warning. Every notification title and message comes from
 * one of five stringSite helpers, each of which links a CallSite once through a bootstrap handle
 * on this class and keeps it, or the LinkageError it raised, in a slot of CallCache.cells. A
 * site's first invocation goes through invokeTarget, which reads the trailing long argument,
 * resolves a field or method by reflection and installs a direct handle on the MutableCallSite for
 * later calls. Resolution state lives in resolvedCache and lookupNames, which the static
 * initializer fills before any lookup runs.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

class Alert extends Entity {
    /**
     * Menu screen whose initialized flag is passed to the login submission and whose buttons are
     * refreshed after a successful rename.
     */
    final MenuScreen owner;

    @Override
    public void onStart() {
        // The first lambda receives the new name and the second a message string; each ends by
        // posting a notification shown for 5000.
        LoginScreen.submitUsername(
                owner.initialized,
                getInput(),
                newName -> {
                    // Buttons are refreshed before the notice is posted, so the owner reflects the
                    // new name when the notice appears.
                    MenuScreen.requestUpdateButtons(owner);
                    // The title and a prefix both come from string sites; the new name is appended
                    // directly to the prefix with no separator added here.
                    AppController.current.getNotifier().show(stringSite0(8034, 348287151432775L), stringSite1(8035, 348287151432775L) + newName, AlertKind.INFO, 5000);
                },
                msg -> AppController.current.getNotifier().show(stringSite2(8033, 348287151432775L), msg, AlertKind.WARNING, 5000)
        );
    }

    @Override
    public double getPreferredHeight() {
        // The box is fixed at 82 wide by 12 high and the offsets are zero, so no layout input
        // changes this entity's size.
        return 12;
    }

    @Override
    public double getOffsetY() {
        return 0;
    }

    @Override
    public double getPreferredWidth() {
        return 82;
    }

    @Override
    public double getScale() {
        // Returns Entity's scale unchanged.
        return super.getScale();
    }

    @Override
    public double getOffsetX() {
        return 0;
    }

    /**
     * Label and key go to Entity unchanged; owner is kept only for the callbacks in onStart.
     */
    Alert(MenuScreen owner, String label, long key) {
        super(label, key);
        this.owner = owner;
    }

    @Override
    public void logState() {
        // Instead of writing state anywhere, this posts the same kind of warning notice, with a
        // string-site title and body.
        AppController.current.getNotifier().show(stringSite3(8031, 348287151432775L), stringSite4(8032, 348287151432775L), AlertKind.WARNING, 5000);
    }
    
    static {
        // Both arrays have five slots, matching indexes 0 to 4 written in initCache; an encoded
        // index past 4 throws ArrayIndexOutOfBoundsException in decodeIndex.
        resolvedCache = new Object[5];
        lookupNames = new String[5];
        initCache();
    }
    
    /**
     * Per index, a String placeholder not yet resolved, or the Class, Field or Method that
     * replaced it after the first successful resolution.
     */
    private static final Object[] resolvedCache;
    
    /**
     * Decoded text per index; null means decodeIndex still has to decode that slot, non-null means
     * it returns at once.
     */
    private static final String[] lookupNames;
    
    private static void initCache() {
        resolvedCache[0] = "";
        // Slot 1 is preset as already resolved with its name filled in, so decodeIndex returns
        // immediately and resolveClass returns int.class without calling Class.forName.
        resolvedCache[1] = int.class;
        lookupNames[1] = "java/lang/Integer";
        resolvedCache[2] = "";
        resolvedCache[3] = "";
        resolvedCache[4] = "";
    }
    
    // Unmasks the entry at the index held in the top bits of the key, once per entry.
    private static int decodeIndex(long encoded) {
        // The top 18 bits of the key hold the slot index; the next six bits select the starting
        // key, and the low 42 bits hold six 7-bit mask groups.
        int index = (int) (encoded >>> 46);
        if (lookupNames[index] != null) {
            return index;
        }
        Object cached = resolvedCache[index];
        // A slot already holding a resolved object needs no text, so decoding is skipped.
        if (!(cached instanceof String)) {
            return index;
        }
        // Six bits give 0 to 63; the switch maps each to a key from a fixed table, with 63 taken
        // by the default branch.
        int shift = (int) ((encoded >>> 42) & 63);
        int initialKey;
        switch(shift) {
            case 0:
                initialKey = 15;
                break;
            case 1:
                initialKey = 56;
                break;
            case 2:
                initialKey = 48;
                break;
            case 3:
                initialKey = 11;
                break;
            case 4:
                initialKey = 34;
                break;
            case 5:
                initialKey = 3;
                break;
            case 6:
                initialKey = 49;
                break;
            case 7:
                initialKey = 63;
                break;
            case 8:
                initialKey = 4;
                break;
            case 9:
                initialKey = 31;
                break;
            case 10:
                initialKey = 1;
                break;
            case 11:
                initialKey = 27;
                break;
            case 12:
                initialKey = 39;
                break;
            case 13:
                initialKey = 14;
                break;
            case 14:
                initialKey = 2;
                break;
            case 15:
                initialKey = 54;
                break;
            case 16:
                initialKey = 35;
                break;
            case 17:
                initialKey = 32;
                break;
            case 18:
                initialKey = 7;
                break;
            case 19:
                initialKey = 16;
                break;
            case 20:
                initialKey = 20;
                break;
            case 21:
                initialKey = 58;
                break;
            case 22:
                initialKey = 30;
                break;
            case 23:
                initialKey = 41;
                break;
            case 24:
                initialKey = 6;
                break;
            case 25:
                initialKey = 13;
                break;
            case 26:
                initialKey = 51;
                break;
            case 27:
                initialKey = 24;
                break;
            case 28:
                initialKey = 17;
                break;
            case 29:
                initialKey = 55;
                break;
            case 30:
                initialKey = 45;
                break;
            case 31:
                initialKey = 36;
                break;
            case 32:
                initialKey = 5;
                break;
            case 33:
                initialKey = 12;
                break;
            case 34:
                initialKey = 62;
                break;
            case 35:
                initialKey = 22;
                break;
            case 36:
                initialKey = 60;
                break;
            case 37:
                initialKey = 57;
                break;
            case 38:
                initialKey = 33;
                break;
            case 39:
                initialKey = 0;
                break;
            case 40:
                initialKey = 38;
                break;
            case 41:
                initialKey = 47;
                break;
            case 42:
                initialKey = 29;
                break;
            case 43:
                initialKey = 59;
                break;
            case 44:
                initialKey = 8;
                break;
            case 45:
                initialKey = 19;
                break;
            case 46:
                initialKey = 52;
                break;
            case 47:
                initialKey = 21;
                break;
            case 48:
                initialKey = 42;
                break;
            case 49:
                initialKey = 46;
                break;
            case 50:
                initialKey = 28;
                break;
            case 51:
                initialKey = 40;
                break;
            case 52:
                initialKey = 61;
                break;
            case 53:
                initialKey = 18;
                break;
            case 54:
                initialKey = 26;
                break;
            case 55:
                initialKey = 44;
                break;
            case 56:
                initialKey = 37;
                break;
            case 57:
                initialKey = 25;
                break;
            case 58:
                initialKey = 43;
                break;
            case 59:
                initialKey = 9;
                break;
            case 60:
                initialKey = 50;
                break;
            case 61:
                initialKey = 10;
                break;
            case 62:
                initialKey = 23;
                break;
            default:
                initialKey = 53;
                break;
        }
        // The key is never changed inside the loop, so every group is reduced by the same amount.
        int key = initialKey;
        int[] decoded = new int[6];
        for (int i = 0;  i < 6; i++) {
            // Group i occupies bits 35-7i through 41-7i; subtracting the key can go negative, so
            // 128 is added back, e.g. a group of 10 with a key of 20 gives -10, stored as 118.
            int value = (int) ((encoded >>> (7 * (5 - i))) & 127) - key;
            if (value < 0) {
                value += 128;
            }
            decoded[i] = value;
        }
        // Each character is XORed with decoded[i % 6], so a 14-character string uses masks 0 to 5,
        // 0 to 5, then 0 and 1; the first zero mask stops the loop and leaves the remaining
        // characters untouched.
        char[] chars = ((String)cached).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask = decoded[i % decoded.length];
            if (mask == 0) {
                break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // The decoded text is cached while resolvedCache keeps its placeholder, which a resolver
        // replaces once the class or member is found.
        lookupNames[index] = new String(chars);
        return index;
    }
    
    /**
     * Decodes the slot if needed, loads the class by name on first use and stores the Class so
     * later calls skip Class.forName.
     */
    private static Class resolveClass(long encoded) {
        int classIndex = decodeIndex(encoded);
        Object cached = resolvedCache[classIndex];
        try {
            if (cached instanceof String) {
                String className = lookupNames[classIndex];
                Class resolved = Class.forName(className);
                resolvedCache[classIndex] = resolved;
                return resolved;
            }
        } catch (Exception e) {
            // The wrapping exception carries only the original's text, not the original as its
            // cause.
            throw new RuntimeException(e.toString());
        }
        return (Class) cached;
    }
    
    /**
     * Resolves a field from a descriptor made of three parts separated by character 8: the owner
     * class key, the field name and the field type key.
     */
    private static Field resolveField(long encoded) {
        int fieldIndex = decodeIndex(encoded);
        Object cached = resolvedCache[fieldIndex];
        if (cached instanceof String) {
            String descriptor = (String)lookupNames[fieldIndex];
            int delimiter = descriptor.indexOf(8);
            // Class keys are written in base 36 (16 + 20), so a part "1a" parses to 46 and is then
            // resolved through resolveClass.
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, delimiter),(int) 16 + 20));
            delimiter++;
            int end = descriptor.indexOf(8, delimiter);
            String name = descriptor.substring(delimiter, end);
            end++;
            // The end index reduces to descriptor.length(), so the type key runs from after the
            // second separator to the end of the text.
            Class type = resolveClass(Long.parseLong(descriptor.substring(end, end - end - -descriptor.length()),(int) 16 + 20));
            // Walks from the owner up the superclass chain; at each class its declared fields are
            // tried first, then each of its interfaces depth-first, and the first match is cached.
            for (Class target = owner; ; ) {
                Field resolved = matchField(target, name, type);
                if (resolved != null) {
                    resolvedCache[fieldIndex] = resolved;
                    return resolved;
                }
                Class[] interfaces = target.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Field topResolved = findField(interfaces[i], name, type);
                        if (topResolved != null) {
                            resolvedCache[fieldIndex] = topResolved;
                            return topResolved;
                        }
                    }
                }
                // The expression reduces to "java.lang.Object", so the walk gives up with a
                // RuntimeException after checking Object itself.
                if (target.getName().equals("java.lang.Object".trim() + "a".replaceAll("a", ""))) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
                    throw new RuntimeException(sb.toString());
                }
                target = target.getSuperclass();
                // A null superclass, as for an interface owner, makes the walk continue from the
                // class at a fixed key instead of ending.
                if (target == null) {
                    target = resolveClass(227470739424253L);
                }
            }
        }
        return (Field) cached;
    }
    
    /**
     * Resolves a method from a descriptor of owner key, name and then type keys, every type key
     * followed by character 8; the last type key is the return type.
     */
    private static Method resolveMethod(long encoded) {
        int methodIndex = decodeIndex(encoded);
        Object cached = resolvedCache[methodIndex];
        if (cached instanceof String) {
            String descriptor = (String)lookupNames[methodIndex];
            int delimiter = descriptor.indexOf(8);
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, delimiter),(int) 16 + 20));
            delimiter++;
            int end = descriptor.indexOf(8, delimiter);
            String name = descriptor.substring(delimiter, end);
            // count ends as the number of separators after the name, which equals the number of
            // type keys; with two parameters and a return type it is 3, giving a parameter array
            // of length 2.
            int count = -1;
            for (int i = end; ; ) {
                count++;
                i++;
                if ((i = descriptor.indexOf(8, i)) <= -1) {
                    break;
                }
            }
            Class[] parameterTypes = new Class[count - 1];
            int pos = end + 1;
            Class returnType = null;
            // The last type in the descriptor is the return type, the ones before it the parameters.
            for (int i = 0; i < count; i++) {
                // If the last type key lacks its trailing separator, indexOf returns -1 and
                // substring throws.
                int newPos = descriptor.indexOf(8, pos);
                returnType = resolveClass(Long.parseLong(descriptor.substring(pos, newPos),(int) 16 + 20));
                if (i < parameterTypes.length) {
                    parameterTypes[i] = returnType;
                }
                pos = newPos + 1;
            }
            // First pass checks only methods declared on the owner and its superclasses, so a
            // class method anywhere in the chain wins over an interface method.
            for (Class target = owner; ; ) {
                Method resolved = matchMethod(target, name, returnType, parameterTypes.length, parameterTypes);
                if (resolved != null) {
                    resolvedCache[methodIndex] = resolved;
                    return resolved;
                }
                if (target.getName().equals("java.lang.Object".intern())) {
                    break;
                }
                target = target.getSuperclass();
                if (target == null) {
                    resolveClass(227470739424253L);
                    break;
                }
            }
            // Second pass searches the interfaces of each class in the chain depth-first, caching
            // the first match.
            for (Class target = owner; ; ) {
                Class[] interfaces = target.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method topResolved = findMethod(interfaces[i], name, returnType, parameterTypes.length, parameterTypes);
                        if (topResolved != null) {
                            resolvedCache[methodIndex] = topResolved;
                            return topResolved;
                        }
                    }
                }
                if (target.getName().equals("java.lang.Object")) {
                    break;
                }
                target = target.getSuperclass();
                if (target == null) {
                    target = resolveClass(227470739424253L);
                }
            }
            // When nothing matched, the message lists owner, return type, name and the parameter
            // types separated by commas.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
            for (int i = 0; i < parameterTypes.length; ) {
                sb.append(parameterTypes[i].getName());
                if (++i < parameterTypes.length) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method) cached;
    }
    
    /**
     * Searches the given type, then its interfaces recursively, in declaration order; returns null
     * when nothing in that hierarchy matches.
     */
    private static Field findField(Class clazz, String name, Class type) {
        Field member = matchField(clazz, name, type);
        if (member != null) {
            return member;
        }
        Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field topResolved = findField(interfaces[i], name, type);
                if (topResolved != null) {
                    return topResolved;
                }
            }
        }
        return null;
    }
    
    /**
     * Same depth-first search as findField, applied to methods with the full signature.
     */
    private static Method findMethod(Class clazz, String name, Class returnType, int paramCount, Class[] parameterTypes) {
        Method member = matchMethod(clazz, name, returnType, paramCount, parameterTypes);
        if (member != null) {
            return member;
        }
        Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Method topResolved = findMethod(interfaces[i], name, returnType, paramCount, parameterTypes);
                if (topResolved != null) {
                    return topResolved;
                }
            }
        }
        return null;
    }
    
    /**
     * Considers only fields declared on this class, of any visibility, and requires the type to be
     * the identical Class, so a subtype or supertype never matches.
     */
    private static Field matchField(Class owner, String name, Class type) {
        Field[] fields = owner.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            Field member = fields[i];
            if (member.getName().equals(name) && member.getType() == type) {
                return member;
            }
        }
        return null;
    }
    
    /**
     * A match needs the same name, the identical return type and each parameter type identical in
     * order; the first such declared method is returned.
     */
    private static Method matchMethod(Class owner, String name, Class returnType, int paramCount, Class[] parameterTypes) {
        Method[] methods = owner.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            Method member = methods[i];
            if (member.getName().equals(name) && member.getReturnType() == returnType) {
                Class[] memberTypes = member.getParameterTypes();
                if (memberTypes.length == paramCount) {
                    boolean match = true;
                    for (int j = 0; j < paramCount; j++) {
                        if (memberTypes[j] != parameterTypes[j]) {
                            match = false;
                            break;
                        }
                    }
                    if (match) {
                        return member;
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Turns the slot named by the encoded key into a MethodHandle of the kind given by the site
     * name.
     */
    private static MethodHandle resolveHandle(Lookup lookup, MutableCallSite callSite, String invokeName, MethodType invokeType, long encoded) {
        // The first character of the name selects the kind of handle.
        int kind = invokeName.charAt(0);
        Field member = null;
        Method method = null;
        MethodHandle handle = null;
        try {
            // These four codes denote field access, in order getter, setter, static getter and
            // static setter; every other code resolves a method.
            if (kind == 193 || kind == 36 || kind == 87 || kind == 99) {
                member = resolveField(encoded);
                Class owner = member.getDeclaringClass();
                String name = member.getName();
                Class type = member.getType();
                if (kind == 193) {
                    handle = lookup.findGetter(owner, name, type);
                } else if (kind == 36) {
                    handle = lookup.findSetter(owner, name, type);
                } else if (kind == 87) {
                    handle = lookup.findStaticGetter(owner, name, type);
                } else {
                    handle = lookup.findStaticSetter(owner, name, type);
                }
            } else {
                method = resolveMethod(encoded);
                Class owner = method.getDeclaringClass();
                String name = method.getName();
                MethodType type = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                // Code 81 gives a virtual handle and 240 a static one; any other code gives a
                // special handle with the owner itself as the calling class.
                if (kind == 81) {
                    handle = lookup.findVirtual(owner, name, type);
                } else if (kind == 240) {
                    handle = lookup.findStatic(owner, name, type);
                } else {
                    handle = lookup.findSpecial(owner, name, type, owner);
                }
            }
            // An ignored long parameter is inserted at the last position of the site type, so the
            // handle accepts the trailing key every call site passes.
            return (MethodHandle) MethodHandles.dropArguments(handle, invokeType.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // The error text names the member resolved so far, or " null " when resolution failed
            // before one was found.
            String location = member != null ? member.toString() : (method != null ? method.toString() : " null ");
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ").append(location).append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }
    
    /**
     * The site's first target collects all arguments into an Object[] and calls invokeTarget with
     * lookup, site, name and type prebound; explicitCastArguments fits that chain to the site's
     * own type.
     */
    private static CallSite createCallSite(Lookup lookup, String invokeName, MethodType invokeType) {
        MutableCallSite callSite = new MutableCallSite(invokeType);
        try {
            MethodHandle target = invokeTargetHandle().asCollector(Object[].class, invokeType.parameterCount());
            MethodHandle dispatcher = MethodHandles.insertArguments(target, 0, lookup, callSite, invokeName, invokeType);
            dispatcher = MethodHandles.explicitCastArguments(dispatcher, invokeType);
            callSite.setTarget(dispatcher);
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append("").append(" : ").append(invokeName).append(" : ").append(invokeType.toString());
            throw new RuntimeException(sb.toString(), e);
        }
        return callSite;
    }
    
    private static Object invokeTarget(Lookup lookup, MutableCallSite callSite, String invokeName, MethodType invokeType, Object[] args) {
        try {
            // The last argument is the boxed long key, which picks the member to resolve.
            MethodHandle targetHandle = resolveHandle(lookup, callSite, invokeName, invokeType, ((Long) args[args.length - 1]).longValue());
            MethodHandle dispatcher = MethodHandles.explicitCastArguments(targetHandle, invokeType);
            // From here on the site calls the resolved handle directly, so resolution runs only on
            // the first invocation of this site.
            callSite.setTarget(dispatcher);
            // This first call still has the arguments as an array, so they are spread back out,
            // key included, for the dropped long parameter to absorb.
            MethodHandle spreader = targetHandle.asSpreader(Object[].class, args.length);
            return spreader.invoke(args);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * The unchecked cast lets any Throwable, checked ones included, propagate unwrapped; the
     * RuntimeException return type only allows callers to write throw before the call.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Each of the seven cells holds either a linked value or the LinkageError raised while
     * linking: cells 0 and 2 to 5 hold the string call sites, 1 the bootstrap handle and 6 the
     * invokeTarget handle.
     */
    private static final class CallCache {
        final Object value;
        final LinkageError error;
        static final AtomicReferenceArray<CallCache> cells
                = new AtomicReferenceArray<>(7);

        CallCache(Object v, LinkageError e) {
            value = v;
            error = e;
        }

        static CallCache keep(int i, Object v, LinkageError e) {
            // CAS keeps only the first value stored in a cell, without a lock.
            cells.compareAndSet(i, null, new CallCache(v, e));
            // Returns whatever the cell holds after the attempt, so threads that race all end up
            // using the entry stored first.
            return cells.get(i);
        }

        Object get() {
            // A stored error is thrown again on every use, so a failed link fails each later call
            // the same way.
            if (error != null) throw error;
            return value;
        }

        // Maps a failed reflective lookup to the matching LinkageError.
        static LinkageError failure(ReflectiveOperationException e) {
            // A cause that is already a LinkageError is returned as is; otherwise
            // IncompatibleClassChangeError is the default, replaced by the error matching the
            // reflective exception, with the cause set to the original or its cause.
            if (e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();
            LinkageError le = new IncompatibleClassChangeError(
                    e.getMessage());
            if (e instanceof IllegalAccessException)
                le = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                le = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                le = new NoSuchFieldError(e.getMessage());
            le.initCause(e.getCause() == null ? e : e.getCause());
            return le;
        }

        /**
         * Runs a bootstrap handle with lookup, name and type; the result must be a CallSite whose
         * target type equals the requested type, errors pass through and any other failure becomes
         * a BootstrapMethodError.
         */
        static Object site(MethodHandle boot, Object... a) {
            try {
                Object s = boot.invokeWithArguments(a);

                if (!(s instanceof CallSite))
                    throw new ClassCastException();

                if (!((CallSite) s).getTarget().type().equals(a[2]))
                    throw new WrongMethodTypeException();

                return s;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle boot, Object... a) {
            try {
                // The bootstrap must take a Lookup first and at least two parameters; its result
                // is passed through an identity handle for the Class in a[2], which casts it to
                // that type.
                if (boot.type().parameterCount() < 2 ||
                        boot.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();

                return MethodHandles.identity((Class<?>) a[2]).invoke(
                        boot.invokeWithArguments(a));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Same unchecked rethrow as rethrow, used by the string-site helpers to let anything the
         * target throws propagate unchanged.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t)
                throws T {
            throw (T) t;
        }
    }

    /**
     * Links the site in cell 0 on first use and keeps a link failure in the same cell, so later
     * calls neither relink nor retry.
     */
    private static final String stringSite0(int i, long l) {
        CallCache c = CallCache.cells.get(0);
        if (c == null) {
            try {
                c = CallCache.keep(0, CallCache.site(createCallSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError le) { c = CallCache.keep(0, null, le); }
        }
        try {
            final Object _r = c.get();
            // invokeExact needs the target type to be exactly (int, long)String, which
            // CallCache.site has already checked against stringSiteType.
            return (String) ((CallSite) _r).getTarget().invokeExact(i, l);
        }
        catch (Throwable t) { throw CallCache.<RuntimeException>pass(t); }
    }

    /**
     * Looks up a static method on Alert of type (Lookup, String, MethodType)CallSite, the same
     * shape as createCallSite, and caches the handle or the error in cell 1.
     */
    private static final MethodHandle createCallSiteHandle() {
        CallCache c = CallCache.cells.get(1);
        if (c == null) {
            try {
                c = CallCache.keep(1, MethodHandles.lookup().findStatic(Alert.class, "",
                        bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                c = CallCache.keep(1, null, CallCache.failure(e));
            } catch (LinkageError le) { c = CallCache.keep(1, null, le); }
        }
        return (MethodHandle) c.get();
    }

    /**
     * Shape of a bootstrap method: Lookup, name and requested type in, CallSite out.
     */
    private static final MethodType bootstrapType() {
        Class<?>[] p = {java.lang.invoke.MethodHandles.Lookup.class,
                String.class, java.lang.invoke.MethodType.class};
        return MethodType.methodType(java.lang.invoke.CallSite.class, p);
    }

    /**
     * Type shared by all five string sites: an int and a long key in, a String out.
     */
    private static final MethodType stringSiteType() {
        Class<?>[] p = {int.class, long.class};
        return MethodType.methodType(String.class, p);
    }

    /**
     * Same linking pattern as stringSite0, using cell 2.
     */
    private static final String stringSite1(int i, long l) {
        CallCache c = CallCache.cells.get(2);
        if (c == null) {
            try {
                c = CallCache.keep(2, CallCache.site(createCallSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError le) { c = CallCache.keep(2, null, le); }
        }
        try {
            final Object _r = c.get();
            return (String) ((CallSite) _r).getTarget().invokeExact(i, l);
        }
        catch (Throwable t) { throw CallCache.<RuntimeException>pass(t); }
    }

    /**
     * Same linking pattern, using cell 3.
     */
    private static final String stringSite2(int i, long l) {
        CallCache c = CallCache.cells.get(3);
        if (c == null) {
            try {
                c = CallCache.keep(3, CallCache.site(createCallSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError le) { c = CallCache.keep(3, null, le); }
        }
        try {
            final Object _r = c.get();
            return (String) ((CallSite) _r).getTarget().invokeExact(i, l);
        }
        catch (Throwable t) { throw CallCache.<RuntimeException>pass(t); }
    }

    /**
     * Same linking pattern, using cell 4.
     */
    private static final String stringSite3(int i, long l) {
        CallCache c = CallCache.cells.get(4);
        if (c == null) {
            try {
                c = CallCache.keep(4, CallCache.site(createCallSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError le) { c = CallCache.keep(4, null, le); }
        }
        try {
            final Object _r = c.get();
            return (String) ((CallSite) _r).getTarget().invokeExact(i, l);
        }
        catch (Throwable t) { throw CallCache.<RuntimeException>pass(t); }
    }

    /**
     * Same linking pattern, using cell 5.
     */
    private static final String stringSite4(int i, long l) {
        CallCache c = CallCache.cells.get(5);
        if (c == null) {
            try {
                c = CallCache.keep(5, CallCache.site(createCallSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError le) { c = CallCache.keep(5, null, le); }
        }
        try {
            final Object _r = c.get();
            return (String) ((CallSite) _r).getTarget().invokeExact(i, l);
        }
        catch (Throwable t) { throw CallCache.<RuntimeException>pass(t); }
    }

    /**
     * Looks up a static method on Alert with invokeTarget's shape and caches it in cell 6;
     * createCallSite relies on its trailing Object[] parameter for asCollector.
     */
    private static final MethodHandle invokeTargetHandle() {
        CallCache c = CallCache.cells.get(6);
        if (c == null) {
            try {
                c = CallCache.keep(6, MethodHandles.lookup().findStatic(Alert.class, "", invokeTargetType()), null);
            } catch (ReflectiveOperationException e) {
                c = CallCache.keep(6, null, CallCache.failure(e));
            } catch (LinkageError le) { c = CallCache.keep(6, null, le); }
        }
        return (MethodHandle) c.get();
    }

    /**
     * Lookup, call site, name and site type are bound up front; the Object[] receives the
     * collected call arguments.
     */
    private static final MethodType invokeTargetType() {
        Class<?>[] p = {java.lang.invoke.MethodHandles.Lookup.class,
                java.lang.invoke.MutableCallSite.class, String.class,
                java.lang.invoke.MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, p);
    }
}
