/*
 * Gives field access on objects of a base type through three FieldAccessor handles, and lazily
 * links the field and method references those handles rely on. The constructor picks each accessor
 * from a name returned by one of the readStringN methods; each of those links its call site once,
 * caches it in a LinkCell slot, and then calls its (int, long) target. bootstrap, invokeBootstrap
 * and createHandle turn a packed long key into a field or method MethodHandle and install it as
 * the call site's target. decodeEntry, resolveClass, resolveField and resolveMethod share the
 * static stringTable and constants arrays. They overwrite each slot in place, first with a decoded
 * string and then with the resolved Class, Field or Method.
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

public class MethodLinker9 extends BaseLink {
	/**
	 * Decoded strings by slot index; a null entry means the slot has not been decoded yet. Both
	 * tables have five slots, so a key whose index bits exceed 4 fails with
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final String[] stringTable = new String[5];
	/**
	 * Holds the encoded String material for each slot until it is resolved; it is then replaced by
	 * the resulting Class, Field or Method so later lookups skip decoding.
	 */
	private static final Object[] constants = new Object[5];

	/**
	 * Object-valued accessor used by applyPrimary.
	 */
	private final FieldAccessor primaryHandler;
	/**
	 * Int-valued accessor shared by storeValue (write) and lengthOf (read).
	 */
	private final FieldAccessor secondaryHandler;
	private FieldAccessor fieldHandler;
	private ReflectiveInvoker3 helper;

	static {
		initTables();
	}

	/**
	 * Slot 1 is preset with int.class and a non-null stringTable entry, so decodeEntry returns at
	 * once for it and resolveClass hands back int.class without calling Class.forName; every other
	 * slot starts as undecoded String material.
	 */
	private static void initTables() {
		constants[0] = "";
		constants[1] = int.class;
		stringTable[1] = "java/lang/Integer";
		constants[2] = "";
		constants[3] = "";
		constants[4] = "";
	}

	/**
	 * Static bridge to the private applyField, taking the linker as an explicit first argument.
	 */
	static Object applyFieldVia(MethodLinker9 obj, final Object lastObj) {
		return obj.applyField(lastObj);
	}

	void storeValue(Object obj, int value) {
		this.secondaryHandler.setInt(obj, value);
	}

	private Object applyPrimary(Object obj) {
		return this.primaryHandler.getObject(obj);
	}

	private Object applyField(Object obj) {
		return this.fieldHandler.getObject(obj);
	}

	int lengthOf(Object obj) {
		return this.secondaryHandler.getInt(obj);
	}

	static Object applyPrimaryVia(MethodLinker9 obj, final Object lastObj) {
		return obj.applyPrimary(lastObj);
	}

	/* Returns the exception unchanged so the caller can rethrow it. */
	private static RenderException passThrough(RenderException wrapped) {
		return wrapped;
	}

	/**
	 * The two config thresholds are tested independently: a cached value of 20 takes the first
	 * branch for the primary and secondary accessors but the second branch for fieldHandler. Each
	 * readStringN call uses its own LinkCell slot, so each call site links only once however many
	 * instances are built.
	 */
	public MethodLinker9() {
		super(Constants.BASE_TYPE);
		if (Config3.getCachedValue() >= 15) {
			this.primaryHandler = fieldLinkTyped(readString0(49, 320176599417238L), true, Constants.PRIMARY_TYPE);
			this.secondaryHandler = fieldLinkTyped(readString1(50, 320176599417238L), true, Integer.TYPE);
		} else {
			try {
				// Only this middle path catches RenderException, and passThrough hands it back
				// unchanged so it is rethrown as is.
				if (FeatureFlags.Toggles.isActive()) {
					this.primaryHandler = fieldLinkTyped(readString2(51, 320176599417238L), true, Constants.PRIMARY_TYPE);
					this.secondaryHandler = fieldLinkTyped(readString3(52, 320176599417238L), true, Integer.TYPE);
				} else {
					// This path uses FeatureFlags.defaultAccess instead of the fixed true flag the
					// other branches pass.
					this.primaryHandler = fieldLinkTyped(readString4(53, 320176599417238L), FeatureFlags.defaultAccess, Constants.PRIMARY_TYPE);
					this.secondaryHandler = fieldLinkTyped(readString5(54, 320176599417238L), FeatureFlags.defaultAccess, Integer.TYPE);
				}
			} catch (RenderException m4) {
				throw passThrough(m4);
			}
		}
		if (Config3.getCachedValue() >= 35) {
			this.fieldHandler = fieldLinkTyped(readString6(55, 320176599417238L), true, Constants.FIELD_TYPE);
		} else {
			this.fieldHandler = fieldLinkTyped(readString7(56, 320176599417238L), true, Constants.FIELD_TYPE);
		}
	}

	/* Links a call site lazily: its first invocation resolves the real target through invokeBootstrap. */
	private static CallSite bootstrap(final MethodHandles.Lookup caller, final String signature, final MethodType type) {
		// The site starts with a placeholder target and gets its real target on first invocation.
		MutableCallSite callSite = new MutableCallSite(type);
		try {
			// asCollector packs all of the site's arguments into one Object[], and insertArguments
			// adds caller, the site itself, signature and type ahead of them. The result fits
			// fallbackType and, after the cast, the site's own type.
			callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(fallbackBootstrap()
					.asCollector(Object[].class, type.parameterCount()), 0, caller, callSite, signature, type), type));
			return callSite;
		} catch (Exception ex) {
			// The failure message joins the signature and the site type, and keeps the original
			// exception as the cause.
			throw new RuntimeException(new StringBuilder().append("").append(" : ").append(signature).append(" : ")
					.append(type.toString()).toString(), ex);
		}
	}

	private static MethodHandle createHandle(final MethodHandles.Lookup caller, final MutableCallSite callSite, final String signature, final MethodType type, final long packedInfo) {
		Field field = null;
		Method method = null;
		try {
			MethodHandle handle;
			// The first character of the signature picks the access kind: four characters mean
			// field getters or setters, and every other character goes to the method branch below.
			switch (signature.charAt(0)) {
			case 'H':
			case 'f':
			// A static getter; 'O' below is its setter counterpart.
			case '\u00a5':
			case 'O':
				field = resolveField(packedInfo);
				final Class<?> fieldClass = field.getDeclaringClass();
				final String name = field.getName();
				final Class<?> fType = field.getType();
				switch (signature.charAt(0)) {
				case 'H' :
					handle = caller.findGetter(fieldClass, name, fType);
					break;
				case 'f' :
					handle = caller.findSetter(fieldClass, name, fType);
					break;
				case '\u00a5' :
					handle = caller.findStaticGetter(fieldClass, name, fType);
					break;
				case 'O' :
					handle = caller.findStaticSetter(fieldClass, name, fType);
					break;
				default :
					throw new RuntimeException();
				}
				break;

			default:
				// The method is resolved from the same packed key, and its return and parameter
				// types are rebuilt into a MethodType for the lookup.
				method = resolveMethod(packedInfo);
				final Class<?> clazz = method.getDeclaringClass();
				final String strMeth = method.getName();
				final MethodType mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				switch (signature.charAt(0)) {
				// Virtual dispatch; 'Ç' gives a static call, and any other character a special
				// (non-virtual) call with the declaring class as the special caller.
				case 'Ó':
					handle = caller.findVirtual(clazz, strMeth, mt);
					break;

				case 'Ç':
					handle = caller.findStatic(clazz, strMeth, mt);
					break;

				default:
					handle = caller.findSpecial(clazz, strMeth, mt, clazz);
					break;
				}
				break;
			}
			/* the trailing long key argument of the call site is accepted and ignored */
			return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
		} catch (Exception ex) {
			  // The message names whichever of field or method got resolved before the failure, or
			  // " null " if neither did.
			  StringBuilder sb = new StringBuilder();
			  sb
			    .append(ex.getClass().getName())
			    .append(" : ")
			    .append(field!=null ? field.toString() : method!=null ? method.toString() : " null ")
			    .append(" : ")
			    .append(ex.toString());
				throw new RuntimeException(sb.toString());

		}
	}

	/**
	 * Searches only the methods declared on fieldClass itself, matching the name, the exact return
	 * class and the first cnt entries of PA by identity, so no widening or boxing is done. It
	 * returns the first match in getDeclaredMethods order, or null.
	 */
	private static Method findDeclaredMethod(Class<?> fieldClass, String out, Class<?> F_INFO, int cnt, final Class<?>[] PA) {
		Method[] methods = fieldClass.getDeclaredMethods();
		for (Method method : methods) {
			if (method.getName().equals(out) && method.getReturnType() == F_INFO) {
				Class<?>[] parameterTypes = method.getParameterTypes();
				if (parameterTypes.length == cnt) {
					boolean matches = true;
					for (int k = 0; k < cnt; ++k) {
						if (parameterTypes[k] != PA[k]) {
							matches = false;
							break;
						}
					}
					if (matches) {
						return method;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns the first declared field of fieldClass with that name and exactly that type, or
	 * null; inherited fields are not seen.
	 */
	private static Field findDeclaredField(Class<?> fieldClass, final String out, final Class<?> F_INFO) {
		Field[] fields = fieldClass.getDeclaredFields();
		for (Field field : fields) {
			if (field.getName().equals(out) && field.getType() == F_INFO) {
				return field;
			}
		}

		return null;
	}

	private static Object invokeBootstrap(final MethodHandles.Lookup caller, final MutableCallSite callSite, final String signature, final MethodType type, final Object[] parameterValues) {
		try {
			// The last collected argument is the boxed long key, so every site type must end in
			// long; any other value fails the cast here.
			MethodHandle handle = createHandle(caller, callSite, signature, type, (long) parameterValues[parameterValues.length - 1]);
			// Installing the target first means later calls through this site go straight to the
			// resolved handle and never come back here.
			callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
			// The first call is still carried out, by spreading the collected arguments into the
			// handle, which accepts the trailing key because createHandle appended a dropped long
			// parameter.
			Object result = handle.asSpreader(Object[].class, parameterValues.length).invoke(parameterValues);
			return result;
		} catch (Throwable ex) {
			throw rethrow(ex);
		}
	}

	/**
	 * A once-only cache cell holding either a linked value or the LinkageError its linking threw.
	 */
	private static final class LinkCell {
	/**
	 * Ten slots: 0 and 2 to 8 serve readString0 to readString7, 1 serves stringBootstrap and 9
	 * serves fallbackBootstrap.
	 */
	static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(10);
	final Object value;
	final LinkageError error;

	LinkCell(Object value, LinkageError error) {
		this.value = value;
		this.error = error;
	}

	/**
	 * compareAndSet lets only the first writer store a cell; a thread that loses the race gets the
	 * winner's cell back, so all callers see the same value or the same error.
	 */
	static LinkCell keep(int index, Object value, LinkageError error) {
		cells.compareAndSet(index, null, new LinkCell(value, error));
		return cells.get(index);
	}

	/**
	 * A cached error is rethrown on every call, so a failed link stays failed.
	 */
	Object get() {
		if (error != null) {
			throw error;
		}
		return value;
	}

	/**
	 * Runs a bootstrap handle and accepts its result only if it is a CallSite whose target type
	 * equals args[2], the requested MethodType; an Error passes through and anything else is
	 * wrapped in BootstrapMethodError.
	 */
	static Object site(final MethodHandle bootstrap, Object... args) {
		try {
			Object result = bootstrap.invokeWithArguments(args);
			if (!(result instanceof CallSite)) {
				throw new ClassCastException();
			}
			if (!((CallSite) result).getTarget().type().equals(args[2])) {
				throw new WrongMethodTypeException();
			}
			return result;
		} catch (Error error) {
			throw error;
		} catch (Throwable cause) {
			throw new BootstrapMethodError(cause);
		}
	}

	/**
	 * Needs a bootstrap whose first parameter is a Lookup and that takes at least two parameters.
	 * The result goes through identity on args[2] so it is converted to that class, and a mismatch
	 * surfaces as BootstrapMethodError.
	 */
	static Object constant(final MethodHandle bootstrap, Object... args) {
		try {
			if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
				throw new BootstrapMethodError();
			}
			return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
		} catch (Error error) {
			throw error;
		} catch (Throwable cause) {
			throw new BootstrapMethodError(cause);
		}
	}

	/**
	 * Maps a reflective exception to the matching LinkageError and reuses a cause that is already
	 * a LinkageError. For example, NoSuchFieldException becomes NoSuchFieldError; any unlisted
	 * type becomes IncompatibleClassChangeError.
	 */
	static LinkageError failure(final ReflectiveOperationException x) {
		if (x.getCause() instanceof LinkageError) {
			return (LinkageError) x.getCause();
		}
		LinkageError thrown = new IncompatibleClassChangeError(x.getMessage());
		if (x instanceof IllegalAccessException) {
			thrown = new IllegalAccessError(x.getMessage());
		}
		if (x instanceof NoSuchMethodException) {
			thrown = new NoSuchMethodError(x.getMessage());
		}
		if (x instanceof NoSuchFieldException) {
			thrown = new NoSuchFieldError(x.getMessage());
		}
		thrown.initCause(x.getCause() == null ? x : x.getCause());
		return thrown;
	}

	/**
	 * Throws any Throwable without declaring it. The RuntimeException return type only lets
	 * callers write "throw pass(...)"; the method never returns.
	 */
	static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
		throw (T) failure;
		}}

	/* Decodes the table entry selected by the top bits of the key and caches the result. */
	private static int decodeEntry(final long slotAndSeed) {
		// Bits 46 and up give the slot index. An entry that is already decoded, or whose material
		// has already been replaced by a resolved object, is returned without further work.
		int index = (int) (slotAndSeed >>> 46);
		String value = stringTable[index];
		if (value != null) {
			return index;
		}
		Object material = constants[index];
		if (!(material instanceof String)) {
			return index;
		}
		int base;
		// Bits 42 to 47 (0 to 63) pick a base from this table. These bits overlap the lowest two
		// index bits, so the index also affects which base is chosen.
		switch ((int) ((slotAndSeed >>> 42) & 0x3f)) {
		case 0:
			base = 36;
			break;
		case 1:
			base = 18;
			break;
		case 2:
			base = 39;
			break;
		case 3:
			base = 31;
			break;
		case 4:
			base = 1;
			break;
		case 5:
			base = 60;
			break;
		case 6:
			base = 28;
			break;
		case 7:
			base = 53;
			break;
		case 8:
			base = 41;
			break;
		case 9:
			base = 34;
			break;
		case 10:
			base = 8;
			break;
		case 11:
			base = 63;
			break;
		case 12:
			base = 42;
			break;
		case 13:
			base = 21;
			break;
		case 14:
			base = 10;
			break;
		case 15:
			base = 19;
			break;
		case 16:
			base = 44;
			break;
		case 17:
			base = 9;
			break;
		case 18:
			base = 62;
			break;
		case 19:
			base = 13;
			break;
		case 20:
			base = 43;
			break;
		case 21:
			base = 33;
			break;
		case 22:
			base = 15;
			break;
		case 23:
			base = 30;
			break;
		case 24:
			base = 32;
			break;
		case 25:
			base = 38;
			break;
		case 26:
			base = 5;
			break;
		case 27:
			base = 26;
			break;
		case 28:
			base = 6;
			break;
		case 29:
			base = 37;
			break;
		case 30:
			base = 24;
			break;
		case 31:
			base = 47;
			break;
		case 32:
			base = 27;
			break;
		case 33:
			base = 0;
			break;
		case 34:
			base = 50;
			break;
		case 35:
			base = 22;
			break;
		case 36:
			base = 52;
			break;
		case 37:
			base = 56;
			break;
		case 38:
			base = 59;
			break;
		case 39:
			base = 23;
			break;
		case 40:
			base = 55;
			break;
		case 41:
			base = 2;
			break;
		case 42:
			base = 49;
			break;
		case 43:
			base = 14;
			break;
		case 44:
			base = 51;
			break;
		case 45:
			base = 61;
			break;
		case 46:
			base = 35;
			break;
		case 47:
			base = 40;
			break;
		case 48:
			base = 25;
			break;
		case 49:
			base = 29;
			break;
		case 50:
			base = 17;
			break;
		case 51:
			base = 4;
			break;
		case 52:
			base = 58;
			break;
		case 53:
			base = 16;
			break;
		case 54:
			base = 12;
			break;
		case 55:
			base = 45;
			break;
		case 56:
			base = 20;
			break;
		case 57:
			base = 7;
			break;
		case 58:
			base = 11;
			break;
		case 59:
			base = 48;
			break;
		case 60:
			base = 57;
			break;
		case 61:
			base = 46;
			break;
		case 62:
			base = 3;
			break;
		default:
			base = 54;
			break;
		}
		int[] keys = new int[6];
		for (int position = 0; position < 6; ++position) {
			// Bits 0 to 41 split into six 7-bit groups, highest first (shifts 35, 28, 21, 14, 7,
			// 0). Each group has the base subtracted and is wrapped into 0..127. For example,
			// group 10 with base 36 gives -26, which wraps to 102.
			int key = (int) ((slotAndSeed >>> (7 * (5 - position))) & 0x7f) - base;
			keys[position] = key < 0 ? key + 128 : key;
		}
		char[] decoded = ((String) material).toCharArray();
		// Characters are XORed with the six keys in turn. A zero key ends decoding, leaving the
		// rest of the string as it was.
		for (int position = 0; position < decoded.length; ++position) {
			int key = keys[position % keys.length];
			if (key == 0) {
				break;
			}
			decoded[position] = (char) (decoded[position] ^ key);
		}
		// Caching the decoded string makes later calls for the same slot return at the null check
		// above.
		stringTable[index] = new String(decoded);
		return index;
	}

	/**
	 * Decodes the slot, then loads the named class and stores the Class over the string material.
	 * A load failure becomes a RuntimeException carrying only the exception text, with no cause.
	 */
	private static Class<?> resolveClass(final long slotAndSeed) {
		final int index = decodeEntry(slotAndSeed);
		final Object entry = constants[index];
		if (entry instanceof String) {
			try {
				final Class<?> klass = Class.forName(stringTable[index]);
				constants[index] = klass;
				return klass;
			} catch (Exception ex) {
				throw new RuntimeException(ex.toString());
			}
		}
		return (Class<?>) entry;
	}
	/**
	 * Looks only at the class and, depth first, its superinterfaces; superclasses are walked by
	 * the caller.
	 */
	private static Field findFieldInHierarchy(Class<?> declaringClass, String fieldName, Class<?> fieldType) {
		Field field = findDeclaredField(declaringClass, fieldName, fieldType);
		if (field != null) {
			return field;
		}
		Class<?>[] interfaces = declaringClass.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				Class<?> interfaceClass = interfaces[i];
				field = findFieldInHierarchy(interfaceClass, fieldName, fieldType);
				if (field != null) {
					return field;
				}
			}
		}
		return null;
	}

	/**
	 * The decoded descriptor has three parts split by '\010': a class key, the field name and a
	 * type key. Each key is parsed in base 36, for example "1a" gives 46, and resolved through
	 * resolveClass.
	 */
	private static Field resolveField(final long slotAndSeed) {
		final int index = decodeEntry(slotAndSeed);
		final Object entry = constants[index];
		if (entry instanceof String) {
			final String descriptor = stringTable[index];
			int start = 0;
			int end = descriptor.indexOf('\010', start);
			final Class<?> fieldClass = resolveClass(Long.parseLong(descriptor.substring(start, end), 36));
			start = end + 1;
			end = descriptor.indexOf('\010', start);
			final String fieldName = descriptor.substring(start, end);
			start = end + 1;
			final Class<?> fieldType = resolveClass(Long.parseLong(descriptor.substring(start), 36));
			Class<?> declaringClass = fieldClass;
			// Each level is checked for its own declared fields, then for fields from its
			// interfaces, then the walk moves to its superclass and stops after java.lang.Object.
			// A null superclass is replaced by a class resolved from a fixed key.
			for (;;) {
				Field field = findDeclaredField(declaringClass, fieldName, fieldType);
				if (field != null) {
					// The Field replaces the descriptor in constants, so the next resolveField
					// call for this slot returns it directly.
					constants[index] = field;
					return field;
				}
				Class<?>[] interfaces = declaringClass.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; i++) {
						Class<?> interfaceClass = interfaces[i];
						field = findFieldInHierarchy(interfaceClass, fieldName, fieldType);
						if (field != null) {
							constants[index] = field;
							return field;
						}
					}
				}
				if (declaringClass.getName().equals("java.lang.Object")) {
					break;
				}
				declaringClass = declaringClass.getSuperclass();
				if (declaringClass == null) {
					declaringClass = resolveClass(211132703683382L);
				}
			}
			StringBuffer message = new StringBuffer();
			message.append("NoSuchFieldException in ").append(fieldClass.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
			throw new RuntimeException(message.toString());
		}
		return (Field) entry;
	}
	/**
	 * Same search as findFieldInHierarchy, applied to methods: the declared methods first, then
	 * the superinterfaces depth first.
	 */
	private static Method findMethodInHierarchy(Class<?> declaringClass, String methodName, Class<?> returnType, int paramCount, Class<?>[] paramTypes) {
		Method method = findDeclaredMethod(declaringClass, methodName, returnType, paramCount, paramTypes);
		if (method != null) {
			return method;
		}
		Class<?>[] interfaces = declaringClass.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				Class<?> interfaceClass = interfaces[i];
				method = findMethodInHierarchy(interfaceClass, methodName, returnType, paramCount, paramTypes);
				if (method != null) {
					return method;
				}
			}
		}
		return null;
	}

	/**
	 * The descriptor holds a class key, the method name, then type keys that each end with '\010',
	 * the last being the return type. With "C\010m\010A\010B\010R\010", typeCount is 3, so there
	 * are two parameters A and B, and R is the return type. At least one type key is required,
	 * otherwise paramCount is -1 and the array allocation fails.
	 */
	private static Method resolveMethod(final long slotAndSeed) {
		final int index = decodeEntry(slotAndSeed);
		final Object entry = constants[index];
		if (entry instanceof String) {
			final String descriptor = stringTable[index];
			int start = 0;
			int end = descriptor.indexOf('\010', start);
			final Class<?> declaringClass = resolveClass(Long.parseLong(descriptor.substring(start, end), 36));
			start = end + 1;
			end = descriptor.indexOf('\010', start);
			final String methodName = descriptor.substring(start, end);
			int typeCount = -1;
			int fromIndex = end;
			do {
				++typeCount;
				++fromIndex;
			} while ((fromIndex = descriptor.indexOf('\010', fromIndex)) > -1);
			Class<?> returnType = null;
			int paramCount = typeCount - 1;
			Class<?>[] paramTypes = new Class[paramCount];
			start = end + 1;
			// Every key is resolved into returnType, so after the loop it holds the last one,
			// while the earlier keys are also stored as parameters.
			for (int i = 0; i < typeCount; ++i) {
				end = descriptor.indexOf('\010', start);
				returnType = resolveClass(Long.parseLong(descriptor.substring(start, end), 36));
				if (i < paramCount) {
					paramTypes[i] = returnType;
				}
				start = end + 1;
			}
			Class<?> declaringClass2 = declaringClass;
			// The first pass checks only declared methods up the superclass chain.
			for (;;) {
				Method method = findDeclaredMethod(declaringClass2, methodName, returnType, paramCount, paramTypes);
				if (method != null) {
					constants[index] = method;
					return method;
				}
				if (declaringClass2.getName().equals("java.lang.Object")) {
					break;
				}
				declaringClass2 = declaringClass2.getSuperclass();
				if (declaringClass2 == null) {
					resolveClass(211132703683382L);
					break;
				}
			}
			declaringClass2 = declaringClass;
			// The second pass goes up the chain again and searches each level's interfaces, so a
			// class's own method wins over an interface method of the same shape.
			for (;;) {
				Class<?>[] interfaces = declaringClass2.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; i++) {
						final Class<?> interfaceClass = interfaces[i];
						final Method method2 = findMethodInHierarchy(interfaceClass, methodName, returnType, paramCount, paramTypes);
						if (method2 != null) {
							constants[index] = method2;
							return method2;
						}
					}
				}
				if (declaringClass2.getName().equals("java.lang.Object")) {
					break;
				}

				declaringClass2 = declaringClass2.getSuperclass();
				if (declaringClass2 == null) {
					declaringClass2 = resolveClass(211132703683382L);
				}
			}
			// The failure message spells out the expected signature, with the parameter names
			// separated by commas.
			final StringBuffer message = new StringBuffer();
			message.append("NoSuchMethodException in ").append(declaringClass.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
			int i = 0;
			int j = paramCount;
			while (i < j) {
				message.append(paramTypes[i].getName());
				if (++i < j) {
					message.append(", ");
				}
			}

			message.append(')');
			throw new RuntimeException(message.toString());
		}
		return (Method) entry;
	}private static <T extends Throwable> RuntimeException rethrow(final Throwable underlying) throws T { throw (T) underlying; }

	/**
	 * Finds the static (Lookup, String, MethodType) -> CallSite bootstrap in this class once and
	 * caches it, or the LinkageError that finding it raised, in cell 1.
	 */
	private static MethodHandle stringBootstrap() {
	LinkCell linked = LinkCell.cells.get(1);
	if (linked == null) {
		try {
			linked = LinkCell.keep(1, MethodHandles.lookup().findStatic(MethodLinker9.class, "", 
					bootstrapType()), null);
		} catch (ReflectiveOperationException failure) {
			linked = LinkCell.keep(1, null, LinkCell.failure(failure));
		} catch (LinkageError failure) {
			linked = LinkCell.keep(1, null, failure);
		}
	}
	return (MethodHandle) linked.get();
}

/**
 * The standard invokedynamic bootstrap shape: caller lookup, name and site type, returning a
 * CallSite.
 */
private static MethodType bootstrapType() {
	Class<?>[] parameters = {MethodHandles.Lookup.class,
			String.class, MethodType.class};
			return MethodType.methodType(CallSite.class, parameters);
			}

/**
 * The (int, long) -> String type every readStringN site must have; LinkCell.site rejects any
 * target of another type.
 */
private static MethodType stringSiteType() {
	Class<?>[] parameters = {int.class, long.class};
					return MethodType.methodType(String.class, parameters);
					}
					/**
					 * On first use this links the site through stringBootstrap and keeps it, or
					 * its LinkageError, in cell 0. invokeExact then needs the exact (int, long)
					 * String shape, which the casts provide. Failures are rethrown unchecked.
					 */
					private static String readString0(int i1, long p) {
						LinkCell linked = LinkCell.cells.get(0);
						if (linked == null) {
	try {
	linked = LinkCell.keep(0, LinkCell.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()),
	null);
	} catch (LinkageError failure) {
	linked = LinkCell.keep(0, null, failure);
	}
	}
	try {
	return (String) ((CallSite) linked.get()).getTarget().invokeExact((int) i1, (long) p);
	} catch (Throwable th) {
	throw LinkCell.pass(th);
	}
	}
	/**
	 * Same as readString0, but the site is cached in cell 2.
	 */
	private static String readString1(int i1, long p) {
		LinkCell linked = LinkCell.cells.get(2);
		if (linked == null) {
	try {
	linked = LinkCell.keep(2, LinkCell.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()),
	null);
	} catch (LinkageError failure) {
	linked = LinkCell.keep(2, null, failure);
	}
	}
	try {
	return (String) ((CallSite) linked.get()).getTarget().invokeExact((int) i1, (long) p);
	} catch (Throwable th) {
	throw LinkCell.pass(th);
	}
	}
	/**
	 * Cell 3 holds this site.
	 */
	private static String readString2(int i1, long p) {
		LinkCell linked = LinkCell.cells.get(3);
		if (linked == null) {
	try {
	linked = LinkCell.keep(3, LinkCell.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()),
	null);
	} catch (LinkageError failure) {
	linked = LinkCell.keep(3, null, failure);
	}
	}
	try {
	return (String) ((CallSite) linked.get()).getTarget().invokeExact((int) i1, (long) p);
	} catch (Throwable th) {
	throw LinkCell.pass(th);
	}
	}
	/**
	 * Cell 4 holds this site.
	 */
	private static String readString3(int i1, long p) {
		LinkCell linked = LinkCell.cells.get(4);
		if (linked == null) {
	try {
	linked = LinkCell.keep(4, LinkCell.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()),
	null);
	} catch (LinkageError failure) {
	linked = LinkCell.keep(4, null, failure);
	}
	}
	try {
	return (String) ((CallSite) linked.get()).getTarget().invokeExact((int) i1, (long) p);
	} catch (Throwable th) {
	throw LinkCell.pass(th);
	}
	}
	/**
	 * Cell 5 holds this site.
	 */
	private static String readString4(int i1, long p) {
		LinkCell linked = LinkCell.cells.get(5);
		if (linked == null) {
	try {
	linked = LinkCell.keep(5, LinkCell.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()),
	null);
	} catch (LinkageError failure) {
	linked = LinkCell.keep(5, null, failure);
	}
	}
	try {
	return (String) ((CallSite) linked.get()).getTarget().invokeExact((int) i1, (long) p);
	} catch (Throwable th) {
	throw LinkCell.pass(th);
	}
	}
	/**
	 * Cell 6 holds this site.
	 */
	private static String readString5(int i1, long p) {
		LinkCell linked = LinkCell.cells.get(6);
		if (linked == null) {
	try {
	linked = LinkCell.keep(6, LinkCell.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()),
	null);
	} catch (LinkageError failure) {
	linked = LinkCell.keep(6, null, failure);
	}
	}
	try {
	return (String) ((CallSite) linked.get()).getTarget().invokeExact((int) i1, (long) p);
	} catch (Throwable th) {
	throw LinkCell.pass(th);
	}
	}
	/**
	 * Cell 7 holds this site.
	 */
	private static String readString6(int i1, long p) {
		LinkCell linked = LinkCell.cells.get(7);
		if (linked == null) {
	try {
	linked = LinkCell.keep(7, LinkCell.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()),
	null);
	} catch (LinkageError failure) {
	linked = LinkCell.keep(7, null, failure);
	}
	}
	try {
	return (String) ((CallSite) linked.get()).getTarget().invokeExact((int) i1, (long) p);
	} catch (Throwable th) {
	throw LinkCell.pass(th);
	}
	}
	/**
	 * Cell 8 holds this site, the last of the string readers.
	 */
	private static String readString7(int i1, long p) {
		LinkCell linked = LinkCell.cells.get(8);
		if (linked == null) {
	try {
	linked = LinkCell.keep(8, LinkCell.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()),
	null);
	} catch (LinkageError failure) {
	linked = LinkCell.keep(8, null, failure);
	}
	}
	try {
	return (String) ((CallSite) linked.get()).getTarget().invokeExact((int) i1, (long) p);
	} catch (Throwable th) {
	throw LinkCell.pass(th);
	}
	}


	/**
	 * Finds and caches, in cell 9, the static handle that bootstrap collects arguments for. A
	 * failed lookup is cached as a LinkageError and rethrown on every later call.
	 */
	private static MethodHandle fallbackBootstrap() {
	LinkCell linked = LinkCell.cells.get(9);
	if (linked == null) {
	try {
	linked = LinkCell.keep(9, MethodHandles.lookup().findStatic(MethodLinker9.class,
	"", fallbackType()), null);
	} catch (ReflectiveOperationException failure) {
	linked = LinkCell.keep(9, null, LinkCell.failure(failure));
	} catch (LinkageError failure) {
	linked = LinkCell.keep(9, null, failure);
	}
	}
	return (MethodHandle) linked.get();
	}
	/**
	 * Matches invokeBootstrap's parameters: lookup, mutable site, signature, site type and the
	 * collected argument array, returning Object.
	 */
	private static MethodType fallbackType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class,
				MutableCallSite.class, String.class, MethodType.class, Object[].class};
				return MethodType.methodType(Object.class, parameters);
		}
}
