/*
 * Turns encoded long keys into method handles for fields and methods at run time and links them
 * into mutable call sites. bootstrapCallSite gives each new site a first target built from the
 * invokeBootstrap handle, whose type matches invokeLinked's. invokeLinked takes the key from the
 * last argument, resolveHandle builds a handle through resolveField or resolveMethod, and the site
 * is retargeted to it. Two parallel five-slot caches hold descriptor text and resolved Class,
 * Field or Method objects. LinkCell keeps bootstrap handles and call sites in atomic slots, and
 * the static block uses them to build three SoundPlayer constants.
 */
package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ReflectLinker3 {
	/**
	 * Assigned only in the static block below, from strings returned by the three decode methods.
	 */
	public static final SoundPlayer primaryTag;
	public static final SoundPlayer secondaryTag;
	public static final SoundPlayer tertiaryTag;

	/**
	 * Looks only at methods declared on clazz itself, so callers must walk the hierarchy. A match
	 * needs the same name, the identical return type and identical parameter types in order.
	 * Returns the first match or null. paramTypes must hold at least paramCount entries.
	 */
	private static Method findDeclaredMethod(Class clazz, String methodName, Class returnType, int paramCount, Class[] paramTypes) {
		Method[] methoddeclared = clazz.getDeclaredMethods();
		Class[] pType;

		for (Method tryMethod : methoddeclared) {
			if (tryMethod.getName().equals(methodName)) {
				if (tryMethod.getReturnType() == returnType) {
					pType = tryMethod.getParameterTypes();
					if (pType.length == paramCount) {

						int i = 0;
						// The loop breaks at the first mismatch, so i reaches paramCount only when
						// every type matched; with paramCount 0 any same-named method with that
						// return type and no parameters matches.
						for (; i < paramCount; i++) {
							if (pType[i] != paramTypes[i])
								break;
						}
						if (i == paramCount) {
							return tryMethod;
						}
					}
				}
			}
		}
		return null;
	}

	// The first character of the name selects the kind of member access the handle performs.
	private static MethodHandle resolveHandle(Lookup caller, MutableCallSite callSite, String name, MethodType type, long linkerValue) {

		MethodHandle mh = null;
		char linkerOpcode = name.charAt(0);
		Method m = null;
		Field f = null;

		try {

			// These four characters select field access; any other first character resolves a
			// method instead.
			if (linkerOpcode == 'Ê' || linkerOpcode == 'ï' || linkerOpcode == 'T' || linkerOpcode == 'É') {
				f = resolveField(linkerValue);
				Class ownerClass = f.getDeclaringClass();
				String methodName = f.getName();
				Class rtype = f.getType();

				switch (linkerOpcode) {
					case 'Ê':
						mh = caller.findGetter(ownerClass, methodName, rtype);
						break;
					case 'ï':
						mh = caller.findSetter(ownerClass, methodName, rtype);
						break;
					case 'T':
						mh = caller.findStaticGetter(ownerClass, methodName, rtype);
						break;
					case 'É':
						mh = caller.findStaticSetter(ownerClass, methodName, rtype);
						break;
				}
			} else {
				m = resolveMethod(linkerValue);
				Class ownerClass = m.getDeclaringClass();
				String methodName = m.getName();
				MethodType methodType = MethodType.methodType(m.getReturnType(), m.getParameterTypes());

				switch (linkerOpcode) {
					case 'Í':
						mh = caller.findVirtual(ownerClass, methodName, methodType);
						break;
					case 'Ã':
						mh = caller.findStatic(ownerClass, methodName, methodType);
						break;
					// Any other first character, including unknown ones, ends up here. findSpecial
					// with the owner as special caller works only when the lookup has private
					// access to that class; otherwise the exception is reported below.
					default:
						mh = caller.findSpecial(ownerClass, methodName, methodType, ownerClass);
						break;
				}
			}

			// Inserts an ignored long at the call type's last position so the handle accepts the
			// trailing key. Example: a getter (Owner)T with call type (Owner,long)T gets the long
			// added at index 1, giving (Owner,long)T.
			return MethodHandles.dropArguments(mh, type.parameterCount() - 1, long.class);

		} catch (Exception e) {
			StringBuilder mes = new StringBuilder();
			mes.append(e.getClass().getName())
					.append(" : ")
					.append((f != null) ? f.toString() : (m != null) ? m.toString() : " null ")
					.append(" : ")
					.append(e.toString());

			throw new RuntimeException(mes.toString());
		}
	}

	/**
	 * Looks only at fields declared on clazz itself and needs both the name and the identical type
	 * to match; returns the first match or null.
	 */
	private static Field findDeclaredField(Class clazz, String fieldName, Class fieldType) {
		Field[] fielddeclared = clazz.getDeclaredFields();
		for (Field tryField : fielddeclared) {
			if (tryField.getName().equals(fieldName)) {
				if (tryField.getType() == fieldType) {
					return tryField;
				}
			}
		}

		return null;
	}

	private static Object invokeLinked(Lookup caller, MutableCallSite callSite, String name, MethodType type, Object[] args) {

		MethodHandle methodHandle = null;
		try {
			// The key is always the final argument and arrives boxed because the site collected
			// every argument into an Object array; any other type makes this cast throw.
			long linkerValue = ((Long) args[args.length - 1]).longValue();

			methodHandle = resolveHandle(caller, callSite, name, type, linkerValue);

			{
				// Retargets the site so later calls go straight to the member.
				// explicitCastArguments also allows the boxing, unboxing and reference casts that
				// the exact site type may need.
				callSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, type));
			}
			// The current call still needs its result, so the handle is spread over the collected
			// arguments; args.length must equal its parameter count, including the dropped long.
			return methodHandle.asSpreader(Object[].class, args.length).invoke(args);

		} catch (Throwable e) {
			// Throws the original throwable unwrapped, even when it is checked.
			throw rethrow(e);
		}

	}

	/**
	 * Each slot holds either pending encoded text or, once resolved, its Class, Field or Method;
	 * slot numbers taken from keys must be 0 to 4.
	 */
	private static final Object[] valueCache = new Object[5];

	/**
	 * Decoded text for each slot, null until resolveIndex fills it.
	 */
	private static final String[] stringCache = new String[5];

	static {
		// Static initializers run in text order, so both cache arrays already exist here, and the
		// slots must be seeded before the constants are built.
		initStrings();
		primaryTag = new SoundPlayer(decodeFirst(8897, 282120626214611L));
		secondaryTag = new SoundPlayer(decodeSecond(8898, 282120626214611L));
		tertiaryTag = new SoundPlayer(decodeThird(8899, 282120626214611L));
	}

	/**
	 * The slot text has three parts separated by '\b': a base-36 class key for the owner, the
	 * field name, and a base-36 class key for the type. Example: "1a\bcount\b2b" gives owner key
	 * 46, name count and type key 83. A resolved field replaces the text in valueCache.
	 */
	private static Field resolveField(long linkerValue) {

		Field f = null;
		int index = resolveIndex(linkerValue);

		Object cashObj = valueCache[index];
		if (cashObj instanceof String) {
			String linkdesc = stringCache[index];
			int nameIndex = linkdesc.indexOf('\b');

			Class ownerClass = resolveClass(Long.parseLong(linkdesc.substring(0, nameIndex), 36));

			int startIndex = ++nameIndex;
			nameIndex = linkdesc.indexOf('\b', startIndex);
			String methodName = linkdesc.substring(startIndex, nameIndex);

			nameIndex++;
			Class fieldType = resolveClass(Long.parseLong(linkdesc.substring(nameIndex), 36));

			// At each level the search checks declared fields, then every direct interface with
			// its superinterfaces, then moves to the superclass; reaching java.lang.Object without
			// a match throws.
			Class clazz = ownerClass;
			while (true) {

				if ((f = findDeclaredField(clazz, methodName, fieldType)) != null) {
					valueCache[index] = f;
					break;
				}
				Class[] interfaces = null;
				if ((interfaces = clazz.getInterfaces()) != null) {
					for (int i = 0; i < interfaces.length; i++) {
						if ((f = findFieldInInterfaces(interfaces[i], methodName, fieldType)) != null) {
							valueCache[index] = f;
							return f;
						}
					}
				}

				if (!clazz.getName().equals("java.lang.Object")) {
					clazz = clazz.getSuperclass();
					// getSuperclass is null for interfaces and primitive types, so the search
					// continues from the class resolved from a fixed key.
					if (clazz == null) {
						clazz = resolveClass(217986813517779L);
					}
				} else {
					StringBuffer buffer = new StringBuffer();
					buffer.append("NoSuchFieldException in ")
							.append(ownerClass.getName())
							.append(' ')
							.append(fieldType.getName())
							.append(' ')
							.append(methodName);

					throw new RuntimeException(buffer.toString());
				}
			}

		} else {
			// The slot is already resolved; this cast fails if it holds anything but a Field.
			f = (Field) cashObj;
		}

		return f;
	}

	/**
	 * The slot text is an owner key, the name, then one base-36 class key per type, each followed
	 * by '\b'. The last type is the return type. Class matches are tried before interface matches,
	 * and the result is cached in valueCache.
	 */
	private static Method resolveMethod(long linkerValue) {

		Method method = null;
		int index = resolveIndex(linkerValue);
		Object cashObj = valueCache[index];
		if (cashObj instanceof String) {

			String linkdesc = stringCache[index];

			int nameIndex = linkdesc.indexOf('\b');

			Class ownerClass = resolveClass(Long.parseLong(linkdesc.substring(0, nameIndex), 36));

			int startIndex = ++nameIndex;
			nameIndex = linkdesc.indexOf('\b', startIndex);
			String methodName = linkdesc.substring(startIndex, nameIndex);

			// Counts the separators after the name. Example: "K\bname\bP1\bP2\bR\b" gives len 3,
			// so two parameters; without the trailing '\b' the last type would not be counted and
			// its substring would fail.
			int len = -1;
			int index2 = nameIndex;

			do {
				len++;
				index2++;
			} while ((index2 = linkdesc.indexOf('\b', index2)) > -1);

			// len must be at least 1, so at least the return type is required; otherwise the array
			// size is negative.
			Class[] paramTypes = new Class[len - 1];
			Class returnType = null;

			startIndex = nameIndex + 1;

			// The last type in the descriptor is the return type, the ones before it are parameters.
			for (int i = 0; i < len; i++) {

				nameIndex = linkdesc.indexOf('\b', startIndex);

				returnType = resolveClass(Long.parseLong(linkdesc.substring(startIndex, nameIndex), 36));

				if (i < paramTypes.length)
					paramTypes[i] = returnType;

				startIndex = nameIndex + 1;
			}

			// First pass: declared methods from the owner up the superclass chain to
			// java.lang.Object, so class methods win over any interface method.
			Class clazz = ownerClass;
			while (true) {

				if ((method = findDeclaredMethod(clazz, methodName, returnType, paramTypes.length, paramTypes)) != null) {
					valueCache[index] = method;
					return method;
				}
				if (clazz.getName().equals("java.lang.Object")) {
					clazz = ownerClass;
					break;
				}
				clazz = clazz.getSuperclass();
				// An owner with no superclass resolves the fixed-key class only for its caching
				// side effect, then starts the interface pass from the owner.
				if (clazz == null) {
					resolveClass(217986813517779L);
					clazz = ownerClass;
					break;
				}
			}

			// Second pass: at each class level, search its interfaces depth first, then move up;
			// reaching java.lang.Object throws with the full signature.
			while (true) {
				Class[] interfaces = null;
				if ((interfaces = clazz.getInterfaces()) != null) {
					for (int i = 0; i < interfaces.length; i++) {
						if ((method = findMethodInInterfaces(interfaces[i], methodName, returnType, paramTypes.length, paramTypes)) != null) {
							valueCache[index] = method;
							return method;
						}
					}
				}
				if (!clazz.getName().equals("java.lang.Object")) {
					clazz = clazz.getSuperclass();
					if (clazz == null) {
						clazz = resolveClass(217986813517779L);
					}
				} else {
					StringBuffer buffer = new StringBuffer();
					buffer.append("NoSuchMethodException in ")
							.append(ownerClass.getName())
							.append(' ')
							.append(returnType.getName())
							.append(' ')
							.append(methodName)
							.append('(');

					for (int i = 0; i < paramTypes.length; ) {
						buffer.append(paramTypes[i].getName());
						i++;
						if (i < paramTypes.length) {
							buffer.append(", ");
						}
					}

					buffer.append(')');

					throw new RuntimeException(buffer.toString());
				}
			}
		} else {
			// The slot is already resolved; this cast fails if it holds anything but a Method.
			method = (Method) cashObj;
		}

		return method;
	}

	// Decodes the descriptor string at the slot encoded in the key once and caches it.
	private static int resolveIndex(long linkerValue) {
		// Bits 46 and up give the slot; bits 42 to 47 select the offset; the low 42 bits hold six
		// 7-bit key groups.
		int stringIndex = (int) (linkerValue >>> 46);

		String retval = stringCache[stringIndex];
		// Text decoded earlier is never decoded again.
		if (retval != null) {
			return stringIndex;
		}

		Object work = valueCache[stringIndex];
		// A slot that was seeded or already resolved as a non-String object needs no text, so its
		// number is returned as is.
		if (!(work instanceof String)) {
			return stringIndex;
		}

		int lang = (int) (linkerValue >>> 42) & 0x0000003F;
		int scramble = 0;
		// Every case adds an offset below 64, so the subtraction below stays within one wrap of 0
		// to 127.
		switch (lang) {
			case 0:
				scramble += 0;
				break;
			case 1:
				scramble += 61;
				break;
			case 2:
				scramble += 12;
				break;
			case 3:
				scramble += 60;
				break;
			case 4:
				scramble += 7;
				break;
			case 5:
				scramble += 39;
				break;
			case 6:
				scramble += 46;
				break;
			case 7:
				scramble += 52;
				break;
			case 8:
				scramble += 37;
				break;
			case 9:
				scramble += 2;
				break;
			case 10:
				scramble += 25;
				break;
			case 11:
				scramble += 63;
				break;
			case 12:
				scramble += 53;
				break;
			case 13:
				scramble += 38;
				break;
			case 14:
				scramble += 45;
				break;
			case 15:
				scramble += 15;
				break;
			case 16:
				scramble += 59;
				break;
			case 17:
				scramble += 43;
				break;
			case 18:
				scramble += 33;
				break;
			case 19:
				scramble += 28;
				break;
			case 20:
				scramble += 42;
				break;
			case 21:
				scramble += 56;
				break;
			case 22:
				scramble += 5;
				break;
			case 23:
				scramble += 41;
				break;
			case 24:
				scramble += 29;
				break;
			case 25:
				scramble += 32;
				break;
			case 26:
				scramble += 27;
				break;
			case 27:
				scramble += 14;
				break;
			case 28:
				scramble += 50;
				break;
			case 29:
				scramble += 13;
				break;
			case 30:
				scramble += 17;
				break;
			case 31:
				scramble += 44;
				break;
			case 32:
				scramble += 40;
				break;
			case 33:
				scramble += 11;
				break;
			case 34:
				scramble += 34;
				break;
			case 35:
				scramble += 62;
				break;
			case 36:
				scramble += 3;
				break;
			case 37:
				scramble += 23;
				break;
			case 38:
				scramble += 48;
				break;
			case 39:
				scramble += 22;
				break;
			case 40:
				scramble += 20;
				break;
			case 41:
				scramble += 36;
				break;
			case 42:
				scramble += 30;
				break;
			case 43:
				scramble += 9;
				break;
			case 44:
				scramble += 16;
				break;
			case 45:
				scramble += 24;
				break;
			case 46:
				scramble += 19;
				break;
			case 47:
				scramble += 31;
				break;
			case 48:
				scramble += 58;
				break;
			case 49:
				scramble += 6;
				break;
			case 50:
				scramble += 26;
				break;
			case 51:
				scramble += 47;
				break;
			case 52:
				scramble += 21;
				break;
			case 53:
				scramble += 49;
				break;
			case 54:
				scramble += 10;
				break;
			case 55:
				scramble += 55;
				break;
			case 56:
				scramble += 8;
				break;
			case 57:
				scramble += 54;
				break;
			case 58:
				scramble += 51;
				break;
			case 59:
				scramble += 57;
				break;
			case 60:
				scramble += 4;
				break;
			case 61:
				scramble += 1;
				break;
			case 62:
				scramble += 35;
				break;
			case 63:
				scramble += 18;
				break;
		}

		int[] linkStr = new int[6];
		for (int i = 0; i < 6; i++) {
			// Group i is taken from bits 35-7i to 41-7i, and the offset is subtracted modulo 128.
			// Example: group 5 with offset 12 gives -7, then 121.
			int xor = ((int) (linkerValue >>> (5 - i) * 7) & 0x0000007F) - scramble;
			if (xor < 0)
				xor += 128;
			linkStr[i] = xor;
		}

		char[] encodingName = ((String) work).toCharArray();
		for (int idx = 0; idx < encodingName.length; idx++) {
			// The six key values repeat every six characters. A zero value stops decoding there,
			// so a zero in position 2 leaves every character from index 2 on unchanged.
			int xor = linkStr[idx % linkStr.length];
			if (xor == 0)
				break;

			encodingName[idx] ^= xor;
		}

		// valueCache keeps its String until a resolve method replaces it with the resolved object.
		stringCache[stringIndex] = new String(encodingName);
		return stringIndex;
	}

	/**
	 * Searches the interface, then its superinterfaces depth first; the first match wins.
	 * Interface hierarchies cannot be cyclic, so the recursion ends.
	 */
	private static Method findMethodInInterfaces(Class interfaceClazz, String methodName, Class returnType, int paramCount, Class[] paramTypes) {
		Method method = findDeclaredMethod(interfaceClazz, methodName, returnType, paramCount, paramTypes);
		if (method != null) {
			return method;
		}

		Class[] interfaces = null;
		if ((interfaces = interfaceClazz.getInterfaces()) != null) {
			for (int i = 0; i < interfaces.length; i++) {
				if ((method = findMethodInInterfaces(interfaces[i], methodName, returnType, paramCount, paramTypes)) != null) {
					return method;
				}
			}
		}

		return null;
	}

	/**
	 * Takes the standard invokedynamic bootstrap arguments, matching bootstrapType. Example: for
	 * site type (Object,long)int, collecting two arguments and binding the first four leaves
	 * (Object,Object)Object, which explicitCastArguments adapts to (Object,long)int by boxing the
	 * long and unboxing the result.
	 */
	private static CallSite bootstrapCallSite(Lookup caller, String dynamicMethodName, MethodType type) {
		final MutableCallSite callSite = new MutableCallSite(type);
		final MethodHandle target = invokeBootstrap();
		try {
			callSite.setTarget(MethodHandles.explicitCastArguments
					(MethodHandles.insertArguments ( target.asCollector(Object[].class, type.parameterCount()),
							0, caller, callSite, dynamicMethodName, type), type)
			);

		} catch (Exception e) {
			// The site name and type go into the message, and the failure is kept as the cause.
			StringBuilder mes = new StringBuilder();

			mes.append("")
					.append(" : ")
					.append(dynamicMethodName)
					.append(" : ")
					.append(type.toString());

			throw new RuntimeException(mes.toString(), e);
		}

		return callSite;
	}

	/**
	 * Class.forName cannot load primitive types, so a primitive must already sit in valueCache as
	 * a Class; slot 1 is seeded that way, and its text is never passed to forName.
	 */
	private static Class resolveClass(long linkerType) {

		Class resolvedClass = null;
		int index = resolveIndex(linkerType);

		Object work = valueCache[index];

		try {
			if (work instanceof String) {
				resolvedClass = Class.forName(stringCache[index]);
				valueCache[index] = resolvedClass;
				return resolvedClass;
			}
		} catch (Exception e) {
			// Only the failure's text is kept.
			throw new RuntimeException(e.toString());
		}

		resolvedClass = (Class) work;
		return resolvedClass;
	}

	/**
	 * Checks the interface itself, then its superinterfaces depth first; the first field with the
	 * same name and identical type wins.
	 */
	private static Field findFieldInInterfaces(Class interfaceClazz, String fieldName, Class fieldType) {
		Field tryField = findDeclaredField(interfaceClazz, fieldName, fieldType);
		if (tryField != null) {
			return tryField;
		}

		Class[] interfaces = null;
		if ((interfaces = interfaceClazz.getInterfaces()) != null) {
			for (int i = 0; i < interfaces.length; i++) {
				if ((tryField = findFieldInInterfaces(interfaces[i], fieldName, fieldType)) != null) {
					return tryField;
				}
			}
		}

		return null;
	}

	/**
	 * A String entry marks a slot that still needs decoding and resolving; a Class entry is
	 * already resolved.
	 */
	private static void initStrings() {

		valueCache[0] = "";
		valueCache[1] = int.class;
		stringCache[1] = "java/lang/Integer";
		valueCache[2] = "";
		valueCache[3] = "";
		valueCache[4] = "";
	}

	/**
	 * The cast to T is erased, so the throwable is thrown as is; the return type lets callers
	 * write throw rethrow(e) and satisfy definite return.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable exception) throws T {
		throw (T) exception;
	}


	/**
	 * Holds one slot's result or the LinkageError from computing it. Each of the five cells is set
	 * once by compareAndSet, so racing first calls settle on one outcome, and a stored failure is
	 * rethrown on every get.
	 */
	private static final class LinkCell {
		static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray(5);
		final Object value;
		final LinkageError bail;

		LinkCell(Object bearing, LinkageError bogus) {
			value = bearing;
			bail = bogus;
		}

		/**
		 * A losing thread drops its own cell and returns the one already stored.
		 */
		static LinkCell keep(int at, Object give, LinkageError issue) {
			cells.compareAndSet(at, null, new LinkCell(give, issue));
			return cells.get(at);
		}

		Object get() {
			if (bail != null) {
				throw bail;
			}
			return value;
		}

		/**
		 * Runs the bootstrap with the lookup, name and type, then requires a CallSite whose target
		 * type equals the requested type in call[2]. Errors pass through, and other throwables are
		 * wrapped in BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... call) {

			try {
				Object point = bootstrap.invokeWithArguments(call);
				if (!(point instanceof CallSite)) {
					throw new ClassCastException();
				}
				CallSite spot = (CallSite) point;
				MethodType routine = spot.getTarget().type();
				if (!routine.equals(call[2])) {
					throw new WrongMethodTypeException();
				}
				return spot;
			} catch (Error issue) {
				throw issue;
			} catch (Throwable failure) {
				throw new BootstrapMethodError(failure);
			}
		}

		/**
		 * Requires the bootstrap's first parameter to be a Lookup, with at least two parameters.
		 * identity on call[2] converts the result to that class, so a mismatched result throws and
		 * is wrapped in BootstrapMethodError.
		 */
		static Object constant(MethodHandle bootstrap, Object... call) {

			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class) call[2]).invoke(bootstrap.invokeWithArguments(call));
			} catch (Error issue) {
				throw issue;
			} catch (Throwable failure) {
				throw new BootstrapMethodError(failure);
			}
		}

		/**
		 * Maps a reflective exception to the matching linkage error, or
		 * IncompatibleClassChangeError for other kinds. The three subtypes tested are disjoint, so
		 * only one replacement applies. The cause is the original's cause, or the original itself.
		 */
		static LinkageError failure(ReflectiveOperationException bogus) {
			if (bogus.getCause() instanceof LinkageError) {
				return (LinkageError) bogus.getCause();
			}
			LinkageError liability = new IncompatibleClassChangeError(bogus.getMessage());
			if (bogus instanceof IllegalAccessException) {
				liability = new IllegalAccessError(bogus.getMessage());
			}
			if (bogus instanceof NoSuchMethodException) {
				liability = new NoSuchMethodError(bogus.getMessage());
			}
			if (bogus instanceof NoSuchFieldException) {
				liability = new NoSuchFieldError(bogus.getMessage());
			}
			liability.initCause(bogus.getCause() == null ? bogus : bogus.getCause());
			return liability;
		}

		/**
		 * Rethrows any throwable unwrapped, like rethrow.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable condition) throws T {
			throw (T) condition;
		}
	}

	/**
	 * Has the same shape as bootstrapCallSite's signature and return type.
	 */
	private static MethodType bootstrapType() {
		return MethodType.methodType(CallSite.class, new Class<?>[]{
						MethodHandles.Lookup.class,String.class,MethodType.class });
	}

	/**
	 * Matches the (int,long) parameters and String result of the three decode methods.
	 */
	private static MethodType stringSiteType() {
		return MethodType.methodType(String.class, new Class<?>[]{
						int.class,long.class });
	}

	/**
	 * Links the call site in cell 0 on the first call, using the shared bootstrap handle from cell
	 * 1. A linkage failure is cached, so every later call rethrows it. invokeExact needs the
	 * target type to be exactly (int,long)String, which site checked.
	 */
	private static String decodeFirst(int link, long scramble) {
		LinkCell slot = LinkCell.cells.get(0);
		if (slot == null) {
			try {
				slot = LinkCell.keep(0, LinkCell.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError confusion) {
				slot = LinkCell.keep(0, null, confusion);
			}
		}
		try {
			return (String) ((CallSite) slot.get()).getTarget().invokeExact(link, scramble);
		} catch (Throwable bother) {
			throw LinkCell.pass(bother);
		}
	}

	/**
	 * Finds the static handle once and caches it in cell 1. A reflective failure becomes a
	 * LinkageError, which is cached and rethrown by get.
	 */
	private static MethodHandle stringBootstrap() {
		LinkCell slot = LinkCell.cells.get(1);
		if (slot == null) {
			try {
				slot = LinkCell.keep(1, MethodHandles.lookup().findStatic(ReflectLinker3.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException bother) {
				slot = LinkCell.keep(1, null, LinkCell.failure(bother));
			} catch (LinkageError confusion) {
				slot = LinkCell.keep(1, null, confusion);
			}
		}
		return (MethodHandle) slot.get();
	}

	/**
	 * Same as decodeFirst but with its own call site in cell 2.
	 */
	private static String decodeSecond(int link, long scramble) {
		LinkCell slot = LinkCell.cells.get(2);
		if (slot == null) {
			try {
				slot = LinkCell.keep(2, LinkCell.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError confusion) {
				slot = LinkCell.keep(2, null, confusion);
			}
		}
		try {
			return (String) ((CallSite) slot.get()).getTarget().invokeExact(link, scramble);
		} catch (Throwable bother) {
			throw LinkCell.pass(bother);
		}
	}

	/**
	 * Same as decodeFirst but with its own call site in cell 3.
	 */
	private static String decodeThird(int link, long scramble) {
		LinkCell slot = LinkCell.cells.get(3);
		if (slot == null) {
			try {
				slot = LinkCell.keep(3, LinkCell.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError confusion) {
				slot = LinkCell.keep(3, null, confusion);
			}
		}
		try {
			return (String) ((CallSite) slot.get()).getTarget().invokeExact(link, scramble);
		} catch (Throwable bother) {
			throw LinkCell.pass(bother);
		}
	}

	/**
	 * Has the same parameter and return types as invokeLinked.
	 */
	private static MethodType invokeSiteType() {
		return MethodType.methodType(Object.class, new Class<?>[]{
						MethodHandles.Lookup.class,MutableCallSite.class,String.class,MethodType.class,Object[].class });
	}

	/**
	 * bootstrapCallSite calls this for every new site, but the lookup runs only once and is then
	 * cached in cell 4.
	 */
	private static MethodHandle invokeBootstrap() {
		LinkCell slot = LinkCell.cells.get(4);
		if (slot == null) {
			try {
				slot = LinkCell.keep(4, MethodHandles.lookup().findStatic(ReflectLinker3.class, "", invokeSiteType()), null);
			} catch (ReflectiveOperationException bother) {
				slot = LinkCell.keep(4, null, LinkCell.failure(bother));
			} catch (LinkageError confusion) {
				slot = LinkCell.keep(4, null, confusion);
			}
		}
		return (MethodHandle) slot.get();
	}
}
