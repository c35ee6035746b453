/*
 * Builds and holds reflective handles to fields and methods of objects the rest of the program
 * passes in, and offers static read, write and invoke wrappers around them. The constructor picks
 * which members to link from thresholds on Config3.getCachedValue(), so some accessors stay null
 * at lower values. Member identities are packed into long keys: resolveSlot turns a key into a
 * descriptor string in nameTable, and resolveClass, resolveField and resolveMethod turn that into
 * a Class, Field or Method cached back in resolvedCache. linkHandle turns a resolved member into a
 * MethodHandle, which bootstrapCallSite and invokeLinked install on a MutableCallSite.
 * CallSiteLinkage keeps one call site or bootstrap handle per numbered cell, so each is built
 * once.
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
 * The accessors below come from BaseLink's fieldLinkTyped, fieldLinkIn and methodLink. Each
 * construction links every chosen member again through those calls.
 */
public class ReflectiveAccessor extends BaseLink {

    /**
     * Linked in the field initializer, which runs after super(Constants.dB) and before the
     * constructor body. It is therefore set at every Config3 value, unlike most accessors below.
     */
    private final  FieldAccessor objectFieldA = fieldLinkTyped(stringSite0(2729, 338606622115902L), true, Constants.e3);
    /**
     * Each slot holds either a String still waiting to be resolved or the resolved Class, Field or
     * Method. The resolve methods replace the String on first use, so later lookups of that slot
     * skip reflection. The length of 5 bounds the slot index taken from a key's top bits.
     */
    private static final Object[]           resolvedCache       = new Object[5];
    /**
     * Linked only when Config3.getCachedValue() is above 13, like doubleFieldB, doubleFieldC,
     * booleanField, intField, stringMethod and voidMethodB. Otherwise these stay null.
     */
    private FieldAccessor                   doubleFieldA;
    private FieldAccessor                   doubleFieldB;
    /**
     * Starts false at class load and is set true by the static initializer after the tables are
     * filled. setReady can change it afterwards.
     */
    private static           boolean ready;
    /**
     * Holds the decoded descriptor per slot, filled lazily by resolveSlot. A non-null entry means
     * the slot needs no decoding, which initNames uses to preset slot 1.
     */
    private final            static String[] nameTable = new String[5];

    /**
     * Linked at every Config3 value near the end of the constructor, as are floatFieldC,
     * floatFieldD, floatFieldE, floatFieldF and floatFieldH.
     */
    private FieldAccessor              floatFieldA;
    /**
     * Linked only above 13, as is floatFieldG. Below that both stay null.
     */
    private FieldAccessor              floatFieldB;
    private FieldAccessor              floatFieldC;
    /**
     * Final, so both constructor branches assign it. Which string it is linked from depends on
     * whether Config3.getCachedValue() is at least 35.
     */
    public final ReflectiveInvoker3       voidMethodA;

    private FieldAccessor              floatFieldD;
    /**
     * Linked only above 13, from one of two strings chosen by whether the value is at least 23.
     * The declared type is Constants.fM in both cases.
     */
    private FieldAccessor              objectFieldB;
    private FieldAccessor              doubleFieldC;
    private FieldAccessor              floatFieldF;
    private FieldAccessor              intField;

    /**
     * Below 23 its first parameter is String; from 23 to 34 it is Constants.aX. Callers must pass
     * arguments matching the range that was linked.
     */
    public ReflectiveInvoker3          floatPairMethod;
    /**
     * Linked only when Config3.getCachedValue() is at least 23, so getFloatFieldI and
     * setFloatFieldI need that range.
     */
    private FieldAccessor              floatFieldI;
    /**
     * Linked only above 13; takes a single String argument and returns nothing.
     */
    public ReflectiveInvoker3          stringMethod;
    private FieldAccessor              floatFieldE;
    private FieldAccessor              booleanField;
    private FieldAccessor              floatFieldG;
    private FieldAccessor              floatFieldH;
    public ReflectiveInvoker3          voidMethodB;

    static {
        // Fills the slot tables before ready is set, so every key can be resolved from here on.
        initNames();
        // ready is false when the class loads, so this branch always sets it.
        if(!isReady()) setReady(true);
    }

    // Decodes the entry selected by the top bits of the key once, caching the result in nameTable.
    private static int resolveSlot(long encoded) {
        // Bits 46 and up give the slot. Both arrays have length 5, so only keys whose top bits
        // give 0 to 4 work; any other value throws ArrayIndexOutOfBoundsException.
        int index = (int)(encoded >>> 46);
        // The slot is already decoded, or it was preset, as initNames does for slot 1.
        if(nameTable[index] != null) return index;
        Object cached = resolvedCache[index];
        // A resolved Class, Field or Method here means the descriptor was decoded and used
        // earlier, so nothing is left to do.
        if(!(cached instanceof String)) return index;
        // Bits 42 to 47 give a value from 0 to 63 that the switch maps to a base. Only 63 reaches
        // the default case.
        int algorithm = (int)((encoded >>> 42) & 63L);
        int base;
        switch(algorithm) {
            case 0: base = 56; break;
            case 1: base = 7; break;
            case 2: base = 0; break;
            case 3: base = 53; break;
            case 4: base = 20; break;
            case 5: base = 62; break;
            case 6: base = 45; break;
            case 7: base = 22; break;
            case 8: base = 37; break;
            case 9: base = 55; break;
            case 10: base = 29; break;
            case 11: base = 49; break;
            case 12: base = 10; break;
            case 13: base = 34; break;
            case 14: base = 27; break;
            case 15: base = 3; break;
            case 16: base = 11; break;
            case 17: base = 6; break;
            case 18: base = 18; break;
            case 19: base = 16; break;
            case 20: base = 54; break;
            case 21: base = 38; break;
            case 22: base = 24; break;
            case 23: base = 23; break;
            case 24: base = 47; break;
            case 25: base = 51; break;
            case 26: base = 2; break;
            case 27: base = 57; break;
            case 28: base = 9; break;
            case 29: base = 30; break;
            case 30: base = 52; break;
            case 31: base = 8; break;
            case 32: base = 14; break;
            case 33: base = 44; break;
            case 34: base = 59; break;
            case 35: base = 43; break;
            case 36: base = 12; break;
            case 37: base = 21; break;
            case 38: base = 63; break;
            case 39: base = 40; break;
            case 40: base = 48; break;
            case 41: base = 31; break;
            case 42: base = 17; break;
            case 43: base = 46; break;
            case 44: base = 50; break;
            case 45: base = 58; break;
            case 46: base = 42; break;
            case 47: base = 61; break;
            case 48: base = 36; break;
            case 49: base = 39; break;
            case 50: base = 28; break;
            case 51: base = 13; break;
            case 52: base = 26; break;
            case 53: base = 33; break;
            case 54: base = 25; break;
            case 55: base = 32; break;
            case 56: base = 60; break;
            case 57: base = 5; break;
            case 58: base = 41; break;
            case 59: base = 35; break;
            case 60: base = 19; break;
            case 61: base = 4; break;
            case 62: base = 1; break;
            default: base = 15; break;
        }
        // The low 42 bits hold six 7-bit groups, highest first. Each group minus the base, wrapped
        // into 0 to 127, becomes one pad value. For example, a group of 5 with base 20 gives 5 -
        // 20 = -15, then -15 + 128 = 113.
        int len = 6;
        int[] pad = new int[len];
        for(int i = 0; i < len; i++) {
            int v = (int)((encoded >>> ((len - 1 - i) * 7)) & 127L) - base;
            // Wraps negative results back into the 7-bit range, so every pad value lies in 0 to
            // 127.
            if(v < 0) v += 128;
            pad[i] = v;
        }
        // Each character of the stored string is XORed with the pad value at its position, and the
        // pad repeats every six characters.
        char[] chars = ((String)cached).toCharArray();
        for(int i = 0; i < chars.length; i++) {
            int v = pad[i % pad.length];
            // A zero pad value ends decoding at that character. That character and every later one
            // are left as stored, even where later pad values are non-zero.
            if(v == 0) break;
            chars[i] = (char)(chars[i] ^ v);
        }
        // Only nameTable gets the decoded text. resolvedCache keeps the String, which is how the
        // resolve methods tell that the slot still needs reflection.
        nameTable[index] = new String(chars);
        return index;
    }

    /**
     * Writes through floatFieldB via setFloatFieldB. glPosition supplies the accessor and obj is
     * the instance being written.
     */
    static void writeFloatFieldC(ReflectiveAccessor glPosition, Object obj, float value) {
        glPosition.setFloatFieldB(obj, value);
    }

    /**
     * Reads through floatFieldC, which is linked at every Config3 value.
     */
    private float getFloatFieldC(Object obj) {
        return floatFieldC.getFloat(obj);
    }

    /**
     * Needs Config3.getCachedValue() of at least 23; below that floatFieldI is null.
     */
    public void setFloatFieldI(Object obj, float value) {
        floatFieldI.setFloat(obj, value);
    }

    /**
     * Reads objectFieldB, which is null when Config3.getCachedValue() is 13 or below.
     */
    static Object invokeGetObjectFieldB( ReflectiveAccessor obj, Object gl) {
        return obj.getObjectFieldB(gl);
    }

    /**
     * Its signature matches bootstrapType1. It is the first target of each site that
     * bootstrapCallSite builds, and it links the member that the trailing long key names.
     */
    private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite callSite, String specialCall, MethodType type, Object[] args) {
        try {
            // The last argument must be the key boxed as a Long; any other type fails the cast.
            long encoded = (Long)args[args.length - 1];
            MethodHandle target = linkHandle(lookup, callSite, specialCall, type, encoded);
            // Installing the linked handle lets later calls through this site go straight to the
            // member without relinking. explicitCastArguments adapts the handle to the site's
            // exact type.
            callSite.setTarget(MethodHandles.explicitCastArguments(target, type));
            // The first call still needs a result, so the raw handle is invoked with the collected
            // arguments spread back out. This includes the trailing key, which linkHandle made the
            // handle ignore.
            return (Object)target.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable throwable) {
            // rethrow passes the original throwable on unwrapped, whether checked or not.
            throw rethrow(throwable);
        }
    }

    /**
     * Reads through floatFieldA, which is linked at every Config3 value.
     */
    private float getFloatFieldA(Object obj) {
        return floatFieldA.getFloat(obj);
    }

    private void setDoubleFieldB(Object obj, double value) {
        doubleFieldB.setDouble(obj, value);
    }

    private float getFloatFieldE(Object obj) {
        return floatFieldE.getFloat(obj);
    }

    /**
     * Returns the static flag without synchronization.
     */
    public static boolean isReady() {
        return ready;
    }

    static void writeDoubleFieldB(ReflectiveAccessor glPosition, Object obj, double value) {
        glPosition.setDoubleFieldB(obj, value);
    }

    static void writeDoubleFieldA(ReflectiveAccessor glPosition, Object obj, double value) {
        glPosition.setDoubleFieldA(obj, value);
    }

    /**
     * Reads intField, which is linked only above 13.
     */
    private int getIntField(Object obj) {
        return intField.getInt(obj);
    }

    public float getFloatFieldI(Object obj) {
        return floatFieldI.getFloat(obj);
    }

    /**
     * floatFieldB is null at Config3 values of 13 or below.
     */
    private void setFloatFieldB(Object obj, float value) {
        floatFieldB.setFloat(obj, value);
    }

    private float getFloatFieldD(Object obj) {
        return floatFieldD.getFloat(obj);
    }

    /**
     * objectFieldB is linked only above 13.
     */
    private Object getObjectFieldB(Object obj) {
        return objectFieldB.getObject(obj);
    }

    /**
     * Its signature matches bootstrapType0. The site starts with a target that gathers all
     * arguments into an Object[] and calls the handle from bootstrapHandle1, with the lookup, this
     * site, the tag string and the type already bound. The first invocation therefore links the
     * member and replaces this target.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup caller, String specialCall, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            // asCollector packs the site's parameterCount arguments into the trailing Object[]
            // parameter of bootstrapType1, and insertArguments fills the first four parameters.
            MethodHandle target = MethodHandles.insertArguments(bootstrapHandle1().asCollector(Object[].class, type.parameterCount()), 0, caller, callSite, specialCall, type);
            // Converts the generic Object return and parameters to the exact site type so
            // setTarget accepts the handle.
            target = MethodHandles.explicitCastArguments(target, type);
            callSite.setTarget(target);
        } catch (Exception exception) {
            // The message carries the tag string and type, so a failure points to the site that
            // could not be built.
            throw new RuntimeException(" : " + specialCall + " : " + type.toString(), exception);
        }
        return callSite;
    }

    /**
     * stringMethod is linked only above 13.
     */
    private void callStringMethod( Object obj, String value) {
        stringMethod.invokeAndDiscard(obj, value);
    }

    private void setDoubleFieldC(Object obj, double value) {
        doubleFieldC.setDouble(obj, value);
    }

    /**
     * Decodes the slot. For a String entry it splits the descriptor on character code 8 into a
     * base-36 declaring-class key, a field name and a base-36 field-type key, then resolves both
     * keys through resolveClass.
     */
    private static java.lang.reflect.Field resolveField(long encoded) {
        int slot = resolveSlot(encoded);
        Object cached = resolvedCache[slot];
        if(cached instanceof String) {
            String raw = nameTable[slot];
            // The descriptor must contain two separators. With fewer, indexOf returns -1 and
            // substring throws.
            int s1 = raw.indexOf(8);
            int s2 = raw.indexOf(8, s1 + 1);
            // Class keys are longs written in base 36 and go through the same slot tables as
            // member keys.
            Class declClass = resolveClass(Long.parseLong(raw.substring(0, s1), 36));
            String name = raw.substring(s1 + 1, s2);
            Class declType = resolveClass(Long.parseLong(raw.substring(s2 + 1), 36));
            Class clazz = declClass;
            // Walks upward from the declaring class. At each level it checks declared fields
            // first, then each interface and its superinterfaces through findField, and returns
            // the first match.
            while(true) {
                Field found = findDeclaredField(clazz, name, declType);
                if(found != null) {
                    // Caching the Field makes later calls for this slot return at the final line
                    // without searching again.
                    resolvedCache[slot] = found;
                    return found;
                }
                Class[] superInt = clazz.getInterfaces();
                if(superInt != null) {
                    for(int i = 0; i < superInt.length; i++) {
                        Field field = findField(superInt[i], name, declType);
                        if(field != null) {
                            resolvedCache[slot] = field;
                            return field;
                        }
                    }
                }
                // The walk stops once java.lang.Object has been searched.
                if(clazz.getName().equals("java.lang.Object")) break;
                clazz = clazz.getSuperclass();
                // An interface or primitive has no superclass. The walk then continues from the
                // class resolved from a fixed key.
                if(clazz == null) clazz = resolveClass(212947651569047L);
            }
            // Reaching here means no class or interface in the chain declares a field with that
            // name and exact type. The message names the declaring class, the type and the name.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ").append(declClass.getName()).append(' ').append(declType.getName()).append(' ').append(name);
            throw new RuntimeException(sb.toString());
        }
        return (Field)cached;
    }

    private double getDoubleFieldB(Object obj) {
        return doubleFieldB.getDouble(obj);
    }

    static void writeFloatFieldG(ReflectiveAccessor glPosition, Object obj, float value) {
        glPosition.setFloatFieldG(obj, value);
    }

    /**
     * Fills every slot before any key is resolved. Slot 1 gets both a resolved Class and a
     * nameTable entry, so resolveSlot returns at once and resolveClass returns int's Class object
     * without calling Class.forName.
     */
    private static void initNames() {
        resolvedCache[0] = "%-<";
        resolvedCache[1] = Integer.TYPE;
        nameTable[1] = "java/lang/Integer";
        resolvedCache[2] = "";
        resolvedCache[3] = "";
        resolvedCache[4] = "";
    }

    /**
     * intField is linked only above 13.
     */
    private void setIntField(Object obj, int value) {
        intField.setInt(obj, value);
    }

    static void writeFloatFieldA(ReflectiveAccessor glPosition, Object obj, float value) {
        glPosition.setFloatFieldA(obj, value);
    }

    /**
     * Reads objectFieldA, which is linked at every Config3 value.
     */
    public Object getObjectFieldA(Object obj) {
        return objectFieldA.getObject(obj);
    }

    static void writeIntField(ReflectiveAccessor glPosition, Object obj, int value) {
        glPosition.setIntField(obj, value);
    }

    /**
     * Loads the decoded name with Class.forName and caches the Class in the slot. Any failure,
     * such as ClassNotFoundException, becomes a RuntimeException that carries only its toString.
     */
    private static Class resolveClass(long encoded) {
        Object obj = null;
        int slot = resolveSlot(encoded);
        Object cached = resolvedCache[slot];
        Class resolvedClass;
        try {
            if(cached instanceof String) {
                resolvedClass = Class.forName(nameTable[slot]);
                resolvedCache[slot] = resolvedClass;
                return resolvedClass;
            }
        } catch(Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        // The key must name a class slot; a slot already holding a Field or Method fails this
        // cast.
        return (Class)cached;
    }

    private double getDoubleFieldA(Object obj) {
        return doubleFieldA.getDouble(obj);
    }

    /**
     * Returns the inverse of ready.
     */
    public static boolean isUninitialized() {
        boolean ready = isReady();
        try {
            return !ready;
        } catch(RenderException exception) {
            throw passThrough(exception);
        }
    }

    private float getFloatFieldG(Object obj) {
        return floatFieldG.getFloat(obj);
    }

    private void setFloatFieldA(Object obj, float value) {
        floatFieldA.setFloat(obj, value);
    }

    /**
     * Reads floatFieldB, which is null at Config3 values of 13 or below.
     */
    static float readFloatFieldB(ReflectiveAccessor jobject, Object obj) {
        return jobject.getFloatFieldB(obj);
    }

    /**
     * Despite its name, this reads floatFieldF.
     */
    private float getFloatFieldJ(Object obj) {
        return floatFieldF.getFloat(obj);
    }

    private void setDoubleFieldA(Object obj, double value) {
        doubleFieldA.setDouble(obj, value);
    }

    static void writeDoubleFieldC(ReflectiveAccessor glPosition, Object obj, double value) {
        glPosition.setDoubleFieldC(obj, value);
    }

    private float getFloatFieldH(Object obj) {
        return floatFieldH.getFloat(obj);
    }

    static float readFloatFieldA(ReflectiveAccessor jobject, Object obj) {
        return jobject.getFloatFieldA(obj);
    }

    /**
     * Checks methods declared directly on clazz, then recurses depth-first into its interfaces and
     * returns the first match. Superclasses are not searched here; resolveMethod walks those.
     */
    private static Method findMethod(Class clazz, String name, Class ret, int paramCount, Class[] params) {
        Method method = findDeclaredMethod(clazz, name, ret, paramCount, params);
        if(method != null) return method;
        Class[] superInt = clazz.getInterfaces();
        if(superInt != null) {
            for(int i = 0; i < superInt.length; i++) {
                method = findMethod(superInt[i], name, ret, paramCount, params);
                if(method != null) return method;
            }
        }
        return null;
    }

    /**
     * Returns its argument unchanged so callers can write throw passThrough(ex) and rethrow the
     * same RenderException.
     */
    private static RenderException passThrough(RenderException ex) {
        return ex;
    }

    static double readDoubleFieldA(ReflectiveAccessor jobject, Object obj) {
        return jobject.getDoubleFieldA(obj);
    }

    /**
     * Checks fields declared on clazz, then recurses depth-first through its interfaces.
     * Superclasses are left to resolveField's loop.
     */
    private static Field findField(Class clazz, String name, Class type) {
        Field field = findDeclaredField(clazz, name, type);
        if(field != null) return field;
        Class[] superInt = clazz.getInterfaces();
        if(superInt != null) {
            for(int i = 0; i < superInt.length; i++) {
                field = findField(superInt[i], name, type);
                if(field != null) return field;
            }
        }
        return null;
    }

    static float readFloatFieldH(ReflectiveAccessor jobject, Object obj) {
        return jobject.getFloatFieldH(obj);
    }

    /**
     * Needs intField, which is linked only above 13.
     */
    static int readIntField(ReflectiveAccessor jobject, Object obj) {
        return jobject.getIntField(obj);
    }

    static double readDoubleFieldC(ReflectiveAccessor jobject, Object obj) {
        return jobject.getDoubleFieldC(obj);
    }

    /**
     * Links members using thresholds of 13, 23 and 35 on Config3.getCachedValue(). Each
     * stringSiteN call produces the String that BaseLink's link methods take, from its own index
     * (2729 upward) and a shared key. Accessors outside the branches taken stay null.
     */
    public ReflectiveAccessor() {
        super(Constants.dB);
        // Everything in this block needs a value above 13.
        if (Config3.getCachedValue() > 13) {
            try {
                // From 23 on, floatFieldI is linked through fieldLinkIn against Constants.a0, and
                // objectFieldB uses a different string than below 23.
                if(Config3.getCachedValue() >= 23) {
                    floatFieldI = fieldLinkIn(Constants.a0, stringSite1(2730, 338606622115902L), FeatureFlags.c, Float.TYPE);
                    objectFieldB = fieldLinkTyped(stringSite2(2731, 338606622115902L), true, Constants.fM);
                } else objectFieldB = fieldLinkTyped(stringSite3(2732, 338606622115902L), true, Constants.fM);
            } catch(RenderException ex) {
                // Rethrows the same RenderException, so construction fails with it.
                throw passThrough(ex);
            }
            // These double, float, boolean and int accessors pass their primitive type explicitly,
            // and that type must match the target member's type.
            doubleFieldC = fieldLinkTyped(stringSite4(2733, 338606622115902L), true, Double.TYPE);
            doubleFieldA = fieldLinkTyped(stringSite5(2734, 338606622115902L), true, Double.TYPE);
            doubleFieldB = fieldLinkTyped(stringSite6(2735, 338606622115902L), true, Double.TYPE);
            floatFieldB = fieldLinkTyped(stringSite7(2736, 338606622115902L), true, Float.TYPE);
            floatFieldG = fieldLinkTyped(stringSite8(2737, 338606622115902L), true, Float.TYPE);
            booleanField = fieldLinkTyped(stringSite9(2738, 338606622115902L), true, Boolean.TYPE);
            intField = fieldLinkTyped(stringSite10(2739, 338606622115902L), true, Integer.TYPE);
            // stringMethod takes one String and voidMethodB takes none; both return void.
            stringMethod = methodLink(stringSite11(2740, 338606622115902L), true, Void.TYPE, new Class[] {String.class});
            voidMethodB = methodLink(stringSite12(2741, 338606622115902L), true, Void.TYPE, new Class[0]);
        }
        try {
            // voidMethodA is linked at every value, but the string it uses changes at 35.
            if(Config3.getCachedValue() >= 35) voidMethodA = methodLink(stringSite13(2742, 338606622115902L), true, Void.TYPE, new Class[0]);
            else voidMethodA = methodLink(stringSite14(2743, 338606622115902L), true, Void.TYPE, new Class[0]);
            // Left unset from version 35 on
            if(Config3.getCachedValue() < 23) floatPairMethod = methodLink(stringSite16(2745, 338606622115902L), true, Void.TYPE, String.class, Float.TYPE, Float.TYPE);
            else if(Config3.getCachedValue() < 35) floatPairMethod = methodLink(stringSite15(2744, 338606622115902L), true, Void.TYPE, Constants.aX, Float.TYPE, Float.TYPE);
        } catch(RenderException ex) {
            // The nested try simply rethrows the same RenderException again.
            try {
                throw passThrough(ex);
            } catch(RenderException ex2) {
                throw passThrough(ex2);
            }
        }
        // These float accessors are linked at every Config3 value, after the gated ones.
        floatFieldD = fieldLinkTyped(stringSite17(2746, 338606622115902L), true, Float.TYPE);
        floatFieldE = fieldLinkTyped(stringSite18(2747, 338606622115902L), true, Float.TYPE);
        floatFieldA = fieldLinkTyped(stringSite19(2748, 338606622115902L), true, Float.TYPE);
        floatFieldF = fieldLinkTyped(stringSite20(2749, 338606622115902L), true, Float.TYPE);
        floatFieldC = fieldLinkTyped(stringSite21(2750, 338606622115902L), true, Float.TYPE);
        floatFieldH = fieldLinkTyped(stringSite22(2751, 338606622115902L), true, Float.TYPE);
    }

    /**
     * Matches only fields declared directly on clazz, with the same name and the identical type,
     * so int and Integer differ. The first match in getDeclaredFields order is returned.
     */
    private static Field findDeclaredField(Class clazz, String name, Class type) {
        Field fields[] = clazz.getDeclaredFields();
        for(Field f : fields) {
            if(f.getName().equals(name) && f.getType() == type) return f;
        }
        return null;
    }

    private float getFloatFieldB(Object obj) {
        return floatFieldB.getFloat(obj);
    }

    private void setFloatFieldG(Object obj, float value) {
        floatFieldG.setFloat(obj, value);
    }

    static float readFloatFieldD(ReflectiveAccessor jobject, Object obj) {
        return jobject.getFloatFieldD(obj);
    }

    /**
     * Requires the same name, an identical return type and identical parameter types in order.
     * params must have at least paramCount entries. Inherited methods are not seen here.
     */
    private static Method findDeclaredMethod(Class clazz, String name, Class ret, int paramCount, Class[] params) {
        Method methods[] = clazz.getDeclaredMethods();
        for(Method m : methods) {
            if(m.getName().equals(name) && m.getReturnType() == ret) {
                Class[] paramTypes = m.getParameterTypes();
                if(paramTypes.length == paramCount) {
                    boolean match = true;
                    for(int i = 0; i < paramCount; i++) {
                        if(paramTypes[i] != params[i]) {
                            match = false;
                            break;
                        }
                    }
                    if(match) return m;
                }
            }
        }
        return null;
    }

    private static MethodHandle linkHandle(MethodHandles.Lookup caller, MutableCallSite callSite, String specialCall, MethodType type, long encoded) {
        // The first character of the site's tag string picks the access kind.
        char kind = specialCall.charAt(0);
        MethodHandle handle;
        Field f = null;
        Method m = null;
        try {
            // The tags '\u00d9', 'i', 'D' and 'v' select field access; any other tag selects a method
            if(kind != '\u00d9' && kind != 'i' && kind != 'D' && kind != 'v') {
                m = resolveMethod(encoded);
                Class methodClass = m.getDeclaringClass();
                String methodName = m.getName();
                Class retType = m.getReturnType();
                Class paramTypes[] = m.getParameterTypes();
                MethodType methodType = MethodType.methodType(retType, paramTypes);
                if(kind == '\u00d4') handle = caller.findVirtual(methodClass, methodName, methodType);
                else if(kind == 'd') handle = caller.findStatic(methodClass, methodName, methodType);
                else handle = caller.findSpecial(methodClass, methodName, methodType, methodClass);
            } else {
                f = resolveField(encoded);
                Class fieldClass = f.getDeclaringClass();
                String fieldName = f.getName();
                Class fieldType = f.getType();
                if(kind == '\u00d9') handle = caller.findGetter(fieldClass, fieldName, fieldType);
                else if(kind == 'i') handle = caller.findSetter(fieldClass, fieldName, fieldType);
                else if(kind == 'D') handle = caller.findStaticGetter(fieldClass, fieldName, fieldType);
                else handle = caller.findStaticSetter(fieldClass, fieldName, fieldType);
            }
            // The site type has one more parameter than the member needs: the trailing long key.
            // dropArguments adds an ignored long there so the handle fits the site. For a getter
            // of type (Object)R on a site of type (Object,long)R, arity is 1 and the long goes to
            // position 1.
            int arity = type.parameterCount() - 1;
            handle = MethodHandles.dropArguments(handle, arity, long.class);
            return handle;
        } catch(Exception ex) {
            StringBuilder message = new StringBuilder();
            // The message gives the exception class, the resolved member if there is one, and the
            // exception text.
            message.append(ex.getClass().getName()).append(" : ").append((f != null)? f.toString() : (m != null)? m.toString() : " null ").append(" : ").append(ex.toString());
            throw new RuntimeException(message.toString());
        }
    }

    static double readDoubleFieldB(ReflectiveAccessor jobject, Object obj) {
        return jobject.getDoubleFieldB(obj);
    }

    /**
     * Reads floatFieldF through getFloatFieldJ.
     */
    static float readFloatFieldF(ReflectiveAccessor jobject, Object obj) {
        return jobject.getFloatFieldJ(obj);
    }

    static float readFloatFieldC(ReflectiveAccessor jobject, Object obj) {
        return jobject.getFloatFieldC(obj);
    }

    static float readFloatFieldE(ReflectiveAccessor jobject, Object obj) {
        return jobject.getFloatFieldE(obj);
    }

    /**
     * Needs stringMethod, which is linked only above 13.
     */
    static void invokeStringMethod( ReflectiveAccessor obj, Object gl, String value) {
        obj.callStringMethod(gl, value);
    }

    private double getDoubleFieldC(Object obj) {
        return doubleFieldC.getDouble(obj);
    }

    static float readFloatFieldG(ReflectiveAccessor jobject, Object obj) {
        return jobject.getFloatFieldG(obj);
    }

    /**
     * Writes the static flag that isReady and isUninitialized read.
     */
    public static void setReady(boolean value) {
        ReflectiveAccessor.ready = value;
    }

    /**
     * Uses the same slot and separator scheme as resolveField. After the name come the
     * parameter-type keys and then the return-type key, each followed by a separator.
     */
    private static Method resolveMethod(long encoded) {
        int slot = resolveSlot(encoded);
        Object cached = resolvedCache[slot];
        if(cached instanceof String) {
            String raw = nameTable[slot];
            int s1 = raw.indexOf(8);
            int s2 = raw.indexOf(8, s1 + 1);
            Class declClass = resolveClass(Long.parseLong(raw.substring(0, s1), 36));
            String name = raw.substring(s1 + 1, s2);
            int count = -1;
            int pos = s2;
            // Counts the separators after the name. If the tail holds P1, P2 and R, each followed
            // by a separator, count is 3, which gives two parameters and R as the return type.
            do { count++; pos++; } while((pos = raw.indexOf(8, pos)) > -1);
            Class[] params = new Class[count - 1];
            Class ret = null;
            int cursor = s2 + 1;
            // Each segment is resolved into ret in turn, so after the loop ret holds the last one,
            // the return type, while the first count - 1 went into params.
            for(int i = 0; i < count; i++) {
                int end = raw.indexOf(8, cursor);
                ret = resolveClass(Long.parseLong(raw.substring(cursor, end), 36));
                if(i < params.length) params[i] = ret;
                cursor = end + 1;
            }
            Class clazz = declClass;
            // The first pass searches only the superclass chain, using declared methods at each
            // level.
            while(true) {
                Method result = findDeclaredMethod(clazz, name, ret, params.length, params);
                if(result != null) {
                    resolvedCache[slot] = result;
                    return result;
                }
                if(clazz.getName().equals("java.lang.Object")) break;
                clazz = clazz.getSuperclass();
                // For a class with no superclass, the fixed-key class is resolved and this pass
                // ends without searching it.
                if(clazz == null) {
                    clazz = resolveClass(212947651569047L);
                    break;
                }
            }
            // The second pass restarts at the declaring class and searches each level's interfaces
            // through findMethod, so methods on the class chain take priority over interface
            // methods.
            clazz = declClass;
            while(true) {
                Class[] superInt = clazz.getInterfaces();
                if(superInt != null) {
                    for(int i = 0; i < superInt.length; i++) {
                        Method result = findMethod(superInt[i], name, ret, params.length, params);
                        if(result != null) {
                            resolvedCache[slot] = result;
                            return result;
                        }
                    }
                }
                if(clazz.getName().equals("java.lang.Object")) break;
                clazz = clazz.getSuperclass();
                // Here a missing superclass continues the walk from the fixed-key class instead of
                // ending it.
                if(clazz == null) clazz = resolveClass(212947651569047L);
            }
            // No match was found; the message spells out the full signature that was sought.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(declClass.getName()).append(' ').append(ret.getName()).append(' ').append(name);
            sb.append('(');
            for(int i = 0; i < params.length; i++) {
                sb.append(params[i].getName());
                if(i + 1 < params.length) sb.append(", ");
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method)cached;
    }

    /**
     * The generic throws T is erased, so any Throwable, including checked ones, leaves unwrapped
     * while the compiler sees an unchecked call. The RuntimeException return type lets callers
     * write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T { throw (T)throwable; }

    /**
     * Each stringSiteN follows this pattern with its own cell. First use builds a call site from
     * bootstrapHandle0 with siteType and stores it through keep, or stores the LinkageError so
     * that every later call rethrows it. The site's target is then invoked exactly with (int,
     * long) to produce the String.
     */
    private static String stringSite0(int index, long key) { CallSiteLinkage local = CallSiteLinkage.cells.get(0); if(local == null) { try { local = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", siteType()), null); } catch(LinkageError error) { local = CallSiteLinkage.keep(0, null, error); } } try { return (String)((CallSite)local.get()).getTarget().invokeExact(index, key); } catch(Throwable thrown) { throw CallSiteLinkage.pass(thrown); } }

    /**
     * Looks up, once, a static method of this class with bootstrapType0's signature, which is
     * bootstrapCallSite's. A lookup failure is converted by failure and cached in cell 1, so every
     * call rethrows it.
     */
    private static MethodHandle bootstrapHandle0() { CallSiteLinkage retained = CallSiteLinkage.cells.get(1); if(retained == null) { try { retained = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ReflectiveAccessor.class, "", bootstrapType0()), null); } catch(ReflectiveOperationException failure) { retained = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(failure)); } catch(LinkageError failure) { retained = CallSiteLinkage.keep(1, null, failure); } } return(MethodHandle)retained.get(); }

    /**
     * (Lookup, String, MethodType) returning CallSite: the shape of a call-site bootstrap method.
     */
    private static MethodType bootstrapType0() {
        Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * (int, long) returning String, which is the exact type invokeExact uses in every stringSiteN.
     * Any mismatch throws WrongMethodTypeException.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = new Class<?>[2];
        parameters[0] = int.class;
        parameters[1] = long.class;
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Works like bootstrapHandle0 but uses cell 2 and bootstrapType1, which is invokeLinked's
     * signature.
     */
    private static MethodHandle bootstrapHandle1() { CallSiteLinkage retained = CallSiteLinkage.cells.get(2); if(retained == null) { try { retained = CallSiteLinkage.keep(2, MethodHandles.lookup().findStatic(ReflectiveAccessor.class, "", bootstrapType1()), null); } catch(ReflectiveOperationException failure) { retained = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(failure)); } catch(LinkageError failure) { retained = CallSiteLinkage.keep(2, null, failure); } } return(MethodHandle)retained.get(); }

    /**
     * Matches the handle that bootstrapCallSite binds: four fixed arguments plus the collected
     * Object[].
     */
    private static MethodType bootstrapType1() {
        Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Uses cell 3. From here on, each stringSite uses the cell numbered two above its suffix.
     */
    private static String stringSite1(int index, long key) { CallSiteLinkage local = CallSiteLinkage.cells.get(3); if(local == null) { try { local = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", siteType()), null); } catch(LinkageError error) { local = CallSiteLinkage.keep(3, null, error); } } try { return (String)((CallSite)local.get()).getTarget().invokeExact(index, key); } catch(Throwable thrown) { throw CallSiteLinkage.pass(thrown); } }

    private static String stringSite2(int index, long key) { CallSiteLinkage local = CallSiteLinkage.cells.get(4); if(local == null) { try { local = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", siteType()), null); } catch(LinkageError error) { local = CallSiteLinkage.keep(4, null, error); } } try { return (String)((CallSite)local.get()).getTarget().invokeExact(index, key); } catch(Throwable thrown) { throw CallSiteLinkage.pass(thrown); } }

    private static String stringSite3(int index, long key) { CallSiteLinkage local = CallSiteLinkage.cells.get(5); if(local == null) { try { local = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", siteType()), null); } catch(LinkageError error) { local = CallSiteLinkage.keep(5, null, error); } } try { return (String)((CallSite)local.get()).getTarget().invokeExact(index, key); } catch(Throwable thrown) { throw CallSiteLinkage.pass(thrown); } }

    private static String stringSite4(int index, long key) { CallSiteLinkage local = CallSiteLinkage.cells.get(6); if(local == null) { try { local = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", siteType()), null); } catch(LinkageError error) { local = CallSiteLinkage.keep(6, null, error); } } try { return (String)((CallSite)local.get()).getTarget().invokeExact(index, key); } catch(Throwable thrown) { throw CallSiteLinkage.pass(thrown); } }

    private static String stringSite5(int index, long key) { CallSiteLinkage local = CallSiteLinkage.cells.get(7); if(local == null) { try { local = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", siteType()), null); } catch(LinkageError error) { local = CallSiteLinkage.keep(7, null, error); } } try { return (String)((CallSite)local.get()).getTarget().invokeExact(index, key); } catch(Throwable thrown) { throw CallSiteLinkage.pass(thrown); } }

    private static String stringSite6(int index, long key) { CallSiteLinkage local = CallSiteLinkage.cells.get(8); if(local == null) { try { local = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", siteType()), null); } catch(LinkageError error) { local = CallSiteLinkage.keep(8, null, error); } } try { return (String)((CallSite)local.get()).getTarget().invokeExact(index, key); } catch(Throwable thrown) { throw CallSiteLinkage.pass(thrown); } }

    private static String stringSite7(int index, long key) { CallSiteLinkage local = CallSiteLinkage.cells.get(9); if(local == null) { try { local = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", siteType()), null); } catch(LinkageError error) { local = CallSiteLinkage.keep(9, null, error); } } try { return (String)((CallSite)local.get()).getTarget().invokeExact(index, key); } catch(Throwable thrown) { throw CallSiteLinkage.pass(thrown); } }

    private static String stringSite8(int index, long key) { CallSiteLinkage local = CallSiteLinkage.cells.get(10); if(local == null) { try { local = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", siteType()), null); } catch(LinkageError error) { local = CallSiteLinkage.keep(10, null, error); } } try { return (String)((CallSite)local.get()).getTarget().invokeExact(index, key); } catch(Throwable thrown) { throw CallSiteLinkage.pass(thrown); } }

    private static String stringSite9(int index, long key) { CallSiteLinkage local = CallSiteLinkage.cells.get(11); if(local == null) { try { local = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", siteType()), null); } catch(LinkageError error) { local = CallSiteLinkage.keep(11, null, error); } } try { return (String)((CallSite)local.get()).getTarget().invokeExact(index, key); } catch(Throwable thrown) { throw CallSiteLinkage.pass(thrown); } }

    private static String stringSite10(int index, long key) { CallSiteLinkage local = CallSiteLinkage.cells.get(12); if(local == null) { try { local = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", siteType()), null); } catch(LinkageError error) { local = CallSiteLinkage.keep(12, null, error); } } try { return (String)((CallSite)local.get()).getTarget().invokeExact(index, key); } catch(Throwable thrown) { throw CallSiteLinkage.pass(thrown); } }

    private static String stringSite11(int index, long key) { CallSiteLinkage local = CallSiteLinkage.cells.get(13); if(local == null) { try { local = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", siteType()), null); } catch(LinkageError error) { local = CallSiteLinkage.keep(13, null, error); } } try { return (String)((CallSite)local.get()).getTarget().invokeExact(index, key); } catch(Throwable thrown) { throw CallSiteLinkage.pass(thrown); } }

    private static String stringSite12(int index, long key) { CallSiteLinkage local = CallSiteLinkage.cells.get(14); if(local == null) { try { local = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", siteType()), null); } catch(LinkageError error) { local = CallSiteLinkage.keep(14, null, error); } } try { return (String)((CallSite)local.get()).getTarget().invokeExact(index, key); } catch(Throwable thrown) { throw CallSiteLinkage.pass(thrown); } }

    private static String stringSite13(int index, long key) { CallSiteLinkage local = CallSiteLinkage.cells.get(15); if(local == null) { try { local = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", siteType()), null); } catch(LinkageError error) { local = CallSiteLinkage.keep(15, null, error); } } try { return (String)((CallSite)local.get()).getTarget().invokeExact(index, key); } catch(Throwable thrown) { throw CallSiteLinkage.pass(thrown); } }

    private static String stringSite14(int index, long key) { CallSiteLinkage local = CallSiteLinkage.cells.get(16); if(local == null) { try { local = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", siteType()), null); } catch(LinkageError error) { local = CallSiteLinkage.keep(16, null, error); } } try { return (String)((CallSite)local.get()).getTarget().invokeExact(index, key); } catch(Throwable thrown) { throw CallSiteLinkage.pass(thrown); } }

    private static String stringSite15(int index, long key) { CallSiteLinkage local = CallSiteLinkage.cells.get(17); if(local == null) { try { local = CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", siteType()), null); } catch(LinkageError error) { local = CallSiteLinkage.keep(17, null, error); } } try { return (String)((CallSite)local.get()).getTarget().invokeExact(index, key); } catch(Throwable thrown) { throw CallSiteLinkage.pass(thrown); } }

    private static String stringSite16(int index, long key) { CallSiteLinkage local = CallSiteLinkage.cells.get(18); if(local == null) { try { local = CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", siteType()), null); } catch(LinkageError error) { local = CallSiteLinkage.keep(18, null, error); } } try { return (String)((CallSite)local.get()).getTarget().invokeExact(index, key); } catch(Throwable thrown) { throw CallSiteLinkage.pass(thrown); } }

    private static String stringSite17(int index, long key) { CallSiteLinkage local = CallSiteLinkage.cells.get(19); if(local == null) { try { local = CallSiteLinkage.keep(19, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", siteType()), null); } catch(LinkageError error) { local = CallSiteLinkage.keep(19, null, error); } } try { return (String)((CallSite)local.get()).getTarget().invokeExact(index, key); } catch(Throwable thrown) { throw CallSiteLinkage.pass(thrown); } }

    private static String stringSite18(int index, long key) { CallSiteLinkage local = CallSiteLinkage.cells.get(20); if(local == null) { try { local = CallSiteLinkage.keep(20, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", siteType()), null); } catch(LinkageError error) { local = CallSiteLinkage.keep(20, null, error); } } try { return (String)((CallSite)local.get()).getTarget().invokeExact(index, key); } catch(Throwable thrown) { throw CallSiteLinkage.pass(thrown); } }

    private static String stringSite19(int index, long key) { CallSiteLinkage local = CallSiteLinkage.cells.get(21); if(local == null) { try { local = CallSiteLinkage.keep(21, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", siteType()), null); } catch(LinkageError error) { local = CallSiteLinkage.keep(21, null, error); } } try { return (String)((CallSite)local.get()).getTarget().invokeExact(index, key); } catch(Throwable thrown) { throw CallSiteLinkage.pass(thrown); } }

    private static String stringSite20(int index, long key) { CallSiteLinkage local = CallSiteLinkage.cells.get(22); if(local == null) { try { local = CallSiteLinkage.keep(22, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", siteType()), null); } catch(LinkageError error) { local = CallSiteLinkage.keep(22, null, error); } } try { return (String)((CallSite)local.get()).getTarget().invokeExact(index, key); } catch(Throwable thrown) { throw CallSiteLinkage.pass(thrown); } }

    private static String stringSite21(int index, long key) { CallSiteLinkage local = CallSiteLinkage.cells.get(23); if(local == null) { try { local = CallSiteLinkage.keep(23, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", siteType()), null); } catch(LinkageError error) { local = CallSiteLinkage.keep(23, null, error); } } try { return (String)((CallSite)local.get()).getTarget().invokeExact(index, key); } catch(Throwable thrown) { throw CallSiteLinkage.pass(thrown); } }

    private static String stringSite22(int index, long key) { CallSiteLinkage local = CallSiteLinkage.cells.get(24); if(local == null) { try { local = CallSiteLinkage.keep(24, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", siteType()), null); } catch(LinkageError error) { local = CallSiteLinkage.keep(24, null, error); } } try { return (String)((CallSite)local.get()).getTarget().invokeExact(index, key); } catch(Throwable thrown) { throw CallSiteLinkage.pass(thrown); } }

    /**
     * Holds one entry per cell in a 25-slot array: 0 and 3 to 24 for the stringSite call sites,
     * and 1 and 2 for the bootstrap handles. Each entry holds either a value or the LinkageError
     * raised while making it.
     */
    private static final class CallSiteLinkage { static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(25); final Object value; final LinkageError error;

    CallSiteLinkage(Object value, LinkageError error) { this.value = value; this.error = error; }

    /**
     * compareAndSet fills only an empty cell. When threads race, all of them get back the first
     * stored entry and any later attempt is dropped.
     */
    static CallSiteLinkage keep(int index, Object value, LinkageError error) { cells.compareAndSet(index, null, new CallSiteLinkage(value, error)); return cells.get(index); }

    /**
     * A cached failure is rethrown on every access rather than retried.
     */
    Object get() { if(this.error != null) { throw this.error; } return this.value; }

    /**
     * Runs the bootstrap with lookup, name and type, then checks that the result is a CallSite
     * whose target type equals the requested type in args[2]. Errors pass through, and any other
     * throwable is wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... args) { try { Object value = bootstrap.invokeWithArguments(args); if(!(value instanceof CallSite)) { throw new ClassCastException(); } if(!((CallSite)value).getTarget().type().equals(args[2])) { throw new WrongMethodTypeException(); } return value; } catch(Error error) { throw error; } catch(Throwable throwable) { throw new BootstrapMethodError(throwable); } }

    /**
     * Requires a bootstrap whose first parameter is a Lookup and that takes at least two
     * parameters. The result goes through an identity handle for the class in args[2], which
     * converts it to that type or throws.
     */
    static Object constant(MethodHandle bootstrap, Object... args) { try { if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) { throw new BootstrapMethodError(); } return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args)); } catch(Error error) { throw error; } catch(Throwable throwable) { throw new BootstrapMethodError(throwable); } }

    /**
     * Turns a reflective lookup exception into the matching LinkageError. A LinkageError cause is
     * returned as it is. IllegalAccessException, NoSuchMethodException and NoSuchFieldException
     * map to their Error forms and anything else to IncompatibleClassChangeError, with the
     * original cause attached.
     */
    static LinkageError failure(ReflectiveOperationException failure) { if(failure.getCause() instanceof LinkageError) { return(LinkageError)failure.getCause(); } LinkageError failure2 = new IncompatibleClassChangeError(failure.getMessage()); if(failure instanceof IllegalAccessException) { failure2 = new IllegalAccessError(failure.getMessage()); } if(failure instanceof NoSuchMethodException) { failure2 = new NoSuchMethodError(failure.getMessage()); } if(failure instanceof NoSuchFieldException) { failure2 = new NoSuchFieldError(failure.getMessage()); } failure2.initCause((failure.getCause() == null) ? failure : failure.getCause()); return failure2; }

    /**
     * Works like rethrow: it throws any Throwable unchecked so the failure reaches the caller
     * unwrapped.
     */
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T { throw (T)throwable; } }

}
