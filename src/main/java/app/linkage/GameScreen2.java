/*
 * Builds a screen component that creates a login panel, a meter panel and a scene controller,
 * attaches them to an accumulator, and exposes them through getters, several of which return the
 * same object under different types. Alongside it sits a static resolution layer that turns long
 * keys into Class, Field and Method objects. decodeSlot picks a slot in two parallel five-entry
 * arrays and decodes that slot's text on first use. loadClass, resolveField and resolveMethod
 * parse the text and cache the result in the same slot, and makeHandle turns it into a
 * MethodHandle that bootstrapCall installs on a MutableCallSite. Lazily built handles and call
 * sites are stored once in CallSiteLinkage cells, which also remember linkage failures.
 */
package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Extends ShadowPainter, passing 104.0 and 130.0 to its constructor, and keeps its roots as the
 * accumulator and the item loader.
 */
public class GameScreen2 extends ShadowPainter {

    /**
     * The same object is returned by getInput and getSettingsPanel, so LoginScreen must be
     * assignable to SettingsPanel.
     */
    private final LoginScreen input;

    /**
     * Instance initializers run after the super call but before the constructor body, so
     * scoreboard and timer already exist when the body uses them.
     */
    private final ItemLoader scoreboard = new ItemLoader();

    /**
     * Shared by getDetailsPanel, getPartyList and getContainer; all three hand out this one
     * instance.
     */
    private final MeterPanel sound;

    /**
     * Not final, unlike the other children; its value is subtracted from the height in onReset.
     */
    private Accumulator timer = new Accumulator(103.0);

    private final SceneController hud;

    /**
     * Per slot, a String marks an entry that is not yet resolved, and anything else is the
     * resolved Class, Field or Method. Every slot index produced by decodeSlot must be below 5.
     */
    private static final Object[] resolvedCache = new Object[5];
    /**
     * Holds the decoded text for each slot. A non-null entry tells decodeSlot that the slot needs
     * no further decoding.
     */
    private static final String[] stringTable = new String[5];
    /**
     * needsLink returns true while this is false, so the static initializer flips it to true once,
     * at class initialization.
     */
    private static boolean linkDone = false;
    static { initStrings(); if (GameScreen2.needsLink()) { GameScreen2.setLinkDone(true); } }

    public GameScreen2() 
    {
        // The super call must come first; only then do the field initializers for scoreboard and
        // timer run.
        super(104.0, 130.0);
        input = new LoginScreen();
        sound = new MeterPanel();
        {
            hud = new SceneController();
            // Registers with the child manager the string that stringSite produces for these two
            // numbers. The first call also builds and caches that call site.
            getChildManager().register(GameScreen2.stringSite(4459, 350060825518681l));
            // All three children are attached to the accumulator with an empty argument array, and
            // in this order.
            timer.attach(input, new Object[0]);
            timer.attach(sound, new Object[0]);
            timer.attach(hud, new Object[0]);
        }
        scoreboard.setElapsed(126.0);
        // Only timer and scoreboard become roots; the three attached children reach the tree
        // through timer.
        setRoots(new Component2[]{timer, scoreboard});

    }

    @Override
    public void onReset()
    {
        super.onReset();
        // A worked example: a height of 130.0 and a timer value of 103.0 give an elapsed value of
        // 27.0. A timer value above the height gives a negative value.
        double diff = getHeight() - timer.getValue();
        scoreboard.setElapsed(diff);
    }

    public ItemLoader getScoreboard() 
    {
        return scoreboard;
    }

    public LoginScreen getInput() 
    {
        return input;
    }

    public SceneController getHud() 
    {
        return hud;
    }

    /**
     * Returns the login screen under its SettingsPanel type; this is the same object that getInput
     * returns.
     */
    public SettingsPanel getSettingsPanel()
    {
        return input;
    }

    /**
     * Returns the meter panel under its DetailsPanel type; getPartyList and getContainer return
     * this same object.
     */
    public DetailsPanel getDetailsPanel()
    {
        return sound;
    }

    public MeterPanel getPartyList()
    {
        return sound;
    }

    public MeterPanel getContainer()
    {
        return sound;
    }

    public ItemLoader getFriendList()
    {
        return scoreboard;
    }

    /**
     * Gives each call site a first target that packs every call argument into an Object[] and,
     * with caller, site, name and type in front, hands it to the handle from bootstrapHandle. That
     * handle must have the shape bootstrapType describes. explicitCastArguments makes the handle
     * match the site's exact type.
     */
    private static CallSite bootstrapSite(MethodHandles.Lookup caller, String name, MethodType type) 
    {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            // insertArguments binds the first four bootstrap parameters. asCollector gathers the
            // remaining type.parameterCount() arguments into one array.
            MethodHandle target = MethodHandles.insertArguments(GameScreen2.bootstrapHandle().asCollector(Object[].class, type.parameterCount()), 0, caller, callSite, name, type);
            callSite.setTarget(MethodHandles.explicitCastArguments(target, type));
            return callSite;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
    }

    /**
     * Runs on the first call through a site. It reads the Long key, which is the last argument,
     * builds the real handle and relinks the site so later calls skip this step. It then performs
     * the current call itself.
     */
    private static Object bootstrapCall(MethodHandles.Lookup caller, MutableCallSite callSite, String name, MethodType type, Object[] args) {
        try {
            // The call site's last argument must be a boxed long; any other type fails with a
            // ClassCastException here.
            long sig = ((Long)args[args.length - 1]).longValue();
            MethodHandle target = makeHandle(caller, callSite, name, type, sig);

            callSite.setTarget(MethodHandles.explicitCastArguments(target, type));

            // The key is still passed along, because makeHandle appends a long parameter that the
            // handle then drops.
            return target.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable e) {
            // rethrow passes any Throwable on unchanged, including checked ones, so the caller
            // sees the original failure.
            throw rethrow(e);
        }
    }

    // The first character of the name selects the kind of handle: field access or method call.
    static private MethodHandle makeHandle(MethodHandles.Lookup caller, MutableCallSite callSite, String name, MethodType type, long sig) 
    {
        char op = name.charAt(0);
        Field field = null;
        Method method = null;
        MethodHandle handle;
        try {
            // The four field operators are instance get, instance set, static get and static set,
            // matched in that order below.
            if (op == '\u00fe' || op == 'h' || op == 'A' || op == '\u00c1') {
                field = resolveField(sig);
                Class dc = field.getDeclaringClass();
                String fname = field.getName();
                Class ft = field.getType();

                if (op == '\u00fe') {
                    handle = caller.findGetter(dc, fname, ft);
                } else if (op == 'h') {
                    handle = caller.findSetter(dc, fname, ft);
                } else if (op == 'A') {
                    handle = caller.findStaticGetter(dc, fname, ft);
                } else {
                    handle = caller.findStaticSetter(dc, fname, ft);
                }
            } else {
                method = resolveMethod(sig);
                Class dc = method.getDeclaringClass();
                String mname = method.getName();
                MethodType mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());

                if (op == '\u00e1') {
                    handle = caller.findVirtual(dc, mname, mt);
                } else if (op == '\u00aa') {
                    handle = caller.findStatic(dc, mname, mt);
                } else {
                    // Any character other than the two method codes above gives a special handle
                    // with dc as the special caller. The lookup must therefore have private access
                    // to dc.
                    handle = caller.findSpecial(dc, mname, mt, dc);
                }
            }
            // The extra trailing long parameter soaks up the key that every site passes as its
            // last argument, so the handle's shape matches the call site's type.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);

        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ");
            // Reports whichever member was resolved before the failure, or " null " when
            // resolution itself failed.
            sb.append((field != null ? field.toString() : (method != null ? method.toString() : " null ")));
            sb.append(" : ");
            sb.append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * The slot text has three parts separated by '\b': the owner-class key in base 36, the field
     * name, and the field-type key in base 36, which runs to the end of the text. A resolved Field
     * is cached in the slot, so later calls return at once.
     */
    static private Field resolveField(long sig) 
    {
        long index = GameScreen2.decodeSlot(sig);
        Object o = resolvedCache[(int)index];
        if (!(o instanceof String)) return (Field)o;
        String text = stringTable[(int)index];
        int i0 = text.indexOf('\b');

        Class ownerClass = loadClass(Long.parseLong(text.substring(0, i0), 36));

        int i1 = text.indexOf('\b', i0 + 1);
        String fieldName = text.substring(i0 + 1, i1);

        Class fieldClass = loadClass(Long.parseLong(text.substring(i1 + 1), 36));

        // Search order per class is its declared fields, then its interfaces recursively, then its
        // superclass, until java.lang.Object has been searched.
        Class cl = ownerClass;
        for (;;) {
            Field f = findDeclaredField(cl, fieldName, fieldClass);
            if (f != null) {
                resolvedCache[(int)index] = f;
                return f;
            }

            Class ifaceArray[] = cl.getInterfaces();
            if (ifaceArray != null) {
                for (int i = 0; i < ifaceArray.length; i++) {
                    Field f2 = findField(ifaceArray[i], fieldName, fieldClass);
                    if (f2 != null) {
                        resolvedCache[(int)index] = f2;
                        return f2;
                    }
                }
            }
            if (cl.getName().equals("java.lang.Object")) break;
            cl = cl.getSuperclass();
            // getSuperclass returns null for interfaces. In that case the class loaded from the
            // fixed key is searched next instead of stopping.
            if (cl == null) cl = loadClass(258422197131026l);
        }

        StringBuffer sb = new StringBuffer();
        sb.append("NoSuchFieldException in ").append(ownerClass.getName());
        sb.append(' ').append(fieldClass.getName()).append(' ').append(fieldName);
        throw new RuntimeException(sb.toString());
    }

    /**
     * Depth-first search of a type and all its superinterfaces, returning the first match or null.
     */
    static private Field findField(Class cl, String fieldName, Class fieldClass) 
    {
        Field f = findDeclaredField(cl, fieldName, fieldClass);
        if (f != null) return f;

        Class ifaceArray[] = cl.getInterfaces();
        if (ifaceArray != null) {
            for (int i = 0; i < ifaceArray.length; i++) {
                Field f2 = findField(ifaceArray[i], fieldName, fieldClass);
                if (f2 != null) return f2;
            }
        }
        return null;
    }

    /**
     * Matches on exact name and exact type identity. A field whose type is a subclass or
     * superclass of fieldClass does not match.
     */
    static private Field findDeclaredField(Class cl, String fieldName, Class fieldClass) 
    {
        Field fieldArray[] = cl.getDeclaredFields();
        for (int i = 0; i < fieldArray.length; i++) {
            Field f = fieldArray[i];
            if (f.getName().equals(fieldName) == false) continue;
            if (f.getType() != fieldClass) continue;
            return f;
        }
        return null;
    }

    /**
     * Parses the owner key and method name like resolveField, then reads the remaining
     * '\b'-terminated keys. Every entry, including the return type, must end with '\b', or indexOf
     * returns -1 and substring fails.
     */
    static private Method resolveMethod(long sig) 
    {
        long index = GameScreen2.decodeSlot(sig);
        Object o = resolvedCache[(int)index];
        if (!(o instanceof String)) return (Method)o;
        String text = stringTable[(int)index];
        int i0 = text.indexOf('\b');

        Class ownerClass = loadClass(Long.parseLong(text.substring(0, i0), 36));

        int i1 = text.indexOf('\b', i0 + 1);
        String methodName = text.substring(i0 + 1, i1);

        // The remaining entries are the parameter types followed by the return type.
        int i2 = i1;
        int count = -1;
        // This counts the '\b' characters after i1. For "O\bm\bA\bR\b" the count is 2: one
        // parameter, A, and the return type R.
        do { count++; i2++; } while ((i2 = text.indexOf('\b', i2)) > -1);
        Class paramArray[] = new Class[count - 1];
        Class returnClass = null;
        int i3 = i1 + 1;
        for (int i = 0; i < count; i++) {
            int i4 = text.indexOf('\b', i3);
            // Each entry is loaded into returnClass, so after the loop it holds the last one. Only
            // the first count - 1 entries are kept as parameters.
            returnClass = loadClass(Long.parseLong(text.substring(i3, i4), 36));
            if (i < paramArray.length) paramArray[i] = returnClass;
            i3 = i4 + 1;
        }

        // The first pass looks only at declared methods up the superclass chain. Interfaces are
        // searched only if that pass finds nothing.
        Class cl = ownerClass;
        for (;;) {
            Method m = findDeclaredMethod(cl, methodName, returnClass, paramArray.length, paramArray);
            if (m != null) {
                resolvedCache[(int)index] = m;
                return m;
            }
            if (cl.getName().equals("java.lang.Object")) break;
            cl = cl.getSuperclass();
            if (cl == null) {
                loadClass(258422197131026l);
                break;
            }
        }

        // The second pass walks the same chain again and searches each class's interfaces
        // recursively.
        cl = ownerClass;
        for (;;) {
            Class ifaceArray[] = cl.getInterfaces();
            if (ifaceArray != null) {
                for (int i = 0; i < ifaceArray.length; i++) {
                    Method m2 = findMethod(ifaceArray[i], methodName, returnClass, paramArray.length, paramArray);
                    if (m2 != null) {
                        resolvedCache[(int)index] = m2;
                        return m2;
                    }
                }
            }
            if (cl.getName().equals("java.lang.Object")) break;
            cl = cl.getSuperclass();
            if (cl == null) cl = loadClass(258422197131026l);
        }

        // Builds a message in the shape "NoSuchMethodException in Owner Ret name(P1, P2)" and
        // throws it as a RuntimeException.
        StringBuffer sb = new StringBuffer();
        sb.append("NoSuchMethodException in ").append(ownerClass.getName());
        sb.append(' ').append(returnClass.getName()).append(' ').append(methodName);
        sb.append('(');
        for (int i = 0; i < paramArray.length; ) {
            sb.append(paramArray[i].getName());
            if (++i < paramArray.length) sb.append(", ");
        }
        sb.append(')');
        throw new RuntimeException(sb.toString());
    }

    static private Method findMethod(Class cl, String methodName, Class returnClass, int paramCount, Class paramArray[]) {
        Method m = findDeclaredMethod(cl, methodName, returnClass, paramCount, paramArray);
        if (m != null) return m;

        Class ifaceArray[] = cl.getInterfaces();
        if (ifaceArray != null) {
            for (int i = 0; i < ifaceArray.length; i++) {
                Method m2 = findMethod(ifaceArray[i], methodName, returnClass, paramCount, paramArray);
                if (m2 != null) return m2;
            }
        }
        return null;
    }

    /**
     * A method matches only on exact name, exact return-type identity, equal parameter count and
     * identical parameter classes in order. Covariant or bridge variants are not merged.
     */
    static private Method findDeclaredMethod(Class cl, String methodName, Class returnClass, int paramCount, Class paramArray[]) {
        Method m;
        Method rArray[];
        int i;
        rArray = cl.getDeclaredMethods();
        for (i = 0; i < rArray.length; i++) {
            m = rArray[i];
            if (m.getName().equals(methodName) == false) continue;
            if (m.getReturnType() != returnClass) continue;
            Class lastParamArray[] = m.getParameterTypes();
            if (lastParamArray.length != paramCount) continue;
            int j;
            for (j = 0; j < paramCount; j++) {
                if (lastParamArray[j] != paramArray[j]) break;
            }
            if (j < paramCount) continue;
            return m;
        }
        return null;
    }

    /**
     * Classes are loaded with Class.forName on the slot's decoded text and then cached. A slot
     * that is preset with a Class, as slot 1 is with int.class, is returned directly;
     * Class.forName cannot load primitive types.
     */
    static private Class loadClass(long sig) 
    {
        Object o = null;
        long index = (long)GameScreen2.decodeSlot(sig);
        try {
            o = resolvedCache[(int)index];
            if (o instanceof String) {
                Class c = Class.forName(stringTable[(int)index]);
                resolvedCache[(int)index] = c;
                return c;
            }
        } catch (Exception e) {
            // Only the exception's text is kept in the new RuntimeException.
            throw new RuntimeException(e.toString());
        }
        return (Class)o;
    }

    /**
     * Cell 1 holds a CallSite that is built once from stringSiteHandle with the type (int,
     * long)String. invokeExact needs exactly that type, which CallSiteLinkage.site checks before
     * the site is stored.
     */
    private static String stringSite(int oid, long sig) 
    {
        Object OID_String = CallSiteLinkage.cells.get(1);
        if (OID_String == null) {
            try {
                OID_String = CallSiteLinkage.keep(1, CallSiteLinkage.site(GameScreen2.stringSiteHandle(), MethodHandles.lookup(), "", GameScreen2.stringType()), null);
            } catch (LinkageError error) {
                // A LinkageError from building the site is stored in the cell, so every later call
                // rethrows the same error and no rebuild is tried.
                OID_String = CallSiteLinkage.keep(1, null, error);
            }
        }
        try {
            return (String)((CallSite)((CallSiteLinkage)OID_String).get()).getTarget().invokeExact(oid, sig);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 0 caches a static handle of GameScreen2 with the signature from bootstrapType, the same
     * shape bootstrapCall has. A failed lookup is stored as a LinkageError and rethrown by get.
     */
    private static MethodHandle bootstrapHandle() 
    {
        Object OID_String = CallSiteLinkage.cells.get(0);
        if (OID_String == null) {
            try {
                OID_String = CallSiteLinkage.keep(0, MethodHandles.lookup().findStatic(GameScreen2.class, "", GameScreen2.bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                OID_String = CallSiteLinkage.keep(0, null, CallSiteLinkage.failure(e));
            } catch (LinkageError error) {
                OID_String = CallSiteLinkage.keep(0, null, error);
            }
        }
        return (MethodHandle)((CallSiteLinkage)OID_String).get();
    }

    /**
     * Cell 2 caches a static handle with the shape (Lookup, String, MethodType)CallSite, the same
     * shape bootstrapSite has.
     */
    private static MethodHandle stringSiteHandle() 
    {
        Object OID_String = CallSiteLinkage.cells.get(2);
        if (OID_String == null) {
            try {
                OID_String = CallSiteLinkage.keep(2, MethodHandles.lookup().findStatic(GameScreen2.class, "", GameScreen2.stringSiteType()), null);
            } catch (ReflectiveOperationException e) {
                OID_String = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(e));
            } catch (LinkageError error) {
                OID_String = CallSiteLinkage.keep(2, null, error);
            }
        }
        return (MethodHandle)((CallSiteLinkage)OID_String).get();
    }

    private static MethodType bootstrapType() 
    {
        Class<?> cArray[] = new Class[5];
        cArray[0] = MethodHandles.Lookup.class;
        cArray[1] = MutableCallSite.class;
        cArray[2] = String.class;
        cArray[3] = MethodType.class;
        cArray[4] = Object[].class;
        return MethodType.methodType(Object.class, cArray);
    }

    private static MethodType stringSiteType() 
    {
        Class<?> cArray[] = new Class[3];
        cArray[0] = MethodHandles.Lookup.class;
        cArray[1] = String.class;
        cArray[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, cArray);
    }

    private static MethodType stringType() 
    {
        return MethodType.methodType(String.class, new Class[]{int.class, long.class});
    }

    /**
     * Runs in the static initializer before any key is decoded. Slots holding a String wait for
     * decodeSlot. Slot 1 has both a preset text and a resolved class, so neither decoding nor
     * Class.forName is needed for it.
     */
    private static void initStrings() 
    {
        resolvedCache[0] = "";
        stringTable[1] = "java/lang/Integer";
        resolvedCache[1] = (Class)int.class;
        resolvedCache[2] = "";
        resolvedCache[3] = "";
        resolvedCache[4] = "";
    }

    // The slot sits in the top bits of the key; the lower bits hold the key bytes used to decode the cached entry.
    private static int decodeSlot(long l) 
    {
        // The slot index must come out as 0 to 4; a larger value throws
        // ArrayIndexOutOfBoundsException on the arrays.
        int i = (int)(l >>> 46);
        if (stringTable[i] != null) {
            return i;
        }
        // A slot whose cache entry is already a non-String, such as a resolved Class, has nothing
        // to decode.
        Object o = resolvedCache[i];
        if (!(o instanceof String)) {
            return i;
        }
        int xor;
        // The six bits from position 42 up choose the offset xor. These bits overlap the lowest
        // two bits of the slot index, which starts at 46.
        switch ((int)(l >>> (7 * 6) & 0x3fL)) {
            case 43: {
                 xor = 62;
                break;
            }
            case 46: {
                 xor = 25;
                break;
            }
            case 9: {
                 xor = 34;
                break;
            }
            case 37: {
                 xor = 26;
                break;
            }
            case 23: {
                 xor = 35;
                break;
            }
            case 58: {
                 xor = 11;
                break;
            }
            case 19: {
                 xor = 46;
                break;
            }
            case 45: {
                 xor = 59;
                break;
            }
            case 8: {
                 xor = 5;
                break;
            }
            case 51: {
                 xor = 24;
                break;
            }
            case 29: {
                 xor = 21;
                break;
            }
            case 5: {
                 xor = 45;
                break;
            }
            case 21: {
                 xor = 3;
                break;
            }
            case 33: {
                 xor = 49;
                break;
            }
            case 62: {
                 xor = 17;
                break;
            }
            case 35: {
                 xor = 41;
                break;
            }
            case 32: {
                 xor = 8;
                break;
            }
            case 25: {
                 xor = 47;
                break;
            }
            case 44: {
                 xor = 58;
                break;
            }
            case 14: {
                 xor = 22;
                break;
            }
            case 4: {
                 xor = 53;
                break;
            }
            case 47: {
                 xor = 6;
                break;
            }
            case 16: {
                 xor = 12;
                break;
            }
            case 3: {
                 xor = 15;
                break;
            }
            case 31: {
                 xor = 44;
                break;
            }
            case 13: {
                 xor = 13;
                break;
            }
            case 52: {
                 xor = 29;
                break;
            }
            case 0: {
                 xor = 55;
                break;
            }
            case 38: {
                 xor = 1;
                break;
            }
            case 48: {
                 xor = 31;
                break;
            }
            case 41: {
                 xor = 60;
                break;
            }
            case 15: {
                 xor = 48;
                break;
            }
            case 24: {
                 xor = 43;
                break;
            }
            case 20: {
                 xor = 18;
                break;
            }
            case 42: {
                 xor = 38;
                break;
            }
            case 10: {
                 xor = 10;
                break;
            }
            case 36: {
                 xor = 2;
                break;
            }
            case 54: {
                 xor = 63;
                break;
            }
            case 1: {
                 xor = 39;
                break;
            }
            case 6: {
                 xor = 56;
                break;
            }
            case 40: {
                 xor = 9;
                break;
            }
            case 11: {
                 xor = 50;
                break;
            }
            case 56: {
                 xor = 28;
                break;
            }
            case 39: {
                 xor = 16;
                break;
            }
            case 59: {
                 xor = 32;
                break;
            }
            case 49: {
                 xor = 40;
                break;
            }
            case 22: {
                 xor = 23;
                break;
            }
            case 18: {
                 xor = 19;
                break;
            }
            case 12: {
                 xor = 52;
                break;
            }
            case 61: {
                 xor = 4;
                break;
            }
            case 27: {
                 xor = 37;
                break;
            }
            case 53: {
                 xor = 14;
                break;
            }
            case 60: {
                 xor = 57;
                break;
            }
            case 26: {
                 xor = 7;
                break;
            }
            case 17: {
                 xor = 27;
                break;
            }
            case 57: {
                 xor = 42;
                break;
            }
            case 7: {
                 xor = 61;
                break;
            }
            case 2: {
                 xor = 51;
                break;
            }
            case 28: {
                 xor = 0;
                break;
            }
            case 55: {
                 xor = 36;
                break;
            }
            case 50: {
                 xor = 54;
                break;
            }
            case 30: {
                 xor = 20;
                break;
            }
            case 34: {
                 xor = 33;
                break;
            }
            default: {
                 xor = 30;
                break;
            }
        }
        int j;
        int keyArray[] = new int[6];
        for (j = 0; j < keyArray.length; j++) {
            // For j from 0 to 5 this takes seven-bit groups from bits 35-41 down to bits 0-6. Each
            // is reduced by xor modulo 128; for example, a group of 10 with xor 30 gives -20, then
            // 108.
            int ch = (int)(l >>> (7 * (5 - j)) & 0x7fL);
            ch -= xor;
            if (ch < 0) ch += 128;
            keyArray[j] = ch;
        }
        char chArray[] = ((String)o).toCharArray();
        for (j = 0; j < chArray.length; j++) {
            // Key values are applied cyclically, every sixth character. The first zero value ends
            // decoding and leaves the remaining characters unchanged.
            int ch = keyArray[j % keyArray.length];
            if (ch == 0) break;
            chArray[j] ^= ch;
        }
        // Storing the result makes the stringTable check at the top return early for every later
        // key that names this slot.
        stringTable[i] = new String(chArray);
        return i;
    }

    public static boolean isLinkDone() 
    {
        return linkDone;
    }

    /**
     * Returns true only while linkDone is false. HookException must be unchecked, since the try
     * block throws nothing checked.
     */
    public static boolean needsLink() 
    {
        boolean linkDone = GameScreen2.isLinkDone();
        try {
            if (linkDone) return false;
        } catch (HookException e) { throw GameScreen2.unwrap(e); }
        return true;
    }

    public static void setLinkDone(boolean linkDone) 
    {
        GameScreen2.linkDone = linkDone;
    }

    private static HookException unwrap(HookException e) { return e; }

    /**
     * Declared to return RuntimeException so callers can write "throw rethrow(e)" and satisfy flow
     * analysis; the method itself never returns.
     */
    private static RuntimeException rethrow(Throwable t) { throw CallSiteLinkage.<RuntimeException>pass(t); }

    /**
     * Each cell is set once per slot to a holder of either a value or a LinkageError.
     */
    private static final class CallSiteLinkage {
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
            // compareAndSet keeps the first holder stored. A racing thread's new holder is
            // discarded, and that thread reads the winner back.
            cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes a bootstrap handle with (lookup, name, type). It requires the result to be a
         * CallSite whose target type equals args[2]. Errors pass through unchanged, and other
         * throwables are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle target, Object... args) {
            try {
                Object site = target.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)site).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle target, Object... args) {
            try {
                if (target.type().parameterCount() < 2
                        || target.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class<?> type = (Class<?>)args[2];
                Object value = target.invokeWithArguments(args);
                return MethodHandles.identity(type).invoke(value);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to the matching linkage error. An existing LinkageError
         * cause is returned as it is. Otherwise the checks run in order, so NoSuchMethodException
         * and NoSuchFieldException override the IllegalAccessError default, and anything else
         * becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                result = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(e.getMessage());
            }
            // The cause is the underlying cause if there is one, or the reflective exception
            // itself.
            result.initCause(e.getCause() == null ? e : e.getCause());
            return result;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T)t;
        }
    }
}
