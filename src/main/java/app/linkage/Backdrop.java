/*
 * Draws a full-screen translucent black quad beneath this node's children and answers its title
 * through a dynamically linked call. getTitle hands an int and a long key to invokeTitle, which
 * builds and caches a call site in Linkage.cells from a bootstrap handle, then invokes that site's
 * target. bootstrap and invokeLinked resolve a long key into a reflective Class, Field or Method
 * through decodeName, resolveClass, resolveField and resolveMethod. They turn it into a
 * MethodHandle and retarget the call site so later calls skip resolution. The static arrays
 * classNames and cache are shared by every resolver and filled lazily, one slot per decoded index.
 */
package app.linkage;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class Backdrop extends DragNode {
    /**
     * Decoded entry text per index; a null slot means decodeName has not yet produced text for
     * that index, and decodeName returns at once for any filled slot.
     */
    private static final String[] classNames;
    /**
     * Per-index state: a String while the slot is unresolved, replaced by the resolved Class,
     * Method or Field on first lookup, so each resolver tests instanceof String to decide whether
     * work is still needed.
     */
    private static final Object[] cache = new Object[5];
    /**
     * Read by isListening, which returns its negation; static initialisation leaves it true.
     */
    private static boolean unListening;

    static {
        // classNames must exist before initNames runs, because initNames writes into it.
        classNames = new String[5];
        Backdrop.initNames();
        // Runs once at class load, so after initialisation isUnListening is true and isListening
        // is false until setUnListening is called.
        if (!Backdrop.isUnListening()) {
            Backdrop.setUnListening(true);
        }
    }

    @Override
    public void onTick() {
    }

    /**
     * Looks for an exact match declared on owner, then searches each interface depth-first,
     * recursing into super-interfaces; returns the first hit in getInterfaces order, or null when
     * nothing matches.
     */
    private static Method findMethod(Class owner, String name, Class returnType, int count, Class[] parameterTypes) {
        Method method = Backdrop.matchMethod(owner, name, returnType, count, parameterTypes);
        if (method != null) {
            return method;
        }
        // Interfaces are searched only when owner itself declares no match, so a method declared
        // on owner takes precedence.
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                Method found = Backdrop.findMethod(interfaces[i], name, returnType, count, parameterTypes);
                if (found == null) continue;
                return found;
            }
        }
        return null;
    }

    /**
     * Same search order as findMethod, applied to fields: owner's declared fields first, then each
     * interface recursively, with null when none match.
     */
    private static Field findField(Class owner, String name, Class type) {
        Field field = Backdrop.matchField(owner, name, type);
        if (field != null) {
            return field;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                Field found = Backdrop.findField(interfaces[i], name, type);
                if (found == null) continue;
                return found;
            }
        }
        return null;
    }

    /**
     * Loads and caches the Class for a key; index 1 already holds Integer.TYPE, so that slot never
     * reaches Class.forName.
     */
    private static Class resolveClass(long l) {
        int index = Backdrop.decodeName(l);
        // A String in the slot means the class has not been loaded yet; any other value is taken
        // as the cached Class.
        Object object = cache[index];
        try {
            if (object instanceof String) {
                // Loaded with the caller's class loader; a failure is rethrown as a
                // RuntimeException carrying only the original exception's text, not the exception
                // as cause.
                Class loaded = Class.forName(classNames[index]);
                cache[index] = loaded;
                return loaded;
            }
        }
        catch (Exception exception) {
            throw new RuntimeException(exception.toString());
        }
        return (Class)object;
    }

    /**
     * Requires identical name, the identical return type object and the same parameter count, then
     * compares each parameter type by identity, so subtypes or boxed types never match; the first
     * hit in getDeclaredMethods order wins.
     */
    private static Method matchMethod(Class owner, String name, Class returnType, int count, Class[] parameterTypes) {
        Method[] methods = owner.getDeclaredMethods();
        for (Method method : methods) {
            Class<?>[] declared;
            if (!method.getName().equals(name) || method.getReturnType() != returnType || (declared = method.getParameterTypes()).length != count) continue;
            boolean matches = true;
            for (int i = 0; i < count; ++i) {
                if (declared[i] == parameterTypes[i]) continue;
                matches = false;
                break;
            }
            if (!matches) continue;
            return method;
        }
        return null;
    }

    // Resolves the method described by the decoded entry, searching superclasses first and interfaces second.
    private static Method resolveMethod(long l) {
        // Entry layout is owner key, name, then one or more type keys, each field followed by char
        // code 8; keys are base-36 longs, the last type key is the return type and earlier ones
        // are parameters.
        int index = Backdrop.decodeName(l);
        Object object = cache[index];
        if (object instanceof String) {
            String entry = classNames[index];
            // The owner key runs from the start up to the first separator; the name runs between
            // the first and second separators.
            int start = entry.indexOf(8);
            Class owner = Backdrop.resolveClass(Long.parseLong(entry.substring(0, start), 36));
            int end = entry.indexOf(8, start + 1);
            String name = entry.substring(start + 1, end);
            // Counts the separators after the name. For "o\bname\bx\by\bz\b" that is three, giving
            // two parameter types x and y and return type z.
            int count = -1;
            int position = end;
            do {
                ++count;
                ++position;
            } while ((position = entry.indexOf(8, position)) > -1);
            // The last type field is the return type, so the parameter array is one shorter than
            // the number of type fields.
            Class[] parameterTypes = new Class[count - 1];
            Class returnType = null;
            int offset = end + 1;
            // Each pass assigns returnType, so after the loop it holds the last field; every type
            // key must end with a separator, or the substring call fails.
            for (int i = 0; i < count; ++i) {
                int next = entry.indexOf(8, offset);
                returnType = Backdrop.resolveClass(Long.parseLong(entry.substring(offset, next), 36));
                if (i < parameterTypes.length) {
                    parameterTypes[i] = returnType;
                }
                offset = next + 1;
            }
            // First pass: the owner and each superclass up to java.lang.Object, checking declared
            // methods only; the first exact match is cached in its slot and returned.
            Class current = owner;
            while (true) {
                Method method = Backdrop.matchMethod(current, name, returnType, parameterTypes.length, parameterTypes);
                if (method != null) {
                    cache[index] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) break;
                current = current.getSuperclass();
                // A null superclass happens when owner is an interface or primitive; a fixed key
                // is resolved here, its result is not kept, and the superclass pass ends.
                if (current == null) {
                    Backdrop.resolveClass(225975402258598L);
                    break;
                }
            }
            // Second pass: the interfaces of owner and of each superclass, searched recursively
            // through findMethod.
            current = owner;
            while (true) {
                Class[] interfaces;
                if ((interfaces = current.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        Method method = Backdrop.findMethod(interfaces[i], name, returnType, parameterTypes.length, parameterTypes);
                        if (method == null) continue;
                        cache[index] = method;
                        return method;
                    }
                }
                if (current.getName().equals("java.lang.Object")) break;
                current = current.getSuperclass();
                // When the chain ends before java.lang.Object, the walk continues from the class
                // resolved for the fixed key.
                if (current != null) continue;
                current = Backdrop.resolveClass(225975402258598L);
            }
            // Reached only when both passes fail; the message lists owner, return type, name and
            // parameter types in declaration form before throwing.
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
            for (int i = 0; i < parameterTypes.length; ++i) {
                buffer.append(parameterTypes[i].getName());
                if (i + 1 >= parameterTypes.length) continue;
                buffer.append(", ");
            }
            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        }
        return (Method)object;
    }

    // The first character of the name selects the kind of handle: field getter/setter, static or not, or a method call.
    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String string, MethodType methodType, long l) {
        // Four marker characters select a field handle; for methods one marker selects
        // findVirtual, 'p' selects findStatic, and any other character falls through to
        // findSpecial.
        MethodHandle methodHandle;
        char kind = string.charAt(0);
        Field field = null;
        Method method = null;
        try {
            // Field and method resolution both go through the shared cache, so a key is resolved
            // reflectively only once even if many call sites use it.
            if (kind == '\u00ee' || kind == '\u00d1' || kind == '\u00e8' || kind == '\u00fe') {
                field = Backdrop.resolveField(l);
                Class owner = field.getDeclaringClass();
                String name = field.getName();
                Class<?> type = field.getType();
                if (kind == '\u00ee') {
                    methodHandle = lookup.findGetter(owner, name, type);
                } else if (kind == '\u00d1') {
                    methodHandle = lookup.findSetter(owner, name, type);
                } else if (kind == '\u00e8') {
                    methodHandle = lookup.findStaticGetter(owner, name, type);
                } else {
                    methodHandle = lookup.findStaticSetter(owner, name, type);
                }
            } else {
                // The handle type is built from the resolved method's own return and parameter
                // types, so the lookup matches the exact member found by resolveMethod.
                method = Backdrop.resolveMethod(l);
                Class owner = method.getDeclaringClass();
                String name = method.getName();
                MethodType handleType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == '\u00d6') {
                    methodHandle = lookup.findVirtual(owner, name, handleType);
                } else if (kind == 'p') {
                    methodHandle = lookup.findStatic(owner, name, handleType);
                } else {
                    // findSpecial with owner as the special caller binds to owner's implementation
                    // without virtual dispatch, which requires the lookup to have private access
                    // to owner.
                    methodHandle = lookup.findSpecial(owner, name, handleType, owner);
                }
            }
            // Call sites pass the resolution key as their last argument; a dropped long parameter
            // there lets the member's handle accept and ignore it.
            return MethodHandles.dropArguments(methodHandle, methodType.parameterCount() - 1, new Class[]{Long.TYPE});
        }
        catch (Exception exception) {
            StringBuilder builder = new StringBuilder();
            // The message names the exception class, the field or method that was resolved (or "
            // null " when resolution failed first), and the exception text.
            builder.append(exception.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(exception.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    /**
     * Exact name and identical type object are both required; only fields declared directly on
     * owner are examined.
     */
    private static Field matchField(Class owner, String name, Class type) {
        Field[] fields = owner.getDeclaredFields();
        for (Field field : fields) {
            if (!field.getName().equals(name) || field.getType() != type) continue;
            return field;
        }
        return null;
    }

    /**
     * Entry layout is owner key, name and type key separated by char code 8, with keys in base 36;
     * unlike method entries, the type key has no trailing separator.
     */
    private static Field resolveField(long l) {
        int index = Backdrop.decodeName(l);
        Object object = cache[index];
        if (object instanceof String) {
            String entry = classNames[index];
            // Owner and name are located exactly as in resolveMethod.
            int start = entry.indexOf(8);
            Class owner = Backdrop.resolveClass(Long.parseLong(entry.substring(0, start), 36));
            int end = entry.indexOf(8, start + 1);
            String name = entry.substring(start + 1, end);
            // The type key runs to the end of the entry.
            Class type = Backdrop.resolveClass(Long.parseLong(entry.substring(end + 1), 36));
            Class current = owner;
            while (true) {
                Field field = Backdrop.matchField(current, name, type);
                if (field != null) {
                    cache[index] = field;
                    return field;
                }
                // At each level, interfaces are searched after that class's declared fields and
                // before its superclass, so a field on a class hides one on its interfaces.
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        Field found = Backdrop.findField(interfaces[i], name, type);
                        if (found == null) continue;
                        cache[index] = found;
                        return found;
                    }
                }
                // The java.lang.Object check follows the search of Object itself, so Object's own
                // fields are still examined before the exception is thrown.
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
                    throw new RuntimeException(buffer.toString());
                }
                current = current.getSuperclass();
                // A null superclass, as for an interface owner, does not end the search; the walk
                // continues from the class resolved for the fixed key.
                if (current != null) continue;
                current = Backdrop.resolveClass(225975402258598L);
            }
        }
        return (Field)object;
    }

    /**
     * Its parameter list matches invokeBootstrapType; arguments holds the call's own values with
     * the Long key last.
     */
    private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String string, MethodType methodType, Object[] arguments) {
        try {
            // The cast requires the last argument to be a boxed long; any other value fails with
            // ClassCastException before resolution.
            MethodHandle methodHandle = Backdrop.createHandle(lookup, mutableCallSite, string, methodType, (Long)arguments[arguments.length - 1]);
            // Retargeting means later calls through this site go straight to the member handle,
            // adapted to the site's type, without repeating resolution.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, methodType));
            // This first call still runs through the spread array, so it behaves like the later
            // direct calls.
            return methodHandle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        }
        catch (Throwable throwable) {
            // rethrow lets the original throwable escape unchanged, whether checked or not, rather
            // than wrapping it.
            throw Backdrop.rethrow(throwable);
        }
    }

    @Override
    public String getTitle() {
        // The title comes from the linked call using this fixed int and long; the long is passed
        // on as the trailing argument.
        return Backdrop.invokeTitle(0x1B0C, 314501197027232L);
    }

    /**
     * Gives every call site a MutableCallSite whose first target is the handle from
     * invokeBootstrapHandle, with lookup, site, name and type bound in front.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            // asCollector gathers all of the call's own arguments into one Object[], and
            // insertArguments binds the four linkage values to the leading parameters.
            MethodHandle methodHandle = MethodHandles.insertArguments(Backdrop.invokeBootstrapHandle().asCollector(Object[].class, methodType.parameterCount()), 0, new Object[]{lookup, mutableCallSite, string, methodType});
            // explicitCastArguments boxes primitive arguments and converts the Object result back,
            // so the target fits the site's exact type.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, methodType));
            return mutableCallSite;
        }
        catch (Exception exception) {
            throw new RuntimeException("" + " : " + string + " : " + methodType.toString(), exception);
        }
    }

    @Override
    public void onLayout() {
        // Refreshes this node before the tracker is reset and the node is registered as the
        // pending module, so the registered node already holds refreshed state.
        this.refresh();
        AppController.current.getTracker().reset();
        ModuleManager2.setPendingModule(this);
    }

    /**
     * Declared to return RuntimeException so callers can write "throw rethrow(t)"; it never
     * returns, and the unchecked cast lets any throwable pass without wrapping.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T)throwable;
    }

    /**
     * Returns the negation of unListening.
     */
    public static boolean isListening() {
        boolean value = Backdrop.isUnListening();
        try {
            if (!value) return true;
            return false;
        }
        catch (RenderException exception) {
            throw Backdrop.unwrap(exception);
        }
    }

    public static boolean isUnListening() {
        return unListening;
    }

    public static void setUnListening(boolean unListening) {
        Backdrop.unListening = unListening;
    }

    /**
     * Returns its argument unchanged.
     */
    private static RenderException unwrap(RenderException exception) {
        return exception;
    }

    @Override
    public void draw() {
        // Full-screen black at alpha 170 of 255, about two-thirds opaque, dims whatever lies
        // beneath.
        RenderUtils.drawQuadColor(0.0f, 0.0f, Settings.getWidth(), Settings.getHeight(), new Color(0, 0, 0, 170));
        // Children are drawn after the quad, so they appear on top of the dimmed background.
        super.draw();
    }

    /**
     * Only index 1 is resolved in advance, with both a Class and its text, so decodeName and
     * resolveClass skip all work for it.
     */
    private static void initNames() {
        cache[0] = "";
        cache[1] = Integer.TYPE;
        classNames[1] = "java/lang/Integer";
        // The remaining slots hold Strings, which every resolver treats as still unresolved.
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    // Decrypts the entry selected by the key once and stores the plain text in classNames.
    private static int decodeName(long l) {
        // The top 18 bits select the slot, so keys must yield an index from 0 to 4 to fit the
        // five-slot arrays.
        int index = (int)(l >>> 46);
        if (classNames[index] != null) {
            return index;
        }
        // Text is produced only while the slot still holds its String; once a resolved object is
        // cached there, the index is returned without producing text.
        Object object = cache[index];
        if (object instanceof String) {
            int shift = 0;
            // Bits 42 to 47 pick an offset from this table; the selector value 63 falls to the
            // default.
            switch ((int)(l >>> 42 & 63L)) {
                case 0: {
                    shift = 39;
                    break;
                }
                case 1: {
                    shift = 38;
                    break;
                }
                case 2: {
                    shift = 25;
                    break;
                }
                case 3: {
                    shift = 54;
                    break;
                }
                case 4: {
                    shift = 24;
                    break;
                }
                case 5: {
                    shift = 7;
                    break;
                }
                case 6: {
                    shift = 9;
                    break;
                }
                case 7: {
                    shift = 63;
                    break;
                }
                case 8: {
                    shift = 27;
                    break;
                }
                case 9: {
                    shift = 60;
                    break;
                }
                case 10: {
                    shift = 19;
                    break;
                }
                case 11: {
                    shift = 32;
                    break;
                }
                case 12: {
                    shift = 49;
                    break;
                }
                case 13: {
                    shift = 23;
                    break;
                }
                case 14: {
                    shift = 18;
                    break;
                }
                case 15: {
                    shift = 20;
                    break;
                }
                case 16: {
                    shift = 6;
                    break;
                }
                case 17: {
                    shift = 37;
                    break;
                }
                case 18: {
                    shift = 8;
                    break;
                }
                case 19: {
                    shift = 30;
                    break;
                }
                case 20: {
                    shift = 55;
                    break;
                }
                case 21: {
                    shift = 0;
                    break;
                }
                case 22: {
                    shift = 16;
                    break;
                }
                case 23: {
                    shift = 3;
                    break;
                }
                case 24: {
                    shift = 44;
                    break;
                }
                case 25: {
                    shift = 4;
                    break;
                }
                case 26: {
                    shift = 52;
                    break;
                }
                case 27: {
                    shift = 10;
                    break;
                }
                case 28: {
                    shift = 61;
                    break;
                }
                case 29: {
                    shift = 62;
                    break;
                }
                case 30: {
                    shift = 31;
                    break;
                }
                case 31: {
                    shift = 1;
                    break;
                }
                case 32: {
                    shift = 34;
                    break;
                }
                case 33: {
                    shift = 50;
                    break;
                }
                case 34: {
                    shift = 48;
                    break;
                }
                case 35: {
                    shift = 15;
                    break;
                }
                case 36: {
                    shift = 53;
                    break;
                }
                case 37: {
                    shift = 47;
                    break;
                }
                case 38: {
                    shift = 14;
                    break;
                }
                case 39: {
                    shift = 57;
                    break;
                }
                case 40: {
                    shift = 11;
                    break;
                }
                case 41: {
                    shift = 21;
                    break;
                }
                case 42: {
                    shift = 22;
                    break;
                }
                case 43: {
                    shift = 56;
                    break;
                }
                case 44: {
                    shift = 51;
                    break;
                }
                case 45: {
                    shift = 33;
                    break;
                }
                case 46: {
                    shift = 36;
                    break;
                }
                case 47: {
                    shift = 42;
                    break;
                }
                case 48: {
                    shift = 5;
                    break;
                }
                case 49: {
                    shift = 43;
                    break;
                }
                case 50: {
                    shift = 46;
                    break;
                }
                case 51: {
                    shift = 41;
                    break;
                }
                case 52: {
                    shift = 2;
                    break;
                }
                case 53: {
                    shift = 29;
                    break;
                }
                case 54: {
                    shift = 12;
                    break;
                }
                case 55: {
                    shift = 58;
                    break;
                }
                case 56: {
                    shift = 17;
                    break;
                }
                case 57: {
                    shift = 26;
                    break;
                }
                case 58: {
                    shift = 13;
                    break;
                }
                case 59: {
                    shift = 35;
                    break;
                }
                case 60: {
                    shift = 40;
                    break;
                }
                case 61: {
                    shift = 59;
                    break;
                }
                case 62: {
                    shift = 28;
                    break;
                }
                default: {
                    shift = 45;
                }
            }
            // The offset is subtracted from every key group below.
            int offset = shift;
            int[] keys = new int[6];
            for (int i = 0; i < 6; ++i) {
                // Splits bits 0 to 41 into six 7-bit groups, highest first, and subtracts the
                // offset modulo 128; for example, a group of 10 with an offset of 39 gives -29,
                // corrected to 99.
                int key = (int)(l >>> 7 * (5 - i) & 127L) - offset;
                if (key < 0) {
                    key += 128;
                }
                keys[i] = key;
            }
            char[] chars = ((String)object).toCharArray();
            // The six keys are applied in turn and repeat every six characters.
            for (int i = 0; i < chars.length; ++i) {
                int key = keys[i % keys.length];
                // A zero key ends the pass, so later characters keep their stored values.
                if (key == 0) {
                    break;
                }
                chars[i] = (char)(chars[i] ^ key);
            }
            // The result is stored in classNames, so the next call for this index returns at the
            // first check.
            classNames[index] = new String(chars);
            return index;
        }
        return index;
    }

    /**
     * The call site in slot 0 is built once on first use; a LinkageError during building is stored
     * too, so every later call throws that same error.
     */
    private static String invokeTitle(int n, long l) {
        Linkage cells = Linkage.cells.get(0);
        if (cells == null) {
            try {
                // The bootstrap handle receives a lookup for this class, a name and titleType;
                // site verifies that the returned site has exactly that type.
                cells = Linkage.keep(0, Linkage.site(Backdrop.titleBootstrap(), MethodHandles.lookup(), "", Backdrop.titleType()), null);
            }
            catch (LinkageError error) {
                cells = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String shape, which the int and long
            // parameters and the String cast supply.
            return (String)((CallSite)cells.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            // Linkage.pass propagates the throwable unchanged, whether checked or not.
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Finds and caches in slot 1 a static method of this class with the bootstrapType signature,
     * which invokeTitle uses to build its call site.
     */
    private static MethodHandle titleBootstrap() {
        Linkage cells = Linkage.cells.get(1);
        if (cells == null) {
            try {
                String string = "";
                cells = Linkage.keep(1, MethodHandles.lookup().findStatic(Backdrop.class, string, Backdrop.bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                // A reflective failure is converted to the matching LinkageError and cached, so
                // later calls throw it from get().
                cells = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError error) {
                cells = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle)cells.get();
    }

    /**
     * The standard three-argument bootstrap shape: lookup, name and call-site type in, CallSite
     * out.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Matches the int and long that getTitle passes and the String it returns.
     */
    private static MethodType titleType() {
        Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Finds and caches in slot 2 the static method that bootstrap binds as each new call site's
     * first target.
     */
    private static MethodHandle invokeBootstrapHandle() {
        Linkage cells = Linkage.cells.get(2);
        if (cells == null) {
            try {
                String string = "";
                cells = Linkage.keep(2, MethodHandles.lookup().findStatic(Backdrop.class, string, Backdrop.invokeBootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                cells = Linkage.keep(2, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError error) {
                cells = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle)cells.get();
    }

    /**
     * Same parameter list and return type as invokeLinked.
     */
    private static MethodType invokeBootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Records the outcome of one lazy linkage step, either a value or the LinkageError that
     * stopped it.
     */
    private static final class Linkage {
        /**
         * Slot 0 holds the title call site, slot 1 the bootstrap handle and slot 2 the handle
         * bound by bootstrap.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(3);
        final Object value;
        final LinkageError error;

        Linkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static Linkage keep(int n, Object object, LinkageError linkageError) {
            // compareAndSet keeps only the first record stored, so threads that race to link the
            // same slot all see that one result.
            cells.compareAndSet(n, null, new Linkage(object, linkageError));
            return cells.get(n);
        }

        /**
         * A stored error is thrown on every call, so a failed linkage stays failed.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes a bootstrap handle the way invokedynamic linkage does, with arguments[2]
         * expected to be the requested MethodType.
         */
        static Object site(MethodHandle methodHandle, Object ... arguments) {
            try {
                Object object = methodHandle.invokeWithArguments(arguments);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // A site whose target type differs from the requested type is rejected, as the JVM
                // rejects it.
                if (!((CallSite)object).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            }
            catch (Error error) {
                // Errors propagate as they are; any other throwable is wrapped in
                // BootstrapMethodError.
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a handle taking at least two parameters with a Lookup first, then invokes it
         * and casts the result to the Class in arguments[2].
         */
        static Object constant(MethodHandle methodHandle, Object ... arguments) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // identity on that class casts the bootstrap result, so a value of the wrong type
                // raises ClassCastException, which the catch below wraps.
                return MethodHandles.identity((Class)arguments[2]).invoke(methodHandle.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError: an existing LinkageError cause
         * is returned as is; otherwise later checks override the default
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            LinkageError linkageError;
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The cause is the original cause when present, otherwise the exception itself, so the
            // reflective failure stays in the chain.
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        /**
         * Same unchecked rethrow as the outer rethrow; it never returns normally.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T)throwable;
        }
    }

}
