/*
 * Builds an InfoOverlay panel holding a badge, a chart and three progress labels, and supplies the
 * static machinery those calls rely on. Packed long keys select slots in two parallel tables:
 * decodeIndex46 unmasks a slot's text entry on first use, and loadClass, resolveMethod104 and
 * resolveField104 turn that entry into a cached Class, Method or Field. bootstrapCallSite18
 * creates mutable call sites whose first call runs invokeLinked, which resolves the real member
 * handle, retargets the site and invokes it. LinkageCell caches the lazily made bootstrap handles
 * and call sites, or the linkage error from making them, in four atomic slots.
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

public class ReflectiveLinker6 extends ElementPositioner<InfoOverlay> {
	/**
	 * A slot holds a String while unresolved and is overwritten in place with the Class, Method or
	 * Field once it is looked up.
	 */
	private static final Object[] resolved = new Object[5];
	/**
	 * A slot holds the unmasked lookup entry for the same index in resolved, and stays null until
	 * decodeIndex46 fills it.
	 */
	private static final String[] classNames = new String[5];
	static {
		// All lookups read both tables, so they must be filled before any key is resolved.
		initTables48();
	}
	private static void initTables48() {
		resolved[0] = "";
		// Slot 1 starts resolved, so loadClass returns int.class without calling Class.forName.
		resolved[1] = int.class;
		classNames[1] = "java/lang/Integer";
		resolved[2] = "";
		resolved[3] = "";
		resolved[4] = "";
	}
	/**
	 * The first call on a site lands here with every argument collected into args, the long key
	 * last. The resolved handle replaces the site's target so later calls bypass this method, and
	 * this call is then completed with the same arguments.
	 */
	private static Object invokeLinked(final MethodHandles.Lookup lookup, final MutableCallSite site, final String name, final MethodType type, final Object[] args) {
		try {
		final MethodHandle handle = resolveHandle66(lookup, site, name, type, (Long) args[args.length-1]);
		site.setTarget( MethodHandles.explicitCastArguments( handle, type ) );
		// The key stays in args; resolveHandle66 appended a dropped long parameter, so the spread
		// arity equals args.length.
		return (Object) handle.asSpreader( Object[].class, args.length ).invoke( args );
		}
		catch( final Throwable undeclared ) {
			// rethrow lets any Throwable from the target, checked or not, escape unchanged.
			throw rethrow(undeclared);
		}
	}
	/**
	 * Returns the cached Class, or loads it by the slot's unmasked name and caches it. A forName
	 * failure becomes a RuntimeException carrying only the exception's text.
	 */
	private static Class loadClass(final long key) {
		Object tmp = null;
		final int index = decodeIndex46(key);
		tmp = resolved[index];
		Class clazz;
		try {
		if ( tmp instanceof String ) {
		resolved[index] = clazz = Class.forName( classNames[index] );
		return clazz;
		}
		}
		catch( final Exception ex ) {
		throw new RuntimeException( ex.toString() );
		}
		clazz = (Class) tmp;
		return clazz;
	}
	/**
	 * Depth first: the class's own declared methods, then each superinterface recursively, in
	 * getInterfaces order. The first match wins, and null means none.
	 */
	private static Method findMethodInInterfaces(final Class clazz, final String name, final Class type, final int numArgs, final Class[] argTypes) {
		Method method = findDeclaredMethod89(clazz, name, type, numArgs, argTypes);
		if ( method!=null )
		return method;
		final Class[] interfaces = clazz.getInterfaces();
		if ( interfaces!=null )
		for( int i=0; i<interfaces.length; ++i )
		if ( (method = findMethodInInterfaces(interfaces[i], name, type, numArgs, argTypes))!=null )
		return method;
		return null;
	}
	// Entry layout: owner class key, name, parameter type keys and return type key, separated by '\b'
	private static Method resolveMethod104(final long key) {
		final int index = decodeIndex46(key);
		final Object something = resolved[index];
		if ( something instanceof String ) {
		final String className = classNames[index];
		int a = className.indexOf('\b');
		// Member entries hold their type keys as base-36 text, which is parsed back into a long
		// key for loadClass.
		final Class clazz = loadClass(Long.parseLong(className.substring(0, a), 36));
		a++;
		int b = className.indexOf('\b', a);
		final String name = className.substring(a, b);
		int count = -1;
		int scan = b;
		// Counts the separators after the name. Each type key must end in '\b', so
		// "K\bname\bP\bR\b" gives count 2, numArgs 1, argTypes [P] and return type R.
		do {
		++count;
		scan++;
		}
		while ( (scan = className.indexOf('\b', scan))>-1 );
		final int numArgs = count - 1;
		final Class[] argTypes = new Class[numArgs];
		Class type = null;
		int off = b + 1;
		for( int i=0; i<count; ++i ) {
		b = className.indexOf('\b', off);
		type = loadClass(Long.parseLong(className.substring(off, b), 36));
		if ( i < numArgs )
		argTypes[i] = type;
		off = b + 1;
		}
		final StringBuffer buffer = new StringBuffer();
		Class superClazz = clazz;
		// First pass: declared methods of the class and each superclass, up to java.lang.Object. A
		// null superclass stops the pass after loading the class behind the fixed key.
		for(;;) {
		final Method method = findDeclaredMethod89(superClazz, name, type, numArgs, argTypes);
		if ( method!=null ) {
		resolved[index] = method;
		return method;
		}
		if ( superClazz.getName().equals( "java.lang.Object" ) )
		break;
		if ( (superClazz = superClazz.getSuperclass())==null ) {
		loadClass(254121316025901L);
		break;
		}
		}
		superClazz = clazz;
		// Second pass: the interfaces at each level of the same chain. When the superclass is
		// null, the walk continues from the class behind the fixed key.
		for(;;) {
		final Class[] interfaces = superClazz.getInterfaces();
		if ( interfaces!=null ) {
		for( int i=0; i<interfaces.length; ++i ) {
		final Method method = findMethodInInterfaces(interfaces[i], name, type, numArgs, argTypes);
		if ( method!=null ) {
		resolved[index] = method;
		return method;
		}
		}
		}
		if ( superClazz.getName().equals( "java.lang.Object" ) )
		break;
		if ( (superClazz = superClazz.getSuperclass())==null )
		superClazz = loadClass(254121316025901L);
		}
		// Reached only when both passes fail. The message lists owner, return type, name and
		// parameters, e.g. "NoSuchMethodException in a.B int run(long, int)".
		buffer.append( "NoSuchMethodException in ");
		buffer.append( clazz.getName() ).append( ' ' );
		buffer.append( type.getName() ).append( ' ' );
		buffer.append( name ).append( '(' );
		for( int i=0; i<numArgs; ) {
		buffer.append( argTypes[i].getName() );
		if ( ++i < numArgs )
		buffer.append( ", ");
		}
		buffer.append( ')' );
		throw new RuntimeException( buffer.toString() );
		}
		else
		return (Method) something;
	}
	/**
	 * Same depth-first walk as findMethodInInterfaces, applied to fields.
	 */
	private static Field findFieldInInterfaces(final Class clazz, final String name, final Class type) {
		Field field = findDeclaredField93(clazz, name, type);
		if ( field!=null )
		return field;
		final Class[] interfaces = clazz.getInterfaces();
		if ( interfaces!=null )
		for( int i=0; i<interfaces.length; ++i )
		if ( (field = findFieldInInterfaces(interfaces[i], name, type))!=null )
		return field;
		return null;
	}
	/**
	 * Returns the first declared field whose name matches and whose type is the identical Class.
	 * Supertypes are not searched here.
	 */
	private static Field findDeclaredField93(final Class clazz, final String name, final Class type) {
		final Field[] fields = clazz.getDeclaredFields();
		for( int i=0; i<fields.length; ++i ) {
		final Field field = fields[i];
		if ( field.getName().equals(name) && field.getType()==type )
		return field;
		}
		return null;
	}
	/**
	 * Elements are added in a fixed order: the badge, whose two strings come from the decode call
	 * sites with the same key, then the chart over the host's host, then the three progress
	 * labels.
	 */
	public ReflectiveLinker6(final InfoOverlay host) {
		super( host );
		
		this.addElement(
		new TextBadge(
		this,
		ReflectiveLinker6.decodeSiteA(6148, 345461189779600L),
		decodeSiteB(6149, 345461189779600L), 0.8 )
		.setListener(
		new BadgeHandler(this, host )
		)
		);
		
		this.addElement( new ChartLayout( host.getHost() ) );
		
		this.addElement( new ProgressLabel( host.getHost().getFirstProgress() ) );
		this.addElement( new ProgressLabel( host.getHost().getSecondProgress() ) );
		this.addElement( new ProgressLabel( host.getHost().getThirdProgress() ) );
	}
	/**
	 * The site's first target is linkHandleB with lookup, site, name and type bound in front and
	 * all call arguments collected into an Object[]. explicitCastArguments then adapts it to the
	 * site's type. A failure is wrapped with the name and type.
	 */
	private static CallSite bootstrapCallSite18(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
		final MutableCallSite site = new MutableCallSite( type );
		try {
		site.setTarget(
		MethodHandles.explicitCastArguments(
		MethodHandles.insertArguments(linkHandleB().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type)
		,
		type ) );
		return site;
		}
		catch( final Exception ex ) {
		throw new RuntimeException( "" + " : " + name + " : " + type.toString(), ex );
		}
	}
	
	/**
	 * Left empty, so this positioner does not move the elements it added.
	 */
	@Override
	public void layoutChildren() {
	}
	/**
	 * Requires the same name, the identical return type, an equal parameter count and identical
	 * parameter classes in order. The first declared match is returned.
	 */
	private static Method findDeclaredMethod89(final Class clazz, final String name, final Class type, final int numArgs, final Class[] argTypes) {
		final Method[] methods = clazz.getDeclaredMethods();
		for( int i=0; i<methods.length; ++i ) {
		final Method method = methods[i];
		if ( method.getName().equals(name) && method.getReturnType()==type ) {
		final Class[] parmTypes = method.getParameterTypes();
		if ( parmTypes.length==numArgs ) {
		int j = 0;
		for( ; j<numArgs; ++j ) {
		if ( parmTypes[j]!=argTypes[j] )
		break;
		}
		if ( j==numArgs )
		return method;
		}
		}
		}
		return null;
	}
	// Decodes the table slot from the key and unmasks its lookup entry on first use
	private static int decodeIndex46(final long key) {
		// The slot index is the key's top 18 bits and must be below 5, the table length. A slot
		// already unmasked, or already resolved, returns at once.
		final int index = (int) (key >>> 46);
		if ( classNames[index]!=null )
		return index;
		final Object tmp = resolved[index];
		if ( !(tmp instanceof String) )
		return index;
		int n = 0;
		// Bits 42 to 47 of the key pick the offset n from this fixed table.
		switch( (int) (key >>> 42) & 63 ) {
		case 0: n = 61;break;
		case 1: n = 4;break;
		case 2: n = 49;break;
		case 3: n = 5;break;
		case 4: n = 9;break;
		case 5: n = 54;break;
		case 6: n = 10;break;
		case 7: n = 31;break;
		case 8: n = 51;break;
		case 9: n = 35;break;
		case 10: n = 1;break;
		case 11: n = 30;break;
		case 12: n = 32;break;
		case 13: n = 23;break;
		case 14: n = 50;break;
		case 15: n = 46;break;
		case 16: n = 0;break;
		case 17: n = 39;break;
		case 18: n = 48;break;
		case 19: n = 18;break;
		case 20: n = 44;break;
		case 21: n = 21;break;
		case 22: n = 13;break;
		case 23: n = 2;break;
		case 24: n = 20;break;
		case 25: n = 43;break;
		case 26: n = 11;break;
		case 27: n = 24;break;
		case 28: n = 29;break;
		case 29: n = 16;break;
		case 30: n = 12;break;
		case 31: n = 63;break;
		case 32: n = 59;break;
		case 33: n = 7;break;
		case 34: n = 33;break;
		case 35: n = 37;break;
		case 36: n = 22;break;
		case 37: n = 41;break;
		case 38: n = 62;break;
		case 39: n = 19;break;
		case 40: n = 47;break;
		case 41: n = 38;break;
		case 42: n = 17;break;
		case 43: n = 40;break;
		case 44: n = 58;break;
		case 45: n = 60;break;
		case 46: n = 34;break;
		case 47: n = 25;break;
		case 48: n = 53;break;
		case 49: n = 3;break;
		case 50: n = 45;break;
		case 51: n = 56;break;
		case 52: n = 36;break;
		case 53: n = 42;break;
		case 54: n = 8;break;
		case 55: n = 26;break;
		case 56: n = 14;break;
		case 57: n = 28;break;
		case 58: n = 15;break;
		case 59: n = 6;break;
		case 60: n = 55;break;
		case 61: n = 27;break;
		case 62: n = 57;break;
		default: n = 52;break;
		}
		final int minus7 = n;
		final int[] diffs = new int[6];
		for( int i=0; i<6; ++i ) {
		// Six 7-bit fields, taken from bit 35 downward, each minus n modulo 128, become the masks.
		// A field of 5 with n = 10 gives -5, then 123.
		final int diff = ((int) (key >>> ((6 - 1) - i) * 7) & 127) - minus7;
		diffs[i] = (diff<0) ? diff + 128 : diff;
		}
		final char[] value = ((String) tmp).toCharArray();
		for( int i=0; i<value.length; ++i ) {
		final int diff = diffs[i % diffs.length];
		// Masks cycle over the characters, and a zero mask stops the unmasking, leaving the
		// remaining characters as they are.
		if ( diff==0 )
		break;
		value[i] ^= diff;
		}
		classNames[index] = new String( value );
		return index;
	}
	// The first character of the call site name selects the kind of member handle
	private static MethodHandle resolveHandle66(final MethodHandles.Lookup lookup, final MutableCallSite site, final String name, final MethodType type, final long key) {
	final char bcHint = name.charAt(0);
	Field field = null;
	Method method = null;
	try {
	MethodHandle handle;
	if ( bcHint=='é' || bcHint=='S' || bcHint=='ô' || bcHint=='É' ) {
	field = resolveField104(key);
	final Class clazz = field.getDeclaringClass();
	final String name2 = field.getName();
	final Class type2 = field.getType();
	if ( bcHint=='é' )
	handle = lookup.findGetter(clazz, name2, type2);
	else if ( bcHint=='S' )
	handle = lookup.findSetter(clazz, name2, type2);
	else if ( bcHint=='ô' )
	handle = lookup.findStaticGetter(clazz, name2, type2);
	else // bcHint=='É'
	handle = lookup.findStaticSetter(clazz, name2, type2);
	}
	else {
	method = resolveMethod104(key);
	final Class clazz = method.getDeclaringClass();
	final String name2 = method.getName();
	final MethodType type2 = MethodType.methodType( method.getReturnType(), method.getParameterTypes() );
	if ( bcHint=='ó' )
	handle = lookup.findVirtual(clazz, name2, type2);
	else if ( bcHint=='$' )
	handle = lookup.findStatic(clazz, name2, type2);
	else
	handle = lookup.findSpecial(clazz, name2, type2, clazz);
	}
	// For a site typed (Object, int, long)Object, parameterCount - 1 = 2, so an ignored long is
	// inserted at index 2 to absorb the key.
	handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
	return handle;
	}
	catch( final Exception ex ) {
	final StringBuilder buffer = new StringBuilder();
	buffer.append( ex.getClass().getName() ).append( " : " );
	buffer.append( field!=null ? field.toString() : (method!=null ? method.toString() : " null ") ).append( " : " );
	buffer.append( ex.toString() );
	throw new RuntimeException( buffer.toString() );
	}
	}
	/**
	 * Field entries are owner key, name and type key; the type key runs to the end of the string
	 * with no closing separator. At each class in the chain, declared fields are checked before
	 * interfaces, and only then the superclass.
	 */
	private static Field resolveField104(final long key) {
		final int index = decodeIndex46(key);
		final Object something = resolved[index];
		if ( something instanceof String ) {
		final String className = classNames[index];
		int a = className.indexOf('\b');
		final Class clazz = loadClass(Long.parseLong(className.substring(0, a), 36));
		a++;
		int b = className.indexOf('\b', a);
		final String name = className.substring(a, b);
		b++;
		final Class type = loadClass(Long.parseLong(className.substring(b), 36));
		final StringBuffer buffer = new StringBuffer();
		Class superClazz = clazz;
		for(;;) {
		final Field field = findDeclaredField93(superClazz, name, type);
		if ( field!=null ) {
		resolved[index] = field;
		return field;
		}
		final Class[] interfaces = superClazz.getInterfaces();
		if ( interfaces!=null ) {
		for( int i=0; i<interfaces.length; ++i ) {
		final Field field2 = findFieldInInterfaces(interfaces[i], name, type);
		if ( field2!=null ) {
		resolved[index] = field2;
		return field2;
		}
		}
		}
		if ( superClazz.getName().equals( "java.lang.Object" ) )
		break;
		if ( (superClazz = superClazz.getSuperclass())==null )
		superClazz = loadClass(254121316025901L);
		}
		buffer.append( "NoSuchFieldException in ");
		buffer.append( clazz.getName() ).append( ' ' );
		buffer.append( type.getName() ).append( ' ' );
		buffer.append( name );
		throw new RuntimeException( buffer.toString() );
		}
		else
		return (Field) something;
	}
	/**
	 * The unchecked generic cast lets a checked Throwable leave without being declared; the method
	 * never returns normally.
	 */
	private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
		throw (T) t;
	}
	/**
	 * Cell 0 lazily holds a call site linked through linkHandleA under name "$" and type (int,
	 * long)String. A LinkageError while linking is cached too and rethrown on every later call.
	 */
	private static String decodeSiteA(final int index, final long key) {
		LinkageCell tmp = LinkageCell.cells.get( 0 );
		if ( tmp==null )
		try {
		tmp = LinkageCell.keep( 0, LinkageCell.site( linkHandleA(), MethodHandles.lookup(), "$", stringTypeSig() ), null );
		}
		catch( final LinkageError error ) {
		tmp = LinkageCell.keep( 0, null, error );
		}
		try {
		return (String) ( (CallSite) tmp.get() ).getTarget().invokeExact( index, key );
		}
		catch( final Throwable throwable ) {
		throw LinkageCell.pass(throwable);
		}
	}
	/**
	 * Cell 1 caches the static handle with the bootstrap signature. A reflective failure is turned
	 * into a LinkageError by failure() and cached in its place.
	 */
	private static MethodHandle linkHandleA() {
		LinkageCell tmp = LinkageCell.cells.get( 1 );
		if ( tmp==null )
		try {
		tmp = LinkageCell.keep( 1, MethodHandles.lookup().findStatic( ReflectiveLinker6.class, "", bootstrapTypeA() ), null );
		}
		catch( final ReflectiveOperationException error ) {
		tmp = LinkageCell.keep( 1, null, LinkageCell.failure( error ) );
		}
		catch( final LinkageError error ) {
		tmp = LinkageCell.keep( 1, null, error );
		}
		return (MethodHandle) tmp.get();
	}
	/**
	 * The bootstrap signature is (Lookup, String, MethodType) returning CallSite.
	 */
	private static MethodType bootstrapTypeA() {
		final Class<?>[] parameters = new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType( CallSite.class, parameters );
	}
	/**
	 * LinkageCell.site rejects any decode call site whose target is not exactly this type.
	 */
	private static MethodType stringTypeSig() {
		final Class<?>[] parameters = new Class[] { int.class, long.class };
		return MethodType.methodType( String.class, parameters );
	}
	/**
	 * Mirrors decodeSiteA but caches its site in cell 2, so the two decode sites are linked
	 * separately.
	 */
	private static String decodeSiteB(final int index, final long key) {
		LinkageCell tmp = LinkageCell.cells.get( 2 );
		if ( tmp==null )
		try {
		tmp = LinkageCell.keep( 2, LinkageCell.site( linkHandleA(), MethodHandles.lookup(), "$", stringTypeSig() ), null );
		}
		catch( final LinkageError error ) {
		tmp = LinkageCell.keep( 2, null, error );
		}
		try {
		return (String) ( (CallSite) tmp.get() ).getTarget().invokeExact( index, key );
		}
		catch( final Throwable throwable ) {
		throw LinkageCell.pass(throwable);
		}
	}
	/**
	 * Cell 3 caches a handle with invokeLinked's parameter types; bootstrapCallSite18 binds its
	 * first four arguments.
	 */
	private static MethodHandle linkHandleB() {
		LinkageCell tmp = LinkageCell.cells.get( 3 );
		if ( tmp==null )
		try {
		tmp = LinkageCell.keep( 3, MethodHandles.lookup().findStatic( ReflectiveLinker6.class, "", invokeTypeSig() ), null );
		}
		catch( final ReflectiveOperationException error ) {
		tmp = LinkageCell.keep( 3, null, LinkageCell.failure( error ) );
		}
		catch( final LinkageError error ) {
		tmp = LinkageCell.keep( 3, null, error );
		}
		return (MethodHandle) tmp.get();
	}
	private static MethodType invokeTypeSig() {
		final Class<?>[] parameters = new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
		return MethodType.methodType( Object.class, parameters );
	}

	/**
	 * An immutable pair where exactly one of a value or a LinkageError is meant to be set. cells
	 * slots 0 to 3 are used as shown above.
	 */
	private static final class LinkageCell {
		static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>( 4 );
		final Object value;
		final LinkageError error;
		
		LinkageCell(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}
		/**
		 * The first writer wins through compareAndSet, and later or concurrent callers get the
		 * stored cell, so all of them see one value or one error.
		 */
		static LinkageCell keep(final int cell, final Object value, final LinkageError error) {
			cells.compareAndSet( cell, null, new LinkageCell( value, error ) );
			return cells.get( cell );
		}
		/**
		 * A cached error is thrown again on every call, so a failed link is never retried.
		 */
		Object get() {
			if ( this.error!=null )
				throw this.error;
			return this.value;
		}
		/**
		 * items must be lookup, name and type, in that order. The result must be a CallSite whose
		 * target type equals items[2]. Errors pass through, and any other Throwable becomes a
		 * BootstrapMethodError.
		 */
		static Object site(final MethodHandle bootstrap, final Object... items) {
			try {
				final Object made = bootstrap.invokeWithArguments( items );
				if ( !( made instanceof CallSite ) )
					throw new ClassCastException();
				if ( !( (CallSite) made ).getTarget().type().equals( items[2] ) )
					throw new WrongMethodTypeException();
				return made;
			}
			catch( final Error error ) {
				throw error;
			}
			catch( final Throwable throwable ) {
				throw new BootstrapMethodError( throwable );
			}
		}
		/**
		 * Requires a bootstrap with at least two parameters, the first being Lookup. The result
		 * goes through identity on class items[2], which casts it to that type.
		 */
		static Object constant(final MethodHandle bootstrap, final Object... items) {
			try {
				if ( bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType( 0 ) != MethodHandles.Lookup.class )
				throw new BootstrapMethodError();
				return MethodHandles.identity( (Class<?>) items[2] ).invoke( bootstrap.invokeWithArguments( items ) );
			}
			catch( final Error error ) {
				throw error;
			}
			catch( final Throwable throwable ) {
				throw new BootstrapMethodError( throwable );
			}
		}
		/**
		 * A LinkageError cause is returned as is. Otherwise the exception kind selects
		 * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, falling back to
		 * IncompatibleClassChangeError, with the cause attached.
		 */
		static LinkageError failure(final ReflectiveOperationException ex) {
			if ( ex.getCause() instanceof LinkageError )
				return (LinkageError) ex.getCause();
			LinkageError error = new IncompatibleClassChangeError( ex.getMessage() );
			if ( ex instanceof IllegalAccessException )
				error = new IllegalAccessError( ex.getMessage() );
			if ( ex instanceof NoSuchMethodException )
				error = new NoSuchMethodError( ex.getMessage() );
			if ( ex instanceof NoSuchFieldException )
				error = new NoSuchFieldError( ex.getMessage() );
			error.initCause( ( ex.getCause()!=null ) ? ex.getCause() : ex );
			return error;
		}
		/**
		 * Throws t unchecked in the same way as rethrow.
		 */
		static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
			throw (T) t;
		}
	}
}
