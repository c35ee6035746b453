package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class WorkQueue extends SnapWidget {

    private ArrayList<NoOpOverlay> items = new ArrayList<>();

    public WorkQueue() {
        super(QueryDefaults.class);
    }

    @Override
    public double getPreferredWidth() {
        return 55.00;
    }

    @Override
    public double getPreferredHeight() {
        return items.isEmpty() ? 55.00 : 25 + 30 * items.size();
    }
    @Override
    public void onActivate() {

    }

    private static final String[] symbolTable;
    private static final Object[] cellCache;

    static {
        symbolTable = new String[5];
        cellCache = new Object[5];
        initTables();
    }

    private static Class resolveClass(long key) {
        int index = decodeIndex(key);
        Object cached = cellCache[index];
        try {
            if (cached instanceof String) {
                Class resolved = java.lang.Class.forName(symbolTable[index]);
                cellCache[index] = resolved;
                return resolved;
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        return (Class) cached;
    }

    private static Method findMethodInInterfaces(Class type, String name, Class returnType, int paramCount, Class[]
            paramTypes) {
        Method res = findDeclaredMethod(type, name, returnType, paramCount, paramTypes);
        if (res != null)
            return res;
        Class[] interfaces = type.getInterfaces();
        if (interfaces != null)
            for (int i = 0; i < interfaces.length; i++) {
                res = findMethodInInterfaces(interfaces[i], name, returnType, paramCount, paramTypes);
                if (res != null)
                    return res;
            }
        return null;
    }

    private static HookException passThrough(HookException exception) {
        return exception;
    }

    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments
                    (bootstrapMethodHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name,
                            type), type));
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
        return site;
    }

    @Override
    public String getTitle() {
        return decodeTitle(3249, 321903636045336L);
    }

    private static Field findDeclaredField(Class type, String name, Class fieldType) {
        Field[] fields = type.getDeclaredFields();
        for (Field field : fields) {
            if (field.getName().equals(name) && field.getType() == fieldType) {
                return field;
            }
        }
        return null;
    }

    private static void initTables() {
        cellCache[0] = "";
        cellCache[1] = java.lang.Integer.TYPE;
        symbolTable[1] = ("java/lang/Integer");
        cellCache[2] = "";
        cellCache[3] = "";
        cellCache[4] = "";
    }

    private static Method findDeclaredMethod(Class type, String name, Class returnType, int paramCount, Class[]
            paramTypes) {
        Method[] methods = type.getDeclaredMethods();
        for (Method method : methods) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class<?>[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == paramCount) {
                    boolean match = true;
                    for (int i = 0; i < paramCount; i++) {
                        if (parameterTypes[i] != paramTypes[i]) {
                            match = false;
                            break;
                        }
                    }
                    if (match) return method;
                }
            }
        }
        return null;
    }

    // The first character of the call-site name selects the kind of member handle to build.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site,
                                              String name, MethodType type, long key) {
        MethodHandle handle =
                null;
        Field field =
                null;

        Method method =
                null;
        char kind =
                name.charAt((0));
        try {
            if (kind == 'Æ' || kind == 'l' || kind == 'q' || kind == 'Î') {

                field = resolveField(key);

                Class owner = (field.getDeclaringClass());
                String fieldName = (field.getName());
                Class fieldType = (field.getType());
                if (kind == 'Æ')

                    handle = lookup.findGetter(owner, fieldName, fieldType);
                else if (kind == 'l')
                    handle = lookup.findSetter(owner, fieldName, fieldType);
                else if (kind == 'q')
                    handle = lookup.findStaticGetter(owner, fieldName, fieldType);
                else handle = lookup.findStaticSetter(owner, fieldName, fieldType);
            } else {
                method = resolveMethod(key);

                Class owner = (method.getDeclaringClass());
                String methodName = (method.getName());
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 'Ý')
                    handle = lookup.findVirtual(owner, methodName, methodType);
                else if (kind == 'å')
                    handle = lookup.findStatic(owner, methodName, methodType);
                else
                    handle = lookup.findSpecial(owner, methodName, methodType, owner);
            }
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (
                Exception e) {
            throw new RuntimeException(e.getClass
                    ().getName() + " : " + (field != null ? field.toString() : method != null ? method.toString() : " " +
                    "null " +
                    "") +
                    " : " + e.toString());
        }
    }

    private static Field findFieldInInterfaces(Class type, String name, Class fieldType) {
        Field res = findDeclaredField(type, name, fieldType);
        if (res != null)
            return res;


        Class[] interfaces
                = type.getInterfaces();
        if (interfaces != null)
            for (int i = 0; i < interfaces.length; i++) {
                res = findFieldInInterfaces(interfaces[i], name, fieldType);
                if (res != null)
                    return res;
            }
        return null;
    }

    private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
        try {


            MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long) args[args.length - 1]).longValue());
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private static Method resolveMethod(long key) {
        int index = decodeIndex(key);
        Method found = null;
        Object cached = cellCache[index];
        if (cached instanceof String) {
            String descriptor = (symbolTable[(index)]);
            int start = descriptor.indexOf('\b');
            Class cls = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));

            start++;
            int nameEnd = descriptor.indexOf('\b', start);
            String nam = descriptor.substring(start, nameEnd);
            // The entries after the name are the parameter types followed by the return type.
            int typeCount = -1;
            int position = nameEnd;
            do {
                typeCount++;
                position++;
            } while ((position = descriptor.indexOf('\b', position)) > -1);
            int paramCount = typeCount - 1;
            Class[] ptypes = new Class[paramCount];
            Class ret = null;
            int typeStart = nameEnd + 1;
            for (int i = 0; i < typeCount; i++) {
                int typeEnd = descriptor.indexOf('\b', typeStart);
                ret = resolveClass(Long.parseLong(descriptor.substring(typeStart, typeEnd), 36));
                if (i < paramCount)
                    ptypes[i] = ret;
                typeStart = typeEnd + 1;
            }


            Class nextc = cls;
            while (true) {
                if ((found = findDeclaredMethod
                        (nextc, nam, ret, paramCount, ptypes)) != null) {
                    cellCache[index] = found;
                    return found;
                }
                if ((nextc.getName
                        ()).equals("java.lang.Object")) break;
                if ((nextc = nextc.getSuperclass()) == null) {
                    resolveClass(275159418634616L);
                    break;
                }
            }
            nextc = cls;
            while (true) {
                Class[] ifaces = nextc.getInterfaces();
                if (ifaces != null) {
                    for (int i = 0; i < ifaces.length; i++) {
                        if ((found = findMethodInInterfaces(ifaces[i], nam, ret, paramCount, ptypes)) != null) {
                            cellCache[index] = found;
                            return found;
                        }
                    }
                }
                if ((nextc.getName
                        ()).equals("java.lang.Object")) break;
                if ((nextc = nextc.getSuperclass()) == null)
                    nextc = resolveClass(275159418634616L);
            }

            StringBuffer sb =
                    new StringBuffer();
            sb.append("NoSuchMethodException in ").append(cls.getName()).append(' ').append(ret.getName()).append(' ').append(nam).append('(');
            for (int i = 0; i < paramCount; ) {
                sb.append(ptypes[i].getName());
                if (++i < paramCount)
                    sb.append(", ");
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        } else
            found = (Method) cached;

        return found;
    }

    private static <T extends java.lang.Throwable> RuntimeException rethrow(java.lang.Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static java.lang.invoke.MethodHandle bootstrapMethodHandle() {
        app.linkage.WorkQueue.CallSiteLinkage linked = app.linkage.WorkQueue.CallSiteLinkage.cells.get(0);
        if (linked == null)
        try {
            linked = app.linkage.WorkQueue.CallSiteLinkage.keep(0, java.lang.invoke.MethodHandles.lookup().findStatic(app.linkage.WorkQueue.class, "", app.linkage.WorkQueue.bootstrapType()), null);
        } catch (java.lang.ReflectiveOperationException error) {
            linked = app.linkage.WorkQueue.CallSiteLinkage.keep(0, null, app.linkage.WorkQueue.CallSiteLinkage.failure(error));
        } catch (java.lang.LinkageError error) {
            linked = app.linkage.WorkQueue.CallSiteLinkage.keep(0, null, error);
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        java.lang.Class<?>[] parameters = new java.lang.Class<?>[5];
        parameters[0] = java.lang.invoke.MethodHandles.Lookup.class;
        parameters[1] = java.lang.invoke.MutableCallSite.class;
        parameters[2] = java.lang.String.class;
        parameters[3] = java.lang.invoke.MethodType.class;
        parameters[4] = java.lang.Object[].class;

        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameters);
    }

    private static java.lang.String decodeTitle(int first, long second) {
        app.linkage.WorkQueue.CallSiteLinkage linked = app.linkage.WorkQueue.CallSiteLinkage.cells.get(1);
        if (linked == null)
        try {
            linked = app.linkage.WorkQueue.CallSiteLinkage.keep(1, app.linkage.WorkQueue.CallSiteLinkage.site(app.linkage.WorkQueue.siteBootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", app.linkage.WorkQueue.decodeType()), null);
        } catch (java.lang.LinkageError error) {
            linked = app.linkage.WorkQueue.CallSiteLinkage.keep(1, null, error);
        }
        try {
            return (java.lang.String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch (java.lang.Throwable thrown) {
            throw app.linkage.WorkQueue.CallSiteLinkage.<java.lang.RuntimeException>pass(thrown);
        }
    }

    private static java.lang.invoke.MethodHandle siteBootstrapHandle() {
        app.linkage.WorkQueue.CallSiteLinkage linked = app.linkage.WorkQueue.CallSiteLinkage.cells.get(2);
        if (linked == null)
        try {

            linked = app.linkage.WorkQueue.CallSiteLinkage.keep(2, java.lang.invoke.MethodHandles.lookup().findStatic(app.linkage.WorkQueue.class, "", app.linkage.WorkQueue.siteBootstrapType()), null);
        } catch (java.lang.ReflectiveOperationException error) {
            linked = app.linkage.WorkQueue.CallSiteLinkage.keep(2, null, app.linkage.WorkQueue.CallSiteLinkage.failure(error));
        } catch (java.lang.LinkageError error) {
            linked = app.linkage.WorkQueue.CallSiteLinkage.keep(2, null, error);
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType siteBootstrapType() {
        java.lang.Class<?>[] parameters = new java.lang.Class<?>[3];
        parameters[0] = java.lang.invoke.MethodHandles.Lookup.class;
        parameters[1] = java.lang.String.class;
        parameters[2] = java.lang.invoke.MethodType.class;
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
    }

    private static java.lang.invoke.MethodType decodeType() {
        java.lang.Class<?>[] parameters = new java.lang.Class<?>[2];
        parameters[0] = java.lang.Integer.TYPE;
        parameters[1] = java.lang.Long.TYPE;
        return java.lang.invoke.MethodType.methodType(java.lang.String.class, parameters);
    }

    private static final class CallSiteLinkage {
        static final java.util.concurrent.atomic.AtomicReferenceArray<app.linkage.WorkQueue.CallSiteLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(3);
        final java.lang.Object value;
        final java.lang.LinkageError error;

        CallSiteLinkage(java.lang.Object value, java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static app.linkage.WorkQueue.CallSiteLinkage keep(int cell, java.lang.Object value, java.lang.LinkageError error) {
            app.linkage.WorkQueue.CallSiteLinkage.cells.compareAndSet(cell, null, new app.linkage.WorkQueue.CallSiteLinkage(value, error));
            return app.linkage.WorkQueue.CallSiteLinkage.cells.get(cell);
        }

        java.lang.Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static java.lang.Object constant(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... arguments) {
            try {
                if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)) {
                    throw new java.lang.BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (java.lang.Error error) {
                throw error;
            } catch (java.lang.Throwable thrown) {
                throw new java.lang.BootstrapMethodError((java.lang.Throwable) thrown);
            }
        }

        static java.lang.Object site(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... arguments) {
            try {
                java.lang.Object made = bootstrap.invokeWithArguments(arguments);
                if ((made instanceof java.lang.invoke.CallSite) != true) {
                    throw new java.lang.ClassCastException();
                }
                if (((java.lang.invoke.CallSite) made).getTarget().type().equals(arguments[2]) != true) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return made;
            } catch (java.lang.Error error) {
                throw error;
            } catch (java.lang.Throwable thrown) {
                throw new java.lang.BootstrapMethodError((java.lang.Throwable) thrown);
            }
        }

        static java.lang.LinkageError failure(java.lang.ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof java.lang.LinkageError) {
                return (java.lang.LinkageError) thrown.getCause();
            }
            java.lang.LinkageError error = new java.lang.IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof java.lang.IllegalAccessException) {
                error = new java.lang.IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof java.lang.NoSuchMethodException) {
                error = new java.lang.NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof java.lang.NoSuchFieldException) {
                error = new java.lang.NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? (java.lang.Throwable) thrown : thrown.getCause());
            return error;
        }

        static <T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    private static Field resolveField(long key) {
        int index = decodeIndex(key);
        Field found = null;
        Object cached = cellCache[index];
        if (cached instanceof String) {
            String descriptor = (symbolTable[(index)]);
            int start = descriptor.indexOf('\b');
            Class cls = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));

            start++;
            int nameEnd = descriptor.indexOf('\b', start);
            String nam = descriptor.substring(start, nameEnd);

            Class ret = resolveClass(Long.parseLong(descriptor.substring(++nameEnd), 36));

            Class nextc = cls;
            while ((found = findDeclaredField(nextc, nam, ret)) == null) {
                Class[] ifaces;
                if ((ifaces = nextc.getInterfaces()) != null) {
                    for (int i = 0; i < ifaces.length; i++) {
                        if ((found = findFieldInInterfaces(ifaces[i], nam, ret)) != null) {
                            cellCache[(index)] = found;
                            return found;
                        }
                    }
                }
                if ((nextc.getName()).equals("java.lang.Object")) {
                    StringBuffer buff =
                            new StringBuffer();
                    buff.append("NoSuchFieldException in ").append(cls.getName()).append(' ').append(ret.getName()).append(' ').append(nam);
                    throw new RuntimeException(buff.toString());
                }
                nextc = nextc.getSuperclass();
                if (nextc == null)
                    nextc = resolveClass(275159418634616L);
            }

            cellCache[(index)] = found;
            return found;
        } else
            found = (Field) cached;
        return found;
    }

    // Decodes the table entry selected by the key in place, using a six-value XOR mask derived from the key.
    private static int decodeIndex(long key) {
        int offset = 0, index = (int) (key >>> 44 + 2);
        if ((symbolTable[(index)]) != null)
            return index;
        if (!((cellCache[(index)]) instanceof String))
            return index;
        switch ((int) ((key >>> 40 + 2) & 63)) {
            case 0:
                offset = 12;
                break;
            case 1:
                offset = 8;
                break;
            case 2:
                offset = 13;
                break;
            case 3:
                offset = 42;
                break;
            case 4:
                offset = 24;
                break;
            case 5:
                offset = 5;
                break;
            case 6:
                offset = 33;
                break;
            case 7:
                offset = 49;
                break;
            case 8:
                offset = 6;
                break;
            case 9:
                offset = 21;
                break;
            case 10:
                offset = 7;
                break;
            case 11:
                offset = 1;
                break;
            case 12:
                offset = 3;
                break;
            case 13:
                offset = 50;
                break;
            case 14:
                offset = 60;
                break;
            case 15:
                offset = 14;
                break;
            case 16:
                offset = 4;
                break;
            case 17:
                offset = 38;
                break;
            case 18:
                offset = 44;
                break;
            case 19:
                offset = 45;
                break;
            case 20:
                offset = 0;
                break;
            case 21:
                offset = 57;
                break;
            case 22:
                offset = 62;
                break;
            case 23:
                offset = 9;
                break;
            case 24:
                offset = 18;
                break;
            case 25:
                offset = 32;
                break;
            case 26:
                offset = 10;
                break;
            case 27:
                offset = 56;
                break;
            case 28:
                offset = 51;
                break;
            case 29:
                offset = 28;
                break;
            case 30:
                offset = 19;
                break;
            case 31:
                offset = 37;
                break;
            case 32:
                offset = 53;
                break;
            case 33:
                offset = 40;
                break;
            case 34:
                offset = 11;
                break;
            case 35:
                offset = 48;
                break;
            case 36:
                offset = 23;
                break;
            case 37:
                offset = 16;
                break;
            case 38:
                offset = 54;
                break;
            case 39:
                offset = 15;
                break;
            case 40:
                offset = 29;
                break;
            case 41:
                offset = 27;
                break;
            case 42:
                offset = 59;
                break;
            case 43:
                offset = 39;
                break;
            case 44:
                offset = 63;
                break;
            case 45:
                offset = 46;
                break;
            case 46:
                offset = 47;
                break;
            case 47:
                offset = 20;
                break;
            case 48:
                offset = 34;
                break;
            case 49:
                offset = 31;
                break;
            case 50:
                offset = 17;
                break;
            case 51:
                offset = 52;
                break;
            case 52:
                offset = 25;
                break;
            case 53:
                offset = 43;
                break;
            case 54:
                offset = 26;
                break;
            case 55:
                offset = 2;
                break;
            case 56:
                offset = 61;
                break;
            case 57:
                offset = 41;
                break;
            case 58:
                offset = 30;
                break;
            case 59:
                offset = 55;
                break;
            case 60:
                offset = 58;
                break;
            case 61:
                offset = 35;
                break;
            case 62:
                offset = 22;
                break;
            case 63:
                offset = 36;
                break;
        }
        int[] mask = new int[6];
        for (int i = 0; i < 6; i++) {
            int value = ((int) ((key >>> 7 * (5 - i)) & 127L)) - offset;
            if (value < 0)
                value = 128 + value;
            mask[i] = value;
        }
        char[] chars = (((String) cellCache[(index)])).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int bits = mask[i % mask.length];
            if (bits == 0)
                break;
            chars[i] = (char) (chars[i] ^ bits);
        }

        symbolTable[(index)] = (new String(chars));

        return index;
    }

}
