/*
 * Builds five shared text values in its static initializer from strings returned by lazily linked
 * call sites, and resolves classes, methods and fields from packed long descriptors. A descriptor
 * picks a slot in the shared cache and names arrays. decodeIndex decodes that slot's stored text
 * into names once, and resolveClass, resolveMethod or resolveField then replace the slot's String
 * with the resolved reflective object. bootstrap creates a MutableCallSite whose first call runs
 * invokeBootstrap, which gets a handle from buildHandle and relinks the site to it.
 */
package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class Mode {

	/**
	 * These statics are set once in the static initializer, and every constructor call merges
	 * defaultStrategy into all four of them.
	 */
	public final static LocaleBundle fallback;
	
	public final static LocaleBundle primary;
	
	public final static LocaleBundle secondary;

	public final static LocaleBundle tertiary;

	public final static TextItem defaultStrategy;
	
	/**
	 * The strategy is stored before ModuleManager2.refresh() runs, so refresh sees the new value.
	 */
	public void setStrategy(LocaleBundle localesBundle) {
		this.strategy = localesBundle;
		ModuleManager2.refresh();
	}

	/**
	 * The merge into the four shared bundles runs again for each new instance, not once per class;
	 * what repeated merges do depends on mergeFrom.
	 */
	public Mode() {
		strategy = defaultStrategy;

		primary.mergeFrom(defaultStrategy);
		secondary.mergeFrom(defaultStrategy);
		fallback.mergeFrom(defaultStrategy);
		tertiary.mergeFrom(defaultStrategy);
	}

	/**
	 * cache and names are parallel five-slot tables indexed by decodeIndex. A cache slot holds
	 * either an encoded String, which is still unresolved, or the resolved Class, Method or Field;
	 * names holds the decoded text once it is computed.
	 */
	private final static Object[] cache = new Object[5];
	private final static String[] names = new String[5];

	static {
		// cache and names are declared above this block, so they already exist when initNames
		// seeds them. That seeding must happen before anything resolves a descriptor.
		initNames();
		// Each decode call below links and uses its own LinkageCell slot (0, 2, 3, 4, 5). All of
		// them pass the same long with consecutive int indexes.
		defaultStrategy = new PassthroughText(decodeDefaultString(10228,338037566569211L));
		primary = new NamedEntry(decodePrimaryString(10229,338037566569211L));
		secondary = new NotoItem(decodeSecondaryString(10230,338037566569211L));
		fallback = new NamedNode(decodeFallbackString(10231,338037566569211L));
		tertiary = new NamedValue(decodeTertiaryString(10232,338037566569211L));
	}

	/**
	 * Each instance has its own strategy; it starts as the shared defaultStrategy and changes only
	 * through setStrategy.
	 */
	private LocaleBundle strategy;
	public LocaleBundle getStrategy() {
		return strategy;
	}

	private static Class resolveClass(long descriptor)
	{
	    // decodeIndex fills names for this slot if needed, so names[index] is readable below.
	    int index = decodeIndex(descriptor);
	    Object cs = cache[index];
	    try {
	        // Class.forName runs only while the slot still holds its encoded String; after that
	        // the cached Class is returned. Slot 1 is preloaded with int.class, so it returns
	        // int.class without loading anything.
	        if (cs instanceof String) {
	            Class clazz = Class.forName(names[index]);
	            cache[index] = clazz;
	            return clazz;
	        }
	    } catch (Exception e) {
	        // Any lookup failure becomes a RuntimeException that carries only the exception's
	        // text.
	        throw new RuntimeException(e.toString());
	    }
	    return (Class) cs;
	}
	private static Method resolveMethod(long descriptor)
	{
	    Object _cache_;
	    int index = decodeIndex(descriptor);
	    Object cs = cache[index];
	    // Same caching pattern as resolveClass: the first call parses names[index] through
	    // getMethod and replaces the String, and later calls return the cached Method.
	    return ((_cache_ = cs ) instanceof String ? (Method)(cache[index] = getMethod(names[index])):(Method)_cache_ );
			
	}
	private static Field resolveField(long descriptor)
	{
	    Object _cache_;
	    int index = decodeIndex(descriptor);
	    Object cs = cache[index];
	    // Same pattern with getField; unlike resolveClass, failures here propagate as thrown by
	    // getField.
	    return ((_cache_ = cs ) instanceof String ? (Field)(cache[index] = getField(names[index])):(Field)_cache_ );
			
	}
	
	/* ---------------- Linkage Cells ---------------- */

	private static final class LinkageCell {

		/**
		 * Seven fixed slots: 0 and 2 to 5 hold the string call sites, 1 holds the string bootstrap
		 * handle, and 6 holds the invokeBootstrap handle.
		 */
		static final java.util.concurrent.atomic.AtomicReferenceArray<LinkageCell> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(7);

		/**
		 * A cell records either a linked value or the LinkageError raised while linking it.
		 */
		final Object value;
		final LinkageError error;

		LinkageCell(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static LinkageCell keep(int cell, Object value, LinkageError error) {
			// compareAndSet installs a cell only into an empty slot, and the method then returns
			// whatever the slot holds. If two threads race, both get the first stored outcome, and
			// a later failure never replaces an earlier success.
			cells.compareAndSet(cell, null, new LinkageCell(value, error));
			return cells.get(cell);
		}

		/**
		 * A stored error is rethrown on every call, so a failed link keeps failing the same way
		 * instead of being retried.
		 */
		Object get() {
			if (error != null)
				throw error;
			return value;
		}

		static Object site(MethodHandle b, Object... p) {
			try {
				// p is (lookup, name, type). The result must be a CallSite whose target type
				// equals p[2], the requested MethodType.
				Object o = b.invokeWithArguments(p);
				if (!(o instanceof java.lang.invoke.CallSite))
					throw new ClassCastException();
				if (!((java.lang.invoke.CallSite) o).getTarget().type().equals(p[2]))
					throw new WrongMethodTypeException();

				return o;
			} catch (Error e) {
				// Errors pass through unchanged; every other throwable, including the two checks
				// above, is wrapped in BootstrapMethodError.
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static Object constant(MethodHandle b, Object... p) {
			try {
				// The bootstrap handle must take a Lookup first and have at least two parameters.
				if (b.type().parameterCount() < 2 || (b.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class))
					throw new BootstrapMethodError();

				// Passing the bootstrap result through an identity handle for class p[2] converts
				// it to that type, or fails if it can't.
				return java.lang.invoke.MethodHandles.identity((Class<?>) p[2]).invoke(b.invokeWithArguments(p));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static LinkageError failure(ReflectiveOperationException e) {
			// A cause that is already a LinkageError is returned as is. Otherwise the default
			// IncompatibleClassChangeError is replaced by the error that matches the exception
			// type; for example, a cause-less NoSuchMethodException becomes a NoSuchMethodError
			// whose cause is that exception.
			if (e.getCause() instanceof LinkageError)
				return (LinkageError) e.getCause();
			LinkageError error = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException)
				error = new IllegalAccessError(e.getMessage());
			if (e instanceof NoSuchMethodException)
				error = new NoSuchMethodError(e.getMessage());
			if (e instanceof NoSuchFieldException)
				error = new NoSuchFieldError(e.getMessage());

			error.initCause(e.getCause() == null ? e : e.getCause());
			return error;
		}

		/**
		 * The unchecked cast to T lets any throwable, checked ones included, be thrown without
		 * being declared. The RuntimeException return type lets callers write throw pass(t) so the
		 * compiler treats the path as ending.
		 */
		@SuppressWarnings("unchecked") static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
	}

	private static String decodeDefaultString(int index, long descriptor) {
		LinkageCell o = LinkageCell.cells.get(0);
		// The first call links slot 0: stringBootstrap is run through site with an empty name and
		// the (int,long)String type. A LinkageError from linking is stored, so later calls rethrow
		// it from get().
		if (o == null) {
			try {
				o = LinkageCell.keep(0, LinkageCell.site(stringBootstrap(), java.lang.invoke.MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError e) {
				o = LinkageCell.keep(0, null, e);
			}
		}
		try {
			// invokeExact needs the call's static type to be exactly (int,long)String; the String
			// cast and the int and long arguments supply that type.
			return (String) ((java.lang.invoke.CallSite) o.get()).getTarget().invokeExact(index, descriptor);
		} catch (Throwable t) {
			throw LinkageCell.pass(t);
		}
	}

	/**
	 * Slot 1 caches a static handle on Mode with bootstrapType's signature. Reflective failures
	 * are turned into LinkageErrors through failure() and stored like any other outcome.
	 */
	private static MethodHandle stringBootstrap() {
		LinkageCell o = LinkageCell.cells.get(1);
		if (o == null) {

			try {
				MethodHandle b = java.lang.invoke.MethodHandles.lookup().findStatic(Mode.class, "", bootstrapType());
				o = LinkageCell.keep(1, b, null);
			} catch (ReflectiveOperationException e) {
				o = LinkageCell.keep(1, null, LinkageCell.failure(e));
			} catch (LinkageError e) {
				o = LinkageCell.keep(1, null, e);
			}
		}
		return (MethodHandle) o.get();
	}

	/**
	 * (Lookup, String, MethodType)CallSite, the parameter and return types of bootstrap below.
	 */
	private static MethodType bootstrapType() {
		return MethodType.methodType(CallSite.class, new Class<?>[] { java.lang.invoke.MethodHandles.Lookup.class, String.class, MethodType.class });
	}

	/**
	 * Must match the invokeExact calls in the decode methods exactly, or those calls throw
	 * WrongMethodTypeException.
	 */
	private static MethodType stringSiteType() {
		return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });
	}

	/**
	 * Same linking and call as decodeDefaultString, but through cell 2.
	 */
	private static String decodePrimaryString(int index, long descriptor) {
		LinkageCell o = LinkageCell.cells.get(2);
		if (o == null) {
			try {
				o = LinkageCell.keep(2, LinkageCell.site(stringBootstrap(), java.lang.invoke.MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError e) {
				o = LinkageCell.keep(2, null, e);
			}
		}
		try {
			return (String) ((java.lang.invoke.CallSite) o.get()).getTarget().invokeExact(index, descriptor);
		} catch (Throwable t) {
			throw LinkageCell.pass(t);
		}
	}

	/**
	 * Same as decodeDefaultString, but through cell 3.
	 */
	private static String decodeSecondaryString(int index, long descriptor) {
		LinkageCell o = LinkageCell.cells.get(3);
		if (o == null) {
			try {
				o = LinkageCell.keep(3, LinkageCell.site(stringBootstrap(), java.lang.invoke.MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError e) {
				o = LinkageCell.keep(3, null, e);
			}
		}
		try {
			return (String) ((java.lang.invoke.CallSite) o.get()).getTarget().invokeExact(index, descriptor);
		} catch (Throwable t) {
			throw LinkageCell.pass(t);
		}
	}

	/**
	 * Same as decodeDefaultString, but through cell 4.
	 */
	private static String decodeFallbackString(int index, long descriptor) {
		LinkageCell o = LinkageCell.cells.get(4);
		if (o == null) {
			try {
				o = LinkageCell.keep(4, LinkageCell.site(stringBootstrap(), java.lang.invoke.MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError e) {
				o = LinkageCell.keep(4, null, e);
			}
		}
		try {
			return (String) ((java.lang.invoke.CallSite) o.get()).getTarget().invokeExact(index, descriptor);
		} catch (Throwable t) {
			throw LinkageCell.pass(t);
		}
	}

	/**
	 * Same as decodeDefaultString, but through cell 5.
	 */
	private static String decodeTertiaryString(int index, long descriptor) {
		LinkageCell o = LinkageCell.cells.get(5);
		if (o == null) {
			try {
				o = LinkageCell.keep(5, LinkageCell.site(stringBootstrap(), java.lang.invoke.MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError e) {
				o = LinkageCell.keep(5, null, e);
			}
		}
		try {
			return (String) ((java.lang.invoke.CallSite) o.get()).getTarget().invokeExact(index, descriptor);
		} catch (Throwable t) {
			throw LinkageCell.pass(t);
		}
	}

	// Seeds the lookup tables; slot 1 is stored already decoded.
	private static void initNames() {
		Object[] cache = Mode.cache;
		cache[0] = "";
		// Because names[1] is already non-null, decodeIndex returns at once for slot 1, and the
		// cached int.class is what resolveClass returns. The String slots keep null names until
		// they are first decoded.
		cache[1] = int.class;
		names[1] = "java/lang/Integer";
		cache[2] = "";
		cache[3] = "";
		cache[4] = "";
	}

	/**
	 * Slot 6 caches a static handle on Mode with invokeSiteType's signature, linked on first use
	 * like slot 1.
	 */
	private static MethodHandle invokeBootstrapHandle() {
LinkageCell o = LinkageCell.cells.get(6);
if (o == null)
{
			try {
				MethodHandle b = java.lang.invoke.MethodHandles.lookup().findStatic(Mode.class, "", invokeSiteType());
				
				o = LinkageCell.keep(6, b, null);
			} catch (ReflectiveOperationException e) {
				o = LinkageCell.keep(6, null, LinkageCell.failure(e));
			}catch(LinkageError e) {
				o = LinkageCell.keep(6, null, e);
			}
			
}
			
return (MethodHandle) o.get();
	}

	/**
	 * (Lookup, MutableCallSite, String, MethodType, Object[])Object, the parameter and return
	 * types of invokeBootstrap.
	 */
	private static MethodType invokeSiteType() {
		return MethodType.methodType(Object.class, new Class<?>[] { java.lang.invoke.MethodHandles.Lookup.class, java.lang.invoke.MutableCallSite.class, String.class, MethodType.class, Object[].class });
	} 

	private static CallSite bootstrap(java.lang.invoke.MethodHandles.Lookup callerClass, String dynMethod, MethodType dynMethodType)  {
		// The site gets exactly the type the caller requested, so its later relinked target must
		// keep that type.
		java.lang.invoke.MutableCallSite res = new java.lang.invoke.MutableCallSite(dynMethodType);
		try {
			// The first four invokeBootstrap arguments are bound, and the call's own n arguments
			// are collected into the trailing Object[]. explicitCastArguments then adapts the
			// result to the site type. For example, a site typed (Object,long)int becomes
			// (Object,Object)Object after collecting and binding; the cast boxes the long and
			// unboxes the Object result to int.
			res.setTarget(java.lang.invoke.MethodHandles.explicitCastArguments(
					java.lang.invoke.MethodHandles.insertArguments(
							invokeBootstrapHandle().asCollector(Object[].class, dynMethodType.parameterCount()),
							0, callerClass, res, dynMethod, dynMethodType),
					dynMethodType));
			return res;		
		} catch (Exception e) {
			throw new RuntimeException(" : "+ dynMethod + " : "+ dynMethodType.toString(), e);
		}
	}
	
	private static Object invokeBootstrap(java.lang.invoke.MethodHandles.Lookup callerClass, java.lang.invoke.MutableCallSite cs, String dynMethod, MethodType dynMethodType, Object[] args) {
		try {
			// The last call argument must be a Long, which is the descriptor selecting the member
			// to resolve.
			MethodHandle mh = buildHandle( callerClass,  cs,  dynMethod,  dynMethodType, ((Long)args[args.length - 1])); 
			// Relinking first makes every later call through this site go straight to the built
			// handle. The current call is then completed by spreading args into that handle.
			cs.setTarget(java.lang.invoke.MethodHandles.explicitCastArguments( mh,dynMethodType)); 
			return mh.asSpreader(Object[].class, args.length).invoke(args);
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	private static MethodHandle buildHandle(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.invoke.MutableCallSite cs, String method, MethodType dynMethodType, long descriptor) {
		char kind = method.charAt(0);
		Method m = null;
		Field f = null;
        Class cls = null;
		try {
		 	if(kind =='C' || kind =='\u00d4' || kind =='\u00d1' || kind =='m' ) {
				
				f = resolveField(descriptor);
				cls = f.getDeclaringClass();
				String name = f.getName();
				Class tp = f.getType();
				// Each handle gets a long parameter added at the last position and ignored, so it
				// matches the site type that ends in the descriptor. For example, a getter typed
				// (Foo)int becomes (Foo,long)int.
				if(kind == 'C')
					return java.lang.invoke.MethodHandles.dropArguments( lookup.findGetter(cls, name, tp) , dynMethodType.parameterCount() - 1, long.class);
				else if(kind == '\u00d4')
					return java.lang.invoke.MethodHandles.dropArguments( lookup.findSetter(cls, name, tp) , dynMethodType.parameterCount() - 1, long.class);
				else if(kind == '\u00d1')
					return java.lang.invoke.MethodHandles.dropArguments( lookup.findStaticGetter(cls, name, tp) , dynMethodType.parameterCount() - 1, long.class);
				else
					return java.lang.invoke.MethodHandles.dropArguments( lookup.findStaticSetter(cls, name, tp) , dynMethodType.parameterCount() - 1, long.class);
			} else 
			{
				m = resolveMethod(descriptor);
				cls = m.getDeclaringClass();
				String name = m.getName();
				// The lookup type comes from the resolved Method itself, not from the site type;
				// explicitCastArguments in invokeBootstrap bridges the two.
				MethodType mt = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
				if(kind == 'B') 
					return java.lang.invoke.MethodHandles.dropArguments( lookup.findVirtual(cls, name, mt) , dynMethodType.parameterCount() - 1, long.class);
				else if(kind == '\u00d8')
					return java.lang.invoke.MethodHandles.dropArguments( lookup.findStatic(cls, name, mt) , dynMethodType.parameterCount() - 1, long.class);
				else
					return java.lang.invoke.MethodHandles.dropArguments( lookup.findSpecial(cls, name, mt, cls) , dynMethodType.parameterCount() - 1, long.class);
	
			}
		} catch (Exception e) {
			// Only Exceptions are caught here; Errors propagate unchanged. The message holds the
			// exception class, the member if one was resolved (otherwise " null "), and the
			// exception text.
			StringBuilder sb = new StringBuilder();
			sb.append(e.getClass().getName() +  " : ");
			sb.append((f != null) ? f.toString() : m != null ? m.toString(): " null "); 
			sb.append(" : ");
			sb.append(e.toString());
			throw new RuntimeException(sb.toString());
		}
	}
	
	/**
	 * Same unchecked-throw technique as LinkageCell.pass.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}

	// Decodes the descriptor's slot in place (once) and returns the slot index.
	private static final int decodeIndex(long descriptor) {
		// The top 18 bits give the slot, which must be 0 to 4 for these five-slot tables.
		int idx = (int) (descriptor >>> 46);
		if (names[idx] != null)
			return idx;
		Object o = cache[idx];
		// Only slots still holding an encoded String are decoded; the decoded text goes to names,
		// and cache keeps the String.
		if (o instanceof String) {
			int seed;
			// Bits 42 to 47 (values 0 to 63) select a seed from this fixed table. Changing any
			// entry changes every name decoded with that selector.
			switch ((int) (descriptor >>> 42 & 0x3f)) {
			case 0:
				seed = 44;
				break;
			case 1:
				seed = 4;
				break;
			case 2:
				seed = 28;
				break;
			case 3:
				seed = 62;
				break;
			case 4:
				seed = 19;
				break;
			case 5:
				seed = 2;
				break;
			case 6:
				seed = 29;
				break;
			case 7:
				seed = 5;
				break;
			case 8:
				seed = 41;
				break;
			case 9:
				seed = 11;
				break;
			case 10:
				seed = 57;
				break;
			case 11:
				seed = 43;
				break;
			case 12:
				seed = 46;
				break;
			case 13:
				seed = 58;
				break;
			case 14:
				seed = 10;
				break;
			case 15:
				seed = 1;
				break;
			case 16:
				seed = 60;
				break;
			case 17:
				seed = 7;
				break;
			case 18:
				seed = 22;
				break;
			case 19:
				seed = 8;
				break;
			case 20:
				seed = 50;
				break;
			case 21:
				seed = 23;
				break;
			case 22:
				seed = 52;
				break;
			case 23:
				seed = 17;
				break;
			case 24:
				seed = 6;
				break;
			case 25:
				seed = 24;
				break;
			case 26:
				seed = 63;
				break;
			case 27:
				seed = 3;
				break;
			case 28:
				seed = 42;
				break;
			case 29:
				seed = 20;
				break;
			case 30:
				seed = 37;
				break;
			case 31:
				seed = 51;
				break;
			case 32:
				seed = 13;
				break;
			case 33:
				seed = 49;
				break;
			case 34:
				seed = 34;
				break;
			case 35:
				seed = 15;
				break;
			case 36:
				seed = 36;
				break;
			case 37:
				seed = 12;
				break;
			case 38:
				seed = 59;
				break;
			case 39:
				seed = 48;
				break;
			case 40:
				seed = 9;
				break;
			case 41:
				seed = 26;
				break;
			case 42:
				seed = 39;
				break;
			case 43:
				seed = 54;
				break;
			case 44:
				seed = 14;
				break;
			case 45:
				seed = 30;
				break;
			case 46:
				seed = 16;
				break;
			case 47:
				seed = 18;
				break;
			case 48:
				seed = 38;
				break;
			case 49:
				seed = 32;
				break;
			case 50:
				seed = 25;
				break;
			case 51:
				seed = 0;
				break;
			case 52:
				seed = 56;
				break;
			case 53:
				seed = 35;
				break;
			case 54:
				seed = 47;
				break;
			case 55:
				seed = 53;
				break;
			case 56:
				seed = 21;
				break;
			case 57:
				seed = 55;
				break;
			case 58:
				seed = 40;
				break;
			case 59:
				seed = 31;
				break;
			case 60:
				seed = 45;
				break;
			case 61:
				seed = 61;
				break;
			case 62:
				seed = 33;
				break;
			default:
				seed = 27;
			}
			int[] keys = new int[6];
			for (int i = 0; i < keys.length; i++) {
				// Six 7-bit keys are taken from the low 42 bits: keys[0] from bits 35 to 41 and
				// keys[5] from bits 0 to 6. Each is lowered by the seed modulo 128; for example, a
				// field of 10 with seed 44 gives 10-44 = -34, then +128 = 94.
				keys[i] = (int) (descriptor >>> (7 * (5 - i)) & 0x7f);
				keys[i] -= seed;
				if (keys[i] < 0)
					keys[i] += 128;
			}
			// Keys repeat every six chars, so char 7 uses keys[1]. A zero key stops the loop,
			// leaving that char and all later ones unchanged.
			char[] chars = ((String) o).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int key = keys[i % keys.length];
				if (key == 0)
					break;
				chars[i] = (char) (chars[i] ^ key);
			}
			names[idx] = new String(chars);
		}
		return idx;
	}

    private final static Field getField(String desc)
    {
        // The description has three parts split on the backspace char: the owner descriptor, the
        // field name and the type descriptor. Each descriptor is a base-36 long resolved through
        // resolveClass.
        String[] strFields = desc.split("\b");
        Field field;
        Class owner = resolveClass(Long.parseLong(strFields[0],36));
        String fieldName = strFields[1];
        Class fieldType = resolveClass(Long.parseLong(strFields[2],36));
        Class z = owner;
        // Each step checks z's declared fields first, then searches z's interfaces depth-first,
        // then moves to the superclass. Reaching java.lang.Object without a match throws.
        while((field = findField(z, fieldName, fieldType)) == null) {
            Class[] interfaces = z.getInterfaces();
            if(interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    if((field = findFieldInHierarchy(interfaces[i], fieldName, fieldType)) != null) {
                        return field;
                    }
                }
            }     
            if(z.getName().equals("java.lang.Object")) {
            StringBuffer sb = new StringBuffer();
                sb.append("NoSuchFieldException in " + owner.getName() + " " + fieldType.getName() + " " + fieldName);
                throw new RuntimeException(sb.toString());
            } else {
                // A null superclass makes the search continue from a class resolved from a fixed
                // descriptor.
                if((z = z.getSuperclass()) == null) {
                    z = resolveClass(213742801635021L);
                }
            }
        }
        return field;
    }
    
    private final static Method getMethod(String desc)
    {
        // The parts are: owner, name, then pc parameter descriptors, and the return descriptor
        // last. For example, five parts give pc = 2: parts 2 and 3 are parameters and part 4 is
        // the return type.
        String[] strFields = desc.split("\b");
        Method method;
        Class owner = resolveClass(Long.parseLong(strFields[0],36));
        String methodName = strFields[1];
        Class returnType = null;
        int pc = strFields.length - 3;
        Class[] paramTypes = new Class[pc];
        Class z = owner;
        // The extra final iteration assigns only returnType, because i equals pc there.
        for (int i = 0; i < pc + 1; i++) {
            returnType = resolveClass(Long.parseLong(strFields[2 + i],36));
            if(i < pc) paramTypes[i] = returnType;
        }
        
        // The first pass checks declared methods up the superclass chain only. It stops at
        // java.lang.Object, or on a null superclass after resolving a fixed descriptor.
        while((method = findMethod(z, methodName, returnType, pc, paramTypes)) == null) {
                  if(z.getName().equals("java.lang.Object")) break;
                  if((z = z.getSuperclass()) == null) {
                       resolveClass(213742801635021L);
                       break;
                  }
        }
        if(method != null)return method;
        // The second pass walks the same chain again, searching each class's interfaces
        // depth-first. It stops at java.lang.Object and otherwise continues from the class
        // resolved from the fixed descriptor.
        z = owner;
        while(true) {
        	Class[] interfaces = z.getInterfaces();
        	if(interfaces != null) {
        		for (int i = 0; i < interfaces.length; i++) {
        			if((method = findMethodInHierarchy(interfaces[i], methodName, returnType, pc, paramTypes)) != null) {
        				return method;
        			}
        		}
        	}
        	if(z.getName().equals("java.lang.Object")) break;
        	if((z = z.getSuperclass()) == null) {
        		z = resolveClass(213742801635021L);
        	}
        }
        // No match in either pass gives a RuntimeException listing the owner, return type, name
        // and parameter types.
        StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in " + owner.getName() + " " + returnType.getName() + " " + methodName);
        sb.append('(');for (int i = 0; i < pc; i++) {
            sb.append(paramTypes[i].getName());
            if (i + 1 < pc) {
            sb.append(", ");
            }
        }sb.append(')');
            throw new RuntimeException(sb.toString());
    }

    private final static Field findField(Class cls, String fieldName, Class fieldType)
    {
        // Only fields declared directly on cls are checked, with the exact name and identical
        // type, not an assignable one. The first match in getDeclaredFields order wins.
        for (Field f : cls.getDeclaredFields()) 
            if (f.getName().equals(fieldName) && (f.getType() == fieldType)) {
                return f;
            } 
        return null;
    }
    

    /**
     * Checks cls first and then its superinterfaces, depth-first in declaration order; it returns
     * null when none match.
     */
    private final static Field findFieldInHierarchy(Class cls, String fieldName, Class fieldType)
    {
    	Field f;
    	if((f = findField(cls, fieldName, fieldType)) != null) {
    		return f;
    	} else {
    		Class[] interfaces = cls.getInterfaces();
    		if(interfaces != null) {
    			for (int i = 0; i < interfaces.length; i++) {
    				if((f = findFieldInHierarchy(interfaces[i], fieldName, fieldType)) != null) {
    					return f;
    				}
    			}
    		}     
    	}
    	return null;
    }
    private final static Method findMethod(Class cls, String methodName, Class returnType, int paramCount, Class[] paramTypes)
    {
        for (Method m : cls.getDeclaredMethods()) {
			if (m.getName().equals(methodName)) {
                // A method matches only with the exact name, an identical return type, the same
                // parameter count and identical parameter types in order; no widening or subtyping
                // is allowed.
                if (m.getReturnType() == returnType) {
                    Class[] arr = m.getParameterTypes();
                    if (arr.length == paramCount) {
                        boolean candidate = true;
                        for (int i = 0; i < paramCount; i++) {
                            if (arr[i] != paramTypes[i]) {
                                candidate = false;
                                break;
                            }
                        }
                        if (candidate) {
                            return m;
                        }
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Same depth-first interface search as findFieldInHierarchy, but for methods.
     */
    private final static Method findMethodInHierarchy(Class cls, String methodName, Class returnType, int paramCount, Class[] paramTypes)
    {
    	Method m;
    	if((m = findMethod(cls, methodName, returnType, paramCount, paramTypes)) != null) {
    		return m;
    	} else {
    		Class[] interfaces = cls.getInterfaces();
    		if(interfaces != null) {
    			for (int i = 0; i < interfaces.length; i++) {
    				if((m = findMethodInHierarchy(interfaces[i], methodName, returnType, paramCount, paramTypes)) != null) {
    					return m;
    				}
    			}
    		}  
    	}
    	return null;
    }
}
