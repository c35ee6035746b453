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

public class DynamicLinker25 extends BaseHookModule {

    private static final Object[] constants = new Object[5];
    private static final String[] names = new String[5];

    static {
        initConstants();
    }

    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method[] methods = owner.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            Method method = methods[i];
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == paramCount) {
                    boolean matched = true;
                    int p = 0;
                    while (true) {
                        if (p >= paramCount) {
                            break;
                        }
                        if (parameterTypes[p] != paramTypes[p]) {
                            matched = false;
                            break;
                        } else {
                            p++;
                        }
                    }
                    if (matched) {
                        return method;
                    }
                }
            }
        }
        return null;
    }

    private static Method findMethodInHierarchy(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method method = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);
        if (method != null) {
            return method;
        }

        Class[] interfaces = owner.getInterfaces();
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

    public DynamicLinker25() {
        super(Settings.moduleEntry);
    }

    // The top bits of v select the slot; the next six pick a shift that turns the low bits into the XOR key.
    private static int decodeString(long v) {
        int slot = (int) (v >>> 46);
        if (names[slot] != null) {
            return slot;
        }

        Object value = constants[slot];
        if (!(value instanceof String)) {
            return slot;
        }

        int shift = 4;
        switch ((int) (v >>> 42 & 0x3f)) {
            case 0: shift = 32; break;
            case 1: shift = 45; break;
            case 2: shift = 21; break;
            case 3: shift = 54; break;
            case 4: shift = 16; break;
            case 5: shift = 24; break;
            case 6: shift = 29; break;
            case 7: shift = 57; break;
            case 8: shift = 15; break;
            case 9: shift = 39; break;
            case 10: shift = 22; break;
            case 11: shift = 11; break;
            case 12: shift = 28; break;
            case 13: shift = 3; break;
            case 14: shift = 31; break;
            case 15: shift = 6; break;
            case 16: shift = 2; break;
            case 17: shift = 56; break;
            case 18: shift = 53; break;
            case 19: shift = 41; break;
            case 20: shift = 43; break;
            case 21: shift = 25; break;
            case 22: shift = 63; break;
            case 23: shift = 12; break;
            case 24: shift = 1; break;
            case 25: shift = 10; break;
            case 26: shift = 49; break;
            case 27: shift = 51; break;
            case 28: shift = 5; break;
            case 29: shift = 42; break;
            case 30: shift = 33; break;
            case 31: shift = 38; break;
            case 32: shift = 50; break;
            case 33: shift = 9; break;
            case 34: shift = 36; break;
            case 35: shift = 47; break;
            case 36: shift = 18; break;
            case 37: shift = 58; break;
            case 38: shift = 7; break;
            case 39: shift = 20; break;
            case 40: shift = 55; break;
            case 41: shift = 0; break;
            case 42: shift = 14; break;
            case 43: shift = 8; break;
            case 44: shift = 52; break;
            case 45: shift = 44; break;
            case 46: shift = 61; break;
            case 47: shift = 30; break;
            case 48: shift = 23; break;
            case 49: shift = 34; break;
            case 50: shift = 62; break;
            case 51: shift = 46; break;
            case 52: shift = 37; break;
            case 53: shift = 40; break;
            case 54: shift = 59; break;
            case 55: shift = 27; break;
            case 56: shift = 17; break;
            case 57: shift = 48; break;
            case 58: shift = 35; break;
            case 59: shift = 26; break;
            case 60: shift = 60; break;
            case 61: shift = 19; break;
            case 62: shift = 13; break;
        }

        int[] digits = new int[6];
        for (int i = 0; i < 6; i++) {
            int digit = (int) (v >>> 7 * (5 - i) & 0x7f) - shift;
            if (digit < 0) {
                digit += 128;
            }
            digits[i] = digit;
        }

        char[] chars = ((String) value).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int digit = digits[i % digits.length];
            if (digit == 0) {
                break;
            }
            chars[i] ^= digit;
        }

        names[slot] = new String(chars);
        return slot;
    }

    private static Class loadClass(long v) {
        int slot = decodeString(v);
        Object value = constants[slot];
        try {
            if (value instanceof String) {
                Class type = Class.forName(names[slot]);
                constants[slot] = type;
                return type;
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        return (Class) value;
    }

    // Spec: owner key, method name, parameter type keys, then the return type key, each ended by '\b'.
    private static Method resolveMethod(long v) {
        int slot = decodeString(v);
        Object value = constants[slot];
        if (!(value instanceof String)) {
            return (Method) value;
        }

        String spec = names[slot];
        int nameEnd = spec.indexOf('\b');
        Class owner = loadClass(Long.parseLong(spec.substring(0, nameEnd), 36));
        nameEnd++;
        int typeStart = spec.indexOf('\b', nameEnd);
        String name = spec.substring(nameEnd, typeStart);
        int count = -1;
        int search = typeStart;
        do {
            count++;
            search++;
        } while ((search = spec.indexOf('\b', search)) > -1);

        Class[] paramTypes = new Class[count - 1];
        int typeEnd = typeStart = typeStart + 1;
        Class returnType = null;
        for (int i = 0; i < count; i++) {
            typeEnd = spec.indexOf('\b', typeEnd);
            returnType = loadClass(Long.parseLong(spec.substring(typeStart, typeEnd), 36));
            if (i < paramTypes.length) {
                paramTypes[i] = returnType;
            }
            typeStart = ++typeEnd;
        }

        Class currentClass = owner;
        while (true) {
            Method method = findDeclaredMethod(currentClass, name, returnType, paramTypes.length, paramTypes);
            if (method != null) {
                constants[slot] = method;
                return method;
            }
            if (currentClass.getName().equals("java.lang.Object")) {
                break;
            }
            currentClass = currentClass.getSuperclass();
            if (currentClass == null) {
                currentClass = loadClass(264637278075576L);
                break;
            }
        }

        currentClass = owner;
        while (true) {
            Class[] interfaces = currentClass.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    Method found = findMethodInHierarchy(interfaces[i], name, returnType, paramTypes.length, paramTypes);
                    if (found != null) {
                        constants[slot] = found;
                        return found;
                    }
                }
            }
            if (currentClass.getName().equals("java.lang.Object")) {
                break;
            }
            currentClass = currentClass.getSuperclass();
            if (currentClass == null) {
                currentClass = loadClass(264637278075576L);
            }
        }

        StringBuffer buffer = new StringBuffer();
        buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
        for (int p = 0; p < paramTypes.length; p++) {
            buffer.append(paramTypes[p].getName());
            if (p < paramTypes.length - 1) {
                buffer.append(", ");
            }
        }
        buffer.append(')');
        throw new RuntimeException(buffer.toString());
    }

    private static Field findDeclaredField(Class owner, String name, Class type) {
        Field[] fields = owner.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    private static Field findFieldInHierarchy(Class owner, String name, Class type) {
        Field field = findDeclaredField(owner, name, type);
        if (field != null) {
            return field;
        }

        Class[] interfaces = owner.getInterfaces();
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

    private static Field resolveField(long v) {
        int slot = decodeString(v);
        Object value = constants[slot];
        if (!(value instanceof String)) {
            return (Field) value;
        }

        String spec = names[slot];
        int nameEnd = spec.indexOf('\b');
        Class owner = loadClass(Long.parseLong(spec.substring(0, nameEnd), 36));
        nameEnd++;
        int typeStart = spec.indexOf('\b', nameEnd);
        String name = spec.substring(nameEnd, typeStart);
        typeStart++;
        Class type = loadClass(Long.parseLong(spec.substring(typeStart), 36));

        Class currentClass = owner;
        while (true) {
            Field field = findDeclaredField(currentClass, name, type);
            if (field != null) {
                constants[slot] = field;
                return field;
            }

            Class[] interfaces = currentClass.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    Field found = findFieldInHierarchy(interfaces[i], name, type);
                    if (found != null) {
                        constants[slot] = found;
                        return found;
                    }
                }
            }
            if (currentClass.getName().equals("java.lang.Object")) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
                throw new RuntimeException(buffer.toString());
            }
            currentClass = currentClass.getSuperclass();
            if (currentClass == null) {
                currentClass = loadClass(264637278075576L);
            }
        }
    }

    private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, Object[] callArgs) {
        try {
            long v = (Long) callArgs[callArgs.length - 1];
            MethodHandle mh = resolveHandle(lookup, callSite, name, type, v);
            callSite.setTarget(MethodHandles.explicitCastArguments(mh, type));
            return mh.asSpreader(Object[].class, callArgs.length).invoke(callArgs);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // The first character of the call site name selects the kind of member access.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, long v) {
        char kind = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle mh;
            if (kind == 254 || kind == 233 || kind == 196 || kind == 218) {
                field = resolveField(v);
                Class owner = field.getDeclaringClass();
                String fieldName = field.getName();
                Class fieldType = field.getType();
                if (kind == 254) {
                    mh = lookup.findGetter(owner, fieldName, fieldType);
                } else if (kind == 233) {
                    mh = lookup.findSetter(owner, fieldName, fieldType);
                } else if (kind == 196) {
                    mh = lookup.findStaticGetter(owner, fieldName, fieldType);
                } else {
                    mh = lookup.findStaticSetter(owner, fieldName, fieldType);
                }
            } else {
                method = resolveMethod(v);
                Class owner = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 199) {
                    mh = lookup.findVirtual(owner, methodName, methodType);
                } else if (kind == 235) {
                    mh = lookup.findStatic(owner, methodName, methodType);
                } else {
                    mh = lookup.findSpecial(owner, methodName, methodType, owner);
                }
            }
            return MethodHandles.dropArguments(mh, type.parameterCount() - 1, Long.TYPE);
        } catch (Exception ex) {
            StringBuilder builder = new StringBuilder();
            builder.append(ex.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : (method != null ? method.toString() : " null "))
                    .append(" : ").append(ex.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite mutableCallSite = new MutableCallSite(type);
        try {
            MethodHandle target = invokeLinkedHandle();
            MethodHandle callHandle = MethodHandles.insertArguments(target.asCollector(Object[].class, type.parameterCount()), 0, lookup, mutableCallSite, name, type);
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(callHandle, type));
            return mutableCallSite;
        } catch (Exception ex) {
            StringBuilder builder = new StringBuilder();
            builder.append("").append(" : ").append(name).append(" : ").append(type.toString());
            throw new RuntimeException(builder.toString(), ex);
        }
    }

    @Override
    public void bindHandles() {
        registerHook(AppController.current.getContext().hooks.target, RenderHandEvent.class, decodeStringSite(9361, 315823316456769L));
    }

    private static void initConstants() {
        Object[] constants = DynamicLinker25.constants;
        constants[0] = "";
        constants[1] = Integer.TYPE;
        names[1] = "java/lang/Integer";
        constants[2] = "";
        constants[3] = "";
        constants[4] = "";
    }

    private static final class LinkCell {
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkCell keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new LinkCell(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle handle, Object... args) {
            try {
                Object result = handle.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error err) {
                throw err;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
            } catch (Error err) {
                throw err;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                result = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(e.getMessage());
            }
            result.initCause(e.getCause() == null ? e : e.getCause());
            return result;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    private static MethodHandle invokeLinkedHandle() {
        LinkCell cell = LinkCell.cells.get(0);
        if (cell == null) {
            try {
                MethodHandles.Lookup methodLookup = MethodHandles.lookup();
                MethodHandle handle = methodLookup.findStatic(DynamicLinker25.class, "", invokeLinkedType());
                cell = LinkCell.keep(0, handle, null);
            } catch (ReflectiveOperationException e) {
                cell = LinkCell.keep(0, null, LinkCell.failure(e));
            } catch (LinkageError e2) {
                cell = LinkCell.keep(0, null, e2);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType invokeLinkedType() {
        @SuppressWarnings("unchecked") Class<?>[] parameters = (Class<?>[]) new Class<?>[]{ MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
        return MethodType.methodType(Object.class, parameters);
    }

    private static String decodeStringSite(int slot, long v) {
        LinkCell cell = LinkCell.cells.get(1);
        if (cell == null) {
            try {
                MethodHandles.Lookup methodLookup = MethodHandles.lookup();
                MethodType methodType = decodeStringType();
                MethodHandle handle = bootstrapHandle();
                cell = LinkCell.keep(1, LinkCell.site(handle, methodLookup, "", methodType), null);
            } catch (LinkageError e) {
                cell = LinkCell.keep(1, null, e);
            }
        }
        CallSite site = (CallSite) cell.get();
        try {
            return (String) site.getTarget().invokeExact(slot, v);
        } catch (Throwable th) {
            throw LinkCell.pass(th);
        }
    }

    private static MethodHandle bootstrapHandle() {
        LinkCell cell = LinkCell.cells.get(2);
        if (cell == null) {
            try {
                MethodHandles.Lookup methodLookup = MethodHandles.lookup();
                MethodHandle handle = methodLookup.findStatic(DynamicLinker25.class, "", bootstrapType());
                cell = LinkCell.keep(2, handle, null);
            } catch (ReflectiveOperationException e) {
                cell = LinkCell.keep(2, null, LinkCell.failure(e));
            } catch (LinkageError e2) {
                cell = LinkCell.keep(2, null, e2);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        @SuppressWarnings("unchecked") Class<?>[] parameters = (Class<?>[]) new Class<?>[]{ MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType decodeStringType() {
        @SuppressWarnings("unchecked") Class<?>[] parameters = (Class<?>[]) new Class<?>[]{ Integer.TYPE, Long.TYPE };
        return MethodType.methodType(String.class, parameters);
    }
}
