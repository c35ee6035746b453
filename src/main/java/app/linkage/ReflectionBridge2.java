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

public class ReflectionBridge2 extends BaseLinker {

	private final ReflectiveInvoker3 delegate;
	private final FieldAccessor slots;

	private static final String[] strings;
	private static final Object[] cache;

	static {
		cache = new Object[5];
		strings = new String[5];
		initTables();
	}

	private static Method findDeclaredMethod(Class c, String name, Class returnType,
											 int paramCount, Class[] paramTypes) {
		Method[] methods = c.getDeclaredMethods();
		for (Method m : methods) {
			if (m.getName().equals(name) && m.getReturnType() == returnType) {
				Class[] paramTypes2 = m.getParameterTypes();
				if (paramTypes2.length == paramCount) {
					int i = 0;
					while (true) {
						if (i < paramCount) {
							if (paramTypes2[i] != paramTypes[i]) {
								break;
							}
						} else {
							return m;
						}
						i++;
					}
				}
			}
		}
		return null;
	}

	private static Field findField(Class c, String name, Class type) {
		Field f = findDeclaredField(c, name, type);
		if (f != null) {
			return f;
		}
		Class[] interfaces = c.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				Field fieldInInterface = findField(interfaces[i], name, type);
				if (fieldInInterface != null) {
					return fieldInInterface;
				}
			}
		}
		return null;
	}

	private static Field findDeclaredField(Class c, String name, Class type) {
		Field[] fields = c.getDeclaredFields();
		for (Field field : fields) {
			if (field.getName().equals(name) && field.getType() == type) {
				return field;
			}
		}
		return null;
	}

	// The decoded entry holds base-36 class keys and a member name, separated by '\b';
	// the last class key is the return type, the ones before it the parameter types.
	private static Method resolveMethod(long data) {
		int w = decodeSlot(data);
		Object ref = cache[w];
		if (!(ref instanceof String)) {
			return (Method) ref;
		}
		
		String m = strings[w];
		int s2 = m.indexOf(8);
		Class clazz = resolveClass(Long.parseLong(m.substring(0, s2), 36));

		int s3 = s2 + 1;
		int s4 = m.indexOf(8, s3);
		String name = m.substring(s3, s4);

		int chars = -1;
		int s5 = s4;
		do {
			chars++;
			s5++;
		} while ((s5 = m.indexOf(8, s5)) > -1);

		Class[] paramTypes = new Class[chars - 1];

		Class t2 = null;
		int s6 = s4 + 1;
		for (int i = 0; i < chars; i++) {
			int s7 = m.indexOf(8, s6);
			t2 = resolveClass(Long.parseLong(m.substring(s6, s7), 36));
			if (i < paramTypes.length) {
				paramTypes[i] = t2;
			}
			s6 = s7 + 1;
		}

		Class cc = clazz;
		while (true) {
			Method method = findDeclaredMethod(cc, name, t2, paramTypes.length, paramTypes);
			if (method != null) {
				cache[w] = method;
				return method;
			}
			String cName = cc.getName();
			if (cName.equals("java.lang.Object")) {
				break;
			}
			cc = cc.getSuperclass();
			if (cc == null) {
				cc = resolveClass(267403270593665L);
				break;
			}
		}
		Class cc2 = clazz;
		while (true) {
			Class[] interfaces = cc2.getInterfaces();
			if (interfaces != null) {
				for (int i = 0; i < interfaces.length; i++) {
					Method method = findMethodInInterfaces(interfaces[i], name, t2, paramTypes.length, paramTypes);
					if (method != null) {
						cache[w] = method;
						return method;
					}
				}
			}
			String cName2 = cc2.getName();
			if (cName2.equals("java.lang.Object")) {
				break;
			}
			cc2 = cc2.getSuperclass();
			if (cc2 == null) {
				cc2 = resolveClass(267403270593665L);
			}
		}
		StringBuffer sb = new StringBuffer();
		sb.append("NoSuchMethodException in ").append(clazz.getName()).append(' ').append(t2.getName())
				.append(' ').append(name).append('(');
		int v4 = 0;
		while (v4 < paramTypes.length) {
			sb.append(paramTypes[v4].getName());
			v4++;
			if (v4 < paramTypes.length) {
				sb.append(", ");
			}
		}
		sb.append(')');
		throw new RuntimeException(sb.toString());
	}

	public int slotOf(Object obj) {
		return slots.getInt(obj);
	}

	private static Method findMethodInInterfaces(Class c, String name, Class returnType,
												 int paramCount, Class[] paramTypes) {
		Method method = findDeclaredMethod(c, name, returnType, paramCount, paramTypes);
		if (method != null) {
			return method;
		}
		Class[] interfaces = c.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				Method methodInInterface = findMethodInInterfaces(interfaces[i], name, returnType, paramCount,
						paramTypes);
				if (methodInInterface != null) {
					return methodInInterface;
				}
			}
		}
		return null;
	}

	// The first character of the descriptor selects the kind of member handle to build.
	private static MethodHandle linkMember(MethodHandles.Lookup callerLookup, MutableCallSite callSite,
										   String descriptor, MethodType type, long data) {
        char opcode = descriptor.charAt(0);
        Field f = null;
        Method m = null;
        try {
            MethodHandle handle;
            if (opcode == 'v' || opcode == 197 || opcode == 'l' || opcode == 228) {
                f = resolveField(data);
                Class owner = f.getDeclaringClass();
                String name = f.getName();
                Class fieldType = f.getType();
                if (opcode == 'v') {
                    handle = callerLookup.findGetter(owner, name, fieldType);
                } else if (opcode == 197) {
                    handle = callerLookup.findSetter(owner, name, fieldType);
                } else if (opcode == 'l') {
                    handle = callerLookup.findStaticGetter(owner, name, fieldType);
                } else {
                    handle = callerLookup.findStaticSetter(owner, name, fieldType);
                }
            } else {
                m = resolveMethod(data);
                Class owner = m.getDeclaringClass();
                String name = m.getName();
                MethodType mt = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
                if (opcode == 'T') {
                    handle = callerLookup.findVirtual(owner, name, mt);
                } else if (opcode == 218) {
                    handle = callerLookup.findStatic(owner, name, mt);
                } else {
                    handle = callerLookup.findSpecial(owner, name, mt, owner);
                }
            }
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ")
                    .append(f != null ? f.toString() : m != null ? m.toString() : " null ").append(" : ").append(e.toString());
			throw new RuntimeException(sb.toString());
		}
	}

	// The top bits of the key pick the table slot; the remaining bits give the XOR key
	// used to decode that slot's string once.
	private static int decodeSlot(long u1) {
		int slot = (int) (u1 >>> 46);
		if (strings[slot] != null) {
			return slot;
		}
		Object value = cache[slot];
		if (!(value instanceof String)) {
			return slot;
		}
		int v1 = 0;
		int base = 0;
		switch ((int) (u1 >>> 42 & 0x3f)) {
			case 0:
				base = 16;
				break;
			case 1:
				base = 50;
				break;
			case 2:
				base = 60;
				break;
			case 3:
				base = 63;
				break;
			case 4:
				base = 30;
				break;
			case 5:
				base = 20;
				break;
			case 6:
				base = 56;
				break;
			case 7:
				base = 62;
				break;
			case 8:
				base = 61;
				break;
			case 9:
				base = 0;
				break;
			case 10:
				base = 49;
				break;
			case 11:
				base = 3;
				break;
			case 12:
				base = 57;
				break;
			case 13:
				base = 51;
				break;
			case 14:
				base = 42;
				break;
			case 15:
				base = 37;
				break;
			case 16:
				base = 1;
				break;
			case 17:
				base = 15;
				break;
			case 18:
				base = 17;
				break;
			case 19:
				base = 10;
				break;
			case 20:
				base = 34;
				break;
			case 21:
				base = 31;
				break;
			case 22:
				base = 6;
				break;
			case 23:
				base = 40;
				break;
			case 24:
				base = 21;
				break;
			case 25:
				base = 45;
				break;
			case 26:
				base = 26;
				break;
			case 27:
				base = 55;
				break;
			case 28:
				base = 52;
				break;
			case 29:
				base = 5;
				break;
			case 30:
				base = 19;
				break;
			case 31:
				base = 44;
				break;
			case 32:
				base = 22;
				break;
			case 33:
				base = 25;
				break;
			case 34:
				base = 48;
				break;
			case 35:
				base = 23;
				break;
			case 36:
				base = 27;
				break;
			case 37:
				base = 28;
				break;
			case 38:
				base = 11;
				break;
			case 39:
				base = 12;
				break;
			case 40:
				base = 47;
				break;
			case 41:
				base = 58;
				break;
			case 42:
				base = 7;
				break;
			case 43:
				base = 32;
				break;
			case 44:
				base = 33;
				break;
			case 45:
				base = 18;
				break;
			case 46:
				base = 24;
				break;
			case 47:
				base = 53;
				break;
			case 48:
				base = 54;
				break;
			case 49:
				base = 2;
				break;
			case 50:
				base = 4;
				break;
			case 51:
				base = 43;
				break;
			case 52:
				base = 9;
				break;
			case 53:
				base = 39;
				break;
			case 54:
				base = 59;
				break;
			case 55:
				base = 8;
				break;
			case 56:
				base = 35;
				break;
			case 57:
				base = 38;
				break;
			case 58:
				base = 13;
				break;
			case 59:
				base = 29;
				break;
			case 60:
				base = 46;
				break;
			case 61:
				base = 41;
				break;
			case 62:
				base = 14;
				break;
			default:
				base = 36;
				break;
		}
		int[] key = new int[6];
		int i = 0;
		while (i < key.length) {
			int v = (int) (u1 >>> 7 * (5 - i) & 127) - base;
			if (v < 0) {
				v += 128;
			}
			key[i] = v;
			i++;
		}
		char[] chars = ((String) value).toCharArray();
		for (int i2 = 0; i2 < chars.length; i2++) {
			int keyValue = key[i2 % key.length];
			if (keyValue == 0) {
				break;
			}
			chars[i2] = (char) (chars[i2] ^ keyValue);
		}
		strings[slot] = new String(chars);
		return slot;
	}

	private static void initTables() {
		Object[] table = cache;
		table[0] = "";
		table[1] = Integer.TYPE;
		strings[1] = "java/lang/Integer";
		table[2] = "";
		table[3] = "";
		table[4] = "";
	}
	
	private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
		MutableCallSite callSite = new MutableCallSite(type);
		try {
			MethodHandle handle = lookupBootstrap();
			MethodHandle bootstrap = MethodHandles.insertArguments(handle.asCollector(Object[].class,
							type.parameterCount()), 0, caller, callSite, name, type);
			callSite.setTarget(MethodHandles.explicitCastArguments(bootstrap, type));
			return callSite;
		} catch (Exception e) {
			StringBuilder sb = new StringBuilder();
			sb.append("").append(" : ").append(name).append(" : ").append(type.toString());
			throw new RuntimeException(sb.toString(), e);
		}
	}

	public Object fetch(int handle) {
		return delegate.invokeConstructorOrSelf(new Object[]{Integer.valueOf(handle)});
	}

	private static Class resolveClass(long u1) {
		int w = decodeSlot(u1);
		Object obj = cache[w];
		try {
			if (obj instanceof String) {
				String name = strings[w];
				Class c = Class.forName(name);
				cache[w] = c;
				return c;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		return (Class) obj;
	}

	private static HookException identity(HookException t) {
		return t;
	}

	private static Field resolveField(long data) {
		int w = decodeSlot(data);
		Object ref = cache[w];
		if (!(ref instanceof String)) {
			return (Field) ref;
		}
		String m = strings[w];
		int s2 = m.indexOf(8);
		Class clazz = resolveClass(Long.parseLong(m.substring(0, s2), 36));

		int s3 = s2 + 1;
		int s4 = m.indexOf(8, s3);
		String name = m.substring(s3, s4);

		Class type = resolveClass(Long.parseLong(m.substring(s4 + 1), 36));

		Class cc = clazz;
		while (true) {
			Field field = findDeclaredField(cc, name, type);
			if (field != null) {
				cache[w] = field;
				return field;
			}
			Class[] interfaces = cc.getInterfaces();
			if (interfaces != null) {
				for (int i = 0; i < interfaces.length; i++) {
					Field f = findField(interfaces[i], name, type);
					if (f != null) {
						cache[w] = f;
						return f;
					}
				}
			}
			String cName = cc.getName();
			if (cName.equals("java.lang.Object")) {
				break;
			}
			cc = cc.getSuperclass();
			if (cc == null) {
				cc = resolveClass(267403270593665L);
			}
		}
		StringBuffer sb = new StringBuffer();
		sb.append("NoSuchFieldException in ").append(clazz.getName()).append(' ')
				.append(type.getName()).append(' ').append(name);
		throw new RuntimeException(sb.toString());
	}

    public ReflectionBridge2() {
		super(Constants.REFLECTION_BRIDGE);
		if (Config3.getCachedValue() == 15) {
			this.slots = fieldLinkTyped(decodeName0(4666, 327495309739127L), true, Integer.TYPE);
		} else if (Config3.getCachedValue() == 13 && FeatureFlags.Toggles.isActive()) {
			this.slots = fieldLinkTyped(decodeName1(4667, 327495309739127L), true, Integer.TYPE);
		} else {
			this.slots = fieldLinkTyped(decodeName2(4668, 327495309739127L), FeatureFlags.defaultFlag, Integer.TYPE);
		}
		this.delegate = methodLink(decodeName3(4669, 327495309739127L), false, Void.TYPE, new Class[]{int.class});
    }
	private static Object invokeLinked(
			MethodHandles.Lookup lookup,
			MutableCallSite callSite,
			String name,
			MethodType type,
			Object[] arguments) {
		try {
			MethodHandle handle = linkMember(lookup, callSite, name, type,
					((Long) arguments[arguments.length - 1]).longValue());
			callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
			return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
		} catch (Throwable error) {
			throw rethrowUnchecked(error);
		}
	}
	public void store(Object obj, int value) {
		slots.setInt(obj, value);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable error) throws T {
		throw (T) error;
	}

	private static MethodHandle lookupBootstrap() {
		LinkageCell cell = LinkageCell.cells.get(0);
		if (cell == null) {
			try {
				MethodHandle handle = MethodHandles.lookup().findStatic(
						ReflectionBridge2.class,
						"",
						lookupBootstrapType());
				cell = LinkageCell.keep(0, handle, null);
			} catch (ReflectiveOperationException error) {
				cell = LinkageCell.keep(0, null, LinkageCell.failure(error));
			} catch (LinkageError error) {
				cell = LinkageCell.keep(0, null, error);
			}
		}
		return (MethodHandle) cell.get();
	}

	private static MethodType lookupBootstrapType() {
		Class<?>[] parameters = {
			MethodHandles.Lookup.class,
			MutableCallSite.class,
			String.class,
			MethodType.class,
			Object[].class
		};
		return MethodType.methodType(Object.class, parameters);
	}

	private static String decodeName0(int key, long seed) {
		LinkageCell cell = LinkageCell.cells.get(1);
		if (cell == null) {
			try {
				Object callSite = LinkageCell.site(siteBootstrap(), MethodHandles.lookup(), "",
						stringSiteType());
				cell = LinkageCell.keep(1, callSite, null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(1, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(key, seed);
		} catch (Throwable error) {
			throw LinkageCell.pass(error);
		}
	}

	private static MethodHandle siteBootstrap() {
		LinkageCell cell = LinkageCell.cells.get(2);
		if (cell == null) {
			try {
				MethodHandle handle = MethodHandles.lookup().findStatic(
						ReflectionBridge2.class,
						"",
						siteBootstrapType());
				cell = LinkageCell.keep(2, handle, null);
			} catch (ReflectiveOperationException error) {
				cell = LinkageCell.keep(2, null, LinkageCell.failure(error));
			} catch (LinkageError error) {
				cell = LinkageCell.keep(2, null, error);
			}
		}
		return (MethodHandle) cell.get();
	}

	private static MethodType siteBootstrapType() {
		Class<?>[] parameters = {
			MethodHandles.Lookup.class,
			String.class,
			MethodType.class
		};
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType stringSiteType() {
		Class<?>[] parameters = {
			int.class,
			long.class
		};
		return MethodType.methodType(String.class, parameters);
	}

	private static String decodeName1(int key, long seed) {
		LinkageCell cell = LinkageCell.cells.get(3);
		if (cell == null) {
			try {
				Object callSite = LinkageCell.site(siteBootstrap(), MethodHandles.lookup(), "",
						stringSiteType());
				cell = LinkageCell.keep(3, callSite, null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(3, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(key, seed);
		} catch (Throwable error) {
			throw LinkageCell.pass(error);
		}
	}

	private static String decodeName2(int key, long seed) {
		LinkageCell cell = LinkageCell.cells.get(4);
		if (cell == null) {
			try {
				Object callSite = LinkageCell.site(siteBootstrap(), MethodHandles.lookup(), "",
						stringSiteType());
				cell = LinkageCell.keep(4, callSite, null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(4, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(key, seed);
		} catch (Throwable error) {
			throw LinkageCell.pass(error);
		}
	}

	private static String decodeName3(int key, long seed) {
		LinkageCell cell = LinkageCell.cells.get(5);
		if (cell == null) {
			try {
				Object callSite = LinkageCell.site(siteBootstrap(), MethodHandles.lookup(), "",
						stringSiteType());
				cell = LinkageCell.keep(5, callSite, null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(5, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(key, seed);
		} catch (Throwable error) {
			throw LinkageCell.pass(error);
		}
	}

	private static final class LinkageCell {
		static final AtomicReferenceArray<LinkageCell> cells =
				new AtomicReferenceArray<LinkageCell>(6);
		final Object value;
		final LinkageError error;

		LinkageCell(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static LinkageCell keep(int index, Object value, LinkageError error) {
			cells.compareAndSet(index, null, new LinkageCell(value, error));
			return cells.get(index);
		}

		Object get() {
			if (error != null) throw error;
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object value = bootstrap.invokeWithArguments(arguments);
				if (!(value instanceof CallSite)) throw new ClassCastException();
				if (!((CallSite) value).getTarget().type().equals(arguments[2]))
					throw new WrongMethodTypeException();
				return value;
			} catch (Error error) {
				throw error;
			} catch (Throwable cause) {
				throw new BootstrapMethodError(cause);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				Object value = bootstrap.invokeWithArguments(arguments);
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(value);
			} catch (Error error) {
				throw error;
			} catch (Throwable cause) {
				throw new BootstrapMethodError(cause);
			}
		}

		static LinkageError failure(ReflectiveOperationException cause) {
			if (cause.getCause() instanceof LinkageError)
				return (LinkageError) cause.getCause();
			LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
			if (cause instanceof IllegalAccessException)
				error = new IllegalAccessError(cause.getMessage());
			if (cause instanceof NoSuchMethodException)
				error = new NoSuchMethodError(cause.getMessage());
			if (cause instanceof NoSuchFieldException)
				error = new NoSuchFieldError(cause.getMessage());
			error.initCause(cause.getCause() == null ? cause : cause.getCause());
			return error;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
			throw (T) error;
		}
	}
}
