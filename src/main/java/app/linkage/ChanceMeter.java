/*
 * ChanceMeter is a game module with two settings, a choice group and a numeric slider; rollChance
 * succeeds when the slider value is at least a random draw between 0 and 100. The module's text
 * comes from textSite helpers, and each helper links a MutableCallSite once and keeps it in a
 * shared Linkage cell. On its first call a site goes through invokeBootstrap, which resolves a
 * field or method from a packed long key and then rebinds the site to that handle. Keys are read
 * by decodeSlot, resolveClass, resolveField and resolveMethod, which share the resolvedCache and
 * decodedStrings tables. The static initializer must fill those tables before any key is resolved.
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
 * Exposes one probability setting, plus a readiness check that depends on the gate holder.
 */
public class ChanceMeter extends GameHost {
    /**
     * Field initializers run after the super constructor and before the constructor body, so gate
     * and tracker already exist when the constructor passes them to ChoiceGroup.create.
     */
    private final ValueHolder2<MovementGuard> gate = new MovementGuard(this, ChanceMeter.textSite3(3513, 312716374461086L)).toHolder();
    private final ValueHolder2<TickGuard> tracker = new TickGuard(this, ChanceMeter.textSite4(3514, 312716374461086L)).toHolder();
    /**
     * Its current choice supplies the module label, and the constructor registers it with the
     * slider through addSettings.
     */
    private final ChoiceGroup label;
    /**
     * Holds the percentage that rollChance compares against a random draw scaled to 0 up to 100.
     */
    private final DecimalValue slider;
    /**
     * Indexed by the slot number packed into a key, and filled lazily by decodeSlot with the
     * XOR-decoded text for that slot.
     */
    private static final String[] decodedStrings;
    /**
     * Each slot holds either a String that is still encoded, meaning not resolved yet, or the
     * Class, Field or Method resolved from it. This initializer runs before the static block,
     * which initTables depends on.
     */
    private static final Object[] resolvedCache = new Object[5];

    /**
     * Bootstrap for every text site. It builds a MutableCallSite whose first target collects all
     * call arguments into an Object[] and routes them, together with lookup, site, name and type,
     * to invokeBootstrap.
     */
    private static CallSite bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType methodType) {
        final MutableCallSite callSite = new MutableCallSite(methodType);
        try {
            // asCollector packs the site's N arguments into one array, and insertArguments binds
            // the first four invoker parameters. explicitCastArguments then adapts the Object
            // return and parameters to the exact site type, so invokeExact in the textSite helpers
            // matches.
            callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokerHandle().asCollector(Object[].class, methodType.parameterCount()), 0, new Object[] { lookup, callSite, name, methodType }), methodType));
            return callSite;
        }
        catch (Exception ex) {
            // Any failure while building the target becomes a RuntimeException whose message
            // carries the site name and type, with the original exception as its cause.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(methodType.toString()).toString(), ex);
        }
    }

    /**
     * Runs only until the site is relinked. It resolves the real handle from the key, which is
     * always the last argument, installs it as the new target, and serves the current call itself.
     */
    private static Object invokeBootstrap(final MethodHandles.Lookup lookup, final MutableCallSite callSite, final String name, final MethodType methodType, final Object[] arguments) {
        try {
            // The last element is unboxed to long, so every site type routed here must end in a
            // long parameter.
            final MethodHandle handle = resolveHandle(lookup, callSite, name, methodType, (long)arguments[arguments.length - 1]);
            // After this setTarget, later calls through the same site go straight to the resolved
            // handle and never reach the resolution code again.
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, methodType));
            // The current call is still running through the collector, so it is answered by
            // spreading the saved arguments back into the new handle.
            return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        }
        catch (Throwable t) {
            // rethrow lets checked throwables from invoke escape unchanged and undeclared.
            throw rethrow(t);
        }
    }

    // The first character of the descriptor selects field access (G, V, à, û) or method access (ø, â, special).
    private static MethodHandle resolveHandle(final MethodHandles.Lookup lookup, final MutableCallSite callSite, final String descriptor, final MethodType methodType, final long key) {
        // Throws StringIndexOutOfBoundsException if the descriptor is empty, which the catch below
        // turns into a RuntimeException.
        final char kind = descriptor.charAt(0);
        MethodHandle handle = null;
        Field field = null;
        Method method = null;
        try {
            if (kind == 'G' || kind == 'V' || kind == 'à' || kind == 'û') {
                field = resolveField(key);
                final Class<?> declaringClass = field.getDeclaringClass();
                final String name = field.getName();
                final Class<?> type = field.getType();
                if (kind == 'G') {
                    handle = lookup.findGetter(declaringClass, name, type);
                }
                else if (kind == 'V') {
                    handle = lookup.findSetter(declaringClass, name, type);
                }
                else if (kind == 'à') {
                    handle = lookup.findStaticGetter(declaringClass, name, type);
                }
                else {
                    handle = lookup.findStaticSetter(declaringClass, name, type);
                }
            }
            else {
                method = resolveMethod(key);
                final Class<?> declaringClass = method.getDeclaringClass();
                final String name = method.getName();
                // The lookup type is built from the reflected method's own signature, not from the
                // call site type, and the trailing cast in invokeBootstrap bridges the two.
                final MethodType handleType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 'ø') {
                    handle = lookup.findVirtual(declaringClass, name, handleType);
                }
                else if (kind == 'â') {
                    handle = lookup.findStatic(declaringClass, name, handleType);
                }
                else {
                    // findSpecial passes the declaring class as the special caller, so the lookup
                    // needs private access to that class for this branch to succeed.
                    handle = lookup.findSpecial(declaringClass, name, handleType, declaringClass);
                }
            }
            // Adds an ignored long parameter at the last position so the handle accepts the key
            // the site passes. For example, a resolved (int)String handle becomes (int,long)String
            // when the site type has two parameters.
            final MethodHandle result = MethodHandles.dropArguments(handle, methodType.parameterCount() - 1, new Class[] { Long.TYPE });
            return result;
        }
        catch (Exception ex) {
            // The message names the exception class and the member resolved so far, or " null " if
            // resolution failed before a member was found. Only the message text is kept; the
            // original exception is not attached as a cause.
            final StringBuilder sb = new StringBuilder();
            sb.append(ex.getClass().getName()).append(" : ");
            if (field != null) {
                sb.append(field.toString());
            }
            else if (method != null) {
                sb.append(method.toString());
            }
            else {
                sb.append(" null ");
            }
            sb.append(" : ").append(ex.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Each textSite helper uses its own Linkage cell. Here it is cell 0; the others use 2 through
     * 7, 9 and 10. The first caller builds and stores the site, and later callers reuse the one
     * that won the compare-and-set.
     */
    private static String textSite3(final int index, final long key) {
        ChanceMeter.Linkage linked;
        if ((linked = ChanceMeter.Linkage.cells.get(0)) == null) {
            try {
                // Linkage.site checks that the bootstrap returned a CallSite of exactly siteType
                // before keep stores it.
                linked = ChanceMeter.Linkage.keep(0, ChanceMeter.Linkage.site(bootstrapHandle(), new Object[] { MethodHandles.lookup(), "", siteType() }), null);
            }
            catch (LinkageError linkageError) {
                // The failure is cached in the cell, so every later call into this helper rethrows
                // the same LinkageError instead of trying again.
                linked = ChanceMeter.Linkage.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the static type to match the target exactly, so the (String) cast
            // and the int and long arguments must stay as written, matching siteType.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable t) {
            // pass rethrows the original throwable unchanged, including checked exceptions.
            throw ChanceMeter.Linkage.pass(t);
        }
    }

    /**
     * Same pattern as textSite3, but stores its site in Linkage cell 2.
     */
    private static String textSite4(final int index, final long key) {
        ChanceMeter.Linkage linked;
        if ((linked = ChanceMeter.Linkage.cells.get(2)) == null) {
            try {
                linked = ChanceMeter.Linkage.keep(2, ChanceMeter.Linkage.site(bootstrapHandle(), new Object[] { MethodHandles.lookup(), "", siteType() }), null);
            }
            catch (LinkageError linkageError) {
                linked = ChanceMeter.Linkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable t) {
            throw ChanceMeter.Linkage.pass(t);
        }
    }

    /**
     * Same pattern, but uses Linkage cell 3.
     */
    private static String textSite7(final int index, final long key) {
        ChanceMeter.Linkage linked;
        if ((linked = ChanceMeter.Linkage.cells.get(3)) == null) {
            try {
                linked = ChanceMeter.Linkage.keep(3, ChanceMeter.Linkage.site(bootstrapHandle(), new Object[] { MethodHandles.lookup(), "", siteType() }), null);
            }
            catch (LinkageError linkageError) {
                linked = ChanceMeter.Linkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable t) {
            throw ChanceMeter.Linkage.pass(t);
        }
    }

    /**
     * Same pattern, but uses Linkage cell 4.
     */
    private static String textSite8(final int index, final long key) {
        ChanceMeter.Linkage linked;
        if ((linked = ChanceMeter.Linkage.cells.get(4)) == null) {
            try {
                linked = ChanceMeter.Linkage.keep(4, ChanceMeter.Linkage.site(bootstrapHandle(), new Object[] { MethodHandles.lookup(), "", siteType() }), null);
            }
            catch (LinkageError linkageError) {
                linked = ChanceMeter.Linkage.keep(4, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable t) {
            throw ChanceMeter.Linkage.pass(t);
        }
    }

    /**
     * Same pattern, but uses Linkage cell 5.
     */
    private static String textSite9(final int index, final long key) {
        ChanceMeter.Linkage linked;
        if ((linked = ChanceMeter.Linkage.cells.get(5)) == null) {
            try {
                linked = ChanceMeter.Linkage.keep(5, ChanceMeter.Linkage.site(bootstrapHandle(), new Object[] { MethodHandles.lookup(), "", siteType() }), null);
            }
            catch (LinkageError linkageError) {
                linked = ChanceMeter.Linkage.keep(5, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable t) {
            throw ChanceMeter.Linkage.pass(t);
        }
    }

    /**
     * Same pattern, but uses Linkage cell 6.
     */
    private static String textSite10(final int index, final long key) {
        ChanceMeter.Linkage linked;
        if ((linked = ChanceMeter.Linkage.cells.get(6)) == null) {
            try {
                linked = ChanceMeter.Linkage.keep(6, ChanceMeter.Linkage.site(bootstrapHandle(), new Object[] { MethodHandles.lookup(), "", siteType() }), null);
            }
            catch (LinkageError linkageError) {
                linked = ChanceMeter.Linkage.keep(6, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable t) {
            throw ChanceMeter.Linkage.pass(t);
        }
    }

    /**
     * Same pattern, but uses Linkage cell 7; cell 8 is taken by invokerHandle.
     */
    private static String textSite11(final int index, final long key) {
        ChanceMeter.Linkage linked;
        if ((linked = ChanceMeter.Linkage.cells.get(7)) == null) {
            try {
                linked = ChanceMeter.Linkage.keep(7, ChanceMeter.Linkage.site(bootstrapHandle(), new Object[] { MethodHandles.lookup(), "", siteType() }), null);
            }
            catch (LinkageError linkageError) {
                linked = ChanceMeter.Linkage.keep(7, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable t) {
            throw ChanceMeter.Linkage.pass(t);
        }
    }

    /**
     * Same pattern, but uses Linkage cell 9, the first free index after cell 8.
     */
    private static String textSite12(final int index, final long key) {
        ChanceMeter.Linkage linked;
        if ((linked = ChanceMeter.Linkage.cells.get(9)) == null) {
            try {
                linked = ChanceMeter.Linkage.keep(9, ChanceMeter.Linkage.site(bootstrapHandle(), new Object[] { MethodHandles.lookup(), "", siteType() }), null);
            }
            catch (LinkageError linkageError) {
                linked = ChanceMeter.Linkage.keep(9, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable t) {
            throw ChanceMeter.Linkage.pass(t);
        }
    }

    /**
     * Same pattern, but uses Linkage cell 10, the last index of the eleven-cell array.
     */
    private static String textSite13(final int index, final long key) {
        ChanceMeter.Linkage linked;
        if ((linked = ChanceMeter.Linkage.cells.get(10)) == null) {
            try {
                linked = ChanceMeter.Linkage.keep(10, ChanceMeter.Linkage.site(bootstrapHandle(), new Object[] { MethodHandles.lookup(), "", siteType() }), null);
            }
            catch (LinkageError linkageError) {
                linked = ChanceMeter.Linkage.keep(10, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable t) {
            throw ChanceMeter.Linkage.pass(t);
        }
    }

    /**
     * The order matters here: both settings must be created before addSettings registers them, and
     * setLabel and withFractionDigits run only after registration.
     */
    public ChanceMeter() {
        super(Constants.text(3511), 0, -5743878, ModuleCategory.MISC, Constants.text(3512));
        // The gate holder is passed twice and the tracker once; the order must follow what
        // ChoiceGroup.create expects.
        this.label = ChoiceGroup.create(this, textSite7(3515, 312716374461086L), this.gate, this.gate, this.tracker);
        this.slider = DecimalValue.create(this, textSite8(3516, 312716374461086L), textSite9(3517, 312716374461086L), textSite10(3518, 312716374461086L), 0.0, 90.0, 100.0);
        this.addSettings(new ConfigItem[] { this.label, this.slider });
        this.label.setLabel(textSite11(3519, 312716374461086L));
        // With zero fraction digits the slider shows whole numbers. This affects valueText, which
        // describe uses.
        this.slider.withFractionDigits(0);
    }

    @Override
    public String getLabel() {
        // The label follows the current choice in the group, so it changes whenever the choice
        // changes.
        return this.label.getCurrent().getDisplayName();
    }

    @Override
    public String describe() {
        // Builds the text from the label and the slider's formatted value, with two site strings
        // placed around the value.
        return this.getLabel() + textSite12(3520, 312716374461086L) + this.slider.valueText() + textSite13(3521, 312716374461086L);
    }

    public boolean rollChance() {
        // Math.random() * 100.0 lies in [0, 100). A value of 90 succeeds whenever the draw is at
        // most 90, about 90% of the time. A value of 100 or more always succeeds, and 0 succeeds
        // only when the draw is exactly 0.0.
        return this.slider.getCurrent().doubleValue() >= Math.random() * 100.0;
    }

    public boolean isReady() {
        // Checking isPresent first keeps getValue from being called on an empty holder.
        return this.gate.isPresent() && this.gate.getValue().isEngaged();
    }

    /**
     * Caches the handle to invokeBootstrap's static signature in Linkage cell 8, so every
     * bootstrap call shares one handle.
     */
    private static MethodHandle invokerHandle() {
        ChanceMeter.Linkage linked;
        if ((linked = ChanceMeter.Linkage.cells.get(8)) == null) {
            try {
                linked = ChanceMeter.Linkage.keep(8, MethodHandles.lookup().findStatic(ChanceMeter.class, "", invokerType()), null);
            }
            catch (ReflectiveOperationException ex) {
                // Checked reflective failures are turned into LinkageError so they can be cached
                // and rethrown by Linkage.get like other linkage failures.
                linked = ChanceMeter.Linkage.keep(8, null, ChanceMeter.Linkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                linked = ChanceMeter.Linkage.keep(8, null, linkageError);
            }
        }
        // get throws the cached error if the lookup ever failed.
        return (MethodHandle)linked.get();
    }

    private static MethodType siteType() {
        // (int, long) returning String is the only site type the textSite helpers invoke, and
        // bootstrap builds its sites with this type.
        return MethodType.methodType(String.class, new Class[] { Integer.TYPE, Long.TYPE });
    }

    private static MethodType invokerType() {
        // Must match invokeBootstrap's parameter list exactly, or the findStatic lookup in
        // invokerHandle fails.
        return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class });
    }

    private static MethodType bootstrapType() {
        // Must match bootstrap's parameter list exactly, and Linkage.site passes arguments in the
        // same order: lookup, name, type.
        return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    /**
     * Caches the handle to bootstrap's static signature in Linkage cell 1. The textSite helpers
     * call it every time their own cell is empty.
     */
    private static MethodHandle bootstrapHandle() {
        ChanceMeter.Linkage linked;
        if ((linked = ChanceMeter.Linkage.cells.get(1)) == null) {
            try {
                linked = ChanceMeter.Linkage.keep(1, MethodHandles.lookup().findStatic(ChanceMeter.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                linked = ChanceMeter.Linkage.keep(1, null, ChanceMeter.Linkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                linked = ChanceMeter.Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)linked.get();
    }

    /**
     * The cast to T is erased, so any throwable, checked or not, is thrown as is. The
     * RuntimeException return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T)t;
    }

    /**
     * Searches the class's own declared methods, then each interface depth first, and returns the
     * first match. Superclasses are not searched, and it returns null when nothing matches.
     */
    private static Method findMethodInHierarchy(final Class owner, final String name, final Class returnType, final int parameterCount, final Class[] parameterTypes) {
        final Method declaredMethod = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
        if (declaredMethod != null) {
            return declaredMethod;
        }
        final Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Method methodInHierarchy = findMethodInHierarchy(interfaces[i], name, returnType, parameterCount, parameterTypes);
                if (methodInHierarchy != null) {
                    return methodInHierarchy;
                }
            }
        }
        return null;
    }

    /**
     * Matching uses identity on the return type and on each parameter type, with no widening or
     * subtyping. If several methods match, the first one getDeclaredMethods reports wins.
     */
    private static Method findDeclaredMethod(final Class owner, final String name, final Class returnType, final int parameterCount, final Class[] parameterTypes) {
        for (final Method method : owner.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                final Class[] declaredTypes = method.getParameterTypes();
                // Methods with a different parameter count are skipped before the types are
                // compared, so parameterTypes is never indexed past its length.
                if (declaredTypes.length != parameterCount) {
                    continue;
                }
                boolean matches = true;
                for (int j = 0; j < parameterCount; ++j) {
                    if (declaredTypes[j] != parameterTypes[j]) {
                        matches = false;
                        break;
                    }
                }
                if (matches) {
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * Works like findMethodInHierarchy: it checks the class's declared fields, then its interfaces
     * recursively, and never its superclasses.
     */
    private static Field findFieldInHierarchy(final Class owner, final String name, final Class type) {
        final Field declaredField = findDeclaredField(owner, name, type);
        if (declaredField != null) {
            return declaredField;
        }
        final Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Field fieldInHierarchy = findFieldInHierarchy(interfaces[i], name, type);
                if (fieldInHierarchy != null) {
                    return fieldInHierarchy;
                }
            }
        }
        return null;
    }

    private static Field findDeclaredField(final Class owner, final String name, final Class type) {
        for (final Field field : owner.getDeclaredFields()) {
            // Both name and exact field type must match, so a field with the same name but a
            // different type is ignored.
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    // Descriptor layout: owner class key, name and field type key, separated by '\b'.
    private static Field resolveField(final long key) {
        // decodeSlot must run first so that decodedStrings holds the readable descriptor for this
        // slot.
        final int slot = decodeSlot(key);
        final Object cached = ChanceMeter.resolvedCache[slot];
        // A non-String entry means the field was already resolved, so it is returned without
        // parsing.
        if (!(cached instanceof String)) {
            return (Field)cached;
        }
        final String descriptor = ChanceMeter.decodedStrings[slot];
        final int ownerEnd = descriptor.indexOf('\b');
        // Class keys are written as base 36 text, so "1a" parses to 46.
        final Class owner = resolveClass(Long.parseLong(descriptor.substring(0, ownerEnd), 36));
        final int nameStart = ownerEnd + 1;
        final int nameEnd = descriptor.indexOf('\b', nameStart);
        final String name = descriptor.substring(nameStart, nameEnd);
        // The field type key runs to the end of the descriptor, so a field descriptor has no
        // trailing separator.
        final Class type = resolveClass(Long.parseLong(descriptor.substring(nameEnd + 1), 36));
        Class current = owner;
        // Search order: the declared fields of the current class, then its interfaces, then its
        // superclass, until java.lang.Object has been checked.
        while (true) {
            final Field declaredField = findDeclaredField(current, name, type);
            if (declaredField != null) {
                ChanceMeter.resolvedCache[slot] = declaredField;
                return declaredField;
            }
            final Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    final Field fieldInHierarchy = findFieldInHierarchy(interfaces[i], name, type);
                    if (fieldInHierarchy != null) {
                        ChanceMeter.resolvedCache[slot] = fieldInHierarchy;
                        return fieldInHierarchy;
                    }
                }
            }
            if (current.getName().equals("java.lang.Object")) {
                break;
            }
            if ((current = current.getSuperclass()) != null) {
                continue;
            }
            // When getSuperclass returns null, as it does for an interface, the walk continues
            // from the class that this fixed key resolves to.
            current = resolveClass(263467421364728L);
        }
        // Reached only after java.lang.Object has been searched without a match. The message names
        // the owner, the type and the field.
        final StringBuffer sb = new StringBuffer();
        sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
        throw new RuntimeException(sb.toString());
    }

    // Descriptor layout: owner class key, name, parameter type keys and return type key, separated by '\b'.
    private static Method resolveMethod(final long key) {
        // Resolved methods are cached in the same slot table as fields and classes, so a repeat
        // lookup for the key returns at once.
        final int slot = decodeSlot(key);
        final Object cached = ChanceMeter.resolvedCache[slot];
        if (!(cached instanceof String)) {
            return (Method)cached;
        }
        final String descriptor = ChanceMeter.decodedStrings[slot];
        final int ownerEnd = descriptor.indexOf('\b');
        final Class owner = resolveClass(Long.parseLong(descriptor.substring(0, ownerEnd), 36));
        final int nameStart = ownerEnd + 1;
        final int nameEnd = descriptor.indexOf('\b', nameStart);
        final String name = descriptor.substring(nameStart, nameEnd);
        int typeCount = -1;
        // Counts the separators from the one ending the name onward; each type is followed by one.
        // For "O\bn\bA\bR\b" there are three, so typeCount is 2: one parameter A and return type
        // R.
        for (int i = nameEnd; i > -1; i = descriptor.indexOf('\b', i + 1)) {
            ++typeCount;
        }
        // The last type in the list is the return type, so the parameter count is one less than
        // the number of types.
        final int parameterCount = typeCount - 1;
        final Class[] parameterTypes = new Class[parameterCount];
        Class returnType = null;
        int position = nameEnd + 1;
        for (int j = 0; j < typeCount; ++j) {
            final int typeEnd = descriptor.indexOf('\b', position);
            // returnType is overwritten on every pass, so after the loop it holds the last type,
            // while the earlier ones were copied into parameterTypes.
            returnType = resolveClass(Long.parseLong(descriptor.substring(position, typeEnd), 36));
            if (j < parameterCount) {
                parameterTypes[j] = returnType;
            }
            position = typeEnd + 1;
        }
        Class current = owner;
        while (true) {
            // First pass: only methods declared directly on the owner and its superclasses are
            // checked, from the owner up to java.lang.Object.
            final Method declaredMethod = findDeclaredMethod(current, name, returnType, parameterCount, parameterTypes);
            if (declaredMethod != null) {
                ChanceMeter.resolvedCache[slot] = declaredMethod;
                return declaredMethod;
            }
            if (current.getName().equals("java.lang.Object")) {
                break;
            }
            if ((current = current.getSuperclass()) != null) {
                continue;
            }
            // The resolved class is loaded and cached but not searched here; this first pass ends
            // at that point.
            resolveClass(263467421364728L);
            break;
        }
        // Second pass: the interfaces of the owner and of each superclass are searched in turn,
        // through findMethodInHierarchy.
        Class currentInterfaces = owner;
        while (true) {
            final Class[] interfaces = currentInterfaces.getInterfaces();
            if (interfaces != null) {
                for (int k = 0; k < interfaces.length; ++k) {
                    final Method methodInHierarchy = findMethodInHierarchy(interfaces[k], name, returnType, parameterCount, parameterTypes);
                    if (methodInHierarchy != null) {
                        ChanceMeter.resolvedCache[slot] = methodInHierarchy;
                        return methodInHierarchy;
                    }
                }
            }
            if (currentInterfaces.getName().equals("java.lang.Object")) {
                break;
            }
            if ((currentInterfaces = currentInterfaces.getSuperclass()) == null) {
                // A null superclass switches the walk to the class behind this fixed key, and the
                // loop ends only when the walk reaches java.lang.Object.
                currentInterfaces = resolveClass(263467421364728L);
            }
        }
        // The message lists the owner, the return type, the name and the comma-separated parameter
        // types, for example "NoSuchMethodException in O R n(A, B)".
        final StringBuffer sb = new StringBuffer();
        sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
        for (int i = 0; i < parameterCount; ++i) {
            sb.append(parameterTypes[i].getName());
            if (i + 1 < parameterCount) {
                sb.append(", ");
            }
        }
        sb.append(')');
        throw new RuntimeException(sb.toString());
    }

    /**
     * A String entry is loaded by name from decodedStrings and replaced with the Class object. Any
     * other entry, such as the preset Integer.TYPE in slot 1, is returned as is.
     */
    private static Class resolveClass(final long key) {
        final int slot = decodeSlot(key);
        final Object cached = ChanceMeter.resolvedCache[slot];
        try {
            if (cached instanceof String) {
                final Class<?> loaded = Class.forName(ChanceMeter.decodedStrings[slot]);
                ChanceMeter.resolvedCache[slot] = loaded;
                return loaded;
            }
        }
        catch (Exception ex) {
            // Only the text of the exception is kept, so the original stack trace is lost.
            throw new RuntimeException(ex.toString());
        }
        return (Class)cached;
    }

    // Decodes the string in the slot packed into the key once and caches it.
    private static int decodeSlot(final long key) {
        // The slot index comes from the bits at position 46 and above.
        int slot = (int)(key >>> 46);
        // A slot is decoded at most once; later calls return straight after this check.
        if (ChanceMeter.decodedStrings[slot] != null) {
            return slot;
        }
        final Object cached = ChanceMeter.resolvedCache[slot];
        // Slots that already hold a resolved object need no decoding, so decodedStrings stays
        // unchanged for them.
        if (!(cached instanceof String)) {
            return slot;
        }
        int shift = 0;
        // The six bits from position 42 to 47 select an offset. Selectors 0 to 62 have explicit
        // cases, and 63 falls through to the default.
        switch ((int)(key >>> 42 & 0x3FL)) {
            case 0: {
                shift = 5;
                break;
            }
            case 1: {
                shift = 47;
                break;
            }
            case 2: {
                shift = 33;
                break;
            }
            case 3: {
                shift = 4;
                break;
            }
            case 4: {
                shift = 8;
                break;
            }
            case 5: {
                shift = 54;
                break;
            }
            case 6: {
                shift = 31;
                break;
            }
            case 7: {
                shift = 0;
                break;
            }
            case 8: {
                shift = 44;
                break;
            }
            case 9: {
                shift = 15;
                break;
            }
            case 10: {
                shift = 27;
                break;
            }
            case 11: {
                shift = 9;
                break;
            }
            case 12: {
                shift = 28;
                break;
            }
            case 13: {
                shift = 63;
                break;
            }
            case 14: {
                shift = 53;
                break;
            }
            case 15: {
                shift = 22;
                break;
            }
            case 16: {
                shift = 32;
                break;
            }
            case 17: {
                shift = 29;
                break;
            }
            case 18: {
                shift = 1;
                break;
            }
            case 19: {
                shift = 51;
                break;
            }
            case 20: {
                shift = 59;
                break;
            }
            case 21: {
                shift = 48;
                break;
            }
            case 22: {
                shift = 38;
                break;
            }
            case 23: {
                shift = 21;
                break;
            }
            case 24: {
                shift = 62;
                break;
            }
            case 25: {
                shift = 20;
                break;
            }
            case 26: {
                shift = 17;
                break;
            }
            case 27: {
                shift = 6;
                break;
            }
            case 28: {
                shift = 35;
                break;
            }
            case 29: {
                shift = 11;
                break;
            }
            case 30: {
                shift = 49;
                break;
            }
            case 31: {
                shift = 56;
                break;
            }
            case 32: {
                shift = 52;
                break;
            }
            case 33: {
                shift = 36;
                break;
            }
            case 34: {
                shift = 39;
                break;
            }
            case 35: {
                shift = 57;
                break;
            }
            case 36: {
                shift = 10;
                break;
            }
            case 37: {
                shift = 34;
                break;
            }
            case 38: {
                shift = 30;
                break;
            }
            case 39: {
                shift = 14;
                break;
            }
            case 40: {
                shift = 46;
                break;
            }
            case 41: {
                shift = 41;
                break;
            }
            case 42: {
                shift = 61;
                break;
            }
            case 43: {
                shift = 40;
                break;
            }
            case 44: {
                shift = 50;
                break;
            }
            case 45: {
                shift = 7;
                break;
            }
            case 46: {
                shift = 37;
                break;
            }
            case 47: {
                shift = 23;
                break;
            }
            case 48: {
                shift = 24;
                break;
            }
            case 49: {
                shift = 25;
                break;
            }
            case 50: {
                shift = 2;
                break;
            }
            case 51: {
                shift = 12;
                break;
            }
            case 52: {
                shift = 55;
                break;
            }
            case 53: {
                shift = 19;
                break;
            }
            case 54: {
                shift = 45;
                break;
            }
            case 55: {
                shift = 3;
                break;
            }
            case 56: {
                shift = 16;
                break;
            }
            case 57: {
                shift = 42;
                break;
            }
            case 58: {
                shift = 18;
                break;
            }
            case 59: {
                shift = 60;
                break;
            }
            case 60: {
                shift = 13;
                break;
            }
            case 61: {
                shift = 58;
                break;
            }
            case 62: {
                shift = 43;
                break;
            }
            default: {
                shift = 26;
                break;
            }
        }
        final int offset = shift;
        final int[] masks = new int[6];
        for (int i = 0; i < 6; ++i) {
            // Bits 0 to 41 form six 7-bit groups, taken from the highest down. Each group minus
            // the offset is wrapped into 0 to 127. For example, 3 minus 5 is -2, which becomes
            // 126.
            int mask = (int)(key >>> 7 * (5 - i) & 0x7FL) - offset;
            if (mask < 0) {
                mask += 128;
            }
            masks[i] = mask;
        }
        final char[] chars = ((String)cached).toCharArray();
        // Characters are XORed with the masks in turn, repeating every six. A zero mask stops
        // decoding at that point, so later characters stay as stored.
        for (int j = 0; j < chars.length; ++j) {
            final int mask = masks[j % masks.length];
            if (mask == 0) {
                break;
            }
            chars[j] ^= (char)mask;
        }
        // Only the decoded text is stored here; the encoded String remains in resolvedCache until
        // a resolver replaces it.
        ChanceMeter.decodedStrings[slot] = new String(chars);
        return slot;
    }

    static {
        // The array must exist before initTables runs, because initTables writes slot 1 of it.
        decodedStrings = new String[5];
        initTables();
    }

    private static void initTables() {
        // Slots 0, 2, 3 and 4 start as Strings, so decodeSlot and the resolvers treat them as not
        // yet resolved.
        ChanceMeter.resolvedCache[0] = "";
        // Slot 1 is preset to the primitive int class, with its readable name already in place, so
        // no decoding or class loading is needed for it.
        ChanceMeter.resolvedCache[1] = Integer.TYPE;
        ChanceMeter.decodedStrings[1] = "java/lang/Integer";
        ChanceMeter.resolvedCache[2] = "";
        ChanceMeter.resolvedCache[3] = "";
        ChanceMeter.resolvedCache[4] = "";
    }

    /**
     * A cell of the eleven-slot array holds either a linked value or the LinkageError raised while
     * linking it, and in every keep call one of the two is null.
     */
    private static final class Linkage
    {

        static final AtomicReferenceArray<Linkage> cells;
        final Object value;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        final LinkageError error;
        static {
            // Eleven cells cover indexes 0 to 10. Each is used by exactly one helper: the text
            // sites, the bootstrap handle in 1 and the invoker handle in 8.
            cells = new AtomicReferenceArray<>(11);
        }


        /**
         * compareAndSet keeps only the first Linkage stored in a cell. A thread that loses the
         * race gets the winner's entry back, so all threads share one site or one cached failure.
         */
        static Linkage keep(final int cell, final Object value, final LinkageError error) {
            Linkage.cells.compareAndSet(cell, null, new Linkage(value, error));
            return Linkage.cells.get(cell);
        }

        /**
         * A cell that recorded a failure rethrows the same error object each time it is read.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                final Object made = bootstrap.invokeWithArguments(arguments);
                if (made instanceof CallSite) {
                    // arguments[2] is the requested MethodType, so a site whose target has a
                    // different type is rejected with WrongMethodTypeException.
                    if (((CallSite)made).getTarget().type().equals(arguments[2])) {
                        return made;
                    }
                    throw new WrongMethodTypeException();
                }
                else {
                    throw new ClassCastException();
                }
            }
            catch (Error error) {
                // Errors pass through unchanged, while every other throwable is wrapped in
                // BootstrapMethodError.
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                // The bootstrap must take a Lookup first and at least two parameters. The result
                // is then cast to the Class given as arguments[2] through an identity handle.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(final ReflectiveOperationException ex) {
            LinkageError linkageError;
            // An existing LinkageError cause is reused as is. Otherwise the exception type picks a
            // matching error, with IncompatibleClassChangeError as the default.
            if (ex.getCause() instanceof LinkageError) {
                linkageError = (LinkageError)ex.getCause();
            }
            else {
                linkageError = new IncompatibleClassChangeError(ex.getMessage());
                if (ex instanceof IllegalAccessException) {
                    linkageError = new IllegalAccessError(ex.getMessage());
                }
                if (ex instanceof NoSuchMethodException) {
                    linkageError = new NoSuchMethodError(ex.getMessage());
                }
                if (ex instanceof NoSuchFieldException) {
                    linkageError = new NoSuchFieldError(ex.getMessage());
                }
                // The new error's cause is the exception's own cause if there is one, and the
                // exception itself otherwise.
                linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            }
            return linkageError;
        }

        /**
         * Works like rethrow: the erased cast lets a checked throwable leave a method that does
         * not declare it.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }
    }
}
