/*
 * Gives instances size and values operations over a target object, each through an accessor built
 * when the instance is created from text produced by a lazily linked call site. A table of masked
 * entries in resolved is unmasked once per slot by decodeSlot into decodedStrings, then parsed by
 * resolveClass, resolveField or resolveMethod into reflective objects that replace the entries.
 * bootstrap creates a MutableCallSite whose first call reaches invokeLinked; createHandle turns
 * the trailing long key into a getter, setter or method handle, and the site is relinked to it.
 * CallSiteCell stores each one-time handle, call site or linkage error per slot, keeping the first
 * one stored. The static initializer must fill the table before any decoding.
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
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * The static members hold the linking and member resolution; each instance only carries the two
 * accessors and delegates to them.
 */
public class DynamicBinder extends BaseLink {

	/**
	 * Built per instance from the text returned by the first text call site for the given slot and
	 * seed, declared with an int result and no parameters.
	 */
	public ReflectiveInvoker3 sizeAccessor = methodLink(textSite0(7420, 340855005182947L), false, int.class,
			new Class[] {});
	/**
	 * Built the same way from the second text call site, declared with a Collection result.
	 */
	public ReflectiveInvoker3 valuesAccessor = methodLink(textSite1(7421, 340855005182947L), false, Collection.class,
			new Class[] {});

	public DynamicBinder() {
		super(Constants.DYNAMIC_BINDER);
	}

	/**
	 * Shape expected of the link handle; bootstrap binds its first four arguments and the call's
	 * own arguments arrive collected in the Object array.
	 */
	private static MethodType linkType() {
		return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, MutableCallSite.class,
				String.class, MethodType.class, Object[].class });
	}

	/**
	 * Looks the handle up once and stores it, or the linkage error, in cell 3; later calls get the
	 * stored handle or rethrow the same error.
	 */
	private static MethodHandle linkHandle() {
		CallSiteCell cell = CallSiteCell.cells.get(3);
		if (cell == null) {
			try {
				cell = CallSiteCell.keep(3, MethodHandles.lookup().findStatic(DynamicBinder.class, "",
						DynamicBinder.linkType()), null);
			} catch (ReflectiveOperationException e) {
				cell = CallSiteCell.keep(3, null, CallSiteCell.failure(e));
			} catch (LinkageError e) {
				cell = CallSiteCell.keep(3, null, e);
			}
		}
		return (MethodHandle) cell.get();
	}

	// Resolves the real target on first call, relinks the call site to it and invokes it.
	private static Object invokeLinked(MethodHandles.Lookup caller, MutableCallSite site, String name,
			MethodType type, Object[] args) {
		try {
			// The key is the call's last argument, boxed in the array and unboxed by the cast;
			// createHandle uses it to choose the table entry to resolve.
			MethodHandle m = createHandle(caller, site, name, type, (long) args[args.length - 1]);
			// Relinking first means later calls through this site go straight to the resolved
			// member; explicitCastArguments adapts the handle to the site's exact type.
			site.setTarget(MethodHandles.explicitCastArguments(m, type));
			// This first call still has to be served here, so the collected array is spread back
			// into positional arguments, the key included, which the resolved handle drops.
			return m.asSpreader(Object[].class, args.length).invoke(args);
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * invokeExact in textSite0 and textSite1 depends on exactly this (int, long) to String type.
	 */
	private static MethodType textType() {
		return MethodType.methodType(String.class, new Class[] { int.class, long.class });
	}

	/**
	 * One bootstrap handle shared by both text call sites, cached in cell 1 in the same way as
	 * linkHandle.
	 */
	private static MethodHandle textHandle() {
		CallSiteCell cell = CallSiteCell.cells.get(1);
		if (cell == null) {
			try {
				cell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(DynamicBinder.class, "",
						DynamicBinder.bootstrapType()), null);
			} catch (ReflectiveOperationException e) {
				cell = CallSiteCell.keep(1, null, CallSiteCell.failure(e));
			} catch (LinkageError e) {
				cell = CallSiteCell.keep(1, null, e);
			}
		}
		return (MethodHandle) cell.get();
	}

	/**
	 * On first use creates a call site from textHandle and keeps it in cell 0; if threads race,
	 * compareAndSet keeps the first cell stored and all of them use it.
	 */
	private static String textSite0(int slot, long seed) {
		CallSiteCell cell = CallSiteCell.cells.get(0);
		if (cell == null) {
			try {
				cell = CallSiteCell.keep(0,
						CallSiteCell.site(DynamicBinder.textHandle(), MethodHandles.lookup(), "",
								DynamicBinder.textType()),
						null);
			} catch (LinkageError e) {
				cell = CallSiteCell.keep(0, null, e);
			}
		}
		try {
			// invokeExact needs the static types to match (int, long) to String exactly, which the
			// primitive arguments and the String cast supply.
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(slot, seed);
		} catch (Throwable t) {
			throw CallSiteCell.pass(t);
		}
	}

	/**
	 * Same as textSite0 but with its own call site in cell 2, so the two sites link independently
	 * while sharing one bootstrap handle.
	 */
	private static String textSite1(int slot, long seed) {
		CallSiteCell cell = CallSiteCell.cells.get(2);
		if (cell == null) {
			try {
				cell = CallSiteCell.keep(2,
						CallSiteCell.site(DynamicBinder.textHandle(), MethodHandles.lookup(), "",
								DynamicBinder.textType()),
						null);
			} catch (LinkageError e) {
				cell = CallSiteCell.keep(2, null, e);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(slot, seed);
		} catch (Throwable t) {
			throw CallSiteCell.pass(t);
		}
	}

	/**
	 * Plain text per slot, filled lazily by decodeSlot; a non-null entry means the slot is already
	 * decoded.
	 */
	private static final String[] decodedStrings = new String[5];

	/**
	 * Each slot holds a masked String until resolved, then the Class, Field or Method found for
	 * it; the instanceof String tests tell the states apart. Both arrays have 5 slots, so a key's
	 * slot must be 0 to 4.
	 */
	private static final Object[] resolved = new Object[5];

	// Decodes the masked table entry selected by the key once and caches the plain text.
	private static int decodeSlot(long key) {
		// The slot is the bits from 46 upward, so a key whose value above bit 46 is 2 selects slot
		// 2.
		int slot = (int) (key >>> 46);

		if (decodedStrings[slot] != null)
			return slot;
		Object data = resolved[slot];

		// Entries already resolved to objects, or null, are returned without decoding.
		if (!(data instanceof String)) {
			return slot;
		}

		int base = 0;
		// Bits 42 to 47 give a value from 0 to 63 that picks the base; 63 falls to the default.
		switch ((int) (key >>> 42 & 0x3fL)) {
		case 0:
			base = 13;
			break;
		case 1:
			base = 40;
			break;
		case 2:
			base = 4;
			break;
		case 3:
			base = 63;
			break;
		case 4:
			base = 58;
			break;
		case 5:
			base = 26;
			break;
		case 6:
			base = 20;
			break;
		case 7:
			base = 44;
			break;
		case 8:
			base = 17;
			break;
		case 9:
			base = 0;
			break;
		case 10:
			base = 11;
			break;
		case 11:
			base = 25;
			break;
		case 12:
			base = 32;
			break;
		case 13:
			base = 50;
			break;
		case 14:
			base = 52;
			break;
		case 15:
			base = 10;
			break;
		case 16:
			base = 29;
			break;
		case 17:
			base = 42;
			break;
		case 18:
			base = 51;
			break;
		case 19:
			base = 53;
			break;
		case 20:
			base = 12;
			break;
		case 21:
			base = 35;
			break;
		case 22:
			base = 21;
			break;
		case 23:
			base = 37;
			break;
		case 24:
			base = 33;
			break;
		case 25:
			base = 54;
			break;
		case 26:
			base = 18;
			break;
		case 27:
			base = 43;
			break;
		case 28:
			base = 16;
			break;
		case 29:
			base = 27;
			break;
		case 30:
			base = 7;
			break;
		case 31:
			base = 48;
			break;
		case 32:
			base = 46;
			break;
		case 33:
			base = 19;
			break;
		case 34:
			base = 49;
			break;
		case 35:
			base = 56;
			break;
		case 36:
			base = 45;
			break;
		case 37:
			base = 30;
			break;
		case 38:
			base = 38;
			break;
		case 39:
			base = 22;
			break;
		case 40:
			base = 47;
			break;
		case 41:
			base = 1;
			break;
		case 42:
			base = 24;
			break;
		case 43:
			base = 41;
			break;
		case 44:
			base = 55;
			break;
		case 45:
			base = 39;
			break;
		case 46:
			base = 36;
			break;
		case 47:
			base = 28;
			break;
		case 48:
			base = 2;
			break;
		case 49:
			base = 34;
			break;
		case 50:
			base = 61;
			break;
		case 51:
			base = 60;
			break;
		case 52:
			base = 5;
			break;
		case 53:
			base = 14;
			break;
		case 54:
			base = 9;
			break;
		case 55:
			base = 6;
			break;
		case 56:
			base = 3;
			break;
		case 57:
			base = 23;
			break;
		case 58:
			base = 62;
			break;
		case 59:
			base = 31;
			break;
		case 60:
			base = 57;
			break;
		case 61:
			base = 8;
			break;
		case 62:
			base = 59;
			break;
		default:
			base = 15;
		}

		long packed = key;
		int[] keys = new int[6];
		// Takes six 7-bit groups from the low 42 bits, i = 0 from bits 35 to 41 down to i = 5 from
		// bits 0 to 6, each reduced by the base modulo 128: a group of 5 with base 13 gives -8,
		// then 120.
		for (int i = 0; i < 6; i++) {
			int k = (int) (packed >>> 7 * (5 - i) & 0x7fL) - base;
			if (k < 0)
				k += 128;
			keys[i] = k;
		}

		char[] chars = ((String) data).toCharArray();
		// Character i is XORed with keys[i % 6]; a zero key ends the loop, leaving the remaining
		// characters as stored.
		for (int i = 0; i < chars.length; i++) {
			int k = keys[i % keys.length];
			if (k == 0)
				break;
			chars[i] ^= k;
		}
		// Cached so later calls for this slot return at the first check.
		decodedStrings[slot] = new String(chars);
		return slot;
	}

	/**
	 * A field entry decodes to holder key, field name and type key separated by backspace
	 * characters; the keys are base 36 and go through resolveClass. The Field found replaces the
	 * entry.
	 */
	private static Field resolveField(long key) {
		int compositeKey = decodeSlot(key);
		Object info = resolved[compositeKey];

		if (info instanceof String) {
			String parts = decodedStrings[compositeKey];
			int off = 0;
			int end = parts.indexOf('\b');
			Class<?> holder = resolveClass(Long.parseLong(parts.substring(off, end), 36));
			off = parts.indexOf('\b', end + 1);
			String fieldName = parts.substring(end + 1, off);
			Class<?> fieldType = resolveClass(Long.parseLong(parts.substring(off + 1), 36));
			Class<?> searchForm = holder;

			// Order per class: its declared fields, then its interfaces depth-first, then its
			// superclass; the first match wins.
			while (true) {
				Field lookedUp = findDeclaredField(searchForm, fieldName, fieldType);
				if (lookedUp != null) {
					resolved[compositeKey] = lookedUp;

					return lookedUp;
				}
				Class<?>[] supers = searchForm.getInterfaces();
				if (supers != null)
					for (int i = 0; i < supers.length; i++) {
						Field m = findFieldInInterfaces(supers[i], fieldName, fieldType);
						if (m != null) {
							resolved[compositeKey] = m;

							return m;
						}
					}
				// Reaching Object with no match throws, naming holder, field type and field name.
				if (searchForm.getName().equals("java.lang.Object")) {
					StringBuffer sb = new StringBuffer();
					sb.append("NoSuchFieldException in ").append(holder.getName()).append(' ')
							.append(fieldType.getName()).append(' ').append(fieldName);
					throw new RuntimeException(sb.toString());
				}
				// With no superclass the search continues from the class resolved from a fixed key
				// rather than stopping.
				if ((searchForm = searchForm.getSuperclass()) == null) {
					searchForm = resolveClass(260587039145765L);
				}
			}
		} else {
			return (Field) info;
		}

	}

	/**
	 * Loads the decoded name with Class.forName and stores the Class back; failures keep only the
	 * exception text. Non-String entries, such as the one in slot 1, are returned as they are.
	 */
	private static Class<?> resolveClass(long key) {
		int compositeKey = decodeSlot(key);
		Object info = resolved[compositeKey];
		try {
			if (info instanceof String) {
				String classname = decodedStrings[compositeKey];
				return (Class<?>) (resolved[compositeKey] = Class.forName(classname));
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		return (Class<?>) info;
	}

	private static Method resolveMethod(long key) {
		int compositeKey = decodeSlot(key);
		Object info = resolved[compositeKey];

		if (info instanceof String) {
			// A method entry is holder, name, then class keys each ending in a backspace, the last
			// being the return type: for holder, name, A, R there are two separators after the
			// name, so one parameter A and return type R.
			String parts = decodedStrings[compositeKey];

			int off = 0;
			int end = parts.indexOf('\b');
			Class<?> holder = resolveClass(Long.parseLong(parts.substring(off, end), 36));
			off = parts.indexOf('\b', end + 1);
			String mname = parts.substring(end + 1, off);
			int ptypcnt = -1;
			int nextoff = off;
			// Counts the separators after the one ending the name; ptypcnt starts at -1 so the
			// first pass cancels out.
			do {
				ptypcnt++;
				nextoff++;
			} while ((nextoff = parts.indexOf('\b', nextoff)) > -1);
			Class<?>[] ptyps = new Class<?>[ptypcnt - 1];
			nextoff = off + 1;
			// The last encoded class is the return type, the ones before it are the parameters.
			Class<?> rtyp = null;
			for (int i = 0; i < ptypcnt; i++) {
				end = parts.indexOf('\b', nextoff);
				rtyp = resolveClass(Long.parseLong(parts.substring(nextoff, end), 36));
				if (i < ptypcnt - 1)
					ptyps[i] = rtyp;
				nextoff = end + 1;
			}
			Class<?> searchForm = holder;
			// First pass checks only declared methods up the superclass chain, stopping at Object
			// or, when the chain ends, after resolving the fixed-key class.
			while (true) {
				Method lookedUp = findDeclaredMethod(searchForm, mname, rtyp, ptyps.length, ptyps);
				if (lookedUp != null) {
					resolved[compositeKey] = lookedUp;

					return lookedUp;
				}
				if (searchForm.getName().equals("java.lang.Object")) {
					break;
				}
				if ((searchForm = searchForm.getSuperclass()) == null) {
					resolveClass(260587039145765L);
					break;
				}
			}

			// Second pass tries the interfaces of the holder and of each superclass, moving to the
			// fixed-key class when a superclass is missing and ending at Object.
			Class<?> interfaceForm = holder;
			do {
				Class<?>[] supers = interfaceForm.getInterfaces();
				if (supers != null)
					for (int i = 0; i < supers.length; i++) {
						Method m = findMethodInInterfaces(supers[i], mname, rtyp, ptyps.length, ptyps);
						if (m != null) {
							resolved[compositeKey] = m;
							return m;
						}
					}
				if (interfaceForm.getName().equals("java.lang.Object")) {
					break;
				}
			} while ((interfaceForm = interfaceForm.getSuperclass()) != null || (interfaceForm = resolveClass(
					260587039145765L)) != null);
			// No match anywhere: the message lists holder, return type, name and parameter types.
			StringBuffer sb = new StringBuffer();
			sb.append("NoSuchMethodException in ").append(holder.getName()).append(' ').append(rtyp.getName())
					.append(' ').append(mname).append('(');
			for (int i = 0; i < ptypcnt - 1; i++) {
				sb.append(ptyps[i].getName());
				if (i + 1 < ptypcnt - 1) {
					sb.append(", ");
				}
			}
			sb.append(')');
			throw new RuntimeException(sb.toString());
		}

		return (Method) info;
	}

	/**
	 * Matches name and identical type, with no assignability; returns the first match in
	 * getDeclaredFields order, or null.
	 */
	private static Field findDeclaredField(Class<?> clazz, String name, Class<?> type) {
		Field matching = null;
		for (Field field : clazz.getDeclaredFields()) {
			if (field.getName().equals(name) && field.getType() == type) {
				matching = field;
				break;
			}
		}
		return matching;
	}

	/**
	 * Requires the same name, identical return type, the given parameter count and each parameter
	 * type identical; no widening or boxing is applied.
	 */
	private static Method findDeclaredMethod(Class<?> clazz, String name, Class<?> rtype, int pcnt,
			Class<?>[] ptypes) {
		Method matching = null;
		for (Method method : clazz.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getReturnType() == rtype) {
				Class<?>[] mptypes = method.getParameterTypes();
				if (mptypes.length != pcnt) {
					continue;
				}
				boolean matchingPTypes = true;
				for (int i = 0; i < pcnt; i++) {
					if (mptypes[i] != ptypes[i]) {
						matchingPTypes = false;
						break;
					}
				}
				if (matchingPTypes) {
					matching = method;
					break;
				}
			}
		}
		return matching;
	}

	/**
	 * Depth-first: the interface's own fields, then each superinterface in getInterfaces order.
	 */
	private static Field findFieldInInterfaces(Class<?> clazz, String name, Class<?> type) {
		Field rst = null;
		if ((rst = findDeclaredField(clazz, name, type)) != null) {
			return rst;
		}

		Class<?>[] supers = clazz.getInterfaces();
		if (supers != null)
			for (int i = 0; i < supers.length; i++)
				if ((rst = findFieldInInterfaces(supers[i], name, type)) != null) {
					return rst;
				}
		return null;
	}

	private static Method findMethodInInterfaces(Class<?> clazz, String name, Class<?> rtype, int pcnt,
			Class<?>[] ptypes) {
		Method rst = null;
		if ((rst = findDeclaredMethod(clazz, name, rtype, pcnt, ptypes)) != null) {
			return rst;
		}
		Class<?>[] supers = clazz.getInterfaces();
		if (supers != null)
			for (int i = 0; i < supers.length; i++)
				if ((rst = findMethodInInterfaces(supers[i], name, rtype, pcnt, ptypes)) != null) {
					return rst;
				}
		return null;
	}

	/**
	 * The initial target collects every call argument into an Object array and prepends caller,
	 * site, name and type, so the first call reaches the link handle with everything it needs to
	 * relink this same site.
	 */
	private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
		MutableCallSite site = new MutableCallSite(type);
		try {
			MethodHandle m = MethodHandles.insertArguments(
					linkHandle().asCollector(Object[].class, type.parameterCount()), 0, caller, site, name, type);
			site.setTarget(MethodHandles.explicitCastArguments(m, type));
			return site;
		} catch (Exception e) {
			// The message carries call name and type, with the original exception kept as cause.
			StringBuilder sb = new StringBuilder();
			sb.append("").append(" : ")
					.append(name).append(" : ").append(type.toString());
			throw new RuntimeException(sb.toString(), e);
		}
	}

	/**
	 * The usual three-argument bootstrap shape, used to look up textHandle.
	 */
	private static MethodType bootstrapType() {
		return MethodType.methodType(CallSite.class,
				new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
	}

	/**
	 * The cast to T is erased, so t is thrown unchanged even when checked; callers write throw
	 * rethrow(t) so the compiler sees the path end.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}

	/**
	 * Slot 1 is pre-resolved to the primitive int class with its text already filled, so
	 * decodeSlot returns at once and resolveClass hands the class back directly; the other slots
	 * hold String entries decoded on first use.
	 */
	private static void initTable() {
		Object[] table = resolved;
		table[0] = "";
		table[1] = Integer.TYPE;
		decodedStrings[1] = "java/lang/Integer";
		table[2] = "";
		table[3] = "";
		table[4] = "";
	}

	// The first character of the call name selects field getter/setter or method handle kind.
	private static MethodHandle createHandle(MethodHandles.Lookup caller, MutableCallSite site, String name,
			MethodType type, long key) {
		char bytecode = name.charAt(0);
		Field field = null;
		Method m = null;
		MethodHandle mh = null;
		try {
			if (bytecode == 'x' || bytecode == 'F' || bytecode == '\u00fa' || bytecode == 'D') {
				field = resolveField(key);
				Class<?> owner = field.getDeclaringClass();
				String fieldName = field.getName();
				Class<?> fieldType = field.getType();
				if (bytecode == 'x') {
					mh = caller.findGetter(owner, fieldName, fieldType);
				} else if (bytecode == 'F') {
					mh = caller.findSetter(owner, fieldName, fieldType);
				} else if (bytecode == '\u00fa') {
					mh = caller.findStaticGetter(owner, fieldName, fieldType);
				} else {
					mh = caller.findStaticSetter(owner, fieldName, fieldType);
				}
			} else {
				m = resolveMethod(key);
				Class<?> owner = m.getDeclaringClass();
				String mname = m.getName();
				MethodType mtype = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
				if (bytecode == '\u00ef') {
					mh = caller.findVirtual(owner, mname, mtype);
				} else if (bytecode == 'm') {
					mh = caller.findStatic(owner, mname, mtype);
				} else {
					mh = caller.findSpecial(owner, mname, mtype, owner);
				}
			}
			// Adds an ignored long parameter at the last position, so the handle takes the
			// trailing key that every linked call passes and matches the call type.
			mh = MethodHandles.dropArguments(mh, type.parameterCount() - 1, new Class<?>[] { long.class });
			return mh;
		} catch (Exception e) {
			StringBuilder sb = new StringBuilder();
			sb.append(e.getClass().getName()).append(" : ").append(
					field != null ? field.toString() : (m != null ? m.toString() : " null ")).append(" : ")
					.append((e.toString()));
			throw new RuntimeException(sb.toString());
		}
	}

	/**
	 * Slots: 0 and 2 hold the text call sites, 1 the text bootstrap handle, 3 the link handle.
	 */
	private static final class CallSiteCell {
		final static AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(4);

		final Object value;
		final LinkageError error;

		CallSiteCell(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet installs only into an empty slot, so the first writer wins; the returned
		 * cell may be another thread's.
		 */
		static CallSiteCell keep(int slot, Object value, LinkageError error) {
			cells.compareAndSet(slot, null, new CallSiteCell(value, error));
			return cells.get(slot);
		}

		/**
		 * A stored error is thrown on every get, so a failed link fails the same way each time
		 * with no retry.
		 */
		Object get() throws LinkageError {
			if (error != null)
				throw error;
			return value;
		}

		/**
		 * Rejects a result that is not a CallSite or whose target type differs from arguments[2];
		 * Errors pass through, other throwables become BootstrapMethodError.
		 */
		static Object site(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
			try {
				Object result = bootstrap.invokeWithArguments(arguments);
				if (!(result instanceof java.lang.invoke.CallSite))
					throw new ClassCastException();
				if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(arguments[2]))
					throw new WrongMethodTypeException();
				return result;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * A LinkageError cause is returned as is; otherwise the exception kind picks
		 * IllegalAccessError, NoSuchMethodError, NoSuchFieldError or IncompatibleClassChangeError,
		 * with the cause set to the original cause or the exception itself.
		 */
		static LinkageError failure(ReflectiveOperationException e) {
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

		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
	}

	public Collection values(Object target) {
		// The accessor's result is cast to Collection; size uses invokeInt for its int result.
		return (Collection) this.valuesAccessor.invoke(target);
	}

	public int size(Object target) {
		return this.sizeAccessor.invokeInt(target);
	}

	static {
		// Static initializers run in text order, so both arrays exist when the table is filled,
		// before any decoding.
		initTable();
	}
}
