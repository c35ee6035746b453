/*
 * A toggle label bound to a CacheConfig: toggling flips the config's enabled flag, and painting
 * shows the config name, or a prefix followed by the value text when the value differs from the
 * name. The prefix comes from invokeSite, which routes through self-linking MutableCallSites. Each
 * member lookup is keyed by a long whose top bits pick a slot in two parallel caches.
 * decodeIndex49 fills a slot's name on first use, and loadClass, loadField and loadMethod then
 * resolve that name once and store the result back in resolvedCache. BootstrapProvider keeps each
 * lazily built bootstrap handle or call site in an atomic cell.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

public class HandleLinker extends LabelBox
{
    /**
     * Decoded text per slot, filled lazily by decodeIndex49; it holds either a class name or a
     * separator-delimited member description.
     */
    private static final String[] nameCache = new String[5];

    /**
     * Per-slot resolution state: a String marks an unresolved slot and is the encoded text that
     * decodeIndex49 reads, while a Class, Field or Method is the cached result.
     */
    private static final Object[] resolvedCache = new Object[5];

    /**
     * The config this label reads and toggles; onToggle, isActive and paint all go through it.
     */
    private CacheConfig source;

    static
    { initTables(); }

    public HandleLinker(CacheConfig config)
    {   
        super(Palette.TOGGLE, config.getName());
        source = config;
    }

    @Override
    public void onToggle(CallSiteLinker linker)
    {
        // Each call inverts the current flag, so two toggles restore the original state.
        try
        {
        source.setEnabled(!source.isEnabled());
        }
        catch(RenderException error)
        { throw passThrough(error); }
        
    }

    @Override
    public boolean isActive()
    {
        return source.isEnabled();
    }

    public CacheConfig getSource()
    {
        return source;
    }

    @Override
    public void paint()
    {
        // The default text is the plain name; it is replaced only in the branch below.
        String text = source.getName();
        try
        {
        // The prefixed form appears only when the value differs from the name and the label is not
        // selected, so a selected label shows just the name.
        if(!source.getValue().equals(source.getName()) && !isSelected())
        {
        text = invokeSite(124, 297922473462472L) + source.getValueText();
        }
        }
        catch(RenderException error)
        { throw passThrough(error); }
        // Text is set before super.paint() so the base class paints the updated label.
        setText(text);
        super.paint();
    }

    /**
     * Returns its argument unchanged, so `throw passThrough(e)` rethrows the same exception
     * object.
     */
    private static RenderException passThrough(RenderException error)
    { return error; }

    // Creates a call site whose target collects all arguments and links itself on first call.
    private static CallSite linkSite(final MethodHandles.Lookup lookup, final String name, final MethodType type)
    {
        MutableCallSite callSite = new MutableCallSite(type);

            try
            {
                // The bootstrap handle is bound to lookup, callSite, name and type, and collects
                // the call's own arguments into one Object[], so the first invocation of this site
                // passes all of its arguments to that handle as an array.
                callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, callSite, name, type), type));
                return callSite;
            }
            catch(Exception e)
            {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(type.toString()).toString(), e);
            }
    }

    private static Object bootstrapInvoke(final MethodHandles.Lookup lookup, final MutableCallSite callSite, final String name, final MethodType type, final Object[] arguments)
    {
        // The last call argument must be a boxed long; it is the key that selects the member to
        // link.
        final long identity     = (Long)arguments[arguments.length-1];
        
        
        MethodHandle handle = null;

        
            try
            {
                handle = resolveHandle73(lookup, callSite, name, type, identity);
                // Retargeting the site means later calls go straight to the resolved member, so
                // only the first call pays for resolution.
                callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
                // This first call still has to produce a result, so the resolved handle is invoked
                // with the collected array spread back into separate arguments.
                return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
            }
            catch(Throwable error)
            { throw HandleLinker.rethrowUnchecked(error); }
            
        
    }

    // The first character of the name selects field access or the kind of method call.
    private static MethodHandle resolveHandle73(final MethodHandles.Lookup lookup, final MutableCallSite callSite, final String name, MethodType type, long identity)
    {
        Class                 o = null;
        Object                t = null;
        Field                 f = null;
        Method                m = null;
        // The leading character decides the handle kind, for example 245 gives an instance getter
        // and 221 gives a static method.
        char                  c = name.charAt(0);
        
            
            try
            {

                // These four codes mean field access; every other code resolves a method instead.
                if(c == 245 ||
                   c == 237 ||
                   c == 165 ||
                   c == 197)
                {
                f = loadField(identity);
                o         = f.getDeclaringClass();
                final Class          p = f.getType();
                final String         s = f.getName();

                   if(c == 245)
                   {
                   t     = lookup.findGetter(o, s, p);
                   }
                   else if(c == 237)
                   {
                   t     = lookup.findSetter(o, s, p);
                   }
                   else if(c == 165)
                   {
                   t     = lookup.findStaticGetter(o, s, p);
                   }
                   else
                   {
                   // The fourth field code, 197, reaches this branch and gives a static setter.
                   t     = lookup.findStaticSetter(o, s, p);
                   }

                }
                else
                {
                m = loadMethod(identity);
                o     = m.getDeclaringClass();
                final String         s = m.getName();
                final MethodType     y = MethodType.methodType(m.getReturnType(), m.getParameterTypes());

                   if(c == 228)
                   {
                   t     = lookup.findVirtual(o, s, y);
                   }
                   else if(c == 221)
                   {
                   t     = lookup.findStatic(o, s, y);
                   }
                   else
                   {
                   // Any method code other than 228 or 221 gives a special (non-virtual) call,
                   // with the declaring class as the caller.
                   t     = lookup.findSpecial(o, s, y, o);
                   }


                }

                
                // The call site's type ends with the long key, which the member does not take, so
                // a long parameter is inserted at that last position and ignored.
                t     = MethodHandles.dropArguments((MethodHandle)t, type.parameterCount()-1, long.class);
                
              
            }
            catch(Exception e)
            {
            StringBuilder sb = new StringBuilder();
            // Lookup failures are rethrown with the exception class, the member found so far, or "
            // null " if none, and the message.
            throw new RuntimeException(sb.append(e.getClass().getName()).append(" : ").append(f != null ? f.toString() : m != null ? m.toString() : " null ").append(" : ").append(e.toString()).toString());
            }
            
            return (MethodHandle)t;
    }

    /**
     * Looks in the class's own declared fields first, then searches each interface recursively,
     * depth-first; it returns null when nothing matches.
     */
    private static Field findField(final Class clazz, final String name, final Class type)
    {
        final Field field = declaredField(clazz, name, type);

        if(field != null)
        return field;

        final Class[] arr = clazz.getInterfaces();

        if(arr != null)
        {
            for(int i = 0; i < arr.length; i++)
            {
            final Field f = findField(arr[i], name, type);

            if(f != null)
            {
            return f;
            }
            }

        }

        return null;
    }

    private static Field declaredField(final Class clazz, final String name, final Class type)
    {
        for(Field field : clazz.getDeclaredFields())
        {

        // Both the name and the exact type must match, so a field with the right name but a
        // different type is skipped.
        if(field.getName().equals(name) && field.getType() == type)
        {
        return field;
        }

        }

        return null;
    }

    /**
     * Resolves the field for a key once, then returns it from resolvedCache on later calls.
     */
    private static Field loadField(final long key)
    {
        int index = decodeIndex49(key);
        Object t;
        String b;
        Class c,p;

        if((t = resolvedCache[index]) instanceof String)
        {
        b     = nameCache[index];
        // The decoded text has three parts separated by char 8: an owner class key in base 36, the
        // field name, and a type class key in base 36.
        int i1 = b.indexOf(8, 0);
        c     = loadClass(Long.parseLong(b.substring(0, i1), 36));
        int i2 = b.indexOf(8, ++i1);
        String s = b.substring(i1, i2);
        p = loadClass(Long.parseLong(b.substring(i2+1), 36));

        Class i  = c;

            // Walks upward from the owner: at each level it tries declared fields, then
            // interfaces, and it stops after java.lang.Object.
            while(true)
            {
            Field f = declaredField(i, s, p);

            if(f != null)
            {
            // The cache slot is overwritten with the Field, so the instanceof String test fails on
            // later calls and the cached value is returned.
            return (Field)(resolvedCache[index] = f);
            }

            Class[] arr = i.getInterfaces();

            if(arr != null)
            {
                for(int x = 0; x < arr.length; x++)
                {
                Field fi = findField(arr[x], s, p);

                if(fi != null)
                {
                return (Field)(resolvedCache[index] = fi);
                }

                }

            }

                if(i.getName().equals("java.lang.Object"))
                break;

            // When getSuperclass() returns null, the walk continues from the class loaded by the
            // fixed key instead of ending.
            i = (i = i.getSuperclass()) != null ? i : loadClass(261378935314885L);

            }

        // If no level matches, the failure names the owner, the type and the field name.
        StringBuffer sb = new StringBuffer();
        sb.append("NoSuchFieldException in ").append(c.getName()).append(' ').append(p.getName()).append(' ').append(s);
        throw new RuntimeException(sb.toString());
        }
        else
        {
        return (Field)t;
        }

    }

    /**
     * Runs from the static initializer, before any lookup. Slot 1 starts out already resolved to
     * int.class with its name filled, while the other slots start as unresolved markers.
     */
    private static void initTables()
    {
        resolvedCache[0] = "";
        resolvedCache[1] = int.class;

        nameCache[1] = "java/lang/Integer";

        resolvedCache[2] = "";
        resolvedCache[3] = "";
        resolvedCache[4] = "";

    }

    private static MethodType bootstrapType()
    { return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class}); }


    /**
     * Same search order as findField: declared methods first, then interfaces recursively.
     */
    private static Method findMethod(final Class clazz, final String name, final Class type, final int count, final Class[] params)
    {
        final Method method = declaredMethod(clazz, name, type, count, params);

        if(method != null)
        return method;

        final Class[] arr = clazz.getInterfaces();

        if(arr != null)
        {
            for(int i = 0; i < arr.length; i++)
            {
            final Method m = findMethod(arr[i], name, type, count, params);

            if(m != null)
            {
            return m;
            }

            }

        }

        return null;
    }

    private static Method declaredMethod(final Class clazz, final String name, final Class type, final int count, final Class[] params)
    {
        for(Method method : clazz.getDeclaredMethods())
        {

        // A match needs the same name, the identical return type, the same parameter count and
        // each parameter type identical in order.
        if(method.getName().equals(name) && method.getReturnType() == type)
        {
        final Class[] p = method.getParameterTypes();

           if(p.length == count)
           {
           boolean b = true;

              for(int i = 0; i < count; i++)
              {
                 if(p[i] != params[i])
                 {
                 b = false;
                 break;
                 }

              }

              if(b) return method;
           }

        }

        }

        return null;
    }

    /**
     * Resolves and caches a method for a key, as loadField does for fields.
     */
    private static Method loadMethod(final long key)
    {
        int index = decodeIndex49(key);
        Object t;
        String b;
        Class c,p[];
        Class r = null;
        int q,z = -1,m = 0;

        if((t = resolvedCache[index]) instanceof String)
        {
        b     = nameCache[index];
        int i1 = b.indexOf(8, 0);
        c     = loadClass(Long.parseLong(b.substring(0, i1), 36));
        int i2 = b.indexOf(8, ++i1);
        String s = b.substring(i1, i2);
        i1 = i2+1;
        m = i2;
        // z counts the type keys after the name; the first q = z-1 become parameter types, and the
        // last one loaded, r, is used as the return type.
        do{++z;++m;}while((m = b.indexOf(8, m)) > -1);
        p = new Class[(q = z-1)];

           for(int i = 0; i < z; i++)
           {
           i2 = b.indexOf(8, i1);
           r = loadClass(Long.parseLong(b.substring(i1, i2), 36));

              if(i < q)
              {
              p[i] = r;
              }

           i1  = i2+1;
           }

        Class i = c;

            // The first pass looks only at declared methods, climbing superclasses up to
            // java.lang.Object.
            while(true)
            {
            Method m2 = declaredMethod(i, s, r, q, p);

            if(m2 != null)
            return (Method)(resolvedCache[index] = m2);

                if(i.getName().equals("java.lang.Object"))
                break;

                if((i = i.getSuperclass()) == null)
                {
                loadClass(261378935314885L);
                break;
                }

            }

            // The second pass starts again at the owner and, at each level, searches that level's
            // interfaces.
            i = c;

            while(true)
            {
            Class[] arr = i.getInterfaces();

            if(arr != null)
            {
                for(int x = 0; x < arr.length; x++)
                {
                Method mi = findMethod(arr[x], s, r, q, p);

                if(mi != null)
                {
                return (Method)(resolvedCache[index] = mi);
                }

                }

            }

                if(i.getName().equals("java.lang.Object"))
                break;

            i = (i = i.getSuperclass()) != null ? i : loadClass(261378935314885L);

            }

        StringBuffer sb = new StringBuffer();
        // The failure message reads like a signature: owner, return type, name and a
        // comma-separated parameter list.
        sb.append("NoSuchMethodException in ").append(c.getName()).append(' ').append(r.getName()).append(' ').append(s).append('(');

            for(int j = 0; j < q; )
            {
            sb.append(p[j].getName());

               if(++j < q)
               sb.append(", ");

            }

        sb.append(')');
        throw new RuntimeException(sb.toString());
        }
        else
        {
        return (Method)t;
        }

    }

    /**
     * Resolves a class name through Class.forName once and caches the Class in the slot.
     */
    private static Class loadClass(final long description)
    {
        Object t;
        int index = decodeIndex49(description);
        Class r;


        if((t = resolvedCache[index]) instanceof String)
        {

            try
            {
            r = Class.forName((String)nameCache[index]);
            return (Class)(resolvedCache[index] = r);
            }
            catch(Exception err)
            { throw new RuntimeException(err.toString()); }

        }
        else
        {
        return (Class)t;
        }

    }

    private static MethodType siteBootstrapType()
    { return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class}); }

    /**
     * Builds the shared call site on first use, then calls its target with the given int and long
     * and returns the String result.
     */
    private static String invokeSite(final int index, final long identity)
    {
        BootstrapProvider conProvider = BootstrapProvider.cells.get(1);

        if(conProvider == null)
        {
        try
        {
        // keep stores a result only if the cell is empty, so when threads race, every caller uses
        // the first stored provider.
        conProvider = BootstrapProvider.keep(1, BootstrapProvider.site(siteBootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
        }
        catch(LinkageError error)
        {
        // A linkage failure is stored too, so each later call rethrows that same error and does
        // not retry.
        conProvider = BootstrapProvider.keep(1, null, error);
        }
        }

        try
        {
        // invokeExact needs the target's type to be exactly (int, long) to String, which
        // BootstrapProvider.site has already checked against decodeType.
        return (String) ((CallSite)conProvider.get()).getTarget().invokeExact(index, identity);
        }
        catch(Throwable error)
        {
        throw BootstrapProvider.pass(error);
        }
        
    }

    private static MethodHandle bootstrapHandle()
    {
        // Cell 0 holds the handle that linkSite binds; cell 2 holds the one used to build sites.
        BootstrapProvider conProvider = BootstrapProvider.cells.get(0);

        if(conProvider == null)
        {
        try
        {
        // Looks up a static method of this class with the bootstrapType signature.
        conProvider = BootstrapProvider.keep(0, MethodHandles.lookup().findStatic(HandleLinker.class, (String)"" ,bootstrapType()), null);
        }
        catch(ReflectiveOperationException error)
        {
        // Reflective failures are turned into the matching LinkageError so they can be stored and
        // rethrown like direct linkage errors.
        conProvider = BootstrapProvider.keep(0, null, BootstrapProvider.failure(error));
        }
        catch(LinkageError error)
        {
        conProvider = BootstrapProvider.keep(0, null, error);
        }
        }

        return (MethodHandle)conProvider.get();
    }

    private static MethodHandle siteBootstrapHandle()
    {
        BootstrapProvider conProvider = BootstrapProvider.cells.get(2);

        if(conProvider == null)
        {
        try
        {
        conProvider = BootstrapProvider.keep(2, MethodHandles.lookup().findStatic(HandleLinker.class, (String)"" ,siteBootstrapType()), null);
        }
        catch(ReflectiveOperationException error)
        {
        conProvider = BootstrapProvider.keep(2, null, BootstrapProvider.failure(error));
        }
        catch(LinkageError error)
        {
        conProvider = BootstrapProvider.keep(2, null, error);
        }
        }

        return (MethodHandle)conProvider.get();
    }

    private static MethodType decodeType()
    { return MethodType.methodType(String.class, new Class[]{int.class, long.class}); }

    // Decodes the cached name for the key's slot on first use and returns the slot index.
    private static int decodeIndex49(long key)
    {
        // The top bits of the key select the slot, so this value must fall within the five cache
        // entries.
        int index = (int)(key >>> 46);
        Object t;


        // A slot is decoded only once; if its name is already filled, or the slot is no longer an
        // unresolved String, the index is returned at once.
        if(nameCache[index] != null)
        {
        return index;
        }
        else
        {
        t = resolvedCache[index];

            if(!(t instanceof String))
            {
            return index;
            }

        }

        int k = 0, o = 0;

                // Bits 42 to 47 select an offset k from a fixed table.
                switch((int)(key >>> 42 & 0x3fL))
                {
                case 0:k = 42;break;
                case 1:k = 32;break;
                case 2:k = 56;break;
                case 3:k = 36;break;
                case 4:k = 2;break;
                case 5:k = 29;break;
                case 6:k = 6;break;
                case 7:k = 63;break;
                case 8:k = 61;break;
                case 9:k = 50;break;
                case 10:k = 20;break;
                case 11:k = 8;break;
                case 12:k = 60;break;
                case 13:k = 34;break;
                case 14:k = 40;break;
                case 15:k = 23;break;
                case 16:k = 24;break;
                case 17:k = 12;break;
                case 18:k = 27;break;
                case 19:k = 43;break;
                case 20:k = 11;break;
                case 21:k = 51;break;
                case 22:k = 9;break;
                case 23:k = 15;break;
                case 24:k = 44;break;
                case 25:k = 62;break;
                case 26:k = 39;break;
                case 27:k = 13;break;
                case 28:k = 30;break;
                case 29:k = 55;break;
                case 30:k = 52;break;
                case 31:k = 21;break;
                case 32:k = 18;break;
                case 33:k = 14;break;
                case 34:k = 41;break;
                case 35:k = 28;break;
                case 36:k = 10;break;
                case 37:k = 22;break;
                case 38:k = 35;break;
                case 39:k = 47;break;
                case 40:k = 38;break;
                case 41:k = 4;break;
                case 42:k = 31;break;
                case 43:k = 54;break;
                case 44:k = 17;break;
                case 45:k = 57;break;
                case 46:k = 0;break;
                case 47:k = 3;break;
                case 48:k = 59;break;
                case 49:k = 1;break;
                case 50:k = 16;break;
                case 51:k = 45;break;
                case 52:k = 49;break;
                case 53:k = 33;break;
                case 54:k = 37;break;
                case 55:k = 26;break;
                case 56:k = 58;break;
                case 57:k = 19;break;
                case 58:k = 25;break;
                case 59:k = 46;break;
                case 60:k = 5;break;
                case 61:k = 53;break;
                case 62:k = 48;break;
                default:k = 7;break;
                }


        int i = k;
        int[] m = new int[6];

            for(int a = 0; a < 6; ++a)
            {

                // The low 42 bits split into six 7-bit groups, high group first, and k is
                // subtracted from each, wrapping modulo 128. For example, a group of 5 with k = 42
                // gives 5 - 42 = -37, plus 128 = 91.
                if(((m[a] = (int)((key >>> (7*(5-a))) & 0x7fL)-i) < 0))
                {
                m[a] += 128;
                }

            }


        char[] z = ((String)t).toCharArray();

            for(int a = 0; a < z.length; ++a)
            {

                // Each character is XORed with the six values in turn; a zero value ends the loop,
                // and any characters after that point stay unchanged.
                if((i = m[a%m.length]) == 0)
                {
                break;
                }

            z[a] ^= i;
            }

        String str = new String(z);

        // Storing the result here makes later calls take the early return above.
        nameCache[index] = str;

        return index;
    }

    /**
     * Declares a type parameter so a checked Throwable can be thrown without a throws clause; it
     * always throws and never returns.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable error) throws T
    { throw (T)error; }



    /**
     * A write-once holder for either a value or a LinkageError; get() returns the value or throws
     * the stored error.
     */
    private static final class BootstrapProvider
    {
        /**
         * One cell per lazily built item: index 0 and 2 hold bootstrap handles, and index 1 holds
         * the call site used by invokeSite.
         */
        static final AtomicReferenceArray<BootstrapProvider> cells = new AtomicReferenceArray<>(3);

        final Object value;

        final LinkageError error;

        BootstrapProvider(Object value, LinkageError error)
        {
            this.value  = value;
            this.error  = error;
        }

        Object get()
        {
            if(error != null)
            throw error;

            return value;
        }

        static BootstrapProvider keep(int index, Object value, LinkageError error)
        {
            // compareAndSet makes the first stored provider win; the method then reads the cell
            // back, so it returns whichever provider is stored, not always the one built here.
            cells.compareAndSet(index, null, new BootstrapProvider(value, error));
            return cells.get(index);
        }

        /**
         * Invokes a bootstrap handle and checks that it returned a CallSite whose target type
         * equals args[2]; Errors pass through and any other throwable becomes a
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args)
        {
            try
            {
                Object made = bootstrap.invokeWithArguments(args);

                if(!(made instanceof CallSite))
                throw new ClassCastException();

                CallSite site = (CallSite) made;

                if(!site.getTarget().type().equals(args[2]))
                throw new WrongMethodTypeException();
                return site;
            }
            catch(Error error)
            { throw error; }
            catch(Throwable bse)
            { throw new BootstrapMethodError(bse); }

        }

        /**
         * Requires at least two parameters with a Lookup first, then passes the bootstrap result
         * through an identity handle of class args[2], which casts it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... args)
        {
            try
            {

                if(bootstrap.type().parameterCount() < 2 || 
                   bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                throw new BootstrapMethodError();

                return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
                }
                catch(Error error)
                { throw error; }
                catch(Throwable bce)
                { throw new BootstrapMethodError(bce); }

        }

        /**
         * Returns the cause directly if it is already a LinkageError; otherwise it picks an error
         * type by exception class, defaulting to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException instigator)
        {
            if(instigator.getCause() instanceof LinkageError)
            {
            return (LinkageError) instigator.getCause();
            }

            LinkageError error = new IncompatibleClassChangeError(instigator.getMessage());

            if(instigator instanceof IllegalAccessException)
            {
            error = new IllegalAccessError(instigator.getMessage());
            }

            if(instigator instanceof NoSuchMethodException)
            {
            error = new NoSuchMethodError(instigator.getMessage());
            }

            if(instigator instanceof NoSuchFieldException)
            {
            error = new NoSuchFieldError(instigator.getMessage());
            }

            // The underlying cause is kept when there is one; otherwise the reflective exception
            // itself becomes the cause.
            error.initCause(instigator.getCause() == null ? instigator : instigator.getCause());
            return error;
        }

        /**
         * Same unchecked-rethrow technique as rethrowUnchecked, used by invokeSite.
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T
        { throw (T)error; }

    }

}
