/*
 * Plays a fixed block of audio bytes through a Clip at a volume given in percent, blocking the
 * caller for the clip's length. The bytes are computed once in the constructor by decodeString and
 * decodeBytes. Each of these calls the target of a call site that is created once and kept in
 * CallSiteLinker.cells. A site made by bootstrap runs invokeLinked on its first call. That path
 * resolves a Class, Method or Field from a long token through the shared cache and strings tables,
 * relinks the site to the resolved member, and invokes it. The static initializer must fill the
 * tables through initTables before any token is resolved.
 */
package app.linkage;

import java.io.ByteArrayInputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;

public class SoundPlayer {
    /**
     * Per-slot state, indexed by a token's top bits. A String marks an unresolved slot. After
     * resolution the slot holds the Class, Method or Field, and later lookups return it directly.
     */
    private static final Object[] cache = new Object[8];
    /**
     * Decoded descriptor for each slot, written once by decodeIndex and read by the resolvers.
     * Null means the slot is not decoded yet.
     */
    private static final String[] strings = new String[8];
    /**
     * Fixed at construction. openStream wraps it in a new stream on each call, so every read
     * starts at byte 0.
     */
    private final byte[] data;
    /**
     * Opened lazily by the first play and then reused. It stays null if opening fails, so the next
     * play tries again.
     */
    private Clip clip;

    /**
     * Looks only at methods declared directly on clazz. A method matches when its name is equal,
     * its return type is identical, and exactly paramCount parameter types are compared by
     * identity. The first match in getDeclaredMethods order is returned, or null if none matches.
     */
    private static Method findDeclaredMethod(Class clazz, String name, Class returnType, int paramCount, Class[] paramTypes) {
        for (Method method : clazz.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] tp = method.getParameterTypes();
                if (tp.length == paramCount) {
                    boolean matches = true;
                    for (int i = 0; i < paramCount; i++) {
                        if (tp[i] != paramTypes[i]) {
                            matches = false;
                            break;
                        }
                    }
                    if (matches) return method;
                }
            }
        }
        return null;
    }

    /**
     * Returns the cached Method for the token's slot, or parses that slot's descriptor. The
     * descriptor holds an owner class token, a name, then one class token per parameter and a
     * final return-type token, each token a base-36 number. A match is sought first among methods
     * declared up the superclass chain, then in the interfaces of the owner and of each
     * superclass. Only a success is cached; a miss throws a RuntimeException naming the signature.
     */
    private static Method resolveMethod(long tokenIndex) {
        int idx = decodeIndex(tokenIndex);
        Object info = cache[idx];
        if (info instanceof String) {
            // Descriptor parts (owner, name, parameter types, return type) are separated by '\b'.
            String desc = strings[idx];
            // The text before the first separator (char 8) is the owner's class token in base 36.
            int sep1 = desc.indexOf(8);
            Class owner = resolveClass(Long.parseLong(desc.substring(0, sep1), 36));
            int start = sep1 + 1;
            int sep2 = desc.indexOf(8, start);
            String name = desc.substring(start, sep2);
            int typeCount = -1;
            int pos = sep2;
            // Counts the separators after the name, since each type token ends with one. For
            // example, owner\bname\bP\bR\b gives typeCount 2, so paramCount is 1 and R is the
            // return type.
            do { typeCount++; pos++; } while ((pos = desc.indexOf(8, pos)) > -1);
            int paramCount;
            Class[] paramTypes = new Class[paramCount = typeCount - 1];
            Class retType = null;
            start = sep2 + 1;
            // Every parsed class is written to retType, so only the last token remains there as
            // the return type, while the earlier ones also fill paramTypes.
            for (int i = 0; i < typeCount; i++) {
                int next = desc.indexOf(8, start);
                retType = resolveClass(Long.parseLong(desc.substring(start, next), 36));
                if (i < paramCount) {
                    paramTypes[i] = retType;
                }
                start = next + 1;
            }
            Class holder = owner;
            do {
                Method md = findDeclaredMethod(holder, name, retType, paramCount, paramTypes);
                if (md != null) { cache[idx] = md; return md; }
                if (holder.getName().equals("java.lang.Object")) break;
                holder = holder.getSuperclass();
                // getSuperclass gives null for an interface or a primitive type. Here another
                // class token is resolved, its result is discarded, and the superclass walk ends.
                if (holder == null) { resolveClass(360688744465820L); break; }
            } while (true);

            Class[] ifaces;
            Class cur = owner;
            do {
                ifaces = cur.getInterfaces();
                if (ifaces != null) {
                    for (int i = 0; i < ifaces.length; i++) {
                        Method md = findMethodInHierarchy(ifaces[i], name, retType, paramCount, paramTypes);
                        if (md != null) { cache[idx] = md; return md; }
                    }
                }
                // The interface walk stops only at a class named java.lang.Object. A null
                // superclass is replaced by the class that the fixed token resolves to, and the
                // walk goes on from that class.
                if (cur.getName().equals("java.lang.Object")) break;
                cur = cur.getSuperclass();
                if (cur == null) cur = resolveClass(360688744465820L);
            } while (true);
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(retType.getName()).append(' ').append(name).append('(');
            for (int i = 0; i < paramCount; i++) {
                sb.append(paramTypes[i].getName());
                if (i + 1 < paramCount) sb.append(", ");
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method) info;
    }

    /**
     * Matches only a field declared directly on clazz, with an equal name and an identical type.
     */
    private static Field findDeclaredField(Class clazz, String name, Class fieldType) {
        for (Field field : clazz.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == fieldType) {
                return field;
            }
        }
        return null;
    }

    /**
     * Searches depth first through the declared fields, then through each superinterface
     * recursively. Superclasses are not walked here.
     */
    private static Field findFieldInHierarchy(Class clazz, String name, Class fieldType) {
        Field field = findDeclaredField(clazz, name, fieldType);
        if (field != null) return field;
        Class[] ifaces = clazz.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                field = findFieldInHierarchy(ifaces[i], name, fieldType);
                if (field != null) return field;
            }
        }
        return null;
    }

    /**
     * Same scheme as resolveMethod, but the descriptor is owner, separator, name, separator, type.
     * The type token runs to the end of the string with no trailing separator. Each class on the
     * chain is checked for declared fields and then for its interfaces, before the walk moves to
     * the superclass.
     */
    private static Field resolveField(long tokenIndex) {
        int idx = decodeIndex(tokenIndex);
        Object info = cache[idx];
        if (info instanceof String) {
            String desc = strings[idx];
            int sep1 = desc.indexOf(8);
            Class owner = resolveClass(Long.parseLong(desc.substring(0, sep1), 36));
            int start = sep1 + 1;
            int sep2 = desc.indexOf(8, start);
            String name = desc.substring(start, sep2);
            start = sep2 + 1;
            String typeName = desc.substring(start);
            Class fieldType = resolveClass(Long.parseLong(typeName, 36));
            Class holder = owner;
            do {
                Field field = findDeclaredField(holder, name, fieldType);
                if (field != null) {
                    cache[idx] = field;
                    return field;
                }
                Class[] ifaces = holder.getInterfaces();
                if (ifaces != null) {
                    for (int i = 0; i < ifaces.length; i++) {
                        field = findFieldInHierarchy(ifaces[i], name, fieldType);
                        if (field != null) {
                            cache[idx] = field;
                            return field;
                        }
                    }
                }
                // This check runs after Object's own fields and interfaces have been searched, so
                // members found there still resolve.
                if (holder.getName().equals("java.lang.Object")) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
                    throw new RuntimeException(sb.toString());
                }
                holder = holder.getSuperclass();
                if (holder == null) holder = resolveClass(360688744465820L);
            } while (true);
        }
        return (Field) info;
    }

    /**
     * Appends name to the string from decodeString and passes the result to decodeBytes. Any
     * failure propagates out of the constructor, so no instance exists without data.
     */
    public SoundPlayer(String name) {
        data = decodeBytes(decodeString(7832, 549248451121568L) + name, 455081363605731L);
    }

    /**
     * On first use, loads the class named by the decoded descriptor through Class.forName and
     * caches it. A load failure becomes a RuntimeException that carries only the exception text. A
     * slot already holding a Class is returned directly.
     */
    private static Class resolveClass(long th) {
        Object info = null;
        int idx = decodeIndex(th);
        info = cache[idx];
        if (info instanceof String) {
            try {
                Class cls = Class.forName(strings[idx]);
                cache[idx] = cls;
                return cls;
            } catch (Exception ex) {
                throw new RuntimeException(ex.toString());
            }
        }
        return (Class) info;
    }

    /**
     * Runs on the first call through a site built by bootstrap. The token is the last argument and
     * must be a Long. After the member handle is resolved, the site is relinked so later calls go
     * straight to the member. This first call is then completed by invoking the handle with all
     * the collected arguments.
     */
    private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite callSite, String desc, MethodType mt, Object[] params) {
        try {
            long th = ((Long) params[params.length - 1]).longValue();
            MethodHandle target = resolveHandle(lookup, callSite, desc, mt, th);
            // setTarget needs a handle of exactly the site's type mt, so the resolved handle's
            // types are adapted to it.
            MethodHandle cast = MethodHandles.explicitCastArguments(target, mt);
            callSite.setTarget(cast);
            // The target already has the trailing long slot added by resolveHandle, so spreading
            // all params, token included, matches its arity.
            MethodHandle spreader = target.asSpreader(Object[].class, params.length);
            return spreader.invoke(params);
        } catch (Throwable e) { throw rethrow(e); }
    }

    /**
     * Gain in decibels is 20 * log10(volume / 100). For example, 100 gives 0 dB, 50 about -6.02 dB
     * and 10 gives -20 dB. A volume of 0 gives negative infinity, which setValue rejects as out of
     * range with IllegalArgumentException.
     */
    public void play(float volume) {
        try {

            // If opening fails, the error is reported to AppController and clip stays null, so the
            // check below makes play return without sound.
            if (clip == null) {
                try {
                    AudioInputStream audioInputStream = AudioSystem.getAudioInputStream(openStream());
                    clip = AudioSystem.getClip();
                    clip.open(audioInputStream);
                }catch (Exception ex) {
                    AppController.reportError(ex);
                }
            }
            try {
                if (clip == null) return;
            } catch (Exception e) { throw unwrap(e); }

            FloatControl gainControl = (FloatControl)clip.getControl(FloatControl.Type.MASTER_GAIN);
            gainControl.setValue(20.0F * (float)Math.log10((double)volume / 100.0D));
            // Rewinds so each call plays from the start, even after an earlier playback.
            clip.setFramePosition(0);
            clip.start();
            try {
                // Blocks the calling thread for the clip length in milliseconds; for example
                // 2,500,000 microseconds gives 2500 ms. An interrupt ends the wait with a
                // RuntimeException.
                Thread.sleep(clip.getMicrosecondLength() / 1000L);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } catch (Throwable e) { throw rethrow(e); }
    }

    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String desc, MethodType mt, long th) {
        // The first character of the descriptor selects the kind of member handle to look up.
        char mode = desc.charAt(0);
        Object info = null;
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (mode != 'Q' && mode != 'D' && mode != '\u00ee' && mode != '\u00f6') {
                method = resolveMethod(th);
                Class owner = method.getDeclaringClass();
                String name = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (mode == '\u00d9') {
                    handle = lookup.findVirtual(owner, name, methodType);
                } else if (mode == 'J') {
                    handle = lookup.findStatic(owner, name, methodType);
                } else {
                    handle = lookup.findSpecial(owner, name, methodType, owner);
                }
            } else {
                field = resolveField(th);
                Class owner = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();
                if (mode == 'Q') {
                    handle = lookup.findGetter(owner, name, fieldType);
                } else if (mode == 'D') {
                    handle = lookup.findSetter(owner, name, fieldType);
                } else if (mode == '\u00ee') {
                    handle = lookup.findStaticGetter(owner, name, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, name, fieldType);
                }
            }
            // The token is the site type's last parameter. Dropping a long at that position lets
            // the handle accept the token and ignore it, so the member never sees it.
            return MethodHandles.dropArguments(handle, mt.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Searches declared methods, then each superinterface recursively and depth first.
     * Superclasses are not walked.
     */
    private static Method findMethodInHierarchy(Class clazz, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method method = findDeclaredMethod(clazz, name, returnType, paramCount, paramTypes);
        if (method != null) return method;
        Class[] ifaces = clazz.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                method = findMethodInHierarchy(ifaces[i], name, returnType, paramCount, paramTypes);
                if (method != null) return method;
            }
        }
        return null;
    }

    public ByteArrayInputStream openStream() { return new ByteArrayInputStream(data); }

    /**
     * Returns its argument unchanged, so the throw in play rethrows the original exception.
     */
    private static Exception unwrap(Exception e) { return e; }

    /**
     * Makes a MutableCallSite whose first target collects all call arguments into an Object[] and
     * passes them, with lookup, the site, desc and mt, to invokeLinked. Any setup failure is
     * wrapped with desc and the type.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String desc, MethodType mt) {
        MutableCallSite callSite = new MutableCallSite(mt);
        try {
            MethodHandle init = invokeLinkedHandle().asCollector(Object[].class, mt.parameterCount());
            init = MethodHandles.insertArguments(init, 0, lookup, callSite, desc, mt);
            MethodHandle cast = MethodHandles.explicitCastArguments(init, mt);
            callSite.setTarget(cast);
            return callSite;
        } catch (Exception e) { throw new RuntimeException("" + " : " + desc + " : " + mt.toString(), e); }
    }

    // Decrypts the descriptor of the slot selected by the token, once, and returns the slot index.
    private static int decodeIndex(long th) {
        // The slot index is the token's top 18 bits, bits 46 to 63, and it must fall within the 8
        // slots.
        int idx = (int)(th >>> 46);
        if (strings[idx] == null) {
            Object obj = cache[idx];
            if (obj instanceof String) {
                int shift;
                // Bits 42 to 47 select a shift from this table, with 63 falling to the default.
                switch((int)(th >>> 42 & 63L)) {
                    case 0: shift = 55; break;
                    case 1: shift = 53; break;
                    case 2: shift = 54; break;
                    case 3: shift = 11; break;
                    case 4: shift = 17; break;
                    case 5: shift = 28; break;
                    case 6: shift = 26; break;
                    case 7: shift = 10; break;
                    case 8: shift = 8; break;
                    case 9: shift = 31; break;
                    case 10: shift = 32; break;
                    case 11: shift = 45; break;
                    case 12: shift = 41; break;
                    case 13: shift = 12; break;
                    case 14: shift = 49; break;
                    case 15: shift = 42; break;
                    case 16: shift = 13; break;
                    case 17: shift = 4; break;
                    case 18: shift = 25; break;
                    case 19: shift = 61; break;
                    case 20: shift = 35; break;
                    case 21: shift = 39; break;
                    case 22: shift = 33; break;
                    case 23: shift = 62; break;
                    case 24: shift = 58; break;
                    case 25: shift = 18; break;
                    case 26: shift = 60; break;
                    case 27: shift = 1; break;
                    case 28: shift = 9; break;
                    case 29: shift = 0; break;
                    case 30: shift = 63; break;
                    case 31: shift = 34; break;
                    case 32: shift = 5; break;
                    case 33: shift = 43; break;
                    case 34: shift = 40; break;
                    case 35: shift = 59; break;
                    case 36: shift = 3; break;
                    case 37: shift = 24; break;
                    case 38: shift = 29; break;
                    case 39: shift = 56; break;
                    case 40: shift = 6; break;
                    case 41: shift = 27; break;
                    case 42: shift = 46; break;
                    case 43: shift = 23; break;
                    case 44: shift = 36; break;
                    case 45: shift = 7; break;
                    case 46: shift = 44; break;
                    case 47: shift = 16; break;
                    case 48: shift = 48; break;
                    case 49: shift = 19; break;
                    case 50: shift = 47; break;
                    case 51: shift = 51; break;
                    case 52: shift = 30; break;
                    case 53: shift = 15; break;
                    case 54: shift = 21; break;
                    case 55: shift = 20; break;
                    case 56: shift = 38; break;
                    case 57: shift = 2; break;
                    case 58: shift = 52; break;
                    case 59: shift = 14; break;
                    case 60: shift = 22; break;
                    case 61: shift = 50; break;
                    case 62: shift = 57; break;
                    default: shift = 37;
                }

                int val;
                int[] kk = new int[6];
                // Takes six 7-bit fields from bits 35 down to 0 and subtracts the shift modulo
                // 128. For example, a field of 10 with shift 55 gives 10 - 55 + 128 = 83.
                for (int k = 0; k < 6; k++) {
                    val = (int)(th >>> 7 * (5 - k) & 127L) - shift;
                    if (val < 0) val += 128;
                    kk[k] = val;
                }
                char[] chars = ((String)obj).toCharArray();
                // XORs each char with the six key values in turn. The loop stops at the first zero
                // key value and leaves the remaining chars unchanged.
                for (int i = 0; i < chars.length; i++) {
                    if ((val = kk[i % kk.length]) == 0) break;
                    chars[i] = (char)(chars[i] ^ val);
                }
                // Decoding happens only for a slot that still holds a String and has no strings
                // entry, so each descriptor is decoded at most once.
                strings[idx] = new String(chars);
            }
        }

        return idx;
    }

    /**
     * The generic cast lets a checked Throwable be thrown without a declaration. The
     * RuntimeException return type lets callers write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T { throw (T)t; }

    /**
     * Cell 0 holds a site of type (String, long) returning byte[], created once through the
     * bootstrap handle. A LinkageError from creation is stored, so every later call rethrows it
     * from get(). invokeExact needs the argument and cast types to match decodeBytesType exactly.
     */
    private static byte[] decodeBytes(String encoded, long randomKey) {
        CallSiteLinker impl = CallSiteLinker.cells.get(0);
        if (impl == null) {
            try {
                impl = CallSiteLinker.keep(0, CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeBytesType()), null);
            } catch (LinkageError e) {
                impl = CallSiteLinker.keep(0, null, e);
            }
        }
        try { return (byte[]) ((CallSite) impl.get()).getTarget().invokeExact(encoded, randomKey); } catch (Throwable t) { throw CallSiteLinker.pass(t); }
    }

    /**
     * Cell 1 holds a static method handle of this class with the bootstrap type. Reflective
     * failures are turned into LinkageErrors by failure() and stored permanently.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker impl = CallSiteLinker.cells.get(1);
        if (impl == null) {
            try {
                impl = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(SoundPlayer.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                impl = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
            } catch (LinkageError e) {
                impl = CallSiteLinker.keep(1, null, e);
            }
        }
        return (MethodHandle) impl.get();
    }

    private static MethodType bootstrapType() {
        Class[] parameters = new Class[3]; parameters[0] = MethodHandles.Lookup.class; parameters[1] = String.class; parameters[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType decodeBytesType() {
        Class[] parameters = new Class[2]; parameters[0] = String.class; parameters[1] = long.class;
        return MethodType.methodType(byte[].class, parameters);
    }

    /**
     * Same scheme as decodeBytes, using cell 2 and a site of type (int, long) returning String.
     */
    private static String decodeString(int abbr, long selector) {
        CallSiteLinker impl = CallSiteLinker.cells.get(2);
        if (impl == null) {
            try {
                impl = CallSiteLinker.keep(2, CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError e) {
                impl = CallSiteLinker.keep(2, null, e);
            }
        }
        try { return (String) ((CallSite) impl.get()).getTarget().invokeExact(abbr, selector); } catch (Throwable t) { throw CallSiteLinker.pass(t); }
    }

    private static MethodType decodeStringType() {
        Class[] parameters = new Class[2]; parameters[0] = int.class; parameters[1] = long.class;
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 3 holds the static handle with invokeLinked's type, which bootstrap uses as the first
     * target of each site.
     */
    private static MethodHandle invokeLinkedHandle() {
        CallSiteLinker impl = CallSiteLinker.cells.get(3);
        if (impl == null) {
            try {
                impl = CallSiteLinker.keep(3, MethodHandles.lookup().findStatic(SoundPlayer.class, "", invokeLinkedType()), null);
            } catch (ReflectiveOperationException e) {
                impl = CallSiteLinker.keep(3, null, CallSiteLinker.failure(e));
            } catch (LinkageError e) {
                impl = CallSiteLinker.keep(3, null, e);
            }
        }
        return (MethodHandle) impl.get();
    }

    private static MethodType invokeLinkedType() {
        Class[] parameters = new Class[5]; parameters[0] = MethodHandles.Lookup.class; parameters[1] = MutableCallSite.class; parameters[2] = String.class; parameters[3] = MethodType.class; parameters[4] = Object[].class;
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Holds either a value or the LinkageError met while creating it. get() rethrows the error on
     * every call.
     */
    private static final class CallSiteLinker {
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Four slots: 0 for the decodeBytes site, 1 for the bootstrap handle, 2 for the
         * decodeString site and 3 for the invokeLinked handle.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<CallSiteLinker>(4);

        /**
         * compareAndSet means the first holder stored wins a race, and every caller gets that
         * winner, so a failure stored first is permanent.
         */
        static CallSiteLinker keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallSiteLinker(value, error));
            return cells.get(slot);
        }

        /**
         * Requires the bootstrap result to be a CallSite whose target type equals args[2], the
         * requested MethodType. Errors pass through unchanged, and other throwables are wrapped in
         * BootstrapMethodError.
         */
        static Object createSite(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters, the first a Lookup. The result is
         * passed through the identity handle of class args[2], which casts it to that class.
         */
        static Object createConstant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Returns the cause if it is already a LinkageError. Otherwise IllegalAccessException maps
         * to IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException
         * to NoSuchFieldError, and anything else to IncompatibleClassChangeError. The cause is set
         * to the original cause, or to e if it has none.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            LinkageError out;
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            out = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) out = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) out = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) out = new NoSuchFieldError(e.getMessage());
            out.initCause(e.getCause() == null ? e : e.getCause());
            return out;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Every slot except 1 starts as a String marker, so it counts as unresolved. Slot 1 already
     * holds int.class with its strings entry set, so decodeIndex and resolveClass return it
     * without decoding or loading.
     */
    private static void initTables() {
        cache[0] = "";
        cache[1] = int.class;
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
        cache[5] = "";
        cache[6] = "";
        cache[7] = "";
        strings[1] = new String(new char[] { 'j', 'a', 'v', 'a', '/', 'l', 'a', 'n', 'g', '/', 'I', 'n', 't', 'e', 'g', 'e', 'r' });

    }

    static {
        // Class initialization runs this before any constructor or static call, so the tables are
        // ready before the first token is resolved.
        initTables();
    }

}
