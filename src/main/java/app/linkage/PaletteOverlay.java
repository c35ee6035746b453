/*
 * A 25 by 110 component that shows a sixteen-colour picker beside the name of the session's
 * selected option, and keeps the picker's selected index and the session's selected child in step.
 * The constructor builds the picker and takes the session from the current application context.
 * render places the picker at the component's top-left corner and draws the name; refresh
 * reconciles both sides while they are locked. The picker's label comes from siteString, which
 * links a call site once through the method-handle helpers below. Those helpers resolve classes,
 * fields and methods from long keys, decoding cell text into stringCache and replacing it in
 * objectCache with the resolved object.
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

public class PaletteOverlay extends Component2 {
	/**
	 * Shared per-cell state: a cell holds a String until resolveClass, resolveField or
	 * resolveMethod replaces it with the Class, Field or Method found, so later lookups skip the
	 * search; cell 1 starts as int's class.
	 */
	private static final Object[] objectCache = new Object[5];
	/**
	 * Decoded text per cell; a non-null entry tells decodeCell the cell needs no further work.
	 */
	private static final String[] stringCache = new String[5];
	private static boolean enabled;
	private HsbColorSetting settings;
	private Color[] palette;
	/**
	 * Option recorded at the end of the last refresh; null until the first sync, which only
	 * records it.
	 */
	private OptionItem lastState;
	private ColorStopSlider picker;
	/**
	 * Read once in the constructor; a later change of the application context is not picked up.
	 */
	private CompositeNode session;

	static {
		initStrings();
		// enabled starts false, so this branch always runs and the flag is true once the class has
		// loaded.
		if (isDisabled()) {
			setEnabled(true);
		}
	}

	public PaletteOverlay(HsbColorSetting settings) {
		this.settings = settings;
		// The settings are bound before the picker is built, and the picker receives the same
		// settings object.
		bindSettings(settings);
		palette =
				new Color[] {new Color(189, 0, 1),
						new Color(253, 63, 63),
						new Color(215, 162, 50),
						new Color(254, 254, 62),
						new Color(0, 191, 4),
						new Color(64, 253, 62),
						new Color(65, 255, 254),
						new Color(0, 190, 189),
						new Color(1, 1, 187),
						new Color(61, 64, 255),
						new Color(254, 63, 255),
						new Color(190, 0, 190),
						new Color(255, 255, 255),
						new Color(190, 190, 190),
						new Color(63, 63, 63),
						new Color(17, 17, 17)};
		picker = new ColorPicker2(this, siteString(2986, 335203457198092L), settings, palette);
		// The picker starts on the default index; syncState later moves it when the session's
		// selection changes.
		picker.selectColor(getDefaultIndex());
		picker.setEnabled(true);
		picker.setTooltip((TooltipBox) null);
		// The picker is the only child, so layout and event routing from the base class reach just
		// this picker.
		setComponents(new Component2[] {picker});
		session = AppController.current.getContext().compositeNode;
	}

	/**
	 * The first call only records the session's option. Later calls compare that record with the
	 * current option and, if it differs, move the picker to the session's target index. The
	 * session therefore wins when both sides changed.
	 */
	private void syncState() {
		if (lastState == null) {
			lastState = session.getSelectedOption();
		} else {
			OptionItem currentState = session.getSelectedOption();
			if (!lastState.equals(currentState)) {
				picker.selectColor(session.indexOfTarget());
			}
		}
	}

	@Override
	public void render() {
		// Layout is refreshed first so that getLeft and getTop are current before the picker is
		// moved to them.
		refreshLayout();
		picker.setOriginX(getLeft());
		picker.setOriginY(getTop());
		TextRenderer innerRenderer = getRenderer(0.7);
		// Drops the first two characters of the display name; a name shorter than two characters
		// throws StringIndexOutOfBoundsException.
		String innerString = session.getSelectedOption().getDisplayName().substring(2);
		// Right-aligned 5 units in from the right edge: x = left + width - 5 - text width, so
		// 40-unit-wide text on a 25-wide box at left 0 gives x = -20.
		innerRenderer.drawStringPacked(
				innerString,
				getLeft() + getWidth() - 5.0 - innerRenderer.getCachedStringWidth(innerString),
				getTop() + 5.0,
				Palette.TEXT_COLOR);
	}

	@Override
	public void refresh() {
		// Session, colour model and settings stay locked or read-only while the two sides are
		// compared, and are released in reverse order afterwards.
		session.setLocked(true);
		picker.getColorModel().setLocked(true);
		settings.setReadOnly(true);
		syncState();
		// After syncState, any remaining difference comes from the user moving the picker, so the
		// picker's index is pushed into the session.
		if (session.indexOfTarget() != picker.getSelectedIndex()) {
			session.selectChild(picker.getSelectedIndex());
		}

		// Recording the option after the push keeps the next syncState from treating this
		// refresh's own change as an outside change.
		lastState = session.getSelectedOption();
		settings.setReadOnly(false);
		picker.getColorModel().setLocked(false);
		session.setLocked(false);
	}

	private static void initStrings() {
		objectCache[0] = "";
		objectCache[1] = Integer.TYPE;
		stringCache[1] = "java/lang/Integer";
		objectCache[2] = "";
		objectCache[3] = "";
		objectCache[4] = "";
	}

	/**
	 * Cell 0 of CallSiteLinkage caches the linked call site, or the LinkageError from linking it.
	 * Each call invokes that site's (int, long) -> String target with the caller's index and key.
	 */
	private static String siteString(int siteIndex, long siteKey) {
		CallSiteLinkage linkage =
				PaletteOverlay.CallSiteLinkage.cells.get(0);
		// Concurrent first callers may each link a site, but keep stores only the first result,
		// and every caller then uses the stored one.
		if (linkage == null) {
			try {
				linkage =
						PaletteOverlay.CallSiteLinkage.keep(
								0,
								PaletteOverlay.CallSiteLinkage.site(
										getBootstrapHandle(), MethodHandles.lookup(), "", stringType()),
								null);
			} catch (LinkageError error) {
				// A linking failure is stored too, so get() rethrows the same error on every later
				// call instead of retrying.
				linkage = PaletteOverlay.CallSiteLinkage.keep(0, null, error);
			}
		}

		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(siteIndex, siteKey);
		} catch (Throwable thrown) {
			// pass rethrows checked and unchecked throwables unchanged, without wrapping them.
			throw PaletteOverlay.CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Cell 1 caches a handle to a static method of this class with the bootstrapType shape, the
	 * same shape as createCallSite. Reflective failures become LinkageErrors through failure
	 * before they are stored.
	 */
	private static MethodHandle getBootstrapHandle() {
		CallSiteLinkage linkage =
				PaletteOverlay.CallSiteLinkage.cells.get(1);
		if (linkage == null) {
			try {
				linkage =
						PaletteOverlay.CallSiteLinkage.keep(
								1,
								MethodHandles.lookup()
										.findStatic(PaletteOverlay.class, "", bootstrapType()),
								null);
			} catch (ReflectiveOperationException exception) {
				linkage =
						PaletteOverlay.CallSiteLinkage.keep(
								1, null, CallSiteLinkage.failure(exception));
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(1, null, error);
			}
		}

		return (MethodHandle) linkage.get();
	}

	/**
	 * (int, long) -> String, the shape siteString invokes exactly; invokeExact fails if the linked
	 * target differs.
	 */
	private static MethodType stringType() {
		Class[] parameters =
				new Class[] {Integer.TYPE, Long.TYPE};
		return MethodType.methodType(String.class, parameters);
	}

	/**
	 * (Lookup, String, MethodType) -> CallSite.
	 */
	private static MethodType bootstrapType() {
		Class[] parameters =
				new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class, parameters);
	}

	/**
	 * Same caching scheme as getBootstrapHandle, in cell 2, for a static method with the
	 * invokerType shape, the shape of invokeBootstrap.
	 */
	private static MethodHandle getInvokerHandle() {
		CallSiteLinkage linkage =
				PaletteOverlay.CallSiteLinkage.cells.get(2);
		if (linkage == null) {
			try {
				linkage =
						PaletteOverlay.CallSiteLinkage.keep(
								2,
								MethodHandles.lookup()
										.findStatic(PaletteOverlay.class, "", invokerType()),
								null);
			} catch (ReflectiveOperationException exception) {
				linkage =
						PaletteOverlay.CallSiteLinkage.keep(
								2, null, PaletteOverlay.CallSiteLinkage.failure(exception));
			} catch (LinkageError error) {
				linkage = PaletteOverlay.CallSiteLinkage.keep(2, null, error);
			}
		}

		return (MethodHandle) linkage.get();
	}

	private static MethodType invokerType() {
		Class[] parameters =
				new Class[] {
						MethodHandles.Lookup.class,
						MutableCallSite.class,
						String.class,
						MethodType.class,
						Object[].class
				};
		return MethodType.methodType(Object.class, parameters);
	}

	@Override
	public double getPreferredWidth() {
		return 25.0;
	}

	@Override
	public double getPreferredHeight() {
		return 110.0;
	}

	@Override
	public void reset() {
	}

	@Override
	public void init() {
	}

	@Override
	public void onEvent(CallSiteLinker event) {
	}

	public static boolean isEnabled() {
		return enabled;
	}

	public static void setEnabled(boolean enabled) {
		PaletteOverlay.enabled = enabled;
	}

	/**
	 * Returns the negation of the enabled flag.
	 */
	public static boolean isDisabled() {
		boolean currentlyEnabled = isEnabled();

		try {
			return !currentlyEnabled;
		} catch (RenderException exception) {
			throw wrapError(exception);
		}
	}

	// Decodes the cached string selected by the key once and returns its cache index.
	private static int decodeCell(long key) {
		// The cell index comes from bits 46 and up, and the rotation selector from bits 42 to 47,
		// so the two fields share bits 46 and 47.
		int index = (int) (key >>> 46);
		if (stringCache[index] != null) {
			return index;
		} else {
			Object encoded = objectCache[index];
			// Cells already resolved to a Class, Field or Method, or holding no String, are
			// returned without decoding.
			if (!(encoded instanceof String)) {
				return index;
			} else {
				int rotation;
				switch ((int) (key >>> 42 & 63L)) {
					case 0:
						rotation = 15;
						break;
					case 1:
						rotation = 17;
						break;
					case 2:
						rotation = 1;
						break;
					case 3:
						rotation = 35;
						break;
					case 4:
						rotation = 7;
						break;
					case 5:
						rotation = 43;
						break;
					case 6:
						rotation = 14;
						break;
					case 7:
						rotation = 58;
						break;
					case 8:
						rotation = 36;
						break;
					case 9:
						rotation = 22;
						break;
					case 10:
						rotation = 46;
						break;
					case 11:
						rotation = 10;
						break;
					case 12:
						rotation = 34;
						break;
					case 13:
						rotation = 41;
						break;
					case 14:
						rotation = 32;
						break;
					case 15:
						rotation = 42;
						break;
					case 16:
						rotation = 47;
						break;
					case 17:
						rotation = 24;
						break;
					case 18:
						rotation = 38;
						break;
					case 19:
						rotation = 44;
						break;
					case 20:
						rotation = 11;
						break;
					case 21:
						rotation = 55;
						break;
					case 22:
						rotation = 2;
						break;
					case 23:
						rotation = 26;
						break;
					case 24:
						rotation = 30;
						break;
					case 25:
						rotation = 57;
						break;
					case 26:
						rotation = 6;
						break;
					case 27:
						rotation = 52;
						break;
					case 28:
						rotation = 28;
						break;
					case 29:
						rotation = 23;
						break;
					case 30:
						rotation = 59;
						break;
					case 31:
						rotation = 29;
						break;
					case 32:
						rotation = 21;
						break;
					case 33:
						rotation = 50;
						break;
					case 34:
						rotation = 0;
						break;
					case 35:
						rotation = 8;
						break;
					case 36:
						rotation = 18;
						break;
					case 37:
						rotation = 62;
						break;
					case 38:
						rotation = 19;
						break;
					case 39:
						rotation = 54;
						break;
					case 40:
						rotation = 51;
						break;
					case 41:
						rotation = 5;
						break;
					case 42:
						rotation = 16;
						break;
					case 43:
						rotation = 37;
						break;
					case 44:
						rotation = 9;
						break;
					case 45:
						rotation = 45;
						break;
					case 46:
						rotation = 63;
						break;
					case 47:
						rotation = 13;
						break;
					case 48:
						rotation = 20;
						break;
					case 49:
						rotation = 39;
						break;
					case 50:
						rotation = 25;
						break;
					case 51:
						rotation = 40;
						break;
					case 52:
						rotation = 4;
						break;
					case 53:
						rotation = 60;
						break;
					case 54:
						rotation = 53;
						break;
					case 55:
						rotation = 3;
						break;
					case 56:
						rotation = 27;
						break;
					case 57:
						rotation = 56;
						break;
					case 58:
						rotation = 61;
						break;
					case 59:
						rotation = 49;
						break;
					case 60:
						rotation = 33;
						break;
					case 61:
						rotation = 31;
						break;
					case 62:
						rotation = 12;
						break;
					default:
						rotation = 48;
				}

				// Builds six 7-bit key values and then XORs the cell's characters with them
				// cyclically, so character 7 uses key value 1.
				int offset = rotation;
				int[] keyBytes = new int[6];
				int pos = 0;

				while (true) {
					int value;
					if (pos >= 6) {
						char[] chars = ((String) encoded).toCharArray();
						pos = 0;

						while (true) {
							if (pos >= chars.length) {
								stringCache[index] = new String(chars);
								return index;
							}

							// A zero key value ends decoding early: the characters from there on
							// are left as they are, and the partly decoded text is cached.
							value = keyBytes[pos % keyBytes.length];
							if (value == 0) {
								stringCache[index] = new String(chars);
								return index;
							}

							int tmp = chars[pos] ^ value;
							chars[pos] = (char) tmp;
							pos++;
						}
					}

					// Value pos is taken from bits 35 down to 0 in 7-bit steps, most significant
					// first, and reduced by the rotation modulo 128. For example, a field of 5
					// with rotation 10 gives -5, which wraps to 123.
					value = (int) (key >>> 7 * (5 - pos) & 127L) - offset;
					if (value < 0) {
						value += 128;
					}

					keyBytes[pos] = value;
					pos++;
				}
			}
		}
	}

	private static RenderException wrapError(RenderException exception) {
		return exception;
	}

	/**
	 * Looks only at fields declared by owner itself, and needs an exact name and an identical
	 * type; returns null if none match.
	 */
	private static Field findDeclaredField(Class owner, String name, Class type) {
		Field[] fields = owner.getDeclaredFields();
		int index = 0;

		while (index < fields.length) {
			Field field = fields[index];
			if (field.getName().equals(name) && field.getType() == type) {
				return field;
			}

			++index;
		}

		return null;
	}

	/**
	 * Depth-first over owner and then each superinterface in declaration order; the first match
	 * wins.
	 */
	private static Field findFieldDeep(Class owner, String name, Class type) {
		Field field = findDeclaredField(owner, name, type);
		if (field != null) {
			return field;
		} else {
			Class[] interfaces = owner.getInterfaces();
			if (interfaces != null) {
				for (int index = 0; index < interfaces.length; ++index) {
					Field found = findFieldDeep(interfaces[index], name, type);
					if (found != null) {
						return found;
					}
				}
			}

			return null;
		}
	}

	/**
	 * The decoded spec has the form ownerKey, char 8, field name, char 8, typeKey. Both keys are
	 * base-36 longs that resolveClass turns into classes, so "1z" would parse as 71.
	 */
	private static Field resolveField(long key) {
		int index = decodeCell(key);
		Object cached = objectCache[index];
		if (cached instanceof String) {
			String spec = stringCache[index];
			int pos = spec.indexOf(8);
			Class owner =
					resolveClass(Long.parseLong(spec.substring(0, pos), 36));
			++pos;
			int nameEnd = spec.indexOf(8, pos);
			String fieldName = spec.substring(pos, nameEnd);
			Class fieldType =
					resolveClass(Long.parseLong(spec.substring(nameEnd + 1), 36));
			// Each class up the superclass chain is searched in turn, first for its own fields and
			// then its interfaces, so a field declared nearer owner shadows one further up.
			Class searchClass = owner;

			while (true) {
				Field found = findDeclaredField(searchClass, fieldName, fieldType);
				if (found != null) {
					objectCache[index] = found;
					return found;
				}

				Class[] interfaces = searchClass.getInterfaces();
				if (interfaces != null) {
					for (int interfaceIndex = 0; interfaceIndex < interfaces.length; ++interfaceIndex) {
						found = findFieldDeep(interfaces[interfaceIndex], fieldName, fieldType);
						if (found != null) {
							objectCache[index] = found;
							return found;
						}
					}
				}

				String objectName = "java.lang.Object";

				// Reaching Object without a match is the only exit that throws; the message names
				// the owner, the type and the field.
				if (searchClass.getName().equals(objectName)) {
					StringBuffer message = new StringBuffer();
					message
							.append("NoSuchFieldException in ")
							.append(owner.getName())
							.append(' ')
							.append(fieldType.getName())
							.append(' ')
							.append(fieldName);
					throw new RuntimeException(message.toString());
				}

				// A null superclass, as on an interface, moves the search to the class resolved
				// from a fixed key rather than stopping.
				if ((searchClass = searchClass.getSuperclass()) == null) {
					searchClass = resolveClass(266455049208478L);
				}
			}
		} else {
			return (Field) cached;
		}
	}

	/**
	 * Matches on name, identical return type and identical parameter types in order, among the
	 * methods declared by owner alone.
	 */
	private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
		Method[] methods = owner.getDeclaredMethods();
		int index = 0;

		while (index < methods.length) {
			Method method = methods[index];
			if (method.getName().equals(name) && method.getReturnType() == returnType) {
				Class[] declaredTypes = method.getParameterTypes();
				// Methods with another parameter count are skipped before any type is compared, so
				// parameterTypes is never read past parameterCount.
				if (declaredTypes.length == parameterCount) {
					int param;
					for (param = 0; param < parameterCount; ++param) {
						if (declaredTypes[param] != parameterTypes[param]) {
							break;
						}
					}
					// The loop reaches parameterCount only if no parameter broke the match.
					if (param >= parameterCount) {
						return method;
					}
				}
			}

			++index;
		}

		return null;
	}

	private static Method findMethodDeep(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
		Method method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
		if (method != null) {
			return method;
		} else {
			Class[] interfaces = owner.getInterfaces();
			if (interfaces != null) {
				for (int index = 0; index < interfaces.length; ++index) {
					Method found = findMethodDeep(interfaces[index], name, returnType, parameterCount, parameterTypes);
					if (found != null) {
						return found;
					}
				}
			}

			return null;
		}
	}

	/**
	 * The decoded spec is ownerKey, char 8, name, char 8, then one base-36 class key per type,
	 * each followed by char 8; the last key is the return type. It resolves like resolveField,
	 * caching the Method found.
	 */
	private static Method resolveMethod(long key) {
		int index = decodeCell(key);
		Object cached = objectCache[index];
		if (cached instanceof String) {
			String spec = stringCache[index];
			int pos = spec.indexOf(8);
			Class owner = resolveClass(Long.parseLong(spec.substring(0, pos), 36));
			pos++;
			int nameEnd = spec.indexOf(8, pos);
			String methodName = spec.substring(pos, nameEnd);
			// Counts the type tokens after the name; the last one is the return type.
			int typeCount = -1;
			int searchPos = nameEnd;
			do {
				typeCount++;
				searchPos++;
			} while ((searchPos = spec.indexOf(8, searchPos)) > -1);

			// For "o", char 8, "m", char 8, "a", char 8, "b", char 8, two separators follow the
			// name, so typeCount is 2 and there is one parameter, a, with return type b.
			int parameterCount = typeCount - 1;
			Class[] parameterTypes = new Class[parameterCount];
			int tokenStart = nameEnd + 1;
			Class returnType = null;

			// returnType ends holding the last token's class, because every token overwrites it
			// and only the earlier ones are stored as parameters.
			for (int token = 0; token < typeCount; ++token) {
				int tokenEnd = spec.indexOf(8, tokenStart);
				long classKey = Long.parseLong(spec.substring(tokenStart, tokenEnd), 36);
				returnType = resolveClass(classKey);
				if (token < parameterCount) {
					parameterTypes[token] = returnType;
				}

				tokenStart = tokenEnd + 1;
			}

			String obj = "java.lang.Object";
			Class searchClass = owner;

			// First pass: declared methods along the superclass chain only, stopping at Object or
			// at a null superclass.
			while (true) {
				Method found = findDeclaredMethod(searchClass, methodName, returnType, parameterCount, parameterTypes);
				if (found != null) {
					objectCache[index] = found;
					return found;
				}

				if (searchClass.getName().equals(obj)) {
					break;
				}

				if ((searchClass = searchClass.getSuperclass()) == null) {
					resolveClass(266455049208478L);
					break;
				}
			}

			// Second pass: the interfaces of each class from owner upward, searched depth-first,
			// for methods not found as declared methods.
			Class interfaceOwner = owner;

			while (true) {
				Class[] interfaces = interfaceOwner.getInterfaces();
				if (interfaces != null) {
					for (int interfaceIndex = 0; interfaceIndex < interfaces.length; ++interfaceIndex) {
						Method found = findMethodDeep(interfaces[interfaceIndex], methodName, returnType, parameterCount, parameterTypes);
						if (found != null) {
							objectCache[index] = found;
							return found;
						}
					}
				}

				if (interfaceOwner.getName().equals(obj)) {
					break;
				}

				if ((interfaceOwner = interfaceOwner.getSuperclass()) == null) {
					interfaceOwner = resolveClass(266455049208478L);
				}
			}

			// The message lists owner, return type, name and the parameter type names, separated
			// by commas.
			StringBuffer message = new StringBuffer();
			message
					.append("NoSuchMethodException")
					.append(" in ")
					.append(owner.getName())
					.append(' ')
					.append(returnType.getName())
					.append(' ')
					.append(methodName)
					.append('(');

			for (int param = 0; param < parameterCount; ++param) {
				message.append(parameterTypes[param].getName());
				if (param + 1 < parameterCount) {
					message.append(", ");
				}
			}

			message.append(')');
			throw new RuntimeException(message.toString());
		} else {
			return (Method) cached;
		}
	}

	/**
	 * Loads a cell's decoded name with Class.forName and caches the Class; any failure becomes a
	 * RuntimeException carrying only its text.
	 */
	private static Class resolveClass(long key) {
		Object loaded = null;
		int index = decodeCell(key);
		Object cached = objectCache[index];

		try {
			if (cached instanceof String) {
				loaded = Class.forName(stringCache[index]);
				objectCache[index] = loaded;
				return (Class) loaded;
			}
		} catch (Exception exception) {
			throw new RuntimeException(exception.toString());
		}

		// A cell that already holds a resolved value, such as cell 1 (int), is returned as it is.
		return (Class) cached;
	}

	/**
	 * The unchecked cast lets any Throwable escape without being declared; the return type lets
	 * callers write throw in front of the call.
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Returns a MutableCallSite whose first target collects every call argument into an Object[]
	 * and forwards it, with lookup, the site, the name and the type prepended, to the invoker
	 * handle.
	 */
	private static CallSite createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
		MutableCallSite myCallSite = new MutableCallSite(type);

		try {
			MethodHandle invokerHandle = getInvokerHandle()
					.asCollector(Object[].class, type.parameterCount());
			invokerHandle = MethodHandles.insertArguments(invokerHandle, 0, lookup, myCallSite, name, type);
			// explicitCastArguments adapts the Object-typed collector back to the site's exact
			// type, so the site accepts the caller's primitive arguments.
			myCallSite.setTarget(MethodHandles.explicitCastArguments(invokerHandle, type));
		} catch (Exception exception) {
			throw new RuntimeException("" + " : " + name + " : " + type.toString(), exception);
		}

		return myCallSite;
	}

	/**
	 * Runs on a site's first call. It resolves the member from the key, installs it as the site's
	 * new target so later calls go straight to the member, and then completes this first call.
	 */
	private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, Object[] arguments) {
		try {
			// The key is always the last argument, a Long once boxed by the collector.
			long key = ((Long) arguments[arguments.length - 1]);
			MethodHandle handle = resolveHandle(lookup, callSite, name, type, key);
			MethodHandle target = MethodHandles.explicitCastArguments(handle, type);
			callSite.setTarget(target);
			// The resolved handle still takes the trailing key, so all arguments, the key
			// included, are spread back into it.
			return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
		} catch (Throwable thrown) {
			throw rethrowUnchecked(thrown);
		}
	}

	/**
	 * The first character of name chooses the access kind: 196 and 101 read a field, 100 and 210
	 * write one, 111 calls virtually, 162 calls statically, and any other character uses
	 * findSpecial on the declaring class.
	 */
	private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, long key) {
		char kind = name.charAt(0);
		Method method = null;
		Field field = null;
		MethodHandle handle = null;

		try {
			Class declaringClass;
			if (kind != 196 && kind != 100 && kind != 101 && kind != 210) {
				method = resolveMethod(key);
				declaringClass = method.getDeclaringClass();
				String methodName = method.getName();
				MethodType methodType =
						MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if (kind == 111) {
					handle = lookup.findVirtual(declaringClass, methodName, methodType);
				} else if (kind == 162) {
					handle = lookup.findStatic(declaringClass, methodName, methodType);
				} else {
					handle =
							lookup.findSpecial(declaringClass, methodName, methodType, declaringClass);
				}
			} else {
				field = resolveField(key);
				declaringClass = field.getDeclaringClass();
				String fieldName = field.getName();
				Class fieldType = field.getType();
				if (kind == 196) {
					handle = lookup.findGetter(declaringClass, fieldName, fieldType);
				} else if (kind == 100) {
					handle = lookup.findSetter(declaringClass, fieldName, fieldType);
				} else if (kind == 101) {
					handle = lookup.findStaticGetter(declaringClass, fieldName, fieldType);
				} else {
					handle = lookup.findStaticSetter(declaringClass, fieldName, fieldType);
				}
			}

			// Appends an ignored long parameter, so the handle has the site's shape with its
			// trailing key.
			handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1, Long.TYPE);
			return handle;
		} catch (Exception exception) {
			// The message names the exception, then the field or method if one was resolved before
			// the failure, then the exception's text.
			StringBuilder sb = new StringBuilder();
			sb
					.append(exception.getClass().getName())
					.append(" : ")
					.append(
							field != null
									? field.toString()
									: (method != null ? method.toString() : " null "))
					.append(" : ")
					.append(exception.toString());
			throw new RuntimeException(sb.toString());
		}
	}

	/**
	 * Three write-once cells, indexed 0 to 2, shared by all threads; each holds either a resolved
	 * value or the LinkageError met while resolving it.
	 */
	private static final class CallSiteLinkage {
		static final AtomicReferenceArray<CallSiteLinkage> cells =
				new AtomicReferenceArray<>(3);
		final Object value;
		final LinkageError error;

		CallSiteLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet stores the entry only into an empty cell, and the cell's current entry is
		 * returned, so racing callers all get the first stored entry.
		 */
		static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (this.error != null) {
				throw this.error;
			} else {
				return this.value;
			}
		}

		/**
		 * Runs a bootstrap and accepts the result only if it is a CallSite whose target type
		 * equals arguments[2]. Errors pass through unchanged; other throwables are wrapped in
		 * BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			Object made;
			try {
				made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				} else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				} else {
					return made;
				}
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Requires a bootstrap with at least two parameters and a Lookup first, then converts its
		 * result to the class in arguments[2] through an identity handle.
		 */
		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				} else {
					Object made = bootstrap.invokeWithArguments(arguments);
					return MethodHandles.identity((Class<?>) arguments[2]).invoke(made);
				}
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * A LinkageError cause is reused as it is. Otherwise the error type follows the exception:
		 * IllegalAccessError, NoSuchMethodError, NoSuchFieldError, or IncompatibleClassChangeError
		 * for anything else.
		 */
		static LinkageError failure(ReflectiveOperationException thrown) {
			LinkageError error;
			if (thrown.getCause() instanceof LinkageError) {
				error = (LinkageError) thrown.getCause();
			} else {
				error = new IncompatibleClassChangeError(thrown.getMessage());
				if (thrown instanceof IllegalAccessException) {
					error = new IllegalAccessError(thrown.getMessage());
				}

				if (thrown instanceof NoSuchMethodException) {
					error = new NoSuchMethodError(thrown.getMessage());
				}

				if (thrown instanceof NoSuchFieldException) {
					error = new NoSuchFieldError(thrown.getMessage());
				}

				// The new error's cause is the exception's own cause if it has one, and otherwise
				// the exception itself.
				error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			}

			return error;
		}

		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}
