/*
 * Sends HTTP requests that exchange JSON through Gson, and builds string constants and member
 * handles at run time through a small linking layer. Every public request method ends in connect.
 * connect opens the URL, sets one header and a fresh SSL context, then hands the connection to a
 * callback. For methods that may send a body, that callback is doRequest, which also requires
 * status 200. Header names, HTTP methods and similar text come from the textSiteN methods. Each
 * one lazily links a call site through bootstrap and keeps it in a CallSiteLinker.cells entry.
 * linkCache and stringCache are parallel five-slot tables shared by the text decoder and the
 * class, field and method resolvers.
 */
package app.linkage;

import app.AccountResult;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Function;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nullable;

public class ApiClient {
    /**
     * A single SimpleDateFormat instance is shared by every parseDate call. Its pattern comes from
     * textSite0 during class initialization.
     */
    private static final DateFormat dateFormat;
    /**
     * Link state per slot. A slot holds encoded text (a String) until a resolver replaces it with
     * the Class, Field or Method it names. A token's top bits select the slot.
     */
    private static final Object[] linkCache;
    /**
     * Decoded text for each linkCache slot, written once by decodeStringSlot and read by the
     * resolvers. A non-null entry means the slot is never decoded again.
     */
    private static final String[] stringCache;
    /**
     * serializeNulls makes request bodies written by doRequest keep null fields as explicit JSON
     * nulls.
     */
    public static final Gson gson;
    /**
     * Plain static field, set to 2 at class load and read through getMode and modeCode. No
     * synchronization guards it.
     */
    private static int mode;

    static {
        // Both tables must exist before initTables fills them, and initTables must run before any
        // textSite call, because the decoder and the resolvers read these slots.
        linkCache = new Object[5];
        stringCache = new String[5];
        initTables();
        gson = new GsonBuilder().serializeNulls().create();

        // Because mode starts at 2, modeCode returns 0 until setMode(0) is called.
        ApiClient.setMode(0x2);
        // The first text call site links here, during class initialization. An error it throws
        // therefore fails loading of the whole class.
        dateFormat = new SimpleDateFormat(ApiClient.textSite0(0x835, 351356932634844L));
    }

    /**
     * Reads the response straight into returnType. It sets no request method and checks no status
     * code, so it uses HttpURLConnection's default method. An IOException becomes a
     * RuntimeException, which connect wraps again in Exception.
     */
    public static <R> R getJson(String url, Class<R> returnType) throws Exception {
        return connect(url, conn -> {
            try {
                return gson.fromJson(new InputStreamReader(conn.getInputStream()), returnType);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * No body is passed, so doRequest only sets the method from textSite1, requires status 200 and
     * parses the reply.
     */
    public static <R> R fetch(String url, Class<R> returnType) throws Exception {
        return doRequest(url, ApiClient.textSite1(0x82e, 351356932634844L), returnType, null);
    }

    /**
     * Links the call site to the resolved member handle and performs the first invocation.
     */
    private static Object linkAndInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
        try {
            // The last call argument is the long token that names the member. resolveHandle
            // returns a handle that accepts this trailing long and ignores it.
            MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long) args[args.length - 1]).longValue());
            // Relinking the site sends later calls straight to the member handle, so they no
            // longer pass through this method.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // This first call still includes the token in args, so the spreader covers all
            // args.length values, which matches the handle's ignored trailing long.
            return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            // sneakyThrow lets checked throwables leave unchanged through a method that declares
            // none.
            throw sneakyThrow(t);
        }
    }

    /**
     * Creates a call site whose first target collects all call arguments into an Object[]. It
     * binds lookup, site, name and type in front of them and calls the dispatch handle, whose type
     * matches linkAndInvoke's signature. The first invocation therefore relinks the site.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            // explicitCastArguments converts the Object-typed handle back to the site's exact
            // type, which setTarget requires.
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(dispatchHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
            return site;
        } catch (Exception e) {
            // The message carries the member name and type, so a failed bootstrap can be traced to
            // the site that caused it.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
                    .append(type.toString()).toString(), e);
        }
    }

    @Nullable
    @Contract("null -> null")
    public static Date parseDate(@Nullable String ds) throws ParseException {
        if (ds == null) {
            return null;
        }
        // Input that does not match the shared pattern raises ParseException. The result depends
        // on the formatter's default time zone and lenient parsing.
        return dateFormat.parse(ds);
    }

    public static int getMode() {
        return mode;
    }

    /**
     * Sends body with the method from textSite2 and reads the reply as a JsonObject, which
     * AccountResult.fromJson converts using mapper. A non-200 status throws before any mapping
     * happens.
     */
    public static <R> AccountResult<R> postJson(String url, Object body, Function<JsonElement, R> mapper) throws Exception {
        return AccountResult.fromJson(doRequest(url, ApiClient.textSite2(0x82c, 351356932634844L), JsonObject.class, body), mapper);
    }

    public static <R> R postBody(String url, Class<R> returnType, Object body) throws Exception {
        // Same path as fetch, but with a JSON body and the method taken from textSite3.
        return doRequest(url, ApiClient.textSite3(0x82b, 351356932634844L), returnType, body);
    }

    public static void setMode(int m) {
        mode = m;
    }

    public static <R> AccountResult<R> getJsonMapped(String url, Function<JsonElement, R> mapper) throws Exception {
        // Goes through getJson rather than doRequest, so the JSON is mapped without any status
        // check.
        return AccountResult.fromJson(getJson(url, JsonObject.class), mapper);
    }

    public static <R> AccountResult<R> putJsonMapped(String url, Object body, Function<JsonElement, R> mapper) throws Exception {
        // Like postJson, with the method from textSite4.
        return AccountResult.fromJson(doRequest(url, ApiClient.textSite4(0x82f, 351356932634844L), JsonObject.class, body), mapper);
    }

    public static <R> R putBody(String url, Class<R> returnType, Object body) throws Exception {
        // Writes body with the method from textSite10 and parses the 200 response as returnType.
        return doRequest(url, ApiClient.textSite10(0x82d, 351356932634844L), returnType, body);
    }

    public static int modeCode() {
        // Mode 0 gives 0x26 and every other mode gives 0, so the initial mode of 2 yields 0.
        return getMode() == 0 ? 0x26 : 0x0;
    }

    /**
     * Decodes the encrypted string of the slot named by the token and caches it.
     */
    private static int decodeStringSlot(long token) {
        // The top 18 bits of the token select the slot. That value must stay below 5, the length
        // of both tables.
        int slot = (int) (token >>> 46);
        // Each slot is decoded at most once. Later calls return at once.
        if (stringCache[slot] != null) {
            return slot;
        }
        Object cached = linkCache[slot];
        // Only String entries hold encoded text. A resolved Class, Field or Method is returned as
        // is.
        if (!(cached instanceof String)) {
            return slot;
        }
        // Bits 42 to 47 select a shift from this table, with values in 0 to 63. For example,
        // selector 0 gives 14 and selector 63 falls to the default.
        int shift = switch ((int) (token >>> 42 & 0x3FL)) {
            case 0 -> 14;
            case 1 -> 12;
            case 2 -> 13;
            case 3 -> 20;
            case 4 -> 16;
            case 5 -> 10;
            case 6 -> 55;
            case 7 -> 7;
            case 8 -> 6;
            case 9 -> 15;
            case 10 -> 47;
            case 11 -> 1;
            case 12 -> 42;
            case 13 -> 5;
            case 14 -> 8;
            case 15 -> 3;
            case 16 -> 52;
            case 17 -> 24;
            case 18 -> 46;
            case 19 -> 33;
            case 20 -> 41;
            case 21 -> 0;
            case 22 -> 62;
            case 23 -> 53;
            case 24 -> 49;
            case 25 -> 34;
            case 26 -> 21;
            case 27 -> 31;
            case 28 -> 44;
            case 29 -> 56;
            case 30 -> 17;
            case 31 -> 43;
            case 32 -> 54;
            case 33 -> 19;
            case 34 -> 45;
            case 35 -> 59;
            case 36 -> 57;
            case 37 -> 28;
            case 38 -> 2;
            case 39 -> 35;
            case 40 -> 11;
            case 41 -> 22;
            case 42 -> 4;
            case 43 -> 50;
            case 44 -> 40;
            case 45 -> 27;
            case 46 -> 61;
            case 47 -> 38;
            case 48 -> 60;
            case 49 -> 39;
            case 50 -> 9;
            case 51 -> 25;
            case 52 -> 23;
            case 53 -> 63;
            case 54 -> 32;
            case 55 -> 48;
            case 56 -> 30;
            case 57 -> 29;
            case 58 -> 58;
            case 59 -> 18;
            case 60 -> 51;
            case 61 -> 26;
            case 62 -> 37;
            default -> 36;
        };

        // Takes six 7-bit groups of the token, from bits 35–41 down to bits 0–6, and subtracts the
        // shift modulo 128. For example, a group of 5 with shift 14 gives 5 - 14 + 128 = 119.
        // Every key therefore lies in 0 to 127.
        int[] keys = new int[6];
        for (int i = 0x0; i < keys.length; i++) {
            int key = (int) (token >>> 7 * (keys.length - i - 0x1) & 0x7FL) - shift;
            if (key < 0x0) {
                key += 0x80;
            }
            keys[i] = key;
        }
        char[] chars = ((String) cached).toCharArray();
        // XORs each character with the keys in turn, cycling every six characters.
        for (int i = 0x0; i < chars.length; i++) {
            int key = keys[i % keys.length];
            // A zero key ends decoding and leaves the remaining characters as stored.
            if (key == 0x0) {
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // The decoded copy goes to stringCache. linkCache keeps the encoded String until a
        // resolver replaces it.
        stringCache[slot] = new String(chars);
        return slot;
    }

    private static Throwable rethrow(Throwable t) {
        return t;
    }

    /**
     * Decodes the slot, then replaces the stored name with the loaded Class, so later calls skip
     * Class.forName. A slot that already holds a Class is returned directly.
     */
    private static Class loadClass(long token) {
        int slot = decodeStringSlot(token);
        Object cached = linkCache[slot];
        try {
            if (cached instanceof String) {
                Class cls = Class.forName(stringCache[slot]);
                linkCache[slot] = cls;
                return cls;
            }
        } catch (Exception e) {
            // Only the exception's text survives. The original stack trace and cause are not
            // attached.
            throw new RuntimeException(e.toString());
        }
        return (Class) cached;
    }

    /**
     * Checks the class's own declared fields, then searches each interface depth-first.
     * Superclasses are not visited here, because resolveField walks them itself.
     */
    private static Field findFieldInHierarchy(Class owner, String name, Class type) {
        Class[] interfaces;
        Field f = findDeclaredField(owner, name, type);
        if (f != null) {
            return f;
        }
        if ((interfaces = owner.getInterfaces()) != null) {
            for (int i = 0; i < interfaces.length; i++) {
                f = findFieldInHierarchy(interfaces[i], name, type);
                if (f != null) {
                    return f;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * The decoded spec has three parts separated by the character with code 8: a base-36 token for
     * the owner class, the field name, and a base-36 token for the field type. Each token is
     * resolved through loadClass, which uses its own slot.
     */
    private static Field resolveField(long token) {
        int slot = decodeStringSlot(token);
        Object cached = linkCache[slot];
        if (!(cached instanceof String)) {
            return (Field) cached;
        }
        String spec = stringCache[slot];
        // indexOf(int) looks for character code 8. A spec without it makes substring throw.
        int e = spec.indexOf(8);
        Class owner = loadClass(Long.parseLong(spec.substring(0, e), 36));
        int b = e + 1;
        e = spec.indexOf(8, b);
        String name = spec.substring(b, e);
        b = e + 1;
        Class type = loadClass(Long.parseLong(spec.substring(b), 36));
        Class c = owner;
        // Walks from the owner up through its superclasses. At each level it checks declared
        // fields, then interfaces, and caches the first match in the slot.
        while (true) {
            Field f = findDeclaredField(c, name, type);
            if (f != null) {
                linkCache[slot] = f;
                return f;
            }
            Class[] interfaces = c.getInterfaces();
            if (interfaces != null) {
                for (int j = 0; j < interfaces.length; j++) {
                    Field f2 = findFieldInHierarchy(interfaces[j], name, type);
                    if (f2 != null) {
                        linkCache[slot] = f2;
                        return f2;
                    }
                }
            }
            // If Object is reached without a match, the search ends with a RuntimeException naming
            // the owner, the type and the field.
            if (c.getName().equals("java.lang.Object")) {
                StringBuffer sb = new StringBuffer();
                sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ');
                sb.append(type.getName()).append(' ').append(name);
                throw new RuntimeException(sb.toString());
            }
            c = c.getSuperclass();
            // A type with no superclass continues the walk from the class named by the fixed
            // token.
            if (c == null) {
                c = loadClass(212344823677773L);
            }
        }
    }

    /**
     * Matches by name and by exact type identity, so a field whose type is a subtype or a boxed
     * form does not match.
     */
    private static Field findDeclaredField(Class owner, String name, Class type) {
        Field[] fields = owner.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            Field f = fields[i];
            if (f.getName().equals(name) && f.getType() == type) {
                return f;
            }
        }
        return null;
    }

    /**
     * Requires the name, the exact return type, the parameter count and every parameter type to
     * match by identity. Overloads that differ in any of these are skipped.
     */
    private static Method findDeclaredMethod(Class owner, String name, Class retType, int paramCount, Class[] paramTypes) {
        Method[] ms = owner.getDeclaredMethods();
        for (int i = 0; i < ms.length; i++) {
            Method m = ms[i];
            if (m.getName().equals(name) && m.getReturnType() == retType) {
                Class[] pts = m.getParameterTypes();
                if (pts.length == paramCount) {
                    int a = 0;
                    while (true) {
                        // All paramCount types matched. With zero parameters this is reached on
                        // the first pass.
                        if (a >= paramCount) {
                            return m;
                        }
                        if (pts[a] != paramTypes[a]) {
                            break;
                        }
                        a++;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same search order as findFieldInHierarchy: the class's own methods, then each interface
     * depth-first. Superclasses are left to resolveMethod.
     */
    private static Method findMethodInHierarchy(Class owner, String name, Class retType, int paramCount, Class[] paramTypes) {
        Class[] interfaces;
        Method m = findDeclaredMethod(owner, name, retType, paramCount, paramTypes);
        if (m != null) {
            return m;
        }
        if ((interfaces = owner.getInterfaces()) != null) {
            for (int i = 0; i < interfaces.length; i++) {
                m = findMethodInHierarchy(interfaces[i], name, retType, paramCount, paramTypes);
                if (m != null) {
                    return m;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * The spec holds the owner token, the method name, then one base-36 token per parameter and
     * one for the return type. Each type token, including the last, is followed by the character
     * with code 8.
     */
    private static Method resolveMethod(long token) {
        int slot = decodeStringSlot(token);
        var cached = linkCache[slot];
        if (!(cached instanceof String)) {
            return (Method) cached;
        }
        String spec = stringCache[slot];
        int e = spec.indexOf(8);
        Class owner = loadClass(Long.parseLong(spec.substring(0, e), 36));
        int b = e + 0x1;
        e = spec.indexOf(8, b);
        String name = spec.substring(b, e);
        // number of type entries after the name: parameter types followed by the return type
        int sc = -1;
        int ot = e;
        // Counts separators after the name. For example, parameters (A, B) with return type R
        // leave three terminated tokens, so sc becomes 3 and pc becomes 2.
        do {
            ot++;
            sc++;
        } while ((ot = spec.indexOf(8, ot)) > -1);
        Class retType = null;
        int pc = sc - 1;
        Class[] paramTypes = new Class[pc];
        b = e + 0x1;
        for (int a = 0x0; a < sc; a++) {
            e = spec.indexOf(8, b);
            // Every token is loaded into retType, so after the loop it holds the last one, the
            // return type. The first pc tokens are also stored in paramTypes.
            retType = loadClass(Long.parseLong(spec.substring(b, e), 36));
            if (a < pc) {
                paramTypes[a] = retType;
            }
            b = e + 0x1;
        }
        // The first pass checks declared methods up the superclass chain only. Interfaces come in
        // a second pass, so a method declared in a class is found before one from an interface.
        Class c = owner;
        do {
            Method m = findDeclaredMethod(c, name, retType, pc, paramTypes);
            if (m != null) {
                linkCache[slot] = m;
                return m;
            }
            if (c.getName().equals("java.lang.Object")) {
                break;
            }
            c = c.getSuperclass();
            // When the chain has no superclass, the fixed-token class is loaded and the first pass
            // stops.
            if (c == null) {
                loadClass(212344823677773L);
                break;
            }
        } while (true);
        // The second pass searches the interfaces of each class in the chain depth-first and
        // caches the first match.
        c = owner;
        do {
            Class[] interfaces = c.getInterfaces();
            if (interfaces != null) {
                for (int j = 0; j < interfaces.length; j++) {
                    Method m2 = findMethodInHierarchy(interfaces[j], name, retType, pc, paramTypes);
                    if (m2 != null) {
                        linkCache[slot] = m2;
                        return m2;
                    }
                }
            }
            if (c.getName().equals("java.lang.Object")) {
                break;
            }
            c = c.getSuperclass();
            if (c == null) {
                c = loadClass(212344823677773L);
            }
        } while (true);
        // No match anywhere throws with the full signature, for example "NoSuchMethodException in
        // Owner R name(A, B)".
        StringBuffer sb = new StringBuffer();
        sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(retType.getName()).append(' ').append(name).append('(');
        for (int p = 0; p < pc; p++) {
            sb.append(paramTypes[p].getName());
            if (p + 1 < pc) {
                sb.append(", ");
            }
        }
        sb.append(')');
        throw new RuntimeException(sb.toString());
    }

    /**
     * Serializes body with Gson when one is given and sets the method. A body is written with
     * three request headers. Status 200 is required before the reply is parsed as responseType.
     */
    private static <T> T doRequest(String urlStr, String method, Class<T> responseType, @Nullable Object body) throws Exception {
        return connect(urlStr, conn -> {
            try {
                String jsonBody = body != null ? gson.toJson(body) : null;
                byte[] data;
                // The byte array holds UTF-8 bytes, so its length is the byte count. This can
                // differ from the character count for non-ASCII text.
                data = jsonBody != null ? jsonBody.getBytes(StandardCharsets.UTF_8) : null;
                conn.setDoOutput(true);
                conn.setRequestMethod(method);
                if (jsonBody != null) {
                    conn.setRequestProperty(ApiClient.textSite5(0x830, 351356932634844L), ApiClient.textSite6(0x831, 351356932634844L));
                    conn.setRequestProperty(ApiClient.textSite7(0x832, 351356932634844L), ApiClient.textSite8(0x833, 351356932634844L));
                    // This header gets the byte count computed above, which matches what is
                    // written to the stream.
                    conn.setRequestProperty(ApiClient.textSite9(0x834, 351356932634844L), Integer.toString(data.length));
                    // try-with-resources closes the output stream before getResponseCode reads the
                    // reply.
                    try (var out = new DataOutputStream(conn.getOutputStream())) {
                        out.write(data);
                    }
                }
                int code = conn.getResponseCode();
                // Any status other than 200, including other 2xx codes, raises RemoteCallException
                // with the URL, the method and the code.
                if (code != 200) {
                    throw new RemoteCallException(urlStr, method, code);
                }
                return gson.fromJson(new InputStreamReader(conn.getInputStream()), responseType);
            } catch (Exception ex) {
                // Every failure, including RemoteCallException, leaves as a RuntimeException,
                // which connect wraps again in Exception. Callers find the original failure two
                // causes down.
                throw new RuntimeException(ex);
            }
        });
    }

    /**
     * Builds a new SSLContext on each call, using the default key and trust managers. Opens the
     * URL and sets one request header. Applies the context's socket factory only when the
     * connection is HTTPS, then hands the connection to consumer.
     */
    private static <T> T connect(String urlStr, Function<HttpURLConnection, T> consumer) throws Exception {
        try {
            SSLContext sc = SSLContext.getInstance(ApiClient.textSite11(0x828, 351356932634844L));
            sc.init(null, null, new SecureRandom());
            HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
            conn.setRequestProperty(ApiClient.textSite12(0x829, 351356932634844L), ApiClient.textSite13(0x82a, 351356932634844L));
            if (conn instanceof HttpsURLConnection) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(sc.getSocketFactory());
            }
            return consumer.apply(conn);
        } catch (Throwable e) {
            // Any Throwable, Errors included, is wrapped in a checked Exception.
            throw new Exception(e);
        }
    }

    /**
     * Builds a handle for the member named by the token; the first character of the name selects
     * field getter/setter (instance or static) or the kind of method invocation.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long token) {
        // The name's first character chooses the kind of handle. 'a' is an instance getter, U+00FE
        // an instance setter, 'p' a static getter and U+00F1 a static setter. For methods, 'x' is
        // virtual, U+00EA is static and any other character is special with the owner as caller.
        char kind = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            // Any kind other than the four field kinds is resolved as a method.
            if (kind != 'a' && kind != '\u00fe' && kind != 'p' && kind != '\u00f1') {
                method = resolveMethod(token);
                Class owner = method.getDeclaringClass();
                String memberName = method.getName();
                MethodType memberType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 'x') {
                    handle = lookup.findVirtual(owner, memberName, memberType);
                } else if (kind == '\u00ea') {
                    handle = lookup.findStatic(owner, memberName, memberType);
                } else {
                    // findSpecial with owner as the special caller succeeds only when the lookup
                    // has private access to owner.
                    handle = lookup.findSpecial(owner, memberName, memberType, owner);
                }
            } else {
                field = resolveField(token);
                Class owner = field.getDeclaringClass();
                String memberName = field.getName();
                Class memberType = field.getType();
                if (kind == 'a') {
                    handle = lookup.findGetter(owner, memberName, memberType);
                } else if (kind == '\u00fe') {
                    handle = lookup.findSetter(owner, memberName, memberType);
                } else if (kind == 'p') {
                    handle = lookup.findStaticGetter(owner, memberName, memberType);
                } else {
                    handle = lookup.findStaticSetter(owner, memberName, memberType);
                }
            }
            // The call-site type ends with the long token, so a long parameter is added at that
            // position. The handle accepts it and ignores it.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // Names the exception class and the member being linked, and rethrows as a
            // RuntimeException without the original cause.
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Gives each slot its first entry. Slot 1 is already resolved to int.class and has its name in
     * stringCache, so decodeStringSlot returns early for it and loadClass returns it directly.
     */
    private static void initTables() {
        int slot0x1 = 0x1;
        linkCache[0x0] = "";
        linkCache[slot0x1] = int.class;
        stringCache[slot0x1] = "java/lang/Integer";
        linkCache[0x2] = "";
        linkCache[0x3] = "";
        linkCache[0x4] = "";
    }

    /**
     * Resolves an encoded text constant through a lazily linked call site.
     */
    private static String textSite0(int index, long token) {
        // Cell 0 holds the linked call site. On first use the bootstrap handle builds it. A
        // LinkageError is kept in the cell, so later calls throw the same error instead of linking
        // again.
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs exactly the (int, long) to String shape, which the cast and the
            // argument types supply. Any throwable passes through unchanged.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, token);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Looks up this class's static bootstrap method of bootstrapType once and keeps it in cell 1.
     * failure converts reflective errors to the matching LinkageError, which is then thrown on
     * every later call.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(ApiClient.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The standard bootstrap shape: (Lookup, String, MethodType) returning CallSite.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The type of every text call site, and the shape textSiteN passes to invokeExact.
     */
    private static MethodType textSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same scheme as textSite0, using cell 2. Its text becomes the HTTP method in fetch.
     */
    private static String textSite1(int index, long token) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, token);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 3 holds the handle that bootstrap binds into each new call site. Its type comes from
     * dispatchType.
     */
    private static MethodHandle dispatchHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3, MethodHandles.lookup().findStatic(ApiClient.class, "", dispatchType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(3, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType dispatchType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Cell 4. Its text is the method postJson passes to doRequest.
     */
    private static String textSite2(int index, long token) {
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, token);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 5. Its text is the method used by postBody.
     */
    private static String textSite3(int index, long token) {
        CallSiteLinker linked = CallSiteLinker.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, token);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 6. Its text is the method used by putJsonMapped.
     */
    private static String textSite4(int index, long token) {
        CallSiteLinker linked = CallSiteLinker.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, token);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 7. Its text is the name of the first header doRequest sets for a body.
     */
    private static String textSite5(int index, long token) {
        CallSiteLinker linked = CallSiteLinker.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, token);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 8. Its text is the value of that first body header.
     */
    private static String textSite6(int index, long token) {
        CallSiteLinker linked = CallSiteLinker.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(8, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, token);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 9. Its text is the name of the second body header.
     */
    private static String textSite7(int index, long token) {
        CallSiteLinker linked = CallSiteLinker.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(9, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, token);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 10. Its text is the value of the second body header.
     */
    private static String textSite8(int index, long token) {
        CallSiteLinker linked = CallSiteLinker.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(10, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, token);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 11. Its text is the name of the header that carries the body's byte count.
     */
    private static String textSite9(int index, long token) {
        CallSiteLinker linked = CallSiteLinker.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(11, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, token);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 12. Its text is the method used by putBody.
     */
    private static String textSite10(int index, long token) {
        CallSiteLinker linked = CallSiteLinker.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(12, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, token);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 13. Its text is the protocol name connect passes to SSLContext.getInstance.
     */
    private static String textSite11(int index, long token) {
        CallSiteLinker linked = CallSiteLinker.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(13, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, token);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 14. Its text is the name of the header connect sets on every connection.
     */
    private static String textSite12(int index, long token) {
        CallSiteLinker linked = CallSiteLinker.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(14, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, token);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 15. Its text is the value of the header connect sets on every connection.
     */
    private static String textSite13(int index, long token) {
        CallSiteLinker linked = CallSiteLinker.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(15, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, token);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Holds one lazily linked value, or the LinkageError that linking raised. cells has 16
     * entries: one for each of the fourteen text sites, plus the bootstrap handle and the dispatch
     * handle.
     */
    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(0x10);

        final Object value;

        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type) and checks that it returned a CallSite
         * whose target type equals args[2], the requested type. Errors pass through, and any other
         * throwable becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) callSite).getTarget().type().equals(args[0x2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and a Lookup first, runs it, and
         * passes the result through an identity handle of the class in args[2], which casts it to
         * that class.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 0x2 || bootstrap.type().parameterType(0x0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                MethodHandle id = MethodHandles.identity((Class<?>) args[0x2]);
                return id.invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * compareAndSet stores only when no entry exists yet. Returning cells.get makes every
         * racing caller use the entry that won.
         */
        static CallSiteLinker keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinker(value, error));
            return cells.get(index);
        }

        /**
         * A stored error is thrown on every call, so a failed link is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Converts a reflective exception to a LinkageError. A LinkageError cause is returned as
         * is. IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to their
         * Error counterparts, and anything else becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // The new error's cause is the exception's own cause when present, otherwise the
            // exception itself.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }
    }
}
