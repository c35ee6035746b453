/*
 * Resolves methods and fields at run time from packed long keys, and routes calls through mutable
 * call sites that bind their real target on first use. Each key's top bits pick a slot in the
 * shared resolved and symbols arrays; decodeSlot turns that slot's stored string into a descriptor
 * once, and resolveClass, resolveMethod and resolveField look the named member up by reflection
 * and cache it back into resolved. bootstrapCallSite gives a new site a target that collects
 * arguments for the handle from spreaderHandle; invokeLinked has that handle's type, builds a
 * direct handle through createHandle, retargets the site and completes the call. LinkCell keeps
 * the first stored site, bootstrap handle and spreader handle, or the first failure, per index.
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
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Descriptors are cached in static arrays shared by every instance, while each instance builds its
 * own mapper field at construction.
 */
public class DynamicLinker6 extends BaseLinker{

   public DynamicLinker6(){
	   super(Settings.linkerConfig);
   }

	/**
	 * Holds a String while a slot is unresolved and the resolved Class, Method or Field
	 * afterwards; every resolver tests instanceof String to choose between these cases.
	 */
	private static final Object[] resolved = new Object[5];

	/**
	 * A non-null entry means decodeSlot has already produced that slot's descriptor.
	 */
	private static final String[] symbols = new String[5];
	
	/**
	 * The descriptor has '\b'-separated parts: a base-36 class key, the method name, then one key
	 * per parameter followed by the return type key, each ending in '\b'. Matching is exact, first
	 * over the class and its superclasses and then over their interfaces, and the found Method
	 * replaces the string in resolved.
	 */
	private static Method resolveMethod( final long bits ){
		final int idx = decodeSlot(bits);
		Object res = resolved[idx];
		int p = -1;
		Class c = null;
		String str = null;
		Method m = null;
		Class decl = null;
		String name = null;
		 if( res instanceof String ){// need resolving
			str = symbols[idx];
			// look for class
			p = str.indexOf('\b');
			// The class part is itself a packed key, so resolving it goes through decodeSlot and
			// resolveClass for its own slot.
			c = resolveClass( Long.parseLong(str.substring(0,p),36) );
			// look for method name
			int p2 = str.indexOf('\b', p+1);
			name = str.substring( p+1, p2 );
			// count the args
			int le = -1;
			int p3 = p2;
			int i = 0;
			// Counts the '\b' characters after the name. For "K\bname\bA\bR\b" two are found, so
			// le is 2 and argcount is 1.
			do{
				le++;
				p3++;
			}while( (p3=str.indexOf('\b', p3))>-1);

			int argcount = le-1;
			Class[] ptypes = new Class[argcount];
			p3 = p2+1;
			Class retType = null;
			// Every key is parsed into retType, and only the first argcount go into ptypes, so the
			// last key in the descriptor is the return type.
			for( i=0; i<le; ++i){
				int p4 = str.indexOf('\b',p3);
				retType = resolveClass( Long.parseLong(str.substring(p3, p4),36) );
				if( i<argcount){
					ptypes[i] = retType;
				}
				p3=p4+1;
			}

			// search the class and its superclasses
			decl = c;
			while( true ){
				m = findDeclaredMethod( decl, name, retType, argcount, ptypes);
				if( m != null ){
					resolved[idx] = m;
					return m;
				}
				// The superclass walk stops at java.lang.Object, matched by name.
				if( decl.getName().equals("java.lang.Object") ){
					break;
				}
				decl = decl.getSuperclass();
				// An interface has no superclass, so the chain can end here before reaching
				// Object.
				if( decl == null ){
					resolveClass( 256914155371534L );
					break;
				}
			}

			// might be from an interface
			decl = c;
			while( true ){

				Class[] infs = decl.getInterfaces();
				if( infs != null ){
					for( i=0; i<infs.length; ++i){
						m = findMethodRecursive( infs[i], name, retType, argcount, ptypes );
						if( m != null ){
							resolved[idx] = m;
							return m;
						}
					}
				}

				if( decl.getName().equals("java.lang.Object") ){
					break;
				}
				decl = decl.getSuperclass();
				// When the chain ends, decl becomes the class resolved from a fixed key, so the
				// walk goes on from that class.
				if( decl == null ){
					decl = resolveClass( 256914155371534L );
				}
			}
			
			

			// Reached only when neither pass matched; the message lists the declaring class,
			// return type, name and parameter types.
			StringBuffer buf = new StringBuffer();
			buf.append( "NoSuchMethodException in " );
			buf.append( c.getName() );
			buf.append( ' ' );
			buf.append( retType.getName() );
			buf.append( ' ' );
			buf.append( name );
			buf.append( '(' );
			for( i=0; i<argcount; ++i){
				buf.append( ptypes[i].getName() );
				if( i+1<argcount ){
					buf.append(", ");
				}
			}
			buf.append( ')' );
			throw new RuntimeException(buf.toString());

		 }else{
			 return (Method)res;
		 }
		 

	}

	/**
	 * The decoded descriptor is passed to Class.forName. Any failure becomes a RuntimeException
	 * that carries only the original exception's text. Slot 1 already holds int.class, so it is
	 * returned without a lookup.
	 */
	private static Class resolveClass( final long bits ){

		Class res = null;
		final int idx = decodeSlot(bits);
		Object content = resolved[idx];
		try {
			if( content instanceof String ){// need resolving
				 res = Class.forName(symbols[idx]);
				 resolved[idx] = res;
				 return res;
			 }
		 } catch( Exception ex ){
			 throw new RuntimeException( ex.toString() );
		 }
		 res = (Class)content;
		 return res;
	}

	/**
	 * Only fields declared directly on c are checked, and the type must be the identical Class
	 * object, not a subtype.
	 */
	private static Field findDeclaredField( Class c, String fname, Class ftype){
		Field[] fields = c.getDeclaredFields();
		int t = 0;
		while( t<fields.length){
			Field f = fields[t++];
			if( f.getName().equals(fname) && f.getType() == ftype){
				return f;
			}
		}
		return null;
	}

	/**
	 * Returns its argument unchanged, so needsInit rethrows the same exception object.
	 */
	private static HookException toThrowable( HookException m ){
		return m;
	}

	/**
	 * Checks clazz's own declarations first, then recurses into each superinterface in declaration
	 * order; the first match wins.
	 */
	private static Method findMethodRecursive( final Class clazz, final String mname, final Class retType, int argcount, Class[] ptypes ){
		Method m = findDeclaredMethod(clazz, mname, retType, argcount, ptypes);
		if( m != null ){
			return m;
		}

		Class[] infs = clazz.getInterfaces();
		if( infs != null ){
			for( int i=0, n=infs.length; i<n; ++i){
				Method me = findMethodRecursive( infs[i], mname, retType, argcount, ptypes );
				if( me != null ){
					return me;
				}
			}
		}
		return null;
	}

	/**
	 * The descriptor is class key, field name and type key. The type key runs to the end of the
	 * string, with no trailing '\b'. For each class in the chain, declared fields are checked
	 * before that class's interfaces, and then the walk moves to the superclass.
	 */
	private static Field resolveField(final long bits){

		Field field = null;
		final int idx = decodeSlot(bits);
		Object res = resolved[idx];
		int p = -1;
		 if( res instanceof String ){// need resolving
			String str = symbols[idx];
			// look for class
			p = str.indexOf('\b');
			Class c = resolveClass( Long.parseLong(str.substring(0,p),36) );
			// look for field name
			int p2 = str.indexOf('\b', p+1);
			String fname = str.substring( p+1, p2 );
			// look for field class
			Class fclass = resolveClass( Long.parseLong(str.substring(p2+1),36) );

			Class decl = c;
			while( true ){

				field = findDeclaredField( decl, fname, fclass);
				if( field != null ){
					resolved[idx] = field;
					return field;
				}
				// look in superinterfaces

				Class[] infs = decl.getInterfaces();
				if( infs != null ){
					for( int i=0; i<infs.length; ++i){
						Field fe = findFieldRecursive(infs[i], fname, fclass);
						if( fe != null ){
							resolved[idx] = fe;
							return fe;
						}
					}
				}

				// Reaching Object with no match ends resolution with an exception naming the
				// class, field type and field name.
				if( decl.getName().equals("java.lang.Object") ){
					StringBuffer buf = new StringBuffer();
					buf.append( "NoSuchFieldException in " );
					buf.append( c.getName() );
					buf.append( ' ' );
					buf.append( fclass.getName() );
					buf.append( ' ' );
					buf.append( fname );
					throw new RuntimeException(buf.toString());

				}

				decl = decl.getSuperclass();
				if( decl == null ){
					decl = resolveClass( 256914155371534L );
				}
			}
			
			

		 }else{
			 return (Field)res;
		 }
		
	
	}

	private static Field findFieldRecursive( final Class clazz, final String fname, final Class ftype ){
		Field f = findDeclaredField(clazz, fname, ftype);
		if( f != null ){
			return f;
		}
		Class[] infs = clazz.getInterfaces();
		if( infs != null ){
			for( int i=0, n=infs.length; i<n; ++i){
				Field fe = findFieldRecursive( infs[i], fname, ftype );
				if( fe != null ){
					return fe;
				}
			}
		}
		return null;
	}

	/**
	 * Set once by the static initializer; read through isInitialized and needsInit.
	 */
	private static boolean initialized;

	public static void setInitialized( boolean init ){
		initialized = init;
	}

	/**
	 * The collector packs all dtype.parameterCount() call arguments into one Object[], and
	 * insertArguments fixes the first four parameters to lookup, the site, name and dtype.
	 * explicitCastArguments then adapts the handle to dtype, because setTarget rejects a target of
	 * a different type. The site must exist before this so the handle can later retarget it.
	 */
	private static CallSite bootstrapCallSite( MethodHandles.Lookup lookup
                                 , String name
                                 , MethodType dtype
																 ){
		final java.lang.invoke.MutableCallSite callSite = new java.lang.invoke.MutableCallSite( dtype );
		try{
			MethodHandle realBootstrap =
				spreaderHandle().asCollector(Object[].class,
						dtype.parameterCount()
						);

			realBootstrap = MethodHandles.insertArguments( realBootstrap, 0, lookup, callSite, name, dtype );

			MethodHandle setupCallSite = realBootstrap;

			setupCallSite = MethodHandles.explicitCastArguments( setupCallSite, dtype );

			callSite.setTarget( setupCallSite );

		}catch(Exception ex ){
			throw new RuntimeException( "" + " : " +  name + " : "+ dtype.toString() , ex);
		}

		return callSite;
	}
	
	/**
	 * The last argument is the boxed long link key. The site is retargeted before the call, so
	 * later calls go straight to the resolved member, while this first call is finished by
	 * spreading args into the new handle.
	 */
	private static Object invokeLinked( MethodHandles.Lookup lookup, 
       java.lang.invoke.MutableCallSite callSite, 
       String name, 
       java.lang.invoke.MethodType dtype, 
        Object[] args ){
		try{
				// The handle from createHandle accepts one more trailing long, which is the link
				// key and is ignored, so its arity equals args.length.
				MethodHandle handle = createHandle(lookup, callSite, name, dtype, ((Long)args[args.length-1]).longValue() );
				callSite.setTarget( MethodHandles.explicitCastArguments( handle, dtype ) );
				return (Object)handle.asSpreader(Object[].class, args.length).invoke(args);
				 
		}catch(Throwable t){
			// rethrow throws t unchanged, including checked exceptions, so callers see the
			// target's own exception.
			throw rethrow(t);
		}
	}

	/**
	 * Name, return type and each parameter type must be identical Class objects, so no widening,
	 * boxing or subtype matching happens. The check p == numargs holds only when the loop found no
	 * mismatch.
	 */
	private static Method findDeclaredMethod( Class decl, String name, Class returnType, int numargs, Class[] ptypes ){
		Method[] methods = decl.getDeclaredMethods();
		int a = 0;
		while(a<methods.length){
			Method m = methods[a++];
			if( m.getName().equals(name) && m.getReturnType() == returnType ){
				Class[] ctypes = m.getParameterTypes();
				if( ctypes.length == numargs ){
					int p = 0;
					for(;p<numargs;++p){
						if( ctypes[p] != ptypes[p] ){
							break;
						}
					}
					if( p == numargs ){
						return m;
					}
				}
			}
		}
		return null;
	}

	public static boolean isInitialized(){
		return initialized;
	}

	static{
		// Symbols must be seeded before any key is decoded, and only then is the flag set.
		initSymbols();
		if( needsInit() ){
			setInitialized( true );
		}
	}

	/**
	 * Slot 1 is pre-resolved, and its non-null symbols entry also makes decodeSlot skip it. The
	 * other slots hold strings that mark them as unresolved.
	 */
	private static void initSymbols(){

		resolved[0] = "";
		resolved[1] = int.class;
		symbols[1] = "java/lang/Integer";
		resolved[2] = "";
		resolved[3] = "";
		resolved[4] = "";

	}

	/**
	 * The slot is the bits from 46 upward. Bits 0..41 hold six 7-bit fields, with field s taken at
	 * shift 7*(5-s). Each field minus the seed, wrapped into 0..127, becomes a key; for example, a
	 * field of 5 with seed 10 gives -5, then 123. The slot's string is XORed character by
	 * character with the keys in turn.
	 */
	private static int decodeSlot( final long bits ){
		// nothing to do if already decoded or not a string
		int slot = (int)(bits>>>46);
		// Decoding happens once per slot; later calls return the cached descriptor immediately.
		if( symbols[slot] != null ){
			return slot;
		}
		Object content = resolved[slot];
		if( !(content instanceof String) ){
			return slot;
		}
		// bits 42..47 pick the seed subtracted from each key
		int seed;
		switch( (int)((bits>>>(12*3+6))&0x3f) ){
			case 0: seed = 35; break;
			case 1: seed = 0; break;
			case 2: seed = 23; break;
			case 3: seed = 59; break;
			case 4: seed = 46; break;
			case 5: seed = 33; break;
			case 6: seed = 63; break;
			case 7: seed = 61; break;
			case 8: seed = 37; break;
			case 9: seed = 10;break;
			case 10: seed = 57; break;
			case 11: seed = 62; break;
			case 12: seed = 29; break;
			case 13: seed = 1; break;
			case 14: seed = 44; break;
			case 15: seed = 11; break;
			case 16: seed = 40; break;
			case 17: seed = 45; break;
			case 18: seed = 51; break;
			case 19: seed = 19; break;
			case 20: seed = 43; break;
			case 21: seed = 22; break;
			case 22: seed = 20; break;
			case 23: seed = 39; break;
			case 24: seed = 15; break;
			case 25: seed = 21; break;
			case 26: seed = 58; break;
			case 27: seed = 54; break;
			case 28: seed = 17; break;
			case 29: seed = 7; break;
			case 30: seed = 31; break;
			case 31: seed = 26; break;
			case 32: seed = 48; break;
			case 33: seed = 56; break;
			case 34: seed = 50; break;
			case 35: seed = 34; break;
			case 36: seed = 3; break;
			case 37: seed = 4; break;
			case 38: seed = 30; break;
			case 39: seed = 2; break;
			case 40: seed = 9; break;
			case 41: seed = 14; break;
			case 42: seed = 38; break;
			case 43: seed = 53; break;
			case 44: seed = 27; break;
			case 45: seed = 47; break;
			case 46: seed = 52; break;
			case 47: seed = 25; break;
			case 48: seed = 28; break;
			case 49: seed = 18; break;
			case 50: seed = 60; break;
			case 51: seed = 36; break;
			case 52: seed = 42; break;
			case 53: seed = 49; break;
			case 54: seed = 32; break;
			case 55: seed = 41; break;
			case 56: seed = 13; break;
			case 57: seed = 12; break;
			case 58: seed = 6; break;
			case 59: seed = 5; break;
			case 60: seed = 24; break;
			case 61: seed = 8; break;
			case 62: seed = 55; break;
			default: seed = 16;break;
		}
		final int seed2 = seed;
		final int[] keys = new int[6];

		int s = 0;
		int key = 0;
		while(s<6){
			key = (int)((bits>>>(7*(5-s)))&0x7f) - seed2;
			if( key < 0 ){
				key += 128;
			}
			keys[s] = key;
			++s;
		}

		final char[] content2;
		content2 = ((String)content).toCharArray();
		s = 0;
		while(s<content2.length){
			key = keys[s%keys.length];
			// A zero key ends decoding, and the characters from this position on keep their stored
			// values.
			if( key == 0){
				break;
			}
			content2[s]^=key;
			++s;
		}
		symbols[slot] = new String(content2);

		return slot;
	}

    /**
     * Each instance builds its invoker from the string linkSite returns for these constants, with
     * List as the result type and Iterable as the single parameter type.
     */
    public ReflectiveInvoker3 mapper = methodLink( linkSite( 499, 326116927037543L ), false, List.class, new Class[]{Iterable.class} );

    /**
     * Passes both arguments to the linked invoker and casts its result to List.
     */
    public List apply(final Object p1, final Iterable p2) {
        return (List)mapper.invokeObjectResult(p1, p2);
    }

	/**
	 * True exactly when the flag is still false.
	 */
	public static boolean needsInit(){

			boolean init = isInitialized();
			try{
				if( !init ){
					return true;
				}
			}catch( HookException e1 ){throw toThrowable(e1);

			}
			return false;
	}

 /**
  * The first character of name picks the access kind: four codes select field getter, setter,
  * static getter or static setter; of the other codes, 'Ü' selects a virtual and 'á' a static
  * method lookup, and any other code a special lookup with the declaring class as caller.
  */
 private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, java.lang.invoke.MethodType dtype, long linkinfo){
	Method m = null;
	Field f = null;
	int type = name.charAt(0);
	boolean get = type == 'Ä';
	boolean access = get || type=='ö' || type == 'õ' || type == '¤';
	try{
		MethodHandle dehooked = null;

		if( access ){
			f = resolveField( linkinfo );
		}else{
			m = resolveMethod( linkinfo );
		}

		MethodType mtype = null;
		if( access ){
			Class decl = f.getDeclaringClass();
			String fname = f.getName();
			Class ftype = f.getType();

			if(get){
				dehooked = lookup.findGetter( decl, fname, ftype );
			}else if(type=='ö'){
				dehooked = lookup.findSetter(decl, fname, ftype );
			}else if(type=='õ'){
				dehooked = lookup.findStaticGetter(decl, fname, ftype );
			}else {
				dehooked = lookup.findStaticSetter(decl, fname, ftype );
			}
		}else{
			Class decl = m.getDeclaringClass();
			String mname = m.getName();
			Class retType = m.getReturnType();
			Class[] ptypes = m.getParameterTypes();
			mtype = MethodType.methodType( retType, ptypes );

			if(type == 'Ü' ){
				dehooked = lookup.findVirtual( decl, mname, mtype );
			}else if( type == 'á'){
				dehooked = lookup.findStatic( decl, mname, mtype );
			}else{
				dehooked = lookup.findSpecial( decl, mname, mtype, decl );
			}

		}

      // Inserts an ignored long at the last call-site position, where the link key sits. For
      // example, a virtual (R,A)X with three site parameters becomes (R,A,long)X.
      return MethodHandles.dropArguments( dehooked, dtype.parameterCount()-1, long.class );
	}catch( Exception ex ){
		StringBuilder buf = new StringBuilder();
		// The message names the member being linked, if one was resolved, followed by the original
		// exception.
		buf.append( ex.getClass().getName() ).append( " : " ).append( f!=null?f.toString():m!=null?m.toString():" null " ).append( " : ").append(ex.toString());
		throw new RuntimeException( buf.toString() );
	}
 }

 /**
  * The unchecked cast lets a checked Throwable leave without being declared or wrapped.
  */
 private static <T extends Throwable> RuntimeException rethrow( Throwable t ) throws T{
	 throw (T)t;
 }

/**
 * On first use, builds the call site for cell 0 through the bootstrap handle and stores the site
 * or its LinkageError. Every call then invokes the site's target with exactly (int, long)
 * returning String, as invokeExact requires.
 */
private static String linkSite( final int param0, final long param1 ){
	CallSite callSite;
	LinkCell myCell = LinkCell.cells.get(0);
	if( myCell == null ){
		try{
			 callSite = (CallSite)LinkCell.site( linkBootstrap(), MethodHandles.lookup(), "", siteType() );
			myCell = LinkCell.keep( 0, callSite, null );
		}catch( LinkageError e ){
			myCell = LinkCell.keep( 0, null, e );
		}
	}
	try{
			return (String)((CallSite)myCell.get()).getTarget().invokeExact( param0, param1 );
	}catch( Throwable t ){
		throw LinkCell.pass(t);
	}
}

/**
 * Cell 1 caches the bootstrap handle. A reflective lookup failure is converted by LinkCell.failure
 * and stored, so it is thrown again on each call.
 */
private static MethodHandle linkBootstrap(){
	LinkCell myCell = LinkCell.cells.get(1);
	MethodHandle bootstrap = null;
	if( myCell == null ){
		try{
			bootstrap = MethodHandles.lookup().findStatic(DynamicLinker6.class, "", bootstrapType() );
			myCell = LinkCell.keep( 1, bootstrap, null );
		}catch( ReflectiveOperationException e ){
			myCell = LinkCell.keep( 1, null, LinkCell.failure(e) );
		}catch( LinkageError e ){
			myCell = LinkCell.keep( 1, null, e );
		}
	}
	return (MethodHandle)myCell.get();
}

/**
 * Matches bootstrapCallSite's parameter list and CallSite result.
 */
private static MethodType bootstrapType(){
	final Class<?>[] params = new Class<?>[]{ MethodHandles.Lookup.class, String.class, MethodType.class };
	return MethodType.methodType( CallSite.class, params );
}

/**
 * Matches the (int, long) to String signature that linkSite invokes exactly.
 */
private static MethodType siteType(){
	final Class<?>[] params = new Class<?>[]{ int.class, long.class };
	return MethodType.methodType( String.class, params );
}

/**
 * Cell 2 caches the handle that bootstrapCallSite wraps in a collector; its type comes from
 * spreaderType.
 */
private static MethodHandle spreaderHandle(){
	LinkCell myCell = LinkCell.cells.get(2);
	MethodHandle spreader = null;
	if( myCell == null ){
		try{
			spreader = MethodHandles.lookup().findStatic(DynamicLinker6.class, "", spreaderType() );
			myCell = LinkCell.keep( 2, spreader, null );
		}catch( ReflectiveOperationException e ){
			myCell = LinkCell.keep( 2, null, LinkCell.failure(e) );
		}catch( LinkageError e ){
			myCell = LinkCell.keep( 2, null, e );
		}
	}
	return (MethodHandle)myCell.get();
}

/**
 * Same parameter and return types as invokeLinked.
 */
private static MethodType spreaderType(){
	final Class<?>[] params = new Class<?>[]{ MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
	return MethodType.methodType( Object.class, params );
}

/**
 * Holds either a value or a LinkageError; once stored for an index, the cell never changes.
 */
private static final class LinkCell{

	/**
	 * Index 0 holds the call site, 1 the bootstrap handle and 2 the spreader handle.
	 */
	static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<LinkCell>(3);

	final Object value;
	final LinkageError error;

	LinkCell( final Object value, final LinkageError error ){
		this.value = value;
		this.error = error;
	}

	/**
	 * Only the first cell stored for a slot is kept; a thread that loses the race gets the
	 * winner's cell.
	 */
	static LinkCell keep( int slot, final Object value, final LinkageError error ){
		cells.compareAndSet(slot, null, new LinkCell(value, error) );
		return cells.get(slot);
	}

	/**
	 * A stored failure is thrown on every access instead of retrying the link.
	 */
	Object get(){
		if( error!=null ) throw error;
		return value;
	}

	/**
	 * Checks that the bootstrap returned a CallSite whose target type equals the requested type in
	 * envelope[2]. Errors pass through as they are, and any other throwable is wrapped in
	 * BootstrapMethodError.
	 */
	static Object site( final MethodHandle bootstrap, final Object... envelope ){
		try{
			final Object target = bootstrap.invokeWithArguments(envelope);
			if(!(target instanceof CallSite) ) throw new ClassCastException();
			if( !(((CallSite)target).getTarget().type().equals( envelope[2]))) throw new WrongMethodTypeException();
			return target;
		}catch( final Error e ){
			throw e;
		}catch( final Throwable t ){
			throw new BootstrapMethodError(t);
		}
	}

	/**
	 * Requires a bootstrap that takes a Lookup first and has at least two parameters. Its result
	 * goes through an identity handle of the type in envelope[2].
	 */
	static Object constant( final MethodHandle bootstrap, final Object... envelope ){
		try{
			if( bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class ) throw new BootstrapMethodError();
			return MethodHandles.identity((Class<?>)envelope[2]).invoke( bootstrap.invokeWithArguments(envelope) );
		}catch( final Error e ){
			throw e;
		}catch( final Throwable t ){
			throw new BootstrapMethodError(t);
		}
	}

	/**
	 * Reuses a LinkageError cause when there is one. Otherwise it maps access, missing-method and
	 * missing-field exceptions to the matching error, defaulting to IncompatibleClassChangeError.
	 */
	static LinkageError failure( final ReflectiveOperationException e ){
		if( e.getCause() instanceof LinkageError ){
			return (LinkageError)e.getCause();
		}
		LinkageError failure = new IncompatibleClassChangeError(e.getMessage());
		if( e instanceof IllegalAccessException ) failure = new IllegalAccessError(e.getMessage());
		if( e instanceof NoSuchMethodException ) failure = new NoSuchMethodError(e.getMessage());
		if( e instanceof NoSuchFieldException ) failure = new NoSuchFieldError(e.getMessage());
		failure.initCause( e.getCause()==null?e:e.getCause() );
		return failure;
	}

	/**
	 * Throws t unchanged, so linkSite rethrows stored or target failures without wrapping them.
	 */
	static <T extends Throwable> RuntimeException pass( final Throwable t )throws T{
		throw (T)t;
	}

}

}
