/*
 * Draws a clickable row that holds a text label and, when it is built with a non-null roster, a
 * caption box, outlining itself in accent and highlight colors. The label and caption texts come
 * from three static lookups. Each lookup links a call site once per Linkage cell through a shared
 * bootstrap handle and then calls it with an index and a key. The rest of the static code resolves
 * classes, methods and fields from keys whose top bits pick a slot in resolvedCache and
 * decodedNames. It decodes each slot's name once and replaces the cached String with the resolved
 * member, which then becomes the call site's new target.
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

public class Scene extends ClickableWidget {

    /**
     * Label placed by layout(); its text is the roster's display string, or fallback text when the
     * roster is null.
     */
    private final TextLabel6 mover;
    /**
     * May be null, and only the constructor reads it: a null roster means no caption is created.
     */
    private final Project2 roster;
    /**
     * Updated on every layout() with the current availability.
     */
    private final Gradient fader;
    /**
     * While true, render() draws the accent outline.
     */
    private boolean active;
    /**
     * Stays null when the constructor gets a null roster, so every use checks for null first.
     */
    private BoxShape caption;

    public boolean getActive() {
        return active;
    }

    public void setActive(final boolean active) {
        this.active = active;
    }

    public BoxShape getCaption() {
        return caption;
    }

    @Override
    public void render() {
        try {
            if (active) {
                RenderUtils.drawRectOutline(getX() + 4.0, getY() + 0.5, getWidth() - 8.0, getHeight() - 1.0, Palette.accent, 2.0f);
            }
        }
        catch (HookException hookException) {
            // wrapException returns its argument unchanged, so the original HookException is
            // rethrown as is.
            throw wrapException(hookException);
        }
        // When the widget is both active and available, the highlight outline is drawn second and
        // so lies over the accent one.
        try {
            if (this.isAvailable()) {
                RenderUtils.drawRectOutline(getX() + 4.0, getY() + 0.5, getWidth() - 8.0, getHeight() - 1.0, Palette.highlight, 2.0f);
            }
        }
        catch (HookException hookException2) {
            throw wrapException(hookException2);
        }
    }

    @Override
    public void layout() {
        try {
            // The label starts 8 units right of the left edge and is 15 units narrower, so a width
            // of 100 gives a label 85 wide that ends 7 units before the right edge.
            this.mover.setX(this.getX() + 8.0);
            this.mover.setY(this.getY());
            this.mover.setWidth(this.getWidth() - 15.0);
            this.mover.setHeight(this.getHeight());
            // Passes the label's own new width as its size, so this must follow setWidth.
            this.mover.setSize(this.mover.getWidth());
            if (this.caption != null) {
                // Right-aligns the caption 5 units from the right edge: x=10, width 100 and a
                // caption 20 wide give x=85.
                this.caption.setX(this.getX() + this.getWidth() - this.caption.getWidth() - 5.0);
                this.caption.setY(this.getY() + 3.5);
                this.caption.setHeight(this.getHeight());
                final BoxShape caption = this.caption;
                // the caption is only shown while it has text and this widget is available
                final boolean visible = !this.caption.getText().isEmpty() && this.isAvailable();
                caption.setVisible(visible);
            }
        }
        catch (HookException hookException) {
            throw wrapException(hookException);
        }
        // The widget's own children and fader are placed and updated before super.layout() runs.
        this.fader.update(this.isAvailable());
        super.layout();
    }

    @Override
    public void handleEvent(final Event event) {
        try {
            // While a caption exists and reports itself available, the event is not passed on to
            // the superclass handling.
            if (this.caption == null || !this.caption.isAvailable()) {
                super.handleEvent(event);
            }
        }
        catch (HookException e) {
            throw wrapException(e);
        }
    }

    /**
     * Sets clickable and builds the fader before the children; with a null roster only the label
     * is added.
     */
    Scene(final Project2 roster, final boolean active) {
        this.roster = roster;
        this.active = active;
        this.fader = new Gradient(0.15, Palette.accent, Palette.accentAlt);
        this.setClickable(true);
        // The second text and the numeric arguments are the same whether or not a roster is given.
        this.mover = new TextLabel6((roster == null) ? siteText0(2495, 316003589799591L) : roster.toDisplayString(), siteText1(2496, 316003589799591L), 30.0, 0.8, Palette.text, true);

        if (roster != null) {
            // The caption text comes from siteText2; the caption is built only when a roster
            // exists, matching the null checks elsewhere.
            this.caption = new BoxShape(
            		siteText2(2497, 316003589799591L), 5.0, 5.0, 8.0, 8.0, Palette.text, Palette.textAlt, null);
        }
        try {
            // The label is added first and the caption second, which fixes their order among the
            // children.
            this.addChildren(new Component2[]{this.mover});
            if (roster != null) {
                this.addChildren(new Component2[]{this.caption});
            }
        }
        catch (HookException e) {
            throw wrapException(e);
        }
    }
    
    /**
     * Identity helper: returns the given exception so callers can write throw wrapException(e).
     */
    private static HookException wrapException(final HookException e) {
        return e;
    }
    
    /**
     * Five slots shared by all resolve methods; a slot holding a String is still unresolved, and
     * the first successful lookup replaces it with a Class, Method or Field.
     */
    private static final Object[] resolvedCache = new Object[5];
    /**
     * Decoded member names per slot, filled lazily by tryAll; slot 1 is preset in initStrings.
     */
    private static final String[] decodedNames;

    static {
        // Must be allocated before initStrings, which writes into it.
        decodedNames = new String[5];
        initStrings();
    }
    
    /**
     * Checks only the class's own declared fields; both the name and the exact field type must
     * match, otherwise null.
     */
    private static Field findDeclaredField(final Class clazz, final String s, final Class clazz2) {
        final Field[] declaredFields = clazz.getDeclaredFields();
        for (int i = 0; i < declaredFields.length; i++) {
            if (declaredFields[i].getName().equals(s) && declaredFields[i].getType() == clazz2) {
                return declaredFields[i];
            }
        }
        return null;
    }
    
    /**
     * Tries the class itself first, then each interface depth-first in declaration order;
     * superclasses are not visited here.
     */
    private static Field findFieldInHierarchy(final Class clazz, final String s, final Class clazz2) {
        final Field declaredField = findDeclaredField(clazz, s, clazz2);
        if (declaredField != null) {
            return declaredField;
        }
        final Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Field fieldInHierarchy = findFieldInHierarchy(interfaces[i], s, clazz2);
                if (fieldInHierarchy != null) {
                    return fieldInHierarchy;
                }
            }
        }
        return null;
    }
    
    /**
     * Matches name, return type and every parameter type by class identity, and only methods whose
     * parameter count equals parameterCount; returns null when none match.
     */
    private static Method findDeclaredMethod(final Class clazz, final String s, final Class returnType, final int parameterCount, final Class[] array) {
        final Method[] declaredMethods = clazz.getDeclaredMethods();
        for (int i = 0; i < declaredMethods.length; i++) {
            if (declaredMethods[i].getName().equals(s) && declaredMethods[i].getReturnType() == returnType) {
                final Class[] parameterTypes = declaredMethods[i].getParameterTypes();
                if (parameterTypes.length == parameterCount) {
                    boolean b = true;
                    for (int j = 0; j < parameterCount; ++j) {
                        if (parameterTypes[j] != array[j]) {
                            b = false;
                        }
                    }
                    if (b) {
                        return declaredMethods[i];
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Same search order as findFieldInHierarchy: the class's own methods, then each interface
     * recursively.
     */
    private static Method findMethodInHierarchy(final Class clazz, final String s, final Class clazz2, final int n, final Class[] array) {
        final Method declaredMethod = findDeclaredMethod(clazz, s, clazz2, n, array);
        if (declaredMethod != null) {
            return declaredMethod;
        }
        final Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Method methodInHierarchy = findMethodInHierarchy(interfaces[i], s, clazz2, n, array);
                if (methodInHierarchy != null) {
                    return methodInHierarchy;
                }
            }
        }
        return null;
    }
    
    /**
     * A slot still holding a String is loaded with Class.forName on its decoded name and cached;
     * otherwise the cached object is returned, so slot 1 yields int.class directly.
     */
    private static Class resolveClass(final long n) {
        final int n2 = tryAll(n);
        final Object o = resolvedCache[n2];
        try {
            if (o instanceof String) {
                final Class forName = Class.forName(decodedNames[n2]);
                resolvedCache[n2] = forName;
                return forName;
            }
        }
        catch (Exception ex) {
            // Only the message of the failure is kept; the original exception is not attached as
            // the cause.
            throw new RuntimeException(ex.toString());
        }
        return (Class)o;
    }
    
    /**
     * The decoded name is split at char 8: the owner class key in base 36, the method name, then
     * one separator-terminated base-36 key per type; the last key is the return type and the ones
     * before it are the parameters.
     */
    private static Method resolveMethod(final long n) {
        final int tryAll = tryAll(n);
        final Object o = resolvedCache[tryAll];
        if (o instanceof String) {
            final String s = decodedNames[tryAll];
            final int index = s.indexOf(8);
            final Class class1 = resolveClass(Long.parseLong(s.substring(0, index), 36));
            final int n2 = index + 1;
            final int index2 = s.indexOf(8, n2);
            final String substring = s.substring(n2, index2);
            int n3 = -1;
            int n4 = index2;
            // Counts the separators from the one after the name onward, which gives the number of
            // type keys; for owner, name, P1, R with each key terminated, the count is 2, so there
            // is one parameter and R is the return type.
            do {
                ++n3;
                ++n4;
            } while ((n4 = s.indexOf(8, n4)) > -1);
            final Class[] array = new Class[n3 - 1];
            Class returnType = null;
            int n5 = index2 + 1;
            for (int i = 0; i < n3; ++i) {
                final int index3 = s.indexOf(8, n5);
                returnType = resolveClass(Long.parseLong(s.substring(n5, index3), 36));
                if (i < array.length) {
                    array[i] = returnType;
                }
                n5 = index3 + 1;
            }
            // First pass walks the superclass chain up to java.lang.Object and checks only
            // declared methods, caching the first match in the slot.
            Class superclass = class1;
            while (true) {
                final Method declaredMethod = findDeclaredMethod(superclass, substring, returnType, array.length, array);
                if (declaredMethod != null) {
                    resolvedCache[tryAll] = declaredMethod;
                    return declaredMethod;
                }
                if (superclass.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((superclass = superclass.getSuperclass()) == null) {
                    resolveClass(238592227781509L);
                    break;
                }
            }
            // Second pass checks the interfaces of each class in the same chain, so a class method
            // always wins over an interface method.
            Class superclass2 = class1;
            while (true) {
                final Class[] interfaces = superclass2.getInterfaces();
                if (interfaces != null) {
                    for (int j = 0; j < interfaces.length; ++j) {
                        final Method methodInHierarchy = findMethodInHierarchy(interfaces[j], substring, returnType, array.length, array);
                        if (methodInHierarchy != null) {
                            resolvedCache[tryAll] = methodInHierarchy;
                            return methodInHierarchy;
                        }
                    }
                }
                if (superclass2.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((superclass2 = superclass2.getSuperclass()) != null) {
                    continue;
                }
                superclass2 = resolveClass(238592227781509L);
            }
            // When neither pass finds a match, the error names the owner, return type, method name
            // and parameter types.
            final StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(class1.getName()).append(' ').append(returnType.getName()).append(' ').append(substring).append('(');
            for (int k = 0; k < array.length; ++k) {
                sb.append(array[k].getName());
                if (k + 1 < array.length) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method)o;
    }
    
    /**
     * The decoded name is owner key, field name, then the field type key with no trailing
     * separator; each class in the chain is checked for declared fields and then its interfaces
     * before its superclass is tried.
     */
    private static Field resolveField(final long n) {
        final int tryAll = tryAll(n);
        final Object o = resolvedCache[tryAll];
        if (o instanceof String) {
            final String s = decodedNames[tryAll];
            final int index = s.indexOf(8);
            final Class class1 = resolveClass(Long.parseLong(s.substring(0, index), 36));
            final int n2 = index + 1;
            final int index2 = s.indexOf(8, n2);
            final String substring = s.substring(n2, index2);
            final Class class2 = resolveClass(Long.parseLong(s.substring(index2 + 1), 36));
            Class superclass = class1;
            while (true) {
                final Field declaredField = findDeclaredField(superclass, substring, class2);
                if (declaredField != null) {
                    resolvedCache[tryAll] = declaredField;
                    return declaredField;
                }
                final Class[] interfaces = superclass.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        final Field fieldInHierarchy = findFieldInHierarchy(interfaces[i], substring, class2);
                        if (fieldInHierarchy != null) {
                            resolvedCache[tryAll] = fieldInHierarchy;
                            return fieldInHierarchy;
                        }
                    }
                }
                if (superclass.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((superclass = superclass.getSuperclass()) != null) {
                    continue;
                }
                superclass = resolveClass(238592227781509L);
            }
            final StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ").append(class1.getName()).append(' ').append(class2.getName()).append(' ').append(substring);
            throw new RuntimeException(sb.toString());
        }
        return (Field)o;
    }

    // Decodes the cached name for the slot in the key's top bits, once, and returns that slot.
    private static int tryAll(final long n) {
        // The slot is the key shifted right by 46 bits, so with five slots those top bits must be
        // 0 to 4.
        final int n2 = (int)(n >>> 46);
        if (decodedNames[n2] != null) {
            return n2;
        }
        final Object o = resolvedCache[n2];
        // Only a String placeholder is decoded; a slot already holding a resolved object is
        // returned without decoding.
        if (!(o instanceof String)) {
            return n2;
        }
        int n4;
        // Bits 42 to 47 of the key (0 to 63) pick a shift from the table; 63 falls to the default.
        switch ((int)(n >>> 42 & 0x3FL)) {
            case 0: n4 = 45; break;
            case 1: n4 = 39; break;
            case 2: n4 = 5; break;
            case 3: n4 = 16; break;
            case 4: n4 = 11; break;
            case 5: n4 = 31; break;
            case 6: n4 = 38; break;
            case 7: n4 = 59; break;
            case 8: n4 = 53; break;
            case 9: n4 = 19; break;
            case 10: n4 = 49; break;
            case 11: n4 = 8; break;
            case 12: n4 = 46; break;
            case 13: n4 = 7; break;
            case 14: n4 = 42; break;
            case 15: n4 = 35; break;
            case 16: n4 = 21; break;
            case 17: n4 = 58; break;
            case 18: n4 = 57; break;
            case 19: n4 = 36; break;
            case 20: n4 = 32; break;
            case 21: n4 = 13; break;
            case 22: n4 = 0; break;
            case 23: n4 = 60; break;
            case 24: n4 = 48; break;
            case 25: n4 = 41; break;
            case 26: n4 = 14; break;
            case 27: n4 = 18; break;
            case 28: n4 = 10; break;
            case 29: n4 = 23; break;
            case 30: n4 = 1; break;
            case 31: n4 = 56; break;
            case 32: n4 = 33; break;
            case 33: n4 = 22; break;
            case 34: n4 = 15; break;
            case 35: n4 = 20; break;
            case 36: n4 = 43; break;
            case 37: n4 = 25; break;
            case 38: n4 = 24; break;
            case 39: n4 = 40; break;
            case 40: n4 = 29; break;
            case 41: n4 = 6; break;
            case 42: n4 = 37; break;
            case 43: n4 = 2; break;
            case 44: n4 = 30; break;
            case 45: n4 = 54; break;
            case 46: n4 = 4; break;
            case 47: n4 = 28; break;
            case 48: n4 = 26; break;
            case 49: n4 = 63; break;
            case 50: n4 = 9; break;
            case 51: n4 = 17; break;
            case 52: n4 = 61; break;
            case 53: n4 = 12; break;
            case 54: n4 = 51; break;
            case 55: n4 = 62; break;
            case 56: n4 = 55; break;
            case 57: n4 = 34; break;
            case 58: n4 = 52; break;
            case 59: n4 = 27; break;
            case 60: n4 = 44; break;
            case 61: n4 = 50; break;
            case 62: n4 = 3; break;
            default: n4 = 47; break;
        }
        final int[] array = new int[6];
        for (int i = 0; i < 6; ++i) {
            // Splits the low 42 bits into six 7-bit groups, the highest first, and subtracts the
            // shift modulo 128; a group of 3 with a shift of 5 gives 3 - 5 + 128 = 126.
            final int index = (int)(n >>> 7 * (5 - i) & 0x7FL) - n4;
            array[i] = ((index < 0) ? (index + 128) : index);
        }
        final char[] charArray = ((String)o).toCharArray();
        for (int i = 0; i < charArray.length; ++i) {
            final int n6 = array[i % array.length];
            // A zero in the six-value cycle stops decoding, and the remaining characters are left
            // as they are.
            if (n6 == 0) {
                break;
            }
            // Each character is XORed with the value at its position modulo 6, so the six values
            // repeat over longer names.
            charArray[i] ^= (char)n6;
        }
        decodedNames[n2] = new String(charArray);
        return n2;
    }
    
    /**
     * Slots 0, 2, 3 and 4 start as String placeholders, which marks them unresolved; slot 1 is
     * resolved in advance to int.class, with its name also set.
     */
    private static void initStrings() {
        resolvedCache[0] = "";
        resolvedCache[1] = int.class;
        decodedNames[1] = "java/lang/Integer";
        resolvedCache[2] = "";
        resolvedCache[3] = "";
        resolvedCache[4] = "";
    }

    /**
     * The first target collects every argument into an Object[] and calls the invoker with the
     * lookup, site, name and type placed in front; explicitCastArguments adapts it to the site's
     * type.
     */
    private static CallSite bootstrap(final MethodHandles.Lookup lookup, final String s, final MethodType type) {
        final MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokerHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, s, type), type));
            return site;
        }
        catch (Exception e) {
            // Any failure while building the site is rethrown with the site name and type in the
            // message.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(s).append(" : ")
                    .append(type.toString()).toString(), e);
        }
    }

    // Links the call site on first use; the last argument is the key of the target member.
    private static Object linkAndInvoke(final MethodHandles.Lookup lookup, final MutableCallSite site, final String s, final MethodType type, final Object[] args) {
        try {
            // Every call through such a site passes the member key as its final argument, boxed
            // here as a Long.
            final MethodHandle handle = resolveHandle(lookup, site, s, type, ((Long) args[args.length - 1]).longValue());
            // Replacing the target means later calls go straight to the resolved member without
            // passing through this method again.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // This first call still runs through the new handle, with all original arguments
            // spread back out, including the key.
            return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
        }
        catch (Throwable thrown) {
            // rethrow passes any Throwable on unchanged, checked ones included, without wrapping
            // it.
            throw rethrow(thrown);
        }
    }

    // The first character of the site name selects the kind of member access.
    private static MethodHandle resolveHandle(final MethodHandles.Lookup lookup, final MutableCallSite site, final String s, final MethodType type, final long n) {
        final char charAt = s.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            // Four leading characters select field access (getter, setter, static getter, static
            // setter); any other selects a method: one character gives a virtual lookup, 'g' a
            // static one, and the rest findSpecial with the declaring class as caller.
            if (charAt != 'w' && charAt != '\u00a3' && charAt != '\u00d2' && charAt != '\u00e3') {
                method = resolveMethod(n);
                final Class declaringClass = method.getDeclaringClass();
                final String name = method.getName();
                final MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (charAt == '\u00cc') {
                    handle = lookup.findVirtual(declaringClass, name, methodType);
                }
                else if (charAt == 'g') {
                    handle = lookup.findStatic(declaringClass, name, methodType);
                }
                else {
                    handle = lookup.findSpecial(declaringClass, name, methodType, declaringClass);
                }
            }
            else {
                field = resolveField(n);
                final Class declaringClass = field.getDeclaringClass();
                final String name = field.getName();
                final Class fieldType = field.getType();
                if (charAt == 'w') {
                    handle = lookup.findGetter(declaringClass, name, fieldType);
                }
                else if (charAt == '\u00a3') {
                    handle = lookup.findSetter(declaringClass, name, fieldType);
                }
                else if (charAt == '\u00d2') {
                    handle = lookup.findStaticGetter(declaringClass, name, fieldType);
                }
                else {
                    handle = lookup.findStaticSetter(declaringClass, name, fieldType);
                }
            }
            // Inserts an ignored long parameter at the site's last position, so the handle accepts
            // the key that every call passes last.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        }
        catch (Exception e) {
            // The error names the exception class, the field or method resolved so far (or " null
            // "), and the exception text.
            final StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    /**
     * T is inferred as an unchecked type at the call site, so the original throwable is thrown as
     * is while the signature still allows throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Memoized in cell 0; a lookup failure is stored as a LinkageError, and every later call
     * rethrows it from get().
     */
    private static MethodHandle invokerHandle() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, MethodHandles.lookup().findStatic(Scene.class, "", invokerType()), null);
            }
            catch (ReflectiveOperationException error) {
                linked = Linkage.keep(0, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the parameter list of linkAndInvoke: lookup, site, name, type and the collected
     * arguments.
     */
    private static MethodType invokerType() {
        final Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Cell 1 caches the CallSite that bootstrapHandle creates through Linkage.site, which has
     * already checked that its target type is (int, long) -> String.
     */
    private static String siteText0(final int index, final long key) {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        try {
            // invokeExact needs the exact types of siteType: an int and a long in, cast to String
            // out.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 2 caches this handle, and it is shared by all three site lookups.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findStatic(Scene.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Same shape as bootstrap: lookup, name and type in, CallSite out.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Type of every text call site: an int index and a long key yielding a String.
     */
    private static MethodType siteType() {
        final Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same scheme as siteText0, but with its own call site kept in cell 3.
     */
    private static String siteText1(final int index, final long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same scheme again, with its call site kept in cell 4.
     */
    private static String siteText2(final int index, final long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    
    /**
     * Write-once holder of either a linked value or the LinkageError that linking produced.
     */
    private static final class Linkage
    {
        /**
         * Five cells: the invoker handle, the first site, the bootstrap handle, then the second
         * and third sites.
         */
        static final AtomicReferenceArray<Linkage> cells;
        final Object value;
        final LinkageError error;
        
        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        /**
         * compareAndSet from null means the first Linkage stored wins when threads race; the
         * stored one is returned, which may be another thread's.
         */
        static Linkage keep(final int n, final Object o, final LinkageError linkageError) {
            Linkage.cells.compareAndSet(n, null, new Linkage(o, linkageError));
            return (Linkage)Linkage.cells.get(n);
        }
        
        /**
         * A stored error is thrown again on every call, so a failed link is not retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * args are lookup, name and type, so args[2] is the requested type; a non-CallSite result
         * or a target of another type is rejected.
         */
        static Object site(final MethodHandle methodHandle, final Object... args) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(args);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }
        
        static Object constant(final MethodHandle methodHandle, final Object... args) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)args[2]).invoke(methodHandle.invokeWithArguments(args));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }
        
        /**
         * Maps the reflective failure to the matching LinkageError, or
         * IncompatibleClassChangeError by default, keeping the original cause or the exception
         * itself as cause.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(ex.getMessage());
            }
            linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return linkageError;
        }
        
        /**
         * Same unchecked rethrow as Scene.rethrow, used by the site lookups.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }
        
        static {
            // One cell per memoized handle or site, indexed 0 to 4.
            cells = new AtomicReferenceArray<Linkage>(5);
        }
    }
}
