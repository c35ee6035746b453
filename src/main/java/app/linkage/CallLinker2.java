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

public class CallLinker2 extends BaseLink {

	/**
	 * Decoded text for each slot, filled by slotOf on first use (slot 1 is preset by initNames); a
	 * non-null entry tells slotOf the slot needs no further decoding.
	 */
	private static final String[] names = new String[5];

	/**
	 * Per-slot entry: a String while the slot is still unresolved, later replaced by the Class,
	 * Field or Method that resolveClass, resolveField or resolveMethod found, so each slot is
	 * looked up reflectively at most once per successful resolution.
	 */
	private static final Object[] cache = new Object[5];

	/**
	 * Accessor for the static field named in the constructor; fetch reads through it.
	 */
	private final FieldAccessor delegate;

	private static String label;

	static {
		// Must run before any resolve method, because slotOf and the resolvers index cache and
		// names and expect the String entries in place.
		initNames();
		if (getLabel() != null) {
			setLabel("");
		}
	}

	// Creates a call site whose first invocation resolves and installs the real target.
	private static CallSite linkCallSite(MethodHandles.Lookup caller, String n, MethodType mt) {
		// A MutableCallSite is used so invokeLinked can later swap this initial target for the
		// resolved member handle.
		MutableCallSite callSite = new MutableCallSite(mt);
		try {
			// The bootstrap handle has type (Lookup, MutableCallSite, String, MethodType,
			// Object[])Object; asCollector packs the call's mt.parameterCount() arguments into
			// that Object[], insertArguments binds the first four, and explicitCastArguments
			// adapts the Object result and parameters to mt, so the first call lands in
			// invokeLinked with all original arguments.
			callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandle()
					.asCollector(Object[].class, mt.parameterCount()), 0, caller, callSite, n, mt), mt));
			return callSite;
		} catch (Exception e) {
			throw new RuntimeException(new StringBuilder().append("").append(" : ").append(n).append(" : ")
					.append(mt.toString()).toString(), e);
		}
	}

	public static String getLabel() {
		return label;
	}

	// Decodes the entry selected by the key in place and returns its slot index.
	private static int slotOf(final long key) {
		// Bits 46 and up select the slot; the result must be below names.length (5) or the array
		// access throws.
		int k = (int) ((key >>> 46));
		if (names[k] != null) {
			return k;
		}
		Object h = cache[k];
		// Slots already holding a Class, Field or Method (slot 1 starts as int.class) have nothing
		// left to decode.
		if (!(h instanceof String)) {
			return k;
		}
		byte[] _k = new byte[6];
		int a = 0;
		// Bits 42–47 pick the offset a subtracted from every key byte below; bits 46 and 47 are
		// shared with the low bits of the slot index.
		switch ((int) ((key >>> 42) & 0x3f)) {
		case 0:
			a = 18;
			break;
		case 1:
			a = 9;
			break;
		case 2:
			a = 55;
			break;
		case 3:
			a = 46;
			break;
		case 4:
			a = 43;
			break;
		case 5:
			a = 48;
			break;
		case 6:
			a = 54;
			break;
		case 7:
			a = 7;
			break;
		case 8:
			a = 4;
			break;
		case 9:
			a = 24;
			break;
		case 10:
			a = 32;
			break;
		case 11:
			a = 59;
			break;
		case 12:
			a = 49;
			break;
		case 13:
			a = 34;
			break;
		case 14:
			a = 36;
			break;
		case 15:
			a = 28;
			break;
		case 16:
			a = 47;
			break;
		case 17:
			a = 14;
			break;
		case 18:
			a = 25;
			break;
		case 19:
			a = 10;
			break;
		case 20:
			a = 57;
			break;
		case 21:
			a = 15;
			break;
		case 22:
			a = 30;
			break;
		case 23:
			a = 50;
			break;
		case 24:
			a = 23;
			break;
		case 25:
			a = 2;
			break;
		case 26:
			a = 17;
			break;
		case 27:
			a = 1;
			break;
		case 28:
			a = 39;
			break;
		case 29:
			a = 56;
			break;
		case 30:
			a = 6;
			break;
		case 31:
			a = 44;
			break;
		case 32:
			a = 42;
			break;
		case 33:
			a = 33;
			break;
		case 34:
			a = 58;
			break;
		case 35:
			a = 8;
			break;
		case 36:
			a = 0;
			break;
		case 37:
			a = 29;
			break;
		case 38:
			a = 12;
			break;
		case 39:
			a = 35;
			break;
		case 40:
			a = 38;
			break;
		case 41:
			a = 53;
			break;
		case 42:
			a = 51;
			break;
		case 43:
			a = 5;
			break;
		case 44:
			a = 20;
			break;
		case 45:
			a = 26;
			break;
		case 46:
			a = 31;
			break;
		case 47:
			a = 19;
			break;
		case 48:
			a = 62;
			break;
		case 49:
			a = 11;
			break;
		case 50:
			a = 22;
			break;
		case 51:
			a = 63;
			break;
		case 52:
			a = 60;
			break;
		case 53:
			a = 52;
			break;
		case 54:
			a = 40;
			break;
		case 55:
			a = 27;
			break;
		case 56:
			a = 61;
			break;
		case 57:
			a = 21;
			break;
		case 58:
			a = 16;
			break;
		case 59:
			a = 41;
			break;
		case 60:
			a = 37;
			break;
		case 61:
			a = 13;
			break;
		case 62:
			a = 3;
			break;
		default:
			a = 45;
			break;
		}
		// Splits bits 0–41 into six 7-bit groups, highest first (shift 35 for i = 0 down to 0 for
		// i = 5), and subtracts a modulo 128; for example a group of 3 with a = 5 gives -2, which
		// wraps to 126.
		for (int i = 0; i < 6; i++) {
			int b = (int) ((key >>> (7 * (5 - i))) & 0x7f);
			if ((b -= a) < 0) {
				b += 128;
			}
			_k[i] = (byte) b;
		}
		char[] c = ((String) h).toCharArray();
		// XORs each character with the key bytes in a repeating cycle of six; a zero key byte
		// stops the loop and leaves the remaining characters unchanged.
		for (int i = 0; i < c.length; i++) {
			int _i = _k[i % _k.length];
			if (_i == 0) {
				break;
			}
			c[i] ^= _i;
		}
		// cache[k] still holds the original String, which is how the resolve methods recognise
		// that the slot has not been turned into a member yet.
		names[k] = new String(c);
		return k;
	}

	public CallLinker2() {
		super(Constants.DEFAULT_LINK);
		// The same key pair goes to one of two decoders depending on whether
		// Config3.getCachedValue() is at least 23; the decoded name then selects the static field
		// handed to staticFieldLink.
		final String field = (Config3.getCachedValue() >= 23) ? decodeStringA(8473,
				306650442873704L) : decodeStringB(8474, 306650442873704L);
		delegate = staticFieldLink(field, true, Constants.DEFAULT_LINK);
	}

	public Object fetch() {
		// Passes no receiver object to the accessor.
		return delegate.getObject(null);
	}

	public static void setLabel(String label) {
		CallLinker2.label = label;
	}

	private static void initNames() {
		// Slots 0, 2, 3 and 4 hold String entries and so count as unresolved; slot 1 is resolved
		// from the start with int.class and its name already set, so slotOf returns early for it.
		cache[0] = "";
		cache[1] = int.class;
		names[1] = "java/lang/Integer";
		cache[2] = "";
		cache[3] = "";
		cache[4] = "";

	}

	private static Class resolveClass(long key) {
		int k = slotOf(key);
		Object h = cache[k];
		Class r = null;
		try {
			if (h instanceof String) {
				// First use loads the class by its decoded name and replaces the String entry, so
				// later calls with the same key return the cached Class; a loading failure becomes
				// a RuntimeException carrying only the exception text.
				cache[k] = (r = Class.forName(names[k]));
				return r;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		r = (Class) h;
		return r;
	}

	private static Field resolveField(long key) {
		int k = slotOf(key);
		Object h = cache[k];
		if (h instanceof String) {
			// Entry layout: owner class key, field name, field type key, separated by '\b'.
			String c = names[k];
			int _i = c.indexOf(8);
			// Class keys are stored as base-36 text and resolved recursively through their own
			// slots.
			Class dc = resolveClass(Long.parseLong((c.substring(0, _i)), 36));
			int _i_ = _i + 1;
			_i = c.indexOf(8, _i_);
			String fn = c.substring(_i_, _i);
			Class fc = resolveClass(Long.parseLong(c.substring(_i + 1), 36));
			Class tmpc = dc;
			// Search order per class: its declared fields, then each direct interface and its
			// superinterfaces depth-first, then the superclass; the first match is cached.
			// Reaching java.lang.Object without a match throws, and a null superclass falls back
			// to the class under a fixed key so the walk can still end at that check.
			while (true) {
				Field f = findDeclaredField(tmpc, fn, fc);
				if (f != null) {
					cache[k] = f;
					return f;
				}
				Class[] infas = tmpc.getInterfaces();
				if (infas != null) {
					for (int i = 0; i < infas.length; i++) {
						if ((f = findDeclaredFieldInHierarchy(infas[i], fn, fc)) != null) {
							cache[k] = f;
							return f;
						}
					}
				}
				if (tmpc.getName().equals("java.lang.Object")) {
					StringBuffer s = new StringBuffer();
					s.append("NoSuchFieldException in ").append(dc.getName()).append(' ').append(fc.getName()).append(' ')
							.append(fn);
					throw new RuntimeException(s.toString());
				}
				tmpc = tmpc.getSuperclass();
				if (tmpc == null) {
					tmpc = resolveClass(250437846852994L);
				}
			}
		}
		return (Field) h;
	}

	/**
	 * Matches on exact name and identical field type (==), so a field whose type is only a subtype
	 * or supertype of fc is not found.
	 */
	private static Field findDeclaredField(Class c, String fn, Class fc) {
		Field[] f = c.getDeclaredFields();
		for (int i = 0; i < f.length; i++) {
			if ((f[i].getName().equals(fn)) && (f[i].getType() == fc)) {
				return f[i];
			}
		}
		return null;
	}

	/**
	 * Depth-first through superinterfaces; the first declaration found wins.
	 */
	private static Field findDeclaredFieldInHierarchy(Class c, String fn, Class fc) {
		Field r = findDeclaredField(c, fn, fc);
		if (r != null) {
			return r;
		}
		Class[] infas = c.getInterfaces();
		if (infas != null) {
			for (int i = 0; i < infas.length; i++) {
				if ((r = findDeclaredFieldInHierarchy(infas[i], fn, fc)) != null) {
					return r;
				}
			}
		}
		return null;
	}

	private static Method resolveMethod(long key) {
		int k = slotOf(key);
		Object h = cache[k];
		if (h instanceof String) {
			// Entry layout: owner class key, method name, parameter type keys, return type key, separated by '\b'.
			String c = names[k];
			int _i = c.indexOf(8);
			Class dc = resolveClass(Long.parseLong((c.substring(0, _i)), 36));
			int _i_ = _i + 1;
			_i = c.indexOf(8, _i_);
			String fn = c.substring(_i_, _i);
			// Counts the '\b'-terminated type keys after the name, so the entry needs a trailing
			// separator after the return key: with one parameter and a return type p ends at 2, pa
			// gets length 1, and the last parsed key becomes rc.
			int p = -1;
			do {
				p++;
				_i++;
			} while ((_i = c.indexOf(8, _i)) > -1);
			Class[] pa = new Class[p - 1];
			int _i__ = _i_ + fn.length() + 1;
			Class rc = null;
			for (int j = 0; j < p; j++) {
				_i = c.indexOf(8, _i__);
				rc = resolveClass(Long.parseLong((c.substring(_i__, _i)), 36));
				if (j < (p - 1)) {
					pa[j] = rc;
				}
				_i__ = _i + 1;
			}
			p = p - 1;
			// First pass walks only the superclass chain's declared methods; interfaces are
			// checked in the second pass, so a class method always wins over an interface
			// declaration with the same signature.
			Class tmpc = dc;
			while (true) {
				Method fl;
				if ((fl = findDeclaredMethod(tmpc, fn, rc, p, pa)) != null) {
					cache[k] = fl;
					return fl;
				}
				if (tmpc.getName().equals("java.lang.Object")) {
					break;
				}
				tmpc = tmpc.getSuperclass();
				if (tmpc == null) {
					resolveClass(250437846852994L);
					break;
				}
			}
			// Second pass tries the interfaces of dc and of each superclass in turn, depth-first;
			// a null superclass continues from the class under the fixed key until
			// java.lang.Object stops the loop.
			tmpc = dc;
			while (true) {
				Class[] infas;
				if ((infas = tmpc.getInterfaces()) != null) {
					for (int i = 0; i < infas.length; i++) {
						Method fl;
						if ((fl = findMethodInHierarchy(infas[i], fn, rc, p, pa)) != null) {
							cache[k] = fl;
							return fl;
						}
					}
				}
				if (tmpc.getName().equals("java.lang.Object")) {
					break;
				}
				tmpc = tmpc.getSuperclass();
				if (tmpc == null) {
					tmpc = resolveClass(250437846852994L);
				}
			}

			// Lists return type, name and parameter types in the message so an unresolved entry
			// can be identified.
			StringBuffer s = new StringBuffer();
			s.append("NoSuchMethodException in ").append(dc.getName()).append(' ').append(rc.getName()).append(' ')
					.append(fn).append('(');
			for (int j = 0; j < p; j++) {
				s.append(pa[j].getName());
				if ((j + 1) < p) {
					s.append(", ");
				}
			}
			s.append(')');
			throw new RuntimeException(s.toString());
		}
		return (Method) h;
	}

	/**
	 * A candidate must match name, identical return type, parameter count and each parameter type
	 * by identity; the labelled continue skips to the next method on the first differing
	 * parameter.
	 */
	private static Method findDeclaredMethod(Class c, String fn, Class rc, int p, Class[] pa) {
		Method fl[] = c.getDeclaredMethods();
		l: for (int i = 0; i < fl.length; i++) {
			if ((!fl[i].getName().equals(fn)) || (fl[i].getReturnType() != rc)) {
				continue;
			}
			Class[] pa_ = fl[i].getParameterTypes();
			if (pa_.length == p) {
				for (int j = 0; j < p; j++) {
					if (pa_[j] != pa[j]) {
						continue l;
					}
				}
				return fl[i];
			}
		}
		return null;
	}

	private static Method findMethodInHierarchy(Class c, String fn, Class rc, int p, Class[] pa) {
		Method r = findDeclaredMethod(c, fn, rc, p, pa);
		if (r != null) {
			return r;
		}
		Class[] infas = c.getInterfaces();
		if (infas != null) {
			for (int i = 0; i < infas.length; i++) {
				if ((r = findMethodInHierarchy(infas[i], fn, rc, p, pa)) != null) {
					return r;
				}
			}
		}
		return null;
	}

	private static Object invokeLinked(MethodHandles.Lookup caller, MutableCallSite callSite, String n, MethodType mt,
			Object[] a) {
		try {
			// Every linked call site passes its member key as the last argument, boxed to Long by
			// the collector.
			MethodHandle r = resolveHandle(caller, callSite, n, mt,
					(Long) (a[a.length - 1]));
			// Installing the resolved handle means later calls go straight to the member instead
			// of back through this method.
			callSite.setTarget(MethodHandles.explicitCastArguments(r, mt));
			// Spreads the packed arguments again, including the trailing key that resolveHandle's
			// dropArguments discards.
			return (r.asSpreader(Object[].class, a.length).invoke(a));
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	// The first character of the name selects the kind of member access.
	private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite callSite, String n,
			MethodType mt, long key) {
		char c = n.charAt(0);
		MethodHandle h;
		Field f = null;
		Method m = null;
		try {
			if ((c == 'm') || (c == 'o') || (c == '\u00ea') || (c == 'x')) {
				f = resolveField(key);
				Class dc = f.getDeclaringClass();
				String fn = f.getName();
				Class fc = f.getType();
				if (c == 'm') {
					h = caller.findGetter(dc, fn, fc);
				} else if (c == 'o') {
					h = caller.findSetter(dc, fn, fc);
				} else if (c == '\u00ea') {
					h = caller.findStaticGetter(dc, fn, fc);
				} else {
					h = caller.findStaticSetter(dc, fn, fc);
				}
			} else {
				m = resolveMethod(key);
				Class dc = m.getDeclaringClass();
				String fn = m.getName();
				MethodType fmt = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
				if (c == 'V') {
					h = caller.findVirtual(dc, fn, fmt);
				} else if (c == '\u00c9') {
					h = caller.findStatic(dc, fn, fmt);
				} else {
					h = caller.findSpecial(dc, fn, fmt, dc);
				}
			}
			// Adds an ignored trailing long so the handle's arity matches the call site: a getter
			// (Owner)T becomes (Owner, long)T for a site typed (Object, long)Object, and
			// explicitCastArguments in invokeLinked converts the remaining types.
			h = MethodHandles.dropArguments(h, mt.parameterCount() - 1, long.class);
		} catch (Exception e) {
			StringBuilder b = new StringBuilder();
			b.append(e.getClass().getName()).append(" : ")
					.append((f != null) ? f.toString() : ((m != null) ? m.toString() : " null ")).append(" : ")
					.append(e.toString());
			// Only the message is kept; the original exception is not attached as the cause.
			throw new RuntimeException(b.toString());
		}
		return h;
	}

	/**
	 * The unchecked cast to T lets any Throwable, including checked ones, propagate unchanged; the
	 * RuntimeException return type lets callers write throw at the call.
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
		throw (T) t;
	}

	/**
	 * Holds one lazily computed value or the LinkageError from computing it, so a failed lookup is
	 * rethrown on each use instead of retried. Cells: 0 bootstrapHandle, 1 decodeStringA's site, 2
	 * stringSiteHandle, 3 decodeStringB's site.
	 */
	private static final class LinkageCell {
		static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(4);

		final Object value;
		final LinkageError error;

		LinkageCell(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static LinkageCell keep(final int cell, final Object value, final LinkageError error) {
			// compareAndSet keeps only the first cell stored; a thread that loses the race gets
			// the winner's cell from the following get.
			cells.compareAndSet(cell, null, new LinkageCell(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Runs the bootstrap with (lookup, name, type) and requires a CallSite whose target type
		 * equals the requested MethodType in arguments[2]; Errors pass through, anything else
		 * becomes a BootstrapMethodError.
		 */
		static Object site(final MethodHandle bootstrap, final Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * The bootstrap must take at least two parameters with a Lookup first; its result is
		 * passed through identity on the class in arguments[2], which checks it against that type.
		 */
		static Object constant(final MethodHandle bootstrap, final Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Converts a reflective failure into the matching LinkageError, or returns its cause if
		 * that is already one; other exceptions map to IncompatibleClassChangeError.
		 */
		static LinkageError failure(final ReflectiveOperationException error) {
			if (error.getCause() instanceof LinkageError) {
				return (LinkageError) error.getCause();
			}
			LinkageError failure = new IncompatibleClassChangeError(error.getMessage());
			if (error instanceof IllegalAccessException) {
				failure = new IllegalAccessError(error.getMessage());
			}
			if (error instanceof NoSuchMethodException) {
				failure = new NoSuchMethodError(error.getMessage());
			}
			if (error instanceof NoSuchFieldException) {
				failure = new NoSuchFieldError(error.getMessage());
			}
			failure.initCause(error.getCause() != null ? error.getCause() : error);
			return failure;
		}

		static <T extends Throwable> RuntimeException pass(final Throwable error) throws T {
			throw (T) error;
		}
	}

	private static MethodHandle stringSiteHandle() {
		// Looks up the string-site bootstrap on this class once and caches the handle or the
		// failure in cell 2.
		LinkageCell cell = LinkageCell.cells.get(2);
		if (cell == null) {
			try {
				final Class<?> owner = CallLinker2.class;
				final MethodHandles.Lookup lookup = MethodHandles.lookup();
				final String name = "";
				final MethodType type = siteBootstrapType();
				final MethodHandle bootstrap = lookup.findStatic(owner, name, type);
				cell = LinkageCell.keep(2, bootstrap, null);
			} catch (final ReflectiveOperationException error) {
				cell = LinkageCell.keep(2, null, LinkageCell.failure(error));
			} catch (final LinkageError error) {
				cell = LinkageCell.keep(2, null, error);
			}
		}
		return (MethodHandle) cell.get();
	}

	private static MethodType siteBootstrapType() {
		final Class<?>[] argumentTypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
		final Class<?> returnType = CallSite.class;
		final MethodType type = MethodType.methodType(returnType, argumentTypes);
		return type;
	}

	private static MethodType bootstrapType() {
		final Class<?>[] argumentTypes = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
		final Class<?> returnType = Object.class;
		final MethodType type = MethodType.methodType(returnType, argumentTypes);
		return type;
	}

	/**
	 * Same caching as stringSiteHandle, using cell 0 and the (Lookup, MutableCallSite, String,
	 * MethodType, Object[])Object type used by linkCallSite.
	 */
	private static MethodHandle bootstrapHandle() {
		LinkageCell cell = LinkageCell.cells.get(0);
		if (cell == null) {
			try {
				final Class<?> owner = CallLinker2.class;
				final MethodHandles.Lookup lookup = MethodHandles.lookup();
				final String name = "";
				final MethodType type = bootstrapType();
				final MethodHandle bootstrap = lookup.findStatic(owner, name, type);
				cell = LinkageCell.keep(0, bootstrap, null);
			} catch (final ReflectiveOperationException error) {
				cell = LinkageCell.keep(0, null, LinkageCell.failure(error));
			} catch (final LinkageError error) {
				cell = LinkageCell.keep(0, null, error);
			}
		}
		return (MethodHandle) cell.get();
	}

	private static MethodType stringDecodeType() {
		final Class<?>[] argumentTypes = {int.class, long.class};
		final Class<?> returnType = String.class;
		final MethodType type = MethodType.methodType(returnType, argumentTypes);
		return type;
	}

	private static String decodeStringA(final int keyIndex, final long clusterRef) {
		LinkageCell cell = LinkageCell.cells.get(1);
		if (cell == null) {
			try {
				final MethodHandle bootstrap = stringSiteHandle();
				final MethodHandles.Lookup lookup = MethodHandles.lookup();
				final String name = "";
				final MethodType type = stringDecodeType();
				// A LinkageError from stringSiteHandle or site is cached in cell 1 and rethrown by
				// cell.get below.
				final Object site = LinkageCell.site(bootstrap, lookup, name, type);
				cell = LinkageCell.keep(1, site, null);
			} catch (final LinkageError error) {
				cell = LinkageCell.keep(1, null, error);
			}
		}
		try {
			// invokeExact needs the (int, long)String shape exactly, which the String cast and
			// primitive arguments provide; exceptions from the target are rethrown unchanged.
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(keyIndex, clusterRef);
		} catch (final Throwable error) {
			throw LinkageCell.pass(error);
		}
	}

	/**
	 * Works like decodeStringA but keeps its own call site in cell 3, so the two decoders link
	 * independently.
	 */
	private static String decodeStringB(final int keyIndex, final long clusterRef) {
		LinkageCell cell = LinkageCell.cells.get(3);
		if (cell == null) {
			try {
				final MethodHandle bootstrap = stringSiteHandle();
				final MethodHandles.Lookup lookup = MethodHandles.lookup();
				final String name = "";
				final MethodType type = stringDecodeType();
				final Object site = LinkageCell.site(bootstrap, lookup, name, type);
				cell = LinkageCell.keep(3, site, null);
			} catch (final LinkageError error) {
				cell = LinkageCell.keep(3, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(keyIndex, clusterRef);
		} catch (final Throwable error) {
			throw LinkageCell.pass(error);
		}
	}

}
