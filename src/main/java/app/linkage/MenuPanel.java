/*
 * A fixed-size panel component shows a centered text label, a link label and a button, with texts
 * and layout constraints fetched through the linkedString helpers. Those helpers and the static
 * methods below link dynamic call sites on first use. A bootstrap installs a MutableCallSite whose
 * first invocation resolves a reflective member from a 64-bit key and then retargets the site.
 * Keys index the shared names and cache arrays. initNames seeds them at class initialization,
 * decodeIndex fills names, and the resolvers replace a String entry in cache with the Class, Field
 * or Method it resolves to. LinkageCell slots hold each linked handle or call site, or the error
 * from linking it.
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

public class MenuPanel extends CenteredComponent {

    /**
     * Decoded member keys by slot; a slot stays null until decodeIndex decodes it, except slot 1,
     * which initNames fills.
     */
    private static final String[] names = new String[5];
    /**
     * Per-slot state shared with names: a String means the slot is still unresolved, anything else
     * is the resolved Class, Field or Method that later lookups return directly.
     */
    private static final Object[] cache = new Object[5];

    static {
        // Must run before any key is resolved, because decodeIndex and the resolvers cast and read
        // cache entries by slot.
        initNames();
    }

    // Builds the handle for a field access or method call described by the encoded member key.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup,
                                              MutableCallSite callSite,
                                              String name,
                                              MethodType type,
                                              long linkageBits) {
    // Kept outside the try so the catch block can name whichever member was reached before the
    // failure.
    Field field = null;
    Method method = null;
    try {
        MethodHandle handle;
        // The first character of the call-site name selects the access kind: the four listed
        // characters mean field access, and any other character means a method call.
        if (name.charAt(0) == '\u00c9' || name.charAt(0) == '\u00ca' || name.charAt(0) == 'Y' || name.charAt(0) == 'd') {
            field = resolveField(linkageBits);
            Class<?> fieldOwner = field.getDeclaringClass();
            String fieldName = field.getName();
            Class<?> fieldType = field.getType();
            // Instance getter, instance setter, static getter, and otherwise static setter, in
            // that order of characters.
            if (name.charAt(0) == '\u00c9') {
                handle = lookup.findGetter(fieldOwner, fieldName, fieldType);
            } else if (name.charAt(0) == '\u00ca') {
                handle = lookup.findSetter(fieldOwner, fieldName, fieldType);
            } else if (name.charAt(0) == 'Y') {
                handle = lookup.findStaticGetter(fieldOwner, fieldName, fieldType);
            } else {
                handle = lookup.findStaticSetter(fieldOwner, fieldName, fieldType);
            }
        } else {
            method = resolveMethod(linkageBits);
            Class<?> methodOwner = method.getDeclaringClass();
            String methodName = method.getName();
            // Rebuilds the exact MethodType from the reflected Method so the lookup finds this
            // overload and no other.
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            // One character selects a virtual call and 'J' a static one; every other character
            // becomes a findSpecial call with the owner as the special caller.
            if (name.charAt(0) == '\u00fd') {
                handle = lookup.findVirtual(methodOwner, methodName, methodType);
            } else if (name.charAt(0) == 'J') {
                handle = lookup.findStatic(methodOwner, methodName, methodType);
            } else {
                handle = lookup.findSpecial(methodOwner, methodName, methodType, methodOwner);
            }
        }

        // The call site passes the member key as its trailing long argument, so that slot is
        // dropped and the target handle receives only the real operands.
        return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
    }
    catch (Exception e)
    {
        // The message holds the exception class, the member if one was resolved (or " null "), and
        // the exception text, and is then wrapped as an unchecked exception.
        StringBuilder builder = new StringBuilder();
        builder.append(e.getClass().getName()).append(" : ")
                .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                .append(" : ")
                .append(e.toString());
        throw new RuntimeException(builder.toString());
    }

    }

    /**
     * Depth-first search: the given interface's own methods first, then each superinterface
     * recursively in declaration order; the first match wins and null means none matched.
     */
    private static Method findMethodInHierarchy(Class<?> iface,
                                                String name,
                                                Class<?> owner,
                                                int paramLength,
                                                Class<?>[] paramTypes) {
        Method runMethod = findDeclaredMethod(iface, name, owner, paramLength, paramTypes);
        if (runMethod != null) return runMethod;

        Class<?>[] interfaces = iface.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                runMethod = findMethodInHierarchy(interfaces[i], name, owner, paramLength, paramTypes);
                if (runMethod != null) return runMethod;
            }
        }
        return null;
    }

    /**
     * The initial target of every MutableCallSite built by bootstrap. It runs on the first call
     * with the bound lookup, site, name and type plus the collected call arguments.
     */
    private static Object bootstrapInvoke(MethodHandles.Lookup lookup,
                                          MutableCallSite callSite,
                                          String name,
                                          MethodType type,
                                          Object[] arguments) {
    try {
        // The last call argument is the boxed long member key passed by the call site.
        MethodHandle handle = resolveHandle(lookup, callSite, name, type, (Long) arguments[arguments.length - 1]);
        // Retargets the site so later calls go straight to the resolved handle, with arguments
        // cast explicitly to the site's declared type.
        callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
        // This first call still has to produce a result, so the resolved handle is invoked here by
        // spreading the collected argument array back into positional arguments.
        return (Object) handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
    }
    catch (Throwable e)
    {
        // rethrow throws the original throwable unchanged, so checked exceptions from the target
        // escape without wrapping.
        throw rethrow(e);
    }

    }

    /**
     * Slot 1 is seeded with an already resolved class, so resolveClass returns it without a name
     * lookup. The other slots start as String entries that resolve on demand.
     */
    private static void initNames() {
        cache[0] = "";
        cache[1] = Integer.TYPE;
        names[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";

    }

    /**
     * Fixed size: 120 high and, below, 68 wide, independent of the children's content.
     */
    @Override
    public double getPreferredHeight() {
        return 120;
    }

    @Override
    public double getPreferredWidth() {
        return 68;
    }

    /**
     * Matches name, return type and each parameter type by identity, so a subtype or boxed type
     * does not count. Only methods declared directly on the class are searched, not inherited
     * ones.
     */
    private static Method findDeclaredMethod(Class<?> iface,
                                             String name,
                                             Class<?> owner,
                                             int paramLength,
                                             Class<?>[] paramTypes) {
        for (Method method : iface.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == owner) {
                Class<?>[] declaredParams = method.getParameterTypes();
                // Only candidates with the same parameter count are compared element by element; a
                // mismatch at any index moves on to the next declared method.
                if (declaredParams.length == paramLength) {
                    int idx = 0;
                    while (true) {
                        if (idx >= paramLength) {
                            return method;
                        }
                        if (declaredParams[idx] != paramTypes[idx]) {
                            break;
                        }
                        idx++;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Turns a member key into a Class. An unresolved slot is loaded by the name decodeIndex stored
     * in names, and the Class replaces the String in cache.
     */
    private static Class<?> resolveClass(long bits) {
    Class<?> owner = null;
    // Decoding has to happen first so names[slot] is filled before Class.forName reads it.
    int slot = decodeIndex(bits);
    Object cached = cache[slot];
    try
    {
        if(cached instanceof String)
        {
            owner = Class.forName(names[slot]);
            cache[slot] = owner;
            return owner;
        }
    }
    catch (Exception e)
    {
        // Class loading failures are reported as unchecked exceptions carrying only the original
        // exception's text.
        throw new RuntimeException(e.toString());
    }
    // An already resolved slot skips decoding and loading and is returned as stored.
    owner = (Class<?>) cached;
    return owner;
    }

    /** Whether the panel is shown; its button closes it. */
    public boolean isOpen() {
        return isVisible();
    }

    /**
     * Locks the panel in place by turning off dragging, resizing, collapsing, closing and moving,
     * then adds its three children in display order.
     */
    public MenuPanel(String string, String subString) {
        getChildManager().setDraggable(false);
        getChildManager().setResizable(false);
        getChildManager().setCollapsible(false);
        getChildManager().setClosable(false);
        getChildManager().setMovable(false);

        // The first argument wraps the caller's string between two linked fragments; the Object
        // array passed to addChild carries the layout constraint for that child.
        addChild(new TextLabel(linkedString0(728, 302897831044986L) + string + linkedString1(729, 302897831044986L), 1.0, Palette.TEXT, true),
                new Object[]{linkedString2(730, 302897831044986L)});

        LinkLabel linkLabel = new LinkLabel(linkedString3(731, 302897831044986L) + subString, 0.9, Palette.TEXT, Palette.LINK);
        addChild(linkLabel, new Object[]{linkedString4(732, 302897831044986L)});

        // The click handler is given this panel, so clicks on the link can act on it.
        linkLabel.setClickHandler(new ClickHandler4(this));

        // The two 7.0 values sit after the colors in the RoundedButton constructor; the hover
        // handler receives this panel as well.
        RoundedButton button = new RoundedButton(linkedString5(733, 302897831044986L), 1.3, Palette.ACCENT, Palette.ACCENT.brighter(), 7.0, 7.0);
        button.setHoverHandler(new HoverHandler(this));

        addChild(button, new Object[]{linkedString6(734, 302897831044986L)});
    }

    // Key layout: owner, field name and field type, separated by '\b'.
    private static Field resolveField(long bits) {
        // After decoding, names[slot] holds three '\b'-separated parts; the owner and type parts
        // are base-36 numbers, so for example "1z" parses to 1*36+35 = 71, which is then used as a
        // member key.
        int slot = decodeIndex(bits);
        Object val = cache[slot];
         if (val instanceof String){
            String[] splitterOne = names[slot].split("\b");
            Class<?> owner = resolveClass(Long.parseLong(splitterOne[0], 36));
            String name = splitterOne[1];
            Class<?> subOwner = resolveClass(Long.parseLong(splitterOne[2], 36));
            // The walk starts at the owner and moves up the superclass chain, so inherited fields
            // are found as well.
            Class<?> tempOwner = owner;
            Field field;
            while (true) {

                // Both name and exact type must match; on success the Field replaces the String in
                // cache so the next call returns it directly.
                field = findDeclaredField(tempOwner, name, subOwner);
                if (field != null) {
                    cache[slot] = field;
                    return field;
                }

                // Each level also searches its interfaces and their superinterfaces before moving
                // to the superclass.
                Class<?>[] interfaces = tempOwner.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        field = findFieldInHierarchy(interfaces[i], name, subOwner);
                        if (field != null) {
                            cache[slot] = field;
                            return field;
                        }
                    }
                }

                // The search ends with a descriptive exception once Object itself has been
                // searched without a match.
                if (tempOwner.getName().equals("java.lang.Object")) {
                    StringBuffer stringBuffer = new StringBuffer();
                    stringBuffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(subOwner.getName()).append(' ').append(name);
                    throw new RuntimeException(stringBuffer.toString());
                }
                tempOwner = tempOwner.getSuperclass();
                // A null superclass, as for an interface owner, is replaced by the class resolved
                // from a fixed key so the loop can continue.
                tempOwner = (tempOwner != null) ? tempOwner : resolveClass(220895055941666L);
            }
        }
        return (Field) val;
    }

    // Key layout: owner, method name, parameter types and return type, each type followed by '\b'.
    private static Method resolveMethod(long bits) {
        // After decoding, names[slot] is split on '\b' into: owner, name, one part per parameter
        // type, and a final return type part.
        int slot = decodeIndex(bits);
        Object cached = cache[slot];
        if(cached instanceof String){
            String[] splitterOne = names[slot].split("\b");
            Class<?> owner = resolveClass(Long.parseLong(splitterOne[0], 36));
            String name = splitterOne[1];
            // Owner, name and return type take three parts, so the rest are parameters; for
            // example 5 parts give 2 parameters.
            int paramLength = splitterOne.length - 3;
            Class<?>[] params = new Class[paramLength];

            Class<?> param = null;
            // The loop runs one step past the parameters, so with 2 parameters parts 2 and 3 fill
            // params and part 4 leaves the return type in param.
            for(int i = 0; i < paramLength + 1; ++i) {
                param = resolveClass(Long.parseLong(splitterOne[i + 2], 36));
                if (i < paramLength) {
                    params[i] = param;
                }
            }

            // First pass: declared methods along the superclass chain, stopping after Object or
            // when the chain ends.
            Class<?> ptr = owner;
            while (true) {
                Method pointer = findDeclaredMethod(ptr, name, param, paramLength, params);
                if (pointer != null) {
                    cache[slot] = pointer;
                    return pointer;
                }
                if (ptr.getName().equals("java.lang.Object")) {
                    break;
                }
                ptr = ptr.getSuperclass();
                if (ptr == null) {
                    resolveClass(220895055941666L);
                    break;
                }
            }
            // Second pass: for each class in the chain, its interfaces are searched depth-first,
            // which finds interface methods the first pass cannot.
            ptr = owner;
            while (true) {
                Class<?>[] mdint = ptr.getInterfaces();
                if (mdint != null) {
                    for (int i = 0; i < mdint.length; i++) {
                        Method pointer = findMethodInHierarchy(mdint[i], name, param, paramLength, params);
                        if (pointer != null) {
                            cache[slot] = pointer;
                            return pointer;
                        }
                    }
                }
                if (ptr.getName().equals("java.lang.Object")) {
                    break;
                }
                ptr = ptr.getSuperclass();
                ptr = (ptr != null) ? ptr : resolveClass(220895055941666L);
            }

            // Neither pass matched, so the exception message lists owner, return type, name and
            // parameter types in a signature-like form.
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(param.getName()).append(' ').append(name).append('(');
            int j = 0;
            while (j < paramLength) {
                stringBuffer.append(params[j].getName());
                if (++j < paramLength) {
                    stringBuffer.append(", ");
                }
            }
            stringBuffer.append(')');
            throw new RuntimeException(stringBuffer.toString());
        }
        // Reached only when the slot was resolved earlier.
        return (Method) cached;
    }

    /**
     * Matches on name and exact field type; only fields declared directly on the class are
     * checked.
     */
    private static Field findDeclaredField(Class<?> iface, String name, Class<?> owner) {
        for (Field field : iface.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == owner) {
                return field;
            }
        }
        return null;
    }

    /**
     * Builds a call site whose first invocation goes through bootstrapInvoke, which then replaces
     * the target with the resolved member.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup,
                                      String name,
                                      MethodType type) {

        MutableCallSite callSite = new MutableCallSite(type);
    try {
        // asCollector packs all of the site's arguments into one Object array, the shape the
        // bootstrap method expects as its last parameter.
        MethodHandle e = bootstrapHandle0().asCollector(Object[].class, type.parameterCount());
        // Binds lookup, site, name and type in front, so the remaining handle takes exactly the
        // site's own arguments.
        MethodHandle handle = MethodHandles.insertArguments(e, 0, lookup, callSite, name, type);
        // The explicit cast lets the generic Object-returning handle serve as the target of a site
        // with any declared type.
        callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
        return callSite;
    } catch (Exception e) {
        throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
    }
    }

    // Decodes the encoded member key of a slot once and caches it in names.
    private static int decodeIndex(long linkLocal) {
        // The slot index lives in the top 18 bits of the key.
        int i = (int) (linkLocal >>> 46);
        // Returns early when a slot is already decoded or already resolved, so each slot's String
        // is decoded at most once.
        if (names[i] != null) return i;
        if (!(cache[i] instanceof String)) return i;

        // Six bits starting at bit 42 choose a delta from the fixed 64-entry table below; a value
        // outside the cases would leave the delta at 1.
        int j = (int) (linkLocal >>> 42 & 63);

        int delta = 1;
        {
            switch (j) {
                case 0:
                    delta = 49;
                    break;
                case 1:
                    delta = 38;
                    break;
                case 2:
                    delta = 58;
                    break;
                case 3:
                    delta = 17;
                    break;
                case 4:
                    delta = 7;
                    break;
                case 5:
                    delta = 41;
                    break;
                case 6:
                    delta = 12;
                    break;
                case 7:
                    delta = 1;
                    break;
                case 8:
                    delta = 45;
                    break;
                case 9:
                    delta = 61;
                    break;
                case 10:
                    delta = 22;
                    break;
                case 11:
                    delta = 25;
                    break;
                case 12:
                    delta = 33;
                    break;
                case 13:
                    delta = 23;
                    break;
                case 14:
                    delta = 9;
                    break;
                case 15:
                    delta = 10;
                    break;
                case 16:
                    delta = 21;
                    break;
                case 17:
                    delta = 37;
                    break;
                case 18:
                    delta = 31;
                    break;
                case 19:
                    delta = 27;
                    break;
                case 20:
                    delta = 2;
                    break;
                case 21:
                    delta = 20;
                    break;
                case 22:
                    delta = 28;
                    break;
                case 23:
                    delta = 54;
                    break;
                case 24:
                    delta = 18;
                    break;
                case 25:
                    delta = 13;
                    break;
                case 26:
                    delta = 40;
                    break;
                case 27:
                    delta = 46;
                    break;
                case 28:
                    delta = 52;
                    break;
                case 29:
                    delta = 51;
                    break;
                case 30:
                    delta = 63;
                    break;
                case 31:
                    delta = 30;
                    break;
                case 32:
                    delta = 6;
                    break;
                case 33:
                    delta = 16;
                    break;
                case 34:
                    delta = 39;
                    break;
                case 35:
                    delta = 5;
                    break;
                case 36:
                    delta = 55;
                    break;
                case 37:
                    delta = 42;
                    break;
                case 38:
                    delta = 34;
                    break;
                case 39:
                    delta = 44;
                    break;
                case 40:
                    delta = 29;
                    break;
                case 41:
                    delta = 14;
                    break;
                case 42:
                    delta = 26;
                    break;
                case 43:
                    delta = 59;
                    break;
                case 44:
                    delta = 48;
                    break;
                case 45:
                    delta = 8;
                    break;
                case 46:
                    delta = 11;
                    break;
                case 47:
                    delta = 32;
                    break;
                case 48:
                    delta = 60;
                    break;
                case 49:
                    delta = 36;
                    break;
                case 50:
                    delta = 35;
                    break;
                case 51:
                    delta = 62;
                    break;
                case 52:
                    delta = 4;
                    break;
                case 53:
                    delta = 24;
                    break;
                case 54:
                    delta = 43;
                    break;
                case 55:
                    delta = 56;
                    break;
                case 56:
                    delta = 47;
                    break;
                case 57:
                    delta = 19;
                    break;
                case 58:
                    delta = 3;
                    break;
                case 59:
                    delta = 53;
                    break;
                case 60:
                    delta = 57;
                    break;
                case 61:
                    delta = 15;
                    break;
                case 62:
                    delta = 50;
                    break;
                case 63:
                    delta = 0;
                    break;
            }
        }

        // Bits 0 to 41 form six 7-bit groups, read most significant first (count 0 shifts by 35).
        // Each group minus the delta wraps into 0 to 127; for example a group of 5 with a delta of
        // 10 gives -5, stored as 123.
        int[] ri = new int[6];
        for (int count = 0; count < ri.length; count++) {
            int k = (int) (linkLocal >>> 7 * (5 - count) & 127) - delta;
            ri[count] = k < 0 ? k + 128 : k;
        }

        // Each character is XORed with the key values in turn, cycling every six characters.
        char[] ch = ((String) cache[i]).toCharArray();
        for (int a = 0; a < ch.length; a++) {
            int b = ri[a % ri.length];
            // A zero key value stops decoding, and the remaining characters stay as they are.
            if (b != 0) {
                ch[a] ^= b;
            } else {
                break;
            }
        }

        // Only names is written; cache keeps its String so the resolvers can still tell the slot
        // is unresolved.
        names[i] = new String(ch);
        return i;
    }

    /**
     * Depth-first search of an interface and its superinterfaces for a field with this exact name
     * and type; returns null if none match.
     */
    private static Field findFieldInHierarchy(Class<?> iface, String name, Class<?> outer) {
        Field fieldRuntime = findDeclaredField(iface, name, outer);
        if (fieldRuntime != null) return fieldRuntime;

        Class<?>[] microInterfaces = iface.getInterfaces();
        if (microInterfaces != null) {
            for (int i = 0; i < microInterfaces.length; i++) {
                fieldRuntime = findFieldInHierarchy(microInterfaces[i], name, outer);
                if (fieldRuntime != null) return fieldRuntime;
            }
        }
        return null;
    }

    /**
     * Draws a dark glow frame one unit outside the bounds on each side and two units more at the
     * bottom, then lets the parent paint the rest.
     */
    @Override
    public void paint() {
        setColor(new Color(26, 26, 26, 255));
        // The arguments after the border color are passed as is to
        // RenderUtils.drawRoundedRectGlow.
        RenderUtils.drawRoundedRectGlow(this.getX()-1, this.getY()-1, this.getWidth()+2, this.getHeight()+2+2,  new Color(38, 38, 38, 255), 1, 2, 1);

        // Called after the frame so the parent's painting and the children appear on top of it.
        super.paint();
    }

    @Override
    public void refresh() {
        super.refresh();
    }

    /**
     * The unchecked cast to T is erased, so any throwable, checked or not, is thrown as is; the
     * RuntimeException return type only lets callers write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T)th;
    }

    /**
     * Looks up, once, a static method of this class whose type matches bootstrapInvoke's
     * parameters. The handle or the failure is stored in cell 0.
     */
    private static MethodHandle bootstrapHandle0() {
    LinkageCell cell = LinkageCell.cells.get(0);
    if (cell == null) {
        try {
            MethodHandle handle = MethodHandles.lookup().findStatic(
                    MenuPanel.class,
                    "",
                    bootstrapType0()
            );
            // Another thread may have stored cell 0 first, and keep then returns that winner's
            // cell, so every caller sees the same outcome.
            cell = LinkageCell.keep(0, handle, null);
        } catch (ReflectiveOperationException failure) {
            // Reflective failures are converted to the matching LinkageError, so a later get
            // throws an Error as a failed link would.
            cell = LinkageCell.keep(0, null, LinkageCell.failure(failure));
        } catch (LinkageError failure) {
            cell = LinkageCell.keep(0, null, failure);
        }
    }
    return (MethodHandle) cell.get();
    }

    /**
     * Lookup, call site, name, type and collected arguments, returning Object.
     */
    private static MethodType bootstrapType0() {
    Class<?>[] parameters = new Class<?>[]{
            MethodHandles.Lookup.class, 
            MutableCallSite.class, 
            String.class, 
            MethodType.class, 
            Object[].class
    };
    return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Links a call site on first use and caches it in cell 1. Each call then invokes the site's
     * target with the index and key and returns the resulting String.
     */
    private static String linkedString0(int indy_index, long linkOffset) {
    LinkageCell cell = LinkageCell.cells.get(1);
    if (cell == null) {
        try {
            MethodHandle boot = bootstrapHandle1();
            // site runs the bootstrap with a fresh lookup, an empty name and the (int, long)String
            // type, and checks that the returned site's target has exactly that type.
            Object callSite = LinkageCell.site(
                    boot,
                    MethodHandles.lookup(),
                    "",
                    stringSiteType()
            );
            cell = LinkageCell.keep(1, callSite, null);
        } catch (LinkageError failure) {
            cell = LinkageCell.keep(1, null, failure);
        }
    }
    try {
        // invokeExact needs the call's static type to match the target exactly, so the String cast
        // and the int/long arguments must stay as they are; site checks the target type up front.
        return (String) ((CallSite) cell.get()).getTarget().invokeExact(indy_index, linkOffset);
    } catch (Throwable failure) {
        // Rethrows the failure unchanged, including checked throwables.
        throw LinkageCell.pass(failure);
    }
    }

    /**
     * Looks up, once, the static bootstrap method shared by the linkedString helpers and keeps it
     * or its linkage error in cell 2.
     */
    private static MethodHandle bootstrapHandle1() {
    LinkageCell cell = LinkageCell.cells.get(2);
    if (cell == null) {
        try {
            MethodHandle handle = MethodHandles.lookup().findStatic(
                    MenuPanel.class,
                    "",
                    bootstrapSiteType()
            );
            cell = LinkageCell.keep(2, handle, null);
        } catch (ReflectiveOperationException failure) {
            cell = LinkageCell.keep(2, null, LinkageCell.failure(failure));
        } catch (LinkageError failure) {
            cell = LinkageCell.keep(2, null, failure);
        }
    }
    return (MethodHandle) cell.get();
    }

    /**
     * The classic bootstrap shape: lookup, name and type in, a CallSite out.
     */
    private static MethodType bootstrapSiteType() {
    Class<?>[] parameters = new Class<?>[]{
            MethodHandles.Lookup.class, 
            String.class, 
            MethodType.class
    };
    return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The type of the linked String sites: an int index and a long key, returning String.
     */
    private static MethodType stringSiteType() {
    Class<?>[] parameters = new Class<?>[]{int.class, long.class};
    return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same steps as linkedString0, using cell 3.
     */
    private static String linkedString1(int indy_index, long linkOffset) {
    LinkageCell cell = LinkageCell.cells.get(3);
    if (cell == null) {
        try {
            MethodHandle boot = bootstrapHandle1();
            Object callSite = LinkageCell.site(
                    boot,
                    MethodHandles.lookup(),
                    "",
                    stringSiteType()
            );
            cell = LinkageCell.keep(3, callSite, null);
        } catch (LinkageError failure) {
            cell = LinkageCell.keep(3, null, failure);
        }
    }
    try {
        return (String) ((CallSite) cell.get()).getTarget().invokeExact(indy_index, linkOffset);
    } catch (Throwable failure) {
        throw LinkageCell.pass(failure);
    }
    }

    /**
     * Same steps as linkedString0, using cell 4.
     */
    private static String linkedString2(int indy_index, long linkOffset) {
    LinkageCell cell = LinkageCell.cells.get(4);
    if (cell == null) {
        try {
            MethodHandle boot = bootstrapHandle1();
            Object callSite = LinkageCell.site(
                    boot,
                    MethodHandles.lookup(),
                    "",
                    stringSiteType()
            );
            cell = LinkageCell.keep(4, callSite, null);
        } catch (LinkageError failure) {
            cell = LinkageCell.keep(4, null, failure);
        }
    }
    try {
        return (String) ((CallSite) cell.get()).getTarget().invokeExact(indy_index, linkOffset);
    } catch (Throwable failure) {
        throw LinkageCell.pass(failure);
    }
    }

    /**
     * Same steps as linkedString0, using cell 5.
     */
    private static String linkedString3(int indy_index, long linkOffset) {
    LinkageCell cell = LinkageCell.cells.get(5);
    if (cell == null) {
        try {
            MethodHandle boot = bootstrapHandle1();
            Object callSite = LinkageCell.site(
                    boot,
                    MethodHandles.lookup(),
                    "",
                    stringSiteType()
            );
            cell = LinkageCell.keep(5, callSite, null);
        } catch (LinkageError failure) {
            cell = LinkageCell.keep(5, null, failure);
        }
    }
    try {
        return (String) ((CallSite) cell.get()).getTarget().invokeExact(indy_index, linkOffset);
    } catch (Throwable failure) {
        throw LinkageCell.pass(failure);
    }
    }

    /**
     * Same steps as linkedString0, using cell 6.
     */
    private static String linkedString4(int indy_index, long linkOffset) {
    LinkageCell cell = LinkageCell.cells.get(6);
    if (cell == null) {
        try {
            MethodHandle boot = bootstrapHandle1();
            Object callSite = LinkageCell.site(
                    boot,
                    MethodHandles.lookup(),
                    "",
                    stringSiteType()
            );
            cell = LinkageCell.keep(6, callSite, null);
        } catch (LinkageError failure) {
            cell = LinkageCell.keep(6, null, failure);
        }
    }
    try {
        return (String) ((CallSite) cell.get()).getTarget().invokeExact(indy_index, linkOffset);
    } catch (Throwable failure) {
        throw LinkageCell.pass(failure);
    }
    }

    /**
     * Same steps as linkedString0, using cell 7.
     */
    private static String linkedString5(int indy_index, long linkOffset) {
    LinkageCell cell = LinkageCell.cells.get(7);
    if (cell == null) {
        try {
            MethodHandle boot = bootstrapHandle1();
            Object callSite = LinkageCell.site(
                    boot,
                    MethodHandles.lookup(),
                    "",
                    stringSiteType()
            );
            cell = LinkageCell.keep(7, callSite, null);
        } catch (LinkageError failure) {
            cell = LinkageCell.keep(7, null, failure);
        }
    }
    try {
        return (String) ((CallSite) cell.get()).getTarget().invokeExact(indy_index, linkOffset);
    } catch (Throwable failure) {
        throw LinkageCell.pass(failure);
    }
    }

    /**
     * Same steps as linkedString0, using cell 8.
     */
    private static String linkedString6(int indy_index, long linkOffset) {
    LinkageCell cell = LinkageCell.cells.get(8);
    if (cell == null) {
        try {
            MethodHandle boot = bootstrapHandle1();
            Object callSite = LinkageCell.site(
                    boot,
                    MethodHandles.lookup(),
                    "",
                    stringSiteType()
            );
            cell = LinkageCell.keep(8, callSite, null);
        } catch (LinkageError failure) {
            cell = LinkageCell.keep(8, null, failure);
        }
    }
    try {
        return (String) ((CallSite) cell.get()).getTarget().invokeExact(indy_index, linkOffset);
    } catch (Throwable failure) {
        throw LinkageCell.pass(failure);
    }
    }

    /**
     * An immutable holder for one linked value or the error from linking it. Once a cell is stored
     * in a slot it stays there, so a result is computed at most once per slot unless threads race
     * to store it.
     */
    private static final class LinkageCell {
    /**
     * Slot 0 holds the invoke bootstrap handle, slot 2 the site bootstrap handle, and slots 1 and
     * 3 to 8 the call sites of linkedString0 to linkedString6.
     */
    static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(9);

    /**
     * The linked handle or call site; null when error is set.
     */
    final Object value;

    final LinkageError error;

    LinkageCell(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
    }

    /**
     * compareAndSet stores only into an empty slot, and reading the slot back returns whichever
     * cell was stored first.
     */
    static LinkageCell keep(int index, Object value, LinkageError error) {
        cells.compareAndSet(index, null, new LinkageCell(value, error));
        return cells.get(index);
    }

    /**
     * A stored error is thrown again on every access, so a failed link keeps failing the same way
     * instead of being retried.
     */
    Object get() {
        if (error != null) {
            throw error;
        }
        return value;
    }


    /**
     * Invokes a bootstrap method and accepts only a CallSite whose target type equals args[2], the
     * requested MethodType.
     */
    static Object site(MethodHandle boot, Object... args) {
        try {
            Object result = boot.invokeWithArguments(args);
            if (!(result instanceof CallSite callSite)) {
                throw new ClassCastException();
            }
            if (!callSite.getTarget().type().equals(args[2])) {
                throw new WrongMethodTypeException();
            }
            return result;
        } catch (Error error) {
            throw error;
        } catch (Throwable failure) {
            throw new BootstrapMethodError(failure);
        }
    }

    /**
     * Requires a bootstrap of at least two parameters whose first is a Lookup. args[2] is the
     * expected class, and the bootstrap's result is passed through an identity handle of that
     * type, which casts it.
     */
    static Object constant(MethodHandle boot, Object... args) {
        try {
            if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) {
                throw new BootstrapMethodError();
            }
            Class<?> type = (Class<?>) args[2];
            return MethodHandles.identity(type).invoke(boot.invokeWithArguments(args));
        } catch (Error error) {
            throw error;
        } catch (Throwable failure) {
            throw new BootstrapMethodError(failure);
        }
    }

    /**
     * Maps a reflective failure to a LinkageError: a LinkageError cause is returned as is;
     * otherwise illegal access, missing method and missing field get their matching Error, and
     * anything else becomes IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException failure) {
        if (failure.getCause() instanceof LinkageError linkage) {
            return linkage;
        }
        LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
        if (failure instanceof IllegalAccessException) {
            error = new IllegalAccessError(failure.getMessage());
        }
        if (failure instanceof NoSuchMethodException) {
            error = new NoSuchMethodError(failure.getMessage());
        }
        if (failure instanceof NoSuchFieldException) {
            error = new NoSuchFieldError(failure.getMessage());
        }
        // The new error's cause is the failure's own cause when it has one, and the failure itself
        // otherwise.
        error.initCause((Throwable) (failure.getCause() == null ? failure : failure.getCause()));
        return error;
    }

    /**
     * Throws any throwable unchanged through an erased type parameter, for callers that write
     * throw pass(failure).
     */
    static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
        throw (T) failure;
    }
    }

}
