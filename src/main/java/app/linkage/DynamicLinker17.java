/*
 * Resolves classes, fields and methods from packed long keys against two parallel five-slot static
 * tables, and links mutable call sites to method handles built from those members. A String in
 * resolvedCache marks an unresolved slot: decodeSlot turns it into a name in resolvedNames using a
 * mask taken from the key, and the resolve methods then replace it with the loaded Class, Field or
 * Method. callStringSite builds its call site once through bootstrapCallSite and caches it in
 * CallSiteLinkage.cells. The first call through that site runs invokeLinked, which resolves the
 * target via createHandle and retargets the site, so later calls skip resolution. The constructor
 * uses that site to build the String accessor that format reads through.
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

public class DynamicLinker17 extends BaseLink {

/**
 * Typed to String in the constructor, which is what lets format cast every value it returns.
 */
private FieldAccessor converter;
public DynamicLinker17() { super(Settings.linkerType);
// The member name comes from the linked call site, so building an instance triggers lazy linking
// of cells slot 0 and the table lookups behind it.
converter=fieldLinkTyped(callStringSite(3846, 286132993449516L), true, java.lang.String.class);

}
     
     
    /**
     * Matches only fields declared directly on clazz; the type check is by identity, so a field of
     * type int matches int.class and not Integer.class. Returns null when nothing matches.
     */
    private static Field findDeclaredField(Class clazz, String fieldName, Class type)
    {
       Field[] fields = clazz.getDeclaredFields();
       for(int i = 0; i < fields.length; i++) {
           Field f = fields[i];
           if( f.getName().equals(fieldName) && f.getType()==type ) {
               return f;
           }
       }
       return null;
    }

    /**
     * Matches name, exact return type and each parameter type by identity, on methods declared
     * directly on clazz. paramTypes must hold at least paramCount entries; with paramCount 0, the
     * first same-named method with that return type and no parameters wins.
     */
    private static Method findDeclaredMethod(Class clazz, String methodName, Class returnType, int paramCount, Class[] paramTypes)
    {
        Method[] methods = clazz.getDeclaredMethods();
        for(int i = 0; i < methods.length; i++) {
            Method m = methods[i];
            if( m.getName().equals(methodName) && m.getReturnType() == returnType ) {
                Class[] curTypes = m.getParameterTypes();
                if(curTypes.length == paramCount) {
                    int j = 0;
                    for(; j < paramCount; j++) {
                        // One differing parameter stops the scan early, leaving j below paramCount
                        // so the method is rejected.
                        if(curTypes[j] != paramTypes[j]) {
                            break;
                        }
                    }
                    if(j == paramCount) {
                        return m;
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Depth-first search over clazz and then its superinterfaces, recursively; superclasses are
     * not visited here, and resolveMethod walks them itself.
     */
    private static Method findMethodInHierarchy(Class clazz, String methodName, Class returnType, int paramCount, Class[] paramTypes)
    {
        Method m = findDeclaredMethod(clazz, methodName, returnType, paramCount, paramTypes);
        if(m != null) {
            return m;
        }
        Class[] interfaces = clazz.getInterfaces();
        if(interfaces == null) {
            return null;
        }
        for(int i = 0; i < interfaces.length; i++) {
            m = findMethodInHierarchy(interfaces[i], methodName, returnType, paramCount, paramTypes);
            if(m != null) {
                return m;
            }
        }
        return null;
    }
    
    /**
     * Same depth-first walk as findMethodInHierarchy, but for fields, so constants inherited from
     * superinterfaces are found.
     */
    private static Field findFieldInHierarchy(Class clazz, String fieldName, Class type)
    {
        Field f = findDeclaredField(clazz, fieldName, type);
        if(f != null) {
            return f;
        }
        Class[] interfaces = clazz.getInterfaces();
        if(interfaces == null) {
            return null;
        }
        for(int i = 0; i < interfaces.length; i++) {
            f = findFieldInHierarchy(interfaces[i], fieldName, type);
            if(f != null) {
                return f;
            }
        }
        return null;
    }

    /**
     * Slot 1 is stored already resolved as int.class, so resolveClass returns it without loading
     * anything. Its non-null name also makes decodeSlot return at once. The other slots hold
     * String placeholders, which the resolve methods recognise by type alone.
     */
    private static void initTables()
    {
        resolvedCache[0]="";
resolvedCache[1]= int.class;
resolvedNames[1]="java/lang/Integer";
resolvedCache[2]="";
resolvedCache[3]="";
resolvedCache[4]="";

    }

    private static Class resolveClass(long idx)
    {
        int slot = decodeSlot(idx);
        Object o = resolvedCache[slot];
        try {
            if(o instanceof String) {
                // A successful load overwrites the placeholder, so each slot is loaded at most
                // once and later calls return the cached Class.
                o = Class.forName(resolvedNames[slot]);
                resolvedCache[slot] = o;
            }
        } catch(Exception ex) {
            // Only the text of the failure survives; the original exception is not attached as the
            // cause.
            throw new RuntimeException(ex.toString());
        }
        return (Class)o;
    }

    private static Field resolveField(long idx)
    {
        Field f = null;
        int slot = decodeSlot(idx);
        Object o = resolvedCache[slot];
        if(o instanceof String) {
            String s = resolvedNames[slot];
            // The decoded entry has three parts split by char 8: a base-36 class key, the field
            // name, and a base-36 type key. For example "1a\bname\b2b" gives class key 46, field
            // "name" and type key 83 (2*36+11).
            int pos = s.indexOf((char)8);
            Class clazz = resolveClass(Long.parseLong(s.substring(0, pos), 36));
            pos++;
            int nextPos = s.indexOf((char)8, pos);
            String fieldName = s.substring(pos, nextPos);
            Class fieldType = resolveClass(Long.parseLong(s.substring(nextPos + 1), 36));
            // Walks up the superclass chain, trying the class's own fields and then its
            // superinterfaces' fields at each level. The search stops at java.lang.Object with a
            // RuntimeException that names the class, type and field.
            for(Class currentClass = clazz;;) {
                f = findDeclaredField(currentClass, fieldName, fieldType);
                if(f != null) {
                    break;
                }
                Class[] interfaces = currentClass.getInterfaces();
                if(interfaces != null) {
                    for(int i = 0; i < interfaces.length; i++) {
                        f = findFieldInHierarchy(interfaces[i], fieldName, fieldType);
                        if(f == null) {
                            continue;
                        }
                        resolvedCache[slot] = f;
                        return f;
                    }
                }
                if(currentClass.getName().equals("java.lang.Object")) {
                    StringBuffer stringbuffer = new StringBuffer();
                    stringbuffer.append("NoSuchFieldException in ").append(clazz.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(stringbuffer.toString());
                }
                currentClass = currentClass.getSuperclass();
                // When the chain ends without reaching Object, as it does for an interface, the
                // walk continues from the class resolved for a fixed key.
                if(currentClass == null) {
                    currentClass = resolveClass((280273609321276L));
                }
            }
            resolvedCache[slot] = f;
            return f;
        } else {
            return (Field)o;
        }
    }

    private static Method resolveMethod(long idx)
    {
        Method method = null;
        int slot = decodeSlot(idx);
        Object methodInfo = resolvedCache[slot];
        if(methodInfo instanceof String) {
            String s = resolvedNames[slot];
            // The layout is class key, method name, then each type key followed by char 8. The
            // final type is the return type. For example "c\bm\bA\bR\b" has one parameter A and
            // return type R.
            int pos = s.indexOf((char)8);
            Class clazz = resolveClass(Long.parseLong(s.substring(0, pos), 36));
            pos++;
            int nextPos = s.indexOf((char)8, pos);
            String methodName = s.substring(pos, nextPos);
            int paramCount = -1;
            int idx1 = nextPos;
            // Counts the separators after the name; for "c\bm\bA\bR\b" that is 2, so paramCount is
            // 2 and there is one parameter. Every type key, the last included, must end with char
            // 8, or the parse below fails.
            do {
                paramCount++;
                idx1++;
            } while((idx1 = s.indexOf((char)8, idx1)) > -1);
            // The variable returnType takes each parsed type in turn, so only its final value is
            // the real return type.
            Class[] paramTypes = new Class[paramCount - 1];
            int i = nextPos + 1;
            Class returnType = null;
            // the last type in the descriptor is the return type, the others are parameters
            for(int j = 0; j < paramCount; j++) {
                int k = s.indexOf((char)8, i);
                returnType = resolveClass(Long.parseLong(s.substring(i, k), 36));
                if(j < paramCount - 1) {
                    paramTypes[j] = returnType;
                }
                i = k + 1;
            }

            // The first pass checks declared methods up the superclass chain and stops at Object,
            // or at the end of the chain.
            for(Class currentClass = clazz; (method = findDeclaredMethod(currentClass, methodName, returnType, paramCount - 1, paramTypes)) == null; ) {
                if(currentClass.getName().equals("java.lang.Object")) {
                    break;
                }
                currentClass = currentClass.getSuperclass();
                if(currentClass == null) {
                    resolveClass((280273609321276L));
                    break;
                }
            }

            if(method == null) {
                // The loop condition resets method to null on every pass, so the loop ends only at
                // the Object break or at a successful return.
                for(Class currentClass1 = clazz; (method = null) == null;) {
                    Class [] interfaces = currentClass1.getInterfaces();
                    if(interfaces != null) {
                        for(int j = 0; j < interfaces.length; j++) {
                            method = findMethodInHierarchy(interfaces[j], methodName, returnType, paramCount - 1, paramTypes);
                            if(method == null) {
                                continue;
                            }
                            resolvedCache[slot] = method;
                            return method;
                        }
                    }
                    if(currentClass1.getName().equals("java.lang.Object")) {
                        break;
                    }
                    currentClass1 = currentClass1.getSuperclass();
                    if(currentClass1 == null) {
                        currentClass1 = resolveClass((280273609321276L));
                    }
                }

                if(method == null) {
                    // The message has the form "NoSuchMethodException in C R name(P1, P2)", built
                    // from the types already parsed.
                    StringBuffer stringbuffer = new StringBuffer();
                    stringbuffer.append("NoSuchMethodException in ").append(clazz.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
                    for(int j = 0; j < paramCount - 1; j++) {
                        stringbuffer.append(paramTypes[j].getName());
                        if(j + 1 < paramCount - 1) {
                            stringbuffer.append(", ");
                        }
                    }

                    stringbuffer.append(')');
                    throw new RuntimeException(stringbuffer.toString());
                }
            }
            resolvedCache[slot] = method;
            return method;
        } else {
            return (Method)methodInfo;
        }
    }

    // Decodes the table entry whose slot sits in the upper bits of idx; the lower bits hold the key.
    private static int decodeSlot(long idx)
    {
        // A name already decoded, or a slot already holding a resolved member, needs no work;
        // decoding happens once per slot.
        if(resolvedNames[(int)(idx >>> 46)] != null) {
            return (int)(idx >>> 46);
        }
        Object obj = resolvedCache[(int)(idx >>> 46)];
        if(!(obj instanceof String)) {
            return (int)(idx >>> 46);
        }
        int k = 0;
        // Bits 42 to 47 of the key select an offset k from this fixed table; bits 46 and up also
        // give the slot.
        switch((int)(idx >>> 42) & 63) {
        case 0:
            k = 16;
            break;
        case 1:
            k = 26;
            break;
        case 2:
            k = 29;
            break;
        case 3:
            k = 37;
            break;
        case 4:
            k = 34;
            break;
        case 5:
            k = 9;
            break;
        case 6:
            k = 38;
            break;
        case 7:
            k = 53;
            break;
        case 8:
            k = 49;
            break;
        case 9:
            k = 22;
            break;
        case 10:
            k = 30;
            break;
        case 11:
            k = 59;
            break;
        case 12:
            k = 52;
            break;
        case 13:
            k = 13;
            break;
        case 14:
            k = 31;
            break;
        case 15:
            k = 5;
            break;
        case 16:
            k = 2;
            break;
        case 17:
            k = 27;
            break;
        case 18:
            k = 36;
            break;
        case 19:
            k = 14;
            break;
        case 20:
            k = 12;
            break;
        case 21:
            k = 61;
            break;
        case 22:
            k = 25;
            break;
        case 23:
            k = 7;
            break;
        case 24:
            k = 11;
            break;
        case 25:
            k = 57;
            break;
        case 26:
            k = 51;
            break;
        case 27:
            k = 33;
            break;
        case 28:
            k = 20;
            break;
        case 29:
            k = 60;
            break;
        case 30:
            k = 28;
            break;
        case 31:
            k = 44;
            break;
        case 32:
            k = 8;
            break;
        case 33:
            k = 39;
            break;
        case 34:
            k = 24;
            break;
        case 35:
            k = 50;
            break;
        case 36:
            k = 43;
            break;
        case 37:
            k = 35;
            break;
        case 38:
            k = 41;
            break;
        case 39:
            k = 4;
            break;
        case 40:
            k = 6;
            break;
        case 41:
            k = 54;
            break;
        case 42:
            k = 47;
            break;
        case 43:
            k = 42;
            break;
        case 44:
            k = 19;
            break;
        case 45:
            k = 1;
            break;
        case 46:
            k = 58;
            break;
        case 47:
            k = 45;
            break;
        case 48:
            k = 15;
            break;
        case 49:
            k = 32;
            break;
        case 50:
            k = 18;
            break;
        case 51:
            k = 40;
            break;
        case 52:
            k = 17;
            break;
        case 53:
            k = 3;
            break;
        case 54:
            k = 55;
            break;
        case 55:
            k = 10;
            break;
        case 56:
            k = 46;
            break;
        case 57:
            k = 63;
            break;
        case 58:
            k = 21;
            break;
        case 59:
            k = 62;
            break;
        case 60:
            k = 0;
            break;
        case 61:
            k = 56;
            break;
        case 62:
            k = 23;
            break;
        default:
            k = 48;
            break;
        }
        int mask[] = new int[6];
        for(int l = 0; l < mask.length; l++) {
            int m = k;
            // Six 7-bit groups (bits 35 to 41 first, down to bits 0 to 6) each have k subtracted,
            // modulo 128. With k = 16, a group of 20 gives 4 and a group of 5 gives 117.
            mask[l] = (int)((idx >>> 7 * (5 - l)) & 0x7fL) - m;
            if(mask[l] < 0) {
                mask[l] += 128;
            }
        }

        char ac[] = ((String)obj).toCharArray();
        for(int j = 0; j < ac.length; j++) {
            // A zero mask value ends the pass, so the characters from that point on are kept as
            // they are.
            if(mask[j % mask.length] == 0) {
                break;
            }
            ac[j] ^= mask[j % mask.length];
        }

        // Only resolvedNames is written here; resolvedCache keeps its String until a resolve
        // method loads the member.
        resolvedNames[(int)(idx >>> 46)] = new String(ac);
        return (int)(idx >>> 46);
    }

 /**
  * Static bridge so code outside the instance can reach the private format.
  */
 static String stringOf(DynamicLinker17 z,Object p0){return z.format(p0);}
private String format( Object p0){return (String) this.converter.getObject(p0); }

/**
 * Parallel to resolvedNames: the same slot index addresses a pending placeholder or cached member
 * here, and its decoded name there.
 */
private static final java.lang.Object[] resolvedCache=new java.lang.Object[5];
/**
 * The static block must follow both array initialisers, or initTables would write into null
 * arrays.
 */
private static final String[] resolvedNames=new String[5]; static { initTables(); }


/**
 * The type argument is inferred as an unchecked type, so any Throwable, checked ones included,
 * propagates unchanged without being declared. The return type only lets callers write "throw".
 */
private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable ex) throws T  {throw (T) ex;}

/**
 * Links cells slot 0 on first use. A LinkageError from linking is stored in the cell, so every
 * later call rethrows that same error rather than retrying.
 */
@SuppressWarnings("all")
private static String callStringSite(final int arg0,final long arg1) {
	CallSiteLinkage linked=CallSiteLinkage.cells.get(0);

	if (linked==null) {
		try {linked=CallSiteLinkage.store(0,CallSiteLinkage.makeSite(bootstrapHandle(),MethodHandles.lookup(),"",stringSiteType()),null);}
		catch (final LinkageError e) {linked=CallSiteLinkage.store(0,null,e);}
	}

	// invokeExact demands exactly (int, long) returning String, which matches stringSiteType. The
	// long is the key that invokeLinked reads from the last argument.
	try {return (String)((CallSite)linked.get()).getTarget().invokeExact(arg0,arg1);}
	catch (final Throwable ex) {throw CallSiteLinkage.rethrow(ex);}
}


/**
 * Cached in cells slot 1, this is a static method of this class with bootstrapCallSite's
 * signature. Reflective failures are turned into LinkageErrors by failure.
 */
private static MethodHandle bootstrapHandle() {
	CallSiteLinkage linked=CallSiteLinkage.cells.get(1);

	if (linked==null) {
		try {linked=CallSiteLinkage.store(1,MethodHandles.lookup().findStatic(DynamicLinker17.class,"",bootstrapType()),null);}
		catch (final ReflectiveOperationException ex) {linked=CallSiteLinkage.store(1,null,CallSiteLinkage.failure(ex));}
		catch (final LinkageError e) {linked=CallSiteLinkage.store(1,null,e);}
	}

	return (MethodHandle)linked.get();
}

/**
 * Matches bootstrapCallSite: lookup, site name and site type in, CallSite out.
 */
private static MethodType bootstrapType() {return MethodType.methodType(CallSite.class,new Class<?>[]{MethodHandles.Lookup.class,String.class,MethodType.class});}
private static MethodType stringSiteType() {return MethodType.methodType(String.class,new Class<?>[]{int.class,long.class});}

/**
 * Runs on the first call through a site, with the call's arguments collected into args.
 */
@SuppressWarnings("all")
private static Object invokeLinked(final MethodHandles.Lookup l,final MutableCallSite cs,final String n,final MethodType type,final Object[] args) {
	try {
		// The key must be the last argument and boxed as a Long; any other type fails the cast.
		final MethodHandle mh=createHandle(l,cs,n,type,((Long)args[args.length-1]).longValue());
		// Retargeting means later calls go straight to the resolved member. The cast adapts the
		// handle's declared types, such as the member's declaring class, to the site's more
		// general type.
		cs.setTarget(MethodHandles.explicitCastArguments(mh,type));
		// Finishes the current call by spreading the collected arguments into the new handle, key
		// included, which the handle then ignores.
		return mh.asSpreader(Object[].class,args.length).invoke(args);
	}catch (final Throwable ex) {throw rethrowUnchecked(ex);}
}


/**
 * Cached in cells slot 2, this is a static method of this class whose type matches invokeLinked.
 */
private static MethodHandle linkHandle() {
	CallSiteLinkage linked=CallSiteLinkage.cells.get(2);

	if (linked==null) {
		try {linked=CallSiteLinkage.store(2,MethodHandles.lookup().findStatic(DynamicLinker17.class,"",invokeLinkedType()),null);}
		catch (final ReflectiveOperationException ex) {linked=CallSiteLinkage.store(2,null,CallSiteLinkage.failure(ex));}
		catch (final LinkageError e) {linked=CallSiteLinkage.store(2,null,e);}
	}

	return (MethodHandle)linked.get();
}


// The first character of the site name selects the kind of handle to look up.
private static MethodHandle createHandle(final MethodHandles.Lookup l,final MutableCallSite cs,final String n,final MethodType mt,final long idx) {
		Field f = null;
		Method m = null;
		try {
			MethodHandle mh;
			// Character values 107, 224, 67 and 162 select an instance getter, instance setter,
			// static getter and static setter. Any other character resolves a method instead: 249
			// gives a virtual handle, 203 a static one, and anything else a special one.
			switch(n.charAt(0)) {
					default:
						m = resolveMethod(idx);
						Class clazz = m.getDeclaringClass();
						String methodName = m.getName();
						MethodType methodType = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
						
						switch(n.charAt(0)) {
							case 249:
								mh = l.findVirtual(clazz, methodName, methodType);
								break;
								
							case 203:
								mh = l.findStatic(clazz, methodName, methodType);
								break;
								
							default:
								// The declaring class is also passed as the special caller, so the
								// call binds to that exact implementation with no virtual
								// dispatch.
								mh = l.findSpecial(clazz, methodName, methodType, clazz);
								break;
						}
						break;
					case 107:
					case 224:
					case 67:
					case 162:
						f = resolveField(idx);
						Class clazz1 = f.getDeclaringClass();
						String fieldName = f.getName();
						Class fieldType = f.getType();
						
						switch(n.charAt(0)) {
							case 107:
								mh = l.findGetter(clazz1, fieldName, fieldType);
								break;
								
							case 224:
								mh = l.findSetter(clazz1, fieldName, fieldType);
								break;
								
							case 67:
								mh = l.findStaticGetter(clazz1, fieldName, fieldType);
								break;
								
							default:
								mh = l.findStaticSetter(clazz1, fieldName, fieldType);
								break;
						}
						break;					
			} 
			// Adds an ignored long as the last parameter, so a getter of type (C)T becomes
			// (C,long)T and accepts the trailing key the site passes.
			return MethodHandles.dropArguments(mh,mt.parameterCount()-1,long.class);
		}
		catch (final Exception e) {
			final StringBuilder sb=new StringBuilder();
			// The message names the member resolved so far, or " null " when resolution itself
			// failed. The original exception appears only as text.
			sb.append(e.getClass().getName()).append(" : ").append(((f!=null)?f.toString():((m!=null)?m.toString():" null "))).append(" : ").append(e.toString());
			throw new RuntimeException(sb.toString());
		}
}

/**
 * The site's first target is invokeLinked with the lookup, the site itself, the name and the type
 * already bound. Call arguments are gathered into an Object[] of mt.parameterCount() entries.
 */
private static CallSite bootstrapCallSite(final MethodHandles.Lookup l,final String n,final MethodType mt) {
	final CallSite cs=new MutableCallSite(mt);

	try {
		final MethodHandle invoker=linkHandle().asCollector(Object[].class,mt.parameterCount());
		final MethodHandle bound=MethodHandles.insertArguments(invoker,0,l,cs,n,mt);
		// Casting to mt gives the target exactly the site's type, which makeSite checks before
		// accepting the site.
		cs.setTarget(MethodHandles.explicitCastArguments(bound,mt));
		return cs;
	}
	catch (final Exception e) {throw new RuntimeException(""+" : "+n+" : "+mt.toString(),e);}
}


/**
 * Matches invokeLinked before binding: four fixed leading arguments plus the collected call
 * arguments.
 */
private static MethodType invokeLinkedType() {return MethodType.methodType(Object.class,new Class<?>[]{MethodHandles.Lookup.class,MutableCallSite.class,String.class,MethodType.class,Object[].class});}

/**
 * Holds either a linked value or the LinkageError raised while linking it, in three shared cells:
 * 0 for the call site, 1 for the bootstrap handle and 2 for the link handle. store uses
 * compareAndSet, so when threads race on first use only the first cell stored is kept, and every
 * caller returns that one. get rethrows a stored error on each use. makeSite and makeConstant let
 * Errors pass and wrap other failures in BootstrapMethodError. failure turns reflective exceptions
 * into the matching LinkageError: an IllegalAccessException becomes IllegalAccessError, a
 * NoSuchMethodException becomes NoSuchMethodError, a NoSuchFieldException becomes
 * NoSuchFieldError, and anything else becomes IncompatibleClassChangeError, unless the cause is
 * already a LinkageError.
 */
private static final class CallSiteLinkage {
	static final AtomicReferenceArray<CallSiteLinkage> cells=new AtomicReferenceArray<>(3);
	final Object value; final LinkageError error;
	CallSiteLinkage(final Object v,final LinkageError e) {value=v;error=e;}
	static CallSiteLinkage store(final int i,final Object v,final LinkageError e) {cells.compareAndSet(i,null,new CallSiteLinkage(v,e));return cells.get(i);}
	Object get() {if (error!=null) throw error;return value;}
	static Object makeSite(final MethodHandle boot,final Object ... args) {try {final Object callSite=boot.invokeWithArguments(args);if (!(callSite instanceof CallSite)) throw new ClassCastException();if (!((CallSite)callSite).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();return callSite;} catch (final Error e) {throw e;} catch (final Throwable t) {throw new BootstrapMethodError(t);}}
	static Object makeConstant(final MethodHandle boot,final Object ... args) {try {if (boot.type().parameterCount()<2||boot.type().parameterType(0)!=MethodHandles.Lookup.class) throw new BootstrapMethodError();return MethodHandles.identity((Class<?>)args[2]).invoke(boot.invokeWithArguments(args));} catch (final Error e) {throw e;} catch (final Throwable t) {throw new BootstrapMethodError(t);}}
	static LinkageError failure(final ReflectiveOperationException ex) {if (ex.getCause() instanceof LinkageError) return (LinkageError)ex.getCause();LinkageError e=new IncompatibleClassChangeError(ex.getMessage());if (ex instanceof IllegalAccessException) e=new IllegalAccessError(ex.getMessage());if (ex instanceof NoSuchMethodException) e=new NoSuchMethodError(ex.getMessage());if (ex instanceof NoSuchFieldException) e=new NoSuchFieldError(ex.getMessage());e.initCause(ex.getCause()==null?ex:ex.getCause());return e;}
	static <T extends Throwable> RuntimeException rethrow(final Throwable ex) throws T {throw (T)ex;};}

}
