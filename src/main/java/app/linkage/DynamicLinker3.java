/*
 * Builds a panel that shows one toolbar slot per application module, and links calls at run time
 * by resolving classes, fields and methods from pool entries. Each valuePool slot starts as text;
 * decodeIndex38 XOR-decodes it into namePool on first use, and resolveClass76, resolveField84 and
 * resolveMethod84 parse that text and overwrite the slot with the reflected Class, Field or
 * Method, so repeated lookups return the cached object. bootstrap8 creates a MutableCallSite whose
 * first call is routed with its arguments to a handle of bootstrapType0's shape; bootstrapInvoke,
 * which has that shape, builds a direct handle with buildHandle, installs it on the site and runs
 * it. LinkCell keeps, in four slots, each lazily created bootstrap handle or string call site, or
 * the linkage error raised while creating it.
 */
package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class DynamicLinker3
        extends GamePanel
{
    /**
     * Decoded text per pool index; a slot stays null until decodeIndex38 fills it, and a non-null
     * slot makes decodeIndex38 return at once.
     */
    private static final String[] namePool = new String[5];
    /**
     * Per-index entry that starts as encoded text and is replaced by the resolved Class, Field or
     * Method; the resolvers test instanceof String to tell an unresolved slot from a cached one.
     */
    private static final Object[] valuePool = new Object[5];
    /**
     * Set by the constructor, so the last panel constructed is the one findTask and runTasks work
     * on.
     */
    private static DynamicLinker3 instance;

    public static DynamicLinker3 getInstance()
    {
        return instance;
    }

    @Override
    public void onLayout()
    {
    }

    @Override
    public void onTick()
    {
    }

    /**
     * Searches the declared fields of type first and then, depth-first, each of its
     * superinterfaces in getInterfaces order, returning the first exact match or null. The loop
     * body runs once, since every path returns.
     */
    private static Field findField21(Class type, String fieldName,
            Class fieldType)
    {
        for (;;)
        {
            Field field = findDeclaredField76(type, fieldName, fieldType);
            if (field != null)
            {
                return field;
            }
            Class[] interfaces = type.getInterfaces();
            if (interfaces != null)
            {
                for (int i = 0; i < interfaces.length; i++)
                {
                    field = findField21(interfaces[i], fieldName, fieldType);
                    if (field != null)
                    {
                        return field;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Matches only declared methods with the same name, the identical return class and exactly
     * length parameters whose classes are identical, position by position; a subtype never
     * matches. Only the first length entries of parameterTypes are read, so it must hold at least
     * that many. For example, looking for m(int) returning void matches void m(int) but not void
     * m(Integer) or int m(int).
     */
    private static Method findDeclaredMethod72(Class clz, String methodName,
            Class returnType, int length, Class[] parameterTypes)
    {
        for (Method method : clz.getDeclaredMethods())
        {
            if (method.getName().equals(methodName)
                    && method.getReturnType() == returnType)
            {
                Class<?>[] methodParameterTypes = method.getParameterTypes();
                if (methodParameterTypes.length == length)
                {
                    boolean isMatch = true;
                    for (int i = 0; i < length; i++)
                    {
                        Class<?> parametertType1 = methodParameterTypes[i];
                        Class<?> parametertType2 = parameterTypes[i];
                        if (parametertType1 != parametertType2)
                        {
                            isMatch = false;
                            break;
                        }
                    }
                    if (isMatch)
                    {
                        return method;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Holds one lazily created link result, or the error raised while creating it, in a shared
     * four-slot table: slot 0 for bootstrapHandle0, 1 for stringSite0, 2 for bootstrapHandle1 and
     * 3 for stringSite1.
     */
    private static final class LinkCell
    {
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(
                4);
        final Object value;
        final LinkageError error;

        LinkCell(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        /**
         * The compare-and-set only stores into an empty slot, so when threads race the first
         * result wins and every caller gets back that same stored cell rather than its own.
         */
        static LinkCell keep(int index, Object value, LinkageError error)
        {
            cells.compareAndSet(index, null, new LinkCell(value, error));
            return cells.get(index);
        }

        /**
         * A cell that recorded a failure rethrows the same error on each call, so a link that
         * failed once keeps failing the same way instead of being retried.
         */
        Object get()
        {
            if (error != null)
            {
                throw error;
            }
            return value;
        }

        /**
         * Calls a bootstrap of bootstrapType1's shape; arguments[2] must be the MethodType the
         * site is expected to have. A result that is not a CallSite, or whose target type differs,
         * is rejected, and every non-Error failure, including those two, is wrapped in
         * BootstrapMethodError, which callers catch as a LinkageError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite))
                {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(arguments[2]))
                {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error)
            {
                throw error;
            } catch (Throwable thrown)
            {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap taking at least two parameters with a Lookup first; its result is
         * passed through an identity handle of the class in arguments[2], which applies that
         * type's conversion to the returned value.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                if (bootstrap.type()
                        .parameterCount() < 2
                        || bootstrap.type()
                                .parameterType(0) != MethodHandles.Lookup.class)
                {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error)
            {
                throw error;
            } catch (Throwable thrown)
            {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Reuses a LinkageError already given as the cause; otherwise the later checks overwrite
         * the earlier ones, so an IllegalAccessException becomes IllegalAccessError,
         * NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException becomes
         * NoSuchFieldError, and anything else, such as ClassNotFoundException, stays
         * IncompatibleClassChangeError. The original exception, or its cause when present, is
         * attached as cause.
         */
        static LinkageError failure(ReflectiveOperationException thrown)
        {
            LinkageError result;
            if (thrown.getCause() instanceof LinkageError)
            {
                result = (LinkageError) thrown.getCause();
            } else
            {
                result = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException)
                {
                    result = new IllegalAccessError(thrown.getMessage());
                }
                if (thrown instanceof NoSuchMethodException)
                {
                    result = new NoSuchMethodError(thrown.getMessage());
                }
                if (thrown instanceof NoSuchFieldException)
                {
                    result = new NoSuchFieldError(thrown.getMessage());
                }
                result.initCause(thrown.getCause() == null ? thrown
                        : thrown.getCause());
            }
            return result;
        }

        /**
         * The cast to T is erased, so any Throwable, checked or not, leaves unchanged; the
         * RuntimeException return type only lets callers write throw pass(x).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown)
                throws T
        {
            throw (T) thrown;
        }
    }

    /**
     * Fills the pools during class initialization, before any resolver or call site of this class
     * can run.
     */
    static
    {
        initPool();
    }

    /**
     * Slot 1 is preset on both sides: its name is already present, so decodeIndex38 leaves it
     * alone, and its value is already a Class, so resolveClass76 returns int.class for it without
     * loading anything.
     */
    private static void initPool()
    {
        valuePool[0] = "";
        valuePool[1] = int.class;
        namePool[1] = "java/lang/Integer";
        valuePool[2] = "";
        valuePool[3] = "";
        valuePool[4] = "";
    }

    /**
     * Wires the site so its first call goes to the bootstrap handle with lookup, the site itself,
     * name and type bound in front and the call's own arguments collected into an Object array.
     * For a site of type (Object,long)Object, asCollector gathers 2 trailing arguments, the four
     * bound values leave (Object,Object)Object, and explicitCastArguments boxes the long into a
     * Long, which bootstrapInvoke later reads as the tag.
     */
    private static CallSite bootstrap8(MethodHandles.Lookup lookup, String name,
            MethodType type)
    {
        MutableCallSite cs = new MutableCallSite(type);
        try
        {
            MethodHandle target = bootstrapHandle0()
                    .asCollector(Object[].class, type.parameterCount());
            MethodHandle bound = MethodHandles.insertArguments(target, 0,
                    lookup, cs, name, type);
            cs.setTarget(MethodHandles.explicitCastArguments(bound, type));
        } catch (Exception e)
        {
            throw new RuntimeException(
                    "" + " : " + name + " : " + type.toString(), e);
        }
        return cs;
    }

    // Takes the pool index from the tag's high bits and, on first use,
    // decrypts the pool entry with the key bytes carried in the tag.
    private static int decodeIndex38(long tag)
    {
        // The top 18 bits pick the pool slot; a slot outside 0..4 makes the array access throw.
        int index = (int) (tag >>> 46);
        if (namePool[index] != null)
        {
            return index;
        }
        // A slot whose value is already resolved is returned without decoding, since there is no
        // text left to decode.
        Object descriptor = valuePool[index];
        if (!(descriptor instanceof String))
        {
            return index;
        }
        int offset;
        // Bits 42 to 47 select one of 64 offsets, 0 to 62 listed and 63 taking the default.
        switch ((int) (tag >>> 42 & 0x3FL))
        {
        case 0:
            offset = 60;
            break;
        case 1:
            offset = 58;
            break;
        case 2:
            offset = 63;
            break;
        case 3:
            offset = 9;
            break;
        case 4:
            offset = 17;
            break;
        case 5:
            offset = 38;
            break;
        case 6:
            offset = 20;
            break;
        case 7:
            offset = 3;
            break;
        case 8:
            offset = 42;
            break;
        case 9:
            offset = 40;
            break;
        case 10:
            offset = 32;
            break;
        case 11:
            offset = 44;
            break;
        case 12:
            offset = 43;
            break;
        case 13:
            offset = 8;
            break;
        case 14:
            offset = 23;
            break;
        case 15:
            offset = 55;
            break;
        case 16:
            offset = 61;
            break;
        case 17:
            offset = 37;
            break;
        case 18:
            offset = 48;
            break;
        case 19:
            offset = 31;
            break;
        case 20:
            offset = 12;
            break;
        case 21:
            offset = 5;
            break;
        case 22:
            offset = 56;
            break;
        case 23:
            offset = 57;
            break;
        case 24:
            offset = 1;
            break;
        case 25:
            offset = 34;
            break;
        case 26:
            offset = 0;
            break;
        case 27:
            offset = 46;
            break;
        case 28:
            offset = 29;
            break;
        case 29:
            offset = 39;
            break;
        case 30:
            offset = 59;
            break;
        case 31:
            offset = 35;
            break;
        case 32:
            offset = 22;
            break;
        case 33:
            offset = 4;
            break;
        case 34:
            offset = 15;
            break;
        case 35:
            offset = 52;
            break;
        case 36:
            offset = 19;
            break;
        case 37:
            offset = 54;
            break;
        case 38:
            offset = 30;
            break;
        case 39:
            offset = 51;
            break;
        case 40:
            offset = 18;
            break;
        case 41:
            offset = 27;
            break;
        case 42:
            offset = 28;
            break;
        case 43:
            offset = 2;
            break;
        case 44:
            offset = 62;
            break;
        case 45:
            offset = 33;
            break;
        case 46:
            offset = 49;
            break;
        case 47:
            offset = 13;
            break;
        case 48:
            offset = 14;
            break;
        case 49:
            offset = 16;
            break;
        case 50:
            offset = 11;
            break;
        case 51:
            offset = 6;
            break;
        case 52:
            offset = 45;
            break;
        case 53:
            offset = 53;
            break;
        case 54:
            offset = 24;
            break;
        case 55:
            offset = 36;
            break;
        case 56:
            offset = 7;
            break;
        case 57:
            offset = 25;
            break;
        case 58:
            offset = 50;
            break;
        case 59:
            offset = 10;
            break;
        case 60:
            offset = 26;
            break;
        case 61:
            offset = 21;
            break;
        case 62:
            offset = 41;
            break;
        default:
            offset = 47;
        }
        int[] keys = new int[6];
        for (int i = 0; i < keys.length; i++)
        {
            // Key i is the 7-bit group starting at bit 7*(5-i), so key 0 comes from bits 35 to 41
            // and key 5 from bits 0 to 6. Subtracting the offset and adding 128 when negative
            // keeps each key in 0..127; a group of 5 with offset 9 gives 5-9+128 = 124.
            long key = tag >>> 7 * (5 - i) & 0x7FL;
            int value = (int) key - offset;
            if (value < 0)
            {
                value += 128;
            }
            keys[i] = value;
        }
        char[] result = ((String) descriptor).toCharArray();
        for (int i = 0; i < result.length; i++)
        {
            // Keys are used cyclically, so character 7 uses keys[1]; a zero key ends decoding and
            // leaves every later character as stored.
            int key = keys[i % keys.length];
            if (key == 0)
            {
                break;
            }
            result[i] = (char) (result[i] ^ key);
        }
        namePool[index] = new String(result);
        return index;
    }

    private static MethodHandle buildHandle(MethodHandles.Lookup lookup,
            MutableCallSite cs, String descriptor, MethodType type,
            long tag)
    {
        // The first character of descriptor, which is the call-site name bound by bootstrap8,
        // selects the kind of handle: four characters mean instance getter, instance setter,
        // static getter or static setter of a field, two more mean virtual or static method, and
        // any other character means a special invocation with the declaring class as caller.
        char targetType = descriptor.charAt(0);
        Field f = null;
        Method m = null;
        try
        {
            Class cls;
            MethodHandle h;
            if (targetType == '\u00f6' || targetType == '\u00de'
                    || targetType == 'C'
                    || targetType == '\u00f4')
            {
                f = resolveField84(tag);
                cls = f.getDeclaringClass();
                String name = f.getName();
                Class fType = f.getType();
                if (targetType == '\u00f6')
                {
                    h = lookup.findGetter(cls, name, fType);
                } else if (targetType == '\u00de')
                {
                    h = lookup.findSetter(cls, name, fType);
                } else if (targetType == 'C')
                {
                    h = lookup.findStaticGetter(cls, name, fType);
                } else
                {
                    h = lookup.findStaticSetter(cls, name, fType);
                }
            } else
            {
                m = resolveMethod84(tag);
                cls = m.getDeclaringClass();
                String name = m.getName();
                MethodType mType = MethodType.methodType(m.getReturnType(),
                        m.getParameterTypes());
                if (targetType == '\u00d5')
                {
                    h = lookup.findVirtual(cls, name, mType);
                } else if (targetType == '\u00d3')
                {
                    h = lookup.findStatic(cls, name, mType);
                } else
                {
                    h = lookup.findSpecial(cls, name, mType, cls);
                }
            }
            // The call site appends the long tag as its last argument, so a long is inserted at
            // that position for the handle to ignore. For a getter at a site of type
            // (Receiver,long)T, parameterCount is 2 and the getter (Receiver)T becomes
            // (Receiver,long)T.
            h = MethodHandles.dropArguments(h, type.parameterCount() - 1,
                    long.class);
            return h;
        } catch (Exception e)
        {
            // Only text is kept here: the exception's class name, the resolved member, or " null "
            // when resolution failed before one was found, and the exception's own message.
            throw new RuntimeException(
                    "" + e.getClass()
                            .getName()
                            + " : " + (f != null ? f.toString()
                                    : m != null ? m.toString() : " null ")
                            + " : " + e.toString());
        }
    }

    /**
     * Linear search of the current panel's children for the ToolbarSlot whose model equals the
     * given module; returns null when none matches, and requires a constructed panel.
     */
    public static ToolbarSlot findTask(Module model)
    {
        for (Component2 comp : instance
                .getChildren())
        {
            if (!(comp instanceof ToolbarSlot))
            {
                continue;
            }
            if (!(((ToolbarSlot) comp).getModel()
                    .equals(model)))
            {
                continue;
            }
            return (ToolbarSlot) comp;
        }
        return null;
    }

    private static Field findDeclaredField76(Class type, String fieldName,
            Class fieldType)
    {
        for (Field field : type.getDeclaredFields())
        {
            String name = field.getName();
            if (name.equals(fieldName) && field.getType() == fieldType)
            {
                return field;
            }
        }
        return null;
    }

    public DynamicLinker3()
    {
        super(ModuleCategory.swatchL);
        instance = this;
    }

    @Override
    public void build()
    {
        panel = new ToolbarPanel3(this,
                stringSite0(4250, 292346617386201L),
                stringSite1(4251, 292346617386201L));
        addPanel(panel);
    }

    /**
     * Rebuilds the slots from scratch, one per module; the panel must already exist, because
     * clearChildren is called outside the try. An exception while building is reported and stops
     * the loop, leaving the slots added so far in place.
     */
    public static void runTasks()
    {
        instance.clearChildren();
        try
        {
            // The CopyOnWriteArrayList constructor copies the module list, so changes to the
            // manager's list during the loop do not affect this iteration.
            for (final Module environment : new CopyOnWriteArrayList<>(AppController.current.getModuleManager()
                    .getModules()))
            {
                final ToolbarSlot taskComp = new ToolbarSlot(instance,
                        environment);
                instance.addChild(taskComp, new Object[0]);
                taskComp.rebuildItems();
            }
        } catch (Exception e)
        {
            AppController.reportError(e);
        }
    }

    /**
     * Same search as findField21 but for methods: the type's own declared methods first, then each
     * superinterface recursively, first match wins.
     */
    private static Method findMethod(Class cls, String methodName,
            Class returnType, int length, Class[] parameterTypes)
    {
        for (;;)
        {
            Method method = findDeclaredMethod72(cls, methodName, returnType,
                    length, parameterTypes);
            if (method != null)
            {
                return method;
            }
            Class[] interfaces = cls.getInterfaces();
            if (interfaces != null)
            {
                for (int i = 0; i < interfaces.length; i++)
                {
                    method = findMethod(interfaces[i], methodName, returnType,
                            length, parameterTypes);
                    if (method != null)
                    {
                        return method;
                    }
                }
            }
            return null;
        }
    }

    // The decoded entry is "owner\bname\bT1\b...\bTn\bReturn\b", every class
    // given as a base-36 tag; the separator is the backspace character (8).
    private static Method resolveMethod84(long tag)
    {
        Method m;
        int index = decodeIndex38(tag);
        Object value = valuePool[index];
        if (value instanceof String)
        {
            String src = namePool[index];
            int p = 0;
            // Character 8 is the separator; each class entry must be followed by one, because
            // substring is bounded by the next separator found.
            int q = src.indexOf(8);
            Class owner = resolveClass76(Long.parseLong(src.substring(p, q),
                    36));
            p = q + 1;
            q = src.indexOf(8, p);
            String name = src.substring(p, q);
            // number of class entries after the name: parameters plus return type
            int count = -1;
            int next = q;
            do
            {
                ++count;
                ++next;
            } while ((next = src.indexOf(8, next)) > -1);
            // The last entry is the return type, so one fewer remain as parameters; with two
            // entries after the name, count is 2 and size is 1.
            int size = count - 1;
            Class[] argTypes = new Class[size];
            Class rett = null;
            p = q + 1;
            for (int i = 0; i < count; i++)
            {
                q = src.indexOf(8, p);
                // rett takes every entry in turn, so after the loop it holds the last one, the
                // return type, while only the first size entries are stored as parameter classes.
                rett = resolveClass76(
                        Long.parseLong(src.substring(p, q), 36));
                if (i < size)
                {
                    argTypes[i] = rett;
                }
                p = q + 1;
            }
            // First pass walks the superclass chain looking only at declared methods, stopping
            // after java.lang.Object; the resolved Method replaces the pool entry so later calls
            // take the cached branch below.
            Class cls = owner;
            while (true)
            {
                m = findDeclaredMethod72(cls, name, rett, size, argTypes);
                if (m != null)
                {
                    valuePool[index] = m;
                    return m;
                }
                if (cls.getName().equals("java.lang.Object"))
                {
                    break;
                }
                if ((cls = cls.getSuperclass()) == null)
                {
                    resolveClass76(235198392510858L);
                    break;
                }
            }
            // Second pass checks the interfaces of the owner and of each superclass, with
            // findMethod searching superinterfaces recursively.
            cls = owner;
            while (true)
            {
                Class[] interfaces = cls.getInterfaces();
                if (interfaces != null)
                {
                    for (int i = 0; i < interfaces.length; i++)
                    {
                        m = findMethod(interfaces[i], name, rett, size,
                                argTypes);
                        if (m != null)
                        {
                            valuePool[index] = m;
                            return m;
                        }
                    }
                }
                if (cls.getName().equals("java.lang.Object"))
                {
                    break;
                }
                if ((cls = cls.getSuperclass()) == null)
                {
                    // no superclass left: continue with the fallback class entry
                    cls = resolveClass76(235198392510858L);
                }
            }
            // Reached only when neither pass finds a match; the message lists owner, return type,
            // name and parameter classes.
            StringBuffer error = new StringBuffer();
            error.append("NoSuchMethodException in ");
            error.append(owner.getName());
            error.append(' ');
            error.append(rett.getName());
            error.append(' ');
            error.append(name);
            error.append('(');
            for (int i$ = 0; i$ < size; i$++)
            {
                error.append(argTypes[i$].getName());
                if (i$ + 1 < size)
                {
                    error.append(", ");
                }
            }
            error.append(')');
            throw new RuntimeException(error.toString());
        }
        m = (Method) value;
        return m;
    }

    // The decoded entry is "owner\bname\btype", every class given as a base-36 tag.
    private static Field resolveField84(long tag)
    {
        Field f;
        int index = decodeIndex38(tag);
        Object value = valuePool[index];
        // The last entry is the field type and runs to the end of the text, so no trailing
        // separator is read.
        if (value instanceof String)
        {
            String src = namePool[index];
            int p = 0;
            int q = src.indexOf(8);
            Class owner = resolveClass76(Long.parseLong(src.substring(p, q),
                    36));
            p = q + 1;
            q = src.indexOf(8, p);
            String name = src.substring(p, q);
            p = q + 1;
            Class type = resolveClass76(
                    Long.parseLong(src.substring(p), 36));
            Class cls = owner;
            // At each class level the declared fields are checked before that class's interfaces,
            // and only then does the search move to the superclass; a match is cached in the pool.
            for (;;)
            {
                f = findDeclaredField76(cls, name, type);
                if (f != null)
                {
                    valuePool[index] = f;
                    return f;
                }
                Class[] interfaces = cls.getInterfaces();
                if (interfaces != null)
                {
                    for (int i = 0; i < interfaces.length; i++)
                    {
                        f = findField21(interfaces[i], name, type);
                        if (f != null)
                        {
                            valuePool[index] = f;
                            return f;
                        }
                    }
                }
                // Reaching java.lang.Object without a match ends the search with an exception
                // naming owner, type and field.
                if (cls.getName().equals("java.lang.Object"))
                {
                    StringBuffer error = new StringBuffer();
                    error.append("NoSuchFieldException in ");
                    error.append(owner.getName());
                    error.append(' ');
                    error.append(type.getName());
                    error.append(' ');
                    error.append(name);
                    throw new RuntimeException(error.toString());
                }
                cls = cls.getSuperclass();
                if (cls == null)
                {
                    // no superclass left: continue with the fallback class entry
                    cls = resolveClass76(235198392510858L);
                }
            }
        }
        f = (Field) value;
        return f;
    }

    /**
     * Decodes the slot if needed, loads the named class with Class.forName using this class's
     * loader, and caches the Class in the pool; a load failure becomes a RuntimeException carrying
     * only the original's toString text.
     */
    private static Class resolveClass76(long tag)
    {
        Class clz;
        int index = decodeIndex38(tag);
        Object value = valuePool[index];
        try
        {
            if (value instanceof String)
            {
                clz = Class.forName(namePool[index]);
                valuePool[index] = clz;
                return clz;
            }
        } catch (Exception e)
        {
            throw new RuntimeException(e.toString());
        }
        clz = (Class) value;
        return clz;
    }

    private static RenderException checked(RenderException e)
    {
        return e;
    }

    /**
     * Receives the call's arguments with the tag last; after the site's target is replaced, later
     * calls go straight to the built handle and skip this method. The spreader unpacks the Object
     * array back into h's parameter types, so arguments.length must equal h's parameter count,
     * which includes the dropped tag.
     */
    private static Object bootstrapInvoke(MethodHandles.Lookup lookup,
            MutableCallSite cs, String descriptor, MethodType type,
            Object[] arguments)
    {
        try
        {
            MethodHandle h = buildHandle(lookup, cs, descriptor, type,
                    ((Long) arguments[arguments.length - 1]).longValue());
            cs.setTarget(MethodHandles.explicitCastArguments(h, type));
            MethodHandle spreader = h.asSpreader(Object[].class,
                    arguments.length);
            Object result = spreader.invoke(arguments);
            return result;
        } catch (Throwable thrown)
        {
            // Any failure, checked ones included, leaves unchanged rather than wrapped.
            throw rethrowUnchecked(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(
            Throwable t)
            throws T
    {
        throw (T) t;
    }

    /**
     * Looks up, once, a static method of this class with bootstrapType0's shape and caches it in
     * slot 0; a reflective failure is cached as the matching LinkageError, so every later call
     * throws that same error.
     */
    private static MethodHandle bootstrapHandle0()
    {
        int idx0 = 0;
        final LinkCell cell0 = LinkCell.cells.get(idx0);
        if (cell0 != null)
        {
            return (MethodHandle) cell0.get();
        } else
        {
            LinkCell s = null;
            try
            {
                MethodHandle bootstrap = MethodHandles.lookup()
                        .findStatic(DynamicLinker3.class, "",
                                bootstrapType0());
                s = LinkCell.keep(idx0, bootstrap, null);
            } catch (ReflectiveOperationException failure)
            {
                s = LinkCell.keep(idx0, null,
                        LinkCell.failure(failure));
            } catch (LinkageError failure)
            {
                s = LinkCell.keep(idx0, null, failure);
            }
            return (MethodHandle) s.get();
        }
    }

    private static MethodType bootstrapType0()
    {
        // Lookup, call site, name and type are bound by bootstrap8, and the Object array carries
        // the call's own arguments.
        Class<?>[] parameterArray = new Class<?>[] { MethodHandles.Lookup.class,
                MutableCallSite.class, String.class, MethodType.class,
                Object[].class };
        MethodType type = MethodType.methodType(Object.class, parameterArray);
        return type;
    }

    /**
     * Resolves a String from an index and an encoded value through a call site cached in slot 1,
     * created on first use with the bootstrap from bootstrapHandle1. invokeExact needs the exact
     * (int,long)String signature given by the String cast and the int and long arguments; changing
     * any of them throws WrongMethodTypeException.
     */
    private static String stringSite0(int index, long encodedValue)
    {
        int idx0 = 1;
        final LinkCell cell0 = LinkCell.cells.get(idx0);
        if (cell0 != null)
        {
            try
            {
                return (String) ((CallSite) cell0.get()).getTarget()
                        .invokeExact(index, encodedValue);
            } catch (Throwable thrown)
            {
                throw LinkCell.<RuntimeException> pass(thrown);
            }
        } else
        {
            LinkCell s = null;
            try
            {
                s = LinkCell.keep(idx0,
                        LinkCell.site(bootstrapHandle1(),
                                MethodHandles.lookup(), "",
                                stringSiteType()),
                        null);
            } catch (LinkageError failure)
            {
                // A LinkageError from creating the bootstrap or the site is cached in this slot,
                // so later calls rethrow it instead of retrying; other Errors pass through
                // uncached.
                s = LinkCell.keep(idx0, null, failure);
            }
            try
            {
                return (String) ((CallSite) s.get()).getTarget()
                        .invokeExact(index, encodedValue);
            } catch (Throwable thrown)
            {
                throw LinkCell.<RuntimeException> pass(thrown);
            }
        }
    }

    /**
     * Same lazy lookup as bootstrapHandle0, in slot 2, for the CallSite-returning bootstrap shape;
     * both string sites share this one handle.
     */
    private static MethodHandle bootstrapHandle1()
    {
        int idx0 = 2;
        final LinkCell cell0 = LinkCell.cells.get(idx0);
        if (cell0 != null)
        {
            return (MethodHandle) cell0.get();
        } else
        {
            LinkCell s = null;
            try
            {
                MethodHandle bootstrap = MethodHandles.lookup()
                        .findStatic(DynamicLinker3.class, "",
                                bootstrapType1());
                s = LinkCell.keep(idx0, bootstrap, null);
            } catch (ReflectiveOperationException failure)
            {
                s = LinkCell.keep(idx0, null,
                        LinkCell.failure(failure));
            } catch (LinkageError failure)
            {
                s = LinkCell.keep(idx0, null, failure);
            }
            return (MethodHandle) s.get();
        }
    }

    /**
     * The usual invokedynamic bootstrap shape: lookup, name and expected type in, CallSite out.
     */
    private static MethodType bootstrapType1()
    {
        Class<?>[] parameterArray = new Class<?>[] { MethodHandles.Lookup.class,
                String.class, MethodType.class };
        MethodType type = MethodType.methodType(CallSite.class,
                parameterArray);
        return type;
    }

    /**
     * Must stay equal to the invokeExact signature used by stringSite0 and stringSite1, since
     * LinkCell.site rejects a site whose target type differs.
     */
    private static MethodType stringSiteType()
    {
        Class<?>[] parameterArray = new Class<?>[] { int.class, long.class };
        MethodType type = MethodType.methodType(String.class, parameterArray);
        return type;
    }

    /**
     * Identical to stringSite0 but cached in slot 3, so each of the two label values in build
     * comes from its own call site.
     */
    private static String stringSite1(int index, long encodedValue)
    {
        int idx0 = 3;
        final LinkCell cell0 = LinkCell.cells.get(idx0);
        if (cell0 != null)
        {
            try
            {
                return (String) ((CallSite) cell0.get()).getTarget()
                        .invokeExact(index, encodedValue);
            } catch (Throwable thrown)
            {
                throw LinkCell.<RuntimeException> pass(thrown);
            }
        } else
        {
            LinkCell s = null;
            try
            {
                s = LinkCell.keep(idx0,
                        LinkCell.site(bootstrapHandle1(),
                                MethodHandles.lookup(), "",
                                stringSiteType()),
                        null);
            } catch (LinkageError failure)
            {
                s = LinkCell.keep(idx0, null, failure);
            }
            try
            {
                return (String) ((CallSite) s.get()).getTarget()
                        .invokeExact(index, encodedValue);
            } catch (Throwable thrown)
            {
                throw LinkCell.<RuntimeException> pass(thrown);
            }
        }
    }
}
