/*
 * Links dynamic call sites and reads two fields reflectively, using member specs kept as masked
 * strings in numbered slots. A long key picks a slot and a mask. prepareString unmasks the slot's
 * text once; resolveClass, resolveField and resolveMethod then parse it into a Class, Field or
 * Method and cache that object back in the resolved array. createCallSite installs a first target
 * that routes the initial call to a linking handle, and invokeLinked builds the real member handle
 * with resolveHandle and swaps it into the site. LinkCell memoizes bootstrap handles, call sites
 * and any linkage error across threads.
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

public class CallSiteLinker16 extends BaseLinker {
	/**
	 * Per-slot cache shared by all resolvers: a String entry marks a slot still unresolved and
	 * holds its masked text, and any other entry is the Class, Field or Method already resolved
	 * for it.
	 */
	private static final Object[] resolved = new Object[5];
	/**
	 * Unmasked spec text per slot, filled lazily by prepareString; null means not yet unmasked.
	 */
	private static final String[] strings = new String[5];
	/**
	 * Built on each construction, after the superclass constructor returns. The name comes from
	 * the call site linked once in LinkCell slot 0, and the accessor is typed to read a byte
	 * array.
	 */
	private FieldAccessor byteEncoder = fieldLinkTyped(decodeEncoderKey(4284, 333380803820415L),
			true, byte[].class);
	/**
	 * Same scheme as byteEncoder, but the name comes from the site in LinkCell slot 2 and the
	 * accessor reads an int.
	 */
	private FieldAccessor hasher = fieldLinkTyped(decodeHasherKey(4285, 333380803820415L), true,
			int.class);
	static {
		// Runs after both arrays above are allocated, because static initializers run in
		// declaration order.
		initStrings();
	}

	// Spec layout: owner class key, field name and field type key, separated by '\b'.
	private static Field resolveField(long p) {
		// A non-String entry is a Field cached by an earlier call and is returned at once, so the
		// parse below normally runs once per slot.
		int s = prepareString(p);
		Object y = resolved[s];
		if (!(y instanceof String))
			return (Field) y;
		String x = strings[s];
		int sep = x.indexOf('\b');
		// Class keys are base-36 numbers inside the spec, each fed back through resolveClass. The
		// field name runs to the second separator and the type key runs to the end of the text, so
		// no separator follows it, unlike method specs.
		Class<?> c = resolveClass(Long.parseLong(x.substring(0, sep), 36));
		sep++;
		int end = x.indexOf('\b', sep);
		String b = x.substring(sep, end);
		Class<?> cc = resolveClass(Long.parseLong(x.substring(++end), 36));
		Class<?> start = c;
		// Search order per class: fields declared on it, then its interfaces depth-first, then its
		// superclass. The type must match exactly, so a field of a subtype or boxed type is not
		// found.
		while (true) {
			Field f = findDeclaredField(c, b, cc);
			if (f != null) {
				resolved[s] = f;
				return f;
			}
			Class<?>[] interfaces = c.getInterfaces();
			if (interfaces != null) {
				for (int i = 0; i < interfaces.length; i++) {
					Field f1 = findFieldInHierarchy(interfaces[i], b, cc);
					if (f1 != null) {
						resolved[s] = f1;
						return f1;
					}
				}
			}
			// Reaching Object without a match ends the walk with a RuntimeException naming the
			// start class, the wanted type and the name.
			if (c.getName().equals("java.lang.Object")) {
				StringBuffer mt = new StringBuffer();
				mt.append("NoSuchFieldException in ").append(start.getName())
						.append(' ').append(cc.getName()).append(' ').append(b);
				throw new RuntimeException(mt.toString());
			}
			c = c.getSuperclass();
			// getSuperclass returns null for interfaces and primitive types, so the walk continues
			// from a class resolved by a fixed key instead of stopping.
			if (c == null)
				c = resolveClass(269926302552446L);
		}
	}

	private static void initStrings() {
		// Slots holding a String start unresolved. Slot 1 is filled ahead with int.class because
		// Class.forName cannot load primitive types, and its text is set too so prepareString
		// leaves it alone.
		resolved[0] = "";
		resolved[1] = int.class;
		strings[1] = /* index 1 */"java/lang/Integer";
		resolved[2] = "";
		resolved[3] = "";
		resolved[4] = "";
	}

	/**
	 * Matches name and exact type among fields declared by c only; inherited fields are left to
	 * the callers' walks. Returns null when none match.
	 */
	private static Field findDeclaredField(Class<?> c, String name, Class<?> type) {
		for (Field f : c.getDeclaredFields()) {
			if (f.getName().equals(name)) {
				if (f.getType() == type) {
					return f;
				}
			}
		}
		return null;
	}

	public byte[] encode(Object param) {
		// Delegates to the byte-array accessor linked at construction.
		return byteEncoder.getByteArray(param);
	}

	private static Method findDeclaredMethod(Class<?> c, String name, Class<?> returnType,
			int count, Class<?>[] params) {
		// Needs exact equality of name, return type and each parameter type. count must not exceed
		// params.length, or the loop reads past the array.
		for (Method method : c.getDeclaredMethods()) {
			if (method.getName().equals(name)) {
				if (method.getReturnType() == returnType) {
					Class<?>[] types = method.getParameterTypes();
					if (types.length == count) {
						boolean matches = true;
						for (int i = 0; i < count; i++) {
							if (types[i] != params[i]) {
								matches = false;
								break;
							}
						}
						if (matches)
							return method;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Runs on the first call through a site made by createCallSite. The last element of args must
	 * be the Long key. The handle built for it is cast to the site's type and installed, so later
	 * calls skip this method. This call is then completed by spreading all args, key included,
	 * into the new handle.
	 */
	private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite ctSite,
			String s, MethodType mt, Object[] args) {
		try {
			MethodHandle r = resolveHandle(lookup, ctSite, s, mt,
					(Long) args[args.length - 1]);
			ctSite.setTarget(MethodHandles.explicitCastArguments(r, mt));
			return r.asSpreader(Object[].class, args.length).invoke(args);
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Depth-first over c and its superinterfaces; the first match in getInterfaces order wins.
	 */
	private static Field findFieldInHierarchy(Class<?> c, String name, Class<?> type) {
		Field field = findDeclaredField(c, name, type);
		if (field != null)
			return field;
		Class<?>[] interfaces = c.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; ++i) {
				Field found = findFieldInHierarchy(interfaces[i], name, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Same depth-first walk as findFieldInHierarchy, matching methods by name, return type and
	 * parameter types.
	 */
	private static Method findMethodInHierarchy(Class<?> c, String name,
			Class<?> returnType, int count, Class<?>[] params) {
		Method method = findDeclaredMethod(c, name, returnType, count, params);
		if (method != null)
			return method;
		Class<?>[] interfaces = c.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; ++i) {
				Method found = findMethodInHierarchy(interfaces[i], name, returnType, count, params);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	// The first character of the call name selects the kind of member handle.
	private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site,
			String s, MethodType mt, long p) {
		char kind = s.charAt(0);
		MethodHandle mh;
		Field f = null;
		Method m = null;
		try {
			switch (+kind) {
			case '\u00fe':
			case 'Y':
			case '\u00c3':
			case 'V':
				f = resolveField(p);
				Class<?> c = f.getDeclaringClass();
				String b = f.getName();
				Class<?> t = f.getType();
				if (kind == 'V') {
					mh = lookup.findGetter(c, b, t);
				} else if (kind == 'Y') {
					mh = lookup.findSetter(c, b, t);
				} else if (kind == '\u00c3') {
					mh = lookup.findStaticGetter(c, b, t);
				} else
					mh = lookup.findStaticSetter(c, b, t);
				break;
			default:
				m = resolveMethod(p);
				c = m.getDeclaringClass();
				b = m.getName();
				MethodType st = MethodType.methodType(m.getReturnType(),
						m.getParameterTypes());
				if (kind == 0x00df) {
					mh = lookup.findVirtual(c, b, st);
				} else if (kind == 'R') {
					mh = lookup.findStatic(c, b, st);
				} else
					mh = lookup.findSpecial(c, b, st, c);
				break;
			}
			// The key is the site's last parameter, a long, and the member handle never takes it,
			// so it is dropped at that position. Example: a getter takes one receiver; with site
			// type (Object,long) the count is 2 and the long is dropped at index 1.
			return MethodHandles.dropArguments(mh, mt.parameterCount() - 1,
					long.class);
		} catch (Exception e) {
			// Exception also covers the RuntimeException thrown by resolveField or resolveMethod,
			// so those arrive rewrapped; f and m are still null then, and the message shows " null
			// ".
			StringBuilder sb = new StringBuilder();
			sb.append(e.getClass().getName())
					.append(" : ")
					.append(f != null ? f.toString() : m != null ? m.toString()
							: " null ").append(" : ").append(e.toString());
			throw new RuntimeException(sb.toString());
		}
	}

	// Spec layout: owner class key, method name, parameter type keys and return type key, separated by '\b'.
	private static Method resolveMethod(long p) {
		// Same caching as resolveField: a non-String slot entry is the Method already found.
		int s = prepareString(p);
		Object z = resolved[s];
		if (!(z instanceof String))
			return (Method) z;
		String spec = strings[s];
		int sep = spec.indexOf('\b');
		Class<?> owner = resolveClass(Long.parseLong(spec.substring(0, sep), 36));
		sep++;
		int end = spec.indexOf('\b', sep);
		String name = spec.substring(sep, end);
		// Counts separators from the one after the name onward, so count equals the number of type
		// keys when each key, the last included, ends in '\b'. Example: tail "A\bB\bR\b" gives
		// four separators from end, count 3, two parameter types and return type R.
		int count = -1;
		int pos = end;
		do {
			count++;
			pos++;
		} while ((pos = spec.indexOf('\b', pos)) > -1);
		Class<?>[] paramTypes = new Class<?>[count - 1];
		Class<?> returnType = null;
		end = end + 1;
		// Each key is parsed up to its terminating separator; the first count-1 become parameters
		// and the last stays in returnType.
		for (int t = 0; t < count; t++) {
			int next = spec.indexOf('\b', end);
			returnType = resolveClass(Long.parseLong(spec.substring(end, next), 36));
			if (t < count - 1)
				paramTypes[t] = returnType;
			end = next + 1;
		}
		// First pass walks declared methods of the owner and each superclass up to Object.
		Class<?> current = owner;
		do {
			Method w = findDeclaredMethod(current, name, returnType, count - 1, paramTypes);
			if (w != null) {
				resolved[s] = w;
				return w;
			}
			if (current.getName().equals("java.lang.Object"))
				break;
			if ((current = current.getSuperclass()) == null) {
				resolveClass(269926302552446L);
				break;
			}
		} while (true);
		// The second pass runs only when no class in the chain declares a match. It searches each
		// class's interfaces depth-first, so a class method always wins over an interface one.
		current = owner;
		do {
			Class<?>[] interfaces = current.getInterfaces();
			if (interfaces != null) {
				for (int i = 0; i < interfaces.length; ++i) {
					Method found = findMethodInHierarchy(interfaces[i], name, returnType, count - 1, paramTypes);
					if (found != null) {
						resolved[s] = found;
						return found;
					}
				}
			}
			if (current.getName().equals("java.lang.Object"))
				break;
			if ((current = current.getSuperclass()) == null)
				current = resolveClass(269926302552446L);
		} while (true);
		// No match in either pass: the message lists owner, return type, name and comma-separated
		// parameter types.
		StringBuffer sb = new StringBuffer();
		sb.append("NoSuchMethodException in ").append(owner.getName())
				.append(' ').append(returnType.getName()).append(' ').append(name)
				.append('(');
		int i = 0;
		while (i < count - 1) {
			sb.append(paramTypes[i].getName());
			if (++i < count - 1) {
				sb.append(", ");
			}
		}
		sb.append(')');
		throw new RuntimeException(sb.toString());
	}

	// Decodes the masked string of the slot named by the key once and caches it.
	private static int prepareString(long p) {
		// Every bit from 46 up forms the slot index, which must index into both arrays; bits 46
		// and 47 also feed the shift selector below.
		int s = (int) (p >>> 46);
		if (strings[s] != null)
			return s;
		Object y = resolved[s];
		if (!(y instanceof String))
			return s;
		int shift;
		// Bits 42-47 select one of 64 shift amounts from this fixed table; selector 63 takes the
		// default.
		switch ((int) (p >>> 42 & 63)) {
		case 0:
			shift = 63;
			break;
		case 1:
			shift = 50;
			break;
		case 2:
			shift = 36;
			break;
		case 3:
			shift = 59;
			break;
		case 4:
			shift = 16;
			break;
		case 5:
			shift = 57;
			break;
		case 6:
			shift = 38;
			break;
		case 7:
			shift = 8;
			break;
		case 8:
			shift = 35;
			break;
		case 9:
			shift = 43;
			break;
		case 10:
			shift = 44;
			break;
		case 11:
			shift = 58;
			break;
		case 12:
			shift = 48;
			break;
		case 13:
			shift = 60;
			break;
		case 14:
			shift = 30;
			break;
		case 15:
			shift = 3;
			break;
		case 16:
			shift = 55;
			break;
		case 17:
			shift = 13;
			break;
		case 18:
			shift = 28;
			break;
		case 19:
			shift = 27;
			break;
		case 20:
			shift = 31;
			break;
		case 21:
			shift = 52;
			break;
		case 22:
			shift = 20;
			break;
		case 23:
			shift = 18;
			break;
		case 24:
			shift = 49;
			break;
		case 25:
			shift = 1;
			break;
		case 26:
			shift = 42;
			break;
		case 27:
			shift = 34;
			break;
		case 28:
			shift = 15;
			break;
		case 29:
			shift = 0;
			break;
		case 30:
			shift = 32;
			break;
		case 31:
			shift = 2;
			break;
		case 32:
			shift = 41;
			break;
		case 33:
			shift = 23;
			break;
		case 34:
			shift = 37;
			break;
		case 35:
			shift = 12;
			break;
		case 36:
			shift = 56;
			break;
		case 37:
			shift = 7;
			break;
		case 38:
			shift = 19;
			break;
		case 39:
			shift = 51;
			break;
		case 40:
			shift = 26;
			break;
		case 41:
			shift = 29;
			break;
		case 42:
			shift = 33;
			break;
		case 43:
			shift = 6;
			break;
		case 44:
			shift = 46;
			break;
		case 45:
			shift = 53;
			break;
		case 46:
			shift = 4;
			break;
		case 47:
			shift = 62;
			break;
		case 48:
			shift = 14;
			break;
		case 49:
			shift = 39;
			break;
		case 50:
			shift = 10;
			break;
		case 51:
			shift = 22;
			break;
		case 52:
			shift = 25;
			break;
		case 53:
			shift = 9;
			break;
		case 54:
			shift = 54;
			break;
		case 55:
			shift = 5;
			break;
		case 56:
			shift = 61;
			break;
		case 57:
			shift = 45;
			break;
		case 58:
			shift = 21;
			break;
		case 59:
			shift = 17;
			break;
		case 60:
			shift = 47;
			break;
		case 61:
			shift = 11;
			break;
		case 62:
			shift = 24;
			break;
		default:
			shift = 40;
			break;
		}
		// The low 42 bits hold six 7-bit groups, most significant first, and each is reduced by
		// the shift modulo 128. Example: group 5 with shift 8 gives -3, then 125.
		int[] key = new int[6];
		for (int i = 0; i < 6; i++) {
			int v = (int) (p >>> 7 * (5 - i) & 127);
			v -= shift;
			if (v < 0)
				v += 128;
			key[i] = v;
		}
		// Chars are XORed with the six values in turn, cycling. A zero value stops the loop, so
		// that char and every later one stay as stored.
		char[] chars = ((String) y).toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int k = key[i % key.length];
			if (k == 0)
				break;
			chars[i] ^= k;
		}
		// The text is cached in strings while resolved keeps its String marker, so the resolve
		// methods can still tell the slot is unresolved.
		strings[s] = new String(chars);
		return s;
	}

	public CallSiteLinker16() {
		super(Constants.fs);
	}

	/**
	 * Its shape matches bootstrapType. The site's first target collects every call argument into
	 * an Object[], prepends lookup, the site, the call name and type, and passes them to the
	 * handle from bootstrapHandleAlt, whose signature is that of invokeLinked.
	 */
	private static CallSite createCallSite(MethodHandles.Lookup lookup, String s,
			MethodType mt) {
		MutableCallSite ctSite = new MutableCallSite(mt);
		try {
			MethodHandle mh = MethodHandles.insertArguments(
					bootstrapHandleAlt().asCollector(Object[].class,
							mt.parameterCount()), 0, lookup, ctSite, s, mt);
			// The cast adapts the collector's Object parameters and result to the exact site type,
			// which setTarget requires.
			mh = MethodHandles.explicitCastArguments(mh, mt);
			ctSite.setTarget(mh);
			return ctSite;
		} catch (Exception e) {
			throw new RuntimeException(new StringBuilder().append("")
					.append(" : ").append(s).append(" : ")
					.append(mt.toString()).toString(), e);
		}
	}

	/**
	 * Loads the class with Class.forName on first use and caches it. A failed load becomes a
	 * RuntimeException carrying only the message text.
	 */
	private static Class resolveClass(long p) {
		java.lang.Class q = null;
		int s = prepareString(p);
		Object y = resolved[s];
		try {
			if ((y instanceof String)) {
				resolved[s] = q = java.lang.Class
						.forName(strings[s]);
				return q;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		return (java.lang.Class) y;
	}

	public int hash(Object param) {
		return hasher.getInt(param);
	}

	/**
	 * The unchecked cast lets any Throwable leave without wrapping or a throws clause. The
	 * RuntimeException return type lets callers write throw rethrow(t), so the compiler sees the
	 * path end.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t)
			throws T {
		throw (T) t;
	}

	private static String decodeEncoderKey(int d, long l) {
		// Cell 0 holds this call site, linked on first use. A LinkageError is stored instead, so
		// every later call rethrows it.
		LinkCell linked = LinkCell.cells.get(0);
		if (linked == null)
			try {
				linked = LinkCell.keep(0,
						LinkCell.site(bootstrapHandle(),
								MethodHandles.lookup(), "",
								decodeStringType()), null);
			} catch (LinkageError e) {
				linked = LinkCell.keep(0, null, e);
			}
		try {
			// invokeExact needs the call's static type to be exactly (int,long)String, matching
			// decodeStringType; the cast and the int and long arguments supply it.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(d, l);
		} catch (Throwable thrown) {
			throw LinkCell.pass(thrown);
		}
	}

	private static MethodHandle bootstrapHandle() {
		// Cell 1 caches the bootstrap handle, a static method of this class with bootstrapType.
		// Reflective failures become LinkageErrors and are stored like any other.
		LinkCell s = LinkCell.cells.get(1);
		if (s == null)
			try {
				s = LinkCell.keep(
						1,
						MethodHandles.lookup().findStatic(
								CallSiteLinker16.class, "",
								bootstrapType()), null);
			} catch (ReflectiveOperationException e) {
				s = LinkCell.keep(1, null, LinkCell.failure(e));
			} catch (LinkageError e) {
				s = LinkCell.keep(1, null, e);
			}
		return (MethodHandle) s.get();
	}

	private static MethodType bootstrapType() {
		return MethodType.methodType(CallSite.class, new Class<?>[] {
				MethodHandles.Lookup.class, String.class, MethodType.class });
	}

	private static MethodType decodeStringType() {
		return MethodType.methodType(String.class, new Class<?>[] { int.class,
				long.class });
	}

	private static String decodeHasherKey(int d, long l) {
		// Same as decodeEncoderKey, but its call site lives in cell 2.
		LinkCell s = LinkCell.cells.get(2);
		if (s == null)
			try {
				s = LinkCell.keep(2,
						LinkCell.site(bootstrapHandle(),
								MethodHandles.lookup(), "",
								decodeStringType()), null);
			} catch (LinkageError e) {
				s = LinkCell.keep(2, null, e);
			}
		try {
			return (String) ((CallSite) s.get()).getTarget().invokeExact(d, l);
		} catch (Throwable thrown) {
			throw LinkCell.pass(thrown);
		}
	}

	private static MethodHandle bootstrapHandleAlt() {
		// Cell 3 caches the linking handle, a static method of this class with linkedType.
		LinkCell k = LinkCell.cells.get(3);
		if (k == null)
			try {
				k = LinkCell.keep(
						3,
						MethodHandles.lookup().findStatic(
								CallSiteLinker16.class, "", linkedType()),
						null);
			} catch (ReflectiveOperationException e) {
				k = LinkCell.keep(3, null, LinkCell.failure(e));
			} catch (LinkageError e) {
				k = LinkCell.keep(3, null, e);
			}
		return (MethodHandle) k.get();
	}

	private static MethodType linkedType() {
		return MethodType.methodType(Object.class, new Class<?>[] {
				MethodHandles.Lookup.class, MutableCallSite.class,
				String.class, MethodType.class, Object[].class });
	}

	/**
	 * Four write-once slots shared by all threads: 0 and 2 hold call sites, and 1 and 3 hold
	 * bootstrap handles.
	 */
	private static final class LinkCell {
		static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(
				4);
		private final Object value;
		private final LinkageError error;

		LinkCell(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static LinkCell keep(int slot, Object value, LinkageError error) {
			// compareAndSet installs the cell only while the slot is empty, so racing threads all
			// get back the first cell stored, success or error.
			cells.compareAndSet(slot, null, new LinkCell(value, error));
			return cells.get(slot);
		}

		Object get() {
			// A stored error is thrown again as the same instance on each call.
			if (error != null) {
				throw error;
			}
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				// The result must be a CallSite whose target type equals args[2], the requested
				// MethodType. Errors pass through, and other throwables become
				// BootstrapMethodError.
				Object site = bootstrap.invokeWithArguments(args);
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

		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				// The bootstrap must take at least two arguments with a Lookup first. Its result
				// is then passed through an identity handle on the Class in args[2], which
				// converts it to that type.
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) args[2]).invoke(
						bootstrap.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static LinkageError failure(ReflectiveOperationException e) {
			// A cause that is already a LinkageError is returned as is. Otherwise the exception
			// type picks IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
			// IncompatibleClassChangeError for the rest, and the new error's cause is the original
			// cause or, if none, the exception.
			if (e.getCause() instanceof LinkageError) {
				return (LinkageError) e.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(
					e.getMessage());
			if (e instanceof IllegalAccessException) {
				error = new IllegalAccessError(e.getMessage());
			}
			if (e instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(e.getMessage());
			}
			if (e instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(e.getMessage());
			}
			error.initCause(e.getCause() == null ? e : e.getCause());
			return error;
		}

		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			// Same unchecked rethrow as the outer rethrow method.
			throw (T) t;
		}
	}
}
