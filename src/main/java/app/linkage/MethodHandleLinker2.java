/*
 * Resolves classes, fields and methods at run time and links them into call sites through method
 * handles. A long entry picks a slot in two parallel five-slot tables: decodeEntry turns the
 * slot's raw string into text in decodedStrings once, and resolveClass, resolveField and
 * resolveMethod parse that text and replace the raw string in resolvedCache with the reflected
 * result. makeCallSite builds a MutableCallSite whose first call reaches a bootstrap handle;
 * linkAndInvoke, which matches that handle's type, resolves the member, installs a direct handle
 * as the site's target and runs it. The callback names come from lazily linked sites held in
 * Linkage cells, each set once.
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

/**
 * special linker with MHs bootstrap
 */
public class MethodHandleLinker2 extends BaseLinker
{
	/**
	 * Per-slot cache shared by every resolver: a String here means the slot is not yet resolved,
	 * and anything else is the resolved Class, Field or Method, returned as is on later lookups.
	 */
	private static final Object[]			resolvedCache		= new Object[5];
	/**
	 * Decoded text for each slot, filled by decodeEntry; a non-null value tells decodeEntry the
	 * slot was already decoded.
	 */
	private static final String[] decodedStrings    = new String[5];

	/**
	 * Unlike the other two callbacks this one is not final and is set in the constructor body,
	 * after the field initializers have run.
	 */
	public ReflectiveInvoker3							primaryCallback;

	/**
	 * Field initializers run during construction, after the superclass constructor, so the name
	 * lookup through Linkage cell 0 happens once per new instance; the cell links only on first
	 * use.
	 */
	public final ReflectiveInvoker3					floatCallback		= methodLink(floatCallbackName(4580, 327054795901511L), true, void.class, new Class<?>[] { float.class });

	public ReflectiveInvoker3							secondaryCallback	= methodLink(secondaryCallbackName(4581, 327054795901511L), true, void.class, new Class<?>[0]);

	static {
		// Table contents must be in place before any entry is decoded or resolved.
		initTables();
	}

	public MethodHandleLinker2() {
		super(Settings.DEFAULT);
		// Uses Linkage cell 4, so its name site is linked separately from those of the two field
		// initializers.
		primaryCallback = methodLink(primaryCallbackName(4582, 327054795901511L), true, void.class, new Class<?>[0]);
	}

	private void runFloat(final Object target, final float value) {
		floatCallback.invokeAndDiscard(target, value);
	}

	private void runSecondary(final Object target) {
		secondaryCallback.invokeAndDiscard(target);
	}

	private void runPrimary(final Object target) {
		primaryCallback.invokeAndDiscard(target);
	}

	/**
	 * Static entry points that take the linker explicitly and forward to the private instance
	 * runners.
	 */
	static void dispatchPrimary(final MethodHandleLinker2 linker, final Object target) {
		linker.runPrimary(target);
	}

	static void dispatchSecondary(final MethodHandleLinker2 linker, final Object target) {
		linker.runSecondary(target);
	}

	static void dispatchFloat(final MethodHandleLinker2 linker, final Object target, final float value) {
		linker.runFloat(target, value);
	}

	/**
	 * Parses the decoded text as owner class entry, separator, field name, separator, field type
	 * entry, then searches the owner, its interfaces and its superclasses, caching the Field found
	 * in the slot.
	 */
	private static Field resolveField(final long entry) {
		final int idx = decodeEntry(entry);

		final Object obj = resolvedCache[idx];
		if (!(obj instanceof String))
			return (Field) obj;
		final String str = decodedStrings[idx];

		// The separator is the character with code 8, passed to indexOf as an int.
		final int m = 8;

		int i = str.indexOf(m);
		// Class references are stored as base-36 text of a long entry, which resolveClass resolves
		// through the same tables.
		final Class<?> cls = resolveClass(Long.parseLong(str.substring(0, i), 36));
		i++;
		int j = str.indexOf(m, i);
		final String nam = str.substring(i, j);
		j++;
		final Class<?> fldc = resolveClass(Long.parseLong(str.substring(j), 36));

		Class<?> c = cls;
		// At each class the declared fields are checked before the interfaces, so a field declared
		// in a class wins over one of the same name and type in its interfaces.
		for (Field f = null; true;) {
			if ((f = findDeclaredField(c, nam, fldc)) != null) {
				resolvedCache[idx] = f;
				return f;
			}

			final Class<?>[] intfcs = c.getInterfaces();
			if (intfcs != null) {
				for (int k = 0; k < intfcs.length; k++) {
					if ((f = findFieldInHierarchy(intfcs[k], nam, fldc)) != null) {
						resolvedCache[idx] = f;
						return f;
					}
				}
			}

			// Reaching Object without a match ends the search with a RuntimeException naming
			// owner, type and field name.
			if (c.getName().equals("java.lang.Object")) {
				final StringBuffer sb = new StringBuffer();
				sb.append("NoSuchFieldException in ").append(cls.getName()).append(' ').append(fldc.getName()).append(' ').append(nam);
				throw new RuntimeException(sb.toString());
			}

			c = c.getSuperclass();
			// A class with no superclass that is not Object continues the search from the class
			// held at a fixed table entry.
			if (c == null) {
				c = resolveClass(261867607976667L);
			}
		}
	}

	/**
	 * The text holds owner entry, separator, name, separator, and then a list of type entries each
	 * followed by a separator, the last of which is the return type; exact types are required when
	 * matching.
	 */
	private static Method resolveMethod(final long entry) {
		final int idx = decodeEntry(entry);

		final Object obj = resolvedCache[idx];
		if (!(obj instanceof String))
			return (Method) obj;
		final String str = decodedStrings[idx];

		final int m = 8;

		int i = str.indexOf(m);
		final Class<?> cls = resolveClass(Long.parseLong(str.substring(0, i), 36));
		i++;
		int j = str.indexOf(m, i);
		final String nam = str.substring(i, j);
		// Counts separators after the name. For text owner, name, a, r with each of a and r
		// followed by a separator, the loop counts 2, so there is 1 argument type and r is the
		// return type.
		int args = -1; // RETTYPE
		int k = j;
		do {
			args++;
			k++;
		} while ((k = str.indexOf(m, k)) > -1);

		final Class<?>[] argts = new Class<?>[args - 1]; // -1 for RETTYPE
		Class<?> rett = null;
		k = j + 1;
		// Each pass parses one type entry up to its separator; the value left in rett after the
		// final pass is the return type.
		for (int l = 0; l < args; k++, l++) {
			final int n = str.indexOf(m, k);
			rett = resolveClass(Long.parseLong(str.substring(k, n), 36));
			if (l < argts.length) {
				argts[l] = rett;
			}
			k = n;
		}

		Method meth = null;
		Class<?> clas = cls;
		// First pass looks only at methods declared in the class chain, from the owner up to
		// Object.
		while (true) {
			if ((meth = findDeclaredMethod(clas, nam, rett, argts.length, argts)) != null) {
				resolvedCache[idx] = meth;
				return meth;
			}

			if (clas.getName().equals("java.lang.Object")) {
				break;
			}

			clas = clas.getSuperclass();
			if (clas == null) {
				clas = resolveClass(261867607976667L);
				break;
			}
		}

		// Second pass checks the interfaces of each class in the chain, depth first through their
		// superinterfaces, so a class method always wins over an interface method.
		clas = cls;
		while (true) {
			final Class<?>[] c = clas.getInterfaces();
			if (c != null) {
				for (int l = 0; l < c.length; l++) {
					if ((meth = findMethodInHierarchy(c[l], nam, rett, argts.length, argts)) != null) {
						resolvedCache[idx] = meth;
						return meth;
					}
				}
			}

			if (clas.getName().equals("java.lang.Object")) {
				break;
			}

			clas = clas.getSuperclass();
			if (clas == null) {
				clas = resolveClass(261867607976667L);
			}
		}

		// No match in either pass ends in a RuntimeException listing owner, return type, name and
		// argument types.
		final StringBuffer sb = new StringBuffer();
		sb.append("NoSuchMethodException in ").append(cls.getName()).append(' ').append(rett.getName()).append(' ').append(nam).append('(');
		for (k = 0; k < argts.length; k++) {
			sb.append(argts[k].getName());
			if (k + 1 < argts.length) {
				sb.append(", ");
			}
		}
		sb.append(')');
		throw new RuntimeException(sb.toString());
	}

	/**
	 * Loads the class named by the decoded text on first use and caches it; a preloaded Class in
	 * the slot is returned directly, and a load failure becomes a RuntimeException carrying the
	 * cause's text.
	 */
	private static Class<?> resolveClass(final long idx) {
		final int ndx = decodeEntry(idx);
		final Object obj = resolvedCache[ndx];
		try {
			if (obj instanceof String) {
				final Class<?> cls = Class.forName(decodedStrings[ndx]);
				resolvedCache[ndx] = cls;
				return cls;
			}
		} catch (final Exception exc) {
			throw new RuntimeException(exc.toString());
		}
		return (Class<?>) obj;
	}

	/**
	 * Returns the first declared method whose name matches and whose return and parameter types
	 * are the very same Class objects; subtypes do not match.
	 */
	private static Method findDeclaredMethod(final Class<?> cls, final String name, final Class<?> retc, final int argc, final Class<?>[] argt) {
		final Method[] m = cls.getDeclaredMethods();
		for (int i = 0; i < m.length; i++) {
			if (m[i].getName().equals(name) && m[i].getReturnType() == retc) {
				final Class<?>[] argtz = m[i].getParameterTypes();
				if (argtz.length != argc) {
					continue;
				}
				boolean ok = true;
				for (int j = 0; j < argc; j++) {
					if (argtz[j] != argt[j]) {
						ok = false;
						break;
					}
				}
				if (!ok) {
					continue;
				}

				return m[i];
			}
		}

		return null;
	}

	/**
	 * Field match also needs the identical type Class, not an assignable one.
	 */
	private static Field findDeclaredField(final Class<?> cls, final String name, final Class<?> retc) {
		final Field[] f = cls.getDeclaredFields();
		for (int i = 0; i < f.length; i++) {
			if (f[i].getName().equals(name) && f[i].getType() == retc) {
				return f[i];
			}
		}

		return null;
	}

	/**
	 * Searches the class's own declared methods and then recurses into each superinterface,
	 * returning the first hit in that depth-first order.
	 */
	private static Method findMethodInHierarchy(final Class<?> cls, final String name, final Class<?> retc, final int argc, final Class<?>[] argt) {
		Method ret = findDeclaredMethod(cls, name, retc, argc, argt);

		if (ret != null) {
			return ret;
		}

		final Class<?>[] intfcs = cls.getInterfaces();
		if (intfcs != null) {
			for (int i = 0; i < intfcs.length; i++) {
				if ((ret = findMethodInHierarchy(intfcs[i], name, retc, argc, argt)) != null) {
					return ret;
				}
			}
		}

		return null;
	}

	private static Field findFieldInHierarchy(final Class<?> cls, final String name, final Class<?> retc) {
		Field ret = findDeclaredField(cls, name, retc);

		if (ret != null) {
			return ret;
		}

		final Class<?>[] intfcs = cls.getInterfaces();
		if (intfcs != null) {
			for (int i = 0; i < intfcs.length; i++) {
				if ((ret = findFieldInHierarchy(intfcs[i], name, retc)) != null) {
					return ret;
				}
			}
		}

		return null;
	}

	/**
	 * Slot 1 starts resolved to int.class with its text already set, so decodeEntry skips it; the
	 * other slots hold raw strings and so count as unresolved.
	 */
	private static void initTables() {
		resolvedCache[0] = "";
		resolvedCache[1] = int.class;
		decodedStrings[1] = "java/lang/Integer";
		resolvedCache[2] = "";
		resolvedCache[3] = "";
		resolvedCache[4] = "";
	}

	/**
	 * First-call path of a site built by makeCallSite: the last element of args is the boxed long
	 * entry that selects the member to link.
	 */
	private static Object linkAndInvoke(final MethodHandles.Lookup l, final MutableCallSite caller, final String nam, final MethodType typ, final Object[] args) {
		try {
			final MethodHandle mh = resolveHandle(l, caller, nam, typ, ((Long) args[args.length - 1]).longValue());
			// Replacing the target means later calls through the site go straight to the member
			// handle and skip resolution.
			caller.setTarget(MethodHandles.explicitCastArguments(mh, typ));
			// The current call still has its arguments packed in an array, so the handle is spread
			// over all args.length values, including the trailing entry that the handle ignores.
			final MethodHandle collector = mh.asSpreader(Object[].class, args.length);
			return collector.invoke(args);
		} catch (final Throwable e) {
			throw rethrow(e);
		}
	}

	// the first character of the name selects the access: field get/set (instance or static) or a static, virtual or special call
	private static MethodHandle resolveHandle(final MethodHandles.Lookup lookup, final MutableCallSite callSite, final String name, final MethodType type, final long entry) {
		final char kind = name.charAt(0);
		Field field = null;
		Method method = null;
		try {
			MethodHandle handle;
			// Only the four field kinds take the field branch; every other first character
			// resolves a method.
			if (kind != '\u00f0' && kind != 'J' && kind != '\u00eb' && kind != '\u00fd') {
				method = resolveMethod(entry);
				final Class<?> owner = method.getDeclaringClass();
				final String memberName = method.getName();
				final MethodType memberType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if (kind == '\u00a5') {
					handle = lookup.findVirtual(owner, memberName, memberType);
				} else if (kind == '\u00f2') {
					handle = lookup.findStatic(owner, memberName, memberType);
				} else {
					// Any method kind other than the virtual and static ones is looked up as a
					// special call with the owner itself as the calling class.
					handle = lookup.findSpecial(owner, memberName, memberType, owner);
				}
			} else {
				field = resolveField(entry);
				final Class<?> owner = field.getDeclaringClass();
				final String memberName = field.getName();
				final Class<?> fieldType = field.getType();
				if (kind == '\u00f0') {
					handle = lookup.findGetter(owner, memberName, fieldType);
				} else if (kind == 'J') {
					handle = lookup.findSetter(owner, memberName, fieldType);
				} else if (kind == '\u00eb') {
					handle = lookup.findStaticGetter(owner, memberName, fieldType);
				} else {
					handle = lookup.findStaticSetter(owner, memberName, fieldType);
				}
			}
			// the trailing long argument carries the table entry and is not passed on
			return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
		} catch (final Exception exc) {
			final StringBuilder sb = new StringBuilder();
			sb.append(exc.getClass().getName()).append(" : ")
					.append(field != null ? field.toString() : method != null ? method.toString() : " null ")
					.append(" : ").append(exc.toString());
			throw new RuntimeException(sb.toString());
		}
	}

	// decodes the table string selected by the entry's top bits with a key taken from its lower bits
	private static int decodeEntry(final long value) {
		// The bits from 46 upward give the slot, which must be below 5 or the table access throws.
		int index = (int) (value >>> 46);
		if (decodedStrings[index] != null) {
			return index;
		}
		final Object raw = resolvedCache[index];
		if (!(raw instanceof String))
			return index;

		// Bits 42 to 47 pick a fold value; a value of 63 matches no case and keeps the default of
		// 45.
		final int type = (int) ((value >>> 42) & 63);
		int fold = 45;
		switch (type) {
		case 0:
			fold = 7;
			break;
		case 1:
			fold = 41;
			break;
		case 2:
			fold = 36;
			break;
		case 3:
			fold = 51;
			break;
		case 4:
			fold = 14;
			break;
		case 5:
			fold = 44;
			break;
		case 6:
			fold = 63;
			break;
		case 7:
			fold = 3;
			break;
		case 8:
			fold = 61;
			break;
		case 9:
			fold = 47;
			break;
		case 10:
			fold = 8;
			break;
		case 11:
			fold = 50;
			break;
		case 12:
			fold = 11;
			break;
		case 13:
			fold = 23;
			break;
		case 14:
			fold = 27;
			break;
		case 15:
			fold = 46;
			break;
		case 16:
			fold = 34;
			break;
		case 17:
			fold = 18;
			break;
		case 18:
			fold = 54;
			break;
		case 19:
			fold = 60;
			break;
		case 20:
			fold = 0;
			break;
		case 21:
			fold = 19;
			break;
		case 22:
			fold = 38;
			break;
		case 23:
			fold = 62;
			break;
		case 24:
			fold = 15;
			break;
		case 25:
			fold = 6;
			break;
		case 26:
			fold = 33;
			break;
		case 27:
			fold = 20;
			break;
		case 28:
			fold = 4;
			break;
		case 29:
			fold = 37;
			break;
		case 30:
			fold = 42;
			break;
		case 31:
			fold = 25;
			break;
		case 32:
			fold = 21;
			break;
		case 33:
			fold = 10;
			break;
		case 34:
			fold = 16;
			break;
		case 35:
			fold = 12;
			break;
		case 36:
			fold = 59;
			break;
		case 37:
			fold = 31;
			break;
		case 38:
			fold = 57;
			break;
		case 39:
			fold = 26;
			break;
		case 40:
			fold = 56;
			break;
		case 41:
			fold = 48;
			break;
		case 42:
			fold = 49;
			break;
		case 43:
			fold = 1;
			break;
		case 44:
			fold = 22;
			break;
		case 45:
			fold = 55;
			break;
		case 46:
			fold = 40;
			break;
		case 47:
			fold = 58;
			break;
		case 48:
			fold = 28;
			break;
		case 49:
			fold = 32;
			break;
		case 50:
			fold = 29;
			break;
		case 51:
			fold = 30;
			break;
		case 52:
			fold = 43;
			break;
		case 53:
			fold = 52;
			break;
		case 54:
			fold = 13;
			break;
		case 55:
			fold = 5;
			break;
		case 56:
			fold = 17;
			break;
		case 57:
			fold = 35;
			break;
		case 58:
			fold = 53;
			break;
		case 59:
			fold = 2;
			break;
		case 60:
			fold = 9;
			break;
		case 61:
			fold = 24;
			break;
		case 62:
			fold = 39;
			break;
		}
		final int[] keys = new int[6];
		for (int i = 0; i < keys.length; i++) {
			// Six 7-bit groups from bits 35 down to 0 become keys by subtracting the fold and
			// wrapping into 0 to 127; for example a group of 5 with fold 7 gives minus 2, then
			// 126.
			int k = ((int) ((value >>> 7 * (5 - i)) & 127)) - fold;
			if (k < 0) {
				k += 128;
			}
			keys[i] = k;
		}
		final char[] chars = ((String) raw).toCharArray();
		for (int i = 0; i < chars.length; i++) {
			// Keys repeat every six characters; a zero key stops the loop and leaves the remaining
			// characters unchanged.
			final int k = keys[i % keys.length];
			if (k == 0) {
				break;
			}
			chars[i] ^= k;
		}
		// Decoding runs at most once per slot, because a second call sees the non-null text and
		// returns early.
		decodedStrings[index] = new String(chars);

		return index;
	}

	/**
	 * The site starts with a target that packs all call arguments into an Object[] and hands them,
	 * after the lookup, site, name and type, to the bootstrap handle.
	 */
	private static CallSite makeCallSite(final MethodHandles.Lookup lookup, final String name2, final MethodType type2) {
		final MutableCallSite callSite = new MutableCallSite(type2);
		try {
			// Collecting exactly parameterCount values lets one bootstrap handle serve a site of
			// any arity.
			final MethodHandle bootstrapCollector = linkBootstrap().asCollector(Object[].class, type2.parameterCount());
			final MethodHandle bootstrap = MethodHandles.insertArguments(bootstrapCollector, 0, lookup, callSite, name2, type2);
			// Casts the collector's Object-typed parameters and result to the site's own type so
			// setTarget accepts it.
			final MethodHandle target = MethodHandles.explicitCastArguments(bootstrap, type2);
			callSite.setTarget(target);
		} catch (final Exception exc) {
			throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name2).append(" : ").append(type2.toString()).toString(), exc);
		}
		return callSite;
	}

	/**
	 * Lets a checked Throwable leave a method without declaring it; the RuntimeException return
	 * type only lets callers write throw before the call.
	 */
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Name site lives in cell 0; a LinkageError during linking is stored in the cell so every
	 * later call rethrows it instead of relinking.
	 */
	private static String floatCallbackName(final int slot, final long key) {
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0, Linkage.site(nameBootstrap(), MethodHandles.lookup(), "", nameSiteType()), null);
			} catch (final LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}
		try {
			// invokeExact needs the call shape int, long returning String to match nameSiteType
			// exactly, which the explicit cast supplies.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, key);
		} catch (final Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Cell 1 holds the bootstrap handle shared by all three name sites; a reflective failure is
	 * turned into the matching LinkageError before being stored.
	 */
	private static MethodHandle nameBootstrap() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(MethodHandleLinker2.class, "", nameBootstrapType()), null);
			} catch (final ReflectiveOperationException error) {
				linked = Linkage.keep(1, null, Linkage.failure(error));
			} catch (final LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType nameBootstrapType() {
		final Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType nameSiteType() {
		final Class<?>[] parameters = { int.class, long.class };
		return MethodType.methodType(String.class, parameters);
	}

	/**
	 * Same pattern as floatCallbackName but stored in cell 2.
	 */
	private static String secondaryCallbackName(final int slot, final long key) {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2, Linkage.site(nameBootstrap(), MethodHandles.lookup(), "", nameSiteType()), null);
			} catch (final LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, key);
		} catch (final Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Cell 3 holds the handle that makeCallSite passes the first call to; its type comes from
	 * linkBootstrapType.
	 */
	private static MethodHandle linkBootstrap() {
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3, MethodHandles.lookup().findStatic(MethodHandleLinker2.class, "", linkBootstrapType()), null);
			} catch (final ReflectiveOperationException error) {
				linked = Linkage.keep(3, null, Linkage.failure(error));
			} catch (final LinkageError error) {
				linked = Linkage.keep(3, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType linkBootstrapType() {
		final Class<?>[] parameters = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
				Object[].class };
		return MethodType.methodType(Object.class, parameters);
	}

	/**
	 * Same pattern as floatCallbackName but stored in cell 4.
	 */
	private static String primaryCallbackName(final int slot, final long key) {
		Linkage linked = Linkage.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage.keep(4, Linkage.site(nameBootstrap(), MethodHandles.lookup(), "", nameSiteType()), null);
			} catch (final LinkageError error) {
				linked = Linkage.keep(4, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, key);
		} catch (final Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * One linked outcome per cell, either a value or the LinkageError raised while linking.
	 */
	private static final class Linkage {
		/**
		 * Cells 0, 2 and 4 hold name sites, 1 and 3 hold bootstrap handles.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);

		final Object value;

		final LinkageError error;

		Linkage(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}

		// keep the first linked state stored in the cell to avoid re-linking
		static Linkage keep(final int cell, final Object value, final LinkageError error) {
			// If threads race, compareAndSet lets only the first result land, and each caller then
			// returns whatever the cell holds, so all of them see the same outcome.
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		/**
		 * A stored failure is rethrown on every access, not just the first.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Arguments are lookup, name and type, so arguments[2] is the MethodType the new site's
		 * target must match exactly.
		 */
		static Object site(final MethodHandle bootstrap, final Object... arguments) {
			try {
				final Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite))
					throw new ClassCastException();
				if (!((CallSite) made).getTarget().type().equals(arguments[2]))
					throw new WrongMethodTypeException();
				return made;
			} catch (final Error error) {
				throw error;
			} catch (final Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Requires a bootstrap with at least two parameters whose first is a Lookup, then passes
		 * its result through an identity handle of the class in arguments[2] to check and convert
		 * it.
		 */
		static Object constant(final MethodHandle bootstrap, final Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (final Error error) {
				throw error;
			} catch (final Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * A LinkageError cause is returned as is; otherwise the exception kind is mapped to its
		 * error counterpart, falling back to IncompatibleClassChangeError.
		 */
		static LinkageError failure(final ReflectiveOperationException thrown) {
			if (thrown.getCause() instanceof LinkageError)
				return (LinkageError) thrown.getCause();
			LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException)
				error = new IllegalAccessError(thrown.getMessage());
			if (thrown instanceof NoSuchMethodException)
				error = new NoSuchMethodError(thrown.getMessage());
			if (thrown instanceof NoSuchFieldException)
				error = new NoSuchFieldError(thrown.getMessage());
			// The cause chain keeps the original exception when it has no cause of its own.
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		/**
		 * Same unchecked rethrow as the outer rethrow, used by the name lookups.
		 */
		static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
			throw (T) thrown;
		}
	}

}
