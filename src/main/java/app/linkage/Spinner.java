/*
 * Builds a fixed-size panel holding two wrapped labels whose texts come from keyed lookups, and
 * carries a reflection-based linker that turns packed long keys into fields, methods and method
 * handles. Each label text goes through one of stringAt0 to stringAt3, which on its first call
 * links a call site through bootstrapHandle and caches it in a CallLinkage slot, then invokes the
 * site's target with an index and key. bootstrapCallSite gives each site a first target that
 * funnels into invokeBootstrap, which resolves the real member from the trailing long key and
 * retargets the site so later calls skip resolution. Member lookup shares the resolved and names
 * tables, which the static initializer fills before any use.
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

public class Spinner extends ShadowPainter {

    @Override
    public void update() {
        super.update();
    }

    public Spinner() {
        // Fixed size, passed in the same width, height order that SpinnerHolder uses for its own
        // super call.
        super(104.0, 130.0);
        // Both labels take their text from a keyed lookup with the same long key but a different
        // index. The two labels differ only in the second argument (0.9 vs 0.8) and in the palette
        // entry.
        WrappedLabel ver = new WrappedLabel(stringAt0(4597, 291130493481123L), 0.9, Palette.PRIMARY);
        // 98 leaves 6 of the panel's 104 units beside the label.
        ver.setWidth(98.0);
        WrappedLabel date = new WrappedLabel(stringAt1(4598, 291130493481123L), 0.8, Palette.SECONDARY);
        date.setWidth(98.0);
        // The extra array holds one more looked-up string; indexes 4597 to 4600 are consecutive,
        // and each stringAtN keeps its own linkage slot.
        addChild(ver, new Object[]{stringAt2(4599, 291130493481123L)});
        addChild(date, new Object[]{stringAt3(4600, 291130493481123L)});
    }
    /**
     * Per table index, holds either a String that marks the entry as unresolved or the Class,
     * Field or Method it resolved to; an entry is replaced once it resolves. The size of 5 means
     * only indexes 0 to 4 are valid.
     */
    private static final Object[] resolved = new java.lang.Object[5];
    /**
     * Decoded descriptor text per index, null until decodeEntry fills it; index 1 is preset by
     * initTable so it is never decoded.
     */
    private static final String[] names = new String[5];

    static {
        // Must run before any lookup, because decodeEntry only decodes entries that are still
        // Strings.
        initTable();
    }

    /**
     * Returns a MutableCallSite of the requested type whose first target is invokeHandle with
     * lookup, call site, tag and type bound in front and all call arguments gathered into one
     * array. Any exception while building it is wrapped with the tag and type in the message.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, java.lang.String tag, MethodType type) {
        java.lang.invoke.MutableCallSite callsite = new java.lang.invoke.MutableCallSite(type);
        try {
            // For a site type of (int,long)String, asCollector packs those 2 arguments into an
            // Object[], and insertArguments fills the first four parameters, leaving just the
            // call's own arguments.
            java.lang.invoke.MethodHandle target = java.lang.invoke.MethodHandles.insertArguments(invokeHandle().asCollector(java.lang.Object[].class, type.parameterCount()), 0, lookup, callsite, tag, type);
            // explicitCastArguments adapts the handle's Object return and parameters to the exact
            // site type, so invokeExact on the site type matches.
            callsite.setTarget(java.lang.invoke.MethodHandles.explicitCastArguments(target, type));
            return callsite;
        } catch (Exception e) {
            throw new java.lang.RuntimeException("" + " : " + tag + " : " + type.toString(), e);
        }
    }

    /**
     * Runs on the first call through a site. It links the member, retargets the site, and
     * completes that first call itself.
     */
    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite callsite, String name, MethodType type, Object[] args) {
        try {
            // The last argument carries the key of the member to link
            MethodHandle target = resolveHandle(lookup, callsite, name, type, ((Long)args[args.length-1]).longValue());
            // The site is retargeted before the call so every later call goes straight to the
            // resolved handle, while this first call's arguments are still sent through the
            // spreader below.
            callsite.setTarget(MethodHandles.explicitCastArguments(target, type));
            // resolveHandle appended an ignored long parameter, so the spread argument count
            // equals the site's count, key included. Any throwable leaves unchanged through
            // rethrow.
            return target.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Returns the cached Field if the slot already holds one; otherwise it parses the decoded
     * descriptor, searches the class hierarchy, and caches the match.
     */
    private static Field resolveField(long meta) {
        int idx = decodeEntry(meta);
        Object x = resolved[idx];
        if (x instanceof String) {
          // Descriptor: owner class key, field name, field type key, separated by '\b'
          String desc = names[idx];
          int i = 0;
          i = desc.indexOf('\b', i);
          // Keys are written in base 36 (Character.MAX_RADIX) and resolved through resolveClass,
          // which may decode another table entry.
          final Class clazz = resolveClass(java.lang.Long.parseLong(desc.substring(0,i), java.lang.Character.MAX_RADIX));
          final int j = ++i;
          i = desc.indexOf('\b', i);
          final String name = desc.substring(j, i);
          final Class cls = resolveClass(java.lang.Long.parseLong(desc.substring(i+1), java.lang.Character.MAX_RADIX));
          Class cl = clazz;
          // Search order per class: its declared fields, then its interfaces depth first, then the
          // superclass, ending after java.lang.Object has been checked.
          while (true) {
            Field f = findDeclaredField(cl, name, cls);
            if (f != null) {
              // Caching the Field makes later calls return at the instanceof check without parsing
              // again.
              resolved[idx] = f;
              return f;
            }
            Class[] inf = cl.getInterfaces();
            if (inf != null) {
              for (int k = 0; k < inf.length; k++) {
                f = findInterfaceField(inf[k], name, cls);
                if (f != null) {
                  resolved[idx] = f;
                  return f;
                }
              }
            }
            if (!cl.getName().equals("java.lang.Object")) {
              cl = cl.getSuperclass();
              // When getSuperclass gives null, as for an interface, the walk goes on from a class
              // resolved from a fixed table key.
              if (cl == null) {
                cl = resolveClass(270120742819280L);
              }
            } else break;
          }
          StringBuffer buf = new StringBuffer();
          // The message lists the owner, the field type and the name.
          buf.append("NoSuchFieldException in ").append(clazz.getName()).append(' ').append(cls.getName()).append(' ').append(name);
          throw new java.lang.RuntimeException(buf.toString());
        } else return (Field)x;
    }

    // Decodes the table entry selected by the top bits of meta once and caches it in names
    private static int decodeEntry(long meta) {
        // The top 18 bits select the table index. With tables of 5 entries, only values 0 to 4 are
        // valid; larger values fail with an array index error.
        int idx = (int)(meta >>> 46);

        // An index is decoded only once; later calls, and index 1 preset by initTable, return
        // here.
        if (names[idx] != null) {
            return idx;
        }

        Object x = resolved[idx];
        // Entries that are already resolved, such as Integer.TYPE in slot 1, need no decoding.
        if (!(x instanceof String))
            return idx;

        // Bits 42 to 47 give a value from 0 to 63 that picks the salt below; 63 reaches the
        // default.
        int stirGen = (int)((meta >>> 42) & 0x3FL);

        int staticSalt = 0;

        switch (stirGen) {
        case 0: staticSalt = 54; break;
        case 1: staticSalt = 11; break;
        case 2: staticSalt = 32; break;
        case 3: staticSalt = 45; break;
        case 4: staticSalt = 38; break;
        case 5: staticSalt = 58; break;
        case 6: staticSalt = 56; break;
        case 7: staticSalt = 44; break;
        case 8: staticSalt = 21; break;
        case 9: staticSalt = 50; break;
        case 10: staticSalt = 55; break;
        case 11: staticSalt = 37; break;
        case 12: staticSalt = 60; break;
        case 13: staticSalt = 61; break;
        case 14: staticSalt = 25; break;
        case 15: staticSalt = 1; break;
        case 16: staticSalt = 22; break;
        case 17: staticSalt = 4; break;
        case 18: staticSalt = 47; break;
        case 19: staticSalt = 30; break;
        case 20: staticSalt = 41; break;
        case 21: staticSalt = 6; break;
        case 22: staticSalt = 51; break;
        case 23: staticSalt = 13; break;
        case 24: staticSalt = 35; break;
        case 25: staticSalt = 15; break;
        case 26: staticSalt = 5; break;
        case 27: staticSalt = 63; break;
        case 28: staticSalt = 20; break;
        case 29: staticSalt = 42; break;
        case 30: staticSalt = 17; break;
        case 31: staticSalt = 57; break;
        case 32: staticSalt = 23; break;
        case 33: staticSalt = 40; break;
        case 34: staticSalt = 14; break;
        case 35: staticSalt = 33; break;
        case 36: staticSalt = 31; break;
        case 37: staticSalt = 46; break;
        case 38: staticSalt = 0; break;
        case 39: staticSalt = 9; break;
        case 40: staticSalt = 52; break;
        case 41: staticSalt = 39; break;
        case 42: staticSalt = 36; break;
        case 43: staticSalt = 12; break;
        case 44: staticSalt = 3; break;
        case 45: staticSalt = 10; break;
        case 46: staticSalt = 18; break;
        case 47: staticSalt = 26; break;
        case 48: staticSalt = 28; break;
        case 49: staticSalt = 34; break;
        case 50: staticSalt = 48; break;
        case 51: staticSalt = 49; break;
        case 52: staticSalt = 7; break;
        case 53: staticSalt = 2; break;
        case 54: staticSalt = 43; break;
        case 55: staticSalt = 8; break;
        case 56: staticSalt = 53; break;
        case 57: staticSalt = 62; break;
        case 58: staticSalt = 29; break;
        case 59: staticSalt = 16; break;
        case 60: staticSalt = 59; break;
        case 61: staticSalt = 27; break;
        case 62: staticSalt = 19; break;
        default: staticSalt = 24; break;
        }

        int offset = staticSalt;
        int[] vec = new int[6];

        // The low 42 bits hold six 7-bit fields, highest first: i=0 reads bits 35 to 41 and i=5
        // reads bits 0 to 6. Each field has the salt subtracted, modulo 128; for example, a field
        // of 10 with salt 54 gives -44 + 128 = 84.
        for (int i = 0; i < 6; i++) {
            int shift = (5 - i) * 7;
            int byteVal = (int)((meta >>> shift) & 0x7FL) - offset;
            if (byteVal < 0) byteVal += 128;
            vec[i] = byteVal;
        }

        char[] chars = ((String)x).toCharArray();

        // Characters are XORed with the six values in a cycle of 6. A zero value stops the loop,
        // so if vec[2] is 0, only characters 0 and 1 change.
        for (int i = 0; i < chars.length; i++) {
            int xorKey = vec[i % vec.length];
            if (xorKey == 0) break;
            chars[i] = (char)(chars[i] ^ xorKey);
        }

        names[idx] = new String(chars);
        return idx;
    }

    /**
     * On the first call it loads the class by the decoded name with Class.forName and caches it;
     * later calls return the cached Class. Any loading exception becomes a RuntimeException
     * carrying only its text.
     */
    private static Class resolveClass(long meta) {
        int idx = decodeEntry(meta);
        Object x = resolved[idx];
        Class clazz;
        try {
            if (x instanceof String) {
                clazz = Class.forName(names[idx]);
                resolved[idx] = clazz;
                return clazz;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        clazz = (Class) x;
        return clazz;
    }

    /**
     * Slots 0, 2, 3 and 4 start as Strings, which marks them unresolved. Slot 1 already holds the
     * primitive int class and a preset name, so decodeEntry returns early and resolveClass returns
     * Integer.TYPE without loading anything.
     */
    private static void initTable() {
        resolved[0] = "";
        resolved[1] = java.lang.Integer.TYPE;
            names[1] = "java/lang/Integer";
        resolved[2] = "";
        resolved[3] = "";
        resolved[4] = "";
    }

    /**
     * Depth-first search: the class's own declared methods first, then each superinterface
     * recursively in getInterfaces order; the first match wins.
     */
    private static Method findInterfaceMethod(Class clazz, String name, Class ret, int nargs, Class[] sig) {
        Method m = findMethod(clazz, name, ret, nargs, sig);
        if (m != null) return m;
        Class[] inf = clazz.getInterfaces();
        if (inf != null) {
            for (int i = 0; i < inf.length; i++) {
                m = findInterfaceMethod(inf[i], name, ret, nargs, sig);
                if (m != null) return m;
            }
        }
        return null;
    }

    /**
     * Only declared methods are checked, with the name compared by equals and the return and
     * parameter types by identity. The labelled continue drops a candidate at its first mismatched
     * parameter.
     */
    private static Method findMethod(Class clazz, String name, Class ret, int nargs, Class[] sig) {
        Method[] m = clazz.getDeclaredMethods();
        METHOD_LOOP:
        for (int i = 0; i < m.length; i++) {
            if (!m[i].getName().equals(name)) continue;
            if (m[i].getReturnType() != ret) continue;
            Class[] pt = m[i].getParameterTypes();
            if (pt.length != nargs) continue;
            for (int j = 0; j < nargs; j++) if (pt[j] != sig[j]) continue METHOD_LOOP;
            return m[i];
        }
        return null;
    }

    /**
     * Same depth-first order as findInterfaceMethod, applied to fields.
     */
    private static Field findInterfaceField(Class clazz, String name, Class type) {
        Field f = findDeclaredField(clazz, name, type);
        if (f != null) return f;
        Class[] inf = clazz.getInterfaces();
        if (inf != null) {
            for (int i = 0; i < inf.length; i++) {
                f = findInterfaceField(inf[i], name, type);
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * Matches on an equal name and an identical type; inherited fields are not seen here.
     */
    private static Field findDeclaredField(Class clazz, String name, Class type) {
        Field[] f = clazz.getDeclaredFields();
        for (int i = 0; i < f.length; i++) {
            if (f[i].getName().equals(name) && f[i].getType() == type) return f[i];
        }
        return null;
    }

    /**
     * Returns the cached Method, or parses the decoded descriptor and searches the superclass
     * chain first and interfaces second, caching the first match.
     */
    private static Method resolveMethod(long meta) {
        int idx = decodeEntry(meta);
        Object x = resolved[idx];
        if (x instanceof String) {
          // Descriptor: owner class key, method name, parameter type keys, return type key, each followed by '\b'
          String desc = names[idx];
          int i = 0;
          i = desc.indexOf('\b', i);
          final Class clazz = resolveClass(java.lang.Long.parseLong(desc.substring(0,i), java.lang.Character.MAX_RADIX));
          final int j = ++i;
          i = desc.indexOf('\b', i);
          final String name = desc.substring(j, i);
          // Counts the type keys after the name; each is followed by '\b', and the last one is the
          // return type. For a tail "a\bb\bc\b", the count is 3, so n=2, sig={a,b} and ret=c.
          int count = -1;
          int pos = i;
          do {count++; pos++;} while ((pos = desc.indexOf('\b', pos)) > -1);
          final int n = count - 1;
          final Class[] sig = new Class[n];
          Class ret = null;
          int k = i + 1;
          // Every key is resolved in order; the first n fill sig and ret is left holding the last
          // one.
          for (int p = 0; p < count; p++) {
            int l = desc.indexOf('\b', k);
            final Class type = resolveClass(java.lang.Long.parseLong(desc.substring(k,l), java.lang.Character.MAX_RADIX));
            if (p<n) sig[p] = type;
            ret = type;
            k = l + 1;
          }
          // First pass: declared methods along the superclass chain up to java.lang.Object.
          Class cl = clazz;
          while (true) {
            Method m = findMethod(cl, name, ret, n, sig);
            if (m != null) {
              resolved[idx] = m;
              return m;
            }
            if (!cl.getName().equals("java.lang.Object")) {
              cl = cl.getSuperclass();
              if (cl == null) {
                resolveClass(270120742819280L);
                break;
              }
            } else break;
          }
          // Second pass: the interfaces of each class in the chain, searched recursively, tried
          // only after no class declared a match.
          Class clazzLoop = clazz;
          while (true) {
            Class[] inf;
            if ((inf = clazzLoop.getInterfaces()) != null) {
              for (int o = 0; o < inf.length; o++) {
                Method m = findInterfaceMethod(inf[o], name, ret, n, sig);
                if (m != null) {
                  resolved[idx] = m;
                  return m;
                }
              }
            }
            if (!clazzLoop.getName().equals("java.lang.Object")) {
              clazzLoop = clazzLoop.getSuperclass();
              if (clazzLoop == null) {
                clazzLoop = resolveClass(270120742819280L);
              }
            } else break;
          }
          StringBuffer buf = new StringBuffer();
          // The message gives the owner, return type, name and parameter types in Java-like form.
          buf.append("NoSuchMethodException in ").append(clazz.getName()).append(' ').append(ret.getName()).append(' ').append(name).append('(');
          for (int q = 0; q < n; ) {
            buf.append(sig[q].getName());
            if (++q < n) buf.append(", ");
          }
          buf.append(')');
          throw new java.lang.RuntimeException(buf.toString());
        } else return (Method)x;
    }

    // The first character of name selects the kind of handle: field getter/setter (static or not) or method call
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite m, String name, MethodType type, long meta) {
        char st = name.charAt(0);
        Field f = null;
        Method method = null;
        try {
        MethodHandle r = null;
        // The marks 'V', 'ù', 'ç' and 'C' give an instance getter, instance setter, static getter
        // or static setter. Any other mark resolves a method: '¤' gives virtual, 'Ù' gives static,
        // and anything else gives findSpecial with the declaring class as the caller.
        if (st == 'V' || st == 'ù' || st == 'ç' || st == 'C') {
            f = resolveField(meta);
            final Class shared_c = f.getDeclaringClass();
            final String shared_s = f.getName();
            final Class shared_f = f.getType();
            if (st == 'V') {
                r = lookup.findGetter(shared_c, shared_s, shared_f);
            } else if (st == 'ù') {
                r = lookup.findSetter(shared_c, shared_s, shared_f);
            } else if (st == 'ç') {
                r = lookup.findStaticGetter(shared_c, shared_s, shared_f);
            } else {
                r = lookup.findStaticSetter(shared_c, shared_s, shared_f);
            }
        } else {
            method = resolveMethod(meta);
            final Class shared_c = method.getDeclaringClass();
            final String shared_s = method.getName();
            MethodType shared_m = java.lang.invoke.MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (st == '¤') {
                r = lookup.findVirtual(shared_c, shared_s, shared_m);
            } else if (st == 'Ù') {
                r = lookup.findStatic(shared_c, shared_s, shared_m);
            } else {
                r = lookup.findSpecial(shared_c, shared_s, shared_m, shared_c);
            }
        }
        // The site's last parameter is the long key, which the member does not take, so an ignored
        // long is added there. A getter (Object)X at a site (Object,long)X becomes (Object,long)X.
        return MethodHandles.dropArguments(r, (type.parameterCount()-1), long.class);
        } catch (Exception e) {
        StringBuilder sb = new StringBuilder();
            // The message joins the exception class, the member if known, and the exception text;
            // the original exception is not chained.
            sb.append(e.getClass().getName()).append(" : ").append(f != null ? f.toString() : method != null ? method.toString() : " null ").append(" : ").append(e.toString());
        throw new java.lang.RuntimeException(sb.toString());
        }
    }

    /**
     * The cast to T is erased, so any throwable, checked ones included, leaves unchanged. The
     * return type only lets callers write "throw rethrow(t)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T)t;
    }

    /**
     * Holds one linkage outcome per slot, either a target or a LinkageError. Slots 0, 2, 3 and 4
     * hold the call sites of stringAt0 to stringAt3, slot 1 the bootstrap handle, and slot 5 the
     * invoke handle.
     */
    private static final class CallLinkage {
        private static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(6);
        final Object target;
        final LinkageError failure;

        CallLinkage(Object target, LinkageError failure) {
            this.target = target;
            this.failure = failure;
        }

        private static CallLinkage keep(int id, Object target, LinkageError failure) {
            // Only the first writer for a slot wins. A thread that loses the race gets the
            // winner's stored outcome, not the one it built.
            cells.compareAndSet(id, null, new CallLinkage(target, failure));
            return cells.get(id);
        }

        Object get() {
            // A stored failure is thrown on every access, so a failed link is never tried again.
            if (failure != null) {
                throw failure;
            }
            return target;
        }

        /**
         * Invokes a bootstrap handle with lookup, name and type, and requires a CallSite whose
         * target type equals the requested type in args[2]. Errors pass through unchanged; other
         * throwables become BootstrapMethodError.
         */
        static Object site(java.lang.invoke.MethodHandle method, Object... args) {
            try {
                Object callFactory = method.invokeWithArguments(args);
                if (!(callFactory instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)callFactory).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callFactory;
            } catch (Error error) {
                throw error;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle method, Object... args) {
            try {
                // Accepts only a handle with at least two parameters, the first being a Lookup.
                // The result is passed through an identity handle of the class in args[2], which
                // casts it to that class.
                if (method.type().parameterCount() >= 2 && method.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Object extra = method.invokeWithArguments(args);
                    return java.lang.invoke.MethodHandles.identity((Class<?>)args[2]).invoke(extra);
                }
                throw new BootstrapMethodError();
            } catch (Error error) {
                throw error;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError and reuses the cause if it
         * already is one. IncompatibleClassChangeError is the default, replaced for access, method
         * and field lookup failures. The new error's cause is the original cause or, without one,
         * the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            LinkageError failure;
            if (error.getCause() instanceof LinkageError) {
                failure = (LinkageError)error.getCause();
            } else {
                failure = new IncompatibleClassChangeError(error.getMessage());
                if (error instanceof IllegalAccessException) {
                    failure = new IllegalAccessError(error.getMessage());
                }
                if (error instanceof NoSuchMethodException) {
                    failure = new NoSuchMethodError(error.getMessage());
                }
                if (error instanceof NoSuchFieldException) {
                    failure = new NoSuchFieldError(error.getMessage());
                }

                failure.initCause(error.getCause() == null ? error : error.getCause());
            }

            return failure;
        }

        /**
         * Same erasure trick as rethrow, so failures reach stringAtN callers unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T)error;
        }
    }

    /**
     * On the first call it links the slot 0 call site; later calls reuse the cached site or
     * rethrow the cached failure.
     */
    private static String stringAt0(int index, long key) {
        CallLinkage keyed = (CallLinkage)CallLinkage.cells.get(0);
        if (keyed == null) {
            try {
                keyed = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                keyed = CallLinkage.keep(0, null, failure);
            }
        }

        try {
            // invokeExact needs the exact (int,long)String type; the site's target type was
            // checked against stringSiteType when it was linked.
            return (String)((CallSite)keyed.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallLinkage.pass(error);
        }
    }

    /**
     * Shared by all four string call sites; it must match the invokeExact call shape in stringAt0
     * to stringAt3.
     */
    private static MethodType stringSiteType() {
        Class[] parameters = new Class[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Looks up a static method of Spinner with the bootstrapType signature once, caching the
     * handle or its failure in slot 1.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage receiver = (CallLinkage)CallLinkage.cells.get(1);
        if (receiver == null) {
            try {
                receiver = CallLinkage.keep(1, MethodHandles.lookup().findStatic(Spinner.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException lookupError) {
                receiver = CallLinkage.keep(1, null, CallLinkage.failure(lookupError));
            } catch (LinkageError failure) {
                receiver = CallLinkage.keep(1, null, failure);
            }
        }

        return (MethodHandle)receiver.get();
    }

    /**
     * Same shape as bootstrapCallSite: (Lookup, String, MethodType) returning CallSite.
     */
    private static MethodType bootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Same as stringAt0, but caching in slot 2.
     */
    private static String stringAt1(int index, long key) {
        CallLinkage keyed = (CallLinkage)CallLinkage.cells.get(2);
        if (keyed == null) {
            try {
                keyed = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                keyed = CallLinkage.keep(2, null, failure);
            }
        }

        try {
            return (String)((CallSite)keyed.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallLinkage.pass(error);
        }
    }

    /**
     * Same as stringAt0, but caching in slot 3.
     */
    private static String stringAt2(int index, long key) {
        CallLinkage keyed = (CallLinkage)CallLinkage.cells.get(3);
        if (keyed == null) {
            try {
                keyed = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                keyed = CallLinkage.keep(3, null, failure);
            }
        }

        try {
            return (String)((CallSite)keyed.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallLinkage.pass(error);
        }
    }

    /**
     * Same as stringAt0, but caching in slot 4.
     */
    private static String stringAt3(int index, long key) {
        CallLinkage keyed = (CallLinkage)CallLinkage.cells.get(4);
        if (keyed == null) {
            try {
                keyed = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                keyed = CallLinkage.keep(4, null, failure);
            }
        }

        try {
            return (String)((CallSite)keyed.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallLinkage.pass(error);
        }
    }

    /**
     * Looks up a static method of Spinner with the invokeBootstrapType signature once, caching it
     * or its failure in slot 5.
     */
    private static MethodHandle invokeHandle() {
        CallLinkage receiver = (CallLinkage)CallLinkage.cells.get(5);
        if (receiver == null) {
            try {
                receiver = CallLinkage.keep(5, MethodHandles.lookup().findStatic(Spinner.class, "", invokeBootstrapType()), null);
            } catch (ReflectiveOperationException lookupError) {
                receiver = CallLinkage.keep(5, null, CallLinkage.failure(lookupError));
            } catch (LinkageError failure) {
                receiver = CallLinkage.keep(5, null, failure);
            }
        }

        return (MethodHandle)receiver.get();
    }

    /**
     * Matches invokeBootstrap's parameters, so the collector in bootstrapCallSite can bind the
     * first four and pass the argument array last.
     */
    private static MethodType invokeBootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }
}
