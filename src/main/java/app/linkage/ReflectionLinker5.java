/*
 * Resolves classes, methods and fields from long keys and links method-handle call sites to them.
 * A key picks one of five slots; decodeIndex turns the slot's stored string into a descriptor in
 * names, and resolveClass, resolveMethod and resolveField parse it, search the hierarchy and
 * replace the slot with the reflective object, so each slot is resolved once. A site built by
 * bootstrap sends its first call to a handler shaped like invokeLinked, which resolves a handle
 * from the trailing key and retargets the site. LinkageCell caches lazily made handles and sites,
 * or their LinkageError, in three atomic cells.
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
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ReflectionLinker5 {
	/**
	 * Each slot holds a stored string until resolution replaces it with the Class, Method or
	 * Field; slot 1 starts resolved.
	 */
	private static final Object[] resolved = new Object[5];
	/**
	 * Decoded descriptors per slot; a non-null entry means decodeIndex has nothing left to do.
	 */
	private static final String[] names = new String[5];
	/**
	 * Expiry times in the order schedule added them, read oldest first by purgeExpired.
	 */
	private static Queue<Long> expiries;

	static {
		initTable();
		expiries = new LinkedList<>();
	}

	private static HookException passThrough(HookException m) {
		return m;
	}

	private static Method resolveMethod(long l) {
		int idx = decodeIndex(l);

		Object o = resolved[idx];

		if (o instanceof String) {
			String s = names[idx];
			// The descriptor holds the owner's class key in base 36, the method name, then one
			// class key per parameter and finally the return type's key, each part ending with
			// char 8; for owner, name, A, B, R there are three separators after the name, so i is
			// 3, i2 is 2 (A, B) and c1 ends as R.
			int indexOf = s.indexOf(8);
			Class c = resolveClass(Long.parseLong(s.substring(0, indexOf), 36));
			indexOf++;
			int indexOf1 = s.indexOf(8, indexOf);
			String s1 = s.substring(indexOf, indexOf1);
			int i = -1;
			int i1 = indexOf1;
			do {
				i++;
				i1++;
				i1 = s.indexOf(8, i1);
			} while (i1 > -1);
			int i2;
			Class[] cs = new Class[i2 = i - 1];
			Class c1 = null;
			int i3 = indexOf1 + 1;

			// Parsing runs past the parameters so the last key lands in c1 as the return type.
			for (int i4 = 0; i4 < i; i4++) {
				indexOf = s.indexOf(8, i3);
				c1 = resolveClass(Long.parseLong(s.substring(i3, indexOf), 36));

				if (i4 < i2) {
					cs[i4] = c1;
				}

				i3 = indexOf + 1;
			}

			Class c2 = c;

			// First pass checks declared methods from the owner up to Object; a null superclass,
			// as for an interface owner, ends this pass.
			while (true) {
				Method method = findDeclaredMethod(c2, s1, c1, i2, cs);

				if (method != null) {
					resolved[idx] = method;
					return method;
				}

				if (c2.getName().equals("java.lang.Object")) {
					break;
				}

				c2 = c2.getSuperclass();

				if (c2 == null) {
					resolveClass(250828507321862L);
					break;
				}
			}

			// Second pass walks the same chain, searching each class's interfaces depth first.
			Class c3 = c;

			while (true) {
				Class[] interfaces = c3.getInterfaces();
				Method method;

				if (interfaces != null) {
					for (int i4 = 0; i4 < interfaces.length; i4++) {
						method = findInterfaceMethod(interfaces[i4], s1, c1, i2, cs);

						if (method != null) {
							resolved[idx] = method;
							return method;
						}
					}
				}

				if (c3.getName().equals("java.lang.Object")) {
					break;
				}

				c3 = c3.getSuperclass();

				if (c3 == null) {
					c3 = resolveClass(250828507321862L);
				}
			}

			// No match: the message lists owner, return type, name and parameter types.
			StringBuffer buffer = new StringBuffer();
			buffer.append("NoSuchMethodException in ").append(c.getName()).append(' ').append(c1.getName()).append(' ').append(s1).append('(');
			int i4 = 0;

			while (i4 < i2) {
				buffer.append(cs[i4].getName());
				if (++i4 < i2) {
					buffer.append(", ");
				}
			}

			buffer.append(')');
			throw new RuntimeException(buffer.toString());
		} else {
			return (Method)o;
		}
	}

	/**
	 * Checks the type's own fields, then recurses through its superinterfaces, returning the first
	 * match or null.
	 */
	private static Field findInterfaceField(Class c, String s, Class c1) {
		Field field = findDeclaredField(c, s, c1);
		if (field != null) {
			return field;
		}

		Class[] interfaces = c.getInterfaces();

		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				Field field1 = findInterfaceField(interfaces[i], s, c1);
				if (field1 != null) {
					return field1;
				}
			}
		}

		return null;
	}

	/**
	 * Name must be equal and the type identical, so a subtype or boxed type does not match.
	 */
	private static Field findDeclaredField(Class c, String s, Class c1) {
		Field[] fields = c.getDeclaredFields();

		for (Field field : fields) {
			if (field.getName().equals(s) && field.getType() == c1) {
				return field;
			}
		}

		return null;
	}

	public static void schedule() {
		expiries.add(System.currentTimeMillis() + 1000L);
	}

	/**
	 * The last argument is the Long key; the site is retargeted to the resolved handle so later
	 * calls skip resolution, and this call finishes by spreading the collected arguments into that
	 * handle, with any Throwable propagating unwrapped.
	 */
	private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite site, String s, MethodType type, Object[] os) {
		try {
			MethodHandle handle =
					resolveHandle(lookup, site, s, type, (Long)os[os.length - 1]);
			site.setTarget(MethodHandles.explicitCastArguments(handle, type));
			return handle.asSpreader(Object[].class, os.length).invoke(os);
		} catch (Throwable thrown) {
			throw rethrowUnchecked(thrown);
		}
	}

	/**
	 * The first char of s picks the operation: 235 virtual, 193 static, any other non-field char
	 * special; 229 getter, 84 setter, 70 static getter, 204 static setter.
	 */
	private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String s, MethodType type, long l) {
		char charAt = s.charAt(0);
		Object o = null;
		Field field = null;
		Method method = null;

		try {
			MethodHandle handle;

			if (charAt != 229 && charAt != 84 && charAt != 70 && charAt != 204) {
				method = resolveMethod(l);
				Class declaringClass = method.getDeclaringClass();
				String name = method.getName();
				MethodType type1 = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if (charAt == 235) {
					handle = lookup.findVirtual(declaringClass, name, type1);
				} else if (charAt == 193) {
					handle = lookup.findStatic(declaringClass, name, type1);
				} else {
					handle = lookup.findSpecial(declaringClass, name, type1, declaringClass);
				}
			} else {
				field = resolveField(l);
				Class declaringClass = field.getDeclaringClass();
				String name = field.getName();
				Class type1 = field.getType();
				if (charAt == 229) {
					handle = lookup.findGetter(declaringClass, name, type1);
				} else if (charAt == 84) {
					handle = lookup.findSetter(declaringClass, name, type1);
				} else if (charAt == 70) {
					handle = lookup.findStaticGetter(declaringClass, name, type1);
				} else {
					handle = lookup.findStaticSetter(declaringClass, name, type1);
				}
			}

			// Adds an ignored trailing long so the handle accepts the key every call site passes
			// last.
			return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
		} catch (Exception e) {
			StringBuilder builder = new StringBuilder();
			builder.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
			throw new RuntimeException(builder.toString());
		}
	}

	/**
	 * Negative inputs shift by 100 before the one-based suffix: -3 becomes 97 and appends 98,
	 * while 0 appends 1.
	 */
	public static String tagFor(int i) {
		if (i < 0)
			i += 100;

		return invokeTarget(1097, 349038150927354L) + (i + 1);
	}

	/**
	 * The initial target collects all arguments into an Object[] and prepends lookup, site, name
	 * and type to match collectorType.
	 */
	private static CallSite bootstrap(MethodHandles.Lookup lookup, String s, MethodType type) {
		MutableCallSite site = new MutableCallSite(type);

		try {
			site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(collectorHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, s, type), type));
			return site;
		} catch (Exception e) {
			throw new RuntimeException(String.valueOf("" + " : " + s + " : " + type.toString()), e);
		}
	}

	// Decodes the table entry selected by the top bits of the key and caches the result.
	private static int decodeIndex(long l) {
		// The top bits of the key give the slot; only 0 to 4 index the tables.
		int i = (int) (l >>> 46);

		if (names[i] != null) {
			return i;
		}

		Object o = resolved[i];

		if (!(o instanceof String)) {
			return i;
		}

		int i1 = 0;

		int i2;
		// Bits 42 to 47 select an offset from a fixed table of values 0 to 63.
		switch ((int)(l >>> 42 & 63L)) {
			case 0:
				i2 = 27;
				break;
			case 1:
				i2 = 36;
				break;
			case 2:
				i2 = 46;
				break;
			case 3:
				i2 = 49;
				break;
			case 4:
				i2 = 16;
				break;
			case 5:
				i2 = 57;
				break;
			case 6:
				i2 = 1;
				break;
			case 7:
				i2 = 25;
				break;
			case 8:
				i2 = 52;
				break;
			case 9:
				i2 = 3;
				break;
			case 10:
				i2 = 58;
				break;
			case 11:
				i2 = 24;
				break;
			case 12:
				i2 = 30;
				break;
			case 13:
				i2 = 2;
				break;
			case 14:
				i2 = 39;
				break;
			case 15:
				i2 = 18;
				break;
			case 16:
				i2 = 17;
				break;
			case 17:
				i2 = 62;
				break;
			case 18:
				i2 = 29;
				break;
			case 19:
				i2 = 15;
				break;
			case 20:
				i2 = 51;
				break;
			case 21:
				i2 = 4;
				break;
			case 22:
				i2 = 10;
				break;
			case 23:
				i2 = 37;
				break;
			case 24:
				i2 = 28;
				break;
			case 25:
				i2 = 34;
				break;
			case 26:
				i2 = 59;
				break;
			case 27:
				i2 = 42;
				break;
			case 28:
				i2 = 20;
				break;
			case 29:
				i2 = 48;
				break;
			case 30:
				i2 = 61;
				break;
			case 31:
				i2 = 8;
				break;
			case 32:
				i2 = 55;
				break;
			case 33:
				i2 = 13;
				break;
			case 34:
				i2 = 0;
				break;
			case 35:
				i2 = 43;
				break;
			case 36:
				i2 = 26;
				break;
			case 37:
				i2 = 60;
				break;
			case 38:
				i2 = 33;
				break;
			case 39:
				i2 = 19;
				break;
			case 40:
				i2 = 47;
				break;
			case 41:
				i2 = 44;
				break;
			case 42:
				i2 = 40;
				break;
			case 43:
				i2 = 56;
				break;
			case 44:
				i2 = 63;
				break;
			case 45:
				i2 = 35;
				break;
			case 46:
				i2 = 14;
				break;
			case 47:
				i2 = 38;
				break;
			case 48:
				i2 = 23;
				break;
			case 49:
				i2 = 22;
				break;
			case 50:
				i2 = 21;
				break;
			case 51:
				i2 = 9;
				break;
			case 52:
				i2 = 53;
				break;
			case 53:
				i2 = 11;
				break;
			case 54:
				i2 = 54;
				break;
			case 55:
				i2 = 5;
				break;
			case 56:
				i2 = 6;
				break;
			case 57:
				i2 = 45;
				break;
			case 58:
				i2 = 31;
				break;
			case 59:
				i2 = 12;
				break;
			case 60:
				i2 = 32;
				break;
			case 61:
				i2 = 7;
				break;
			case 62:
				i2 = 41;
				break;
			default:
				i2 = 50;
				break;
		}

		// Each of six 7-bit groups from the low 42 bits, highest first, minus the offset and
		// wrapped into 0 to 127, becomes a key value; a group of 5 with offset 27 gives 5 - 27 +
		// 128 = 106.
		int i3 = i2;
		int[] is = new int[6];

		for (int i4 = 0; i4 < 6; i4++) {
			int i5 = (int) (l >>> 7 * (5 - i4) & 127L) - i3;

			if (i5 < 0) {
				i5 += 128;
			}

			is[i4] = i5;
		}

		char[] cs = ((String) o).toCharArray();

		// XORs each char with the key values in turn, cycling every six chars, and stops at the
		// first zero key value, leaving the remaining chars as stored.
		for (int i4 = 0; i4 < cs.length; i4++) {
			int i5 = is[i4 % is.length];

			if (i5 == 0) {
				break;
			}

			cs[i4] ^= i5;
		}

		names[i] = new String(cs);
		return i;
	}

	/**
	 * Removes queued times earlier than now, stopping at the first that is not, so only an
	 * ascending queue is fully purged; returns the count left.
	 */
	public static int purgeExpired() {
		long currentTimeMillis = System.currentTimeMillis();

		while (true) {
			try {
				if (expiries.isEmpty() || expiries.peek() >= currentTimeMillis) {
					break;
				}

				expiries.remove();
			} catch (HookException e) {
				throw passThrough(e);
			}
		}

		return expiries.size();
	}

	/**
	 * Field descriptors are the owner's class key in base 36, the field name and the type's key,
	 * separated by char 8 with no trailing separator.
	 */
	private static Field resolveField(long l) {
		int idx = decodeIndex(l);

		Object o = resolved[idx];
		if (o instanceof String) {
			String s = names[idx];
			int indexOf = s.indexOf(8);
			Class c = resolveClass(Long.parseLong(s.substring(0, indexOf), 36));
			indexOf++;
			int indexOf1 = s.indexOf(8, indexOf);
			String s1 = s.substring(indexOf, indexOf1);
			indexOf1++;
			Class c1 = resolveClass(Long.parseLong(s.substring(indexOf1), 36));
			Class c2 = c;

			// Each class is checked for a declared field, then through its interfaces, before
			// moving to its superclass; reaching Object without a match throws.
			while (true) {
				Field field = findDeclaredField(c2, s1, c1);

				if (field != null) {
					resolved[idx] = field;
					return field;
				}

				Class[] interfaces = c2.getInterfaces();

				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; i++) {
						Field field1 = findInterfaceField(interfaces[i], s1, c1);

						if (field1 != null) {
							resolved[idx] = field1;
							return field1;
						}
					}
				}

				if (c2.getName().equals("java.lang.Object")) {
					StringBuffer buffer = new StringBuffer();
					buffer.append("NoSuchFieldException in ").append(c.getName()).append(' ').append(c1.getName()).append(' ').append(s1);
					throw new RuntimeException(buffer.toString());
				}

				c2 = c2.getSuperclass();

				if (c2 == null) {
					c2 = resolveClass(250828507321862L);
				}
			}
		}
		else  {
			return (Field)o;
		}
	}

	/**
	 * Needs the same name, identical return type and identical parameter types in order; the first
	 * match in getDeclaredMethods order wins.
	 */
	private static Method findDeclaredMethod(Class c, String s, Class c1, int i, Class[] cs) {
		Method[] methods = c.getDeclaredMethods();

		for (Method method : methods) {
			if (method.getName().equals(s) && method.getReturnType() == c1) {
				Class[] parameterTypes = method.getParameterTypes();

				if (parameterTypes.length == i) {
					int i1 = 0;

					while (true) {
						if (i1 >= i) {
							return method;
						}

						if (parameterTypes[i1] != cs[i1]) {
							break;
						}

						i1++;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Loads the decoded name with Class.forName and caches the class; a failure becomes a
	 * RuntimeException with only the original text.
	 */
	private static Class resolveClass(long l) {
		Object o = null;
		int idx = decodeIndex(l);

		Object o1 = resolved[idx];

		Class c;
		try {
			if (o1 instanceof String) {
				c = Class.forName(names[idx]);
				resolved[idx] = c;
				return c;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}

		c = (Class)o1;
		return c;
	}

	/**
	 * Depth first over the type and its superinterfaces, returning the first match or null.
	 */
	private static Method findInterfaceMethod(Class c, String s, Class c1, int i, Class[] cs) {
		Method method = findDeclaredMethod(c, s, c1, i, cs);

		if (method != null) {
			return method;
		}
		Class[] interfaces = c.getInterfaces();

		if (interfaces != null) {
			for (int i1 = 0; i1 < interfaces.length; i1++) {
				Method method1 = findInterfaceMethod(interfaces[i1], s, c1, i, cs);

				if (method1 != null) {
					return method1;
				}
			}
		}

		return null;
	}

	/**
	 * Slot 1 starts as int.class with its name preset, so decodeIndex and resolveClass return it
	 * at once; the other four slots start as strings awaiting decoding.
	 */
	private static void initTable() {
		Object[] b = resolved;
		b[0] = "";
		b[1] = int.class;
		names[1] = "java/lang/Integer";
		b[2] = "";
		b[3] = "";
		b[4] = "";
	}

	/**
	 * Throws any Throwable unwrapped through an unchecked generic cast; the return type only lets
	 * callers write throw before the call.
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Lazily links a site in cell 0 through bootstrapHandle and calls it with exact (int, long) to
	 * String types; a LinkageError while linking is cached and rethrown on every later call.
	 */
	private static String invokeTarget(int p0, long p1) {
		LinkageCell linked = LinkageCell.cells.get(0);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", returnType()), null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(0, null, error);
			}
		}

		try {
			return (String) ((CallSite)linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	/**
	 * Cell 1 keeps the handle or the converted lookup failure, so a failure is built once and
	 * repeated on later calls.
	 */
	private static MethodHandle bootstrapHandle() {
		LinkageCell linked = LinkageCell.cells.get(1);

		if (linked == null)
			try {
				linked =
						LinkageCell.keep(1,
								MethodHandles.lookup().findStatic(ReflectionLinker5.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
			} catch (LinkageError error) {
				linked = LinkageCell.keep(1, null, error);
			}

		return (MethodHandle)linked.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType returnType() {
		Class<?>[] parameters = {int.class, long.class};
		return MethodType.methodType(String.class, parameters);
	}

	private static MethodHandle collectorHandle() {
		LinkageCell linked = LinkageCell.cells.get(2);

		if (linked == null)
			try {
				linked =
						LinkageCell.keep(2,
								MethodHandles.lookup().findStatic(ReflectionLinker5.class, "", collectorType()), null);
			} catch (ReflectiveOperationException error) {
				linked = LinkageCell.keep(2, null, LinkageCell.failure(error));
			} catch (LinkageError error) {
				linked = LinkageCell.keep(2, null, error);
			}

		return (MethodHandle)linked.get();
	}

	private static MethodType collectorType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
		return MethodType.methodType(Object.class, parameters);
	}

	private static final class LinkageCell {
		/**
		 * Cells: 0 the linked site, 1 the bootstrap handle, 2 the collector handle.
		 */
		static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(3);
		final Object value;
		final LinkageError error;

		LinkageCell(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet lets only the first stored cell win; a thread that loses gets the winner's
		 * cell, so all callers share one result.
		 */
		static LinkageCell keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new LinkageCell(value, error));
			return (LinkageCell)cells.get(cell);
		}

		Object get() {
			if (this.error != null)
				throw this.error;
			return this.value;
		}

		/**
		 * Requires a CallSite whose target type equals arguments[2], the requested MethodType;
		 * Errors pass through, anything else becomes BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite))
					throw new ClassCastException();
				if (!((CallSite)made).getTarget().type().equals(arguments[2]))
					throw new WrongMethodTypeException();
				return made;
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2 ||
						bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Returns a LinkageError cause unchanged, else the LinkageError subtype matching the
		 * exception, defaulting to IncompatibleClassChangeError.
		 */
		static LinkageError failure(ReflectiveOperationException thrown) {
			if (thrown.getCause() instanceof LinkageError)
				return (LinkageError)thrown.getCause();
			LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException)
				error = new IllegalAccessError(thrown.getMessage());
			if (thrown instanceof NoSuchMethodException)
				error = new NoSuchMethodError(thrown.getMessage());
			if (thrown instanceof NoSuchFieldException)
				error = new NoSuchFieldError(thrown.getMessage());
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T)thrown;
		}
	}
}
