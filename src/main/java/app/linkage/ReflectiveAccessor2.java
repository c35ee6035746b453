/*
 * Reads three double fields of a target object through FieldAccessor objects built in the
 * constructor, which picks one of two link methods based on Config3.getCachedValue(). It also
 * holds a lazy linking layer. bootstrapSite makes a MutableCallSite whose first call runs
 * bootstrapInvoke. That call resolves a field or method from a packed long reference, makes it the
 * site's target and invokes it. The static linkCache and nameCache tables are shared per slot: a
 * slot starts as a String and is replaced by the resolved Class, Method or Field. The decodeString
 * helpers and bootstrap handles are each built once and stored in CallSiteLinkage.cells.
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

public class ReflectiveAccessor2 extends BaseLink {

	/**
	 * Per slot, holds either a String, meaning not yet resolved, or the resolved Class, Method or
	 * Field. The resolve methods test instanceof String to decide whether to do reflection, and
	 * they overwrite the slot on success so later lookups return at once.
	 */
	private static final Object[] linkCache = new Object[5];
	/**
	 * Holds the decoded spec text per slot; a non-null entry tells decodeSlot the slot is already
	 * decoded. Both tables have five slots, so a reference whose top bits give a slot of five or
	 * more throws ArrayIndexOutOfBoundsException.
	 */
	private static final String[] nameCache = new String[5];

	static {
		// Fills the tables in the static initializer, so every slot holds its starting entry
		// before any call site resolves against it.
		initTables();
	}

	/**
	 * All three accessors are assigned in the same constructor branch, so they always come from
	 * the same link method.
	 */
	private final FieldAccessor tertiaryAccessor;
	private final FieldAccessor secondaryAccessor;
	private final FieldAccessor primaryAccessor;

	public ReflectiveAccessor2() {
		super(Constants.TARGET);
		// A cached value of 35 or more uses fieldLinkIn against Constants.HOLDER with
		// LinkFlags.DEFAULT; anything lower, for example 34, uses fieldLinkTyped. Each field name
		// comes from a different decodeString helper.
		if(Config3.getCachedValue() >= 35) {
			this.tertiaryAccessor = fieldLinkIn(Constants.HOLDER, decodeString0(2780, 347385383877957L), LinkFlags.DEFAULT, Double.TYPE);
			this.secondaryAccessor = fieldLinkIn(Constants.HOLDER, decodeString1(2781, 347385383877957L), LinkFlags.DEFAULT, Double.TYPE);
			this.primaryAccessor = fieldLinkIn(Constants.HOLDER, decodeString2(2782, 347385383877957L), LinkFlags.DEFAULT, Double.TYPE);
		} else {
			this.tertiaryAccessor = fieldLinkTyped(decodeString3(2783, 347385383877957L), true, Double.TYPE);
			this.secondaryAccessor = fieldLinkTyped(decodeString4(2784, 347385383877957L), true, Double.TYPE);
			this.primaryAccessor = fieldLinkTyped(decodeString5(2785, 347385383877957L), true, Double.TYPE);
		}
	}

	/**
	 * Matches only fields declared directly on type, by equal name and identical type (==), so a
	 * boxed or subtype field does not match. Returns null when nothing matches.
	 */
	@SuppressWarnings("rawtypes")
	private static Field findDeclaredField(Class type, String name, Class fieldType) {
		Field[] fields$ = type.getDeclaredFields();
		for(Field t : fields$) {
			if(t.getName().equals(name) && t.getType() == fieldType) {
				return t;
			}
		}
		return null;
	}

	/**
	 * Checks type first, then each superinterface depth-first in getInterfaces order and returns
	 * the first match. Superclasses are not walked here; resolveField walks them itself.
	 */
	@SuppressWarnings("rawtypes")
	private static Field findField(Class type, String name, Class fieldType) {
		Field field = findDeclaredField(type, name, fieldType);
		if(field != null) {
			return field;
		}

		Class[] interfaces = type.getInterfaces();
		if(interfaces != null) {
			for(int i = 0; i < interfaces.length; i++) {
				field = findField(interfaces[i], name, fieldType);
				if(field != null) {
					return field;
				}
			}
		}
		return null;
	}

	/**
	 * Requires an equal name and identical return type, then compares parameter types by position.
	 * The inner loop breaks at the first mismatch, so i reaches paramCount only when every
	 * position matches. For example, with paramCount 2 and a mismatch at index 1, i stays 1 and
	 * the method is skipped. paramTypes must have at least paramCount entries.
	 */
	@SuppressWarnings("rawtypes")
	private static Method findDeclaredMethod(Class type, String name, Class returnType, int paramCount, Class[] paramTypes) {
		Method[] methods$ = type.getDeclaredMethods();
		for(Method t : methods$) {
			if(t.getName().equals(name) && t.getReturnType() == returnType) {
				Class<?>[] paramTypes$ = t.getParameterTypes();
				if(paramTypes$.length == paramCount) {
					int i = 0;
					for(; i < paramCount; i++) {
						if(paramTypes$[i] != paramTypes[i]) {
							break;
						}
					}
					if(i >= paramCount) {
						return t;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Same depth-first interface walk as findField, applied to methods.
	 */
	@SuppressWarnings("rawtypes")
	private static Method findInheritedMethod(Class type, String name, Class returnType, int paramCount, Class[] paramTypes) {
		Method method = findDeclaredMethod(type, name, returnType, paramCount, paramTypes);
		if(method != null) {
			return method;
		}

		Class[] interfaces = type.getInterfaces();
		if(interfaces != null) {
			for(int i = 0; i < interfaces.length; i++) {
				method = findInheritedMethod(interfaces[i], name, returnType, paramCount, paramTypes);
				if(method != null) {
					return method;
				}
			}
		}
		return null;
	}

	private double readPrimary(Object target) {
		return primaryAccessor.getDouble(target);
	}

	private double readSecondary(Object target) {
		return secondaryAccessor.getDouble(target);
	}

	private double readTertiary(Object target) {
		return tertiaryAccessor.getDouble(target);
	}

	/**
	 * Static entry points that take the owning instance as their first argument and delegate to
	 * its private readers.
	 */
	static double accessPrimary(ReflectiveAccessor2 target, Object base) {
		return target.readPrimary(base);
	}

	static double accessSecondary(ReflectiveAccessor2 target, Object base) {
		return target.readSecondary(base);
	}

	static double accessTertiary(ReflectiveAccessor2 target, Object base) {
		return target.readTertiary(base);
	}

	/**
	 * The first char of kind picks the handle. 212, 222, 85 and 199 give an instance getter,
	 * instance setter, static getter and static setter. 201 gives findVirtual, 108 gives
	 * findStatic, and any other value gives findSpecial with the declaring class as caller.
	 */
	private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, long reference) {
		MethodHandle handle;
		char op = kind.charAt(0);
		Method method = null;
		Field field = null;
		Class cls;
		try {
			if(op == 212 || op == 222 || op == 85 || op == 199) {
				field = resolveField(reference);
				cls = field.getDeclaringClass();
				String name = field.getName();
				Class type0 = field.getType();
				if(op == 212) {
					handle = lookup.findGetter(cls, name, type0);
				} else if(op == 222){
					handle = lookup.findSetter(cls, name, type0);
				} else if(op == 85) {
					handle = lookup.findStaticGetter(cls, name, type0);
				} else {
					handle = lookup.findStaticSetter(cls, name, type0);
				}
			} else {
				method = resolveMethod(reference);
				cls = method.getDeclaringClass();
				String name = method.getName();
				MethodType type0 = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if(op == 201) {
					handle = lookup.findVirtual(cls, name, type0);
				} else if(op == 108){
					handle = lookup.findStatic(cls, name, type0);
				} else {
					handle = lookup.findSpecial(cls, name, type0, cls);
				}
			}
			// Adds an ignored long parameter at the last position. The handle then takes the same
			// arguments as the call site, whose final argument is the reference.
			return MethodHandles.dropArguments(handle, type.parameterCount() - 1, Long.TYPE);
		} catch(Exception ex) {
			// The message names the exception class and the field or method being resolved. The
			// original exception is only copied into the text, not kept as cause.
			StringBuilder builder = new StringBuilder();
			builder.append(ex.getClass().getName())
			.append(" : ")
			.append(field != null ? field.toString() : (method != null ? method.toString() : " null "))
			.append(" : ")
			.append(ex.toString());
			throw new RuntimeException(builder.toString());
		}
	}

	/**
	 * The first target is bootstrapHandle1 with lookup, site, kind and type bound in front, plus
	 * every call argument gathered into one Object[] and cast to the site type. The first call
	 * therefore goes to bootstrapInvoke, which relinks the site; later calls go straight to the
	 * resolved handle.
	 */
	private static CallSite bootstrapSite(MethodHandles.Lookup lookup, String kind, MethodType type) {
		MutableCallSite site = new MutableCallSite(type);
		try {
			site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandle1().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, kind, type), type));
			return site;
		} catch(Exception ex) {
			StringBuilder builder = new StringBuilder();
			builder.append("")
			.append(" : ")
			.append(kind)
			.append(" : ")
			.append(type.toString());
			throw new RuntimeException(builder.toString(), ex);
		}
	}

	/**
	 * On first use it loads the class named in nameCache with Class.forName and stores it in
	 * linkCache; later calls return the cached Class. Slot 1 already holds int.class, so it
	 * returns without loading.
	 */
	private static Class resolveClass(long reference) {
		Class cls = null;
		int n = decodeSlot(reference);
		Object s = linkCache[n];
		try {
			if(s instanceof String) {
				linkCache[n] = cls = Class.forName(nameCache[n]);
			} else {
				cls = (Class)s;
			}
		} catch(Exception ex) {
			throw new RuntimeException(ex.toString());
		}
		return cls;
	}

	/**
	 * The spec is split on char 8. First comes the owner reference in base 36, then the method
	 * name, then one base-36 class reference per parameter followed by the return type. Each entry
	 * ends with char 8, so the return entry must also be followed by one.
	 */
	private static Method resolveMethod(long reference) {
		int n = decodeSlot(reference);
		Object cached = linkCache[n];
		if(cached instanceof String) {
			String spec = nameCache[n];
			int a, b;
			a = b = spec.indexOf((char)8) + 1;
			b = spec.indexOf((char)8, b);
			Class owner = resolveClass(Long.parseLong(spec.substring(0 , a - 1), 36));
			String name = spec.substring(a, b);
			a = b;
			// Counts the separators after the name, so i ends as the number of type entries. For
			// two parameter entries and one return entry, the loop finds three separators, so i is
			// 3 and paramCount is 2.
			int i = -1;
			do {
				i++;
				a++;
			} while((a = spec.indexOf((char)8, a)) > -1);
			// the last entry is the return type
			int paramCount = i - 1;
			Class[] param = new Class[paramCount];
			Class ret = null;
			b += 1;
			// Resolves the entries in order: the first paramCount go into param, and the last one
			// stays in ret.
			for(int q = 0;q < i;q++) {
				a = spec.indexOf((char)8, b);
				ret = resolveClass(Long.parseLong(spec.substring(b, a), 36));
				if(q < paramCount) {
					param[q] = ret;
				}
				b = a + 1;
			}

			// First pass: the declared methods of owner and each superclass, stopping after
			// java.lang.Object.
			Class cls = owner;
			Method method;
			while(true) {
				method = findDeclaredMethod(cls, name, ret, paramCount, param);
				if(method != null) {
					linkCache[n] = method;
					return method;
				}
				if(cls.getName().equals("java.lang.Object")) {
					break;
				}
				cls = cls.getSuperclass();
				if(cls == null) {
					resolveClass(263342434402874L);
					break;
				}
			}
			// Second pass: the superinterfaces of every class in the same chain, depth-first. A
			// match from either pass is stored in linkCache, so the spec is never parsed again for
			// this slot.
			cls = owner;
			while(true) {
				Class[] parent = cls.getInterfaces();
				if(parent != null) {
					for(a = 0;a < parent.length;a++) {
						method = findInheritedMethod(parent[a], name, ret, paramCount, param);
						if(method != null) {
							linkCache[n] = method;
							return method;
						}
					}
				}
				if(cls.getName().equals("java.lang.Object")) {
					break;
				}
				cls = cls.getSuperclass();
				if(cls == null) {
					cls = resolveClass(263342434402874L);
				}
			}
			// Reached only when both passes fail. The message lists owner, return type, name and
			// parameter types.
			StringBuffer sb = new StringBuffer();
			sb.append("NoSuchMethodException in ");
			sb.append(owner.getName());
			sb.append(' ');
			sb.append(ret.getName());
			sb.append(' ');
			sb.append(name);
			sb.append('(');
			a = 0;
			while(a < paramCount) {
				sb.append(param[a].getName());
				if(++a < paramCount) {
					sb.append(", ");
				}
			}
			sb.append(')');
			throw new RuntimeException(sb.toString());
		}
		return (Method)cached;
	}

	/**
	 * The spec is the owner reference, char 8, the field name, char 8, then the type reference
	 * running to the end of the string. At each class in the chain it checks declared fields, then
	 * superinterfaces, then moves to the superclass. The exception is thrown only after
	 * java.lang.Object has been searched.
	 */
	private static Field resolveField(long reference) {
		int n = decodeSlot(reference);
		Object cached = linkCache[n];
		if(cached instanceof String) {
			String spec = nameCache[n];
			int a, b;
			a = b = spec.indexOf((char)8) + 1;
			b = spec.indexOf((char)8, b);
			Class owner = resolveClass(Long.parseLong(spec.substring(0, a - 1), 36));
			String name = spec.substring(a, b);
			a = b + 1;
			Class type = resolveClass(Long.parseLong(spec.substring(a), 36));
			Class cls = owner;
			while(true) {
				Field field = findDeclaredField(cls, name, type);
				if(field != null) {
					linkCache[n] = field;
					return field;
				}
				Class[] parent = cls.getInterfaces();
				if(parent != null) {
					for(b = 0;b < parent.length;b++) {
						field = findField(parent[b], name, type);
						if(field != null) {
							linkCache[n] = field;
							return field;
						}
					}
				}
				if(cls.getName().equals("java.lang.Object")) {
					StringBuffer sb = new StringBuffer();
					sb.append("NoSuchFieldException in ");
					sb.append(owner.getName());
					sb.append(' ');
					sb.append(type.getName());
					sb.append(' ');
					sb.append(name);
					throw new RuntimeException(sb.toString());
				}
				cls = cls.getSuperclass();
				// A null superclass, as for an interface owner, continues the walk from the class
				// resolved from a fixed reference.
				if(cls == null) {
					cls = resolveClass(263342434402874L);
				}
			}
		}
		return (Field)cached;
	}

	// Decodes the cached string of the slot encoded in the reference, once, and returns the slot.
	private static int decodeSlot(long reference) {
		// The slot is bits 46 to 63 of reference. The switch below reads bits 42 to 47, so two of
		// its bits overlap the slot.
		int n = (int)(reference >>> 46);
		if(nameCache[n] != null) {
			return n;
		}
		Object cached = linkCache[n];
		if(!(cached instanceof String)) {
			// Slots already holding a Class, Method or Field have nothing to decode.
			return n;
		}
		int shift;
		switch ((int) (reference >>> 42 & 63)) {
		case 0:
			shift = 55;
			break;
		case 1:
			shift = 21;
			break;
		case 2:
			shift = 61;
			break;
		case 3:
			shift = 32;
			break;
		case 4:
			shift = 58;
			break;
		case 5:
			shift = 54;
			break;
		case 6:
			shift = 2;
			break;
		case 7:
			shift = 15;
			break;
		case 8:
			shift = 52;
			break;
		case 9:
			shift = 3;
			break;
		case 10:
			shift = 12;
			break;
		case 11:
			shift = 22;
			break;
		case 12:
			shift = 36;
			break;
		case 13:
			shift = 34;
			break;
		case 14:
			shift = 1;
			break;
		case 15:
			shift = 39;
			break;
		case 16:
			shift = 35;
			break;
		case 17:
			shift = 62;
			break;
		case 18:
			shift = 28;
			break;
		case 19:
			shift = 31;
			break;
		case 20:
			shift = 9;
			break;
		case 21:
			shift = 24;
			break;
		case 22:
			shift = 63;
			break;
		case 23:
			shift = 27;
			break;
		case 24:
			shift = 14;
			break;
		case 25:
			shift = 60;
			break;
		case 26:
			shift = 38;
			break;
		case 27:
			shift = 18;
			break;
		case 28:
			shift = 42;
			break;
		case 29:
			shift = 41;
			break;
		case 30:
			shift = 23;
			break;
		case 31:
			shift = 51;
			break;
		case 32:
			shift = 40;
			break;
		case 33:
			shift = 26;
			break;
		case 34:
			shift = 10;
			break;
		case 35:
			shift = 17;
			break;
		case 36:
			shift = 46;
			break;
		case 37:
			shift = 33;
			break;
		case 38:
			shift = 25;
			break;
		case 39:
			shift = 47;
			break;
		case 40:
			shift = 7;
			break;
		case 41:
			shift = 50;
			break;
		case 42:
			shift = 5;
			break;
		case 43:
			shift = 56;
			break;
		case 44:
			shift = 57;
			break;
		case 45:
			shift = 30;
			break;
		case 46:
			shift = 29;
			break;
		case 47:
			shift = 43;
			break;
		case 48:
			shift = 19;
			break;
		case 49:
			shift = 53;
			break;
		case 50:
			shift = 4;
			break;
		case 51:
			shift = 13;
			break;
		case 52:
			shift = 44;
			break;
		case 53:
			shift = 37;
			break;
		case 54:
			shift = 6;
			break;
		case 55:
			shift = 11;
			break;
		case 56:
			shift = 16;
			break;
		case 57:
			shift = 0;
			break;
		case 58:
			shift = 59;
			break;
		case 59:
			shift = 48;
			break;
		case 60:
			shift = 20;
			break;
		case 61:
			shift = 45;
			break;
		case 62:
			shift = 49;
			break;
		default:
			shift = 8;
			break;
		}
		int v;
		int[] key = new int[6];
		for(v = 0;v < 6;v++) {
			// Takes the six 7-bit groups from bits 35 to 41 down to bits 0 to 6, subtracts shift
			// and wraps the result into 0 to 127. For example, a group of 10 with shift 55 gives
			// -45, plus 128 makes 83.
			n = (int)(reference >>> 7 * (5 - v) & 127) - shift;
			if(n < 0) {
				n += 128;
			}
			key[v] = n;
		}
		char[] buf = ((String)cached).toCharArray();
		// XORs each char with the key cyclically. A zero key entry stops the loop, leaving the
		// remaining chars unchanged: if key[2] is 0, only chars 0 and 1 change.
		for(v = 0;v < buf.length;v++) {
			n = key[v % key.length];
			if(n == 0) {
				break;
			}
			buf[v] ^= (char)n;
		}
		// Reuses shift to hold the slot index again. Storing the text in nameCache marks the slot
		// as decoded for later calls.
		nameCache[(shift = (int)(reference >>> 46))] = new String(buf);
		return shift;
	}

	/**
	 * Runs on a site's first call. The last element of args is the boxed reference. The resolved
	 * handle is installed as the site's target, cast to the site type, and then invoked once with
	 * the same arguments spread back out.
	 */
	private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, Object[] args) {
		try {
			MethodHandle target;
			site.setTarget(MethodHandles.explicitCastArguments(target = resolveHandle(lookup, site, kind, type, (long)args[args.length - 1]), type));
			return target.asSpreader(Object[].class, args.length).invoke(args);
		} catch(Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * The unchecked cast to T lets a checked Throwable leave without being declared. The return
	 * type only lets callers write throw rethrow(t).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T)t;
	}

	/**
	 * Slot 1 starts as int.class with its name already set, so it skips both decoding and
	 * Class.forName; the other slots start as String entries.
	 */
	private static void initTables() {
		linkCache[0] = "";
		linkCache[1] = int.class;
		nameCache[1] = "java/lang/Integer";
		linkCache[2] = "";
		linkCache[3] = "";
		linkCache[4] = "";
	}

	/**
	 * The first caller builds the call site through bootstrapHandle0 and stores it with keep, and
	 * later callers reuse the cell. A LinkageError during bootstrap is stored too, and get
	 * rethrows it on every later call.
	 */
	private static String decodeString0(int index, long reference) {
		CallSiteLinkage binding = CallSiteLinkage.cells.get(0);
		if(binding == null) {
			try {
				binding = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
			} catch(LinkageError error) {
				binding = CallSiteLinkage.keep(0, null, error);
			}
		}
		try {
			return (String)((CallSite)binding.get()).getTarget().invokeExact(index, reference);
		} catch(Throwable failure) {
			throw CallSiteLinkage.pass(failure);
		}
	}

	/**
	 * Same as decodeString0 but on cell 2. Each decodeString helper owns one cell: 0, 2, 3, 4, 5
	 * and 6.
	 */
	private static String decodeString1(int index, long reference) {
		CallSiteLinkage binding = CallSiteLinkage.cells.get(2);
		if(binding == null) {
			try {
				binding = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
			} catch(LinkageError error) {
				binding = CallSiteLinkage.keep(2, null, error);
			}
		}
		try {
			return (String)((CallSite)binding.get()).getTarget().invokeExact(index, reference);
		} catch(Throwable failure) {
			throw CallSiteLinkage.pass(failure);
		}
	}

	private static String decodeString2(int index, long reference) {
		CallSiteLinkage binding = CallSiteLinkage.cells.get(3);
		if(binding == null) {
			try {
				binding = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
			} catch(LinkageError error) {
				binding = CallSiteLinkage.keep(3, null, error);
			}
		}
		try {
			return (String)((CallSite)binding.get()).getTarget().invokeExact(index, reference);
		} catch(Throwable failure) {
			throw CallSiteLinkage.pass(failure);
		}
	}

	private static String decodeString3(int index, long reference) {
		CallSiteLinkage binding = CallSiteLinkage.cells.get(4);
		if(binding == null) {
			try {
				binding = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
			} catch(LinkageError error) {
				binding = CallSiteLinkage.keep(4, null, error);
			}
		}
		try {
			return (String)((CallSite)binding.get()).getTarget().invokeExact(index, reference);
		} catch(Throwable failure) {
			throw CallSiteLinkage.pass(failure);
		}
	}

	private static String decodeString4(int index, long reference) {
		CallSiteLinkage binding = CallSiteLinkage.cells.get(5);
		if(binding == null) {
			try {
				binding = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
			} catch(LinkageError error) {
				binding = CallSiteLinkage.keep(5, null, error);
			}
		}
		try {
			return (String)((CallSite)binding.get()).getTarget().invokeExact(index, reference);
		} catch(Throwable failure) {
			throw CallSiteLinkage.pass(failure);
		}
	}

	private static String decodeString5(int index, long reference) {
		CallSiteLinkage binding = CallSiteLinkage.cells.get(6);
		if(binding == null) {
			try {
				binding = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
			} catch(LinkageError error) {
				binding = CallSiteLinkage.keep(6, null, error);
			}
		}
		try {
			return (String)((CallSite)binding.get()).getTarget().invokeExact(index, reference);
		} catch(Throwable failure) {
			throw CallSiteLinkage.pass(failure);
		}
	}

	/**
	 * Caches the bootstrap handle used by the decodeString helpers in cell 1. A
	 * ReflectiveOperationException is mapped to a LinkageError by failure so it can be stored and
	 * rethrown by get.
	 */
	private static MethodHandle bootstrapHandle0() {
		CallSiteLinkage binding = CallSiteLinkage.cells.get(1);
		if(binding == null) {
			try {
				binding = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ReflectiveAccessor2.class, "", bootstrapType0()), null);
			} catch(ReflectiveOperationException failure) {
				binding = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(failure));
			} catch(LinkageError error) {
				binding = CallSiteLinkage.keep(1, null, error);
			}
		}
		return (MethodHandle)binding.get();
	}

	/**
	 * Same caching for cell 7, holding the handle bootstrapSite binds; its shape is
	 * bootstrapType2.
	 */
	private static MethodHandle bootstrapHandle1() {
		CallSiteLinkage binding = CallSiteLinkage.cells.get(7);
		if(binding == null) {
			try {
				binding = CallSiteLinkage.keep(7, MethodHandles.lookup().findStatic(ReflectiveAccessor2.class, "", bootstrapType2()), null);
			} catch(ReflectiveOperationException failure) {
				binding = CallSiteLinkage.keep(7, null, CallSiteLinkage.failure(failure));
			} catch(LinkageError error) {
				binding = CallSiteLinkage.keep(7, null, error);
			}
		}
		return (MethodHandle)binding.get();
	}

	private static MethodType bootstrapType0() {
		return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
	}

	private static MethodType bootstrapType1() {
		return MethodType.methodType(String.class, int.class, long.class);
	}

	private static MethodType bootstrapType2() {
		return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
	}

	private static final class CallSiteLinkage {
		/**
		 * Eight cells, indexed 0 to 7 by the helpers above. Once a cell is set, it is never
		 * changed.
		 */
		static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(8);

		final Object value;
		final LinkageError error;

		CallSiteLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet from null means the first write wins. The method returns whatever the cell
		 * holds afterwards, which may be another thread's entry rather than the one just built.
		 */
		static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
			cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
			return cells.get(slot);
		}

		/**
		 * Returns the cause directly when it is already a LinkageError. Otherwise it starts from
		 * IncompatibleClassChangeError and replaces it for IllegalAccessException,
		 * NoSuchMethodException or NoSuchFieldException. The new error's cause is the original
		 * cause, or the exception itself when there is none.
		 */
		static LinkageError failure(ReflectiveOperationException ex) {
			if(ex.getCause() instanceof LinkageError) {
				return (LinkageError)ex.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
			if(ex instanceof IllegalAccessException) {
				error = new IllegalAccessError(ex.getMessage());
			}
			if(ex instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(ex.getMessage());
			}
			if(ex instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(ex.getMessage());
			}
			error.initCause(ex.getCause() == null ? ex : ex.getCause());
			return error;
		}

		/**
		 * Rethrows the stored error on every call instead of returning a value, so a failed link
		 * keeps failing the same way.
		 */
		Object get() {
			if(error != null) {
				throw error;
			}
			return value;
		}

		static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
			throw (T)ex;
		}

		/**
		 * The bootstrap result must be a CallSite whose target type equals arguments[2], the
		 * requested MethodType; otherwise it throws ClassCastException or
		 * WrongMethodTypeException. Errors pass through unwrapped, and any other Throwable is
		 * wrapped in BootstrapMethodError.
		 */
		static Object site(MethodHandle target, Object... arguments) {
			try {
				Object candidate = target.invokeWithArguments(arguments);
				if(!(candidate instanceof CallSite)) {
					throw new ClassCastException();
				}
				if(!((CallSite)candidate).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return candidate;
			} catch(Error ex) {
				throw ex;
			} catch(Throwable ex) {
				throw new BootstrapMethodError(ex);
			}
		}

		/**
		 * Requires a target with at least two parameters and Lookup first. The result passes
		 * through identity of the class in arguments[2], so it is checked against that type before
		 * being returned.
		 */
		static Object constant(MethodHandle target, Object... arguments) {
			try {
				if(target.type().parameterCount() < 2 || target.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>)arguments[2]).invoke(target.invokeWithArguments(arguments));
			} catch(Error ex) {
				throw ex;
			} catch(Throwable ex) {
				throw new BootstrapMethodError(ex);
			}
		}
	}
}
