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

public class SiteLinker2 extends BaseLink
{
    // Encoded entries, replaced by the resolved Class, Method or Field once looked up
    private final static Object[] cache = new Object[5];
    // Decoded text of the entries in cache
    private final static String[] names = new String[5];
    private FieldAccessor source;
    private ReflectiveInvoker3 resolver;

    static
    {
        initTables();
    }

    private static CallSite bootstrap(final MethodHandles.Lookup caller, String name, MethodType type)
    {
        MutableCallSite site = new MutableCallSite(type);
        try
        {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandle0().asCollector(Object[].class, type.parameterCount()), 0, new Object[]{caller, site, name, type}), type));
            return site;
        }
        catch (Exception e)
        {
            RuntimeException rex = new RuntimeException("" + " : " + name + " : " + type.toString());
            rex.initCause(e);
            throw rex;
        }
    }

    private static Field findFieldInHierarchy(Class cl, String fieldName, Class fieldClass)
    {
        Field f = findDeclaredField(cl, fieldName, fieldClass);
        if (f != null)
            return f;
        Class[] interfaces = cl.getInterfaces();
        if (interfaces != null)
        {
            for (int idx = 0; idx < interfaces.length; idx++)
            {
                if ((f = findFieldInHierarchy(interfaces[idx], fieldName, fieldClass)) != null)
                {
                    return f;
                }
            }
        }
        return null;
    }

    // The top bits of the key give the table index, the next six bits pick the offset
    // and the low 42 bits hold the six XOR key bytes used to decode the entry.
    private static int decodeString(final long global)
    {
        int hash = (int) (global >>> 46);
        if (names[hash] != null)
            return hash;
        Object cached = cache[hash];
        if (!(cached instanceof String))
            return hash;
        int offs = 0;
        switch ((int) (global >>> 42 & 63L))
        {
            case 0:
                offs = 45;
                break;
            case 1:
                offs = 20;
                break;
            case 2:
                offs = 5;
                break;
            case 3:
                offs = 61;
                break;
            case 4:
                offs = 27;
                break;
            case 5:
                offs = 55;
                break;
            case 6:
                offs = 7;
                break;
            case 7:
                offs = 60;
                break;
            case 8:
                offs = 28;
                break;
            case 9:
                offs = 57;
                break;
            case 10:
                offs = 14;
                break;
            case 11:
                offs = 43;
                break;
            case 12:
                offs = 22;
                break;
            case 13:
                offs = 16;
                break;
            case 14:
                offs = 37;
                break;
            case 15:
                offs = 44;
                break;
            case 16:
                offs = 36;
                break;
            case 17:
                offs = 52;
                break;
            case 18:
                offs = 48;
                break;
            case 19:
                offs = 63;
                break;
            case 20:
                offs = 23;
                break;
            case 21:
                offs = 12;
                break;
            case 22:
                offs = 31;
                break;
            case 23:
                offs = 33;
                break;
            case 24:
                offs = 56;
                break;
            case 25:
                offs = 11;
                break;
            case 26:
                offs = 25;
                break;
            case 27:
                offs = 62;
                break;
            case 28:
                offs = 3;
                break;
            case 29:
                offs = 53;
                break;
            case 30:
                offs = 50;
                break;
            case 31:
                offs = 41;
                break;
            case 32:
                offs = 32;
                break;
            case 33:
                offs = 42;
                break;
            case 34:
                offs = 10;
                break;
            case 35:
                offs = 19;
                break;
            case 36:
                offs = 24;
                break;
            case 37:
                offs = 30;
                break;
            case 38:
                offs = 17;
                break;
            case 39:
                offs = 21;
                break;
            case 40:
                offs = 51;
                break;
            case 41:
                offs = 29;
                break;
            case 42:
                offs = 6;
                break;
            case 43:
                offs = 58;
                break;
            case 44:
                offs = 1;
                break;
            case 45:
                offs = 34;
                break;
            case 46:
                offs = 40;
                break;
            case 47:
                offs = 54;
                break;
            case 48:
                offs = 8;
                break;
            case 49:
                offs = 39;
                break;
            case 50:
                offs = 4;
                break;
            case 51:
                offs = 13;
                break;
            case 52:
                offs = 38;
                break;
            case 53:
                offs = 47;
                break;
            case 54:
                offs = 46;
                break;
            case 55:
                offs = 59;
                break;
            case 56:
                offs = 18;
                break;
            case 57:
                offs = 9;
                break;
            case 58:
                offs = 49;
                break;
            case 59:
                offs = 35;
                break;
            case 60:
                offs = 2;
                break;
            case 61:
                offs = 0;
                break;
            case 62:
                offs = 26;
                break;
            case 63:
                offs = 15;
                break;
        }
        int key[] = new int[6];
        for (int i = 0; i < 6; i++)
        {
            int x = (int) (global >>> (5 - i) * 7 & 127L) - offs;
            if (x < 0)
                x += 128;
            key[i] = x;
        }
        char[] result = ((String) cached).toCharArray();
        for (int i = 0; i < result.length; i++)
        {
            int vindx = i % key.length;
            int v = key[vindx];
            if (v == 0)
                break;
            result[i] ^= v;
        }
        names[hash] = new String(result);
        return hash;
    }

    private static Object invokeBootstrap(final MethodHandles.Lookup caller, final MutableCallSite site, final String name, final MethodType type, final Object[] args)
    {
        try
        {
            MethodHandle handle = createHandle(caller, site, name, type, ((Long) args[(args.length - 1)]).longValue());
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        }
        catch (Throwable t)
        {
            throw rethrow(t);
        }
    }

    private static MethodHandle bootstrapHandle0()
    {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null)
        {
            try
            {
                linkage = CallSiteLinkage.keep(0, MethodHandles.lookup().findStatic(SiteLinker2.class, "", bootstrapType0()), null);
            }
            catch (ReflectiveOperationException e)
            {
                linkage = CallSiteLinkage.keep(0, null, CallSiteLinkage.failure(e));
            }
            catch (LinkageError e)
            {
                linkage = CallSiteLinkage.keep(0, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType0()
    {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
    }

    private static String callSiteString0(int i, long l)
    {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null)
        {
            try
            {
                linkage = CallSiteLinkage.keep(1, CallSiteLinkage.site(bootstrapHandle1(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError e)
            {
                linkage = CallSiteLinkage.keep(1, null, e);
            }
        }
        try
        {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable throwable)
        {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle1()
    {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null)
        {
            try
            {
                linkage = CallSiteLinkage.keep(2, MethodHandles.lookup().findStatic(SiteLinker2.class, "", bootstrapType1()), null);
            }
            catch (ReflectiveOperationException e)
            {
                linkage = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(e));
            }
            catch (LinkageError e)
            {
                linkage = CallSiteLinkage.keep(2, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType1()
    {
        return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType stringType()
    {
        return MethodType.methodType(String.class, new Class<?>[]{Integer.TYPE, Long.TYPE});
    }

    private static String callSiteString1(int i, long l)
    {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null)
        {
            try
            {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle1(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError e)
            {
                linkage = CallSiteLinkage.keep(3, null, e);
            }
        }
        try
        {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable throwable)
        {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    static Object call(SiteLinker2 root, Object state, Object pos) {
        return root.resolver.invoke(null, state, pos);
    }

    static Object lookup(SiteLinker2 root) {
        return root.source.getObject(null);
    }

    public SiteLinker2()
    {
        super(Constants.BASE_TYPE);
        if (Config3.getCachedValue() >= 35)
        {
            resolver = staticMethodLink(callSiteString0(4006, 286507626244288L), true, Constants.RESOLVER_OWNER, Constants.RESOLVER_FIRST_PARAM, Constants.RESOLVER_SECOND_PARAM);
        }
        try
        {
            if (Config3.getCachedValue() <= 13)
            {
                return;
            }
            source = staticFieldLink(callSiteString1(4007, 286507626244288L), true, Constants.SOURCE_OWNER);
        }
        catch (RenderException x)
        {
            RenderException ex = x;
            throw unwrap(ex);
        }
    }

    static Object readSource(SiteLinker2 instance)
    {
        return instance.readValue();
    }

    private Object readValue()
    {
        return source.getObject(null);
    }

    // Entry layout: owner class key, method name, then the parameter class keys and
    // finally the return class key, each terminated by '\b'.
    private static Method resolveMethod(long refid)
    {
        int hash = decodeString(refid);
        Object cached = cache[hash];
        if (!(cached instanceof String))
        {
            return (Method) cached;
        }
        String methodDec = names[hash];
        int idx = methodDec.indexOf(8);
        Class cln = resolveClass(Long.parseLong(methodDec.substring(0, idx), 36));
        int start = idx + 1;
        int end = methodDec.indexOf(8, start);
        String methodName = methodDec.substring(start, end);
        int len = -1;
        int offs = end;
        do
        {
            len++;
            offs++;
        }
        while ((offs = methodDec.indexOf(8, offs)) > -1);
        Class[] params = new Class[len - 1];
        Class rt = null;
        start = end + 1;
        for (int i = 0; i < len; i++)
        {
            end = methodDec.indexOf(8, start);
            rt = resolveClass(Long.parseLong(methodDec.substring(start, end), 36));
            if (i < params.length)
            {
                params[i] = rt;
            }
            start = end + 1;
        }
        Method m;
        Class cl = cln;
        do
        {
            if ((m = findDeclaredMethod(cl, methodName, rt, params.length, params)) != null)
            {
                cache[hash] = m;
                return m;
            }
            if (cl.getName().equals("java.lang.Object"))
            {
                break;
            }
            cl = cl.getSuperclass();
            if (cl == null)
            {
                cl = resolveClass(231344745656445L);
                break;
            }
        }
        while (true);
        cl = cln;
        do
        {
            Class[] interfaces;
            if ((interfaces = cl.getInterfaces()) != null)
            {
                for (int idx2 = 0; idx2 < interfaces.length; idx2++)
                {
                    if ((m = findMethodInHierarchy(interfaces[idx2], methodName, rt, params.length, params)) != null)
                    {
                        cache[hash] = m;
                        return m;
                    }
                }
            }
            if (cl.getName().equals("java.lang.Object"))
            {
                break;
            }
            cl = cl.getSuperclass();
            if (cl == null)
            {
                cl = resolveClass(231344745656445L);
            }
        }
        while (true);
        StringBuffer errBuff = new StringBuffer();
        errBuff.append("NoSuchMethodException in ").append(cln.getName()).append(' ').append(rt.getName()).append(' ').append(methodName).append('(');
        for (int i = 0; i < params.length; i++)
        {
            errBuff.append(params[i].getName());
            if (i + 1 < params.length)
            {
                errBuff.append(", ");
            }
        }
        errBuff.append(')');
        throw new RuntimeException(errBuff.toString());
    }

    private static Field findDeclaredField(Class cl, String fieldName, Class fieldClass)
    {
        for (Field field : cl.getDeclaredFields())
        {
            if (field.getName().equals(fieldName) && field.getType() == fieldClass)
            {
                return field;
            }
        }
        return null;
    }

    private static Class resolveClass(long refid)
    {
        Class cl = null;
        int hash = decodeString(refid);
        Object cached = cache[hash];
        try
        {
            if (cached instanceof String)
            {
                cl = Class.forName(names[hash]);
                cache[hash] = cl;
                return cl;
            }
        }
        catch (Exception cnf)
        {
            throw new RuntimeException(cnf.toString());
        }
        cl = (Class) cached;
        return cl;
    }

    private static Method findMethodInHierarchy(Class cl, String mthName, Class returnClass, int numParams, Class[] parameterClasses)
    {
        Method m = findDeclaredMethod(cl, mthName, returnClass, numParams, parameterClasses);
        if (m != null)
        {
            return m;
        }
        Class[] interfaces = cl.getInterfaces();
        if (interfaces != null)
        {
            for (int idx = 0; idx < interfaces.length; idx++)
            {
                if ((m = findMethodInHierarchy(interfaces[idx], mthName, returnClass, numParams, parameterClasses)) != null)
                {
                    return m;
                }
            }
        }
        return null;
    }

    private static Method findDeclaredMethod(Class cl, String name, Class returnClass, int numParams, Class[] parmClasses)
    {
        Method methods[] = cl.getDeclaredMethods();
        for (Method method : methods)
        {
            if (!method.getName().equals(name) || method.getReturnType() != returnClass)
                continue;
            Class methodParms[] = method.getParameterTypes();
            if (methodParms.length == numParams)
            {
                boolean match = true;
                for (int lp = 0; lp < numParams; lp++)
                    if (methodParms[lp] != parmClasses[lp])
                    {
                        match = false;
                        break;
                    }
                if (match)
                    return method;
            }
        }
        return null;
    }

    // The first character of the call site name selects the kind of member handle.
    private static MethodHandle createHandle(final MethodHandles.Lookup caller, final MutableCallSite site, final String name, final MethodType type, final long refid)
    {
        char refType = name.charAt(0);
        MethodHandle mhandle = null;
        Field field = null;
        Method method = null;
        try
        {
            if (refType == 'b' || refType == 'C' || refType == 'Þ' || refType == 'K')
            {
                field = resolveField(refid);
                Class fieldCls = field.getDeclaringClass();
                String fieldName = field.getName();
                Class valcls = field.getType();
                if (refType == 'b')
                    mhandle = caller.findGetter(fieldCls, fieldName, valcls);
                else if (refType == 'C')
                    mhandle = caller.findSetter(fieldCls, fieldName, valcls);
                else if (refType == 'Þ')
                    mhandle = caller.findStaticGetter(fieldCls, fieldName, valcls);
                else
                    mhandle = caller.findStaticSetter(fieldCls, fieldName, valcls);
            }
            else
            {
                method = resolveMethod(refid);
                Class methodCls = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType mtype = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (refType == 'ð')
                    mhandle = caller.findVirtual(methodCls, methodName, mtype);
                else if (refType == 'Å')
                    mhandle = caller.findStatic(methodCls, methodName, mtype);
                else
                    mhandle = caller.findSpecial(methodCls, methodName, mtype, methodCls);
            }
            return MethodHandles.dropArguments(mhandle, type.parameterCount() - 1, new Class[]{long.class});
        }
        catch (Exception e)
        {
            StringBuilder str = new StringBuilder();
            str.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(e.toString());
            throw new RuntimeException(str.toString());
        }
    }

    private Object invokeResolver(Object o0, Object o1)
    {
        return resolver.invokeObjectResult(null, o0, o1);
    }

    // Entry layout: owner class key, field name and field type key, separated by '\b'.
    private static Field resolveField(long refid)
    {
        int hash = decodeString(refid);
        Object cached = cache[hash];
        if (!(cached instanceof String))
        {
            return (Field) cached;
        }
        String fieldDec = names[hash];
        int idx = fieldDec.indexOf(8);
        Class cln = resolveClass(Long.parseLong(fieldDec.substring(0, idx), 36));
        int start = idx + 1;
        int end = fieldDec.indexOf(8, start);
        String fieldName = fieldDec.substring(start, end);
        start = end + 1;
        Class fieldClass = resolveClass(Long.parseLong(fieldDec.substring(start), 36));
        Class cl = cln;
        do
        {
            Field f;
            if ((f = findDeclaredField(cl, fieldName, fieldClass)) != null)
            {
                cache[hash] = f;
                return f;
            }
            Class[] interfaces = cl.getInterfaces();
            if (interfaces != null)
            {
                for (int idx2 = 0; idx2 < interfaces.length; idx2++)
                {
                    if ((f = findFieldInHierarchy(interfaces[idx2], fieldName, fieldClass)) != null)
                    {
                        cache[hash] = f;
                        return f;
                    }
                }
            }
            if (cl.getName().equals("java.lang.Object"))
            {
                break;
            }
            cl = cl.getSuperclass();
            if (cl == null)
            {
                cl = resolveClass(231344745656445L);
            }
        }
        while (true);
        StringBuffer errBuff = new StringBuffer();
        errBuff.append("NoSuchFieldException in ").append(cln.getName()).append(' ').append(fieldClass.getName()).append(' ').append(fieldName);
        throw new RuntimeException(errBuff.toString());
    }

    static Object invokeInstance(SiteLinker2 instance, Object o0, Object o1)
    {
        return instance.invokeResolver(o0, o1);
    }

    private static RenderException unwrap(RenderException v)
    {
        return v;
    }

    private static void initTables()
    {
        cache[0] = "";
        cache[1] = Integer.TYPE;
        names[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    private static RuntimeException rethrow(final Throwable x)
    {
        return SiteLinker2.rethrowRaw(x);
    }

    private static <T extends Throwable> RuntimeException rethrowRaw(final Throwable x) throws T
    {
        throw (T) x;
    }

    private static final class CallSiteLinkage
    {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(4);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(final Object value, final LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(final int cell, final Object value, final LinkageError error)
        {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get()
        {
            if (error != null)
            {
                throw error;
            }
            return value;
        }

        static Object site(final MethodHandle bootstrap, final Object... arguments)
        {
            try
            {
                Object linkage = bootstrap.invokeWithArguments(arguments);
                if (!(linkage instanceof java.lang.invoke.CallSite))
                {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) linkage).getTarget().type().equals(arguments[2]))
                {
                    throw new WrongMethodTypeException();
                }
                return linkage;
            }
            catch (final Error error)
            {
                throw error;
            }
            catch (final Throwable thrown)
            {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... arguments)
        {
            try
            {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (final Error error)
            {
                throw error;
            }
            catch (final Throwable thrown)
            {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(final ReflectiveOperationException thrown)
        {
            if (thrown.getCause() instanceof LinkageError)
            {
                return (LinkageError) thrown.getCause();
            }
            LinkageError created = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException)
            {
                created = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException)
            {
                created = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException)
            {
                created = new NoSuchFieldError(thrown.getMessage());
            }
            created.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return created;
        }

        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T
        {
            throw (T) thrown;
        }
    }
}
