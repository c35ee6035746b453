/*
 * Draws a collapsible colour picker: a header row holding a toggle panel, a toolbar and a clipped,
 * faded label, plus three sliders for hue, saturation and vibrance that all edit one shared
 * HsbColorSetting. Each draw lays out the children and writes the model's RGB back into the
 * session store, so the session follows slider changes. A press in the header flips the expanded
 * state and asks the parent to relayout, which changes the preferred width. Static helpers below
 * resolve texts, classes, fields and methods lazily through method handles and mutable call sites,
 * caching results per slot in plain arrays and an AtomicReferenceArray.
 */
package app.linkage;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ColorPicker extends Component2 {
	/**
	 * Created with null and empty arguments, then seeded from the session's enabled flag in the
	 * constructor; the panel wraps it, and getOption exposes it to the package.
	 */
	private final BooleanSetting option = BooleanSetting.create(null, "", false);
	private final ProgressLabel panel;
	private final DotWidget toolbar;
	private final HsbColorSetting colorModel;
	private final ValueBar hueSlider;
	private final ValueBar saturationSlider;
	private final ValueBar vibranceSlider;
	private final SessionState host;
	/**
	 * True when the slider section is expanded; onAnimate toggles it, and it drives preferred
	 * width, slider visibility and the indicator text.
	 */
	private boolean active;
	/**
	 * Set by markDirty and cleared by onRefresh only after the panel stops animating.
	 */
	private boolean dirty;

    public ColorPicker(SessionState session) {
        this.panel = new ProgressLabel(this.option);
        // The toolbar text comes through a call site linked on first use and cached in
        // LinkageCache slot 1.
        this.toolbar = new DotWidget(ColorPicker.toolbarText(2304, 285252687277249L));
        this.host = session;
        // One model is shared by all three sliders, so moving any slider edits the same HSB value.
        this.colorModel = HsbColorSetting.fromColor(null, session.getToken(), session.getStore());
        this.hueSlider = new ValueBar(ColorMode.RAINBOW, this.colorModel, ColorPicker.hueText(2305, 285252687277249L), 1.0);
        this.hueSlider.setTint(this);

		this.saturationSlider = new ValueBar(ColorMode.SATURATION, this.colorModel, "", 1.0);
		this.vibranceSlider = new ValueBar(ColorMode.VIBRANCE, this.colorModel, "", 1.0);

		// The width 98 equals the expanded preferred width, 95 + 3.
		this.hueSlider.setFixedSize(true);
		this.hueSlider.setWidth(98.0D);
		this.saturationSlider.setFixedSize(true);
		this.saturationSlider.setWidth(98.0D);
		this.vibranceSlider.setFixedSize(true);
		this.vibranceSlider.setWidth(98.0D);

		this.hueSlider.setBackground(Palette.BACKGROUND);
		this.saturationSlider.setBackground(Palette.BACKGROUND);
		this.vibranceSlider.setBackground(Palette.BACKGROUND);
		// The option and panel are brought in line with the session before the change listener is
		// attached.
		this.option.setValue(session.isEnabled());
		this.panel.syncTicker();
		this.panel.addListener(new ColorChangeListener(this, session));
		// Seeds the store with the model's display colour as a packed ARGB int from getRGB.
		session.openStore(this.colorModel.toDisplayColor().getRGB());

        this.addChildren(new Component2[]{this.panel, this.toolbar, this.hueSlider, this.saturationSlider, this.vibranceSlider});
    }

	/**
	 * Registers the feature as a toolbar listener and returns this so calls can be chained.
	 */
	public ColorPicker addOverlay(Task2 feature) {
		this.toolbar.addListener(feature);
		return this;
	}

    /**
     * Open state lives in the panel; this picker keeps no copy of it.
     */
    public boolean isOpen() {
        return this.panel.isActive();
    }

	public void setOpen(boolean open) {
        this.panel.setActive(open);
    }

	@Override
	public void onRefresh() {
		// If the panel is still animating, the flag stays set so a later refresh tries again.
		if (!this.dirty) {
			return;
		}
		if (this.panel.isAnimating()) {
			return;
		}
		this.dirty = false;
	}

	@Override
	public double getPreferredWidth() {
		// Expanded gives 95 + 3 = 98 and collapsed gives 18 + 3 = 21; onAnimate calls relayout so
		// the parent reads the new value.
		return (this.active ? 95.0D : 18.0D) + 3.0D;
	}

	@Override
	public double getPreferredHeight() {
		return 110.0D;
	}

	@Override
	public void draw() {
		// Runs every frame and also does layout: children get their positions here, not at
		// construction.
		TextRenderer renderer = this.getTextRenderer(0.9D);
		String label = this.host.getToken();
		double labelWidth = renderer.getStringWidth(label);
		double headerHeight = 18.0D;
		// With the preferred height of 110 this is 107, so each outline is about 105 tall.
		double contentHeight = this.getHeight() - 3.0D;
		Color text = this.isOpen() ? Palette.TEXT : Palette.TEXT;
		// The first rectangle sits half a unit out on each side and is one unit larger, in the
		// store colour read before this draw's write at the end; the second, at exact bounds, uses
		// the background colour.
		RenderUtils.drawRectOutlineDefault(this.getX() + 5.0D - 0.5D, this.getY() + 1.0D - 0.5D,
				this.getWidth() - 10.0D + 1.0D, contentHeight - 2.0D + 1.0D, this.host.getStore());
		RenderUtils.drawRectOutlineDefault(this.getX() + 5.0D, this.getY() + 1.0D,
				this.getWidth() - 10.0D, contentHeight - 2.0D, Palette.BACKGROUND);

		Color indicatorColor = Color.WHITE;
		float indicatorX = (float) this.getX() + 10.0F;
		// The indicator sits 10 units right of the left edge and 8 below the top.
		float indicatorY = (float) (this.getY() + 10.0D) - 2.0F;
		// Expand/collapse indicator
		TextureDraw.drawTextCentered(indicatorColor, indicatorX, indicatorY, this.active ? ColorPicker.expandedText(2306, 285252687277249L) : ColorPicker.collapsedText(2307, 285252687277249L), 2.0F, 2.0F, false);
		// Right limit of the label, 30 units in from the right edge; it also sets the clip width
		// and the panel's x.
		double labelRight = this.getX() + this.getWidth() - 30.0D;
		double labelY = this.getY() + headerHeight / 2.0D - labelWidth / 2.0D;
		// Clips the label to the 18-unit header left of labelRight; the push and pop must stay
		// paired.
		GLColor.pushScissor(this.getX(), this.getY(), labelRight - this.getX(), headerHeight);
		renderer.drawStringPacked(label, this.getX() + 15.0D + 8.0D, labelY, text);
		GLColor.popScissor();

		double fadeLength = renderer.getStringWidth(label);
		// The fade quad spans from 2 units above the label start to 2 past its measured width.
		double labelStart = labelY - 2.0D;
		double labelEnd = labelStart + fadeLength + 2.0D;

		// Fade the clipped label out towards the header controls
		GLColor.drawGradientQuad(new Color(Palette.BACKGROUND.getRed(), Palette.BACKGROUND.getGreen(), Palette.BACKGROUND.getBlue(), 0), Palette.BACKGROUND, labelRight, labelEnd, labelRight, labelStart, labelRight - 10.0D, labelStart, labelRight - 10.0D, labelEnd);
		// The toolbar sits 15.5 units in from the right edge.
		this.toolbar.setX(this.getX() + this.getWidth() - 7.5D - 8.0D);
		this.toolbar.setY(this.getY());
		this.toolbar.setHeight(headerHeight);
		// The panel is re-placed each frame as a 12-wide, header-high box at labelRight.
		this.panel.setHighlighted2(false);
		this.panel.setX(labelRight);
		this.panel.setY(this.getY());
		this.panel.setWidth(12.0D);
		this.panel.setHeight(headerHeight);
		this.panel.setFixedSize(true);
		// Sliders are shown only when expanded and are stacked at offsets 16, 40 and 65 below the
		// top.
		this.hueSlider.setVisible(this.active);
		this.saturationSlider.setVisible(this.active);
		this.vibranceSlider.setVisible(this.active);
		this.hueSlider.setX(this.getX() + 6.0D);
		this.saturationSlider.setX(this.getX() + 6.0D);
		this.vibranceSlider.setX(this.getX() + 6.0D);
		this.hueSlider.setY(this.getY() + 16.0D);
		this.saturationSlider.setY(this.getY() + 40.0D);
		this.vibranceSlider.setY(this.getY() + 65.0D);
		// Writes the model's colour to the store on each frame, so slider changes reach the
		// session without an explicit callback.
		this.host.openStore(this.colorModel.toRgb());
	}

	@Override
	public void onAnimate(CallSiteLinker deltaTime) {
        // Toggles only when the index is at or above y + 18, which is the header band.
        if(deltaTime.getIndex() <= this.getY() + 20.0D - 2.0D) {
            this.active = !this.active;
            this.getParent().relayout();
        }
    }

	@Override
	public void onDispose() {
	}

	public void markDirty() {
		this.dirty = true;
	}

	/**
	 * Package-level accessor for the private option field.
	 */
	static BooleanSetting getOption(ColorPicker picker) {
		return picker.option;
	}

	/**
	 * Each slot holds either an encoded String or, once resolved, the Class, Field or Method it
	 * names; decodedStrings holds the decoded text for the same slot. Slots from key >>> 46 must
	 * stay below 5.
	 */
	private final static Object[] resolvedCache = new Object[5];
	private final static String[] decodedStrings = new String[5];

	private static void initConstants() {
		resolvedCache[0] = "";
		// Slot 1 is preset with int.class and its decoded name, so decodeSlot and resolveClass
		// return early for it.
		resolvedCache[1] = Integer.TYPE;
		decodedStrings[1] = "java/lang/Integer";
		resolvedCache[2] = "";
		resolvedCache[3] = "";
		resolvedCache[4] = "";
	}

	static {
		initConstants();
	}

	private static java.lang.invoke.CallSite bootstrap(final java.lang.invoke.MethodHandles.Lookup lookup, final String s, final java.lang.invoke.MethodType methodType) {
		// The site's first target is dispatchHandle with lookup, site, name and type bound and the
		// remaining arguments collected into an Object[]; explicitCastArguments fits it to the
		// site's type. The first call then runs dispatch, which relinks the site.
		final MutableCallSite mutableCallSite = new MutableCallSite(methodType);
		try {
			final MethodHandle handle = MethodHandles.explicitCastArguments(MethodHandles.insertArguments(dispatchHandle().asCollector(Object[].class, methodType.parameterCount()), 0, lookup, mutableCallSite, s, methodType), methodType);
			mutableCallSite.setTarget(handle);
			return mutableCallSite;
		} catch (Exception e) {
			// The failure message carries the site name and type.
			throw new RuntimeException("" + " : " + s + " : " + methodType.toString(), e);
		}
	}

	private static Field findDeclaredField(final Class owner, final String name, final Class type) {
		// Matches declared fields only, by equal name and identical type class, and returns null
		// when none match.
		for (Field f: owner.getDeclaredFields()) {
			if (f.getName().equals(name) && f.getType() == type) {
				return f;
			}
		}
		return null;
	}

	// Decodes the string table entry addressed by the key and returns its slot.
	private static int decodeSlot(long key) {
		// The top 18 bits pick the slot; a slot that is already decoded, or already holds a
		// resolved object, returns straight away.
		int slot = (int)(key >>> 46);
		if (decodedStrings[slot] != null) {
			return slot;
		}
		final Object obj = resolvedCache[slot];
		if (!(obj instanceof String)) {
			return slot;
		}
		final int offset;
		// Bits 42 to 47 choose an offset from this table.
		switch ((int)(key >>> 42 & 63L)) {
			case 0:  offset = 45; break;
			case 1:  offset = 32; break;
			case 2:  offset = 48; break;
			case 3:  offset = 1; break;
			case 4:  offset = 58; break;
			case 5:  offset = 16; break;
			case 6:  offset = 31; break;
			case 7:  offset = 9; break;
			case 8:  offset = 14; break;
			case 9:  offset = 42; break;
			case 10: offset = 34; break;
			case 11: offset = 50; break;
			case 12: offset = 47; break;
			case 13: offset = 62; break;
			case 14: offset = 37; break;
			case 15: offset = 29; break;
			case 16: offset = 4; break;
			case 17: offset = 27; break;
			case 18: offset = 10; break;
			case 19: offset = 23; break;
			case 20: offset = 19; break;
			case 21: offset = 26; break;
			case 22: offset = 61; break;
			case 23: offset = 38; break;
			case 24: offset = 52; break;
			case 25: offset = 39; break;
			case 26: offset = 63; break;
			case 27: offset = 8; break;
			case 28: offset = 12; break;
			case 29: offset = 22; break;
			case 30: offset = 17; break;
			case 31: offset = 18; break;
			case 32: offset = 51; break;
			case 33: offset = 41; break;
			case 34: offset = 55; break;
			case 35: offset = 11; break;
			case 36: offset = 28; break;
			case 37: offset = 20; break;
			case 38: offset = 46; break;
			case 39: offset = 43; break;
			case 40: offset = 49; break;
			case 41: offset = 59; break;
			case 42: offset = 21; break;
			case 43: offset = 2; break;
			case 44: offset = 57; break;
			case 45: offset = 56; break;
			case 46: offset = 36; break;
			case 47: offset = 44; break;
			case 48: offset = 30; break;
			case 49: offset = 7; break;
			case 50: offset = 25; break;
			case 51: offset = 15; break;
			case 52: offset = 24; break;
			case 53: offset = 60; break;
			case 54: offset = 35; break;
			case 55: offset = 13; break;
			case 56: offset = 6; break;
			case 57: offset = 5; break;
			case 58: offset = 33; break;
			case 59: offset = 53; break;
			case 60: offset = 0; break;
			case 61: offset = 54; break;
			case 62: offset = 3; break;
			default: offset = 40; break;
		}
		final int[] offsets = new int[6];
		for (int i = 0; i < 6; ++i) {
			// Six 7-bit fields from the low 42 bits, each reduced by the offset modulo 128, give
			// XOR masks; for example a field of 20 with offset 9 gives 11, and a field of 5 gives
			// 5 - 9 + 128 = 124.
			final int c = (int)(key >>> 7 * (5 - i) & 127L);
			int v = c - offset;
			if (v < 0) {
				v += 128;
			}
			offsets[i] = v;
		}
		final char[] chars = ((String)obj).toCharArray();
		for (int i = 0; i < chars.length; ++i) {
			final int o = offsets[i % offsets.length];
			// A zero mask stops the loop, leaving the remaining characters as they are.
			if (o == 0) {
				break;
			}
			final char[] array = chars;
			final int n = i;
			array[n] ^= o;
		}
		// Caches the decoded text so later keys for this slot skip the work.
		decodedStrings[slot] = new String(chars);
		return slot;
	}

	private static java.lang.Class resolveClass(long key) {
		Object obj = null;
		final int index = decodeSlot(key);
		obj = resolvedCache[index];
		try {
			if (obj instanceof String) {
				// Replaces the cached string with the loaded Class, so later calls return it
				// directly.
				obj = Class.forName(decodedStrings[index]);
				resolvedCache[index] = obj;
				return (Class)obj;
			}
		} catch (Exception e) {
			// Rewraps any load failure as a RuntimeException carrying only the exception's text.
			throw new RuntimeException(e.toString());
		}
		return (Class)obj;
	}

	private static Field resolveField(final long key) {
		final int index = decodeSlot(key);
		final Object obj = resolvedCache[index];
		if (obj instanceof String) {
			// The spec is owner key, name and type key separated by char 8, and both keys are
			// parsed in base 36.
			final String spec = decodedStrings[index];
			int p = 0;
			p = spec.indexOf(8, p);
			final Class owner = resolveClass(Long.parseLong(spec.substring(0, p), 36));
			++p;
			int q = spec.indexOf(8, p);
			final String shortString = spec.substring(p, q);
			q += 1;
			final Class fieldType = resolveClass(Long.parseLong(spec.substring(q), 36));
			Class forClass = owner;
			// Searches declared fields, then interfaces depth-first, then moves to the superclass
			// and stops after java.lang.Object.
			while (true) {
				final Field f = findDeclaredField(forClass, shortString, fieldType);
				if (f != null) {
					resolvedCache[index] = f;
					return f;
				}
				final Class[] interfaces = forClass.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; i++) {
						final Field iface = findFieldInInterfaces(interfaces[i], shortString, fieldType);
						if (iface != null) {
							resolvedCache[index] = iface;
							return iface;
						}
					}
				}
				if (forClass.getName().equals("java.lang.Object")) {
					break;
				}
				forClass = forClass.getSuperclass();
				if (forClass == null) {
					// A null superclass is replaced by the class resolved from a fixed key, and
					// the walk continues.
					forClass = resolveClass(232462896116349L);
				}
			}
			final StringBuffer buffer = new StringBuffer();
			// The message names the owner, field type and field name.
			buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(shortString);
			throw new RuntimeException(buffer.toString());
		}
		return (Field)obj;
	}

	private static Field findFieldInInterfaces(final Class owner, final String name, final Class type) {
		// Checks the interface itself, then its superinterfaces depth-first.
		Field f = findDeclaredField(owner, name, type);
		if (f != null) {
			return f;
		}
		final Class[] interfaces = owner.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				f = findFieldInInterfaces(interfaces[i], name, type);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	private static Method findDeclaredMethod(final Class owner, final String name, final Class returnType, final int paramCount, final Class[] paramTypes) {
		Method[] methods;
		// A match needs an equal name, an identical return type, the same parameter count and
		// identical parameter classes in order; the first match in declared order wins.
		for (int length = (methods = owner.getDeclaredMethods()).length, i = 0; i < length; ++i) {
			final Method method = methods[i];
			if (method.getName().equals(name)) {
				if (method.getReturnType() == returnType) {
					final Class[] parameterTypes = method.getParameterTypes();
					if (parameterTypes.length != paramCount) {
						continue;
					}
					boolean match = true;
					int j = 0;
					while (j < paramCount) {
						if (parameterTypes[j] != paramTypes[j]) {
							match = false;
							break;
						}
						++j;
					}
					if (match) {
						return method;
					}
					continue;
				}
			}
		}
		return null;
	}

	private static Method resolveMethod(final long key) {
		final int index = decodeSlot(key);
		final Object obj = resolvedCache[index];
		if (obj instanceof String) {
			// The spec is owner key and name, then type keys each ending in char 8, with the
			// return type last.
			final String spec = decodedStrings[index];
			int p = 0;
			p = spec.indexOf(8, p);
			final Class owner = resolveClass(Long.parseLong(spec.substring(0, p), 36));
			++p;
			int q = spec.indexOf(8, p);
			final String shortString = spec.substring(p, q);
			int methodParamsCount = -1;
			int index2 = q;
			// Counts the type entries: for owner, name, A and R, each followed by char 8, the
			// count is 2, so there is one parameter and the return type is R.
			do {
				++methodParamsCount;
				++index2;
			} while ((index2 = spec.indexOf(8, index2)) > -1);
			final Class[] params = new Class[methodParamsCount - 1];
			// The last type in the spec is the return type
			Class type = null;
			q = q + 1;
			for (int i = 0; i < methodParamsCount; ++i) {
				final int end = spec.indexOf(8, q);
				type = resolveClass(Long.parseLong(spec.substring(q, end), 36));
				if (i < params.length) {
					params[i] = type;
				}
				q = end + 1;
			}
			Class cls = owner;
			// The first pass checks declared methods up the class chain; a null superclass ends
			// this pass.
			while (true) {
				final Method found = findDeclaredMethod(cls, shortString, type, params.length, params);
				if (found != null) {
					resolvedCache[index] = found;
					return found;
				}
				if (cls.getName().equals("java.lang.Object")) {
					break;
				}
				cls = cls.getSuperclass();
				if (cls == null) {
					resolveClass(232462896116349L);
					break;
				}
			}
			// The second pass searches the interfaces of each class in the chain.
			cls = owner;
			while (true) {
				final Class[] interfaces = cls.getInterfaces();
				if (interfaces != null) {
					for (int j = 0; j < interfaces.length; j++) {
						final Method iface = findMethodInInterfaces(interfaces[j], shortString, type, params.length, params);
						if (iface != null) {
							resolvedCache[index] = iface;
							return iface;
						}
					}
				}
				if (cls.getName().equals("java.lang.Object")) {
					break;
				}
				cls = cls.getSuperclass();
				if (cls == null) {
					cls = resolveClass(232462896116349L);
				}
			}
			final StringBuffer buffer = new StringBuffer();
			// The message names owner, return type, method name and parameter types.
			buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(shortString).append('(');
			for (int i = 0; i < params.length; ++i) {
				buffer.append(params[i].getName());
				if (i + 1 < params.length) {
					buffer.append(", ");
				}
			}
			buffer.append(')');
			throw new RuntimeException(buffer.toString());
		}
		return (Method)obj;
	}

	private static Method findMethodInInterfaces(final Class owner, final String name, final Class returnType, final int paramCount, final Class[] paramTypes) {
		// Checks the interface itself, then its superinterfaces depth-first.
		Method m = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);
		if (m != null) {
			return m;
		}
		final Class[] interfaces = owner.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				m = findMethodInInterfaces(interfaces[i], name, returnType, paramCount, paramTypes);
				if (m != null) {
					return m;
				}
			}
		}
		return null;
	}

	// Links the call site to the resolved member on first use, then invokes it.
	private static java.lang.Object dispatch(final java.lang.invoke.MethodHandles.Lookup lookup, final java.lang.invoke.MutableCallSite mutableCallSite, final String s, final java.lang.invoke.MethodType methodType, final java.lang.Object[] array) {
		try {
			// Call sites pass the long key as the last argument.
			final long key = (long)array[array.length - 1];
			final MethodHandle methodHandle = resolveHandle(lookup, mutableCallSite, s, methodType, key);
			// Relinks the site to the resolved handle, so later calls skip dispatch; this first
			// call is still made by spreading the array.
			mutableCallSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, methodType));
			return methodHandle.asSpreader(Object[].class, array.length).invoke(array);
		} catch (Throwable throwable) {
			// Rethrows the original throwable, checked or not, without wrapping it.
			throw rethrowUnchecked(throwable);
		}
	}

	// The first character of the site name selects the kind of member access.
	private static MethodHandle resolveHandle(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String s, final MethodType methodType, final long key) {
		final char kind = s.charAt(0);
		Field f = null;
		Method m = null;
		try {
			MethodHandle methodHandle;
		    // Field kinds: 'B' is an instance getter, 245 an instance setter, 'G' a static getter
		    // and 234 a static setter. For methods, 252 is virtual, 192 is static, and anything
		    // else is a special call with the declaring class as caller.
		    if (kind == 'B' || kind == 245 || kind == 'G' || kind == 234) {
		        f = resolveField(key);
		        methodHandle = ((kind == 'B') ? lookup.findGetter(f.getDeclaringClass(), f.getName(), f.getType()) : ((kind == 245) ? lookup.findSetter(f.getDeclaringClass(), f.getName(), f.getType()) : ((kind == 'G') ? lookup.findStaticGetter(f.getDeclaringClass(), f.getName(), f.getType()) : lookup.findStaticSetter(f.getDeclaringClass(), f.getName(), f.getType()))));
		    }
		    else {
		        m = resolveMethod(key);
		        final Class declaringClass = m.getDeclaringClass();
		        methodHandle = ((kind == 252) ? lookup.findVirtual(declaringClass, m.getName(), MethodType.methodType(m.getReturnType(), m.getParameterTypes())) : ((kind == 192) ? lookup.findStatic(declaringClass, m.getName(), MethodType.methodType(m.getReturnType(), m.getParameterTypes())) : lookup.findSpecial(declaringClass, m.getName(), MethodType.methodType(m.getReturnType(), m.getParameterTypes()), declaringClass)));
		    }
			// Adds an ignored trailing long parameter, so the handle also takes the site's key
			// argument.
			return MethodHandles.dropArguments(methodHandle, methodType.parameterCount() - 1, Long.TYPE);
		} catch (Exception e) {
			throw new RuntimeException(e.getClass().getName() + " : " + (f != null ? f.toString() : m != null ? m.toString() : " null ") + " : " + e.toString());
		}
	}

	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// The erased generic cast lets a checked throwable pass as unchecked; the RuntimeException
		// return type lets callers write throw.
		throw (T) thrown;
	}

	private final static java.lang.invoke.MethodHandle dispatchHandle() {
		// Slot 0 caches the handle typed by bootstrapType; a failure is cached as well, so later
		// calls throw the same error.
		LinkageCache result = LinkageCache.cells.get(0);
		if (result == null) {
			try {
				MethodHandle mh = java.lang.invoke.MethodHandles.lookup().findStatic(ColorPicker.class, "", bootstrapType());
				result = LinkageCache.keep(0, mh, null);
			} catch (ReflectiveOperationException err) {
				result = LinkageCache.keep(0, null, LinkageCache.failure(err));
			} catch (LinkageError err) {
				result = LinkageCache.keep(0, null, err);
			}
		}
		return (java.lang.invoke.MethodHandle)result.get();
	}

	/**
	 * Holds either a value or a LinkageError. Slot 0 holds the dispatch handle, slot 2 the
	 * resolver handle, and slots 1, 3, 4 and 5 the text call sites.
	 */
	private static final class LinkageCache {

		static final AtomicReferenceArray<LinkageCache> cells = new AtomicReferenceArray<>(6);

		final Object value;
		final LinkageError error;

		LinkageCache(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static LinkageCache keep(int slot, Object value, LinkageError err) {
			final var fresh = new LinkageCache(value, err);
			// Only the first entry stored in a slot survives, so racing threads all get the same
			// value or the same failure.
			cells.compareAndSet(slot, null, fresh);
			return cells.get(slot);
		}

		Object get() {
			// A cached failure is thrown again on every access.
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}

		static Object site(MethodHandle linker, Object... args) {
			try {
				Object made = linker.invokeWithArguments(args);
				if (!(made instanceof CallSite site)) throw new ClassCastException();
				// The linker must return a CallSite whose target type equals args[2]. Errors pass
				// through, and other throwables are wrapped in BootstrapMethodError.
				if (!site.getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
				return made;
			} catch (Error err) {
				throw err;
			} catch (Throwable err) {
				throw new BootstrapMethodError(err);
			}
		}

		static Object constant(MethodHandle linker, Object... args) {
			try {
				// Requires a linker with at least two parameters, the first a Lookup; identity of
				// the class in args[2] casts the result to that class.
				if (linker.type().parameterCount() < 2 || linker.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>)args[2]).invoke(linker.invokeWithArguments(args));
			} catch (Error err) {
				throw err;
			} catch (Throwable err) {
				throw new BootstrapMethodError(err);
			}
		}

		static LinkageError failure(ReflectiveOperationException e) {
			// A LinkageError cause is returned as it is. Otherwise IncompatibleClassChangeError is
			// the default, and each later matching check replaces it with a more specific error.
			if (e.getCause() instanceof LinkageError ex) return ex;
			LinkageError err = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException) err = new IllegalAccessError(e.getMessage());
			if (e instanceof NoSuchMethodException) err = new NoSuchMethodError(e.getMessage());
			if (e instanceof NoSuchFieldException) err = new NoSuchFieldError(e.getMessage());
			err.initCause(e.getCause() == null ? e : e.getCause());
			return err;
		}

		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			// Same unchecked rethrow as rethrowUnchecked, used by the text helpers.
			throw (T) t;
		}

	}
	/**
	 * Matches dispatch's signature: Object from Lookup, MutableCallSite, String, MethodType and
	 * Object[].
	 */
	private static java.lang.invoke.MethodType bootstrapType() {return java.lang.invoke.MethodType.methodType(java.lang.Object.class, java.lang.invoke.MethodHandles.Lookup.class, java.lang.invoke.MutableCallSite.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.Object[].class);}
	private static String toolbarText(int index, long key) {
		// Links a String(int, long) call site through resolverHandle on first use and caches it,
		// or its failure, in slot 1, then calls its target with index and key.
		LinkageCache cache = LinkageCache.cells.get(1);
		if (cache == null) {
			try {
				final Object site = LinkageCache.site(resolverHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringSiteType());
				cache = LinkageCache.keep(1, site, null);
			} catch (LinkageError err) {
				cache = LinkageCache.keep(1, null, err);
			}
		}
		try {
			return (String)((CallSite)cache.get()).getTarget().invokeExact(index, key);
		} catch (Throwable throwable) {
			throw LinkageCache.pass(throwable);
		}
	}
	private final static java.lang.invoke.MethodHandle resolverHandle() {
		// Slot 2 caches a handle typed CallSite(Lookup, String, MethodType), which
		// LinkageCache.site uses as linker.
		LinkageCache result = (LinkageCache)LinkageCache.cells.get(2);
		if (result == null) {
			try {
				MethodHandle mh = java.lang.invoke.MethodHandles.lookup().findStatic(ColorPicker.class, "", resolverType());
				result = LinkageCache.keep(2, mh, null);
			} catch (ReflectiveOperationException err) {
				result = LinkageCache.keep(2, null, LinkageCache.failure(err));
			} catch (LinkageError err) {
				result = LinkageCache.keep(2, null, err);
			}
		}
		return (java.lang.invoke.MethodHandle)result.get();
	}
	private static java.lang.invoke.MethodType resolverType() {return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class);}
	/**
	 * The site type String(int, long) must match exactly, because the call goes through
	 * invokeExact.
	 */
	private static java.lang.invoke.MethodType stringSiteType() {return java.lang.invoke.MethodType.methodType(java.lang.String.class, new Class[]{int.class, long.class});}
	private static String hueText(int index, long key) {
		// Same pattern as toolbarText but with slot 3, so each text has its own call site.
		LinkageCache cache = LinkageCache.cells.get(3);
		if (cache == null) {
			try {
				final Object site = LinkageCache.site(resolverHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringSiteType());
				cache = LinkageCache.keep(3, site, null);
			} catch (LinkageError err) {
				cache = LinkageCache.keep(3, null, err);
			}
		}
		try {
			return (String)((CallSite)cache.get()).getTarget().invokeExact(index, key);
		} catch (Throwable throwable) {
			throw LinkageCache.pass(throwable);
		}
	}
	private static String expandedText(int index, long key) {
		// Same pattern, using slot 4.
		LinkageCache cache = LinkageCache.cells.get(4);
		if (cache == null) {
			try {
				final Object site = LinkageCache.site(resolverHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringSiteType());
				cache = LinkageCache.keep(4, site, null);
			} catch (LinkageError err) {
				cache = LinkageCache.keep(4, null, err);
			}
		}
		try {
			return (String)((CallSite)cache.get()).getTarget().invokeExact(index, key);
		} catch (Throwable throwable) {
			throw LinkageCache.pass(throwable);
		}
	}
	private static String collapsedText(int index, long key) {
		// Same pattern, using slot 5.
		LinkageCache cache = LinkageCache.cells.get(5);
		if (cache == null) {
			try {
				final Object site = LinkageCache.site(resolverHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringSiteType());
				cache = LinkageCache.keep(5, site, null);
			} catch (LinkageError err) {
				cache = LinkageCache.keep(5, null, err);
			}
		}
		try {
			return (String)((CallSite)cache.get()).getTarget().invokeExact(index, key);
		} catch (Throwable throwable) {
			throw LinkageCache.pass(throwable);
		}
	}
}
