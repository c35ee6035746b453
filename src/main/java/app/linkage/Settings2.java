/*
 * Holds three decimal range settings and one boolean setting whose labels come from static helper
 * calls routed through lazily linked call sites. Each stringSiteN method links its call site once
 * into a shared LinkageCell slot by invoking the handle from siteBootstrap, then calls the site's
 * target with an int id and a long mask. bootstrapCallSite and invokeBootstrap have the shapes
 * that siteBootstrap and collectorHandle look up: a call site starts on a collecting target, and
 * its first call resolves a field or method from an encoded key and retargets the site. Key
 * resolution shares constantCache and stringCache, indexed by the key's top bits, and the static
 * initializer fills constantCache before any resolver runs.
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

public class Settings2
{
	/**
	 * Assigned last in the constructor, after both range settings; its label comes from
	 * stringSite6 and it is created with true.
	 */
	public final BooleanSetting	autoRefresh;

	/**
	 * Assigned in the constructor after mediumRange, so its two stringSite calls run after those
	 * of smallRange and mediumRange.
	 */
	public final DecimalValue	largeRange;

	public final DecimalValue	mediumRange;

	/**
	 * Field initializers run before the constructor body, so stringSite0 and stringSite1 are the
	 * first string calls made when an instance is built.
	 */
	public final DecimalValue	smallRange	= DecimalValue.create(this, stringSite0(8746, 302452465511363L), stringSite1(8747, 302452465511363L), "", 0.5D, 1.0D, 2.0D);

	/**
	 * Per-slot resolution state: a String means the slot is not resolved yet, while a Class,
	 * Method or Field is the cached result. With five slots, a key's decoded index must be 0 to 4.
	 */
	private static final Object[] constantCache = new Object[5];
	/**
	 * Decoded text for each slot, null until decodeStringEntry fills it; the resolvers read it
	 * only after that call.
	 */
	private static final String[] stringCache = new String[5]; 
	static
	{
		// Runs at class initialization, so the placeholders exist before any static resolver can
		// be reached.
		initConstants();
	}
	
	/**
	 * Checks only methods declared directly on type. Name, return type and every parameter type
	 * must match by identity, so a subtype or supertype never counts as a match. Returns the first
	 * match in getDeclaredMethods order, or null.
	 */
	private static Method findDeclaredMethod ( Class type , String name , Class returnType , int paramCount , Class[] params )
	{
		for ( Method m : type.getDeclaredMethods() )
		{
			if ( m.getName().equals ( name ) && m.getReturnType() == returnType
					&& m.getParameterTypes().length == paramCount )
			{
				boolean ok = true;
				Class [] tmp = m.getParameterTypes();
				// Reads only the first paramCount entries, so params must hold at least that many.
				for ( int i = 0; i < paramCount; i ++ )
				{
					if ( tmp[i] != params[i] )
					{
						ok = false;
						break;
					}
				}
				if ( ok )
				{
					return m;
				}
			}
		}
		return null;
	}
	
	
	/**
	 * Searches the type, then each of its interfaces depth-first in declaration order. It does not
	 * climb superclasses; resolveField's loop handles that.
	 */
	private static Field findFieldRecursive ( Class type , String name , Class fieldType )
	{
		Field f = findDeclaredField ( type , name , fieldType );
		if ( f != null )
		{
			return f;
		}
		Class<?>[] is = type.getInterfaces();
		if ( is != null )
		{
			for ( int i = 0; i < is.length; i++ )
			{
				f = findFieldRecursive ( is[i] , name , fieldType );
				if ( f != null ) {
					return f;
				}
			}
		}
		return null;
	}
	
	/**
	 * Decodes the slot's text first. If the slot still holds a String placeholder, the class is
	 * loaded by that text and stored so later calls skip loading. A slot that already holds a
	 * Class, such as slot 1 with int.class, is returned as is.
	 */
	private static Class resolveClass( long k )
	{
		int c = decodeStringEntry( k );
		Object tmp = constantCache [ c ];
		try
		{
			if ( tmp instanceof String )
			{
				tmp = Class.forName ( stringCache [ c ] );
				constantCache [ c ] = tmp;
				return (Class) tmp;
			}
		}
		catch ( Exception e )
		{
			// Only the exception's text is kept, not the exception as a cause.
			throw new RuntimeException ( e.toString() );
		}
		return (Class)tmp;
	}
	
	/**
	 * The first character of name selects the handle kind. Four field characters map to getter,
	 * setter, static getter and static setter. For methods, 'v' gives a virtual handle, a second
	 * character gives a static handle, and any other character gives a special handle with the
	 * declaring class as the caller.
	 */
	private static MethodHandle createMethodHandle ( MethodHandles.Lookup caller , MutableCallSite callerMc , String name, MethodType type , long encodedIndex )
	{
		char methodKind = name.charAt ( 0 );
		Field f = null;
		Method m = null;
		try
		{
			MethodHandle mh = null;
			
			if ( methodKind == '\u00a3' || methodKind == 'V' || methodKind == '\u00a2' || methodKind == 'f' )
			{
				f = resolveField ( encodedIndex );
				Class declaringClass = f.getDeclaringClass();
				String fieldName = f.getName();
				Class fieldType = f.getType();
				if ( methodKind == '\u00a3' )
				{
					mh = caller.findGetter ( declaringClass , fieldName , fieldType );
				}
				else if ( methodKind == 'V' )
				{
					mh = caller.findSetter ( declaringClass , fieldName , fieldType );
				}
				else if ( methodKind == '\u00a2' )
				{
					mh = caller.findStaticGetter ( declaringClass , fieldName , fieldType );
				}
				else
				{
					mh = caller.findStaticSetter ( declaringClass , fieldName , fieldType );
				}
			}
			else
			{
				
				m = resolveMethod ( encodedIndex );
				Class declaringClass = m.getDeclaringClass();
				String methodName = m.getName();
				MethodType methodType = MethodType.methodType ( m.getReturnType(),  m.getParameterTypes()   );
				if( methodKind == 'v' )
				{
					mh = caller.findVirtual ( declaringClass , methodName , methodType );
				}
				else if ( methodKind == '\u00aa')
				{
					mh = caller.findStatic ( declaringClass , methodName , methodType );
				}
				else
				{
					mh = caller.findSpecial ( declaringClass , methodName , methodType , declaringClass );
				}
				
			}
			// Adds an ignored long at the last position of the site type. For a site typed
			// (Object,long)Object, parameterCount is 2, so a long is inserted at index 1 and the
			// trailing key is accepted and dropped.
			mh = MethodHandles.dropArguments ( mh , type.parameterCount() - 1 , long.class );
			return mh;
		}
		catch ( Exception cause )
		{
			// Reports whichever member was resolved before the failure, or " null " when neither
			// was.
			StringBuilder buffer = new StringBuilder();
			buffer.append( cause.getClass().getName() )
				  .append( " : " )
				  .append( ( m != null ? m.toString() : f != null ? f.toString() : " null " ) )
				  .append( " : " )
				  .append( cause.toString() );
			throw new RuntimeException ( buffer.toString() );
		}
	}
	
	// The decoded entry is '\b'-separated: owner class key, method name, parameter type keys, return type key.
	private static Method resolveMethod ( long k )
	{
		// A slot already holding a Method skips all parsing and is returned at the end.
		int index = decodeStringEntry ( k );
		Object tmp = constantCache[ index ];
		if ( tmp instanceof String )
		{
			String cache = stringCache[ index ];
			int limit = cache.indexOf ( '\b' );
			// Each type key is base-36 text parsed to a long and resolved again as a class key.
			Class declaringClass = resolveClass ( Long.parseLong(cache.substring ( 0,limit ), 36 ) );
			int start = limit + 1;
			limit = cache.indexOf ( '\b' , start );
			String name = cache.substring ( start ,  limit);
			// Counts the separators after the name. For segments owner, name, P and R, each
			// followed by '\b', the scan finds two more separators, so count is 2 and argCount is
			// 1. This requires a trailing '\b' after the return key.
			int count = -1;
			int scan = limit;
			do
			{
				count++;
				scan++;
			}
			while ( ( scan = cache.indexOf ( '\b' , scan ) ) > -1 );
			int argCount = count - 1;
			Class [] args = new Class[argCount];
			Class returnType = null;
			start = limit + 1;
			// Every key is resolved in order; the last one stays in returnType and the earlier
			// ones fill args.
			for (int i = 0; i < count; i++ )
			{
				limit = cache.indexOf ( '\b' , start );
				returnType = resolveClass ( Long.parseLong( cache.substring ( start , limit ), 36 ) );
				if ( i < argCount ) {
					args[ i ] = returnType;
				}
				start = limit + 1;
			}
			
			
			// First pass: declared methods of the class and each superclass, up to
			// java.lang.Object.
			Class current = declaringClass;
			do
			{
				Method m = findDeclaredMethod ( current, name, returnType, argCount, args );
				if ( m != null ) {
					constantCache[index] = m;
					return m;
				}
				if ( current.getName().equals ( "java.lang.Object" ) )
				{
					break;
				}
				current = current.getSuperclass();
				if ( current == null )
				{
					resolveClass ( 249934894461244L );
					break;
				}
			}
			while ( true );
			
			// Second pass: interfaces of each class in the chain, searched recursively through
			// their superinterfaces.
			Class is = declaringClass;
			do
			{
				Class<?>[] ifaces = is.getInterfaces();
				if ( ifaces != null )
				{
					for ( int i = 0; i < ifaces.length; i++ )
					{
						Method m = findMethodRecursive ( ifaces[i] , name , returnType , argCount , args );
						if ( m != null ) 
						{
							constantCache[index] = m;
							return m;
						}
					}
				}
				if ( is.getName().equals ( "java.lang.Object" ) )
				{
					break;
				}
				is = is.getSuperclass();
				// When getSuperclass gives null, the walk continues from the class resolved by
				// this fixed key.
				if ( is == null )
				{
					is = resolveClass ( 249934894461244L );
				}
			} while ( true );
			
			// Reached only when both passes fail; the message is written like a Java signature:
			// owner, return type, name and parameter types.
			StringBuffer buffer = new StringBuffer();
			buffer.append ( "NoSuchMethodException in " )
				  .append ( declaringClass.getName() )
				  .append ( ' ' )
				  .append ( returnType.getName() )
				  .append ( ' ' )
				  .append ( name )
				  .append ( '(' );
			int i = 0;
			while ( i < argCount )
			{
				buffer.append( args[i].getName() );
				i++;
				if ( i < argCount )
				{
					buffer.append( ", " );
				}
			}
			buffer.append( ')' );
			throw new RuntimeException ( buffer.toString() );
		}
		return (Method)tmp;
	}
	
	// Decodes the string entry selected by the key once and keeps the result in stringCache.
	private static int decodeStringEntry( long encodedIndex )
	{
		// The slot index is taken from bit 46 upward. For example, a key of 3L << 46 selects slot
		// 3.
		int c = (int)( encodedIndex >>> 46L );
		String tmp = stringCache[ c ];
		if( tmp != null )
		{
			return c;
		}
		Object entry = constantCache[ c ];
		// Preset or already resolved slots need no text, so they return without decoding.
		if ( !( entry instanceof String ) )
		{
			return c;
		}
		// Bits 42 to 47 choose one of 64 offsets from the switch below.
		int local = (int) ( ( encodedIndex >>> 42L ) & 0x3F);
		int offset = 0;
		switch( local )
		{
			case 0: offset = 3; break;
			case 1: offset = 37; break;
			case 2: offset = 36; break;
			case 3: offset = 23; break;
			case 4: offset = 58; break;
			case 5: offset = 53; break;
			case 6: offset = 43; break;
			case 7: offset = 35; break;
			case 8: offset = 60; break;
			case 9: offset = 29; break;
			case 10: offset = 9; break;
			case 11: offset = 56; break;
			case 12: offset = 59; break;
			case 13: offset = 31; break;
			case 14: offset = 20; break;
			case 15: offset = 1; break;
			case 16: offset = 50; break;
			case 17: offset = 42; break;
			case 18: offset = 13; break;
			case 19: offset = 38; break;
			case 20: offset = 28; break;
			case 21: offset = 27; break;
			case 22: offset = 33; break;
			case 23: offset = 15; break;
			case 24: offset = 22; break;
			case 25: offset = 57; break;
			case 26: offset = 54; break;
			case 27: offset = 63; break;
			case 28: offset = 25; break;
			case 29: offset = 14; break;
			case 30: offset = 21; break;
			case 31: offset = 24; break;
			case 32: offset = 8; break;
			case 33: offset = 41; break;
			case 34: offset = 34; break;
			case 35: offset = 0; break;
			case 36: offset = 30; break;
			case 37: offset = 7; break;
			case 38: offset = 6; break;
			case 39: offset = 40; break;
			case 40: offset = 49; break;
			case 41: offset = 45; break;
			case 42: offset = 2; break;
			case 43: offset = 55; break;
			case 44: offset = 32; break;
			case 45: offset = 10; break;
			case 46: offset = 51; break;
			case 47: offset = 44; break;
			case 48: offset = 17; break;
			case 49: offset = 47; break;
			case 50: offset = 11; break;
			case 51: offset = 62; break;
			case 52: offset = 48; break;
			case 53: offset = 18; break;
			case 54: offset = 19; break;
			case 55: offset = 46; break;
			case 56: offset = 26; break;
			case 57: offset = 52; break;
			case 58: offset = 39; break;
			case 59: offset = 12; break;
			case 60: offset = 61; break;
			case 61: offset = 5; break;
			case 62: offset = 16; break;
			default: offset = 4; break;
		
		}
		int shift = offset;
		int[] s = new int[6];
		// Splits the low 42 bits into six 7-bit groups, highest first, and subtracts the offset
		// modulo 128. For example, a group of 5 with an offset of 9 gives -4, which wraps to 124.
		for ( int i = 0; i < 6; i++ )
		{
			int f = ( int ) ( ( encodedIndex >>> ( 5 - i ) * 7 ) & 127 );
			f -= shift;
			if ( f < 0 )
			{
				f += 128;
			}
			s[ i ] = f;
		}
		local = 0;
		char[] chars = ( (String) entry ).toCharArray();
		// XORs each character with its group value, cycling every six characters, and stops at the
		// first position whose value is 0, leaving the remaining characters unchanged.
		while ( local < chars.length )
		{
			int key = shift = s[ local % s.length ];
			if ( key == 0 )
			{
				break;
			}
			chars[ local ] = (char) ( chars[ local ] ^ shift );
			local = ( int ) ( local + 1 );
		}
		// Stored so every later call returns at the null check above.
		stringCache[ c ] = new String( chars );
		return c; 
	}
	/**
	 * Every label call passes its own id with the same mask; the order here fixes the order in
	 * which the stringSite slots are linked.
	 */
	public Settings2 ()
	{
		this.mediumRange = DecimalValue.create ( this , stringSite2 ( 8748, 302452465511363L ) , stringSite3 ( 8749, 302452465511363L ) , "" , 1.0D , 30.0D , 60.0D );
		this.largeRange = DecimalValue.create ( this , stringSite4 ( 8750, 302452465511363L ) , stringSite5 ( 8751, 302452465511363L ) , "" , 50.0D , 90.0D , 150.0D );
		this.autoRefresh = BooleanSetting.create ( this , stringSite6 ( 8752, 302452465511363L ) , true );
	}
	/**
	 * Slots 0, 2, 3 and 4 get String placeholders, which the resolvers treat as unresolved. Slot 1
	 * is preset to int.class with its text already filled, so decoding returns early for it.
	 */
	private static void initConstants()
	{
		constantCache [ 0 ] = "";
		constantCache [ 1 ] = int.class;
		stringCache [ 1 ] = "java/lang/Integer";
		constantCache [ 2 ] = "";
		constantCache [ 3 ] = "";
		constantCache [ 4 ] = "";
	}
	
	/**
	 * Takes the encoded key from the last argument, builds the handle, and retargets the site so
	 * later calls skip this path. It then invokes the handle once to serve the current call. Any
	 * failure, including a last argument that is not a Long, is rethrown unwrapped.
	 */
	private static Object invokeBootstrap( MethodHandles.Lookup caller , MutableCallSite mc , String name, MethodType type, Object[] args)
	{
		Long l = null;
		try
		{
			l = (Long) args[ args.length - 1 ];
			MethodHandle mh = createMethodHandle ( caller , mc , name , type , l.longValue() );
			mc.setTarget ( MethodHandles.explicitCastArguments ( mh , type ) );
			// Spreads every argument, key included, which the long added by dropArguments absorbs.
			return mh.asSpreader ( Object[].class , args.length ).invoke ( args );
		}
		catch ( Throwable re ) { throw rethrowUnchecked(re);}
	}
	/**
	 * Same depth-first interface search as findFieldRecursive, applied to methods.
	 */
	private static Method findMethodRecursive ( Class type , String name , Class returnType , int paramCount , Class [] params )
	{
		Method m = findDeclaredMethod ( type , name , returnType , paramCount , params );
		if ( m != null )
		{
			return m;
		}
		Class<?>[] is = type.getInterfaces();
		if ( is != null )
		{
			for ( int i = 0; i < is.length; i++ )
			{
				m = findMethodRecursive ( is[i] , name , returnType , paramCount , params );
				if ( m != null )
				{
					return m;
				}
			}
		}
		return null;
	}
	
	/**
	 * Entry text is owner key, name and type key separated by '\b'. The type key runs to the end
	 * of the text, so no trailing separator is expected here, unlike method entries.
	 */
	private static Field resolveField ( long k )
	{
		int index = decodeStringEntry ( k );
		Object tmp = constantCache[ index ];
		if ( tmp instanceof String )
		{
			String cache = stringCache [ index ];
			int limit = cache.indexOf ( '\b' );
			Class declaringClass = resolveClass ( Long.parseLong(cache.substring( 0 , limit ) , 36 ) );
			int start = limit + 1;
			limit = cache.indexOf ( '\b' , start );
			String name = cache.substring( start, limit );
			start = limit + 1;
			Class fieldType = resolveClass ( Long.parseLong( cache.substring( start ) , 36 ) );
			Class current = declaringClass;
			// At each level it checks declared fields, then interfaces recursively, then moves to
			// the superclass, so a class's own field takes priority over an interface constant of
			// the same name.
			do
			{
				Field f = findDeclaredField ( current , name , fieldType );
				if ( f != null )
				{
					constantCache[index] = f;
					return f;
				}
				Class<?>[] is = current.getInterfaces();
				if ( is != null )
				{
					for ( int i = 0; i < is.length; i++ )
					{
						f = findFieldRecursive( is[i] , name , fieldType );
						if ( f!= null )
						{
							constantCache[index] = f;
							return f;
						}
					}
				}
				if ( current.getName().equals( "java.lang.Object" ) )
				{
					break;
				}
				current = current.getSuperclass();
				if ( current == null )
				{
					current = resolveClass ( 249934894461244L );
				}
			}
			while ( true );
			StringBuffer buffer = new StringBuffer();
			buffer.append( "NoSuchFieldException in " )
				  .append( declaringClass.getName() )
				  .append( ' ' )
				  .append( fieldType.getName() )
				  .append( ' ' )
				  .append( name );
			throw new RuntimeException( buffer.toString() );
		}
		return (Field) tmp;
	}
	/**
	 * The initial target gathers every call argument into an Object[], prepends caller, site, name
	 * and type, and calls the collector handle. explicitCastArguments then fits it to the site
	 * type, so the first call on the site goes through that handle.
	 */
	private static CallSite bootstrapCallSite ( MethodHandles.Lookup caller , String name , MethodType type )
	{
		MutableCallSite mc = new MutableCallSite( type );
		try
		{
			mc.setTarget ( MethodHandles.explicitCastArguments ( MethodHandles.insertArguments( collectorHandle().asCollector( Object[].class, type.parameterCount() ) , 0 , caller , mc , name , type ) , type ) );
			return mc;
		}
		catch ( Exception e )
		{
			throw new RuntimeException ( "" + " : " + name + " : " + type.toString(), e );
		}
	}
	
	/**
	 * The unchecked cast lets any Throwable, checked or not, be thrown without a throws clause.
	 * The return type lets callers write throw in front of the call.
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T
    {
        throw (T) t;
    }
    
    /**
     * Matches the name and the exact field type by identity; only fields declared directly on
     * clazz are searched.
     */
    private static Field findDeclaredField(Class clazz, String name, Class type)
   {   	
   	for (Field f : clazz.getDeclaredFields())
	 {
	 	if (f.getName().equals(name) && f.getType()==type){
	 		return f;
	 	}
	 }
	 return null;
   }
   /**
    * Links slot 0 on first use. A LinkageError is stored in the cell, so every later call rethrows
    * that same error instead of relinking. invokeExact needs the target to be exactly
    * (int,long)String, which LinkageCell.site checks.
    */
   private static String stringSite0(int i,long mask) {
			LinkageCell cell = LinkageCell.cells.get(0);

	if( cell==null) {
	  try {
	    cell = LinkageCell.keep(0, LinkageCell.site(siteBootstrap(),
		  MethodHandles.lookup(),
		  "", 
		  stringSiteType()),
		null);
	  }
	  catch(LinkageError e) {
	    cell = LinkageCell.keep(0, null, e);
	  }
	}

		try {
			return (java.lang.String)((java.lang.invoke.CallSite)cell.get()).
					getTarget().invokeExact(i, mask);
		}
		catch ( Throwable tt) {
			throw LinkageCell.pass(tt);
		}
	}
	/**
	 * Slot 1 caches the bootstrap handle. A reflective lookup failure is turned into a
	 * LinkageError by failure and cached like any other error.
	 */
	private static MethodHandle siteBootstrap() {
			LinkageCell cell = LinkageCell.cells.get(1);

	if( cell==null) {
	  try {
	    cell = LinkageCell.keep(1, MethodHandles.lookup().
		  findStatic(Settings2.class,
			"",
			bootstrapType()),
		null);
	  }
	  catch(ReflectiveOperationException e) {
	    cell = LinkageCell.keep(1, null, LinkageCell.failure(e));
	  }
	  catch(LinkageError e) {
	    cell = LinkageCell.keep(1, null, e);
	  }
	}

	return(java.lang.invoke.MethodHandle)cell.get();
	}
	/**
	 * The shape (Lookup, String, MethodType) returning CallSite, which is the signature
	 * bootstrapCallSite has.
	 */
	private static MethodType bootstrapType() {
	Class<?>[] parameters0 = new Class<?>[]{
	java.lang.invoke.MethodHandles.Lookup.class,
	java.lang.String.class,
	java.lang.invoke.MethodType.class,
	};
	return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters0);}
	/**
	 * The type every string site must carry exactly, matching the invokeExact calls.
	 */
	private static MethodType stringSiteType() {
	Class<?>[] parameters0 = new Class<?>[]{
	int.class,
	long.class,
	};
	return java.lang.invoke.MethodType.methodType(java.lang.String.class, parameters0);
	}

	/**
	 * Same as stringSite0, but uses slot 2.
	 */
	private static String stringSite1(int i, long mask) {
			LinkageCell cell = LinkageCell.cells.get(2);
	if( cell ==null) {
	  try {
	    cell = LinkageCell.keep(2, LinkageCell.site(siteBootstrap(),
		  MethodHandles.lookup(),
		  "", 
		  stringSiteType()),
		null);
	  }
	  catch(LinkageError e) {
	    cell = LinkageCell.keep(2, null, e);
	  }
	}

		try {
			return (java.lang.String)((java.lang.invoke.CallSite)cell.get()).
					getTarget().invokeExact(i, mask);
		}
		catch (Throwable t) {
			throw LinkageCell.pass(t);
		}
	}
	/**
	 * Same pattern using slot 3; stringSite3 to stringSite6 use slots 4 to 7.
	 */
	private static String stringSite2(int i, long mask) {
			LinkageCell cell = LinkageCell.cells.get(3);
	if( cell ==null) {
	  try {
	    cell = LinkageCell.keep(3, LinkageCell.site(siteBootstrap(),
		  MethodHandles.lookup(),
		  "", 
		  stringSiteType()),
		null);
	  }
	  catch(LinkageError e) {
	    cell = LinkageCell.keep(3, null, e);
	  }
	}

		try {
			return (java.lang.String)((java.lang.invoke.CallSite)cell.get()).
					getTarget().invokeExact(i, mask);
		}
		catch (Throwable t) {
			throw LinkageCell.pass(t);
		}
	}
	private static String stringSite3(int i, long mask) {
			LinkageCell cell = LinkageCell.cells.get(4);
	if( cell ==null) {
	  try {
	    cell = LinkageCell.keep(4, LinkageCell.site(siteBootstrap(),
		  MethodHandles.lookup(),
		  "", 
		  stringSiteType()),
		null);
	  }
	  catch(LinkageError e) {
	    cell = LinkageCell.keep(4, null, e);
	  }
	}

		try {
			return (java.lang.String)((java.lang.invoke.CallSite)cell.get()).
					getTarget().invokeExact(i, mask);
		}
		catch (Throwable t) {
			throw LinkageCell.pass(t);
		}
	}
	private static String stringSite4(int i, long mask) {
			LinkageCell cell = LinkageCell.cells.get(5);
	if( cell ==null) {
	  try {
	    cell = LinkageCell.keep(5, LinkageCell.site(siteBootstrap(),
		  MethodHandles.lookup(),
		  "", 
		  stringSiteType()),
		null);
	  }
	  catch(LinkageError e) {
	    cell = LinkageCell.keep(5, null, e);
	  }
	}

		try {
			return (java.lang.String)((java.lang.invoke.CallSite)cell.get()).
					getTarget().invokeExact(i, mask);
		}
		catch (Throwable t) {
			throw LinkageCell.pass(t);
		}
	}
	private static String stringSite5(int i, long mask) {
			LinkageCell cell = LinkageCell.cells.get(6);
	if( cell ==null) {
	  try {
	    cell = LinkageCell.keep(6, LinkageCell.site(siteBootstrap(),
		  MethodHandles.lookup(),
		  "", 
		  stringSiteType()),
		null);
	  }
	  catch(LinkageError e) {
	    cell = LinkageCell.keep(6, null, e);
	  }
	}

		try {
			return (java.lang.String)((java.lang.invoke.CallSite)cell.get()).
					getTarget().invokeExact(i, mask);
		}
		catch (Throwable t) {
			throw LinkageCell.pass(t);
		}
	}
	private static String stringSite6(int i, long mask) {
			LinkageCell cell = LinkageCell.cells.get(7);
	if( cell ==null) {
	  try {
	    cell = LinkageCell.keep(7, LinkageCell.site(siteBootstrap(),
		  MethodHandles.lookup(),
		  "", 
		  stringSiteType()),
		null);
	  }
	  catch(LinkageError e) {
	    cell = LinkageCell.keep(7, null, e);
	  }
	}

		try {
			return (java.lang.String)((java.lang.invoke.CallSite)cell.get()).
					getTarget().invokeExact(i, mask);
		}
		catch (Throwable t) {
			throw LinkageCell.pass(t);
		}
	}
	/**
	 * Slot 8 caches the handle typed by collectorType, the signature invokeBootstrap has.
	 */
	private static MethodHandle collectorHandle() {
			LinkageCell cell = LinkageCell.cells.get(8);

	if( cell==null) {
	  try {
	    cell = LinkageCell.keep(8, MethodHandles.lookup().
		  findStatic(Settings2.class,
			"",
			collectorType()),
		null);
	  }
	  catch(ReflectiveOperationException e) {
	    cell = LinkageCell.keep(8, null, LinkageCell.failure(e));
	  }
	  catch(LinkageError e) {
	    cell = LinkageCell.keep(8, null, e);
	  }
	}

	return(java.lang.invoke.MethodHandle)cell.get();
	}
	/**
	 * Lookup, site, name and type lead, then an Object[] that receives the collected call
	 * arguments.
	 */
	private static MethodType collectorType() {
	Class<?>[] parameters0 = new Class<?>[]{
	java.lang.invoke.MethodHandles.Lookup.class,
	java.lang.invoke.MutableCallSite.class,
	java.lang.String.class,
	java.lang.invoke.MethodType.class,
	java.lang.Object[].class,
	};
	return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameters0);
	}

	/**
	 * Holds either a linked value or the LinkageError from linking it. The nine slots in cells
	 * each serve one lazy link in this class.
	 */
	private static final class LinkageCell {
	static final AtomicReferenceArray<LinkageCell> cells =  new AtomicReferenceArray<>(9);
	final Object value;
	final LinkageError error;

	/**
	 * Invokes bootstrap with args, where args[2] must be the expected MethodType. A result that is
	 * not a CallSite, or a target of another type, is wrapped in BootstrapMethodError; an Error
	 * passes through unchanged.
	 */
	static Object site(MethodHandle bootstrap, Object ... args) {
	try {
	Object site =bootstrap.invokeWithArguments(args);
	  if( !(site instanceof java.lang.invoke.CallSite  )) throw new ClassCastException();
	  if( !((java.lang.invoke.CallSite    )site).getTarget().type().equals(args[2])) 
		throw new WrongMethodTypeException();
	  return site;
	}
	catch(Error e) {
	  throw e;
	}
	catch(Throwable e) {
	  throw new BootstrapMethodError(e);
	}
	}

	/**
	 * Requires a bootstrap whose first parameter is a Lookup and that takes at least two
	 * parameters. The result is passed through an identity handle for the class in args[2], so a
	 * value of the wrong type fails and is wrapped.
	 */
	static Object constant(MethodHandle bootstrap,Object ... args) {
	try {
	  if( bootstrap.type().parameterCount()<2 || 
		bootstrap.type().parameterType(0)!=java.lang.invoke.MethodHandles.Lookup.class)
		throw new BootstrapMethodError();
		return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
	}
	catch(Error e) {
	  throw e;
	}
	catch(Throwable e) {
	  throw new BootstrapMethodError(e);
	}
	}

	static LinkageError failure(ReflectiveOperationException e) {
	// An underlying LinkageError is passed through; otherwise the
	// reflective exception is mapped to the matching LinkageError.
	if( e.getCause()  instanceof LinkageError) 
	  return (LinkageError)e.getCause();

	  // The default for other reflective exceptions, replaced below when a more specific error
	  // applies.
	  LinkageError error = new IncompatibleClassChangeError(e.getMessage());

	  if( e instanceof IllegalAccessException ) 
	  error = new IllegalAccessError(e.getMessage());
	if( e instanceof NoSuchMethodException) 
	  error = new NoSuchMethodError(e.getMessage());
	if( e instanceof NoSuchFieldException) 
	  error = new NoSuchFieldError(e.getMessage());

	  // Keeps the deepest known cause, or the exception itself when it has none.
	  error.initCause( e.getCause()==null?e:e.getCause());
	  return error;
	}

	static <T extends Throwable>RuntimeException pass(Throwable t) throws T {
	throw (T)t;
	}

	LinkageCell(Object value,LinkageError error) {
	this.value=value;
	this.error=error;
	}

	/**
	 * compareAndSet installs a cell only into an empty slot, so when callers race, the first cell
	 * wins and every caller gets that same cell back; a losing value or error is discarded.
	 */
	static LinkageCell keep(int cell,Object value,LinkageError error) {
	cells.compareAndSet(cell,null,new LinkageCell(value,error));
	return cells.get(cell);
	}

	/**
	 * Throws the stored error on every call, so a failed link never yields a value.
	 */
	Object get() {
	if( error!=null) throw error;
	else return value;
	}
	}
}
