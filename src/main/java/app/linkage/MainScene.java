/*
 * Builds a fixed-size scene holding a header widget and a footer bridge, whose caption string
 * comes from a lazily linked call site. The static part is a linkage layer: three atomic slots
 * cache the bootstrap handle, the dispatch handle and the string call site, each filled once,
 * failures included. Member call sites start on a dispatcher that, on first call, turns a packed
 * long reference into a reflected method or field through the decoded descriptor tables, builds a
 * matching MethodHandle and rebinds the site to it. Resolved classes, methods and fields replace
 * their descriptor entries in resolvedCache.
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

public class MainScene extends ShadowPainter {

	private final BootstrapWidget headerBar;
	private final DynamicCallBridge footerBar;

	@Override
	public void onStart() {
		super.onStart();
	}

	public MainScene() {
		super(104, 135);
		headerBar = new BootstrapWidget();
		footerBar = new DynamicCallBridge();

		// The caption is fetched through siteString, which links slot 0 on first use, so a linkage
		// failure there surfaces as an error from this constructor.
		getChildManager().setCaption(siteString(4549, 331348717357717L));

		// Header is added before footer, which sets their child order.
		addChildren(new Component2[]{headerBar, footerBar});
	}

	public DynamicCallBridge getFooterBar() {
		return footerBar;
	}

	/**
	 * Per-index entries: a String while unresolved, replaced in place by the Class, Method or
	 * Field once resolved; slot 1 starts out as a Class.
	 */
	private static final Object[] resolvedCache;
	/**
	 * Decoded descriptor or class name text, filled lazily by decodeIndex at the same index as
	 * resolvedCache.
	 */
	private static final String[] decodedNames;

	/**
	 * Converts a reflective lookup failure into the LinkageError a failed link would throw. A
	 * LinkageError cause is returned unchanged; otherwise the subtype follows the exception class,
	 * falling back to IncompatibleClassChangeError, and the original cause, or e itself when there
	 * is none, is attached.
	 */
	private static LinkageError opaqueFailure(ReflectiveOperationException e) {
		Throwable cause = e.getCause();

		if (cause instanceof LinkageError) {
			return (LinkageError) cause;
		}

		LinkageError linkage = new IncompatibleClassChangeError(e.getMessage());

		if (e instanceof IllegalAccessException) {
			linkage = new IllegalAccessError(e.getMessage());
		}

		if (e instanceof NoSuchMethodException) {
			linkage = new NoSuchMethodError(e.getMessage());
		}

		if (e instanceof NoSuchFieldException) {
			linkage = new NoSuchFieldError(e.getMessage());
		}

		linkage.initCause(cause == null ? e : cause);
		return linkage;
	}

	/**
	 * Holds one linked result or the error from linking it; instances never change, so a cached
	 * failure is rethrown as the same object on every later use.
	 */
	private static final class Site {
		/**
		 * Slot 0 holds the string call site, slot 1 the bootstrap handle, slot 2 the dispatch
		 * handle.
		 */
		static final AtomicReferenceArray<Site> SITES = new AtomicReferenceArray<Site>(3);
		final Object target;
		final LinkageError failure;

		Site(Object target, LinkageError failure) {
			this.target = target;
			this.failure = failure;
		}

		static Site store(int slot, Object target, LinkageError failure) {
			// compareAndSet only fills an empty slot, so when threads race the first stored Site
			// wins and every caller gets that same one back, even if its own attempt produced
			// something else.
			SITES.compareAndSet(slot, null, new Site(target, failure));
			return SITES.get(slot);
		}

		Object get() {
			if (failure != null) {
				throw failure;
			}

			return target;
		}

		/**
		 * Runs a bootstrap handle and checks its result: it must be a CallSite whose target type
		 * equals the requested MethodType, passed as the third argument. Errors pass through; any
		 * other throwable is wrapped in BootstrapMethodError.
		 */
		static Object call(MethodHandle handle, Object... arguments) {
			try {
				Object result = handle.invokeWithArguments(arguments);

				if (!(result instanceof CallSite)) {
					throw new ClassCastException();
				}

				if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}

				return result;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Runs a constant-producing bootstrap handle, requiring a Lookup as the first of at least
		 * two parameters, then passes the result through an identity handle for the class in
		 * arguments[2], which casts it to that type.
		 */
		static Object value(MethodHandle handle, Object... arguments) {
			try {
				if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}

				Object constant = handle.invokeWithArguments(arguments);
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(constant);
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Throws any throwable without declaring it: T is inferred as an unchecked type at the
		 * call site, and the RuntimeException return type lets callers write throw pass(...).
		 */
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}

	/**
	 * Returns the string for an id and key by invoking the call site in slot 0, linking it on
	 * first use through the bootstrap handle with the (int, long) to String type. A link failure
	 * is cached in the slot and rethrown on each call.
	 */
	private static String siteString(int id, long key) {
		Site linked = Site.SITES.get(0);

		if (linked == null) {
			try {
				linked = Site.store(0, Site.call(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				linked = Site.store(0, null, error);
			}
		}

		try {
			// invokeExact needs the call to match the target type exactly, so the arguments stay
			// int and long and the result is cast to String; checked throwables from the target
			// are rethrown unchanged through pass.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw Site.pass(thrown);
		}
	}

	/**
	 * Looks up once, and caches in slot 1, the static method of this class with the bootstrap
	 * signature; a lookup failure is stored as the matching LinkageError.
	 */
	private static MethodHandle bootstrapHandle() {
		Site linked = Site.SITES.get(1);

		if (linked == null) {
			try {
				linked = Site.store(1, MethodHandles.lookup().findStatic(MainScene.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = Site.store(1, null, opaqueFailure(error));
			} catch (LinkageError error) {
				linked = Site.store(1, null, error);
			}
		}

		return (MethodHandle) linked.get();
	}

	/**
	 * Same caching as bootstrapHandle, in slot 2, for the static method with the dispatch
	 * signature that lazy call sites start on.
	 */
	private static MethodHandle invokeLazyHandle() {
		Site linked = Site.SITES.get(2);

		if (linked == null) {
			try {
				linked = Site.store(2, MethodHandles.lookup().findStatic(MainScene.class, "", dispatchType()), null);
			} catch (ReflectiveOperationException error) {
				linked = Site.store(2, null, opaqueFailure(error));
			} catch (LinkageError error) {
				linked = Site.store(2, null, error);
			}
		}

		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType siteType() {
		Class<?>[] parameters = {int.class, long.class};
		return MethodType.methodType(String.class, parameters);
	}

	private static MethodType dispatchType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
				Object[].class};
		return MethodType.methodType(Object.class, parameters);
	}

	/**
	 * First-call path of a lazy call site. The last argument is the packed long reference; the
	 * resolved handle is cast to the site's type and installed as its target, so later calls skip
	 * this method, and this call is completed by spreading the collected arguments onto the
	 * handle.
	 */
	private static Object invokeLazy(MethodHandles.Lookup caller, MutableCallSite site, String name,
									 MethodType type, Object... arguments) {
		try {
			MethodHandle handle = materializeTarget(caller, site, name, type, ((Long) arguments[arguments.length - 1]).longValue());
			site.setTarget(MethodHandles.explicitCastArguments(handle, type));
			return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
		} catch (Throwable error) {
			throw rethrowUnchecked(error);
		}
	}

	/**
	 * Bootstrap for a lazy call site: the site starts with a dispatcher that collects every call
	 * argument into an Object[] and has caller, site, name and type bound in front, so its first
	 * invocation lands in invokeLazy.
	 */
	private static CallSite callSite(MethodHandles.Lookup caller, String name, MethodType type) {
		MutableCallSite site = new MutableCallSite(type);

		try {
			MethodHandle dispatcher = MethodHandles.insertArguments(invokeLazyHandle()
					.asCollector(Object[].class, type.parameterCount()), 0, caller, site, name, type);
			site.setTarget(MethodHandles.explicitCastArguments(dispatcher, type));
			return site;
		} catch (Exception error) {
			// Lookup or adaptation failures are wrapped with the name and type of the site being
			// linked.
			throw new RuntimeException("" + " : " + name + " : " + type.toString(), error);
		}
	}

	// The first character of the name selects the kind of member handle to build
	private static MethodHandle materializeTarget(MethodHandles.Lookup caller, MutableCallSite site, String name,
												  MethodType type, long reference) {
		char kind = name.charAt(0);
		Field field = null;
		Method method = null;

		try {
			MethodHandle handle;

			if (kind != '\u00cf' && kind != '\u00dc' && kind != 'V' && kind != 'g') {
				method = materializeMethod(reference);
				Class owner = method.getDeclaringClass();
				String memberName = method.getName();
				MethodType memberType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());

				if (kind == '\u00c7') {
					handle = caller.findVirtual(owner, memberName, memberType);
				} else if (kind == '\u00db') {
					handle = caller.findStatic(owner, memberName, memberType);
				} else {
					handle = caller.findSpecial(owner, memberName, memberType, owner);
				}
			} else {
				field = materializeField(reference);
				Class owner = field.getDeclaringClass();
				String memberName = field.getName();
				Class memberType = field.getType();

				if (kind == '\u00cf') {
					handle = caller.findGetter(owner, memberName, memberType);
				} else if (kind == '\u00dc') {
					handle = caller.findSetter(owner, memberName, memberType);
				} else if (kind == 'V') {
					handle = caller.findStaticGetter(owner, memberName, memberType);
				} else {
					handle = caller.findStaticSetter(owner, memberName, memberType);
				}
			}

			// Adds an ignored long as the last parameter, because each call through the site still
			// passes the reference after the member's own arguments; for a static getter of type
			// ()int and a site type (long)int, the position is 0 and the handle becomes (long)int.
			return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
		} catch (Exception error) {
			// Failures become a RuntimeException naming the exception class, the member reached so
			// far or " null " if none, and the error text; the original exception is not attached
			// as a cause.
			StringBuilder message = new StringBuilder();
			message.append(error.getClass().getName()).append(" : ")
					.append(field != null ? field.toString() : method != null ? method.toString() : " null ")
					.append(" : ").append(error.toString());
			throw new RuntimeException(message.toString());
		}
	}

	/**
	 * Same undeclared rethrow as Site.pass, used for failures on the first call through a lazy
	 * site.
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable error) throws T {
		throw (T) error;
	}

	/**
	 * Resolves a class reference: after decodeIndex fills the name, a String entry is replaced by
	 * Class.forName of that name, so later calls return the cached Class directly; a load failure
	 * becomes a RuntimeException carrying only the failure's text.
	 */
	private static Class loadClass(long reference) {
		int index = decodeIndex(reference);
		Object cached = resolvedCache[index];

		try {
			if (cached instanceof String) {
				Class resolved = Class.forName(decodedNames[index]);
				resolvedCache[index] = resolved;
				return resolved;
			}
		} catch (Exception error) {
			throw new RuntimeException(error.toString());
		}

		return (Class) cached;
	}

	// Decodes the cached entry once, using a key derived from the reference bits
	private static int decodeIndex(long reference) {
		// The top 18 bits select the table entry, so a reference fits these tables only when that
		// index is below 5.
		int index = (int) (reference >>> 46);
		// Nothing to do if the text was already decoded or the entry is already resolved, as with
		// slot 1.
		if (decodedNames[index] != null) {
			return index;
		}

		Object stored = resolvedCache[index];
		if (!(stored instanceof String)) {
			return index;
		}

		int offset;
		// Bits 42 to 47 pick one of 64 offsets from the fixed table below, the default covering
		// value 63.
		switch ((int) (reference >>> 42 & 63)) {
			case 0:
				offset = 17;
				break;
			case 1:
				offset = 47;
				break;
			case 2:
				offset = 10;
				break;
			case 3:
				offset = 54;
				break;
			case 4:
				offset = 34;
				break;
			case 5:
				offset = 9;
				break;
			case 6:
				offset = 42;
				break;
			case 7:
				offset = 22;
				break;
			case 8:
				offset = 51;
				break;
			case 9:
				offset = 28;
				break;
			case 10:
				offset = 37;
				break;
			case 11:
				offset = 16;
				break;
			case 12:
				offset = 46;
				break;
			case 13:
				offset = 1;
				break;
			case 14:
				offset = 50;
				break;
			case 15:
				offset = 55;
				break;
			case 16:
				offset = 60;
				break;
			case 17:
				offset = 31;
				break;
			case 18:
				offset = 8;
				break;
			case 19:
				offset = 2;
				break;
			case 20:
				offset = 13;
				break;
			case 21:
				offset = 29;
				break;
			case 22:
				offset = 4;
				break;
			case 23:
				offset = 49;
				break;
			case 24:
				offset = 56;
				break;
			case 25:
				offset = 18;
				break;
			case 26:
				offset = 30;
				break;
			case 27:
				offset = 43;
				break;
			case 28:
				offset = 38;
				break;
			case 29:
				offset = 53;
				break;
			case 30:
				offset = 41;
				break;
			case 31:
				offset = 23;
				break;
			case 32:
				offset = 12;
				break;
			case 33:
				offset = 0;
				break;
			case 34:
				offset = 58;
				break;
			case 35:
				offset = 45;
				break;
			case 36:
				offset = 62;
				break;
			case 37:
				offset = 39;
				break;
			case 38:
				offset = 36;
				break;
			case 39:
				offset = 26;
				break;
			case 40:
				offset = 11;
				break;
			case 41:
				offset = 24;
				break;
			case 42:
				offset = 32;
				break;
			case 43:
				offset = 6;
				break;
			case 44:
				offset = 35;
				break;
			case 45:
				offset = 48;
				break;
			case 46:
				offset = 14;
				break;
			case 47:
				offset = 33;
				break;
			case 48:
				offset = 27;
				break;
			case 49:
				offset = 40;
				break;
			case 50:
				offset = 15;
				break;
			case 51:
				offset = 59;
				break;
			case 52:
				offset = 63;
				break;
			case 53:
				offset = 61;
				break;
			case 54:
				offset = 52;
				break;
			case 55:
				offset = 19;
				break;
			case 56:
				offset = 20;
				break;
			case 57:
				offset = 5;
				break;
			case 58:
				offset = 7;
				break;
			case 59:
				offset = 25;
				break;
			case 60:
				offset = 21;
				break;
			case 61:
				offset = 3;
				break;
			case 62:
				offset = 57;
				break;
			default:
				offset = 44;
				break;
		}

		// The low 42 bits give six 7-bit groups, highest first; each group minus the offset,
		// wrapped into 0 to 127, is one key value. A group of 3 with offset 10 gives 3 - 10 + 128
		// = 121.
		int[] key = new int[6];
		for (int position = 0; position < 6; position++) {
			int value = (int) (reference >>> 7 * (5 - position) & 127) - offset;
			if (value < 0) {
				value += 128;
			}

			key[position] = value;
		}

		char[] chars = ((String) stored).toCharArray();
		// Characters are XORed with the key values in turn, repeating every six; a zero key value
		// ends the loop and leaves the remaining characters as stored.
		for (int position = 0; position < chars.length; position++) {
			int value = key[position % key.length];
			if (value == 0) {
				break;
			}

			chars[position] = (char) (chars[position] ^ value);
		}

		// Only the decoded copy is stored; resolvedCache keeps its String so callers still see the
		// entry as unresolved.
		decodedNames[index] = new String(chars);
		return index;
	}

	// Descriptor layout: owner, name, parameter types and return type, separated by '\b'
	private static Method materializeMethod(long reference) {
		// Parses the descriptor once and caches the found Method in resolvedCache, so later calls
		// return it directly.
		int index = decodeIndex(reference);
		Object cached = resolvedCache[index];

		if (cached instanceof String) {
			String descriptor = decodedNames[index];
			int cursor = descriptor.indexOf('\b');
			// Owner and type entries are base-36 numbers, each itself a reference resolved through
			// loadClass.
			Class owner = loadClass(Long.parseLong(descriptor.substring(0, cursor), Character.MAX_RADIX));
			int nameStart = cursor + 1;
			int nameEnd = descriptor.indexOf('\b', nameStart);
			String name = descriptor.substring(nameStart, nameEnd);

			// Counts the separators after the name, since each type entry ends in '\b'; for
			// name\bA\bB\bR\b this gives 3 types, the last being the return type and the other 2
			// the parameters.
			int typeCount = -1;
			int scan = nameEnd;
			do {
				typeCount++;
				scan++;
			} while ((scan = descriptor.indexOf('\b', scan)) > -1);

			int parameterCount = typeCount - 1;
			Class[] parameterTypes = new Class[parameterCount];
			Class returnType = null;
			int start = nameEnd + 1;
			// Each pass stores its class as returnType, so after the loop it holds the last entry,
			// while earlier ones also fill parameterTypes. An entry without a trailing '\b' makes
			// indexOf return -1 and substring throw.
			for (int position = 0; position < typeCount; position++) {
				int end = descriptor.indexOf('\b', start);
				returnType = loadClass(Long.parseLong(descriptor.substring(start, end), Character.MAX_RADIX));
				if (position < parameterCount) {
					parameterTypes[position] = returnType;
				}
				start = end + 1;
			}

			// First pass looks for a declared method up the superclass chain, matching name,
			// return type and parameter types by identity.
			for (Class current = owner; ; ) {
				Method found = findDeclaredMethod(current, name, returnType, parameterCount, parameterTypes);
				if (found != null) {
					resolvedCache[index] = found;
					return found;
				}

				if (current.getName().equals("java.lang.Object")) {
					break;
				}

				// With no superclass before reaching java.lang.Object, the class of a fixed
				// reference is loaded and this pass stops.
				if ((current = current.getSuperclass()) == null) {
					loadClass(216037322075180L);
					break;
				}
			}

			// Second pass searches the interfaces of each class in the chain, depth first, for the
			// same exact signature; here a missing superclass is replaced by the class of a fixed
			// reference and the walk goes on until a class named java.lang.Object is reached.
			for (Class current = owner; ; ) {
				Class[] interfaces = current.getInterfaces();
				if (interfaces != null) {
					for (int position = 0; position < interfaces.length; position++) {
						Method found = findMethodInInterfaces(interfaces[position], name, returnType, parameterCount,
								parameterTypes);
						if (found != null) {
							resolvedCache[index] = found;
							return found;
						}
					}
				}

				if (current.getName().equals("java.lang.Object")) {
					break;
				}

				if ((current = current.getSuperclass()) == null) {
					current = loadClass(216037322075180L);
				}
			}

			// Reached only when both passes fail; the message lists owner, return type, name and
			// parameter types.
			StringBuffer message = new StringBuffer();
			message.append("NoSuchMethodException in ");
			message.append(owner.getName());
			message.append(' ');
			message.append(returnType.getName());
			message.append(' ');
			message.append(name);
			message.append('(');

			int position = 0;
			while (position < parameterCount) {
				message.append(parameterTypes[position].getName());
				if (++position < parameterCount) {
					message.append(", ");
				}
			}

			message.append(')');

			throw new RuntimeException(message.toString());
		}

		return (Method) cached;
	}

	/**
	 * Returns the first declared method, in getDeclaredMethods order, with this name, return type
	 * and exactly these parameter types; subtypes do not count as matches.
	 */
	private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount,
											 Class[] parameterTypes) {
		for (Method method : owner.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getReturnType() == returnType) {
				Class[] declared = method.getParameterTypes();
				if (declared.length == parameterCount) {
					int position = 0;
					while (true) {
						if (position >= parameterCount) {
							return method;
						}
						if (declared[position] != parameterTypes[position]) {
							break;
						}
						position++;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Checks the interface itself, then its superinterfaces recursively, returning the first match
	 * found.
	 */
	private static Method findMethodInInterfaces(Class owner, String name, Class returnType, int parameterCount,
												 Class[] parameterTypes) {
		Method found = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
		if (found != null) {
			return found;
		}

		Class[] interfaces = owner.getInterfaces();
		if (interfaces != null) {
			for (int index = 0; index < interfaces.length; index++) {
				found = findMethodInInterfaces(interfaces[index], name, returnType, parameterCount, parameterTypes);
				if (found != null) {
					return found;
				}
			}
		}

		return null;
	}

	/**
	 * The field descriptor is owner, name and type separated by '\b', the type running to the end
	 * of the string. For each class up the chain its declared fields are searched before its
	 * interfaces, then the superclass; the found Field replaces the String in resolvedCache.
	 */
	private static Field materializeField(long reference) {
		int index = decodeIndex(reference);
		Object cached = resolvedCache[index];

		if (cached instanceof String) {
			String descriptor = decodedNames[index];
			int cursor = descriptor.indexOf('\b');
			Class owner = loadClass(Long.parseLong(descriptor.substring(0, cursor), Character.MAX_RADIX));
			int nameStart = cursor + 1;
			int nameEnd = descriptor.indexOf('\b', nameStart);
			String name = descriptor.substring(nameStart, nameEnd);
			nameEnd++;
			Class declaredType = loadClass(Long.parseLong(descriptor.substring(nameEnd), Character.MAX_RADIX));
			lookup:
			for (Class current = owner; ; ) {
				Field found = findDeclaredField(current, name, declaredType);

				if (found == null) {
					Class[] interfaces = current.getInterfaces();
					if (interfaces != null) {
						for (int position = 0; position < interfaces.length; position++) {
							found = findFieldInInterfaces(interfaces[position], name, declaredType);
							if (found != null) {
								break;
							}
						}
					}
				}

				if (found != null) {
					resolvedCache[index] = found;
					return found;
				}

				if (current.getName().equals("java.lang.Object")) {
					break lookup;
				}

				// A missing superclass is replaced by the class of a fixed reference, so the walk
				// continues until a class named java.lang.Object is reached.
				current = current.getSuperclass();
				if (current == null) {
					current = loadClass(216037322075180L);
				}
			}

			StringBuffer message = new StringBuffer();
			message.append("NoSuchFieldException in ");
			message.append(owner.getName());
			message.append(' ');
			message.append(declaredType.getName());
			message.append(' ');
			message.append(name);

			throw new RuntimeException(message.toString());
		}

		return (Field) cached;
	}

	/**
	 * Matches the name and the exact field type, checking only fields declared on this class.
	 */
	private static Field findDeclaredField(Class owner, String name, Class declaredType) {
		Field[] declaredFields = owner.getDeclaredFields();

		for (int i = 0; i < declaredFields.length; i++) {
			Field field = declaredFields[i];
			if (field.getName().equals(name) && field.getType() == declaredType) {
				return field;
			}
		}

		return null;
	}

	private static Field findFieldInInterfaces(Class owner, String name, Class declaredType) {
		Field found = findDeclaredField(owner, name, declaredType);
		if (found != null) {
			return found;
		}

		Class[] interfaces = owner.getInterfaces();
		if (interfaces != null) {
			for (int index = 0; index < interfaces.length; index++) {
				found = findFieldInInterfaces(interfaces[index], name, declaredType);
				if (found != null) {
					return found;
				}
			}
		}

		return null;
	}

	static {
		// Five entries; a String in resolvedCache marks one still to resolve, while slot 1 holds
		// int.class with its name already set, so decodeIndex and loadClass return it without
		// decoding.
		resolvedCache = new Object[5];
		decodedNames = new String[5];
		resolvedCache[0] = "";
		resolvedCache[1] = int.class;
		decodedNames[1] = "java/lang/Integer";
		resolvedCache[2] = "";
		resolvedCache[3] = "";
		resolvedCache[4] = "";
	}
}
