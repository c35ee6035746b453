/*
 * Draws a coloured number beside a player's name tag: half the local player's body height, plus
 * half of any positive vertical offset, rounded to the nearest half and followed by two decoded
 * text pieces. The module adds itself to the TrackerSet module when enabled and removes itself
 * when disabled. Texts, classes, methods and fields are resolved lazily from long keys.
 * decodeString XOR-decodes an entry of cache into decodedStrings, and resolveClass, resolveField
 * and resolveMethod then replace that cache entry with the resolved reflective object. The
 * decodeText methods link MutableCallSites through bootstrap and bootstrapInvoke, and
 * CallSiteLinkage keeps each linked handle, or its failure, in one of six atomic cells.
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

import org.lwjgl.opengl.GL11;

public class StatusLabelModule extends GameHost {

	/**
	 * Built once in the constructor and used on every drawLabel call to format the rounded height.
	 */
	private final ReflectiveLinker41 formatter;
	/**
	 * Per key index, holds the encoded text until the entry is resolved, then the Class, Method or
	 * Field it names; an entry that is no longer a String counts as resolved.
	 */
	private static final Object[] cache = new Object[5];
	/**
	 * Decoded text for each cache index; a non-null entry stops decodeString from decoding that
	 * index again.
	 */
	private static final String[] decodedStrings = new String[5];

	static {
		Object[] u = cache;
		// Index 1 is seeded with the int primitive class and its own decoded text, because
		// Class.forName cannot load primitive types.
		u[0] = "";
		u[1] = Integer.TYPE;
		decodedStrings[1] = "java/lang/Integer";
		u[2] = "";
		u[3] = "";
		u[4] = "";
	}

	public StatusLabelModule() {
		super(Constants.text(6425), -21075, ModuleCategory.RENDER, Constants.text(6426));
		// The formatter gets its pattern from a decoded text rather than from a literal.
		this.formatter = new ReflectiveLinker41(StatusLabelModule.decodeText0(6427, 347326656569682L));
	}

	@Override
	public void onEnable() {
		// The superclass hook runs before the module is added to the tracker set; onDisable keeps
		// the same order when removing it.
		super.onEnable();
		ModuleManager2.getModule(TrackerSet.class).add(this);
	}

	@Override
	public void onDisable() {
		super.onDisable();
		ModuleManager2.getModule(TrackerSet.class).remove(this);
	}

	@Override
	public double drawLabel(double nameTagY, boolean defaultVal) {
		TextRenderer3 tr;
		boolean lighting;
		StackHandle stack;
		double adjustedBoneHeight, textX, boneHeight;
		Color color;
		String heightStr, formattedHeight, textToDraw;
		LocalPlayer player = GameClient.getLocalPlayer();
		try {
			if (player.isHidden()) {
				return 0;
			}
		} catch (HookException m) {
			throw StatusLabelModule.unwrap(m);
		}

		tr = GameClient.getTextRenderer();
		// Records whether capability 2896 was on, so that only a state this method turned off is
		// turned back on after drawing.
		lighting = GL11.glIsEnabled(2896);
		try {
			if (lighting) {
				GL11.glDisable(2896);
			}
		} catch (HookException m) {
			throw StatusLabelModule.unwrap(m);
		}

		// Horizontal anchor at a quarter of the screen width, converted to scaled units by
		// dividing by the display scale factor.
		textX = GameClient.getScreenWidth() / 4.0 / AppController.current.getDisplay().getScaleFactor();

		// The height starts at half the body height, and a positive Y offset adds half of itself;
		// a zero or negative offset adds nothing.
		boneHeight = player.getBodyHeight() / 2.0;

		if (player.getOffsetY() > 0)
			boneHeight += player.getOffsetY() / 2d;

		heightStr = "" + decodeText1(6428, 347326656569682L);

		// rounded to the nearest half
		adjustedBoneHeight = (Math.floor((boneHeight + 0.25) / 0.5) * 0.5);
		// Whatever matches the second decoded text is stripped from the formatted number before it
		// is measured and drawn.
		formattedHeight = formatter.formatDecimal(adjustedBoneHeight).replace(StatusLabelModule.decodeText2(6429, 347326656569682L), "");

		// Only the number's width is measured, so the number, not the whole label, is centred on
		// the anchor.
		double ffoffset = tr.glyphWidth(formattedHeight);
		textToDraw = (formattedHeight + decodeText3(6430, 347326656569682L) + heightStr);

		// The colour is chosen from the unrounded height: red up to 4, yellow above 4 and below 7,
		// and green from 7 up. For example, 4.0 stays red while 4.1 turns yellow.
		color = new Color(255, 20, 20);
		if (boneHeight >= 7) {
			color = new Color(2, 190, 58);
		} else if (boneHeight > 4) {
			color = new Color(255, 249, 18);
		}

		try {
			// A StackHandle is created only when the cached config value is at least 35; otherwise
			// drawText receives null.
			stack = Config3.getCachedValue() >= 35 ? StackHandle.create() : null;
			// Shifts left by half the number's width, so that the number's centre lands on the
			// anchor.
			textX = textX - ffoffset / 2d;
		} catch (HookException m) {
			throw StatusLabelModule.unwrap(m);
		}
		try {
			tr.drawText(textToDraw, textX + 1.0D, nameTagY, color, stack);
			// Resets the current colour to opaque white so that the label colour does not tint
			// later drawing.
			GL11.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
			if (lighting) {
				GL11.glEnable(2896);
			}
		} catch (HookException m) {
			throw StatusLabelModule.unwrap(m);
		}

		// The width covers the full label, suffixes included, not just the centred number.
		return tr.measureText(textToDraw);
	}

	/**
	 * Returns its argument unchanged, so each catch in drawLabel rethrows the same HookException.
	 */
	private static HookException unwrap(HookException m) {
		return m;
	}

	/**
	 * Runs on the first call through a call site made by bootstrap. It resolves the member named
	 * by the trailing long argument, points the site straight at that handle for later calls, and
	 * serves this first call by spreading the collected arguments into the handle.
	 */
	private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String callType, MethodType target, Object[] dynamicArgs) {
		try {
			// The encoded member key is always the last call argument; createHandle's handle
			// accepts it and ignores it.
			long encMember = (long) dynamicArgs[dynamicArgs.length - 1];
			MethodHandle handle = StatusLabelModule.createHandle(lookup, site, callType, target, encMember);
			site.setTarget(MethodHandles.explicitCastArguments(handle, target));

			MethodHandle spreader = handle.asSpreader(Object[].class, dynamicArgs.length);
			return spreader.invoke(dynamicArgs);
		} catch (Throwable undeclared$) {
			throw StatusLabelModule.rethrow(undeclared$);
		}
	}

	/**
	 * The decoded entry is split on character 8: the owner class key in base 36, the method name,
	 * then type keys that each end with the separator. The last type key is the return type and
	 * the ones before it are the parameters.
	 */
	private static Method resolveMethod(long encMember) {
		Method m;
		String cData, className, methodName;
		int posStart, posEnd, count, paramStart, paramEnd;
		Class<?>[] params;
		Class<?> returnType;

		int cacheIndex = StatusLabelModule.decodeString(encMember);
		Object cv = StatusLabelModule.cache[cacheIndex];
		if (cv instanceof String) {
			cData = StatusLabelModule.decodedStrings[cacheIndex];
			posStart = cData.indexOf(8);
			className = cData.substring(0, posStart);
			Class<?> classRef = StatusLabelModule.resolveClass(Long.parseLong(className, 36));
			posStart++;
			posEnd = cData.indexOf(8, posStart);
			methodName = cData.substring(posStart, posEnd);
			// Counts the separators after the name, which equals the number of type keys. For
			// example, owner, name, P1 and R each followed by a separator give count 2, so there
			// is one parameter.
			count = -1;
			paramStart = posEnd;

			do {
				count++;
			} while ((paramStart = cData.indexOf(8, paramStart + 1)) > -1);

			// the last type entry is the return type, the ones before it are the parameters
			params = new Class<?>[count - 1];
			returnType = null;
			paramEnd = posEnd + 1;

			for (int k = 0; k < count; ++k) {
				posEnd = cData.indexOf(8, paramEnd);
				String typeSig = cData.substring(paramEnd, posEnd);
				// Every key is resolved into returnType, so after the loop it holds the last one,
				// the return type.
				returnType = StatusLabelModule.resolveClass(Long.parseLong(typeSig, 36));
				if (k < params.length)
					params[k] = returnType;

				paramEnd = posEnd + 1;
			}

			Class<?> aClass = classRef;

			// First pass walks the superclass chain looking at declared methods only. A null
			// superclass resolves the class under the fixed key and stops this pass.
			while (true) {
				if ((m = StatusLabelModule.findMethod(aClass, methodName, returnType, params.length, params)) != null) {
					break;
				}

				if (aClass.getName().equals("java.lang.Object")) {
					break;
				}

				aClass = aClass.getSuperclass();
				if (aClass == null) {
					StatusLabelModule.resolveClass(220592445713984L);
					break;
				}
			}

			if (m != null) {
				// Replacing the String with the Method makes later calls with this key return it
				// directly at the final cast.
				StatusLabelModule.cache[cacheIndex] = m;
				return m;
			}

			aClass = classRef;

			// Second pass searches the interfaces of each class in the chain, recursing into
			// super-interfaces through findMethodInInterfaces.
			while (true) {
				Class<?>[] intf = aClass.getInterfaces();
				if (intf != null) {
					for (Class<?> iface : intf) {
						if ((m = StatusLabelModule.findMethodInInterfaces(iface, methodName, returnType, params.length, params)) != null) {
							StatusLabelModule.cache[cacheIndex] = m;
							return m;
						}
					}
				}

				if (aClass.getName().equals("java.lang.Object")) {
					break;
				}

				aClass = aClass.getSuperclass();
				if (aClass == null) {
					aClass = StatusLabelModule.resolveClass(220592445713984L);
				}
			}

			// The message lists owner, return type, name and parameter types, so a failed lookup
			// can be traced.
			StringBuffer eb = new StringBuffer();
			eb.append("NoSuchMethodException in ").append(classRef.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');

			posEnd = 0;

			while (posEnd < params.length) {
				eb.append(params[posEnd].getName());
				if (++posEnd < params.length) {
					eb.append(", ");
				}
			}

			eb.append(')');
			throw new RuntimeException(eb.toString());
		}

		return (Method) cv;
	}

	/**
	 * The decoded entry is the owner key, the field name and the type key, joined by character 8;
	 * the type key runs to the end of the text without a trailing separator.
	 */
	private static Field resolveField(long encField) {
		int cacheIndex = StatusLabelModule.decodeString(encField);
		Object cv = StatusLabelModule.cache[cacheIndex];
		if (cv instanceof String) {
			String cData = StatusLabelModule.decodedStrings[cacheIndex];

			int posStart = cData.indexOf(8);
			String className = cData.substring(0, posStart);
			Class<?> classRef = StatusLabelModule.resolveClass(Long.parseLong(className, 36));
			posStart++;
			int posEnd = cData.indexOf(8, posStart);
			String fieldName = cData.substring(posStart, posEnd);
			String fieldType = cData.substring(++posEnd);
			Class<?> typeRef = StatusLabelModule.resolveClass(Long.parseLong(fieldType, 36));

			Class<?> aClass = classRef;

			// For each class in the chain it checks declared fields first, then its interfaces
			// recursively, and it fails only after checking java.lang.Object.
			while (true) {
				Field f;
				if ((f = StatusLabelModule.findField(aClass, fieldName, typeRef)) != null) {
					StatusLabelModule.cache[cacheIndex] = f;
					return f;
				}

				Class<?>[] intf = aClass.getInterfaces();
				if (intf != null) {
					for (Class<?> iface : intf) {
						if ((f = StatusLabelModule.findFieldInInterfaces(iface, fieldName, typeRef)) != null) {
							StatusLabelModule.cache[cacheIndex] = f;
							return f;
						}
					}
				}

				if (aClass.getName().equals("java.lang.Object")) {
					StringBuffer eb = new StringBuffer();
					eb.append("NoSuchFieldException in ").append(classRef.getName()).append(' ').append(typeRef.getName()).append(' ').append(fieldName);
					throw new RuntimeException(eb.toString());
				}

				aClass = aClass.getSuperclass();
				if (aClass == null) {
					aClass = StatusLabelModule.resolveClass(220592445713984L);
				}
			}
		}

		return (Field) cv;
	}

	// Decodes the cache entry selected by the key (once) and returns its index.
	private static int decodeString(long key) {
		int index = (int) (key >>> 46);
		if (decodedStrings[index] != null) {
			return index;
		}
		// An entry already replaced by a resolved object needs no decoding.
		Object cached = cache[index];
		if (!(cached instanceof String)) {
			return index;
		}
		int shift;
		switch ((int) (key >>> 42 & 0x3fL)) {
			case 0: shift = 51; break;
			case 1: shift = 3; break;
			case 2: shift = 31; break;
			case 3: shift = 33; break;
			case 4: shift = 45; break;
			case 5: shift = 39; break;
			case 6: shift = 48; break;
			case 7: shift = 63; break;
			case 8: shift = 59; break;
			case 9: shift = 40; break;
			case 10: shift = 37; break;
			case 11: shift = 9; break;
			case 12: shift = 7; break;
			case 13: shift = 38; break;
			case 14: shift = 5; break;
			case 15: shift = 18; break;
			case 16: shift = 62; break;
			case 17: shift = 20; break;
			case 18: shift = 1; break;
			case 19: shift = 57; break;
			case 20: shift = 12; break;
			case 21: shift = 43; break;
			case 22: shift = 23; break;
			case 23: shift = 50; break;
			case 24: shift = 26; break;
			case 25: shift = 0; break;
			case 26: shift = 16; break;
			case 27: shift = 52; break;
			case 28: shift = 36; break;
			case 29: shift = 49; break;
			case 30: shift = 14; break;
			case 31: shift = 34; break;
			case 32: shift = 10; break;
			case 33: shift = 11; break;
			case 34: shift = 15; break;
			case 35: shift = 29; break;
			case 36: shift = 47; break;
			case 37: shift = 21; break;
			case 38: shift = 2; break;
			case 39: shift = 4; break;
			case 40: shift = 60; break;
			case 41: shift = 30; break;
			case 42: shift = 25; break;
			case 43: shift = 8; break;
			case 44: shift = 35; break;
			case 45: shift = 6; break;
			case 46: shift = 54; break;
			case 47: shift = 24; break;
			case 48: shift = 44; break;
			case 49: shift = 55; break;
			case 50: shift = 17; break;
			case 51: shift = 41; break;
			case 52: shift = 22; break;
			case 53: shift = 53; break;
			case 54: shift = 42; break;
			case 55: shift = 19; break;
			case 56: shift = 61; break;
			case 57: shift = 13; break;
			case 58: shift = 46; break;
			case 59: shift = 56; break;
			case 60: shift = 32; break;
			case 61: shift = 27; break;
			case 62: shift = 28; break;
			default: shift = 58; break;
		}
		int[] keyParts = new int[6];
		for (int k = 0; k < 6; k++) {
			// Each 7-bit part minus the shift is wrapped into 0 to 127 by adding 128 when
			// negative.
			int part = (int) (key >>> 7 * (5 - k) & 0x7fL) - shift;
			if (part < 0) {
				part += 128;
			}
			keyParts[k] = part;
		}
		char[] chars = ((String) cached).toCharArray();
		for (int k = 0; k < chars.length; k++) {
			// Characters are XORed with the key parts in a cycle of six. A zero part ends the
			// loop, leaving that character and all later ones unchanged.
			int part = keyParts[k % keyParts.length];
			if (part == 0) {
				break;
			}
			chars[k] ^= part;
		}
		decodedStrings[index] = new String(chars);
		return index;
	}

	private static Class<?> resolveClass(long encClass) {
		int cacheIndex = StatusLabelModule.decodeString(encClass);
		Object cv = StatusLabelModule.cache[cacheIndex];
		Class<?> resolved;
		try {
			if (cv instanceof String) {
				// Loads the class named by the decoded text and caches it in place of the String.
				// Load errors become RuntimeExceptions that carry only the original's toString
				// text.
				resolved = Class.forName(StatusLabelModule.decodedStrings[cacheIndex]);
				StatusLabelModule.cache[cacheIndex] = resolved;
				return resolved;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		resolved = (Class<?>) cv;
		return resolved;
	}

	/**
	 * Matches declared fields only, by exact name and by type identity.
	 */
	private static Field findField(Class<?> owner, String name, Class<?> type) {
		for (Field field : owner.getDeclaredFields()) {
			if (field.getName().equals(name) && field.getType() == type) {
				return field;
			}
		}
		return null;
	}

	/**
	 * Checks the given type, then its super-interfaces depth first, returning the first match.
	 */
	private static Field findFieldInInterfaces(Class<?> owner, String name, Class<?> type) {
		Field field = StatusLabelModule.findField(owner, name, type);
		if (field != null) {
			return field;
		}
		Class<?>[] intf = owner.getInterfaces();
		if (intf != null) {
			for (int k = 0; k < intf.length; k++) {
				Field inherited = StatusLabelModule.findFieldInInterfaces(intf[k], name, type);
				if (inherited != null) {
					return inherited;
				}
			}
		}
		return null;
	}

	/**
	 * Requires the same name, the same return type and parameter types identical position by
	 * position, so a subtype or boxed type never matches.
	 */
	private static Method findMethod(Class<?> owner, String name, Class<?> returnType, int paramCount, Class<?>[] params) {
		for (Method method : owner.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getReturnType() == returnType) {
				Class<?>[] parameterTypes = method.getParameterTypes();
				if (parameterTypes.length == paramCount) {
					int k = 0;
					while (true) {
						if (k >= paramCount) {
							return method;
						}
						if (parameterTypes[k] != params[k]) {
							break;
						}
						k++;
					}
				}
			}
		}
		return null;
	}

	private static Method findMethodInInterfaces(Class<?> owner, String name, Class<?> returnType, int paramCount, Class<?>[] params) {
		Method method = StatusLabelModule.findMethod(owner, name, returnType, paramCount, params);
		if (method != null) {
			return method;
		}
		Class<?>[] intf = owner.getInterfaces();
		if (intf != null) {
			for (int k = 0; k < intf.length; k++) {
				Method inherited = StatusLabelModule.findMethodInInterfaces(intf[k], name, returnType, paramCount, params);
				if (inherited != null) {
					return inherited;
				}
			}
		}
		return null;
	}

	// The first character of callType selects the kind of member handle.
	private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite site, String callType, MethodType target, long encMember) {
		char kind = callType.charAt(0);
		Field field = null;
		Method method = null;
		try {
			MethodHandle handle;
			if (kind != '\u00e8' && kind != '\u00c6' && kind != '\u00ea' && kind != 'H') {
				method = StatusLabelModule.resolveMethod(encMember);
				Class<?> owner = method.getDeclaringClass();
				String name = method.getName();
				MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if (kind == '\u00dc') {
					handle = lookup.findVirtual(owner, name, methodType);
				} else if (kind == 'a') {
					handle = lookup.findStatic(owner, name, methodType);
				} else {
					handle = lookup.findSpecial(owner, name, methodType, owner);
				}
			} else {
				field = StatusLabelModule.resolveField(encMember);
				Class<?> owner = field.getDeclaringClass();
				String name = field.getName();
				Class<?> fieldType = field.getType();
				if (kind == '\u00e8') {
					handle = lookup.findGetter(owner, name, fieldType);
				} else if (kind == '\u00c6') {
					handle = lookup.findSetter(owner, name, fieldType);
				} else if (kind == '\u00ea') {
					handle = lookup.findStaticGetter(owner, name, fieldType);
				} else {
					handle = lookup.findStaticSetter(owner, name, fieldType);
				}
			}
			// Appends an ignored long parameter so that the handle takes the same arguments as the
			// call site, including the trailing key.
			return MethodHandles.dropArguments(handle, target.parameterCount() - 1, long.class);
		} catch (Exception e) {
			// The message names the exception class and the member that was resolved, if any got
			// that far.
			StringBuilder eb = new StringBuilder();
			eb.append(e.getClass().getName()).append(" : ")
					.append(field != null ? field.toString() : method != null ? method.toString() : " null ")
					.append(" : ").append(e.toString());
			throw new RuntimeException(eb.toString());
		}
	}

	/**
	 * The site's first target prepends lookup, site, call type and type to the collected call
	 * arguments and routes the call to the invoker, so the first call relinks the site through
	 * bootstrapInvoke.
	 */
	private static CallSite bootstrap(MethodHandles.Lookup lookup, String callType, MethodType target) {
		MutableCallSite site = new MutableCallSite(target);
		try {
			site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(StatusLabelModule.invokerHandle()
					.asCollector(Object[].class, target.parameterCount()), 0, lookup, site, callType, target), target));
			return site;
		} catch (Exception e) {
			throw new RuntimeException(new StringBuilder().append("").append(" : ").append(callType).append(" : ")
					.append(target.toString()).toString(), e);
		}
	}

	private static String decodeText0(int id, long key) {
		// Cell 0 holds this method's linked call site; cells 2, 3 and 4 serve the other decodeText
		// methods.
		StatusLabelModule.CallSiteLinkage linked = StatusLabelModule.CallSiteLinkage.cells.get(0);
		if (linked == null) {
			try {
				linked = StatusLabelModule.CallSiteLinkage.keep(0, StatusLabelModule.CallSiteLinkage.site(StatusLabelModule.bootstrapHandle(), MethodHandles.lookup(), "", StatusLabelModule.decodeTextType()), null);
			} catch (LinkageError error) {
				// A linkage failure is cached too, so every later call rethrows the same error
				// instead of linking again.
				linked = StatusLabelModule.CallSiteLinkage.keep(0, null, error);
			}
		}
		try {
			// invokeExact needs the exact (int, long) to String type, which the String cast and
			// primitive arguments provide.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw StatusLabelModule.CallSiteLinkage.pass(thrown);
		}
	}

	private static String decodeText1(int id, long key) {
		StatusLabelModule.CallSiteLinkage linked = StatusLabelModule.CallSiteLinkage.cells.get(2);
		if (linked == null) {
			try {
				linked = StatusLabelModule.CallSiteLinkage.keep(2, StatusLabelModule.CallSiteLinkage.site(StatusLabelModule.bootstrapHandle(), MethodHandles.lookup(), "", StatusLabelModule.decodeTextType()), null);
			} catch (LinkageError error) {
				linked = StatusLabelModule.CallSiteLinkage.keep(2, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw StatusLabelModule.CallSiteLinkage.pass(thrown);
		}
	}

	private static String decodeText2(int id, long key) {
		StatusLabelModule.CallSiteLinkage linked = StatusLabelModule.CallSiteLinkage.cells.get(3);
		if (linked == null) {
			try {
				linked = StatusLabelModule.CallSiteLinkage.keep(3, StatusLabelModule.CallSiteLinkage.site(StatusLabelModule.bootstrapHandle(), MethodHandles.lookup(), "", StatusLabelModule.decodeTextType()), null);
			} catch (LinkageError error) {
				linked = StatusLabelModule.CallSiteLinkage.keep(3, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw StatusLabelModule.CallSiteLinkage.pass(thrown);
		}
	}

	private static String decodeText3(int id, long key) {
		StatusLabelModule.CallSiteLinkage linked = StatusLabelModule.CallSiteLinkage.cells.get(4);
		if (linked == null) {
			try {
				linked = StatusLabelModule.CallSiteLinkage.keep(4, StatusLabelModule.CallSiteLinkage.site(StatusLabelModule.bootstrapHandle(), MethodHandles.lookup(), "", StatusLabelModule.decodeTextType()), null);
			} catch (LinkageError error) {
				linked = StatusLabelModule.CallSiteLinkage.keep(4, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw StatusLabelModule.CallSiteLinkage.pass(thrown);
		}
	}

	private static MethodHandle bootstrapHandle() {
		// Cell 1 caches the bootstrap method handle, or the LinkageError from looking it up.
		StatusLabelModule.CallSiteLinkage linked = StatusLabelModule.CallSiteLinkage.cells.get(1);
		if (linked == null) {
			try {
				linked = StatusLabelModule.CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(StatusLabelModule.class, "", StatusLabelModule.bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = StatusLabelModule.CallSiteLinkage.keep(1, null, StatusLabelModule.CallSiteLinkage.failure(error));
			} catch (LinkageError error) {
				linked = StatusLabelModule.CallSiteLinkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodHandle invokerHandle() {
		// Cell 5 caches the handle whose type matches bootstrapInvoke's parameters, which
		// bootstrap wraps into each new call site.
		StatusLabelModule.CallSiteLinkage linked = StatusLabelModule.CallSiteLinkage.cells.get(5);
		if (linked == null) {
			try {
				linked = StatusLabelModule.CallSiteLinkage.keep(5, MethodHandles.lookup().findStatic(StatusLabelModule.class, "", StatusLabelModule.invokerType()), null);
			} catch (ReflectiveOperationException error) {
				linked = StatusLabelModule.CallSiteLinkage.keep(5, null, StatusLabelModule.CallSiteLinkage.failure(error));
			} catch (LinkageError error) {
				linked = StatusLabelModule.CallSiteLinkage.keep(5, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	/**
	 * Lookup, String and MethodType returning a CallSite, the shape that bootstrap has.
	 */
	private static MethodType bootstrapType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType decodeTextType() {
		Class<?>[] parameters = {int.class, long.class};
		return MethodType.methodType(String.class, parameters);
	}

	private static MethodType invokerType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
				Object[].class};
		return MethodType.methodType(Object.class, parameters);
	}

	/**
	 * An immutable result of one lazy linkage, either a value or the LinkageError that stopped it.
	 */
	private static final class CallSiteLinkage {
		final Object value;
		final LinkageError error;
		static final AtomicReferenceArray<StatusLabelModule.CallSiteLinkage> cells = new AtomicReferenceArray<>(6);

		CallSiteLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static StatusLabelModule.CallSiteLinkage keep(int id, Object value, LinkageError error) {
			// Only the first writer for a cell wins. Racing threads all return whatever entry
			// ended up stored, so every caller sees the same result.
			StatusLabelModule.CallSiteLinkage.cells.compareAndSet(id, null, new StatusLabelModule.CallSiteLinkage(value, error));
			return StatusLabelModule.CallSiteLinkage.cells.get(id);
		}

		Object get() {
			if (this.error != null) {
				throw this.error;
			} else {
				return this.value;
			}
		}

		/**
		 * Invokes the bootstrap handle and insists on a CallSite whose target type equals the
		 * requested type, the third argument. Errors pass through, and other throwables become
		 * BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... logicId) {
			Object out;
			try {
				out = bootstrap.invokeWithArguments(logicId);
				if (!(out instanceof CallSite)) {
					throw new ClassCastException();
				}

				if (!((CallSite) out).getTarget().type().equals(logicId[2])) {
					throw new WrongMethodTypeException();
				}
			} catch (Error failure) {
				throw failure;
			} catch (Throwable failure) {
				throw new BootstrapMethodError(failure);
			}

			return out;
		}

		static Object constant(MethodHandle bootstrap, Object... logicId) {
			Object out;
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}

				out = MethodHandles.identity((Class<?>) logicId[2]).invoke(bootstrap.invokeWithArguments(logicId));
			} catch (Error failure) {
				throw failure;
			} catch (Throwable failure) {
				throw new BootstrapMethodError(failure);
			}

			return out;
		}

		static LinkageError failure(ReflectiveOperationException cause) {
			// A LinkageError cause is returned as is. Otherwise the default
			// IncompatibleClassChangeError is replaced by the error matching an illegal access, a
			// missing method or a missing field.
			if (cause.getCause() instanceof LinkageError) {
				return (LinkageError) cause.getCause();
			} else {
				LinkageError failure = new IncompatibleClassChangeError(cause.getMessage());
				if (cause instanceof IllegalAccessException) {
					failure = new IllegalAccessError(cause.getMessage());
				}

				if (cause instanceof NoSuchMethodException) {
					failure = new NoSuchMethodError(cause.getMessage());
				}

				if (cause instanceof NoSuchFieldException) {
					failure = new NoSuchFieldError(cause.getMessage());
				}

				failure.initCause(cause.getCause() == null ? cause : cause.getCause());
				return failure;
			}
		}

		/**
		 * The unchecked cast lets any throwable, checked or not, leave without being declared. The
		 * RuntimeException return type only allows the "throw pass(x)" form, since the method
		 * never returns.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
			throw (T) failure;
		}
	}

	/**
	 * Same undeclared rethrow as pass, used by bootstrapInvoke for failures from resolving or
	 * invoking the handle.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
		throw (T) x;
	}
}
