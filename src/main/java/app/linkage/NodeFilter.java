package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReferenceArray;

class NodeFilter extends Filter<ToolbarSlot> {

    final Context2 context;

    ToolbarSlot match = null;

    @Override
    public ArrayList<Component2> filter(Component2 node) {
        if (!this.getType().isInstance(node)) {
            return null;
        }
        ArrayList<Component2> list = super.filter(node);
        try {
            if (list == null || this.match == null) {
                return list;
            }
            if (!this.match.equals(node)) {
                return list;
            }
            return new ArrayList<>(Arrays.asList(new TextLabel2[]{
                this.match.getStatusBar()
            }));
        } catch (RenderException ex) {
            throw checked(ex);
        }
    }

    @Override
    public boolean accepts(ToolbarSlot slot) {
        try {
            if (slot.getModel().getName().equals(callStringSite(10238, 289024078187657L))) {
                this.match = slot;
                return true;
            }
            return false;
        } catch (RenderException ex) {
            throw checked(ex);
        }
    }

    NodeFilter(Context2 context, Class type) {
        super(type);
        this.context = context;
    }

    private static CallSite linkCallSite(Lookup lookup, String stackHash, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, stackHash, type), type));
            return site;
        } catch (Exception ex) {
            throw new RuntimeException("" + " : " + stackHash + " : " + type.toString(), ex);
        }
    }

    private static final Object[] cache = new Object[5];

    private static final String[] names;

    static {
        names = new String[5];
        initTables();
    }

    private static void initTables() {
        cache[0] = "";
        cache[1] = Integer.TYPE;
        names[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    private static Object invokeLinked(Lookup lookup, MutableCallSite site, String stackHash, MethodType type, Object[] args) {
        try {
            MethodHandle handle = resolveHandle(lookup, site, stackHash, type, (long) args[args.length - 1]);
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    private static MethodHandle resolveHandle(Lookup lookup, MutableCallSite site, String stackHash, MethodType type, long value) {
        char kind = stackHash.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (kind == 120 || kind == 85 || kind == 196 || kind == 194) {
                field = resolveField(value);
                Class owner = field.getDeclaringClass();
                String name = field.getName();
                Class valueType = field.getType();
                if (kind == 120) {
                    handle = lookup.findGetter(owner, name, valueType);
                } else if (kind == 85) {
                    handle = lookup.findSetter(owner, name, valueType);
                } else if (kind == 196) {
                    handle = lookup.findStaticGetter(owner, name, valueType);
                } else {
                    handle = lookup.findStaticSetter(owner, name, valueType);
                }
            } else {
                method = resolveMethod(value);
                Class owner = method.getDeclaringClass();
                String name = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 99) {
                    handle = lookup.findVirtual(owner, name, methodType);
                } else if (kind == 239) {
                    handle = lookup.findStatic(owner, name, methodType);
                } else {
                    handle = lookup.findSpecial(owner, name, methodType, owner);
                }
            }
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, Long.TYPE);
        } catch (Exception ex) {
            StringBuilder message = new StringBuilder();
            message.append(ex.getClass().getName()).append(" : ").append(field != null
                    ? field.toString()
                    : (method != null ? method.toString() : " null ")).append(" : ").append(ex.toString());
            throw new RuntimeException(message.toString());
        }
    }

    private static Field findField(Class type, String name, Class valueType) {
        Field field = findDeclaredField(type, name, valueType);
        if (field != null) {
            return field;
        }
        Class[] interfaces = type.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field found = findField(interfaces[i], name, valueType);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Method findDeclaredMethod(Class type, String name, Class returnType, int paramCount, Class[] paramTypes) {
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == paramCount) {
                    int i = 0;
                    while (true) {
                        if (i >= paramCount) {
                            return method;
                        }
                        if (parameterTypes[i] != paramTypes[i]) {
                            break;
                        }
                        i++;
                    }
                }
            }
        }
        return null;
    }

    private static Method findMethodInInterfaces(Class type, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method method = findDeclaredMethod(type, name, returnType, paramCount, paramTypes);
        if (method != null) {
            return method;
        }
        Class[] interfaces = type.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Method found = findMethodInInterfaces(interfaces[i], name, returnType, paramCount, paramTypes);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Field findDeclaredField(Class type, String name, Class valueType) {
        for (Field field : type.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == valueType) {
                return field;
            }
        }
        return null;
    }

    // Packed entry: owner class id, name and field type, separated by '\b'; ids are base-36 slot values.
    private static Field resolveField(long value) {
        int index = decodeSlot(value);
        Object entry = cache[index];
        if (entry instanceof String) {
            String packed = names[index];
            int p0 = packed.indexOf('\u0008');
            Class owner = resolveClass(Long.parseLong(packed.substring(0, p0), 36));
            int p1 = packed.indexOf('\u0008', p0 + 1);
            String name = packed.substring(p0 + 1, p1);
            Class<?> valueType = resolveClass(Long.parseLong(packed.substring(p1 + 1), 36));
            Class current = owner;
            while (true) {
                Field field = findDeclaredField(current, name, valueType);
                if (field != null) {
                    cache[index] = field;
                    return field;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        field = findField(interfaces[i], name, valueType);
                        if (field != null) {
                            cache[index] = field;
                            return field;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("NoSuchFieldException in ").
                            append(owner.getName()).
                            append(' ').
                            append(valueType.getName()).
                            append(' ').
                            append(name);
                    throw new RuntimeException(buffer.toString());
                }
                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(259040576096645L);
                }
            }
        }
        return (Field) entry;
    }

    // Packed entry: owner class id, name, parameter type ids and finally the return type id, separated by '\b'.
    private static Method resolveMethod(long value) {
        int index = decodeSlot(value);
        Object entry = cache[index];
        if (entry instanceof String) {
            String packed = names[index];
            int p0 = packed.indexOf('\u0008');
            Class owner = resolveClass(Long.parseLong(packed.substring(0, p0), 36));
            int p1 = packed.indexOf('\u0008', p0 + 1);
            String name = packed.substring(p0 + 1, p1);
            int parts = -1;
            int position = p1;
            do {
                ++parts;
                ++position;
            } while ((position = packed.indexOf('\u0008', position)) > -1);
            Class[] paramTypes = new Class[parts - 1];
            Class returnType = null;
            int cursor = p1 + 1;
            for (int i = 0; i < parts; i++) {
                int dot = packed.indexOf('\u0008', cursor);
                returnType = resolveClass(Long.parseLong(packed.substring(cursor, dot), 36));
                if (i < paramTypes.length) {
                    paramTypes[i] = returnType;
                }
                cursor = dot + 1;
            }
            Class current = owner;
            while (true) {
                Method method = findDeclaredMethod(current, name, returnType, paramTypes.length, paramTypes);
                if (method != null) {
                    cache[index] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((current = current.getSuperclass()) == null) {
                    resolveClass(259040576096645L);
                    break;
                }
            }
            Class searched = owner;
            while (true) {
                Class[] interfaces;
                if ((interfaces = searched.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method method = findMethodInInterfaces(interfaces[i], name, returnType, paramTypes.length, paramTypes);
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
                    searched = resolveClass(259040576096645L);
                }
            }
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").
                    append(owner.getName()).
                    append(' ').
                    append(returnType.getName()).
                    append(' ').
                    append(name).
                    append('(');
            for (int i = 0; i < paramTypes.length; i++) {
                buffer.append(paramTypes[i].getName());
                if (i + 1 < paramTypes.length) {
                    buffer.append(", ");
                }
            }
            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        }
        return (Method) entry;
    }

    // Decodes the encoded string of the slot named by the value once, caching it in names.
    private static int decodeSlot(long value) {
        int index = (int) (value >>> 46);
        if (names[index] != null) {
            return index;
        }
        Object entry = cache[index];
        if (!(entry instanceof String)) {
            return index;
        }
        int shift;
        switch ((int) (value >>> 42 & 0x3fL)) {
            case 0:
                shift = 41;
                break;
            case 1:
                shift = 22;
                break;
            case 2:
                shift = 15;
                break;
            case 3:
                shift = 30;
                break;
            case 4:
                shift = 55;
                break;
            case 5:
                shift = 27;
                break;
            case 6:
                shift = 49;
                break;
            case 7:
                shift = 42;
                break;
            case 8:
                shift = 25;
                break;
            case 9:
                shift = 13;
                break;
            case 10:
                shift = 60;
                break;
            case 11:
                shift = 7;
                break;
            case 12:
                shift = 38;
                break;
            case 13:
                shift = 28;
                break;
            case 14:
                shift = 53;
                break;
            case 15:
                shift = 24;
                break;
            case 16:
                shift = 40;
                break;
            case 17:
                shift = 19;
                break;
            case 18:
                shift = 32;
                break;
            case 19:
                shift = 0;
                break;
            case 20:
                shift = 44;
                break;
            case 21:
                shift = 58;
                break;
            case 22:
                shift = 9;
                break;
            case 23:
                shift = 6;
                break;
            case 24:
                shift = 10;
                break;
            case 25:
                shift = 21;
                break;
            case 26:
                shift = 47;
                break;
            case 27:
                shift = 52;
                break;
            case 28:
                shift = 62;
                break;
            case 29:
                shift = 43;
                break;
            case 30:
                shift = 54;
                break;
            case 31:
                shift = 48;
                break;
            case 32:
                shift = 23;
                break;
            case 33:
                shift = 34;
                break;
            case 34:
                shift = 18;
                break;
            case 35:
                shift = 61;
                break;
            case 36:
                shift = 14;
                break;
            case 37:
                shift = 39;
                break;
            case 38:
                shift = 59;
                break;
            case 39:
                shift = 11;
                break;
            case 40:
                shift = 56;
                break;
            case 41:
                shift = 5;
                break;
            case 42:
                shift = 45;
                break;
            case 43:
                shift = 29;
                break;
            case 44:
                shift = 17;
                break;
            case 45:
                shift = 31;
                break;
            case 46:
                shift = 46;
                break;
            case 47:
                shift = 26;
                break;
            case 48:
                shift = 50;
                break;
            case 49:
                shift = 12;
                break;
            case 50:
                shift = 35;
                break;
            case 51:
                shift = 20;
                break;
            case 52:
                shift = 16;
                break;
            case 53:
                shift = 33;
                break;
            case 54:
                shift = 63;
                break;
            case 55:
                shift = 2;
                break;
            case 56:
                shift = 8;
                break;
            case 57:
                shift = 1;
                break;
            case 58:
                shift = 4;
                break;
            case 59:
                shift = 51;
                break;
            case 60:
                shift = 57;
                break;
            case 61:
                shift = 3;
                break;
            case 62:
                shift = 37;
                break;
            default:
                shift = 36;
                break;
        }
        int[] mask = new int[6];
        for (int i = 0; i < 6; i++) {
            int part = (int) (value >>> 7 * (5 - i) & 0x7fL) - shift;
            if (part < 0) {
                part += 128;
            }
            mask[i] = part;
        }
        char[] chars = ((String) entry).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int part = mask[i % mask.length];
            if (part == 0) {
                break;
            }
            chars[i] ^= part;
        }
        names[index] = new String(chars);
        return index;
    }

    private static Class resolveClass(long value) {
        int index = decodeSlot(value);
        Object entry = cache[index];
        Class type;
        try {
            if (entry instanceof String) {
                type = Class.forName(names[index]);
                cache[index] = type;
                return type;
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        type = (Class) entry;
        return type;
    }

    private static RenderException checked(RenderException ex) {
        return ex;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static final class LinkCell {

        static final AtomicReferenceArray<NodeFilter.LinkCell> cells = new AtomicReferenceArray<>(3);

        final Object value;

        final LinkageError error;

        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static NodeFilter.LinkCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new NodeFilter.LinkCell(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException ref) {
            if (ref.getCause() instanceof LinkageError) {
                return (LinkageError) ref.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ref.getMessage());
            if (ref instanceof IllegalAccessException) {
                error = new IllegalAccessError(ref.getMessage());
            }
            if (ref instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ref.getMessage());
            }
            if (ref instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ref.getMessage());
            }
            error.initCause(ref.getCause() == null ? ref : ref.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable th) throws T {
            throw (T) th;
        }
    }

    private static MethodHandle bootstrapHandle() {
        NodeFilter.LinkCell c = LinkCell.cells.get(0);
        if (c == null) {
            try {
                c = LinkCell.keep(0, MethodHandles.lookup().findStatic(NodeFilter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException ref) {
                c = LinkCell.keep(0, null, LinkCell.failure(ref));
            } catch (LinkageError error) {
                c = LinkCell.keep(0, null, error);
            }
        }
        return (MethodHandle) c.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{
            Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class
        };
        return MethodType.methodType(Object.class, parameters);
    }

    private static String callStringSite(int vmIndex, long value) {
        NodeFilter.LinkCell c = LinkCell.cells.get(1);
        if (c == null) {
            try {
                c = LinkCell.keep(1, LinkCell.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                c = LinkCell.keep(1, null, error);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(vmIndex, value);
        } catch (Throwable th) {
            throw LinkCell.pass(th);
        }
    }

    private static MethodHandle stringBootstrapHandle() {
        NodeFilter.LinkCell c = LinkCell.cells.get(2);
        if (c == null) {
            try {
                c = LinkCell.keep(2, MethodHandles.lookup().findStatic(NodeFilter.class, "", stringBootstrapType()), null);
            } catch (ReflectiveOperationException ref) {
                c = LinkCell.keep(2, null, LinkCell.failure(ref));
            } catch (LinkageError error) {
                c = LinkCell.keep(2, null, error);
            }
        }
        return (MethodHandle) c.get();
    }

    private static MethodType stringBootstrapType() {
        Class<?>[] parameters = new Class[]{
            Lookup.class, String.class, MethodType.class
        };
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType stringSiteType() {
        Class<?>[] parameters = new Class[]{
            Integer.TYPE, Long.TYPE
        };
        return MethodType.methodType(String.class, parameters);
    }
}
