/*
 * Renders and measures text in one of two ways: through a TextRenderer2 built from an AWT font
 * when ModuleManager2.isCompatible() is true, otherwise through GameClient's renderer inside a GL
 * scale of fontSize/16. Strings are passed through the scheduler strategy's translate, and each
 * '\247' with the character after it is stripped, with results cached per string; widths are
 * cached too, and both caches are cleared when the display scale factor changes. On the
 * custom-font path, shadowed variants first draw a copy offset by half a unit, then the main text.
 * A separate static part resolves classes, methods and fields from slot tables into reflective
 * objects and method handles, linked lazily through mutable call sites; lookupString uses this to
 * supply the fallback font name.
 */
package app.linkage;

import java.awt.Color;
import java.awt.Font;
import java.io.ByteArrayInputStream;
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

/**
 * Draws and measures text, either with a custom font or with the game's own renderer.
 */
public class TextRenderer {
	/**
	 * Sets the GL scale on the game-renderer path as fontSize/16, so 24 gives 1.5 and 8 gives 0.5.
	 */
	private final int fontSize;
	private TextRenderer2 font;
	/**
	 * Keyed by the translated, stripped string; values hold only for the scale factor in
	 * cachedScale.
	 */
	private HashMap<String, Double> widthCache = new HashMap<String, Double>();
	/**
	 * Maps a string to its copy without '\247' codes; filled by both drawStrippedString and
	 * computeStringWidth.
	 */
	private HashMap<String, String> stripCache = new HashMap<String, String>();
	private static Component2[] registry;
	/**
	 * Starts at 0, so the first computeStringWidth call with a nonzero scale factor clears the
	 * still-empty caches and records the factor.
	 */
	double cachedScale = 0.0D;
	/**
	 * When false, drawStringRaw and drawTwoColorStringFlag draw the string untranslated; the
	 * measuring methods translate regardless.
	 */
	private boolean translateEnabled = true;

	/**
	 * Each entry is either a String placeholder, meaning unresolved, or the resolved Class, Method
	 * or Field, which replaces it in place.
	 */
	private static final Object[] slots = new Object[5];
	/**
	 * Descriptor text per slot index, set by initTables or filled lazily by decodeIndex.
	 */
	private static final String[] linkNames = new String[5];

	static {
		// Must run before any resolve call reads slots or linkNames.
		initTables();
		// An already-set registry is kept; otherwise a three-element array is installed.
		if (getRegistry() == null) setRegistry(new Component2[3]);
	}

	/**
	 * Creates a TextRenderer for the named font at the given size.
	 *
	 * @param fontName the name of the font.
	 * @param size     the font size to use.
	 */
	public TextRenderer(final String fontName, final int size) {
		this.fontSize = size;
		this.font = new TextRenderer2(new Font(fontName, Font.PLAIN, size));
	}

	/**
	 * Creates a TextRenderer for the supplied TrueType font data file and size
	 *
	 * @param fontData the font, in bytes
	 * @param size     the font size
	 */
	public TextRenderer(final byte[] fontData, final int size) {
		this.fontSize = size;
		Font baseFont = null;

		// If the data cannot be parsed, the error is reported and baseFont stays null, so the
		// fallback below is used.
		try {
			baseFont = Font.createFont(Font.TRUETYPE_FONT,
					new ByteArrayInputStream(fontData));
		} catch (Exception e) {
			AppController.reportError(e);
		}

		// Fallback is a plain font whose name comes from lookupString, which links its call site
		// on first use.
		if (baseFont == null) baseFont = new Font(lookupString(641, 327847011758298L), Font.PLAIN, size);
		// Font.createFont yields a font of size 1, so the size is applied by deriving a
		// float-sized copy.
		final Font derived = baseFont.deriveFont((float) size);
		this.font = new TextRenderer2(derived);
	}

	/**
	 * Draws a string centered on the given x-coordinate, with a shadow when the custom font is active.
	 *
	 * @param string the string to be drawn.
	 * @param x      the x-coordinate of the string's center.
	 * @param y      the y-coordinate where to render the string.
	 */
	public void drawShadowedString(final String string, final double x, final double y, final Color color) {
		// Custom-font path: a shadow copy half a unit down-right in color Integer.MIN_VALUE
		// (0x80000000), then the main text, both centered on x.
		if (ModuleManager2.isCompatible()) {
			this.drawCenteredString(string, x + 0.5D, y + 0.5D, Integer.MIN_VALUE);
			this.drawCenteredString(string, x, y, color);
			return;
		}

		// Game path: shifts left by half the width, e.g. width 40 at x 100 starts at 80; no shadow
		// is drawn here.
		this.drawString(string, x - this.getCachedStringWidth(string) / 2D, y, color);
	}

	/**
	 * returns the font size of this text renderer
	 */
	public int getFontSize() {
		return this.fontSize;
	}

	/**
	 * Draws a string using this renderer's font
	 *
	 * @param s     the string
	 * @param x     the x-coordinate of the start of the string
	 * @param y     the y-coordinate of the string
	 * @param color java.awt.Color containing the RGB values
	 */
	public void drawString(final String s, final double x, final double y, final Color color) {
		drawScaledString(s, x, y, color, false);
	}

	/**
	 * Draws a string using the packed ARGB value of the given color
	 *
	 * @param s     the string
	 * @param x     the x-coordinate of the start of the string
	 * @param y     the y-coordinate of the string
	 * @param color java.awt.Color containing the RGB values
	 */
	public void drawStringPacked(final String s, final double x, final double y, final Color color) {
		// A MutableColor supplies its own ARGB through toArgb; any other Color uses getRGB.
		final int argb = color instanceof MutableColor ? ((MutableColor) color).toArgb() : color.getRGB();
		drawStringRaw(s, x, y, argb, false);
	}

	public void drawStringPacked(final String s, final double x, final double y, final Color color, final boolean forceSize) {
		final int argb = color instanceof MutableColor ? ((MutableColor) color).toArgb() : color.getRGB();
		// forceSize true makes drawStringRaw use the game renderer even when the custom font is
		// active.
		drawStringRaw(s, x, y, argb, forceSize);
	}

	private static MethodType linkType() {
		// The (int, long) -> String shape that lookupString's call site must have for invokeExact.
		return MethodType.methodType(String.class, int.class, long.class);
	}

	private static MethodHandle callSiteFactory() {
		// Cell 1 caches the bootstrap factory handle; a lookup failure is stored as a LinkageError
		// and rethrown by get() on every later call.
		CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(TextRenderer.class, "", callSiteFactoryType()), null);
			} catch (ReflectiveOperationException error) {
				linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType callSiteFactoryType() {
		// Matches bootstrapCallSite's parameters and CallSite return type.
		return MethodType.methodType(
				CallSite.class,
				new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
	}

	private static String lookupString(final int salt, final long emax) {
		// Cell 0 holds the call site, built once; later calls reuse it and invoke its current
		// target.
		CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(callSiteFactory(),
						MethodHandles.lookup(), "", linkType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(0, null, error);
			}
		}

		try {
			// invokeExact needs the exact (int, long) -> String type, which the primitive
			// arguments and the String cast supply; any throwable is rethrown unchanged by pass.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, emax);
		} catch (Throwable e) {
			throw CallSiteLinkage.pass(e);
		}
	}

	private static void initTables() {
		// Index 1 starts resolved to Integer.TYPE with its descriptor; the other slots start as
		// String placeholders that the resolve methods treat as unresolved.
		final Object[] s = slots;
		final String[] n = linkNames;
		String ept = "";

		s[0] = ept;
		n[1] = "java/lang/Integer";
		s[1] = Integer.TYPE;
		s[2] = ept;
		s[3] = ept;
		s[4] = ept;
	}

	/**
	 * Resolves a slot to a Class: a String slot is replaced by Class.forName of its linkNames
	 * entry, and any other value is returned as stored.
	 */
	private static Class resolveClass(long emax) {
		Object resolved = null;

		final int index = decodeIndex(emax);
		Object value = slots[index];
		try {
			if (value instanceof String) {
				resolved = Class.forName(linkNames[index]);
				slots[index] = resolved;
				return (Class) resolved;
			}

			resolved = value;
		} catch (Exception e) {
			// Only the exception's text is kept; the original is not attached as cause.
			throw new RuntimeException(e.toString());
		}

		return (Class) resolved;
	}

	/**
	 * The linkNames descriptor holds fields separated by the character with code 8: owner key in
	 * base 36, method name, then base-36 type keys, each followed by a separator, where the last
	 * key is the return type.
	 */
	private static Method resolveMethod(long emax) {
		final int index = decodeIndex(emax);
		Object value = slots[index];
		if (value instanceof String) {
			final String info = linkNames[index];

			int ptot = info.indexOf(8);
			// The base-36 value is a full key whose top bits select the slot resolveClass reads.
			final Class owner = resolveClass(Long.parseLong(info.substring(0, ptot), 36));
			++ptot;
			int ptot2 = info.indexOf(8, ptot);
			final String methodName = info.substring(ptot, ptot2);

			// count the remaining separated type entries
			int itot = -1;
			// For a tail "A<8>B<8>R<8>" after the name, the loop finds three more separators, so
			// itot is 3: two argument types and a return type.
			int scan = ptot2;
			do {
				++itot;
				++scan;
				scan = info.indexOf(8, scan);
			} while (scan > -1);

			// The final type entry is the return type, so one fewer argument slot than entries.
			final Class[] argTypes = new Class[itot - 1];
			Class returnClass = null;
			ptot = ptot2 + 1;
			// Every entry is resolved; only the last, past argTypes.length, is left in
			// returnClass.
			for (int k = 0; k < itot; ++k) {
				ptot2 = info.indexOf(8, ptot);
				returnClass = resolveClass(Long.parseLong(info.substring(ptot, ptot2), 36));
				if (k < argTypes.length) {
					argTypes[k] = returnClass;
				}

				ptot = ptot2 + 1;
			}

			Class cs = owner;
			// First pass: methods declared on the owner, then on each superclass up to
			// java.lang.Object, matched exactly; a null superclass ends the pass.
			while (true) {
				final Method meth = findDeclaredMethod(cs, methodName, returnClass, argTypes.length, argTypes);
				if (meth != null) {
					value = meth;
					slots[index] = meth;
					return meth;
				}

				if (cs.getName().equals("java.lang.Object")) {
					break;
				}

				cs = cs.getSuperclass();
				if (cs == null) {
					cs = resolveClass(238539912822865L);
					break;
				}
			}

			// Second pass: at the owner and each superclass, searches every interface and its
			// superinterfaces; when getSuperclass returns null, the walk goes on from a class
			// resolved from a fixed key.
			cs = owner;
			do {
				final Class[] scs = cs.getInterfaces();
				if (scs != null) {
					for (int i = 0; i < scs.length; ++i) {
						final Method meth = findMethodInHierarchy(scs[i], methodName, returnClass, argTypes.length, argTypes);
						if (meth != null) {
							value = meth;
							slots[index] = meth;
							return meth;
						}
					}
				}

				if (cs.getName().equals("java.lang.Object")) {
					break;
				}

				cs = cs.getSuperclass();
				if (cs == null) {
					cs = resolveClass(238539912822865L);
				}
			} while (true);

			// No match in either pass: the message lists owner, return type, name and
			// comma-separated argument types.
			final StringBuffer msgBuff = new StringBuffer();
			msgBuff.append("NoSuchMethodException in ").append(owner.getName()).append(' ');
			msgBuff.append(returnClass.getName()).append(' ').append(methodName).append('(');
			for (int i = 0; i < argTypes.length; ) {
				msgBuff.append(argTypes[i].getName());
				++i;
				if (i < argTypes.length) {
					msgBuff.append(", ");
				}
			}

			msgBuff.append(')');
			throw new RuntimeException(msgBuff.toString());
		} else {
			// An already-resolved slot returns the cached Method with no search.
			return (Method) value;
		}
	}

	/**
	 * The field descriptor is owner key, name and type key separated by code 8, with the type key
	 * running to the end of the text.
	 */
	private static Field resolveField(long emax) {
		final int index = decodeIndex(emax);
		final Object value = slots[index];
		if (value instanceof String) {
			final String field;

			final String info = linkNames[index];
			int ptot = info.indexOf(8);
			final Class owner = resolveClass(Long.parseLong(info.substring(0, ptot), 36));
			++ptot;

			int ptot2 = info.indexOf(8, ptot);
			field = info.substring(ptot, ptot2);
			++ptot2;
			final Class cls = resolveClass(Long.parseLong(info.substring(ptot2), 36));

			Class cs = owner;
			// At each level, declared fields are checked before interfaces; reaching
			// java.lang.Object without a match throws.
			do {
				final Field fld = findDeclaredField(cs, field, cls);
				if (fld != null) {
					slots[index] = fld;
					return fld;
				}

				final Class[] scs = cs.getInterfaces();
				if (scs != null) {
					for (int i = 0; i < scs.length; ++i) {
						final Field fld2 = findFieldInHierarchy(scs[i], field, cls);
						if (fld2 != null) {
							slots[index] = fld2;
							return fld2;
						}
					}
				}

				if (cs.getName().equals("java.lang.Object")) {
					final StringBuffer msgBuff = new StringBuffer();
					msgBuff.append("NoSuchFieldException in ").append(owner.getName());
					msgBuff.append(' ').append(cls.getName()).append(' ').append(field);
					throw new RuntimeException(msgBuff.toString());
				}

				cs = cs.getSuperclass();
				if (cs == null) {
					cs = resolveClass(238539912822865L);
				}
			} while (true);
		} else {
			return (Field) value;
		}
	}

	/**
	 * Searches declared members of cls only, of any access; name, return type and every parameter
	 * class must be identical, so subtypes never match.
	 */
	private static Method findDeclaredMethod(final Class cls, final String n, final Class retType, final int numArgs, final Class[] argTypes) {
		final Method[] mths = cls.getDeclaredMethods();
		for (int i = 0; i < mths.length; ++i) {
			final Method mth = mths[i];
			if (mth.getName().equals(n) && mth.getReturnType() == retType) {
				final Class[] args = mth.getParameterTypes();
				if (args.length != numArgs) continue;

				boolean w = true;
				for (int j = 0; j < numArgs; ++j) {
					if (args[j] != argTypes[j]) {
						w = false;
						break;
					}
				}

				if (w) return mth;
			}
		}

		return null;
	}

	/**
	 * Depth-first: cls itself first, then each superinterface recursively in declaration order.
	 */
	private static Method findMethodInHierarchy(final Class cls, final String n, final Class retType, final int numArgs, final Class[] argTypes) {
		final Method result = findDeclaredMethod(cls, n, retType, numArgs, argTypes);
		if (result != null) return result;

		final Class[] itfs = cls.getInterfaces();
		for (int i = 0; itfs != null && i < itfs.length; ++i) {
			final Method res = findMethodInHierarchy(itfs[i], n, retType, numArgs, argTypes);
			if (res != null) return res;
		}

		return null;
	}

	private static Field findFieldInHierarchy(final Class cls, final String n, final Class fieldClass) {
		final Field result = findDeclaredField(cls, n, fieldClass);
		if (result != null) return result;

		final Class[] itfs = cls.getInterfaces();
		for (int i = 0; itfs != null && i < itfs.length; ++i) {
			final Field res = findFieldInHierarchy(itfs[i], n, fieldClass);
			if (res != null) return res;
		}

		return null;
	}

	/**
	 * Matches the exact declared type, not assignable types.
	 */
	private static Field findDeclaredField(final Class cls, final String n, final Class fieldClass) {
		final Field flds[] = cls.getDeclaredFields();
		for (int i = 0; i < flds.length; ++i) {
			final Field fld = flds[i];
			if (fld.getName().equals(n) && fld.getType() == fieldClass) return fld;
		}

		return null;
	}

	/**
	 * Clears the cached widths and stripped strings. Called when the display scale changes.
	 */
	private void clearCaches() {
		// Both caches depend on the scale factor through translation and stripping of cached keys
		// and measured widths.
		this.widthCache.clear();
		this.stripCache.clear();
	}

	private static int decodeIndex(final long emax) {
		// The top 18 bits give the slot index, e.g. 1L << 46 selects slot 1; a filled linkNames
		// entry or an already-resolved slot returns at once.
		final int index = (int) (emax >>> 46);
		if (linkNames[index] != null) return index;

		final Object value = slots[index];
		if (!(value instanceof String)) return index;

		int b;
		// Bits 42 to 47 pick a base value b from a fixed table of 64 entries.
		switch ((int) (emax >>> 42 & 63L)) {
		case 0:
			b = 19;
			break;
		case 1:
			b = 31;
			break;
		case 2:
			b = 22;
			break;
		case 3:
			b = 37;
			break;
		case 4:
			b = 59;
			break;
		case 5:
			b = 10;
			break;
		case 6:
			b = 39;
			break;
		case 7:
			b = 28;
			break;
		case 8:
			b = 49;
			break;
		case 9:
			b = 3;
			break;
		case 10:
			b = 8;
			break;
		case 11:
			b = 32;
			break;
		case 12:
			b = 25;
			break;
		case 13:
			b = 2;
			break;
		case 14:
			b = 62;
			break;
		case 15:
			b = 36;
			break;
		case 16:
			b = 14;
			break;
		case 17:
			b = 35;
			break;
		case 18:
			b = 38;
			break;
		case 19:
			b = 24;
			break;
		case 20:
			b = 0;
			break;
		case 21:
			b = 15;
			break;
		case 22:
			b = 51;
			break;
		case 23:
			b = 44;
			break;
		case 24:
			b = 42;
			break;
		case 25:
			b = 17;
			break;
		case 26:
			b = 20;
			break;
		case 27:
			b = 21;
			break;
		case 28:
			b = 61;
			break;
		case 29:
			b = 55;
			break;
		case 30:
			b = 26;
			break;
		case 31:
			b = 6;
			break;
		case 32:
			b = 23;
			break;
		case 33:
			b = 7;
			break;
		case 34:
			b = 12;
			break;
		case 35:
			b = 43;
			break;
		case 36:
			b = 58;
			break;
		case 37:
			b = 45;
			break;
		case 38:
			b = 11;
			break;
		case 39:
			b = 47;
			break;
		case 40:
			b = 33;
			break;
		case 41:
			b = 48;
			break;
		case 42:
			b = 18;
			break;
		case 43:
			b = 1;
			break;
		case 44:
			b = 27;
			break;
		case 45:
			b = 40;
			break;
		case 46:
			b = 16;
			break;
		case 47:
			b = 41;
			break;
		case 48:
			b = 56;
			break;
		case 49:
			b = 30;
			break;
		case 50:
			b = 53;
			break;
		case 51:
			b = 5;
			break;
		case 52:
			b = 57;
			break;
		case 53:
			b = 54;
			break;
		case 54:
			b = 34;
			break;
		case 55:
			b = 4;
			break;
		case 56:
			b = 46;
			break;
		case 57:
			b = 60;
			break;
		case 58:
			b = 9;
			break;
		case 59:
			b = 63;
			break;
		case 60:
			b = 52;
			break;
		case 61:
			b = 50;
			break;
		case 62:
			b = 29;
			break;
		default:
			b = 13;
			break;
		}

		final int[] shifts = new int[6];
		// Splits the low 42 bits into six 7-bit groups, highest first, and subtracts b mod 128; a
		// group of 10 with b 3 gives 7, and a group of 2 with b 3 gives 127.
		for (int j = 0; j < 6; ++j) {
			int d = (int) (emax >>> 7 * (5 - j) & 127L) - b;
			if (d < 0) d += 128;

			shifts[j] = d;
		}

		final char[] vals = ((String) value).toCharArray();
		for (int k = 0; k < vals.length; ++k) {
			// The six values repeat across the characters; a zero value stops the loop and leaves
			// the rest unchanged.
			final int shift = shifts[k % shifts.length];
			if (shift == 0) break;

			vals[k] ^= shift;
		}

		// Stored so later calls for this index return at the first check.
		linkNames[index] = new String(vals);
		return index;
	}

	private static CallSite bootstrapCallSite(
			final MethodHandles.Lookup lookup, final String name, final MethodType type) {

		// The site's first target collects every call argument into an Object[] and passes it,
		// with lookup, site, name and type in front, to the invoker, which relinks the site.
		final MutableCallSite cs = new MutableCallSite(type);
		try {
			final MethodHandle bsmbase = invokerHandle();

			// asCollector folds the site's trailing type.parameterCount() arguments into one
			// array.
			final MethodHandle bsm = bsmbase.asCollector(Object[].class, type.parameterCount());
			final MethodHandle bmi = MethodHandles.insertArguments(bsm, 0, lookup, cs, name, type);

			// explicitCastArguments adapts the Object-typed handle to the exact site type.
			cs.setTarget(MethodHandles.explicitCastArguments(bmi, type));
			return cs;
		} catch (Exception e) {
			final StringBuilder msg = new StringBuilder().append("");
			msg.append(" : ").append(name).append((" : ")).append(type.toString());
			throw new RuntimeException(msg.toString(), e);
		}
	}

	private static MethodHandle invokerHandle() {
		// Cell 2 caches the invoker handle, storing any lookup failure as a LinkageError just as
		// callSiteFactory does.
		CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(2, MethodHandles.lookup().findStatic(TextRenderer.class, "", invokerType()), null);
			} catch (ReflectiveOperationException error) {
				linked = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(error));
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(2, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType invokerType() {
		// Matches bootstrapResolve's parameters and Object return type.
		return MethodType.methodType(
				Object.class,
				new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
	}

	/**
	 * Draws a string using this renderer's font
	 *
	 * @param s         the string
	 * @param x         the x-coordinate of the start of the string
	 * @param y         the y-coordinate of the string
	 * @param color     java.awt.Color containing the RGB values
	 * @param forceSize use the game's renderer even when the custom font is active
	 */
	public void drawScaledString(final String s, final double x, final double y, final Color color, final boolean forceSize) {
		// Custom-font path: a code-stripped shadow copy half a unit down-right, then the main text
		// through drawStringPacked.
		if (ModuleManager2.isCompatible() && !forceSize) {
			this.drawFormattedString(s, x + 0.5D, y + 0.5D, Integer.MIN_VALUE);
			this.drawStringPacked(s, x, y, color);
			return;
		}

		// The position is rounded up and divided by the scale so that, after glScalef, the text
		// lands at ceil(x); e.g. fontSize 8 gives 0.5, and x 10.2 becomes 11, then 22, drawn back
		// at 11.
		final float scale = this.fontSize / 16.0F;
		float ooscale = 1 / scale;
		final double newx = Math.ceil(x);
		final double newy = Math.ceil(y);
		final double adjx = newx * ooscale;
		final double adjy = newy * ooscale;

		// The push and pop confine the scale to this one draw.
		GL11.glPushMatrix();
		GL11.glScalef(scale, scale, scale);
		GameClient.get().drawString(s, adjx, adjy, color);
		GL11.glPopMatrix();
	}

	/**
	 * Measures the string with this renderer's font
	 *
	 * @param string the string
	 * @return the measured size
	 */
	public double getStringWidth(final String string) {
		// Goes through measureString, not the cached width path used for centering, so on the game
		// path the result ignores the string.
		return measureString(string, false);
	}

	/**
	 * The height measure that getStringWidth returns: measureString gives the text's height.
	 */
	public double getStringHeight(final String string) {
		return measureString(string, false);
	}

	/**
	 * Measures the string with this renderer's font. Without the custom font this is
	 * a fixed 8 pixels scaled by the font size.
	 *
	 * @param string the string
	 * @param pass   whether to skip the custom font
	 * @return the measured size
	 */
	public double measureString(final String string, final boolean pass) {
		// Translates without checking translateEnabled.
		String trimmed = AppController.current.getScheduler().getStrategy().translate(string);
		double f;

		if (ModuleManager2.isCompatible() && !pass) {
			f = AppController.current.getDisplay().getScaleFactor();
			if (!(trimmed.equals(""))) {
				// Halves the width and divides by the scale factor, e.g. 60 at factor 2 gives 15;
				// an empty translated string returns 0.
				return this.font.cachedWidth(trimmed) / (2.0D * f);
			} else {
				return 0.0D;
			}
		}

		// Fixed 8 scaled by fontSize/16, e.g. fontSize 24 gives 12.
		f = (float) this.fontSize / 16.0F;
		return 8.0F * f;
	}

	public void drawFormattedString(final String str, double x, double y, int color) {
		drawStrippedString(str, x, y, color, false);
	}

	public void drawStrippedString(final String str, double x, double y, int color, final boolean pass) {
		// The loop drops each '\247' and the character after it, so "\247cHi" becomes "Hi"; a
		// trailing lone '\247' is dropped as well.
		String stripped = stripCache.get(str);
		if (stripped == null) {
			stripped = "";
			final char[] vals = str.toCharArray();
			for (int i = 0; i < vals.length; ++i) {
				if (vals[i] == '\247') {
					++i;
				} else {
					stripped = stripped + vals[i];
				}
			}

			stripCache.put(str, stripped);
		}

		// pass is forwarded as forceSize.
		drawStringRaw(stripped, x, y, color, pass);
	}

	/**
	 * Draws a centered string
	 *
	 * @param s     the string
	 * @param x     the x-coordinate of the string's center
	 * @param y     the y-coordinate of the string
	 * @param color java.awt.Color containing the RGB values
	 */
	public void drawCenteredString(final String s, final double x, final double y, final Color color) {
		// getRGB includes alpha; a MutableColor's toArgb is not consulted here.
		drawCenteredString(s, x, y, color.getRGB());
	}

	public void drawCenteredString(final String str, final double x, final double y, int color) {
		// Centers using computeStringWidth, which is cached per scale factor.
		drawStringWithColor(str, x - this.getCachedStringWidth(str) / 2D, y, color);
	}

	public void drawSpacedString(final String str, final double x, double y, final Color color) {
		// Draws one centered, shadowed character per step and moves y down by 0.9 of that
		// character's measured width, laying the text out vertically.
		for (Character ch : str.toCharArray()) {
			drawShadowedString(ch.toString(), x, y, color);
			y += 0.9D * this.getStringWidth(ch.toString());
		}
	}

	public void drawTwoColorString(final String s, final double x, final double y, final Color c1, final Color c2) {
		// Uses the custom font when it is active.
		drawTwoColorStringFlag(s, x, y, c1, c2, false);
	}

	public void drawStringWithColor(String string, double x, double y, final int color) {
		drawStringRaw(string, x, y, color, false);
	}

	public void drawStringWithShadow(final String str, final double x, final double y, final int color) {
		// Custom-font path draws its own half-alpha shadow; the game path uses GameClient's
		// shadowed draw with no fontSize scaling.
		if (ModuleManager2.isCompatible()) {
			this.drawFormattedString(str, x + 0.5D, y + 0.5D, Integer.MIN_VALUE);
			this.drawStringWithColor(str, x, y, color);
			return;
		}

		GameClient.get().drawStringWithShadow(str, x, y, color);
	}

	public void drawStringRaw(String string, double x, double y, final int color, final boolean forceSize) {
		if (translateEnabled) {
			string = AppController.current.getScheduler().getStrategy().translate(string);
		}

		// Custom-font path: records which GL capabilities are on, turns on those the text needs
		// and turns off lighting, then puts each one back after drawing.
		if (ModuleManager2.isCompatible() && !forceSize) {
			double f = AppController.current.getDisplay().getScaleFactor();
			final int prevTexId = GL11.glGetInteger(0x8069);

			final boolean blendActive = GL11.glIsEnabled(0xbe2);
			final boolean textureActive = GL11.glIsEnabled(0xde1);
			final boolean lightingActive = GL11.glIsEnabled(0xb50);
			final boolean alphaActive = GL11.glIsEnabled(0xbc0);
			if (!blendActive) GlState.enableBlend();
			if (!textureActive) GlState.enableTexture2D();
			if (lightingActive) GlState.disableLighting();
			if (!alphaActive) GlState.enableAlphaTest();

			// f becomes 0.5 / scale factor, e.g. factor 2 gives 0.25; coordinates are multiplied
			// by 4 before drawing, so x 10 is drawn at 40 and lands at 10.
			f = 0.5D / f;
			final double inv = 1.0D / f;
			GL11.glScaled(f, f, f);
			this.font.drawString(string, (float) (x * inv), (float) (y * inv), color);
			// Scaling by the inverse undoes the earlier glScaled without a matrix push.
			GL11.glScaled(inv, inv, inv);

			// restore the previously bound texture
			GL11.glBindTexture(0xde1, prevTexId);

			if (!alphaActive) GlState.disableAlphaTest();
			if (lightingActive) GlState.enableLighting();
			if (!blendActive) GlState.disableBlend();
			if (!textureActive) GlState.disableTexture2D();

			return;
		}

		// Game path: sets the color, then applies the same ceil-and-scale placement as
		// drawScaledString.
		RenderUtils.setColor(new Color(color));

		final float f = this.fontSize / 16.0f;
		final float inv = 1 / f;
		final double x1 = Math.ceil(x) * inv;
		final double y1 = Math.ceil(y) * inv;
		GL11.glPushMatrix();
		GL11.glScalef(f, f, f);

		// A Config3 value of 35 or more uses StackHandle.create(); lower values wrap null.
		if (Config3.getCachedValue() >= 35) {
			StackHandle z1 = StackHandle.create();
			GameClient.get().renderString(string, (float) x1, (float) y1, color, false, z1);
		} else {
			GameClient.get().renderString(string, (float) x1, (float) y1, color, false, new StackHandle(null));
		}

		GL11.glPopMatrix();
	}

	public void drawTwoColorStringFlag(final String s, final double x, final double y, final Color c1, final Color c2, final boolean pass) {
		// c2 is used only on the custom-font path, as the color of the offset copy.
		final int cd1o = c1 instanceof MutableColor ? ((MutableColor) c1).toArgb() : c1.getRGB();
		final int cd2o = c2 instanceof MutableColor ? ((MutableColor) c2).toArgb() : c2.getRGB();

		if (ModuleManager2.isCompatible() && !pass) {
			this.drawFormattedString(s, x + 0.5D, y + 0.5D, cd2o);
			this.drawStringPacked(s, x, y, c1);
			return;
		}

		// Both branches differ only in whether the string is translated first.
		if (this.translateEnabled) {
			LocaleBundle userData = AppController.current.getScheduler().getStrategy();
			String newString = userData.translate(s);
			final float f = this.fontSize / 16.0f;
			final float inv = 1 / f;
			final double x1 = Math.ceil(x) * inv;
			final double y1 = Math.ceil(y) * inv;
			GL11.glPushMatrix();
			GL11.glScalef(f, f, f);

			if (Config3.getCachedValue() >= 35) {
				StackHandle z1 = StackHandle.create();
				// Passes true where drawStringRaw passes false; the other branch calls
				// drawStringWithShadow instead.
				GameClient.get().renderString(newString, (float) x1, (float) y1, cd1o, true, z1);
			} else {
				GameClient.get().drawStringWithShadow(newString, x1, y1, cd1o);
			}

			GL11.glPopMatrix();
		} else {
			final float f = this.fontSize / 16.0f;
			final float inv = 1 / f;
			final double x1 = Math.ceil(x) * inv;
			final double y1 = Math.ceil(y) * inv;
			GL11.glPushMatrix();
			GL11.glScalef(f, f, f);

			if (Config3.getCachedValue() >= 35) {
				StackHandle z1 = StackHandle.create();
				GameClient.get().renderString(s, (float) x1, (float) y1, cd1o, true, z1);
			} else {
				GameClient.get().drawStringWithShadow(s, x1, y1, cd1o);
			}

			GL11.glPopMatrix();
		}
	}

	public double getCachedStringWidth(final String s) {
		// The width aliases below all resolve here with forceSize false.
		return this.computeStringWidth(s, false);
	}

	public double getWidth(final String s) {
		return getCachedStringWidth(s);
	}

	public double getTextWidth(final String s) {
		return getCachedStringWidth(s);
	}

	public double width(final String s) {
		return getCachedStringWidth(s);
	}

	public double getHeight(final String s) {
		return getStringHeight(s);
	}

	public void drawCentered(final String s, final double x, final double y, final int color) {
		drawCenteredString(s, x, y, color);
	}

	public void drawText(final String s, final double x, final double y, final Color color) {
		drawCenteredString(s, x, y, color);
	}

	public void drawShadowedStringInt(final String s, final double x, final double y, final int color) {
		drawStringWithShadow(s, x, y, color);
	}

	public double computeStringWidth(String string, final boolean forceSize) {
		// Translates, resets caches on a scale change, strips codes through stripCache, then
		// measures; the custom-font path divides by twice the scale factor as measureString does.
		string = AppController.current.getScheduler().getStrategy().translate(string);
		final double f = AppController.current.getDisplay().getScaleFactor();
		if (this.cachedScale != f) {
			this.clearCaches();
		}

		this.cachedScale = f;
		String cmdn = stripCache.get(string);
		if (cmdn == null) {
			cmdn = "";
			final char[] vals = string.toCharArray();
			for (int i = 0; i < vals.length; ++i) {
				if (vals[i] == '\247') {
					++i;
				} else {
					cmdn += vals[i];
				}
			}

			stripCache.put(string, cmdn);
		}

		string = cmdn;
		if (ModuleManager2.isCompatible() && !forceSize) {
			// The cache is used only on the custom-font path; game-path widths are recomputed each
			// call.
			final Double cached = this.widthCache.get(string);
			if (cached != null) return cached;

			final double width = this.font.measureWidth(string) / (2.0D * f);

			this.widthCache.put(string, width);
			return width;
		} else {
			final float scale = (float) this.fontSize / 16.0F;
			// Truncates to an int, e.g. 50 at fontSize 20 gives 62.5, returned as 62.
			return (int) (GameClient.get().getStringWidth(string) * scale);
		}
	}

	/* call site support */

	private static Object bootstrapResolve(
			final MethodHandles.Lookup l, final MutableCallSite mcs, final String n, final MethodType mt, final Object[] oi) {
		try {
			// The site's final argument is the long key; the resolved handle becomes the new
			// target so later calls skip this step, and is also invoked now with the spread
			// arguments.
			final MethodHandle mh = resolveHandle(l, mcs, n, mt, ((Long) oi[oi.length - 1]).longValue());
			mcs.setTarget(MethodHandles.explicitCastArguments(mh, mt));
			return mh.asSpreader(Object[].class, oi.length).invoke(oi);
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	private static MethodHandle resolveHandle(
			final MethodHandles.Lookup l, final MutableCallSite mcs, final String n, final MethodType mt, final long li) {
		MethodHandle methodHandle = null;
		// The first character of the site name picks the kind: 'Z' getter, 'E' setter, 'b' static
		// getter, 222 static setter; otherwise a method: 236 virtual, 211 static, any other
		// special with the owner as caller.
		final char type = n.charAt(0);

		Field field = null;
		Method method = null;
		try {
			if (type == 'Z' || type == 'E' || type == 'b' || type == 222) {
				field = resolveField(li);
				final Class owner = field.getDeclaringClass();
				final String fieldName = field.getName();
				final Class t = field.getType();
				if (type == 'Z') methodHandle = l.findGetter(owner, fieldName, t);
				else if (type == 'E') methodHandle = l.findSetter(owner, fieldName, t);
				else {
					if (type == 'b') {
						methodHandle = l.findStaticGetter(owner, fieldName, t);
					} else {
						methodHandle = l.findStaticSetter(owner, fieldName, t);
					}
				}
			} else {
				method = resolveMethod(li);
				final Class owner = method.getDeclaringClass();
				final String methodName = method.getName();
				final MethodType mtype = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if (type == 236) methodHandle = l.findVirtual(owner, methodName, mtype);
				else if (type == 211) methodHandle = l.findStatic(owner, methodName, mtype);
				else {
					methodHandle = l.findSpecial(owner, methodName, mtype, owner);
				}
			}

			// Adds an ignored long as the last parameter to match the site's trailing key, e.g. a
			// getter (Owner)T becomes (Owner, long)T.
			methodHandle = MethodHandles.dropArguments(methodHandle, mt.parameterCount() - 1, long.class);
			return methodHandle;
		} catch (Exception e) {
			// The message names the exception class, the member if resolved, and the exception
			// text; the exception itself is not attached.
			final StringBuilder msg = new StringBuilder().append(e.getClass().getName()).append(" : ");
			if (field != null) msg.append(field.toString());
			else if (method != null) msg.append(method.toString());
			else msg.append(" null ");
			msg.append(" : ").append(e.toString());
			throw new RuntimeException(msg.toString());
		}
	}

	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable ex) throws T {
		// The unchecked cast lets a checked Throwable escape undeclared; the method never returns
		// normally.
		throw (T) ex;
	}

	public static void setRegistry(Component2[] component) {
		// Stores the array itself, so later changes to it are visible through getRegistry.
		registry = component;
	}

	public static Component2[] getRegistry() {
		return registry;
	}

	public void setTranslateEnabled(final boolean b) {
		this.translateEnabled = b;
	}

	private static RenderException wrapException(RenderException exception) {
		return exception;
	}

	/**
	 * Write-once storage per index for a linked value or the LinkageError raised while linking it.
	 */
	private static final class CallSiteLinkage {
		static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
		final Object value;
		final LinkageError error;

		CallSiteLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallSiteLinkage keep(int index, Object value, LinkageError error) {
			// compareAndSet keeps the first stored entry, so callers racing on an index all get
			// the same result.
			cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
			return (CallSiteLinkage) cells.get(index);
		}

		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Runs a bootstrap handle and requires a CallSite whose target type equals args[2], the
		 * requested type; Errors pass through and other throwables become BootstrapMethodError.
		 */
		static Object site(MethodHandle bsm, Object... args) {
			try {
				Object site = bsm.invokeWithArguments(args);
				if (!(site instanceof CallSite)) {
					throw new ClassCastException();
				}

				if (!((CallSite) site).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}

				return site;
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object constant(MethodHandle bsm, Object... args) {
			try {
				// Requires at least two parameters with a Lookup first, then casts the bootstrap
				// result to the class in args[2].
				if (bsm.type().parameterCount() < 2
						|| bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}

				return MethodHandles.identity((Class<?>) args[2]).invoke(bsm.invokeWithArguments(args));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static LinkageError failure(ReflectiveOperationException x) {
			// A LinkageError cause is returned as is; otherwise the reflective exception maps to
			// the matching error type, defaulting to IncompatibleClassChangeError.
			Throwable cause = x.getCause();
			if (cause instanceof LinkageError) {
				return (LinkageError) cause;
			}
			LinkageError e = new IncompatibleClassChangeError(x.getMessage());
			if (x instanceof IllegalAccessException) {
				e = new IllegalAccessError(x.getMessage());
			}
			if (x instanceof NoSuchMethodException) {
				e = new NoSuchMethodError(x.getMessage());
			}
			if (x instanceof NoSuchFieldException) {
				e = new NoSuchFieldError(x.getMessage());
			}
			// The cause is the original exception's cause if present, else the exception itself.
			e.initCause(cause != null ? cause : x);
			return e;
		}

		static <T extends Throwable> RuntimeException pass(Throwable x) throws T {
			throw (T) x;
		}
	}
}
