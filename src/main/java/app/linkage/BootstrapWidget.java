/*
 * A fixed-size widget that holds one text input panel and, when dispatched, splits that panel's
 * text into two parts and registers them as a session configuration with the current application
 * controller. The panel's constructor string and the split separator are fetched at runtime
 * through lazily linked method-handle call sites, kept in a four-cell atomic cache. Each call site
 * starts with a target that, on its first invocation, looks up a field or method described by a
 * packed long key and installs a direct handle to it. It then performs that first call itself. The
 * key selects a slot in two static tables that the static initializer fills before any lookup
 * runs.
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

public class BootstrapWidget extends ScrollPanel
{

    /**
     * The only child component; it is created in the instance initializer, so it already exists
     * when the constructor places it in the root array.
     */
    LevelPanel input;

    {
        // stringSite links cache cell 0 on first use; if that linking fails, the error is kept in
        // the cell and thrown again on every later construction.
        input = new DispatchingLevelPanel(this, stringSite(3394, 315349848427036L));
    }

    public BootstrapWidget()
    {
        super();

        // All three child-manager options are switched off before the roots are set.
        ChildManager options = this.getChildManager();
        options.setOption1(false);
        options.setOption2(false);
        options.setOption3(false);

        // One-element root array; the input panel is the widget's only root.
        Component2[] tempTuple = new Component2[]
        { input };

        setRoots(tempTuple);
    }

    /**
     * The preferred size is fixed at 104 wide by 22 high, whatever the content.
     */
    @Override
    public double getPreferredHeight()
    {
        return 22;
    }

    @Override
    public double getPreferredWidth()
    {
        return 104;
    }

    /**
     * This override, and the three after it, do nothing, so content updates, ticks, messages and
     * layout notifications leave the widget unchanged.
     */
    @Override
    public void updateContent()
    {

    }

    @Override
    public void onTick()
    {

    }

    @Override
    public void onMessage(Event e)
    {

    }

    @Override
    public void onLayout()
    {

    }

    @Override
    public void layout()
    {

        // Layout is left entirely to the superclass.
        super.layout();
    }

    private void dispatchPair()
    {
        // Empty text returns at once without touching the panel; invalid text is cleared without
        // registering anything.
        if (input.getText().isEmpty())
        {
            return;
        }

        if (!input.isValid())
        {
            input.setText("");
            return;
        }

        String s = input.getText();
        // String.split treats the separator fetched from stringSite2 as a regular expression and
        // drops trailing empty strings, so input ending in the separator yields a single part.
        String[] parts = s.split(stringSite2(3395, 315349848427036L));

        // The text "a" followed by the separator and then "b" registers ("a", "b"); text with no
        // separator, such as "a", registers ("a", "a"); any parts after the second are ignored.
        String left = parts[0];
        String right = parts.length > 1 ? parts[1] : parts[0];

        AppController.current.getSessionRegistry().register(new SessionConfig(left, right));

        // The text is cleared only after register returns, so if register throws, the input stays
        // in place.
        input.setText("");
    }

    /**
     * Static entry point that runs the private dispatch on the given widget instance.
     */
    static void runDispatch(BootstrapWidget input)
    {
        input.dispatchPair();
    }

    /**
     * Each cell holds either a linked value or the LinkageError raised while linking it. Because
     * cells are filled only from null, the first outcome stored, success or failure, is the one
     * every caller then sees.
     */
    private static final class LinkageCache
    {

        /**
         * Cell use in this class: 0 holds stringSite's call site, 1 the bootstrap handle, 2
         * stringSite2's call site and 3 the handle for linkAndInvoke.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<LinkageCache> cells =
                new java.util.concurrent.atomic.AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        LinkageCache(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        static LinkageCache keep(int cell, Object value, LinkageError error)
        {
            // A thread that loses the race discards its own entry and returns the winner's, so
            // concurrent linkers end up sharing one result.
            cells.compareAndSet(cell, null, new LinkageCache(value, error));
            return cells.get(cell);
        }

        Object get()
        {
            // A failed link is not retried; the same error object is thrown on every access.
            if (error != null)
            {
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] must be the MethodType the caller expects. The bootstrap result must be a
         * CallSite whose target has exactly that type. Errors pass through unchanged, and any
         * other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite))
                {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2]))
                {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error failure)
            {
                throw failure;
            } catch (Throwable failure)
            {
                throw new BootstrapMethodError(failure);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                // A bootstrap method must take at least two parameters, the first a Lookup;
                // otherwise it is rejected before it is called.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                {
                    throw new BootstrapMethodError();
                }
                // The result passes through an identity handle of the class in arguments[2], so a
                // value of the wrong type fails here and is wrapped like any other non-Error
                // failure.
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error failure)
            {
                throw failure;
            } catch (Throwable failure)
            {
                throw new BootstrapMethodError(failure);
            }
        }

        /**
         * A LinkageError cause is returned directly. Otherwise IllegalAccessException becomes
         * IllegalAccessError, NoSuchMethodException becomes NoSuchMethodError,
         * NoSuchFieldException becomes NoSuchFieldError, and anything else becomes
         * IncompatibleClassChangeError, with the cause set to the original's cause or, if there is
         * none, the original itself.
         */
        static LinkageError failure(ReflectiveOperationException failure)
        {
            if (failure.getCause() instanceof LinkageError)
            {
                return (LinkageError) failure
                        .getCause();
            }
            LinkageError error =
                    new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException)
            {
                error = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException)
            {
                error = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException)
            {
                error = new NoSuchFieldError(failure.getMessage());
            }
            error.initCause(failure.getCause() != null ? failure.getCause() : failure);
            return error;
        }

        /**
         * The unchecked generic cast lets a checked throwable leave without a throws clause; the
         * method never returns, and its return type exists only so callers can write "throw
         * pass(...)".
         */
        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T
        {
            throw (T) failure;
        }
    }

    private static FlowException unwrapFault(FlowException failure)
    {
        return failure;
    }

    /**
     * Links cell 0 on first use as a call site of type (int, long) String, then calls its current
     * target with the slot and key.
     */
    private static String stringSite(int slot, long key)
    {
        LinkageCache linked = LinkageCache.cells.get(0);
        if (linked == null)
        {
            try
            {
                linked = LinkageCache.keep(0,
                        LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(),
                                "", stringType()),
                        null);
            } catch (LinkageError failure)
            {
                linked = LinkageCache.keep(0, null, failure);
            }
        }
        try
        {
            // invokeExact needs the static types to match (int, long) String exactly, which is why
            // both arguments and the result are cast.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact((int) slot, (long) key);
        } catch (Throwable failure)
        {
            // Whatever the target throws, checked or not, reaches the caller unwrapped.
            throw LinkageCache.<RuntimeException>pass(failure);
        }
    }

    /**
     * Same steps as stringSite but on cell 2, so the two helpers own separate call sites that link
     * and swap their targets independently.
     */
    private static String stringSite2(int slot, long key)
    {
        LinkageCache linked = LinkageCache.cells.get(2);
        if (linked == null)
        {
            try
            {
                linked = LinkageCache.keep(2,
                        LinkageCache.site(bootstrapHandle(),
                                MethodHandles.lookup(), "",
                                stringType()),
                        null);
            } catch (LinkageError failure)
            {
                linked = LinkageCache.keep(2, null, failure);
            }
        }
        try
        {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact((int) slot, (long) key);
        } catch (Throwable failure)
        {
            throw LinkageCache.<RuntimeException>pass(failure);
        }
    }

    private static MethodHandle bootstrapHandle()
    {
        LinkageCache linked = LinkageCache.cells.get(1);
        if (linked == null)
        {
            try
            {
                // Looks up a static method on this class with the (Lookup, String, MethodType)
                // CallSite shape; reflective failures are converted to LinkageErrors before
                // caching, so the cell only ever stores LinkageErrors.
                linked = LinkageCache.keep(1, MethodHandles.lookup().findStatic(
                        BootstrapWidget.class, "",
                        bootstrapType()), null);
            } catch (ReflectiveOperationException failure)
            {
                linked = LinkageCache.keep(1, null, LinkageCache.failure(failure));
            } catch (LinkageError failure)
            {
                linked = LinkageCache.keep(1, null, failure);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the signature of bootstrap; site relies on this order, because it reads the
     * MethodType from arguments[2].
     */
    private static MethodType bootstrapType()
    {
        Class<?>[] parameters =
                { (Class<?>) MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The shape shared by both string call sites: an int slot and a long key in, a String out.
     */
    private static MethodType stringType()
    {
        Class<?>[] parameters =
                { int.class, long.class };
        return MethodType.methodType(String.class, parameters);
    }

    // Creates a call site whose first invocation resolves the real target.
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type)
    {
        // A MutableCallSite is used so linkAndInvoke can later replace this first target with the
        // resolved one.
        MutableCallSite site = new MutableCallSite(type);
        try
        {
            // The invoke handle is (Lookup, MutableCallSite, String, MethodType, Object[]) Object.
            // asCollector gathers the call site's arguments into the Object[], and insertArguments
            // binds the first four. For the type (int, long) String, a call with 3 and 7L boxes
            // both values into a two-element array, and explicitCastArguments casts the Object
            // result back to String.
            MethodHandle collector = invokeHandle().asCollector(Object[].class, type.parameterCount());
            MethodHandle bound = MethodHandles.insertArguments(collector, 0, lookup, site, name, type);
            MethodHandle adapted = MethodHandles.explicitCastArguments(bound, type);
            site.setTarget(adapted);
        } catch (Exception e)
        {
            // The wrapped exception's message carries the name and the call-site type.
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
        return site;
    }

    private static MethodHandle invokeHandle()
    {
        LinkageCache linked = LinkageCache.cells.get(3);
        if (linked == null)
        {
            try
            {
                // Looks up linkAndInvoke's shape on this class and caches the handle, or the
                // LinkageError, in cell 3.
                linked = LinkageCache.keep(3, MethodHandles.lookup().findStatic(
                        BootstrapWidget.class, "",
                        invokeType()), null);
            } catch (ReflectiveOperationException failure)
            {
                linked = LinkageCache.keep(3, null, LinkageCache.failure(failure));
            } catch (LinkageError failure)
            {
                linked = LinkageCache.keep(3, null, failure);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches linkAndInvoke's parameter list and the order in which bootstrap binds its arguments.
     */
    private static MethodType invokeType()
    {
        Class<?>[] parameters =
                { (Class<?>) MethodHandles.Lookup.class, (Class<?>) MutableCallSite.class, String.class,
                        (Class<?>) MethodType.class, Object[].class };
        return MethodType.methodType(Object.class, parameters);
    }

    // Resolves the target, installs it on the call site and performs the first call.
    private static Object linkAndInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String name,
            MethodType type, Object[] arguments)
    {
        try
        {
            // The last call argument must be a boxed Long, since it is read as the key that
            // describes the member to resolve.
            MethodHandle target =
                    createHandle(lookup, site, name, type, ((Long) arguments[arguments.length - 1]).longValue());
            // Later calls on this site go straight to the resolved handle and no longer pass
            // through this method.
            site.setTarget(MethodHandles.explicitCastArguments(target, type));
            // The first call runs here: the argument array is spread back over the target's
            // parameters, and the result is returned to the original caller.
            return target.asSpreader(Object[].class, arguments.length).invoke(arguments);
        } catch (Throwable e)
        {
            // Anything the target throws reaches the caller unwrapped, checked exceptions
            // included.
            throw rethrow(e);
        }
    }

    private static MethodHandle createHandle(
            MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long kMask)
    {
        // The first character of the name selects the kind of handle. 'W' gives an instance
        // getter, 0xfe an instance setter, 'w' a static getter and 0xc8 a static setter; every
        // other value selects a method.
        char kind = name.charAt(0);
        Method method = null;
        Field fd = null;
        try
        {
            Class<?> declaringClass;
            MethodHandle target = null;

            if (kind == 'W' || kind == 0xfe || kind == 'w' || kind == 0xc8)
            {
                fd = resolveField(kMask);

                declaringClass = fd.getDeclaringClass();
                String fieldName = fd.getName();
                Class<?> fieldType = fd.getType();

                if (kind == 'W')
                {
                    target = lookup.findGetter(declaringClass, fieldName, fieldType);
                } else if (kind == 0xfe)
                {
                    target = lookup.findSetter(declaringClass, fieldName, fieldType);
                } else if (kind == 'w')
                {
                    target = lookup.findStaticGetter(declaringClass, fieldName, fieldType);
                } else
                {
                    target = lookup.findStaticSetter(declaringClass, fieldName, fieldType);
                }
            } else
            {
                method = resolveMethod(kMask);

                declaringClass = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType methodType =
                        MethodType.methodType(method.getReturnType(), method.getParameterTypes());

                // 0xd3 selects a virtual lookup and 0xfc a static one; any other kind gets a
                // special lookup with the declaring class as the caller.
                if (kind == 0xd3)
                {
                    target = lookup.findVirtual(declaringClass, methodName, methodType);
                } else if (kind == 0xfc)
                {
                    target = lookup.findStatic(declaringClass, methodName, methodType);
                } else
                {
                    target = lookup.findSpecial(declaringClass, methodName, methodType, declaringClass);
                }
            }

            // An ignored long is inserted before the last call-site position, so the handle
            // accepts the trailing key. For a call-site type (Object, long) Object, a getter of
            // type (Object) int becomes (Object, long) int.
            return MethodHandles.dropArguments(target, type.parameterCount() - 1, long.class);

        } catch (Exception e)
        {
            // The message records the exception class, the member (if one was found, else " null
            // ") and the exception text; only that text reaches the RuntimeException.
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName());
            builder.append(" : ");
            builder.append(fd != null ? fd.toString() : method != null ? method.toString() : " null ");
            builder.append(" : ");
            builder.append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    // Entries hold owner key, field name and type key separated by '\b'.
    private static Field resolveField(long k)
    {
        // decodeSlot makes sure the slot's text is present; the cache entry is still a String
        // until the first successful lookup.
        int slot = decodeSlot(k);
        Object cached = resolvedCache[slot];

        if (cached instanceof String)
        {
            String s = classNames[slot];
            int p = s.indexOf('\b');
            // Keys are parsed in base 36. The entry "a", '\b', "count", '\b', "b" gives owner key
            // 10, field name "count" and type key 11.
            long ownerHash = Long.parseLong(s.substring(0, p), 36);
            Class<?> ownerClass = resolveClass(ownerHash);

            int p1 = p + 1;
            p = s.indexOf('\b', p1);
            String fieldName = s.substring(p1, p);

            p1 = p + 1;
            long typeHash = Long.parseLong(s.substring(p1), 36);
            Class<?> fieldType = resolveClass(typeHash);
            Class<?> owner = ownerClass;
            // The search checks the declared fields of each class in the superclass chain, then
            // the interfaces of that class recursively. It fails only after java.lang.Object
            // itself has been searched.
            while (true)
            {
                Field fd = findDeclaredField(owner, fieldName, fieldType);
                if (fd != null)
                {
                    // Storing the Field replaces the String, so later calls skip both parsing and
                    // the search.
                    resolvedCache[slot] = fd;
                    return fd;
                }
                Class<?>[] intfs = owner.getInterfaces();
                if (intfs != null)
                {
                    for (int i = 0; i < intfs.length; i++)
                    {
                        fd = findField(intfs[i], fieldName, fieldType);
                        if (fd != null)
                        {
                            resolvedCache[slot] = fd;
                            return fd;
                        }
                    }
                }
                if (owner.getName().equals("java.lang.Object"))
                {
                    StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ").append(ownerClass.getName()).append(' ');
                    sb.append(fieldType.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(sb.toString());
                }
                owner = owner.getSuperclass();
                if (owner == null)
                {
                    // When a chain ends without reaching java.lang.Object, the walk carries on
                    // from the class resolved by this fixed key.
                    owner = resolveClass(279711615949046L);
                }
            }
        }
        return (Field) cached;
    }

    private static Class resolveClass(long k)
    {
        Class<?> result = null;
        int slot = decodeSlot(k);
        Object cached = resolvedCache[slot];

        try
        {
            // Only a String entry triggers loading; a cached Class is returned as is. Slot 1, for
            // example, is preset to int.class, so Class.forName is never called for it.
            if (cached instanceof String)
            {
                result = Class.forName(classNames[slot]);
                resolvedCache[slot] = result;
                return result;
            }
        } catch (Exception e)
        {
            // A failed load becomes a RuntimeException that carries only the original exception's
            // text.
            throw new RuntimeException(e.toString());
        }
        return (Class) cached;
    }

    // Entries hold owner key, method name, parameter type keys and return type key, each followed by '\b'.
    private static Method resolveMethod(long k)
    {
        // Like resolveField, this decodes the slot's text first and parses it only while the cache
        // still holds a String.
        int slot = decodeSlot(k);
        Object cached = resolvedCache[slot];

        if (cached instanceof String)
        {
            String s = classNames[slot];
            int p = s.indexOf('\b');
            long ownerHash = Long.parseLong(s.substring(0, p), 36);
            Class<?> ownerClass = resolveClass(ownerHash);

            int p1 = p + 1;
            p = s.indexOf('\b', p1);
            String methodName = s.substring(p1, p);

            String hash = null;
            int parameterCount = -1;
            p1 = p;
            int p2 = p1;
            // This counts the '\b' characters after the one that ends the name, and the count
            // minus one is the number of parameters. In "a", '\b', "sum", '\b', "b", '\b', "b",
            // '\b', "c", '\b' there are three, so there are two parameters of key 11 and the
            // return type has key 12.
            while (true)
            {
                parameterCount++;
                p2++;
                p2 = s.indexOf('\b', p2);
                if (p2 <= -1)
                {
                    break;
                }
            }
            parameterCount--;

            Class<?>[] parameterTypes = new Class<?>[parameterCount];
            Class<?> returnType = null;
            p1++;
            // The loop reads one key more than there are parameters; the last key read becomes the
            // return type.
            for (int i = 0; i < parameterCount + 1; i++)
            {
                p2 = s.indexOf('\b', p1);
                hash = s.substring(p1, p2);
                returnType = resolveClass(Long.parseLong(hash, 36));
                if (i < parameterCount)
                {
                    parameterTypes[i] = returnType;
                }
                p1 = p2 + 1;
            }

            Class<?> owner = ownerClass;
            // The first pass checks declared methods along the superclass chain up to
            // java.lang.Object; the second checks every interface of each class in that chain.
            while (true)
            {
                Method method = findDeclaredMethod(
                        owner, methodName, returnType, parameterCount, parameterTypes);
                if (method != null)
                {
                    resolvedCache[slot] = method;
                    return method;
                }
                if (owner.getName().equals("java.lang.Object"))
                {
                    break;
                }

                owner = owner.getSuperclass();
                if (owner == null)
                {
                    resolveClass(279711615949046L);
                    break;
                }
            }

            owner = ownerClass;
            while (true)
            {
                Class<?>[] intfs = owner.getInterfaces();
                if (intfs != null)
                {
                    for (int i = 0; i < intfs.length; i++)
                    {

                        Method method = findMethod(
                                intfs[i], methodName, returnType, parameterCount, parameterTypes);
                        if (method != null)
                        {
                            resolvedCache[slot] = method;
                            return method;
                        }
                    }
                }
                if (owner.getName().equals("java.lang.Object"))
                {
                    break;
                }
                owner = owner.getSuperclass();
                if (owner == null)
                {
                    owner = resolveClass(279711615949046L);
                }
            }

            // No match in either pass: the message lists the owner, return type, name and
            // parameter types.
            StringBuffer sb = new StringBuffer();

            sb.append("NoSuchMethodException in ").append(ownerClass.getName()).append(' ');
            sb.append(returnType.getName()).append(' ').append(methodName).append('(');
            for (int i = 0; i < parameterCount; i++)
            {
                sb.append(parameterTypes[i].getName());
                if (i + 1 < parameterCount)
                {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }

        return (Method) cached;
    }

    /**
     * Searches the class's declared fields, then its superinterfaces depth-first; superclasses are
     * not searched here.
     */
    private static Field findField(Class<?> owner, String name, Class<?> type)
    {
        Field fd = findDeclaredField(owner, name, type);
        if (fd != null)
        {
            return fd;
        }

        Class<?>[] intfs = owner.getInterfaces();
        if (intfs != null)
        {
            for (int i = 0; i < intfs.length; i++)
            {
                fd = findField(intfs[i], name, type);
                if (fd != null)
                {
                    return fd;
                }
            }
        }
        return null;
    }

    /**
     * Needs an exact name and the identical field type, so int and Integer fields do not match
     * each other; the first match in getDeclaredFields order wins.
     */
    private static Field findDeclaredField(Class<?> owner, String name, Class<?> type)
    {
        Field[] fields = owner.getDeclaredFields();
        for (int i = 0; i < fields.length; i++)
        {
            if (!fields[i].getName().equals(name))
            {
                continue;
            }
            if (fields[i].getType() != type)
            {
                continue;
            }
            return fields[i];
        }
        return null;
    }

    /**
     * Name, return type, parameter count and each parameter type must all match exactly by
     * identity; no widening or boxing is applied.
     */
    private static Method findDeclaredMethod(
            Class<?> owner,
            String name, Class<?> returnType, int parameterCount, Class<?>[] parameterTypes)
    {
        Method[] methods = owner.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++)
        {
            if (!methods[i].getName().equals(name))
            {
                continue;
            }
            if (methods[i].getReturnType() != returnType)
            {
                continue;
            }

            Class<?>[] parmTypes = methods[i].getParameterTypes();
            if (parmTypes.length != parameterCount)
            {
                continue;
            }

            boolean match = true;
            for (int j = 0; j < parameterCount; j++)
            {
                if (parmTypes[j] == parameterTypes[j])
                {
                    continue;
                }
                match = false;
                break;
            }

            if (!match)
            {
                continue;
            }
            return methods[i];
        }
        return null;
    }

    /**
     * Searches declared methods, then superinterfaces depth-first; resolveMethod walks the
     * superclass chain itself.
     */
    private static Method findMethod(
            Class<?> owner,
            String name, Class<?> returnType, int parameterCount, Class<?>[] parameterTypes)
    {
        Method m = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
        if (m != null)
        {
            return m;
        }

        Class<?>[] intfs = owner.getInterfaces();
        if (intfs != null)
        {
            for (int i = 0; i < intfs.length; i++)
            {
                m = findMethod(intfs[i], name, returnType, parameterCount, parameterTypes);
                if (m != null)
                {
                    return m;
                }
            }
        }
        return null;
    }

    // Decodes the table entry selected by the key's top bits, using the key's low bits as an XOR pad.
    private static int decodeSlot(long k)
    {

        // The top 18 bits of the key select the slot. The text is decoded at most once, because
        // the result is stored in classNames and later calls return early.
        int slot = (int) (k >>> 46);
        if (classNames[slot] != null)
        {
            return slot;
        }
        Object cached = resolvedCache[slot];
        if (!(cached instanceof String))
        {
            return slot;
        }
        String enc = (String) cached;
        int s = 0;

        // Key bits 42 to 47 pick an offset from this fixed table; selector 63 has no case and
        // leaves the offset at 0.
        switch ((int) ((k >>> 42) & 0x3fL))
        {
            case 0:
                s = 39;
                break;
            case 1:
                s = 7;
                break;
            case 2:
                s = 49;
                break;
            case 3:
                s = 21;
                break;
            case 4:
                s = 28;
                break;
            case 5:
                s = 33;
                break;
            case 6:
                s = 54;
                break;
            case 7:
                s = 25;
                break;
            case 8:
                s = 61;
                break;
            case 9:
                s = 40;
                break;
            case 10:
                s = 35;
                break;
            case 11:
                s = 42;
                break;
            case 12:
                s = 44;
                break;
            case 13:
                s = 55;
                break;
            case 14:
                s = 36;
                break;
            case 15:
                s = 8;
                break;
            case 16:
                s = 32;
                break;
            case 17:
                s = 5;
                break;
            case 18:
                s = 53;
                break;
            case 19:
                s = 26;
                break;
            case 20:
                s = 37;
                break;
            case 21:
                s = 17;
                break;
            case 22:
                s = 34;
                break;
            case 23:
                s = 62;
                break;
            case 24:
                s = 27;
                break;
            case 25:
                s = 51;
                break;
            case 26:
                s = 6;
                break;
            case 27:
                s = 41;
                break;
            case 28:
                s = 2;
                break;
            case 29:
                s = 20;
                break;
            case 30:
                s = 24;
                break;
            case 31:
                s = 14;
                break;
            case 32:
                s = 18;
                break;
            case 33:
                s = 43;
                break;
            case 34:
                s = 4;
                break;
            case 35:
                s = 11;
                break;
            case 36:
                s = 15;
                break;
            case 37:
                s = 63;
                break;
            case 38:
                s = 47;
                break;
            case 39:
                s = 52;
                break;
            case 40:
                s = 13;
                break;
            case 41:
                s = 16;
                break;
            case 42:
                s = 60;
                break;
            case 43:
                s = 19;
                break;
            case 44:
                s = 48;
                break;
            case 45:
                s = 56;
                break;
            case 46:
                s = 58;
                break;
            case 47:
                s = 22;
                break;
            case 48:
                s = 29;
                break;
            case 49:
                s = 9;
                break;
            case 50:
                s = 10;
                break;
            case 51:
                s = 31;
                break;
            case 52:
                s = 38;
                break;
            case 53:
                s = 46;
                break;
            case 54:
                s = 45;
                break;
            case 55:
                s = 57;
                break;
            case 56:
                s = 23;
                break;
            case 57:
                s = 59;
                break;
            case 58:
                s = 12;
                break;
            case 59:
                s = 3;
                break;
            case 60:
                s = 1;
                break;
            case 61:
                s = 50;
                break;
            case 62:
                s = 30;
                break;
        }

        int k0 = s;
        int[] code = new int[6];
        for (int i = 0; i < code.length; i++)
        {

            // Six 7-bit groups are read, from bits 35 to 41 down to bits 0 to 6, and the offset is
            // subtracted modulo 128. With offset 7, the group 10 gives 3 and the group 2 gives
            // 123.
            int nibble = ((int) ((k >>> (7 * (5 - i))) & 0x7fL)) - k0;
            if (nibble < 0)
            {
                nibble += 0x80;
            }

            code[i] = nibble;
        }

        char[] buf = enc.toCharArray();
        for (int i = 0, ki = 0; i < buf.length; i++)
        {
            int nibble = code[ki];
            // A zero pad value ends decoding. If code[2] is 0, only the first two characters are
            // changed and the pad never wraps around.
            if (nibble == 0)
            {
                break;
            }

            buf[i] = (char) (buf[i] ^ nibble);
            ki = (ki + 1) % code.length;
        }

        classNames[slot] = new String(buf);
        return slot;
    }

    /**
     * Same unchecked-cast rethrow as LinkageCache.pass; it never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T
    {
        throw (T) e;
    }

    private static void initTables()
    {
        // Slot 1 is preset with a resolved int.class and its name, so decodeSlot and resolveClass
        // return at once for it; the String entries in the other slots mark them as not yet
        // resolved.
        resolvedCache[0] = "";
        resolvedCache[1] = int.class;
        classNames[1] = "java/lang/Integer";
        resolvedCache[2] = "";
        resolvedCache[3] = "";
        resolvedCache[4] = "";
    }

    /**
     * Per slot, classNames holds the decoded text (null until decoded), and resolvedCache holds a
     * String while unresolved, then the Class, Field or Method it resolved to.
     */
    private static final String[] classNames = new String[5];
    private static final Object[] resolvedCache = new Object[5];

    static
    {

        // This block must come after the array initializers above, since static initialization
        // runs in textual order and the arrays would otherwise still be null.
        initTables();
    }
}
