/*
 * Holds an immutable range of three longs (start, position and end) and converts it to and from a
 * Gson JsonObject and to a string; each JSON key and text fragment comes from a static textSite
 * method instead of a literal. Each textSite method links a CallSite once through a bootstrap
 * handle looked up on this class, stores the site or the LinkageError in a shared
 * AtomicReferenceArray cell, and then invokes the site's target with a site id and a long
 * argument. A second group of methods turns a long id into a reflective Class, Method or Field.
 * decodeStringSlot takes a slot from the id's top bits and XOR-decodes that slot's stored text
 * into resolvedNames, and resolveClass, resolveMethod and resolveField parse that text and cache
 * the found member back into resolvedMembers. resolveHandle and invokeLinked then build a
 * MethodHandle for that member, install it on a MutableCallSite and call it.
 */
package app.linkage;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nullable;

public class PositionRange
{
    /**
     * First of the three range values; it is set only by the constructor and never checked against
     * position or end.
     */
    private final long start;
    /**
     * Per-slot cache: a String means the slot is not yet resolved, and a Class, Method or Field
     * means it is. Any slot index taken from an id must lie in 0 to 4, or the array access throws.
     */
    private static final Object[] resolvedMembers = new Object[5];
    /**
     * Decoded descriptor text per slot; a non-null entry tells decodeStringSlot the slot is
     * already decoded and must not be XORed again.
     */
    private static final String[] resolvedNames = new String[5];
    private final long position;
    private final long end;

    static {
        // Runs before any resolve call can happen, so the two slot arrays hold their starting
        // contents whenever decodeStringSlot first reads them.
        initStrings();
    }

    /**
     * Searches only the methods declared directly on clazz, inherited ones excluded. A method
     * matches when its name is equal, its return type is the identical Class object, and its
     * parameter count and each parameter class match argTypes exactly; a subtype or boxed type
     * does not count. Returns the first match or null.
     */
    private static Method findDeclaredMethod(final Class clazz, final String nameP, final Class<?> returnP, final int argCount, final Class[] argTypes) {
        final Method[] declaredMethods = clazz.getDeclaredMethods();
        for (int i = 0; i < declaredMethods.length; ++i) {
            if (declaredMethods[i].getName().equals(nameP) && declaredMethods[i].getReturnType() == returnP) {
                final Class[] parameterTypes = declaredMethods[i].getParameterTypes();
                if (parameterTypes.length == argCount) {
                    int index = 0;
                    // Compares parameters pairwise and breaks at the first mismatch, so index
                    // equals argCount only when every parameter matched.
                    while (index < argCount) {
                        if (parameterTypes[index] != argTypes[index]) {
                            break;
                        }
                        ++index;
                    }
                    if (index == argCount) {
                        return declaredMethods[i];
                    }
                    continue;
                }
            }
        }
        return null;
    }

    // The first character of the call site name selects the kind of member handle to build.
    private static MethodHandle resolveHandle(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String name, final MethodType type, final long id) {
        final char charAt = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (charAt != '\u00e0' && charAt != 'W' && charAt != '\u00de' && charAt != '\u00f5') {
                method = resolveMethod(id);
                final Class<?> declaringClass = method.getDeclaringClass();
                final String memberName = method.getName();
                final Class<?> returnType = method.getReturnType();
                final MethodType methodType = MethodType.methodType(returnType, method.getParameterTypes());
                if (charAt == 'H') {
                    handle = lookup.findVirtual(declaringClass, memberName, methodType);
                }
                else if (charAt == '\u00eb') {
                    handle = lookup.findStatic(declaringClass, memberName, methodType);
                }
                else {
                    handle = lookup.findSpecial(declaringClass, memberName, methodType, declaringClass);
                }
            }
            else {
                field = resolveField(id);
                final Class<?> declaringClass = field.getDeclaringClass();
                final String memberName = field.getName();
                final Class<?> fieldType;
                fieldType = field.getType();
                // The order of field markers is instance getter, instance setter, static getter,
                // and static setter for the last marker.
                if (charAt == '\u00e0') {
                    handle = lookup.findGetter(declaringClass, memberName, fieldType);
                }
                else if (charAt == 'W') {
                    handle = lookup.findSetter(declaringClass, memberName, fieldType);
                }
                else if (charAt == '\u00de') {
                    handle = lookup.findStaticGetter(declaringClass, memberName, fieldType);
                }
                else {
                    handle = lookup.findStaticSetter(declaringClass, memberName, fieldType);
                }
            }
            // The call site's last parameter is the long member id. Dropping a long at that
            // position lets the member handle accept the full argument list and ignore the id. For
            // example, a site of type (Object, long) matches a getter of type (Object) after the
            // drop.
            final MethodHandle dropArguments = MethodHandles.dropArguments(handle, type.parameterCount() - 1, Long.TYPE);
            return dropArguments;
        }
        catch (Exception ex) {
            // Reports the exception class, whichever member was found before the failure (field
            // first, then method, else " null "), and the exception text.
            final StringBuilder message = new StringBuilder();
            message.append(ex.getClass().getName()).append(" : ").append((field != null) ? field.toString() : ((method != null) ? method.toString() : " null ")).append(" : ").append(ex.toString());
            throw new RuntimeException(message.toString());
        }
    }

    /**
     * Null or JSON null gives null, as the Contract states. A non-object element makes
     * getAsJsonObject throw, and a missing key makes get return null, so getAsLong then throws
     * NullPointerException. The three keys from textSite0, textSite1 and textSite2 feed start,
     * position and end, in the constructor's order.
     */
    @Nullable
    @Contract("!null -> !null; null -> null")
    public static PositionRange fromJson(@Nullable final JsonElement jsonElement) {
        if (jsonElement == null || jsonElement.isJsonNull()) {
            return null;
        }
        final JsonObject asJsonObject = jsonElement.getAsJsonObject();
        return new PositionRange(asJsonObject.get(textSite0(6322, 342453012360820L)).getAsLong(), asJsonObject.get(textSite1(6323, 342453012360820L)).getAsLong(), asJsonObject.get(textSite2(6324, 342453012360820L)).getAsLong());
    }

    /**
     * Strictly less-than: position equal to end means nothing remains. For example, position 10
     * and end 10 gives false, and position 9 gives true.
     */
    public boolean hasRemaining() {
        return this.position < this.end;
    }

    /**
     * Checks the class's own methods first, then recurses depth-first through its interfaces and
     * their superinterfaces in declaration order. It never visits superclasses, so resolveMethod
     * walks those itself.
     */
    private static Method findMethodInHierarchy(final Class clazz, final String nameP, final Class<?> returnP, final int argCount, final Class[] argTypes) {
        Method declaredMethod;
        if ((declaredMethod = findDeclaredMethod(clazz, nameP, returnP, argCount, argTypes)) != null) {
            return declaredMethod;
        }
        final Class[] interfaces;
        if ((interfaces = clazz.getInterfaces()) != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                if ((declaredMethod = findMethodInHierarchy(interfaces[i], nameP, returnP, argCount, argTypes)) != null) {
                    return declaredMethod;
                }
            }
        }
        return null;
    }

    /**
     * Joins three fragments from textSite3, textSite4 and textSite5 with start, position and end
     * in that order, and closes with a brace.
     */
    @Override
    public String toString() {
        return textSite3(6328, 342453012360820L) + this.start + textSite4(6329, 342453012360820L) + this.position + textSite5(6330, 342453012360820L) + this.end + '}';
    }

    /**
     * Matches a field declared on clazz by name and identical type; inherited fields are not seen
     * here.
     */
    private static Field findDeclaredField(final Class clazz, final String s, final Class<?> clazz2) {
        final Field[] declaredFields = clazz.getDeclaredFields();
        for (int i = 0; i < declaredFields.length; ++i) {
            if (declaredFields[i].getName().equals(s) && declaredFields[i].getType() == clazz2) {
                return declaredFields[i];
            }
        }
        return null;
    }

    /**
     * Writes start, position and end under keys from textSite6, textSite7 and textSite8. These
     * sites differ from the ones fromJson reads, so any round trip depends on the strings they
     * return.
     */
    public JsonObject toJson() {
        final JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty(textSite6(6325, 342453012360820L), this.start);
        jsonObject.addProperty(textSite7(6326, 342453012360820L), this.position);
        jsonObject.addProperty(textSite8(6327, 342453012360820L), this.end);
        return jsonObject;
    }

    /**
     * Slot 1 is filled with a resolved Class (int) and a non-null name, so both decodeStringSlot
     * and resolveClass return it without decoding. The other slots start as String entries with no
     * decoded name, so their first use decodes them.
     */
    private static void initStrings() {
        resolvedMembers[0] = "";
        resolvedMembers[1] = Integer.TYPE;
        resolvedNames[1] = "java/lang/Integer";
        resolvedMembers[2] = "";
        resolvedMembers[3] = "";
        resolvedMembers[4] = "";
    }

    /**
     * On first use of a slot, loads the class named by the decoded text with Class.forName and
     * replaces the String with the Class, so later calls return it directly. A failed load is
     * rethrown as a RuntimeException that carries only the exception's text.
     */
    private static Class resolveClass(final long stringId) {
        final int stringSlot = decodeStringSlot(stringId);
        final Object o = PositionRange.resolvedMembers[stringSlot];
        Class forName;
        try {
            if (o instanceof String) {
                PositionRange.resolvedMembers[stringSlot] = (forName = Class.forName(PositionRange.resolvedNames[stringSlot]));
                return forName;
            }
        }
        catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        forName = (Class)o;
        return forName;
    }

    public long getStart() {
        return this.start;
    }

    public long getEnd() {
        return this.end;
    }

    public long getPosition() {
        return this.position;
    }

    // Decodes the stored descriptor of the slot encoded in the given id, caching the result.
    private static int decodeStringSlot(final long encoded) {
        // The top 18 bits pick the slot. For example, an id of 1L << 46 selects slot 1.
        final int slot = (int)(encoded >>> 46);
        if (PositionRange.resolvedNames[slot] != null) {
            return slot;
        }
        // A slot whose member is already resolved needs no decoded text, so it is left undecoded.
        final Object o = PositionRange.resolvedMembers[slot];
        if (!(o instanceof String)) {
            return slot;
        }
        final char[] chars = ((String)o).toCharArray();
        // Bits 42 to 47 choose one of 64 cases, and each case sets the offset that is subtracted
        // from every key group below.
        final int rand = (int)(encoded >>> 42 & 0x3FL);
        int shift;
        switch (rand)
        {
            case 0: shift = 17; break;
            case 1: shift = 22; break;
            case 2: shift = 31; break;
            case 3: shift = 50; break;
            case 4: shift = 8; break;
            case 5: shift = 23; break;
            case 6: shift = 56; break;
            case 7: shift = 40; break;
            case 8: shift = 44; break;
            case 9: shift = 21; break;
            case 10: shift = 59; break;
            case 11: shift = 13; break;
            case 12: shift = 3; break;
            case 13: shift = 36; break;
            case 14: shift = 37; break;
            case 15: shift = 7; break;
            case 16: shift = 39; break;
            case 17: shift = 26; break;
            case 18: shift = 1; break;
            case 19: shift = 12; break;
            case 20: shift = 49; break;
            case 21: shift = 46; break;
            case 22: shift = 43; break;
            case 23: shift = 14; break;
            case 24: shift = 35; break;
            case 25: shift = 58; break;
            case 26: shift = 24; break;
            case 27: shift = 10; break;
            case 28: shift = 60; break;
            case 29: shift = 28; break;
            case 30: shift = 48; break;
            case 31: shift = 19; break;
            case 32: shift = 55; break;
            case 33: shift = 15; break;
            case 34: shift = 34; break;
            case 35: shift = 45; break;
            case 36: shift = 41; break;
            case 37: shift = 6; break;
            case 38: shift = 5; break;
            case 39: shift = 27; break;
            case 40: shift = 29; break;
            case 41: shift = 33; break;
            case 42: shift = 62; break;
            case 43: shift = 4; break;
            case 44: shift = 47; break;
            case 45: shift = 9; break;
            case 46: shift = 38; break;
            case 47: shift = 18; break;
            case 48: shift = 42; break;
            case 49: shift = 11; break;
            case 50: shift = 16; break;
            case 51: shift = 54; break;
            case 52: shift = 61; break;
            case 53: shift = 2; break;
            case 54: shift = 57; break;
            case 55: shift = 63; break;
            case 56: shift = 25; break;
            case 57: shift = 0; break;
            case 58: shift = 30; break;
            case 59: shift = 51; break;
            case 60: shift = 52; break;
            case 61: shift = 32; break;
            case 62: shift = 20; break;
            default: shift = 53; break;
        }
        // Bits 0 to 41 hold six 7-bit groups. Group i is read from bit 7*(5-i), so keyBytes[0]
        // comes from bits 35 to 41 and keyBytes[5] from bits 0 to 6.
        final int[] keyBytes = new int[6];
        for (int i = 0; i < keyBytes.length; ++i) {
            final int value = (int)(encoded >>> 7 * (5 - i) & 0x7FL) - shift;
            // Subtracting the offset wraps modulo 128. For example, a group of 5 with an offset of
            // 17 gives -12, which is stored as 116.
            keyBytes[i] = ((value < 0) ? (value + 128) : value);
        }
        // Each character is XORed with the key groups in turn, cycling every six characters.
        for (int j = 0; j < chars.length; ++j) {
            final int keyByte = keyBytes[j % keyBytes.length];
            // A zero key group stops decoding at that character, and the rest of the text is kept
            // as stored.
            if (keyByte == 0) {
                break;
            }
            final char[] target = chars;
            final int charIndex = j;
            final char c = target[charIndex];
            target[charIndex] = (char)(c ^ keyByte);
        }
        PositionRange.resolvedNames[slot] = new String(chars);
        return slot;
    }

    /**
     * Resolves a slot whose decoded text is a descriptor made of tokens that each end in char 8:
     * the owner class id in base 36, the member name, then one base-36 class id per parameter and
     * a final one for the return type. The Method found is cached in the slot.
     */
    private static Method resolveMethod(final long stringId) {
        final int stringSlot = decodeStringSlot(stringId);
        final Object o = PositionRange.resolvedMembers[stringSlot];
        Method declaredMethod;
        if (o instanceof String) {
            final String s = PositionRange.resolvedNames[stringSlot];
            final int index = s.indexOf(8);
            final Class owner = resolveClass(Long.parseLong(s.substring(0, index), 36));
            int cursor = s.indexOf(8, index + 1);
            final String memberName = s.substring(index + 1, cursor);
            // Counts the separators after the name. With two parameter ids and a return id, three
            // separators follow, typeCount becomes 3 and argTypes gets length 2.
            int typeCount = -1;
            int searchIndex = cursor;
            while (true) {
                ++typeCount;
                if ((searchIndex = s.indexOf(8, searchIndex + 1)) <= -1) {
                    break;
                }
            }
            final Class[] argTypes = new Class[typeCount - 1];
            Class returnType = null;
            ++cursor;
            // Every type token is resolved into returnType, but only the first typeCount-1 are
            // kept as parameters, so the last token remains as the return type.
            for (int i = 0; i < typeCount; ++i) {
                final int tokenStart = cursor;
                cursor = s.indexOf(8, cursor);
                returnType = resolveClass(Long.parseLong(s.substring(tokenStart, cursor), 36));
                if (i < argTypes.length) {
                    argTypes[i] = returnType;
                }
                ++cursor;
            }
            Class clazz;
            Class superclass;
            // Walks up the superclass chain from the owner, checking each class's declared
            // methods, until a match is found or java.lang.Object has been checked.
            for (clazz = owner; (declaredMethod = findDeclaredMethod(clazz, memberName, returnType, argTypes.length, argTypes)) == null && !clazz.getName().equals("java.lang.Object"); clazz = superclass) {
                if ((superclass = clazz.getSuperclass()) == null) {
                    // When a class has no superclass (an interface or primitive), the class for a
                    // fixed id is resolved and the superclass walk ends without a match.
                    resolveClass(243562533684211L);
                    break;
                }
            }
            if (declaredMethod != null) {
                PositionRange.resolvedMembers[stringSlot] = declaredMethod;
                return declaredMethod;
            }
            // Second pass: for each class on the chain, searches its interfaces recursively. This
            // finds methods that are declared only on interfaces.
            Class searchClass = owner;
            while (true) {
                final Class[] interfaces;
                if ((interfaces = searchClass.getInterfaces()) != null) {
                    for (int k = 0; k < interfaces.length; ++k) {
                        if ((declaredMethod = findMethodInHierarchy(interfaces[k], memberName, returnType, argTypes.length, argTypes)) != null) {
                            PositionRange.resolvedMembers[stringSlot] = declaredMethod;
                            return declaredMethod;
                        }
                    }
                }
                if (searchClass.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((searchClass = searchClass.getSuperclass()) == null) {
                    // A null superclass is replaced by the class for the same fixed id, and the
                    // loop continues until a class named java.lang.Object has been searched.
                    searchClass = resolveClass(243562533684211L);
                }
            }
            // No match anywhere: the message lists the owner, the return type, the name and the
            // parameter types, separated by commas.
            final StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(memberName).append('(');
            for (int l = 0; l < argTypes.length; ) {
                sb.append(argTypes[l].getName());
                if (++l < argTypes.length) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        declaredMethod = (Method)o;
        return declaredMethod;
    }

    /**
     * Creates a MutableCallSite whose first target collects all call arguments into an Object[]
     * and passes them, after the bound lookup, site, name and type, to the handle from
     * bootstrapHandle1. explicitCastArguments adapts that generic handle to the site's exact type.
     */
    private static CallSite bootstrapCallSite(final MethodHandles.Lookup lookup, final String s, final MethodType methodType) {
        final MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandle1().asCollector(Object[].class, methodType.parameterCount()), 0, lookup, mutableCallSite, s, methodType), methodType));
            return mutableCallSite;
        }
        catch (Exception ex) {
            throw new RuntimeException("" + " : " + s + " : " + methodType.toString(), ex);
        }
    }

    /**
     * Field counterpart of findMethodInHierarchy: it checks declared fields, then interfaces
     * recursively, and never checks superclasses.
     */
    private static Field findFieldInHierarchy(final Class clazz, final String s, final Class<?> clazz2) {
        Field declaredField;
        if ((declaredField = findDeclaredField(clazz, s, clazz2)) != null) {
            return declaredField;
        }
        final Class[] interfaces;
        if ((interfaces = clazz.getInterfaces()) != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                if ((declaredField = findFieldInHierarchy(interfaces[i], s, clazz2)) != null) {
                    return declaredField;
                }
            }
        }
        return null;
    }

    /**
     * Package-private and unchecked: start, position and end are stored as given, in that argument
     * order.
     */
    PositionRange(final long start, final long position, final long end) {
        this.start = start;
        this.position = position;
        this.end = end;
    }

    /**
     * Runs on a site's first call. The array holds the call's arguments, and its last element is
     * the long member id.
     */
    private static Object invokeLinked(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String s, final MethodType methodType, final Object[] array) {
        try {
            final MethodHandle resolveHandle = resolveHandle(lookup, mutableCallSite, s, methodType, (long)array[array.length - 1]);
            // Replaces the site's target with the resolved handle, so later calls go straight to
            // the member and skip resolving.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(resolveHandle, methodType));
            // The current call still has to be completed, so the same handle is invoked with the
            // collected arguments spread back out.
            return resolveHandle.asSpreader(Object[].class, array.length).invoke(array);
        }
        catch (Throwable t) {
            // Any Throwable, checked or not, is rethrown unchanged through rethrow rather than
            // wrapped.
            throw rethrow(t);
        }
    }

    /**
     * Resolves a slot whose descriptor has three tokens: the owner id, a char 8 separator, the
     * field name, another separator, and the field type id, which runs to the end with no trailing
     * separator.
     */
    private static Field resolveField(final long stringId) {
        final int stringSlot = decodeStringSlot(stringId);
        final Object o = PositionRange.resolvedMembers[stringSlot];
        Field declaredField;
        if (o instanceof String) {
            final String s = PositionRange.resolvedNames[stringSlot];
            final int index = s.indexOf(8);
            final Class owner = resolveClass(Long.parseLong(s.substring(0, index), 36));
            final int nameEnd = s.indexOf(8, index + 1);
            final String memberName = s.substring(index + 1, nameEnd);
            final Class fieldType = resolveClass(Long.parseLong(s.substring(nameEnd + 1), 36));
            Class clazz = owner;
            // Each loop round checks the class's declared fields, then all its interfaces
            // recursively, and only then moves to the superclass.
            while ((declaredField = findDeclaredField(clazz, memberName, fieldType)) == null) {
                final Class[] interfaces;
                if ((interfaces = clazz.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        if ((declaredField = findFieldInHierarchy(interfaces[i], memberName, fieldType)) != null) {
                            break;
                        }
                    }
                }
                if (declaredField != null) {
                    break;
                }
                // Reaching java.lang.Object with no match throws, naming the owner, the type and
                // the field name.
                if (clazz.getName().equals("java.lang.Object")) {
                    final StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(memberName);
                    throw new RuntimeException(sb.toString());
                }
                final Class superclass = clazz.getSuperclass();
                // A null superclass is replaced by the class for a fixed id, so the walk keeps
                // going until it reaches java.lang.Object.
                clazz = ((superclass == null) ? resolveClass(243562533684211L) : superclass);
            }
            PositionRange.resolvedMembers[stringSlot] = declaredField;
        }
        else {
            declaredField = (Field)o;
        }
        return declaredField;
    }

    /**
     * The unchecked cast to the type variable is erased at runtime, so t leaves this method as it
     * is, even when it is a checked exception. The declared RuntimeException return lets callers
     * write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T)t;
    }

    /**
     * Cell 0 holds this site. The first call links it through the handle from bootstrapHandle0,
     * and later calls reuse the stored CallSite.
     */
    private static String textSite0(final int siteId, final long arg) {
        BootstrapLinkage bootstrapLinkage = BootstrapLinkage.cells.get(0);
        if (bootstrapLinkage == null) {
            try {
                bootstrapLinkage = BootstrapLinkage.keep(0, BootstrapLinkage.link(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError ex) {
                // A LinkageError is stored too, so every later call rethrows the same error
                // instead of trying to link again.
                bootstrapLinkage = BootstrapLinkage.keep(0, null, ex);
            }
        }
        try {
            // invokeExact needs the call shape (int, long) returning String to match the target's
            // type exactly; link has already checked that type against stringType.
            return (String)((CallSite)bootstrapLinkage.get()).getTarget().invokeExact(siteId, arg);
        }
        catch (Throwable t) {
            throw BootstrapLinkage.pass(t);
        }
    }

    /**
     * Cell 1 caches the handle used to link all textSite call sites, found as a static method of
     * this class with the standard bootstrap shape from bootstrapType0.
     */
    private static MethodHandle bootstrapHandle0() {
        BootstrapLinkage bootstrapLinkage = BootstrapLinkage.cells.get(1);
        if (bootstrapLinkage == null) {
            try {
                bootstrapLinkage = BootstrapLinkage.keep(1, (MethodHandle)MethodHandles.lookup().findStatic((Class)PositionRange.class, "", bootstrapType0()), null);
            }
            catch (ReflectiveOperationException ex) {
                // A reflective lookup failure is turned into the matching LinkageError by failure
                // and stored, so the same error is rethrown on each get.
                bootstrapLinkage = BootstrapLinkage.keep(1, null, BootstrapLinkage.failure(ex));
            }
            catch (LinkageError ex2) {
                bootstrapLinkage = BootstrapLinkage.keep(1, null, ex2);
            }
        }
        return (MethodHandle)bootstrapLinkage.get();
    }

    /**
     * Lookup, name and MethodType returning CallSite: the parameter list a bootstrap handle must
     * accept here.
     */
    private static MethodType bootstrapType0() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    /**
     * Type every textSite call site must have: (int, long) returning String.
     */
    private static MethodType stringType() {
        return MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
    }

    /**
     * Same as textSite0, with cell 2.
     */
    private static String textSite1(final int siteId, final long arg) {
        BootstrapLinkage bootstrapLinkage = BootstrapLinkage.cells.get(2);
        if (bootstrapLinkage == null) {
            try {
                bootstrapLinkage = BootstrapLinkage.keep(2, BootstrapLinkage.link(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError ex) {
                bootstrapLinkage = BootstrapLinkage.keep(2, null, ex);
            }
        }
        try {
            return (String)((CallSite)bootstrapLinkage.get()).getTarget().invokeExact(siteId, arg);
        }
        catch (Throwable t) {
            throw BootstrapLinkage.pass(t);
        }
    }

    /**
     * Same as textSite0, with cell 3.
     */
    private static String textSite2(final int siteId, final long arg) {
        BootstrapLinkage bootstrapLinkage = BootstrapLinkage.cells.get(3);
        if (bootstrapLinkage == null) {
            try {
                bootstrapLinkage = BootstrapLinkage.keep(3, BootstrapLinkage.link(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError ex) {
                bootstrapLinkage = BootstrapLinkage.keep(3, null, ex);
            }
        }
        try {
            return (String)((CallSite)bootstrapLinkage.get()).getTarget().invokeExact(siteId, arg);
        }
        catch (Throwable t) {
            throw BootstrapLinkage.pass(t);
        }
    }

    /**
     * Same as textSite0, with cell 4.
     */
    private static String textSite3(final int siteId, final long arg) {
        BootstrapLinkage bootstrapLinkage = BootstrapLinkage.cells.get(4);
        if (bootstrapLinkage == null) {
            try {
                bootstrapLinkage = BootstrapLinkage.keep(4, BootstrapLinkage.link(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError ex) {
                bootstrapLinkage = BootstrapLinkage.keep(4, null, ex);
            }
        }
        try {
            return (String)((CallSite)bootstrapLinkage.get()).getTarget().invokeExact(siteId, arg);
        }
        catch (Throwable t) {
            throw BootstrapLinkage.pass(t);
        }
    }

    /**
     * Same as textSite0, with cell 5.
     */
    private static String textSite4(final int siteId, final long arg) {
        BootstrapLinkage bootstrapLinkage = BootstrapLinkage.cells.get(5);
        if (bootstrapLinkage == null) {
            try {
                bootstrapLinkage = BootstrapLinkage.keep(5, BootstrapLinkage.link(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError ex) {
                bootstrapLinkage = BootstrapLinkage.keep(5, null, ex);
            }
        }
        try {
            return (String)((CallSite)bootstrapLinkage.get()).getTarget().invokeExact(siteId, arg);
        }
        catch (Throwable t) {
            throw BootstrapLinkage.pass(t);
        }
    }

    /**
     * Same as textSite0, with cell 6.
     */
    private static String textSite5(final int siteId, final long arg) {
        BootstrapLinkage bootstrapLinkage = BootstrapLinkage.cells.get(6);
        if (bootstrapLinkage == null) {
            try {
                bootstrapLinkage = BootstrapLinkage.keep(6, BootstrapLinkage.link(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError ex) {
                bootstrapLinkage = BootstrapLinkage.keep(6, null, ex);
            }
        }
        try {
            return (String)((CallSite)bootstrapLinkage.get()).getTarget().invokeExact(siteId, arg);
        }
        catch (Throwable t) {
            throw BootstrapLinkage.pass(t);
        }
    }

    /**
     * Same as textSite0, with cell 7.
     */
    private static String textSite6(final int siteId, final long arg) {
        BootstrapLinkage bootstrapLinkage = BootstrapLinkage.cells.get(7);
        if (bootstrapLinkage == null) {
            try {
                bootstrapLinkage = BootstrapLinkage.keep(7, BootstrapLinkage.link(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError ex) {
                bootstrapLinkage = BootstrapLinkage.keep(7, null, ex);
            }
        }
        try {
            return (String)((CallSite)bootstrapLinkage.get()).getTarget().invokeExact(siteId, arg);
        }
        catch (Throwable t) {
            throw BootstrapLinkage.pass(t);
        }
    }

    /**
     * Same as textSite0, with cell 8.
     */
    private static String textSite7(final int siteId, final long arg) {
        BootstrapLinkage bootstrapLinkage = BootstrapLinkage.cells.get(8);
        if (bootstrapLinkage == null) {
            try {
                bootstrapLinkage = BootstrapLinkage.keep(8, BootstrapLinkage.link(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError ex) {
                bootstrapLinkage = BootstrapLinkage.keep(8, null, ex);
            }
        }
        try {
            return (String)((CallSite)bootstrapLinkage.get()).getTarget().invokeExact(siteId, arg);
        }
        catch (Throwable t) {
            throw BootstrapLinkage.pass(t);
        }
    }

    /**
     * Same as textSite0, with cell 9.
     */
    private static String textSite8(final int siteId, final long arg) {
        BootstrapLinkage bootstrapLinkage = BootstrapLinkage.cells.get(9);
        if (bootstrapLinkage == null) {
            try {
                bootstrapLinkage = BootstrapLinkage.keep(9, BootstrapLinkage.link(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError ex) {
                bootstrapLinkage = BootstrapLinkage.keep(9, null, ex);
            }
        }
        try {
            return (String)((CallSite)bootstrapLinkage.get()).getTarget().invokeExact(siteId, arg);
        }
        catch (Throwable t) {
            throw BootstrapLinkage.pass(t);
        }
    }

    /**
     * Cell 10 caches the generic handle that bootstrapCallSite installs as each MutableCallSite's
     * first target. Its shape comes from invokeType.
     */
    private static MethodHandle bootstrapHandle1() {
        BootstrapLinkage bootstrapLinkage = BootstrapLinkage.cells.get(10);
        if (bootstrapLinkage == null) {
            try {
                bootstrapLinkage = BootstrapLinkage.keep(10, (MethodHandle)MethodHandles.lookup().findStatic((Class)PositionRange.class, "", invokeType()), null);
            }
            catch (ReflectiveOperationException ex) {
                bootstrapLinkage = BootstrapLinkage.keep(10, null, BootstrapLinkage.failure(ex));
            }
            catch (LinkageError ex2) {
                bootstrapLinkage = BootstrapLinkage.keep(10, null, ex2);
            }
        }
        return (MethodHandle)bootstrapLinkage.get();
    }

    /**
     * Lookup, MutableCallSite, name, MethodType and collected Object[] arguments, returning
     * Object.
     */
    private static MethodType invokeType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
    }

    /**
     * One stored linkage outcome: either a value (a CallSite or a MethodHandle) or the
     * LinkageError that linking raised.
     */
    private static final class BootstrapLinkage
    {
        /**
         * Eleven write-once cells: cell 0 for textSite0, cell 1 for bootstrapHandle0, cells 2 to 9
         * for textSite1 to textSite8, and cell 10 for bootstrapHandle1.
         */
        static final AtomicReferenceArray<BootstrapLinkage> cells;
        final Object value;
        final LinkageError error;

        static {
            cells = new AtomicReferenceArray<BootstrapLinkage>(11);
        }

        BootstrapLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first outcome stored in a cell. When two threads race, both
         * get back the same winning entry from the final read.
         */
        static BootstrapLinkage keep(final int siteId, final Object o, final LinkageError linkageError) {
            BootstrapLinkage.cells.compareAndSet(siteId, null, new BootstrapLinkage(o, linkageError));
            return BootstrapLinkage.cells.get(siteId);
        }

        /**
         * Throws the stored error when there is one, so a failed link fails the same way on every
         * use.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls the bootstrap handle with lookup, name and type. The result must be a CallSite
         * whose target type equals the requested type in args[2]; otherwise the call fails.
         */
        static Object link(final MethodHandle methodHandle, final Object... args) {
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
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires at least two parameters, with Lookup first. It calls the handle, then passes
         * the result through an identity handle for the Class in array[2], which fails when the
         * value does not fit that type.
         */
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            Object invoke = null;
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                invoke = MethodHandles.identity((Class)array[2]).invoke(invokeWithArguments);
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
            return invoke;
        }

        /**
         * Returns the cause when it is already a LinkageError. Otherwise it builds a matching
         * error: IllegalAccessError, NoSuchMethodError or NoSuchFieldError, or
         * IncompatibleClassChangeError for any other reflective failure.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            LinkageError error;
            if (ex.getCause() instanceof LinkageError) {
                error = (LinkageError)ex.getCause();
            }
            else {
                error = new IncompatibleClassChangeError(ex.getMessage());
                if (ex instanceof IllegalAccessException) {
                    error = new IllegalAccessError(ex.getMessage());
                }
                if (ex instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(ex.getMessage());
                }
                if (ex instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(ex.getMessage());
                }
                // The new error's cause is the exception's own cause when there is one, and the
                // exception itself otherwise.
                error.initCause((ex.getCause() == null) ? ex : ex.getCause());
            }
            return error;
        }

        /**
         * Same erased-cast rethrow as the outer rethrow: it lets the textSite methods rethrow any
         * Throwable from invokeExact as it is.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }
    }
}
