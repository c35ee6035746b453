/*
 * Builds a fixed-size, non-resizable ShadowPainter whose text is fetched through a call site, and
 * carries static helpers that link calls at run time. bootstrap creates a MutableCallSite whose
 * first call lands in invokeBootstrap. invokeBootstrap takes the call's trailing long id and
 * passes it to resolveHandle, which resolves a field or method and installs a direct handle as the
 * new target. The id picks one of five slots. decodeEntry XOR-decodes that slot's pending string
 * into strings, and resolveField, resolveMethod and loadClass parse it, search the class hierarchy
 * and cache the result in resolved. CallLinkage.cells holds three lazily created, once-only links.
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

public class Column extends ShadowPainter
{
    /**
     * Decoded text per slot; a non-null entry marks the slot as already decoded, which decodeEntry
     * checks before doing any work.
     */
    private static final String strings[] = new String[5];
    /**
     * Per slot, either a pending String or the Class, Field or Method resolved from it. The
     * resolvers overwrite the slot once, so later lookups skip parsing. An entry id must give a
     * slot index from 0 to 4.
     */
    private static final Object resolved[] = new Object[5];
    
    /**
     * Maps the first char of info to a lookup kind, resolves the member named by id, and adapts
     * the handle so it also accepts the call site's trailing long. Any failure is rethrown as a
     * RuntimeException naming the member that was being linked.
     */
    private static final MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String info, MethodType type, long id) {
        char switchType = info.charAt(0);
        Field field = null;
        Method method = null;
        MethodHandle targetHandle = null;
        try {
            // The four field kinds are instance getter, instance setter, static getter and static
            // setter; every other kind char is treated as a method.
            if (switchType == 'e' || switchType == 'd' || switchType == 0xC8 || switchType == 'w') {
                field = resolveField(id);
                Class owner_ = field.getDeclaringClass();
                String name_ = field.getName();
                Class fieldType_ = field.getType();

                if (switchType == 'e')
                    targetHandle = lookup.findGetter(owner_, name_, fieldType_);
                else if (switchType == 'd')
                    targetHandle = lookup.findSetter(owner_, name_, fieldType_);
                else if (switchType == 0xC8)
                    targetHandle = lookup.findStaticGetter(owner_, name_, fieldType_);
                else
                    targetHandle = lookup.findStaticSetter(owner_, name_, fieldType_);
            }
            else {
                method = resolveMethod(id);
                Class ownerC = method.getDeclaringClass();
                String name = method.getName();

                MethodType type_ = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                // 0xC0 gives a virtual handle and 'B' a static one; any other char gives
                // findSpecial, with the owner itself as the special caller.
                if (switchType == 0xC0)
                    targetHandle = lookup.findVirtual(ownerC, name, type_);
                else if (switchType == 'B')
                    targetHandle = lookup.findStatic(ownerC, name, type_);
                else
                    targetHandle = lookup.findSpecial(ownerC, name, type_, ownerC);
                
            }

            // Inserts an ignored long at the site's last position. For a site type
            // (Object,int,long)void, the count 3 minus 1 puts it at index 2, so an (Object,int)
            // target then accepts the id argument as well.
            return MethodHandles.dropArguments(targetHandle, (type.parameterCount() - 1), long.class);

        } catch (Exception e_) {
            // The message joins the exception class, the field or method found so far (or " null
            // "), and the exception text.
            StringBuilder b = new StringBuilder();
            b.append(e_.getClass().getName());
            b.append(" : ");
            b.append(field != null ? field.toString() : method != null ? method.toString() : " null ");
            b.append(" : ");
            b.append(e_.toString());
            throw new RuntimeException(b.toString());
        }
    }

    public int getCount() {
        return getRoots().size();
    }
    
    /**
     * Returns the cached Field when the slot is already resolved. Otherwise it parses the decoded
     * text, loads the owner and type classes, and searches the hierarchy for a field with that
     * exact name and type.
     */
    private static final Field resolveField(long id) {
        int index_ = decodeEntry(id);
        Object ref = resolved[index_];
        if (ref instanceof String) {
            String cached = strings[index_];

            // Text layout is owner id, char 8, field name, char 8, type id, with both ids in base
            // 36. For example, "1z\bcount\b2s" yields owner 71, name "count" and type 2*36+28 =
            // 100.
            int local_0 = -1;
            local_0 = cached.indexOf(8, local_0 + 1);
            long __ClassNameId = Long.parseLong(cached.substring(0, local_0), 36);
            int local_1 = local_0 + 1;
            local_0 = cached.indexOf(8, local_0 + 1);
            String __FieldName = cached.substring(local_1, local_0);
            local_1 = local_0 + 1;
            long __TypeNameId = Long.parseLong(cached.substring(local_1), 36);
            Class owner = loadClass(__ClassNameId);
            final Class type = loadClass(__TypeNameId);
            Class c_ = owner;
            // At each class, declared fields are checked first, then all interfaces depth-first,
            // then the search moves to the superclass.
            while (true)
            {
                Field f = findDeclaredField(c_, __FieldName, type);
                if (f != null) {
                    resolved[index_] = f;
                    return f;
                }
    
                Class[] interfaces = c_.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) { 
                        Field f2 = findInterfaceField(interfaces[i], __FieldName, type);
                        if (f2 != null) {
                            resolved[index_] = f2;
                            return f2;
                        }
                    }
                }
    
                final String testName = c_.getName();
                // The search ends with a RuntimeException only after java.lang.Object itself has
                // been checked.
                if (testName.equals("java.lang.Object")) {
                    StringBuffer buff = new StringBuffer();
                    buff.append("NoSuchFieldException in ").append(owner.getName()
                    ).append(' ').append(type.getName()
                    ).append(' ').append(__FieldName);

                    throw new RuntimeException(buff.toString());
                }
                
                c_ = c_.getSuperclass();
                
                // A class without a superclass is replaced by the class loaded from a fixed entry
                // id, and the loop continues from there.
                if (c_ == null) {
                    c_ = loadClass(219664058569284l);
                }
            }
        }
        return (Field)ref;
    }
    
    /**
     * Depth-first search: the interface's own declared fields, then each super-interface in
     * declaration order; returns null when nothing matches.
     */
    private static final Field findInterfaceField(Class c, String f, Class t) {
        Field _f = findDeclaredField(c, f, t);
        if (_f != null)
            return _f;
        
        Class[] interfaces = c.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) { 
                Field _f2 = findInterfaceField(interfaces[i], f, t);
                if (_f2 != null)
                    return _f2;
            }
        }
        return null;
    }
    
    
    /**
     * Target of a fresh call site on its first call. extraMagic holds every argument of that call.
     */
    private static final Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite callSite, String info, MethodType type, Object[] extraMagic) {
        try {
            // The id must be the last argument and boxed as a Long; anything else fails the cast.
            long id = ((Long)extraMagic[extraMagic.length-1]).longValue();
            MethodHandle mh = resolveHandle(lookup, callSite, info, type, id);
            MethodHandle resolved_ = MethodHandles.explicitCastArguments(mh, type);
            // Retargets the site before running the call, so later calls go straight to the
            // resolved handle without re-entering this method.
            callSite.setTarget(resolved_);
            // The spreader unpacks the full array, trailing id included, which the handle drops.
            mh = mh.asSpreader(Object[].class, extraMagic.length);
            return mh.invoke(extraMagic);
        } catch (Throwable _e) {
            throw rethrow(_e);
        }
    }
    /**
     * Width 100 and height 96 here match getPreferredWidth and setPreferredHeight below.
     */
    public Column() {
        super(100.0, 96.0);
        
        setResizable(false);
        setAnchor(Anchor.OUTSIDE);
        // The label text comes from the linked string call site, using a fixed int and key.
        getChildManager().setText(callSiteString(4665, 292669040945820l));
        setShadowEnabled(true);
        setPreferredHeight(96.0);
        
    }
    static {
        // Slots 0, 2, 3 and 4 start as String placeholders, so the resolvers treat them as
        // unresolved. Slot 1 starts as a resolved Class with its text preset, so decodeEntry
        // returns early for it.
        resolved[0] = "";
        resolved[1] = int.class;
        strings[1] = "java/lang/Integer";
        resolved[2] = "";
        resolved[3] = "";
        resolved[4] = "";
    }
    
    
    
    // Decodes the pending string of the entry's slot in place, keyed by the bits of the entry id.
    private static final int decodeEntry(long entry) {
        // The top 18 bits of the id select the slot.
        int idx = (int)(entry >>> 46l);
        // Decoding runs at most once per slot. It is skipped if text exists or if the slot already
        // holds a resolved object.
        if (strings[idx] != null) {
            return idx;
        }

        Object o = resolved[idx];
        if (!(o instanceof String))
            return idx;
        
        // Bits 42 to 47 form a 6-bit selector, which the switch maps through a fixed table to an
        // offset from 0 to 63.
        int reduce = (int)((entry >>> 42l)&63);

        switch (reduce) {
            case 0: reduce = 15; break;
            case 1: reduce = 44; break;
            case 2: reduce = 2; break;
            case 3: reduce = 22; break;
            case 4: reduce = 12; break;
            case 5: reduce = 17; break;
            case 6: reduce = 7; break;
            case 7: reduce = 30; break;
            case 8: reduce = 53; break;
            case 9: reduce = 1; break;
            case 10: reduce = 47; break;
            case 11: reduce = 19; break;
            case 12: reduce = 6; break;
            case 13: reduce = 13; break;
            case 14: reduce = 4; break;
            case 15: reduce = 11; break;
            case 16: reduce = 21; break;
            case 17: reduce = 50; break;
            case 18: reduce = 40; break;
            case 19: reduce = 16; break;
            case 20: reduce = 41; break;
            case 21: reduce = 59; break;
            case 22: reduce = 54; break;
            case 23: reduce = 36; break;
            case 24: reduce = 52; break;
            case 25: reduce = 8; break;
            case 26: reduce = 5; break;
            case 27: reduce = 14; break;
            case 28: reduce = 46; break;
            case 29: reduce = 28; break;
            case 30: reduce = 24; break;
            case 31: reduce = 3; break;
            case 32: reduce = 58; break;
            case 33: reduce = 63; break;
            case 34: reduce = 0; break;
            case 35: reduce = 9; break;
            case 36: reduce = 38; break;
            case 37: reduce = 61; break;
            case 38: reduce = 42; break;
            case 39: reduce = 23; break;
            case 40: reduce = 29; break;
            case 41: reduce = 37; break;
            case 42: reduce = 57; break;
            case 43: reduce = 18; break;
            case 44: reduce = 27; break;
            case 45: reduce = 10; break;
            case 46: reduce = 48; break;
            case 47: reduce = 56; break;
            case 48: reduce = 33; break;
            case 49: reduce = 32; break;
            case 50: reduce = 39; break;
            case 51: reduce = 55; break;
            case 52: reduce = 51; break;
            case 53: reduce = 20; break;
            case 54: reduce = 31; break;
            case 55: reduce = 62; break;
            case 56: reduce = 45; break;
            case 57: reduce = 35; break;
            case 58: reduce = 49; break;
            case 59: reduce = 43; break;
            case 60: reduce = 60; break;
            case 61: reduce = 26; break;
            case 62: reduce = 25; break;
            default: reduce = 34; break;
        }

        // Six 7-bit groups are taken from bits 35-41 down to bits 0-6, each minus the offset and
        // wrapped into 0..127. For example, group 10 with offset 15 gives -5, then 123.
        int[] magic_ = new int[6];
        for (int z = 0; z < 6; ++z) {
            int i = ((int)((entry>>>(7l*(5-z)))&127l)-reduce);
            if (i < 0)
                i = 128 + i;            
            magic_[z] = i;
        }

        char[] str = ((String)o).toCharArray();

        for (int i = 0; i < str.length; ++i) {
            int q = magic_[i%magic_.length];
            // The first zero key value ends decoding, so characters from that position on stay as
            // stored.
            if (q == 0)
                break;
            str[i] ^= q;
        }
        // Only strings is written; resolved keeps its String marker until a resolver replaces it.
        strings[idx] = new String(str);
        return idx;
    }
    /**
     * Exact match on name and type identity; a field of a subtype or supertype does not match.
     */
    private static final Field findDeclaredField(Class c, String f, Class t) {
        for (Field field : c.getDeclaredFields()) {
            if (field.getName().equals(f)&&field.getType() == t)
                return field;            
        }
        return null;
    }
    /**
     * Loads the decoded class name with Class.forName and caches the Class in the slot. A load
     * failure becomes a RuntimeException carrying only the exception text.
     */
    private static final Class loadClass(long id) {
        Class c = null;
        
        int index_ = decodeEntry(id);
        Object o = resolved[index_];
        try {
            if (o instanceof String){
                c = Class.forName(strings[index_]);
                resolved[index_] = c;
                return c;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class)o;
    }
    /**
     * Same depth-first order as findInterfaceField, using an exact signature match.
     */
    private static final Method findInterfaceMethod(Class c, String mname, Class rtype, int pLen, Class[] pTypes) {
        Method method = findDeclaredMethod(c, mname, rtype, pLen, pTypes);
        if (method != null)
            return method;
        
        Class[] interfaces = c.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) { 
                Method meth = findInterfaceMethod(interfaces[i], mname, rtype, pLen, pTypes);
                if (meth != null) {
                    return meth;
                }
            }
        }
        return null;
    }
    @Override
    public void onLayout() {
        
    }
    
    /**
     * Matches name, return type, parameter count and each parameter type by identity; the first
     * declared method that matches is returned.
     */
    private static final Method findDeclaredMethod(Class c, String m, Class rT, int pLen, Class[] pTypes) {
        
        for (Method method : c.getDeclaredMethods()) {

            if (method.getName().equals(m)&&(method.getReturnType() == rT)) {
                
                Class[] ptypes = method.getParameterTypes();
                if (ptypes.length != pLen)
                    continue;
                
                boolean match = true;
                for (int i = 0; i < pLen; ++i) {
                    if (ptypes[i] != pTypes[i]) {
                        match = false;
                        break;
                    }
                }               
                if (match) {
                    return method;
                }
            }
        }
        return null;
    }


    // Creates a mutable call site whose first call resolves and installs the real target.
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String dynamicToken, MethodType type) {
        // The site starts with a handle that collects the call's arguments and forwards them, with
        // its own linkage data, to invokeBootstrap.
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            // Packs all parameters of the site type into one Object[] argument.
            MethodHandle invokeBootstrap = collectorHandle().asCollector(Object[].class, type.parameterCount());
            // Binds lookup, site, token and type as the first four invokeBootstrap arguments,
            // leaving the Object[] open.
            invokeBootstrap = MethodHandles.insertArguments(invokeBootstrap, 0, lookup, callSite, (Object)dynamicToken, (Object)type);
            
            // Casts the adapter to exactly the site type, as setTarget requires.
            invokeBootstrap = MethodHandles.explicitCastArguments(invokeBootstrap, type);
            callSite.setTarget(invokeBootstrap);
            return callSite;
        } catch (Exception e) {
            StringBuilder builder = new StringBuilder();
            builder.append("").append(" : "
            ).append(dynamicToken).append(" : "
            ).append(type.toString());
            throw new RuntimeException(builder.toString(), e);
        }
    }
    
    @Override
    public void onEvent(CallSiteLinker event) {
    }
    
    
    @Override
    public void onTick() {
    }
    
    @Override
    public void update() {
        super.update();
    }
    
    @Override
    public double getPreferredWidth() {
        // Matches the 100.0 width given to the superclass constructor.
        return 100;
    }
    /**
     * Like resolveField, but parses a method signature. It tries superclass declarations first,
     * then interfaces along the chain, and caches the Method in the slot.
     */
    private static final Method resolveMethod(long id) {
        int index_ = decodeEntry(id);
        Object ref = resolved[index_];
        if (ref instanceof String) {
            String cached = strings[index_];

            // Text layout is owner id, char 8, method name, char 8, then each type id followed by
            // char 8: the parameters first, the return type last, all in base 36.
            int local_0 = -1;
            local_0 = cached.indexOf(8, local_0 + 1);
            long id_ = Long.parseLong(cached.substring(0, local_0), 36);
            int local_1 = local_0 + 1;
            local_0 = cached.indexOf(8, local_0 + 1);
            String mName = cached.substring(local_1, local_0);
            local_1 = local_0 + 1;

            // Counts the remaining type ids: the parameters followed by the return type.
            int pLen = -1;
            // Counts separators after the name. For "k\bsize\b1s\b", one separator follows, so
            // pLen = 1 and ps = 0: no parameters and return type "1s". A last id without a
            // trailing char 8 would make substring fail.
            do {
                ++pLen;
            } while ((local_0 = cached.indexOf(8, local_0 + 1)) > -1);
            int ps = pLen-1;
            Class[] pTypes = new Class[ps];
            Class pT = null;
            // After the loop pT holds the return type, because the last id is not stored in
            // pTypes.
            for (int i = 0; i < pLen; ++i) {

                local_0 = cached.indexOf(8, local_1);
                long id__ = Long.parseLong(cached.substring(local_1, local_0), 36);
                local_1 = local_0 + 1;
                pT = loadClass(id__);
                if (i < ps)
                    pTypes[i] = pT;
            }
            
            Class owner = loadClass(id_);
            Class c_ = owner;
            // First pass looks only at declared methods up the superclass chain.
            while (true)
            {
                Method m = findDeclaredMethod(c_, mName, pT, ps, pTypes);
                if (m != null) {
                    resolved[index_] = m;
                    return m;
                }

                if (c_.getName().equals("java.lang.Object")) {
                    break;
                }
                // With no superclass, the fixed class is loaded but not searched; the loop exits
                // into the interface pass.
                if ((c_ = c_.getSuperclass()) == null) {
                    c_ = loadClass(219664058569284l);
                    break;
                }
            }
            // Second pass restarts at the owner and searches interfaces at each level, throwing
            // once java.lang.Object is reached without a match.
            c_ = loadClass(id_);
            while (true)
            {
                Class[] interfaces = null;
                if ((interfaces = c_.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; ++i) { 
                        Method meth = findInterfaceMethod(interfaces[i], mName, pT, ps, pTypes);
                        if (meth != null) {
                            resolved[index_] = meth;
                            return meth;
                        }
                    }
                }
                final String testName = c_.getName();
                if (testName.equals("java.lang.Object")) {
                    StringBuffer buff = new StringBuffer();
                    buff.append("NoSuchMethodException in ").append(owner.getName()
                    ).append(' ').append(pT.getName()
                    ).append(' ').append(mName).append('(');
                    // Lists parameter type names separated by ", " inside the parentheses.
                    for (int i = 0; i < ps; ) {
                        buff.append(pTypes[i].getName());
                        if (++i < ps) {
                            buff.append(", ");
                        }
                    }
                    buff.append(')');
                    throw new RuntimeException(buff.toString());
                }
                if ((c_ = c_.getSuperclass()) == null) {
                    c_ = loadClass(219664058569284l);
                }
            }
        }
        return (Method)ref;
    }
    
    @Override
    public void updateContent() {
        
    }

    /**
     * Throws any Throwable without a checked declaration; the RuntimeException return type lets
     * callers write throw rethrow(e).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links the site in cell 0 once, then calls it with the (int,long) pair to get a String. A
     * stored LinkageError is rethrown on every later call.
     */
    private static final String callSiteString(int id, long key) {
        CallLinkage linked = CallLinkage.cells.get(0);
        // A LinkageError during linking is cached, so the failure repeats without retrying the
        // link.
        if (linked == null) {
            try {
                linked = CallLinkage.keep(0, CallLinkage.site(lookupBootstrap(),
                        MethodHandles.lookup(), "", siteStringType()), null);
            } catch (LinkageError e2) {
                linked = CallLinkage.keep(0, null, e2);
            }
        }
        
        try {
            // invokeExact needs the target type to be exactly (int,long)String, which site
            // verifies when it links.
            MethodHandle target = ((CallSite)linked.get()).getTarget();
            return (String)target.invokeExact(id, key);
        } catch (Error e) {
            throw e;
        } catch (Throwable t) {
          throw CallLinkage.<RuntimeException>propagate(t);
        }
    }
    /**
     * Caches in cell 1 a static handle of bootstrapType on Column. A reflective failure is stored
     * as a LinkageError through toError.
     */
    private static final MethodHandle lookupBootstrap() {

        MethodHandle lookupRes = null;
        CallLinkage linked = CallLinkage.cells.get(1);
        if (linked == null) {
            try {
                lookupRes = MethodHandles.lookup().findStatic(Column.class, "", bootstrapType());
                
                linked = CallLinkage.keep(1, lookupRes, null);
            } catch (ReflectiveOperationException e) {
                linked = CallLinkage.keep(1, null, CallLinkage.toError(e));
            } catch (LinkageError e2) {
                linked = CallLinkage.keep(1, null, e2);
            }
        }
        return (MethodHandle)linked.get();
    }
    private static final MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class,
            new Class[] { MethodHandles.Lookup.class,
                    String.class, MethodType.class });
    }
    private static final MethodType siteStringType() {
        return MethodType.methodType(String.class,
            new Class[] {
                    int.class,
                    long.class });
    }
    /**
     * Same caching as lookupBootstrap, using cell 2 and the invokeBootstrapType shape.
     */
    private static final MethodHandle collectorHandle() {

        MethodHandle lookupRes = null;
        CallLinkage linked = CallLinkage.cells.get(2);
        if (linked == null) {
            try {
                lookupRes = MethodHandles.lookup().findStatic(Column.class, "", invokeBootstrapType());
                
                linked = CallLinkage.keep(2, lookupRes, null);
            } catch (ReflectiveOperationException e) {
                linked = CallLinkage.keep(2, null, CallLinkage.toError(e));
            } catch (LinkageError e2) {
                linked = CallLinkage.keep(2, null, e2);
            }
        }
        return (MethodHandle)linked.get();
    }
    /**
     * Parameter order matches what bootstrap binds: lookup, site, token, type, then the collected
     * arguments.
     */
    private static final MethodType invokeBootstrapType() {
        return MethodType.methodType(Object.class,
            new Class[] { MethodHandles.Lookup.class,
                    MutableCallSite.class, String.class,
                    MethodType.class, Object[].class });
    }

    /**
     * Holds the result of a one-time link: either a value or the LinkageError raised while
     * producing it.
     */
    private final static class CallLinkage {
        /**
         * Cell 0 holds the string call site, cell 1 the bootstrap handle and cell 2 the
         * invokeBootstrap handle.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(3);

        final Object value;
        final LinkageError error;
      
        CallLinkage(Object value, LinkageError error) {
          this.value = value;
          this.error = error;
        }
        
        static CallLinkage keep(int cell, Object value, LinkageError error) {
          // compareAndSet keeps the first result stored; a thread that loses a race gets the
          // winner's value.
          cells.compareAndSet(cell, null, new CallLinkage(value, error));
          return cells.get(cell);
        }
      
        /**
         * Returns the value, or rethrows the stored error on each call.
         */
        Object get() {
          if (error != null) {
            throw error;
          }
          return value;
        }
        /**
         * Runs a bootstrap handle and checks that it returned a CallSite whose target type equals
         * args[2]. Errors pass through; any other throwable becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle handle, Object... args) {
          try {
            Object site = handle.invokeWithArguments(args);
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
        /**
         * Requires a handle with a Lookup first and at least two parameters. The result is passed
         * through an identity of the class in args[2], which casts it to that class.
         */
        static Object constant(MethodHandle handle, Object... args) {
          try {
            if (handle.type().parameterCount() < 2
                || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
              throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
          } catch (Error e) {
            throw e;
          } catch (Throwable t) {
            throw new BootstrapMethodError(t);
          }
        }
        /**
         * A LinkageError cause is returned as is. Otherwise IllegalAccess, NoSuchMethod and
         * NoSuchField map to their Error forms, and anything else becomes
         * IncompatibleClassChangeError.
         */
        static LinkageError toError(ReflectiveOperationException e) {
          if (e.getCause() instanceof LinkageError) {
            return (LinkageError) e.getCause();
          }
          LinkageError linkage = new IncompatibleClassChangeError(e.getMessage());
          if (e instanceof IllegalAccessException) {
            linkage = new IllegalAccessError(e.getMessage());
          }
          if (e instanceof NoSuchMethodException) {
            linkage = new NoSuchMethodError(e.getMessage());
          }
          if (e instanceof NoSuchFieldException) {
            linkage = new NoSuchFieldError(e.getMessage());
          }
          // The cause chain keeps the original cause, or the exception itself if it had none.
          linkage.initCause(e.getCause() == null ? e : e.getCause());
          return linkage;
        }
      
        /**
         * Same unchecked throw as rethrow; the type argument at the call site chooses the declared
         * exception.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException propagate(Throwable t) throws T {
          throw (T) t;
        }
      }
}
