/*
 * Sends account API calls by building URLs from baseUrl, two strings taken from dynamically linked
 * call sites, the session token and the scope's endpoint path, then returning the parsed result.
 * The rest is a linkage layer: bootstrap creates mutable call sites whose first call goes through
 * invokeLinked, which resolves a field or method from a long id and rebinds the site straight to
 * it. Ids select slots in two static tables, where linkCache mostly starts with Strings that
 * findClass, findField and findMethod replace with resolved objects, and nameCache receives the
 * text decoded by decodeIndex. Handles, call sites and linking errors are made once per slot and
 * kept in LinkageCell.cells, so threads racing on a first call all share one stored result.
 */
package app.linkage;

import app.AccountResult;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ApiClient2 {

    /**
     * Prefix of every URL built by request and execute, used exactly as given with no separator
     * added.
     */
    private final String baseUrl;

    /**
     * Resolution cache indexed by decodeIndex; a String entry means unresolved, and the find
     * methods overwrite it with the Class, Field or Method found so later lookups skip the search.
     * It has five slots, so an id whose top bits give a slot above 4 throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final Object[] linkCache = new Object[5];

    /**
     * Decoded text per slot, filled lazily by decodeIndex; a non-null entry tells later calls to
     * skip the XOR pass.
     */
    private static final String[] nameCache = new String[5];

    static
    {
        // The tables must be seeded before any lookup, since every find method reads them.
        initTables();
    }

    /**
     * Builds the real target for a linked site: the first character of binding picks the member
     * kind, callSiteId names the member, and the lookup must have access to it. Failures,
     * including refused access, become a RuntimeException.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String binding, MethodType type, long callSiteId) {
        // An empty binding throws StringIndexOutOfBoundsException here, outside the try, so it is
        // not wrapped.
        char kind = binding.charAt(0);
        Field target = null;
        Method m = null;
        try {
            MethodHandle ret;
            // field accessors: getter, setter, static getter, static setter
            if ((kind == 'À') || (kind == 'u') || (kind == 'Ë') || (kind == 'è'))
            {
                target = findField(callSiteId);
                Class declaringClass = target.getDeclaringClass();
                String fieldName = target.getName();
                Class fieldType = target.getType();
                if (kind == 'À') {
                    ret = lookup.findGetter(declaringClass, fieldName, fieldType);
                } else if (kind == 'u')
                    ret = lookup.findSetter(declaringClass, fieldName, fieldType);
                else
                    ret = kind == 'Ë' ?
                        lookup.findStaticGetter(declaringClass, fieldName, fieldType) :
                        lookup.findStaticSetter(declaringClass, fieldName, fieldType);
            }
            else
            {
                // Method kinds: 'X' binds a virtual call, 'p' a static one, and any other
                // character a special call that treats declaringClass as the caller.
                m = findMethod(callSiteId);
                Class declaringClass = m.getDeclaringClass();
                String methodName = m.getName();
                // The type comes from the Method's own return and parameter types, so the lookup
                // targets exactly the member findMethod chose.
                MethodType methodType = MethodType.methodType(
                    m.getReturnType(),
                    m.getParameterTypes());
                if (kind == 'X') {
                    ret = lookup.findVirtual(declaringClass, methodName, methodType);
                } else if (kind == 'p')
                    ret = lookup.findStatic(declaringClass, methodName, methodType);
                else
                    ret = lookup.findSpecial(declaringClass, methodName,
                        methodType, declaringClass);
            }
            // the trailing long key is not passed on to the target
            return MethodHandles.dropArguments(ret, type.parameterCount() - 1, long.class);
        }
        catch (Exception e) {
            // Message layout is exception class, then the member found so far or " null ", then
            // the exception text; the original is not attached as cause.
            throw new RuntimeException(
                e.getClass().getName() + " : " +
                (target != null ? target.toString() :
                m != null ? m.toString() :
                " null ") + " : " +
                e.toString());
        }
    }

    public ApiClient2(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Returns the Field for the id's slot, resolving and caching it on first use. For each class
     * it checks declared fields, then fields reachable through its interfaces, then moves to the
     * superclass; reaching java.lang.Object unmatched throws a RuntimeException naming owner, type
     * and field. A match needs the exact name and an identical type.
     */
    private static Field findField(long callSiteId) {
        int index = decodeIndex(callSiteId);
        Object result = linkCache[index];
        if ((result instanceof String)) {
            // owner, field name and field type, separated by '\b'; classes as base-36 keys
            String encoded = nameCache[index];
            // Both '\b' separators must be present, or indexOf returns -1 and substring throws.
            // Keys are read in base 36, so "1z" parses to 1 * 36 + 35 = 71.
            int pos = encoded.indexOf('\b');
            Class owner = findClass(Long.parseLong(encoded.substring(0, pos), 36));
            pos++;
            int nameEnd = encoded.indexOf('\b', pos);
            String fieldName = encoded.substring(pos, nameEnd);
            nameEnd++;
            Class fieldType = findClass(Long.parseLong(encoded.substring(nameEnd), 36));
            Class clazz = owner;
            while (true) {
                Field field = matchDeclaredField(clazz, fieldName, fieldType);
                if (field != null) {
                    linkCache[index] = field;
                    return field;
                }
                Class[] interfaces = clazz.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Field found = searchField(interfaces[i], fieldName, fieldType);
                        if (found != null) {
                            linkCache[index] = found;
                            return found;
                        }
                    }
                }
                if (clazz.getName().equals("java.lang.Object")) {
                    StringBuffer mi = new StringBuffer();
                    mi.append("NoSuchFieldException in ").
                        append(owner.getName()).
                        append(' ').append(fieldType.getName()).
                        append(' ').append(fieldName);
                    throw new RuntimeException(mi.toString());
                }
                clazz = clazz.getSuperclass();
                // getSuperclass returns null for interfaces and primitives, so the walk carries on
                // from a class resolved through a fixed id.
                if (clazz == null) {
                    clazz = findClass(236368536065735L);
                }
            }
        }
        // A resolved slot holds the Field itself; any other non-String entry fails this cast.
        return (Field)result;
    }

    /**
     * Slots 0, 2, 3 and 4 get Strings, marking them unresolved; slot 1 is pre-resolved to
     * int.class, so findClass returns it without Class.forName and decodeIndex leaves it alone.
     */
    private static void initTables() {
        Object[] linkCache = ApiClient2.linkCache;
        linkCache[0] = "";
        linkCache[1] = int.class;
        nameCache[1] = "java/lang/Integer";
        linkCache[2] = "";
        linkCache[3] = "";
        linkCache[4] = "";
    }

    /**
     * Builds the URL from baseUrl, a linked prefix, the session token, a linked suffix and the
     * endpoint path, then reads it with ApiClient.getJson. Returns null when nothing was read, an
     * error result carrying the response's error when unsuccessful, otherwise the converted data.
     */
    public <T> AccountResult<T> request(Scope scope) throws Exception {
        String token = SessionStore.getToken();
        // Both linked strings use the same id and differ only by site id, 3897 and 3898.
        String url = this.baseUrl + requestPrefix(3897, 326657833222961L) + token +
            requestSuffix(3898, 326657833222961L) +
            scope.getEndpoint().getPath();
        AccountResult resp = ApiClient.getJson(url,
            AccountResult.class);
        if (resp == null) return null;
        if (!resp.isSuccessful()) return AccountResult.error(
            resp.getError());
        // The data is written back to JSON and parsed again so Gson builds it as
        // scope.getResponseType(); T is not checked against that type.
        String json = ApiClient.gson.toJson(resp.getData());
        return AccountResult.of(
            ApiClient.gson.fromJson(json, scope.getResponseType()));
    }

    /**
     * First-call target of each site made by bootstrap: resolves the member from the id in the
     * last argument, rebinds the site so later calls go straight to the member, then performs this
     * call itself. The last argument must be a Long, or the cast throws.
     */
    private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite site, String binding, MethodType type, Object[] args)
    {
        try
        {
            MethodHandle target =
                resolveHandle(
                    lookup,
                    site,
                    binding,
                    type,
                    ((Long)args[(args.length - 1)]).longValue());
            // explicitCastArguments adapts the resolved handle, which already ignores the trailing
            // id, to the site's exact type as setTarget requires.
            site.setTarget(MethodHandles.explicitCastArguments(
                target, type));
            // This first call passes every argument, id included, through a spreader; the dropped
            // slot absorbs the id.
            return target.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            // rethrow throws t unchanged, checked or not, with no wrapping.
            throw rethrow(t);
        }
    }

    /**
     * Resolves and caches the Method for a slot, matching name, return type and each parameter
     * type exactly. Declared methods along the superclass chain are tried first, then the
     * interfaces of each class in that chain, so a method a class declares itself wins over one
     * from an interface.
     */
    private static Method findMethod(long callSiteId) {
        int index = decodeIndex(callSiteId);
        Object result = linkCache[index];
        if ((result instanceof String)) {
            // owner, method name, parameter types and return type, separated by '\b'; classes as base-36 keys
            String encoded = nameCache[index];
            int pos = encoded.indexOf('\b');
            Class owner = findClass(Long.parseLong(encoded.substring(0, pos), 36));
            pos++;
            int nameEnd = encoded.indexOf('\b', pos);
            String methodName = encoded.substring(pos, nameEnd);
            // Counts separators after the name; every type key, the return type's too, ends with
            // '\b', so the count is the parameter count plus one. For "k\bget\ba\bb\br\b" the
            // count is 3: parameters a and b, return type r.
            int index1 = -1;
            int nextPos = nameEnd;
            do
            {
                index1++;
                nextPos++;
            } while ((nextPos = encoded.indexOf('\b', nextPos)) > -1);
            int paramCount = index1 - 1;
            Class[] parameterTypes = new Class[paramCount];
            Class returnType = null;
            int start = nameEnd + 1;
            // Each pass parses one key; returnType is left holding the last one while earlier keys
            // fill parameterTypes.
            for (int index2 = 0; index2 < index1; index2++) {
                nextPos = encoded.indexOf('\b', start);
                returnType = findClass(Long.parseLong(
                    encoded.substring(start, nextPos), 36));
                if (index2 < paramCount) {
                    parameterTypes[index2] = returnType;
                }
                start = nextPos + 1;
            }
            Class clazz = owner;
            while (true)
            {
                Method m = matchDeclaredMethod(
                    clazz, methodName, returnType, paramCount, parameterTypes);
                if (m != null) {
                    linkCache[index] = m;
                    return m;
                }
                if (clazz.getName().equals("java.lang.Object")) break;
                clazz = clazz.getSuperclass();
                // An owner with no superclass ends this pass after resolving a class through a
                // fixed id; that result is not used here.
                if (clazz == null) {
                    findClass(236368536065735L);
                    break;
                }
            }

            // Second pass over the same chain, through each class's interfaces, searched
            // depth-first by searchMethod.
            clazz = owner;
            while (true) {
                Class[] interfaces = clazz.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method m = searchMethod(
                            interfaces[i], methodName, returnType, paramCount,
                            parameterTypes);
                        if (m != null) {
                            linkCache[index] = m;
                            return m;
                        }
                    }
                }

                if (clazz.getName().equals("java.lang.Object")) break;
                clazz = clazz.getSuperclass();
                if (clazz == null) clazz = findClass(236368536065735L);
            }

            // No match anywhere: the message lists owner, return type, name and parameters, as in
            // "NoSuchMethodException in Owner int size()".
            StringBuffer mi = new StringBuffer();
            mi.append("NoSuchMethodException in ").
                append(owner.getName()).
                append(' ').append(returnType.getName()).
                append(' ').append(methodName).append('(');
            for (int index22 = 0; index22 < paramCount; index22++) {
                mi.append(parameterTypes[index22].getName());
                if (index22 + 1 < paramCount) mi.append(", ");
            }
            mi.append(')');
            throw new RuntimeException(mi.toString());
        }
        return (Method)result;
    }

    /**
     * Returns the Class for a slot, loading it with Class.forName on the decoded name the first
     * time and caching it. Load failures become a RuntimeException carrying only the exception's
     * text; pre-resolved slots such as slot 1 return directly.
     */
    private static Class findClass(long callSiteId) {
        Object result = null;
        int index = decodeIndex(callSiteId);
        result = linkCache[index];
        try {
            if ((result instanceof String)) {
                Class clazz = Class.forName(nameCache[index]);
                linkCache[index] = clazz;
                return clazz;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }

        return (Class)result;
    }

    /**
     * Bootstrap for a dynamic call site. Its first target is the handle from callSiteHandle(),
     * typed (Lookup, MutableCallSite, String, MethodType, Object[])Object like invokeLinked, with
     * lookup, the site, name and type bound in front and all call arguments collected into one
     * Object[]. name becomes the binding whose first character picks the member kind.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type)
    {
        MutableCallSite cs = new MutableCallSite(type);
        try
        {
            cs.setTarget(
                MethodHandles.explicitCastArguments(
                MethodHandles.insertArguments(
                    callSiteHandle()
                    .asCollector(Object[].class, type.parameterCount()),
                0,
                    new Object[] {
                    lookup, cs, name, type }), type));

            return cs;
        } catch (Exception e) {
            // Failures are wrapped with the name and type of the site being linked.
            throw new RuntimeException("" + " : " +
                name + " : " +
                type.toString(), e);
        }
    }

    /**
     * Depth-first search of a type and its superinterfaces: the type's own declared methods first,
     * then each superinterface in declaration order; null when nothing matches.
     */
    private static Method searchMethod(Class paramClass, String fromPos, Class returnType, int fromPos2, Class[] fromPos3) {
        Method m = matchDeclaredMethod(paramClass, fromPos,
            returnType, fromPos2, fromPos3);
        if (m != null) {
            return m;
        }
        Class[] interfaces = paramClass.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                m = searchMethod(interfaces[i], fromPos,
                    returnType, fromPos2, fromPos3);
                if (m != null) {
                    return m;
                }
            }
        }
        return (Method)null;
    }

    /**
     * Returns its argument unchanged, so execute rethrows validation exceptions as they are.
     */
    private static Exception passThrough(Exception t) {
        return t;
    }

    // Index sits in the top bits; the rest keys the XOR decoding of the cached name.
    private static int decodeIndex(long callSiteId) {
        // The slot is bits 46 and up; an id of 2L << 46 gives slot 2.
        int index = (int)(callSiteId >>> 46);
        // Already decoded, or below, nothing to decode because the slot holds a resolved object;
        // either way the id's low bits are ignored.
        if (nameCache[index] != null) return index;
        Object result = linkCache[index];
        if (!(result instanceof String)) return index;
        // Bits 42 to 47 give a six-bit value, and the switch maps each of the 64 values to another
        // value in 0..63.
        int seed = (int)(callSiteId >>> 42 & 0x3F);
        switch (seed)
        {
            case 0: seed = 7; break;
            case 1: seed = 14; break;
            case 2: seed = 34; break;
            case 3: seed = 8; break;
            case 4: seed = 26; break;
            case 5: seed = 3; break;
            case 6: seed = 53; break;
            case 7: seed = 57; break;
            case 8: seed = 10; break;
            case 9: seed = 20; break;
            case 10: seed = 62; break;
            case 11: seed = 41; break;
            case 12: seed = 50; break;
            case 13: seed = 48; break;
            case 14: seed = 44; break;
            case 15: seed = 11; break;
            case 16: seed = 12; break;
            case 17: seed = 61; break;
            case 18: seed = 18; break;
            case 19: seed = 16; break;
            case 20: seed = 54; break;
            case 21: seed = 25; break;
            case 22: seed = 4; break;
            case 23: seed = 49; break;
            case 24: seed = 19; break;
            case 25: seed = 46; break;
            case 26: seed = 42; break;
            case 27: seed = 17; break;
            case 28: seed = 22; break;
            case 29: seed = 6; break;
            case 30: seed = 2; break;
            case 31: seed = 31; break;
            case 32: seed = 51; break;
            case 33: seed = 63; break;
            case 34: seed = 60; break;
            case 35: seed = 43; break;
            case 36: seed = 56; break;
            case 37: seed = 1; break;
            case 38: seed = 45; break;
            case 39: seed = 37; break;
            case 40: seed = 36; break;
            case 41: seed = 13; break;
            case 42: seed = 39; break;
            case 43: seed = 15; break;
            case 44: seed = 27; break;
            case 45: seed = 5; break;
            case 46: seed = 24; break;
            case 47: seed = 47; break;
            case 48: seed = 32; break;
            case 49: seed = 21; break;
            case 50: seed = 29; break;
            case 51: seed = 40; break;
            case 52: seed = 9; break;
            case 53: seed = 0; break;
            case 54: seed = 23; break;
            case 55: seed = 30; break;
            case 56: seed = 38; break;
            case 57: seed = 52; break;
            case 58: seed = 33; break;
            case 59: seed = 35; break;
            case 60: seed = 28; break;
            case 61: seed = 58; break;
            case 62: seed = 55; break;
            default: seed = 59; break;
        }
        int seed2 = seed;
        int[] modifier = new int[6];
        // Six 7-bit groups, from bits 35..41 down to bits 0..6, each minus the seed and wrapped
        // into 0..127; a group of 5 with seed 10 gives 5 - 10 + 128 = 123.
        for (int i = 0; i < 6; i++) {
            int temp = (int)(callSiteId >>> 7 * (5 - i) & 0x7F)
                - seed2;
            if (temp < 0) temp += 128;
            modifier[i] = temp;
        }
        char[] array = ((String)result).toCharArray();
        // Characters are XORed with the six values in turn; the first zero value ends the pass,
        // leaving the rest of the string as stored.
        for (int i = 0; i < array.length; i++) {
            int modifier2 = modifier[(i % modifier.length)];
            if (modifier2 == 0) break;
            array[i] = ((char)(array[i] ^ modifier2));
        }
        nameCache[index] = new String(array);
        return index;
    }

    /**
     * Scans only methods paramClass itself declares, private ones included, and returns the first
     * whose name, return type and parameter types are identical; == allows no widening or subtype
     * match.
     */
    private static Method matchDeclaredMethod(Class paramClass, String fromPos, Class returnType, int fromPos2, Class[] fromPos3) {
        Method[] methods = paramClass.getDeclaredMethods();
        for (Method m : methods) {
            if ((m.getName().equals(fromPos)) && (m.getReturnType() == returnType))
            {
                Class[] mps = m.getParameterTypes();
                if (mps.length == fromPos2)
                {
                    boolean match = true;
                    for (int index2 = 0; index2 < fromPos2; index2++) {
                        if (mps[index2] != fromPos3[index2]) {
                            match = false; break;
                        }
                    }
                    if (!match) continue;
                    return m;
                }
            }
        }
        return (Method)null;
    }

    /**
     * Validates the request when it is Validatable, letting any exception escape unchanged, then
     * posts it with ApiClient.postBody to a URL built like request()'s, typed by
     * scope.getResponseType().
     */
    public <T> T execute(Scope scope, Configurable request) throws Exception
    {
        String token = SessionStore.getToken();

        try {
            if ((request instanceof Validatable)) {
                ((Validatable)request).validate();
            }
        }
        catch (Exception e)
        {
            throw passThrough(e);
        }

        // Same linked-string pattern as request(), with site ids 3899 and 3900.
        String url = this.baseUrl + executePrefix(3899, 326657833222961L) + token +
            executeSuffix(3900, 326657833222961L) +
            scope.getEndpoint().getPath();
        return ApiClient.postBody(url, scope.getResponseType(), request);
    }

    /**
     * Depth-first field search: fields the type declares first, then each superinterface
     * recursively; null when none match.
     */
    private static Field searchField(Class paramClass, String fromPos, Class fromPos3)
    {
        Field field = matchDeclaredField(paramClass, fromPos, fromPos3);
        if (field != null) {
            return field;
        }
        Class[] interfaces = paramClass.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                field = searchField(interfaces[i], fromPos, fromPos3);
                if (field != null) {
                    return field;
                }
            }
        }
        return (Field)null;
    }

    /**
     * Only fields paramClass declares itself; the first with the exact name and identical type
     * wins.
     */
    private static Field matchDeclaredField(Class paramClass, String fromPos, Class fromPos3)
    {
        Field[] fields = paramClass.getDeclaredFields();
        for (Field f : fields) {
            if ((f.getName().equals(fromPos)) && (f.getType() == fromPos3))
            {
                return f;
            }
        }
        return (Field)null;
    }

    /**
     * T is inferred as RuntimeException where it is called, so checked throwables pass through
     * undeclared; it never returns, and the return type only lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T { throw (T) t; }

    /**
     * Returns a string from a call site linked once and kept in cell 0. On first use
     * siteHandle()'s bootstrap runs through LinkageCell.site for type (int, long)String; a
     * LinkageError there is stored, so every later call throws it again.
     */
    private static String requestPrefix(int siteId, long callSiteId)
    {
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(0,
                    LinkageCell.site(
                        siteHandle(),
                        MethodHandles.lookup(),
                        "",
                        stringSiteType()),
                    (LinkageError)null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static types int, long and String to match the site type
            // exactly; the (String) cast is part of that signature.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(siteId, callSiteId);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Cell 1 keeps a handle to a static method of this class typed like bootstrap, (Lookup,
     * String, MethodType)CallSite. A reflective failure is turned into a LinkageError by failure
     * and stored, so each later call throws the same error.
     */
    private static MethodHandle siteHandle() {
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(ApiClient2.class, "", siteHandleType()), null);
            } catch (ReflectiveOperationException thrown) {
                linked = LinkageCell.keep(1, null, LinkageCell.failure(thrown));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType siteHandleType() {
        Class[] parameterArray = {
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class};
        return MethodType.methodType(
            CallSite.class,
            parameterArray);
    }

    private static MethodType stringSiteType() {
        Class[] args = {
            Integer.TYPE, Long.TYPE};
        return MethodType.methodType(
            String.class,
            args);
    }

    /**
     * Same pattern as requestPrefix but in cell 2, so the two sites link and fail independently.
     */
    private static String requestSuffix(int siteId, long callSiteId)
    {
        LinkageCell linked = LinkageCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(2,
                    LinkageCell.site(
                        siteHandle(),
                        MethodHandles.lookup(),
                        "",
                        stringSiteType()),
                    (LinkageError)null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(siteId, callSiteId);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Same caching as siteHandle, in cell 3, for the type built by callSiteHandleType.
     */
    private static MethodHandle callSiteHandle() {
        LinkageCell linked = LinkageCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(3, MethodHandles.lookup().findStatic(ApiClient2.class, "", callSiteHandleType()), null);
            } catch (ReflectiveOperationException thrown) {
                linked = LinkageCell.keep(3, null, LinkageCell.failure(thrown));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(3, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType callSiteHandleType() {
        Class[] parameterArray = {
            MethodHandles.Lookup.class,
            MutableCallSite.class,
            String.class,
            MethodType.class,
            Object[].class};
        return MethodType.methodType(Object.class, parameterArray);
    }

    /**
     * Same pattern as requestPrefix, kept in cell 4.
     */
    private static String executePrefix(int siteId, long callSiteId)
    {
        LinkageCell linked = LinkageCell.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(4,
                    LinkageCell.site(
                        siteHandle(),
                        MethodHandles.lookup(),
                        "",
                        stringSiteType()),
                    (LinkageError)null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(4, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(siteId, callSiteId);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Same pattern as requestPrefix, kept in cell 5.
     */
    private static String executeSuffix(int siteId, long callSiteId)
    {
        LinkageCell linked = LinkageCell.cells.get(5);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(5,
                    LinkageCell.site(
                        siteHandle(),
                        MethodHandles.lookup(),
                        "",
                        stringSiteType()),
                    (LinkageError)null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(5, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(siteId, callSiteId);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Holds one linking outcome, either a value or the LinkageError that stopped it; cells 0, 2, 4
     * and 5 hold call sites, cells 1 and 3 handles.
     */
    private static final class LinkageCell
    {
        static final AtomicReferenceArray<LinkageCell> cells;
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        /**
         * Stores only while the slot is empty, then returns whatever the slot holds, so threads
         * linking at once all use the first stored outcome.
         */
        static LinkageCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new LinkageCell(value, error));
            return (LinkageCell)cells.get(cell);
        }

        /**
         * A failed link fails again on every use with the same error object.
         */
        Object get() {
            if (this.error != null) throw this.error;
            return this.value;
        }

        /**
         * Runs a bootstrap handle with lookup, name and type, then requires a CallSite whose
         * target type equals args[2], the requested type. Errors pass through; other throwables
         * become BootstrapMethodError.
         */
        static Object site(MethodHandle handle, Object... args)
        {
            try {
                Object result = handle.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle handle, Object... args)
        {
            try {
                if ((handle.type().parameterCount() < 2) ||
                    (handle.type().parameterType(0) != MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)args[2]).
                    invoke(
                    handle.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Turns a reflective exception into a LinkageError: its own LinkageError cause if it has
         * one, otherwise IllegalAccessError, NoSuchMethodError or NoSuchFieldError by exception
         * kind, and IncompatibleClassChangeError for any other kind.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException)
        {
            if ((reflectiveOperationException.getCause() instanceof LinkageError)) {
                return (LinkageError)reflectiveOperationException.getCause();
            }

            LinkageError error = new IncompatibleClassChangeError(reflectiveOperationException
                .getMessage());
            if ((reflectiveOperationException instanceof IllegalAccessException)) {
                error = new IllegalAccessError(reflectiveOperationException
                    .getMessage());
            }
            if ((reflectiveOperationException instanceof NoSuchMethodException)) {
                error = new NoSuchMethodError(reflectiveOperationException
                    .getMessage());
            }
            if ((reflectiveOperationException instanceof NoSuchFieldException)) {
                error = new NoSuchFieldError(reflectiveOperationException
                    .getMessage());
            }
            // Attaches the original cause, or the exception itself when it has none, so the
            // reflective detail stays reachable.
            error.initCause(reflectiveOperationException.getCause() == null ?
                reflectiveOperationException :
                reflectiveOperationException.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, used by the string sites.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }

        static
        {
            // Six slots, one for each cell index used by the outer class.
            cells = new AtomicReferenceArray<>(6);
        }
    }
}
