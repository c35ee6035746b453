package app.linkage;

import com.google.gson.JsonObject;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jetbrains.annotations.Nullable;

public interface ObjectValue<T extends ObjectValue<?>> extends Cloneable {
    boolean accepts(ValueHandle value);

    T copy();

    ItemCategory getType();

    @Nullable
    default JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty(siteStringA(8281, 305823251830167L), this.getType().name());
        return json;
    }

    static ObjectValue<?> fromJson(JsonObject json) {
        return (ObjectValue) ItemCategory.valueOf(json.get(siteStringB(8282, 305823251830167L)).getAsString())
                .getDeserializer().apply(json);
    }

    static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable checked) throws T {
        throw (T) checked;
    }

    private static void initNames() {
        cache[0] = "";
        cache[1] = Integer.TYPE;
        names[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    private static Class loadClass(long token) {
        int idx = decodeIndex(token);
        Object value = cache[idx];
        try {
            if (value instanceof String) {
                Class clazz = Class.forName(names[idx]);
                cache[idx] = clazz;
                return clazz;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class) value;
    }

    // Decodes the name table entry selected by the token (once) and returns its index.
    private static int decodeIndex(long token) {
        int index = (int) (token >>> 46);
        if (names[index] != null) {
            return index;
        }
        Object value = cache[index];
        if (!(value instanceof String)) {
            return index;
        }
        int shift;
        switch ((int) (token >>> 42 & 0x3fL)) {
            case 0: shift = 34; break;
            case 1: shift = 9; break;
            case 2: shift = 7; break;
            case 3: shift = 3; break;
            case 4: shift = 35; break;
            case 5: shift = 22; break;
            case 6: shift = 52; break;
            case 7: shift = 30; break;
            case 8: shift = 23; break;
            case 9: shift = 6; break;
            case 10: shift = 50; break;
            case 11: shift = 51; break;
            case 12: shift = 20; break;
            case 13: shift = 57; break;
            case 14: shift = 62; break;
            case 15: shift = 19; break;
            case 16: shift = 63; break;
            case 17: shift = 33; break;
            case 18: shift = 47; break;
            case 19: shift = 21; break;
            case 20: shift = 58; break;
            case 21: shift = 12; break;
            case 22: shift = 13; break;
            case 23: shift = 14; break;
            case 24: shift = 32; break;
            case 25: shift = 39; break;
            case 26: shift = 10; break;
            case 27: shift = 41; break;
            case 28: shift = 18; break;
            case 29: shift = 24; break;
            case 30: shift = 36; break;
            case 31: shift = 5; break;
            case 32: shift = 0; break;
            case 33: shift = 17; break;
            case 34: shift = 16; break;
            case 35: shift = 4; break;
            case 36: shift = 61; break;
            case 37: shift = 46; break;
            case 38: shift = 38; break;
            case 39: shift = 2; break;
            case 40: shift = 56; break;
            case 41: shift = 43; break;
            case 42: shift = 29; break;
            case 43: shift = 31; break;
            case 44: shift = 26; break;
            case 45: shift = 42; break;
            case 46: shift = 15; break;
            case 47: shift = 28; break;
            case 48: shift = 55; break;
            case 49: shift = 25; break;
            case 50: shift = 44; break;
            case 51: shift = 27; break;
            case 52: shift = 45; break;
            case 53: shift = 40; break;
            case 54: shift = 53; break;
            case 55: shift = 59; break;
            case 56: shift = 37; break;
            case 57: shift = 8; break;
            case 58: shift = 54; break;
            case 59: shift = 48; break;
            case 60: shift = 49; break;
            case 61: shift = 1; break;
            case 62: shift = 11; break;
            default: shift = 60; break;
        }
        int[] keys = new int[6];
        for (int i = 0; i < 6; i++) {
            int key = (int) (token >>> 7 * (5 - i) & 0x7fL) - shift;
            if (key < 0) {
                key += 128;
            }
            keys[i] = key;
        }
        char[] chars = ((String) value).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key = keys[i % keys.length];
            if (key == 0) {
                break;
            }
            chars[i] ^= key;
        }
        names[index] = new String(chars);
        return index;
    }

    private static Field findDeclaredField(Class class_, String string, Class type) {
        for (Field field : class_.getDeclaredFields()) {
            if (field.getName().equals(string) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    private static Method findDeclaredMethod(Class class_, String string, Class returnType, int n, Class[] parameterTypes) {
        for (Method method : class_.getDeclaredMethods()) {
            if (method.getName().equals(string) && method.getReturnType() == returnType) {
                Class[] types = method.getParameterTypes();
                if (types.length == n) {
                    int i = 0;
                    while (true) {
                        if (i >= n) {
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

    private static Field findField(Class class_, String string, Class class2) {
        Field field = findDeclaredField(class_, string, class2);
        if (field != null) {
            return field;
        }
        Class[] classes = class_.getInterfaces();
        if (classes != null) {
            for (int i = 0; i < classes.length; i++) {
                field = findField(classes[i], string, class2);
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }

    private static Method findMethod(Class class_, String string, Class returnType, int n, Class[] parameterTypes) {
        Method method = findDeclaredMethod(class_, string, returnType, n, parameterTypes);
        if (method != null) {
            return method;
        }
        Class[] classes = class_.getInterfaces();
        if (classes != null) {
            for (int i = 0; i < classes.length; i++) {
                method = findMethod(classes[i], string, returnType, n, parameterTypes);
                if (method != null) {
                    return method;
                }
            }
        }
        return null;
    }

    // Entry layout: owner class token, field name and field type token, separated by '\b'.
    private static Field resolveField(long token) {
        int index = decodeIndex(token);
        Object value = cache[index];
        if (value instanceof String) {
            String spec = names[index];
            int separator = spec.indexOf(8);
            Class owner = loadClass(Long.parseLong(spec.substring(0, separator), 36));
            separator++;
            int nameEnd = spec.indexOf(8, separator);
            String name = spec.substring(separator, nameEnd);
            nameEnd++;
            Class type = loadClass(Long.parseLong(spec.substring(nameEnd), 36));
            Class current = owner;
            while (true) {
                Field field = findDeclaredField(current, name, type);
                if (field != null) {
                    cache[index] = field;
                    return field;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Field inherited = findField(interfaces[i], name, type);
                        if (inherited != null) {
                            cache[index] = inherited;
                            return inherited;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName())
                            .append(' ').append(name);
                    throw new RuntimeException(buffer.toString());
                }
                current = current.getSuperclass();
                if (current == null) {
                    current = loadClass(232511163421131L);
                }
            }
        }
        return (Field) value;
    }

    // Entry layout: owner class token, method name, parameter type tokens and return type token, separated by '\b'.
    private static Method resolveMethod(long token) {
        int index = decodeIndex(token);
        Object value = cache[index];
        if (value instanceof String) {
            String spec = names[index];
            int separator = spec.indexOf(8);
            Class owner = loadClass(Long.parseLong(spec.substring(0, separator), 36));
            separator++;
            int nameEnd = spec.indexOf(8, separator);
            String name = spec.substring(separator, nameEnd);
            int typeCount = -1;
            int position = nameEnd;
            do {
                typeCount++;
                position++;
            } while ((position = spec.indexOf(8, position)) > -1);
            int parameterCount = typeCount - 1;
            Class[] parameterTypes = new Class[parameterCount];
            Class returnType = null;
            int start = nameEnd + 1;
            for (int i = 0; i < typeCount; i++) {
                int end = spec.indexOf(8, start);
                returnType = loadClass(Long.parseLong(spec.substring(start, end), 36));
                if (i < parameterCount) {
                    parameterTypes[i] = returnType;
                }
                start = end + 1;
            }
            Class current = owner;
            while (true) {
                Method method = findDeclaredMethod(current, name, returnType, parameterCount, parameterTypes);
                if (method != null) {
                    cache[index] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((current = current.getSuperclass()) == null) {
                    loadClass(232511163421131L);
                    break;
                }
            }
            Class searched = owner;
            while (true) {
                Class[] interfaces;
                if ((interfaces = searched.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method method = findMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
                        if (method != null) {
                            cache[index] = method;
                            return method;
                        }
                    }
                }
                if (searched.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((searched = searched.getSuperclass()) == null) {
                    searched = loadClass(232511163421131L);
                }
            }
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName())
                    .append(' ').append(name).append('(');
            int i = 0;
            while (i < parameterCount) {
                buffer.append(parameterTypes[i].getName());
                if (++i < parameterCount) {
                    buffer.append(", ");
                }
            }
            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        }
        return (Method) value;
    }

    // The first character of the name selects the kind of member access.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name,
            MethodType type, long token) {
        char kind = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (kind != 'T' && kind != 'j' && kind != '\u00db' && kind != 'U') {
                method = resolveMethod(token);
                Class owner = method.getDeclaringClass();
                String memberName = method.getName();
                MethodType memberType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == '\u00d8') {
                    handle = lookup.findVirtual(owner, memberName, memberType);
                } else if (kind == '\u00f5') {
                    handle = lookup.findStatic(owner, memberName, memberType);
                } else {
                    handle = lookup.findSpecial(owner, memberName, memberType, owner);
                }
            } else {
                field = resolveField(token);
                Class owner = field.getDeclaringClass();
                String memberName = field.getName();
                Class memberType = field.getType();
                if (kind == 'T') {
                    handle = lookup.findGetter(owner, memberName, memberType);
                } else if (kind == 'j') {
                    handle = lookup.findSetter(owner, memberName, memberType);
                } else if (kind == '\u00db') {
                    handle = lookup.findStaticGetter(owner, memberName, memberType);
                } else {
                    handle = lookup.findStaticSetter(owner, memberName, memberType);
                }
            }
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception ex) {
            StringBuilder builder = new StringBuilder();
            builder.append(ex.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(ex.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(handleB()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
            return site;
        } catch (Exception ex) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
                    .append(type.toString()).toString(), ex);
        }
    }

    // Links the call site on first use; the last argument is the member token.
    private static Object dispatch(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type,
            Object[] args) {
        try {
            MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long) args[args.length - 1]).longValue());
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    static boolean beginInit() {
        initNames();
        return true;
    }

    static String siteStringA(int index, long key) {
        CallLinkage site = CallLinkage.cells.get(0);
        if (site == null) {
            try {
                site = CallLinkage.keep(0, CallLinkage.site(handleA(), MethodHandles.lookup(), "", typeB()), null);
            } catch (LinkageError error) {
                site = CallLinkage.keep(0, null, error);
            }
        }

        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    static MethodHandle handleA() {
        CallLinkage linked = CallLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(ObjectValue.class, "", typeA()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallLinkage.keep(1, null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    static MethodType typeA() {
        Class[] ptypes = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, ptypes);
    }

    static MethodType typeB() {
        Class[] ptypes = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, ptypes);
    }

    static MethodHandle handleB() {
        CallLinkage linked = CallLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(2, MethodHandles.lookup().findStatic(ObjectValue.class, "", typeC()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallLinkage.keep(2, null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallLinkage.keep(2, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    static MethodType typeC() {
        Class[] ptypes = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class};
        return MethodType.methodType(Object.class, ptypes);
    }

    static String siteStringB(int index, long key) {
        CallLinkage site = CallLinkage.cells.get(3);
        if (site == null) {
            try {
                site = CallLinkage.keep(3, CallLinkage.site(handleA(), MethodHandles.lookup(), "", typeB()), null);
            } catch (LinkageError error) {
                site = CallLinkage.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    static Object[] cache = new Object[5];
    static String[] names = new String[5];
    boolean initialized = beginInit();

    final class CallLinkage {

        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(4);

        final Object value;

        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new CallLinkage(value, error));
            return cells.get(i);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return callSite;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2
                        && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            } else {
                LinkageError re = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof IllegalAccessException) {
                    re = new IllegalAccessError(e.getMessage());
                }

                if (e instanceof NoSuchMethodException) {
                    re = new NoSuchMethodError(e.getMessage());
                }

                if (e instanceof NoSuchFieldException) {
                    re = new NoSuchFieldError(e.getMessage());
                }

                re.initCause(e.getCause() == null ? e : e.getCause());
                return re;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

}
