/*
 * Draws a small on-screen box that shows a signed counter, colored by its sign, next to label
 * strings that come from lazily linked call sites. paint() picks a Palette color, builds the count
 * text and gets its labels from siteString0, siteString1 and siteString2. Each of those links a
 * MutableCallSite once through CallSiteLinkage and caches it in the shared cells array. The first
 * call through a site goes to invokeBootstrap, which turns the trailing long key into a field or
 * method handle, rebinds the site to it and invokes it. Keys are decoded by decryptEntry into
 * decodedStrings and resolved into resolvedCache, which the static initializer seeds before any
 * lookup.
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

/**
 * Keeps a signed int count and paints it on top of the ColorBlock2 base drawn by super.paint().
 */
public class ComboCounterHud extends ColorBlock2
{
    /**
     * Each slot holds either a not-yet-resolved String or the Class, Field or Method resolved from
     * it. Every lookup tests instanceof String to tell the two states apart. A key is valid only
     * if its top bits (n >>> 46) fall in 0..4; any other value indexes past this five-slot array.
     */
    private static final Object[] resolvedCache = new Object[5];
    private int count;
    /**
     * Decoded text for each slot, parallel to resolvedCache and written at most once per slot by
     * decryptEntry.
     */
    private static final String[] decodedStrings = new String[5];

    /**
     * Target of every freshly linked site on its first call: array holds the collected call
     * arguments with the long key last. After resolving, the site is rebound so later calls go
     * straight to the member handle and no longer pass through here.
     */
    private static Object invokeBootstrap(final MethodHandles.Lookup obj, final MutableCallSite mutableCallSite, final String str, final MethodType mt, final Object[] array) {
        try {
            // The key is the boxed trailing long, which stringSiteType places last in every site's
            // signature.
            final MethodHandle methodHandle = resolveMethodHandle(obj, mutableCallSite, str, mt, ((Long)array[array.length - 1]).longValue());
            // explicitCastArguments adapts the member handle to the exact site type mt, so
            // invokeExact in the siteString methods keeps matching after the rebind.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, mt));
            // The spreader feeds all array.length values, key included, to the handle for this
            // first call; it accepts the key because resolveMethodHandle appended an ignored long
            // parameter.
            return methodHandle.asSpreader((Class)Object[].class, array.length).invoke(array);
        }
        catch (Throwable t) {
            // rethrow lets checked Throwables from invoke leave a method that declares none,
            // without wrapping them.
            throw rethrow(t);
        }
    }
    
    // The first character of the name selects the kind of member handle to look up.
    private static MethodHandle resolveMethodHandle(final MethodHandles.Lookup caller, final MutableCallSite obj, final String s, final MethodType mt, final long bsmData) {
        final char char1 = s.charAt(0);
        Class<?> clazz = null;
        Field field = null;
        Method method = null;
        try {
            MethodHandle methodHandle;
            if (char1 == 'w' || char1 == '\u00c7' || char1 == 'y' || char1 == '\u00f6') {
                field = resolveField(bsmData);
                clazz = field.getDeclaringClass();
                final String name = field.getName();
                final Class<?> type = field.getType();
                if (char1 == 'w') {
                    methodHandle = caller.findGetter(clazz, name, type);
                }
                else if (char1 == '\u00c7') {
                    methodHandle = caller.findSetter(clazz, name, type);
                }
                else if (char1 == 'y') {
                    methodHandle = caller.findStaticGetter(clazz, name, type);
                }
                else {
                    methodHandle = caller.findStaticSetter(clazz, name, type);
                }
            }
            else {
                method = resolveMethod(bsmData);
                clazz = method.getDeclaringClass();
                final String name2 = method.getName();
                final MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (char1 == '\u00d8') {
                    methodHandle = caller.findVirtual(clazz, name2, methodType);
                }
                else if (char1 == 'L') {
                    methodHandle = caller.findStatic(clazz, name2, methodType);
                }
                else {
                    methodHandle = caller.findSpecial(clazz, name2, methodType, clazz);
                }
            }
            // Appends an ignored long at index parameterCount-1 of the site type. For a site
            // (int,long)String and a static (int)String member, the long goes at index 1, giving
            // (int,long)String. If that index exceeds the handle's own parameter count,
            // dropArguments throws and the catch below reports it.
            return MethodHandles.dropArguments(methodHandle, mt.parameterCount() - 1, new Class[] { long.class });
        }
        catch (Exception ex) {
            // The message names the exception class, then the member if one was resolved or " null
            // " if the failure came earlier, then the exception text; the original exception is
            // not kept as cause.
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
    
    // Decodes the table entry selected by the key on first use and returns its index.
    private static int decryptEntry(final long n) {
        // Bits 46 and up give the slot index; a key equal to 1L << 46 selects slot 1.
        final int n2 = (int)(n >>> 46);
        // Decoding runs only while the decoded slot is empty, so repeat calls return the index
        // without work.
        if (ComboCounterHud.decodedStrings[n2] == null) {
            final Object o = ComboCounterHud.resolvedCache[n2];
            // A slot already holding a non-String, such as the int.class seeded in slot 1, has
            // nothing to decode.
            if (!(o instanceof String)) {
                return n2;
            }
            // Six bits starting at bit 42 select one entry of the switch below, giving the offset
            // n5 that is subtracted from every key byte; selector 63 takes the default branch.
            final int n3 = (int)(n >>> 42 & 0x3FL);
            int n4 = 0;
            switch (n3) {
                case 0: {
                    n4 = 16;
                    break;
                }
                case 1: {
                    n4 = 9;
                    break;
                }
                case 2: {
                    n4 = 13;
                    break;
                }
                case 3: {
                    n4 = 0;
                    break;
                }
                case 4: {
                    n4 = 21;
                    break;
                }
                case 5: {
                    n4 = 34;
                    break;
                }
                case 6: {
                    n4 = 1;
                    break;
                }
                case 7: {
                    n4 = 55;
                    break;
                }
                case 8: {
                    n4 = 22;
                    break;
                }
                case 9: {
                    n4 = 11;
                    break;
                }
                case 10: {
                    n4 = 17;
                    break;
                }
                case 11: {
                    n4 = 58;
                    break;
                }
                case 12: {
                    n4 = 29;
                    break;
                }
                case 13: {
                    n4 = 46;
                    break;
                }
                case 14: {
                    n4 = 8;
                    break;
                }
                case 15: {
                    n4 = 36;
                    break;
                }
                case 16: {
                    n4 = 4;
                    break;
                }
                case 17: {
                    n4 = 35;
                    break;
                }
                case 18: {
                    n4 = 48;
                    break;
                }
                case 19: {
                    n4 = 25;
                    break;
                }
                case 20: {
                    n4 = 44;
                    break;
                }
                case 21: {
                    n4 = 5;
                    break;
                }
                case 22: {
                    n4 = 37;
                    break;
                }
                case 23: {
                    n4 = 20;
                    break;
                }
                case 24: {
                    n4 = 19;
                    break;
                }
                case 25: {
                    n4 = 62;
                    break;
                }
                case 26: {
                    n4 = 40;
                    break;
                }
                case 27: {
                    n4 = 32;
                    break;
                }
                case 28: {
                    n4 = 6;
                    break;
                }
                case 29: {
                    n4 = 43;
                    break;
                }
                case 30: {
                    n4 = 61;
                    break;
                }
                case 31: {
                    n4 = 18;
                    break;
                }
                case 32: {
                    n4 = 33;
                    break;
                }
                case 33: {
                    n4 = 3;
                    break;
                }
                case 34: {
                    n4 = 30;
                    break;
                }
                case 35: {
                    n4 = 10;
                    break;
                }
                case 36: {
                    n4 = 23;
                    break;
                }
                case 37: {
                    n4 = 14;
                    break;
                }
                case 38: {
                    n4 = 57;
                    break;
                }
                case 39: {
                    n4 = 47;
                    break;
                }
                case 40: {
                    n4 = 63;
                    break;
                }
                case 41: {
                    n4 = 49;
                    break;
                }
                case 42: {
                    n4 = 41;
                    break;
                }
                case 43: {
                    n4 = 24;
                    break;
                }
                case 44: {
                    n4 = 7;
                    break;
                }
                case 45: {
                    n4 = 26;
                    break;
                }
                case 46: {
                    n4 = 2;
                    break;
                }
                case 47: {
                    n4 = 50;
                    break;
                }
                case 48: {
                    n4 = 45;
                    break;
                }
                case 49: {
                    n4 = 38;
                    break;
                }
                case 50: {
                    n4 = 60;
                    break;
                }
                case 51: {
                    n4 = 59;
                    break;
                }
                case 52: {
                    n4 = 15;
                    break;
                }
                case 53: {
                    n4 = 28;
                    break;
                }
                case 54: {
                    n4 = 27;
                    break;
                }
                case 55: {
                    n4 = 42;
                    break;
                }
                case 56: {
                    n4 = 52;
                    break;
                }
                case 57: {
                    n4 = 54;
                    break;
                }
                case 58: {
                    n4 = 39;
                    break;
                }
                case 59: {
                    n4 = 51;
                    break;
                }
                case 60: {
                    n4 = 53;
                    break;
                }
                case 61: {
                    n4 = 31;
                    break;
                }
                case 62: {
                    n4 = 56;
                    break;
                }
                default: {
                    n4 = 12;
                    break;
                }
            }
            final int n5 = n4;
            // Splits bits 0..41 of the key into six 7-bit groups, most significant first: i = 0
            // reads bits 35..41 and i = 5 reads bits 0..6. Each group minus n5 is wrapped into
            // 0..127, so a group of 5 with offset 9 gives -4 + 128 = 124.
            final int[] array = new int[6];
            for (int i = 0; i < 6; ++i) {
                int n6 = (int)(n >>> 7 * (5 - i) & 0x7FL) - n5;
                if (n6 < 0) {
                    n6 += 128;
                }
                array[i] = n6;
            }
            final char[] charArray = ((String)o).toCharArray();
            // Each char is XORed with the key bytes in turn, cycling with j % 6, so char 7 uses
            // array[1].
            for (int j = 0; j < charArray.length; ++j) {
                final int n7 = array[j % array.length];
                // A zero key byte ends decoding at that position. If array[2] is 0, chars from
                // index 2 onward keep their stored values.
                if (n7 == 0) {
                    break;
                }
                final char[] array2 = charArray;
                final int n8 = j;
                array2[n8] ^= n7;
            }
            // The decoded String goes to decodedStrings; resolvedCache still holds the original
            // until a resolver replaces it with the resolved member.
            ComboCounterHud.decodedStrings[n2] = new String(charArray);
        }
        return n2;
    }
    
    /**
     * Matches only fields declared directly on obj, by equal name and identical type; returns null
     * when none matches.
     */
    private static Field findField(final Class<?> obj, final String str, final Class<?> clazz) {
        for (final Field field : obj.getDeclaredFields()) {
            if (field.getName().equals(str) && field.getType() == clazz) {
                return field;
            }
        }
        return null;
    }
    
    /**
     * Returns the first declared method of obj with the same name, the identical return type,
     * exactly n parameters and each parameter type identical to array[i]. Order follows
     * getDeclaredMethods, and null means no match.
     */
    private static Method findDeclaredMethod(final Class<?> obj, final String str, final Class<?> clazz, final int n, final Class<?>[] array) {
        for (final Method method : obj.getDeclaredMethods()) {
            if (method.getName().equals(str) && method.getReturnType() == clazz) {
                final Class<?>[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == n) {
                    int i = 0;
                    while (true) {
                        if (i >= n) {
                            return method;
                        }
                        if (parameterTypes[i] != array[i]) {
                            break;
                        }
                        ++i;
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Checks obj's own declared methods, then searches each superinterface depth-first in
     * getInterfaces order, returning the first hit.
     */
    private static Method findMethodRecursive(final Class<?> obj, final String str, final Class<?> clazz, final int n, final Class<?>[] array) {
        final Method declaredMethod = findDeclaredMethod(obj, str, clazz, n, array);
        if (declaredMethod != null) {
            return declaredMethod;
        }
        final Class<?>[] interfaces = (Class<?>[])obj.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Method declaredMethod2 = findMethodRecursive(interfaces[i], str, clazz, n, array);
                if (declaredMethod2 != null) {
                    return declaredMethod2;
                }
            }
        }
        return null;
    }
    
    /**
     * Same depth-first order as findMethodRecursive, applied to fields.
     */
    private static Field findFieldRecursive(final Class<?> obj, final String str, final Class<?> clazz) {
        final Field field = findField(obj, str, clazz);
        if (field != null) {
            return field;
        }
        final Class<?>[] interfaces = (Class<?>[])obj.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Field field2 = findFieldRecursive(interfaces[i], str, clazz);
                if (field2 != null) {
                    return field2;
                }
            }
        }
        return null;
    }
    
    /**
     * Decoded text is the owner key in base 36, a '\b' separator, the method name, '\b', then type
     * keys that each end in '\b'. The result replaces the String in resolvedCache, so each slot is
     * parsed at most once.
     */
    private static Method resolveMethod(final long n) {
        final int decryptEntry = decryptEntry(n);
        final Object o = ComboCounterHud.resolvedCache[decryptEntry];
        if (!(o instanceof String)) {
            return (Method)o;
        }
        final String s = ComboCounterHud.decodedStrings[decryptEntry];
        int index = s.indexOf(8);
        // Every id in the text is a base-36 long that is itself a key, resolved through loadClass
        // and its own slot.
        final Class<?> owner = loadClass(Long.parseLong(s.substring(0, index), 36));
        ++index;
        final int nameEnd = s.indexOf(8, index);
        final String substring = s.substring(index, nameEnd);
        // The type ids after the name are the parameter types followed by the return type.
        int typeCount = -1;
        int n2 = nameEnd;
        do {
            ++typeCount;
            ++n2;
        } while ((n2 = s.indexOf(8, n2)) > -1);
        final int n3 = typeCount - 1;
        final Class<?>[] array = new Class<?>[n3];
        Class<?> clazz = null;
        int index2 = nameEnd + 1;
        for (int n4 = 0; n4 < typeCount; ++n4) {
            final int indexOf = s.indexOf(8, index2);
            clazz = loadClass(Long.parseLong(s.substring(index2, indexOf), 36));
            if (n4 < n3) {
                array[n4] = clazz;
            }
            index2 = indexOf + 1;
        }
        // First pass: walks the superclass chain upward, checking only methods declared on each
        // class.
        Class<?> superclass = owner;
        while (true) {
            final Method declaredMethod = findDeclaredMethod(superclass, substring, clazz, n3, array);
            if (declaredMethod != null) {
                ComboCounterHud.resolvedCache[decryptEntry] = declaredMethod;
                return declaredMethod;
            }
            if (superclass.getName().equals("java.lang.Object")) {
                break;
            }
            superclass = superclass.getSuperclass();
            // A chain that ends in null before reaching java.lang.Object loads the class for a
            // fixed key and stops this pass.
            if (superclass == null) {
                loadClass(280211698221899L);
                break;
            }
        }
        // Second pass: for each class in the same chain, searches its interfaces depth-first, so
        // an interface method is found only after no class in the chain declares a match.
        Class<?> superclass2 = owner;
        while (true) {
            final Class<?>[] interfaces = (Class<?>[])superclass2.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    final Method declaredMethod2 = findMethodRecursive(interfaces[i], substring, clazz, n3, array);
                    if (declaredMethod2 != null) {
                        ComboCounterHud.resolvedCache[decryptEntry] = declaredMethod2;
                        return declaredMethod2;
                    }
                }
            }
            if (superclass2.getName().equals("java.lang.Object")) {
                break;
            }
            Class<?> superclass3;
            // A null superclass is replaced by the class loaded from the same fixed key, and the
            // walk continues from there.
            if ((superclass3 = superclass2.getSuperclass()) == null) {
                superclass3 = loadClass(280211698221899L);
            }
            superclass2 = superclass3;
        }
        final StringBuffer sb = new StringBuffer();
        // Reports the failure as owner, return type, name and parameter list, e.g.
        // "NoSuchMethodException in A R m(P1, P2)".
        sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(clazz.getName()).append(' ').append(substring).append('(');
        int n5 = 0;
        while (n5 < n3) {
            sb.append(array[n5].getName());
            if (++n5 < n3) {
                sb.append(", ");
            }
        }
        sb.append(')');
        throw new RuntimeException(sb.toString());
    }
    
    /**
     * Class.forName loads the decoded name and the Class replaces the String in the slot. Because
     * forName cannot return a primitive type, a slot seeded with one, such as int.class, is
     * returned directly by the branch below.
     */
    private static Class<?> loadClass(final long n) {
        Class<?> clazz = null;
        final int decryptEntry = decryptEntry(n);
        final Object o = ComboCounterHud.resolvedCache[decryptEntry];
        try {
            if (o instanceof String) {
                clazz = Class.forName(ComboCounterHud.decodedStrings[decryptEntry]);
                ComboCounterHud.resolvedCache[decryptEntry] = clazz;
                return clazz;
            }
        }
        catch (Exception ex) {
            // A lookup failure keeps only the exception's text, not the exception itself.
            throw new RuntimeException(ex.toString());
        }
        clazz = (Class<?>)o;
        return clazz;
    }
    
    /**
     * Decoded text is owner key, '\b', field name, '\b', type key. Unlike resolveMethod, the type
     * key runs to the end of the string with no trailing separator.
     */
    private static Field resolveField(final long n) {
        final int decryptEntry = decryptEntry(n);
        final Object o = ComboCounterHud.resolvedCache[decryptEntry];
        if (!(o instanceof String)) {
            return (Field)o;
        }
        final String s = ComboCounterHud.decodedStrings[decryptEntry];
        final char c = '\b';
        int index = 0;
        final Class<?> loadClass = loadClass(Long.parseLong(s.substring(index, index = s.indexOf(c, index)), 36));
        final char c2 = '\b';
        int index2 = index + 1;
        index = s.indexOf(c2, index2);
        final String substring = s.substring(index2, index);
        final Class<?> loadClass2 = loadClass(Long.parseLong(s.substring(index + 1), 36));
        Class<?> superclass = loadClass;
        // Unlike resolveMethod, each class checks its own fields and then its interfaces before
        // the walk moves to its superclass.
        while (true) {
            final Field field = findField(superclass, substring, loadClass2);
            if (field != null) {
                // Caching the Field replaces the String, so the next call with this key returns at
                // the instanceof check above.
                ComboCounterHud.resolvedCache[decryptEntry] = field;
                return field;
            }
            final Class<?>[] interfaces = (Class<?>[])superclass.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    final Field field2 = findFieldRecursive(interfaces[i], substring, loadClass2);
                    if (field2 != null) {
                        ComboCounterHud.resolvedCache[decryptEntry] = field2;
                        return field2;
                    }
                }
            }
            if (superclass.getName().equals("java.lang.Object")) {
                break;
            }
            if ((superclass = superclass.getSuperclass()) == null) {
                superclass = loadClass(280211698221899L);
            }
        }
        final StringBuffer sb = new StringBuffer();
        sb.append("NoSuchFieldException in ").append(loadClass.getName()).append(' ').append(loadClass2.getName()).append(' ').append(substring);
        throw new RuntimeException(sb.toString());
    }
    
    /**
     * Links a new site whose first target gathers the call arguments into an Object[] and prepends
     * lookup, site, name and type, so the first call runs invokeBootstrap. For type
     * (int,long)String, asCollector gathers two values and explicitCastArguments turns the Object
     * result into String.
     */
    private static CallSite bootstrapCallSite(final MethodHandles.Lookup callerClass, final String name, final MethodType methodType) {
        final MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokerHandle().asCollector(Object[].class, methodType.parameterCount()), 0, new Object[] { callerClass, mutableCallSite, name, methodType }), methodType));
            return mutableCallSite;
        }
        catch (Exception ex) {
            // The message starts with " : ", then the name and type, and it keeps the original
            // exception as cause.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(methodType.toString()).toString(), ex);
        }
    }
    
    /**
     * Passes fixed sizes 24 and 10 to ColorBlock2; the counter starts at zero.
     */
    public ComboCounterHud() {
        super(24, 10);
        this.count = 0;
    }
    
    public void increment() {
        // count is a plain int with no bounds, so incrementing Integer.MAX_VALUE wraps to
        // Integer.MIN_VALUE and then paints as negative.
        ++this.count;
    }
    
    public void decrement() {
        --this.count;
    }
    
    public void setCount(final int count) {
        this.count = count;
    }
    
    @Override
    public void paint() {
        // The base is painted first so the color swatch and the text below appear on top of it.
        super.paint();
        Color color;
        try {
            // Strictly positive uses Palette.positive, strictly negative uses Palette.negative,
            // and only exactly zero uses Palette.neutral.
            if (this.count > 0) {
                color = Palette.positive;
            }
            else if (this.count < 0) {
                color = Palette.negative;
            }
            else {
                color = Palette.neutral;
            }
        }
        catch (RenderException ex) {
            throw passThrough(ex);
        }
        final Color color2 = color;
        String s;
        try {
            // Counts of zero and above get the siteString0 prefix before their digits. Negative
            // counts use String.valueOf alone, which already supplies the minus sign, so -3
            // becomes "-3".
            if (this.count >= 0) {
                final StringBuilder append = new StringBuilder().append(siteString0(6102, 315436699358571L));
                final int count = this.count;
                String x;
                try {
                    x = String.valueOf(count);
                }
                catch (RenderException ex2) {
                    throw passThrough(ex2);
                }
                s = append.append(x).toString();
            }
            else {
                s = String.valueOf(this.count);
            }
        }
        catch (RenderException ex3) {
            throw passThrough(ex3);
        }
        String text;
        try {
            text = s;
            // From 9 upward the text is replaced entirely by siteString1's string. A count of 8
            // shows prefix plus "8", while 9 and 12 show the same replacement.
            if (this.count >= 9) {
                text = siteString1(6103, 315436699358571L);
            }
        }
        catch (RenderException ex4) {
            throw passThrough(ex4);
        }
        // Draws siteString2's text in the count's color at 4 and 2 units from the block's top-left
        // corner.
        TextureDraw.drawTextCentered(color2, (float) getX() + 4.0f, (float) getY() + 2.0f, siteString2(6104, 315436699358571L), 6.0f, 6.0f, false);
        // 0.8999999761581421 is the float 0.9f widened to double, so the count text is drawn at
        // 90% scale.
        final TextRenderer scaledRenderer = AppController.current.getMonitor().getScaledRenderer(0.8999999761581421, true);
        // Right-aligns the text: x = left + width - text width - 5, so it always ends 5 units
        // inside the right edge whatever its length.
        scaledRenderer.drawStringPacked(text, (float) getX() + getWidth() - scaledRenderer.getCachedStringWidth(text) - 5.0, (float) getY() + 1.0f, color2);
    }
    
    /**
     * Returns the exception unchanged so each catch can write "throw passThrough(ex)"; the same
     * RenderException reaches the caller.
     */
    private static RenderException passThrough(final RenderException ex) {
        return ex;
    }
    
    static {
        // Must run before any site is linked, because decryptEntry and the resolvers read the
        // seeded slots.
        initTables();
    }
    
    /**
     * Erasure of T lets any Throwable, checked or not, be thrown from a method that declares none;
     * the RuntimeException return type exists only so callers can write "throw rethrow(t)".
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T) t;
    }
    
    /**
     * Slot 1 starts resolved as int.class, so it is never passed to Class.forName; slots 0, 2, 3
     * and 4 start as Strings and are decoded on first use.
     */
    private static void initTables() {
        ComboCounterHud.resolvedCache[0] = "";
        ComboCounterHud.resolvedCache[1] = int.class;
        ComboCounterHud.decodedStrings[1] = "java/lang/Integer";
        ComboCounterHud.resolvedCache[2] = "";
        ComboCounterHud.resolvedCache[3] = "";
        ComboCounterHud.resolvedCache[4] = "";
    }
    
    /**
     * (int,long)String matches the siteString methods, whose invokeExact calls need this exact
     * type.
     */
    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
    }
    
    /**
     * Lookup, String, MethodType returning CallSite, the same shape as bootstrapCallSite.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }
    
    /**
     * Cell 1 caches the static bootstrap handle or the LinkageError from looking it up. A
     * reflective failure is converted by failure(), and value.get() rethrows the stored error on
     * every later call.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage value = CallSiteLinkage.cells.get(1);
        if (value == null) {
            try {
                value = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ComboCounterHud.class, "", bootstrapType()), null);
            }
            catch (final ReflectiveOperationException failure) {
                value = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(failure));
            }
            catch (final LinkageError error) {
                value = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle)value.get();
    }
    
    /**
     * Matches invokeBootstrap's parameters: lookup, site, name, type, then the collected argument
     * array.
     */
    private static MethodType invokerType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
    }
    
    /**
     * Cell 4 caches the invoker handle that bootstrapCallSite binds into every new site, with the
     * same error caching as bootstrapHandle.
     */
    private static MethodHandle invokerHandle() {
        CallSiteLinkage value = CallSiteLinkage.cells.get(4);
        if (value == null) {
            try {
                value = CallSiteLinkage.keep(4, MethodHandles.lookup().findStatic(ComboCounterHud.class, "", invokerType()), null);
            }
            catch (final ReflectiveOperationException failure) {
                value = CallSiteLinkage.keep(4, null, CallSiteLinkage.failure(failure));
            }
            catch (final LinkageError error) {
                value = CallSiteLinkage.keep(4, null, error);
            }
        }
        return (MethodHandle)value.get();
    }
    
    /**
     * Cell 0 holds this site. The first call links it through bootstrapHandle and site(), and a
     * LinkageError from linking is stored so later calls rethrow it instead of retrying.
     */
    private static String siteString0(final int p0, final long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target to be exactly (int,long)String; site() has already
            // checked the type, and invokeBootstrap's rebind keeps it.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable thrown) {
            // Rethrows whatever the target threw, checked or not, without wrapping.
            throw CallSiteLinkage.pass(thrown);
        }
    }
    
    /**
     * Same as siteString0 but with its own cell 2, so this site links and resolves separately even
     * though it is passed the same long key.
     */
    private static String siteString1(final int p0, final long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }
    
    /**
     * Same pattern with cell 3.
     */
    private static String siteString2(final int p0, final long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }
    
    /**
     * Holds one link result, either a value or the LinkageError that replaced it. Cells 0, 2 and 3
     * hold the string call sites, cell 1 the bootstrap handle and cell 4 the invoker handle.
     */
    private static final class CallSiteLinkage
    {
        /**
         * Shared by all callers; a cell is written at most once, through keep.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells;
        final Object value;
        final LinkageError error;
        
        CallSiteLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static CallSiteLinkage keep(final int n, final Object o, final LinkageError e) {
            // compareAndSet installs the record only if the cell is still empty. When two threads
            // race, the loser's record is discarded and both return the winner's, so every caller
            // sees one outcome.
            CallSiteLinkage.cells.compareAndSet(n, null, new CallSiteLinkage(o, e));
            return CallSiteLinkage.cells.get(n);
        }
        
        /**
         * A stored error is thrown again on every call; the value is returned only when no error
         * was recorded.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * Calls the bootstrap with (lookup, name, type). It then requires a CallSite whose target
         * type equals the requested type in array[2]; Errors pass through unchanged and anything
         * else is wrapped in BootstrapMethodError.
         */
        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * Requires a handle with at least two parameters whose first is Lookup. It invokes the
         * handle and converts the result through the identity of the class in array[2], wrapping
         * non-Error failures in BootstrapMethodError.
         */
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * A LinkageError cause is returned as is. Otherwise the exception is mapped by type:
         * IllegalAccessException to IllegalAccessError, NoSuchMethodException to
         * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and anything else to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            Object o = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                o = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                o = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                o = new NoSuchFieldError(ex.getMessage());
            }
            ((LinkageError)o).initCause((Throwable)((ex.getCause() == null) ? ex : ex.getCause()));
            return (LinkageError)o;
        }
        
        /**
         * Same erased-type rethrow as the outer class's rethrow, used by the siteString methods.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }
        
        static {
            // Five empty cells, one per index used by the outer class.
            cells = new AtomicReferenceArray<CallSiteLinkage>(5);
        }
    }
}
