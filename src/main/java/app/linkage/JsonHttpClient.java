/*
 * Sends a request object to a server as JSON and parses the reply into a caller-chosen response
 * type. The fixed text pieces of the request come from siteString0 through siteString8: the URL
 * parts, the request method, the header names and values, and a log prefix. Each of those methods
 * creates a call site once through bootstrap, caches it in a LinkageCell slot and invokes it. The
 * site's first call goes through invokeLinked, which resolves a field or method via resolveHandle
 * and rebinds the site. Resolution reads the shared tables lookupStrings and resolvedValues, which
 * the static initializer fills before any call.
 */
package app.linkage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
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
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.net.ssl.HttpsURLConnection;

/**
 * Public entry point is postJson; everything below it is static machinery that supplies its
 * constant strings.
 */
public class JsonHttpClient {
    private final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    /**
     * Kept in a field rather than a local so the catch block in postJson can still read the status
     * code and error stream of the connection opened in the try.
     */
    HttpsURLConnection connection;

    /**
     * Writes the JSON body, reads the whole reply and parses it into classToReturn. On any
     * exception, a 403 reply's error body is parsed and returned instead; any other outcome is
     * reported and yields null.
     */
    public <T extends ApiResponse> T postJson(String action, ConfigSource request, Class<T> classToReturn) {
        URL url;
        try {
            // The URL joins four pieces in order: the siteString0 result, the configured server
            // address, the siteString1 result, then the action.
            url = new URL(siteString0(1357, 343951389237978L) + AppController.current.getConfig().server().address() + siteString1(1358, 343951389237978L) + action);
            // Serialized before the connection opens because the byte length of this text is
            // needed for a header below.
            String content = gson.toJson(request);
            connection = (HttpsURLConnection) url.openConnection();
            // The request method and all three header name/value pairs below come from siteString2
            // through siteString7.
            connection.setRequestMethod(siteString2(1359, 343951389237978L));
            connection.setRequestProperty(siteString3(1360, 343951389237978L),
                    siteString4(1361, 343951389237978L));
            // The header value is the length of content.getBytes() in the platform default
            // charset, written as decimal text.
            connection.setRequestProperty(siteString5(1362, 343951389237978L),
                    "" + content.getBytes().length);
            connection.setRequestProperty(siteString6(1363, 343951389237978L),
                    siteString7(1364, 343951389237978L));
            // Output must be enabled before getOutputStream is called, or the body cannot be
            // written.
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            //Send request
            DataOutputStream wr0 = new DataOutputStream(
                    connection.getOutputStream());
            // writeBytes sends one byte per char, namely the low eight bits of that char.
            wr0.writeBytes(content);

            // Flushing and closing before getInputStream ensures the whole body is sent before the
            // reply is requested.
            wr0.flush();
            wr0.close();
            BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuffer sb = new StringBuffer();
            String s2;
            // Reply lines are joined with '\r' in place of their line breaks. For example, the
            // lines "{" and "}" become "{\r}\r", which Gson reads as whitespace between tokens.
            while ((s2 = br.readLine()) != null) {
                sb.append(s2);
                sb.append('\r');
            }

            br.close();

            // Any exception from opening, writing, reading or parsing falls to the catch block
            // below.
            return (T) gson.fromJson(sb.toString(), classToReturn);
        } catch (Exception e) {
            try {
                // Reading the status code here lets a 403 reply, whose body arrives on the error
                // stream, still be turned into a response object.
                if (connection.getResponseCode() == 403) {
                    // A forbidden response still carries a JSON body on the error stream
                    Scanner s =  new Scanner(connection.getErrorStream());
                    // Only the first line of the error body is parsed, so this path relies on the
                    // body being a single line.
                    String my1 = s.nextLine();
                    return (T) gson.fromJson(my1, classToReturn);
                } else {
                    // Any status other than 403 is printed after a prefix from siteString8, and
                    // execution falls through to the reporting below.
                    System.out.println(siteString8(1365, 343951389237978L) + connection.getResponseCode());
                }
            } catch (IOException io) {
                // A failure while reading the status is reported first; the original exception is
                // then reported as well.
                AppController.reportError(io);
            }
            AppController.reportError(e);
            // Callers get null for every failure except a parsed 403 body.
            return null;
        }
    }
    /**
     * Two parallel tables of five slots, indexed by the top bits of a key. lookupStrings holds
     * unmasked text. resolvedValues holds the masked text until a resolver replaces it with the
     * Class, Field or Method it names.
     */
    private static final String[] lookupStrings = new String[5];
    private static final Object[] resolvedValues = new Object[5];

    static {
        // Runs once at class load, so the tables are filled before any siteString call can resolve
        // through them.
        initConstants();
    }

    /**
     * Looks only at fields declared directly on cls; the name must be equal and the type
     * identical, and null is returned when nothing matches.
     */
    private static Field findDeclaredField(Class cls, String name, Class type) {
        for (Field field : cls.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    /**
     * Searches cls and then each of its superinterfaces depth-first, recursively, but never
     * superclasses. Superclasses are walked by the caller.
     */
    private static Field findFieldInHierarchy(Class cls, String name, Class type) {
        Field field = findDeclaredField(cls, name, type);
        if (field != null) {
            return field;
        }
        Class[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field found = findFieldInHierarchy(interfaces[i], name, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A match needs an equal name, an identical return type, exactly paramCount parameters and
     * each parameter type identical, in order. paramTypes must hold at least paramCount entries.
     */
    private static Method findDeclaredMethod(Class cls, String name, Class returnType, int paramCount, Class[] paramTypes) {
        for (Method method : cls.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == paramCount) {
                    int j = 0;
                    // Stops at the first mismatching parameter; j reaching paramCount means every
                    // one matched. With paramCount 0 the loop is skipped and the name and return
                    // type alone decide.
                    while (j < paramCount && parameterTypes[j] == paramTypes[j]) {
                        j++;
                    }
                    if (j >= paramCount) {
                        return method;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same search order as findFieldInHierarchy: the class's own methods, then its interfaces
     * depth-first.
     */
    private static Method findMethodInHierarchy(Class cls, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method method = findDeclaredMethod(cls, name, returnType, paramCount, paramTypes);
        if (method != null) {
            return method;
        }
        Class[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Method found = findMethodInHierarchy(interfaces[i], name, returnType, paramCount, paramTypes);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The first char of the call-site name selects the kind of handle. 'o', 231, 195 and 217
     * resolve a field as getter, setter, static getter and static setter. Any other char resolves
     * a method: 206 gives virtual, 'P' gives static, and anything else gives special with the
     * declaring class as caller.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup l, MutableCallSite c, String s, MethodType m, long key) {
        Object obj;
        MethodHandle methodHandle;
        Method objmethod = null;
        Field objfield = null;
        char op = s.charAt(0);
        try {
            if (op == 'o' || op == 231 || op == 195 || op == 217) {
                objfield = resolveField(key);
                Class declaringClass = objfield.getDeclaringClass();
                String memberName = objfield.getName();
                Class type = objfield.getType();
                if (op == 'o') {
                    methodHandle = l.findGetter(declaringClass, memberName, type);
                } else if (op == 231) {
                    methodHandle = l.findSetter(declaringClass, memberName, type);
                } else if (op == 195) {
                    methodHandle = l.findStaticGetter(declaringClass, memberName, type);
                } else {
                    methodHandle = l.findStaticSetter(declaringClass, memberName, type);
                }
            } else {
                objmethod = resolveMethod(key);
                Class declaringClass2 = objmethod.getDeclaringClass();
                String memberName2 = objmethod.getName();
                MethodType methodType = MethodType.methodType(objmethod.getReturnType(), objmethod.getParameterTypes());
                if (op == 206) {
                    methodHandle = l.findVirtual(declaringClass2, memberName2, methodType);
                } else if (op == 'P') {
                    methodHandle = l.findStatic(declaringClass2, memberName2, methodType);
                } else {
                    methodHandle = l.findSpecial(declaringClass2, memberName2, methodType, declaringClass2);
                }
            }
            // Adds an ignored long parameter at the last position of the site type, so the handle
            // accepts the trailing key every site passes. For a site type of (int, long), the long
            // is inserted at position 1.
            return MethodHandles.dropArguments(methodHandle, m.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // The message names the exception class, the member involved (or " null " if none was
            // resolved) and the exception text; the original exception is not kept as a cause.
            StringBuilder append = new StringBuilder().append(e.getClass().getName()).append(" : ");
            if (objfield != null) {
                obj = objfield.toString();
            } else {
                obj = objmethod != null ? objmethod.toString() : " null ";
            }
            throw new RuntimeException(append.append(obj).append(" : ").append(e.toString()).toString());
        }
    }

    // Decodes the XOR-masked entry selected by the key into lookupStrings and returns its index.
    private static int decodeName(long key) {

        // The bits from 46 upward give the table slot, so the key must yield a value below 5 or
        // the array access throws.
        int index = (int) (key >>> 46);
        // Text decoded on an earlier call is reused.
        if (lookupStrings[index] != null) {
            return index;
        }
        Object obj = resolvedValues[index];
        // Nothing is decoded for a slot that already holds a resolved Class, Field or Method,
        // including the preset Integer.TYPE in slot 1.
        if (!(obj instanceof String)) {
            return index;
        }
        int keys = 25;
        // Bits 42 to 47 form a six-bit code from 0 to 63 that picks an offset below. Code 63 has
        // no case and keeps the default of 25.
        int code = (int) (key >>> 42) & 0x003F;
        // Each code maps to a distinct offset between 0 and 63.
        switch (code) {
            case 0:
                keys = 12;
                break;
            case 1:
                keys = 13;
                break;
            case 2:
                keys = 47;
                break;

            case 3:
                keys = 15;
                break;
            case 4:
                keys = 56;
                break;
            case 5:
                keys = 39;
                break;
            case 6:
                keys = 61;
                break;
            case 7:
                keys = 34;
                break;
            case 8:
                keys = 30;
                break;

            case 9:
                keys = 41;
                break;
            case 10:
                keys = 53;
                break;
            case 11:
                keys = 45;
                break;
            case 12:
                keys = 3;
                break;
            case 13:
                keys = 40;
                break;
            case 14:
                keys = 23;
                break;
            case 15:
                keys = 17;
                break;
            case 16:
                keys = 19;
                break;
            case 17:
                keys = 43;
                break;


            case 18:
                keys = 50;
                break;
            case 19:
                keys = 0;
                break;
            case 20:
                keys = 5;
                break;
            case 21:
                keys = 63;
                break;
            case 22:
                keys = 33;
                break;
            case 23:
                keys = 31;
                break;
            case 24:
                keys = 7;
                break;
            case 25:
                keys = 6;
                break;

            case 26:
                keys = 32;
                break;
            case 27:
                keys = 18;
                break;
            case 28:
                keys = 42;
                break;
            case 29:
                keys = 46;
                break;
            case 30:
                keys = 38;
                break;
            case 31:
                keys = 20;
                break;
            case 32:
                keys = 51;
                break;
            case 33:
                keys = 10;
                break;
            case 34:
                keys = 16;
                break;
            case 35:
                keys = 52;
                break;
            case 36:
                keys = 35;
                break;
            case 37:
                keys = 62;
                break;
            case 38:
                keys = 9;
                break;
            case 39:
                keys = 54;
                break;

            case 40:
                keys = 27;
                break;
            case 41:
                keys = 36;
                break;
            case 42:
                keys = 22;
                break;
            case 43:
                keys = 1;
                break;
            case 44:
                keys = 4;
                break;
            case 45:
                keys = 8;
                break;
            case 46:
                keys = 49;
                break;
            case 47:
                keys = 26;
                break;
            case 48:
                keys = 60;
                break;

            case 49:
                keys = 58;
                break;
            case 50:
                keys = 28;
                break;
            case 51:
                keys = 11;
                break;
            case 52:
                keys = 24;
                break;
            case 53:
                keys = 48;
                break;
            case 54:
                keys = 21;
                break;
            case 55:
                keys = 44;
                break;
            case 56:
                keys = 14;
                break;
            case 57:
                keys = 2;
                break;

            case 58:
                keys = 57;
                break;
            case 59:
                keys = 29;
                break;
            case 60:
                keys = 37;
                break;
            case 61:
                keys = 59;
                break;
            case 62:
                keys = 55;
                break;

            default:
                break;
        }
        int keys2 = keys;
        int[] xorKeys = new int[6];
        // Six 7-bit fields are taken from the key, highest first, from bits 35–41 down to bits
        // 0–6. Each is reduced by the offset modulo 128. For example, a field of 5 with an offset
        // of 12 gives -7, which wraps to 121.
        for (int i = 0; i < 6; i++) {
            int v = (int) (key >>> (7 * (5 - i))) & 0x7F;
            v -= (int) keys2;
            if (v < 0) {
                v += 128;
            }
            xorKeys[i] = v;
        }

        char[] chars = ((String) obj).toCharArray();
        // Characters are XORed with the six values cyclically, so char 7 uses xorKeys[1]. A zero
        // value stops the loop, leaving the remaining chars unchanged.
        for (int i = 0; i < chars.length; i++) {
            int v = xorKeys[i % xorKeys.length];
            if (v == 0) break;
            chars[i] ^= v;
        }
        // Only the decoded text is cached here; resolvedValues keeps the masked string until
        // resolveClass, resolveField or resolveMethod replaces it.
        lookupStrings[index] = new String(chars);
        return index;
    }

    /**
     * The first call through a new site arrives here with all its arguments packed into arr; the
     * last one is the key as a Long. The site is rebound to the resolved handle, so later calls
     * skip this method. This call still has to be served, which the spreader does.
     */
    private static Object invokeLinked(MethodHandles.Lookup l, MutableCallSite c, String name, MethodType m, Object[] arr) {
        try {
            MethodHandle methodHandle = resolveHandle(l, c, name, m, ((Long) arr[arr.length - 1]).longValue());
            c.setTarget(MethodHandles.explicitCastArguments(methodHandle, m));
            MethodHandle spreader = methodHandle.asSpreader(Object[].class, arr.length);
            return spreader.invoke(arr);
        } catch (Throwable th) {
            // Rethrows any Throwable, checked ones included, without wrapping, so callers see the
            // original exception.
            throw rethrow(th);
        }
    }

    // Bootstrap for the dynamic call sites: the first call resolves and installs the real target.
    private static CallSite bootstrap(MethodHandles.Lookup l, String name, MethodType m) {
        // The new site's initial target routes every call to invokeLinked with the lookup, the
        // site, the name and the type already bound.
        MutableCallSite c = new MutableCallSite(m);


        try {
            MethodHandle mh = invokeHandle();
            // Gathers all m.parameterCount() call arguments into the trailing Object[] parameter
            // of invokeLinked.
            MethodHandle th = mh.asCollector(Object[].class, m.parameterCount());
            th = MethodHandles.insertArguments(th, 0, l, c, name, m);
            // setTarget demands a handle of exactly the site's type, so the collector's
            // Object-typed signature is cast back to m.
            th = MethodHandles.explicitCastArguments(th, m);
            c.setTarget(th);
            return c;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + m.toString(), e);
        }
    }

    /**
     * Loads the class whose name is the decoded text via Class.forName and stores the Class in the
     * slot, so the next call returns it directly. A loading failure becomes a RuntimeException
     * carrying only its toString.
     */
    private static Class resolveClass(long key) {
        Object result = null;
        int index = decodeName(key);
        Object obj = resolvedValues[index];
        try {
            if (obj instanceof String) {
                Class clazz = Class.forName(lookupStrings[index]);
                result = clazz;
                resolvedValues[index] = result;
                return (Class) result;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class) obj;
    }

    /**
     * The spec is a base-36 class key, a char 8, the field name, a char 8, then a base-36 type
     * key. For example, "1z\bcount\b2a" gives class key 71, name "count" and type key 82.
     */
    private static Field resolveField(long key) {
        int index = decodeName(key);
        Object obj = resolvedValues[index];
        if (obj instanceof String) {
            String spec = lookupStrings[index];
            int pos0 = spec.indexOf(0x8);
            long keyForClass = Long.parseLong(spec.substring(0, pos0), 36);
            Class cls0 = resolveClass(keyForClass);
            int pos1 = spec.indexOf(0x8, ++pos0);
            String memberName = spec.substring(pos0, pos1);

            long keyForCl2 = Long.parseLong(spec.substring(pos1 + 1), 36);
            Class type = resolveClass(keyForCl2);
            Class currentClass = cls0;
            // Each round checks the current class's own fields, then its interfaces recursively,
            // then moves to the superclass. After java.lang.Object has been checked, it throws.
            while (true) {
                Field field = findDeclaredField(currentClass, memberName, type);
                if (field != null) {
                    resolvedValues[index] = field;
                    return field;
                } else {
                    Class[] interfaces = currentClass.getInterfaces();
                    if (interfaces != null) {
                        for (int i = 0; i < interfaces.length; i++) {
                            field = findFieldInHierarchy(interfaces[i], memberName, type);
                            if (field != null) {
                                resolvedValues[index] = field;
                                return field;
                            }
                        }
                    }
                }
                if (currentClass.getName().equals("java.lang.Object")) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ").append(
                            cls0.getName()).append(' ');
                    sb.append(type.getName()).append(' ').append(memberName);
                    throw new RuntimeException(sb.toString());
                }
                currentClass = currentClass.getSuperclass();
                // getSuperclass returns null for interfaces, primitives and Object itself. The
                // walk then continues from the class resolved through the fixed key.
                if (currentClass == null) {
                    currentClass = resolveClass(235648464999923L);
                }
            }
        }
        return (Field) obj;
    }

    /**
     * After the class key and name, the spec holds one base-36 key per parameter type, then the
     * return type key. Each key is followed by a char 8. For "...name\bP1\bP2\bR\b" the separator
     * count gives count 3: two parameter types and return type R.
     */
    private static Method resolveMethod(long key) {
        int index = decodeName(key);
        Object obj = resolvedValues[index];
        if (obj instanceof String) {
            String spec = lookupStrings[index];
            int pos0 = spec.indexOf(0x8);
            long keyForClass = Long.parseLong(spec.substring(0, pos0), 36);
            Class cls0 = resolveClass(keyForClass);
            int pos1 = spec.indexOf(0x8, ++pos0);
            int count = -1;
            int nextIndex = pos1;
            // Counts the separators after pos1. The one at pos1 is not counted because the first
            // count++ only brings count from -1 to 0.
            do {
                count++;
            } while ((nextIndex=spec.indexOf(0x8,nextIndex+1)) > -1);


            String memberName = spec.substring(pos0, pos1);

            Class[] types = new Class[count-1];
            Class type = null;
            int nextIndex2 = pos1 + 1;
            // Every key must end with a separator, since indexOf must find one after it. The last
            // key read becomes the return type in type, and the earlier ones fill types.
            for (int i = 0; i < count; i++) {
                pos1 = spec.indexOf(0x8, nextIndex2);
                type = resolveClass(Long.parseLong(spec.substring(nextIndex2, pos1), 36));
                if(i < count-1){
                    types[i] = type;

                }
                nextIndex2 = pos1 + 1;
            }
            Class currentClass = cls0;

            Class[] interfaces;
            // First pass: methods declared on cls and each superclass, up to java.lang.Object.
            while (true) {
                Method method = findDeclaredMethod(currentClass, memberName, type, count - 1, types);
                if (method != null) {
                    resolvedValues[index] = method;
                    return method;
                } else if (currentClass.getName().equals("java.lang.Object")) {
                    break;
                } else {
                    currentClass = currentClass.getSuperclass();
                    if (currentClass == null) {
                        // When the superclass chain ends in null, the fixed key is resolved, its
                        // result is not used, and the pass ends.
                        resolveClass(235648464999923L);
                        break;
                    }
                }
            }
            // Second pass: the interfaces of each class in the chain, each searched recursively
            // through its own superinterfaces.
            currentClass = cls0;
            while (true) {
                interfaces = currentClass.getInterfaces();

                if ( interfaces != null) {
                    for (int j = 0; j < interfaces.length; j++) {

                        Method method = findMethodInHierarchy(interfaces[j], memberName, type, count - 1, types);
                        if (method != null) {
                            resolvedValues[index] = method;
                            return method;
                        }
                    }
                }
                if (currentClass.getName().equals("java.lang.Object")) {
                    break;
                }
                currentClass = currentClass.getSuperclass();
                if (currentClass == null) {
                    currentClass = resolveClass(235648464999923L);
                }

            }
            // The message lists the class, return type, name and parameter types, as in
            // "NoSuchMethodException in C R name(A, B)".
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(
                    cls0.getName()).append(' ');
            sb.append(type.getName()).append(' ').append(memberName).append('(');
            for (int j = 0; j < count - 1; j++) {
                sb.append(types[j].getName());
                if (j + 1 < count -1){
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }

        return (Method) obj;
    }

    /**
     * Slot 0 lazily holds a call site built from bootstrapHandle and checked by LinkageCell.site.
     * A LinkageError while building it is cached and rethrown on every later call. invokeExact
     * needs exactly (int, long)String, the type siteStringType returns.
     */
    private static String siteString0(int i, long j) {
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteStringType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(i, j);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 1 caches the bootstrap handle. A reflective lookup failure is converted by
     * LinkageCell.failure into a LinkageError and cached like any other.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(JsonHttpClient.class, "", bootstrapHandleType()), null);
            } catch (ReflectiveOperationException error) {
                cell = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                cell = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Matches the bootstrap signature that LinkageCell.site invokes: a lookup, a name and a site
     * type, returning a CallSite.
     */
    private static MethodType bootstrapHandleType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class,
                String.class, MethodType.class);
    }

    /**
     * Shared by every siteString method and checked against each site's target type in
     * LinkageCell.site.
     */
    private static MethodType siteStringType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * Same pattern as siteString0 on slot 2; supplies the URL piece between the server address and
     * the action.
     */
    private static String siteString1(int i, long j) {
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteStringType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(i, j);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 3; supplies the request method passed to setRequestMethod.
     */
    private static String siteString2(int i, long j) {
        LinkageCell cell = LinkageCell.cells.get(3);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteStringType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(i, j);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 4; supplies the name of the first request header.
     */
    private static String siteString3(int i, long j) {
        LinkageCell cell = LinkageCell.cells.get(4);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteStringType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(i, j);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 5; supplies the value of the first request header.
     */
    private static String siteString4(int i, long j) {
        LinkageCell cell = LinkageCell.cells.get(5);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(5, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteStringType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(i, j);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 6; supplies the name of the header whose value is the body's byte length.
     */
    private static String siteString5(int i, long j) {
        LinkageCell cell = LinkageCell.cells.get(6);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(6, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteStringType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(i, j);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 7; supplies the name of the third request header.
     */
    private static String siteString6(int i, long j) {
        LinkageCell cell = LinkageCell.cells.get(7);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(7, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteStringType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(i, j);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 8; supplies the value of the third request header.
     */
    private static String siteString7(int i, long j) {
        LinkageCell cell = LinkageCell.cells.get(8);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(8, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteStringType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(i, j);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 9; supplies the prefix printed before an unexpected status code.
     */
    private static String siteString8(int i, long j) {
        LinkageCell cell = LinkageCell.cells.get(9);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(9, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteStringType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(i, j);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 10 caches the handle that bootstrap wraps as each site's first target. Its type is
     * given by invokeHandleType.
     */
    private static MethodHandle invokeHandle() {
        LinkageCell cell = LinkageCell.cells.get(10);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(10, MethodHandles.lookup().findStatic(JsonHttpClient.class, "", invokeHandleType()), null);
            } catch (ReflectiveOperationException error) {
                cell = LinkageCell.keep(10, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                cell = LinkageCell.keep(10, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Lists the same parameters as invokeLinked, in order: the lookup, site, name, site type and
     * packed arguments.
     */
    private static MethodType invokeHandleType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
    }

    /**
     * T is inferred as RuntimeException at the call, so a checked Throwable passes without being
     * declared. The return type lets callers write "throw rethrow(th)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }

    /**
     * Returns its argument unchanged.
     */
    private static Exception passThrough(Exception ex) {
        return ex;
    }

    /**
     * Slot 1 is pre-resolved to the int primitive class with its text already set. decodeName
     * therefore returns at once for it, and resolveClass hands back the Class without calling
     * forName.
     */
    private static void initConstants() {
        Object[] values = resolvedValues;
        values[0] = "";
        Class cls = Integer.TYPE;
        values[1] = cls;
        lookupStrings[1] = "java/lang/Integer";
        values[2] = "";
        values[3] = "";
        values[4] = "";
    }

    /**
     * An immutable pair holding either a value or the LinkageError met while producing it. cells
     * has 11 slots, one for each index 0 to 10 used above.
     */
    private static final class LinkageCell {
        final Object value;
        final LinkageError error;
        /**
         * Shared by every thread and filled only once per slot through keep.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<LinkageCell>(11);

        LinkageCell(Object obj, LinkageError linkageError) {
            this.value = obj;
            this.error = linkageError;
        }

        static LinkageCell keep(int i, Object obj, LinkageError linkageError) {
            // compareAndSet installs the new cell only into an empty slot. When two threads race,
            // both return the winner's cell, so every caller sees one value or one error per slot.
            cells.compareAndSet(i, null, new LinkageCell(obj, linkageError));
            return cells.get(i);
        }

        /**
         * A stored error is thrown again on each call, so a failed link is never retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * The handle must take at least two parameters with a Lookup first, or
         * BootstrapMethodError is thrown. The result passes through an identity handle of the
         * class in arguments[2], which casts it to that type.
         */
        static Object constant(MethodHandle methodHandle, Object... arguments) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) arguments[2]).invoke(methodHandle.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        /**
         * Invokes the bootstrap handle and accepts the result only if it is a CallSite whose
         * target type equals arguments[2], the requested site type.
         */
        static Object site(MethodHandle methodHandle, Object... arguments) {
            try {
                Object made = methodHandle.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        /**
         * Turns a reflective exception into a LinkageError. A LinkageError cause is returned as
         * is. Otherwise IllegalAccessException maps to IllegalAccessError, NoSuchMethodException
         * to NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and anything else to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
            }
            IncompatibleClassChangeError incompatibleClassChangeError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                incompatibleClassChangeError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                incompatibleClassChangeError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                incompatibleClassChangeError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The cause is the exception's own cause when it has one, otherwise the exception
            // itself.
            incompatibleClassChangeError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return incompatibleClassChangeError;
        }

        /**
         * Throws its argument unchanged, checked or not, with the same generic inference trick as
         * rethrow.
         */
        static <T extends Throwable> RuntimeException pass(Throwable th) throws T {
            throw (T) th;
        }
    }
}
