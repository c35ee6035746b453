/*
 * Paints a row showing its holder's title and places two child labels, and carries its own
 * reflective linkage layer behind that. A long key picks a cache slot by its top bits; decodeEntry
 * unmasks that slot's stored text once into strings, and resolveClass, resolveField and
 * resolveMethod parse the text as '\b'-separated base-36 keys, then replace the slot with the
 * found Class, Field or Method. bootstrapCallSite builds a MutableCallSite whose first call runs
 * bootstrapInvoke, which turns the trailing key into a method handle, retargets the site and
 * finishes the call. CallSiteLinker keeps lazily built handles and call sites in four atomic
 * cells, remembering a LinkageError so it is rethrown on each later use.
 */
package app.linkage;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Row component over a TreePageAnimator whose page type drives the primary label; the static
 * members below are shared by all instances.
 */
public class LabelPainter extends MovableEntity {
    /**
     * Per-index slot holding either a String not yet resolved or the resolved Class, Field or
     * Method; the index is the key's top bits, so only indices 0 to 4 fit.
     */
    private static final Object[] cache = new Object[5];
    private TextLabel2 primaryPainter;
    /**
     * Unmasked descriptor text per index, written once by decodeEntry; a non-null slot marks that
     * index as already decoded.
     */
    private static final String[] strings = new String[5];
    /**
     * The same object handed to the superclass constructor; a null page type disables and skips
     * the primary label in paint.
     */
    private TreePageAnimator model;
    private TextLabel2 secondaryPainter;

    /**
     * Scans only the owner's own declared methods, not inherited ones, and returns the first whose
     * name matches, whose return type is the identical Class and whose parameter types match one
     * by one by identity; null if none. With paramCount 0 the inner loop never runs, so the first
     * name and return-type match is returned.
     */
    private static Method findDeclaredMethod(Class owner, String string, Class returnType, int paramCount, Class[] paramTypes) {
        Method[] methodArray = owner.getDeclaredMethods();
        for (int i = 0; i < methodArray.length; ++i) {
            Class<?>[] classArray;
            Method method = methodArray[i];
            // Short-circuiting means parameter types are fetched only once the name and return
            // type already match.
            if (!method.getName().equals(string) || method.getReturnType() != returnType || (classArray = method.getParameterTypes()).length != paramCount) continue;
            int n2 = 0;
            while (n2 < paramCount) {
                if (classArray[n2] != paramTypes[n2]) break;
                ++n2;
            }
            // n2 below paramCount means the loop broke on a mismatched parameter, so this method
            // is skipped.
            if (n2 < paramCount) continue;
            return method;
        }
        return null;
    }

    @Override
    public void onLoad() {
    }

    // Descriptor layout: owner, name, parameter types and return type, each followed by '\b'.
    private static Method resolveMethod(long l) {
        // Ensures strings[n] holds the unmasked descriptor whenever the slot still holds a String.
        int n = decodeEntry(l);
        Object object = cache[n];
        // A non-String slot is a Method resolved earlier and is returned at the end, so the
        // parsing below runs at most once per index unless it throws.
        if (object instanceof String) {
            Object object2 = strings[n];
            // The owner segment before the first '\b' is a base-36 number used as a key; for
            // example a segment "zz" parses to 35 * 36 + 35 = 1295.
            int n2 = ((String)object2).indexOf(8);
            Class owner = resolveClass(Long.parseLong(((String)object2).substring(0, n2), 36));
            // Java evaluates the arguments left to right: the first moves past the separator, the
            // second then moves n2 to the next separator, so the name is the text between the
            // first and second '\b'.
            String string = ((String)object2).substring(++n2, n2 = ((String)object2).indexOf(8, n2));
            // Counts the separators after the name, one per type segment; for a tail "a\bb\bc\b"
            // n3 ends at 3.
            int n3 = -1;
            int n4 = n2;
            do {
                ++n3;
                ++n4;
            } while ((n4 = ((String)object2).indexOf(8, n4)) > -1);
            // Every type segment but the last is a parameter type, so the tail above gives two
            // parameters; at least one segment must follow the name, or the array size is -1 and
            // this throws.
            Class[] classArray = new Class[n3 - 1];
            Class returnType = null;
            n4 = n2 + 1;
            // returnType is overwritten on each pass, so after the loop it holds the last
            // segment's class while the earlier ones fill classArray.
            for (n2 = 0; n2 < n3; ++n2) {
                int n5 = ((String)object2).indexOf(8, n4);
                returnType = resolveClass(Long.parseLong(((String)object2).substring(n4, n5), 36));
                if (n2 < classArray.length) {
                    classArray[n2] = returnType;
                }
                n4 = n5 + 1;
            }
            // First pass checks declared methods of the owner and each superclass in turn,
            // stopping after java.lang.Object.
            Class searchClass = owner;
            do {
                Method method;
                // continue in a do-while jumps to the loop condition, which moves the search to
                // the superclass.
                if ((method = LabelPainter.findDeclaredMethod(searchClass, string, returnType, classArray.length, classArray)) == null) continue;
                cache[n] = method;
                return method;
            } while (!searchClass.getName().equals("java.lang.Object") && (searchClass = searchClass.getSuperclass()) != null);
            // The chain ended on a null superclass before java.lang.Object, as with an interface
            // owner; the returned class is discarded and the call only decodes and loads that
            // fixed key's slot.
            if (searchClass == null) {
                resolveClass(264676435695547L);
            }
            // Second pass searches the interfaces of each class in the chain, each one depth-first
            // through findInterfaceMethod.
            searchClass = owner;
            do {
                Class[] classArray2;
                if ((classArray2 = searchClass.getInterfaces()) != null) {
                    for (int i = 0; i < classArray2.length; ++i) {
                        Method method = LabelPainter.findInterfaceMethod(classArray2[i], string, returnType, classArray.length, classArray);
                        if (method == null) continue;
                        cache[n] = method;
                        return method;
                    }
                }
                if (searchClass.getName().equals("java.lang.Object")) break;
                if ((searchClass = searchClass.getSuperclass()) != null) continue;
                // With no superclass left before java.lang.Object, the walk goes on from the class
                // behind a fixed key instead of ending.
                searchClass = resolveClass(264676435695547L);
            } while (true);
            // Neither pass found a match, so the message lists owner, return type, name and
            // comma-separated parameter types, for example "NoSuchMethodException in a.B int
            // f(int, long)".
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(string).append('(');
            // n is reused as a counter; the cache index is not needed past this point.
            n = 0;
            while (n < classArray.length) {
                stringBuffer.append(classArray[n].getName());
                if (++n < classArray.length) {
                    stringBuffer.append(", ");
                }
            }
            stringBuffer.append(')');
            throw new RuntimeException(stringBuffer.toString());
        }
        return (Method)object;
    }

    /**
     * Checks the interface's own declared fields first, then each of its superinterfaces
     * recursively, returning the first field with that name and identical type, or null.
     */
    private static Field findInterfaceField(Class owner, String string, Class fieldType) {
        Field field;
        if ((field = LabelPainter.findDeclaredField(owner, string, fieldType)) != null) {
            return field;
        }
        Class<?>[] classArray = owner.getInterfaces();
        if (classArray != null) {
            for (int i = 0; i < classArray.length; ++i) {
                if ((field = LabelPainter.findInterfaceField(classArray[i], string, fieldType)) == null) continue;
                return field;
            }
        }
        return null;
    }

    /**
     * Same depth-first search as findInterfaceField but for methods, with findDeclaredMethod's
     * exact-type matching at every level.
     */
    private static Method findInterfaceMethod(Class owner, String string, Class returnType, int paramCount, Class[] paramTypes) {
        Method method;
        if ((method = LabelPainter.findDeclaredMethod(owner, string, returnType, paramCount, paramTypes)) != null) {
            return method;
        }
        Class[] classArray = owner.getInterfaces();
        if (classArray != null) {
            for (int i = 0; i < classArray.length; ++i) {
                if ((method = LabelPainter.findInterfaceMethod(classArray[i], string, returnType, paramCount, paramTypes)) == null) continue;
                return method;
            }
        }
        return null;
    }

    @Override
    public void onUnload() {
    }

    // Decodes the masked string for the key once and caches it.
    private static int decodeEntry(long l) {
        // The top 18 bits (46 to 63) of the key give the cache index; a key of 1L << 46 yields
        // index 1.
        int n = (int)(l >>> 46);
        if (strings[n] != null) {
            return n;
        }
        Object object = cache[n];
        // Slots already holding a resolved member need no unmasking.
        if (!(object instanceof String)) {
            return n;
        }
        int n2 = 0;
        // A 6-bit selector from bits 42 to 47, whose top two bits overlap the index; the switch
        // maps it to an offset n2.
        int n3 = (int)(l >>> 42 & 63L);
        // Java rejects duplicate case labels, so these 64 cases cover every selector from 0 to 63
        // and n2 is always set by the table.
        switch (n3) {
            case 33: {
                n2 = 45;
                break;
            }
            case 18: {
                n2 = 6;
                break;
            }
            case 7: {
                n2 = 2;
                break;
            }
            case 22: {
                n2 = 51;
                break;
            }
            case 0: {
                n2 = 19;
                break;
            }
            case 54: {
                n2 = 14;
                break;
            }
            case 4: {
                n2 = 55;
                break;
            }
            case 11: {
                n2 = 30;
                break;
            }
            case 34: {
                n2 = 63;
                break;
            }
            case 37: {
                n2 = 33;
                break;
            }
            case 23: {
                n2 = 7;
                break;
            }
            case 56: {
                n2 = 36;
                break;
            }
            case 30: {
                n2 = 56;
                break;
            }
            case 28: {
                n2 = 52;
                break;
            }
            case 43: {
                n2 = 59;
                break;
            }
            case 46: {
                n2 = 57;
                break;
            }
            case 52: {
                n2 = 25;
                break;
            }
            case 53: {
                n2 = 31;
                break;
            }
            case 41: {
                n2 = 50;
                break;
            }
            case 3: {
                n2 = 41;
                break;
            }
            case 45: {
                n2 = 54;
                break;
            }
            case 25: {
                n2 = 62;
                break;
            }
            case 48: {
                n2 = 0;
                break;
            }
            case 35: {
                n2 = 35;
                break;
            }
            case 44: {
                n2 = 47;
                break;
            }
            case 12: {
                n2 = 12;
                break;
            }
            case 62: {
                n2 = 46;
                break;
            }
            case 58: {
                n2 = 21;
                break;
            }
            case 49: {
                n2 = 15;
                break;
            }
            case 55: {
                n2 = 48;
                break;
            }
            case 5: {
                n2 = 42;
                break;
            }
            case 8: {
                n2 = 34;
                break;
            }
            case 9: {
                n2 = 29;
                break;
            }
            case 61: {
                n2 = 32;
                break;
            }
            case 17: {
                n2 = 28;
                break;
            }
            case 13: {
                n2 = 18;
                break;
            }
            case 20: {
                n2 = 13;
                break;
            }
            case 26: {
                n2 = 3;
                break;
            }
            case 39: {
                n2 = 11;
                break;
            }
            case 50: {
                n2 = 17;
                break;
            }
            case 1: {
                n2 = 9;
                break;
            }
            case 31: {
                n2 = 44;
                break;
            }
            case 14: {
                n2 = 4;
                break;
            }
            case 6: {
                n2 = 39;
                break;
            }
            case 47: {
                n2 = 38;
                break;
            }
            case 16: {
                n2 = 23;
                break;
            }
            case 2: {
                n2 = 61;
                break;
            }
            case 19: {
                n2 = 1;
                break;
            }
            case 24: {
                n2 = 27;
                break;
            }
            case 10: {
                n2 = 49;
                break;
            }
            case 51: {
                n2 = 10;
                break;
            }
            case 60: {
                n2 = 5;
                break;
            }
            case 21: {
                n2 = 8;
                break;
            }
            case 57: {
                n2 = 58;
                break;
            }
            case 38: {
                n2 = 16;
                break;
            }
            case 42: {
                n2 = 53;
                break;
            }
            case 59: {
                n2 = 37;
                break;
            }
            case 63: {
                n2 = 43;
                break;
            }
            case 27: {
                n2 = 22;
                break;
            }
            case 29: {
                n2 = 60;
                break;
            }
            case 15: {
                n2 = 40;
                break;
            }
            case 32: {
                n2 = 26;
                break;
            }
            case 36: {
                n2 = 24;
                break;
            }
            case 40: {
                n2 = 20;
                break;
            }
        }
        int n4 = n2;
        int[] nArray = new int[6];
        for (int i = 0; i < nArray.length; ++i) {
            // Takes six 7-bit groups from bits 0 to 41, the first from bits 35 to 41, and
            // subtracts the offset modulo 128; a group of 5 with offset 19 gives 5 - 19 = -14,
            // then -14 + 128 = 114.
            int n5 = (int)(l >>> 7 * (5 - i) & 127L);
            if ((n5 -= n4) < 0) {
                n5 += 128;
            }
            nArray[i] = n5;
        }
        char[] cArray = ((String)object).toCharArray();
        for (int i = 0; i < cArray.length; ++i) {
            // The six values repeat along the text, so char 7 is XORed with nArray[1].
            int n6 = nArray[i % nArray.length];
            // A zero value ends the unmasking, leaving that char and all after it as stored.
            if (n6 == 0) break;
            cArray[i] = (char)(cArray[i] ^ n6);
        }
        // Only strings[] gets the unmasked text; cache keeps its String entry, so the resolve
        // methods still see the slot as unresolved.
        LabelPainter.strings[n] = new String(cArray);
        return n;
    }

    /**
     * The first char of the call-site name picks the handle: four codes give an instance getter,
     * instance setter, static getter or static setter for the field behind key l, 'm' a virtual
     * method, another code a static one, and any other char findSpecial with the owner as caller.
     */
    private static MethodHandle bootstrapHandle(Lookup lookup, MutableCallSite mutableCallSite, String string, MethodType methodType, long l) {
        Field field = null;
        Method method = null;
        char c = string.charAt(0);
        try {
            MethodHandle methodHandle;
            Class owner;
            String memberName;
            if (c == '\u00c1' || c == 'X' || c == '\u00e6' || c == 'i') {
                field = LabelPainter.resolveField(l);
                owner = field.getDeclaringClass();
                memberName = field.getName();
                Class memberType = field.getType();
                if (c == '\u00c1') {
                    methodHandle = lookup.findGetter(owner, memberName, memberType);
                } else if (c == 'X') {
                    methodHandle = lookup.findSetter(owner, memberName, memberType);
                } else if (c == '\u00e6') {
                    methodHandle = lookup.findStaticGetter(owner, memberName, memberType);
                } else {
                    methodHandle = lookup.findStaticSetter(owner, memberName, memberType);
                }
            } else {
                method = LabelPainter.resolveMethod(l);
                owner = method.getDeclaringClass();
                memberName = method.getName();
                MethodType handleType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (c == 'm') {
                    methodHandle = lookup.findVirtual(owner, memberName, handleType);
                } else if (c == '\u00c8') {
                    methodHandle = lookup.findStatic(owner, memberName, handleType);
                } else {
                    methodHandle = lookup.findSpecial(owner, memberName, handleType, owner);
                }
            }
            // The key is passed as the call site's last argument; inserting an ignored long there
            // makes the handle accept the site's full argument list.
            return MethodHandles.dropArguments(methodHandle, methodType.parameterCount() - 1, Long.TYPE);
        }
        catch (Exception exception2) {
            StringBuilder builder = new StringBuilder();
            builder.append(exception2.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(exception2.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    public TextLabel2 getSecondaryPainter() {
        return this.secondaryPainter;
    }

    @Override
    public void onResize() {
    }

    /**
     * Slot 1 starts resolved as Integer.TYPE with its strings entry set, so decodeEntry returns
     * early for it; slots 0, 2, 3 and 4 start as String entries and are decoded and resolved on
     * first use.
     */
    private static void initConstants() {
        LabelPainter.cache[0] = "";
        LabelPainter.cache[1] = Integer.TYPE;
        LabelPainter.strings[1] = "java/lang/Integer";
        LabelPainter.cache[2] = "";
        LabelPainter.cache[3] = "";
        LabelPainter.cache[4] = "";
    }

    /**
     * Matches only fields declared directly on the owner, by name and identical type, returning
     * the first hit or null.
     */
    private static Field findDeclaredField(Class owner, String string, Class fieldType) {
        Field[] fieldArray = owner.getDeclaredFields();
        for (int i = 0; i < fieldArray.length; ++i) {
            Field field = fieldArray[i];
            if (!field.getName().equals(string) || field.getType() != fieldType) continue;
            return field;
        }
        return null;
    }

    @Override
    public void paint() {
        // Text is drawn at 0.9 scale; the title's y comes from the row's midpoint less half the
        // value returned by getStringWidth.
        TextRenderer renderer = this.getRenderer(0.9);
        Color color = Palette.textColor;
        String string = this.getHolder().getTitle();
        double d = renderer.getStringWidth(string);
        double d2 = this.getY() + this.getHeight() / 2.0 - d / 2.0;
        // The title starts 18 units (10 + 8) right of the row's left edge.
        renderer.drawStringPacked(this.getHolder().getTitle(), this.getX() + 10.0 + 8.0, d2, color);
        // The secondary label is moved on each paint, 3 units (5 - 2) right of the row's left edge
        // and as tall as the row, so it follows the row when it moves.
        this.secondaryPainter.setX(this.getX() + 5.0 - 2.0);
        this.secondaryPainter.setY(this.getY());
        this.secondaryPainter.setHeight(this.getHeight());
        TextLabel2 painter = this.primaryPainter;
        // The primary label is enabled only while the model has a page type; when there is none
        // the method returns before placing it.
        painter.setEnabled(this.model.getPageType() != null);
        if (this.model.getPageType() == null) {
            return;
        }
        // The primary label sits 15.5 units (7.5 + 8) in from the box's right edge; with x 100 and
        // box width 200 its x is 284.5.
        this.primaryPainter.setX(this.getX() + this.getBoxWidth() - 7.5 - 8.0);
        this.primaryPainter.setY(this.getY());
        this.primaryPainter.setHeight(this.getHeight());
        painter = this.primaryPainter;
        // An active page type fills the label with the highlight color; otherwise the fill is set
        // to null.
        Color color2 = this.model.getPageType().isActive() ? Palette.highlight : null;
        painter.setFillColor(color2);
    }

    // Descriptor layout: owner, name and field type, separated by '\b'.
    private static Field resolveField(long key) {
        // Ensures strings holds the unmasked descriptor while the slot still holds a String; a
        // resolved Field is returned at the end unchanged.
        int cacheIndex = decodeEntry(key);
        Object cacheEntry = cache[cacheIndex];
        Field result;
        if (cacheEntry instanceof String) {
            String descriptor = strings[cacheIndex];
            int delimIndex = descriptor.indexOf('\b');
            String className = descriptor.substring(0, delimIndex);
            Class owner = resolveClass(Long.parseLong(className, 36));
            // After this assignment delimIndex sits on the second separator; unlike a method
            // descriptor the type segment is the whole remainder, with no trailing '\b'.
            String fieldName = descriptor.substring(delimIndex + 1, delimIndex = descriptor.indexOf('\b', delimIndex + 1));
            String typeName = descriptor.substring(delimIndex + 1);
            Class fieldType = resolveClass(Long.parseLong(typeName, 36));
            Class searchClass = owner;
            // At each level of the chain the class's own fields are checked, then its interfaces
            // recursively, before moving to the superclass.
            do {
                if ((result = LabelPainter.findDeclaredField(searchClass, fieldName, fieldType)) != null) {
                    cache[cacheIndex] = result;
                    return result;
                }
                Class[] interfaces = searchClass.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        if ((result = LabelPainter.findInterfaceField(interfaces[i], fieldName, fieldType)) == null) continue;
                        cache[cacheIndex] = result;
                        return result;
                    }
                }
                if (searchClass.getName().equals("java.lang.Object")) break;
                searchClass = searchClass.getSuperclass();
                if (searchClass != null) continue;
                // With no superclass left before java.lang.Object, the walk continues from the
                // class behind a fixed key.
                searchClass = resolveClass(264676435695547L);
            } while (true);
            StringBuffer error = new StringBuffer();
            error.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
            throw new RuntimeException(error.toString());
        }
        return (Field)cacheEntry;
    }

    /**
     * Initial target of each MutableCallSite built by bootstrapCallSite; the collected arguments
     * end with the boxed long key. It resolves the handle, makes it the site's target cast to the
     * site type so later calls skip this path, then spreads the same arguments, key included, into
     * the handle to finish this first call.
     */
    private static Object bootstrapInvoke(Lookup lookup, MutableCallSite mutableCallSite, String string, MethodType methodType, Object[] argumentsWithExtra) {
        try {
            MethodHandle handle = LabelPainter.bootstrapHandle(lookup, mutableCallSite, string, methodType, (Long)argumentsWithExtra[argumentsWithExtra.length - 1]);
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(handle, methodType));
            MethodHandle spread = handle.asSpreader(Object[].class, argumentsWithExtra.length);
            return spread.invoke(argumentsWithExtra);
        }
        catch (Throwable error) {
            // The original throwable is rethrown unwrapped, checked exceptions included.
            throw LabelPainter.rethrowUnchecked(error);
        }
    }

    /**
     * Both label texts come from the string call sites with the same key and adjacent indices; the
     * primary label toggles through ToggleAction while the secondary delegates to ActionAdapter on
     * the model, and addChildren registers both as children.
     */
    public LabelPainter(TreePageAnimator p) {
        super(p);
        this.primaryPainter = new TextLabel2(LabelPainter.lookupString(8494, 315577362245535L));
        this.secondaryPainter = new TextLabel2(LabelPainter.stringSiteLookup(8495, 315577362245535L));
        this.model = p;
        this.primaryPainter.setClickHandler(new ToggleAction(this, this.model));
        this.secondaryPainter.setClickHandler(new ActionAdapter(this.model));
        this.addChildren(new Component2[]{this.primaryPainter, this.secondaryPainter});
    }

    /**
     * Has the (Lookup, String, MethodType)CallSite shape of lookupHandleType. The site's first
     * target is the cell 3 handle with lookup, site, name and type bound in front and the call's
     * arguments collected into an Object[], then cast to the site type.
     */
    private static CallSite bootstrapCallSite(Lookup lookup, String string, MethodType methodType) {
        MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            MethodHandle delegate = MethodHandles.insertArguments(LabelPainter.lookupCallSiteHandle().asCollector(Object[].class, methodType.parameterCount()), 0, lookup, mutableCallSite, string, methodType);
            delegate = MethodHandles.explicitCastArguments(delegate, methodType);
            mutableCallSite.setTarget(delegate);
            return mutableCallSite;
        }
        catch (Exception exception) {
            StringBuilder sb = new StringBuilder();
            sb.append("").append(" : ").append(string).append(" : ").append(methodType.toString());
            // The message carries the call-site name and type; the original exception is kept as
            // the cause.
            throw new RuntimeException(sb.toString(), exception);
        }
    }

    static {
        // Seeds the cache before any key is resolved.
        LabelPainter.initConstants();
    }

    /**
     * Loads the class named by the unmasked text the first time and caches it; a resolved slot is
     * returned as is, so slot 1 yields Integer.TYPE without loading anything.
     */
    private static Class resolveClass(long l) {
        Object object = null;
        int n = LabelPainter.decodeEntry(l);
        object = cache[n];
        try {
            if (object instanceof String) {
                object = Class.forName(strings[n]);
                LabelPainter.cache[n] = object;
            }
        }
        catch (Exception exception) {
            // Only the exception's text survives; the original is not chained as cause.
            throw new RuntimeException(exception.toString());
        }
        return (Class)object;
    }

    @Override
    public void onEvent(UiEvent event) {
    }

    /**
     * The cast to T is unchecked, so the throwable leaves as is; the return type lets callers
     * write throw rethrowUnchecked(e).
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Cell 0 holds this call site once built; the first call links it by invoking the cell 1
     * bootstrap with this class's lookup, a name and the (int, long)String type.
     */
    private static String lookupString(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null)
            try {
                var bootstrap = LabelPainter.lookupStringHandle();
                var lookup = MethodHandles.lookup();
                var siteType = LabelPainter.stringSiteType();
                // keep stores only if the cell is still empty, so when threads race every caller
                // ends up with the first stored entry.
                linked = CallSiteLinker.keep(0, CallSiteLinker.bindSite(bootstrap, lookup, "", siteType), null);
            } catch (LinkageError error) {
                // A link failure is stored in the cell and rethrown by get() on this and every
                // later call.
                linked = CallSiteLinker.keep(0, null, error);
            }
        try {
            // invokeExact needs the exact types: int and long arguments and a String cast,
            // matching stringSiteType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw (CallSiteLinker.passThrough(thrown));
        }
    }

    /**
     * Cell 1 caches a handle to a static method of this class with lookupHandleType's shape;
     * reflective failures are turned into a LinkageError by failureOf and remembered.
     */
    private static MethodHandle lookupStringHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null)
            try {
                var cell = 1;
                var lookup = MethodHandles.lookup();
                var owner = LabelPainter.class;
                var handle = lookup.findStatic(owner, "", LabelPainter.lookupHandleType());
                linked = CallSiteLinker.keep(cell, handle, null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failureOf(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        return (MethodHandle) linked.get();
    }

    private static MethodType lookupHandleType() {
        Class<?>[] parameters = new Class<?>[]{Lookup.class, String.class, MethodType.class};
        return (MethodType.methodType(CallSite.class, parameters));
    }

    private static MethodType stringSiteType() {
        Class<?>[] parameters = new Class<?>[]{int.class, long.class};
        return (MethodType.methodType(String.class, parameters));
    }

    /**
     * Same steps as lookupString but in cell 2, so this call site is linked and retargeted apart
     * from the one in cell 0.
     */
    private static String stringSiteLookup(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null)
            try {
                var bootstrap = LabelPainter.lookupStringHandle();
                var lookup = MethodHandles.lookup();
                var siteType = LabelPainter.stringSiteType();
                linked = CallSiteLinker.keep(2, CallSiteLinker.bindSite(bootstrap, lookup, "", siteType), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw (CallSiteLinker.passThrough(thrown));
        }
    }

    /**
     * Cell 3 caches the handle bootstrapCallSite binds as each site's first target, shaped by
     * callSiteBootstrapType like bootstrapInvoke.
     */
    private static MethodHandle lookupCallSiteHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null)
            try {
                var cell = 3;
                var lookup = MethodHandles.lookup();
                var owner = LabelPainter.class;
                var handle = lookup.findStatic(owner, "", LabelPainter.callSiteBootstrapType());
                linked = CallSiteLinker.keep(cell, handle, null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(3, null, CallSiteLinker.failureOf(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        return (MethodHandle) linked.get();
    }

    private static MethodType callSiteBootstrapType() {
        Class<?>[] parameters = new Class<?>[]{Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return (MethodType.methodType(Object.class, parameters));
    }

    /**
     * Holds one cell's outcome: the linked value, or the LinkageError to rethrow.
     */
    private static final class CallSiteLinker {
        /**
         * Cells 0 and 2 hold the string call sites, cell 1 their bootstrap handle and cell 3 the
         * handle for first calls.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object object, LinkageError error2) {
            this.value = object;
            this.error = error2;
        }

        /**
         * First write wins; the returned entry is whatever the cell holds afterwards, which may
         * come from another thread.
         */
        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Arguments are lookup, name and expected type; the result must be a CallSite whose target
         * type equals that type. Errors pass through and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object bindSite(MethodHandle bootstrap, Object... arguments) {
            try {
                var made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                var expectedType = arguments[2];
                if (!(((CallSite) made).getTarget().type().equals(expectedType))) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and Lookup first; its result goes
         * through an identity handle for the class at arguments[2], so a value of another type
         * fails the cast.
         */
        static Object bindConstant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as is; otherwise the exception type maps to
         * IllegalAccessError, NoSuchMethodError, NoSuchFieldError or, for anything else,
         * IncompatibleClassChangeError.
         */
        static LinkageError failureOf(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(thrown.getMessage());
            }
            // The new error's cause is the original's cause, or the original itself when it has
            // none.
            linkageError.initCause(thrown.getCause() == null ? ((Throwable) thrown) : thrown.getCause());
            return (linkageError);
        }

        /**
         * Same unchecked rethrow as rethrowUnchecked, for callers of this nested class.
         */
        static <T extends Throwable> RuntimeException passThrough(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
