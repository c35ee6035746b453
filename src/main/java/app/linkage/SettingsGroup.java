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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jetbrains.annotations.Nullable;

public class SettingsGroup extends ConfigItem<List<StateCodec>, SettingsGroup>
{
    private static final String[] decodedStrings;
    private static final Object[] cachedValues = new Object[5];
    
    @Nullable
    private NodeTree source;


    /**
     *
     * @param context builder context
     * @param path builder path
     */
    public SettingsGroup(Object context, String path)
    {
        super(context, path, new ArrayList());
    }
    
    /**
     *
     * @param context builder context
     * @param path builder path
     */
    public static SettingsGroup of(Object context, String path)
    {
        return new SettingsGroup(context, path);
    }
    
    /**
     *
     * @param source source tree
     */
    public void setSource(NodeTree source)
    {
        this.source = source;
    }
    
    
    @Override
    public void setText(String text)
    {
        // not supported
    }
    
    @Override
    public void setValues(List<StateCodec> items)
    {
       // not supported
    }
    
    @Override
    public List<StateCodec> getCurrent()
    {
        if (source == null || source.getSelected() == null) return new ArrayList();
        return source.getSelected().getItems();
    }
    
    @Override
    public JsonObject toJson(boolean current)
    {
        var json = source == null ? new JsonObject() : source.toJson();
        json.addProperty(site$0(3102, 338013072060145L), getPath());
        return json;
    }
    
    @Override
    public boolean fromJson(JsonObject json)
    {
        if (source != null) source.fromJson(json);
        return true;
    }
    
    @Override
    public SettingsGroup asSelf()
    {
        return new SettingsGroup(null, getPath());
    }

    private static int decodeIndex(final long encoded) {
        final int index = (int) (encoded >>> 46);
        if (decodedStrings[index] != null) return index;
        final Object cached = cachedValues[index];
        if (!(cached instanceof String)) return index;
        final int firstChar = (int) ((encoded >>> 42) & 0x3FL);
        final int decodeKey = 0 == firstChar ? 46 : 1 == firstChar ? 17 : 2 == firstChar ? 25 : 3 == firstChar ? 11 : 4 == firstChar ? 50 : 5 == firstChar ? 6 : 6 == firstChar ? 36 : 7 == firstChar ? 0 : 8 == firstChar ? 32 : 9 == firstChar ? 39 : 10 == firstChar ? 15 : 11 == firstChar ? 8 : 12 == firstChar ? 59 : 13 == firstChar ? 9 : 14 == firstChar ? 55 : 15 == firstChar ? 14 : 16 == firstChar ? 12 : 17 == firstChar ? 57 : 18 == firstChar ? 4 : 19 == firstChar ? 27 : 20 == firstChar ? 52 : 21 == firstChar ? 29 : 22 == firstChar ? 16 : 23 == firstChar ? 10 : 24 == firstChar ? 62 : 25 == firstChar ? 35 : 26 == firstChar ? 2 : 27 == firstChar ? 41 : 28 == firstChar ? 58 : 29 == firstChar ? 19 : 30 == firstChar ? 42 : 31 == firstChar ? 38 : 32 == firstChar ? 53 : 33 == firstChar ? 54 : 34 == firstChar ? 22 : 35 == firstChar ? 48 : 36 == firstChar ? 44 : 37 == firstChar ? 7 : 38 == firstChar ? 31 : 39 == firstChar ? 26 : 40 == firstChar ? 37 : 41 == firstChar ? 61 : 42 == firstChar ? 51 : 43 == firstChar ? 24 : 44 == firstChar ? 33 : 45 == firstChar ? 49 : 46 == firstChar ? 43 : 47 == firstChar ? 3 : 48 == firstChar ? 40 : 49 == firstChar ? 20 : 50 == firstChar ? 56 : 51 == firstChar ? 23 : 52 == firstChar ? 63 : 53 == firstChar ? 13 : 54 == firstChar ? 21 : 55 == firstChar ? 1 : 56 == firstChar ? 5 : 57 == firstChar ? 28 : 58 == firstChar ? 30 : 59 == firstChar ? 34 : 60 == firstChar ? 47 : 61 == firstChar ? 45 : 62 == firstChar ? 60 : 18;
        final char[] c = ((String) cached).toCharArray();
        int k;
        final int[] keys = new int[6];
        for (k = 0; k < 6; ++k) {
            final int value = (int)(encoded >>> 7 * (5 - k) & 0x7FL);
            keys[k] = ((value < decodeKey) ? (value - decodeKey + 128) : (value - decodeKey));
        }
        for (k = 0; k < c.length; ++k) {
            final int intAt = keys[k % keys.length];
            if (intAt == 0) break;
            c[k] ^= intAt;
        }
        decodedStrings[index] = new String(c);
        return index;
    }

    private static void initStrings() {
        cachedValues[0] = "";
        cachedValues[1] = Integer.TYPE;
        decodedStrings[1] = "java/lang/Integer";
        cachedValues[2] = "";
        cachedValues[3] = "";
        cachedValues[4] = "";
    }

    private static Class loadClass(final long encoded) {
        Class result = null;
        final int index = decodeIndex(encoded);
        final Object cached = cachedValues[index];
        try {
            if (cached instanceof String) {
                final String clsName = decodedStrings[index];
                result = Class.forName(clsName);
                cachedValues[index] = result;
                return result;
            }
        }
        catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        return (Class)cached;
    }

    private static Field resolveField(final long encoded) {
        final int index = decodeIndex(encoded);
        final Object cached = cachedValues[index];
        if (cached instanceof String) {
            final String info = decodedStrings[index];
            int from = 0;
            int to = info.indexOf(8);
            final long id0 = Long.parseLong(info.substring(from, to), 36);
            final Class cls0 = loadClass(id0);
            from = to + 1;
            to = info.indexOf(8, from);
            final String name = info.substring(from, to);
            from = to + 1;
            final long id2 = Long.parseLong(info.substring(from), 36);
            final Class fieldType = loadClass(id2);
            Class clazz = cls0;
            while (true) {
                final Field result = findDeclaredField(clazz, name, fieldType);
                if (result != null) {
                    cachedValues[index] = result;
                    return result;
                }
                final Class[] interfaces = clazz.getInterfaces();
                if (interfaces != null) {
                    for (int k = 0; k < interfaces.length; ++k) {
                        final Field result2 = findField(interfaces[k], name, fieldType);
                        if (result2 != null) {
                            cachedValues[index] = result2;
                            return result2;
                        }
                    }
                }
                if (clazz.getName().equals("java.lang.Object")) break;
                clazz = clazz.getSuperclass();
                if (clazz == null) {
                    clazz = loadClass(236479696029065L);
                }
            }
            final StringBuffer buf = new StringBuffer();
            buf.append("NoSuchFieldException in ");
            buf.append(cls0.getName());
            buf.append(' ');
            buf.append(fieldType.getName());
            buf.append(' ');
            buf.append(name);
            throw new RuntimeException(buf.toString());
        }
        return (Field)cached;
    }

    private static Method resolveMethod(final long encoded) {
        final int index = decodeIndex(encoded);
        final Object cached = cachedValues[index];
        if (cached instanceof String) {
            final String info = decodedStrings[index];
            int from = 0;
            int to = info.indexOf(8);
            final long id0 = Long.parseLong(info.substring(from, to), 36);
            final Class cls0 = loadClass(id0);
            from = to + 1;
            to = info.indexOf(8, from);
            final String name = info.substring(from, to);
            int argCount = -1;
            int n = to;
            do {
                ++argCount;
            } while ((n = info.indexOf(8, ++n)) > -1);
            final Class[] argType = new Class[argCount - 1];
            Class returnType = null;
            from = to + 1;
            for (to = 0; to < argCount; ++to) {
                n = info.indexOf(8, from);
                final long id2 = Long.parseLong(info.substring(from, n), 36);
                returnType = loadClass(id2);
                if (to < argType.length) {
                    argType[to] = returnType;
                }
                from = n + 1;
            }
            Class clazz = cls0;
            while (true) {
                final Method result3 = findDeclaredMethod(clazz, name, returnType, argType.length, argType);
                if (result3 != null) {
                    cachedValues[index] = result3;
                    return result3;
                }
                if (clazz.getName().equals("java.lang.Object")) {
                    break;
                }
                clazz = clazz.getSuperclass();
                if (clazz == null) {
                    clazz = loadClass(236479696029065L);
                    break;
                }
            }
            Class iclazz = cls0;
            while (true) {
                final Class[] interfaces = iclazz.getInterfaces();
                if (interfaces != null) {
                    for (int k = 0; k < interfaces.length; ++k) {
                        final Method result4 = findMethod(interfaces[k], name, returnType, argType.length, argType);
                        if (result4 != null) {
                            cachedValues[index] = result4;
                            return result4;
                        }
                    }
                }
                if (iclazz.getName().equals("java.lang.Object")) {
                    break;
                }
                iclazz = iclazz.getSuperclass();
                if (iclazz == null) {
                    iclazz = loadClass(236479696029065L);
                }
            }
            final StringBuffer buf = new StringBuffer();
            buf.append("NoSuchMethodException in ");
            buf.append(cls0.getName());
            buf.append(' ');
            buf.append(returnType.getName());
            buf.append(' ');
            buf.append(name);
            buf.append('(');
            int j = 0;
            while (j < argType.length) {
                buf.append(argType[j].getName());
                if (++j < argType.length) {
                    buf.append(", ");
                }
            }
            buf.append(')');
            throw new RuntimeException(buf.toString());
        }
        return (Method)cached;
    }

    private static MethodHandle resolveHandle(final MethodHandles.Lookup caller, final MutableCallSite callsite, final String name, final MethodType type, final long encoded) {
        final char carg0 = name.charAt(0);
        Method method = null;
        Field field = null;
        MethodHandle target = null;
        try {
            if (carg0 == 230 || carg0 == 231 || carg0 == 77 || carg0 == 66) {
                field = resolveField(encoded);
                final Class cls = field.getDeclaringClass();
                final String fname = field.getName();
                final Class fieldType = field.getType();
                if (carg0 == 230) {
                    target = caller.findGetter(cls, fname, fieldType);
                }
                else if (carg0 == 231) {
                    target = caller.findSetter(cls, fname, fieldType);
                }
                else if (carg0 == 77) {
                    target = caller.findStaticGetter(cls, fname, fieldType);
                }
                else {
                    target = caller.findStaticSetter(cls, fname, fieldType);
                }
            }
            else {
                method = resolveMethod(encoded);
                final Class cls = method.getDeclaringClass();
                final String mname = method.getName();
                final MethodType mtype = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (carg0 == 70) {
                    target = caller.findVirtual(cls, mname, mtype);
                }
                else if (carg0 == 165) {
                    target = caller.findStatic(cls, mname, mtype);
                }
                else {
                    target = caller.findSpecial(cls, mname, mtype, cls);
                }
            }
            final int argCount = type.parameterCount();
            target = MethodHandles.dropArguments(target, argCount - 1, new Class[] { Long.TYPE });
        }
        catch (Exception exc) {
            final StringBuilder sb = new StringBuilder();
            sb.append(exc.getClass().getName());
            sb.append(" : ");
            sb.append((field != null) ? field.toString() : ((method != null) ? method.toString() : " null "));
            sb.append(" : ");
            sb.append(exc.toString());
            throw new RuntimeException(sb.toString());
        }
        return target;
    }

    private static MethodType type$0() { return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class }); }

    private static MethodType type$1() { return MethodType.methodType(String.class, new Class[] { Integer.TYPE, Long.TYPE }); }

    private static MethodType type$2() { return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class }); }

    // Links a mutable call site whose target resolves the member on first invocation
    private static CallSite createCallSite(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        final MutableCallSite cs = new MutableCallSite(type);
        try {
            cs.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(handle$1().asCollector(Object[].class, type.parameterCount()), 0, lookup, cs, name, type), type));
            return cs;
        }
        catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(type.toString()).toString(), e);
        }
    }

    private static Object invokeBootstrap(final MethodHandles.Lookup lookup, final MutableCallSite cs, final String name, final MethodType type, final Object[] args) {
        try {
            final Long lid = (Long)args[args.length - 1];
            final long id = lid;
            final MethodHandle target = resolveHandle(lookup, cs, name, type, id);
            cs.setTarget(MethodHandles.explicitCastArguments(target, type));
            return target.asSpreader(Object[].class, args.length).invoke(args);
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }
    
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }



    private static HookException unwrap(final HookException e) {
        return e;
    }

    static {
        decodedStrings = new String[5];
        initStrings();
    }

    private static Field findField(final Class clazz, final String fieldName, final Class fieldType) {
        final Field result = findDeclaredField(clazz, fieldName, fieldType);
        if (result != null) {
            return result;
        }

        final Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int k = 0; k < interfaces.length; ++k) {
                final Field result2 = findField(interfaces[k], fieldName, fieldType);
                if (result2 != null) {
                    return result2;
                }
            }
        }

        return null;
    }

    private static Field findDeclaredField(final Class clazz, final String fieldName, final Class fieldType) {
        final Field[] fields = clazz.getDeclaredFields();
        for (final Field field : fields) {
            if (field.getName().equals(fieldName) && field.getType() == fieldType) {
                return field;
            }
        }
        return null;
    }

    private static Method findMethod(final Class clazz, final String methodName, final Class returnType, final int argCount, final Class[] argType) {
        final Method result = findDeclaredMethod(clazz, methodName, returnType, argCount, argType);
        if (result != null) {
            return result;
        }

        final Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int k = 0; k < interfaces.length; ++k) {
                final Method result2 = findMethod(interfaces[k], methodName, returnType, argCount, argType);
                if (result2 != null) {
                    return result2;
                }
            }
        }

        return null;
    }


    private static Method findDeclaredMethod(final Class clazz, final String methodName, final Class returnType, final int argCount, final Class[] argType) {
        final Method[] methods = clazz.getDeclaredMethods();
        for (final Method method : methods) {
            if (method.getName().equals(methodName) && method.getReturnType() == returnType) {
                final Class[] types = method.getParameterTypes();
                if (types.length == argCount) {
                    boolean matches = true;
                    for (int j = 0; j < argCount; ++j) {
                        if (types[j] != argType[j]) {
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

    private static String site$0(final int member, final long onCreate) {
        LinkCell cell = LinkCell.cells.get(0);
        if (cell == null) {
            try {
                cell = SettingsGroup.LinkCell.store(0, LinkCell.makeSite(SettingsGroup.handle$0(), MethodHandles.lookup(), "", SettingsGroup.type$1()), null);
            }
            catch (LinkageError e) {
                cell = SettingsGroup.LinkCell.store(0, null, e);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(member, onCreate);
        }
        catch (Throwable t) {
            throw SettingsGroup.LinkCell.rethrowUnchecked(t);
        }
    }

    private static MethodHandle handle$0() {
        LinkCell cell = LinkCell.cells.get(1);
        if (cell == null) {
            try {
                cell = SettingsGroup.LinkCell.store(1, MethodHandles.lookup().findStatic(SettingsGroup.class, "", SettingsGroup.type$0()), null);
            }
            catch (ReflectiveOperationException e) {
                cell = SettingsGroup.LinkCell.store(1, null, LinkCell.toLinkageError(e));
            }
            catch (LinkageError e) {
                cell = SettingsGroup.LinkCell.store(1, null, e);
            }
        }
        return (MethodHandle)cell.get();
    }

    private static MethodHandle handle$1() {
        LinkCell cell = LinkCell.cells.get(2);
        if (cell == null) {
            try {
                cell = SettingsGroup.LinkCell.store(2, MethodHandles.lookup().findStatic(SettingsGroup.class, "", SettingsGroup.type$2()), null);
            }
            catch (ReflectiveOperationException e) {
                cell = SettingsGroup.LinkCell.store(2, null, LinkCell.toLinkageError(e));
            }
            catch (LinkageError e) {
                cell = SettingsGroup.LinkCell.store(2, null, e);
            }
        }
        return (MethodHandle)cell.get();
    }

    private static final class LinkCell
    {
        static final AtomicReferenceArray<LinkCell> cells;
        final Object value;
        final LinkageError error;
        LinkCell(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static LinkCell store(final int index, final Object value, final LinkageError error) {
            LinkCell.cells.compareAndSet(index, null, new LinkCell(value, error));
            return (LinkCell)LinkCell.cells.get(index);
        }
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            else {
                return this.value;
            }
        }
        static Object makeConstant(final MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                final Class type = (Class)args[2];
                final Object resolved = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class)type).invoke(resolved);
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        static Object makeSite(final MethodHandle bootstrap, final Object... args) {
            try {
                final Object inst = bootstrap.invokeWithArguments(args);
                if (!(inst instanceof CallSite)) {
                    throw new ClassCastException();
                }
                final CallSite callSite = (CallSite)inst;
                if (!callSite.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return inst;
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        static LinkageError toLinkageError(final ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError)error.getCause();
            }
            LinkageError le = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                le = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                le = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                le = new NoSuchFieldError(error.getMessage());
            }
            le.initCause((error.getCause() == null) ? error : error.getCause());
            return le;
        }
        static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable t) throws T {
            throw (T) t;
        }
        static {
            cells = new AtomicReferenceArray<LinkCell>(3);
        }
    }

}
