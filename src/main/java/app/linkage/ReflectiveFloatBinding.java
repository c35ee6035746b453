/*
 * Reads and writes three float fields through accessors that the inherited fieldLinkTyped builds
 * from names produced by lazily linked call sites, and exposes each read and write as a static
 * helper that takes the binding explicitly. The rest is a dynamic linker. bootstrap makes a
 * MutableCallSite whose first call goes to linkAndInvoke. linkAndInvoke decodes the trailing long
 * key into a table index, resolves a field or method by reflection, relinks the site to a direct
 * handle and invokes it. resolvedCache and decodedNames are the shared state, filled lazily by
 * decodeIndex and the resolve methods. CallSiteLinkage keeps each lazily built handle or call
 * site, or the LinkageError it raised, in an atomic cell.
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

public class ReflectiveFloatBinding extends BaseLink {
	/**
	 * Instance initializers run after the BaseLink constructor returns. The three accessors differ
	 * only in their site helper and id (2839, 2840, 2841) and all request Float.TYPE.
	 */
	private final FieldAccessor primaryAccessor = this.fieldLinkTyped(siteString0(2839, 299028966331768L), FeatureFlags.DEFAULT, Float.TYPE);
	private final FieldAccessor secondaryAccessor = this.fieldLinkTyped(siteString1(2840, 299028966331768L), FeatureFlags.DEFAULT, Float.TYPE);
	private final FieldAccessor tertiaryAccessor = this.fieldLinkTyped(siteString2(2841, 299028966331768L), FeatureFlags.DEFAULT, Float.TYPE);
	// Encoded descriptors, replaced by the resolved class, method or field once looked up
	private static final Object[] resolvedCache = new Object[5];
	/**
	 * Decoded descriptor text per table index; null until decodeIndex fills it, except slot 1,
	 * which initTables seeds.
	 */
	private static final String[] decodedNames = new String[5];

	static {
		// Both arrays are initialized above this block, so initTables can fill them before any key
		// is decoded.
		initTables();
	}

	public ReflectiveFloatBinding() {
		super(BindingIds.FLOAT_BINDING);
	}

	// Resolves the member named by the call site and relinks the site to it before invoking
	private static Object linkAndInvoke(Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
		try {
			// The key is the site's last argument; resolveHandle appends an ignored long parameter
			// so the handle accepts it.
			MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long)arguments[arguments.length - 1]).longValue());
			// Later calls through this site go straight to the resolved member;
			// explicitCastArguments adapts the handle's return and argument types to the site
			// type.
			site.setTarget(MethodHandles.explicitCastArguments(handle, type));
			// This first call still needs the handle, so the collected array is spread back into
			// separate arguments.
			return (Object)handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
		} catch (Throwable thrown) {
			// Rethrows the original throwable unchanged, including checked ones, instead of
			// wrapping it.
			throw rethrow(thrown);
		}
	}

	private float readPrimary(Object target) {
		return this.primaryAccessor.getFloat(target);
	}

	private float readSecondary(Object target) {
		return this.secondaryAccessor.getFloat(target);
	}

	/**
	 * Descriptor layout is owner key, name, then type keys, each separated by char code 8 and with
	 * keys in base 36; the last type is the return type and every type ends with a separator. The
	 * result replaces the cache slot, so parsing happens once per index.
	 */
	private static Method resolveMethod(long key) {
		int index = decodeIndex(key);
		Object cached = resolvedCache[index];
		if (cached instanceof String) {
			String descriptor = decodedNames[index];
			int position = descriptor.indexOf(8);
			// The owner key goes back through resolveClass, so class entries share the same cache.
			Class owner = resolveClass(Long.parseLong(descriptor.substring(0, position), 36));
			position++;
			int nameEnd = descriptor.indexOf(8, position);
			String name = descriptor.substring(position, nameEnd);
			position = nameEnd;
			// Counts the separators after the name. For "O\bm\bA\bB\bR\b" the loop runs four times
			// and exits with typeCount 3: two parameters, A and B, plus return type R.
			int typeCount = -1;
			do {
				typeCount++;
				position++;
			} while((position = descriptor.indexOf(8, position)) > -1);

			Class[] parameterTypes = new Class[typeCount - 1];
			Class returnType = null;
			int parameterCount = typeCount - 1;
			position = nameEnd + 1;

			// The last listed type is the return type, the ones before it are the parameters
			for(int typeIndex = 0; typeIndex <= typeCount - 1; ++typeIndex) {
				int typeEnd = descriptor.indexOf(8, position);
				// Every type is resolved into returnType, so after the loop it holds the last one.
				returnType = resolveClass(Long.parseLong(descriptor.substring(position, typeEnd), 36));
				if (typeIndex < parameterCount) {
					parameterTypes[typeIndex] = returnType;
				}

				position = typeEnd + 1;
			}

			// First pass: declared methods on the owner, then up its superclass chain, matched
			// exactly by name, return type and parameter types.
			Class current = owner;

			while(true) {
				Method method = findDeclaredMethod(current, name, returnType, parameterCount, parameterTypes);
				if (method != null) {
					resolvedCache[index] = method;
					return method;
				}

				if (current.getName().equals("java.lang.Object")) {
					break;
				}

				current = current.getSuperclass();
				// A null superclass (the owner is an interface or primitive) ends the first pass.
				if (current == null) {
					current = resolveClass(276650491918923L);
					break;
				}
			}

			// Second pass: for each class in the chain, search its interfaces and their
			// superinterfaces depth-first.
			Class searched = owner;

			while(true) {
				Class[] interfaces;
				if ((interfaces = searched.getInterfaces()) != null) {
					int interfaceIndex = 0;

					while(true) {
						if (interfaceIndex >= interfaces.length) {
							break;
						}

						Method method;
						if ((method = findMethodInHierarchy(interfaces[interfaceIndex], name, returnType, parameterCount, parameterTypes)) != null) {
							resolvedCache[index] = method;
							return method;
						}

						++interfaceIndex;
					}
				}

				if (searched.getName().equals("java.lang.Object")) {
					// Reaching java.lang.Object without a match fails with a message such as
					// "NoSuchMethodException in p.Owner float get(int, long)".
					StringBuffer message = new StringBuffer();
					message.append("NoSuchMethodException").append(" in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
					int parameterIndex = 0;

					while(true) {
						if (parameterIndex >= parameterCount) {
							message.append(')');
							throw new RuntimeException(message.toString());
						}

						message.append(parameterTypes[parameterIndex].getName());
						++parameterIndex;
						if (parameterIndex < parameterCount) {
							message.append(", ");
						}
					}
				}

				searched = searched.getSuperclass();
				if (searched != null) {
					continue;
				}

				// After a null superclass the walk continues from the class resolved through this
				// fixed key.
				searched = resolveClass(276650491918923L);
				continue;
			}
		}

		// A non-String slot was resolved by an earlier call.
		return (Method)cached;
	}

	/**
	 * Descriptor is owner key, name and type key, separated by char code 8; the type key runs to
	 * the end of the string. For each class in the superclass chain, its own fields are searched
	 * first, then its interfaces recursively, then the chain moves up.
	 */
	private static Field resolveField(long key) {
		int index = decodeIndex(key);
		Object cached = resolvedCache[index];
		if (cached instanceof String) {
			String descriptor = decodedNames[index];
			int position = descriptor.indexOf(8);
			Class owner = resolveClass(Long.parseLong(descriptor.substring(0, position), 36));
			position++;
			int nameEnd = descriptor.indexOf(8, position);
			String name = descriptor.substring(position, nameEnd);
			nameEnd++;
			Class fieldType = resolveClass(Long.parseLong(descriptor.substring(nameEnd), 36));
			Class current = owner;

			while(true) {
				Field field;
				if ((field = findDeclaredField(current, name, fieldType)) != null) {
					resolvedCache[index] = field;
					return field;
				} else {
					Class[] interfaces = current.getInterfaces();
					if (interfaces != null) {
						int interfaceIndex = 0;

						while(true) {
							if (interfaceIndex >= interfaces.length) {
								break;
							}

							if ((field = findFieldInHierarchy(interfaces[interfaceIndex], name, fieldType)) != null) {
								resolvedCache[index] = field;
								return field;
							}

							++interfaceIndex;
						}
					}

					if (current.getName().equals("java.lang.Object")) {
						StringBuffer message = new StringBuffer();
						// The failure message reads like "NoSuchFieldException in p.Owner float
						// name".
						message.append("NoSuchFieldException").append(" in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
						throw new RuntimeException(message.toString());
					}

					current = current.getSuperclass();
					if (current != null) {
						continue;
					}

					// A null superclass continues the walk from the class resolved through this
					// fixed key.
					current = resolveClass(276650491918923L);
					continue;
				}
			}
		}

		return (Field)cached;
	}

	/**
	 * Class entries hold the decoded name that Class.forName expects, and the loaded class
	 * replaces the slot.
	 */
	private static Class resolveClass(long key) {
		Object resolved = null;
		int index = decodeIndex(key);
		Object cached = resolvedCache[index];

		try {
			if (cached instanceof String) {
				resolved = Class.forName(decodedNames[index]);
				resolvedCache[index] = resolved;
				return (Class)resolved;
			}
		} catch (Exception e) {
			// Only the exception's text survives; the original cause is not attached.
			throw new RuntimeException(e.toString());
		}

		resolved = (Class)cached;
		return (Class)resolved;
	}

	static float readSecondaryOf(ReflectiveFloatBinding binding, Object target) {
		return binding.readSecondary(target);
	}

	private void writePrimary(Object target, float value) {
		this.primaryAccessor.setFloat(target, value);
	}

	static void writeTertiaryOf(ReflectiveFloatBinding binding, Object target, float value) {
		binding.writeTertiary(target, value);
	}

	/**
	 * Matches by name, return type identity and parameter type identity, with no assignability. It
	 * returns the first match in getDeclaredMethods order.
	 */
	private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
		for (Method method : owner.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getReturnType() == returnType) {
				Class[] declaredTypes = method.getParameterTypes();
				if (declaredTypes.length == parameterCount) {
					int position = 0;
					while (true) {
						if (position >= parameterCount) {
							return method;
						}
						if (declaredTypes[position] != parameterTypes[position]) {
							break;
						}
						position++;
					}
				}
			}
		}
		return null;
	}

	static void writeSecondaryOf(ReflectiveFloatBinding binding, Object target, float value) {
		binding.writeSecondary(target, value);
	}

	/**
	 * Checks the class itself, then each superinterface depth-first. Superclasses are not visited.
	 */
	private static Field findFieldInHierarchy(Class owner, String name, Class fieldType) {
		Field field = findDeclaredField(owner, name, fieldType);
		if (field != null) {
			return field;
		}
		Class[] interfaces = owner.getInterfaces();
		if (interfaces != null) {
			for (int interfaceIndex = 0; interfaceIndex < interfaces.length; interfaceIndex++) {
				Field found = findFieldInHierarchy(interfaces[interfaceIndex], name, fieldType);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Slot 1 is seeded as already resolved to int, so a key selecting index 1 makes resolveClass
	 * return int.class without decoding or loading. Every other slot starts as a String, which
	 * marks it as unresolved.
	 */
	private static void initTables() {
		Object[] cache = resolvedCache;
		cache[0] = "";
		cache[1] = Integer.TYPE;
		decodedNames[1] = "java/lang/Integer";
		cache[2] = "";
		cache[3] = "";
		cache[4] = "";
	}

	private void writeTertiary(Object target, float value) {
		this.tertiaryAccessor.setFloat(target, value);
	}

	static float readPrimaryOf(ReflectiveFloatBinding binding, Object target) {
		return binding.readPrimary(target);
	}

	/**
	 * The initial target binds lookup, site, name and type ahead of linkAndInvoke and collects all
	 * of the site's own arguments into an Object array. For a site typed (Object,long)float, both
	 * arguments are collected, and explicitCastArguments turns the Object result into float.
	 */
	private static CallSite bootstrap(Lookup lookup, String name, MethodType type) {
		MutableCallSite site = new MutableCallSite(type);
		MethodHandle linker = linkHandle();

		try {
			MethodHandle bound = MethodHandles.insertArguments(linker.asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type);
			site.setTarget(MethodHandles.explicitCastArguments(bound, type));
			return site;
		} catch (Exception e) {
			throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
		}
	}

	private void writeSecondary(Object target, float value) {
		this.secondaryAccessor.setFloat(target, value);
	}

	// Decodes the table entry selected by the key's top bits, using the lower bits as the mask
	private static int decodeIndex(long key) {
		int index = (int)(key >>> 46);
		// Already decoded, or the slot was never a String, so there is nothing to decode.
		if (decodedNames[index] != null) {
			return index;
		} else {
			Object encoded = resolvedCache[index];
			if (!(encoded instanceof String)) {
				return index;
			} else {
				byte start = 0;
				int offset;
				int value = ((int)(key >>> 42)) & 63;
				switch (value) {
				case 0:
					offset = 7;
					break;
				case 1:
					offset = 49;
					break;
				case 2:
					offset = 26;
					break;
				case 3:
					offset = 63;
					break;
				case 4:
					offset = 25;
					break;
				case 5:
					offset = 44;
					break;
				case 6:
					offset = 56;
					break;
				case 7:
					offset = 43;
					break;
				case 8:
					offset = 62;
					break;
				case 9:
					offset = 39;
					break;
				case 10:
					offset = 11;
					break;
				case 11:
					offset = 5;
					break;
				case 12:
					offset = 52;
					break;
				case 13:
					offset = 37;
					break;
				case 14:
					offset = 60;
					break;
				case 15:
					offset = 14;
					break;
				case 16:
					offset = 50;
					break;
				case 17:
					offset = 61;
					break;
				case 18:
					offset = 51;
					break;
				case 19:
					offset = 54;
					break;
				case 20:
					offset = 34;
					break;
				case 21:
					offset = 27;
					break;
				case 22:
					offset = 24;
					break;
				case 23:
					offset = 6;
					break;
				case 24:
					offset = 41;
					break;
				case 25:
					offset = 42;
					break;
				case 26:
					offset = 16;
					break;
				case 27:
					offset = 32;
					break;
				case 28:
					offset = 1;
					break;
				case 29:
					offset = 58;
					break;
				case 30:
					offset = 2;
					break;
				case 31:
					offset = 36;
					break;
				case 32:
					offset = 12;
					break;
				case 33:
					offset = 45;
					break;
				case 34:
					offset = 9;
					break;
				case 35:
					offset = 57;
					break;
				case 36:
					offset = 53;
					break;
				case 37:
					offset = 19;
					break;
				case 38:
					offset = 23;
					break;
				case 39:
					offset = 46;
					break;
				case 40:
					offset = 21;
					break;
				case 41:
					offset = 29;
					break;
				case 42:
					offset = 33;
					break;
				case 43:
					offset = 59;
					break;
				case 44:
					offset = 15;
					break;
				case 45:
					offset = 13;
					break;
				case 46:
					offset = 10;
					break;
				case 47:
					offset = 8;
					break;
				case 48:
					offset = 3;
					break;
				case 49:
					offset = 4;
					break;
				case 50:
					offset = 48;
					break;
				case 51:
					offset = 40;
					break;
				case 52:
					offset = 28;
					break;
				case 53:
					offset = 20;
					break;
				case 54:
					offset = 35;
					break;
				case 55:
					offset = 17;
					break;
				case 56:
					offset = 55;
					break;
				case 57:
					offset = 0;
					break;
				case 58:
					offset = 38;
					break;
				case 59:
					offset = 47;
					break;
				case 60:
					offset = 22;
					break;
				case 61:
					offset = 31;
					break;
				case 62:
					offset = 30;
					break;
				default:
					offset = 18;
				}

				int keyOffset = offset;
				int[] mask = new int[6];
				int position = 0;

				for(int length = mask.length; position < length; ++position) {
					// Position 0 reads bits 35 to 41 and position 5 reads bits 0 to 6. With offset
					// 7 and a group value of 3, the mask value is 3 - 7 + 128 = 124.
					value = ((int)(key >>> 7 * (5 - position))) & 127;
					value -= keyOffset;
					if (value < 0) {
						value += 128;
					}

					mask[position] = value;
				}

				char[] chars = ((String)encoded).toCharArray();
				position = start;
				int charCount = chars.length;

				while(position < charCount) {
					value = mask[position % mask.length];
					// A zero mask value stops decoding there and leaves the remaining characters
					// unchanged.
					if (value == 0) {
						break;
					}

					chars[position] ^= value;
					++position;
				}

				decodedNames[index] = new String(chars);
				return index;
			}
		}
	}

	static float readTertiaryOf(ReflectiveFloatBinding binding, Object target) {
		return binding.readTertiary(target);
	}

	private float readTertiary(Object target) {
		return this.tertiaryAccessor.getFloat(target);
	}

	// The first character of the site name selects the kind of field or method access
	private static MethodHandle resolveHandle(Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
		// Field kinds: 'k' instance getter, 'Z' instance setter, char 243 static getter, char 226
		// static setter. Method kinds: 'n' virtual, char 252 static, and any other character a
		// special call with the owner as caller.
		char kind = name.charAt(0);
		Object handle = null;
		Field field = null;
		Method method = null;

		try {
			Class owner;
			String memberName;
			if (kind == 'k' || kind == 'Z' || kind == 243 || kind == 226) {
				field = resolveField(key);
				owner = field.getDeclaringClass();
				memberName = field.getName();
				Class fieldType = field.getType();
				if (kind == 'k') {
					handle = lookup.findGetter(owner, memberName, fieldType);
				} else if (kind == 'Z') {
					handle = lookup.findSetter(owner, memberName, fieldType);
				} else if (kind == 243) {
					handle = lookup.findStaticGetter(owner, memberName, fieldType);
				} else {
					handle = lookup.findStaticSetter(owner, memberName, fieldType);
				}
			} else {
				method = resolveMethod(key);
				owner = method.getDeclaringClass();
				memberName = method.getName();
				MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if (kind == 'n') {
					handle = lookup.findVirtual(owner, memberName, methodType);
				} else if (kind == 252) {
					handle = lookup.findStatic(owner, memberName, methodType);
				} else {
					handle = lookup.findSpecial(owner, memberName, methodType, owner);
				}
			}

			// Inserts an ignored long parameter at the site's last position to take the key. For
			// example, a getter typed (Object)float becomes (Object,long)float.
			return MethodHandles.dropArguments((MethodHandle)handle, type.parameterCount() - 1, Long.TYPE);
		} catch (Exception e) {
			StringBuilder message = new StringBuilder();
			// The message names the exception class, the member resolved before the failure (or "
			// null "), and the exception text.
			message.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
			throw new RuntimeException(message.toString());
		}
	}

	static void writePrimaryOf(ReflectiveFloatBinding binding, Object target, float value) {
		binding.writePrimary(target, value);
	}

	/**
	 * Checks the class itself, then each superinterface depth-first, and returns null if none
	 * declares a match.
	 */
	private static Method findMethodInHierarchy(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
		Method method;
		if ((method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes)) != null) {
			return method;
		} else {
			Class[] interfaces;
			if ((interfaces = owner.getInterfaces()) != null) {
				int interfaceIndex = 0;

				while(true) {
					if (interfaceIndex >= interfaces.length) {
						break;
					}

					if ((method = findMethodInHierarchy(interfaces[interfaceIndex], name, returnType, parameterCount, parameterTypes)) != null) {
						return method;
					}

					++interfaceIndex;
				}
			}

			return null;
		}
	}

	/**
	 * Requires the field type to be identical to the requested type; a subtype does not match.
	 */
	private static Field findDeclaredField(Class owner, String name, Class fieldType) {
		Field[] fields = owner.getDeclaredFields();
		int position = 0;

		for(int length = fields.length; position < length; ++position) {
			Field field = fields[position];
			if (field.getName().equals(name) && field.getType() == fieldType) {
				return field;
			}
		}

		return null;
	}

	/**
	 * T is inferred as an unchecked type at the call site, so checked throwables escape without
	 * being declared. The RuntimeException return type lets callers write "throw rethrow(...)".
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T)thrown;
	}

	/**
	 * Cell 0 caches the linked site, or the LinkageError from linking it, so each later call
	 * either reuses the site or rethrows the same error.
	 */
	private static String siteString0(int id, long key) {
		CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(0);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(
					0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkSiteType()), null
				);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(0, null, error);
			}
		}

		try {
			// invokeExact needs the exact (int,long)String shape, which is why id is an int, key
			// is a long and the result is cast to String.
			return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Cell 1 holds the bootstrap handle. Reflective lookup failures are turned into the matching
	 * LinkageError by failure and cached like other errors.
	 */
	private static MethodHandle bootstrapHandle() {
		CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(1);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(
					1,
					MethodHandles.lookup()
						.findStatic(
							ReflectiveFloatBinding.class,
							"",
							bootstrapType()
						),
					null
				);
			} catch (ReflectiveOperationException error) {
				linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(1, null, error);
			}
		}

		return (MethodHandle)linked.get();
	}

	private static MethodType bootstrapType() {
		Class[] parameters = new Class[]{Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType linkSiteType() {
		Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
		return MethodType.methodType(String.class, parameters);
	}

	/**
	 * Same as siteString0, but uses cell 2.
	 */
	private static String siteString1(int id, long key) {
		CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(2);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(
					2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkSiteType()), null
				);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(2, null, error);
			}
		}

		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Same as siteString0, but uses cell 3.
	 */
	private static String siteString2(int id, long key) {
		CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(3);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(
					3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkSiteType()), null
				);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(3, null, error);
			}
		}

		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Cell 4 holds the handle bootstrap binds; linkType matches linkAndInvoke's parameter list.
	 */
	private static MethodHandle linkHandle() {
		CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(4);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(4, MethodHandles.lookup().findStatic(ReflectiveFloatBinding.class, "", linkType()), null);
			} catch (ReflectiveOperationException error) {
				linked = CallSiteLinkage.keep(4, null, CallSiteLinkage.failure(error));
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(4, null, error);
			}
		}

		return (MethodHandle)linked.get();
	}

	private static MethodType linkType() {
		Class[] parameters = new Class[]{Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
		return MethodType.methodType(Object.class, parameters);
	}

	/**
	 * The first value or error stored in a cell stays there for the life of the class.
	 */
	private static final class CallSiteLinkage {
		static final AtomicReferenceArray cells = new AtomicReferenceArray(5);
		final Object value;
		final LinkageError error;

		CallSiteLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet keeps only the first stored result, and reading the cell back means racing
		 * threads all get that same instance.
		 */
		static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
			CallSiteLinkage linkage = new CallSiteLinkage(value, error);
			cells.compareAndSet(cell, null, linkage);
			return (CallSiteLinkage)cells.get(cell);
		}

		Object get() {
			if (this.error != null) {
				throw this.error;
			} else {
				return this.value;
			}
		}

		/**
		 * Arguments are lookup, name and type, so arguments[2] is the requested site type. The
		 * target must match it exactly. Errors propagate as they are; any other throwable becomes
		 * a BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				} else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				} else {
					return made;
				}
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Requires a bootstrap with at least two parameters and a Lookup first, then passes the
		 * result through an identity handle for the class in arguments[2], which casts it to that
		 * type.
		 */
		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != Lookup.class) {
					throw new BootstrapMethodError();
				} else {
					Object made = bootstrap.invokeWithArguments(arguments);
					return MethodHandles.identity((Class)arguments[2]).invoke(made);
				}
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Keeps a LinkageError cause as it is. Otherwise it maps the exception type: access
		 * becomes IllegalAccessError, a missing method NoSuchMethodError, a missing field
		 * NoSuchFieldError, and anything else IncompatibleClassChangeError.
		 */
		static LinkageError failure(ReflectiveOperationException thrown) {
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError)thrown.getCause();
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

				// Attaches the underlying cause if there is one, otherwise the reflective
				// exception itself.
				error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
				return error;
			}
		}

		/**
		 * Same unchecked rethrow as the outer rethrow, used for call-site invocation failures.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T)thrown;
		}
	}
}
