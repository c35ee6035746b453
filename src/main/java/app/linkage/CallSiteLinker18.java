/*
 * Links dynamic call sites to field and method handles that are resolved lazily from numeric
 * slots, and uses one resolved field accessor to turn an object into a byte. The top bits of a
 * slot select an entry in the parallel static arrays resolved and names. slotIndex decodes the
 * stored descriptor once, and resolveClass, resolveField and resolveMethod then parse it and
 * replace the entry with the reflected Class, Field or Method. bootstrap installs a
 * MutableCallSite whose first call runs the bootstrap handle; resolveHandle finds the real handle,
 * the site is retargeted to it, and the pending call completes. Linkage cells cache each created
 * handle or call site, or the LinkageError from creating it, so every later call reuses that
 * outcome.
 */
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
import java.util.concurrent.atomic.AtomicReferenceArray;

public class CallSiteLinker18 extends BaseLinker
{
    
    /**
     * Each entry holds a String while unresolved and the reflected Class, Field or Method once
     * resolved; it is indexed through slotIndex and pairs with the same index in names.
     */
    private final static Object[] resolved = new Object[5];
    
    private static MethodHandle resolveHandle(Lookup lookup,MutableCallSite callsite,String op,MethodType mtype,long slot)
    {
        // An empty op throws StringIndexOutOfBoundsException here, before the try, so that failure
        // is not wrapped with member details.
        char tag = op.charAt(0);
        Class accessClass = null;
        String fname = null;
        Field f = null;
        Method m = null;
        MethodHandle mh = null;
        try {
            // the first character of the operation selects field access or method invocation
            if(tag=='P'||tag=='Æ'||tag=='Ä'||tag=='º') {
                f = resolveField(slot);
                accessClass = f.getDeclaringClass();
                fname = f.getName();
                Class ftype = f.getType();
                // Tag 'º' gives an instance getter, 'Ä' an instance setter, 'Æ' a static getter,
                // and 'P' reaches the final else as a static setter.
                if(tag=='º') {
                    mh = lookup.findGetter(accessClass,fname,ftype);
                } else if(tag=='Ä') {
                    mh = lookup.findSetter(accessClass,fname,ftype);
                } else if(tag=='Æ') {
                    mh = lookup.findStaticGetter(accessClass,fname,ftype);
                } else {
                    mh = lookup.findStaticSetter(accessClass,fname,ftype);
                }
            } else {
                m = resolveMethod(slot);
                accessClass = m.getDeclaringClass();
                fname = m.getName();
                Class rclass = m.getReturnType();
                Class[] paramtypes = m.getParameterTypes();
                MethodType methodtype = MethodType.methodType(rclass,paramtypes);
                // 'K' gives a virtual handle and 'Û' a static one; any other tag, unknown ones
                // included, gets findSpecial with the declaring class as the special caller.
                if(tag=='K') {
                    mh = lookup.findVirtual(accessClass,fname,methodtype);
                } else if(tag=='Û') {
                    mh = lookup.findStatic(accessClass,fname,methodtype);
                } else {
                    mh = lookup.findSpecial(accessClass,fname,methodtype,accessClass);
                }
            }
            // Call sites pass the slot as their last argument. For a site typed (Object,long)int,
            // a getter typed (Object)int becomes (Object,long)int, so the handle takes the same
            // arguments as the site.
            mh = MethodHandles.dropArguments(mh,mtype.parameterCount()-1,long.class);
            return mh;
        } catch(Exception x) {
            StringBuilder sb = new StringBuilder();
            sb.append(x.getClass().getName()).append(" : ");
            if(f!=null) {
                sb.append(f.toString());
            } else if(m!=null) {
                sb.append(m.toString());
            } else {
                sb.append(" null ");
            }
            sb.append(" : ").append(x.toString());
            throw new RuntimeException(sb.toString());
        }
    }
    
    /**
     * Builds a site whose first target is the cached bootstrap handle. That handle is bound to
     * lookup, the site itself, op and mtype, and the call arguments are gathered into its trailing
     * Object[], so the first call reaches the bootstrap logic with everything it needs to relink.
     */
    private static CallSite bootstrap(Lookup lookup,String op,MethodType mtype)
    {
        MutableCallSite callsite = new MutableCallSite(mtype);
        try {
            MethodHandle mh = bootstrapHandle();
            // With mtype (Object,long)int, the collector turns the five-parameter handle into
            // (Lookup,MutableCallSite,String,MethodType,Object,Object)Object. insertArguments
            // removes the first four, and explicitCastArguments boxes the long and unboxes the
            // result to int, so the site accepts it.
            mh = mh.asCollector(Object[].class,mtype.parameterCount());
            mh = MethodHandles.insertArguments(mh,0,lookup,callsite,op,mtype);
            mh = MethodHandles.explicitCastArguments(mh,mtype);
            callsite.setTarget(mh);
            return callsite;
        } catch(Exception x) {
            StringBuilder sb = new StringBuilder();
            sb.append("").append(" : ");
            sb.append(op).append(" : ");
            sb.append(mtype.toString());
            throw new RuntimeException(sb.toString(),x);
        }
    }
    
    /**
     * Returns its argument unchanged; the constructor rethrows a RenderException through it.
     */
    private static RenderException unwrap37(RenderException m)
    {
        return m;
    }
    
    /**
     * On first use it loads the class named by the decoded names entry and stores the Class in
     * resolved, so later calls skip Class.forName. A load failure becomes a RuntimeException
     * carrying only the exception text.
     */
    private static Class resolveClass(long slot)
    {
        Class accessClass = null;
        int idx = slotIndex(slot);
        Object obj = resolved[idx];
        try {
            if(obj instanceof String) {
                accessClass = Class.forName(names[idx]);
                resolved[idx] = accessClass;
                return accessClass;
            }
        } catch(Exception x) {
            throw new RuntimeException(x.toString());
        }
        accessClass = (Class)obj;
        return accessClass;
    }
    
    /**
     * The decoded descriptor has three parts separated by '\b': the base-36 slot of the declaring
     * class, the field name, and the base-36 slot of the field type. For example, "1z\bcount\b2k"
     * yields class slot 71 (1*36+35), name "count" and type slot 92 (2*36+20).
     */
    private static Field resolveField(long slot)
    {
        Field f = null;
        int idx = slotIndex(slot);
        Object obj = resolved[idx];
        if(obj instanceof String) {
            String name = names[idx];
            int start = name.indexOf('\b');
            String cname = name.substring(0,start);
            long classslot = Long.parseLong(cname,36);
            Class accessClass = resolveClass(classslot);
            int prev = start + 1;
            int end = name.indexOf('\b',prev);
            String fname = name.substring(prev,end);
            prev = end + 1;
            cname = name.substring(prev);
            classslot = Long.parseLong(cname,36);
            Class fclass = resolveClass(classslot);
            Class cclass = accessClass;
            // Walks from the declaring class up the superclass chain. At each class it first
            // checks declared fields by exact name and type, then searches each directly
            // implemented interface with its superinterfaces. It stops after java.lang.Object, and
            // when getSuperclass returns null it continues with the class resolved from a fixed
            // slot constant.
            while((f=findDeclaredField(cclass,fname,fclass))==null) {
                Class[] iclasses = cclass.getInterfaces();
                if(iclasses!=null) {
                    for(int x=0; x<iclasses.length; x++) {
                        Class iclass = iclasses[x];
                        if((f = findFieldInInterfaces(iclass,fname,fclass))==null) {
                            continue;
                        }
                        resolved[idx] = f;
                        return f;
                    }
                }
                if(cclass.getName().equals("java.lang.Object")) {
                    break;
                }
                cclass = cclass.getSuperclass();
                if(cclass==null) {
                    cclass = resolveClass(222272054460867L);
                }
            }
            // The entry stays a String after this failure, so a later call searches again and
            // fails the same way.
            if(f==null) {
                StringBuffer sb = new StringBuffer();
                sb.append("NoSuchFieldException in ").append(accessClass.getName()).append(' ').append(fclass.getName()).append(' ').append(fname);
                throw new RuntimeException(sb.toString());
            }
            resolved[idx] = f;
            return f;
        }
        f = (Field)obj;
        return f;
    }
    
    /**
     * The index is the slot's top 18 bits and must be below 5, the length of both arrays. The
     * method returns early when names already holds the decoded text or when the entry is no
     * longer a String, so decoding happens at most once per entry.
     */
    private static int slotIndex(long slot)
    {
        int idx = (int)(slot>>>46);
        if(names[idx]!=null) {
            return idx;
        }
        Object obj = resolved[idx];
        if(!(obj instanceof String)) {
            return idx;
        }
        // decode the stored descriptor on first use; the salt depends on bits 42..47 of the slot
        int salt = 0;
        // The six bits give 0 to 63; values 0 to 62 have their own case and 63 reaches the
        // default.
        switch((int)(slot>>>42&63L)) {
            case 0: 
                salt = 2;
                break;
            case 1: 
                salt = 18;
                break;
            case 2: 
                salt = 23;
                break;
            case 3: 
                salt = 0;
                break;
            case 4: 
                salt = 43;
                break;
            case 5: 
                salt = 12;
                break;
            case 6: 
                salt = 3;
                break;
            case 7: 
                salt = 15;
                break;
            case 8: 
                salt = 6;
                break;
            case 9: 
                salt = 45;
                break;
            case 10: 
                salt = 19;
                break;
            case 11: 
                salt = 25;
                break;
            case 12: 
                salt = 17;
                break;
            case 13: 
                salt = 32;
                break;
            case 14: 
                salt = 21;
                break;
            case 15: 
                salt = 27;
                break;
            case 16: 
                salt = 51;
                break;
            case 17: 
                salt = 50;
                break;
            case 18: 
                salt = 58;
                break;
            case 19: 
                salt = 48;
                break;
            case 20: 
                salt = 52;
                break;
            case 21: 
                salt = 61;
                break;
            case 22: 
                salt = 20;
                break;
            case 23: 
                salt = 37;
                break;
            case 24: 
                salt = 44;
                break;
            case 25: 
                salt = 42;
                break;
            case 26: 
                salt = 60;
                break;
            case 27: 
                salt = 56;
                break;
            case 28: 
                salt = 7;
                break;
            case 29: 
                salt = 35;
                break;
            case 30: 
                salt = 59;
                break;
            case 31: 
                salt = 33;
                break;
            case 32: 
                salt = 63;
                break;
            case 33: 
                salt = 8;
                break;
            case 34: 
                salt = 1;
                break;
            case 35: 
                salt = 55;
                break;
            case 36: 
                salt = 36;
                break;
            case 37: 
                salt = 9;
                break;
            case 38: 
                salt = 47;
                break;
            case 39: 
                salt = 53;
                break;
            case 40: 
                salt = 5;
                break;
            case 41: 
                salt = 40;
                break;
            case 42: 
                salt = 38;
                break;
            case 43: 
                salt = 28;
                break;
            case 44: 
                salt = 11;
                break;
            case 45: 
                salt = 24;
                break;
            case 46: 
                salt = 57;
                break;
            case 47: 
                salt = 13;
                break;
            case 48: 
                salt = 34;
                break;
            case 49: 
                salt = 22;
                break;
            case 50: 
                salt = 54;
                break;
            case 51: 
                salt = 26;
                break;
            case 52: 
                salt = 14;
                break;
            case 53: 
                salt = 4;
                break;
            case 54: 
                salt = 46;
                break;
            case 55: 
                salt = 31;
                break;
            case 56: 
                salt = 41;
                break;
            case 57: 
                salt = 30;
                break;
            case 58: 
                salt = 62;
                break;
            case 59: 
                salt = 39;
                break;
            case 60: 
                salt = 29;
                break;
            case 61: 
                salt = 49;
                break;
            case 62: 
                salt = 10;
                break;
            default: 
                salt = 16;
                break;
        }
        // Each pass takes one 7-bit group of the slot, bits 35..41 first and bits 0..6 last,
        // subtracts the salt and wraps the result into 0..127. For example, a group value of 10
        // with salt 18 gives -8, which becomes 120.
        long key = 0L;
        int keys[] = new int[6];
        int loop = 0;
        while(loop<6) {
            key = slot>>>7*(5-loop)&127L;
            keys[loop] = (int)key-salt;
            if(keys[loop]<0) {
                keys[loop] =  keys[loop] + 128;
            }
            loop++;
        }
        // Characters are XORed with the six keys in turn. Decoding stops at the first position
        // whose key is zero, so if keys[2] is 0 only the first two characters change.
        char[] cstr = ((String)obj).toCharArray();
        loop = 0;
        while(loop<cstr.length) {
            int k = keys[loop%keys.length];
            if(k==0) {
                break;
            }
            cstr[loop] = (char)(cstr[loop] ^ (short)k);
            loop++;
        }
        // Caching the text makes later calls return at the first check, while the resolved entry
        // stays a String until one of the resolve methods replaces it.
        names[idx] = new String(cstr);
        return idx;
    }
    
    /**
     * Holds the decoded descriptor for each entry, filled by slotIndex or preset by initTables.
     */
    private final static String[] names = new String[5];
    
    /**
     * Static initializers run in text order, so this block must stay below both array
     * declarations, because initTables writes into each of them.
     */
    static
    {
        initTables();
    }
    
    /**
     * Searches depth-first: first the interface's own declared methods, then each superinterface
     * recursively, returning the first match.
     */
    private static Method findMethodInInterfaces(Class iclass,String name,Class rclass,int count,Class[] paramtypes)
    {
        Method m = null;
        if((m = findDeclaredMethod(iclass,name,rclass,count,paramtypes))!=null) {
            return m;
        }
        Class[] iclasses = iclass.getInterfaces();
        if(iclasses!=null) {
            for(int x=0; x<iclasses.length; x++) {
                if((m = findMethodInInterfaces(iclasses[x],name,rclass,count,paramtypes))!=null) {
                    return m;
                }
            }
        }
        return null;
    }
    
    /**
     * The encoder is chosen by Config3.getCachedValue(): 35 or more uses siteStringA, exactly 13
     * uses siteStringB, and anything else uses siteStringC. All three get the same key and the
     * same byte-typed link arguments.
     */
    public CallSiteLinker18()
    {
        super(Constants.BYTE_ENCODER);
        if(Config3.getCachedValue()>=35) {
            this.encoder = fieldLinkTyped(siteStringA(2707,348562132149669L),true,byte.class);
        } else {
            try {
                if(Config3.getCachedValue()==13) {
                    this.encoder = fieldLinkTyped(siteStringB(2708,348562132149669L),true,byte.class);
                    // encoder is final, so this return is needed to keep the final assignment
                    // below from running a second time on this path.
                    return;
                }
            } catch(RenderException m) {
                throw unwrap37(m);
            }
            this.encoder = fieldLinkTyped(siteStringC(2709,348562132149669L),true,byte.class);
        }
    }
    
    /**
     * staticargs holds the call's own arguments, and the last one is the Long slot. After
     * resolving, the site is retargeted so later calls go straight to the resolved handle, and
     * this first call is completed by invoking that handle once with the same arguments.
     */
    private static Object invokeBootstrap(Lookup lookup,MutableCallSite callsite,String op,MethodType mtype,Object[] staticargs)
    {
        try {
            long argslot = ((Long)staticargs[staticargs.length-1]).longValue();
            MethodHandle mh = resolveHandle(lookup,callsite,op,mtype,argslot);
            callsite.setTarget(MethodHandles.explicitCastArguments(mh,mtype));
            // The spreader length matches the handle's parameter count, because resolveHandle
            // added the trailing long that the site passes.
            return (Object)mh.asSpreader(Object[].class,staticargs.length).invoke(staticargs);
        } catch(Throwable t) {
            // The Throwable leaves unchanged, checked or not, because rethrow only casts it.
            throw rethrow(t);
        }
    }
    
    /**
     * Cell 4 caches one call site of type (int,long)String, or the LinkageError from creating it.
     * Every call invokes that site's target, and invokeExact works because Linkage.site has
     * already checked that the target type equals stringSiteType().
     */
    private static String siteStringC(int val,long key)
    {
        Linkage linkage = Linkage.cells.get(4);
        if(linkage==null) {
            try {
                MethodHandle bootstrap = siteBootstrap();
                Object site = Linkage.site(bootstrap,MethodHandles.lookup(),"",stringSiteType());
                linkage = Linkage.keep(4,site,null);
            } catch(LinkageError err) {
                linkage = Linkage.keep(4,null,err);
            }
        }
        try {
            CallSite callSite = (CallSite)linkage.get();
            MethodHandle mh = callSite.getTarget();
            return (String)mh.invokeExact(val,key);
        } catch(Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }
    
    /**
     * The int read through encoder is narrowed to its low 8 bits, so 300 becomes 44.
     */
    public byte encode(Object cons)
    {
        return (byte)this.encoder.getInt(cons);
    }
    
    /**
     * Only fields declared directly by cclass are checked, and the type must be the identical
     * Class, so a same-named field of another type is skipped.
     */
    private static Field findDeclaredField(Class cclass,String name,Class fclass)
    {
        for(Field f : cclass.getDeclaredFields()) {
            if(f.getName().equals(name)&&f.getType()==fclass) {
                return f;
            }
        }
        return null;
    }
    
    /**
     * The unchecked cast lets checked exceptions escape without a throws clause, and the return
     * type lets callers write throw rethrow(t) to end a method.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t)throws T
    {
        throw (T)t;
    }
    
    /**
     * Searches depth-first: the interface's own fields first, then each superinterface
     * recursively.
     */
    private static Field findFieldInInterfaces(Class iclass,String name,Class fclass)
    {
        Field f = null;
        if((f = findDeclaredField(iclass,name,fclass))!=null) {
            return f;
        }
        Class[] iclasses = iclass.getInterfaces();
        if(iclasses!=null) {
            for(int x=0; x<iclasses.length; x++) {
                if((f = findFieldInInterfaces(iclasses[x],name,fclass))!=null) {
                    return f;
                }
            }
        }
        return null;
    }
    
    /**
     * Stores the single outcome of one linkage step: either the created object or the LinkageError
     * raised while making it.
     */
    private static final class Linkage
    {
        
        /**
         * Cell 0 is the bootstrap handle, 1 siteStringA, 2 siteBootstrap, 3 siteStringB and 4
         * siteStringC.
         */
        final static AtomicReferenceArray<CallSiteLinker18.Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;
        
        Linkage(Object value,LinkageError error)
        {
            this.value = value;
            this.error = error;
        }
        
        /**
         * compareAndSet installs only into an empty cell. When two threads race, the loser
         * discards its own result and returns the winner's, so every caller sees the same site or
         * error.
         */
        static CallSiteLinker18.Linkage keep(int idx,Object value,LinkageError error)
        {
            cells.compareAndSet(idx,null,new CallSiteLinker18.Linkage(value,error));
            return cells.get(idx);
        }
        
        /**
         * A stored error is rethrown on every use, so a failed link fails each later call the same
         * way.
         */
        Object get()
        {
            if(error!=null) {
                throw error;
            }
            return value;
        }
        
        /**
         * args[2] is the requested MethodType; the created site's target type must equal it
         * exactly. Errors pass through unchanged, and any other Throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap,Object...args)
        {
            try {
                Object obj = bootstrap.invokeWithArguments(args);
                if(!(obj instanceof CallSite)) {
                    throw new ClassCastException();
                }
                MethodType ctype = ((CallSite)obj).getTarget().type();
                Object mtype = args[2];
                if(!ctype.equals(mtype)) {
                    throw new WrongMethodTypeException();
                }
                return obj;
            } catch(Error x) {
                throw x;
            } catch(Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * The bootstrap must take at least two parameters with Lookup first. Its result is then
         * passed through an identity handle for the class in args[2], so a value that does not fit
         * that class fails here.
         */
        static Object constant(MethodHandle bootstrap,Object...args)
        {
            try {
                if(bootstrap.type().parameterCount()<2||bootstrap.type().parameterType(0)!=MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                MethodHandle identity = MethodHandles.identity((Class)args[2]);
                Object obj = bootstrap.invokeWithArguments(args);
                return (Object)identity.invoke(obj);
            } catch(Error x) {
                throw x;
            } catch(Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * A LinkageError cause is returned as it is. Otherwise, IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to their matching errors and anything
         * else maps to IncompatibleClassChangeError. The new error's cause is roe's cause, or roe
         * itself when that is null.
         */
        static LinkageError failure(ReflectiveOperationException roe)
        {
            if(roe.getCause() instanceof LinkageError) {
                return (LinkageError)roe.getCause();
            }
            LinkageError le = new IncompatibleClassChangeError(roe.getMessage());
            if(roe instanceof IllegalAccessException) {
                le = new IllegalAccessError(roe.getMessage());
            }
            if(roe instanceof NoSuchMethodException) {
                le = new NoSuchMethodError(roe.getMessage());
            }
            if(roe instanceof NoSuchFieldException) {
                le = new NoSuchFieldError(roe.getMessage());
            }
            if(roe.getCause()==null) {
                le.initCause(roe);
            } else {
                le.initCause(roe.getCause());
            }
            return le;
        }
        
        /**
         * Uses the same unchecked cast as rethrow, so checked exceptions leave without being
         * declared.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t)throws T
        {
            throw (T)t;
        }
        
    }
    
    /**
     * Entries 0, 2, 3 and 4 start as Strings, which marks them unresolved. Entry 1 starts already
     * resolved to int.class with its name preset, so slotIndex returns at its first check for that
     * entry.
     */
    private static void initTables()
    {
        resolved[0] = "";
        resolved[1] = int.class;
        names[1] = "java/lang/Integer";
        resolved[2] = "";
        resolved[3] = "";
        resolved[4] = "";
    }
    
    /**
     * Same as siteStringC, but cached in cell 1.
     */
    private static String siteStringA(int val,long key)
    {
        Linkage linkage = Linkage.cells.get(1);
        if(linkage==null) {
            try {
                MethodHandle bootstrap = siteBootstrap();
                Object site = Linkage.site(bootstrap,MethodHandles.lookup(),"",stringSiteType());
                linkage = Linkage.keep(1,site,null);
            } catch(LinkageError err) {
                linkage = Linkage.keep(1,null,err);
            }
        }
        try {
            CallSite callSite = (CallSite)linkage.get();
            MethodHandle mh = callSite.getTarget();
            return (String)mh.invokeExact(val,key);
        } catch(Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }
    
    /**
     * Same as siteStringC, but cached in cell 3.
     */
    private static String siteStringB(int val,long key)
    {
        Linkage linkage = Linkage.cells.get(3);
        if(linkage==null) {
            try {
                MethodHandle bootstrap = siteBootstrap();
                Object site = Linkage.site(bootstrap,MethodHandles.lookup(),"",stringSiteType());
                linkage = Linkage.keep(3,site,null);
            } catch(LinkageError err) {
                linkage = Linkage.keep(3,null,err);
            }
        }
        try {
            CallSite callSite = (CallSite)linkage.get();
            MethodHandle mh = callSite.getTarget();
            return (String)mh.invokeExact(val,key);
        } catch(Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }
    
    /**
     * Cell 0 caches the lookup result. A ReflectiveOperationException is converted by
     * Linkage.failure before caching, so later calls rethrow a LinkageError.
     */
    private static MethodHandle bootstrapHandle()
    {
        MethodHandle mh = null;
        Linkage linkage = Linkage.cells.get(0);
        if(linkage==null) {
            try {
                mh = MethodHandles.lookup().findStatic(CallSiteLinker18.class,"",bootstrapType());
                linkage = Linkage.keep(0,mh,null);
            } catch(ReflectiveOperationException roe) {
                linkage = Linkage.keep(0,null,Linkage.failure(roe));
            } catch(LinkageError err) {
                linkage = Linkage.keep(0,null,err);
            }
        }
        mh = (MethodHandle)linkage.get();
        return mh;
    }
    
    /**
     * The shape (Lookup,MutableCallSite,String,MethodType,Object[])Object matches invokeBootstrap
     * and the four values that bootstrap binds before the collected array.
     */
    private static MethodType bootstrapType()
    {
        Class<?>[] cparray = new Class<?>[5];
        cparray[0] = MethodHandles.Lookup.class;
        cparray[1] = MutableCallSite.class;
        cparray[2] = String.class;
        cparray[3] = MethodType.class;
        cparray[4] = (Class<?>)Object[].class;
        MethodType mtype = MethodType.methodType(Object.class,cparray);
        return mtype;
    }
    
    /**
     * Cell 2 caches a handle shaped (Lookup,String,MethodType)CallSite, the same parameter order
     * that Linkage.site passes from siteStringA, siteStringB and siteStringC.
     */
    private static MethodHandle siteBootstrap()
    {
        MethodHandle mh = null;
        Linkage linkage = Linkage.cells.get(2);
        if(linkage==null) {
            try {
                mh = MethodHandles.lookup().findStatic(CallSiteLinker18.class,"",siteBootstrapType());
                linkage = Linkage.keep(2,mh,null);
            } catch(ReflectiveOperationException roe) {
                linkage = Linkage.keep(2,null,Linkage.failure(roe));
            } catch(LinkageError err) {
                linkage = Linkage.keep(2,null,err);
            }
        }
        mh = (MethodHandle)linkage.get();
        return mh;
    }
    
    private static MethodType siteBootstrapType()
    {
        Class<?>[] cparray = new Class<?>[3];
        cparray[0] = MethodHandles.Lookup.class;
        cparray[1] = String.class;
        cparray[2] = MethodType.class;
        MethodType mtype = MethodType.methodType(CallSite.class,cparray);
        return mtype;
    }
    
    /**
     * This type is what siteStringA, siteStringB and siteStringC request, and it must match their
     * invokeExact calls on (int,long) returning String.
     */
    private static MethodType stringSiteType()
    {
        Class<?>[] cparray = new Class<?>[2];
        cparray[0] = int.class;
        cparray[1] = long.class;
        MethodType mtype = MethodType.methodType(String.class,cparray);
        return mtype;
    }
    
    /**
     * Assigned once in the constructor and read by encode.
     */
    private final FieldAccessor encoder;
    
    /**
     * A match needs the same name, the identical return type, and exactly count parameters with
     * identical types in order; paramtypes must hold at least count entries.
     */
    private static Method findDeclaredMethod(Class cclass,String name,Class rclass,int count,Class[] paramtypes)
    {
        for(Method m : cclass.getDeclaredMethods()) {
            if(m.getName().equals(name)&&m.getReturnType()==rclass) {
                Class[] mtypes = m.getParameterTypes();
                if(mtypes.length==count) {
                    boolean ok = true;
                    for(int x=0; x<count; x++) {
                        if(mtypes[x]!=paramtypes[x]) {
                            ok = false;
                            break;
                        }
                    }
                    if(!ok) {
                        continue;
                    }
                    return m;
                }
            }
        }
        return null;
    }
    
    private static Method resolveMethod(long slot)
    {
        Method m = null;
        int idx = slotIndex(slot);
        Object obj = resolved[idx];
        if(obj instanceof String) {
            String name = names[idx];
            // Every type entry after the name, the return type included, ends with its own '\b'.
            // So "1z\brun\b2k\b3\b" yields types = 2, count = 1, one parameter of slot 92, and a
            // return type of slot 3.
            int start = name.indexOf('\b');
            String cname = name.substring(0,start);
            long classslot = Long.parseLong(cname,36);
            Class accessClass = resolveClass(classslot);
            int prev = start + 1;
            int end = name.indexOf('\b',prev);
            String mname = name.substring(prev,end);
            // the remaining entries are the parameter types followed by the return type
            int types = -1;
            int next = end;
            do {
                ++types;
                ++next;
            } while((next = name.indexOf('\b',next))>-1);
            int count = types - 1;
            Class[] paramtypes = new Class[count];
            Class rclass = null;
            prev = end + 1;
            for(int x=0; x<types; x++) {
                end = name.indexOf('\b',prev);
                cname = name.substring(prev,end);
                classslot = Long.parseLong(cname,36);
                rclass = resolveClass(classslot);
                if(x<count) {
                    paramtypes[x] = rclass;
                }
                prev = end + 1;
            }
            Class cclass = accessClass;
            // The first pass checks only methods declared on accessClass and its superclasses,
            // stopping after java.lang.Object.
            while((m = findDeclaredMethod(cclass,mname,rclass,count,paramtypes))==null) {
                if(cclass.getName().equals("java.lang.Object")) {
                    break;
                }
                cclass = cclass.getSuperclass();
                if(cclass==null) {
                    cclass = resolveClass(222272054460867L);
                    break;
                }
            }
            // The second pass restarts at accessClass and searches each class's interfaces
            // recursively. Unlike the first pass, a null superclass continues with the class from
            // the fixed slot.
            cclass = accessClass;
            while(m==null) {
                Class[] iclasses = cclass.getInterfaces();
                if(iclasses!=null) {
                    for(int x=0; x<iclasses.length; x++) {
                        Class iclass = iclasses[x];
                        if((m = findMethodInInterfaces(iclass,mname,rclass,count,paramtypes))==null) {
                            continue;
                        }
                        resolved[idx] = m;
                        return m;
                    }
                }
                if(cclass.getName().equals("java.lang.Object")) {
                    break;
                }
                cclass = cclass.getSuperclass();
                if(cclass==null) {
                    cclass = resolveClass(222272054460867L);
                }
            }
            // The message lists the declaring class, return type, name and parameter types. The
            // entry stays unresolved, so each later call repeats the search.
            if(m==null) {
                StringBuffer sb = new StringBuffer();
                sb.append("NoSuchMethodException in ").append(accessClass.getName()).append(' ').append(rclass.getName()).append(' ').append(mname).append('(');
                for(int x=0; x<count; x++) {
                    sb.append(paramtypes[x].getName());
                    if(x+1<count) {
                        sb.append(", ");
                    }
                }
                sb.append(')');
                throw new RuntimeException(sb.toString());
            }
            resolved[idx] = m;
            return m;
        }
        m = (Method)obj;
        return m;
    }
    
}
