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

public class CallSiteBridge2 extends BaseLink {

    private static final Object[] cache = new Object[5];
    private static final String[] names = new String[5];

    static {
        initTables();
    }

    private FieldAccessor methodTable;
    private ReflectiveInvoker3 checkSite;
    private ReflectiveInvoker3 indexSite = staticMethodLink(stringSite0(8283, 349594471009403L), true, Constants.OWNER, int.class);

    private static Method resolveMethod(long templateId) {
        int idx = decodeSlot(templateId);
        Object value = cache[idx];
        if (value instanceof String) {
            String raw = names[idx];
            int sep = raw.indexOf('\b');
            Class<?> owner = loadClass(Long.parseLong(raw.substring(0, sep), 36));
            int nameStart = sep + 1;
            int nameEnd = raw.indexOf('\b', nameStart);
            String methodName = raw.substring(nameStart, nameEnd);
            int partCount = -1;
            int cursor = nameEnd;
            Class<?> returnType;
            do {
                partCount++;
                cursor++;
            } while ((cursor = raw.indexOf('\b', cursor)) > -1);
            Class<?>[] params = new Class[partCount - 1];
            cursor = nameEnd + 1;
            returnType = null;
            // The last listed type is the return type, the ones before it are the parameters.
            for (int i = 0; i < partCount; i++) {
                int sepIdx = raw.indexOf('\b', cursor);
                Class<?> cur = loadClass(Long.parseLong(raw.substring(cursor, sepIdx), 36));
                if (i < params.length) params[i] = cur;
                else returnType = cur;
                cursor = sepIdx + 1;
            }
            Class<?> base = owner;
            do {
                Method method = matchMethod(base, methodName, returnType, params.length, params);
                if (method != null) {
                    cache[idx] = method;
                    return method;
                }
                if (base.getName().equals("java.lang.Object")) {
                    break;
                }
                base = base.getSuperclass();
                if (base == null) {
                    loadClass(239187157636427L);
                    break;
                }
            } while (true);

            base = owner;
            do {
                Class<?>[] ifaces = base.getInterfaces();
                if (ifaces != null) {
                    for (int i = 0; i < ifaces.length; i++) {
                        Method method = findMethodInInterfaces(ifaces[i], methodName, returnType, params.length, params);
                        if (method != null) {
                            cache[idx] = method;
                            return method;
                        }
                    }
                }
                if (base.getName().equals("java.lang.Object")) {
                    break;
                }
                base = base.getSuperclass();
                if (base == null) base = loadClass(239187157636427L);
            } while (true);

            StringBuffer buf = new StringBuffer();
            buf.append("NoSuchMethodException in ").append(owner.getName()).append(' ')
                    .append(returnType.getName()).append(' ').append(methodName).append('(');
            int i = 0;
            while (i < params.length) {
                buf.append(params[i].getName());
                i++;
                if (i < params.length) buf.append(", ");
            }
            buf.append(')');
            throw new RuntimeException(buf.toString());
        }
        return (Method) value;
    }

    private static void initTables() {
        cache[0] = "]\r1";
        cache[1] = int.class;
        names[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandle1()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, callSite, name, type), type));
            return callSite;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
                    .append(type.toString()).toString(), e);
        }
    }

    public Object target(int key) {
        return indexSite.invokeObjectResult(null, key);
    }

    private static Field resolveField(long templateId) {
        int idx = decodeSlot(templateId);
        Object value = cache[idx];
        if (value instanceof String) {
            String raw = names[idx];
            int sep = raw.indexOf('\b');
            Class<?> owner = loadClass(Long.parseLong(raw.substring(0, sep), 36));
            int nameStart = sep + 1;
            int nameEnd = raw.indexOf('\b', nameStart);
            String fieldName = raw.substring(nameStart, nameEnd);
            Class<?> type = loadClass(Long.parseLong(raw.substring(nameEnd + 1), 36));
            Class<?> base = owner;
            Field field;
            do {
                field = matchField(base, fieldName, type);
                if (field != null) {
                    cache[idx] = field;
                    return field;
                }
                Class<?>[] ifaces = base.getInterfaces();
                if (ifaces != null) {
                    for (int i = 0; i < ifaces.length; i++) {
                        field = findFieldInInterfaces(ifaces[i], fieldName, type);
                        if (field != null) {
                            cache[idx] = field;
                            return field;
                        }
                    }
                }
                if (base.getName().equals("java.lang.Object")) {
                    break;
                }
                base = base.getSuperclass();
                if (base == null) base = loadClass(239187157636427L);
            } while (true);

            StringBuffer buf = new StringBuffer();
            buf.append("NoSuchFieldException in ").append(owner.getName()).append(' ')
                    .append(type.getName()).append(' ').append(fieldName);
            throw new RuntimeException(buf.toString());
        }
        return (Field) value;
    }

    // Decodes the descriptor string of the slot selected by the id and caches the result.
    private static int decodeSlot(long templateId) {
        int idx = (int) (templateId >>> 46);
        if (names[idx] != null) {
            return idx;
        }
        Object value = cache[idx];
        if (!(value instanceof String)) {
            return idx;
        }
        int bias;
        switch ((int) (templateId >>> 42 & 63)) {
            case 0:
                bias = 37;
                break;
            case 1:
                bias = 8;
                break;
            case 2:
                bias = 1;
                break;
            case 3:
                bias = 13;
                break;
            case 4:
                bias = 10;
                break;
            case 5:
                bias = 42;
                break;
            case 6:
                bias = 43;
                break;
            case 7:
                bias = 59;
                break;
            case 8:
                bias = 28;
                break;
            case 9:
                bias = 58;
                break;
            case 10:
                bias = 4;
                break;
            case 11:
                bias = 31;
                break;
            case 12:
                bias = 19;
                break;
            case 13:
                bias = 11;
                break;
            case 14:
                bias = 23;
                break;
            case 15:
                bias = 60;
                break;
            case 16:
                bias = 63;
                break;
            case 17:
                bias = 35;
                break;
            case 18:
                bias = 29;
                break;
            case 19:
                bias = 24;
                break;
            case 20:
                bias = 52;
                break;
            case 21:
                bias = 3;
                break;
            case 22:
                bias = 6;
                break;
            case 23:
                bias = 57;
                break;
            case 24:
                bias = 22;
                break;
            case 25:
                bias = 55;
                break;
            case 26:
                bias = 14;
                break;
            case 27:
                bias = 0;
                break;
            case 28:
                bias = 20;
                break;
            case 29:
                bias = 53;
                break;
            case 30:
                bias = 56;
                break;
            case 31:
                bias = 26;
                break;
            case 32:
                bias = 7;
                break;
            case 33:
                bias = 21;
                break;
            case 34:
                bias = 12;
                break;
            case 35:
                bias = 54;
                break;
            case 36:
                bias = 44;
                break;
            case 37:
                bias = 49;
                break;
            case 38:
                bias = 17;
                break;
            case 39:
                bias = 61;
                break;
            case 40:
                bias = 62;
                break;
            case 41:
                bias = 39;
                break;
            case 42:
                bias = 36;
                break;
            case 43:
                bias = 50;
                break;
            case 44:
                bias = 38;
                break;
            case 45:
                bias = 27;
                break;
            case 46:
                bias = 34;
                break;
            case 47:
                bias = 15;
                break;
            case 48:
                bias = 9;
                break;
            case 49:
                bias = 46;
                break;
            case 50:
                bias = 30;
                break;
            case 51:
                bias = 41;
                break;
            case 52:
                bias = 40;
                break;
            case 53:
                bias = 32;
                break;
            case 54:
                bias = 51;
                break;
            case 55:
                bias = 16;
                break;
            case 56:
                bias = 5;
                break;
            case 57:
                bias = 25;
                break;
            case 58:
                bias = 47;
                break;
            case 59:
                bias = 33;
                break;
            case 60:
                bias = 18;
                break;
            case 61:
                bias = 48;
                break;
            case 62:
                bias = 2;
                break;
            default:
                bias = 45;
        }
        int[] key = new int[6];
        for (int i = 0; i < 6; i++) {
            int b = (int) (templateId >>> 7 * (5 - i) & 127) - bias;
            if (b < 0) {
                b += 128;
            }
            key[i] = b;
        }
        char[] encoded = ((String) value).toCharArray();
        for (int i = 0; i < encoded.length; i++) {
            int mask = key[i % key.length];
            if (mask == 0) {
                break;
            }
            encoded[i] ^= mask;
        }
        names[idx] = new String(encoded);
        return idx;
    }

    private static Method findMethodInInterfaces(Class<?> base, String methodName, Class<?> returnType, int paramCount, Class<?>[] params) {
        Method method = matchMethod(base, methodName, returnType, paramCount, params);
        if (method != null) {
            return method;
        }
        Class<?>[] ifaces = base.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                method = findMethodInInterfaces(ifaces[i], methodName, returnType, paramCount, params);
                if (method != null) {
                    return method;
                }
            }
        }
        return null;
    }

    static int accessComputeInt(CallSiteBridge2 bridge, Object owner) {
        return bridge.computeInt(owner);
    }

    private int computeInt(Object owner) {
        return intSite.invokeInt(null, owner);
    }

    private static Class<?> loadClass(long templateId) {
        Object value;
        int idx = decodeSlot(templateId);
        value = cache[idx];
        try {
            if (value instanceof String) {
                value = Class.forName(names[idx]);
                cache[idx] = (Class<?>) value;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class<?>) value;
    }

    public CallSiteBridge2() {
        super(Constants.OWNER);
    }

    private ReflectiveInvoker3 intSite = staticMethodLink(stringSite1(8284, 349594471009403L), true, int.class, Constants.OWNER);

    static boolean accessCheckValue(CallSiteBridge2 bridge, Object owner) {
        return bridge.checkValue(owner);
    }

    private boolean checkValue(Object owner) {
        return checkSite.invokeBoolean(owner);
    }

    { checkSite = methodLink(stringSite2(8285, 349594471009403L), true, boolean.class, new Class[0]); }

    private ReflectiveInvoker3 objectSite = methodLink(stringSite3(8286, 349594471009403L), true, Constants.TARGET_TYPE, new Class[0]);

    static Object accessRawTarget(CallSiteBridge2 bridge, Object owner) {
        return bridge.getRawTarget(owner);
    }

    private Object getRawTarget(Object owner) {
        return objectSite.invokeObjectResult(owner);
    }

    private static Method matchMethod(Class<?> base, String methodName, Class<?> returnType, int paramCount, Class<?>[] params) {
        Method[] methods = base.getDeclaredMethods();
        for (int m = 0; m < methods.length; m++) {
            Method method = methods[m];
            if (method.getName().equals(methodName) && method.getReturnType() == returnType) {
                Class<?>[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == paramCount) {
                    int i = 0;
                    while (true) {
                        if (i >= paramCount) {
                            return method;
                        }
                        if (parameterTypes[i] != params[i]) {
                            break;
                        }
                        i++;
                    }
                }
            }
        }
        return null;
    }

    private static Field findFieldInInterfaces(Class<?> base, String fieldName, Class<?> type) {
        Field field = matchField(base, fieldName, type);
        if (field != null) {
            return field;
        }
        Class<?>[] ifaces = base.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                field = findFieldInInterfaces(ifaces[i], fieldName, type);
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }

    private static Field matchField(Class<?> base, String fieldName, Class<?> type) {
        Field[] fields = base.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equals(fieldName) && fields[i].getType() == type) {
                return fields[i];
            }
        }
        return null;
    }

    // The first character of the name selects the kind of member handle to create.
    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type0, long templateId) {
        char sig = name.charAt(0);
        Field field = null;
        Method method = null;
        MethodHandle base = null;
        try {
            if (sig == 227 || sig == 240 || sig == 106 || sig == 86) {
                field = resolveField(templateId);
                Class<?> owner = field.getDeclaringClass();
                String memberName = field.getName();
                Class<?> fieldType = field.getType();
                if (sig == 227) {
                    base = lookup.findGetter(owner, memberName, fieldType);
                } else if (sig == 240) {
                    base = lookup.findSetter(owner, memberName, fieldType);
                } else if (sig == 106) {
                    base = lookup.findStaticGetter(owner, memberName, fieldType);
                } else {
                    base = lookup.findStaticSetter(owner, memberName, fieldType);
                }
            } else {
                method = resolveMethod(templateId);
                Class<?> owner = method.getDeclaringClass();
                String memberName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (sig == 220) {
                    base = lookup.findVirtual(owner, memberName, methodType);
                } else if (sig == 200) {
                    base = lookup.findStatic(owner, memberName, methodType);
                } else {
                    base = lookup.findSpecial(owner, memberName, methodType, owner);
                }
            }
            return MethodHandles.dropArguments(base, type0.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    private static Object linkCallSite(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, Object[] args) {
        try {
            MethodHandle handle = createHandle(lookup, callSite, name, type, ((Long) args[args.length - 1]).longValue());
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String stringSite0(int index, long templateId) {
        CallSiteCell cell0 = CallSiteCell.cells.get(0);
        if (cell0 == null) {
            try {
                Object site = CallSiteCell.site(bootstrapHandle0(), java.lang.invoke.MethodHandles.lookup(), "", bootstrapType1());
                cell0 = CallSiteCell.keep(0, site, null);
            } catch (LinkageError e) {
                cell0 = CallSiteCell.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell0.get()).getTarget().invokeExact(index, templateId);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException>pass(t);
        }
    }

    private static MethodHandle bootstrapHandle0() {
        CallSiteCell cell0 = CallSiteCell.cells.get(1);
        if (cell0 == null) {
            try {
                MethodHandle target = MethodHandles.lookup().findStatic(CallSiteBridge2.class, "", bootstrapType0());
                cell0 = CallSiteCell.keep(1, target, null);
            } catch (ReflectiveOperationException e) {
                cell0 = CallSiteCell.keep(1, null, CallSiteCell.failure(e));
            } catch (LinkageError e) {
                cell0 = CallSiteCell.keep(1, null, e);
            }
        }
        return (MethodHandle) cell0.get();
    }

    private static MethodType bootstrapType0() {
        Class<?>[] parameterTypes = new Class[3];
        parameterTypes[0] = MethodHandles.Lookup.class;
        parameterTypes[1] = String.class;
        parameterTypes[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, parameterTypes);
    }

    private static MethodType bootstrapType1() {
        Class<?>[] parameterTypes = new Class[2];
        parameterTypes[0] = int.class;
        parameterTypes[1] = long.class;
        return MethodType.methodType(String.class, parameterTypes);
    }

    private static String stringSite1(int index, long templateId) {
        CallSiteCell cell0 = CallSiteCell.cells.get(2);
        if (cell0 == null) {
            try {
                Object site = CallSiteCell.site(bootstrapHandle0(), java.lang.invoke.MethodHandles.lookup(), "", bootstrapType1());
                cell0 = CallSiteCell.keep(2, site, null);
            } catch (LinkageError e) {
                cell0 = CallSiteCell.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell0.get()).getTarget().invokeExact(index, templateId);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException>pass(t);
        }
    }

    private static MethodHandle bootstrapHandle1() {
        CallSiteCell cell0 = CallSiteCell.cells.get(3);
        if (cell0 == null) {
            try {
                MethodHandle target = MethodHandles.lookup().findStatic(CallSiteBridge2.class, "", bootstrapType2());
                cell0 = CallSiteCell.keep(3, target, null);
            } catch (ReflectiveOperationException e) {
                cell0 = CallSiteCell.keep(3, null, CallSiteCell.failure(e));
            } catch (LinkageError e) {
                cell0 = CallSiteCell.keep(3, null, e);
            }
        }
        return (MethodHandle) cell0.get();
    }

    private static MethodType bootstrapType2() {
        Class<?>[] parameterTypes = new Class[5];
        parameterTypes[0] = MethodHandles.Lookup.class;
        parameterTypes[1] = MutableCallSite.class;
        parameterTypes[2] = String.class;
        parameterTypes[3] = MethodType.class;
        parameterTypes[4] = Object[].class;
        return MethodType.methodType(Object.class, parameterTypes);
    }

    private static String stringSite2(int index, long templateId) {
        CallSiteCell cell0 = CallSiteCell.cells.get(4);
        if (cell0 == null) {
            try {
                Object site = CallSiteCell.site(bootstrapHandle0(), java.lang.invoke.MethodHandles.lookup(), "", bootstrapType1());
                cell0 = CallSiteCell.keep(4, site, null);
            } catch (LinkageError e) {
                cell0 = CallSiteCell.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell0.get()).getTarget().invokeExact(index, templateId);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException>pass(t);
        }
    }

    private static String stringSite3(int index, long templateId) {
        CallSiteCell cell0 = CallSiteCell.cells.get(5);
        if (cell0 == null) {
            try {
                Object site = CallSiteCell.site(bootstrapHandle0(), java.lang.invoke.MethodHandles.lookup(), "", bootstrapType1());
                cell0 = CallSiteCell.keep(5, site, null);
            } catch (LinkageError e) {
                cell0 = CallSiteCell.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell0.get()).getTarget().invokeExact(index, templateId);
        } catch (Throwable t) {
            throw CallSiteCell.<RuntimeException>pass(t);
        }
    }

    private static final class CallSiteCell {
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(6);

        final LinkageError error;
        final Object value;

        CallSiteCell(Object v, LinkageError err) {
            this.value = v;
            this.error = err;
        }

        static CallSiteCell keep(int idx, Object v, LinkageError err) {
            cells.compareAndSet(idx, null, new CallSiteCell(v, err));
            return cells.get(idx);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle factory, Object... args) {
            Object result;
            try {
                result = factory.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
            } catch (Error t) {
                throw t;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
            return result;
        }

        static Object constant(MethodHandle retriever, Object... args) {
            try {
                if (retriever.type().parameterCount() < 2 || retriever.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(retriever.invokeWithArguments(args));
            } catch (Error t) {
                throw t;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException refl) {
            if (refl.getCause() instanceof LinkageError) {
                return (LinkageError) refl.getCause();
            }
            LinkageError err = new IncompatibleClassChangeError(refl.getMessage());
            if (refl instanceof IllegalAccessException) {
                err = new IllegalAccessError(refl.getMessage());
            }
            if (refl instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(refl.getMessage());
            }
            if (refl instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(refl.getMessage());
            }
            err.initCause(refl.getCause() == null ? refl : refl.getCause());
            return err;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
