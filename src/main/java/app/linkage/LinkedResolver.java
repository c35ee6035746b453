/*
 * Resolves fields and methods by reflection from entries in two small static tables and links the
 * results into mutable call sites. makeCallSite builds a site whose first target gathers the
 * call's arguments into an array and sends them to invokeLinked. invokeLinked resolves the real
 * handle with resolveHandle, installs it on the site so later calls go straight to it, and then
 * runs it once. Keys are longs whose top bits pick a table slot: decodeIndex turns a slot's stored
 * text into `strings` once, and resolveClass, resolveField and resolveMethod replace the slot in
 * `cache` with the reflective object they find. CallLinkage remembers three lazily looked-up
 * handles or sites in an atomic array, where the first stored result wins.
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

public class LinkedResolver extends BaseLinker {
  public LinkedResolver(){ super( Constants.resolverKind ); }
/**
 * Holds the decoded text for each table slot and stays null until decodeIndex fills it; a key
 * whose index is above 4 throws ArrayIndexOutOfBoundsException.
 */
private final static String[] strings=new String[5];
/**
 * Each slot holds either a String, which means not yet resolved, or the Class, Field or Method
 * that replaced it after the first lookup.
 */
private static final Object[] cache=new Object[5];
/**
 * Runs on the first call through a site from makeCallSite: args holds every call argument, and the
 * site type's trailing long key is the last one. Concurrent first calls may each resolve and call
 * setTarget, and whichever target is installed last stays.
 */
private static Object invokeLinked(MethodHandles.Lookup hl, MutableCallSite cs, String mname, MethodType type, Object[] args) {
        try {
        // A last argument that is not a Long throws ClassCastException, which rethrow passes on
        // unchanged.
        long info = ((Long)args[args.length-1]).longValue();
        MethodHandle mh = resolveHandle(hl, cs, mname, type, info);
        cs.setTarget(MethodHandles.explicitCastArguments(mh, type));
        // The handle already ignores the trailing long, so spreading the whole array, key
        // included, matches its arity.
        return mh.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) { throw rethrow(t); }
    }
/**
 * Stores either a value or a LinkageError, so a failed lookup is kept and thrown again by every
 * later get instead of being retried.
 */
private static final class CallLinkage {
        /**
         * Slot 0 holds the decoder call site, slot 1 the bootstrap handle and slot 2 the
         * invokeLinked handle.
         */
        static final AtomicReferenceArray<CallLinkage> cells =
                new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;
        CallLinkage(Object value, LinkageError error) {
            this.value = value; this.error = error;
        }
        /**
         * compareAndSet only succeeds on an empty slot, so threads that race all receive the first
         * stored result, even when their own attempt produced a different one.
         */
        static CallLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallLinkage(value, error));
            return cells.get(cell);
        }
        Object get() {
            if (error != null) throw error;
            return value;
        }
        /**
         * Calls bsm with (lookup, name, type) and requires a CallSite whose target type exactly
         * equals args[2]. Errors pass through as they are, and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bsm, Object... args) {
            try {
                Object raw = bsm.invokeWithArguments(args);
                if (!(raw instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite)raw).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return raw;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        static Object constant(MethodHandle bsm, Object... args) {
            try {
                // Requires at least two parameters with Lookup first, the usual bootstrap shape.
                if (bsm.type().parameterCount() < 2 ||
                        bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through identity on args[2] converts it to that class, so a
                // value of the wrong type fails there and is wrapped.
                return MethodHandles.identity((Class<?>)args[2]).invoke
                        (bsm.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        /**
         * Maps a reflective exception to a LinkageError: a nested LinkageError is returned as it
         * is, otherwise the subclass follows the exception type, with IncompatibleClassChangeError
         * as the fallback. For example, NoSuchMethodException("m") becomes NoSuchMethodError("m")
         * whose cause is the exception itself when it has no nested cause.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError)
                return (LinkageError)cause.getCause();
            LinkageError err = new IncompatibleClassChangeError
                    (cause.getMessage());
            if (cause instanceof IllegalAccessException)
                err = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException)
                err = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException)
                err = new NoSuchFieldError(cause.getMessage());
            err.initCause(cause.getCause() != null ? cause.getCause() : cause);
            return err;
        }
        /**
         * The unchecked cast to T lets any Throwable, checked ones included, leave without being
         * wrapped; the declared RuntimeException return lets callers write "throw pass(t)".
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T)t;
        }
    }
/**
 * Builds the cell 0 site lazily by calling the bootstrap handle with a fresh lookup and the
 * (int,long)String type, then calls its target with the cell and key. A LinkageError from building
 * the site is stored, so later calls throw it again.
 */
private static String decodeString(int cell, long key) {
        CallLinkage cl = CallLinkage.cells.get(0);
        if (cl == null) try {
            cl = CallLinkage.keep(0,
                    CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
        } catch (LinkageError e) {
            cl = CallLinkage.keep(0, null, e);
        }
        // invokeExact needs exactly (int,long)String; site() has already checked that the target
        // has that type.
        try { return (String)((CallSite)cl.get()).getTarget().invokeExact(cell, key); }
        catch (Throwable t) { throw CallLinkage.pass(t); }
    }
/**
 * Looks up a static method of this class with the (Lookup, String, MethodType)CallSite shape and
 * stores it in cell 1. A reflective failure is stored there after being turned into a
 * LinkageError.
 */
private static MethodHandle bootstrapHandle() {
        CallLinkage cl = CallLinkage.cells.get(1);
        if (cl == null) try {
            cl = CallLinkage.keep(1, MethodHandles.lookup().findStatic(LinkedResolver.class, "", makeCallSiteType()), null);
        } catch (ReflectiveOperationException e) {
            cl = CallLinkage.keep(1, null, CallLinkage.failure(e));
        } catch (LinkageError e) {
            cl = CallLinkage.keep(1, null, e);
        }
        return (MethodHandle)cl.get();
    }
/**
 * Matches the parameters of makeCallSite, which is the shape a bootstrap method must have.
 */
private static MethodType makeCallSiteType() {
    return MethodType.methodType(CallSite.class, new Class<?>[] {
    MethodHandles.Lookup.class, String.class, MethodType.class
});
}
/**
 * The call shape of the decoder site that decodeString invokes.
 */
private static MethodType decodeStringType() {
        return MethodType.methodType(String.class, new Class<?>[] {
                int.class, long.class
        });
    }
/**
 * Same lazy, remembered lookup as bootstrapHandle, for a method with invokeLinked's shape, stored
 * in cell 2.
 */
private static MethodHandle invokeLinkedHandle() {
        CallLinkage cl = CallLinkage.cells.get(2);
        if (cl == null) try {
            cl = CallLinkage.keep(2, MethodHandles.lookup().findStatic(LinkedResolver.class, "", invokeLinkedType()), null);
        } catch (ReflectiveOperationException e) {
            cl = CallLinkage.keep(2, null, CallLinkage.failure(e));
        } catch (LinkageError e) {
            cl = CallLinkage.keep(2, null, e);
        }
        return (MethodHandle)cl.get();
    }
/**
 * Mirrors the parameters of invokeLinked.
 */
private static MethodType invokeLinkedType() {
        return MethodType.methodType(Object.class, new Class<?>[] {
                MethodHandles.Lookup.class, MutableCallSite.class, String.class,
                MethodType.class, Object[].class
        });
    }
/** Creates a mutable call site whose first call resolves and installs the real target. */
private static CallSite makeCallSite(MethodHandles.Lookup hl, String mname, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            // asCollector gathers the site's parameters into one Object[], and insertArguments
            // binds the lookup, the site itself, the name and the type in front of it, so
            // invokeLinked can retarget this same site. For a (Object,long)Object site, the two
            // arguments arrive as a two-element array.
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeLinkedHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, hl, site, mname, type), type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(mname).append(" : ")
                    .append(type.toString()).toString(), e);
        }
    }

    /**
     * Checks only the fields declared on x and needs both an equal name and the identical type
     * object; it returns null when nothing matches.
     */
    private static Field findDeclaredField(Class x, String fn, Class ft) {
        for (Field f : x.getDeclaredFields())
            if (f.getName().equals(fn) && f.getType() == ft)
                return f;
        return null;
    }
/**
 * Recurses depth-first through superinterfaces only, never superclasses, and returns the first
 * match in getInterfaces order.
 */
private static Field findField(Class x, String fn, Class ft) {
        Field sol = findDeclaredField(x, fn, ft);
        if (sol != null)  return sol;
        Class ifcs[] = x.getInterfaces(); if (ifcs != null)
            for (int i = 0; i < ifcs.length; i++) {
                sol = findField(ifcs[i], fn, ft);
                if (sol != null)  return sol;
            }
        return null;
    }
/**
 * A candidate needs an equal name, the identical return type, npt parameters and the identical
 * class for each one. Setting pts to null marks a mismatch so the inner loop can exit early.
 */
private static Method findDeclaredMethod(Class x, String mn, Class rt, int npt, Class pta[]) {
        for (Method m : x.getDeclaredMethods())
            if (m.getName().equals(mn) && m.getReturnType() == rt)
                { Class pts[] = m.getParameterTypes(); if (pts.length == npt) {
                    for (int i = 0; i < npt; i++)
                        if (pts[i] != pta[i]) { pts = null; break; }
                    if (pts != null)  return m;
                } }
        return null;
    }
/**
 * Same depth-first walk over superinterfaces as findField, for methods.
 */
private static Method findMethod(Class x, String mn, Class rt, int npt, Class pta[]) {
        Method sol = findDeclaredMethod(x, mn, rt, npt, pta);
        if (sol != null)  return sol;
        Class ifcs[] = x.getInterfaces(); if (ifcs != null)
            for (int i = 0; i < ifcs.length; i++) {
                sol = findMethod(ifcs[i], mn, rt, npt, pta);
                if (sol != null)  return sol;
            }
        return null;
    }
/**
 * Must run before any key is decoded. Slot 1 is set up already resolved, with int.class in cache
 * and text in strings, so decodeIndex and resolveClass both return at once for index 1. The other
 * slots hold Strings, which marks them unresolved.
 */
private static void initTables() {
        Object[] t = cache; String[] s = strings;
        t[0] = "";
        t[1] = int.class;  s[1] = "java/lang/Integer";
        t[2] = "";
        t[3] = "";
        t[4] = "";
    }
/**
 * The first char of mname picks the access: 'Y' instance getter, 'c' instance setter, 164 static
 * getter, 242 static setter, 'F' virtual, 'f' static, and any other char findSpecial with the
 * declaring class as caller.
 */
private static MethodHandle resolveHandle(MethodHandles.Lookup hl, MutableCallSite cs, String mname, MethodType type, long info) {
        char kind = mname.charAt(0);
        Field f = null; Method m = null;
        try {
            MethodHandle mh;
            if (kind == 'Y' || kind == 'c' ||
                kind == 164 || kind == 242) {
                f = resolveField(info);
                Class fc = f.getDeclaringClass();
                String mn = f.getName();
                Class ft = f.getType();
                if (kind == 'Y')  mh = hl.findGetter(fc, mn, ft);
                else if (kind == 'c')  mh = hl.findSetter(fc, mn, ft);
                else if (kind == 164)  mh = hl.findStaticGetter(fc, mn, ft);
                else  mh = hl.findStaticSetter(fc, mn, ft);
            } else {
                m = resolveMethod(info);
                Class mc = m.getDeclaringClass();
                String mn = m.getName();
                MethodType mtype = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
                if (kind == 'F')  mh = hl.findVirtual(mc, mn, mtype);
                else if (kind == 'f')  mh = hl.findStatic(mc, mn, mtype);
                else  mh = hl.findSpecial(mc, mn, mtype, mc);
            }
            // Adds an ignored long at the end so the handle accepts the key the site passes. For
            // example, a (Object)Object getter on a (Object,long)Object site becomes
            // (Object,long)Object.
            return MethodHandles.dropArguments(mh, type.parameterCount()-1, long.class);
        } catch (Exception ex) {
            // The new RuntimeException carries only this text and does not chain ex as its cause.
            StringBuilder sb = new StringBuilder();
            sb.append(ex.getClass().getName())
              .append(" : ")
              .append((f != null ? f.toString() : (m != null ? m.toString() : " null ")))
              .append(" : ")
              .append(ex.toString());
            throw new RuntimeException(sb.toString());
        } }

/**
 * The slot text has three parts, each ended or split by char 8: the class key in base 36, the
 * field name, and the type key in base 36. For example, "q1\bcount\bq2" gives class key 26*36+1 =
 * 937, which is index 0 after shifting right by 46 bits.
 */
private static Field resolveField(long data) {
        int rk = decodeIndex(data);
        Object f = cache[rk];
        if (f instanceof String) {
            String s = strings[rk]; int i1,i2; Class fc; String mn; Class ft;
            i1 = s.indexOf(8);
            fc = resolveClass(Long.parseLong(s.substring(0, i1), 36));
            i2 = i1+1;
            i1 = s.indexOf(8, i2);
            mn = s.substring(i2, i1);
            i2 = i1+1;
            ft = resolveClass(Long.parseLong(s.substring(i2), 36));
            Class sc = fc;
            // Searches each class in turn, first its declared fields, then its interfaces
            // recursively, before moving to the superclass, and stops with an error once
            // java.lang.Object has been searched.
            for ( ; ; ) {
                Field sol = findDeclaredField(sc, mn, ft);
                if (sol != null) {
                    cache[rk] = sol;
                    return sol;
                }
                Class[] ifcs = sc.getInterfaces();
                if (ifcs != null)
                    for (int i = 0; i < ifcs.length; i++) {
                        sol = findField(ifcs[i], mn, ft);
                        if (sol != null) {
                            cache[rk] = sol;
                            return sol;
                        }
                    }
                if (sc.getName().equals("java.lang.Object")) {
                    StringBuffer buf = new StringBuffer();
                    buf.append("NoSuchFieldException in ").append(fc.getName());
                    buf.append(' ').append(ft.getName()).append(' ').append(mn);
                    throw new RuntimeException(buf.toString());
                }
                sc = sc.getSuperclass();
                // A null superclass, as for an interface, makes the walk continue from the class
                // that this fixed key resolves to.
                if (sc == null)  sc = resolveClass(253426569391892L);
            }
        } else
            return (Field) f;
    }
private static Method resolveMethod(long data) {
        int rk = decodeIndex(data);
        Object m = cache[rk];
        if (m instanceof String) {
            // After the name, every entry is a base-36 class key followed by char 8: the parameter
            // types first, and last the return type.
            String s = strings[rk]; int i0,i1,i2; Class mc; String mn; Class mt = null;
            i1 = s.indexOf(8);
            mc = resolveClass(Long.parseLong(s.substring(0, i1), 36));
            i2 = i1+1;
            i1 = s.indexOf(8, i2);
            mn = s.substring(i2, i1);
            i2 = i1+1; i0 = i1; int npt = -1;
            // the last entry is the return type, the others are the parameter types
            do { npt += 1; i0 += 1; } while ((i0 = s.indexOf(8, i0)) > -1);
            Class[] pta = new Class[npt-1];
            for (i1 = 0; i1 < npt; i1++) {
                i0 = s.indexOf(8, i2);
                mt = resolveClass(Long.parseLong(s.substring(i2, i0), 36));
                if (i1 < npt-1)  pta[i1] = mt;
                i2 = i0+1;
            }
            Class sc = mc;
            // First pass: declared methods up the superclass chain as far as java.lang.Object.
            for ( ; ; ) {
                Method sol = findDeclaredMethod(sc, mn, mt, npt-1, pta);
                if (sol != null) {
                    cache[rk] = sol;
                    return sol;
                }
                if (sc.getName().equals("java.lang.Object"))  break;
                sc = sc.getSuperclass();
                if (sc == null) {
                    // The fixed key is still resolved, which caches its class, before the first
                    // pass ends.
                    resolveClass(253426569391892L);
                    break;
                }
            }
            sc = mc;
            // Second pass: the interfaces of each class in the same chain, searched only after no
            // declared method matched.
            for ( ; ; ) {
                Class[] ifcs;
                ifcs = sc.getInterfaces();
                if (ifcs != null)
                    for (int i = 0; i < ifcs.length; i++) {
                        Method sol = findMethod(ifcs[i], mn, mt, npt-1, pta);
                        if (sol != null) {
                            cache[rk] = sol;
                            return sol;
                        }
                    }
                if (sc.getName().equals("java.lang.Object"))  break;
                sc = sc.getSuperclass();
                if (sc == null)  sc = resolveClass(253426569391892L);
            }
            StringBuffer buf = new StringBuffer();
            buf.append("NoSuchMethodException in ").append(mc.getName());
            buf.append(' ').append(mt.getName()).append(' ').append(mn).append('(');
            for (i1 = 0; i1 < npt-1; i1++) {
                buf.append(pta[i1].getName());
                if (i1+1 < npt-1) buf.append(", ");
            }
            buf.append(')');
            throw new RuntimeException(buf.toString());
        } else
            return (Method) m;
    }
/**
 * Loads the slot's decoded name with Class.forName on first use and caches the Class. A load
 * failure is rethrown with only its toString, not as a cause.
 */
private static Class resolveClass(long data) {
        int rk = decodeIndex(data);
        Object t = cache[rk];
        Class r;
        try {
            if (t instanceof String) {
                r = Class.forName(strings[rk]);
                cache[rk] = r;
                return r;
            }
        } catch (Exception cnfe) {
            throw new RuntimeException(cnfe.toString());
        }
        r = (Class) t;
        return r;
        }
/** Decodes the table entry whose index is packed into the top bits of the key and returns that index. */
private static int decodeIndex(long data) {
        // The top 18 bits of the key hold the table index; for key 937 this is 0.
        int i = (int) (data >>> 46), r;
        if (strings[i] != null)  return i;
        Object s = cache[i];
        // A slot already resolved to a non-String needs no decoding.
        if (!(s instanceof String))  return i;
        // Bits 42 to 47 pick a shift r from this fixed table; 63, the only value not listed, takes
        // the default.
        switch ((int) (data >>> 42 & 63L)) {
            case 0: r = 6; break;
            case 1: r = 1; break;
            case 2: r = 8; break;
            case 3: r = 10; break;
            case 4: r = 31; break;
            case 5: r = 9; break;
            case 6: r = 56; break;
            case 7: r = 53; break;
            case 8: r = 30; break;
            case 9: r = 14; break;
            case 10: r = 60; break;
            case 11: r = 49; break;
            case 12: r = 25; break;
            case 13: r = 40; break;
            case 14: r = 12; break;
            case 15: r = 54; break;
            case 16: r = 42; break;
            case 17: r = 23; break;
            case 18: r = 50; break;
            case 19: r = 36; break;
            case 20: r = 34; break;
            case 21: r = 16; break;
            case 22: r = 15; break;
            case 23: r = 39; break;
            case 24: r = 27; break;
            case 25: r = 4; break;
            case 26: r = 21; break;
            case 27: r = 37; break;
            case 28: r = 5; break;
            case 29: r = 47; break;
            case 30: r = 48; break;
            case 31: r = 11; break;
            case 32: r = 55; break;
            case 33: r = 24; break;
            case 34: r = 43; break;
            case 35: r = 45; break;
            case 36: r = 20; break;
            case 37: r = 26; break;
            case 38: r = 18; break;
            case 39: r = 33; break;
            case 40: r = 19; break;
            case 41: r = 51; break;
            case 42: r = 28; break;
            case 43: r = 35; break;
            case 44: r = 32; break;
            case 45: r = 52; break;
            case 46: r = 0; break;
            case 47: r = 7; break;
            case 48: r = 22; break;
            case 49: r = 29; break;
            case 50: r = 62; break;
            case 51: r = 13; break;
            case 52: r = 17; break;
            case 53: r = 2; break;
            case 54: r = 3; break;
            case 55: r = 58; break;
            case 56: r = 38; break;
            case 57: r = 57; break;
            case 58: r = 46; break;
            case 59: r = 44; break;
            case 60: r = 61; break;
            case 61: r = 41; break;
            case 62: r = 59; break;
            default: r = 63;
        }
        // six 7-bit key parts, each shifted down by r, form the XOR mask
        int[] ra = new int[6];
        for (int j = 0; j < 6; j++) {
            // Each 7-bit part minus r, wrapped into 0..127: part 100 with r 6 gives 94, and part 3
            // with r 6 gives -3 + 128 = 125.
            int k = (int) (data >>> (7 * (5 - j)) & 127L) - r;
            if (k < 0) k += 128;
            ra[j] = k;
        }
        char[] rv = ((String) s).toCharArray();
        for (int j = 0, ri=ra.length, k; j < rv.length; j++) {
            // The mask repeats every six chars, and a zero mask value stops the loop, leaving the
            // remaining chars unchanged.
            if ((k = ra[j % ri]) == 0)  break;
            rv[j] ^= k;
        }
        // Storing the text makes later calls for this index return at the strings check.
        strings[i] = new String(rv);
        return i;
    }
/**
 * The same unchecked throw as CallLinkage.pass, used by invokeLinked.
 */
private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
throw (T) t;
    }
        /**
         * Each instance gets its accessor when it is constructed, from a name produced by
         * decodeString and the resolver kind.
         */
        private final FieldAccessor delegate =
            staticFieldLink(decodeString(9609, 320501199717928L),
            true, Constants.resolverKind);
    static {
        // strings and cache are created by their initializers above, so they already exist when
        // initTables fills them during class initialization, before any instance can decode keys.
        initTables();
    }
        /** Returns the current value. */
    public Object getValue() {
        // Passes null as the target object to the accessor.
        return delegate.getObject(null);
    }
}
