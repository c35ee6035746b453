/*
 * Implements a condition that tests whether a value carries a named enchantment, either at all or
 * at a level compared with a configured number, and that round-trips its settings through JSON.
 * accepts asks EntryRegistry2 for a map of entries to levels and matches entry labels by name. The
 * JSON constructor and toJson obtain their property keys from call sites that the key reader
 * methods link lazily. Those call sites route through bootstrap, invokeSite and createHandle,
 * which resolve classes, methods and fields from encoded table entries via decodeEntry and the
 * resolve methods, caching each result in resolvedCache. Linkage stores each linked site, or its
 * failure, once per cell so later calls reuse it.
 */
package app.linkage;

import com.google.gson.JsonObject;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class EnchantmentPredicate implements Condition {

	/**
	 * Holds the decoded form of each table entry. A slot stays null until decodeEntry fills it,
	 * and a non-null slot tells decodeEntry the entry is already decoded.
	 */
	private static final String[] stringTable = new String[5];
	/**
	 * With these defaults a bare instance tests only for presence of the enchantment, with level 1
	 * and EQUALS ready if the mode is switched to LEVEL.
	 */
	private MatchMode matchMode = MatchMode.HAS;
	private String enchantmentName;
	private int level = 1;
	private Comparison levelOperator = Comparison.EQUALS;

	/**
	 * Matches only methods declared directly on cls, by exact name, identical return type and
	 * identical parameter types in order. Inherited members are not seen, which is why
	 * resolveMethod walks superclasses and interfaces itself. Returns null when nothing matches.
	 */
	private static Method findMethod(Class<?> cls, String name, Class<?> returnType, int paramCount, Class<?>[] paramTypes) {
		Method[] methods = cls.getDeclaredMethods();
		for (Method m : methods) {
			if (m.getName().equals(name) && m.getReturnType() == returnType) {
				Class<?>[] actualParams = m.getParameterTypes();
				if (actualParams.length == paramCount) {
					boolean match = true;
					for (int i = 0; i < paramCount; i++) {
						if (actualParams[i] != paramTypes[i]) {
							match = false;
							break;
						}
					}
					if (match) return m;
				}
			}
		}
		return null;
	}

	/**
	 * Like findMethod, searches only fields declared on cls and needs the field type to be the
	 * identical class; returns null when none matches.
	 */
	private static Field findField(Class<?> cls, String name, Class<?> type) {
		Field[] fields = cls.getDeclaredFields();
		for (Field f : fields) {
			if (f.getName().equals(name) && f.getType() == type) return f;
		}
		return null;
	}

	/**
	 * Setters return this so settings can be chained, for example new
	 * EnchantmentPredicate().setEnchantmentName(n).setLevel(3).
	 */
	public EnchantmentPredicate setMatchMode(MatchMode matchMode) {
		this.matchMode = matchMode;
		return this;
	}

	/**
	 * Delegates to clone, so a copy holds the same mode, name, level and operator as this one.
	 */
	@Override
	public ObjectValue copy() { return clone(); }

	/**
	 * Returns false before querying when no name is set or the value is empty. Otherwise the first
	 * entry whose stripped label equals the name, ignoring case, decides: in HAS mode it succeeds
	 * outright, and in LEVEL mode the entry's level is tested against the configured level, so an
	 * entry of level 3 with a configured level of 2 succeeds only if the operator accepts (3, 2).
	 * Any other mode keeps scanning and ends false.
	 */
	@Override
	public boolean accepts(ValueHandle valueHandle) {
		if (enchantmentName == null) return false;
		if (valueHandle.isEmptyValue()) return false;
		Map<ModeAccessor, Short> idMap = EntryRegistry2.buildIdMap(valueHandle);
		if (idMap.isEmpty()) return false;
		for (Map.Entry<ModeAccessor, Short> entry : idMap.entrySet()) {
			String fullName = entry.getKey().labelFor(1);
			// the label carries a two-character suffix after the enchantment name
			String baseName = fullName.substring(0, fullName.length() - 2);
			if (baseName.equalsIgnoreCase(enchantmentName)) {
				if (matchMode == MatchMode.HAS) return true;
				// The map value is a Short, widened here so the operator compares it against the
				// int level.
				if (matchMode == MatchMode.LEVEL) return levelOperator.test(entry.getValue().shortValue(), level);
			}
		}
		return false;
	}

	/**
	 * Only the level comparison in LEVEL mode uses this operator.
	 */
	@Override
	public EnchantmentPredicate setOperator(Comparison levelOperator) {
		this.levelOperator = levelOperator;
		return this;
	}

	public EnchantmentPredicate setLevel(int level) {
		this.level = level;
		return this;
	}

	/**
	 * Leaves the name null, so accepts returns false until setEnchantmentName is called.
	 */
	public EnchantmentPredicate() {
	}

	/**
	 * Reads mode, name, level and operator from the object, and a missing level falls back to 1.
	 * Unlike the other three, the operator is read straight from the JsonObject rather than
	 * through JsonFields. Each property key comes from its own key reader, passed its own index
	 * and the same long key.
	 */
	public EnchantmentPredicate(JsonObject json) {
		matchMode = MatchMode.fromKey(JsonFields.getString(json, readModeKey(375, 342495519038379L)));
		enchantmentName = JsonFields.getString(json, readNameKey(376, 342495519038379L));
		Integer levelVal = JsonFields.getInteger(json, readLevelKey(377, 342495519038379L));
		level = levelVal != null ? levelVal : 1;
		levelOperator = Comparison.fromKey(json.get(readOperatorKey(378, 342495519038379L)).getAsString());
	}

	public String getEnchantmentName() { return enchantmentName; }
	public MatchMode getMatchMode() { return matchMode; }
	@Override
	public ItemCategory getType() { return ItemCategory.ENCHANTMENT; }
	public int getLevel() { return level; }
	/**
	 * Returns the level as text, the form that parse reads back.
	 */
	@Override
	public String describe() { return String.valueOf(level); }
	@Override
	public Comparison getOperator() { return levelOperator; }
	/**
	 * Builds a new instance from the four settings rather than using Object.clone.
	 */
	@Override
	public EnchantmentPredicate clone() { return new EnchantmentPredicate(matchMode, enchantmentName, level, levelOperator); }
	public EnchantmentPredicate setEnchantmentName(String name) { enchantmentName = name; return this; }

	/**
	 * Starts from the Condition interface's default JSON and adds mode, name and level under keys
	 * from the write key readers.
	 */
	@Override
	public JsonObject toJson() {
		JsonObject json = Condition.super.toJson();
		json.addProperty(writeModeKey(379, 342495519038379L), matchMode.getKey());
		json.addProperty(writeNameKey(380, 342495519038379L), enchantmentName);
		json.addProperty(writeLevelKey(381, 342495519038379L), level);
		return json;
	}

	/**
	 * Decodes the entry first. While the cache slot still holds a String, the decoded name is
	 * loaded with Class.forName and the Class replaces the String in the cache, so later calls
	 * return the cached Class directly. Any loading failure becomes a RuntimeException carrying
	 * only the original exception's text.
	 */
	private static Class<?> resolveClass(long id) {
		int index = decodeEntry(id);
		Object cached = resolvedCache[index];
		try {
			if (cached instanceof String) {
				Class<?> cls = Class.forName(stringTable[index]);
				resolvedCache[index] = cls;
				return cls;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		return (Class<?>) cached;
	}

	@Override
	public EnchantmentPredicate parse(String s) throws NumberFormatException {
		level = Integer.parseInt(s);
		return this;
	}

	/**
	 * Used by clone; stores the arguments as given, without null checks.
	 */
	public EnchantmentPredicate(MatchMode matchMode, String enchantmentName, int level, Comparison levelOperator) {
		this.matchMode = matchMode;
		this.enchantmentName = enchantmentName;
		this.level = level;
		this.levelOperator = levelOperator;
	}

	// entry layout: owner class id, method name, then parameter type ids and the return type id, separated by '\b'
	private static Method resolveMethod(long id) {
		// A cache slot that no longer holds a String was resolved earlier, so the stored Method is
		// returned without parsing.
		int index = decodeEntry(id);
		Object cached = resolvedCache[index];
		if (!(cached instanceof String)) return (Method) cached;
		String encoded = stringTable[index];
		// The class id is written in base 36 and resolved through resolveClass.
		int sep = encoded.indexOf(0x08);
		Class<?> cls = resolveClass(Long.parseLong(encoded.substring(0, sep), 36));
		int prev = sep + 1;
		int nameEnd = encoded.indexOf(0x08, prev);
		String methodName = encoded.substring(prev, nameEnd);
		int next = nameEnd;
		// Counts the segments after the name, each terminated by a separator. For one parameter
		// type and a return type the loop finds two separators and count ends at 2, so types gets
		// one slot and the last segment becomes returnType.
		int count = -1;
		do { count++; prev = next + 1; next = encoded.indexOf(0x08, prev); } while (next > -1);
		Class<?>[] types = new Class<?>[count - 1];
		Class<?> returnType = null;
		prev = nameEnd + 1;
		// Every segment passes through returnType, so after the loop it holds the last one while
		// types holds the ones before it.
		for (int i = 0; i < count; i++) {
			sep = encoded.indexOf(0x08, prev);
			Class<?> type = resolveClass(Long.parseLong(encoded.substring(prev, sep), 36));
			if (i < types.length) types[i] = type;
			prev = sep + 1;
			returnType = type;
		}
		Method m;
		Class<?> current = cls;
		// The first pass walks cls and its superclasses and stops at java.lang.Object. A null
		// superclass, as for an interface, resolves a fixed table entry and ends the walk.
		while ((m = findMethod(current, methodName, returnType, count - 1, types)) == null) {
			if (current.getName().equals("java.lang.Object")) break;
			current = current.getSuperclass();
			if (current == null) { resolveClass(219779922795357L); break; }
		}
		if (m != null) {
			resolvedCache[index] = m;
			return m;
		}
		// The second pass searches the interfaces of each class in the chain, depth first through
		// their own superinterfaces, and caches the first match.
		current = cls;
		while (true) {
			Class<?>[] interfaces = current.getInterfaces();
			if (interfaces != null) {
				for (int i = 0; i < interfaces.length; i++) {
					m = findMethodInHierarchy(interfaces[i], methodName, returnType, count - 1, types);
					if (m != null) {
						resolvedCache[index] = m;
						return m;
					}
				}
			}
			if (current.getName().equals("java.lang.Object")) break;
			current = current.getSuperclass();
			if (current == null) current = resolveClass(219779922795357L);
		}
		// Reaching here means neither pass found the method. The message lists owner, return type,
		// name and parameter types.
		StringBuffer sb = new StringBuffer();
		sb.append("NoSuchMethodException in ").append(cls.getName()).append(' ')
				.append(returnType.getName()).append(' ').append(methodName).append('(');
		for (int i = 0; i < types.length; i++) {
			sb.append(types[i].getName());
			if (i + 1 < types.length) sb.append(", ");
		}
		sb.append(')');
		throw new RuntimeException(sb.toString());
	}

	/**
	 * Checks cls itself before recursing into each superinterface in declaration order, so a
	 * nearer declaration wins.
	 */
	private static Method findMethodInHierarchy(Class<?> cls, String name, Class<?> returnType, int paramCount, Class<?>[] paramTypes) {
		Method m = findMethod(cls, name, returnType, paramCount, paramTypes);
		if (m != null) return m;
		Class<?>[] interfaces = cls.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				m = findMethodInHierarchy(interfaces[i], name, returnType, paramCount, paramTypes);
				if (m != null) return m;
			}
		}
		return null;
	}

	/**
	 * Builds a mutable call site whose first target gathers all call arguments into an Object[]
	 * and passes them to invokeSite, along with the lookup, the site itself, its name and its
	 * type. explicitCastArguments adapts that generic handle to the site's own type so the site
	 * accepts it as a target.
	 */
	private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
		MutableCallSite cs = new MutableCallSite(type);
		try {
			MethodHandle handle = invokeSiteHandle().asCollector(Object[].class, type.parameterCount());
			handle = MethodHandles.insertArguments(handle, 0, lookup, cs, name, type);
			handle = MethodHandles.explicitCastArguments(handle, type);
			cs.setTarget(handle);
			return cs;
		} catch (Exception e) {
			throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(type.toString()).toString(), e);
		}
	}

	/**
	 * Runs on the first call through a site, where the last argument is the long id naming the
	 * member. The site is relinked to the resolved handle so later calls go straight to the
	 * member, and this first call is completed by spreading the same arguments into that handle.
	 * Any throwable is rethrown unchanged.
	 */
	private static Object invokeSite(MethodHandles.Lookup lookup, MutableCallSite cs, String name, MethodType type, Object[] args) {
		try {
			long id = ((Long) args[args.length - 1]).longValue();
			MethodHandle handle = createHandle(lookup, cs, name, type, id);
			cs.setTarget(MethodHandles.explicitCastArguments(handle, type));
			return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Each slot starts as a String, still encoded, and is replaced by the resolved Class, Method
	 * or Field. A slot preset to a Class, as slot 1 is, counts as resolved from the start.
	 */
	private static final Object[] resolvedCache = new Object[5];

	/**
	 * Entry layout is class id, field name and type id with separators between them. No separator
	 * follows the type id, which is why the type is read to the end of the string.
	 */
	private static Field resolveField(long id) {
		int index = decodeEntry(id);
		Object cached = resolvedCache[index];
		if (!(cached instanceof String)) return (Field) cached;
		String encoded = stringTable[index];
		int sep = encoded.indexOf(0x08);
		Class<?> cls = resolveClass(Long.parseLong(encoded.substring(0, sep), 36));
		int prev = sep + 1;
		sep = encoded.indexOf(0x08, prev);
		String fieldName = encoded.substring(prev, sep);
		prev = sep + 1;
		Class<?> type = resolveClass(Long.parseLong(encoded.substring(prev), 36));
		Class<?> current = cls;
		// At each level of the class chain the class's own fields are tried, then its interfaces
		// recursively, then the walk moves to the superclass. A null superclass is replaced by a
		// class resolved from a fixed table entry, and the loop ends after java.lang.Object.
		while (true) {
			Field f = findField(current, fieldName, type);
			if (f != null) {
				resolvedCache[index] = f;
				return f;
			}
			Class<?>[] interfaces = current.getInterfaces();
			if (interfaces != null) {
				for (int i = 0; i < interfaces.length; i++) {
					f = findFieldInHierarchy(interfaces[i], fieldName, type);
					if (f != null) {
						resolvedCache[index] = f;
						return f;
					}
				}
			}
			if (current.getName().equals("java.lang.Object")) break;
			current = current.getSuperclass();
			if (current == null) current = resolveClass(219779922795357L);
		}
		StringBuffer sb = new StringBuffer();
		sb.append("NoSuchFieldException in ").append(cls.getName()).append(' ').append(type.getName()).append(' ').append(fieldName);
		throw new RuntimeException(sb.toString());
	}

	private static Field findFieldInHierarchy(Class<?> cls, String name, Class<?> type) {
		Field f = findField(cls, name, type);
		if (f != null) return f;
		Class<?>[] interfaces = cls.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				f = findFieldInHierarchy(interfaces[i], name, type);
				if (f != null) return f;
			}
		}
		return null;
	}

	// the first character of the site name selects the kind of member access
	private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite cs, String name, MethodType type, long id) {
		// Characters 203 and 201 produce instance getter and setter handles, 117 and 205 static
		// getter and setter handles, 249 a virtual method, 84 a static method, and any other a
		// special invocation with the declaring class as caller.
		char op = name.charAt(0);
		MethodHandle handle = null;
		Method method = null;
		Field field = null;
		try {
			if (op == 203 || op == 201 || op == 117 || op == 205) {
				field = resolveField(id);
				Class<?> cls = field.getDeclaringClass();
				String fieldName = field.getName();
				Class<?> type2 = field.getType();
				if (op == 203) handle = lookup.findGetter(cls, fieldName, type2);
				else if (op == 201) handle = lookup.findSetter(cls, fieldName, type2);
				else if (op == 117) handle = lookup.findStaticGetter(cls, fieldName, type2);
				else handle = lookup.findStaticSetter(cls, fieldName, type2);
			} else {
				method = resolveMethod(id);
				Class<?> cls = method.getDeclaringClass();
				String methodName = method.getName();
				MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if (op == 249) handle = lookup.findVirtual(cls, methodName, methodType);
				else if (op == 84) handle = lookup.findStatic(cls, methodName, methodType);
				else handle = lookup.findSpecial(cls, methodName, methodType, cls);
			}
			// The call site passes the long id as its last argument. Dropping a long at that
			// position lets the member handle ignore it while matching the site's parameter count.
			return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
		} catch (Exception e) {
			// Failures report the resolved field or method if one was reached, otherwise " null ".
			StringBuilder sb = new StringBuilder();
			sb.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ")
					.append(" : ").append(e.toString());
			throw new RuntimeException(sb.toString());
		}
	}

	/**
	 * The unchecked cast to T lets any throwable, checked ones included, propagate unwrapped. The
	 * RuntimeException return type only lets callers write throw rethrow(t).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}

	static {
		// Static initialisers run in textual order, so both table arrays already exist here
		// because their declarations come earlier. Moving this block above either declaration
		// would leave that array null when initTables runs.
		initTables();
	}

	private static void initTables() {
		stringTable[1] = "java/lang/Integer";
		resolvedCache[0] = "";
		resolvedCache[1] = int.class;
		resolvedCache[2] = "";
		resolvedCache[3] = "";
		resolvedCache[4] = "";
	}

	// decodes the cached entry in place: the id carries the table index and the xor key
	private static int decodeEntry(long id) {
		// The index comes from the bits above 46. It is returned unchanged when the entry is
		// already decoded or the cache slot no longer holds a String.
		int index = (int) (id >>> 46);
		if (stringTable[index] != null) return index;
		Object cached = resolvedCache[index];
		if (!(cached instanceof String)) return index;

		int offset;
		// Bits 42 to 47 pick an offset from this fixed table. The low 42 bits hold six 7-bit
		// groups, and each group minus the offset, wrapped into 0 to 127, becomes one mask.
		switch ((int) ((id >>> 42) & 0x3F)) {
			case 0: offset = 10; break;
			case 1: offset = 17; break;
			case 2: offset = 29; break;
			case 3: offset = 63; break;
			case 4: offset = 13; break;
			case 5: offset = 61; break;
			case 6: offset = 47; break;
			case 7: offset = 53; break;
			case 8: offset = 12; break;
			case 9: offset = 33; break;
			case 10: offset = 48; break;
			case 11: offset = 0; break;
			case 12: offset = 28; break;
			case 13: offset = 39; break;
			case 14: offset = 30; break;
			case 15: offset = 25; break;
			case 16: offset = 37; break;
			case 17: offset = 43; break;
			case 18: offset = 55; break;
			case 19: offset = 16; break;
			case 20: offset = 60; break;
			case 21: offset = 20; break;
			case 22: offset = 49; break;
			case 23: offset = 15; break;
			case 24: offset = 8; break;
			case 25: offset = 38; break;
			case 26: offset = 3; break;
			case 27: offset = 6; break;
			case 28: offset = 62; break;
			case 29: offset = 59; break;
			case 30: offset = 7; break;
			case 31: offset = 54; break;
			case 32: offset = 50; break;
			case 33: offset = 44; break;
			case 34: offset = 35; break;
			case 35: offset = 45; break;
			case 36: offset = 36; break;
			case 37: offset = 14; break;
			case 38: offset = 52; break;
			case 39: offset = 57; break;
			case 40: offset = 1; break;
			case 41: offset = 27; break;
			case 42: offset = 21; break;
			case 43: offset = 46; break;
			case 44: offset = 9; break;
			case 45: offset = 32; break;
			case 46: offset = 4; break;
			case 47: offset = 18; break;
			case 48: offset = 26; break;
			case 49: offset = 2; break;
			case 50: offset = 41; break;
			case 51: offset = 22; break;
			case 52: offset = 56; break;
			case 53: offset = 51; break;
			case 54: offset = 23; break;
			case 55: offset = 40; break;
			case 56: offset = 34; break;
			case 57: offset = 5; break;
			case 58: offset = 58; break;
			case 59: offset = 24; break;
			case 60: offset = 31; break;
			case 61: offset = 11; break;
			case 62: offset = 42; break;
			default: offset = 19;
		}

		int[] masks = new int[6];
		for (int i = 0; i < 6; i++) {
			// Groups are taken highest first. For example, a group of 5 with an offset of 10 gives
			// -5, which wraps to 123.
			int val = (int) ((id >>> (7 * (5 - i))) & 0x7F) - offset;
			if (val < 0) val += 128;
			masks[i] = val;
		}
		char[] chars = ((String) cached).toCharArray();
		// Masks repeat every six characters. A zero mask stops the loop, leaving the remaining
		// characters as stored.
		for (int i = 0; i < chars.length; i++) {
			int mask = masks[i % masks.length];
			if (mask == 0) break;
			chars[i] = (char) (chars[i] ^ mask);
		}
		// The decoded text goes into stringTable while resolvedCache keeps its String, so the
		// resolve methods can still tell the slot is unresolved.
		stringTable[index] = new String(chars);
		return index;
	}

	/**
	 * Links cell 0 on first use by running the bootstrap method through Linkage.site with a site
	 * type of (int, long) returning String, then invokes the site's target exactly with the two
	 * arguments. A linkage failure is stored and rethrown on this and every later call.
	 */
	private static String readModeKey(int index, long key) {
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", keySiteType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Cell 1 caches the handle to a static method of this class with bootstrapType's signature. A
	 * reflective failure is converted to the matching LinkageError by Linkage.failure and stored
	 * instead.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(EnchantmentPredicate.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class, parameters);
	}

	/**
	 * Must match the argument types each key reader passes to invokeExact, which requires an exact
	 * type match.
	 */
	private static MethodType keySiteType() {
		Class<?>[] parameters = {int.class, long.class};
		return MethodType.methodType(String.class, parameters);
	}

	/**
	 * Same linking pattern as readModeKey, kept in its own cell 2 so each reader has a separate
	 * call site.
	 */
	private static String readNameKey(int index, long key) {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", keySiteType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Same pattern, in cell 3.
	 */
	private static String readLevelKey(int index, long key) {
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", keySiteType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(3, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Same pattern, in cell 4; the JSON constructor uses it for the operator key.
	 */
	private static String readOperatorKey(int index, long key) {
		Linkage linked = Linkage.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", keySiteType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(4, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Cell 5 caches the handle that bootstrap collects arguments into. Its type must match
	 * invokeSiteType, with the Object[] last so asCollector can fill it.
	 */
	private static MethodHandle invokeSiteHandle() {
		Linkage linked = Linkage.cells.get(5);
		if (linked == null) {
			try {
				linked = Linkage.keep(5, MethodHandles.lookup().findStatic(EnchantmentPredicate.class, "", invokeSiteType()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(5, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(5, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType invokeSiteType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
				Object[].class};
		return MethodType.methodType(Object.class, parameters);
	}

	/**
	 * Same pattern, in cell 6; toJson uses it for the mode key.
	 */
	private static String writeModeKey(int index, long key) {
		Linkage linked = Linkage.cells.get(6);
		if (linked == null) {
			try {
				linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", keySiteType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(6, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Same pattern, in cell 7, for the name key written by toJson.
	 */
	private static String writeNameKey(int index, long key) {
		Linkage linked = Linkage.cells.get(7);
		if (linked == null) {
			try {
				linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", keySiteType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(7, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Same pattern, in cell 8, for the level key written by toJson.
	 */
	private static String writeLevelKey(int index, long key) {
		Linkage linked = Linkage.cells.get(8);
		if (linked == null) {
			try {
				linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", keySiteType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(8, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	// lazily links each call site once and remembers either the result or the linkage error
	private static final class Linkage {
		/**
		 * One cell per linked item: indices 0, 2 to 4 and 6 to 8 hold the key readers' call sites,
		 * 1 the bootstrap handle and 5 the invokeSite handle.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * Only the first Linkage stored in a cell survives. A racing thread's result is discarded,
		 * and every caller gets whichever landed first.
		 */
		static Linkage keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		/**
		 * A stored error is thrown again on every access, so a failed link keeps failing rather
		 * than retrying.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Runs the bootstrap with the given arguments and insists on a CallSite whose target type
		 * equals arguments[2], the requested site type. Errors pass through, and any other
		 * throwable is wrapped in BootstrapMethodError.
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
		 * Requires a bootstrap taking at least two parameters with a Lookup first. Its result is
		 * then passed through an identity handle of the type in arguments[2], which converts or
		 * rejects the value for that type.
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
		 * A LinkageError cause is returned as is. Otherwise the exception type picks
		 * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, falling back to
		 * IncompatibleClassChangeError, with the cause, or the exception itself, attached.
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
		 * The same unchecked rethrow as rethrow; the key readers use it so thrown values leave
		 * unchanged.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}
