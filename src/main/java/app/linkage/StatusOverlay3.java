/*
 * Shows the enabled hook modules as a list of toggle buttons, and draws a centred icon and message
 * instead when no hook is enabled. The constructor and refreshEntries rebuild the buttons from the
 * module manager, and draw re-checks live hook state on every frame. The title and label texts
 * come from the callSiteN helpers. Each helper links a MutableCallSite once and keeps it in a
 * shared seven-cell atomic array. The site's first call resolves an entry from the static tables
 * into a Class, Method or Field, builds a method handle for it and retargets the site, so later
 * calls go straight to that handle.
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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class StatusOverlay3 extends DragNode {
    private LinkedPanel host;

    @Override
    public void onTick() {}
    @Override
    public void onLayout() {}

    /**
     * Starts inactive and disabled, with every child-manager interaction turned off and
     * persistence flags cleared. The width is fixed at 50, and the buttons are built right away so
     * the list is filled before the first draw.
     */
    public StatusOverlay3(LinkedPanel host) {
        this.host = host;
        this.active = false;
        this.getChildManager().setDraggable(false);
        this.getChildManager().setResizable(false);
        this.getChildManager().setScrollable(false);
        this.getChildManager().setCollapsible(false);
        this.getChildManager().setClosable(false);
        this.setEnabled(false);
        this.setPersistFlags(false, false);
        this.setWidth(50.0D);
        this.refreshEntries();
    }

    @Override
    public String getTitle() {
        // Text comes from the helper bound to cell 6. The first call through it links the call
        // site, and later calls reuse that link.
        return callSite4(4528, 311122736452579L);
    }

    /**
     * Returns true at the first module that is a BaseHook and is enabled. Returns false for an
     * empty module list or when no hook is enabled. A HookException is rethrown unchanged through
     * unwrapError.
     */
    private boolean anyEntityReady() {
        for (Module f : AppController.current.getModuleManager().getModules()) {
            try {
                if (!(f instanceof BaseHook))
                    continue;
            } catch (HookException m) {
                throw StatusOverlay3.unwrapError(m);
            }
            BaseHook n = (BaseHook)f;
            try {
                if (n.isEnabled())
                    return true;
            } catch (HookException m) {
                throw StatusOverlay3.unwrapError(m);
            }
        }
        return false;
    }

    @Override
    public void draw() {
        super.draw();
        // Uses the same filter as refreshEntries, so the placeholder appears exactly when a fresh
        // rebuild would add no buttons.
        if (!anyEntityReady()) {
            // Renderer at scale 0.7, used only for the message line below.
            TextRenderer o = getRenderer(0.7);
            // The icon sits 2 left of the horizontal centre and 10 above the vertical centre, at
            // 9.6 by 9.6. With x = 0, width 50 and height 40, it is drawn at (23, 10).
            Notifications.drawText(Palette.iconColor, (float) (getX() + getWidth() / 2.0D - 2.0D), (float) (getY() + getHeight() / 2.0D - 10.0D), callSite0(4529, 311122736452579L), 9.6F, 9.6F, false);
            // Centred horizontally by subtracting half the measured string width, and placed 3
            // below the vertical centre, just under the icon.
            o.drawString(callSite1(4530, 311122736452579L),
                    getX() + getWidth() / 2.0D - o.getStringWidth(callSite2(4531, 311122736452579L)) / 2.0D, getY() + getHeight() / 2.0D + 3.0D, Palette.textColor);
        }
    }

    /**
     * Clears all children first, so repeated calls never duplicate buttons. The module list is
     * copied before sorting, so the manager's own list keeps its order.
     */
    public void refreshEntries() {
        removeAll();
        int index = 0;
        // The copy is sorted by LabelComparator, so buttons appear in that comparator's order
        // rather than registration order.
        List list = new ArrayList(AppController.current.getModuleManager().getModules());
        list.sort(new LabelComparator());
        for (Module f : (List<Module>) list) {
            try {
                if (!(f instanceof BaseHook))
                    continue;
            } catch (HookException m) {
                throw StatusOverlay3.unwrapError(m);
            }
            BaseHook n = (BaseHook)f;
            try {
                if (!n.isEnabled())
                    continue;
            } catch (HookException m) {
                throw StatusOverlay3.unwrapError(m);
            }
            // One button per enabled hook. When the hook reports a non-null type, the module
            // looked up by that type becomes the button's target.
            ToggleButton2 button = new ToggleButton2(n);
            try {
                if (n.getType() != null)
                    button.setTarget((DragNode) ModuleManager2.getModule(n.getType()));
            } catch (HookException m) {
                throw StatusOverlay3.unwrapError(m);
            }
            String text;
            // With seven enabled hooks, indices run 0 to 6, and only index 4 gets the call-site
            // text; every other entry gets an empty constraint string.
            try {
                button.applyBounds();
                // every fifth entry after the first gets a separator label
                text = (index > 0 && (index + 1) % 5 == 0) ? callSite3(4532, 311122736452579L) : "";
            } catch (HookException m) {
                throw StatusOverlay3.unwrapError(m);
            }
            // The text is passed as the single layout constraint for this child.
            add(button, new Object[] {text});
            // Counts only added buttons, so skipped modules do not shift where separator labels
            // fall.
            index++;
        }
    }

    @Override
    public void applyEnabled(boolean z, boolean z1) {
        // Delegates unchanged to the parent.
        super.applyEnabled(z, z1);
    }

    /**
     * Returns the exception as given, so each catch block rethrows the original HookException.
     */
    private static HookException unwrapError(HookException paramHookException) {
        return paramHookException;
    }

    /**
     * One slot per table entry. A slot holds a still-encoded String until a resolver replaces it
     * with the resolved Class, Method or Field.
     */
    private static final Object[] lookupCache = new Object[5];

    /**
     * Decoded text per slot. A non-null value marks the slot as already decoded, so decodeEntry
     * works on each slot at most once.
     */
    private static final String[] lookupNames = new String[5];

    static {
        // Seeds both tables during class initialisation, before any call site can resolve an
        // entry.
        initTables();
    }

    // The high bits of the id select the table slot and the key; the entry is XOR-decoded once.
    private static int decodeEntry(long paramLong) {
        // The bits from 46 upward give the slot, so an id must yield a value below 5 or the array
        // access fails.
        int i = (int)(paramLong >>> 46L);
        // Already decoded, so the cached text is reused.
        if (lookupNames[i] != null)
            return i;
        Object object = lookupCache[i];
        // The slot already holds a resolved object, and there is nothing left to decode.
        if (!(object instanceof String))
            return i;
        int k;
        // Bits 42 to 47 pick one of 64 offsets. The switch maps each selector to a distinct value
        // in 0 to 63, and the default arm covers selector 63.
        switch ((int)(paramLong >>> 42L & 0x3FL)) {
            case 0:
                k = 33;
                break;
            case 1:
                k = 28;
                break;
            case 2:
                k = 51;
                break;
            case 3:
                k = 40;
                break;
            case 4:
                k = 13;
                break;
            case 5:
                k = 37;
                break;
            case 6:
                k = 30;
                break;
            case 7:
                k = 53;
                break;
            case 8:
                k = 2;
                break;
            case 9:
                k = 10;
                break;
            case 10:
                k = 48;
                break;
            case 11:
                k = 39;
                break;
            case 12:
                k = 46;
                break;
            case 13:
                k = 62;
                break;
            case 14:
                k = 58;
                break;
            case 15:
                k = 16;
                break;
            case 16:
                k = 36;
                break;
            case 17:
                k = 57;
                break;
            case 18:
                k = 29;
                break;
            case 19:
                k = 43;
                break;
            case 20:
                k = 42;
                break;
            case 21:
                k = 59;
                break;
            case 22:
                k = 24;
                break;
            case 23:
                k = 56;
                break;
            case 24:
                k = 6;
                break;
            case 25:
                k = 35;
                break;
            case 26:
                k = 54;
                break;
            case 27:
                k = 17;
                break;
            case 28:
                k = 11;
                break;
            case 29:
                k = 38;
                break;
            case 30:
                k = 20;
                break;
            case 31:
                k = 52;
                break;
            case 32:
                k = 49;
                break;
            case 33:
                k = 7;
                break;
            case 34:
                k = 23;
                break;
            case 35:
                k = 4;
                break;
            case 36:
                k = 19;
                break;
            case 37:
                k = 55;
                break;
            case 38:
                k = 8;
                break;
            case 39:
                k = 60;
                break;
            case 40:
                k = 5;
                break;
            case 41:
                k = 31;
                break;
            case 42:
                k = 47;
                break;
            case 43:
                k = 22;
                break;
            case 44:
                k = 1;
                break;
            case 45:
                k = 14;
                break;
            case 46:
                k = 18;
                break;
            case 47:
                k = 50;
                break;
            case 48:
                k = 61;
                break;
            case 49:
                k = 41;
                break;
            case 50:
                k = 25;
                break;
            case 51:
                k = 34;
                break;
            case 52:
                k = 15;
                break;
            case 53:
                k = 32;
                break;
            case 54:
                k = 26;
                break;
            case 55:
                k = 45;
                break;
            case 56:
                k = 63;
                break;
            case 57:
                k = 21;
                break;
            case 58:
                k = 27;
                break;
            case 59:
                k = 3;
                break;
            case 60:
                k = 0;
                break;
            case 61:
                k = 44;
                break;
            case 62:
                k = 12;
                break;
            default:
                k = 9;
                break;
        }
        int m = k;
        // Builds a six-value key from the low 42 bits, taken as six 7-bit groups, most significant
        // first. Each group has the offset subtracted and wraps into 0 to 127: a group of 5 with
        // offset 9 gives -4, which becomes 124.
        int[] arrayOfInt = new int[6];
        for (int b1 = 0; b1 < arrayOfInt.length; b1++) {
            int n = (int)(paramLong >>> (5 - b1) * 7 & 0x7FL) - m;
            if (n < 0)
                n += 128;
            arrayOfInt[b1] = n;
        }
        char[] arrayOfChar = ((String)object).toCharArray();
        // XORs each character with the key, cycling every six positions, so character 7 uses key
        // value 1. A zero key value stops the loop and leaves the remaining characters unchanged.
        for (int b2 = 0; b2 < arrayOfChar.length; b2++) {
            int n = arrayOfInt[b2 % arrayOfInt.length];
            if (n == 0)
                break;
            arrayOfChar[b2] = (char)(arrayOfChar[b2] ^ n);
        }
        // Stores the decoded text, while lookupCache keeps the String until a resolver swaps in
        // the resolved object.
        lookupNames[i] = new String(arrayOfChar);
        return i;
    }

    /**
     * Loads the class named by the decoded text and caches the Class in the slot, so later calls
     * skip Class.forName. A load failure becomes a RuntimeException carrying only the original
     * exception's text.
     */
    private static Class resolveClass(long paramLong) {
        Object object = null;
        int i = decodeEntry(paramLong);
        Object object1 = lookupCache[i];
        if (object1 instanceof String) {
            try {
                object = Class.forName(lookupNames[i]);
                lookupCache[i] = object;
            } catch (Exception exception) {
                throw new RuntimeException(exception.toString());
            }
        } else {
            // The slot was resolved earlier, or seeded, so it is returned directly.
            object = (Class)object1;
        }
        return (Class)object;
    }

    /**
     * The decoded text is a run of fields split by character code 8: the owner class id in base
     * 36, the method name, then the parameter class ids, with the return-type id last. Each id is
     * itself a packed long resolved through resolveClass.
     */
    private static Method resolveMethod(long paramLong) {
        int i = decodeEntry(paramLong);
        Object object1 = lookupCache[i];
        if (object1 instanceof String) {
            Method method;
            String str1 = lookupNames[i];
            int k = str1.indexOf(8);
            Class<?> clazz1 = resolveClass(Long.parseLong(str1.substring(0, k), 36));
            int m = k + 1;
            k = str1.indexOf(8, m);
            String str2 = str1.substring(m, k);
            int i1 = k + 1;
            // Counts the separators after the name. For a tail of A, B and R, each followed by a
            // separator, i2 becomes 3, giving two parameters and return type R.
            int i2 = -1;
            while (true) {
                i2++;
                if ((i1 = str1.indexOf(8, i1)) > -1) {
                    i1++;
                } else {
                    break;
                }
            }
            // All ids but the last are parameters, so the last id always becomes the return type.
            int j = i2 - 1;
            Class<?>[] arrayOfClass = new Class<?>[j];
            i1 = k + 1;
            Class<?> clazz2 = null;
            int b = 0;
            while (b < i2) {
                k = str1.indexOf(8, i1);
                clazz2 = resolveClass(Long.parseLong(str1.substring(i1, k), 36));
                // Only the first j ids go into the parameter array; clazz2 keeps the last one, the
                // return type.
                if (b < j)
                    arrayOfClass[b] = clazz2;
                i1 = k + 1;
                b++;
            }
            // The first pass checks declared methods up the superclass chain, matching name, exact
            // return type and exact parameter types, and stops after java.lang.Object.
            Class<?> clazz3 = clazz1;
            while (true) {
                method = findDeclaredMethod(clazz3, str2, clazz2, j, arrayOfClass);
                if (method != null) {
                    lookupCache[i] = method;
                    return method;
                }
                if (clazz3.getName().equals("java.lang.Object"))
                    break;
                clazz3 = clazz3.getSuperclass();
                // A null superclass means the chain ended without reaching Object. A fixed table
                // entry is resolved and this pass stops.
                if (clazz3 == null) {
                    resolveClass(217493246328464L);
                    break;
                }
            }
            // The second pass searches every interface of each class in the chain, depth-first
            // through its superinterfaces. The first match is cached and returned.
            clazz3 = clazz1;
            Class[] c;
            while (true) {
                if ((c = clazz3.getInterfaces()) != null)
                    for (int b1 = 0; b1 < c.length; b1++) {
                        method = findMethodInHierarchy(c[b1], str2, clazz2, j, arrayOfClass);
                        if (method != null) {
                            lookupCache[i] = method;
                            return method;
                        }
                    }
                if (clazz3.getName().equals("java.lang.Object"))
                    break;
                clazz3 = clazz3.getSuperclass();
                // A null superclass continues the walk from the class of a fixed table entry.
                if (clazz3 == null) {
                    clazz3 = resolveClass(217493246328464L);
                }
            }
            // Nothing matched in either pass, so the error names the owner, return type, method
            // name and parameter types.
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("NoSuchMethodException in ").append(clazz1.getName()).append(' ').append(clazz2.getName()).append(' ').append(str2).append('(');
            for (int b2 = 0; b2 < j; ) {
                stringBuffer.append(arrayOfClass[b2].getName());
                if (++b2 < j)
                    stringBuffer.append(", ");
            }
            stringBuffer.append(')');
            throw new RuntimeException(stringBuffer.toString());
        } else {
            // Cached Method from an earlier resolution.
            return (Method)object1;
        }
    }

    /**
     * The decoded text holds the owner id, the field name and the type id, split by character code
     * 8. The type id runs to the end of the text. At each class level the search checks declared
     * fields, then interfaces recursively, then moves to the superclass.
     */
    private static Field resolveField(long paramLong) {
        int i = decodeEntry(paramLong);
        Object object1 = lookupCache[i];
        if (object1 instanceof String) {
            String str1 = lookupNames[i];
            int k = str1.indexOf(8);
            Class<?> clazz1 = resolveClass(Long.parseLong(str1.substring(0, k), 36));
            int m = k;
            m++;
            k = str1.indexOf(8, m);
            String str2 = str1.substring(m, k);
            m = k + 1;
            Class<?> clazz2 = resolveClass(Long.parseLong(str1.substring(m), 36));
            Class<?> clazz = clazz1;
            while (true) {
                // Matches need both the exact name and the identical field type; a subtype of the
                // type does not match.
                Field field = findDeclaredField(clazz, str2, clazz2);
                if (field != null) {
                    lookupCache[i] = field;
                    return field;
                }
                Class[] c;
                if ((c = clazz.getInterfaces()) != null)
                    for (int b1 = 0; b1 < c.length; b1++) {
                        field = findFieldInHierarchy(c[b1], str2, clazz2);
                        if (field != null) {
                            lookupCache[i] = field;
                            return field;
                        }
                    }
                // Reaching Object without a match throws, naming the owner, type and field name.
                if (clazz.getName().equals("java.lang.Object")) {
                    StringBuffer stringBuffer = new StringBuffer();
                    stringBuffer.append("NoSuchFieldException in ").append(clazz1.getName()).append(' ').append(clazz2.getName()).append(' ').append(str2);
                    throw new RuntimeException(stringBuffer.toString());
                }
                clazz = clazz.getSuperclass();
                // A null superclass continues the walk from the class of a fixed table entry.
                if (clazz == null)
                    clazz = resolveClass(217493246328464L);
            }
        } else {
            return (Field)object1;
        }
    }

    /**
     * Depth-first search: methods declared on the class first, then each superinterface in
     * getInterfaces order. The first match wins, and null means none was found.
     */
    private static Method findMethodInHierarchy(Class<?> paramClass, String paramString, Class<?> paramClass1, int paramInt, Class[] paramArrayOfClass) {
        Method method = findDeclaredMethod(paramClass, paramString, paramClass1, paramInt, paramArrayOfClass);
        if (method != null)
            return method;
        Class<?>[] arrayOfClass;
        if ((arrayOfClass = paramClass.getInterfaces()) != null)
            for (int b = 0; b < arrayOfClass.length; b++) {
                method = findMethodInHierarchy(arrayOfClass[b], paramString, paramClass1, paramInt, paramArrayOfClass);
                if (method != null)
                    return method;
            }
        return null;
    }

    /**
     * Slot 1 is pre-resolved to the primitive int class, so resolveClass returns it without
     * calling Class.forName, which cannot load primitives. The other slots start as Strings to be
     * decoded.
     */
    private static void initTables() {
        lookupCache[0] = "";
        lookupCache[1] = int.class;
        lookupNames[1] = "java/lang/Integer";
        lookupCache[2] = "";
        lookupCache[3] = "";
        lookupCache[4] = "";
    }

    /**
     * Checks only fields declared directly on the class and returns the first in getDeclaredFields
     * order whose name and type both match.
     */
    private static Field findDeclaredField(Class<?> paramClass, String paramString, Class<?> paramClass1) {
        for (Field field : paramClass.getDeclaredFields()) {
            if (!field.getName().equals(paramString) || field.getType() != paramClass1)
                continue;
            return field;
        }
        return null;
    }

    /**
     * Declared fields first, then each superinterface recursively. Returns null if nothing
     * matches.
     */
    private static Field findFieldInHierarchy(Class<?> paramClass, String paramString, Class<?> paramClass1) {
        Field field = findDeclaredField(paramClass, paramString, paramClass1);
        if (field != null)
            return field;
        Class<?>[] arrayOfClass;
        if ((arrayOfClass = paramClass.getInterfaces()) != null)
            for (int b = 0; b < arrayOfClass.length; b++) {
                field = findFieldInHierarchy(arrayOfClass[b], paramString, paramClass1);
                if (field != null)
                    return field;
            }
        return null;
    }

    /**
     * Matches by name, identical return type, parameter count and identical parameter types in
     * order. Subtypes never match, and a method with zero parameters matches as soon as name and
     * return type do.
     */
    private static Method findDeclaredMethod(Class<?> paramClass, String paramString, Class<?> paramClass1, int paramInt, Class[] paramArrayOfClass) {
        for (Method method : paramClass.getDeclaredMethods()) {
            if (!method.getName().equals(paramString) ||  method.getReturnType() != paramClass1)
                continue;
            Class[] arrayOfClass1;
            if ((arrayOfClass1 = method.getParameterTypes()).length == paramInt) {
                int b1;
                // Stops at the first differing parameter; b1 reaching paramInt means every
                // parameter matched.
                for (b1 = 0; b1 < paramInt &&
                        arrayOfClass1[b1] == paramArrayOfClass[b1]; b1++);
                if (b1 >= paramInt)
                    return method;
            }
        }
        return null;
    }

    /**
     * Cell 0 caches a handle to the static method typed by invokeBootstrapType. A failed lookup is
     * cached as a LinkageError, so later calls rethrow that same error instead of retrying.
     */
    private static MethodHandle invokeBootstrapHandle() {
        CallSiteLinkage callSiteLinkage = (CallSiteLinkage)CallSiteLinkage.cells.get(0);
        if (callSiteLinkage == null)
            try {
                callSiteLinkage = CallSiteLinkage.store(0, MethodHandles.lookup().findStatic(StatusOverlay3.class, "", invokeBootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                callSiteLinkage = CallSiteLinkage.store(0, null, CallSiteLinkage.toLinkageError(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.store(0, null, linkageError);
            }
        return (MethodHandle)callSiteLinkage.get();
    }

    /**
     * Runs on the first call through a site. The last argument is the long id, which selects the
     * member to resolve. The site is retargeted so later calls go straight to the resolved handle,
     * and this call is answered by spreading the collected arguments into that handle.
     */
    private static Object invokeBootstrap(MethodHandles.Lookup paramLookup, MutableCallSite paramMutableCallSite, String paramString, MethodType paramMethodType, Object[] paramArrayOfObject) {
        try {
            long l = ((Long)paramArrayOfObject[paramArrayOfObject.length - 1]).longValue();
            MethodHandle methodHandle = resolveHandle(paramLookup, paramMutableCallSite, paramString, paramMethodType, l);
            // explicitCastArguments adapts the handle to the site's exact type, as
            // MutableCallSite.setTarget requires.
            paramMutableCallSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, paramMethodType));
            return methodHandle.asSpreader(Object[].class, paramArrayOfObject.length).invoke(paramArrayOfObject);
        } catch (Throwable throwable) {
            // Rethrows the original throwable unchanged, including checked ones.
            throw rethrow(throwable);
        }
    }

    /**
     * Return type Object, taking the lookup, site, name, site type and the collected argument
     * array, matching invokeBootstrap's parameters.
     */
    private static MethodType invokeBootstrapType() {
        Class<?>[] arrayOfClass = {
                MethodHandles.Lookup.class,
                MutableCallSite.class,
                String.class,
                MethodType.class,
                Object[].class
        };
        return MethodType.methodType(Object.class, arrayOfClass);
    }

    /**
     * The generic cast lets any Throwable leave without a throws declaration. The method never
     * returns normally, and the throw at each call site only satisfies Java's definite-return
     * rules.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable paramT) throws T {
        throw (T)paramT;
    }

    // The first character of the name selects a field getter/setter or a method lookup kind.
    private static MethodHandle resolveHandle(MethodHandles.Lookup paramLookup, MutableCallSite paramMutableCallSite, String paramString, MethodType paramMethodType, long paramLong) {
        MethodHandle methodHandle;
        char c = paramString.charAt(0);
        Object object = null;
        Field field = null;
        Method method = null;
        try {
            // Four leading characters select a field handle: instance getter, instance setter,
            // static getter or static setter, in that order. Any other character resolves a method
            // instead.
            if (c == 'ç' || c == 'î' || c == 'ã' || c == 'h') {
                field = resolveField(paramLong);
                Class<?> clazz = field.getDeclaringClass();
                String str = field.getName();
                Class<?> clazz1 = field.getType();
                if (c == 'ç') {
                    methodHandle = paramLookup.findGetter(clazz, str, clazz1);
                } else if (c == 'î') {
                    methodHandle = paramLookup.findSetter(clazz, str, clazz1);
                } else if (c == 'ã') {
                    methodHandle = paramLookup.findStaticGetter(clazz, str, clazz1);
                } else {
                    methodHandle = paramLookup.findStaticSetter(clazz, str, clazz1);
                }
            } else {
                method = resolveMethod(paramLong);
                Class<?> clazz = method.getDeclaringClass();
                String str = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                // 'g' yields a virtual handle and '$' a static one. Anything else gives a special
                // handle whose caller class is the declaring class.
                if (c == 'g') {
                    methodHandle = paramLookup.findVirtual(clazz, str, methodType);
                } else if (c == '$') {
                    methodHandle = paramLookup.findStatic(clazz, str, methodType);
                } else {
                    methodHandle = paramLookup.findSpecial(clazz, str, methodType, clazz);
                }
            }
            // Inserts an ignored long at the last position, so the handle accepts the trailing id.
            // For a site typed (int, long) String and a static method (int) String, the result
            // takes (int, long).
            return MethodHandles.dropArguments(methodHandle, paramMethodType.parameterCount() - 1, long.class);
        } catch (Exception exception) {
            // The message gives the exception class, the member being linked (or null if none was
            // resolved yet) and the exception text.
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(exception.getClass().getName()).append(" : ")
                    .append((field != null) ? field.toString() : ((method != null) ? method.toString() : " null "))
                    .append(" : ").append(exception.toString());
            throw new RuntimeException(stringBuilder.toString());
        }
    }

    /**
     * Creates a site whose initial target collects all call arguments into an Object[] and calls
     * invokeBootstrap with the lookup, the site, the name and the type bound in front. The first
     * real call therefore replaces this target.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup paramLookup, String paramString, MethodType paramMethodType) {
        MutableCallSite mutableCallSite = new MutableCallSite(paramMethodType);
        try {
            // The collector size equals the site's parameter count, so every call argument,
            // including the trailing long id, lands in the array.
            MethodHandle methodHandle = invokeBootstrapHandle().asCollector(Object[].class, paramMethodType.parameterCount());
            methodHandle = MethodHandles.insertArguments(methodHandle, 0, paramLookup, mutableCallSite, paramString, paramMethodType);
            methodHandle = MethodHandles.explicitCastArguments(methodHandle, paramMethodType);
            mutableCallSite.setTarget(methodHandle);
        } catch (Exception exception) {
            throw new RuntimeException(new StringBuilder()
                    .append("").append(" : ").append(paramString)
                    .append(" : ").append(paramMethodType.toString())
                    .toString(), exception);
        }
        return mutableCallSite;
    }

    /**
     * Holds one outcome per cell: either the linked value or the LinkageError from a failed link,
     * never both in the shown calls.
     */
    private static final class CallSiteLinkage {
        /**
         * Cell 0 holds the invokeBootstrap handle and cell 2 the site bootstrap handle. Cells 1
         * and 3 to 6 hold the call sites of callSite0 to callSite4.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(7);

        final Object value;

        final LinkageError error;

        CallSiteLinkage(Object param1Object, LinkageError param1LinkageError) {
            this.value = param1Object;
            this.error = param1LinkageError;
        }

        static CallSiteLinkage store(int param1Int, Object param1Object, LinkageError param1LinkageError) {
            // compareAndSet from null means the first writer wins. Re-reading the cell makes
            // threads that race on the same cell all use one stored result.
            cells.compareAndSet(param1Int, null, new CallSiteLinkage(param1Object, param1LinkageError));
            return cells.get(param1Int);
        }

        /**
         * Rethrows the stored error on every call, so a failed link fails the same way each time.
         */
        Object get() {
            if (this.error != null)
                throw this.error;
            return this.value;
        }

        /**
         * Invokes the bootstrap handle and checks that it returned a CallSite whose target type
         * equals the MethodType at argument index 2. Errors pass through as they are, and anything
         * else is wrapped in a BootstrapMethodError.
         */
        static Object linkSite(MethodHandle param1MethodHandle, Object... param1VarArgs) {
            try {
                Object object = param1MethodHandle.invokeWithArguments(param1VarArgs);
                if (!(object instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite)object).getTarget().type().equals(param1VarArgs[2]))
                    throw new WrongMethodTypeException();
                return object;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a handle with at least two parameters and a Lookup first. The bootstrap result
         * passes through an identity handle of the class at argument index 2, which casts or
         * unboxes it to that type.
         */
        static Object linkConstant(MethodHandle param1MethodHandle, Object... param1VarArgs) {
            try {
                if (param1MethodHandle.type().parameterCount() < 2 || param1MethodHandle.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class)param1VarArgs[2]).invoke(param1MethodHandle.invokeWithArguments(param1VarArgs));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as is. IllegalAccess, NoSuchMethod
         * and NoSuchField exceptions map to their matching errors, and every other case maps to
         * IncompatibleClassChangeError. The cause is set to the original cause, or to the
         * exception itself when it has none.
         */
        static LinkageError toLinkageError(ReflectiveOperationException param1ReflectiveOperationException) {
            if (param1ReflectiveOperationException.getCause() instanceof LinkageError)
                return (LinkageError)param1ReflectiveOperationException.getCause();
            LinkageError linkageError = new IncompatibleClassChangeError(param1ReflectiveOperationException.getMessage());
            if (param1ReflectiveOperationException instanceof IllegalAccessException)
                linkageError = new IllegalAccessError(param1ReflectiveOperationException.getMessage());
            if (param1ReflectiveOperationException instanceof NoSuchMethodException)
                linkageError = new NoSuchMethodError(param1ReflectiveOperationException.getMessage());
            if (param1ReflectiveOperationException instanceof NoSuchFieldException)
                linkageError = new NoSuchFieldError(param1ReflectiveOperationException.getMessage());
            linkageError.initCause((param1ReflectiveOperationException.getCause() == null) ? param1ReflectiveOperationException : param1ReflectiveOperationException.getCause());
            return linkageError;
        }

        /**
         * Same unchecked rethrow as the outer class's rethrow, used by the callSiteN helpers.
         */
        static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable param1T) throws T {
            throw (T)param1T;
        }
    }

    /**
     * (int, long) returning String, matching the callSiteN signatures so their invokeExact calls
     * line up exactly.
     */
    private static MethodType stringSiteType() {
        Class<?>[] arrayOfClass = {int.class, long.class };
        return MethodType.methodType(String.class, arrayOfClass);
    }

    /**
     * The bootstrap type (Lookup, String, MethodType) returning CallSite, matching
     * bootstrapCallSite's parameters.
     */
    private static MethodType siteBootstrapType() {
        Class<?>[] arrayOfClass = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, arrayOfClass);
    }

    /**
     * Cell 2 caches the handle to the site bootstrap method. A lookup failure is stored as a
     * LinkageError and rethrown on every later call.
     */
    private static MethodHandle siteBootstrapHandle() {
        CallSiteLinkage callSiteLinkage = (CallSiteLinkage)CallSiteLinkage.cells.get(2);
        if (callSiteLinkage == null)
            try {
                callSiteLinkage = CallSiteLinkage.store(2, MethodHandles.lookup().findStatic(StatusOverlay3.class, "", siteBootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                callSiteLinkage = CallSiteLinkage.store(2, null, CallSiteLinkage.toLinkageError(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.store(2, null, linkageError);
            }
        return (MethodHandle)callSiteLinkage.get();
    }

    /**
     * Links once through cell 1 with the name "$". When the site first runs, resolveHandle sees
     * the leading '$' and looks up a static method.
     */
    private static String callSite0(int paramInt, long paramLong) {
        CallSiteLinkage callSiteLinkage = (CallSiteLinkage)CallSiteLinkage.cells.get(1);
        if (callSiteLinkage == null)
            try {
                callSiteLinkage = CallSiteLinkage.store(1, CallSiteLinkage.linkSite(siteBootstrapHandle(), new Object[] { MethodHandles.lookup(),  "$", stringSiteType() }), null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.store(1, null, linkageError);
            }
        try {
            // invokeExact needs exactly (int, long) returning String. A failure inside the target
            // is rethrown unchecked and unchanged.
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(paramInt, paramLong);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.rethrowUnchecked(throwable);
        }
    }

    /**
     * Same lazy linking as callSite0, but through cell 3; used for the placeholder message text.
     */
    private static String callSite1(int paramInt, long paramLong) {
        CallSiteLinkage callSiteLinkage = (CallSiteLinkage)CallSiteLinkage.cells.get(3);
        if (callSiteLinkage == null)
            try {
                callSiteLinkage = CallSiteLinkage.store(3, CallSiteLinkage.linkSite(siteBootstrapHandle(), new Object[] { MethodHandles.lookup(),  "$", stringSiteType() }), null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.store(3, null, linkageError);
            }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(paramInt, paramLong);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.rethrowUnchecked(throwable);
        }
    }

    /**
     * Cell 4; its text supplies the width used to centre the placeholder message.
     */
    private static String callSite2(int paramInt, long paramLong) {
        CallSiteLinkage callSiteLinkage = (CallSiteLinkage)CallSiteLinkage.cells.get(4);
        if (callSiteLinkage == null)
            try {
                callSiteLinkage = CallSiteLinkage.store(4, CallSiteLinkage.linkSite(siteBootstrapHandle(), new Object[] { MethodHandles.lookup(),  "$", stringSiteType() }), null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.store(4, null, linkageError);
            }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(paramInt, paramLong);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.rethrowUnchecked(throwable);
        }
    }

    /**
     * Cell 5; supplies the separator label text used by refreshEntries.
     */
    private static String callSite3(int paramInt, long paramLong) {
        CallSiteLinkage callSiteLinkage = (CallSiteLinkage)CallSiteLinkage.cells.get(5);
        if (callSiteLinkage == null)
            try {
                callSiteLinkage = CallSiteLinkage.store(5, CallSiteLinkage.linkSite(siteBootstrapHandle(), new Object[] { MethodHandles.lookup(),  "$", stringSiteType() }), null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.store(5, null, linkageError);
            }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(paramInt, paramLong);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.rethrowUnchecked(throwable);
        }
    }

    /**
     * Cell 6; supplies the panel title returned by getTitle.
     */
    private static String callSite4(int paramInt, long paramLong) {
        CallSiteLinkage callSiteLinkage = (CallSiteLinkage)CallSiteLinkage.cells.get(6);
        if (callSiteLinkage == null)
            try {
                callSiteLinkage = CallSiteLinkage.store(6, CallSiteLinkage.linkSite(siteBootstrapHandle(), new Object[] { MethodHandles.lookup(),  "$", stringSiteType() }), null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.store(6, null, linkageError);
            }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(paramInt, paramLong);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.rethrowUnchecked(throwable);
        }
    }
}
