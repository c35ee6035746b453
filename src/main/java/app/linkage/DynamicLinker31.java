/*
 * Builds named accessors for double-valued fields and reflective invokers, then forwards instance
 * and static wrapper calls to them. The constructor chooses which invokers exist from
 * Config3.getCachedValue(). The names handed to fieldLinkTyped and methodLink come from
 * decryptStringN methods; each one builds a CallSite on first use, stores it in a shared
 * CallSiteCell slot, and invokes its target with an int index and a long key. A separate set of
 * static helpers turns long tokens into Class, Method and Field objects, caching the results in
 * resolvedCache. linkMethodHandle, bootstrapInvoke and bootstrapCallSite turn those objects into
 * method handles installed on a MutableCallSite. The static initializer at the end runs initTables
 * after the static arrays it fills have been created.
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
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Links dynamic invocation descriptors into resolved call targets.
 */
public class DynamicLinker31 extends BaseLink {

	/**
	 * Assigned in the constructor body, after the field initializers of quinaryGetter and
	 * auxiliaryGetter have already run. Each reads a double through its FieldAccessor.
	 */
	public final FieldAccessor primaryGetter;
	public final FieldAccessor secondaryGetter;
	public final FieldAccessor tertiaryGetter;
	public final FieldAccessor quaternaryGetter;
	/**
	 * Instance field initializers run right after super(Constants.OBJECT_TYPE) returns and before
	 * the first constructor statement. This accessor is therefore linked before primaryGetter.
	 */
	public final FieldAccessor quinaryGetter = fieldLinkTyped( 
		decryptString0( 620, 304174012483838L ),
		true,
		Double.TYPE
	);
	/**
	 * The constructor assigns only some of these, depending on Config3.getCachedValue(). Any
	 * invoker outside the chosen branch stays null for the life of the instance.
	 */
	private ReflectiveInvoker3 arrayInvoker;
	private ReflectiveInvoker3 optionalInvoker;
	private ReflectiveInvoker3 quadInvoker;
	private ReflectiveInvoker3 singleInvoker;
	private ReflectiveInvoker3 equalityInvoker;
	private ReflectiveInvoker3 pairInvoker;
	/**
	 * Final because both branches of the first config check assign it. Values of 23 and above pick
	 * one link, lower values pick the other.
	 */
	private final ReflectiveInvoker3 tripleInvoker;
	private ReflectiveInvoker3 rangeInvoker;
	private ReflectiveInvoker3 unaryInvoker;
	public final FieldAccessor auxiliaryGetter = fieldLinkTyped(
		decryptString1( 621, 304174012483838L ),
		true,
		Double.TYPE
	);
	/**
	 * Assigned only when the config value is below 35, in the same branch as ternaryInvoker.
	 */
	public ReflectiveInvoker3 predicateInvoker;
	private ReflectiveInvoker3 ternaryInvoker;
	/**
	 * Linked unconditionally at the end of the constructor, with a false flag and a void return
	 * type.
	 */
	public final ReflectiveInvoker3 sixDoubleInvoker;

/**
 * Depends on predicateInvoker, which exists only when the config value is below 35.
 */
private boolean matches( Object value, Object inputA ) {
		return predicateInvoker.invokeBoolean( value, inputA );
	}

	/**
	 * Static bridge to invokeQuad, which passes three doubles after the target.
	 */
	static Object applyThree( DynamicLinker31 inst, Object a, double b, double c, double d ) {
		return inst.invokeQuad( a, b, c, d );
	}

	public Object invokeTriple( Object target, double a, double b, double c ) {
		return tripleInvoker.invokeObjectResult( target, a, b, c );
	}

	static Object applyDouble( DynamicLinker31 inst, Object a, double b ) {
		return inst.invokeSingle( a, b );
	}

	/**
	 * Static bridge to invokeOptional; the first Object becomes the invoker target.
	 */
	static Object applyObjects( DynamicLinker31 inst, Object a, Object b, Object c ) {
		return inst.invokeOptional( a, b, c );
	}

	/**
	 * optionalInvoker is linked with an Optional return type and only when the config value is 35
	 * or higher.
	 */
	private Object invokeOptional( Object target, Object a, Object b ) {
		return optionalInvoker.invokeObjectResult( target, a, b );
	}

	/**
	 * arrayInvoker comes from staticMethodLink, so null fills the receiver slot and all seven
	 * arguments, target included, follow it as ordinary parameters.
	 */
	private Object invokeArray( Object target, Object a, double[] b, Object c, double d, double e, double f ) {
		return arrayInvoker.invokeObjectResult( null, target, a, b, c, d, e, f );
	}


public double readTertiary( Object bean ) {
		return tertiaryGetter.getDouble( bean );
	}

/**
 * Returns its argument unchanged, so the constructor's catch blocks rethrow the same
 * RenderException instance.
 */
private static RenderException asLinkException( RenderException throwable ) {
		return throwable;
	}

/**
 * Links everything in a fixed order: four getters, tripleInvoker, the config-dependent invokers,
 * and finally sixDoubleInvoker. A RenderException from any link aborts construction.
 */
public DynamicLinker31() {
		super( Constants.OBJECT_TYPE );
		this.primaryGetter = fieldLinkTyped(
			decryptString2( 622, 304174012483838L ),
			true,
			Double.TYPE
		);
		this.secondaryGetter = fieldLinkTyped(
			decryptString3( 623, 304174012483838L ),
			true,
			Double.TYPE
		);
		this.tertiaryGetter = fieldLinkTyped(
			decryptString4( 624, 304174012483838L ),
			true,
			Double.TYPE
		);
		this.quaternaryGetter = fieldLinkTyped(
			decryptString5( 625, 304174012483838L ),
			true,
			Double.TYPE
		);
		// Example: a value of 30 takes the FeatureFlags.FLAG link with decryptString6, while 13
		// takes the true-flag link with decryptString7. Both produce the same parameter shape of
		// Object plus three doubles.
		if ( Config3.getCachedValue() >= 23 ) {
			this.tripleInvoker = methodLink(
				decryptString6( 626, 304174012483838L ),
				FeatureFlags.FLAG,
				Constants.OBJECT_TYPE,
				Double.TYPE,
				Double.TYPE,
				Double.TYPE
			);
		} else {
			this.tripleInvoker = methodLink(
				decryptString7( 627, 304174012483838L ),
				true,
				Constants.OBJECT_TYPE,
				Double.TYPE,
				Double.TYPE,
				Double.TYPE
			);
		}
		// At 35 or higher, six invokers are linked (optional, array, quad, single, equality,
		// pair). Below 35, only ternaryInvoker and predicateInvoker are linked. Example: at 30,
		// optionalInvoker and the other five remain null.
		try {
			if ( Config3.getCachedValue() >= 35 ) {
				this.optionalInvoker = methodLink(
					decryptString8( 628, 304174012483838L ),
					FeatureFlags.FLAG,
					Optional.class,
					Constants.OBJECT_ARG_TYPE,
					Constants.OBJECT_ARG_TYPE
				);
				this.arrayInvoker = staticMethodLink(
					decryptString9( 629, 304174012483838L ),
					true,
					Constants.OBJECT_RETURN_TYPE,
					Constants.OBJECT_TYPE,
					Constants.OBJECT_ARG_TYPE,
					double[].class,
					Constants.OBJECT_RETURN_TYPE,
					Double.TYPE,
					Double.TYPE,
					Double.TYPE
				);
				this.quadInvoker = methodLink(
					decryptString10( 630, 304174012483838L ),
					FeatureFlags.FLAG,
					Constants.OBJECT_TYPE,
					Double.TYPE,
					Double.TYPE,
					Double.TYPE
				);
				this.singleInvoker = methodLink(
					decryptString11( 631, 304174012483838L ),
					FeatureFlags.FLAG,
					Constants.OBJECT_TYPE,
					Double.TYPE
				);
				this.equalityInvoker = methodLink(
					decryptString12( 632, 304174012483838L ),
					FeatureFlags.FLAG,
					Boolean.TYPE,
					Constants.OBJECT_ARG_TYPE
				);
				this.pairInvoker = methodLink(
					decryptString13( 633, 304174012483838L ),
					FeatureFlags.FLAG,
					Constants.OBJECT_TYPE,
					Constants.OBJECT_ARG_TYPE
				);
			} else {
				this.ternaryInvoker = methodLink(
					decryptString14( 634, 304174012483838L ),
					true,
					Constants.OBJECT_RESULT_TYPE,
					Constants.OBJECT_ARG_TYPE,
					Constants.OBJECT_ARG_TYPE
				);
				this.predicateInvoker = methodLink(
					decryptString15( 635, 304174012483838L ),
					true,
					Boolean.TYPE,
					Constants.OBJECT_TYPE
				);
			}
		} catch ( RenderException ex ) {
			throw asLinkException( ex );
		}
		try {
			// Only exactly 13 links these two invokers. At 13 the object also gets the lower
			// tripleInvoker link plus ternary and predicate invokers, so five invokers are set,
			// sixDoubleInvoker included.
			if ( Config3.getCachedValue() == 13 ) {
				this.unaryInvoker = methodLink(
					decryptString16( 636, 304174012483838L ),
					true,
					Constants.OBJECT_TYPE
				);
				this.rangeInvoker = methodLink(
					decryptString17( 637, 304174012483838L ),
					true,
					Constants.OBJECT_TYPE,
					Double.TYPE,
					Double.TYPE,
					Double.TYPE
				);
			}
		} catch ( RenderException ex ) {
			throw asLinkException( ex );
		}
		// Linked on every path, so invokeSix works whatever the config value is.
		this.sixDoubleInvoker = methodLink(
			decryptString18( 638, 304174012483838L ),
			false,
			Void.TYPE,
			Double.TYPE,
			Double.TYPE,
			Double.TYPE,
			Double.TYPE,
			Double.TYPE,
			Double.TYPE
		);
	}

/**
 * quadInvoker exists only at config values of 35 or higher.
 */
private Object invokeQuad( Object target, double a, double b, double c ) {
		return quadInvoker.invokeObjectResult( target, a, b, c );
	}

	/**
	 * Static bridge that forwards all seven arguments in order to invokeArray.
	 */
	static Object applyArray( DynamicLinker31 inst, Object a, Object b, double[] c, Object d, double e, double f, double g ) {
		return inst.invokeArray( a, b, c, d, e, f, g );
	}


public double readQuaternary( Object bean ) {
		return quaternaryGetter.getDouble( bean );
	}


/**
 * pairInvoker exists only at config values of 35 or higher.
 */
private Object invokePair( Object target, Object a ) {
		return pairInvoker.invokeObjectResult( target, a );
	}



/**
 * singleInvoker exists only at config values of 35 or higher.
 */
private Object invokeSingle( Object target, double a ) {
		return singleInvoker.invokeObjectResult( target, a );
	}


/**
 * rangeInvoker exists only when the config value is exactly 13.
 */
private Object invokeRange( Object target, double a, double b, double c ) {
		return rangeInvoker.invokeObjectResult( target, a, b, c );
	}

	static boolean applyMatches( DynamicLinker31 inst, Object a, Object b ) {
		return inst.matches( a, b );
	}


/**
 * unaryInvoker exists only when the config value is exactly 13.
 */
private Object invokeUnary( Object target ) {
		return unaryInvoker.invokeObjectResult( target );
	}

	/**
	 * Routes to checkEquals, which uses equalityInvoker (config values of 35 or higher).
	 */
	static boolean applyEquals( DynamicLinker31 inst, Object a, Object b ) {
		return inst.checkEquals( a, b );
	}

	static Object applyPair( DynamicLinker31 inst, Object a, Object b ) {
		return inst.invokePair( a, b );
	}

	/**
	 * The unchecked cast to the type parameter lets any Throwable, checked or not, be thrown
	 * without a throws clause. The RuntimeException return type lets callers write throw
	 * rethrow(t), although the method never returns normally.
	 */
	private static <T extends Throwable> RuntimeException rethrow( Throwable thrown ) throws T {
		throw (T) thrown;
	}

/**
 * Uses CallSiteCell slot 0. The first call builds a call site through bootstrapHandle and stores
 * it. A LinkageError is stored instead and rethrown by get() on this call and every later call.
 * invokeExact needs the call-site target to be exactly (int, long) returning String, which site()
 * has already checked against stringType().
 */
private static String decryptString0( int index, long key ) {
		CallSiteCell m = CallSiteCell.cells.get( 0 );
		if ( m == null ) {
			try {
				m = CallSiteCell.keep( 0, CallSiteCell.site( bootstrapHandle(), MethodHandles.lookup(), "", stringType() ), null );
			} catch ( LinkageError le ) {
				m = CallSiteCell.keep( 0, null, le );
			}
		}
		try {
			return (String) ( (CallSite) m.get() ).getTarget().invokeExact( index, key );
		} catch ( Throwable se ) {
			throw CallSiteCell.pass( se );
		}
	}

/**
 * Uses slot 1 for the bootstrap MethodHandle shared by every decryptStringN. Reflective failures
 * become LinkageErrors through failure(), so this method stores and rethrows only Errors.
 */
private static MethodHandle bootstrapHandle() {
		CallSiteCell m = CallSiteCell.cells.get( 1 );
		if ( m == null ) {
			try {
				m = CallSiteCell.keep( 1, MethodHandles.lookup().findStatic( DynamicLinker31.class, "", bootstrapType() ), null );
			} catch ( ReflectiveOperationException re ) {
				m = CallSiteCell.keep( 1, null, CallSiteCell.failure( re ) );
			} catch ( LinkageError le ) {
				m = CallSiteCell.keep( 1, null, le );
			}
		}
		return (MethodHandle) m.get();
	}

/**
 * Builds the standard bootstrap shape (Lookup, String, MethodType) returning CallSite, as
 * findStatic in bootstrapHandle expects.
 */
private static java.lang.invoke.MethodType bootstrapType() {
		Class<?>[] o = { MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class };
		return java.lang.invoke.MethodType.methodType( java.lang.invoke.CallSite.class, o );
	}

/**
 * site() compares the built target's type with this one, passed as args[2]. The (Integer) casts in
 * invokeExact calls depend on it matching (int, long)String.
 */
private static java.lang.invoke.MethodType stringType() {
		Class<?>[] o = { Integer.TYPE, Long.TYPE };
		return java.lang.invoke.MethodType.methodType( java.lang.String.class, o );
	}

/**
 * Same scheme as decryptString0 on slot 2. Slot 1 is taken by bootstrapHandle, so decryptStringN
 * uses slot N+1 for N of 1 or more, up to slot 19 for decryptString18.
 */
private static String decryptString1( int index, long key ) {
		CallSiteCell m = CallSiteCell.cells.get( 2 );
		if ( m == null ) {
			try {
				m = CallSiteCell.keep( 2, CallSiteCell.site( bootstrapHandle(), MethodHandles.lookup(), "", stringType() ), null );
			} catch ( LinkageError le ) {
				m = CallSiteCell.keep( 2, null, le );
			}
		}
		try {
			return (String) ( (CallSite) m.get() ).getTarget().invokeExact( index, key );
		} catch ( Throwable se ) {
			throw CallSiteCell.pass( se );
		}
	}

private static String decryptString2( int index, long key ) {
		CallSiteCell m = CallSiteCell.cells.get( 3 );
		if ( m == null ) {
			try {
				m = CallSiteCell.keep( 3, CallSiteCell.site( bootstrapHandle(), MethodHandles.lookup(), "", stringType() ), null );
			} catch ( LinkageError le ) {
				m = CallSiteCell.keep( 3, null, le );
			}
		}
		try {
			return (String) ( (CallSite) m.get() ).getTarget().invokeExact( index, key );
		} catch ( Throwable se ) {
			throw CallSiteCell.pass( se );
		}
	}

private static String decryptString3( int index, long key ) {
		CallSiteCell m = CallSiteCell.cells.get( 4 );
		if ( m == null ) {
			try {
				m = CallSiteCell.keep( 4, CallSiteCell.site( bootstrapHandle(), MethodHandles.lookup(), "", stringType() ), null );
			} catch ( LinkageError le ) {
				m = CallSiteCell.keep( 4, null, le );
			}
		}
		try {
			return (String) ( (CallSite) m.get() ).getTarget().invokeExact( index, key );
		} catch ( Throwable se ) {
			throw CallSiteCell.pass( se );
		}
	}

private static String decryptString4( int index, long key ) {
		CallSiteCell m = CallSiteCell.cells.get( 5 );
		if ( m == null ) {
			try {
				m = CallSiteCell.keep( 5, CallSiteCell.site( bootstrapHandle(), MethodHandles.lookup(), "", stringType() ), null );
			} catch ( LinkageError le ) {
				m = CallSiteCell.keep( 5, null, le );
			}
		}
		try {
			return (String) ( (CallSite) m.get() ).getTarget().invokeExact( index, key );
		} catch ( Throwable se ) {
			throw CallSiteCell.pass( se );
		}
	}

private static String decryptString5( int index, long key ) {
		CallSiteCell m = CallSiteCell.cells.get( 6 );
		if ( m == null ) {
			try {
				m = CallSiteCell.keep( 6, CallSiteCell.site( bootstrapHandle(), MethodHandles.lookup(), "", stringType() ), null );
			} catch ( LinkageError le ) {
				m = CallSiteCell.keep( 6, null, le );
			}
		}
		try {
			return (String) ( (CallSite) m.get() ).getTarget().invokeExact( index, key );
		} catch ( Throwable se ) {
			throw CallSiteCell.pass( se );
		}
	}

private static String decryptString6( int index, long key ) {
		CallSiteCell m = CallSiteCell.cells.get( 7 );
		if ( m == null ) {
			try {
				m = CallSiteCell.keep( 7, CallSiteCell.site( bootstrapHandle(), MethodHandles.lookup(), "", stringType() ), null );
			} catch ( LinkageError le ) {
				m = CallSiteCell.keep( 7, null, le );
			}
		}
		try {
			return (String) ( (CallSite) m.get() ).getTarget().invokeExact( index, key );
		} catch ( Throwable se ) {
			throw CallSiteCell.pass( se );
		}
	}

private static String decryptString7( int index, long key ) {
		CallSiteCell m = CallSiteCell.cells.get( 8 );
		if ( m == null ) {
			try {
				m = CallSiteCell.keep( 8, CallSiteCell.site( bootstrapHandle(), MethodHandles.lookup(), "", stringType() ), null );
			} catch ( LinkageError le ) {
				m = CallSiteCell.keep( 8, null, le );
			}
		}
		try {
			return (String) ( (CallSite) m.get() ).getTarget().invokeExact( index, key );
		} catch ( Throwable se ) {
			throw CallSiteCell.pass( se );
		}
	}

private static String decryptString8( int index, long key ) {
		CallSiteCell m = CallSiteCell.cells.get( 9 );
		if ( m == null ) {
			try {
				m = CallSiteCell.keep( 9, CallSiteCell.site( bootstrapHandle(), MethodHandles.lookup(), "", stringType() ), null );
			} catch ( LinkageError le ) {
				m = CallSiteCell.keep( 9, null, le );
			}
		}
		try {
			return (String) ( (CallSite) m.get() ).getTarget().invokeExact( index, key );
		} catch ( Throwable se ) {
			throw CallSiteCell.pass( se );
		}
	}

private static String decryptString9( int index, long key ) {
		CallSiteCell m = CallSiteCell.cells.get( 10 );
		if ( m == null ) {
			try {
				m = CallSiteCell.keep( 10, CallSiteCell.site( bootstrapHandle(), MethodHandles.lookup(), "", stringType() ), null );
			} catch ( LinkageError le ) {
				m = CallSiteCell.keep( 10, null, le );
			}
		}
		try {
			return (String) ( (CallSite) m.get() ).getTarget().invokeExact( index, key );
		} catch ( Throwable se ) {
			throw CallSiteCell.pass( se );
		}
	}

private static String decryptString10( int index, long key ) {
		CallSiteCell m = CallSiteCell.cells.get( 11 );
		if ( m == null ) {
			try {
				m = CallSiteCell.keep( 11, CallSiteCell.site( bootstrapHandle(), MethodHandles.lookup(), "", stringType() ), null );
			} catch ( LinkageError le ) {
				m = CallSiteCell.keep( 11, null, le );
			}
		}
		try {
			return (String) ( (CallSite) m.get() ).getTarget().invokeExact( index, key );
		} catch ( Throwable se ) {
			throw CallSiteCell.pass( se );
		}
	}

private static String decryptString11( int index, long key ) {
		CallSiteCell m = CallSiteCell.cells.get( 12 );
		if ( m == null ) {
			try {
				m = CallSiteCell.keep( 12, CallSiteCell.site( bootstrapHandle(), MethodHandles.lookup(), "", stringType() ), null );
			} catch ( LinkageError le ) {
				m = CallSiteCell.keep( 12, null, le );
			}
		}
		try {
			return (String) ( (CallSite) m.get() ).getTarget().invokeExact( index, key );
		} catch ( Throwable se ) {
			throw CallSiteCell.pass( se );
		}
	}

private static String decryptString12( int index, long key ) {
		CallSiteCell m = CallSiteCell.cells.get( 13 );
		if ( m == null ) {
			try {
				m = CallSiteCell.keep( 13, CallSiteCell.site( bootstrapHandle(), MethodHandles.lookup(), "", stringType() ), null );
			} catch ( LinkageError le ) {
				m = CallSiteCell.keep( 13, null, le );
			}
		}
		try {
			return (String) ( (CallSite) m.get() ).getTarget().invokeExact( index, key );
		} catch ( Throwable se ) {
			throw CallSiteCell.pass( se );
		}
	}

private static String decryptString13( int index, long key ) {
		CallSiteCell m = CallSiteCell.cells.get( 14 );
		if ( m == null ) {
			try {
				m = CallSiteCell.keep( 14, CallSiteCell.site( bootstrapHandle(), MethodHandles.lookup(), "", stringType() ), null );
			} catch ( LinkageError le ) {
				m = CallSiteCell.keep( 14, null, le );
			}
		}
		try {
			return (String) ( (CallSite) m.get() ).getTarget().invokeExact( index, key );
		} catch ( Throwable se ) {
			throw CallSiteCell.pass( se );
		}
	}

private static String decryptString14( int index, long key ) {
		CallSiteCell m = CallSiteCell.cells.get( 15 );
		if ( m == null ) {
			try {
				m = CallSiteCell.keep( 15, CallSiteCell.site( bootstrapHandle(), MethodHandles.lookup(), "", stringType() ), null );
			} catch ( LinkageError le ) {
				m = CallSiteCell.keep( 15, null, le );
			}
		}
		try {
			return (String) ( (CallSite) m.get() ).getTarget().invokeExact( index, key );
		} catch ( Throwable se ) {
			throw CallSiteCell.pass( se );
		}
	}

private static String decryptString15( int index, long key ) {
		CallSiteCell m = CallSiteCell.cells.get( 16 );
		if ( m == null ) {
			try {
				m = CallSiteCell.keep( 16, CallSiteCell.site( bootstrapHandle(), MethodHandles.lookup(), "", stringType() ), null );
			} catch ( LinkageError le ) {
				m = CallSiteCell.keep( 16, null, le );
			}
		}
		try {
			return (String) ( (CallSite) m.get() ).getTarget().invokeExact( index, key );
		} catch ( Throwable se ) {
			throw CallSiteCell.pass( se );
		}
	}

private static String decryptString16( int index, long key ) {
		CallSiteCell m = CallSiteCell.cells.get( 17 );
		if ( m == null ) {
			try {
				m = CallSiteCell.keep( 17, CallSiteCell.site( bootstrapHandle(), MethodHandles.lookup(), "", stringType() ), null );
			} catch ( LinkageError le ) {
				m = CallSiteCell.keep( 17, null, le );
			}
		}
		try {
			return (String) ( (CallSite) m.get() ).getTarget().invokeExact( index, key );
		} catch ( Throwable se ) {
			throw CallSiteCell.pass( se );
		}
	}

private static String decryptString17( int index, long key ) {
		CallSiteCell m = CallSiteCell.cells.get( 18 );
		if ( m == null ) {
			try {
				m = CallSiteCell.keep( 18, CallSiteCell.site( bootstrapHandle(), MethodHandles.lookup(), "", stringType() ), null );
			} catch ( LinkageError le ) {
				m = CallSiteCell.keep( 18, null, le );
			}
		}
		try {
			return (String) ( (CallSite) m.get() ).getTarget().invokeExact( index, key );
		} catch ( Throwable se ) {
			throw CallSiteCell.pass( se );
		}
	}

private static String decryptString18( int index, long key ) {
		CallSiteCell m = CallSiteCell.cells.get( 19 );
		if ( m == null ) {
			try {
				m = CallSiteCell.keep( 19, CallSiteCell.site( bootstrapHandle(), MethodHandles.lookup(), "", stringType() ), null );
			} catch ( LinkageError le ) {
				m = CallSiteCell.keep( 19, null, le );
			}
		}
		try {
			return (String) ( (CallSite) m.get() ).getTarget().invokeExact( index, key );
		} catch ( Throwable se ) {
			throw CallSiteCell.pass( se );
		}
	}

/**
 * Entry 1 of resolvedCache is a Class and its stringTable entry is set, so decodeSlot returns 1 at
 * once and resolveClass returns int.class without a lookup. The String entries at 0, 2, 3 and 4
 * are left for decodeSlot to turn into stringTable text on first use.
 */
private static void initTables(){Object[] r=DynamicLinker31.resolvedCache;r[0]="";r[1]=int.class;stringTable[1]="java/lang/Integer";r[2]="";r[3]="";r[4]="";}

	/**
	 * Maps a token to a table slot and, for a slot still marked by a String, fills stringTable
	 * once. The slot comes from the top 18 bits of the token. A slot already present in
	 * stringTable, or one whose cache entry is no longer a String, is returned without work.
	 */
	private static int decodeSlot( long token ) {
		int direct = (int) ( token >>> 46 );
		if ( stringTable[direct] != null ) {
			return direct;
		}
		Object marker = resolvedCache[direct];
		if ( !( marker instanceof java.lang.String ) ) {
			return direct;
		}
		// six token bits pick the offset subtracted from each key byte
		int exp;
		switch ( (int) ( token >>> 42 & 0x3fL ) ) {
			case 0: exp = 15; break;
			case 1: exp = 3; break;
			case 2: exp = 60; break;
			case 3: exp = 27; break;
			case 4: exp = 8; break;
			case 5: exp = 2; break;
			case 6: exp = 55; break;
			case 7: exp = 20; break;
			case 8: exp = 58; break;
			case 9: exp = 43; break;
			case 10: exp = 56; break;
			case 11: exp = 46; break;
			case 12: exp = 49; break;
			case 13: exp = 10; break;
			case 14: exp = 63; break;
			case 15: exp = 6; break;
			case 16: exp = 12; break;
			case 17: exp = 33; break;
			case 18: exp = 13; break;
			case 19: exp = 37; break;
			case 20: exp = 59; break;
			case 21: exp = 54; break;
			case 22: exp = 26; break;
			case 23: exp = 24; break;
			case 24: exp = 40; break;
			case 25: exp = 9; break;
			case 26: exp = 7; break;
			case 27: exp = 41; break;
			case 28: exp = 61; break;
			case 29: exp = 1; break;
			case 30: exp = 22; break;
			case 31: exp = 21; break;
			case 32: exp = 29; break;
			case 33: exp = 44; break;
			case 34: exp = 36; break;
			case 35: exp = 62; break;
			case 36: exp = 5; break;
			case 37: exp = 25; break;
			case 38: exp = 35; break;
			case 39: exp = 47; break;
			case 40: exp = 39; break;
			case 41: exp = 17; break;
			case 42: exp = 53; break;
			case 43: exp = 45; break;
			case 44: exp = 57; break;
			case 45: exp = 31; break;
			case 46: exp = 23; break;
			case 47: exp = 19; break;
			case 48: exp = 0; break;
			case 49: exp = 14; break;
			case 50: exp = 42; break;
			case 51: exp = 48; break;
			case 52: exp = 28; break;
			case 53: exp = 30; break;
			case 54: exp = 52; break;
			case 55: exp = 16; break;
			case 56: exp = 11; break;
			case 57: exp = 38; break;
			case 58: exp = 32; break;
			case 59: exp = 50; break;
			case 60: exp = 4; break;
			case 61: exp = 34; break;
			case 62: exp = 18; break;
			default: exp = 51; break;
		}
		// Six 7-bit fields are taken from bits 35-41 down to bits 0-6, and the chosen offset is
		// subtracted modulo 128. Example: field 5 with offset 15 gives 5 - 15 = -10, which becomes
		// 118.
		int[] three = new int[6];
		for ( int j = 0; j < 6; j++ ) {
			int num = ( (int) ( token >>> ( 7 * ( 5 - j ) ) ) & 0x7f ) - exp;
			if ( num < 0 ) {
				num += 128;
			}
			three[j] = num;
		}
		char[] chars = ( (String) marker ).toCharArray();
		// Character i is XORed with three[i % 6], cycling every six characters. A zero value ends
		// the loop, so if three[2] is 0, only characters 0 and 1 change and the rest keep their
		// stored values.
		for ( int i = 0; i < chars.length; i++ ) {
			int k = three[( i % three.length )];
			if ( k == 0 ) {
				break;
			}
			chars[i] ^= (char) k;
		}
		// Storing the result makes later calls return at the first check. The resolvedCache entry
		// stays a String until resolveClass, resolveMethod or resolveField replaces it.
		stringTable[direct] = new String( chars );
		return direct;
	}

	/**
	 * Both arrays are indexed by the slot from decodeSlot. Tokens whose top bits exceed 4 fall
	 * outside them.
	 */
	private static final String[] stringTable = new String[5];
	private static final Object[] resolvedCache  = new Object[5];

/**
 * Matches the signature of bootstrapInvoke, which invokeBootstrapHandle looks up with this type.
 */
private static MethodType invokeType() {
		Class<?>[] ptypes = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
		return MethodType.methodType( Object.class, ptypes );
	}

/**
 * An immutable holder of either a resolved value or the LinkageError hit while resolving it. cells
 * has 21 slots: 0 and 2-19 for the decryptStringN call sites, 1 for bootstrapHandle and 20 for
 * invokeBootstrapHandle.
 */
private static final class CallSiteCell {
		static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>( 21 );
		final Object value;
		final LinkageError error;
		CallSiteCell( Object value, LinkageError error ) {
			this.value = value;
			this.error = error;
		}
		/**
		 * compareAndSet stores only into an empty slot. Reading the slot back means racing threads
		 * all get the first cell stored, even when their own attempt differed.
		 */
		static CallSiteCell keep( int slot, Object value, LinkageError error ) {
			cells.compareAndSet( slot, null, new CallSiteCell( value, error ) );
			return cells.get( slot );
		}
		/**
		 * A cached failure is thrown again on every access instead of retrying the link.
		 */
		Object get() {
			if ( error != null ) throw error;
			return value;
		}
		/**
		 * Calls the bootstrap with (lookup, name, type) and requires a CallSite whose target type
		 * equals args[2]. Errors pass through unchanged; any other throwable is wrapped in
		 * BootstrapMethodError.
		 */
		static Object site( MethodHandle bootstrap, Object... args ) {
			try {
				Object made = bootstrap.invokeWithArguments( args );
				if ( !( made instanceof CallSite ) ) throw new ClassCastException();
				if ( !( (CallSite) made ).getTarget().type().equals( args[2] ) ) throw new WrongMethodTypeException();
				return made;
			} catch ( Error e ) {
				throw e;
			} catch ( Throwable t ) {
				throw new BootstrapMethodError( t );
			}
		}
		/**
		 * Requires a bootstrap with at least two parameters and a Lookup first. Its result is
		 * passed through identity for the class in args[2], so a value of the wrong type fails
		 * with a wrapped ClassCastException.
		 */
		static Object constant( MethodHandle bootstrap, Object... args ) {
			try {
				if ( bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType( 0 ) != MethodHandles.Lookup.class ) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity( (Class<?>) args[2] ).invoke( bootstrap.invokeWithArguments( args ) );
			} catch ( Error e ) {
				throw e;
			} catch ( Throwable t ) {
				throw new BootstrapMethodError( t );
			}
		}
		/**
		 * Prefers a LinkageError cause if one exists. Otherwise it maps the exception to its Error
		 * counterpart; for example NoSuchMethodException becomes NoSuchMethodError with the
		 * exception as its cause. Any other reflective exception becomes
		 * IncompatibleClassChangeError.
		 */
		static LinkageError failure( ReflectiveOperationException e ) {
			if ( e.getCause() instanceof LinkageError ) return (LinkageError) e.getCause();
			LinkageError out = new IncompatibleClassChangeError( e.getMessage() );
			if ( e instanceof IllegalAccessException ) out = new IllegalAccessError( e.getMessage() );
			if ( e instanceof NoSuchMethodException ) out = new NoSuchMethodError( e.getMessage() );
			if ( e instanceof NoSuchFieldException ) out = new NoSuchFieldError( e.getMessage() );
			out.initCause( e.getCause() == null ? e : e.getCause() );
			return out;
		}
		static <T extends Throwable> RuntimeException pass( Throwable err ) throws T {
			throw (T) err;
		}
	}

	/**
	 * The descriptor fields are separated by char 8: an owner class token in base 36, the method
	 * name, then type tokens, each ending in char 8. The last type token is the return type and
	 * the earlier ones are parameters. A hit replaces the String cache entry, so later calls
	 * return the cached Method at the end.
	 */
	private static Method resolveMethod( long token ) {
		int slot = decodeSlot( token );
		Object ref = resolvedCache[slot];
		if ( ref instanceof String ) {
			String desc = stringTable[slot];
			int pos = 0;
			int end = desc.indexOf( 8, pos );
			Class<?> owner = resolveClass( Long.parseLong( desc.substring( 0, end ), 36 ) );
			pos = end + 1;
			end = desc.indexOf( 8, pos );
			String name = desc.substring( pos, end );
			pos = end + 1;
			int tcount = 0;
			int tpos = pos;
			// Counts the separators after the name. Each type token ends with one, so three tokens
			// give tcount 3 and pcount 2.
			for ( ;; tcount++ ) {
				end = desc.indexOf( 8, tpos );
				if ( end > -1 ) {
					tpos = end + 1;
				} else {
					break;
				}
			}
			int pcount = tcount - 1;
			Class<?>[] pclasses = new Class<?>[pcount];
			Class<?> ret = null;
			tpos = pos;
			// After the loop, ret holds the class of the last token, which is the return type.
			// Earlier tokens fill pclasses in order.
			for ( int i = 0; i < tcount; i++ ) {
				end = desc.indexOf( 8, tpos );
				ret = resolveClass( Long.parseLong( desc.substring( tpos, end ), 36 ) );
				if ( i < pcount ) {
					pclasses[i] = ret;
				}
				tpos = end + 1;
			}
			Class<?> cur = owner;
			// Searches methods declared along the superclass chain up to java.lang.Object before
			// any interface is tried.
			for ( ;; ) {
				Method cand = findDeclaredMethod( cur, name, ret, pcount, pclasses );
				if ( cand != null ) {
					resolvedCache[slot] = cand;
					return cand;
				}
				if ( "java.lang.Object".equals( cur.getName() ) ) {
					break;
				}
				cur = cur.getSuperclass();
				// getSuperclass gives null for interfaces and primitives. The walk then resolves
				// the fixed class token and stops.
				if ( cur == null ) {
					resolveClass( 219729549108840L );
					break;
				}
			}
			// Second pass: the interfaces of each class in the chain are searched depth first
			// through their own superinterfaces. Here a null superclass continues the walk from
			// the fixed token's class.
			cur = owner;
			for ( ;; ) {
				Class<?>[] ifcs = cur.getInterfaces();
				if ( ifcs != null ) {
					for ( int i = 0; i < ifcs.length; i++ ) {
						Class<?> ifc = ifcs[i];
						Method cand = findMethodInHierarchy( ifc, name, ret, pcount, pclasses );
						if ( cand != null ) {
							resolvedCache[slot] = cand;
							return cand;
						}
					}
				}
				if ( "java.lang.Object".equals( cur.getName() ) ) {
					break;
				}
				cur = cur.getSuperclass();
				if ( cur == null ) {
					cur = resolveClass( 219729549108840L );
				}
			}
			// Example message: "NoSuchMethodException in a.Owner int name(double,
			// java.lang.Object)".
			StringBuffer err = new StringBuffer();
			err.append( "NoSuchMethodException in " ).append( owner.getName() ).append( ' ' ).append( ret.getName() ).append( ' ' ).append( name ).append( '(' );
			for ( int i = 0; i < pcount; i++ ) {
				err.append( pclasses[i].getName() );
				if ( i + 1 < pcount ) {
					err.append( ", " );
				}
			}
			err.append( ')' );
			throw new RuntimeException( err.toString() );
		}
		return (Method) ref;
	}

	/**
	 * Matches the name and the exact identity of the return and parameter classes, so a subtype or
	 * a boxed type never matches. The first match in getDeclaredMethods order wins.
	 */
	private static Method findDeclaredMethod( Class<?> owner, String name, Class<?> ret, int pcount, Class<?>[] pclasses ) {
		for ( Method method : owner.getDeclaredMethods() ) {
			if ( !method.getName().equals( name ) || method.getReturnType() != ret ) {
				continue;
			}
			Class<?>[] ps = method.getParameterTypes();
			if ( ps.length != pcount ) {
				continue;
			}
			boolean match = true;
			for ( int i = 0; i < pcount; i++ ) {
				if ( ps[i] != pclasses[i] ) {
					match = false;
					break;
				}
			}
			if ( match ) {
				return method;
			}
		}
		return null;
	}

	/**
	 * Slot 20 holds the handle to the five-argument bootstrap that invokeType describes. Failures
	 * are stored the same way as in bootstrapHandle.
	 */
	private static MethodHandle invokeBootstrapHandle() {
		CallSiteCell m = CallSiteCell.cells.get( 20 );
		if ( m == null ) {
			try {
				m = CallSiteCell.keep( 20, MethodHandles.lookup().findStatic( DynamicLinker31.class, "", invokeType() ), null );
			} catch ( ReflectiveOperationException re ) {
				m = CallSiteCell.keep( 20, null, CallSiteCell.failure( re ) );
			} catch ( LinkageError le ) {
				m = CallSiteCell.keep( 20, null, le );
			}
		}
		return (MethodHandle) m.get();
	}

	/**
	 * The last argument is the Long token. The linked handle, cast to the call-site type, replaces
	 * the site's target, so later calls skip this method. The current call is then completed by
	 * spreading args into the new handle.
	 */
	private static Object bootstrapInvoke( MethodHandles.Lookup caller, MutableCallSite callsite, String name, MethodType type, Object[] args ) {
		try {
			MethodHandle link = linkMethodHandle( caller, callsite, name, type, ((Long) args[args.length - 1]).longValue() );
			callsite.setTarget( MethodHandles.explicitCastArguments( link, type ) );
			return (Object) link.asSpreader( Object[].class, args.length ).invoke( args );
		} catch ( Throwable t ) {
			throw rethrow( t );
		}
	}

	private static MethodHandle linkMethodHandle( MethodHandles.Lookup caller, MutableCallSite callsite, String name, MethodType type, long token ) {
		char kind = name.charAt( 0 );
		MethodHandle handle = null;
		Field f = null;
		Method m = null;
		try {
			// 'T', '\u00cf', '\u00e0' and '\u00e2' link field accessors, every other kind links a method
			if ( kind != 'T' && kind != '\u00cf' && kind != '\u00e0' && kind != '\u00e2' ) {
				m = resolveMethod( token );
				Class<?> owner = m.getDeclaringClass();
				String name2 = m.getName();
				MethodType t = MethodType.methodType( m.getReturnType(), m.getParameterTypes() );
				if ( kind == '\u00fe' ) {
					handle = caller.findVirtual( owner, name2, t );
				} else if ( kind == '\u00dd' ) {
					handle = caller.findStatic( owner, name2, t );
				} else {
					handle = caller.findSpecial( owner, name2, t, owner );
				}
			} else {
				f = resolveField( token );
				Class<?> owner = f.getDeclaringClass();
				String name2 = f.getName();
				Class<?> t = f.getType();
				if ( kind == 'T' ) {
					handle = caller.findGetter( owner, name2, t );
				} else if ( kind == '\u00cf' ) {
					handle = caller.findSetter( owner, name2, t );
				} else if ( kind == '\u00e0' ) {
					handle = caller.findStaticGetter( owner, name2, t );
				} else {
					handle = caller.findStaticSetter( owner, name2, t );
				}
			}
			// Adds an ignored long parameter in the last position, so the handle accepts the
			// trailing token that the call site still passes.
			handle = MethodHandles.dropArguments( handle, type.parameterCount() - 1, long.class );
			return handle;
		} catch ( Exception e ) {
			StringBuilder asc = new StringBuilder();
			asc.append( e.getClass().getName() ).append( " : " );
			asc.append( ( f != null ? f.toString() : m != null ? m.toString() : " null " ) );
			asc.append( " : " ).append( e.toString() );
			throw new RuntimeException( asc.toString() );
		}
	}

	/**
	 * For a slot still marked by a String, loads the class named in stringTable with Class.forName
	 * and caches it. A slot already holding a Class, such as slot 1, returns that Class directly.
	 * Load failures keep only the message text.
	 */
	private static Class<?> resolveClass( long token ) {
		Object ref = null;
		int slot = decodeSlot( token );
		ref = resolvedCache[slot];
		try {
			if ( ref instanceof String ) {
				String name = stringTable[slot];
				Class<?> temp = Class.forName( name );
				resolvedCache[slot] = temp;
				return temp;
			}
		} catch ( Exception e ) {
			throw new RuntimeException( e.toString() );
		}
		return (Class<?>) ref;
	}

	/**
	 * The descriptor holds an owner token, then the name, then the field type token, which runs to
	 * the end of the string with no trailing separator. Unlike resolveMethod, each class's
	 * interfaces are searched before moving on to its superclass.
	 */
	private static Field resolveField( long token ) {
		int slot = decodeSlot( token );
		Object ref = resolvedCache[slot];
		if ( ref instanceof String ) {
			String desc = stringTable[slot];
			int pos = 0;
			int end = desc.indexOf( 8, pos );
			Class<?> owner = resolveClass( Long.parseLong( desc.substring( 0, end ), 36 ) );
			pos = end + 1;
			end = desc.indexOf( 8, pos );
			String name = desc.substring( pos, end );
			pos = end + 1;
			Class<?> ft = resolveClass( Long.parseLong( desc.substring( pos ), 36 ) );
			Class<?> cur = owner;
			for ( ;; ) {
				Field cand = findDeclaredField( cur, name, ft );
				if ( cand != null ) {
					resolvedCache[slot] = cand;
					return cand;
				}
				Class<?>[] ifcs = cur.getInterfaces();
				if ( ifcs != null ) {
					for ( int i = 0; i < ifcs.length; i++ ) {
						Class<?> ifc = ifcs[i];
						Field r = findFieldInHierarchy( ifc, name, ft );
						if ( r != null ) {
							resolvedCache[slot] = r;
							return r;
						}
					}
				}
				if ( "java.lang.Object".equals( cur.getName() ) ) {
					break;
				}
				cur = cur.getSuperclass();
				// A null superclass (an interface or primitive owner) continues the walk from the
				// fixed token's class.
				if ( cur == null ) {
					cur = resolveClass( 219729549108840L );
				}
			}
			StringBuffer err = new StringBuffer();
			err.append( "NoSuchFieldException in " ).append( owner.getName() ).append( ' ' ).append( ft.getName() ).append( ' ' ).append( name );
			throw new RuntimeException( err.toString() );
		}
		return (Field) ref;
	}

	/**
	 * Requires an exact type identity, so a field declared with a supertype of ft does not match.
	 */
	private static Field findDeclaredField( Class<?> owner, String name, Class<?> ft ) {
		for ( Field f : owner.getDeclaredFields() ) {
			if ( f.getName().equals( name ) && f.getType() == ft ) {
				return f;
			}
		}
		return null;
	}

	/**
	 * Checks the owner's own fields, then recurses depth first into each superinterface in
	 * getInterfaces order.
	 */
	private static Field findFieldInHierarchy( Class<?> owner, String name, Class<?> ft ) {
		Field f = findDeclaredField( owner, name, ft );
		if ( f != null ) {
			return f;
		}
		Class<?>[] ifcs = owner.getInterfaces();
		if ( ifcs != null ) {
			for ( int i = 0; i < ifcs.length; i++ ) {
				Class<?> ifc = ifcs[i];
				Field r = findFieldInHierarchy( ifc, name, ft );
				if ( r != null ) {
					return r;
				}
			}
		}
		return null;
	}

	/**
	 * Same depth-first interface walk as findFieldInHierarchy, using findDeclaredMethod's exact
	 * matching.
	 */
	private static Method findMethodInHierarchy( Class<?> owner, String name, Class<?> ret, int pcount, Class<?>[] pclasses ) {
		Method m = findDeclaredMethod( owner, name, ret, pcount, pclasses );
		if ( m != null ) {
			return m;
		}
		Class<?>[] ifcs = owner.getInterfaces();
		if ( ifcs != null ) {
			for ( int i = 0; i < ifcs.length; i++ ) {
				Class<?> ifc = ifcs[i];
				Method r = findMethodInHierarchy( ifc, name, ret, pcount, pclasses );
				if ( r != null ) {
					return r;
				}
			}
		}
		return null;
	}

	/**
	 * The initial target collects every call argument into an Object[] and prepends caller, the
	 * site, name and type for bootstrapInvoke. Example: a type with two parameters gets a
	 * two-element collector. The first call then relinks the site.
	 */
	private static CallSite bootstrapCallSite( MethodHandles.Lookup caller, String name, MethodType type ) {
		MutableCallSite instance = new MutableCallSite( type );
		try {
			instance.setTarget( MethodHandles.explicitCastArguments( MethodHandles.insertArguments( invokeBootstrapHandle().asCollector( Object[].class, type.parameterCount() ), 0, caller, instance, name, type ), type ) );
		} catch ( Exception e ) {
			throw new RuntimeException( "" + " : " + name + " : " + type.toString(), e );
		}
		return instance;
	}

	/**
	 * Boxes the six doubles in argument order, because invokeConstructorOrSelf takes an Object
	 * array.
	 */
	public Object invokeSix( double a, double b, double c, double d, double e, double f ) {
		return sixDoubleInvoker.invokeConstructorOrSelf( new Object[]{ Double.valueOf( a ), Double.valueOf( b ), Double.valueOf( c ), Double.valueOf( d ), Double.valueOf( e ), Double.valueOf( f ) } );
	}

	static Object applyRange( DynamicLinker31 inst, Object a, double b, double c, double d ) {
		return inst.invokeRange( a, b, c, d );
	}

	static Object applyUnary( DynamicLinker31 inst, Object a ) {
		return inst.invokeUnary( a );
	}

/**
 * equalityInvoker exists only at config values of 35 or higher.
 */
private boolean checkEquals( Object value, Object inputA ) {
		return equalityInvoker.invokeBoolean( value, inputA );
	}

public double readSecondary( Object bean ) {
		return secondaryGetter.getDouble( bean );
	}

public double readAuxiliary( Object bean ) {
		return auxiliaryGetter.getDouble( bean );
	}

/**
 * ternaryInvoker exists only at config values below 35.
 */
public Object invokeTernary( Object value, Object inputA, Object inputB ) {
		return ternaryInvoker.invokeObjectResult( value, inputA, inputB );
	}

public double readQuinary( Object bean ) {
		return quinaryGetter.getDouble( bean );
	}

public double readPrimary( Object bean ) {
		return primaryGetter.getDouble( bean );
	}

	static {
		// Runs after stringTable and resolvedCache are created, since static initializers execute
		// in textual order.
		initTables();
	}
}
