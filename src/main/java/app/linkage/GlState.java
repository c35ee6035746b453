/*
 * Applies fixed-function GL state changes by sending each one either straight to LWJGL's GL11 or
 * to the GlCommands state manager held by Game, depending on isCompatible, whose answer is
 * computed once and cached in compatCache. Blend toggling and texture binding test Config3's
 * cached value directly instead. A second layer links members reflectively: decodeIndex
 * XOR-decodes a String slot of constants into classNames using a key packed into a long, and
 * resolveClass, resolveMethod and resolveField turn that text into Class, Method or Field objects
 * cached back into constants. bootstrap, bootstrapInvoke and createHandle use those resolutions to
 * relink a MutableCallSite on its first call, and CallSiteLinkage keeps lazily created, set-once
 * handles in shared atomic cells.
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
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GL11;

/**
 * The single constructor only forwards its value to LinkFlags; everything else here is static.
 */
public class GlState extends LinkFlags {
	/**
	 * Slot table shared by the resolvers: a slot holding a String is still unresolved, and it is
	 * overwritten in place by its Class, Method or Field once resolved. Every index decoded from
	 * an info value must be below 5.
	 */
	private static final Object[] constants = new Object[5];
	/**
	 * Null means isCompatible has not run yet; after its first run it holds that answer for the
	 * rest of the process.
	 */
	private static Boolean compatCache;
	/**
	 * Decoded text per slot; a non-null entry tells decodeIndex that slot is already decoded, so
	 * decoding runs at most once per slot.
	 */
	private static final String[] classNames = new String[5];

	public GlState(Object value) {
		super(value);
	}

	static {
		// Must run before any resolver reads the tables, which is why it sits in the static
		// initializer.
		initTables();
		compatCache = null;
	}

	public static void disableDepthTest() {
		try {

			// In compatible mode the GL call goes out directly; otherwise the change is delegated
			// to the state manager so that it owns the state.
			if (isCompatible()) {
				GL11.glDisable(GL11.GL_DEPTH_TEST);
			} else {
				GlCommands.callDisableDepthTest(Game.getInstance().stateManager);
			}

		} catch (IllegalArgumentException t) {
			// unwrap returns its argument, so the same IllegalArgumentException propagates with
			// its original stack.
			throw unwrap(t);
		}

	}

	/**
	 * Searches the class's own declared methods first, then recurses depth-first into each
	 * superinterface in getInterfaces order, returning the first match or null. Superclasses are
	 * not walked here; resolveMethod does that itself.
	 */
	private static Method findMethod(Class type, String name, Class ret, int paramCount, Class[] params) {
		Method method = findDeclaredMethod(type, name, ret, paramCount, params);

		if (method != null) {
			return method;		}
		Class[] interfaces1 = type.getInterfaces();
		if (interfaces1 != null) {

			for (int i = 0; i < interfaces1.length; i++) {
				Method found = findMethod(interfaces1[i], name, ret, paramCount, params);

				if (found != null) {
					return found;				}
			}
		}
		return null;
	}

	public static void disableTexture2D() {
		try {

			if (isCompatible()) {
				GL11.glDisable(GL11.GL_TEXTURE_2D);
			} else {
				GlCommands.callUnbindTexture(Game.getInstance().stateManager);
			}

		} catch (IllegalArgumentException t) {
			throw unwrap(t);
		}

	}

	public static void enableCullFace() {
		try {

			if (isCompatible()) {
				GL11.glEnable(GL11.GL_CULL_FACE);
			} else {
				GlCommands.callEnableCullFace(Game.getInstance().stateManager);
			}

		} catch (IllegalArgumentException t) {
			throw unwrap(t);
		}

	}

	/**
	 * Always queries GL directly, with no compatibility check, so it reflects whatever texture is
	 * bound on the GL side.
	 */
	public static int getBoundTexture() {
		return GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
	}

	public static void setTextureUnit(int unit) {
		try {

			// In compatible mode this is a no-op; only the state-manager path tracks the active
			// unit.
			if (isCompatible()) {
				return;
			}

			GlCommands.callSetActiveTexture(Game.getInstance().stateManager, unit);

		} catch (IllegalArgumentException t) {
			throw unwrap(t);
		}

	}

	/**
	 * Slot 1 holds the primitive int class from the start, so resolveClass returns it without
	 * calling Class.forName, and its preset classNames entry makes decodeIndex return early for
	 * it.
	 */
	private static void initTables() {
		constants[0] = "";
		constants[1] = Integer.TYPE;
		classNames[1] = "java/lang/Integer";
		constants[2] = "";
		constants[3] = "";
		constants[4] = "";
	}

	/**
	 * Decodes the slot, and if it still holds a String, loads the class named by the decoded text
	 * and caches the Class in the slot. Later calls return the cached object. A slot already
	 * holding a Method or Field would fail the cast below.
	 */
	private static Class resolveClass(long info) {
	int index = decodeIndex(info);
	Object value = constants[index];
		try {
			if (value instanceof String) {
			Class type = Class.forName(classNames[index]);
			constants[index] = type;
				return type;			}
		} catch (Exception cause) {
			// Only the cause's toString is kept; its stack trace is not attached to the new
			// exception.
			throw new RuntimeException(cause.toString());
		}
	Class type1 = (Class) value;
		return type1;
	}

	/**
	 * Decision order: a Config3 value of 13 gives true; otherwise Constants.useDirectGl() false
	 * gives false; otherwise true. So false only when Config3 is not 13 and direct GL is off.
	 * Whatever is computed first is reused by every later call.
	 */
	public static boolean isCompatible() {
		try {
			if (compatCache != null) {
				return compatCache.booleanValue();			}

			if (Config3.getCachedValue() == 13) {
			boolean init = true;					compatCache = init ? Boolean.TRUE : Boolean.FALSE;
				return init;			}

			if (!Constants.useDirectGl()) {
			boolean init = false;					compatCache = init ? Boolean.TRUE : Boolean.FALSE;
				return init;			}

		boolean init = true;
			compatCache = init ? Boolean.TRUE : Boolean.FALSE;
			return init;
		} catch (IllegalArgumentException cause) {
			throw unwrap(cause);
		}
	}

	public static void setFogDensity(float density) {
		try {

			if (isCompatible()) {
				GL11.glFogf(GL11.GL_FOG_DENSITY, density);
			} else {
				GlCommands.callSetPointSize(Game.getInstance().stateManager, density);
			}

		} catch (IllegalArgumentException t) {
			throw unwrap(t);
		}

	}

	// Decodes the table entry addressed by the upper bits of info once and caches the result.
	private static int decodeIndex(long info) {
	// The unsigned shift keeps the top 18 bits (46 to 63) as the slot index; for example info = 3L
	// << 46 addresses slot 3.
	int index = (int) (info >>> 46);
		if (classNames[index] != null) {
			return index;		}

	Object value = constants[index];
		// Slots already resolved, such as slot 1 which starts as a Class, need no decoding.
		if (!(value instanceof String)) {
			return index;
		}
	String encoded = (String) constants[index];
		int shift;
		// Bits 42 to 47 select a subtraction amount from this fixed table, and any selector value
		// not listed falls to 50. These selector bits overlap the two lowest index bits.
		switch ((int) (info >>> 42 & 63L)) {
			case 44:
				shift = 18;
				break;
			case 51:
				shift = 36;
				break;
			case 19:
				shift = 30;
				break;
			case 50:
				shift = 16;
				break;
			case 30:
				shift = 6;
				break;
			case 1:
				shift = 49;
				break;
			case 53:
				shift = 19;
				break;
			case 36:
				shift = 48;
				break;
			case 0:
				shift = 29;
				break;
			case 59:
				shift = 60;
				break;
			case 49:
				shift = 39;
				break;
			case 37:
				shift = 10;
				break;
			case 17:
				shift = 25;
				break;
			case 9:
				shift = 43;
				break;
			case 43:
				shift = 3;
				break;
			case 33:
				shift = 35;
				break;
			case 60:
				shift = 26;
				break;
			case 7:
				shift = 57;
				break;
			case 35:
				shift = 33;
				break;
			case 4:
				shift = 7;
				break;
			case 42:
				shift = 20;
				break;
			case 26:
				shift = 46;
				break;
			case 20:
				shift = 23;
				break;
			case 2:
				shift = 1;
				break;
			case 52:
				shift = 13;
				break;
			case 61:
				shift = 52;
				break;
			case 6:
				shift = 27;
				break;
			case 14:
				shift = 21;
				break;
			case 5:
				shift = 45;
				break;
			case 22:
				shift = 28;
				break;
			case 40:
				shift = 38;
				break;
			case 23:
				shift = 37;
				break;
			case 46:
				shift = 24;
				break;
			case 48:
				shift = 61;
				break;
			case 13:
				shift = 59;
				break;
			case 10:
				shift = 14;
				break;
			case 21:
				shift = 0;
				break;
			case 55:
				shift = 53;
				break;
			case 58:
				shift = 12;
				break;
			case 8:
				shift = 47;
				break;
			case 27:
				shift = 15;
				break;
			case 47:
				shift = 32;
				break;
			case 34:
				shift = 51;
				break;
			case 38:
				shift = 8;
				break;
			case 11:
				shift = 54;
				break;
			case 3:
				shift = 55;
				break;
			case 29:
				shift = 2;
				break;
			case 39:
				shift = 56;
				break;
			case 31:
				shift = 17;
				break;
			case 24:
				shift = 42;
				break;
			case 54:
				shift = 5;
				break;
			case 15:
				shift = 63;
				break;
			case 56:
				shift = 41;
				break;
			case 12:
				shift = 11;
				break;
			case 32:
				shift = 62;
				break;
			case 25:
				shift = 31;
				break;
			case 45:
				shift = 34;
				break;
			case 41:
				shift = 4;
				break;
			case 28:
				shift = 58;
				break;
			case 57:
				shift = 44;
				break;
			case 18:
				shift = 22;
				break;
			case 16:
				shift = 9;
				break;
			case 62:
				shift = 40;
				break;
			default:
				shift = 50;
				break;
		}
	// Bits 0 to 41 hold six 7-bit key fields, read high field first: i = 0 takes bits 35 to 41 and
	// i = 5 takes bits 0 to 6. Each field is reduced by the selected amount modulo 128; for
	// example field 10 with amount 50 gives -40, then 88. Because a field is at most 127 and the
	// amount at most 63, one addition of 128 always brings the result into 0 to 127.
	int keys = shift;
	int[] keyBytes = new int[6];
		for (int i = 0; i < 6; i++) {
	int key = (int) (info >>> 7 * (5 - i) & 127L) - keys;
			if (key < 0) {
				key += 128;			}
			keyBytes[i] = key;
		}

	// Characters are XORed with the six keys in turn, so character 6 reuses key 0. The first zero
	// key ends the loop and leaves every later character as it was, even where a later key is
	// nonzero.
	char[] output = encoded.toCharArray();
		int i = 0;
		for (; i < output.length; i++) {
	int key = keyBytes[i % keyBytes.length];
			if (key == 0) {
				break;
			}
			output[i] = (char) (output[i] ^ key);
		}

		// Only the decoded text is cached; constants keeps the encoded String, so the resolvers
		// still see the slot as unresolved until they store their result.
		classNames[index] = new String(output);
		return index;	}

	/**
	 * Uses the same compatible/state-manager split as the other toggles; only the compatible path
	 * touches the matrix stack directly.
	 */
	public static void resetMatrix() {
		try {

			if (isCompatible()) {
				GL11.glLoadIdentity();
			} else {
				GlCommands.callFlushCommands(Game.getInstance().stateManager);
			}

		} catch (IllegalArgumentException t) {
			throw unwrap(t);
		}

	}

	public static void enableTexture2D() {
		try {

			if (isCompatible()) {
				GL11.glEnable(GL11.GL_TEXTURE_2D);
			} else {
				GlCommands.callBindVertexArray(Game.getInstance().stateManager);
			}

		} catch (IllegalArgumentException t) {
			throw unwrap(t);
		}

	}

	/**
	 * Field counterpart of findMethod: the class's declared fields first, then each superinterface
	 * recursively, returning the first match or null.
	 */
	private static Field findField(Class type, String name, Class fieldType) {
		Field field = findDeclaredField(type, name, fieldType);

		if (field != null) {
			return field;		}
		Class[] interfaces1 = type.getInterfaces();
		if (interfaces1 != null) {

			for (int i = 0; i < interfaces1.length; i++) {
				Field found = findField(interfaces1[i], name, fieldType);

				if (found != null) {
					return found;				}
			}
		}
		return null;
	}

	/**
	 * Returns a new texture name from GL in compatible mode, otherwise the integer reported by the
	 * state manager.
	 */
	public static int genTexture() {
		try {
			if (isCompatible()) {
				return GL11.glGenTextures();
			}

			return GlCommands.callGetProgram(Game.getInstance().stateManager);

		} catch (IllegalArgumentException t) {
			throw unwrap(t);
		}

	}

	/**
	 * Matches only methods declared on this class. Name, return type and every parameter type must
	 * be identical Class objects, so subtypes and boxed or primitive counterparts never match. The
	 * first hit in getDeclaredMethods order wins.
	 */
	private static Method findDeclaredMethod(Class type, String name, Class ret, int paramCount, Class[] params) {
		Method[] methods = type.getDeclaredMethods();
		for (Method method : methods) {

			if (!method.getName().equals(name) || method.getReturnType() != ret) {
				continue;
			}
			Class[] parameterTypes = method.getParameterTypes();
			if (parameterTypes.length != paramCount) {
				continue;
			}
			int i = 0;
			while (i < paramCount) {
				if (parameterTypes[i] != params[i]) {
					break;				}
				i++;
			}
			if (i == paramCount) {
		  		return method;
		  	}
		}

		return null;
	}

	/**
	 * Decoded text is owner token, separator (char 8), name, separator, then type tokens that each
	 * end with a separator. Every token is a base-36 info value that is itself resolved through
	 * resolveClass, so a method slot refers to other slots.
	 */
	private static Method resolveMethod(long info) {
	int index = decodeIndex(info);
	Object value = constants[index];
		if (!(value instanceof String)) {
			return (Method) value;		}

	String s = classNames[index];
	int sep1 = s.indexOf(8);
		Class type = resolveClass(Long.parseLong(s.substring(0, sep1), 36));
	int pos = sep1 + 1;
	int posEnd = s.indexOf(8, pos);
	String name = s.substring(pos, posEnd);
	int sep3 = -1;
	int posCopy = posEnd;

		// Counts the separators after the name's terminator, which equals the number of type
		// tokens. Three tokens, for example, give two parameters, and the last token is the return
		// type.
		do {
			sep3++;
		} while ((posCopy = s.indexOf(8, posCopy + 1)) > -1);

	Class[] parameterTypes = new Class[sep3 - 1];
	Class ret = null;
		pos = posEnd + 1;
		int i = 0;
		// Every token is resolved into ret, but only the first sep3 - 1 are stored as parameters,
		// so ret ends holding the last token's class, the return type.
		for (; i < sep3; pos = posEnd + 1) {
			posEnd = s.indexOf(8, pos);
			ret = resolveClass(Long.parseLong(s.substring(pos, posEnd), 36));
		if (i < parameterTypes.length) {
				parameterTypes[i] = ret;			}
			i++;
		}

	Class oldClass = type;
		// Walks from the owner up its superclass chain, checking declared methods at each level
		// and stopping at java.lang.Object. When getSuperclass returns null, a class is resolved
		// from a fixed info value and this pass ends, so only the owner was searched.
		do {
	Method method = findDeclaredMethod(oldClass, name, ret, parameterTypes.length, parameterTypes);
			if (method != null) {
				constants[index] = method;
				return method;			}
			if (oldClass.getName().equals("java.lang.Object")) {
				break;
			}
			oldClass = oldClass.getSuperclass();
			if (oldClass != null) {
				continue;
			}
			oldClass = resolveClass(279702542165616L);
			break;
		} while (true);

		// Second pass over the same chain, this time searching each level's interfaces
		// recursively. A null superclass here continues the walk from the fixed-entry class
		// instead of ending it.
		oldClass = type;
		do {
	Class[] interfaces1 = oldClass.getInterfaces();
			if (interfaces1 != null) {

				for (i = 0; i < interfaces1.length; i++) {
	Method found = findMethod(interfaces1[i], name, ret, parameterTypes.length, parameterTypes);

					if (found != null) {
						constants[index] = found;
						return found;					}
				}
			}

			if (oldClass.getName().equals("java.lang.Object")) {
				break;
			}
			oldClass = oldClass.getSuperclass();
			if (oldClass != null) {
				continue;
			}
			oldClass = resolveClass(279702542165616L);
		} while (true);

	// Neither pass found a match; the message lists owner, return type, name and parameter types.
	StringBuffer sb = new StringBuffer();
		sb.append("NoSuchMethodException in ").append(type.getName()).append(' ').append(ret.getName()).append(' ').append(name).append('(');
		i = 0;
		while (i < parameterTypes.length) {
			sb.append(parameterTypes[i].getName());
			if (++i < parameterTypes.length) {
				sb.append(", ");
			}
		}
		sb.append(')');
		throw new RuntimeException(sb.toString());
	}

	private static IllegalArgumentException unwrap(IllegalArgumentException e) {
		return e;	}

	/**
	 * Builds a new MaterialHolder around the state manager's buffer on every call; nothing is
	 * cached.
	 */
	public static MaterialHolder currentState2() {
		return new MaterialHolder(GlCommands.callGetBuffer(Game.getInstance().stateManager));
	}

	public static void rotate(float angle, float x, float y, float z) {
		try {

			if (isCompatible()) {
				GL11.glRotatef(angle, x, y, z);
			} else {
				GlCommands.callSetClearColor(Game.getInstance().stateManager, angle, x, y, z);
			}

		} catch (IllegalArgumentException t) {
			throw unwrap(t);
		}

	}

	/**
	 * Only this class's own fields are searched, matching by name and an identical field type.
	 */
	private static Field findDeclaredField(Class type, String name, Class fieldType) {
		Field[] fields = type.getDeclaredFields();
		for (Field field : fields) {
			if (field.getName().equals(name) && field.getType() == fieldType) {
				return field;			}
		}

		return null;
	}

	/**
	 * In compatible mode only the first two arguments are used; the state-manager path receives
	 * all four.
	 */
	public static void setBlendFunc(int srcFactor, int dstFactor, int src, int dst) {
		try {
			if (isCompatible()) {
				GL11.glBlendFunc(srcFactor, dstFactor);
			} else {
				GlCommands.callSetViewport(Game.getInstance().stateManager, srcFactor, dstFactor, src, dst);
			}

		} catch (IllegalArgumentException t) {
			throw unwrap(t);
		}

	}

	/**
	 * First call through a site that bootstrap built. The last element of allArgs is the packed
	 * info long. The resolved handle is installed so later calls skip this method, and this first
	 * call is completed by spreading allArgs into the handle, whose trailing long is discarded by
	 * dropArguments in createHandle.
	 */
	private static Object bootstrapInvoke(MethodHandles.Lookup caller, MutableCallSite site, String spec, MethodType erased, Object[] allArgs) {
		try {
			long info = ((Long) allArgs[allArgs.length - 1]).longValue();
	MethodHandle target = createHandle(caller, site, spec, erased, info);
			site.setTarget(MethodHandles.explicitCastArguments(target, erased));


			return (Object) target.asSpreader(Object[].class, allArgs.length).invoke(allArgs);
		} catch (Throwable e) {
			// rethrow lets checked exceptions from the target escape unchanged, with no wrapping.
			throw rethrow(e);
		}

	}

	public static void disableLighting() {
		try {
			if (isCompatible()) {
				GL11.glDisable(GL11.GL_LIGHTING);
				return;
			}

			GlCommands.callDisableScissor(Game.getInstance().stateManager);

		} catch (IllegalArgumentException t) {
			throw unwrap(t);
		}

	}

	public static void disableAlphaTest() {
		try {
			if (isCompatible()) {
				GL11.glDisable(GL11.GL_ALPHA_TEST);
				return;
			}

			GlCommands.callDisableBlend(Game.getInstance().stateManager);

		} catch (IllegalArgumentException t) {
			throw unwrap(t);
		}

	}

	public static void disableCullFace() {
		try {
			if (isCompatible()) {
				GL11.glDisable(GL11.GL_CULL_FACE);
				return;
			}

			GlCommands.callDisableCullFace(Game.getInstance().stateManager);

		} catch (IllegalArgumentException t) {
			throw unwrap(t);
		}

	}

	public static void enableBlend() {
		try {
			// Tests Config3 directly rather than isCompatible, so useDirectGl has no effect on
			// blending.
			if (Config3.getCachedValue() == 13) {
				GL11.glEnable(GL11.GL_BLEND);
				return;
			}

			// Outside that mode blending is a flag on the current material instead of a GL call.
			currentState2().getMaterial().setEnabled(true);

		} catch (IllegalArgumentException t) {
			throw unwrap(t);
		}

	}

	public static void disableBlend() {
		try {
			if (Config3.getCachedValue() == 13) {
				GL11.glDisable(GL11.GL_BLEND);
				return;
			}

			currentState2().getMaterial().setEnabled(false);

		} catch (IllegalArgumentException t) {
			throw unwrap(t);
		}

	}

	public static void enableLighting() {
		try {
			if (isCompatible()) {
				GL11.glEnable(GL11.GL_LIGHTING);
				return;
			}

			GlCommands.callUnbindVertexArray(Game.getInstance().stateManager);

		} catch (IllegalArgumentException t) {
			throw unwrap(t);
		}

	}

	/**
	 * Maps each supported GL capability constant to its enable or disable method. Any other value
	 * throws IllegalArgumentException, whose message is text from invokeSite followed by the
	 * value.
	 */
	public static void setCapability(int cap, boolean enabled) {
		try {
			if (cap == GL11.GL_LIGHTING) {
				if (enabled) {
					enableLighting();
				} else {
					disableLighting();
				}
				return;
			}

			if (cap == GL11.GL_DEPTH_TEST) {
				if (enabled) {
					enableDepthTest();
				} else {
					disableDepthTest();
				}
				return;
			}

			if (cap == GL11.GL_BLEND) {
				if (enabled) {
					enableBlend();
				} else {
					disableBlend();
				}
				return;
			}

			if (cap == GL11.GL_TEXTURE_2D) {
				if (enabled) {
					enableTexture2D();
				} else {
					disableTexture2D();
				}
				return;
			}

			if (cap == GL11.GL_ALPHA_TEST) {
				if (enabled) {
					enableAlphaTest();
				} else {
					disableAlphaTest();
				}
				return;
			}

			if (cap == GL11.GL_CULL_FACE) {
				if (enabled) {
					enableCullFace();
				} else {
					disableCullFace();
				}
				return;
			}
			throw new IllegalArgumentException(invokeSite(2558, 282143922051287L) + cap);

		} catch (IllegalArgumentException t) {
			throw unwrap(t);
		}

	}

	/**
	 * Always goes to the state manager, in either mode.
	 */
	public static void uploadTexture(int target, int level, int internalFormat, int width, int height, int border, int format, int type, IntBuffer pixels) {
	GlCommands instance = Game.getInstance().stateManager;
		GlCommands.callTexImage2D(instance, target, level, internalFormat, width, height, border, format, type, pixels);
	}

	public static void setColor(float r, float g, float b, float a) {
		try {
			if (isCompatible()) {
				GL11.glColor4f(r, g, b, a);
				return;
			}

	GlCommands instance = Game.getInstance().stateManager;
			GlCommands.callSetBlendColor(instance, r, g, b, a);

		} catch (IllegalArgumentException t) {
			throw unwrap(t);
		}

	}

	/**
	 * 3553 is the value of GL_TEXTURE_2D.
	 */
	public static void bindTexture(int texture) {
		try {
			if (Config3.getCachedValue() == 13) {
				GL11.glBindTexture(3553, texture);
				return;
			}

	// The tracked binding is looked up for the unit the state manager reports as current. GL is
	// bound only when the texture differs, and the tracked index is updated before the bind. A
	// unit outside the list throws IndexOutOfBoundsException.
	GlCommands instance = Game.getInstance().stateManager;
	int unit = GlCommands.callGetCount(instance);
			IndexHolder entry = (IndexHolder) getStateList().get(unit);
			try {
				if (texture != entry.getIndex()) {
					entry.setIndex(texture);
					GL11.glBindTexture(3553, texture);
				}
			} catch (IllegalArgumentException t) {
				throw unwrap(t);
			}

		} catch (IllegalArgumentException t) {
			throw unwrap(t);
		}

	}

	/**
	 * Creates a site whose first target prepends caller, site, name and type, then gathers the
	 * call's own arguments into an Object[] for the collector handle. The first invocation
	 * therefore runs the collector, which can swap in the real target.
	 */
	private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
		MutableCallSite callSite = new MutableCallSite(type);
		try {
			MethodHandle collector = collectorHandle().asCollector(Object[].class, type.parameterCount());
			MethodHandle target = MethodHandles.insertArguments(collector, 0, new Object[]{caller, callSite, name, type});
			callSite.setTarget(MethodHandles.explicitCastArguments(target, type));
			return callSite;
		} catch (Exception ex) {
			// Any failure while building the site is rethrown with the site name and type in the
			// message.
			throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(type.toString()).toString(), ex);
		}

	}

	/**
	 * Builds a fresh list on every call, one IndexHolder per element returned by callGetParams, so
	 * changes to the list itself are not kept. Only changes made through the wrapped objects can
	 * last.
	 */
	public static ArrayList<IndexHolder> getStateList() {
		ArrayList<IndexHolder> list = new ArrayList<IndexHolder>();

		GlCommands instance = Game.getInstance().stateManager;

		for (Object state : GlCommands.callGetParams(instance)) {
			IndexHolder entry = new IndexHolder(state);
			list.add(entry);
		}
		return list;
	}

	public static void enableAlphaTest() {
		try {
			if (isCompatible()) {
				GL11.glEnable(GL11.GL_ALPHA_TEST);
				return;
			}

			GlCommands.callEnableBlend(Game.getInstance().stateManager);

		} catch (IllegalArgumentException t) {
			throw unwrap(t);
		}

	}

	public static void enableDepthTest() {
		try {
			if (isCompatible()) {
				GL11.glEnable(GL11.GL_DEPTH_TEST);
				return;
			}

			GlCommands.callUnbindBuffer(Game.getInstance().stateManager);

		} catch (IllegalArgumentException t) {
			throw unwrap(t);
		}

	}

	/**
	 * The first character of the site name chooses the kind of handle: 244, 232, 88 and 221 give
	 * instance setter, instance getter, static getter and static setter for a resolved field; 76
	 * gives virtual, 71 gives static, and anything else gives special invocation of a resolved
	 * method.
	 */
	private static MethodHandle createHandle(MethodHandles.Lookup caller, MutableCallSite site, String spec, MethodType erased, long info) {
	char opcode = spec.charAt(0);
	Method method = null;
	Field field = null;
		try {
			MethodHandle handle;
			if ((opcode == 244) || (opcode == 232) || (opcode == 88) || (opcode == 221)) {
				field = resolveField(info);
	Class owner = field.getDeclaringClass();
	String fieldName = field.getName();
	Class fieldType = field.getType();
				if (opcode == 244) {
					handle = caller.findSetter(owner, fieldName, fieldType);
				} else if (opcode == 232) {
					handle = caller.findGetter(owner, fieldName, fieldType);
				} else if (opcode == 88) {
					handle = caller.findStaticGetter(owner, fieldName, fieldType);
				} else {
					handle = caller.findStaticSetter(owner, fieldName, fieldType);
				}
			} else {
				method = resolveMethod(info);
	Class owner = method.getDeclaringClass();
	String methodName = method.getName();
	MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if (opcode == 76) {
					handle = caller.findVirtual(owner, methodName, methodType);
				} else if (opcode == 71) {
					handle = caller.findStatic(owner, methodName, methodType);
				} else {
					handle = caller.findSpecial(owner, methodName, methodType, owner);
				}
			}

			// Adds an ignored long as the last parameter, so the handle accepts the trailing info
			// argument every linked call site passes.
			return MethodHandles.dropArguments(handle, erased.parameterCount() - 1, new Class[]{Long.TYPE});
		} catch (Exception e) {
			StringBuilder b = new StringBuilder();
			b.append(e.getClass().getName()).
					append(" : ").
					append(field != null ? field.toString() : method != null ? method.toString() : " null ").
					append(" : ").
					append(e.toString());
			throw new RuntimeException(b.toString());
		}

	}

	/**
	 * Field text is owner token, separator, name, separator, then a type token that runs to the
	 * end of the string with no trailing separator. Each class on the superclass chain is checked
	 * for a declared field, then for fields on its interfaces, before moving up.
	 */
	private static Field resolveField(long info) {
	int index = decodeIndex(info);
	Object value = constants[index];
		if (!(value instanceof String)) {
			return (Field) value;		}

	String s = classNames[index];
	int sep1 = s.indexOf(8);
		Class type = resolveClass(Long.parseLong(s.substring(0, sep1), 36));
	int pos = sep1 + 1;
	int posEnd = s.indexOf(8, pos);
	String name = s.substring(pos, posEnd);
		pos = posEnd + 1;
	Class parameterClass = resolveClass(Long.parseLong(s.substring(pos), 36));
	Class oldClass = type;
		do {
	Field field = findDeclaredField(oldClass, name, parameterClass);
			if (field != null) {
				constants[index] = field;
				return field;			}

	Class[] interfaces1 = oldClass.getInterfaces();
			if (interfaces1 != null) {
			Field matchedField = null;

				for (int i = 0; (i < interfaces1.length) &&
						((matchedField = findField(interfaces1[i], name, parameterClass)) == null); i++);

				if (matchedField != null) {
					constants[index] = matchedField;
					return matchedField;				}
			}

			if (oldClass.getName().equals("java.lang.Object")) {
				break;
			}
			oldClass = oldClass.getSuperclass();
			if (oldClass != null) {
				continue;
			}
			oldClass = resolveClass(279702542165616L);
		} while (true);

	StringBuffer sb = new StringBuffer();
		sb.append("NoSuchFieldException in ").append(type.getName()).append(' ').append(parameterClass.getName()).append(' ').append(name);
		throw new RuntimeException(sb.toString());
	}

	public static void setDepthMask(boolean mask) {
		try {
			if (isCompatible()) {
				GL11.glDepthMask(mask);
				return;
			}

			GlCommands.callSetDepthMask(Game.getInstance().stateManager, mask);

		} catch (IllegalArgumentException t) {
			throw unwrap(t);
		}

	}

	/**
	 * The erased type parameter lets any Throwable, checked or not, propagate unchanged; the
	 * return type only lets callers write throw.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {		throw (T) throwable;	}

	private static String invokeSite(int index, long argument) {
	// Cell 0 caches the linked site. If linking fails, the LinkageError is stored instead, and
	// every later call rethrows that same error from get.
	CallSiteLinkage linked = (CallSiteLinkage) CallSiteLinkage.cells.get(0);
		if (linked == null) {
			try {
	Object site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType());
				linked = CallSiteLinkage.keep(0, site, null);
			} catch (LinkageError e) {
				linked = CallSiteLinkage.keep(0, null, e);
			}

		}
		try {
			// The target must take exactly an int and a long and return String, the shape given by
			// siteType.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, argument);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}

	}

	private static MethodHandle bootstrapHandle() {
	// Cell 1 caches the bootstrap handle, looked up with the Lookup, String, MethodType to
	// CallSite shape. Reflective failures are stored as the matching LinkageError.
	CallSiteLinkage bootstrapsite = (CallSiteLinkage) CallSiteLinkage.cells.get(1);
		if (bootstrapsite == null) {
			try {
	Object bootstrapMethod = MethodHandles.lookup().findStatic(GlState.class, "", bootstrapType());
				bootstrapsite = CallSiteLinkage.keep(1, bootstrapMethod, null);
			} catch (ReflectiveOperationException e) {
				bootstrapsite = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
			} catch (LinkageError e) {
				bootstrapsite = CallSiteLinkage.keep(1, null, e);
			}

		}
		return (MethodHandle) bootstrapsite.get();
	}

	private static MethodType bootstrapType() {
	Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
	MethodType methodType = MethodType.methodType(CallSite.class, parameters);
		return methodType;
	}

	private static MethodType siteType() {
	Class<?>[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
	MethodType methodType = MethodType.methodType(String.class, parameters);
		return methodType;
	}

	private static MethodHandle collectorHandle() {
	// Cell 2 caches the collector handle that bootstrap binds as each new site's first target.
	CallSiteLinkage collectorsite = (CallSiteLinkage) CallSiteLinkage.cells.get(2);
		if (collectorsite == null) {
			try {
	Object collectorMethod = MethodHandles.lookup().findStatic(GlState.class, "", collectorType());
				collectorsite = CallSiteLinkage.keep(2, collectorMethod, null);
			} catch (ReflectiveOperationException e) {
				collectorsite = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(e));
			} catch (LinkageError e) {
				collectorsite = CallSiteLinkage.keep(2, null, e);
			}

		}
		return (MethodHandle) collectorsite.get();
	}

	private static MethodType collectorType() {
	Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
	MethodType methodType = MethodType.methodType(Object.class, parameters);
		return methodType;
	}

	/**
	 * Set-once holder for a linked value or its linkage failure, stored in three shared atomic
	 * cells.
	 */
	private static final class CallSiteLinkage {
		final Object value;
		final LinkageError error;
		static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(3);


		CallSiteLinkage(Object v, LinkageError e) {
			this.value = v;
			this.error = e;
		}

		/**
		 * compareAndSet keeps only the first value stored in a cell. A thread that loses a
		 * concurrent race gets the winner's entry back, so all callers see one result.
		 */
		static CallSiteLinkage keep(int cellIndex, Object value, LinkageError error) {
			cells.compareAndSet(cellIndex, null, new CallSiteLinkage(value, error));
			return (CallSiteLinkage) cells.get(cellIndex);
		}

		Object get() {
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}

		/**
		 * Runs a bootstrap handle and checks that it returned a CallSite whose target type equals
		 * the requested type in args[2]. Errors pass through; any other Throwable is wrapped in
		 * BootstrapMethodError.
		 */
		static Object site(MethodHandle handle, Object... args) {
			try {
	Object bsm = (Object) handle.invokeWithArguments(args);
				if (!(bsm instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) bsm).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return bsm;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}

		}

		/**
		 * Requires a handle with at least two parameters, the first a Lookup. It invokes the
		 * handle, then passes the result through an identity handle of the class in args[2], which
		 * converts the result to that type or fails.
		 */
		static Object constant(MethodHandle handle, Object... args) {
			try {
				if ((handle.type().parameterCount() < 2) ||
						(handle.type().parameterType(0) != MethodHandles.Lookup.class)) {
					throw new BootstrapMethodError();
				}


				return MethodHandles.identity((Class) args[2]).invoke(handle.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}

		}

		/**
		 * Returns the cause directly when it is already a LinkageError. Otherwise it builds the
		 * error kind matching the reflective exception, falling back to
		 * IncompatibleClassChangeError, and chains the original cause, or the exception itself
		 * when there is none.
		 */
		static LinkageError failure(ReflectiveOperationException cause) {
			if ((cause.getCause() instanceof LinkageError)) {
				return (LinkageError) cause.getCause();
			}
			LinkageError incompatible = new IncompatibleClassChangeError(cause.getMessage());
			if ((cause instanceof IllegalAccessException)) {
				incompatible = new IllegalAccessError(cause.getMessage());
			}
			if ((cause instanceof NoSuchMethodException)) {
				incompatible = new NoSuchMethodError(cause.getMessage());
			}
			if ((cause instanceof NoSuchFieldException)) {
				incompatible = new NoSuchFieldError(cause.getMessage());
			}
			incompatible.initCause(cause.getCause() == null ? cause : cause.getCause());
			return incompatible;
		}

		/**
		 * Same unchecked rethrow as rethrow, used for failures from the linked site's target.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {			throw (T) throwable;		}
	}
}
