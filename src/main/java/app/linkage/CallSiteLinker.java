/*
 * Resolves classes, methods and fields from encoded long keys and links mutable call sites to
 * them; instances also carry a slot, an index and a MouseButton handler. A long key picks a slot
 * in the five-entry names/cache tables, and decodeEntry turns that slot's pending String into a
 * descriptor once. resolveClass, resolveMethod and resolveField then parse the descriptor, search
 * the type hierarchy by reflection, and store the result back into cache so later lookups skip the
 * search. linkCallSite creates a MutableCallSite whose first target is the bootstrapHandleB handle
 * with the site bound in; bootstrapInvoke, which has that handle's shape, builds the real handle
 * through createHandle, installs it and runs it. LinkCell slots cache the bootstrap handles and
 * string call site per process, and the static initializer fills the tables before any lookup.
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
 * Instances are plain values: slot and index are also returned by getX and getY, and getHandler
 * and getButton both return the same handler.
 */
public class CallSiteLinker implements InputEvent, UiEvent, PanelEvent, OverlayEvent {
	/**
	 * Decoded descriptor per table slot; a non-null entry tells decodeEntry that the slot is
	 * already decoded.
	 */
	private static final String[] names = new String[5];
	private MouseButton handler;
	private boolean active;
	/**
	 * Per slot, either a String that still needs decoding and resolution, or the Class, Method or
	 * Field that replaced it; each resolver's instanceof String check relies on this.
	 */
	private static final Object[] cache = new Object[5];
	private static RegistryEntry[] registry;
	private int slot;
	private int index;

	/**
	 * Depth-first search: the type's own declared methods first, then each superinterface
	 * recursively in getInterfaces order, returning the first match or null.
	 */
	private static Method findMethodInHierarchy(Class type, String name, Class returnType, int paramCount, Class[] paramTypes) {
		Method method = findDeclaredMethod(type, name, returnType, paramCount, paramTypes);
		if (method != null) {
			return method;
		}
		Class[] interfaces = type.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				Method method2 = findMethodInHierarchy(interfaces[i], name, returnType, paramCount, paramTypes);
				if (method2 != null) return method2;
			}
		}
		return null;
	}

	public static RegistryEntry[] getRegistry() {
		return registry;
	}

	/**
	 * Returns the cached Method if the slot is resolved; otherwise parses the descriptor, searches
	 * superclasses and then interfaces, caches the hit, or throws a RuntimeException naming the
	 * wanted signature.
	 */
	private static Method resolveMethod(long data) {
		int offset = decodeEntry(data);
		Object cached = cache[offset];
		if (cached instanceof String) {
			String descriptor = names[offset];
			int pos = descriptor.indexOf(8);
			// The descriptor is split on char 8; its first field is a base-36 key for the owner
			// class.
			Class type = resolveClass(Long.parseLong(descriptor.substring(0, pos), 36));
			pos++;
			int next = descriptor.indexOf(8, pos);
			String name = descriptor.substring(pos, next);
			// Counts the separators after the name, which equals the number of type keys because
			// each key ends with one; for owner, name, P1, P2, R, each followed by a separator,
			// count is 3.
			int count = -1;
			int i = next;
			do {
				count++;
				i++;
			} while ((i = descriptor.indexOf(8, i)) > -1);
			// All keys except the last are parameter types, so the example above gives two
			// parameters.
			Class[] paramTypes = new Class[count - 1];
			Class returnType = null;
			int j = next + 1;
			for(int i5 = 0; i5 < count; i5++) {
				int last = j;
				j = descriptor.indexOf(8, j);
				String w = descriptor.substring(last, j);
				// Every key is resolved into returnType, so after the loop it holds the last key,
				// the return type.
				returnType = resolveClass(Long.parseLong(w, 36));
				if (i5 < paramTypes.length) {
					paramTypes[i5] = returnType;
				}
				j++;
			}
			// First pass: declared methods only, walking up the superclass chain until
			// java.lang.Object has been checked.
			Class superType = type;
			while (true) {
				Method method = findDeclaredMethod(superType, name, returnType, paramTypes.length, paramTypes);
				if (method != null) {
					cache[offset] = method;
					return method;
				}
				String name2 = superType.getName();
				if (name2.equals("java.lang.Object")) break;
				// A null superclass (an interface or primitive) switches to the class resolved
				// from a fixed key and ends this pass.
				if ((superType = superType.getSuperclass()) == null) {
					superType = resolveClass(264236751965944L);
					break;
				}
			}
			// Second pass: at each level of the chain, search the interfaces recursively; it stops
			// only once java.lang.Object has been reached.
			Class type2 = type;
			while (true) {
				Class[] interfaces = type2.getInterfaces();
				if (interfaces != null) {
					for (int i2 = 0; i2 < interfaces.length; i2++) {
						Method method2 = findMethodInHierarchy(interfaces[i2], name, returnType, paramTypes.length, paramTypes);
						if (method2 != null) {
							cache[offset] = method2;
							return method2;
						}
					}
				}
				String name3 = type2.getName();
				if (name3.equals("java.lang.Object")) break;
				if ((type2 = type2.getSuperclass()) == null) {
					type2 = resolveClass(264236751965944L);
				}
			}
			// Message lists owner, return type, name and comma-separated parameter types.
			StringBuffer err = new StringBuffer();
			err.append("NoSuchMethodException in ")
					.append(type.getName())
					.append(' ')
					.append(returnType.getName())
					.append(' ')
					.append(name)
					.append('(');
			for(int i3 = 0; i3 < paramTypes.length; i3++) {
				err.append(paramTypes[i3].getName());
				if (i3 + 1 < paramTypes.length) {
					err.append(", ");
				}
			}
			err.append(')');
			throw new RuntimeException(err.toString());
		}
		Method method3 = (Method)cached;
		return method3;
	}

	/**
	 * Only the instance fields are set; active stays false until setActive is called.
	 */
	public CallSiteLinker(int i, int j, MouseButton button) {
		slot = i;
		index = j;
		handler = button;
	}

	/**
	 * Same depth-first order as findMethodInHierarchy, but matches fields on name and exact type.
	 */
	private static Field findFieldInHierarchy(Class type, String name, Class fieldType) {
		Field field = findDeclaredField(type, name, fieldType);
		if (field != null) {
			return field;
		}
		Class[] interfaces = type.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				Field field2 = findFieldInHierarchy(interfaces[i], name, fieldType);
				if (field2 != null) return field2;
			}
		}
		return null;
	}

	/**
	 * Runs on the first call through a site: the trailing long argument is the lookup key, the new
	 * handle replaces the site target, and this call's arguments are forwarded to it.
	 */
	private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, Object[] args) {
		try {
			long n = (long)args[args.length - 1];
			MethodHandle delegate = createHandle(lookup, callSite, name, type, n);
			// The cast adapts the delegate to the site's exact type so setTarget accepts it.
			MethodHandle target = MethodHandles.explicitCastArguments(delegate, type);
			callSite.setTarget(target);
			// The spreader takes every argument, the trailing long included, because createHandle
			// appended a dropped long parameter.
			MethodHandle spreader = delegate.asSpreader(Object[].class, args.length);
			Object result = spreader.invoke(args);
			return result;
		}
		catch (Throwable t) {
			// Rethrows the original throwable unchanged, checked or not, instead of wrapping it.
			throw rethrowUnchecked(t);
		}
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * Descriptor layout is owner key, name and field type key, separated by char 8, with no
	 * trailing separator after the type key.
	 */
	private static Field resolveField(long data) {
		int offset = decodeEntry(data);
		Object cached = cache[offset];
		if (cached instanceof String) {
			String descriptor = names[offset];
			int pos = descriptor.indexOf(8);
			Class type = resolveClass(Long.parseLong(descriptor.substring(0, pos), 36));
			pos++;
			int next = descriptor.indexOf(8, pos);
			String name = descriptor.substring(pos, next);
			next++;
			Class fieldType = resolveClass(Long.parseLong(descriptor.substring(next), 36));
			Class superType = type;
			// At each level the declared fields are checked first, then the interfaces
			// recursively, before moving to the superclass; the loop ends after java.lang.Object.
			while (true) {
				Field field = findDeclaredField(superType, name, fieldType);
				if (field != null) {
					cache[offset] = field;
					return field;
				}
				Class[] interfaces = superType.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; i++) {
						Field field2 = findFieldInHierarchy(interfaces[i], name, fieldType);
						if (field2 != null) {
							cache[offset] = field2;
							return field2;
						}
					}
				}
				String name2 = superType.getName();
				if (name2.equals("java.lang.Object")) break;
				if ((superType = superType.getSuperclass()) == null) {
					superType = resolveClass(264236751965944L);
				}
			}
			StringBuffer err = new StringBuffer();
			err.append("NoSuchFieldException in ")
					.append(type.getName())
					.append(' ')
					.append(fieldType.getName())
					.append(' ')
					.append(name);
			throw new RuntimeException(err.toString());
		}
		Field field3 = (Field)cached;
		return field3;
	}

	@Override
	public String toString() {
		// Formats slot, index and handler with a pattern returned by the linked string call site.
		return String.format(invokeStringSite(9835, 313439503733621L), getSlot(), getIndex(), getHandler());
	}

	/**
	 * Declared fields only, with an exact type match, so a field whose type is a subtype does not
	 * count.
	 */
	private static Field findDeclaredField(Class owner, String name, Class fieldType) {
		Field[] fields = owner.getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			Field field = fields[i];
			String name2 = field.getName();
			if (name2.equals(name) && field.getType() == fieldType) return field;
		}
		return null;
	}

	public MouseButton getHandler() {
		return handler;
	}

	public int getIndex() {
		return index;
	}

	public MouseButton getButton() {
		return handler;
	}

	public int getX() {
		return slot;
	}

	public int getY() {
		return index;
	}

	// Decodes the table entry selected by the high bits of data (once) and returns its slot.
	private static int decodeEntry(long data) {
		// The top 18 bits pick the slot; any value of 5 or more makes the array access throw.
		int u = (int)(data >>> 46);
		// Decoding happens once: a slot returns early if its string is already stored or its cache
		// entry has already been resolved.
		if (names[u] != null) {
			return u;
		}
		Object hash = cache[u];
		if (!(hash instanceof String)) {
			return u;
		}
		int shift = 0;
		// Bits 42 to 47 select a base value from 0 to 63, used to offset the six key bytes below.
		switch ((int)(data >>> 42 & 63)) {
		case 0:
			shift = 49;
			break;
		case 1:
			shift = 22;
			break;
		case 2:
			shift = 35;
			break;
		case 3:
			shift = 15;
			break;
		case 4:
			shift = 6;
			break;
		case 5:
			shift = 29;
			break;
		case 6:
			shift = 57;
			break;
		case 7:
			shift = 30;
			break;
		case 8:
			shift = 52;
			break;
		case 9:
			shift = 45;
			break;
		case 10:
			shift = 58;
			break;
		case 11:
			shift = 38;
			break;
		case 12:
			shift = 31;
			break;
		case 13:
			shift = 24;
			break;
		case 14:
			shift = 51;
			break;
		case 15:
			shift = 26;
			break;
		case 16:
			shift = 27;
			break;
		case 17:
			shift = 12;
			break;
		case 18:
			shift = 48;
			break;
		case 19:
			shift = 10;
			break;
		case 20:
			shift = 18;
			break;
		case 21:
			shift = 7;
			break;
		case 22:
			shift = 53;
			break;
		case 23:
			shift = 37;
			break;
		case 24:
			shift = 3;
			break;
		case 25:
			shift = 17;
			break;
		case 26:
			shift = 9;
			break;
		case 27:
			shift = 23;
			break;
		case 28:
			shift = 41;
			break;
		case 29:
			shift = 32;
			break;
		case 30:
			shift = 0;
			break;
		case 31:
			shift = 2;
			break;
		case 32:
			shift = 43;
			break;
		case 33:
			shift = 28;
			break;
		case 34:
			shift = 44;
			break;
		case 35:
			shift = 62;
			break;
		case 36:
			shift = 46;
			break;
		case 37:
			shift = 8;
			break;
		case 38:
			shift = 33;
			break;
		case 39:
			shift = 13;
			break;
		case 40:
			shift = 61;
			break;
		case 41:
			shift = 20;
			break;
		case 42:
			shift = 14;
			break;
		case 43:
			shift = 56;
			break;
		case 44:
			shift = 1;
			break;
		case 45:
			shift = 25;
			break;
		case 46:
			shift = 60;
			break;
		case 47:
			shift = 36;
			break;
		case 48:
			shift = 54;
			break;
		case 49:
			shift = 59;
			break;
		case 50:
			shift = 47;
			break;
		case 51:
			shift = 4;
			break;
		case 52:
			shift = 50;
			break;
		case 53:
			shift = 42;
			break;
		case 54:
			shift = 11;
			break;
		case 55:
			shift = 16;
			break;
		case 56:
			shift = 19;
			break;
		case 57:
			shift = 55;
			break;
		case 58:
			shift = 39;
			break;
		case 59:
			shift = 5;
			break;
		case 60:
			shift = 34;
			break;
		case 61:
			shift = 40;
			break;
		case 62:
			shift = 63;
			break;
		default:
			shift = 21;
		}
		int i = shift;
		int[] shifts = new int[6];
		for(int shiftIdx = 0; shiftIdx < 6; shiftIdx++) {
			// Takes six 7-bit groups from the low 42 bits, highest first, and subtracts the base
			// mod 128; for example, a group of 10 with base 49 gives 10 - 49 + 128 = 89.
			int n = (int)(data >>> 7 * (5 - shiftIdx) & 0x7F) - i;
			if (n < 0) {
				n += 128;
			}
			shifts[shiftIdx] = n;
		}
		char[] chars = ((String)hash).toCharArray();
		for(int charIdx = 0; charIdx < chars.length; charIdx++) {
			int shift2 = shifts[charIdx % shifts.length];
			// A zero key stops the loop, so every character from there on is kept as stored.
			if (shift2 == 0) break;
			chars[charIdx] ^= shift2;
		}
		// Publishing the result in names is what makes later calls for this slot return early.
		names[u] = new String(chars);
		return u;
	}

	/**
	 * Loads the named class with Class.forName the first time and caches the Class over the
	 * pending String; failures become a RuntimeException carrying the original exception's text.
	 */
	private static Class resolveClass(long data) {
		Class type = null;
		int index = decodeEntry(data);
		Object cached = cache[index];
		try {
			if (cached instanceof String) {
				String className = names[index];
				type = Class.forName(className);
				cache[index] = type;
				return type;
			}
		}
		catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		Class<Object> existing = (Class)cached;
		return existing;
	}

	/**
	 * Slot 1 is already resolved to int.class and marked decoded; every other slot holds a String
	 * resolved on first use.
	 */
	private static void initTables() {
		cache[0] = "";
		cache[1] = int.class;
		names[1] = "java/lang/Integer";
		cache[2] = "";
		cache[3] = "";
		cache[4] = "";
	}

	// The first character of name selects a field accessor or the kind of method lookup.
	private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, long data) {
		char kind = name.charAt(0);
		Field field = null;
		Method method = null;
		try {
			MethodHandle handle;
			if (kind != 'D' && kind != '\u00c0' && kind != 'X' && kind != '\u00f8') {
				method = resolveMethod(data);
				Class owner = method.getDeclaringClass();
				String memberName = method.getName();
				MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if (kind == '\u00ef') {
					handle = lookup.findVirtual(owner, memberName, methodType);
				} else if (kind == 'M') {
					handle = lookup.findStatic(owner, memberName, methodType);
				} else {
					// Uses the declaring class as the special caller, so the lookup needs private
					// access to that class.
					handle = lookup.findSpecial(owner, memberName, methodType, owner);
				}
			} else {
				field = resolveField(data);
				Class owner = field.getDeclaringClass();
				String memberName = field.getName();
				Class fieldType = field.getType();
				if (kind == 'D') {
					handle = lookup.findGetter(owner, memberName, fieldType);
				} else if (kind == '\u00c0') {
					handle = lookup.findSetter(owner, memberName, fieldType);
				} else if (kind == 'X') {
					handle = lookup.findStaticGetter(owner, memberName, fieldType);
				} else {
					handle = lookup.findStaticSetter(owner, memberName, fieldType);
				}
			}
			// Inserts an ignored long at the last position so the handle accepts the key argument
			// that the call site passes.
			return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
		}
		catch (Exception e) {
			// Message combines exception class, the member resolved so far (if any) and the
			// exception text.
			StringBuilder err = new StringBuilder();
			err.append(e.getClass().getName())
					.append(" : ")
					.append(field != null ? field.toString() : method != null ? method.toString() : " null ")
					.append(" : ")
					.append(e.toString());
			throw new RuntimeException(err.toString());
		}
	}

	/**
	 * The returned site starts with a target that collects all call arguments into an Object[] and
	 * has lookup, site, name and type bound in front.
	 */
	private static CallSite linkCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
		MutableCallSite callSite = new MutableCallSite(type);
		try {
			callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandleB()
					.asCollector(Object[].class, type.parameterCount()), 0, lookup, callSite, name, type), type));
			return callSite;
		}
		catch (Exception e) {
			throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
					.append(type.toString()).toString(), e);
		}
	}

	/**
	 * Matches name, exact return type, parameter count and each parameter type by identity;
	 * inherited members are left to the callers' hierarchy walks.
	 */
	private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
		Method[] methods = owner.getDeclaredMethods();
		for (int i = 0; i < methods.length; i++) {
			Method method = methods[i];
			if (method.getName().equals(name) && method.getReturnType() == returnType) {
				Class[] parameterTypes = method.getParameterTypes();
				if (parameterTypes.length == paramCount) {
					int p = 0;
					while (true) {
						if (p >= paramCount) {
							return method;
						}
						if (parameterTypes[p] != paramTypes[p]) {
							break;
						}
						p++;
					}
				}
			}
		}
		return null;
	}

	public boolean isActive() {
		return active;
	}

	public static void setRegistry(RegistryEntry[] registry) {
		CallSiteLinker.registry = registry;
	}

	public int getSlot() {
		return slot;
	}

	/**
	 * The unchecked cast lets any throwable leave without a throws clause; the return type only
	 * lets callers write throw.
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable th) throws T {
		throw (T) th;
	}

	/**
	 * Links cell 0 on first use by bootstrapping with the lookup, an empty name and an (int, long)
	 * to String type, then calls the target exactly with the two arguments.
	 */
	private static String invokeStringSite(int indy0, long indy1) {
	LinkCell linked = LinkCell.cells.get(0);
	if (linked == null) {
	try {
	linked = LinkCell.keep(0, LinkCell.site(bootstrapHandleA(), MethodHandles.lookup(), "", stringSiteType()), null);
	} catch (LinkageError error) {
	// A linkage failure is stored, so this call and every later one rethrow the same error.
	linked = LinkCell.keep(0, null, error);
	}
	}
	try {
	// invokeExact needs the target type to be exactly (int, long) String, which LinkCell.site
	// checks.
	return (String)(((CallSite)linked.get()).getTarget().invokeExact(indy0, indy1));
	} catch (Throwable thrown) {
	throw LinkCell.pass(thrown);
	}
	}
	/**
	 * Lazily looks up and caches a static handle of bootstrapTypeA's type in cell 1, storing any
	 * lookup failure as a LinkageError.
	 */
	private static MethodHandle bootstrapHandleA() {
	LinkCell linked = LinkCell.cells.get(1);
	if (linked == null) {
	try {
	linked = LinkCell.keep(1, MethodHandles.lookup().findStatic(CallSiteLinker.class, "", bootstrapTypeA()), null);
	} catch (ReflectiveOperationException error) {
	linked = LinkCell.keep(1, null, LinkCell.failure(error));
	} catch (LinkageError error) {
	linked = LinkCell.keep(1, null, error);
	}
	}
	return (MethodHandle)linked.get();
	}
	private static MethodType bootstrapTypeA() {
	Class[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
	return MethodType.methodType(CallSite.class, parameters);
	}
	private static MethodType stringSiteType() {
	Class[] parameters = {int.class, long.class};
	return MethodType.methodType(String.class, parameters);
	}
	/**
	 * Same lazy caching as bootstrapHandleA, in cell 2 with bootstrapTypeB's type, whose
	 * parameters match bootstrapInvoke.
	 */
	private static MethodHandle bootstrapHandleB() {
	LinkCell linked = LinkCell.cells.get(2);
	if (linked == null) {
	try {
	linked = LinkCell.keep(2, MethodHandles.lookup().findStatic(CallSiteLinker.class, "", bootstrapTypeB()), null);
	} catch (ReflectiveOperationException error) {
	linked = LinkCell.keep(2, null, LinkCell.failure(error));
	} catch (LinkageError error) {
	linked = LinkCell.keep(2, null, error);
	}
	}
	return (MethodHandle)linked.get();
	}
	private static MethodType bootstrapTypeB() {
	Class[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
	return MethodType.methodType(Object.class, parameters);
	}
	/**
	 * Each cell holds either a value or the LinkageError raised while producing it.
	 */
	private static final class LinkCell {
	/**
	 * Slot 0 holds the string call site, slot 1 handle A and slot 2 handle B.
	 */
	static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(3);

	final Object value;
	final LinkageError error;

	LinkCell(Object value, LinkageError error) {
	this.value = value;
	this.error = error;
	}

	static LinkCell keep(int cell, Object value, LinkageError error) {
	// compareAndSet keeps the first stored cell, so racing threads all read back the same result.
	cells.compareAndSet(cell, null, new LinkCell(value, error));
	return cells.get(cell);
	}

	/**
	 * Rethrows the stored error on every call instead of returning null.
	 */
	Object get() {
	if (error != null) {
	throw error;
	}
	return value;
	}

	/**
	 * Runs a bootstrap handle and checks that the result is a CallSite whose target type equals
	 * arguments[2]; Errors pass through and other throwables become BootstrapMethodError.
	 */
	static Object site(MethodHandle bootstrap, Object... arguments) {
	try {
	Object made = bootstrap.invokeWithArguments(arguments);
	if (!(made instanceof CallSite)) {
	throw new ClassCastException();
	}
	if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
	throw new WrongMethodTypeException();
	}
	return made;
	}
	catch (Error error) {
	throw error;
	}
	catch (Throwable thrown) {
	throw new BootstrapMethodError(thrown);
	}
	}

	/**
	 * Runs a bootstrap that takes a Lookup first and at least two parameters, casting its result
	 * through identity on the class given in arguments[2].
	 */
	static Object constant(MethodHandle bootstrap, Object... arguments) {
	try {
	if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
	throw new BootstrapMethodError();
	}
	return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
	}
	catch (Error error) {
	throw error;
	}
	catch (Throwable thrown) {
	throw new BootstrapMethodError(thrown);
	}
	}

	/**
	 * Returns a LinkageError cause as is; otherwise maps access, missing-method and missing-field
	 * exceptions to the matching Error, and anything else to IncompatibleClassChangeError.
	 */
	static LinkageError failure(ReflectiveOperationException thrown) {
	if (thrown.getCause() instanceof LinkageError) {
	return (LinkageError)thrown.getCause();
	}
	LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
	if (thrown instanceof IllegalAccessException) {
	error = new IllegalAccessError(thrown.getMessage());
	}
	if (thrown instanceof NoSuchMethodException) {
	error = new NoSuchMethodError(thrown.getMessage());
	}
	if (thrown instanceof NoSuchFieldException) {
	error = new NoSuchFieldError(thrown.getMessage());
	}
	// The cause is the original cause when there is one, otherwise the exception itself.
	error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
	return error;
	}

	static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
	throw (T)thrown;
	}
	}
	static {
		// Tables are filled first because decodeEntry and the resolvers read them; the registry
		// gets three empty entries only if nothing set it already.
		initTables();
		if (CallSiteLinker.getRegistry() == null) {
			setRegistry(new RegistryEntry[3]);
		}
	}
}
