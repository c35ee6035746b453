/*
 * Links members lazily through call sites. bootstrap makes a MutableCallSite whose first target
 * collects the arguments and calls dispatch. dispatch turns the trailing long token into an entry,
 * decodes that entry's name, finds the Class, Method or Field by reflection through superclasses
 * and interfaces, builds a MethodHandle, installs it as the site target and runs the call.
 * resolved holds Strings until an entry is resolved, and decoded holds decoded text. CallLinkage
 * keeps each linked site or handle, or its linkage error, in one of four atomic cells so it is
 * built only once.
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

public class LinkedPropertyHolder extends BaseLink {
	// resolved classes, methods and fields; encoded names until first resolved
	private static final Object[] resolved = new Object[5];

	/**
	 * Linked in the constructor to a void method taking one float; applyFloat invokes it.
	 */
	private ReflectiveInvoker3 target;
	/**
	 * Linked at each instance creation to a void method with no parameters, whose name comes from
	 * the site in cell 0.
	 */
	public ReflectiveInvoker3 updater = methodLink(fieldNameSite(3995, 348017383706965L), false, Void.TYPE, new Class[0]);

	/**
	 * Shared static array exposed through getSlots and setSlots; the static block gives it one
	 * empty slot if it is still null.
	 */
	private static Component2[] slots;

	// decoded lookup strings, filled lazily by decodeEntry
	private static final String[] decoded = new String[5];

	static {
		// Must run before any resolve call, because decodeEntry and the resolvers check whether an
		// entry is still a String to tell unresolved entries from resolved ones.
		initEntries();
		if (getSlots() == null)
			setSlots(new Component2[1]);
	}

	/**
	 * Returns a String from the call site cached in cell 0, which is created on first use from
	 * stringBootstrap with type (int,long)String; a LinkageError from that creation is cached as
	 * well and is rethrown by get() on every later call.
	 */
	private static String fieldNameSite(int m, long T) {
		CallLinkage linkage = CallLinkage.cells.get(0);

		if (linkage == null) {
			try {
				Object site;

				site = CallLinkage
						.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType());

				linkage = CallLinkage.keep(0, site, null);
			} catch (LinkageError any) {
				linkage = CallLinkage.keep(0, null, any);
			}
		}

		try {
			MethodHandle handle = ((CallSite) linkage.get()).getTarget();

			// invokeExact needs exactly the (int,long)String type, which is why the arguments are
			// cast explicitly.
			return (String) handle.invokeExact((int) m, (long) T);
		} catch (Throwable really) {
			// pass rethrows any Throwable unchanged, checked ones included, without wrapping it.
			throw CallLinkage.pass(really);
		}
	}

	/**
	 * Returns the cached Method for a token, or parses the decoded entry. The entry's parts are
	 * separated by the char with code 8: first a base-36 owner class token, then the name, then
	 * base-36 class tokens. All of those tokens but the last are parameter types, and the last is
	 * the return type.
	 */
	private static Method resolveMethod(long U) {
		int offset = decodeEntry(U);
		String s;
		Class<?> O;
		Class<?> top;
		int v;
		Class<?> chain;
		Class<?>[] list;
		Class<?>[] bag;
		int rel;
		int end;
		int p;
		Object any = resolved[offset];

		if (any instanceof String) {
			s = decoded[offset];
			v = s.indexOf(8);

			O = cachedClassFromTokenB(Long.parseLong(s.substring(0, v), 36));

			rel = v + 1;

			end = s.indexOf(8, rel);

			String flip = s.substring(rel, end);

			p = end;

			v = -1;
			// Counts the separators after the name. For example, with two type tokens each
			// followed by char 8, v ends at 2 and bag gets room for one parameter.
			do {
				v++;
				p++;
			} while ((p = s.indexOf(8, p)) > -1);
			chain = null;
			bag = new Class[v - 1];

			p = end + 1;

			// parameter types first, the last class read is the return type
			for (rel = 0; rel < v; rel++) {
				end = s.indexOf(8, p);
				chain = cachedClassFromTokenB(Long.parseLong(s.substring(p, end), 36));

				if (rel < bag.length)
					bag[rel] = chain;
				p = end + 1;

			}
			// First pass: the owner's declared methods, then each superclass's, up to Object; a
			// match replaces the String entry so later calls skip the parsing.
			top = O;
			while (true) {
				Method found;
				if ((found = findDeclaredMethod(top, flip, chain, bag.length, bag)) != null) {
					resolved[offset] = found;

					return found;
				}

				if (top.getName().equals("java.lang.Object"))
					break;

				// A null superclass ends this pass after resolving the class entry for that token.
				if ((top = top.getSuperclass()) == null) {
					cachedClassFromTokenB(263797588732226L);
					break;
				}
			}

			// Second pass: the interfaces of the owner and of each superclass, searched
			// recursively through their superinterfaces.
			top = O;
			while (true) {
				if ((list = top.getInterfaces()) != null)
					for (rel = 0; rel < list.length; rel++) {
						Method hop;
						if ((hop = findMethodInHierarchy(list[rel], flip, chain, bag.length, bag)) != null) {
							resolved[offset] = hop;

							return hop;
						}
					}
				if (top.getName().equals("java.lang.Object"))
					break;
				top = top.getSuperclass();
				if (top == null)
					top = cachedClassFromTokenB(263797588732226L);
			}

			// Not found in either pass, so the message names the owner, return type, method name
			// and parameter types.
			StringBuffer buffer = new StringBuffer();

			buffer.append("NoSuchMethodException in ").append(O.getName()).append(' ')
					.append(chain.getName()).append(' ').append(flip).append('(');
			rel = 0;

			while (rel < bag.length) {
				buffer.append(bag[rel].getName());
				rel++;
				if (rel < bag.length)
					buffer.append(", ");
			}
			buffer.append(')');
			throw new RuntimeException(buffer.toString());
		} else {
			return (Method) any;
		}
	}

	/**
	 * Uses the same entry format with three parts: owner token, name and field-type token. At each
	 * class level it checks declared fields, then interfaces recursively, then moves to the
	 * superclass, and fails with a RuntimeException once Object has been checked.
	 */
	private static Field resolveField(long U) {
		Field F;
		int offset = decodeEntry(U);

		Object any = resolved[offset];

		if (any instanceof String) {
			String s = decoded[offset];

			int v = s.indexOf(8);
			Class<?> O = cachedClassFromTokenB(Long.parseLong(s.substring(0, v), 36));

			int rel = v + 1;
			v = s.indexOf(8, rel);
			String flip = s.substring(rel, v);

			rel = v + 1;
			Class<?> fre = cachedClassFromTokenB(Long.parseLong(s.substring(rel), 36));

			Class<?> top = O;

			do {
				if ((F = findDeclaredField(top, flip, fre)) != null) {
					resolved[offset] = F;

					return F;
				}

				Class<?>[] list;

				if ((list = top.getInterfaces()) != null)
					for (int k = 0; k < list.length; k++)
						if ((F = findFieldInHierarchy(list[k], flip, fre)) != null) {
							resolved[offset] = F;

							return F;
						}

				if (top.getName().equals("java.lang.Object")) {
					StringBuffer buffer = new StringBuffer();
					buffer.append("NoSuchFieldException in ").append(O.getName()).append(' ').append(fre.getName())
							.append(' ').append(flip);

					throw new RuntimeException(buffer.toString());
				}

				top = top.getSuperclass();

				if (top == null)
					top = cachedClassFromTokenB(263797588732226L);
			} while (true);
		} else {
			return (Field) any;
		}
	}

	/**
	 * Entry 1 starts out already resolved to int, so cachedClassFromTokenB returns it directly
	 * without calling Class.forName.
	 */
	private static void initEntries() {
		resolved[0] = "";
		resolved[1] = Integer.TYPE;
		decoded[1] = "java/lang/Integer";
		resolved[2] = "";
		resolved[3] = "";
		resolved[4] = "";

	}

	/**
	 * Same as fieldNameSite, except that its call site is cached in cell 2.
	 */
	private static String ctorNameSite(int m, long T) {
		CallLinkage linkage = CallLinkage.cells.get(2);

		if (linkage == null) {
			try {
				Object site;

				site = CallLinkage
						.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType());

				linkage = CallLinkage.keep(2, site, null);
			} catch (LinkageError any) {
				linkage = CallLinkage.keep(2, null, any);
			}
		}

		try {
			MethodHandle handle = ((CallSite) linkage.get()).getTarget();

			return (String) handle.invokeExact((int) m, (long) T);
		} catch (Throwable really) {
			throw CallLinkage.pass(really);
		}
	}

	/**
	 * (Lookup, String, MethodType)CallSite, the shape of an invokedynamic bootstrap method.
	 */
	private static MethodType bootstrapType() {
		return MethodType.methodType(CallSite.class,
				new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
	}

	public LinkedPropertyHolder() {
		super(Constants.LINKED_PROPERTY);
		// The float parameter matches applyFloat, which is the only caller of target.
		target = methodLink(ctorNameSite(3996, 348017383706965L), false, Void.TYPE, Float.TYPE);
	}

	/**
	 * Finds a static method of this class with bootstrapType and caches the handle in cell 1. A
	 * ReflectiveOperationException is mapped by failure to the matching LinkageError, and that
	 * error is cached, so every later call rethrows the same error.
	 */
	private static MethodHandle stringBootstrap() {
		CallLinkage linkage = CallLinkage.cells.get(1);

		if (linkage == null) {
			try {
				MethodHandle handle = MethodHandles.lookup().findStatic(LinkedPropertyHolder.class, "",
						bootstrapType());

				linkage = CallLinkage.keep(1, handle, null);
			} catch (ReflectiveOperationException r) {
				linkage = CallLinkage.keep(1, null, CallLinkage.failure(r));
			} catch (LinkageError any) {
				linkage = CallLinkage.keep(1, null, any);
			}
		}

		return (MethodHandle) linkage.get();
	}

	/**
	 * Works like stringBootstrap but uses dispatchType and cell 3; bootstrap binds this handle in
	 * front of each new site.
	 */
	private static MethodHandle dispatchHandle() {
		CallLinkage linkage = CallLinkage.cells.get(3);

		if (linkage == null) {
			try {
				MethodHandle handle = MethodHandles.lookup().findStatic(LinkedPropertyHolder.class, "",
						dispatchType());

				linkage = CallLinkage.keep(3, handle, null);
			} catch (ReflectiveOperationException r) {
				linkage = CallLinkage.keep(3, null, CallLinkage.failure(r));
			} catch (LinkageError any) {
				linkage = CallLinkage.keep(3, null, any);
			}
		}

		return (MethodHandle) linkage.get();
	}

	/**
	 * Holds either a linked value or the LinkageError raised while linking it; get() returns the
	 * value or throws the stored error every time.
	 */
	private static final class CallLinkage {

		static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<CallLinkage>(4);

		/**
		 * Generic erasure lets a checked Throwable escape without being declared; the declared
		 * RuntimeException return only lets callers write throw.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}

		/**
		 * Uses the cause when it is already a LinkageError; otherwise maps access, method and
		 * field lookup failures to their Error counterparts, with IncompatibleClassChangeError as
		 * the fallback.
		 */
		static LinkageError failure(final ReflectiveOperationException r) {
			LinkageError z = (r.getCause() instanceof LinkageError) ? (LinkageError) r.getCause() : null;

			if (z == null) {
				z = new IncompatibleClassChangeError(r.getMessage());
				if (r instanceof IllegalAccessException)
					z = new IllegalAccessError(r.getMessage());
				else if (r instanceof NoSuchMethodException)
					z = new NoSuchMethodError(r.getMessage());
				else if (r instanceof NoSuchFieldException)
					z = new NoSuchFieldError(r.getMessage());
				z.initCause(r.getCause() == null ? r : r.getCause());
			}

			return z;
		}

		/**
		 * Calls a bootstrap method whose first parameter is a Lookup and passes the result through
		 * an identity handle typed by args[2]; any failure that is not an Error becomes a
		 * BootstrapMethodError.
		 */
		static Object constant(MethodHandle boot, final Object... args) {
			try {
				if ((boot.type().parameterCount() >= 2) && (boot.type().parameterType(0) == MethodHandles.Lookup.class))
					return MethodHandles.identity((Class<?>) args[2]).invoke(boot.invokeWithArguments(args));

				throw new BootstrapMethodError();
			} catch (Error r) {
				throw r;
			} catch (Throwable r) {
				throw new BootstrapMethodError(r);
			}
		}

		static Object site(MethodHandle boot, final Object... args) {
			try {
				final Object made = boot.invokeWithArguments(args);

				if (made instanceof CallSite) {
					// The site is accepted only if its target type equals the requested type in
					// args[2]; otherwise the call fails with WrongMethodTypeException wrapped in
					// BootstrapMethodError.
					if (((CallSite) made).getTarget().type().equals(args[2]))
						return made;
					throw new WrongMethodTypeException();
				}

				throw new ClassCastException();
			} catch (Error r) {
				throw r;
			} catch (Throwable r) {
				throw new BootstrapMethodError(r);
			}
		}

		static CallLinkage keep(final int id, Object result, LinkageError error) {
			CallLinkage entry = new CallLinkage(result, error);

			// compareAndSet stores the entry only into an empty cell, so threads that race all
			// read back the first stored entry, whether it is a value or an error.
			cells.compareAndSet(id, null, entry);

			entry = cells.get(id);

			return entry;
		}

		final Object value;

		final LinkageError error;

		CallLinkage(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}

		Object get() {
			if (error != null)
				throw error;
			return value;
		}

	}

	/**
	 * On first use, loads the class named by the decoded entry with Class.forName and caches it in
	 * resolved; later calls return the cached Class. A loading failure becomes a RuntimeException
	 * carrying the original exception's text.
	 */
	private static Class<?> cachedClassFromTokenB(long U) {
		Class<?> O = null;

		Object any;

		int offset = decodeEntry(U);

		any = resolved[offset];

		try {
			if (any instanceof String) {

				O = (Class<?>) Class.forName(decoded[offset]);

				resolved[offset] = O;

				return O;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}

		O = (Class<?>) any;

		return O;
	}

	// the first character of the kind string selects field access or the kind of method call
	private static MethodHandle resolveHandle(MethodHandles.Lookup L, MutableCallSite cs, String fe, MethodType T,
			long U) {
		MethodHandle handle;
		char c;
		Field fld;
		Method m;
		Class<?> O;
		String flip;

		fld = null;
		m = null;
		c = fe.charAt(0);

		try {
			// Four kind characters select field access: getter, setter, static getter or static
			// setter. Any other character resolves a method: 'd' gives virtual, 'R' gives static,
			// and anything else gives special with the owner as caller.
			if (c != '\u00f6' && c != '\u00d3' && c != 'I' && c != '\u00e2') {
				m = resolveMethod(U);
				O = m.getDeclaringClass();
				flip = m.getName();
				MethodType signature = MethodType.methodType(m.getReturnType(), m.getParameterTypes());

				if (c == 'd') {
					handle = L.findVirtual(O, flip, signature);
				} else if (c == 'R') {
					handle = L.findStatic(O, flip, signature);
				} else {
					handle = L.findSpecial(O, flip, signature, O);
				}
			} else {
				fld = resolveField(U);
				O = fld.getDeclaringClass();
				flip = fld.getName();
				Class<?> fre = fld.getType();

				if (c == '\u00f6') {
					handle = L.findGetter(O, flip, fre);
				} else if (c == '\u00d3') {
					handle = L.findSetter(O, flip, fre);
				} else if (c == 'I') {
					handle = L.findStaticGetter(O, flip, fre);
				} else {
					handle = L.findStaticSetter(O, flip, fre);
				}
			}

			// Drops the trailing long token so the handle's type lines up with the site type,
			// whose last parameter is that long.
			return MethodHandles.dropArguments(handle, T.parameterCount() - 1, long.class);
		} catch (Exception e) {

			StringBuilder buffer = new StringBuilder();

			buffer.append(e.getClass().getName()).append(" : ")
					.append(fld != null ? fld.toString() : m != null ? m.toString() : " null ").append(" : ")
					.append(e.toString());

			throw new RuntimeException(buffer.toString());
		}

	}

	// XOR-decodes the encoded name of an entry with a key taken from the token
	private static int decodeEntry(long U) {
		// The top 18 bits select the table offset; for example, a token with U >>> 46 equal to 3
		// uses entry 3.
		int offset = (int) (U >>> 46);

		// Each entry is decoded at most once; later calls return right away.
		if (decoded[offset] != null)
			return offset;

		Object any = resolved[offset];

		// Entries that are already resolved, such as entry 1, have nothing to decode.
		if (!(any instanceof String))
			return offset;
		int key;
		// Bits 42 to 47 select one of 64 base values from this table.
		switch ((int) (U >>> 42 & 63L)) {
		case 0:
			key = 28;
			break;
		case 1:
			key = 42;
			break;
		case 2:
			key = 9;
			break;
		case 3:
			key = 54;
			break;
		case 4:
			key = 27;
			break;
		case 5:
			key = 8;
			break;
		case 6:
			key = 22;
			break;
		case 7:
			key = 24;
			break;
		case 8:
			key = 26;
			break;
		case 9:
			key = 11;
			break;
		case 10:
			key = 50;
			break;
		case 11:
			key = 12;
			break;
		case 12:
			key = 15;
			break;
		case 13:
			key = 49;
			break;
		case 14:
			key = 0;
			break;
		case 15:
			key = 21;
			break;
		case 16:
			key = 6;
			break;
		case 17:
			key = 2;
			break;
		case 18:
			key = 57;
			break;
		case 19:
			key = 36;
			break;
		case 20:
			key = 4;
			break;
		case 21:
			key = 53;
			break;
		case 22:
			key = 43;
			break;
		case 23:
			key = 51;
			break;
		case 24:
			key = 46;
			break;
		case 25:
			key = 40;
			break;
		case 26:
			key = 7;
			break;
		case 27:
			key = 16;
			break;
		case 28:
			key = 52;
			break;
		case 29:
			key = 60;
			break;
		case 30:
			key = 13;
			break;
		case 31:
			key = 29;
			break;
		case 32:
			key = 30;
			break;
		case 33:
			key = 45;
			break;
		case 34:
			key = 62;
			break;
		case 35:
			key = 34;
			break;
		case 36:
			key = 63;
			break;
		case 37:
			key = 41;
			break;
		case 38:
			key = 47;
			break;
		case 39:
			key = 58;
			break;
		case 40:
			key = 3;
			break;
		case 41:
			key = 59;
			break;
		case 42:
			key = 20;
			break;
		case 43:
			key = 56;
			break;
		case 44:
			key = 19;
			break;
		case 45:
			key = 33;
			break;
		case 46:
			key = 48;
			break;
		case 47:
			key = 44;
			break;
		case 48:
			key = 18;
			break;
		case 49:
			key = 32;
			break;
		case 50:
			key = 5;
			break;
		case 51:
			key = 1;
			break;
		case 52:
			key = 37;
			break;
		case 53:
			key = 25;
			break;
		case 54:
			key = 10;
			break;
		case 55:
			key = 23;
			break;
		case 56:
			key = 17;
			break;
		case 57:
			key = 31;
			break;
		case 58:
			key = 38;
			break;
		case 59:
			key = 61;
			break;
		case 60:
			key = 35;
			break;
		case 61:
			key = 14;
			break;
		case 62:
			key = 55;
			break;
		default:
			key = 39;
			break;
		}

		int base = key;

		int[] bag = new int[6];
		int v;

		// Six 7-bit fields from bits 0 to 41, highest first, each reduced by base modulo 128, form
		// the repeating key; for example, a field of 5 with base 9 gives 5 - 9 + 128 = 124.
		for (int p = 0; p < 6; p++) {
			v = (int) (U >>> 7 * (5 - p) & 127L) - base;
			if (v < 0)
				v += 128;
			bag[p] = v;
		}

		char[] buffer = ((String) any).toCharArray();

		for (int k = 0; k < buffer.length; k++) {
			v = bag[k % bag.length];

			// A key value of zero stops decoding, so the rest of the string is left as it is.
			if (v == 0)
				break;
			buffer[k] = (char) (buffer[k] ^ v);
		}

		decoded[offset] = new String(buffer);

		return offset;
	}

	public static Component2[] getSlots() {
		return slots;
	}

	/**
	 * (int,long)String, the type of the two name sites.
	 */
	private static MethodType stringSiteType() {
		return MethodType.methodType(String.class, new Class[] { int.class, long.class });
	}

	/**
	 * Matches only declared methods, comparing name, return type and each parameter type by
	 * identity; returns the first match in getDeclaredMethods order, or null.
	 */
	private static Method findDeclaredMethod(Class<?> O, String flip, Class<?> fre, int n, Class<?>[] T) {
		Class<?>[] selector;
		Method m;
		boolean dirty;
		int p;
		Method[] ls = O.getDeclaredMethods();

		for (int k = 0; k < ls.length; k++) {
			m = ls[k];
			if (m.getName().equals(flip) && m.getReturnType() == fre) {
				selector = m.getParameterTypes();

				if (selector.length == n) {
					dirty = true;
					for (p = 0; p < n; p++)
						if (selector[p] != T[p]) {
							dirty = false;
							break;
						}
					if (dirty)
						return m;
				}
			}
		}
		return null;
	}

	/**
	 * Checks the declared methods first, then searches superinterfaces depth-first.
	 */
	private static Method findMethodInHierarchy(Class<?> O, String flip, Class<?> fre, int n, Class<?>[] T) {

		Method m = findDeclaredMethod(O, flip, fre, n, T);

		if (m != null)
			return m;

		Class<?>[] list;
		if ((list = O.getInterfaces()) != null)
			for (int k = 0; k < list.length; k++)
				if ((m = findMethodInHierarchy(list[k], flip, fre, n, T)) != null)
					return m;
		return null;
	}

	/**
	 * Checks the declared fields first, then searches superinterfaces depth-first.
	 */
	private static Field findFieldInHierarchy(Class<?> O, String flip, Class<?> fre) {

		Field F = findDeclaredField(O, flip, fre);

		if (F != null)
			return F;

		Class<?> list[];
		if ((list = O.getInterfaces()) != null)
			for (int j = 0; j < list.length; j++)
				if ((F = findFieldInHierarchy(list[j], flip, fre)) != null)
					return F;
		return null;
	}

	static void applyFloatTo(LinkedPropertyHolder spring, float value) {
		spring.applyFloat(value);
	}

	private void applyFloat(float value) {
		target.invoke(null, value);
	}

	public static void setSlots(Component2[] value) {
		LinkedPropertyHolder.slots = value;
	}

	@SuppressWarnings("unused")
	private static CallSite bootstrap(MethodHandles.Lookup lookup, String string, MethodType type) {

		MutableCallSite site = new MutableCallSite(type);

		try {

			MethodHandle handle = MethodHandles.explicitCastArguments(
					MethodHandles.insertArguments(((MethodHandle) dispatchHandle().asCollector(Object[].class,
							type.parameterCount())), 0, lookup, site, string, type),
					type);
			site.setTarget(handle);
		} catch (Exception e) {
			throw new RuntimeException(new StringBuilder().append("").append(" : ").append(string).append(" : ")
					.append(type.toString()).toString(), e);
		}
		return site;
	}

	// links the call site on first use, then performs the call with the collected arguments
	private static Object dispatch(MethodHandles.Lookup lookup, MutableCallSite site, String string, MethodType type,
			Object[] args) {
		try {
			// The last argument is the long token that selects the entry to resolve.
			MethodHandle handle = resolveHandle(lookup, site, string, type, ((Long) args[args.length - 1]).longValue());
			// Later calls through the site go straight to the linked handle, and only this first
			// call spreads args into it here.
			site.setTarget(MethodHandles.explicitCastArguments(handle, type));
			return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	private static MethodType dispatchType() {
		return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, MutableCallSite.class,
				String.class, MethodType.class, Object[].class });
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Returns the first declared field whose name matches and whose type is identical to fre, or
	 * null; inherited fields are not searched here.
	 */
	private static Field findDeclaredField(Class<?> O, String flip, Class<?> fre) {
		Field F;
		Field[] ls = O.getDeclaredFields();
		for (int k = 0; k < ls.length; k++)
			if ((F = ls[k]).getName().equals(flip) && F.getType() == fre)
				return F;
		return null;
	}

}
