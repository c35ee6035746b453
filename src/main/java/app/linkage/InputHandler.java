/*
 * Handles key and mouse press events by passing the key code to the listener list, which holds
 * only defaultListener, and cancelling the event when a listener matches. It also builds and
 * exposes a set of BooleanSetting, ChoiceGroup and OptionItem options, and reload() fills them
 * from SettingsData fetched through ServiceHub's session for Endpoint.ONLINE. The text arguments
 * given to those options come from per-index cached call sites kept in CallSiteLinkage. Member
 * references are resolved from encoded entries in the parallel objectCache and stringCache arrays
 * through decodeIndex, resolveClass, resolveField, resolveMethod and resolveHandle, and each slot
 * is resolved once and then holds the result. The static initializer must fill both caches before
 * any resolver runs.
 */
package app.linkage;

import app.AccountResult;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.stream.Stream;

public class InputHandler {
    
    private final OptionItem primaryKey;
    private final BooleanSetting enabledOption;
    private final BooleanSetting muteOption;
    private final OptionItem defaultKey;
    private final ChoiceGroup rangeOption;
    private final BooleanSetting glowOption;
    private final BooleanSetting timerOption;
    private final ItemSet extraListener;
    /**
     * Static and shared by every instance; only read and written through getConfigName and
     * setConfigName.
     */
    private static String configName;
    /**
     * Created once per instance and only handed out through getStateStore; nothing else in this
     * class reads or writes it.
     */
    private final StateStore stateStore = new StateStore();
    private final BooleanSetting scaleOption;
    private final OptionItem secondaryKey;
    private final OptionItem altKey;
    /**
     * Decoded text for each slot, at the same index as objectCache; a null entry means decodeIndex
     * has not yet decoded that slot.
     */
    private static final String[] stringCache;
    /**
     * Null until getSession creates a default object or reload assigns one; reload reads its
     * values into the options, so it must be non-null once reload gets past the fetch stage.
     */
    private SettingsData session;
    private final OptionItem alternateKey;
    /**
     * Set by reload: true when the fetch stage threw and the session was reset to defaults, which
     * also stops reload from registering the refresh hook on onlineSettings.
     */
    private boolean loadFailed;
    private final ItemSet defaultListener;
    private final BooleanSetting onlineSettings;
    private final BooleanSetting soundOption;
    private final ChoiceGroup bindingGroup;
    /**
     * Per slot, either an encoded String that still needs resolving or the resolved Class, Field
     * or Method; every resolver uses "instanceof String" as its test for an unresolved slot.
     */
    private static final Object[] objectCache;
    /**
     * Fixed-size list built by Arrays.asList with defaultListener as its only element, so
     * extraListener is never consulted by onKeyInput or onMouseInput.
     */
    private final List<ItemSet> listeners;
    private final BooleanSetting sizeOption;
    
    public OptionItem getDefaultKey() {
        return this.defaultKey;
    }
    
    public BooleanSetting getScaleOption() {
        return this.scaleOption;
    }
    
    private static void initCaches() {
        // Fills all five slots; slot 1 is stored already resolved, as the Class for int with its
        // text set in stringCache, so decodeIndex returns at once for it and resolveClass returns
        // the Class without calling Class.forName.
        final Object[] arrayOfObject = objectCache;
        arrayOfObject[0] = "";
        arrayOfObject[1] = Integer.TYPE;
        stringCache[1] = "java/lang/Integer";
        // Slots 0, 2, 3 and 4 hold String entries, which the resolvers treat as not yet resolved.
        arrayOfObject[2] = "";
        arrayOfObject[3] = "";
        arrayOfObject[4] = "";
    }
    
    public static String getConfigName() {
        return InputHandler.configName;
    }
    
    private static Method findDeclaredMethod(final Class paramClass, final String paramString, final Class paramClass2, final int paramInt, final Class[] paramArrayOfClass) {
        // Looks only at methods declared directly on the class, not inherited ones; the caller
        // walks superclasses and interfaces itself.
        for (final Method method : paramClass.getDeclaredMethods()) {
            // Return type and each parameter type must be the identical Class object, so a method
            // taking a subtype or supertype of a requested type never matches.
            if (method.getName().equals(paramString) && method.getReturnType() == paramClass2) {
                final Class[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == paramInt) {
                    boolean matches = true;
                    // paramArrayOfClass must have at least paramInt entries, since it is indexed
                    // up to paramInt - 1 once the declared count matches.
                    for (int j = 0; j < paramInt; ++j) {
                        if (parameterTypes[j] != paramArrayOfClass[j]) {
                            matches = false;
                            break;
                        }
                    }
                    // The first match in getDeclaredMethods order is returned; null means no
                    // declared method has this exact name and signature.
                    if (matches) {
                        return method;
                    }
                }
            }
        }
        return null;
    }
    
    public OptionItem getAltKey() {
        return this.altKey;
    }
    
    private static CallSite bootstrapCallSite(final MethodHandles.Lookup paramLookup, final String paramString, final MethodType paramMethodType) {
        // The returned site starts with a target that links itself on first use; the site's own
        // type is kept so the target can be cast back to it.
        final MutableCallSite mutableCallSite = new MutableCallSite(paramMethodType);
        try {
            // asCollector packs every call argument into one Object[], insertArguments binds
            // lookup, site, name and type in front of it, and explicitCastArguments adapts the
            // Object result and argument types to the site's type, giving a handle with the shape
            // of bootstrapAccessor.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandle().asCollector(Object[].class, paramMethodType.parameterCount()), 0, new Object[] { paramLookup, mutableCallSite, paramString, paramMethodType }), paramMethodType));
        }
        catch (Exception e) {
            // Any failure while building the initial target is rethrown with the site name and
            // type appended so the failing site can be identified.
            throw new RuntimeException("" + " : " + paramString + " : " + paramMethodType.toString(), e);
        }
        return mutableCallSite;
    }
    
    // Entry format: owner class key, '\b', field name, '\b', field type key (keys in base 36).
    private static Field resolveField(final long paramLong) {
        // Decodes the slot's text in place first, so stringCache[i] is readable before it is
        // parsed; the key must select a slot from 0 to 4.
        int i = decodeIndex(paramLong);
        Object object = objectCache[i];
        // Only an unresolved slot is parsed; a slot already holding a Field skips to the final
        // return, so each field is looked up at most once.
        if (object instanceof String) {
            final String str = stringCache[i];
            int j = str.indexOf('\b');
            // Owner and type keys are base 36 text; each is resolved through resolveClass, which
            // caches the Class in its own slot.
            Class clazz = resolveClass(Long.parseLong(str.substring(0, j), 36));
            int k = str.indexOf('\b', ++j);
            String str1 = str.substring(j, k);
            ++k;
            Class clazz1 = resolveClass(Long.parseLong(str.substring(k), 36));
            Class clazz2 = clazz;
            // At each level the class's own declared fields are checked, then each direct
            // interface with its superinterfaces, then the walk moves to the superclass.
            while (true) {
                final Field field = findDeclaredField(clazz2, str1, clazz1);
                if (field != null) {
                    // Storing the Field back into objectCache turns the slot into a resolved one
                    // for every later call.
                    return (Field)(objectCache[i] = field);
                }
                final Class[] arrayOfClass = clazz2.getInterfaces();
                if (arrayOfClass != null) {
                    for (int n = 0; n < arrayOfClass.length; ++n) {
                        final Field field2 = findFieldInHierarchy(arrayOfClass[n], str1, clazz1);
                        if (field2 != null) {
                            return (Field)(objectCache[i] = field2);
                        }
                    }
                }
                // The level whose class is named java.lang.Object is the last one checked before
                // the search gives up.
                if (clazz2.getName().equals("java.lang.Object")) {
                    break;
                }
                clazz2 = clazz2.getSuperclass();
                // getSuperclass returns null for an interface or a primitive type; the walk then
                // continues from the class resolved from a fixed key instead of stopping.
                if (clazz2 == null) {
                    clazz2 = resolveClass(279888814640302L);
                }
            }
            // Reached only when no level matched; the message lists owner class, field type and
            // field name.
            final StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("NoSuchFieldException in ").append(clazz.getName()).append(' ').append(clazz1.getName()).append(' ').append(str1);
            throw new RuntimeException(stringBuffer.toString());
        }
        // Slot already resolved by an earlier call, so the cached Field is returned without
        // parsing.
        return (Field)object;
    }
    
    public ChoiceGroup getBindingGroup() {
        return this.bindingGroup;
    }
    
    public ItemSet getDefaultListener() {
        return this.defaultListener;
    }
    
    public SettingsData getSession() {
        if (this.session == null) {
            final SettingsData settings = new SettingsData();
            settings.loadDefaults();
            this.session = settings;
        }
        return this.session;
    }
    
    private static Class resolveClass(final long paramLong) {
        // decodeIndex leaves the slot's decoded text in stringCache[i], which is what
        // Class.forName receives below.
        final int i = decodeIndex(paramLong);
        final Object object = objectCache[i];
        try {
            if (object instanceof String) {
                // Class.forName loads and links the class; the result is cached so later calls
                // return it directly.
                final Class clazz = Class.forName(stringCache[i]);
                return (Class)(objectCache[i] = clazz);
            }
        }
        catch (Exception exception) {
            // Checked failures such as ClassNotFoundException become a RuntimeException carrying
            // only the original's toString text.
            throw new RuntimeException(exception.toString());
        }
        return (Class)object;
    }
    
    // Decodes the cached entry in place: the key selects the slot and a 6-value XOR mask.
    private static int decodeIndex(final long paramLong) {
        // The top 18 bits of the key select the slot; with five slots the value must be 0 to 4.
        final int i = (int)(paramLong >>> 46);
        // A slot that already has decoded text returns at once, so a slot's text is decoded at
        // most once.
        if (stringCache[i] != null) {
            return i;
        }
        final Object object = objectCache[i];
        // A slot holding a resolved Class, Field or Method has no text to decode.
        if (!(object instanceof String)) {
            return i;
        }
        // Bits 42 to 47 of the key select one of 64 offsets from the table below.
        final int j = (int)(paramLong >>> 42 & 0x3FL);
        int k = 0;
        // Each 6-bit value from 0 to 62 has its own case and 63 falls to the default, so every
        // possible value gets an offset.
        switch (j) {
            case 0: {
                k = 3;
                break;
            }
            case 1: {
                k = 26;
                break;
            }
            case 2: {
                k = 17;
                break;
            }
            case 3: {
                k = 16;
                break;
            }
            case 4: {
                k = 34;
                break;
            }
            case 5: {
                k = 31;
                break;
            }
            case 6: {
                k = 19;
                break;
            }
            case 7: {
                k = 13;
                break;
            }
            case 8: {
                k = 24;
                break;
            }
            case 9: {
                k = 56;
                break;
            }
            case 10: {
                k = 45;
                break;
            }
            case 11: {
                k = 25;
                break;
            }
            case 12: {
                k = 21;
                break;
            }
            case 13: {
                k = 41;
                break;
            }
            case 14: {
                k = 40;
                break;
            }
            case 15: {
                k = 54;
                break;
            }
            case 16: {
                k = 28;
                break;
            }
            case 17: {
                k = 62;
                break;
            }
            case 18: {
                k = 53;
                break;
            }
            case 19: {
                k = 18;
                break;
            }
            case 20: {
                k = 39;
                break;
            }
            case 21: {
                k = 7;
                break;
            }
            case 22: {
                k = 22;
                break;
            }
            case 23: {
                k = 55;
                break;
            }
            case 24: {
                k = 11;
                break;
            }
            case 25: {
                k = 52;
                break;
            }
            case 26: {
                k = 42;
                break;
            }
            case 27: {
                k = 32;
                break;
            }
            case 28: {
                k = 2;
                break;
            }
            case 29: {
                k = 5;
                break;
            }
            case 30: {
                k = 36;
                break;
            }
            case 31: {
                k = 30;
                break;
            }
            case 32: {
                k = 61;
                break;
            }
            case 33: {
                k = 58;
                break;
            }
            case 34: {
                k = 63;
                break;
            }
            case 35: {
                k = 37;
                break;
            }
            case 36: {
                k = 4;
                break;
            }
            case 37: {
                k = 10;
                break;
            }
            case 38: {
                k = 33;
                break;
            }
            case 39: {
                k = 50;
                break;
            }
            case 40: {
                k = 47;
                break;
            }
            case 41: {
                k = 23;
                break;
            }
            case 42: {
                k = 44;
                break;
            }
            case 43: {
                k = 6;
                break;
            }
            case 44: {
                k = 49;
                break;
            }
            case 45: {
                k = 35;
                break;
            }
            case 46: {
                k = 15;
                break;
            }
            case 47: {
                k = 0;
                break;
            }
            case 48: {
                k = 27;
                break;
            }
            case 49: {
                k = 51;
                break;
            }
            case 50: {
                k = 8;
                break;
            }
            case 51: {
                k = 38;
                break;
            }
            case 52: {
                k = 48;
                break;
            }
            case 53: {
                k = 57;
                break;
            }
            case 54: {
                k = 20;
                break;
            }
            case 55: {
                k = 46;
                break;
            }
            case 56: {
                k = 29;
                break;
            }
            case 57: {
                k = 43;
                break;
            }
            case 58: {
                k = 12;
                break;
            }
            case 59: {
                k = 1;
                break;
            }
            case 60: {
                k = 9;
                break;
            }
            case 61: {
                k = 14;
                break;
            }
            case 62: {
                k = 59;
                break;
            }
            default: {
                k = 60;
                break;
            }
        }
        final int m = k;
        // Builds a six-entry mask from the low 42 bits, one 7-bit group per entry.
        final int[] arrayOfInt = new int[6];
        for (int n = 0; n < 6; ++n) {
            // Entry n reads bits 7*(5-n) upward, so entry 0 uses bits 35 to 41 and entry 5 uses
            // bits 0 to 6; subtracting the offset and adding 128 when negative keeps each entry in
            // 0 to 127, so a group of 5 with offset 3 gives 2 and a group of 1 with offset 3 gives
            // 126.
            int i2 = (int)(paramLong >>> 7 * (5 - n) & 0x7FL) - m;
            if (i2 < 0) {
                i2 += 128;
            }
            arrayOfInt[n] = i2;
        }
        final String str = (String)object;
        final char[] arrayOfChar = str.toCharArray();
        // Character n is XORed with mask entry n mod 6, so characters 0 and 6 share entry 0.
        for (int n = 0; n < arrayOfChar.length; ++n) {
            final int i2 = arrayOfInt[n % arrayOfInt.length];
            // A zero mask entry ends decoding at that character, leaving it and every later
            // character as stored.
            if (i2 == 0) {
                break;
            }
            arrayOfChar[n] ^= i2;
        }
        // Only stringCache receives the decoded text; objectCache keeps the String so the
        // resolvers still see the slot as unresolved and go on to resolve it.
        stringCache[i] = new String(arrayOfChar);
        return i;
    }
    
    public void onMouseInput(final MouseButtonEvent paramMouseButtonEvent) {
        try {
            // Only presses are handled; releases pass through untouched.
            if (paramMouseButtonEvent.getButtonState()) {
                // mouse buttons are bound as key codes shifted by -100
                final int i = -100 + paramMouseButtonEvent.getButton();
                // Every listener is checked even after the event is cancelled, so each listener's
                // allMatch runs on every press.
                for (final ItemSet itemSet : this.listeners) {
                    if (itemSet.allMatch(i)) {
                        // Cancelling is the only effect here; the event is marked once any
                        // listener matches.
                        paramMouseButtonEvent.setCanceled(true);
                    }
                }
            }
        }
        catch (Throwable throwable) {
            // rethrow passes any throwable out unchanged, including checked ones, without
            // wrapping.
            throw rethrow(throwable);
        }
    }
    
    public BooleanSetting getSizeOption() {
        return this.sizeOption;
    }
    
    public BooleanSetting getGlowOption() {
        return this.glowOption;
    }
    
    public void onKeyInput(final KeyEvent paramKeyEvent) {
        try {
            // Non-positive key codes are ignored, which keeps key handling apart from mouse codes:
            // with the -100 shift, button 0 becomes -100 and button 1 becomes -99, so any button
            // below 100 can never reach this path.
            if (paramKeyEvent.getKey() <= 0) {
                return;
            }
            // Only key-down events count; releases are ignored.
            if (!paramKeyEvent.isDown()) {
                return;
            }
            // Keys are ignored while Settings reports an open screen, so typing into a screen
            // never triggers or cancels on a binding.
            if (Settings.getInstance().getCurrentScreen() != null) {
                return;
            }
            // Same matching as onMouseInput, but with the raw positive key code.
            for (final ItemSet itemSet : this.listeners) {
                if (itemSet.allMatch(paramKeyEvent.getKey())) {
                    paramKeyEvent.setCanceled(true);
                }
            }
        }
        catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }
    
    private static Method findMethodInHierarchy(final Class paramClass, final String paramString, final Class paramClass2, final int paramInt, final Class[] paramArrayOfClass) {
        // Checks the class's own declared methods first, then recurses depth-first into each
        // superinterface in getInterfaces order.
        final Method method = findDeclaredMethod(paramClass, paramString, paramClass2, paramInt, paramArrayOfClass);
        if (method != null) {
            return method;
        }
        // Superclasses are not walked here; resolveMethod does that itself and calls this only for
        // interfaces.
        final Class[] arrayOfClass = paramClass.getInterfaces();
        if (arrayOfClass != null) {
            for (int i = 0; i < arrayOfClass.length; ++i) {
                final Method method2 = findMethodInHierarchy(arrayOfClass[i], paramString, paramClass2, paramInt, paramArrayOfClass);
                if (method2 != null) {
                    return method2;
                }
            }
        }
        return null;
    }
    
    public InputHandler() {
        // Each text argument comes from its own decodeStringN method, each backed by a separate
        // CallSiteLinkage cell, so the first construction links those call sites and later
        // constructions reuse them.
        this.enabledOption = BooleanSetting.create(null, decodeString0(10025, 336160734836285L), true, decodeString1(10026, 336160734836285L));
        this.sizeOption = BooleanSetting.create(null, decodeString2(10027, 336160734836285L), true, decodeString3(10028, 336160734836285L));
        this.onlineSettings = BooleanSetting.create(null, decodeString4(10029, 336160734836285L), true, decodeString5(10030, 336160734836285L));
        this.timerOption = BooleanSetting.create(null, decodeString6(10031, 336160734836285L), true, decodeString7(10032, 336160734836285L));
        // IdleHandler receives this while the constructor is still running, so every field
        // assigned after this line is still null at that moment.
        this.defaultListener = new IdleHandler(this);
        // defaultKey and alternateKey must exist before rangeOption, which is built from them on
        // the next lines.
        this.defaultKey = new OptionItem(decodeString8(10033, 336160734836285L));
        this.alternateKey = new OptionItem(decodeString9(10034, 336160734836285L));
        this.rangeOption = ChoiceGroup.create(null, decodeString10(10035, 336160734836285L), this.alternateKey, this.alternateKey, this.defaultKey);
        this.soundOption = BooleanSetting.create(null, decodeString11(10036, 336160734836285L), true, decodeString12(10037, 336160734836285L));
        // primaryKey, altKey and secondaryKey must exist before bindingGroup, which takes them as
        // arguments.
        this.primaryKey = new OptionItem(decodeString13(10038, 336160734836285L));
        this.altKey = new OptionItem(decodeString14(10039, 336160734836285L));
        this.secondaryKey = new OptionItem(decodeString15(10040, 336160734836285L));
        this.bindingGroup = ChoiceGroup.create(null, decodeString16(10041, 336160734836285L), this.primaryKey, this.primaryKey, this.altKey, this.secondaryKey);
        this.muteOption = BooleanSetting.create(null, decodeString17(10042, 336160734836285L), true, decodeString18(10043, 336160734836285L));
        this.scaleOption = BooleanSetting.create(null, decodeString19(10044, 336160734836285L), true, decodeString20(10045, 336160734836285L));
        this.glowOption = BooleanSetting.create(null, decodeString21(10046, 336160734836285L), true, decodeString22(10047, 336160734836285L));
        // QuietHandler also receives the partly built instance; only listeners, loadFailed and the
        // earlier fields are set after it.
        this.extraListener = new QuietHandler(this);
        // Only defaultListener is registered for input; extraListener is reachable only through
        // getExtraListener and reload.
        this.listeners = Arrays.asList(this.defaultListener);
        this.loadFailed = false;
    }
    
    public static void setConfigName(final String configName) {
        InputHandler.configName = configName;
    }
    
    private static Exception wrapException(final Exception ex) {
        // Returns its argument unchanged, so "throw wrapException(ex)" rethrows the same exception
        // object.
        return ex;
    }
    
    public BooleanSetting getTimerOption() {
        return this.timerOption;
    }
    
    public OptionItem getAlternateKey() {
        return this.alternateKey;
    }
    
    // Entry format: owner class key, '\b', method name, '\b', parameter type keys..., return type key, each ending in '\b'.
    private static Method resolveMethod(final long paramLong) {
        // Decodes the slot so its text can be parsed; a resolved slot skips straight to the final
        // return.
        int i = decodeIndex(paramLong);
        Object object = objectCache[i];
        if (object instanceof String) {
            final String str = stringCache[i];
            int j = str.indexOf('\b');
            final Class clazz = resolveClass(Long.parseLong(str.substring(0, j), 36));
            final int k = j + 1;
            j = str.indexOf('\b', k);
            final String str2 = str.substring(k, j);
            final int m = j + 1;
            int n = -1;
            int i2 = j;
            // Counts the separators after the method name: an entry with two parameter keys and a
            // return key has three terminated keys, so n ends at 3.
            do {
                ++n;
                ++i2;
            } while ((i2 = str.indexOf('\b', i2)) > -1);
            // The last key is the return type, so the parameter count is one less; with three keys
            // that gives two parameters.
            final int j2 = n - 1;
            n = j2;
            final Class[] arrayOfClass = new Class[n];
            Class clazz2 = null;
            int i3 = 0;
            i2 = m;
            // Reads n + 1 keys in order; the first n fill the parameter array and the last one
            // stays in clazz2 as the return type, so with no parameters only the return key is
            // read.
            while (i3 < n + 1) {
                final int i4 = str.indexOf('\b', i2);
                clazz2 = resolveClass(Long.parseLong(str.substring(i2, i4), 36));
                if (i3 < n) {
                    arrayOfClass[i3] = clazz2;
                }
                i2 = i4 + 1;
                ++i3;
            }
            Class clazz3 = clazz;
            // First pass walks the superclass chain checking only declared methods, so a class
            // method anywhere in the chain wins over any interface method.
            while (true) {
                final Method method = findDeclaredMethod(clazz3, str2, clazz2, n, arrayOfClass);
                if (method != null) {
                    // Caching the Method marks the slot resolved for every later call.
                    return (Method)(objectCache[i] = method);
                }
                if (clazz3.getName().equals("java.lang.Object")) {
                    break;
                }
                clazz3 = clazz3.getSuperclass();
                // A null superclass means the owner was an interface; this pass then ends.
                if (clazz3 == null) {
                    clazz3 = resolveClass(279888814640302L);
                    break;
                }
            }
            // Second pass starts again from the owner and at each level searches the direct
            // interfaces and their superinterfaces.
            Class clazz4 = clazz;
            while (true) {
                final Class[] arrayOfClass2 = clazz4.getInterfaces();
                if (arrayOfClass2 != null) {
                    for (int i5 = 0; i5 < arrayOfClass2.length; ++i5) {
                        final Method method2 = findMethodInHierarchy(arrayOfClass2[i5], str2, clazz2, n, arrayOfClass);
                        if (method2 != null) {
                            return (Method)(objectCache[i] = method2);
                        }
                    }
                }
                if (clazz4.getName().equals("java.lang.Object")) {
                    break;
                }
                clazz4 = clazz4.getSuperclass();
                // As in resolveField, a null superclass is replaced by the class resolved from a
                // fixed key and the walk goes on.
                if (clazz4 == null) {
                    clazz4 = resolveClass(279888814640302L);
                }
            }
            // Reached only when both passes fail; the message lists owner, return type, name and
            // the comma-separated parameter types.
            final StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("NoSuchMethodException in ").append(clazz.getName()).append(' ').append(clazz2.getName()).append(' ').append(str2).append('(');
            int i6 = 0;
            while (i6 < n) {
                stringBuffer.append(arrayOfClass[i6].getName());
                ++i6;
                if (i6 < n) {
                    stringBuffer.append(", ");
                }
            }
            stringBuffer.append(')');
            throw new RuntimeException(stringBuffer.toString());
        }
        return (Method)object;
    }
    
    public OptionItem getPrimaryKey() {
        return this.primaryKey;
    }
    
    private static Field findFieldInHierarchy(final Class paramClass, final String paramString, final Class paramClass2) {
        // Same order as findMethodInHierarchy: the interface's own fields first, then its
        // superinterfaces depth-first.
        final Field field = findDeclaredField(paramClass, paramString, paramClass2);
        if (field != null) {
            return field;
        }
        final Class[] arrayOfClass = paramClass.getInterfaces();
        if (arrayOfClass != null) {
            for (int i = 0; i < arrayOfClass.length; ++i) {
                final Field field2 = findFieldInHierarchy(arrayOfClass[i], paramString, paramClass2);
                if (field2 != null) {
                    return field2;
                }
            }
        }
        return null;
    }
    
    public OptionItem getSecondaryKey() {
        return this.secondaryKey;
    }
    
    // The first character of the call site name selects the kind of member handle to build.
    private static MethodHandle resolveHandle(final MethodHandles.Lookup paramLookup, final MutableCallSite paramMutableCallSite, final String paramString, final MethodType paramMethodType, final long paramLong) {
        // An empty name would throw StringIndexOutOfBoundsException here, which the catch below
        // turns into a RuntimeException.
        final char c = paramString.charAt(0);
        Object object = null;
        Field field = null;
        Method method = null;
        try {
            // Four characters select field access: 'é' instance getter, 's' instance setter, 'X'
            // static getter and 'ê' static setter; every other character builds a method handle.
            if (c == 'é' || c == 's' || c == 'X' || c == 'ê') {
                field = resolveField(paramLong);
                // Declaring class, name and type come from the resolved Field, so the lookup
                // targets the class that actually declares it, which may be a superclass or
                // interface of the encoded owner.
                final Class clazz = field.getDeclaringClass();
                final String str = field.getName();
                final Class clazz2 = field.getType();
                if (c == 'é') {
                    object = paramLookup.findGetter(clazz, str, clazz2);
                }
                else if (c == 's') {
                    object = paramLookup.findSetter(clazz, str, clazz2);
                }
                else if (c == 'X') {
                    object = paramLookup.findStaticGetter(clazz, str, clazz2);
                }
                else {
                    object = paramLookup.findStaticSetter(clazz, str, clazz2);
                }
            }
            else {
                method = resolveMethod(paramLong);
                final Class clazz = method.getDeclaringClass();
                final String str = method.getName();
                // The handle's type is rebuilt from the resolved method's own return and parameter
                // types, so it matches the declaration exactly.
                final MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                // 'í' gives a virtual handle and 'Ó' a static one; any other character gives a
                // special handle with the declaring class as caller, which needs a lookup with
                // private access to that class.
                if (c == 'í') {
                    object = paramLookup.findVirtual(clazz, str, methodType);
                }
                else if (c == 'Ó') {
                    object = paramLookup.findStatic(clazz, str, methodType);
                }
                else {
                    final Class clazz3 = clazz;
                    object = paramLookup.findSpecial(clazz, str, methodType, clazz3);
                }
            }
            // Adds an ignored long parameter at the last position of the site's type, so the
            // handle accepts the key argument every such call site passes; a getter typed
            // (Object)T becomes (Object,long)T.
            object = MethodHandles.dropArguments((MethodHandle)object, paramMethodType.parameterCount() - 1, Long.TYPE);
        }
        catch (Exception rexception) {
            final StringBuilder stringBuilder = new StringBuilder();
            // The message names the exception class, then the resolved field or method if one was
            // found, otherwise " null ", then the exception text.
            stringBuilder.append(rexception.getClass().getName()).append(" : ").append((field != null) ? field.toString() : ((method != null) ? method.toString() : " null ")).append(" : ").append(rexception.toString());
            throw new RuntimeException(stringBuilder.toString());
        }
        return (MethodHandle)object;
    }
    
    private static Field findDeclaredField(final Class paramClass, final String paramString, final Class paramClass2) {
        // Only fields declared directly on the class are scanned; name must match and the type
        // must be the identical Class.
        for (final Field field : paramClass.getDeclaredFields()) {
            if (field.getName().equals(paramString) && field.getType() == paramClass2) {
                return field;
            }
        }
        return null;
    }
    
    public BooleanSetting getMuteOption() {
        return this.muteOption;
    }
    
    public BooleanSetting getSoundOption() {
        return this.soundOption;
    }
    
    public StateStore getStateStore() {
        return this.stateStore;
    }
    
    public ItemSet getExtraListener() {
        return this.extraListener;
    }
    
    public ChoiceGroup getRangeOption() {
        return this.rangeOption;
    }
    
    public boolean isLoadFailed() {
        return this.loadFailed;
    }
    
    public void reload() {
        try {
            try {
                // The whole fetch stage sits inside one try, so any exception from ServiceHub, the
                // request or the cast below lands in the handler that resets to defaults.
                final AccountResult result = ServiceHub.getInstance().getSession().request(Endpoint.ONLINE);
                try {
                    // Cleared before the outcome is known; only the catch below sets it back to
                    // true.
                    this.loadFailed = false;
                    // A null or unsuccessful result falls back to the shared SettingsData.DEFAULTS
                    // object, which is then sent back through execute for the same endpoint.
                    if (result == null || !result.isSuccessful()) {
                        this.session = SettingsData.DEFAULTS;
                        ServiceHub.getInstance().getSession().execute(Endpoint.ONLINE, this.session);
                    }
                    else {
                        // Data that is not a SettingsData throws ClassCastException and is handled
                        // like any other fetch failure.
                        this.session = (SettingsData)result.getData();
                    }
                }
                catch (Exception ex) {
                    throw wrapException(ex);
                }
            }
            catch (Exception exception) {
                // The current session object is reset to defaults in place rather than replaced,
                // and the remaining steps read from it as usual.
                this.session.loadDefaults();
                this.loadFailed = true;
            }
            try {
                // Copies the enabled, online, size, timer and sound values; muteOption,
                // scaleOption and glowOption are not set by reload.
                this.enabledOption.setValue(this.session.getEnabledValue());
                this.onlineSettings.setValue(this.session.getOnlineValue());
                this.sizeOption.setValue(this.session.getSizeValue());
                this.timerOption.setValue(this.session.getTimerValue());
                this.soundOption.setValue(this.session.getSoundValue());
                // A null range index leaves rangeOption's current selection unchanged.
                if (this.session.getRangeIndex() != null) {
                    this.rangeOption.selectChild(this.session.getRangeIndex().intValue());
                }
            }
            catch (Exception ex) {
                throw wrapException(ex);
            }
            try {
                // Each binding is loaded only when present, so a null binding keeps whatever the
                // listener already holds.
                if (this.session.getDefaultBinding() != null) {
                    this.defaultListener.loadFrom(this.session.getDefaultBinding(), false);
                }
            }
            catch (Exception ex) {
                throw wrapException(ex);
            }
            try {
                if (this.session.getExtraBinding() != null) {
                    this.extraListener.loadFrom(this.session.getExtraBinding(), false);
                }
            }
            catch (Exception ex) {
                throw wrapException(ex);
            }
            try {
                // The refresh hook is registered only after a successful fetch, and each such call
                // passes a new lambda to addHook.
                if (!this.loadFailed) {
                    // When onlineSettings fires its hooks, the lambda ignores its argument and
                    // asks ServerConnector's manager to refresh.
                    Stream.of(this.onlineSettings).forEach(booleanProperty -> booleanProperty.addHook(ignored -> ServerConnector.getInstance().getManager().refresh()));
                }
            }
            catch (Exception ex) {
                throw wrapException(ex);
            }
        }
        catch (Throwable throwable) {
            // Any throwable from the later stages leaves reload unchanged through rethrow.
            throw rethrow(throwable);
        }
    }
    
    private static Object bootstrapAccessor(final MethodHandles.Lookup paramLookup, final MutableCallSite paramMutableCallSite, final String paramString, final MethodType paramMethodType, final Object[] paramArrayOfObject) {
        try {
            // The member key is the last call argument, boxed as a Long by the collector set up in
            // bootstrapCallSite.
            final MethodHandle methodHandle = resolveHandle(paramLookup, paramMutableCallSite, paramString, paramMethodType, ((Long)paramArrayOfObject[paramArrayOfObject.length - 1]).longValue());
            // Relinking the site to the resolved handle means later calls skip this method and go
            // straight to the member.
            paramMutableCallSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, paramMethodType));
            // This first call is served by spreading the full argument array, key included, into
            // the handle; its trailing long parameter absorbs the key.
            return methodHandle.asSpreader(Object[].class, paramArrayOfObject.length).invoke(paramArrayOfObject);
        }
        catch (Throwable rawThrowable) {
            throw rethrow(rawThrowable);
        }
    }
    
    public BooleanSetting getOnlineSettings() {
        return this.onlineSettings;
    }
    
    public BooleanSetting getEnabledOption() {
        return this.enabledOption;
    }
    
    // Throws any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // At each call site T is inferred as RuntimeException, so checked throwables leave without
        // a throws clause; the RuntimeException return type only lets callers write "throw
        // rethrow(...)".
        throw (T) thrown;
    }
    
    private static MethodHandle bootstrapHandle() {
        // Cell 0 caches this handle or its linkage failure; after the first call no further lookup
        // is attempted.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(0);
        if (callSiteLinkage == null) {
            try {
                // The lookup asks for a static method of this class with bootstrapType's shape.
                callSiteLinkage = CallSiteLinkage.keep(0, MethodHandles.lookup().findStatic(InputHandler.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException linkageError) {
                // Reflective failures are turned into a matching LinkageError and cached, so every
                // later call rethrows that same error from get().
                callSiteLinkage = CallSiteLinkage.keep(0, null, CallSiteLinkage.failure(linkageError));
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        return (MethodHandle)callSiteLinkage.get();
    }
    
    private static MethodType bootstrapType() {
        // Same parameter list and return type as bootstrapAccessor: lookup, site, name, site type
        // and the packed arguments.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
    }
    
    private static String decodeString0(final int paramInt, final long paramLong) {
        // Cell 1; supplies the name argument of enabledOption.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(1);
        if (callSiteLinkage == null) {
            try {
                // The site is built once by invoking decodeStringHandle with this class's lookup,
                // a name and the (int,long)String type; site() rejects a result of any other
                // target type.
                callSiteLinkage = CallSiteLinkage.keep(1, CallSiteLinkage.site(decodeStringHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        try {
            // invokeExact needs the exact (int,long)String signature, which the String cast and
            // the int and long arguments provide.
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(paramInt, paramLong);
        }
        catch (Throwable th) {
            // pass rethrows whatever the target threw unchanged, and a cached LinkageError from
            // get() leaves the same way.
            throw CallSiteLinkage.pass(th);
        }
    }
    
    private static MethodHandle decodeStringHandle() {
        // Cell 2 caches the handle that every decodeStringN call site is built from, or the
        // failure to find it.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(2);
        if (callSiteLinkage == null) {
            try {
                // The lookup asks for a static method of this class with callSiteBootstrapType's
                // shape.
                callSiteLinkage = CallSiteLinkage.keep(2, MethodHandles.lookup().findStatic(InputHandler.class, "", callSiteBootstrapType()), null);
            }
            catch (ReflectiveOperationException linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(linkageError));
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(2, null, linkageError);
            }
        }
        return (MethodHandle)callSiteLinkage.get();
    }
    
    private static MethodType callSiteBootstrapType() {
        // Standard call-site bootstrap shape: lookup, name and expected type in, CallSite out.
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }
    
    private static MethodType decodeStringType() {
        // Every decodeStringN site must have exactly this type, as checked by
        // CallSiteLinkage.site.
        return MethodType.methodType(String.class, Integer.TYPE, (Class<?>)Long.TYPE);
    }
    
    private static String decodeString1(final int paramInt, final long paramLong) {
        // Cell 3; supplies the last argument of enabledOption.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(3);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(decodeStringHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(paramInt, paramLong);
        }
        catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }
    
    private static String decodeString2(final int paramInt, final long paramLong) {
        // Cell 4; supplies the name argument of sizeOption.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(4);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(decodeStringHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(4, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(paramInt, paramLong);
        }
        catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }
    
    private static String decodeString3(final int paramInt, final long paramLong) {
        // Cell 5; supplies the last argument of sizeOption.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(5);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(decodeStringHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(5, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(paramInt, paramLong);
        }
        catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }
    
    private static String decodeString4(final int paramInt, final long paramLong) {
        // Cell 6; supplies the name argument of onlineSettings.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(6);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(decodeStringHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(6, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(paramInt, paramLong);
        }
        catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }
    
    private static String decodeString5(final int paramInt, final long paramLong) {
        // Cell 7; supplies the last argument of onlineSettings.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(7);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(decodeStringHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(7, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(paramInt, paramLong);
        }
        catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }
    
    private static String decodeString6(final int paramInt, final long paramLong) {
        // Cell 8; supplies the name argument of timerOption.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(8);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(8, CallSiteLinkage.site(decodeStringHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(8, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(paramInt, paramLong);
        }
        catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }
    
    private static String decodeString7(final int paramInt, final long paramLong) {
        // Cell 9; supplies the last argument of timerOption.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(9);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(9, CallSiteLinkage.site(decodeStringHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(9, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(paramInt, paramLong);
        }
        catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }
    
    private static String decodeString8(final int paramInt, final long paramLong) {
        // Cell 10; supplies the text given to defaultKey.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(10);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(10, CallSiteLinkage.site(decodeStringHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(10, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(paramInt, paramLong);
        }
        catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }
    
    private static String decodeString9(final int paramInt, final long paramLong) {
        // Cell 11; supplies the text given to alternateKey.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(11);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(11, CallSiteLinkage.site(decodeStringHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(11, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(paramInt, paramLong);
        }
        catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }
    
    private static String decodeString10(final int paramInt, final long paramLong) {
        // Cell 12; supplies the name argument of rangeOption.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(12);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(12, CallSiteLinkage.site(decodeStringHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(12, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(paramInt, paramLong);
        }
        catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }
    
    private static String decodeString11(final int paramInt, final long paramLong) {
        // Cell 13; supplies the name argument of soundOption.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(13);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(13, CallSiteLinkage.site(decodeStringHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(13, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(paramInt, paramLong);
        }
        catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }
    
    private static String decodeString12(final int paramInt, final long paramLong) {
        // Cell 14; supplies the last argument of soundOption.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(14);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(14, CallSiteLinkage.site(decodeStringHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(14, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(paramInt, paramLong);
        }
        catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }
    
    private static String decodeString13(final int paramInt, final long paramLong) {
        // Cell 15; supplies the text given to primaryKey.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(15);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(15, CallSiteLinkage.site(decodeStringHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(15, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(paramInt, paramLong);
        }
        catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }
    
    private static String decodeString14(final int paramInt, final long paramLong) {
        // Cell 16; supplies the text given to altKey.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(16);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(16, CallSiteLinkage.site(decodeStringHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(16, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(paramInt, paramLong);
        }
        catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }
    
    private static String decodeString15(final int paramInt, final long paramLong) {
        // Cell 17; supplies the text given to secondaryKey.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(17);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(17, CallSiteLinkage.site(decodeStringHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(17, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(paramInt, paramLong);
        }
        catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }
    
    private static String decodeString16(final int paramInt, final long paramLong) {
        // Cell 18; supplies the name argument of bindingGroup.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(18);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(18, CallSiteLinkage.site(decodeStringHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(18, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(paramInt, paramLong);
        }
        catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }
    
    private static String decodeString17(final int paramInt, final long paramLong) {
        // Cell 19; supplies the name argument of muteOption.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(19);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(19, CallSiteLinkage.site(decodeStringHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(19, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(paramInt, paramLong);
        }
        catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }
    
    private static String decodeString18(final int paramInt, final long paramLong) {
        // Cell 20; supplies the last argument of muteOption.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(20);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(20, CallSiteLinkage.site(decodeStringHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(20, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(paramInt, paramLong);
        }
        catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }
    
    private static String decodeString19(final int paramInt, final long paramLong) {
        // Cell 21; supplies the name argument of scaleOption.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(21);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(21, CallSiteLinkage.site(decodeStringHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(21, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(paramInt, paramLong);
        }
        catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }
    
    private static String decodeString20(final int paramInt, final long paramLong) {
        // Cell 22; supplies the last argument of scaleOption.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(22);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(22, CallSiteLinkage.site(decodeStringHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(22, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(paramInt, paramLong);
        }
        catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }
    
    private static String decodeString21(final int paramInt, final long paramLong) {
        // Cell 23; supplies the name argument of glowOption.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(23);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(23, CallSiteLinkage.site(decodeStringHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(23, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(paramInt, paramLong);
        }
        catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }
    
    private static String decodeString22(final int paramInt, final long paramLong) {
        // Cell 24, the highest index in the 25-cell array; supplies the last argument of
        // glowOption.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(24);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(24, CallSiteLinkage.site(decodeStringHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(24, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(paramInt, paramLong);
        }
        catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }
    
    static {
        // Five slots each, so every key passed to decodeIndex must select a slot from 0 to 4.
        objectCache = new Object[5];
        stringCache = new String[5];
        // Must run before any resolver, since the resolvers read the slots it fills.
        initCaches();
        if (getConfigName() != null) {
            setConfigName("");
        }
    }
    
    // Lazily linked call sites and handles, cached once per cell together with any linkage failure.
    private static final class CallSiteLinkage
    {
        /**
         * Indexes: 0 holds the accessor bootstrap handle, 2 the call-site bootstrap handle, and 1
         * and 3 to 24 the decodeStringN call sites.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells;
        /**
         * Each entry made in this class sets either value or error and passes null for the other.
         */
        final LinkageError error;
        final Object value;
        
        CallSiteLinkage(final Object paramObject, final LinkageError paramLinkageError) {
            this.value = paramObject;
            this.error = paramLinkageError;
        }
        
        static CallSiteLinkage keep(final int paramInt, final Object paramObject, final LinkageError paramLinkageError) {
            // compareAndSet installs an entry only into an empty cell, so threads that link at the
            // same time all end up using whichever entry was stored first; re-reading the cell
            // returns that winner.
            CallSiteLinkage.cells.compareAndSet(paramInt, null, new CallSiteLinkage(paramObject, paramLinkageError));
            return CallSiteLinkage.cells.get(paramInt);
        }
        
        Object get() {
            // A cached failure is thrown on every call, so a link that failed once is never
            // retried.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        static Object site(final MethodHandle methodHandle, final Object... paramVarArgs) {
            try {
                // The arguments are lookup, name and expected type, so paramVarArgs[2] below is
                // the MethodType the site must have.
                final Object extractedO = methodHandle.invokeWithArguments(paramVarArgs);
                if (!(extractedO instanceof CallSite)) {
                    throw new ClassCastException();
                }
                final CallSite cs = (CallSite)extractedO;
                // A site whose target type differs from the expected type is rejected, so callers
                // can rely on invokeExact matching.
                if (!cs.getTarget().type().equals(paramVarArgs[2])) {
                    throw new WrongMethodTypeException();
                }
                return extractedO;
            }
            catch (Error rawError) {
                // Errors pass through unchanged; any other throwable is wrapped in
                // BootstrapMethodError.
                throw rawError;
            }
            catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }
        
        static Object constant(final MethodHandle methodHandle, final Object... paramVarArgs) {
            try {
                // The handle must take at least two parameters with a Lookup first; otherwise it
                // fails before being invoked.
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                final Object extractedO = methodHandle.invokeWithArguments(paramVarArgs);
                // Passing the result through identity of the class at paramVarArgs[2] converts it
                // to that type and fails if it is not one.
                return MethodHandles.identity((Class)paramVarArgs[2]).invoke(extractedO);
            }
            catch (Error rawError) {
                throw rawError;
            }
            catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }
        
        static LinkageError failure(final ReflectiveOperationException re) {
            LinkageError linkageError;
            // A cause that is already a LinkageError is returned as is.
            if (re.getCause() instanceof LinkageError) {
                linkageError = (LinkageError)re.getCause();
            }
            else {
                // Starts from IncompatibleClassChangeError and replaces it with a narrower error
                // for known kinds: a NoSuchMethodException without a cause becomes a
                // NoSuchMethodError whose cause is that exception.
                linkageError = new IncompatibleClassChangeError(re.getMessage());
                if (re instanceof IllegalAccessException) {
                    linkageError = new IllegalAccessError(re.getMessage());
                }
                if (re instanceof NoSuchMethodException) {
                    linkageError = new NoSuchMethodError(re.getMessage());
                }
                if (re instanceof NoSuchFieldException) {
                    linkageError = new NoSuchFieldError(re.getMessage());
                }
                // The cause is the exception's own cause when present, otherwise the exception
                // itself, so the original stack trace is kept.
                linkageError.initCause((re.getCause() == null) ? re : re.getCause());
            }
            return linkageError;
        }
        
        static <T extends Throwable> RuntimeException pass(final Throwable rawT) throws T {
            // Same unchecked rethrow as the outer rethrow: T is inferred as RuntimeException at
            // the call site.
            throw (T) rawT;
        }
        
        static {
            // Sized 25 to cover indexes 0 to 24 used by the linking methods; every cell starts
            // null, meaning not linked yet.
            cells = new AtomicReferenceArray<CallSiteLinkage>(25);
        }
    }
}
