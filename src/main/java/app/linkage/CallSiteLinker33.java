/*
 * Resolves encoded references to classes, methods and fields at run time, binds them into call
 * sites, and computes two static values at class load. Encoded entries live in the cache array:
 * slotOf decodes one into classNames, and classOf, resolveMethod and resolveField turn that text
 * into a Class, Method or Field, which they store back in cache. makeCallSite creates a
 * MutableCallSite whose first call goes to a link method; that method resolves a handle from the
 * trailing long argument, installs it as the target and finishes the call. LinkageCell memoizes
 * bootstrap handles and call sites by index, keeping only the first stored result or error.
 */
package app.linkage;

import io.netty.util.AttributeKey;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.regex.Pattern;

public class CallSiteLinker33 {
    /**
     * Holds the decoded text for each slot. A non-null entry tells slotOf that the slot is already
     * decoded. The array is indexed by the top bits of a signature, so signatures must map to 0
     * through 4.
     */
    private static final String[] classNames = new String[5];
    
	/**
	 * Holds per-slot state: encoded String data until resolution, then the resolved Class, Method
	 * or Field, so later lookups skip decoding and reflection. Both arrays are declared before the
	 * static block, so they exist when initTables writes them.
	 */
	private static final Object[] cache = new Object[5];
	public static final int SEVEN_BIT_LIMIT = 128;
	public static final int RADIX = 10;
	static {
		// Static initializers run in textual order, so the tables are filled before the pattern
		// and attribute key below are computed.
		initTables();
	}
	static public final int BYTE_BITS = 8;
	/**
	 * (1 << 8) - 1 = 255, the mask for the low byte.
	 */
	static public final int BYTE_MASK = (1 << BYTE_BITS) - 1;
	static public final int HALF_WORD = 16;
	/**
	 * 16 - 8 = 8, the shift that moves the high byte of a 16-bit value down.
	 */
	static public final int BYTE_SHIFT = HALF_WORD - BYTE_BITS;
	/**
	 * Compiled once at class load from text produced by decodeRegex. Any failure there surfaces as
	 * an error from class initialization.
	 */
	public static final Pattern pattern = Pattern
			.compile(decodeRegex(4712, 321199821458853L));
	/**
	 * Assigned in the static block below, from a name produced by decodeAttributeName.
	 */
	public static AttributeKey<PacketRegistry> attributeKey;

	static {
		String keyName = decodeAttributeName(4713, 321199821458853L);
		attributeKey = createAttributeKey(keyName);
	}

	/**
	 * Slots 0, 2, 3 and 4 start as String entries, so slotOf decodes them on first use. Slot 1
	 * starts resolved, with its name set and int.class cached, so slotOf returns early for it and
	 * classOf returns int.class without calling Class.forName.
	 */
	private static void initTables() {
		cache[2] = cache[0] = "";
		classNames[1] = "java/lang/Integer";
		cache[3] = cache[4] = cache[0];
        cache[1] = int.class;
    }


	/**
	 * Runs on a call site's first invocation. The call's arguments arrive collected in
	 * parameterValues, and the last element is the boxed long signature naming the member. The
	 * method resolves the handle, makes it the site's target so later calls go straight to the
	 * member, then completes this call through the new handle.
	 */
	private static Object cBuild(MethodHandles.Lookup callerLookup, MutableCallSite callsite, String type,
	                             MethodType methodType, Object[] parameterValues) {
		try {
			long signature = ((Long) parameterValues[parameterValues.length - 1]).longValue();
			MethodHandle methodHandle = resolveHandle(callerLookup, callsite, type, methodType, signature);
			// explicitCastArguments adapts the handle to the site's exact type, which setTarget
			// requires. The handle already accepts the trailing long because of resolveHandle.
			callsite.setTarget(MethodHandles.explicitCastArguments(methodHandle, methodType));
			// asSpreader unpacks the array back into positional arguments, including the
			// signature, which the handle ignores.
			return methodHandle.asSpreader(Object[].class, parameterValues.length).invoke(parameterValues);

		} catch (Throwable throwable) {
			// rethrow passes any Throwable on unchanged, checked ones included, without wrapping.
			throw rethrow(throwable);
		}
	}


	/**
	 * The new site first targets the link method of linkType() shape. Lookup, site, type and
	 * methodType are bound in front, and the call's own arguments are gathered into an Object[].
	 * The first call therefore runs the link code, which replaces this target.
	 */
	private static CallSite makeCallSite(MethodHandles.Lookup callerLookup, String type, MethodType methodType) {

		MutableCallSite callsite = new MutableCallSite(methodType);
		try {
			// asCollector gathers every call argument into one array. insertArguments then fills
			// the first four parameters, leaving a handle that takes exactly the site's arguments.
			MethodHandle methodHandle = MethodHandles.insertArguments(linkHandle().asCollector(Object[].class, methodType.parameterCount()), 0, callerLookup, callsite, type, methodType);
			callsite.setTarget(MethodHandles.explicitCastArguments(methodHandle, methodType));
			return callsite;
		} catch (Exception exception) {
			String message = new StringBuilder().append("").append(" : ").append(type).append(" : ").append(methodType.toString()).toString();
			throw rethrow(new RuntimeException(message, exception));
		}
	}


	/**
	 * Decodes the table entry addressed by the signature on first use and returns its slot.
	 */
	private static int slotOf(long signature) {
		// The slot index is the bits above 45. For example, a signature of 3L << 46 selects slot
		// 3. A value of 5 or more would overrun the five-entry tables.
		int slot = (int) (signature >>> 46);
		if (classNames[slot] != null) {
			return slot;
		} else {
			// If cache already holds a resolved object, nothing is left to decode. The slot is
			// returned and classNames stays unset.
			Object data = cache[slot];
			if (data instanceof String) {
				int base;
				// Six bits at positions 42 to 47 select the offset subtracted from each key value
				// below. Bits 46 and 47 are shared with the slot index.
				switch ((int) (signature >>> 42 & 63)) {
					case 0:
						base = 16;
						break;
					case 1:
						base = 54;
						break;
					case 2:
						base = 30;
						break;
					case 3:
						base = 57;
						break;
					case 4:
						base = 48;
						break;
					case 5:
						base = 20;
						break;
					case 6:
						base = 14;
						break;
					case 7:
						base = 15;
						break;
					case 8:
						base = 38;
						break;
					case 9:
						base = 25;
						break;
					case 10:
						base = 5;
						break;
					case 11:
						base = 47;
						break;
					case 12:
						base = 13;
						break;
					case 13:
						base = 53;
						break;
					case 14:
						base = 9;
						break;
					case 15:
						base = 26;
						break;
					case 16:
						base = 63;
						break;
					case 17:
						base = 55;
						break;
					case 18:
						base = 58;
						break;
					case 19:
						base = 37;
						break;
					case 20:
						base = 62;
						break;
					case 21:
						base = 49;
						break;
					case 22:
						base = 21;
						break;
					case 23:
						base = 4;
						break;
					case 24:
						base = 19;
						break;
					case 25:
						base = 11;
						break;
					case 26:
						base = 44;
						break;
					case 27:
						base = 28;
						break;
					case 28:
						base = 52;
						break;
					case 29:
						base = 32;
						break;
					case 30:
						base = 31;
						break;
					case 31:
						base = 18;
						break;
					case 32:
						base = 2;
						break;
					case 33:
						base = 7;
						break;
					case 34:
						base = 46;
						break;
					case 35:
						base = 61;
						break;
					case 36:
						base = 45;
						break;
					case 37:
						base = 23;
						break;
					case 38:
						base = 51;
						break;
					case 39:
						base = 1;
						break;
					case 40:
						base = 39;
						break;
					case 41:
						base = 27;
						break;
					case 42:
						base = 0;
						break;
					case 43:
						base = 60;
						break;
					case 44:
						base = 50;
						break;
					case 45:
						base = 17;
						break;
					case 46:
						base = 41;
						break;
					case 47:
						base = 29;
						break;
					case 48:
						base = 6;
						break;
					case 49:
						base = 33;
						break;
					case 50:
						base = 40;
						break;
					case 51:
						base = 59;
						break;
					case 52:
						base = 43;
						break;
					case 53:
						base = 3;
						break;
					case 54:
						base = 34;
						break;
					case 55:
						base = 8;
						break;
					case 56:
						base = 22;
						break;
					case 57:
						base = 12;
						break;
					case 58:
						base = 56;
						break;
					case 59:
						base = 10;
						break;
					case 60:
						base = 35;
						break;
					case 61:
						base = 42;
						break;
					case 62:
						base = 36;
						break;
					default:
						base = 24;
				}

				int[] key = new int[6];

				for (int i = 0; i < 6; ++i) {
					// Key value i is the 7-bit group starting at bit 7*(5-i): i = 0 reads bits 35
					// to 41 and i = 5 reads bits 0 to 6. The subtraction can go negative, so 128
					// is added back; a group of 3 with offset 16 gives -13, then 115.
					int k = (int) (signature >>> 7 * (5 - i) & 127) - base;
					key[i] = k < 0 ? k + 128 : k;
				}

				char[] chars = ((String) data).toCharArray();

				// Characters are XORed with the key cyclically, using index mod 6. A key value of
				// zero ends the pass and leaves the remaining characters as stored.
				for (int i = 0; i < chars.length; ++i) {
					int c = key[i % key.length];
					if (c == 0) {
						break;
					}

					chars[i] = (char) (chars[i] ^ c);
				}

				// Setting classNames marks the slot decoded, so the early return at the top
				// handles every later call.
				classNames[slot] = new String(chars);
				return slot;
			} else {
				return slot;
			}
		}
	}

	/**
	 * Searches depth-first: first the class's own declared methods, then each superinterface in
	 * getInterfaces order, recursively. The first match wins; the result is null if nothing
	 * matches.
	 */
	private static Method findInterfaceMethod(Class clas, String name, Class returnType, int params, Class[] methodParams) {
		Method method = findDeclaredMethod(clas, name, returnType, params, methodParams);
		if (method != null) {
			return method;
		} else {
			Class[] interfaces = clas.getInterfaces();
			if (interfaces != null) {
				for (int i = 0; i < interfaces.length; ++i) {
					Method ret = findInterfaceMethod(interfaces[i], name, returnType, params, methodParams);
					if (ret != null) {
						return ret;
					}
				}
			}

			return null;
		}
	}

	/**
	 * Matches on exact identity only: same name, the same return Class object, the same parameter
	 * count and identical parameter types in order. A subtype or boxed type does not match.
	 */
	private static Method findDeclaredMethod(Class clas, String name, Class returnType, int params, Class[] methodParams) {
		Method[] methods = clas.getDeclaredMethods();

		nextMethod:
		for (int i = 0; i < methods.length; ++i) {
			Method method = methods[i];
			if (method.getName().equals(name) && method.getReturnType() == returnType) {
				Class[] methodParams2 = method.getParameterTypes();
				if (methodParams2.length == params) {
					for (int j = 0; j < params; ++j) {
						if (methodParams2[j] != methodParams[j]) {
							// A single differing parameter rejects this method and resumes the
							// outer loop at the next candidate.
							continue nextMethod;
						}
					}

					return method;
				}
			}
		}

		return null;
	}

	/**
	 * Returns the first field declared on this class with this name and exactly this type, or
	 * null. Inherited fields are not searched here.
	 */
	private static Field findDeclaredField(Class clas, String name, Class fieldType) {
		Field[] fields = clas.getDeclaredFields();

		for (int i = 0; i < fields.length; ++i) {
			Field field = fields[i];
			if (field.getName().equals(name) && field.getType() == fieldType) {
				return field;
			}
		}

		return null;
	}

	/**
	 * Uses the same search order as findInterfaceMethod, applied to fields.
	 */
	private static Field findInterfaceField(Class clas, String name, Class fieldType) {
		Field field = findDeclaredField(clas, name, fieldType);
		if (field != null) {
			return field;
		} else {
			Class[] interfaces = clas.getInterfaces();
			if (interfaces != null) {
				for (int i = 0; i < interfaces.length; ++i) {
					Field ret = findInterfaceField(interfaces[i], name, fieldType);
					if (ret != null) {
						return ret;
					}
				}
			}

			return null;
		}
	}

	/**
	 * The first character of type selects the lookup. Four specific characters choose a field
	 * getter, setter, static getter or static setter. Any other character chooses a method, found
	 * with findVirtual, findStatic or, failing both tests, findSpecial with the declaring class as
	 * special caller. Access checks use the caller's lookup.
	 */
	private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite callsite, String type, MethodType methodType, long signature) {
		MethodHandle handle = null;
		Field resolvedField = null;
		Method resolvedMethod = null;

		try {
			if ('Ë' != type.charAt(0) && 'q' != type.charAt(0) && 'j' != type.charAt(0) && 'Z' != type.charAt(0)) {
				resolvedMethod = resolveMethod(signature);
				Class clas = resolvedMethod.getDeclaringClass();
				String name = resolvedMethod.getName();
				MethodType methodType2 = MethodType.methodType(resolvedMethod.getReturnType(), resolvedMethod.getParameterTypes());
				handle = 'ú' == type.charAt(0) ? caller.findVirtual(clas, name, methodType2) : ('ü' == type.charAt(0) ? caller.findStatic(clas, name, methodType2) : caller.findSpecial(clas, name, methodType2, clas));
			} else {
				resolvedField = resolveField(signature);
				Class clas = resolvedField.getDeclaringClass();
				String name = resolvedField.getName();
				Class fieldType = resolvedField.getType();
				handle = 'Ë' == type.charAt(0) ? caller.findGetter(clas, name, fieldType) : ('q' == type.charAt(0) ? caller.findSetter(clas, name, fieldType) : ('j' == type.charAt(0) ? caller.findStaticGetter(clas, name, fieldType) : caller.findStaticSetter(clas, name, fieldType)));
			}

			// The site's last parameter is the long signature, and dropping a long at that
			// position lets the member handle accept and ignore it. For example, a virtual handle
			// (C, String) becomes (C, String, long).
			handle = MethodHandles.dropArguments(handle, methodType.parameterCount() - 1, new Class[]{Long.TYPE});
			return handle;
		} catch (Exception exception) {
			StringBuilder errorMessage = new StringBuilder();
			// Names whichever field or method had been resolved before the failure, or " null " if
			// resolution itself threw.
			String methodFieldName = resolvedField != null ? resolvedField.toString() : (resolvedMethod != null ? resolvedMethod.toString() : " null ");
			errorMessage.append(exception.getClass().getName()).append(" : ").append(methodFieldName).append(" : ").append(exception.toString());
			throw rethrow(new RuntimeException(errorMessage.toString()));
		}
	}

	/**
	 * The decoded entry lists the class, the name, one entry per parameter and finally the return
	 * type, each followed by a backspace character. Class and type entries are base-36 signatures
	 * resolved through classOf. The Method found replaces the string in cache, so the else branch
	 * returns it on later calls.
	 */
	private static Method resolveMethod(long signature) {
		int slot = slotOf(signature);
		Object data = cache[slot];
		if (data instanceof String) {
			String meta = classNames[slot];
			int i = meta.indexOf('\b');
			Class clas = classOf(Long.parseLong(meta.substring(0, i), 36));
			i += 1;
			int j = meta.indexOf('\b', i);
			String name = meta.substring(i, j);
			int k = -1;
			Class returnType = null;

			// Count the type entries after the name; the last one is the return type
			do {
				++k;
			} while ((j = meta.indexOf('\b', j + 1)) > -1);

			// Worked count: for "C\bm\bA\bB\bR\b" the loop finds three separators after the name,
			// so k = 3 entries, l = 2 parameters (A and B) and R is the return type.
			int l = k - 1;
			Class[] methodParams = new Class[l];
			// i still points at the name's first character, so this moves it to the start of the
			// first type entry.
			i = meta.indexOf('\b', i) + 1;

			for (int n = 0; n < k; ++n) {
				j = meta.indexOf('\b', i);
				returnType = classOf(Long.parseLong(meta.substring(i, j), 36));
				// returnType takes each parsed type in turn, but only the first l go into
				// methodParams. After the loop it holds the last entry, the return type.
				if (n < l) {
					methodParams[n] = returnType;
				}

				i = j + 1;
			}

			Class current = clas;

			// The first pass walks the superclass chain checking declared methods only, up to and
			// including java.lang.Object.
			do {
				Method found = findDeclaredMethod(current, name, returnType, l, methodParams);
				if (found != null) {
					cache[slot] = found;
					return found;
				}

				if (current.getName().equals("java.lang.Object")) {
					break;
				}

				current = current.getSuperclass();
				// When there is no superclass, as for an interface, the fixed-signature class is
				// resolved but not assigned. current stays null and the loop ends.
				if (current == null) {
					classOf(225419434561990L);
				}
			} while (current != null);

			current = clas;

			// The second pass checks the interfaces of each class in the chain. Here a null
			// superclass is replaced by the fixed-signature class and the walk continues, ending
			// only at java.lang.Object or a return.
			do {
				Class[] interfaces = current.getInterfaces();
				if (interfaces != null) {
					for (int n = 0; n < interfaces.length; ++n) {
						Method found = findInterfaceMethod(interfaces[n], name, returnType, l, methodParams);
						if (found != null) {
							cache[slot] = found;
							return found;
						}
					}
				}

				if (current.getName().equals("java.lang.Object")) {
					break;
				}

				current = current.getSuperclass();
				if (current == null) {
					current = classOf(225419434561990L);
				}
			} while (true);

			// Reached only when neither pass matches. The message gives the declaring class,
			// return type, name and parameter types.
			StringBuffer buffer = new StringBuffer();
			buffer.append("NoSuchMethodException in ").append(clas.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

			for (int n = 0; n < l; ++n) {
				buffer.append(methodParams[n].getName());
				if (n + 1 < l) {
					buffer.append(", ");
				}
			}

			buffer.append(')');
			throw rethrow(new RuntimeException(buffer.toString()));
		} else {
			return (Method) data;
		}
	}

	/**
	 * The decoded entry is class, name and field type separated by backspace characters; the type
	 * runs to the end of the string. Each class in the chain is checked for its own field, then
	 * its interfaces, before moving up. Object itself is checked before the search gives up.
	 */
	private static Field resolveField(long signature) {
		int i = slotOf(signature);
		Object data = cache[i];
		if (data instanceof String) {
			String meta = classNames[i];
			int j = meta.indexOf('\b');
			Class clas = classOf(Long.parseLong(meta.substring(0, j), 36));
			j += 1;
			int k = meta.indexOf('\b', j);
			String name = meta.substring(j, k);
			k += 1;
			Class fieldType = classOf(Long.parseLong(meta.substring(k), 36));
			Class current = clas;

			do {
				Field field = findDeclaredField(current, name, fieldType);
				if (field != null) {
					cache[i] = field;
					return field;
				}

				Class[] interfaces = current.getInterfaces();
				if (interfaces != null) {
					for (int n = 0; n < interfaces.length; ++n) {
						Field found = findInterfaceField(interfaces[n], name, fieldType);
						if (found != null) {
							cache[i] = found;
							return found;
						}
					}
				}

				// A null superclass is replaced by the fixed-signature class, as in resolveMethod.
				if (!current.getName().equals("java.lang.Object")) {
					current = current.getSuperclass();
					if (current == null) {
						current = classOf(225419434561990L);
					}
				} else {
					StringBuffer buffer = new StringBuffer();
					buffer.append("NoSuchFieldException in ").append(clas.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
					throw rethrow(new RuntimeException(buffer.toString()));
				}
			} while (true);
		} else {
			return (Field) data;
		}
	}

	/**
	 * Tries a declared AttributeKey(String) constructor reflectively. Only if no such constructor
	 * exists does it fall back to AttributeKey.valueOf, which returns the pooled key for the name.
	 * Other reflective failures are wrapped in RuntimeException.
	 */
	private static AttributeKey<PacketRegistry> createAttributeKey(String name) {
		try {
			return (AttributeKey) AttributeKey.class
					.getDeclaredConstructor(String.class).newInstance(name);
		} catch (NoSuchMethodException e) {
			return AttributeKey.valueOf(name);
		} catch (InvocationTargetException | InstantiationException
				| IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The unchecked cast to T lets a checked exception leave without a throws clause. The method
	 * never returns; callers write throw rethrow(...) only to satisfy flow analysis.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable exception) throws T {
		throw (T) exception;
	}

	/**
	 * On the first call for a slot, loads the class by its decoded name and stores the Class in
	 * cache. Later calls return the cached Class.
	 */
	private static Class classOf(long signature) {
		int slot = slotOf(signature);
		Object data = cache[slot];

		try {
			if (data instanceof String) {
				Class clas = Class.forName(classNames[slot]);
				cache[slot] = clas;
				return clas;
			}
		} catch (Exception e) {
			// Keeps only the message string; the original exception is not attached as cause.
			throw new RuntimeException(e.toString());
		}
		return (Class) data;
	}

	/**
	 * A set-once container for a lazily linked result or its linkage error.
	 */
	private static final class LinkageCell {
		/**
		 * Index 0 holds the call site for decodeRegex, 1 the bootstrap handle, 2 the call site for
		 * decodeAttributeName and 3 the link handle.
		 */
		static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray(4);
		final Object value;
		final LinkageError error;

		LinkageCell(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static LinkageCell keep(int slot, Object result, LinkageError thrown) {
			// compareAndSet succeeds only while the slot is null. Racing threads therefore all get
			// back the winning cell, and a stored value or error is never replaced.
			cells.compareAndSet(slot, null, new LinkageCell(result, thrown));
			return cells.get(slot);
		}

		/**
		 * A stored error is rethrown on every call, so a failed link fails the same way each time
		 * instead of retrying.
		 */
		Object get() {
			if (error != null) {
				throw error;
			} else {
				return this.value;
			}
		}

		/**
		 * Invokes the bootstrap with the (lookup, name, type) arguments. The result must be a
		 * CallSite whose target type equals arguments[2]. Errors pass through unchanged; any other
		 * Throwable becomes a BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object result = bootstrap.invokeWithArguments(arguments);
				if (!(result instanceof CallSite)) {
					throw new ClassCastException();
				} else if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				} else {
					return result;
				}
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Requires at least two bootstrap parameters with Lookup first. The result then passes
		 * through identity on the class in arguments[2], so it is converted to that type or the
		 * call fails.
		 */
		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				} else {
					return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
				}
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Maps a reflective failure to a LinkageError. A LinkageError cause is returned as is.
		 * Otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to
		 * the matching Error, and anything else to IncompatibleClassChangeError.
		 */
		static LinkageError failure(ReflectiveOperationException thrown) {
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError) thrown.getCause();
			} else {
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

				// The cause is the exception's own cause when it has one, otherwise the exception
				// itself.
				error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
				return (LinkageError) error;
			}
		}

		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}

	/**
	 * On first use, links the call site in cell 0 through the bootstrap handle with type (int,
	 * long) String, then calls its target. A LinkageError during linking is stored, so every later
	 * call rethrows it.
	 */
	private static String decodeRegex(int site, long name) {
		LinkageCell cell = CallSiteLinker33.LinkageCell.cells.get(0);
		if (cell == null) {
			try {
				cell = CallSiteLinker33.LinkageCell.keep(0, CallSiteLinker33.LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), (LinkageError) null);
			} catch (LinkageError thrown) {
				cell = CallSiteLinker33.LinkageCell.keep(0, (Object) null, thrown);
			}
		}

		try {
			// invokeExact needs the call's static type to match the target exactly. The int and
			// long arguments and the String cast give (int, long)String, the type decodeType
			// builds and site() checks.
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(site, name);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	private static MethodType bootstrapType() {
		Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class, parameters);
	}

	/**
	 * Works like decodeRegex, memoized in cell 2 instead of cell 0.
	 */
	private static String decodeAttributeName(int site, long name) {
		LinkageCell cell = CallSiteLinker33.LinkageCell.cells.get(2);
		if (cell == null) {
			try {
				cell = CallSiteLinker33.LinkageCell.keep(2, CallSiteLinker33.LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), (LinkageError) null);
			} catch (LinkageError thrown) {
				cell = CallSiteLinker33.LinkageCell.keep(2, (Object) null, thrown);
			}
		}

		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(site, name);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	/**
	 * Matches cBuild's parameter and return types, so findStatic can find a link method of that
	 * shape.
	 */
	private static MethodType linkType() {
		Class[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
		return MethodType.methodType(Object.class, parameters);
	}

	/**
	 * Memoized in cell 1. A ReflectiveOperationException is converted through failure before being
	 * stored.
	 */
	private static MethodHandle bootstrapHandle() {
		LinkageCell cell = CallSiteLinker33.LinkageCell.cells.get(1);
		if (cell == null) {
			try {
				cell = CallSiteLinker33.LinkageCell.keep(1, MethodHandles.lookup().findStatic(CallSiteLinker33.class, "", bootstrapType()), (LinkageError) null);
			} catch (ReflectiveOperationException thrown) {
				cell = CallSiteLinker33.LinkageCell.keep(1, (Object) null, CallSiteLinker33.LinkageCell.failure(thrown));
			} catch (LinkageError thrown) {
				cell = CallSiteLinker33.LinkageCell.keep(1, (Object) null, thrown);
			}
		}

		return (MethodHandle) cell.get();
	}

	/**
	 * Works like bootstrapHandle, but in cell 3 and with linkType.
	 */
	private static MethodHandle linkHandle() {
		LinkageCell cell = CallSiteLinker33.LinkageCell.cells.get(3);
		if (cell == null) {
			try {
				cell = CallSiteLinker33.LinkageCell.keep(3, MethodHandles.lookup().findStatic(CallSiteLinker33.class, "", linkType()), (LinkageError) null);
			} catch (ReflectiveOperationException thrown) {
				cell = CallSiteLinker33.LinkageCell.keep(3, (Object) null, CallSiteLinker33.LinkageCell.failure(thrown));
			} catch (LinkageError thrown) {
				cell = CallSiteLinker33.LinkageCell.keep(3, (Object) null, thrown);
			}
		}

		return (MethodHandle) cell.get();
	}

	/**
	 * Builds the (int, long) String type shared by the two memoized sites and checked by site().
	 */
	private static MethodType decodeType() {
		Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
		return MethodType.methodType(String.class, parameters);
	}

}
