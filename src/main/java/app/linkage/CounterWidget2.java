/*
 * Paints a counter block whose colour and right-aligned text follow the sign and size of an
 * integer, and links its text helpers through method handles at run time. Each of decodePrefix,
 * decodeLabel and decodeCaption builds a call site once for its own cell through a shared
 * bootstrap handle, and that site's target first runs dispatch. Dispatch reads the trailing long
 * key, resolves a field or method from the decrypted descriptor table and retargets the site, so
 * later calls go straight to that member. The constants and decoded arrays and the CallLinkage
 * cells are shared static caches, filled lazily and never cleared.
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

@SuppressWarnings({"unused","UnusedAssignment","UnusedDeclaration","unchecked","rawtypes"})
public class CounterWidget2 extends ColorBlock2 {
    // Plain int, so increment and decrement wrap silently on overflow by ordinary Java int
    // arithmetic.
    private int counter = 0;

    public CounterWidget2() { super(24, 10); }

    public void increment() { counter++; }
    public void decrement() { counter--; }
    public void setCounter(int c) { counter = c; }

    @Override
    public void paint() {
        // The base block is painted first, so the caption and the counter text are drawn over it.
        super.paint();

        // The sign picks the colour: 3 uses positiveColor, -2 uses errorColor and 0 uses
        // neutralColor.
        Color base = counter > 0 ? Palette.positiveColor
                   : counter < 0 ? Palette.errorColor
                   : Palette.neutralColor;

        // Non-negative values get a decoded prefix in front of the digits; negative values use
        // String.valueOf alone, which already carries the minus sign, so -4 gives "-4".
        String text = counter >= 0 ? decodePrefix(10239, 325500604441553L) + counter : String.valueOf(counter);
        // From 9 upward the number is replaced by a fixed decoded label, so the shown text no
        // longer grows with the counter.
        if (counter >= 9) text = decodeLabel(10240, 325500604441553L);
        // The caption anchor sits 5 to the right of and 2 below the block's origin.
        float cx = (float) getX() + 5;
        float cy = (float) getY() + 2;
        Notifications.drawTextCentered(base, cx, cy, decodeCaption(10241, 325500604441553L), 6.0f, 6.0f, false);

        // 0.8999999761581421 is the float 0.9 widened to double; the font is fetched again on
        // every paint.
        TextRenderer tr = AppController.current.getMonitor().getFont(0.8999999761581421, true);
        double tw = tr.getCachedStringWidth(text);
        // Right-aligns the text with a margin of 5: at x 100, width 24 and a text width of 8 it
        // starts at 100 + 24 - 8 - 5 = 111, one unit below the top.
        tr.drawStringPacked(text, (float) getX() + getWidth() - tw - 5, (float) getY() + 1, base);
    }

    // Holds the decrypted text for each slot; a non-null entry marks the slot as already
    // processed.
    private static final String[] decoded;
    // Starts with encrypted text or a ready Class in each slot; resolveClass, resolveMethod and
    // resolveField replace a slot's text with the resolved Class, Method or Field, so the
    // instanceof String checks tell unresolved slots from cached ones.
    private static final Object[] constants;

    // Decrypts the string constant in the slot named by the key's top bits (once) and returns that slot.
    private static int decryptSlot(long l) {
        // The top 18 bits of the key pick the slot, which must be below 5 for these arrays or the
        // indexing throws.
        int i = (int)(l >>> 46);
        if(decoded[i] != null) return i;
        Object o = constants[i];
        // A slot holding a resolved object rather than text is returned as it is.
        if(!(o instanceof String)) return i;
        int off;
        // Bits 42 to 47 select one of 64 offsets from the table, and every selector value maps to
        // an offset, with 63 falling to the default.
        switch((int)((l >>> 42) & 63)) {
            case 0: off = 5; break;
            case 1: off = 0; break;
            case 2: off = 17; break;
            case 3: off = 56; break;
            case 4: off = 49; break;
            case 5: off = 46; break;
            case 6: off = 21; break;
            case 7: off = 29; break;
            case 8: off = 9; break;
            case 9: off = 39; break;
            case 10: off = 63; break;
            case 11: off = 11; break;
            case 12: off = 59; break;
            case 13: off = 23; break;
            case 14: off = 40; break;
            case 15: off = 34; break;
            case 16: off = 7; break;
            case 17: off = 52; break;
            case 18: off = 15; break;
            case 19: off = 22; break;
            case 20: off = 25; break;
            case 21: off = 13; break;
            case 22: off = 35; break;
            case 23: off = 48; break;
            case 24: off = 16; break;
            case 25: off = 14; break;
            case 26: off = 8; break;
            case 27: off = 6; break;
            case 28: off = 4; break;
            case 29: off = 24; break;
            case 30: off = 51; break;
            case 31: off = 60; break;
            case 32: off = 18; break;
            case 33: off = 37; break;
            case 34: off = 2; break;
            case 35: off = 41; break;
            case 36: off = 28; break;
            case 37: off = 45; break;
            case 38: off = 20; break;
            case 39: off = 10; break;
            case 40: off = 62; break;
            case 41: off = 55; break;
            case 42: off = 42; break;
            case 43: off = 53; break;
            case 44: off = 1; break;
            case 45: off = 57; break;
            case 46: off = 54; break;
            case 47: off = 36; break;
            case 48: off = 44; break;
            case 49: off = 30; break;
            case 50: off = 3; break;
            case 51: off = 38; break;
            case 52: off = 58; break;
            case 53: off = 33; break;
            case 54: off = 26; break;
            case 55: off = 50; break;
            case 56: off = 31; break;
            case 57: off = 32; break;
            case 58: off = 61; break;
            case 59: off = 27; break;
            case 60: off = 12; break;
            case 61: off = 43; break;
            case 62: off = 47; break;
            default: off = 19;
        }
        int[] k = new int[6];
        for(int j = 0; j < 6; j++) {
            // Six 7-bit groups, taken from bits 35 down to 0, become the key bytes, each lowered
            // by the offset modulo 128; for a group of 3 and an offset of 5, b is -2 and wraps to
            // 126.
            int b = (int)((l >>> (7 * (5 - j))) & 127) - off;
            if(b < 0) b += 128;
            k[j] = b;
        }
        char[] ch = ((String)o).toCharArray();
        // Characters are XORed with the key bytes in turn, cycling every six positions; a zero key
        // byte stops the loop and leaves that character and every later one unchanged.
        for(int pos = 0; pos < ch.length; pos++) {
            int k2 = k[pos % k.length];
            if(k2 == 0) break;
            ch[pos] ^= k2;
        }
        // Caching the result makes later calls for the same slot return at the early check.
        decoded[i] = new String(ch);
        return i;
    }

    private static Class resolveClass(long l) {
        Class c = null;
        // The slot is decrypted first, then the text is loaded with Class.forName and the Class
        // replaces the text in constants, so each slot is loaded at most once.
        int i = decryptSlot(l);
        Object o = constants[i];
        try {
            if(o instanceof String) {
                c = Class.forName(decoded[i]);
                constants[i] = c;
                return c;
            }
        } catch(Exception ex) {
            // Any loading failure becomes a RuntimeException that carries only the original
            // exception's text, without its cause.
            throw new RuntimeException(ex.toString());
        }
        // A non-string slot is taken as an existing Class; slot 1 supplies int.class this way,
        // which Class.forName cannot load by name.
        c = (Class)o;
        return c;
    }

    private static Method resolveMethod(long l) {
        Method m = null;
        int i = decryptSlot(l);
        Object o = constants[i];
        if(o instanceof String) {
            String s = decoded[i];
            // Descriptor parts are separated by backspace characters: the owner key, the member
            // name, then the type keys, each key in base 36 and resolved through resolveClass.
            int k = s.indexOf('\b');
            Class cl = resolveClass(Long.parseLong(s.substring(0, k), 36));
            String name = s.substring(++k, (k = s.indexOf('\b', k)));
            int lc = -1;
            int j = k;
            // lc counts the separators after the name; each type key ends in a separator, so for
            // an owner, a name, one parameter key and a return key, lc is 2.
            do { ++lc; } while((j = s.indexOf('\b', ++j)) > -1);
            // The last type in the descriptor is the return type, the ones before it are the parameters.
            Class[] params = new Class[lc - 1];
            Class returnType = null;
            // Each pass takes the text between the previous separator k and the next one;
            // returnType keeps the last key read, while only the first lc - 1 keys go into params.
            j = k + 1;
            for(int q = 0; q < lc; q++) {
                j = s.indexOf('\b', j);
                returnType = resolveClass(Long.parseLong(s.substring(k + 1, j), 36));
                if(q < params.length) params[q] = returnType;
                k = j;
                j++;
            }
            Class current = cl;
            // Declared methods are searched up the superclass chain to Object, matching the name,
            // the exact return type and the parameter types by identity.
            do {
                m = findDeclaredMethod(current, name, returnType, params.length, params);
                if(m != null) break;
                if(current.getName().equals("java.lang.Object")) break;
                current = current.getSuperclass();
                // A null superclass ends the walk after resolving a fixed slot key.
                if(current == null) {
                    current = resolveClass(220630124059302L);
                    break;
                }
            } while(true);
            // Only when no class in the chain declares the method are the interfaces of each class
            // in the chain searched, depth first through their superinterfaces.
            if(m == null) {
                current = cl;
                do {
                    Class[] intf = current.getInterfaces();
                    if(intf != null) {
                        for(int idx = 0; idx < intf.length; idx++) {
                            m = findInterfaceMethod(intf[idx], name, returnType, params.length, params);
                            if(m != null) {
                                break;
                            }
                        }
                    }
                    if(m != null) break;
                    if(current.getName().equals("java.lang.Object")) break;
                        current = current.getSuperclass();
                        if(current == null) {
                            current = resolveClass(220630124059302L);
                        }
                } while(true);
                // The error message spells out the owner, the return type, the name and the
                // parameter types.
                if(m == null) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchMethodException")
                      .append(" in ").append(cl.getName())
                      .append(' ').append(returnType.getName())
                      .append(' ').append(name).append('(');
                    int q = 0;
                    while(q < params.length) {
                        sb.append(params[q].getName());
                        if(++q < params.length)
                            sb.append(", ");
                    }
                    sb.append(')');
                    throw new RuntimeException(sb.toString());
                }
            }
            // Caching the Method in the slot lets later lookups with the same key skip parsing and
            // searching.
            constants[i] = m;
        } else {
            m = (Method)o;
        }
        return m;
    }

    // Returns the first matching declared method in reflection order; inherited members are not
    // seen here, which is why callers walk the hierarchy.
    private static Method findDeclaredMethod(Class owner, String name, Class ret, int pc, Class[] params) {
        Method[] mth = owner.getDeclaredMethods();
        for(int j = 0; j < mth.length; j++) {
            Method m2 = mth[j];
            if(m2.getName().equals(name) && m2.getReturnType() == ret) {
                Class[] p2 = m2.getParameterTypes();
                if(p2.length == pc) {
                    boolean eq = true;
                    for(int k = 0; k < pc; k++) {
                        if(p2[k] != params[k]) {
                            eq = false;
                            break;
                        }
                    }
                    if(eq) return m2;
                }
            }
        }
        return null;
    }

    // Checks the interface itself, then each superinterface recursively, and returns the first
    // hit.
    private static Method findInterfaceMethod(Class owner, String name, Class ret, int pc, Class[] params) {
        Method m = findDeclaredMethod(owner, name, ret, pc, params);
        if(m != null) return m;
        Class[] intf = owner.getInterfaces();
        if(intf != null) {
            for(int i = 0; i < intf.length; i++) {
                m = findInterfaceMethod(intf[i], name, ret, pc, params);
                if(m != null) {
                    return m;
                }
            }
        }
        return null;
    }

    private static Field resolveField(long l) {
        Field f = null;
        int i = decryptSlot(l);
        Object o = constants[i];
        if(o instanceof String) {
            String s = decoded[i];
            // Field descriptors have three parts, the owner key, the name and the type key, and
            // the type key runs to the end of the text instead of ending in a separator.
            int k = s.indexOf('\b');
            Class cl = resolveClass(Long.parseLong(s.substring(0, k), 36));
            String name = s.substring(++k, (k = s.indexOf('\b', k)));
            Class type = resolveClass(Long.parseLong(s.substring(++k), 36));
            Class current = cl;
            // Each class level checks its own fields and then its interfaces before moving to the
            // superclass, so an interface field can win over a superclass field with the same name
            // and type.
            do {
                f = findDeclaredField(current, name, type);
                if(f != null) break;
                Class[] intf = current.getInterfaces();
                if(intf != null) {
                    for(int idx = 0; idx < intf.length; idx++) {
                        f = findInterfaceField(intf[idx], name, type);
                        if(f != null) {
                            break;
                        }
                    }
                }
                if(f != null) break;
                if(current.getName().equals("java.lang.Object")) break;
                current = current.getSuperclass();
                if(current == null) {
                    current = resolveClass(220630124059302L);
                }
            } while(true);
            if(f == null) {
                StringBuffer sb = new StringBuffer();
                sb.append("NoSuchFieldException")
                  .append(" in ").append(cl.getName())
                  .append(' ').append(type.getName())
                  .append(' ').append(name);
                throw new RuntimeException(sb.toString());
            }
            // Caching the Field here means later lookups with this key return before any parsing.
            constants[i] = f;
        } else {
            f = (Field)o;
        }
        return f;
    }

    // The type must match by identity, so a field declared with a subtype or supertype of the
    // requested type is not found.
    private static Field findDeclaredField(Class owner, String name, Class type) {
        Field[] f = owner.getDeclaredFields();
        for(int j = 0; j < f.length; j++) {
            Field f2 = f[j];
            if(f2.getName().equals(name) && f2.getType() == type) {
                return f2;
            }
        }
        return null;
    }

    private static Field findInterfaceField(Class owner, String name, Class type) {
        Field f = findDeclaredField(owner, name, type);
        if(f != null) return f;
        Class[] intf = owner.getInterfaces();
        if(intf != null) {
            for(int i = 0; i < intf.length; i++) {
                f = findInterfaceField(intf[i], name, type);
                if(f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    private static HookException passThrough(HookException e) { return e; }

    private static MethodHandle bootstrapHandle(int slot, MethodType type) {
        CallLinkage rec = CallLinkage.cells.get(slot);
        // The record is stored first-writer-wins and holds either the handle or a LinkageError;
        // reflective failures are first converted through failure, and a stored error is thrown
        // again on every later call.
        if(rec == null) {
            try { rec = CallLinkage.keep(slot, MethodHandles.lookup().findStatic(CounterWidget2.class, "", type), null); }
            catch(ReflectiveOperationException e) { rec = CallLinkage.keep(slot, null, CallLinkage.failure(e)); }
            catch(LinkageError e) { rec = CallLinkage.keep(slot, null, e); }
        }
        return (MethodHandle)rec.get();
    }

    // Bootstrap: the call site first goes through dispatch, which links the real target on first use.
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType mt) {
        MutableCallSite cs = new MutableCallSite(mt);
        try {
            // The site starts with the dispatch handle from cell 4: lookup, the site, the name and
            // the type are bound in front, and the call's own arguments are collected into an
            // Object array.
            MethodHandle mh = MethodHandles.insertArguments(bootstrapHandle(4, dispatchType()).asCollector(Object[].class, mt.parameterCount()), 0, lookup, cs, name, mt);
            // explicitCastArguments adapts the Object-returning dispatch handle to the site's
            // exact type.
            cs.setTarget(MethodHandles.explicitCastArguments(mh, mt));
        } catch(Exception e) {
            throw new RuntimeException("" + " : "
                                       + name + " : "
                                       + mt.toString(), e);
        }
        return cs;
    }

    private static Object dispatch(MethodHandles.Lookup caller, MutableCallSite cs, String name, MethodType type, Object[] args) {
        try {
            // The last argument must be the long key, which arrives boxed as a Long after
            // collection into the array.
            long key = ((Long)args[args.length - 1]).longValue();
            MethodHandle mh = resolveHandle(caller, cs, name, type, key);
            // Retargeting before the call means later calls through this site skip dispatch and
            // reach the resolved member directly.
            cs.setTarget(MethodHandles.explicitCastArguments(mh, type));
            // The first call itself completes by spreading the collected arguments, key included,
            // onto the new handle, which then ignores the key.
            return mh.asSpreader(Object[].class, args.length).invoke(args);
        } catch(Throwable e) {
            // rethrow passes any Throwable out unchanged, checked ones included, because its type
            // parameter is erased at the cast.
            throw rethrow(e);
        }
    }

    // The first character of the name selects the kind of member access.
    private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite cs, String name, MethodType type, long key) {
        MethodHandle mh = null;
        Method m = null;
        Field f = null;
        char tp = name.charAt(0);
        try {
            // Codes 164, 121, 206 and 211 select an instance getter, an instance setter, a static
            // getter and a static setter of the resolved field.
            if(tp == 164 || tp == 121 || tp == 206 || tp == 211) {
                f = resolveField(key);
                Class cl = f.getDeclaringClass();
                String memberName = f.getName();
                Class fieldType = f.getType();
                if(tp == 164) {
                    mh = caller.findGetter(cl, memberName, fieldType);
                } else if(tp == 121) {
                    mh = caller.findSetter(cl, memberName, fieldType);
                } else {
                    if(tp == 206) {
                        mh = caller.findStaticGetter(cl, memberName, fieldType);
                    } else { 
                        mh = caller.findStaticSetter(cl, memberName, fieldType);
                    }
                }
            } else {
                m = resolveMethod(key);
                Class cl = m.getDeclaringClass();
                String memberName = m.getName();
                MethodType methodType = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
                // For methods, code 207 gives a virtual handle, 238 a static one, and any other
                // code a special handle with the declaring class as the caller.
                if(tp == 207) {
                    mh = caller.findVirtual(cl, memberName, methodType);
                } else if(tp == 238) {
                    mh = caller.findStatic(cl, memberName, methodType);
                } else {
                    mh = caller.findSpecial(cl, memberName, methodType, cl); 
                }
            }
            // A long parameter is added last so the handle accepts and ignores the trailing key;
            // for a site (Object, long) to int wrapping a getter (Object) to int, the count is 2
            // and the long goes at index 1.
            mh = MethodHandles.dropArguments(mh, type.parameterCount() - 1, long.class);
        } catch(Exception rex) {
            // The message names the exception class, the member resolved so far and the original
            // text, but the original exception is not attached as a cause.
            StringBuilder sbb = new StringBuilder();
            sbb.append(rex.getClass().getName())
                .append(" : ").append(f != null ? f.toString() : m != null ? m.toString() : " null " )
                .append(" : ").append(rex.toString());
            throw new RuntimeException(sbb.toString());
        }
        return mh;
    }

    // Callers write throw rethrow(e) to satisfy the compiler, while the actual throw happens
    // inside this method.
    private static final <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        throw(T)e;
    }

    private static String decodePrefix(int p0, long p1) {
        // Cell 0 holds this helper's call site; the bootstrap handle comes from cell 1, shared by
        // all three helpers, and the site type is (int, long) returning String.
        CallLinkage rec = CallLinkage.cells.get(0);
        if (rec == null) {
            try { rec = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(1, bootstrapType()), MethodHandles.lookup(), "", siteType()), null); }
            catch(LinkageError e) { rec = CallLinkage.keep(0, null, e); }
        }
        // invokeExact needs the call shape (int, long) returning String to equal the target type,
        // which CallLinkage.site has already checked.
        try { return (String)((CallSite)rec.get())
            .getTarget().invokeExact(p0, p1); }
        catch(Throwable thrown) { throw CallLinkage.pass(thrown); }
    }

    // Type expected of the bootstrap target: a Lookup, a name and a type in, a CallSite out.
    private static MethodType bootstrapType() {
        Class[] a = new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, a);
    }

    private static MethodType siteType() {
        Class[] a = new Class[] { int.class, long.class };
        return MethodType.methodType(String.class, a);
    }

    // Shape of dispatch: the bound lookup, site, name and type, followed by the collected call
    // arguments.
    private static MethodType dispatchType() {
        Class[] a = new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
        return MethodType.methodType(Object.class, a);
    }

    private static String decodeLabel(int p0, long p1) {
        // Same scheme as decodePrefix, but with its own cell 2, so this helper links its own site.
        CallLinkage rec = CallLinkage.cells.get(2);
        if (rec == null) {
            try { rec = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(1, bootstrapType()), MethodHandles.lookup(), "", siteType()), null); }
            catch(LinkageError e) { rec = CallLinkage.keep(2, null, e); }
        }
        try { return (String)((CallSite)rec.get())
            .getTarget().invokeExact(p0, p1); }
        catch(Throwable thrown) { throw CallLinkage.pass(thrown); }
    }

    private static String decodeCaption(int p0, long p1) {
        // Same scheme again with cell 3.
        CallLinkage rec = CallLinkage.cells.get(3);
        if (rec == null) {
            try { rec = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(1, bootstrapType()), MethodHandles.lookup(), "", siteType()), null); }
            catch(LinkageError e) { rec = CallLinkage.keep(3, null, e); }
        }
        try { return (String)((CallSite)rec.get())
            .getTarget().invokeExact(p0, p1); }
        catch(Throwable thrown) { throw CallLinkage.pass(thrown); }
    }

    static {
        // Five slots each for text and constants; slot 1 is preset with int.class and decoded
        // text, so decryptSlot and resolveClass use it without loading anything.
        decoded = new String[5];
        constants = new Object[5];
        constants[0] = "";
        constants[1] = int.class; decoded[1] = "java/lang/Integer";
        constants[2] = "";
        constants[3] = "";
        constants[4] = "";
    }

    // Immutable record of one linking result: either a value or the LinkageError that linking
    // failed with.
    private static final class CallLinkage {
        /**
         * Indexed by the slot numbers used above: cells 0, 2 and 3 hold call sites, and cells 1
         * and 4 hold the bootstrap and dispatch handles.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(5);

        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int slot, Object value, LinkageError error) {
            // compareAndSet from null keeps the first record stored; a thread that loses the race
            // gets the winner's record back, so all callers share one outcome per slot.
            cells.compareAndSet(slot, null, new CallLinkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            // A cached failure is thrown on every access, so a slot that failed once is never
            // linked again.
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                // The result must be a CallSite whose target type equals args[2], the requested
                // site type; Errors pass through, and any other throwable becomes a
                // BootstrapMethodError.
                if (!(site instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return site;
            } catch(Error e) {
                throw e;
            } catch(Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Requires a bootstrap with at least two parameters whose first is a Lookup; the
                // result is cast to the class in args[2] through an identity handle.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch(Error e) {
                throw e;
            } catch(Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned as it is; otherwise later checks override the
            // IncompatibleClassChangeError default, so NoSuchFieldException gives
            // NoSuchFieldError, and the cause becomes the original cause or the exception itself.
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError err = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) err = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) err = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) err = new NoSuchFieldError(e.getMessage());
            err.initCause(e.getCause() == null ? e : e.getCause());
            return err;
        }

        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            // The same unchecked rethrow as rethrow, used by the helpers' catch blocks.
            throw (T) e;
        }
    }
}
