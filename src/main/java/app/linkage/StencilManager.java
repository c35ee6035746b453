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
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.EXTFramebufferObject;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public final class StencilManager {
	private static final String[] lookupNames = new String[5];

	static {
		cache = new Object[5];
		initTables();
		INSTANCE = new StencilManager();
	}

	public int getMaxValue() {
		return (int) (Math.pow(2, getStencilBits()) - 1);
	}

	public void beginStencil(final boolean invert) {
		apply(
				new StencilState(
						this,
						inverted ? GL11.GL_ALWAYS : GL11.GL_NEVER,
						invert ? level : level - 1,
						getMaxValue(),
						GL11.GL_REPLACE,
						GL11.GL_REPLACE,
						GL11.GL_REPLACE));
	}

	private static java.lang.reflect.Field resolveField(long descriptor) {
		int slot = decodeIndex(descriptor);
		Object cached = cache[slot];
		if (!(cached instanceof String)) {
			return (java.lang.reflect.Field) cached;
		}
		String spec = lookupNames[slot];
		int p1 = spec.indexOf('\b');
		Class<?> owner = resolveClass(Long.parseLong(spec.substring(0, p1), 36));
		int p2 = spec.indexOf('\b', p1 + 1);
		String fieldName = spec.substring(p1 + 1, p2);
		Class<?> fieldType = resolveClass(Long.parseLong(spec.substring(p2 + 1), 36));
		java.lang.reflect.Field field = null;
		Class<?> owner2 = owner;
		do {
			field = findDeclaredField(owner2, fieldName, fieldType);
			if (field != null) {
				cache[slot] = field;
				return field;
			}
			Class<?>[] ifaces = owner2.getInterfaces();
			if (ifaces != null) {
				for (int j = 0; j < ifaces.length; ++j) {
					java.lang.reflect.Field f = findFieldRecursive(ifaces[j], fieldName, fieldType);
					if (f != null) {
						cache[slot] = f;
						return f;
					}
				}
			}
			if (owner2.getName().equals("java.lang.Object")) {
				owner2 = null;
			} else {
				owner2 = owner2.getSuperclass();
				if (owner2 == null) {
					owner2 = resolveClass(261680435713308L);
				}
			}
		} while (owner2 != null);
		StringBuffer msg = new StringBuffer();
		msg.append("NoSuchFieldException in ").append(owner.getName()).append(' ')
				.append(fieldType.getName()).append(' ').append(fieldName);
		throw new RuntimeException(msg.toString());
	}

	private static Object invokeBootstrap(
			MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType type,
			Object[] args) {
		try {
			MethodHandle target = resolveHandle(
					caller, site, name, type, ((Long) args[args.length - 1]).longValue());
			site.setTarget(MethodHandles.explicitCastArguments(target, type));
			Object result = target.asSpreader(Object[].class, args.length).invoke(args);
			return result;
		} catch (Throwable t) {
			throw rethrowChecked(t);
		}
	}

	private static Method findDeclaredMethod(
			Class<?> owner, String name, Class<?> returnType, int paramCount, Class<?>[] paramTypes) {
		for (Method m : owner.getDeclaredMethods()) {
			if (!m.getName().equals(name) || m.getReturnType() != returnType) {
				continue;
			}
			Class<?>[] params = m.getParameterTypes();
			if (params.length != paramCount) {
				continue;
			}
			boolean match = true;
			for (int i = 0; i < paramCount; ++i) {
				if (params[i] != paramTypes[i]) {
					match = false;
					break;
				}
			}
			if (match) {
				return m;
			}
		}
		return null;
	}

	// Decodes the cached entry of the slot named by the descriptor and stores the result in lookupNames.
	private static int decodeIndex(long descriptor) {
		int slot = (int) (descriptor >>> 46);
		if (lookupNames[slot] != null) {
			return slot;
		}
		Object cached = cache[slot];
		if (!(cached instanceof String)) {
			return slot;
		}
		int seed;
		switch ((int) ((descriptor >>> 42) & 63L)) {
		case 0:
			seed = 30;
			break;
		case 1:
			seed = 16;
			break;
		case 2:
			seed = 59;
			break;
		case 3:
			seed = 28;
			break;
		case 4:
			seed = 50;
			break;
		case 5:
			seed = 58;
			break;
		case 6:
			seed = 46;
			break;
		case 7:
			seed = 14;
			break;
		case 8:
			seed = 45;
			break;
		case 9:
			seed = 34;
			break;
		case 10:
			seed = 24;
			break;
		case 11:
			seed = 37;
			break;
		case 12:
			seed = 6;
			break;
		case 13:
			seed = 19;
			break;
		case 14:
			seed = 5;
			break;
		case 15:
			seed = 12;
			break;
		case 16:
			seed = 2;
			break;
		case 17:
			seed = 9;
			break;
		case 18:
			seed = 17;
			break;
		case 19:
			seed = 42;
			break;
		case 20:
			seed = 8;
			break;
		case 21:
			seed = 23;
			break;
		case 22:
			seed = 54;
			break;
		case 23:
			seed = 11;
			break;
		case 24:
			seed = 33;
			break;
		case 25:
			seed = 61;
			break;
		case 26:
			seed = 48;
			break;
		case 27:
			seed = 63;
			break;
		case 28:
			seed = 15;
			break;
		case 29:
			seed = 26;
			break;
		case 30:
			seed = 62;
			break;
		case 31:
			seed = 60;
			break;
		case 32:
			seed = 41;
			break;
		case 33:
			seed = 55;
			break;
		case 34:
			seed = 21;
			break;
		case 35:
			seed = 25;
			break;
		case 36:
			seed = 47;
			break;
		case 37:
			seed = 36;
			break;
		case 38:
			seed = 38;
			break;
		case 39:
			seed = 27;
			break;
		case 40:
			seed = 52;
			break;
		case 41:
			seed = 1;
			break;
		case 42:
			seed = 20;
			break;
		case 43:
			seed = 3;
			break;
		case 44:
			seed = 40;
			break;
		case 45:
			seed = 18;
			break;
		case 46:
			seed = 13;
			break;
		case 47:
			seed = 7;
			break;
		case 48:
			seed = 32;
			break;
		case 49:
			seed = 39;
			break;
		case 50:
			seed = 22;
			break;
		case 51:
			seed = 0;
			break;
		case 52:
			seed = 53;
			break;
		case 53:
			seed = 44;
			break;
		case 54:
			seed = 57;
			break;
		case 55:
			seed = 10;
			break;
		case 56:
			seed = 51;
			break;
		case 57:
			seed = 4;
			break;
		case 58:
			seed = 29;
			break;
		case 59:
			seed = 56;
			break;
		case 60:
			seed = 35;
			break;
		case 61:
			seed = 43;
			break;
		case 62:
			seed = 49;
			break;
		default:
			seed = 31;
		}
		int[] key = new int[6];
		for (int i = 0; i < 6; i++) {
			int k = (int) ((descriptor >>> (7 * (5 - i))) & 0x7FL) - seed;
			if (k < 0) {
				k += 128;
			}
			key[i] = k;
		}
		char[] data = ((String) cached).toCharArray();
		for (int i = 0; i < data.length; i++) {
			int k = key[i % key.length];
			if (k == 0) {
				break;
			}
			data[i] ^= k;
		}
		lookupNames[slot] = new String(data);
		return slot;
	}

	public static void flushStencil() {
		final CounterAccessor counter = Settings.getCounterAccessor();
		if(!counter.isEnabled()) return;
		final int device = counter.getCounter();
		if(device > -1) {
			attachStencilBuffer(counter);
			counter.setCount(-1);
		}
	}

	// The first character of the name selects the kind of handle: field access or method call.
	private static MethodHandle resolveHandle(
			MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType type,
			long descriptor) {
		int kind = name.charAt(0);
		Field field = null;
		Method method = null;
		try {
			MethodHandle resolved;
			if (kind == 113 || kind == 202 || kind == 72 || kind == 117) {
				field = resolveField(descriptor);
				Class<?> owner = field.getDeclaringClass();
				String fName = field.getName();
				Class<?> fType = field.getType();
				if (kind == 113) {
					resolved = caller.findGetter(owner, fName, fType);
				} else if (kind == 202) {
					resolved = caller.findSetter(owner, fName, fType);
				} else if (kind == 72) {
					resolved = caller.findStaticGetter(owner, fName, fType);
				} else {
					resolved = caller.findStaticSetter(owner, fName, fType);
				}
			} else {
				method = resolveMethod(descriptor);
				Class<?> owner = method.getDeclaringClass();
				String mName = method.getName();
				Class<?> ret = method.getReturnType();
				Class<?>[] ps = method.getParameterTypes();
				MethodType mt = MethodType.methodType(ret, ps);
				if (kind == 221) {
					resolved = caller.findVirtual(owner, mName, mt);
				} else if (kind == 243) {
					resolved = caller.findStatic(owner, mName, mt);
				} else {
					resolved = caller.findSpecial(owner, mName, mt, owner);
				}
			}
			return MethodHandles.dropArguments(resolved, type.parameterCount() - 1, long.class);
		} catch (Exception e) {
			StringBuilder sb = new StringBuilder();
			sb.append(e.getClass().getName()).append(" : ")
					.append(field != null ? field.toString()
							: method != null ? method.toString() : " null ")
					.append(" : ").append(e.toString());
			throw new RuntimeException(sb.toString());
		}
	}

	private static CallSite bootstrapCallSite(MethodHandles.Lookup caller, String name, MethodType type) {
		MutableCallSite site = new MutableCallSite(type);
		try {
			MethodHandle handle = MethodHandles.insertArguments(
					resolveBootstrap().asCollector(Object[].class, type.parameterCount()),
					0, caller, site, name, type);
			site.setTarget(MethodHandles.explicitCastArguments(handle, type));
		} catch (Exception e) {
			StringBuilder sb = new StringBuilder();
			sb.append("").append(" : ").append(name).append(" : ").append(type.toString());
			throw new RuntimeException(sb.toString(), e);
		}
		return site;
	}

	private static Class resolveClass(long descriptor) {
		Class<?> holder = null;
		int slot = decodeIndex(descriptor);
		Object cached = cache[slot];
		try {
			if (cached instanceof String) {
				holder = Class.forName(lookupNames[slot]);
				cache[slot] = holder;
				return holder;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		holder = (Class<?>) cached;
		return holder;
	}

	private final HashMap<Integer, StencilState> states;
	private int level;
	private boolean inverted;

	private static final StencilManager INSTANCE;
	
	public static StencilManager getInstance() {
		return INSTANCE;
	}    

	public static void attachStencilBuffer(CounterAccessor counter) {
		EXTFramebufferObject.glDeleteRenderbuffersEXT(counter.getCounter());
		final int stencilId = EXTFramebufferObject.glGenRenderbuffersEXT();
		EXTFramebufferObject.glBindRenderbufferEXT(EXTFramebufferObject.GL_RENDERBUFFER_EXT, stencilId);
		EXTFramebufferObject.glRenderbufferStorageEXT(EXTFramebufferObject.GL_RENDERBUFFER_EXT, GL30.GL_DEPTH_STENCIL, Settings.getWidth(), Settings.getHeight());
		EXTFramebufferObject.glFramebufferRenderbufferEXT(EXTFramebufferObject.GL_FRAMEBUFFER_EXT, EXTFramebufferObject.GL_STENCIL_ATTACHMENT_EXT, EXTFramebufferObject.GL_RENDERBUFFER_EXT, stencilId);
		EXTFramebufferObject.glFramebufferRenderbufferEXT(EXTFramebufferObject.GL_FRAMEBUFFER_EXT, EXTFramebufferObject.GL_DEPTH_ATTACHMENT_EXT, EXTFramebufferObject.GL_RENDERBUFFER_EXT, stencilId);
	}

	public void setFunctionKeep() {
		apply(
				new StencilState(
						this,
						inverted ? GL11.GL_ALWAYS : GL11.GL_NEVER,
						level,
						getMaxValue(),
						GL11.GL_REPLACE,
						GL11.GL_KEEP,
						GL11.GL_KEEP));
	}

	public void setNotEqualFunc() {
		apply(
				new StencilState(
						this,
						GL11.GL_NOTEQUAL,
						level,
						getMaxValue(),
						GL11.GL_KEEP,
						GL11.GL_KEEP,
						GL11.GL_KEEP));
	}

	public void apply(final StencilState sc) {
		sc.apply();
		states.put(Integer.valueOf(level), sc);
	}

	public void pop() {
		if (level == 1) {
			System.out.println(lookupString(8171, 329131023369538L));
			return;
		}
		level--;
		if (level == 1) {
			GL11.glDisable(GL11.GL_STENCIL_TEST);
			return;
		}
		final StencilState removed = states.remove(Integer.valueOf(level));
		if (removed != null) {
			removed.apply();
		}
	}

	private static java.lang.reflect.Method findMethodRecursive(
			Class<?> owner, String name, Class<?> returnType, int paramCount, Class<?>[] paramTypes) {
		java.lang.reflect.Method m = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);
		if (m != null) {
			return m;
		}
		Class<?>[] ifaces = owner.getInterfaces();
		if (ifaces != null) {
			for (int i = 0; i < ifaces.length; ++i) {
				java.lang.reflect.Method res = findMethodRecursive(
						ifaces[i], name, returnType, paramCount, paramTypes);
				if (res != null) {
					return res;
				}
			}
		}
		return null;
	}

	public void setEqualFunc() {
		apply(
				new StencilState(
						this,
						GL11.GL_EQUAL,
						level,
						getMaxValue(),
						GL11.GL_KEEP,
						GL11.GL_KEEP,
						GL11.GL_KEEP));
	}

	public int getStencilBits() {
		return GL11.glGetInteger(GL11.GL_STENCIL_BITS);
	}

	public int getLevel() {
		return level;
	}

	public void push() {
		if (level == 1) {
			GL11.glClearStencil(0);
			GL11.glClear(GL11.GL_STENCIL_BUFFER_BIT);
		}
		GL11.glEnable(GL11.GL_STENCIL_TEST);
		level++;
		if (level > getMaxValue()) {
			System.out.println(lookupStringAlt(8170, 329131023369538L));
			level = 1;
		}
	}

	public void setInverted(final boolean i) {
		inverted = i;
	}

	private static Method resolveMethod(long descriptor) {
		int slot = decodeIndex(descriptor);
		Object cached = cache[slot];
		if (!(cached instanceof String)) {
			return (Method) cached;
		}
		String spec = lookupNames[slot];
		int p1 = spec.indexOf('\b');
		Class<?> owner = resolveClass(Long.parseLong(spec.substring(0, p1), 36));
		int p2 = spec.indexOf('\b', p1 + 1);
		String methodName = spec.substring(p1 + 1, p2);
		int paramCount = -1;
		int scan = p2;
		do {
			++paramCount;
			++scan;
		} while ((scan = spec.indexOf('\b', scan)) > -1);
		--paramCount;
		Class<?> returnType = null;
		Class<?>[] paramTypes = new Class[paramCount];
		int pLeft = p2 + 1;
		for (int i = 0; i < paramCount + 1; ++i) {
			int pRight = spec.indexOf('\b', pLeft);
			returnType = resolveClass(Long.parseLong(spec.substring(pLeft, pRight), 36));
			if (i < paramCount) {
				paramTypes[i] = returnType;
			}
			pLeft = pRight + 1;
		}
		Class<?> owner2 = owner;
		java.lang.reflect.Method method = null;
		do {
			method = findDeclaredMethod(owner2, methodName, returnType, paramCount, paramTypes);
			if (method != null) {
				cache[slot] = method;
				return method;
			}
			if (owner2.getName().equals("java.lang.Object")) {
				break;
			}
			owner2 = owner2.getSuperclass();
			if (owner2 == null) {
				resolveClass(261680435713308L);
				break;
			}
		} while (owner2 != null);
		owner2 = owner;
		do {
			Class<?>[] ifaces = owner2.getInterfaces();
			if (ifaces != null) {
				for (int j = 0; j < ifaces.length; ++j) {
					java.lang.reflect.Method f = findMethodRecursive(
							ifaces[j], methodName, returnType, paramCount, paramTypes);
					if (f != null) {
						cache[slot] = f;
						return f;
					}
				}
			}
			if (owner2.getName().equals("java.lang.Object")) {
				owner2 = null;
			} else {
				owner2 = owner2.getSuperclass();
				if (owner2 == null) {
					owner2 = resolveClass(261680435713308L);
				}
			}
		} while (owner2 != null);
		StringBuffer msg2 = new StringBuffer();
		msg2.append("NoSuchMethodException in ").append(owner.getName()).append(' ')
				.append(returnType.getName()).append(' ').append(methodName).append('(');
		for (int k = 0; k < paramCount; ++k) {
			msg2.append(paramTypes[k].getName());
			if (k + 1 < paramCount) {
				msg2.append(", ");
			}
		}
		msg2.append(')');
		throw new RuntimeException(msg2.toString());
	}

	private static java.lang.reflect.Field findFieldRecursive(
			Class<?> owner, String name, Class<?> fieldType) {
		java.lang.reflect.Field f = findDeclaredField(owner, name, fieldType);
		if (f != null) {
			return f;
		}
		Class<?>[] ifaces = owner.getInterfaces();
		if (ifaces != null) {
			for (int i = 0; i < ifaces.length; ++i) {
				java.lang.reflect.Field res = findFieldRecursive(ifaces[i], name, fieldType);
				if (res != null) {
					return res;
				}
			}
		}
		return null;
	}
	
	public void drawRect(double x, double y, double x1, double y1)
	{
		GL11.glBegin(GL11.GL_QUADS);
		GL11.glVertex2d(x, y1);
		GL11.glVertex2d(x1, y1);
		GL11.glVertex2d(x1, y);
		GL11.glVertex2d(x, y);
		GL11.glEnd();
	}
	
	public StencilManager() {
		level = 1;
		states = new HashMap<>();
	}
	
	public StencilState getCurrentFunc() {
		return states.get(Integer.valueOf(level));
	}

	private static final Object[] cache;

	private static void initTables() {
		cache[0] = "";
		cache[1] = Integer.TYPE;
		lookupNames[1] = "java/lang/Integer";
		cache[2] = "";
		cache[3] = "";
		cache[4] = "";
	}

	private static RenderException wrapException(final RenderException exception) {
		return exception;
	}

	public void reset() {
		GL11.glClearStencil(0);
		GL11.glClear(GL11.GL_STENCIL_BUFFER_BIT);
		states.clear();
		level = 1;
	}

	private static java.lang.reflect.Field findDeclaredField(
			Class<?> owner, String name, Class<?> fieldType) {
		for (java.lang.reflect.Field f : owner.getDeclaredFields()) {
			if (f.getName().equals(name) && f.getType() == fieldType) {
				return f;
			}
		}
		return null;
	}

	public void drawCircle(double x, double y, double r)
	{
		GL11.glBegin(GL11.GL_TRIANGLE_FAN);
		for (int ii = 0; ii <= 360; ii++)
		{
			double theta = 2.0f * Math.PI * ii / 360;
			double x1 = r * Math.sin(theta);
			double y1 = r * Math.cos(theta);
			GL11.glVertex2d(x + x1, y + y1);
		}
		GL11.glEnd();
	}

	private static <T extends Throwable> RuntimeException rethrowChecked(Throwable t) throws T {
		throw (T) t;
	}

	private static MethodHandle resolveBootstrap() {
		CallLinkage linked = CallLinkage.cells.get(0);
		if (linked == null) {
			try {
				linked = CallLinkage.keep(
						0,
						MethodHandles.lookup().findStatic(
								StencilManager.class, "",
								bootstrapMethodType()),
						null);
			} catch (ReflectiveOperationException init) {
				linked = CallLinkage.keep(0, null, CallLinkage.failure(init));
			} catch (LinkageError init) {
				linked = CallLinkage.keep(0, null, init);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapMethodType() {
		Class<?>[] params = new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class,
				String.class, MethodType.class, Object[].class };
		return MethodType.methodType(Object.class, params);
	}

	private static String lookupString(int index, long offset) {
		CallLinkage linked = CallLinkage.cells.get(1);
		if (linked == null) {
			try {
				linked = CallLinkage.keep(
						1,
						CallLinkage.site(
								findSiteBootstrap(), MethodHandles.lookup(),
								"", stringCallType()),
						null);
			} catch (LinkageError init) {
				linked = CallLinkage.keep(1, null, init);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(
					index, offset);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	private static MethodHandle findSiteBootstrap() {
		CallLinkage linked = CallLinkage.cells.get(2);
		if (linked == null) {
			try {
				linked = CallLinkage.keep(
						2,
						MethodHandles.lookup().findStatic(
								StencilManager.class, "",
								siteBootstrapType()),
						null);
			} catch (ReflectiveOperationException init) {
				linked = CallLinkage.keep(2, null, CallLinkage.failure(init));
			} catch (LinkageError init) {
				linked = CallLinkage.keep(2, null, init);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType siteBootstrapType() {
		Class<?>[] params = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(CallSite.class, params);
	}

	private static MethodType stringCallType() {
		Class<?>[] params = new Class<?>[] { int.class, long.class };
		return MethodType.methodType(String.class, params);
	}

	private static String lookupStringAlt(int index, long offset) {
		CallLinkage linked = CallLinkage.cells.get(3);
		if (linked == null) {
			try {
				linked = CallLinkage.keep(
						3,
						CallLinkage.site(
								findSiteBootstrap(), MethodHandles.lookup(),
								"", stringCallType()),
						null);
			} catch (LinkageError init) {
				linked = CallLinkage.keep(3, null, init);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(
					index, offset);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	private static final class CallLinkage {
		static final AtomicReferenceArray<CallLinkage> cells =
				new AtomicReferenceArray<CallLinkage>(4);

		final Object value;
		final LinkageError error;

		CallLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallLinkage keep(int slot, Object value, LinkageError error) {
			cells.compareAndSet(slot, null, new CallLinkage(value, error));
			return cells.get(slot);
		}

		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object out = bootstrap.invokeWithArguments(args);
				if (!(out instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) out).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return out;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) args[2])
						.invoke(bootstrap.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static LinkageError failure(ReflectiveOperationException cause) {
			if (cause.getCause() instanceof LinkageError) {
				return (LinkageError) cause.getCause();
			}
			LinkageError result = new IncompatibleClassChangeError(cause.getMessage());
			if (cause instanceof IllegalAccessException) {
				result = new IllegalAccessError(cause.getMessage());
			} else if (cause instanceof NoSuchMethodException) {
				result = new NoSuchMethodError(cause.getMessage());
			} else if (cause instanceof NoSuchFieldException) {
				result = new NoSuchFieldError(cause.getMessage());
			}
			result.initCause(cause.getCause() == null ? cause : cause.getCause());
			return result;
		}

		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
	}
}
