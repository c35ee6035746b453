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

public class ReflectBridge6 extends BaseHook {
    private static final String[] names;
    private static final Object[] cache;

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    public final BooleanSetting dispatcher;

    private static void initTables() {
        cache[0] = "";
        cache[1] = Integer.TYPE;
        names[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    private static Object linkCallSite(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
        try {
            MethodHandle handle = createHandle(lookup, site, name, type, (Long) args[args.length - 1]);
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    private static Field findFieldInHierarchy(Class clazz, String name, Class type) {
        Field f;
        if ((f = findDeclaredField(clazz, name, type)) != null) return f;
        Class[] ifaces = clazz.getInterfaces();
        if (ifaces != null) for (int i = 0; i < ifaces.length; i++) {
            if ((f = findFieldInHierarchy(ifaces[i], name, type)) != null) return f;
        }
        return null;
    }

    private static MethodHandle linkHandle() {
        final LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) try {
            return (MethodHandle) LinkageCell.keep(2, MethodHandles.lookup().findStatic(ReflectBridge6.class, "", linkType()), null).get();
        } catch (ReflectiveOperationException reflectiveOperationException) {
            return (MethodHandle) LinkageCell.keep(2, null, LinkageCell.failure(reflectiveOperationException)).get();
        } catch (LinkageError linkageError) {
            return (MethodHandle) LinkageCell.keep(2, null, linkageError).get();
        }
        return (MethodHandle) cell.get();
    }

    private static Class resolveClass(long code) {
        final int index = decodeString(code);
        final Object entry = cache[index];
        try {
            if (entry instanceof String) return (Class) (cache[index] = Class.forName(names[index]));
        } catch (Exception exception) {
            throw new RuntimeException(exception.toString());
        }
        return (Class) entry;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static Field findDeclaredField(Class clazz, String name, Class type) {
        Field[] declaredFields = clazz.getDeclaredFields();
        for (Field f : declaredFields) if (f.getName().equals(name) && f.getType() == type) return f;
        return null;
    }

    private static Method findMethodInHierarchy(Class clazz, String name, Class returnType, int argCount, Class[] argTypes) {
        Method m;
        if ((m = findDeclaredMethod(clazz, name, returnType, argCount, argTypes)) != null) return m;
        Class[] ifaces = clazz.getInterfaces();
        if (ifaces != null) for (int i = 0; i < ifaces.length; i++) {
            if ((m = findMethodInHierarchy(ifaces[i], name, returnType, argCount, argTypes)) != null) return m;
        }
        return null;
    }

    private static MethodType linkType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
    }

    private static Field resolveField(long code) {
        final int index = decodeString(code);
        final Object entry = cache[index];
        if (!(entry instanceof String)) return (Field) entry;
        // spec layout: owner class code, field name, field type code, separated by '\b'
        final String spec = names[index];
        int mark = spec.indexOf('\b');
        final Class owner = resolveClass(Long.parseLong(spec.substring(0, mark), 36));
        int mark2 = spec.indexOf('\b', ++mark);
        final String name = spec.substring(mark, mark2);
        final Class type = resolveClass(Long.parseLong(spec.substring(mark2 + 1), 36));
        Class declaring = owner;
        do {
            Field f = findDeclaredField(declaring, name, type);
            if (f != null) return (Field) (cache[index] = f);
            Class[] ifaces = declaring.getInterfaces();
            if (ifaces != null) for (int i = 0; i < ifaces.length; i++) {
                Field hit = findFieldInHierarchy(ifaces[i], name, type);
                if (hit != null) return (Field) (cache[index] = hit);
            }
            if (declaring.getName().equals("java.lang.Object")) break;
            declaring = declaring.getSuperclass();
            if (declaring == null) declaring = resolveClass(262650252202675L);
        } while (true);
        final StringBuffer sb = new StringBuffer();
        sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
        throw new RuntimeException(sb.toString());
    }

    // Unmasks the table entry selected by the top bits of the code and caches the result in names.
    private static int decodeString(long code) {
        int index = (int) (code >>> 46);
        if (names[index] != null) return index;
        final Object entry = cache[index];
        if (!(entry instanceof String)) return index;
        int modifier;
        switch ((int) ((code >>> 42) & 0x3FL)) {
            case 0:
                modifier = 5;
                break;
            case 1:
                modifier = 8;
                break;
            case 2:
                modifier = 41;
                break;
            case 3:
                modifier = 25;
                break;
            case 4:
                modifier = 53;
                break;
            case 5:
                modifier = 35;
                break;
            case 6:
                modifier = 19;
                break;
            case 7:
                modifier = 49;
                break;
            case 8:
                modifier = 17;
                break;
            case 9:
                modifier = 45;
                break;
            case 10:
                modifier = 61;
                break;
            case 11:
                modifier = 10;
                break;
            case 12:
                modifier = 32;
                break;
            case 13:
                modifier = 21;
                break;
            case 14:
                modifier = 20;
                break;
            case 15:
                modifier = 44;
                break;
            case 16:
                modifier = 33;
                break;
            case 17:
                modifier = 23;
                break;
            case 18:
                modifier = 43;
                break;
            case 19:
                modifier = 46;
                break;
            case 20:
                modifier = 54;
                break;
            case 21:
                modifier = 3;
                break;
            case 22:
                modifier = 16;
                break;
            case 23:
                modifier = 62;
                break;
            case 24:
                modifier = 13;
                break;
            case 25:
                modifier = 26;
                break;
            case 26:
                modifier = 59;
                break;
            case 27:
                modifier = 24;
                break;
            case 28:
                modifier = 57;
                break;
            case 29:
                modifier = 55;
                break;
            case 30:
                modifier = 48;
                break;
            case 31:
                modifier = 63;
                break;
            case 32:
                modifier = 1;
                break;
            case 33:
                modifier = 47;
                break;
            case 34:
                modifier = 52;
                break;
            case 35:
                modifier = 22;
                break;
            case 36:
                modifier = 14;
                break;
            case 37:
                modifier = 51;
                break;
            case 38:
                modifier = 50;
                break;
            case 39:
                modifier = 37;
                break;
            case 40:
                modifier = 2;
                break;
            case 41:
                modifier = 29;
                break;
            case 42:
                modifier = 18;
                break;
            case 43:
                modifier = 36;
                break;
            case 44:
                modifier = 15;
                break;
            case 45:
                modifier = 42;
                break;
            case 46:
                modifier = 0;
                break;
            case 47:
                modifier = 58;
                break;
            case 48:
                modifier = 27;
                break;
            case 49:
                modifier = 30;
                break;
            case 50:
                modifier = 28;
                break;
            case 51:
                modifier = 38;
                break;
            case 52:
                modifier = 31;
                break;
            case 53:
                modifier = 39;
                break;
            case 54:
                modifier = 40;
                break;
            case 55:
                modifier = 11;
                break;
            case 56:
                modifier = 9;
                break;
            case 57:
                modifier = 60;
                break;
            case 58:
                modifier = 34;
                break;
            case 59:
                modifier = 56;
                break;
            case 60:
                modifier = 4;
                break;
            case 61:
                modifier = 12;
                break;
            case 62:
                modifier = 6;
                break;
            default:
                modifier = 7;
        }
        final int[] keys = new int[6];
        for (int i = 0; i < 6; i++) {
            int shift = (int) ((code >>> (7 * (5 - i))) & 0x7FL);
            shift -= modifier;
            if (shift < 0) shift += 128;
            keys[i] = shift;
        }
        char[] chars = ((String) entry).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int k = keys[i % keys.length];
            if (k == 0) break;
            chars[i] = (char) (chars[i] ^ k);
        }
        names[index] = new String(chars);
        return index;
    }

    private static Method findDeclaredMethod(Class clazz, String name, Class returnType, int argCount, Class[] argTypes) {
        Method[] methods = clazz.getDeclaredMethods();
        classLoop:
        for (Method m : methods) if (m.getName().equals(name) && m.getReturnType() == returnType) {
            Class[] params = m.getParameterTypes();
            if (params.length != argCount) continue;
            for (int i = 0; i < argCount; i++) {
                if (params[i] == argTypes[i]) continue;
                continue classLoop;
            }
            return m;
        }
        return null;
    }

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            MethodHandle linker = linkHandle().asCollector(Object[].class, type.parameterCount());
            linker = MethodHandles.insertArguments(linker, 0, lookup, site, name, type);
            site.setTarget(MethodHandles.explicitCastArguments(linker, type));
        } catch (Exception exception) {
            StringBuilder sb = new StringBuilder();
            sb.append("").append(" : ").append(name).append(" : ").append(type.toString());
            throw new RuntimeException(sb.toString(), exception);
        }
        return site;
    }

    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long code) {
        // The first character of the call-site name selects the kind of member access.
        char opcode = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (opcode == 'c' || opcode == '\u00f4' || opcode == '\u00de' || opcode == '\u00e1') {
                field = resolveField(code);
                Class owner = field.getDeclaringClass();
                String fieldName = field.getName();
                Class fieldType = field.getType();
                if (opcode == 'c') handle = lookup.findGetter(owner, fieldName, fieldType);
                else if (opcode == '\u00f4') handle = lookup.findSetter(owner, fieldName, fieldType);
                else if (opcode == '\u00de') handle = lookup.findStaticGetter(owner, fieldName, fieldType);
                else handle = lookup.findStaticSetter(owner, fieldName, fieldType);
            } else {
                method = resolveMethod(code);
                Class owner = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (opcode == '\u00e6') handle = lookup.findVirtual(owner, methodName, methodType);
                else if (opcode == '\u00a2') handle = lookup.findStatic(owner, methodName, methodType);
                else handle = lookup.findSpecial(owner, methodName, methodType, owner);
            }
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[]{Long.TYPE});
        } catch (Exception exception) {
            final StringBuilder sb = new StringBuilder();
            sb.append(exception.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(exception.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    private static Method resolveMethod(long code) {
        final int index = decodeString(code);
        final Object entry = cache[index];
        if (!(entry instanceof String)) return (Method) entry;
        // spec layout: owner class code, method name, parameter type codes, return type code, separated by '\b'
        final String spec = names[index];
        int mark = spec.indexOf('\b');
        final Class owner = resolveClass(Long.parseLong(spec.substring(0, mark), 36));
        int mark2 = spec.indexOf('\b', ++mark);
        final String name = spec.substring(mark, mark2);
        int count = -1;
        int mark3 = mark2;
        do {
            count++;
            mark3++;
        } while ((mark3 = spec.indexOf('\b', mark3)) > -1);
        final Class[] argTypes = new Class[count - 1];
        final int argCount = argTypes.length;
        Class[] ifaces;
        Class returnType = null;
        int i = 0;
        mark = mark2 + 1;
        for (; i < count; i++) {
            mark2 = spec.indexOf('\b', mark);
            returnType = resolveClass(Long.parseLong(spec.substring(mark, mark2), 36));
            if (i < argTypes.length) argTypes[i] = returnType;
            mark = mark2 + 1;
        }
        Class declaring = owner;
        do {
            Method m = findDeclaredMethod(declaring, name, returnType, argCount, argTypes);
            if (m != null) return (Method) (cache[index] = m);
            if (declaring.getName().equals("java.lang.Object")) break;
            declaring = declaring.getSuperclass();
            if (declaring == null) {
                resolveClass(262650252202675L);
                break;
            }
        } while (true);
        declaring = owner;
        do {
            if ((ifaces = declaring.getInterfaces()) != null) for (int i2 = 0; i2 < ifaces.length; i2++) {
                Method hit = findMethodInHierarchy(ifaces[i2], name, returnType, argCount, argTypes);
                if (hit != null) return (Method) (cache[index] = hit);
            }
            if (declaring.getName().equals("java.lang.Object")) break;
            declaring = declaring.getSuperclass();
            if (declaring != null) continue;
            declaring = resolveClass(262650252202675L);
        } while (true);
        final StringBuffer sb = new StringBuffer();
        sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
        int i3 = 0;
        while (i3 < argCount) {
            sb.append(argTypes[i3].getName());
            if (++i3 < argCount) sb.append(", ");
        }
        sb.append(')');
        throw new RuntimeException(sb.toString());
    }

    static {
        names = new String[5];
        cache = new Object[5];
        initTables();
    }

    private static String stringSite(int id, long lookupCode) {
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) try {
            cell = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
        } catch (LinkageError linkageError) {
            cell = LinkageCell.keep(0, null, linkageError);
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, lookupCode);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static String stringSiteAlt(int id, long lookupCode) {
        LinkageCell cell = LinkageCell.cells.get(3);
        if (cell == null) try {
            cell = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
        } catch (LinkageError linkageError) {
            cell = LinkageCell.keep(3, null, linkageError);
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, lookupCode);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static MethodType stringType() {
        return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
    }

    private static MethodHandle bootstrapHandle() {
        final LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) try {
            return (MethodHandle) LinkageCell.keep(1, MethodHandles.lookup().findStatic(ReflectBridge6.class, "", bootstrapType()), null).get();
        } catch (ReflectiveOperationException reflectiveOperationException) {
            return (MethodHandle) LinkageCell.keep(1, null, LinkageCell.failure(reflectiveOperationException)).get();
        } catch (LinkageError linkageError) {
            return (MethodHandle) LinkageCell.keep(1, null, linkageError).get();
        }
        return (MethodHandle) cell.get();
    }

    private static final class LinkageCell {
        final Object value;
        final LinkageError error;

        static LinkageCell keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new LinkageCell(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(4);

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Object site(MethodHandle target, Object... args) {
            try {
                Object site = target.invokeWithArguments(args);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                MethodType type = ((CallSite) site).getTarget().type();
                if (!type.equals(args[2])) throw new WrongMethodTypeException();
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle target, Object... args) {
            try {
                if (target.type().parameterCount() < 2 || target.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                Object value = target.invokeWithArguments(args);
                return MethodHandles.identity((Class) args[2]).invoke(value);
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError cause = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) cause = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) cause = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) cause = new NoSuchFieldError(e.getMessage());
            cause.initCause(e.getCause() == null ? e : e.getCause());
            return cause;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    public ReflectBridge6() {
        super(Constants.cs(4720), Defaults.tertiary, Constants.cs(4721), ItemLayout.class);
        dispatcher = BooleanSetting.create(this, stringSite(4722, 335785255175459L), false);
        setLabel(stringSiteAlt(4723, 335785255175459L));
        addSettings(dispatcher);
    }
}
