/*
 * RankComparator orders GameHost objects by descending score, where a host's score is the engine's
 * name score plus its status score, and a suffix is appended to any non-empty status before
 * scoring. Each suffix comes from a call site that is linked lazily: a bootstrap builds a
 * MutableCallSite whose first target routes through dispatch. dispatch turns a numeric key into a
 * reflected field or method, then relinks the site to a direct handle. Member descriptors sit in
 * the static members/names tables, are decoded on first request, and are then replaced by resolved
 * Class, Field or Method objects. Linkage caches handles and call sites in four atomic cells, and
 * a LinkageError recorded in a cell is thrown again on every later use.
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
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicReferenceArray;

class RankComparator implements Comparator <GameHost> {

	/**
	 * Supplies the settings (status key), both score tables and the score context for every
	 * comparison.
	 */
	final Engine engine;

	// resolved members (Class, Field or Method), or the encrypted descriptor while unresolved
	private static final Object[] members = new Object[5];

	// decrypted descriptors
	private static final String[] names = new String[5];

	static {
		// The tables must be filled before any member key is resolved, so this runs once when the
		// class initializes.
		initTables();
	}

	/**
	 * Slot 1 is stored already resolved, as a Class together with its name, so decryptEntry and
	 * resolveClass return at once for it. The other slots hold descriptor strings that are decoded
	 * the first time they are needed.
	 */
	private static void initTables() {
		members[0] = "";
		members[1] = int.class;
		names[1] = "java/lang/Integer";
		members[2] = "";
		members[3] = "";
		members[4] = "";
	}

	RankComparator(Engine engine) {
		this.engine = engine;
	}

	@Override
	public int compare(GameHost host1, GameHost host2) {
		double v1, v2;
		double nameScore;
		ScoreTable statusScores;

		String userName = host1.getUserName();
		String status = host1.getStatus(Engine.getSettings(engine).getStatusKey());
		try {
			nameScore = engine.nameScores.score(userName, Engine.getScoreContext(engine));
			statusScores = engine.statusScores;
			// Only a non-empty status gets a suffix, so an empty status is scored as it is.
			if (!status.isEmpty()) {
				status += leftSuffix(7453, 302418901481535L);
			}
		} catch (HookException e) {
			// passHookException hands back the same exception, so the original HookException
			// propagates unchanged.
			throw passHookException(e);
		}
		// The status score is added outside the try, so exceptions it raises are not routed
		// through passHookException.
		v1 = nameScore + statusScores.score(status, Engine.getScoreContext(engine));

		userName = host2.getUserName();
		status = host2.getStatus(Engine.getSettings(engine).getStatusKey());
		try {
			nameScore = engine.nameScores.score(userName, Engine.getScoreContext(engine));
			statusScores = engine.statusScores;
			if (!status.isEmpty()) {
				// The second host uses rightSuffix, which links and caches its own call site in
				// cell 2, separate from leftSuffix's cell 0.
				status += rightSuffix(7454, 302418901481535L);
			}
		} catch (HookException e) {
			throw passHookException(e);
		}
		v2 = nameScore + statusScores.score(status, Engine.getScoreContext(engine));

		// higher scores sort first
		return Double.compare(v2, v1);
	}

	private static HookException passHookException(HookException e) {
		return e;
	}

	/**
	 * Returns the table index for a key and decodes that slot's descriptor into names the first
	 * time. Bits 46 and up give the index, bits 42..47 pick a shift, and the low 42 bits give six
	 * key values; for example, a key equal to 3L<<46 gives index 3 and slot 0.
	 */
	static private int decryptEntry(long key) {
		int index = (int) (key >>> 46);
		// A name that is already present means the slot was decoded before, or was preset as slot
		// 1 is, so no work is repeated.
		if (names[index] != null) {
			return index;
		}

		Object entry = members[index];
		// A non-String entry is an already resolved member, which needs no name.
		if (!(entry instanceof String)) {
			return index;
		}

		int slot = (int)(key >>> 42) & 63;
		int offset;
		// Maps each six-bit slot to a shift amount in 0..63; slot 63 falls through to the default.
		switch (slot) {
		  case 0:
			  offset=0x23; // 35
			  break;
		  case 1:
			  offset=0x3; // 3
			  break;
		  case 2:
			  offset=0x14; // 20
			  break;
		  case 3:
			  offset=0x0; // 0
			  break;
		  case 4:
			  offset=0x08; // 8
			  break;
		  case 5:
			  offset=0x28; // 40
			  break;
		  case 6:
			  offset=0x15; // 21
			  break;
		  case 7:
			  offset=0x38; // 56
			  break;
		  case 8:
			  offset=0x1A; // 26
			  break;
		  case 9:
			  offset=0x2B; // 43
			  break;
		  case 10:
			  offset=0x3D; // 61
			  break;
		  case 11:
			  offset=0x0B; // 11
			  break;
		  case 12:
			  offset=0x2F; // 47
			  break;
		  case 13:
			  offset=0x01; // 1
			  break;
		  case 14:
			  offset=0x1C; // 28
			  break;
		  case 15:
			  offset=0x2A; // 42
			  break;
		  case 16:
			  offset=0x25; // 37
			  break;
		  case 17:
			  offset=0x20; // 32
			  break;
		  case 18:
			  offset=0x2C; // 44
			  break;
		  case 19:
			  offset=0x37; // 55
			  break;
		  case 20:
			  offset=0x36; // 54
			  break;
		  case 21:
			  offset=0x32; // 50
			  break;
		  case 22:
			  offset=0x05; // 5
			  break;
		  case 23:
			  offset=0x1D; // 29
			  break;
		  case 24:
			  offset=0x33; // 51
			  break;
		  case 25:
			  offset=0x12; // 18
			  break;
		  case 26:
			  offset=0x3E; // 62
			  break;
		  case 27:
			  offset=0x0F; // 15
			  break;
		  case 28:
			  offset=0x3F; // 63
			  break;
		  case 29:
			  offset=0x31; // 49
			  break;
		  case 30:
			  offset=0x18; // 24
			  break;
		  case 31:
			  offset=0x1F; // 31
			  break;
		  case 32:
			  offset=0x06; // 6
			  break;
		  case 33:
			  offset=0x09; // 9
			  break;
		  case 34:
			  offset=0x2E; // 46
			  break;
		  case 35:
			  offset=0x24; // 36
			  break;
		  case 36:
			  offset=0x13; // 19
			  break;
		  case 37:
			  offset=0x0C; // 12
			  break;
		  case 38:
			  offset=0x1B; // 27
			  break;
		  case 39:
			  offset=0x16; // 22
			  break;
		  case 40:
			  offset=0x02; // 2
			  break;
		  case 41:
			  offset=0x30; // 48
			  break;
		  case 42:
			  offset=0x11; // 17
			  break;
		  case 43:
			  offset=0x3C; // 60
			  break;
		  case 44:
			  offset=0x26; // 38
			  break;
		  case 45:
			  offset=0x29; // 41
			  break;
		  case 46:
			  offset=0x3A; // 58
			  break;
		  case 47:
			  offset=0x22; // 34
			  break;
		  case 48:
			  offset=0x27; // 39
			  break;
		  case 49:
			  offset=0x35; // 53
			  break;
		  case 50:
			  offset=0x17; // 23
			  break;
		  case 51:
			  offset=0x2D; // 45
			  break;
		  case 52:
			  offset=0x34; // 52
			  break;
		  case 53:
			  offset=0x3B; // 59
			  break;
		  case 54:
			  offset=0x1E; // 30
			  break;
		  case 55:
			  offset=0x0E; // 14
			  break;
		  case 56:
			  offset=0x0A; // 10
			  break;
		  case 57:
			  offset=0x07; // 7
			  break;
		  case 58:
			  offset=0x19; // 25
			  break;
		  case 59:
			  offset=0x10; // 16
			  break;
		  case 60:
			  offset=0x39; // 57
			  break;
		  case 61:
			  offset=0x04; // 4
			  break;
		  case 62:
			  offset=0x21; // 33
			  break;
		  default:
			  offset=0x0D; // 13
			  break;
		}
		int shift = offset;

		// Takes six 7-bit groups, keys[0] from bits 35..41 down to keys[5] from bits 0..6, and
		// subtracts the shift modulo 128. For example, group 10 with shift 35 gives 10 - 35 + 128
		// = 103.
		int[] keys = new int[6];
		for (int i = 0; i < 6; i++) {
		    int value = (int)(key >>> 7 * (5 - i)) & 0x7F;
		    value -= shift;
		    if (value < 0) {
		    	value += 128;
		    }
		    keys[i] = value;
		}

		// 将字符串转换为字符数组
	    char[] chars = ((String)entry).toCharArray();

	    // 对字符串进行解密
	    for (int i = 0; i < chars.length; i++) {
	    	// The six key values repeat every six characters.
	    	int value = keys[i % keys.length];
	    	// 短路
	    	if (value == 0) {
	    		// A zero key value stops decoding, and all later characters are left as they are.
	    		break;
	    	}

	    	chars[i] ^= value;
	    }

	    // 将解密后的字符数组存储到字符串数组中
	    names[index] =  new String(chars);

		// members still holds the String at this point; resolveClass, resolveField or
		// resolveMethod replaces it with the resolved object.
		return index;
	}

	/**
	 * Loads the decoded class name with Class.forName and caches the Class in members, so later
	 * calls return the cached object. A load failure becomes a RuntimeException that carries only
	 * the exception's text.
	 */
	static private Class resolveClass(long key) {
		int index = decryptEntry(key);
		Object entry = members[index];
		Class clazz;
		try {
			if (entry instanceof String) {
				clazz = Class.forName(names[index]);
				members[index] = clazz;
				return clazz;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		clazz = (Class) entry;
		return clazz;
	}

	// descriptor: owner class key, name, field type key, separated by '\b'
	private static Field resolveField(long key) {
		int index = decryptEntry(key);
		Object entry = members[index];
		if (entry instanceof String) {
			String descriptor = names[index];
			// Character 8 (backspace) separates the parts, and class keys are base-36 longs that
			// are resolved through resolveClass.
			int separator = descriptor.indexOf(8);

			// Class 1
			Class _Class1 = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));

			// Property name
			separator++;
			int nameEnd = descriptor.indexOf(8, separator);
			String _PropertyName = descriptor.substring(separator, nameEnd);

			// Class 2
			nameEnd++;
			// The field-type key runs to the end of the descriptor, with no trailing separator.
			Class _PropertyType = resolveClass(Long.parseLong(descriptor.substring(nameEnd), 36));

			Class _Class2 = _Class1;

			// Searches this class's own fields, then its interfaces depth-first, then moves to the
			// superclass, repeating until java.lang.Object has been checked.
			while (true) {
				Field result = findDeclaredField(_Class2, _PropertyName, _PropertyType);
				if (result != null) {
					members[index] = result;
					return result;
				}

				Class[] interfaceClasses = _Class2.getInterfaces();

				if (interfaceClasses != null) {
					for (int i = 0; i < interfaceClasses.length; i++) {
						result = findFieldInInterfaces(interfaceClasses[i], _PropertyName, _PropertyType);
						if (result != null) {
							members[index] = result;
							return result;
						}
					}
				}

				// Object's own fields and interfaces have been searched by this point, so reaching
				// it ends the search with an error naming the owner, type and field.
				if (_Class2.getName().equals("java.lang.Object")) {
					StringBuffer sb = new StringBuffer();
					sb.append("NoSuchFieldException in ").append(_Class1.getName()).append(' ')
							.append(_PropertyType.getName()).append(' ').append(_PropertyName);
					throw new RuntimeException(sb.toString());
				}
				_Class2 = _Class2.getSuperclass();
				// A class with no superclass, such as an interface, continues the walk with the
				// class resolved from a fixed key.
				if (_Class2 == null) {
					_Class2 = resolveClass(257897483675412L);
				}
			}
		}
		return (Field) entry;
	}

	/**
	 * Matches the exact name and the exact field type (identity, not assignability), taking the
	 * first declared field that fits.
	 */
	private static Field findDeclaredField(Class c, String methodName, Class returnType) {
		Field[] fields = c.getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			Field field = fields[i];

			if (field.getName().equals(methodName)) {
				if (field.getType() == returnType) {
					return field;
				}
			}
		}
		return null;
	}

	/**
	 * Checks the interface's own fields, then recurses depth-first into its superinterfaces.
	 */
	private static Field findFieldInInterfaces(Class c, String methodName, Class returnType) {

		Field result;

		result = findDeclaredField(c, methodName, returnType);

		if (result != null) {
			return result;
		}

		Class[] interfaceClasses = c.getInterfaces();

		if (interfaceClasses != null) {
			for (int i = 0; i < interfaceClasses.length; i++) {
				result = findFieldInInterfaces(interfaceClasses[i], methodName, returnType);
				if (result != null) {
					return result;
				}
			}
		}
		return null;

	}

	// descriptor: owner class key, name, parameter type keys, return type key, separated by '\b'
	private static Method resolveMethod(long key) {
		// Unlike field descriptors, each type key here ends with a separator, and the last key is
		// the return type.
		int index = decryptEntry(key);
		Object entry = members[index];
		if (entry instanceof String) {
			String descriptor = names[index];
			int separator = descriptor.indexOf(8);
			Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
			separator++;
			int nameEnd = descriptor.indexOf(8, separator);
			String methodName = descriptor.substring(separator, nameEnd);
			int typeCount = -1;
			int position = nameEnd;
			// Counts the separators after the name, which equals the number of type keys. For
			// "o\bn\bp1\bp2\br\b" the count is 3, which gives 2 parameters.
			do {
				typeCount++;
				position++;
			} while ((position = descriptor.indexOf(8, position)) > -1);
			int parameterCount;
			Class[] parameterTypes = new Class[parameterCount = typeCount - 1];
			Class returnType = null;
			int start = nameEnd + 1;
			for (int i = 0; i < typeCount; i++) {
				int end = descriptor.indexOf(8, start);
				// returnType is overwritten on each pass, so it ends up holding the last key's
				// class.
				returnType = resolveClass(Long.parseLong(descriptor.substring(start, end), 36));
				if (i < parameterCount) {
					parameterTypes[i] = returnType;
				}
				start = end + 1;
			}
			// The first pass checks only declared methods up the superclass chain; the second pass
			// checks interfaces.
			Class current = owner;
			while (true) {
				Method method = findDeclaredMethod(current, methodName, returnType, parameterCount, parameterTypes);
				if (method != null) {
					members[index] = method;
					return method;
				}
				if (current.getName().equals("java.lang.Object")) {
					break;
				}
				// A missing superclass calls resolveClass with the fixed key, then ends this pass.
				if ((current = current.getSuperclass()) == null) {
					resolveClass(257897483675412L);
					break;
				}
			}
			// For each class from the owner up to Object, searches the interfaces depth-first,
			// falling back to the fixed-key class when a superclass is missing.
			Class searched = owner;
			while (true) {
				Class[] interfaces;
				if ((interfaces = searched.getInterfaces()) != null) {
					for (int i = 0; i < interfaces.length; i++) {
						Method method = findMethodInInterfaces(interfaces[i], methodName, returnType, parameterCount,
								parameterTypes);
						if (method != null) {
							members[index] = method;
							return method;
						}
					}
				}
				if (searched.getName().equals("java.lang.Object")) {
					break;
				}
				if ((searched = searched.getSuperclass()) == null) {
					searched = resolveClass(257897483675412L);
				}
			}
			// The message lists the owner, the return type and the comma-separated parameter
			// types, then the search fails.
			StringBuffer sb = new StringBuffer();
			sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName())
					.append(' ').append(methodName).append('(');
			int i = 0;
			while (i < parameterCount) {
				sb.append(parameterTypes[i].getName());
				if (++i < parameterCount) {
					sb.append(", ");
				}
			}
			sb.append(')');
			throw new RuntimeException(sb.toString());
		}
		return (Method) entry;
	}

	private static Method findMethodInInterfaces(Class c, String methodName, Class returnType, int parameterCount,
			Class[] parameterTypes) {
		Method result = findDeclaredMethod(c, methodName, returnType, parameterCount, parameterTypes);
		if (result != null) {
			return result;
		}
		Class[] interfaceClasses = c.getInterfaces();
		if (interfaceClasses != null) {
			for (int i = 0; i < interfaceClasses.length; i++) {
				result = findMethodInInterfaces(interfaceClasses[i], methodName, returnType, parameterCount,
						parameterTypes);
				if (result != null) {
					return result;
				}
			}
		}
		return null;
	}

	/**
	 * Requires the same name, an identical return type and identical parameter classes in order.
	 */
	private static Method findDeclaredMethod(Class c, String methodName, Class returnType, int parameterCount,
			Class[] parameterTypes) {
		for (Method method : c.getDeclaredMethods()) {
			if (method.getName().equals(methodName) && method.getReturnType() == returnType) {
				Class[] declaredTypes = method.getParameterTypes();
				if (declaredTypes.length == parameterCount) {
					int i = 0;
					while (true) {
						if (i >= parameterCount) {
							return method;
						}
						if (declaredTypes[i] != parameterTypes[i]) {
							break;
						}
						i++;
					}
				}
			}
		}
		return null;
	}

	/**
	 * The initial target collects every call argument into an Object[] and prefixes lookup, site,
	 * name and type. explicitCastArguments then adapts dispatch's Object result to the site's
	 * type.
	 */
	private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
		MutableCallSite site = new MutableCallSite(type);
		try {
			site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(dispatchHandle()
					.asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
			return site;
		} catch (Exception e) {
			throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
					.append(type.toString()).toString(), e);
		}
	}

	// links the call site on first use, then invokes the resolved member; the last argument is the member key
	private static Object dispatch(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type,
			Object[] arguments) {
		try {
			MethodHandle handle = resolveHandle(lookup, site, name, type,
					((Long) arguments[arguments.length - 1]).longValue());
			// Relinking makes later calls go straight to the member handle, skipping resolution.
			site.setTarget(MethodHandles.explicitCastArguments(handle, type));
			// This first call still needs the collected arguments spread back out to invoke the
			// handle.
			return (Object) handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name,
			MethodType type, long key) {
		// the first character of the call name selects the kind of access
		char kind = name.charAt(0);
		Field field = null;
		Method method = null;
		try {
			MethodHandle handle;
			// The four field kinds are checked here, and any other first character is treated as a
			// method access.
			if (kind != '\u00d9' && kind != '\u00da' && kind != 'Y' && kind != 't') {
				method = resolveMethod(key);
				Class declaringClass = method.getDeclaringClass();
				String memberName = method.getName();
				MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				// Picks a virtual or static lookup by kind; every other method kind uses
				// findSpecial, with the declaring class as the caller.
				if (kind == '\u00a3') {
					handle = lookup.findVirtual(declaringClass, memberName, methodType);
				} else if (kind == 'P') {
					handle = lookup.findStatic(declaringClass, memberName, methodType);
				} else {
					handle = lookup.findSpecial(declaringClass, memberName, methodType, declaringClass);
				}
			} else {
				field = resolveField(key);
				Class declaringClass = field.getDeclaringClass();
				String memberName = field.getName();
				Class fieldType = field.getType();
				if (kind == '\u00d9') {
					handle = lookup.findGetter(declaringClass, memberName, fieldType);
				} else if (kind == '\u00da') {
					handle = lookup.findSetter(declaringClass, memberName, fieldType);
				} else if (kind == 'Y') {
					handle = lookup.findStaticGetter(declaringClass, memberName, fieldType);
				} else {
					handle = lookup.findStaticSetter(declaringClass, memberName, fieldType);
				}
			}
			// Adds an ignored long parameter in the last position, so the handle accepts the key
			// argument that the site passes.
			return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
		} catch (Exception e) {
			// The message names the exception class, the member if one was resolved, and the
			// exception text.
			StringBuilder sb = new StringBuilder();
			sb.append(e.getClass().getName()).append(" : ")
					.append(field != null ? field.toString() : method != null ? method.toString() : " null ")
					.append(" : ").append(e.toString());
			throw new RuntimeException(sb.toString());
		}
	}

	/**
	 * The unchecked cast lets any Throwable, checked ones included, propagate without being
	 * declared.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	private static String leftSuffix(int id, long key) {
		// On first use this links the call site in cell 0. If linking fails, the LinkageError is
		// stored in the cell, and every later call throws it again through get().
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", suffixType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}
		try {
			// invokeExact needs the (int, long) -> String type that suffixType gives the site.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String rightSuffix(int id, long key) {
		// Same steps as leftSuffix, but the call site is cached in cell 2.
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", suffixType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodHandle bootstrapHandle() {
		// Cell 1 caches the bootstrap handle, and a reflective failure is converted into a
		// LinkageError before it is stored.
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(RankComparator.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodHandle dispatchHandle() {
		// Cell 3 caches the handle to dispatch that bootstrap uses, with failures stored the same
		// way.
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3, MethodHandles.lookup().findStatic(RankComparator.class, "", dispatchType()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(3, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(3, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
		// Matches bootstrap's parameter list and CallSite result.
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType suffixType() {
		Class<?>[] parameters = {int.class, long.class};
		return MethodType.methodType(String.class, parameters);
	}

	private static MethodType dispatchType() {
		// Matches dispatch's parameters in order, with the collected arguments last.
		Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
				Object[].class};
		return MethodType.methodType(Object.class, parameters);
	}

	/**
	 * Holds either a cached value or the LinkageError from the first failed attempt.
	 */
	private static final class Linkage {
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int cell, Object value, LinkageError error) {
			// compareAndSet keeps only the first stored Linkage, so racing callers all receive the
			// same cell content, which is not always the one they built.
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		/**
		 * Throws the stored error instead of returning the value, so a failed link fails the same
		 * way every time.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * arguments[2] is the requested type, and the new site's target must have exactly that
		 * type. Errors pass through unchanged, and other throwables are wrapped in
		 * BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * The bootstrap must take a Lookup first and have at least two parameters. Its result
		 * passes through an identity handle of the class in arguments[2].
		 */
		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * The checks run in order, so a later match replaces an earlier one. The cause is the
		 * exception's own cause, or the exception itself when it has none.
		 */
		static LinkageError failure(ReflectiveOperationException thrown) {
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError) thrown.getCause();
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
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		/**
		 * Rethrows any Throwable unchecked, the same way rethrow does.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}

}
