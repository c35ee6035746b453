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

public class CallSiteLinker31 extends BaseHookModule {
	private static final Object[] cache = new Object[5];
	private static final String[] names = new String[5];

	static {
		initTables();
	}

	private static Object invokeBootstrap(MethodHandles.Lookup caller, MutableCallSite targetSite, String bootstrapName, MethodType bootstrapType, Object[] bootstrapArgs) {
		try {
			MethodHandle bootstrapTarget = createHandle(caller, targetSite, bootstrapName, bootstrapType, ((Long) bootstrapArgs[bootstrapArgs.length - 1]).longValue());
			targetSite.setTarget(MethodHandles.explicitCastArguments(bootstrapTarget, bootstrapType));
			MethodHandle invoker = bootstrapTarget.asSpreader(Object[].class, bootstrapArgs.length);
			return (Object) invoker.invoke(bootstrapArgs);
		} catch (Throwable bootstrapError) {
			throw rethrow(bootstrapError);
		}
	}

	@Override
	public void register() {
		ContextPointer source = AppController.current.getRuntime().session.pointer;
		HookBinder builder = new HookBinder(source, OpacityEvent.class);
		builder.setEnabled(false);
		builder.setLabel(stringSite(1109, 317209188896148L));
		bind(builder);
	}

	public CallSiteLinker31() {
		super(Settings.MODULE_GROUP);
	}

	private static Method findMethod(Class<?> ownerClass, String methodName, Class<?> returnClass, int parameterCount, Class<?>[] parameterClasses) {
		for (Method candidateMethod : ownerClass.getDeclaredMethods()) {
			if (candidateMethod.getName().equals(methodName) && candidateMethod.getReturnType() == returnClass) {
				Class<?>[] currentParameters = candidateMethod.getParameterTypes();
				if (currentParameters.length == parameterCount) {
					boolean matches = true;
					for (int index = 0; index < parameterCount; index++) {
						if (currentParameters[index] != parameterClasses[index]) {
							matches = false;
							break;
						}
					}
					if (matches) {
						return candidateMethod;
					}
				}
			}
		}
		return null;
	}

	private static Method findMethodInInterfaces(Class<?> ownerClass, String methodName, Class<?> returnClass, int parameterCount, Class<?>[] parameterClasses) {
		Method found = findMethod(ownerClass, methodName, returnClass, parameterCount, parameterClasses);
		if (found != null) {
			return found;
		}
		Class<?>[] interfaces = ownerClass.getInterfaces();
		if (interfaces != null) {
			for (int index = 0; index < interfaces.length; index++) {
				Method nested = findMethodInInterfaces(interfaces[index], methodName, returnClass, parameterCount, parameterClasses);
				if (nested != null) {
					return nested;
				}
			}
		}
		return null;
	}

	private static Field findField(Class<?> ownerClass, String fieldName, Class<?> fieldClass) {
		for (Field candidateField : ownerClass.getDeclaredFields()) {
			if (candidateField.getName().equals(fieldName) && candidateField.getType() == fieldClass) {
				return candidateField;
			}
		}
		return null;
	}

	private static Field findFieldInInterfaces(Class<?> ownerClass, String fieldName, Class<?> fieldClass) {
		Field found = findField(ownerClass, fieldName, fieldClass);
		if (found != null) {
			return found;
		}
		Class<?>[] interfaces = ownerClass.getInterfaces();
		if (interfaces != null) {
			for (int index = 0; index < interfaces.length; index++) {
				Field nested = findFieldInInterfaces(interfaces[index], fieldName, fieldClass);
				if (nested != null) {
					return nested;
				}
			}
		}
		return null;
	}

	// Unmasks the cached string of the slot encoded in the tag, once, and returns the slot.
	private static int decodeSlot(long tag) {
		int slot = (int) (tag >>> 46);
		if (names[slot] != null) {
			return slot;
		}
		Object reference = cache[slot];
		if (!(reference instanceof String)) {
			return slot;
		}
		int index;
		switch ((int) ((tag >>> 42) & 0x3FL)) {
			case 0:
				index = 48;
				break;
			case 1:
				index = 41;
				break;
			case 2:
				index = 0;
				break;
			case 3:
				index = 18;
				break;
			case 4:
				index = 31;
				break;
			case 5:
				index = 11;
				break;
			case 6:
				index = 19;
				break;
			case 7:
				index = 20;
				break;
			case 8:
				index = 6;
				break;
			case 9:
				index = 50;
				break;
			case 10:
				index = 15;
				break;
			case 11:
				index = 57;
				break;
			case 12:
				index = 1;
				break;
			case 13:
				index = 54;
				break;
			case 14:
				index = 63;
				break;
			case 15:
				index = 4;
				break;
			case 16:
				index = 46;
				break;
			case 17:
				index = 14;
				break;
			case 18:
				index = 8;
				break;
			case 19:
				index = 30;
				break;
			case 20:
				index = 42;
				break;
			case 21:
				index = 16;
				break;
			case 22:
				index = 32;
				break;
			case 23:
				index = 62;
				break;
			case 24:
				index = 7;
				break;
			case 25:
				index = 12;
				break;
			case 26:
				index = 40;
				break;
			case 27:
				index = 33;
				break;
			case 28:
				index = 3;
				break;
			case 29:
				index = 34;
				break;
			case 30:
				index = 17;
				break;
			case 31:
				index = 55;
				break;
			case 32:
				index = 36;
				break;
			case 33:
				index = 23;
				break;
			case 34:
				index = 52;
				break;
			case 35:
				index = 5;
				break;
			case 36:
				index = 59;
				break;
			case 37:
				index = 22;
				break;
			case 38:
				index = 44;
				break;
			case 39:
				index = 13;
				break;
			case 40:
				index = 58;
				break;
			case 41:
				index = 21;
				break;
			case 42:
				index = 29;
				break;
			case 43:
				index = 51;
				break;
			case 44:
				index = 10;
				break;
			case 45:
				index = 27;
				break;
			case 46:
				index = 28;
				break;
			case 47:
				index = 35;
				break;
			case 48:
				index = 53;
				break;
			case 49:
				index = 9;
				break;
			case 50:
				index = 2;
				break;
			case 51:
				index = 60;
				break;
			case 52:
				index = 43;
				break;
			case 53:
				index = 49;
				break;
			case 54:
				index = 37;
				break;
			case 55:
				index = 26;
				break;
			case 56:
				index = 24;
				break;
			case 57:
				index = 45;
				break;
			case 58:
				index = 56;
				break;
			case 59:
				index = 61;
				break;
			case 60:
				index = 39;
				break;
			case 61:
				index = 47;
				break;
			case 62:
				index = 38;
				break;
			default:
				index = 25;
				break;
		}
		int offset = index;
		int[] shifts = new int[6];
		for (int round = 0; round < 6; round++) {
			int shift = (int) ((tag >>> (7 * (5 - round))) & 0x7FL) - offset;
			if (shift < 0) {
				shift = shift + 128;
			}
			shifts[round] = shift;
		}
		char[] chars = ((String) reference).toCharArray();
		for (int index2 = 0; index2 < chars.length; index2++) {
			int value = shifts[index2 % shifts.length];
			if (value == 0) {
				break;
			}
			chars[index2] = (char) (chars[index2] ^ value);
		}
		names[slot] = new String(chars);
		return slot;
	}

	private static Field resolveField(long tag) {
		int slot = decodeSlot(tag);
		Object reference = cache[slot];
		if (!(reference instanceof String)) {
			return (Field) reference;
		}
		String payload = names[slot];
		int mark0 = payload.indexOf(8);
		Class<?> ownerClass = resolveClass(Long.parseLong(payload.substring(0, mark0), 36));
		int mark1 = payload.indexOf(8, mark0 + 1);
		String fieldName = payload.substring(mark0 + 1, mark1);
		Class<?> fieldClass = resolveClass(Long.parseLong(payload.substring(mark1 + 1), 36));
		Class<?> current = ownerClass;
		while (true) {
			Field found = findField(current, fieldName, fieldClass);
			if (found != null) {
				cache[slot] = found;
				return found;
			}
			Class<?>[] interfaces = current.getInterfaces();
			if (interfaces != null) {
				for (int i = 0; i < interfaces.length; i++) {
					Field nested = findFieldInInterfaces(interfaces[i], fieldName, fieldClass);
					if (nested != null) {
						cache[slot] = nested;
						return nested;
					}
				}
			}
			if (current.getName().equals("java.lang.Object")) {
				break;
			}
			current = current.getSuperclass();
			if (current == null) {
				current = resolveClass(238599474490366L);
			}
		}
		StringBuffer sb = new StringBuffer();
		sb.append("NoSuchFieldException in ").append(ownerClass.getName()).append(' ').append(fieldClass.getName()).append(' ').append(fieldName);
		throw new RuntimeException(sb.toString());
	}

	private static Method resolveMethod(long tag) {
		int slot = decodeSlot(tag);
		Object reference = cache[slot];
		if (!(reference instanceof String)) {
			return (Method) reference;
		}
		String payload = names[slot];
		int mark0 = payload.indexOf(8);
		Class<?> ownerClass = resolveClass(Long.parseLong(payload.substring(0, mark0), 36));
		int mark1 = payload.indexOf(8, mark0 + 1);
		String methodName = payload.substring(mark0 + 1, mark1);
		int mark = -1;
		int search = mark1;
		do {
			mark++;
			search++;
			search = payload.indexOf(8, search);
		} while (search > -1);
		Class<?>[] parameterClasses = new Class[mark - 1];
		Class<?> returnClass = null;
		search = mark1 + 1;
		// The parameter classes come first, the last entry is the return class.
		for (int index = 0; index < mark; index++) {
			search = payload.indexOf(8, search);
			returnClass = resolveClass(Long.parseLong(payload.substring(mark1 + 1, search), 36));
			if (index < parameterClasses.length) {
				parameterClasses[index] = returnClass;
			}
			mark1 = search;
			search = mark1 + 1;
		}
		Class<?> current = ownerClass;
		while (true) {
			Method found = findMethod(current, methodName, returnClass, parameterClasses.length, parameterClasses);
			if (found != null) {
				cache[slot] = found;
				return found;
			}
			if (current.getName().equals("java.lang.Object")) {
				break;
			}
			current = current.getSuperclass();
			if (current == null) {
				resolveClass(238599474490366L);
				break;
			}
		}
		current = ownerClass;
		while (true) {
			Class<?>[] interfaces = current.getInterfaces();
			if (interfaces != null) {
				for (int i = 0; i < interfaces.length; i++) {
					Method nested = findMethodInInterfaces(interfaces[i], methodName, returnClass, parameterClasses.length, parameterClasses);
					if (nested != null) {
						cache[slot] = nested;
						return nested;
					}
				}
			}
			if (current.getName().equals("java.lang.Object")) {
				break;
			}
			current = current.getSuperclass();
			if (current == null) {
				current = resolveClass(238599474490366L);
			}
		}
		StringBuffer sb = new StringBuffer();
		sb.append("NoSuchMethodException in ").append(ownerClass.getName()).append(' ').append(returnClass.getName()).append(' ').append(methodName).append('(');
		for (int i = 0; i < parameterClasses.length; i++) {
			sb.append(parameterClasses[i].getName());
			if (i + 1 < parameterClasses.length) {
				sb.append(", ");
			}
		}
		sb.append(')');
		throw new RuntimeException(sb.toString());
	}

	private static void initTables() {
		cache[0] = "";
		cache[1] = Integer.TYPE;
		names[1] = "java/lang/Integer";
		cache[2] = "";
		cache[3] = "";
		cache[4] = "";
	}

	// The first character of the call-site name selects the kind of handle to look up.
	private static MethodHandle createHandle(MethodHandles.Lookup caller, MutableCallSite site, String type, MethodType methodType, long tag) {
		char kind = type.charAt(0);
		Field field = null;
		Method targetMethod = null;
		try {
			MethodHandle handle;
			if (kind != 0xF9 && kind != 'f' && kind != 'J' && kind != 'a') {
				targetMethod = resolveMethod(tag);
				Class<?> declaringClass = targetMethod.getDeclaringClass();
				String methodName = targetMethod.getName();
				MethodType signature = MethodType.methodType(targetMethod.getReturnType(), targetMethod.getParameterTypes());
				if (kind == 'u') {
					handle = caller.findVirtual(declaringClass, methodName, signature);
				} else if (kind == 'b') {
					handle = caller.findStatic(declaringClass, methodName, signature);
				} else {
					handle = caller.findSpecial(declaringClass, methodName, signature, declaringClass);
				}
			} else {
				field = resolveField(tag);
				Class<?> declaringClass = field.getDeclaringClass();
				String fieldName = field.getName();
				Class<?> fieldClass = field.getType();
				if (kind == 0xF9) {
					handle = caller.findGetter(declaringClass, fieldName, fieldClass);
				} else if (kind == 'f') {
					handle = caller.findSetter(declaringClass, fieldName, fieldClass);
				} else if (kind == 'J') {
					handle = caller.findStaticGetter(declaringClass, fieldName, fieldClass);
				} else {
					handle = caller.findStaticSetter(declaringClass, fieldName, fieldClass);
				}
			}
			return MethodHandles.dropArguments(handle, methodType.parameterCount() - 1, long.class);
		} catch (Exception error) {
			StringBuilder debug = new StringBuilder(error.getClass().getName());
			debug.append(" : ");
			debug.append(field != null ? field.toString() : (targetMethod != null ? targetMethod.toString() : " null "));
			debug.append(" : ");
			debug.append(error.toString());
			throw new RuntimeException(debug.toString());
		}
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
		throw (T) throwable;
	}

	private static Class<?> resolveClass(long tag) {
		int slot = decodeSlot(tag);
		Object reference = cache[slot];
		try {
			if (reference instanceof String) {
				Class<?> resolvedClass = Class.forName(names[slot]);
				cache[slot] = resolvedClass;
				return resolvedClass;
			}
		} catch (Exception error) {
			throw new RuntimeException(error.toString());
		}
		return (Class<?>) reference;
	}

	private static String stringSite(int slot, long tag) {
		CallLinkage cached = CallLinkage.cells.get(0);
		if (cached == null) {
			try {
				MethodHandle bootstrap = bootstrapHandle();
				Object built = CallLinkage.site(bootstrap, MethodHandles.lookup(), "", stringSiteType());
				cached = CallLinkage.keep(0, built, null);
			} catch (LinkageError failure) {
				cached = CallLinkage.keep(0, null, failure);
			}
		}
		try {
			MethodHandle target = ((CallSite) cached.get()).getTarget();
			return (String) target.invokeExact(slot, tag);
		} catch (Throwable thrown) {
			throw CallLinkage.pass(thrown);
		}
	}

	private static MethodHandle bootstrapHandle() {
		CallLinkage cached = CallLinkage.cells.get(1);
		if (cached == null) {
			try {
				Class<?> owner;
				MethodHandles.Lookup root;
				owner = CallSiteLinker31.class;
				root = MethodHandles.lookup();
				cached = CallLinkage.keep(1, root.findStatic(owner, "", bootstrapType()), null);
			} catch (ReflectiveOperationException failure) {
				cached = CallLinkage.keep(1, null, CallLinkage.failure(failure));
			} catch (LinkageError failure) {
				cached = CallLinkage.keep(1, null, failure);
			}
		}
		return (MethodHandle) cached.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] parameters;
		parameters = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType stringSiteType() {
		Class<?>[] parameters;
		parameters = new Class<?>[] { int.class, long.class };
		return MethodType.methodType(String.class, parameters);
	}

	private static MethodHandle bootstrapInvokerHandle() {
		CallLinkage cached = CallLinkage.cells.get(2);
		if (cached == null) {
			try {
				Class<?> owner;
				MethodHandles.Lookup root;
				owner = CallSiteLinker31.class;
				root = MethodHandles.lookup();
				cached = CallLinkage.keep(2, root.findStatic(owner, "", invokerType()), null);
			} catch (ReflectiveOperationException failure) {
				cached = CallLinkage.keep(2, null, CallLinkage.failure(failure));
			} catch (LinkageError failure) {
				cached = CallLinkage.keep(2, null, failure);
			}
		}
		return (MethodHandle) cached.get();
	}

	private static MethodType invokerType() {
		Class<?>[] parameters;
		parameters = new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
		return MethodType.methodType(Object.class, parameters);
	}

	private static CallSite makeCallSite(MethodHandles.Lookup caller, String name, MethodType type) {
		MutableCallSite site = new MutableCallSite(type);
		MethodHandle bootstrap;
		try {
			bootstrap = bootstrapInvokerHandle().asCollector(Object[].class, type.parameterCount());
			bootstrap = MethodHandles.insertArguments(bootstrap, 0, caller, site, name, type);
			bootstrap = MethodHandles.explicitCastArguments(bootstrap, type);
			site.setTarget(bootstrap);
			return site;
		} catch (Exception exception) {
			StringBuilder failure = new StringBuilder();
			failure.append("");
			failure.append(" : ").append(name);
			failure.append(" : ").append(type.toString());
			throw new RuntimeException(failure.toString(), exception);
		}
	}

	private static final class CallLinkage {
		static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(3);
		final Object value;
		final LinkageError error;

		CallLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallLinkage keep(int slot, Object value, LinkageError error) {
			CallLinkage candidate = new CallLinkage(value, error);
			cells.compareAndSet(slot, null, candidate);
			return cells.get(slot);
		}

		Object get() {
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}

		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object raw = bootstrap.invokeWithArguments(args);
				if (!(raw instanceof CallSite)) {
					throw new ClassCastException();
				}
				CallSite site = (CallSite) raw;
				Object expected = args[2];
				if (!site.getTarget().type().equals(expected)) {
					throw new WrongMethodTypeException();
				}
				return site;
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				MethodType type = bootstrap.type();
				if (type.parameterCount() < 2 || type.parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static LinkageError failure(ReflectiveOperationException exception) {
			if (exception.getCause() instanceof LinkageError) {
				return (LinkageError) exception.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
			if (exception instanceof IllegalAccessException) {
				error = new IllegalAccessError(exception.getMessage());
			}
			if (exception instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(exception.getMessage());
			}
			if (exception instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(exception.getMessage());
			}
			error.initCause(exception.getCause() == null ? exception : exception.getCause());
			return error;
		}

		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}
