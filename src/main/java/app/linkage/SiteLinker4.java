/*
 * Links call sites at run time from encoded long member references. A reference's top bits pick a
 * slot in the shared strings and cache arrays, and decodeStringSlot unmasks that slot's text once.
 * resolveField, resolveMethod and loadClass then parse the record and replace the cache entry with
 * the resolved Field, Method or Class. bootstrapSite builds a MutableCallSite whose first target
 * routes calls through invokeLinked, which resolves the member, rebinds the site to a direct
 * handle and runs it. CallLinkage keeps three lazily built handles in atomic slots and remembers
 * any linkage failure.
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

public class SiteLinker4 extends BaseLinker {
    /**
     * Decoded record text per slot; a null entry means the matching cache slot has not been
     * decoded yet.
     */
    private static final String[] strings=new String[5];
    /**
     * Per slot, either the still-masked String or, once resolved, the Class, Field or Method it
     * names; the instanceof String checks below tell the two states apart.
     */
    private static final Object[] cache=new Object[5];
    private FieldAccessor delegate=fieldLinkTyped(decodeString(9362,318790924045095L),true,Settings.fieldSetting);

    static {
        // Must run before any resolve call, because decodeStringSlot and the resolvers index into
        // both arrays and expect them filled.
        initStrings();
    }

    public SiteLinker4() {
        super(Settings.linkerSetting);
    }
    private static void initStrings() {
        int i=0;
        cache[i]="";i++;
        // Slot 1 starts out resolved, with its text already set, so decodeStringSlot returns at
        // once for it and loadClass hands back the cached class without calling Class.forName.
        cache[i]=int.class;strings[i]="java/lang/Integer";i++;
        cache[i]="";i++;
        cache[i]="";i++;
        cache[i]="";i++;
    }
    private static Object invokeLinked(MethodHandles.Lookup lookup,MutableCallSite site,String typeSignature,MethodType targetType,Object[]args) {
        try {
            // the last argument carries the encoded member reference
            MethodHandle target=createHandle(lookup,site,typeSignature,targetType,(Long)args[args.length-1]);
            // Rebinding first means later calls through this site go straight to the resolved
            // member and skip this method; the cast adapts the handle to the site's exact type.
            site.setTarget(MethodHandles.explicitCastArguments(target,targetType));
            // The spreader passes every argument, the trailing long included, and createHandle's
            // dropArguments makes the target ignore that long.
            Object chainId=target.asSpreader(Object[].class,args.length).invoke(args);
            return chainId;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }
    private static Field resolveField(long fieldRef) {
        // Decoding happens first, so strings[index] holds the plain record before it is split
        // below.
        int index=decodeStringSlot(fieldRef);
        Object cached=cache[index];
        // A non-String entry means the field was resolved earlier and is returned from the cache
        // directly.
        if (cached instanceof String) {
            // record layout: owner, name and type separated by char 8, class refs in base 36
            String record=strings[index];
            int cursor=0;
            int limit=record.indexOf(8);
            String ownerName=record.substring(cursor,limit);
            cursor=limit+1;
            limit=record.indexOf(8,cursor);
            String memberName=record.substring(cursor,limit);
            cursor=limit+1;
            String typeName=record.substring(cursor);
            // Owner and type are themselves encoded class references written in base 36, so each
            // goes through loadClass and its own slot.
            Class owner=loadClass(Long.parseLong(ownerName,36));
            Class fieldType=loadClass(Long.parseLong(typeName,36));
            // For each class, starting at the owner and moving up through superclasses, the
            // declared fields are checked first and then that class's interfaces, recursively.
            // Matching needs an equal name and an identical type, not an assignable one.
            Class start=owner;
            for (;;) {
                Field field=findDeclaredField(start,memberName,fieldType);
                if (field!=null) {
                    cache[index]=field;
                    cached=field;
                    break;
                }
                Class[] interfaces=start.getInterfaces();
                if (interfaces!=null) {
                    for (int i=0;i<interfaces.length;i++) {
                        field=findFieldInInterfaces(interfaces[i],memberName,fieldType);
                        if (field!=null) {
                            cache[index]=field;
                            cached=field;
                            return field;
                        }
                    }
                }
                // Reaching java.lang.Object without a match ends the walk with a RuntimeException
                // naming the owner, type and field.
                if (start.getName().equals("java.lang.Object")) {
                StringBuffer detail=new StringBuffer();
                detail.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(memberName);
                throw new RuntimeException(detail.toString());
                }
                // When getSuperclass returns null, as it does for an interface, the walk continues
                // from the class that the fixed reference resolves to.
                start=start.getSuperclass();
                if (start==null)
                start=loadClass(217481212244612L);
            }
        }
        return (Field)cached;
    }
    private static Field findDeclaredField(Class owner,String fieldName,Class fieldType) {
        Field[] fields=owner.getDeclaredFields();
        for (int i=0;i<fields.length;i++) {
        // The type is compared with ==, so a field whose declared type is a subclass or superclass
        // of fieldType does not match.
        if (fields[i].getName().equals(fieldName)&&fields[i].getType()==fieldType)
        return fields[i];
        }
        return null;
    }
    private static Class loadClass(long classRef) {
        Class value;
        int index=decodeStringSlot(classRef);
        Object cached=cache[index];
        try {
            // Only the first lookup calls Class.forName; the resulting Class replaces the text in
            // cache so later calls skip loading.
            if (cached instanceof String) {
                value=Class.forName(strings[index]);
                cache[index]=value;
                return value;
            }
        } catch (Exception ex) {
            // Any loading failure becomes a RuntimeException that keeps only the original
            // exception's text, not the exception itself as its cause.
            throw new RuntimeException(ex.toString());
        }
        value=(Class)cached;
        return value;
    }
    private static MethodHandle createHandle(MethodHandles.Lookup lookup,MutableCallSite site,String typeSignature,MethodType targetType,long invokeRef) {
        Field field=null;MethodHandle target=null;
        Method method=null;
        Class owner;
        char opcode=typeSignature.charAt(0);
        try {
            boolean isField=false;
            if (opcode!='\u00d1'&&opcode!='y'&&opcode!='i'&&opcode!='\u00d5')
            ;
            else
            isField=true;
            if (isField) {
                field=resolveField(invokeRef);
                owner=field.getDeclaringClass();
                String name=field.getName();
                Class fieldType=field.getType();
                if (opcode=='\u00d1')
                target=lookup.findGetter(owner,name,fieldType);
                else if (opcode=='y')
                target=lookup.findSetter(owner,name,fieldType);
                else if (opcode=='i')
                target=lookup.findStaticGetter(owner,name,fieldType);
                else
                target=lookup.findStaticSetter(owner,name,fieldType);
            } else {
                method=resolveMethod(invokeRef);
                owner=method.getDeclaringClass();
                String name=method.getName();
                MethodType type=MethodType.methodType(method.getReturnType(),method.getParameterTypes());
                if (opcode=='\u00cb')
                target=lookup.findVirtual(owner,name,type);
                else if (opcode=='\u00d3')
                target=lookup.findStatic(owner,name,type);
                else
                target=lookup.findSpecial(owner,name,type,owner);
            }
            // Adds a long parameter at the last position of the site type, so the handle accepts
            // the trailing encoded reference that every linked call carries and then discards it.
            target=MethodHandles.dropArguments(target,targetType.parameterCount()-1,long.class);
            return target;
        }
        catch (Exception ex) {
            // The message names whichever member had been resolved when the lookup failed, or "
            // null " if resolution itself failed.
            StringBuilder message=new StringBuilder();
            message.append(ex.getClass().getName()).append(" : ").append(field!=null?field.toString():method!=null?method.toString():" null ").append(" : ").append(ex.toString());
            throw new RuntimeException(message.toString());
        }
    }
    private static Method resolveMethod(long methodRef) {
        // Same cache-or-parse scheme as resolveField, but the record ends in a list of types
        // instead of a single type.
        int index=decodeStringSlot(methodRef);
        Object cached=cache[index];
        if (cached instanceof String) {
            // record layout: owner, name, parameter types and return type separated by char 8
            String record=strings[index];
            int cursor=0;
            int limit=record.indexOf(8);
            String ownerName=record.substring(cursor,limit);
            Class owner=loadClass(Long.parseLong(ownerName,36));
            cursor=limit+1;
            limit=record.indexOf(8,cursor);
            String methodName=record.substring(cursor,limit);
            // Counts the separators after the name; every type, the last included, must be
            // followed by char 8. Example: for a record of owner, name, P1 and R, each followed by
            // char 8, partCount is 2 and parameterCount is 1.
            int partCount=-1;
            int separator=limit;
            for (++partCount,++separator;(separator=record.indexOf(8,separator))>-1;++partCount,++separator) {
            }
            int parameterCount=partCount-1;
            Class[] parameterTypes=new Class[parameterCount];
            Class returnType=null;
            cursor=limit+1;
            // Every part is loaded in order. The first parameterCount go into parameterTypes, and
            // the last one loaded is left in returnType, so in the example above P1 is the
            // parameter and R the return type.
            for (int i=0;i<partCount;i++) {
                int end=record.indexOf(8,cursor);
                returnType=loadClass(Long.parseLong(record.substring(cursor,end),36));
                if (i<parameterCount)
                parameterTypes[i]=returnType;
                cursor=end+1;
            }
            // The first pass searches only the declared methods of the owner and its superclasses.
            // This way a class method always wins over an interface method with the same
            // signature.
            Class start=owner;
            for (;;) {
                Method method=findDeclaredMethod(start,methodName,returnType,parameterCount,parameterTypes);
                if (method!=null) {
                    cache[index]=method;
                    cached=method;
                    return method;
                }
                if (start.getName().equals("java.lang.Object"))
                break;
                start=start.getSuperclass();
                // A null superclass ends this first pass; the second pass below handles interface
                // owners.
                if (start==null) {
                loadClass(217481212244612L);
                break;
                }
            }
            // The second pass visits each class in the same chain and searches its interfaces
            // depth-first, returning the first match.
            start=owner;
            for (;;) {
                Class[] interfaces=start.getInterfaces();
                if (interfaces!=null) {
                    for (int i=0;i<interfaces.length;i++) {
                        Method method=findMethodInInterfaces(interfaces[i],methodName,returnType,parameterCount,parameterTypes);
                        if (method!=null) {
                            cache[index]=method;
                            cached=method;
                            return method;
                        }
                    }
                }
                if (start.getName().equals("java.lang.Object"))
                break;
                start=start.getSuperclass();
                if (start==null)
                start=loadClass(217481212244612L);
            }
            // With no match in either pass, the RuntimeException lists the full signature, for
            // example "NoSuchMethodException in Owner R name(P1)".
            StringBuffer detail=new StringBuffer();
            detail.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
            for (int i=0;i<parameterCount;) {
                detail.append(parameterTypes[i].getName());
                if (++i<parameterCount)
                detail.append(", ");
            }
            detail.append(')');
            throw new RuntimeException(detail.toString());
        }
        return (Method)cached;
    }
    // decodes the slot's XOR-masked string once, keys taken from the encoded reference
    private static int decodeStringSlot(long encoded) {
        // The top 18 bits of the reference are the slot index.
        int index=(int)(encoded>>>46);
        // Text already present means the slot was decoded before, so it is never unmasked twice.
        if (strings[index]!=null)return index;
        Object entry=cache[index];
        // A slot already holding a resolved object has nothing left to decode.
        if (!(entry instanceof String))return index;
        int start=0;
        // The six bits starting at bit 42 choose, through this fixed table, an offset that is
        // subtracted from each key.
        switch ((int)(encoded>>>42&0x3fL)) {
            case 0:
            start=14;break;
            case 1:
            start=32;break;
            case 2:
            start=11;break;
            case 3:
            start=60;break;
            case 4:
            start=40;break;
            case 5:
            start=10;break;
            case 6:
            start=24;break;
            case 7:
            start=21;break;
            case 8:
            start=27;break;
            case 9:
            start=30;break;
            case 10:
            start=6;break;
            case 11:
            start=31;break;
            case 12:
            start=51;break;
            case 13:
            start=63;break;
            case 14:
            start=52;break;
            case 15:
            start=28;
            break;
            case 16:
            start=47;break;
            case 17:
            start=22;break;
            case 18:
            start=56;break;
            case 19:
            start=53;break;
            case 20:
            start=2;break;
            case 21:
            start=5;break;
            case 22:
            start=7;break;
            case 23:
            start=26;break;
            case 24:
            start=8;break;
            case 25:
            start=48;break;
            case 26:
            start=38;break;
            case 27:
            start=42;break;
            case 28:
            start=34;break;
            case 29:
            start=16;break;
            case 30:
            start=55;break;
            case 31:
            start=9;break;
            case 32:
            start=37;break;
            case 33:
            start=15;break;
            case 34:
            start=1;break;
            case 35:
            start=50;break;
            case 36:
            start=44;break;
            case 37:
            start=57;break;
            case 38:
            start=43;break;
            case 39:
            start=46;break;
            case 40:
            start=45;break;
            case 41:
            start=35;break;
            case 42:
            start=33;break;
            case 43:
            start=25;break;
            case 44:
            start=19;break;
            case 45:
            start=17;break;
            case 46:
            start=49;break;
            case 47:
            start=23;break;
            case 48:
            start=59;break;
            case 49:
            start=20;break;
            case 50:
            start=18;break;
            case 51:
            start=12;break;
            case 52:
            start=0;break;
            case 53:
            start=41;break;
            case 54:
            start=3;break;
            case 55:
            start=4;break;
            case 56:
            start=36;break;
            case 57:
            start=54;break;
            case 58:
            start=39;break;
            case 59:
            start=62;break;
            case 60:
            start=61;break;
            case 61:
            start=29;break;
            case 62:
            start=13;break;
            default:
            start=58;break;
        }
        int diff=start;
        int[]keys=new int[6];
        for (int i=0;i<6;i++) {
            // Six 7-bit fields are read from bits 35, 28, 21, 14, 7 and 0, and the offset is taken
            // off modulo 128. Example: a field of 5 with offset 14 gives -9, and adding 128 makes
            // the key 119.
            int raw=(int)(encoded>>>7*(5-i)&0x7fL)-diff;
            if (raw<0)raw+=128;
            keys[i]=raw;
        }
        char[] chars=((String)entry).toCharArray();
        // Keys cycle every six characters, so character j uses key j mod 6.
        for (int j=0;j<chars.length;j++) {
            int key=keys[j%keys.length];
            // A zero key stops the loop, which leaves that character and all later ones unchanged.
            if (key==0)break;
            chars[j]^=key;
        }
        strings[index]=new String(chars);
        return index;
    }
    /**
     * Used as the bootstrap for the decodeString site; the initial target it builds sends every
     * call to invokeLinked.
     */
    private static CallSite bootstrapSite(MethodHandles.Lookup lookup,String typeSignature,MethodType type) {
        MutableCallSite site=new MutableCallSite(type);
        try {
            // Gathers all of the call's arguments into one Object[], matching invokeLinked's last
            // parameter.
            MethodHandle binder=invokeLinkedHandle().asCollector(Object[].class,type.parameterCount());
            // Binds the lookup, the site itself, the signature and the type, so invokeLinked can
            // rebind this very site.
            MethodHandle inserted=MethodHandles.insertArguments(binder,0,lookup,site,typeSignature,type);
            // Casts the adapted handle to exactly the site's type, because a MutableCallSite
            // rejects a target of any other type.
            MethodHandle casted=MethodHandles.explicitCastArguments(inserted,type);
            site.setTarget(casted);return site;
        }
        catch (Exception ex) {
            throw new RuntimeException(""+" : "+typeSignature+" : "+type.toString(),ex);
        }
    }
    private Object process(Object value) {
        // Relies on delegate, which field initialization sets, for the actual read.
        return delegate.getObject(value);
    }
    /**
     * Checks the interface's own declarations, then its super-interfaces depth-first; null means
     * no match anywhere in that branch.
     */
    private static Method findMethodInInterfaces(Class ifaceType,String methodName,Class returnType,int paramCount,Class[]paramTypes) {
        Method m=findDeclaredMethod(ifaceType,methodName,returnType,paramCount,paramTypes);
        if (m!=null)return m;
        Class[] parents=ifaceType.getInterfaces();
        if (parents==null)return null;
        for (int i=0;i<parents.length;i++) {
            m=findMethodInInterfaces(parents[i],methodName,returnType,paramCount,paramTypes);
            if (m!=null)return m;
        }
        return null;
    }
    /**
     * Field counterpart of findMethodInInterfaces, with the same depth-first order and exact type
     * match.
     */
    private static Field findFieldInInterfaces(Class ifaceType,String fieldName,Class fieldType) {
        Field f=findDeclaredField(ifaceType,fieldName,fieldType);
        if (f!=null)return f;
        Class[] parents=ifaceType.getInterfaces();
        if (parents==null)return null;
        for (int i=0;i<parents.length;i++) {
            f=findFieldInInterfaces(parents[i],fieldName,fieldType);
            if (f!=null)return f;
        }
        return null;
    }
    private static Method findDeclaredMethod(Class owner,String methodName,Class returnType,int paramCount,Class[]paramTypes) {
        Method[] methods=owner.getDeclaredMethods();
        for (int i=0;i<methods.length;i++) {
        if (!methods[i].getName().equals(methodName)||methods[i].getReturnType()!=returnType)
        continue;
        Class[] declaredParams=methods[i].getParameterTypes();
        // Name and return type are filtered first; a method is returned only when the count and
        // each parameter type are identical.
        if (declaredParams.length==paramCount) {
        boolean matches=true;
        for (int j=0;j<paramCount;j++)
                if (declaredParams[j]!=paramTypes[j]) {matches=false;break;}
        if (matches)
        return methods[i];
            }
        }
        return null;
    }
    /**
     * Lets other code in the package reach the private process on a given instance.
     */
    static Object processVia(SiteLinker4 linker,Object value) {
        return linker.process(value);
    }
    /**
     * Because of the generic cast the throwable leaves unchanged even when it is checked, and the
     * RuntimeException return type lets callers write throw rethrow(t).
     */
    private static<T extends Throwable>RuntimeException rethrow(Throwable t)throws T {
        throw (T)t;
    }
    /**
     * The call site in CallLinkage slot 0 is built once and then reused; invokeExact needs the
     * exact (int,long)String shape, which is why the result is cast to String.
     */
    private static String decodeString(int slot,long mask) {
        CallLinkage state=CallLinkage.cells.get(0);
        if (state==null)
        try {
            // A LinkageError during bootstrap is stored in place of the site, so this call and
            // later ones rethrow it through state.get().
            state=CallLinkage.keep(0,CallLinkage.site(bootstrapSiteHandle(),MethodHandles.lookup(),"",decodeStringType()),null);
        } catch (LinkageError failure) {
            state=CallLinkage.keep(0,null,failure);
        }
        try {
            // Any failure from the linked target, checked or not, propagates unchanged through
            // pass.
            return (String)((CallSite)state.get()).getTarget().invokeExact(slot,mask);
        } catch (Throwable failure) {
            throw CallLinkage.pass(failure);
        }
    }
    /**
     * Lazily finds bootstrapSite's handle and keeps it in slot 1; reflective failures are kept as
     * the matching LinkageError.
     */
    private static MethodHandle bootstrapSiteHandle() {
        CallLinkage state=CallLinkage.cells.get(1);
        if (state==null)
        try {
            state=CallLinkage.keep(1,MethodHandles.lookup().findStatic(SiteLinker4.class,"",bootstrapSiteType()),null);
        } catch (ReflectiveOperationException failure) {
            state=CallLinkage.keep(1,null,CallLinkage.failure(failure));
        } catch (LinkageError failure) {
            state=CallLinkage.keep(1,null,failure);
        }
        return (MethodHandle)state.get();
    }
    /**
     * Matches bootstrapSite's parameters: lookup, signature and call site type.
     */
    private static MethodType bootstrapSiteType() {
        Class<?>[] parameters={MethodHandles.Lookup.class,String.class,MethodType.class};
        return MethodType.methodType(CallSite.class,parameters);
    }
    /**
     * The shape the decodeString call site must have: (int, long) to String.
     */
    private static MethodType decodeStringType() {
        Class<?>[] parameters={int.class,long.class};
        return MethodType.methodType(String.class,parameters);
    }
    /**
     * Lazily finds invokeLinked's handle and keeps it in slot 2, with the same failure handling as
     * bootstrapSiteHandle.
     */
    private static MethodHandle invokeLinkedHandle() {
        CallLinkage state=CallLinkage.cells.get(2);
        if (state==null)
        try {
            state=CallLinkage.keep(2,MethodHandles.lookup().findStatic(SiteLinker4.class,"",invokeLinkedType()),null);
        } catch (ReflectiveOperationException failure) {
            state=CallLinkage.keep(2,null,CallLinkage.failure(failure));
        } catch (LinkageError failure) {
            state=CallLinkage.keep(2,null,failure);
        }
        return (MethodHandle)state.get();
    }
    /**
     * Must match invokeLinked's signature for findStatic to succeed.
     */
    private static MethodType invokeLinkedType() {
        Class<?>[] parameters={MethodHandles.Lookup.class,MutableCallSite.class,String.class,MethodType.class,Object[].class};
        return MethodType.methodType(Object.class,parameters);
    }
    /**
     * Holds either a value or the LinkageError raised while creating it, never re-running a
     * creation that has already been stored.
     */
    private static final class CallLinkage {
        /**
         * Slots 0, 1 and 2 hold the decodeString call site, the bootstrapSite handle and the
         * invokeLinked handle.
         */
        static final AtomicReferenceArray<CallLinkage> cells=new AtomicReferenceArray<CallLinkage>(3);
        final Object value;
        final LinkageError error;
        CallLinkage(Object value,LinkageError error) {
            this.value=value;
            this.error=error;
        }
        static CallLinkage keep(int slot,Object value,LinkageError error) {
            // Only the first value stored in a slot wins; a thread that loses the race gets the
            // winner's holder, so all threads share one result.
            cells.compareAndSet(slot,null,new CallLinkage(value,error));
            return cells.get(slot);
        }
        Object get() {
            // A stored failure is thrown again on every access instead of retrying.
            if (error!=null)
            throw error;
            return value;
        }
        /**
         * Runs a bootstrap and checks its result like invokedynamic linking does: it must be a
         * CallSite whose target type equals arguments[2].
         */
        static Object site(MethodHandle bootstrap,Object... arguments) {
            try {
                Object value=bootstrap.invokeWithArguments(arguments);
                if (!(value instanceof CallSite))
                throw new ClassCastException();
                if (!((CallSite)value).getTarget().type().equals(arguments[2]))
                throw new WrongMethodTypeException();
                return value;
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }
        static Object constant(MethodHandle bootstrap,Object... arguments) {
            try {
                // A bootstrap needs at least two parameters with a Lookup first; otherwise it is
                // rejected before being run.
                if (bootstrap.type().parameterCount()<2||bootstrap.type().parameterType(0)!=MethodHandles.Lookup.class)
                throw new BootstrapMethodError();
                // Passing the result through an identity handle of type arguments[2] converts it
                // to that type or fails.
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }
        static LinkageError failure(ReflectiveOperationException error) {
            // An existing LinkageError cause is reused as it is.
            if (error.getCause() instanceof LinkageError)
            return (LinkageError)error.getCause();
            // IncompatibleClassChangeError is the default; the checks below narrow it to the error
            // matching the reflective exception, for example NoSuchFieldException to
            // NoSuchFieldError.
            LinkageError failure=new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException)
            failure=new IllegalAccessError(error.getMessage());
            if (error instanceof NoSuchMethodException)
            failure=new NoSuchMethodError(error.getMessage());
            if (error instanceof NoSuchFieldException)
            failure=new NoSuchFieldError(error.getMessage());
            // The cause becomes the original exception's own cause if it has one, otherwise the
            // exception itself.
            failure.initCause(error.getCause()==null?error:error.getCause());
            return failure;
        }
        /**
         * Same unchanged rethrow as rethrow above, used for failures coming from linked call
         * sites.
         */
        static<T extends Throwable>RuntimeException pass(Throwable t)throws T {
            throw (T)t;
        }
    }
}
