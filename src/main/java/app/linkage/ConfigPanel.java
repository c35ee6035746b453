/*
 * Handles a text-input button whose pending entry is split into a left and a right part, posted as
 * a Setting2 preset to the application event bus, after which the ToggleItem module is
 * reinitialized and the input cleared. The separator comes from linkString, which calls through a
 * lazily built MutableCallSite. On its first call, that site goes through invokeLinked, which
 * resolves a field or method from a packed long key, rebinds the site to a direct handle and
 * forwards the arguments. Resolution reads the shared slots and decodedNames tables, so
 * decodeEntry must run for a slot before any resolver reads its decoded text. Linkage failures are
 * cached in CallLinkage cells, so later calls rethrow the same error.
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

public class ConfigPanel extends ActionButton {

	/**
	 * Starts untoggled with the primary palette; display is handed to ActionButton unchanged.
	 */
	public ConfigPanel(String display){
		super(display);
		setToggled(false);
		palette = Palette.PRIMARY;
	}

	@Override
	public void applyPendingSettings() {
		try {
			boolean lista = isReady();
			if (!lista) {
				setText("");   // Clear the input and return
				return;
			}
		} catch (RenderException error) { throw passThrough(error); }

		String[] splitted;
		String left;
		String right;

		try {
			// String.split treats the separator as a regular expression and drops trailing empty
			// parts; if the text consists only of separator matches the array is empty and
			// splitted[0] throws ArrayIndexOutOfBoundsException.
			splitted = getText().split(linkString(6909, 317639905547844L));
			left = splitted[0];
			// Text without a separator gives a one-element array, so left and right both hold the
			// whole text; for "a,b,c" split on "," the third part is ignored.
			try { right = (splitted.length > 1 ? splitted[1] : splitted[0]); }
			catch (RenderException error) { throw passThrough(error); }
		} catch (RenderException error) { throw passThrough(error); }


		// Update the setting
		Setting2 newSetting = new Setting2(left, right);
		// The preset is added before ToggleItem's init is called, so init runs only after
		// addPreset has returned.
		AppController.current.getEventBus().addPreset(newSetting);

		// Reinitialize the module
		ModuleManager2.getModule(ToggleItem.class).init();
		setText("");   // Clear the input

	}

	@Override
	public double getAdjustedHeight(){
		// Reserves 35 units, e.g. a height of 100 gives 65; a height below 35 gives a negative
		// result.
		return getHeight() - 35;
	}

	@Override
	public double getDefaultWidth(){
		// Default size is 110 by 20, matched by getDefaultHeight below.
		return 110;
	}

	@Override
	public double getDefaultHeight(){
		return 20;
	}


	/**
	 * Returns its argument unchanged so callers can write throw passThrough(error) inside a catch.
	 */
	private static RenderException passThrough(RenderException error) {
		return error;
	}

	// Encoded reference table; entries are decoded and resolved on first use
	@SuppressWarnings({"unchecked","rawtypes"})
	private static final Object[] slots = new Object[5];
	/**
	 * Each slot of slots holds either an encoded String, which marks it unresolved, or the
	 * resolved Class, Field or Method that replaces it; decodedNames holds the decoded text per
	 * slot and is null until decodeEntry fills it.
	 */
	private static final String[] decodedNames = new String[5];

	static {
		// Runs once at class load, before any resolver can read the tables.
		initTables();
	}

	/**
	 * Decoded text has the form owner, name, type, separated by '\b', with owner and type given as
	 * base-36 class keys. The search tries the declared fields of each class up to Object and,
	 * when a class does not declare it, that class's interfaces depth-first. The first match
	 * replaces the String in slots, so later calls return it directly.
	 */
	private static Field resolveField(long cp) {
		int slot = decodeEntry(cp);
		Object val = slots[slot];
		if (val instanceof String) {
			String encoded = decodedNames[slot];
			int p1 = encoded.indexOf('\b');
			// Parses the prefix in base 36, e.g. "z" gives 35, and resolves it as a class key.
			Class owner = resolveClass(Long.parseLong(encoded.substring(0, p1), 36));
			int p2 = encoded.indexOf('\b', p1 + 1);
			String name = encoded.substring(p1 + 1, p2);
			Class type = resolveClass(Long.parseLong(encoded.substring(p2 + 1), 36));
			Class cur = owner;
			Field result;
			while ((result = findDeclaredField(cur, name, type)) == null) {
				Class[] ifaces = cur.getInterfaces();
				if (ifaces != null) {
					for (int i = 0; i < ifaces.length; i++) {
						Field f = findInheritedField(ifaces[i], name, type);
						if (f != null) {
							slots[slot] = f;
							return f;
						}
					}
				}
				// Reaching Object without a match ends the search with a RuntimeException naming
				// owner, type and field.
				if (cur.getName().equals("java.lang.Object")) {
					StringBuffer sb = new StringBuffer();
					sb.append("NoSuchFieldException").append(" in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
					throw new RuntimeException(sb.toString());
				}
				cur = cur.getSuperclass();
				// getSuperclass returns null for interfaces and primitives, so the walk continues
				// from a fixed class key instead.
				if (cur == null) cur = resolveClass(272566307695077L);
			}
			slots[slot] = result;
			return result;
		}
		return (Field) val;
	}

	/**
	 * Depth-first: the class itself first, then each superinterface in getInterfaces order.
	 */
	private static Field findInheritedField(Class cls, String name, Class type) {
		Field f = findDeclaredField(cls, name, type);
		if (f != null) return f;
		Class[] ifaces = cls.getInterfaces();
		if (ifaces != null) {
			for (int i = 0; i < ifaces.length; i++) {
				f = findInheritedField(ifaces[i], name, type);
				if (f != null) return f;
			}
		}
		return null;
	}

	/**
	 * The type must be the identical Class, so a field of a subtype or supertype does not match.
	 */
	private static Field findDeclaredField(Class cls, String name, Class type) {
		for (Field f : cls.getDeclaredFields()) {
			if (f.getName().equals(name) && f.getType() == type) {
				return f;
			}
		}
		return null;
	}

	/**
	 * Decoded text is owner and name followed by type keys, each ended by '\b'; the last key is
	 * the return type and the others are parameters. For "a\bm\bb\bc\b" two separators follow the
	 * name, so count is 2 and there is one parameter of key b with return key c. Superclasses are
	 * searched first, then interfaces of every class in the hierarchy.
	 */
	private static Method resolveMethod(long cp) {
		int slot = decodeEntry(cp);
		Object val = slots[slot];
		if (val instanceof String) {
			String encoded = decodedNames[slot];
			int p1 = encoded.indexOf('\b');
			Class owner = resolveClass(Long.parseLong(encoded.substring(0, p1), 36));
			int p2 = encoded.indexOf('\b', p1 + 1);
			String name = encoded.substring(p1 + 1, p2);
			int count = -1, from = p2;
			do { count++; from++; }
			while ((from = encoded.indexOf('\b', from)) > -1);
			// One of the counted keys is the return type, so the parameter count is one less.
			int ptypeCount = count - 1;
			Class[] ptypes = new Class[ptypeCount];
			Class rtype = null; int q = p2 + 1;
			for (int i = 0; i < count; i++) {
				int qIdx = encoded.indexOf('\b', q);
				rtype = resolveClass(Long.parseLong(encoded.substring(q, qIdx), 36));
				if (i < ptypeCount) ptypes[i] = rtype;
				q = qIdx + 1;
			}
			Class cur = owner;
			Method result;
			while ((result = findDeclaredMethod(cur, name, rtype, ptypeCount, ptypes)) == null) {
				if (cur.getName().equals("java.lang.Object")) break;
				cur = cur.getSuperclass();
				if (cur == null) {
					resolveClass(272566307695077L);
					break;
				}
			}
			// No superclass declares a match, so every interface reachable from the hierarchy is
			// tried before failing.
			if (result == null) {
				cur = owner;
				for (;;) {
					Class[] ifaces = cur.getInterfaces();
					if (ifaces != null) {
						for (int i = 0; i < ifaces.length; i++) {
							Method m = findInheritedMethod(ifaces[i], name, rtype, ptypeCount, ptypes);
							if (m != null) {
								slots[slot] = m;
								return m;
							}
						}
					}
					if (cur.getName().equals("java.lang.Object")) break;
					cur = cur.getSuperclass();
					if (cur == null) cur = resolveClass(272566307695077L);
				}
				// not found anywhere: throw a helpful error
				StringBuffer sb = new StringBuffer();
				sb.append("NoSuchMethodException").append(" in ").append(owner.getName()).append(' ').append(rtype.getName()).append(' ').append(name).append('(');
				for (int i = 0; i < ptypeCount; i++) {
					sb.append(ptypes[i].getName());
					if (i + 1 < ptypeCount) sb.append(", ");
				}
				sb.append(')');
				throw new RuntimeException(sb.toString());
			}
			slots[slot] = result;
			return result;
		}
		return (Method) val;
	}

	private static Method findInheritedMethod(Class cls, String name, Class rtype, int count, Class[] ptypes) {
		Method m = findDeclaredMethod(cls, name, rtype, count, ptypes);
		if (m != null) return m;
		Class[] ifaces = cls.getInterfaces();
		if (ifaces != null) {
			for (int i = 0; i < ifaces.length; i++) {
				m = findInheritedMethod(ifaces[i], name, rtype, count, ptypes);
				if (m != null) return m;
			}
		}
		return null;
	}

	/**
	 * Matches name, identical return type, parameter count and the identical Class for each
	 * parameter in order.
	 */
	private static Method findDeclaredMethod(Class cls, String name, Class rtype, int count, Class[] ptypes) {
		for (Method m : cls.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getReturnType() == rtype) {
				Class[] mp = m.getParameterTypes();
				if (mp.length == count) {
					boolean all = true;
					for (int i = 0; i < count; i++) {
						if (mp[i] != ptypes[i]) {
							all = false;
							break;
						}
					}
					if (all) {
						return m;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Loads the decoded name with Class.forName and caches the Class in place of the String; any
	 * exception becomes a RuntimeException carrying only its text.
	 */
	private static Class resolveClass(long cp) {
		Class result = null;
		int slot = decodeEntry(cp);
		Object val = slots[slot];
		try {
			if (val instanceof String) {
				result = Class.forName(decodedNames[slot]);
				slots[slot] = result;
				return result;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		result = (Class) val;
		return result;
	}

	/**
	 * Slot 1 already holds a Class, so resolveClass returns it without calling Class.forName; the
	 * String entries stay unresolved until first use.
	 */
	private static void initTables() {
		slots[0] = "";
		slots[1] = int.class; decodedNames[1] = "java/lang/Integer";
		slots[2] = "";
		slots[3] = "";
		slots[4] = "";

	}

	// slot = (int)(cp >>> 46)
	// base = switch ((int)(cp >>> 42 & 63)) { ... }  (subtracted from each key part)
	// the entry is XORed with a 6-part key taken from the low bits of cp; a zero key part stops decoding
	private static int decodeEntry(long cp) {
		// The slot is cp shifted right by 46, e.g. 3L << 46 gives slot 3; six bits starting at bit
		// 42 choose base.
		int slot = (int)(cp >>> 46);
		// Each slot is decoded once; later keys for the same slot reuse the first result.
		if (decodedNames[slot] != null) return slot;
		Object val = slots[slot];
		// Entries already resolved to a Class, Field or Method have nothing to decode.
		if (!(val instanceof String)) return slot;
		int base;
		switch ((int)(cp >>> 42 & 63)) {
			case 0: base = 52; break;
			case 1: base = 10; break;
			case 2: base = 47; break;
			case 3: base = 51; break;
			case 4: base = 12; break;
			case 5: base = 38; break;
			case 6: base = 19; break;
			case 7: base = 26; break;
			case 8: base = 8; break;
			case 9: base = 36; break;
			case 10: base = 11; break;
			case 11: base = 9; break;
			case 12: base = 58; break;
			case 13: base = 45; break;
			case 14: base = 40; break;
			case 15: base = 46; break;
			case 16: base = 30; break;
			case 17: base = 44; break;
			case 18: base = 4; break;
			case 19: base = 56; break;
			case 20: base = 62; break;
			case 21: base = 21; break;
			case 22: base = 29; break;
			case 23: base = 32; break;
			case 24: base = 49; break;
			case 25: base = 31; break;
			case 26: base = 33; break;
			case 27: base = 43; break;
			case 28: base = 41; break;
			case 29: base = 3; break;
			case 30: base = 60; break;
			case 31: base = 13; break;
			case 32: base = 53; break;
			case 33: base = 57; break;
			case 34: base = 54; break;
			case 35: base = 15; break;
			case 36: base = 2; break;
			case 37: base = 18; break;
			case 38: base = 42; break;
			case 39: base = 55; break;
			case 40: base = 16; break;
			case 41: base = 23; break;
			case 42: base = 1; break;
			case 43: base = 59; break;
			case 44: base = 50; break;
			case 45: base = 24; break;
			case 46: base = 7; break;
			case 47: base = 20; break;
			case 48: base = 0; break;
			case 49: base = 6; break;
			case 50: base = 27; break;
			case 51: base = 17; break;
			case 52: base = 39; break;
			case 53: base = 61; break;
			case 54: base = 28; break;
			case 55: base = 35; break;
			case 56: base = 5; break;
			case 57: base = 14; break;
			case 58: base = 22; break;
			case 59: base = 63; break;
			case 60: base = 25; break;
			case 61: base = 37; break;
			case 62: base = 34; break;
			default: base = 48; break;
		}
		int offset = base;
		int[] key = new int[6];
		for (int i = 0; i < 6; i++) {
			// Takes six 7-bit groups from the low 42 bits, highest first, and subtracts base
			// modulo 128: with base 52, group 100 gives 48 and group 10 gives 86.
			int v = (int)(cp >>> 7*(5-i) & 0x7FL) - offset;
			if (v < 0) v += 128;
			key[i] = v;
		}
		char[] ca = ((String) val).toCharArray();
		for (int i = 0; i < ca.length; i++) {
			int k = key[i % key.length];
			// A zero key part stops decoding, leaving the remaining characters as they are.
			if (k == 0) break;
			ca[i] = (char)(ca[i] ^ k);
		}
		decodedNames[slot] = new String(ca);
		return slot;
	}

	// MutableCallSite dispatcher: resolves methods/fields on first use and rebinds the call site via setTarget().

	private static MethodHandle invokeLinkedHandle() {
		// Finds a static ConfigPanel method of invokeLinkedType and caches the handle in cell 0;
		// reflective failures become LinkageErrors through failure, so every later get rethrows
		// the same error.
		CallLinkage site = CallLinkage.cells.get(0);
		if (site == null) {
			try {
				site = CallLinkage.keep(0, MethodHandles.lookup().findStatic(ConfigPanel.class, "", invokeLinkedType()), null);
			} catch (ReflectiveOperationException error) {
				site = CallLinkage.keep(0, null, CallLinkage.failure(error));
			} catch (LinkageError error) {
				site = CallLinkage.keep(0, null, error);
			}
		}
		return (MethodHandle) site.get();
	}

	private static MethodType invokeLinkedType() {
		Class<?>[] parameterTypes = {
			MethodHandles.Lookup.class, MutableCallSite.class, String.class,
			MethodType.class, Object[].class
		};
		// Matches invokeLinked: lookup, call site, kind, site type and the collected arguments,
		// returning Object.
		return MethodType.methodType(Object.class, parameterTypes);
	}

	private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite csite, String expectedKind,
		MethodType methodType, Object[] args) {
		try {
			// The trailing argument of every linked call is the packed long key.
			long cp = ((Long) args[args.length - 1]).longValue();
			MethodHandle mh = resolveHandle(lookup, csite, expectedKind, methodType, cp);
			// The site is rebound before the call, so later calls skip invokeLinked even if this
			// first call throws.
			csite.setTarget(MethodHandles.explicitCastArguments(mh, methodType));
			// Spreads the collected array back into separate arguments for this first call.
			return mh.asSpreader(Object[].class, args.length).invoke(args);
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * The first character of kind selects the handle: four characters pick getter, setter, static
	 * getter or static setter of a field; 'Ý' picks a virtual method, 'ò' a static one, and any
	 * other a special call with the owner as caller. dropArguments inserts an ignored long at the
	 * last position, so a static (int)String target fits a site of type (int,long)String.
	 */
	private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite csite, String kind,
		MethodType methodType, long cp) {
		Field bf = null;
		Method bm = null;
		char sig0 = kind.charAt(0);
		try {
			MethodHandle mh;
			if (sig0 == 'C' || sig0 == 'ö' || sig0 == 'Ó' || sig0 == 'y') {
				Field field = resolveField(cp);
				bf = field;
				Class owner = field.getDeclaringClass();
				String name = field.getName();
				Class type = field.getType();
				if (sig0 == 'C') mh = lookup.findGetter(owner, name, type);
				else if (sig0 == 'ö') mh = lookup.findSetter(owner, name, type);
				else if (sig0 == 'Ó') mh = lookup.findStaticGetter(owner, name, type);
				else mh = lookup.findStaticSetter(owner, name, type);
			} else {
				Method method = resolveMethod(cp);
				bm = method;
				Class owner = method.getDeclaringClass();
				String name = method.getName();
				Class rtype = method.getReturnType();
				Class[] ptypes = method.getParameterTypes();
				MethodType mt = MethodType.methodType(rtype, ptypes);
				if (sig0 == 'Ý') mh = lookup.findVirtual(owner, name, mt);
				else if (sig0 == 'ò') mh = lookup.findStatic(owner, name, mt);
				else mh = lookup.findSpecial(owner, name, mt, owner);
			}
			return MethodHandles.dropArguments(mh, methodType.parameterCount() - 1, long.class);
		} catch (Exception e) {
			StringBuilder sb = new StringBuilder();
			// Names the resolved field or method, if any, next to the failure text.
			sb.append(e.getClass().getName()).append(" : ").append(bf != null ? bf.toString() : (bm != null ? bm.toString() : " null ")).append(" : ").append(e.toString());
			throw new RuntimeException(sb.toString());
		}
	}

	/**
	 * The unchecked cast lets any Throwable, checked or not, leave without a throws clause; the
	 * return type lets callers write throw rethrow(t).
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}

	private static String linkString(int index, long cp) {
		// Cell 1 holds the call site, built once from the bootstrap handle with the type
		// (int,long)String.
		CallLinkage csite = CallLinkage.cells.get(1);
		if (csite == null) {
			try {
				csite = CallLinkage.keep(1, CallLinkage.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", stringLinkType()), null);
			} catch (LinkageError error) {
				csite = CallLinkage.keep(1, null, error);
			}
		}
		try {
			// invokeExact requires the exact (int,long)String shape, so the cast to String and the
			// int and long arguments must stay as written.
			return (String) ((CallSite) csite.get()).getTarget().invokeExact(index, cp);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	private static MethodType stringLinkType() {
		Class<?>[] parameterTypes = {int.class, long.class};
		return MethodType.methodType(String.class, parameterTypes);
	}

	/**
	 * Caches the bootstrap method handle in cell 2, converting failures the same way as
	 * invokeLinkedHandle.
	 */
	private static MethodHandle bootstrapCallSiteHandle() {
		CallLinkage site = CallLinkage.cells.get(2);
		if (site == null) {
			try {
				site = CallLinkage.keep(2, MethodHandles.lookup().findStatic(ConfigPanel.class, "", bootstrapCallSiteType()), null);
			} catch (ReflectiveOperationException error) {
				site = CallLinkage.keep(2, null, CallLinkage.failure(error));
			} catch (LinkageError error) {
				site = CallLinkage.keep(2, null, error);
			}
		}
		return (MethodHandle) site.get();
	}

	/**
	 * The initial target binds lookup, site, name and type into invokeLinked and collects the
	 * site's arguments into an Object[]; for (int,long)String the collector takes two arguments.
	 * The first call therefore goes through invokeLinked, which rebinds the site.
	 */
	private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType methodType) {
		MutableCallSite csite = new MutableCallSite(methodType);
		try {
			MethodHandle base = MethodHandles.insertArguments(invokeLinkedHandle(), 0, lookup, csite, name, methodType);
			MethodHandle collector = base.asCollector(Object[].class, methodType.parameterCount());
			MethodHandle castHandle = MethodHandles.explicitCastArguments(collector, methodType);
			csite.setTarget(castHandle);
			return csite;
		} catch (Exception e) {
			StringBuilder sb = new StringBuilder();
			sb.append("").append(" : ").append(name).append(" : ").append(methodType.toString());
			throw new RuntimeException(sb.toString(), e);
		}
	}

	private static MethodType bootstrapCallSiteType() {
		Class<?>[] parameterTypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class, parameterTypes);
	}

	/**
	 * Stores either a linked value or the LinkageError that linking raised; get rethrows that
	 * stored error on each call.
	 */
	private static final class CallLinkage {
		/**
		 * Three cells: the invokeLinked handle, the string call site and the bootstrap handle.
		 */
		static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<CallLinkage>(3);
		final Object value;
		final LinkageError error;

		CallLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallLinkage keep(int id, Object value, LinkageError error) {
			// compareAndSet keeps whichever entry was stored first, so racing threads all get the
			// same cell contents back.
			cells.compareAndSet(id, null, new CallLinkage(value, error));
			return cells.get(id);
		}

		Object get() {
			if (error != null) throw error;
			return value;
		}

		/**
		 * Accepts the result only if it is a CallSite whose target type equals the requested type
		 * in args[2]; Errors pass through and other throwables become BootstrapMethodError.
		 */
		static Object site(MethodHandle factory, Object... args) {
			try {
				Object result = factory.invokeWithArguments(args);
				if (!(result instanceof CallSite)) throw new ClassCastException();
				if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
				return result;
			} catch (Error error) {
				throw error;
			} catch (Throwable error) {
				throw new BootstrapMethodError(error);
			}
		}

		static Object constant(MethodHandle factory, Object... args) {
			try {
				// Requires at least two parameters with a Lookup first, then passes the factory's
				// result through an identity handle of the class in args[2].
				if (factory.type().parameterCount() < 2 || factory.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) args[2]).invoke(factory.invokeWithArguments(args));
			} catch (Error error) {
				throw error;
			} catch (Throwable error) {
				throw new BootstrapMethodError(error);
			}
		}

		/**
		 * A cause that is already a LinkageError is returned as is; otherwise the last matching
		 * check picks the error type, with IncompatibleClassChangeError as the default, and the
		 * cause is set to the original cause or the exception itself.
		 */
		static LinkageError failure(ReflectiveOperationException error) {
			if (error.getCause() instanceof LinkageError) return (LinkageError) error.getCause();
			LinkageError result = new IncompatibleClassChangeError(error.getMessage());
			if (error instanceof IllegalAccessException) result = new IllegalAccessError(error.getMessage());
			if (error instanceof NoSuchMethodException) result = new NoSuchMethodError(error.getMessage());
			if (error instanceof NoSuchFieldException) result = new NoSuchFieldError(error.getMessage());
			result.initCause(error.getCause() != null ? error.getCause() : error);
			return result;
		}

		/**
		 * Same unchecked rethrow as rethrow, kept with the linkage cells.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
			throw (T) error;
		}
	}
}
