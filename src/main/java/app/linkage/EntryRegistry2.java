/*
 * Maps short numeric IDs to ModeAccessor constants and back, and builds ordinal-to-ID maps from a
 * child list, while linking its own string lookups and reflective member access through lazily
 * bound call sites. The static initializer registers IDs 0 to 17, plus 18 and 19 only when Config3
 * reports at least 23, then reverse-indexes every available entry by ordinal. Reflective names
 * live in resolvedCache slots chosen by the top bits of a long site key; decodeName unmasks them
 * into decodedNames, and loadClass, resolveField and resolveMethod replace each slot with the
 * resolved Class, Field or Method. Call sites start on a bootstrap target and retarget themselves
 * on their first call, and LinkageCell slots keep each link result or failure once.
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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jetbrains.annotations.Nullable;

public class EntryRegistry2 {
	/**
	 * Each slot starts as a String (slot 1 already holds int.class) and is overwritten in place by
	 * the Class, Field or Method it resolves to, so later lookups skip the reflective search.
	 */
	private static final Object[] resolvedCache = new Object[5];
	/**
	 * Unmasked text per slot; a non-null entry marks the slot as already decoded.
	 */
	private static final String[] decodedNames = new String[5];
	/**
	 * All ModeAccessor constants in ordinal order, indexed directly by getEntryAt.
	 */
	public static final ModeAccessor[] entries;
	/**
	 * Insertion-ordered, so the unavailable-entry log runs in ID order; values may be null, which
	 * the initializer checks for.
	 */
	private static final Map<Short, ModeAccessor> entriesById;
	/**
	 * Reverse index from ordinal to ID, filled only for non-null, available entries; if two IDs
	 * share an ordinal the later ID wins.
	 */
	private static final Map<Integer, Short> idsByKey;
	/**
	 * Five write-once slots: 0, 3 and 4 hold call sites for linkSite, 1 and 2 hold the handles
	 * those sites are linked with.
	 */
	private static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(5);

	static {
		// Fills the name slots before anything in this class can resolve a site key.
		initConstants();
		try {
			entries = ModeAccessor.values();
			entriesById = new LinkedHashMap<>();
			idsByKey = new LinkedHashMap<>();
			entriesById.put((short) 0, ModeAccessor.modeZero());
			entriesById.put((short) 1, ModeAccessor.modeTwentyOne());
			entriesById.put((short) 2, ModeAccessor.modeTwelve());
			entriesById.put((short) 3, ModeAccessor.modeSixteen());
			entriesById.put((short) 4, ModeAccessor.fastMode());
			entriesById.put((short) 5, ModeAccessor.modeTwo());
			entriesById.put((short) 6, ModeAccessor.modeTwentyThree());
			entriesById.put((short) 7, ModeAccessor.modeFifty());
			entriesById.put((short) 8, ModeAccessor.sizeMode());
			entriesById.put((short) 9, ModeAccessor.modeTwentyTwo());
			entriesById.put((short) 10, ModeAccessor.modeTwentySix());
			entriesById.put((short) 11, ModeAccessor.modeFifteen());
			entriesById.put((short) 12, ModeAccessor.modeFour());
			entriesById.put((short) 13, ModeAccessor.modeSeven());
			entriesById.put((short) 14, ModeAccessor.modeOne());
			entriesById.put((short) 15, ModeAccessor.modeThree());
			entriesById.put((short) 16, ModeAccessor.modeSeventeenAlt());
			entriesById.put((short) 17, ModeAccessor.modeTwenty2());
			// IDs 18 and 19 are only registered when the cached config value is 23 or more; below
			// that, getEntry returns null for them.
			if (Config3.getCachedValue() >= 23) {
				entriesById.put((short) 18, ModeAccessor.modeSeventy());
				entriesById.put((short) 19, ModeAccessor.modeTwenty());
			}
		} catch (HookException m) {
			throw m;
		}
		// Runs after all puts, so each registered ID is either logged as missing, with the ID
		// appended to the message, or added to the reverse index, never both.
		EntryRegistry2.entriesById.forEach((k, v) -> {
			if (v == null || v.isUnavailable()) {
				AppController.log(linkSite0(3001, 347470799463472L) + k);
			} else {
				EntryRegistry2.idsByKey.put(v.ordinal(), k);
			}
		});
	}

	@Nullable
	public static ModeAccessor getEntry(short id) {
		// Returns null both for unregistered IDs and for IDs whose accessor was null.
		return entriesById.get(id);
	}

	@Nullable
	public static ModeAccessor getEntryAt(short index) {
		try {
			// The index is an ordinal, not a registry ID; negative shorts and values past the last
			// constant give null, e.g. with 20 constants, 19 is the last index accepted and 20 is
			// rejected.
			if (index < 0 || index > entries.length - 1) {
				return null;
			}
		} catch (HookException m) {
			throw m;
		}
		return entries[index];
	}

	@Nullable
	public static Short idOf(ModeAccessor entry) {
		// Null for entries that were logged as unavailable or never registered; a null entry
		// throws NullPointerException from ordinal().
		return idsByKey.get(entry.ordinal());
	}

	/**
	 * Each child supplies an ordinal under one key and an ID under another; children whose ordinal
	 * is out of range are skipped, and a repeated ordinal keeps the last child's ID. A null, empty
	 * or type-0 handle yields an empty map.
	 */
	public static Map<ModeAccessor, Short> buildIdMap(ValueHandle list) {
		Map<ModeAccessor, Short> result = new HashMap<>();
		try {
			if (list != null && !list.isEmptyValue() && list.getType().getValue() != 0) {
				ChildList2 entryList = list.getList();
				if (entryList.hasChildren()) {
					for (int i = 0; i < entryList.getCount(); i++) {
						// Both key names come from the call sites in cells 3 and 4, linked on the
						// first call and reused after that.
						short key = entryList.getChild(i).getShort(linkSite1(2999, 347470799463472L));
						short value = entryList.getChild(i).getShort(linkSite2(3000, 347470799463472L));
						ModeAccessor entry = getEntryAt(key);
						if (entry != null) {
							result.put(entry, value);
						}
					}
				}
			}
		} catch (HookException m) {
			throw m;
		}
		return result;
	}

	private static void initConstants() {
		resolvedCache[0] = "";
		resolvedCache[1] = int.class;
		decodedNames[1] = "java/lang/Integer";
		resolvedCache[2] = "";
		resolvedCache[3] = "";
		resolvedCache[4] = "";
	}

	// Unmasks the string in the slot selected by the site key and caches the plain text.
	private static int decodeName(long linkageSite) {
		// The bits above bit 45 pick the slot, so any key whose index lands past 4 throws
		// ArrayIndexOutOfBoundsException on these arrays.
		int index = (int) (linkageSite >>> 46);
		// 이미 디코딩된 경우
		if (decodedNames[index] != null)
			return index;
		Object v = resolvedCache[index];
		// Slots already resolved to a Class, Field or Method, or preloaded like slot 1, have
		// nothing to unmask.
		if (!(v instanceof String))
			return index;
		// Bits 42 to 47 select a base offset; the 64th value falls to the default.
		int base = switch ((int) (linkageSite >>> 42 & 0b111111L)) {
		case 0 -> 50;
		case 1 -> 63;
		case 2 -> 3;
		case 3 -> 43;
		case 4 -> 29;
		case 5 -> 21;
		case 6 -> 56;
		case 7 -> 8;
		case 8 -> 40;
		case 9 -> 38;
		case 10 -> 60;
		case 11 -> 16;
		case 12 -> 55;
		case 13 -> 0;
		case 14 -> 18;
		case 15 -> 53;
		case 16 -> 26;
		case 17 -> 14;
		case 18 -> 48;
		case 19 -> 2;
		case 20 -> 31;
		case 21 -> 34;
		case 22 -> 41;
		case 23 -> 36;
		case 24 -> 45;
		case 25 -> 25;
		case 26 -> 11;
		case 27 -> 7;
		case 28 -> 51;
		case 29 -> 13;
		case 30 -> 22;
		case 31 -> 33;
		case 32 -> 61;
		case 33 -> 37;
		case 34 -> 20;
		case 35 -> 39;
		case 36 -> 23;
		case 37 -> 1;
		case 38 -> 47;
		case 39 -> 10;
		case 40 -> 59;
		case 41 -> 46;
		case 42 -> 15;
		case 43 -> 52;
		case 44 -> 19;
		case 45 -> 24;
		case 46 -> 6;
		case 47 -> 9;
		case 48 -> 28;
		case 49 -> 42;
		case 50 -> 54;
		case 51 -> 44;
		case 52 -> 35;
		case 53 -> 5;
		case 54 -> 27;
		case 55 -> 12;
		case 56 -> 57;
		case 57 -> 32;
		case 58 -> 49;
		case 59 -> 58;
		case 60 -> 4;
		case 61 -> 17;
		case 62 -> 62;
		default -> 30;
		};
		// The low 42 bits hold six 7-bit groups, highest first; each group minus the base, wrapped
		// into 0..127, becomes a key, e.g. group 5 with base 50 gives 5 - 50 + 128 = 83.
		int[] keys = new int[6];
		for (int i = 0; i < 6; i++) {
			int k = (int) (linkageSite >>> 7 * (5 - i) & 0x7F) - base;
			keys[i] = k < 0 ? k + 0x80 : k;
		}
		char[] obf = ((String) v).toCharArray();
		for (int i = 0; i < obf.length; i++) {
			int k = keys[i % keys.length];
			// A zero key ends unmasking, leaving the remaining characters as stored.
			if (k == 0)
				break;
			obf[i] ^= k;
		}
		// Cached before returning so the next call for this slot returns at the first check.
		decodedNames[index] = new String(obf);
		return index;
	}

	/**
	 * Turns a slot into a Class on first use and returns the stored Class after that; a failing
	 * Class.forName becomes a RuntimeException carrying only the exception's text.
	 */
	private static Class<?> loadClass(long linkageSite) {
		int index = decodeName(linkageSite);
		Object t = resolvedCache[index];
		try {
			if (t instanceof String) {
				Class<?> loaded = Class.forName(EntryRegistry2.decodedNames[index]);
				resolvedCache[index] = loaded;
				return loaded;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		return (Class<?>) t;
	}

	// Entry format: owner class id, field name and field type id, separated by '\b'.
	private static Field resolveField(long linkageSite) {
		int index = decodeName(linkageSite);
		Object f = resolvedCache[index];
		if (f instanceof String) {
			String rawName = decodedNames[index];
			int sep = rawName.indexOf('\b');
			// Owner and type are stored as base-36 site keys, each fed back into loadClass, so
			// resolving one slot may load others.
			Class<?> declaringClass = loadClass(Long.parseLong(rawName.substring(0, sep), 36));
			// The pre-increment skips the separator and the assignment moves sep to the next one,
			// so the name is the text between the first two separators.
			String fieldName = rawName.substring(++sep, sep = rawName.indexOf('\b', sep));
			Class<?> type = loadClass(Long.parseLong(rawName.substring(++sep), 36));
			Class<?> cls = declaringClass;
			// Search order per class: its own declared fields, then fields declared on its
			// interfaces recursively, then the superclass; a match needs both the name and the
			// exact type.
			for (;;) {
				Field field = findDeclaredField(cls, fieldName, type);
				if (field != null) {
					resolvedCache[index] = field;
					return field;
				}
				Class<?>[] interfaces;
				if ((interfaces = cls.getInterfaces()) != null) {
					for (int i = 0; i < interfaces.length; i++) {
						if ((field = findFieldInHierarchy(interfaces[i], fieldName, type)) != null) {
							resolvedCache[index] = field;
							return field;
						}
					}
				}
				// Stops once Object has been checked; a class without a superclass, such as an
				// interface, continues from the class loaded under a fixed site key instead.
				if (cls.getName().equals("java.lang.Object")) {
					break;
				}
				cls = cls.getSuperclass();
				if (cls == null) {
					cls = loadClass(238735472701543L);
				}
			}
			// Reached only when no class in the walk declares a matching field.
			StringBuffer sb = new StringBuffer();
			sb.append("NoSuchFieldException in ");
			sb.append(declaringClass.getName());
			sb.append(' ');
			sb.append(type.getName());
			sb.append(' ');
			sb.append(fieldName);
			throw new RuntimeException(sb.toString());
		}
		return (Field) f;
	}

	/**
	 * Exact type identity is required, so a field of a subtype or a boxed type does not match.
	 */
	private static Field findDeclaredField(Class<?> cls, String fieldName, Class<?> type) {
		Field[] fields = cls.getDeclaredFields();
		for (Field f : fields) {
			if (f.getName().equals(fieldName) && f.getType() == type) {
				return f;
			}
		}
		return null;
	}

	/**
	 * Depth-first through superinterfaces; the first match in declaration order wins.
	 */
	private static Field findFieldInHierarchy(Class<?> cls, String fieldName, Class<?> type) {
		Field field = findDeclaredField(cls, fieldName, type);
		if (field != null) {
			return field;
		}
		Class<?>[] interfaces = cls.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				Field f = findFieldInHierarchy(interfaces[i], fieldName, type);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	// Entry format: owner class id, method name, parameter type ids and the return type id last, separated by '\b'.
	private static Method resolveMethod(long linkageSite) {
		int index = decodeName(linkageSite);
		Object m = resolvedCache[index];
		if (m instanceof String) {
			String rawName = decodedNames[index];
			int sep = rawName.indexOf('\b');
			Class<?> declaringClass = loadClass(Long.parseLong(rawName.substring(0, sep), 36));
			String methodName = rawName.substring(++sep, sep = rawName.indexOf('\b', sep));
			Class<?> returnType = null;
			Class<?>[] paramTypes;
			int paramCount = -1;
			// Counts separators after the name; every type id, the return type included, is
			// followed by '\b'. For owner, name, one parameter and a return type the loop sees two
			// more separators, reaches 2, and the decrement leaves one parameter.
			int ns = sep;
			do {
				paramCount++;
				ns++;
			} while ((ns = rawName.indexOf('\b', ns)) > -1);
			paramCount--;
			paramTypes = new Class<?>[paramCount];
			ns = sep + 1;
			// Reads paramCount + 1 ids; each is loaded, the first paramCount go into paramTypes
			// and the last stays in returnType.
			for (int i = 0; i < paramCount + 1; i++) {
				sep = rawName.indexOf('\b', ns);
				returnType = loadClass(Long.parseLong(rawName.substring(ns, sep), 36));
				if (i < paramCount) {
					paramTypes[i] = returnType;
				}
				ns = sep + 1;
			}
			Class<?> cls = declaringClass;
			// First pass walks the superclass chain checking only declared methods; if the chain
			// ends without reaching Object, the fixed class is loaded but not searched.
			for (;;) {
				Method method = findDeclaredMethod(cls, methodName, returnType, paramCount, paramTypes);
				if (method != null) {
					resolvedCache[index] = method;
					return method;
				}
				if (cls.getName().equals("java.lang.Object")) {
					break;
				}
				cls = cls.getSuperclass();
				if (cls == null) {
					loadClass(238735472701543L);
					break;
				}
			}
			// Second pass restarts at the owner and searches the interfaces of each class in the
			// chain recursively, continuing from the fixed class when a superclass is missing.
			cls = declaringClass;
			for (;;) {
				Class<?>[] interfaces;
				if ((interfaces = cls.getInterfaces()) != null) {
					for (int i = 0; i < interfaces.length; i++) {
						Method method = findMethodInHierarchy(interfaces[i], methodName, returnType, paramCount,
								paramTypes);
						if (method != null) {
							resolvedCache[index] = method;
							return method;
						}
					}
				}
				if (cls.getName().equals("java.lang.Object")) {
					break;
				}
				cls = cls.getSuperclass();
				if (cls == null) {
					cls = loadClass(238735472701543L);
				}
			}
			StringBuffer sb = new StringBuffer();
			sb.append("NoSuchMethodException in ");
			sb.append(declaringClass.getName());
			sb.append(' ');
			sb.append(returnType.getName());
			sb.append(' ');
			sb.append(methodName);
			sb.append('(');
			for (int i = 0; i < paramCount;) {
				sb.append(paramTypes[i].getName());
				if (++i < paramCount) {
					sb.append(", ");
				}
			}
			sb.append(')');
			throw new RuntimeException(sb.toString());
		}
		return (Method) m;
	}

	private static Method findDeclaredMethod(Class<?> cls, String name, Class<?> returnType, int paramCount,
			Class<?>[] paramTypes) {
		// Matches on name, exact return type and exact parameter types in order; the first
		// declared method that fits is returned.
		Method[] methods = cls.getDeclaredMethods();
		for (Method m : methods) {
			if (m.getName().equals(name) && m.getReturnType() == returnType) {
				Class<?>[] pt = m.getParameterTypes();
				if (pt.length == paramCount) {
					boolean match = true;
					for (int i = 0; i < paramCount; i++) {
						if (pt[i] != paramTypes[i]) {
							match = false;
							break;
						}
					}
					if (match) {
						return m;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Same depth-first interface search as findFieldInHierarchy, applied to methods.
	 */
	private static Method findMethodInHierarchy(Class<?> cls, String name, Class<?> returnType, int paramCount,
			Class<?>[] paramTypes) {
		Method m = findDeclaredMethod(cls, name, returnType, paramCount, paramTypes);
		if (m != null) {
			return m;
		}
		Class<?>[] interfaces = cls.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				m = findMethodInHierarchy(interfaces[i], name, returnType, paramCount, paramTypes);
				if (m != null) {
					return m;
				}
			}
		}
		return null;
	}

	/**
	 * Builds a call site whose first target collects every argument into an Object[] and calls the
	 * linkHandle1 handle with the lookup, the site itself, the name and the type bound in front;
	 * explicitCastArguments adapts that Object-based signature to the site's type.
	 */
	private static CallSite bootstrapSite(MethodHandles.Lookup caller, String name, MethodType type) {
		MutableCallSite cs = new MutableCallSite(type);
		try {
			MethodHandle mh = MethodHandles.insertArguments(linkHandle1().asCollector(Object[].class, type.parameterCount()), 0, caller, cs,
					name, type);
			cs.setTarget(MethodHandles.explicitCastArguments(mh, type));
			return cs;
		} catch (Exception e) {
			throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
		}
	}

	/**
	 * The site key travels as the last call argument; once the member handle is built the site is
	 * retargeted, so later calls go straight to the member and only this first call pays for
	 * resolution.
	 */
	private static Object invokeBootstrap(MethodHandles.Lookup caller, MutableCallSite cs, String name, MethodType type,
			Object[] args) {
		try {
			long linkageSite = (long) args[args.length - 1];
			MethodHandle mh = createHandle(caller, cs, name, type, linkageSite);
			cs.setTarget(MethodHandles.explicitCastArguments(mh, type));
			// Spreading all arguments, key included, fits because createHandle appended a dropped
			// long parameter.
			return mh.asSpreader(Object[].class, args.length).invoke(args);
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}

	// The first character of the name selects the member kind and how it is accessed.
	private static MethodHandle createHandle(MethodHandles.Lookup caller, MutableCallSite cs, String name,
			MethodType type, long linkageSite) {
		char opcode = name.charAt(0);
		Field field = null;
		Method method = null;
		try {
			MethodHandle mh;
			// These four characters select, in order, an instance getter, instance setter, static
			// getter and static setter.
			if (opcode == 'Ü' || opcode == 'e' || opcode == 'à' || opcode == 'D') {
				field = resolveField(linkageSite);
				Class<?> cls = field.getDeclaringClass();
				String fieldName = field.getName();
				Class<?> fieldType = field.getType();
				if (opcode == 'Ü')
					mh = caller.findGetter(cls, fieldName, fieldType);
				else if (opcode == 'e')
					mh = caller.findSetter(cls, fieldName, fieldType);
				else if (opcode == 'à')
					mh = caller.findStaticGetter(cls, fieldName, fieldType);
				else
					mh = caller.findStaticSetter(cls, fieldName, fieldType);
			} else {
				method = resolveMethod(linkageSite);
				Class<?> cls = method.getDeclaringClass();
				String methodName = method.getName();
				MethodType mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				// 'y' links a virtual call and 'Ù' a static one; any other character links a
				// special call resolved against the declaring class itself.
				if (opcode == 'y')
					mh = caller.findVirtual(cls, methodName, mt);
				else if (opcode == 'Ù')
					mh = caller.findStatic(cls, methodName, mt);
				else
					mh = caller.findSpecial(cls, methodName, mt, cls);
			}
			// Adds an ignored long as the last parameter, matching the site key that each call
			// passes last.
			return MethodHandles.dropArguments(mh, type.parameterCount() - 1, long.class);
		} catch (Exception e) {
			// Reports the member when one was resolved, else " null ", along with the exception's
			// class and text.
			StringBuilder sb = new StringBuilder();
			sb.append(e.getClass().getName()).append(" : ")
					.append(field != null ? field.toString() : method != null ? method.toString() : " null ")
					.append(" : ").append(e.toString());
			throw new RuntimeException(sb.toString());
		}
	}

	private static String linkSite0(int p0, long p1) {
		// Cell 0 holds the call site that produces the unavailable-entry log text.
		return linkSite(0, p0, p1);
	}

	/**
	 * Holds either a linked value or the LinkageError that linking raised, so a failure is
	 * rethrown on every use instead of retried.
	 */
	private static final class LinkageCell {
		final Object value;
		final LinkageError error;

		LinkageCell(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}
	}

	private static LinkageCell keep(int id, Object value, LinkageError error) {
		LinkageCell next = new LinkageCell(value, error);
		// Only the first stored cell wins; racing threads all return the same cell, even if their
		// own attempt produced something else.
		cells.compareAndSet(id, null, next);
		return cells.get(id);
	}

	private static Object value(LinkageCell cell) {
		if (cell.error != null) {
			throw cell.error;
		}
		return cell.value;
	}

	/**
	 * Converts a reflective lookup failure to the matching LinkageError: an existing LinkageError
	 * cause is returned as is, otherwise NoSuchMethodError, NoSuchFieldError or IllegalAccessError
	 * by exception type, and IncompatibleClassChangeError for anything else.
	 */
	private static LinkageError failure(ReflectiveOperationException error) {
		if (error.getCause() instanceof LinkageError linkage) {
			return linkage;
		}
		LinkageError next = new IncompatibleClassChangeError(error.getMessage());
		if (error instanceof IllegalAccessException) {
			next = new IllegalAccessError(error.getMessage());
		}
		if (error instanceof NoSuchMethodException) {
			next = new NoSuchMethodError(error.getMessage());
		}
		if (error instanceof NoSuchFieldException) {
			next = new NoSuchFieldError(error.getMessage());
		}
		// Keeps the underlying cause when there is one, else the reflective exception itself.
		next.initCause(error.getCause() == null ? error : error.getCause());
		return next;
	}

	/**
	 * args[2] is the requested MethodType; a bootstrap result that is not a CallSite, or whose
	 * target has another type, is rejected. Errors pass through unchanged and other throwables
	 * become BootstrapMethodError.
	 */
	private static Object site(MethodHandle bootstrap, Object... args) {
		try {
			Object linked = bootstrap.invokeWithArguments(args);
			if (!(linked instanceof CallSite)) {
				throw new ClassCastException();
			}

			if (!(((CallSite) linked).getTarget().type().equals(args[2]))) {
				throw new WrongMethodTypeException();
			}
			return linked;
		} catch (Error error) {
			throw error;
		} catch (Throwable thrown) {
			throw new BootstrapMethodError(thrown);
		}
	}

	private static Object constant(MethodHandle bootstrap, Object... args) {
		try {
			if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
				throw new BootstrapMethodError();
			}
			return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
		} catch (Error error) {
			throw error;
		} catch (Throwable thrown) {
			throw new BootstrapMethodError(thrown);
		}
	}

	// Links the call site kept in the given cell on first use and invokes it.
	private static String linkSite(int cell, int p0, long p1) {
		// A failed link is kept too, so later calls on this cell rethrow the same error.
		LinkageCell linked = cells.get(cell);
		if (linked == null) {
			try {
				linked = keep(cell, site(linkHandle0(), java.lang.invoke.MethodHandles.lookup(), "", linkType1()), null);
			} catch (LinkageError error) {
				linked = keep(cell, null, error);
			}
		}
		try {
			// invokeExact needs the exact (int, long) String shape, which linkType1 fixed when the
			// site was linked.
			return (String) ((java.lang.invoke.CallSite) value(linked)).getTarget().invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	private static java.lang.invoke.MethodHandle linkHandle0() {
		// Looked up once and cached in cell 1; its type is the (Lookup, String, MethodType)
		// CallSite shape that site expects of a bootstrap.
		LinkageCell linked = cells.get(1);
		if (linked == null) {
			try {
				linked = keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(EntryRegistry2.class, "", linkType0()), null);
			} catch (ReflectiveOperationException error) {
				linked = keep(1, null, failure(error));
			} catch (LinkageError error) {
				linked = keep(1, null, error);
			}
		}
		return (java.lang.invoke.MethodHandle) value(linked);
	}

	private static java.lang.invoke.MethodType linkType0() {
		return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class,
				java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class);
	}

	private static java.lang.invoke.MethodType linkType1() {
		return java.lang.invoke.MethodType.methodType(java.lang.String.class, int.class, long.class);
	}

	private static java.lang.invoke.MethodHandle linkHandle1() {
		// Cached in cell 2; the linkType2 shape matches the four arguments bootstrapSite binds
		// plus the collected Object[].
		LinkageCell linked = cells.get(2);
		if (linked == null) {
			try {
				linked = keep(2, java.lang.invoke.MethodHandles.lookup().findStatic(EntryRegistry2.class, "", linkType2()), null);
			} catch (ReflectiveOperationException error) {
				linked = keep(2, null, failure(error));
			} catch (LinkageError error) {
				linked = keep(2, null, error);
			}
		}
		return (java.lang.invoke.MethodHandle) value(linked);
	}

	private static java.lang.invoke.MethodType linkType2() {
		return java.lang.invoke.MethodType.methodType(java.lang.Object.class,
				java.lang.invoke.MethodHandles.Lookup.class, java.lang.invoke.MutableCallSite.class,
				java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.Object[].class);
	}

	/**
	 * Cells 3 and 4 give buildIdMap its two child keys.
	 */
	private static String linkSite1(int p0, long p1) {
		return linkSite(3, p0, p1);
	}

	private static String linkSite2(int p0, long p1) {
		return linkSite(4, p0, p1);
	}

}
