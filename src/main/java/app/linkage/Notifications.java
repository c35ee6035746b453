/*
 * Loads PNG-style texture data by name into a shared cache and draws those textures as flat,
 * gradient, shadowed or scaled rectangles through GL11 state calls. Texture paths and raw bytes
 * come from lazily linked call sites: each decodeString or decodeBytes accessor owns one slot in
 * CallSiteLinkage.cells, builds its CallSite once, and then calls its target on every later call.
 * A call site's first call runs bootstrapInvoke, which resolves a field or method handle through
 * the cacheValues and cacheNames slots and rebinds the site to it. Drawing either runs inside a
 * pushState/popState pair, tracked by inScope, or saves and restores GL state itself on each draw.
 */
package app.linkage;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.IOException;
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

import org.lwjgl.opengl.GL11;

public class Notifications {
	/**
	 * Each of the eight slots holds an encoded String until resolveClass, resolveField or
	 * resolveMethod replaces it with the resolved Class, Field or Method, so later lookups return
	 * the stored object directly.
	 */
	private static final Object[] cacheValues = new Object[8];
	/**
	 * Decoded text for the matching cacheValues slot; a non-null entry tells decodeIndex that the
	 * slot is already decoded.
	 */
	private static final String[] cacheNames = new String[8];

	/**
	 * True between pushState and popState; while set, drawTexture skips its own matrix push and
	 * capability save/restore.
	 */
	private static boolean inScope;
	/**
	 * Whether the first capability was already on when pushState ran, so popState turns it off
	 * only if pushState turned it on.
	 */
	private static boolean blendEnabled;
	private static boolean textureEnabled;

	/**
	 * Keyed by texture name alone, so the mipmap and white flags of the first successful load
	 * decide what every later request for that name gets.
	 */
	public static HashMap<String, GlTexture> textureCache;
	private static int arrayCache[];

	public static double getHeight(String name) {
		return loadTextureByName(name).height;
	}

	public static double getWidth(String name) {
		return loadTextureByName(name).width;
	}

	public static int[] getArrayCache() {
		return arrayCache;
	}

	public static void setArrayCache(int[] arrayCache) {
		Notifications.arrayCache = arrayCache;
	}

	static {
		// Runs before textureCache is allocated; the slot arrays must be filled before any resolve
		// call reads them.
		initCaches();
		textureCache = new HashMap<>();
		blendEnabled = false;
		textureEnabled = false;
		setArrayCache(null);
	}

	// The first character of the name selects a field accessor or a method lookup
	private static MethodHandle resolveHandle(final MethodHandles.Lookup lookup, final MutableCallSite site, final String s, final MethodType type, final long index) {
		final char c = s.charAt(0);
		Field field = null;
		Method method = null;
		MethodHandle handle;
		try {
			if (c == 'i' || c == 'Ø' || c == 'È' || c == 'Ë') {
				field = resolveField(index);
				final Class<?> definingClass = field.getDeclaringClass();
				final String name = field.getName();
				final Class<?> fieldType = field.getType();
				if (c == 'i') {
					handle = lookup.findGetter(definingClass, name, fieldType);
				} else if (c == 'Ø') {
					handle = lookup.findSetter(definingClass, name, fieldType);
				} else if (c == 'È') {
					handle = lookup.findStaticGetter(definingClass, name, fieldType);
				} else {
					handle = lookup.findStaticSetter(definingClass, name, fieldType);
				}
			} else {
				method = resolveMethod(index);
				final Class<?> definingClass = method.getDeclaringClass();
				final String name = method.getName();
				final MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if (c == 'î') {
					handle = lookup.findVirtual(definingClass, name, methodType);
				} else if (c == 'ò') {
					handle = lookup.findStatic(definingClass, name, methodType);
				} else {
					handle = lookup.findSpecial(definingClass, name, methodType, definingClass);
				}
			}
			// For a site type of (Object, long), parameterCount is 2, so the long is dropped at
			// index 1 and the handle's own parameters stay in front.
			return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
		} catch (Exception e) {
			StringBuilder sb = new StringBuilder();
			sb.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(e.toString());
			throw new RuntimeException(sb.toString());
		}
	}

	/**
	 * One resolved linkage result per slot: either a value (a CallSite or MethodHandle) or the
	 * LinkageError raised while producing it.
	 */
	private static final class CallSiteLinkage {
		/**
		 * Twenty-six slots, one per accessor below: slot 0 for decodeBytes, 1 for bootstrapHandle,
		 * 5 for invokeHandle and the rest for the decodeString methods.
		 */
		static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(26);
		final Object value;
		final LinkageError error;

		CallSiteLinkage(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet only stores into an empty slot, so when threads race the first stored cell
		 * wins and every caller gets that same cell back from the following get.
		 */
		static CallSiteLinkage keep(final int slot, final Object value, final LinkageError error) {
			cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
			return cells.get(slot);
		}

		/**
		 * A slot that recorded a failure throws the same error object on every later use instead
		 * of retrying the link.
		 */
		Object get() {
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}

		/**
		 * Runs a bootstrap handle with (lookup, name, type) and checks that it returned a CallSite
		 * whose target type equals the requested type in arguments[2]. Errors pass through
		 * unchanged; any other throwable, including the ClassCastException and
		 * WrongMethodTypeException raised here, is wrapped in BootstrapMethodError.
		 */
		static Object site(final MethodHandle handle, final Object... arguments) {
			try {
				final Object result = handle.invokeWithArguments(arguments);
				if (!(result instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) result).getTarget().type().equals((MethodType) arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return result;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Requires a handle taking at least two parameters with a Lookup first, invokes it with
		 * the arguments, and passes the result through an identity handle for the class in
		 * arguments[2], so a result of the wrong type fails the cast. Errors pass through; other
		 * throwables are wrapped in BootstrapMethodError.
		 */
		static Object constant(final MethodHandle handle, final Object... arguments) {
			try {
				if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(handle.invokeWithArguments(arguments));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Maps a reflective exception to the matching linkage error; if the exception already
		 * wraps a LinkageError, that cause is returned as is.
		 */
		static LinkageError failure(final ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError) {
				return (LinkageError) e.getCause();
			}
			// IncompatibleClassChangeError is the default; the three checks below replace it for
			// access, missing-method and missing-field exceptions.
			LinkageError error = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException) {
				error = new IllegalAccessError(e.getMessage());
			}
			if (e instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(e.getMessage());
			}
			if (e instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(e.getMessage());
			}
			// The original cause is kept when present, otherwise the reflective exception itself
			// becomes the cause.
			error.initCause((e.getCause() == null) ? e : e.getCause());
			return error;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
			throw (T) t;
		}
	}

	/**
	 * Slot 1 is filled with Integer.TYPE and its name in advance, so decodeIndex and resolveClass
	 * return it without decoding or Class.forName.
	 */
	private static void initCaches() {
		Notifications.cacheValues[0] = "";
		Notifications.cacheValues[1] = Integer.TYPE;
		Notifications.cacheNames[1] = "java/lang/Integer";
		Notifications.cacheValues[2] = "";
		Notifications.cacheValues[3] = "";
		Notifications.cacheValues[4] = "";
		Notifications.cacheValues[5] = "";
		Notifications.cacheValues[6] = "";
		Notifications.cacheValues[7] = "";
	}

	/**
	 * Must be paired with popState: it pushes a matrix, records whether the two capabilities were
	 * on, and turns on whichever were off.
	 */
	public static void pushState() {
		inScope = true;
		GL11.glPushMatrix();
		blendEnabled = GL11.glIsEnabled('\u0be2');
		textureEnabled = GL11.glIsEnabled('\u0de1');
		if (!blendEnabled) {
			GL11.glEnable('\u0be2');
		}
		if (!textureEnabled) {
			GL11.glEnable('\u0de1');
		}
	}

	/**
	 * Fills textureCache up front; because loadTexture returns cached entries first, calling this
	 * again reloads nothing. The two flags per call choose mipmapped filtering or the white pixel
	 * format.
	 */
	public static void preloadTextures() {
		loadTexture(decodeString4(4642, 517304763563766L), true, false);
		loadTexture(decodeString5(4643, 517304763563766L), true, false);
		loadTexture(decodeString6(4644, 517304763563766L), true, false);
		loadTexture(decodeString7(4645, 517304763563766L), true, false);
		loadTexture(decodeString8(4646, 517304763563766L), true, false);
		loadTexture(decodeString9(4647, 517304763563766L), false, true);
		loadTexture(decodeString10(4648, 517304763563766L), false, true);
		loadTexture(decodeString11(4649, 517304763563766L), false, true);
		loadTexture(decodeString12(4650, 517304763563766L), false, true);
		loadTexture(decodeString13(4651, 517304763563766L), false, true);
		loadTexture(decodeString14(4652, 517304763563766L), false, true);
		loadTexture(decodeString15(4653, 517304763563766L), false, true);
		loadTexture(decodeString16(4654, 517304763563766L), false, true);
		loadTexture(decodeString17(4655, 517304763563766L), false, false);
		loadTexture(decodeString18(4656, 517304763563766L), false, true);
		loadTexture(decodeString19(4657, 517304763563766L), true, false);
		loadTexture(decodeString20(4658, 517304763563766L), true, false);
		loadTexture(decodeString21(4659, 517304763563766L), false, true);
		loadTexture(decodeString22(4660, 517304763563766L), false, true);
		// Only flags and providers with a non-null path are loaded; the others have no texture.
		for (final BuildFlag type : BuildFlag.VALUES) {
			if (type.getTexturePath() != null) {
				loadTexture(type.getTexturePath(), false, true);
			}
		}
		for (final Account2 item : ProviderRegistry.getAll()) {
			if (item.getIconPath() != null) {
				loadTexture(item.getIconPath(), false, true);
			}
		}
		loadTexture(decodeString23(4661, 517304763563766L), false, true);
	}

	/**
	 * Returns the cached texture for the name, or reads its bytes through decodeBytes, builds a
	 * GlTexture and caches it. A null or empty byte array caches the fallback texture under the
	 * requested name, so later calls never retry that name. On IOException the error is reported,
	 * null is returned and nothing is cached, so the next call tries again.
	 */
	public static GlTexture loadTexture(final String name, final boolean mipmap, final boolean white) {
		final GlTexture cached = Notifications.textureCache.get(name);
		if (cached != null) {
			return cached;
		}
		try {
			final byte[] dataArray = decodeBytes(decodeString1(4662, 517304763563766L) + name + decodeString2(4663, 517304763563766L), 435355480570157L);
			if (dataArray == null || dataArray.length == 0) {
				final GlTexture fallback = loadTextureByName(decodeString3(4664, 517304763563766L));
				Notifications.textureCache.put(name, fallback);
				return fallback;
			}
			final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(dataArray);
			// The mipmap flag picks one of two filter constants for the new texture.
			final int filter = mipmap ? 9987 : 9729;
			final GlTexture glTexture = new GlTexture(byteArrayInputStream, filter, white ? PixelFormat.WHITE : PixelFormat.RGBA);
			Notifications.textureCache.put(name, glTexture);
			return glTexture;
		} catch (IOException e) {
			AppController.reportError(e);
			return null;
		}
	}

	/**
	 * Loads with both flags off; if the name is already cached under other flags, the cached
	 * texture is returned unchanged.
	 */
	private static GlTexture loadTextureByName(final String name) {
		return loadTexture(name, false, false);
	}

	public static void drawText(final Color color, final float x, final float y, final String name, final float width, final float height, final boolean shadow) {
		// A null second color makes drawTexture draw a flat rectangle, and scale -1 skips scaling.
		drawTexture(color, (Color) null, x, y, loadTextureByName(name), width, height, shadow, -1.0f);
	}

	public static void drawText(final Color color, final Color color2, final float x, final float y, final String name, final float width, final float height, final boolean shadow) {
		drawTexture(color, color2, x, y, loadTextureByName(name), width, height, shadow, -1.0f);
	}

	public static void drawTextCentered(final Color color, final float x, final float y, final String name, final float width, final float height, final boolean shadow) {
		// Shifts the top-left corner by half the size, so the rectangle is centered on the point:
		// x 100 with width 20 starts at 90.
		drawText(color, x - width / 2.0f, y - height / 2.0f, name, width, height, shadow);
	}

	public static void drawTextScaled(final Color color, final float x, final float y, final String name, final float scale) {
		// Always draws a shadow, at the fixed 32 by 32 size used by drawTextureScaled.
		drawTextureScaled(color, x, y, name, scale, true);
	}

	public static void drawTextureAt(final Color color, final float x, final float y, final GlTexture texture, final float width, final float height, final boolean shadow) {
		drawTexture(color, (Color) null, x, y, texture, width, height, shadow, -1.0f);
	}

	public static void drawTextureScaled(final Color color, final float x, final float y, final String name, final float scale, final boolean shadow) {
		// Divides the position by the scale because drawTexture scales the matrix before drawing:
		// x 64 at scale 0.5 becomes 128, which the 0.5 scale maps back to 64. The size stays 32 by
		// 32 before scaling, so at 0.5 it covers 16 units.
		drawTexture(color, (Color) null, (float) (x * (1.0 / scale)), (float) (y * (1.0 / scale)), loadTextureByName(name), 32.0f, 32.0f, shadow, scale);
	}

	/**
	 * Undoes pushState: resets the color to white, turns off only the capabilities pushState
	 * turned on, pops the matrix and clears inScope.
	 */
	public static void popState() {
		GLColor.setColorIfChanged(Color.white);
		if (!blendEnabled) {
			GL11.glDisable('\u0be2');
		}
		if (!textureEnabled) {
			GL11.glDisable('\u0de1');
		}
		GL11.glPopMatrix();
		inScope = false;
	}

	/**
	 * Draws one textured rectangle. Outside a pushState scope it saves and restores the matrix and
	 * capability state itself, using locals so nested scoped state is not touched. Any scale of
	 * zero or more scales the matrix first; negative values such as -1 leave it as is. With shadow
	 * set, a black copy at alpha 150 is drawn half a unit down and right before the main
	 * rectangle, so the main one ends up on top.
	 */
	public static void drawTexture(final Color diffuseColor, final Color color, final float x, final float y, final GlTexture glTexture, final float width, final float height, final boolean shadow, final float scale) {
		boolean blendWasEnabled = false;
		boolean textureWasEnabled = false;
		if (!inScope) {
			GL11.glPushMatrix();
			blendWasEnabled = GL11.glIsEnabled('\u0be2');
			textureWasEnabled = GL11.glIsEnabled('\u0de1');
			if (!blendWasEnabled) {
				GL11.glEnable('\u0be2');
			}
			if (!textureWasEnabled) {
				GL11.glEnable('\u0de1');
			}
		}
		if (scale >= 0.0f) {
			GL11.glScaled(scale, scale, scale);
		}
		if (shadow) {
			GLColor.setColorIfChanged(new Color(0, 0, 0, 150));
			GlTexture.drawRect(glTexture, x + 0.5f, y + 0.5f, width, height);
		}
		GLColor.setColorIfChanged(diffuseColor);
		// A second color selects the gradient path from diffuseColor to that color; without one
		// the rectangle uses the current diffuse color alone.
		if (color == null) {
			GlTexture.drawRect(glTexture, x, y, width, height);
		} else {
			GlTexture.drawGradientRect(glTexture, x, y, width, height, diffuseColor, color);
		}
		if (scale >= 0.0f) {
			GL11.glScaled(1.0, 1.0, 1.0);
		}
		if (!inScope) {
			// The color is reset to white only when this call owns the state; inside a scope
			// popState does the reset.
			GLColor.setColorIfChanged(Color.white);
			if (!blendWasEnabled) {
				GL11.glDisable('\u0be2');
			}
			if (!textureWasEnabled) {
				GL11.glDisable('\u0de1');
			}
			GL11.glPopMatrix();
		}
	}

	/**
	 * Builds a MutableCallSite whose first target collects all call arguments into an Object[] and
	 * calls the invokeHandle method with lookup, site, name and type bound in front. That first
	 * call lands in bootstrapInvoke, which replaces the target, so the collecting path runs once
	 * per site.
	 */
	private static CallSite bootstrapCallSite(final MethodHandles.Lookup lookup, final String s, final MethodType methodType) {
		final MutableCallSite mutableCallSite = new MutableCallSite(methodType);
		try {
			final MethodHandle methodHandle = MethodHandles.insertArguments(invokeHandle().asCollector(Object[].class, methodType.parameterCount()), 0, lookup, mutableCallSite, s, methodType);
			// explicitCastArguments adapts the collector's Object-typed handle to the exact site
			// type so invokeExact callers match.
			mutableCallSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, methodType));
			return mutableCallSite;
		} catch (Exception e) {
			throw new RuntimeException("" + " : " + s + " : " + methodType.toString(), e);
		}
	}

	/**
	 * Resolves the real handle from the last call argument, which must be the long key, rebinds
	 * the site so later calls go straight to it, then finishes the current call by spreading the
	 * collected arguments into that handle. Every failure is rethrown unchanged, checked
	 * exceptions included.
	 */
	private static Object bootstrapInvoke(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String s, final MethodType methodType, final Object[] arguments) {
		try {
			final MethodHandle handle = resolveHandle(lookup, mutableCallSite, s, methodType, (long) arguments[arguments.length - 1]);
			mutableCallSite.setTarget(MethodHandles.explicitCastArguments(handle, methodType));
			return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Matches on name and exact field type; the first declared field meeting both is returned,
	 * otherwise null.
	 */
	private static Field findDeclaredField(final Class<?> clazz, final String name, final Class<?> type) {
		Field[] fieldArray;
		for (int length = (fieldArray = clazz.getDeclaredFields()).length, i = 0; i < length; ++i) {
			final Field field = fieldArray[i];
			if (field.getName().equals(name) && field.getType() == type) {
				return field;
			}
		}
		return null;
	}

	/**
	 * Matches on name, exact return type, parameter count and each parameter type by identity;
	 * only the class's own declared methods are searched.
	 */
	private static Method findDeclaredMethod(final Class<?> clazz, final String name, final Class<?> returnType, final int paramCount, final Class<?>[] paramTypes) {
		Method[] methodArray;
		for (int length = (methodArray = clazz.getDeclaredMethods()).length, i = 0; i < length; ++i) {
			final Method method = methodArray[i];
			if (method.getName().equals(name) && method.getReturnType() == returnType) {
				final Class<?>[] parameterTypes = method.getParameterTypes();
				if (parameterTypes.length == paramCount) {
					boolean matches = true;
					for (int j = 0; j < paramCount; ++j) {
						if (parameterTypes[j] != paramTypes[j]) {
							matches = false;
							break;
						}
					}
					if (matches) {
						return method;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Searches the class's declared fields, then each of its interfaces depth-first in declaration
	 * order; superclasses are not searched.
	 */
	private static Field findFieldInHierarchy(final Class<?> clazz, final String name, final Class<?> type) {
		final Field declaredField = findDeclaredField(clazz, name, type);
		if (declaredField != null) {
			return declaredField;
		}
		final Class<?>[] interfaces = clazz.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; ++i) {
				final Field fieldInHierarchy = findFieldInHierarchy(interfaces[i], name, type);
				if (fieldInHierarchy != null) {
					return fieldInHierarchy;
				}
			}
		}
		return null;
	}

	/**
	 * Same order as findFieldInHierarchy: declared methods first, then each interface and its
	 * superinterfaces depth-first, no superclasses.
	 */
	private static Method findMethodInHierarchy(final Class<?> clazz, final String name, final Class<?> returnType, final int paramCount, final Class<?>[] paramTypes) {
		final Method declaredMethod = findDeclaredMethod(clazz, name, returnType, paramCount, paramTypes);
		if (declaredMethod != null) {
			return declaredMethod;
		}
		final Class<?>[] interfaces = clazz.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; ++i) {
				final Method methodInHierarchy = findMethodInHierarchy(interfaces[i], name, returnType, paramCount, paramTypes);
				if (methodInHierarchy != null) {
					return methodInHierarchy;
				}
			}
		}
		return null;
	}

	/**
	 * XORs every character with the low sixteen bits of n; applying it twice with the same n
	 * returns the input.
	 */
	public static String xorDecode(final String s, final int n) {
		String s2 = "";
		for (int i = 0; i < s.length(); ++i) {
			s2 += String.valueOf((char) (s.charAt(i) ^ n));
		}
		return s2;
	}

	// Decrypts the name stored at the slot given by the key's top bits, once
	private static int decodeIndex(final long key) {
		final int slot = (int) (key >>> 46);
		if (Notifications.cacheNames[slot] != null) {
			return slot;
		}
		if (!(Notifications.cacheValues[slot] instanceof String)) {
			return slot;
		}
		int offset = 0;
		// The six bits above the slot pick the shift; value 63 matches no case and leaves the
		// shift at 0.
		switch ((int) (key >>> 42 & 0x3FL)) {
			case 0: {
				offset = 3;
				break;
			}
			case 1: {
				offset = 14;
				break;
			}
			case 2: {
				offset = 13;
				break;
			}
			case 3: {
				offset = 60;
				break;
			}
			case 4: {
				offset = 62;
				break;
			}
			case 5: {
				offset = 36;
				break;
			}
			case 6: {
				offset = 40;
				break;
			}
			case 7: {
				offset = 45;
				break;
			}
			case 8: {
				offset = 6;
				break;
			}
			case 9: {
				offset = 30;
				break;
			}
			case 10: {
				offset = 23;
				break;
			}
			case 11: {
				offset = 26;
				break;
			}
			case 12: {
				offset = 50;
				break;
			}
			case 13: {
				offset = 51;
				break;
			}
			case 14: {
				offset = 12;
				break;
			}
			case 15: {
				offset = 15;
				break;
			}
			case 16: {
				offset = 43;
				break;
			}
			case 17: {
				offset = 56;
				break;
			}
			case 18: {
				offset = 37;
				break;
			}
			case 19: {
				offset = 48;
				break;
			}
			case 20: {
				offset = 25;
				break;
			}
			case 21: {
				offset = 24;
				break;
			}
			case 22: {
				offset = 63;
				break;
			}
			case 23: {
				offset = 57;
				break;
			}
			case 24: {
				offset = 17;
				break;
			}
			case 25: {
				offset = 9;
				break;
			}
			case 26: {
				offset = 46;
				break;
			}
			case 27: {
				offset = 35;
				break;
			}
			case 28: {
				offset = 2;
				break;
			}
			case 29: {
				offset = 21;
				break;
			}
			case 30: {
				offset = 19;
				break;
			}
			case 31: {
				offset = 54;
				break;
			}
			case 32: {
				offset = 41;
				break;
			}
			case 33: {
				offset = 52;
				break;
			}
			case 34: {
				offset = 1;
				break;
			}
			case 35: {
				offset = 8;
				break;
			}
			case 36: {
				offset = 34;
				break;
			}
			case 37: {
				offset = 31;
				break;
			}
			case 38: {
				offset = 59;
				break;
			}
			case 39: {
				offset = 16;
				break;
			}
			case 40: {
				offset = 38;
				break;
			}
			case 41: {
				offset = 32;
				break;
			}
			case 42: {
				offset = 42;
				break;
			}
			case 43: {
				offset = 49;
				break;
			}
			case 44: {
				offset = 39;
				break;
			}
			case 45: {
				offset = 10;
				break;
			}
			case 46: {
				offset = 27;
				break;
			}
			case 47: {
				offset = 11;
				break;
			}
			case 48: {
				offset = 5;
				break;
			}
			case 49: {
				offset = 28;
				break;
			}
			case 50: {
				offset = 18;
				break;
			}
			case 51: {
				offset = 4;
				break;
			}
			case 52: {
				offset = 58;
				break;
			}
			case 53: {
				offset = 20;
				break;
			}
			case 54: {
				offset = 44;
				break;
			}
			case 55: {
				offset = 61;
				break;
			}
			case 56: {
				offset = 53;
				break;
			}
			case 57: {
				offset = 33;
				break;
			}
			case 58: {
				offset = 22;
				break;
			}
			case 59: {
				offset = 55;
				break;
			}
			case 60: {
				offset = 29;
				break;
			}
			case 61: {
				offset = 7;
				break;
			}
			case 62: {
				offset = 47;
				break;
			}
		}
		final int shift = offset;
		final int[] masks = new int[6];
		// Six 7-bit fields of the key, highest first, each minus the shift and wrapped into 0 to
		// 127: a field of 5 with shift 14 gives 5 - 14 = -9, plus 128 = 119.
		for (int i = 0; i < 6; ++i) {
			int value = (int) (key >>> 7 * (5 - i) & 0x7FL) - shift;
			if (value < 0) {
				value += 128;
			}
			masks[i] = value;
		}
		final char[] charArray = ((String) Notifications.cacheValues[slot]).toCharArray();
		// Characters are XORed with the masks in turn, cycling every six; a zero mask stops the
		// loop and leaves the rest of the text unchanged.
		for (int j = 0; j < charArray.length; ++j) {
			final int mask = masks[j % masks.length];
			if (mask == 0) {
				break;
			}
			charArray[j] ^= mask;
		}
		Notifications.cacheNames[slot] = new String(charArray);
		return slot;
	}

	/**
	 * Loads the class named at the key's slot with Class.forName on first use and stores the Class
	 * in place of the String; later calls and pre-filled slots return the stored Class. A load
	 * failure becomes a RuntimeException carrying only the exception's text.
	 */
	private static Class<?> resolveClass(final long key) {
		Class<?> clazz;
		final int slot = decodeIndex(key);
		final Object o = Notifications.cacheValues[slot];
		try {
			if (o instanceof String) {
				clazz = Class.forName(Notifications.cacheNames[slot]);
				Notifications.cacheValues[slot] = clazz;
				return clazz;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		clazz = (Class<?>) o;
		return clazz;
	}

	/**
	 * The decoded entry is a base-36 owner class key, a character 8, the field name, another
	 * character 8 and a base-36 field type key. The search walks the owner and its superclasses,
	 * checking each class's declared fields and then its interfaces, and stores the found Field in
	 * the slot. Reaching java.lang.Object without a match throws a RuntimeException naming owner,
	 * type and field.
	 */
	private static Field resolveField(final long key) {
		final int slot = decodeIndex(key);
		final Object o = Notifications.cacheValues[slot];
		if (o instanceof String) {
			final String s = Notifications.cacheNames[slot];
			final int separator = s.indexOf(8);
			final Class<?> owner = resolveClass(Long.parseLong(s.substring(0, separator), 36));
			final int nameStart = separator + 1;
			final int nameEnd = s.indexOf(8, nameStart);
			final String fieldName = s.substring(nameStart, nameEnd);
			final Class<?> fieldType = resolveClass(Long.parseLong(s.substring(nameEnd + 1), 36));
			Class<?> clazz = owner;
			while (true) {
				final Field declaredField = findDeclaredField(clazz, fieldName, fieldType);
				if (declaredField != null) {
					Notifications.cacheValues[slot] = declaredField;
					return declaredField;
				}
				final Class<?>[] interfaces = clazz.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; ++i) {
						final Field fieldInHierarchy = findFieldInHierarchy(interfaces[i], fieldName, fieldType);
						if (fieldInHierarchy != null) {
							Notifications.cacheValues[slot] = fieldInHierarchy;
							return fieldInHierarchy;
						}
					}
				}
				if (clazz.getName().equals("java.lang.Object")) {
					final StringBuffer sb = new StringBuffer();
					sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
					throw new RuntimeException(sb.toString());
				}
				clazz = clazz.getSuperclass();
				// A class with no superclass, such as an interface, continues the walk from the
				// class at this fixed key.
				if (clazz == null) {
					clazz = resolveClass(393378908732325L);
				}
			}
		}
		return (Field) o;
	}

	/**
	 * The decoded entry is an owner class key, the method name, then one base-36 class key per
	 * type, each followed by a character 8, with the return type last. For an entry with three
	 * type keys after the name, count is 3, the first two become parameter types and the third the
	 * return type. Declared methods of the owner and its superclasses are searched first, then
	 * interfaces along the same chain; the found Method is stored in the slot.
	 */
	private static Method resolveMethod(final long key) {
		final int slot = decodeIndex(key);
		final Object o = Notifications.cacheValues[slot];
		if (o instanceof String) {
			final String s = Notifications.cacheNames[slot];
			final int separator = s.indexOf(8);
			final Class<?> owner = resolveClass(Long.parseLong(s.substring(0, separator), 36));
			final int nameStart = separator + 1;
			final int nameEnd = s.indexOf(8, nameStart);
			final String methodName = s.substring(nameStart, nameEnd);
			int count = -1;
			int fromIndex = nameEnd;
			// Counts the separators after the name; since each type key ends with one, the count
			// equals the number of type keys.
			do {
				++count;
				++fromIndex;
			} while ((fromIndex = s.indexOf(8, fromIndex)) > -1);
			final Class<?>[] paramTypes = new Class<?>[count - 1];
			Class<?> returnType = null;
			int beginIndex = nameEnd + 1;
			for (int i = 0; i < count; ++i) {
				final int index = s.indexOf(8, beginIndex);
				// Every parsed type passes through returnType, so after the loop it holds the last
				// key, the return type.
				returnType = resolveClass(Long.parseLong(s.substring(beginIndex, index), 36));
				if (i < paramTypes.length) {
					paramTypes[i] = returnType;
				}
				beginIndex = index + 1;
			}
			Class<?> clazz = owner;
			while (true) {
				final Method declaredMethod = findDeclaredMethod(clazz, methodName, returnType, paramTypes.length, paramTypes);
				if (declaredMethod != null) {
					Notifications.cacheValues[slot] = declaredMethod;
					return declaredMethod;
				}
				if (clazz.getName().equals("java.lang.Object")) {
					break;
				}
				clazz = clazz.getSuperclass();
				if (clazz == null) {
					resolveClass(393378908732325L);
					break;
				}
			}
			// Second pass restarts from the owner and checks the interfaces of each class in the
			// superclass chain, recursing into their superinterfaces.
			clazz = owner;
			while (true) {
				final Class<?>[] interfaces = clazz.getInterfaces();
				if (interfaces != null) {
					for (int j = 0; j < interfaces.length; ++j) {
						final Method methodInHierarchy = findMethodInHierarchy(interfaces[j], methodName, returnType, paramTypes.length, paramTypes);
						if (methodInHierarchy != null) {
							Notifications.cacheValues[slot] = methodInHierarchy;
							return methodInHierarchy;
						}
					}
				}
				if (clazz.getName().equals("java.lang.Object")) {
					break;
				}
				clazz = clazz.getSuperclass();
				if (clazz == null) {
					clazz = resolveClass(393378908732325L);
				}
			}
			// Neither pass found a match, so the message lists owner, return type, name and
			// parameter types.
			final StringBuffer sb = new StringBuffer();
			sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
			for (int k = 0; k < paramTypes.length; ++k) {
				sb.append(paramTypes[k].getName());
				if (k + 1 < paramTypes.length) {
					sb.append(", ");
				}
			}
			sb.append(')');
			throw new RuntimeException(sb.toString());
		}
		return (Method) o;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
		throw (T) t;
	}

	/**
	 * Fetches bytes for a path through the call site in slot 0, created on first use from
	 * bootstrapHandle with the (String, long) to byte[] type. A link failure is stored in the slot
	 * and rethrown by every later call. invokeExact needs the exact argument and return types, so
	 * the cast to byte[] and the long key are required.
	 */
	private static byte[] decodeBytes(final String path, final long key) {
		final int slot = 0;
		CallSiteLinkage cell = CallSiteLinkage.cells.get(slot);
		if (cell == null) {
			try {
				cell = CallSiteLinkage.keep(slot, CallSiteLinkage.site((MethodHandle) Notifications.bootstrapHandle(), MethodHandles.lookup(), "", (MethodType) Notifications.decodeBytesType()), null);
			} catch (LinkageError error) {
				cell = CallSiteLinkage.keep(slot, null, error);
			}
		}
		try {
			return (byte[]) ((CallSite) cell.get()).getTarget().invokeExact(path, key);
		} catch (Throwable t) {
			throw CallSiteLinkage.pass(t);
		}
	}

	/**
	 * Caches in slot 1 a static handle on this class with the bootstrap type; a reflective failure
	 * is turned into the matching LinkageError and stored, so later calls rethrow it.
	 */
	private static MethodHandle bootstrapHandle() {
		final int slot = 1;
		CallSiteLinkage cell = CallSiteLinkage.cells.get(slot);
		if (cell == null) {
			try {
				cell = CallSiteLinkage.keep(slot, MethodHandles.lookup().findStatic((Class) Notifications.class, "", (MethodType) Notifications.bootstrapType()), null);
			} catch (ReflectiveOperationException ex) {
				cell = CallSiteLinkage.keep(slot, null, CallSiteLinkage.failure(ex));
			} catch (LinkageError error) {
				cell = CallSiteLinkage.keep(slot, null, error);
			}
		}
		return (MethodHandle) cell.get();
	}

	/**
	 * Lookup, name and type in, CallSite out, the shape site() calls the bootstrap handle with.
	 */
	private static MethodType bootstrapType() {
		final Class<?>[] ptypes = { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(CallSite.class, ptypes);
	}

	/**
	 * The exact type decodeBytes calls its site with; a mismatch would fail the target check in
	 * site().
	 */
	private static MethodType decodeBytesType() {
		final Class<?>[] ptypes = { String.class, Long.TYPE };
		return MethodType.methodType((Class) byte[].class, ptypes);
	}

	/**
	 * Returns the string for an id and key through the site in slot 2, built once with the (int,
	 * long) to String type; the result or link error is kept for every later call.
	 */
	private static String decodeString1(final int id, final long key) {
		final int slot = 2;
		CallSiteLinkage cell = CallSiteLinkage.cells.get(slot);
		if (cell == null) {
			try {
				cell = CallSiteLinkage.keep(slot, CallSiteLinkage.site((MethodHandle) Notifications.bootstrapHandle(), MethodHandles.lookup(), "", (MethodType) Notifications.decodeStringType()), null);
			} catch (LinkageError error) {
				cell = CallSiteLinkage.keep(slot, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
		} catch (Throwable t) {
			throw CallSiteLinkage.pass(t);
		}
	}

	/**
	 * Shared by every decodeString method; the int id and long key must match it exactly for
	 * invokeExact.
	 */
	private static MethodType decodeStringType() {
		final Class<?>[] ptypes = { Integer.TYPE, Long.TYPE };
		return MethodType.methodType((Class) String.class, ptypes);
	}

	/**
	 * Same lazy pattern as decodeString1, on slot 3.
	 */
	private static String decodeString2(final int id, final long key) {
		final int slot = 3;
		CallSiteLinkage cell = CallSiteLinkage.cells.get(slot);
		if (cell == null) {
			try {
				cell = CallSiteLinkage.keep(slot, CallSiteLinkage.site((MethodHandle) Notifications.bootstrapHandle(), MethodHandles.lookup(), "", (MethodType) Notifications.decodeStringType()), null);
			} catch (LinkageError error) {
				cell = CallSiteLinkage.keep(slot, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
		} catch (Throwable t) {
			throw CallSiteLinkage.pass(t);
		}
	}

	/**
	 * Same lazy pattern, on slot 4; loadTexture uses this result as the fallback texture name.
	 */
	private static String decodeString3(final int id, final long key) {
		final int slot = 4;
		CallSiteLinkage cell = CallSiteLinkage.cells.get(slot);
		if (cell == null) {
			try {
				cell = CallSiteLinkage.keep(slot, CallSiteLinkage.site((MethodHandle) Notifications.bootstrapHandle(), MethodHandles.lookup(), "", (MethodType) Notifications.decodeStringType()), null);
			} catch (LinkageError error) {
				cell = CallSiteLinkage.keep(slot, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
		} catch (Throwable t) {
			throw CallSiteLinkage.pass(t);
		}
	}

	/**
	 * Caches in slot 5 the static handle that bootstrapCallSite places behind every new site,
	 * converting reflective failures to LinkageErrors as bootstrapHandle does.
	 */
	private static MethodHandle invokeHandle() {
		final int slot = 5;
		CallSiteLinkage cell = CallSiteLinkage.cells.get(slot);
		if (cell == null) {
			try {
				cell = CallSiteLinkage.keep(slot, MethodHandles.lookup().findStatic((Class) Notifications.class, "", (MethodType) Notifications.invokeType()), null);
			} catch (ReflectiveOperationException ex) {
				cell = CallSiteLinkage.keep(slot, null, CallSiteLinkage.failure(ex));
			} catch (LinkageError error) {
				cell = CallSiteLinkage.keep(slot, null, error);
			}
		}
		return (MethodHandle) cell.get();
	}

	/**
	 * Lookup, site, name, type and the collected arguments, matching the parameters of
	 * bootstrapInvoke.
	 */
	private static MethodType invokeType() {
		final Class<?>[] ptypes = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
		return MethodType.methodType(Object.class, ptypes);
	}

	/**
	 * Same lazy pattern on slot 6; this and each following decodeString method owns the next slot,
	 * up to slot 25 for decodeString23.
	 */
	private static String decodeString4(final int id, final long key) {
		final int slot = 6;
		CallSiteLinkage cell = CallSiteLinkage.cells.get(slot);
		if (cell == null) {
			try {
				cell = CallSiteLinkage.keep(slot, CallSiteLinkage.site((MethodHandle) Notifications.bootstrapHandle(), MethodHandles.lookup(), "", (MethodType) Notifications.decodeStringType()), null);
			} catch (LinkageError error) {
				cell = CallSiteLinkage.keep(slot, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
		} catch (Throwable t) {
			throw CallSiteLinkage.pass(t);
		}
	}

	/**
	 * Slot 7.
	 */
	private static String decodeString5(final int id, final long key) {
		final int slot = 7;
		CallSiteLinkage cell = CallSiteLinkage.cells.get(slot);
		if (cell == null) {
			try {
				cell = CallSiteLinkage.keep(slot, CallSiteLinkage.site((MethodHandle) Notifications.bootstrapHandle(), MethodHandles.lookup(), "", (MethodType) Notifications.decodeStringType()), null);
			} catch (LinkageError error) {
				cell = CallSiteLinkage.keep(slot, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
		} catch (Throwable t) {
			throw CallSiteLinkage.pass(t);
		}
	}

	/**
	 * Slot 8.
	 */
	private static String decodeString6(final int id, final long key) {
		final int slot = 8;
		CallSiteLinkage cell = CallSiteLinkage.cells.get(slot);
		if (cell == null) {
			try {
				cell = CallSiteLinkage.keep(slot, CallSiteLinkage.site((MethodHandle) Notifications.bootstrapHandle(), MethodHandles.lookup(), "", (MethodType) Notifications.decodeStringType()), null);
			} catch (LinkageError error) {
				cell = CallSiteLinkage.keep(slot, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
		} catch (Throwable t) {
			throw CallSiteLinkage.pass(t);
		}
	}

	/**
	 * Slot 9.
	 */
	private static String decodeString7(final int id, final long key) {
		final int slot = 9;
		CallSiteLinkage cell = CallSiteLinkage.cells.get(slot);
		if (cell == null) {
			try {
				cell = CallSiteLinkage.keep(slot, CallSiteLinkage.site((MethodHandle) Notifications.bootstrapHandle(), MethodHandles.lookup(), "", (MethodType) Notifications.decodeStringType()), null);
			} catch (LinkageError error) {
				cell = CallSiteLinkage.keep(slot, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
		} catch (Throwable t) {
			throw CallSiteLinkage.pass(t);
		}
	}

	/**
	 * Slot 10.
	 */
	private static String decodeString8(final int id, final long key) {
		final int slot = 10;
		CallSiteLinkage cell = CallSiteLinkage.cells.get(slot);
		if (cell == null) {
			try {
				cell = CallSiteLinkage.keep(slot, CallSiteLinkage.site((MethodHandle) Notifications.bootstrapHandle(), MethodHandles.lookup(), "", (MethodType) Notifications.decodeStringType()), null);
			} catch (LinkageError error) {
				cell = CallSiteLinkage.keep(slot, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
		} catch (Throwable t) {
			throw CallSiteLinkage.pass(t);
		}
	}

	/**
	 * Slot 11.
	 */
	private static String decodeString9(final int id, final long key) {
		final int slot = 11;
		CallSiteLinkage cell = CallSiteLinkage.cells.get(slot);
		if (cell == null) {
			try {
				cell = CallSiteLinkage.keep(slot, CallSiteLinkage.site((MethodHandle) Notifications.bootstrapHandle(), MethodHandles.lookup(), "", (MethodType) Notifications.decodeStringType()), null);
			} catch (LinkageError error) {
				cell = CallSiteLinkage.keep(slot, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
		} catch (Throwable t) {
			throw CallSiteLinkage.pass(t);
		}
	}

	/**
	 * Slot 12.
	 */
	private static String decodeString10(final int id, final long key) {
		final int slot = 12;
		CallSiteLinkage cell = CallSiteLinkage.cells.get(slot);
		if (cell == null) {
			try {
				cell = CallSiteLinkage.keep(slot, CallSiteLinkage.site((MethodHandle) Notifications.bootstrapHandle(), MethodHandles.lookup(), "", (MethodType) Notifications.decodeStringType()), null);
			} catch (LinkageError error) {
				cell = CallSiteLinkage.keep(slot, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
		} catch (Throwable t) {
			throw CallSiteLinkage.pass(t);
		}
	}

	/**
	 * Slot 13.
	 */
	private static String decodeString11(final int id, final long key) {
		final int slot = 13;
		CallSiteLinkage cell = CallSiteLinkage.cells.get(slot);
		if (cell == null) {
			try {
				cell = CallSiteLinkage.keep(slot, CallSiteLinkage.site((MethodHandle) Notifications.bootstrapHandle(), MethodHandles.lookup(), "", (MethodType) Notifications.decodeStringType()), null);
			} catch (LinkageError error) {
				cell = CallSiteLinkage.keep(slot, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
		} catch (Throwable t) {
			throw CallSiteLinkage.pass(t);
		}
	}

	/**
	 * Slot 14.
	 */
	private static String decodeString12(final int id, final long key) {
		final int slot = 14;
		CallSiteLinkage cell = CallSiteLinkage.cells.get(slot);
		if (cell == null) {
			try {
				cell = CallSiteLinkage.keep(slot, CallSiteLinkage.site((MethodHandle) Notifications.bootstrapHandle(), MethodHandles.lookup(), "", (MethodType) Notifications.decodeStringType()), null);
			} catch (LinkageError error) {
				cell = CallSiteLinkage.keep(slot, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
		} catch (Throwable t) {
			throw CallSiteLinkage.pass(t);
		}
	}

	/**
	 * Slot 15.
	 */
	private static String decodeString13(final int id, final long key) {
		final int slot = 15;
		CallSiteLinkage cell = CallSiteLinkage.cells.get(slot);
		if (cell == null) {
			try {
				cell = CallSiteLinkage.keep(slot, CallSiteLinkage.site((MethodHandle) Notifications.bootstrapHandle(), MethodHandles.lookup(), "", (MethodType) Notifications.decodeStringType()), null);
			} catch (LinkageError error) {
				cell = CallSiteLinkage.keep(slot, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
		} catch (Throwable t) {
			throw CallSiteLinkage.pass(t);
		}
	}

	/**
	 * Slot 16.
	 */
	private static String decodeString14(final int id, final long key) {
		final int slot = 16;
		CallSiteLinkage cell = CallSiteLinkage.cells.get(slot);
		if (cell == null) {
			try {
				cell = CallSiteLinkage.keep(slot, CallSiteLinkage.site((MethodHandle) Notifications.bootstrapHandle(), MethodHandles.lookup(), "", (MethodType) Notifications.decodeStringType()), null);
			} catch (LinkageError error) {
				cell = CallSiteLinkage.keep(slot, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
		} catch (Throwable t) {
			throw CallSiteLinkage.pass(t);
		}
	}

	/**
	 * Slot 17.
	 */
	private static String decodeString15(final int id, final long key) {
		final int slot = 17;
		CallSiteLinkage cell = CallSiteLinkage.cells.get(slot);
		if (cell == null) {
			try {
				cell = CallSiteLinkage.keep(slot, CallSiteLinkage.site((MethodHandle) Notifications.bootstrapHandle(), MethodHandles.lookup(), "", (MethodType) Notifications.decodeStringType()), null);
			} catch (LinkageError error) {
				cell = CallSiteLinkage.keep(slot, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
		} catch (Throwable t) {
			throw CallSiteLinkage.pass(t);
		}
	}

	/**
	 * Slot 18.
	 */
	private static String decodeString16(final int id, final long key) {
		final int slot = 18;
		CallSiteLinkage cell = CallSiteLinkage.cells.get(slot);
		if (cell == null) {
			try {
				cell = CallSiteLinkage.keep(slot, CallSiteLinkage.site((MethodHandle) Notifications.bootstrapHandle(), MethodHandles.lookup(), "", (MethodType) Notifications.decodeStringType()), null);
			} catch (LinkageError error) {
				cell = CallSiteLinkage.keep(slot, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
		} catch (Throwable t) {
			throw CallSiteLinkage.pass(t);
		}
	}

	/**
	 * Slot 19.
	 */
	private static String decodeString17(final int id, final long key) {
		final int slot = 19;
		CallSiteLinkage cell = CallSiteLinkage.cells.get(slot);
		if (cell == null) {
			try {
				cell = CallSiteLinkage.keep(slot, CallSiteLinkage.site((MethodHandle) Notifications.bootstrapHandle(), MethodHandles.lookup(), "", (MethodType) Notifications.decodeStringType()), null);
			} catch (LinkageError error) {
				cell = CallSiteLinkage.keep(slot, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
		} catch (Throwable t) {
			throw CallSiteLinkage.pass(t);
		}
	}

	/**
	 * Slot 20.
	 */
	private static String decodeString18(final int id, final long key) {
		final int slot = 20;
		CallSiteLinkage cell = CallSiteLinkage.cells.get(slot);
		if (cell == null) {
			try {
				cell = CallSiteLinkage.keep(slot, CallSiteLinkage.site((MethodHandle) Notifications.bootstrapHandle(), MethodHandles.lookup(), "", (MethodType) Notifications.decodeStringType()), null);
			} catch (LinkageError error) {
				cell = CallSiteLinkage.keep(slot, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
		} catch (Throwable t) {
			throw CallSiteLinkage.pass(t);
		}
	}

	/**
	 * Slot 21.
	 */
	private static String decodeString19(final int id, final long key) {
		final int slot = 21;
		CallSiteLinkage cell = CallSiteLinkage.cells.get(slot);
		if (cell == null) {
			try {
				cell = CallSiteLinkage.keep(slot, CallSiteLinkage.site((MethodHandle) Notifications.bootstrapHandle(), MethodHandles.lookup(), "", (MethodType) Notifications.decodeStringType()), null);
			} catch (LinkageError error) {
				cell = CallSiteLinkage.keep(slot, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
		} catch (Throwable t) {
			throw CallSiteLinkage.pass(t);
		}
	}

	/**
	 * Slot 22.
	 */
	private static String decodeString20(final int id, final long key) {
		final int slot = 22;
		CallSiteLinkage cell = CallSiteLinkage.cells.get(slot);
		if (cell == null) {
			try {
				cell = CallSiteLinkage.keep(slot, CallSiteLinkage.site((MethodHandle) Notifications.bootstrapHandle(), MethodHandles.lookup(), "", (MethodType) Notifications.decodeStringType()), null);
			} catch (LinkageError error) {
				cell = CallSiteLinkage.keep(slot, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
		} catch (Throwable t) {
			throw CallSiteLinkage.pass(t);
		}
	}

	/**
	 * Slot 23.
	 */
	private static String decodeString21(final int id, final long key) {
		final int slot = 23;
		CallSiteLinkage cell = CallSiteLinkage.cells.get(slot);
		if (cell == null) {
			try {
				cell = CallSiteLinkage.keep(slot, CallSiteLinkage.site((MethodHandle) Notifications.bootstrapHandle(), MethodHandles.lookup(), "", (MethodType) Notifications.decodeStringType()), null);
			} catch (LinkageError error) {
				cell = CallSiteLinkage.keep(slot, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
		} catch (Throwable t) {
			throw CallSiteLinkage.pass(t);
		}
	}

	/**
	 * Slot 24.
	 */
	private static String decodeString22(final int id, final long key) {
		final int slot = 24;
		CallSiteLinkage cell = CallSiteLinkage.cells.get(slot);
		if (cell == null) {
			try {
				cell = CallSiteLinkage.keep(slot, CallSiteLinkage.site((MethodHandle) Notifications.bootstrapHandle(), MethodHandles.lookup(), "", (MethodType) Notifications.decodeStringType()), null);
			} catch (LinkageError error) {
				cell = CallSiteLinkage.keep(slot, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
		} catch (Throwable t) {
			throw CallSiteLinkage.pass(t);
		}
	}

	/**
	 * Slot 25, the last of the twenty-six cells.
	 */
	private static String decodeString23(final int id, final long key) {
		final int slot = 25;
		CallSiteLinkage cell = CallSiteLinkage.cells.get(slot);
		if (cell == null) {
			try {
				cell = CallSiteLinkage.keep(slot, CallSiteLinkage.site((MethodHandle) Notifications.bootstrapHandle(), MethodHandles.lookup(), "", (MethodType) Notifications.decodeStringType()), null);
			} catch (LinkageError error) {
				cell = CallSiteLinkage.keep(slot, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
		} catch (Throwable t) {
			throw CallSiteLinkage.pass(t);
		}
	}

}
