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

public class Button extends ClickableWidget {
    private Gradient animator = new Gradient(0.15, Palette.ACCENT, Palette.BASE);

    @Override
    public void onMouseEnter() {
        try {
            if (!isAvailable()) {
                animator.reset();
            }
        } catch (RenderException exception) {
            throw passThrough(exception);
        }
        super.onMouseEnter();
    }

    @Override
    public void onMouseLeave() {
        animator.reset();
        super.onMouseLeave();
    }

    @Override
    public void update() {
    }

    @Override
    public double getPreferredWidth() {
        return 110;
    }

    @Override
    public double getPreferredHeight() {
        return 20;
    }

    @Override
    public void paint() {
        RenderUtils.drawRectOutlineDefault(getX() + 5, getY() + 2.5, getWidth() - 10, getHeight() - 5, animator.getColor());
        RenderUtils.drawRectOutlineDefault(getX() + 5 + 0.5, getY() + 2.5 + 0.5, getWidth() - 10 - 1, getHeight() - 1 - 5, Palette.OUTLINE);
        RenderUtils.drawTextDouble(decodeText(7729, 335081684720148L), getX() + getWidth() / 2, getY() + getHeight() / 2, 6, 6, Palette.TEXT);
    }

    private static Class loadClass(long param) {
        int key = decodeString(param);
        Object entry = here[key];
        Class resolved;
        try {
            if (entry instanceof String) {
                resolved = Class.forName(cls[key]);
                here[key] = resolved;
                return resolved;
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        resolved = (Class) entry;
        return resolved;
    }

    private static Method resolveMethod(long param) {
        int slot = decodeString(param);
        Object entry = here[slot];
        if (entry instanceof String) {
            String slotName = cls[slot];
            int last = slotName.indexOf(8);
            String className = slotName.substring(0, last);
            Class target = loadClass(Long.parseLong(className, 36));
            int delimiter = last + 1;
            int start = slotName.indexOf(8, delimiter);
            String key = slotName.substring(delimiter, start);
            // every remaining separator closes one type; the last of them is the return type
            int j = -1;
            int scan = start;
            do {
                ++j;
                ++scan;
            } while ((scan = slotName.indexOf(8, scan)) > -1);
            Class[] paramList = new Class[j - 1];
            int end;
            Class extracted = null;
            int index = start + 1;
            for (delimiter = 0; delimiter < j; ++delimiter) {
                end = slotName.indexOf(8, index);
                extracted = loadClass(Long.parseLong(slotName.substring(index, end), 36));
                if (delimiter < paramList.length) {
                    paramList[delimiter] = extracted;
                }
                index = end + 1;
            }
            Class check = target;
            while (true) {
                Method match = findDeclaredMethod(check, key, extracted, paramList.length, paramList);
                if (match != null) {
                    here[slot] = match;
                    return match;
                }
                if (check.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((check = check.getSuperclass()) == null) {
                    loadClass(219782593739847L);
                    break;
                }
            }
            Class takeEvent = target;
            while (true) {
                Class[] name = takeEvent.getInterfaces();
                if (name != null) {
                    for (int k = 0; k < name.length; ++k) {
                        Method method = findMethodInHierarchy(name[k], key, extracted, paramList.length, paramList);
                        if (method != null) {
                            here[slot] = method;
                            return method;
                        }
                    }
                }
                if (takeEvent.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((takeEvent = takeEvent.getSuperclass()) == null) {
                    takeEvent = loadClass(219782593739847L);
                }
            }
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException").append(" in ").append(target.getName()).append(' ').append(extracted.getName()).append(' ').append(key).append('(');
            int counter = 0;
            while (counter < paramList.length) {
                buffer.append(paramList[counter].getName());
                if (++counter < paramList.length) {
                    buffer.append(", ");
                }
            }
            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        }
        return (Method) entry;
    }

    private static Field resolveField(long param) {
        int slot = decodeString(param);
        Object entry = here[slot];
        if (entry instanceof String) {
            String slotName = cls[slot];
            int last = slotName.indexOf(8);
            String className = slotName.substring(0, last);
            Class target = loadClass(Long.parseLong(className, 36));
            int delimiter = last + 1;
            last = slotName.indexOf(8, delimiter);
            String key = slotName.substring(delimiter, last);
            Class extracted = loadClass(Long.parseLong(slotName.substring(last + 1), 36));
            Class check = target;
            while (true) {
                Field match = findDeclaredField(check, key, extracted);
                if (match != null) {
                    here[slot] = match;
                    return match;
                }
                Class[] name = check.getInterfaces();
                if (name != null) {
                    for (int j = 0; j < name.length; ++j) {
                        Field field = findFieldInHierarchy(name[j], key, extracted);
                        if (field != null) {
                            here[slot] = field;
                            return field;
                        }
                    }
                }
                if (check.getName().equals("java.lang.Object")) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("NoSuchFieldException").append(" in ").append(target.getName()).append(' ').append(extracted.getName()).append(' ').append(key);
                    throw new RuntimeException(buffer.toString());
                }
                check = check.getSuperclass();
                if (check == null) {
                    check = loadClass(219782593739847L);
                }
            }
        }
        return (Field) entry;
    }

    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite call, String name, MethodType type, long param) {
        char createMethodHandle = name.charAt(0);
        Field dimensions = null;
        Method method = null;
        try {
            MethodHandle e;
            if (createMethodHandle == 241 || createMethodHandle == 250 || createMethodHandle == 114 || createMethodHandle == 196) {
                dimensions = resolveField(param);
                Class outer = dimensions.getDeclaringClass();
                String inner = dimensions.getName();
                Class last = dimensions.getType();
                if (createMethodHandle == 241) {
                    e = lookup.findGetter(outer, inner, last);
                } else if (createMethodHandle == 250) {
                    e = lookup.findSetter(outer, inner, last);
                } else if (createMethodHandle == 114) {
                    e = lookup.findStaticGetter(outer, inner, last);
                } else {
                    e = lookup.findStaticSetter(outer, inner, last);
                }
            } else {
                method = resolveMethod(param);
                Object owner = method.getDeclaringClass();
                String slot = method.getName();
                MethodType decoded = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (createMethodHandle == 69) {
                    e = lookup.findVirtual((Class) owner, slot, decoded);
                } else if (createMethodHandle == 226) {
                    e = lookup.findStatic((Class) owner, slot, decoded);
                } else {
                    e = lookup.findSpecial((Class) owner, slot, decoded, (Class) owner);
                }
            }
            return MethodHandles.dropArguments(e, type.parameterCount() - 1, new Class[]{Long.TYPE});
        } catch (Exception e) {
            StringBuilder b = new StringBuilder();
            b.append(e.getClass().getName()).append(" : ").append(dimensions != null ? dimensions.toString() : method != null ? method.toString() : " null ").append(" : ").append(e.toString());
            throw new RuntimeException(b.toString());
        }
    }

    private static String decodeText(int tag, long addr) {
        LinkageCell site = LinkageCell.cells.get(1);
        if (site == null) {
            try {
                site = LinkageCell.keep(1, LinkageCell.site(textHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError failure) {
                site = LinkageCell.keep(1, null, failure);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(tag, addr);
        } catch (Throwable failure) {
            throw LinkageCell.pass(failure);
        }
    }

    private static MethodHandle textHandle() {
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(2, MethodHandles.lookup().findStatic(Button.class, "", textSiteType()), null);
            } catch (ReflectiveOperationException failure) {
                cell = LinkageCell.keep(2, null, LinkageCell.failure(failure));
            } catch (LinkageError failure) {
                cell = LinkageCell.keep(2, null, failure);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType textSiteType() {
        return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodHandle invokeHandle() {
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(0, MethodHandles.lookup().findStatic(Button.class, "", invokeType()), null);
            } catch (ReflectiveOperationException failure) {
                cell = LinkageCell.keep(0, null, LinkageCell.failure(failure));
            } catch (LinkageError failure) {
                cell = LinkageCell.keep(0, null, failure);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType invokeType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
    }

    private final static class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new LinkageCell(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle boot, Object... args) {
            try {
                Object result = boot.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error failure) {
                throw failure;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        static Object constant(MethodHandle boot, Object... args) {
            try {
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                MethodHandle factory = MethodHandles.identity((Class<?>) args[2]);
                return factory.invoke(boot.invokeWithArguments(args));
            } catch (Error failure) {
                throw failure;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError)
                return (LinkageError) failure.getCause();
            LinkageError wrapped = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException)
                wrapped = new IllegalAccessError(failure.getMessage());
            if (failure instanceof NoSuchMethodException)
                wrapped = new NoSuchMethodError(failure.getMessage());
            if (failure instanceof NoSuchFieldException)
                wrapped = new NoSuchFieldError(failure.getMessage());
            wrapped.initCause(failure.getCause() == null ? failure : failure.getCause());
            return wrapped;
        }

        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            throw (T) failure;
        }
    }

    private static MethodType textType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    // Decodes the slot's entry in place on first use and returns the slot index.
    private static int decodeString(long data) {
        int index = (int) (data >>> 46);
        if (cls[index] != null) return index;
        Object entry = here[index];
        if (!(entry instanceof String)) return index;
        int seed = 0;
        switch ((int) (data >>> 42 & span)) {
            case 0:
                seed = 50;
                break;
            case 1:
                seed = 17;
                break;
            case 2:
                seed = 35;
                break;
            case 3:
                seed = 60;
                break;
            case 4:
                seed = 33;
                break;
            case 5:
                seed = 4;
                break;
            case 6:
                seed = 12;
                break;
            case 7:
                seed = 31;
                break;
            case 8:
                seed = 44;
                break;
            case 9:
                seed = 14;
                break;
            case 10:
                seed = 47;
                break;
            case 11:
                seed = 5;
                break;
            case 12:
                seed = 13;
                break;
            case 13:
                seed = 58;
                break;
            case 14:
                seed = 19;
                break;
            case 15:
                seed = 2;
                break;
            case 16:
                seed = 49;
                break;
            case 17:
                seed = 16;
                break;
            case 18:
                seed = 55;
                break;
            case 19:
                seed = 15;
                break;
            case 20:
                seed = 8;
                break;
            case 21:
                seed = 6;
                break;
            case 22:
                seed = 53;
                break;
            case 23:
                seed = 61;
                break;
            case 24:
                seed = 27;
                break;
            case 25:
                seed = 38;
                break;
            case 26:
                seed = 0;
                break;
            case 27:
                seed = 26;
                break;
            case 28:
                seed = 51;
                break;
            case 29:
                seed = 11;
                break;
            case 30:
                seed = 63;
                break;
            case 31:
                seed = 32;
                break;
            case 32:
                seed = 20;
                break;
            case 33:
                seed = 54;
                break;
            case 34:
                seed = 24;
                break;
            case 35:
                seed = 37;
                break;
            case 36:
                seed = 48;
                break;
            case 37:
                seed = 56;
                break;
            case 38:
                seed = 41;
                break;
            case 39:
                seed = 46;
                break;
            case 40:
                seed = 52;
                break;
            case 41:
                seed = 10;
                break;
            case 42:
                seed = 3;
                break;
            case 43:
                seed = 45;
                break;
            case 44:
                seed = 25;
                break;
            case 45:
                seed = 34;
                break;
            case 46:
                seed = 39;
                break;
            case 47:
                seed = 57;
                break;
            case 48:
                seed = 18;
                break;
            case 49:
                seed = 36;
                break;
            case 50:
                seed = 21;
                break;
            case 51:
                seed = 9;
                break;
            case 52:
                seed = 42;
                break;
            case 53:
                seed = 22;
                break;
            case 54:
                seed = 43;
                break;
            case 55:
                seed = 7;
                break;
            case 56:
                seed = 30;
                break;
            case 57:
                seed = 1;
                break;
            case 58:
                seed = 62;
                break;
            case 59:
                seed = 29;
                break;
            case 60:
                seed = 23;
                break;
            case 61:
                seed = 59;
                break;
            case 62:
                seed = 40;
                break;
            default:
                seed = 28;
                break;
        }
        int n1 = seed;
        int[] bytes = new int[6];
        for (int k = 0; k < 6; ++k) {
            int decode = (int) (data >>> 7 * (5 - k) & rules) - n1;
            if (decode < 0) decode += 128;
            bytes[k] = decode;
        }
        char[] size = ((String) entry).toCharArray();
        for (int k = 0; k < size.length; ++k) {
            int newValue = bytes[k % bytes.length];
            if (newValue == 0) break;
            size[k] = (char) (size[k] ^ newValue);
        }
        cls[index] = new String(size);
        return index;
    }

    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType parameter) {
        MutableCallSite call = new MutableCallSite(parameter);
        try {
            MethodHandle target = invokeHandle().asCollector(Object[].class, parameter.parameterCount());
            target = MethodHandles.insertArguments(target, 0, lookup, call, name, parameter);
            target = MethodHandles.explicitCastArguments(target, parameter);
            call.setTarget(target);
            return call;
        } catch (Exception ex) {
            throw new RuntimeException("" + " : " + name + " : " + parameter.toString(), ex);
        }
    }

    private static void initConstants() {
        Object[] entries = here;
        entries[0] = "";
        entries[1] = int.class;
        cls[1] = "java/lang/Integer";
        entries[2] = "";
        entries[3] = "";
        entries[4] = "";
    }

    private static final String[] cls;
    private static final Object[] here = new Object[5];

    static {
        cls = new String[5];
        initConstants();
    }

    private static final long rules = 127L;
    private static final long span = 63L;

    private static RenderException passThrough(RenderException exception) {
        return exception;
    }

    private static <E extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws E {
        throw (E) thrown;
    }

    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite call, String name, MethodType type, Object[] args) {
        try {
            long param = ((Long) args[args.length - 1]).longValue();
            MethodHandle handle = createHandle(lookup, call, name, type, param);
            call.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    private static Field findDeclaredField(Class owner, String name, Class type) {
        Field[] fields = owner.getDeclaredFields();
        int count = fields.length;

        for (int i = 0; i < count; ++i) {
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
        } else {
            Class[] interfaces = owner.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    Field found = findFieldInHierarchy(interfaces[i], name, type);
                    if (found != null) {
                        return found;
                    }
                }
            }

            return null;
        }
    }

    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method[] methods = owner.getDeclaredMethods();
        int count = methods.length;

        for (int i = 0; i < count; ++i) {
            Method method = methods[i];
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] actualTypes = method.getParameterTypes();
                if (actualTypes.length == parameterCount) {
                    boolean matches = true;

                    for (int j = 0; j < parameterCount; ++j) {
                        if (actualTypes[j] != parameterTypes[j]) {
                            matches = false;
                            break;
                        }
                    }

                    if (matches) {
                        return method;
                    }
                }
            }
        }

        return null;
    }

    private static Method findMethodInHierarchy(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
        if (method != null) {
            return method;
        } else {
            Class[] interfaces = owner.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    Method found = findMethodInHierarchy(interfaces[i], name, returnType, parameterCount, parameterTypes);
                    if (found != null) {
                        return found;
                    }
                }
            }

            return null;
        }
    }
}
