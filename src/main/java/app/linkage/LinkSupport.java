/*
 * Links call sites at run time. A bootstrap installs a MutableCallSite whose first call decodes a
 * long tag, reflectively resolves a field or method, and rebinds the site to a direct method
 * handle. Tags select a slot in two parallel static tables: names holds decoded descriptor text,
 * and resolved holds either a pending String or the cached Class, Field or Method, so later
 * lookups of a slot return the cached object. CallLinkage keeps lazily created handles and call
 * sites in three write-once atomic cells. Instances wrap an inherited accessor that turns objects
 * into Strings.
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

public class LinkSupport extends BaseLink {
    /**
     * Decoded descriptor text per slot. A non-null entry tells decodeSlot the slot is already
     * decoded and must not be XORed again.
     */
    private static final String[] names = new String[5];
    /**
     * In each slot, a String means not yet resolved; after resolution it holds the Class, Field or
     * Method, which the resolve methods return directly. Both tables have five slots, so a tag's
     * slot index must be below 5.
     */
    private static final Object[] resolved = new Object[5];
    /**
     * Set once in the constructor; decode reads objects through it.
     */
    private final FieldAccessor decoder;

    /**
     * Matches only fields declared directly on owner, comparing the type by identity, so a field
     * of a subtype or boxed type does not match; returns null when none matches.
     */
    private static Field findField(Class<?> owner, String fieldName, Class<?> fieldType) {
        for (Field f : owner.getDeclaredFields()) {
            if (f.getName().equals(fieldName) && f.getType() == fieldType) return f;
        }
        return null;
    }

    static { initTables(); }

    /**
     * Slot 1 is preset with both a name and a Class, so decodeSlot returns early for it and
     * resolveClass returns int.class without Class.forName. The other slots hold String
     * placeholders that mark them unresolved.
     */
    private static void initTables() {
        Object[] rv = resolved;
        rv[0] = "";
        rv[1] = int.class;
        names[1] = "java/lang/Integer";
        rv[2] = "";
        rv[3] = "";
        rv[4] = "";
    }

    public LinkSupport() {
        super(Constants.W);
        // Passes the String returned by the linked call site, together with String.class, to the
        // inherited fieldLinkTyped; decode depends on the accessor this yields.
        decoder = fieldLinkTyped(siteCall(8277, 303359075100357L), true, String.class);
    }

    // The first character of the dispatch code selects a field accessor or a method invocation kind.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite mcs, String dispatchCode, MethodType callType, long tag) {
        char d = dispatchCode.charAt(0);
        Method m = null;
        Field resolvedField = null;
        MethodHandle h;
        try {
            // Four codes select a field getter or setter, static or instance; any other character
            // resolves a method instead.
            if (d == 'w' || d == '\u00a2' || d == '\u00cc' || d == '\u00ff') {
                Field f = resolveField(tag);
                // Recorded before the handle lookup so the error message below can name the field.
                resolvedField = f;
                Class<?> owner = f.getDeclaringClass();
                String fn = f.getName();
                Class<?> ft = f.getType();
                if (d == 'w') h = lookup.findGetter(owner, fn, ft);
                else if (d == '\u00a2') h = lookup.findSetter(owner, fn, ft);
                else if (d == '\u00cc') h = lookup.findStaticGetter(owner, fn, ft);
                else h = lookup.findStaticSetter(owner, fn, ft);
            } else {
                // Codes other than the virtual and static ones fall to findSpecial, with owner
                // used as the caller class.
                m = resolveMethod(tag);
                Class<?> owner = m.getDeclaringClass();
                String mn = m.getName();
                // Built from the reflected signature so the lookup targets exactly the method that
                // was resolved.
                MethodType mt = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
                if (d == '\u00cf') h = lookup.findVirtual(owner, mn, mt);
                else if (d == '\u00c6') h = lookup.findStatic(owner, mn, mt);
                else h = lookup.findSpecial(owner, mn, mt, owner);
            }
            // Call sites carry the long tag as their final argument, so a long parameter is added
            // at that position and ignored. For a call type (Object, long), parameterCount()-1 is
            // 1, turning a getter's (Object) signature into (Object, long).
            return MethodHandles.dropArguments(h, callType.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // Wraps any lookup failure in an unchecked exception whose message names the resolved
            // field or method, or the text " null " if neither was resolved.
            throw new RuntimeException(e.getClass().getName() + " : "
                + (resolvedField != null ? resolvedField.toString() : m != null ? m.toString() : " null ") + " : " + e.toString());
        }
    }

    /**
     * The tag passes through decodeSlot first so names[id] holds plain text. A String in resolved
     * triggers Class.forName on that text, and the Class replaces it, so later calls skip loading.
     */
    private static Class<?> resolveClass(long tag) {
        int id = decodeSlot(tag);
        Object cached = resolved[id];
        if (cached instanceof String) try {
            Class<?> resolvedClass = Class.forName(names[id]);
            resolved[id] = resolvedClass;
            return resolvedClass;
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class<?>) cached;
    }

    /**
     * Throws ClassCastException if the accessor returns something other than a String.
     */
    private String decode(Object obfuscated) { return (String) decoder.getObject(obfuscated); }

    private static Field resolveField(long tag) {
        int id = decodeSlot(tag);
        Object cached = resolved[id];
        if (cached instanceof String) {
            String data = names[id];
            String start = data;
            // Descriptor text holds three tokens separated by the character with code 8: owner
            // tag, field name, type tag. For a\bx\bb the first cut gives tokenEnd 1 and owner a,
            // leaving x\bb; the second gives tokenEnd 1 relative to that remainder, which is why
            // fieldName is offset by the owner length plus 1.
            int tokenEnd = start.indexOf(8); start = start.substring(tokenEnd + 1);
            String ownerName = data.substring(0, tokenEnd);
            tokenEnd = start.indexOf(8); start = start.substring(tokenEnd + 1);
            String fieldName = data.substring(ownerName.length() + 1, ownerName.length() + 1 + tokenEnd);
            String typeName = start;
            // Owner and type tokens are base-36 numbers parsed into tags and resolved like any
            // other class slot, which may decode those slots too.
            Class<?> owner = resolveClass(Long.parseLong(ownerName, 36));
            Class<?> fieldType = resolveClass(Long.parseLong(typeName, 36));
            Class<?> cur = owner;
            // At each level it searches fields declared on cur, then cur's interfaces and their
            // superinterfaces, then moves to the superclass. Reaching java.lang.Object ends the
            // loop. A null superclass, as for an interface or primitive, switches to the class at
            // a fixed tag so the walk goes on.
            while (true) {
                Field f = findField(cur, fieldName, fieldType);
                if (f != null) { resolved[id] = f; return f; }
                Class<?>[] ifaces = cur.getInterfaces();
                if (ifaces != null) {
                    for (int ii = 0; ii < ifaces.length; ii++) {
                        Field fromInterface = findFieldInHierarchy(ifaces[ii], fieldName, fieldType);
                        if (fromInterface != null) { resolved[id] = fromInterface; return fromInterface; }
                    }
                }
                if (cur.getName().equals("java.lang.Object")) break;
                cur = cur.getSuperclass();
                if (cur == null) cur = resolveClass(237314950119592L);
            }
            // Reached only when no level matched; the message gives owner, type and name.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
            throw new RuntimeException(sb.toString());
        }
        return (Field) cached;
    }

    /**
     * Depth-first search over an interface and its superinterfaces; the first match wins.
     */
    private static Field findFieldInHierarchy(Class<?> cur, String fieldName, Class<?> fieldType) {
        Field f = findField(cur, fieldName, fieldType);
        if (f != null) return f;
        Class<?>[] ifaces = cur.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                Field inner = findFieldInHierarchy(ifaces[i], fieldName, fieldType);
                if (inner != null) return inner;
            }
        }
        return null;
    }

    /**
     * The initial target collects all call arguments into an Object[] and passes them, after the
     * bound lookup, site, dispatch string and type, to the invoke handle. explicitCastArguments
     * adapts that Object-returning collector to the site's declared type.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String dispatchField, MethodType type) {
        MutableCallSite mcs = new MutableCallSite(type);
        try {
            MethodHandle invoker = invokeHandle().asCollector(Object[].class, type.parameterCount());
            MethodHandle bound = MethodHandles.insertArguments(invoker, 0, lookup, mcs, dispatchField, type);
            mcs.setTarget(MethodHandles.explicitCastArguments(bound, type));
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + dispatchField + " : " + type.toString(), e);
        }
        return mcs;
    }

    /**
     * Runs on the first call through a site. It resolves a target from the tag in the last
     * argument and installs it, so later calls go straight to the field or method. It then
     * completes this call by spreading args into the new target; the tag stays in args and fills
     * the dropped long parameter.
     */
    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite mcs, String dispatchCode, MethodType callType, Object[] args) {
        try {
            // Throws ClassCastException if the last argument is not a boxed Long.
            long tag = ((Long) args[args.length - 1]).longValue();
            MethodHandle target = resolveHandle(lookup, mcs, dispatchCode, callType, tag);
            mcs.setTarget(MethodHandles.explicitCastArguments(target, callType));
            return target.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) { throw rethrow(t); }
    }

    /**
     * Same depth-first interface search as findFieldInHierarchy, applied to methods.
     */
    private static Method findMethodInHierarchy(Class<?> cur, String methodName, Class<?> returnType, int paramCount, Class<?>[] paramTypes) {
        Method m = findDeclaredMethod(cur, methodName, returnType, paramCount, paramTypes);
        if (m != null) return m;
        Class<?>[] ifaces = cur.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                Method inner = findMethodInHierarchy(ifaces[i], methodName, returnType, paramCount, paramTypes);
                if (inner != null) return inner;
            }
        }
        return null;
    }

    // Decodes the table entry addressed by the token once, using a key derived from the token's bits.
    private static int decodeSlot(long token) {
        // The top 18 bits give the slot index; with five slots only values 0 to 4 are valid.
        int slot = (int) (token >>> 46);
        // A set name means decoded or preset, and a non-String in resolved means already resolved;
        // in both cases nothing is decoded.
        if (names[slot] != null) return slot;
        Object raw = resolved[slot];
        if (!(raw instanceof String)) return slot;
        // Since + binds tighter than >>> and & binds loosest, this is (token >>> 42) & 63, a value
        // 0 to 63 that picks the offset p below; 63 takes the default.
        int seed = (int) (token >>> 18 + 24 & 63L);
        int p = 0;
        switch (seed) {
            case 0: p = 45; break;
            case 1: p = 55; break;
            case 2: p = 50; break;
            case 3: p = 37; break;
            case 4: p = 7; break;
            case 5: p = 41; break;
            case 6: p = 20; break;
            case 7: p = 6; break;
            case 8: p = 58; break;
            case 9: p = 53; break;
            case 10: p = 32; break;
            case 11: p = 34; break;
            case 12: p = 12; break;
            case 13: p = 15; break;
            case 14: p = 63; break;
            case 15: p = 26; break;
            case 16: p = 42; break;
            case 17: p = 4; break;
            case 18: p = 46; break;
            case 19: p = 19; break;
            case 20: p = 25; break;
            case 21: p = 9; break;
            case 22: p = 36; break;
            case 23: p = 48; break;
            case 24: p = 5; break;
            case 25: p = 28; break;
            case 26: p = 3; break;
            case 27: p = 33; break;
            case 28: p = 11; break;
            case 29: p = 30; break;
            case 30: p = 52; break;
            case 31: p = 59; break;
            case 32: p = 2; break;
            case 33: p = 47; break;
            case 34: p = 44; break;
            case 35: p = 18; break;
            case 36: p = 27; break;
            case 37: p = 43; break;
            case 38: p = 13; break;
            case 39: p = 31; break;
            case 40: p = 16; break;
            case 41: p = 14; break;
            case 42: p = 62; break;
            case 43: p = 39; break;
            case 44: p = 54; break;
            case 45: p = 51; break;
            case 46: p = 21; break;
            case 47: p = 22; break;
            case 48: p = 24; break;
            case 49: p = 23; break;
            case 50: p = 38; break;
            case 51: p = 40; break;
            case 52: p = 0; break;
            case 53: p = 56; break;
            case 54: p = 35; break;
            case 55: p = 8; break;
            case 56: p = 10; break;
            case 57: p = 17; break;
            case 58: p = 57; break;
            case 59: p = 49; break;
            case 60: p = 60; break;
            case 61: p = 61; break;
            case 62: p = 29; break;
            default: p = 1; break;
        }
        int pad = 6;
        int[] pads = new int[pad];
        // Splits the low 42 bits into six 7-bit chunks, most significant first: k=0 shifts by 35,
        // k=5 by 0. Each chunk has p subtracted modulo 128; a chunk of 3 with p of 45 gives -42,
        // plus 128, so 86.
        for (int k = 0; k < pad; k++) {
            int chunk = (int) (token >>> 7 * (5 - k) & 127L) - p;
            if (chunk < 0) chunk += 128;
            pads[k] = chunk;
        }
        char[] chars = ((String) raw).toCharArray();
        // The six pads repeat cyclically over the characters; a pad of 0 stops decoding there and
        // leaves the remaining characters unchanged.
        for (int i = 0; i < chars.length; i++) {
            int pv = pads[i % pads.length];
            if (pv == 0) break;
            chars[i] ^= pv;
        }
        String recovered = new String(chars);
        // Only names changes; resolved keeps its String, so callers still see the slot as
        // unresolved and go on to look it up.
        names[slot] = recovered;
        return slot;
    }

    /**
     * Static entry point for decoding through a given instance's accessor.
     */
    static String decodeWith(LinkSupport li, Object obfuscated) { return li.decode(obfuscated); }

    private static Method resolveMethod(long tag) {
        int id = decodeSlot(tag);
        Object cached = resolved[id];
        if (cached instanceof String) {
            String encData = names[id];
            // Descriptor text is owner tag, method name, then type tags, each followed by the
            // character with code 8; the last type tag is the return type.
            int idx = encData.indexOf(8);
            String ownerTok = encData.substring(0, idx);
            Class<?> owner = resolveClass(Long.parseLong(ownerTok, 36));
            int nameEnd = encData.indexOf(8, idx + 1);
            String methodName = encData.substring(idx + 1, nameEnd);
            // Counts the separator-terminated type tokens after the name; the last one is the return type.
            int paramCount = -1;
            // For owner\bname\bP\bR\b the loop finds the separators after P and after R, then
            // stops when indexOf returns -1, leaving paramCount at 2, so paramTypes gets one slot.
            // Each type tag must be followed by a separator, since the parsing loop cuts at the
            // next one.
            int searchPos = nameEnd;
            do {
                paramCount++;
                searchPos++;
            } while ((searchPos = encData.indexOf(8, searchPos)) > -1);
            Class<?>[] paramTypes = new Class[paramCount - 1];
            Class<?> returnType = null;
            int posFromStart = nameEnd + 1;
            // Every token is resolved into returnType, but only the first paramCount-1 are stored
            // as parameters, so returnType ends as the last token.
            for (int i = 0; i < paramCount; i++) {
                int sep = encData.indexOf(8, posFromStart);
                returnType = resolveClass(Long.parseLong(encData.substring(posFromStart, sep), 36));
                if (i < paramTypes.length) paramTypes[i] = returnType;
                posFromStart = sep + 1;
            }
            // The first pass checks declared methods along the superclass chain only, so a class
            // method wins over an interface method with the same signature.
            Class<?> cur = owner;
            while (true) {
                Method direct = findDeclaredMethod(cur, methodName, returnType, paramCount - 1, paramTypes);
                if (direct != null) { resolved[id] = direct; return direct; }
                if (cur.getName().equals("java.lang.Object")) break;
                cur = cur.getSuperclass();
                if (cur == null) { cur = resolveClass(237314950119592L); break; }
            }
            // The second pass walks the chain again and searches each level's interfaces
            // depth-first.
            cur = owner;
            while (true) {
                Class<?>[] ifaces = cur.getInterfaces();
                if (ifaces != null) {
                    for (int ii = 0; ii < ifaces.length; ii++) {
                        Method fromInterface = findMethodInHierarchy(ifaces[ii], methodName, returnType, paramCount - 1, paramTypes);
                        if (fromInterface != null) { resolved[id] = fromInterface; return fromInterface; }
                    }
                }
                if (cur.getName().equals("java.lang.Object")) break;
                cur = cur.getSuperclass();
                if (cur == null) cur = resolveClass(237314950119592L);
            }
            // Reached only when both passes fail; the message spells out the full expected
            // signature.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
            for (int i = 0; i < paramCount - 1;) {
                sb.append(paramTypes[i].getName());
                if (++i < paramCount - 1) sb.append(", ");
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method) cached;
    }

    /**
     * Requires the same name, return type by identity, parameter count, and each parameter type by
     * identity; returns the first match in getDeclaredMethods order, or null.
     */
    private static Method findDeclaredMethod(Class<?> owner, String methodName, Class<?> returnType, int paramCount, Class<?>[] paramTypes) {
        for (Method m : owner.getDeclaredMethods()) {
            if (m.getName().equals(methodName) && m.getReturnType() == returnType) {
                Class<?>[] actual = m.getParameterTypes();
                if (actual.length != paramCount) continue;
                boolean match = true;
                for (int i = 0; i < paramCount; i++) {
                    if (actual[i] != paramTypes[i]) { match = false; break; }
                }
                if (match) return m;
            }
        }
        return null;
    }

    /**
     * The cast to a type variable is erased, so any Throwable, checked or not, is thrown
     * unchanged. The RuntimeException return type lets callers write throw rethrow(t).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T { throw (T) t; }

    /**
     * Write-once holders in three atomic cells: 0 for siteCall's call site, 1 for the bootstrap
     * handle, 2 for the invoke handle. A cell stores either a value or the LinkageError from the
     * failed attempt. get rethrows that error, so a failure repeats on every later use and is
     * never retried.
     */
    private static final class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null lets the first store win; returning the cell's content instead
         * of the new object makes all racing threads use that winner.
         */
        static CallLinkage keep(int key, Object value, LinkageError error) {
            cells.compareAndSet(key, null, new CallLinkage(value, error));
            return cells.get(key);
        }

        Object get() {
            if (this.error != null) throw this.error;
            return this.value;
        }

        /**
         * Invokes the bootstrap and requires a CallSite whose target type equals args[2], the
         * requested MethodType. Errors propagate as is; any other throwable becomes
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                CallSite call = (CallSite) site;
                Object expected = args[2];
                if (!call.getTarget().type().equals(expected)) throw new WrongMethodTypeException();
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Checks that the bootstrap takes a Lookup first and has at least two parameters. Its
         * result then goes through an identity handle of the class in args[2], so a result of
         * another class fails the cast and ends up wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                MethodType type = bootstrap.type();
                if (type.parameterCount() < 2 || type.parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                Class<?> expected = (Class<?>) args[2];
                return MethodHandles.identity(expected).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Reuses a LinkageError cause if present; otherwise later checks override earlier ones,
         * with IncompatibleClassChangeError as fallback. The new error's cause is the original
         * cause when there is one, else the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError le = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) le = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) le = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) le = new NoSuchFieldError(e.getMessage());
            le.initCause(e.getCause() == null ? e : e.getCause());
            return le;
        }

        /**
         * Same erased-cast rethrow as rethrow, letting siteCall pass a target's throwable through
         * unchanged.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
    }
    /**
     * Links cell 0 on first use, then calls the site's target with invokeExact. That needs the
     * exact (int, long)String signature, hence the String cast. A stored linkage failure is
     * rethrown by get on every call.
     */
    private static String siteCall(int selector, long seed) {
        CallLinkage cell = CallLinkage.cells.get(0);
        if (cell == null) try { cell = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null); } catch (LinkageError e) { cell = CallLinkage.keep(0, null, e); }
        try { return (String) ((CallSite) cell.get()).getTarget().invokeExact(selector, seed); } catch (Throwable t) { throw CallLinkage.pass(t); }
    }
    /**
     * Looks up the static bootstrap handle of type (Lookup, String, MethodType)CallSite once.
     * Reflective failures are converted to linkage errors and stored in the cell.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage cell = CallLinkage.cells.get(1);
        if (cell == null) try { MethodHandle raw = MethodHandles.lookup().findStatic(LinkSupport.class, "", bootstrapType());
            cell = CallLinkage.keep(1, raw, null); } catch (ReflectiveOperationException e) { cell = CallLinkage.keep(1, null, CallLinkage.failure(e)); } catch (LinkageError e) { cell = CallLinkage.keep(1, null, e); }
        return (MethodHandle) cell.get();
    }
    private static MethodType bootstrapType() { Class<?>[] parts = {MethodHandles.Lookup.class, String.class, MethodType.class}; return MethodType.methodType(CallSite.class, parts); }
    private static MethodType siteType() { Class<?>[] parts = {int.class, long.class}; return MethodType.methodType(String.class, parts); }
    /**
     * Same lazy pattern for the (Lookup, MutableCallSite, String, MethodType, Object[])Object
     * handle that bootstrap binds as each site's first target.
     */
    private static MethodHandle invokeHandle() {
        CallLinkage cell = CallLinkage.cells.get(2);
        if (cell == null) try { MethodHandle raw = MethodHandles.lookup().findStatic(LinkSupport.class, "", invokeType());
            cell = CallLinkage.keep(2, raw, null); } catch (ReflectiveOperationException e) { cell = CallLinkage.keep(2, null, CallLinkage.failure(e)); } catch (LinkageError e) { cell = CallLinkage.keep(2, null, e); }
        return (MethodHandle) cell.get();
    }
    private static MethodType invokeType() { Class<?>[] parts = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class}; return MethodType.methodType(Object.class, parts); }
}
