/*
 * A widget that draws a filled row background, places a small white badge near its left edge and
 * lays out a text box beside it. The widget also carries a runtime linker. Encoded constants in a
 * shared table are decoded on first use into class names or member descriptors. These are resolved
 * by reflection into classes, fields or methods and bound to mutable call sites. Each call site
 * invokes its target once through a generic collector and then rebinds itself to the resolved
 * handle. Lazily built handles and call sites are kept in a small atomic cell array, and any
 * linkage error is stored with them.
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

public class TextCell extends ClickableWidget {
    /**
     * Holds decoded text per table slot. A slot is filled by decodeIndex only once, so a later
     * lookup reuses the stored text without decoding again.
     */
    private static final String[] decodedStrings;
    /**
     * Each slot starts as encoded text, or as a ready Class. resolveClass, resolveField and
     * resolveMethod replace a String entry with the resolved reflective object, so the String
     * check in each of them marks an entry that is still unresolved.
     */
    private static final Object[] cache = new Object[5];
    private final Label titleBadge = new Label(decodeText(8810, 325774259380698L), 6.0F, 6.0F, Color.WHITE);
    private final TextLabel6 textBox;

    static {
        decodedStrings = new String[5];
        initStrings();
    }

    @Override
    public double getPadding() {
        return 0;
    }

    /**
     * Draws the background only when isAvailable() is true. The badge and text box are positioned
     * and drawn in every case.
     */
    @Override
    public void layout() {
        try {
            if (isAvailable()) {
                RenderUtils.drawFilledRectFloat(getX(), getY(), getBoundsHeight(), getWidth(), Palette.color);
            }
        } catch (RenderException error) {
            // unwrap returns its argument unchanged, so the original RenderException propagates.
            throw unwrap(error);
        }

        // Centres the badge vertically, using getWidth() as the row's vertical extent. For
        // example, with y = 100, getWidth() = 18 and a badge height of 6, the badge y is 100 + 9 -
        // 3 = 106.
        titleBadge.setX(getX() + 12);
        titleBadge.setY(getY() + getWidth() / 2.0 - titleBadge.getHeight() / 2.0);
        titleBadge.render();

        // The text box starts 10 units right of the badge and fills the remaining span minus 4.
        // For example, with getBoundsHeight() = 200 and a badge width of 6, the size is 200 - 6 -
        // 4 = 190.
        textBox.setX(titleBadge.getX() + 10);
        textBox.setY(getY() + 0.5);
        textBox.setSize(getBoundsHeight() - titleBadge.getWidth() - 4);
        textBox.setHeight(getWidth());
        textBox.setSize(getBoundsHeight() - titleBadge.getWidth() - 4);
        textBox.layout();
        // Restores the badge to its 6 by 6 construction size after this pass.
        titleBadge.setWidth(6.0F);
        titleBadge.setHeight(6.0F);
    }

    /**
     * Uses the same string for both the text box name and its displayed text.
     */
    public void setLabel(String content) {
        textBox.setName(content);
        textBox.setText(content);
    }

    @Override
    public void onAttach() {
    }

    @Override
    public void release() {
        textBox.release();
    }

    @Override
    public void update() {
        textBox.update();
    }

    /**
     * Builds the text box with the content as its first and third arguments and a decoded string
     * as its second. The min height of 18 matches the value used as the row's vertical extent in
     * layout.
     */
    public TextCell(String content) {
        textBox = new TextLabel6(content, decodeName(8811, 325774259380698L), content, 50.0, 0.8, Color.WHITE, false,
                false);

        textBox.setText(content);

        setMinHeight(18.0D);
    }

    public double getBaseline() {
        return 0;
    }

    public String getLabel() {
        return textBox.getText();
    }

    public void setSpacing(double spacing) {
        textBox.setPosition(spacing);
    }

    public double getTextSize() {
        return textBox.getSize();
    }

    /**
     * Registers the listener twice: once wrapped for events coming from the text box, and once on
     * this widget through the superclass.
     */
    @Override
    public ClickableWidget setListener(WidgetListener listener) {
        textBox.addListener(new TextCellListener(this, listener));
        return super.setListener(listener);
    }

    private static RenderException unwrap(RenderException exception) {
        return exception;
    }

    /**
     * Searches only fields declared directly on owner. Both name equality and exact type identity
     * are required. Returns null when nothing matches.
     */
    private static Field matchField(Class owner, String name, Class type) {
        for (Field field : owner.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    /**
     * A declared method matches only with the same name, an identical return type, exactly
     * parameterCount parameters and each parameter type identical in order. The inner loop returns
     * as soon as all parameterCount positions agree and breaks on the first mismatch.
     * parameterTypes must therefore hold at least parameterCount entries.
     */
    private static Method matchMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        for (Method method : owner.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] types = method.getParameterTypes();
                if (types.length == parameterCount) {
                    int i = 0;
                    while (true) {
                        if (i >= parameterCount) {
                            return method;
                        }
                        if (types[i] != parameterTypes[i]) {
                            break;
                        }
                        i++;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Tries owner's own declared fields first, then recurses depth-first through each
     * superinterface in declaration order. Superclasses are not visited here.
     */
    private static Field findFieldDeep(Class owner, String name, Class type) {
        var field = matchField(owner, name, type);
        if (field != null) {
            return field;
        } else {
            var interfaces = owner.getInterfaces();
            if (interfaces != null) {
                for(int i = 0; i < interfaces.length; ++i) {
                    field = findFieldDeep(interfaces[i], name, type);
                    if (field != null) {
                        return field;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Mirrors findFieldDeep for methods: owner's declared methods first, then depth-first through
     * its superinterfaces.
     */
    private static Method findMethodDeep(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        var method = matchMethod(owner, name, returnType, parameterCount, parameterTypes);
        if (method != null) {
            return method;
        } else {
            var interfaces = owner.getInterfaces();
            if (interfaces != null) {
                for(int i = 0; i < interfaces.length; ++i) {
                    method = findMethodDeep(interfaces[i], name, returnType, parameterCount, parameterTypes);
                    if (method != null) {
                        return method;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Decodes the slot if needed, then loads the class named by the decoded text and replaces the
     * slot with the Class. Any failure is rethrown as a RuntimeException carrying only the message
     * text.
     */
    private static Class resolveClass(long sinfo) {
        int index = decodeIndex(sinfo);
        Object obj = cache[index];
        Class c;
        try {
            if (obj instanceof String) {
                c = Class.forName(decodedStrings[index]);
                cache[index] = c;
                return c;
            }
        }
        catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        return (Class)obj;
    }

    /**
     * Picks the lookup kind from the first character of name. Any value other than the four field
     * kinds resolves a method: 68 gives a virtual call, 248 a static call, and anything else a
     * special call. The first branch to finish leaves the labelled block with its handle.
     */
    private static MethodHandle linkHandle(MethodHandles.Lookup caller, MutableCallSite callSite, String name, MethodType type, long sinfo) {
        MethodHandle handle;
        Class owner;
        String member;
        Object mtype;
        Field fld = null;
        Method method = null;
        char fkind = name.charAt(0);
        try {
            found: {
                // field access kinds: getter, setter, static getter, static setter
                if (fkind != 212 && fkind != 117 && fkind != 87 && fkind != 88) {
                    method = resolveMethod(sinfo);
                    owner = method.getDeclaringClass();
                    member = method.getName();
                    mtype = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                    if (fkind == 68) {
                        handle = caller.findVirtual(owner, member, (MethodType)mtype);
                        break found;
                    } else if (fkind == 248) {
                        handle = caller.findStatic(owner, member, (MethodType)mtype);
                        break found;
                    } else {
                        handle = caller.findSpecial(owner, member, (MethodType)mtype, owner);
                        break found;
                    }
                }
                // Only the four field kinds reach this point. Each maps to a getter, setter,
                // static getter or static setter.
                fld = resolveField(sinfo);
                owner = fld.getDeclaringClass();
                member = fld.getName();
                mtype = fld.getType();
                if (fkind == 212) {
                    handle = caller.findGetter(owner, member, (Class)mtype);
                    break found;
                } else if (fkind == 117) {
                    handle = caller.findSetter(owner, member, (Class)mtype);
                    break found;
                } else if (fkind == 87) {
                    handle = caller.findStaticGetter(owner, member, (Class)mtype);
                    break found;
                } else {
                    handle = caller.findStaticSetter(owner, member, (Class)mtype);
                }
            }
            // Call sites pass the encoded key as a trailing long. Dropping that last parameter
            // lets the resolved member receive only its real arguments while still accepting the
            // call site's full signature.
            return MethodHandles.dropArguments(handle, type.parameterCount()-1, long.class);
        }
        catch (Exception ex) {
            // Includes the resolved field or method in the message if resolution got that far,
            // otherwise " null ".
            StringBuilder msg = new StringBuilder();
            msg.append(ex.getClass().getName()).append(" : ").append(fld != null ? fld.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(ex.toString());
            throw new RuntimeException(msg.toString());
        }
    }

    /**
     * The initial target collects all call arguments into an Object[] and prepends caller,
     * callSite, name and type, so the first call reaches linkInvoke. explicitCastArguments adapts
     * that generic handle to the call site's exact type.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup caller, String name, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            MethodHandle linker = linkerHandle()
                    .asCollector(Object[].class, type.parameterCount());
            linker = MethodHandles.insertArguments(linker, 0, caller, callSite, name, type);
            linker = MethodHandles.explicitCastArguments(linker, type);
            callSite.setTarget(linker);
            return callSite;
        }
        catch (Exception ex) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), ex);
        }
    }

    /**
     * Runs on the first call only. The trailing argument is the key used to resolve the member.
     * The call site is then rebound so that later calls go straight to the member handle. This
     * first call is completed by spreading the collected arguments into the same handle.
     */
    private static Object linkInvoke(MethodHandles.Lookup caller, MutableCallSite callSite, String name, MethodType type, Object[] params) {
        try {
            MethodHandle handle = linkHandle(caller, callSite, name, type, ((Long)params[params.length-1]).longValue());
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
            handle = handle.asSpreader(Object[].class, params.length);
            return handle.invoke(params);
        }
        catch (Throwable err) {
            throw rethrow(err);
        }
    }

    /**
     * The decoded descriptor holds the owner class key, the field name and the type key, separated
     * by '\b'. Both keys are base-36 numbers passed back into resolveClass.
     */
    private static Field resolveField(long sinfo) {
        int index = decodeIndex(sinfo);
        Object obj = cache[index];
        if (obj instanceof String) {
            String desc = decodedStrings[index];
            int pos = desc.indexOf('\b');
            Class owner = resolveClass(Long.parseLong(desc.substring(0, pos), 36));
            int pos0 = pos+1;
            int pos1 = desc.indexOf('\b', pos0);
            String fldname = desc.substring(pos0, pos1);
            Class type = resolveClass(Long.parseLong(desc.substring(pos1+1), 36));
            Class current = owner;
            // Each class is tried first by its own declared fields and then by its interfaces,
            // walking up the superclass chain. The walk ends with an exception once
            // java.lang.Object has been searched.
            while (true) {
                Field fld = matchField(current, fldname, type);
                if (fld != null) {
                    cache[index] = fld;
                    return fld;
                }
                Class[] intfs = current.getInterfaces();
                if (intfs != null) {
                    for (int i = 0; i < intfs.length; ++i) {
                        Field found = findFieldDeep(intfs[i], fldname, type);
                        if (found != null) {
                            cache[index] = found;
                            return found;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException").append(" in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(fldname);
                    throw new RuntimeException(sb.toString());
                }
                current = current.getSuperclass();
                // A class with no superclass, such as an interface, continues from a class
                // resolved from a fixed key.
                if (current == null) {
                    current = resolveClass(239779098355323L);
                }
            }
        }
        return (Field)obj;
    }

    /**
     * The decoded descriptor holds the owner key, the method name, and then type keys each ending
     * with '\b'. The last type key is the return type; the ones before it are parameter types.
     */
    private static Method resolveMethod(long sinfo) {
        int index = decodeIndex(sinfo);
        Object obj = cache[index];
        if (obj instanceof String) {
            String desc = decodedStrings[index];
            int pos = desc.indexOf('\b');
            Class owner = resolveClass(Long.parseLong(desc.substring(0, pos), 36));
            int pos0 = pos+1;
            int pos1 = desc.indexOf('\b', pos0);
            String methodname = desc.substring(pos0, pos1);
            int parcount = -1;
            int pos2 = pos1;
            // Counts the type keys after the name. For "A\bm\bB\bC\b", the search finds the
            // separators after B and C, so parcount = 2 and npar = 1: one parameter B, return type
            // C.
            do {
                ++parcount;
                ++pos2;
            } while ((pos2 = desc.indexOf('\b', pos2)) > -1);
            int npar;
            Class[] partypes = new Class[npar=parcount-1];
            Class rettype = null;
            int pos3 = pos1+1;
            // the last entry is the return type, the others are the parameter types
            for (int i = 0; i < parcount; ++i) {
                int next = desc.indexOf('\b', pos3);
                rettype = resolveClass(Long.parseLong(desc.substring(pos3, next), 36));
                if (i < npar) {
                    partypes[i] = rettype;
                }
                pos3 = next+1;
            }
            // First pass: declared methods only, walking up the superclass chain to
            // java.lang.Object.
            Class current = owner;
            while (true) {
                Method method = matchMethod(current, methodname, rettype, npar, partypes);
                if (method != null) {
                    cache[index] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((current = current.getSuperclass()) == null) {
                    resolveClass(239779098355323L);
                    break;
                }
            }
            // Second pass: the same chain again, this time searching each class's superinterfaces
            // deeply. Only when both passes fail is the exception below built.
            current = owner;
            while (true) {
                Class[] intfs;
                if ((intfs = current.getInterfaces()) != null) {
                    for (int i = 0; i < intfs.length; ++i) {
                        Method method = findMethodDeep(intfs[i], methodname, rettype, npar, partypes);
                        if (method != null) {
                            cache[index] = method;
                            return method;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((current = current.getSuperclass()) == null) {
                    current = resolveClass(239779098355323L);
                }
            }
            // The message reads "NoSuchMethodException in Owner Ret name(P1, P2)".
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException").append(" in ").append(owner.getName()).append(' ').append(rettype.getName()).append(' ').append(methodname).append('(');
            int i = 0;
            while (i < npar) {
                sb.append(partypes[i].getName());
                if (++i < npar) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method)obj;
    }

    /**
     * Throws any Throwable without declaring it, because the generic cast is unchecked. Declaring
     * a RuntimeException return type lets callers write "throw rethrow(err)" to end a branch.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
        throw (T)ex;
    }

    /**
     * Uses cell 0. On the first call it builds a call site by running the bootstrap handle with
     * this class's lookup and a (int, long) to String type. If that fails, the LinkageError is
     * stored so later calls rethrow the same error.
     */
    private static String decodeText(int sid, long key) {
        LinkageCells cell = LinkageCells.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkageCells.keep(0, LinkageCells.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError err) {
                cell = LinkageCells.keep(0, null, err);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String shape, which the String cast and the
            // primitive arguments supply.
            return (String)((CallSite)cell.get()).getTarget().invokeExact(sid, key);
        }
        catch (Throwable err) {
            throw LinkageCells.pass(err);
        }
    }

    /**
     * Same as decodeText but through cell 3, so the two keep separate call sites.
     */
    private static String decodeName(int sid, long key) {
        LinkageCells cell = LinkageCells.cells.get(3);
        if (cell == null) {
            try {
                cell = LinkageCells.keep(3, LinkageCells.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError err) {
                cell = LinkageCells.keep(3, null, err);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(sid, key);
        }
        catch (Throwable err) {
            throw LinkageCells.pass(err);
        }
    }

    // Decodes the cached entry selected by the upper bits of the key, once, into decodedStrings
    private static int decodeIndex(long sinfo) {
        // The top 18 bits of the key select the table slot.
        int index = (int)(sinfo >>> 46);
        if (decodedStrings[index] != null) {
            return index;
        }
        Object data = cache[index];
        // A slot already replaced by a Class, Field or Method needs no decoding.
        if (!(data instanceof String)) {
            return index;
        }
        int offset = 0;
        // Bits 42 to 47 pick an offset from this fixed table. Every 6-bit value has its own case.
        switch ((int)(sinfo >>> 42 & 0x3FL)) {
            case 0: { offset = 33; break; }
            case 1: { offset = 23; break; }
            case 2: { offset = 5; break; }
            case 3: { offset = 43; break; }
            case 4: { offset = 41; break; }
            case 5: { offset = 59; break; }
            case 6: { offset = 38; break; }
            case 7: { offset = 48; break; }
            case 8: { offset = 49; break; }
            case 9: { offset = 17; break; }
            case 10: { offset = 22; break; }
            case 11: { offset = 26; break; }
            case 12: { offset = 32; break; }
            case 13: { offset = 36; break; }
            case 14: { offset = 37; break; }
            case 15: { offset = 25; break; }
            case 16: { offset = 3; break; }
            case 17: { offset = 27; break; }
            case 18: { offset = 61; break; }
            case 19: { offset = 40; break; }
            case 20: { offset = 11; break; }
            case 21: { offset = 56; break; }
            case 22: { offset = 4; break; }
            case 23: { offset = 28; break; }
            case 24: { offset = 51; break; }
            case 25: { offset = 46; break; }
            case 26: { offset = 30; break; }
            case 27: { offset = 16; break; }
            case 28: { offset = 6; break; }
            case 29: { offset = 29; break; }
            case 30: { offset = 54; break; }
            case 31: { offset = 2; break; }
            case 32: { offset = 52; break; }
            case 33: { offset = 31; break; }
            case 34: { offset = 39; break; }
            case 35: { offset = 58; break; }
            case 36: { offset = 57; break; }
            case 37: { offset = 60; break; }
            case 38: { offset = 62; break; }
            case 39: { offset = 45; break; }
            case 40: { offset = 0; break; }
            case 41: { offset = 9; break; }
            case 42: { offset = 42; break; }
            case 43: { offset = 63; break; }
            case 44: { offset = 47; break; }
            case 45: { offset = 1; break; }
            case 46: { offset = 13; break; }
            case 47: { offset = 19; break; }
            case 48: { offset = 55; break; }
            case 49: { offset = 7; break; }
            case 50: { offset = 8; break; }
            case 51: { offset = 18; break; }
            case 52: { offset = 21; break; }
            case 53: { offset = 50; break; }
            case 54: { offset = 12; break; }
            case 55: { offset = 34; break; }
            case 56: { offset = 20; break; }
            case 57: { offset = 44; break; }
            case 58: { offset = 24; break; }
            case 59: { offset = 35; break; }
            case 60: { offset = 14; break; }
            case 61: { offset = 53; break; }
            case 62: { offset = 15; break; }
            default: {
                offset = 10;
            }
        }
        // The low 42 bits give six 7-bit values, most significant first. Each value minus the
        // offset is wrapped into 0 to 127; for example, 5 - 33 = -28 becomes 100.
        int[] keys = new int[6];
        for (int i = 0; i < 6; ++i) {
            int key = (int)(sinfo >>> 7 * (5 - i) & 0x7FL) - offset;
            keys[i] = key < 0 ? key + 128 : key;
        }
        char[] chars = ((String)data).toCharArray();
        // XORs each char with the keys in rotation. A zero key stops decoding at that position and
        // leaves the rest of the text unchanged.
        for (int i = 0; i < chars.length; ++i) {
            int key = keys[i % keys.length];
            if (key == 0) break;
            int n = i;
            chars[n] = (char)(chars[n] ^ key);
        }
        String result = new String(chars);
        decodedStrings[index] = result;
        return index;
    }

    /**
     * Slot 1 is preloaded with a Class and its text, so both decodeIndex and resolveClass return
     * at once for it. The other slots start as String entries.
     */
    private static void initStrings() {
        Object[] array = cache;
        array[0] = "";
        array[1] = int.class;
        decodedStrings[1] = "java/lang/Integer";
        array[2] = "";
        array[3] = "";
        array[4] = "";
    }

    private static MethodType invokeType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
    }

    /**
     * Cell 1 lazily holds a handle to a static method of this class with the bootstrap signature.
     * A reflective failure is converted into a LinkageError and kept, so each later call rethrows
     * it.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCells cell = LinkageCells.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkageCells.keep(1,MethodHandles.lookup().findStatic((TextCell.class), "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                cell = LinkageCells.keep(1,null, LinkageCells.failure(error));
            }
            catch (LinkageError linkageError) {
                cell = LinkageCells.keep(1,null, linkageError);
            }
        }
        return (MethodHandle)cell.get();
    }

    private static MethodType stringType() {
        return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * Cell 2 holds the handle that bootstrapCallSite collects arguments into. It is built and
     * cached the same way as the bootstrap handle.
     */
    private static MethodHandle linkerHandle() {
        LinkageCells cell = LinkageCells.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkageCells.keep(2, MethodHandles.lookup().findStatic((TextCell.class), "", invokeType()), null);
            }
            catch (ReflectiveOperationException error) {
                cell = LinkageCells.keep(2, null, LinkageCells.failure(error));
            }
            catch (LinkageError linkageError) {
                cell = LinkageCells.keep(2, null, linkageError);
            }
        }
        return (MethodHandle)cell.get();
    }

    /**
     * One immutable cell holds either a value or the LinkageError raised while producing it.
     */
    private static final class LinkageCells {
        static final AtomicReferenceArray<LinkageCells> cells = new AtomicReferenceArray(4);
        final Object value;
        final LinkageError error;

        LinkageCells(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first cell stored. When two threads race, both get that same
         * winning cell back.
         */
        static LinkageCells keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new LinkageCells(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the stored error on every access, so a failed link keeps failing the same way.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Errors pass through unchanged and other failures become BootstrapMethodError. The result
         * must be a CallSite whose target type equals arguments[2].
         */
        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        /**
         * Requires at least two parameters with a Lookup first. The bootstrap result is passed
         * through an identity handle of the class in arguments[2], which checks that it has that
         * type.
         */
        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as is. Otherwise the exception type
         * maps to the matching error, with IncompatibleClassChangeError as the default, and the
         * original cause or exception is attached.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            LinkageError failure;
            if (!(exception.getCause() instanceof LinkageError)) {
                failure = new IncompatibleClassChangeError(exception.getMessage());
                if (exception instanceof IllegalAccessException) {
                    failure = new IllegalAccessError(exception.getMessage());
                }
                if (exception instanceof NoSuchMethodException) {
                    failure = new NoSuchMethodError(exception.getMessage());
                }
                if (exception instanceof NoSuchFieldException) {
                    failure = new NoSuchFieldError(exception.getMessage());
                }
                failure.initCause(exception.getCause() == null ? exception : exception.getCause());
                return failure;
            }
            return (LinkageError)exception.getCause();
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T)throwable;
        }
    }

}
